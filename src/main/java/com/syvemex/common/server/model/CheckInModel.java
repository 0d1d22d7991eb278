package com.syvemex.common.server.model;

/**
 * Request to start a parking session with the scanned code.
 */
public class CheckInModel {
	private String plate;
	private double latitude;
	private double longitude;
	private String userId;

	/**
	 * Coordinates of 0.0 are sent as a real position, not as missing ones.
	 */
	public CheckInModel(String plate, double latitude, double longitude, String userId) {
		this.plate = plate;
		this.latitude = latitude;
		this.longitude = longitude;
		this.userId = userId;
	}
}
