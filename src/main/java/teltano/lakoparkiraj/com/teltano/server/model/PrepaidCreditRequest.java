/*
 * Holds an amount and a card id for a prepaid credit request, and reports the request as canceled
 * when either is unusable.
 */
package teltano.lakoparkiraj.com.teltano.server.model;

import java.util.UUID;

public class PrepaidCreditRequest {
    double amount;
    UUID cardId;

    public PrepaidCreditRequest(double amount, UUID cardId) {
        this.amount = amount;
        this.cardId = cardId;
    }

    public double getAmount() {
        return amount;
    }

    public UUID getCardId() {
        return cardId;
    }

    /**
     * An amount of 0 or -5 gives true, and so does a null card. An amount of 10 with a card gives
     * false, and so does NaN, since NaN <= 0 is false.
     */
    public boolean isCanceled() {
        return cardId == null || amount <= 0;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCardId(UUID cardId) {
        this.cardId = cardId;
    }
}
