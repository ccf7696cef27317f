/*
 * Reads the current Wi-Fi connection's SSID and BSSID from WifiManager through the application
 * context on each call, so a change of network shows up on the next call.
 */
package org.torvalio.moduleupgrade.esptouch.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The Wi-Fi network the phone is connected to.
 */
public class EspWifiAdminSimple {

    private final Context mContext;

    public EspWifiAdminSimple(Context context) {
        mContext = context;
    }

    /**
     * The SSID without the quotes that Android puts around it.
     */
    public String getWifiConnectedSsid() {
        String ssid = getConnectionInfo().getSSID();
        // For example "\"HomeNet\"" becomes HomeNet; the length check keeps a lone quote, which
        // both starts and ends with a quote, from reaching substring(1, 0).
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
            ssid = ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    public String getWifiConnectedBssid() {
        return getConnectionInfo().getBSSID();
    }

    private WifiInfo getConnectionInfo() {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }
}
