/*
 * Abstract source of a dictionary's index stream and random-access content reader.
 */
package com.priterel.stardict;

import com.priterel.db.ArbitraryReader;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public abstract class StardictContentProvider implements Closeable{

	public abstract InputStream getIndexStream() throws IOException;
	
	public abstract ArbitraryReader getContentReader() throws IOException;

	/**
	 * Goes through getContentReader, so a lazily built reader may be created just to be closed.
	 */
	@Override
	public void close() throws IOException {
		getContentReader().close();
	}
}
