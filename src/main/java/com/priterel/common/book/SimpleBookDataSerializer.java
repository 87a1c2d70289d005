/*
 * Stores and loads book data with standard Java object serialization; store closes the stream it
 * is given, and load closes its input stream and rethrows ClassNotFoundException as an IOException
 * carrying only the message.
 */
package com.priterel.common.book;

import com.priterel.book.BookData;
import com.priterel.book.BookDataSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class SimpleBookDataSerializer implements BookDataSerializer {

	@Override
	public void store(BookData bData, OutputStream os) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(os);
		oos.writeObject(bData);
		oos.close();
	}

	@Override
	public BookData load(InputStream is) throws IOException {
		try (ObjectInputStream ois = new ObjectInputStream(is);) {
			try {
				return (BookData) ois.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e.getMessage());
			}
		}
	}

}
