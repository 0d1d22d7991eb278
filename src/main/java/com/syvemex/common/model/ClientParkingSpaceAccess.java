/*
 * Collects what a client needs about one parking-space access: company and facility details, the
 * booking window and price, access flags, and the details of one gate with its tokens, QR code and
 * Wi-Fi credentials. Booking and facility fields are set one at a time through setters or the
 * public fields, while populateFromGateAccess fills the gate fields in one call from a
 * ClientGateAccess. clone returns a shallow field-by-field copy. Calling populateFromGateAccess on
 * a copy leaves the original alone, because every field it writes is a String, double or int that
 * is replaced rather than changed in place.
 */
package com.syvemex.common.model;

import java.util.Date;

public class ClientParkingSpaceAccess implements Cloneable {

	public int gateId; // gate id
	public String gateLabel; // gate label
	public String clientEmail; // client email
	public String companyName; // companyname
	public String facilityName;
	public String companyLogoUrl;
	public String supportPhone;
	public String gateColor;
	public String grantLabel;
	public String destinationInfo;
	public String destinationDescription;
	public String facilityAddress;
	/**
	 * The price is kept as text, so this class does no arithmetic, rounding or currency handling
	 * on it.
	 */
	public String totalPrice;
	public String reservationCode;
	/**
	 * passwordToken is not touched by populateFromGateAccess and keeps whatever was set before.
	 */
	public String passwordToken;
	/**
	 * Both default to false; cancelled has a setter but no getter here, so it is read through the
	 * field.
	 */
	public boolean singleAccess, cancelled;
	public String closeGateToken, wiFiSSID, wiFiPassword;
	/**
	 * The setters store the caller's Date object itself, so a later setTime on that object changes
	 * this record, and a clone shares the same Date objects with its source.
	 */
	public Date startTime, endTime;
	/**
	 * Both default to 0.0; populateFromGateAccess overwrites them with the gate's coordinates.
	 */
	public double latitude, longitude;
	/**
	 * Defaults to false and is not set by populateFromGateAccess.
	 */
	public boolean enforceQrCodeScan;
	/*
	 * ClientGateAccess representation
	 */
	public String message;
	public String qrCode;
	public String openGateToken;
	public String operationSuccessfulToken;

	public void setCompanyLogoUrl(String companyLogoUrl) {
		this.companyLogoUrl = companyLogoUrl;
	}

	public void setFacilityName(String facilityName) {
		this.facilityName = facilityName;
	}

	public void setTotalPrice(String totalPrice) {
		this.totalPrice = totalPrice;
	}

	public void setGrantLabel(String grantLabel) {
		this.grantLabel = grantLabel;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public void setSingleAccess(boolean singleAccess) {
		this.singleAccess = singleAccess;
	}

	public void setFacilityAddress(String facilityAddress) {
		this.facilityAddress = facilityAddress;
	}

	public void setDestinationDescription(String destinationDescription) {
		this.destinationDescription = destinationDescription;
	}

	public void setClientEmail(String clientEmail) {
		this.clientEmail = clientEmail;
	}

	public void setGateId(int gateId) {
		this.gateId = gateId;
	}

	public void setGateLabel(String gateLabel) {
		this.gateLabel = gateLabel;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setCloseGateToken(String closeGateToken) {
		this.closeGateToken = closeGateToken;
	}

	public void setWiFiPassword(String wiFiPassword) {
		this.wiFiPassword = wiFiPassword;
	}

	public void setOperationSuccessfulToken(String operationSuccessfulToken) {
		this.operationSuccessfulToken = operationSuccessfulToken;
	}

	public void setReservationCode(String reservationCode) {
		this.reservationCode = reservationCode;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setDestinationInfo(String destinationInfo) {
		this.destinationInfo = destinationInfo;
	}

	public void setOpenGateToken(String openGateToken) {
		this.openGateToken = openGateToken;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}

	/**
	 * Copies the gate-level fields from accessResponse and overwrites any existing values, nulls
	 * included. type, clientEmail and tokenUsed are not copied. A null accessResponse throws
	 * NullPointerException before anything is changed.
	 */
	public void populateFromGateAccess(ClientGateAccess accessResponse) {
		// Each call sets one field on its own, so the steps can be reordered without changing the
		// result.
		setReservationCode(accessResponse.getReservationCode());
		setLatitude(accessResponse.getLatitude());
		setLongitude(accessResponse.getLongitude());
		setCloseGateToken(accessResponse.getCloseGateToken());
		setWiFiSSID(accessResponse.getWiFiSSID());
		setWiFiPassword(accessResponse.getWiFiPassword());
		setQrCode(accessResponse.getQrCode());
		setOpenGateToken(accessResponse.getOpenGateToken());
		setMessage(accessResponse.getMessage());
		setOperationSuccessfulToken(accessResponse.getOperationSuccessfulToken());
		// This is an int copy, so a ClientGateAccess whose gateId was never set yields 0 here.
		setGateId(accessResponse.getGateId());
		setGateLabel(accessResponse.getGateLabel());
		setGateColor(accessResponse.getGateColor());
	}

	public String getPasswordToken() {
		return passwordToken;
	}

	public String getWiFiSSID() {
		return wiFiSSID;
	}

	/**
	 * Because the class implements Cloneable, Object.clone copies it instead of throwing, though
	 * callers must still handle the declared CloneNotSupportedException and cast the Object
	 * result.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {

		// This makes a shallow copy: String and Date references are shared, and primitives are
		// copied.
		return super.clone();
	}

	public String getFacilityName() {
		return facilityName;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public Date getEndTime() {
		return endTime;
	}

	public String getFacilityAddress() {
		return facilityAddress;
	}

	public String getDestinationDescription() {
		return destinationDescription;
	}

	public String getClientEmail() {
		return clientEmail;
	}

	public int getGateId() {
		return gateId;
	}

	public String getGateLabel() {
		return gateLabel;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getSupportPhone() {
		return supportPhone;
	}

	public void setSupportPhone(String supportPhone) {
		this.supportPhone = supportPhone;
	}

	public String getGateColor() {
		return gateColor;
	}

	public void setGateColor(String gateColor) {
		this.gateColor = gateColor;
	}

	public String getGrantLabel() {
		return grantLabel;
	}

	public boolean isEnforceQrCodeScan() {
		return enforceQrCodeScan;
	}

	public String getCloseGateToken() {
		return closeGateToken;
	}

	public String getWiFiPassword() {
		return wiFiPassword;
	}

	public String getOperationSuccessfulToken() {
		return operationSuccessfulToken;
	}

	public String getReservationCode() {
		return reservationCode;
	}

	public Date getStartTime() {
		return startTime;
	}

	public String getDestinationInfo() {
		return destinationInfo;
	}

	public String getOpenGateToken() {
		return openGateToken;
	}

	public String getQrCode() {
		return qrCode;
	}

	public boolean isSingleAccess() {
		return singleAccess;
	}

	public void setEnforceQrCodeScan(boolean enforceQrCodeScan) {
		this.enforceQrCodeScan = enforceQrCodeScan;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public void setPasswordToken(String passwordToken) {
		this.passwordToken = passwordToken;
	}

	public void setWiFiSSID(String wiFiSSID) {
		this.wiFiSSID = wiFiSSID;
	}
}
