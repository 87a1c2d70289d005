// Stand-in for Google Play services' com.google.android.gms.common.api.Scope (not served
// anywhere).
package com.google.android.gms.common.api;

/**
 * An OAuth scope URI, e.g. Drive.SCOPE_FILE.
 */
public class Scope {
	private final String scopeUri;

	public Scope(String scopeUri) {
		this.scopeUri = scopeUri;
	}

	@Override
	public String toString() {
		return scopeUri;
	}
}
