/*
 * Shows the book library as a grid and adds books from a file dialog, the system document picker
 * or a recursive folder scan. Each resume rebuilds the adapter from the library and calls
 * processBooks. That method gathers every book's processing tasks, records in two sets which files
 * still need work, and hands the tasks to the running queue or starts a new one. Progress updates
 * from the queue shrink those sets, redraw the busy indicators and open the reader for a book the
 * user is waiting on. readBook shows a blocking dialog while that book's priority-1 task is still
 * pending.
 */
package com.priterel;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.priterel.entity.Book;
import com.priterel.libs.R;
import com.priterel.processing.BookProcessTask;
import com.priterel.processing.BooksProcessingQueue;
import com.priterel.tools.BookLibraryHelper;
import com.priterel.tools.MainActivitiesHelper;
import com.priterel.tools.ObjectsFactory;
import com.priterel.tools.OpenFileDialog;
import com.priterel.tools.RequestPermissionActivity;
import com.priterel.tools.SupportedFilesHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BooksActivity extends Activity implements RequestPermissionActivity,
ActivityCompat.OnRequestPermissionsResultCallback {

	private static final String TAG = "BooksActivity";
	private ArrayAdapter<Book> mGridAdapter;
	private GridView mGridBooks;
	/**
	 * Current processing queue. It is null until processBooks starts one, and set back to null
	 * when that queue finishes, so the next call knows to create a new one.
	 */
	private BooksProcessingQueue asyncProgressTask; 
	/**
	 * Files with any pending task; fillBook shows the busy indicator for exactly these.
	 * processBooks fills the set, and progress updates for tasks above priority 1 remove entries.
	 */
	private HashSet<String> filesFullProgres = new HashSet<String>();
	/**
	 * Files with a pending priority-1 task; readBook waits on these instead of opening the reader
	 * at once. Progress updates for tasks below priority 2 remove entries.
	 */
	private HashSet<String> filesReadProgress = new HashSet<String>(); 
	/**
	 * Book whose more button was tapped last; onContextItemSelected falls back to it when the menu
	 * was not opened by a long press on a grid cell.
	 */
	private Book selectedBook;
	private MainActivitiesHelper mActivitiesHelper;
	/**
	 * Book the user asked to read while its priority-1 task was pending. It is non-null only while
	 * mBookProgress waits, and cleared when the reader opens or the dialog is cancelled.
	 */
	private Book bookToWait;
	private ProgressDialog mBookProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_books);
		ObjectsFactory.getDefaultDatabase(this);	
		mActivitiesHelper = MainActivitiesHelper.get(this);

		mGridBooks = (GridView) findViewById(R.id.gridBooks);
		// Registering lets a long press on a cell open the book_context menu, and the menu item
		// then carries the cell position in AdapterContextMenuInfo.
		registerForContextMenu(mGridBooks);
		mGridBooks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				readBook(mGridAdapter.getItem(position));
			}
		});
		Configuration configuration = getResources().getConfiguration(); 
		// Landscape gets three columns here; onResume, which runs next, sets the count again for
		// both orientations.
		if( configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mGridBooks.setNumColumns(3);
		}
		addListeners();	
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mActivitiesHelper.onPostCreate();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The count is read from the current resources rather than newConfig, and invalidateViews
		// redraws the cells at the new width.
		Configuration configuration = getResources().getConfiguration(); 
		if( configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mGridBooks.setNumColumns(3);			
		} else {
			mGridBooks.setNumColumns(2);
		}
		mGridBooks.invalidateViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		Configuration configuration = getResources().getConfiguration(); 
		if( configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mGridBooks.setNumColumns(3);			
		} else {
			mGridBooks.setNumColumns(2);
		}

		// Each resume rebuilds the grid from the library's current book list and reruns
		// processBooks, so the busy sets always match the books on screen.
		loadBooks();
		mActivitiesHelper.onResume(this);
	}
	

	@SuppressLint("InflateParams")
	private void loadBooks() {
		// A new adapter is built on every load; its getView reuses a recycled cell when one is
		// given and inflates fragment_book otherwise.
		mGridAdapter = new ArrayAdapter<Book>(this, R.layout.fragment_book, getBooks().getAllBooks() ) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				final Book book = getItem(position);
				View view = convertView;
				if(view == null) {
					view = getLayoutInflater().inflate(R.layout.fragment_book, null);
				}
				// Rebound on every call so a recycled view targets its current book
				view.findViewById(R.id.bookMoreButton).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						selectedBook = book;
						openContextMenu(v);
					}
				});
				fillBook(book, view);
				return view;
			}

		};
		mGridBooks.setAdapter(mGridAdapter);
		processBooks();
	}
	
	private void processBooks() {
		List<BookProcessTask> tasks = new ArrayList<BookProcessTask>(mGridAdapter.getCount() * 2 );
		for (int i = 0; i < mGridAdapter.getCount(); i++) {
			// addTasks appends each book's tasks to the shared list; tasks whose needToProcess is
			// false count as done and are skipped in the loop below.
			BookProcessTask.addTasks(mGridAdapter.getItem(i), tasks);
		}
		// Both sets are rebuilt from scratch, so a file stays marked only while one of its tasks
		// still needs work.
		filesFullProgres.clear();
		filesReadProgress.clear();
		for (BookProcessTask task : tasks) {
			if(task.needToProcess()){
				filesFullProgres.add(task.getBook().getFile());
				// Priority 1 marks the task readBook must wait for before opening a book; tasks of
				// higher priority only keep the grid indicator on.
				if(task.getPriority() == 1){
					filesReadProgress.add(task.getBook().getFile());
				}
			}
		}
		if (!filesFullProgres.isEmpty()) {
			// Tasks are offered to the running queue first; a new queue starts only when none
			// exists or addTasks returns false.
			if (asyncProgressTask == null || !asyncProgressTask.addTasks(tasks)) {
				asyncProgressTask = new BooksProcessingQueue() {

					@Override
					protected void onProgressUpdate(BookProcessTask... values) {
						Thread.currentThread().setName("AsynTask Books processing");
						super.onProgressUpdate(values);
						boolean update = false;
						for (BookProcessTask task : values) {
							// Priority below 2 lifts the read wait, and priority above 1 lifts the
							// busy mark and asks for a redraw. A priority-1 update therefore
							// removes the file from filesReadProgress but keeps its spinner, while
							// a priority-2 update hides the spinner.
							if( task.getPriority() < 2){
								filesReadProgress.remove(task.getBook().getFile());
							} else if( task.getPriority() > 1){
								filesFullProgres.remove(task.getBook().getFile());
								update = true;
							}
							// An update for the awaited file closes the wait dialog and opens the
							// reader, whatever the task's priority. bookToWait is cleared, so
							// later updates for that file do not open the reader again.
							if(bookToWait != null && bookToWait.getFile().equals(task.getBook().getFile())){
								mBookProgress.dismiss();
								Intent intent = new Intent(getBaseContext(), ReaderActivity.class);
						    	intent.putExtra(ReaderActivity.FILE, bookToWait.getFile());
						    	bookToWait = null;
						    	startActivity(intent);
							}
						}
						if(update){
							mGridBooks.invalidateViews();
						}
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						// Cleared so the next processBooks starts a new queue instead of adding to
						// a finished one, unless a newer queue has already replaced this one.
						if (asyncProgressTask == this) {
							asyncProgressTask = null;
						}
						try {
							// ObjectsFactory.close runs only after the whole queue has finished;
							// an IOException there is only printed.
							ObjectsFactory.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				};
				asyncProgressTask.execute(tasks.toArray(new BookProcessTask[tasks.size()]));
			}
		}
		// The redraw lets cells pick up the rebuilt filesFullProgres set, even when no new queue
		// was started.
		mGridBooks.invalidateViews();
	}

	@SuppressLint("SetTextI18n")
	protected void fillBook(Book book, View view) {
		
		{
			TextView text = (TextView) view.findViewById(R.id.bookMainTilte);
			text.setText(book.getTitle());
			TextView infoText = (TextView) view.findViewById(R.id.bookInfo);
			// Without an author the text still starts with a newline, so the progress stays on the
			// second line: "\n42%" against "author\n42%".
			if(book.getAuthor() == null) {
				infoText.setText("\n" + book.getProgress() + "%");
			} else {
				infoText.setText(book.getAuthor() + "\n" + book.getProgress() + "%");
			}
		}
		{
			ImageView imageView = (ImageView) view.findViewById(R.id.bookCover);
			boolean defaultCover = true;
			// Cover bytes are decoded on the UI thread each time a cell is drawn; an exception is
			// logged, and the bundled book_cover image is shown.
			if(book.getCover() != null) {
				try {
					imageView.setImageBitmap(BitmapFactory.decodeByteArray(book.getCover(), 
							0, book.getCover().length));
					defaultCover = false;
				} catch (Exception e) {
					Log.e(TAG, "Cannot load book cover for book " + book.getFile(), e);
				}
			}
			if(defaultCover) {
				imageView.setImageResource(R.drawable.book_cover);
			}
		}
		View progress = view.findViewById(R.id.progressingBook);
		// The spinner follows filesFullProgres, so it disappears after the file leaves that set
		// and the grid is redrawn.
		if(filesFullProgres.contains(book.getFile())){
			progress.setVisibility(View.VISIBLE);
		}else{
			progress.setVisibility(View.GONE);
		}
			
	}
	
	
	private void addListeners() {
	}

	
	/**
	 * Walks a folder tree in the background, adds each supported file to the library and rebuilds
	 * the grid at the end. Cancelling the dialog stops the walk at the next file.
	 */
	private class ScanFoldersAsync extends AsyncTask<File, String, String> {
		private ProgressDialog progress;

		@Override
		protected void onPreExecute() {			
			super.onPreExecute();
			progress = ProgressDialog.show(BooksActivity.this, getString(R.string.importing_folders), "", true, true);
			progress.setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// cancel(false) does not interrupt the thread; the walk stops when scanFolder
					// next checks isCancelled.
					ScanFoldersAsync.this.cancel(false);
				}				
			});
		}
		private void scanFolder(File folder) {
			// Runs on the background thread; the folder name reaches the dialog message through
			// onProgressUpdate.
			publishProgress(folder.getName() + "...");
			File[] files = folder.listFiles();
			// listFiles returns null for a path that is not a directory or cannot be read, which
			// ends this branch.
			if (files == null) {
				return;
			}
			for (File file : files) {
				if(isCancelled()) {
					break;
				}
				if(file.isFile() && SupportedFilesHelper.accept(file.getName())) {
					getBooks().addBook(Uri.fromFile(file), getString(R.string.book_download_title), null); 
				} else if(file.isDirectory() && !file.getName().startsWith(".")) {
					scanFolder(file);
				}
			}
		}
		@Override
		protected String doInBackground(File... folders) {
			// Only the first folder passed to execute is scanned.
			scanFolder(folders[0]);
			return null;
		}
		@Override
		protected void onProgressUpdate(String... progress) {
			this.progress.setMessage(progress[0]);
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A cancelled scan still reloads the grid, so books added before the stop appear.
			loadBooks();
			progress.dismiss();
		}
		@Override
		protected void onPostExecute(String unused) {
			loadBooks();			
			progress.dismiss();
		}
	}

	private void importFolder() {
		OpenFileDialog fileDialog = new OpenFileDialog(this);
		fileDialog.show(this, true);
		fileDialog.setOpenDialogListener(new OpenFileDialog.OpenDialogListener() {
			@Override
			public void onSelectedFile(File selectedFile) {
				// The chosen folder becomes a file Uri here; scanFolder(Uri) turns its path back
				// into a File.
				scanFolder(Uri.fromFile(selectedFile));
			}
		});
	}

	private void addBook() {
		// KitKat and later use the system document picker, and older versions use the in-app file
		// dialog.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			addBookKitKat();
		} else {
			addBookLagecy();
		}		
	}

	protected void addBookLagecy() {
		OpenFileDialog fileDialog = new OpenFileDialog(this);
		fileDialog.show(this, false);
		fileDialog.setOpenDialogListener(new OpenFileDialog.OpenDialogListener() {

			@Override
			public void onSelectedFile(File selectedFile) {
				addBook(Uri.fromFile(selectedFile));
			}
		});


	}

	protected void addBook(Uri uri) {

		getBooks().addBook(uri, getString(R.string.book_download_title), new BookLibraryHelper.BookAddedCallback() {
			@Override
			public void error(String msg) {
				Toast.makeText(BooksActivity.this, msg, Toast.LENGTH_LONG).show();
			}

			@Override
			public void added(Book book) {
				// A book the library reports as added goes straight into the adapter; an error
				// message appears as a long toast.
				mGridAdapter.add(book);
			}
		});
		// processBooks rebuilds the task list from whatever books the adapter holds at this point.
		processBooks();
	}

	/**
	 * Tells onActivityResult that the result comes from the document picker.
	 */
	private static final int READ_REQUEST_CODE = 42;

	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void addBookKitKat() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Any MIME type is offered, while CATEGORY_OPENABLE limits the picker to documents that
		// can be opened as a stream.
		intent.setType("*/*");
		startActivityForResult(intent, READ_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Only an OK result with data adds a book; a cancelled picker returns RESULT_CANCELED and
		// does nothing.
		if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			if (resultData != null) {
				Uri uri = resultData.getData();
				Log.i("TAG", "Uri: " + uri.toString());
				addBook(uri);
			}
		}
	}

	private void scanFolder(Uri aFolder) {
		// Only the Uri path is used, so this expects a file Uri like the one importFolder builds.
		File folder = new File(aFolder.getPath());
		new ScanFoldersAsync().execute(folder);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.book_context, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    super.onContextItemSelected(item);
	    Book book;
	    ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
	    // A long press on a cell supplies AdapterContextMenuInfo with the position. The more
	    // button opens the menu on itself and gives no such info, so selectedBook is used instead.
	    if(menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
	    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    	book = mGridAdapter.getItem(info.position);
	    } else {
	    	book = selectedBook;
	    }
	    if (item.getItemId() == R.id.action_remove_book) {
	        removeBook(book);
	    } else if (item.getItemId() == R.id.action_read_book) {
	    	readBook(book);
	    } else {
	        return false;
	    }
	    return true;
	}

	private void readBook(Book book) {
		// If the book's priority-1 task is pending, the file is passed to highPriority and a
		// cancellable dialog waits, and onProgressUpdate opens the reader later. Otherwise the
		// reader starts at once with the file path.
		if(filesReadProgress.contains(book.getFile())) {
			bookToWait = book;
			asyncProgressTask.highPriority(book.getFile());
			Resources res = getResources();
			mBookProgress = ProgressDialog.show(BooksActivity.this,
					res.getString(R.string.wait), 
					res.getString(R.string.book_processing), true);
			mBookProgress.setCancelable(true);
			mBookProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					mBookProgress.dismiss();
					// Cancelling only forgets the awaited book, so later updates no longer open
					// the reader; the queue itself is not touched.
					bookToWait = null;
				}
			});
		} else {
	    	Intent intent = new Intent(getBaseContext(), ReaderActivity.class);
	    	intent.putExtra(ReaderActivity.FILE, book.getFile());
	    	startActivity(intent);
		}
	}

	private void removeBook(Book book) {
		// The book leaves both the library and the adapter; the adapter change redraws the grid
		// without a full reload.
		getBooks().remove(book);
		mGridAdapter.remove(book);		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.books_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		// The helper handles its own items first; add and import are handled here, and anything
		// else goes to the platform.
		if(!mActivitiesHelper.onOptionsItemSelected(item)) {
			if (item.getItemId() == R.id.action_add_book) {
				addBook();
			} else if (item.getItemId() == R.id.action_import_folder) {
				importFolder();
			} else {
				processed = super.onOptionsItemSelected(item);
			}
		}
		return processed;
	}

	public BookLibraryHelper getBooks() {
		// The helper is looked up again on every call instead of being cached in a field.
		return ObjectsFactory.getBooksHelper(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mActivitiesHelper.onPause(this);
	}
	
	private RequestPermissionActivity.PermissionResponseCallback permissionResponseCallback;
	@Override
	public void setPermissionResponseCallback(RequestPermissionActivity.PermissionResponseCallback callback) {
		this.permissionResponseCallback = callback;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		// Passes the platform's result to the callback most recently set through
		// setPermissionResponseCallback.
		permissionResponseCallback.onRequestPermissionsResult(permissions, grantResults);
	}
	
}
