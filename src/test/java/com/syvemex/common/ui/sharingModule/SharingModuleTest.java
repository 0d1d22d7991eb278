/*
 * Drives the sharing tab of MainActivity for shared location 42: adding, editing and deleting
 * grant requests; how min and max grant lengths shape the dialog and swipes; which days accept
 * requests; status display; reuse of the last request; and a locked group. setUp seeds the
 * location, and open or openTab builds MainActivity, selects F1 and captures the fragment's root
 * view and SharingModuleViewModel. tapDay, swipe and refresh simulate user input and wait for the
 * results. day() builds dates relative to today, so expectations follow the clock.
 */
package com.syvemex.common.ui.sharingModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.syvemex.common.R;
import com.syvemex.common.TestSession;
import com.syvemex.common.server.model.data.GrantRequestData;
import com.syvemex.common.ui.AccessGrantActivity;
import com.syvemex.common.ui.MainActivity;
import com.syvemex.stubs.BackendStore;
import com.syvemex.stubs.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import kotlin.Pair;

/** J20: requests on a shared parking space (tab F1). */
@RunWith(RobolectricTestRunner.class)
public class SharingModuleTest {
    /**
     * Seeded BackendStore shared by all helpers; location is its shared location 42, whose rule
     * fields the tests change before loading or refreshing.
     */
    private BackendStore store;
    private BackendStore.SharedLocation location;
    /**
     * activity, root and viewModel are set on each openTab call and point at the currently shown
     * sharing fragment.
     */
    private MainActivity activity;
    private View root;
    private SharingModuleViewModel viewModel;

    @Before
    public void setUp() throws Exception {
        TestSession.newProcess();
        StubServers servers = TestSession.servers();
        TestSession.signIn(servers);
        store = servers.store();
        // Id 42 is the location that stored() and every addGrantRequest call refer to.
        location = store.addSharedLocation(42, "Shared garage", TestSession.EMAIL);
    }

    /** Signed in, the user opens the sharing tab; it waits until the page is loaded. */
    private void open() {
        // Unlike openTab alone, this also waits for a UI result; the locked-group test calls
        // openTab because no result arrives there.
        openTab();
        TestSession.waitFor(() -> viewModel.getUiResult().getValue() != null);
    }

