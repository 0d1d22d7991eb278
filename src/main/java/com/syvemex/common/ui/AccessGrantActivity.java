/*
 * Shows one reservation's parking access from locally stored records and lets the user extend or
 * cancel it. onCreate binds views, reads the reservation code and display values from the intent
 * extras, and builds one list row for each matching gate and parking-space pair. It then loads the
 * reservable access groups in the background to decide whether times show with or without the time
 * of day. Network calls run on a single-thread executor and post back with runOnUiThread; the
 * progress bar is shown before each submit and hidden when the result lands. An accepted new end
 * date opens BookingActivity with the quote and closes this screen; a successful cancellation
 * finishes with RESULT_OK.
 */
package com.syvemex.common.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syvemex.common.R;
import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;
import com.syvemex.common.adapter.GateAccessAdapter;
import com.syvemex.common.dialog.DateTimePickerDialog;
import com.syvemex.common.dialog.PaymentResponseDialog;
import com.syvemex.common.dialog.PositiveNegativeDialog;
import com.syvemex.common.model.ClientGateAccess;
import com.syvemex.common.model.ClientParkingSpaceAccess;
import com.syvemex.common.server.model.AccessGroupAvailabilityInfoModel;
import com.syvemex.common.server.model.GenericResultModel;
import com.syvemex.common.server.model.ReservableAccessGroupModel;
import com.syvemex.common.server.repository.GateAccessRepository;
import com.syvemex.common.server.repository.ParkingPlaceRepository;
import com.syvemex.common.server.repository.PaymentRepository;
import com.syvemex.common.server.repository.UserInfoRepository;
import com.syvemex.common.util.Helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccessGrantActivity extends AppCompatActivity {

    AuthStateManager authStateManager;
    ParkingPlaceRepository parkingPlaceRepository;
    UserInfoRepository userInfoRepository;
    PaymentRepository paymentRepository;
    GateAccessRepository gateAccessRepository;
    ExecutorService executor;
    ProgressBar progressBar;
    TextView nameView, totalPriceView, addressView, carPlatesView, totalPriceLabel,
            startTimeView, endTimeView, closeView, titleView, messageView;
    Button cancelButton, changeTimeButton;
    LinearLayout paymentLayout;
    AbsListView gateList;
    /**
     * Rows read from the local database for the reservation; the first one is the space whose
     * name, address and times the screen shows.
     */
    List<ClientParkingSpaceAccess> parkingSpaces;
    List<ReservableAccessGroupModel> accessGroups;
    ClientParkingSpaceAccess selectedSpace;
    /**
     * Access group of the reservation, taken from the intent extras; it picks which loaded group
     * decides showTime and is sent with the availability check.
     */
    int accessGroupId = 0;
    Boolean isFree = false;
    /**
     * True shows dates with time of day, false shows dates only; it stays true until
     * loadAccessGroups finds the matching group.
     */
    boolean showTime = true;
    GateAccessAdapter gateAdapter;

    /**
     * Called on the UI thread after the access groups load, so the time fields are first filled
     * only once showTime is known.
     */
    private void updateTimeViews() {
        if (showTime){
            startTimeView.setText(Helper.formatDateTime(this, selectedSpace.getStartTime()));
            endTimeView.setText(Helper.formatDateTime(this,selectedSpace.getEndTime()));
        } else {
            startTimeView.setText(Helper.formatDate(this, selectedSpace.getStartTime()));
            endTimeView.setText(Helper.formatDate(this, selectedSpace.getEndTime()));
        }

    }

    /**
     * Runs on the executor thread. A matching group with isObserveAvailability true turns showTime
     * false, so such groups show dates only. If several groups share the id, the last one wins.
     * With a null or empty list, or no match, showTime keeps its value.
     */
    private void loadAccessGroups(){
        accessGroups = parkingPlaceRepository.getReservableAccessGroups(this);
        if (accessGroups != null && !accessGroups.isEmpty()){
            for (int i = 0; i < accessGroups.size(); i++){
                if (accessGroups.get(i).getAccessGroupId() == accessGroupId){
                    showTime = !accessGroups.get(i).isObserveAvailability();
                }
            }

        }
        // View updates must happen on the main thread, so the refresh is posted there even when no
        // group matched.
        runOnUiThread(this::updateTimeViews);
    }

    private void openMapForItem(AdapterView<?> parent, View view, int position, long id) {
        // The adapter holds the copied rows built in loadIntentData, so the position maps straight
        // to a row whose coordinates become the route destination of an ACTION_VIEW intent.
        ClientParkingSpaceAccess space = (ClientParkingSpaceAccess) gateAdapter.getItem(position);
        String geoUri = "http://maps.google.com/maps?daddr=" + space.getLatitude() + "," + space.getLongitude();
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(geoUri));
        startActivity(intent);
    }

    private void onCloseClick(View view) {
        finish();
    }

    private void onAvailabilityLoaded(AccessGroupAvailabilityInfoModel result) {
        handleAvailability(result);
    }

    /**
     * Runs on the executor thread and asks whether the access group is free between the current
     * end of the access and the chosen date, so the quote covers only the added period.
     */
    private void checkAvailability(Calendar newDate) {
        AccessGroupAvailabilityInfoModel result = gateAccessRepository.getAccessGroupAvailability(this, accessGroupId,
                selectedSpace.getEndTime(), newDate.getTime());
        runOnUiThread(() -> onAvailabilityLoaded(result));
    }

    /**
     * The chosen date is the new end of the access and must not come before the current end. With
     * a current end at 18:00, picking 17:00 shows a toast and stops, while picking 18:00 or later
     * goes on to the server check.
     */
    private void onDateSelected(Calendar newStartDate){
        if (selectedSpace.getEndTime().after(newStartDate.getTime())) {
            Toast.makeText(getApplicationContext(), getString(R.string.c0), Toast.LENGTH_SHORT).show();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        executor.submit(() -> {
            checkAvailability(newStartDate);
        });
    }

    private void showDateTimePicker(View view) {

        // Opens with the current end time preset; the last argument asks for a date-only picker
        // when times are hidden.
        DateTimePickerDialog dateDialog = new DateTimePickerDialog(this,
                getString(R.string.b0), selectedSpace.getEndTime(), !showTime);

        dateDialog.setCloseListener(newStartDate -> {
            onDateSelected(newStartDate);
        });
        dateDialog.setCanceledOnTouchOutside(false);
        dateDialog.show();
    }

    private void showCancelDialog(View view) {
        PositiveNegativeDialog cancelDialog = new PositiveNegativeDialog(this,
                getString(R.string.B), getString(R.string.C1),
                getString(R.string.B), getString(R.string.I0));
        // The positive answer posts the cancellation to the executor; the negative answer leaves
        // everything as it is.
        cancelDialog.setResultListener(new PositiveNegativeDialog.DialogResultListener() {

            @Override
            public void onPositive() {
                progressBar.setVisibility(View.VISIBLE);
                executor.submit(this::submitCancellation);
            }

            @Override
            public void onNegative() {

            }

            // Runs on the executor thread; the reply goes through the shared result dialog, and
            // dismissing that dialog decides whether the screen closes.
            private void submitCancellation(){
                GenericResultModel result = gateAccessRepository.cancelReservation(
                        AccessGrantActivity.this, selectedSpace.getReservationCode());
                runOnUiThread(() -> showResult(result));
            }

            private void showResult(GenericResultModel result){
                showPaymentResult(result);
            }

        });
        cancelDialog.setCanceledOnTouchOutside(false);
        cancelDialog.show();
    }

    /**
     * Only a successful cancellation closes the screen with RESULT_OK so the caller can refresh; a
     * failed one keeps it open.
     */
    private void onCancelDismissed(GenericResultModel result, DialogInterface dialog){
        if (result.isSuccessful()){
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
    }

    private void startLoadingAccessGroups(){
        executor.submit(this::loadAccessGroups);
    }

    /**
     * Any exception, including one from an empty record list, ends in finish, which onCreate
     * checks before loading more.
     */
    private void loadIntentData(){
        Bundle extras = getIntent().getExtras();
        try{
            if (extras != null) {
                String reservationCode = extras.getString("reservationCode");
                parkingSpaces = Helper.database.getParkingPlaceAccesses(reservationCode);
                // finish only schedules closing and does not leave this method; on an empty list
                // the get(0) below throws and the catch handles it.
                if (parkingSpaces.size() == 0) finish();
                selectedSpace = parkingSpaces.get(0);
                titleView.setText(selectedSpace.getFacilityAddress());
                nameView.setText(selectedSpace.getFacilityName());
                addressView.setText(selectedSpace.getGrantLabel());
                totalPriceView.setText(extras.getString("totalPrice"));
                accessGroupId = extras.getInt("accessGroupId");
                carPlatesView.setText(extras.getString("carPlates"));
                isFree = extras.getBoolean("isFree");
                // Type 2 marks a monthly access; only monthly accesses show the price and an
                // action button.
                boolean isMonthly = extras.getInt("type") == 2;
                totalPriceLabel.setVisibility(isMonthly ? View.VISIBLE : View.GONE);
                totalPriceView.setVisibility(isMonthly ? View.VISIBLE : View.GONE);
                // Monthly and free offers cancellation, and monthly and paid offers a new end
                // time. Other types hide the change-time button and show a fixed message instead.
                // The cancel button is otherwise left as the layout sets it.
                if (isMonthly && isFree)
                    cancelButton.setVisibility(View.VISIBLE);
                else
                    changeTimeButton.setVisibility(isMonthly ? View.VISIBLE : View.GONE);
                paymentLayout.setVisibility(isFree ? View.GONE : View.VISIBLE);
                if (!isMonthly)
                    messageView.setText(R.string.Y0);
                List<ClientParkingSpaceAccess> spaces = new ArrayList<>();
                List<ClientGateAccess> gateAccessList = Helper.database.getGateAccesses(
                        reservationCode, "");
                // pair every gate access with the parking spaces of the same reservation
                for (ClientGateAccess gateAccess : gateAccessList) {
                    for (ClientParkingSpaceAccess parkingSpace : parkingSpaces) {
                        if (parkingSpace.getReservationCode().equals(gateAccess.getReservationCode())) {
                            parkingSpace.populateFromGateAccess(gateAccess);
                            try {
                                // Each match adds a copy taken right after that gate's data was
                                // applied, so one space with two gates gives two rows, each
                                // carrying its own gate's details. A failed clone only skips that
                                // row.
                                spaces.add((ClientParkingSpaceAccess) parkingSpace.clone());
                            } catch (CloneNotSupportedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                gateAdapter = new GateAccessAdapter(this, R.layout.N, spaces);
                gateList.setAdapter(gateAdapter);

                gateList.setOnItemClickListener(this::openMapForItem);

            }
            else finish();
        }
        catch (Exception e) {
            finish();
        }
    }

    private void bindListeners(){
        closeView.setOnClickListener(this::onCloseClick);
        changeTimeButton.setOnClickListener(this::showDateTimePicker);
        cancelButton.setOnClickListener(this::showCancelDialog);
    }

    private void bindViews(){
        nameView = findViewById(R.id.S2);
        totalPriceView = findViewById(R.id.r3);
        totalPriceLabel = findViewById(R.id.q3);
        titleView = findViewById(R.id.T2);
        addressView = findViewById(R.id.V2);
        carPlatesView = findViewById(R.id.J2);
        startTimeView = findViewById(R.id.w3);
        endTimeView = findViewById(R.id.x3);
        progressBar = findViewById(R.id.c2);
        closeView = findViewById(R.id.I2);
        changeTimeButton = findViewById(R.id.G);
        cancelButton = findViewById(R.id.D);
        gateList = findViewById(R.id.h1);
        messageView = findViewById(R.id.G2);
        // Hidden until a background request starts.
        progressBar.setVisibility(View.INVISIBLE);
        paymentLayout = findViewById(R.id.X1);
    }

    /**
     * Runs on the UI thread with the availability reply. A null or unavailable reply shows a
     * toast, with the server message appended when it is non-empty.
     */
    private void handleAvailability(AccessGroupAvailabilityInfoModel result) {
        progressBar.setVisibility(View.INVISIBLE);
        if (result == null || !result.isAvailable()) {
            String message = getString(R.string.O0);
            if (result != null && result.getMessage() != null && !result.getMessage().isEmpty()) {
                message += " " + result.getMessage();
            }
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        } else {
            // These keys are the ones BookingActivity reads from its extras. No description is
            // sent, so that screen hides its description block. A total price of 0 sets isFree,
            // which there hides the price and swaps payment for a simple confirmation.
            Intent intent = new Intent(this, BookingActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("location", result.getLocation());
            bundle.putString("address", result.getAddress() + "," + result.getCity());
            bundle.putString("startTime", result.getStartTime());
            bundle.putString("endTime", result.getEndTime());
            bundle.putString("totalPrice", result.getTotalPrice() + " " + result.getCurrency());
            bundle.putBoolean("isFree", result.getTotalPrice() == 0);
            bundle.putInt("accessGroupId", result.getAccessGroupId());
            bundle.putDouble("latitude", result.getLatitude());
            bundle.putDouble("longitude", result.getLongitude());
            bundle.putBoolean("showTime", showTime);
            intent.putExtras(bundle);
            startActivity(intent);
            // Closing here lets BookingActivity replace this screen in the back stack.
            finish();
        }
    }

    /**
     * Shows the cancellation reply. A null reply means no answer and gives a toast; otherwise a
     * dialog marked by the success flag opens, and its dismissal runs onCancelDismissed.
     */
    final void showPaymentResult(GenericResultModel result) {
        // A result that arrives after the screen was closed has nothing left to show on.
        if (isFinishing() || isDestroyed()) return;
        progressBar.setVisibility(View.INVISIBLE);
        if (result == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.v), Toast.LENGTH_SHORT).show();
            return;
        }

        PaymentResponseDialog dialog = new PaymentResponseDialog(this,
                getString(R.string.p0),
                "", getString(R.string.u), result.isSuccessful());
        dialog.setOnDismissListener(dismissedDialog -> onCancelDismissed(result, dismissedDialog));
        dialog.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a);
        // All four repositories share the auth state, API address and client id from the
        // configuration.
        authStateManager = AuthStateManager.getInstance(this);
        Configuration configuration = Configuration.getInstance(this);
        // One thread runs the background calls one at a time in submission order, so the
        // access-group load finishes before any later availability check or cancellation runs.
        executor = Executors.newSingleThreadExecutor();
        parkingPlaceRepository = new ParkingPlaceRepository(
                authStateManager, configuration.getApiUri(), configuration.getClientId());
        userInfoRepository = new UserInfoRepository(
                authStateManager, configuration.getApiUri(), configuration.getClientId());
        paymentRepository = new PaymentRepository(
                authStateManager, configuration.getApiUri(), configuration.getClientId());
        gateAccessRepository = new GateAccessRepository(
                authStateManager, configuration.getApiUri(), configuration.getClientId());
        // Views must be bound before listeners attach and before loadIntentData fills them.
        bindViews();
        bindListeners();
        loadIntentData();
        // Without an access to show the screen has already been closed.
        if (isFinishing()) return;
        startLoadingAccessGroups();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running call and drops queued ones, so work not yet started
        // never reports to a destroyed screen.
        if (executor != null) executor.shutdownNow();
    }
}
