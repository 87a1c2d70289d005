/*
 * Shows a fixed about screen: the about_text string resource is parsed as HTML into the aboutText
 * view. Resume, pause, post-create and menu selection are each passed on to the helper that
 * onCreate obtains.
 */
package com.priterel;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import com.priterel.libs.R;
import com.priterel.tools.MainActivitiesHelper;

public class AboutActivity extends Activity {
	
	private MainActivitiesHelper mActivitiesHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		TextView tv = (TextView) findViewById(R.id.aboutText);
		
		String text = getResources().getString(R.string.about_text);
		// Html.fromHtml turns the markup in the resource into styled spans; setting the raw string
		// would show the tags as plain text.
		tv.setText(Html.fromHtml(text));
		
		mActivitiesHelper = MainActivitiesHelper.get(this);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mActivitiesHelper.onResume(this);
	}	

	@Override
	protected void onPause() {
		super.onPause();
		mActivitiesHelper.onPause(this);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mActivitiesHelper.onPostCreate();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The helper gets the first chance at the item; the platform default runs only when the
		// helper returns false.
		return mActivitiesHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

}
