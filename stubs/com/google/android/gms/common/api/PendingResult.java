// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult (not served
// anywhere); only await(), the one member the app calls.
package com.google.android.gms.common.api;

/**
 * The stand-in does its work when the call that returns this is made, so await() returns the
 * result at once.
 */
public class PendingResult<R> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public R await() {
		return result;
	}
}
