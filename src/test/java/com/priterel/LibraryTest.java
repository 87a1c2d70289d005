/*
 * Drives the books screen from the app's start under Robolectric, using FB2 text from fb2(),
 * zipped FB2 from zip() and plain text. Picked documents reach the app as file URIs or through
 * Docs. Docs is a content provider registered as "test.docs" before each test, and its streams
 * come from the shadow content resolver. Helpers read the grid as a user sees it: position finds a
 * book by title prefix, cell builds its view with the app's adapter, info joins title and info
 * text, and spinning tells whether the progress bar shows. settleUntilDone repeats Host.settle
 * until no cell spins, so background parsing has ended before the asserts.
 */
package com.priterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priterel.book.BookData;
import com.priterel.book.TextContent;
import com.priterel.common.book.BookLoader;
import com.priterel.common.book.DirectoryContentProvider;
import com.priterel.entity.Book;
import com.priterel.libs.R;
import com.priterel.pages.impl.SentenceParserImpl;
import com.priterel.processing.JSONBookDataSerializer;
import com.priterel.tools.BookLibraryHelper;
import com.priterel.tools.ObjectsFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The library from the app's start: the bundled book, adding picked books, importing a
 * folder, removing books and the background processing, on books written here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {

	/**
	 * Three lines of accented French. Written as ISO-8859-1 in one test, the text shows whether it
	 * is read in its own charset, and its three lines are expected back as three paragraphs.
	 */
	static final String TEXT = "Le café de la rue était fermé. Élodie a mangé une crêpe à la fenêtre.\n"
			+ "À Noël, nous irons voir la forêt près du château.\n"
			+ "Garçon, où est la bibliothèque ? Déjà là-bas.";

	/** A document provider as the system picker's, serving files by number with their names. */
	public static class Docs extends ContentProvider {
		/**
		 * Static, so the provider instance Robolectric creates and the test's add() share one
		 * list. It is cleared before each test, so a URI's number is its index here.
		 */
		static List<File> files = new ArrayList<File>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Only the DISPLAY_NAME column is offered, which is what a name lookup on a picked
			// document reads.
			MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			// A provider may give a row without a name; here the files named "unnamed".
			String name = file(uri).getName();
			c.addRow(new Object[] { name.equals("unnamed") ? null : name });
			return c;
		}

		static File file(Uri uri) {
			// The last path segment is the index that add() put into the URI.
			return files.get(Integer.parseInt(uri.getLastPathSegment()));
		}

		/** Its streams go through the resolver (a file descriptor needs java.io opened). */
		static Uri add(final File f) {
			files.add(f);
			// Numbered from 0 in the order files are added.
			Uri uri = Uri.parse("content://test.docs/document/" + (files.size() - 1));
			// The supplier opens a new stream on every call, so the app can read a document more
			// than once.
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
					new Supplier<InputStream>() {
						@Override
						public InputStream get() {
							try {
								return new FileInputStream(f);
							} catch (FileNotFoundException e) {
								throw new RuntimeException(e);
							}
						}
					});
			return uri;
		}

		/**
		 * The remaining provider operations are not used and return nothing.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void freshProcess() throws Exception {
		Host.newProcess();
		// The static list would otherwise keep files from earlier tests and shift the numbering.
		Docs.files.clear();
		// Registers the provider under the authority test.docs, so its query answers for these
		// URIs.
		Robolectric.buildContentProvider(Docs.class).create("test.docs");
	}

	/**
	 * Builds one author, a title, a one-paragraph annotation and a body with two sections. With
	 * cover, a 30x40 PNG is linked from coverpage and carried in base64 in a binary element after
	 * the body.
	 */
	static String fb2(String title, String first, String last, boolean cover) throws IOException {
		String image = "";
		String binary = "";
		if (cover) {
			Bitmap bmp = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(0xFF336699);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
			// The leading "#" is stripped by InstantParser.getHref, which leaves "c.png" to match
			// the binary's id.
			image = "<coverpage><image l:href=\"#c.png\"/></coverpage>";
			binary = "<binary id=\"c.png\" content-type=\"image/png\">"
					+ java.util.Base64.getEncoder().encodeToString(png.toByteArray()) + "</binary>";
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\">"
				+ "<description><title-info><author><first-name>" + first + "</first-name><last-name>" + last
				+ "</last-name></author><book-title>" + title + "</book-title>"
				+ "<annotation><p>About " + title + ".</p></annotation>" + image + "</title-info></description>"
				+ "<body><section><title><p>One</p></title><p>The cat sat on the mat.</p><p>Then it slept.</p></section>"
				+ "<section><title><p>Two</p></title><p>The dog came home.</p></section></body>" + binary
				+ "</FictionBook>";
	}

	static File write(File f, byte[] data) throws IOException {
		// Creates missing parent folders, such as MyBooks/.hidden.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	/**
	 * A single-entry archive, since InstantParser reads only the first entry of a zip.
	 */
	static File zip(File f, String entry, String text) throws IOException {
		f.getParentFile().mkdirs();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f));
		zos.putNextEntry(new ZipEntry(entry));
		zos.write(text.getBytes("UTF-8"));
		zos.closeEntry();
		zos.close();
		return f;
	}

	static File dir(String name) {
		// Test files go in the app's cache folder.
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
	}

	static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.gridBooks);
	}

	static int position(Activity a, String title) {
		GridView g = grid(a);
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			// A prefix match, so a caller can pass only the start of a title.
			if (((Book) g.getAdapter().getItem(i)).getTitle().startsWith(title)) {
				return i;
			}
		}
		return -1;
	}

	/** The grid cell of the book as the app's adapter fills it. */
	static View cell(Activity a, String title) {
		int i = position(a, title);
		assertTrue("in grid: " + title, i >= 0);
		// No convertView is passed, so each call builds a fresh view from the adapter's current
		// data.
		return grid(a).getAdapter().getView(i, null, grid(a));
	}

	static String info(View cell) {
		return ((TextView) cell.findViewById(R.id.bookMainTilte)).getText() + "|"
				+ ((TextView) cell.findViewById(R.id.bookInfo)).getText();
	}

	static boolean spinning(View cell) {
		// The progress bar shows while a book is still being processed.
		return cell.findViewById(R.id.progressingBook).getVisibility() == View.VISIBLE;
	}

	/** Add book in the menu, then the picker returns uri. */
	static void pick(Activity a, Uri uri) {
		// The add-book menu item must start ACTION_OPEN_DOCUMENT; the result then returns uri as a
		// picker would.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_book));
		Intent request = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
	}

	static void settleUntilDone(Activity a) throws InterruptedException {
		// Up to 30 rounds of Host.settle, about 2 s each. If the books are still busy after that
		// it returns anyway, and the later asserts fail.
		for (int i = 0; i < 30; i++) {
			Host.settle();
			boolean busy = false;
			for (int p = 0; p < grid(a).getAdapter().getCount(); p++) {
				// Every cell is built afresh and checked, not just the visible ones.
				busy |= spinning(grid(a).getAdapter().getView(p, null, grid(a)));
			}
			if (!busy) {
				return;
			}
		}
	}

	@Test
	public void firstStartShowsTheBundledBook() throws Exception {
		Activity a = Host.start();
		// A first start has only the bundled book.
		assertEquals(1, grid(a).getAdapter().getCount());
		View cell = cell(a, "A Small Garden");
		assertEquals("A Small Garden|Mara Linden\n0%", info(cell));
		assertTrue(((ImageView) cell.findViewById(R.id.bookCover)).getDrawable() instanceof BitmapDrawable);
		// The bundled book is processed in the background; after settling its spinner is gone.
		settleUntilDone(a);
		assertFalse(spinning(cell(a, "A Small Garden")));
	}

	@Test
	public void addPickedBooks() throws Exception {
		Activity a = Host.start();
		// This one goes in as a file URI; the next two are content URIs served by Docs.
		Uri fb2 = Uri.fromFile(write(new File(dir("picked"), "garden.fb2"),
				fb2("Café Stories", "Zoë", "Brontë", true).getBytes("UTF-8")));
		// Its notes body is no chapter.
		Uri zip = Docs.add(zip(new File(dir("picked"), "river.fb2.zip"), "river.fb2",
				fb2("The River", "Ann", "Lee", false).replace("</body>",
						"</body><body name=\"notes\"><section><title><p>1</p></title><p>A note.</p></section></body>")));
		// Written as ISO-8859-1 rather than UTF-8.
		Uri txt = Docs.add(write(new File(dir("picked"), "rain.txt"), TEXT.getBytes("ISO-8859-1")));
		pick(a, fb2);
		pick(a, zip);
		pick(a, txt);
		// Three picked books plus the bundled one.
		assertEquals(4, grid(a).getAdapter().getCount());

		View cell = cell(a, "Café Stories");
		assertEquals("Café Stories|Zoë Brontë\n0%", info(cell));
		Bitmap cover = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.bookCover)).getDrawable()).getBitmap();
		// The cover is the 30-pixel-wide PNG from fb2(), kept at its size.
		assertEquals(30, cover.getWidth());
		assertEquals("The River|Ann Lee\n0%", info(cell(a, "The River")));
		// The text book is last, at index 3, and its file is the copy the app stored, named
		// original_file.txt.
		Book txtBook = (Book) grid(a).getAdapter().getItem(3);
		assertTrue(txtBook.getFile().endsWith("original_file.txt"));
		// A text book has no title or author here, so its path is shown as the title and the
		// author line is empty.
		assertEquals(txtBook.getFile() + "|\n0%", info(cell(a, txtBook.getFile())));

		// The same URI again is refused with its message, and nothing is added.
		pick(a, zip);
		// The refusal's toast names the book by its title.
		assertEquals("This book is already in the library: The River", ShadowToast.getTextOfLatestToast());
		assertEquals(4, grid(a).getAdapter().getCount());

		settleUntilDone(a);
		for (int i = 0; i < 4; i++) {
			assertFalse(spinning(grid(a).getAdapter().getView(i, null, grid(a))));
		}
		// The ISO-8859-1 text was read in its charset, a paragraph per line.
		BookData data = BookLoader.loadBook(new DirectoryContentProvider(new File(txtBook.getFile())),
				new JSONBookDataSerializer());
		List<TextContent> paragraphs = data.getChapters().get(0).getParagraphs();
		// One paragraph for each of TEXT's three lines.
		assertEquals(3, paragraphs.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(TEXT.split("\n")[i], paragraphs.get(i).getText());
		}
		Book river = (Book) grid(a).getAdapter().getItem(position(a, "The River"));
		data = BookLoader.loadBook(new DirectoryContentProvider(new File(river.getFile())), new JSONBookDataSerializer());
		// The chapters "One" and "Two" from the main body.
		assertEquals(2, data.getChapters().size());

		// A document without a name is added too.
		pick(a, Docs.add(write(new File(dir("picked"), "unnamed"), TEXT.getBytes("UTF-8"))));
		// A document without a display name still becomes the fifth book.
		assertEquals(5, grid(a).getAdapter().getCount());
		settleUntilDone(a);
	}

	@Test
	public void addBookFromAnAddress() throws Exception {
		Activity a = Host.start();
		Application app = RuntimeEnvironment.getApplication();
		// Receivers are counted first, to show that the download's receiver is unregistered once
		// it is done.
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		final List<String> told = new ArrayList<String>();
		// addBook enqueues a download and reports through the callback, with the title on success
		// or a message on error.
		ObjectsFactory.getBooksHelper(a).addBook(Uri.parse("https://example.org/river.fb2"), "River",
				new BookLibraryHelper.BookAddedCallback() {
					public void added(Book book) {
						told.add(book.getTitle());
					}

					public void error(String error) {
						told.add(error);
					}
				});
		// The device's part: another download ends first, then this one, then another.
		DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
		// Id 7 belongs to no request of the app's, so its broadcasts before and after must change
		// nothing.
		Intent other = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L);
		app.sendBroadcast(other);
		Host.settle();
		// The book is written where the request asked the file to go, then the request is marked
		// successful.
		write(new File(shadowOf(request).getDestination().getPath()), fb2("The River", "Ann", "Lee", false).getBytes("UTF-8"));
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		Host.settle();
		app.sendBroadcast(other);
		Host.settle();
		// Reported once, by title, with no error.
		assertEquals("[The River]", told.toString());
		// The bundled book and The River.
		assertEquals(2, ObjectsFactory.getBooksHelper(a).getAllBooks().size());
		// Back to the earlier count, so the receiver is gone after its download ended.
		assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
	}

	@Test
	public void importFolder() throws Exception {
		Activity a = Host.start();
		// The books are written under the external storage root, which the dialog lists first.
		File root = Environment.getExternalStorageDirectory();
		File books = new File(root, "MyBooks");
		write(new File(books, "one.fb2"), fb2("First", "Ann", "Lee", true).getBytes("UTF-8"));
		zip(new File(books, "deep/two.fb2.zip"), "two.fb2", fb2("Second", "Bo", "Ray", false));
		write(new File(books, ".hidden/three.fb2"), fb2("Hidden", "X", "Y", false).getBytes("UTF-8"));
		write(new File(books, "notes.txt"), "not a book".getBytes("UTF-8"));

		// The dialog waits for the storage permission, then lists the storage root.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_import_folder));
		// No dialog appears until the permission request is answered.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The permission is granted first, so the dialog's own check passes. The result then comes
		// through the activity with the request code it used.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		((BooksActivity) a).onRequestPermissionsResult(7,
				new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) shadowOf(dialog).getView();
		int at = -1;
		// The MyBooks row is found by name rather than by assuming its position among the root's
		// entries.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((File) list.getAdapter().getItem(i)).getName().equals("MyBooks")) {
				at = i;
			}
		}
		// Tapping the folder opens it and retitles the dialog with its path.
		list.performItemClick(null, at, at);
		assertEquals(books.getPath(), shadowOf(dialog).getTitle().toString());
		// OK in folder mode imports the folder that is shown.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settleUntilDone(a);

		// The bundled book plus First and Second. The book under .hidden and notes.txt were not
		// imported.
		assertEquals(3, grid(a).getAdapter().getCount());
		assertEquals("First|Ann Lee\n0%", info(cell(a, "First")));
		assertEquals("Second|Bo Ray\n0%", info(cell(a, "Second")));

		// Below API 19 the same dialog picks one file: ".." goes up, a tap on a file adds it.
		((BooksActivity) a).addBookLagecy();
		// A new dialog that starts again at the storage root, so at still points to MyBooks.
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		list = (ListView) shadowOf(dialog).getView();
		list.performItemClick(null, at, at);
		// Row 0 inside MyBooks is "..", which returns to the root.
		list.performItemClick(null, 0, 0);
		assertEquals(root.getPath(), shadowOf(dialog).getTitle().toString());
		list.performItemClick(null, at, at);
		// "..", deep, notes.txt, one.fb2: folders first, .hidden not listed
		assertEquals(4, list.getAdapter().getCount());
		// Row 2 is notes.txt, a file, so the tap chooses it and closes the dialog.
		list.performItemClick(null, 2, 2);
		assertFalse(dialog.isShowing());
		// notes.txt became the fourth book.
		assertEquals(4, grid(a).getAdapter().getCount());
		assertEquals(-1, position(a, "Hidden"));
	}

	@Test
	public void removeBooksFromTheContextMenu() throws Exception {
		final Activity a = Host.start();
		pick(a, Uri.fromFile(write(new File(dir("picked"), "a.fb2"), fb2("Apple", "Ann", "Lee", true).getBytes("UTF-8"))));
		settleUntilDone(a);
		// Both books' files are taken before removal, so that the deletion of their folders can be
		// checked.
		File bundled = new File(((Book) grid(a).getAdapter().getItem(position(a, "A Small Garden"))).getFile());
		File apple = new File(((Book) grid(a).getAdapter().getItem(position(a, "Apple"))).getFile());
		// book.json beside the book shows its processing ended.
		assertTrue(new File(apple.getParentFile(), "book.json").exists());

		// A long press on the cell gives the menu its position.
		final int p = position(a, "Apple");
		// A menu item whose info carries the cell's position, as a long press would give.
		RoboMenuItem remove = new RoboMenuItem(R.id.action_remove_book) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(grid(a).getChildAt(p), p, p);
			}
		};
		// Removing drops the grid entry and deletes the whole book folder.
		assertTrue(a.onContextItemSelected(remove));
		assertEquals(-1, position(a, "Apple"));
		assertFalse(apple.getParentFile().exists());

		// The more button opens the menu without a position; its book is kept.
		grid(a).getChildAt(0).findViewById(R.id.bookMoreButton).performClick();
		// With no position, the book of the more button, the bundled one, is removed, leaving
		// none.
		assertTrue(a.onContextItemSelected(new RoboMenuItem(R.id.action_remove_book)));
		assertEquals(0, grid(a).getAdapter().getCount());
		assertFalse(bundled.getParentFile().exists());

		// Gone from the library too: a new start shows none.
		a.finish();
		// A new start rereads the library and finds no books.
		assertEquals(0, grid(Host.start()).getAdapter().getCount());
	}

	@Test
	public void openingABookStillBeingParsedWaitsThenReads() throws Exception {
		Activity a = Host.start();
		pick(a, Uri.fromFile(write(new File(dir("picked"), "w.fb2"), fb2("Waiting", "Ann", "Lee", false).getBytes("UTF-8"))));
		int p = position(a, "Waiting");
		Book book = (Book) grid(a).getAdapter().getItem(p);
		grid(a).performItemClick(null, p, p);
		// A tap on a book still being parsed shows a waiting dialog and starts nothing yet.
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());

		settleUntilDone(a);
		// Once parsing ends, the reader starts with the book's file as FileName and the waiting
		// dialog closes.
		Intent reader = shadowOf(a).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(book.getFile(), reader.getStringExtra("FileName"));
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
		// Both processing markers sit beside the book file.
		assertTrue(new File(new File(book.getFile()).getParentFile(), "parsed.marker").exists());
		assertTrue(new File(new File(book.getFile()).getParentFile(), "word-parsed.marker").exists());
	}

	@Test
	public void sentencesForTheWordsIndex() {
		final StringBuilder seen = new StringBuilder();
		SentenceParserImpl parser = new SentenceParserImpl() {
			public boolean found(StringBuilder sentence, int start, int length) {
				// Records each sentence as "start:text|".
				seen.append(start).append(':').append(sentence).append('|');
				return false;
			}
		};
		// read in chunks of 8192: an overlong sentence in the second is dropped, the next are kept
		StringBuilder book = new StringBuilder("First one.");
		// Filler past 9000 characters, so the text spans two chunks of 8192.
		while (book.length() < 9000)
			book.append(" Ab cd.");
		// 700 words, about 3500 characters, form a single sentence starting in the second chunk.
		for (int i = 0; i < 700; i++)
			book.append(" word");
		book.append(". Next one. Last one.");
		char[] text = book.toString().toCharArray();
		parser.addSenteceText(text, 8192);
		// The rest goes in as a new array whose length is the remainder, while offsets still count
		// from the book's start.
		parser.addSenteceText(Arrays.copyOfRange(text, 8192, text.length), text.length - 8192);
		parser.finish();
		// a second text starts from zero
		parser.addSenteceText("Again.".toCharArray(), 6);
		parser.finish();
		// "Next one. " is 10 characters, so "Last one." starts 10 after "Next".
		int next = book.indexOf("Next");
		// The tail starts at the last filler sentence's text, just after its offset prefix, so the
		// overlong sentence would show between it and "Next".
		String tail = seen.substring(seen.lastIndexOf("Ab cd."));
		assertEquals("Ab cd.|" + next + ":Next one.|" + (next + 10) + ":Last one.|0:Again.|", tail);
	}
}
