/*
 * Runs a setup loop, one step per second, that puts the device into demo mode through six stages
 * shown as buttons: network access, local database, system connection, device link, data sync and
 * functions sync. Each stage keeps its progress in a shared Globals status field, where 0 starts
 * the stage, 9 marks success and -1 means done. continuar_configuracion works only on the first
 * stage not yet at -1, and re-arms the one-shot timer through Iniciar_Timer_Config while that
 * status stays above -2. Stages that wait on background work park at -2, and processFinish resumes
 * them when the task reports back. Each button resets its own stage to 0, and once all six stages
 * reach -1 the demo flags are saved and the activity finishes.
 */
package pos.bralato.virtuapos;

import DorroRex.AsyncCreateDbFromJson;
import DorroRex.AsyncMountDb;
import DorroRex.AsyncResponse;
import DorroRex.AsyncUrlGet;

import Utils.HttpUtils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.app.R;

import controles.ClassicModalTheme;
import controles.SetupProgressAppearance;
import controles.Tpv;

import belriNix.EncodeFunctions;

import functions.DialogFunctions;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.Globals;
import pos.bralato.Prefs;

import sincronizar.generar_bases_datos;

/**
 * Implements AsyncResponse so that it can pass itself to its own background tasks as the receiver
 * of their results.
 */
public class ConfigToDemoActivity extends Activity implements AsyncResponse {

    static final String TAG = "ConfigToDemoActivity";

    /**
     * When true, skips the database mount and the setup loop and only shows the fixed stage chosen
     * by the "test_demo_stage" intent extra.
     */
    private boolean testPreview;

