// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served
// anywhere); only what the app's callers use.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/**
 * The outcome of a failed connection. The stand-in never holds a resolution intent, so
 * hasResolution() is false and startResolutionForResult starts nothing.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
	}
}
