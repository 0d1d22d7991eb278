/*
 * Robolectric tests of MainActivity's dashboard tab driven by data seeded in BackendStore. They
 * cover check-in and exit by scan and deep link, the current session display, account and version
 * prompts, card payment outcomes, an expired paid ticket, and the cards list opened from the
 * profile. The @Before method signs in and keeps store and user. Each test seeds them before
 * calling start or startLoaded, because the dashboard reads its status as the activity comes up.
 * The helpers poll with TestSession.waitFor, find open dialogs by message text, and feed scanner
 * and bank results back through Robolectric's activity shadows.
 */
package com.syvemex.common.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.mlkit.common.internal.MlKitInitProvider;
import com.syvemex.common.R;
import com.syvemex.common.TestSession;
import com.syvemex.common.dialog.PaymentResponseDialog;
import com.syvemex.common.dialog.PaymentTypeDialog;
import com.syvemex.common.ui.CreditCardsActivity;
import com.syvemex.common.ui.FullScannerActivity;
import com.syvemex.common.ui.GoogleScannerActivity;
import com.syvemex.common.ui.MainActivity;
import com.syvemex.common.ui.MainTestSupport;
import com.syvemex.common.ui.WebViewActivity;
import com.syvemex.common.util.Helper;
import com.syvemex.stubs.BackendStore;
import com.syvemex.stubs.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

