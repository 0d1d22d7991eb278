package teltano.lakoparkiraj.com.teltano.server.repository;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import teltano.lakoparkiraj.com.teltano.server.model.ReservableAccessGroupModel;
import teltano.lakoparkiraj.com.teltano.ui.account.AuthStateManager;
import teltano.lakoparkiraj.com.teltano.ui.account.Configuration;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads parking place data with the current user's bearer token.
 */
public class ParkingPlaceRepository extends RepositoryBase {
    private String basePath = "v1/ParkingPlace";

    public ParkingPlaceRepository(AuthStateManager authStateManager, Configuration configuration) {
         super(authStateManager, configuration);
    }

    /**
     * Returns null on any failure (network, non-200, parse), and the exception is dropped, so
     * callers cannot tell an error from an empty reply except by null.
     */
    public List<ReservableAccessGroupModel> fetchReservableAccessGroups() {
        List<ReservableAccessGroupModel> result = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(resolveBaseUrl() + basePath + "/ReservableAccessGroups");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);

            // getCurrent() is called unguarded; if it throws, the method returns null like any
            // other failure.
            urlConnection.setRequestProperty("Authorization", "Bearer "
                    + this.authStateManager.getCurrent().getAccessToken());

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

            // An anonymous TypeToken subclass keeps the generic element type so Gson builds
            // ReservableAccessGroupModel items instead of maps.
            Type listType = new TypeToken<ArrayList<ReservableAccessGroupModel>>() {
            }.getType();

            result = new Gson().fromJson(response.toString(), listType);
            urlConnection.disconnect();
        } catch (Exception ex) {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }
}
