/*
 * Runs a staged first-time setup that links this device to a TPV server: network, local database,
 * server address, device link, data sync and function generation. Each stage keeps an int status
 * in Globals, and a one-shot one-second timer calls continuar_configuracion, which works only on
 * the first stage whose status is not -1. Stages start at 0, pass through their own intermediate
 * values, reach 9 on success and then become -1 (done). A status of -2 or lower stops the timer
 * from being re-armed, so the flow waits until processFinish, a dialog or a button sets a new
 * status and restarts the timer. When all six stages are -1 the activity saves preferences and
 * finishes.
 */
package com.bralato.virtuapos;

import Utils.HttpUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import asyncProcess.AsyncCreateDbFromJson;
import asyncProcess.AsyncMountDb;
import asyncProcess.AsyncResponse;
import asyncProcess.AsyncUrlGet;

import com.bralato.Globals;

import controles.Tpv;

import extendFunctions.MathFunctions;

import functions.Functions;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sincronizar.generar_bases_datos;

	/**
	 * Implements AsyncResponse so that every background request started here reports back through
	 * processFinish on this same instance.
	 */
	public class ConfigToTpvActivity extends Activity implements AsyncResponse {
		public static Globals.enm_Proceso_Po_Data Operacion_Pos_Data;
		private static String internalClassName = "ConfigToTpvActivity";
		private static String nombre_interno_clase = "ConfigToTpvActivity";
		private Activity activity = null;
		/**
		 * Set to this in onCreate and handed to every async task, so that their results arrive in
		 * processFinish.
		 */
		private AsyncResponse delegate = null;
		private Handler handler = null;
		private Timer timer;
		private WifiManager wifiManager = null;
		/**
		 * True while a tick is pending, which stops Iniciar_Timer_Config from scheduling a second
		 * one; onDestroy leaves it true so that no new tick is scheduled afterwards.
		 */
		private boolean timer_iniciado = false;
		/**
		 * Shared by wifiConfirmStatus and wifiActivate; it is not reset when a check succeeds,
		 * only when a limit is passed, and then it is set to 1.
		 */
		private int contador_intentos = 0;
		private TextView txt_info = null;
		private Button btn_wifi = null;
		private Button btn_db = null;
		private Button btn_web = null;
		private Button btn_tpv = null;
		private Button btn_act = null;
		private Button btn_fun = null;
		public static EditText txt_codigo_enlace;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Log.d(nombre_interno_clase,"onCreate");
			setContentView(R.layout.config_to_tpv);
			activity = this; // Activity es un Context tb
			delegate = this;
			handler = new Handler();
			// The database is opened before any stage runs, because dataBaseCreateOrUpdate and
			// ProcessSyncroFromTPV use Tpv.clsdbtpv and Tpv.db.
			Log.i(internalClassName, "Montar base de datos->1");
			Tpv.clsdbtpv = new DBTpv(Tpv.activity);
			Tpv.db = Tpv.clsdbtpv.getDataBase();
			// Puts the app in local-TPV mode, not cloud or demo, and saves this before the stages
			// start; the final step saves the same values again.
			Globals.ConectedToTpv = 1;
			Globals.ConectedToCloud = 0;
			Globals.versiondata_demo = false;
			Globals.savePreferences(PreferenceManager.getDefaultSharedPreferences(activity));
			txt_info = (TextView) findViewById(R.id.txt_info);
			btn_wifi = (Button) findViewById(R.id.btn_wifi);
			// Each button sets its own stage back to 0 and restarts the timer. The stage reruns
			// only once every earlier stage is -1, because continuar_configuracion always handles
			// the first unfinished stage.
			btn_wifi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e(nombre_interno_clase, "Pulsado WIFI");
					Globals.configWifiStaus = 0;	// 9 para que este comprobado ya
					Iniciar_Timer_Config();
				}
			});
			btn_db = (Button) findViewById(R.id.btn_db);
			btn_db.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e(nombre_interno_clase, "Pulsado DB");
					Globals.configDbStaus = 0;
					Iniciar_Timer_Config();
				}
			});
			btn_web = (Button) findViewById(R.id.btn_web);
			btn_web.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e(nombre_interno_clase, "Pulsado WEB");
					Globals.configConectToTPV = 0;
					Iniciar_Timer_Config();
				}
			});

			btn_tpv = (Button) findViewById(R.id.btn_tpv);
			btn_tpv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		  			Globals.configLinkDevice = 0;
					Iniciar_Timer_Config();
				}
			});


			btn_act = (Button) findViewById(R.id.btn_act);
			btn_act.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e(nombre_interno_clase, "Pulsado Actualizar");
		  			Globals.configSincroData = 0;
					Iniciar_Timer_Config();
				}
			});

			btn_fun = (Button) findViewById(R.id.btn_fun);
			btn_fun.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e(nombre_interno_clase, "Pulsado Funciones");
		  			Globals.configSincroFunctions = 0;
					Iniciar_Timer_Config();
				}
			});
			// onResume also calls Iniciar_Timer_Config right after this; the flag turns that
			// second call into no new tick.
			Iniciar_Timer_Config();
		}
		@Override
		protected void onResume() {
			super.onResume();
			Log.d(nombre_interno_clase,"onResume");
			try {
				// Restarts the flow after a return to the activity, for example while a stage that
				// stopped the timer is waiting.
				Iniciar_Timer_Config();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onDestroy() {
			// Metodo basico del ciclo de vida de una Actividad
			if (timer != null) {
				timer.cancel();
			}
			handler.removeCallbacksAndMessages(null);
			// Leaving the flag true makes any later Iniciar_Timer_Config call, for example from a
			// late async result, schedule nothing.
			timer_iniciado = true;
			super.onDestroy();
			Log.d(nombre_interno_clase,"onDestroy OK");
		}

		/**
		 * Schedules a single tick one second ahead. Calls made while a tick is pending are merged
		 * into it, so processFinish can call this twice in a row and only one step runs.
		 */
		private void Iniciar_Timer_Config() {
			Log.d(nombre_interno_clase, "Iniciar_Timer_Config:->timer_iniciado" + timer_iniciado);
			if (!timer_iniciado) {
				TimerTask mi_Timer = new TimerTask() {
					public void run() {
						// The task runs on the Timer thread, so it posts to the handler created in
						// onCreate and touches the views and the stage logic on the UI thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								Log.d(nombre_interno_clase, "                 Iniciar_Timer_Config:->RUN");
								timer.cancel();
								// The flag is cleared before the step runs, so that a step can
								// re-arm the timer for the next tick.
								timer_iniciado = false;
								continuar_configuracion();
							}
						});
					}
				};
				timer = new Timer();
				timer.schedule(mi_Timer, 1000);
			}
			// Set even when no task was scheduled, which keeps the flag true after onDestroy.
			timer_iniciado = true;
		}
		/**
		 * Each tick advances exactly one stage, and the nested order sets the sequence: wifi,
		 * database, server connection, device link, data sync and then functions. Example: wifi 0
		 * becomes 1, then 1 runs the check and sets 9, then 9 becomes -1, and the next tick moves
		 * on to the database.
		 */
		protected void continuar_configuracion() {
			if (Globals.configWifiStaus == -1){
				if (Globals.configDbStaus == -1){
					if (Globals.configConectToTPV == -1) {
								if (Globals.configLinkDevice == -1) {
									if (Globals.configSincroData == -1) {
										if (Globals.configSincroFunctions == -1) {
											// Reached only when all six statuses are -1.
											Globals.virtuaPosConfigured = true;
											Globals.ConectedToTpv = 1;
											Globals.ConectedToCloud = 0;
											Globals.versiondata_demo = false;
											Globals.savePreferences(PreferenceManager.getDefaultSharedPreferences(activity));
											finish();
										} else {
											Log.d(nombre_interno_clase, "configSincroFunctions:\t=" + Globals.configSincroFunctions);
											switch (Globals.configSincroFunctions) {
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
												generar_bases_datos.Programar_funciones(delegate, activity, "mago", false);
												// The status becomes -2 so the timer stops until
												// processFinish gets the createfunctions result and
												// sets 9 or -3.
												Globals.configSincroFunctions = -2;
												break;
											case 9:
												btn_fun.setBackgroundResource(R.drawable.multi_tool_check);
												txt_info.setText("ok");
												Globals.configSincroFunctions = -1;
												break;
											}
											// Values -2 and -3 are not above -2, so the timer
											// stays idle for them; 9 has already been turned into
											// -1 here, so the timer re-arms and the next tick
											// finishes.
											if (Globals.configSincroFunctions > -2) {
												Iniciar_Timer_Config();
											}
										}

									} else {
										Log.d(nombre_interno_clase, "configSincroData:\t=" + Globals.configSincroData);
										switch (Globals.configSincroData) {
										// Case -3 is set by processFinish when the last stored
										// page was not final; it asks for the next page and then
										// waits again at -2.
										case -3:
											btn_act.setBackgroundResource(R.drawable.import_database_config);
											sincronizar_tpv();
											Globals.configSincroData = -2;
											break;
										case -2:
											btn_act.setBackgroundResource(R.drawable.import_database_config);
											break;
										case 0:
											btn_act.setBackgroundResource(R.drawable.import_database_256);
											txt_info.setText("Tratando de sincronizar datos del TPV");
											// Starting from 0 makes sincronizar_tpv request the
											// first page.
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
									}
								} else {
									Log.d(nombre_interno_clase, "configLinkDevice:\t=" + Globals.configLinkDevice);
									switch (Globals.configLinkDevice) {
									case -3:
										btn_tpv.setBackgroundResource(R.drawable.pocket_pc_delete);
										txt_info.setText("Usuario ha cancelado el link. ");
										break;
									case -2:
										btn_tpv.setBackgroundResource(R.drawable.pocket_pc_config);
										break;
									case 0:
										btn_tpv.setBackgroundResource(R.drawable.pocket_pc_256);
										txt_info.setText("Tratando de enlazar este dispositivo al TPV");
										// The request is sent, then the stage waits at -2.
										// processFinish sets 9 when the link succeeds, or opens
										// the retry dialog on failure, which sets 0 or -3.
										enlazar_tpv_obtenr_id();
										Globals.configLinkDevice = -2;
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
								}
					} else {
						Log.d(nombre_interno_clase, "configConectToTPV:\t=" + Globals.configConectToTPV);
						switch (Globals.configConectToTPV) {
						// Case -4 is set when the user typed a numeric ID. It sends the lookup and
						// leaves the status at -4, which stops the timer until the getIpFromID
						// response sets 9.
						case -4:
							getIpFromID(Globals.configConectToTPV_ID);
							btn_web.setBackgroundResource(R.drawable.call_computer_help);
							txt_info.setText("Conectando a internet para obtener IP del Servidor");
							break;
						case -3:
							txt_info.setText("Realizando petici\u00f3n de IP");
							btn_web.setBackgroundResource(R.drawable.call_computer_help);
							break;
						case -2:
							txt_info.setText("Error al vincualr");
							btn_web.setBackgroundResource(R.drawable.call_computer_delete);
							break;
						case 0:
							btn_web.setBackgroundResource(R.drawable.call_computer_256);
							txt_info.setText("Conectando con el servidor TPV");
							// From 0 the stage shows its icon and text first, and the next tick
							// opens the address dialog.
							Globals.configConectToTPV = 1;
							break;
						case 1:
							// The status is set to -3 before the dialog opens, so the timer stops
							// while the user types. Cancel leaves it at -3, and the flow then
							// stays there until the web button is pressed.
							Globals.configConectToTPV = -3;
							btn_web.setBackgroundResource(R.drawable.call_computer_config);
							txt_info.setText("Petici\u00f3n de enlace al servidor");
							requestLinkToTPV();
							break;
						case 9:
							btn_web.setBackgroundResource(R.drawable.call_computer_check);
							txt_info.setText("TPV vinculada correctamente");
							Globals.configConectToTPV = -1;
							break;
						}
						if (Globals.configConectToTPV > -2) {
							Iniciar_Timer_Config();
						}
					}
				} else {
					Log.d(nombre_interno_clase, "configDbStaus:\t=" + Globals.configDbStaus);
					switch (Globals.configDbStaus) {
					// Case 2 is reached through dataBaseTestExist. dataBaseCreateOrUpdate then
					// sets -2, -3 or 9, and only 9 lets the timer continue.
					case 2:
						btn_db.setBackgroundResource(R.drawable.database_delete);
						Globals.configDbStaus = 2;
						txt_info.setText("Error la base de datos no existe o no esta actualizada.");
						dataBaseCreateOrUpdate();
						break;
					case -2:
						btn_db.setBackgroundResource(R.drawable.database_delete);
						break;
					case 0:
						btn_db.setBackgroundResource(R.drawable.database_256);
						txt_info.setText("Base de datos");
						Globals.configDbStaus = 1;
						break;
					case 1:
						btn_db.setBackgroundResource(R.drawable.database_config);
						txt_info.setText("Comprobando base de datos");
						// dataBaseTestExist only sets 2, so the check in dataBaseCreateOrUpdate
						// runs on the next tick.
						dataBaseTestExist();
						break;
					case 9:
						btn_db.setBackgroundResource(R.drawable.database_check);
						txt_info.setText("Comprobando base de datos");
						Globals.configDbStaus = -1;
						break;
					}
					if (Globals.configDbStaus > -2) {
						Iniciar_Timer_Config();
					}
				}
			} else {
				// The network stage has no log line. Case 1 checks connectivity and case 2 tries
				// to switch wifi on; each case keeps ticking until 9 or -2.
				switch (Globals.configWifiStaus) {
				case -2:
					txt_info.setText("Error en Conexi\u00f3n, no se puede continuar.");
					btn_wifi.setBackgroundResource(R.drawable.access_point_delete);
					break;
				case 0:
					btn_wifi.setBackgroundResource(R.drawable.access_point_256);
					txt_info.setText("Comprobando Acceso");
					Globals.configWifiStaus = 1;
					break;
				case 1:
					btn_wifi.setBackgroundResource(R.drawable.access_point_config);
					txt_info.setText("Comprobando conexi\u00f3n WIFI o Datos M\u00f3viles");
					wifiConfirmStatus();
					break;
				case 2:
					btn_wifi.setBackgroundResource(R.drawable.access_point_refresh);
					txt_info.setText("No hay conexi\u00f3n a internet, tratando de iniciar");
					wifiActivate();
					break;
				case 9:
					btn_wifi.setBackgroundResource(R.drawable.access_point_check);
					txt_info.setText("Conexi\u00f3n OK");
					Globals.configWifiStaus = -1;
					break;
				}
				if (Globals.configWifiStaus > -2) {
					Iniciar_Timer_Config();
				}
			}
		}
		/**
		 * Requests one page of data from the TPV. Globals.lineas_enviadas is the position the
		 * server last reported, and it goes out as the request offset.
		 */
		private void sincronizar_tpv() {
			Log.d(internalClassName,"sincronizar_tpv A:" + String.valueOf(Globals.lineas_enviadas)+" " + String.valueOf(Globals.lineas_enviadas_ultimaVez));
			// The first request sets the last-sent marker to -1, so that 0 differs from it and the
			// request is always sent.
			if (Globals.lineas_enviadas == 0) {
				Globals.lineas_enviadas_ultimaVez = -1;
				Log.d(internalClassName,"sincronizar_tpv B: Primera peticion" + String.valueOf(Globals.lineas_enviadas)+" " + String.valueOf(Globals.lineas_enviadas_ultimaVez));
			}
			// A page is requested only when the server's position has moved since the last
			// request. Example: a page reporting 500 lines is followed by one request at 500; a
			// second call still at 500 sends nothing.
			if (Globals.lineas_enviadas_ultimaVez != Globals.lineas_enviadas) {
				Log.d(internalClassName,"sincronizar_tpv C:" + String.valueOf(Globals.lineas_enviadas)+" " + String.valueOf(Globals.lineas_enviadas_ultimaVez));
				Globals.Url_Data = null;
				JSONObject post_dict = new JSONObject();
				try {
					post_dict.put("funcion", "sincro");
					post_dict.put("funcion2", "mago");
					post_dict.put("mesa_numero", "");
					post_dict.put("mesa_activa", "0");
					post_dict.put("lineas_enviadas", Globals.lineas_enviadas);
					// The marker is updated before the send, so that a repeated call sent before
					// the response arrives is dropped by the check above.
					Globals.lineas_enviadas_ultimaVez = Globals.lineas_enviadas;
					post_dict = Globals.addDataToSend(post_dict);
					sendAsyncUrlData(Globals.server_Url + Globals.server_SincroData, post_dict, "sincro", "Sincronizando " + String.valueOf(Globals.lineas_enviadas), "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.e(internalClassName, "json enviado al tpv:" + post_dict.toString());
			}else{
				Log.e(internalClassName, "json NO SE HA enviado al tpv:");
			}
		}
		/**
		 * Preferences are reloaded before the request so that Globals.addDataToSend sees the
		 * address and ID saved by the earlier stage.
		 */
		private void enlazar_tpv_obtenr_id() {
			Log.e(nombre_interno_clase, "enlazar_tpv_obtenr_id");
			JSONObject post_dict = new JSONObject();
			try {
				Globals.loadPreferences(PreferenceManager.getDefaultSharedPreferences(activity));
				post_dict.put("funcion", "enlazar");
				post_dict.put("funcion2", "mago");
				post_dict = Globals.addDataToSend(post_dict);
				sendAsyncUrlData(Globals.server_Url + Globals.server_SincroData, post_dict, "linkDevice", "Enlazando dispositivo", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		/**
		 * Does no check itself; it only sends the database stage to case 2, where
		 * dataBaseCreateOrUpdate does the real test.
		 */
		private void dataBaseTestExist() {
			Globals.configDbStaus = 2;
		}
		/**
		 * Asks the user for either a numeric ID or an address written as host:port. The answer
		 * sets configConectToTPV, and the dialog's OK handler restarts the timer.
		 */
		private void requestLinkToTPV() {
			final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			Globals.loadPreferences(sharedPrefs);
			sharedPrefs.getString("PrefConID", "");
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.ipask, null);
			alert.setView(view);
			final EditText input_id = (EditText) view.findViewById(R.id.input_id);
			// The field is prefilled with the value just loaded from preferences.
			input_id.setText(Globals.PrefConID);
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String id = String.valueOf(input_id.getText());
					Globals.PrefConID = id;
					Log.e("valor=", "mi dato=" + id);
					// An empty entry sets nothing and does not restart the timer, so the stage
					// stays at -3.
					if (!id.equals("")) {
						//	Solo ID
						Globals.PrefConID = id;
						// An entry that mathIsNumeric accepts is sent to the server to look up the
						// address, through case -4; the stored address is cleared first.
						if (MathFunctions.mathIsNumeric(id)){
							Log.e("valor=", "mi dato es nuemerico=" + id);
							Globals.iplocal = "";
							Globals.puerto = "";
							Globals.configConectToTPV = -4;	// -4 Enviar a pedir IP
							Globals.configConectToTPV_ID = id;
						}else{
							//	Si hay dos puntos es ip:puerto de la maquina
							Integer pos = id.indexOf(":");
							String ip = "";
							// pos > 0 needs at least one character before the colon. Example:
							// "abc:81" gives pos 3, ip "abc" and puerto "81"; ":81" gives pos 0
							// and is rejected.
							if (pos > 0){
								Log.e("valor=", "Encontrados dos puntoso=" + id);
								SharedPreferences.Editor editor = sharedPrefs.edit();
								// Only the host:port form is written to PrefConID here.
								editor.putString("PrefConID", id);
								editor.commit();
								ip = id.substring(0, pos);
								String puerto = id.substring(pos+1, id.length());
								Log.d(nombre_interno_clase,"ip=->"+ip + "puerto=" +puerto+"<-");
								Globals.iplocal = ip;
								Globals.puerto = puerto;
							}else{
								Globals.iplocal = "" ;
								Globals.puerto = "" ;
							    Log.e("valor=", "mi dato no es correcto!!=" + id);
							    // Status 1 makes the next tick open this dialog again.
							    Globals.configConectToTPV = 1;
							}
							Globals.savePreferences(sharedPrefs);
							// A parsed host skips the lookup and marks the stage done on the next
							// tick.
							if (!ip.equals(""))
								Globals.configConectToTPV = 9;
						}
						Iniciar_Timer_Config();
					}
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			alert.show();
		}
		/**
		 * Checks for internet access. Each failure moves to case 2 and counts one attempt. Once
		 * the shared counter goes above 5, the user is told to enable wifi manually and the stage
		 * stops at -2.
		 */
		private void wifiConfirmStatus() {
			if (!HttpUtils.hayInternet(activity.getApplicationContext())) {
				Globals.configWifiStaus = 2;
				contador_intentos++;
				if (contador_intentos > 5) {
					AlertDialog.Builder alert = new AlertDialog.Builder(activity);
					alert.setMessage("Debe activar el wifi manualmente.");
					alert.setNeutralButton("OK", null);
					alert.show();
					contador_intentos = 1;
					Globals.configWifiStaus = -2;
				}
			} else {
				Globals.configWifiStaus = 9;
			}
		}

		/**
		 * The first call only gets WifiManager and asks it to enable wifi. Each later tick checks
		 * whether wifi is on and internet is available.
		 */
		private void wifiActivate() {
			if (wifiManager != null) {
				if (wifiManager.isWifiEnabled()) {
					if (HttpUtils.hayInternet(activity)) {
						Globals.configWifiStaus = 9;
					}
				}
				// The count goes up on every call, even when the check above has just set 9. Past
				// 60 a dialog asks for manual activation and sets -2, which replaces any 9 set on
				// that call.
				contador_intentos++;
				if (contador_intentos > 60) {
					AlertDialog.Builder alert = new AlertDialog.Builder(activity);
					alert.setMessage("Debe activar el wifi manualmente.");
					alert.setNeutralButton("OK", null);
					alert.show();
					contador_intentos = 1;
					Globals.configWifiStaus = -2;
				}
			} else {
				wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				wifiManager.setWifiEnabled(true);
			}
		}
			
		
		
		/**
		 * Asks the link server for the address that belongs to the typed ID. The ID goes both in
		 * the JSON body and in the query string.
		 */
		protected void getIpFromID(String id) {
			Log.d(nombre_interno_clase, "Solicitar_auto_Config");
			// The check reads the stored global, not the parameter; case -4 passes that same
			// global. An empty ID falls back to -3, which shows the request text and waits.
			if (!Globals.configConectToTPV_ID.equals("")){
					JSONObject post_dict = new JSONObject();
					try {
						post_dict.put("funcion", "autoconfig");
						post_dict.put("funcion2", "mago");
						post_dict.put("getid", id);
						sendAsyncUrlData(Globals.server_TPV_Url + Globals.server_LinkUrl, post_dict, "getIpFromID", "Obteniendo informacion",
								"?getid=" + id + "&funcion2=mago");
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}else{
				Globals.configConectToTPV = -3;
				Iniciar_Timer_Config();
			}
			
		}
		// <--AsyncRespond ***********************************************************
		public void sendAsyncUrlData(String url, JSONObject post_dict, String procesname, String description, String getvars) {
			// The query string is appended to the URL and post_dict goes as JSON data.
			// processFinish tells the results apart by matching the process field against the
			// procesname values used here: "sincro", "linkDevice" and "getIpFromID".
			Log.e(internalClassName, "sendAsyncUrlData :" + procesname + " --> DESCRIPTION:" + description);
			AsyncUrlGet mi_tAsyncUrlGet = new AsyncUrlGet();
			mi_tAsyncUrlGet.initialice(delegate, activity, url + getvars, post_dict, 0);
			mi_tAsyncUrlGet.processName = procesname;
			mi_tAsyncUrlGet.processDescription = description;
			mi_tAsyncUrlGet.sendJsonAsData = true;
			mi_tAsyncUrlGet.execute();
			Log.e(internalClassName, "sendAsyncUrlData :FIN:");
		}
		public void processStringCallBack(String result_string) {
		}
		
		public void processUpdate(int valor) {
		}
		/**
		 * Routes each async result by its "async" field: "mountdb" for stored sync pages and
		 * function generation, "createdb" for schema creation, and "geturl" for HTTP replies. Each
		 * branch sets a stage status and then restarts the timer when it needs to continue. A
		 * missing key throws JSONException, which is caught, and no status changes.
		 */
		@Override
		public void processFinish(String result_string) {
			Log.d(internalClassName, "REcibido processFinish= : " + result_string.length());
			try {
				JSONObject mi_json_respuesta = new JSONObject(result_string);
				if (mi_json_respuesta.getString("async").equals("mountdb")) {
					if (mi_json_respuesta.getString("process").equals("createfunctions")) {
						if (mi_json_respuesta.getString("result").equals("ok")) {
							Globals.configSincroFunctions = 9;
						} else {
							Globals.configSincroFunctions = -3;
						}
						Iniciar_Timer_Config();
					} else {
						if (mi_json_respuesta.getString("result").equals("ok")) {
							// A stored sync page with finalizado "0" means more lines remain, so
							// -3 requests the next one. Any other value ends the data stage with
							// 9. A failed store leaves the data stage at -2, idle until the sync
							// button is pressed.
							if (Globals.lineas_enviadas_finalizado.equals("0")){
								Globals.configSincroData = -3;
							}else{
								Globals.configSincroData = 9;
							}
							Iniciar_Timer_Config();
						} else {
							Globals.configSincroData = -2;
						}
						// Also runs after a failed store; the stage is at -2 then, so the tick
						// changes nothing.
						Iniciar_Timer_Config();
					}
				}
				// On failure -3 matches no database case and is not above -2, so the flow stops at
				// the database stage.
				if (mi_json_respuesta.getString("async").equals("createdb")) {
					if (mi_json_respuesta.getString("result").equals("ok")) {
						Globals.configDbStaus = 9;
					} else {
						Globals.configDbStaus = -3;
					}

					Iniciar_Timer_Config();
				}
				if (mi_json_respuesta.getString("async").equals("geturl")) {
					if (mi_json_respuesta.getString("process").equals("getIpFromID")) {
						String finalResultData = mi_json_respuesta.getString("data").toString();
						// The HTTP payload is Base64 and is decoded before use.
						finalResultData = Functions.decodificar_base64(finalResultData);
						SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
						Log.d(internalClassName, "REcibido asyncFinish= : " + finalResultData.toString());
						// ProcessWebFunction is expected to fill Globals.iplocal; if it stays
						// empty, the stage remains at -4 with the timer stopped.
						Globals.ProcessWebFunction(sharedPrefs, finalResultData);
						if (!Globals.iplocal.equals("")){
							Globals.configConectToTPV = 9;
							Iniciar_Timer_Config();
						}
					}
					if (mi_json_respuesta.getString("process").equals("linkDevice")) {
						String finalResultData = mi_json_respuesta.getString("data").toString();
						finalResultData = Functions.decodificar_base64(finalResultData);
						Log.d(internalClassName, "REcibido linkDevice= : " + finalResultData.toString());
						// A literal "ERROR" reply or a reply that ProcessWebLink rejects opens the
						// retry dialog instead of advancing the stage.
						if (finalResultData.equals("ERROR")) {
							btn_tpv.setBackgroundResource(R.drawable.pocket_pc_config);
							toastActivateListening();
						} else {
							SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
							Log.d(internalClassName, "REcibido ProcessWebLink= : " + finalResultData.toString());
							if (!Globals.ProcessWebLink(sharedPrefs, finalResultData)) {
								btn_tpv.setBackgroundResource(R.drawable.pocket_pc_config);
								toastActivateListening();
							} else {
								Globals.configLinkDevice = 9;
								Iniciar_Timer_Config();
							}
						}
					}					if (mi_json_respuesta.getString("process").equals("sincro")) {
						String finalResultData = mi_json_respuesta.getString("data").toString();
						finalResultData = Functions.decodificar_base64(finalResultData);
						Log.d(internalClassName, "REcibido ProcessWebLink= : " + finalResultData.length());
						// ProcessSyncroFromTPV returns false on every path, so this sets -2 even
						// after the page is handed to AsyncMountDb. The stage then moves on when
						// the "mountdb" result arrives.
						if (!ProcessSyncroFromTPV(finalResultData)){
							Globals.configSincroData = -2;
						}
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.d(internalClassName, "REcibido processFinish= : ");

		}
		// -->AsyncRespond ***********************************************************			
		private void toastActivateListening() {
			// Retry sets the link stage back to 0, which sends a new request; Cancel sets -3,
			// which shows the cancel text and stops the flow.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Globals.configLinkDevice = 0;
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						Globals.configLinkDevice = -3;
						break;
					}
					Iniciar_Timer_Config();
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage("Activa la Escucha en el TPV y pulsa en  \u00bfReintentar?").setPositiveButton("Reintentar", dialogClickListener).setNegativeButton("Cancelar", dialogClickListener).show();
		}		
		/**
		 * Reads one sync page. It stores the server's position and the finalizado flag in Globals,
		 * which processFinish and sincronizar_tpv use to decide on the next request, and it hands
		 * the data array to AsyncMountDb.
		 */
		private boolean ProcessSyncroFromTPV(String cadena) {
			try {
				JSONObject syncrodata = new JSONObject(cadena);
				Log.d(internalClassName,"ProcessSyncroFromTPV = : " + syncrodata.toString());
				if (syncrodata.getString("funcion").equals("sincro")) {
					JSONArray datos = syncrodata.getJSONArray("data");
					// The new position must be stored before the next request; otherwise
					// sincronizar_tpv sees no change and sends nothing.
					Globals.lineas_enviadas = Long.valueOf(syncrodata.getString("lineas_enviadas"));
					Globals.lineas_enviadas_finalizado =  syncrodata.getString("finalizado");
					Log.d(internalClassName,"ProcessSyncroFromTPV = : " + datos.length());
					AsyncMountDb mi_db = new AsyncMountDb();
					mi_db.initialice(delegate, Tpv.db, datos, activity);
					mi_db.execute();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
		/**
		 * Sets the database status: -2 when the database is missing, 9 when its version is already
		 * current, and -2 after a schema build has started, with processFinish setting the final
		 * value.
		 */
		public void dataBaseCreateOrUpdate() {
			if (!Tpv.clsdbtpv.DataBaseExiteOk()) {
				Globals.configDbStaus = -2;
			} else {
				int version = Tpv.db.getVersion();
				Log.d(nombre_interno_clase, "comprobar_db_existe Existe" + version);
				// Example: stored version 3 and Globals.db_version 5 rebuild the schema; versions
				// 5 or 6 count as current and give 9.
				if (version < Globals.db_version) {
					Log.d(nombre_interno_clase, "comprobar_db_existe Generando");
					boolean siGenerar = false;
					Log.d(internalClassName, "Version:" + version);
					// Inside this branch the version is already known to be lower, so the else
					// path decides.
					if (version == Globals.db_version) {
						Log.d(internalClassName, "Version en development actualizar o crear:");
						// Si son iguales pero se esta en development lo repito
						if (!Globals.db_version_grabar) {
							siGenerar = true;
						}
					} else {
						Log.d(internalClassName, "Version inferior, actualizar o crear:");
						siGenerar = true;
					}
					if (siGenerar) {
						Log.d(nombre_interno_clase,"Montando base de datos:\t="+Globals.configDbStaus);
						// The schema instructions come from generar_bases_datos and are run by
						// AsyncCreateDbFromJson on Tpv.db. The task reports "createdb" back to
						// processFinish.
						Globals.configDbStaus = -3;
						JSONArray instrucciones_sql = new JSONArray();
						instrucciones_sql = generar_bases_datos.getJsonArrayDB();
						AsyncCreateDbFromJson mi_db = new AsyncCreateDbFromJson();
						mi_db.initialice(delegate, Tpv.db, instrucciones_sql, activity, false, Globals.db_version, Globals.db_version_grabar);
						mi_db.delegate = this.delegate;
						mi_db.execute();
					}
					// -2 is written after the task starts, so it replaces the -3 and stops the
					// timer until the "createdb" result sets 9 or -3.
					Globals.configDbStaus = -2;
				} else {
					Globals.configDbStaus = 9;
				}
			}
		}
	}
