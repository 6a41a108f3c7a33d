/*
 * Runs a step-by-step setup screen that takes the device through network access, the local
 * database, the server connection, the device link, data sync and function generation, and closes
 * once every step reports done. A one-shot one-second timer posts each tick to the main thread. On
 * each tick continuar_configuracion advances the first unfinished stage, whose status is kept in a
 * static field of Globals. A stage that must wait for a background task or a dialog parks at a
 * status of -2 or lower. processFinish, the dialog buttons and the six screen buttons then set a
 * new status and schedule the next tick.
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
import android.text.Editable;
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
 * Acts as its own AsyncResponse, so every background task started here reports back to
 * processFinish.
 */
public class ConfigToCloudActivity extends Activity implements AsyncResponse {
	
	private Activity activity = null;
	private AsyncResponse delegate = null;
	/**
	 * Created in onCreate, so ticks posted to it run on the thread that owns the views and
	 * dialogs; onDestroy clears its pending posts.
	 */
	private Handler handler = null;
	/**
	 * Stays null until the first wifiActivate call fetches it and asks for wifi to be turned on;
	 * later calls only query it.
	 */
	private WifiManager wifiManager = null;
	private Timer timer;
	/**
	 * True while a tick is scheduled and has not yet run, so further Iniciar_Timer_Config calls
	 * are ignored; onDestroy sets it so no later call can schedule a tick.
	 */
	private boolean timer_iniciado = false;
	/**
	 * Counts failed connectivity checks for both wifiConfirmStatus and wifiActivate; reset to 1
	 * after each give-up dialog.
	 */
	private int contador_intentos = 0;
	
	private  TextView txt_info  = null;
	private  Button btn_wifi = null;
	private  Button btn_db = null; 
	private  Button btn_web = null; 
	private  Button btn_tpv = null; 
	private  Button btn_act = null; 
	private  Button btn_fun = null;
	

	private static String internalClassName   = "ConfigToCloudActivity";
	private static String nombre_interno_clase = "ConfigToCloudActivity";
	public static Globals.enm_Proceso_Po_Data Operacion_Pos_Data;
	public static EditText txt_codigo_enlace = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(nombre_interno_clase,"onCreate");
		setContentView(R.layout.config_to_cloud);
		
		this.activity = this;
		this.delegate = this;
		this.handler = new Handler();
		
		//Montamos la BASE DE DATOS
        Log.i(internalClassName, "Montar base de datos->1");
        
        // The connection is kept in the static Tpv fields, which dataBaseCreateOrUpdate and the
        // data mount task are given later.
        Tpv.clsdbtpv = new DBTpv(Tpv.activity);
		Tpv.db = Tpv.clsdbtpv.getDataBase();
		
		// Marks cloud mode with demo data off; the same three assignments are repeated in onResume
		// and just before finish.
		Globals.ConectedToTpv	= 0;
		Globals.ConectedToCloud = 1;
		Globals.versiondata_demo = false;
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		Globals.savePreferences(preferences);
			
		//****************************************************************
		//** PREPARACION DE BUTTONS
		//****************************************************************
		txt_info = (TextView) findViewById(R.id.txt_info);
			
