/*
 * Shows one parking reservation's gate access and lets the user open the gate. onCreate reads the
 * QR code and flags from the intent, then loadAccess looks the access up in Helper.database and
 * fills the views. Location updates start after that and, if the intent asks, the open-gate dialog
 * appears at once. Each resume sends a server status fetch to a single-thread executor, and its
 * result comes back on the UI thread to either go to landing or reload the access. Device location
 * lives in the static Helper.latitude and Helper.longitude, which the distance warning and the
 * navigation button read.
 */
package com.syvemex.common.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syvemex.common.R;
import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;
import com.syvemex.common.dialog.ToggleGate;
import com.syvemex.common.dialog.YesNoDialog;
import com.syvemex.common.model.ClientGateAccess;
import com.syvemex.common.model.ClientParkingSpaceAccess;
import com.syvemex.common.server.model.ServerParkingSpaceAccess;
import com.syvemex.common.server.repository.ParkingSpaceAccessRepository;
import com.syvemex.common.util.Helper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity is its own LocationListener, so this instance is what requestLocationUpdates
 * registers and what onDestroy removes.
 */
public class GateAccessActivity extends AppCompatActivity implements LocationListener{

    /**
     * Request codes that onRequestPermissionsResult uses to choose the location or the camera
     * branch; they must stay distinct.
     */
    private final int locationPermissionRequest = 101;
    private final int cameraPermissionRequest = 102;
    private LocationManager locationManager;
    /**
     * Set only by loadAccess. If it is still null after loading, onCreate returns early.
     */
    ClientParkingSpaceAccess parkingSpace = null;
    private ImageView gateImage;
    /**
     * From the intent's openGate extra. When true, onCreate opens the gate dialog, and gate taps
     * skip the QR scan even where the access enforces it.
     */
    private boolean openGateOnStart = false;
    /**
     * When true, the next showToggleGate copies the gate's coordinates into the stored device
     * location before opening the dialog, then clears the flag.
     */
    private boolean pendingLocationSync = false;
    /**
     * From the allowLogout extra, default true; false hides the logout control instead of wiring
     * it.
     */
    private boolean allowLogout = true;

    /**
     * One background thread for server calls. It is created in onCreate and stopped with
     * shutdownNow in onDestroy, which interrupts a fetch that is still running.
     */
    ExecutorService executor;
    ParkingSpaceAccessRepository repository;

