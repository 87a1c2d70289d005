/*
 * Runs at process start: stores itself in the static app field, builds the navigation helper list,
 * and registers one DownloadDictionaryReceiver for DownloadManager completion broadcasts. The
 * Downloads entry is included only while at least one dictionary lacks its completion marker file.
 * Each helper built by create adds two things: a Google Drive sync check on every resume, and
 * tracking of the resumed activity in activeActivities until it pauses. Activities reach the
 * receiver through app.getReceiver(), which relies on onCreate having already set both fields.
 */
package com.priterel;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.priterel.dict.DownloadItem;
import com.priterel.tools.GoogleSyncHelper;
import com.priterel.tools.MainActivitiesHelper;
import com.priterel.tools.ObjectsFactory;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Customized base Application
 */
public class PriteRelApplication extends Application{

    /**
     * An activity is added on resume and removed on pause, so the set holds only activities that
     * are currently in the foreground.
     */
    private Set<Activity> activeActivities = new HashSet<Activity>();
    private DownloadDictionaryReceiver receiver;
	/**
	 * Assigned in onCreate; activities use it to reach the shared receiver.
	 */
	public static PriteRelApplication app;

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
	    File folder = ObjectsFactory.getDictionariesFolder(this);
	    // Turns true as soon as one item lacks its marker; if every marker exists, the loop ends
	    // with false and Downloads is left out of the navigation.
	    boolean downloadControlVisible = false;
	    for(DownloadItem di: DownloadItem.getItems()){
	        if(!new File(folder, di.getComplitedMarker()).exists()){
                downloadControlVisible = true;
                break;
            }
        }
		if(downloadControlVisible) {
			MainActivitiesHelper.setHelpers( new MainActivitiesHelper[]{
					create(R.string.title_activity_books, BooksActivity.class),
					create(R.string.title_activity_dictionary, WordListActivity.class),
					create(R.string.title_activity_progress, ProgressActivity.class),
					create(R.string.title_activity_profiles, ProfilesActivity.class),
					create(R.string.title_activity_complex_sentences, ComplexSentencesActivity.class),
					create(R.string.title_activity_downloads, DownloadsActivity.class),
					create(R.string.title_activity_settings, SettingsActivity.class),
					create(R.string.title_activity_about, AboutActivity.class)
			});
            // SETTING is the index of the Settings entry: Books 0 through Downloads 5 puts
            // Settings at 6, and without Downloads it sits at 5. It must be changed whenever an
            // entry is added or reordered.
            MainActivitiesHelper.SETTING = 6;
        }
		else {
			MainActivitiesHelper.setHelpers( new MainActivitiesHelper[]{
					create(R.string.title_activity_books, BooksActivity.class),
					create(R.string.title_activity_dictionary, WordListActivity.class),
					create(R.string.title_activity_progress, ProgressActivity.class),
					create(R.string.title_activity_profiles, ProfilesActivity.class),
					create(R.string.title_activity_complex_sentences, ComplexSentencesActivity.class),
					create(R.string.title_activity_settings, SettingsActivity.class),
					create(R.string.title_activity_about, AboutActivity.class)
			});
            MainActivitiesHelper.SETTING = 5;
        }
        // One receiver serves the whole app lifetime; DownloadsActivity queries and uses this same
        // instance.
        receiver = new DownloadDictionaryReceiver(this);
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

    public DownloadDictionaryReceiver getReceiver(){
        return receiver;
    }

    private MainActivitiesHelper create(int idRes, Class<? extends Activity> activityClass) {
		// Every screen built through these helpers starts a sync check on each resume and records
		// itself as active until it pauses.
		return new MainActivitiesHelper(idRes, activityClass) {
			@Override
			public void onResume(Activity activity) {
				super.onResume(activity);
				// The sync check runs after the superclass's resume work, on every resume of every
				// helper-built screen.
				initSync(activity);
				activeActivities.add(activity);
			}

			@Override
			public void onPause(Activity activity) {
				super.onPause(activity);
				activeActivities.remove(activity);
			}
		};
	}

    private void initSync(final Activity activity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Nothing happens unless the Drive preference is on; it defaults to false.
        if(prefs.getBoolean(SettingsConstants.USE_GOOGLE_DRIVE, false)) {
            // Only the isSynching check runs under the sync lock, so a resume during a running
            // sync returns without starting another.
            synchronized (GoogleSyncHelper.getGlock()) {
                if (GoogleSyncHelper.isSynching()) {
                    return;
                }
            }
            GoogleSyncHelper sync = new GoogleSyncHelper(activity, new GoogleApiClient.OnConnectionFailedListener() {

                @Override
                public void onConnectionFailed(ConnectionResult result) {
                    // A failed connection switches the Drive preference off, so later resumes skip
                    // sync until the preference is set again. apply() writes the change
                    // asynchronously.
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean(SettingsConstants.USE_GOOGLE_DRIVE, false);
                    edit.apply();
                }
            });
            sync.connect();
        }
    }
}
