/*
 * Overrides the two resource hooks of SettingWorkingActivity; loading and all other behaviour of
 * the screen come from that parent.
 */
package pos.bralato.virtuapos;

import com.app.R;

/**
 * General TPV settings (connection, tables, waiters, closing sales), on the working screen's code.
 */
public class SettingGlobalActivity extends SettingWorkingActivity {

	@Override
	protected int getPreferencesResourceId() {
		return R.xml.setting_global;
	}

	@Override
	protected int getScreenTitleResourceId() {
		return R.string.setting_global_title;
	}
}
