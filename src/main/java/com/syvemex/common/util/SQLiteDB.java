/*
 * Keeps a local SQLite copy of parking-space access records and their gate access records, linked
 * by reservation code, plus a table of app versions already seen. The constructor creates the
 * version table. If the current app version has no row there, it drops both access tables and
 * records that version, then recreates the access tables, so a new app version starts with empty
 * access data. Writes go through insertOrUpdateParkingSpaceAccess, which upserts the parking row
 * and replaces every gate row for the same reservation code. SQL is built by string concatenation
 * with escapeSql quoting text values, most methods open and close their own handle, and each
 * database method discards its exceptions, so failures surface only as missing rows or shorter
 * lists.
 */
package com.syvemex.common.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syvemex.common.model.ClientGateAccess;
import com.syvemex.common.model.ClientParkingSpaceAccess;
import com.syvemex.common.server.model.ServerGateAccess;
import com.syvemex.common.server.model.ServerParkingSpaceAccess;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The schema is managed by hand with CREATE TABLE IF NOT EXISTS and DROP TABLE, not through the
 * helper's version number, which stays fixed at 1.
 */
public class SQLiteDB extends SQLiteOpenHelper {
    /**
     * Table and file names are concatenated straight into SQL text, so they must stay valid
     * unquoted SQLite identifiers.
     */
    private static String databaseName = "Sparrow.db";
    private static String versionTableName = "VERSION";
    private static String parkingSpaceTableName = "PARKINGPLACEACCESS";
    private static String gateTableName = "GATEACCESS";

    /**
     * The order matters: the version table must exist before isLatestVersion can count rows in it,
     * and the access tables are dropped before they are recreated, so after an app version change
     * they come back empty with the current column layout.
     */
    public SQLiteDB(Context context) {
        super(context, databaseName, null, 1);
        String currentVersion = Helper.getAppVersion(context);

        // getWritableDatabase, called here for the first time, is what makes the helper open or
        // create the database file, so onCreate runs at this point on a fresh install.
        createVersionTable();

        // drop the access tables if the stored version does not match the app version
        if(!isLatestVersion(Helper.getAppVersion(context))) {
            dropParkingPlaceAccessTable();
            dropGateAccessTable();
            insertVersion(Helper.getAppVersion(context));
        }

        // CREATE TABLE IF NOT EXISTS leaves existing tables and rows untouched, so on a launch
        // with an unchanged version these two calls change nothing.
        createParkingPlaceAccessTable();
        createGateAccessTable();
    }

