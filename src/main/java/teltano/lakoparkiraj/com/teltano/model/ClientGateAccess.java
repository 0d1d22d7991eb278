/*
 * Holds the client-side details of one gate access as mutable fields: a ticket number, start and
 * end times, a client email, a company, free spaces, a reservation code, a car plate, coordinates,
 * a price, an open-gate token and a gate label. Each stored value has a public field plus a setter
 * and getter over that same field. ClientParkingSpaceAccess.copyFrom reads these getters to fill a
 * parking space access object.
 */
package teltano.lakoparkiraj.com.teltano.model;

public class ClientGateAccess {
    public void setEnabled(boolean enabled) {
    }

    public void setCapacity(int capacity) {
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
    public String endTime;

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }
    public String ticketNumber;

    public void setClientEmail(String clientEmail) {
        this.clientEmail = clientEmail;
    }
    public String clientEmail;

    public String getEndTime() {
        return endTime;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public String getClientEmail() {
        return clientEmail;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String companyName;

    public void setAvailableSpaces(int availableSpaces) {
        this.availableSpaces = availableSpaces;
    }

    public int getAvailableSpaces() {
        return availableSpaces;
    }

    /**
     * Defaults to 0 until set, which reads the same as having no free spaces.
     */
    public int availableSpaces;

    public void setReservationCode(String code) {
        reservationCode = code;
    }

    public String getReservationCode() {
        return reservationCode;
    }

    public String reservationCode;

    public void setCarPlate(String carPlate) {
        this.carPlate = carPlate;
    }

    public String getCarPlate() {
        return carPlate;
    }

    public String carPlate;

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Both coordinates read 0.0 until set, so an unset position cannot be told apart from one at
     * 0,0.
     */
    public double latitude, longitude;

    public void setNotes(String n) { }
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public String startTime;

    public void setTotalPrice(String price) {
        totalPrice = price;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    /**
     * The price is kept as a string, so no arithmetic or currency rounding happens here.
     */
    public String totalPrice;

    public void setOpenGateToken(String token) {
        openGateToken = token;
    }

    public String getOpenGateToken() {
        return openGateToken;
    }

    /**
     * The token is held as an opaque string; this class never checks it or clears it.
     */
    public String openGateToken;

    public void setGateLabel(String label) {
        gateLabel = label;
    }

    public String getGateLabel() {
        return gateLabel;
    }

    public String gateLabel;
}