		// btn_wifi
		btn_wifi = (Button) findViewById(R.id.btn_wifi);
		btn_wifi.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		Log.e(nombre_interno_clase,"Pulsado WIFI" );
        		// Setting a stage to 0 makes the next tick redo it from its first step, even after
        		// it had reached -1 or parked at -2 or lower.
        		Globals.configWifiStaus = 0;
        		Iniciar_Timer_Config();
        	}
        });
		
		// btn_db
		btn_db = (Button) findViewById(R.id.btn_db);
		btn_db.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		Log.e(nombre_interno_clase,"Pulsado DB" );
        		Globals.configDbStaus = 0;
        		Iniciar_Timer_Config();
        	}
        });
		
		// btn_web
		btn_web = (Button) findViewById(R.id.btn_web);
		btn_web.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		Log.e(nombre_interno_clase,"Pulsado WEB" );
        		Globals.configConectToTPV = 0;
        		Iniciar_Timer_Config();
        	}
        });
		
		// btn_tpv
		btn_tpv = (Button) findViewById(R.id.btn_tpv);
		btn_tpv.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		Globals.configLinkDevice = 0;
        		Iniciar_Timer_Config();
        	}
        });
		
		// btn_act
		btn_act = (Button) findViewById(R.id.btn_act);
		btn_act.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		Log.e(nombre_interno_clase,"Pulsado Actualizar" );
        		Globals.configSincroData = 0;
        		Iniciar_Timer_Config();
        	}
        });
	
		
		// btn_fun
		btn_fun = (Button) findViewById(R.id.btn_fun);
		btn_fun.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		Log.e(nombre_interno_clase,"Pulsado Funciones" );
        		Globals.configSincroFunctions = 0;
        		Iniciar_Timer_Config();
        	}
        });
	
		
		// onResume, which runs right after onCreate, also calls Iniciar_Timer_Config; that call is
		// ignored because this one has already set timer_iniciado.
		Iniciar_Timer_Config();
			
	}
	
	@Override
	protected void onResume() {
		// Restores the cloud flags each time the screen returns and resumes ticking; if a tick is
		// already pending nothing new is scheduled, and any exception is only printed.
		super.onResume();
		Log.d(nombre_interno_clase,("onResume"));
		
		try{
	
			Globals.ConectedToTpv	= 0;
			Globals.ConectedToCloud = 1;
			Globals.versiondata_demo = false;
			
			Iniciar_Timer_Config();
		
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	@Override
	protected void onDestroy() {
		// Cancels the pending timer and any tick already posted to the handler, then sets
		// timer_iniciado so replies arriving after destruction cannot schedule a new tick.
		super.onDestroy();
		if (timer != null) timer.cancel();
		handler.removeCallbacksAndMessages(null);
		timer_iniciado = true;
		Log.d(nombre_interno_clase,"onDestroy OK");
	}
		
	/**
	 * Schedules at most one tick, 1000 ms ahead, on a fresh Timer. Example: three calls within the
	 * same second give one tick, since the first sets timer_iniciado and the other two find it
	 * set.
	 */
	private void Iniciar_Timer_Config(){
		Log.d(nombre_interno_clase,"Iniciar_Timer_Config:->timer_iniciado"+timer_iniciado);
		if (!timer_iniciado){
			
			TimerTask doAsyncTask = new TimerTask() {
				public void run() {
					// The TimerTask runs on the Timer's own thread, so it only posts the real work
					// to handler.
					handler.post(new Runnable () {
						public void run() {
							Log.d(nombre_interno_clase,"                 Iniciar_Timer_Config:->RUN");
							// Clearing the flag before continuar_configuracion lets that call, or
							// anything it triggers, schedule the following tick; the used Timer is
							// cancelled because every schedule makes a new one.
							timer.cancel();
							timer_iniciado = false;
							continuar_configuracion();
						}
					});
				}
			};
				
			timer = new Timer();
			timer.schedule(doAsyncTask,1000);
		} 
		timer_iniciado = true;
	}
	
	/**
	 * Stage order is wifi, database, server connection, device link, data sync, functions. Within
	 * a stage, 0 starts it, 9 means success and becomes -1, and other values mark steps in
	 * progress. After the switch, a status above -2 schedules another tick. A status of -2 or
	 * lower stops ticking until a reply, dialog or button sets a new status.
	 */
	protected void continuar_configuracion(){

		// Comprobando si tiene wifi
		if (Globals.configWifiStaus != -1){ //-1->ok
			switch (Globals.configWifiStaus) {
				case -2:
					// Ends the wifi stage without rescheduling; only the wifi button, by setting
					// 0, starts it again.
					txt_info.setText("Error en Conexión, no se puede continuar.");
					btn_wifi.setBackgroundResource(R.drawable.access_point_delete);
					break;
				case 0:
					btn_wifi.setBackgroundResource(R.drawable.access_point_256);
					txt_info.setText("Comprobando Acceso");
					Globals.configWifiStaus = 1;
					break;
				// wifiConfirmStatus moves to 9 when there is internet, otherwise to 2, or to -2
				// after more than five counted failures.
				case 1: {
					btn_wifi.setBackgroundResource(R.drawable.access_point_config);
					txt_info.setText("Comprobando conexión WIFI o Datos Móviles");
					wifiConfirmStatus();
					break;
				}
				// Stays at 2, calling wifiActivate on every tick, until it reports 9 or gives up
				// with -2.
				case 2: {
					btn_wifi.setBackgroundResource(R.drawable.access_point_refresh);
					txt_info.setText("No hay conexión a internet, tratando de iniciar");
					wifiActivate();
					break;
				}
				case 9: {
					btn_wifi.setBackgroundResource(R.drawable.access_point_check);
					txt_info.setText("Conexión OK");
					Globals.configWifiStaus = -1;
					break;
				}
			}
			// Only -2 ends ticking here; every other status, including the -1 just set by case 9,
			// schedules another tick, so the database stage starts next.
			if (Globals.configWifiStaus > -2) Iniciar_Timer_Config();
		} else {
			// COMPROBAMOS LA BASE DE DATOS
			if (Globals.configDbStaus != -1){
				Log.d(nombre_interno_clase,"configDbStaus:\t="+Globals.configDbStaus);
				switch (Globals.configDbStaus) {
					case -2:
						btn_db.setBackgroundResource(R.drawable.database_delete);
						break;
					case 0:
						btn_db.setBackgroundResource(R.drawable.database_256);
						txt_info.setText("Base de datos");
						Globals.configDbStaus = 1;
						break;
					// dataBaseTestExist only sets 2, so every pass goes on to
					// dataBaseCreateOrUpdate at the next tick.
					case 1: {
						btn_db.setBackgroundResource(R.drawable.database_config);
						txt_info.setText("Comprobando base de datos");
						dataBaseTestExist();
						break;
					}
					// When a rebuild starts, the stage parks at -2, and the createdb reply in
					// processFinish later sets 9 or -3 and restarts ticking.
					case 2: {
						btn_db.setBackgroundResource(R.drawable.database_delete);
						Globals.configDbStaus = 2;
						txt_info.setText("Error la base de datos no existe o no esta actualizada.");
						dataBaseCreateOrUpdate();
						break;
					}
					case 9: {
						btn_db.setBackgroundResource(R.drawable.database_check);
						txt_info.setText("Comprobando base de datos");
						Globals.configDbStaus = -1;
						break;
					}
				}
				if (Globals.configDbStaus > -2) Iniciar_Timer_Config();
			
			} else {
				// VAMOS A PONER EL CONECTED_TPV
				if (Globals.configConectToTPV != -1){
					Log.d(nombre_interno_clase,"configConectToTPV:\t="+Globals.configConectToTPV);
					switch (Globals.configConectToTPV) {
					// Reached after the ID dialog accepted a numeric ID; -4 is below -2, so
					// getIpFromID and its reply drive the next step instead of the timer.
					case -4:
						getIpFromID(Globals.configConectToTPV_ID);
						btn_web.setBackgroundResource(R.drawable.call_computer_help);
						txt_info.setText("Conectando a internet para obtener IP del Servidor");
						break;
					// Marks an open dialog or request; the dialog buttons and replies restart
					// ticking, not this case.
					case -3:
						txt_info.setText("Realizando petición de IP");
						btn_web.setBackgroundResource(R.drawable.call_computer_help);
						break;
					case -2:
						txt_info.setText("Error al vincualr");
						btn_web.setBackgroundResource(R.drawable.call_computer_delete);
						break;
					case 0:
						btn_web.setBackgroundResource(R.drawable.call_computer_256);
						txt_info.setText("Conectando con el servidor TPV");
						Globals.configConectToTPV = 1;
						break;
					// The status becomes -3 before the dialog opens, so ticking stops while the
					// user types.
					case 1:{
						Globals.configConectToTPV = -3; //instancia modal
						btn_web.setBackgroundResource(R.drawable.call_computer_config);
						txt_info.setText("Petición de usuario");
						requestUserLinkToTPV();
						break;
					}
					// Reached when the user dialog returns an empty mail or is cancelled; asks for
					// a server ID or a host:port address instead.
					case 2:{
						Log.d(nombre_interno_clase,"borrar datos:\t=");
						Globals.configConectToTPV = -3; //instancia modal
						btn_web.setBackgroundResource(R.drawable.call_computer_config);
						txt_info.setText("Petición de enlace al servidor");
						requestLinkToTPV();
						break;
					}
					case 9: {
						btn_web.setBackgroundResource(R.drawable.call_computer_check);
						txt_info.setText("TPV vinculada correctamente");
						Globals.configConectToTPV = -1;
						break;
					}
					}//FIN DE SWITCH
					if (Globals.configConectToTPV > -2) Iniciar_Timer_Config();
				
				} else {
					// VAMOS A PONER EL Enlazar el producto
					if (Globals.configLinkDevice != -1){
						Log.d(nombre_interno_clase,"configLinkDevice:\t="+Globals.configLinkDevice);
						switch (Globals.configLinkDevice) {
						case -3: 
							btn_tpv.setBackgroundResource(R.drawable.pocket_pc_delete);
							txt_info.setText("Usuario ha cancelado el link. ");
							break;
						case -2:
							btn_tpv.setBackgroundResource(R.drawable.pocket_pc_config);
							break;
						// linkPosObtainID sends the request and the stage then parks at -2; the
						// linkDevice reply sets 9 or opens the retry dialog.
						case 0:
							btn_tpv.setBackgroundResource(R.drawable.pocket_pc_256);
							txt_info.setText("Tratando de enlazar este dispositivo al TPV");
							linkPosObtainID();
							Globals.configLinkDevice = -2;
							break;
						case 9: 
							btn_tpv.setBackgroundResource(R.drawable.pocket_pc_check);
							txt_info.setText("ok");
							Globals.configLinkDevice = -1;
							break;
						}
						if (Globals.configLinkDevice > -2) Iniciar_Timer_Config();
					} else {
						if(Globals.configSincroData != -1){
							Log.d(nombre_interno_clase,"configSincroData:\t="+Globals.configSincroData);
							switch(Globals.configSincroData) {
							case -2:
								btn_act.setBackgroundResource(R.drawable.import_database_config);
								break;
							// A fresh sync starts from zero sent lines; later batches reuse the
							// count taken from the previous reply.
							case 0:
								btn_act.setBackgroundResource(R.drawable.import_database_256);
								txt_info.setText("Tratando de sincronizar datos del TPV");
								Globals.lineas_enviadas = 0L;
								sincronizar_tpv();
								Globals.configSincroData = -2;
								break;
							// Set by processFinish when a mounted batch came back with finalizado
							// "0", so the next batch is requested with the updated
							// lineas_enviadas.
							case -3: 
								btn_act.setBackgroundResource(R.drawable.import_database_config);
								sincronizar_tpv();
								Globals.configSincroData = -2;
								break;
							case 9: 
								btn_act.setBackgroundResource(R.drawable.import_database_check);
								txt_info.setText("ok");
								Globals.configSincroData = -1;
								break;
							}
							if (Globals.configSincroData > -2) Iniciar_Timer_Config();
						} else {
							if (Globals.configSincroFunctions != -1){
								Log.d(nombre_interno_clase,"configSincroFunctions:\t="+Globals.configSincroFunctions);
								switch(Globals.configSincroFunctions) {
								case -2:
									btn_fun.setBackgroundResource(R.drawable.multi_tool_config);
									break;
								// The functions job reports back as async mountdb with process
								// createfunctions, which sets 9 or -3.
								case 0:
									btn_fun.setBackgroundResource(R.drawable.multi_tool_256);
									txt_info.setText("Tratando de generar funciones");
									generar_bases_datos.Programar_funciones(delegate, activity,"mago",false);
									Globals.configSincroFunctions = -2;
									break;
								case -3: 
									txt_info.setText("Error interno al tratar de generar las funciones del TPV");
									btn_fun.setBackgroundResource(R.drawable.multi_tool_delete);
									break;
								case 9: 
									btn_fun.setBackgroundResource(R.drawable.multi_tool_check);
									txt_info.setText("ok");
									Globals.configSincroFunctions = -1;
									break;
								}
								if (Globals.configSincroFunctions > -2) Iniciar_Timer_Config();
							} else {
								// Reached only when all six statuses are -1.
								Globals.virtuaPosConfigured = true;
								{
									Globals.ConectedToTpv	= 0;
									Globals.ConectedToCloud = 1;
									Globals.versiondata_demo = false;
									
									SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
									Globals.savePreferences(preferences);
									
									finish();
								}
							}	
						}
					}
				}
			}
		}
	}
	
	/**
	 * Requests one batch of sync data, sending the lineas_enviadas count from the previous reply;
	 * the answer is tagged sincro. Example: the first request sends 0; a reply with
	 * lineas_enviadas 500 and finalizado 0 leads, after the mount, to a second request sending
	 * 500.
	 */
	private void sincronizar_tpv(){
		Log.e(nombre_interno_clase,"sincronizar_tpv");
		Globals.Url_Data = null; 
		JSONObject data = new JSONObject();
		try {
			
			data.put("funcion", "sincro");
			data.put("funcion2", "mago");
			data.put("mesa_numero", "");
			data.put("mesa_activa", "0");
			data.put("lineas_enviadas", Globals.lineas_enviadas);
			data = Globals.addDataToSend(data);
			
			sendAsyncUrlData(Globals.server_Url+Globals.server_SincroData, data, "sincro","");
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Logged even when building the JSON failed, in which case nothing was sent.
		Log.e(nombre_interno_clase,"json enviado al tpv:"+data.toString());
	}
	
	
	// LINK A cloud
    private void linkPosObtainID(){
    	Log.e(nombre_interno_clase,"enlazar_tpv_obtenr_id");
    	
    	JSONObject data = new JSONObject();
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
			Globals.loadPreferences(preferences);
			
			data.put("funcion", "enlazar");
			data.put("funcion2", "mago");
			data.put("mail", Globals.PrefConMail);
			data.put("password", Globals.PrefConPass);
			data.put("linkid", Globals.PrefLinkID);
			data = Globals.addDataToSend(data);
			// La contraseña no se escribe en el log
			JSONObject datos_log = new JSONObject(data.toString());
			datos_log.put("password", "****");
			Log.e(nombre_interno_clase,"datos="+datos_log.toString());
			Log.e(nombre_interno_clase,"datos="+Globals.server_Url+Globals.server_linkDevice);

			sendAsyncUrlData(Globals.server_Url+Globals.server_linkDevice, data, "linkDevice","");
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    	
    }
	
    /**
     * Always reports 2, which sends the database stage on to dataBaseCreateOrUpdate.
     */
    private void dataBaseTestExist(){
    	Globals.configDbStaus = 2;
	}
	
	
	
	/**
	 * OK with a non-empty mail saves both fields and clears PrefConID. It then points iplocal and
	 * puerto at the real server over HTTPS when db_version_grabar is set, or at the local server
	 * without HTTPS otherwise, and marks the stage 9. OK with an empty mail moves to status 2, the
	 * ID dialog. Cancel sets 2 without scheduling a tick, so that dialog opens only once ticking
	 * restarts, for example from onResume or a button.
	 */
	private void requestUserLinkToTPV(){
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		Globals.loadPreferences(preferences);
		
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		String id_act = Globals.PrefConMail; 
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this );
		LayoutInflater li = getLayoutInflater();
		
		View v_form = li.inflate(R.layout.clouduserpass,null);
		builder.setView(v_form);
		
		final EditText inputMail = (EditText) v_form.findViewById(R.id.input_mail);
		final EditText inputPass = (EditText) v_form.findViewById(R.id.input_pass);
		
		inputMail.setText(Globals.PrefConMail);
		inputPass.setText(Globals.PrefConPass);
		
		    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Editable value = inputMail.getText();
					Editable value2 = inputPass.getText();
					String mail = String.valueOf(value);
					String pass = String.valueOf(value2);
					Globals.PrefConMail = mail;
					Globals.PrefConPass = pass;
					
					Log.e("valor=","mi dato="+mail);
					if (mail.equals("")){
						Globals.configConectToTPV = 2;
					} else {
						Globals.PrefConID = "";
						Log.e("valor=", " mail="+mail );
						
						if (Globals.db_version_grabar){
							Globals.iplocal = Globals.virtuaposRealServerUrl;
							Globals.puerto  = Globals.virtuaposRealServerPort;
							Globals.virtuapos_use_https=true;
						}else{
						    Globals.iplocal = Globals.virtuaposLocalServerUrl;
						    Globals.puerto  = Globals.virtuaposLocalServerPort;
							Globals.virtuapos_use_https=false;
						}

						Globals.configConectToTPV_ID = "0";
						Globals.savePreferences(sharedPrefs);
						Globals.configConectToTPV = 9;
					}
					// Resumes ticking, which the -3 status had stopped while the dialog was open.
					Iniciar_Timer_Config();
				}
    		});
    
		    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Globals.configConectToTPV = 2;
				}
    		});
    
		    builder.show();
	}
	
	
	/**
	 * Asks for a numeric server ID or a host:port address, plus a link ID. A numeric entry clears
	 * iplocal and puerto and sets -4 so getIpFromID looks the address up. A host:port entry is
	 * stored, split and marked 9. An empty entry, or Cancel, leaves the status at -3 with no tick
	 * scheduled.
	 */
	private void requestLinkToTPV(){
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		Globals.loadPreferences(preferences);
		
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		String id_act = sharedPrefs.getString("PrefConID", ""); 
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this );
		LayoutInflater li = getLayoutInflater();
		
		View v_form = li.inflate(R.layout.cloudipask,null);
		builder.setView(v_form);
		
		final EditText inputID = (EditText) v_form.findViewById(R.id.input_id);
		final EditText inputLinkID = (EditText) v_form.findViewById(R.id.input_link_id);
		inputID.setText(Globals.PrefConID);
		
		    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Editable value = inputID.getText();
					String mi_valor = String.valueOf(value);
					Globals.PrefConID = mi_valor;
					Globals.PrefLinkID= String.valueOf(inputLinkID.getText());
					Log.e("valor=","mi dato="+mi_valor);
					if (!mi_valor.equals("")){
						Globals.PrefConID = mi_valor;
	
						if (MathFunctions.mathIsNumeric(mi_valor)){
							Log.e("valor=","mi dato es nuemerico="+mi_valor);
							Globals.iplocal = "";
							Globals.puerto  = "";
							Globals.configConectToTPV = -4;
							Globals.configConectToTPV_ID = mi_valor;
						} else {
							// indexOf gives the first colon's position, or -1 without one; a colon
							// at position 0 is also rejected and sends the stage back to 1.
							// Example: "srv:9000" gives position 3, host "srv" and port "9000",
							// and anything after a second colon stays in the port.
							Integer num_puntos = mi_valor.indexOf(":");
							String ip_tpv = "";
							String puerto_tpv = "";
							if (num_puntos>0){
								Log.e("valor=", "Encontrados dos puntoso="+mi_valor);
								SharedPreferences.Editor editor = sharedPrefs.edit();
								editor.putString("PrefConID", mi_valor);
								editor.commit();
								
								ip_tpv =  mi_valor.substring(0, num_puntos);
								puerto_tpv = mi_valor.substring(num_puntos+1, mi_valor.length());
								Log.d(nombre_interno_clase,                          "ip=->"+ip_tpv+"puerto="+puerto_tpv+"<-");
								Globals.iplocal = ip_tpv;
								Globals.puerto  = puerto_tpv;
							}else{
								Globals.iplocal = "";
								Globals.puerto  = "";
								Log.e("valor=", "mi dato no es correcto!!="+mi_valor );
								Globals.configConectToTPV = 1;
								ip_tpv="";
							}
							// Runs on both branches, so the cleared address is saved too when the
							// entry was rejected.
							Globals.savePreferences(sharedPrefs);
							
							if (!ip_tpv.equals("")){
								Globals.configConectToTPV = 9; //ok
							}
						}
						Iniciar_Timer_Config();
					} 
				}
    		});
    
		    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
    		});
    
		    builder.show();
	}
	
	/**
	 * Sets 9 when HttpUtils.hayInternet reports a connection. Otherwise it sets 2 and counts the
	 * failure, and after more than five failures it shows a dialog asking for manual wifi and ends
	 * the stage with -2.
	 */
	private void wifiConfirmStatus(){
		if (!HttpUtils.hayInternet(activity.getApplicationContext())){
			Globals.configWifiStaus = 2;
			contador_intentos = contador_intentos +1;
			if (contador_intentos > 5){
				AlertDialog.Builder dialogo1 = new AlertDialog.Builder(activity);
	        	dialogo1.setMessage("Debe activar el wifi manualmente.");
	        	dialogo1.setNeutralButton("OK",null );
	        	dialogo1.show();
	        	
	        	contador_intentos = 1;
	        	
	        	Globals.configWifiStaus = -2;
			}
			return;
		}
		
		Globals.configWifiStaus = 9;

	}
	/**
	 * The first call only fetches the WifiManager and asks for wifi to be enabled, leaving the
	 * status at 2 so the next tick checks again. Later calls set 9 once wifi is on and internet is
	 * reachable, and count every call. At one tick per second, the limit of 60 gives up with a
	 * dialog and -2 after about a minute.
	 */
	private void wifiActivate(){
		if (wifiManager!=null){
			if (wifiManager.isWifiEnabled()){
            	if (HttpUtils.hayInternet(activity)){
                	Globals.configWifiStaus = 9;
            	}
        	}
    		
        	contador_intentos = contador_intentos +1;
        	if (contador_intentos > 60){
				AlertDialog.Builder dialogo1 = new AlertDialog.Builder(activity);
        		dialogo1.setMessage("Debe activar el wifi manualmente.");
        		dialogo1.setNeutralButton("OK",null );
            	dialogo1.show();

            	contador_intentos = 1;
            	Globals.configWifiStaus = -2;
        	}
		} else {
			wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    		wifiManager.setWifiEnabled(true); 
		}
	}
	
	
	//********************************************************************************************************
	//*****************************************Callback for changes ******************************************
	//********************************************************************************************************
	@Override
	public void processFinish(String resultado){
		Log.d(internalClassName,"REcibido processFinish= : " +resultado.length() );
		JSONObject respuesta = null;
		try {
			respuesta = new JSONObject(resultado);
			
			// mountdb replies come from both the functions job and the data mount task; only
			// process createfunctions tells them apart.
			if (respuesta.getString("async").equals("mountdb")){
				if (respuesta.getString("process").equals("createfunctions")){
					if (respuesta.getString("result").equals("ok")){
						Globals.configSincroFunctions = 9;
					}else{
						Globals.configSincroFunctions = -3;
					}
					Iniciar_Timer_Config();
					
				}  else{
					if (respuesta.getString("result").equals("ok")){
						//Actualizar la variable para que actualice
						if(Globals.lineas_enviadas_finalizado.equals("0")){
							// finalizado "0" means more batches remain, so -3 requests the next
							// one; any other value completes the stage. On success
							// Iniciar_Timer_Config runs twice, and the second call is ignored
							// because a tick is already pending.
							Globals.configSincroData = -3;	
						}
						else{
							Globals.configSincroData = 9;
						}
						Iniciar_Timer_Config();
					}else{
						// A failed mount parks the stage at -2; the tick scheduled next shows the
						// waiting icon and stops.
						Globals.configSincroData = -2;
					}
					Iniciar_Timer_Config();
				}
			}
			
			if (respuesta.getString("async").equals("createdb")){
				if (respuesta.getString("result").equals("ok")){
					Globals.configDbStaus = 9;
				}else{
					// -3 has no case in the database switch and is below -2, so a failed creation
					// stops ticking until the database button sets 0.
					Globals.configDbStaus = -3;
				}
				Iniciar_Timer_Config();
			}
			
			if (respuesta.getString("async").equals("geturl")){
				if (respuesta.getString("process").equals("getIpFromID")){
					// The data field arrives Base64-encoded and is decoded before
					// Globals.ProcessWebFunction reads it. The stage completes only if that leaves
					// iplocal non-empty; otherwise the status stays -4 and no tick is scheduled.
					String datos = Functions.decodificar_base64(respuesta.getString("data").toString());
					Globals.ProcessWebFunction(PreferenceManager.getDefaultSharedPreferences(activity), datos);
					if (!Globals.iplocal.equals("")){
						Globals.configConectToTPV = 9;
						Iniciar_Timer_Config();
					}
				}
				if (respuesta.getString("process").equals("linkDevice")){
					String datos = Functions.decodificar_base64(respuesta.getString("data").toString());
					Log.d(internalClassName,"REcibido linkDevice= : " +datos.toString() );
					// A literal ERROR reply, or one that ProcessWebLink refuses, keeps the device
					// stage parked and offers a retry that restarts from the connection stage.
					if (datos.equals("ERROR")){
						btn_tpv.setBackgroundResource(R.drawable.pocket_pc_config);
						toastActivateListening();
					} else {
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
						Log.d(internalClassName,"REcibido ProcessWebLink= : " +datos.toString() );
						if (!Globals.ProcessWebLink(preferences,datos)){
							//La grbación no es correcta
							btn_tpv.setBackgroundResource(R.drawable.pocket_pc_config);
							toastActivateListening();
						}else {
							Globals.configLinkDevice = 9; //Marcamos la operación como ok
							Iniciar_Timer_Config();
						}
					}
				}
				if (respuesta.getString("process").equals("sincro")){
					String datos = Functions.decodificar_base64(respuesta.getString("data").toString());
					Log.d(internalClassName,"REcibido ProcessWebLink= : " +datos.length());
					//Procesar datos de la Web
					if (!processSyncroFromCloud(datos)){
						Globals.configSincroData = -2;
						//Error al montar los datos
					}
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(internalClassName,"REcibido processFinish= : " );
	
	
	}
	
	private void toastActivateListening(){
		// Only the positive button is attached; pressing it resets the connection and link stages
		// to 0 and schedules a tick, so credentials are asked for again before the link is
		// retried. Dismissing the dialog any other way leaves the link stage parked at -2.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	                Globals.configLinkDevice = 0;
	                Globals.configConectToTPV = 0;
	                break;
	            case DialogInterface.BUTTON_NEGATIVE:
	            	Globals.configLinkDevice = 0;
	                Globals.configConectToTPV = 0;
	                break;
	            }
	            Iniciar_Timer_Config();
	        }
	    };

	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("Es posible que el usuario y la contraseñan sean incorrectas "+" ¿Reintentar?");
		builder.setPositiveButton("Reintentar", dialogClickListener);
		builder.show();
	}
	
	
	@Override
	public void processUpdate(int numLines) {
	}
	
	
	
	//Callback de datos en String 
	@Override
	public void processStringCallBack (String resultado){
	}
	
