/*
 * Lets the user pick a reservable access group and a start and end time, then asks the server
 * whether that group is free for that interval. At creation the groups load on a single background
 * thread and fill the spinner on the UI thread. The Check button queues an availability query on
 * the same executor. The reply either reveals the result layout, with any server message shown as
 * a toast, or opens BookingActivity with the booking details as extras. When BookingActivity
 * reports OperationSuccessful, this activity passes the same flag back to its own caller and
 * finishes.
 */
package com.syvemex.common.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;

import com.syvemex.common.R;
import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;
import com.syvemex.common.dialog.DateTimePickerDialog;
import com.syvemex.common.server.model.AccessGroupAvailabilityInfoModel;
import com.syvemex.common.server.model.ReservableAccessGroupModel;
import com.syvemex.common.server.repository.GateAccessRepository;
import com.syvemex.common.server.repository.ParkingPlaceRepository;
import com.syvemex.common.server.repository.UserInfoRepository;
import com.syvemex.common.util.Helper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookingAvailabilityActivity extends AppCompatActivity {

    AuthStateManager authStateManager;
    ParkingPlaceRepository parkingPlaceRepository;
    UserInfoRepository userInfoRepository;
    GateAccessRepository gateAccessRepository;
    ExecutorService executor;
    /**
     * Written on the executor thread in loadGroups and read on the UI thread through
     * onGroupsLoaded; a null or empty list leaves the spinner with no adapter.
     */
    List<ReservableAccessGroupModel> accessGroups;
    /**
     * Holds the latest server reply between the background call and onAvailabilityLoaded; each
     * Check overwrites it.
     */
    AccessGroupAvailabilityInfoModel availabilityInfo;

    // components
    TextView startTimeView;
    TextView endTimeView;
    TextView cancelButtonView;
    Button checkButton;
    ProgressBar progressBar;
    AppCompatSpinner groupSpinner;
    LinearLayout resultLayout;
    /**
     * Registered in setupListeners, which onCreate calls, so registration happens before the
     * activity starts, as the Activity Result API requires.
     */
    ActivityResultLauncher<Intent> availabilityLauncher;

    /**
     * Stays null until the start picker closes; while it is null the end picker refuses to open
     * and Check shows a toast.
     */
    Calendar startTime;
    /**
     * Stays null until an end is picked, and is set back to null when a later start is chosen.
     */
    Calendar endTime;

    @SuppressLint("SetTextI18n")
    final void showDateTime(TextView textView, Calendar time) {
        // The pickers open only once the spinner has a selection.
        ReservableAccessGroupModel accessGroupModel = (ReservableAccessGroupModel) groupSpinner.getSelectedItem();
        // When the group observes availability the time part is empty, so the text is the
        // formatted date plus a trailing space; otherwise it is date, space, time. The picker
        // dialogs are opened with the same flag.
        boolean observeAvailability = accessGroupModel.isObserveAvailability();
        String timeString = observeAvailability ? "" : Helper.formatTime(time.getTime());
        textView.setText(Helper.formatDate(this, time.getTime()) + " " + timeString);
    }

    final void resetTextView(TextView textView) {
        // Puts back the placeholder text shown before any time is chosen; used when a new start
        // time invalidates the end time.
        textView.setText(this.getString(R.string.J));
    }

    private void populateGroupSpinner(List<ReservableAccessGroupModel> groups) {
        // The spinner of progress is hidden whether or not any groups came back.
        progressBar.setVisibility(View.INVISIBLE);
        accessGroups = groups;
        // With no groups the spinner has no adapter, so getSelectedItem returns null and
        // pickStartTime shows a toast instead of opening the picker.
        if (accessGroups == null || accessGroups.size() == 0) {
            return;
        }
        // ArrayAdapter renders each group with its toString.
        ArrayAdapter<ReservableAccessGroupModel> adapter = new ArrayAdapter<ReservableAccessGroupModel>(this, android.R.layout.simple_spinner_item, accessGroups);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupSpinner.setAdapter(adapter);
    }

    private void handleAvailability(AccessGroupAvailabilityInfoModel response) {
        progressBar.setVisibility(View.INVISIBLE);
        // A null reply and an unavailable group both reveal resultLayout; the toast appears only
        // when a reply carries a non-empty message.
        if (response == null || !response.isAvailable()) {
            resultLayout.setVisibility(View.VISIBLE);
            if (response != null) {
                String message = response.getMessage();
                if (message != null && !message.isEmpty()) {
                    Toast.makeText(this.getApplicationContext(), response.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            return;
        }
        // The selection is read again here, so showTime follows whatever the spinner shows when
        // the reply arrives.
        ReservableAccessGroupModel accessGroupModel = (ReservableAccessGroupModel) groupSpinner.getSelectedItem();
        Intent intent = new Intent(BookingAvailabilityActivity.this, BookingActivity.class);
        Bundle extras = new Bundle();
        extras.putString("location", response.getLocation());
        extras.putString("description", response.getDescription());
        // Address and city are joined by a comma with no space, e.g. "A" and "B" give "A,B".
        extras.putString("address", response.getAddress() + "," + response.getCity());
        extras.putString("startTime", response.getStartTime());
        extras.putString("endTime", response.getEndTime());
        // The price is concatenated as a double, e.g. 12.5 and "EUR" give "12.5 EUR"; a price of
        // exactly 0.0 also sets isFree.
        extras.putString("totalPrice", response.getTotalPrice() + " " + response.getCurrency());
        extras.putBoolean("isFree", response.getTotalPrice() == 0.0);
        extras.putInt("accessGroupId", response.getAccessGroupId());
        extras.putDouble("latitude", response.getLatitude());
        extras.putDouble("longitude", response.getLongitude());
        // Matches the display rule in showDateTime: times are shown only for groups that do not
        // observe availability.
        boolean showTime = !accessGroupModel.isObserveAvailability();
        extras.putBoolean("showTime", showTime);
        intent.putExtras(extras);
        availabilityLauncher.launch(intent);
    }

    private void setupListeners() {
        startTimeView.setOnClickListener(this::pickStartTime);
        endTimeView.setOnClickListener(this::pickEndTime);
        checkButton.setOnClickListener(this::onCheckClicked);
        cancelButtonView.setOnClickListener(this::onCancelClicked);
        // Only a successful booking is passed on; any other result leaves this screen open so the
        // user can run another check.
        availabilityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null) {
                                boolean operationSuccessful = data.getBooleanExtra("OperationSuccessful", false);
                                if (operationSuccessful) {
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("OperationSuccessful", true);
                                    // Returns RESULT_OK with OperationSuccessful true, so the
                                    // caller of this activity sees the same flag BookingActivity
                                    // sent.
                                    setResult(RESULT_OK, returnIntent);
                                    finish();
                                }
                            }
                        }
                    }
                });
    }

    private void pickStartTime(View view) {
        // The default picker time is one hour from now, e.g. 14:20 gives 15:20; it is used only
        // when no start has been chosen yet.
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        Date defaultTime = calendar.getTime();
        ReservableAccessGroupModel accessGroupModel = (ReservableAccessGroupModel) groupSpinner.getSelectedItem();
        // Null when the spinner is empty because no groups loaded.
        if (accessGroupModel == null) {
            Toast.makeText(this.getApplicationContext(), this.getString(R.string.i0), Toast.LENGTH_SHORT).show();
            return;
        }
        Date time = this.startTime != null ? this.startTime.getTime() : defaultTime;
        DateTimePickerDialog timePickerDialog = new DateTimePickerDialog(BookingAvailabilityActivity.this, getString(R.string.A1), time, accessGroupModel.isObserveAvailability());
        timePickerDialog.setCloseListener(new DateTimePickerDialog.OnDateTimePickerDialogClose() {

            @Override
            public void onClose(Calendar time) {
                Calendar currentStart = BookingAvailabilityActivity.this.startTime;
                // The end is cleared only when the new start is strictly after the previous start:
                // with start 10:00 and end 12:00, a new start of 11:00 clears the end, while 09:00
                // keeps 12:00.
                if (currentStart != null && time.getTime().after(currentStart.getTime())) {
                    BookingAvailabilityActivity.this.endTime = null;
                    resetTextView(endTimeView);
                }
                BookingAvailabilityActivity.this.startTime = time;
                showDateTime(startTimeView, time);
            }
        });
        timePickerDialog.setCanceledOnTouchOutside(false);
        timePickerDialog.show();
    }

    private void pickEndTime(View view) {
        if (startTime == null) {
            Toast.makeText(BookingAvailabilityActivity.this.getApplicationContext(),
                    getString(R.string.H), Toast.LENGTH_SHORT).show();
            return;
        }
        ReservableAccessGroupModel accessGroupModel = (ReservableAccessGroupModel) groupSpinner.getSelectedItem();
        // The picker opens at the current end time, or at the start time if no end has been
        // picked.
        DateTimePickerDialog timePickerDialog = new DateTimePickerDialog(BookingAvailabilityActivity.this, getString(R.string.b0), (endTime == null ? startTime : endTime).getTime(), accessGroupModel.isObserveAvailability());
        timePickerDialog.setCloseListener(new DateTimePickerDialog.OnDateTimePickerDialogClose() {

            @Override
            public void onClose(Calendar time) {
                // An end earlier than the start is rejected with a toast and the old end stays; an
                // end equal to the start is accepted because after is strict.
                if (startTime.getTime().after(time.getTime())) {
                    Toast.makeText(BookingAvailabilityActivity.this.getApplicationContext(),
                            getString(R.string.c0), Toast.LENGTH_SHORT).show();
                    return;
                }
                BookingAvailabilityActivity.this.endTime = time;
                showDateTime(endTimeView, time);
            }
        });
        timePickerDialog.setCanceledOnTouchOutside(false);
        timePickerDialog.show();
    }

    private void loadGroups() {
        // Runs on the executor thread; the result is stored in the field and handed to the UI
        // thread, since views can only be touched there.
        accessGroups = parkingPlaceRepository.getReservableAccessGroups(this);
        runOnUiThread(this::onGroupsLoaded);
    }

    private void onGroupsLoaded() {
        populateGroupSpinner(accessGroups);
    }

    /**
     * The times arrive as the references captured in onCheckClicked, not as the activity fields.
     */
    private void loadAvailability(ReservableAccessGroupModel accessGroupModel, Calendar startTime, Calendar endTime) {
        // Uses the times chosen when Check was pressed.
        availabilityInfo = gateAccessRepository.getAccessGroupAvailability(this, accessGroupModel.getAccessGroupId(), startTime.getTime(), endTime.getTime());
        // Hops back to the UI thread, where handleAvailability updates views and may launch
        // BookingActivity.
        runOnUiThread(this::onAvailabilityLoaded);
    }

    private void onAvailabilityLoaded() {
        handleAvailability(availabilityInfo);
    }

    private void onCheckClicked(View view) {
        // The spinner is read on the UI thread before submitting, because the background task must
        // not touch views.
        ReservableAccessGroupModel accessGroupModel = (ReservableAccessGroupModel) groupSpinner.getSelectedItem();
        if (startTime == null || endTime == null) {
            Toast.makeText(this.getApplicationContext(), this.getString(R.string.i0),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Any earlier failure result is hidden, and progress shows until handleAvailability
            // hides it again.
            resultLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // The lambda captures these local references, so reassigning the fields from the
            // pickers while the request runs does not change which Calendar references the request
            // uses.
            Calendar startTime = this.startTime, endTime = this.endTime;
            // The executor has one thread, so a check waits behind the group load and behind any
            // earlier check.
            executor.submit(() -> loadAvailability(accessGroupModel, startTime, endTime));
        }
    }

    private void onCancelClicked(View view) {
        finish();
    }

    private void loadGroupsInBackground() {
        progressBar.setVisibility(View.VISIBLE);
        // Uses the same single-thread executor as the availability checks.
        executor.submit(this::loadGroups);
    }

    private void bindViews() {
        cancelButtonView = this.findViewById(R.id.I2);
        startTimeView = this.findViewById(R.id.l3);
        endTimeView = this.findViewById(R.id.P2);
        checkButton = this.findViewById(R.id.E);
        progressBar = this.findViewById(R.id.c2);
        groupSpinner = this.findViewById(R.id.v2);
        resultLayout = this.findViewById(R.id.d1);
        // The result layout stays hidden until a reply comes back unavailable.
        resultLayout.setVisibility(View.GONE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.d);
        authStateManager = AuthStateManager.getInstance(this);
        Configuration conf = Configuration.getInstance(this);
        // One worker thread serves both the group load and every availability check, so they run
        // in submission order.
        executor = Executors.newSingleThreadExecutor();
        parkingPlaceRepository = new ParkingPlaceRepository(authStateManager, conf.getApiUri(), conf.getClientId());
        userInfoRepository = new UserInfoRepository(authStateManager, conf.getApiUri(), conf.getClientId());
        gateAccessRepository = new GateAccessRepository(authStateManager, conf.getApiUri(), conf.getClientId());
        // Views are bound before listeners are attached and before the load, because both use the
        // view fields.
        bindViews();
        setupListeners();
        loadGroupsInBackground();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            // shutdownNow interrupts the running task and drops queued ones.
            executor.shutdownNow();
        }
    }
}
