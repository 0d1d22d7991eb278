/*
 * Holds one ticket's status as plain mutable data: a ticket number, the start, end and last
 * activity times as strings, the base price, tax and total as doubles, four state flags, a
 * location, an address and an access type code. Each field is public and also has a getter and
 * setter, so both routes read and write the same state. Nothing here validates or derives a value:
 * totalPrice is not computed from basePrice and tax, and nothing keeps the flags consistent with
 * one another.
 */
package com.syvemex.common.server.model;

public class StatusModel {
    public String getAddress() {
        return address;
    }

    public double getBasePrice() {
        return basePrice;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getLastActivityTime() {
        return lastActivityTime;
    }

    public String getLocation() {
        return location;
    }

    public String getStartTime() {
        return startTime;
    }

    public double getTax() {
        return tax;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public boolean isEntered() {
        return entered;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isPaid() {
        return paid;
    }

    public boolean isPaidAccess() {
        return paidAccess;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBasePrice(double basePrice) {
        this.basePrice = basePrice;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setEntered(boolean entered) {
        this.entered = entered;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public void setLastActivityTime(String lastActivityTime) {
        this.lastActivityTime = lastActivityTime;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void setPaidAccess(boolean paidAccess) {
        this.paidAccess = paidAccess;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    /**
     * Times are kept as the strings the caller supplies and are never parsed, so their format is
     * whatever the source sent; each is null until set.
     */
    public String ticketNumber, startTime, endTime, lastActivityTime;
    /**
     * Until set, all three prices read 0.0, so an unset total cannot be told apart from a real
     * zero total.
     */
    public double basePrice, totalPrice, tax;
    /**
     * Shown on the dashboard's discount line when totalPrice differs from basePrice.
     */
    public double promoDiscount;
    /**
     * All four flags start false; paid and paidAccess are separate fields, and setting one leaves
     * the other unchanged.
     */
    public boolean expired, paidAccess, paid, entered;
    public String location, address;

    public int getAccessType() {
        return accessType;
    }

    public void setAccessType(int accessType) {
        this.accessType = accessType;
    }

    /**
     * accessType defaults to 0, and this class names no codes for it, so any int is accepted.
     */
    public int accessType;
}
