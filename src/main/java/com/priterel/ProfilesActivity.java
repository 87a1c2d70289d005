/*
 * Lists the user's profiles and lets the user switch, add, edit or remove them, with every change
 * going through the profiles helper from ObjectsFactory. loadProfiles rebuilds the adapter on each
 * resume and after every change, and it disables and checks the active profile's row. The add and
 * edit dialogs share one layout and fill a radio group with one button per language. The languages
 * are read once from the bundled langs.json and sorted, and each radio button's id is that
 * language's index in mLanguages; that index is how the chosen language is read back. The profile
 * whose id is "default" cannot be removed.
 */
package com.priterel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.priterel.libs.R;
import com.priterel.profile.Language;
import com.priterel.profile.Profile;
import com.priterel.tools.MainActivitiesHelper;
import com.priterel.tools.ObjectsFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for managing user profiles
 */
@SuppressLint("InflateParams")
public class ProfilesActivity extends Activity {

	private ListView mGridProfiles;
	/**
	 * A new adapter is built on every loadProfiles call; the item click reads from whichever
	 * adapter is current.
	 */
	private ArrayAdapter<Profile> mGridAdapter;
	private MainActivitiesHelper mActivitiesHelper;
	/**
	 * Stays null until getLanguages first runs. Its order defines the radio-button ids used by
	 * both dialogs.
	 */
	private List<Language> mLanguages;

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profiles);
		mGridProfiles = (ListView) findViewById(R.id.gridProfiles);
		mActivitiesHelper = MainActivitiesHelper.get(this);
		registerForContextMenu(mGridProfiles);
		mGridProfiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectProfile(mGridAdapter.getItem(position), position);
			}
		});
	}

	protected void selectProfile(final Profile item, final int position) {
		// Tapping the active profile does nothing; any other profile asks for confirmation first.
		if(!ObjectsFactory.getProfilesHelper(ProfilesActivity.this).getActiveProfile()
				.equals(item)){
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							// Only the positive button switches profiles; "No" matches no case and
							// just closes the dialog.
							ObjectsFactory.getProfilesHelper(ProfilesActivity.this).setActiveProfile(item.getId());
							break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you whant to swith to profile "+item.getName()+"?")
					.setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", dialogClickListener).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume so that changes made elsewhere appear; this happens before the
		// helper's resume work.
		loadProfiles();
		mActivitiesHelper.onResume(this);
	}


	@SuppressLint("InflateParams")
	private void loadProfiles() {
		List<Profile> items =  ObjectsFactory.getProfilesHelper(this).getProfiles();
		mGridAdapter = new ArrayAdapter<Profile>(this, R.layout.fragment_profile, items){
			 @Override
		        public View getView(int position, View convertView, ViewGroup parent) {
		        	final Profile item = getItem(position);
		        	View view = null;
		            if(convertView == null) {
		            	view = getLayoutInflater().inflate(R.layout.fragment_profile, null);
		            }
		            else {
		            	view = convertView;
		            }
		            // Rebound on every call so a recycled row acts on its current profile.
		            	view.findViewById(R.id.removeProfileButton).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								removeProfileClicked(item);
								
							}
						});
		            	view.findViewById(R.id.editProfileButton).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								editProfile(item);
							}

						});
		            fillProfile(item, view);
		            // The active profile's row is disabled, and selectProfile also ignores taps on
		            // it.
		            boolean enabled = !item.equals(ObjectsFactory.getProfilesHelper(ProfilesActivity.this).getActiveProfile());
		            view.setEnabled(enabled);
		            return view;
		        }
		    
		    };
		    mGridProfiles.setAdapter(mGridAdapter);
		
		// Checks the first row that equals the active profile, then stops.
		for(int i = 0 ;  i < items.size(); ++i){
			if(items.get(i).equals(ObjectsFactory.getProfilesHelper(this).getActiveProfile())){
				mGridProfiles.setItemChecked(i, true);
				break;
			}
		}
	}
	
	protected void fillProfile(Profile item, View view) {
		TextView textView = (TextView) view.findViewById(R.id.textProfileName);
        textView.setText(item.getName());
        // Hiding the remove button for "default" matches the same id check in
        // removeProfileClicked.
        if(item.getId().equals("default")){
        	view.findViewById(R.id.removeProfileButton).setVisibility(View.INVISIBLE);
        }
        else{
        	view.findViewById(R.id.removeProfileButton).setVisibility(View.VISIBLE);
        }
	}


	private void removeProfileClicked(final Profile profile){
		if(!profile.getId().equals("default")) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							try {
								// A failed delete is shown as a toast, but the list is still
								// reloaded so it reflects whatever state remains.
								ObjectsFactory.getProfilesHelper(ProfilesActivity.this).deleteProfile(profile);
							} catch (IOException e) {
								Toast.makeText(ProfilesActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
							}
							loadProfiles();
							break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Profile contains your vocabulary, this operation cannot be undone. Are you sure?")
					.setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", dialogClickListener).show();
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mActivitiesHelper.onPostCreate();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.profiles_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true when the helper or the add action handles the item; any other item goes to
		// the superclass.
		if (!mActivitiesHelper.onOptionsItemSelected(item)) {
			if (item.getItemId() == R.id.action_add_profile) {
				addNewProfile();
			} else {
				return super.onOptionsItemSelected(item);
			}
		}
		return true;
	}

	private void editProfile(final Profile profile) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.edit_profile_dialog_title);
		LayoutInflater inflater = getLayoutInflater();
		final View view = inflater.inflate(R.layout.dialog_edit_profile, null);

		
		final RadioGroup languageGroup = (RadioGroup)view.findViewById(R.id.languageChooserGroup1);
		final EditText input = (EditText) view.findViewById(R.id.profileNameEditText);
		input.setText(profile.getName());
		alert.setView(view);

		alert.setMessage(R.string.profile_name);
		
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The checked radio id is used directly as an index into mLanguages; for example,
				// the third sorted language got id 2 and maps to mLanguages.get(2).
				profile.setLanCode(mLanguages.get(languageGroup.getCheckedRadioButtonId()).getCode());
				profile.setName(input.getText().toString());
				updateProfile(profile);
			}
		});

		// Radio buttons are added after create() but before show(), and getLanguages fills
		// mLanguages here, before OK can be pressed.
		AlertDialog dialog = alert.create();
		int id = 0;
		for(Language lan: getLanguages()){
			RadioButton radioButton = new RadioButton(view.getContext());
			languageGroup.addView(radioButton);
			radioButton.setText(lan.toString());
			radioButton.setId(id);
			// Preselects the profile's current language by matching its code.
			if(lan.getCode().equals(profile.getLanCode())){
				radioButton.setChecked(true);
			}
			id++;
		}
		dialog.show();
	}

	protected void updateProfile(Profile profile) {
		String profileName = profile.getName();
		// The name is trimmed before validation, so "  Work " is saved as "Work", and a name of
		// only spaces is rejected with a toast.
		profileName = profileName.trim();
		if(profileName.length() == 0) {
			Toast.makeText(this, R.string.error_profile_name_empty, Toast.LENGTH_LONG).show();
		}
		else {
			profile.setName(profileName);
			ObjectsFactory.getProfilesHelper(this).updateProfile(profile);
			loadProfiles();
			
		}
	}
	
	private void addNewProfile() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.add_profile_dialog_title);
		LayoutInflater inflater = getLayoutInflater();
		final View view = inflater.inflate(R.layout.dialog_edit_profile, null);
		final RadioGroup languageGroup = (RadioGroup)view.findViewById(R.id.languageChooserGroup1);
		
		alert.setView(view);

		alert.setMessage(R.string.profile_name);
		
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText input = (EditText) view.findViewById(R.id.profileNameEditText);
				addNewProfile(input.getText().toString(), mLanguages.get(languageGroup.getCheckedRadioButtonId()));
			}
		});

		AlertDialog dialog = alert.create();
		int id = 0;
		for(Language lan: getLanguages()){
			RadioButton radioButton = new RadioButton(view.getContext());
			languageGroup.addView(radioButton);
			radioButton.setText(lan.toString());
			radioButton.setId(id);
			// A new profile defaults to the first language in sorted order.
			if(id==0){
				radioButton.setChecked(true);
			}
			id++;
		}
		dialog.show();
	}

	protected void addNewProfile(String profileName, Language language) {
		profileName = profileName.trim();
		if(profileName.length() == 0) {
			Toast.makeText(this, R.string.error_profile_name_empty, Toast.LENGTH_LONG).show();
		}
		else {
			// Only a non-blank, trimmed name reaches the helper, and the list is reloaded
			// afterward.
			ObjectsFactory.getProfilesHelper(this).createProfile(profileName, language);
			loadProfiles();
		}
	}
	
	private List<Language> getLanguages(){
		// Loaded once; later calls return the same cached list.
		if(mLanguages == null){
			mLanguages = new ArrayList<Language>();
			StringBuilder builder = new StringBuilder();
			try {
				// The resource is read line by line and joined without line breaks, then parsed as
				// a single JSON array.
				BufferedReader reader = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("/com/priterel/profile/langs.json"), "UTF-8"));
				String line;
				while((line = reader.readLine()) != null){
					builder.append(line);
				}
				reader.close();
				JSONArray arr = new JSONArray(builder.toString());
				for(int i = 0; i < arr.length(); ++i){
					Language lan = readLanguage((JSONObject)arr.get(i));
					mLanguages.add(lan);
				}
				
				
			} catch (Exception e) {
				// Any failure, such as a missing resource or bad JSON, keeps the languages parsed
				// so far, and that partial list is still sorted and cached.
				e.printStackTrace();
			}
			// Sorted by Language's own ordering, which fixes the index-to-id mapping for both
			// dialogs.
			Collections.sort(mLanguages);
			
		}
		return mLanguages;
	}
	
	private Language readLanguage(JSONObject obj) throws JSONException{
		Language lan = new Language();
		// Each entry must have code, name and nativeName; a missing key throws JSONException and
		// stops the load.
		lan.setCode(obj.getString("code"));
		lan.setName(obj.getString("name"));
		lan.setNativeName(obj.getString("nativeName"));
		return lan;
	}

	@Override
    protected void onPause() {
        super.onPause();
        // Pairs with the helper call in onResume.
        mActivitiesHelper.onPause(this);
    }
	
}
