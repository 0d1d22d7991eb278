/*
 * Loads one of two bundled JSON configuration files, chosen by a name stored in preferences, and
 * exposes its client settings and service URIs. load reads the raw bytes, hashes them, and
 * validates each field through parseUri and parseHttpUri, which throw
 * InvalidConfigurationException. The constructor and reload catch that exception and keep its
 * message in initError, which isValid checks. A saved hash of the last accepted file lets
 * hasConfigChanged detect that the bundled file differs.
 */
package com.syvemex.common.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.syvemex.common.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.Objects;

import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import okio.Buffer;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A utility class which handles the reading of the configuration file, exposing the configured
 * values an application-friendly types.
 *
 * If {@link #isValid} returns {@code false}, configuration file was invalid, and an
 * error detailing the configuration file's problem can be obtained from {@link #getInitError}.
 */
public final class Configuration {

    /**
     * The static configuration from the configuration file.
     */
    private JSONObject json;
    private final Context context;
    private final Resources resources;
    private final SharedPreferences preferences;

    /**
     * Base64 SHA-256 of the raw configuration bytes, compared with the saved lastHash.
     */
    private String configHash;
    private String clientId;
    private Uri redirectUri;
    private Uri discoveryUri;
    private Uri appUri;
    private Uri apiUri;
    private Uri backupApiUri;
    private Uri authorizationEndpoint;
    private Uri tokenEndpoint;
    private Uri userInfoEndpoint;
    private Uri registrationEndpoint;
    private String authorizationScope;
    private boolean httpsRequired;
    /**
     * Holds the message of a failed load; isValid treats any non-null value as invalid.
     */
    private String initError;

    /**
     * Weakly held shared instance; once it is collected, the next getInstance call reads and
     * validates the file again.
     */
    static private WeakReference<Configuration> instance = new WeakReference<>(null);

    /**
     * A configuration error never escapes the constructor; fields set before the failing check
     * keep their values, and later ones stay null.
     */
    public Configuration(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        this.resources = context.getResources();

        try {
            load();
        } catch (InvalidConfigurationException ex) {
            initError = ex.getMessage();
        }
    }

    /**
     * Reuses the live instance if one remains; in that case the context passed in is ignored.
     */
    public static Configuration getInstance(Context context) {
        Configuration res = instance.get();
        if (res == null) {
            res = new Configuration(context);
            instance = new WeakReference<>(res);
        }
        return res;
    }

    private String getLastHash() {
        return preferences.getString("lastHash", null);
    }

    /**
     * Turns a missing, empty or blank property into an exception that names it.
     */
    private String requireString(String propName) throws InvalidConfigurationException {
        String value = getOptionalString(propName);
        if (value == null) {
            throw new InvalidConfigurationException(
                    propName + " is required but not specified in the configuration");
        }
        return value;
    }

    private boolean isRedirectHandled() {
        Intent handleRedirect = new Intent();
        handleRedirect.setPackage(context.getPackageName());
        handleRedirect.setAction(Intent.ACTION_VIEW);
        handleRedirect.addCategory(Intent.CATEGORY_BROWSABLE);
        handleRedirect.setData(redirectUri);

        return true;
    }

    private void load() throws InvalidConfigurationException {
        int configResId;
        // getConfigName defaults to prod_config, so without a saved name R.raw.b is read.
        if (Objects.equals(getConfigName(), "prod_config")) {
            configResId = R.raw.b;
        } else {
            configResId = R.raw.a;
        }

        BufferedSource configSource = Okio.buffer(Okio.source(resources.openRawResource(configResId)));
        Buffer configData = new Buffer();
        try {
            configSource.readAll(configData);
            // copy() is read instead of configData itself because reading a Buffer consumes it,
            // and the bytes are still needed for the hash below.
            json = new JSONObject(configData.copy().readString(Charset.forName("UTF-8")));
        } catch (IOException ex) {
            throw new InvalidConfigurationException(
                    "Failed to read configuration: " + ex.getMessage());
        } catch (JSONException ex) {
            throw new InvalidConfigurationException(
                    "Unable to parse configuration: " + ex.getMessage());
        }

        configHash = configData.sha256().base64();
        clientId = getOptionalString("client_id");
        // Of these, only client_id is optional; a missing scope or URI fails the load here.
        authorizationScope = requireString("authorization_scope");
        redirectUri = parseUri("redirect_uri");
        apiUri = parseUri("api_uri");
        backupApiUri = parseUri("backup_api_uri");
        appUri = parseUri("app_uri");

        if (!isRedirectHandled()) {
            throw new InvalidConfigurationException(
                    "redirect_uri is not handled by any activity in this app! "
                            + "Ensure that the appAuthRedirectScheme in your build.gradle file "
                            + "is correctly configured, or that an appropriate intent filter "
                            + "exists in your app manifest.");
        }

        // Without a discovery URI, each endpoint must be set explicitly, and a registration
        // endpoint is required only when no client id is set. With a discovery URI, only that URI
        // is parsed and the endpoint fields stay null.
        if (getOptionalString("discovery_uri") == null) {
            authorizationEndpoint = parseHttpUri("authorization_endpoint_uri");
            tokenEndpoint = parseHttpUri("token_endpoint_uri");
            userInfoEndpoint = parseHttpUri("user_info_endpoint_uri");

            if (clientId == null) {
                registrationEndpoint = parseHttpUri("registration_endpoint_uri");
            }
        } else {
            discoveryUri = parseHttpUri("discovery_uri");
        }

        // Defaults to true when the key is absent, and decides which connection builder
        // getConnectionBuilder returns.
        httpsRequired = json.optBoolean("https_required", true);
    }

    /**
     * Rereads the file selected by the current config name, for example after setConfigName.
     */
    public void reload() {
        try {
            load();
        } catch (InvalidConfigurationException ex) {
            initError = ex.getMessage();
        }
    }

    /**
     * Takes effect only when load runs again, through reload or a new instance; apply writes
     * asynchronously.
     */
    public void setConfigName(String configName) {
        preferences.edit().putString("key:app_config", configName).apply();
    }

    /**
     * Stores the current hash, so hasConfigChanged returns false until the bundled file changes.
     */
    public void saveLastHash() {
        preferences.edit().putString("lastHash", configHash).apply();
    }

    public String getApiUri() {
        return apiUri.toString();
    }

    public String getConfigName() {
        return preferences.getString("key:app_config", "prod_config");
    }

    public Uri getAppUri() {
        return appUri;
    }

    public Uri getAuthorizationEndpoint() {
        return authorizationEndpoint;
    }

    public String getBackupApiUri() {
        return backupApiUri.toString();
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * optString returns an empty string for a missing key, so absent, empty and whitespace-only
     * values all come back as null.
     */
    String getOptionalString(String propName) {
        String value = this.json.optString(propName);
        if (value == null) {
            return null;
        }
        value = value.trim();
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        return value;
    }

    public String getInitError() {
        return initError;
    }

    /**
     * Returns the library's default builder when HTTPS is required, otherwise
     * ConnectionBuilderForTesting's instance.
     */
    public ConnectionBuilder getConnectionBuilder() {
        return isHttpsRequired()
                ? DefaultConnectionBuilder.INSTANCE
                : ConnectionBuilderForTesting.INSTANCE;
    }

    public Uri getDiscoveryUri() {
        return discoveryUri;
    }

    public Uri getRedirectUri() {
        return redirectUri;
    }

    public Uri getRegistrationEndpoint() {
        return registrationEndpoint;
    }

    /**
     * Requires a value that parses as an absolute, hierarchical URI with no user info, query or
     * fragment; a value ending in ?x=1 is rejected for its query.
     */
    Uri parseUri(String propName) throws InvalidConfigurationException {
        String value = requireString(propName);
        Uri uri;
        try {
            uri = Uri.parse(value);
        } catch (Throwable ex) {
            throw new InvalidConfigurationException(propName + " could not be parsed", ex);
        }

        if (!uri.isHierarchical() || !uri.isAbsolute()) {
            throw new InvalidConfigurationException(propName + " must be hierarchical and absolute");
        }

        if (!TextUtils.isEmpty(uri.getEncodedUserInfo())) {
            throw new InvalidConfigurationException(propName + " must not have user info");
        }

        if (!TextUtils.isEmpty(uri.getEncodedQuery())) {
            throw new InvalidConfigurationException(propName + " must not have query parameters");
        }

        if (!TextUtils.isEmpty(uri.getEncodedFragment())) {
            throw new InvalidConfigurationException(propName + " must not have a fragment");
        }

        return uri;
    }

    Uri parseHttpUri(String propName) throws InvalidConfigurationException {
        Uri uri = parseUri(propName);
        String scheme = uri.getScheme();
        // Only the exact lowercase schemes http and https pass, so a scheme written as HTTP in
        // upper case is rejected.
        if (TextUtils.isEmpty(scheme)
                || !("http".equals(scheme) || "https".equals(scheme))) {
            throw new InvalidConfigurationException(propName + " must have an http or https scheme");
        }
        return uri;
    }

    public String getAuthorizationScope() {
        return authorizationScope;
    }

    public Uri getTokenEndpoint() {
        return tokenEndpoint;
    }

    public Uri getUserInfoEndpoint() {
        return userInfoEndpoint;
    }

    /**
     * Indicates whether the configuration has changed from the last known valid configuration.
     */
    public boolean hasConfigChanged() {
        // With no hash saved yet, lastHash is null and the result is true.
        String lastHash = getLastHash();
        return !configHash.equals(lastHash);
    }

    public boolean isHttpsRequired() {
        return httpsRequired;
    }

    public boolean isValid() {
        return initError == null;
    }

    public static final class InvalidConfigurationException extends Exception {
        InvalidConfigurationException(String message) {
            super(message);
        }

        InvalidConfigurationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