/**
 * When the database exists, compares its installed version with Globals.db_version. An older
 * version starts AsyncCreateDbFromJson with the schema from generar_bases_datos and parks at -2
 * until the createdb reply. A current or newer version sets 9 at once, and a missing database sets
 * -2, which stops ticking. Example: installed 3 and db_version 5 starts the rebuild; installed 5
 * goes straight to 9.
 */
public void dataBaseCreateOrUpdate(){
        //Generar base de datos
        if (Tpv.clsdbtpv.DataBaseExiteOk()) {
            int version_instalada = Tpv.db.getVersion();
            Log.d(nombre_interno_clase, "comprobar_db_existe Existe" + version_instalada);
            if (version_instalada < Globals.db_version) {
                Log.d(nombre_interno_clase, "comprobar_db_existe Generando");
                int localVersion = 0;
                Boolean generar_db = false;
                localVersion = version_instalada;
                Log.d(internalClassName, "Version:" + localVersion);
                if (localVersion == Globals.db_version) { // Version En desarrollo
                    Log.d(internalClassName, "Version en development actualizar o crear:");
                    if (!Globals.db_version_grabar) {
                        generar_db = true;
                    }
                } else { //Version inferior
                    Log.d(internalClassName, "Version inferior, actualizar o crear:");
                    generar_db = true;
                }
                if (generar_db) {
                    Log.d(nombre_interno_clase, "Montando base de datos:\t=" + Globals.configDbStaus);
                    Globals.configDbStaus = -3;
                    JSONArray arrays = new JSONArray();

                    arrays = generar_bases_datos.getJsonArrayDB();

                    AsyncCreateDbFromJson mountdb = new AsyncCreateDbFromJson();
                    mountdb.initialice(delegate, Tpv.db, arrays, activity, false, Globals.db_version, Globals.db_version_grabar);
                    mountdb.delegate = delegate;
                    mountdb.execute();

                }
                Globals.configDbStaus = -2;
            } else {
                Globals.configDbStaus = 9;
            }
        } else{
			Globals.configDbStaus = -2;
		}

    }

    /**
     * For funcion sincro, stores the reply's lineas_enviadas and finalizado for the next request
     * and starts AsyncMountDb on the data array, whose completion returns as a mountdb reply.
     * Other funcion values are ignored. A non-numeric lineas_enviadas throws
     * NumberFormatException, which the JSONException handler does not catch.
     */
    private boolean processSyncroFromCloud(String datos){
    	JSONObject respuesta = null;
		try {
			respuesta = new JSONObject(datos);
			
			Log.d(internalClassName,"ProcessSyncroFromTPV = : " +respuesta.toString());
			
			if (respuesta.getString("funcion").equals("sincro")){
				JSONArray DatosArray = respuesta.getJSONArray("data");
				Globals.lineas_enviadas = Long.valueOf(respuesta.getString("lineas_enviadas"));
                Globals.lineas_enviadas_finalizado =respuesta.getString("finalizado");
				Log.d(internalClassName,"ProcessSyncroFromTPV = : " +DatosArray.length());
				
				AsyncMountDb mountdb = new AsyncMountDb();
				mountdb.useCharsetISO = false; // Devueltos en utf8
				mountdb.initialice(delegate, Tpv.db, DatosArray,activity);
				mountdb.execute();	
				
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
    }

	/**
	 * Starts an AsyncUrlGet to Url with urldata appended, sending data as JSON. The processName
	 * values used here (sincro, linkDevice, getIpFromID) are the strings processFinish compares
	 * with the reply's process field.
	 */
	public void sendAsyncUrlData (String Url, JSONObject data, String processName, String urldata){
		Log.e(internalClassName,"sendAsyncUrlData :"+processName);
		
		AsyncUrlGet AsyncGet = new AsyncUrlGet();
		AsyncGet.initialice(delegate, activity, Url+urldata, data,0);
		AsyncGet.processName = processName;
		AsyncGet.sendJsonAsData = true;
		AsyncGet.execute();
		
		Log.e(internalClassName,"sendAsyncUrlData :FIN:");	
	}
	
    /**
     * Asks the TPV lookup service for the address behind a numeric ID, passing the ID in both the
     * JSON body and the query string; the reply returns as geturl with process getIpFromID. The
     * empty check reads Globals.configConectToTPV_ID, the only value passed here. When it is
     * empty, the stage drops to -3 and the tick then scheduled stops there.
     */
    protected void getIpFromID(String id){ // Solicitar IP

        Log.d(nombre_interno_clase,"Solicitar_auto_Config");
        if (!Globals.configConectToTPV_ID.equals("")){

            JSONObject data = new JSONObject();
            try {
                data.put("funcion", "autoconfig");
                data.put("funcion2", "mago");
                data.put("getid", id);


                sendAsyncUrlData(Globals.server_TPV_Url+Globals.server_LinkUrl, data, "getIpFromID","?getid="+id+"&funcion2=mago");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else{
            Globals.configConectToTPV = -3;
            Iniciar_Timer_Config();
        }
    }
	
	
	
	
}
