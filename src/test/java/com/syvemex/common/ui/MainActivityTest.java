/*
 * Robolectric tests for MainActivity's bottom bar and launch-link handling, each starting from a
 * fresh TestSession.newProcess(). Two tests sign in against StubServers and seed a shared location
 * before the activity is built. They then check which tab ids the bar holds, in what order, which
 * fragment each opens, and what PrefHelper keeps about the location. The third test starts from a
 * VIEW intent with no active network. It checks that the link is saved during create and that a
 * toast appears once the activity resumes. Menus and fragments are polled with TestSession.waitFor
 * because they appear only after the activity's loading finishes.
 */
package com.syvemex.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.Menu;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.syvemex.common.R;
import com.syvemex.common.TestSession;
import com.syvemex.common.ui.dashboard.DashboardFragment;
import com.syvemex.common.ui.grants.AccessGrantsFragment;
import com.syvemex.common.ui.menu.MenuFragment;
import com.syvemex.common.ui.profile.ProfileFragment;
import com.syvemex.common.ui.sharingModule.SharingModuleFragment;
import com.syvemex.common.util.PrefHelper;
import com.syvemex.stubs.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void newProcess() throws Exception {
        TestSession.newProcess();
    }

    @Test
    public void showsTheTabsAndEachOpensItsFragment() throws Exception {
        StubServers servers = TestSession.servers();
        TestSession.signIn(servers);
        // The location's owner is the signed-in email, so the test expects the extra tab and the
        // id 42 saved as the string "42" under key:product_id.
        servers.store().addSharedLocation(42, "Shared garage", TestSession.EMAIL);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView bar = activity.findViewById(R.id.A1);
        // The bar is filled after setup returns, so the test waits for all five items before
        // reading positions.
        TestSession.waitFor(() -> bar.getMenu().size() == 5);

        Menu menu = bar.getMenu();
        // order and fragments are parallel arrays: the i-th id is expected to open the i-th
        // fragment class.
        int[] order = {R.id.C1, R.id.B1, R.id.F1, R.id.E1, R.id.D1};
        Class<?>[] fragments = {DashboardFragment.class, AccessGrantsFragment.class,
                SharingModuleFragment.class, ProfileFragment.class, MenuFragment.class};
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], menu.getItem(i).getItemId());
        }
        assertEquals(DashboardFragment.class, MainTestSupport.current(activity).getClass());
        PrefHelper prefs = new PrefHelper(activity);
        assertEquals("42", prefs.getString("key:product_id"));
        assertEquals("Shared garage", prefs.getString("key:sharing_module_title"));
        // Selecting from the last id back to the first makes every selection a change of tab. The
        // final one returns to the dashboard, which was already showing at start.
        for (int i = order.length - 1; i >= 0; i--) {
            bar.setSelectedItemId(order[i]);
            // The loop variable is copied into a local so the lambda can capture it.
            int index = i;
            TestSession.waitFor(() -> fragments[index].isInstance(MainTestSupport.current(activity)));
        }
    }

    @Test
    public void withoutASharedLocationTheSharingTabIsLeftOut() throws Exception {
        StubServers servers = TestSession.servers();
        TestSession.signIn(servers);
        // This location belongs to another email, so the test expects four tabs and no product id
        // saved.
        servers.store().addSharedLocation(7, "Someone else's garage", "other@app.example");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView bar = activity.findViewById(R.id.A1);
        // The exact count is asserted on the next line, so any non-empty menu is enough to stop
        // waiting.
        TestSession.waitFor(() -> bar.getMenu().size() > 0);

        int[] order = {R.id.C1, R.id.B1, R.id.E1, R.id.D1};
        assertEquals(order.length, bar.getMenu().size());
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], bar.getMenu().getItem(i).getItemId());
        }
        assertNull(new PrefHelper(activity).getString("key:product_id"));
    }

    @Test
    public void storesTheLaunchLinkAndWarnsWithoutNetwork() throws Exception {
        TestSession.signIn(TestSession.servers());
        Context context = ApplicationProvider.getApplicationContext();
        // A null active network info is how the test makes the device look offline.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/checkin/CP-7"));

        // Only create runs here, so the assertion below proves the link is written to DEEP_LINKING
        // under QR_CODE during onCreate, before start or resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).create();
        assertEquals("https://app.example/checkin/CP-7",
                context.getSharedPreferences("DEEP_LINKING", Context.MODE_PRIVATE).getString("QR_CODE", null));
        // The toast is awaited only after resume, once the activity has gone through start and
        // resume with no network.
        controller.start().resume();
        TestSession.waitFor(() -> ShadowToast.showedToast(context.getString(R.string.X)));
    }
}
