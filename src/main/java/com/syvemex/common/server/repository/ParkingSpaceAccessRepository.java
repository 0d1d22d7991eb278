/*
 * Calls the ParkingPlaceAccess endpoint to check access status, grant or recheck single accesses,
 * list the user's accesses and open gates, and mirrors the results into the local database held by
 * Helper. The POST calls and the grant call open raw HttpURLConnections without the auth manager,
 * while getAccesses goes through the authenticated HttpClient. Three public methods lead into
 * grantSingleAccess, which stores or clears local data from the reply. Each method catches every
 * exception and reports failure through its return value: null, or the string Error from openGate.
 */
package com.syvemex.common.server.repository;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.model.ClientParkingSpaceAccess;
import com.syvemex.common.server.model.ServerAccessStatus;
import com.syvemex.common.server.model.ServerOpenGate;
import com.syvemex.common.server.model.ServerParkingSpaceAccess;
import com.syvemex.common.util.Helper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ParkingSpaceAccessRepository extends RepositoryBase {
    /**
     * Static, so all instances share it; each call appends it to baseUrl, so baseUrl is expected
     * to end with a slash.
     */
    private static String accessPath = "v1/ParkingPlaceAccess";

    public ParkingSpaceAccessRepository(AuthStateManager authStateManager, String baseUrl, String clientId) {
         super(authStateManager, baseUrl, clientId);
    }

    /**
     * POSTs the gate request as JSON and decodes the reply into a ServerAccessStatus; a non-200
     * reply, an I/O error or a parse error returns null.
     */
    public ServerAccessStatus checkSingleAccessStatus(ServerOpenGate openGate) {
        ServerAccessStatus result = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(baseUrl + accessPath + "/SingleAccessStatus");

            String jsonBody = new Gson().toJson(openGate);

            urlConnection = (HttpURLConnection) url.openConnection();
            // Read and connect timeouts are both 15 seconds, given in milliseconds.
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            // Without doOutput, a JDK HttpURLConnection refuses getOutputStream().
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");

            OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
            os.write(jsonBody.getBytes());
            os.flush();

            int responseCode = urlConnection.getResponseCode();
            // Any status other than 200, other 2xx codes included, throws, so the catch below
            // leaves the result null.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new RuntimeException("Failed : HTTP error code : " + urlConnection.getResponseCode());
            }

            BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));

            String s;
            String response = "";
            // Lines are joined with their line breaks dropped, which JSON parsing tolerates.
            while ((s = br.readLine()) != null) {
                response+=s;
            }

            os.close();
            urlConnection.disconnect();
            result = new Gson().fromJson(response, ServerAccessStatus.class);
        } catch (Exception ex) {
            // Disconnects on the failure path as well; result stays null.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

    /**
     * Activates an access from its identifier and user; see grantSingleAccess.
     */
    public ServerParkingSpaceAccess activateAccess(String identifier, String user, String deviceId) {
        return grantSingleAccess(identifier, user, deviceId);
    }

    /**
     * Rechecks a stored access; see grantSingleAccess.
     */
    public ServerParkingSpaceAccess checkParkingSpaceAccess(String reservationCode, String clientEmail, String deviceId) {
        return grantSingleAccess(reservationCode, clientEmail, deviceId);
    }

    /**
     * Rechecks a stored access; see grantSingleAccess. The second value is sent as the email
     * parameter.
     */
    public ServerParkingSpaceAccess getParkingSpaceAccess(String reservationCode, String passwordToken, String deviceId) {
        return grantSingleAccess(reservationCode, passwordToken, deviceId);
    }

    /**
     * Values are URL-encoded into the query string.
     */
    private ServerParkingSpaceAccess grantSingleAccess(String reservationCode, String email, String deviceId) {
        ServerParkingSpaceAccess result = null;
        HttpURLConnection urlConnection = null;
        try {
            // URLEncoder.encode throws on a null argument, so a null value returns null before any
            // request is made.
            URL url = new URL(baseUrl + accessPath + "/SingleAccessGrant?reservationCode=" + URLEncoder.encode(reservationCode, "UTF-8")
                    + "&email=" + URLEncoder.encode(email, "UTF-8") + "&deviceId=" + URLEncoder.encode(deviceId, "UTF-8"));
            urlConnection = (HttpURLConnection) url.openConnection();
            // 10-second read and 15-second connect timeouts; no method is set, so the connection
            // uses the default GET.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);

            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new RuntimeException("Failed : HTTP error code : " + urlConnection.getResponseCode());
            }

            BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));

            String s;
            StringBuilder response = new StringBuilder();
            while ((s = br.readLine()) != null) {
                response.append(s);
            }

            result = new Gson().fromJson(response.toString(), ServerParkingSpaceAccess.class);
            urlConnection.disconnect();

            // An empty body decodes to null, so this call throws and the method returns null; if
            // the database call throws instead, the decoded result is still returned.
            if (result.isCancelled()) {
                Helper.database.clearAll();
            } else {
                Helper.database.insertOrUpdateParkingSpaceAccess(result);
            }
        } catch (Exception ex) {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

    /**
     * Downloads all grants for the device through the authenticated client, then reconciles the
     * local database with them in two passes.
     */
    public ArrayList<ServerParkingSpaceAccess> getAccesses(Context context, String deviceId) {
        ArrayList<ServerParkingSpaceAccess> result = null;
        try {
            // deviceId is placed in the query string as is, without encoding.
            String url = baseUrl + accessPath + "/UserAccessGrants?deviceId=" + deviceId;
            String response = new HttpClient(context, mAuthStateManager).executeRequestJava(url, "GET");

            Type listType = new TypeToken<ArrayList<ServerParkingSpaceAccess>>(){}.getType();
            result = new Gson().fromJson(response, listType);

            // First pass: a cancelled grant removes both its access row and its gate access by
            // reservation code, and any other grant is inserted or updated. A null list, from an
            // empty body, throws here and returns null before anything local changes.
            for (ServerParkingSpaceAccess a : result) {
                if (a.isCancelled()) {
                    Helper.database.deleteParkingSpaceAccess(a.getReservationCode());
                    Helper.database.deleteGateAccess(a.getReservationCode());
                } else {
                    Helper.database.insertOrUpdateParkingSpaceAccess(a);
                }
            }

            // remove locally stored accesses the server no longer reports
            for (ClientParkingSpaceAccess ca : Helper.database.getParkingPlaceAccesses("")) {
                boolean found = false;
                for (ServerParkingSpaceAccess sa : result) {
                    // Matches a local reservation code against the server one; once found stays
                    // true, later entries do not reset it. A null reservation code throws.
                    if (found || sa.getReservationCode().equals(ca.getReservationCode())) {
                        found = true;
                    }
                }

                // A local entry with no match among the server grants is deleted with its gate
                // access; an empty server list therefore deletes every local entry.
                if (!found) {
                    Helper.database.deleteParkingSpaceAccess(ca.getReservationCode());
                    Helper.database.deleteGateAccess(ca.getReservationCode());
                }
            }
        } catch (Exception ex) {
            // A failure partway through returns null even after some local rows have changed.
            result = null;
        }

        return result;
    }

    /**
     * POSTs the gate request as JSON and returns the raw reply body as a string, with no decoding.
     */
    public String openGate(ServerOpenGate openGate) {
        // Returned as is when any step throws, a non-200 status included.
        String result = "Error";
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(baseUrl + accessPath + "/OpenGateSingleAccess");

            String jsonBody = new Gson().toJson(openGate);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            // Without doOutput, a JDK HttpURLConnection refuses getOutputStream().
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");

            OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
            os.write(jsonBody.getBytes());
            os.flush();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new RuntimeException("Failed : HTTP error code : " + urlConnection.getResponseCode());
            }

            BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));

            String s;
            StringBuilder response = new StringBuilder();
            while ((s = br.readLine()) != null) {
                response.append(s);
            }

            os.close();
            urlConnection.disconnect();
            result = response.toString();
        } catch (Exception ex) {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

}
