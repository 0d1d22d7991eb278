/*
 * Shows one parking-space access, found by a scanned code, and lets the user open its gate,
 * navigate to it, call support or remove all accesses. onCreate finds the access in the local
 * database through loadAccessFromQrCode, which fills the views. Each onResume asks the server, on
 * a single background thread, whether the access still holds. Back on the UI thread it then either
 * leaves for SingleAccessActivity or reloads the access from the database. The location callbacks
 * write the device position into the shared Helper.latitude and Helper.longitude fields, which the
 * distance check and the navigate button read.
 */
package teltano.lakoparkiraj.com.teltano.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import teltano.lakoparkiraj.com.teltano.R;
import teltano.lakoparkiraj.com.teltano.dialog.ToggleGate;
import teltano.lakoparkiraj.com.teltano.dialog.YesNoDialog;
import teltano.lakoparkiraj.com.teltano.model.ClientGateAccess;
import teltano.lakoparkiraj.com.teltano.model.ClientParkingSpaceAccess;
import teltano.lakoparkiraj.com.teltano.server.model.ServerParkingSpaceAccess;
import teltano.lakoparkiraj.com.teltano.server.repository.ParkingSpaceAccessRepository;
import teltano.lakoparkiraj.com.teltano.ui.account.AuthStateManager;
import teltano.lakoparkiraj.com.teltano.ui.account.Configuration;
import teltano.lakoparkiraj.com.teltano.util.Helper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens for location itself, so this same instance is passed to requestLocationUpdates and to
 * removeUpdates.
 */
public class GateAccessActivity extends AppCompatActivity implements LocationListener {
    /**
     * Single-thread executor, so the loadAccess calls queued by successive onResume calls run one
     * after another and never overlap.
     */
    ExecutorService executor;
    ParkingSpaceAccessRepository parkingSpaceAccessRepository;
    /**
     * Stays null until loadAccessFromQrCode finds a match, and most methods below dereference it
     * without a check. Each reload replaces it with a fresh database row merged with gate data.
     */
    ClientParkingSpaceAccess parkingSpaceAccess = null;
    private ImageView gateImageView;
    private LocationManager locationManager;
    /**
     * Set from the openGate extra. When true, the gate dialog opens during onCreate and later taps
     * on the gate button also skip the enforced scan.
     */
    private boolean openGateOnStart = false;
    private boolean useGpsLocationForGate = false;
    /**
     * Set from the allowLogout extra, defaulting to true; when false the remove button is hidden
     * instead of wired.
     */
    private boolean allowLogout = true;

