/*
 * Checks that the support contact actions start the expected system intents: the menu tab's sheet
 * dials or e-mails, the dashboard dials, and the profile e-mails with a prefilled subject and
 * body. Each test starts a fresh TestSession process, signs in against the servers from
 * TestSession and opens a tab through MainTestSupport before clicking. Started intents are read
 * from the main activity's Robolectric shadow. Old started activities are cleared before a click
 * so that an earlier intent is not read as the new one.
 */
package com.syvemex.common.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.syvemex.common.R;
import com.syvemex.common.TestSession;
import com.syvemex.common.ui.dashboard.DashboardFragment;
import com.syvemex.common.ui.menu.MenuFragment;
import com.syvemex.common.ui.profile.ProfileFragment;
import com.syvemex.common.util.Helper;
import com.syvemex.stubs.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J23: the Menu's support sheet, the Profile's e-mail and the Dashboard's call row. */
@RunWith(RobolectricTestRunner.class)
public class ContactSupportTest {

    @Before
    public void newProcess() throws Exception {
        // Runs before every test, so each one starts from TestSession's new-process state.
        TestSession.newProcess();
    }

    /** Taps the sheet's row and waits for the intent the menu starts. */
    private static Intent fromSheet(MenuFragment menu, int row) {
        Activity main = menu.requireActivity();
        // The helper is called twice in one test, and without this clear the dial intent from the
        // first call could be returned for the second.
        shadowOf(main).clearNextStartedActivities();
        menu.requireView().findViewById(R.id.A2).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The row id belongs to the dialog that clicking A2 shows. The click must also close the
        // sheet, which the next assert checks.
        sheet.findViewById(row).performClick();
        assertFalse(sheet.isShowing());
        // The intent may be started after the click returns, so the helper polls for it. Peek
        // leaves the intent queued, so the following get still returns it.
        TestSession.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void menuSheetCallsTheBackendsNumberOrSendsAnEmail() throws Exception {
        StubServers servers = TestSession.servers();
        TestSession.signIn(servers);
        // A backend number different from the app's own lets the test tell this path apart from
        // the fallback test below.
        servers.store().getSettings().supportPhoneNumber = "+381112223334";
        MenuFragment menu = MainTestSupport.openTab(R.id.D1, MenuFragment.class);

        Intent call = fromSheet(menu, R.id.M1);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial data is "tel:" followed by the exact backend string, giving tel:+381112223334.
        assertEquals("tel:+381112223334", call.getDataString());

        Intent mail = fromSheet(menu, R.id.L1);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail intent uses a bare mailto: URI and carries the address in EXTRA_EMAIL, not in
        // the URI.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{Helper.getSupportEmail()}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void menuCallFallsBackToTheAppsNumberWhenTheBackendHasNone() throws Exception {
        TestSession.signIn(TestSession.servers());
        MenuFragment menu = MainTestSupport.openTab(R.id.D1, MenuFragment.class);
        // No number was set in the servers' settings here, so the dialer gets
        // Helper.getSupportPhone() instead.
        assertEquals("tel:" + Helper.getSupportPhone(), fromSheet(menu, R.id.M1).getDataString());
    }

    @Test
    public void profileSendsAnEmailAndTheDashboardCalls() throws Exception {
        StubServers servers = TestSession.servers();
        TestSession.signIn(servers);
        servers.store().getSettings().supportPhoneNumber = "+381112223334";

        DashboardFragment dashboard = MainTestSupport.openTab(R.id.C1, DashboardFragment.class);
        Activity main = dashboard.requireActivity();
        View view = dashboard.requireView();
        // U0 becomes visible only after asynchronous work, so the test waits for it before
        // clicking R0.
        TestSession.waitFor(() -> view.findViewById(R.id.U0).getVisibility() == View.VISIBLE);
        shadowOf(main).clearNextStartedActivities();
        view.findViewById(R.id.R0).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+381112223334", call.getDataString());

        // Registers an activity that resolves a SENDTO mailto: intent before the profile's e-mail
        // click, so the package manager reports an app that can take it.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        ProfileFragment profile = MainTestSupport.select((MainActivity) main, R.id.E1, ProfileFragment.class);
        profile.requireView().findViewById(R.id.j0).performClick();
        // Clicking j0 shows a dialog, and its r view is the one whose click starts the mail intent
        // checked below.
        ShadowDialog.getLatestDialog().findViewById(R.id.r).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{Helper.getSupportEmail()}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject and body must equal the string resources l1 and S as the fragment resolves
        // them.
        assertEquals(profile.getString(R.string.l1), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(profile.getString(R.string.S), mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
