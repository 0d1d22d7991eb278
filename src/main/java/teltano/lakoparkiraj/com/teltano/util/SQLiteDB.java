/*
 * Keeps a local SQLite copy of parking reservations and their gate access records, plus a table of
 * app version strings. The constructor opens the database and runs CREATE TABLE IF NOT EXISTS for
 * all three tables on every construction, so the schema does not depend on onCreate. Server
 * records reach storage through insertOrUpdateParkingSpaceAccess, which upserts the reservation
 * row by reservation code and then replaces all of that reservation's gate rows. The get methods
 * read rows back into client model objects by column index. The methods that run SQL build it by
 * string concatenation with single quotes doubled, open the database themselves, and catch and
 * discard exceptions.
 */
package teltano.lakoparkiraj.com.teltano.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import teltano.lakoparkiraj.com.teltano.model.ClientGateAccess;
import teltano.lakoparkiraj.com.teltano.model.ClientParkingSpaceAccess;
import teltano.lakoparkiraj.com.teltano.server.model.ServerGateAccess;
import teltano.lakoparkiraj.com.teltano.server.model.ServerParkingSpaceAccess;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SQLiteDB extends SQLiteOpenHelper {
    /**
     * Table names are concatenated straight into every SQL statement below, so they must stay
     * plain identifiers with no quoting.
     */
    private static String databaseName = "Sparrow.db";
    private static String versionTable = "VERSION";
    private static String parkingPlaceAccessTable = "PARKINGPLACEACCESS";
    private static String gateAccessTable = "GATEACCESS";

    public SQLiteDB(Context context) {
        // The helper's schema version is fixed at 1, so table changes come only from the IF NOT
        // EXISTS statements that follow, not from onCreate or onUpgrade.
        super(context, databaseName, null, 1);
        // The version table must exist before isLatestVersion queries it; otherwise the count
        // query fails, the error is swallowed and the check returns false.
        createVersionTable();
        // Records the current app version only if that exact string is not already stored, so the
        // table gains one row per distinct version seen.
        if(!isLatestVersion(Helper.getAppVersion(context)))
            insertVersion(Helper.getAppVersion(context));
        createParkingPlaceAccessTable();
        createGateAccessTable();
    }

    /**
     * Left empty because the constructor creates every table itself.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Empty; CREATE TABLE IF NOT EXISTS does not alter a table that already exists, so columns
     * added to the statements below never reach an existing database file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * ID is INTEGER PRIMARY KEY, so SQLite assigns it on insert and insertVersion supplies only
     * VERSION.
     */
    private void createVersionTable(){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("CREATE TABLE IF NOT EXISTS " + versionTable + " (ID INTEGER PRIMARY KEY, VERSION TEXT);");
            db.close();
        } catch (Exception e){
        }
    }

    private void createParkingPlaceAccessTable(){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // This column order fixes the cursor indexes in getParkingSpaceAccesses, from ID at 0
            // to END_TIME at 14. Booleans are stored as 0 or 1, and times as text from
            // createDateFormat(false).
            db.execSQL("CREATE TABLE IF NOT EXISTS " + parkingPlaceAccessTable + " (ID INTEGER PRIMARY KEY, COMPANY_NAME TEXT, COMPANY_LOGO_URL TEXT, SUPPORT_PHONE TEXT,FACILITY_NAME TEXT,FACILITY_ADDRESS TEXT,DESTINATION_INFO TEXT,DESTINATION_DESCRIPTION TEXT,RESERVATION_CODE TEXT,CLIENT_EMAIL TEXT,CANCELLED INT,ENFORCE_QR_CODE_SCAN INT,ALLOW_MULTIPLE_ENTRANCES INT,START_TIME DATE, END_TIME DATE);");
            db.close();
        } catch (Exception e){
        }
    }

    private void createGateAccessTable(){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // RESERVATION_CODE links each gate row to a parking row, but no foreign key enforces
            // it. Deletes and re-inserts by that code keep the two in step.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + gateAccessTable + " (ID INTEGER PRIMARY KEY, RESERVATION_CODE TEXT,LATITUDE REAL,LONGITUDE REAL,MESSAGE TEXT,GATE_LABEL TEXT,GATE_ID INT,TYPE INT,OPEN_GATE_TOKEN TEXT,CLOSE_GATE_TOKEN TEXT,OPERATION_SUCCESSFUL_TOKEN TEXT,WIFI_SSID TEXT,WIFI_PASSWORD TEXT,IP TEXT,QR_CODE TEXT,GATE_COLOR TEXT,TOKEN_USED INT);");
            db.close();
        } catch (Exception e){
        }
    }

    /**
     * Builds a new formatter on each call, so no SimpleDateFormat instance is shared between
     * calls. With withTimeZone the zone is GMT and a literal Z is appended. Without it, the
     * default zone is used and no zone marker is written, so 14:05:09 becomes ...T14:05:09. Every
     * call in this class passes false.
     */
    private DateFormat createDateFormat(boolean withTimeZone){
        DateFormat dateFormat;

        if(withTimeZone) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        } else
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        return dateFormat;
    }

    /**
     * Doubles each single quote, which is how SQL puts one inside a quoted literal: it's becomes
     * it''s. A null comes back as null, and Java concatenation then writes the text null, so a
     * null field is stored as the string 'null' rather than SQL NULL.
     */
    private String escapeQuotes(String input) {
        return input != null ? input.replace("'", "''") : input;
    }

    private void insertParkingSpaceAccess(ServerParkingSpaceAccess parkingSpaceAccess){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Start and end times pass through Helper.toDate and are written in the zone-less
            // pattern that getParkingSpaceAccesses parses back with the same format.
            DateFormat dateFormat = createDateFormat(false);

            // The values must follow the column list of the INSERT below position by position. A
            // shift would store fields in the wrong columns without any error.
            String sql =
                    "'" + escapeQuotes(parkingSpaceAccess.getCompanyName()) + "'," +
                            "'" + escapeQuotes(parkingSpaceAccess.getCompanyLogoUrl()) + "'," +
                            "'" + escapeQuotes(parkingSpaceAccess.getSupportPhone()) + "'," +
                            "'" + escapeQuotes(parkingSpaceAccess.getFacilityName()) + "'," +
                            "'" + escapeQuotes(parkingSpaceAccess.getFacilityAddress()) + "'," +
                            "'" + escapeQuotes(parkingSpaceAccess.getDestinationInfo()) + "'," +
                            "'" + escapeQuotes(parkingSpaceAccess.getDestinationDescription()) + "'," +
                            "'" + escapeQuotes(parkingSpaceAccess.getReservationCode()) + "'," +
                            "'" + escapeQuotes(parkingSpaceAccess.getClientEmail()) + "'," +
                            (parkingSpaceAccess.isCancelled() ? 1 : 0) + "," +
                            (parkingSpaceAccess.isEnforceQrCodeScan() ? 1 : 0) + "," +
                            (parkingSpaceAccess.isAllowMultipleEntrances() ? 1 : 0) + "," +
                            "'" + dateFormat.format(Helper.toDate(parkingSpaceAccess.getStartTime())) + "'," +
                            "'" + dateFormat.format(Helper.toDate(parkingSpaceAccess.getEndTime())) + "'";

            // ID is omitted, so SQLite assigns the next row id. Only the count check in
            // insertOrUpdateParkingSpaceAccess keeps RESERVATION_CODE from repeating.
            db.execSQL("INSERT INTO " + parkingPlaceAccessTable + "(COMPANY_NAME, COMPANY_LOGO_URL, SUPPORT_PHONE,FACILITY_NAME,FACILITY_ADDRESS,DESTINATION_INFO,DESTINATION_DESCRIPTION,RESERVATION_CODE,CLIENT_EMAIL,CANCELLED,ENFORCE_QR_CODE_SCAN,ALLOW_MULTIPLE_ENTRANCES,START_TIME, END_TIME) VALUES(" + sql +
                    ")");
            db.close();
        } catch (Exception e){
        }
    }

    /**
     * The reservation code comes in as a separate argument rather than from gateAccess, and it is
     * what ties the new row to its parking row.
     */
    private void insertGateAccess(ServerGateAccess gateAccess, String reservationCode){
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            // The order here follows the INSERT's column list below, which differs from the
            // table's declared order. Gate id, type and coordinates go in unquoted, and
            // getProductPlaceGateId fills GATE_ID.
            String sql =
                    "'" + escapeQuotes(gateAccess.getGateLabel()) + "'," +
                            "'" + escapeQuotes(reservationCode) + "'," +
                            "'" + escapeQuotes(gateAccess.getMessage()) + "'," +
                            gateAccess.getProductPlaceGateId() + "," +
                            gateAccess.getType() + "," +
                            gateAccess.getLatitude() + "," +
                            gateAccess.getLongitude() + "," +
                            "'" + escapeQuotes(gateAccess.getQrCode()) + "'," +
                            "'" + escapeQuotes(gateAccess.getOpenGateToken()) + "'," +
                            "'" + escapeQuotes(gateAccess.getCloseGateToken()) + "'," +
                            "'" + escapeQuotes(gateAccess.getOperationSuccessfulToken()) + "'," +
                            "'" + escapeQuotes(gateAccess.getWiFiSSID()) + "'," +
                            "'" + escapeQuotes(gateAccess.getWiFiPassword()) + "'," +
                            "'" + escapeQuotes(gateAccess.getIp()) + "'," +
                            "'" + escapeQuotes(gateAccess.getGateColor()) + "'," +
                            (gateAccess.isTokenUsed() ? 1 : 0);

            db.execSQL("INSERT INTO " + gateAccessTable + "(GATE_LABEL, RESERVATION_CODE, MESSAGE,GATE_ID,TYPE,LATITUDE,LONGITUDE,QR_CODE,OPEN_GATE_TOKEN,CLOSE_GATE_TOKEN,OPERATION_SUCCESSFUL_TOKEN,WIFI_SSID,WIFI_PASSWORD,IP,GATE_COLOR,TOKEN_USED) VALUES(" + sql +
                    ")");
            db.close();
        } catch (Exception e){
        }
    }

    /**
     * Duplicates are avoided only because the constructor calls isLatestVersion before this.
     */
    private void insertVersion(String version){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("INSERT INTO " + versionTable + " (VERSION) VALUES ('" + escapeQuotes(version) + "')");
            db.close();
        } catch (Exception e){
        }
    }

    /**
     * Returns true when the given string appears in any row, not only the newest one. If the query
     * throws, exists stays false.
     */
    private boolean isLatestVersion(String version){
        boolean exists = false;

        try {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery("select count(*) from " + versionTable + " where version = '" + escapeQuotes(version) + "'", null);
            cursor.moveToFirst();
            exists = (cursor.getInt(0) > 0);
            cursor.close();
        } catch (Exception e){
        }

        return exists;
    }

    /**
     * Matches rows by RESERVATION_CODE and rewrites the listed columns. RESERVATION_CODE,
     * CLIENT_EMAIL and ALLOW_MULTIPLE_ENTRANCES are not in the SET list, so they keep their
     * insert-time values. With no matching row, nothing changes.
     */
    private void updateParkingSpaceAccess(ServerParkingSpaceAccess parkingSpaceAccess){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            DateFormat dateFormat = createDateFormat(false);

            String sql =
                    " COMPANY_NAME = '" + escapeQuotes(parkingSpaceAccess.getCompanyName()) + "'," +
                            "COMPANY_LOGO_URL = '" + escapeQuotes(parkingSpaceAccess.getCompanyLogoUrl()) + "'," +
                            "SUPPORT_PHONE = '" + escapeQuotes(parkingSpaceAccess.getSupportPhone()) + "'," +
                            "FACILITY_NAME = '" + escapeQuotes(parkingSpaceAccess.getFacilityName()) + "'," +
                            "FACILITY_ADDRESS = '" + escapeQuotes(parkingSpaceAccess.getFacilityAddress()) + "'," +
                            "DESTINATION_INFO = '" + escapeQuotes(parkingSpaceAccess.getDestinationInfo()) + "'," +
                            "DESTINATION_DESCRIPTION = '" + escapeQuotes(parkingSpaceAccess.getDestinationDescription()) + "'," +
                            "CANCELLED = " + (parkingSpaceAccess.isCancelled() ? 1 : 0) + "," +
                            "ENFORCE_QR_CODE_SCAN = " + (parkingSpaceAccess.isEnforceQrCodeScan() ? 1 : 0) + "," +
                            "START_TIME = '" + dateFormat.format(Helper.toDate(parkingSpaceAccess.getStartTime())) + "'," +
                            "END_TIME = '" + dateFormat.format(Helper.toDate(parkingSpaceAccess.getEndTime())) + "'";

            db.execSQL("UPDATE " + parkingPlaceAccessTable + " SET " + sql + " where RESERVATION_CODE = '" + escapeQuotes(parkingSpaceAccess.getReservationCode()) + "'");
            db.close();
        } catch (Exception e){
        }
    }

    /**
     * Gate rows go first, then parking rows. Each delete has its own try block, so a failure in
     * one does not stop the other.
     */
    public void deleteAllAccesses(){
        deleteAllGateAccesses();
        deleteAllParkingSpaceAccesses();
    }

    public void deleteAllGateAccesses(){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // With no WHERE clause every gate row is removed, but the table itself stays.
            db.execSQL("DELETE FROM " + gateAccessTable);
            db.close();
        } catch (Exception e){
        }
    }

    /**
     * insertOrUpdateParkingSpaceAccess uses this to clear a reservation's gates before
     * re-inserting them.
     */
    public void deleteGateAccessByReservationCode(String reservationCode){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM " + gateAccessTable + " WHERE RESERVATION_CODE = '" + escapeQuotes(reservationCode) + "'");
            db.close();
        } catch (Exception e){
        }
    }

    public void deleteAllParkingSpaceAccesses(){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM " + parkingPlaceAccessTable);
            db.close();
        } catch (Exception e){
        }
    }

    /**
     * Removes only the parking row; its gate rows stay until deleteGateAccessByReservationCode
     * runs for the same code.
     */
    public void deleteParkingSpaceAccessByReservationCode(String reservationCode){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM " + parkingPlaceAccessTable + " WHERE RESERVATION_CODE = '" + escapeQuotes(reservationCode) + "'");
            db.close();
        } catch (Exception e){
        }
    }

    /**
     * Each local below is named after the column it reads; the cursor index is what counts. The
     * gate table order is ID(0), RESERVATION_CODE(1), LATITUDE(2), LONGITUDE(3), MESSAGE(4),
     * GATE_LABEL(5), GATE_ID(6), TYPE(7), OPEN_GATE_TOKEN(8), CLOSE_GATE_TOKEN(9),
     * OPERATION_SUCCESSFUL_TOKEN(10), WIFI_SSID(11), WIFI_PASSWORD(12), IP(13), QR_CODE(14),
     * GATE_COLOR(15), TOKEN_USED(16). Each setter receives the column of its own name. Adding or
     * reordering columns in createGateAccessTable shifts every index here.
     */
    public List<ClientGateAccess> getGateAccesses(String reservationCode, String qrCode){
        // Stays empty when nothing matches or when anything before the loop throws.
        List<ClientGateAccess> gateAccessList = new ArrayList();

        try{
            SQLiteDatabase db = this.getReadableDatabase();
            String sql;
            Cursor cursor;

            sql = "SELECT * FROM " + gateAccessTable;

            // An empty string means no filter. A null argument makes equals throw, and the outer
            // catch then returns an empty list.
            if(!reservationCode.equals(""))
                sql = "SELECT * FROM " + gateAccessTable + " WHERE RESERVATION_CODE = '" + escapeQuotes(reservationCode) + "'";
            // A non-empty qrCode replaces the reservation filter rather than adding to it, so when
            // both are given only the QR code filters.
            if(!qrCode.equals(""))
                sql = "SELECT * FROM " + gateAccessTable + " WHERE QR_CODE = '" + escapeQuotes(qrCode) + "'";

            cursor = db.rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                do {
                    // Index 0, the row ID, is not read.
                    String reservCode = cursor.getString(1);
                    String latitude = cursor.getString(2);
                    String longitude = cursor.getString(3);
                    String message = cursor.getString(4);
                    String gateLabel = cursor.getString(5);
                    String gateId = cursor.getString(6);
                    String type = cursor.getString(7);
                    String openGateToken = cursor.getString(8);
                    String closeGateToken = cursor.getString(9);
                    String operationSuccessfulToken = cursor.getString(10);
                    String wiFiSSID = cursor.getString(11);
                    String wiFiPassword = cursor.getString(12);
                    String ip = cursor.getString(13);
                    String gateQrCode = cursor.getString(14);
                    String gateColor = cursor.getString(15);
                    String tokenUsed = cursor.getString(16);

                    // A row that fails to convert, such as a null TOKEN_USED or a GATE_ID that is
                    // not an integer, is dropped by the inner catch and the loop moves to the next
                    // row.
                    try {
                        ClientGateAccess gateAccess = new ClientGateAccess();
                        gateAccess.setReservationCode(reservCode);
                        // Coordinates are stored as REAL but read as text and parsed back to
                        // double.
                        gateAccess.setLatitude(Double.parseDouble(latitude));
                        gateAccess.setLongitude(Double.parseDouble(longitude));
                        gateAccess.setMessage(message);
                        gateAccess.setGateLabel(gateLabel);
                        gateAccess.setGateId(Integer.parseInt(gateId));
                        gateAccess.setType(Integer.parseInt(type));
                        gateAccess.setOpenGateToken(openGateToken);
                        gateAccess.setCloseGateToken(closeGateToken);
                        gateAccess.setOperationSuccessfulToken(operationSuccessfulToken);
                        gateAccess.setWiFiSSID(wiFiSSID);
                        gateAccess.setWiFiPassword(wiFiPassword);
                        gateAccess.setIp(ip);
                        gateAccess.setQrCode(gateQrCode);
                        // insertGateAccess writes 1 or 0 here; only the text 1 maps to true.
                        gateAccess.setTokenUsed(tokenUsed.equals("1"));
                        gateAccess.setGateColor(gateColor);

                        gateAccessList.add(gateAccess);
                    } catch (Exception e){}


                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();

        } catch (Exception e) {
        }

        return gateAccessList;
    }

    /**
     * Uses the same filter rule as getGateAccesses: an empty string returns every row, and a null
     * ends in an empty list.
     */
    public List<ClientParkingSpaceAccess> getParkingSpaceAccesses(String reservationCode){
        List<ClientParkingSpaceAccess> parkingSpaceAccessList = new ArrayList();

        try{
            SQLiteDatabase db = this.getReadableDatabase();
            // The pattern is the zone-less one the inserts write, so stored times are read back in
            // the current default zone.
            DateFormat dateFormat = createDateFormat(false);
            String sql;
            Cursor cursor;

            sql = "SELECT * FROM " + parkingPlaceAccessTable;

            if(!reservationCode.equals(""))
                sql = "SELECT * FROM " + parkingPlaceAccessTable + " WHERE RESERVATION_CODE = '" + escapeQuotes(reservationCode) + "'";

            cursor = db.rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                do{
                    // Indexes start at 1, skipping ID, and follow createParkingPlaceAccessTable
                    // from COMPANY_NAME at 1 to END_TIME at 14.
                    String companyName = cursor.getString(1);
                    String companyLogoUrl = cursor.getString(2);
                    String supportPhone = cursor.getString(3);
                    String facilityName = cursor.getString(4);
                    String facilityAddress = cursor.getString(5);
                    String destinationInfo = cursor.getString(6);
                    String destinationDescription = cursor.getString(7);
                    String reservCode = cursor.getString(8);
                    String clientEmail = cursor.getString(9);
                    String isCancelled = cursor.getString(10);
                    String isQrCodeScanEnforced = cursor.getString(11);
                    String areMultipleEntrancesAllowed = cursor.getString(12);
                    String startTime = cursor.getString(13);
                    String endTime = cursor.getString(14);

                    // If START_TIME or END_TIME does not match the pattern, parse throws and the
                    // inner catch skips only that row.
                    try {
                        ClientParkingSpaceAccess parkingSpaceAccess = new ClientParkingSpaceAccess();
                        parkingSpaceAccess.setCompanyName(companyName);
                        parkingSpaceAccess.setCompanyLogoUrl(companyLogoUrl);
                        parkingSpaceAccess.setSupportPhone(supportPhone);
                        parkingSpaceAccess.setFacilityAddress(facilityAddress);
                        parkingSpaceAccess.setFacilityName(facilityName);
                        parkingSpaceAccess.setDestinationInfo(destinationInfo);
                        parkingSpaceAccess.setDestinationDescription(destinationDescription);
                        parkingSpaceAccess.setReservationCode(reservCode);
                        parkingSpaceAccess.setClientEmail(clientEmail);
                        // The three flags were written as 0 or 1; only the text 1 becomes true.
                        parkingSpaceAccess.setCancelled(isCancelled.equals("1"));
                        parkingSpaceAccess.setEnforceQrCodeScan(isQrCodeScanEnforced.equals("1"));
                        parkingSpaceAccess.setAllowMultipleEntrances(areMultipleEntrancesAllowed.equals("1"));
                        parkingSpaceAccess.setStartTime(dateFormat.parse(startTime));
                        parkingSpaceAccess.setEndTime(dateFormat.parse(endTime));

                        parkingSpaceAccessList.add(parkingSpaceAccess);
                    } catch (Exception e){}

                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();

        } catch (Exception e) {
        }

        return parkingSpaceAccessList;
    }

    /**
     * An upsert keyed on reservation code: a count query chooses between insert and update, and
     * then the reservation's gates are deleted and rebuilt from the server list, so gates missing
     * from that list are removed.
     */
    public void insertOrUpdateParkingSpaceAccess(ServerParkingSpaceAccess parkingSpaceAccess){
        try {
            // A readable handle is enough for the count. The helpers called below each open and
            // close their own writable handle.
            SQLiteDatabase db = this.getReadableDatabase();
            int count = 0;

            Cursor cursor = db.rawQuery("select count(*) from " + parkingPlaceAccessTable + " where RESERVATION_CODE = '" + escapeQuotes(parkingSpaceAccess.getReservationCode()) + "'", null);
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();

            // A count of 0 means a new code. Any other count, including duplicates, goes to
            // update, which rewrites every matching row.
            if(count == 0) {
                insertParkingSpaceAccess(parkingSpaceAccess);
            } else {
                updateParkingSpaceAccess(parkingSpaceAccess);
            }

            // Runs whether the insert or update succeeded, because those helpers swallow their own
            // errors.
            deleteGateAccessByReservationCode(parkingSpaceAccess.getReservationCode());

            // If getGateAccessRecords returns null, the loop throws and the outer catch ends the
            // call, leaving the reservation with no gate rows. Each gate is inserted on its own,
            // so one failed insert does not stop the rest.
            for(ServerGateAccess p : parkingSpaceAccess.getGateAccessRecords())
                insertGateAccess(p, parkingSpaceAccess.getReservationCode());

        } catch (Exception e){
        }
    }
}
