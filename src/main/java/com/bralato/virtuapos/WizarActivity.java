/*
 * Runs the setup wizard screen. It loads stored settings into Globals, then offers three ways to
 * set up: a demo, a local link to the TPV, and a cloud link. Each is reachable from a button or
 * its text label, and a continue option shows when the device is already configured. Choosing a
 * setup asks for confirmation when Globals.virtuaPosConfigured is true, resets the configuration
 * status counters and starts ConfigToSistemActivity or ConfigToDemoActivity. iconButtons rebuilds
 * visibility and icons from Globals at the end of onCreate, on every resume and on each logo tap.
 * Tapping the logo more than five times reveals an external server panel whose save button writes
 * its fields back to Globals and persists them.
 */
package com.bralato.virtuapos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralato.Globals;

import controles.Tpv;

import functions.colorFunctions;

public class WizarActivity extends Activity {
	public String TAG = "WizardActivity";
	private Activity activity = null;
	public Context context = null;
	private LinearLayout llyContinue = null;
	private LinearLayout llyDemo = null;
	private LinearLayout linearLayoutExternalServerConexion = null;
	private LinearLayout linearLayoutCloudSelection = null;

	private Button btnConfigContinue = null;
	private Button btnConfigDemo = null;
	private Button btnConfigToTpv = null;
	private Button btnConfigToCloud = null;
	private Button btnSaveExternalServer =  null;

	private TextView txtConfigContinue = null;
	private TextView txtDemo = null;
	private TextView txtConfigToTpv = null;
	private TextView txtConfigToCloud = null;

	/**
	 * Counts taps on the logo and is never reset while the activity lives. Taps one to five leave
	 * the server panel hidden; the sixth makes it 6, which is greater than 5, so iconButtons shows
	 * the panel.
	 */
	private int touchCounter = 0;

	private CheckBox checkBoxExternalServer = null;
	private CheckBox checkBoxExternalServerHttps = null;
	private EditText externalServerUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Iniciando");
		// The no-title feature has to be requested before setContentView, which the platform
		// enforces by throwing if the order is reversed.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.pantalla_wizar);

