/*
 * Pairs a payment-type code with a card id and classifies the code.
 */
package com.syvemex.common.model;

import java.util.UUID;

public class PaymentType {
	int paymentType;
	UUID cardId;
	/**
	 * noPaymentType has no initializer, so it is 0; defaultPaymentType is 1.
	 */
	public static int noPaymentType, defaultPaymentType = 1;
	
	public PaymentType(int paymentType, UUID cardId) {
		super();
		this.paymentType = paymentType;
		this.cardId = cardId;
	}

	public UUID getCardId() {
		return cardId;
	}

	public int getPaymentType() {
		return paymentType;
	}

	public boolean isOtherPaymentType(){
		// Codes 0 and 1 give false; any other code, such as 2, gives true.
		return !(paymentType == noPaymentType || paymentType == defaultPaymentType);
	}
}
