// Stand-in for Google Play services' com.google.android.gms.common.api.Status (not served
// anywhere).
package com.google.android.gms.common.api;

/**
 * Status code 0 is success; the Drive stand-in reports failures with 13 (ERROR) and a message.
 */
public class Status {
	private final int statusCode;
	private final String statusMessage;

	public Status(int statusCode, String statusMessage) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

	public boolean isSuccess() {
		return statusCode <= 0;
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
	}
}
