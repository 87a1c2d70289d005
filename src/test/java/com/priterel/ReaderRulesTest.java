/*
 * Plain JUnit tests, without Robolectric, of two reader rules. The first is how SectionImpl lays a
 * chapter's paragraphs out on pages and maps book offsets to pages and progress. The second is how
 * SimpleTextSource reports words and dictionary phrases of a text and how marking changes their
 * status. The first test uses a TextWidth where each char is one unit wide, with 7 units per line
 * and 3 lines per page. The second test records the dictionary's log in a StringWriter and
 * compares the log text.
 */
package com.priterel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.priterel.book.BookTextContent;
import com.priterel.book.Chapter;
import com.priterel.book.StringBookTextContent;
import com.priterel.book.TextContent;
import com.priterel.dictionary.DictionaryImpl;
import com.priterel.dictionary.DictionaryWriter;
import com.priterel.dictionary.Phrase;
import com.priterel.dictionary.Status;
import com.priterel.pages.AbstractTextProcessor;
import com.priterel.pages.Page;
import com.priterel.pages.TextWithProperties;
import com.priterel.pages.impl.SectionImpl;
import com.priterel.reader.TextWidth;
import com.priterel.text.SimpleTextSource;

import org.junit.Test;

import java.io.StringWriter;

/**
 * The pagination and marking rules the reader rests on.
 */
public class ReaderRulesTest {

	@Test
	public void pagesFollowLineWidthParagraphsAndBookOffsets() {
		// one char is one unit wide; the chapter starts at book offset 6
		String book = "Intro\naaa bbb ccc\n  \ndd eeeeeeeeee f\n";
		BookTextContent content = new StringBookTextContent(book);
		Chapter chapter = new Chapter();
		// Offset 6 skips "Intro\n"; 11 chars cover "aaa bbb ccc", then offset 18 takes the
		// two-space line and 21 takes the 15 chars "dd eeeeeeeeee f".
		chapter.getParagraphs().add(new TextContent(content, 6, 11));
		chapter.getParagraphs().add(new TextContent(content, 18, 2));
		chapter.getParagraphs().add(new TextContent(content, 21, 15));
		SectionImpl section = new SectionImpl(chapter);
		section.splitOnPages(new TextWidth() {
			public float getMinSpaceWidth() {
				return 1;
			}

			public float getWidth(char[] text, int start, int count) {
				return count;
			}
		}, 7, 3);
		// lines: "aaa bbb", "ccc" | "dd", "eeeeeeeeee" (too wide, alone), "f"; the blank paragraph
		// takes no line
		assertEquals(2, section.getPageCount());
		Page first = section.getPage();
		assertEquals("aaa bbb ccc\n  \ndd", first.getText());
		// One flag per line: "ccc" ends its paragraph, while "dd" continues on the next page, so
		// its flag is false.
		assertArrayEquals(new boolean[]{false, true, false}, first.end);
		section.setCurrentPage(1);
		assertEquals("eeeeeeeeee f", section.getPage().getText());
		// The second page starts at the first 'e', book offset 24 (21 + 3), so offsets stay
		// book-wide rather than chapter-relative.
		assertEquals(book.indexOf('e'), section.getCurrentCharacter());
		assertTrue(section.currentPageHashCharacter(book.indexOf('f')));
		assertFalse(section.currentPageHashCharacter(book.indexOf("dd")));
		assertEquals(100, section.getProgress(book.length() - 1));
		// a position opens its page; one before the section the first
		section.setCurrentPageByCharacteNumber(book.indexOf("dd"));
		assertEquals(0, section.getCurrentPage());
		section.setCurrentPageByCharacteNumber(book.indexOf('f'));
		assertEquals(1, section.getCurrentPage());
		// Offset 2 lies in "Intro", before the section's first offset 6, so the first page is
		// chosen.
		section.setCurrentPageByCharacteNumber(2);
		assertEquals(0, section.getCurrentPage());
		assertEquals(46, section.getProgress(50));
		// a chapter without text is one empty page
		SectionImpl empty = new SectionImpl(new Chapter());
		// No widths are needed for a chapter without paragraphs, so null is passed as the
		// TextWidth.
		empty.splitOnPages(null, 7, 3);
		assertEquals(1, empty.getPageCount());
		assertEquals("", empty.getPage().getText());
	}

	@Test
	public void textSourceReportsWordsPhrasesAndMarks() {
		StringWriter log = new StringWriter();
		DictionaryImpl dictionary = new DictionaryImpl();
		dictionary.setWriter(new DictionaryWriter(log));
		// Two phrases are added as UNKNOWN, and each addition is logged.
		dictionary.add(new Phrase("old man", Status.UNKNOWN), new Phrase("man old", Status.UNKNOWN));
		final StringBuilder seen = new StringBuilder();
		SimpleTextSource source = new SimpleTextSource("The old man saw the old, old man.", dictionary);
		source.process(new AbstractTextProcessor() {
			public void got(TextWithProperties t) {
				seen.append(t.getText()).append('=').append(t.getPhrase().getStatus()).append(' ');
			}

			public void updated(TextWithProperties t) {
				seen.append('[').append(t.getPhrase().getText()).append('=').append(t.getPhrase().getStatus()).append("] ");
			}

			public void end() {
				seen.append("end");
			}
		});
		// "man old" is not in the text; "old man" is told once
		assertEquals("The=NEW old=NEW man=NEW saw=NEW the=NEW old=NEW old=NEW man=NEW [old man=UNKNOWN] end", seen.toString());
		seen.setLength(0);
		// "Man" in upper case still finds "man"; "saw" marked twice goes from NEW to UNKNOWN to
		// KNOWN.
		source.mark("Man");
		source.mark("saw");
		source.mark("saw");
		// Marking the UNKNOWN "old man" sets it back to NEW, and the log records a removal.
		source.mark("old man");
		assertEquals(Status.UNKNOWN, dictionary.findWordByText("man").getStatus());
		assertEquals(Status.KNOWN, dictionary.findWordByText("saw").getStatus());
		assertEquals(Status.NEW, dictionary.findWordByText("old man").getStatus());
		// The phrase's update is followed by updates for its words, old=NEW and man=UNKNOWN, since
		// "man" was marked on its own.
		assertEquals("[man=UNKNOWN] [saw=UNKNOWN] [saw=KNOWN] [old=NEW] [man=UNKNOWN] ", seen.toString());
		// Only "saw" is KNOWN after the marks.
		assertEquals(1, source.getKnownWords(Status.KNOWN).size());
		// each change is logged, without the block times
		assertEquals("+2|old man\n+2|man old\n+2|man\n+2|saw\n+1|saw\n-2|old man\n", log.toString().replaceAll("d\\d+\n", ""));
	}
}
