package teltano.lakoparkiraj.com.teltano.server.repository;

import com.google.gson.Gson;

import teltano.lakoparkiraj.com.teltano.server.model.SystemConfigurationModel;
import teltano.lakoparkiraj.com.teltano.ui.account.AuthStateManager;
import teltano.lakoparkiraj.com.teltano.ui.account.Configuration;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the system configuration from the settings endpoint.
 */
public class SettingsRepository extends RepositoryBase {

    private String basePath = "v1/Settings";

    public SettingsRepository(AuthStateManager authStateManager, Configuration configuration) {
        super(authStateManager, configuration);
    }

    /**
     * Returns null on any failure, including a non-200 status or a missing token, and the cause is
     * dropped. Callers need a fallback for the supported versions and the service messages.
     */
    public SystemConfigurationModel fetchSystemConfiguration() {
        SystemConfigurationModel result = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(resolveBaseUrl() + basePath);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);

            // authentication header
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
            result = new Gson().fromJson(response.toString(), SystemConfigurationModel.class);
            urlConnection.disconnect();
        } catch (Exception ex) {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }
}
