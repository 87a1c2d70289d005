/*
 * Tests for the Progress screen that write the active profile's words.wdb history with
 * DictionaryWriter before opening Progress from the drawer. The history is written as timed blocks
 * of additions or removals. The tests then read the LineChart's data: data set 0 is the known-word
 * count per point and data set 1 is the second series. The x values are date labels. Screenshots
 * are written under target/ so the rendered chart can be looked at; they are not compared.
 */
package com.priterel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.priterel.dictionary.DictionaryWriter;
import com.priterel.dictionary.Phrase;
import com.priterel.dictionary.Status;
import com.priterel.libs.R;
import com.priterel.tools.ObjectsFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * Progress, opened from the drawer, replays the profile's words.wdb and charts per day
 * the known words and the probable vocabulary.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgressTest {

	/**
	 * Milliseconds in one day; blocks are placed at fractions and multiples of it from a base
	 * time.
	 */
	private static final long DAY = 1000L * 60 * 60 * 24;

	@Test
	public void chartsKnownWordsPerDay() throws Exception {
		Activity books = Host.start();
		File wdb = new File(ObjectsFactory.getProfilesHelper(books).getActiveProfileFolder("dictionary"),
				books.getString(R.string.wdb_file_name));
		// The base is six days ago, so the history spans several day steps before today's point.
		long base = System.currentTimeMillis() - 6 * DAY;
		// Overwrites the active profile's history file, written as UTF-8.
		DictionaryWriter writer = new DictionaryWriter(new OutputStreamWriter(new FileOutputStream(wdb), "UTF-8"));
		block(writer, base, "+", Status.UNKNOWN, "apple", "bread", "plum");
		// One millisecond after the first block, so "cat" gets a block of its own on the same day.
		block(writer, base + 1, "+", Status.KNOWN, "cat");
		block(writer, base + DAY + DAY / 2, "+", Status.KNOWN, "dog", "egg");
		block(writer, base + 3 * DAY, "+", Status.KNOWN, "apple", "fig", "kiwi");
		// A third into day 4, before the additions at half a day, so "dog" is removed before that
		// day's last block.
		block(writer, base + 4 * DAY + DAY / 3, "-", Status.KNOWN, "dog");
		block(writer, base + 4 * DAY + DAY / 2, "+", Status.KNOWN, "bread", "grape", "lime", "pear");
		writer.close();

		Activity progress = Host.openFromDrawer(books, R.string.title_activity_progress, ProgressActivity.class);
		// A point per day step from the first block, plus today's: apple and bread turned KNOWN
		// days after UNKNOWN (learned 2), dog was removed, so 9 known at the end.
		LineData data = shown(progress);
		// Known words build up as cat 1, dog and egg 3, apple fig kiwi 6; then dog is removed and
		// four are added, giving 6 − 1 + 4 = 9.
		assertValues(data.getDataSets().get(0), 0, 1, 3, 6, 6, 9);
		assertValues(data.getDataSets().get(1), 7, 7, 7, 8, 8, 9);
		DateFormat format = android.text.format.DateFormat.getDateFormat(progress);
		// Only the first five labels are checked, against the base's day steps in the device date
		// format; today's label is left out.
		for (int i = 0; i < 5; i++)
			assertEquals(format.format(new Date(base + i * DAY)), data.getXVals().get(i));
		File out = new File("target/progress.png");
		Host.screenshot(progress, out);
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}

	@Test
	public void emptyHistoryShowsOnlyToday() throws Exception {
		Activity books = Host.start();
		// A zero-byte history file replaces any existing one, so no block exists.
		new FileOutputStream(new File(ObjectsFactory.getProfilesHelper(books).getActiveProfileFolder("dictionary"),
				books.getString(R.string.wdb_file_name))).close();
		Activity progress = Host.openFromDrawer(books, R.string.title_activity_progress, ProgressActivity.class);
		LineData data = shown(progress);
		assertEquals(1, data.getXVals().size());
		assertValues(data.getDataSets().get(0), 0);
		assertValues(data.getDataSets().get(1), 0);
		Host.screenshot(progress, new File("target/progress-empty.png"));
	}

	@Test
	public void wordRemovedAndAddedAgainCountsOnce() throws Exception {
		Activity books = Host.start();
		DictionaryWriter writer = new DictionaryWriter(new OutputStreamWriter(new FileOutputStream(new File(
				ObjectsFactory.getProfilesHelper(books).getActiveProfileFolder("dictionary"),
				books.getString(R.string.wdb_file_name))), "UTF-8"));
		// Half a day ago, so all three blocks precede today's point.
		long base = System.currentTimeMillis() - DAY / 2;
		block(writer, base, "+", Status.KNOWN, "dog", "cat");
		block(writer, base + 1, "-", Status.KNOWN, "dog");
		block(writer, base + 2, "+", Status.KNOWN, "dog");
		writer.close();
		LineData data = shown(Host.openFromDrawer(books, R.string.title_activity_progress, ProgressActivity.class));
		// dog, removed and re-added, plus cat gives 2 at today's point.
		assertValues(data.getDataSets().get(0), 0, 2);
	}

	/**
	 * The chart must be visible and the progress bar gone, which shows that loading finished
	 * before the data is read.
	 */
	private static LineData shown(Activity progress) {
		LineChart chart = (LineChart) progress.findViewById(R.id.lineChart);
		assertEquals(View.VISIBLE, chart.getVisibility());
		assertEquals(View.GONE, progress.findViewById(R.id.progressProgressBar).getVisibility());
		return chart.getData();
	}

	/**
	 * Checks the count first, then each value exactly (delta 0).
	 */
	private static void assertValues(LineDataSet set, float... values) {
		assertEquals(values.length, set.getYVals().size());
		for (int i = 0; i < values.length; i++)
			assertEquals(values[i], set.getYVals().get(i).getVal(), 0);
	}

	/**
	 * Wraps the words in one block stamped with time; "+" adds each phrase, any other op removes
	 * it.
	 */
	private static void block(DictionaryWriter writer, long time, String op, Status status, String... words) {
		writer.begin(time);
		for (String w : words) {
			if (op.equals("+"))
				writer.add(new Phrase(w, status));
			else
				writer.remove(new Phrase(w, status));
		}
		writer.end();
	}
}
