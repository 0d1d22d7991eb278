/*
 * Tests how AccountRepository handles an expiring access token. After a sign-in with a 30-second
 * token lifetime, a password change succeeds with a newly issued token. Once the stub provider
 * revokes refresh tokens, the next change fails and the password stays as it was. That failure
 * also ends the session, empties the local accesses and starts LandingActivity with
 * FLAG_ACTIVITY_CLEAR_TASK. changePassword runs the blocking repository call on its own executor
 * so the test thread stays free to wait on it.
 */
package com.syvemex.common.server.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.syvemex.common.TestSession;
import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;
import com.syvemex.common.account.LoginActivity;
import com.syvemex.common.account.LoginActivityTest;
import com.syvemex.common.server.model.ChangePasswordModel;
import com.syvemex.common.server.model.GenericResponseModel;
import com.syvemex.common.ui.LandingActivity;
import com.syvemex.common.util.Helper;
import com.syvemex.common.util.SQLiteDB;
import com.syvemex.common.util.SQLiteDBTest;
import com.syvemex.stubs.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    @Before
    public void newProcess() throws Exception {
        TestSession.newProcess();
    }

    /** A repository call on a worker thread, the main looper running meanwhile (token refreshes answer there). */
    private static GenericResponseModel changePassword(AccountRepository repository, String from, String to) throws Exception {
        // ChangePasswordModel gets null first, then the current and the new password, in the order
        // the test passes them.
        Future<GenericResponseModel> call = Executors.newSingleThreadExecutor().submit(() -> repository.changePassword(
                ApplicationProvider.getApplicationContext(), new ChangePasswordModel(null, from, to)));
        TestSession.waitFor(call::isDone);
        // The future is done at this point, so get returns at once or rethrows the call's
        // exception wrapped in ExecutionException.
        return call.get();
    }

    @Test
    public void expiringTokenIsRefreshedAndARefusedRefreshSendsTheUserToLanding() throws Exception {
        Application context = ApplicationProvider.getApplicationContext();
        StubServers servers = TestSession.servers();
        // With 30-second tokens, the first repository call below leads to a second token being
        // issued.
        servers.openId().setAccessTokenLifetimeSeconds(30);
        servers.store().addUser(TestSession.EMAIL, "Secret123");
        // LoginActivity is built without a launch intent. signInAtProvider takes the AppAuth
        // request it started and completes the sign-in.
        LoginActivityTest.signInAtProvider(Robolectric.buildActivity(LoginActivity.class).setup().get(),
                TestSession.EMAIL, "Secret123");
        // A local access R1 is stored so the end of the test can check that the refused refresh
        // removes it.
        Helper.database = new SQLiteDB(context);
        Helper.database.insertOrUpdateParkingSpaceAccess(SQLiteDBTest.access("R1", "GarageNet"));
        AuthStateManager auth = AuthStateManager.getInstance(context);
        Configuration configuration = Configuration.getInstance(context);
        AccountRepository repository = new AccountRepository(auth, configuration.getApiUri(), configuration.getClientId());

        String before = auth.getState().getAccessToken();
        assertTrue(changePassword(repository, "Secret123", "Other123").isSuccessful());
        assertFalse(before.equals(auth.getState().getAccessToken()));
        // Two tokens were issued: one at sign-in and one replacing it before the password change.
        assertEquals(2, servers.openId().getIssuedAccessTokenCount());
        assertEquals("Other123", servers.store().getUser(TestSession.EMAIL).password);

        // With refresh tokens revoked, the expiring token cannot be replaced, so the second change
        // must fail on the server side.
        servers.openId().revokeRefreshTokens();
        assertFalse(changePassword(repository, "Other123", "Third123").isSuccessful());
        assertEquals("Other123", servers.store().getUser(TestSession.EMAIL).password);
        Intent landing = shadowOf(context).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), landing.getComponent().getClassName());
        // CLEAR_TASK on the LandingActivity intent drops the screens behind it.
        assertTrue((landing.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(auth.getState().isAuthorized());
        // R1, stored above, is no longer returned from the local database.
        assertTrue(Helper.database.getParkingPlaceAccesses("").isEmpty());
    }
}
