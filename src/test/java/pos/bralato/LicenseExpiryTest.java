/*
 * Checks GlobalProcess.showIfExpired, which returns whether the licence in Globals.expireDate has
 * lapsed and runs the entry callback only when the sale screen may open. Dates come from day(),
 * relative to today, and enterSaleScreen() accepts any notice raised before the checks. The
 * Globals licence fields are static, so setUp resets them before each test.
 */
package pos.bralato;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pos.bralato.licensing.AutonoposLicenseUi;

/** Entering the sale screen passes GlobalProcess.showIfExpired with the date the server delivered. */
@RunWith(RobolectricTestRunner.class)
public class LicenseExpiryTest {

    private Activity activity;
    /**
     * Set by the callback passed to showIfExpired, so it records whether the sale screen would
     * have been entered.
     */
    private boolean entered;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Statics left by another test would change the result, so the connected-demo flag and key
        // mode are reset.
        Globals.versionDemoConnected = false;
        Globals.cur_key_mode = 0;
        entered = false;
    }

    /**
     * Today moved by offset days, as yyyy-MM-dd: -1 is yesterday and 0 today. Locale.US keeps the
     * digits ASCII whatever the default locale.
     */
    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    /** Shows the sale screen's licence check and accepts whatever notice it raises. */
    private boolean enterSaleScreen() {
        boolean expired = GlobalProcess.showIfExpired(activity, () -> entered = true);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog notice = ShadowDialog.getLatestDialog();
        // Accepting the notice shows whether accepting alone lets the user in.
        if (notice != null && notice.isShowing()) {
            notice.findViewById(R.id.dialogQuestionPositive).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return expired;
    }

    @Test
    public void expiredDateKeepsSaleScreenClosed() {
        // Yesterday's date counts as expired: the result is true and the callback never runs, even
        // after the notice is accepted.
        Globals.expireDate = day(-1);
        assertTrue(enterSaleScreen());
        assertFalse(entered);
    }

    @Test
    public void expiryDayItselfIsValid() {
        // Today's date is still valid, so the expiry day itself is included.
        Globals.expireDate = day(0);
        assertFalse(enterSaleScreen());
        assertTrue(entered);
    }

    @Test
    public void connectedDemoIsNotAskedAndBaseBuildHasNoModeLimit() {
        // With a connected demo the date is not checked, even 30 days past: the callback runs and
        // no dialog is created.
        Globals.versionDemoConnected = true;
        Globals.expireDate = day(-30);
        GlobalProcess.showIfExpired(activity, () -> entered = true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entered);
        assertNull(ShadowDialog.getLatestDialog());
        // Mode 0 from the server: the base build closes sales all the same.
        assertTrue(AutonoposLicenseUi.requireMode(activity, 1));
    }
}
