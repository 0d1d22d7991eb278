/*
 * Describes one gate: a type code, label, colour, IP, coordinates, QR code, WiFi SSID and
 * password, the open, close and operation-successful tokens, a token-used flag, a product place
 * gate id and a message. Each field is public and has a getter and setter, with no validation.
 * ServerParkingSpaceAccess holds a list of these in gateAccessRecords.
 */
package teltano.lakoparkiraj.com.teltano.server.model;

public class ServerGateAccess {
    public String getCloseGateToken() {
        return closeGateToken;
    }

    public String getGateColor() {
        return gateColor;
    }

    public String getGateLabel() {
        return gateLabel;
    }

    public String getIp() {
        return ip;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getMessage() {
        return message;
    }

    public String getOpenGateToken() {
        return openGateToken;
    }

    public String getOperationSuccessfulToken() {
        return operationSuccessfulToken;
    }

    public String getQrCode() {
        return qrCode;
    }

    public int getType() {
        return type;
    }

    public String getWiFiPassword() {
        return wiFiPassword;
    }

    public String getWiFiSSID() {
        return wiFiSSID;
    }

    public boolean isTokenUsed() {
        return tokenUsed;
    }

    public void setCloseGateToken(String closeGateToken) {
        this.closeGateToken = closeGateToken;
    }

    public void setGateColor(String gateColor) {
        this.gateColor = gateColor;
    }

    public void setGateLabel(String gateLabel) {
        this.gateLabel = gateLabel;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOpenGateToken(String openGateToken) {
        this.openGateToken = openGateToken;
    }

    public void setOperationSuccessfulToken(String operationSuccessfulToken) {
        this.operationSuccessfulToken = operationSuccessfulToken;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public void setTokenUsed(boolean tokenUsed) {
        this.tokenUsed = tokenUsed;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWiFiPassword(String wiFiPassword) {
        this.wiFiPassword = wiFiPassword;
    }

    public void setWiFiSSID(String wiFiSSID) {
        this.wiFiSSID = wiFiSSID;
    }

    public int getProductPlaceGateId() {
        return productPlaceGateId;
    }

    public void setProductPlaceGateId(int productPlaceGateId) {
        this.productPlaceGateId = productPlaceGateId;
    }

    /**
     * Defaults to 0 until set, so 0 cannot be told apart from a missing id.
     */
    public int productPlaceGateId;

    /**
     * The WiFi credentials are plain strings, and public getters expose them like every other
     * field.
     */
    public String wiFiSSID;
    public String wiFiPassword;
    /**
     * type is an int code with no named values in this class, so any int is accepted.
     */
    public int type;
    public String qrCode;
    public String message;
    public String ip;
    public String gateColor;
    /**
     * Both coordinates read 0.0 until set.
     */
    public double latitude, longitude;
    /**
     * tokenUsed is a separate flag; setting it does not clear or change any of the token strings.
     */
    public boolean tokenUsed;
    public String gateLabel;
    /**
     * The three tokens are opaque strings, stored and returned unchanged.
     */
    public String openGateToken, closeGateToken;
    public String operationSuccessfulToken;
}
