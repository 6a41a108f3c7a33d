/*
 * Stands in, under Robolectric, for another app that talks back to the app through a bound
 * Messenger service. handOver checks the launch extras, creates and binds the named service of the
 * app, builds a messenger on the main looper that prints whatever the service sends, and sends
 * message 0. reply later sends message 2 over that same binding. The static fields keep the
 * binding between calls, so reply has an effect only after a successful handOver.
 */
package pos.bralato.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.TreeSet;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The part of another app on the device that talks to the app through a service of the app
 * rather than an activity result (the CGP softPOS app, com.comercia.app, and the app's own
 * MessengerService): each app made present gets a launcher activity, so that the app can start it
 * by its launch intent. When the app starts another app with the extras "app2appPackageName" and
 * "app2appMessengerServiceClassPath", the other app binds that service of the app (created once,
 * as Android keeps a service) and says hello (message 0, its own messenger as replyTo); what the
 * app's service sends it back (message 1: the handshake, then the payment or register request) is
 * printed. Command "reply TEXT" sends, as the other app, its answer: message 2 with
 * "appResponse"=TEXT (the app reads a JSON such as {"transactionStatus":"success","amount":"200"}).
 */
final class HostApps {
    /**
     * Kept across calls so that a later handOver naming the same service class reuses the created
     * instance rather than creating the service again.
     */
    private static ServiceController<? extends Service> service;
    private static Messenger appService;
    private static Messenger otherApp;
    private static String otherAppName = "";

    private HostApps() {
    }

    /** Gives a present app a launcher activity, as an installed app has. */
    static void addLauncher(Application app, String packageName) {
        ComponentName launcher = new ComponentName(packageName, packageName + ".LauncherActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** The app started another app: if it names a service of the app to talk through, the other app binds it. */
    static void handOver(Application app, Intent intent) {
        String caller = intent.getStringExtra("app2appPackageName");
        String serviceClass = intent.getStringExtra("app2appMessengerServiceClassPath");
        // Only a launch whose caller extra equals this app's own package is bound. A missing extra
        // or another caller returns here and leaves any earlier binding in place.
        if (caller == null || serviceClass == null || !caller.equals(app.getPackageName())) return;
        // With no component, String.valueOf turns a null package into the text "null" instead of
        // throwing.
        otherAppName = intent.getComponent() != null ? intent.getComponent().getPackageName() : String.valueOf(intent.getPackage());
        Intent bind = new Intent().setClassName(caller, serviceClass);
        try {
            // Compares exact classes. Two handOvers naming the same class create the service once,
            // while a different class replaces both the controller and the messenger.
            if (service == null || service.get().getClass() != Class.forName(serviceClass)) {
                service = Robolectric.buildService(Class.forName(serviceClass).asSubclass(Service.class), bind).create();
                IBinder binder = service.get().onBind(bind);
                appService = new Messenger(binder);
            }
        } catch (ClassNotFoundException e) {
            System.out.println("host: " + otherAppName + " cannot bind " + serviceClass + ": " + e);
            return;
        }
        // Replaced on every handOver, so a service still holding an older replyTo sends to a
        // messenger that is no longer current. Returning true marks each message as handled.
        otherApp = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            System.out.println("host: " + otherAppName + " receives message " + message.what + ": " + describe(message.getData())
                    + "  (answer with: reply TEXT)");
            return true;
        }));
        System.out.println("host: " + otherAppName + " binds " + serviceClass + " and says hello (message 0)");
        send(Message.obtain(null, 0));
    }

    /** The other app's answer through the bound service: message 2 with "appResponse". */
    static boolean reply(String text) {
        if (appService == null) {
            System.out.println("host: no other app is bound to a service of the app");
            // Returns true even when nothing is bound, so the result never reports a failure to
            // the caller.
            return true;
        }
        Message message = Message.obtain(null, 2);
        Bundle data = new Bundle();
        data.putString("appResponse", text);
        message.setData(data);
        System.out.println("host: " + otherAppName + " sends message 2: appResponse=" + text);
        send(message);
        return true;
    }

    private static void send(Message message) {
        // Every outgoing message carries the other app's messenger, which is what lets the service
        // answer it.
        message.replyTo = otherApp;
        try {
            appService.send(message);
        } catch (RemoteException e) {
            System.out.println("host: " + otherAppName + " cannot send to the app's service: " + e);
        }
    }

    private static String describe(Bundle data) {
        StringBuilder out = new StringBuilder("{");
        // A TreeSet sorts the keys, so the printed order is stable. For example, keys b and a
        // print as "{ a=… b=… }".
        for (String key : new TreeSet<>(data.keySet())) {
            out.append(' ').append(key).append('=').append(data.get(key));
        }
        return out.append(" }").toString();
    }
}
