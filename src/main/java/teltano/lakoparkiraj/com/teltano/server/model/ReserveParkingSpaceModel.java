/*
 * Bundles a reservation request: an access group id, start and end Dates, a car plate, a payment
 * type code and a card id. The constructor sets them all together, and the setters can change
 * them.
 */
package teltano.lakoparkiraj.com.teltano.server.model;

import java.util.Date;
import java.util.UUID;

public class ReserveParkingSpaceModel {
    private int accessGroupId;

    /**
     * The Date references are stored as passed, not copied, so if the caller later changes a Date
     * with setTime, this model changes too. Nothing checks that start comes before end or that any
     * value is non-null.
     */
    public ReserveParkingSpaceModel(int accessGroupId, Date start, Date end, String carPlate, int paymentType, UUID cardId) {
        this.accessGroupId = accessGroupId;
        this.startTime = start;
        this.endTime = end;
        this.carPlate = carPlate;
        this.paymentType = paymentType;
        this.cardId = cardId;
    }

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

    public Date startTime, endTime;
    public String carPlate;
    public int paymentType;
    /**
     * Unlike the other fields, cardId is private and can be reached only through getCardId and
     * setCardId.
     */
    private UUID cardId;
}
