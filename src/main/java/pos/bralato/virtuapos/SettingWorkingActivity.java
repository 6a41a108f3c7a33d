/*
 * Runs the working-settings preference screen. onCreate inflates the XML preferences, looks up the
 * ones it manages by key, and attaches listeners that validate each new value, copy it into static
 * fields on Globals, and refresh the preferences that depend on it. onResume reloads Globals from
 * storage, reapplies every dependent enabled, checked, summary and visibility state, and registers
 * a listener for local-primary demotion that onPause removes. Local table sync, the primary flag
 * and the cloud route form a chain in which each step needs the one before it, and all of them
 * need a cloud-connected version and license mode 2. The chosen printing destination decides which
 * printer preferences are shown, by adding them to or removing them from one category. Network
 * printer search and test run through helper classes whose callbacks post their results back to
 * the UI thread.
 */
package pos.bralato.virtuapos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.R;

import functions.DialogFunctions;
import functions.Functions;

import java.util.Locale;

import pos.bralato.AppLog;
import pos.bralato.DeletePermissionManager;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import pos.bralato.Prefs;
import pos.bralato.improuter.ImpRouterLocalDocumentManager;
import pos.bralato.improuter.ImpRouterManager;
import pos.bralato.improuter.ImpRouterRemotePrintTest;
import pos.bralato.improuter.NetworkPrinterDiscovery;
import pos.bralato.licensing.AutonoposLicensePolicy;
import pos.bralato.licensing.AutonoposLicenseUi;
import pos.bralato.localsync.LocalCloudProxyManager;
import pos.bralato.localsync.TableLocalSyncManager;

/**
 * Preference screen whose XML resource and title come from the two protected methods at the end,
 * so a subclass can override them and reuse all of the listener wiring below.
 */
public class SettingWorkingActivity extends SearchablePreferenceActivity {

	private static final String TAG = "SettingWorkingActivity";
	/**
	 * Each preference reference is looked up once in onCreate by key and stays null when the
	 * loaded XML lacks that key, which is why every use below is guarded by a null check.
	 */
	private CheckBoxPreference localTablesSyncPreference;
	private CheckBoxPreference localTablesPrimaryPreference;
	private ListPreference cloudRoutePreference;
	private CheckBoxPreference impRouterSendCashDrawerPreference;
	private ListPreference cashlessManagerPreference;
	private ListPreference cashlessNfcManagerPreference;
	private ListPreference cashlessInsufficientBalancePreference;
	private CheckBoxPreference cashlessUseQrPreference;
	private CheckBoxPreference cashlessUseNfcPreference;
	private ListPreference howToPrintPreference;
	private ListPreference whereToPrintPreference;
	/**
	 * Parent category that setPrintingPreferenceVisible adds preferences to and removes them from;
	 * when it is null, every visibility change is skipped.
	 */
	private PreferenceCategory printingDestinationCategory;
	private ListPreference localDocumentPrinterPreference;
	private CheckBoxPreference allowScreenDestinationPreference;
	private Preference networkPrinterSearchPreference;
	private EditTextPreference networkPrinterIpPreference;
	private EditTextPreference networkPrinterPortPreference;
	private Preference networkPrinterTestPreference;
	/**
	 * Registered with TableLocalSyncManager only between onResume and onPause. The callback posts
	 * its work with runOnUiThread, so the preference updates and the dialog run on the UI thread
	 * whichever thread the sync manager calls it from.
	 */
	private final TableLocalSyncManager.LocalPrimaryStateListener
			tableSyncLocalPrimaryStateListener = new TableLocalSyncManager
					.LocalPrimaryStateListener() {
		@Override
		public void onLocalPrimaryDemoted(
				final String logs,
				String storageCode,
				String storageMessage,
				String storageTips) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Globals is reloaded from storage first, so the state update that follows
					// reflects whatever the sync manager has persisted, not the values cached
					// before the demotion.
					Globals.loadPreferences(SettingWorkingActivity.this);
					updateLocalTablesSyncPreferenceState();
					// The dialog is skipped while the activity is finishing. The log text from the
					// sync manager becomes its message, with a single accept button and no
					// callbacks.
					if (!isFinishing()) {
						DialogFunctions.askQuestionWithCallback(
								SettingWorkingActivity.this,
								getString(
										R.string
												.local_table_sync_primary_demoted_title),
								logs,
								"Aceptar",
								"",
								null,
								null);
					}
				}
			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setTitle(getScreenTitleResourceId());
		// Runs before the XML is inflated, so any values it rewrites in Prefs are already in place
		// when the preferences bind to storage.
		DeletePermissionManager.migrateLegacyPreferences(
				Prefs.get(this));
		addSearchablePreferencesFromResource(
				getPreferencesResourceId());

