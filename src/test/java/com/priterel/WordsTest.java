/*
 * Robolectric tests of speech, share, translation, word detail, the dictionary screen, complex
 * sentences and StarDict quick translation, all on the bundled book. Before each test,
 * dictionaries() writes a word-forms file and a speech folder into the app's dictionaries folder,
 * and starDict builds small StarDict files under external storage. Each test calls started(),
 * which waits until the bundled book's sentences are indexed. It then opens screens through Host
 * and the drawer, or opens a reader from the first grid item. select feeds text to
 * ReaderActivity.selectText as a tap would and reads back the quick translation. pick clicks an
 * entry by name in the latest file dialog.
 */
package com.priterel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.priterel.db.DB;
import com.priterel.db.DBKey;
import com.priterel.db.DBWordForms;
import com.priterel.dictionary.Phrase;
import com.priterel.dictionary.Status;
import com.priterel.libs.R;
import com.priterel.page.TextOnScreen;
import com.priterel.tools.ObjectsFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/**
 * Speech and share, word detail, the dictionary screen, complex
 * sentences and quick translation from StarDict, on the bundled book.
 */
@RunWith(RobolectricTestRunner.class)
public class WordsTest {
	/**
	 * The bytes the speech test expects in the cached garden.mp3: the "garden" key below, with
	 * start 2 and length 4, covers the last four of the six bytes written to en-us-tts.data.
	 */
	private static final byte[] GARDEN_CLIP = { 7, 1, 2, 3 };
	private Context app;
	/**
	 * External storage, where the import file, the export folder and the StarDict folder are
	 * placed; read and write permissions are granted on it before each test.
	 */
	private File ext;

	@Before
	public void dictionaries() throws IOException {
		app = RuntimeEnvironment.getApplication();
		ext = Environment.getExternalStorageDirectory();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		File dicts = ObjectsFactory.getDictionariesFolder(app);
		// Maps "gardens" to "garden" and "seeds" to "seed"; the selections "\"Gardens," and
		// "Seeds." below rely on this mapping to reach the garden clip and the seed meaning.
		DBWordForms forms = new DBWordForms();
		forms.setKeys(new String[] { "gardens", "seeds" });
		forms.setValues(new String[] { "garden", "seed" });
		forms.store(new FileOutputStream(new File(dicts, DBWordForms.DB_NAME)));
		File tts = new File(dicts, "tts");
		tts.mkdirs();
		write(new File(tts, "info.txt"), "TTS\nen-tts\nVoice\n\n".getBytes("UTF-8"));
		write(new File(tts, "en-us-tts.data"), new byte[] { 9, 9, 7, 1, 2, 3 });
		DB db = new DB();
		// Two keys into en-us-tts.data: "yard" at offset 0 with length 2, "garden" at offset 2
		// with length 4; "tea" has no key, so it has no clip.
		db.addKey(key("yard", 0, 2));
		db.addKey(key("garden", 2, 4));
		db.store(new FileOutputStream(new File(tts, "en-us-tts.index")));
	}

