/*
 * Carries a parking-space reservation request: an access group, start and end times, a car plate,
 * a payment-type code and a card id, all set by the constructor and changeable through setters.
 */
package com.syvemex.common.server.model;

import java.util.Date;
import java.util.UUID;

public class ReserveParkingSpaceModel {
	
	private int accessGroupId;
	public ReserveParkingSpaceModel(int accessGroupId, Date startTime,
			Date endTime, String carPlate, int paymentType, UUID cardId) {
		super();
		this.accessGroupId = accessGroupId;
		// The Date objects are stored by reference, and getStartTime and getEndTime return those
		// same objects, so changing one in place also changes this request.
		this.startTime = startTime;
		this.endTime = endTime;
		this.carPlate = carPlate;
		this.paymentType = paymentType;
		this.cardId = cardId;
	}

	/**
	 * These fields are declared after the constructor; the times, plate and payment type are
	 * public, while accessGroupId and cardId are private.
	 */
	public Date startTime, endTime;
	public String carPlate;
	public int paymentType;
	private UUID cardId;

	public int getAccessGroupId() {
		return accessGroupId;
	}


	public String getCarPlate() {
		return carPlate;
	}


	public UUID getCardId() {
		return cardId;
	}


	public Date getEndTime() {
		return endTime;
	}


	public int getPaymentType() {
		return paymentType;
	}


	public Date getStartTime() {
		return startTime;
	}


	public void setAccessGroupId(int accessGroupId) {
		this.accessGroupId = accessGroupId;
	}


	public void setCarPlate(String carPlate) {
		this.carPlate = carPlate;
	}


	public void setCardId(UUID cardId) {
		this.cardId = cardId;
	}


	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}


	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}


	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
}