		activity = this;
		checkBoxExternalServer = (CheckBox) findViewById(R.id.checkbox_external_server);
		checkBoxExternalServerHttps = (CheckBox) findViewById(R.id.checkbox_external_server_https);
		externalServerUrl = (EditText) findViewById(R.id.input_external_server_url);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);

		llyContinue = (LinearLayout) findViewById(R.id.lly_continue);
		llyDemo = (LinearLayout) findViewById(R.id.ly_demo);
		linearLayoutExternalServerConexion = (LinearLayout) findViewById(R.id.lly_external_server);
		linearLayoutCloudSelection = (LinearLayout) findViewById(R.id.linearLayoutCloudSelection);

		Log.d(TAG, "oncreate!");
		// This visibility is decided before Globals.loadPreferences runs further down. iconButtons
		// can later force the panel visible but never hides it again.
		if(Globals.cloudSelectionActive)
		{
			Log.d(TAG, "ocreate! ver web");
			linearLayoutCloudSelection.setVisibility(View.VISIBLE);
		}
		else
		{
			Log.d(TAG, "ocreate! ocultar web");
			linearLayoutCloudSelection.setVisibility(View.GONE);
		}

		final Button btnLogoSplash = (Button) findViewById(R.id.btn_logo_virtuapos);
		btnLogoSplash.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				touchCounter += 1;
				// Every tap reloads the three server fields from Globals, so any unsaved edits in
				// them are replaced on the next logo tap.
				checkBoxExternalServer.setChecked(Globals.externalServerActive);
				checkBoxExternalServerHttps.setChecked(Globals.externalServerActiveHttps);
				externalServerUrl.setText(Globals.externalServerUrl);
				iconButtons();
			}
		});

		final Button btnSaveExternalServer = (Button) findViewById(R.id.btn_save_external_server);
		btnSaveExternalServer.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Globals.externalServerActive = checkBoxExternalServer.isChecked();
				Globals.externalServerActiveHttps = checkBoxExternalServerHttps.isChecked();
				// String.valueOf turns the Editable into its plain text, which may be empty.
				Globals.externalServerUrl = String.valueOf(externalServerUrl.getText());

				// Persists all Globals settings, not only the three server values just copied.
				Globals.savePreferences(PreferenceManager.getDefaultSharedPreferences(activity));
			}
		});

		//Configurar version demo (btnConfigDemo)
		btnConfigDemo = (Button) findViewById(R.id.btn_demo);
		btnConfigDemo.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button and its label share the same handler, so both paths behave
				// identically; the same pairing is used for cloud, TPV and continue.
				loadConfigDemoVersion();
			}
		});

		txtDemo = (TextView) findViewById(R.id.txt_demo);
		txtDemo.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadConfigDemoVersion();
			}
		});

		//Configurar a la nube (btnConfigToCloud)
		btnConfigToCloud = (Button) findViewById(R.id.btn_config_to_server);
		btnConfigToCloud.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadConfigToCloud();
			}
		});

		txtConfigToCloud = (TextView) findViewById(R.id.txt_config_to_server);
		txtConfigToCloud.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadConfigToCloud();
			}
		});

		//Enlazar con el TPV (btnConfigToTpv)
		btnConfigToTpv = (Button) findViewById(R.id.btn_config_to_tpv);
		btnConfigToTpv.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadConfigToTPV();
			}
		});

		txtConfigToTpv = (TextView) findViewById(R.id.txt_config_to_tpv);
		txtConfigToTpv.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadConfigToTPV();
			}
		});

		//btnConfigContinue
		btnConfigContinue = (Button) findViewById(R.id.btn_config_continue);
		btnConfigContinue.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing the wizard returns to whatever screen started it; no result is set.
				finish();
			}
		});

		txtConfigContinue = (TextView) findViewById(R.id.txt_config_continue);
		txtConfigContinue.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//Cargar configuracion
		Globals.loadPreferences(pref);

		// Runs after the preferences are loaded so that the icons and the continue option reflect
		// the stored state rather than defaults.
		iconButtons();
    }

    private void iconButtons(){//Cambiamos la visibilidad y el icono de fondo de los botones de configuracion
		// The strict greater-than means six taps are needed. Once it is reached, each later call
		// shows the server panel and the cloud selection again.
		if (touchCounter > 5){
			linearLayoutExternalServerConexion.setVisibility(View.VISIBLE);
			linearLayoutCloudSelection.setVisibility(View.VISIBLE);
		}
		else {
			linearLayoutExternalServerConexion.setVisibility(View.GONE);
		}
		// The demo row is hidden on every call whatever the state, but its button and label
		// handlers stay wired.
		llyDemo.setVisibility(View.GONE);

		// Only one check icon is chosen, and demo takes priority over cloud. For example,
		// versionDemo true together with versionCloudConnected true gives the demo check icon and
		// plain TPV and cloud icons.
		if(Globals.virtuaPosConfigured){
			llyContinue.setVisibility(View.VISIBLE);
			if (Globals.versionDemo) {
				btnConfigDemo.setBackgroundResource(R.drawable.ok);
				btnConfigToTpv.setBackgroundResource(R.drawable.intranet_256);
				btnConfigToCloud.setBackgroundResource(R.drawable.internet_256);
			}else if(!Globals.versionCloudConnected){
				btnConfigDemo.setBackgroundResource(R.drawable.reception_256);
				btnConfigToTpv.setBackgroundResource(R.drawable.intranet_check);
				btnConfigToCloud.setBackgroundResource(R.drawable.internet_256);
            } else {
				btnConfigDemo.setBackgroundResource(R.drawable.reception_256);
				btnConfigToTpv.setBackgroundResource(R.drawable.intranet_256);
				btnConfigToCloud.setBackgroundResource(R.drawable.internet_check);
            }
		}else{
			// With nothing configured there is no continue option, so the user must pick one of
			// the setup paths.
			llyContinue.setVisibility(View.GONE);
		}
    }

    protected void initConfigVars() {//Reseteamos las variables de estado de la configuracion
    	// Sets the five step counters of the configuration flow to 0 so a new run does not see
    	// results from an earlier one.
    	Globals.configWifiStatus = 0;
    	Globals.configDbStatus = 0;
    	Globals.configConnectToSystem = 0;
    	Globals.configLinkDevice = 0;
    	Globals.configSincroData = 0;
    }

	protected void loadConfigToCloud(){//Iniciar configuracion a la nube
		// When a configuration already exists, the user must confirm first. Only the positive
		// button starts the flow; the negative button and dismissal leave everything unchanged.
		if (Globals.virtuaPosConfigured) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							initConfigVars();
							Intent i = new Intent(activity, com.bralato.virtuapos.ConfigToSistemActivity.class);
							// The extra is set to true here, while the TPV path passes false after
							// confirmation and no extra at all on its direct start.
							i.putExtra("cloud_connection", true);
							startActivity(i);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							//No button clicked
							break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(getResources().getString(R.string.wizardConfigExist));
			// The icon is built with resources from the static Tpv.activity rather than this
			// activity, so that reference must be set when the dialog is shown.
			builder.setIcon(colorFunctions.getIconsWithSize(Tpv.activity.getResources(),R.drawable.intranet_256,128,128));
			builder.setTitle(getResources().getString(R.string.wizardStartCloudConfig));
			builder.setPositiveButton(getResources().getString(R.string.tpv_texto_si), dialogClickListener);
			builder.setNegativeButton(getResources().getString(R.string.textCancel), dialogClickListener);
			builder.show();
		}else{
			Intent i=new Intent(activity, com.bralato.virtuapos.ConfigToSistemActivity.class);
			i.putExtra("cloud_connection", true);
			// Here the counters are reset after the intent is built but before the start, so the
			// order still guarantees clean counters for the new activity.
			initConfigVars();
			startActivity(i);
		}
	}

	protected void loadConfigToTPV(){//iniciar configuracion al TPV
		if (Globals.virtuaPosConfigured) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							initConfigVars();
							Intent i = new Intent(activity, com.bralato.virtuapos.ConfigToSistemActivity.class);
							// false marks the local link in the same extra the cloud path sets to
							// true.
							i.putExtra("cloud_connection", false);
							startActivity(i);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							//No button clicked
							break;
					}
				}
			};



			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(getResources().getString(R.string.wizardConfigExist));
			builder.setIcon(colorFunctions.getIconsWithSize(Tpv.activity.getResources(),R.drawable.intranet_256,128,128));
			builder.setTitle(getResources().getString(R.string.wizardStartLocalConfig));
			builder.setPositiveButton(getResources().getString(R.string.tpv_texto_si), dialogClickListener);
			builder.setNegativeButton(getResources().getString(R.string.textCancel), dialogClickListener);
			builder.show();
		}else{
			// This direct start puts no cloud_connection extra on the intent, unlike the confirmed
			// path above, which passes false.
			Intent i=new Intent(activity, com.bralato.virtuapos.ConfigToSistemActivity.class);
			initConfigVars();
			startActivity(i);
		}
	}

	protected void loadConfigDemoVersion() {//Iniciar configuracion de la version demo
		if (Globals.virtuaPosConfigured) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Resets the counters only on the confirmed path; the direct demo
							// start below starts the demo activity without calling initConfigVars.
							initConfigVars();
							Intent i = new Intent(activity, com.bralato.virtuapos.ConfigToDemoActivity.class);
							startActivity(i);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							//No button clicked
							break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// Unlike the other two dialogs, this one uses literal text instead of string
			// resources, so it is not translated with the rest of the app.
			builder.setMessage("Ya esta configurado el equipo ¿Desea configurar la demostración?");
			builder.setIcon(colorFunctions.getIconsWithSize(Tpv.activity.getResources(),R.drawable.reception_256,128,128));
			builder.setTitle("Configurar enlace local");
			builder.setPositiveButton("Sí", dialogClickListener);
			builder.setNegativeButton("Cancelar", dialogClickListener);
			builder.show();
		}else{
			Intent i = new Intent(activity, com.bralato.virtuapos.ConfigToDemoActivity.class);
			startActivity(i);
		}

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recomputes the icons on return from a configuration activity, since those flows can
		// change the Globals flags that decide which option is checked.
		iconButtons();
	}
}
