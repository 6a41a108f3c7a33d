/*
 * Builds the printing settings screen and shows only the printer sections that fit the stored
 * print destination. It binds USB, Bluetooth and remote-terminal printer actions to their
 * preferences, and adds an auto-invoice QR choice in code. Bluetooth actions wait behind a runtime
 * permission request and resume from the permission callback. A shared-preference listener is
 * registered only between onResume and onPause. It re-evaluates visibility whenever
 * "preferencesWhereToPrint" changes.
 */
package pos.bralato.virtuapos;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.app.R;

import functions.DialogFunctions;

import pos.bralato.DiagnosticLog;
import pos.bralato.Globals;
import pos.bralato.Prefs;
import pos.bralato.improuter.BluetoothEscPosPrinter;
import pos.bralato.improuter.ImpRouterLocalDocumentManager;
import pos.bralato.improuter.RemoteTerminalPrinter;
import pos.bralato.improuter.UsbEscPosPrinter;
import pos.bralato.localsync.TableLocalSyncManager;
import pos.bralato.virtuapos.preferences.ModalListPreference;

public class SettingPrintingActivity extends SettingWorkingActivity {

  /**
   * Kept as fields so onResume can refresh their summaries after a selection made elsewhere while
   * the screen was paused.
   */
  private Preference bluetoothSelectPreference;
  private Preference remotePrinterPreference;
  /**
   * Holds only one deferred action, so a second Bluetooth click before the permission result
   * replaces the first.
   */
  private Runnable pendingBluetoothAction;
  /**
   * Stored in a field because SharedPreferences keeps only a weak reference to registered
   * listeners; an inline lambda could be collected and stop firing.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener printerDestinationListener = (sharedPreferences, key) -> {
    if ("preferencesWhereToPrint".equals(key)) {
      refreshPreferenceVisibility();
    }
  };

  @Override
  protected void onResume() {
    super.onResume();
    // Visibility is refreshed right after registering, because a destination change made while
    // paused never reached the listener.
    Prefs.get(this).registerOnSharedPreferenceChangeListener(printerDestinationListener);
    refreshPreferenceVisibility();
    if (bluetoothSelectPreference != null) {
      bluetoothSelectPreference.setSummary(BluetoothEscPosPrinter.selectedLabel(this));
    }
    if (remotePrinterPreference != null) {
      remotePrinterPreference.setSummary(RemoteTerminalPrinter.selectedLabel(this));
    }
  }

  @Override
  protected void onPause() {
    // Unregistered before super.onPause so the listener stays active only while the screen is in
    // the foreground, matching the registration in onResume.
    Prefs.get(this).unregisterOnSharedPreferenceChangeListener(printerDestinationListener);
    super.onPause();
  }

  @Override
  protected boolean isPreferenceAvailable(Preference preference) {
    // When "preferencesWhereToPrint" is unset, Globals.preferencesWhereToPrint decides. Only "6"
    // shows the USB section and only "7" shows the Bluetooth section.
    if ("usbPrinterCategory".equals(preference.getKey())) {
      return "6".equals(Prefs.get(this).getString("preferencesWhereToPrint", Globals.preferencesWhereToPrint));
    }
    if ("bluetoothPrinterCategory".equals(preference.getKey())) {
      return "7".equals(Prefs.get(this).getString("preferencesWhereToPrint", Globals.preferencesWhereToPrint));
    }
    if ("remotePrinterCategory".equals(preference.getKey())) {
      // Both conditions must hold; the remote section stays hidden while table sync is disabled,
      // even with a remote printer selected.
      return RemoteTerminalPrinter.isSelected(this)
          && TableLocalSyncManager.isEnabled(this);
    }
    return super.isPreferenceAvailable(preference);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ModalListPreference autoInvoiceQrPreference = new ModalListPreference(this,
        "QR de autofactura");
    autoInvoiceQrPreference.setKey("preferencesAutoInvoiceQr");
    autoInvoiceQrPreference.setTitle("QR de autofactura");
    autoInvoiceQrPreference.setDialogTitle("QR de autofactura");
    autoInvoiceQrPreference.setEntries(new String[] {
        "No imprimir (predeterminado)",
        "Preguntar al cobrar",
        "Imprimir siempre",
        "Preguntar al reimprimir" });
    autoInvoiceQrPreference.setEntryValues(new String[] { "1", "2", "3", "4" });
    autoInvoiceQrPreference.setDefaultValue("1");
    autoInvoiceQrPreference.setSummary("%s");
    // The stored value is loaded explicitly, with "1" as the fallback. The cast on the next line
    // requires the screen's first item to be a group, or it throws.
    autoInvoiceQrPreference.setValue(Prefs.get(this).getString("preferencesAutoInvoiceQr", "1"));
    ((PreferenceGroup) getPreferenceScreen().getPreference(0)).addPreference(
        autoInvoiceQrPreference);

    Preference usbSelectPreference = findPreference("usbPrinterSelect");
    usbSelectPreference.setSummary(UsbEscPosPrinter.selectedLabel(this));
    // The select call gets a callback that rewrites the summary once a device is chosen, so the
    // label follows the new selection.
    usbSelectPreference.setOnPreferenceClickListener(p -> {
      UsbEscPosPrinter.select(this, () -> usbSelectPreference.setSummary(
          UsbEscPosPrinter.selectedLabel(this)));
      return true;
    });
    findPreference("usbPrinterTest").setOnPreferenceClickListener(p -> {
      UsbEscPosPrinter.test(this);
      return true;
    });
    findPreference("usbPrinterLogs").setOnPreferenceClickListener(p -> {
      DiagnosticLog.share(this);
      return true;
    });
    remotePrinterPreference = findPreference("remotePrinterSelect");
    remotePrinterPreference.setSummary(RemoteTerminalPrinter.selectedLabel(this));
    remotePrinterPreference.setOnPreferenceClickListener(p -> {
      RemoteTerminalPrinter.select(this, () -> remotePrinterPreference.setSummary(
          RemoteTerminalPrinter.selectedLabel(this)));
      return true;
    });
    findPreference("remotePrinterTest").setOnPreferenceClickListener(p -> {
      RemoteTerminalPrinter.test(this);
      return true;
    });
    bluetoothSelectPreference = findPreference("bluetoothPrinterSelect");
    bluetoothSelectPreference.setSummary(BluetoothEscPosPrinter.selectedLabel(this));
    // Selection runs through runBluetoothAction, so it proceeds only once permission exists,
    // possibly after the permission dialog returns.
    bluetoothSelectPreference.setOnPreferenceClickListener(p -> {
      runBluetoothAction(() -> BluetoothEscPosPrinter.select(this, () ->
          bluetoothSelectPreference.setSummary(BluetoothEscPosPrinter.selectedLabel(this))));
      return true;
    });
    findPreference("bluetoothPrinterSettings").setOnPreferenceClickListener(p -> {
      BluetoothEscPosPrinter.openSettings(this);
      return true;
    });
    findPreference("bluetoothPrinterTest").setOnPreferenceClickListener(p -> {
      runBluetoothAction(() -> BluetoothEscPosPrinter.test(this));
      return true;
    });
    findPreference("bluetoothPrinterDrawerTest").setOnPreferenceClickListener(p -> {
      // The cash-drawer test is permission-gated the same way as the Bluetooth print test.
      runBluetoothAction(() -> ImpRouterLocalDocumentManager.printCashDrawerToNetworkPrinter(
          this, "", 0));
      return true;
    });
    findPreference("bluetoothPrinterLogs").setOnPreferenceClickListener(p -> {
      DiagnosticLog.share(this);
      return true;
    });
    // Default drawer commands, written as dot-delimited decimal bytes
    configureCashDrawerCommand("improuter_cash_drawer_1_command",
        "·27··112··0··25··250·");
    configureCashDrawerCommand("improuter_cash_drawer_2_command",
        "·27··112··1··25··251·");
  }

  /**
   * Runs the action at once when permission is already held. Otherwise it parks the action and
   * asks, and onRequestPermissionsResult finishes the job.
   */
  private void runBluetoothAction(Runnable action) {
    if (BluetoothEscPosPrinter.hasPermission(this)) {
      action.run();
      return;
    }
    pendingBluetoothAction = action;
    BluetoothEscPosPrinter.requestPermission(this);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Request code used by the Bluetooth permission request
    if (requestCode == 4817) {
      // The pending action is cleared before it runs, so it runs at most once even if this
      // callback is repeated.
      Runnable action = pendingBluetoothAction;
      pendingBluetoothAction = null;
      // Permission is checked again instead of reading grantResults. A denial shows a toast and
      // discards the parked action.
      if (BluetoothEscPosPrinter.hasPermission(this)) {
        if (action != null) {
          action.run();
        }
      } else {
        DialogFunctions.showToastLong(this,
            getString(R.string.bluetooth_printer_permission_denied));
      }
    }
  }

