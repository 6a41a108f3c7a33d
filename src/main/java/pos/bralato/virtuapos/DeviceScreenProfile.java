/*
 * Derives layout hints from device identity. Terminals recognized by substrings of upper-cased
 * Build fields, or by an installed package, always count as small vertical screens. Every other
 * device is classified by smallestScreenWidthDp against 600. For those devices, prefersHorizontal
 * and isSmallScreen always give opposite answers.
 */
package pos.bralato.virtuapos;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * Centralized UI capability checks for terminals whose screen profile is known
 * from the hardware family.
 */
final class DeviceScreenProfile {
    /**
     * Threshold in dp: 599 counts as small, 600 or more prefers horizontal.
     */
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    private static final String DOJO_PACKAGE = "com.dojo.taponpocket";

    private DeviceScreenProfile() {}

    static boolean prefersHorizontal(Context context) {
        if (isKnownVerticalTerminal(context)) {
            return false;
        }
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP;
    }

    static boolean isSmallScreen(Context context) {
        if (isKnownVerticalTerminal(context)) {
            return true;
        }
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp < TABLET_SMALLEST_WIDTH_DP;
    }

    static boolean isKnownVerticalTerminal(Context context) {
        String identity = deviceIdentity();
        // Matches against the joined identity string, so a hit in any one Build field is enough.
        return identity.contains("CM35")
                || identity.contains("CM36")
                || isDojoTerminal(context);
    }

    static boolean isDojoTerminal(Context context) {
        String identity = deviceIdentity();
        return identity.contains("WM18PPV2")
                || identity.contains("MP5")
                || identity.contains("DOJO")
                || isPackageInstalled(context, DOJO_PACKAGE);
    }

    /**
     * Build fields are joined with spaces, and null fields become empty strings.
     */
    private static String deviceIdentity() {
        return normalize(Build.MODEL) + " "
                + normalize(Build.DEVICE) + " "
                + normalize(Build.PRODUCT) + " "
                + normalize(Build.MANUFACTURER) + " "
                + normalize(Build.BRAND);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Existence check only: NameNotFoundException means the package is not installed.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException error) {
            return false;
        }
    }
}
