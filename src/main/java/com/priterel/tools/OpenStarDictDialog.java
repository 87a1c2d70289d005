/*
 * A file chooser that lists the non-hidden subfolders of a folder together with the StarDict
 * dictionaries found in it. Directories come first, and dictionaries are labelled by their book
 * name rather than their file name. getFiles fills the map that setText later reads, so labels
 * match the most recent listing.
 */
package com.priterel.tools;

import android.content.Context;
import android.widget.TextView;

import com.priterel.stardict.Ifo;
import com.priterel.stardict.StarDictFolderScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenStarDictDialog extends OpenFileDialog {

	/**
	 * Maps each listed dictionary file to its Ifo; cleared and refilled on every listing.
	 */
	private Map<File, Ifo> ifos = new HashMap<File, Ifo>();
	
	public OpenStarDictDialog(Context context) {
		super(context);
	}
	
	protected List<File> getFiles(String path) {
	    File f = new File(path);
	    File[] files = f.listFiles();
	    // A folder that cannot be listed shows as empty.
	    if (files == null)
	        files = new File[0];
	    List<File> retList = new ArrayList<File>();
	    for(File file : files) {
	      if(file.isDirectory() && !file.getName().startsWith("."))
	        retList.add(file);
	    }
	    ifos.clear();
	    // Dictionaries are found by scanning the same folder and appear as files named by each
	    // Ifo's file name.
	    StarDictFolderScanner scanner = new StarDictFolderScanner(f);
	    List<Ifo> starIfos = scanner.getDictionarieIfos();
	    for (Ifo ifo : starIfos) {
	    	File file = new File(ifo.getFileName());
	    	retList.add(file);
	    	ifos.put(file, ifo);
	    }
	    // Directories before files, otherwise by full path; folders "b" and "a" with dictionary
	    // "c.ifo" sort as a, b, c.ifo.
	    Collections.sort(retList, new Comparator<File>() {

			@Override
			public int compare(File lhs, File rhs) {
				if (lhs.isDirectory() && rhs.isFile()) {
					return -1;
				} else if (lhs.isFile() && rhs.isDirectory()) {
					return 1;
				} else {
					return lhs.getPath().compareTo(rhs.getPath());
				}
			}
		});
	    return retList;
	}
	
	/**
	 * Falls back to the parent's label for any file that has no Ifo, such as a folder.
	 */
	protected void setText(TextView view, File file) {
		Ifo ifo = ifos.get(file);
		if (ifo != null) {
			view.setText(ifo.getBookname());
		} else {
			super.setText(view, file);
		}
	}


}
