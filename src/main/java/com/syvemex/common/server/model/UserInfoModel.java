/*
 * Holds one user's account profile as the server describes it: identity and contact details,
 * primary car, credit balance and currency, role, language, API key, linked identifiers and push
 * device ids. It is a plain bean with no logic. Every field except autoPayment is private behind a
 * getter and a setter. autoPayment has neither, so code can reach it only as a field.
 */
package com.syvemex.common.server.model;

public class UserInfoModel {
    /**
     * Identifier of the user; copied in and out unchanged.
     */
    private String aspNetUserId;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Primitive flags such as this one default to false, so a reply that omits them reads as
     * unconfirmed, inactive or hidden.
     */
    private boolean emailConfirmed;
    private String phoneNumber;
    private String primaryCarPlate;
    private String primaryCarType;
    /**
     * Category code as CreateAccountModel sends it; 0 means none chosen.
     */
    private int primaryCarCategory;
    /**
     * Public because the dashboard reads the field directly.
     */
    public boolean autoPayment;
    /**
     * Held as a double, so fractional amounts can carry binary rounding; the unit is given
     * separately by creditCurrency.
     */
    private double credit;
    private boolean active;
    private String role;
    private String defaultLanguageCode;
    private String apiKey;
    private boolean showAccessPage;
    /**
     * Set independently of credit, so nothing here keeps the amount and its currency in step.
     */
    private String creditCurrency;
    /**
     * A second user identifier, kept apart from aspNetUserId.
     */
    private String adminAspNetUserId;
    private String facebookId;
    /**
     * Kept as one string even though the name is plural; this class neither splits nor joins ids.
     */
    private String pushDeviceIds;

    public String getAdminAspNetUserId() {
        return adminAspNetUserId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getAspNetUserId() {
        return aspNetUserId;
    }

    public double getCredit() {
        return credit;
    }

    public String getCreditCurrency() {
        return creditCurrency;
    }

    public String getDefaultLanguageCode() {
        return defaultLanguageCode;
    }

    public String getEmail() {
        return email;
    }

    public String getFacebookId() {
        return facebookId;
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

    public String getPrimaryCarPlate() {
        return primaryCarPlate;
    }

    public String getPrimaryCarType() {
        return primaryCarType;
    }

    /**
     * Returns 0 when the category was never set, which means the same as none chosen.
     */
    public int getPrimaryCarCategory() {
        return primaryCarCategory;
    }

    public String getPushDeviceIds() {
        return pushDeviceIds;
    }

    public String getRole() {
        return role;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isEmailConfirmed() {
        return emailConfirmed;
    }

    public boolean isShowAccessPage() {
        return showAccessPage;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setAdminAspNetUserId(String adminAspNetUserId) {
        this.adminAspNetUserId = adminAspNetUserId;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setAspNetUserId(String aspNetUserId) {
        this.aspNetUserId = aspNetUserId;
    }

    public void setCredit(double credit) {
        this.credit = credit;
    }

    public void setCreditCurrency(String creditCurrency) {
        this.creditCurrency = creditCurrency;
    }

    public void setDefaultLanguageCode(String defaultLanguageCode) {
        this.defaultLanguageCode = defaultLanguageCode;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmailConfirmed(boolean emailConfirmed) {
        this.emailConfirmed = emailConfirmed;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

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

    public void setPrimaryCarType(String primaryCarType) {
        this.primaryCarType = primaryCarType;
    }

    public void setPrimaryCarCategory(int primaryCarCategory) {
        this.primaryCarCategory = primaryCarCategory;
    }

    public void setPushDeviceIds(String pushDeviceIds) {
        this.pushDeviceIds = pushDeviceIds;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setShowAccessPage(boolean showAccessPage) {
        this.showAccessPage = showAccessPage;
    }
}
