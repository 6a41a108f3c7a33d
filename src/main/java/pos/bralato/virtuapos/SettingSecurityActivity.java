/*
 * Shows the preference screen from the setting_security resource, with support for searching its
 * preferences.
 */
package pos.bralato.virtuapos;

import com.app.R;

import android.os.Bundle;

public class SettingSecurityActivity extends SearchablePreferenceActivity {

    public SettingSecurityActivity() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSearchablePreferencesFromResource(R.xml.setting_security);
    }
}
