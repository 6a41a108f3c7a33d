/*
 * Opens the configuration menu the way MainActivity does, with a password prompt guarding
 * showConfigurationDialog. It runs on a bare activity whose preferences hold the password 1234 and
 * cloud mode. openMenu types the password and returns the menu dialog. openScreen taps a menu
 * button, checks that the recorded intent names the expected class, and builds that screen from
 * it. One test checks each settings screen carries a known preference; the other edits the rows ×
 * columns grid and checks loadPreferences reads back 5 and 6.
 */
package pos.bralato.virtuapos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.app.R;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import pos.bralato.Prefs;

/** The configuration menu, behind its password, opens each settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    private Activity activity;

    @Before
    public void setUp() {
        // A plain activity is host enough: Robolectric records the dialogs it shows and the
        // intents it starts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Prefs.get(activity).edit()
                .putString("prefClaveAcceso", "1234")
                .putBoolean("versionCloudConnected", true)
                .commit();
        // Globals is loaded only after the commit, so it sees the password and the cloud flag.
        Globals.loadPreferences(activity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the menu as MainActivity does, typing the configured password. */
    private Dialog openMenu() {
        GlobalProcess.requestPasswordAndExecute(activity,
                () -> GlobalProcess.showConfigurationDialog(activity, null));
        // Right after the request the latest dialog is the password prompt; after confirm and idle
        // it is the menu.
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.input_password)).setText("1234");
        password.findViewById(R.id.btn_confirm).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T openScreen(Dialog menu, int buttonId, Class<T> screen) {
        menu.findViewById(buttonId).performClick();
        // Robolectric only records the intent, it does not launch anything; getNextStartedActivity
        // takes it off the queue, so each call sees the intent of its own tap.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Building from the recorded intent hands the screen whatever extras the menu put in it.
        T opened = Robolectric.buildActivity(screen, started).setup().get();
        idle();
        return opened;
    }

    @Test
    public void eachSettingsScreenOpensFromTheMenu() {
        // One menu dialog serves all six taps in turn.
        Dialog menu = openMenu();
        assertNotNull(openScreen(menu, R.id.buttonConfigTpv, SettingGlobalActivity.class)
                .findPreference("Opcion_Maximo_Numero_mesa"));
        assertNotNull(openScreen(menu, R.id.buttonConfigScreen, SettingScreenActivity.class)
                .findPreference("preferencias_font_size"));
        assertNotNull(openScreen(menu, R.id.buttonConfigWorking, SettingWorkingActivity.class)
                .findPreference("preferencesCashlessManager"));
        assertNotNull(openScreen(menu, R.id.buttonConfigSync, SettingSyncActivity.class)
                .findPreference("preference_sync_local_tables"));
        assertNotNull(openScreen(menu, R.id.buttonConfigPrinting, SettingPrintingActivity.class)
                .findPreference("preferencesWhereToPrint"));
        assertNotNull(openScreen(menu, R.id.buttonConfigSecurity, SettingSecurityActivity.class)
                .findPreference("supervisorPassword"));
    }

    @Test
    public void gridChangedOnScreenSettingsIsWhatLoadPreferencesReads() {
        PreferenceActivity screen = openScreen(openMenu(), R.id.buttonConfigScreen, SettingScreenActivity.class);
        // Tapping the rows item opens the paired rows x columns editor.
        Preference rows = screen.findPreference("botoneraItemsRows");
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The row is found by matching the Preference instance in the adapter, so its list
            // position need not be known; performItemClick is given a null view.
            if (adapter.getItem(i) == rows) list.performItemClick(null, i, i);
        }
        // The editor is whichever dialog opened last, that is, the one the row click showed.
        View editor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        setField(editor, screen.getString(R.string.modal_rows), "5");
        setField(editor, screen.getString(R.string.modal_columns), "6");
        ArrayList<View> accept = new ArrayList<>();
        editor.findViewsWithText(accept, screen.getString(R.string.modal_accept), View.FIND_VIEWS_WITH_TEXT);
        accept.get(0).performClick();

        // Reloading from the activity's preferences proves the editor wrote the keys
        // loadPreferences reads.
        Globals.loadPreferences(activity);
        assertEquals(5, Globals.botoneraItemsRows);
        assertEquals(6, Globals.botoneraItemsCols);
    }

    /**
     * Fills the first view whose content description matches, cast to EditText; with no match,
     * get(0) throws and fails the test.
     */
    private static void setField(View root, String description, String value) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches when the description contains the text, ignoring case, not
        // only on exact equality.
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((EditText) found.get(0)).setText(value);
    }
}
