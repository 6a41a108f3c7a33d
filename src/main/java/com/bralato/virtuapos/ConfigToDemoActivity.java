/*
 * Runs demo-mode setup as a chain of six stages (connectivity, database, server link, device link,
 * data sync, function generation), each tracked by a status integer in Globals and advanced one
 * step per one-second tick. continuar_configuracion acts on the first stage whose status is not -1
 * (done) and re-arms the tick only while that status is above -2. Lower values park the chain
 * until a button, a dialog or an async callback changes a status and calls Iniciar_Timer_Config
 * again. Network and database work runs in async tasks that report to processFinish with this
 * activity as delegate, and processFinish turns each JSON reply into a stage status. When every
 * stage reads -1, the demo flags are saved and the activity finishes.
 */
package com.bralato.virtuapos;

import DorroRex.AsyncCreateDbFromJson;
import DorroRex.AsyncMountDb;
import DorroRex.AsyncResponse;
import DorroRex.AsyncUrlGet;

import Utils.HttpUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bralato.Globals;

import controles.Tpv;

import functions.Functions;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sincronizar.generar_bases_datos;

/**
 * Implements AsyncResponse so that every async task started here hands its result back through
 * processFinish.
 */
public class ConfigToDemoActivity extends Activity implements AsyncResponse {
    static final String TAG = "ConfigToDemoActivity";
    /**
     * One-shot timer, created anew for each tick and cancelled both inside the tick and in
     * onDestroy.
     */
    private Timer timer;
    private Activity activity = null;
    /**
     * The same object as this; it is passed to the async tasks and to generar_bases_datos so that
     * their results arrive in processFinish.
     */
    private AsyncResponse delegate = null;
    /**
     * Created on the main thread in onCreate; timer ticks post through it so status changes and
     * view updates run on the UI thread.
     */
    private Handler handler = null;
    /**
     * Fetched lazily by the first wifiActivate call; while it is null, wifi has not yet been
     * switched on from here.
     */
    private WifiManager wifiManager = null;
    /**
     * True while a tick is pending, so overlapping calls to Iniciar_Timer_Config schedule only one
     * tick.
     */
    private boolean timer_iniciado = false;
    /**
     * Failure counter shared by wifiConfirmStatus and wifiActivate, so their attempts add up;
     * after each give-up dialog it restarts at 1, not 0.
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

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.config_to_system);
        activity = this;
        delegate = this;
        handler = new Handler();

        //Seteamos valores fijos
        Log.i(TAG, "Montar base de datos->1");
        // Opens the local database before any stage runs, because dataBaseCreateOrUpdate and the
        // sync mount both read Tpv.clsdbtpv and Tpv.db.
        Tpv.clsdbtpv = new DBTpv(Tpv.activity);
        Tpv.db = Tpv.clsdbtpv.getDataBase();


        // Demo mode is marked and persisted up front; the same flags are written again when the
        // chain completes.
        Globals.versionCloudConnected = false;
        Globals.versionDemo = true;
        Globals.savePreferences(PreferenceManager.getDefaultSharedPreferences(activity));

        txt_info = (TextView) findViewById(R.id.textInfo);
        txt_title = (TextView) findViewById(R.id.textTitle);
        txt_title.setText("Configuración demostración");

        btn_wifi = (Button) findViewById(R.id.buttonConnectivity);
        // Each button resets its own stage to 0 and re-arms the tick. Stages run strictly in
        // order, so a reset stage only runs again once all earlier stages read -1.
        btn_wifi.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Log.e(TAG, "Pulsado WIFI");
                Globals.configWifiStatus = 0;
                Iniciar_Timer_Config();
            }
        });
        btn_db = (Button) findViewById(R.id.buttonDb);
        btn_db.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Log.e(TAG, "Pulsado DB");
                Globals.configDbStatus = 0;
                Iniciar_Timer_Config();
            }
        });
        btn_web = (Button) findViewById(R.id.buttonConnectToSystem);
        btn_web.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Log.e(TAG, "Pulsado WEB");
                Globals.configConnectToSystem = 0;
                Iniciar_Timer_Config();
            }
        });
        btn_tpv = (Button) findViewById(R.id.btn_tpv);
        btn_tpv.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Globals.configLinkDevice = 0;
                Iniciar_Timer_Config();
            }
        });
        btn_act = (Button) findViewById(R.id.btn_act);
        btn_act.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Log.e(TAG, "Pulsado Actualizar");
                Globals.configSincroData = 0;
                Iniciar_Timer_Config();
            }
        });
        btn_fun = (Button) findViewById(R.id.btn_fun);
        btn_fun.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Log.e(TAG, "Pulsado Funciones");
                Globals.configSincroFunctions = 0;
                Iniciar_Timer_Config();
            }
        });

        // Starts the first tick. The onResume call that follows becomes a no-op through the
        // timer_iniciado guard while this tick is still pending.
        Iniciar_Timer_Config();


    }

    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Re-arms the chain whenever the activity returns to the foreground; any exception is only
        // printed.
        try {
            Iniciar_Timer_Config();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer and clearing the handler queue keeps a pending tick from touching
        // the views of a destroyed activity.
        if (timer != null) {
            timer.cancel();
        }
        handler.removeCallbacksAndMessages(null);

        Log.d(TAG, "onDestroy OK");

    }

    /**
     * Schedules one tick one second ahead unless a tick is already pending; the flag ends up true
     * either way. The tick runs on the main thread through the handler and then advances the state
     * machine by one step.
     */
    private void Iniciar_Timer_Config() {
        Log.d(TAG, "Iniciar_Timer_Config:->timer_iniciado" + timer_iniciado);


        if (!timer_iniciado) {
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            Log.d(TAG, "                 Iniciar_Timer_Config:->RUN");

                            // The timer and flag must be cleared before advancing. Otherwise the
                            // Iniciar_Timer_Config calls inside continuar_configuracion would see
                            // a pending tick, schedule nothing, and stall the chain.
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
        timer_iniciado = true;
    }

    /**
     * Handles one step of the first stage that is not -1. Within each stage, 0 means start, 9
     * means succeeded and becomes -1 on the next tick, and -2 or lower means waiting or failed.
     * Example: wifi goes 0 → 1 → 9 (internet found) → -1 over three ticks, and the fourth tick
     * starts the database stage.
     */
    protected void continuar_configuracion() {//Consultamos valores de configuración almacenados
        if (Globals.configWifiStatus != -1) {
            switch (Globals.configWifiStatus) {

                // Only reached when some other call ticks while the status is -2, for example
                // onResume; the error icon stays until the wifi button resets the stage to 0.
                case -2:
                    txt_info.setText("Error en Conexión, no se puede continuar.");
                    btn_wifi.setBackgroundResource(R.drawable.access_point_delete);
                    break;
                case 0:
                    btn_wifi.setBackgroundResource(R.drawable.access_point_256);
                    txt_info.setText("Comprobando Acceso");
                    Globals.configWifiStatus = 1;
                    break;
                case 1:
                    btn_wifi.setBackgroundResource(R.drawable.access_point_config);
                    txt_info.setText("Comprobando conexión WIFI o Datos Móviles");
                    // Leaves 9 when internet is reachable, 2 when it is not, or -2 after repeated
                    // failures.
                    wifiConfirmStatus();
                    break;
                case 2:
                    btn_wifi.setBackgroundResource(R.drawable.access_point_refresh);
                    txt_info.setText("No hay conexión a internet, tratando de iniciar");
                    // Runs again on every tick while the status stays 2, until wifiActivate sets 9
                    // or gives up with -2.
                    wifiActivate();
                    break;
                case 9:
                    btn_wifi.setBackgroundResource(R.drawable.access_point_check);
                    txt_info.setText("Conexión OK");
                    Globals.configWifiStatus = -1;
                    break;
            }

            if (Globals.configWifiStatus > -2) {
                Iniciar_Timer_Config();
            }
        } else {
            if (Globals.configDbStatus != -1) {
                Log.d(TAG, "configDbStaus:\t=" + Globals.configDbStatus);
                switch (Globals.configDbStatus) {
                    case -2:
                        btn_db.setBackgroundResource(R.drawable.database_delete);
                        break;
                    case 0:
                        btn_db.setBackgroundResource(R.drawable.database_256);
                        txt_info.setText("Base de datos");
                        Globals.configDbStatus = 1;
                        break;
                    case 1:
                        btn_db.setBackgroundResource(R.drawable.database_config);
                        txt_info.setText("Comprobando base de datos");
                        // dataBaseTestExist always sets 2, so the next tick always goes through
                        // dataBaseCreateOrUpdate.
                        dataBaseTestExist();
                        break;
                    case 2:
                        btn_db.setBackgroundResource(R.drawable.database_delete);
                        Globals.configDbStatus = 2;
                        txt_info.setText("Error la base de datos no existe o no esta actualizada.");
                        // Ends at 9 when the schema is current. Otherwise it ends at -2, which
                        // stops ticking until the createdb reply (if a rebuild was launched) or
                        // the database button.
                        dataBaseCreateOrUpdate();
                        break;
                    case 9:
                        btn_db.setBackgroundResource(R.drawable.database_check);
                        txt_info.setText("Comprobando base de datos");
                        Globals.configDbStatus = -1;
                        break;
                }
                if (Globals.configDbStatus > -2) {
                    Iniciar_Timer_Config();
                }
            } else {
                if (Globals.configConnectToSystem != -1) {
                    Log.d(TAG, "configConectToTPV:\t=" + Globals.configConnectToSystem);

                    switch (Globals.configConnectToSystem) {
                        // This stage and the device-link stage do no network work here: 0 moves to
                        // 9 and then to -1 over two ticks, only updating icons and text.
                        case 0:
                            btn_web.setBackgroundResource(R.drawable.call_computer_256);
                            txt_info.setText("Conectando con el servidor TPV");
                            Globals.configConnectToSystem = 9;
                            break;
                        case 9:
                            btn_web.setBackgroundResource(R.drawable.call_computer_check);
                            txt_info.setText("TPV vinculada correctamente");
                            Globals.configConnectToSystem = -1;
                            break;
                    }
                    if (Globals.configConnectToSystem > -2) {
                        Iniciar_Timer_Config();
                    }
                } else {
                    if (Globals.configLinkDevice != -1) {
                        Log.d(TAG, "configLinkDevice:\t=" + Globals.configLinkDevice);

                        switch (Globals.configLinkDevice) {
                            // The linkDevice reply in processFinish and the retry dialog can also
                            // set this status, to 9, 0 or -3.
                            case 0:
                                btn_tpv.setBackgroundResource(R.drawable.pocket_pc_256);
                                txt_info.setText("Tratando de enlazar este dispositivo al TPV");
                                Globals.configLinkDevice = 9;
                                break;
                            case 9:
                                btn_tpv.setBackgroundResource(R.drawable.pocket_pc_check);
                                txt_info.setText("ok");
                                Globals.configLinkDevice = -1;
                                break;
                        }

                        if (Globals.configLinkDevice > -2) {
                            Iniciar_Timer_Config();
                        }
                    } else {
                        if (Globals.configSincroData != -1) {
                            Log.d(TAG, "configSincroData:\t=" + Globals.configSincroData);

                            switch (Globals.configSincroData) {

                                // -3 comes from the mount_db reply when the server reports
                                // finalizado 0. The next batch is requested with the running
                                // lineas_enviadas total, and the stage waits at -2 again.
                                case -3:
                                    btn_act.setBackgroundResource(R.drawable.import_database_config);
                                    sincronizar_tpv();
                                    Globals.configSincroData = -2;
                                    break;
                                case -2:
                                    btn_act.setBackgroundResource(R.drawable.import_database_config);
                                    break;
                                // A fresh sync restarts the line total at 0. Example: a reply with
                                // lineas_enviadas "100" and finalizado "0" makes the total 100,
                                // the mount reply sets -3, and the next request sends 100. A reply
                                // with a non-zero finalizado leads to 9 and then -1.
                                case 0:
                                    btn_act.setBackgroundResource(R.drawable.import_database_256);
                                    txt_info.setText("Tratando de sincronizar datos del TPV");
                                    Globals.lineas_enviadas = 0;
                                    sincronizar_tpv();
                                    Globals.configSincroData = -2;
                                    break;
                                case 9:
                                    btn_act.setBackgroundResource(R.drawable.import_database_check);
                                    txt_info.setText("ok");
                                    Globals.configSincroData = -1;
                                    break;
                            }

                            if (Globals.configSincroData > -2) {
                                Iniciar_Timer_Config();
                            }
                        } else {
                            if (Globals.configSincroFunctions != -1) {
                                Log.d(TAG, "configSincroFunctions:\t=" + Globals.configSincroFunctions);

                                switch (Globals.configSincroFunctions) {

                                    // Terminal for this stage: -3 is not above -2, so no further
                                    // tick is scheduled.
                                    case -3:
                                        txt_info.setText("Error interno al tratar de generar las funciones del TPV");
                                        btn_fun.setBackgroundResource(R.drawable.multi_tool_delete);
                                        break;
                                    case -2:
                                        btn_fun.setBackgroundResource(R.drawable.multi_tool_config);
                                        break;
                                    case 0:
                                        btn_fun.setBackgroundResource(R.drawable.multi_tool_256);
                                        txt_info.setText("Tratando de generar funciones");
                                        // The generation reports back to processFinish as async
                                        // mount_db with process create_functions, which sets 9 or
                                        // -3.
                                        generar_bases_datos.Programar_funciones(activity, delegate, "mago", false);
                                        Globals.configSincroFunctions = -2;
                                        break;
                                    case 9:
                                        btn_fun.setBackgroundResource(R.drawable.multi_tool_check);
                                        txt_info.setText("ok");
                                        Globals.configSincroFunctions = -1;
                                        break;
                                }

                                if (Globals.configSincroFunctions > -2) {
                                    Iniciar_Timer_Config();
                                }
                            } else {
                                // Reached only when all six stage statuses read -1; the flags are
                                // saved before finish closes setup.
                                Globals.virtuaPosConfigured = true;

                                //Forzamos a demo
                                Globals.versionCloudConnected = false;
                                Globals.versionDemo = true;
                                Globals.savePreferences(PreferenceManager.getDefaultSharedPreferences(activity));

                                finish();
                            }
                        }
                    }
                }
            }
        }


    }

    /**
     * Builds the sincro request from reloaded preferences and the current line total, then posts
     * it asynchronously. The reply returns to processFinish as geturl with process sincro. If
     * building the JSON throws, the error is printed and nothing is sent.
     */
    private void sincronizar_tpv() {
        Globals.loadPreferences(PreferenceManager.getDefaultSharedPreferences(activity));

        Log.e(TAG, "sincronizar_tpv");
        Globals.Url_Data = null;

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("funcion", "sincro");
            jsonObj.put("funcion2", "mago");
            jsonObj.put("mesa_numero", "");
            jsonObj.put("mesa_activa", "0");
            jsonObj.put("version", Globals.syncro_version);
            jsonObj.put("lineas_enviadas", Globals.lineas_enviadas);

            // Añadimos los datos comunes de envío
            jsonObj = Globals.addDataToSend(jsonObj);

            sendAsyncUrlData(Globals.serverUrl + Globals.serverApiSincronizeTpvDataUrl, jsonObj, "sincro", "");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e(TAG, "json enviado al tpv:" + jsonObj.toString());

    }


    /**
     * Performs no check of its own: status 2 leads straight to dataBaseCreateOrUpdate, which tests
     * existence and version.
     */
    private void dataBaseTestExist() {
        Globals.configDbStatus = 2;
    }

    /**
     * Sets 9 if internet answers and returns at once. Otherwise it sets 2 and counts a failure; on
     * the sixth counted failure (counter above 5) it shows a manual-wifi dialog, resets the
     * counter to 1 and sets -2, which stops ticking.
     */
    private void wifiConfirmStatus() {

        if (HttpUtils.hayInternet(activity.getApplicationContext())) {
            Globals.configWifiStatus = 9;
            return;
        }

        //Mostrar mensaje y parar
        Globals.configWifiStatus = 2;
        contador_intentos++;
        if (contador_intentos > 5) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("Debe activar el wifi manualmente.");
            builder.setNeutralButton("OK", null);
            builder.show();
            contador_intentos = 1;
            Globals.configWifiStatus = -2;
        }
    }