    /**
     * Left empty because the constructor creates every table itself right after the database is
     * opened.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    /**
     * Never reached while the helper version passed to the superclass stays at 1; schema changes
     * follow the app version check in the constructor instead.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * The declared column order fixes the positional indexes that getParkingPlaceAccesses reads: 0
     * is ID, 8 is RESERVATION_CODE, 13 and 14 are the times and 15 is GRANT_LABEL. Adding or
     * reordering columns here means updating those indexes.
     */
    private void createParkingPlaceAccessTable() {
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            String createTableQuery = "CREATE TABLE IF NOT EXISTS " + parkingSpaceTableName + " ("+
                    "ID INTEGER PRIMARY KEY, "+
                    "COMPANY_NAME TEXT, " +
                    "COMPANY_LOGO_URL TEXT, " +
                    "SUPPORT_PHONE TEXT," +
                    "FACILITY_NAME TEXT," +
                    "FACILITY_ADDRESS TEXT," +
                    "DESTINATION_INFO TEXT," +
                    "DESTINATION_DESCRIPTION TEXT," +
                    "RESERVATION_CODE TEXT," +
                    "CLIENT_EMAIL TEXT," +
                    "CANCELLED INT," +
                    "ENFORCE_QR_CODE_SCAN INT," +
                    "ALLOW_MULTIPLE_ENTRANCES INT," +
                    "START_TIME DATE, "+
                    "END_TIME DATE," +
                    "GRANT_LABEL TEXT" +
                    ");";
            db.execSQL(createTableQuery);
            db.close();
        }
        catch(Exception ex) {
        }
    }

    /**
     * Column positions here are what getGateAccesses relies on: 1 RESERVATION_CODE, 2 and 3 the
     * coordinates, 14 QR_CODE, 15 GATE_COLOR, 16 TOKEN_USED.
     */
    private void createGateAccessTable() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String createTableQuery = "CREATE TABLE IF NOT EXISTS " + gateTableName + " (" +
                    "ID INTEGER PRIMARY KEY, " +
                    "RESERVATION_CODE TEXT," +
                    "LATITUDE REAL," +
                    "LONGITUDE REAL," +
                    "MESSAGE TEXT," +
                    "GATE_LABEL TEXT," +
                    "GATE_ID INT," +
                    "TYPE INT," +
                    "OPEN_GATE_TOKEN TEXT," +
                    "CLOSE_GATE_TOKEN TEXT," +
                    "OPERATION_SUCCESSFUL_TOKEN TEXT," +
                    "WIFI_SSID TEXT," +
                    "WIFI_PASSWORD TEXT," +
                    "IP TEXT," +
                    "QR_CODE TEXT," +
                    "GATE_COLOR TEXT," +
                    "TOKEN_USED INT" +
                    ");";
            db.execSQL(createTableQuery);
            db.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Each row holds one app version string that has been seen. insertVersion only appends, so
     * earlier versions remain as rows.
     */
    private void createVersionTable() {
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            String createTableQuery = "CREATE TABLE IF NOT EXISTS " + versionTableName + " ("+
                    "ID INTEGER PRIMARY KEY, "+
                    "VERSION TEXT" +
                    ");";
            db.execSQL(createTableQuery);
            db.close();
        } catch(Exception ex) {
        }
    }

    /**
     * Removes rows only; the table and its layout stay in place.
     */
    public void deleteAllGateAccess() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM " + gateTableName);
            db.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Matches on exact text after quote escaping, so a reservation code with no stored gates
     * deletes nothing and raises no error.
     */
    public void deleteGateAccess(String reservationCode) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM " + gateTableName + " WHERE RESERVATION_CODE = '" + escapeSql(reservationCode) + "'");
            db.close();
        } catch (Exception ex) {
        }
    }

    public void deleteAllParkingSpaceAccess() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM " + parkingSpaceTableName);
            db.close();
        } catch (Exception ex) {
        }
    }

    public void deleteParkingSpaceAccess(String reservationCode) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM " + parkingSpaceTableName + " WHERE RESERVATION_CODE = '" + escapeSql(reservationCode) + "'");
            db.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Without IF EXISTS this throws when the table is missing, and the exception is discarded, so
     * calling it twice is harmless.
     */
    public void dropGateAccessTable() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DROP TABLE " + gateTableName);
            db.close();
        } catch (Exception ex) {
        }
    }

    public void dropParkingPlaceAccessTable() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DROP TABLE " + parkingSpaceTableName);
            db.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Empty strings mean no filter. A non-empty qrCode wins over reservationCode: ("ABC","")
     * selects rows for ABC, ("ABC","Q1") selects only rows whose QR_CODE is Q1, and ("","")
     * returns every row. A null argument throws on equals, which the outer catch turns into an
     * empty list.
     */
    public List<ClientGateAccess> getGateAccesses(String reservationCode, String qrCode) {
        List<ClientGateAccess> results = new ArrayList<>();
        try {
            SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
            String selectAllQuery = "SELECT * FROM " + gateTableName;
            String selectByReservationCodeQuery = "SELECT * FROM " + gateTableName + " WHERE RESERVATION_CODE = '" + escapeSql(reservationCode) + "'";
            String selectByQrCodeQuery = "SELECT * FROM " + gateTableName + " WHERE QR_CODE = '" + escapeSql(qrCode) + "'";
            String query = !reservationCode.equals("") ? selectByReservationCodeQuery : selectAllQuery;
            // Applied after the reservation choice, so the QR filter overrides it rather than
            // being combined with it.
            query = !qrCode.equals("") ? selectByQrCodeQuery : query;
            Cursor cursor =  sqLiteDatabase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    // Every column is read as text and converted below, so one bad value affects
                    // only its own row.
                    String reservationCodeString = cursor.getString(1);
                    String latitudeString = cursor.getString(2);
                    String longitudeString = cursor.getString(3);
                    String messageString = cursor.getString(4);
                    String gateLabelString = cursor.getString(5);
                    String gateIdString = cursor.getString(6);
                    String gateTypeString = cursor.getString(7);
                    String openGateTokenString = cursor.getString(8);
                    String closeGateTokenString = cursor.getString(9);
                    String operationSuccessfulTokenString = cursor.getString(10);
                    String wiFiSSIDString = cursor.getString(11);
                    String wiFiPasswordString = cursor.getString(12);
                    String qrCodeString = cursor.getString(14);
                    String gateColorString = cursor.getString(15);
                    String isTokenUsed = cursor.getString(16);

                    // A row whose numbers fail to parse, such as a null or non-numeric latitude or
                    // gate id, is skipped and the loop moves on to the next row.
                    try {
                        ClientGateAccess gateAccess = new ClientGateAccess();
                        gateAccess.setReservationCode(reservationCodeString);
                        gateAccess.setLatitude(Double.parseDouble(latitudeString));
                        gateAccess.setLongitude(Double.parseDouble(longitudeString));
                        gateAccess.setGateColor(gateColorString);
                        gateAccess.setGateLabel(gateLabelString);
                        gateAccess.setGateId(Integer.parseInt(gateIdString));
                        gateAccess.setType(Integer.parseInt(gateTypeString));
                        gateAccess.setCloseGateToken(closeGateTokenString);
                        gateAccess.setWiFiSSID(wiFiSSIDString);
                        gateAccess.setWiFiPassword(wiFiPasswordString);
                        gateAccess.setQrCode(qrCodeString);
                        gateAccess.setOpenGateToken(openGateTokenString);
                        gateAccess.setMessage(messageString);
                        gateAccess.setOperationSuccessfulToken(operationSuccessfulTokenString);
                        // TOKEN_USED is written as 1 or 0 by insertGateAccess, so only the text
                        // "1" maps to true.
                        gateAccess.setTokenUsed(isTokenUsed.equals("1"));
                        results.add(gateAccess);
                    } catch (Exception ex) {

                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            sqLiteDatabase.close();
        } catch (Exception ex) {
        }
        return results;
    }

    /**
     * Same filter rule as getGateAccesses without the QR option: an empty code returns all rows,
     * and a null code yields an empty list through the outer catch.
     */
    public List<ClientParkingSpaceAccess> getParkingPlaceAccesses(String reservationCode) {
        List<ClientParkingSpaceAccess> results = new ArrayList<>();
        try {
            SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
            // Times are stored without a zone in the device's default time zone. Reading with the
            // same zone-less pattern gives back the stored instant as long as the default zone has
            // not changed between write and read.
            DateFormat dateFormat = createDateFormat(false);
            String selectAllQuery = "SELECT * FROM " + parkingSpaceTableName;
            String selectByReservationCodeQuery = "SELECT * FROM " + parkingSpaceTableName  + " WHERE RESERVATION_CODE = '" + escapeSql(reservationCode) + "'";
            String query = !reservationCode.equals("") ? selectByReservationCodeQuery : selectAllQuery;
            Cursor cursor =  sqLiteDatabase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    String companyNameString = cursor.getString(1);
                    String companyLogoUrlString = cursor.getString(2);
                    String supportPhoneString = cursor.getString(3);
                    String facilityNameString = cursor.getString(4);
                    String facilityAddressString = cursor.getString(5);
                    String destinationInfoString = cursor.getString(6);
                    String destinationDescriptionString = cursor.getString(7);
                    String reservationCodeString = cursor.getString(8);
                    String clientEmailString = cursor.getString(9);
                    String cancelledString = cursor.getString(10);
                    String enforceQrCodeScanString = cursor.getString(11);
                    // Index 12 is ALLOW_MULTIPLE_ENTRANCES, which is skipped here, so the start
                    // and end times sit at 13 and 14.
                    String startTimeString = cursor.getString(13);
                    String endTimeString = cursor.getString(14);
                    String grantLabelString = cursor.getString(15);

                    try {
                        ClientParkingSpaceAccess accessRecord = new ClientParkingSpaceAccess();
                        accessRecord.setFacilityName(facilityNameString);
                        accessRecord.setCompanyLogoUrl(companyLogoUrlString);
                        accessRecord.setDestinationInfo(destinationInfoString);
                        accessRecord.setDestinationDescription(destinationDescriptionString);
                        accessRecord.setFacilityAddress(facilityAddressString);
                        accessRecord.setGrantLabel(grantLabelString);
                        accessRecord.setSupportPhone(supportPhoneString);
                        accessRecord.setReservationCode(reservationCodeString);
                        accessRecord.setClientEmail(clientEmailString);
                        // Flags are stored as 1 or 0, and any other text, including null via the
                        // caught exception, is handled below.
                        accessRecord.setCancelled(cancelledString.equals("1"));
                        accessRecord.setEnforceQrCodeScan(enforceQrCodeScanString.equals("1"));
                        // DateFormat.parse throws on null or text that does not match the pattern,
                        // which drops the whole row through the catch.
                        accessRecord.setStartTime(dateFormat.parse(startTimeString));
                        accessRecord.setEndTime(dateFormat.parse(endTimeString));
                        accessRecord.setCompanyName(companyNameString);
                        results.add(accessRecord);
                    } catch (Exception ex) {

                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            sqLiteDatabase.close();
        } catch (Exception ex) {
        }

        return results;
    }

    /**
     * Reservation code is the key: a count of zero inserts a new parking row, otherwise the
     * existing rows with that code are updated. Gate rows are then replaced as a set, so after the
     * call they mirror exactly the gate list of the given record.
     */
    public void insertOrUpdateParkingSpaceAccess(ServerParkingSpaceAccess accessRecord) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // count(*) always yields one row, so moveToFirst and getInt(0) are safe even when
            // nothing matches.
            Cursor cursor = db.rawQuery("select count(*) from " + parkingSpaceTableName + " where RESERVATION_CODE = '" + escapeSql(accessRecord.getReservationCode()) + "'", null);
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            if (count == 0) {
                insertParkingSpaceAccess(accessRecord);
            } else {
                updateParkingSpaceAccess(accessRecord);
            }

            // Deleting before inserting keeps a gate removed on the server from lingering locally
            // and stops repeated calls from piling up duplicates.
            deleteGateAccess(accessRecord.getReservationCode());
            for(ServerGateAccess gateAccess : accessRecord.getGateAccessRecords()) {
                insertGateAccess(gateAccess, accessRecord.getReservationCode());
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Gate rows are cleared before parking rows; both tables remain and can be refilled at once.
     */
    public void clearAll() {
        deleteAllGateAccess();
        deleteAllParkingSpaceAccess();
    }

    /**
     * Relies on the column list below matching the value order built in valueQuery one for one;
     * adding a column means editing both in step.
     */
    private void insertParkingSpaceAccess(ServerParkingSpaceAccess accessRecord) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            DateFormat localDateFormat = createDateFormat(false);
            DateFormat utcDateFormat = createDateFormat(true);
            // Text goes through escapeSql inside single quotes, booleans become 1 or 0, and times
            // are converted into local zone-less text. For example, an instant of 12:00 UTC on a
            // device at UTC+2 is stored as ...T14:00:00.
            String valueQuery = "'" + escapeSql(accessRecord.getCompanyName()) + "',"
                    + "'" + escapeSql(accessRecord.getCompanyLogoUrl()) + "',"
                    + "'" + escapeSql(accessRecord.getSupportPhone()) + "',"
                    + "'" + escapeSql(accessRecord.getFacilityName()) + "',"
                    + "'" + escapeSql(accessRecord.getFacilityAddress()) + "',"
                    + "'" + escapeSql(accessRecord.getDestinationInfo()) + "',"
                    + "'" + escapeSql(accessRecord.getDestinationDescription()) + "',"
                    + "'" + escapeSql(accessRecord.getReservationCode()) + "',"
                    + "'" + escapeSql(accessRecord.getClientEmail()) + "',"
                    + (accessRecord.isCancelled() ? 1 : 0) + ","
                    + (accessRecord.isEnforceQrCodeScan() ? 1 : 0)  + ","
                    + (accessRecord.isAllowMultipleEntrances() ? 1 : 0)  + ","
                    + "'" + localDateFormat.format(Helper.parseUtcDateTime(accessRecord.getStartTime())) + "',"
                    + "'" + localDateFormat.format(Helper.parseUtcDateTime(accessRecord.getEndTime())) + "',"
                    + "'" + escapeSql(accessRecord.getGrantLabel()) + "'";
            String insertQuery = "INSERT INTO " + parkingSpaceTableName + "(COMPANY_NAME, " +
                    "COMPANY_LOGO_URL, " +
                    "SUPPORT_PHONE," +
                    "FACILITY_NAME," +
                    "FACILITY_ADDRESS," +
                    "DESTINATION_INFO," +
                    "DESTINATION_DESCRIPTION," +
                    "RESERVATION_CODE," +
                    "CLIENT_EMAIL," +
                    "CANCELLED," +
                    "ENFORCE_QR_CODE_SCAN," +
                    "ALLOW_MULTIPLE_ENTRANCES," +
                    "START_TIME, " +
                    "END_TIME," +
                    "GRANT_LABEL) VALUES(" + valueQuery + ")";
            db.execSQL(insertQuery);
            db.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Only the columns listed are rewritten. RESERVATION_CODE is the match key, and columns not
     * listed, such as CLIENT_EMAIL and ALLOW_MULTIPLE_ENTRANCES, keep the values written at
     * insert.
     */
    private void updateParkingSpaceAccess(ServerParkingSpaceAccess accessRecord) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            DateFormat localDateFormat = createDateFormat(false);

            // Leading commas join the assignments into one SET clause; dates use the same local
            // format as insert so reads stay consistent.
            String updateQuery = " COMPANY_NAME = '" + escapeSql(accessRecord.getCompanyName()) + "'"
                    + ",COMPANY_LOGO_URL = '" + escapeSql(accessRecord.getCompanyLogoUrl()) + "'"
                    + ",SUPPORT_PHONE = '" + escapeSql(accessRecord.getSupportPhone()) + "'"
                    + ",FACILITY_NAME = '" + escapeSql(accessRecord.getFacilityName()) + "'"
                    + ",FACILITY_ADDRESS = '" + escapeSql(accessRecord.getFacilityAddress()) + "'"
                    + ",DESTINATION_INFO = '" + escapeSql(accessRecord.getDestinationInfo()) + "'"
                    + ",DESTINATION_DESCRIPTION = '" + escapeSql(accessRecord.getDestinationDescription()) + "'"
                    + ",CANCELLED = " + (accessRecord.isCancelled() ? 1 : 0)
                    + ",ENFORCE_QR_CODE_SCAN = " + (accessRecord.isEnforceQrCodeScan() ? 1 : 0)
                    + ",START_TIME = '" + localDateFormat.format(Helper.parseUtcDateTime(accessRecord.getStartTime())) + "'"
                    + ",END_TIME = '" + localDateFormat.format(Helper.parseUtcDateTime(accessRecord.getEndTime())) + "'"
                    + ",GRANT_LABEL = '" + escapeSql(accessRecord.getGrantLabel()) + "'";
            db.execSQL("UPDATE " + parkingSpaceTableName + " SET " + updateQuery +
                    " where RESERVATION_CODE = '" + escapeSql(accessRecord.getReservationCode()) + "'");
            db.close();
        } catch (Exception ex) {
        }
    }


    /**
     * reservationCode comes from the parent parking record rather than the gate object, which is
     * what lets deleteGateAccess and getGateAccesses find these rows by that code.
     */
    private void insertGateAccess(ServerGateAccess gateAccess, String reservationCode) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Numeric values are concatenated unquoted through Java's string conversion, for
            // example a latitude of 19.43 becomes 19.43 in the SQL, and GATE_ID takes the value of
            // getProductPlaceGateId.
            String valueQuery = "'" + escapeSql(gateAccess.getGateLabel()) + "',"
                    + "'" + escapeSql(reservationCode) + "',"
                    + "'" + escapeSql(gateAccess.getMessage()) + "',"
                    + gateAccess.getProductPlaceGateId() + ","
                    + gateAccess.getType() + ","
                    + gateAccess.getLatitude() + ","
                    + gateAccess.getLongitude() + ","
                    + "'" + escapeSql(gateAccess.getQrCode()) + "',"
                    + "'" + escapeSql(gateAccess.getOpenGateToken()) + "',"
                    + "'" + escapeSql(gateAccess.getCloseGateToken()) + "',"
                    + "'" + escapeSql(gateAccess.getOperationSuccessfulToken()) + "',"
                    + "'" + escapeSql(gateAccess.getWiFiSSID()) + "',"
                    + "'" + escapeSql(gateAccess.getWiFiPassword()) + "',"
                    + "'" + escapeSql(gateAccess.getIp()) + "',"
                    + "'" + escapeSql(gateAccess.getGateColor()) + "',"
                    + (gateAccess.isTokenUsed() ? 1 : 0);
            String insertQuery = "INSERT INTO " + gateTableName + "(GATE_LABEL, " +
                    "RESERVATION_CODE, " +
                    "MESSAGE," +
                    "GATE_ID," +
                    "TYPE," +
                    "LATITUDE," +
                    "LONGITUDE," +
                    "QR_CODE," +
                    "OPEN_GATE_TOKEN," +
                    "CLOSE_GATE_TOKEN," +
                    "OPERATION_SUCCESSFUL_TOKEN," +
                    "WIFI_SSID," +
                    "WIFI_PASSWORD," +
                    "IP," +
                    "GATE_COLOR," +
                    "TOKEN_USED) VALUES(" + valueQuery + ")";
            db.execSQL(insertQuery);
            db.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Appends a new row each time and never deletes old ones, so the table accumulates every
     * version recorded.
     */
    private void insertVersion(String version) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String valueQuery = "'" + escapeSql(version) + "'";
            String insertQuery = "INSERT INTO " + versionTableName + " (VERSION) VALUES (" + valueQuery + ")";
            db.execSQL(insertQuery);
            db.close();
        } catch (Exception ex) {
        }
    }

    /**
     * True when any stored row equals the given version. Because old rows stay, stored "1.0" plus
     * app "1.1" gives false and triggers a reset, while a later launch on "1.1" finds its row and
     * keeps the data.
     */
    private boolean isLatestVersion(String version) {
        boolean isLatestVersion = false;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("select count(*) from " + versionTableName + " where version = '" + escapeSql(version) + "'" , null);
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            // Any failure, such as a missing table, leaves the result false, which leads the
            // constructor to drop and rebuild the access tables.
            isLatestVersion = count > 0;
            cursor.close();
        } catch (Exception ex) {
        }
        return isLatestVersion;
    }

    /**
     * A new instance is returned on each call because SimpleDateFormat keeps mutable parsing state
     * and is not meant to be shared across threads.
     */
    private DateFormat createDateFormat(boolean utc) {
        if (utc) {
            // The 'Z' is a quoted literal, not a zone pattern, so correct output depends on
            // forcing the GMT time zone on the next line.
            SimpleDateFormat dateFormat =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return dateFormat;
        } else
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    }

    /**
     * Doubles single quotes so text can sit inside a SQL string literal, for example O'Hare
     * becomes O''Hare. Null comes back unchanged, and string concatenation then writes it as the
     * four letters null between the quotes.
     */
    private String escapeSql(String value) {
        if (value != null) {
            value = value.replace("'", "''");
        }
        return  value;
    }

}
