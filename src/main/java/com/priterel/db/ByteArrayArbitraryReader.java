/*
 * Serves copies of ranges of a byte array, and close does nothing because nothing is held open.
 */
package com.priterel.db;

/**
 * Random access to bytes held in memory.
 */
public class ByteArrayArbitraryReader implements ArbitraryReader {
	private final byte[] data;

	public ByteArrayArbitraryReader(byte[] data) {
		this.data = data;
	}

	@Override
	public byte[] read(int start, int length) {
		byte[] bs = new byte[length];
		// Throws IndexOutOfBoundsException when start + length passes the end of the array.
		System.arraycopy(data, start, bs, 0, length);
		return bs;
	}

	@Override
	public void close() {
	}
}
