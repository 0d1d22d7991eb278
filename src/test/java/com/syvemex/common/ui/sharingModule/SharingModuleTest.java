package com.syvemex.common.ui.sharingModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.syvemex.common.R;
import com.syvemex.common.TestSession;
import com.syvemex.common.ui.MainActivity;
import com.syvemex.stubs.BackendStore;
import com.syvemex.stubs.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** J20: requests on a shared parking space (tab F1). */
@RunWith(RobolectricTestRunner.class)
public class SharingModuleTest {
    private BackendStore store;
    private BackendStore.SharedLocation location;
    private MainActivity activity;
    private View root;
    private SharingModuleViewModel viewModel;

    @Before
    public void setUp() throws Exception {
        TestSession.newProcess();
        StubServers servers = TestSession.servers();
        TestSession.signIn(servers);
        store = servers.store();
        location = store.addSharedLocation(42, "Shared garage", TestSession.EMAIL);
    }

    /** Signed in, the user opens the sharing tab; it waits until the page is loaded. */
    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView bar = activity.findViewById(R.id.A1);
        TestSession.waitFor(() -> bar.getMenu().findItem(R.id.F1) != null);
        bar.setSelectedItemId(R.id.F1);
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.z1);
        TestSession.waitFor(() -> host.getChildFragmentManager().getPrimaryNavigationFragment() instanceof SharingModuleFragment);
        Fragment fragment = host.getChildFragmentManager().getPrimaryNavigationFragment();
        root = fragment.requireView();
        viewModel = new ViewModelProvider(fragment).get(SharingModuleViewModel.class);
        TestSession.waitFor(() -> viewModel.getUiResult().getValue() != null);
    }

    private static Date day(int offset, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private RecyclerView rows() {
        return root.findViewById(R.id.f2);
    }

    private String rowText(int position, int id) {
        return ((TextView) rows().findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** The user taps a day of the calendar (the next month first when the day lies there). */
    private void tapDay(int offset) throws Exception {
        MaterialCalendarView calendar = root.findViewById(R.id.P);
        CalendarDay target = CalendarDay.from(day(offset, 0, 0));
        if (target.getMonth() != calendar.getCurrentDate().getMonth()) {
            calendar.goToNext();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View dayView = find(calendar, target);
        dayView.performClick();
        TestSession.waitFor(() -> target.equals(CalendarDay.from(viewModel.getSelectedDate())));
    }

    private static View find(View view, CalendarDay target) throws Exception {
        if (view.getClass().getSimpleName().equals("DayView") && view.getVisibility() == View.VISIBLE) {
            Method getDate = view.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            if (target.equals(getDate.invoke(view))) return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), target);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger drags the row sideways by dx pixels and lifts. */
    private void swipe(int position, int dx) {
        RecyclerView list = rows();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = list.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private List<BackendStore.GrantRequest> stored() {
        return store.getGrantRequests(42);
    }

    @Test
    public void addsEditsAndDeletesARequestOnAChosenDay() throws Exception {
        open();
        assertEquals("Shared garage", ((TextView) root.findViewById(R.id.H3)).getText().toString());
        tapDay(1);
        assertEquals(View.VISIBLE, root.findViewById(R.id.c).getVisibility());
        assertEquals("No requests for this day.", ((TextView) root.findViewById(R.id.A0)).getText().toString());

        // add: part of the day, the offered 09:00 - 10:00
        root.findViewById(R.id.c).performClick();
        ((TabLayout) dialogView(R.id.D2)).getTabAt(1).select();
        dialogView(R.id.S1).performClick();
        TestSession.waitFor(() -> stored().size() == 1 && rows().getAdapter().getItemCount() == 1);
        assertEquals(day(1, 9, 0), stored().get(0).startAt);
        assertEquals(day(1, 10, 0), stored().get(0).endAt);
        TestSession.waitFor(() -> rows().findViewHolderForAdapterPosition(0) != null);
        assertEquals("Pending", rowText(0, R.id.y2));
        assertEquals("09:00 - 10:00", rowText(0, R.id.D3));

        // swipe right: edit, the end moved to 12:00
        swipe(0, 600);
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Edit request", ((TextView) edit.findViewById(R.id.E3)).getText().toString());
        edit.findViewById(R.id.F3).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(12, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edit.findViewById(R.id.S1).performClick();
        TestSession.waitFor(() -> day(1, 12, 0).equals(stored().get(0).endAt));
        TestSession.waitFor(() -> rows().findViewHolderForAdapterPosition(0) != null
                && rowText(0, R.id.D3).equals("09:00 - 12:00"));

        // swipe left: delete after the confirmation
        swipe(0, -600);
        assertEquals("Do you want to delete this request?", ((TextView) dialogView(R.id.k0)).getText().toString());
        dialogView(R.id.S1).performClick();
        TestSession.waitFor(() -> stored().get(0).isDeleted && rows().getAdapter().getItemCount() == 0);
        assertEquals(1, stored().size());
    }
}
