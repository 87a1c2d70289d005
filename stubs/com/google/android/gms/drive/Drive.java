// Stand-in for Google Play services' com.google.android.gms.drive.Drive (not served anywhere).
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.io.File;

/**
 * The Drive app folder is the device folder getAppFolderDir(context), i.e.
 * getFilesDir()/drive-appfolder of the context given to GoogleApiClient.Builder. A Drive folder is
 * a directory there, a Drive file a file, and a title the file name. A test can fill that folder
 * as another device would.
 */
public final class Drive {
	public static final Api API = new Api("Drive.API");
	public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
	public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
	public static final DriveApi DriveApi = new DriveApi();

	private Drive() {
	}

	public static File getAppFolderDir(Context context) {
		return new File(context.getFilesDir(), "drive-appfolder");
	}
}
