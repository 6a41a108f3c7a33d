package pos.bralato.virtuapos;

import com.app.R;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingSecurityActivity extends PreferenceActivity {

    public SettingSecurityActivity() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_security);
    }
}