		localTablesSyncPreference = (CheckBoxPreference) findPreference(
				"preference_sync_local_tables");
		localTablesPrimaryPreference = (CheckBoxPreference) findPreference(
				"preference_sync_local_tables_primary");
		cloudRoutePreference = (ListPreference) findPreference(
				"preference_cloud_route");
		if (localTablesSyncPreference != null) {
			localTablesSyncPreference.setOnPreferenceChangeListener(
					new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(
								Preference preference,
								Object newValue) {
							// Boolean.TRUE.equals treats a null or non-Boolean value as false, so
							// only a real true counts as enabling.
							boolean enabled =
									Boolean.TRUE.equals(newValue);
							// Only turning sync on is gated, by license mode 2 and a
							// cloud-connected version; returning false rejects the change so the
							// checkbox keeps its old state. Turning it off always reaches the
							// return true below.
							if (enabled && !AutonoposLicenseUi.requireMode(
									SettingWorkingActivity.this,
									2)) {
								return false;
							}
							if (enabled && !Globals.versionCloudConnected) {
								DialogFunctions.showToastLong(
										getApplicationContext(),
										getString(
												R.string.toast_only_cloud_mode));
								return false;
							}
							// The global is written before the follow-up calls because
							// updateLocalTablesSyncPreferenceState reads Globals.sync_local_tables
							// to decide whether the primary option is enabled.
							Globals.sync_local_tables = enabled;
							// Turning sync off also switches off the local primary role in the
							// sync manager, forces the direct cloud route and unchecks the primary
							// box, since both of those options require sync to be on.
							if (!Globals.sync_local_tables) {
								TableLocalSyncManager.setLocalPrimaryEnabled(
										SettingWorkingActivity.this,
										false);
								LocalCloudProxyManager.forceDirectRoute(
										SettingWorkingActivity.this,
										"local_sync_disabled");
								if (localTablesPrimaryPreference
										!= null) {
									localTablesPrimaryPreference
											.setChecked(false);
								}
							}
							if (Globals.sync_local_tables) {
								TableLocalSyncManager.startIfNeeded(
										SettingWorkingActivity.this);
							}
							// Redraws the primary and cloud-route preferences; returning true then
							// lets the framework store the new checkbox value.
							updateLocalTablesSyncPreferenceState();
							return true;
						}
					});
		}
		if (localTablesPrimaryPreference != null) {
			localTablesPrimaryPreference.setOnPreferenceChangeListener(
					new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(
								Preference preference,
								Object newValue) {
							boolean enabled =
									Boolean.TRUE.equals(newValue);
							// Enabling the primary role needs license mode 2, a cloud-connected
							// version and local sync already on. Otherwise a toast explains the
							// requirement and the change is rejected.
							if (enabled && !AutonoposLicenseUi.requireMode(
									SettingWorkingActivity.this,
									2)) {
								return false;
							}
							if (enabled
									&& (!Globals.versionCloudConnected
									|| !Globals.sync_local_tables)) {
								DialogFunctions.showToastLong(
										getApplicationContext(),
										getString(
												R.string
														.toast_enable_local_table_sync_first));
								return false;
							}
							// Every branch sets Globals.sync_local_tables_primary itself and tells
							// the sync manager, then updateLocalTablesSyncPreferenceState redraws
							// the checkbox from the global.
							if (enabled) {
								// A real off-to-on change asks for confirmation first. If the
								// global already says primary, the direct route and the manager
								// state are applied again without a dialog.
								if (!Globals.sync_local_tables_primary) {
									new AlertDialog.Builder(
											SettingWorkingActivity.this)
											.setTitle(
													R.string
															.local_table_sync_primary_enable_title)
											.setMessage(
													R.string
															.local_table_sync_primary_enable_message)
											.setCancelable(false)
											.setPositiveButton(
													android.R.string.ok,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface
																		dialog,
																int which) {
															// On confirm, local table data is cleared, then the
															// global is set, the direct route is forced and the
															// manager is told. After that the screen is redrawn
															// as checked, and the resync dialog starts last.
															TableLocalSyncManager
																	.clearLocalTablesData(
																			SettingWorkingActivity.this,
																			"principal_marcado");
															Globals.sync_local_tables_primary =
																	true;
															LocalCloudProxyManager
																	.forceDirectRoute(
																			SettingWorkingActivity
																					.this,
																			"primary_enabled");
															TableLocalSyncManager
																	.setLocalPrimaryEnabled(
																			SettingWorkingActivity
																					.this,
																			true);
															updateLocalTablesSyncPreferenceState();
															showPrimaryResyncDialog();
														}
													})
											.setNegativeButton(
													android.R.string.cancel,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface
																		dialog,
																int which) {
															// Cancel changes nothing. Redrawing resets the
															// checkbox from the unchanged global, and because
															// the dialog is not cancelable the two buttons are
															// the only way to close it.
															updateLocalTablesSyncPreferenceState();
														}
													})
											.show();
								} else {
									Globals.sync_local_tables_primary =
											true;
									LocalCloudProxyManager.forceDirectRoute(
											SettingWorkingActivity.this,
											"primary_enabled");
									TableLocalSyncManager.setLocalPrimaryEnabled(
											SettingWorkingActivity.this,
											true);
									updateLocalTablesSyncPreferenceState();
								}
							} else {
								// Switching off an active primary also asks for confirmation, and
								// on confirm it clears local table data before dropping the role.
								if (Globals.sync_local_tables_primary) {
									new AlertDialog.Builder(
											SettingWorkingActivity.this)
											.setTitle(
													R.string
															.local_table_sync_primary_disable_title)
											.setMessage(
													R.string
															.local_table_sync_primary_disable_message)
											.setCancelable(false)
											.setPositiveButton(
													android.R.string.ok,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface
																		dialog,
																int which) {
															// clearLocalTablesData returns a count. A return of
															// 0 or more shows the plural message for that count,
															// for example 12 rows gives the plural form with 12,
															// while a negative return shows the clear-error
															// string.
															int deleted =
																	TableLocalSyncManager
																			.clearLocalTablesData(
																					SettingWorkingActivity.this,
																					"principal_desmarcado");
															Globals.sync_local_tables_primary =
																	false;
															TableLocalSyncManager
																	.setLocalPrimaryEnabled(
																			SettingWorkingActivity
																					.this,
																			false);
															updateLocalTablesSyncPreferenceState();
															DialogFunctions.showToastLong(
																	getApplicationContext(),
																	deleted
																			>= 0
																			? getResources().getQuantityString(
																					R.plurals.local_table_database_cleared,
																					deleted,
																					deleted)
																			: getString(
																					R.string
																							.local_table_database_clear_error));
														}
													})
											.setNegativeButton(
													android.R.string.cancel,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface
																		dialog,
																int which) {
															updateLocalTablesSyncPreferenceState();
														}
													})
											.show();
								} else {
									Globals.sync_local_tables_primary =
											false;
									TableLocalSyncManager.setLocalPrimaryEnabled(
											SettingWorkingActivity.this,
											false);
									updateLocalTablesSyncPreferenceState();
								}
							}
							// Always false, so the framework never stores or toggles this checkbox
							// itself; its checked state is set only through
							// updateLocalTablesSyncPreferenceState, whatever the dialogs decide.
							return false;
						}
					});
		}
		if (cloudRoutePreference != null) {
			cloudRoutePreference.setOnPreferenceChangeListener(
					new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(
								Preference preference,
								Object newValue) {
							String route = String.valueOf(newValue);
							// local_primary is refused unless local sync is on and this device is
							// not itself the primary. This is the same rule
							// updateCloudRoutePreferenceState uses to lock the list.
							if ("local_primary"
									.equals(route)
									&& (!Globals.sync_local_tables
									|| Globals
											.sync_local_tables_primary)) {
								DialogFunctions.showToastLong(
										getApplicationContext(),
										R.string
												.preference_cloud_route_primary_required);
								return false;
							}
							// The summary is built from the incoming value because this listener
							// runs before the new value is stored, so getValue would still return
							// the old route.
							cloudRoutePreference.setSummary(
									"local_primary"
											.equals(route)
											? R.string
													.preference_cloud_route_primary
											: R.string
													.preference_cloud_route_direct);
							AppLog.d(
									TAG,
									"LOCAL_CLOUD_ROUTE_SELECTED route="
											+ route);
							return true;
						}
					});
		}

		Preference configureVisorQuickActionsPreference = findPreference("configureVisorQuickActions");
		if(configureVisorQuickActionsPreference != null){
			configureVisorQuickActionsPreference.setOnPreferenceClickListener(preference -> {
				startActivity(new Intent(this, ConfigVisorQuickActionsActivity.class));
				return true;
			});
		}

		Preference optPrintTicketsPreference = findPreference("optPrintTickets");
		if(optPrintTicketsPreference != null){
			// Only copies the checkbox into Globals; returning true lets the framework store it.
			optPrintTicketsPreference.setOnPreferenceChangeListener((preference, newValue) -> {
				Globals.optPrintTickets = Boolean.TRUE.equals(newValue);
				return true;
			});
		}

		Preference optPrintCommandsPreference = findPreference("optPrintCommands");
		if(optPrintCommandsPreference != null){
			optPrintCommandsPreference.setOnPreferenceChangeListener((preference, newValue) -> {
				// Only enabling is gated by the ImpRouterManager license check; disabling always
				// goes through.
				if(Boolean.TRUE.equals(newValue) && !ImpRouterManager.isLicenseModeAllowed()){
					DialogFunctions.showToastLong(
							getApplicationContext(),
							ImpRouterManager.licenseModeMessage());
					return false;
				}
				Globals.optPrintCommands = Boolean.TRUE.equals(newValue);
				return true;
			});
		}

		Preference optImpRouterSplitCommandBlocksPreference = findPreference(
				"optImpRouterSplitCommandBlocks");
		if (optImpRouterSplitCommandBlocksPreference != null) {
			optImpRouterSplitCommandBlocksPreference
					.setOnPreferenceChangeListener(
							new Preference.OnPreferenceChangeListener() {
								@Override
								public boolean onPreferenceChange(
										Preference preference,
										Object newValue) {
									Globals.optImpRouterSplitCommandBlocks =
											Boolean.TRUE.equals(newValue);
									return true;
								}
							});
		}

		impRouterSendCashDrawerPreference =
				(CheckBoxPreference) findPreference(
						"optImpRouterSendCashDrawer");
		if (impRouterSendCashDrawerPreference != null) {
			impRouterSendCashDrawerPreference.setOnPreferenceChangeListener(
					new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(
								Preference preference,
								Object newValue) {
							boolean enabled =
									Boolean.TRUE.equals(newValue);
							// Enabling needs a cloud-connected version. The global is written
							// before updateLocalDocumentPrinterPreference, which reads
							// Globals.optImpRouterSendCashDrawer to decide whether the document
							// printer preference is shown.
							if (enabled && !Globals.versionCloudConnected) {
								DialogFunctions.showToastLong(
										getApplicationContext(),
										getString(
												R.string
														.toast_only_cloud_mode));
								return false;
							}
							Globals.optImpRouterSendCashDrawer = enabled;
							updateLocalDocumentPrinterPreference(null);
							return true;
						}
					});
		}

		Preference configurePrinterDriverPreference = findPreference("configurePrinterDriver");
		if (configurePrinterDriverPreference != null) {
			configurePrinterDriverPreference.setOnPreferenceClickListener(preference -> {
				openPrinterDriverSetup();
				return true;
			});
		}

		Preference ticketCopiesPreference = findPreference("preferencesTicketCopies");
		if(ticketCopiesPreference != null){
			ticketCopiesPreference.setOnPreferenceChangeListener((preference, newValue) -> {
				// Parses the text with 1 passed as the default, then clamps it to 1..5. If the
				// clamped text differs from the input, the clamped value is written to Prefs and
				// into the field, and false is returned so the framework does not store the raw
				// input. For example, "9" becomes "5" and "07" becomes "7", while "3" is stored as
				// typed through return true.
				Integer tickets = Functions.mathIntegerFromString(String.valueOf(newValue), 1);
				tickets = Math.max(1, tickets);
				tickets = Math.min(5, tickets);
				Globals.preferencesTicketCopies = tickets;
				if(!String.valueOf(tickets).equals(String.valueOf(newValue))){
					Prefs.get(SettingWorkingActivity.this)
							.edit()
							.putString("preferencesTicketCopies", String.valueOf(tickets))
							.apply();
					if(preference instanceof EditTextPreference){
						((EditTextPreference) preference).setText(String.valueOf(tickets));
					}
					return false;
				}
				return true;
			});
		}

		howToPrintPreference = (ListPreference) findPreference("preferencesHowToPrint");
		whereToPrintPreference = (ListPreference) findPreference("preferencesWhereToPrint");
		printingDestinationCategory = (PreferenceCategory) findPreference(
				"printingDestinationCategory");
		localDocumentPrinterPreference = (ListPreference) findPreference("improuter_document_printer_id");
		allowScreenDestinationPreference = (CheckBoxPreference)
				findPreference("preferencesAllowScreenPrintDestination");
		networkPrinterSearchPreference = findPreference(
				"preferencesNetworkPrinterSearch");
		networkPrinterIpPreference = (EditTextPreference) findPreference(
				"preferencesNetworkPrinterIp");
		networkPrinterPortPreference = (EditTextPreference) findPreference(
				"preferencesNetworkPrinterPort");
		networkPrinterTestPreference = findPreference(
				"preferencesNetworkPrinterTest");
		// Globals is loaded before the list values are set, so both lists show the stored
		// selection. The configure calls then rebuild their entries, and the where-to-print list
		// may reset a destination that is no longer offered.
		Globals.loadPreferences(this);
		if(howToPrintPreference != null){
			howToPrintPreference.setValue(Globals.preferencesHowToPrint);
		}
		if(whereToPrintPreference != null){
			whereToPrintPreference.setValue(Globals.preferencesWhereToPrint);
		}
		configureHowToPrintPreference();
		configureWhereToPrintPreference();

		if(howToPrintPreference != null){
			howToPrintPreference.setOnPreferenceChangeListener((preference, newValue) -> {
				String selectedValue = String.valueOf(newValue);
				// The value "8" is accepted only when ImpRouterLocalDocumentManager reports a
				// local document format.
				if("8".equals(selectedValue)
						&& !ImpRouterLocalDocumentManager.hasDocumentFormat(SettingWorkingActivity.this)){
					DialogFunctions.showToastLong(
							getApplicationContext(),
							getString(R.string.toast_no_local_document_config));
					return false;
				}
				Globals.preferencesHowToPrint = selectedValue;
				// Both refreshers get null, so they read the destination from the where-to-print
				// list rather than this how-to-print value.
				updateLocalDocumentPrinterPreference(null);
				updateNetworkPrinterPreferencesState(null);
				return true;
			});
		}

		if(whereToPrintPreference != null){
			whereToPrintPreference.setOnPreferenceChangeListener((preference, newValue) -> {
				String selectedValue = String.valueOf(newValue);
				// The value "4" is refused when no totals printers are configured, matching its
				// removal from the list in configureWhereToPrintPreference.
				if("4".equals(selectedValue)
						&& !ImpRouterLocalDocumentManager.hasConfiguredTotalsPrinters()){
					DialogFunctions.showToastLong(
							getApplicationContext(),
							getString(R.string.toast_no_improuter_totals_printers));
					return false;
				}
				Globals.preferencesWhereToPrint = selectedValue;
				// The new value is passed in because the list still holds the old value while this
				// listener runs.
				updateLocalDocumentPrinterPreference(selectedValue);
				updateNetworkPrinterPreferencesState(selectedValue);
				return true;
			});
		}

		if(networkPrinterIpPreference != null){
			networkPrinterIpPreference.setOnPreferenceChangeListener((preference, newValue) -> {
				// The summary falls back to the hint string when the trimmed host is empty. The
				// value stored on return true is the untrimmed input.
				String host = String.valueOf(newValue).trim();
				networkPrinterIpPreference
						.setSummary(host.equals("") ? getString(R.string.network_printer_ip_summary) : host);
				return true;
			});
		}

		if(networkPrinterPortPreference != null){
			networkPrinterPortPreference.setOnPreferenceChangeListener((preference, newValue) -> {
				// 9100 is passed as the parse default. Anything outside 1..65535, such as 0 or
				// 70000, is rejected with a toast and not stored.
				Integer port = Functions.mathIntegerFromString(String.valueOf(newValue), 9100);
				if(port < 1 || port > 65535){
					DialogFunctions.showToastLong(
							getApplicationContext(),
							getString(R.string.toast_invalid_network_printer_port));
					return false;
				}
				networkPrinterPortPreference.setSummary(String.valueOf(port));
				return true;
			});
		}

		if(networkPrinterSearchPreference != null){
			networkPrinterSearchPreference.setOnPreferenceClickListener(preference -> {
				searchNetworkPrinters();
				return true;
			});
		}

		if(networkPrinterTestPreference != null){
			networkPrinterTestPreference.setOnPreferenceClickListener(preference -> {
				testNetworkPrinter();
				return true;
			});
		}

		if(localDocumentPrinterPreference != null){
			localDocumentPrinterPreference.setOnPreferenceChangeListener((preference, newValue) -> {
				// The value is set before the refresh so that getEntry in
				// updateLocalDocumentPrinterPreference returns the label of the printer just
				// chosen.
				localDocumentPrinterPreference.setValue(String.valueOf(newValue));
				updateLocalDocumentPrinterPreference(null);
				return true;
			});
		}

		// Runs after all the listeners are attached. It fills the document printer list and then
		// applies the initial network printer visibility.
		configureLocalDocumentPrinterPreference();
		updateNetworkPrinterPreferencesState(null);

		cashlessManagerPreference = (ListPreference) findPreference("preferencesCashlessManager");
		cashlessNfcManagerPreference = (ListPreference) findPreference("preferencesCashlessNfcManager");
		cashlessInsufficientBalancePreference = (ListPreference) findPreference("preferencesCashlessInsufficientBalanceMode");
		cashlessUseQrPreference = (CheckBoxPreference) findPreference("prefCashlessUseQr");
		cashlessUseNfcPreference = (CheckBoxPreference) findPreference("prefCashlessUseNfc");
		if(cashlessManagerPreference != null){
			// Each cashless list passes only its own new value and null for the other, so
			// updateCashlessPreferencesState reads the other one from its list.
			cashlessManagerPreference.setOnPreferenceChangeListener((preference, newValue) -> {
				updateCashlessPreferencesState(String.valueOf(newValue), null);
				return true;
			});
		}
		if(cashlessNfcManagerPreference != null){
			cashlessNfcManagerPreference.setOnPreferenceChangeListener((preference, newValue) -> {
				updateCashlessPreferencesState(null, String.valueOf(newValue));
				return true;
			});
		}

	}

	@Override
	protected void onResume(){
		super.onResume();
		// Registered only when the local sync preference exists, the same condition onPause uses
		// to unregister.
		if (localTablesSyncPreference != null) {
			TableLocalSyncManager.setLocalPrimaryStateListener(
					tableSyncLocalPrimaryStateListener);
		}
		// These two flags are read straight from Prefs, with defaults true and false, before
		// Globals.loadPreferences runs.
		Globals.optPrintTickets = Prefs.get(this).getBoolean("optPrintTickets", true);
		Globals.optPrintCommands = Prefs.get(this).getBoolean("optPrintCommands", false);
		Globals.loadPreferences(this);
		// Rebuilds every dependent state from stored values each time the screen returns to the
		// foreground, so the screen matches storage after anything changed while it was paused.
		configureHowToPrintPreference();
		configureWhereToPrintPreference();
		updateImpRouterCashDrawerPreferenceState();
		configureLocalDocumentPrinterPreference();
		updateNetworkPrinterPreferencesState(null);
		updateLocalTablesSyncPreferenceState();
		updateCashlessPreferencesState(null, null);
		updateCommandLicensePreferences();
	}

	@Override
	protected void onPause() {
		// Unregistered before super.onPause, so no demotion callback reaches this activity while
		// it is in the background.
		if (localTablesSyncPreference != null) {
			TableLocalSyncManager.clearLocalPrimaryStateListener(
					tableSyncLocalPrimaryStateListener);
		}
		super.onPause();
	}

	/**
	 * If the driver package is installed, it is opened through its print action with a text/plain
	 * sample built from string resources and wrapped in $intro$ tokens. Otherwise GlobalProcess is
	 * asked to install the package from the market.
	 */
	private void openPrinterDriverSetup(){
		String PACKAGE_NAME = "com.fidelier.posprinterdriver";
		if(Functions.isPackageExisted(this, PACKAGE_NAME)){
			// existe! abrir para imprimir
			AppLog.d(TAG, "openPrinterDriverSetup");
			Intent sendIntent = new Intent();
			sendIntent.setAction("com.fidelier.posprinterdriver.PrintActivity");
			String printSample = "$intro$" + getString(R.string.printer_driver_test_brand, getString(R.string.ui_brand_name)) + "$intro$";
			sendIntent.putExtra(Intent.EXTRA_TEXT, printSample);
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
		} else {
			// no existe! descargar
			GlobalProcess.installAppFromMarket(this, PACKAGE_NAME);
		}
	}

	/**
	 * A null argument means the current list value is used. A manager of "0" or null disables
	 * everything, and any other manager enables the NFC manager list. The QR, NFC and
	 * insufficient-balance options also need a manager other than "2" and an NFC manager of "2".
	 * For example, manager "1" with NFC "2" enables all of them, while manager "2" with NFC "2"
	 * enables only the NFC manager list.
	 */
	private void updateCashlessPreferencesState(String paymentManager, String nfcManager){
		if(paymentManager == null && cashlessManagerPreference != null){
			paymentManager = cashlessManagerPreference.getValue();
		}
		if(nfcManager == null && cashlessNfcManagerPreference != null){
			nfcManager = cashlessNfcManagerPreference.getValue();
		}
		boolean usingCashless = paymentManager != null && !"0".equals(paymentManager);
		boolean qrConfigurable = usingCashless && !"2".equals(paymentManager);
		boolean subOptionsEnabled = qrConfigurable && "2".equals(nfcManager);
		if(cashlessNfcManagerPreference != null){
			cashlessNfcManagerPreference.setEnabled(usingCashless);
		}
		if(cashlessUseQrPreference != null){
			cashlessUseQrPreference.setEnabled(subOptionsEnabled);
		}
		if(cashlessUseNfcPreference != null){
			cashlessUseNfcPreference.setEnabled(subOptionsEnabled);
		}
		if(cashlessInsufficientBalancePreference != null){
			cashlessInsufficientBalancePreference.setEnabled(subOptionsEnabled);
		}
	}

	/**
	 * Resets the entries and values from resources and reapplies the global value, without the
	 * filtering done for the where-to-print list.
	 */
	private void configureHowToPrintPreference(){
		if(howToPrintPreference == null) return;
		howToPrintPreference.setEntries(R.array.how_to_print_entries);
		howToPrintPreference.setEntryValues(R.array.how_to_print_values);
		howToPrintPreference.setValue(Globals.preferencesHowToPrint);
	}

	/**
	 * Builds filtered copies of the destination arrays, dropping value "4" when no ImpRouter
	 * totals printers are configured. The size values.length - 1 relies on the values array
	 * holding exactly one "4" and on the entries array lining up with it index by index; for
	 * example, 6 values give 5 slots.
	 */
	private void configureWhereToPrintPreference(){
		if(whereToPrintPreference == null) return;
		CharSequence[] entries = getResources().getTextArray(R.array.where_to_print_entries);
		CharSequence[] values = getResources().getTextArray(R.array.where_to_print_values);
		boolean improuterTotalsAvailable = ImpRouterLocalDocumentManager.hasConfiguredTotalsPrinters();
		int totalEntries = improuterTotalsAvailable ? values.length : values.length - 1;
		CharSequence[] filteredEntries = new CharSequence[totalEntries];
		CharSequence[] filteredValues = new CharSequence[totalEntries];
		int index = 0;
		for(int i = 0; i < values.length; i++){
			if(improuterTotalsAvailable
					|| !"4".equals(String.valueOf(values[i]))){
				filteredEntries[index] = entries[i];
				filteredValues[index] = values[i];
				index++;
			}
		}
		whereToPrintPreference.setEntries(filteredEntries);
		whereToPrintPreference.setEntryValues(filteredValues);
		String currentValue = Globals.preferencesWhereToPrint;
		// If the stored destination is no longer offered, it falls back to "0" in both Globals and
		// Prefs, so code reading either one sees the same value.
		if(!containsValue(filteredValues, currentValue)){
			currentValue = "0";
			Globals.preferencesWhereToPrint = currentValue;
			Prefs.get(this)
					.edit()
					.putString("preferencesWhereToPrint", currentValue)
					.apply();
			AppLog.d(TAG, "PRINT_CONFIG ImpRouter unavailable; destination reset to none");
		}
		whereToPrintPreference.setValue(currentValue);
	}

	/**
	 * Printer labels and values come from ImpRouterLocalDocumentManager. A stored id that is not
	 * among the values falls back to "-1", the same as the default, and that fallback is persisted
	 * before the refresh.
	 */
	private void configureLocalDocumentPrinterPreference(){
		if(localDocumentPrinterPreference == null) return;
		CharSequence[] entries = ImpRouterLocalDocumentManager.printerEntryLabels(this);
		CharSequence[] values = ImpRouterLocalDocumentManager.printerEntryValues(this);
		localDocumentPrinterPreference.setEntries(entries);
		localDocumentPrinterPreference.setEntryValues(values);
		SharedPreferences prefs = Prefs.get(this);
		String value = prefs.getString("improuter_document_printer_id",
				"-1");
		if(!containsValue(values, value)){
			value = "-1";
			prefs.edit().putString("improuter_document_printer_id", value).apply();
		}
		localDocumentPrinterPreference.setValue(value);
		updateLocalDocumentPrinterPreference(null);
	}

	/**
	 * Shows a non-cancelable dialog holding a scrolling TextView, then requests a forced cloud
	 * primary resync. Each log line and the final result are appended on the UI thread. The OK
	 * button has no listener and is available from the start.
	 */
	private void showPrimaryResyncDialog() {
		final TextView logView = new TextView(this);
		logView.setPadding(40, 24, 40, 24);
		logView.setTextSize(
				android.util.TypedValue.COMPLEX_UNIT_PX,
				logView.getResources().getDimension(R.dimen.ui_type_body_14sp));
		final ScrollView scrollView = new ScrollView(this);
		scrollView.addView(logView);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_title_syncing_tables_cloud)
				.setView(scrollView)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		dialog.show();
		// Holds the whole log. It is touched only inside runOnUiThread, so appends from both
		// callbacks stay in order on one thread.
		final StringBuilder logs = new StringBuilder();
		TableLocalSyncManager.requestForceCloudPrimaryResync(
				this,
				new TableLocalSyncManager.CloudStartupSyncListener() {
					@Override
					public void onCloudSyncLog(final String message) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								logs.append(message).append("\n");
								logView.setText(logs.toString());
								// The scroll is posted so it runs after the TextView lays out the
								// new text; scrolling right away would use the old height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.fullScroll(View.FOCUS_DOWN);
									}
								});
							}
						});
					}

					@Override
					public void onCloudSyncFinished(
							final boolean success,
							final String message) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The final line is prefixed "Completado: " or "ERROR: " depending
								// on success, followed by the message from the sync manager.
								logs.append(success
												? "Completado: "
												: "ERROR: ")
										.append(message)
										.append("\n");
								logView.setText(logs.toString());
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.fullScroll(View.FOCUS_DOWN);
									}
								});
							}
						});
					}
				});
	}

	/**
	 * Only acts when AutonoposLicensePolicy.isAutonoposBuild is true; otherwise both command
	 * preferences keep their XML state. If mode 3 is not allowed, both are disabled and their
	 * summary names the required mode. If it is allowed, their normal summaries are restored.
	 */
	private void updateCommandLicensePreferences(){
		if(!AutonoposLicensePolicy.isAutonoposBuild()) return;
		boolean allowed = AutonoposLicensePolicy.isFunctionAllowed(
				3);
		String[] keys = new String[]{
				"optPrintCommands",
				"optImpRouterSplitCommandBlocks"};
		for(String key : keys){
			Preference preference = findPreference(key);
			if(preference == null) continue;
			preference.setEnabled(allowed);
			if(!allowed){
				preference.setSummary(getString(
						R.string.autonopos_license_requires_mode,
						3));
			} else {
				preference.setSummary("optPrintCommands".equals(key)
						? R.string.print_commands_summary
						: R.string.improuter_split_command_blocks_summary);
			}
		}
	}

	/**
	 * Derives both local sync checkboxes and the cloud route from Globals. Sync needs a
	 * cloud-connected version and license mode 2, and primary also needs sync on. The checked
	 * state is set here rather than by the framework, which is how changes rejected by the primary
	 * listener show up. It also calls TableLocalSyncManager.startIfNeeded every time it finds sync
	 * on, including from onResume.
	 */
	private void updateLocalTablesSyncPreferenceState() {
		if (localTablesSyncPreference == null) return;
		boolean allowed = AutonoposLicensePolicy.isFunctionAllowed(
				2);
		boolean available = Globals.versionCloudConnected;
		localTablesSyncPreference.setEnabled(available && allowed);
		boolean canConfigurePrimary = available && allowed
				&& Globals.sync_local_tables;
		if (!available) {
			localTablesSyncPreference.setChecked(false);
			localTablesSyncPreference.setSummary(
					getString(R.string.toast_only_cloud_mode));
		} else {
			localTablesSyncPreference.setChecked(Globals.sync_local_tables);
			localTablesSyncPreference.setSummary(
					R.string.preference_sync_local_tables_summary);
			if (Globals.sync_local_tables) {
				TableLocalSyncManager.startIfNeeded(this);
			}
		}
		if (localTablesPrimaryPreference != null) {
			localTablesPrimaryPreference.setEnabled(canConfigurePrimary);
			if (!canConfigurePrimary) {
				localTablesPrimaryPreference.setChecked(false);
				localTablesPrimaryPreference.setSummary(
						getString(R.string.toast_enable_local_table_sync_first));
			} else {
				localTablesPrimaryPreference.setChecked(
						Globals.sync_local_tables_primary);
				localTablesPrimaryPreference.setSummary(
						R.string.preference_sync_local_tables_primary_summary);
			}
		}
		// Applied last so it replaces the summary set above whenever mode 2 is not allowed.
		if (!allowed) {
			localTablesSyncPreference.setSummary(getString(
					R.string.autonopos_license_requires_mode,
					2));
		}
		updateCloudRoutePreferenceState(canConfigurePrimary);
	}

	/**
	 * When the primary role is unavailable, or this device is itself the primary, the list is
	 * disabled and set to "direct", and setValue persists that. Only otherwise is it enabled, with
	 * a summary that follows the stored value.
	 */
	private void updateCloudRoutePreferenceState(boolean primaryAvailable) {
		if (cloudRoutePreference == null) return;
		if (!primaryAvailable) {
			cloudRoutePreference.setEnabled(false);
			cloudRoutePreference.setValue(
					"direct");
			cloudRoutePreference.setSummary(
					R.string.preference_cloud_route_remote_direct);
			return;
		}
		if (Globals.sync_local_tables_primary) {
			cloudRoutePreference.setEnabled(false);
			cloudRoutePreference.setValue(
					"direct");
			cloudRoutePreference.setSummary(
					R.string.preference_cloud_route_primary_forced_direct);
			return;
		}
		cloudRoutePreference.setEnabled(true);
		String value = cloudRoutePreference.getValue();
		cloudRoutePreference.setSummary(
				"local_primary".equals(value)
						? R.string.preference_cloud_route_primary
						: R.string.preference_cloud_route_direct);
	}

	/**
	 * Without a cloud connection the checkbox is disabled and unchecked, with a cloud-only
	 * summary; otherwise it mirrors Globals.optImpRouterSendCashDrawer.
	 */
	private void updateImpRouterCashDrawerPreferenceState(){
		if(impRouterSendCashDrawerPreference == null) return;
		boolean available = Globals.versionCloudConnected;
		impRouterSendCashDrawerPreference.setEnabled(available);
		if(!available){
			impRouterSendCashDrawerPreference.setChecked(false);
			impRouterSendCashDrawerPreference.setSummary(
					getString(R.string.toast_only_cloud_mode));
			return;
		}
		impRouterSendCashDrawerPreference.setChecked(
				Globals.optImpRouterSendCashDrawer);
		impRouterSendCashDrawerPreference.setSummary(
				R.string.improuter_send_cash_drawer_summary);
	}

	/**
	 * Callers pass the selected where-to-print value or null, and null reads the list. The
	 * document printer is shown when that value is "4" or cash drawer sending is on, and the
	 * screen-destination option is shown only for "4". The printer is enabled only when configured
	 * totals printers also exist. The summary is checked in order: missing printers, then no
	 * ImpRouter destination, then the selected entry or a hint.
	 */
	private void updateLocalDocumentPrinterPreference(String howToPrint){
		if(localDocumentPrinterPreference == null) return;
		if(howToPrint == null && whereToPrintPreference != null){
			howToPrint = whereToPrintPreference.getValue();
		}
		boolean improuterDestinationSelected = "4"
				.equals(howToPrint) || Globals.optImpRouterSendCashDrawer;
		boolean configuredPrinters = ImpRouterLocalDocumentManager.hasConfiguredTotalsPrinters();
		setPrintingPreferenceVisible(
				localDocumentPrinterPreference,
				improuterDestinationSelected);
		setPrintingPreferenceVisible(
				allowScreenDestinationPreference,
				"4"
						.equals(howToPrint));
		localDocumentPrinterPreference.setEnabled(improuterDestinationSelected && configuredPrinters);
		if(!configuredPrinters){
			localDocumentPrinterPreference.setSummary(
					getString(R.string.toast_no_improuter_totals_printers));
			return;
		}
		if(!improuterDestinationSelected){
			localDocumentPrinterPreference.setSummary(
					"Selecciona Enviar a impresora de ImpRouter");
			return;
		}
		CharSequence entry = localDocumentPrinterPreference.getEntry();
		localDocumentPrinterPreference.setSummary(entry == null
				? getString(R.string.document_print_improuter_printer_summary)
				: entry);
	}

	/**
	 * Shows, hides and enables all four network printer preferences together, depending on whether
	 * the destination is "5". The destination comes from the argument, then the list value, then
	 * Globals. Summaries show the host and port stored in Prefs, with the port defaulting to 9100.
	 */
	private void updateNetworkPrinterPreferencesState(String howToPrint){
		if(howToPrint == null && whereToPrintPreference != null){
			howToPrint = whereToPrintPreference.getValue();
		}
		if(howToPrint == null){
			howToPrint = Globals.preferencesWhereToPrint;
		}
		boolean networkDestinationSelected =
				"5".equals(howToPrint);
		SharedPreferences prefs = Prefs.get(this);
		String hostValue = prefs.getString(
				"preferencesNetworkPrinterIp", "").trim();
		String portValue = prefs.getString(
				"preferencesNetworkPrinterPort",
				String.valueOf(9100)).trim();
		if(networkPrinterSearchPreference != null){
			setPrintingPreferenceVisible(
					networkPrinterSearchPreference,
					networkDestinationSelected);
			networkPrinterSearchPreference.setEnabled(networkDestinationSelected);
		}
		if(networkPrinterIpPreference != null){
			setPrintingPreferenceVisible(
					networkPrinterIpPreference,
					networkDestinationSelected);
			networkPrinterIpPreference.setEnabled(networkDestinationSelected);
			networkPrinterIpPreference.setSummary(!networkDestinationSelected
					? "Seleccione Enviar a impresora de red"
					: (hostValue.equals("")
					? getString(R.string.network_printer_ip_summary)
					: hostValue));
		}
		if(networkPrinterPortPreference != null){
			setPrintingPreferenceVisible(
					networkPrinterPortPreference,
					networkDestinationSelected);
			networkPrinterPortPreference.setEnabled(networkDestinationSelected);
			networkPrinterPortPreference.setSummary(!networkDestinationSelected
					? "Seleccione Enviar a impresora de red"
					: (portValue.equals("")
					? String.valueOf(9100)
					: portValue));
		}
		if(networkPrinterTestPreference != null){
			setPrintingPreferenceVisible(
					networkPrinterTestPreference,
					networkDestinationSelected);
			networkPrinterTestPreference.setEnabled(networkDestinationSelected);
		}
	}

	/**
	 * Returns early on an invalid port, after configuredNetworkPrinterPort has already shown a
	 * toast. Otherwise NetworkPrinterDiscovery runs with the port and the typed host as
	 * preferredHost, while a non-cancelable dialog reports the ranges being scanned.
	 */
	private void searchNetworkPrinters(){
		final Context context = getApplicationContext();
		final int port = configuredNetworkPrinterPort();
		if(port < 1) return;
		String preferredHost = networkPrinterIpPreference == null
				? "" : String.valueOf(networkPrinterIpPreference.getText()).trim();
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.network_printer_search_title)
				.setMessage(R.string.network_printer_searching)
				.setCancelable(false)
				.create();
		dialog.show();
		NetworkPrinterDiscovery.start(
				context,
				port,
				preferredHost,
				new NetworkPrinterDiscovery.ProgressListener(){
					@Override
					public void onProgress(final String ranges){
						runOnUiThread(new Runnable(){
							@Override
							public void run(){
								// Progress that arrives after the dialog is gone or while the
								// activity is finishing is dropped.
								if(dialog.isShowing() && !isFinishing()){
									dialog.setMessage(getString(
											R.string.network_printer_searching_ranges,
											ranges));
								}
							}
						});
					}
				},
				new NetworkPrinterDiscovery.Listener(){
					@Override
					public void onFinished(final NetworkPrinterDiscovery.Result result){
						runOnUiThread(new Runnable(){
							@Override
							public void run(){
								// The progress dialog is dismissed even while finishing, but in
								// that case no result dialog is shown.
								if(dialog.isShowing()) dialog.dismiss();
								if(isFinishing()) return;
								if(!result.isOk()){
									showNetworkPrinterMessage(
											getString(R.string.network_printer_search_title),
											getString(
													R.string.network_printer_search_error,
													result.error));
									return;
								}
								if(result.addresses.isEmpty()){
									showNetworkPrinterMessage(
											getString(R.string.network_printer_search_title),
											getString(
													R.string.network_printer_search_none,
													result.port));
									return;
								}
								// Each found address is labelled with the scanned port; for
								// example, an address a with port 9100 becomes "a:9100".
								CharSequence[] labels = new CharSequence[result.addresses.size()];
								for(int i = 0; i < result.addresses.size(); i++){
									labels[i] = result.addresses.get(i)
											+ ":" + result.port;
								}
								new AlertDialog.Builder(SettingWorkingActivity.this)
										.setTitle(R.string.network_printer_search_results)
										.setItems(labels, new DialogInterface.OnClickListener(){
											@Override
											public void onClick(
													DialogInterface dialog,
													int which){
												// Only the host is taken. setText stores it without
												// calling the change listener, so the summary is
												// updated here by hand.
												String ip = result.addresses.get(which);
												if(networkPrinterIpPreference != null){
													networkPrinterIpPreference.setText(ip);
													networkPrinterIpPreference.setSummary(ip);
												}
											}
										})
										.setNegativeButton(android.R.string.cancel, null)
										.show();
							}
						});
					}
				});
	}

	/**
	 * Requires a non-empty host and a valid port. It then queues a test print through
	 * ImpRouterRemotePrintTest and, once the test completes, shows success or a friendlier error
	 * in a dialog.
	 */
	private void testNetworkPrinter(){
		String host = networkPrinterIpPreference == null
				? "" : String.valueOf(networkPrinterIpPreference.getText()).trim();
		if(host.equals("")){
			DialogFunctions.showToastLong(
					getApplicationContext(),
					getString(R.string.network_printer_ip_required));
			return;
		}
		final int port = configuredNetworkPrinterPort();
		if(port < 1) return;
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.network_printer_test_title)
				.setMessage(getString(R.string.network_printer_test_sending, host, port))
				.setCancelable(false)
				.create();
		dialog.show();
		// Final copy of the host for use inside the completion callback.
		final String targetHost = host;
		ImpRouterRemotePrintTest.enqueueNetworkPrinterTest(
				host,
				port,
				new ImpRouterRemotePrintTest.CompletionListener(){
					@Override
					public void onCompleted(final ImpRouterRemotePrintTest.Result result){
						runOnUiThread(new Runnable(){
							@Override
							public void run(){
								if(dialog.isShowing()){
									dialog.dismiss();
								}
								if(isFinishing()) return;
								String message = result.success
										? getString(
												R.string.network_printer_test_ok,
												targetHost,
												port)
										: getString(
												R.string.network_printer_test_error,
												targetHost,
												port,
												friendlyNetworkPrinterError(result.message));
								showNetworkPrinterMessage(
										getString(R.string.network_printer_test_title),
										message);
							}
						});
					}
				});
	}

	/**
	 * Matches common socket error texts by case-insensitive substring, checking in order for
	 * unreachable, refused, and timeout or connect failure. A null or empty message maps to the
	 * connect error, and any other message is returned trimmed. For example, "connect timed out"
	 * gives the connect error.
	 */
	private String friendlyNetworkPrinterError(String error){
		String normalized = error == null ? "" : error.trim();
		String lower = normalized.toLowerCase(Locale.US);
		if(lower.contains("no route to host") || lower.contains("ehostunreach")){
			return getString(R.string.network_printer_error_unreachable);
		}
		if(lower.contains("connection refused") || lower.contains("econnrefused")){
			return getString(R.string.network_printer_error_refused);
		}
		if(lower.contains("timed out") || lower.contains("timeout")
				|| lower.contains("failed to connect")){
			return getString(R.string.network_printer_error_connect);
		}
		return normalized.equals("")
				? getString(R.string.network_printer_error_connect)
				: normalized;
	}

	/**
	 * Reads the port text, using "9100" when the preference is missing, and parses it with 9100 as
	 * the default. An out-of-range port shows a toast and returns -1, which both callers treat as
	 * a reason to stop.
	 */
	private int configuredNetworkPrinterPort(){
		Integer port = Functions.mathIntegerFromString(
				networkPrinterPortPreference == null
						? String.valueOf(9100)
						: String.valueOf(networkPrinterPortPreference.getText()).trim(),
				9100);
		if(port < 1 || port > 65535){
			DialogFunctions.showToastLong(
					getApplicationContext(),
					getString(R.string.toast_invalid_network_printer_port));
			return -1;
		}
		return port;
	}

	private void showNetworkPrinterMessage(String title, String message){
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Hiding removes the preference from the category and showing adds it back; the field keeps
	 * the object, so it can be re-added later. The key lookup stops a preference from being added
	 * twice or removed when it is absent.
	 */
	private void setPrintingPreferenceVisible(Preference preference, boolean visible){
		if(preference == null || printingDestinationCategory == null) return;
		Preference current = printingDestinationCategory.findPreference(preference.getKey());
		if(visible && current == null){
			printingDestinationCategory.addPreference(preference);
		} else if(!visible && current != null){
			printingDestinationCategory.removePreference(preference);
		}
	}

	/**
	 * Compares using String.valueOf on both sides, so a null array returns false and a null value
	 * matches only an element whose text is "null".
	 */
	private boolean containsValue(CharSequence[] values, String value){
		if(values == null) return false;
		for(int i = 0; i < values.length; i++){
			if(String.valueOf(values[i]).equals(String.valueOf(value))) return true;
		}
		return false;
	}

	/**
	 * Protected so a subclass can reuse this activity with a different preference XML and title.
	 */
	protected int getPreferencesResourceId() {
		return R.xml.setting_working;
	}
	protected int getScreenTitleResourceId() {
		return R.string.buttonConfigWorking;
	}
	
}
