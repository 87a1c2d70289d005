/*
 * Lazily reads a dictionary's description from a stream the subclass supplies: four UTF-8 lines
 * giving the type name, key, title and file, the same layout store writes. The read runs on the
 * first call to key, title or type while the key is still null, so setting a key beforehand skips
 * it. file() returns its field without triggering the read.
 */
package com.priterel.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public abstract class DictionaryInfoImpl implements DictionaryInfo {
	private String key;
	private String title;
	private DictionaryType type;
	private String file;
	
	public String key() {
		readIfNeede();
		return key;
	}

	public String title() {
		readIfNeede();
		return title;
	}
	
	public DictionaryType type() {
		readIfNeede();
		return type;
	}
	
	private void readIfNeede() {
		if (key == null) {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(getInfoStream(), "UTF-8"));
				try {
					// An unknown type name or a missing line fails here and, like any other read
					// error, is rethrown as an unchecked exception.
					type = DictionaryType.valueOf(br.readLine());
					key = br.readLine();
					title = br.readLine();
					file = br.readLine();
				} finally {
					br.close();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public void setKey(String key) {
		this.key = key;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(DictionaryType type) {
		this.type = type;
	}
	
	public void setFile(String file) {
		this.file = file;
	}
	
	public String file() {
		return file;
	}
	
	public void store(OutputStream os) throws IOException {
		OutputStreamWriter w = new OutputStreamWriter(os, "UTF-8");
		w.write(type.name());
		w.write("\n");
		w.write(key);
		w.write("\n");
		w.write(title);
		w.write("\n");
		// A null file still gets its newline, leaving the fourth line empty.
		if (file != null)
			w.write(file);
		w.write("\n");
		w.close();
	}
	
	public int compareTo(DictionaryInfo o) {
		// Orders by title, which can trigger the read on either side.
		return title().compareTo(o.title());
	}
	
	protected abstract InputStream getInfoStream() throws IOException;
	
	public abstract File getFolder();
}
