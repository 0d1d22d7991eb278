package com.syvemex.common.server.model;

/**
 * Request to change the password of a signed-in account.
 */
public class ChangePasswordModel {
	private String email;
	private String oldPassword;
	private String newPassword;

	/**
	 * All three are stored as given; nothing here checks that they are non-empty or that the
	 * passwords differ.
	 */
	public ChangePasswordModel(String email, String oldPassword, String newPassword) {
		this.email = email;
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
	}
}
