/*
 * Checks the 'Sincronizar datos' button on MainActivity. While the setup is unfinished, each tap
 * must show the not-configured message and never the sync dialog. When it is done, answering
 * 'Cancelar' must close the sync dialog. shows and dialogShows search every dialog Robolectric has
 * recorded for a TextView with the exact text, counting only dialogs still on screen.
 * Globals.virtuaPosConfigured is a shared static, so each test sets it first.
 */
package pos.bralato.virtuapos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pos.bralato.Globals;

/** 'Sincronizar datos' refused before the setup leaves no sync dialog behind, and a second tap asks again. */
@RunWith(RobolectricTestRunner.class)
public class ManualSyncRefusedTest {

    /**
     * Depth-first walk of the view tree; equality is exact, and since Button extends TextView,
     * button labels match as well.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static boolean dialogShows(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in ShadowDialog's list, so isShowing keeps them from
            // counting.
            if (dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text)) return true;
        }
        return false;
    }

    @Test
    public void aSyncRefusedBeforeTheSetupClosesItsDialog() {
        Globals.virtuaPosConfigured = false;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity start = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        String syncTitle = start.getString(R.string.manual_sync_title);
        String notConfigured = start.getString(R.string.virtuapos_not_configured);

        // Two rounds prove the refusal repeats: the second tap must ask again after the first
        // answer was dismissed, with no sync dialog left behind.
        for (int tap = 0; tap < 2; tap++) {
            // Clearing every shown dialog first, startup ones included, means only dialogs from
            // this tap are found.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
            start.findViewById(R.id.buttonSincronizeTpv).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(dialogShows(notConfigured));
            assertFalse(dialogShows(syncTitle));
        }
        controller.pause().stop().destroy();
    }

    /** 'Cancelar' to the question closes the sync dialog; the answer is given from the question's own loop. */
    @Test
    public void aSyncAnsweredCancelarClosesItsDialog() {
        Globals.virtuaPosConfigured = true;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity start = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        String syncTitle = start.getString(R.string.manual_sync_title);

        // Queued before the tap so it runs while the looper is processing with the question on
        // screen; getLatestDialog is only read then, so it picks up the question dialog rather
        // than whatever was shown before.
        new Handler(Looper.getMainLooper()).post(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialogQuestionNegative).performClick());
        start.findViewById(R.id.buttonSincronizeTpv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialogShows(syncTitle));
        // Put back so later tests in the same process start from an unfinished setup.
        Globals.virtuaPosConfigured = false;
        controller.pause().stop().destroy();
    }
}
