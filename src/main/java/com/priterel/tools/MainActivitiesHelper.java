/*
 * Drives the navigation drawer shared by the app's main screens. A static table of prototype
 * helpers maps each drawer position to a title resource and an activity class. get() finds the
 * entry whose class matches the running activity, clones it, and calls init to set up the title,
 * drawer toggle and list for that activity. Tapping a drawer row calls open on the prototype at
 * that position, which starts its activity with flags chosen by index. The activity must forward
 * onPostCreate, onConfigurationChanged and onOptionsItemSelected so the toggle stays in step.
 */
package com.priterel.tools;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.priterel.AboutActivity;
import com.priterel.BooksActivity;
import com.priterel.ComplexSentencesActivity;
import com.priterel.ProfilesActivity;
import com.priterel.ProgressActivity;
import com.priterel.SettingsActivity;
import com.priterel.WordListActivity;
import com.priterel.libs.R;

public class MainActivitiesHelper implements Cloneable {

    /**
     * Position of the books screen in the default table; opening it clears the activities above
     * it.
     */
    private static final int LIBRARY = 0;

    /**
     * Loaded once, on the first init, and shared by every helper afterwards.
     */
    private static String[] titles;
    /**
     * Order defines the drawer positions. getIndexOf takes the first class that matches by
     * isInstance, so an entry placed after one of its superclasses is never chosen.
     */
    private static MainActivitiesHelper[] helpers = {
                    create(R.string.title_activity_books        , BooksActivity.class),
                    create(R.string.title_activity_dictionary   , WordListActivity.class),
                    create(R.string.title_activity_progress     , ProgressActivity.class),
                    create(R.string.title_activity_profiles     , ProfilesActivity.class),
                    create(R.string.title_activity_complex_sentences, ComplexSentencesActivity.class),
                    create(R.string.title_activity_settings     , SettingsActivity.class),
                    create(R.string.title_activity_about        , AboutActivity.class),
                    };

    /**
     * Matches SettingsActivity's position (5) in the default table; open adds no flags for it.
     */
    public static int SETTING = 5;

    public final int titleResource;
    public final Class<? extends Activity> activityClass;

    public int index;

    public DrawerLayout mDrawerLayout;
    public ListView mDrawerList;
    public ActionBarDrawerToggle mDrawerToggle;
    private Activity activity;

    public MainActivitiesHelper(int titleResource, Class<? extends Activity> activityClass){
        this.titleResource = titleResource;
        this.activityClass = activityClass;
    }

    /**
     * Replaces the table. titles is built only once, so a table set after the first get() keeps
     * the earlier titles.
     */
    public static void setHelpers(MainActivitiesHelper[] helpers) {
        MainActivitiesHelper.helpers = helpers;
    }

    public static MainActivitiesHelper create(int titleResource, Class<? extends Activity> activityClass){
        return new MainActivitiesHelper(titleResource, activityClass);
    }

    public static MainActivitiesHelper get(Activity activity){
        try {
            int index = getIndexOf(activity);
            // clone() is a shallow copy: the final title and class fields are shared, while the
            // activity and drawer views are filled in below for this instance. An activity absent
            // from the table yields -1, and the array access throws.
            MainActivitiesHelper helper = (MainActivitiesHelper) helpers[index].clone();
            // Set here, as the prototype's index may not be assigned yet when the first screen
            // of the process is cloned.
            helper.index = index;
            helper.activity = activity;
            helper.init(activity, helper);
            return helper;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private static int getIndexOf(Activity activity) {
        for(int i = 0; i < helpers.length; i++){
            if(helpers[i].activityClass.isInstance(activity)){
                return i;
            }
        }
        return -1;
    }

    protected void init(Activity activity, MainActivitiesHelper helper) {
        if(titles == null){
            titles = new String[helpers.length];
            for(int i = 0; i < titles.length; i++){
                titles[i] = activity.getString(helpers[i].titleResource);
                // Also numbers the prototypes, so open() on helpers[i] sees its own position.
                helpers[i].index = i;
            }
        }

        helper.activity.setTitle(titles[index]);

        mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(activity, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerList = (ListView) activity.findViewById(R.id.left_drawer);

        // Set the adapter for the list view
        mDrawerList.setAdapter(new ArrayAdapter<String>(activity, R.layout.drawer_list_item, titles){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // The current screen's row is disabled; for example, inside WordListActivity, row
                // 1 cannot be tapped.
                view.setEnabled(position != MainActivitiesHelper.this.index);
                return view;
            }
        });
        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        mDrawerList.setItemChecked(index, true);
    }

    public void open(Activity activity){
        Intent intent = new Intent(activity.getBaseContext(), activityClass);
        // Example: tapping row 0 clears the screens above an existing BooksActivity, row 5 opens
        // settings with no flags, and the other rows use PREVIOUS_IS_TOP.
        if(index == LIBRARY){
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if(index != SETTING) {
            intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        }
        activity.startActivity(intent);
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            mDrawerLayout.closeDrawer(mDrawerList);
            // Restores the check on the current screen, since the tap may have checked another
            // row.
            mDrawerList.setItemChecked(index, true);
            if (position != index) {
                helpers[position].open(activity);
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return mDrawerToggle.onOptionsItemSelected(item);
    }

    public void onPostCreate() {
        mDrawerToggle.syncState();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    public void onResume(Activity activity) {

    }

    public void onPause(Activity activity) {

    }
}
