package pos.bralato.licensing;

import android.app.Activity;

import com.app.R;

import functions.DialogFunctions;
import pos.bralato.AppLog;

/**
 * Licence prompts: each check shows why it is blocked and returns false, or returns true at once.
 */
public final class AutonoposLicenseUi {

    private static final String TAG = "AutonoposLicenseUi";

    private AutonoposLicenseUi() {
    }

    public static boolean requireMode(Activity activity, int mode) {
        if (AutonoposLicensePolicy.hasMode(mode)) return true;
        showPrompt(activity, mode);
        return false;
    }

    public static boolean requireFunction(Activity activity, String functionCode) {
        if (AutonoposLicensePolicy.isFunctionAllowed(functionCode)) return true;
        showPrompt(activity, AutonoposLicensePolicy.minimumMode(functionCode));
        return false;
    }

    private static void showPrompt(Activity activity, int mode) {
        AppLog.d(TAG, "LICENSE_BLOCKED mode=" + mode + " current=" + AutonoposLicensePolicy.currentMode()
                + " expired=" + AutonoposLicensePolicy.isCurrentLicenseExpired());
        if (activity == null || activity.isFinishing()) return;
        String message = AutonoposLicensePolicy.isCurrentLicenseExpired()
                ? activity.getString(R.string.autonopos_license_unavailable)
                : activity.getString(R.string.autonopos_license_requires_mode, mode);
        DialogFunctions.InfoDialog(activity, activity.getString(R.string.autonopos_license_title), message);
    }
}
