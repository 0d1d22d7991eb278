/*
 * Lists the gate accesses stored on the device for the user's parking accesses and lets the user
 * reach a gate by tapping an entry, scanning a gate's QR code or pressing the first-gate button.
 * On every resume, each stored parking access is rechecked with the server on a single background
 * executor. The answer decides whether the list is rebuilt or the stored accesses are wiped and
 * the user is sent to password setup or login. With no stored accesses the screen hands over to
 * single access, and location updates keep Helper.latitude and Helper.longitude current for
 * gate-open requests.
 */
package teltano.lakoparkiraj.com.teltano.ui;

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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import teltano.lakoparkiraj.com.teltano.R;
import teltano.lakoparkiraj.com.teltano.adapter.GateAccessAdapter;
import teltano.lakoparkiraj.com.teltano.dialog.InfoDialog;
import teltano.lakoparkiraj.com.teltano.dialog.YesNoDialog;
import teltano.lakoparkiraj.com.teltano.model.ClientGateAccess;
import teltano.lakoparkiraj.com.teltano.model.ClientParkingSpaceAccess;
import teltano.lakoparkiraj.com.teltano.server.model.ServerAccessStatus;
import teltano.lakoparkiraj.com.teltano.server.model.ServerOpenGate;
import teltano.lakoparkiraj.com.teltano.server.model.ServerParkingSpaceAccess;
import teltano.lakoparkiraj.com.teltano.server.repository.ParkingSpaceAccessRepository;
import teltano.lakoparkiraj.com.teltano.ui.account.AuthStateManager;
import teltano.lakoparkiraj.com.teltano.ui.account.Configuration;
import teltano.lakoparkiraj.com.teltano.ui.account.LoginActivity;
import teltano.lakoparkiraj.com.teltano.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChooseGateActivity extends AppCompatActivity implements LocationListener {
    private LocationManager locationManager;
    private AbsListView       gateListView;
    private GateAccessAdapter gateAdapter;
    ExecutorService executor;
    ParkingSpaceAccessRepository parkingSpaceRepository;
    /**
     * Both lists come from the local database in loadGateList. gateAccesses is still null if the
     * screen left early because nothing was stored.
     */
    List<ClientParkingSpaceAccess> parkingSpaceAccesses = null;
    List<ClientGateAccess> gateAccesses = null;
    /**
     * The dialog can't be closed by touching outside it, and consumeKey swallows every key event,
     * so the user has to choose one of its two buttons.
     */
    private void showGpsDisabledDialog(Activity activityReference) {
        final YesNoDialog dialog = new YesNoDialog(activityReference, "Your GPS seems to be disabled. Please enable GPS to continue using Parkly Gate.", "Enable\nGPS", "Cancel");
        dialog.setCloseListener(new YesNoDialog.OnFilterDialogClose() {
            @Override
            public void onClosed(boolean yes) {
                ChooseGateActivity.this.openLocationSettings(yes);
            }
        }); dialog.setOnKeyListener((di, keyCode, kEvent) -> ChooseGateActivity.consumeKey(di, keyCode, kEvent));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * On yes, all stored accesses are deleted and the user moves to single access, which replaces
     * this screen. On no, nothing changes.
     */
    private void confirmLogout() {
        YesNoDialog dialog = new YesNoDialog(this, getString(R.string.are_you_sure_logout), getString(R.string.yes), getString(R.string.no));
        dialog.setCloseListener(new YesNoDialog.OnFilterDialogClose() {
            @Override public void onClosed(boolean select) {
                if (select) {
                    Helper.database.deleteAllAccesses();
                    ChooseGateActivity.this.goToSingleAccess();
                }
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Builds the gate-open request from fields of the given access plus the coordinates last
     * recorded by updateLocation. It then sends the request on the executor.
     */
    private void openGate(ClientParkingSpaceAccess access) {
        ServerOpenGate server_open_gate = new ServerOpenGate();
        server_open_gate.setClientEmail(access.getCompanyName());
        server_open_gate.setCloseGateToken(access.getTotalPrice());
        server_open_gate.setOpenGateToken(access.getStartTime());
        server_open_gate.setOperationSuccessfulToken(access.getEndTime());
        server_open_gate.setReservationCode(access.getTicketNumber());
        server_open_gate.setLatitude(Helper.latitude);
        server_open_gate.setLongitude(Helper.longitude);
        server_open_gate.setGateId(access.getAvailableSpaces());
        executor.submit(() -> requestGateOpen(server_open_gate));
    }

    /**
     * Replaces this screen rather than stacking on top of it, so back from single access does not
     * return here.
     */
    private void goToSingleAccess()
    {
        startActivity(new Intent(ChooseGateActivity.this, SingleAccessActivity.class));
        finish();
    }

    private void openLocationSettings(boolean open_location_settings) {
        if (open_location_settings) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // The settings screen is started without history and may open in a new task. If no
            // settings screen exists, the exception is caught and nothing else happens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }
    }

    /**
     * Returning true marks every key as handled, back included, so the GPS dialog ignores all
     * keys.
     */
    private static boolean consumeKey(DialogInterface dialog, int key_code, KeyEvent key_event) {
        return true;
    }

    /**
     * Runs on the executor and makes one blocking grantSingleAccess call per stored access,
     * passing the ticket number, company name and device id. Each answer is posted to the UI
     * thread on its own. With three stored accesses, routeAfterAccessCheck runs three times and
     * may rebuild the list three times.
     */
    private void fetchAccessStatuses()
    {
        for(ClientParkingSpaceAccess psa: parkingSpaceAccesses)
        {
            ServerParkingSpaceAccess access = parkingSpaceRepository.grantSingleAccess(psa.getTicketNumber(), psa.getCompanyName(), Helper.getDeviceId(getApplicationContext()));
            runOnUiThread(() -> handleParkingSpaceAccess(access));
        }
    }
    private void handleParkingSpaceAccess(ServerParkingSpaceAccess access) { routeAfterAccessCheck(access); }
    /**
     * The status can arrive after the screen has started closing, and then no dialog is shown.
     */
    private void showAccessStatus(ServerAccessStatus access_status) {
        if (isFinishing() || isDestroyed()) return;
        showStatusDialog(access_status);
    }
    /**
     * Runs on the executor. A null answer ends in the error toast, and any other answer in the
     * info dialog.
     */
    private void requestGateOpen(ServerOpenGate server_open_gate) {
        ServerAccessStatus access_status = parkingSpaceRepository.checkSingleAccessStatus(server_open_gate);
        runOnUiThread(()-> showAccessStatus(access_status));
    }
    /**
     * A tapped entry opens the gate screen with openGate false, and this screen stays open.
     */
    private void onGateItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        openGateAccess(gateAdapter.getItem(i), false);
    }
    private void onRemoveReservationClick(View view) { confirmLogout(); }
    /**
     * This button opens the gate of the first stored access directly.
     */
    private void onAboutClick(View view) { openFirstGate(); }
    private void onQrCodeClick(View view) { startQrScanner(); }

    /**
     * Prefers the last GPS fix and falls back to the network provider. If neither has a fix, the
     * stored coordinates stay as they were; a missing permission is caught and ignored.
     */
    private void useLastKnownLocation(LocationManager location_manager) {
        try {
            Location location = location_manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = location_manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                updateLocation(location);
            }
        } catch (SecurityException e) {
        }
    }

    private void loadGateList()
    {
        List<ClientParkingSpaceAccess> available_access_list = new ArrayList<ClientParkingSpaceAccess>();
        // Reloaded from the database on each call, replacing the previous lists.
        parkingSpaceAccesses = Helper.database.getParkingSpaceAccesses("");
        // With no stored accesses this screen hands over to single access and stops here.
        if((parkingSpaceAccesses == null) || (parkingSpaceAccesses.size() == 0))
        {
            goToSingleAccess();
            return;
        }
        gateAccesses =
                Helper.database.getGateAccesses("",
                        "");
        // An access is listed once per gate access whose label equals its ticket number, and
        // accesses with no matching gate are left out. copyFrom writes the gate's fields into the
        // stored access, and clone takes a snapshot right away. So if ticket A matches gates G1
        // and G2, the list gets one entry with G1's fields and one with G2's, while the stored
        // access ends up holding G2's.
        for(ClientGateAccess cga: gateAccesses)
        {
            for(ClientParkingSpaceAccess cpsa: parkingSpaceAccesses)
            {
                if(cpsa.getTicketNumber().equals(cga.getGateLabel()))
                {
                    cpsa.copyFrom(cga);
                    try {
                        available_access_list.add((ClientParkingSpaceAccess) cpsa.clone());
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // A new adapter is built and the listeners are set again on every rebuild. Each setter
        // replaces the earlier listener, so repeated rebuilds don't stack them.
        gateAdapter = new GateAccessAdapter(this, R.layout.item_gate_access, available_access_list);
        gateListView.setAdapter(gateAdapter);
        gateListView.setOnItemClickListener((adapterView, view, i, l) -> onGateItemClick(adapterView, view, i, l));
        findViewById(R.id.buttonRemoveReservation).setOnClickListener(v -> onRemoveReservationClick(v));
        findViewById(R.id.buttonAbout).setOnClickListener(v -> onAboutClick(v));
    }

    private void startLocationUpdates()
    {
        String        coarse_location = Manifest.permission.ACCESS_COARSE_LOCATION;
        String        fine_location   = Manifest.permission.ACCESS_FINE_LOCATION;
        boolean       fine_granted;
        boolean coarse_granted = (ContextCompat.
                checkSelfPermission(this, coarse_location) == PackageManager.PERMISSION_GRANTED);
        fine_granted = (ContextCompat
                .checkSelfPermission(this, fine_location) == PackageManager.PERMISSION_GRANTED);
        // Both permissions are requested together whenever either one is missing. The answer comes
        // back to onRequestPermissionsResult under 101, which calls this method again once both
        // are granted.
        if (!coarse_granted || !fine_granted) {
            ActivityCompat.requestPermissions(this, new String[]{coarse_location, fine_location}, 101);
        } else {
            try {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                List<String> providers;
                providers = locationManager.getAllProviders();
                if (providers.contains(LocationManager.GPS_PROVIDER)) {
                    // Updates are requested from GPS alone, with a 1 ms minimum interval and a 1 m
                    // minimum distance, so nearly every fix is delivered. The last known fix is
                    // applied right after, so coordinates can exist before the first update.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, this);
                }
                useLastKnownLocation(locationManager);
            } catch (SecurityException e) {
            }
        }
    }
    /**
     * The access's password token is passed under the key qrCode. When open_gate is true, as after
     * a matching QR scan, this screen finishes; after a list tap it stays.
     */
    private void openGateAccess(ClientParkingSpaceAccess access, boolean open_gate) {
        Intent gate_activity = new Intent(ChooseGateActivity.this, GateAccessActivity.class);
        gate_activity.putExtra("qrCode", access.getPasswordToken());
        gate_activity.putExtra("openGate", open_gate);
        startActivity(gate_activity);
        if (open_gate) {
            finish();
        }
    }

    private void startQrScanner()
    {
        // The scanner starts at once when camera permission is held. Otherwise the answer to
        // request 102 starts it in onRequestPermissionsResult.
        boolean camera_granted = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        if (!camera_granted)
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, 102);
        else
            launchScanner();
    }
    private void updateLocation(Location location)
    {
        Helper.latitude = location.getLatitude();
        Helper.longitude = location.getLongitude();
    }
    private void openFirstGate()
    {
        // Uses the first stored access as loaded, whose fields loadGateList's copyFrom may have
        // overwritten with those of its last matching gate.
        if(parkingSpaceAccesses.size() > 0)
            openGate(parkingSpaceAccesses.get(0));
    }
    private void launchScanner()
    {
        // Request code 1 is what onActivityResult matches to read the scanned code.
        startActivityForResult(new Intent(this, FullScannerActivity.class), 1);
    }

    public void showStatusDialog(ServerAccessStatus access_status) {
        if (access_status == null) {
            Toast.makeText(getApplicationContext(), // Context,
                    getString(R.string.error_try_again_later),
                    Toast.LENGTH_SHORT).show();
        } else {
            InfoDialog info_dialog =
                    new InfoDialog(this, access_status);
            info_dialog.show();
        }
    }
    /**
     * Only a single-access answer keeps the user here, and it rebuilds the list. Any other answer
     * wipes the stored accesses and finishes this screen. The user then goes to password setup,
     * with the email and password token, when no password is set, or to login when one is.
     */
    public void routeAfterAccessCheck(ServerParkingSpaceAccess access)
    {
        // A failed request gives no access to route on; the list stays as it is.
        if (access == null) return;
        if (!access.isSingleAccess())
        {
            if (!access.isPasswordSet())
            {
                Helper.database.deleteAllAccesses();
                Intent intent = new Intent(this, PasswordActivity.class);
                intent.putExtra("email", access.getClientEmail());
                intent.putExtra("passwordToken", access.passwordToken);
                startActivity(intent);
            }
            else
            {
                Helper.database.deleteAllAccesses();
                startActivity(new Intent(this, LoginActivity.class));
            }
            finish();
            return;
        }
        loadGateList();
    }

    @Override
    public void onActivityResult(int request_code, int result_code, Intent data) {
        super.onActivityResult(request_code, result_code, data);
        // Only the scanner's request code is handled here. A cancelled scan or a code that doesn't
        // match falls through to the wrong-code toast.
        if (request_code == 1) {
            if (result_code == RESULT_OK) {
                String qrCode = data.getStringExtra("QRCode");
                ClientParkingSpaceAccess access = null;
                // The first gate access whose open-gate token equals the scanned text is taken,
                // and the search stops there even if no stored access carries that gate's label.
                // The matching access gets the gate's fields copied in before the gate screen
                // opens with openGate true.
                for(ClientGateAccess cga: gateAccesses)
                {
                    if(cga.getOpenGateToken().equals(qrCode))
                    {
                        for(ClientParkingSpaceAccess psa: parkingSpaceAccesses)
                        {
                            if(psa.getTicketNumber().equals(cga.getGateLabel()))
                            {
                                access = psa;
                                psa.copyFrom(cga);
                                break;
                            }
                        }
                        break;
                    }
                }
                if (access != null)
                {
                    openGateAccess(access, true);
                    return;
                }
            }
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.wrong_qr_code),
                    Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_gate);
        // The executor has to exist before onResume submits the status check. ImageLoader is a
        // process-wide singleton, so it is set up here only if nothing set it up earlier.
        executor = Executors.newSingleThreadExecutor();
        AuthStateManager manager = AuthStateManager.getInstance(this);
        Configuration config = Configuration.getInstance(this);
        parkingSpaceRepository = new ParkingSpaceAccessRepository(manager, config);
        gateListView = findViewById(R.id.listViewGateAccessRecords);
        ImageLoader image_loader = ImageLoader.getInstance();
        if (!image_loader.isInited()) {
            image_loader.init(ImageLoaderConfiguration.createDefault(this));
        }
        // loadGateList may call goToSingleAccess, which finishes the screen, yet onCreate still
        // goes on to set the QR listener and start location updates.
        loadGateList();
        findViewById(R.id.buttonQrCode).setOnClickListener(v -> onQrCodeClick(v));
        startLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executor != null)
            executor.shutdownNow();
        // This screen is the registered location listener, so its updates are removed here.
        // locationManager is null when the permissions were never granted.
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) { updateLocation(location); }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) { super.onPostCreate(savedInstanceState); }
    @Override
    public void onProviderDisabled(String provider) { showGpsDisabledDialog(this); }
    @Override
    public void onProviderEnabled(String provider) {
        // Updates are requested again once the provider is back on.
        startLocationUpdates();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101: {
                // The first result is the coarse location permission from startLocationUpdates.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.resource_needed), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Updates start once fine location, the second result, is granted as well;
                // startLocationUpdates would otherwise only ask again.
                if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    startLocationUpdates();
                return;
            }
            case 102: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.resource_needed), Toast.LENGTH_SHORT).show();
                } else {
                    launchScanner();
                }
                return;
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Every resume, including the first one right after onCreate, rechecks all stored accesses
        // with the server, although onCreate has already built the list from local data.
        executor.submit(() -> fetchAccessStatuses());
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }
}
