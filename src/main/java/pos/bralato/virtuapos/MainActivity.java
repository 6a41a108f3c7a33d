/*
 * Runs the point-of-sale launcher menu. It opens and checks the local database schema, shows
 * device, licence and pending-document details, and wires the menu rows to configuration,
 * synchronisation, connection tests and the sale screen, which it can also open automatically.
 * Every background job reports back through processFinish, identified by a process-name string;
 * processFinish shows the outcome or starts the next step of a chain. StartActivity is the shared
 * refresh routine, and it stops early until revisarDB reports the schema ready. A worker thread
 * drains the json_tickets queue one ticket at a time, and Globals.send_back_is_sending_uuid marks
 * the ticket in flight between that loop and processFinish.
 */
package pos.bralato.virtuapos;

import DorroRex.AsyncCreateDbFromJson;
import DorroRex.AsyncResponse;
import DorroRex.AsyncUrlGet;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.app.R;

import controles.Tpv;

import belriNix.AndroidFunctions;
import belriNix.EncodeFunctions;

import functions.DialogFunctions;
import functions.Functions;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppExecutors;
import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.DiagnosticLog;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import pos.bralato.Prefs;
import pos.bralato.improuter.ImpRouterConfigSync;
import pos.bralato.licensing.AutonoposLicensePolicy;
import pos.bralato.localsync.LocalCloudProxyManager;
import pos.bralato.localsync.TableLocalSyncManager;
import pos.bralato.tablelayout.CloudTableLayoutManager;
import pos.bralato.tablelayout.TpvGroupChange;

import sincronizar.PosFunctionTemplateSync;
import sincronizar.generar_bases_datos;

public class MainActivity extends Activity implements AsyncResponse {

    /**
     * Bundle key for autoTpvEntryPending. A recreated instance keeps the value it had instead of
     * falling back to the preference. For example, after the user has tapped the entry button the
     * saved value is false, so a recreation caused by setRequestedOrientation does not jump into
     * the sale screen again.
     */
    private static final String STATE_AUTO_TPV_ENTRY_PENDING = "state_auto_tpv_entry_pending";
    /**
     * Preference that enables automatic entry into the sale screen. Every read of it defaults to
     * true when the key is absent.
     */
    private static final String PREFERENCE_AUTO_ENTER_TPV = "preference_auto_enter_tpv";
    /**
     * Intent extra that opens this menu and runs a manual full sync instead of entering
     * automatically. maybeStartManualFullSyncFromIntent removes the extra once used, so one intent
     * triggers at most one sync.
     */
    public static final String EXTRA_START_MANUAL_FULL_SYNC = "start_manual_full_sync";
    /**
     * Process name used when sending a sale status check. processFinish matches the same constant
     * in both its success and failure branches.
     */
    private static final String PROCESS_SALE_STATUS_CHECK = "venta_check_status";

    private SharedPreferences sharedPrefs = null;

