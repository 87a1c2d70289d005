/*
 * Scans one folder for StarDict dictionaries and maps each one's parsed Ifo to a content provider
 * over its index and dictionary files. Each .idx or .idx.gz file is paired with a same-named .ifo
 * and a .dict or .dict.dz file. IOExceptions from the scan are collected rather than thrown. The
 * private getIfo leaves its provider in the contentProvider field, and the public getIfo reads
 * that field right after to fill the map, so the two steps must stay in that order.
 */
package com.priterel.stardict;

import com.priterel.db.ArbitraryReader;
import com.priterel.db.ByteArrayArbitraryReader;
import com.priterel.db.FileArbitraryReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class StarDictFolderScanner {

    private static final String IDX = ".idx";
    private static final String IDX_GZ = ".idx.gz";
    private StardictContentProvider contentProvider;
    /**
     * Keyed by Ifo, whose equality is by bookname, so a later file with the same bookname replaces
     * the earlier entry's provider.
     */
    private Map<Ifo, StardictContentProvider> dictionaries = new HashMap<Ifo, StardictContentProvider>();
    private List<IOException> exceptions = new ArrayList<IOException>();

    public StarDictFolderScanner(File folder)  {
    	// A path that is no readable folder lists nothing.
    	File[] files = folder.listFiles();
    	if (files == null) return;
    	for (File file : files){
    		try{
    			getIfo(file);
    		}catch (IOException e) {
    			exceptions.add(e);
			}
    	}
    }
   
    public Ifo getIfo(File file) throws IOException{
    	Ifo ifo = null;
    	 // The suffix test ignores case; a name ending in .idx.gz does not end in .idx, so at most
    	 // one branch matches.
    	 if (file.getName().toLowerCase().endsWith(IDX)){
    		 ifo =  getIfo(file, IDX);
    	 }
    	 if (file.getName().toLowerCase().endsWith(IDX_GZ)){
    		 ifo =  getIfo(file, IDX_GZ);
    	 }
    	 if (ifo != null) dictionaries.put(ifo, contentProvider);
    	 return ifo;
    }
    
    private Ifo getIfo(final File file, String suffix) throws IOException{
    	// Strips the suffix by length: for en.idx.gz the base is en, giving en.ifo and en.dict, or
    	// en.dict.dz when en.dict is missing. Returns null unless both the .ifo and a dictionary
    	// file exist.
    	final File ifoFile = new File(file.getParentFile(), file.getName().substring(0, file.getName().length() - suffix.length()) + ".ifo");
        File dict = new File(file.getParentFile(), file.getName().substring(0, file.getName().length() - suffix.length()) + ".dict");
        if (!dict.exists()){
        	dict = new File(file.getParentFile(), file.getName().substring(0, file.getName().length() - suffix.length()) + ".dict.dz");
        }
         
        if (!ifoFile.exists() || !dict.exists()) return null;
       
        FileInputStream ifoIs = new FileInputStream(ifoFile);
        Ifo ifo;
        try {
        	ifo = new Ifo(ifoIs);
        } finally {
        	ifoIs.close();
        }
        ifo.setFileName(file.getAbsolutePath());
        contentProvider = createContentProvider(ifo, file, dict);
        return ifo;
    }
    
    protected StardictContentProvider createContentProvider(Ifo ifo, final File index, final File dict) throws IOException {
    	return new StardictContentProvider() {
    		
    		private ArbitraryReader reader;
			
			@Override
			public InputStream getIndexStream() throws IOException{
				// Opens a new stream on each call, which the caller must close; names ending in
				// .idx are read as is, all others are gunzipped.
				InputStream is = new FileInputStream(index);
				if (!index.getName().endsWith(IDX)) {   	
					is = new GZIPInputStream(new BufferedInputStream(is));
				}
				return is;
			}

			@Override
			public ArbitraryReader getContentReader() throws IOException {
				// Built once and cached, so every call returns the same reader. A .dict.dz file is
				// decompressed whole into memory; a plain .dict is read from the file.
				if (reader == null){
					if (dict.getName().endsWith(".dict.dz")) {
						InputStream is = new GZIPInputStream(new BufferedInputStream(new FileInputStream(dict)));
                        byte[] buff;
                        try {
                        	buff = loadBytesFromFile(is);
                        } finally {
                        	is.close();
                        }
						reader = new ByteArrayArbitraryReader(buff);
					}else{
						reader = new FileArbitraryReader(dict);
					}
				}
				return reader;
			}
		};
    }
    
    private byte[] loadBytesFromFile(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        byte[] buffer = new byte[1024];
        int len; 
        while ((len = is.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        return baos.toByteArray();
    }
    
    public List<IOException> getExceptions() {
        return exceptions ;
    }
    
    public List<Ifo> getDictionarieIfos()
    {
	   	// Returns a copy of the keys, in HashMap order.
	   	return new ArrayList<Ifo>(dictionaries.keySet());
    }
    
    /**
     * Each call builds a new dictionary, which reads and scans the whole index again.
     */
    public StarDictionary getDictionary(Ifo ifo) throws IOException{
		return new StarDictionary(ifo, dictionaries.get(ifo));
    }
}
