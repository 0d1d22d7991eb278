package com.syvemex.common.util.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public class WiFiManagement {

    private static boolean wifiWasEnabled;

    /**
     * Adds a WPA network and connects to it if it is among the configured networks.
     *
     * @param context, app's context;
     * @param ssid,    network's SSID;
     * @param password, network's password.
     * @return false if an error occurred, true otherwise.
     */
    public static boolean connectToNetwork(Context context, String ssid, String password) {
        try {
            WifiConfiguration conf = new WifiConfiguration();
            // WifiConfiguration expects SSID and passphrase wrapped in double quotes for text
            // values.
            conf.SSID = "\"" + ssid + "\"";
            conf.preSharedKey = "\"" + password + "\"";

            conf.status = WifiConfiguration.Status.ENABLED;
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Allows both TKIP and CCMP so WPA and WPA2 access points match the same entry.
            wifiManager.addNetwork(conf);

            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            // The lookup compares the quoted form, so the entry added above is found by name; the
            // first match is enabled even if an older entry has the same SSID.
            for (WifiConfiguration i : list) {
                if (i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(i.networkId, true);
                    wifiManager.reconnect();

                    return true;
                }
            }
            // Also true when no configured network matched, so callers cannot tell a missing entry
            // from a started connection.
            return true;
        } catch (Exception e) {
            System.out.println(Arrays.toString(e.getStackTrace()));
            return false;
        }
    }

    /**
     * Disables Wifi unless it was already enabled before enableWifi was called.
     *
     * @param context The application context.
     * @return false if an error occurred, true otherwise.
     */
    public static boolean disableWifi(Context context) {
        try {
            // wifiWasEnabled is only ever set to true, so once Wi-Fi was found on, later calls
            // never switch it off in this process.
            if (!wifiWasEnabled) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(false);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Disconnects from the currently connected network.
     *
     * @param context, app's context.
     */
    public static void disconnectWifi(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.disconnect();
        } catch (Exception e) {
        }
    }

    /**
     * Enables Wifi and remembers whether it was already enabled.
     *
     * @param context The application context.
     * @return false if an error occurred, true otherwise.
     */
    public static boolean enableWifi(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                wifiWasEnabled = true;
            } else {
                wifiManager.setWifiEnabled(true);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Forgets the saved network with the given SSID in the network stack.
     *
     * @param context, app context;
     * @param ssid,    network's SSID.
     */
    public static void forgetNetwork(Context context, String ssid) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The saved network is found by its quoted SSID, as connectToNetwork stores it.
            for (WifiConfiguration i : wifiManager.getConfiguredNetworks()) {
                if (i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
                    wifiManager.removeNetwork(i.networkId);
                }
            }
            wifiManager.saveConfiguration();
        } catch (Exception e) {
        }
    }

    public static String getLocalIpAddress(Context mContext) {
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        String ip = null;
        int ipAddress = wm.getConnectionInfo().getIpAddress();
        // getIpAddress packs the address little-endian; on little-endian hardware reversing gives
        // network order, e.g. 0x6600A8C0 becomes 0xC0A80066.
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipAddress = Integer.reverseBytes(ipAddress);
        }
        // toByteArray drops or adds sign bytes, so addresses with a leading zero byte or a high
        // first byte may give an array that is not 4 bytes long, and getByAddress then fails.
        byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();

        try {
            ip = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException ex) {
            Log.e("WIFIIP", "Unable to get host address.");
        }

        // Null when the address bytes cannot be turned into an address.
        return ip;
    }

    /**
     * Gets the SSID name of the network to which the device is connected.
     *
     * @param context, app's context.
     * @return the SSID without quotes, or an empty string on error.
     */
    public static String getSsid(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String networkSSID = wifiManager.getConnectionInfo().getSSID();
            // getSSID returns quoted names, which are stripped here; any other placeholder value
            // is returned as is.
            return networkSSID.replace("\"", "");
        } catch (Exception e) {
            return "";
        }
    }

}
