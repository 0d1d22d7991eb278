/*
 * Loads the system configuration with one authenticated GET to the Settings path and decodes it
 * with Gson into a SystemConfigurationModel. Network or parse failures return null instead of
 * throwing.
 */
package com.syvemex.common.server.repository;

import android.content.Context;

import com.google.gson.Gson;

import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.server.model.SystemConfigurationModel;

public class SettingsRepository extends RepositoryBase {

    private String basePath = "v1/Settings";

    public SettingsRepository(AuthStateManager authStateManager, String baseUrl, String clientId) {
        super(authStateManager, baseUrl, clientId);
    }

    public SystemConfigurationModel getSystemConfiguration(Context context) {
        SystemConfigurationModel result = null;
        try {
            String response = new HttpClient(context, mAuthStateManager)
                    .executeRequestJava(baseUrl + basePath, "GET");
            // An empty body also makes Gson return null, so it looks the same as a failure.
            result = new Gson().fromJson(response, SystemConfigurationModel.class);
        } catch (Exception ex) {
            result = null;
        }

        return result;
    }
}
