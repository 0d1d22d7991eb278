package com.syvemex.common.server.model;

/**
 * Reply to an account request. successful defaults to false, so an unset reply reads as a failure.
 */
public class GenericResponseModel {
	private boolean successful;

	/**
	 * Only an explicit true in the reply counts as success.
	 */
	public boolean isSuccessful() {
		return successful;
	}
}
