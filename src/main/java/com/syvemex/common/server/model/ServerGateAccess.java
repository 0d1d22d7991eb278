/*
 * Holds one gate record of the kind kept in ServerParkingSpaceAccess.gateAccessRecords: label and
 * colour, a position, the open, close and success tokens, a QR code, Wi-Fi credentials, a type
 * code and a used flag. Unlike ClientGateAccess, it identifies the gate by productPlaceGateId,
 * carries no reservation code or client email, and offers getters for type and tokenUsed. Every
 * field is public and has a plain getter and setter, so values pass through unchanged.
 */
package com.syvemex.common.server.model;

public class ServerGateAccess {
	public String closeGateToken;
	public String gateColor;
	public String gateLabel;
	public String ip;
	/**
	 * Coordinates default to 0.0 when never set.
	 */
	public double latitude;
	public double longitude;
	public String message;
	public String openGateToken;
	public String operationSuccessfulToken;
	/**
	 * Defaults to 0 until set; it is the only gate identifier in this class.
	 */
	public int productPlaceGateId;
	public String qrCode;
	/**
	 * tokenUsed defaults to false and, unlike in ClientGateAccess, has a getter.
	 */
	public boolean tokenUsed;
	/**
	 * A plain int code; this class gives it no meaning and checks no range.
	 */
	public int type;
	public String wiFiPassword;
	public String wiFiSSID;
	
	public String getCloseGateToken() {
		return closeGateToken;
	}
	public String getGateColor() {
		return gateColor;
	}

	public String getGateLabel() {
		return gateLabel;
	}
	public String getIp() {
		return ip;
	}
	public double getLatitude() {
		return latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public String getMessage() {
		return message;
	}
	public String getOpenGateToken() {
		return openGateToken;
	}
	public String getOperationSuccessfulToken() {
		return operationSuccessfulToken;
	}
	public int getProductPlaceGateId() {
		return productPlaceGateId;
	}
	public String getQrCode() {
		return qrCode;
	}
	public int getType() {
		return type;
	}
	public String getWiFiPassword() {
		return wiFiPassword;
	}
	public String getWiFiSSID() {
		return wiFiSSID;
	}
	public boolean isTokenUsed() {
		return tokenUsed;
	}
	public void setCloseGateToken(String closeGateToken) {
		this.closeGateToken = closeGateToken;
	}
	public void setGateColor(String gateColor) {
		this.gateColor = gateColor;
	}

	public void setGateLabel(String gateLabel) {
		this.gateLabel = gateLabel;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setOpenGateToken(String openGateToken) {
		this.openGateToken = openGateToken;
	}
	public void setOperationSuccessfulToken(String operationSuccessfulToken) {
		this.operationSuccessfulToken = operationSuccessfulToken;
	}
	public void setProductPlaceGateId(int productPlaceGateId) {
		this.productPlaceGateId = productPlaceGateId;
	}
	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}
	public void setTokenUsed(boolean tokenUsed) {
		this.tokenUsed = tokenUsed;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setWiFiPassword(String wiFiPassword) {
		this.wiFiPassword = wiFiPassword;
	}
	public void setWiFiSSID(String wiFiSSID) {
		this.wiFiSSID = wiFiSSID;
	}
}
