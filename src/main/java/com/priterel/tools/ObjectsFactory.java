/*
 * Keeps the objects that live for the whole process: the profile helper, the word dictionary and
 * its loader, one content provider per book, the book library helper, the English word forms and
 * an optional StarDict quick dictionary. Each is built lazily from a Context.
 * getDefaultDatabaseImpl assembles the dictionary on the first call and again after close().
 * Switching the active profile calls close(), so the next request rebuilds everything from the new
 * profile's folders. The main getters lock on the class, while StarDict parsing uses its own lock
 * and a worker thread.
 */
package com.priterel.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.priterel.SettingsConstants;
import com.priterel.book.ContentProvider;
import com.priterel.common.book.DirectoryContentProvider;
import com.priterel.db.BooksWordAppearance;
import com.priterel.db.DBWordForms;
import com.priterel.db.DictionaryInfoImpl;
import com.priterel.db.DictionaryLoader;
import com.priterel.db.DictionaryType;
import com.priterel.dictionary.Dictionary;
import com.priterel.dictionary.DictionaryImpl;
import com.priterel.dictionary.DictionaryWriter;
import com.priterel.dictionary.MultisourceReader;
import com.priterel.entity.Book;
import com.priterel.fast.FastDictionary;
import com.priterel.libs.R;
import com.priterel.profile.DirectoryProfileHelper;
import com.priterel.profile.Language;
import com.priterel.profile.Profile;
import com.priterel.stardict.StarDictionary;
import com.priterel.tts.TTSDictionary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Factories, which return one instance during application running.
 */
public final class ObjectsFactory {

	/**
	 * Built once by getProfilesHelper; close() does not reset it, so the profile folder chosen
	 * first stays for the life of the process.
	 */
	private static DirectoryProfileHelper profilesHelper;
	/**
	 * A null writer means the dictionary is not built yet; getDefaultDatabaseImpl uses that as its
	 * trigger.
	 */
	private static DictionaryImpl dictionary = new DictionaryImpl();
	private static DictionaryLoader dictionaryLoader;
	/**
	 * Keyed by Book, so lookups rely on Book's equals and hashCode.
	 */
	private static Map<Book, ContentProvider> providers = new HashMap<Book, ContentProvider>();
	private static BookLibraryHelper bookLibraryHelper;
	
	private static DBWordForms wordForms = new DBWordForms();

	private static StarDictionary starFastDictionary;
	private static Thread starDictParseThread;
	
	/**
	 * Set by every StarDict request and cleared by the worker before each parse; the worker exits
	 * only if it is still false after a parse.
	 */
	private static boolean starDictToParse = true;
	/**
	 * Path of the most recently requested StarDict index; the worker always parses the latest
	 * value.
	 */
	private static String starDictIndex;
	/**
	 * Guards starDictToParse, starDictIndex and starDictParseThread.
	 */
	private static Object strarLock = new Object();
	
	private ObjectsFactory() {

	}

	/**
	 * "use_public" defaults to true, which selects a hidden ".reader-profiles" folder in the
	 * parent of the public Pictures directory; otherwise a private app folder is used.
	 */
	public synchronized static DirectoryProfileHelper getProfilesHelper(final Context context) {
		if (profilesHelper != null) {
			return profilesHelper;
		}
		SharedPreferences pref = context.getSharedPreferences("profiles", Context.MODE_PRIVATE);
		File dir;
		if (pref.getBoolean("use_public", true)) {
			dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile(), ".reader-profiles");
		} else {
			dir = context.getDir("my-profiles",Context.MODE_PRIVATE);
		}
		// If the public folder is missing and cannot be created, switch to the private folder and
		// store use_public=false so later runs go there directly.
		if (!dir.exists() ) {
			if (!dir.mkdirs()) {
				dir = context.getDir("my-profiles",Context.MODE_PRIVATE);
				dir.mkdirs();
				SharedPreferences.Editor edit = pref.edit();
				edit.putBoolean("use_public", false);
				edit.apply();
			}
		}
		

