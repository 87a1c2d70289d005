/*
 * Parses a StarDict-style .ifo text stream of key=value lines into a string map and exposes typed
 * lookups over it. The constructor reads the whole stream once. It caches sametypeseq and bookname
 * from the map, with empty-string defaults. The other getters parse map values on each call and
 * fall back to fixed defaults when a value is absent or not a number. Equality and hashing rest on
 * bookname alone.
 */
package com.priterel.stardict;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class Ifo {

    private Map<String, String> properties;
    private String sametypeseq = "";
    private String bookname = "";
    private String fileName;
    

    public Ifo(InputStream is) throws IOException
    {
    	loadIfo(is);
    }
   
    private void loadIfo(InputStream is) throws IOException
    {
        sametypeseq = "";
     	// properties is null on every path through the constructor, so parsing runs once; the
     	// check only matters if loadIfo were called again.
     	if (this.properties == null) {
            this.properties = new HashMap<String, String>();

            BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                // Splits at the first '=', so a=b=c gives key a and value b=c; a line without '='
                // becomes a key with an empty value, and nothing is trimmed.
                int offset = line.indexOf('=');
                if (offset < 0) {
                    this.properties.put(line, "");
                } else {
                    this.properties.put(line.substring(0, offset), line.substring(offset + 1));
                }
            }
            in.close();
        }

        sametypeseq = properties.get("sametypesequence");
        if (sametypeseq == null) {
            sametypeseq = "";
        }

        bookname = properties.get("bookname");
        if (bookname == null) {
            bookname = "";
        }
    }
    
    
    public boolean isHasMeanings()
    {
        return (sametypeseq.indexOf('m') >= 0);
    }

    public String getSametypeseq() {
        return this.sametypeseq;
    }

    /**
     * Returns 32 when the key is missing, blank or not an integer; for example "64 " gives 64
     * after trimming and "x" gives 32.
     */
    public int getIdxoffsetbits() {
        String value = properties.get("idxoffsetbits");
        if (value == null || value.trim().length() == 0) {
            return 32;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 32;
        }
    }

    public Map<String, String> getMap() {
        return properties;
    }

    /**
     * Reads the map directly, so it yields null when the key is absent, whereas toString and
     * equals use the cached field, which is then empty.
     */
    public String getBookname() {
        return properties.get("bookname");
    }

    /**
     * Integer.parseInt throws on null or non-numeric text, so a missing or bad wordcount gives 0;
     * getIndexSize does the same for idxfilesize.
     */
    public int getWordCount() {
        int wordcount = 0;
        try {
            wordcount = Integer.parseInt(properties.get("wordcount"));
        } catch (Exception e) {
        }
        return wordcount;
    }

    public int getIndexSize() {
    	int indexFileSize = 0;
        try {
        	indexFileSize = Integer.parseInt(properties.get("idxfilesize"));
        } catch (Exception e) {
        }
        return indexFileSize;
    }
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public String toString() {
		if (bookname.length()==0)
			return super.toString();
		else
			return bookname;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses only bookname, matching equals, so two dictionaries with the same bookname are
		// equal map keys.
		result = prime * result + ((bookname == null) ? 0 : bookname.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Ifo other = (Ifo) obj;
		if (bookname == null) {
			if (other.bookname != null)
				return false;
		} else if (!bookname.equals(other.bookname))
			return false;
		return true;
	}
}