    /**
     * Modal prompt shown when location is switched off. Confirming opens the system location
     * settings, and if no app can show them the exception is ignored.
     */
    private void showGpsDisabledDialog(Activity context) {
        final YesNoDialog yesNoDialog = new YesNoDialog(context, "Your GPS seems to be disabled. Please enable GPS to continue using Cosy Access.",
                "Enable\nGPS",
                "Cancel");
        yesNoDialog.setCloseListener(new YesNoDialog.OnFilterDialogClose() {
            @Override
            public void onClosed(boolean ok) {
                if (ok) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            }
        });
        // Consumes every key, so Back cannot dismiss the prompt and the user must pick one of its
        // two buttons.
        yesNoDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                         @Override
                                         public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                             //prevents closing the dialog with back button press aka onCancelled dialog listener
                                             return true;
                                         }
                                     }
        );
        yesNoDialog.setCanceledOnTouchOutside(false);
        yesNoDialog.show();
    }

    /**
     * ACTION_DIAL only fills in the number, so no call permission is needed. If starting the
     * dialer throws, the number is shown in a dialog instead.
     */
    private void callSupport(final String phoneNumber) {
        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(callIntent);
        } catch (Exception ex) {
            final YesNoDialog yesNoDialog = new YesNoDialog(GateAccessActivity.this,
                    getString(R.string.support) + ": " + phoneNumber);
            yesNoDialog.show();
        }
    }

    /**
     * Only warns the user; openGate carries on to the gate dialog whatever the distance is.
     */
    private void checkDistanceToGate() {

        Location currentLocation = new Location("");
        currentLocation.setLatitude(Helper.latitude);
        currentLocation.setLongitude(Helper.longitude);

        Location gateLocation = new Location("");
        gateLocation.setLatitude(parkingSpaceAccess.getLatitude());
        gateLocation.setLongitude(parkingSpaceAccess.getLongitude());
        float distanceInMeters = currentLocation.distanceTo(gateLocation);
        // Above 50 metres a toast shows the distance cut to whole metres, so 73.6 m is shown as
        // 73m; at 50 m or less nothing is shown.
        if (distanceInMeters > 50) {
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.distance_from_gate) + " " + (int) distanceInMeters + "m",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmLogout() {
        final YesNoDialog yesNoDialog = new YesNoDialog(this,
                getString(R.string.are_you_sure_logout),
                getString(R.string.yes),
                getString(R.string.no));
        yesNoDialog.setCloseListener(new YesNoDialog.OnFilterDialogClose() {
            @Override
            public void onClosed(boolean ok) {
                // Deletes every stored access, not only the one shown, before returning to
                // SingleAccessActivity.
                if (ok) {
                    Helper.database.deleteAllAccesses();
                    goToSingleAccess();
                }
            }
        });
        yesNoDialog.setCanceledOnTouchOutside(false);
        yesNoDialog.show();
    }

    private void goToChooseGate() {
        Intent intent = new Intent(GateAccessActivity.this, ChooseGateActivity.class);
        startActivity(intent);
        // finish removes this screen, so pressing Back from the next screen does not come back
        // here.
        finish();
    }

    private void goToSingleAccess() {
        Intent intent = new Intent(GateAccessActivity.this, SingleAccessActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * This runs on the executor thread from onResume. The result is handed to onReservationLoaded
     * on the UI thread, as that method goes on to touch views and start activities.
     */
    private void loadAccess() {
        // Network call that blocks, so it must stay off the UI thread. A null result is later
        // treated the same as an access that still holds.
        ServerParkingSpaceAccess access = parkingSpaceAccessRepository.grantSingleAccess(parkingSpaceAccess.getTicketNumber(),
                parkingSpaceAccess.getCompanyName(),
                Helper.getDeviceId(getApplicationContext()));
        runOnUiThread(() -> onReservationLoaded(access));
    }

    /**
     * Seeds the shared position at once, preferring the GPS fix and falling back to the network
     * provider. If neither provider has a fix, the previous values stay; a SecurityException is
     * swallowed.
     */
    private void loadLastKnownLocation(LocationManager locationManager) {
        try {
            Location lastknownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastknownLocation == null) {
                lastknownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            //if a location is found, store it
            if (lastknownLocation != null) {
                updateLocation(lastknownLocation);
            }
        } catch (SecurityException se) {
        }
    }

    /**
     * Fills the views from parkingSpaceAccess and wires the buttons. It runs again on every
     * reload, replacing the earlier listeners.
     */
    private void showAccessDetails() {

        ((TextView) findViewById(R.id.textViewFacilityAddress)).setText(parkingSpaceAccess.getClientEmail());
        ((TextView) findViewById(R.id.textViewGateName)).setText(parkingSpaceAccess.getGateLabel());
        ((TextView) findViewById(R.id.textViewGateName)).setTextColor(Color.parseColor("#" + parkingSpaceAccess.getQrCode()));
        ((TextView) findViewById(R.id.textViewFacilityName)).setText(parkingSpaceAccess.getCarPlate());
        ((TextView) findViewById(R.id.textViewReservationCodeValue)).setText(parkingSpaceAccess.getTicketNumber());
        ((TextView) findViewById(R.id.textViewValidityFrom)).setText(Helper.formatDate(this, parkingSpaceAccess.getStartDate()));
        ((TextView) findViewById(R.id.textViewValidityTo)).setText(Helper.formatDate(this, parkingSpaceAccess.getEndDate()));

        findViewById(R.id.buttonNavigate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a route from the stored device position to the gate coordinates and opens
                // it with whichever app handles the URL.
                String uri = "http://maps.google.com/maps?saddr=" + Helper.latitude + "," + Helper.longitude
                        + "&daddr=" + parkingSpaceAccess.getLatitude() + "," + parkingSpaceAccess.getLongitude();
                Intent navigateIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(navigateIntent);
            }
        });


        if (allowLogout)
            findViewById(R.id.buttonRemoveReservation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmLogout();
                }
            });
        else findViewById(R.id.buttonRemoveReservation).setVisibility(View.GONE);

        gateImageView = findViewById(R.id.buttonOpenGate);
        gateImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A scan is demanded only when the access enforces one and the screen was not
                // started with openGate; otherwise the gate dialog opens straight away.
                if (parkingSpaceAccess.isEnforceScan() && !openGateOnStart) {
                    requestCameraAndScan();
                } else {
                    openGate(true);
                }
            }
        });

        findViewById(R.id.buttonCallSupport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number passed to the dialer is the value of getAccessCode.
                callSupport(parkingSpaceAccess.getAccessCode());
            }
        });

    }

    /**
     * Finds the access in two lookups. The code selects gate accesses; the first one's gate label
     * selects parking-space accesses; the first of those is merged with the gate data. An empty
     * code, or no row at either step, sends the user to ChooseGateActivity and leaves
     * parkingSpaceAccess unchanged.
     */
    private void loadAccessFromQrCode(String qrCode) {
        if (TextUtils.isEmpty(qrCode)) {
            goToChooseGate();
            return;
        }
        List<ClientGateAccess> clientGateAccesses = Helper.database.getGateAccesses("", qrCode);
        if (clientGateAccesses.size() == 0) {
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.wrong_qr_code),
                    Toast.LENGTH_SHORT).show();
            goToChooseGate();
            return;
        }
        List<ClientParkingSpaceAccess> clientParkingSpaceAccesses = Helper.database.getParkingSpaceAccesses(clientGateAccesses.get(0).getGateLabel());
        if (clientParkingSpaceAccesses.size() == 0) {
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.wrong_qr_code),
                    Toast.LENGTH_SHORT).show();
            goToChooseGate();
            return;
        }
        parkingSpaceAccess = clientParkingSpaceAccesses.get(0);
        // Gate fields are copied onto the parking-space row, so later reads find both kinds of
        // data on one object.
        parkingSpaceAccess.copyFrom(clientGateAccesses.get(0));

        showAccessDetails();
    }

    private void startLocationUpdates() {

        boolean coarseLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean fineLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Both coarse and fine location are required. When either is missing, both are requested
        // and updates start from the result handler once both are granted.
        boolean hasPermission = coarseLocationGranted && fineLocationGranted;
        if (!hasPermission) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 101);
        } else {
            try {
                // Kept in a field so that onDestroy can remove the updates.
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                List<String> providers = locationManager.getAllProviders();
                // Live updates come only from GPS; the network provider is used only for the
                // one-off last-known seed.
                if (providers.contains(LocationManager.GPS_PROVIDER)) {
                    // Minimums of 1 ms and 1 m ask for nearly every fix, and each fix overwrites
                    // the shared position.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            1,    // 1 millisecond
                            1,   // 1 meter
                            this);
                }
                loadLastKnownLocation(locationManager);
            } catch (SecurityException se) {
            }
        }
    }

    private void requestCameraAndScan() {
        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            // Request code 102 sends the answer to onRequestPermissionsResult, which starts the
            // scanner if the permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 102);
        } else {
            startQrScanner();
        }
    }

    /**
     * Writes shared static state that checkDistanceToGate and the navigate button read later.
     */
    private void updateLocation(Location location) {
        Helper.latitude = location.getLatitude();
        Helper.longitude = location.getLongitude();
    }

    @Override
    public void onLocationChanged(Location location) {
        updateLocation(location);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
                // The first entry is coarse location, the second fine location.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.resource_needed),
                            Toast.LENGTH_SHORT).show();
                } else if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                }
                break;
            case 102:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startQrScanner();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.resource_needed),
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        // Switching a provider back on repeats the permission check and the update registration.
        startLocationUpdates();
    }

    @Override
    public void onProviderDisabled(String provider) {
        showGpsDisabledDialog(GateAccessActivity.this);
    }

    private void startQrScanner() {
        Intent intent = new Intent(this, FullScannerActivity.class);
        // Request code 1 sends the result to onActivityResult, which compares the returned QRCode
        // extra with the access's password token.
        startActivityForResult(intent, 1);
    }

    /**
     * fromButton is passed straight to ToggleGate. Only a successful toggle changes the gate image
     * to the opened drawable; a failure leaves it as it was.
     */
    private void openGate(boolean fromButton) {
        checkDistanceToGate();
        if (useGpsLocationForGate) {
            Helper.latitude = parkingSpaceAccess.getLatitude();
            Helper.longitude = parkingSpaceAccess.getLongitude();
            useGpsLocationForGate = false;
        }
        ToggleGate toggleGateDialog = new ToggleGate(this, parkingSpaceAccess, fromButton, parkingSpaceAccess.getTicketNumber(),parkingSpaceAccessRepository);
        toggleGateDialog.setCanceledOnTouchOutside(false);
        toggleGateDialog.setOnToggleGateDialogCloseListener(new ToggleGate.OnToggleGateDialogClose() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    gateImageView.setImageResource(R.drawable.gate_opened);
                }
            }
        });
        toggleGateDialog.show();

    }

    public void onReservationLoaded(ServerParkingSpaceAccess serverParkingSpaceAccess) {
        // The background result can arrive after the screen has been left, and in that case
        // touching views or starting activities is skipped.
        if (isFinishing() || isDestroyed()) return;
        // Only an explicit cancelled flag leaves the screen; a null result keeps the access and
        // just reloads it from the database.
        if (serverParkingSpaceAccess != null && serverParkingSpaceAccess.isCancelled()) {
            goToSingleAccess();
        } else {
            // Reloads by the stored password token, so a row that has left the database sends the
            // user to ChooseGateActivity.
            loadAccessFromQrCode(parkingSpaceAccess.getPasswordToken());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra("QRCode");
                // Only an exact match with the password token opens the gate; a cancelled scan, a
                // missing extra or any other value falls through to the wrong-code toast.
                if (parkingSpaceAccess.getPasswordToken().equals(result)) {
                    openGate(true);
                    return;
                }
            }
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.wrong_qr_code),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.activity_gate_access);
        executor = Executors.newSingleThreadExecutor();

        AuthStateManager authStateManager = AuthStateManager.getInstance(this);
        Configuration configuration = Configuration.getInstance(this);
        parkingSpaceAccessRepository = new ParkingSpaceAccessRepository(authStateManager, configuration);
        Intent intent = getIntent();

        String qrCode = intent.getStringExtra("qrCode");
        openGateOnStart = intent.getBooleanExtra("openGate", false);
        allowLogout = intent.getBooleanExtra("allowLogout", true);

        // Must run before anything below reads parkingSpaceAccess.
        loadAccessFromQrCode(qrCode);
        // no matching access was found; the activity is already finishing
        if (parkingSpaceAccess == null) {
            return;
        }

        this.setTitle(parkingSpaceAccess.getFacilityName());

        ImageLoader imageLoader = ImageLoader.getInstance();
        //creates a default config for the image loader
        if (!imageLoader.isInited())
            imageLoader.init(ImageLoaderConfiguration.createDefault(this));


        // If permission is missing this only asks for it, so the gate dialog below can open before
        // any new fix arrives, and the distance check then uses whatever position is already
        // stored.
        startLocationUpdates();

        if (openGateOnStart) {
            openGate(true);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This interrupts a loadAccess that is in flight; a result it still posts is dropped by
        // onReservationLoaded.
        if (executor != null) executor.shutdownNow();
        // Stops the GPS updates registered in startLocationUpdates, so this destroyed activity
        // gets no more location callbacks.
        if (locationManager != null) locationManager.removeUpdates(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so the server check
        // repeats each time the screen comes back.
        executor.submit(() -> {
            loadAccess();
        });
    }


}
