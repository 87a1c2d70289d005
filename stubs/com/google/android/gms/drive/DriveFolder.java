// Stand-in for Google Play services' com.google.android.gms.drive.DriveFolder (not served
// anywhere); only what GoogleSyncHelper uses.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A directory under the app folder. Titles are file names, so unlike Drive a folder holds one
 * child per title: creating a file over an existing title replaces it, and creating a folder whose
 * title exists as a folder returns that folder.
 */
public class DriveFolder extends DriveResource {
	DriveFolder(File file) {
		super(file);
	}

	/**
	 * Lists the children sorted by title; a missing folder lists none.
	 */
	public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
		List<Metadata> list = new ArrayList<Metadata>();
		File[] children = file.listFiles();
		if (children != null) {
			Arrays.sort(children);
			for (File c : children) {
				list.add(new Metadata(c));
			}
		}
		return new PendingResult<DriveApi.MetadataBufferResult>(new DriveApi.MetadataBufferResult(new MetadataBuffer(list)));
	}

	/**
	 * Writes the contents to a file with the change set's title; getDriveFile() is null on failure.
	 */
	public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
		File f = new File(file, changeSet.getTitle());
		boolean written = contents.writeTo(f).isSuccess();
		return new PendingResult<DriveFileResult>(new DriveFileResult(written ? new DriveFile(f) : null));
	}

	/**
	 * Makes a directory with the change set's title; getDriveFolder() is null on failure.
	 */
	public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
		File f = new File(file, changeSet.getTitle());
		boolean made = f.mkdir() || f.isDirectory();
		return new PendingResult<DriveFolderResult>(new DriveFolderResult(made ? new DriveFolder(f) : null));
	}

	public static class DriveFileResult {
		private final DriveFile file;

		DriveFileResult(DriveFile file) {
			this.file = file;
		}

		public DriveFile getDriveFile() {
			return file;
		}
	}

	public static class DriveFolderResult {
		private final DriveFolder folder;

		DriveFolderResult(DriveFolder folder) {
			this.folder = folder;
		}

		public DriveFolder getDriveFolder() {
			return folder;
		}
	}
}
