/*
 * Runs the POS app's main menu screen. onCreate opens the local database into the static Tpv
 * fields, wires each menu icon and label to an action, loads saved preferences into Globals and
 * calls StartActivity to fill the info panel and set the icons. onResume starts a background loop
 * that sends rows of the json_tickets table one at a time. Results of every asynchronous request
 * started here or in GlobalProcess come back through processFinish, which picks the next step by
 * process name. Globals.send_back_is_sending_uuid marks the ticket in flight: the loop sets it
 * when it sends, and processFinish clears it, so only one ticket is sent at a time.
 */
package com.bralato.virtuapos;

import DorroRex.AsyncCreateDbFromJson;
import DorroRex.AsyncResponse;
import DorroRex.AsyncUrlGet;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bralato.GlobalProcess;
import com.bralato.Globals;

import controles.Tpv;

import belriNix.AndroidFunctions;
import belriNix.EncodeFunctions;

import functions.Functions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sincronizar.generar_bases_datos;

/**
 * Acts as its own AsyncResponse, so every request given the delegate field reports back to
 * processFinish on this instance.
 */
public class MainActivity extends Activity implements AsyncResponse  {
    /**
     * Request code passed to requestPermissions when asking for READ_PHONE_STATE.
     */
    private static final int REQUEST_PHONE_STATE = 1;
    /**
     * Stays null until the first RepeatTask call. After that it holds the sender thread for the
     * rest of this instance.
     */
    private Thread repeatTaskThread;
    /**
     * Set in onCreate. The "getExire" branch of processFinish saves the updated Globals through
     * it.
     */
    private SharedPreferences sharedPrefs = null;
    public String TAG="MainActivity";
    /**
     * activity and delegate both point to this instance. They are kept as fields so the anonymous
     * listeners and lambdas can pass them to GlobalProcess.
     */
    private Activity activity=null;
    private AsyncResponse delegate=null;
    private Boolean boldatabaseresponse=false;
    /**
     * Set at the end of StartActivity to match Globals.virtuaPosConfigured.
     */
    private boolean btn_ir_a_tpv_enabled=false;
    private Button buttonConfig=null;
    private Button buttonTestConnection=null;
    private Button buttonStartPos=null;
    private Button btn_config_connection=null;
    private TextView txt_config_test=null;
    private TextView txt_config=null;
    private TextView textStartPos=null;
    private TextView txt_config_printer=null;
    private TextView text_config_nfc=null;
    private Button btn_config_printer=null;
    private Button btn_config_nfc=null;
    private Button buttonConfigCgp=null;
    private TextView text_config_cgp=null;
    private Button btn_nfc_actived=null;
    private Button btn_cgp_actived=null;
    private Button buttonSincronizeTpv=null;
    private TextView textSincronizeTpv=null;
    private TextView txt_info=null;
    private LinearLayout lly_alta_virtuapos = null;
    private LinearLayout linearLayoutVeriFactu = null;
    private TextView textVeriFactuStatus = null;

