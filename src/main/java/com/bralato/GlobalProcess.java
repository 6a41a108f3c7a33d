/*
 * Static helpers that run the point-of-sale terminal's exchanges with either a local server or a
 * cloud endpoint, plus the dialogs around those exchanges. Most request builders fill a JSONObject
 * and pass it to sendAsyncUrlDataToSystem, which picks sendAsyncUrlDataToLocalTPV or
 * sendAsyncUrlDataToCloud from Globals.versionCloudConnected. Each request carries a process name
 * and an AsyncResponse delegate, and the process* methods take a raw reply string and act on it.
 * Shared state lives in static fields of Globals (sync counters, VeriFactu serial, number and last
 * hash, last cloud payload) and of Tpv, and several methods persist it with
 * Globals.savePreferences. The table sync depends on call order: startSincronizeTPV zeroes the
 * counters, startProcessSincronizeTPV sends a batch, and processSincronizeTpvDBFromJson stores the
 * reply's counters so a later startProcessSincronizeTPV either sends the next batch or reports
 * completion.
 */
package com.bralato;

import DorroRex.AsyncMountDb;
import DorroRex.AsyncPostWithToken;
import DorroRex.AsyncResponse;
import DorroRex.AsyncUrlGet;

import Pridario.PaymentMethod;
import Pridario.SellData;

import Utils.HttpUtils;

import adapters.PaymentMethodAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bralato.comercia.PaymentDataRequest;
import com.bralato.virtuapos.R;
import com.bralato.virtuapos.SettingGlobalActivity;
import com.bralato.virtuapos.SettingScreenActivity;
import com.bralato.virtuapos.SettingSecurityActivity;
import com.bralato.virtuapos.SettingWorkingActivity;
import com.bralato.virtuapos.SoftposAppLoader;

import controles.Tpv;

import belriNix.EncodeFunctions;
import belriNix.MathFunctions;

import functions.DialogFunctions;
import functions.Functions;
import functions.colorFunctions;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pantallas.screenShowTicket;

public class GlobalProcess {
    /**
     * Log tag shared by every Log call in this class.
     */
    private static String TAG = "GlobalProcess";


    /**
     * Applies the cloud's VeriFactu settings reply. Returns true only when the reply's
     * veriFactuSerial equals the local serial, meaning nothing needs changing. It returns false in
     * the error branch and also after a successful update; in that case the new values are stored
     * and saved, and a dialog is shown whose OK button sends "startPosNow" to the delegate.
     * Malformed JSON, or a missing "error" or "status" key, becomes a RuntimeException rather than
     * a false result.
     */
    public static Boolean processSincronizeVeriFactuData(Activity activity ,AsyncResponse delegate, String output){

        try {
            JSONObject jObject = new JSONObject(output);
            // Only the exact string "ERROR" selects the error branch. Any other value of "error"
            // is treated as a valid settings reply.
            if (jObject.getString("error").equals("ERROR")){
                // Any status other than the two handled below shows nothing and falls through to
                // return false.
                switch (jObject.getString("status")){
                    case "NIF_ERROR":
                        AlertDialog.Builder builder_p2 = new AlertDialog.Builder(activity );
                        builder_p2.setIcon(colorFunctions.getIconsWithSize(activity.getResources(), R.drawable.interrogante,128,128));
                        builder_p2.setTitle(("Configuración Veri*Factu incorrecta"));
                        builder_p2.setMessage(("El NIF/CIF en el Cloud difiere del NIF/CIF Local, debe revisar la configuración o reconectarlo de nuevo"));
                        builder_p2.setNeutralButton("OK",null);
                        builder_p2.show();

                        break;
                    case "VERIFACTU_NOTACTIVE":
                        AlertDialog.Builder builder_p3 = new AlertDialog.Builder(activity );
                        builder_p3.setIcon(colorFunctions.getIconsWithSize(activity.getResources(), R.drawable.interrogante,128,128));
                        builder_p3.setTitle(("Configuración Veri*Factu incorrecta"));
                        builder_p3.setMessage(("Veri*Factu, no esta activado correctamente en el Cloud, debe revisar la configuración o reconectarlo de nuevo"));
                        builder_p3.setNeutralButton("OK",null);
                        builder_p3.show();
                        break;
                }
            }else{
                // A matching serial leaves every global and the saved preferences untouched and
                // shows no dialog.
                if (Globals.veriFactuDocumentSerial == jObject.getInt("veriFactuSerial")) {
                    return true;
                }else{
                    // The serial is assigned before the document number is parsed with
                    // Long.valueOf. A non-numeric number string throws NumberFormatException,
                    // which the JSONException catch does not handle, and leaves the serial already
                    // changed in memory but not saved.
                    Globals.veriFactuDocumentSerial = jObject.getInt("veriFactuSerial");
                    Globals.veriFactuDocumentNumber = Long.valueOf(jObject.getString("veriFactuDocumentNumber"));
                    Globals.veriFactuLastHash = jObject.getString("veriFactuLastHash");
                    // These three keys are optional; when one is absent, the previous global value
                    // is kept and saved again as it was.
                    if (jObject.has("android_mochila"))
                        Globals.android_mochila = jObject.getString("android_mochila");
                    if (jObject.has("expireDate"))
                        Globals.expireDate = jObject.getString("expireDate");
                    if (jObject.has("cur_key_mode"))
                        Globals.cur_key_mode = jObject.getInt("cur_key_mode");

                    // Preferences are saved before the dialog appears, so the new serial and
                    // number persist even if the user never taps OK.
                    Globals.savePreferences(PreferenceManager.getDefaultSharedPreferences(activity));

                    AlertDialog.Builder builder_p = new AlertDialog.Builder(activity);
                    builder_p.setIcon(colorFunctions.getIconsWithSize(activity.getResources(), R.drawable.interrogante,128,128));
                    builder_p.setTitle(("Configuración Veri*Factu actualizada"));
                    // For example, android_idtpv "3", serial 2 and number 15 produce "TPV3 Serie:2
                    // Primer doc:15".
                    builder_p.setMessage(("TPV"+ Globals.android_idtpv +" "+
                            "Serie:"+ Globals.veriFactuDocumentSerial +" "+
                            "Primer doc:"+ Globals.veriFactuDocumentNumber));

                    // The only button set on this dialog is the neutral one, so the switch fires
                    // just on OK. The delegate receives "startPosNow" with true, which lets the
                    // caller continue starting the terminal only after the user has seen the new
                    // numbering.
                    DialogInterface.OnClickListener dialogClickListener_p = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_NEUTRAL:
                                    delegate.processFinish("startPosNow",true,"");

                                    break;
                            }
                        };
                    };
                    builder_p.setNeutralButton("OK",dialogClickListener_p);
                    builder_p.show();

                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Reached after an error dialog and after an update dialog alike, so false does not tell
        // the caller which of the two happened.
        return false;
    }

    /**
     * Guard used before cloud and sync actions. It returns true when Globals.virtuaPosConfigured
     * is set; otherwise it shows an information dialog with a single OK button and returns false,
     * so the caller's action is skipped.
     */
    public static Boolean testIfConfigured(Activity activity){
        if (Globals.virtuaPosConfigured){
            return true;
        }else{
            AlertDialog.Builder builder_nocs = new AlertDialog.Builder(activity );
            builder_nocs.setIcon(colorFunctions.getIconsWithSize(activity.getResources(), R.drawable.interrogante,128,128));
            builder_nocs.setTitle(("Configuración de Virtuapos"));
            builder_nocs.setMessage(("La TPV no esta configurada y no se puede acceder a este modulo."));

            builder_nocs.setNeutralButton("OK",null);
            builder_nocs.show();
        }
        return false;
    }

