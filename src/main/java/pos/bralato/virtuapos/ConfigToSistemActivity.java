/*
 * Runs first-time setup of the terminal as a chain of stages, each held as a status code in
 * Globals: network, local database, link to the cloud or a local server, device link, item sync
 * and function sync. continueConfigTimer schedules one tick about a second later on the main
 * thread. On each tick, continueConfiguration advances the first stage whose status is not -1.
 * Button taps, dialogs, processFinish replies and ActionCable messages rewrite those codes and
 * restart the ticks, and a status at -2 or below stops ticking until one of them resets it. Once
 * all six statuses are -1, the terminal is marked configured, preferences are saved and the
 * activity finishes.
 */
package pos.bralato.virtuapos;

import DorroRex.AsyncCreateDbFromJson;
import DorroRex.AsyncResponse;

import Utils.HttpUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.R;

import controles.ClassicModalTheme;
import controles.Tpv;

import belriNix.EncodeFunctions;
import belriNix.MathFunctions;

import functions.DialogFunctions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.ActionCableClient;
import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import pos.bralato.HttpsTrustBootstrap;
import pos.bralato.Prefs;
import pos.bralato.improuter.ImpRouterConfigSync;
import pos.bralato.localsync.LocalCloudProxyManager;

import sincronizar.PosFunctionTemplateSync;
import sincronizar.generar_bases_datos;

public class ConfigToSistemActivity extends Activity implements AsyncResponse, ActionCableClient.WebSocketStateListener{
    /**
     * Shared OkHttp client, used only by fetchDemoOptions for the demo list request.
     */
    private final OkHttpClient http = HttpsTrustBootstrap.newClient();
    private Activity activity = null; private static String TAG = "ConfigToSistemActivity";
    private AsyncResponse delegate = null;
    private Handler handler = null;
    /**
     * configTimerIsStarted is true from the moment a tick is scheduled until that tick runs, so
     * extra continueConfigTimer calls in between add nothing. wifiManager stays null until the
     * first wifiActivate call fetches it.
     */
    private WifiManager wifiManager = null; private boolean configTimerIsStarted = false;
    /**
     * contador_intentos counts network attempts across ticks. wifiConfirmStatus and wifiActivate
     * compare it against their limits, and both answers of the settings dialog reset it to 1.
     */
    private boolean testPreview = false;private int contador_intentos = 0;

    private TextView textTitle=null; private TextView textInfo=null;

    private Button buttonConnectivity=null;
    private Button buttonDb=null;
    private Button buttonConnectToSystem=null;
    private Button btn_tpv=null;
    private Button btn_act=null;
    private Button btn_imp_router_formats=null;
    private Button btn_fun=null;

