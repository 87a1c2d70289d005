package com.priterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priterel.dictionary.Status;
import com.priterel.entity.Book;
import com.priterel.libs.R;
import com.priterel.page.PageView;
import com.priterel.reader.Word;
import com.priterel.tools.ObjectsFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Jobs 7-9 from the app's start: a book of four chapters is added, opened from the library grid
 * and read, marked and bookmarked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ReaderTest {
	private ActivityController<ReaderActivity> controller;
	private ReaderActivity reader;
	private PageView page;
	private String file;
	private Intent intent;

	private static String paragraphs(String word, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
			sb.append("<p>The old man saw the ").append(word).append(" by the river, and the wind was cold that day ").append(i).append(".</p>");
		return sb.toString();
	}

	/** Adds the book, starts the app, taps the book in the grid and opens the intent it sends. */
	private void open() throws Exception {
		String fb2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><FictionBook><description><title-info><author><first-name>Test</first-name><last-name>Writer</last-name></author><book-title>Four Chapters</book-title></title-info></description><body>"
				+ "<section><title><p>Chapter One</p></title>" + paragraphs("boat", 1) + "</section>"
				+ "<section><title><p>Chapter Two</p></title>" + paragraphs("house", 40) + "</section>"
				+ "<section><title><p>Chapter Three</p></title>" + paragraphs("tree", 20) + "</section>"
				+ "<section><title><p>Chapter Four</p></title>" + paragraphs("bird", 3) + "</section></body></FictionBook>";
		ObjectsFactory.getBooksHelper(RuntimeEnvironment.getApplication()).addBook(new ByteArrayInputStream(fb2.getBytes(StandardCharsets.UTF_8)), "four.fb2");
		Activity books = Host.start();
		GridView grid = (GridView) books.findViewById(R.id.gridBooks);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if ("Four Chapters".equals(((Book) grid.getAdapter().getItem(i)).getTitle()))
				grid.performItemClick(null, i, i);
		}
		Host.settle();
		intent = shadowOf(books).getNextStartedActivity();
		file = intent.getStringExtra(ReaderActivity.FILE);
		reopen();
	}

	private void reopen() throws Exception {
		controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
		reader = controller.get();
		Host.settle();
		page = (PageView) reader.findViewById(R.id.fullscreenContent);
		assertTrue(page.getWidth() > 0 && page.getWords().size() > 5);
	}

	private void touch(int action, float x, float y) {
		int[] xy = new int[2];
		page.getLocationInWindow(xy);
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x + xy[0], y + xy[1], 0);
		reader.dispatchTouchEvent(e);
		e.recycle();
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private void tapWord(Word w) {
		tap((w.rect.left + w.rect.right) / 2, (w.rect.top + w.rect.bottom) / 2);
	}

	private String pageText() {
		return new String(page.getWords().get(0).text, page.getWords().get(0).start, 30);
	}

	private PopupMenu options() {
		reader.findViewById(R.id.readerOptions).performClick();
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	private void choose(PopupMenu menu, int id) {
		MenuItem item = menu.getMenu().findItem(id);
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void readTurnPagesChaptersAndReopen() throws Exception {
		open();
		assertEquals(0, ReaderActivity.currentSection);
		int width = page.getWidth();
		// chapter one is one page: the right edge goes to chapter two, then its second page
		tap(width - 2, 100);
		assertEquals(1, ReaderActivity.currentSection);
		String first = pageText();
		tap(width - 2, 100);
		assertTrue(!first.equals(pageText()));
		// a swipe to the right goes back, twice: across to chapter one
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		touch(MotionEvent.ACTION_MOVE, 200, 205);
		assertEquals(first, pageText());
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		touch(MotionEvent.ACTION_MOVE, 200, 205);
		assertEquals(0, ReaderActivity.currentSection);
		tap(2, 100);
		assertEquals(0, ReaderActivity.currentSection);
		// chapter dialog
		choose(options(), R.id.action_chapter);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Chapter Three", dialog.getListView().getAdapter().getItem(2).toString());
		shadowOf(dialog).clickOnItem(1);
		assertEquals(1, ReaderActivity.currentSection);
		assertTrue(pageText().startsWith("Chapter Two"));
		// page dialog: the seek bar picks the fourth page
		choose(options(), R.id.action_page);
		SeekBar seek = (SeekBar) reader.findViewById(R.id.seekPageBar);
		assertTrue(seek.isShown() && seek.getMax() > 3);
		seek.setProgress(3);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		String fourth = pageText();
		Host.screenshot(reader, new File("target/reader.png"));
		controller.pause().stop().destroy();
		Book book = ObjectsFactory.getBooksHelper(reader).findByFile(file);
		assertEquals(1, book.getLastSection());
		assertTrue(book.getProgress() > 5 && book.getProgress() < 60);
		// reopened, the book comes back on the same page
		ReaderActivity.currentSection = 0;
		reopen();
		assertEquals(1, ReaderActivity.currentSection);
		assertEquals(fourth, pageText());
	}
}