	@Test
	public void dictionaryScreenListsImportsOpensExports() throws Exception {
		Activity books = started();
		// Capitalised "Garden" in the import; the export check below expects it back as "garden".
		write(new File(ext, "words.txt"), "Garden\nnina\nzebra\n".getBytes("UTF-8"));
		new File(ext, "out").mkdirs();
		WordListActivity list = Host.openFromDrawer(books, R.string.title_activity_dictionary, WordListActivity.class);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.action_import_words));
		pick("words.txt");
		ListView words = ((WordListFragment) list.getSupportFragmentManager().findFragmentById(R.id.word_list))
				.getListView();
		// Three imported words, three list rows; items read as "word (n)", and zebra is expected
		// last.
		assertEquals(3, words.getAdapter().getCount());
		assertEquals("zebra", words.getItemAtPosition(2).toString());
		int first = count(words.getItemAtPosition(0).toString());
		int second = count(words.getItemAtPosition(1).toString());
		// The first two rows must be ordered by their counts, highest first, and both counts must
		// be above zero.
		assertTrue(first + " " + second, first >= second && second > 0);
		// Strips the " (n)" suffix; the detail intent must carry this bare word as ARG_ITEM_ID.
		String top = words.getItemAtPosition(0).toString().replaceAll(" \\(.*", "");

		shadowOf(words).performItemClick(0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(top, intent.getStringExtra(WordDetailFragment.ARG_ITEM_ID));
		String detail = text(Host.open(intent), R.id.longTranslationText);
		// The detail starts with the word and a blank line, and the word must appear again at
		// index 3 or later, in any case.
		assertTrue(detail, detail.startsWith(top + "\n\n") && detail.toLowerCase().indexOf(top, 3) > 0);

		list.onOptionsItemSelected(new RoboMenuItem(R.id.action_export_words));
		// The first pick enters the "out" folder, then the positive button exports there as
		// words_en.txt.
		pick("out").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals("garden\nnina\nzebra\n",
				new String(Files.readAllBytes(new File(ext, "out/words_en.txt").toPath()), "UTF-8"));
	}

	@Test
	public void quickTranslationFromChosenStarDictAndWordDetail() throws Exception {
		File dir = new File(ext, "dicts");
		starDict(dir, "plain", false, "m", "cafeteria", "a self-service restaurant", "café", "a small restaurant",
				"garden", "a place where plants grow", "yard", "ground by a house", "zoo", "a park with animals");
		starDict(dir, "packed", true, "m", "seed", "a grain to plant", "tea", "a hot drink");
		// a .dict.dz cut short fails to unpack; once whole, it is unpacked
		File dz = new File(dir, "packed.dict.dz");
		byte[] packed = Files.readAllBytes(dz.toPath());
		// Only the first half of the gzip data is kept; the whole bytes are written back further
		// down before "packed" is chosen.
		write(dz, Arrays.copyOf(packed, packed.length / 2));
		Activity books = started();
		PreferenceActivity settings = Host.openFromDrawer(books, R.string.title_activity_settings, SettingsActivity.class);
		clickPreference(settings);
		AlertDialog dialog = pick("dicts");
		ListView files = find(dialog.getWindow().getDecorView(), ListView.class);
		String labels = "";
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			labels += ((TextView) files.getAdapter().getView(i, null, files)).getText() + ";";
		}
		// ".." comes first, then the dictionaries by the bookname written in their .ifo ("Tiny " +
		// name), in order; the truncated one is still listed.
		assertEquals("..;Tiny packed;Tiny plain;", labels);
		pick("plain.idx");
		Host.settle();
		assertEquals(new File(dir, "plain.idx").getAbsolutePath(),
				PreferenceManager.getDefaultSharedPreferences(app).getString("quick_stardict_idx", null));

		Activity reader = reader(books);
		// The capital and the comma must be dropped before the lookup finds "garden".
		assertEquals("a place where plants grow", select(reader, "Garden,"));
		reader.findViewById(R.id.translationText).performClick();
		String detail = text(Host.open(shadowOf(reader).getNextStartedActivity()), R.id.longTranslationText);
		assertTrue(detail, detail.startsWith("garden\n\na place where plants grow\n\n"));
		// "garden\n\na place where plants grow\n\n" is 6 + 2 + 25 + 2 = 35 characters, so the word
		// must appear again after the translation.
		assertTrue(detail, detail.substring(35).toLowerCase().contains("garden"));
		// The key is not plain ASCII, so the UTF-8 bytes written in the index must match the
		// looked-up text.
		assertEquals("a small restaurant", select(reader, "café"));

		write(dz, packed);
		choose(settings, "packed.idx.gz");
		// Goes through the word forms, "seeds" to "seed", in the gzipped index and dictionary.
		assertEquals("a grain to plant", select(reader, "Seeds."));
		assertEquals("a hot drink", select(reader, "tea!"));
		// markup ('g') is text too
		starDict(dir, "marked", false, "g", "garden", "a plot of plants");
		choose(settings, "marked.idx");
		assertEquals("a plot of plants", select(reader, "Garden,"));
	}

	/** Unticks and ticks quick translation again, then picks the index. */
	private static void choose(PreferenceActivity settings, String index) throws InterruptedException {
		// The first click unticks and the second ticks again, which opens the file dialog that
		// pick then uses; settle lets each step finish first.
		clickPreference(settings);
		Host.settle();
		clickPreference(settings);
		Host.settle();
		pick(index);
		Host.settle();
	}

	@Test
	public void complexSentencesHoldTheMostMetUnknownWords() throws Exception {
		Activity books = started();
		// Three words are marked unknown; the first of the 30 sentences must hold all three, "the"
		// as a whole word.
		ObjectsFactory.getDefaultDatabase(app).add(new Phrase("nina", Status.UNKNOWN),
				new Phrase("grandfather", Status.UNKNOWN), new Phrase("the", Status.UNKNOWN));
		String text = text(Host.openFromDrawer(books, R.string.title_activity_complex_sentences,
				ComplexSentencesActivity.class), R.id.longTranslationText);
		String[] sentences = text.split("\n\n");
		assertEquals(30, sentences.length);
		assertTrue(sentences[0], sentences[0].matches("(?s).*Nina.*") && sentences[0].matches("(?s).*grandfather.*")
				&& sentences[0].matches("(?is).*\\bthe\\b.*"));
	}

	@Test
	public void speakShareAndTranslateTheSelection() throws Exception {
		Activity books = started();
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every data source lasts 60 s, so idling the looper for 61 s reaches the end of playback.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		Activity reader = reader(books);
		View speak = reader.findViewById(R.id.speakBtn);
		assertEquals(View.INVISIBLE, reader.findViewById(R.id.translateBtn).getVisibility());

		select(reader, "\"Gardens,");
		assertTrue(speak.isEnabled());
		speak.performClick();
		Host.settle();
		File clip = new File(app.getCacheDir(), "words/garden.mp3");
		assertArrayEquals(GARDEN_CLIP, Files.readAllBytes(clip.toPath()));
		// The player must be given the cached clip file, not the speech data file.
		assertEquals(DataSource.toDataSource(app, Uri.fromFile(clip)), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS); // played to its end, the player is released
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

		select(reader, "tea!");
		// "tea" has no clip and Google speech is off, so speak is disabled; turning the setting on
		// enables it for the next selection.
		assertFalse(speak.isEnabled());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_google_tts", true).commit();
		select(reader, "tea!");
		assertTrue(speak.isEnabled());
		speak.performClick();
		Host.settle();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Before onInit no language is set; after SUCCESS the profile language "en" is set and the
		// text is spoken.
		assertNull(shadowOf(tts).getCurrentLanguage()); // the profile's language waits for the engine
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
		Host.settle();
		assertEquals("tea", shadowOf(tts).getLastSpokenText());
		assertEquals("en", shadowOf(tts).getCurrentLanguage().getLanguage());

		// Sharing trims the spaces, collapses the double space and drops the brackets and "!",
		// giving "Big garden".
		select(reader, " (Big  garden!) ");
		reader.findViewById(R.id.shareBtn).performClick();
		Intent chooser = shadowOf(reader).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Big garden", send.getStringExtra(Intent.EXTRA_TEXT));

		ResolveInfo translator = new ResolveInfo();
		translator.activityInfo = new ActivityInfo();
		translator.activityInfo.packageName = "org.example.translate";
		translator.activityInfo.name = "org.example.translate.Main";
		// Once an activity resolves ACTION_TRANSLATE, the translate button is expected visible in
		// a newly opened reader.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_TRANSLATE), translator);
		reader = reader(books);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.translateBtn).getVisibility());
		select(reader, "yard.");
		reader.findViewById(R.id.translateBtn).performClick();
		Intent translate = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_TRANSLATE, translate.getAction());
		assertEquals("yard", translate.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The app started, with the bundled book parsed and its words indexed. */
	private Activity started() throws Exception {
		Activity books = Host.start();
		// Up to 15 settles, stopping as soon as "garden" has sentences; after the limit it returns
		// anyway, and later asserts fail.
		for (int i = 0; i < 15 && ObjectsFactory.getDefaultDatabase(app).getSentences(new Phrase("garden")).isEmpty(); i++) {
			Host.settle();
		}
		return books;
	}

	private Activity reader(Activity books) throws Exception {
		// Grid position 0, where the bundled book is expected.
		shadowOf((AdapterView<?>) books.findViewById(R.id.gridBooks)).performItemClick(0);
		return Host.open(shadowOf(books).getNextStartedActivity());
	}

	/** Selects text in the reader as a tap does; returns the quick translation shown. */
	private static String select(Activity reader, String text) {
		TextOnScreen selection = new TextOnScreen();
		selection.text = text;
		((ReaderActivity) reader).selectText(selection);
		return ((TextView) reader.findViewById(R.id.translationText)).getText().toString();
	}

	private static void clickPreference(PreferenceActivity settings) {
		ListView prefs = settings.getListView();
		for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
			// Compares by identity with the preference object, so the row of that exact preference
			// is clicked.
			if (prefs.getAdapter().getItem(i) == settings.findPreference("quick_stardict_translation")) {
				shadowOf(prefs).performItemClick(i);
			}
		}
	}

	/** Taps the entry with this name in the latest file dialog. */
	private static AlertDialog pick(String name) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView files = find(dialog.getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			// The dialog's items are File objects, matched on their bare name; a missing name
			// fails the test.
			if (((File) files.getAdapter().getItem(i)).getName().equals(name)) {
				shadowOf(files).performItemClick(i);
				return dialog;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/**
	 * Depth-first: returns the first view of the class, the root itself included, or null when
	 * none is found.
	 */
	private static <T extends View> T find(View view, Class<T> cls) {
		if (cls.isInstance(view)) {
			return cls.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int count(String item) {
		// "garden (12)" gives 12; an item without a bracketed trailing number leaves the text
		// unchanged and parseInt throws.
		return Integer.parseInt(item.replaceAll(".*\\((\\d+)\\)$", "$1"));
	}

	private static DBKey key(String word, int start, int length) {
		DBKey key = new DBKey();
		key.setKey(word);
		key.setStart(start);
		key.setLength(length);
		return key;
	}

	/** A StarDict dictionary (.ifo, .idx, .dict; gzipped .idx.gz and .dict.dz when packed). */
	private static void starDict(File dir, String name, boolean packed, String types, String... wordsAndMeanings) throws IOException {
		dir.mkdirs();
		ByteArrayOutputStream dict = new ByteArrayOutputStream();
		ByteArrayOutputStream idx = new ByteArrayOutputStream();
		DataOutputStream index = new DataOutputStream(idx);
		for (int i = 0; i < wordsAndMeanings.length; i += 2) {
			byte[] meaning = wordsAndMeanings[i + 1].getBytes("UTF-8");
			index.write(wordsAndMeanings[i].getBytes("UTF-8"));
			index.write(0);
			index.writeInt(dict.size());
			index.writeInt(meaning.length);
			dict.write(meaning);
		}
		// wordcount is the number of pairs; idxfilesize is the size of the index before gzip, even
		// when packed.
		write(new File(dir, name + ".ifo"), ("StarDict's dict ifo file\nversion=2.4.2\nwordcount=" + wordsAndMeanings.length / 2
				+ "\nidxfilesize=" + idx.size() + "\nbookname=Tiny " + name + "\nsametypesequence=" + types + "\n").getBytes("UTF-8"));
		// Packed output gzips each whole file at once, so .dict.dz here is a single gzip stream.
		write(new File(dir, name + (packed ? ".idx.gz" : ".idx")), packed ? gzip(idx.toByteArray()) : idx.toByteArray());
		write(new File(dir, name + (packed ? ".dict.dz" : ".dict")), packed ? gzip(dict.toByteArray()) : dict.toByteArray());
	}

	private static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream out = new GZIPOutputStream(bytes);
		out.write(data);
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * Does not create parent folders; callers create them first, as starDict does with mkdirs.
	 */
	private static void write(File file, byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}
}
