// Stand-in for Google Play services' com.google.android.gms.drive.DriveFile (not served
// anywhere); only what GoogleSyncHelper uses.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.File;

/**
 * A file under the app folder.
 */
public class DriveFile extends DriveResource {
	public static final int MODE_READ_ONLY = 268435456;
	public static final int MODE_WRITE_ONLY = 536870912;

	DriveFile(File file) {
		super(file);
	}

	/**
	 * MODE_READ_ONLY reads the file as it is now. MODE_WRITE_ONLY gives empty contents whose bytes
	 * replace the file on commit. The listener is never called.
	 */
	public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
		return new PendingResult<DriveApi.DriveContentsResult>(DriveContents.open(client.getContext(), file, mode));
	}

	public interface DownloadProgressListener {
		void onProgress(long bytesDownloaded, long bytesExpected);
	}
}
