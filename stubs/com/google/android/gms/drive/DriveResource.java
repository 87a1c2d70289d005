// Stand-in for Google Play services' com.google.android.gms.drive.DriveResource (not served
// anywhere); only what GoogleSyncHelper uses.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

/**
 * A file or directory under the app folder.
 */
public class DriveResource {
	final File file;

	DriveResource(File file) {
		this.file = file;
	}

	/**
	 * Deletes the resource, and a folder with everything in it.
	 */
	public PendingResult<Status> delete(GoogleApiClient client) {
		boolean deleted = deleteAll(file);
		return new PendingResult<Status>(deleted ? DriveApi.SUCCESS : DriveApi.error("cannot delete " + file));
	}

	private static boolean deleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteAll(c);
			}
		}
		return f.delete();
	}

	/**
	 * Reads the metadata now; it is null when the resource does not exist.
	 */
	public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
		return new PendingResult<MetadataResult>(new MetadataResult(file.exists() ? new Metadata(file) : null));
	}

	public static class MetadataResult {
		private final Metadata metadata;

		MetadataResult(Metadata metadata) {
			this.metadata = metadata;
		}

		public Metadata getMetadata() {
			return metadata;
		}
	}
}
