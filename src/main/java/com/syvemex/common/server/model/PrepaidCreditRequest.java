/*
 * Holds a prepaid-credit amount with a card id.
 */
package com.syvemex.common.server.model;

import java.util.UUID;

public class PrepaidCreditRequest {

	double amount;
	UUID cardId;
	
	
	public PrepaidCreditRequest(double amount, UUID cardId) {
		super();
		this.amount = amount;
		this.cardId = cardId;
	}
	
	
	public double getAmount() {
		return amount;
	}
	public UUID getCardId() {
		return cardId;
	}
	public boolean isCanceled(){
		// True when there is no card or the amount is not positive: 0.0 or -5.0 gives true, while
		// 10.0 with a card gives false.
		return cardId == null || amount <= 0;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public void setCardId(UUID cardId) {
		this.cardId = cardId;
	}
	
	
}
