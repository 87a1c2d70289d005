/*
 * One unit of background work on a book file, ordered by priority and then by file, so a sorted
 * list runs lower numbers first. process runs innerProcess only if needToProcess holds and the
 * task has not started. That check and the flag share one static lock across all tasks, while
 * innerProcess runs outside it. Equality uses class, file and priority, so a queue can spot
 * duplicates.
 */
package com.priterel.processing;

import com.priterel.book.ContentProvider;
import com.priterel.common.book.DirectoryContentProvider;
import com.priterel.entity.Book;

import java.io.File;
import java.io.IOException;
import java.util.List;

public abstract class BookProcessTask implements Comparable<BookProcessTask> {
	
	private final Book book;
	protected final File file;
	protected final ContentProvider provider;
	private static final Object lock = new Object();
	
	public BookProcessTask(ContentProvider provider, File file, Book book) {
		this.provider = provider;
		this.file = file;
		this.book = book;
	}

	private boolean processing;
	/**
	 * Adds a ParseBook (priority 1) and a ScanBook (priority 2) that share one
	 * DirectoryContentProvider over the book's path.
	 */
	public static void addTasks(Book bookFromDB,
			List<BookProcessTask> priority) {
		File file = new File(bookFromDB.getFile());
		ContentProvider provider = new DirectoryContentProvider(new File(bookFromDB.getFile()));
		priority.add(new ParseBook(provider, file, bookFromDB));
		priority.add(new ScanBook(provider, file, bookFromDB));
	}
	
	public void process() throws IOException {
		synchronized(lock) {
			if (!needToProcess()) {
				return;
			}
			if (processing) {
				return;
			}
			// Set while still locked, so a concurrent call returns early; it is never cleared, so
			// each task runs at most once.
			processing = true;
		}
		innerProcess();
	}
	
	protected abstract void innerProcess() throws IOException;
	
	public abstract boolean needToProcess();
	
	public abstract int getPriority();

	@Override
	public int compareTo(BookProcessTask another) {
		return (getPriority() < another.getPriority()) ? -1 : (getPriority() > another.getPriority()) ? 1 : file.compareTo(another.file);
	}

	public File getFile() {
		return file;
	}

	public Book getBook() {
		return book;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		result = prime * result + getPriority();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BookProcessTask other = (BookProcessTask) obj;
		if (file == null) {
			if (other.file != null)
				return false;
		} else if (!file.equals(other.file))
			return false;
		if (getPriority() != other.getPriority())
			return false;
		return true;
	}

}
