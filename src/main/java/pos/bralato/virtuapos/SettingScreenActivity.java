/*
 * Settings screen for font sizes and button-grid rows and columns. It loads searchable preferences
 * and makes each listed EditTextPreference title show its current value. Titles refresh once on
 * create and again on every shared-preference change. The listener is registered in onResume and
 * removed in onPause, so changes made while the screen is in the background are picked up the next
 * time onCreate or a change refreshes the titles.
 */
package pos.bralato.virtuapos;

import com.app.R;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.util.Log;

public class SettingScreenActivity extends SearchablePreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static String TAG = "SettingScreenActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addSearchablePreferencesFromResource(R.xml.setting_screen);

        // Runs after the preferences are added; before that, findPreference would return null and
        // no title would change.
        refreshAllTitles();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Paired with the unregister in onPause, so this activity only listens while it is in the
        // foreground.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "onSharedPreferenceChanged");
        // Refreshes every title, not just the one for the changed key, so the key argument is not
        // used.
        refreshAllTitles();
    }

    /**
     * The cast means a preference with this key must be an EditTextPreference, or a
     * ClassCastException is thrown; a key missing from the loaded screen is skipped.
     */
    private void updatePreferenceTitle(String key, int baseStringId) {
        EditTextPreference pref = (EditTextPreference) findPreference(key);
        if (pref != null) {
            String value = pref.getText();
            if (value == null) {
                // An unset value shows as "0"; for example, base title T with no stored text
                // becomes "T (0)", and with stored "18" becomes "T (18)".
                value = "0";
            }
            pref.setTitle(getString(baseStringId) + " (" + value + ")");
        }
    }

    /**
     * Keys not listed here keep their plain titles.
     */
    private void refreshAllTitles() {
        updatePreferenceTitle("preferencias_font_size", R.string.ItemFontSizeTitle);
        updatePreferenceTitle("preferencias_buttons_font_size", R.string.FunctionFontSizeTitle);
        updatePreferenceTitle("botoneraItemsCols", R.string.botoneraItemsColsTitle);
        updatePreferenceTitle("botoneraItemsRows", R.string.botoneraItemsRowsTitle);
        updatePreferenceTitle("botoneraAdditivesRows", R.string.botoneraAdditivesRowsTitle);
        updatePreferenceTitle("botoneraAdditivesCols", R.string.botoneraAdditivesColsTitle);
        updatePreferenceTitle("botoneraAdditivesObligedRows", R.string.botoneraAdditivesObligedRowsTitle);
        updatePreferenceTitle("botoneraAdditivesObligedCols", R.string.botoneraAdditivesObligedColsTitle);
        updatePreferenceTitle("botoneraTYCCols", R.string.botoneraTYCColsTitle);
        updatePreferenceTitle("botoneraTYCRows", R.string.botoneraTYCRowsTitle);
        updatePreferenceTitle("botoneraFunctionsCols", R.string.botoneraFunctionsColsTitle);
        updatePreferenceTitle("botoneraFunctionsRows", R.string.botoneraFunctionsRowsTitle);
        updatePreferenceTitle("botoneraWaitersCols", R.string.botoneraWaitersColsTitle);
        updatePreferenceTitle("botoneraWaitersRows", R.string.botoneraWaitersRowsTitle);
        updatePreferenceTitle("botoneraSalonsRows", R.string.botoneraSalonsRowsTitle);
        updatePreferenceTitle("botoneraSalonsCols", R.string.botoneraSalonsColsTitle);
    }
}
