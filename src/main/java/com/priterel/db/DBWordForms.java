/*
 * Maps word forms to normal forms through two parallel arrays, found by binary search on the
 * sorted keys. store writes a 4-byte big-endian count followed by all keys and then all values,
 * each as a one-byte length and UTF-8 bytes. load reads the same layout and only then sets loaded,
 * so getNormalForm returns the word unchanged before loading or when it is not a known form.
 */
package com.priterel.db;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class DBWordForms {
	public static final String DB_NAME = "en-word-forms.bdb";
	/** sorted word forms, with their normal forms in values at the same index */
	private String[] keys;
	private String[] values;
	/**
	 * Set last in load; as a volatile write it makes the filled arrays visible to any thread that
	 * sees it as true.
	 */
	private volatile boolean loaded = false;
	
	public String getNormalForm(String word) {
		if (loaded) {
			if (keys != null) {
				int i = Arrays.binarySearch(keys, word);
				if (i >= 0) {
					word = values[i];
				}
			}
		}
		return word;
	}
	
	public void store(OutputStream out) throws IOException {
		// Only the key count is written, and load reads that many values too, so values must hold
		// as many entries as keys.
		writeInt(keys.length, out);
		for (String k : keys) {
			byte[] b = k.getBytes("UTF-8");
			// The length is written as one byte, so 255 bytes is the limit, which also matches the
			// 255-byte buffer in load.
			if (b.length > 255) {
				throw new IOException("Cannot store word with length more then 255 symbols");
			}
			out.write(b.length);
			out.write(b);
		}
		for (String k : values) {
			byte[] b = k.getBytes("UTF-8");
			if (b.length > 255) {
				throw new IOException("Cannot store word with length more then 255 symbols");
			}
			out.write(b.length);
			out.write(b);
		}
		out.close();
	}

	
	private void writeInt(int v, OutputStream out) throws IOException {
		out.write((v >>> 24) & 0xFF); // save int
        out.write((v >>> 16) & 0xFF);
        out.write((v >>>  8) & 0xFF);
        out.write((v >>>  0) & 0xFF);
	}

	public void load(InputStream in) throws IOException {
		in = new BufferedInputStream(in);
		DataInputStream data = new DataInputStream(in);
		int len = readInt(in); 
		keys = new String[len];
		values = new String[len];
		byte[] buff = new byte[255];
		for (int i = 0; i < len; i++) {
        	int wl = in.read(); // word length
        	data.readFully(buff, 0, wl);
        	keys[i] = new String(buff, 0, wl, "UTF-8");
        }
		for (int i = 0; i < len; i++) {
        	int wl = in.read(); // word length
        	data.readFully(buff, 0, wl);
        	values[i] = new String(buff, 0, wl, "UTF-8");
        }
		in.close();
		loaded = true;
	}

	private int readInt(InputStream in) throws IOException {
		int ch1 = in.read();
		int ch2 = in.read();
		int ch3 = in.read();
		int ch4 = in.read();
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	}

	public String[] getKeys() {
		return keys;
	}

	public void setKeys(String[] keys) {
		this.keys = keys;
	}

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}
}
