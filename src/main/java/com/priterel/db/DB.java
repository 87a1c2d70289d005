/*
 * Keeps a sorted word index recording each word's data start, length and occurrence count. A DB
 * made with the no-argument constructor collects keys, and store writes them out sorted. One
 * opened from an index stream keeps the entries in a byte array and answers getKey by binary
 * search over offsets to each entry. The layout is a 4-byte version, a 4-byte entry count, then
 * for each entry three big-endian ints, the word bytes and a zero byte.
 */
package com.priterel.db;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

/**
 * DB.
 * 
 * Read only partially in memory, can lookup in storage as byte db file
 */
public class DB {
	private ArrayList<DBKey> keys;
	protected int version;

	public DB() {
		this.keys = new ArrayList<DBKey>();
	}

	private BufferedOutputStream out;
	private InputStream in;

	private byte[] indexData;
	/**
	 * Byte offset in indexData of each entry, in stored order.
	 */
	private int[] wordPositions;
	
	public DB(InputStream indexStream, int indexSize) throws IOException {
		this.in = indexStream;
		this.version = readInt();
		int len = readInt();
        // indexSize must be the full index length, including the 8 header bytes just read.
        indexData = new byte[indexSize - 8]; // rest of the index after version and size
        new DataInputStream(indexStream).readFully(indexData);
        
        this.wordPositions = new int[len];
        int p = 0;
		// Entries have no length field, so each one is found by scanning to its zero byte; e.g. an
		// entry for a two-byte word spans 12+2+1 = 15 bytes, so the next one starts 15 bytes
		// later. For this reason words may not contain a zero byte.
		for (int i = 0; i < len; i++) {
        	this.wordPositions[i] = p;
        	p += 3 * 4; // skip start / length / count
        	while(true) {
        		if (indexData[p] == 0)
        			break;
        		p++;
        	}
        	p++;
        }
		in.close();
	}
	
	public void addKey(DBKey key) {
		keys.add(key);
	}
	
	public void store(OutputStream indexStream) throws IOException {
		this.out = new BufferedOutputStream(indexStream);
		// The sorted order written here is what binarySearch relies on after reloading.
		Collections.sort(keys);
		writeInt(1); // version
		writeInt(keys.size()); // number of entries
		
		for ( DBKey k : keys) {
			writeKey(k);
		}
		keys.trimToSize();
		out.close();
	}

	private void writeKey(DBKey k) throws IOException {
		writeInt(k.getStart()); // start of the data found in data
		writeInt(k.getLength()); // length of the data found in data
		writeInt(k.getCount()); // number of occurrences

		// word as bytes...
		byte[] b = k.getBytes();
		out.write(b);
		
		// term symbol ...
		out.write(0);
	}
	
	private void writeInt(int v) throws IOException {
		out.write((v >>> 24) & 0xFF); // save int
        out.write((v >>> 16) & 0xFF);
        out.write((v >>>  8) & 0xFF);
        out.write((v >>>  0) & 0xFF);
	}

	private int readInt() throws IOException {
		int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();
        return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
    }
	
	public DBKey getKey(String key) {
		byte[] bytes;
		try {
			bytes = key.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		int i = binarySearch(bytes);
		if (i < 0)
			return null;
		// The entry's index becomes its byte offset, and the three ints are read from that offset.
		i = wordPositions[i];
		DBKey k = new DBKey();
		k.setStart(readInt(i)); i += 4;
		k.setLength(readInt(i)); i += 4;
		k.setCount(readInt(i));
		return k;
	}
	
	private int readInt(int position) {
		return ByteBuffer.wrap(indexData,position,4).getInt();
	}

	private int binarySearch(byte[] key) {
        int low = 0;
        int high = wordPositions.length - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int wordOffset = wordPositions[mid] + 3 * 4;
            // A negative result means the stored word sorts before the key, so the search moves to
            // the upper half.
            int cmp = compare(key, wordOffset);
            if (cmp < 0)
                low = mid + 1;
            else if (cmp > 0)
                high = mid - 1;
            else
                return mid; // key found
        }
        return -(low + 1);  // key not found.
    }

	// compares the key with the zero-terminated word stored at index
    private int compare(byte[] key, int index) {
        for (int i = 0; i < key.length; i++) {
            byte storedByte = indexData[index];
            // The stored word is a proper prefix of the key, so it sorts before the key.
            if (storedByte == 0) // end of word
            	return -1;
            byte keyByte = key[i];
			if (keyByte == storedByte) { // equals
            	index++;
            	continue;
            }
            return (storedByte < keyByte) ? -1 : 1;
        }
		// Once the key is used up, the result is equal if the stored word also ends here;
		// otherwise the longer stored word sorts after the key.
		return (indexData.length-1 == index || indexData[index] == 0) ? 0 : 1;
	}
	
	public ArrayList<DBKey> getKeys() {
		return keys;
	}
}
