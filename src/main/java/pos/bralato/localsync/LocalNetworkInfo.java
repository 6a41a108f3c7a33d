package pos.bralato.localsync;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;

import pos.bralato.AppLog;

/** Datos de la red Wi-Fi local que usa el descubrimiento de equipos. */
final class LocalNetworkInfo {
    private static final String TAG = "LocalNetworkInfo";

    private LocalNetworkInfo() {
    }

    /**
     * Broadcast address of the Wi-Fi subnet, or null without a Wi-Fi address or netmask (the
     * caller then falls back to the global broadcast). DhcpInfo holds the IPv4 values in
     * little-endian order: 192.168.1.20/24 gives 192.168.1.255.
     */
    static InetAddress getWifiBroadcastAddress(Context context) {
        try {
            WifiManager wifi = context == null ? null
                    : (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = wifi == null ? null : wifi.getDhcpInfo();
            if (dhcp == null || dhcp.ipAddress == 0 || dhcp.netmask == 0) return null;
            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];
            for (int k = 0; k < 4; k++) quads[k] = (byte) (broadcast >> (k * 8));
            return InetAddress.getByAddress(quads);
        } catch (Exception e) {
            AppLog.d(TAG, "Cannot read WiFi broadcast address", e);
            return null;
        }
    }
}
