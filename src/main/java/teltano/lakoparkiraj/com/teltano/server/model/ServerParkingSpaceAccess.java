/*
 * Describes one parking space access group: facility, company and destination details, times and
 * price as strings, access flags, the client's email, car plates, reservation and password data,
 * and the list of gates it grants. Each field is public and also has getters and setters, and
 * nothing is derived or validated. gateAccessRecords holds the ServerGateAccess entries for the
 * group.
 */
package teltano.lakoparkiraj.com.teltano.server.model;

import java.util.List;

public class ServerParkingSpaceAccess {

    public String getDestinationInfo() {
        return destinationInfo;
    }

    public String getFacilityName() {
        return facilityName;
    }

    public String getSupportPhone() {
        return supportPhone;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isEnforceQrCodeScan() {
        return enforceQrCodeScan;
    }

    public boolean isSingleAccess() {
        return isSingleAccess;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setEnforceQrCodeScan(boolean enforceQrCodeScan) {
        this.enforceQrCodeScan = enforceQrCodeScan;
    }

    public void setDestinationInfo(String destinationInfo) {
        this.destinationInfo = destinationInfo;
    }

    public void setFacilityName(String facilityName) {
        this.facilityName = facilityName;
    }

    public void setSupportPhone(String supportPhone) {
        this.supportPhone = supportPhone;
    }

    public void setSingleAccess(boolean singleAccess) {
        isSingleAccess = singleAccess;
    }

    public boolean isAllowMultipleEntrances() {
        return allowMultipleEntrances;
    }

    public void setAllowMultipleEntrances(boolean allowMultipleEntrances) {
        this.allowMultipleEntrances = allowMultipleEntrances;
    }

    public int getAccessGroupId() {
        return accessGroupId;
    }

    public String getCompanyLogoUrl() {
        return companyLogoUrl;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getDestinationDescription() {
        return destinationDescription;
    }

    public String getFacilityAddress() {
        return facilityAddress;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that modifies it changes this
     * object's gates; it is null if never set.
     */
    public List<ServerGateAccess> getGateAccessRecords() {
        return gateAccessRecords;
    }

    public void setAccessGroupId(int accessGroupId) {
        this.accessGroupId = accessGroupId;
    }

    public void setCompanyLogoUrl(String companyLogoUrl) {
        this.companyLogoUrl = companyLogoUrl;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show up here.
     */
    public void setGateAccessRecords(List<ServerGateAccess> gateAccessRecords) {
        this.gateAccessRecords = gateAccessRecords;
    }

    public void setFacilityAddress(String facilityAddress) {
        this.facilityAddress = facilityAddress;
    }

    public void setDestinationDescription(String destinationDescription) {
        this.destinationDescription = destinationDescription;
    }

    public String destinationDescription, facilityAddress;
    public List<ServerGateAccess> gateAccessRecords;
    public int type;
    /**
     * accessGroupId defaults to 0 until set.
     */
    public int accessGroupId;
    public String companyLogoUrl, companyName;
    /**
     * The price is kept as text, with no parsing or rounding.
     */
    public String totalPrice;
    public String facilityName, supportPhone, destinationInfo;
    /**
     * startTime and endTime are stored as unparsed strings, and this class never compares or
     * orders them.
     */
    public String startTime, endTime;
    /**
     * The four flags are stored independently and all default to false; nothing stops
     * isSingleAccess and allowMultipleEntrances from both being true.
     */
    public boolean cancelled, enforceQrCodeScan, isSingleAccess, allowMultipleEntrances;
    public String clientEmail;
    /**
     * carPlates follows the same rule as gateAccessRecords: the list is stored and returned by
     * reference and may be null.
     */
    public List<String> carPlates;
    /**
     * The method isPasswordSet() and this field can share a name because Java keeps fields and
     * methods in separate namespaces.
     */
    public boolean isPasswordSet;

    public String getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }

    public void setCarPlates(List<String> carPlates) {
        this.carPlates = carPlates;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public List<String> getCarPlates() {
        return carPlates;
    }

    public boolean isPasswordSet() {
        return isPasswordSet;
    }

    public void setPasswordSet(boolean passwordSet) {
        isPasswordSet = passwordSet;
    }

    public void setClientEmail(String clientEmail) {
        this.clientEmail = clientEmail;
    }

    public String getClientEmail() {
        return clientEmail;
    }

    public void setReservationCode(String reservationCode) {
        this.reservationCode = reservationCode;
    }

    public String getReservationCode() {
        return reservationCode;
    }

    public String getPasswordToken() {
        return passwordToken;
    }

    public void setPasswordToken(String passwordToken) {
        this.passwordToken = passwordToken;
    }

    /**
     * Both default to null. passwordToken is stored as an opaque string, and isPasswordSet is not
     * updated when it changes.
     */
    public String reservationCode, passwordToken;
}
