package com.syvemex.common.ui;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.syvemex.common.R;
import com.syvemex.common.TestSession;

import org.robolectric.Robolectric;

/** Test support for the signed-in screens: MainActivity and its tabs. */
public final class MainTestSupport {

    private MainTestSupport() {
    }

    /** The fragment the navigation host shows. */
    public static Fragment current(MainActivity activity) {
        // The primary navigation fragment of the host in z1 is the destination currently shown. It
        // is null before one is shown.
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.z1);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Starts MainActivity and opens the tab. */
    public static <T extends Fragment> T openTab(int itemId, Class<T> type) {
        // Each call builds a new MainActivity.
        return select(Robolectric.buildActivity(MainActivity.class).setup().get(), itemId, type);
    }

    /** Taps the bottom bar's item until its fragment shows. */
    public static <T extends Fragment> T select(MainActivity activity, int itemId, Class<T> type) {
        BottomNavigationView bar = activity.findViewById(R.id.A1);
        // Items may be added later. Selecting an id that is not yet in the menu does nothing, so
        // the test waits for it.
        TestSession.waitFor(() -> bar.getMenu().findItem(itemId) != null);
        bar.setSelectedItemId(itemId);
        TestSession.waitFor(() -> type.isInstance(current(activity)));
        return type.cast(current(activity));
    }
}
