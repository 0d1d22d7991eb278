/*
 * Holds a gate id, a client email, a reservation code, a position and the open, close and success
 * tokens, each with a plain getter and setter. Its fields match the same-named fields in
 * ClientGateAccess, without the label, colour, message, QR code, Wi-Fi or type data.
 */
package com.syvemex.common.server.model;

public class ServerOpenGate {
	public String clientEmail;
	public String closeGateToken;
	/**
	 * gateId defaults to 0, and the coordinates default to 0.0 when never set.
	 */
	public int gateId;
	public double latitude;
	public double longitude;
	public String openGateToken;
	public String operationSuccessfulToken;
	/**
	 * reservationCode and clientEmail may be null; they are stored as given.
	 */
	public String reservationCode;
	public String getClientEmail() {
		return clientEmail;
	}
	public String getCloseGateToken() {
		return closeGateToken;
	}
	public int getGateId() {
		return gateId;
	}
	public double getLatitude() {
		return latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public String getOpenGateToken() {
		return openGateToken;
	}
	public String getOperationSuccessfulToken() {
		return operationSuccessfulToken;
	}
	public String getReservationCode() {
		return reservationCode;
	}
	public void setClientEmail(String clientEmail) {
		this.clientEmail = clientEmail;
	}
	public void setCloseGateToken(String closeGateToken) {
		this.closeGateToken = closeGateToken;
	}
	public void setGateId(int gateId) {
		this.gateId = gateId;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public void setOpenGateToken(String openGateToken) {
		this.openGateToken = openGateToken;
	}
	public void setOperationSuccessfulToken(String operationSuccessfulToken) {
		this.operationSuccessfulToken = operationSuccessfulToken;
	}
	public void setReservationCode(String reservationCode) {
		this.reservationCode = reservationCode;
	}
}
