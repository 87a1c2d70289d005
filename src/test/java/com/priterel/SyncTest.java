package com.priterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.google.android.gms.drive.Drive;
import com.priterel.book.Bookmark;
import com.priterel.dictionary.Phrase;
import com.priterel.dictionary.Status;
import com.priterel.entity.Book;
import com.priterel.libs.R;
import com.priterel.profile.Profile;
import com.priterel.tools.GoogleSyncHelper;
import com.priterel.tools.ObjectsFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Drive sync on the stand-in, whose app folder a test fills as another device
 * ("tablet") would.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	private static final String TALE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
			+ "<author><first-name>Ann</first-name><last-name>Reed</last-name></author>"
			+ "<book-title>A Tale From The Tablet</book-title><lang>en</lang></title-info></description>"
			+ "<body><section><p>Serendipity came at dawn.</p></section></body></FictionBook>\n";

	@Test
	public void tickingGoogleDriveUploadsProfilesAndTakesAnotherDevicesFiles() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone");
		Activity books = Host.start();

		// This device: a word marked unknown, a bookmark in the bundled book, a second profile.
		ObjectsFactory.getDefaultDatabase(app).add(new Phrase("dawn", Status.UNKNOWN));
		Book garden = ObjectsFactory.getBooksHelper(app).getAllBooks().get(0);
		String gardenMd5 = ObjectsFactory.getContentProvider(garden).getMD5();
		Bookmark mine = new Bookmark();
		mine.setChapter(1);
		mine.setPosition(7);
		mine.setDescription("mine");
		ObjectsFactory.getContentProvider(garden).addBookmark(1, mine);
		Profile french = new Profile();
		french.setId("fr1");
		french.setName("French");
		french.setLanCode("fr");
		ObjectsFactory.getProfilesHelper(app).createProfile(french);

		// The tablet's default profile: its words and a book of its own.
		File profiles = new File(Drive.getAppFolderDir(app), "profiles");
		File tablet = new File(profiles, "default");
		write(new File(tablet, ".profile.inf"), "default\nen\nDefault\n5\n");
		write(new File(tablet, "dictionary/tablet-words.wdb"), "d1000\n+2|serendipity\n");
		byte[] tale = TALE.getBytes(StandardCharsets.UTF_8);
		write(new File(tablet, "books/" + md5(tale) + "/tale.fb2"), TALE);
		write(new File(tablet, "books/" + md5(tale) + "/" + md5(tale) + "position.txt"), "1000\n1400000000000\n0\n12\n60\n");

		// Settings > Google Drive, reached through the drawer.
		PreferenceActivity settings = Host.openFromDrawer(books, R.string.title_activity_settings, SettingsActivity.class);
		ListAdapter prefs = settings.getListView().getAdapter();
		for (int i = 0; i < prefs.getCount(); i++) {
			if (prefs.getItem(i) instanceof CheckBoxPreference
					&& "use_google_drive".equals(((CheckBoxPreference) prefs.getItem(i)).getKey())) {
				settings.getListView().performItemClick(null, i, 0);
			}
		}
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("use_google_drive", false));
		Thread sync = awaitPass(null);

		// Uploaded: the second profile, this device's words, the bundled book with position and
		// bookmark.
		assertEquals("fr1\nfr\nFrench\n", read(new File(profiles, "fr1/.profile.inf")).replaceAll("\\d+\n$", ""));
		assertTrue(read(new File(tablet, "dictionary/phone-words.wdb")).contains("+2|dawn"));
		File gardenFolder = new File(tablet, "books/" + gardenMd5);
		assertTrue(new File(gardenFolder, "book_1.fb2").length() > 0);
		String[] position = read(new File(gardenFolder, gardenMd5 + "position.txt")).split("\n");
		assertEquals(5, position.length);
		assertEquals("1\n7\nmine\n", read(new File(gardenFolder, "bookmark-1-7")));

		// This device marks one more word; the tablet reads on: a newer position and a bookmark,
		// and deletes this device's bookmark. The next pass uploads the grown word file and takes
		// the rest.
		ObjectsFactory.getDefaultDatabase(app).add(new Phrase("dusk", Status.UNKNOWN));
		write(new File(gardenFolder, gardenMd5 + "position.txt"),
				(Long.parseLong(position[0]) + 1000) + "\n" + 1500000000000L + "\n3\n1500\n42\n");
		write(new File(gardenFolder, "bookmark-2-40"), "2\n40\ntablet\n");
		assertTrue(new File(gardenFolder, "bookmark-1-7").delete());
		sync.interrupt();
		awaitPass(sync);
		assertTrue(read(new File(tablet, "dictionary/phone-words.wdb")).contains("+2|dusk"));
		assertFalse(new File(gardenFolder, "bookmark-1-7").exists());

		// The library shows the tablet's book and the newer position, the reader its bookmark.
		books = Host.start();
		GridView grid = (GridView) books.findViewById(R.id.gridBooks);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Book b = (Book) grid.getAdapter().getItem(i);
			titles.add(b.getTitle());
			if (b.getFile().equals(garden.getFile())) {
				assertEquals(3, b.getLastSection());
				assertEquals(1500, b.getPosition());
				assertEquals(42, b.getProgress());
				List<Bookmark> marks = ObjectsFactory.getContentProvider(b).getBookmarks();
				assertEquals(1, marks.size());
				assertEquals(40, marks.get(0).getPosition());
			}
			// The tablet's book comes with the tablet's position, which stays on Drive.
			if (b.getTitle().equals("A Tale From The Tablet")) {
				assertEquals(60, b.getProgress());
			}
		}
		assertTrue(titles.toString(), titles.contains("A Tale From The Tablet") && titles.contains("A Small Garden"));
		assertTrue(read(new File(tablet, "books/" + md5(tale) + "/" + md5(tale) + "position.txt")).endsWith("\n12\n60\n"));

		// The dictionary shows the tablet's word, read from its downloaded copy.
		assertEquals("d1000\n+2|serendipity\n", read(new File(ObjectsFactory.getProfilesHelper(app)
				.getActiveProfileFolder("dictionary"), "sync-tablet-words.wdb")));
		Activity words = Host.openFromDrawer(books, R.string.title_activity_dictionary, WordListActivity.class);
		ListAdapter list = ((WordListFragment) ((WordListActivity) words).getSupportFragmentManager()
				.findFragmentById(R.id.word_list)).getListAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			texts.add(((Phrase) list.getItem(i)).getText());
		}
		assertTrue(texts.toString(), texts.contains("serendipity") && texts.contains("dawn"));
	}

	@Test
	public void syncStartsAgainAfterTheConnectionWasSuspended() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.newProcess();
		GoogleSyncHelper first = new GoogleSyncHelper(app, null);
		first.connect();
		assertTrue(GoogleSyncHelper.isSynching());
		suspend(first);
		assertFalse(GoogleSyncHelper.isSynching());
		// A later screen's helper connects again; the callback's loop runs instead of ending.
		new GoogleSyncHelper(app, null).connect();
		Thread.sleep(1000);
		assertTrue(GoogleSyncHelper.isSynching());
		suspend(first);
	}

	/** The connection drops: the sync loops end. */
	private static void suspend(GoogleSyncHelper callbacks) throws InterruptedException {
		callbacks.onConnectionSuspended(0);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			long end = System.currentTimeMillis() + 5000;
			// An interrupt that lands while the thread waits for the settings to load is swallowed
			// there, so it is sent again until the thread ends.
			while ("Google Drive Sync".equals(t.getName()) && t.isAlive() && System.currentTimeMillis() < end) {
				t.interrupt();
				t.join(50);
			}
		}
	}

	/**
	 * The sync thread outlives the test; with the setting off its later passes do nothing.
	 */
	@After
	public void turnSyncOff() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("use_google_drive", false).commit();
	}

	/**
	 * Waits until the sync thread sleeps after a pass; given the thread, first until it woke.
	 */
	private static Thread awaitPass(Thread sync) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (sync != null && sync.getState() == Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) {
			Thread.sleep(2);
		}
		while (System.currentTimeMillis() < end) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if ("Google Drive Sync".equals(t.getName()) && t.getState() == Thread.State.TIMED_WAITING) {
					return t;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no sync pass ended");
	}

	private static String md5(byte[] bytes) throws Exception {
		String h = new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)).toString(16);
		while (h.length() < 32) {
			h = "0" + h;
		}
		return h;
	}

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
