/*
 * Lets the user pick an access group and a start and end time, asks the server whether that group
 * is free for the span, and on success opens the booking screen with the offer's details. Server
 * calls run one at a time on a single background executor. Each call stores its result in a field
 * and then posts a UI-thread step that reads it, so accessGroups and availabilityInfo are written
 * off the UI thread and read on it. A confirmed booking is passed back to this screen's caller as
 * a successful result, and the screen closes.
 */
package teltano.lakoparkiraj.com.teltano.ui;

import android.annotation.SuppressLint;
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

import teltano.lakoparkiraj.com.teltano.R;
import teltano.lakoparkiraj.com.teltano.dialog.DateTimePickerDialog;
import teltano.lakoparkiraj.com.teltano.server.model.AccessGroupAvailabilityInfoModel;
import teltano.lakoparkiraj.com.teltano.server.model.ReservableAccessGroupModel;
import teltano.lakoparkiraj.com.teltano.server.repository.GateAccessRepository;
import teltano.lakoparkiraj.com.teltano.server.repository.ParkingPlaceRepository;
import teltano.lakoparkiraj.com.teltano.server.repository.UserInfoRepository;
import teltano.lakoparkiraj.com.teltano.ui.account.AuthStateManager;
import teltano.lakoparkiraj.com.teltano.ui.account.Configuration;
import teltano.lakoparkiraj.com.teltano.util.Helper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookingAvailabilityActivity extends AppCompatActivity {
    /**
     * Single-threaded, so the group load and every availability check run in the order they were
     * submitted. It is shut down in onDestroy.
     */
    ExecutorService                  executor;
    AuthStateManager                 authStateManager;
    ParkingPlaceRepository           parkingPlaceRepository;
    GateAccessRepository             gateAccessRepository;
    TextView startAtText, endAtText, backText;
    Button checkAvailabilityButton;
    ProgressBar                      progressBar;
    /**
     * Set by loadAccessGroups on the executor thread and handed to the spinner on the UI thread.
     * It stays null until the first load returns.
     */
    List<ReservableAccessGroupModel> accessGroups;
    AppCompatSpinner accessGroupSpinner;
    /**
     * Both are null until picked in the dialogs. endTime is cleared when a later start is chosen,
     * and the check button refuses to run while either is null.
     */
    Calendar                         startTime, endTime;
    /**
     * Latest server answer. checkAvailability writes it in the background, and
     * handleAvailabilityRefresh reads it after the post to the UI thread.
     */
    AccessGroupAvailabilityInfoModel availabilityInfo;
    LinearLayout notAvailableLayout;
    /**
     * Registered in setupListeners during onCreate, because the activity result API needs
     * registration before the activity is started.
     */
    ActivityResultLauncher<Intent> bookingLauncher;

    private void refreshAccessGroups() { showAccessGroups(accessGroups); }
    /**
     * Runs on the executor: the repository call blocks, and only then is the spinner filled on the
     * UI thread.
     */
    private void loadAccessGroups() {
        accessGroups = parkingPlaceRepository.fetchReservableAccessGroups();
        runOnUiThread(() -> refreshAccessGroups());
    }
    /**
     * The dialog opens on the current start if one exists, otherwise on now plus one hour; 14:20
     * becomes 15:20.
     */
    private void pickStartTime(View view) {
        Date  date = new Date();
        Calendar gregorianCalendar = Calendar.getInstance();
        gregorianCalendar.setTime(date);
        gregorianCalendar.add(Calendar.HOUR_OF_DAY, 1);
        Date time = gregorianCalendar.getTime();
        DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(this, getString(R.string.from), startTime != null ? startTime.getTime() : time);
        dateTimePickerDialog.setCloseListener(new DateTimePickerDialog.OnDateTimePickerDialogClose() {
            @Override
            public void onClose(Calendar calendar) {
                // Moving the start later drops the end, which might now fall before the start.
                // With start 10:00 and end 12:00, a new start of 11:00 clears the end and resets
                // its label. Moving the start earlier keeps the end.
                if (startTime != null && startTime.getTime().before(calendar.getTime())) {
                    endTime = null;
                    resetDateText(endAtText);
                }
                startTime = calendar;
                showDateTime(startAtText, startTime);
            }
        });
        dateTimePickerDialog.setCanceledOnTouchOutside(false);
        dateTimePickerDialog.show();
    }
    private void pickEndTime(View view) {
        // An end can't be chosen before a start, because the dialog's default and the check below
        // both read startTime.
        if (startTime == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.choose_start_time), Toast.LENGTH_SHORT).show();
        } else {
            // Opens on the existing end, or on the start when no end is chosen yet.
            DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(this, getString(R.string.to), !(endTime == null) ? endTime.getTime() : startTime.getTime());
            dateTimePickerDialog.setCloseListener(new DateTimePickerDialog.OnDateTimePickerDialogClose() {
                @Override
                public void onClose(Calendar calendar) {
                    // An end before the start is rejected with a toast, and the previous end
                    // stays. An end equal to the start passes, because after is strict.
                    if (startTime.getTime().after(calendar.getTime()))
                        Toast.makeText(getApplicationContext(), getString(R.string.end_time_before_start_time), Toast.LENGTH_SHORT).show();
                    else {
                        endTime = calendar;
                        showDateTime(endAtText, endTime);
                    }
                }
            });
            dateTimePickerDialog.setCanceledOnTouchOutside(false);
            dateTimePickerDialog.show();
        }
    }
    private void handleAvailabilityRefresh() {
        // The answer arrives after a blocking network call, by which time the screen may be
        // closing. In that case launching the booking screen and touching views are skipped.
        if (isFinishing() || isDestroyed()) return;
        handleAvailability(availabilityInfo);
    }
    private void checkAvailability(ReservableAccessGroupModel access_group) {
        // Runs on the executor with the group that was read on the UI thread. The server gets the
        // group id and both chosen instants.
        availabilityInfo = gateAccessRepository.fetchAvailability(access_group.getAccessGroupId(),
                startTime.getTime(), endTime.getTime());
        runOnUiThread(() -> handleAvailabilityRefresh());
    }

    private void onCheckAvailabilityClick(View view) {
        // The item is read on the UI thread before the task is submitted, so the background task
        // never touches the spinner. It is null when no groups were loaded, and the form then
        // counts as not filled in.
        ReservableAccessGroupModel selectedGroup = (ReservableAccessGroupModel) accessGroupSpinner.getSelectedItem();
        if (startTime == null || endTime == null || selectedGroup == null)
            Toast.makeText(getApplicationContext(), getString(R.string.fill_in_the_form), Toast.LENGTH_SHORT).show();
        else {
            // Hides an earlier not-available notice so only the new answer shows. The progress bar
            // stays up until handleAvailability hides it.
            notAvailableLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            executor.submit(() -> checkAvailability(selectedGroup));
        }
    }

    private void onBackClick(View view) { finish();   }
    private void loadAccessGroupsAsync() {
        progressBar.setVisibility(View.VISIBLE);
        executor.submit(() -> loadAccessGroups());
    }
    private void setupListeners() {
        startAtText.setOnClickListener(v1 -> pickStartTime(v1));
        endAtText.setOnClickListener(v1 -> pickEndTime(v1));
        checkAvailabilityButton.setOnClickListener(v1 -> onCheckAvailabilityClick(v1));
        backText.setOnClickListener(v1 -> onBackClick(v1));
        // The booking screen's result is forwarded only when it is RESULT_OK and carries
        // OperationSuccessful=true. A fresh Intent holding just that flag goes back to this
        // screen's caller, and this screen closes. Any other result leaves this screen open for
        // another check.
        bookingLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        new ActivityResultCallback<ActivityResult>() {
                            @Override
                            public void onActivityResult(ActivityResult result) {
                                if (result.getResultCode() == RESULT_OK) {
                                    Intent data = result.getData();
                                    if (data != null) {
                                        boolean operation_successful =
                                                data.getBooleanExtra("OperationSuccessful", false);
                                        if (operation_successful) {
                                            data = new Intent();
                                            data.putExtra("OperationSuccessful", true);
                                            setResult(RESULT_OK, data);
                                            finish();
                                        }
                                    }
                                }
                            }
                        });
    }
    private void bindViews() {
        backText = findViewById(R.id.textViewBack);
        startAtText = findViewById(R.id.textViewStartAt);
        endAtText = findViewById(R.id.textViewEndAt);
        checkAvailabilityButton = findViewById(R.id.buttonCheckAvailability);
        progressBar = findViewById(R.id.progressBar);
        accessGroupSpinner = findViewById(R.id.spinnerAccessGroups);
        notAvailableLayout = findViewById(R.id.linearLayoutNotAvailable);
        // Hidden until a check comes back negative.
        notAvailableLayout.setVisibility(View.GONE);
    }
    private void handleAvailability(AccessGroupAvailabilityInfoModel availability) {
        // INVISIBLE rather than GONE, so the bar keeps its space in the layout.
        progressBar.setVisibility(View.INVISIBLE);
        // A null answer counts as not available and takes the else branch.
        if (availability != null && availability.isAvailable()) {
            Intent intent = new Intent(BookingAvailabilityActivity.this, BookingActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("location", availability.getLocation());
            bundle.putString("description", availability.getDescription());
            // Extras are flattened into display strings. Address "Main St 1" and city "Town"
            // become "Main St 1,Town", with no space after the comma. A price of 12.5 with
            // currency "EUR" becomes "12.5 EUR".
            bundle.putString("address", availability.getAddress()+","+
                    availability.getCity());
            bundle.putString("startTime", availability.getStartTime());
            bundle.putString("endTime", availability.getEndTime());
            bundle.putString("totalPrice", availability.getTotalPrice()+" "+
                    availability.getCurrency());
            bundle.putInt("accessGroupId", availability.getAccessGroupId());
            bundle.putDouble("latitude", availability.getLatitude());
            bundle.putDouble("longitude", availability.getLongitude());
            intent.putExtras(bundle);
            bookingLauncher.launch(intent);
        } else {
            notAvailableLayout.setVisibility(View.VISIBLE);
            // A server message is toasted only when it is present and non-empty; otherwise the
            // not-available layout is the only feedback.
            if (availability != null && availability.getMessage() != null &&
                    !availability.getMessage().isEmpty())
                Toast.makeText(getApplicationContext(), availability.getMessage(),
                        Toast.LENGTH_SHORT).show();
        }
    }
    private void showAccessGroups(List<ReservableAccessGroupModel> access_groups) {
        progressBar.setVisibility(View.INVISIBLE);
        accessGroups = access_groups;
        // A null or empty list leaves the spinner's adapter as it was. With no earlier load, the
        // selection therefore stays null, and the check button asks the user to fill in the form.
        if (accessGroups != null && accessGroups.size() != 0) {
            ArrayAdapter<ReservableAccessGroupModel> adapter =
                    new ArrayAdapter<>(this,
                            android.R.layout.simple_spinner_item, accessGroups);
            adapter.
                    setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            accessGroupSpinner.setAdapter(adapter);
        }
    }
    private void resetDateText(TextView text_view) {
        text_view.setText(getString(R.string.click_to_add_date));
    }
    @SuppressLint("SetTextI18n")
    private void showDateTime(TextView text_view, Calendar calendar) {
        // Shows the date and the time separated by a space, both formatted by Helper.
        text_view.setText(Helper.formatDate(this, calendar.getTime()) +
                " " + Helper.formatTime(calendar.getTime()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before bindViews looks up views, and views are bound before
        // setupListeners attaches to them. The group load starts last, once the progress bar
        // reference exists.
        setContentView(R.layout.activity_booking_availability);
        authStateManager = AuthStateManager.getInstance(this);
        Configuration config =
                Configuration.getInstance(this);
        executor = Executors.newSingleThreadExecutor();
        parkingPlaceRepository = new ParkingPlaceRepository(authStateManager, config);
        new UserInfoRepository(authStateManager, config);
        gateAccessRepository = new GateAccessRepository(authStateManager, config);
        bindViews();
        setupListeners();
        loadAccessGroupsAsync();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running task and drops queued ones. A result posted late is
        // still guarded by the isFinishing and isDestroyed check in handleAvailabilityRefresh.
        if (executor != null)
            executor.shutdownNow();
    }

}
