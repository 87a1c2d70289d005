/*
 * Reads a whole plain-text book into memory, detects its charset with juniversalchardet and
 * decodes it, writing each line as one paragraph of a single chapter with an empty title to the
 * content stream. getChapter reads from the fis field, so parserBook has to set it first; that
 * field and length are state shared across one parse.
 */
package com.priterel.common.book.txt;

import com.priterel.book.BookData;
import com.priterel.book.BookParser;
import com.priterel.book.Chapter;
import com.priterel.book.ChapterMetadata;
import com.priterel.book.ContentProvider;
import com.priterel.book.TextContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.mozilla.universalchardet.UniversalDetector;

public class TxtBook implements BookParser {
	private OutputStream out;
	private int length;
	private InputStream fis;
	
	@Override
	public BookData parserBook(InputStream is, ContentProvider contentCreator) throws IOException {
		this.out = contentCreator.getContentOutputStream();
		this.fis = is;
		
		BookData bookData = new BookData();
		
		Chapter chapter = getChapter();
		
		ChapterMetadata md = new ChapterMetadata();
		md.setTitle(chapter.getTitle());
		
		bookData.addChapter(chapter, md);
		
		out.close();
		is.close();		
		return bookData;
	}

	public Chapter getChapter() throws IOException {
		byte[] data = new byte[4096];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		UniversalDetector detector = new UniversalDetector(null);
		// Every chunk is kept in the buffer, but the detector is fed only until it reports that it
		// has decided.
		while (true) {
			int nread;
			if ((nread = fis.read(data)) <= 0) {
				break;
			}
			buffer.write(data, 0, nread);
			if (!detector.isDone())
				detector.handleData(data, 0, nread);
		}

		byte[] array = buffer.toByteArray();
		detector.dataEnd();
		// Null when no charset was decided; the reader then falls back to the platform default
		// charset.
		String encoding = detector.getDetectedCharset();
		detector.reset();

		InputStreamReader isr;
		if (encoding != null) {
			isr = new InputStreamReader(new ByteArrayInputStream(array), encoding);
		} else {
			isr = new InputStreamReader(new ByteArrayInputStream(array));
		}
		
		Chapter section = new Chapter();
		section.setTitle("");
		StringBuilder sb = new StringBuilder();
		while(true) {
			int ch = isr.read();
			// read returns -1 at the end of input; a zero char also ends the text here.
			if (ch <= 0)
				break;
			// Each newline ends a paragraph and is not kept, so an empty line gives an empty
			// paragraph, while a carriage return before it stays in the text.
			if (ch == '\n') {
				addParagraph(section, sb.toString());
				sb.setLength(0);
				continue;
			}
			sb.append((char)ch);
		}
		// Text after the last newline becomes a final paragraph; a trailing newline adds none.
		if (sb.length() > 0)
			addParagraph(section, sb.toString());
		fis.close();
		return section;
	}

	/**
	 * No separator is written between paragraphs; start and length count characters, as the
	 * content is read back as text.
	 */
	private void addParagraph(Chapter chapter, String string) throws IOException {
		TextContent pd = new TextContent();
		byte[] bytes = string.getBytes("UTF-8");
		out.write(bytes);
		pd.setStart(length);
		pd.setLength(string.length());
		length += string.length();
		chapter.getParagraphs().add(pd);
	}
}
