/*
 * Carries the data for opening one gate: a gate id, a reservation code, a client email,
 * coordinates and the open, close and operation-successful tokens. They are public fields with
 * matching getters and setters, and nothing checks one against another.
 */
package teltano.lakoparkiraj.com.teltano.server.model;

public class ServerOpenGate {

    public String getClientEmail() {
        return clientEmail;
    }

    public String getCloseGateToken() {
        return closeGateToken;
    }

    public int getGateId() {
        return gateId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getOpenGateToken() {
        return openGateToken;
    }

    public String getOperationSuccessfulToken() {
        return operationSuccessfulToken;
    }

    public String getReservationCode() {
        return reservationCode;
    }

    public void setClientEmail(String clientEmail) {
        this.clientEmail = clientEmail;
    }

    public void setCloseGateToken(String closeGateToken) {
        this.closeGateToken = closeGateToken;
    }

    public void setGateId(int gateId) {
        this.gateId = gateId;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setOpenGateToken(String openGateToken) {
        this.openGateToken = openGateToken;
    }

    public void setOperationSuccessfulToken(String operationSuccessfulToken) {
        this.operationSuccessfulToken = operationSuccessfulToken;
    }

    public void setReservationCode(String reservationCode) {
        this.reservationCode = reservationCode;
    }

    public String reservationCode, clientEmail;
    /**
     * Coordinates default to 0.0, which reads like a real position at 0,0.
     */
    public double latitude, longitude;
    /**
     * gateId defaults to 0 when it is never set.
     */
    public int gateId;
    /**
     * The tokens are kept as opaque strings; nothing here compares them or marks them as used.
     */
    public String openGateToken, closeGateToken;
    public String operationSuccessfulToken;
}
