/*
 * Robolectric tests that open the profiles screen from the drawer and add, edit, delete and switch
 * profiles through its menu, row buttons and dialogs. After each action they check the list's
 * adapter and also the store from ObjectsFactory.getProfilesHelper. The store shows what was
 * actually saved. Each test starts with Host.newProcess(). Each expects one profile at the start,
 * with id "default" and shown as "Default". Actions that close a dialog are followed by
 * Host.settle() before anything is asserted.
 */
package com.priterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.priterel.dictionary.Phrase;
import com.priterel.dictionary.Status;
import com.priterel.libs.R;
import com.priterel.profile.DirectoryProfileHelper;
import com.priterel.profile.Profile;
import com.priterel.tools.ObjectsFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * Profiles added, edited, deleted and switched from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

	@Before
	public void newProcess() throws Exception {
		Host.newProcess();
	}

	/**
	 * Starts the app with Host.start() and moves to the profiles screen through the drawer entry
	 * titled R.string.title_activity_profiles.
	 */
	private static ProfilesActivity openProfiles() throws Exception {
		return Host.openFromDrawer(Host.start(), R.string.title_activity_profiles, ProfilesActivity.class);
	}

	/**
	 * Reads profiles from the store, not from the list, so assertions see what was saved rather
	 * than what is displayed.
	 */
	private static DirectoryProfileHelper profiles() {
		return ObjectsFactory.getProfilesHelper(RuntimeEnvironment.getApplication());
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.gridProfiles);
	}

	/** The row of the profile with the given name, as the list shows it. */
	private static android.view.View row(Activity a, String name) {
		// Only rows currently laid out as list children are searched, so a profile scrolled out of
		// view fails here like a missing one.
		ListView list = list(a);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.textProfileName);
			if (name.equals(t.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Fills the open profile dialog with a name and a language and presses OK. */
	private static void fillDialog(String name, String language) throws Exception {
		// Acts on whichever AlertDialog was shown last, so it must be called right after the click
		// that opens the profile dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) dialog.findViewById(R.id.profileNameEditText);
		input.setText(name);
		RadioGroup group = (RadioGroup) dialog.findViewById(R.id.languageChooserGroup1);
		// Buttons are matched by their visible label, e.g. "German (Deutsch)"; if no label
		// matches, nothing is clicked and the dialog keeps its current choice.
		for (int i = 0; i < group.getChildCount(); i++) {
			RadioButton b = (RadioButton) group.getChildAt(i);
			if (b.getText().toString().equals(language)) {
				b.performClick();
			}
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	/**
	 * Returns null when no stored profile has exactly this name; no trimming or case folding is
	 * done here.
	 */
	private static Profile byName(String name) {
		for (Profile p : profiles().getProfiles()) {
			if (name.equals(p.getName())) {
				return p;
			}
		}
		return null;
	}

	@Test
	public void addProfile() throws Exception {
		ProfilesActivity a = openProfiles();
		assertEquals(1, list(a).getAdapter().getCount());

		// A blank name is refused with its message and adds nothing.
		shadowOf(a).clickMenuItem(R.id.action_add_profile);
		// A name of three spaces counts as blank, so the store must still hold only the starting
		// profile.
		fillDialog("   ", "German (Deutsch)");
		assertEquals(a.getString(R.string.error_profile_name_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(1, profiles().getProfiles().size());

		shadowOf(a).clickMenuItem(R.id.action_add_profile);
		// The name is stored trimmed: " Anna " is found below as "Anna", the German choice is
		// stored as "de", and the new profile becomes the active one.
		fillDialog(" Anna ", "German (Deutsch)");
		assertEquals(2, list(a).getAdapter().getCount());
		Profile anna = byName("Anna");
		assertEquals("de", anna.getLanCode());
		assertEquals(anna, profiles().getActiveProfile());
	}

	@Test
	public void editProfile() throws Exception {
		ProfilesActivity a = openProfiles();
		row(a, "Default").findViewById(R.id.editProfileButton).performClick();
		fillDialog("Reader", "Russian (Русский)");
		// row throws if the list was not refreshed, so this call alone asserts that the renamed
		// row is shown.
		row(a, "Reader");
		// Editing keeps the id: the renamed profile is still fetched by "default".
		Profile p = profiles().getProfile("default");
		assertEquals("Reader", p.getName());
		assertEquals("ru", p.getLanCode());
	}

	@Test
	public void deleteProfile() throws Exception {
		ProfilesActivity a = openProfiles();
		// Renamed straight through the store, so the end of the test can show that falling back to
		// "default" keeps this name.
		Profile d = profiles().getProfile("default");
		d.setName("Mine");
		profiles().updateProfile(d);
		shadowOf(a).clickMenuItem(R.id.action_add_profile);
		fillDialog("Anna", "English");
		// Anna was just added and made active, so this is Anna's folder, and it must be gone once
		// she is deleted.
		File folder = profiles().getActiveProfileFolder("");
		assertTrue(folder.exists());
		// "default" has no remove button.
		assertEquals(android.view.View.INVISIBLE, row(a, "Mine").findViewById(R.id.removeProfileButton).getVisibility());

		row(a, "Anna").findViewById(R.id.removeProfileButton).performClick();
		// Removal waits for the confirmation dialog; only its OK button deletes the profile.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals(1, list(a).getAdapter().getCount());
		assertEquals(null, byName("Anna"));
		assertFalse(folder.exists());
		// The active one was removed: "default" takes over as it was, its name kept.
		assertEquals("default", profiles().getActiveProfile().getId());
		assertEquals("Mine", profiles().getProfile("default").getName());
	}

	@Test
	public void rowsActOnTheirOwnProfileAfterScrolling() throws Exception {
		// Fifteen profiles go into the store before the screen opens, with creation times 1 to 15.
		// Row views are reused while scrolling, and each row's buttons must then act on the
		// profile the row now shows.
		for (int i = 1; i <= 15; i++) {
			Profile p = new Profile();
			p.setId("p" + i);
			p.setName("P" + i);
			p.setLanCode("en");
			p.setCreationTime(i);
			profiles().createProfile(p);
		}
		ProfilesActivity a = openProfiles();
		// Twenty scrolls of 100 pixels move the list 2000 pixels in total before the P15 row is
		// looked up.
		for (int i = 0; i < 20; i++) {
			list(a).scrollListBy(100);
		}
		Host.settle();
		row(a, "P15").findViewById(R.id.editProfileButton).performClick();
		EditText input = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.profileNameEditText);
		// The edit dialog is prefilled with the name of the profile whose row was clicked, which
		// proves the button was bound to that row.
		assertEquals("P15", input.getText().toString());
	}

	@Test
	public void switchProfile() throws Exception {
		ProfilesActivity a = openProfiles();
		// A word stored under "default" before the switch shows that words belong to a profile: it
		// is missing under Anna and back after switching.
		ObjectsFactory.getDefaultDatabase(a).add(new Phrase("apple", Status.UNKNOWN));
		// A new profile is made active at once: an empty library and no words.
		shadowOf(a).clickMenuItem(R.id.action_add_profile);
		fillDialog("Anna", "English");
		BooksActivity books = Host.openFromDrawer(a, R.string.title_activity_books, BooksActivity.class);
		assertEquals(0, ((GridView) books.findViewById(R.id.gridBooks)).getAdapter().getCount());
		assertTrue(ObjectsFactory.getDefaultDatabase(books).getKnows().isEmpty());

		// Back to "default" after the confirmation: its own book and word again.
		a = Host.openFromDrawer(books, R.string.title_activity_profiles, ProfilesActivity.class);
		// A row click only asks for confirmation; the active profile changes after OK is pressed.
		shadowOf(list(a)).performItemClick(list(a).getPositionForView(row(a, "Default")));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals("default", profiles().getActiveProfile().getId());
		books = Host.openFromDrawer(a, R.string.title_activity_books, BooksActivity.class);
		// The default profile's one book is listed again, where Anna's grid was empty.
		assertEquals(1, ((GridView) books.findViewById(R.id.gridBooks)).getAdapter().getCount());
		List<Phrase> words = ObjectsFactory.getDefaultDatabase(books).getKnows();
		assertEquals(1, words.size());
		assertEquals("apple", words.get(0).getText());
	}
}
