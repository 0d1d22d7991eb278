/*
 * Toggles a gate for one parking access. onCreate resets the view to a progress state, and
 * showOpening sends a request built from access through the repository on a single-thread
 * executor; handleResponse then takes the reply back on the UI thread. "OK" shows success and
 * known failure codes show a message. The first "Error" is resent once through the shared
 * Helper.openGateRetried flag. Any other reply switches to a local fallback that joins the gate's
 * Wi-Fi network and exchanges a token over TCP in connectTask. closeGate, from the Close button or
 * back, tears down that network if it was used, reports gateOpened, dismisses and shuts the
 * executor down.
 */
package teltano.lakoparkiraj.com.teltano.dialog;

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
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import teltano.lakoparkiraj.com.teltano.R;
import teltano.lakoparkiraj.com.teltano.model.ClientParkingSpaceAccess;
import teltano.lakoparkiraj.com.teltano.server.model.ServerOpenGate;
import teltano.lakoparkiraj.com.teltano.server.repository.ParkingSpaceAccessRepository;
import teltano.lakoparkiraj.com.teltano.util.GifImageView;
import teltano.lakoparkiraj.com.teltano.util.Helper;
import teltano.lakoparkiraj.com.teltano.util.tcp.TCPClient;
import teltano.lakoparkiraj.com.teltano.util.wifi.WiFiManagement;
import teltano.lakoparkiraj.com.teltano.view.MaterialRippleLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ToggleGate extends Dialog {
    private TextView headerText;
    private TextView resultText;
    private TextView wifiNameText;
    private ImageView resultImage;
    private MaterialRippleLayout closeButton;
    private MaterialRippleLayout tryAgainButton;
    private MaterialRippleLayout openGateIssueButton;
    private Button innerOpenGateButton;
    private LinearLayout connectWiFiLayout;
    private GifImageView connectingGif;
    /**
     * Supplies every value sent: the request fields, the Wi-Fi network name from getSupportPhone,
     * the value passed with it to connectToNetwork from getDestinationInfo, and the tokens.
     */
    private ClientParkingSpaceAccess access;
    private OnToggleGateDialogClose closeListener;
    /**
     * Set only by showSuccess, from either the server path or the TCP path; closeGate passes it to
     * the listener.
     */
    private boolean gateOpened = false;
    /**
     * Set when the Wi-Fi fallback starts and never cleared, so closeGate knows to disconnect and
     * disable Wi-Fi.
     */
    private boolean wifiConnecting = false;
    /**
     * Chooses the header text and the token connectTask sends, which is getStartTime when opening
     * and getTotalPrice otherwise.
     */
    private boolean opening;
    /**
     * The executor has one thread, so requests from repeated Try again presses run one after
     * another rather than in parallel.
     */
    private ExecutorService executor;
    private Activity activity;
    private ParkingSpaceAccessRepository repository;

    public ToggleGate(Activity activity,
                      ClientParkingSpaceAccess clientParkingSpaceAccess,
                      boolean opening,
                      String qrCodeDecoded,
                      ParkingSpaceAccessRepository repository) {

            super(activity);
        this.activity = activity;
        this.access = clientParkingSpaceAccess;
        this.opening = opening;
        // Created per dialog and shut down in closeGate.
        this.executor = Executors.newSingleThreadExecutor();
        this.repository = repository;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = this.getWindow();
        if (window != null) window.setBackgroundDrawableResource(android.R.color.transparent);

        setContentView(R.layout.dialog_toggle_gate);

        headerText = findViewById(R.id.textViewHeader);
        resultText = findViewById(R.id.textViewResult);
        wifiNameText = findViewById(R.id.textViewWiFiName);
        tryAgainButton = findViewById(R.id.btnTryAgain);
        closeButton = findViewById(R.id.btnClose);
        openGateIssueButton = findViewById(R.id.btnOpenGateIssueAction);
        innerOpenGateButton = findViewById(R.id.btnInnerOpenGateIssueAction);

        closeButton.setOnClickListener(this::onCloseClick);
        tryAgainButton.setOnClickListener(this::onTryAgainClick);

        connectWiFiLayout = findViewById(R.id.linearLayoutConnectWiFi);

        connectingGif = findViewById(R.id.GifImageView);
        connectingGif.setGifImageResource(R.drawable.connecting);

        resultImage = findViewById(R.id.imgResult);

        // Only the progress animation starts visible; the result views appear once a reply is
        // handled.
        closeButton.setVisibility(View.GONE);
        tryAgainButton.setVisibility(View.GONE);
        openGateIssueButton.setVisibility(View.GONE);
        connectWiFiLayout.setVisibility(View.GONE);

        // The first request goes out as soon as the dialog is created.
        showOpening();
    }

    private void onCloseClick(View view) {
        closeGate();
    }

    private void onTryAgainClick(View view) {
        // Rebuilds the progress state and sends a new request; Helper.openGateRetried is not reset
        // here.
        showOpening();
    }

    private void openDataUsageSettings() {
        Intent intent = new Intent();
        // Names an explicit activity in the system settings app to open the data usage screen
        // directly.
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
        getContext().startActivity(intent);
        // After leaving for settings, the issue button is swapped for Try again, so returning to
        // the dialog offers a fresh request.
        tryAgainButton.setVisibility(View.VISIBLE);
        openGateIssueButton.setVisibility(View.GONE);
    }

    private void openWifiSettings() {
        getContext().startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
        tryAgainButton.setVisibility(View.VISIBLE);
        openGateIssueButton.setVisibility(View.GONE);
    }

    private void handleResponse(String serverResponse) {
        // A reply that arrives after the dialog was closed is dropped, so it starts no Wi-Fi
        // fallback.
        if (!isShowing()) return;
        handleServerResponse(serverResponse);
    }

    private void handleServerResponse(String serverResponse) {
        // Replies are compared with their surrounding double quotes, as a JSON string body, so a
        // quoted OK matches but a bare OK does not.
        if (serverResponse.equals("\"OK\"")) {
            showSuccess();

        } else if (serverResponse.equals("\"GeoFenceNotValid\"")) {
            showFailure(getContext().getString(R.string.geo_location_not_valid));

        } else if (serverResponse.equals("\"TimeNotValid\"")) {
            showFailure(getContext().getString(R.string.time_not_valid));

        } else if (serverResponse.equals("\"SingleEntranceFail\"")) {
            showFailure(getContext().getString(R.string.single_entrance_fail));
        }
        else if(serverResponse.equals("\"SingleExitFail\"")) {
            showFailure(getContext().getString(R.string.single_exit_fail));
        }
        else if(serverResponse.equals("\"AccessGroupFull\"")){
            showFailure(getContext().getString(R.string.access_group_full));
        }else if (serverResponse.equals("\"Error\"") && !Helper.openGateRetried) {
            // Helper.openGateRetried is static and set here, so once it is true a later "Error" in
            // this or another ToggleGate skips the resend and goes to the Wi-Fi fallback.
            Helper.openGateRetried = true;
            sendOpenGateRequest();
        } else {
            int status = PackageManager.PERMISSION_GRANTED;
            if(ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                status = PackageManager.PERMISSION_DENIED;
            }
            if(ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                status = PackageManager.PERMISSION_DENIED;
            }
            // Without CHANGE_WIFI_STATE the method returns before touching Wi-Fi, so no fallback
            // starts.
            if(status == PackageManager.PERMISSION_DENIED)
                return;
            // Drops the current network and turns Wi-Fi on before asking to join the gate's
            // network.
            WiFiManagement.disconnectWifi(activity);
            prepareWifi();
            wifiConnecting = true;

            WiFiManagement.connectToNetwork(getContext(),access.getSupportPhone(), access.getDestinationInfo());
            // connectTask gets the Base64 token for this direction and waits for an address on the
            // new network before sending it.
            new connectTask().execute(opening ? access.getStartTime() : access.getTotalPrice());
        }
    }

    private void showOpening() {

        if(opening) headerText.setText(getContext().getString(R.string.opening_gate));
        else {headerText.setText(getContext().getString(R.string.closing_gate));}
        resultText.setVisibility(View.GONE);
        tryAgainButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        connectingGif.setVisibility(View.VISIBLE);
        resultImage.setVisibility(View.GONE);
        openGateIssueButton.setVisibility(View.GONE);
        connectWiFiLayout.setVisibility(View.GONE);

        sendOpenGateRequest();
    }

    private void sendOpenGateRequest() {
        ServerOpenGate openGate = new ServerOpenGate();
        openGate.setClientEmail(access.getCompanyName());

        // These tokens pair with connectTask: the open and close tokens are what it sends over
        // TCP, and the success token is the reply it treats as success.
        openGate.setCloseGateToken(access.getTotalPrice());
        openGate.setOpenGateToken(access.getStartTime());
        openGate.setOperationSuccessfulToken(access.getEndTime());


        openGate.setReservationCode(access.getTicketNumber());
        // The position comes from static fields in Helper, whatever was stored there last.
        openGate.setLatitude(Helper.latitude);
        openGate.setLongitude(Helper.longitude);
        openGate.setGateId(access.getAvailableSpaces());

        // The network call runs on the executor thread, not the UI thread.
        executor.submit(() -> requestGateOpen(openGate));
    }

    private void requestGateOpen(ServerOpenGate openGate) {
        String response = repository.openGateSingleAccess(openGate);
        // Views may only change on the UI thread, so the reply is posted there.
        activity.runOnUiThread(()->handleResponse(response));
    }

    private void showSuccess() {
        connectingGif.setVisibility(View.GONE);
        resultImage.setImageResource(R.drawable.connection_ok);
        resultImage.setVisibility(View.VISIBLE);
        headerText.setText(getContext().getString(R.string.gate_toggle_successful));
        closeButton.setVisibility(View.VISIBLE);
        gateOpened = true;
        resultText.setVisibility(View.GONE);
    }

    private void showFailure(String message) {
        headerText.setText(getContext().getString(R.string.gate_toggle_unsuccessful));
        resultText.setText(message);
        resultText.setVisibility(View.VISIBLE);
        connectingGif.setVisibility(View.GONE);
        resultImage.setImageResource(R.drawable.connection_failed);
        resultImage.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        tryAgainButton.setVisibility(View.VISIBLE);
    }

    private void showGateNotAccessible() {
        headerText.setText(getContext().getString(R.string.gate_toggle_unsuccessful));
        resultText.setText(getContext().getString(R.string.gate_not_accessible));
        resultText.setVisibility(View.VISIBLE);
        connectingGif.setVisibility(View.GONE);
        resultImage.setImageResource(R.drawable.connection_failed);
        resultImage.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        tryAgainButton.setVisibility(View.VISIBLE);
    }

    private void showMobileDataIssue() {
        openGateIssueButton.setOnClickListener(null);
        // The issue button serves two actions, so its listener is replaced each time: data usage
        // settings here, Wi-Fi settings in showWifiConnectPrompt.
        openGateIssueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDataUsageSettings();
            }
        });

        innerOpenGateButton.setText(getContext().getString(R.string.mobile_data_off));
        resultText.setText(getContext().getString(R.string.mobile_data_issue));
        resultText.setVisibility(View.VISIBLE);
        headerText.setText(getContext().getString(R.string.gate_toggle_unsuccessful));
        connectingGif.setVisibility(View.GONE);
        resultImage.setImageResource(R.drawable.connection_failed);
        resultImage.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        openGateIssueButton.setVisibility(View.VISIBLE);
    }

    private void showWifiConnectPrompt() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Puts the value passed to connectToNetwork with the network name on the clipboard, so the
        // user can paste it in Wi-Fi settings.
        ClipData clip = ClipData.newPlainText("WiFi password", access.getDestinationInfo());
        clipboard.setPrimaryClip(clip);

        openGateIssueButton.setOnClickListener(null);
        openGateIssueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWifiSettings();
            }
        });

        innerOpenGateButton.setText(getContext().getString(R.string.connect_wifi));
        headerText.setText(getContext().getString(R.string.gate_toggle_unsuccessful));
        // Shows the network name the user should join.
        wifiNameText.setText(access.getSupportPhone());
        connectingGif.setVisibility(View.GONE);
        resultImage.setImageResource(R.drawable.connection_failed);
        resultImage.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        openGateIssueButton.setVisibility(View.VISIBLE);
        connectWiFiLayout.setVisibility(View.VISIBLE);
    }

    private class connectTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... args) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            try {
                // A malformed token throws here into the catch below and ends as the
                // gate-not-accessible message.
                byte[] toSend =  Base64.decode(args[0], Base64.DEFAULT);
                String deviceIP = "";
                // The loop makes up to ten passes with a one-second sleep each.
                int times = 10;
                // wait up to ten seconds for an IP address on the gate's network
                while(times > 0 && deviceIP.equals("")) {
                    deviceIP = WiFiManagement.getLocalIpAddress(getContext());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(deviceIP == null)
                        deviceIP = "";
                    // The join request from handleServerResponse is sent again, on the first pass
                    // only.
                    if(times == 10)
                        WiFiManagement.connectToNetwork(getContext(),access.getSupportPhone(), access.getDestinationInfo());
                    times--;
                }
                String[] pieces = deviceIP.split("\\.");
                // Needs a dotted four-part address on the expected network, and the gate is then
                // addressed on the same subnet with last part 1; for example, a.b.c.d gives
                // a.b.c.1.
                if(pieces.length == 4) {
                    if(WiFiManagement.getCurrentSsid(getContext()).equals(access.getSupportPhone()))  {
                        TCPClient.serverIp = pieces[0] + "." + pieces[1] + "." + pieces[2] + ".1";
                        // TCPClient reads its target from these static fields, so they are set
                        // before the client is built.
                        TCPClient.serverPort = 4444;
                        TCPClient mTcpClient = new TCPClient(new TCPClient.OnMessageReceived() {
                            @Override
                            public void onMessage(String message) {
                                // Each reply goes to onProgressUpdate on the UI thread.
                                publishProgress(message);
                            }
                        });
                        // STATUS_DISCONNECTED forgets the network and waits two seconds before
                        // reporting WIFI_NOT_ACCESSIBLE. STATUS_ERROR reports the
                        // gate-not-accessible text and STATUS_TIMEOUT reports
                        // WIFI_CONNECT_TIMEOUT. Any other status returns null and leaves the
                        // result to onProgressUpdate.
                        int op = mTcpClient.sendAndReceive(toSend);
                        if(op == TCPClient.STATUS_DISCONNECTED) {
                            WiFiManagement.forgetNetwork(getContext(), access.getSupportPhone());
                            Thread.sleep(2000);
                            return "WIFI_NOT_ACCESSIBLE";
                        }
                        else if(op == TCPClient.STATUS_ERROR) {
                            return getContext().getString(R.string.gate_not_accessible);
                        }else if(op == TCPClient.STATUS_TIMEOUT) {
                            return "WIFI_CONNECT_TIMEOUT";
                        }
                        return null;
                    }

                    return getContext().getString(R.string.gate_not_accessible);
                }
                else {
                    return getContext().getString(R.string.gate_not_accessible);
                }
            } catch (Exception t) {
            }
            return getContext().getString(R.string.gate_not_accessible);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            connectingGif.setVisibility(View.GONE);
            resultImage.setImageResource(R.drawable.connection_failed);
            resultImage.setVisibility(View.VISIBLE);
            resultText.setVisibility(View.VISIBLE);
            // Any reply ends the session, so the device leaves and forgets the gate network before
            // the result is shown.
            WiFiManagement.disconnectWifi(getContext());

            WiFiManagement.forgetNetwork(getContext(), access.getSupportPhone());
            // "400" and "401" show the not-accessible screen. A reply equal to the getEndTime
            // value followed by the platform line separator, which is a newline on Android, shows
            // success. Anything else reports wrong place or time.
            if(values[0].equals("400") ||
                    values[0].equals("401")) {
                showGateNotAccessible();
            }
            else if(values[0].equals((access.getEndTime()) + System.getProperty("line.separator"))) {
                showSuccess();
            }
            else {
                headerText.setText(getContext().getString(R.string.gate_toggle_unsuccessful));
                resultText.setText(getContext().getString(R.string.wrong_parking_place_or_time));
                resultText.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Null means the TCP exchange completed and onProgressUpdate already drew the result.
            // WIFI_CONNECT_TIMEOUT leads to the mobile data prompt, and every other string,
            // including the gate-not-accessible text, leads to the Wi-Fi connect prompt.
            if(result != null) {
                if(result.equals("WIFI_NOT_ACCESSIBLE")) {
                    showWifiConnectPrompt();
                }else if(result.equals("WIFI_CONNECT_TIMEOUT")) {
                    showMobileDataIssue();
                }else{
                    showWifiConnectPrompt();
                }
            }
        }

    }

    /**
     * Leaves and forgets the gate network off the UI thread, and nothing reads its result.
     */
    private class disconnectTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... args) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            try {
                WiFiManagement.disconnectWifi(getContext());
                WiFiManagement.forgetNetwork(getContext(), access.getSupportPhone());
            } catch(Exception ex) {
                return "";
            }
            return null;
        }

    }


    private void disconnectWifi() {
        WiFiManagement.disableWifi(getContext());
    }

    private void prepareWifi() {
        WiFiManagement.enableWifi(getContext());
    }

    private void closeGate() {
        // Runs only when the Wi-Fi fallback was used; the network teardown runs in the background
        // while Wi-Fi is switched off here.
        if(wifiConnecting) {
            new disconnectTask().execute();
            disconnectWifi();
        }
        // closeListener has no null check, so it must be set before the user can close.
        closeListener.onResult(gateOpened);
        dismiss();
        // shutdown lets an already submitted request finish, and handleResponse then sees the
        // dialog is not showing and drops the reply.
        executor.shutdown();

    }

    public void setOnToggleGateDialogCloseListener(OnToggleGateDialogClose listener) {
        this.closeListener = listener;
    }


    public interface OnToggleGateDialogClose {
        void onResult(boolean gateToggled);
    }

    @Override
    public void onBackPressed() {
        // Reports the result and dismisses before the default back handling runs.
        closeGate();
        super.onBackPressed();
    }
}
