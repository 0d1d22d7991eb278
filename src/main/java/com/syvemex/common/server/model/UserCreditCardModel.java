/*
 * Describes one stored card of a user: its id, card number, phone number, storage time and whether
 * it is the primary card. The storage time is kept as the raw string and turned into a Date only
 * when it is read.
 */
package com.syvemex.common.server.model;

import com.syvemex.common.util.Helper;

import java.util.Date;
import java.util.UUID;

public class UserCreditCardModel{
    private UUID id;
    private String cardNumber;
    private String phoneNumber;
    /**
     * Raw date-time text; only getStoredOn converts it.
     */
    private String storedOn;

    private boolean isPrimary;

    public String getCardNumber() {
        return cardNumber;
    }

    public UUID getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Parses on every call via Helper.parseIsoDateTime, so a malformed stored string surfaces
     * here, as null, rather than in the setter.
     */
    public Date getStoredOn()  {
        return Helper.parseIsoDateTime(storedOn);
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPrimary(boolean primary) {
        isPrimary = primary;
    }

    public void setStoredOn(String storedOn) {
        this.storedOn = storedOn;
    }

    @Override
    public String toString() {
        return cardNumber;
    }
}
