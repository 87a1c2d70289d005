package com.priterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

import org.junit.Before;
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
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * From the app's start: a book of four chapters is added, opened from the library grid
 * and read, marked and bookmarked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ReaderTest {
	private ActivityController<ReaderActivity> controller;
	private ReaderActivity reader;
	private PageView page;
	private Intent intent;

	@Before
	public void newProcess() throws Exception {
		Host.newProcess();
	}

	private static String paragraphs(String chapter, String word, int count) {
		StringBuilder sb = new StringBuilder("<section><title><p>Chapter " + chapter + "</p></title>");
		for (int i = 0; i < count; i++)
			sb.append("<p>The old man saw the " + word + " by the river, and the wind was cold that day " + i + ".</p>");
		return sb.append("</section>").toString();
	}

	/** Opens the four chapters from the library grid. */
	private void open() throws Exception {
		String fb2 = "<FictionBook><description><title-info><book-title>Four Chapters</book-title></title-info></description><body>"
				+ paragraphs("One", "boat", 1) + paragraphs("Two", "house", 40) + paragraphs("Three", "tree", 20)
				+ paragraphs("Four", "bird", 3) + "</body></FictionBook>";
		tapBook("four.fb2", fb2);
		reopen();
	}

	/** Adds the book, starts the app and taps the book in the grid: intent is the one it sends. */
	private void tapBook(String file, String fb2) throws Exception {
		ObjectsFactory.getBooksHelper(RuntimeEnvironment.getApplication()).addBook(new ByteArrayInputStream(fb2.getBytes(StandardCharsets.UTF_8)), file);
		Activity books = Host.start();
		GridView grid = (GridView) books.findViewById(R.id.gridBooks);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((Book) grid.getAdapter().getItem(i)).getFile().endsWith("/" + file))
				grid.performItemClick(null, i, i);
		}
		Host.settle();
		intent = shadowOf(books).getNextStartedActivity();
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
		Word a = page.getWords().get(0);
		Word b = page.getWords().get(page.getWords().size() - 1);
		return new String(a.text, a.start, b.start + b.fullLength - a.start);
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
		// chapter one is one page: the right edge goes to chapter two, then its second page
		tap(page.getWidth() - 2, 100);
		assertEquals(1, ReaderActivity.currentSection);
		String first = pageText();
		tap(page.getWidth() - 2, 100);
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
		Book book = ObjectsFactory.getBooksHelper(reader).findByFile(intent.getStringExtra(ReaderActivity.FILE));
		assertEquals(1, book.getLastSection());
		assertTrue(book.getProgress() > 5 && book.getProgress() < 60);
		// reopened, the book comes back on the same page
		ReaderActivity.currentSection = 0;
		reopen();
		assertEquals(1, ReaderActivity.currentSection);
		assertEquals(fourth, pageText());
	}

	private Word word(String text) {
		for (Word w : page.getWords()) {
			if (w.lcWord.equals(text))
				return w;
		}
		throw new AssertionError(text);
	}

	private void click(int id) {
		reader.findViewById(id).performClick();
	}

	private Status status(String text) {
		return ObjectsFactory.getDefaultDatabase(reader).findWordByText(text).getStatus();
	}

	@Test
	public void markWordsPhraseAndAll() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// a StarDict dictionary that knows "river", for the quick translation
		File dir = app.getFilesDir();
		byte[] meaning = "a wide stream".getBytes(StandardCharsets.UTF_8);
		byte[] idx = new byte[6 + 8];
		System.arraycopy("river".getBytes(StandardCharsets.UTF_8), 0, idx, 0, 5);
		idx[13] = (byte) meaning.length;
		Files.write(new File(dir, "t.idx").toPath(), idx);
		Files.write(new File(dir, "t.dict").toPath(), meaning);
		Files.write(new File(dir, "t.ifo").toPath(), "StarDict's dict ifo file\nwordcount=1\nidxfilesize=14\nsametypesequence=m\n".getBytes(StandardCharsets.UTF_8));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("quick_stardict_translation", true)
				.putString("quick_stardict_idx", new File(dir, "t.idx").getAbsolutePath())
				.putInt("reader_bk_top_color", 0xFF00FF00).commit();
		open();
		File wdb = new File(ObjectsFactory.getProfilesHelper(reader).getActiveProfileFolder("dictionary"), "words.wdb");
		// tap selects, the quick translation shows; mark word: new -> unknown -> known
		tapWord(word("river"));
		assertEquals("a wide stream", ((TextView) reader.findViewById(R.id.translationText)).getText().toString());
		click(R.id.markWordBtn);
		assertEquals(Status.UNKNOWN, status("river"));
		// drawn on the colour of the top (unknown words met most) from the settings
		Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.draw(new Canvas(bitmap));
		assertEquals(0xFF00FF00, bitmap.getPixel((int) word("river").rect.left + 1, (int) word("river").rect.top + 1));
		tapWord(word("river"));
		click(R.id.markWordBtn);
		assertEquals(Status.KNOWN, status("river"));
		// a drag over two words selects a phrase
		drag(word("old"), word("man"));
		click(R.id.markWordBtn);
		assertEquals(Status.UNKNOWN, status("old man"));
		assertEquals("old man", word("man").phrase.getText());
		// mark all: the page's new words become known, the phrase stays
		click(R.id.markAllAsKnownBtn);
		assertEquals(Status.KNOWN, status("boat"));
		assertEquals(Status.UNKNOWN, status("old man"));
		assertTrue(!reader.findViewById(R.id.markAllAsKnownBtn).isEnabled());
		String log = new String(Files.readAllBytes(wdb.toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("+2|river\n") && log.contains("+1|river\n") && log.contains("+2|old man\n") && log.contains("+1|boat\n"));
		// "by the river" and "by the" marked, "by the" unmarked: after a restart the other stays
		Word by = word("by");
		Word the = page.getWords().get(page.getWords().indexOf(by) + 1);
		drag(by, word("river"));
		click(R.id.markWordBtn);
		for (int i = 0; i < 2; i++) {
			drag(by, the);
			click(R.id.markWordBtn);
		}
		// another device's log marked "by the river" too; unmarked here, it is gone from the page
		Files.write(new File(wdb.getParentFile(), "other.wdb").toPath(), "d1\n+2|by the river\n".getBytes(StandardCharsets.UTF_8));
		controller.pause().stop().destroy();
		Host.newProcess();
		reopen();
		assertEquals("by the river", word("river").phrase.getText());
		drag(word("by"), word("river"));
		click(R.id.markWordBtn);
		controller.pause().stop().destroy();
		reopen();
		assertEquals("river", word("river").phrase.getText());
	}

	/** A drag from the first word to the second selects the phrase. */
	private void drag(Word from, Word to) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, from.rect.left + 2, from.rect.top + 2);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Thread.sleep(250);
		touch(MotionEvent.ACTION_MOVE, to.rect.right - 2, to.rect.top + 2);
		touch(MotionEvent.ACTION_UP, to.rect.right - 2, to.rect.top + 2);
	}

	@Test
	public void bookmarks() throws Exception {
		open();
		tap(page.getWidth() - 2, 100);
		tap(page.getWidth() - 2, 100);
		PopupMenu menu = options();
		assertEquals("Add bookmark", menu.getMenu().findItem(R.id.action_bookmark).getTitle().toString());
		choose(menu, R.id.action_bookmark);
		String marked = pageText();
		assertEquals("Remove bookmark", options().getMenu().findItem(R.id.action_bookmark).getTitle().toString());
		tap(page.getWidth() - 2, 100);
		choose(options(), R.id.action_bookmarks);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, dialog.getListView().getAdapter().getCount());
		assertTrue(marked.startsWith(dialog.getListView().getAdapter().getItem(0).toString()));
		shadowOf(dialog).clickOnItem(0);
		assertEquals(marked, pageText());
		choose(options(), R.id.action_bookmark);
		assertEquals("Add bookmark", options().getMenu().findItem(R.id.action_bookmark).getTitle().toString());
		choose(options(), R.id.action_bookmarks);
		assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
	}

	@Test
	public void damagedOrEmptyBooksCloseWithTheirMessage() throws Exception {
		for (String file : new String[] { "torn.fb2.zip", "bare.fb2" }) {
			tapBook(file, file.endsWith(".zip") ? "PK\u0003\u0004 torn" : "<FictionBook><body><p>No section.</p></body></FictionBook>");
			// finishing in onCreate, it goes to onDestroy as on a phone, never laid out
			controller = Robolectric.buildActivity(ReaderActivity.class, intent).create();
			assertTrue(controller.get().isFinishing());
			assertTrue(ShadowToast.getTextOfLatestToast().matches("Cannot open the book .*/" + file));
			controller.destroy();
		}
	}
}
