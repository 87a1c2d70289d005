/*
 * Holds a parsed book: its chapters, their metadata and the shared book text. addChapter keeps the
 * chapter and metadata lists aligned by index. setBookTextContent pushes the text into the
 * paragraphs of chapters added so far, so chapters added afterwards keep their own content.
 */
package com.priterel.book;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BookData implements Serializable {
	private static final long serialVersionUID = 2088048556911542058L;
	private List<ChapterMetadata> chapterMetadatas = new ArrayList<ChapterMetadata>();
	private List<Chapter> chapters = new ArrayList<Chapter>();
	private BookTextContent bookTextContent;

	public List<ChapterMetadata> getChapterMetadatas() {
		return chapterMetadatas;
	}

	public List<Chapter> getChapters() {
		return chapters;
	}

	public Chapter getChapter(int index) {
		return chapters.get(index);
	}

	/**
	 * Appends to both lists together so index i in each refers to the same chapter.
	 */
	public void addChapter(Chapter chapter, ChapterMetadata metadata) {
		chapters.add(chapter);
		chapterMetadatas.add(metadata);
	}

	public BookTextContent getBookTextContent() {
		return bookTextContent;
	}

	public void setBookTextContent(BookTextContent bookTextContent) {
		this.bookTextContent = bookTextContent;
		for (Chapter chapter : this.chapters) {
			for (TextContent tc : chapter.getParagraphs()) {
				tc.setContent(bookTextContent);
			}
		}
	}
}
