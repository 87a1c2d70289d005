package com.priterel;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;

import com.priterel.libs.R;
import com.priterel.tools.RequestPermissionActivity;

/**
 * Settings screen. Permission results are passed to whichever callback was registered last.
 */
public class SettingsActivity extends PreferenceActivity implements ActivityCompat.OnRequestPermissionsResultCallback, RequestPermissionActivity {
	/**
	 * Determines whether to always show the simplified settings UI, where
	 * settings are presented in a single list. When false, settings are shown
	 * as a master/detail two-pane view on tablets. When true, a single pane is
	 * shown on tablets.
	 */
	private static final boolean ALWAYS_SIMPLE_PREFS = true;

	/**
	 * Whether the device has an extra-large screen.
	 */
	private static boolean isXLargeTablet(Context context) {
		// Masks out the size bits. XLARGE is the largest size value, so >= tests for exactly that
		// size.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Determines whether the simplified settings UI should be shown. This is
	 * always true while ALWAYS_SIMPLE_PREFS is set.
	 */
	private static boolean isSimplePreferences(Context context) {
		// Always true while ALWAYS_SIMPLE_PREFS is true. The other checks matter only if the flag
		// is cleared.
		return ALWAYS_SIMPLE_PREFS
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
				|| !isXLargeTablet(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			this.finish();
			handled = true;
			break;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Preferences are added here, after onCreate, so the action bar setup happens first.
		setupSimplePreferencesScreen();
	}

	/**
	 * Shows the simplified settings UI if the device configuration if the
	 * device configuration dictates that a simplified, single-pane UI should be
	 * shown.
	 */
	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		if (!isSimplePreferences(this))
			return;

		addPreferencesFromResource(R.xml.pref_general);
	}

	@Override
	public boolean onIsMultiPane() {
		// Always false while simple preferences are forced, giving a single pane.
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	private PermissionResponseCallback permissionResponseCallback;

	@Override
	public void setPermissionResponseCallback(
			PermissionResponseCallback permissionResponseCallback) {
		this.permissionResponseCallback = permissionResponseCallback;		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// The request code is ignored. A callback must have been registered before any result
		// arrives.
		this.permissionResponseCallback.onRequestPermissionsResult(permissions, grantResults);
	}

}
