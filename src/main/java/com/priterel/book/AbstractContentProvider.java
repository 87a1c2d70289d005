/*
 * Supplies book text from a byte stream that the subclass provides, decoded as UTF-8.
 * getContentReader wraps a fresh stream on each call, while getContent reads the whole stream into
 * memory once and caches it until close drops the cache.
 */
package com.priterel.book;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public abstract class AbstractContentProvider implements ContentProvider {

	private StringBookTextContent content = null;

	@Override
	public Reader getContentReader() throws IOException {
		return new InputStreamReader(getContentInputStream(), "UTF-8");
	}

	@Override
	public BookTextContent getContent() throws IOException {
		// The cache is loaded on first use, and again after close has reset it.
		if (content == null) {

			InputStream contentIs = getContentInputStream();

			InputStreamReader isr = new InputStreamReader(contentIs, "UTF-8");
			StringBuilder sb = new StringBuilder();
			char[] buff = new char[20 * 1024];
			int r;
			// The loop ends when read returns -1 at end of stream, and each chunk of up to 20K
			// chars is appended in order.
			while ((r = isr.read(buff)) > 0) {
				sb.append(buff, 0, r);
			}
			isr.close();

			content = new StringBookTextContent(sb);
		}
		return content;
	}

	@Override
	public void close() throws IOException {
		content = null;
	}

	protected abstract InputStream getContentInputStream() throws IOException;
}
