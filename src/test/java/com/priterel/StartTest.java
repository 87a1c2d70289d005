/*
 * Robolectric tests of the start screen and its navigation drawer. The first starts the library
 * through Host, clicks each drawer entry after the first, builds the activity the started intent
 * names and checks its title, the About text and that Settings holds certain preference keys. The
 * second builds ProgressActivity directly in a new process, as a screen restored first would be.
 * It checks that the drawer marks that screen's entry and still leads to the library. After
 * destroy, it reads the application's private set of active activities by reflection.
 */
package com.priterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.priterel.libs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * The start, the drawer between the screens, About and Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Kept in the drawer's order: index i is the activity that entry i must start, and the length
	 * must equal the drawer's item count.
	 */
	private static final Class<?>[] SCREENS = { BooksActivity.class, WordListActivity.class, ProgressActivity.class,
			ProfilesActivity.class, ComplexSentencesActivity.class, DownloadsActivity.class, SettingsActivity.class,
			AboutActivity.class };

	@Test
	public void drawerOpensEveryScreen() throws Exception {
		Activity books = Host.start();
		assertEquals("Books", books.getTitle().toString());
		ListView drawer = (ListView) books.findViewById(R.id.left_drawer);
		assertEquals(SCREENS.length, drawer.getAdapter().getCount());
		// Starts at 1 because entry 0 is BooksActivity, the screen already showing.
		for (int i = 1; i < SCREENS.length; i++) {
			shadowOf(drawer).performItemClick(i);
			Intent intent = shadowOf(books).getNextStartedActivity();
			assertEquals(SCREENS[i].getName(), intent.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			Activity screen = Robolectric.buildActivity((Class<? extends Activity>) SCREENS[i], intent).setup().get();
			Host.settle();
			// The new screen's title must equal the drawer label of its own entry, so renaming
			// either one alone fails here.
			assertEquals(drawer.getAdapter().getItem(i), screen.getTitle().toString());
			if (screen instanceof AboutActivity) {
				String about = ((TextView) screen.findViewById(R.id.aboutText)).getText().toString();
				assertTrue(about, about.contains("e-book reader"));
			}
			if (screen instanceof PreferenceActivity) {
				PreferenceActivity settings = (PreferenceActivity) screen;
				for (String key : new String[] { "split_on_landscape", "use_google_tts", "use_google_drive",
						"words_in_top", "quick_stardict_translation" }) {
					assertNotNull(key, settings.findPreference(key));
				}
			}
		}
	}

	@Test
	public void screenRestoredFirstKnowsItsPlaceAndIsReleasedAtPause() throws Exception {
		// A new process, with no library started: the progress screen comes up as the first one.
		Host.newProcess();
		ActivityController<ProgressActivity> controller = Robolectric.buildActivity(ProgressActivity.class).setup();
		Host.settle();
		Activity progress = controller.get();
		assertEquals("Progress", progress.getTitle().toString());
		ListView drawer = (ListView) progress.findViewById(R.id.left_drawer);
		// Position 2 is ProgressActivity in SCREENS, so the drawer must check the screen's own
		// entry even though no other screen ran before it.
		assertEquals(2, drawer.getCheckedItemPosition());
		shadowOf(drawer).performItemClick(0);
		assertEquals(BooksActivity.class.getName(),
				shadowOf(progress).getNextStartedActivity().getComponent().getClassName());

		controller.pause().stop().destroy();
		// The set is private, so it is read by reflection; once destroyed, the activity must no
		// longer be held in it.
		Field active = PriteRelApplication.class.getDeclaredField("activeActivities");
		active.setAccessible(true);
		assertFalse(((Set<?>) active.get(PriteRelApplication.app)).contains(progress));
	}
}
