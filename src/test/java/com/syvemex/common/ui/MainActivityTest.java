package com.syvemex.common.ui;

import static org.junit.Assert.assertEquals;

import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.syvemex.common.R;
import com.syvemex.common.TestSession;
import com.syvemex.common.ui.dashboard.DashboardFragment;
import com.syvemex.common.ui.grants.AccessGrantsFragment;
import com.syvemex.common.ui.menu.MenuFragment;
import com.syvemex.common.ui.profile.ProfileFragment;
import com.syvemex.common.ui.sharingModule.SharingModuleFragment;
import com.syvemex.stubs.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void newProcess() throws Exception {
        TestSession.newProcess();
    }

    private static Fragment current(MainActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.z1);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void showsTheTabsAndEachOpensItsFragment() throws Exception {
        StubServers servers = TestSession.servers();
        TestSession.signIn(servers);
        servers.store().addSharedLocation(42, "Shared garage", TestSession.EMAIL);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView bar = activity.findViewById(R.id.A1);
        TestSession.waitFor(() -> bar.getMenu().size() == 5);

        Menu menu = bar.getMenu();
        int[] order = {R.id.C1, R.id.B1, R.id.F1, R.id.E1, R.id.D1};
        Class<?>[] fragments = {DashboardFragment.class, AccessGrantsFragment.class,
                SharingModuleFragment.class, ProfileFragment.class, MenuFragment.class};
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], menu.getItem(i).getItemId());
        }
        assertEquals(DashboardFragment.class, current(activity).getClass());
        for (int i = order.length - 1; i >= 0; i--) {
            bar.setSelectedItemId(order[i]);
            int index = i;
            TestSession.waitFor(() -> fragments[index].isInstance(current(activity)));
        }
    }
}
