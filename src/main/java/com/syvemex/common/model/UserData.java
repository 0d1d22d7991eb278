package com.syvemex.common.model;

import com.syvemex.common.server.model.UserInfoModel;

/**
 * Profile values the profile screens edit. Fields are public because the screens write them
 * directly.
 */
public class UserData {
	public String firstName;
	public String lastName;
	public String phoneNumber;
	public String carPlate;
	/**
	 * 0 means no category has been chosen.
	 */
	public int carCategory;
	public boolean autoPayment;

	/**
	 * A null model leaves every field unset.
	 */
	public UserData(UserInfoModel userInfo) {
		if (userInfo != null) {
			this.firstName = userInfo.getFirstName();
			this.lastName = userInfo.getLastName();
			this.phoneNumber = userInfo.getPhoneNumber();
			this.carPlate = userInfo.getPrimaryCarPlate();
			this.carCategory = userInfo.getPrimaryCarCategory();
			this.autoPayment = userInfo.autoPayment;
		}
	}

	/**
	 * Values are stored as given, nulls included; carCategory is not range-checked.
	 */
	public UserData(String firstName, String lastName, String phoneNumber, String carPlate,
			int carCategory, boolean autoPayment) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.phoneNumber = phoneNumber;
		this.carPlate = carPlate;
		this.carCategory = carCategory;
		this.autoPayment = autoPayment;
	}

	/**
	 * First and last name joined by a space; a missing part is left out.
	 */
	public String getDisplayName() {
		// Examples: ("Ann", "Lee") gives "Ann Lee", (null, "Lee") gives "Lee", (null, null) gives
		// "". Empty strings count as present: ("Ann", "") gives "Ann " with a trailing space.
		StringBuilder name = new StringBuilder();
		if (firstName != null)
			name.append(firstName);
		if (lastName != null) {
			if (name.length() > 0)
				name.append(' ');
			name.append(lastName);
		}
		return name.toString();
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getCarPlate() {
		return carPlate;
	}

	public int getCarCategory() {
		return carCategory;
	}

	public boolean isAutoPayment() {
		return autoPayment;
	}
}
