/*
 * A builder for a dialog that lists one storage folder at a time and reports a chosen file, or in
 * folder mode the shown folder, to an OpenDialogListener. show(activity, folderMode) adds the OK
 * button if needed, sets the title and checks READ_EXTERNAL_STORAGE. With the permission it fills
 * the list through setCurrentPath and shows the dialog; without it, it asks for the permission and
 * leaves a callback on the activity that does the same once the permission is granted. The files
 * list is shared by the click listener and the adapter, so a row's position indexes it directly.
 */
package com.priterel.tools;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists a folder: folders open on tap, ".." goes up, a file is chosen on tap; in folder mode the
 * shown folder is chosen with OK.
 */
public class OpenFileDialog extends AlertDialog.Builder {

	/**
	 * Receives a tapped file, or in folder mode the folder shown when OK is pressed.
	 */
	public interface OpenDialogListener {
		void onSelectedFile(File file);
	}

	/**
	 * Starts at the external storage root. setCurrentPath changes it; the OK button and the
	 * adapter's ".." check read it.
	 */
	protected String currentPath = Environment.getExternalStorageDirectory().getPath();
	/**
	 * The adapter's backing list, in row order, with the parent folder first when there is one.
	 */
	protected List<File> files = new ArrayList<File>();
	protected ListView listView;
	private OpenDialogListener listener;
	/**
	 * Set by show(), so that a file tap can dismiss the dialog and setCurrentPath can retitle it.
	 */
	private AlertDialog dialog;

	public OpenFileDialog(Context context) {
		super(context);
		listView = new ListView(context);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = files.get(position);
				if (file.isDirectory()) {
					// A folder tap, including the ".." row, replaces the listing in place and
					// leaves the dialog open.
					setCurrentPath(file.getPath());
				} else {
					if (listener != null) {
						listener.onSelectedFile(file);
					}
					dialog.dismiss();
				}
			}
		});
		setView(listView);
		setNegativeButton(android.R.string.cancel, null);
	}

	public OpenFileDialog setOpenDialogListener(OpenDialogListener listener) {
		this.listener = listener;
		return this;
	}

	public OpenFileDialog setCurrentPath(String path) {
		currentPath = path;
		files.clear();
		// The root has no parent, so its listing starts with its own entries and has no ".." row.
		File parent = new File(path).getParentFile();
		if (parent != null) {
			files.add(parent);
		}
		files.addAll(getFiles(path));
		// A new adapter is set on every change of folder, so the rows always match the rebuilt
		// list.
		listView.setAdapter(new FileAdapter(getContext(), files));
		// Before show() there is no dialog yet, and show() sets the title through the builder
		// instead.
		if (dialog != null) {
			dialog.setTitle(currentPath);
		}
		return this;
	}

	public void show(RequestPermissionActivity activity, boolean folderMode) {
		// OK is added only in folder mode; in file mode only a tap on a file selects anything.
		if (folderMode) {
			setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					if (listener != null) {
						listener.onSelectedFile(new File(currentPath));
					}
				}
			});
		}
		setTitle(currentPath);
		// When the permission is missing nothing is shown here; the callback registered below
		// shows the dialog after the permission is granted.
		if (checkForPermissionAndRequestIfNeeded(activity)) {
			setCurrentPath(currentPath);
			show();
		}
	}

	@Override
	public AlertDialog show() {
		dialog = super.show();
		return dialog;
	}

	protected boolean checkForPermissionAndRequestIfNeeded(final RequestPermissionActivity activity) {
		boolean hasPermission = ContextCompat.checkSelfPermission(getContext(),
				Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		// The activity is cast to Activity for the request, so it must be both an Activity and a
		// RequestPermissionActivity.
		if (!hasPermission) {
			ActivityCompat.requestPermissions((Activity) activity,
					new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 7);
			activity.setPermissionResponseCallback(new RequestPermissionActivity.PermissionResponseCallback() {
				@Override
				public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
					// Only the first result is checked, because only one permission is asked for.
					// A refusal leaves the dialog unshown.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setCurrentPath(currentPath);
						show();
					}
				}
			});
		}
		return hasPermission;
	}

	/**
	 * The visible folders and files of path, folders first, each group by name.
	 */
	protected List<File> getFiles(String path) {
		List<File> list = new ArrayList<File>();
		// listFiles returns null for an unreadable path or a non-folder, and the list then stays
		// empty.
		File[] all = new File(path).listFiles();
		if (all != null) {
			for (File file : all) {
				if (!file.getName().startsWith(".")) {
					list.add(file);
				}
			}
		}
		Collections.sort(list, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				// Folders sort before files. Within each group names compare ignoring case, so
				// "deep" comes first, then "notes.txt", then "one.fb2".
				if (lhs.isDirectory() != rhs.isDirectory()) {
					return lhs.isDirectory() ? -1 : 1;
				}
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		return list;
	}

	protected void setText(TextView view, File file) {
		view.setText(file.getName());
	}

	protected class FileAdapter extends ArrayAdapter<File> {

		public FileAdapter(Context context, List<File> files) {
			super(context, android.R.layout.simple_list_item_1, files);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) super.getView(position, convertView, parent);
			File file = getItem(position);
			// The ".." row is found by comparing each file with currentPath's parent, not by its
			// position.
			if (file.equals(new File(currentPath).getParentFile())) {
				view.setText("..");
			} else {
				setText(view, file);
			}
			return view;
		}
	}
}