		// Caches the active profile in memory; its id is persisted under "active_profile" in the
		// same "profiles" preferences.
		profilesHelper = new DirectoryProfileHelper(dir) {

			private Profile activeProfile;

			// On success, saves the id and closes every factory cache, so the next
			// getDefaultDatabaseImpl call rebuilds from the new profile's dictionary folder.
			@Override
			public Profile setActiveProfile(String profileId) {
				try {
					activeProfile = getProfile(profileId);
				} catch (IOException e) {
					e.printStackTrace();
					// The profile in use stays active, with its id and caches.
					return activeProfile;
				}
				SharedPreferences pref = context.getSharedPreferences("profiles", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("active_profile", profileId);
				edit.apply();
				try {
					ObjectsFactory.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return activeProfile;
			}

			@Override
			public Profile getActiveProfile() {
				// First launch: with no stored id, "default" is looked up. If getProfile throws
				// because it does not exist, an English "Default" profile is created and saved.
				if (activeProfile == null) {
					SharedPreferences prefs = context.getSharedPreferences("profiles", Context.MODE_PRIVATE);
					String activeId = prefs.getString("active_profile", "default");
					try {
						activeProfile = getProfile(activeId);
					} catch (IOException e) {
						activeProfile = new Profile();

						activeProfile.setId("default");
						activeProfile.setLanCode("en");
						activeProfile.setName("Default");
						createProfile(activeProfile);
					}
				}
				return activeProfile;
			}

			@Override
			public void deleteProfile(Profile profile) throws IOException {
				// Computed before the deletion, against the cached active profile using
				// Profile.equals.
				boolean needToClean = getActiveProfile().equals(profile);

				super.deleteProfile(profile);

				if (needToClean) {
					// "default" takes over as it is on disk; this also closes every cache.
					setActiveProfile("default");
				}
			}

			@Override
			public void updateProfile(Profile profile) {
				super.updateProfile(profile);

				// Only replaces the cached copy when the ids match, so editing another profile
				// leaves the active one untouched.
				if (profile.getId().equals(getActiveProfile().getId())) {
					activeProfile = profile;
				}
			}

			@Override
			public File getActiveProfileFolder(String folder) {
				// For example, "dictionary" with active id "default" resolves to
				// publicFolder/default/dictionary.
				return new File(new File(publicFolder, getActiveProfile().getId()), folder);
			}

			// Stores the new profile under a generated id and switches to it, which also closes
			// all caches.
			@Override
			public Profile createProfile(String profileName, Language language) {
				Profile p = new Profile();

				p.setId(generateProfileId());
				p.setName(profileName);
				p.setLanCode(language.getCode());
				createProfile(p);

				setActiveProfile(p.getId());
				return p;
			}

		};
		return profilesHelper;
	}

	/**
	 * App-private folder shared by all profiles; it holds the word forms database, while
	 * per-profile dictionaries live in the profile folder.
	 */
	public static File getDictionariesFolder(final Context context) {
		File file = context.getDir(DictionaryLoader.DICTIONARIES, Context.MODE_PRIVATE);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * Gives the dictionary, provider map and word forms fresh empty objects, and nulls the loader,
	 * library helper and StarDict dictionary. The next getDefaultDatabaseImpl call rebuilds them.
	 */
	public static void close() throws IOException {
		if (dictionary != null) {
			dictionary.close();
		}
		dictionary = new DictionaryImpl();
		providers = new HashMap<Book, ContentProvider>();
		if (dictionaryLoader != null) {
			dictionaryLoader.close();
			dictionaryLoader = null;
		}
		if (bookLibraryHelper != null) {
			bookLibraryHelper.close();
			bookLibraryHelper = null;
		}
		if (starFastDictionary != null) {
			starFastDictionary.close();
			starFastDictionary = null;
		}
		wordForms = new DBWordForms();
	}

	/**
	 * Builds the dictionary if needed, then returns a new DictionaryWrapper for this context
	 * instead of the dictionary itself; an IOException becomes a RuntimeException.
	 */
	public static Dictionary getDefaultDatabase(final Context context) {
		try {
			getDefaultDatabaseImpl(context);
			return new DictionaryWrapper(context);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Build order: loader, word forms, existing dictionary files, append writer, top size, books,
	 * StarDict. Setting the writer marks the build done, so later calls return at once.
	 */
	public synchronized static Dictionary getDefaultDatabaseImpl(final Context context)
			throws IOException {
		if (dictionary.getWriter() == null) {
			File dictFolder = getDictionariesFolder(context);

			// The loader's cache directory is the app cache directory.
			dictionaryLoader = new DictionaryLoader(dictFolder) {

				@Override
				public File getCacheDir() {
					return context.getCacheDir();
				}

			};

			final File wordFormsFile = new File(dictFolder, DBWordForms.DB_NAME);
			DirectoryProfileHelper profileHelper = getProfilesHelper(context);
			// Word forms are loaded only for English profiles. A file in the dictionaries folder
			// takes priority over the bundled resource. Loading runs on a minimum-priority thread,
			// so this method returns before it finishes, and failures are only printed.
			if ("en".equals(profileHelper.getActiveProfile().getLanCode())) {
				if (wordFormsFile.exists()) {
					Thread t = new Thread() {

						@Override
						public void run() {
							try {
								wordForms.load(new FileInputStream(wordFormsFile));
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					};

					t.setPriority(Thread.MIN_PRIORITY);

					t.start();
				} else {
					// The absolute resource path is resolved through the class of the profile
					// helper; if the resource is absent, no word forms are loaded.
					final InputStream wndb = profileHelper.getClass().getResourceAsStream(
							"/com/priterel/dict/en-word-forms.bdb");
					if (wndb != null) {
						Thread t = new Thread() {

							@Override
							public void run() {
								try {
									wordForms.load(wndb);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						};

						t.setPriority(Thread.MIN_PRIORITY);

						t.start();
					}
				}
			}

			File dictionaries = profileHelper.getActiveProfileFolder("dictionary");
			try {
				// A read failure is shown as a Toast and the build continues with whatever was
				// read.
				MultisourceReader multisrc = getMultisourceReader(context);
				if (multisrc != null) {
					multisrc.readAll(dictionary);
				}
			} catch (Exception e) {
				Toast.makeText(context,  e.getMessage(), Toast.LENGTH_LONG).show();
			}

			// The writer appends UTF-8 text to a file in the profile's dictionary folder, named by
			// the wdb_file_name string resource.
			File slave = new File(dictionaries, context.getResources().getString(
					R.string.wdb_file_name));
			dictionary.setWriter(new DictionaryWriter(new OutputStreamWriter(new FileOutputStream(
					slave, true), "UTF-8")));

			// The top size comes from the WORDS_IN_TOP preference, defaulting to the DEFAULT_TOP
			// integer resource.
			dictionary.setTopSize(PreferenceManager.getDefaultSharedPreferences(context).getInt(
					SettingsConstants.WORDS_IN_TOP,
					context.getResources().getInteger(R.integer.DEFAULT_TOP)));

			try {
				List<Book> books = getBooksHelper(context).getAllBooks();
				// At most MAX_BOOKS_IM_MEMORY books are registered, in the order getAllBooks
				// returns them; with a limit of 5 and 8 books, indices 0 to 4 are registered. The
				// first exception stops the loop and is logged.
				for (int i = 0; i < books.size(); i++) {
					Book b = books.get(i);
					if (i >= BooksWordAppearance.MAX_BOOKS_IM_MEMORY) {
						break;
					}

					registerBook(b);
				}
			} catch (Exception e) {
				Log.e("ObjectsFactory", "Cannot register book", e);
			}
			
			// Runs after the loader is assigned, because the parse thread reads dictionaryLoader.
			updateFastStarDictionary(context);
		}
		return dictionary;
	}

	/**
	 * Returns null when the profile dictionary folder was missing and has just been created.
	 * Otherwise it returns a reader over every file ending in Dictionary.EXTENSION, which may be
	 * none; the streams are opened here and passed on to the reader.
	 */
	public static MultisourceReader getMultisourceReader(final Context context) throws IOException {
		DirectoryProfileHelper profileHelper = getProfilesHelper(context);
		File dictionaries = profileHelper.getActiveProfileFolder("dictionary");
		if (!dictionaries.exists()) {
			dictionaries.mkdirs();
		} else {

			List<InputStream> iss = new ArrayList<InputStream>();
			for (File f : dictionaries.listFiles()) {
				if (f.getName().endsWith(Dictionary.EXTENSION)) {
					iss.add(new FileInputStream(f));
				}
			}

			return new MultisourceReader(iss.toArray(new InputStream[iss.size()]));
		}

		return null;
	}

	/**
	 * Delegates to the current dictionary; after close() this is the appearance of the fresh,
	 * empty one.
	 */
	public static BooksWordAppearance getAppearance() {
		return dictionary.getAppearance();
	}

	/**
	 * Creates one DirectoryContentProvider per book from the book's file path and reuses it until
	 * freeResources or close().
	 */
	public static synchronized ContentProvider getContentProvider(Book book) {
		ContentProvider provider = providers.get(book);
		if (provider == null) {
			provider = new DirectoryContentProvider(new File(book.getFile()));
			providers.put(book, provider);
		}
		return provider;
	}
	
	/**
	 * Closes and forgets the book's provider; does nothing if none is cached.
	 */
	public synchronized static void freeResources(Book book) throws IOException {
		ContentProvider provider = providers.get(book);
		if (provider != null) {
			provider.close();
			providers.remove(book);
		}

	}

	/**
	 * Null until the first build and again after close().
	 */
	public static DictionaryLoader getDictionaryLoader() {
		return dictionaryLoader;
	}

	/**
	 * English profiles only; other languages get null. If there is no loader or no default TTS
	 * dictionary, the database is built and the loader is asked again, and that result may still
	 * be null.
	 */
	public static TTSDictionary getDefaultTTSDictionary(Context context) throws IOException {

		DirectoryProfileHelper profileHelper = getProfilesHelper(context);

		if (profileHelper.getActiveProfile().getLanCode().equals("en")) {
			if (getDictionaryLoader() == null
					|| getDictionaryLoader().getDefaultDictionary(DictionaryType.TTS) == null) {
				getDefaultDatabase(context);
			}
			return (TTSDictionary) getDictionaryLoader().getDefaultDictionary(DictionaryType.TTS);

		}
		return null;
	}

	/**
	 * A parsed StarDict dictionary takes precedence; otherwise the loader's default FAST
	 * dictionary is used, building the database first if needed.
	 */
	public static FastDictionary getDefaultFastDictionary(Context context) throws IOException {
		if (starFastDictionary != null) {
			return starFastDictionary;
		} else {
			if (getDictionaryLoader() == null
					|| getDictionaryLoader().getDefaultDictionary(DictionaryType.FAST) == null) {
				getDefaultDatabase(context);
			}
			return (FastDictionary) getDictionaryLoader().getDefaultDictionary(DictionaryType.FAST);
		}
	}

	/**
	 * Adds the book's cached or newly created provider to the current dictionary's appearance.
	 */
	public static void registerBook(final Book book) throws IOException {
		dictionary.getAppearance().add(getContentProvider(book));
	}
	
	public static DBWordForms getWordForms() {
		return wordForms;
	}

	/**
	 * Created lazily and reset to null by close().
	 */
	public static BookLibraryHelper getBooksHelper(Context context) {
		if (bookLibraryHelper == null) {
			bookLibraryHelper = new BookLibraryHelper(context);
		}
		return bookLibraryHelper;
	}

	/**
	 * Always closes the current StarDict dictionary first. If quick StarDict translation is off
	 * (the default), it stays null and fast lookups fall back to the loader's FAST dictionary.
	 * Example: a request for A while idle starts the thread, which clears the flag and parses A. A
	 * request for B arriving mid-parse sets the flag and index B, so the loop parses B next, then
	 * finds the flag false and exits.
	 */
	public static void updateFastStarDictionary(Context context) {
		
		if (starFastDictionary != null) {
			try {
				starFastDictionary.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			starFastDictionary = null;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if (pref.getBoolean(SettingsConstants.QUICK_STARDICT_TRANSLATION, false)) {
			// A null index still runs one loop pass, which parses nothing.
			final String starIndex = pref.getString(SettingsConstants.QUICK_STARDICT_IDX, null);
			synchronized (strarLock) {
				starDictToParse = true;
				starDictIndex = starIndex;
				if (starDictParseThread == null) {
					// Re-parses until no new request has arrived while parsing
					starDictParseThread = new Thread() {
						public void run() {
							while (true) {
								String starIndex;
								synchronized (strarLock) {
									// Cleared before parsing, so a request that arrives during the
									// parse is still seen at the check below. The index is the
									// latest one requested.
									starDictToParse = false;
									starIndex = starDictIndex;
								}
								try {
									if (starIndex != null) {
										// Minimal description for the loader: no info stream and
										// no folder, with file and key both set to the index path
										// and type STAR_DICT.
										DictionaryInfoImpl info = new DictionaryInfoImpl() {

											@Override
											protected InputStream getInfoStream() throws IOException {
												return null;
											}

											@Override
											public File getFolder() {
												return null;
											}
										};
										info.setFile(starIndex);
										info.setType(DictionaryType.STAR_DICT);
										info.setKey(starIndex);
										// The parsed dictionary is published to the shared field
										// that getDefaultFastDictionary reads.
										starFastDictionary = (StarDictionary) dictionaryLoader.readDictionary(info);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								synchronized (strarLock) {
									if (!starDictToParse) {
										starDictParseThread = null;
										break;
									}
								}
							}
						}
					};
					starDictParseThread.start();
				}
			}
		}
	}
	
	/**
	 * Holds the same class lock as the static synchronized getters, so the callable cannot
	 * interleave with them. Checked exceptions are wrapped in a RuntimeException and runtime
	 * exceptions are rethrown unchanged.
	 */
	public synchronized static <V> V synced(Callable<V> callable) {
		try {
			return callable.call();
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Affects only the current dictionary; after close() the rebuilt one reads the value from
	 * preferences again.
	 */
	public static void updateTopSetting(int topSize) {
		dictionary.setTopSize(topSize);
		
	}


}
