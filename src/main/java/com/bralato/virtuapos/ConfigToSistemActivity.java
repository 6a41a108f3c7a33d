/*
 * Runs the first-run setup of the point-of-sale app as a one-second polling state machine over six
 * stages whose statuses live in Globals: Wi-Fi, local database, connection to a local TPV server
 * or the cloud, device linking, data sync (configSincroData) and functions sync
 * (configSincroFunctions). continueConfigTimer arms one one-shot Timer whose tick is posted to the
 * main-thread handler and calls continueConfiguration. That method works only on the first stage
 * whose status is not -1, and it re-arms the timer while that status stays above -2. Statuses of
 * -2 or lower pause polling until a dialog button, an async reply delivered to processFinish, or
 * an Action Cable message sets a new status and re-arms. Once every stage reads -1 the activity
 * marks the POS configured, saves preferences and finishes.
 */
package com.bralato.virtuapos;

import DorroRex.AsyncCreateDbFromJson;
import DorroRex.AsyncResponse;

import Utils.HttpUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bralato.ActionCableClient;
import com.bralato.GlobalProcess;
import com.bralato.Globals;

import controles.Tpv;

import belriNix.MathFunctions;

import functions.DialogFunctions;
import functions.Functions;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sincronizar.generar_bases_datos;

/**
 * Receives background job completions through AsyncResponse.processFinish and socket events
 * through WebSocketStateListener. It passes itself as the delegate to every request it starts, so
 * all replies flow back into the same state machine.
 */
public class ConfigToSistemActivity extends Activity  implements AsyncResponse , ActionCableClient.WebSocketStateListener
{
    private static String TAG = "ConfigToSistemActivity";
    /**
     * Wait before a reconnect attempt after the socket reports a disconnect, 5000 ms, used by
     * onWebSocketStateChanged.
     */
    private static final long RECONNECT_DELAY_MS = 5000;
    /**
     * Backs the single pending poll tick. A new Timer is built on every arm because the tick
     * cancels the old one, and a cancelled java.util.Timer cannot schedule again.
     */
    private Timer timer;
    private Activity      activity =  null;
    /**
     * Set to this in onCreate and handed to every background helper as the reply target, so
     * completions arrive in processFinish.
     */
    private AsyncResponse delegate =  null;
    /**
     * Created in onCreate on the main thread, so Runnables posted from the Timer thread run
     * continueConfiguration where the views may be touched.
     */
    private Handler handler = null;
    /**
     * Fetched lazily by wifiActivate and kept afterwards; while null, wifiActivate treats the call
     * as its first one and only asks for Wi-Fi to be switched on.
     */
    private WifiManager wifiManager = null;
    /**
     * True while a tick is pending, so extra continueConfigTimer calls in that window merge into
     * the one tick instead of stacking timers.
     */
    private boolean configTimerIsStarted = false;
    /**
     * Attempt counter for the Wi-Fi stage. It is shown on screen as "n / 10" and compared against
     * 5 in wifiConfirmStatus and 10 in wifiActivate.
     */
    private int contador_intentos = 0;

    private TextView textTitle=null;
    private TextView textInfo=null;
    /**
     * Stage buttons show their stage's progress through background drawables, and each one, when
     * pressed, resets its stage to 0.
     */
    private Button buttonConnectivity=null;
    private Button buttonDb=null;
    private Button buttonConnectToSystem=null;
    private Button btn_tpv=null;
    private Button btn_act=null;
    private Button btn_fun=null;

    /**
     * Counts ticks spent in connection stage 8; when it passes 10, a createWorldStatus query goes
     * out and the count restarts at 0.
     */
    private Integer statusCounter= 0;
    /**
     * Main-looper handler used only for socket reconnects, kept apart from handler so reconnects
     * can be cancelled without touching the poll tick.
     */
    private final Handler reconnectHandler = new Handler(Looper.getMainLooper());
    /**
     * One fixed Runnable instance, so removeCallbacks can find and drop a pending reconnect before
     * a new one is queued.
     */
    private final Runnable reconnectRunnable = this::startActionCableClient;
    /**
     * Default preferences, kept for the save in onCreate and for Globals.ProcessWebLink in
     * processFinish.
     */
    private SharedPreferences sharedPrefs=null;
    // ------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate");
        setContentView(R.layout.config_to_system);
        //-----
        activity = this;
        // Must be set before any listener or helper runs, because delegate and activity are passed
        // to every request the stages start.
        delegate = this;
        // Bound to the current looper, which is the UI thread's in onCreate; the Timer thread
        // posts each tick here.
        handler = new Handler();

        Intent intent = getIntent();
        // Picks the flow: true follows the cloud account path, false the local TPV server path,
        // and a missing extra counts as false.
        boolean versionCloudConnected = intent.getBooleanExtra("cloud_connection",false);

        // Opens the local database wrapper and handle that the database stage later uses through
        // DataBaseExiteOk, getVersion and AsyncCreateDbFromJson.
        Tpv.clsdbtpv           = new DBTpv(Tpv.activity);
        Tpv.db                 = Tpv.clsdbtpv.getDataBase();
        Globals.versionDemo=false;
        // Cleared at every start, so a setup that ends before the last stage leaves
        // virtuaPosConfigured false.
        Globals.virtuaPosConfigured =false;
        Globals.versionCloudConnected =versionCloudConnected;
        textTitle       =(TextView)findViewById(R.id.textTitle);
        textInfo   =(TextView)findViewById(R.id.textInfo);
        // The veriFactu flags start false here; the cloud credential dialog later sets
        // veriFactuActive from its checkbox.
        Globals.veriFactuActive =false;
        Globals.veriFactuConfirmed =false;

        // The device model decides the layout, but only on the non-cloud path.
        String android_model=Build.MODEL;
        //---------------------------------------------------------------
        //---------------------------------------------------------------
        if (Globals.versionCloudConnected)
        {
            //====== NUEVA experiencia de usuario
            Globals.opt_montar_pantalla_horizontal=false;
            // The cloud path always uses a portrait layout with font size strings of "15".
            Globals.baseFontSize ="15";
            Globals.buttonsFontSize ="15";
            textTitle.setText(getResources().getString(R.string.start_config_cloud));
        } else {
            //====== OLD experiencia de usuario
            textTitle.setText(getResources().getString(R.string.start_config_no_cloud));

            // *************************************
            if (android_model.equals("CM35"))
            {
                // Model "CM35" gets a portrait layout with 3 rows in every button grid; any other
                // model falls to the landscape branch below.
                Globals.opt_montar_pantalla_horizontal=false;
                Globals.baseFontSize ="15";
                Globals.buttonsFontSize ="15";
                Globals.botoneraItemsRows =3 ;
                Globals.botoneraFunctionsRows =3;
                Globals.botoneraAdditivesRows =3;
                Globals.botoneraTYCRows =3;
                Globals.botoneraSalonsRows =3;
            } else {
                Globals.opt_montar_pantalla_horizontal=true;
                Globals.baseFontSize ="15";
                Globals.buttonsFontSize ="15";
            }
            // *************************************
        }
        // Persists the layout and flag values just set, so later preference loads see this run's
        // choices.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Globals.savePreferences(sharedPrefs);