    public String  TAG = "MainActivity";
    private Activity activity = null;
    /**
     * Set to this in onCreate and passed to GlobalProcess and the async helpers, so their results
     * come back into processFinish.
     */
    private AsyncResponse delegate = null;
    /**
     * Request code passed with every READ_PHONE_STATE permission request made here.
     */
    private static final int REQUEST_PHONE_STATE = 1;
    private Button buttonTestConnection = null;
    private Button buttonStartPos = null;
    private Button btn_config_connection = null;
    private TextView txt_config_test = null;
    private TextView txt_config = null;
    private TextView textStartPos = null;
    private TextView textConfigPayments = null;
    private Button buttonConfigPayments = null;
    private TextView text_config_cgp = null;
    private Button buttonSincronizeTpv = null;
    private TextView textSincronizeTpv = null;
    private LinearLayout layoutSyncImpRouterConfig = null;
    private Button buttonSyncImpRouterConfig = null;
    private TextView textSyncImpRouterConfig = null;
    private LinearLayout layoutForceCloudTableSync = null;
    private Button buttonForceCloudTableSync = null;
    private TextView textForceCloudTableSync = null;
    /**
     * True only between onResume and onPause. Automatic entry and the automatic wizard launch both
     * require it, so neither fires while another screen is in front.
     */
    private boolean mainActivityVisible = false;
    /**
     * Cleared by a manual tap on the entry row and by any requested manual full sync. It is saved
     * in the instance state, so automatic entry happens at most once per pending request.
     */
    private boolean autoTpvEntryPending = false;
    /**
     * Prevents maybeAutoEnterTpv from posting a second entry runnable while one is still queued.
     */
    private boolean autoTpvEntryScheduled = false;
    /**
     * True while AsyncCreateDbFromJson is running. revisarDB returns false during that time, so
     * StartActivity does nothing until the create_db result arrives.
     */
    private boolean databaseSchemaCheckRunning = false;
    /**
     * Only completeDatabaseStartup sets this to true. It gates the entry buttons, the startup
     * cloud sync and the manual sync requested by an intent.
     */
    private boolean databaseSchemaReady = false;
    /**
     * Ensures the local table sync service and the first layout download start only once per
     * instance, even though completeDatabaseStartup can run again.
     */
    private boolean databaseDependentServicesStarted = false;
    /**
     * The entry state requested by the startup cloud sync. It is false while that sync runs, and
     * applyStartupTpvEntryEnabled combines it with databaseSchemaReady.
     */
    private boolean startupTpvEntryRequestedEnabled = true;
    /**
     * Refreshes the menu when licence data changes. The callback posts to the main looper before
     * calling StartActivity because it touches views, and it skips the refresh once the activity
     * is finishing. It is registered in onResume and removed in onDestroy.
     */
    private final Globals.LicenseInfoListener licenseInfoListener = new Globals.LicenseInfoListener() {
        @Override
        public void onLicenseInfoUpdated() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        StartActivity();
                    }
                }
            });
        }
    };

    private TextView txt_info = null;
    private Thread repeatTaskThread;

    private LinearLayout lly_alta_virtuapos = null;
    private LinearLayout linearLayoutVeriFactu = null;
    private TextView textVeriFactuStatus = null;

    /**
     * Time the sync dialog stays open after a sync ends, before it closes by itself.
     */
    private static final long SYNC_DIALOG_AUTO_DISMISS_DELAY_MS = 5000L;

    /**
     * Ensures the startup cloud sync is requested at most once per activity instance.
     */
    private boolean startupCloudSyncRequested = false;
    /**
     * The startup cloud sync and the manual full sync share this dialog and the view references
     * below it. dismissStartupCloudSyncDialog sets them to null, so later log lines only grow the
     * builder.
     */
    private AlertDialog startupCloudSyncDialog = null;
    private TextView startupCloudSyncLogText = null;
    private ScrollView startupCloudSyncScroll = null;
    private Button startupCloudSyncCloseButton = null;
    /**
     * Text shown in the sync dialog. showSyncProgressDialog empties it, so each dialog shows only
     * its own run.
     */
    private final StringBuilder startupCloudSyncLog = new StringBuilder();
    private final Handler startupCloudSyncDialogHandler = new Handler(Looper.getMainLooper());
    private final Runnable startupCloudSyncDialogAutoDismiss = new Runnable() {
        @Override
        public void run() {
            dismissStartupCloudSyncDialog();
        }
    };
    /**
     * Sync callbacks may arrive on another thread, so the toast is shown through runOnUiThread. A
     * null or blank device label is shown as "otro TPV".
     */
    private final TableLocalSyncManager.PeerConnectionListener tableSyncPeerConnectionListener =
            new TableLocalSyncManager.PeerConnectionListener() {
        @Override
        public void onPeerConnected(final String deviceLabel, final String host, final int port, final String ipAddresses) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String friendlyName = deviceLabel == null || deviceLabel.trim().equals("") ? "otro TPV" : deviceLabel;
                    AppLog.d(TAG, "TABLE_SYNC_PEER_CONNECTED label=" + friendlyName + " host=" + host + " port=" + port);
                    DialogFunctions.showToastLong(activity, activity.getString(R.string.toast_peer_connected, friendlyName, host));
                }
            });
        }
    };
    /**
     * Shows a toast when a development ping arrives from another device, using the same
     * blank-label fallback as the peer listener.
     */
    private final TableLocalSyncManager.DevelopmentPingListener tableSyncDevelopmentPingListener =
            new TableLocalSyncManager.DevelopmentPingListener() {
        @Override
        public void onDevelopmentPingReceived(final String deviceLabel, final String host, final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String friendlyName = deviceLabel == null || deviceLabel.trim().equals("") ? "otro TPV" : deviceLabel;
                    AppLog.d(TAG, "TABLE_SYNC_DEV_PING_RECEIVED label=" + friendlyName + " host=" + host + " message=" + message);
                    DialogFunctions.showToastLong(activity, activity.getString(R.string.toast_hybrid_message_received, friendlyName, host));
                }
            });
        }
    };

    /**
     * Called when this device stops being the local primary. The entry label is recomputed because
     * updateStartPosText chooses its text from the primary role.
     */
    private final TableLocalSyncManager.LocalPrimaryStateListener tableSyncLocalPrimaryStateListener =
            new TableLocalSyncManager.LocalPrimaryStateListener() {
        @Override
        public void onLocalPrimaryDemoted(final String message, final String tpvgroupName,
 final String primaryDeviceId, final String primaryLabel) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateStartPosText();
                    updateForceCloudTableSyncButtonVisibility(Globals.virtuaPosConfigured);
                    DialogFunctions.showToastLong(activity, message);
                }
            });
        }
    };

    /**
     * True from startManualFullSync until finishManualFullSync. While it is set, sync steps write
     * progress lines into the dialog, and a second start from an intent is skipped.
     */
    private boolean manualFullSyncActive = false;
    /**
     * Set when saveItemsInDb reports saved lines and cleared by finishFunctionButtonSync. The
     * create_functions result and a failed template download act only while it is set.
     */
    private boolean functionButtonSyncPending = false;

    public void sendDataToDefaultPrinter(String data) {
        // Builds the text from the printer_test_content string, replacing each newline with the
        // "$intro$" token. The text is then handed to any app that accepts ACTION_SEND with type
        // text/plain.
        String printData = "$big$" + getString(R.string.printer_test_content).replace("\n", "$intro$")
                + "$intro$$intro$$cut$$intro$";
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, printData);
        intent.setType("text/plain");
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TpvGroupChange is initialised first; onResume, onNewIntent and StartPosSystemNow call
        // TpvGroupChange.show later.
        TpvGroupChange.initialize(this);
        AppLog.d(TAG,"Iniciando");
        // requestWindowFeature must run before setContentView, because Android throws if a feature
        // is requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.pantalla_menu_inicial);
        AppLog.i(TAG,"Montar base de datos->");
        this.activity = MainActivity.this;
        this.delegate = this;
        // Static back-reference that Tpv code uses to reach this activity.
        Tpv.activity = this;
        AppLog.i(TAG,"Montar base de datos->1");
        // Opens the database and publishes it before any code calls DatabaseProvider.get;
        // StartActivity and revisarDB both depend on it.
        DatabaseProvider.set(Tpv.requireOpenDatabase(MainActivity.this));
        // Empties the in-flight marker. The sender loop then treats nothing as in flight, and a
        // ticket left in json_tickets by an earlier instance is picked up again.
        Globals.send_back_is_sending_uuid = "";
        Globals.send_back_is_sending_skip_print = false;
        AppLog.i(TAG,"Montar base de datos->3");
        Globals.ping_ok = false;
        Globals.ping_solicitado = false;
        // Reset before loadPreferences runs further down, so the configured state comes from the
        // stored preferences rather than from a previous instance.
        Globals.virtuaPosConfigured = false;

        // The resolution and physical size are kept in Functions; StartActivity shows them in the
        // info text.
        Functions.setCurrentMonitorSize(AndroidFunctions.AndroidGetMonitorSize(getWindowManager()));
        Functions.currentMonitorSizeInches = AndroidFunctions.calcular_tamano_pantalla_inches(this);
        lly_alta_virtuapos = (LinearLayout) findViewById(R.id.lly_alta_virtuapos);
        linearLayoutVeriFactu = (LinearLayout) findViewById(R.id.linearLayoutVeriFactu);
        textVeriFactuStatus = (TextView) findViewById(R.id.textVeriFactuStatus);

        // INVISIBLE keeps the row's space in the layout, while the easy-add row below uses GONE
        // and collapses.
        if (Globals.versionCloudConnected)
            lly_alta_virtuapos.setVisibility(View.VISIBLE);
        else
            lly_alta_virtuapos.setVisibility(View.INVISIBLE);

        txt_info = (TextView) findViewById(R.id.textInfo);
        Button btn_config = (Button) findViewById(R.id.btn_config);
        btn_config.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Mostrar_Pantalla_Configuracion();
            }
        });
        txt_config = (TextView) findViewById(R.id.txt_config);
        txt_config.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Mostrar_Pantalla_Configuracion();
            }
        });
        // Each menu action is wired to both its button and its text label, so tapping either one
        // does the same thing.
        buttonSincronizeTpv = (Button) findViewById(R.id.buttonSincronizeTpv);
        buttonSincronizeTpv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startManualFullSync();
            }
        });
        Button buttonVeriFactuStatus = (Button) findViewById(R.id.buttonVeriFactuStatus);
        buttonVeriFactuStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GlobalProcess.getCurrentVeriFactuData(activity, delegate,false);
            }
        });
        textVeriFactuStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GlobalProcess.getCurrentVeriFactuData(activity, delegate,false);
            }
        });
        textSincronizeTpv = (TextView) findViewById(R.id.textSincronizeTpv);
        textSincronizeTpv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startManualFullSync();
            }
        });

        layoutSyncImpRouterConfig = (LinearLayout) findViewById(R.id.layoutSyncImpRouterConfig);
        buttonSyncImpRouterConfig = (Button) findViewById(R.id.buttonSyncImpRouterConfig);
        buttonSyncImpRouterConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                syncImpRouterConfig();
            }
        });
        textSyncImpRouterConfig = (TextView) findViewById(R.id.textSyncImpRouterConfig);
        textSyncImpRouterConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                syncImpRouterConfig();
            }
        });

        layoutForceCloudTableSync = (LinearLayout) findViewById(R.id.layoutForceCloudTableSync);
        buttonForceCloudTableSync = (Button) findViewById(R.id.buttonForceCloudTableSync);
        buttonForceCloudTableSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCloudTableLayoutsDownload();
            }
        });
        textForceCloudTableSync = (TextView) findViewById(R.id.textForceCloudTableSync);
        textForceCloudTableSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCloudTableLayoutsDownload();
            }
        });

        buttonTestConnection = (Button) findViewById(R.id.btn_ping);
        buttonTestConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                GlobalProcess.sendPingToSystem(activity,delegate);
            }
        });
        btn_config_connection = (Button) findViewById(R.id.btn_config_conection);
        btn_config_connection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                loadInitialWizar(false);
            }
        });
        txt_config_test = (TextView) findViewById(R.id.txt_config_connection);
        txt_config_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                loadInitialWizar(false);
            }
        });
        buttonStartPos = (Button) findViewById(R.id.btn_ir_a_tpv);
        buttonStartPos  .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clearing the pending flag on a manual tap means a later StartActivity pass will
                // not trigger automatic entry again.
                autoTpvEntryPending = false;
                StartPosSystem();
            }
        });
        textStartPos = (TextView) findViewById(R.id.txt_ir_a_tpv);
        textStartPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                autoTpvEntryPending = false;
                StartPosSystem();
            }
        });

        View paymentConfigurationMenuRow = findViewById(R.id.paymentConfigurationMenuRow);
        // The payment configuration row is removed entirely on builds where
        // Globals.isAutonoposDojoBuild returns true.
        paymentConfigurationMenuRow.setVisibility(
                Globals.isAutonoposDojoBuild() ? View.GONE : View.VISIBLE);
        buttonConfigPayments = (Button) findViewById(R.id.buttonConfigPayments);
        buttonConfigPayments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ConfigPaymentsActivity.class);
                startActivity(intent);
            }
        });
        textConfigPayments = (TextView) findViewById(R.id.textConfigPayments);
        textConfigPayments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ConfigPaymentsActivity.class);
                startActivity(intent);
            }
        });

        sharedPrefs = Prefs.get(activity);
        // Loads preferences into Globals before the auto-entry decision, because that decision
        // reads the same preferences.
        Globals.loadPreferences(sharedPrefs);

        boolean openManualFullSyncFromIntent = isManualFullSyncRequested(getIntent());
        boolean autoEnterTpvPreference = sharedPrefs.getBoolean(PREFERENCE_AUTO_ENTER_TPV, true);
        // Example outcomes: an intent that carries the manual-sync extra gives false whatever else
        // is set. A first launch with no saved state follows the preference, which defaults to
        // true. A recreated instance takes the saved value, and falls back to the preference if
        // the key is missing.
        autoTpvEntryPending = !openManualFullSyncFromIntent && (savedInstanceState == null
                ? autoEnterTpvPreference
                : savedInstanceState.getBoolean(STATE_AUTO_TPV_ENTRY_PENDING, autoEnterTpvPreference));
        // The listeners are registered here and again in every onResume, because onPause removes
        // them.
        TableLocalSyncManager.setPeerConnectionListener(tableSyncPeerConnectionListener);
        TableLocalSyncManager.setDevelopmentPingListener(tableSyncDevelopmentPingListener);
        TableLocalSyncManager.setLocalPrimaryStateListener(tableSyncLocalPrimaryStateListener);
        configureTableSyncDevelopmentTools();
        configureNetworkDevicesButton();

        LinearLayout lly_easyadd = (LinearLayout) findViewById(R.id.ly_easy);
        Button btn_easyadd = (Button) findViewById(R.id.btn_easyadd);
        btn_easyadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadEasyadd(false);
            }
        });
        TextView txt_easyadd = (TextView) findViewById(R.id.txt_easyadd);
        txt_easyadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadEasyadd(false);
            }
        });
        Button btn_easyadd_web= (Button) findViewById(R.id.btn_easyadd_web);
        btn_easyadd_web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadEasyadd(true);
            }
        });



        // The easy-add row is shown only when the cloud version is connected and the
        // register-products flag is set.
        if (!Globals.versionCloudConnected || !Globals.showRegisterProductsButton)
            lly_easyadd.setVisibility(View.GONE);
        else
            lly_easyadd.setVisibility(View.VISIBLE);

        // StartActivity runs first so that revisarDB can start schema creation. While the schema
        // is not ready, the two calls below return at once, and processFinish calls them again
        // from the create_db case.
        StartActivity();
        if (!openManualFullSyncFromIntent)
            maybeRunStartupCloudSync();
        maybeStartManualFullSyncFromIntent();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        TpvGroupChange.show(this);
        // setIntent is required because maybeStartManualFullSyncFromIntent reads getIntent, which
        // would otherwise still return the intent that started the activity.
        setIntent(intent);
        if (isManualFullSyncRequested(intent)) {
            // A new manual-sync request cancels any pending automatic entry, so the sync runs
            // instead of the sale screen opening.
            autoTpvEntryPending = false;
        }
        maybeStartManualFullSyncFromIntent();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean(STATE_AUTO_TPV_ENTRY_PENDING, autoTpvEntryPending);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending auto-dismiss and closes the dialog before the activity goes away, so
        // neither the handler nor the window refers to a destroyed activity.
        startupCloudSyncDialogHandler.removeCallbacks(startupCloudSyncDialogAutoDismiss);
        dismissStartupCloudSyncDialog();
        super.onDestroy();
        AppLog.d(TAG, "onDestroy OK");
        TableLocalSyncManager.clearPeerConnectionListener(tableSyncPeerConnectionListener);
        TableLocalSyncManager.clearDevelopmentPingListener(tableSyncDevelopmentPingListener);
        TableLocalSyncManager.clearLocalPrimaryStateListener(tableSyncLocalPrimaryStateListener);
        Globals.clearLicenseInfoListener(licenseInfoListener);
        // The process-wide database is left open here; only its state is logged.
        DiagnosticLog.i(TAG, "MAIN_ACTIVITY_DESTROY keeps process database " + DiagnosticLog.databaseState(DatabaseProvider.get()));
    }

    @Override
    protected void onResume() {
        super.onResume();

        TpvGroupChange.show(this);
        mainActivityVisible = true;
        AppLog.d(TAG, "onResume android_idtpv=" + Globals.android_idtpv);
        TableLocalSyncManager.setPeerConnectionListener(tableSyncPeerConnectionListener);
        TableLocalSyncManager.setDevelopmentPingListener(tableSyncDevelopmentPingListener);
        TableLocalSyncManager.setLocalPrimaryStateListener(tableSyncLocalPrimaryStateListener);
        Globals.setLicenseInfoListener(licenseInfoListener);
        configureNetworkDevicesButton();
        // RepeatTask creates its thread only the first time it is called, so calling it on every
        // resume starts at most one sender loop.
        RepeatTask();
        StartActivity();
        // getCurrentExpireVersion reports back under the process name "getExire", which updates
        // licence, VeriFactu and device data and then refreshes the screen.
        if (Globals.virtuaPosConfigured && Globals.versionCloudConnected)
            GlobalProcess.getCurrentExpireVersion(activity,delegate);
    }

    @Override
    protected void onPause() {
        // Cleared before the base class call so that any auto-entry runnable still queued sees the
        // activity as hidden and does nothing.
        mainActivityVisible = false;
        TableLocalSyncManager.clearPeerConnectionListener(tableSyncPeerConnectionListener);
        TableLocalSyncManager.clearDevelopmentPingListener(tableSyncDevelopmentPingListener);
        TableLocalSyncManager.clearLocalPrimaryStateListener(tableSyncLocalPrimaryStateListener);
        super.onPause();
    }

    /**
     * Shows the network-devices row only when local table sync is enabled. The layout and its
     * child views may be absent, so each is checked for null. The same listener is attached to the
     * row, the button and the label.
     */
    private void configureNetworkDevicesButton() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutNetworkDevices);
        if (layout == null) {
            return;
        }
        if (!TableLocalSyncManager.isEnabled(activity)) {
            layout.setVisibility(View.GONE);
            return;
        }

        layout.setVisibility(View.VISIBLE);
        View.OnClickListener openListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, NetworkDevicesActivity.class);
                startActivity(intent);
            }
        };
        layout.setOnClickListener(openListener);
        Button button = (Button) findViewById(R.id.buttonNetworkDevices);
        TextView textView = (TextView) findViewById(R.id.textNetworkDevices);
        if (button != null) {
            button.setOnClickListener(openListener);
        }
        if (textView != null) {
            textView.setOnClickListener(openListener);
        }
    }

    /**
     * Shows the table-sync developer tools only when Globals.development is set. Otherwise, or
     * when the layout is absent, the section is hidden or skipped and no listeners are attached.
     */
    private void configureTableSyncDevelopmentTools() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutTableSyncDevelopment);
        if (layout == null) {
            return;
        }
        if (!Globals.development) {
            layout.setVisibility(View.GONE);
            return;
        }

        layout.setVisibility(View.VISIBLE);
        final EditText editHost = (EditText) findViewById(R.id.editTableSyncDevelopmentHost);
        final EditText editTable = (EditText) findViewById(R.id.editTableSyncDevelopmentTable);
        Button buttonSendSpecified = (Button) findViewById(R.id.buttonTableSyncDevelopmentSendHost);
        Button buttonSendPeers = (Button) findViewById(R.id.buttonTableSyncDevelopmentSendPeers);
        Button buttonListPeers = (Button) findViewById(R.id.buttonTableSyncDevelopmentListPeers);
        Button buttonTableVersion = (Button) findViewById(R.id.buttonTableSyncDevelopmentTableVersion);
        if (buttonSendSpecified != null) {
            buttonSendSpecified.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null host field sends an empty host. The toast text depends on whether
                    // sendDevelopmentPingToHost reported success.
                    String host = editHost == null ? "" : editHost.getText().toString();
                    boolean sent = TableLocalSyncManager.sendDevelopmentPingToHost(activity, host);
                    DialogFunctions.showToastLong(activity, sent
                            ? getString(R.string.hybrid_ping_sent, host)
                            : getString(R.string.hybrid_ping_unavailable));
                }
            });
        }
        if (buttonSendPeers != null) {
            buttonSendPeers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int sent = TableLocalSyncManager.sendDevelopmentPingToPeers(activity);
                    DialogFunctions.showToastLong(activity, activity.getString(R.string.toast_hybrid_ping_sent, String.valueOf(sent)));
                }
            });
        }
        if (buttonListPeers != null) {
            buttonListPeers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String peers = TableLocalSyncManager.describeKnownPeers(activity);
                    DialogFunctions.InfoDialog(activity, getString(R.string.sync_devices_title), peers);
                }
            });
        }
        if (buttonTableVersion != null) {
            buttonTableVersion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Examples: "12" queries table 12. An empty or non-numeric entry makes
                    // Integer.valueOf throw NumberFormatException and falls back to 0. Both 0 and
                    // "-3" fail the positive check and only show the prompt toast.
                    int tableNumber = 0;
                    try {
                        tableNumber = Integer.valueOf(editTable == null ? "0" : editTable.getText().toString().trim());
                    } catch (NumberFormatException ignored) {
                        tableNumber = 0;
                    }
                    if (tableNumber <= 0) {
                        DialogFunctions.showToastLong(activity, activity.getString(R.string.toast_enter_table_number));
                        return;
                    }
                    DialogFunctions.showToast(activity, activity.getString(
                            R.string.toast_checking_table_version, String.valueOf(tableNumber)));
                    final int selectedTableNumber = tableNumber;
                    // The diagnostic query runs on an IO executor, and the result dialog is opened
                    // back on the UI thread.
                    AppExecutors.runOnIo(new Runnable() {
                        @Override
                        public void run() {
                            final String report = TableLocalSyncManager.queryTableVersionDiagnostics(
                                    activity,
                                    selectedTableNumber
                            );
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogFunctions.InfoDialog(
                                            activity,
                                            getString(R.string.table_version_title, selectedTableNumber),
                                            report
                                    );
                                }
                            });
                        }
                    }, "VirtuaposTableSyncDevVersion");
                }
            });
        }
    }

    public void llego_a_main(){
        AppLog.e(TAG,"llego_a_main");
    }

    private void loadEasyadd(boolean withBrowser){
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK, because
        // that context is not an activity.
        if (!withBrowser) {
            Intent intent = new Intent(getApplicationContext(), ItemsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        }
        else {
            // The browser path opens an external page with Globals.easyaddstring appended as the
            // easyaddstring query parameter.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse("https://easy.posvendor.example/login?easyaddstring="+Globals.easyaddstring));
            startActivity(intent);
        }
    }

    /**
     * Three outcomes. If permission is already granted, it reads the device UUID and stores it in
     * Globals and in preferences. If Android asks for a rationale, it shows an explanation dialog
     * first. Otherwise it requests the permission directly.
     */
    private void checkForPhoneStatePermission(final SharedPreferences sharedPrefs ){
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {
                showPermissionMessage();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .READ_PHONE_STATE}, REQUEST_PHONE_STATE);
            }
        } else {
            Globals.android_uuid =
                    AndroidFunctions.get_android_uuid(this.getBaseContext(), this.getContentResolver());
            AppLog.i(TAG, "android_uuid : " + Globals.android_uuid);

            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("android_uuid", Globals.android_uuid);
            // commit writes synchronously, so the UUID is stored before StartActivity continues.
            editor.commit();
            AppLog.i(TAG,"REaliando peticion checkphonestatus: ok");
        }


    }
    /**
     * The permission is requested only from the dialog's callback, after the user has read the
     * explanation.
     */
    private void showPermissionMessage() {
        DialogFunctions.InfoDialogWithCallback(this, getString(R.string.phone_state_permission_title),
                getString(R.string.phone_state_permission_message), () -> {
                    ActivityCompat.requestPermissions(this, new
                            String[]{Manifest.permission
                            .READ_PHONE_STATE}, REQUEST_PHONE_STATE);
                });
    }


    /**
     * Refresh routine run on create, on resume, after licence changes and after many background
     * results. Preferences are reloaded on every call to pick up changes made by other screens.
     * When revisarDB returns false, because the schema is still being created, is too new or
     * failed, nothing else is refreshed.
     */
    private void StartActivity(){
        SharedPreferences sharedPrefs = Prefs.get(activity);
        Globals.loadPreferences(sharedPrefs);
        if (!revisarDB()) return;
        // The value "0" means the Android ID has not been read yet. It is read once and stored in
        // preferences, so later calls skip this step.
        if (Globals.android_id.equals("0")) {
            Globals.android_id = AndroidFunctions.get_android_id(getApplicationContext());
            AppLog.i(TAG, "android_id : " + Globals.android_id);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("android_id", Globals.android_id);
            editor.commit();
        }
        AppLog.i(TAG,"UUID= : "+Globals.android_uuid);
        if (Globals.android_uuid.equals("0")){
            checkForPhoneStatePermission(sharedPrefs);
        }

        // Shows the VeriFactu row only when VeriFactu is active. The row shows the NIF once the
        // data is confirmed, and a pending text otherwise.
        if (Globals.veriFactuActive){
            linearLayoutVeriFactu.setVisibility(View.VISIBLE);
            if (Globals.veriFactuConfirmed){
                textVeriFactuStatus.setText(getString(R.string.verifactu_status_with_id, getString(R.string.verifactu_status_confirmed), Globals.veriFactuNif));
            }else{
                textVeriFactuStatus.setText(activity.getResources().getString(R.string.verifactu_status_pending));
            }
        }else{
            linearLayoutVeriFactu.setVisibility(View.GONE);
        }
        String versionName="";
        String versionCode="";
        // Reads the version code with getLongVersionCode on API 28 and above, and from the older
        // int field below that. If the package lookup fails, both strings stay empty.
        try {
            versionName = getApplicationContext().getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
            PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo(activity.getApplicationContext().getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode= String.valueOf(pinfo.getLongVersionCode());
            } else {
                versionCode= String.valueOf(pinfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // On Autonopos builds the demo text is chosen when AutonoposLicensePolicy.currentMode
        // returns 0; on other builds Globals.versionDemoConnected decides.
        boolean showDemoInfo = AutonoposLicensePolicy.isAutonoposBuild()
                ? AutonoposLicensePolicy.currentMode() == 0
                : Globals.versionDemoConnected;
        if(showDemoInfo){
            String txt =AutonoposLicensePolicy.isAutonoposBuild()
                    ? "Versión DEMOSTRACIÓN\nLicencia hasta: " + Globals.expireDate + "\n"
                    : "Versión DEMOSTRACIÓN\n";
            txt = txt + "\n->Resolución="+Functions.currentMonitorSize.x+"x"+Functions.currentMonitorSize.y;
            txt = txt + "\n->Pantalla ="+ String.format(Locale.getDefault(),"%.2f",Functions.currentMonitorSizeInches);
            txt = txt + "\n->Versión ="+versionName;
            txt_info.setText(txt);
        } else{
            String txt ="";
            if (AutonoposLicensePolicy.isPermanentLite())
                txt = txt + "\n" + getString(R.string.autonopos_license_permanent);
            else
                txt = txt + "\n Licencia hasta: " + Globals.expireDate + " Modo "+Globals.cur_key_mode;
            txt = txt + "\n Mochila ="+Globals.android_mochila;
            txt = txt + "\n ID TPV ="+Globals.android_idtpv;
            // Group label examples: id 7 with an empty stored name shows "Grupo 7", id 7 with a
            // stored name shows that name, and 0 or below shows "Sin grupo".
            long syncTpvgroupId = TableLocalSyncManager.getSyncTpvgroupId();
            String syncTpvgroupName = CloudTableLayoutManager.getStoredTpvgroupName(DatabaseProvider.get());
            txt = txt + "\n Grupo TPV =" + (syncTpvgroupId > 0
                    ? (syncTpvgroupName.isEmpty() ? "Grupo " + syncTpvgroupId : syncTpvgroupName)
                    : "Sin grupo");
            txt = txt + "\n Nombre TPV ="+Globals.android_ntpv;
            txt = txt + "\n Resolución="+Functions.currentMonitorSize.x+"x"+Functions.currentMonitorSize.y;
            txt = txt + "\n Pantalla ="+ String.format(Locale.getDefault(),"%.2f",Functions.currentMonitorSizeInches);
            txt = txt + "\n Next Doc ="+Globals.getVeriFactuDocumentNumberComplete();
            txt = txt + "\n Last Hash ="+Globals.veriFactuLastHash;
            txt = txt + "\n Last Doc ="+Globals.veriFactuLastDoc;
            txt = txt + "\n Last Doc Date ="+Globals.veriFactuLastDocDate;
            txt = txt + "\n App Versión ="+versionName;
            txt = txt + "\n App Code ="+versionCode;
            txt_info.setText(txt);
        }
        Globals.versionName = versionName;
        txt_info.setText(txt_info.getText()+"\n\n\n");
        String manufacturer = Build.MANUFACTURER;
        String model =Build.MODEL;
        int version = Build.VERSION.SDK_INT;
        String versionRelease = Build.VERSION.RELEASE;
        // Any pending ticket sets send_back_temporal. That makes the sender loop drain the queue
        // even when Globals.send_back is off.
        Long tics_pendientes = Globals.get_tickets_pendientes();
        if (tics_pendientes>0){
            Globals.send_back_temporal = true;
        }
        txt_info.setText(txt_info.getText()+manufacturer+" " +
                "\n Model "+model+" " +
                "\n Dispositivo V.: "+version+" " +
                "\n Documentos Pendientes : "+tics_pendientes+" "+
                "\n Release.: "+versionRelease);
        txt_info.setVisibility(View.VISIBLE);

        // On an unconfigured device it asks for the phone permission while the UUID is still "0".
        // Otherwise it opens the wizard without a password, but only while this menu is visible
        // and no wizard is already showing, so repeated resumes do not stack wizards.
        if (!Globals.virtuaPosConfigured) {
            if (Globals.android_uuid.equals("0")) {
                AppLog.i(TAG,"REaliando peticion checkphonestatus: ");
                checkForPhoneStatePermission(sharedPrefs);
            } else {
                if (mainActivityVisible && !WizarActivity.isWizardVisible())
                    loadInitialWizar(true);
            }
        }

        // Switches the icons between their enabled and disabled drawables to match the configured
        // state.
        if (!Globals.virtuaPosConfigured){
            buttonStartPos.setBackgroundResource(R.drawable.tpv_off);
            buttonSincronizeTpv.setBackgroundResource(R.drawable.import_database_dis_256);
            buttonTestConnection.setBackgroundResource(R.drawable.ping_dis_256);
            updateImpRouterSyncButtonVisibility(false);
            updateForceCloudTableSyncButtonVisibility(false);
        }
        else{
            buttonStartPos.setBackgroundResource(R.drawable.tpvex);
            buttonSincronizeTpv.setBackgroundResource(R.drawable.import_database_256);
            buttonTestConnection.setBackgroundResource(R.drawable.ping_256);
            updateImpRouterSyncButtonVisibility(true);
            updateForceCloudTableSyncButtonVisibility(true);
        }
        updateStartPosText();

        // When the brand palette resource flag is on, the icons are removed from the whole view
        // tree after the backgrounds above have been set.
        if (getResources().getBoolean(R.bool.uiUseBrandPalette)) {
            clearLauncherButtonIcons(findViewById(android.R.id.content));
        }
        // Runs last, after the entry button's enabled state has been applied, because automatic
        // entry requires that button to be enabled.
        maybeAutoEnterTpv();
    }

    /**
     * Depth-first walk from the given view. Every Button except btn_ir_a_tpv4 loses its compound
     * drawables and gets the ui_background colour, and so does the button's parent view. Every
     * ViewGroup passes each of its children to the same method.
     */
    private void clearLauncherButtonIcons(View view) {
        if (view instanceof Button && view.getId() != R.id.btn_ir_a_tpv4) {
            ((Button) view).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            view.setBackgroundColor(getResources().getColor(R.color.ui_background));
            if (view.getParent() instanceof View) {
                ((View) view.getParent()).setBackgroundColor(getResources().getColor(R.color.ui_background));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clearLauncherButtonIcons(group.getChildAt(i));
            }
        }
    }

    /**
     * Chooses the entry label in this order: sync disabled, this device is the local primary, this
     * device is a secondary that routes through the primary, otherwise a plain secondary. The
     * first match wins.
     */
    private void updateStartPosText() {
        if (textStartPos == null) return;
        if (!TableLocalSyncManager.isEnabled(activity)) {
            textStartPos.setText(R.string.btn_ir_a_tpv);
            return;
        }
        if (TableLocalSyncManager.isLocalPrimary(activity)) {
            textStartPos.setText(R.string.btn_ir_a_tpv_primary);
            return;
        }
        if (LocalCloudProxyManager.usesLocalPrimaryRoute(activity)) {
            textStartPos.setText(R.string.btn_ir_a_tpv_secondary_via_primary);
            return;
        }
        textStartPos.setText(R.string.btn_ir_a_tpv_secondary);
    }

    /**
     * Sets the row to GONE whenever it exists, whatever argument is passed.
     */
    private void updateImpRouterSyncButtonVisibility(boolean virtuaPosConfigured) {
        if (layoutSyncImpRouterConfig == null) return;
        layoutSyncImpRouterConfig.setVisibility(View.GONE);
    }

    /**
     * Like the method above, hides the forced-download row whenever it exists, whatever argument
     * is passed.
     */
    private void updateForceCloudTableSyncButtonVisibility(boolean virtuaPosConfigured) {
        if (layoutForceCloudTableSync == null) return;
        layoutForceCloudTableSync.setVisibility(View.GONE);
    }

    private void syncImpRouterConfig(){
        // requestConfig returns whether the request was sent. The answer then arrives in
        // processFinish as "syncImpRouterConfig".
        if (ImpRouterConfigSync.requestConfig(activity, delegate)) {
            txt_info.setText(R.string.imp_router_sync_orders_waiting);
        } else {
            DialogFunctions.showToast(activity.getApplicationContext(),
                    R.string.imp_router_sync_orders_unavailable);
        }
    }

    private void requestCloudTableLayoutsDownload(){
        // Refuses with a toast unless the cloud version is connected, the device is configured and
        // a database is set.
        if (!Globals.versionCloudConnected || !Globals.virtuaPosConfigured || DatabaseProvider.get() == null) {
            DialogFunctions.showToastLong(activity, R.string.download_cloud_table_layouts_unavailable);
            return;
        }
        AppLog.d(TAG, "Pulsado Descargar salones cloud");
        txt_info.setText(R.string.download_cloud_table_layouts_started);
        DialogFunctions.showToast(activity, R.string.download_cloud_table_layouts_started);
        CloudTableLayoutManager.requestDownload(activity, true);
    }

    /**
     * Runs the startup cloud sync at most once, and only when the schema is ready, the device is
     * configured and cloud connected, and local table sync is enabled with this device as primary.
     * Sale-screen entry stays disabled until onCloudSyncFinished arrives. The listener's log lines
     * go into the non-cancelable progress dialog.
     */
    private void maybeRunStartupCloudSync() {
        if (startupCloudSyncRequested || activity == null || !databaseSchemaReady) return;
        if (!Globals.versionCloudConnected || !Globals.virtuaPosConfigured) return;
        if (!TableLocalSyncManager.isEnabled(activity) || !TableLocalSyncManager.isLocalPrimary(activity)) return;

        startupCloudSyncRequested = true;
        setStartupTpvEntryEnabled(false);
        showStartupCloudSyncDialog();
        TableLocalSyncManager.requestStartupCloudSync(activity, "startup_main_menu", new TableLocalSyncManager.CloudStartupSyncListener() {
            @Override
            public void onCloudSyncLog(String message) {
                appendStartupCloudSyncLog(message);
            }

            @Override
            public void onCloudSyncFinished(boolean success, String message) {
                finishStartupCloudSync(success, message);
            }
        });
    }

    private boolean isManualFullSyncRequested(Intent intent) {
        // A null intent or a missing extra both count as not requested.
        return intent != null && intent.getBooleanExtra(EXTRA_START_MANUAL_FULL_SYNC, false);
    }

    private void maybeStartManualFullSyncFromIntent() {
        Intent intent = getIntent();
        if (!databaseSchemaReady || !isManualFullSyncRequested(intent) || buttonSincronizeTpv == null) {
            return;
        }
        // The extra is removed before posting, so later calls to this method for the same intent
        // do nothing.
        intent.removeExtra(EXTRA_START_MANUAL_FULL_SYNC);
        autoTpvEntryPending = false;
        // Posted to the button's queue so the sync starts after the current lifecycle callback
        // returns. The runnable checks again that the activity is not finishing and no manual sync
        // is already active.
        buttonSincronizeTpv.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || manualFullSyncActive) return;
                startManualFullSync();
            }
        });
    }

    /**
     * Opens the cancelable progress dialog and starts the data sync. Its steps report back through
     * processFinish cases such as saveItemsInDb, the function-template cases and
     * syncImpRouterConfig, and finishManualFullSync ends the run. If startSincronizeTPV returns
     * false, the flag is cleared and the dialog closed at once.
     */
    private void startManualFullSync() {
        manualFullSyncActive = true;
        showSyncProgressDialog(
                getString(R.string.manual_sync_title),
                getString(R.string.manual_sync_description),
                true);
        appendStartupCloudSyncLog(getString(R.string.manual_sync_step_data));
        if (!GlobalProcess.startSincronizeTPV(activity, delegate, true)) {
            manualFullSyncActive = false;
            dismissStartupCloudSyncDialog();
        }
    }

    /**
     * Ends the function-button phase. In every case it clears the pending flag, requests a layout
     * download and restarts the process sync. During a manual sync it also logs each step and
     * requests the router configuration. If that request cannot be sent, the manual sync finishes
     * right away with the unavailable message.
     */
    private void finishFunctionButtonSync(String message) {
        functionButtonSyncPending = false;
        if (manualFullSyncActive && message != null && !message.trim().equals("")) {
            appendStartupCloudSyncLog(message);
        }
        if (manualFullSyncActive) {
            appendStartupCloudSyncLog(getString(R.string.manual_sync_step_salons));
        }
        CloudTableLayoutManager.requestDownload(activity);
        if (manualFullSyncActive) {
            appendStartupCloudSyncLog(getString(R.string.manual_sync_step_orders));
            if (!ImpRouterConfigSync.requestConfig(activity, delegate)) {
                finishManualFullSync(getString(R.string.manual_sync_orders_unavailable));
            }
        }
        GlobalProcess.startProcessSincronizeTPV(activity, delegate, Globals.virtuaPosConfigured);
    }

    private void finishManualFullSync(String message) {
        // Ignored unless a manual sync is active, so it runs at most once for each sync started.
        // The final message stays visible until the dialog auto-dismisses.
        if (!manualFullSyncActive) return;
        manualFullSyncActive = false;
        appendStartupCloudSyncLog(message);
        scheduleStartupCloudSyncDialogAutoDismiss();
    }

    private void showStartupCloudSyncDialog() {
        showSyncProgressDialog(
                getString(R.string.cloud_tables_sync_title),
                getString(R.string.local_primary_device),
                false);
    }

    /**
     * Only one sync dialog exists at a time: any pending auto-dismiss is cancelled, a showing
     * dialog is closed and the log is cleared. Heights under 420 dp use compact sizes. For
     * example, at density 2 with 720 visible pixels (360 dp), the gap is 16 px, the title 88 px
     * and the button 84 px.
     */
    private void showSyncProgressDialog(String titleText, String subtitleText, boolean cancelable) {
        startupCloudSyncDialogHandler.removeCallbacks(startupCloudSyncDialogAutoDismiss);
        if (startupCloudSyncDialog != null && startupCloudSyncDialog.isShowing()) {
            dismissStartupCloudSyncDialog();
        }
        startupCloudSyncLog.setLength(0);

        float density = getResources().getDisplayMetrics().density;
        Point visibleDialogArea = getVisibleDialogArea();
        boolean compactDialogHeight = visibleDialogArea.y / density < 420;
        int padding = (int) (0 * density);
        int gap = (int) ((compactDialogHeight ? 8 : 18) * density);
        int smallGap = (int) ((compactDialogHeight ? 6 : 8) * density);
        int titleHeight = (int) ((compactDialogHeight ? 44 : 54) * density);
        int buttonHeight = (int) ((compactDialogHeight ? 42 : 48) * density);
        int buttonTopMargin = (int) ((compactDialogHeight ? 6 : 14) * density);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        content.setBackgroundResource(R.drawable.rounded_background);

        TextView title = new TextView(activity);
        title.setText(titleText);
        title.setTextColor(getResources().getColor(R.color.ui_header_text));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getResources().getDimension(R.dimen.ui_type_title_20sp));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(gap, smallGap, gap, smallGap);
        title.setBackgroundResource(R.drawable.dialog_question_title_bg);
        content.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                titleHeight));

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(gap, gap, gap, gap);
        // The body and the log scroll each take weight 1 with zero height, so the log fills the
        // space left under the title and subtitle and scrolls when it overflows.
        content.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1f));

        TextView subtitle = new TextView(activity);
        subtitle.setText(subtitleText);
        subtitle.setTextColor(getResources().getColor(R.color.ui_secondary_text));
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitle.getResources().getDimension(R.dimen.ui_type_title_14sp));
        subtitle.setPadding(0, 0, 0, smallGap);
        body.addView(subtitle);

        startupCloudSyncLogText = new TextView(activity);
        startupCloudSyncLogText.setTextSize(TypedValue.COMPLEX_UNIT_PX, startupCloudSyncLogText.getResources().getDimension(R.dimen.ui_type_body_14sp));
        startupCloudSyncLogText.setTextColor(getResources().getColor(R.color.ui_body_text));
        startupCloudSyncLogText.setLineSpacing(0f, 1.08f);
        startupCloudSyncLogText.setPadding(smallGap, smallGap, smallGap, smallGap);
        startupCloudSyncLogText.setText("");

        startupCloudSyncScroll = new ScrollView(activity);
        startupCloudSyncScroll.setFillViewport(true);
        startupCloudSyncScroll.setBackgroundResource(R.drawable.dialog_form_field_bg);
        startupCloudSyncScroll.addView(startupCloudSyncLogText);
        body.addView(startupCloudSyncScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1f));

        startupCloudSyncCloseButton = new Button(activity);
        startupCloudSyncCloseButton.setText(R.string.accept_action);
        startupCloudSyncCloseButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, startupCloudSyncCloseButton.getResources()
                .getDimension(R.dimen.ui_type_action_16sp));
        startupCloudSyncCloseButton.setAllCaps(false);
        // The close button shows from the start only for cancelable dialogs. The startup dialog
        // shows it once finishStartupCloudSync runs.
        startupCloudSyncCloseButton.setVisibility(cancelable ? View.VISIBLE : View.GONE);
        startupCloudSyncCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissStartupCloudSyncDialog();
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                buttonHeight);
        buttonParams.topMargin = buttonTopMargin;
        body.addView(startupCloudSyncCloseButton, buttonParams);

        startupCloudSyncDialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                .setView(content)
                .create();
        // Back presses and outside touches are ignored, so only the close button, the auto-dismiss
        // or automatic entry can close the dialog.
        startupCloudSyncDialog.setCancelable(false);
        startupCloudSyncDialog.setCanceledOnTouchOutside(false);
        DialogFunctions.showStyledDialog(startupCloudSyncDialog);
        Window window = startupCloudSyncDialog.getWindow();
        if (window != null) {
            // The transparent window background lets the rounded drawable show. The size is fitted
            // now, and again after each insets change, posted so it runs after layout.
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            fitSyncDialogInsideVisibleArea(window, density);
            View decorView = window.getDecorView();
            ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) -> {
                v.post(() -> fitSyncDialogInsideVisibleArea(window, density));
                return insets;
            });
            ViewCompat.requestApplyInsets(decorView);
        }
    }

    /**
     * On API 30 and above it uses the window bounds minus system bars and display cutout; for
     * example, 1920x1200 with a 48 px top bar and a 96 px bottom bar gives 1920x1056. Older APIs
     * use the decor view's visible frame when it is non-empty, and the display metrics otherwise.
     * Both sides are at least 1.
     */
    private Point getVisibleDialogArea() {
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            Insets insets = metrics.getWindowInsets().getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            width = bounds.width() - insets.left - insets.right;
            height = bounds.height() - insets.top - insets.bottom;
        } else {
            Rect visibleFrame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
            if (visibleFrame.width() > 0 && visibleFrame.height() > 0) {
                width = visibleFrame.width();
                height = visibleFrame.height();
            }
        }
        return new Point(Math.max(1, width), Math.max(1, height));
    }

    /**
     * Worked example at density 2 on a 1920x1056 area: the margins are min(40, 160) = 40 and
     * min(24, 66) = 24, and the size is min(1240, 1840) by min(840, 1008), which gives 1240x840.
     * On a 720-wide phone the width becomes min(1240, 640) = 640. setLayout is skipped when the
     * size already matches.
     */
    private void fitSyncDialogInsideVisibleArea(Window window, float density) {
        if (window == null) return;
        Point visibleArea = getVisibleDialogArea();
        int margin = Math.min((int) (20 * density), visibleArea.x / 12);
        int verticalMargin = Math.min((int) (12 * density), visibleArea.y / 16);
        int maxWidth = (int) (620 * density);
        int maxHeight = (int) (420 * density);
        int targetWidth = Math.min(maxWidth, Math.max(1, visibleArea.x - (margin * 2)));
        int targetHeight = Math.min(maxHeight, Math.max(1, visibleArea.y - (verticalMargin * 2)));
        WindowManager.LayoutParams params = window.getAttributes();
        if (params.width != targetWidth || params.height != targetHeight) {
            window.setLayout(targetWidth, targetHeight);
        }
    }

    /**
     * Can be called from any thread, because the update runs through runOnUiThread. Null or blank
     * messages are dropped, and others are trimmed and added as one line. The scroll to the bottom
     * is posted so it runs after the new text is laid out. After the dialog is dismissed, only the
     * builder grows.
     */
    private void appendStartupCloudSyncLog(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (message == null || message.trim().equals("")) return;
                startupCloudSyncLog.append(message.trim()).append("\n");
                if (startupCloudSyncLogText != null) {
                    startupCloudSyncLogText.setText(startupCloudSyncLog.toString());
                }
                if (startupCloudSyncScroll != null) {
                    startupCloudSyncScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            startupCloudSyncScroll.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            }
        });
    }

    private void finishStartupCloudSync(boolean success, String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A blank message is replaced with a default OK or error line chosen by the
                // success flag.
                appendStartupCloudSyncLog(message == null || message.trim().equals("")
                        ? (success ? "Sincronizacion cloud OK." : "Sincronizacion cloud con errores.")
                        : message);
                setStartupTpvEntryEnabled(true);
                if (startupCloudSyncCloseButton != null) {
                    startupCloudSyncCloseButton.setVisibility(View.VISIBLE);
                }
                scheduleStartupCloudSyncDialogAutoDismiss();
                // Attempted after re-enabling entry. If automatic entry goes ahead, its runnable
                // closes the dialog before the five-second timer does.
                maybeAutoEnterTpv();
            }
        });
    }

    private void scheduleStartupCloudSyncDialogAutoDismiss() {
        // Removing the callback first keeps at most one dismissal pending, and restarts the
        // five-second wait.
        startupCloudSyncDialogHandler.removeCallbacks(startupCloudSyncDialogAutoDismiss);
        startupCloudSyncDialogHandler.postDelayed(startupCloudSyncDialogAutoDismiss, SYNC_DIALOG_AUTO_DISMISS_DELAY_MS);
    }

    private void dismissStartupCloudSyncDialog() {
        startupCloudSyncDialogHandler.removeCallbacks(startupCloudSyncDialogAutoDismiss);
        if (startupCloudSyncDialog != null && startupCloudSyncDialog.isShowing()) {
            startupCloudSyncDialog.dismiss();
        }
        // Clearing the references stops later log appends and close-button changes from touching
        // views of a dialog that is already closed.
        startupCloudSyncDialog = null;
        startupCloudSyncLogText = null;
        startupCloudSyncScroll = null;
        startupCloudSyncCloseButton = null;
    }

    private void setStartupTpvEntryEnabled(boolean enabled) {
        startupTpvEntryRequestedEnabled = enabled;
        applyStartupTpvEntryEnabled();
    }

    private void applyStartupTpvEntryEnabled() {
        // Example: during the startup sync the requested state is false, so the buttons stay
        // disabled. After the sync they are enabled only if the schema is also ready. This also
        // applies to the forced cloud-table download row.
        boolean enabled = startupTpvEntryRequestedEnabled && databaseSchemaReady;
        if (buttonStartPos != null) {
            buttonStartPos.setEnabled(enabled);
        }
        if (textStartPos != null) {
            textStartPos.setEnabled(enabled);
        }
        if (buttonForceCloudTableSync != null) {
            buttonForceCloudTableSync.setEnabled(enabled);
        }
        if (textForceCloudTableSync != null) {
            textForceCloudTableSync.setEnabled(enabled);
        }
    }

    private void maybeAutoEnterTpv() {
        // The same conditions are checked before posting and again inside the runnable, because
        // visibility, preferences or the button state can change before it runs.
        if (!autoTpvEntryPending || autoTpvEntryScheduled || !mainActivityVisible || isFinishing()) return;
        if (sharedPrefs == null || !sharedPrefs.getBoolean(PREFERENCE_AUTO_ENTER_TPV, true)) return;
        if (!Globals.virtuaPosConfigured || !databaseSchemaReady || buttonStartPos == null || !buttonStartPos.isEnabled()) return;

        autoTpvEntryScheduled = true;
        buttonStartPos.post(new Runnable() {
            @Override
            public void run() {
                autoTpvEntryScheduled = false;
                if (!autoTpvEntryPending || !mainActivityVisible || isFinishing()) return;
                if (sharedPrefs == null || !sharedPrefs.getBoolean(PREFERENCE_AUTO_ENTER_TPV, true)) return;
                if (!Globals.virtuaPosConfigured || buttonStartPos == null || !buttonStartPos.isEnabled()) return;
                if (startupCloudSyncDialog != null && startupCloudSyncDialog.isShowing()) {
                    dismissStartupCloudSyncDialog();
                }
                AppLog.d(TAG, "Acceso automatico al TPV");
                // performClick runs the normal entry listener, which clears autoTpvEntryPending,
                // so automatic entry happens once.
                buttonStartPos.performClick();
            }
        });
    }

    private void Mostrar_Pantalla_Configuracion(){
        // Stops early when testIfConfigured returns false; otherwise the configuration dialog
        // opens only after the password callback runs.
        if (!GlobalProcess.testIfConfigured(activity)) return ;
        GlobalProcess.requestPasswordAndExecute(activity, () -> {
            GlobalProcess.showConfigurationDialog(activity, delegate);
        });

    }

    /**
     * Without the cloud version it enters directly. With cloud and VeriFactu active, pending
     * tickets skip the VeriFactu refresh with a toast and go to the expiry check. Otherwise
     * VeriFactu data is fetched with the start flag, and processFinish continues under
     * "getVeriFactuDataAndStart". With cloud and no VeriFactu, it goes straight to the expiry
     * check.
     */
    private void StartPosSystem(){
        AppLog.d(TAG, "StartPosSystem");
        if (Globals.versionCloudConnected){
            if (Globals.veriFactuActive) {

                if (Globals.get_tickets_pendientes()>0) {
                    DialogFunctions.showToast(activity.getApplicationContext(), activity.getResources().getString(R.string.verifacturevisioncanceled));
                    StartPosSystemIfNotExpiredNow();
                    return;
                }
                GlobalProcess.getCurrentVeriFactuData(activity, delegate, true);
            }else{
                StartPosSystemIfNotExpiredNow();
            }
        }
        else{
            StartPosSystemNow();
        }
    }

    private void StartPosSystemIfNotExpiredNow() {
        if (Globals.versionCloudConnected) {
            // With the cloud version, entry waits for the callback passed to showIfExpired.
            GlobalProcess.showIfExpired(activity,()->{
                StartPosSystemNow();
            });
        } else
            StartPosSystemNow();
    }
    private void StartPosSystemNow(){
        // When TpvGroupChange.show returns true, entry stops here.
        if (TpvGroupChange.show(this)) return;
        // The orientation is fixed from the horizontal-screen option before the sale screen is
        // launched.
        if (Globals.opt_montar_pantalla_horizontal) {
            AppLog.d(TAG,"--->Redimensiando SCREEN_ORIENTATION_LANDSCAPE ");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            AppLog.d(TAG,"--->Redimensiando SCREEN_ORIENTATION_LANDSCAPE end");
        }
        else {
            AppLog.d(TAG,"--->Redimensiando SCREEN_ORIENTATION_PORTRAIT ");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            AppLog.d(TAG,"--->Redimensiando SCREEN_ORIENTATION_PORTRAIT end");
        }

        // Layouts are requested, a non-cancelable progress dialog is shown, and the sale screen is
        // launched from an IO executor task, which then dismisses the dialog.
        if (GlobalProcess.testIfConfigured(activity)) {
            CloudTableLayoutManager.requestDownload(activity);
            final ProgressDialog pd = ProgressDialog.show(this,
                    activity.getResources().getString(R.string.tpv_cargando_aplicacion),
                    activity.getResources().getString(R.string.tpv_por_favor_espere), true, false);
            AppExecutors.runOnIo(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(activity, MainSellScreen.class);
                    startActivity(intent);
                    pd.dismiss();
                }
            });
        }
    }

    private void Activate_nfc_pay(){
        final SharedPreferences sharedPrefs = Prefs.get(activity);
        Globals.loadPreferences(sharedPrefs);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomDialogStyle);
        View dialogView = getLayoutInflater().inflate(R.layout.nfc_config, null);
        builder.setView(dialogView);

        final EditText nfc_input_mail = (EditText) dialogView.findViewById(R.id.nfc_input_mail);
        final EditText nfc_input_phone = (EditText) dialogView.findViewById(R.id.nfc_input_phone);
        nfc_input_mail.setText(Globals.preferencias_payment_email_string);
        nfc_input_phone.setText(Globals.preferencias_payment_phone_string);
        final AlertDialog dialog = builder.create();
        Button btn_nfc_config_cancel = (Button) dialogView.findViewById(R.id.btn_nfc_config_cancel);
        Button btn_nfc_config_ok = (Button) dialogView.findViewById(R.id.btn_nfc_config_ok);

        btn_nfc_config_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                        dialog.dismiss();
                }

        });

        btn_nfc_config_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                Editable nfc_input_mail_text = nfc_input_mail.getText();
                Editable nfc_input_phone_text = nfc_input_phone.getText();
                Globals.preferencias_payment_email_string = String.valueOf(nfc_input_mail_text);
                Globals.preferencias_payment_phone_string = String.valueOf(nfc_input_phone_text);
                Globals.savePreferences(sharedPrefs);
                dialog.dismiss();
                send_nfc_config();
            }

        });
        DialogFunctions.showStyledDialog(dialog);
    }



    /**
     * With force set it opens the wizard straight away; StartActivity uses this for unconfigured
     * devices. Otherwise the wizard opens only after the password callback.
     */
    public void loadInitialWizar(boolean force){
        if (force) {
            Intent wizarintent = new Intent(activity, WizarActivity.class);
            startActivity(wizarintent);
            return;
        }
        GlobalProcess.requestPasswordAndExecute(activity, () -> {
            Intent wizarintent = new Intent(activity, WizarActivity.class);
            startActivity(wizarintent);
        });
    }
    /**
     * Returns true only when the schema is ready at the time of the call. Example with db_version
     * 40: a stored version of 40 is recreated when db_version_grabar is false and only prepared
     * when it is true. Version 41 is refused, with a toast and the buttons disabled. Version 39
     * starts asynchronous creation. While a creation is running it returns false at once.
     */
    private boolean revisarDB() {
	        if (databaseSchemaCheckRunning) return false;
	        DatabaseProvider.set(Tpv.requireOpenDatabase(MainActivity.this));
	        // Fast path: once the schema is ready and DatabaseSchemaManager still confirms it,
	        // only the button state is reapplied.
	        if (databaseSchemaReady && DatabaseSchemaManager.isReady(DatabaseProvider.get())) {
	            applyStartupTpvEntryEnabled();
	            return true;
	        }
	        int current_v = DatabaseProvider.get().getVersion();
        AppLog.d(TAG, "Revisar-DB-Version:" + current_v);

        Boolean actualizardb = false;
        if (current_v == Globals.db_version) {
            AppLog.d(TAG, "Revisar-DB-VersionVersion en development actualizar o crear:");
            if (Globals.db_version_grabar==false)
                actualizardb = true;
        } else if (current_v >= Globals.db_version) {
            AppLog.w(TAG, "La base tiene una version posterior; no se rebaja: actual=" + current_v + " soportada=" + Globals.db_version);
            databaseSchemaReady = false;
            applyStartupTpvEntryEnabled();
            DiagnosticLog.e(TAG, "DB_SCHEMA_NEWER_THAN_APP current=" + current_v
                    + " supported=" + Globals.db_version, null);
            DialogFunctions.showToastLong(activity.getApplicationContext(), R.string.database_schema_update_error);
            return false;
        }else {
            AppLog.d(TAG, "Revisar-DB-VersionVersion inferior, actualizar o crear:");
            actualizardb = true;
        }
        if (actualizardb) {
            // The flags are set before execute, so any StartActivity call that arrives while
            // creation runs stops at the first check. The result comes back as "create_db".
            databaseSchemaCheckRunning = true;
            databaseSchemaReady = false;
            applyStartupTpvEntryEnabled();
            JSONArray lista_tablas = generar_bases_datos.getJsonArrayDB();
            AsyncCreateDbFromJson creadb = new AsyncCreateDbFromJson();
            creadb.processName = "create_db";
            creadb.initialice(delegate, DatabaseProvider.get(), lista_tablas, activity, false, Globals.db_version, Globals.db_version_grabar);
            creadb.execute();
            return false;
        }
        completeDatabaseStartup();
        return databaseSchemaReady;
    }

    /**
     * Prepares the schema and marks it ready. Services that need the database start only once per
     * instance. If any exception occurs, the schema is marked not ready, entry stays disabled and
     * the error is logged and shown in a toast.
     */
    private void completeDatabaseStartup() {
        try {
            DatabaseSchemaManager.prepareAtStartup(DatabaseProvider.get());
            databaseSchemaCheckRunning = false;
            databaseSchemaReady = true;
            if (!databaseDependentServicesStarted) {
                TableLocalSyncManager.startIfNeeded(activity);
                CloudTableLayoutManager.requestDownload(activity);
                databaseDependentServicesStarted = true;
            }
            applyStartupTpvEntryEnabled();
            DiagnosticLog.i(TAG, "DB_SCHEMA_STARTUP_READY version=" + DatabaseProvider.get().getVersion());
        } catch (Exception e) {
            databaseSchemaCheckRunning = false;
            databaseSchemaReady = false;
            applyStartupTpvEntryEnabled();
            DiagnosticLog.e(TAG, "DB_SCHEMA_STARTUP_FAILED", e);
            DialogFunctions.showToastLong(activity.getApplicationContext(), R.string.database_schema_update_error);
        }
    }

    /**
     * Dispatches on the process name, separately for success and failure. Any name that a branch
     * does not list is ignored. Several cases reach views through runOnUiThread, or change sync
     * and queue state that the sender loop reads on its next pass.
     */
    @Override
    public void processFinish(String process,Boolean result,String response){
        AppLog.d(TAG,"processFinish:"+process+" processOk="+result);
        if (result) {
            switch (process) {
                case "ping":
                    DialogFunctions.showToast(activity.getApplicationContext(), activity.getString(R.string.toast_connection_ok));
                    break;
                case "cancelVeriFactuDocument": {

                    // A confirmed annulation is removed from the queue and the in-flight marker is
                    // freed before the menu refreshes.
                    Globals.borrar_json_ticket(Globals.send_back_is_sending_uuid);
                    Globals.send_back_is_sending_uuid= "";
                    Globals.send_back_is_sending_skip_print = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            StartActivity();
                        }
                    });

                    break;
                }
                case "create_db":
                    // After the asynchronous creation finishes, the steps that were skipped
                    // because the schema was not ready are run now: refresh, startup cloud sync
                    // and any manual sync from the intent.
                    completeDatabaseStartup();
                    if (databaseSchemaReady) {
                        StartActivity();
                        maybeRunStartupCloudSync();
                        maybeStartManualFullSyncFromIntent();
                    }
                    break;
                case "venta":
                    // The skip flag is copied before the shared state is cleared, because the
                    // runnable that decides on printing runs later on the UI thread.
                    final boolean skipThisPrint = Globals.send_back_is_sending_skip_print;
                    TableLocalSyncManager.logTableProcess("venta_cloud_ok uuid=" + Globals.send_back_is_sending_uuid + " (borrada de json_tickets)");
                    AppLog.d(TAG, "PRINT_FLOW:SENDING:background_finish venta uuid=" + Globals.send_back_is_sending_uuid
                            + " skipPrint=" + skipThisPrint
                            + " outputHasImprimir=" + (response != null && response.contains("\"imprimir\"")));
                    // Globals.lastJsonSendError holds the payload the sender loop just dispatched;
                    // closeTableAfterSale uses it before the ticket is deleted.
                    TableLocalSyncManager.closeTableAfterSale(this, Globals.lastJsonSendError, true);
                    Globals.borrar_json_ticket(Globals.send_back_is_sending_uuid);
                    Globals.send_back_is_sending_uuid = "";
                    Globals.send_back_is_sending_skip_print = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            StartActivity();
                            if (!skipThisPrint) {
                                GlobalProcess.processJsonSellResponseToPrint(response);
                            }
                        }
                    });
                    break;
                case PROCESS_SALE_STATUS_CHECK:
                    handleSaleStatusCheckSuccess(response);
                    break;
                case "cashless_cancel_refund":
                    Tpv.processCashlessCancelRefundResponse(response);
                    break;
                case "syncImpRouterConfig":
                    if (ImpRouterConfigSync.processConfigResponse(response)) {
                        DialogFunctions.showToast(activity.getApplicationContext(), R.string.imp_router_sync_orders_finish);
                        finishManualFullSync(getString(R.string.manual_sync_complete));
                    } else {
                        DialogFunctions.showToast(activity.getApplicationContext(), R.string.imp_router_sync_orders_error);
                        finishManualFullSync(getString(R.string.manual_sync_orders_error));
                    }
                    break;
                case "create_functions":
                    // This case acts only during a function-button sync. If
                    // PosFunctionTemplateSync.request cannot start, that phase ends with the
                    // local-functions message.
                    if (functionButtonSyncPending && !PosFunctionTemplateSync.request(activity, delegate, true)) {
                        finishFunctionButtonSync(getString(R.string.manual_sync_local_functions_ready));
                    }
                    break;
                case "sincronizeCloudTpvFunctions":
                    // When mountResponse returns false the phase ends with the template-missing
                    // message. Otherwise the phase ends when the "saveTpvFunctionsInDb" result
                    // arrives.
                    if (!PosFunctionTemplateSync.mountResponse(activity, delegate, response)) {
                        finishFunctionButtonSync(getString(R.string.manual_sync_template_missing));
                    }
                    break;
                case "sincronizeCloudTpvData":{
                    // The response body is Base64 text; it is decoded before
                    // processSincronizeTpvDBFromJson receives it.
                    String data_dbstring_base64 = EncodeFunctions.decodificar_base64(response);
                    GlobalProcess.processSincronizeTpvDBFromJson(activity, delegate, data_dbstring_base64);
                    break;
                }
                case "saveTpvFunctionsInDb":
                    finishFunctionButtonSync(getString(R.string.manual_sync_template_applied));
                    break;
                case "saveItemsInDb":
                    // A non-zero Globals.lineas_enviadas_finalizado moves on to the function phase
                    // and marks it pending. Zero calls startProcessSincronizeTPV again instead.
                    if (Globals.lineas_enviadas_finalizado != 0) {
                        functionButtonSyncPending = true;
                        if (manualFullSyncActive) {
                            appendStartupCloudSyncLog(getString(R.string.manual_sync_data_saved));
                            appendStartupCloudSyncLog(getString(R.string.manual_sync_step_functions));
                        }
                        generar_bases_datos.Programar_funciones(activity, delegate, "mago", false);
                    } else {
                        GlobalProcess.startProcessSincronizeTPV(activity, delegate, Globals.virtuaPosConfigured);
                    }
                    break;
                case "sincro":
                    try {
                        // The response must be JSON with a Base64 "data" field. A JSONException is
                        // rethrown as a RuntimeException.
                        JSONObject obj = new JSONObject(response);
                        String data_dbstring_base64 = EncodeFunctions.decodificar_base64(obj.getString("data").toString());
                        AppLog.d(TAG, "REcibido sincro ProcessWebLink= : " + data_dbstring_base64.length());
                        GlobalProcess.processSincronizeTpvDBFromJson(activity, delegate, data_dbstring_base64);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    break;
                case "getVeriFactuData":
                    // Without the start flag, a successful update only refreshes and shows the
                    // VeriFactu data. The start variant below also requests cloud recovery and
                    // continues into the sale screen.
                    if (GlobalProcess.processSincronizeVeriFactuData(activity,delegate,response,false)) {
                        StartActivity();
                        GlobalProcess.showCurrentVeriFactuData(activity);
                    }
                    break;
                case "getVeriFactuDataAndStart": {
                    if (GlobalProcess.processSincronizeVeriFactuData(activity,delegate,response,true)) {
                        StartActivity();
                        TableLocalSyncManager.requestCloudRecovery(activity, "startup_after_verifactu_sync");
                        StartPosSystemIfNotExpiredNow();
                    }
                    break;
                }
                case "nfc_config":
                    ProcessUrlFromTPV(response);
                    break;
                case "startPosNow":{
                    TableLocalSyncManager.requestCloudRecovery(activity, "startup_after_verifactu_dialog");
                    StartPosSystemIfNotExpiredNow();
                    break;
                }
                case "getExire":
                    AppLog.d(TAG,"processFinish: output="+response);
                    try {
                        // The order is VeriFactu data, licence data, device information saved to
                        // the database, cable configuration, layout download, preference save, and
                        // then refresh. Malformed JSON is rethrown as a RuntimeException.
                        JSONObject jsonObject = new JSONObject(response);
                        GlobalProcess.processJsonVeriFactuObject(jsonObject);
                        Globals.processJsonLicenseObject(jsonObject);
                        CloudTableLayoutManager.applyDeviceInfo(DatabaseProvider.get(), jsonObject);
                        Globals.processJsonCableConfiguration(sharedPrefs, jsonObject);
                        CloudTableLayoutManager.requestDownload(this);
                        AppLog.d(TAG, "processFinish: Globals.expireDate=" + Globals.expireDate);
                        Globals.savePreferences(sharedPrefs);
                        StartActivity();
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    break;
            }
        }else{
            switch (process) {
                case "ping":
                    DialogFunctions.showToast(activity.getApplicationContext(), activity.getString(R.string.toast_connection_error));
                    break;
                case "sincronizeCloudTpvFunctions":
                    if (functionButtonSyncPending) {
                        finishFunctionButtonSync(getString(R.string.manual_sync_template_download_error));
                    }
                    break;
                case "syncImpRouterConfig":
                    DialogFunctions.showToast(activity.getApplicationContext(), R.string.imp_router_sync_orders_error);
                    finishManualFullSync(getString(R.string.manual_sync_orders_error));
                    break;
                case PROCESS_SALE_STATUS_CHECK:
                    AppLog.d(TAG, "PRINT_FLOW:SENDING:status_check_error uuid=" + Globals.send_back_is_sending_uuid
                            + " output=" + response);
                    // A failed status check keeps the sale queued and waits 60 seconds before the
                    // next pass.
                    keepCurrentSaleForStatusCheck(60000, "status_check_connection_error");
                    break;
                case "venta": {
                    // The retry wait is 10 seconds. It becomes 30 seconds only when the error is a
                    // socket timeout and the queued sale could be marked for a status check. The
                    // ticket stays in json_tickets either way.
                    long retryMs = 10000;
                    if (Globals.isSocketTimeoutConnectionError(response) && markCurrentBackgroundSaleForStatusCheck(response)) {
                        retryMs = 30000;
                    }
                    TableLocalSyncManager.logTableProcess("venta_cloud_error uuid=" + Globals.send_back_is_sending_uuid + " (sigue en json_tickets, se reintentara)");
                    AppLog.d(TAG, "PRINT_FLOW:SENDING:background_finish_error venta uuid=" + Globals.send_back_is_sending_uuid
                            + " output=" + response + " retrySleep=" + retryMs);
                    clearBackgroundSendingState(retryMs);
                    break;
                }
                case "cashless_cancel_refund":
                    Tpv.processCashlessCancelRefundError(response);
                    break;
                case "cancelVeriFactuDocument": {
                    AppLog.d(TAG, "Error al enviar anulacion en back; se descarta porque necesita confirmacion. uuid="+ Globals.send_back_is_sending_uuid);
                    // A failed annulation is removed from the queue rather than retried, and the
                    // next pass waits 5 seconds.
                    if(!Globals.send_back_is_sending_uuid.equals("")) Globals.borrar_json_ticket(Globals.send_back_is_sending_uuid);
                    Globals.send_back_is_sending_sleep = 5000l;
                    Globals.send_back_is_sending_uuid= "";
                    Globals.send_back_is_sending_skip_print = false;
                    DialogFunctions.showToast(activity.getApplicationContext(), R.string.error_anulando_documento_internal_error);
                    break;
                }
                case "create_db":
                    // Creation failed, so the schema is marked not ready and entry stays disabled
                    // until a later revisarDB call starts creation again.
                    databaseSchemaCheckRunning = false;
                    databaseSchemaReady = false;
                    applyStartupTpvEntryEnabled();
                    DiagnosticLog.e(TAG, "DB_SCHEMA_STARTUP_FAILED output=" + response, null);
                    DialogFunctions.showToastLong(activity.getApplicationContext(), R.string.database_schema_update_error);
                    break;
                case "getVeriFactuData":
                    GlobalProcess.showCurrentVeriFactuDataWithConnectionError(activity);
                    DialogFunctions.showToast(activity.getApplicationContext(), activity.getString(R.string.toast_connection_error));
                    break;
                case "getVeriFactuDataAndStart":
                    GlobalProcess.veriFactuConnectionError(activity,delegate);
                    DialogFunctions.showToast(activity.getApplicationContext(), activity.getString(R.string.toast_connection_error));
                    break;
            }
        }
    }
    public void processFinishOLD(String process,Boolean result,String response){
        AppLog.d(TAG,"processFinish:"+response);
        Boolean continuar_sincro = false;
        if (response == null){
            AppLog.d(TAG,"REcibido processFinish es null!!!= : "+response);
            continuar_sincro = true;
            response="";
        }
        if (String.valueOf(response).equals("")){
            AppLog.d(TAG,"REcibido processFinish es nadda!!!= : "+response);
            continuar_sincro = true;
            response="";
        }

        try {

            JSONObject obj = new JSONObject(response);
            if (obj.getString("process").equals("venta")) {
                AppLog.d(TAG," processFinish VENTA= : ");
                if ( obj.getString("result").equals("ok")){
                    AppLog.d(TAG,"processFinish"+response+"OK uuid="+ Globals.send_back_is_sending_uuid);
                    Globals.borrar_json_ticket(Globals.send_back_is_sending_uuid);
                }
                else{
                    AppLog.d(TAG,"processFinish ERROR uuid="+ Globals.send_back_is_sending_uuid);
                    Globals.send_back_is_sending_sleep = 10000l;
                }
                Globals.send_back_is_sending_uuid= "";
            } else {
                if (obj.getString("async").equals("geturl")){
                    AppLog.d(TAG," Detectado geturl se pasa a procesar = no debe esta continue sincro : ");
                    String data_dbstring_base64 = EncodeFunctions.decodificar_base64(obj.getString("data").toString());
                    AppLog.d(TAG,"processFinish"+data_dbstring_base64);
                    ProcessUrlFromTPV(data_dbstring_base64);
                }
                if (obj.getString("async").equals("mount_db")){
                    AppLog.d(TAG," Detectado mountdb = : ");
                    if (Globals.lineas_enviadas_finalizado == 0){
                        AppLog.d(TAG," Detectado REsincoronizo = : "+Globals.lineas_enviadas);
                        continuar_sincro = true;
                    }
                }
                if (obj.getString("process").equals("sincro")){
                    AppLog.d(TAG," Detectado sincro 111= : ");
                    generar_bases_datos.Programar_funciones(activity,delegate,"mago",true);
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (continuar_sincro) {
            AppLog.d(TAG, "Continuo Sincro : " + Globals.lineas_enviadas);
            sincronizar_tpv();
        }
        AppLog.d(TAG,"REcibido processFinish= : ");
    }

    private void send_nfc_config(){
        AppLog.d(TAG,"send_nfc_config");
        JSONObject obj = new JSONObject();
        try {
            obj.put("funcion", "nfc_config");
            obj.put("version",Globals.syncro_version);
            obj.put("nfc_phone",Globals.preferencias_payment_phone_string);
            obj.put("nfc_email",Globals.preferencias_payment_email_string);
            obj = Globals.addDataToSend(obj);
            String url = Globals.serverUrl;
            String api_function = Globals.server_nfc_activate;
            GlobalProcess.sendAsyncUrlDataToCloud(activity, delegate, url + api_function, obj, "nfc_config", getString(R.string.nfc_activate_call), Globals.android_virtuapos_string, true, true);
       } catch (JSONException e) {
            e.printStackTrace();
        }
        AppLog.d(TAG,"json enviado al tpv:"+obj.toString());
    }


    /**
     * With the cloud version connected it sends through GlobalProcess.sendAsyncUrlDataToSystem.
     * Otherwise it runs AsyncUrlGet with the given timeout and the fields added by
     * Globals.addDataToSend, with no visible connection dialog and no reconnect prompt. Either way
     * the result arrives in processFinish under the given process name.
     */
    public void sendAsyncUrlDataBackGround(JSONObject send_data,String function,String process,Integer timeout){
        AppLog.d(TAG,"sendAsyncUrlDataBackGround :"+process+"data="+send_data);
        AppLog.d(TAG,"sendAsyncUrlDataBackGround :"+process+"serverUrl="+function);

        AppLog.d(TAG, "PRINT_FLOW:SENDING:background_dispatch processName=" + process
                + " serverApiUrl=" + function
                + " currentUuid=" + Globals.send_back_is_sending_uuid
                + " visibleConnection=false");
        if (Globals.versionCloudConnected) {
            GlobalProcess.sendAsyncUrlDataToSystem(activity, delegate, Globals.serverUrl + function, send_data, process, "background", false, false, 2);
        }else {

            AsyncUrlGet asyncurlget = new AsyncUrlGet();
            JSONObject send_add_data = Globals.addDataToSend(send_data);
            asyncurlget.initialice(activity, delegate, Globals.serverUrl + function, send_add_data, timeout);
            asyncurlget.processName = process;
            asyncurlget.sendJsonAsData = true;
            asyncurlget.visibleConnection = false;
            asyncurlget.askToReconnect = false;
            asyncurlget.execute();
        }
        AppLog.d(TAG,"sendAsyncUrlData :FIN:");
    }

    private void clearBackgroundSendingState(long sleepMs) {
        // An empty UUID lets the sender loop pick a ticket again, and sleepMs sets how long the
        // loop waits before its next pass.
        Globals.send_back_is_sending_sleep = sleepMs;
        Globals.send_back_is_sending_uuid = "";
        Globals.send_back_is_sending_skip_print = false;
    }

    /**
     * Returns null for a null or empty UUID, a missing row, or a decoding or parse error. The
     * cursor is closed in finally on every path.
     */
    private JSONObject getQueuedSellJson(String uuid) {
        if (uuid == null || uuid.equals("")) return null;
        Cursor cursor = null;
        try {
            cursor = DatabaseProvider.get().rawQuery("Select data from json_tickets WHERE uuid = ? LIMIT 1", new String[]{uuid});
            if (cursor == null || !cursor.moveToFirst()) return null;
            String json_file_decoded = EncodeFunctions.decodificar_base64(cursor.getString(cursor.getColumnIndex("data")));
            return new JSONObject(json_file_decoded);
        } catch (Exception e) {
            AppLog.e(TAG, "PRINT_FLOW:SENDING:getQueuedSellJson error uuid=" + uuid, e);
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private boolean updateQueuedSellJson(String uuid, JSONObject json) {
        // Returns false for a blank UUID or a null object; otherwise returns the result of
        // Globals.updateSellToSendInBackground.
        if (uuid == null || uuid.equals("") || json == null) return false;
        return Globals.updateSellToSendInBackground(uuid, json.toString());
    }

    /**
     * After a timeout, this rewrites the queued sale so the next pass checks its status instead of
     * resending it. It resets the check count to 0 and records send_timeout. It returns false when
     * the row is missing, the JSON is a v5 sale close, or the update fails; the caller then keeps
     * the shorter retry wait.
     */
    private boolean markCurrentBackgroundSaleForStatusCheck(String response) {
        String uuid = Globals.send_back_is_sending_uuid;
        JSONObject json = getQueuedSellJson(uuid);
        if (json == null) return false;
        if (GlobalProcess.isCloudV5SaleCloseJson(json)) {
            AppLog.d(TAG, "PRINT_FLOW:SENDING:background_timeout_v5_sale_no_status_check uuid=" + uuid);
            return false;
        }
        Globals.prepareSellForStatusCheck(json, response);
        try {
            json.put("_local_check_sell_status_count", 0);
            json.put("_local_last_sell_status", "send_timeout");
        } catch (JSONException e) {
            AppLog.e(TAG, "PRINT_FLOW:SENDING:markCurrentBackgroundSaleForStatusCheck json error uuid=" + uuid, e);
        }
        boolean updated = updateQueuedSellJson(uuid, json);
        AppLog.d(TAG, "PRINT_FLOW:SENDING:background_timeout_mark_check uuid=" + uuid + " updated=" + updated);
        return updated;
    }

    /**
     * A status check needs all of these: the cloud version, a JSON that is not a v5 sale close, a
     * non-empty status URL, and the _local_check_sell_status_before_send flag in the queued JSON.
     */
    private boolean shouldCheckSaleStatusBeforeSend(JSONObject json) {
        return Globals.versionCloudConnected
                && !GlobalProcess.isCloudV5SaleCloseJson(json)
                && Globals.serverApiCheckSellStatusURL != null
                && !Globals.serverApiCheckSellStatusURL.equals("")
                && json != null
                && json.optBoolean("_local_check_sell_status_before_send", false);
    }

    private void dispatchSaleStatusCheck(JSONObject json, String uuid) throws JSONException {
        // The payload is a copy made through toString, so removing local keys and adding
        // backgroundMode leaves the object read from the queue unchanged.
        JSONObject payload = new JSONObject(json.toString());
        Globals.removeBackgroundTicketLocalKeys(payload);
        payload.put("backgroundMode", true);
        // Setting the in-flight UUID stops the sender loop from dispatching another ticket until
        // processFinish handles this check.
        Globals.send_back_is_sending_uuid = uuid;
        Globals.send_back_is_sending_sleep = 500l;
        AppLog.d(TAG, "PRINT_FLOW:SENDING:background_queue dispatchStatusCheck uuid=" + uuid
                + " uniqueID=" + payload.optString("uniqueID", ""));
        sendAsyncUrlDataBackGround(payload, Globals.serverApiCheckSellStatusURL, PROCESS_SALE_STATUS_CHECK, 0);
    }

    /**
     * Records the status in the queued sale and saves it when the row exists. The in-flight marker
     * is freed in every case, with the given wait before the next pass.
     */
    private void keepCurrentSaleForStatusCheck(long sleepMs, String status) {
        String uuid = Globals.send_back_is_sending_uuid;
        JSONObject json = getQueuedSellJson(uuid);
        if (json != null) {
            Globals.prepareSellForStatusCheck(json, status);
            try {
                json.put("_local_last_sell_status", status);
            } catch (JSONException e) {
                AppLog.e(TAG, "PRINT_FLOW:SENDING:keepCurrentSaleForStatusCheck json error uuid=" + uuid, e);
            }
            updateQueuedSellJson(uuid, json);
        }
        AppLog.d(TAG, "PRINT_FLOW:SENDING:status_check_keep uuid=" + uuid + " status=" + status + " sleep=" + sleepMs);
        clearBackgroundSendingState(sleepMs);
    }

    /**
     * Outcome table: processed with safe_to_remove deletes the ticket and retries after 500 ms;
     * processing waits 30 seconds. not_found with can_retry counts attempts. Any other result
     * waits 5 minutes, using status_check_conflict when the result is empty. An unparsable
     * response waits 60 seconds.
     */
    private void handleSaleStatusCheckSuccess(String response) {
        String uuid = Globals.send_back_is_sending_uuid;
        AppLog.d(TAG, "PRINT_FLOW:SENDING:status_check_success uuid=" + uuid + " output=" + response);
        if (uuid == null || uuid.equals("")) {
            clearBackgroundSendingState(30000);
            return;
        }
        try {
            JSONObject statusObj = new JSONObject(response);
            String statusResult = statusObj.optString("result", "");
            boolean safeToRemove = statusObj.optBoolean("safe_to_remove_from_queue", false);
            if (statusResult.equals("processed") && safeToRemove) {
                AppLog.d(TAG, "PRINT_FLOW:SENDING:status_check_processed_remove uuid=" + uuid
                        + " document_id=" + statusObj.optString("document_id", ""));
                Globals.borrar_json_ticket(uuid);
                clearBackgroundSendingState(500);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        StartActivity();
                    }
                });
                return;
            }
            if (statusResult.equals("processing")) {
                keepCurrentSaleForStatusCheck(30000, "processing");
                return;
            }
            if (statusResult.equals("not_found") && statusObj.optBoolean("can_retry", false)) {
                JSONObject json = getQueuedSellJson(uuid);
                if (json == null) {
                    clearBackgroundSendingState(30000);
                    return;
                }
                // Example: the first and second not_found keep the check flag and wait 30 seconds
                // each. The third reaches 3, removes the flag and the last send error, and frees
                // the loop after 500 ms, so the next pass resends the sale normally.
                int checkCount = json.optInt("_local_check_sell_status_count", 0) + 1;
                try {
                    json.put("_local_check_sell_status_count", checkCount);
                    json.put("_local_last_sell_status", "not_found");
                    if (checkCount >= 3) {
                        json.remove("_local_check_sell_status_before_send");
                        json.remove("_local_last_send_error");
                        json.put("_local_last_sell_status", "not_found_retry_enabled");
                        updateQueuedSellJson(uuid, json);
                        AppLog.d(TAG, "PRINT_FLOW:SENDING:status_check_not_found_retry_sale uuid=" + uuid
                                + " checkCount=" + checkCount);
                        clearBackgroundSendingState(500);
                        return;
                    }
                    json.put("_local_check_sell_status_before_send", true);
                    updateQueuedSellJson(uuid, json);
                    AppLog.d(TAG, "PRINT_FLOW:SENDING:status_check_not_found_wait uuid=" + uuid
                            + " checkCount=" + checkCount);
                    clearBackgroundSendingState(30000);
                } catch (JSONException e) {
                    AppLog.e(TAG, "PRINT_FLOW:SENDING:status_check_not_found json error uuid=" + uuid, e);
                    keepCurrentSaleForStatusCheck(60000, "not_found_json_error");
                }
                return;
            }
            keepCurrentSaleForStatusCheck(300000, statusResult.equals("") ? "status_check_conflict" : statusResult);
        } catch (JSONException e) {
            AppLog.e(TAG, "PRINT_FLOW:SENDING:status_check_parse_error uuid=" + uuid, e);
            keepCurrentSaleForStatusCheck(60000, "status_check_parse_error");
        }
    }

    /**
     * Reached from the "nfc_config" result. When funcion is nfc_config and activate is true it
     * sets Globals.nfc_actived and saves preferences. Other values only log, and JSON errors are
     * printed. The return value is false on every path.
     */
    private boolean ProcessUrlFromTPV(String arr_data_json){
        try {
            JSONObject obj = new JSONObject(arr_data_json);
            AppLog.d(TAG, "ProcessSyncroFromTPV = : " + obj.toString());

            if (obj.getString("funcion").equals("nfc_config")) {
                AppLog.d(TAG, "nfc_config = : ");
                if (obj.getBoolean("activate")) {
                    Globals.nfc_actived = true;
                    SharedPreferences sharedPrefs = Prefs.get(activity);
                    Globals.savePreferences(sharedPrefs);
                    AppLog.d(TAG, "nfc_config = : ACTIVADO ");
                } else {
                    AppLog.d(TAG, "nfc_config = : NO ACTIVADO ");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }




    // Background loop that sends the queued tickets stored in json_tickets, one at a time.
    private void RepeatTask() {
        // Only one sender thread is created per activity instance, because onResume calls
        // RepeatTask on every resume. The loop runs while the activity is paused behind the sale
        // screen and ends once it is destroyed; a recreated instance starts its own.
        if (repeatTaskThread == null) {
            repeatTaskThread = new Thread() {
                @Override
                public void run() {
                    // Each pass posts its work to the UI thread and then sleeps. The sleep length
                    // is whatever Globals.send_back_is_sending_sleep holds at that moment, set by
                    // the last completed pass or by processFinish.
                    while (!isDestroyed()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // When neither send flag is set, the loop just polls every 10
                                // seconds.
                                if (Globals.send_back || Globals.send_back_temporal){
                                    // A non-empty UUID means a ticket is still waiting for its
                                    // processFinish result, so only one ticket is ever in flight.
                                    if (Globals.send_back_is_sending_uuid.equals("")){
                                        Cursor c;
                                        String uuid_actual = "";
                                        String json_file = "";
                                        try {
                                            // LIMIT 1 reads at most one queued row, so the while
                                            // loop runs at most once. The query sets no order for
                                            // choosing that row.
                                            c = DatabaseProvider.get().rawQuery("Select * from json_tickets LIMIT 1", null);
                                            if (c != null) {
                                                while (c.moveToNext()) {
                                                    uuid_actual = c.getString(c.getColumnIndex("uuid"));
                                                    json_file = EncodeFunctions.decodificar_base64(c.getString(c.getColumnIndex("data")));
                                                }
                                                c.close();
                                            }

                                            // An empty queue waits 5 seconds before checking
                                            // again.
                                            if (uuid_actual.equals("")) {
                                                Globals.send_back_is_sending_sleep = 5000l;
                                                Globals.send_back_is_sending_skip_print = false;
                                            }
                                            else {
                                                boolean skipPrintData = false;
                                                try {
                                                    JSONObject spObj = new JSONObject(json_file);
                                                    // A sale whose QR was already printed locally is
                                                    // sent with printing skipped, so processFinish does
                                                    // not print the cloud response.
                                                    skipPrintData = spObj.optBoolean("_local_web_qr_printed", false);
                                                    Globals.send_back_is_sending_skip_print = skipPrintData;
                                                    boolean checkStatusBeforeSend = shouldCheckSaleStatusBeforeSend(spObj);
                                                    AppLog.d(TAG, "PRINT_FLOW:SENDING:background_queue picked uuid=" + uuid_actual
                                                            + " skipPrint=" + skipPrintData
                                                            + " checkStatus=" + checkStatusBeforeSend
                                                            + " jsonLen=" + json_file.length());
                                                    AppLog.d(TAG, "process SendBack:send async");
                                                    // Annulation payloads are deleted from the queue
                                                    // without being sent, and the next pass comes after
                                                    // 500 ms.
                                                    if (GlobalProcess.isCloudTicketAnnulationJson(spObj)) {
                                                        AppLog.d(TAG, "PRINT_FLOW:SENDING:background_queue discardCancelVeriFactu uuid="
                                                                + uuid_actual);
                                                        Globals.borrar_json_ticket(uuid_actual);
                                                        Globals.send_back_is_sending_skip_print = false;
                                                        Globals.send_back_is_sending_sleep = 500l;
                                                    } else if (checkStatusBeforeSend) {
                                                        dispatchSaleStatusCheck(spObj, uuid_actual);
                                                    } else {
                                                        // Local keys are removed and backgroundMode is set
                                                        // before sending. The payload is kept in
                                                        // Globals.lastJsonSendError, which the venta success
                                                        // case passes to closeTableAfterSale.
                                                        Globals.removeBackgroundTicketLocalKeys(spObj);
                                                        spObj.put("backgroundMode", true);
                                                        Globals.lastJsonSendError = spObj;
                                                        // A cancelVeriFactuDocument function is sent under
                                                        // its own process name, so its result lands in that
                                                        // case of processFinish rather than in venta.
                                                        if ((spObj.has("functionName")) && (spObj.getString("functionName").equals("cancelVeriFactuDocument"))) {
                                                            AppLog.d(TAG, "PRINT_FLOW:SENDING:background_queue dispatchFunction uuid="
                                                                    + uuid_actual + " functionName=" + spObj.getString("functionName"));
                                                            sendAsyncUrlDataBackGround(spObj, GlobalProcess.processTpvFunctionApiPath(spObj.getString("functionName")), spObj.getString("functionName"), 0);
                                                        } else {
                                                            AppLog.d(TAG, "PRINT_FLOW:SENDING:background_queue dispatchVenta uuid="
                                                                    + uuid_actual
                                                                    + " skipPrint=" + Globals.send_back_is_sending_skip_print
                                                                    + " endpointMode=" + GlobalProcess.saleCloseApiMode()
                                                                    + " serverApiUrl=" + GlobalProcess.saleCloseApiPath());
                                                            sendAsyncUrlDataBackGround(spObj, GlobalProcess.saleCloseApiPath(), "venta", 0);
                                                        }
                                                        // Marking the ticket in flight after dispatch blocks
                                                        // further dispatches until processFinish clears the
                                                        // marker. The next pass comes after 500 ms.
                                                        Globals.send_back_is_sending_uuid = uuid_actual;
                                                        Globals.send_back_is_sending_sleep = 500l;
                                                    }

                                                } catch (JSONException e) {
                                                    // On a JSON error the in-flight marker stays empty,
                                                    // so the same row is picked again on the next pass.
                                                    Globals.send_back_is_sending_skip_print = false;
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        catch(SQLException er){
                                            // A database error is logged and the pass ends; the
                                            // next pass tries again after the current sleep.
                                            AppLog.e(TAG,"Error al realizar el borrado de ticket");
                                            er.printStackTrace();
                                        }
                                    }
                                }
                                else {
                                    Globals.send_back_is_sending_sleep = 10000l;
                                }
                            }
                        });
                        try {
                            Thread.sleep(Globals.send_back_is_sending_sleep);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            repeatTaskThread.start();
        }
    }

    private void sincronizar_tpv(){
    }
}
