/*
 * Reports through ConnectivityManager whether the device has a connected active network, and never
 * throws.
 */
package Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import pos.bralato.AppLog;

/** Utilidades de red. */
public final class HttpUtils {

    private static final String TAG = "HttpUtils";

    private HttpUtils() {
    }

    /** True cuando hay una red activa y conectada (no comprueba que el servidor responda). */
    public static boolean hayInternet(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service is treated the same as having no active network.
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            // Any failure while checking is logged and reported as no connection, so callers
            // always get a plain boolean.
            AppLog.e(TAG, "Cannot check connectivity", e);
            return false;
        }
    }
}
