/*
 * Checks how Configuration loads: the packaged config under the prod and staging names, and the
 * error reported for each broken set of keys. load passes a JSON string through a wrapped Context.
 * Its Resources returns that string for any raw resource id, so Configuration parses it instead of
 * the packaged file.
 */
package com.syvemex.common.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    @Test
    public void savedNameChoosesProdOrStaging() {
        Context context = ApplicationProvider.getApplicationContext();
        Configuration configuration = new Configuration(context);
        // The packaged prod config points at a local plain-http API, so HTTPS is not required and
        // the testing connection builder is used.
        assertTrue(configuration.isValid());
        assertEquals("prod_config", configuration.getConfigName());
        assertEquals("http://127.0.0.1:18080/api/", configuration.getApiUri());
        assertFalse(configuration.isHttpsRequired());
        assertTrue(configuration.getConnectionBuilder() instanceof ConnectionBuilderForTesting);
        // After saving the hash of the content just read, hasConfigChanged stays false until
        // different content is loaded.
        configuration.saveLastHash();
        assertFalse(configuration.hasConfigChanged());

        configuration.setConfigName("staging_config");
        // Reloading under the new name reads different content, which no longer matches the saved
        // hash.
        configuration.reload();
        assertEquals("http://127.0.0.1:18080/staging/api/", configuration.getApiUri());
        assertTrue(configuration.hasConfigChanged());
    }

    /** A Configuration read from the given JSON in place of the raw config file. */
    private static Configuration load(String json) {
        Context base = ApplicationProvider.getApplicationContext();
        Context context = new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                Resources real = base.getResources();
                // Built from the real assets, metrics and configuration, so everything except
                // openRawResource behaves normally.
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        // A new stream on each call, so repeated reads each get the whole JSON.
                        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
                    }
                };
            }
        };
        return new Configuration(context);
    }

    @Test
    public void eachRuleOfTheKeysIsChecked() {
        // The JSON is assembled from fragments, and each case below leaves out or breaks one of
        // them; the first case, for example, has no scope.
        String endpoints = ",\"authorization_endpoint_uri\":\"http://h/a\",\"token_endpoint_uri\":\"http://h/t\","
                + "\"user_info_endpoint_uri\":\"http://h/u\"";
        String uris = "\"redirect_uri\":\"com.syvemex.common:/cb\",\"api_uri\":\"http://h/api/\","
                + "\"backup_api_uri\":\"http://h/b/\",\"app_uri\":\"http://h/app/\"";
        String scope = "\"authorization_scope\":\"openid\",";
        String client = ",\"client_id\":\"c\"";

        assertEquals("authorization_scope is required but not specified in the configuration",
                load("{" + uris + endpoints + client + "}").getInitError());
        assertEquals("api_uri must not have query parameters",
                load("{" + scope + uris.replace("h/api/", "h/api/?x=1") + endpoints + client + "}").getInitError());
        assertEquals("token_endpoint_uri must have an http or https scheme",
                load("{" + scope + uris + endpoints.replace("http://h/t", "ftp://h/t") + client + "}").getInitError());
        // Leaving out client_id produces the registration endpoint message rather than one naming
        // client_id.
        assertEquals("registration_endpoint_uri is required but not specified in the configuration",
                load("{" + scope + uris + endpoints + "}").getInitError());
        // With discovery_uri instead of the explicit endpoints the configuration is valid, and
        // HTTPS is reported as required.
        Configuration discovered = load("{" + scope + uris + client + ",\"discovery_uri\":\"https://h/.well-known\"}");
        assertTrue(discovered.isValid());
        assertTrue(discovered.isHttpsRequired());
        assertEquals("https://h/.well-known", discovered.getDiscoveryUri().toString());
    }
}
