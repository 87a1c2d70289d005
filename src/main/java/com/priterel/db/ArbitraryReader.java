/*
 * Reads a byte range given by its start and length; closeable.
 */
package com.priterel.db;

import java.io.Closeable;
import java.io.IOException;

public interface ArbitraryReader extends Closeable {
	byte[] read(int start, int length) throws IOException;
}
