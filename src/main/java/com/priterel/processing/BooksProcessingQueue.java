/*
 * Android AsyncTask that drains a sorted list of book tasks one at a time on its background thread
 * and publishes each finished task as progress. highPriority chooses the next task by book path,
 * and addTasks merges more work while the loop runs; both use the loop's lock. An IOException is
 * collected and the loop goes on.
 */
package com.priterel.processing;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BooksProcessingQueue extends AsyncTask<BookProcessTask, BookProcessTask, Void> {
	
	private List<BookProcessTask> priority = new ArrayList<BookProcessTask>();
	private Object lock = new Object();
	private BookProcessTask highPriprity = null;
	private List<Exception> exceptions = new ArrayList<Exception>();
	private boolean finished = false;

	@Override
	protected Void doInBackground(BookProcessTask... params) {
		synchronized (lock) {
			for (BookProcessTask task : params) {
				priority.add(task);
			}
			Collections.sort(priority);
		}
		while (true) {
			BookProcessTask task;
			synchronized (lock) {
				// Stops as soon as the list is empty; addTasks then refuses new tasks.
				if (priority.isEmpty()) {
					finished = true;
					break;
				}
				// A task picked by highPriority jumps ahead and is also removed from the list, so
				// it does not run twice.
				if (highPriprity == null) {
					task = priority.remove(0);
				} else {
					task = highPriprity;
					highPriprity = null;
					priority.remove(task);
				}
			}
			try {
				task.process();
			} catch (IOException e) {
				exceptions.add(e);
			}
			publishProgress(task);
		}

		return null;
	}
	
	public void highPriority(String path) {
		synchronized (lock) {
			for (BookProcessTask task : priority) {
				// Only priority-1 tasks match, which among the shown tasks means ParseBook.
				if (task.getBook().getFile().equals(path) && (task.getPriority() == 1)) {
					highPriprity = task;
					break;
				}
			}
		}
	}

	public List<Exception> getExceptions() {
		return exceptions;
	}

	/**
	 * False when the queue has stopped taking tasks, so the caller must start a new one.
	 */
	public boolean addTasks(List<BookProcessTask> priority) {
		synchronized(lock) {
			if (finished) {
				return false;
			}
			for (BookProcessTask task : priority) {
				if (this.priority.contains(task)) {
					continue;
				}
				this.priority.add(task);
			}
			Collections.sort(this.priority);
		}
		return true;
	}
	
	
}
