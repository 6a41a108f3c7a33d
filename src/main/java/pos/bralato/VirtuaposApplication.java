/*
 * Application class that at startup initializes the salon image cache, locale, diagnostic log and
 * USB ESC/POS printer, and calls HttpsTrustBootstrap.install. It reapplies the locale when each
 * activity is created or resumed and on configuration changes. It keeps the last resumed activity
 * in a weak reference so static helpers can read or finish it.
 */
package pos.bralato;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;

import com.app.BuildConfig;

import controles.TouchModalTheme;

import java.lang.ref.WeakReference;

import pos.bralato.improuter.UsbEscPosPrinter;
import pos.bralato.tablelayout.SalonImageCache;
import pos.bralato.testcontrol.TestControlServer;
import pos.bralato.testcontrol.TestGuideOverlay;

public class VirtuaposApplication extends Application {
    /**
     * volatile makes a new reference visible to readers on other threads, and the weak reference
     * lets a finished activity be garbage-collected.
     */
    private static volatile WeakReference<Activity> foregroundActivity =
            new WeakReference<>(null);

    @Override
    public void onCreate() {
        super.onCreate();
        SalonImageCache.initialize(this);
        AppLocaleManager.apply(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                AppLocaleManager.apply(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                AppLocaleManager.apply(activity);
                // Set only on resume and never cleared on pause or destroy, so it can still point
                // to an activity that has left the foreground.
                foregroundActivity = new WeakReference<>(activity);
                TestGuideOverlay.onActivityResumed(activity);
                TouchModalTheme.schedule(activity);
                // Debug builds only: the loopback test-control server follows the resumed activity.
                if (BuildConfig.DEBUG) {
                    TestControlServer.start(activity, TestControlServer.DEFAULT_PORT);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                TestGuideOverlay.onActivityDestroyed(activity);
            }
        });
        // These initializers run after the lifecycle callbacks are registered.
        DiagnosticLog.initialize(this);
        UsbEscPosPrinter.initialize(this);
        HttpsTrustBootstrap.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLocaleManager.apply(this);
    }

    /**
     * Nombre simple de la activity en primer plano, o cadena vacía si no hay ninguna.
     */
    public static String foregroundActivityNameForTest() {
        Activity a = foregroundActivity.get();
        return (a == null) ? "" : a.getClass().getSimpleName();
    }

    public static Activity foregroundActivityForTest() {
        return foregroundActivity();
    }

    public static Activity foregroundActivity() {
        return foregroundActivity.get();
    }

    /**
     * Finishes the tracked activity unless it is null, already finishing, or one of the three
     * named main screens. Returns whether finish() was called.
     */
    public static boolean closeForegroundAuxiliaryForTest() {
        Activity a = foregroundActivity.get();
        if (a == null || a.isFinishing()) return false;
        String name = a.getClass().getSimpleName();
        if ("MainSellScreen".equals(name) || "MainActivity".equals(name)
                || "SplashActivity".equals(name)) return false;
        a.finish();
        return true;
    }
}
