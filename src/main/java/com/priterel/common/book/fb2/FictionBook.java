/*
 * Converts an FB2 book into plain text plus chapter records: a Jericho streamed parser walks the
 * tags of the first body, each section tag becomes a chapter (nested sections one level deeper),
 * and each paragraph is written as one UTF-8 line to the content stream. The shared out and length
 * fields tie the steps together. addParagraph writes through out and takes each paragraph's
 * character start from length, so paragraphs and chapters get offsets in the order they appear in
 * the stream.
 */
package com.priterel.common.book.fb2;

import com.priterel.book.BookData;
import com.priterel.book.BookParser;
import com.priterel.book.Chapter;
import com.priterel.book.ChapterMetadata;
import com.priterel.book.ContentProvider;
import com.priterel.book.TextContent;
import com.priterel.pages.impl.SentenceParserImpl;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import net.htmlparser.jericho.CharacterReference;
import net.htmlparser.jericho.EndTag;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.StartTag;
import net.htmlparser.jericho.StreamedSource;
import net.htmlparser.jericho.Tag;

public class FictionBook implements BookParser {
	private OutputStream out;
	/**
	 * Running character offset of the next paragraph in the written content; it counts chars plus
	 * each added period and newline, and starts at zero only for a new instance.
	 */
	private int length;
	
	@Override
	public BookData parserBook(InputStream is, ContentProvider contentCreator) throws IOException {
		// Buffered, and closed in the finally block together with the input stream, even when
		// parsing fails.
		out = new BufferedOutputStream( contentCreator.getContentOutputStream());
		
		BookData bookData = new BookData();
		
		try {
			StreamedSource source = new StreamedSource(is);

			readBook(bookData, source);
		} finally {
			out.close();
			is.close();
		}
		return bookData;
	}

	private void readBook(BookData bookData, StreamedSource source) throws IOException {
		Iterator<Segment> i = source.iterator();
		while (i.hasNext()) {
			Segment se = i.next();
			if (!(se instanceof StartTag)) continue;
			Tag t = (Tag) se;
			if (!t.getName().equals("body")) continue;
			while (i.hasNext()) {
				se = i.next();
				if (se instanceof StartTag && ((Tag)se).getName().equals("section"))
					loadSection(bookData, i, 0);
				else if (se instanceof EndTag && ((Tag)se).getName().equals("body"))
					break;
			}
			// The inner loop ends with the first body, so a later body, such as the notes, is not
			// loaded.
			break;
		}
	}

	private void loadSection(BookData bookData, Iterator<Segment> i,
			int level) throws IOException {
		ChapterMetadata md = new ChapterMetadata();
		// The index is the number of chapters already added, and the chapter is added before its
		// content is read, so a parent comes before its nested sections; e.g. a first section
		// holding two subsections gets index 0, and the subsections get 1 and 2.
		md.setIndex(bookData.getChapterMetadatas().size());
		md.setLevel(level);
		md.setTitle("");
		Chapter chapter = new Chapter();
		bookData.addChapter(chapter, md);
		chapter.setTitle("");
		boolean firstP = true;
		String firstParagraph = "";
		while(i.hasNext()) {
			Segment se = i.next();
			if (se instanceof StartTag) {
				Tag startTag = (Tag) se;
				if (startTag.getName().equals("title")) {
					// Collects text up to the next tag named title, which is the closing one;
					// other tags inside, such as p, are skipped, so the outer loop never sees them
					// as paragraphs, and character references are decoded.
					StringBuilder sb = new StringBuilder();
					while(i.hasNext()) {
						se = i.next();
						if (se instanceof Tag) {
							if (((Tag)se).getName().equals("title"))
								break;
						} else {
							if (se instanceof CharacterReference) {
								CharacterReference r=(CharacterReference)se;
								try {
									r.appendCharTo(sb);
								} catch (IOException e) {
									e.printStackTrace();
								}
							} else {
								sb.append(se);
							}
						}
					}
					md.setTitle(sb.toString().trim());
				} else if (startTag.getName().equals("section")) {
					// The recursive call consumes the nested section up to and including its own
					// end tag, so this loop then resumes with the parent's remaining content.
					loadSection(bookData, i, level+1);
				} else if (startTag.getName().equals("p")) {
					// Reads up to the next tag named p; inline tags in between are dropped and
					// only their text is kept.
					StringBuilder sb = new StringBuilder();
					while(i.hasNext()) {
						se = i.next();
						if (se instanceof Tag) {
							if (((Tag)se).getName().equals("p"))
								break;
						} else if (se instanceof CharacterReference) {
							CharacterReference r=(CharacterReference)se;
							try {
								r.appendCharTo(sb);
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							sb.append(se);
						}
					}
					// Before the first paragraph, a non-blank title is written as a paragraph of
					// its own, and the chapter records one leading paragraph to ignore.
					if (firstP) {
						firstP = false;
						if (md.getTitle().trim().length() > 0) {
							chapter.setIgnoreParagraphCount(1);
							addParagraph(chapter, md.getTitle().trim());
						}
					}
					// firstParagraph holds the first paragraph that is not blank; both branches
					// write the paragraph, and this one also keeps it as the fallback title.
					if (firstParagraph.trim().length() == 0) {
						firstParagraph = sb.toString();
						addParagraph(chapter, firstParagraph);
					} else {
						addParagraph(chapter, sb.toString());
					}
				}
			} else if (se instanceof EndTag) {
				if (((Tag)se).getName().equals("section"))
					break;
			}
		}
		// A section without a title takes its first non-blank paragraph, trimmed, as its title.
		if (md.getTitle().trim().length() == 0)
			md.setTitle(firstParagraph.trim());
		chapter.setTitle(md.getTitle());
	}

	private void addParagraph(Chapter chapter, String string) throws IOException {
		TextContent pd = new TextContent();
		// Start and length count chars and leave out the added period and newline; e.g. with
		// length at 10, "Hello" gets start 10 and length 5, is written as "Hello.\n", and length
		// becomes 17.
		pd.setStart(length);
		pd.setLength(string.length());
		byte[] bytes = string.getBytes("UTF-8");
		out.write(bytes);
		if (string.length() > 0) {
			char lastChar = string.charAt(string.length()-1);
			if (!SentenceParserImpl.isSentenceEnd(lastChar)) {
				out.write('.');
				length++;
			}
		}
		out.write('\n');
		length += string.length() + 1;
		
		chapter.getParagraphs().add(pd);
	}
}
