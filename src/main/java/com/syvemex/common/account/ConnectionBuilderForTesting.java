package com.syvemex.common.account;

import android.net.Uri;

import androidx.annotation.NonNull;

import net.openid.appauth.connectivity.ConnectionBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Opens plain HTTP as well as HTTPS connections to the identity provider; used when the
 * configuration sets https_required to false (local and test servers).
 */
public final class ConnectionBuilderForTesting implements ConnectionBuilder {

    /**
     * A single shared instance; the private constructor keeps it the only one.
     */
    public static final ConnectionBuilderForTesting INSTANCE = new ConnectionBuilderForTesting();

    private static final int CONNECTION_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(15);
    private static final int READ_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(10);

    private ConnectionBuilderForTesting() {
    }

    @NonNull
    @Override
    public HttpURLConnection openConnection(@NonNull Uri uri) throws IOException {
        // The URI's scheme decides between HTTP and HTTPS, and nothing here rejects plain http.
        HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
        conn.setConnectTimeout(CONNECTION_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        // A redirect is not followed, so a 3xx reaches the caller as the response itself.
        conn.setInstanceFollowRedirects(false);
        return conn;
    }
}
