/*
 * Starts an external payment app and queues a request for it through MessengerService. Each public
 * method checks that the package is installed and enabled, showing a toast if not. It then
 * launches the app with extras naming this package and the service class, and sets a handshake
 * listener that sends the request once the payment app binds and handshakes. The Context is static
 * and is set only by the constructor, so one instance must be created before any static method is
 * called.
 */
package pos.bralato.virtuapos;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import pos.bralato.Globals;
import pos.bralato.comercia.PaymentDataRequest;

import org.json.JSONException;

import java.util.List;

public class SoftposAppLoader {

    private static String TAG = SoftposAppLoader.class.getSimpleName();

    /**
     * Shared by every static method; it is null until the constructor runs.
     */
    private static Context context;

    /**
     * Used both for the launch intent and for the installed and enabled checks.
     */
    static String packageName = "com.comercia.app";

    static String appName = "Smartphone TPV";


    public SoftposAppLoader(Context con) {
        context = con;
    }

    public static void getPayment(PaymentDataRequest pp) {
        if (isAppInstalledAndEnabled()) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                launchApp(intent);
                // The listener runs on MessengerService's handler thread, so new Handler() binds
                // to that looper. post therefore sends the request only after the current
                // handshake message finishes. startActivity returns before the payment app runs,
                // so the listener is set before the handshake can arrive.
                MessengerService.setHandshake(() -> new Handler().post(() -> {
                    try {
                        Globals.cgp_operation = "payment";
                        MessengerService.sendPayment(pp);
                    } catch (RemoteException | JSONException e) {
                        e.printStackTrace();
                    }
                }));
            }
            // Logs even when no launch intent exists and nothing was sent.
            Log.i(TAG, "getPayment");
        }
    }

    /**
     * Goes through sendPayment like getPayment; only the cgp_operation label differs, and the
     * transaction type inside pp decides what the payment app does.
     */
    public static void getDirectRefund(PaymentDataRequest pp) {
        if (isAppInstalledAndEnabled()) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                launchApp(intent);
                MessengerService.setHandshake(() -> new Handler().post(() -> {
                    try {
                        Globals.cgp_operation = "direct_refund";
                        MessengerService.sendPayment(pp);
                    } catch (RemoteException | JSONException e) {
                        e.printStackTrace();
                    }
                }));
            }
            Log.i(TAG, "getDirectRefund");
        }
    }

    /**
     * Same launch-and-handshake sequence, but it sends only the register credentials.
     */
    public static void getOnlyRegister(PaymentDataRequest pp) {
        if (isAppInstalledAndEnabled()) {
            Log.i(TAG, "com.example.soportesmart 1º condicional IF ********");
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                launchApp(intent);
                MessengerService.setHandshake(() -> new Handler().post(() -> {
                    try {
                        Globals.cgp_operation = "registering";
                        MessengerService.onlyRegister(pp);
                    } catch (RemoteException | JSONException e) {
                        e.printStackTrace();
                    }
                }));
            }
        }
    }

    /**
     * Checks installation before enabled state, so the user sees a toast naming whichever
     * condition failed first.
     */
    private static boolean isAppInstalledAndEnabled() {
        boolean isAppInstalled = isAppInstalled();
        if (isAppInstalled) {
            boolean isAppEnabled = isAppEnabled();
            if (isAppEnabled) {
                return true;
            } else {
                Toast.makeText(context, appName + " app no esta activada." , Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            Toast.makeText(context, appName + " app no instalada", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Scans every installed package and compares names without regard to case.
     */
    private static boolean isAppInstalled() {
        boolean installed = false;
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            if (p.packageName.equalsIgnoreCase(packageName)) {
                installed = true;
                break;
            }
        }
        return installed;
    }

    /**
     * Any lookup failure, such as the package being absent, is caught and reported as not enabled.
     */
    private static boolean isAppEnabled() {
        boolean enabled = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            enabled = applicationInfo.enabled;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enabled;
    }

    private static void launchApp(Intent intent) {
        // NEW_TASK allows starting an activity from a non-Activity context, and CLEAR_TASK starts
        // the payment app in a fresh task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // These extras tell the payment app which package and service class to bind to for the
        // Messenger exchange.
        intent.putExtra("app2appPackageName", context.getPackageName());
        intent.putExtra("app2appMessengerServiceClassPath", MessengerService.class.getCanonicalName());
        context.startActivity(intent);
    }

    /**
     * Does the installed and enabled checks inline, with its own toasts. It does not set
     * Globals.cgp_operation, so the earlier value stays.
     */
    public static void getLastTxn(PaymentDataRequest pp) {
        if (isAppInstalled()) {
            if (isAppEnabled()) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    launchApp(intent);
                    MessengerService.setHandshake(() -> new Handler().post(() -> {
                        try {
                            MessengerService.getLastTrx(pp);
                        } catch (RemoteException | JSONException e) {
                            e.printStackTrace();
                        }
                    }));
                }
            } else {
                Toast.makeText(context, appName + " app is not enabled.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, appName + " app is not installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same checks and sequence as getLastTxn, sending the list request once the handshake arrives.
     */
    public static void goToList(PaymentDataRequest pp) {
        if (isAppInstalled()) {
            if (isAppEnabled()) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    launchApp(intent);
                    MessengerService.setHandshake(() -> new Handler().post(() -> {
                        try {
                            MessengerService.gotoList(pp);
                        } catch (RemoteException | JSONException e) {
                            e.printStackTrace();
                        }
                    }));
                }
            } else {
                Toast.makeText(context, appName + " app is not enabled.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, appName + " app is not installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same sequence again, sending the settlement request.
     */
    public static void gotoManuelSettlement(PaymentDataRequest pp) {
        if (isAppInstalled()) {
            if (isAppEnabled()) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    launchApp(intent);
                    MessengerService.setHandshake(() -> new Handler().post(() -> {
                        try {
                            MessengerService.gotoManuelSettlement(pp);
                        } catch (RemoteException | JSONException e) {
                            e.printStackTrace();
                        }
                    }));
                }
            } else {
                Toast.makeText(context, appName + " app is not enabled.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, appName + " app is not installed.", Toast.LENGTH_SHORT).show();
        }
    }

}
