/*
 * A contract for screens that pass permission results to one registered callback, with a shared
 * request code.
 */
package com.priterel.tools;

public interface RequestPermissionActivity {
	
	public interface PermissionResponseCallback {
		
		public void onRequestPermissionsResult(String[] permissions, int[] grantResults);
	}
	int PERMEATION_REQUEST_ID = 8;

	
	void setPermissionResponseCallback(PermissionResponseCallback callback);
}
