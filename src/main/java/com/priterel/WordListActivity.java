/*
 * Shows the word list and, on layouts that have a detail container, shows the selected word's
 * translation beside it. Otherwise a selection opens WordDetailActivity. The options menu exports
 * every phrase text, sorted, to a new file in a chosen folder, and imports a chosen .txt file into
 * the default database before reloading the list. Permission results are forwarded to whichever
 * callback a dialog last registered.
 */
package com.priterel;

import android.Manifest;
import android.app.Activity;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.priterel.dictionary.Phrase;
import com.priterel.dictionary.PhraseEx;
import com.priterel.libs.R;
import com.priterel.tools.LongTranslationHelper;
import com.priterel.tools.MainActivitiesHelper;
import com.priterel.tools.ObjectsFactory;
import com.priterel.tools.OpenFileDialog;
import com.priterel.tools.RequestPermissionActivity;
import com.priterel.tools.WordsContent;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WordListActivity extends FragmentActivity 
						implements WordListFragment.Callbacks, RequestPermissionActivity {

	private MainActivitiesHelper mActivitiesHelper;
	
	/**
	 * True only when the layout has a detail container, which is the two-pane case.
	 */
	private boolean mTwoPane;
	/**
	 * Created on the first selection in two-pane mode, and reused for every later selection.
	 */
	private WordDetailFragment detailFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_word_list);
		mActivitiesHelper = MainActivitiesHelper.get(this);
		
		if (findViewById(R.id.word_detail_container) != null) {
			mTwoPane = true;

			WordListFragment wordListFragment = (WordListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.word_list);
			// Selected rows stay highlighted so that the list matches the detail pane.
			wordListFragment.setActivateOnItemClick(true);
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.work_list, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shared helper gets the first chance to handle each menu item.
        if(mActivitiesHelper.onOptionsItemSelected(item)) {
        	return true;
        } else if (item.getItemId() == R.id.action_import_words) {
        	importWords();
            return true;
        } else if (item.getItemId() == R.id.action_export_words) {
        	exportWords();
        	return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
	
	@Override
    public void onItemSelected(String id) {
        if (mTwoPane) {
            // An existing fragment updates its view in place, with no new transaction.
            if(detailFragment != null)
            	detailFragment.showWord(null, id);
            else {
	            Bundle arguments = new Bundle();
	            arguments.putString(WordDetailFragment.ARG_ITEM_ID, id);
	            detailFragment = new WordDetailFragment();
	            detailFragment.setArguments(arguments);
	            getSupportFragmentManager().beginTransaction()
	                    .replace(R.id.word_detail_container, detailFragment)
	                    .commit();
            }
        } else {
            Intent detailIntent = new Intent(this, WordDetailActivity.class);
            detailIntent.putExtra(WordDetailFragment.ARG_ITEM_ID, id);
            // With no history, the detail screen is not kept on the back stack once the user
            // leaves it.
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            startActivity(detailIntent);
        }
    }
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mActivitiesHelper.onPostCreate();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mActivitiesHelper.onConfigurationChanged(newConfig);
    }

	@Override
	protected void onStop() {
		super.onStop();
		new LongTranslationHelper().close();
	}
	
	/**
	 * The callback last registered by a dialog. Every permission result is passed to it regardless
	 * of its request code.
	 */
	private PermissionResponseCallback permissionResponseCallback;

	@Override
	public void setPermissionResponseCallback(
			PermissionResponseCallback permissionResponseCallback) {
		this.permissionResponseCallback = permissionResponseCallback;
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		this.permissionResponseCallback.onRequestPermissionsResult(permissions, grantResults);
	}
	
	private void exportWords() {
		OpenFileDialog phrasesPathDialog = new OpenFileDialog(this) {
			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			protected boolean checkForPermissionAndRequestIfNeeded(final RequestPermissionActivity activity) {
				// Reports whether write permission is already held. If it is not, it requests the
				// permission and registers a callback that fills and shows the dialog once the
				// user grants it.
				boolean hasPermission = ContextCompat
						.checkSelfPermission(
								getContext(),
								Manifest.permission.WRITE_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED;

				if (!hasPermission) {
					ActivityCompat.requestPermissions(
							(Activity) activity,
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							8);

					activity.setPermissionResponseCallback(new PermissionResponseCallback() {
						@Override
						public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
							// Only one permission is requested, so checking the first result is
							// enough.
							boolean granted = grantResults.length > 0
									&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
							if(granted) {
								files.addAll(getFiles(currentPath));
								listView.setAdapter(new FileAdapter(getContext(), files));
								show();
							} else {
								Toast.makeText((Activity) activity, 
										getContext().getResources().getString(R.string.storage_write_not_permitted), 
										Toast.LENGTH_LONG).show();
							}
						}
					});
				}
				return hasPermission;
			}
		};
		
		phrasesPathDialog.setOpenDialogListener(new OpenFileDialog.OpenDialogListener() {
			@Override
			public void onSelectedFile(File selectedFile) {
				// The file name comes from the active profile's language code and avoids
				// overwriting existing files. For example, code "en" tries words_en.txt, then
				// words_en (1).txt, then words_en (2).txt, and so on.
				String code = ObjectsFactory.getProfilesHelper(WordListActivity.this).getActiveProfile().getLanCode();
				
				String fileName = "words_" + code + ".txt";
				
				int i = 1;
				while(new File(selectedFile, fileName).exists()) {
					fileName = "words_" + code + " (" + i + ").txt";
					i += 1;
				}
				
				try {
					File fileToExport = new File(selectedFile, fileName);
					PrintStream printStream = new PrintStream(fileToExport, "UTF-8");
					
					// Loading refreshes the shared item list before it is read.
					WordsContent.loadItems(WordListActivity.this);
					List<PhraseEx> phrases = WordsContent.getItems();
					List<String> words = new ArrayList<String>(phrases.size());
					for(Phrase phrase : phrases) {
						words.add(phrase.getText());
					}
					// Uses String natural order, which is case-sensitive, so "Zebra" is written
					// before "apple".
					Collections.sort(words);
					
					for(String word: words)
						printStream.println(word);
					
					printStream.close();
					// PrintStream keeps write errors to itself; a failed write is reported as one.
					if (printStream.checkError())
						throw new IOException("Cannot write " + fileToExport.getAbsolutePath());
					
					// On success, the toast shows the full path of the exported file.
					Toast.makeText(WordListActivity.this,
							WordListActivity.this.getResources().getString(R.string.words_exported) + fileToExport.getAbsolutePath(),
							Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					Toast.makeText(WordListActivity.this, 
							e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
		phrasesPathDialog.show(this, true);
	}
	
	private void importWords() {
		OpenFileDialog phrasesPathDialog = new OpenFileDialog(this) {
			@Override
			protected List<File> getFiles(String path) {
				// Lists only subfolders whose names do not start with "." and files ending in
				// .txt, compared case-insensitively, so "LIST.TXT" is included.
				File folder = new File(path);
				File[] entries = folder.listFiles();
				// A folder that cannot be listed shows as empty.
				if (entries == null)
					entries = new File[0];

				List<File> result = new ArrayList<File>();
				for (File file : entries) {
					if (file.isDirectory() && !file.getName().startsWith("."))
						result.add(file);
					else if (file.isFile()) {
						String fileName = file.getName();
						if (fileName.toLowerCase().endsWith(".txt"))
							result.add(file);						
					}
				}

				// Folders come before files, and each group is ordered by its path string.
				Collections.sort(result, new Comparator<File>() {
					@Override
					public int compare(File o1, File o2) {
						if (o1.isDirectory() && o2.isFile())
							return -1;
						else if (o1.isFile() && o2.isDirectory())
							return 1;
						else 
							return o1.getPath().compareTo(o2.getPath());
					}
				});
				return result;
			}
		};
		
		
		phrasesPathDialog.setOpenDialogListener(new OpenFileDialog.OpenDialogListener() {
			@Override
			public void onSelectedFile(File selectedFile) {
				try {
					// On failure a toast shows the message, and the list below is reloaded either
					// way.
					ObjectsFactory.getDefaultDatabase(WordListActivity.this).importWords(selectedFile);
				} catch (IOException e) {
					Toast.makeText(WordListActivity.this, 
							e.getMessage(), Toast.LENGTH_LONG).show();
				}
				// Assumes the layout contains the word_list fragment, as onCreate also does in
				// two-pane mode.
				WordListFragment wordListFragment = (WordListFragment) getSupportFragmentManager()
						.findFragmentById(R.id.word_list);
				wordListFragment.reloadWords();
			}
		});
		phrasesPathDialog.show(this, false);
	}
}
