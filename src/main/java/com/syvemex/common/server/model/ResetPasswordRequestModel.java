package com.syvemex.common.server.model;

/**
 * Request to set a password with a token issued by the server.
 */
public class ResetPasswordRequestModel {
	private String email;
	private String newPassword;
	private String passwordToken;

	/**
	 * All three are stored as given, nulls included; the token is not checked here.
	 */
	public ResetPasswordRequestModel(String email, String newPassword, String passwordToken) {
		this.email = email;
		this.newPassword = newPassword;
		this.passwordToken = passwordToken;
	}
}
