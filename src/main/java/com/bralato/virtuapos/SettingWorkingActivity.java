/*
 * Shows the preference screen from the setting_working XML resource, with no behaviour added to
 * PreferenceActivity.
 */
package com.bralato.virtuapos;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingWorkingActivity extends PreferenceActivity {

    public SettingWorkingActivity() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_working);
    }

}
