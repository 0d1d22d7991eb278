/*
 * Robolectric tests of booking flows against BackendStore. They cover the grant list on tab B1,
 * booking through BookingAvailabilityActivity and BookingActivity, extending and cancelling from
 * AccessGrantActivity, and the date, price and availability rules beneath them. Each test signs
 * in, gives the user the plate PLATE and grants location permissions. It then seeds the store with
 * groups and accesses through monthlyGroup and booking. Screens are reached by building each
 * activity from the intent its predecessor started. Results are carried back by hand with
 * passResultBack, and date pickers are answered through pick with moments made by day.
 */
package com.syvemex.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;

import com.syvemex.common.R;
import com.syvemex.common.TestSession;
import com.syvemex.common.dialog.DateTimePickerDialog;
import com.syvemex.common.dialog.PaymentResponseDialog;
import com.syvemex.common.dialog.PaymentTypeDialog;
import com.syvemex.common.dialog.PositiveNegativeDialog;
import com.syvemex.common.ui.grants.AccessGrantsFragment;
import com.syvemex.common.util.Helper;
import com.syvemex.stubs.BackendStore;
import com.syvemex.stubs.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** Jobs J16-J19: the user's grants, booking a parking space, extending and cancelling a booking. */
@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest {
    private static final String PLATE = "BG-123-AA";
    private BackendStore store;
    /**
     * main and grants are assigned only by grantsTab. openRow, passResultBack callers and
     * pullToRefresh use them, so grantsTab must run first in each test that needs them.
     */
    private MainActivity main;
    private AccessGrantsFragment grants;

    @Before
    public void setUp() throws Exception {
        TestSession.newProcess();
        StubServers servers = TestSession.servers();
        TestSession.signIn(servers);
        store = servers.store();
        // The plate set here is what rows, the booking screen and stored bookings are checked
        // against.
        store.getUser(TestSession.EMAIL).primaryCarPlate = PLATE;
        // The dashboard behind the tabs would otherwise ask for them first.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void j16ListsTheAccessesAndOpensOneWithItsGates() throws Exception {
        // Before any access exists, the list has no rows and view a3 is visible.
        AdapterView<?> list = grantsTab();
        waitRows(list, 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.a3).getVisibility());

        monthlyGroup();
        BackendStore.Access access = booking("R16", 0, 1, 31);
        // Only the latitude is set, so the maps URL below carries 0.0 as longitude.
        access.addGate(7, "North gate").latitude = 44.8;
        // OTHER belongs to another user and must not appear, so after the refresh the list holds
        // one row.
        store.addAccess("OTHER", "someone@else.example");
        pullToRefresh();
        waitRows(list, 1);
        assertEquals(View.GONE, main.findViewById(R.id.a3).getVisibility());
        assertEquals("Central Garage", rowText(list, 0, R.id.access_grant_facility));
        assertEquals("Cars: " + PLATE, rowText(list, 0, R.id.access_grant_car_plates));

        AccessGrantActivity grant = openRow(list, 0, AccessGrantActivity.class);
        // The group observes availability: the times show the dates only.
        TestSession.waitFor(() -> text(grant, R.id.w3).length() > 0);
        assertEquals(Helper.formatDate(grant, access.startTime), text(grant, R.id.w3));
        assertEquals("Central Garage", text(grant, R.id.S2));
        // A single plate is shown as the plate followed by a space.
        assertEquals(PLATE + " ", text(grant, R.id.J2));
        AdapterView<?> gates = grant.findViewById(R.id.h1);
        assertEquals(1, gates.getAdapter().getCount());
        assertEquals("North gate", rowText(gates, 0, R.id.gate_access_gate_label));
        // Clicking the gate row starts an ACTION_VIEW intent whose daddr is the gate's latitude
        // and longitude.
        gates.performItemClick(gates.getAdapter().getView(0, null, gates), 0, 0);
        Intent maps = shadowOf(grant).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("http://maps.google.com/maps?daddr=44.8,0.0", maps.getDataString());

        // opened without an access, the screen closes and loads nothing
        AccessGrantActivity none = Robolectric.buildActivity(AccessGrantActivity.class).setup().get();
        assertTrue(none.isFinishing());
        // The closed screen's executor is shut down and awaited, and the main looper is then
        // idled, so nothing from this screen is still pending when the test ends.
        none.executor.shutdown();
        assertTrue(none.executor.awaitTermination(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void j17BooksAPaidParkingSpaceAndTheListReloadsWithIt() throws Exception {
        // Group 3 charges 100 per hour, has gate 9, and the user gets a card to pay with.
        BackendStore.AccessGroup group = store.addAccessGroup(3, "Hourly");
        group.pricePerHour = 100;
        group.location = "Central Garage";
        group.addGate(9, "Ramp");
        store.getUser(TestSession.EMAIL).addCard("4111 **** 1111");
        AdapterView<?> list = grantsTab();
        waitRows(list, 0);

        main.findViewById(R.id.n).performClick();
        BookingAvailabilityActivity availability = started(main, BookingAvailabilityActivity.class);
        Spinner groups = availability.findViewById(R.id.v2);
        TestSession.waitFor(() -> groups.getAdapter() != null);
        BookingActivity booking = offer(availability);
        // offer books tomorrow 10:00 to 13:00: 3 hours at 100 per hour gives 300.0 RSD.
        assertEquals("300.0 RSD", text(booking, R.id.r3));

        // The billing stand-in answers unpaid: the user is told and nothing is booked.
        payByCard(booking);
        PaymentResponseDialog refused = responseDialog();
        assertEquals("The payment was not made.", dialogText(refused, R.id.textViewMessage));
        assertEquals(View.VISIBLE, refused.findViewById(R.id.imageViewFail).getVisibility());
        refused.findViewById(R.id.btnOK).performClick();
        assertFalse(booking.isFinishing());
        // A refused payment leaves the store without any access and the booking screen open.
        assertEquals(0, store.getAccesses().size());

        store.setPaymentsAccepted(true);
        payByCard(booking);
        PaymentResponseDialog paid = responseDialog();
        assertEquals(View.VISIBLE, paid.findViewById(R.id.imageViewSuccess).getVisibility());
        paid.findViewById(R.id.btnOK).performClick();
        BackendStore.Access booked = store.getAccesses().get(0);
        assertEquals(300.0, booked.price, 0);
        // The stored end is tomorrow 13:00, as picked in offer.
        assertEquals(day(1, 13).getTime(), booked.endTime);
        assertEquals(PLATE, booked.carPlates.get(0));

        // Results go back in order, from booking to availability and from availability to main,
        // after which the list reloads with one row.
        passResultBack(booking, availability);
        passResultBack(availability, main);
        waitRows(list, 1);
        assertEquals("Central Garage", rowText(list, 0, R.id.access_grant_facility));
    }

    @Test
    public void j18ExtendsAMonthlyBookingForTheAddedPeriod() throws Exception {
        monthlyGroup();
        // R18 runs from today to day 30 at price 300.
        BackendStore.Access access = booking("R18", 300, 0, 30);
        AdapterView<?> list = grantsTab();
        waitRows(list, 1);
        AccessGrantActivity grant = openRow(list, 0, AccessGrantActivity.class);
        TestSession.waitFor(() -> text(grant, R.id.w3).length() > 0);
        // Here the booking's price is 300 and D is gone. In j19, where the price is 0, D is
        // visible.
        assertEquals(View.GONE, grant.findViewById(R.id.D).getVisibility());
        assertEquals(View.VISIBLE, grant.findViewById(R.id.G).getVisibility());

        grant.findViewById(R.id.G).performClick();
        Calendar end = Calendar.getInstance();
        end.setTime(access.endTime);
        // The new end is the current end plus five days.
        end.add(Calendar.DAY_OF_MONTH, 5);
        pick(end);
        BookingActivity booking = started(grant, BookingActivity.class);
        // The extension starts where the current booking ends.
        assertEquals(Helper.formatIsoDateTime(access.endTime), booking.getIntent().getStringExtra("startTime"));
        assertEquals(Helper.formatIsoDateTime(end.getTime()), booking.getIntent().getStringExtra("endTime"));
        // Five added days at 40 per day give 200.0 RSD.
        assertEquals("200.0 RSD", text(booking, R.id.r3));
        assertEquals(Helper.formatDate(booking, end.getTime()), text(booking, R.id.x3));
        // AccessGrantActivity finishes once it has started the booking screen.
        assertTrue(grant.isFinishing());
    }

    @Test
    public void j19CancelsAFreeMonthlyBooking() throws Exception {
        monthlyGroup();
        booking("R19", 0, 1, 31);
        AdapterView<?> list = grantsTab();
        waitRows(list, 1);
        AccessGrantActivity grant = openRow(list, 0, AccessGrantActivity.class);
        assertEquals(View.VISIBLE, grant.findViewById(R.id.D).getVisibility());

        grant.findViewById(R.id.D).performClick();
        PositiveNegativeDialog confirm = (PositiveNegativeDialog) ShadowDialog.getLatestDialog();
        // Confirming with x leads to a success dialog carrying message u.
        confirm.findViewById(R.id.x).performClick();
        PaymentResponseDialog done = responseDialog();
        assertEquals(View.VISIBLE, done.findViewById(R.id.imageViewSuccess).getVisibility());
        assertEquals(grant.getString(R.string.u), dialogText(done, R.id.textViewMessage));
        done.findViewById(R.id.btnOK).performClick();
        // The store marks R19 as cancelled rather than removing it.
        assertTrue(store.getAccess("R19").cancelled);

        passResultBack(grant, main);
        // After the result reaches main, the row's label gains " (Cancelled)".
        TestSession.waitFor(() -> "Monthly (Cancelled)".equals(rowText(list, 0, R.id.access_grant_label)));
        // The cancelled access is removed from the local database.
        assertTrue(Helper.database.getParkingPlaceAccesses("R19").isEmpty());
    }

    // ------------------------------------------------------------------ the rules they rest on

    @Test
    public void withoutGroupsTheStartAsksForTheForm() {
        BookingAvailabilityActivity availability = Robolectric.buildActivity(BookingAvailabilityActivity.class).setup().get();
        // Once c2 is no longer visible, loading is over with no groups to offer.
        TestSession.waitFor(() -> availability.findViewById(R.id.c2).getVisibility() != View.VISIBLE);
        availability.findViewById(R.id.l3).performClick();
        // With no group to choose, clicking l3 shows toast i0.
        assertEquals(availability.getString(R.string.i0), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dateOnlyGroupsArePickedAndShownWithoutTimes() {
        // The hourly group is added before the monthly one. The test takes index 0 as hourly and
        // index 1 as monthly.
        store.addAccessGroup(3, "Hourly").pricePerHour = 100;
        monthlyGroup();
        BookingAvailabilityActivity availability = availabilityScreen(2);
        availability.findViewById(R.id.l3).performClick();
        // In the hourly group the picker shows its time, and the start is shown as the date plus "
        // 10:00".
        assertEquals(View.VISIBLE, pick(day(1, 10)).findViewById(R.id.date_time_picker_time).getVisibility());
        assertEquals(Helper.formatDate(availability, day(1, 10).getTime()) + " 10:00", text(availability, R.id.l3));

        ((Spinner) availability.findViewById(R.id.v2)).setSelection(1);
        availability.findViewById(R.id.l3).performClick();
        // The time picker is hidden and the time of day already chosen stays.
        assertEquals(View.GONE, pick(day(2, 18)).findViewById(R.id.date_time_picker_time).getVisibility());
        // The picker was given 18:00, but only the date is shown, followed by a space. The 10:00
        // picked earlier is kept, as the booking's times below show.
        assertEquals(Helper.formatDate(availability, day(2, 10).getTime()) + " ", text(availability, R.id.l3));
        availability.findViewById(R.id.P2).performClick();
        pick(day(4, 0));
        availability.findViewById(R.id.E).performClick();
        BookingActivity booking = started(availability, BookingActivity.class);
        // Day 2 to day 4 is two days at 40 per day, giving 80.0 RSD.
        assertEquals("80.0 RSD", text(booking, R.id.r3));
        assertEquals(Helper.formatDate(booking, day(2, 10).getTime()), text(booking, R.id.w3));
        // The end keeps the 10:00 time of day even though 00:00 was passed to pick.
        assertEquals(Helper.formatDate(booking, day(4, 10).getTime()), text(booking, R.id.x3));
    }

    @Test
    public void aFreeBookingIsOnlyConfirmedAndAPaidOneNeedsAPaymentType() {
        store.addAccessGroup(4, "Free");
        store.addAccessGroup(3, "Hourly").pricePerHour = 100;
        BookingActivity free = offer(0);
        // For the free group X1 is hidden, and D0 leads straight to a confirmation.
        assertEquals(View.GONE, free.findViewById(R.id.X1).getVisibility());
        free.findViewById(R.id.D0).performClick();
        PositiveNegativeDialog confirm = (PositiveNegativeDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.x).performClick();
        responseDialog().findViewById(R.id.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(free.isFinishing());
        // The free booking finishes with OperationSuccessful set in its result and a stored price
        // of 0.0.
        assertTrue(shadowOf(free).getResultIntent().getBooleanExtra("OperationSuccessful", false));
        assertEquals(0.0, store.getAccesses().get(0).price, 0);

        BookingActivity paid = offer(1);
        assertEquals(View.VISIBLE, paid.findViewById(R.id.X1).getVisibility());
        paid.findViewById(R.id.D0).performClick();
        // The first payment-type dialog is cancelled. The second chooses prepaid credit, which the
        // store refuses because payments are not accepted in this test.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        paid.findViewById(R.id.D0).performClick();
        Dialog types = ShadowDialog.getLatestDialog();
        types.findViewById(R.id.rbPrepaidCredit).performClick();
        types.findViewById(R.id.btnOK).performClick();
        PaymentResponseDialog refused = responseDialog();
        assertEquals(View.VISIBLE, refused.findViewById(R.id.imageViewFail).getVisibility());
        // Only the free booking from above is stored.
        assertEquals(1, store.getAccesses().size());
        assertFalse(paid.isFinishing());
    }

    @Test
    public void anEndBeforeTheStartIsRefused() {
        store.addAccessGroup(3, "Hourly").pricePerHour = 100;
        BookingAvailabilityActivity availability = availabilityScreen(1);
        availability.findViewById(R.id.P2).performClick();
        // Clicking P2 before any start is chosen gives toast H.
        assertEquals(availability.getString(R.string.H), ShadowToast.getTextOfLatestToast());
        availability.findViewById(R.id.l3).performClick();
        pick(day(1, 10));
        availability.findViewById(R.id.P2).performClick();
        pick(day(1, 9));
        // An end of 09:00 before the 10:00 start gives toast c0, and P2 is reset to its empty text
        // J.
        assertEquals(availability.getString(R.string.c0), ShadowToast.getTextOfLatestToast());
        assertEquals(availability.getString(R.string.J), text(availability, R.id.P2));
        availability.findViewById(R.id.P2).performClick();
        pick(day(1, 13));
        // A later start clears the end that would now fall before it.
        availability.findViewById(R.id.l3).performClick();
        pick(day(1, 15));
        assertEquals(availability.getString(R.string.J), text(availability, R.id.P2));
        availability.findViewById(R.id.E).performClick();
        // With the end cleared, E refuses to go on and shows toast i0.
        assertEquals(availability.getString(R.string.i0), ShadowToast.getTextOfLatestToast());

        monthlyGroup();
        booking("R1", 300, 0, 30);
        AccessGrantActivity grant = openRow(grantsTab(), 0, AccessGrantActivity.class);
        grant.findViewById(R.id.G).performClick();
        // Day 29 is before R1's end on day 30, so the extension is refused with c0 and nothing is
        // started.
        pick(day(29, 0));
        assertEquals(grant.getString(R.string.c0), ShadowToast.getTextOfLatestToast());
        assertFalse(grant.isFinishing());
        assertNull(shadowOf(grant).getNextStartedActivity());
    }

    @Test
    public void anUnavailablePeriodShowsTheMessageAndGoesNoFurther() {
        store.addAccessGroup(3, "Hourly").pricePerHour = 100;
        // Another user's access TAKEN is placed in group 3.
        store.addAccess("TAKEN", "someone@else.example").accessGroupId = 3;
        BookingAvailabilityActivity availability = availabilityScreen(1);
        availability.findViewById(R.id.l3).performClick();
        pick(day(1, 10));
        availability.findViewById(R.id.P2).performClick();
        pick(day(1, 13));
        availability.findViewById(R.id.E).performClick();
        // The check for tomorrow 10:00 to 13:00 fails. Once d1 is visible, the server's message is
        // the latest toast and no booking screen is started.
        TestSession.waitFor(() -> availability.findViewById(R.id.d1).getVisibility() == View.VISIBLE);
        assertEquals("No parking space is free in the selected period.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(availability).getNextStartedActivity());

        // Group 5 now has capacity 1. NEXT, another user's access in it, ends on day 40, so
        // extending R1 to day 35 is refused.
        monthlyGroup().capacity = 1;
        booking("R1", 300, 0, 30);
        store.addAccess("NEXT", "someone@else.example").accessGroupId = 5;
        store.getAccess("NEXT").endTime = day(40, 0).getTime();
        AccessGrantActivity grant = openRow(grantsTab(), 0, AccessGrantActivity.class);
        grant.findViewById(R.id.G).performClick();
        pick(day(35, 0));
        // The refusal toast joins string O0, a space and the server's message.
        String refused = grant.getString(R.string.O0) + " No parking space is free in the selected period.";
        TestSession.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(grant.isFinishing());
    }

    // ------------------------------------------------------------------ support

    private BookingAvailabilityActivity availabilityScreen(int groups) {
        BookingAvailabilityActivity availability = Robolectric.buildActivity(BookingAvailabilityActivity.class).setup().get();
        Spinner spinner = availability.findViewById(R.id.v2);
        // The spinner is ready only when its adapter holds exactly the expected number of groups.
        TestSession.waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == groups);
        return availability;
    }

    /** The booking screen for tomorrow 10:00-13:00 in the group at this place of the list. */
    private BookingActivity offer(int group) {
        // This overload always waits for two groups before selecting one.
        BookingAvailabilityActivity availability = availabilityScreen(2);
        ((Spinner) availability.findViewById(R.id.v2)).setSelection(group);
        return offer(availability);
    }

    /** Tomorrow 10:00-13:00 in the selected group: the booking screen, loaded. */
    private BookingActivity offer(BookingAvailabilityActivity availability) {
        availability.findViewById(R.id.l3).performClick();
        pick(day(1, 10));
        availability.findViewById(R.id.P2).performClick();
        pick(day(1, 13));
        availability.findViewById(R.id.E).performClick();
        BookingActivity booking = started(availability, BookingActivity.class);
        // The booking screen counts as loaded when J2 shows the user's plate and c2 is no longer
        // visible.
        TestSession.waitFor(() -> PLATE.equals(text(booking, R.id.J2))
                && booking.findViewById(R.id.c2).getVisibility() != View.VISIBLE);
        return booking;
    }

    /** Signed-in main screen on tab B1; the grant list. */
    private AdapterView<?> grantsTab() {
        // MainTestSupport.openTab returns the fragment on tab B1. Its host activity becomes main,
        // and its list h1 is returned.
        grants = MainTestSupport.openTab(R.id.B1, AccessGrantsFragment.class);
        main = (MainActivity) grants.requireActivity();
        return grants.requireView().findViewById(R.id.h1);
    }

    private void pullToRefresh() throws ReflectiveOperationException {
        // The refresh listener is read from SwipeRefreshLayout's private mListener by reflection
        // and called directly, as a completed swipe would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(grants.requireView().findViewById(R.id.C2))).onRefresh();
    }

    private static void waitRows(AdapterView<?> list, int count) {
        // c2 is looked up from the list's root view. The rows count only once its adapter has the
        // expected size and c2 is no longer visible.
        TestSession.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count
                && list.getRootView().findViewById(R.id.c2).getVisibility() != View.VISIBLE);
    }

    private static String rowText(AdapterView<?> list, int position, int id) {
        // getView with a null convertView builds a fresh row, so the text comes from the adapter's
        // data rather than from rows on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private <T extends Activity> T openRow(AdapterView<?> list, int position, Class<T> type) {
        TestSession.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The row click's start is taken from main, the fragment's host activity.
        return started(main, type);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Builds the activity the given one started last (for a result or not). */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        // The test peeks until an intent is queued, then takes it. The intent's text is the
        // assertion message if the component differs.
        TestSession.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(String.valueOf(intent), new ComponentName(from, type), intent.getComponent());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished activity's result to the one that started it. */
    private static void passResultBack(Activity finished, Activity caller) {
        // The looper is idled first so the finished activity's pending work runs. The intent it
        // was started with is the one receiveResult matches against.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(finished.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(finished).getResultCode());
        shadowOf(caller).receiveResult(finished.getIntent(), Activity.RESULT_OK, shadowOf(finished).getResultIntent());
        // Idling again lets the caller act on the result, for example by reloading its list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Calendar day(int days, int hour) {
        // day(1, 10) is tomorrow at 10:00:00.000, and day(0, 0) is today at midnight. Calendar.add
        // rolls over month ends.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Sets the open DateTimePickerDialog to this moment (the time only where shown) and taps OK. */
    private static DateTimePickerDialog pick(Calendar when) {
        DateTimePickerDialog dialog = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.date_time_picker_date)).updateDate(
                when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        TimePicker time = dialog.findViewById(R.id.date_time_picker_time);
        // For date-only groups the time picker is hidden, and the dialog's earlier time of day is
        // left unchanged.
        if (time.getVisibility() == View.VISIBLE) {
            time.setHour(when.get(Calendar.HOUR_OF_DAY));
            time.setMinute(when.get(Calendar.MINUTE));
        }
        dialog.findViewById(R.id.date_time_picker_ok).performClick();
        // The OK click's follow-up is run at once, so callers can check toasts and texts right
        // after.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static void payByCard(BookingActivity booking) {
        booking.findViewById(R.id.D0).performClick();
        PaymentTypeDialog dialog = (PaymentTypeDialog) ShadowDialog.getLatestDialog();
        // Card payment with the terms box checked. The BookingJobsTest store refuses payments
        // until setPaymentsAccepted(true).
        dialog.findViewById(R.id.rbCreditCard).performClick();
        ((CheckBox) dialog.findViewById(R.id.terms_check_box)).setChecked(true);
        dialog.findViewById(R.id.btnOK).performClick();
    }

    private static PaymentResponseDialog responseDialog() {
        // The latest dialog must be a PaymentResponseDialog that is showing. The payment-type
        // dialog before it would otherwise be returned.
        TestSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PaymentResponseDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (PaymentResponseDialog) ShadowDialog.getLatestDialog();
    }

    /** Group 5: monthly bookings by whole days, 40 RSD a day. */
    private BackendStore.AccessGroup monthlyGroup() {
        BackendStore.AccessGroup group = store.addAccessGroup(5, "Monthly");
        group.observeAvailability = true;
        // Group 5 is given accessType 2 and observeAvailability, which the tests above tie to
        // date-only picking and date-only display. Capacity is 3 unless a test lowers it.
        group.accessType = 2;
        group.pricePerDay = 40;
        group.capacity = 3;
        return group;
    }

    /** A monthly booking of the user in group 5, from today + start to today + end days. */
    private BackendStore.Access booking(String code, double price, int start, int end) {
        BackendStore.Access access = store.addAccess(code, TestSession.EMAIL);
        access.isSingleAccess = false;
        access.accessGroupId = 5;
        access.type = 2;
        access.price = price;
        access.facilityName = "Central Garage";
        access.grantLabel = "Monthly";
        // Start and end fall at midnight, so booking("R16", 0, 1, 31) runs from tomorrow 00:00 to
        // the same time 31 days from today.
        access.startTime = day(start, 0).getTime();
        access.endTime = day(end, 0).getTime();
        access.carPlates.add(PLATE);
        return access;
    }
}
