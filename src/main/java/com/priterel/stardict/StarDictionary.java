/*
 * Looks up words in one StarDict dictionary. The constructor loads the whole index into memory and
 * records where each entry starts. getTranslation binary-searches those entries by UTF-8 bytes,
 * reads the entry's offset and size, and decodes the matching bytes from the content reader. Each
 * index entry is a NUL-ended word followed by a big-endian offset of 32 or 64 bits and a 32-bit
 * size. The bits field selects that layout throughout.
 */
package com.priterel.stardict;

import com.priterel.db.ArbitraryReader;
import com.priterel.fast.FastDictionary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StarDictionary implements FastDictionary {

	private ArbitraryReader arbitraryReader;
	private Ifo ifo;
	private byte[] byteBuff = new byte[0];
	private int buffSize = 0;
	private int bits;
	private int[] wordPositions;
	private final byte[] indexData;
	

	public StarDictionary(Ifo ifo, StardictContentProvider contentProvider) throws IOException {
		arbitraryReader = contentProvider.getContentReader();
		this.ifo = ifo;
		this.bits = ifo.getIdxoffsetbits();
		int wordCount = ifo.getWordCount();
		int indexSize = ifo.getIndexSize();
		if (wordCount < 0 || indexSize < 0) {
			throw new IOException("Invalid word count or index size");
		}
		InputStream indexIs = contentProvider.getIndexStream();
		byte[] data;
		try {
			data = readIndex(indexIs, indexSize);
		} finally {
			indexIs.close();
		}
		this.indexData = data;
		// Every entry takes at least entryTail bytes, the NUL of an empty word plus offset and
		// size, so more words than length/entryTail cannot fit.
		int entryTail = (bits == 64) ? 13 : 9;
		if (wordCount > indexData.length / entryTail) {
			throw new IOException("Word count exceeds index size");
		}
		this.wordPositions = new int[wordCount];
        int index = 0;
        for (int i=0; i<wordPositions.length; i++){
        	wordPositions[i] = index;
        	for (; index < indexData.length && indexData[index] != 0; index++);// Find first null symbol
        	if (index >= indexData.length) {
        		throw new IOException("Corrupted index");
        	}
    	     if (bits == 64) {
    	           index += 13;// Skip null symbol, 64-bit offset and 32-bit size
    	     } else {
    	           index += 9;// Skip null symbol, 32-bit offset and 32-bit size
    	     }
    	     if (index > indexData.length) {
    	    	 throw new IOException("Corrupted index");
    	     }
        }
	}

	/**
	 * Reads at most size bytes and stops early at end of stream, so the result may be shorter; a
	 * size of 0 gives an empty array.
	 */
	private static byte[] readIndex(InputStream is, int size) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
		byte[] buffer = new byte[8192];
		int remaining = size;
		int len;
		while (remaining > 0 && (len = is.read(buffer, 0, Math.min(buffer.length, remaining))) != -1) {
			out.write(buffer, 0, len);
			remaining -= len;
		}
		return out.toByteArray();
	}
	
	public List<String> getAllWords()
	{
		List<String> words = new ArrayList<String>(wordPositions.length);
		for (int i=0; i<wordPositions.length; i++) {
			words.add(getWord(i));
        }
		return words;
	}
	private String getWord(int i){
    	// The entry length is the distance to the next entry start, or to the end of the data for
    	// the last entry. Subtracting the tail leaves the word's byte count without its NUL: for
    	// cat in a 32-bit index the entry is 3+1+8=12 bytes, and 12-9=3.
    	int wordIndex = wordPositions[i];
    	int length;
    	if (i + 1 < wordPositions.length) {
    		length = wordPositions[i + 1] - wordIndex;
    	} else {
    		length = indexData.length - wordIndex;
    	}
    	if (bits == 64) {
    		length -= 13;
    	} else {
    		length -= 9;
    	}
    	try {
    		return new String(indexData, wordIndex, length, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		throw new RuntimeException();
    	}
	}
	
	/**
	 * Collects bytes up to a NUL or end of stream in the shared byteBuff and appends them as UTF-8
	 * when sb is not null; a null sb just skips the field. Returns true at end of stream, so a
	 * final field without a NUL is still read.
	 */
	private boolean readZeroEndUtf8(InputStream is, StringBuilder sb) throws UnsupportedEncodingException, IOException {
		int b = 0;
		boolean endOfStream = false;
		while (true) {
			b = is.read();
			if (b == 0)
				break;
			if (b < 0) {
				endOfStream = true;
				break;
			}
			addToBuff(b);
		}
		if (endOfStream) {
			if (buffSize > 0 && sb != null) {
				sb.append(new String(byteBuff, 0, buffSize, "UTF-8"));
			}
		} else {
			if (sb != null) {
				sb.append(new String(byteBuff, 0, buffSize, "UTF-8"));
			}
		}
		buffSize = 0;
		return endOfStream;
	}

	private void addToBuff(int b) {
		if (buffSize >= byteBuff.length) {
			// Grows by a third plus one, giving capacities of 1, 2, 3, 5, 7, 10 and so on.
			byteBuff = Arrays.copyOf(byteBuff, buffSize + 1 + buffSize / 3);
		}
		byteBuff[buffSize] = (byte) b;
		buffSize++;
	}
	
	@Override
	public String getTranslation(String word) throws IOException {
		try{
		   byte[] searchBytes = word.getBytes("UTF-8");
		   int mid = binarySearch(searchBytes);
		   if (mid < 0) return null;
		   int offset;
		   int dataSize;
		   int pos = mid;
		   // The offset and size sit just before the next entry's start: with 32 bits they fill
		   // the last 8 bytes, with 64 bits the offset begins 12 bytes back and the size 4 bytes
		   // back.
		   if (pos + 1 < wordPositions.length) {
			   pos = wordPositions[pos + 1];
		   } else {
			   pos = indexData.length;
		   }

		   if (bits == 64) {
			    pos -= 12;
		        offset = readLong(pos);
		        pos += 8;
		   } else {
				pos -= 8;
		        offset = readInt(pos);
		        pos += 4;
		   }
		   dataSize = readInt(pos);
		   return getMeaning(offset, dataSize);

		} catch(Exception e){
			// I/O errors are passed on, any other failure yields an empty translation
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			return "";
		}
	}
	

	private int binarySearch(byte[] key) {
		int low = 0;
		int high = wordPositions.length-1;
		while (low <= high) {
		    int mid = (low + high) >>> 1;
		    int cmp = compare(key, wordPositions[mid]);
		    if (cmp < 0)
			low = mid + 1;
		    else if (cmp > 0)
			high = mid - 1;
		    else
			return mid; // key found
		}
		return -(low + 1); // key not found.
	}
	
	/**
	 * Returns -1 when the entry at pos sorts before the key, 1 when it sorts after, and 0 on an
	 * exact match. Key ab against entry abc gives 1 at the final check; key abc against entry ab
	 * gives -1 at the entry's NUL.
	 */
	private int compare(byte[] key, int pos){
		
		for (int i=0; i<key.length; i++){
			if (key[i]==indexData[pos]){
				pos++;
			}else{
				// Bytes compare as unsigned values, as the index is sorted. An entry that is a
				// prefix of the key counts as smaller.
				if ((indexData[pos] == 0) || ((indexData[pos] & 0xFF) < (key[i] & 0xFF))){
					return -1; 
				}
				return 1;
			}
		}
		return (indexData[pos] == 0) ? 0 : 1;
	}
	
	private int readLong(int position) {
		// Narrowed to int, so only the low 32 bits of the 64-bit offset are kept.
		return (int)ByteBuffer.wrap(indexData, position, 8).getLong();
	}

	private int readInt(int position) {
		return ByteBuffer.wrap(indexData, position, 4).getInt();
	}
	

	private String getMeaning(int offset, int dataSize) throws IOException {
        StringBuilder meaning = new StringBuilder();
        InputStream is = new ByteArrayInputStream(arbitraryReader.read(offset, dataSize));
        
        int read;
        String type = ifo.getSametypeseq();
        // With a sametypesequence, each character names one field, read in order with no type
        // bytes. Otherwise each field starts with its own type byte, read until the data runs out.
        // Returns null if no text was added.
        if (type.length()>0){
        	for (int i=0; i<type.length(); i++) {
        		 char t = type.charAt(i);
        		 add(t, is, meaning);
        	}
        }else{
        	while ((read = is.read())>=0){
        		 char t = (char)read;
        		 add(t, is, meaning);
        	}
        }
        return meaning.length() == 0 ? null : meaning.toString();
	}
	
	private void add(char type, InputStream is, StringBuilder sb) throws IOException {
		switch (type) {
		case 'm':
			readZeroEndUtf8(is, sb);
			break;
		case 't':
		case 'x':
		case 'y':
		case 'k':
		case 'w':
		case 'h':
		case 'r':
			// These fields are kept only when the sequence holds exactly one type; with no
			// sequence its length is 0, so they are dropped.
			readZeroEndUtf8(is, ifo.getSametypeseq().length()==1 ? sb : null);
			break;
		default:
			// Any other lowercase type is also NUL-ended text, handled as the types above.
			if (Character.isLowerCase(type)) {
				readZeroEndUtf8(is, ifo.getSametypeseq().length()==1 ? sb : null);
				break;
			}
			// Any type that is not lowercase carries a 4-byte big-endian length, and that many
			// bytes are skipped.
			DataInputStream dis = new DataInputStream(is);
			int len = dis.readInt();
			is.skip(len);
			break;
		}
	}

	@Override
	public void close() throws IOException {
		arbitraryReader.close();
		byteBuff = new byte[0];
		wordPositions = null;
	}
}
