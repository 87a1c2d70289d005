// Stand-in for Google Play services' com.google.android.gms.drive.DriveId (not served anywhere).
package com.google.android.gms.drive;

import java.io.File;

/**
 * Identifies a resource by its path under the app folder.
 */
public class DriveId {
	final File file;

	DriveId(File file) {
		this.file = file;
	}
}
