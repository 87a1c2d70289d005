// Stand-in for Google Play services' com.google.android.gms.drive.DriveContents (not served
// anywhere); only what GoogleSyncHelper uses.
package com.google.android.gms.drive;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Read-only contents stream the file itself. Write-only contents go to a temporary file in the
 * context's cache folder, reached through getOutputStream() or getParcelFileDescriptor() (both
 * write to the same descriptor), and replace the file's bytes on commit.
 */
public class DriveContents {
	private final File target;
	private final InputStream in;
	private final File temp;
	private final ParcelFileDescriptor pfd;
	private final OutputStream out;

	private DriveContents(File target, InputStream in, File temp, ParcelFileDescriptor pfd) {
		this.target = target;
		this.in = in;
		this.temp = temp;
		this.pfd = pfd;
		this.out = pfd == null ? null : new FileOutputStream(pfd.getFileDescriptor());
	}

	/**
	 * Target null means contents for a file not created yet.
	 */
	static DriveApi.DriveContentsResult open(Context context, File target, int mode) {
		try {
			if (mode == DriveFile.MODE_READ_ONLY) {
				return new DriveApi.DriveContentsResult(DriveApi.SUCCESS, new DriveContents(target, new FileInputStream(target), null, null));
			}
			if (target != null && !target.isFile()) {
				return new DriveApi.DriveContentsResult(DriveApi.error("no such file: " + target), null);
			}
			File temp = File.createTempFile("drive", ".tmp", context.getCacheDir());
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE);
			return new DriveApi.DriveContentsResult(DriveApi.SUCCESS, new DriveContents(target, null, temp, pfd));
		} catch (IOException e) {
			return new DriveApi.DriveContentsResult(DriveApi.error(e.toString()), null);
		}
	}

	/**
	 * Null unless opened read-only.
	 */
	public InputStream getInputStream() {
		return in;
	}

	/**
	 * Null when opened read-only.
	 */
	public OutputStream getOutputStream() {
		return out;
	}

	/**
	 * Null when opened read-only.
	 */
	public ParcelFileDescriptor getParcelFileDescriptor() {
		return pfd;
	}

	public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet) {
		return commit(client, changeSet, null);
	}

	/**
	 * Writes the bytes to the file. The folder keeps only titles and sizes, so the change set is not
	 * applied, and there is no other copy to conflict with, so the options change nothing.
	 */
	public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet, ExecutionOptions options) {
		if (target == null) {
			return new PendingResult<Status>(DriveApi.error("new contents are written by DriveFolder.createFile"));
		}
		return new PendingResult<Status>(writeTo(target));
	}

	/**
	 * Closes the writing side and copies the written bytes to f; the contents are used up after.
	 */
	Status writeTo(File f) {
		if (temp == null) {
			return DriveApi.error("contents opened read-only");
		}
		try {
			// out shares the descriptor, so closing it closes the descriptor too.
			out.close();
			InputStream is = new FileInputStream(temp);
			OutputStream os = new FileOutputStream(f);
			try {
				byte[] buff = new byte[8192];
				int r;
				while ((r = is.read(buff)) > 0) {
					os.write(buff, 0, r);
				}
			} finally {
				is.close();
				os.close();
			}
			temp.delete();
			return DriveApi.SUCCESS;
		} catch (IOException e) {
			return DriveApi.error(e.toString());
		}
	}
}
