/*
 * Drives the menu tab of the main screen under Robolectric and checks where its clicks lead: the
 * ticket history list, sign-out, and the version label, staging label and terms page. Each test
 * signs in against StubServers, seeds the backend store, opens the tab through
 * MainTestSupport.openTab, clicks views, and then inspects started intents, dialogs, the database
 * and the auth state. Results that arrive later are polled with TestSession.waitFor before any
 * assertion. The sign-out and staging tests call TestSession.newProcess a second time midway to
 * check what a later start sees.
 */
package com.syvemex.common.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.syvemex.common.R;
import com.syvemex.common.TestSession;
import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.ui.LandingActivity;
import com.syvemex.common.ui.MainTestSupport;
import com.syvemex.common.ui.WebViewActivity;
import com.syvemex.common.ui.activities.TicketHistoryActivity;
import com.syvemex.common.util.Helper;
import com.syvemex.common.util.SQLiteDBTest;
import com.syvemex.stubs.BackendStore;
import com.syvemex.stubs.StubServers;

import net.openid.appauth.AuthState;
import net.openid.appauth.RegistrationRequest;
import net.openid.appauth.RegistrationResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {

    /**
     * Runs before every test, so each test begins with TestSession.newProcess() instead of
     * carrying on from the previous test's session.
     */
    @Before
    public void newProcess() throws Exception {
        TestSession.newProcess();
    }

    /**
     * The cast fails with ClassCastException if the view is not a TextView, and a missing id fails
     * with NullPointerException, so a wrong id breaks the test at once.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void ticketHistoryListsTheUsersTickets() throws Exception {
        StubServers servers = TestSession.servers();
        TestSession.signIn(servers);
        // The address is set on the returned car park so the row can show it; the 150 passed here
        // comes back in the row as "150.00 RSD".
        servers.store().addCarPark("CP-1", "Central garage", 150).address = "Main street 1";
        BackendStore.Ticket ticket = servers.store().addTicket(TestSession.EMAIL, "CP-1");
        // A second ticket for another address on the same car park makes the single expected row
        // prove that the history lists only the signed-in user's tickets.
        servers.store().addTicket("other@app.example", "CP-1");

        MenuFragment menu = MainTestSupport.openTab(R.id.D1, MenuFragment.class);
        menu.requireView().findViewById(R.id.I3).performClick();
        // getNextStartedActivity removes and returns the intent the click recorded; that same
        // intent then builds the history activity, so it gets the same extras.
        Intent next = shadowOf(menu.requireActivity()).getNextStartedActivity();
        assertEquals(TicketHistoryActivity.class.getName(), next.getComponent().getClassName());

        TicketHistoryActivity history = Robolectric.buildActivity(TicketHistoryActivity.class, next).setup().get();
        ListView list = history.findViewById(R.id.i1);
        // The adapter is only set once loading finishes, so the test polls before counting rows.
        TestSession.waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // Passing a null convertView makes getView inflate and bind a new row, so the fields can
        // be read without laying out the ListView.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(ticket.ticketNumber, text(row, R.id.ticket_number));
        assertEquals("Central garage", text(row, R.id.ticket_location));
        assertEquals("Main street 1", text(row, R.id.ticket_address));
        assertEquals("150.00 RSD", text(row, R.id.ticket_price));
        // The expected text is built the same way, from the string resource and
        // Helper.formatDateTime, so the check holds in any locale and time zone.
        assertEquals(history.getString(R.string.ticket_entry_time, Helper.formatDateTime(history, ticket.startTime)),
                text(row, R.id.ticket_start_time));
        // With one ticket, c3 is gone and c2 is invisible rather than gone; the next test shows c3
        // turning visible when there are no tickets.
        assertEquals(View.GONE, history.findViewById(R.id.c3).getVisibility());
        assertEquals(View.INVISIBLE, history.findViewById(R.id.c2).getVisibility());
    }

    @Test
    public void ticketHistoryWithoutTicketsShowsTheEmptyText() throws Exception {
        TestSession.signIn(TestSession.servers());
        // The activity is built directly, without the menu, and no tickets are seeded.
        TicketHistoryActivity history = Robolectric.buildActivity(TicketHistoryActivity.class).setup().get();
        TestSession.waitFor(() -> history.findViewById(R.id.c3).getVisibility() == View.VISIBLE);
        // Once c3 is visible, the ListView must still have no adapter at all.
        assertNull(((ListView) history.findViewById(R.id.i1)).getAdapter());
    }

    @Test
    public void signOutClearsTheUserAndTheNextStartShowsLanding() throws Exception {
        StubServers servers = TestSession.servers();
        TestSession.signIn(servers);
        Context context = ApplicationProvider.getApplicationContext();
        AuthStateManager manager = AuthStateManager.getInstance(context);
        AuthState state = manager.getState();
        // Records a registration response with client id registered-client, so after sign-out the
        // test can check that the registration survives while the authorization does not.
        state.update(new RegistrationResponse.Builder(new RegistrationRequest.Builder(
                state.getAuthorizationServiceConfiguration(),
                Collections.singletonList(Uri.parse("com.syvemex.common:/oauth2redirect"))).build())
                .setClientId("registered-client").build());
        manager.updateState(state);
        // Seeds one parking-space access so that the later emptiness check proves sign-out cleared
        // it.
        Helper.database.insertOrUpdateParkingSpaceAccess(SQLiteDBTest.access("R1", "GarageNet"));

        MenuFragment menu = MainTestSupport.openTab(R.id.D1, MenuFragment.class);
        Activity main = menu.requireActivity();
        // Drops intents the main activity already recorded, so the next one fetched is the one
        // sign-out starts.
        shadowOf(main).clearNextStartedActivities();
        menu.requireView().findViewById(R.id.u2).performClick();
        // The click opens a dialog, and its confirm view is clicked; sign-out then finishes the
        // main activity, which the test waits for.
        ShadowDialog.getLatestDialog().findViewById(R.id.r).performClick();
        TestSession.waitFor(main::isFinishing);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        // assertEquals on the whole flag word means FLAG_ACTIVITY_CLEAR_TOP must be the only flag
        // set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        assertTrue(Helper.database.getParkingPlaceAccesses("").isEmpty());
        AuthState after = manager.getState();
        assertFalse(after.isAuthorized());
        // Sign-out removes the authorization but keeps the service configuration and the last
        // registration response, including the client id set above.
        assertNotNull(after.getAuthorizationServiceConfiguration());
        assertEquals("registered-client", after.getLastRegistrationResponse().clientId);

        // After a new process, LandingActivity must stay up: it starts no other activity and does
        // not finish.
        TestSession.newProcess();
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        assertNull(shadowOf(landing).getNextStartedActivity());
        assertFalse(landing.isFinishing());
    }

    @Test
    public void showsTheVersionTheStagingLabelAndTheTerms() throws Exception {
        StubServers servers = TestSession.servers();
        TestSession.signIn(servers);
        MenuFragment menu = MainTestSupport.openTab(R.id.D1, MenuFragment.class);
        View root = menu.requireView();
        assertEquals("Ver. 1.0.0.1", text(root, R.id.Q3));
        // With no config preference stored, d is gone.
        assertEquals(View.GONE, root.findViewById(R.id.d).getVisibility());

        root.findViewById(R.id.K3).performClick();
        Intent terms = shadowOf(menu.requireActivity()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        // The url extra is the website URL followed by terms-and-conditions?language=en.
        assertEquals(Helper.getWebsiteUrl() + "terms-and-conditions?language=en", terms.getStringExtra("url"));

        Context context = ApplicationProvider.getApplicationContext();
        // commit() writes synchronously, so the value is stored before the restart; after signing
        // in again, the new process must show staging_config in d.
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("key:app_config", "staging_config").commit();
        TestSession.newProcess();
        TestSession.signIn(servers);
        View staging = MainTestSupport.openTab(R.id.D1, MenuFragment.class).requireView();
        assertEquals(View.VISIBLE, staging.findViewById(R.id.d).getVisibility());
        assertEquals("staging_config", text(staging, R.id.d));
    }
}
