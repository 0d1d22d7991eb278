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
        assertTrue(configuration.isValid());
        assertEquals("prod_config", configuration.getConfigName());
        assertEquals("http://127.0.0.1:18080/api/", configuration.getApiUri());
        assertFalse(configuration.isHttpsRequired());
        assertTrue(configuration.getConnectionBuilder() instanceof ConnectionBuilderForTesting);

        configuration.setConfigName("staging_config");
        configuration.reload();
        assertEquals("http://127.0.0.1:18080/staging/api/", configuration.getApiUri());
    }

    @Test
    public void configWithoutARequiredKeyIsRefused() {
        Context base = ApplicationProvider.getApplicationContext();
        String json = "{\"authorization_scope\":\"openid\",\"redirect_uri\":\"com.syvemex.common:/cb\","
                + "\"api_uri\":\"http://127.0.0.1/api/\",\"backup_api_uri\":\"http://127.0.0.1/b/\","
                + "\"app_uri\":\"http://127.0.0.1/app/\",\"client_id\":\"c\"}";
        Context context = new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                Resources real = base.getResources();
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
                    }
                };
            }
        };
        Configuration configuration = new Configuration(context);
        assertFalse(configuration.isValid());
        assertEquals("authorization_endpoint_uri is required but not specified in the configuration",
                configuration.getInitError());
    }
}
