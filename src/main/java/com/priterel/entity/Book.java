/*
 * A bean for a library book: its metadata, its cover bytes and its reading state (progress,
 * position, last opened date, last section). Equality and hash use only the file path, so two Book
 * objects for the same file are equal whatever their other fields hold, and a null path equals
 * only another null path.
 */
package com.priterel.entity;

import java.util.Date;

/**
 * A book of the library: its metadata and the reading state. Books are equal by file path.
 */
public class Book {
	private int id;
	private String title;
	private String annotation;
	private String author;
	/**
	 * Changing file after a Book is put into a HashSet or used as a HashMap key makes it
	 * unreachable there, since its hash changes.
	 */
	private String file;
	private BookType type;
	private byte[] cover;
	private int progress;
	private int position;
	private Date lastOpen;
	private String originalUri;
	private int lastSection;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public BookType getType() {
		return type;
	}

	public void setType(BookType type) {
		this.type = type;
	}

	public byte[] getCover() {
		// The stored array is returned as is, so changes made by the caller show in the book.
		return cover;
	}

	public void setCover(byte[] cover) {
		// The array is kept by reference, not copied.
		this.cover = cover;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public Date getLastOpen() {
		return lastOpen;
	}

	public void setLastOpen(Date lastOpen) {
		// The Date is kept by reference, so changing it later changes the book's value too.
		this.lastOpen = lastOpen;
	}

	public String getOriginalUri() {
		return originalUri;
	}

	public void setOriginalUri(String originalUri) {
		this.originalUri = originalUri;
	}

	public int getLastSection() {
		return lastSection;
	}

	public void setLastSection(int lastSection) {
		this.lastSection = lastSection;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Book)) {
			return false;
		}
		String other = ((Book) o).file;
		return file == null ? other == null : file.equals(other);
	}

	@Override
	public int hashCode() {
		return file == null ? 0 : file.hashCode();
	}
}
