/*
 * Bundles what a check-out needs: a ticket number, an int payment type code and a card id. The
 * constructor sets all three, and the setters can replace them.
 */
package teltano.lakoparkiraj.com.teltano.server.model;

import java.util.UUID;

public class CheckOutModel {
    /**
     * This is the same kind of int code that PaymentType classifies, where 0 and 1 are the
     * reserved values by default.
     */
    private int paymentType;
    /**
     * Nothing checks this value, so a null card id is passed along as given.
     */
    private UUID cardId;
    private String ticketNumber;

    public CheckOutModel(String ticketNumber, int paymentType, UUID cardId) {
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
