package com.syvemex.common;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;
import com.syvemex.common.util.Helper;
import com.syvemex.common.util.SQLiteDB;
import com.syvemex.stubs.StubServers;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Test support: the stand-ins, a signed-in user and waiting on the main looper. */
public final class TestSession {
    public static final String EMAIL = "driver@app.example";

    private TestSession() {
    }

    /**
     * Forgets the app's process-wide singletons (auth state, configuration, database), as a new
     * process would: Robolectric gives each test a fresh application but keeps static fields.
     */
    @SuppressWarnings("unchecked")
    public static void newProcess() throws ReflectiveOperationException {
        // The reflected field names must match the private fields, or this throws
        // NoSuchFieldException. The AtomicReference is kept and only its content is replaced by an
        // empty weak reference.
        Field auth = AuthStateManager.class.getDeclaredField("instanceRef");
        auth.setAccessible(true);
        ((AtomicReference<WeakReference<AuthStateManager>>) auth.get(null)).set(new WeakReference<>(null));
        Field config = Configuration.class.getDeclaredField("instance");
        config.setAccessible(true);
        config.set(null, new WeakReference<Configuration>(null));
        // This stays null until signIn opens the database again.
        Helper.database = null;
        // Each test gets a new package manager, so the browser is installed again every time.
        installBrowser();
    }

    /**
     * A device has a full browser: AppAuth looks for one that views http and https links and
     * opens the provider's page in it.
     */
    private static void installBrowser() {
        ShadowPackageManager packages = shadowOf(ApplicationProvider.getApplicationContext().getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        // AppAuth reads the package's signatures when choosing a browser, so the package is given
        // one.
        browser.signatures = new Signature[]{new Signature(new byte[]{1})};
        packages.installPackage(browser);
        ComponentName activity = new ComponentName(browser.packageName, browser.packageName + ".Browser");
        packages.addActivityIfNotPresent(activity);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("http");
        links.addDataScheme("https");
        packages.addIntentFilterForActivity(activity, links);
    }

    /** The stand-ins, running and emptied. */
    public static StubServers servers() throws IOException, InterruptedException {
        StubServers servers = StubServers.start();
        // Screens of an earlier test stay alive; their requests in flight finish before the data
        // (and their tokens) are emptied, or they would post a failure into this test.
        for (int seen = -1, i = 0; seen != servers.http().getRequestLog().size() && i < 16; i++) {
            // Stops once the log size stays the same over one 300 ms sleep, or after 16 rounds
            // (about 4.8 s). Since seen starts at -1, at least one round always runs.
            seen = servers.http().getRequestLog().size();
            Thread.sleep(300);
        }
        // The reset comes after the log has settled, so late requests land before it, not after.
        servers.reset();
        return servers;
    }

    /** Stores the auth state that a finished sign-in of {@link #EMAIL} leaves. */
    public static void signIn(StubServers servers) throws JSONException {
        Context context = ApplicationProvider.getApplicationContext();
        // The user is added only when absent, so a test that added it first keeps its own
        // password.
        if (servers.store().getUser(EMAIL) == null) {
            servers.store().addUser(EMAIL, "Secret123");
        }
        Configuration configuration = Configuration.getInstance(context);
        AuthorizationServiceConfiguration service = new AuthorizationServiceConfiguration(
                configuration.getAuthorizationEndpoint(), configuration.getTokenEndpoint());
        String json = servers.openId().signIn(EMAIL, configuration.getClientId(), "stub");
        // AuthState needs an authorization response to build the token request. Its code is never
        // sent, because the JSON above stands for the exchange.
        AuthorizationResponse authorization = new AuthorizationResponse.Builder(new AuthorizationRequest.Builder(
                service, configuration.getClientId(), "code", configuration.getRedirectUri()).build())
                .setAuthorizationCode("code").build();
        AuthState state = new AuthState(authorization, null);
        state.update(new TokenResponse.Builder(authorization.createTokenExchangeRequest())
                .fromResponseJsonString(json).build(), null);
        AuthStateManager.getInstance(context).updateState(state);
        // The database is opened after the state is stored, in the order a finished sign-in leaves
        // them.
        Helper.database = new SQLiteDB(context);
    }

    /** Runs the main looper until the condition holds; background work gets up to ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The condition is checked after every idle pass and before the deadline test, so a
            // condition that turns true on the last pass still passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The short sleep lets background threads progress between passes. An interrupt
                // fails the test rather than being swallowed.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
