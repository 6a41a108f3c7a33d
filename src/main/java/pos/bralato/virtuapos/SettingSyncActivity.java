/*
 * Supplies only the preferences XML and title resource read by SettingWorkingActivity; the sync
 * screen inherits every other behaviour unchanged.
 */
package pos.bralato.virtuapos;

import com.app.R;

/**
 * Sync settings (local table sync, its primary terminal, cloud route, sending in the background),
 * on the working screen's code.
 */
public class SettingSyncActivity extends SettingWorkingActivity {

	@Override
	protected int getPreferencesResourceId() {
		return R.xml.setting_sync;
	}

	@Override
	protected int getScreenTitleResourceId() {
		return R.string.setting_sync_title;
	}
}