    /**
     * The first call fetches the WifiManager and enables wifi. Each later call, one per tick, sets
     * 9 once wifi is on and internet answers, and counts an attempt. Above 60 attempts it shows
     * the manual-wifi dialog and sets -2.
     */
    private void wifiActivate() {

        if (wifiManager != null) {
            if (wifiManager.isWifiEnabled()) {
                //aqui comprobamos si hay internet
                if (HttpUtils.hayInternet(activity)) {
                    Globals.configWifiStatus = 9;
                }
            }
            contador_intentos++;
            if (contador_intentos > 60) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Debe activar el wifi manualmente.");
                builder.setNeutralButton("OK", null);
                builder.show();
                contador_intentos = 1;
                Globals.configWifiStatus = -2;
            }
        } else {
// WiFi adaptör nesnesi oluşturuyoruz.
            wifiManager = (WifiManager) getApplicationContext().getSystemService("wifi");
            wifiManager.setWifiEnabled(true); // true or false to activate/deactivate wifi
        }
    }

    /**
     * The processName is stored on the task and returns as the reply's process field;
     * processFinish uses it to tell sincro replies from linkDevice replies.
     */
    public void sendAsyncUrlData(String UrlServer, JSONObject data, String processName, String encoded_data) {
        Log.e(TAG, "sendAsyncUrlData :" + processName);
        AsyncUrlGet asyncUrlGet = new AsyncUrlGet();
        asyncUrlGet.initialice(activity, delegate, UrlServer, data, 0);
        asyncUrlGet.processName = processName;
        asyncUrlGet.sendJsonAsData = true;
        asyncUrlGet.execute();

        Log.e(TAG, "sendAsyncUrlData :FIN:");

    }

    /**
     * Single callback for all async tasks. The output must be a JSON object whose async field is
     * mount_db, createdb or geturl; each branch maps the reported result onto a stage status and
     * re-arms the tick. JSON errors are printed, and the rest of the reply is skipped.
     */
    public void processFinish(String async, Boolean success, String output) {
//Aqui recibimos por Async el resultado
        Log.d(TAG, "REcibido processFinish= : " + output.length());
        try {
            JSONObject jsonObject = new JSONObject(output);
            if (jsonObject.getString("async").equals("mount_db")) {
                if (jsonObject.getString("process").equals("create_functions")) {
                    if (jsonObject.getString("result").equals("ok")) {
                        Globals.configSincroFunctions = 9;
                    } else {
                        Globals.configSincroFunctions = -3;
                    }
                    Iniciar_Timer_Config();
                } else {//viene de montar la db
                    if (jsonObject.getString("result").equals("ok")) {
                        //Si hay mas datos continuar
                        if (Globals.lineas_enviadas_finalizado == 0) {
                            Globals.configSincroData = -3;
                        } else {
                            Globals.configSincroData = 9;
                        }
                        Iniciar_Timer_Config();
                    } else {
                        Globals.configSincroData = -2;
                    }

                    Iniciar_Timer_Config();
                }
            }
            // The database switch has no case for -3, and -3 is not above -2, so a failed build
            // stops the chain on the database stage.
            if (jsonObject.getString("async").equals("createdb")) {
                if (jsonObject.getString("result").equals("ok")) {
                    Globals.configDbStatus = 9;
                } else {
                    Globals.configDbStatus = -3;
                }
                Iniciar_Timer_Config();
            }
            if (jsonObject.getString("async").equals("geturl")) {
                if (jsonObject.getString("process").equals("linkDevice")) {//Linkdevice
                    // The data field is Base64-decoded first. The literal ERROR, or a reply that
                    // ProcessWebLink rejects, asks the user to turn on listening and retry.
                    String strjsonData = Functions.decodificar_base64(jsonObject.getString("data").toString());

                    Log.d(TAG, "REcibido linkDevice= : " + strjsonData.toString());

                    if (strjsonData.equals("ERROR")) {
                        btn_tpv.setBackgroundResource(R.drawable.pocket_pc_config);//mensaje modal activar escucha simplemente
                        toastActivateListening();
                    } else {//devuelve datos de conexión-> Preferencias
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
                        Log.d(TAG, "REcibido ProcessWebLink= : " + strjsonData.toString());

                        if (!Globals.ProcessWebLink(pref, strjsonData)) {
                            btn_tpv.setBackgroundResource(R.drawable.pocket_pc_config);//mensaje modal activar escucha simplemente
                            toastActivateListening();
                        } else {
                            Globals.configLinkDevice = 9;
                            Iniciar_Timer_Config();
                        }
                    }

                }
                if (jsonObject.getString("process").equals("sincro")) {
                    String strjsonData = Functions.decodificar_base64(jsonObject.getString("data").toString());

                    Log.d(TAG, "REcibido ProcessWebLink= : " + strjsonData.length());

                    // ProcessSyncroFromTPV returns false on every path, so this always sets -2.
                    // The stage then moves on only through the mount_db reply of the batch it
                    // started.
                    if (!ProcessSyncroFromTPV(strjsonData)) {
                        Globals.configSincroData = -2;
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "REcibido processFinish= : ");
    }

    /**
     * Retry resets the device-link stage to 0. Cancel sets -3, which the link switch ignores and
     * which stops ticking, so setup waits on the device-link button.
     */
    private void toastActivateListening() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        Globals.configLinkDevice = 0;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        Globals.configLinkDevice = -3;
                        //No button clicked
                        break;
                }


                Iniciar_Timer_Config();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Activa la Escucha en el TPV y pulsa en  ¿Reintentar?");
        builder.setPositiveButton("Reintentar", dialogClickListener);
        builder.setNegativeButton("Cancelar", dialogClickListener);

        builder.show();
    }

    /**
     * Compares the stored schema version with Globals.db_version. Below it, the table definitions
     * from generar_bases_datos are built asynchronously; equal or above gives 9; an invalid
     * database gives -2 with no rebuild.
     */
    public void dataBaseCreateOrUpdate() {
        int version = 0;

        if (Tpv.clsdbtpv.DataBaseExiteOk()) {
            version = Tpv.db.getVersion();

            Log.d(TAG, "comprobar_db_existe Existe" + version);

            if (version < Globals.db_version) {
                boolean lgenerar_datos = false;
                Log.d(TAG, "comprobar_db_existe Generando");
                Log.d(TAG, "Version:" + version);
                if (version == Globals.db_version) {//La versión es la correcta
                    Log.d(TAG, "Version en development actualizar o crear:");
                    if (!Globals.db_version_grabar) {
                        lgenerar_datos = true;
                    }
                } else {//Actualizar o crear
                    Log.d(TAG, "Version inferior, actualizar o crear:");
                    lgenerar_datos = true;
                }

                if (lgenerar_datos) {

                    //Tenemos que crear todas las tablas, y funciones
                    Log.d(TAG, "Montando base de datos:\t=" + Globals.configDbStatus);
                    Globals.configDbStatus = -3;
                    JSONArray jsonArrayResult = new JSONArray();

                    jsonArrayResult = generar_bases_datos.getJsonArrayDB();

                    AsyncCreateDbFromJson asyncCreatedb = new AsyncCreateDbFromJson();
                    asyncCreatedb.initialice(delegate, Tpv.db, jsonArrayResult, activity, false, Globals.db_version, Globals.db_version_grabar);

                    asyncCreatedb.delegate = this.delegate;
                    asyncCreatedb.execute();
                }
                // The status ends at -2 in this branch, so ticking stops until the createdb reply
                // sets 9 or -3.
                Globals.configDbStatus = -2;
            } else {
                //Base de datos existe
                Globals.configDbStatus = 9;
            }


        } else {
            //La base de datos no es valida
            Globals.configDbStatus = -2;
        }
    }

    /**
     * Expects an object with funcion "sincro", a data array of rows, lineas_enviadas as a numeric
     * string added to the running total, and finalizado as an integer string that the mount_db
     * reply reads later. The rows are mounted into Tpv.db by AsyncMountDb, whose reply reaches
     * processFinish as mount_db.
     */
    private boolean ProcessSyncroFromTPV(String strjsonData) {
        try {
            JSONObject jsonObject = new JSONObject(strjsonData);
            Log.d(TAG, "ProcessSyncroFromTPV = : " + jsonObject.toString());

            if (jsonObject.getString("funcion").equals("sincro")) {


                JSONArray json_tabla = jsonObject.getJSONArray("data");
                Globals.lineas_enviadas = Globals.lineas_enviadas + Long.valueOf(jsonObject.getString("lineas_enviadas"));
                Globals.lineas_enviadas_finalizado = Integer.parseInt(jsonObject.getString("finalizado"));
                Log.d(TAG, "ProcessSyncroFromTPV = : " + json_tabla.length());
                //Montamos db

                AsyncMountDb asyncMountDb = new AsyncMountDb("demo_db");
                asyncMountDb.initialice(delegate, Tpv.db, json_tabla, activity);
                asyncMountDb.execute();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


}
