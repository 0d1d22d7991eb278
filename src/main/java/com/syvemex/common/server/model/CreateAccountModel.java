/*
 * Carries the data for creating an account: a user name, a password, a primary car plate and
 * category, a reCaptcha string, an auto-payment flag, a language code and a source-client number.
 * The constructor fills every field except sourceClient and also copies the user name into email.
 */
package com.syvemex.common.server.model;

public class CreateAccountModel {
	/**
	 * Starts at 1 and is not a constructor parameter, so it changes only through setSourceClient.
	 */
	private Integer sourceClient = 1;
	private String userName;
	private String email;
	private String password;
	private String primaryCarPlate;
	/**
	 * primaryCarCategory and autoPayment are boxed and may be null; unboxing a null into an int or
	 * boolean throws NullPointerException.
	 */
	private Integer primaryCarCategory;
	private String reCaptcha;
	private Boolean autoPayment;
	private String defaultLanguageCode;
	public CreateAccountModel(String userName,
	String password,
	String primaryCarPlate,
	Integer primaryCarCategory,
	String reCaptcha,
	Boolean autoPayment,
	String defaultLanguageCode){
		this.userName = userName;
		// email starts equal to userName, but the two are separate fields afterwards, so
		// setUserName does not update email and setEmail does not update userName.
		this.email = userName;
		this.password = password;
		this.primaryCarPlate = primaryCarPlate;
		this.primaryCarCategory = primaryCarCategory;
		this.reCaptcha = reCaptcha;
		this.autoPayment = autoPayment;
		this.defaultLanguageCode = defaultLanguageCode;
	}
	public Boolean getAutoPayment() {
		return autoPayment;
	}
	
	public String getDefaultLanguageCode() {
		return defaultLanguageCode;
	}
	public String getEmail() {
		return email;
	}
	public String getPassword() {
		return password;
	}
	public Integer getPrimaryCarCategory() {
		return primaryCarCategory;
	}
	public String getPrimaryCarPlate() {
		return primaryCarPlate;
	}
	public String getReCaptcha() {
		return reCaptcha;
	}
	public Integer getSourceClient() {
		return sourceClient;
	}
	public String getUserName() {
		return userName;
	}
	public void setAutoPayment(Boolean autoPayment) {
		this.autoPayment = autoPayment;
	}
	public void setDefaultLanguageCode(String defaultLanguageCode) {
		this.defaultLanguageCode = defaultLanguageCode;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setPrimaryCarCategory(Integer primaryCarCategory) {
		this.primaryCarCategory = primaryCarCategory;
	}
	public void setPrimaryCarPlate(String primaryCarPlate) {
		this.primaryCarPlate = primaryCarPlate;
	}
	public void setReCaptcha(String reCaptcha) {
		this.reCaptcha = reCaptcha;
	}
	public void setSourceClient(Integer sourceClient) {
		this.sourceClient = sourceClient;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
}
