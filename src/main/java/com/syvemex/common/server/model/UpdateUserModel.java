/*
 * Collects profile changes to send to the server: callers set only the values they change, and
 * UserInfoRepository.updateUserInfo serializes the object with Gson.
 */
package com.syvemex.common.server.model;

/**
 * Profile update payload. The field names match those CreateAccountModel sends.
 */
public class UpdateUserModel {
	private String firstName;
	private String lastName;
	private String phoneNumber;
	private String primaryCarPlate;
	/**
	 * Boxed types let an unset value stay null, and a default Gson leaves null fields out of the
	 * JSON, so values never set are not sent.
	 */
	private Integer primaryCarCategory;
	private Boolean autoPayment;

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setPrimaryCarPlate(String primaryCarPlate) {
		this.primaryCarPlate = primaryCarPlate;
	}

	public void setPrimaryCarCategory(Integer primaryCarCategory) {
		this.primaryCarCategory = primaryCarCategory;
	}

	public void setAutoPayment(Boolean autoPayment) {
		this.autoPayment = autoPayment;
	}
}
