package teltano.lakoparkiraj.com.teltano.server.repository;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import teltano.lakoparkiraj.com.teltano.model.ClientParkingSpaceAccess;
import teltano.lakoparkiraj.com.teltano.server.model.ServerAccessStatus;
import teltano.lakoparkiraj.com.teltano.server.model.ServerOpenGate;
import teltano.lakoparkiraj.com.teltano.server.model.ServerParkingSpaceAccess;
import teltano.lakoparkiraj.com.teltano.ui.account.AuthStateManager;
import teltano.lakoparkiraj.com.teltano.ui.account.Configuration;
import teltano.lakoparkiraj.com.teltano.util.Helper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Calls the access endpoints and mirrors granted accesses into the local database through
 * Helper.database.
 */
public class ParkingSpaceAccessRepository extends RepositoryBase {
    private static String accessPath = "v1/ParkingPlaceAccess";

    public ParkingSpaceAccessRepository(AuthStateManager authStateManager,Configuration configuration) {
         super(authStateManager, configuration);
    }

    /**
     * Posts the gate request as JSON and returns the parsed status, or null on any failure. No
     * Authorization header is sent.
     */
    public ServerAccessStatus checkSingleAccessStatus(ServerOpenGate openGate) {
        ServerAccessStatus result = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(resolveBaseUrl() + accessPath + "/SingleAccessStatus");

            String jsonBody = new Gson().toJson(openGate);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");

            OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
            // getBytes() uses the platform default charset while the header declares utf-8; both
            // agree only where the default is UTF-8.
            os.write(jsonBody.getBytes());
            os.flush();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                throw new RuntimeException("Failed : HTTP error code : " + urlConnection.getResponseCode());
            }

            BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));

            String s;
            // Lines are joined without separators, which is fine for JSON but loses newlines
            // inside the text.
            String response = "";
            while ((s = br.readLine()) != null) {
                response+=s;
            }

            os.close();
            urlConnection.disconnect();
            result = new Gson().fromJson(response, ServerAccessStatus.class);
        } catch (Exception ex) {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

    /**
     * Values are put into the query string as given, without URL encoding, so characters like & or
     * spaces change the request. pushId is sent as the email parameter.
     */
    public ServerParkingSpaceAccess grantSingleAccess(String token, String pushId, String deviceId) {
        ServerParkingSpaceAccess result = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(resolveBaseUrl() + accessPath + "/SingleAccessGrant?reservationCode=" + token
                    + "&email=" + pushId + "&deviceId=" + deviceId);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);

            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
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

            // A cancelled grant clears all stored accesses, not just this one. If the body parses
            // to null, this line throws and the method still returns null.
            if (result.isCancelled()) {
                Helper.database.clearAccesses();
            } else {
                Helper.database.saveAccess(result);
            }
        } catch (Exception ex) {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

    /**
     * Syncs local accesses with the server list: saves active ones, deletes cancelled ones, then
     * removes local entries the server no longer reports. Returns null on failure, leaving the
     * local data partly updated if the failure happens mid-sync.
     */
    public ArrayList<ServerParkingSpaceAccess> fetchUserAccessGrants(String deviceId) {
        ArrayList<ServerParkingSpaceAccess> result = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(resolveBaseUrl() + accessPath + "/UserAccessGrants?deviceId=" + deviceId);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);

            urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            urlConnection.setRequestProperty("Authorization", "Bearer " + this.authStateManager.getCurrent().getAccessToken());

            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                throw new RuntimeException("Failed : HTTP error code : " + urlConnection.getResponseCode());
            }

            BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));

            String s;
            StringBuilder response = new StringBuilder();
            while ((s = br.readLine()) != null) {
                response.append(s);
            }

            Type listType = new TypeToken<ArrayList<ServerParkingSpaceAccess>>(){}.getType();
            result = new Gson().fromJson(response.toString(), listType);

            // An empty or null JSON body makes result null, and iterating throws here, so the sync
            // is skipped and null is returned.
            for (ServerParkingSpaceAccess a : result) {
                if (a.isCancelled()) {
                    Helper.database.deleteAccess(a.getReservationCode());
                } else {
                    Helper.database.saveAccess(a);
                }
            }

            // remove locally stored accesses the server no longer reports
            for (ClientParkingSpaceAccess ca : Helper.database.getAccesses("")) {
                boolean found = false;
                for (ServerParkingSpaceAccess sa : result) {
                    // Matches a local ticket number against the server reservation code; once
                    // found stays true, later entries do not reset it. A null reservation code
                    // throws.
                    if (found || sa.getReservationCode().equals(ca.getTicketNumber())) {
                        found = true;
                    }
                }

                if (!found) {
                    Helper.database.deleteAccess(ca.getTicketNumber());
                }
            }
            urlConnection.disconnect();

        } catch (Exception ex) {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

    /**
     * Returns the raw response text, or the literal "Error" on any failure, so callers must
     * compare against that string rather than null.
     */
    public String openGateSingleAccess(ServerOpenGate openGate) {
        String result = "Error";
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(resolveBaseUrl() + accessPath + "/OpenGateSingleAccess");

            String jsonBody = new Gson().toJson(openGate);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");

            OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
            os.write(jsonBody.getBytes());
            os.flush();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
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
