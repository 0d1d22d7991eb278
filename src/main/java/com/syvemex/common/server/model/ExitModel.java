package com.syvemex.common.server.model;

/**
 * Request to end the parking session of a ticket with the scanned code.
 */
public class ExitModel {
	private String plate;
	private String ticketNumber;
	private double latitude;
	private double longitude;

	/**
	 * Every argument is stored as given, nulls included; 0.0 coordinates are sent as a real
	 * position.
	 */
	public ExitModel(String plate, String ticketNumber, double latitude, double longitude) {
		this.plate = plate;
		this.ticketNumber = ticketNumber;
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
