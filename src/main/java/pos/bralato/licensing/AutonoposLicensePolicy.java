package pos.bralato.licensing;

import com.app.BuildConfig;

import pos.bralato.Globals;

/**
 * Licence state as the server delivered it (Globals.expireDate, Globals.cur_key_mode) and the
 * build flavour. Modes are ordered: 0 demo, 1 sales (Lite: at most 10 tables), 2 salons, table
 * rates and local table sync, 3 ImpRouter command printing. Mode limits belong to the Autonopos
 * builds; the expiry date applies to every build (GlobalProcess.showIfExpired).
 */
public final class AutonoposLicensePolicy {

    /** Table limit of a Lite licence, the number the Lite messages name. */
    private static final int LITE_MAX_TABLES = 10;
    private static final int LITE_MODE = 1;
    private static final int DEFAULT_MAX_TABLES = 999;

    private AutonoposLicensePolicy() {
    }

    public static boolean isAutonoposBuild() {
        return BuildConfig.FLAVOR.startsWith("autonopos");
    }

    public static boolean isZenturaBuild() {
        return BuildConfig.FLAVOR.startsWith("zentura");
    }

    /** The mode the server delivered; nothing delivered is mode 0. */
    public static int currentMode() {
        return Globals.cur_key_mode == null ? 0 : Globals.cur_key_mode;
    }

    /** Valid through its expiry day (Globals.isLicenseExpired); a permanent Lite never expires. */
    public static boolean isCurrentLicenseExpired() {
        return !isPermanentLite() && Globals.isLicenseExpired(Globals.expireDate);
    }

    /** Only Autonopos builds limit by mode: there an expired licence holds no mode above 0. */
    public static boolean hasMode(int mode) {
        if (mode <= 0 || !isAutonoposBuild()) return true;
        return !isCurrentLicenseExpired() && currentMode() >= mode;
    }

    public static boolean isFunctionAllowed(int mode) {
        return hasMode(mode);
    }

    public static boolean isFunctionAllowed(String functionCode) {
        return hasMode(minimumMode(functionCode));
    }

    /**
     * Every sale-screen function works on a sale, which needs mode 1; the actions that need more
     * (salons, rates, cloud documents) ask for their own mode when they run.
     */
    public static int minimumMode(String functionCode) {
        return functionCode == null || functionCode.trim().isEmpty() ? 0 : 1;
    }

    public static boolean isLite() {
        return isAutonoposBuild() && currentMode() == LITE_MODE;
    }

    /** A Lite licence that the server delivered with no expiry date. */
    public static boolean isPermanentLite() {
        return isLite() && (Globals.expireDate == null || Globals.expireDate.trim().isEmpty());
    }

    public static int effectiveMaxTableNumber(Integer configuredMax) {
        int configured = configuredMax == null ? DEFAULT_MAX_TABLES : configuredMax;
        return isLite() ? Math.min(configured, LITE_MAX_TABLES) : configured;
    }

    /** True only where the configuration allows the table and the Lite limit refuses it. */
    public static boolean isTableNumberBlockedByLite(int tableNumber, Integer configuredMax) {
        int configured = configuredMax == null ? DEFAULT_MAX_TABLES : configuredMax;
        int effective = effectiveMaxTableNumber(configuredMax);
        return effective < configured && tableNumber > effective;
    }
}
