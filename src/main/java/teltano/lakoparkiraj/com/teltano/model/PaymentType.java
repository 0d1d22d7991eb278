package teltano.lakoparkiraj.com.teltano.model;

import java.util.UUID;

/**
 * A payment choice: a type code plus an optional card id.
 */
public class PaymentType {
    /**
     * These statics are not final, so reassigning them changes how isOtherPaymentType classifies
     * every instance.
     */
    public static int defaultPaymentType = 1, noPaymentType = 0;

    public PaymentType(int type, UUID id) {
        paymentType = type;
        cardId = id;
    }

    /**
     * True only for codes other than the two reserved ones; with the defaults, 2 is another type
     * and 0 or 1 are not.
     */
    public boolean isOtherPaymentType() {
        return paymentType != noPaymentType && paymentType != defaultPaymentType;
    }

    public UUID getCardId() {
        return cardId;
    }

    int paymentType;

    public int getPaymentType() {
        return paymentType;
    }

    UUID cardId;
}
