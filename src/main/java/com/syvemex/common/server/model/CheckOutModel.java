/*
 * Carries a checkout request made of a ticket number, a payment-type code and a card id; the
 * constructor and setters store values as passed, with no range or null checks.
 */
package com.syvemex.common.server.model;

import java.util.UUID;

public class CheckOutModel {
	private String ticketNumber;
	private int paymentType;
	private UUID cardId;
	public CheckOutModel(String ticketNumber, int paymentType, UUID cardId) {
		super();
		this.ticketNumber = ticketNumber;
		this.paymentType = paymentType;
		this.cardId = cardId;
	}

	public UUID getCardId() {
		return cardId;
	}

	public int getPaymentType() {
		return paymentType;
	}

	public String getTicketNumber() {
		return ticketNumber;
	}

	public void setCardId(UUID cardId) {
		this.cardId = cardId;
	}
	
	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}
	public void setTicketNumber(String ticketNumber) {
		this.ticketNumber = ticketNumber;
	}
	
	
}