        // ======
        textInfo.setText(getResources().getString(R.string.start_config_cloud_wifi));
        // Each stage button resets its own status to 0 and re-arms. Because continueConfiguration
        // serves the first stage not at -1, a reset stage runs only after all earlier stages are
        // done. For example, with every stage at -1, pressing the DB button reruns DB steps 0, 1
        // and 2 and then finishes the activity.
        buttonConnectivity=(Button)findViewById(R.id.buttonConnectivity);
        buttonConnectivity.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Log.d(TAG,"Pulsado WIFI");
                Globals.configWifiStatus=0;
                continueConfigTimer();
            }
        });

        buttonDb=(Button)findViewById(R.id.buttonDb);
        buttonDb.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Log.d(TAG,"Pulsado DB");
                Globals.configDbStatus=0;
                continueConfigTimer();
            }
        });

        // Restarting the connection stage from 0 reopens the TPV or cloud credential dialog two
        // ticks later: the first tick goes from 0 to 1, and the second opens the dialog.
        buttonConnectToSystem=(Button)findViewById(R.id.buttonConnectToSystem);
        buttonConnectToSystem.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Log.d(TAG,"Pulsado WEB");
                Globals.configConnectToSystem=0;
                continueConfigTimer();
            }
        });

        // Restarts device linking; the tick after this one sends the link request again.
        btn_tpv=(Button)findViewById(R.id.btn_tpv);
        btn_tpv.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Globals.configLinkDevice=0;
                continueConfigTimer();
            }
        });

        // Restarts data sync; step 0 zeroes the sent-line counters before the first block is
        // requested.
        btn_act=(Button)findViewById(R.id.btn_act);
        btn_act.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Log.d(TAG,"Pulsado Actualizar");
                Globals.configSincroData=0;
                continueConfigTimer();
            }
        });

        // Restarts the functions sync; step 0 starts generar_bases_datos.Programar_funciones
        // again.
        btn_fun=(Button)findViewById(R.id.btn_fun);
        btn_fun.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Log.d(TAG,"Pulsado Funciones");
                Globals.configSincroFunctions=0;
                continueConfigTimer();
            }
        });
        // First arm of the poll, so the first tick runs about one second after onCreate.
        continueConfigTimer();
    }
    //------------------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
            super.onResume();
            Log.d(TAG,"onResume");
            // Also called right after onCreate, where the guard in continueConfigTimer makes it a
            // no-op while the first tick is pending. When polling has stopped at a waiting status,
            // this gives one extra tick that redraws that status.
            continueConfigTimer();
    }
    //------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG,"onDestroy OK");
        // Closes the socket and drops any queued reconnect before the activity goes away.
        stopActionCableClient();
        // timer is null if no tick was ever armed; cancel drops a tick that has not fired yet.
        if (timer != null) timer.cancel();
        // Removes a tick already posted from the Timer thread, so continueConfiguration does not
        // run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }
    //================================================================================
    //================================================================================
    private void continueConfigTimer(){
            Log.d(TAG,"Iniciar_Timer_Config:->timer_iniciado"+configTimerIsStarted);
            Log.d(TAG,"XXX Status:" );
            Log.d(TAG,"XXX versionDemo:"+String.valueOf(Globals.versionDemo));
            Log.d(TAG,"XXX virtuaPosConfigured:"+String.valueOf(Globals.virtuaPosConfigured));
            Log.d(TAG,"XXX versionCloudConnected:"+String.valueOf(Globals.versionCloudConnected));
            Log.d(TAG,"XXX Status Position_____:" );
            Log.d(TAG,"XXX      configWifiStaus:"+String.valueOf(Globals.configWifiStatus));
            Log.d(TAG,"XXX       configDbStatus:"+String.valueOf(Globals.configDbStatus));
            Log.d(TAG,"XXX configConectToSystem:"+String.valueOf(Globals.configConnectToSystem));
            Log.d(TAG,"XXX     configLinkDevice:"+String.valueOf(Globals.configLinkDevice));
            Log.d(TAG,"XXX     configSincroData:"+String.valueOf(Globals.configSincroData));
            // Only one tick may be pending. When one is already scheduled this call changes
            // nothing, and that tick reads the latest Globals statuses when it fires.
            if (!configTimerIsStarted){
                TimerTask timerTask = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // The TimerTask runs on the Timer's own thread, so the work is posted to
                        // handler to reach the UI thread.
                        handler.post(new Runnable(){
                            @Override
                            public void run()
                            {
                                // Cancelling ends the Timer thread, and clearing the flag first
                                // lets continueConfiguration, or a callback it triggers, arm a
                                // fresh tick; otherwise the guard would swallow that re-arm.
                                timer.cancel();
                                configTimerIsStarted=false;
                                continueConfiguration();
                            }
                        });
                    }
                };
                timer = new Timer();
                // 1000 ms is the poll period of the whole setup.
                timer.schedule(timerTask, 1000);
            }
            // Set outside the if: harmless when it is already true, and it marks a newly scheduled
            // tick as pending.
            configTimerIsStarted=true;
    }
    //============================================================
    //============================================================
    protected void continueConfiguration()
    {
            //-----------------------------
            if (Globals.configWifiStatus!=-1){
                // Wi-Fi stage. On a device without internet the steps run like this: the tick at 0
                // draws the start state and moves to 1, and the tick at 1 sets the counter to 1
                // and lets wifiConfirmStatus move to 2. Ticks at 2 then call wifiActivate until it
                // reports 9, or gives up with -2.
                switch (Globals.configWifiStatus)
                {
                    case -2: // ERROR
                        // Shown only when something re-arms while Wi-Fi is in error, such as
                        // another stage's button. Because -2 does not re-arm, the stage stays
                        // stopped until its dialog OK or the Wi-Fi button sets 0.
                        textInfo.setText("Error en Conexión, no se puede continuar.");
                        buttonConnectivity.setBackgroundResource(R.drawable.access_point_delete);
                        break;
                    case 0: // NO INICIADO
                        buttonConnectivity.setBackgroundResource(R.drawable.access_point_256);
                        textInfo.setText(getResources().getString(R.string.start_config_cloud_wifi_start));
                        // Step 0 only draws the start state; the real check happens on the next
                        // tick.
                        Globals.configWifiStatus=1;
                        break;
                    case 1: // ORDENADO INICIAR
                        buttonConnectivity.setBackgroundResource(R.drawable.access_point_config);
                        textInfo.setText(getResources().getString(R.string.start_config_cloud_wifi_start));
                        // Resets the attempt count before each first check, so every pass through
                        // step 1 starts counting afresh.
                        contador_intentos=1;
                        wifiConfirmStatus();
                        break;
                    case 2: // ACTIVANDO
                        Log.d(TAG,"wifiActivate Wifi:"+String.valueOf(contador_intentos) );
                        buttonConnectivity.setBackgroundResource(R.drawable.access_point_refresh);
                        // Shows the attempt number against the cap of 10 that wifiActivate
                        // enforces.
                        textInfo.setText(getResources().getString(R.string.start_config_cloud_wifi_initializing_wifi)+" " +String.valueOf(contador_intentos)+" / 10");
                        wifiActivate();
                        break;
                    case 9: // Ok no es necesario nada
                        buttonConnectivity.setBackgroundResource(R.drawable.access_point_check);
                        textInfo.setText("Conexión OK");
                        // -1 marks the stage done; the re-arm below then lets the next tick move
                        // on to the database stage.
                        Globals.configWifiStatus=-1;
                        break;
                }
                // Re-arms for 0, 1, 2 and -1. At -2 the error dialog in the Wi-Fi helpers owns the
                // restart.
                if (Globals.configWifiStatus>-2){
                    continueConfigTimer();
                }
            }
            else if (Globals.configDbStatus!=-1){
                Log.d(TAG,"configDbStaus:\t="+Globals.configDbStatus );
                // Database stage: step 1 runs the existence test and moves to 2, and step 2
                // creates or updates the schema.
                switch (Globals.configDbStatus)
                {
                    case -2: // ERROR
                        textInfo.setText(getResources().getString(R.string.start_config_db_error));
                        buttonDb.setBackgroundResource(R.drawable.database_delete);
                        break;
                    case 0: // NO INICIADO
                        buttonDb.setBackgroundResource(R.drawable.database_256);
                        textInfo.setText(getResources().getString(R.string.start_config_db));
                        Globals.configDbStatus=1;
                        break;
                    case 1: // ORDENADO INICIAR
                        buttonDb.setBackgroundResource(R.drawable.database_config);
                        textInfo.setText(getResources().getString(R.string.start_config_db_exist));
                        // dataBaseTestExist sets status 2 itself, so the re-arm below carries the
                        // stage to create-or-update on the next tick.
                        dataBaseTestExist();
                        break;
                    case 2: // ACTUALIZANDO
                        buttonDb.setBackgroundResource(R.drawable.database_delete);
                        Globals.configDbStatus=2;
                        textInfo.setText(getResources().getString(R.string.start_config_db_update));
                        // dataBaseCreateOrUpdate either sets 9 when the stored version is current,
                        // or leaves -2. At -2 polling stops until the "create_db" reply in
                        // processFinish sets 9.
                        dataBaseCreateOrUpdate();
                        break;
                    case 9: // Ok no es necesario nada
                        buttonDb.setBackgroundResource(R.drawable.database_check);
                        textInfo.setText(getResources().getString(R.string.start_config_db_ok));
                        // Done; the re-arm below moves the next tick on to the connection stage.
                        Globals.configDbStatus=-1;
                        break;
                }
                if (Globals.configDbStatus>-2){
                    continueConfigTimer();
                }
            }
            else if (Globals.configConnectToSystem !=-1){
                Log.d(TAG,"configConectToSystem:\t="+Globals.configConnectToSystem );
                // Connection stage. -3 waits while a credential dialog is open, -4 waits on the
                // TPV ID lookup, and 7 and 8 create a cloud world and then wait for it to be
                // ready.
                switch (Globals.configConnectToSystem){
                    case -2: // ERROR
                        textInfo.setText("Error al vincualr");
                        buttonConnectToSystem.setBackgroundResource(R.drawable.call_computer_delete);
                        break;
                    case -3: // En espera para obtener la IP
                        // Draws the waiting state only. It does not re-arm, so the open dialog's
                        // buttons must resume the flow.
                        textInfo.setText("Realizando petición de IP");
                        buttonConnectToSystem.setBackgroundResource(R.drawable.call_computer_help);
                        break;
                    case -4: // Ha puesto un ID TPV, necesitamos la IP del servidor
                        // Reached when the TPV dialog got a numeric ID. With a non-empty
                        // Globals.configConectToTPV_ID the status stays at -4 and polling stops;
                        // with an empty one getIpFromID sets -3 and re-arms.
                        getIpFromID(Globals.configConectToTPV_ID);
                        buttonConnectToSystem.setBackgroundResource(R.drawable.call_computer_help);
                        textInfo.setText("Conectando a internet para obtener IP del Servidor");
                        break;
                    case 0: // NO INICIADO
                        buttonConnectToSystem.setBackgroundResource(R.drawable.call_computer_256);
                        // The prompt text follows the flow chosen by the "cloud_connection" extra.
                        if (!Globals.versionCloudConnected){
                            textInfo.setText(getResources().getString(R.string.start_system_tpv_connection));
                        } else {
                            textInfo.setText(getResources().getString(R.string.start_system_cloud_connection));
                        }
                        Globals.configConnectToSystem=1;
                        break;
                    case 1: // ORDENADO INICIAR
                        buttonConnectToSystem.setBackgroundResource(R.drawable.call_computer_config);
                        if (!Globals.versionCloudConnected){
                            // -3 is set before the dialog opens, so the re-arm check below fails
                            // and no tick runs while the user types. The dialog handlers choose
                            // the next status.
                            Globals.configConnectToSystem=-3;
                            requestUserLinkToTPV();
                            textInfo.setText(getResources().getString(R.string.start_system_tpv_connection_data));
                        } else {
                            Globals.configConnectToSystem=-3;
                            textInfo.setText(getResources().getString(R.string.start_system_cloud_connection_data));
                            requestUserLinkToCloud();
                        }
                        break;
                    case 7: //Crear en la webcloud el mundo
                        buttonConnectToSystem.setBackgroundResource(R.drawable.call_computer_check);
                        textInfo.setText(getResources().getString(R.string.start_system_cloud_connection_creating_world));
                        // Closes any earlier socket before asking the cloud to create the world.
                        // The "createWorld" reply stores Globals.cableChannel, which stage 8 waits
                        // for.
                        stopActionCableClient();
                        createWorldInCloud(false);
                        // Stage 8 keeps re-arming, so from here the stage is polled every second.
                        Globals.configConnectToSystem=8; // Esperando a conectar al mundo.
                        break;
                    case 8: //Comprobar si se puede cerrar.
                        // Nothing connects until the createWorld reply fills cableChannel. After
                        // that, any tick that finds the socket down calls startActionCableClient,
                        // which itself refuses a second connect while one is active or in
                        // progress.
                        if (!Globals.cableChannel.isEmpty())
                        {
                            if (!Globals.isConnectedToWebCloud)
                            {
                                Log.d(TAG,"Iniciando cable en canal:\t="+Globals.cableChannel );

                                startActionCableClient();
                            }
                        }
                        // For example, statusCounter climbs 1, 2 … 11, and at 11 a
                        // createWorldStatus query goes out and the count restarts at 0, so a query
                        // leaves about every 11 seconds. A reply with db_disabled "false", or a
                        // "reload" channel message, sets the stage to -1.
                        statusCounter = statusCounter+1;
                        if (statusCounter > 10)
                        {
                            createWorldInCloud(true);
                            statusCounter=0;
                        }
                        buttonConnectToSystem.setBackgroundResource(R.drawable.call_computer_check);
                        break;
                    case 9: // Ok no es necesario nada
                        buttonConnectToSystem.setBackgroundResource(R.drawable.call_computer_check);
                        textInfo.setText(getResources().getString(R.string.start_system_cloud_connection_data_send));
                        // Step 9 is reached from the cloud dialog when no new account was
                        // requested, or from a host:port entry in the TPV dialog; the socket is no
                        // longer needed after it.
                        Globals.configConnectToSystem=-1;
                        stopActionCableClient();
                        break;
                }
                // Re-arms after 0, 1, 7, 8 and 9 (which has become -1), and stops at -2, -3 and
                // -4.
                if (Globals.configConnectToSystem>-2){
                    continueConfigTimer();
                }
            }
            else if (Globals.configLinkDevice !=-1){
                Log.d(TAG,"configLinkDevice:\t="+Globals.configLinkDevice );
                // Device linking stage: step 0 sends the link request and waits at -2. The
                // "linkDevice" reply in processFinish then sets 9, or on a cloud "ERROR" it opens
                // the retry dialog.
                switch (Globals.configLinkDevice){
                    case -3: // ERROR salir
                        // Draws the cancelled state; like -2, this value does not re-arm.
                        btn_tpv.setBackgroundResource(R.drawable.pocket_pc_delete);
                        textInfo.setText("Usuario ha cancelado el link. ");
                        break;
                    case -2: // ordenar esperar la respuesta.
                        btn_tpv.setBackgroundResource(R.drawable.pocket_pc_config);
                        break;
                    case 0: // NO INICIADO
                        btn_tpv.setBackgroundResource(R.drawable.pocket_pc_256);
                        textInfo.setText(getResources().getString(R.string.start_system_cloud_connection_data_send));
                        if (!Globals.versionCloudConnected){
                            linkPosToTpvAndObtainID();
                        } else {
                            linkPosToCloudAndObtainID();
                        }
                        // -2 is set after the request call, so the re-arm below is skipped and no
                        // tick runs until a reply or a button arrives.
                        Globals.configLinkDevice=-2;// esperando respuesta
                        break;
                    case 9:
                        btn_tpv.setBackgroundResource(R.drawable.pocket_pc_check);
                        textInfo.setText("ok");
                        textInfo.setText(getResources().getString(R.string.start_system_cloud_connection_linked));
                        // Done; the next tick moves on to data sync.
                        Globals.configLinkDevice=-1;
                        break;
                }
                if (Globals.configLinkDevice>-2){
                    continueConfigTimer();
                }
            }
            else if (Globals.configSincroData !=-1){
                Log.d(TAG,"configSincroData:\t="+Globals.configSincroData );
                // Data sync stage. Each "saveItemsInDb" reply in processFinish either finishes the
                // stage with 9, or requests the next block and stays at -2.
                switch (Globals.configSincroData)
                {
                    case -3: // ERROR
                        btn_act.setBackgroundResource(R.drawable.import_database_config);
                        // Starts a sync run again and goes back to waiting at -2.
                        GlobalProcess.startProcessSincronizeTPV(activity,delegate,false);
                        Globals.configSincroData=-2;
                        break;
                    case -2: // ACTUALIZANDO
                        btn_act.setBackgroundResource(R.drawable.import_database_config);
                        textInfo.setText(getResources().getString(R.string.start_sincronization_items_waiting));
                        break;
                    case 0: // NO INICIADO
                        btn_act.setBackgroundResource(R.drawable.import_database_256);
                        textInfo.setText(getResources().getString(R.string.start_sincronization_items));
                        // Both counters are cleared before the first block, so the finish check in
                        // the "saveItemsInDb" reply sees only this run.
                        Globals.lineas_enviadas=0;
                        Globals.lineas_enviadas_finalizado=0;
                        // Status moves to -2 before the request starts, so nothing later in this
                        // case overwrites what a reply sets.
                        Globals.configSincroData=-2;
                        GlobalProcess.startProcessSincronizeTPV(activity,delegate,false);
                        break;
                    case 9: // Ok no es necesario nada
                        btn_act.setBackgroundResource(R.drawable.import_database_check);
                        textInfo.setText(getResources().getString(R.string.start_sincronization_items_finish));
                        Globals.configSincroData=-1;
                        break;
                }
                // Among the handled values only 9, now -1, leads to a re-arm; the others end at -2
                // and wait for processFinish.
                if (Globals.configSincroData>-2) continueConfigTimer();
            }
            else if (Globals.configSincroFunctions !=-1){
                Log.d(TAG,"configSincroFunctions:\t="+Globals.configSincroFunctions );
                // Functions sync stage: step 0 starts the generation and waits at -2.
                // processFinish sets 9 when a "create_functions" reply arrives.
                switch (Globals.configSincroFunctions){
                    case -3: // ERROR
                        textInfo.setText("Error interno al tratar de generar las funciones del TPV");
                        btn_fun.setBackgroundResource(R.drawable.multi_tool_delete);
                        break;
                    case -2: // ya se ha esta esperando respuesta
                        btn_fun.setBackgroundResource(R.drawable.multi_tool_config);
                        break;
                    case 0: // NO INICIADO
                        btn_fun.setBackgroundResource(R.drawable.multi_tool_256);
                        textInfo.setText(getResources().getString(R.string.start_functions_sincronization));
                        // The activity is passed as delegate, so the completion comes back through
                        // processFinish.
                        generar_bases_datos.Programar_funciones(activity,delegate,"mago",false);
                        Globals.configSincroFunctions=-2;
                        break;
                    case 9: // Ok no es necesario nada
                        btn_fun.setBackgroundResource(R.drawable.multi_tool_check);
                        textInfo.setText("ok");
                        Globals.configSincroFunctions=-1;
                        break;
                }
                // As in the stages above, a re-arm happens only after 9 has turned into -1.
                if (Globals.configSincroFunctions>-2) continueConfigTimer();
            }

            else {
                // TERMINAMOS
                Globals.virtuaPosConfigured =true;
                // All six stages read -1. The configured flag is saved before finish(), so the
                // stored preferences record the completed setup before the screen closes.
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                Globals.savePreferences(sharedPrefs);
                finish();
            }
    }

    //================================================================================
    //================================================================================
    private void linkPosToCloudAndObtainID(){
        // Sends the cloud link request built from the values the credential dialog saved. Its
        // reply is tagged "linkDevice" for processFinish.
        Log.d(TAG,"enlazar_tpv_obtenr_id_Cloud"  );
        JSONObject jdatos = new JSONObject();
        try {
            //------
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // Reloads Globals from preferences first, so the request carries the persisted dialog
            // values.
            Globals.loadPreferences(sharedPrefs);
            //==========================
            jdatos.put("mail",Globals.PrefConMail);
            jdatos.put("password",Globals.PrefConPass);
            jdatos.put("activateVeriFactu",Globals.veriFactuActive);
            jdatos.put("verifactuClodExist",Globals.veriFactuCloudExist);
            jdatos.put("verifactuNif",Globals.veriFactuNif);
            jdatos.put("verifactuName",Globals.veriFactuName);
            jdatos.put("verifactuLocalName",Globals.veriFactuLocalName);
            jdatos.put("verifactuAddress",Globals.veriFactuAddress);
            jdatos.put("verifactuLocality",Globals.veriFactuLocality);
            jdatos.put("verifactuZipcode",Globals.veriFactuZipcode);
            jdatos.put("verifactuPhone",Globals.veriFactuPhone);
            jdatos.put("verifactuExtra01",Globals.veriFactuExtra01);
            jdatos.put("verifactuExtra02",Globals.veriFactuExtra02);
            // linkid is always sent empty from here.
            jdatos.put("linkid","");
            // ----- La contraseña no se escribe en el log
            JSONObject jdatosLog = new JSONObject(jdatos.toString());
            jdatosLog.put("password","***");
            Log.d(TAG,"datos="+jdatosLog.toString());
            Log.d(TAG,"datos="+Globals.serverUrl+Globals.serverApiLinkDeviceUrl);
            // The target URL is the server base plus the link-device path.
            GlobalProcess.sendAsyncUrlDataToCloud(activity,delegate,Globals.serverUrl+Globals.serverApiLinkDeviceUrl,
                    jdatos, "linkDevice",activity.getResources().getString(R.string.connectionLinkDevice),Globals.android_virtuapos_string,true,true);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //================================================================================
    //================================================================================
    private void linkPosToTpvAndObtainID(){
        Log.e(TAG,"enlazar_tpv_obtenr_id"  );
        JSONObject jdatos = new JSONObject();
        try {
            //------
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            Globals.loadPreferences(sharedPrefs);
            // -----
            jdatos.put("funcion","enlazar");
            jdatos.put("funcion2","mago");
            jdatos = Globals.addDataToSend(jdatos);
            // The reply comes back as "linkDevice". The local branch there expects result "ok" and
            // a base64 "data" field.
            GlobalProcess.sendAsyncUrlDataToLocalTPV(activity,delegate,Globals.serverUrl+Globals.serverApiSincronizeTpvDataUrl,
                    jdatos,"linkDevice",activity.getResources().getString(R.string.connectionLinkLocalDevice),true,
                    false,"");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //================================================================================
    //================================================================================
    private void createWorldInCloud(Boolean status){
        // With status false it asks the cloud to create the world and shows a progress message.
        // With status true it queries the state of the world named by Globals.cableChannel, with
        // an empty message; stage 8 sends that query about every 11 seconds.
        Log.d(TAG,"createPosInCloud"  );
        JSONObject jdatos = new JSONObject();
        try {
            //------
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // Credentials and the veriFactu names come from preferences, which were last written
            // by the credential dialog's OK.
            Globals.loadPreferences(sharedPrefs);
            //==========================
            jdatos.put("mail",Globals.PrefConMail);
            jdatos.put("password",Globals.PrefConPass);
            jdatos.put("verifactuName",Globals.veriFactuName);
            jdatos.put("verifactuLocalName",Globals.veriFactuLocalName);
            // -----
            if (status){
                jdatos.put("function","createWorldStatus");
                jdatos.put("world_id_string",Globals.cableChannel);
                GlobalProcess.sendAsyncUrlDataToCloud(activity,delegate,Globals.serverUrl+Globals.serverApiCreateWorldUrl,
                        jdatos, "createWorldStatus","",Globals.android_uuid,true,false);
            } else {
                jdatos.put("function","createWorld");
                GlobalProcess.sendAsyncUrlDataToCloud(activity,delegate,Globals.serverUrl+Globals.serverApiCreateWorldUrl,
                        jdatos, "createWorld",activity.getResources().getString(R.string.connectionCreateUser),Globals.android_uuid,true,true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //================================================================================
    //================================================================================
    private void requestUserLinkToCloud(){
        // Opens the cloud credential and veriFactu dialog, prefilled from preferences. Only a
        // valid OK moves the connection stage on, to 7 for a new account or 9 otherwise. Cancel
        // sets 0, so the stage restarts and the dialog reopens two ticks later.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        Globals.loadPreferences(sharedPrefs);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View finalDialogLayout = getLayoutInflater().inflate(R.layout.clouduserpass, null);
        builder.setView(finalDialogLayout);


        // Posted so the scroll runs after the layout has been measured, starting the form at its
        // top.
        finalDialogLayout.post(new Runnable() {
            @Override
            public void run() {
                ScrollView scrollView = finalDialogLayout.findViewById(R.id.mi_scrollview);
                if (scrollView != null) {
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                }
            }
        });

        final EditText input_mail = (EditText) finalDialogLayout.findViewById(R.id.input_mail);
        final EditText input_pass = (EditText) finalDialogLayout.findViewById(R.id.input_pass);
        final EditText input_verifactu_nif = (EditText) finalDialogLayout.findViewById(R.id.input_verifactu_nif);
        final EditText input_verifactu_name = (EditText) finalDialogLayout.findViewById(R.id.input_verifactu_name);
        final EditText input_verifactu_local_name = (EditText) finalDialogLayout.findViewById(R.id.input_verifactu_local_name);
        final EditText input_verifactu_address = (EditText) finalDialogLayout.findViewById(R.id.input_verifactu_address);
        final EditText input_verifactu_zipcode = (EditText) finalDialogLayout.findViewById(R.id.input_verifactu_zipcode);
        final EditText input_verifactu_locality = (EditText) finalDialogLayout.findViewById(R.id.input_verifactu_locality);
        final EditText input_verifactu_phone3 = (EditText) finalDialogLayout.findViewById(R.id.input_verifactu_phone);
        final EditText input_verifactu_extra01 = (EditText) finalDialogLayout.findViewById(R.id.input_verifactu_extra01);
        final EditText input_verifactu_extra02 = (EditText) finalDialogLayout.findViewById(R.id.input_verifactu_extra02);
        final CheckBox checkbox_new_account = (CheckBox) finalDialogLayout.findViewById(R.id.checkbox_new_account);
        final CheckBox checkbox_verifactu = (CheckBox) finalDialogLayout.findViewById(R.id.checkbox_veryfactu);
        final CheckBox checkbox_verifactu_exist = (CheckBox) finalDialogLayout.findViewById(R.id.checkbox_veryfactu_exist);
        final CheckBox checkbox_verifactu_no_errors = (CheckBox) finalDialogLayout.findViewById(R.id.checkbox_veryfactu_no_errors);
        final ImageButton btnTogglePassword = (ImageButton) finalDialogLayout.findViewById(R.id.btn_toggle_password);

        // Lógica para el botón de visibilidad de la contraseña
        btnTogglePassword.setOnClickListener(new View.OnClickListener() {
            // State belongs to this listener only; the dialog opens with the password hidden, so
            // the first press shows it.
            private boolean isPasswordVisible = false;

            @Override
            public void onClick(View v) {
                if (isPasswordVisible) {
                    input_pass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    btnTogglePassword.setImageResource(R.drawable.ic_eye_closed);
                } else {
                    input_pass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    btnTogglePassword.setImageResource(R.drawable.ic_eye_open);
                }
                // Changing the input type moves the cursor, so it is put back at the end of the
                // text.
                input_pass.setSelection(input_pass.getText().length());
                isPasswordVisible = !isPasswordVisible; // Invertir estado
            }
        });

        input_mail.setText(Globals.PrefConMail);
        input_pass.setText(Globals.PrefConPass);
        checkbox_verifactu.setChecked(Globals.veriFactuActive);
        checkbox_verifactu_exist.setChecked(Globals.veriFactuCloudExist);
        input_verifactu_nif.setText(Globals.veriFactuNif);
        input_verifactu_name.setText(Globals.veriFactuName);
        input_verifactu_local_name.setText(Globals.veriFactuLocalName);
        input_verifactu_address.setText(Globals.veriFactuAddress);
        input_verifactu_locality.setText(Globals.veriFactuLocality);
        input_verifactu_zipcode.setText(Globals.veriFactuZipcode);
        input_verifactu_phone3.setText(Globals.veriFactuPhone);
        input_verifactu_extra01.setText(Globals.veriFactuExtra01);
        input_verifactu_extra02.setText(Globals.veriFactuExtra02);
        // The null listener only creates the button. Its real handler is attached after show(),
        // because AlertDialog's own handler closes the dialog on any press, and the checks below
        // must keep it open on error.
        builder.setPositiveButton("Ok", null); // Define el botón Ok pero no su acción aquí
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                Globals.configConnectToSystem=0;
                continueConfigTimer();
            }
        });
        // getButton returns the button only after show().
        final AlertDialog dialog = builder.create();
        dialog.show();
        //Ahora interceptamos el clic del botón Ok
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values are copied into Globals before validation, so a rejected OK still keeps
                // the typed text in Globals; preferences are written only on success.
                Globals.PrefConMail=String.valueOf(input_mail.getText()).trim();
                Globals.PrefConPass=String.valueOf(input_pass.getText()).trim();
                Globals.PrefConCreateAccount = checkbox_new_account.isChecked();
                Globals.veriFactuActive = checkbox_verifactu.isChecked();
                Globals.veriFactuCloudExist = checkbox_verifactu_exist.isChecked();
                Globals.veriFactuNif=String.valueOf(input_verifactu_nif.getText()).trim();
                Globals.veriFactuName=String.valueOf(input_verifactu_name.getText()).trim();
                Globals.veriFactuLocalName=String.valueOf(input_verifactu_local_name.getText()).trim();
                Globals.veriFactuAddress=String.valueOf(input_verifactu_address.getText()).trim();
                Globals.veriFactuLocality=String.valueOf(input_verifactu_locality.getText()).trim();
                Globals.veriFactuZipcode=String.valueOf(input_verifactu_zipcode.getText()).trim();
                Globals.veriFactuPhone=String.valueOf(input_verifactu_phone3.getText()).trim();
                Globals.veriFactuExtra01=String.valueOf(input_verifactu_extra01.getText()).trim();
                Globals.veriFactuExtra02=String.valueOf(input_verifactu_extra02.getText()).trim();
                // Validación
                if(String.valueOf(input_verifactu_nif.getText()).trim().isEmpty()) {
                    input_verifactu_nif.setError("Debes rellenar los datos de alta para activar Very*Factu");
                    input_verifactu_nif.requestFocus();
                    // Returning without dismiss keeps the dialog open for correction.
                    return; // No cierre el diálogo si la validación falla.
                }
                if(!checkbox_verifactu_no_errors.isChecked()) {
                    checkbox_verifactu_no_errors.setError("Válidar los datos!");
                    checkbox_verifactu_no_errors.requestFocus();
                    return; // No cierre el diálogo si la validación falla.
                }
                if(!checkbox_verifactu_exist.isChecked()) {
                    if(String.valueOf(input_verifactu_name.getText()).trim().isEmpty()) {
                        input_verifactu_name.setError("Debes rellenar los datos de alta");
                        input_verifactu_name.requestFocus();
                        return; // No cierre el diálogo si la validación falla.
                    }
                    if(String.valueOf(input_verifactu_local_name.getText()).trim().isEmpty()) {
                        input_verifactu_local_name.setError("Debes rellenar los datos de alta");
                        input_verifactu_local_name.requestFocus();
                        return; // No cierre el diálogo si la validación falla.
                    }
                }

                Log.d("valor=","mi dato="+String.valueOf(input_verifactu_nif.getText()).trim());
                // 7 leads to world creation on the next tick; 9 ends the connection stage.
                if (Globals.PrefConCreateAccount) {
                    Globals.configConnectToSystem = 7;
                } else {
                    Globals.configConnectToSystem = 9;
                }
                // Clears the TPV server ID and sets the TPV ID to "0", so the local-path values do
                // not carry over into the cloud flow.
                Globals.PrefConID = "";
                Globals.configConectToTPV_ID ="0";
                // ======= Guardamos en las preferencias
                Globals.savePreferences(sharedPrefs);
                // Re-arms before dismissing, because the stage was left at -3 with polling
                // stopped.
                continueConfigTimer();
                dialog.dismiss(); // Cierra el diálogo manualmente si todo está bien.
            }
        });
    }
    //================================================================================
    //================================================================================
    private void requestUserLinkToTPV()
    {
            // Asks for the local TPV server, either as a numeric ID or as host:port, plus a link
            // ID. Cancel does nothing, and an empty ID does not re-arm, so in both cases the stage
            // stays at -3 until the connection button is pressed.
            Log.d(TAG,"requestUserLinkToTPV"  );
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            Globals.loadPreferences(sharedPrefs);
            sharedPrefs.getString("PrefConID","");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View finalDialogLayout = getLayoutInflater().inflate(R.layout.cloudipask, null);
            builder.setView(finalDialogLayout);
            final EditText input_id = (EditText) finalDialogLayout.findViewById(R.id.input_id);
            final EditText input_link_id = (EditText) finalDialogLayout.findViewById(R.id.input_link_id);
            input_id.setText(Globals.PrefConID);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    String tempPrefConID=String.valueOf(input_id.getText());
                    Globals.PrefConID=tempPrefConID;
                    Globals.PrefLinkID=String.valueOf(input_link_id.getText());

                    Log.d("valor=","mi dato="+tempPrefConID);


                    // An empty ID skips all handling, including the re-arm.
                    if (!tempPrefConID.equals("")){
                        //*****************************
                        //  Un ID numérico: hay que buscar la IP; si no, se espera ip:puerto
                        //*****************************
                        Globals.PrefConID=tempPrefConID;
                        String pos;
                        // Numeric ID: host and port are cleared, and stage -4 looks the server up
                        // on the next tick.
                        if (MathFunctions.mathIsNumeric(tempPrefConID)){

                            Log.d("valor=","mi dato es nuemerico="+tempPrefConID);
                            Globals.iplocal="";
                            Globals.puerto="";
                            Globals.configConnectToSystem = -4;
                            Globals.configConectToTPV_ID = tempPrefConID;
                        } else{
                            // For example, "pos1:9000" gives n = 4, host "pos1" and port "9000". n
                            // must be above 0, so a leading colon or no colon at all sets status
                            // 1, which reopens this dialog on the next tick.
                            int n = tempPrefConID.indexOf(":");
                            pos ="";
                            if (n>0){
                                Log.d("valor=","Encontrados dos puntoso="+tempPrefConID);
                                // Only the host:port form writes PrefConID to preferences right
                                // here, and commit returns after the write.
                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                editor.putString("PrefConID",tempPrefConID);
                                editor.commit();
                                String ip = tempPrefConID.substring(0,n);
                                String puerto = tempPrefConID.substring(n+1,tempPrefConID.length());
                                Log.d(TAG,"ip=->"+ip+"puerto="+puerto+"<-");
                                Globals.iplocal=ip;
                                Globals.puerto=puerto;
                                pos=ip;
                            } else {
                                Globals.iplocal="";
                                Globals.puerto="";
                                Log.d("valor=","mi dato no es correcto!!="+tempPrefConID);
                                Globals.configConnectToSystem=1;
                            }
                            // ======= Guardamos en las preferencias
                            Globals.savePreferences(sharedPrefs);
                            // A host was parsed, so the connection stage is done.
                            if (!pos.equals("")){
                                Globals.configConnectToSystem = 9;
                            }
                        }


                    // Re-arm for every non-empty entry, whatever status it produced.
                    continueConfigTimer();
                    }
                }
            });

            // Cancel leaves the stage at -3 with no tick pending.
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {

                }
            });

        builder.show();
    }
    //================================================================================
    //================================================================================
    private void wifiConfirmStatus()
    {
        // Checks for internet access through HttpUtils.hayInternet. With access the stage is done
        // (9); without it the stage moves to 2, so the next ticks try to switch Wi-Fi on.
        Log.d(TAG,"wifiConfirmStatus Wifi:"+String.valueOf(Globals.configWifiStatus) );
        Context contexto=activity.getApplicationContext();

        if (!HttpUtils.hayInternet(contexto))//NO está conectado
        {
            Globals.configWifiStatus=2;// ordenamos a activar la wifi.
            contador_intentos = contador_intentos + 1;
            // After more than 5 failed checks, the stage is set to -2 and a dialog asks the user
            // to enable Wi-Fi by hand.
            if (contador_intentos>5) {
                contador_intentos=1;
                Globals.configWifiStatus=-2; // error, se pide activarla manualmente
                AlertDialog.Builder dialogo1 = new AlertDialog.Builder(activity);
                dialogo1.setMessage(getResources().getString(R.string.start_config_cloud_wifi_ask_to_start_manually));
                dialogo1.setNeutralButton(getResources().getString(R.string.tpv_texto_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {
                        contador_intentos = 1;
                        // The dialog's OK restarts the stage from 0 and re-arms, since -2 had
                        // stopped polling.
                        Globals.configWifiStatus=0; // volver a reiniciar.
                        continueConfigTimer();
                        Log.d(TAG,"Se pulsó el botón OK");
                    }
                });
                dialogo1.show();
            }
        }
        else //Está conectado
        {
            Globals.configWifiStatus=9;// Conexión OK
        }
    }

    //================================================================================
    //================================================================================
    private void wifiActivate()
    {
        // The first call only fetches the WifiManager and asks for Wi-Fi to be switched on. Later
        // calls count attempts, and set 9 once Wi-Fi is enabled and internet is reachable.
        Log.d(TAG,"wifiActivate Wifi:"+String.valueOf(Globals.configWifiStatus) );
        if (wifiManager!=null){
            contador_intentos = contador_intentos + 1;
            if ((wifiManager.isWifiEnabled())&&(HttpUtils.hayInternet(activity)))//Está conectado
            {
                Globals.configWifiStatus=9;// Conexión OK
            }
            // For example, starting from a counter of 2 left by wifiConfirmStatus, the first call
            // only fetches the manager, and the counter reaches 11 on the ninth counting call, so
            // about ten ticks pass before -2. The cap is checked after the success test, so -2
            // wins when both hold on the same call.
            if (contador_intentos>10){
                Log.d(TAG,"wifiActivate Wifi: intentos superados"+String.valueOf(Globals.configWifiStatus) );

                // wifiManager stays set, so after a restart from this dialog every call counts an
                // attempt.
                contador_intentos=1;
                Globals.configWifiStatus=-2; // error, se pide activarla manualmente
                AlertDialog.Builder dialogo1 = new AlertDialog.Builder(activity);
                dialogo1.setMessage(getResources().getString(R.string.start_config_cloud_wifi_ask_to_start_manually));
                dialogo1.setNeutralButton(getResources().getString(R.string.tpv_texto_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {
                        contador_intentos=1;
                        Globals.configWifiStatus=0; // volver a reiniciar.
                        Log.d(TAG,"wifiActivate Wifi: intentos superados Continuar!"+String.valueOf(Globals.configWifiStatus) );
                        Log.d(TAG,"Se pulsó el botón OK");
                        continueConfigTimer();
                    }
                });
                dialogo1.show();

            }
        }
        else {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The result of this request is not checked here; only the later calls test
            // isWifiEnabled.
            wifiManager.setWifiEnabled(true);
        }

    }
    //================================================================================
    //================================================================================
    protected void getIpFromID(String mi_id_code)
    {
            Log.d(TAG,"Solicitar_auto_Config"  );
            // The check reads Globals.configConectToTPV_ID, while the parameter goes into "getid";
            // stage -4 passes that same global. With an empty ID the stage goes back to -3 and
            // re-arms; otherwise the status stays at -4.
            if (!Globals.configConectToTPV_ID.equals("")){
                // ***********
                JSONObject d= new JSONObject();
                try{
                    d.put("funcion","autoconfig");
                    d.put("funcion2","mago");
                    d.put("getid",mi_id_code);
                    d.put("version", Build.VERSION.RELEASE);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            } else {
                Globals.configConnectToSystem=-3;
                continueConfigTimer();
            }
    }

    //================================================================================
    //================================================================================
    private void toastActivateListening()
    {
            // Shown when the cloud answers the link request with "ERROR". The retry button resets
            // the connection and link stages to 0 and re-arms, so the credential dialog returns
            // two ticks later and linking runs again after it.
            final DialogInterface.OnClickListener dialogoOpciones = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int opcion)
                {
                    switch (opcion)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Globals.configLinkDevice=0; // volver a reiniciar.
                            Globals.configConnectToSystem=0; // volver a reiniciar.
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            Globals.configLinkDevice=0; // volver a reiniciar.
                            Globals.configConnectToSystem=0; // volver a reiniciar.
                            break;
                    }
                    // Re-arms after either branch, because linking was left at -2 and polling had
                    // stopped.
                    continueConfigTimer();
                }
            };
            AlertDialog.Builder dialogo1 = new AlertDialog.Builder(activity);
            dialogo1.setMessage("Es posible que el usuario y la contraseña sean incorrectas  ¿Reintentar?");
            dialogo1.setPositiveButton("Reintentar", dialogoOpciones);
            dialogo1.show();
    }
    //=========================================================================================
    //=========================================================================================
    private void dataBaseTestExist(){
        // Sets the next database step before the test. The create-or-update step calls
        // DataBaseExiteOk again and acts on that result.
        Globals.configDbStatus=2;
        Tpv.clsdbtpv.DataBaseExiteOk();
    }
    //=========================================================================================
    //=========================================================================================
    public void dataBaseCreateOrUpdate(){
        int dbVersion;
        Boolean generar = false;
        // A missing database sets -2, which stops polling until the DB button sets 0.
        if (Tpv.clsdbtpv.DataBaseExiteOk()){
            dbVersion=Tpv.db.getVersion();
            Log.d(TAG,"comprobar_db_existe Existe"+dbVersion);
            // For example, a stored version of 3 with Globals.db_version 5 builds the schema from
            // generar_bases_datos.getJsonArrayDB in the background. A stored version of 5 or
            // higher goes straight to 9.
            if (dbVersion<Globals.db_version){
                Log.d(TAG,"comprobar_db_existe Generando");
                Log.d(TAG,"Version:"+dbVersion);
                if (dbVersion==Globals.db_version){
                    Log.d(TAG,"Version en development actualizar o crear:");
                    if (!Globals.db_version_grabar){
                        generar = true;
                    }
                } else { // Es Menor
                    Log.d(TAG,"Version inferior, actualizar o crear:");
                    generar = true;
                }
                if (generar){
                    Log.d(TAG,"Montando base de datos:\t="+Globals.configDbStatus );
                    Globals.configDbStatus= -3; // Montando genrar
                    JSONArray json = generar_bases_datos.getJsonArrayDB();
                    AsyncCreateDbFromJson asyncCreateDbFromJason = new AsyncCreateDbFromJson();
                    asyncCreateDbFromJason.initialice(delegate, Tpv.db,json,activity,false,Globals.db_version,Globals.db_version_grabar);
                    // "create_db" is the key processFinish uses to set the database stage to 9
                    // when the build succeeds.
                    asyncCreateDbFromJason.processName="create_db";
                    asyncCreateDbFromJason.delegate=this.delegate; //Seteas objeto delegate para actualizar la interfaz con el resultado final
                    asyncCreateDbFromJason.execute();
                }
                // Whenever an update was needed the stage ends at -2, so no tick runs until the
                // "create_db" reply arrives.
                Globals.configDbStatus= -2; // Montando
            } else {
                Globals.configDbStatus= 9; // Versiones OK
            }
        } else {
            Globals.configDbStatus= -2; // La base de datos no existe error

        }
    }
    //==================================================================================================
    //==================================================================================================
    @Override
    public void processFinish(String task_asincrono,Boolean resultado_ok,String result)
    {
        // Single callback for every background job started with this activity as delegate.
        // task_asincrono names the job, and each case moves its stage on, re-arming where the flow
        // should continue.
        String db_result="";
        JSONObject jObject  = null;
        // --------
        Log.d(TAG, "processFinish:"+task_asincrono + " STATUS??"+resultado_ok+"output="+result);
        // Shown first; some cases below replace it with their own text.
        textInfo.setText("Response:"+task_asincrono);
        //--------------------
        if (resultado_ok){
            try
            {
                switch (task_asincrono)
                {
                    // =====
                    case "create_db":
                        // The "create_db" reply needs a "result" key; without it a JSONException
                        // skips setting 9, and the stage stays at -2.
                        jObject  = new JSONObject(result);
                        db_result = jObject.getString("result");
                        Globals.configDbStatus=9;
                        continueConfigTimer();
                        break;
                    // =====
                    case "create_functions":
                        Globals.configSincroFunctions=9;
                        continueConfigTimer();
                        break;
                    // =====
                    case "createWorldStatus":
                        jObject = new JSONObject(result);
                        // Only db_disabled "false" ends the connection stage. Any other reply
                        // leaves stage 8 polling on its own.
                        if (jObject.has("db_disabled")){
                            if (jObject.getString("db_disabled").equals("false")){
                                Globals.configConnectToSystem=-1;
                                continueConfigTimer();
                                Log.d(TAG, "BASE DE DATOS OK STATUS");
                            }
                        }
                        break;
                    // =====
                    case "createWorld":
                        jObject = new JSONObject(result);
                        // Gives stage 8 the channel name that the socket joins.
                        Globals.cableChannel=jObject.getString("cable_channel");
                        break;
                    // =====
                    case "linkDevice":
                        jObject = new JSONObject(result);
                        if (Globals.versionCloudConnected){
                            // A cloud reply carries "error". "ERROR" opens the retry dialog and
                            // leaves linking at -2 until the user answers; any other value hands
                            // the raw reply to Globals.ProcessWebLink and finishes the stage.
                            if (jObject.getString("error").equals("ERROR")){
                                toastActivateListening();
                            } else {
                                Globals.ProcessWebLink(sharedPrefs,result);
                                Globals.configLinkDevice=9;
                                continueConfigTimer();
                            }
                        } else {
                            // A local TPV reply must have result "ok", and its "data" field is
                            // base64-decoded before Globals.ProcessWebLink. Any other result
                            // leaves linking at -2.
                            if (jObject.getString("result").equals("ok")){
                                String cryp_datos   = jObject.getString("data");
                                String datos        = Functions.decodificar_base64(cryp_datos);
                                Globals.ProcessWebLink(sharedPrefs,datos);
                                Globals.configLinkDevice=9;
                                continueConfigTimer();
                            }
                        }
                        break;
                    // =====
                    case "mount_db":
                        jObject = new JSONObject(result);
                        db_result = jObject.getString("result");
                        break;
                        // =====
                    case "sincro":
                        jObject = new JSONObject(result);
                        // "sincro" carries base64 text in "data". A false return from
                        // processSincronizeTpvDBFromJson sets -2; a true return changes no status
                        // here.
                        String crypt_datos = jObject.getString("data");

                        String decryp_json_SincronizeDbData_String = Functions.decodificar_base64(crypt_datos);
                        Log.d(TAG, "REcibido sincro ProcessWebLink= : "+decryp_json_SincronizeDbData_String.length());
                        if (!GlobalProcess.processSincronizeTpvDBFromJson(activity,delegate,decryp_json_SincronizeDbData_String)){
                            Globals.configSincroData=-2; // Se ha producido un error
                        }
                    break;
                    // =====
                    case  "sincronizeCloudTpvData":
                        // Here the whole result is base64, with no JSON wrapper around it.
                        String decripted_string = Functions.decodificar_base64(result);
                        Log.d(TAG, "REcibido sincronizeCloudTpvData ProcessWebLink= : "+decripted_string.length());
                        if (!GlobalProcess.processSincronizeTpvDBFromJson(activity,delegate,decripted_string)){
                            Globals.configSincroData=-2; // Se ha producido un error
                        }
                    break;
                        // =====
                    case  "saveItemsInDb":
                        // A nonzero lineas_enviadas_finalizado means the last block is saved, so
                        // the stage gets 9 and the finished text. While it is 0, the next block is
                        // requested and the stage stays at -2.
                        if (Globals.lineas_enviadas_finalizado!=0){
                            Globals.configSincroData=9;
                            btn_act.setBackgroundResource(R.drawable.import_database_check);
                            textInfo.setText(getResources().getString(R.string.start_sincronization_items_finish));
                        } else {
                            textInfo.setText(getResources().getString(R.string.start_sincronization_items_more));
                            if (Globals.lineas_enviadas_finalizado!=0){
                                Globals.configSincroData=-1; // Continuar el proceso de sincro
                            } else {
                                GlobalProcess.startProcessSincronizeTPV(activity,delegate,false);
                                Globals.configSincroData=-2; // Siguiente bloque de sincro
                            }
                        }
                        // Re-arms after either branch. At -2 the tick only redraws the waiting
                        // state; at 9 it moves on.
                        continueConfigTimer();
                        break;
                }
            }
            catch (JSONException e)
            {
                // A missing key or malformed JSON in any case is only printed, and the stage keeps
                // its current status.
                e.printStackTrace();
            }
        } else {
            switch (task_asincrono) {
                case "linkDevice":
                    // A failed link request shows an error dialog and marks the connection and
                    // functions stages done (-1); linking itself keeps its status.
                    DialogFunctions.InfoDialog(activity, getResources().getString(R.string.error_tpv_connection), getResources().getString(R.string.error_tpv_connection_descripton));
                    Globals.configSincroFunctions=-1;
                    Globals.configConnectToSystem=-1;
                    continueConfigTimer();
                    break;
            }

        }
        Log.d(TAG, "REcibido processFinish= : ");

    }
    //=========================================================================================
    //=========================================================================================
    // ACTION CABLE
    @Override
    public void onWebSocketStateChanged(boolean isConnectedToWebCloud) {
        // Keeps Globals.isConnectedToWebCloud in step with the socket, because stage 8 reads it to
        // decide whether to connect.
        Globals.isConnectedToWebCloud=isConnectedToWebCloud;
        if (!isConnectedToWebCloud) {
            Log.d(TAG, "Conexión perdida, intentando reconectar en "+RECONNECT_DELAY_MS+"ms");
            // Removing first keeps at most one reconnect pending, however many disconnect events
            // arrive.
            reconnectHandler.removeCallbacks(reconnectRunnable); // Eliminar cualquier runnable anterior
            reconnectHandler.postDelayed(reconnectRunnable, RECONNECT_DELAY_MS); // Programar la reconexión
        } else {
            Log.d(TAG, "Conexión establecida, Borrando el runnable ms" );
            // A live connection cancels a reconnect that is still queued.
            reconnectHandler.removeCallbacks(reconnectRunnable); // Eliminar cualquier runnable anterior
        }
    }
    //------------------------------------------------------------------------------------
    @Override
    public void onChannelMessageReceived(String message) {
        Log.d(TAG, "cable Mensaje recibido en MainActivity: " + message);
        // Messages that are not JSON are only logged.
        if (Globals.isJson(message))
        {
            Log.d(TAG, "cable El mensaje es un JSON válido.");
            try {
                JSONObject jObject = new JSONObject(message);
                if (jObject.has("description"))
                {
                    Log.d(TAG, "cable El mensaje es un JSON válido enviando a pantalla .");
                    // A "description" sent by the server becomes the progress text on screen.
                    textInfo.setText(jObject.getString("description"));
                }
                if (jObject.has("function"))
                {
                    // "reload" ends the connection stage and re-arms, so the next tick moves on to
                    // device linking.
                    if (jObject.getString("function").equals("reload")){
                        Globals.configConnectToSystem=-1;
                        continueConfigTimer();
                    }
                }

            } catch (JSONException e) {
                // A JSONException is rethrown unchecked, so it propagates to whatever called this
                // listener.
                throw new RuntimeException(e);
            }
        }
    }
    //=========================================================================================
    //=========================================================================================
    private void startActionCableClient()
    {
        Log.i(TAG, "startActionCableClient");
        // Gets the shared client with this activity as listener. It connects only when a channel
        // is known, the socket is not active and no connect is in progress, so repeated calls from
        // stage 8 and from the reconnect runnable do not open a second connection.
        ActionCableClient actionCableClient = Globals.getActionCableClient(this,true);
        Log.i(TAG, "ActionCableClient getIsWebSocketActive?." + actionCableClient.getIsWebSocketActive());
        if (!Globals.cableChannel.equals(""))
        {
            if (!actionCableClient.getIsWebSocketActive())
            {
                Log.i(TAG, "ActionCableClient Existe LinkCode::connect");
                if (!actionCableClient.isConnecting())
                {
                    Log.i(TAG, "ActionCableClient Existe LinkCode::No esta connectando otro:connect");
                    actionCableClient.connect(Globals.cableChannel);
                }
                else
                {
                    Log.i(TAG, "ActionCableClient Existe LinkCode::Exste un intento de  connectar  NO ME RECONECTO");
                }
            }
        }
    }

    /**
     * Closes the socket and cancels a queued reconnect. It is called before a cloud world is
     * created, when the connection stage ends, and from onDestroy.
     */
    private void stopActionCableClient()
    {
        Log.i(TAG, "stopActionCableClient");
        // Passes false to Globals.getActionCableClient and acts only on a non-null client.
        ActionCableClient actionCableClient = Globals.getActionCableClient(this,false);
        if (actionCableClient != null)
        {
            // The flag is cleared here too, so stage 8 sees the socket as down and can start it
            // again.
            Globals.isConnectedToWebCloud=false;
            actionCableClient.disconnect();
            Log.i(TAG, "ActionCableClient desconectado.");
            // A reconnect queued before the stop would reopen the socket, so it is dropped.
            reconnectHandler.removeCallbacks(reconnectRunnable); // Eliminar cualquier runnable pendiente
        }
    }
}
