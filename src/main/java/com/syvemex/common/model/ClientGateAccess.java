/*
 * Holds one gate's access details for a client as a mutable bean: reservation code, gate label and
 * colour, a position, the open, close and success tokens, a QR code, Wi-Fi credentials, a type
 * code and a used flag. Every field is public as well as reachable through its accessors, so
 * callers can read or write values without going through the setters.
 * ClientParkingSpaceAccess.populateFromGateAccess reads an instance through its getters to fill
 * the gate part of a parking-space access record.
 */
package com.syvemex.common.model;

public class ClientGateAccess {
	public int getGateId() {
		return gateId;
	}

	/**
	 * The token, QR code and Wi-Fi strings are stored as given and may be null.
	 * populateFromGateAccess in ClientParkingSpaceAccess copies all of them except clientEmail.
	 */
	public String reservationCode, gateColor, gateLabel, message, qrCode, openGateToken, operationSuccessfulToken
	, closeGateToken, wiFiSSID, wiFiPassword, clientEmail;
	/**
	 * Both start at 0 until set; gateId is read by getGateId at the top of the class, while type
	 * has only a setter here.
	 */
	public int type, gateId;
	/**
	 * Coordinates are 0.0 when never set, and populateFromGateAccess copies that 0.0 as it stands.
	 */
	public double latitude, longitude;
	/**
	 * tokenUsed defaults to false and has a setter but no getter in this class, so it is read
	 * through the public field.
	 */
	public boolean tokenUsed;
	public void setType(int type) {
		this.type = type;
	}

	public void setOpenGateToken(String openGateToken) {
		this.openGateToken = openGateToken;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}
	public String getWiFiSSID() {
		return wiFiSSID;
	}

	public String getClientEmail() {
		return clientEmail;
	}

	public String getGateColor() {
		return gateColor;
	}

	public String getGateLabel() {
		return gateLabel;
	}

	public String getMessage() {
		return message;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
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

	public String getOpenGateToken() {
		return openGateToken;
	}

	public String getQrCode() {
		return qrCode;
	}
	public void setWiFiSSID(String wiFiSSID) {
		this.wiFiSSID = wiFiSSID;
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

	public void setMessage(String message) {
		this.message = message;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setGateColor(String gateColor) {
		this.gateColor = gateColor;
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

	public void setTokenUsed(boolean tokenUsed) {
		this.tokenUsed = tokenUsed;
	}
}
