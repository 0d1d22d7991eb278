/*
 * Lists the gate accesses stored in the local database, one entry per gate and reservation pair.
 * The user can open a gate by tapping an entry, by scanning its QR code, or with a button that
 * opens the first reservation's gate. Background work runs on one single-thread executor: on every
 * resume each stored reservation is rechecked with the server. If a reservation is no longer
 * single-access, the database is cleared and the user goes to login or password setup. Gate-open
 * requests carry the reservation's tokens and the coordinates in Helper's static latitude and
 * longitude, which this activity keeps updated once both location permissions are granted.
 */
package com.syvemex.common.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syvemex.common.R;
import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;
import com.syvemex.common.account.LoginActivity;
import com.syvemex.common.adapter.GateAccessAdapter;
import com.syvemex.common.dialog.InfoDialog;
import com.syvemex.common.dialog.YesNoDialog;
import com.syvemex.common.model.ClientGateAccess;
import com.syvemex.common.model.ClientParkingSpaceAccess;
import com.syvemex.common.server.model.ServerAccessStatus;
import com.syvemex.common.server.model.ServerOpenGate;
import com.syvemex.common.server.model.ServerParkingSpaceAccess;
import com.syvemex.common.server.repository.ParkingSpaceAccessRepository;
import com.syvemex.common.util.Helper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChooseGateActivity extends AppCompatActivity implements LocationListener {

    private AbsListView gateListView;
    private GateAccessAdapter gateAdapter;
    ParkingSpaceAccessRepository parkingSpaceAccessRepository;
    ExecutorService executor;
    /**
     * Loaded from the database in loadGateList and used by the resume checks, openFirstGate and
     * the QR lookup.
     */
    List<ClientParkingSpaceAccess> parkingAccesses = null;
    /**
     * Kept alongside parkingAccesses so a scanned QR code can be matched to its gate.
     */
    List<ClientGateAccess> gateAccesses = null;
    private LocationManager locationManager;
    /**
     * The two request codes tell the permission prompts apart in onRequestPermissionsResult; being
     * final and constant-initialised lets them serve as switch case labels.
     */
    private final int locationPermissionRequestCode = 101;
    private final int cameraPermissionRequestCode = 102;

    /**
     * Returning true for every key swallows Back as well, so the GPS dialog can be closed only
     * through its buttons.
     */
    private static boolean consumeKeyEvent(DialogInterface dialog, int keyCode, KeyEvent event) {
        return true;
    }

    private void onOpenFirstGateClicked(View v) {
        openFirstGate();
    }

    private void onConfirmButtonClicked(View v) {
        showExitConfirmDialog();
    }

    private void onScanClicked(View v) {
        checkCameraPermission();
    }

    /**
     * value is true when the user chose the enable button; false does nothing.
     */
    private void openLocationSettings(boolean value) {
        if (value) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // The settings screen opens as its own document and is kept out of history, so it does
            // not stay on the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // no location settings screen available; ignored
            }
        }
    }

    /**
     * Shown each time a location provider this activity listens to is disabled.
     */
    private void showGpsDisabledDialog(Activity activity) {
        YesNoDialog gpsDialog = new YesNoDialog(activity,
                "Your GPS seems to be disabled. Please enable GPS to continue using ParkEntry.", "Enable\nGPS",
                "Cancel");
        gpsDialog.setCloseListener(this::openLocationSettings);
        gpsDialog.setOnKeyListener(ChooseGateActivity::consumeKeyEvent);
        gpsDialog.setCanceledOnTouchOutside(false);
        gpsDialog.show();
    }

    private void showExitConfirmDialog() {
        YesNoDialog logoutDialog = new YesNoDialog(this, this.getString(R.string.p), this.getString(R.string.W1),
                this.getString(R.string.I0));
        logoutDialog.setCloseListener(new YesNoDialog.OnFilterDialogClose() {

            @Override
            public void onResult(boolean value) {
                if (value) {
                    // The database is cleared before leaving, so a later visit finds no accesses
                    // and loadGateList redirects to the landing screen.
                    Helper.database.clearAll();
                    ChooseGateActivity.this.openLandingActivity();
                }
            }
        });
        logoutDialog.setCanceledOnTouchOutside(false);
        logoutDialog.show();
    }

    private void openLandingActivity() {
        // launch the landing activity
        Intent intent = new Intent(ChooseGateActivity.this, LandingActivity.class);
        startActivity(intent);
        this.finish();
    }

    private void onGateItemClicked(AdapterView<?> parent, View view, int position, long id) {
        // Each item is the cloned entry holding its own gate; openGate false makes
        // GateAccessActivity show the gate without opening it, and this activity stays open.
        ClientParkingSpaceAccess clientParkingSpaceAccess = (ClientParkingSpaceAccess) gateAdapter.getItem(position);
        openGateActivity(clientParkingSpaceAccess, false);
    }

    private void onAccessStatusReceived(ServerAccessStatus accessStatus) {
        showAccessStatus(accessStatus);
    }

    private void openGate(ServerOpenGate openGate) {
        // Blocking server call made on the executor thread; the status is posted to the UI thread
        // for display.
        ServerAccessStatus accessStatus = parkingSpaceAccessRepository.checkSingleAccessStatus(openGate);
        runOnUiThread(() -> ChooseGateActivity.this.onAccessStatusReceived(accessStatus));
    }


    private void onParkingAccessLoaded(ServerParkingSpaceAccess parkingSpaceAccess) {
        handleParkingAccess(parkingSpaceAccess);
    }

    private void checkParkingAccessInBackground() {
        // One server call per stored reservation, each result posted on its own;
        // handleParkingAccess may finish the activity on an earlier result, and later ones are
        // then dropped.
        for (ClientParkingSpaceAccess clientParkingSpaceAccess : parkingAccesses) {
            ServerParkingSpaceAccess parkingSpaceAccess = parkingSpaceAccessRepository.checkParkingSpaceAccess(clientParkingSpaceAccess.getReservationCode(),
                    clientParkingSpaceAccess.getClientEmail(),
                    Helper.getUniqueId(getApplicationContext()));
            runOnUiThread(() -> ChooseGateActivity.this.onParkingAccessLoaded(parkingSpaceAccess));
        }
    }

    /**
     * Prefers the last GPS fix and falls back to the network provider; if neither has a fix, the
     * Helper coordinates stay as they were.
     */
    private void useLastKnownLocation(LocationManager locationManager) {
        try {
            Location loc = locationManager.getLastKnownLocation("gps");
            if (loc == null) {
                loc = locationManager.getLastKnownLocation("network");
            }
            if (loc != null) {
                storeLocation(loc);
            }
        } catch (SecurityException ex) {
            // location permission missing; ignored
        }
    }

    private void loadGateList() {
        List<ClientParkingSpaceAccess> clientParkingSpaceAccessList = new ArrayList<ClientParkingSpaceAccess>();
        parkingAccesses = Helper.database.getParkingPlaceAccesses("");
        // openLandingActivity starts the landing screen and finishes this activity, but the method
        // still goes on to build the adapter.
        if (parkingAccesses == null || parkingAccesses.size() == 0) {
            this.openLandingActivity();
        }
        gateAccesses = Helper.database.getGateAccesses("", "");
        // Every gate is matched against every reservation by code, e.g. two gates for reservation
        // R and one reservation R give two list entries.
        for (ClientGateAccess clientGateAccess : gateAccesses) {
            for (ClientParkingSpaceAccess clientParkingSpaceAccess : parkingAccesses) {
                // One list entry per matching gate/reservation pair; the object is cloned after
                // populateFromGateAccess so each entry keeps its own gate, because the same reservation
                // object is reused for later gates.
                if (clientParkingSpaceAccess.getReservationCode().equals(clientGateAccess.getReservationCode())) {
                    clientParkingSpaceAccess.populateFromGateAccess(clientGateAccess);
                    try {
                        clientParkingSpaceAccessList.add((ClientParkingSpaceAccess) clientParkingSpaceAccess.clone());
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // A new adapter replaces the old one on every call, so the list is rebuilt from the
        // database each time a single-access check comes back.
        gateAdapter = new GateAccessAdapter(this, R.layout.N, clientParkingSpaceAccessList);
        gateListView.setAdapter(gateAdapter);
        gateListView.setOnItemClickListener(this::onGateItemClicked);
        // The button listeners are attached again on each rebuild; setting a listener again
        // replaces the previous one.
        this.findViewById(R.id.M).setOnClickListener(this::onConfirmButtonClicked);
        this.findViewById(R.id.A).setOnClickListener(this::onOpenFirstGateClicked);
    }

    private void storeLocation(@NonNull Location location) {
        // Static fields are shared with openGateInBackground, which reads them when a gate-open
        // request is built.
        Helper.latitude = location.getLatitude();
        Helper.longitude = location.getLongitude();
    }

    private void startLocationUpdates() {
        boolean coarseLocationPermissionGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean fineLocationPermissionGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Updates start only when both coarse and fine permission are granted; otherwise both are
        // requested and onRequestPermissionsResult decides whether to retry.
        boolean locationPermissionsGranted = coarseLocationPermissionGranted && fineLocationPermissionGranted;
        if (!locationPermissionsGranted) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    locationPermissionRequestCode);
        } else {
            try {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                List<String> providers = locationManager.getAllProviders();
                if (providers.contains(LocationManager.GPS_PROVIDER)) {
                    // A minimum of 1 ms and 1 m between updates; each fix reaches
                    // onLocationChanged, which stores it.
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            1,
                            1,
                            this);
                }
                // Seeds the coordinates at once, so a gate opened before the first update still
                // sends any cached position.
                useLastKnownLocation(locationManager);
            } catch (SecurityException ex) {
                // location permission missing; ignored
            }
        }
    }

    private void openFirstGate() {
        // Uses the first stored reservation; an empty list does nothing.
        if (parkingAccesses.size() > 0) {
            openGateInBackground(parkingAccesses.get(0));
        }
    }

    private void openGateInBackground(ClientParkingSpaceAccess access) {
        // The request is built on the UI thread, so it carries the coordinates held at the moment
        // of the tap.
        ServerOpenGate serverOpenGate = new ServerOpenGate();
        serverOpenGate.setClientEmail(access.getClientEmail());
        serverOpenGate.setCloseGateToken(access.getCloseGateToken());
        serverOpenGate.setOpenGateToken(access.getOpenGateToken());
        serverOpenGate.setOperationSuccessfulToken(access.getOperationSuccessfulToken());
        serverOpenGate.setReservationCode(access.getReservationCode());
        serverOpenGate.setLatitude(Helper.latitude);
        serverOpenGate.setLongitude(Helper.longitude);
        serverOpenGate.setGateId(access.getGateId());
        // The server reply comes back through openGate and showAccessStatus.
        executor.submit(() -> ChooseGateActivity.this.openGate(serverOpenGate));

    }

    private void checkCameraPermission() {
        boolean cameraPermissionGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (!cameraPermissionGranted) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    cameraPermissionRequestCode);
        } else {
            startScanner();
        }
    }

    private void startScanner() {
        Intent myIntent = new Intent(ChooseGateActivity.this, FullScannerActivity.class);
        // Request code 1 is the one onActivityResult checks.
        ChooseGateActivity.this.startActivityForResult(myIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // Finds the first gate whose QR code matches, then the first reservation with that
                // gate's reservation code, copies the gate into it and opens it with openGate
                // true.
                String qrCode = data.getStringExtra("QRCode");
                ClientParkingSpaceAccess selectedParkingSpaceAccess = null;
                for (ClientGateAccess access : gateAccesses) {
                    if (access.getQrCode().equals(qrCode)) {
                        for (ClientParkingSpaceAccess parkingSpaceAccess : parkingAccesses) {
                            if (parkingSpaceAccess.getReservationCode().equals(access.getReservationCode())) {
                                selectedParkingSpaceAccess = parkingSpaceAccess;
                                parkingSpaceAccess.populateFromGateAccess(access);
                                break;
                            }
                        }
                        // only the first gate with a matching QR code is considered
                        break;
                    }
                }
                // A code with no matching gate or reservation shows the same toast as a cancelled
                // scan.
                if (selectedParkingSpaceAccess != null) {
                    openGateActivity(selectedParkingSpaceAccess, true);
                } else {
                    Toast.makeText(ChooseGateActivity.this.getApplicationContext(), ChooseGateActivity.this.getResources().getText(R.string.V1), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ChooseGateActivity.this.getApplicationContext(), ChooseGateActivity.this.getResources().getText(R.string.V1), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void openGateActivity(ClientParkingSpaceAccess selectedParkingSpaceAccess, boolean openGate) {
        Intent intent = new Intent(ChooseGateActivity.this, GateAccessActivity.class);
        intent.putExtra("qrCode", selectedParkingSpaceAccess.getQrCode());
        intent.putExtra("openGate", openGate);
        ChooseGateActivity.this.startActivity(intent);
        // Only the scan path finishes this activity; after tapping a list entry the user comes
        // back here.
        if (openGate) {
            ChooseGateActivity.this.finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case locationPermissionRequestCode:
                // A denied location permission only shows a message; updates are not retried until
                // the provider is enabled again. Once both are granted, updates start.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this.getApplicationContext(), this.getResources().getText(R.string.n1), Toast.LENGTH_SHORT).show();
                } else if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                }
                break;
            case cameraPermissionRequestCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScanner();
                } else {
                    Toast.makeText(this.getApplicationContext(), this.getResources().getText(R.string.n1), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.e);
        // Created before the first resume, which submits the access check to it.
        executor = Executors.newSingleThreadExecutor();
        AuthStateManager authStateManager = AuthStateManager.getInstance(this);
        Configuration conf = Configuration.getInstance(this);
        parkingSpaceAccessRepository = new ParkingSpaceAccessRepository(authStateManager, conf.getApiUri(), conf.getClientId());
        gateListView = this.findViewById(R.id.h1);
        ImageLoader imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, so it is set up only if no earlier screen has
        // already done so.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        }
        // Can redirect to the landing screen and finish when nothing is stored.
        loadGateList();

        ImageView scanButton = this.findViewById(R.id.L);
        scanButton.setOnClickListener(this::onScanClicked);
        // Called last; it may show the permission prompt over the list.
        startLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            executor.shutdownNow();
        }
        if (locationManager != null) {
            // Stops fixes being delivered to this activity once it is gone.
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        storeLocation(location);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Every disable event shows the dialog again.
        showGpsDisabledDialog(this);
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Re-enabling a provider registers for updates again, checking permissions first.
        startLocationUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including return from GateAccessActivity, the scanner or the
        // location settings.
        executor.submit(this::checkParkingAccessInBackground);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    public void handleParkingAccess(ServerParkingSpaceAccess parkingSpaceAccess) {
        // Once an earlier result has sent the user on, later ones are dropped.
        if (parkingSpaceAccess == null || isFinishing()) return;
        // A single-access reply rebuilds the list from the database; any other reply clears the
        // database and leaves for login if a password is set, or for password setup with the email
        // and token if not.
        if (parkingSpaceAccess.isSingleAccess()) {
            loadGateList();
        } else {
            if (parkingSpaceAccess.isPasswordSet()) {
                Helper.database.clearAll();
                Intent intent = new Intent(ChooseGateActivity.this, LoginActivity.class);
                startActivity(intent);
            } else {
                Helper.database.clearAll();
                Intent intent = new Intent(ChooseGateActivity.this, PasswordActivity.class);
                intent.putExtra("email", parkingSpaceAccess.getClientEmail());
                intent.putExtra("passwordToken", parkingSpaceAccess.passwordToken);
                startActivity(intent);
            }
            this.finish();
        }
    }


    public void showAccessStatus(ServerAccessStatus accessStatus) {
        // A null status shows a toast; otherwise InfoDialog shows the returned status.
        if (accessStatus == null) {
            Toast.makeText(this.getApplicationContext(), this.getString(R.string.g0), Toast.LENGTH_SHORT).show();
        } else {
            InfoDialog infoDialog = new InfoDialog(this, accessStatus);
            infoDialog.show();
        }
    }
}
