/*
 * Holds the server's answer to an availability query for one access group over a period: whether
 * it can be booked, where it is and what it costs. Gson fills the private fields by name in
 * GateAccessRepository.getAccessGroupAvailability, and the class only exposes getters.
 */
package com.syvemex.common.server.model;

/**
 * Availability of an access group for a requested period, with the price of booking it. Times are
 * "yyyy-MM-dd'T'HH:mm:ss" text, as Helper.parseIsoDateTime reads them.
 */
public class AccessGroupAvailabilityInfoModel {
	/**
	 * A field missing from the reply keeps its Java default, so a reply without this flag reads as
	 * not available and missing numbers read as 0.
	 */
	private boolean available;
	private String message;
	private String location;
	private String description;
	private String address;
	private String city;
	private String startTime;
	private String endTime;
	private double totalPrice;
	private String currency;
	private int accessGroupId;
	private double latitude;
	private double longitude;

	public boolean isAvailable() {
		return available;
	}

	public String getMessage() {
		return message;
	}

	public String getLocation() {
		return location;
	}

	public String getDescription() {
		return description;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public double getTotalPrice() {
		return totalPrice;
	}

	public String getCurrency() {
		return currency;
	}

	public int getAccessGroupId() {
		return accessGroupId;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
