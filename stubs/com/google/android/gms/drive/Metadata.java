// Stand-in for Google Play services' com.google.android.gms.drive.Metadata (not served anywhere);
// only what GoogleSyncHelper uses.
package com.google.android.gms.drive;

import java.io.File;

/**
 * Title, kind and size of a resource as they were when it was listed or looked up.
 */
public class Metadata {
	private final File file;
	private final boolean folder;
	private final long fileSize;

	Metadata(File file) {
		this.file = file;
		this.folder = file.isDirectory();
		this.fileSize = folder ? 0 : file.length();
	}

	public String getTitle() {
		return file.getName();
	}

	public DriveId getDriveId() {
		return new DriveId(file);
	}

	public boolean isFolder() {
		return folder;
	}

	public long getFileSize() {
		return fileSize;
	}
}
