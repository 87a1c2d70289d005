/*
 * Robolectric tests of the dictionary downloads screen. They cover the whole path from tapping
 * Download to a dictionary the app can use, a recycled grid row, a failed download tried again,
 * and Extractor on its own. ShadowDownloadManager plays the device: the test serves archive bytes
 * at content URIs, sets each request's status and broadcasts ACTION_DOWNLOAD_COMPLETE. Host.settle
 * then lets the unpacking tasks and the main looper finish. zip() builds each archive as a folder
 * holding info.txt, a DB index whose only key is "apple", and a data file.
 */
package com.priterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.priterel.db.DB;
import com.priterel.db.DBKey;
import com.priterel.db.DictionaryInfoImpl;
import com.priterel.db.DictionaryType;
import com.priterel.dict.DownloadItem;
import com.priterel.dict.Extractor;
import com.priterel.tools.FastTranslator;
import com.priterel.tools.ObjectsFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadsTest {

	@Test
	public void downloadUnpackAndUseDictionaries() throws Exception {
		// Each test starts through Host, which first resets the app's static state.
		Activity books = Host.start();
		Application app = RuntimeEnvironment.getApplication();
		Activity downloads = Host.openFromDrawer(books, R.string.title_activity_downloads, DownloadsActivity.class);
		GridView grid = (GridView) downloads.findViewById(R.id.gridDownloadList);
		// One grid row per DownloadItem; the checks below count two.
		assertEquals(DownloadItem.getItems().length, grid.getChildCount());
		for (int i = 0; i < grid.getChildCount(); i++) {
			Button button = (Button) grid.getChildAt(i).findViewById(R.id.downloadButton);
			assertEquals("Download", button.getText().toString());
			button.performClick();
			// A tapped button is disabled at once, so a second tap cannot enqueue the same item
			// again.
			assertFalse(button.isEnabled());
		}

		// The device's part: it fetches each enqueued address (here a zip made with the project's
		// formats), serves it at the download's content URI, marks it successful and announces it.
		ShadowDownloadManager sdm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		// Requests get ids 0 and 1 in enqueue order, and the loop below looks them up by those
		// ids.
		assertEquals(2, sdm.getRequestCount());
		for (long id = 0; id < 2; id++) {
			DownloadManager.Request request = sdm.getRequest(id);
			// The TTS item is recognised by the file name in its URL; the other item gets a FAST
			// dictionary in "wordnet/".
			final byte[] zip = shadowOf(request).getUri().toString().endsWith("en-us-tts.zip")
					? zip("en-us-tts/", DictionaryType.TTS, "en-us-tts.index", "en-us-tts.data", "RIFF-apple")
					: zip("wordnet/", DictionaryType.FAST, "words.index", "translation.data", "a round fruit");
			// The app opens this URI and later deletes it; the supplier gives a fresh stream on
			// each open.
			Uri uri = Uri.parse("content://downloads/my_downloads/" + id);
			shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, new Supplier<InputStream>() {
				@Override
				public InputStream get() {
					return new ByteArrayInputStream(zip);
				}
			});
			// The destination and the status are what the app reads when it queries the finished
			// download.
			request.setDestinationUri(uri);
			shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
			app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
					.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
			// Settling after each broadcast lets the deletion check below see this archive's
			// effect alone.
			Host.settle();
			// The archive is deleted once unpacked.
			assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(uri));
		}
		// each archive is unpacked once, not again on the next download's broadcast
		assertEquals(2, shadowOf(app.getContentResolver()).getDeletedUris().size());
		// Each item's completed marker sits in the dictionaries folder once its archive is
		// unpacked.
		File folder = ObjectsFactory.getDictionariesFolder(app);
		for (DownloadItem item : DownloadItem.getItems()) {
			assertTrue(new File(folder, item.getComplitedMarker()).exists());
		}

		// A newly built screen reads the markers, so both rows show "Downloaded" and stay
		// disabled.
		downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
		Host.settle();
		grid = (GridView) downloads.findViewById(R.id.gridDownloadList);
		assertEquals(2, grid.getChildCount());
		for (int i = 0; i < grid.getChildCount(); i++) {
			Button button = (Button) grid.getChildAt(i).findViewById(R.id.downloadButton);
			assertEquals("Downloaded", button.getText().toString());
			assertFalse(button.isEnabled());
		}
		Host.screenshot(downloads, new File("target/downloads.png"));

		// The next start leaves Downloads out of the drawer.
		PriteRelApplication.app.onCreate();
		books = Host.start();
		// drawerPosition returns -1 when no drawer entry has that title.
		assertEquals(-1, drawerPosition(books, "Downloads"));

		// FastTranslator lower-cases "Apple" to "apple", the one key zip() stores, and the FAST
		// data holds "a round fruit".
		assertEquals("a round fruit", new FastTranslator().getMeaning(app, "Apple"));
		assertTrue(ObjectsFactory.getDefaultTTSDictionary(app).canSpeak("apple"));
		// "pear" is not in the index, since "apple" is the only key.
		assertFalse(ObjectsFactory.getDefaultTTSDictionary(app).canSpeak("pear"));
	}

	@Test
	public void recycledRowDownloadsItsOwnItem() throws Exception {
		Activity downloads = Host.openFromDrawer(Host.start(), R.string.title_activity_downloads, DownloadsActivity.class);
		GridView grid = (GridView) downloads.findViewById(R.id.gridDownloadList);
		// getView binds item 1 into the view that holds row 0, so the click must enqueue item 1's
		// URL, not item 0's.
		View row = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
		row.findViewById(R.id.downloadButton).performClick();
		ShadowDownloadManager sdm = shadowOf((DownloadManager) downloads.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, sdm.getRequestCount());
		assertEquals(DownloadItem.getItems()[1].getUrl(), shadowOf(sdm.getRequest(0)).getUri().toString());
		// Rebinding the same view to item 0 re-enables its button, because item 0 was never
		// requested. Binding it back to item 1 disables it again.
		row = grid.getAdapter().getView(0, row, grid);
		assertTrue(row.findViewById(R.id.downloadButton).isEnabled());
		assertFalse(grid.getAdapter().getView(1, row, grid).findViewById(R.id.downloadButton).isEnabled());
	}

	@Test
	public void failedDownloadCanBeTriedAgain() throws Exception {
		Activity downloads = Host.openFromDrawer(Host.start(), R.string.title_activity_downloads, DownloadsActivity.class);
		((GridView) downloads.findViewById(R.id.gridDownloadList)).getChildAt(1)
				.findViewById(R.id.downloadButton).performClick();
		ShadowDownloadManager sdm = shadowOf((DownloadManager) downloads.getSystemService(Context.DOWNLOAD_SERVICE));
		// The request is marked failed before the broadcast, so the app finds STATUS_FAILED when
		// it queries.
		shadowOf(sdm.getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
		downloads.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		Host.settle();

		// A new screen offers item 1 again, and tapping it enqueues a second request, id 1, for
		// the same URL.
		downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
		Host.settle();
		Button button = (Button) ((GridView) downloads.findViewById(R.id.gridDownloadList)).getChildAt(1)
				.findViewById(R.id.downloadButton);
		assertEquals("Download", button.getText().toString());
		assertTrue(button.isEnabled());
		button.performClick();
		assertEquals(2, sdm.getRequestCount());
		assertEquals(DownloadItem.getItems()[1].getUrl(), shadowOf(sdm.getRequest(1)).getUri().toString());
	}

	@Test
	public void extractorUnpacksEveryStreamThenMarks() throws Exception {
		// Both streams go to one execute call: the first has a folder entry and a file whose
		// parent folders have no entries, the second a dictionary. get() waits for the task to
		// end.
		File folder = RuntimeEnvironment.getApplication().getDir("x", Context.MODE_PRIVATE);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bytes);
		zos.putNextEntry(new ZipEntry("d/"));
		zos.putNextEntry(new ZipEntry("e/f/g.txt")); // no entry for its folders
		zos.write("g".getBytes("UTF-8"));
		zos.close();
		new Extractor(folder, "m.marker").execute(new ByteArrayInputStream(bytes.toByteArray()),
				new ByteArrayInputStream(zip("wordnet/", DictionaryType.FAST, "words.index", "translation.data", "x")))
				.get();
		assertTrue(new File(folder, "d").isDirectory());
		// Length 1 is the single byte "g".
		assertEquals(1, new File(folder, "e/f/g.txt").length());
		assertTrue(new File(folder, "wordnet/info.txt").exists());
		assertTrue(new File(folder, "m.marker").exists());

		// A broken archive leaves no marker, so the item can be downloaded again.
		byte[] data = zip("tts/", DictionaryType.TTS, "en-us-tts.index", "en-us-tts.data", "long enough data");
		// Arrays.copyOf keeps only the first half of the archive, so the stream ends in the middle
		// of an entry.
		new Extractor(folder, "n.marker").execute(new ByteArrayInputStream(Arrays.copyOf(data, data.length / 2)))
				.get();
		assertFalse(new File(folder, "n.marker").exists());
	}

	/**
	 * Searches the drawer adapter's items for an exact title match.
	 */
	private static int drawerPosition(Activity activity, String title) {
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (title.equals(adapter.getItem(i))) {
				return i;
			}
		}
		return -1;
	}

	/** A dictionary folder as the project stores one: info.txt, a DB index and its data. */
	private static byte[] zip(String dir, DictionaryType type, String index, String data, String text)
			throws IOException {
		// The key's length is the UTF-8 byte count of text, which is all the data entry holds.
		byte[] content = text.getBytes("UTF-8");
		DB db = new DB();
		DBKey key = new DBKey();
		key.setKey("apple");
		key.setLength(content.length);
		db.addKey(key);
		// An anonymous subclass with no info stream or folder, because only the setters and store
		// are used here.
		DictionaryInfoImpl info = new DictionaryInfoImpl() {
			@Override
			protected InputStream getInfoStream() {
				return null;
			}

			@Override
			public File getFolder() {
				return null;
			}
		};
		info.setType(type);
		info.setKey(dir);
		info.setTitle(dir);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bytes);
		// Every entry shares the dir prefix, so the archive unpacks into that one folder.
		zos.putNextEntry(new ZipEntry(dir));
		zos.putNextEntry(new ZipEntry(dir + "info.txt"));
		zos.write(store(info));
		zos.putNextEntry(new ZipEntry(dir + index));
		ByteArrayOutputStream indexBytes = new ByteArrayOutputStream();
		db.store(indexBytes);
		zos.write(indexBytes.toByteArray());
		zos.putNextEntry(new ZipEntry(dir + data));
		zos.write(content);
		zos.close();
		return bytes.toByteArray();
	}

	/**
	 * Serialises the info with its own store method, producing the info.txt bytes.
	 */
	private static byte[] store(DictionaryInfoImpl info) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		info.store(bytes);
		return bytes.toByteArray();
	}
}