    /**
     * Entry point for a full sync. If the terminal is configured, it zeroes the sent-lines counter
     * and the finished flag, then asks for confirmation; only the positive button starts
     * startProcessSincronizeTPV. The counters are reset before the user answers, so cancelling
     * still leaves them at zero. sendPing is passed through and only controls whether a success
     * dialog appears at the end.
     */
    public static void startSincronizeTPV(Activity activity , AsyncResponse delegate,Boolean sendPing){
        Log.d(TAG,"startSincronizeTPV");

        if (testIfConfigured(activity)) {
            Globals.lineas_enviadas =0;
            Globals.lineas_enviadas_finalizado = 0;

            DialogInterface.OnClickListener dialogClickListener_sincro = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            startProcessSincronizeTPV(activity,delegate,sendPing);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }

                }
            };

            // MODO ONLINE y en local
            AlertDialog.Builder builder_syn = new AlertDialog.Builder(activity);
            // The icon is loaded through the static Tpv.activity rather than the activity
            // argument, so Tpv.activity must already be set when this runs.
            builder_syn.setIcon(colorFunctions.getIconsWithSize( Tpv.activity.getResources(), R.drawable.import_database_256,128,128));

            builder_syn.setTitle(activity.getResources().getString(R.string.startSincronizeTpvTitleAsk));
            builder_syn.setMessage(activity.getResources().getString(R.string.startSincronizeTpvDescriptionAsk));

            builder_syn.setPositiveButton(activity.getResources().getString(R.string.tpv_texto_si),dialogClickListener_sincro);
            builder_syn.setNegativeButton(activity.getResources().getString(R.string.textCancel),dialogClickListener_sincro);
            builder_syn.show();
        }
    }

    /**
     * One step of the sync loop, with three branches. If the last reply reported completion, it
     * only reports success. In local mode, it sends the current offset unless that same offset was
     * already sent. In cloud mode, it sends the offset unconditionally. It is meant to be called
     * again after each reply has updated Globals.lineas_enviadas.
     */
    public static void startProcessSincronizeTPV(Activity activity, AsyncResponse response, Boolean send_ping_after){
        Log.d(TAG,"startProcessSincronizeTPV:" + String.valueOf(Globals.lineas_enviadas)+ " "+String.valueOf(Globals.lineas_enviadas_ultimaVez));

        // lineas_enviadas_finalizado is set from the reply's "finalizado" in
        // processSincronizeTpvDBFromJson and zeroed in startSincronizeTPV, so a nonzero value
        // means the server has reported the last batch. send_ping_after only decides whether the
        // success dialog appears; no ping is sent here.
        if (Globals.lineas_enviadas_finalizado != 0 ) {
            if (send_ping_after) {
                AlertDialog.Builder builder_3 = new AlertDialog.Builder(activity);
                builder_3.setIcon(colorFunctions.getIconsWithSize(activity.getResources(), R.drawable.import_database_256, 128, 128));
                builder_3.setTitle(activity.getResources().getString(R.string.startSincronizeTpvOkTitle));
                builder_3.setMessage(activity.getResources().getString(R.string.startSincronizeTpvOkDescription));
                builder_3.setPositiveButton(activity.getResources().getString(R.string.textContinuo), null);
                builder_3.show();
            }else{
                Log.d(TAG,"startProcessSincronizeTPV Finalizado sin ver msg:" + String.valueOf(Globals.lineas_enviadas)+ " "+String.valueOf(Globals.lineas_enviadas_ultimaVez));
            }
        } else if (!Globals.versionCloudConnected) {
            Log.d(TAG,"startProcessSincronizeTPV LOCAL:" + String.valueOf(Globals.lineas_enviadas)+ " "+String.valueOf(Globals.lineas_enviadas_ultimaVez));

            // On the first request the offset is 0, and ultimaVez may also still be 0 from an
            // earlier run. Forcing it to -1 makes the duplicate guard below let that first request
            // through.
            if (Globals.lineas_enviadas == 0) {
            Globals.lineas_enviadas_ultimaVez = -1;
            Log.d(TAG,"sincronizar_tpv B: Primera peticion" + String.valueOf(Globals.lineas_enviadas)+ " "+String.valueOf(Globals.lineas_enviadas_ultimaVez));
            }

            // Duplicate guard for local mode. For example, if a reply leaves lineas_enviadas at 40
            // and ultimaVez is already 40, this step sends nothing and only logs.
            if (Globals.lineas_enviadas_ultimaVez != Globals.lineas_enviadas) {
                Log.d(TAG,"sincronizar_tpv C:" + String.valueOf(Globals.lineas_enviadas)+ " "+String.valueOf(Globals.lineas_enviadas_ultimaVez));
                Log.d(TAG,"URL" + Globals.serverUrl + Globals.serverApiSincronizeTpvDataUrl);

                Globals.Url_Data = null;

                JSONObject send_json = new JSONObject();

                try {
                    send_json.put("funcion","sincro");
                    send_json.put("funcion2","mago");
                    send_json.put("mesa_numero","");
                    send_json.put("mesa_activa","0");
                    send_json.put("version",Globals.syncro_version);
                    send_json.put("lineas_enviadas", Globals.lineas_enviadas);
                    // The offset is recorded before the request is queued, so a second call made
                    // before the reply arrives is stopped by the guard above.
                    Globals.lineas_enviadas_ultimaVez = Globals.lineas_enviadas;

                    // The payload goes through Globals.addDataToSend here and again inside
                    // sendAsyncUrlDataToLocalTPV.
                    send_json = Globals.addDataToSend(send_json);
                    // The empty end_url leaves the URL unchanged. The process name "sincro"
                    // matches the "funcion" value that processSincronizeTpvDBFromJson checks for.
                    sendAsyncUrlDataToLocalTPV(activity,
                            response,
                            Globals.serverUrl + Globals.serverApiSincronizeTpvDataUrl,
                            send_json,
                            "sincro",
                            activity.getResources().getString(R.string.sincronizingData)+" "+String.valueOf(Globals.lineas_enviadas),
                            true, true,"");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(TAG,"json enviado al tpv:" + send_json.toString());
            }else{
                Log.d(TAG,"json NO SE HA enviado al tpv:" );
            }

        } else {
            // The cloud branch has no duplicate guard and no "funcion" keys. It uses the process
            // name "sincronizeCloudTpvData" and authenticates with
            // Globals.android_virtuapos_string as the token.
            Log.d(TAG,"startProcessSincronizeTPV Cloud:" + String.valueOf(Globals.lineas_enviadas)+ " "+String.valueOf(Globals.lineas_enviadas_ultimaVez));
            Globals.Url_Data = null;

            JSONObject send_json = new JSONObject();
            try {
                send_json.put("mesa_numero","");
                send_json.put("mesa_activa","0");
                send_json.put("version", Globals.syncro_version);
                send_json.put("lineas_enviadas", Globals.lineas_enviadas);

                sendAsyncUrlDataToCloud(activity,
                        response,
                        Globals.serverUrl+Globals.serverApiSincronizeTpvDataUrl,
                        send_json,
                        "sincronizeCloudTpvData",
                        activity.getResources().getString(R.string.sincronizingData)+" "+String.valueOf(Globals.lineas_enviadas),
                        Globals.android_virtuapos_string,true, true);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(TAG,"json enviado al tpv:" + send_json.toString());
        }
    }

    /**
     * Handles one sync reply whose "funcion" is "sincro". It copies the reply's offset and
     * finished flag into Globals for the next startProcessSincronizeTPV call, then hands the
     * "data" array to an AsyncMountDb task named "saveItemsInDb" that writes into Tpv.db with the
     * delegate. It always returns false. JSON errors are only printed, so a bad reply leaves the
     * counters unchanged.
     */
    public static boolean processSincronizeTpvDBFromJson(Activity activity,AsyncResponse delegate,String output) {
        try {
            JSONObject jObject = new JSONObject(output);
            Log.d(TAG,"processSincronizeTpvDBFromJson = : "+jObject.toString());
            if (jObject.getString("funcion").equals("sincro"))
            {
                JSONArray jArray = jObject.getJSONArray("data");
                // Both counters arrive as strings and are parsed here. A non-numeric value throws
                // NumberFormatException, which the JSONException catch does not handle.
                Globals.lineas_enviadas =Long.valueOf(jObject.getString("lineas_enviadas"));
                Globals.lineas_enviadas_finalizado = Integer.parseInt(jObject.getString("finalizado"));
                Log.d(TAG,"processSincronizeTpvFromCloud = : "+jArray.length());

                AsyncMountDb async_mounting = new  AsyncMountDb("saveItemsInDb");
                // The ISO charset flag is set only for replies from the local server; cloud
                // replies are mounted with it off.
                if (Globals.versionCloudConnected)
                    async_mounting.useCharsetISO = false ;
                else
                    async_mounting.useCharsetISO = true;
                async_mounting.initialice(delegate, Tpv.db, jArray, activity);
                async_mounting.execute();
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Routes a request by mode. In demo mode nothing is sent and the delegate never hears back.
     * Otherwise local mode goes to sendAsyncUrlDataToLocalTPV with no URL suffix, and cloud mode
     * goes to sendAsyncUrlDataToCloud with the stored token. RecordIDInBackGroundTable is accepted
     * but not forwarded.
     */
    public static void sendAsyncUrlDataToSystem(Activity activity,
                                        AsyncResponse response,
                                        String url,
                                        JSONObject send_json,
                                        String process_name,
                                        String description,
                                        Boolean visibleConnection,Boolean askToReconnect,Integer RecordIDInBackGroundTable) {

        Log.d(TAG,"sendAsyncUrlDataToSystem :" + process_name);

        if (!Globals.versionDemo ) {
            if (!Globals.versionCloudConnected) {
                sendAsyncUrlDataToLocalTPV(activity,response,url,send_json,process_name,description,visibleConnection,askToReconnect,"");
            } else {
                sendAsyncUrlDataToCloud(activity,response,url,send_json,process_name,description,Globals.android_virtuapos_string,visibleConnection,askToReconnect);
            }
        }
        Log.d(TAG,"sendAsyncUrlData :FIN:");
    }

    /**
     * Sends a request to the local server through AsyncUrlGet at url + end_url, with the JSON sent
     * as data. The display flags control whether the task shows connection progress and offers to
     * reconnect. The logs above print the payload before addDataToSend enriches it.
     */
    public static void sendAsyncUrlDataToLocalTPV(Activity activity,
                                               AsyncResponse response,
                                               String url,
                                               JSONObject send_json,
                                               String process_name,
                                               String description,
                                               Boolean visibleConnection,Boolean askToReconnect,String end_url) {

        Log.d(TAG,"sendAsyncUrlData :" + process_name+" --> DESCRIPTION:"+description);
        Log.d(TAG,"sendAsyncUrlData :" + process_name);
        Log.d(TAG,"sendAsyncUrlData :" + url);
        Log.d(TAG,"sendAsyncUrlData :" + send_json.toString());

        // The enriched object replaces the local reference, so the object the caller holds may
        // differ from what is actually sent.
        send_json = Globals.addDataToSend(send_json);
        AsyncUrlGet async = new AsyncUrlGet();
        async.initialice(activity,response,url+end_url,send_json,0);
        async.processName = process_name;
        async.processDescription = description;
        async.visibleConnection = visibleConnection;
        async.sendJsonAsData = true;
        async.askToReconnect = askToReconnect;
        async.execute();
        Log.d(TAG,"sendAsyncUrlData :FIN:");
    }

    /**
     * Posts a request to the cloud through AsyncPostWithToken with the given token. The enriched
     * payload is stored in Globals.lastJsonSendError first, so sendSellErrorOptions can later save
     * or display it. Every cloud call overwrites that field, including pings, syncs and
     * validations, not only sales.
     */
    public static void sendAsyncUrlDataToCloud(Activity activity,
                                                  AsyncResponse response,
                                                  String url,
                                                  JSONObject send_json,
                                                  String process_name,
                                                  String description,
                                                  String token,Boolean visibleConnection,Boolean askToReconnect) {

        Log.d(TAG,"sendAsyncUrlData :" + process_name);
        Log.d(TAG,"sendAsyncUrlData :" + url);
        Log.d(TAG,"sendAsyncUrlData :" + send_json.toString());
        Globals.lastJsonSendError = Globals.addDataToSend(send_json);
        AsyncPostWithToken async_3 = new AsyncPostWithToken(activity,response,url, Globals.lastJsonSendError,process_name,description,token,visibleConnection,askToReconnect);
        async_3.execute();
        Log.d(TAG,"sendAsyncUrlData :FIN:");
    }

    /**
     * Asks the cloud for the current VeriFactu numbering. It requires a configured terminal and a
     * working connection; otherwise it shows a dialog and sends nothing. It sends the NIF, serial,
     * last hash and current document number under the process name "getVeriFactuData" and does not
     * offer to reconnect.
     */
    public static void getCurrentVeriFactuData(Activity activity,AsyncResponse response ){

        if (GlobalProcess.testIfConfigured(activity)) {
            if (!HttpUtils.hayInternet(activity.getApplicationContext())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getResources().getString(R.string.errorNoInternet_title));
                builder.setTitle(activity.getResources().getString(R.string.errorNoInternetDescription));
                builder.setIcon(colorFunctions.getIconsWithSize(activity.getResources(), R.drawable.broken_link_256, 128, 128));
                builder.setNeutralButton(activity.getResources().getString(R.string.textContinuo), null);
                builder.show();

            } else {
                JSONObject send_json = new JSONObject();
                try {
                    send_json.put("veriFactuNif", Globals.veriFactuNif);
                    send_json.put("veriFactuSerial", Globals.veriFactuDocumentSerial);
                    send_json.put("veriFactuLastHash", Globals.veriFactuLastHash);

                    SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    // The number is read with false here, whereas processAnulateExistingDocument
                    // passes true when it issues a new document.
                    send_json.put("veriFactuDocumentNumber", Globals.getVeriFactuDocumentNumber(PreferenceManager.getDefaultSharedPreferences(activity), false));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                GlobalProcess.sendAsyncUrlDataToCloud(
                        activity,
                        response,
                        Globals.serverUrl + Globals.serverApiSincronizeVeriFactuUrl,
                        send_json,
                        "getVeriFactuData",
                        activity.getResources().getString(R.string.sincronizeVeriFactuData),
                        Globals.android_virtuapos_string, true, false);
            }
        }
    }

    /**
     * Pings the cloud ping endpoint under the process name "getExire". Unlike sendPingToSystem, it
     * skips the configuration and connectivity checks, always targets the cloud whatever the mode,
     * and runs with no connection display and no reconnect prompt.
     */
    public static void getCurrentExpireVersion(Activity activity,AsyncResponse response ){
        JSONObject send_json = new JSONObject();
        try {
            send_json.put("funcion","ping");
            send_json.put("funcion2","tpv");

            sendAsyncUrlDataToCloud(activity,
                    response,
                    Globals.serverUrl+Globals.serverApiPingTpvData,
                    send_json,
                    "getExire",
                    activity.getResources().getString(R.string.getExpireCall)+" "+String.valueOf(Globals.lineas_enviadas),
                    Globals.android_virtuapos_string,false, false);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a tax ID, name, ID type and country code to the cloud validation endpoint under the
     * process name "validateCIF". It always targets the cloud and does not offer to reconnect.
     */
    public static void ValidateESCIF(Activity activity,AsyncResponse response,String nif,String name,String veriFactuIDType,String CountryCode) {
        JSONObject send_json = new JSONObject();

        try {
            send_json.put("funcion", "validateCIF");
            send_json.put("nif",nif);
            send_json.put("name",name);
            send_json.put("veriFactuIDType",veriFactuIDType);
            send_json.put("countryCode",CountryCode);

            sendAsyncUrlDataToCloud(activity,
                    response,
                    Globals.serverUrl + Globals.serverApiValidateNIF,
                    send_json,
                    "validateCIF",
                    activity.getResources().getString(R.string.validating_es_nif)+" "+ String.valueOf(Globals.lineas_enviadas),
                    Globals.android_virtuapos_string, true, false);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Connectivity ping that follows the current mode. It requires a configured terminal and
     * internet access. The payload is also stored in Globals.Url_Data with Url_Funcion "venta",
     * and it is then routed through sendAsyncUrlDataToSystem, so in demo mode nothing is sent.
     */
    public static void sendPingToSystem(Activity activity,AsyncResponse response){

        if (GlobalProcess.testIfConfigured(activity)) {

            if (!HttpUtils.hayInternet(activity.getApplicationContext())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getResources().getString(R.string.errorNoInternet_title));
                builder.setTitle(activity.getResources().getString(R.string.errorNoInternetDescription));
                builder.setIcon(colorFunctions.getIconsWithSize(activity.getResources(), R.drawable.broken_link_256, 128, 128));
                builder.setNeutralButton(activity.getResources().getString(R.string.textContinuo), null);
                builder.show();

            } else {
                JSONObject send_json = new JSONObject();
                try {
                    send_json.put("funcion", "ping");
                    send_json.put("funcion2", "tpv");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Globals.Url_Data = send_json;
                Globals.Url_Funcion = "venta";

                GlobalProcess.sendAsyncUrlDataToSystem(
                        activity,
                        response,
                        Globals.serverUrl + Globals.serverApiPingTpvData,
                        send_json,
                        "ping",
                        activity.getResources().getString(R.string.connectionTextDescription),
                        true, false, 0);
            }
        }
    }

    /**
     * Shows the saved VeriFactu NIF, document number and last hash for the user to confirm.
     * Preferences are reloaded first so the dialog shows persisted values rather than unsaved
     * in-memory ones. Continue requires the checkbox and then sends "startPosNow" to the delegate.
     * Cancel only closes the dialog and sends no callback.
     */
    public static void veriFactuConnectionError(Activity activity,AsyncResponse delegate){
        Globals.loadPreferences((PreferenceManager.getDefaultSharedPreferences(activity)));

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle);
        LayoutInflater inflater = activity.getLayoutInflater();

        final View  finalDialogLayout = inflater.inflate(R.layout.veri_factu_confirm_data, null);;

        alertDialog.setView(finalDialogLayout);
        // The scroll is posted so it runs after the layout has been measured; calling fullScroll
        // directly at this point would act on an unlaid-out view.
        finalDialogLayout.post(new Runnable() {
            public void run() {
                ScrollView scrollView =  finalDialogLayout.findViewById(R.id.mi_scrollview);
                if (scrollView != null) {
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                }
            }
        });
        final CheckBox checkboxVerifactuConfirmed = finalDialogLayout.findViewById(R.id.checkboxVerifactuConfirmed);
        final TextView verifactuConfirmNif = finalDialogLayout.findViewById(R.id.verifactuConfirmNif);
        final TextView verifactuConfirmDocument = finalDialogLayout.findViewById(R.id.verifactuConfirmDocument);
        final TextView verifactuConfirmLastHash = finalDialogLayout.findViewById(R.id.verifactuConfirmLastHash);

        verifactuConfirmLastHash.setText(Globals.veriFactuLastHash);
        verifactuConfirmNif.setText(Globals.veriFactuNif);
        verifactuConfirmDocument.setText(Globals.getVeriFactuDocumentNumberComplete());

        final AlertDialog dialog = alertDialog.create();
        final LinearLayout continueButton = finalDialogLayout.findViewById(R.id.linearLayoutContinue);
        final LinearLayout cancelButton = finalDialogLayout.findViewById(R.id.linearLayoutCancel);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unticked box marks an error on the checkbox and keeps the dialog open until
                // the user ticks it.
                if (!checkboxVerifactuConfirmed.isChecked()) {
                    checkboxVerifactuConfirmed.setError("Válidar los datos!");
                    checkboxVerifactuConfirmed.requestFocus();
                } else {
                    dialog.dismiss();
                    delegate.processFinish("startPosNow", true, "");

                }
            }

        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }

        });
        dialog.show();
    };

    /**
     * Handles a sale that is kept for later sending. It sets send_back_temporal and saves
     * Globals.lastJsonSendError in the background store, keyed by its "uniqueID". It then shows
     * either a short completion notice (print mode "2") or a dialog with the document's NIF, name,
     * hash, date and total. lastJsonSendError must hold all of these keys; a missing one throws a
     * RuntimeException.
     */
    public static void sendSellErrorOptions(Activity activity,AsyncResponse delegate){
        Globals.send_back_temporal = true;
        // Guardar el archivo de temporal
        try {
            Globals.saveSellToSendInBackground(Globals.lastJsonSendError.getString("uniqueID"),Globals.lastJsonSendError.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Print mode "2" skips the detailed dialog and only shows the completed document name.
        if (Globals.preferencesHowToPrint.equals("2")) {
            GlobalProcess.showLastDocument(activity);
        }else {
            Globals.loadPreferences((PreferenceManager.getDefaultSharedPreferences(activity)));

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle);
            LayoutInflater inflater = activity.getLayoutInflater();

            final View finalDialogLayout = inflater.inflate(R.layout.veri_factu_shell_error_data, null);
            ;

            alertDialog.setView(finalDialogLayout);
            finalDialogLayout.post(new Runnable() {
                public void run() {
                    ScrollView scrollView = finalDialogLayout.findViewById(R.id.mi_scrollview);
                    if (scrollView != null) {
                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                    }
                }
            });
            final TextView verifactuNif = finalDialogLayout.findViewById(R.id.verifactuNif);
            final TextView verifactuDocument = finalDialogLayout.findViewById(R.id.verifactuDocument);
            final TextView verifactuDocumentHash = finalDialogLayout.findViewById(R.id.verifactuDocumentHash);
            final TextView verifactuDocumentDate = finalDialogLayout.findViewById(R.id.verifactuDocumentDate);
            final TextView verifactuDocumentTotal = finalDialogLayout.findViewById(R.id.verifactuDocumentTotal);

            // Set texto for document date total , document number, nif,document hash

            try {
                verifactuNif.setText(Globals.lastJsonSendError.getString("veriFactuNif"));
                verifactuDocument.setText(Globals.lastJsonSendError.getString("veriFactuDocumentName"));
                verifactuDocumentHash.setText(Globals.lastJsonSendError.getString("veriFactuHash"));
                verifactuDocumentDate.setText(Globals.lastJsonSendError.getString("veriFactuIsoDate"));
                verifactuDocumentTotal.setText(Globals.lastJsonSendError.getString("veriFactuTotal"));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            final AlertDialog dialog = alertDialog.create();
            final LinearLayout saveContinueButton = finalDialogLayout.findViewById(R.id.linearLayoutSaveContinue);
            final LinearLayout simplePrintSaveContinueButton = finalDialogLayout.findViewById(R.id.linearLayoutSimplePrintSaveContinue);

            // The sale was already saved above, so this button only closes the dialog.
            saveContinueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }

            });
            // This button asks the delegate, through "print_saved_last_document", to print the
            // saved document before the dialog closes.
            simplePrintSaveContinueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate.processFinish("print_saved_last_document",true,"");
                    dialog.dismiss();
                }

            });
            dialog.show();
        }
    }

    /**
     * Builds the VeriFactu footer for a ticket in the printer markup that generateHtmlToPrint also
     * reads. "$letrag$" and "$letrap$" choose the font, "$enter$" ends a line, and "$qr-4-50-…$"
     * carries QR data. When VeriFactu is not confirmed, two warning lines replace the verification
     * QR. A download QR built from the document's uniqueID is always appended. Any missing key
     * throws a RuntimeException.
     */
    public static String getSimpleTicketToPrint(JSONObject jsonData)  {
        String veriFactuDataToPrint= "";
        try {
            veriFactuDataToPrint = "$letrag$XXX Veri*Factu XXX$enter$";
            veriFactuDataToPrint = veriFactuDataToPrint + "$letrap$CIF/NIF: "+ jsonData.getString("veriFactuNif")+"$enter$";
            veriFactuDataToPrint = veriFactuDataToPrint + "$letrap$Doc    : "+ jsonData.getString("veriFactuDocumentName")+"$enter$";
            veriFactuDataToPrint = veriFactuDataToPrint + "$letrap$Fecha  : "+ jsonData.getString("veriFactuIsoDate")+"$enter$";
            veriFactuDataToPrint = veriFactuDataToPrint + "$letrap$Total: "+ jsonData.getString("veriFactuTotal")+"$enter$";
            veriFactuDataToPrint = veriFactuDataToPrint + "$letrap$Cuota: "+ jsonData.getString("veriFactuTotalQuote")+"$enter$";
            if (!Globals.veriFactuConfirmed){
                veriFactuDataToPrint = veriFactuDataToPrint + "$letrap$XXX PENDIENTE DE ACTIVAR XXX$enter$";
                veriFactuDataToPrint = veriFactuDataToPrint + "$letrap$XXX NO CUMPLE VERY*FACTU XXX$enter$";
            }else{
                // The verification data uses "veriFactuDate", while the printed "Fecha" line above
                // uses "veriFactuIsoDate".
                String veriFactuEncodedData = Globals.getVerifactuUrl(
                        Globals.veriFactuActive,
                        Globals.veriFactuConfirmed,
                        jsonData.getString("veriFactuNif"),
                        jsonData.getString("veriFactuDocumentName"),
                        jsonData.getString("veriFactuDate"),
                        jsonData.getString("veriFactuTotal"));

                veriFactuDataToPrint = veriFactuDataToPrint + "$letrap$";
                veriFactuDataToPrint = veriFactuDataToPrint + "$qr-4-50-"+veriFactuEncodedData+"$";

                veriFactuDataToPrint = veriFactuDataToPrint + "$enter$";
            }
            veriFactuDataToPrint = veriFactuDataToPrint + "$letrap$Descargue su documento desde este QR:$enter$";
            veriFactuDataToPrint = veriFactuDataToPrint + "$letrap$";
            // For example, with vmenu_string "m1" and uniqueID "u9", the QR holds serverUrl +
            // "/uids?a=m1&u=u9".
            veriFactuDataToPrint = veriFactuDataToPrint + "$qr-4-50-"+Globals.serverUrl + "/uids?a=" +Globals.vmenu_string+"&u="+jsonData.getString("uniqueID") +"$";
            veriFactuDataToPrint = veriFactuDataToPrint + "$enter$";
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return veriFactuDataToPrint;
    }

    /**
     // --------------------------------
     // Mesa como json en el servidor
     // --------------------------------
     */
    public static void serverGetTableData(Activity activity, AsyncResponse response, SellData sellObjData) {

        // Requests a table's saved sale: the table number, its subtype as a string and the active
        // flag converted by Bool_to_Str. The request is routed by mode under the process name
        // "mesa", with the connection shown and reconnect offered.
        JSONObject send_json = new JSONObject();
        try {
            send_json.put("funcion", "mesa");
            send_json.put("funcion2", "mesa");


            send_json.put("mesa_numero", sellObjData.getVenta_mesa_numero());
            send_json.put("mesa_subtipo", String.valueOf(sellObjData.getVenta_mesa_subtipo()));
            send_json.put("mesa_activa", MathFunctions.Bool_to_Str(sellObjData.isVenta_mesa()));

            sendAsyncUrlDataToSystem(activity,
                    response,
                    Globals.serverUrl + Globals.serverApiGetSellData,
                    send_json,
                    "mesa",
                    activity.getResources().getString(R.string.getTableData),
                    true, // Show detai cloud
                    true,0); // Ask to reconnect
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG,"json enviado al tpv:" + send_json.toString());
    }

    public static void serverSetTableData(Activity activity,AsyncResponse response,SellData sellObjData,boolean prepare_payment,String table_destiny) {

        // Sends the current sale for a table, either to prepare its bill or to store it. In local
        // mode, "funcion" is first set to "mesa", but it is replaced a few lines below by key, so
        // only "funcion2" survives from that block. The target table goes in "mesa_destino".
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        JSONObject send_json =   sellObjData.getJsonSell(mSharedPreferences, true);

        try {
            if (!Globals.versionCloudConnected) {
            send_json.put("funcion", "mesa");
            send_json.put("funcion2", "mesa");
            }

            // prepare_payment true gives "ventacuenta", false gives "ventadatos". The same key is
            // used as "funcion" and as the process name, so the reply handler can tell the two
            // apart.
            String key="";
            if (prepare_payment)
                key = "ventacuenta";
            else
                key = "ventadatos";

            send_json.put("funcion", key);
            send_json.put("mesa_destino", table_destiny);
            send_json.put("mesa_activa", MathFunctions.Bool_to_Str(sellObjData.isVenta_mesa()));

            sendAsyncUrlDataToSystem(activity,
                    response,
                    Globals.serverUrl + Globals.serverApiSetSellData,
                    send_json,
                    key,
                    activity.getResources().getString(R.string.setTableData),
                    true, true,0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG,"json enviado al tpv:" + send_json.toString());
    }


    /**
     * Closes a sale. It chooses between sending it now and keeping it for later: queued when print
     * mode is "2", when cloud mode has pending tickets, when background_temporal is passed, or
     * when Globals.send_back is set. Table sales are always sent now. Queued sales either go
     * through sendSellErrorOptions (print-mode or pending-ticket case) or are saved to the
     * background store. If that save fails, the sale is sent immediately instead.
     */
    public static void sendSellToServer(Activity activity,AsyncResponse response,SellData sellObjData,boolean background_temporal) {
        Log.d(TAG,"sendSellToServer enviar_y cerrar_venta_al_servidor:");

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // A null payload skips everything below, so no request is made and the delegate is never
        // called.
        JSONObject send_json =   sellObjData.getJsonSell(mSharedPreferences, false);

        Integer RecordIDInBackGroundTable = 0;
        Boolean imprimiendo_temporal = false;

        if (Globals.preferencesHowToPrint.equals("2")) {
           imprimiendo_temporal = true;
        }

        if (background_temporal) {
            Log.d(TAG,"sendSellToServer temporal en background!:");
            // The global flag is only ever set here, never cleared, so one background call keeps
            // it true for later sales.
            Globals.send_back_temporal = background_temporal;
        }

        // Globals.send_back overrides the argument, so a false argument still becomes true when
        // background sending is enabled globally.
        if (Globals.send_back) {
            background_temporal = Globals.send_back;
        }

        if( send_json != null ) {
            try {
                if (sellObjData.isGenerar_Vale())
                    send_json.put("vale","ok");

                send_json.put("funcion","venta");

                // Pending tickets are only checked in cloud mode. For example, with two pending
                // tickets the sale is queued behind them instead of being sent directly.
                if (Globals.versionCloudConnected)
                    if (Globals.get_tickets_pendientes() > 0){
                        Log.d(TAG,"sendSellToServer temporal por tickets pendientes! background!:");
                        imprimiendo_temporal = true;
                }

                // Because && binds before ||, this reads (neither flag set) or (table sale). For
                // example, a table sale in print mode "2" is still sent directly.
                if (!imprimiendo_temporal && !background_temporal || sellObjData.isVenta_mesa()) {
                    Log.d(TAG,"sendSellToServer Se envia directo por no haber variables suficientes!!!:");
                    Log.d(TAG,"sendSellToServer Se envia directo por no haber variables  sellObjData.isVenta_mesa()!!!:"+String.valueOf(sellObjData.isVenta_mesa()));

                    // Cloud sales sent directly do not offer to reconnect; local ones do.
                    if (Globals.versionCloudConnected)
                        sendAsyncUrlDataToSystem(
                                activity,
                                response,
                                Globals.serverUrl + Globals.serverApiSendSellURL,
                                send_json,
                                "venta",
                                activity.getResources().getString(R.string.sendSellData),
                                true,false,RecordIDInBackGroundTable);
                    else

                        sendAsyncUrlDataToSystem(
                                activity,
                                response,
                                Globals.serverUrl + Globals.serverApiSendSellURL,
                                send_json,
                                "venta",
                                activity.getResources().getString(R.string.sendSellData),
                                true,true,RecordIDInBackGroundTable);
                } else {
                    Log.d(TAG,"sendSellToServer Se envia al temporal!!:");

                    if (imprimiendo_temporal) {
                        // sendSellErrorOptions reads and saves Globals.lastJsonSendError, so the
                        // payload is placed there first. Unlike a cloud send, this copy has not
                        // been through addDataToSend.
                        Globals.lastJsonSendError = send_json;
                        sendSellErrorOptions(activity,response);
                    } else {

                        String temp_error = send_json.toString();
                        Log.d(TAG,"json enviar_venta_al_servidor: BACK GROUND?"+ temp_error);

                        // The background store keys the sale by its uniqueID. A false return makes
                        // the sale go out immediately so it is not lost.
                        if (Globals.saveSellToSendInBackground(sellObjData.getuniqueID(),temp_error)) {
                            Log.d(TAG,"json enviar_venta_al_servidor: BACK GROUND? OK");
                        } else {
                            Log.d(TAG,"json enviar_venta_al_servidor: BACK GROUND? ERROR, lo envio ahora!");
                            Log.d(TAG,"sendSellToServer Se envia directo!!!:");

                            sendAsyncUrlDataToSystem(
                                    activity,
                                    response,
                                    Globals.serverUrl + Globals.serverApiSendSellURL,
                                    send_json,
                                    "venta",
                                    activity.getResources().getString(R.string.sendSellData),
                                    true,true,RecordIDInBackGroundTable);
                        }
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the ticket preview screen with the text, title, QR flag, print-button flag and
     * uniqueID as extras. It starts from the application context, which Android only allows with
     * FLAG_ACTIVITY_NEW_TASK. toString is called on each string argument, so none of them may be
     * null.
     */
    public static void sendPrintToScreen(Activity activity,String toPrint,String title,boolean btnPrint ,boolean show_qr,String uniqueID) {
        Log.d(TAG,"sendPrintToScreen");
        Intent sreenPrint = new Intent((activity).getApplicationContext(), screenShowTicket.class);
        sreenPrint.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sreenPrint.putExtra("uniqueID", uniqueID.toString());
        sreenPrint.putExtra("showQr", show_qr);
        sreenPrint.putExtra("titleText", title.toString());
        sreenPrint.putExtra("showPrintButton", btnPrint);
        sreenPrint.putExtra("textToPrint", toPrint.toString());
        activity.getApplicationContext().startActivity(sreenPrint);
    }

    /**
     * Lets the user pick an earlier document by TPV, year, serial and number using arrow buttons,
     * starting from the document just before the current one. Continue writes the composed name
     * into the visor and calls Tpv.Pulsado_subtotal; cancel calls Tpv.Pulsado_Escape. Only the
     * arrows change the selected values; text typed into the fields is never read back, and
     * continue takes its name from the label.
     */
    public static void getTicketVisualNumber(Activity activity,AsyncResponse response ){
        Globals.loadPreferences((PreferenceManager.getDefaultSharedPreferences(activity)));

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle);
        LayoutInflater inflater = activity.getLayoutInflater();

        final View  finalDialogLayout = inflater.inflate(R.layout.veri_factu_select_document_number, null);

        alertDialog.setView(finalDialogLayout);
        finalDialogLayout.post(new Runnable() {
            public void run() {
                ScrollView scrollView =  finalDialogLayout.findViewById(R.id.mi_scrollview);
                if (scrollView != null) {
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                }
            }
        });

        // When the current number is 1, the number stays 1 and the serial steps back unless it is
        // already 1. For example, number 1 with serial 3 gives 1 and 2, while number 8 with serial
        // 3 gives 7 and 3.
        if (Globals.veriFactuDocumentNumber == 1) {
            Globals.veriFactuDocumentNumberSelected = Globals.veriFactuDocumentNumber;

            if (Globals.veriFactuDocumentSerial == 1) {
                Globals.veriFactuDocumentSerialSelected = Globals.veriFactuDocumentSerial;
            }else {
                Globals.veriFactuDocumentSerialSelected = Globals.veriFactuDocumentSerial -1;
            }
        }else{
            Globals.veriFactuDocumentNumberSelected = Globals.veriFactuDocumentNumber -1;
            Globals.veriFactuDocumentSerialSelected = Globals.veriFactuDocumentSerial;
        }
        // android_idtpv is parsed as an integer, so a non-numeric terminal ID throws
        // NumberFormatException before the dialog opens.
        Globals.veriFactuDocumentTpvSelected = Integer.valueOf(Globals.android_idtpv);
        Globals.veriFactuDocumentYearSelected = Globals.veriFactuDocumentYear;

        final LinearLayout cancelButton = finalDialogLayout.findViewById(R.id.buttonCancel);
        final LinearLayout continueButton = finalDialogLayout.findViewById(R.id.linearLayoutContinue);
        final TextView textDocument = finalDialogLayout.findViewById(R.id.textDocumentName);
        final EditText editTextDocumentNumber = finalDialogLayout.findViewById(R.id.editTextVerifactuDocumentNumber);
        final Button buttonDocumentNumberPrevious = finalDialogLayout.findViewById(R.id.buttonNumberPrevious);
        final Button buttonDocumentNumberNext = finalDialogLayout.findViewById(R.id.buttonNumberNext);

        final EditText editTextDocumentTPVID = finalDialogLayout.findViewById(R.id.editTextVerifactuDocumentTpv);
        final Button buttonDocumentTPVIDPrevious = finalDialogLayout.findViewById(R.id.buttonTpvPrevious);
        final Button buttonDocumentTPVIDNext = finalDialogLayout.findViewById(R.id.buttonTpvNext);

        final EditText editTextDocumentYear = finalDialogLayout.findViewById(R.id.editTextVerifactuDocumentYear);
        final Button buttonDocumentYearPrevious = finalDialogLayout.findViewById(R.id.buttonYearPrevious);
        final Button buttonDocumentYearNext = finalDialogLayout.findViewById(R.id.buttonYearNext);

        final EditText editTextDocumentSerial = finalDialogLayout.findViewById(R.id.editTextVerifactuDocumentSerial);
        final Button buttonDocumentSerialPrevious = finalDialogLayout.findViewById(R.id.buttonSerialPrevious);
        final Button buttonDocumentSerialNext = finalDialogLayout.findViewById(R.id.buttonSerialNext);


        editTextDocumentNumber.setText(String.valueOf(Globals.veriFactuDocumentNumberSelected));
        editTextDocumentTPVID.setText(String.valueOf(Globals.veriFactuDocumentTpvSelected));
        editTextDocumentYear.setText(String.valueOf(Globals.veriFactuDocumentYearSelected));
        editTextDocumentSerial.setText(String.valueOf(Globals.veriFactuDocumentSerialSelected));
        GlobalProcess.showDocumentComplete(textDocument);


        final AlertDialog dialog = alertDialog.create();
        // The dialog is shown before the listeners are attached; this is fine because both steps
        // run on the same thread before any tap can be handled.
        dialog.show();


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Tpv.Pulsado_Escape();
            }

        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tpv.mi_visor.setCurrentVisorTextValue1(String.valueOf(textDocument.getText()));
                dialog.dismiss();
                Tpv.Pulsado_subtotal();
            }

        });

        buttonDocumentNumberPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrows have no lower or upper bound, so a value can go to zero or below;
                // each press redraws the composed name.
                Globals.veriFactuDocumentNumberSelected--;
                editTextDocumentNumber.setText(String.valueOf(Globals.veriFactuDocumentNumberSelected));
                GlobalProcess.showDocumentComplete(textDocument);
            }

        });

        buttonDocumentTPVIDPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.veriFactuDocumentTpvSelected--;
                editTextDocumentTPVID.setText(String.valueOf(Globals.veriFactuDocumentTpvSelected));
                GlobalProcess.showDocumentComplete(textDocument);
            }

        });

        buttonDocumentYearPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.veriFactuDocumentYearSelected--;
                editTextDocumentYear.setText(String.valueOf(Globals.veriFactuDocumentYearSelected));
                GlobalProcess.showDocumentComplete(textDocument);
            }

        });

        buttonDocumentSerialPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.veriFactuDocumentSerialSelected--;
                editTextDocumentSerial.setText(String.valueOf(Globals.veriFactuDocumentSerialSelected));
                GlobalProcess.showDocumentComplete(textDocument);
            }

        });

        buttonDocumentNumberNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.veriFactuDocumentNumberSelected++;
                editTextDocumentNumber.setText(String.valueOf(Globals.veriFactuDocumentNumberSelected));
                GlobalProcess.showDocumentComplete(textDocument);
            }

        });

        buttonDocumentTPVIDNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.veriFactuDocumentTpvSelected++;
                editTextDocumentTPVID.setText(String.valueOf(Globals.veriFactuDocumentTpvSelected));
                GlobalProcess.showDocumentComplete(textDocument);
            }

        });

        buttonDocumentYearNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.veriFactuDocumentYearSelected++;
                editTextDocumentYear.setText(String.valueOf(Globals.veriFactuDocumentYearSelected));
                GlobalProcess.showDocumentComplete(textDocument);
            }

        });

        buttonDocumentSerialNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.veriFactuDocumentSerialSelected++;
                editTextDocumentSerial.setText(String.valueOf(Globals.veriFactuDocumentSerialSelected));
                GlobalProcess.showDocumentComplete(textDocument);
            }

        });
    }

    /**
     * Formats the selected document as "T{tpv}S{year}-{serial}-{number}". For example, TPV 2,
     * serial 1 and number 15 give "T2S" followed by the year, then "-1-15". Every arrow handler in
     * getTicketVisualNumber calls it to keep the label in step.
     */
    public static void showDocumentComplete(TextView textDocument){
        String veriFactuNameComplete = "";
        veriFactuNameComplete = "T"+String.valueOf(Globals.veriFactuDocumentTpvSelected);
        veriFactuNameComplete += "S"+String.valueOf(Globals.veriFactuDocumentYearSelected);
        veriFactuNameComplete += "-"+String.valueOf(Globals.veriFactuDocumentSerialSelected);
        veriFactuNameComplete += "-"+String.valueOf(Globals.veriFactuDocumentNumberSelected);
        textDocument.setText(veriFactuNameComplete);
    }

    /**
     * Starts an annulment by asking the cloud whether the named document exists, under the process
     * name "getVeriFactuDocumentExist". An empty name shows an error dialog and sends nothing. A
     * null name throws on equals.
     */
    public static void processCloudDocumentExistToAnulate(Activity activity,AsyncResponse response,String documentNumber) {

        if (documentNumber.equals("")) {
            DialogFunctions.InfoDialog(activity,activity.getResources().getString(R.string.error_anulando_documento_title),activity.getResources().getString(R.string.error_anulando_documento_description));
        }else {
            JSONObject send_json = new JSONObject();
            try {
                send_json.put("functionName", "getVeriFactuDocumentExist");
                send_json.put("documentName", documentNumber);

                sendAsyncUrlDataToCloud(activity,
                        response,
                        Globals.serverUrl + Globals.serverApiProcessTpvFunction,
                        send_json,
                        "getVeriFactuDocumentExist",
                        activity.getResources().getString(R.string.search_document_exist) + " " + String.valueOf(Globals.lineas_enviadas),
                        Globals.android_virtuapos_string, true, true);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the existence reply. A reply without an "error" key does nothing. An "error" of
     * false opens a confirmation dialog with the document's name, total and date. An "error" of
     * true shows the server's "description", or a default message. On confirm, a reply with
     * "need_payment" starts a refund through showRefundSelectionDialog; otherwise the document is
     * cancelled at once. Apart from this first dialog, the work uses Tpv.activity and Tpv.delegate
     * rather than the arguments.
     */
    public static void processConfirmAnulateExistingDocument(Activity activity,AsyncResponse response,String returnString) {
        Log.d(TAG,"getVeriFactuDocumentExist Confirm: ");

        try {
            JSONObject jObject = new JSONObject(returnString);
            if (jObject.has("error")) {
                if (!jObject.getBoolean("error")) {
                    Log.d(TAG,"getVeriFactuDocumentExist EXISTE: ");
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle);
                    LayoutInflater inflater = activity.getLayoutInflater();
                    final View dialogLayout = inflater.inflate(R.layout.dialog_comfirm_anulation, null);

                    alertDialog.setView(dialogLayout);
                    final AlertDialog dialog = alertDialog.create();

                    final TextView textDocument = dialogLayout.findViewById(R.id.textViewDocument);
                    final TextView textTotal = dialogLayout.findViewById(R.id.textViewDocumentTotal);
                    final TextView textDate = dialogLayout.findViewById(R.id.textViewDocumentIso);
                    final TextView textNeedToRefund = dialogLayout.findViewById(R.id.textViewRefundPayment);
                    final Button btnConfirm = dialogLayout.findViewById(R.id.buttonConfirm);
                    final Button btnCancel = dialogLayout.findViewById(R.id.ButtonCancel);


                    textDocument.setText(jObject.getString("documentName"));
                    textTotal.setText(jObject.getString("originVeriFactuTotal"));
                    textDate.setText(jObject.getString("originVeriFactuIsoDate"));
                    // The refund amount line is blank when the reply carries no payment to return.
                    if (jObject.has("need_payment")) {
                       textNeedToRefund.setText(jObject.getString("need_payment"));
                    }else {
                        textNeedToRefund.setText("");
                    }
                    btnCancel.setVisibility(View.VISIBLE);
                    btnConfirm.setVisibility(View.VISIBLE);


                    btnCancel.setOnClickListener(v -> {
                        dialog.dismiss();
                    });

                    btnConfirm.setOnClickListener(v -> {
                        try {
                            if (jObject.has("need_payment")) {
                                // The same value is read as text for the label but as a double
                                // here, so a non-numeric "need_payment" throws when the user
                                // confirms.
                                Tpv.mi_visor.Cadena_Visor(Tpv.activity.getResources().getString(R.string.devolucion_tarjeta_necesaria), String.valueOf(jObject.getDouble("need_payment")));
                                Log.d(TAG, "getVeriFactuDocumentExist EXISTE:  detectado pago a devolver");
                                Tpv.Iniciar_Visor_Hora_Activar(false);

                                GlobalProcess.showRefundSelectionDialog(Tpv.activity,
                                        jObject.getString("documentName"),
                                        jObject.getDouble("need_payment"),
                                        jObject.getString("veriFactuTotal"),
                                        jObject.getString("veriFactuTotalQuote"));
                            } else {
                                // The empty card-authorisation string marks a cancellation with no
                                // refund payment.
                                GlobalProcess.processAnulateExistingDocument(Tpv.activity,Tpv.delegate, jObject.getString("documentName"),"",jObject.getString("veriFactuTotal"),jObject.getString("veriFactuTotalQuote"));
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        // If reading the reply throws, the RuntimeException leaves before this
                        // line and the dialog stays open.
                        dialog.dismiss();
                    });
                    dialog.show();
                } else { // no existe el documento
                    if (jObject.has("description")) {
                        DialogFunctions.InfoDialog(Tpv.activity, Tpv.activity.getResources().getString(R.string.error_anulando_documento_title), jObject.getString("description"));
                    } else {
                        DialogFunctions.InfoDialog(Tpv.activity, Tpv.activity.getResources().getString(R.string.error_anulando_documento_title), Tpv.activity.getResources().getString(R.string.error_anulando_documento_not_found_description));
                    }
                    Log.d(TAG, "getVeriFactuDocumentExist NO EXISTE: ");
                }
            }
        }catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Log.d(TAG, "configureAndActivateCardPaymentCGP");
    }


    /**
     * Issues a new VeriFactu document that cancels documentNumber. It gives it a random UUID, the
     * current dates, the next document number and a hash computed from its type, name, dates,
     * total and quota. The new hash, name and date become the stored "last" values and are saved
     * before the request is queued, so the chain advances whatever the server answers. It then
     * sends "cancelVeriFactuDocument" with the current sale's payments and clears the sale.
     */
    public static void processAnulateExistingDocument(Activity activity,AsyncResponse response,String documentNumber,String JsonPaymentTarjetaAut,String total, String totalQuote){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        JSONObject send_json = new JSONObject();

        try {
            String veriFactuDate = Globals.getFormattedDate();
            // The year is written into Globals as a side effect, so later document names use it.
            Globals.veriFactuDocumentYear = Globals.getFormattedYear();

            String veriFactuIsoDate = Globals.getFormattedISODate();
            String veriFactuDocAsUniqueID = UUID.randomUUID().toString();

            send_json.put("localDateTime", Globals.getLocalDateTime());
            send_json.put("utcDateTime", Globals.getUtcDateTime());
            send_json.put("uniqueID", veriFactuDocAsUniqueID);

            send_json.put("veriFactuYear", Globals.veriFactuDocumentYear);
            send_json.put("veriFactuDocumentSerial", Globals.veriFactuDocumentSerial);

            send_json.put("veriFactuDate", veriFactuDate);
            send_json.put("veriFactuNif", Globals.veriFactuNif);
            send_json.put("veriFactuIsoDate", veriFactuIsoDate);

            // Envio de datos al server
            String veriFactuActualDocument = Globals.getVeriFactuDocumentNumberComplete();

            send_json.put("veriFactuDocumentNumber", Globals.getVeriFactuDocumentNumber(mSharedPreferences,true));
            send_json.put("veriFactuDocumentName", veriFactuActualDocument);
            // At this point veriFactuLastHash still holds the previous document's hash; it is
            // replaced with the new one only after this put.
            send_json.put("veriFactuLastHash", Globals.veriFactuLastHash);

            send_json.put("veriFactuTotalQuote", totalQuote);
            send_json.put("veriFactuTotal", total);

            String veriFactuDocumentType = "F2";
            // The type is "F1" when the selected customer has a tax ID and "F2" otherwise.
            // Tpv.selectedCustomr and its NIF must be non-null.
            if (!Tpv.selectedCustomr.getCustomerNifCif().equals("")) { // Si tiene nif se genera f1
                veriFactuDocumentType = "F1";
            }

            String veriFactuHash = Globals.getVeriFactuHash(
                    veriFactuDocumentType,
                    veriFactuActualDocument,
                    veriFactuDate,
                    veriFactuIsoDate,
                    total,
                    totalQuote);

            send_json.put("veriFactuDocumentType", veriFactuDocumentType);
            send_json.put("veriFactuHash", veriFactuHash);

            Globals.veriFactuLastHash = veriFactuHash;
            Globals.veriFactuLastDoc = veriFactuActualDocument;
            Globals.veriFactuLastDocDate = veriFactuDate;
            Globals.savePreferences(mSharedPreferences);

            send_json.put("functionName", "cancelVeriFactuDocument");
            send_json.put("JsonPaymentTarjetaAut", JsonPaymentTarjetaAut);
            // Payments are copied from Tpv.currentSell before initializeSell runs below; swapping
            // the order would send an empty payment list.
            send_json.put("fdp",Tpv.currentSell.getSellJsonArray(false));
            send_json.put("fdp_pagado",Tpv.currentSell.getTotal_Pagado());
            send_json.put("documentName", documentNumber);

            GlobalProcess.sendAsyncUrlDataToCloud(
                    activity,
                    response,
                    Globals.serverUrl + Globals.serverApiProcessTpvFunction,
                    send_json,
                    "cancelVeriFactuDocument",
                    activity.getResources().getString(R.string.sincronizingData) + " " + String.valueOf(Globals.lineas_enviadas),
                    Globals.android_virtuapos_string, true, true);


            // Inicializar el resto de datos
            Tpv.currentSell.initializeSell();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void configureAndActivateCardPaymentCGPold(Activity activity,AsyncResponse response) {
        Log.d(TAG, "configureAndActivateCardPaymentCGP");
    }

    /**
     * Behind the configuration password, shows a dialog for the card app's merchant ID, terminal
     * ID and activation code, prefilled from saved preferences. The status icon and buttons depend
     * on whether the external card app's package is installed and enabled. Register requires all
     * three fields, saves them, and starts registration through SoftposAppLoader.
     */
    public static void configureAndActivateCardPaymentCGP(Activity activity1) {
        Log.d(TAG, "configureAndActivateCardPaymentCGP");
        GlobalProcess.requestPasswordAndExecute(activity1, () -> {
            Log.d(TAG, "configureAndActivateCardPaymentCGP EXECUTE");

            SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity1);
            Globals.loadPreferences((mSharedPreferences));

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity1, R.style.CustomDialogStyle);
            LayoutInflater inflater = activity1.getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialog_config_cgp, null);
            alertDialog.setView(dialogLayout);

            AlertDialog dialog = alertDialog.create();

            ImageView appStatusIcon = dialogLayout.findViewById(R.id.app_status_icon);
            EditText charge_id = dialogLayout.findViewById(R.id.input_merchant_id);
            EditText term_id = dialogLayout.findViewById(R.id.input_terminal_id);
            EditText act_id = dialogLayout.findViewById(R.id.input_activation_code);
            Button btnRegister = dialogLayout.findViewById(R.id.btn_register);
            Button btnInstall = dialogLayout.findViewById(R.id.buttonInstall);

            charge_id.setText(Globals.CGP_merchantId);
            term_id.setText(Globals.CGP_terminalId);
            act_id.setText(Globals.CGP_activationCode);

            // Both buttons start visible and are then narrowed. Install hides once the app is
            // present, and register hides while it is missing.
            btnInstall.setVisibility(View.VISIBLE);
            btnRegister.setVisibility(View.VISIBLE);

            if (isAppInstalled(activity1.getApplicationContext(), "com.comercia.app")) {
                btnInstall.setVisibility(View.GONE);
                btnRegister.setVisibility(View.VISIBLE);

                if (isAppEnabled(activity1.getApplicationContext(), "com.comercia.app")) {
                    appStatusIcon.setImageResource(R.drawable.ic_app_checked); // Instalado y habilitado
                } else {
                    appStatusIcon.setImageResource(R.drawable.ic_app_installed); // Instalado pero deshabilitado
                }
            } else {
                btnRegister.setVisibility(View.GONE);
                appStatusIcon.setImageResource(R.drawable.ic_app_not_installed); // No instalado
            }

            btnInstall.setOnClickListener(v -> {
                installAppFromMarket(activity1, "com.comercia.app");
            });

            btnRegister.setOnClickListener(v -> {
                String merchantId = charge_id.getText().toString().trim();
                String terminalId = term_id.getText().toString().trim();
                String activationCode = act_id.getText().toString().trim();

                boolean hasErrors = false;
                // Each empty field is flagged separately, so all missing fields show their errors
                // together rather than one at a time.
                if (merchantId.isEmpty()) {
                  charge_id.setError("Este campo es obligatorio");
                    hasErrors = true;
                }
                if (terminalId.isEmpty()) {
                    term_id.setError("Este campo es obligatorio");
                    hasErrors = true;
                }
                if (activationCode.isEmpty()) {
                    act_id.setError("Este campo es obligatorio");
                    hasErrors = true;
                }

                if (!hasErrors) {
                    Globals.CGP_merchantId = merchantId;
                    Globals.CGP_terminalId = terminalId;
                    Globals.CGP_activationCode = activationCode;
                    Globals.savePreferences(mSharedPreferences);

                    PaymentDataRequest paymentDataRequest = new PaymentDataRequest();
                    paymentDataRequest.setMerchantId(Globals.CGP_merchantId);
                    paymentDataRequest.setTerminalId(Globals.CGP_terminalId);
                    paymentDataRequest.setActivationCode(Globals.CGP_activationCode);

                    // A fresh loader is stored in Globals before the static getOnlyRegister call.
                    // The dialog closes without waiting for the registration result.
                    Globals.softposAppLoader = new SoftposAppLoader(activity1.getApplicationContext());
                    SoftposAppLoader.getOnlyRegister(paymentDataRequest);
                    dialog.dismiss();
                }
            });

            dialog.show();
        });
    }

    // **1. Verificar si la app está instalada**
    public static boolean isAppInstalled(Context context, String packageName) {
        // The package list is scanned linearly and compared without regard to case. Any package
        // the platform hides from this app counts as not installed.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            if (packageInfo.packageName.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    // **2. Verificar si la app está activada en los ajustes**
    public static boolean isAppEnabled(Context context, String packageName) {
        try {
            // A package that cannot be found makes getApplicationInfo throw, which is caught and
            // reported as not enabled.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            return applicationInfo.enabled;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // **4. Abrir Google Play si la app no está instalada**
    public static void installAppFromMarket(Activity activity,String packageName) {
        Log.d(TAG, "ir a descarga posprinterdriver :");

        // The market URI asks the device store app to show the package's listing. If no app can
        // handle it, startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        activity.startActivity(intent);
    }

    /**
     * Runs onSuccess only after the user enters the configured access key; an empty configured key
     * runs it immediately without a dialog. The comparison is exact and case-sensitive. A wrong
     * entry shows an error and leaves the dialog open for another try. Cancel closes the dialog
     * without ever running onSuccess.
     */
    public static void requestPasswordAndExecute(Activity activity, Runnable onSuccess) {
        Log.d(TAG, "Globals.optClaveAccesoConfig: ***");
        if (Globals.optClaveAccesoConfig.equals("")) {
            onSuccess.run();
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_password_request, null);
        alertDialog.setView(dialogView);
        AlertDialog dialog = alertDialog.create();

        EditText passwordInput = dialogView.findViewById(R.id.input_password);
        ImageButton togglePassword = dialogView.findViewById(R.id.btn_toggle_password);
        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);

        passwordInput.setText("");
        togglePassword.setOnClickListener(new View.OnClickListener() {
            // The flag lives in the listener and starts false, so the first tap reveals the text
            // and the next one hides it again.
            private boolean isPasswordVisible = false;

            @Override
            public void onClick(View v) {
                if (isPasswordVisible) {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    togglePassword.setImageResource(R.drawable.ic_eye_closed);
                } else {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    togglePassword.setImageResource(R.drawable.ic_eye_open);
                }
                // Changing the input type moves the cursor, so it is placed back at the end of the
                // typed text.
                passwordInput.setSelection(passwordInput.getText().length());
                isPasswordVisible = !isPasswordVisible;
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String enteredPassword = passwordInput.getText().toString();
                String correctPassword = Globals.optClaveAccesoConfig;
                if (correctPassword.equals(enteredPassword)) {
                    dialog.dismiss();
                    onSuccess.run();
                } else {
                    DialogFunctions.InfoDialog(activity, "Error", "Contraseña incorrecta");
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the payment methods and starts the chosen one. The list is copied from
     * Tpv.listPaymentMethods so the adapter and the click handler index the same snapshot. Two
     * function names have their own direct card handlers; every other name is passed to
     * Tpv.pulsado_forma_de_pago.
     */
    public static void showPaymentSelectionDialog(Activity activity1) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity1, R.style.CustomDialogStyle);
        LayoutInflater inflater = activity1.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_payment_selection, null);
        alertDialog.setView(dialogView);
        AlertDialog dialog = alertDialog.create();

        ListView listView = dialogView.findViewById(R.id.list_payment_options);
        List<PaymentMethod> paymentMethods = new ArrayList<>(Tpv.listPaymentMethods);
        PaymentMethodAdapter adapter = new PaymentMethodAdapter(activity1, paymentMethods);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            PaymentMethod selectedMethod = paymentMethods.get(position);
            if (selectedMethod.getFunctionName().equals("creditCardCGPSmartphoneTPV"))
                Tpv.pulsado_pago_directo_CGPSmartphoneTPV();
            else
            if (selectedMethod.getFunctionName().equals("creditCardBralatoPayment"))
                Tpv.pulsado_pago_directo_datafono_visa_blattapayment();
            else
            Tpv.pulsado_forma_de_pago(selectedMethod.getFunctionName().toString());
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Same list as showPaymentSelectionDialog, but for refunds. The document, amount, total and
     * quota are stored in Globals before the dialog appears so the refund handlers can read them
     * after a method is picked. Methods other than the two card ones go to the ordinary payment
     * handler. documentToRefundTotal is unboxed when compared, so it must not be null.
     */
    public static void showRefundSelectionDialog(Activity activity1,
                                                 String documentToRefund,
                                                 Double documentToRefundTotal,
                                                 String documentToRefundveriFactuTotal,
                                                 String documentToRefundveriFactuTotalQuote) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity1, R.style.CustomDialogStyle);
        LayoutInflater inflater = activity1.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_payment_selection, null);
        alertDialog.setView(dialogView);
        AlertDialog dialog = alertDialog.create();

        ListView listView = dialogView.findViewById(R.id.list_payment_options);
        List<PaymentMethod> paymentMethods = new ArrayList<>(Tpv.listPaymentMethods);
        PaymentMethodAdapter adapter = new PaymentMethodAdapter(activity1, paymentMethods);

        listView.setAdapter(adapter);

        Globals.refundAmount = documentToRefundTotal;
        Globals.documentToRefund = documentToRefund;
        Globals.documentToRefundveriFactuTotal = documentToRefundveriFactuTotal;
        Globals.documentToRefundveriFactuTotalQuote = documentToRefundveriFactuTotalQuote;

        listView.setOnItemClickListener((parent, view, position, id) -> {
            PaymentMethod selectedMethod = paymentMethods.get(position);
            if (selectedMethod.getFunctionName().equals("creditCardCGPSmartphoneTPV")) {
                // A positive amount is prefilled on the visor and the state is set to ask for the
                // refund amount. A zero amount skips both and starts the card refund directly.
                if (documentToRefundTotal > 0) {
                    Tpv.mi_visor.setCurrentVisorTextValue1(String.valueOf(documentToRefundTotal));
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.enmAskAmountToRefund;
                }
                Tpv.pulsado_pago_directo_CGPSmartphoneTPVRefund();
            } else
            if (selectedMethod.getFunctionName().equals("creditCardBralatoPayment"))
                Tpv.pulsado_devolucion_directo_datafono_visa_blattapayment();
        else
            Tpv.pulsado_forma_de_pago(selectedMethod.getFunctionName().toString());
            dialog.dismiss();
        });
        dialog.show();
     }

     /**
      * Hub dialog for the four settings screens. Only the TPV settings button closes the dialog
      * before opening its screen; the other three leave it open beneath the new screen.
      */
     public static void showConfigurationDialog(Activity activity1){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity1, R.style.CustomDialogStyle);
        LayoutInflater inflater = activity1.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_main_config, null);
        alertDialog.setView(dialogView);
        AlertDialog dialog = alertDialog.create();

        Button btnConfigTPV = dialogView.findViewById(R.id.buttonConfgiTpv);
        Button btnConfigScreen = dialogView.findViewById(R.id.buttonConfigScreen);
        Button btnConfigWork = dialogView.findViewById(R.id.buttonConfigWorking);
        Button btnConfigSecurity = dialogView.findViewById(R.id.buttonConfigSecurity);

        btnConfigTPV.setOnClickListener(v -> {
            dialog.dismiss();
            Intent intent = new Intent(activity1, SettingGlobalActivity.class);
            activity1.startActivity(intent);
        });

        btnConfigScreen.setOnClickListener(v -> {
            Intent intent = new Intent(activity1, SettingScreenActivity.class);
            activity1.startActivity(intent);
        });

        btnConfigWork.setOnClickListener(v -> {
            Intent intent = new Intent(activity1, SettingWorkingActivity.class);
            activity1.startActivity(intent);
        });

        btnConfigSecurity.setOnClickListener(v -> {
            Intent intent = new Intent(activity1, SettingSecurityActivity.class);
            activity1.startActivity(intent);
        });
        dialog.show();

     }

     /**
      * Converts printer-markup lines into an HTML page for on-screen display. For each line, it
      * turns every "$qr-…$" tag into an embedded PNG, picks a CSS class from the first font tag
      * found, strips the remaining "$word$" tags and "·digits·" markers, and wraps what is left in
      * a paragraph. For example, "$letrap$Total: 12.50$enter$" becomes a "small" paragraph
      * containing "Total: 12.50".
      */
     public static String generateHtmlToPrint(String[] data) {
        StringBuilder htmlContent = new StringBuilder();

        // Cabecera HTML con estilos CSS
        htmlContent.append("<html>")
                .append("<head>")
                .append("<style>")
                .append("body { font-family: 'Courier New', Courier, monospace; white-space: pre; }")
                .append(".small { font-size: 14px; line-height: 14px; max-width: 42ch; }") // Letra normal 42 chars
                .append(".small-double { font-size: 14px; line-height: 28px; max-width: 42ch; }") // Letra ph 42 chars
                .append(".small-bold { font-size: 14px; font-weight: bold; max-width: 21ch; }") // Letra pw 21 chars
                .append(".small-bold-double { font-size: 14px; font-weight: bold; line-height: 28px; max-width: 21ch; }") // Letra phw 21 chars
                .append(".medium { font-size: 18px; line-height: 18px; max-width: 32ch; }") // Letra g 32 chars
                .append(".medium-double { font-size: 18px; line-height: 36px; max-width: 32ch; }") // Letra gh 32 chars
                .append(".medium-bold { font-size: 18px; font-weight: bold; max-width: 16ch; }") // Letra gw 16 chars
                .append(".medium-bold-double { font-size: 18px; font-weight: bold; line-height: 36px; max-width: 16ch; }") // Letra ghw 16 chars
                .append(".medium-underline { font-size: 18px; text-decoration: underline; max-width: 32ch; }") // Letra gu 32 chars
                .append(".medium-double-underline { font-size: 18px; text-decoration: underline; line-height: 36px; max-width: 32ch; }") // Letra guh 32 chars
                .append(".medium-bold-underline { font-size: 18px; font-weight: bold; text-decoration: underline; max-width: 16ch; }") // Letra guw 16 chars
                .append(".medium-bold-double-underline { font-size: 18px; font-weight: bold; text-decoration: underline; line-height: 36px; max-width: 16ch; }") // Letra guhw 16 chars
                .append(".qr { text-align: center; margin: 10px 0; }")
                .append("</style>")
                .append("</head>")
                .append("<body>");

        // Tags para formateo
        Map<String, String> tagMap = new HashMap<>();
        // The keys include both dollar signs, so "$letrag$" does not match inside "$letragh$".
        // HashMap iteration order is not defined, so when a line holds two different font tags,
        // either one may win.
        tagMap.put("$letrap$", "small");
        tagMap.put("$letraph$", "small-double");
        tagMap.put("$letrapw$", "small-bold");
        tagMap.put("$letraphw$", "small-bold-double");
        tagMap.put("$letrapu$", "small-underline");
        tagMap.put("$letrapuh$", "small-double-underline");
        tagMap.put("$letrapuw$", "small-bold-underline");
        tagMap.put("$letrapuhw$", "small-bold-double-underline");
        tagMap.put("$letrag$", "medium");
        tagMap.put("$letragh$", "medium-double");
        tagMap.put("$letragw$", "medium-bold");
        tagMap.put("$letraghw$", "medium-bold-double");
        tagMap.put("$letragu$", "medium-underline");
        tagMap.put("$letraguh$", "medium-double-underline");
        tagMap.put("$letraguw$", "medium-bold-underline");
        tagMap.put("$letraguhw$", "medium-bold-double-underline");

        // A null entry in data throws on its first use, so every element must be non-null.
        for (String line : data) {
            Log.d(TAG, "show lineData original:"+ line.toString());
            // Verificar si hay datos QR
            Pattern qrPattern = Pattern.compile("\\$qr(?:-\\d+)*-([^$]+)\\$?");
            Matcher qrMatcher = qrPattern.matcher(line);

            // The matcher keeps scanning the original line, so several QR tags on one line each
            // produce an image, even though the first match already strips all of them from line.
            while (qrMatcher.find()) {
                String qrData = generateQRBase64(qrMatcher.group(1));
                // If encoding fails, the tag stays in the line; because it contains dashes, the
                // tag-stripping pattern below does not remove it and its text appears in the
                // paragraph.
                if (!qrData.isEmpty()) {
                    htmlContent.append("<div class='qr'><img src='")
                            .append(qrData)
                            .append("' width='150' height='150'/></div>");
                    // Eliminar QR de la línea
                    line = line.replaceAll("\\$qr(?:-\\d+)*-([^$]+)\\$?", "").trim();
                }
            }

            // Determinar estilo en función del tag
            String tag = "small";
            for (Map.Entry<String, String> entry : tagMap.entrySet()) {
                if (line.contains(entry.getKey())) {
                    tag = entry.getValue();
                    break;
                }
            }
            // Agregar texto al contenido HTML
            // Limpiar la línea de tags y retornos de carro·X·
            String cleanedLine = line.replaceAll("\\$[a-zA-Z0-9]+\\$", "").replaceAll("·[0-9]+·", "");

            Log.d(TAG, "show lineData :"+ line.toString());
            // Lines that held only tags or QR codes add no empty paragraph.
            if (!cleanedLine.isEmpty()) {
                htmlContent.append("<p class='").append(tag).append("'>")
                        .append(cleanedLine)
                        .append("</p>");
            }

            Log.d(TAG, "show html :"+ htmlContent.toString());
        }

        // Fin del HTML
        htmlContent.append("</body></html>");

        return htmlContent.toString();
    }

    // Helper para generar el QR como Base64
    public static String generateQRBase64(String qrData) {
        try {
            com.journeyapps.barcodescanner.BarcodeEncoder barcodeEncoder = new com.journeyapps.barcodescanner.BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(barcodeEncoder.encode(qrData, com.google.zxing.BarcodeFormat.QR_CODE, 150, 150));

            // Convertir Bitmap a Base64
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            return "data:image/png;base64," + Base64.encodeToString(byteArray, Base64.NO_WRAP);
        } catch (com.google.zxing.WriterException e) {
            e.printStackTrace();
        }
        return "";
    }

     /**
      * The document name is appended straight after the period with no space.
      */
     public static void showLastDocument(Activity activity) {
             DialogFunctions.InfoDialog(activity, "Documento", "Documento finalizado." + Globals.getVeriFactuDocumentNumberComplete());
     }

     /**
      * Checks the licence expiry and returns true only when it has passed. An expired licence
      * shows a dialog with no callback, so ondismiss never runs. Within 20 days (0 to 19
      * remaining) a warning is shown and ondismiss runs when it closes. Otherwise ondismiss runs
      * at once. For example, 5 days left shows the warning, and -1 returns true.
      */
     public static boolean showIfExpired(Activity activity,Runnable ondismiss){
        boolean expired = false;
         int days = Globals.daysUntil(Globals.expireDate);

         if (days < 0){
             expired = true;
         }
         if (days < 0) {
             DialogFunctions.InfoDialogWithCallback(
                     activity,"Caducidad próxima",
                     "La licencia caducó el " + Globals.expireDate,
                     expired ? null: ondismiss);
         } else if (days < 20) {
             // In this branch expired is always false, so ondismiss is always passed on.
             DialogFunctions.InfoDialogWithCallback(
                     activity,"Caducidad próxima",
                     "La licencia caduca el " + Globals.expireDate + " en " + days + " días.",
                     expired ? null: ondismiss);
         }else {
             if (ondismiss != null) {
                 ondismiss.run();
             }
         }


         return expired;
     }

    /**
     * Copies the VeriFactu identity fields that are present in jsonData into Globals; absent keys
     * keep their current values. The two flags are copied as booleans, and every text field is
     * Base64-decoded with EncodeFunctions. A key that is present but of the wrong type throws a
     * RuntimeException, after the earlier fields have already been applied.
     */
    public static void processJsonVeriFactuObject(JSONObject jsonData){

        try {
            if (jsonData.has("veriFactuActive"))
                Globals.veriFactuActive = (jsonData.getBoolean("veriFactuActive")) ? true : false;

            if (jsonData.has("veriFactuConfirmed"))
                Globals.veriFactuConfirmed = (jsonData.getBoolean("veriFactuConfirmed")) ? true : false;

            if (jsonData.has("veriFactuNif"))
                Globals.veriFactuNif = EncodeFunctions.decodificar_base64(jsonData.getString("veriFactuNif"));

            if (jsonData.has("veriFactuName"))
                Globals.veriFactuName = EncodeFunctions.decodificar_base64(jsonData.getString("veriFactuName"));

            if (jsonData.has("veriFactuLocalName"))
                Globals.veriFactuLocalName = EncodeFunctions.decodificar_base64(jsonData.getString("veriFactuLocalName"));

            if (jsonData.has("veriFactuAddress"))
                Globals.veriFactuAddress = EncodeFunctions.decodificar_base64(jsonData.getString("veriFactuAddress"));

            if (jsonData.has("veriFactuLocality"))
                Globals.veriFactuLocality = EncodeFunctions.decodificar_base64(jsonData.getString("veriFactuLocality"));

            if (jsonData.has("veriFactuZipcode"))
                Globals.veriFactuZipcode = EncodeFunctions.decodificar_base64(jsonData.getString("veriFactuZipcode"));

            if (jsonData.has("veriFactuPhone"))
                Globals.veriFactuPhone = EncodeFunctions.decodificar_base64(jsonData.getString("veriFactuPhone"));

            if (jsonData.has("veriFactuExtra01"))
                Globals.veriFactuExtra01 = EncodeFunctions.decodificar_base64(jsonData.getString("veriFactuExtra01"));

            if (jsonData.has("veriFactuExtra02"))
                Globals.veriFactuExtra02 = EncodeFunctions.decodificar_base64(jsonData.getString("veriFactuExtra02"));

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Prints the server's ticket when the sale reply contains "imprimir". That value is
     * Base64-decoded with Functions.decodificar_base64 and sent to the default printer with the
     * reply's uniqueID, or an empty ID when there is none. A reply without "imprimir" prints
     * nothing, and malformed JSON throws a RuntimeException.
     */
    public static void processJsonSellResponseToPrint(String output ){
        Log.d(TAG,"processJsonSellResponseToPrint"+output);
        try {
            JSONObject jsonDataLog = new JSONObject(output);
            if (jsonDataLog.has("imprimir")) {
                String uniqueID = "";
                if (jsonDataLog.has("uniqueID"))
                    uniqueID = jsonDataLog.getString("uniqueID");

                Tpv.sendAsyncDataToDefaultPrinter(Functions.decodificar_base64(jsonDataLog.getString("imprimir").toString()),uniqueID,false);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
