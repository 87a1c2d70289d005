// Stand-in for Google Play services' com.google.android.gms.common.api.Api (not served anywhere).
package com.google.android.gms.common.api;

/**
 * Names an API added to a GoogleApiClient, e.g. Drive.API.
 */
public class Api {
	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