    /**
     * Shares text through ACTION_SEND with type text/plain. The argument is replaced by a fixed
     * test page in the printer's $-tag markup before it is attached, so the receiving app always
     * gets that test page.
     */
    public void sendDataToDefaultPrinter(String textToPrint){
        Intent whatsAppIntent = new Intent();
        whatsAppIntent.setAction(Intent.ACTION_SEND);
        textToPrint="$big$This is a printer test$intro$posprinterdriver.com$intro$$intro$$cut$$intro$";
        whatsAppIntent.putExtra(Intent.EXTRA_TEXT, textToPrint);
        whatsAppIntent.setType("text/plain");
        startActivity(whatsAppIntent);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        // The order below matters. Tpv.activity must be set before DBTpv is built from it, and the
        // database must be open before StartActivity runs revisarDB and counts pending tickets.
        super.onCreate (savedInstanceState);

        Log.d(TAG,"Iniciando");
        // requestWindowFeature must be called before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //will hide the title
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // hide the status bar
        setContentView (R.layout.pantalla_menu_inicial);
        Log.i(TAG,"Montar base de datos->");
        activity=this;
        delegate=this;
        Tpv.activity=this;

        //------------------
        //Montar base datos
        //------------------
        Log.i(TAG,"Montar base de datos->1");
        // The database helper and its handle live in static Tpv fields so other screens can share
        // them. onDestroy closes both, and every database access in this class goes through
        // Tpv.db.
        Tpv.clsdbtpv = new DBTpv(Tpv.activity);
        Tpv.db = Tpv.clsdbtpv.getDataBase();
        // Clearing the in-flight marker lets the sender loop start sending queued tickets as soon
        // as it runs.
        Globals.send_back_is_sending_uuid="";
        Log.i(TAG,"Montar base de datos->3");
        Globals.ping_ok=false;
        Globals.ping_solicitado=false;
        // Connection state and the configured flag are reset before preferences are loaded further
        // down. StartActivity reads virtuaPosConfigured afterwards to decide whether to open the
        // wizard.
        Globals.virtuaPosConfigured=false;
        //Mostrar pantalla si es grande o normal

        Functions.setCurrentMonitorSize(AndroidFunctions.AndroidGetMonitorSize (getWindowManager ()));
        lly_alta_virtuapos = findViewById(R.id.lly_alta_virtuapos);
        linearLayoutVeriFactu = findViewById(R.id.linearLayoutVeriFactu);
        textVeriFactuStatus = findViewById(R.id.textVeriFactuStatus);
        // The cloud sign-up block uses INVISIBLE, so its space is kept. The quick-add block
        // further down uses GONE instead and collapses.
        if(Globals.versionCloudConnected==true){
            lly_alta_virtuapos.setVisibility(View.VISIBLE);
        }else{
            lly_alta_virtuapos.setVisibility(View.INVISIBLE);
        }

        txt_info = (TextView) findViewById(R.id.textInfo);

        // Most actions on this screen have an icon button and a text label, and both are wired to
        // the same method so either one can be tapped.
        buttonConfig=(Button) findViewById(R.id.btn_config);
        buttonConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Mostrar_Pantalla_Configuracion();
            }
        });
        txt_config=(TextView) findViewById(R.id.txt_config);
        txt_config.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Mostrar_Pantalla_Configuracion();
            }
        });

        // Configuración de Funciones
        Button btnConfigFunctions = findViewById(R.id.btn_config_functions);
        btnConfigFunctions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Mostrar_Pantalla_Configuracion_Funciones();
            }
        });
        TextView txtConfigFunctions = findViewById(R.id.txt_config_functions);
        txtConfigFunctions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Mostrar_Pantalla_Configuracion_Funciones();
            }
        });

        buttonSincronizeTpv=(Button) findViewById(R.id.buttonSincronizeTpv);
        buttonSincronizeTpv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sync request reports its steps back to processFinish through the delegate.
                GlobalProcess.startSincronizeTPV(activity,delegate, true);
            }
        });
        textSincronizeTpv=(TextView) findViewById(R.id.textSincronizeTpv);
        textSincronizeTpv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GlobalProcess.startSincronizeTPV(activity,delegate, true);
            }
        });

        buttonTestConnection=(Button) findViewById(R.id.btn_ping);
        buttonTestConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ping result comes back as process "ping": processFinish shows a success
                // toast or an error toast.
                GlobalProcess.sendPingToSystem(activity,delegate);
            }
        });
        btn_config_connection=(Button) findViewById(R.id.btn_config_conection);
        txt_config_test=(TextView) findViewById(R.id.txt_config_connection);
        btn_config_connection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // false means the password prompt must succeed before the wizard opens.
                // StartActivity uses true to skip it while the terminal is unconfigured.
                loadInitialWizar(false);
            }
        });
        txt_config_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadInitialWizar(false);
            }
        });
        buttonStartPos=(Button)findViewById(R.id.btn_ir_a_tpv);
        buttonStartPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // StartPosSystem decides whether the VeriFactu data and license expiry must be
                // checked before the sale screen opens.
                StartPosSystem();
            }
        });
        textStartPos=(TextView) findViewById(R.id.txt_ir_a_tpv);
        textStartPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StartPosSystem();
            }
        });

        //Probar impresión
        btn_config_printer=(Button) findViewById(R.id.btn_config_printer);
        btn_config_printer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testPrinterService();
            }
        });
        btn_config_nfc=(Button) findViewById(R.id.btn_config_nfc);
        btn_config_nfc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activate_nfc_pay();
            }
        });
        buttonConfigCgp=(Button) findViewById(R.id.buttonConfigScreen);
        buttonConfigCgp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No result is routed back here. The CGP status icon and label are only refreshed
                // from Globals in onResume.
                GlobalProcess.configureAndActivateCardPaymentCGP(activity);
            }
        });
        text_config_cgp=(TextView) findViewById(R.id.text_config_cgp);

        // Loads preferences here so the nfc and cgp flags and the cloud flag are current before
        // onResume reads them.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Globals.loadPreferences(sharedPrefs);
        btn_nfc_actived=(Button) findViewById(R.id.btn_nfc_actived);
        btn_cgp_actived=(Button) findViewById(R.id.btn_cgp_actived);


        LinearLayout ly_easy = (LinearLayout) findViewById(R.id.ly_easy);
        Button btn_easyadd = (Button) findViewById(R.id.btn_easyadd);
        btn_easyadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // false opens the local items screen and true opens the web portal. See
                // loadEasyadd.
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
        Button btn_easyadd_web = (Button) findViewById(R.id.btn_easyadd_web);
        btn_easyadd_web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadEasyadd(true);
            }
        });

        // The quick-add block is only offered when the cloud version is connected.
        if(Globals.versionCloudConnected==true) {
            ly_easy.setVisibility(View.VISIBLE);
        }else{
            ly_easy.setVisibility(View.GONE);
        }


        text_config_nfc=(TextView) findViewById(R.id.text_config_nfc);
        text_config_nfc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activate_nfc_pay();
            }
        });
        txt_config_printer=(TextView) findViewById(R.id.txt_config_printer);
        txt_config_printer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testPrinterService();
            }
        });
        // Runs here and again in onResume, which Android calls right after onCreate. On first
        // launch the info panel and the database check therefore run twice.
        StartActivity();
    }


    @Override
    protected void onDestroy() {
        // After this the sender loop sees isDestroyed() as true and ends after its current sleep.
        // A pass that was already posted can still run.
        super.onDestroy();
        Log.d(TAG, "onDestroy OK");

        // Any exception while closing, for example from a handle that is already closed, is
        // printed and ignored so that destruction goes on.
        try {
            Tpv.db.close();
            Tpv.clsdbtpv.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume android_idtpv=" + Globals.android_idtpv);

        // Safe to call on every resume, because RepeatTask starts its thread only while
        // repeatTaskThread is null.
        RepeatTask(); //* hilo para revisar por pendientes

        // Reloads preferences and redraws the panel each time, so changes made in the wizard or
        // the config screens show up on return.
        StartActivity();
        if(Globals.virtuaPosConfigured && Globals.versionCloudConnected){
            // The answer comes back as process "getExire". That branch updates the license fields,
            // saves preferences and calls StartActivity again to redraw the panel.
            GlobalProcess.getCurrentExpireVersion(activity,delegate);
        }

        // Only switches the status icons to the ok drawable. Nothing here switches them back.
        if(Globals.nfc_actived==true){
            btn_nfc_actived.setBackgroundResource(R.drawable.ok);
        }
        if(Globals.cgp_registered==true){
            btn_cgp_actived.setBackgroundResource(R.drawable.ok);
        }
        // A non-empty CGP terminal id forces portrait mode. StartActivity has just reloaded
        // preferences, so the flag is forced again on every resume, and StartPosSystemNow then
        // requests portrait.
        if(!Globals.CGP_terminalId.equals("")){
            Globals.opt_montar_pantalla_horizontal=false; //*Fuerza a desactivar
            text_config_cgp.setText("MID:"+Globals.CGP_merchantId+" TID:"+Globals.CGP_terminalId);
        }

    }

    public void llego_a_main () {
        Log.e(TAG,"llego_a_main");
    }

    /**
     * true opens the portal in a browser with Globals.easyaddstring appended as a query parameter.
     * false opens ItemsActivity.
     */
    private void loadEasyadd(boolean web) {
        if(web==false) {
            Intent intent6 = new Intent(getApplicationContext(), ItemsActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an Activity.
            intent6.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent6);
        }else{
            Intent browserIntent = new Intent();
            browserIntent.setAction(Intent.ACTION_VIEW);
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            String url="https://easy.shop-portal.example/login?easyaddstring="+Globals.easyaddstring;
            browserIntent.setData(Uri.parse(url));
            startActivity(browserIntent);
        }
    }


    /**
     * Below Android M permissions are granted at install, so the id is read directly. From M on it
     * is read only if the permission is already granted. Otherwise android_uuid stays "0" and
     * StartActivity asks again on the next pass. When read, the id is written to preferences under
     * "android_uuid" with a synchronous commit.
     */
    private void checkForPhoneStatePermission(SharedPreferences sharedPreferences) {
        // Verificar si el dispositivo es Android Marshmallow o superior
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Mostrar un cuadro de diálogo explicando por qué se necesita el permiso
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    showPermissionMessage();
                } else {
                    // Solicitar el permiso si no se ha solicitado anteriormente
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);
                }
            } else {
                // El permiso ya ha sido concedido
                Globals.android_uuid = AndroidFunctions.get_android_uuid(getBaseContext(), getContentResolver());
                Log.i(TAG, "android_uuid : " + Globals.android_uuid);
                //Guardar valores preferences
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("android_uuid", Globals.android_uuid);
                editor.commit();
                Log.i(TAG, "REaliando peticion checkphonestatus: ok");
            }
        } else {
            // El permiso ya ha sido concedido
            Globals.android_uuid = AndroidFunctions.get_android_uuid(getBaseContext(), getContentResolver());
            Log.i(TAG, "android_uuid : " + Globals.android_uuid);
            //Guardar valores preferences
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("android_uuid", Globals.android_uuid);
            editor.commit();
            Log.i(TAG, "REaliando peticion checkphonestatus: ok");
        }
    }

    /**
     * Explains why READ_PHONE_STATE is needed. The only button sends the permission request again,
     * and no cancel path is offered.
     */
    private void showPermissionMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Read phone state")
                .setMessage("Esta app necesita permiso para read phone state  para ver el identificador del telefono y activarlo en el sistema.")
                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Refreshes the screen from Globals. It reloads preferences, fills android_id and android_uuid
     * while they hold the "0" sentinel, shows the VeriFactu status, builds the info text, checks
     * the database version, opens the wizard for an unconfigured terminal and sets the icons to
     * match the configured state.
     */
    private void StartActivity(){
        //cargar datos preferencias globales
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        Globals.loadPreferences(sharedPreferences);

        // "0" is the sentinel for an id not yet read. It is read once, then saved so later loads
        // skip this branch.
        if (Globals.android_id.equals("0")) {
            Globals.android_id=AndroidFunctions.get_android_id(getApplicationContext());
            Log.i(TAG,"android_id : "+Globals.android_id);
            //Guardar valores preferences
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("android_id", Globals.android_id);

            // Commit the edits!
            editor.commit();
        }
        Log.i(TAG,"UUID= : "+Globals.android_uuid);
        // If the permission is already granted, this call sets android_uuid. The unconfigured
        // branch further down then opens the wizard instead of checking again.
        if (Globals.android_uuid.equals("0")) {
            checkForPhoneStatePermission(sharedPreferences);
        }

        if(Globals.veriFactuActive==true){
            linearLayoutVeriFactu.setVisibility(View.VISIBLE);
            // Confirmed shows the status text followed by the registered NIF, for example
            // "<confirmed text> B12345678". Pending shows only the pending text.
            if(Globals.veriFactuConfirmed==true){
                textVeriFactuStatus.setText(activity.getResources().getString(R.string.verifactu_status_confirmed)+" "+Globals.veriFactuNif);
            }else{
                textVeriFactuStatus.setText(activity.getResources().getString(R.string.verifactu_status_pending));
            }
        }else{
            linearLayoutVeriFactu.setVisibility(View.GONE);
        }

        String cur_version="";
        String cur_buildversion="";
        try {
            // If the package lookup throws NameNotFoundException, both version strings stay empty
            // and are shown as empty.
            cur_version=getApplicationContext().getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;

            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(activity.getApplicationContext().getPackageName(), 0);
            // getLongVersionCode exists from API 28 (P). Older devices use the int versionCode
            // field, which is deprecated from P on.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cur_buildversion=String.valueOf(pInfo.getLongVersionCode());
            }else{
                cur_buildversion=String.valueOf(pInfo.versionCode);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //Mostrar información
        String txt_mostrar="";
        // A demo build shows profile, resolution, screen size and version. A licensed build shows
        // license expiry and mode, the dongle value, terminal id and name, the next VeriFactu
        // document number and the version name and code.
        if(Globals.versionDemo==true) {
            txt_mostrar = txt_mostrar + "Versión DEMOSTRACIÓN\n\n->Perfil Hostelería";
            txt_mostrar = txt_mostrar + "\n->Resolución=" + Functions.currentMonitorSize.x + "x" + Functions.currentMonitorSize.y;
            txt_mostrar = txt_mostrar + "\n->Pantalla =" + Functions.currentMonitorSizeInches;
            txt_mostrar = txt_mostrar + "\n->Versión =" + cur_version;
        }else {
            txt_mostrar = txt_mostrar + "\n Licencia hasta: " + Globals.expireDate+" Modo "+Globals.cur_key_mode.toString();
            txt_mostrar = txt_mostrar + "\n Mochila =" + Globals.android_mochila;
            txt_mostrar = txt_mostrar + "\n ID TPV =" + Globals.android_idtpv;
            txt_mostrar = txt_mostrar + "\n Nombre TPV =" + Globals.android_ntpv;
            txt_mostrar = txt_mostrar + "\n Resolución=" + Functions.currentMonitorSize.x + "x" + Functions.currentMonitorSize.y;
            txt_mostrar = txt_mostrar + "\n Pantalla =" + Functions.currentMonitorSizeInches;
            txt_mostrar = txt_mostrar + "\n Siguiente Doc =" + Globals.getVeriFactuDocumentNumberComplete();
            txt_mostrar = txt_mostrar + "\n App Versión =" + cur_version;
            txt_mostrar = txt_mostrar + "\n App Code =" + cur_buildversion;
        }
        Globals.versionName=cur_version;
        txt_mostrar=txt_mostrar+"\n\n\n";

        String adevicebrand=Build.MANUFACTURER; // get Android Device Manufacturer
        String adevicemodel=Build.MODEL; // get Android Device model
        int adeviceversion = Build.VERSION.SDK_INT; // get API Level of the device
        String androidversion = Build.VERSION.RELEASE; // get Version of the Android OS
        // Any queued ticket turns on temporary send mode, so the sender loop drains the queue even
        // when Globals.send_back is off. For example, 3 pending rows set send_back_temporal to
        // true.
        Long lineas_pendientes=Globals.get_tickets_pendientes();
        if(lineas_pendientes>0){
            Globals.send_back_temporal=true;
        }

        txt_mostrar=txt_mostrar+adevicebrand+" \n Model "+adevicemodel+" \n Dispositivo V.: "+adeviceversion+" \n Documentos Pendientes : "+lineas_pendientes+" \n Release.: "+androidversion;

        txt_info.setText(txt_mostrar);
        txt_info.setVisibility(View.VISIBLE);

        // May start an asynchronous schema rebuild, whose result also reports to processFinish.
        revisarDB();




        // An unconfigured terminal with a known uuid goes straight to the wizard without a
        // password, which is why true is passed.
        if(Globals.virtuaPosConfigured==false){
            //Verificar si esta sincronizado el UUID
            if(Globals.android_uuid.equals("0")){
                Log.i(TAG,"REaliando peticion checkphonestatus: ");
                checkForPhoneStatePermission(sharedPreferences);
            }else{
                loadInitialWizar(true);
            }
        }

        //Ajustar iconos


        if(Globals.virtuaPosConfigured==false){
            buttonStartPos.setBackgroundResource(R.drawable.tpv_off );
            buttonSincronizeTpv.setBackgroundResource(R.drawable.import_database_dis_256 );
            buttonTestConnection.setBackgroundResource(R.drawable.ping_dis_256);
            btn_ir_a_tpv_enabled=false;
        }else{
            buttonStartPos.setBackgroundResource(R.drawable.tpvex );
            buttonSincronizeTpv.setBackgroundResource(R.drawable.import_database_256 );
            buttonTestConnection.setBackgroundResource(R.drawable.ping_256);
            btn_ir_a_tpv_enabled=true;
        }
    }

    /**
     * Opens the functions configuration only when the terminal is configured and the password
     * prompt succeeds. A failed check returns without doing anything.
     */
    private void Mostrar_Pantalla_Configuracion_Funciones() {
        if (!GlobalProcess.testIfConfigured(activity)) {
            return;
        }
        GlobalProcess.requestPasswordAndExecute(activity, () -> {
            startActivity(new Intent(activity, ConfigTPVFunctionsActivity.class));
        });
    }

    /**
     * Uses the same two checks as the functions screen, then shows GlobalProcess's configuration
     * dialog instead of starting an activity.
     */
    private void Mostrar_Pantalla_Configuracion() {
        if (!GlobalProcess.testIfConfigured(activity)) {
            return;
        }
        
        GlobalProcess.requestPasswordAndExecute(activity, () -> {
            GlobalProcess.showConfigurationDialog(activity);
        });
    }

    /**
     * If the printer driver package is installed, its print action is sent a one-line test text.
     * Otherwise the user is sent to install it from the market.
     */
    private void testPrinterService(){
        //Ver si existe la aplicación
        if(Functions.isPackageExisted(activity,"com.fidelier.posprinterdriver")){
            //Ejecutar la Aplicación
            Log.d(TAG,"testPrinterService :");
            Intent whatsAppIntent = new Intent();
            // Targets the driver's print action by its action name, so no chooser is shown.
            whatsAppIntent.setAction("com.fidelier.posprinterdriver.PrintActivity");
            String textToPrint="$intro$PRINT FROM VIRTUAPOS$intro$";
            whatsAppIntent.putExtra(Intent.EXTRA_TEXT, textToPrint);
            whatsAppIntent.setType("text/plain");
            Log.i(TAG,"sendDataToIPPrinter Start Intent");
            activity.startActivity(whatsAppIntent);
        }else{
            //Instalar la aplicación
            GlobalProcess.installAppFromMarket(activity,"com.fidelier.posprinterdriver");
        }
    }


    /**
     * Picks the start path. Without the cloud the sale screen opens at once. With the cloud but no
     * VeriFactu, only expiry is checked. With VeriFactu, pending tickets skip the data fetch: for
     * example, 2 queued rows show the canceled-revision toast and go to the expiry check. With 0
     * rows the VeriFactu data is requested, and "getVeriFactuData" in processFinish continues the
     * start.
     */
    private void StartPosSystem(){
        Log.d(TAG,"StartPosSystem");
        if(Globals.versionCloudConnected==false) {
            StartPosSystemNow();
        }else{
            if(Globals.veriFactuActive==false){
                StartPosSystemIfNotExpiredNow();
            }else{
                if(Globals.get_tickets_pendientes()>0) {
                    Toast toast = Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.verifacturevisioncanceled), Toast.LENGTH_SHORT);
                    toast.show();
                    StartPosSystemIfNotExpiredNow();
                }else {
                    GlobalProcess.getCurrentVeriFactuData(activity, delegate);
                }
            }
        }
    }
    /**
     * Without the cloud this goes straight to StartPosSystemNow. With it,
     * GlobalProcess.showIfExpired is handed StartPosSystemNow as the next step.
     */
    private void StartPosSystemIfNotExpiredNow(){
        if(Globals.versionCloudConnected==true){
            //Verificar expiracion
            GlobalProcess.showIfExpired(activity,() -> StartPosSystemNow());
        }else{
            //Iniciar pantalla principal directamente
            StartPosSystemNow();
        }
    }
    /**
     * Sets this activity's orientation before the sale screen is launched. A terminal with a CGP
     * id always ends up in portrait, because onResume clears the landscape option.
     */
    private void StartPosSystemNow(){
        if (Globals.opt_montar_pantalla_horizontal) {
            Log.d(TAG, "--->Redimensiando SCREEN_ORIENTATION_LANDSCAPE ");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Log.d(TAG, "--->Redimensiando SCREEN_ORIENTATION_LANDSCAPE end");
        } else {
            Log.d(TAG, "--->Redimensiando SCREEN_ORIENTATION_PORTRAIT ");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.d(TAG, "--->Redimensiando SCREEN_ORIENTATION_PORTRAIT end");
        }
        // testIfConfigured is checked again here because the expiry and VeriFactu paths can reach
        // this point asynchronously.
        if(GlobalProcess.testIfConfigured(activity)){
            //Mostrar mensaje espera largo en background
            ProgressDialog pd = ProgressDialog.show(this, activity.getResources().getString(R.string.tpv_cargando_aplicacion), activity.getResources().getString(R.string.tpv_por_favor_espere), true, false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Intent intent1 = new Intent(activity, MainSellScreen.class);
                    MainActivity.this.startActivity(intent1);
                    pd.dismiss();


                }
            }).start();
        }
    }
    /**
     * Reloads preferences so the fields show the last saved email and phone. Ok saves both to
     * Globals and preferences and then builds the request in send_nfc_config. Cancel changes
     * nothing.
     */
    private void Activate_nfc_pay(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        Globals.loadPreferences(sharedPreferences);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.nfc_config, null);
        builder.setView(dialogLayout);

        EditText nfc_input_mail = dialogLayout.findViewById(R.id.nfc_input_mail);
        EditText nfc_input_phone = dialogLayout.findViewById(R.id.nfc_input_phone);
        nfc_input_mail.setText(Globals.preferencias_payment_email_string);
        nfc_input_phone.setText(Globals.preferencias_payment_phone_string);

        //Agregar botones
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Editable mailField1 = nfc_input_mail.getText();
                Editable phoneField2 = nfc_input_phone.getText();
                Globals.preferencias_payment_email_string=String.valueOf(mailField1);
                Globals.preferencias_payment_phone_string=String.valueOf(phoneField2);
                Globals.savePreferences(sharedPreferences);
                send_nfc_config();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        builder.show();

    }
    /**
     * true starts the wizard at once, which StartActivity uses for an unconfigured terminal. false
     * runs the same launch only after GlobalProcess's password prompt succeeds.
     */
    public void loadInitialWizar(boolean modocarga){
        if(modocarga==true) {
            Intent intent1 = new Intent(activity, WizarActivity.class);
            MainActivity.this.startActivity(intent1);
        }else{
            GlobalProcess.requestPasswordAndExecute (activity, () -> {
                Intent intent1=new Intent(activity, WizarActivity.class);
                MainActivity.this.startActivity(intent1);
            });
        }
    }
    /**
     * Compares the SQLite user version with Globals.db_version. A different version always
     * rebuilds. An equal version rebuilds only when db_version_grabar is false, and StartActivity
     * runs this on every resume, so that case rebuilds each time. For example, a stored 7 against
     * an expected 8 triggers the rebuild.
     */
    private void revisarDB() {
        Boolean updatedb=false;
        int versiondb=Tpv.db.getVersion();
        Log.d(TAG,"Revisar-DB-Version:"+versiondb);

        //Variable que indica si hay que actualizar
        if(versiondb==Globals.db_version) {
            Log.d(TAG, "Revisar-DB-VersionVersion en development actualizar o crear:");
            if(Globals.db_version_grabar==false){ //Base de datos en desarrollo recargar en cualquier caso
                updatedb=true;
            }
        }else{
            Log.d(TAG,"Revisar-DB-VersionVersion inferior, actualizar o crear:");
            updatedb=true;
        }

        if(updatedb==true){
            JSONArray jsonArrayDB=new JSONArray();
            // The schema definition comes as a JSON array and is applied in the background.
            // AsyncCreateDbFromJson is also given the target version and the db_version_grabar
            // flag.
            jsonArrayDB=generar_bases_datos.getJsonArrayDB();
            AsyncCreateDbFromJson asyncCreateDBFromJson = new AsyncCreateDbFromJson();
            asyncCreateDBFromJson.initialice(delegate,Tpv.db,jsonArrayDB, activity,false,Globals.db_version,Globals.db_version_grabar);
            asyncCreateDBFromJson.execute();


        }

    }
    @Override
    public void processFinish(String processResult, Boolean succesrequest, String result) {
        Log.d (TAG,"processFinish:"+processResult+" processOk="+succesrequest);
        if(succesrequest==true) {
            switch (processResult) {
                case "startPosNow":
                    StartPosSystemIfNotExpiredNow();
                    break;
                case "ping":
                    Toast toast = Toast.makeText(activity.getApplicationContext(), "Conexión correcta", Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                // The response is JSON whose "data" field holds base64 text. The decoded text is
                // handed to GlobalProcess to apply to the database.
                case "sincro":
                    JSONObject messageToDecode = null;
                    try {
                        messageToDecode = new JSONObject(result);
                        String message = messageToDecode.getString("data").toString();
                        String decoded = Functions.decodificar_base64(message);
                        Log.d(TAG, "REcibido sincro ProcessWebLink= : " + decoded.length());
                        GlobalProcess.processSincronizeTpvDBFromJson(activity,delegate,decoded);

                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    break;
                // Here the whole result is base64 with no JSON wrapper around it.
                case "sincronizeCloudTpvData":
                    String decodedData = Functions.decodificar_base64(result);
                    GlobalProcess.processSincronizeTpvDBFromJson(activity,delegate,decodedData);
                    break;
                // Saving items finishes one sync step and chains the next through
                // startProcessSincronizeTPV.
                case "saveItemsInDb":
                    GlobalProcess.startProcessSincronizeTPV(activity,delegate,Globals.virtuaPosConfigured);
                    break;
                case "getVeriFactuData":
                    // The start continues only when GlobalProcess accepts the VeriFactu data.
                    if(GlobalProcess.processSincronizeVeriFactuData(activity,delegate,result)){
                        //Ejecutar el PosSystem no expirado
                        StartPosSystemIfNotExpiredNow();
                    }
                    break;
                // A sale was accepted. Its queued row is deleted by the in-flight uuid, and the
                // marker is cleared so the sender loop can take the next row.
                case "venta":
                    Globals.borrar_json_ticket(Globals.send_back_is_sending_uuid);
                    Globals.send_back_is_sending_uuid = "";
                    //Recrear la pantalla principal ademas que queda en blanco ya que se ejecuta en background
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            StartActivity();
                            GlobalProcess.processJsonSellResponseToPrint(result);

                        }
                    });
                    break;
                case "cancelVeriFactuDocument":
                    Globals.borrar_json_ticket(Globals.send_back_is_sending_uuid);
                    Globals.send_back_is_sending_uuid = "";
                    //Recrear la pantalla principal ademas que queda en blanco ya que se ejecuta en background
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            StartActivity();
                        }
                    });
                    break;
                // Each field is applied only if present. An empty android_mochila is skipped, so
                // the stored value is kept. The values are saved before the panel is redrawn.
                case "getExire":
                    JSONObject data = null;
                    try {
                        data = new JSONObject(result);
                        GlobalProcess.processJsonVeriFactuObject(data);

                        if(data.has("veriFactuActive")){
                            Globals.veriFactuActive=data.getBoolean("veriFactuActive");
                        }
                        if(data.has("expireDate")){
                            Globals.expireDate=data.getString("expireDate");
                        }
                        if(data.has("cur_key_mode")){
                            Globals.cur_key_mode=data.getInt("cur_key_mode");
                        }
                        if(data.has("android_mochila")){
                            if(!data.getString("android_mochila").equals("")) {
                                Globals.android_mochila = data.getString("android_mochila");
                            }
                        }

                        //Guardar en preferencias
                        Globals.savePreferences(sharedPrefs);
                        StartActivity();

                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    break;
                default:
                    break;
            }
        }else{
            switch (processResult) {
                case "ping":
                    Toast toast = Toast.makeText(activity.getApplicationContext(), "Error en la conexión!", Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                // The cancel request failed. Temporary send mode is turned on, the next pass waits
                // 10000 ms and the marker is cleared. The row is not deleted, so it can be sent
                // again.
                case "cancelVeriFactuDocument":
                    Log.d(TAG, "Error al enviar en back! Actual:"+Globals.send_back + " temp="+Globals.send_back_temporal);
                    //Establece el modo desconectado
                    Globals.send_back_temporal=true;

                    //Next busqueda mas lejana
                    Globals.send_back_is_sending_sleep = 10000L;
                    //Reset variable
                    Globals.send_back_is_sending_uuid="";
                    Log.d(TAG, "respuesta error de envio en Background!");
                    break;
                // A failed sale keeps its row and waits 10000 ms, and clearing the marker lets the
                // loop select a row again.
                case "venta":
                    //Next busqueda mas lejana
                    Globals.send_back_is_sending_sleep = 10000L;
                    //Reset variable
                    Globals.send_back_is_sending_uuid="";
                    break;
                case "getVeriFactuData":
                    // GlobalProcess handles the VeriFactu connection error first, then the user
                    // sees the connection toast.
                    GlobalProcess.veriFactuConnectionError(activity,delegate);
                    toast = Toast.makeText(activity.getApplicationContext(), "Error en la conexión!", Toast.LENGTH_SHORT);
                    toast.show();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handles a result by parsing it as a JSON message. A null or empty result becomes "" and
     * flags a sync, and the JSON parse then fails and is only logged. "venta" deletes the queued
     * ticket when "result" is "ok", otherwise it waits 10000 ms, and clears the marker either way.
     * "geturl" decodes the base64 "data" field and passes it to ProcessUrlFromTPV. "mount_db"
     * continues the sync only while lineas_enviadas_finalizado is 0.
     */
    public void processFinishOLD(String processResult,Boolean reporco,String result ){
        Log.d (TAG,"processFinish:"+result);
        Boolean sincronizar=false;
        if (result==null){
            Log.d (TAG,"REcibido processFinish es null!!!= : "+result);
            sincronizar=true;
            result="";
        }
        if (String.valueOf(result).equals("")){
            Log.d (TAG,"REcibido processFinish es nadda!!!= : "+result);
            sincronizar=true;
            result="";
        }
        JSONObject messageToDecode = null;
        try {
            messageToDecode = new JSONObject(result);

            if(messageToDecode.getString("process").equals("venta")){
                Log.d (TAG," processFinish VENTA= : ");
                if(messageToDecode.getString("result").equals("ok")){
                    Log.d (TAG,"processFinish"+result+"OK uuid="+ Globals.send_back_is_sending_uuid);
                    Globals.borrar_json_ticket(Globals.send_back_is_sending_uuid);
                }else{
                    Log.d (TAG,"processFinish ERROR uuid="+ Globals.send_back_is_sending_uuid);
                    Globals.send_back_is_sending_sleep=10000L;
                }
                Globals.send_back_is_sending_uuid="";
            }else {
                if (messageToDecode.getString("async").equals("geturl")) {
                    Log.d (TAG," Detectado geturl se pasa a procesar = no debe esta continue sincro : ");
                    //Decodificar y Pasar a funcionar
                    String message= messageToDecode.getString("data").toString();
                    result=Functions.decodificar_base64(message);
                    Log.d (TAG,"processFinish"+result);
                    ProcessUrlFromTPV(result);
                    sincronizar=false;
                } else {
                    if (messageToDecode.getString("async").equals("mount_db")) {
                        Log.d (TAG," Detectado mountdb = : ");
                        if(Globals.lineas_enviadas_finalizado==0){
                            Log.d (TAG," Detectado REsincoronizo = : "+Globals.lineas_enviadas);
                            sincronizar=true;
                        }else{
                            sincronizar=false;
                        }
                    }
                }
                // A "sincro" process schedules the database functions through generar_bases_datos.
                if (messageToDecode.getString("process").equals("sincro")) {
                    Log.d (TAG," Detectado sincro 111= : ");
                    generar_bases_datos.Programar_funciones(activity,delegate,"mago",true);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A sync flagged above continues through sincronizar_tpv after parsing.
        if(sincronizar==true) {
            Log.d(TAG, "Continuo Sincro : " + Globals.lineas_enviadas);
            sincronizar_tpv();
        }
        Log.d (TAG,"REcibido processFinish= : ");
    }

    private void sincronizar_tpv () {

    }

    /**
     * Builds the NFC configuration request with the function name, sync version, phone and email.
     * addDataToSend adds the device data, and the request is then logged.
     */
    private void send_nfc_config () {
        Log.d (TAG,"send_nfc_config");
        JSONObject vJson = new JSONObject();
        try {
            vJson.put("funcion", "nfc_config");
            vJson.put ("version",Globals.syncro_version);
            vJson.put ("nfc_phone",Globals.preferencias_payment_phone_string);
            vJson.put ("nfc_email",Globals.preferencias_payment_email_string);
            //Colocar deviceid y mochila
            vJson=Globals.addDataToSend(vJson);
            String serverUrl=Globals.serverUrl;
            String server_nfc_activate=Globals.server_nfc_activate;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d (TAG,"json enviado al tpv:"+vJson.toString());

    }

    /**
     * Does nothing in demo mode, so no processFinish callback follows. Without the cloud it posts
     * through AsyncUrlGet with the device data added, no connection indicator and no reconnect
     * prompt. With the cloud it goes through GlobalProcess in "background" mode. Either way
     * processText is the process name that processFinish switches on.
     */
    public void sendAsyncUrlDataBackGround(JSONObject vJson, String apnd_server_url,String processText,Integer type_connection){
        Log.d (TAG,"sendAsyncUrlDataBackGround :"+processText+"data="+vJson);
        Log.d (TAG,"sendAsyncUrlDataBackGround :"+processText+"serverUrl="+apnd_server_url);
        if(Globals.versionDemo==false) {
            if(Globals.versionCloudConnected==false) {
                AsyncUrlGet urlnet = new AsyncUrlGet();
                JSONObject vJson2=Globals.addDataToSend(vJson);
                urlnet.initialice(activity,delegate, Globals.serverUrl+apnd_server_url,vJson2,type_connection);
                urlnet.processName=processText;
                urlnet.sendJsonAsData=true;
                urlnet.visibleConnection=false;
                urlnet.askToReconnect=false;
                urlnet.execute();
            }else{
                GlobalProcess.sendAsyncUrlDataToSystem(activity,delegate, Globals.serverUrl+apnd_server_url, vJson,processText,"background",false,false,2);
            }
        }
        Log.d (TAG,"sendAsyncUrlData :FIN:");
    }

    /**
     * Handles only the "nfc_config" function. When "activate" is true it marks NFC active, saves
     * preferences and shows the ok icon. The returned flag stays false on every path.
     */
    private boolean ProcessUrlFromTPV (String result) {
        boolean conectado=false;
        JSONObject data=null;
        try {
            data = new JSONObject(result);
            Log.d (TAG,"ProcessSyncroFromTPV = : "+data.toString());
            if(data.getString("funcion").equals("nfc_config")){
                Log.d (TAG,"nfc_config = : ");
                if(data.getBoolean("activate")){
                    Globals.nfc_actived=true;
                    //Save preferencas nfc_actived
                    Globals.savePreferences(PreferenceManager.getDefaultSharedPreferences(activity));
                    Log.d (TAG,"nfc_config = : ACTIVADO ");
                    if(Globals.nfc_actived==true){
                        btn_nfc_actived.setBackgroundResource(R.drawable.ok);
                    }



                }else{
                    Log.d (TAG,"nfc_config = : NO ACTIVADO ");

                }


            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return conectado;
    }


    /**
     * Starts the background sender at most once per activity instance. onResume calls this on
     * every resume, and the null check keeps a second loop from starting. The loop ends once the
     * activity is destroyed.
     * Each pass posts its work to the UI thread and then sleeps on this worker thread for
     * Globals.send_back_is_sending_sleep. That sleep is 5000 ms when the table is empty, 500 ms
     * right after a send is dispatched, and 10000 ms when sending is off or the last send failed.
     */
    private void RepeatTask(){
        if(repeatTaskThread == null) {
            repeatTaskThread = new Thread() {
                public void run() {

                    // The condition is checked once per pass, so the loop can end up to one full
                    // sleep after the activity is destroyed.
                    while(!MainActivity.this.isDestroyed()) {
                        // All database reads and request dispatches run on the UI thread. This
                        // worker thread only sleeps between passes.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //send_back=true esta activo el modo on
                                if (Globals.send_back == true || Globals.send_back_temporal == true) {

                                    // An empty marker means no ticket is awaiting a response.
                                    // Until processFinish clears it, passes do nothing and leave
                                    // the sleep value unchanged.
                                    if (Globals.send_back_is_sending_uuid == "") {
                                        //*Tarea interna de envio de tickets en la base de datos
                                        //*Se ejecuta continuamente enviando todos los tickets pendientes uno por uno Con SQL directo

                                        try {
                                            //*REcuperar ventas registradas y establecer un completo del sistema
                                            Cursor cur = Tpv.db.rawQuery("Select * from json_tickets LIMIT 1", null);
                                            String uuid = "";
                                            String data = "";
                                            if (cur != null) {
                                                // With LIMIT 1 this runs at most once. The stored
                                                // data is base64 and is decoded to the JSON payload.
                                                while (cur.moveToNext()) {
                                                    uuid = cur.getString(cur.getColumnIndex("uuid"));
                                                    data = EncodeFunctions.decodificar_base64(cur.getString(cur.getColumnIndex("data")));
                                                }
                                                cur.close();
                                            }

                                            // An empty uuid means the table had no rows.
                                            if (uuid.equals("")) {
                                                //Nada en la base de datos, espera de 5 segundos
                                                Globals.send_back_is_sending_sleep = 5000L;
                                            } else {
                                                //Solicitar Async envio si hay pendiente registros
                                                try {
                                                    JSONObject vJson = new JSONObject(data);
                                                    // Marks the payload as sent by the background
                                                    // sender.
                                                    vJson.put("backgroundMode", true);
                                                    Log.d(TAG, "process SendBack:send async");
                                                    //Identificar el server url segun la funcion a enviar
                                                    if(vJson.has("functionName") && vJson.getString("functionName").equals("cancelVeriFactuDocument")){
                                                        sendAsyncUrlDataBackGround(vJson, Globals.serverApiProcessTpvFunction, vJson.getString("functionName"), 0);
                                                    }else{
                                                        sendAsyncUrlDataBackGround(vJson, Globals.serverApiSendSellURL, "venta", 0);
                                                    }
                                                    // The marker is set after the dispatch and blocks
                                                    // further sends until processFinish clears it on
                                                    // success or failure.
                                                    Globals.send_back_is_sending_uuid = uuid;
                                                    Globals.send_back_is_sending_sleep = 500L;
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                        } catch (SQLException e) {
                                            Log.e(TAG, "Error al realizar el borrado de ticket");
                                            e.printStackTrace();
                                        }

                                    }
                                } else {
                                    Globals.send_back_is_sending_sleep = 10000L;
                                }
                            }
                        });
                        try {
                            // The Runnable posted above may not have run yet, so this sleep can
                            // use the value set on the previous pass.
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
}
