/*
 * Shows and changes the card payment options for NFC, CGP and Dojo. It keeps no state of its own,
 * and all flags live in Globals and are saved through the shared preferences. The Dojo option is
 * switched on or off through a yes/no dialog. The NFC option takes an email and phone in a dialog,
 * saves them, and posts them to the cloud. That reply comes back through processFinish and marks
 * NFC active when the returned JSON says "activate". Each time the screen resumes it refreshes the
 * indicators, and when the POS is configured and connected to the cloud it first asks for the
 * current expiry version.
 */
package pos.bralato.virtuapos;

import DorroRex.AsyncResponse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;

import controles.TouchBrandAppearance;

import functions.DialogFunctions;
import functions.Functions;

import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLocaleManager;
import pos.bralato.AppLog;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import pos.bralato.Prefs;

public class ConfigPaymentsActivity extends Activity implements AsyncResponse {

    private SharedPreferences sharedPrefs = null;
    public String TAG = "ConfigPaymentActivity";
    private Activity activity = null;
    private AsyncResponse delegate = null;
    private Button buttonConfigNfc = null;
    private Button buttonConfigCgp = null;
    private TextView textConfigCGP = null;
    private Button buttonConfigNfcActivated = null;
    private Button buttonConfigCgpActivated = null;
    private Button buttonConfigDojoActivated = null;
    private LinearLayout linearLayoutConfigDojo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In the Dojo build this screen closes before any layout is set, and the return keeps the
        // rest of setup from running.
        if (Globals.isAutonoposDojoBuild()) {
            finish();
            return;
        }

        AppLog.d(TAG, "Iniciando");
        // The title feature and full-screen flag are set before the content view, because Android
        // requires window features to be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        AppLocaleManager.setContentView(this, R.layout.screen_config_payment);
        TouchBrandAppearance.apply(this);

        // The activity and delegate fields are kept for listeners and async calls. The delegate is
        // this activity, so cloud replies land in processFinish.
        activity = this;
        delegate = this;

        sharedPrefs = Prefs.get(activity);
        // Globals is loaded from stored preferences before onResume reads the activation flags.
        Globals.loadPreferences(sharedPrefs);

