/*
 * Keeps a per-profile SQLite catalog of books, one row per imported file. Imports copy a stream or
 * URI into a fresh directory under the app's private "books" dir, then add(file, uri) parses the
 * copy with InstantParser, fills a Book and inserts it. HTTP and HTTPS URIs are fetched
 * asynchronously through DownloadManager, and a broadcast receiver finishes the import once that
 * download completes. toContentValues and toBook convert between Book and rows, and toBook reads
 * by column index in the order of DATABASE_CREATE. For the "default" profile, the constructor
 * seeds one bundled FB2 book once, guarded by a preference flag.
 */
package com.priterel.tools;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.URLUtil;

import com.priterel.book.ContentProvider;
import com.priterel.entity.Book;
import com.priterel.entity.BookType;
import com.priterel.libs.R;

import ebook.EBook;
import ebook.EBookFormat;
import ebook.Person;
import ebook.parser.InstantParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BookLibraryHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "books.db";

	private static final int DATABASE_VERSION = 1;

	/**
	 * Shared by every instance, so concurrent imports cannot pick and create the same book
	 * directory at once.
	 */
	private static final Object staticLock = new Object();

	public static final String COLUMN_ID = "_id";

	public static final String COLUMN_TITLE = "title";

	public static final String COLUMN_ANNOTATION = "annotation";

	public static final String COLUMN_AUTHOR = "book_author";

	public static final String COLUMN_TYPE = "book_type";

	public static final String COLUMN_COVER = "cover";
	
	public static final String COLUMN_PROGRESS = "book_progress";

	public static final String COLUMN_FILE = "file";

	public static final String TABLE_BOOKS = "books";

	public static final String COLUMN_POSITION = "book_read_position";

	public static final String COLUMN_LAST_OPEN = "last_open";

	public static final String COLUMN_ORIGINAL_URI = "original_uri";

	public static final String COLUMN_LAST_SECTION = "last_section";

	private static final String TAG = "BookLibraryHelper";

	/**
	 * last_open is stored as text in this form, which sorts lexicographically in chronological
	 * order; toContentValues formats with it and toBook parses with it.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	private Context context;

	public BookLibraryHelper(Context context) {
		// The database belongs to whichever profile is active at construction time.
		this(context, ObjectsFactory.getProfilesHelper(context).getActiveProfile().getId());
	}

	public BookLibraryHelper(Context context, String profileId) {
		// Each profile gets its own database file, e.g. profile "default" opens
		// "default_books.db".
		super(context, profileId + "_" + DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		try{
			// The flag is set even when the bundled resource is missing, so seeding is tried once;
			// an exception before apply leaves the flag unset, and the next construction tries
			// again.
			if("default".equals(profileId)){				
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				boolean  standardBookCopies = preferences.getBoolean("standard_book_copies", false);
				if(!standardBookCopies){
					InputStream bookStream = getClass().getResourceAsStream("/com/priterel/books/book_1.fb2");
					if(bookStream != null){
						addBook(bookStream, "book_1.fb2");
					}
					SharedPreferences.Editor edit = preferences.edit();
					edit.putBoolean("standard_book_copies", true);
					edit.apply();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, so every catalog row is lost; the copied book files
		// stay on disk.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKS);
		onCreate(db);
	}

	/**
	 * toBook reads columns by index 0 to 11, so a new column must go at the end or toBook must be
	 * changed with it.
	 */
	private static final String DATABASE_CREATE = "create table " + TABLE_BOOKS
			+ "(" + COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_TITLE + " text not null, " + COLUMN_ANNOTATION
			+ " text, " + COLUMN_AUTHOR + " text," + COLUMN_FILE
			+ " text not null, " + COLUMN_TYPE + " text not null,"
			+ COLUMN_COVER + " BLOB, " + COLUMN_PROGRESS + " int, "
			+ COLUMN_POSITION + " int, " + COLUMN_LAST_OPEN + " datetime, "
			+ COLUMN_ORIGINAL_URI + " text not null, " + COLUMN_LAST_SECTION
			+ " int not null);";

	/**
	 * Parses the file, fills a Book and inserts it, returning the book with its new row id. The
	 * title falls back to the file path when the parser finds none. A null uri is stored as
	 * "synced", because original_uri is not null.
	 */
	public Book add(String file, Uri uri) {
		EBook parsed = new InstantParser().parse(file, true);
		String lowerCase = file.toLowerCase(Locale.getDefault());
		// The extension wins over the parser's detected format, case-insensitively, so "Book.FB2"
		// and "x.fb2.zip" are both stored as FB2.
		if (lowerCase.endsWith("fb2") || lowerCase.endsWith("fb2.zip")) {
			parsed.format = EBookFormat.FB2;
		}
		Book book = new Book();
		book.setAnnotation(parsed.annotation);
		book.setAuthor(toString(parsed.authors));
		book.setCover(parsed.cover);
		book.setFile(file);
		if (parsed.title != null) {
			book.setTitle(parsed.title);
		} else {
			book.setTitle(file);
		}
		if (uri == null) {
			book.setOriginalUri("synced");
		} else {
			book.setOriginalUri(uri.toString());
		}
		// EPUB and FB2 keep their type, and TXT and every other parsed format become TXT.
		switch (parsed.format) {
		case FB2:
			book.setType(BookType.FB2);
			break;
		case EPUB:
			book.setType(BookType.EPUB);
			break;
		case TXT:
		default:
			book.setType(BookType.TXT);
		}
		add(book);
		return book;
	}

	/**
	 * Joins authors as "nick first middle last" separated by ", ", or returns null for an empty
	 * list. For example, [Ann Lee, a person with no name parts, Roe] gives "Ann Lee, Roe". A list
	 * of only nameless persons gives "" rather than null.
	 */
	private String toString(ArrayList<Person> alist) {
		String result;
		if (alist.isEmpty()) {
			result = null;
		} else {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for (Person p : alist) {
				int before = sb.length();
				if (first) {
					first = false;
				} else {
					sb.append(", ");
				}
				int start = sb.length();
				if (p.nickName != null) {
					sb.append(p.nickName);
					sb.append(' ');
				}
				if (p.firstName != null) {
					sb.append(p.firstName);
					sb.append(' ');
				}
				if (p.middleName != null) {
					sb.append(p.middleName);
					sb.append(' ');
				}
				if (p.lastName != null) {
					sb.append(p.lastName);
				}
				// A person with no name parts adds nothing, not even the separator; after a
				// leading one, no separator goes before the next one.
				if (sb.length() == start) {
					sb.setLength(before);
					// After rolling back, first becomes true only if nothing has been written yet,
					// so a later name gets no leading ", ".
					first = before == 0;
					continue;
				} else if (sb.charAt(sb.length() - 1) == ' ') {
					sb.deleteCharAt(sb.length() - 1);
				}
			}
			result = sb.toString();
		}
		return result;
	}

	public void add(Book book) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = toContentValues(book);
		long rowId = db.insert(TABLE_BOOKS, null, values);
		// SQLiteDatabase.insert returns -1 on failure, so the book's id is then -1.
		book.setId((int) rowId);
	}

	/**
	 * Columns that toContentValues omits (a null annotation, author, cover or last open) keep
	 * their stored values, so update cannot clear them.
	 */
	public void update(Book book) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = toContentValues(book);
		db.update(TABLE_BOOKS, values, COLUMN_ID + "=?",
				new String[] { Integer.toString(book.getId()) });
	}

	/**
	 * Returns the first row whose stored URI string matches exactly, or null; addBook(Uri…) uses
	 * it to reject duplicates.
	 */
	public Book findByOriginalUri(Uri uri) {
		Log.i(TAG, "Getting book by uri");
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from " + TABLE_BOOKS + " WHERE "
				+ COLUMN_ORIGINAL_URI + "=?", new String[] { uri.toString() });
		Book book = null;
		try {
			if (cursor.moveToFirst()) {
				book = toBook(cursor);
			}
		} finally {
			cursor.close();
		}
		return book;
	}

	public List<Book> getAllBooks() {
		Log.i(TAG, "Getting all books");
		SQLiteDatabase db = this.getReadableDatabase();
		List<Book> bookList = new ArrayList<Book>();
		// Most recently opened books come first; rows with a NULL last_open sort after all dated
		// ones under DESC, then by title.
		Cursor cursor = db.rawQuery("select * from " + TABLE_BOOKS
				+ " ORDER BY " + COLUMN_LAST_OPEN + " DESC, " + COLUMN_TITLE,
				null);
		try {
			if (cursor.moveToFirst()) {
				do {
					bookList.add(toBook(cursor));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return bookList;
	}

	/**
	 * Removes rows only; copied book files and directories remain.
	 */
	public void deleteAll() {
		Log.i(TAG, "Deleting all books");
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(BookLibraryHelper.TABLE_BOOKS, null, null);
	}

	/**
	 * Null or empty covers, and null annotation, author and last-open values, are left out, so
	 * insert stores NULL there.
	 */
	private ContentValues toContentValues(Book book) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_TITLE, book.getTitle());
		if (book.getAnnotation() != null) {
			values.put(COLUMN_ANNOTATION, book.getAnnotation());
		}
		if (book.getAuthor() != null) {
			values.put(COLUMN_AUTHOR, book.getAuthor());
		}
		values.put(COLUMN_FILE, book.getFile());
		if (book.getCover() != null && book.getCover().length > 0) {
			values.put(COLUMN_COVER, book.getCover());
		}
		values.put(COLUMN_PROGRESS, book.getProgress());
		values.put(COLUMN_POSITION, book.getPosition());
		// The type is stored by enum name and read back with BookType.valueOf, so renaming a
		// constant breaks existing rows.
		values.put(COLUMN_TYPE, book.getType().name());
		if (book.getLastOpen() != null) {
			values.put(COLUMN_LAST_OPEN, dateFormat.format(book.getLastOpen()));
		}
		values.put(COLUMN_ORIGINAL_URI, book.getOriginalUri());
		values.put(COLUMN_LAST_SECTION, book.getLastSection());
		return values;
	}

	/**
	 * Expects a row from select * with the column order of DATABASE_CREATE.
	 */
	private Book toBook(Cursor cursor) {
		Book book = new Book();
		book.setId(cursor.getInt(0));
		book.setTitle(cursor.getString(1));
		if (!cursor.isNull(2)) {
			book.setAnnotation(cursor.getString(2));
		}
		if (!cursor.isNull(3)) {
			book.setAuthor(cursor.getString(3));
		}
		book.setFile(cursor.getString(4));
		book.setType(BookType.valueOf(cursor.getString(5)));
		if (!cursor.isNull(6)) {
			book.setCover(cursor.getBlob(6));
		}
		book.setProgress(cursor.getInt(7));
		book.setPosition(cursor.getInt(8));
		// An unparseable date leaves lastOpen unset, and the book is still returned.
		try {
			if (!cursor.isNull(9)) {
				book.setLastOpen(dateFormat.parse(cursor.getString(9)));
			}
		} catch (ParseException e) {
			// we don't care about parse date exceptions
			Log.e(TAG, "Cannot parse date " + cursor.getString(9), e);
		}
		book.setOriginalUri(cursor.getString(10));
		book.setLastSection(cursor.getInt(11));
		return book;
	}

	/**
	 * Copies the stream into a new book directory and imports it with no original URI, so the
	 * row's original_uri is "synced". The id from MAX(_id) only names the directory, and
	 * createBookPath adds a suffix if that name is taken. Copy or parse failures are logged and
	 * swallowed, and the directory stays.
	 */
	public void addBook(InputStream bis, String fileName) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT MAX(_id) FROM " + TABLE_BOOKS,
				null);
		int nextId = 0;
		try {
			if (cursor.moveToFirst()) {
				nextId = cursor.getInt(0) + 1;
			}
		} finally {
			cursor.close();
		}
		File bookPath;
		synchronized (staticLock) {
			bookPath = createBookPath(nextId);
		}
		File bookFile = new File(bookPath, fileName);
		try {
			copyFile(bis, bookFile);
			add(bookFile.getAbsolutePath(), null);
		} catch (Exception e) {
			Log.e(TAG, "Exception while file operations", e);
		}
	}

	/**
	 * Imports a book from a URI unless a row already holds that URI, which is reported through
	 * callback.error with the existing title. The copy is named "original_file" plus the extension
	 * derived from the URI. HTTP(S) URIs return at once and finish in the broadcast receiver;
	 * other URIs are copied and added before returning.
	 */
	public void addBook(final Uri uri, String displayName,
			final BookAddedCallback callback) {
		Book existing = findByOriginalUri(uri);
		if (existing != null) {
			if (callback != null) {
				callback.error(context.getString(
						R.string.book_with_uri_in_library_error,
						existing.getTitle()));
			}
		} else {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery("SELECT MAX(_id) FROM " + TABLE_BOOKS,
					null);
			int nextId = 0;
			try {
				if (cursor.moveToFirst()) {
					nextId = cursor.getInt(0) + 1;
				}
			} finally {
				cursor.close();
			}
			final File bookPath;
			synchronized (staticLock) {
				bookPath = createBookPath(nextId);
			}
			final File bookFile = new File(bookPath, "original_file"
					+ getExtension(uri));
			try {
				if (URLUtil.isHttpsUrl(uri.toString())
						|| URLUtil.isHttpUrl(uri.toString())) {
					DownloadManager.Request request = new DownloadManager.Request(uri);
					request.setDescription(context.getResources().getText(
							R.string.book_download_description));
					request.setTitle(displayName);
					// Media scanning and completion notifications are set only on Honeycomb or
					// later.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						request.allowScanningByMediaScanner();
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					}
					request.setDestinationUri(Uri.fromFile(bookFile));
					// get download service and enqueue request
					final long id[] = new long[] { 0 };
					final DownloadManager manager = (DownloadManager) context
							.getSystemService(Context.DOWNLOAD_SERVICE);
					BroadcastReceiver onComplete = new BroadcastReceiver() {
						@Override
						public void onReceive(Context ctxt, Intent intent) {
							// The receiver hears every completed download but acts only on this id,
							// once: it unregisters itself then.
							if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id[0]) {
								return;
							}
							context.unregisterReceiver(this);
							DownloadManager.Query query = new DownloadManager.Query();
							query.setFilterById(id[0]);
							Cursor c = manager.query(query);
							try {
								if (c.moveToFirst()) {
									int columnIndex = c
											.getColumnIndex(DownloadManager.COLUMN_STATUS);
									// On success the row keeps the original URI, so a second
									// import of the same URI is rejected. Any other status deletes
									// the partial file and then the directory, which succeeds only
									// once it is empty.
									switch (c.getInt(columnIndex)) {
									case DownloadManager.STATUS_SUCCESSFUL:
										if (callback != null) {
											callback.added(add(bookFile.getAbsolutePath(), uri));
										} else {
											add(bookFile.getAbsolutePath(), uri);
										}
										break;
									default:
										bookFile.delete();
										bookPath.delete();
										if(callback != null){
											callback.error(context.getString(R.string.book_download_error, uri));
										}
									}
								}
							} finally {
								c.close();
							}
						}
					};
					context.registerReceiver(onComplete, new IntentFilter(
							DownloadManager.ACTION_DOWNLOAD_COMPLETE));
					id[0] = manager.enqueue(request);
				} else {
					// Non-HTTP URIs (file or content) are copied synchronously on the calling
					// thread, and the callback also runs there.
					copyFile(uri, bookFile);
					if(callback != null){
						callback.added(add(bookFile.getAbsolutePath(), uri));
					}else{
						add(bookFile.getAbsolutePath(), uri);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception while file operations", e);
				if(callback != null){
					callback.error(context.getString(R.string.book_download_error, uri));
				}
			}
		}
	}

	@SuppressLint("DefaultLocale")
	private String getExtension(Uri uri) {
		String name = null;
		if (URLUtil.isFileUrl(uri.toString())) {
			name = uri.getPath();
		} else {
			try {
				Cursor cursor = context.getContentResolver().query(uri, null,
						null, null, null);
				try {
					if (cursor.moveToFirst()) {
						int columnIndex = cursor
								.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						name = cursor.getString(columnIndex);
					}
				} finally {
					cursor.close();
				}
				// No row, or a row without a display name, falls back to the URI path.
				if (name == null) {
					name = uri.getPath();
				}
			} catch (Exception e) {
				Log.e(TAG, "Unexcpected error", e);
				name = uri.getPath();
			}
		}
		// Only this check ignores case; other extensions keep their case, and add() lower-cases
		// before matching fb2.
		if (name.toLowerCase().endsWith("fb2.zip")) {
			return ".fb2.zip";
		} else {
			int indexOfDot = name.lastIndexOf('.');
			String prevExt;
			if(indexOfDot < 0){
				prevExt = ".bin";
			}else{
				String tmp = name.substring(0, indexOfDot);
				int indexOfPrevDot = tmp.lastIndexOf('.');
				if(indexOfPrevDot < 0){
					prevExt = name.substring(indexOfDot);
				}else{
					int length = indexOfDot - indexOfPrevDot;
					if(length <= 6){
						prevExt = name.substring(indexOfPrevDot);
					}else{
						prevExt = name.substring(indexOfDot);
					}
				}
			}
			return prevExt;
		}
	}

	private void copyFile(Uri uri, File to) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		copyFile(in, to);
	}

	/**
	 * Copies in 20 KB chunks until read reports end of stream. Both streams are closed even when a
	 * read or write throws, and the caller's stream is closed too.
	 */
	private void copyFile(InputStream in, File to) throws FileNotFoundException,
			IOException {
		FileOutputStream out = new FileOutputStream(to);
		try {
			byte[] buff = new byte[20480];
			int readed;
			while ((readed = in.read(buff)) > 0) {
				out.write(buff, 0, readed);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Picks the first free directory among "book_<id>", "book_<id>1", "book_<id>2" and so on, then
	 * creates it. For example, nextId 5 with book_5 present gives book_51.
	 */
	private File createBookPath(int nextId) {
		File rootPath = context.getDir("books", Context.MODE_PRIVATE);
		int tries = 0;
		String suffix = "";
		File bookPath;
		do {
			bookPath = new File(rootPath, "book_" + nextId + suffix);
			tries++;
			suffix = "" + tries;
		} while (bookPath.exists());
		bookPath.mkdirs();
		return bookPath;
	}

	/**
	 * Deletes the row first, then clears the book's content and frees its resources. An
	 * IOException from freeing resources is rethrown unchecked with its message only.
	 */
	public void remove(Book book) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_BOOKS, COLUMN_ID + "=?",
				new String[] { Integer.toString(book.getId()) });
		ContentProvider contentProvider = ObjectsFactory
				.getContentProvider(book);
		contentProvider.clean();
		try {
			ObjectsFactory.freeResources(book);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Matches the stored absolute file path exactly; returns the first such book or null.
	 */
	public Book findByFile(String file) {
		Log.i(TAG, "Getting book by file");
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from " + TABLE_BOOKS + " WHERE "
				+ COLUMN_FILE + "=?", new String[] { file.toString() });
		Book book = null;
		try {
			if (cursor.moveToFirst()) {
				book = toBook(cursor);
			}
		} finally {
			cursor.close();
		}
		return book;
	}

	/**
	 * For downloads these run from the broadcast receiver after completion. added receives the
	 * inserted Book, and error receives a localized message.
	 */
	public interface BookAddedCallback {
		void added(Book book);

		void error(String error);
	}
}
