/*
 * Shows a stored parking access for the reservation code passed in the intent and lets the user
 * extend a time-limited one. onCreate builds the repositories, binds the views, wires the buttons
 * and fills the screen from the local database and the intent extras. Tapping extend opens a
 * date-time picker, and an acceptable end time is sent to the availability check on a single
 * background thread. The result comes back on the UI thread. When the slot is free, the
 * availability details are handed to BookingActivity as extras and this screen closes; otherwise a
 * toast explains why.
 */
package teltano.lakoparkiraj.com.teltano.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import teltano.lakoparkiraj.com.teltano.R;
import teltano.lakoparkiraj.com.teltano.adapter.GateAccessAdapter;
import teltano.lakoparkiraj.com.teltano.dialog.DateTimePickerDialog;
import teltano.lakoparkiraj.com.teltano.model.ClientGateAccess;
import teltano.lakoparkiraj.com.teltano.model.ClientParkingSpaceAccess;
import teltano.lakoparkiraj.com.teltano.server.model.AccessGroupAvailabilityInfoModel;
import teltano.lakoparkiraj.com.teltano.server.repository.GateAccessRepository;
import teltano.lakoparkiraj.com.teltano.server.repository.ParkingPlaceRepository;
import teltano.lakoparkiraj.com.teltano.server.repository.PaymentRepository;
import teltano.lakoparkiraj.com.teltano.server.repository.UserInfoRepository;
import teltano.lakoparkiraj.com.teltano.ui.account.AuthStateManager;
import teltano.lakoparkiraj.com.teltano.ui.account.Configuration;
import teltano.lakoparkiraj.com.teltano.util.Helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccessGrantActivity extends AppCompatActivity {
    /**
     * Every parking space access stored under the reservation code; the first entry supplies the
     * header fields and the current end time used by the extend flow.
     */
    List<ClientParkingSpaceAccess> accessList;
    /**
     * First entry of accessList; its valid-to time is both the picker's starting value and the
     * start of the extension range sent to the server.
     */
    ClientParkingSpaceAccess selectedAccess;

    AuthStateManager authStateManager;
    GateAccessRepository gateAccessRepository;

    /**
     * A single worker thread, so availability checks run one at a time in the order they were
     * submitted.
     */
    ExecutorService executor;

    TextView backButton;
    Button extendButton;
    AbsListView recordsListView;
    TextView facilityName;
    TextView facilityAddress;
    TextView accessGrantType;
    TextView totalPriceValue;
    TextView carPlateValue;
    TextView validityFrom;
    TextView validityTo;

    GateAccessAdapter adapter;
    ProgressBar progressBar;
    /**
     * Read from the intent extras in loadReservation and sent with each availability request;
     * getInt yields 0 when the extra is absent.
     */
    int accessGroupId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_grant);

        authStateManager = AuthStateManager.getInstance(this);
        Configuration configuration = Configuration.getInstance(this);
        executor = Executors.newSingleThreadExecutor();
        new ParkingPlaceRepository(authStateManager, configuration);
        new UserInfoRepository(authStateManager, configuration);
        new PaymentRepository(authStateManager, configuration);
        gateAccessRepository = new GateAccessRepository(authStateManager, configuration);

        // The order matters: setListeners and loadReservation use the views that bindViews looks
        // up, and the extend flow relies on selectedAccess, which loadReservation sets.
        bindViews();
        setListeners();
        loadReservation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running check; a result it still posts is dropped by
        // onAvailabilityChecked.
        if (executor != null) executor.shutdownNow();
    }

    private void setListeners() {
        backButton.setOnClickListener(this::goBack);
        extendButton.setOnClickListener(this::openExtendDialog);
    }

    private void bindViews() {
        facilityAddress = findViewById(R.id.textViewFacilityAddress);
        totalPriceValue = findViewById(R.id.textViewTotalPriceValue);
        totalPriceLabel = findViewById(R.id.textViewTotalPrice);
        facilityName = findViewById(R.id.textViewFacilityName);
        carPlateValue = findViewById(R.id.textViewCarPlateValue);
        validityFrom = findViewById(R.id.textViewValidityFrom);
        validityTo = findViewById(R.id.textViewValidityTo);
        progressBar = findViewById(R.id.progressBar);
        backButton = findViewById(R.id.textViewBack);
        extendButton = findViewById(R.id.buttonExtendBooking);
        recordsListView = findViewById(R.id.listViewGateAccessRecords);
        accessGrantType = findViewById(R.id.textViewAccessGrantType);

        // Hidden at start; it appears only while an availability check is running.
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Looked up in bindViews and hidden together with the price value when the access is not type
     * 2.
     */
    TextView totalPriceLabel;
    private void loadReservation() {
        Bundle extras = getIntent().getExtras();
        try {
            if (extras != null) {
                String reservationCode = extras.getString("reservationCode");
                accessList = Helper.database.getParkingSpaceAccesses(reservationCode);
                if (accessList.size() == 0) finish();

                selectedAccess = accessList.get(0);
                facilityName.setText(selectedAccess.getFacilityName());
                facilityAddress.setText(selectedAccess.getFacilityAddress());
                validityFrom.setText(Helper.formatDateTime(this, selectedAccess.getValidFrom()));
                validityTo.setText(Helper.formatDateTime(this, selectedAccess.getValidTo()));
                totalPriceValue.setText(extras.getString("totalPrice"));
                accessGroupId = extras.getInt("accessGroupId");
                carPlateValue.setText(extras.getString("carPlates"));
                // Only type 2 shows the price and can be extended; other types are permanent
                boolean isLimited = extras.getInt("type") == 2;
                totalPriceLabel.setVisibility(isLimited ? View.VISIBLE : View.GONE);
                totalPriceValue.setVisibility(isLimited ? View.VISIBLE : View.GONE);
                extendButton.setVisibility(isLimited ? View.VISIBLE : View.GONE);
                if (!isLimited) accessGrantType.setText(R.string.permanent_access);

                // Pair each gate access with the parking space access it belongs to
                List<ClientParkingSpaceAccess> gateAccesses = new ArrayList<>();
                for(ClientGateAccess gateAccess : Helper.database.getGateAccesses(reservationCode, "")) {
                    for (ClientParkingSpaceAccess parkingSpaceAccess : accessList) {
                        if (parkingSpaceAccess.getParkingSpaceId().equals(gateAccess.getParkingSpaceId())) {
                            parkingSpaceAccess.setGateAccess(gateAccess);
                            try {
                                // setGateAccess changes the shared entry in accessList, so a clone
                                // is added for each match instead of the entry itself. A parking
                                // space matched by two gate accesses yields two rows, each cloned
                                // right after its own gate access was set.
                                gateAccesses.add((ClientParkingSpaceAccess) parkingSpaceAccess.clone());
                            } catch (CloneNotSupportedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // The list rows are the paired clones, not accessList, so clicks index into
                // gateAccesses.
                adapter = new GateAccessAdapter(this, R.layout.item_gate_access, gateAccesses);
                recordsListView.setAdapter(adapter);
                recordsListView.setOnItemClickListener(this::navigateToFacility);
            }
            else {
                finish();
            }
        } catch (Exception ex) {
            // Any exception while reading the extras or the database closes the screen.
            finish();
        }
    }

    private void navigateToFacility(AdapterView<?> adapterView, View view, int i, long l) {
        // The clicked position indexes the adapter's list, which holds the cloned rows built in
        // loadReservation.
        ClientParkingSpaceAccess spaceAccess = adapter.getItem(i);
        // Builds a maps directions link to the row's coordinates and hands it to whichever app
        // handles ACTION_VIEW for it.
        String location = "http://maps.google.com/maps?daddr="+spaceAccess.getLatitude()+","+spaceAccess.getLongitude();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
        startActivity(intent);
    }

    private void goBack(View view) { finish(); }
    private void openExtendDialog(View view) {
        // The picker opens at the current end time, which is also the lower bound checked below.
        DateTimePickerDialog dialog = new DateTimePickerDialog(AccessGrantActivity.this, getString(R.string.to), selectedAccess.getValidTo());
        dialog.setCloseListener(new DateTimePickerDialog.OnDateTimePickerDialogClose() {
            @Override
            public void onClose(Calendar date) {
                // Rejects a pick earlier than the current end, while an equal time passes. With an
                // end of 12:00, picking 11:30 shows the toast, and picking 12:00 or later goes on
                // to the check.
                if(selectedAccess.getValidTo().after(date.getTime())) {
                    Toast.makeText(getApplicationContext(), getString(R.string.end_time_before_start_time), Toast.LENGTH_SHORT).show();
                    return;
                }

                // handleAvailability hides this spinner again whatever the outcome.
                progressBar.setVisibility(View.VISIBLE);
                executor.submit(() -> checkAvailability(date));
            }

            private void checkAvailability(Calendar date) {
                // Runs on the executor thread and asks the server about the access group for the
                // range from the current end to the picked time.
                AccessGroupAvailabilityInfoModel model = gateAccessRepository.getAvailability(accessGroupId, selectedAccess.getValidTo(), date.getTime());
                // Views may only be touched on the UI thread, so the result is posted back there.
                runOnUiThread(() -> onAvailabilityChecked(model));
            }

            private void onAvailabilityChecked(AccessGroupAvailabilityInfoModel model) {
                // Drops a result that arrives after the screen has begun closing.
                if (isFinishing() || isDestroyed()) return;
                handleAvailability(model);
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Runs on the UI thread. A null model, or one marked unavailable, shows a toast. The server's
     * message is appended after a space when it has text, giving for example the not_available
     * text, a space, then that message.
     */
    private void handleAvailability(AccessGroupAvailabilityInfoModel model) {
        progressBar.setVisibility(View.INVISIBLE);
        if(model == null || !model.isAvailable()) {
            String message = getString(R.string.not_available);
            if(model != null && model.getMessage() != null && !model.getMessage().isEmpty()) {
                message += " " + model.getMessage();
            }
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
        else {
            // Each extra below is read back by BookingActivity under the same key. No description
            // extra is set, so the description box there stays hidden.
            Intent intent = new Intent(AccessGrantActivity.this, BookingActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("location", model.getLocation());
            // Address and city are joined by a comma with no space.
            bundle.putString("address", model.getAddress() + "," + model.getCity());
            bundle.putString("startTime", model.getStartTime());
            bundle.putString("endTime", model.getEndTime());
            // Price and currency are joined by a space, for example 12.5 and EUR become "12.5
            // EUR", and BookingActivity shows that text unchanged.
            bundle.putString("totalPrice", model.getTotalPrice() + " " + model.getCurrency());
            bundle.putInt("accessGroupId", model.getAccessGroupId());
            bundle.putDouble("latitude", model.getLatitude());
            bundle.putDouble("longitude", model.getLongitude());
            intent.putExtras(bundle);

            startActivity(intent);
            // This screen closes, so going back from the booking screen does not return here.
            finish();
        }
    }
}