  /**
   * Missing keys are skipped silently. The default command only fills the summary when the stored
   * text is null and is never written to the preference.
   */
  private void configureCashDrawerCommand(String preferenceKey, String defaultCommand) {
    EditTextPreference preference = (EditTextPreference) findPreference(preferenceKey);
    if (preference == null) {
      return;
    }
    String current = preference.getText();
    updateCashDrawerCommandSummary(preference, current != null ? current : defaultCommand);
    // The listener returns true so the edit is saved, and it updates the summary with the new
    // value first.
    preference.setOnPreferenceChangeListener((p, newValue) -> {
      updateCashDrawerCommandSummary(preference, String.valueOf(newValue));
      return true;
    });
  }

  private void updateCashDrawerCommandSummary(EditTextPreference preference, String command) {
    // Null or whitespace-only text counts as empty. For example, "   " trims to "" and shows the
    // downloaded-command message, while any other text is shown untrimmed.
    String display = command == null ? "" : command.trim();
    preference.setSummary(display.equals("")
        ? getString(R.string.improuter_cash_drawer_command_use_downloaded) : command);
  }

  @Override
  protected int getPreferencesResourceId() {
    return R.xml.setting_printing;
  }

  @Override
  protected int getScreenTitleResourceId() {
    return R.string.buttonConfigPrinting;
  }

}
