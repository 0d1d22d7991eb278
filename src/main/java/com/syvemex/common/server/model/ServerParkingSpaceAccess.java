/*
 * Holds one parking-space access as public fields, each with a plain getter and setter: the
 * booking window and price as text, the access group, car plates, cancellation and access flags, a
 * password token and flag, company and facility details, and the client email. Gate details are
 * kept in gateAccessRecords, a list of ServerGateAccess, so one access can list several gates,
 * whereas ClientParkingSpaceAccess holds a single gate's fields and Date times. Values pass
 * through the accessors unchanged, and the list accessors return the list objects themselves.
 */
package com.syvemex.common.server.model;

import java.util.List;

public class ServerParkingSpaceAccess {
	public int getAccessGroupId() {
		return accessGroupId;
	}
	/**
	 * Returns the stored list itself, so a caller's changes to it show in this object; the same
	 * holds for getGateAccessRecords.
	 */
	public List<String> getCarPlates() {
		return carPlates;
	}
	public String getClientEmail() {
		return clientEmail;
	}
	public String getCompanyLogoUrl() {
		return companyLogoUrl;
	}
	public String getCompanyName() {
		return companyName;
	}
	public String getDestinationDescription() {
		return destinationDescription;
	}
	public String getDestinationInfo() {
		return destinationInfo;
	}
	public String getEndTime() {
		return endTime;
	}
	public String getFacilityAddress() {
		return facilityAddress;
	}
	public String getFacilityName() {
		return facilityName;
	}
	public List<ServerGateAccess> getGateAccessRecords() {
		return gateAccessRecords;
	}
	public String getGrantLabel() {
		return grantLabel;
	}
	public String getPasswordToken() {
		return passwordToken;
	}
	public String getReservationCode() {
		return reservationCode;
	}
	public String getStartTime() {
		return startTime;
	}
	public String getSupportPhone() {
		return supportPhone;
	}
	public String getTotalPrice() {
		return totalPrice;
	}
	public int getType() {
		return type;
	}
	public boolean isAllowMultipleEntrances() {
		return allowMultipleEntrances;
	}
	public boolean isCancelled() {
		return cancelled;
	}
	public boolean isEnforceQrCodeScan() {
		return enforceQrCodeScan;
	}
	public boolean isObserveAvailability() {
		return observeAvailability;
	}
	/**
	 * The accessor pair isPasswordSet and setPasswordSet follows the JavaBeans form for a property
	 * called passwordSet, while the field is named isPasswordSet. isSingleAccess works the same
	 * way, so tools that read fields and tools that read accessors see different names.
	 */
	public boolean isPasswordSet() {
		return isPasswordSet;
	}
	public boolean isSingleAccess() {
		return isSingleAccess;
	}
	public void setAccessGroupId(int accessGroupId) {
		this.accessGroupId = accessGroupId;
	}
	public void setAllowMultipleEntrances(boolean allowMultipleEntrances) {
		this.allowMultipleEntrances = allowMultipleEntrances;
	}
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	/**
	 * Stores the caller's list reference as given, which may be null.
	 */
	public void setCarPlates(List<String> carPlates) {
		this.carPlates = carPlates;
	}
	public void setClientEmail(String clientEmail) {
		this.clientEmail = clientEmail;
	}
	public void setCompanyLogoUrl(String companyLogoUrl) {
		this.companyLogoUrl = companyLogoUrl;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public void setDestinationDescription(String destinationDescription) {
		this.destinationDescription = destinationDescription;
	}
	public void setDestinationInfo(String destinationInfo) {
		this.destinationInfo = destinationInfo;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public void setEnforceQrCodeScan(boolean enforceQrCodeScan) {
		this.enforceQrCodeScan = enforceQrCodeScan;
	}
	public void setFacilityAddress(String facilityAddress) {
		this.facilityAddress = facilityAddress;
	}
	public void setFacilityName(String facilityName) {
		this.facilityName = facilityName;
	}
	public void setGateAccessRecords(List<ServerGateAccess> gateAccessRecords) {
		this.gateAccessRecords = gateAccessRecords;
	}
	public void setGrantLabel(String grantLabel) {
		this.grantLabel = grantLabel;
	}
	public void setObserveAvailability(boolean observeAvailability) {
		this.observeAvailability = observeAvailability;
	}
	public void setPasswordSet(boolean isPasswordSet) {
		this.isPasswordSet = isPasswordSet;
	}
	public void setPasswordToken(String passwordToken) {
		this.passwordToken = passwordToken;
	}
	public void setReservationCode(String reservationCode) {
		this.reservationCode = reservationCode;
	}
	public void setSingleAccess(boolean isSingleAccess) {
		this.isSingleAccess = isSingleAccess;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public void setSupportPhone(String supportPhone) {
		this.supportPhone = supportPhone;
	}
	public void setTotalPrice(String totalPrice) {
		this.totalPrice = totalPrice;
	}
	public void setType(int type) {
		this.type = type;
	}
	/**
	 * Times are text here, unlike the Date fields of ClientParkingSpaceAccess, and nothing in this
	 * class parses them.
	 */
	public String startTime, endTime;
	public String totalPrice, destinationInfo, destinationDescription, reservationCode, passwordToken;
	public int accessGroupId;
	/**
	 * All of these flags default to false.
	 */
	public boolean observeAvailability, allowMultipleEntrances, cancelled, isSingleAccess, enforceQrCodeScan;
	public boolean isPasswordSet;
	/**
	 * Both lists are null until set.
	 */
	public List<String> carPlates;
	public List<ServerGateAccess> gateAccessRecords;
	/**
	 * type is a plain int code that this class gives no meaning.
	 */
	public int type;
	public String facilityName, companyLogoUrl, companyName, facilityAddress, supportPhone, grantLabel;
	public String clientEmail;
}
