/*
 * Helpers for device discovery on a fixed port: choosing broadcast destinations, logging each
 * distinct send failure once, and holding a WiFi multicast lock so the device receives broadcast
 * and multicast packets. The blocked-send log set and the lock are static and shared by all
 * callers.
 */
package pos.bralato.localsync;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pos.bralato.AppLog;
import pos.bralato.Globals;

final class DiscoveryTransport {
    static final int PORT = 18283;
    private static final String TAG = "DiscoveryTransport";
    private static final Set<String> blockedTargets = new HashSet<>();
    private static volatile WifiManager.MulticastLock multicastLock;

    private DiscoveryTransport() {
    }

    static List<InetAddress> getBroadcastTargets(Context context) throws IOException {
        List<InetAddress> targets = new ArrayList<>();
        // Uses the WiFi subnet broadcast address when there is one; only otherwise falls back to
        // the limited broadcast 255.255.255.255.
        addTarget(targets, LocalNetworkInfo.getWifiBroadcastAddress(context));
        if (targets.size() == 0) {
            addTarget(targets, InetAddress.getByName("255.255.255.255"));
        }
        return targets;
    }

    private static void addTarget(List<InetAddress> targets, InetAddress target) {
        // Skips null and repeated addresses so a target is not sent to twice.
        if (target == null || targets.contains(target)) {
            return;
        }
        targets.add(target);
    }

    static void logSendBlockedOnce(InetAddress target, IOException e) {
        String targetText = target == null ? "" : target.getHostAddress();
        // The key joins target, exception type and truncated message, so each distinct failure is
        // logged once per process; the set only grows.
        String key = targetText + "|" + e.getClass().getSimpleName()
                + "|" + Globals.safeLog(e.getMessage(), 180);
        synchronized (blockedTargets) {
            if (blockedTargets.contains(key)) {
                return;
            }
            blockedTargets.add(key);
        }
        AppLog.d(TAG, "DISCOVERY_SEND_BLOCKED target=" + targetText
                + " error=" + e.getClass().getSimpleName()
                + " message=" + Globals.safeLog(e.getMessage(), 180));
    }

    static void acquireMulticastLock(Context context) {
        // Returns early while a lock is held, so repeated calls do not create extra locks.
        if (context == null || (multicastLock != null && multicastLock.isHeld())) return;
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                WifiManager.MulticastLock lock = wifi.createMulticastLock("VirtuaposTableSyncDiscovery");
                // Not reference-counted, so one release frees the lock however many times it was
                // acquired.
                lock.setReferenceCounted(false);
                lock.acquire();
                multicastLock = lock;
                AppLog.d(TAG, "WIFI_MULTICAST_LOCK_ACQUIRED");
            }
        } catch (Exception e) {
            // A failure is only logged; discovery carries on without the lock.
            AppLog.d(TAG, "Cannot acquire WiFi multicast lock", e);
        }
    }
}
