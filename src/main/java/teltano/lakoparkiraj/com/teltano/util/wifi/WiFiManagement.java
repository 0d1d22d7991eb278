/*
 * Android Wi-Fi helpers on WifiManager: switching the radio, joining or forgetting a WPA-PSK
 * network, and reading the current IP address and SSID. enableWifi and disableWifi share the
 * static wifiWasEnabled flag, so disableWifi only switches off a radio that enableWifi found off,
 * which needs enableWifi to run first. Most methods catch every exception and signal failure
 * through a false or empty result, or not at all.
 */
package teltano.lakoparkiraj.com.teltano.util.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Arrays;

public class WiFiManagement {
    /**
     * Set to true by enableWifi when Wi-Fi is already on; nothing in this class sets it back to
     * false.
     */
    private static boolean wifiWasEnabled;

    public static boolean connectToNetwork(Context context, String SSID, String password){
        try {
            WifiConfiguration conf = new WifiConfiguration();
            // SSID and key are wrapped in double quotes; the same quoted form is matched in the
            // loop below and in forgetNetwork.
            conf.SSID = "\"" + SSID + "\"";
            conf.preSharedKey = "\"" + password + "\"";
            conf.status = WifiConfiguration.Status.ENABLED;
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            wifiManager.addNetwork(conf);

            // Uses the first saved network with a matching SSID; enableNetwork with true tries to
            // connect to it between the disconnect and reconnect calls.
            for (WifiConfiguration i : wifiManager.getConfiguredNetworks()) {

                if (i.SSID != null && i.SSID.equals("\"" + SSID + "\"")) {

                    wifiManager.disconnect();

                    wifiManager.enableNetwork(i.networkId, true);

                    wifiManager.reconnect();
                    return true;
                }

            }
        }catch(Exception ex){
            System.out.println(Arrays.toString(ex.getStackTrace()));
            return false;
        }
        // Reached when no saved network matches, and still reports true.
        return true;
    }

    public static boolean disableWifi(Context context){
        try {
            // Example: Wi-Fi already on at enableWifi sets the flag, so this leaves it on; Wi-Fi
            // off then leaves the flag false, so this turns it off again.
            if(!wifiWasEnabled) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(false);
            }
            return true;
        }catch(Exception ex){
            return false;
        }
    }

    public static void disconnectWifi(Context context){
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.disconnect();
        }catch(Exception ex){
        }
    }

    public static boolean enableWifi(Context context){
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                wifiWasEnabled = true;
            } else {
                wifiManager.setWifiEnabled(true);
            }
            return true;
        }catch(Exception ex){
            return false;
        }
    }

    public static void forgetNetwork(Context context, String SSID){
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // removes the saved network named by SSID, found by its quoted SSID as connectToNetwork
            // stores it
            for (WifiConfiguration i : wifiManager.getConfiguredNetworks()) {
                if (i.SSID != null && i.SSID.equals("\"" + SSID + "\"")) {
                    wifiManager.removeNetwork(i.networkId);
                }
            }
            // Exceptions are ignored, so callers get no sign that removal failed.
            wifiManager.saveConfiguration();
        }catch(Exception ex){
        }
    }

    public static String getLocalIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();

        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
            ip = Integer.reverseBytes(ip);

        // toByteArray drops leading zero bytes, so an ip of 0 yields one byte, getByAddress
        // throws, and null is returned.
        byte[] ipByteArray = BigInteger.valueOf(ip).toByteArray();

        String ipAddressString;
        try {
            ipAddressString = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException ex) {
            Log.e("WIFIIP", "Unable to get host address.");
            ipAddressString = null;
        }
        return ipAddressString;

    }

    public static String getCurrentSsid(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Any exception yields an empty string rather than null.
            return wifiManager.getConnectionInfo().getSSID().replace("\"", "");
        }catch(Exception ex){
            return "";
        }
    }
}
