/*
 * Reads byte ranges of a file through one forward-only stream, and reopens the file whenever a
 * range starts before the current position.
 */
package com.priterel.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileArbitraryReader implements ArbitraryReader {

	private final File file;
	private InputStream is = null;
	/**
	 * Offset in the file where the open stream currently stands.
	 */
	private int position;

	public FileArbitraryReader(File file) {
		this.file = file;
	}

	@Override
	public void close() throws IOException {
		if (is != null) {
			is.close();
			is = null;
		}
	}

	@Override
	public byte[] read(int start, int length) throws IOException {
		insureSeek(start);
		byte[] bs = new byte[length];
		is.read(bs);
		position += length;
		return bs;
	}

	/**
	 * For example, at position 100 a read from 40 reopens the file at 0 and skips 40, while a read
	 * from 150 only skips 50.
	 */
	private void insureSeek(int start) throws IOException {
		if (is != null) {
			if (position > start) {
				close();
			}
		}
		if (is == null) {
			is = new FileInputStream(file);
			position = 0;
		}
		long skip = start - position;
		if (skip > 0) {
			is.skip(skip);
		}
		position = start;
	}
}
