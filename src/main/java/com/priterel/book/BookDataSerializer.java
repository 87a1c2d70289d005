/*
 * Contract for reading a BookData from a stream and writing one to a stream.
 */
package com.priterel.book;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface BookDataSerializer {

	BookData load(InputStream is) throws IOException;

	void store(BookData book, OutputStream os) throws IOException;

}