    /**
     * One-shot timer, created anew for each tick and cancelled once it has fired or in onDestroy.
     */
    private Timer timer;
    private Activity activity = null;
    /**
     * Same object as activity; handed to the async tasks so that their results arrive in
     * processFinish.
     */
    private AsyncResponse delegate = null;
    /**
     * Created in onCreate on the main thread; timer callbacks are posted here so that view updates
     * run on that thread.
     */
    private Handler handler = null;
    /**
     * Stays null until the first wifiActivate call; that call only fetches the service and turns
     * wifi on, and later calls do the checks.
     */
    private WifiManager wifiManager = null;
    /**
     * True while a tick is pending and after onDestroy; while true, Iniciar_Timer_Config schedules
     * nothing new.
     */
    private boolean timer_iniciado = false;
    /**
     * Shared by wifiConfirmStatus and wifiActivate. After a give-up it is set to 1, not 0.
     */
    private int contador_intentos = 0;
    private TextView txt_info = null;
    private TextView txt_title = null;
    private Button btn_wifi = null;
    private Button btn_db = null;
    private Button btn_web = null;
    private Button btn_tpv = null;
    private Button btn_act = null;
    private Button btn_fun = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference defaults to true, so landscape is used unless prefPantallaGrande is
        // stored as false.
        setRequestedOrientation(Prefs.get(this).getBoolean("prefPantallaGrande", true)
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        testPreview = false;
        AppLog.d(TAG, "onCreate");
        setContentView(R.layout.config_to_demo);

        activity = this;
        delegate = this;
        handler = new Handler();

        if (!testPreview) {
            AppLog.i(TAG, "Montar base de datos->1");
            // The database is mounted before any stage runs, because dataBaseCreateOrUpdate and
            // the async mount tasks read Tpv.clsdbtpv and DatabaseProvider.get().
            Tpv.clsdbtpv = new DBTpv(Tpv.activity);
            DatabaseProvider.set(Tpv.clsdbtpv.getDataBase());
            // Demo mode is saved as soon as the screen opens. The same two flags are saved again
            // at the end, together with virtuaPosConfigured.
            Globals.versionCloudConnected = false;
            Globals.versionDemoConnected = true;
            Globals.savePreferences(Prefs.get(activity));
        }

        txt_info = findViewById(R.id.textInfo);
        txt_title = findViewById(R.id.textTitle);
        txt_title.setText(R.string.config_demo_title);
        btn_wifi = findViewById(R.id.buttonConnectivity);
        // Every button follows this pattern. Setting the stage to 0 takes effect only once the
        // earlier stages are at -1, because the loop always handles the first unfinished stage. If
        // a tick is already pending, Iniciar_Timer_Config does nothing, but that tick reads the
        // new 0.
        btn_wifi.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLog.e(TAG, "Pulsado WIFI");
                        Globals.configWifiStatus = 0;
                        Iniciar_Timer_Config();
                    }
                });
        btn_db = findViewById(R.id.buttonDb);
        btn_db.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLog.e(TAG, "Pulsado DB");
                        Globals.configDbStatus = 0;
                        Iniciar_Timer_Config();
                    }
                });
        btn_web = findViewById(R.id.buttonConnectToSystem);
        btn_web.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLog.e(TAG, "Pulsado WEB");
                        Globals.configConnectToSystem = 0;
                        Iniciar_Timer_Config();
                    }
                });
        btn_tpv = findViewById(R.id.btn_tpv);
        btn_tpv.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Globals.configLinkDevice = 0;
                        Iniciar_Timer_Config();
                    }
                });
        btn_act = findViewById(R.id.btn_act);
        btn_act.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLog.e(TAG, "Pulsado Actualizar");
                        Globals.configSincroData = 0;
                        Iniciar_Timer_Config();
                    }
                });
        btn_fun = findViewById(R.id.btn_fun);
        btn_fun.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLog.e(TAG, "Pulsado Funciones");
                        Globals.configSincroFunctions = 0;
                        Iniciar_Timer_Config();
                    }
                });
        // Deferred with post so that the appearance is applied after the current UI work, when the
        // views from config_to_demo have been set up.
        if (Globals.useModernButtonStyle(this) || ClassicModalTheme.enabled(this)) {
            getWindow().getDecorView().post(() -> {
                SetupProgressAppearance.apply(this);
                if (testPreview) {
                    applyPreviewStage();
                }
            });
        }

        // In preview mode the method returns before the loop is started, so no status field
        // changes.
        if (testPreview) {
            applyPreviewStage();
            return;
        }

        // onResume calls Iniciar_Timer_Config again right after this on first launch; that second
        // call does nothing because timer_iniciado is already true.
        Iniciar_Timer_Config();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (testPreview) return;
        AppLog.d(TAG, "onResume");
        try {
            // Restarts the loop when the screen comes back, for example after a dialog or another
            // activity. A pending tick makes this a no-op.
            Iniciar_Timer_Config();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any pending tick and keeps late callbacks from scheduling a new one.
        if (timer != null) {
            timer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        timer_iniciado = true;
        AppLog.d(TAG, "onDestroy OK");
    }

    private void applyPreviewStage() {
        // The extra is clamped to 0..2. For example, 5 becomes 2, -1 becomes 0 and a missing extra
        // gives 0.
        int stage = Math.max(0, Math.min(2, getIntent().getIntExtra("test_demo_stage", 0)));
        Button[] buttons = new Button[]{btn_wifi, btn_db, btn_web, btn_tpv, btn_act, btn_fun};
        // One row per preview stage, one column per button, in the same order as the buttons
        // array, so icons[stage][i] belongs to buttons[i].
        int[][] icons = new int[][]{
                {R.drawable.access_point_256, R.drawable.database_256, R.drawable.call_computer_256,
                        R.drawable.pocket_pc_256, R.drawable.import_database_256, R.drawable.multi_tool_256},
                {R.drawable.access_point_refresh, R.drawable.database_config, R.drawable.call_computer_256,
                        R.drawable.pocket_pc_config, R.drawable.import_database_config, R.drawable.multi_tool_config},
                {R.drawable.access_point_check, R.drawable.database_check, R.drawable.call_computer_check,
                        R.drawable.pocket_pc_check, R.drawable.import_database_check, R.drawable.multi_tool_check}
        };
        txt_info.setText(stage == 0
                ? R.string.review_demo_preparing
                : stage == 1 ? R.string.review_demo_loading : R.string.review_demo_ready);
        for (int i = 0; i < buttons.length; i++) {
            SetupProgressAppearance.setStatusIcon(buttons[i], icons[stage][i]);
        }
    }

    // Programa una unica ejecucion de continuar_configuracion al cabo de un segundo
    private void Iniciar_Timer_Config() {
        if (testPreview) {
            applyPreviewStage();
            return;
        }
        AppLog.d(TAG, "Iniciar_Timer_Config:" + "->timer_iniciado" + timer_iniciado);
        // Timer runs its task on a background thread, so the task only posts to the handler, and
        // the state machine runs on the main thread.
        if (!timer_iniciado) {
            final TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // post a runnable to the handler
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            AppLog.d(TAG, "                 Iniciar_Timer_Config:" + "->RUN");
                            // Cancelling ends the timer's thread. The flag is cleared before
                            // continuar_configuracion so that its own call back into this method
                            // can schedule the next tick.
                            timer.cancel();
                            timer_iniciado = false;
                            continuar_configuracion();
                        }
                    });

                }
            };
            timer = new Timer();
            timer.schedule(timerTask, 1000);
        }
        // Set even when nothing was scheduled, so several calls within one second collapse into a
        // single tick.
        timer_iniciado = true;
    }

    // Avanza un paso la configuracion: wifi, base de datos, sistema, dispositivo, datos y funciones
    protected void continuar_configuracion() {
        // Wifi stage: 0 goes to 1, then wifiConfirmStatus gives 9 or 2. Status 2 repeats
        // wifiActivate each second until it gives 9 or gives up with -2. From 9 the stage moves to
        // -1.
        if (Globals.configWifiStatus != -1) {
            switch (Globals.configWifiStatus) {
                case -2:
                    txt_info.setText(R.string.config_connection_unavailable);
                    SetupProgressAppearance.setStatusIcon(btn_wifi, R.drawable.access_point_delete);
                    break;
                case 0:
                    SetupProgressAppearance.setStatusIcon(btn_wifi, R.drawable.access_point_256);
                    txt_info.setText(R.string.config_demo_checking_access);
                    Globals.configWifiStatus = 1;
                    break;
                case 1:
                    SetupProgressAppearance.setStatusIcon(btn_wifi, R.drawable.access_point_config);
                    txt_info.setText(R.string.start_config_cloud_wifi_start);
                    wifiConfirmStatus();
                    break;
                case 2:
                    SetupProgressAppearance.setStatusIcon(btn_wifi, R.drawable.access_point_refresh);
                    txt_info.setText(R.string.start_config_cloud_wifi_initializing_wifi);
                    wifiActivate();
                    break;
                case 9:
                    SetupProgressAppearance.setStatusIcon(btn_wifi, R.drawable.access_point_check);
                    txt_info.setText(R.string.toast_connection_ok);
                    Globals.configWifiStatus = -1;
                    break;
            }
            // After a give-up (-2) the loop stops here; only the wifi button restarts it.
            if (Globals.configWifiStatus > -2) {
                Iniciar_Timer_Config();
            }
        } else {
            // Database stage: 0 goes to 1, 1 goes to 2 through dataBaseTestExist, and 2 runs
            // dataBaseCreateOrUpdate, which leaves 9 or -2.
            if (Globals.configDbStatus != -1) {
                AppLog.d(TAG, "configDbStaus:\t=" + Globals.configDbStatus);
                switch (Globals.configDbStatus) {
                    case -2:
                        SetupProgressAppearance.setStatusIcon(btn_db, R.drawable.database_delete);
                        break;
                    case 0:
                        SetupProgressAppearance.setStatusIcon(btn_db, R.drawable.database_256);
                        txt_info.setText(R.string.startSincronizeTpvOkTitle);
                        Globals.configDbStatus = 1;
                        break;
                    case 1:
                        SetupProgressAppearance.setStatusIcon(btn_db, R.drawable.database_config);
                        txt_info.setText(R.string.start_config_db);
                        dataBaseTestExist();
                        break;
                    // The status is already 2 in this branch. dataBaseCreateOrUpdate then replaces
                    // it, so the value it leaves decides whether the loop continues.
                    case 2:
                        SetupProgressAppearance.setStatusIcon(btn_db, R.drawable.database_delete);
                        Globals.configDbStatus = 2;
                        txt_info.setText(R.string.config_database_missing);
                        dataBaseCreateOrUpdate();
                        break;
                    case 9:
                        SetupProgressAppearance.setStatusIcon(btn_db, R.drawable.database_check);
                        txt_info.setText(R.string.start_config_db);
                        Globals.configDbStatus = -1;
                        break;
                }
                // Both -2 and -3 stop the loop at this stage. The "create_db" callback or the
                // database button starts it again.
                if (Globals.configDbStatus > -2) {
                    Iniciar_Timer_Config();
                }
            } else {
                // System stage: two ticks with no network work, 0 to 9 and then 9 to -1.
                if (Globals.configConnectToSystem != -1) {
                    AppLog.d(TAG, "configConectToTPV:\t=" + Globals.configConnectToSystem);
                    switch (Globals.configConnectToSystem) {
                        case 0:
                            SetupProgressAppearance.setStatusIcon(btn_web, R.drawable.call_computer_256);
                            txt_info.setText(R.string.start_system_tpv_connection);
                            Globals.configConnectToSystem = 9;
                            break;
                        case 9:
                            SetupProgressAppearance.setStatusIcon(btn_web, R.drawable.call_computer_check);
                            txt_info.setText(R.string.config_local_tpv_linked);
                            Globals.configConnectToSystem = -1;
                            break;
                    }
                    if (Globals.configConnectToSystem > -2) {
                        Iniciar_Timer_Config();
                    }
                } else {
                    // Device link stage: 0 to 9 to -1 on the timer. A -3 left by the cancel choice
                    // in toastActivateListening has no case and is not above -2, so the loop stops
                    // until the device button is pressed.
                    if (Globals.configLinkDevice != -1) {
                        AppLog.d(TAG, "configLinkDevice:\t=" + Globals.configLinkDevice);

                        switch (Globals.configLinkDevice) {
                            case 0:
                                SetupProgressAppearance.setStatusIcon(btn_tpv, R.drawable.pocket_pc_256);
                                txt_info.setText(R.string.connectionLinkLocalDevice);
                                Globals.configLinkDevice = 9;
                                break;
                            case 9:
                                SetupProgressAppearance.setStatusIcon(btn_tpv, R.drawable.pocket_pc_check);
                                txt_info.setText(R.string.tpv_texto_ok);
                                Globals.configLinkDevice = -1;
                                break;
                        }
                        if (Globals.configLinkDevice > -2) {
                            Iniciar_Timer_Config();
                        }
                    } else {
                        // Data sync stage, done in pages. Each request parks the stage at -2. The
                        // mount callback then sets -3 to fetch the next page, or 9 when the server
                        // reports the last page.
                        if (Globals.configSincroData != -1) {
                            AppLog.d(TAG, "configSincroData:\t=" + Globals.configSincroData);
                            switch (Globals.configSincroData) {
                                // Next page: the request carries the running total in
                                // Globals.lineas_enviadas, which is kept from earlier pages.
                                case -3:
                                    SetupProgressAppearance.setStatusIcon(btn_act, R.drawable.import_database_config);
                                    sincronizar_tpv();
                                    Globals.configSincroData = -2;
                                    break;
                                case -2:
                                    SetupProgressAppearance.setStatusIcon(btn_act, R.drawable.import_database_config);
                                    break;
                                // The line counter is reset only when the stage starts, so a fresh
                                // sync starts at offset 0.
                                case 0:
                                    SetupProgressAppearance.setStatusIcon(btn_act, R.drawable.import_database_256);
                                    txt_info.setText(R.string.start_sincronization_items);
                                    Globals.lineas_enviadas = 0;
                                    sincronizar_tpv();
                                    Globals.configSincroData = -2;
                                    break;
                                case 9:
                                    SetupProgressAppearance.setStatusIcon(btn_act, R.drawable.import_database_check);
                                    txt_info.setText(R.string.tpv_texto_ok);
                                    Globals.configSincroData = -1;
                                    break;
                            }
                            if (Globals.configSincroData > -2) {
                                Iniciar_Timer_Config();
                            }
                        } else {
                            // Functions stage: 0 starts Programar_funciones and parks at -2. The
                            // "create_functions" callback sets 9 or -3, and -3 shows the error and
                            // stops the loop.
                            if (Globals.configSincroFunctions != -1) {
                                AppLog.d(TAG, "configSincroFunctions:\t=" + Globals.configSincroFunctions);
                                switch (Globals.configSincroFunctions) {
                                    case -3:
                                        txt_info.setText(R.string.config_functions_internal_error);
                                        SetupProgressAppearance.setStatusIcon(btn_fun, R.drawable.multi_tool_delete);
                                        break;
                                    case -2:
                                        SetupProgressAppearance.setStatusIcon(btn_fun, R.drawable.multi_tool_config);
                                        break;
                                    case 0:
                                        SetupProgressAppearance.setStatusIcon(btn_fun, R.drawable.multi_tool_256);
                                        txt_info.setText(R.string.start_functions_sincronization);
                                        generar_bases_datos.Programar_funciones(activity, delegate, "mago", false);
                                        Globals.configSincroFunctions = -2;
                                        break;
                                    case 9:
                                        SetupProgressAppearance.setStatusIcon(btn_fun, R.drawable.multi_tool_check);
                                        txt_info.setText(R.string.tpv_texto_ok);
                                        Globals.configSincroFunctions = -1;
                                        break;
                                }
                                if (Globals.configSincroFunctions > -2) {
                                    Iniciar_Timer_Config();
                                }
                            } else {
                                // Reached only when all six status fields are -1. The configured
                                // flag is saved before the activity closes.
                                Globals.virtuaPosConfigured = true;
                                Globals.versionCloudConnected = false;
                                Globals.versionDemoConnected = true;
                                Globals.savePreferences(Prefs.get(activity));
                                this.finish();
                            }
                        }
                    }
                }
            }
        }
    }

    private void sincronizar_tpv() {
        // Preferences are reloaded into Globals before the request is built, so serverUrl and the
        // other send fields reflect stored values.
        Globals.loadPreferences(Prefs.get(activity));
        AppLog.e(TAG, "sincronizar_tpv");
        Globals.Url_Data = null;
        JSONObject jSonArgument = new JSONObject();
        try {
            jSonArgument.put("funcion", "sincro");
            jSonArgument.put("funcion2", "mago");

            jSonArgument.put("mesa_numero", "");
            jSonArgument.put("mesa_activa", "0");
            jSonArgument.put("version", Globals.syncro_version);
            // Offset into the server's data. For example, after pages of 500 and then 300 lines,
            // the third request sends 800.
            jSonArgument.put("lineas_enviadas", Globals.lineas_enviadas);

            // addDataToSend returns the object that is actually sent, so the result replaces
            // jSonArgument.
            jSonArgument = Globals.addDataToSend(jSonArgument);

            String Url_string_json = Globals.serverUrl + Globals.serverApiSincronizeTpvDataUrl;
            // The "sincro" tag is the process name that processFinish compares against in geturl
            // responses. If a JSONException is thrown before this line, no request goes out and
            // the stage stays at -2.
            sendAsyncUrlData(Url_string_json, jSonArgument, "sincro", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppLog.e(TAG, "json enviado al tpv:" + jSonArgument.toString());
    }

    private void dataBaseTestExist() {
        // Moves the stage straight to 2, so the next tick runs dataBaseCreateOrUpdate.
        Globals.configDbStatus = 2;
    }

    /**
     * Leaves configDbStatus at 9 when the stored version is already at least Globals.db_version.
     * Otherwise it leaves -2, which idles the loop. When an async rebuild was started, its
     * "create_db" callback later sets 9 or -3. When the database does not exist, nothing is
     * started, and only the database button resumes the stage.
     */
    public void dataBaseCreateOrUpdate() {
        if (Tpv.clsdbtpv.DataBaseExiteOk()) {
            int version = DatabaseProvider.get().getVersion();
            AppLog.d(TAG, "comprobar_db_existe Existe" + version);
            if (version < Globals.db_version) {
                AppLog.d(TAG, "comprobar_db_existe Generando");
                // montar base datos  Nueva version
                boolean databaseMontada = false;

                AppLog.d(TAG, "Version:" + version);
                if (version == Globals.db_version) {
                    AppLog.d(TAG, "Version en development actualizar o crear:");
                    if (Globals.db_version_grabar) {
                        databaseMontada = false;
                    } else {
                        databaseMontada = true;
                    }
                } else {
                    AppLog.d(TAG, "Version inferior, actualizar o crear:");
                    databaseMontada = true;
                }
                if (databaseMontada) {
                    AppLog.d(TAG, "Montando base de datos:\t=" + Globals.configDbStatus);
                    Globals.configDbStatus = -3;
                    JSONArray jArrayBD = generar_bases_datos.getJsonArrayDB();
                    AsyncCreateDbFromJson createDb = new AsyncCreateDbFromJson();
                    boolean modo_masivo = false;
                    createDb.initialice(delegate, DatabaseProvider.get(), jArrayBD, activity, modo_masivo, Globals.db_version, Globals.db_version_grabar);
                    createDb.delegate = delegate;
                    createDb.execute();
                }
                // The stage is left at -2 after execute, so the timer is not re-armed while the
                // rebuild runs.
                Globals.configDbStatus = -2;
            } else {
                Globals.configDbStatus = 9;
            }

        } else {
            Globals.configDbStatus = -2;
        }

    }

    private void wifiConfirmStatus() {
        // On the first failure the status becomes 2 and the counter 1. The dialog and -2 come only
        // when the counter passes 5.
        if (HttpUtils.hayInternet(activity.getApplicationContext())) {
            Globals.configWifiStatus = 9;

        } else {
            Globals.configWifiStatus = 2;
            contador_intentos++;
            if (contador_intentos > 5) {
                DialogFunctions.InfoDialog(activity, getString(R.string.wifi_manual_warning_title), getString(R.string.wifi_manual_warning_message));
                contador_intentos = 1;
                Globals.configWifiStatus = -2;
            }
        }
    }

    private void wifiActivate() {
        if (wifiManager != null) {
            // Both checks run on every tick while the status is 2. The counter goes up on every
            // such tick, so about 60 ticks after the first failure the dialog is shown and the
            // status becomes -2.
            if (wifiManager.isWifiEnabled() && HttpUtils.hayInternet(activity)) {
                Globals.configWifiStatus = 9;
            }
            contador_intentos++;
            if (contador_intentos > 60) {
                DialogFunctions.InfoDialog(activity, getString(R.string.wifi_manual_warning_title), getString(R.string.wifi_manual_warning_message));
                contador_intentos = 1;
                Globals.configWifiStatus = -2;
            }
        } else {
            // First call on this path: it only fetches the service and asks for wifi on. The
            // status stays 2, so the next tick does the checks.
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(true);
        }
    }

    public void sendAsyncUrlData(String Url_string_json, JSONObject jSonArgument, String TAG_internal, String mId) {
        AppLog.e(TAG, "sendAsyncUrlData :" + TAG_internal);
        AsyncUrlGet async = new AsyncUrlGet();
        // This activity is passed both as the context and as the receiver, so the reply comes back
        // through processFinish.
        async.initialice(this, this, Url_string_json, jSonArgument, 0);
        async.processName = TAG_internal;
        async.sendJsonAsData = true;
        async.execute();
        AppLog.e(TAG, "sendAsyncUrlData :FIN:");
    }

    @Override
    public void processFinish(String Source_of_call, Boolean dataOk, String output_exception) {
        AppLog.d(TAG, "REcibido processFinish= : " + output_exception.length());
        JSONObject json_data_response;
        try {
            // Every reply is a JSON object with an "async" kind and a "result" or "data" field. A
            // malformed reply or a missing key throws JSONException, which is logged, and the
            // status fields are left unchanged.
            json_data_response = new JSONObject(output_exception);
            if (json_data_response.getString("async").equals("mount_db")) {
                if (json_data_response.getString("process").equals("create_functions")) {
                    if (json_data_response.getString("result").equals("ok")) {
                        Globals.configSincroFunctions = 9;
                    } else {
                        Globals.configSincroFunctions = -3;
                    }
                    Iniciar_Timer_Config();
                } else {
                    if (json_data_response.getString("result").equals("ok")) {
                        // lineas_enviadas_finalizado comes from the last sincro reply. A value of
                        // 0 means more pages remain (-3 fetches the next one), and any other value
                        // ends the stage with 9.
                        if (Globals.lineas_enviadas_finalizado == 0) {
                            Globals.configSincroData = -3;
                        } else {
                            Globals.configSincroData = 9;
                        }
                        Iniciar_Timer_Config();
                    } else {
                        // A failed data mount leaves the sync stage at -2, idle until the sync
                        // button is pressed.
                        Globals.configSincroData = -2;
                    }
                    // When the branch above has already scheduled a tick, this call does nothing.
                    // After a failure it schedules one tick, which shows the config icon at -2 and
                    // stops.
                    Iniciar_Timer_Config();
                }
            }
            // Result of the rebuild started in dataBaseCreateOrUpdate. A -3 stops the loop at the
            // database stage.
            if (json_data_response.getString("async").equals("create_db")) {
                if (json_data_response.getString("result").equals("ok")) {
                    Globals.configDbStatus = 9;
                } else {
                    Globals.configDbStatus = -3;
                }
                Iniciar_Timer_Config();
            }
            if (json_data_response.getString("async").equals("geturl")) {
                if (json_data_response.getString("process").equals("linkDevice")) {
                    // The reply data is base64 text. The literal "ERROR" or a failed
                    // ProcessWebLink both lead to the retry prompt.
                    String Output_response = EncodeFunctions.decodificar_base64(json_data_response.getString("data").toString());
                    AppLog.d(TAG, "REcibido linkDevice= : " + Output_response.toString());
                    if (Output_response.equals("ERROR")) {
                        SetupProgressAppearance.setStatusIcon(btn_tpv, R.drawable.pocket_pc_config);
                        toastActivateListening();
                    } else {
                        SharedPreferences prefs = Prefs.get(activity);
                        AppLog.d(TAG, "REcibido ProcessWebLink= : " + Output_response.toString());
                        if (!Globals.ProcessWebLink(prefs, Output_response)) {
                            SetupProgressAppearance.setStatusIcon(btn_tpv, R.drawable.pocket_pc_config);
                            toastActivateListening();
                        } else {
                            Globals.configLinkDevice = 9;
                            // Only a successful link restarts the loop. Both failure paths wait
                            // for the user's choice in the prompt.
                            Iniciar_Timer_Config();
                        }
                    }
                }
                if (json_data_response.getString("process").equals("sincro")) {
                    String Output_response = EncodeFunctions.decodificar_base64(json_data_response.getString("data").toString());
                    AppLog.d(TAG, "REcibido ProcessWebLink= : " + Output_response.length());
                    // ProcessSyncroFromTPV returns false on every path, so -2 is written after
                    // each sincro reply. The stage is already -2 at that point, and the mount
                    // callback then moves it on.
                    if (!ProcessSyncroFromTPV(Output_response)) {
                        Globals.configSincroData = -2;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppLog.d(TAG, "REcibido processFinish= : ");
    }

    private void toastActivateListening() {
        // Retry puts the link stage back to 0 and restarts the loop. Cancel sets -3, which holds
        // the loop at that stage.
        DialogFunctions.askQuestionWithCallback(
                activity,
                getString(R.string.link_config_title),
                getString(R.string.link_enable_listening_retry),
                getString(R.string.retry_action),
                getString(R.string.textCancel),
                () -> {
                    Globals.configLinkDevice = 0;
                    Iniciar_Timer_Config();
                },
                () -> {
                    Globals.configLinkDevice = -3;
                    Iniciar_Timer_Config();
                });
    }

    private boolean ProcessSyncroFromTPV(String output) {
        JSONObject output_json;
        try {
            output_json = new JSONObject(output);
            AppLog.d(TAG, "ProcessSyncroFromTPV = : " + output_json.toString());

            // Only a reply whose funcion is "sincro" is mounted; any other reply is logged and
            // ignored.
            if (output_json.getString("funcion").equals("sincro")) {
                JSONArray Arraydb;
                Arraydb = output_json.getJSONArray("data");
                // Both counts arrive as strings and are parsed. The line count is added to the
                // running total, and the finished flag is overwritten for each page.
                Globals.lineas_enviadas += Long.valueOf(output_json.getString("lineas_enviadas"));
                Globals.lineas_enviadas_finalizado = Integer.parseInt(output_json.getString("finalizado"));
                AppLog.d(TAG, "ProcessSyncroFromTPV = : " + Arraydb.length());
                // The mount result arrives in processFinish as a "mount_db" reply, which decides
                // whether another page is requested.
                AsyncMountDb createAsync_syncro_tpv = new AsyncMountDb("demo_db");
                createAsync_syncro_tpv.initialice(delegate, DatabaseProvider.get(), Arraydb, activity);
                createAsync_syncro_tpv.execute();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
