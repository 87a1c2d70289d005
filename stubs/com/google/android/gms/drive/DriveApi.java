// Stand-in for Google Play services' com.google.android.gms.drive.DriveApi (not served anywhere);
// only what GoogleSyncHelper uses.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Entry point reached as Drive.DriveApi. Resources are directories and files under
 * Drive.getAppFolderDir.
 */
public class DriveApi {
	static final Status SUCCESS = new Status(0, null);

	DriveApi() {
	}

	static Status error(String message) {
		return new Status(13, message);
	}

	public DriveFolder getAppFolder(GoogleApiClient client) {
		DriveFolder folder = new DriveFolder(Drive.getAppFolderDir(client.getContext()));
		folder.file.mkdirs();
		return folder;
	}

	public DriveFolder getFolder(GoogleApiClient client, DriveId id) {
		return new DriveFolder(id.file);
	}

	public DriveFile getFile(GoogleApiClient client, DriveId id) {
		return new DriveFile(id.file);
	}

	/**
	 * Contents for a file not yet created; DriveFolder.createFile writes them.
	 */
	public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
		return new PendingResult<DriveContentsResult>(DriveContents.open(client.getContext(), null, DriveFile.MODE_WRITE_ONLY));
	}

	public static class MetadataBufferResult {
		private final MetadataBuffer buffer;

		MetadataBufferResult(MetadataBuffer buffer) {
			this.buffer = buffer;
		}

		public MetadataBuffer getMetadataBuffer() {
			return buffer;
		}

		/**
		 * Empties the buffer; Metadata taken from it stay usable.
		 */
		public void release() {
			buffer.release();
		}
	}

	/**
	 * On failure the status says why and getDriveContents() is null.
	 */
	public static class DriveContentsResult {
		private final Status status;
		private final DriveContents contents;

		DriveContentsResult(Status status, DriveContents contents) {
			this.status = status;
			this.contents = contents;
		}

		public Status getStatus() {
			return status;
		}

		public DriveContents getDriveContents() {
			return contents;
		}
	}
}