    /**
     * Modal prompt shown from onProviderDisabled; confirming opens the system location settings
     * screen.
     */
    private void showGpsDisabledDialog(Activity activity){

        YesNoDialog gpsNotEnabledMessageBox = new YesNoDialog(activity, 
            "Your GPS seems to be disabled. Please enable GPS to continue using ParkPoint.", 
            "Enable\nGPS", "Cancel");
        gpsNotEnabledMessageBox.setCloseListener(new YesNoDialog.OnFilterDialogClose() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                    // NO_HISTORY keeps the settings screen off the back stack once the user leaves
                    // it; MULTIPLE_TASK with NEW_DOCUMENT opens it as a separate task.
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    // If no activity handles the settings intent, the exception is swallowed and
                    // the user stays on this screen.
                    try {
                        startActivity(myIntent);
                    }
                    catch (ActivityNotFoundException e) {
                    }
                }
            }
        });
        //disable hardware back button
        gpsNotEnabledMessageBox.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event)
            {
                // Returning true consumes every key, back included, so the dialog can be closed
                // only through its own buttons.
                return true;
            }
        });

        //disable closing pop-up on touching outside the screen
        gpsNotEnabledMessageBox.setCanceledOnTouchOutside(false);
        gpsNotEnabledMessageBox.show();

    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and places no call itself. If the
     * launch throws, a dialog showing the number appears instead.
     */
    private void dialPhone(String phoneNumber){
        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:"+ phoneNumber));
            startActivity(callIntent);
        }
        catch (Exception e){
            YesNoDialog phoneNotEnabledMessageBox = new YesNoDialog(this,
                    getString(R.string.B1) + ": " + phoneNumber);
            phoneNotEnabledMessageBox.show();
        }
    }
    
    /**
     * Measures the distance between the stored device location and the gate. distanceTo returns
     * meters, so a phone 73.6 m away gets a toast ending in "73m", because the int cast truncates;
     * at 50 m or less nothing is shown. Before any fix arrives, it uses whatever Helper.latitude
     * and Helper.longitude already hold.
     */
    private void warnIfFarFromGate() {
        Location currentLocation = new Location("");
        currentLocation.setLatitude(Helper.latitude);
        currentLocation.setLongitude(Helper.longitude);
        
        Location gateLocation = new Location("");
        gateLocation.setLatitude(parkingSpace.getLatitude());
        gateLocation.setLongitude(parkingSpace.getLongitude());
        
        float distance = currentLocation.distanceTo(gateLocation);
        if (distance > 50) {
            Toast.makeText(getApplicationContext(), 
                getResources().getText(R.string.Y) + " " + (int)distance + "m", 
                Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On confirm, clears the local database through Helper.database.clearAll and goes back to
     * landing. Cancelling changes nothing, and outside taps cannot dismiss the dialog.
     */
    private void confirmLogout() {
        YesNoDialog logoutDialog = new YesNoDialog(this,
                getString(R.string.p),
                getString(R.string.W1), getString(R.string.I0));
        logoutDialog.setCloseListener(new YesNoDialog.OnFilterDialogClose() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    Helper.database.clearAll();
                    openLanding();
                }
            }
        });
        logoutDialog.setCanceledOnTouchOutside(false);
        logoutDialog.show();
    }

    private void openChooseGate() {
        startActivity(new Intent(this, ChooseGateActivity.class));
        // finish() removes this screen, so back does not return to the access.
        finish();
    }

    private void openLanding() {
        startActivity(new Intent(this, LandingActivity.class));
        // This screen is finished, so back from landing does not reopen it.
        finish();
    }

    // populate interface items
    private void populateViews() {
        
        ((TextView)findViewById(R.id.S2)).setText(parkingSpace.getFacilityName());
        ((TextView)findViewById(R.id.U2)).setText(parkingSpace.getGateLabel());
        ((TextView)findViewById(R.id.U2)).setTextColor(Color.parseColor('#' + parkingSpace.getGateColor()));
        ((TextView)findViewById(R.id.T2)).setText(parkingSpace.getFacilityAddress());
        ((TextView)findViewById(R.id.i3)).setText(parkingSpace.getReservationCode());
        ((TextView)findViewById(R.id.w3)).setText(Helper.formatDateTime(this, parkingSpace.getStartTime()));
        ((TextView)findViewById(R.id.x3)).setText(Helper.formatDateTime(this, parkingSpace.getEndTime()));
        
        // Builds a directions URL that starts at the stored device location and ends at the gate;
        // ACTION_VIEW lets the system choose the app that opens it.
        findViewById(R.id.I).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open Google Maps navigation
                String uri = "http://maps.google.com/maps?saddr=" + Helper.latitude +
                        "," + Helper.longitude + "&daddr=" + parkingSpace.getLatitude() + "," + parkingSpace.getLongitude();
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            }
        });

        if (allowLogout) {
            findViewById(R.id.M).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmLogout();
                }
            });
        } else {
            findViewById(R.id.M).setVisibility(View.GONE);
        }

        gateImage = findViewById(R.id.J);
        gateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A scan is required only when the access enforces it and the activity was not
                // started to open the gate directly; otherwise the dialog opens at once.
                if (parkingSpace.isEnforceQrCodeScan() && !openGateOnStart) {
                    ensureCameraPermission();
                } else {
                    showToggleGate(true);
                }
            }
        });

        findViewById(R.id.C).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialPhone(parkingSpace.getSupportPhone());
            }
        });
    }
    
    /**
     * Turns a QR code into the access shown here. It finds the gate accesses for the code, takes
     * the parking space accesses for the first one's reservation code, and merges the two through
     * populateFromGateAccess. An empty code or either empty lookup leaves parkingSpace unchanged
     * and goes back to the gate list, which finishes this activity. onAccessFetched also calls it
     * to refresh the screen.
     */
    private void loadAccess(String qrCode) {
        if (TextUtils.isEmpty(qrCode)) {
            // return to list with garages
            openChooseGate();
            return;
        }
        
        // When several gate accesses match the code, only the first is used.
        List<ClientGateAccess> gateAccesses = Helper.database.getGateAccesses("", qrCode);
        if (gateAccesses.size() == 0) {
            //garage has been deleted, return to list with garages
            Toast.makeText(getApplicationContext(), 
                getResources().getText(R.string.V1),
                Toast.LENGTH_SHORT).show();
            openChooseGate();
            return;
        }
        
        //parking place access
        List<ClientParkingSpaceAccess> parkingSpaceAccesses =
                Helper.database.getParkingPlaceAccesses(
                gateAccesses.get(0).getReservationCode());
        if (parkingSpaceAccesses.size() == 0) {
            //this should not happen
            Toast.makeText(getApplicationContext(), 
                getResources().getText(R.string.V1),
                Toast.LENGTH_SHORT).show();
            openChooseGate();
            return;
        }
        //populate parkingSpace
        parkingSpace = parkingSpaceAccesses.get(0);
        parkingSpace.populateFromGateAccess(gateAccesses.get(0));
        populateViews();
    }
    
    private void startLocationUpdates() {
        boolean permissionsGranted =
                ContextCompat.checkSelfPermission(this, 
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Asking leaves updates unstarted; the permission callback starts them once both are
        // granted.
        if (!permissionsGranted){
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, locationPermissionRequest);
        }
        else {
            try {
                locationManager = (LocationManager)
                        getSystemService(LOCATION_SERVICE);
                // Registers only if the device has a GPS provider. The minimum interval is 1 ms
                // and the minimum distance is 1 m, so nearly every fix reaches onLocationChanged.
                if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                    int minTime = 1;
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 1, this);
                }
                // Seeds the stored location right away from the last known fix, so the distance
                // check and navigation have a value before the first update.
                useLastKnownLocation(locationManager);
            } catch (SecurityException ignored) {
            }
        }
    }

    /**
     * The scanner starts either here, when the permission is already held, or from the permission
     * callback after the user grants it.
     */
    private void ensureCameraPermission() {
        boolean permissionsGranted =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (!permissionsGranted) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.CAMERA}, cameraPermissionRequest);
        } else {
            startScanner();
        }
    }

    /**
     * Prefers the last GPS fix and falls back to the network one. If both are null, the stored
     * location is left as it was.
     */
    private void useLastKnownLocation(LocationManager locationManager) {
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null){
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null){
                storeLocation(location);
            }
        } catch (SecurityException ignored) { }
    }

    private void storeLocation(Location location) {
        Helper.latitude = location.getLatitude();
        Helper.longitude = location.getLongitude();
    }

    /**
     * For location, updates start only when both entries are granted. If the first is granted and
     * the second is not, neither updates nor a message follow.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == locationPermissionRequest) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // location permission granted
                if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                }
            } else {
                showPermissionDeniedMessage();
            }
        } else if (requestCode == cameraPermissionRequest) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanner();
            } else {
                showPermissionDeniedMessage();
            }
        }
    }

    private void showPermissionDeniedMessage() {
        Toast.makeText(getApplicationContext(),
                getResources().getText(R.string.n1),
                Toast.LENGTH_SHORT).show();
    }

    private void startScanner() {
        // Request code 1 is what onActivityResult matches for the scan result.
        startActivityForResult(new Intent(this, FullScannerActivity.class), 1);
    }

    /**
     * The distance warning is only a toast and does not stop the dialog. ToggleGate gets the
     * access, its reservation code and the repository, and a true result swaps the gate image to
     * the other drawable.
     */
    private void showToggleGate(boolean opening) {
        warnIfFarFromGate();
        if (pendingLocationSync) {
            Helper.latitude = parkingSpace.getLatitude();
            Helper.longitude = parkingSpace.getLongitude();
            pendingLocationSync = false;
        }
        ToggleGate toggleGateDialog = new ToggleGate(this,
                parkingSpace, opening, parkingSpace.getReservationCode(),
                repository);
        toggleGateDialog.setCanceledOnTouchOutside(false);
        toggleGateDialog.setCloseListener(new ToggleGate.OnToggleGateDialogClose() {
            @Override
            public void onResult(boolean status) {
                if (status) {
                    gateImage.setImageResource(R.drawable.d);
                }
            }
        });
        toggleGateDialog.show();
    }

    /**
     * Runs on the UI thread, handed over from the executor. A cancelled access sends the user to
     * landing, and any other result, null included, reloads the access from the database.
     */
    public void onAccessFetched(ServerParkingSpaceAccess result) {
        if (result != null && result.isCancelled()) {
            openLanding();
        } else {
            loadAccess(parkingSpace.getQrCode());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            // Request code 1 is the scanner started in startScanner. The gate opens only when the
            // scanned value equals the gate's QR code.
            case 1:
                if (resultCode == RESULT_OK) {
                    String barCode = data.getStringExtra("QRCode");
                    // The comparison is made on the stored code, so a missing scan value fails it
                    // and falls through to the toast.
                    if (parkingSpace.getQrCode().equals(barCode)) {
                        showToggleGate(true);
                        return;
                    }
                }

                //failed to read the code or invalid code scanned, try again or give up
                Toast.makeText(getApplicationContext(),
                        getResources().getText(R.string.V1),
                        Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.i);
        
        // The executor must exist before onResume submits the first fetch.
        executor = Executors.newSingleThreadExecutor();

        AuthStateManager authStateManager = AuthStateManager.getInstance(this);
        Configuration configuration = Configuration.getInstance(this);
        this.repository = new ParkingSpaceAccessRepository(authStateManager,
                configuration.getApiUri(), configuration.getClientId());

        Intent intent = getIntent();
        String qrCode = intent.getStringExtra("qrCode");
        openGateOnStart = intent.getBooleanExtra("openGate", false);
        // Both flags are read before loadAccess, because populateViews checks allowLogout and
        // openGateOnStart while wiring the views.
        allowLogout = intent.getBooleanExtra("allowLogout", true);
        
        loadAccess(qrCode);
        if (parkingSpace == null) {
            // access could not be loaded, the activity is already finishing
            return;
        }
        setTitle(parkingSpace.getCompanyName());
        
        // The image loader is a process-wide singleton, so it is initialized with defaults only if
        // nothing has done so yet.
        ImageLoader instance = ImageLoader.getInstance();
        if (!instance.isInited()) {
            instance.init(ImageLoaderConfiguration.createDefault(this));
        }

        // This call may only ask for permission; updates then start from
        // onRequestPermissionsResult.
        startLocationUpdates();

        if (openGateOnStart) {
            showToggleGate(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The executor is null only if onCreate failed before creating it.
        if (executor != null) {
            executor.shutdownNow();
        }
        // locationManager is set only after permission was granted, so null means no listener was
        // registered.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume, the first one after onCreate included, queues a fetch. With one thread,
        // fetches run one after another.
        executor.submit(() -> fetchAccessStatus());
    }

    private void fetchAccessStatus() {
        // Blocking server call made on the executor thread, using the reservation code, the client
        // email and a device id from Helper.getUniqueId.
        ServerParkingSpaceAccess result = repository.getParkingSpaceAccess(parkingSpace.getReservationCode(),
                parkingSpace.getClientEmail(),
                Helper.getUniqueId(getApplicationContext()));
        // The result is posted to the UI thread because onAccessFetched changes views and starts
        // activities.
        runOnUiThread(() -> onAccessFetched(result));
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Each fix overwrites the shared coordinates that the distance check and the navigation
        // URL read.
        storeLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
        // Re-runs the permission check and the registration when a provider comes back.
        startLocationUpdates();
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
        // Passes this activity as the dialog's host; the prompt can be left only through its
        // buttons.
        showGpsDisabledDialog(this);
    }
    
}