    /**
     * Counts ticks spent in connection state 8, so a world status check goes out about every
     * eleventh tick rather than every second.
     */
    private Integer statusCounter=0;
    private static final long RECONNECT_DELAY_MS = 5000;
    /**
     * Reconnect attempts run on the main looper after RECONNECT_DELAY_MS. reconnectRunnable is the
     * single instance that is queued and removed, so removeCallbacks cancels exactly the pending
     * retry.
     */
    private final Handler reconnectHandler = new Handler(Looper.getMainLooper());
    private final Runnable reconnectRunnable = () -> startActionCableClient();
    private SharedPreferences sharedPrefs = null;
    /**
     * Opens the ActionCable socket on Globals.cableChannel only when a channel is known, the
     * socket is not active and no other connect is in progress. This keeps repeated calls from
     * state 8 ticks and from the reconnect runnable from stacking connections.
     */
    private void startActionCableClient() {
        AppLog.i(TAG,"startActionCableClient");
        ActionCableClient actionCableClient=Globals.getActionCableClient(this, true);
        AppLog.i(TAG,"ActionCableClient getIsWebSocketActive?."+actionCableClient.getIsWebSocketActive());
        if(!Globals.cableChannel.equals("") && !actionCableClient.getIsWebSocketActive()) {

            AppLog.i(TAG,"ActionCableClient Existe LinkCode::connect");
            if(actionCableClient.isConnecting()==false) {
                AppLog.i(TAG,"ActionCableClient Existe LinkCode::No esta connectando otro:connect");

                actionCableClient.connect(Globals.cableChannel);
            }else{
                AppLog.i(TAG,"ActionCableClient Existe LinkCode::Exste un intento de  connectar  NO ME RECONECTO");

            }

        }
    }
    /**
     * Marks the cloud socket as down before disconnecting and drops any queued reconnect, so
     * reconnectRunnable cannot reopen the socket after the stage that needed it has ended. Called
     * when leaving connection states 7 and 9, and from onDestroy.
     */
    private void stopActionCableClient() {
        AppLog.i(TAG,"stopActionCableClient");

        ActionCableClient actionCableClient = Globals.getActionCableClient(this, false);
        if (actionCableClient != null) {
            Globals.isConnectedToWebCloud=false;
            actionCableClient.disconnect();
            AppLog.i(TAG, "ActionCableClient desconectado.");
            reconnectHandler.removeCallbacks(reconnectRunnable);

        }
    }
    /**
     * Resets the setup globals, picks screen defaults for cloud or local mode, wires each stage
     * button and starts ticking. The cloud_connection and demo_connection extras decide which
     * branch the later stages take.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG,"onCreate");
        testPreview=false;
        setContentView(R.layout.config_to_system);
        RootCertificateActivity.bindEntry(this, findViewById(com.app.R.id.installRootCertificate));

        activity=this; delegate=this;handler = new Handler();
        //INTENT: obtenemos valores de ejecucion
        boolean cloudConnection = getIntent().getBooleanExtra("cloud_connection", false);
        boolean demoConnection = getIntent().getBooleanExtra("demo_connection", false);

        AppLog.d(TAG, "cloudConnection:"+cloudConnection);
        AppLog.d(TAG, "demoConnection:"+demoConnection);
        // The database handle is published through DatabaseProvider here because the database
        // stage later reads DatabaseProvider.get() to check whether it is open and which version
        // it has.
        Tpv.clsdbtpv = new DBTpv(Tpv.activity);
        DatabaseProvider.set(Tpv.clsdbtpv.getDataBase());

        // virtuaPosConfigured stays false until the function stage completes, so an interrupted
        // setup is not saved as finished.
        Globals.versionDemoConnected=false;
        Globals.virtuaPosConfigured=false;
        Globals.versionDemoConnected=false;


        // Both extras default to false, which gives local server mode without demo.
        Globals.versionCloudConnected = cloudConnection;
        Globals.versionDemoConnected = demoConnection;

        AppLog.d(TAG, "versionCloudConnected:"+Globals.versionCloudConnected);
        AppLog.d(TAG, "versionDemoConnected:"+Globals.versionDemoConnected);

        textTitle = (TextView)findViewById(R.id.textTitle);
        // The theme painting and margins run inside post(), so textTitle already has a parent laid
        // out when its panel is fetched and the panel's layout params are read.
        if (ClassicModalTheme.enabled(this)) {
            textTitle.post(() -> {
                ViewGroup panel = (ViewGroup) textTitle.getParent();
                ClassicModalTheme.paintPanel(panel, textTitle, textTitle);
                if (panel.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    int margin = getResources().getDimensionPixelSize(R.dimen.ui_modal_vertical_margin);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) panel.getLayoutParams();
                    params.setMargins(margin, margin, margin, margin);
                    panel.setLayoutParams(params);
                }
            });
        }
        // Inicializamos TextView
        textInfo = (TextView)findViewById(R.id.textInfo);
        // VeriFactu state and the document counters start over: documents and notes at number 1,
        // serial 1, and empty last hash, document and date. A new setup therefore never continues
        // an earlier chain.
        Globals.veriFactuActive=false;
        Globals.veriFactuConfirmed=false;
        Globals.veriFactuDocumentNumber=1L;
        Globals.noteDocumentNumber=1L;
        Globals.veriFactuDocumentSerial = 1;
        Globals.veriFactuLastHash = "";
        Globals.veriFactuLastDoc = "";
        Globals.veriFactuLastDocDate="";

        String device_model = Build.MODEL;

        // Cloud mode forces portrait and font size 15. Local mode asks DeviceScreenProfile for the
        // orientation and for Dojo payment support, and when portrait is chosen it sets three rows
        // on every button panel.
        if(Globals.versionCloudConnected){
            Globals.opt_montar_pantalla_horizontal=false;
            Globals.baseFontSize="15";
            Globals.buttonsFontSize="15";
            textTitle.setText(getResources().getString(R.string.start_config_cloud));

        }else{

            textTitle.setText(getResources().getString(R.string.start_config_no_cloud));
            AppLog.d(TAG, "MODELO:"+device_model);
            if (DeviceScreenProfile.isDojoTerminal(activity)) {
                Globals.dojoPaymentActive = true;
            }
            Globals.opt_montar_pantalla_horizontal = DeviceScreenProfile.prefersHorizontal(activity);
            Globals.baseFontSize="15";
            Globals.buttonsFontSize="15";
            if(!Globals.opt_montar_pantalla_horizontal) {
                Globals.opt_montar_pantalla_horizontal = false;
                Globals.botoneraItemsRows = 3;
                Globals.botoneraFunctionsRows = 3;
                Globals.botoneraAdditivesRows = 3;
                Globals.botoneraTYCRows = 3;
                Globals.botoneraSalonsRows = 3;
            }


        }
        // Carga de preferencias
        sharedPrefs = Prefs.get(activity);
        if(!testPreview) {
            // Saves the defaults just chosen, so they are stored even if setup stops before the
            // function stage saves again.
            Globals.savePreferences(sharedPrefs);
        }

        textInfo.setText(getResources().getString(R.string.start_config_cloud_wifi));

        // Inicializamos los botones.
        buttonConnectivity=(Button)findViewById(R.id.buttonConnectivity);
        // Each stage button sets its own status to 0 and restarts the ticks. continueConfiguration
        // serves stages in order, so a reset later stage waits until all earlier stages are at -1,
        // while a reset earlier stage runs again before the rest.
        buttonConnectivity.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {AppLog.d(TAG,"Pulsado WIFI"); Globals.configWifiStatus=0; continueConfigTimer();}});

        buttonDb=(Button)findViewById(R.id.buttonDb);
        buttonDb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {AppLog.d(TAG,"Pulsado DB"); Globals.configDbStatus=0; continueConfigTimer(); }});

        buttonConnectToSystem=(Button)findViewById(R.id.buttonConnectToSystem);
        buttonConnectToSystem.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {AppLog.d(TAG,"Pulsado WEB"); Globals.configConnectToSystem=0;  continueConfigTimer(); }});

        btn_tpv=(Button)findViewById(R.id.btn_tpv);
        btn_tpv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Globals.configLinkDevice=0;  continueConfigTimer(); }});

        btn_act=(Button)findViewById(R.id.btn_act);
        btn_act.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {AppLog.d(TAG,"Pulsado Actualizar"); Globals.configSincroData=0; continueConfigTimer(); }});
        btn_imp_router_formats = findViewById(R.id.btn_imp_router_formats);
        // The printer router formats button is outside the stage chain. It sends its own request,
        // and the result comes back to processFinish under the syncImpRouterConfig tag.
        btn_imp_router_formats.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {AppLog.d(TAG,"Pulsado IMPROUTER formatos"); syncImpRouterFormats();}});

        btn_fun=(Button)findViewById(R.id.btn_fun);
        btn_fun.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {AppLog.d(TAG,"Pulsado Funciones"); Globals.configSincroFunctions=0; continueConfigTimer(); }});
        // Hides the printer router button when ImpRouterConfigSync.canManualSync returns false;
        // onResume checks this again.
        refreshImpRouterFormatsButtonVisibility();

        // Iniciamos timer pero siguiento la configracion del program
        continueConfigTimer();
    }
    /**
     * Returning from the system Wi-Fi settings or another screen restarts the ticks. If a tick is
     * already pending, this call changes nothing.
     */
    protected void onResume() {
        super.onResume();

        AppLog.d(TAG,"onResume");
        refreshImpRouterFormatsButtonVisibility();
        continueConfigTimer();
    }
    /**
     * Cancelling the timer and clearing the handler drops both a tick still waiting in the Timer
     * and one already posted to the main thread.
     */
    protected void onDestroy() {
        super.onDestroy();

        AppLog.d(TAG,"onDestroy OK");
        if (timer != null) {
            timer.cancel();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Set, not cleared, so that a late async reply schedules no new tick.
        configTimerIsStarted = true;
        stopActionCableClient();
    }

    private void refreshImpRouterFormatsButtonVisibility() {
        if (btn_imp_router_formats == null) return;
        btn_imp_router_formats.setVisibility(ImpRouterConfigSync.canManualSync(activity) ? Button.VISIBLE : Button.GONE);
    }

    /**
     * Marks the button as busy, then asks ImpRouterConfigSync to send the request with this
     * activity as delegate. A false return means no request went out, so a toast reports it
     * instead of the waiting text.
     */
    private void syncImpRouterFormats() {
        if (btn_imp_router_formats != null) {
            btn_imp_router_formats.setBackgroundResource(R.drawable.mensaje_cocina);
        }
        if (ImpRouterConfigSync.requestConfig(activity, delegate)) {
            textInfo.setText(R.string.imp_router_sync_orders_waiting);
        } else {
            DialogFunctions.showToast(activity.getApplicationContext(), R.string.imp_router_sync_orders_unavailable);
        }
    }

    /**
     * Schedules one call to continueConfiguration about a second later on the handler's thread.
     * Example: if a button tap, a reply and onResume all call this within the same second, only
     * the first schedules a tick and the other two find configTimerIsStarted already true.
     */
    private void continueConfigTimer(){
        if(testPreview==true){  return;        }
// Comprobamos el control del éxito de configuracion:
        AppLog.d(TAG, "Iniciar_Timer_Config:->timer_iniciado"+configTimerIsStarted);
        AppLog.d(TAG,"XXX Status:");
        AppLog.d(TAG,"XXX versionDemo:"+String.valueOf(Globals.versionDemoConnected));
        AppLog.d(TAG,"XXX virtuaPosConfigured:"+ String.valueOf(Globals.virtuaPosConfigured));
        AppLog.d(TAG,"XXX versionCloudConnected:"+ String.valueOf(Globals.versionCloudConnected));
        AppLog.d(TAG, "XXX Status Position_____:");
        AppLog.d(TAG, "XXX      configWifiStaus:"+String.valueOf(Globals.configWifiStatus) );
        AppLog.d(TAG, "XXX       configDbStatus:" + String.valueOf(Globals.configDbStatus));
        AppLog.d(TAG, "XXX configConectToSystem:"+String.valueOf(Globals.configConnectToSystem) );
        AppLog.d(TAG, "XXX     configLinkDevice:" + String.valueOf(Globals.configLinkDevice));
        AppLog.d(TAG, "XXX     configSincroData:" + String.valueOf(Globals.configSincroData));
        if(!configTimerIsStarted) {
            // The TimerTask runs on the Timer's own thread, so it only posts to handler;
            // continueConfiguration and all view updates then run on the main thread.
            TimerTask task = new TimerTask()
            {
                public void run()
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            // The flag is cleared before continueConfiguration runs, so a stage
                            // that calls continueConfigTimer during this tick can schedule the
                            // next one.
                            timer.cancel();configTimerIsStarted=false;
                            continueConfiguration();


                        }
                    });
                }
            };

            timer = new Timer();
            timer.schedule(task, 1000);
        }

        configTimerIsStarted= true;
    }
    /**
     * One-shot timer, replaced each time a tick is scheduled; onDestroy cancels the latest one.
     */
    private Timer timer;

    /**
     * Each tick serves only the first stage whose status is not -1, and each branch reschedules
     * only if its status ends above -2. Example: with Wi-Fi at -1 and the database at 0, this tick
     * moves the database to 1. The next tick's check moves it to 2, and the tick after that lets
     * dataBaseCreateOrUpdate choose 9 or -2.
     */
    protected void continueConfiguration() {
        // Passed as false to every item sync call made from this method.
        boolean is_manual_resource_dojo_payment=false;
/**************************************
 ESTADOS CONFIGURACION WWIFI
 **************************************
 9 ->> Conexion confirmada
 2 ->> Activando wifi
 1 ->> Comprobamos estado conexion
 0 ->> Init conexion wifi
 -2 ->> Sin conexion
 *******************/
// Si continuar error o wifi cancelada, no continuamos con el proceso de instalacion.
        if(Globals.configWifiStatus!=-1){

            // Wi-Fi states: 0 shows the start text and moves to 1, and 1 tests the connection.
            // State 2 keeps trying to enable Wi-Fi, 9 shows success and closes the stage at -1,
            // and -2 shows the failure and stops until the settings dialog resets the stage to 0.
            switch (Globals.configWifiStatus) {
                case 2:
                    AppLog.d(TAG, "wifiActivate Wifi:"+String.valueOf(contador_intentos));
                    buttonConnectivity.setBackgroundResource(R.drawable.access_point_refresh);
                    textInfo.setText(getString(R.string.config_wifi_attempt_format,
                            getString(R.string.start_config_cloud_wifi_initializing_wifi),
                            contador_intentos));

                    wifiActivate();
                    break;
                case 1:
                    buttonConnectivity.setBackgroundResource(R.drawable.access_point_config);
                    textInfo.setText(getResources().getString(R.string.start_config_cloud_wifi_start));
                    // The counter restarts at 1 each time the test state is entered, so attempts
                    // from an earlier pass are not carried over.
                    contador_intentos=1;
                    wifiConfirmStatus();
                    break;
                case 0:
                    buttonConnectivity.setBackgroundResource(R.drawable.access_point_256);
                    textInfo.setText(getResources().getString(R.string.start_config_cloud_wifi_start));
                    // The new state takes effect only on the next tick, so each step of a stage
                    // costs at least one tick of about a second.
                    Globals.configWifiStatus = 1;
                    break;
                case 9:
                    buttonConnectivity.setBackgroundResource(R.drawable.access_point_check);
                    textInfo.setText(R.string.toast_connection_ok);
                    Globals.configWifiStatus = -1;
                    break;
                case -2:
                    textInfo.setText(R.string.config_connection_unavailable);
                    buttonConnectivity.setBackgroundResource(R.drawable.access_point_delete);

            }
            // A status of -2 ends the ticking here; askToOpenWifiSettings restarts it when the
            // user answers.
            if(Globals.configWifiStatus>-2){continueConfigTimer();}


/**************************************
 ESTADOS BASE DE DATOS
 **************************************
 9 ->> Base de datos OK
 2 ->> Creamos o actualizamos base de datos
 1 ->> Comprobamos si existe la base de datos
 0 ->> Init base de datos
 -2 ->> Error base de datos
 *******************/
// Si continuar error o wifi cancelada, no continuamos con el proceso de instalacion.
        }else if(Globals.configDbStatus!=-1){

            AppLog.d(TAG, "configDbStaus:\t="+Globals.configDbStatus);
            // The database check takes two ticks: state 1 calls dataBaseTestExist, which moves the
            // stage to 2, and state 2 asks dataBaseCreateOrUpdate for 9 or -2.
            switch (Globals.configDbStatus) {
                case 2:
                    buttonDb.setBackgroundResource(R.drawable.database_delete);

                    Globals.configDbStatus = 2;
                    textInfo.setText(getResources().getString(R.string.start_config_db_update));
                    dataBaseCreateOrUpdate();
                    break;
                case 1:
                    buttonDb.setBackgroundResource(R.drawable.database_config);
                    textInfo.setText(getResources().getString(R.string.start_config_db_exist));
                    dataBaseTestExist();
                    break;
                case 0:
                    buttonDb.setBackgroundResource(R.drawable.database_256);
                    textInfo.setText(getResources().getString(R.string.start_config_db));
                    Globals.configDbStatus = 1;
                    break;
                case 9:
                    buttonDb.setBackgroundResource(R.drawable.database_check);
                    textInfo.setText(getResources().getString(R.string.start_config_db_ok));
                   Globals.configDbStatus = -1;
                    break;
                case -2:
                    textInfo.setText(getResources().getString(R.string.start_config_db_error));
                    buttonDb.setBackgroundResource(R.drawable.database_delete);

            }
            // At -2 the ticks stop while a build runs; processFinish for create_db sets 9 and
            // restarts them.
            if(Globals.configDbStatus>-2){continueConfigTimer();}

/**************************************
 ESTADOS CONECTAR SISTEMA
 **************************************
 9 ->> Conectado con el sistema
 8 ->> Esperando la creacion del mundo en el cloud
 7 ->> Creando mundo en el cloud
 1 ->> Solicitando datos de conexion al usuario
 0 ->> iniciando conexion con el sistema
 -2 ->> Error de enlace
 -3 ->> Solicitando IP del servidor
 -4 ->> Obteniendo IP a partir del ID
 *******************/
// Si continuar error o wifi cancelada, no continuamos con el proceso de instalacion.
        }else if(Globals.configConnectToSystem!=-1){

            AppLog.d(TAG, "configConectToSystem:\t="+Globals.configConnectToSystem);
            // Connection states: 0 shows the mode text and moves to 1, and 1 opens the matching
            // dialog and moves to -3, which stops ticking while the dialog is open. State -4 looks
            // up a server by numeric ID, 7 and 8 create a cloud world and wait for it, and 9
            // closes the stage.
            switch (Globals.configConnectToSystem) {
                // Leaving this stage closes the ActionCable socket, which is opened only while
                // waiting for a new world.
                case 9:
                    buttonConnectToSystem.setBackgroundResource(R.drawable.call_computer_check);
                    textInfo.setText(getResources().getString(R.string.start_system_cloud_connection_data_send));
                    Globals.configConnectToSystem = -1;
                    stopActionCableClient();
                    break;
                case 8:
                    // Waits until processFinish for createWorld has stored cable_channel, then
                    // keeps the socket open. A reload message on the channel, or a
                    // createWorldStatus reply with db_disabled set to "false", sets the status to
                    // -1 and ends the wait.
                    if(Globals.cableChannel.isEmpty()==false && Globals.isConnectedToWebCloud==false) {
                        AppLog.d(TAG,"Iniciando cable en canal:\t=" + Globals.cableChannel);
                        startActionCableClient();
                    }
                    // Pasados 10 bucles, comprobar estado
                    this.statusCounter++;
                    if (this.statusCounter > 10) {
                        createWorldInCloud(true);
                        this.statusCounter = 0;
                    }
                    buttonConnectToSystem.setBackgroundResource(R.drawable.call_computer_check);

                    break;
                case 1:
                    // Cloud mode asks for account details or, with demo_connection, for a demo
                    // world; local mode asks for a server address or ID. The -3 set before each
                    // dialog opens stops the ticks while it is shown.
                    if (Globals.versionCloudConnected) {
                        buttonConnectToSystem.setBackgroundResource(R.drawable.call_computer_config);
                        Globals.configConnectToSystem = -3;
                        textInfo.setText(getResources().getString(R.string.start_system_cloud_connection_data));
                        if (Globals.versionDemoConnected) {
                            requestUserDemoToCloud();
                        } else {
                            requestUserLinkToCloud();
                        }
                    } else {
                        buttonConnectToSystem.setBackgroundResource(R.drawable.call_computer_config);
                        Globals.configConnectToSystem = -3;
                        requestUserLinkToTPV();
                        textInfo.setText(getResources().getString(R.string.start_system_tpv_connection_data));
                    }
                    break;
                case -4:
                    // Uses the ID stored by the local server dialog. The status stays at -4, so
                    // ticking stops after this tick.
                    getIpFromID(Globals.configConectToTPV_ID);
                    buttonConnectToSystem.setBackgroundResource(R.drawable.call_computer_help);
                    textInfo.setText(R.string.config_connecting_for_server_ip);
                    break;
                case -3:
                    buttonConnectToSystem.setBackgroundResource(R.drawable.call_computer_help);
                    textInfo.setText(R.string.config_requesting_server_ip);
                    break;
                case 0:
                    buttonConnectToSystem.setBackgroundResource(R.drawable.call_computer_256);
                    if (Globals.versionCloudConnected) {

                        textInfo.setText(getResources().getString(R.string.start_system_cloud_connection));
                    } else {

                        textInfo.setText(getResources().getString(R.string.start_system_tpv_connection));
                    }
                    Globals.configConnectToSystem = 1;
                    break;
                // Closes any earlier socket before asking the cloud to create the world, then
                // moves to 8, where the channel from the reply is watched.
                case 7:

                    buttonConnectToSystem.setBackgroundResource(R.drawable.call_computer_check);
                    textInfo.setText(getResources().getString(R.string.start_system_cloud_connection_creating_world));
                    stopActionCableClient();
                    createWorldInCloud(false);
                    // State 8 is above -2, so the socket checks and the periodic status requests
                    // continue every tick.
                    Globals.configConnectToSystem = 8;
                    break;
                case -2:
                    textInfo.setText(R.string.config_link_failed);
                    buttonConnectToSystem.setBackgroundResource(R.drawable.call_computer_delete);
                    break;
            }
            if(Globals.configConnectToSystem>-2){continueConfigTimer();}

/**************************************
 ESTADOS CONECTAR DISPOSITIVO
 **************************************
 -3 ->> Cancelado
 -2 ->> Esperando confirmacion
 0 ->> iniciando enlzace
 *******************/
// Si continuar error o wifi cancelada, no continuamos con el proceso de instalacion.
        }else if(Globals.configLinkDevice!=-1){


            AppLog.d(TAG, "configLinkDevice:\t="+Globals.configLinkDevice);
            // Link states: 0 sends the link request to the cloud or the local server and moves to
            // -2 to wait, 9 shows success and closes the stage, and -3 shows a cancelled link.
            switch (Globals.configLinkDevice) {
                case 9:
                    btn_tpv.setBackgroundResource(R.drawable.pocket_pc_check);
                    textInfo.setText(R.string.tpv_texto_ok);
                    textInfo.setText(getResources().getString(R.string.start_system_cloud_connection_linked));
                    Globals.configLinkDevice = -1;
                    break;
                case 0:
                    btn_tpv.setBackgroundResource(R.drawable.pocket_pc_256);
                    textInfo.setText(getResources().getString(R.string.start_system_cloud_connection_data_send));

                    // Both requests reply under the linkDevice tag, so processFinish handles cloud
                    // and local replies in one case and sets 9 once the link data has been handed
                    // to ProcessWebLink.
                    if(Globals.versionCloudConnected==true) {
                        linkPosToCloudAndObtainID();
                    }else {
                        linkPosToTpvAndObtainID();
                    }
                    // At -2 the ticks stop until the linkDevice reply or the retry dialog restarts
                    // them.
                    Globals.configLinkDevice = -2;
                    break;
                case  -3:
                    btn_tpv.setBackgroundResource(R.drawable.pocket_pc_delete);
                    textInfo.setText(R.string.config_link_cancelled);
                    break;
                case -2:
                    btn_tpv.setBackgroundResource(R.drawable.pocket_pc_config);
                    break;

            }
            if(Globals.configLinkDevice>-2){continueConfigTimer();}

/**************************************
 ESTADOS SINCRONIZAR TABLA ITEMS
 **************************************
 -3 ->> Reintentar sincronizacion
 -2 ->> Esperando fin de sincronizacion
 0 ->> iniciando sincronizacion
 *******************/
// Si continuar error o wifi cancelada, no continuamos con el proceso de instalacion.
        }else if(Globals.configSincroData!=-1){

            AppLog.d(TAG, "configSincroData:\t="+Globals.configSincroData);
            // Item sync states: 0 clears the line counters and starts a sync, -3 starts another
            // one, -2 waits without ticking, and 9 closes the stage. processFinish for
            // saveItemsInDb sets 9 when Globals.lineas_enviadas_finalizado is nonzero, and
            // otherwise starts the next batch.
            switch (Globals.configSincroData) {
                case 9:
                    btn_act.setBackgroundResource(R.drawable.import_database_check);
                    textInfo.setText(getResources().getString(R.string.start_sincronization_items_finish));
                    Globals.configSincroData = -1;
                    break;
                case 0:
                    btn_act.setBackgroundResource(R.drawable.import_database_256);
                    textInfo.setText(getResources().getString(R.string.start_sincronization_items));
                    // Both line counters start at zero, which the saveItemsInDb reply then tests
                    // to choose between closing the stage and starting another batch.
                    Globals.lineas_enviadas=0;Globals.lineas_enviadas_finalizado=0;
                    Globals.configSincroData = -2;
                    GlobalProcess.startProcessSincronizeTPV(activity, delegate, is_manual_resource_dojo_payment);  //Sincronizamos TPV: Items
                    break;
                case -3:
                    btn_act.setBackgroundResource(R.drawable.import_database_config);
                    GlobalProcess.startProcessSincronizeTPV(activity, delegate, is_manual_resource_dojo_payment);  //Sincronizamos TPV: Items
                    Globals.configSincroData = -2;
                    break;
                case -2:
                    btn_act.setBackgroundResource(R.drawable.import_database_config);
                    textInfo.setText(getResources().getString(R.string.start_sincronization_items_waiting));
                    break;

            }
            if(Globals.configSincroData>-2){continueConfigTimer();}

/**************************************
 ESTADOS SINCRONIZAR FUNCIONES
 **************************************
 -3 ->> Error interno
 -2 ->> Esperando sincronizacion
 0 ->> iniciando sincronizacion de funciones
 *******************/
// Si continuar error o wifi cancelada, no continuamos con el proceso de instalacion.
        }else{

            // This branch is reached only when every earlier stage is at -1, so a -1 here means
            // the whole setup is done: the terminal is marked configured, the globals are saved
            // and the activity closes.
            if(Globals.configSincroFunctions == -1) {
                Globals.virtuaPosConfigured = true;

                //Guardamos variables globales
                Globals.savePreferences(Prefs.get(activity));
                finish();
                return;
            }
            AppLog.d(TAG, "configSincroFunctions:\t="+Globals.configSincroFunctions);
            // Function states: 0 starts the function build and waits at -2, 9 shows success and
            // moves to -1 so the next tick finishes setup, and -3 shows an internal error.
            switch (Globals.configSincroFunctions) {

                case 9:
                    btn_fun.setBackgroundResource(R.drawable.multi_tool_check);
                    textInfo.setText(R.string.tpv_texto_ok);
                    Globals.configSincroFunctions = -1;
                    break;
                case 0:
                    btn_fun.setBackgroundResource(R.drawable.multi_tool_256);
                    textInfo.setText(getResources().getString(R.string.start_functions_sincronization));
                    // The build reports back through processFinish; the stage waits at -2 until
                    // one of the function replies sets 9.
                    generar_bases_datos.Programar_funciones(activity,delegate,"mago",false);
                    Globals.configSincroFunctions = -2;
                    break;
                case -3:

                    textInfo.setText(R.string.config_functions_internal_error);
                    btn_fun.setBackgroundResource(R.drawable.multi_tool_delete);
                    break;
                case -2:
                    btn_fun.setBackgroundResource(R.drawable.multi_tool_config);
                    break;
            }
            if(Globals.configSincroFunctions>-2){continueConfigTimer();}
        }


    }
    /**
     * Sends the account, the VeriFactu details and the chosen demo world to the cloud link
     * endpoint; processFinish receives the reply under linkDevice. Preferences are reloaded first,
     * so the values the dialogs saved are the ones sent.
     */
    private void linkPosToCloudAndObtainID() {
        AppLog.d(TAG, "enlazar_tpv_obtenr_id_Cloud");

        // POST
        JSONObject dato = new JSONObject();
        try {
            Globals.loadPreferences(Prefs.get(activity));
            dato.put("demoVersion", Globals.versionDemoConnected);
            dato.put("worldIdString", Globals.demoWorldIdString);

            dato.put("mail", Globals.PrefConMail);
            dato.put("password", Globals.PrefConPass);

            dato.put("activateVeriFactu", Globals.veriFactuActive);
            dato.put("verifactuClodExist", Globals.veriFactuCloudExist);
            dato.put("verifactuNif", Globals.veriFactuNif);
            dato.put("verifactuName", Globals.veriFactuName);
            dato.put("verifactuLocalName", Globals.veriFactuLocalName);
            dato.put("verifactuAddress", Globals.veriFactuAddress);
            dato.put("verifactuLocality", Globals.veriFactuLocality);
            dato.put("verifactuZipcode", Globals.veriFactuZipcode);
            dato.put("verifactuPhone", Globals.veriFactuPhone);
            dato.put("verifactuExtra01", Globals.veriFactuExtra01);
            dato.put("verifactuExtra02", Globals.veriFactuExtra02);
            dato.put("linkid", "");

            // La contraseña no se escribe en el log
            JSONObject datoLog = new JSONObject(dato.toString());
            datoLog.put("password", "***");
            AppLog.d(TAG, "datos=" + datoLog.toString());
            AppLog.d(TAG, "datos=" + Globals.serverUrl + Globals.serverApiLinkDeviceUrl);
            // LocalCloudProxyManager is told to use the direct route for link_device before the
            // request is sent.
            LocalCloudProxyManager.forceDirectRoute(activity, "link_device");
            GlobalProcess.sendAsyncUrlDataToCloud(activity, delegate, Globals.serverUrl+Globals.serverApiLinkDeviceUrl, dato, "linkDevice", activity.getResources().getString(R.string.connectionLinkDevice), Globals.android_virtuapos_string, true, true);
        }  catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds the local server link request and posts it to the sync URL with the linkDevice tag. A
     * failed request comes back to processFinish with isPost false and shows the connection error.
     */
    private void linkPosToTpvAndObtainID() {
        AppLog.e(TAG, "enlazar_tpv_obtenr_id");

        // POST
        JSONObject dato = new JSONObject();
        try {
            Globals.loadPreferences(Prefs.get(activity));

            dato.put("funcion", "enlazar");
            dato.put("funcion2", "mago");
            // addDataToSend returns the object that is actually posted; the plain dato is not sent
            // on its own.
            JSONObject datos = Globals.addDataToSend(dato);


            GlobalProcess.sendAsyncUrlDataToLocalTPV(activity, delegate, Globals.serverUrl+Globals.serverApiSincronizeTpvDataUrl, datos, "linkDevice", activity.getResources().getString(R.string.connectionLinkLocalDevice), true, false,"");


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * With onlyCheckStatus true, sends createWorldStatus with the channel from the earlier
     * createWorld reply as world_id_string; otherwise asks the cloud to create the world. Only the
     * create call passes a progress text, and both pass Globals.android_uuid where the link
     * request passes the app string.
     */
    private void createWorldInCloud(Boolean onlyCheckStatus) {
        AppLog.d(TAG,"createPosInCloud");
        // POST
        JSONObject dato = new JSONObject();
        try {
            Globals.loadPreferences(Prefs.get(activity));
            dato.put("mail", Globals.PrefConMail);
            dato.put("password", Globals.PrefConPass);
            dato.put("verifactuName", Globals.veriFactuName);
            dato.put("verifactuLocalName", Globals.veriFactuLocalName);
            if(onlyCheckStatus){
                dato.put("function", "createWorldStatus");
                dato.put("world_id_string", Globals.cableChannel);
                GlobalProcess.sendAsyncUrlDataToCloud(activity, delegate, Globals.serverUrl+Globals.serverApiCreateWorldUrl, dato, "createWorldStatus", "", Globals.android_uuid, true, false);
            }else{
                dato.put("function", "createWorld");
                GlobalProcess.sendAsyncUrlDataToCloud(activity, delegate, Globals.serverUrl+Globals.serverApiCreateWorldUrl, dato, "createWorld", activity.getResources().getString(R.string.connectionCreateUser), Globals.android_uuid, true, true);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Shows the account dialog prefilled from saved preferences. Cancel or back sets the
     * connection status to 0, so the next ticks return to state 1 and open the dialog again;
     * Continue stores the inputs and moves on.
     */
    private void requestUserLinkToCloud() {
        // Inflar el layout personalizado
        SharedPreferences prefs = Prefs.get(this);
        Globals.loadPreferences(prefs);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogStyle);
        final View Viewlayout = getLayoutInflater().inflate(R.layout.clouduserpass, null);
        builder.setView(Viewlayout);

        // Un "final View" para manejarlo dentro de post()
        final View finalDialogLayout = Viewlayout;
        // Scrolls to the top after the first layout pass, once the scroll view has measured its
        // content.
        finalDialogLayout.post(new Runnable() {
            @Override
            public void run() {
                ScrollView scroll = finalDialogLayout.findViewById(R.id.mi_scrollview);
                if (scroll != null) {
                    scroll.fullScroll(View.FOCUS_UP);
                }
            }
        });

        // Obtener referencias a los EditText y Button dentro del layout inflado
        EditText Mail = (EditText) Viewlayout.findViewById(R.id.input_mail);
        final EditText Pass = (EditText) Viewlayout.findViewById(R.id.input_pass);
         EditText Verifactu = (EditText) Viewlayout.findViewById(R.id.input_verifactu_nif);

        CheckBox Checkbox = (CheckBox) Viewlayout.findViewById(R.id.checkbox_veryfactu_no_errors);

        // Referencia al botón ojo
        ImageButton toggleButton = Viewlayout.findViewById(R.id.btn_toggle_password);

        // Inicializa la variable para alternar el estado (oculto/visible)
        toggleButton.setOnClickListener(new View.OnClickListener() {
            // Each press flips the input type between hidden and visible password and swaps the
            // eye icon. The flag lives in this listener and starts false.
            private boolean isPasswordVisible = false;
            @Override
            public void onClick(View view) {
                // Cambia el tipo de entrada
                if (isPasswordVisible) {
                    // Ocultar contraseña
                    Pass.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    toggleButton.setImageResource(R.drawable.ic_eye_closed);
                } else {
                    // Mostrar contraseña
                    Pass.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    toggleButton.setImageResource(R.drawable.ic_eye_open);
                }

                // Mantener el cursor al final del texto
                Pass.setSelection(Pass.getText().length());

                // Alternar el estado
                isPasswordVisible = !isPasswordVisible;
            }
        });

        // Asignar valores iniciales a los EditText (puedes personalizar esto)
        Mail.setText(Globals.PrefConMail);
        Pass.setText(Globals.PrefConPass);
        Verifactu.setText(Globals.veriFactuNif);
        // The cancel listener covers back presses and outside taps, which lead to the same reset
        // as the Cancel button.
        final AlertDialog dialog = builder.create();

        // Cancelar registro/login
        dialog.setOnCancelListener(dialog2 -> {
            // Cancelación del usuario
            Globals.configConnectToSystem =0;  continueConfigTimer();
        });
        DialogFunctions.showStyledDialog(dialog);
        // Configurar el listener para el botón
        Button inputButton = (Button) Viewlayout.findViewById(R.id.btn_continue);
        Button cancelarButton = (Button) Viewlayout.findViewById(R.id.btn_cancel);
        cancelarButton.setOnClickListener(view -> {
            // Cancelación del usuario
            Globals.configConnectToSystem =0;  continueConfigTimer();
            dialog.dismiss();
        });

        final EditText Final0Mail = Mail;
        final EditText Final0Pass = Pass;
        final EditText Final0Verifactu = Verifactu;


        inputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guardar los valores ingresados por el usuario
                Globals.PrefConMail = String.valueOf(Final0Mail.getText()).trim();Globals.PrefConPass = String.valueOf(Final0Pass.getText()).trim();Globals.PrefConCreateAccount = false;
                Globals.veriFactuNif = String.valueOf(Final0Verifactu.getText()).trim();

                // Validar NIF
                if(String.valueOf(Final0Verifactu.getText()).trim().isEmpty()){
                    Final0Verifactu.setError("Debes rellenar los datos de alta para activar Veri*Factu");
                    Final0Verifactu.requestFocus();
                    return;
                }
                if(!Checkbox.isChecked()){
                    Checkbox.setError("Válidar los datos!");
                    Checkbox.requestFocus();
                    return;
                }

                AppLog.d("valor=","mi dato=" +  String.valueOf(Final0Verifactu.getText()).trim() );

                if (Globals.PrefConCreateAccount){
                    Globals.configConnectToSystem = 7;} else {
                    Globals.configConnectToSystem = 9;
                }
                // Clears the local server identifiers before the preferences are saved.
                Globals.PrefConID="";Globals.configConectToTPV_ID="0";

                // Guardar las preferencias
                Globals.savePreferences(prefs);
                // Restarting the ticks before dismissing resumes the flow at the status just set.
                continueConfigTimer();  dialog.dismiss();
            }
        });

    }
    /**
     * Shows the local server dialog prefilled with the saved PrefConID, and the entered text
     * chooses the route. A numeric value is a server ID looked up in state -4, and text with a
     * colon after the first character is a host and port that gives state 9. Anything else returns
     * to state 1, so the dialog opens again.
     */
    private void requestUserLinkToTPV() {
        AppLog.d(TAG, "requestUserLinkToTPV");

        SharedPreferences prefs = Prefs.get(this);
        Globals.loadPreferences(prefs);
        prefs.getString("PrefConID","");
        // Crear un AlertDialog para ingresar las credenciale
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogStyle);
          final View layout = getLayoutInflater().inflate(R.layout.cloudipask, null);
        builder.setView(layout);

        // Obtener referencias a los EditText y Button dentro del layout inflado
        final EditText input_id = layout.findViewById(R.id.input_id);
        final EditText input_link_id = layout.findViewById(R.id.input_link_id);

        Button inputButtonOK = layout.findViewById(R.id.buttonCloudIpOk);
        Button inputButtonCancel = layout.findViewById(R.id.buttonCloudIpCancel);
        // Asignar valores iniciales a los EditText (puedes personalizar esto)
        input_id.setText(Globals.PrefConID);

        final AlertDialog dialog = builder.create();

        // Configurar el listener para el botón
        inputButtonOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Guardar los valores ingresados por el usuario
                String cName = String.valueOf(input_id.getText());
                SharedPreferences.Editor editor;
                Globals.PrefConID =cName;Globals.PrefLinkID = String.valueOf(input_link_id.getText());

                AppLog.d("valor=","mi dato=" +  cName );
                // Empty input only closes the dialog; the status stays at -3 and ticking stays
                // stopped.
                if(cName.equals( "")==false) {
                    Globals.PrefConID = cName;
                    // A purely numeric entry clears iplocal and puerto, so the address can come
                    // only from the ID lookup in state -4.
                    if( MathFunctions.mathIsNumeric(cName)) {

                        AppLog.d("valor=","mi dato es nuemerico=" +  cName );
                        Globals.iplocal="";Globals.puerto="";
                        Globals.configConnectToSystem=-4;
                        Globals.configConectToTPV_ID=cName;

                    }else {


                        // Splits at the first colon. Example: "server:9100" gives iplocal "server"
                        // and puerto "9100", while ":9100" has its colon at index 0, fails pos > 0
                        // and is rejected.
                        Integer pos = cName.indexOf(":");

                        if (pos > 0) {
                            AppLog.d("valor=", "Encontrados dos puntoso=" + cName);
                            editor = prefs.edit();
                            // The host and port text is written to preferences at once with
                            // commit, ahead of the full save below.
                            editor.putString("PrefConID", cName);
                            editor.commit();
                            String ip = cName.substring(0, pos);
                            String puerto = cName.substring(pos + 1, cName.length());
                            AppLog.d(TAG,"ip=->" + ip + "puerto=" +puerto+"<-");

                            Globals.iplocal=ip;Globals.puerto=puerto;

                        } else {

                            Globals.iplocal="";    Globals.puerto="";
                            AppLog.d("valor=", "mi dato no es correcto!!=" + cName);
                            Globals.configConnectToSystem=1;
                            pos=0;
                        }
                        // Guardar las preferencias
                        Globals.savePreferences(prefs);
                        // pos is forced to 0 on bad input, so only a valid host and port reaches
                        // state 9; the invalid case keeps the 1 set above.
                        if(pos>0) Globals.configConnectToSystem=9;
                    }
                    continueConfigTimer();

                }
                dialog.dismiss();
            }
        });

        // Cancel only dismisses the dialog; the status stays at -3 and nothing restarts the ticks.
        inputButtonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Personalizar el color del texto aquí:
        DialogFunctions.showStyledDialog(dialog);

    }
    /**
     * Runs one connection test for state 1. With internet the stage goes to 9; without it the
     * stage goes to 2, so the next ticks try to enable Wi-Fi, and passing five attempts gives -2
     * and the settings question.
     */
    private void wifiConfirmStatus() {
        AppLog.d(TAG, "wifiConfirmStatus Wifi:"+String.valueOf(Globals.configWifiStatus));
        if(HttpUtils.hayInternet(activity.getApplicationContext())==false) {

            // No internet yet: move to the enabling state and count the attempt.
            Globals.configWifiStatus = 2; contador_intentos +=1;
            if(contador_intentos>5){
                contador_intentos=1;
                Globals.configWifiStatus=-2;
                askToOpenWifiSettings();
            }

        }else{
            Globals.configWifiStatus = 9;

        }
    }

    /**
     * Both answers set the counter to 1 and the stage to 0, then restart the ticks, since the -2
     * that led here stopped them. Yes also opens the system Wi-Fi settings, and a failure to open
     * them is only logged.
     */
    private void askToOpenWifiSettings() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = getResources().getString(R.string.start_config_cloud_wifi_no_connection_title);
                String message = getResources().getString(R.string.start_config_cloud_wifi_no_connection_ask);

                DialogFunctions.askQuestionWithCallback(
                        activity,
                        title,
                        message,
                        "Sí",
                        "No",
                        new Runnable() {
                            @Override
                            public void run() {
                                contador_intentos = 1;
                                Globals.configWifiStatus = 0;

                                try {
                                    Intent iwifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                    startActivity(iwifiSettings);
                                } catch (Exception e) {
                                    AppLog.e(TAG, "Cannot open wifi settings", e);
                                }

                                continueConfigTimer();
                                AppLog.d(TAG, "Sin conexion: usuario abre ajustes wifi");
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                contador_intentos = 1;
                                Globals.configWifiStatus = 0;

                                continueConfigTimer();
                                AppLog.d(TAG, "Sin conexion: usuario rechaza configurar wifi");
                            }
                        }
                );
            }
        });
    }



    /**
     * The first call only fetches the WifiManager and turns Wi-Fi on; later calls set 9 once Wi-Fi
     * is on and internet is reachable. Example: the counter is 2 after wifiConfirmStatus fails,
     * later calls raise it to 3, 4 and so on, and the call that takes it to 11 gives -2 and the
     * settings question. The counter check runs after the success check, so it wins on that same
     * call.
     */
    private void wifiActivate() {
        AppLog.d(TAG, "wifiActivate Wifi:"+String.valueOf(Globals.configWifiStatus));
        if(wifiManager!=null){
            if(wifiManager.isWifiEnabled()){
                if(HttpUtils.hayInternet(activity)){

                    Globals.configWifiStatus=9;
                }
            }
            contador_intentos +=1;
            if(contador_intentos>10){
                AppLog.d(TAG, "wifiActivate Wifi: intentos superados"+String.valueOf(Globals.configWifiStatus));
                contador_intentos=1;
                Globals.configWifiStatus=-2;
                askToOpenWifiSettings();
            }

        }else{
            // The manager is fetched once and kept in the field, and Wi-Fi is switched on in the
            // same call; success is checked only on later calls.
            wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(true);

        }
    }

    /**
     * Handles state -4. With an empty configConectToTPV_ID it falls back to -3 and restarts the
     * ticks, which then show the waiting-for-IP text and stop.
     */
    protected void getIpFromID(String idString) {
        AppLog.d(TAG, "Solicitar_auto_Config");
        if(Globals.configConectToTPV_ID.equals("")==false) {
            // POST
            JSONObject postData = new JSONObject();
            try {
                postData.put("funcion","autoconfig");
                postData.put("funcion2","mago");
                postData.put("getid", idString);
                postData.put("version", Build.VERSION.RELEASE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            // Cancelamos
            Globals.configConnectToSystem = -3;
            continueConfigTimer();
            return;
        }
    }
    /**
     * Shown when the cloud link reply has error set to "ERROR". Closing the dialog sets both the
     * link and connection stages to 0, so the account dialog opens again before a new link
     * attempt.
     */
    private void toastActivateListening() {
        DialogFunctions.InfoDialogWithCallback(activity, getString(R.string.link_config_title), getString(R.string.link_credentials_retry),
                new Runnable() {
            @Override
            public void run() {
                Globals.configLinkDevice=0;
                Globals.configConnectToSystem =0;
                continueConfigTimer();
            }
        });
    }
    /**
     * Moves the stage to 2 before calling DataBaseExiteOk, so the next tick runs
     * dataBaseCreateOrUpdate.
     */
    private void dataBaseTestExist() {
        Globals.configDbStatus=2;
        Tpv.clsdbtpv.DataBaseExiteOk();
    }
    /**
     * Checks the database and decides whether to rebuild it. A database that is not open gives -2, which
     * stops the flow until the DB button resets the stage. A version at or above
     * Globals.db_version gives 9. An older version starts an async build from the
     * generar_bases_datos table definitions and leaves the status at -2 while it runs.
     */
    public void dataBaseCreateOrUpdate() {
        // Comprobar si existe o es valida la versión de bases de datos actual
        int version = 0;

        if(DatabaseProvider.get()!=null && DatabaseProvider.get().isOpen()){
            version=DatabaseProvider.get().getVersion();

            AppLog.d(TAG, "comprobar_db_existe Existe"+version);

            // Montar base de datos si no existe o la version es obsoleta
            if(version<Globals.db_version){
                AppLog.d(TAG, "comprobar_db_existe Generando");
                boolean montar=false;
                AppLog.d(TAG, "Version:"+version);


                if(version==Globals.db_version) {
                    AppLog.d(TAG, "Version en development actualizar o crear:");
                    if (Globals.db_version_grabar == true) {
                        montar = false;
                    } else {
                        montar = true;
                    }

                }else{
                    AppLog.d(TAG, "Version inferior, actualizar o crear:");
                    montar=true;
                }

                if (montar==true){
                    new JSONArray();
                    JSONArray dataTablas=null;
                    AppLog.d(TAG, "Montando base de datos:\t="+Globals.configDbStatus);
                    // -3 marks the build while it is being set up; the -2 set after the block is
                    // the value the next tick sees, and processFinish for create_db replaces it
                    // with 9.
                    Globals.configDbStatus=-3;
                    dataTablas= generar_bases_datos.getJsonArrayDB();
                    AsyncCreateDbFromJson createDb = new AsyncCreateDbFromJson();
                    // The build gets the target Globals.db_version and the db_version_grabar flag.
                    // Its processName is create_db, the tag that processFinish matches to close
                    // the database stage.
                    createDb.initialice(delegate, DatabaseProvider.get(), dataTablas, activity, false, Globals.db_version,Globals.db_version_grabar);
                    createDb.processName="create_db";
                    createDb.delegate=delegate;
                    createDb.execute();
                }
                Globals.configDbStatus=-2;

            }else{

                Globals.configDbStatus=9;
            }

        }else{
            Globals.configDbStatus=-2;

        }

    }


    /**
     * Receives async replies from the helpers given this activity as delegate. When isPost is true
     * a reply arrived: its tag is mapped to a number, and the matching branch updates stage
     * statuses and restarts the ticks where needed. When isPost is false, failures are handled for
     * linkDevice, function sync and printer router sync. A JSONException from a missing key or a
     * bad body is only printed, leaving the statuses unchanged.
     */
    @Override
    public void processFinish(String tag, Boolean isPost, String output) {
        int processFinish=0;
        boolean is_manual_resource_dojo_payment=false;
        AppLog.d(TAG,"processFinish:"+tag +" STATUS??"+isPost+"output="+output);
        // Every call, even one with an unknown tag, first shows its tag in textInfo.
        textInfo.setText(getString(R.string.config_response_format, tag));

        if(isPost){
            try
            {

                 JSONObject Dato;
                // The numbers are only local labels for the second switch; saveItemsInDb maps to
                // 0, and unknown tags map to -1, which no branch handles.
                switch (tag){
                    case "sincro":
                        processFinish=1;break;
                    case "linkDevice":
                        processFinish=2;break;
                    case "create_db":
                        processFinish=3;break;
                    case "mount_db":
                        processFinish=4;break;
                    case "createWorld":
                        processFinish=5;break;
                    case "createWorldStatus":
                        processFinish=6;break;
                    case "saveItemsInDb":
                        processFinish=0;break;
                    case "create_functions":
                        processFinish=8;break;
                    case "sincronizeCloudTpvFunctions":
                        processFinish=9;break;
                    case "saveTpvFunctionsInDb":
                        processFinish=10;break;
                    case "sincronizeCloudTpvData":
                        processFinish=11;break;
                    case "syncImpRouterConfig":
                        processFinish=12;break;
                    default:
                        processFinish=-1;break;

                }

                switch (processFinish){


                    case 2://Enlazar dipositivo
                        Dato = new JSONObject(output);

                        // Si imprimir los datos obtenidos en la bd del cloud o local
                        if(Globals.versionCloudConnected){
                            // A reply without an error key throws here, lands in the catch and
                            // leaves the link stage at -2.
                            if(Dato.getString("error").equals("ERROR")) {
                                toastActivateListening();
                                break;
                            }
                            Globals.ProcessWebLink(sharedPrefs, output);
                            Globals.configLinkDevice=9;
                            continueConfigTimer();
                        }else{
                            // The local server sends its link data base64 encoded in data, so it
                            // is decoded before ProcessWebLink; a result other than ok leaves the
                            // link waiting at -2.
                            if(Dato.getString("result").equals("ok")){

                                String outputFinal=EncodeFunctions.decodificar_base64(Dato.getString("data").toString());
                                Globals.ProcessWebLink(sharedPrefs, outputFinal);


                                Globals.configLinkDevice=9;
                                continueConfigTimer();
                            }
                        }


                        break;
                    case 4: // mount_db: solo se valida la respuesta
                        Dato = new JSONObject(output);
                        Dato.getString("result");
                        break;
                    case 3: // create_db: solo se valida la respuesta
                        Dato = new JSONObject(output);
                        // For create_db, a missing result throws before configDbStatus becomes 9,
                        // so the database stage stays at -2.
                        Dato.getString("result");
                        Globals.configDbStatus=9;
                        continueConfigTimer();
                        break;
                    case 5://create cable data
                        Dato = new JSONObject(output);

                        // The channel stored here is what state 8 uses on later ticks to open the
                        // ActionCable socket.
                        Globals.cableChannel= Dato.getString("cable_channel");

                        // No tick restart is needed here because state 8 is still ticking.
                        Globals.processJsonCableConfiguration(sharedPrefs,Dato);

                        break;
                    case 6://sincronizeStatus
                        Dato = new JSONObject(output);
                        Globals.processJsonCableConfiguration(sharedPrefs,Dato);
                        // Only the exact string "false" ends the wait; a missing key or any other
                        // value leaves state 8 ticking.
                        if(Dato.has("db_disabled")==true && Dato.getString("db_disabled").equals("false")){

                            Globals.configConnectToSystem=-1;
                            continueConfigTimer();
                            AppLog.d(TAG,"BASE DE DATOS OK STATUS");
                        }
                        break;

                    case 0: //sincronize  Items
                        // A nonzero lineas_enviadas_finalizado closes the item stage at 9; zero
                        // starts another sync batch and keeps the stage waiting.
                        if(Globals.lineas_enviadas_finalizado!=0) {
                            Globals.configSincroData=9;
                            btn_act.setBackgroundResource(R.drawable.import_database_check);
                            textInfo.setText(getResources().getString(R.string.start_sincronization_items_finish));
                        }else{
                            textInfo.setText(getResources().getString(R.string.start_sincronization_items_more));
                            if(Globals.lineas_enviadas_finalizado!=0){
                                Globals.configSincroData=-1;
                            }else{
                                // The next batch is requested right away and the stage waits at
                                // -2; the restart below then only shows the waiting text for one
                                // tick and stops.
                                GlobalProcess.startProcessSincronizeTPV(activity, delegate, is_manual_resource_dojo_payment);  //Sincronizamos TPV: Items
                                Globals.configSincroData = -2;
                            }

                        }
                        continueConfigTimer();
                        break;
                    case 12: // syncImpRouterConfig
                        // processConfigResponse decides success, and the button icon and text
                        // report it; visibility is then checked again through ImpRouterConfigSync.
                        if (ImpRouterConfigSync.processConfigResponse(output)) {
                            if (btn_imp_router_formats != null) {
                                btn_imp_router_formats.setBackgroundResource(R.drawable.multi_tool_check);
                            }
                            textInfo.setText(R.string.imp_router_sync_orders_finish);
                        } else {
                            if (btn_imp_router_formats != null) {
                                btn_imp_router_formats.setBackgroundResource(R.drawable.multi_tool_delete);
                            }
                            textInfo.setText(R.string.imp_router_sync_orders_error);
                        }
                        refreshImpRouterFormatsButtonVisibility();
                        break;
                    case 1: // Cloud priducts

                        // The sincro reply carries base64 data. If processSincronizeTpvDBFromJson
                        // returns false, the item stage is put back to -2 to wait.
                        JSONObject Data = new JSONObject(output);
                        String dp = Data.getString("data");
                        String dc= EncodeFunctions.decodificar_base64(dp);
                        AppLog.d(TAG,"REcibido sincro ProcessWebLink= : "+dc.length());
                        if(!GlobalProcess.processSincronizeTpvDBFromJson(activity, delegate,dc)) {
                            Globals.configSincroData = -2;
                        }
                        break;

                    case 11: // Cloud items
                        // Here the whole reply body is base64, not a data field inside JSON.
                        String dc2= EncodeFunctions.decodificar_base64(output);
                        AppLog.d(TAG,"REcibido sincronizeCloudTpvData ProcessWebLink= : "+dc2.length());
                        if(!GlobalProcess.processSincronizeTpvDBFromJson(activity, delegate,dc2)) {
                            Globals.configSincroData = -2;
                        }
                        break;

                    case 8: //create functions
                        textInfo.setText(R.string.config_downloading_functions);

                        // A false return means no template download started, so the function stage
                        // is closed at 9 at once; true leaves it waiting for a later reply.
                        if (!PosFunctionTemplateSync.request(activity, delegate, true)) {
                            Globals.configSincroFunctions = 9;
                            continueConfigTimer();
                        }
                        break;

                    case 9: //create functions
                            // Same rule for mounting the downloaded templates: false closes the
                            // stage, and true leaves it waiting at -2 for a later reply.
                            if (!PosFunctionTemplateSync.mountResponse(activity, delegate, output)) {
                                Globals.configSincroFunctions = 9;
                                continueConfigTimer();
                            }
                         break;
                    case 10: //
                        Globals.configSincroFunctions = 9;
                        continueConfigTimer();
                        break;
                    default:
                        break;
                }
            }
            catch (JSONException err)
            {
                err.printStackTrace();

            }
        }else{
            switch (tag){

                case "linkDevice":
                    processFinish=0;break;
                case "sincronizeCloudTpvFunctions":
                    processFinish=2;break;
                case "syncImpRouterConfig":
                    processFinish=3;break;
                default:
                    processFinish=-1;break;
            }
            switch (processFinish) {



                // A failed function download still closes the function stage at 9, so setup can
                // finish without the templates.
                case 2: // Cloud functions
                    Globals.configSincroFunctions = 9;
                    continueConfigTimer();

                    break;
                case 3: //
                    DialogFunctions.showToast(activity.getApplicationContext(), R.string.imp_router_sync_orders_error);
                    if (btn_imp_router_formats != null) {
                        btn_imp_router_formats.setBackgroundResource(R.drawable.multi_tool_delete);
                    }
                    textInfo.setText(R.string.imp_router_sync_orders_error);
                    break;
                // A failed link request shows the connection error and sets the connection and
                // function stages to -1; the link stage itself is left as it was.
                case 0: //
                    DialogFunctions.InfoDialog(activity, getResources().getString(R.string.error_tpv_connection),getResources().getString(R.string.error_tpv_connection_descripton));
                    Globals. configSincroFunctions= -1;Globals. configConnectToSystem= -1;
                    continueConfigTimer();
                    break;

            }

        }
        AppLog.d(TAG,"REcibido processFinish= : ");


    }


    /**
     * Keeps Globals.isConnectedToWebCloud in step with the socket. Each drop replaces any queued
     * retry with one new attempt RECONNECT_DELAY_MS later, so repeated drops never stack retries,
     * and a successful connect cancels the pending one.
     */
    @Override
    public void onWebSocketStateChanged(boolean isConnected) {
        Globals.isConnectedToWebCloud=isConnected;
        // Actualiza la UI o realiza cualquier otra acción en función del estado de la conexión
        if (!isConnected) {
            AppLog.d(TAG, "Conexión perdida, intentando reconectar en " + RECONNECT_DELAY_MS + "ms");
            reconnectHandler.removeCallbacks(reconnectRunnable);
            reconnectHandler.postDelayed(reconnectRunnable, RECONNECT_DELAY_MS); // Programa un nuevo intento
        } else {
            // Si se reconecta, cancelar cualquier tarea programada
            AppLog.d(TAG, "Conexión establecida, Borrando el runnable ms");
            reconnectHandler.removeCallbacks(reconnectRunnable);
        }
    }
    /**
     * Channel messages that parse as JSON can set the status text from description, and a reload
     * function ends the world wait by setting the connection status to -1. A JSON error is
     * rethrown as a RuntimeException.
     */
    @Override
    public void onChannelMessageReceived(String message) {
        // Maneja los mensajes recibidos del canal aquí
        AppLog.d(TAG, "cable Mensaje recibido en MainActivity: " + message);
        if(Globals.isJson(message)){
            AppLog.d(TAG, "cable El mensaje es un JSON válido.");
            // Hacer lo que necesites con el JSON
            try {
                JSONObject msg = new JSONObject(message);
                if(msg.has("description")==true){
                    AppLog.d(TAG, "cable El mensaje es un JSON válido enviando a pantalla .");

                    // The description replaces the status line as received.
                    textInfo.setText(msg.getString("description"));
                }
                if (msg.has("function")==true && msg.getString("function").equals("reload")) {
                    Globals.configConnectToSystem = -1;
                    continueConfigTimer();
                    return;
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Adapter and spinner of the open demo dialog, kept in fields so the fetch callback can fill
     * them after the request returns.
     */
    private ArrayAdapter<DemoOption> demoAdapter;
    private Spinner spinnerDemo;

    /**
     * Shows the demo world dialog with Continue disabled until fetchDemoOptions answers. Success
     * fills the spinner and selects the first entry. An error shows a toast and enables Continue
     * anyway, and an empty list is then caught by the null selection check.
     */
    private void requestUserDemoToCloud() {

        // Inflar el layout personalizado
        Globals.loadPreferences( Prefs.get(this));
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogStyle);
        final View layout = getLayoutInflater().inflate(R.layout.clouddemologin, null);
        builder.setView(layout);
        // Un "final View" para manejarlo dentro de post()
        final View finalDialogLayout = layout;
        finalDialogLayout.post(() -> {
            ScrollView scroll = finalDialogLayout.findViewById(R.id.mi_scrollview);
            if (scroll != null) {
                scroll.fullScroll(View.FOCUS_UP);
            }
        });
        spinnerDemo =layout.findViewById(R.id.spinner_demo_options);
        demoAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>());
        demoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDemo.setAdapter(demoAdapter);

        final AlertDialog dialog = builder.create();
        // Cancelar registro/login
        dialog.setOnCancelListener(dialog2 -> {
            // Cancelación del usuario
            Globals.configConnectToSystem =0;  continueConfigTimer();
        });
        DialogFunctions.showStyledDialog(dialog);
        Button inputButtonCancel = layout.findViewById(R.id.btn_cancel);
        Button inputButton=layout.findViewById(R.id.btn_continue);
        // Continue stays disabled, showing the loading text, until the fetch answers, so nothing
        // can be chosen from the still-empty list.
        inputButton.setEnabled(false);
        inputButton.setText(R.string.loading_action);
        inputButtonCancel.setOnClickListener(view -> {
            // Cancelación del usuario
            Globals.configConnectToSystem =0;  continueConfigTimer();
            dialog.dismiss();
        });
        fetchDemoOptions(new DemoCallback() {
            @Override
            public void onSuccess(List<DemoOption> options) {
                // fetchDemoOptions calls back on an OkHttp worker thread, so the adapter and
                // button changes are moved to the UI thread.
                runOnUiThread(() -> {
                    demoAdapter.clear();
                    demoAdapter.addAll(options);
                    demoAdapter.notifyDataSetChanged();
                    if (demoAdapter.getCount() > 0) {
                        spinnerDemo.setSelection(0);
                    }
                    inputButton.setEnabled(true);
                    inputButton.setText(R.string.textContinuo);
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    DialogFunctions.showToastLong(
                            getApplicationContext(),
                            getString(R.string.toast_error_loading_demos, error)
                    );
                    inputButton.setEnabled(true);
                    inputButton.setText(R.string.textContinuo);
                });
            }
        });



        // Saves the chosen world's idString, ends with the connection stage at -1 and sets the
        // link stage to 0, so the next tick sends the link request carrying demoWorldIdString.
        inputButton.setOnClickListener(v-> {
            DemoOption selected = (DemoOption) spinnerDemo.getSelectedItem();
            if (selected == null) {
                DialogFunctions.showToast(this, getString(R.string.toast_select_demo_type));
                return;
            }
            Globals.demoWorldIdString = selected.idString;
            Globals.configConnectToSystem =9;
            Globals.configConnectToSystem =-1;
            Globals.configLinkDevice=0;
            Globals.savePreferences(this);
            continueConfigTimer();
            dialog.dismiss();
        });
    }

    /**
     * One demo world from the server list. toString returns name, so the spinner shows names while
     * the selected object keeps idString.
     */
    public static class DemoOption {
        public final int id;
        public final String name;
        public final String idString;
        public final String groupIdString;
        public DemoOption(int id, String name, String idString, String groupIdString) {
            this.id = id;
            this.name = name;
            this.idString = idString;
            this.groupIdString = groupIdString;
        }

        @Override
        public String toString() {        return name;    }
    }

    /**
     * Result of fetchDemoOptions, called off the main thread with either the filtered list or a
     * short error text.
     */
    private interface DemoCallback {
        void onSuccess(List<DemoOption> options);
        void onError(String message);
    }

    /**
     * POSTs an empty body to the demo list URL and reads data as an array of objects. Entries
     * missing name or id_string are skipped, a missing id becomes 0 and a missing group_id_string
     * becomes empty. Example: data [{"id":3,"name":"Bar","id_string":"b1"},{"name":"X"}] yields
     * one option, Bar with id 3 and an empty groupIdString.
     */
    private void fetchDemoOptions(DemoCallback cb) {
        AppLog.d(TAG,"Globals.serverApiGetDemoData:" + Globals.serverUrl+Globals.serverApiGetDemoData);

        // A null media type makes OkHttp send the empty body without a Content-Type header.
        RequestBody body = RequestBody.create("", null);
        Request req = new Request.Builder()
                .url(Globals.serverUrl+Globals.serverApiGetDemoData)
                .post(body)
                .build();

        http.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors pass only their message to onError.
                cb.onError(e.getMessage());
            }
            @Override public void onResponse(Call call, Response resp) throws IOException {
                if (!resp.isSuccessful()) {
                    cb.onError("HTTP " + resp.code());
                    return;
                }
                // The body is read once as a string; a non-2xx status has already returned with
                // "HTTP" and the code.
                String json = resp.body().string();
                try {
                    JSONObject root = new JSONObject(json);
                    // optJSONArray returns null when data is missing or is not an array, which is
                    // reported as "Sin 'data'".
                    JSONArray arr = root.optJSONArray("data");
                    if (arr == null) {
                        cb.onError("Sin 'data'");
                        return;
                    }
                    List<DemoOption> out = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        int id = o.optInt("id", 0);
                        String name = o.optString("name", "");
                        String idStr = o.optString("id_string", "");
                        // Capturar group_id_string
                        String groupId = o.optString("group_id_string", "");
                        if (!name.isEmpty() && !idStr.isEmpty()) {
                            out.add(new DemoOption(id, name, idStr,groupId));
                        }
                    }
                    cb.onSuccess(out);
                } catch (JSONException je) {
                    // Any parse error, including an entry in data that is not an object, reports
                    // the same generic text.
                    cb.onError("JSON inválido");
                }
            }
        });
    }

}
