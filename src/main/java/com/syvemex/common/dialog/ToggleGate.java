/*
 * Drives a gate open or close attempt inside a dialog. It first asks the server through
 * ParkingSpaceAccessRepository. If the reply is not one it recognises, it joins the gate's Wi-Fi
 * network and sends a Base64-decoded gate token over TCP. Server calls run on a single-thread
 * executor and come back through runOnUiThread. The Wi-Fi path runs in connectTask, whose progress
 * and result callbacks switch the dialog between pending, opened, error, mobile-data and
 * Wi-Fi-settings states. closeGate reads the shared gateOpened and wifiConnected flags to report
 * the outcome and tear down the Wi-Fi connection.
 */
package com.syvemex.common.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.syvemex.common.R;
import com.syvemex.common.model.ClientParkingSpaceAccess;
import com.syvemex.common.server.model.ServerOpenGate;
import com.syvemex.common.server.repository.ParkingSpaceAccessRepository;
import com.syvemex.common.util.GifImageView;
import com.syvemex.common.util.Helper;
import com.syvemex.common.util.tcp.TCPClient;
import com.syvemex.common.util.wifi.WiFiManagement;
import com.syvemex.common.view.MaterialRippleLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ToggleGate extends Dialog {

    public interface OnToggleGateDialogClose {
        void onResult(boolean success);
    }

    /**
     * Chooses the pending title and which token, open or close, connectTask sends over TCP.
     */
    private boolean opening;
    private String reservationCode;
    private ClientParkingSpaceAccess access;
    private LinearLayout container;
    private Activity activity;
    /**
     * Becomes true only in showOpened. closeGate reports it to the close listener.
     */
    private boolean gateOpened = false;
    /**
     * Set once the Wi-Fi fallback starts, so closeGate knows to disconnect from and forget the
     * gate network.
     */
    private boolean wifiConnected = false;


    private MaterialRippleLayout closeButton;
    private Button actionButton;
    private MaterialRippleLayout retryButton;
    private MaterialRippleLayout settingsButton;
    private ImageView statusIcon;
    private TextView titleText;
    private TextView detailText;
    private TextView ssidText;
    private GifImageView progressGif;
    private OnToggleGateDialogClose closeListener;

    private ExecutorService threadPoolExecutor;
    private ParkingSpaceAccessRepository parkingSpaceAccessRepository;

    public ToggleGate(Activity owner,
                      ClientParkingSpaceAccess access,
                      boolean opening,
                      String reservationCode,ParkingSpaceAccessRepository parkingSpaceAccessRepository) {
        super(owner);
        this.activity = owner;
        this.access = access;
        this.opening = opening;
        this.reservationCode = reservationCode;
        // A single worker thread means repeated retries send their server requests one after
        // another, not in parallel.
        this.threadPoolExecutor = Executors.newSingleThreadExecutor();
        this.parkingSpaceAccessRepository = parkingSpaceAccessRepository;
    }

    public void setCloseListener(OnToggleGateDialogClose closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * Back goes through closeGate first, so the listener gets the result and Wi-Fi is torn down
     * before the default back handling dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        closeGate();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Make background transparent
        if (this.getWindow() != null)
            this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        setContentView(R.layout.E);

        titleText = findViewById(R.id.W2);
        detailText = findViewById(R.id.j3);
        ssidText = findViewById(R.id.z3);
        retryButton = findViewById(R.id.u);
        closeButton = findViewById(R.id.p);
        settingsButton = findViewById(R.id.s);
        actionButton = findViewById(R.id.q);
        closeButton.setOnClickListener(this::onCloseClick);
        retryButton.setOnClickListener(this::onRetryClick);
        container = findViewById(R.id.b1);
        progressGif = findViewById(R.id.a);
        progressGif.setGifImageResource(R.drawable.a);
        statusIcon = findViewById(R.id.N0);

        closeButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);
        container.setVisibility(View.GONE);

        // The first server request goes out as soon as the dialog is created. Retry repeats this
        // same path.
        showPending();
    }

    private void disconnectWifi(){
        WiFiManagement.disableWifi(getContext());
    }

    private void prepareWifi() {
        WiFiManagement.enableWifi(getContext());
    }

    private void onCloseClick(View view) {
        closeGate();
    }

    /**
     * Teardown runs in two steps: disconnectTask disconnects and forgets the network in the
     * background, while disconnectWifi disables Wi-Fi at once. The listener then receives
     * gateOpened, which is false unless showOpened ran. setCloseListener must have been called
     * beforehand.
     */
    private void closeGate() {
        if (wifiConnected) {
            new disconnectTask().execute();
            disconnectWifi();
        }
        closeListener.onResult(gateOpened);
        dismiss();
    }

    private void onRetryClick(View view) {
        showPending();
    }

    private void onResponse(String response){
        handleServerResponse(response);
    }
    /**
     * Runs on the executor thread. The result of the blocking repository call is posted back to
     * the UI thread because handleServerResponse updates views.
     */
    private void sendOpenRequest(ServerOpenGate openGate){
        String response = parkingSpaceAccessRepository.openGate(openGate);
        activity.runOnUiThread(() -> onResponse(response));
    }

    /**
     * Copies the access tokens, gate id and the position held in Helper into a ServerOpenGate,
     * then sends it off the UI thread.
     */
    private void requestOpenGate() {
        ServerOpenGate openGate = new ServerOpenGate();
        openGate.setClientEmail(access.getClientEmail());
        openGate.setCloseGateToken(access.getCloseGateToken());
        openGate.setOpenGateToken(access.getOpenGateToken());
        openGate.setOperationSuccessfulToken(access.getOperationSuccessfulToken());
        openGate.setReservationCode(access.getReservationCode());
        openGate.setLatitude(Helper.latitude);
        openGate.setLongitude(Helper.longitude);
        openGate.setGateId(access.getGateId());

        threadPoolExecutor.submit(() -> sendOpenRequest(openGate));
    }

    /**
     * After the system Wi-Fi screen opens, the settings button is swapped for retry, so on return
     * the user can restart from showPending.
     */
    private void openWifiSettings() {
        getContext().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));

        retryButton.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.GONE);
    }

    /**
     * Opens the system data-usage screen by explicit component name, then swaps the settings
     * button for retry in the same way as the Wi-Fi settings path.
     */
    private void openDataUsageSettings() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                "com.android.settings",
                "com.android.settings.Settings$DataUsageSummaryActivity"
        ));

        getContext().startActivity(intent);

        retryButton.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.GONE);
    }

    /**
     * Replies are compared with their surrounding quotes, as JSON string literals. Known refusal
     * codes each show their own text. The first "Error" while Helper.debugMode is false sets that
     * static flag and resends once. Every later "Error" in any dialog, like any unrecognised
     * reply, goes to the Wi-Fi path.
     */
    private void handleServerResponse(String openGateResponse){
        if (openGateResponse.equals("\"OK\"")) {

            showOpened();

        } else if (openGateResponse.equals("\"GeoFenceNotValid\"")) {
            showError(getContext().getString(R.string.r0));
        } else if (openGateResponse.equals("\"TimeNotValid\"")) {
            showError(getContext().getString(R.string.G1));
        } else if (openGateResponse.equals("\"SingleEntranceFail\"")) {
            showError(getContext().getString(R.string.x1));
        } else if (openGateResponse.equals("\"SingleExitFail\"")) {
            showError(getContext().getString(R.string.y1));
        } else if (openGateResponse.equals("\"AccessGroupFull\"")) {
            showError(getContext().getString(R.string.b));
        } else if(openGateResponse.equals("\"Error\"") && !Helper.debugMode) {
            Helper.debugMode = true;
            requestOpenGate();
        }else {
            //Check if permissions are granted
            boolean changeWifiPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
                    &&
                    ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
            // Without the permission the method returns and the dialog stays in its pending state,
            // with the progress animation still shown.
            if (!changeWifiPermission) {
                return;
            }

            // The current network is dropped and Wi-Fi enabled before joining the gate network.
            // wifiConnected is set before the join attempt, so closeGate cleans up even if joining
            // fails.
            WiFiManagement.disconnectWifi(activity);
            prepareWifi();
            wifiConnected = true;
            WiFiManagement.connectToNetwork(getContext(), access.getWiFiSSID(), access.getWiFiPassword());

            // The token for the requested direction becomes the Base64 payload that connectTask
            // decodes and sends to the controller.
            new connectTask().execute(opening ? access.getOpenGateToken() : access.getCloseGateToken());

        }
    }

    /**
     * Leaves both close and retry visible. Retry goes back through showPending and sends a new
     * server request.
     */
    private void showError(String message) {
        titleText.setText(getContext().getString(R.string.q0));
        detailText.setText(message);
        detailText.setVisibility(View.VISIBLE);
        progressGif.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.b);
        statusIcon.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
    }

    /**
     * Resets every state view to the in-progress look and sends a new server request. Apart from
     * the one "Error" resend, this is the only caller of requestOpenGate.
     */
    private void showPending() {
        if (opening)
            titleText.setText(getContext().getString(R.string.R0));
        else
            titleText.setText(getContext().getString(R.string.K));
        detailText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        progressGif.setVisibility(View.VISIBLE);
        statusIcon.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);
        container.setVisibility(View.GONE);

        requestOpenGate();

    }

    /**
     * Same layout as showError but with a fixed message. The controller replies "400" and "401"
     * lead here.
     */
    private void showDefaultError(){
        titleText.setText(getContext().getString(R.string.q0));
        detailText.setText(getContext().getString(R.string.o0));
        detailText.setVisibility(View.VISIBLE);
        progressGif.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.b);
        statusIcon.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
    }

    /**
     * The settings button is shared. This prompt points it at data-usage settings and
     * showConnected points it at Wi-Fi settings, so the prompt shown last decides its target.
     */
    private void showMobileDataPrompt() {

        settingsButton.setOnClickListener(null);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDataUsageSettings();
            }
        });

        actionButton.setText(getContext().getString(R.string.E0));
        detailText.setText(getContext().getString(R.string.D0));
        detailText.setVisibility(View.VISIBLE);
        titleText.setText(getContext().getString(R.string.q0));
        progressGif.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.b);
        statusIcon.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);

    }

    /**
     * The only place gateOpened becomes true, which closeGate then reports as success.
     */
    private void showOpened(){
        progressGif.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.c);
        statusIcon.setVisibility(View.VISIBLE);
        titleText.setText(getContext().getString(R.string.p0));
        closeButton.setVisibility(View.VISIBLE);
        gateOpened = true;
        detailText.setVisibility(View.GONE);
    }

    /**
     * Puts the Wi-Fi password on the clipboard and shows the SSID, so the network can be joined by
     * hand from the Wi-Fi settings this prompt links to.
     */
    private void showConnected(){
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("WiFi password", access.getWiFiPassword());
        clipboard.setPrimaryClip(clip);

        settingsButton.setOnClickListener(null);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWifiSettings();
            }
        });

        actionButton.setText(getContext().getString(R.string.M));
        titleText.setText(getContext().getString(R.string.q0));
        ssidText.setText(access.getWiFiSSID());
        progressGif.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.b);
        statusIcon.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);
        container.setVisibility(View.VISIBLE);
    }

    /**
     * doInBackground returns null when the TCP exchange ends without one of the three failure
     * statuses. In that case onPostExecute changes nothing, and the outcome comes only from
     * onProgressUpdate.
     */
    private class connectTask extends AsyncTask<String, String, String> {
        
        @Override
        protected String doInBackground(String... message) {
            String ret = null;
            String localIpAddress = "";
            try {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                // Decoding happens before the wait loop, so a malformed token reaches the catch
                // and returns the generic error text.
                byte[] data = Base64.decode(message[0], Base64.DEFAULT);
                int waitTime = 10;
                
                // Polls once a second, at most ten times, for a local IP address, and re-requests
                // the join on the first pass. Example: an address obtained on the third try ends
                // the loop with waitTime at 7.
                while (waitTime > 0 && localIpAddress.equals("")) {
                    localIpAddress = WiFiManagement.getLocalIpAddress(getContext());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (localIpAddress == null)
                        localIpAddress = "";
                    if (waitTime == 10)
                        WiFiManagement.connectToNetwork(getContext(), access.getWiFiSSID(), access.getWiFiPassword());
                    waitTime--;
                }
                
                String[] parts = localIpAddress.split("\\.");
                
                // Needs a four-part dotted address and a current SSID equal to the gate's.
                // Otherwise the generic error text goes to onPostExecute, which shows the Wi-Fi
                // prompt.
                if (parts.length != 4 || !WiFiManagement.getSsid(getContext()).equals(access.getWiFiSSID())) {
                    return getContext().getString(R.string.o0);
                } else {
                    // The gate controller is expected at .1 of the joined network
                    TCPClient.serverIp = parts[0] + "." + parts[1] + "." + parts[2] + ".1";
                    TCPClient.serverPort = 4444;
                    int tcpStatus = new TCPClient(new TCPClient.OnMessageReceived() {
                        @Override
                        public void onMessage(String message) {
                            // Each message the controller sends back is forwarded to
                            // onProgressUpdate on the UI thread.
                            publishProgress(message);
                        }
                    }).sendAndReceive(data);

                    // The not-connected status forgets the network and waits two seconds before
                    // reporting. onPostExecute maps it, and the generic error, to the Wi-Fi
                    // prompt, and maps the timeout to the mobile-data prompt.
                    if (tcpStatus == TCPClient.statusNotConnected) {
                        WiFiManagement.forgetNetwork(getContext(), access.getWiFiSSID());
                        Thread.sleep(2000);
                        ret = "WIFI_NOT_ACCESSIBLE";
                    } else if (tcpStatus == TCPClient.statusError) {
                        ret = getContext().getString(R.string.o0);
                    } else if (tcpStatus == TCPClient.statusTimeout) {
                        ret = "WIFI_CONNECT_TIMEOUT";
                    }
                }
            } catch (Exception e) {
                ret = getContext().getString(R.string.o0);
            }
            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                if (result.equals("WIFI_NOT_ACCESSIBLE")) {
                    showConnected();
                } else if (result.equals("WIFI_CONNECT_TIMEOUT")) {
                    showMobileDataPrompt();
                } else {
                    showConnected();
                }

            }
        }

        @Override
        protected void onProgressUpdate(String... message) {
            super.onProgressUpdate(message);
            progressGif.setVisibility(View.GONE);
            statusIcon.setImageResource(R.drawable.b);
            statusIcon.setVisibility(View.VISIBLE);
            detailText.setVisibility(View.VISIBLE);
            WiFiManagement.disconnectWifi(getContext());
            WiFiManagement.forgetNetwork(getContext(), access.getWiFiSSID());
            if(message[0].equals("400") ||message[0].equals("401")){
                showDefaultError();
            }else if(message[0].equals(access.getOperationSuccessfulToken() + System.getProperty("line.separator"))) {
                showOpened();
            } else {
                titleText.setText(getContext().getString(R.string.q0));
                detailText.setText(getContext().getString(R.string.U1));
                detailText.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
            }
        }


    }

    /**
     * Its returned string is never read. It only disconnects from and forgets the gate network off
     * the UI thread.
     */
    private class disconnectTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... message) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            try {
                WiFiManagement.disconnectWifi(getContext());
                WiFiManagement.forgetNetwork(getContext(), access.getWiFiSSID());
                return null;
            } catch (Exception e) {
                return "";
            }
        }
    }
}