/** Jobs J11-J14 from the dashboard tab (and the profile for J14) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {
    private BackendStore store;
    private BackendStore.User user;
    /**
     * controller and activity are set only by start, so every helper that reads activity needs
     * start to have run first.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void signIn() throws Exception {
        TestSession.newProcess();
        // The static field keeps its value between tests, so it is cleared to let the service
        // message show again. accountPromptsOpenCardsTheStoreAndTheServiceMessageOnce depends on
        // it showing exactly once.
        Helper.shownServiceMessage = "";
        StubServers servers = TestSession.servers();
        store = servers.store();
        TestSession.signIn(servers);
        // user is the stored record for the signed-in email. Tests change its credit, autoPayment
        // and cards directly.
        user = store.getUser(TestSession.EMAIL);
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Starts signed in and waits for the first status: the scan, unpaid or paid layout. */
    private void startLoaded() {
        start(null);
        // U0 or X0 showing is taken as the dashboard having applied its first status.
        TestSession.waitFor(() -> shown(R.id.U0) || shown(R.id.X0));
    }

    private boolean shown(int id) {
        // A view that is missing counts as not shown, so this is safe to call before the tab's
        // layout exists.
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The open YesNoDialog (or OkDialog) that says this, or null. */
    private static Dialog dialogSaying(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // W2 is tried first, then ok_dialog_message. Dialogs with neither view, or no longer
            // showing, are skipped, and the first match in shown order wins.
            View v = d.findViewById(R.id.W2) != null ? d.findViewById(R.id.W2) : d.findViewById(R.id.ok_dialog_message);
            if (d.isShowing() && v != null && ((TextView) v).getText().toString().equals(message)) return d;
        }
        return null;
    }

    private static Dialog awaitDialogSaying(String message) {
        TestSession.waitFor(() -> dialogSaying(message) != null);
        return dialogSaying(message);
    }

    private String string(int id) {
        return ApplicationProvider.getApplicationContext().getString(id);
    }

    /** Taps scan and hands the code back as the scanner does. */
    private void scan(String code) {
        // Camera permission is granted beforehand, so tapping L goes straight to the scanner
        // without a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.L).performClick();
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GoogleScannerActivity.class.getName(), scanner.getComponent().getClassName());
        // The code is handed back under the QRCode extra with RESULT_OK, the same form the scanner
        // activity returns in scanChecksInThenExits.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("QRCode", code));
    }

    private void awaitToast(String text) {
        TestSession.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Pay -> Yes. Pay is ignored while the dashboard is still loading: tap until the question shows. */
    private void confirmPay() {
        // Each poll taps K again unless the question already shows. The left operand
        // short-circuits, so once the dialog is up no extra tap can open a second one. r is then
        // tapped to confirm.
        TestSession.waitFor(() -> dialogSaying(string(R.string.o)) != null
                || activity.findViewById(R.id.K).performClick() && dialogSaying(string(R.string.o)) != null);
        dialogSaying(string(R.string.o)).findViewById(R.id.r).performClick();
    }

    /** Pay -> Yes, and the payment type dialog that follows. */
    private PaymentTypeDialog openPayment() {
        confirmPay();
        // Relies on the payment type dialog being the latest one shown right after confirming.
        return (PaymentTypeDialog) ShadowDialog.getLatestDialog();
    }

    private static void payByCard(PaymentTypeDialog dialog) {
        dialog.findViewById(R.id.rbCreditCard).performClick();
        dialog.findViewById(R.id.terms_check_box).performClick();
        dialog.findViewById(R.id.btnOK).performClick();
    }

    private static PaymentResponseDialog awaitPaymentResponse(int shownBefore) {
        // Waits until more than shownBefore dialogs have been shown and the newest is a response
        // dialog. Callers pass the count from before the answer is expected.
        TestSession.waitFor(() -> ShadowDialog.getShownDialogs().size() > shownBefore
                && ShadowDialog.getLatestDialog() instanceof PaymentResponseDialog);
        return (PaymentResponseDialog) ShadowDialog.getLatestDialog();
    }

    private BackendStore.Ticket ticket() {
        List<BackendStore.Ticket> tickets = store.getTickets(TestSession.EMAIL);
        // Returns the newest ticket for the email. It throws if the store holds none, so only call
        // it after a ticket exists.
        return tickets.get(tickets.size() - 1);
    }

    @Test
    public void scanChecksInThenExits() {
        store.addCarPark("CP1", "Central Garage", 0);
        shadowOf((android.app.Application) ApplicationProvider.getApplicationContext()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        startLoaded();
        // With no open ticket, only the scan layout U0 shows and no dialog has opened.
        assertTrue(shown(R.id.U0) && !shown(R.id.T0) && !shown(R.id.X0));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        activity.findViewById(R.id.L).performClick();
        // Without camera permission, tapping L asks for it first. The grant and its result are
        // then delivered by hand.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent toScanner = shadowOf(activity).getNextStartedActivityForResult().intent;

        // Android starts the providers that the manifest declares with the process; Robolectric does not.
        Robolectric.setupContentProvider(MlKitInitProvider.class);
        GoogleScannerActivity scanner = Robolectric.buildActivity(GoogleScannerActivity.class, toScanner).setup().get();
        TestSession.waitFor(() -> shadowOf(scanner).peekNextStartedActivityForResult() != null);
        Intent toFull = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(FullScannerActivity.class.getName(), toFull.getComponent().getClassName());
        // The full scanner's result goes back into GoogleScannerActivity, which is expected to set
        // RESULT_OK and a result intent. That intent is then forwarded to the dashboard.
        shadowOf(scanner).receiveResult(toFull, Activity.RESULT_OK, new Intent().putExtra("QRCode", "CP1"));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        shadowOf(activity).receiveResult(toScanner, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());

        awaitToast(string(R.string.S0));
        TestSession.waitFor(() -> shown(R.id.X0));
        assertTrue(ticket().isOpen());
        assertEquals(ticket().ticketNumber, text(R.id.i3));
        assertEquals("Central Garage", text(R.id.T2));

        // The toast is reset so the wait below can only succeed on the toast from the second scan.
        ShadowToast.reset();
        scan("CP1");
        awaitToast(string(R.string.S0));
        TestSession.waitFor(() -> !shown(R.id.X0) && shown(R.id.U0));
        assertFalse(ticket().isOpen());
        // Scanning the same code with an open ticket closes it rather than opening another, so one
        // ticket remains.
        assertEquals(1, store.getTickets(TestSession.EMAIL).size());
    }

    @Test
    public void refusedScansShowTheServersWords() {
        store.addCarPark("CP1", "Central Garage", 100);
        BackendStore.Ticket ticket = store.addTicket(TestSession.EMAIL, "CP1");
        startLoaded();
        scan("CP1");
        // The price is 100 and the ticket is unpaid, so the exit scan is refused. The toast shows
        // the server's own message, and the ticket stays open.
        awaitToast("The ticket is not paid.");
        assertTrue(ticket.isOpen());

        // Closing the ticket in the store and cycling pause/resume reloads the status, bringing
        // back the scan layout for the next attempt.
        ticket.exitedAt = new Date();
        controller.pause().resume();
        TestSession.waitFor(() -> shown(R.id.U0));
        scan("NOPE");
        awaitToast("Unknown code.");
        // An unknown code creates no ticket.
        assertEquals(1, store.getTickets(TestSession.EMAIL).size());
    }

    @Test
    public void deepLinkChecksInOnceInTheScanState() {
        String link = "https://www.app.example/qr/CP7";
        // The car park is keyed by the full link, so the link itself acts as the scanned code.
        store.addCarPark(link, "North Garage", 100);
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        awaitToast(string(R.string.S0));
        TestSession.waitFor(() -> shown(R.id.X0));
        assertEquals("North Garage", text(R.id.T2));
        // After check-in the saved link is replaced by an empty string, not removed. This keeps it
        // from checking in again, and the single ticket confirms it.
        assertEquals("", activity.getSharedPreferences("DEEP_LINKING", Context.MODE_PRIVATE).getString("QR_CODE", null));
        assertEquals(1, store.getTickets(TestSession.EMAIL).size());
    }

    @Test
    public void showsTheCurrentSessionWithItsDiscount() {
        BackendStore.CarPark park = store.addCarPark("CP1", "Central Garage", 200);
        park.address = "Main Street 1";
        park.promoDiscount = 50;
        BackendStore.Ticket ticket = store.addTicket(TestSession.EMAIL, "CP1");
        // The ticket started 90 minutes ago at a price of 200 with a promo discount of 50. The
        // test expects 400.00 and 350.00, 50 apart, in the two amount views.
        ticket.startTime = new Date(System.currentTimeMillis() - 90 * 60_000L);
        startLoaded();

        assertTrue(shown(R.id.X0) && shown(R.id.T0) && shown(R.id.g3) && !shown(R.id.U0));
        assertEquals("Central Garage", text(R.id.T2));
        assertEquals("Main Street 1", text(R.id.S2));
        assertEquals(ticket.ticketNumber, text(R.id.i3));
        // The expected start time drops milliseconds, for example 1234567 ms becomes 1234000, so
        // the comparison is at whole-second precision.
        assertEquals(Helper.formatDateTime(activity, new Date(ticket.startTime.getTime() / 1000 * 1000)), text(R.id.w3));
        assertFalse(text(R.id.x3).isEmpty());
        assertEquals("350.00 RSD", text(R.id.Y1));
        assertEquals("400.00 RSD", text(R.id.K1));
        assertEquals("Discount: 50.00", text(R.id.l0));
        assertTrue(shown(R.id.J1));

        // the location prompt is answered: the dashboard listens until its view goes
        ShadowActivity.PermissionsRequest location = shadowOf(activity).getLastRequestedPermission();
        // Two grants are sent because the request lists coarse and then fine location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, location.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(location.requestedPermissions);
        activity.onRequestPermissionsResult(location.requestCode, location.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Fragment dashboard = MainTestSupport.current(activity);
        // The dashboard fragment itself is registered as the location listener, and destroying the
        // activity must unregister it.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(dashboard));
        controller.pause().stop().destroy();
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(dashboard));
    }

    @Test
    public void accountPromptsOpenCardsTheStoreAndTheServiceMessageOnce() {
        // Negative credit with auto payment leads to G0, whose yes opens CreditCardsActivity. N0
        // is not shown alongside it.
        user.credit = -120;
        user.autoPayment = true;
        // With minimum version 99.0.0 the Q1 dialog follows, and its yes starts a market details
        // view for this package.
        store.getSettings().minAndroidVersion = "99.0.0";
        store.getSettings().serviceMessageEn = "Closed on Sunday";
        startLoaded();

        awaitDialogSaying(string(R.string.G0)).findViewById(R.id.r).performClick();
        assertEquals(CreditCardsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(dialogSaying(string(R.string.N0)));

        awaitDialogSaying(string(R.string.Q1)).findViewById(R.id.r).performClick();
        assertEquals(Uri.parse("market://details?id=com.syvemex.common"), shadowOf(activity).getNextStartedActivity().getData());

        awaitDialogSaying("Closed on Sunday").findViewById(R.id.r).performClick();
        // After pause/resume Q1 appears again, but the service message does not: it shows once per
        // process.
        controller.pause().resume();
        awaitDialogSaying(string(R.string.Q1));
        assertNull(dialogSaying("Closed on Sunday"));
    }

    @Test
    public void autoPaymentWithoutCardPromptsOnce() {
        user.autoPayment = true;
        startLoaded();
        // The dialog is answered with o rather than r, and j is expected to follow.
        awaitDialogSaying(string(R.string.N0)).findViewById(R.id.o).performClick();
        assertTrue(awaitDialogSaying(string(R.string.j)).isShowing());

        store.addCarPark("CP1", "Central Garage", 100);
        store.addTicket(TestSession.EMAIL, "CP1");
        // After the ticket is added, a resume with the session layout showing does not bring N0
        // back.
        controller.pause().resume();
        TestSession.waitFor(() -> shown(R.id.X0));
        assertNull(dialogSaying(string(R.string.N0)));
    }

    @Test
    public void paysUnpaidFirstThenAcceptedAndExits() {
        store.addCarPark("CP1", "Central Garage", 100);
        user.addCard("4111 **** 1111");
        store.addTicket(TestSession.EMAIL, "CP1");
        startLoaded();

        payByCard(openPayment());
        // The size is read after payByCard has run, so the wait needs a dialog newer than the
        // payment choice. The store refuses payments until setPaymentsAccepted(true).
        PaymentResponseDialog refused = awaitPaymentResponse(ShadowDialog.getShownDialogs().size());
        assertEquals(string(R.string.T0), text(refused, R.id.textViewHeader));
        assertEquals("The payment was not made.", text(refused, R.id.textViewMessage));
        assertTrue(refused.findViewById(R.id.imageViewFail).getVisibility() == View.VISIBLE);
        assertFalse(ticket().paid);
        refused.findViewById(R.id.btnOK).performClick();

        store.setPaymentsAccepted(true);
        payByCard(openPayment());
        PaymentResponseDialog paid = awaitPaymentResponse(ShadowDialog.getShownDialogs().size());
        assertEquals(string(R.string.U0), text(paid, R.id.textViewHeader));
        assertEquals(string(R.string.N1) + ": " + ticket().transactionId, text(paid, R.id.textViewTransactionId));
        TestSession.waitFor(() -> shown(R.id.R2) && !shown(R.id.T0));
        assertTrue(ticket().paid);
        // The provider is scoped to the current fragment, so it returns the same
        // DashboardViewModel the fragment uses.
        DashboardViewModel viewModel = new ViewModelProvider(MainTestSupport.current(activity)).get(DashboardViewModel.class);
        assertEquals(false, viewModel.getUnpaid().getValue());

        // A paid ticket leaves on scan, and the ticket is then closed.
        scan("CP1");
        TestSession.waitFor(() -> !shown(R.id.X0));
        assertFalse(ticket().isOpen());
    }

    @Test
    public void freeSessionChecksOutWithoutPaymentChoice() {
        store.addCarPark("CP1", "Central Garage", 0);
        store.addTicket(TestSession.EMAIL, "CP1");
        startLoaded();
        // At price 0 the view J1, shown for priced sessions, stays hidden.
        assertFalse(shown(R.id.J1));
        int before = ShadowDialog.getShownDialogs().size();
        confirmPay();

        // before + 1 accounts for the yes/no question. The assertion that exactly before + 2
        // dialogs were shown proves that no payment type dialog came between the question and the
        // response.
        PaymentResponseDialog done = awaitPaymentResponse(before + 1);
        assertEquals(string(R.string.F), text(done, R.id.textViewHeader));
        assertEquals(before + 2, ShadowDialog.getShownDialogs().size());
        assertTrue(ticket().paid);
    }

    @Test
    public void cancelledChoiceChecksNothingOutAndBankPageContinues() {
        store.addCarPark("CP1", "Central Garage", 100);
        user.addCard("4111 **** 1111");
        store.addTicket(TestSession.EMAIL, "CP1");
        // With a redirect URL set, the card payment opens a WebViewActivity instead of answering
        // directly.
        store.setPaymentRedirectUrl("http://127.0.0.1/bank/3ds");
        startLoaded();

        // Cancelling the payment choice checks nothing out, and the payment can be opened again
        // right away.
        openPayment().findViewById(R.id.btnCancel).performClick();
        payByCard(openPayment());
        // The permission requests the dashboard makes are started for a result too: skip them.
        Intent[] started = new Intent[1];
        TestSession.waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            // Intents without a component are ignored, and the first one naming an activity is
            // kept.
            if (next != null && next.intent.getComponent() != null) started[0] = next.intent;
            return started[0] != null;
        });
        Intent bank = started[0];
        assertEquals(WebViewActivity.class.getName(), bank.getComponent().getClassName());
        assertEquals("http://127.0.0.1/bank/3ds", bank.getStringExtra("url"));
        // While the bank page is open, no payment response dialog has been shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof PaymentResponseDialog);

        // The bank page's result carries OperationSuccessful true, which is expected to end in the
        // U0 toast instead of a response dialog.
        shadowOf(activity).receiveResult(bank, Activity.RESULT_OK, new Intent().putExtra("OperationSuccessful", true));
        awaitToast(string(R.string.U0));
    }

    @Test
    public void expiredPaidTicketOffersToCallSupport() {
        store.addCarPark("CP1", "Central Garage", 100);
        store.getSettings().supportPhoneNumber = "+381111222";
        BackendStore.Ticket ticket = store.addTicket(TestSession.EMAIL, "CP1");
        ticket.paid = true;
        ticket.paidAt = new Date();
        ticket.paidAmount = 100;
        // The ticket is paid but its exit deadline passed a minute ago. The dashboard shows both
        // layouts and offers g1, whose yes dials the support number from the settings.
        ticket.exitDeadline = new Date(System.currentTimeMillis() - 60_000L);
        startLoaded();

        assertTrue(shown(R.id.U0) && shown(R.id.R2) && shown(R.id.X0) && !shown(R.id.T0));
        awaitDialogSaying(string(R.string.g1)).findViewById(R.id.r).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+381111222"), dial.getData());
    }

    @Test
    public void cardsListFromTheProfileAndReloadOnReturn() {
        user.addCard("4111 **** 1111");
        user.addCard("5500 **** 0004");
        start(null);
        BottomNavigationView bar = activity.findViewById(R.id.A1);
        // No shared location is seeded, so the bar is expected to hold four tabs, as in
        // MainActivityTest.
        TestSession.waitFor(() -> bar.getMenu().size() == 4);
        bar.setSelectedItemId(R.id.E1);
        TestSession.waitFor(() -> activity.findViewById(R.id.o1) != null);
        activity.findViewById(R.id.o1).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();

        ActivityController<CreditCardsActivity> cards = Robolectric.buildActivity(CreditCardsActivity.class, next).setup();
        ListView list = cards.get().findViewById(R.id.credit_cards_list);
        TestSession.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("4111 **** 1111", ((TextView) first.findViewById(R.id.credit_card_number)).getText().toString());
        // Only the first card shows the primary marker, and the empty view stays hidden while
        // cards exist.
        assertEquals(View.VISIBLE, first.findViewById(R.id.credit_card_primary).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.credit_card_primary).getVisibility());
        assertEquals(View.GONE, cards.get().findViewById(R.id.credit_cards_empty).getVisibility());

        // Clearing the cards in the store and cycling pause/resume makes the list reload. It then
        // empties and the empty view appears.
        user.cards.clear();
        cards.pause().resume();
        TestSession.waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, cards.get().findViewById(R.id.credit_cards_empty).getVisibility());
    }
}
