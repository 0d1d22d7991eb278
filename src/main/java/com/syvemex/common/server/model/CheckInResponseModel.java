package com.syvemex.common.server.model;

/**
 * Reply to a check-in; message carries the server's text when the check-in failed.
 */
public class CheckInResponseModel {
	/**
	 * Defaults to false, so a reply without the flag reads as a failed check-in.
	 */
	private boolean successful;
	private String message;

	public boolean isSuccessful() {
		return successful;
	}

	public String getMessage() {
		return message;
	}
}