    private void openTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView bar = activity.findViewById(R.id.A1);
        // Waits until the bar's menu contains F1 before selecting it.
        TestSession.waitFor(() -> bar.getMenu().findItem(R.id.F1) != null);
        bar.setSelectedItemId(R.id.F1);
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.z1);
        // Navigation completes later, so the fragment is read only once the nav host's primary
        // fragment is a SharingModuleFragment.
        TestSession.waitFor(() -> host.getChildFragmentManager().getPrimaryNavigationFragment() instanceof SharingModuleFragment);
        Fragment fragment = host.getChildFragmentManager().getPrimaryNavigationFragment();
        root = fragment.requireView();
        // Scoped to the fragment, the provider returns the view model held in that fragment's
        // store, so the test reads the same state the screen shows.
        viewModel = new ViewModelProvider(fragment).get(SharingModuleViewModel.class);
    }

    /** The user taps refresh and the page reloads with rules that pass the check. */
    private void refresh(BooleanSupplier loaded) {
        root.findViewById(R.id.g2).performClick();
        // The wait needs both the C2 refresh to stop and the caller's condition, which checks the
        // reloaded rules.
        TestSession.waitFor(() -> !((SwipeRefreshLayout) root.findViewById(R.id.C2)).isRefreshing() && loaded.getAsBoolean());
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Today shifted by offset days at hour:minute, with seconds and milliseconds cleared, in the
     * default time zone; for example day(1, 9, 0) is tomorrow at 09:00:00.000, and day(0, 0, 0) is
     * today's midnight, so the result can be compared for equality with stored dates.
     */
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
        // Throws NullPointerException if the row has no bound holder yet, which is why tests wait
        // for findViewHolderForAdapterPosition first.
        return ((TextView) rows().findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** The user pages the calendar to the day's month and taps the day. */
    private void tapDay(int offset) throws Exception {
        MaterialCalendarView calendar = root.findViewById(R.id.P);
        CalendarDay target = CalendarDay.from(day(offset, 0, 0));
        // setCurrentDate pages to the target's month, and idling the main looper lets that page
        // create its day views before find searches them.
        calendar.setCurrentDate(target);
        shadowOf(Looper.getMainLooper()).idle();
        View dayView = find(calendar, target);
        dayView.performClick();
        // Returns only once the view model's selected date equals the target.
        TestSession.waitFor(() -> target.equals(CalendarDay.from(viewModel.getSelectedDate())));
    }

    /**
     * Depth-first search for a visible view whose class is named DayView and whose getDate()
     * equals the target, found by reflection; it returns null when none matches, and tapDay then
     * fails with a NullPointerException.
     */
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
        // The drag starts at the list's horizontal centre and the row's vertical centre.
        float x = list.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 16 ms apart, each covering a tenth of dx; for dx 600 the finger passes x+60,
        // x+120 and so on up to x+600, and lifts at 176 ms.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Idling two seconds of looper time lets the swipe animation and its callback run before
        // the test looks for a dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private List<BackendStore.GrantRequest> stored() {
        // Reads straight from the store, so requests marked deleted are still in this list.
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
        // Tab 1 selects a part-of-day request, and S1 submits the offered times, which the store
        // holds as 09:00 to 10:00 tomorrow.
        dialogView(R.id.S1).performClick();
        // Waits for both the store and the list, so the row assertions below see the new request.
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
        // F3 opens a TimePickerDialog; setting 12:00 and pressing its positive button moves the
        // end before S1 saves the edit.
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
        // Deleting marks the request isDeleted instead of removing it: the store still has one
        // entry while the list shows none.
        TestSession.waitFor(() -> stored().get(0).isDeleted && rows().getAdapter().getItemCount() == 0);
        assertEquals(1, stored().size());
    }

    @Test
    public void theLengthRulesDecideTheRequestTypesSwipesAndInfo() {
        // Set before open, so the first load and the info sheet see priority 2 and space A12.
        location.minGrantLengthInMinutes = 1440;
        location.priorityLevel = 2;
        location.preferredParkingSpaceNumber = "A12";
        // An all-day request for today, used only as the argument to getGrantDisplayFlags.
        store.addGrantRequest(42, TestSession.EMAIL, day(0, 0, 0), day(1, 0, 0));
        open();
        GrantRequestData today = ((com.syvemex.common.adapter.GrantRequestsAdapter) rows().getAdapter()).getItems().get(0);
        // Each rules row is {min, max} in minutes and matches the types, shown and swipes entries
        // at the same index: 1440/1440 allows only ALL_DAY, hides D2 and C3 and allows only left
        // swipes; 60/240 allows only PART_OF_DAY and shows C3; 60/1440 allows both types, shows D2
        // and adds right swipes.
        int[][] rules = {{1440, 1440}, {60, 240}, {60, 1440}};
        String[] types = {"[ALL_DAY]", "[PART_OF_DAY]", "[ALL_DAY, PART_OF_DAY]"};
        int[][] shown = {{View.GONE, View.GONE}, {View.GONE, View.VISIBLE}, {View.VISIBLE, View.GONE}};
        int[] swipes = {ItemTouchHelper.LEFT, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT};
        for (int i = 0; i < rules.length; i++) {
            location.minGrantLengthInMinutes = rules[i][0];
            location.maxGrantLengthInMinutes = rules[i][1];
            // The lambda needs an effectively final copy, since i changes on every pass.
            String expected = types[i];
            refresh(() -> viewModel.getGrantRequestTypes().toString().equals(expected));
            root.findViewById(R.id.c).performClick();
            assertEquals(shown[i][0], dialogView(R.id.D2).getVisibility());
            assertEquals(shown[i][1], dialogView(R.id.C3).getVisibility());
            // G1 is clicked so that the next pass opens its own dialog.
            dialogView(R.id.G1).performClick();
            assertEquals(swipes[i], viewModel.getGrantDisplayFlags(today));
        }

        root.findViewById(R.id.P0).performClick();
        TestSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.E3).getRootView();
        assertEquals("About Shared garage", text(sheet, R.id.E3));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.Z1).getVisibility());
        assertEquals("Priority: 2", text(sheet, R.id.a2));
        assertEquals("Preferred space: A12", text(sheet, R.id.W1));
        assertEquals(View.GONE, sheet.findViewById(R.id.T1).getVisibility());
        // After the loop the rules are 60 and 1440 minutes, shown as "1 hours" and "24 hours".
        assertEquals("1 hours", text(sheet, R.id.v1));
        assertEquals("24 hours", text(sheet, R.id.q1));
        SimpleDateFormat shortDate = new SimpleDateFormat("dd.MM.", Locale.getDefault());
        // Requests can be made from today to seven days ahead, each date in dd.MM. format.
        assertEquals("Requests can be made from " + shortDate.format(day(0, 0, 0)) + " to "
                + shortDate.format(day(7, 0, 0)), text(sheet, R.id.O0));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.o2).getVisibility());
    }

    @Test
    public void aDayIsSelectableFromTodayUntilThePeriodEnds() {
        // The period runs from three days ago to five days ahead, with actual grants ending in two
        // days; the calendar must then span day -3 to day 4.
        location.currentPeriodStartAt = day(-3, 0, 0);
        location.currentPeriodEndAt = day(5, 0, 0);
        location.actualGrantsPeriodEndAt = day(2, 0, 0);
        store.addGrantRequest(42, TestSession.EMAIL, day(1, 9, 0), day(1, 10, 0));
        store.addGrantRequest(42, TestSession.EMAIL, day(3, 9, 0), day(3, 10, 0));
        open();
        MaterialCalendarView calendar = root.findViewById(R.id.P);
        assertEquals(CalendarDay.from(day(-3, 0, 0)), calendar.getMinimumDate());
        assertEquals(CalendarDay.from(day(4, 0, 0)), calendar.getMaximumDate());
        // Yesterday and day 5 show neither c nor a hint; today and day 4 have no requests; day 1
        // has a pending request; day 3, after the actual grants end, starts with the decision
        // notice.
        int[] offsets = {-1, 0, 1, 3, 4, 5};
        int[] add = {View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE};
        String[] hints = {"", "No requests for this day.", "You have a pending request for this day.",
                "Pending requests will be decided on ", "No requests for this day.", ""};
        for (int i = 0; i < offsets.length; i++) {
            // The date is set on the view model directly, since day 5 lies beyond the calendar's
            // maximum.
            viewModel.setSelectedDate(CalendarDay.from(day(offsets[i], 0, 0)));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("day " + offsets[i], add[i], root.findViewById(R.id.c).getVisibility());
            TextView hint = root.findViewById(R.id.A0);
            assertEquals(hints[i].isEmpty() ? View.GONE : View.VISIBLE, hint.getVisibility());
            // startsWith lets the day-3 hint carry whatever follows its fixed prefix.
            assertTrue(hint.getText().toString().startsWith(hints[i]));
        }
    }

    @Test
    public void theStatusComesFromTheRequestFields() throws Exception {
        // Day 1 has a pending request, day 2 an approved all-day request, and day 3 a rejected one
        // plus a pending one, yet day 3 is marked rejected.
        store.addGrantRequest(42, TestSession.EMAIL, day(1, 9, 0), day(1, 10, 0));
        BackendStore.Access access = store.approveGrantRequest(
                store.addGrantRequest(42, TestSession.EMAIL, day(2, 0, 0), day(3, 0, 0)).id);
        store.rejectGrantRequest(store.addGrantRequest(42, TestSession.EMAIL, day(3, 11, 0), day(3, 12, 0)).id);
        store.addGrantRequest(42, TestSession.EMAIL, day(3, 9, 0), day(3, 10, 0));
        open();
        // The calendar status is a list of (day's midnight, drawable) pairs in day order.
        assertEquals(List.of(new Pair<>(day(1, 0, 0), R.drawable.ic_calendar_pending),
                        new Pair<>(day(2, 0, 0), R.drawable.ic_calendar_approved),
                        new Pair<>(day(3, 0, 0), R.drawable.ic_calendar_rejected)),
                viewModel.getUiResult().getValue().getCalendarData().getStatus());

        tapDay(3);
        TestSession.waitFor(() -> rows().findViewHolderForAdapterPosition(1) != null);
        // On day 3 the pending 09:00 row comes before the rejected 11:00 row.
        assertEquals("Pending", rowText(0, R.id.y2));
        assertEquals("Rejected", rowText(1, R.id.y2));

        tapDay(2);
        TestSession.waitFor(() -> rows().getAdapter().getItemCount() == 1 && rows().findViewHolderForAdapterPosition(0) != null);
        assertEquals("Approved", rowText(0, R.id.y2));
        assertEquals("All day", rowText(0, R.id.D3));
        // Clicking the approved row must open AccessGrantActivity with the reservation code of the
        // access that approveGrantRequest returned.
        rows().findViewHolderForAdapterPosition(0).itemView.performClick();
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can still
        // fetch it below.
        TestSession.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccessGrantActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(access.reservationCode, started.getStringExtra("reservationCode"));
    }

    @Test
    public void theLastRequestIsOfferedAgainWhileTheRulesMatch() throws Exception {
        open();
        // Creates a 13:00-15:00 request tomorrow through the view model, without the dialog.
        viewModel.createOrEditGrantRequest(activity, false, day(1, 13, 0), day(1, 15, 0), null);
        TestSession.waitFor(() -> viewModel.getUiResult().getValue().getCalendarData().getStatus().size() == 1);
        tapDay(2);
        root.findViewById(R.id.c).performClick();
        // On day 2 the dialog opens on tab 1 with 13:00 and 15:00 taken from that last request.
        assertEquals(1, ((TabLayout) dialogView(R.id.D2)).getSelectedTabPosition());
        assertEquals("13:00", text(dialogView(R.id.C3), R.id.y0));
        assertEquals("15:00", text(dialogView(R.id.C3), R.id.F3));
        dialogView(R.id.G1).performClick();

        // With max 480 minutes only one request type remains, and the dialog then offers
        // 09:00-10:00 instead of the last request's times.
        location.maxGrantLengthInMinutes = 480;
        refresh(() -> viewModel.getGrantRequestTypes().size() == 1);
        root.findViewById(R.id.c).performClick();
        assertEquals("09:00", text(dialogView(R.id.C3), R.id.y0));
        assertEquals("10:00", text(dialogView(R.id.C3), R.id.F3));
    }

    @Test
    public void aLockedGroupShowsTheNoticeAndARefusedRequestTheError() throws Exception {
        location.sharedGroupLocked = true;
        location.requestGrantsPeriodEndAt = day(3, 0, 0);
        // openTab rather than open, because while the group is locked no UI result arrives.
        openTab();
        TestSession.waitFor(() -> root.findViewById(R.id.m1).getVisibility() == View.VISIBLE);
        assertNull(viewModel.getUiResult().getValue());
        // While m1 is shown, the C2 refresh is not running.
        assertEquals(false, ((SwipeRefreshLayout) root.findViewById(R.id.C2)).isRefreshing());

        location.sharedGroupLocked = false;
        // After unlocking in the store, clicking l1 reloads: m1 goes away and a UI result arrives.
        root.findViewById(R.id.l1).performClick();
        TestSession.waitFor(() -> root.findViewById(R.id.m1).getVisibility() == View.GONE
                && viewModel.getUiResult().getValue() != null);

        // Day 4 is after requestGrantsPeriodEndAt (day 3); submitting there must show the failure
        // toast, store nothing and leave C2 not refreshing.
        tapDay(4);
        root.findViewById(R.id.c).performClick();
        dialogView(R.id.S1).performClick();
        TestSession.waitFor(() -> "Failed to create grant request.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(stored().isEmpty());
        assertEquals(false, ((SwipeRefreshLayout) root.findViewById(R.id.C2)).isRefreshing());
    }
}
