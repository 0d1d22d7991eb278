package com.syvemex.common.server.model;

/**
 * Reply to an exit; message carries the server's text when the exit failed.
 */
public class ExitResponseModel {
	/**
	 * Defaults to false, so a reply without the flag reads as a failed exit.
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