        linearLayoutConfigDojo = (LinearLayout) findViewById(R.id.linearLayoutConfigDojo);
        //BOTONES CLICK
        View.OnClickListener listenerClickBotonBack = new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            };
        };

        // Configuración de la interfaz

        Button buttonBack = (Button) findViewById(R.id.buttonBack);
        TextView txt_config_functions = (TextView) findViewById(R.id.txt_config_functions);
        View layoutButtonBack = findViewById(R.id.layoutButtonBack);

        buttonBack.setOnClickListener(listenerClickBotonBack);
        txt_config_functions.setOnClickListener(listenerClickBotonBack);
        layoutButtonBack.setOnClickListener(listenerClickBotonBack);

        Button buttonConfigDojo = (Button) findViewById(R.id.buttonConfigDojo);
        buttonConfigDojo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Activate_dojo_pay();

            };
        });

        buttonConfigNfc = (Button) findViewById(R.id.buttonConfigNfc);
        buttonConfigNfc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Activate_nfc_pay();

            };
        });

        buttonConfigCgp = (Button) findViewById(R.id.buttonConfigCGP);
        buttonConfigCgp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
		        // The CGP setup and activation flow is handed entirely to GlobalProcess, and this
		        // screen only reflects the result when it next refreshes.
		        GlobalProcess.configureAndActivateCardPaymentCGP(activity);
            }
        });

        textConfigCGP = (TextView) findViewById(R.id.textConfigCGP);

        buttonConfigNfcActivated = (Button) findViewById(R.id.buttonConfigNfcActived);
        buttonConfigCgpActivated = (Button) findViewById(R.id.buttonConfigCgpActived);
        buttonConfigDojoActivated = (Button) findViewById(R.id.buttonConfigDojoActived);

        //opciones
        TextView textConfigNFC = (TextView) findViewById(R.id.textConfigNFC);
        // Tapping the NFC label opens the same dialog as the NFC button.
        textConfigNFC.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Activate_nfc_pay();

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.d(TAG,"onDestroy OK");
    }

    protected void onResume() {
        super.onResume();

        // The expiry check is only requested when the POS is configured and connected to the
        // cloud. Its reply goes to processFinish, which reacts only to "nfc_config".
        if (Globals.virtuaPosConfigured && Globals.versionCloudConnected) {
            GlobalProcess.getCurrentExpireVersion(activity,delegate);
        }

        showStatus();
    }

    private void showStatus() {
        Functions.isPackageExisted(activity, "com.dojo.taponpocket");

        // The NFC and CGP indicators are only ever set to the ok image here, whereas the Dojo
        // indicator switches between ok and cancel.
        if (Globals.nfc_actived) buttonConfigNfcActivated.setBackgroundResource(R.drawable.ok);
        if (Globals.cgp_registered) buttonConfigCgpActivated.setBackgroundResource(R.drawable.ok);
        // A non-empty CGP terminal id shows the merchant and terminal ids and turns off the
        // horizontal screen option.
        if (!Globals.CGP_terminalId.equals("")) {
            Globals.opt_montar_pantalla_horizontal = false;
            textConfigCGP.setText(getString(R.string.payment_terminal_ids_format,
                    Globals.CGP_merchantId,
                    Globals.CGP_terminalId));
        }
        if (Globals.dojoPaymentActive) buttonConfigDojoActivated.setBackgroundResource(R.drawable.ok);
        else buttonConfigDojoActivated.setBackgroundResource(R.drawable.cancelar);

    }

    private void Activate_dojo_pay() {
        // Stored preferences are reloaded first, so the dialog chosen below follows the saved Dojo
        // state rather than a stale in-memory flag.
        Globals.loadPreferences(sharedPrefs);
        
        if (Globals.dojoPaymentActive) {
            // Desactivar el método
            DialogFunctions.askQuestionWithCallback(ConfigPaymentsActivity.this,
                getString(R.string.dojo_pay_title),
                getString(R.string.dojo_pay_deactivate_msg),
                "Sí", "No",
                () -> {
                    // Confirming flips the flag, persists it and redraws the indicators. The null
                    // cancel callback leaves everything unchanged.
                    Globals.dojoPaymentActive = false;
                    Globals.savePreferences(sharedPrefs);
                    showStatus();
                }, null);

        } else {
            // Activar el método
            DialogFunctions.askQuestionWithCallback(ConfigPaymentsActivity.this,
                getString(R.string.dojo_pay_title),
                getString(R.string.dojo_pay_activate_msg),
                getString(R.string.tpv_texto_si),
                getString(R.string.tpv_texto_no),
                () -> {
                    Globals.dojoPaymentActive = true;
                    Globals.savePreferences(sharedPrefs);
                    showStatus();
                }, null);
        }
    } 

    private void Activate_nfc_pay(){
        // This local preferences object is the one the OK handler saves to, and the fields are
        // prefilled from Globals just after it is loaded.
        final SharedPreferences sharedPrefs = Prefs.get(activity);
        Globals.loadPreferences(sharedPrefs);

        final AlertDialog.Builder mensaje = new AlertDialog.Builder(activity, R.style.CustomDialogStyle);
        LayoutInflater li = getLayoutInflater();
        View layout = li.inflate(R.layout.nfc_config, null);
        mensaje.setView(layout);

        final EditText mensaje_nfc_input_mail  = (EditText) layout.findViewById(R.id.nfc_input_mail);
        final EditText mensaje_nfc_input_phone = (EditText) layout.findViewById(R.id.nfc_input_phone);

            mensaje_nfc_input_mail.setText(Globals.preferencias_payment_email_string);
            mensaje_nfc_input_phone.setText(Globals.preferencias_payment_phone_string);

            final AlertDialog mesavis = mensaje.create();

            Button btn_config_nfc_cancel = (Button) layout.findViewById(R.id.btn_nfc_config_cancel);
            Button btn_config_nfc_ok = (Button) layout.findViewById(R.id.btn_nfc_config_ok);

            btn_config_nfc_cancel.setOnClickListener(v -> mesavis.dismiss());

            // The email and phone are saved even before the cloud call, so they persist whether or
            // not activation succeeds.
            btn_config_nfc_ok.setOnClickListener(v -> {
                Editable preferencias_input_mail_editable = mensaje_nfc_input_mail.getText();
                Editable preferencias_input_phone_editable = mensaje_nfc_input_phone.getText();
                Globals.preferencias_payment_email_string = String.valueOf(preferencias_input_mail_editable);
                Globals.preferencias_payment_phone_string = String.valueOf(preferencias_input_phone_editable);
                Globals.savePreferences(sharedPrefs);
                mesavis.dismiss();
                // The dialog is dismissed before the request is sent. The result only shows once
                // processFinish runs.
                send_nfc_config();
            });

        DialogFunctions.showStyledDialog(mesavis);

        }


    @Override
    public void processFinish(String output, Boolean processOk, String messageReturned) {
        AppLog.d(TAG,"processFinish:" + output + " processOk=" + processOk);
        // Only a successful "nfc_config" reply is handled. Any other output, or a failed call, is
        // ignored here.
        if (output.equals("nfc_config") && processOk) {
            try {
                // NFC is marked active and saved only when the reply JSON has "activate" true. An
                // unparseable reply is printed, and the indicators are still refreshed.
                if (new JSONObject(messageReturned).getBoolean("activate")) {
                    Globals.nfc_actived = true;
                    Globals.savePreferences(sharedPrefs);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showStatus();
        }
    }

    /**
     * Builds the NFC payload from the function name, the sync version, the phone and the email,
     * plus whatever Globals.addDataToSend adds, and sends it to the NFC activation path. The reply
     * reaches processFinish as "nfc_config".
     */
    private void send_nfc_config() {
        AppLog.d(TAG,"send_nfc_config");
        JSONObject json_send = new JSONObject();

        try {
            json_send.put("funcion", "nfc_config");
            json_send.put("version", Globals.syncro_version);
            json_send.put("nfc_phone", Globals.preferencias_payment_phone_string);
            json_send.put("nfc_email", Globals.preferencias_payment_email_string);
            json_send = Globals.addDataToSend(json_send);

        } catch (JSONException e) {
            // A JSONException is only printed, and whatever was put in before the failure is still
            // logged and sent below.
            e.printStackTrace();
        }

        AppLog.d(TAG,"json enviado al tpv:" + json_send.toString());
        GlobalProcess.sendAsyncUrlDataToCloud(activity, delegate, Globals.serverUrl + Globals.server_nfc_activate, json_send, "nfc_config", getString(R.string.nfc_activate_call), Globals.android_virtuapos_string, true, true);
    }

}
