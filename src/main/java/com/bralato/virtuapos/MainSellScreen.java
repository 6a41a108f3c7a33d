/*
 * Runs the point-of-sale sell screen: it loads preferences, opens the database, builds the keypads
 * and button panels into a portrait or landscape layout, and sends every on-screen and hardware
 * key to static actions on Tpv. Most shared state lives in static fields of Tpv and Globals.
 * onCreate must therefore publish this activity, the database and each panel there before any
 * handler, resize or callback can use them. Payment results from launched activities come in as
 * onActivityResult extras, or as a deep-link URI read in onNewIntent; both record a payment on
 * Tpv.currentSell and then close the sale. Async request results come back through processFinish,
 * which dispatches on the function name, and redimensionar_pantalla recomputes every panel size in
 * grid cells whenever the view mode or configuration changes.
 */
package com.bralato.virtuapos;

import DorroRex.AsyncResponse;

import Pridario.SellItem;
import Pridario.Waiter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bralato.GlobalProcess;
import com.bralato.Globals;
import com.bralato.TPVProcess;

import controles.AsyncTPVCallBack;
import controles.BotoneraFunctions;
import controles.Botonera_Aditivos;
import controles.Botonera_Items;
import controles.Botonera_Multi_Precios;
import controles.Botonera_TYC;
import controles.Grid_Venta;
import controles.Pad_Numerico;
import controles.ShowTables;
import controles.Tpv;
import controles.Visor;

import belriNix.AndroidFunctions;

import functions.DialogFunctions;
import functions.Functions;
import functions.colorFunctions;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the AsyncResponse delegate (processFinish) and the AsyncTPVCallBack delegate
 * (pulsadoNumero, pulsadoAditivo); onCreate stores it in Tpv.delegate and Tpv.delegateTPV, and the
 * panels built afterwards call back into it through those fields.
 */
public class MainSellScreen extends Activity  implements AsyncResponse, AsyncTPVCallBack{

	/**
	 * Root container of the sell screen; onCreate gives it a key listener that consumes every key
	 * event it receives.
	 */
	private LinearLayout linearLayoutTPVContainer=null;

	
	/**
	 * Panel containers looked up once in onCreate; redimensionar_pantalla sets each one's width
	 * and height in grid cells, using different cell counts for landscape and portrait.
	 */
	private LinearLayout lly_visor=null;
	private LinearLayout lly_botonera_botones_totales=null;
	private FrameLayout lly_grid_items_venta=null;
	private LinearLayout lly_botonera_funciones_escape=null;
	private LinearLayout lly_botonera_aditivos=null;
	private LinearLayout lly_botonera_multi_precios=null;
	private LinearLayout lly_botonera_articulos=null;
	private LinearLayout lly_botonera_funciones=null;
	private LinearLayout lly_visual_mesas=null;
	private LinearLayout lly_botonera_Tyc=null;
	private LinearLayout lly_pad_numerico=null;
	private LinearLayout lly_Funciones_total=null;
	
	/**
	 * Buttons from the inflated layout. The resize code null-checks most of them, but onCreate
	 * attaches listeners to buttonEscape, btn_borrar, btn_subtotal, btn_total, btn_mesa and
	 * btn_con_sin without a check, so both layouts must contain those six.
	 */
	private Button buttonEscape=null;
	private Button btn_mesa=null;
	private Button btn_visual_mesas=null;
	private Button btn_la_cuenta=null;
	private Button btn_con_sin=null;
	private Button btn_borrar=null;
	private Button btn_funcion=null;
	private Button btn_ver_pad_numerico=null;
	private Button btn_ver_grid_ventas=null;
	private Button btn_subtotal=null;
	private Button btn_total=null;
	private Button btn_visor_volver=null;
	

	/**
	 * Gates most debug logging; several Log calls, such as the ones in onActivityResult and
	 * onCreate, ignore it and always run.
	 */
	private boolean ver_log=true;
	
	private static String TAG = "MainSellScreen";
		
	//Variables del servicio coonector.
	Messenger mService = null;
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop; onStop
	 * reads it so that unbindService runs only on a connection that is actually bound.
	 */
	boolean bound;

	
	/**
	 * Turns hardware keyboard and scanner keys into TPV actions. Every handled key returns true,
	 * which consumes the event so the framework's default handling doesn't also run.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (ver_log) Log.e(TAG, "Keypress=" + keyCode + "event" + event);
        // Android key codes 7 to 16 are KEYCODE_0 to KEYCODE_9, so subtracting 7 gives the digit;
        // for example, key code 12 is sent as "5".
        if (keyCode  >= 7 && keyCode <= 16) { //teclas numericas 0-9
	    	Tpv.pulsado_numero_desde_teclado(String.valueOf(keyCode-7));
	    	return true;
	   	}
	   	else if (keyCode== 13) {
	    	Tpv.Pulsado_subtotal();
	    	return true; 
	   	}
	   	
	   	else if (keyCode== 10) {
	    	Tpv.Pulsado_subtotal();
	    	return true; 
	   	}	   	
	   	else if (keyCode== 40) {
	    	Tpv.Pulsado_subtotal();
	    	return true; 
	   	}
	   	
	   	else if (keyCode== 66) { //KEYCODE_ENTER
	    	// Enter acts like the on-screen subtotal button and goes through the same
	    	// Tpv.Pulsado_subtotal path.
	    	Tpv.Pulsado_subtotal();
	    	return true; 
	   	}
	    // Scan codes are checked only after no key-code branch has matched; either of these two
	    // scan codes makes Tpv read an external barcode.
	    if (event.getScanCode()==87) {
	    	Tpv.functionGetExternalCodeBar();
	    	return true; 
	    }
	    
	    if (event.getScanCode()==88) {
	    		    	Tpv.functionGetExternalCodeBar();
	    	return true; 
	    }
	  
		// The A key is consumed with no action, so it never reaches the default handler.
		if (keyCode == KeyEvent.KEYCODE_A) {
	    	return true; 
	   	}
	  
		// Any other key goes to the framework's default Activity handling.
		return super.onKeyDown(keyCode, event);
    }

		



	/**
	 * Each recognised extra below is handled on its own, in the order written, so a result that
	 * carries several keys triggers several actions. Any exception, such as bad numeric text or a
	 * missing extra, is caught at the end and only printed, and the sale keeps whatever changes
	 * the earlier steps made.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		Log.e(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);

		// Without an intent or extras nothing is processed and only a warning is logged.
		if (resultIntent != null && resultIntent.getExtras() != null) {
			//volcado al log de los extras recibidos
			Bundle resultBundle = resultIntent.getExtras();
			// Dumps every extra to the log, printing "NULL" for null values so that the string
			// concatenation still shows the key.
			for (String keyGuardado : resultBundle.keySet()) {
				Object valor = resultBundle.get(keyGuardado) != null ? resultBundle.get(keyGuardado) : "NULL";
				Log.d(TAG, "LOGQR:Inicio onActivityResult " + keyGuardado + " : " + valor);
			}
			Bundle resultBundle2 = resultIntent.getExtras();
			if (resultBundle2 != null) {
				for (String keyGuardado : resultBundle2.keySet()) {
					Object valor = resultBundle2.get(keyGuardado) != null ? resultBundle2.get(keyGuardado) : "NULL";
					Log.d(TAG, "LOGQR:Inicio onActivityResult" + keyGuardado + " : " + valor);
				}
			}

			try {
				// Wallet payment result; only the value "ok" changes the sale.
				if(resultIntent.hasExtra("wayletpayment")){
					String pagado_con_wayletpayment=resultIntent.getStringExtra("wayletpayment");
					Log.e(TAG,"onActivityResult:Cargando wayletpayment:"+pagado_con_wayletpayment);
					if(pagado_con_wayletpayment.equals("ok")){
						String coupones_pagado=resultIntent.getStringExtra("discount_cents");
						String waylet_pagado=resultIntent.getStringExtra("ticket_cents");
						String uuidPayment=resultIntent.getStringExtra("transactionuuid");
						Log.d(TAG,"onActivityResult:Cargando wayletpayment coupones:"+coupones_pagado);
						Log.d(TAG,"onActivityResult:Cargando wayletpayment waylet_pagado:"+waylet_pagado);
						// Amounts arrive as whole cents in string form and dividing by 100.0 gives
						// currency units; for example, ticket_cents "1250" becomes 12.5 and
						// discount_cents "300" becomes 3.0. Non-numeric text makes Integer.valueOf
						// throw, and the outer catch absorbs it.
						double monectario_pagado=Integer.valueOf(waylet_pagado)/100.0;
						double coupones_eneuros=Integer.valueOf(coupones_pagado)/100.0;
						// A nonzero coupon becomes a sale line with quantity -1, priced at the
						// coupon amount, so it lowers the total. Its VAT rate is copied from the
						// first article, which needs at least one line in the sale, because get(0)
						// throws on an empty list.
						if(coupones_eneuros!=0){
							double iva_generico=Tpv.currentSell.mis_Articulos.get(0).getIvaventa();
							SellItem nuevo=new SellItem();
																
							nuevo.setNombre("Cupon Waylet");											
							nuevo.setTipo_normal(true);
							nuevo.setCantidad(-1);
							nuevo.setIvaventa(iva_generico);
							nuevo.setPrecioVarios(coupones_eneuros);										
							Tpv.currentSell.mis_Articulos.add(nuevo);
							
							// The totals are recomputed right after the coupon line is added and
							// before the wallet amount is recorded as a payment.
							Tpv.currentSell.calculaTotalYDevuelveValor();
							
						}
						// Only a nonzero wallet amount is recorded as a payment, together with the
						// transaction uuid from the result.
						if(monectario_pagado !=0){
							Tpv.currentSell.anadir_forma_de_pago_wailet(monectario_pagado,uuidPayment);
							
						}
						// After an "ok" result the sale is closed even if both amounts were zero.
						Tpv.Cerrar_Venta_Despues_Pago(true);
					}
				}
				// A plain barcode is looked up as an item, just like a barcode typed or scanned on
				// the screen.
				if(resultIntent.hasExtra("barcode")){
					String barcode=resultIntent.getStringExtra("barcode");
					Tpv.functionItemByCodebar(barcode);
					Log.d(TAG,"onActivityResult:Cargando REcepcionado:"+barcode);
					
				}
				// An offer barcode goes to offer processing instead of the item lookup.
				if(resultIntent.hasExtra("offertbarcode")){
					String barcode=resultIntent.getStringExtra("offertbarcode");
					Tpv.processOfferCodeBar(barcode);
					Log.d(TAG,"onActivityResult:Cargando offertbarcode:"+barcode);
					
				}
				
				// A wallet barcode is passed to Tpv.Pulsado_qr_waylet.
				if(resultIntent.hasExtra("wayletbarcode")){
					String barcode=resultIntent.getStringExtra("wayletbarcode");
					Tpv.Pulsado_qr_waylet(barcode);
					Log.d(TAG,"onActivityResult:Cargando wayletbarcode:"+barcode);
					
				}
				// A successful scan result is only logged; its data is not used.
				if(resultIntent.hasExtra("scan")){
					if(resultIntent.getStringExtra("scan").equals("ok")){
						String scan_resultFromData=resultIntent.getStringExtra("data");
						Log.d(TAG,"onActivityResult: es un scan data!:"+scan_resultFromData);
					}
				}
				// Generic payment result. payment_amount is in cents, so "4599" becomes 45.99; it
				// is recorded together with the payment_json extra, and then the sale is closed.
				// Any value other than "ok" is only logged.
				if(resultIntent.hasExtra("payment")){
					if(resultIntent.getStringExtra("payment").equals("ok")){
						Log.d(TAG,"onActivityResult: es un payment!:"+resultIntent.getStringExtra("payment"));
						Log.d(TAG,"onActivityResult: es un payment_amount!:"+resultIntent.getStringExtra("payment_amount"));//se necesita el payment_amount para decir el amount final.
						Log.d(TAG,"onActivityResult: es un json_text!:"+resultIntent.getStringExtra("json_text"));
						Double monto_final_ba=0.0;
						monto_final_ba=Double.valueOf(resultIntent.getStringExtra("payment_amount"))/100.0;
						Log.i(TAG, "payment_amount"+monto_final_ba);
						Log.i(TAG, "payment_amount"+resultIntent.getStringExtra("payment_amount"));
						Tpv.currentSell.anadir_forma_de_pago_json_payment(monto_final_ba,resultIntent.getStringExtra("payment_json"));
		        	   	
						Tpv.Cerrar_Venta_Despues_Pago(true);
						Log.d(TAG,"onActivityResult:Devuelta de pago!:");
					}
					else {
						Log.d(TAG,"onActivityResult:Devuelta de pago erroneo!:");
					}
				}
				
				// Unlike the other payment branches, this one neither records a payment nor closes
				// the sale. It only parses the amounts and prints the terminal ticket when
				// opt_PrintTicketDatafono is set.
				if(resultIntent.hasExtra("cashless_charge")){
					if(resultIntent.getStringExtra("cashless_charge").equals("ok")){
						Log.d(TAG,"onActivityResult: es un cashless_charge payment!:"+resultIntent.getStringExtra("cashless"));
						Log.d(TAG,"onActivityResult: es un cashless_charge payment_amount!:"+resultIntent.getStringExtra("payment_amount"));//se necesita el payment_amount para decir el amount final.
						Log.d(TAG,"onActivityResult: es un cashless_charge amount_after_payment!:"+resultIntent.getStringExtra("amount_after_payment"));
						Double monto_final_cc=0.0;
						// Dividing a Double by 100 gives a floating-point result, so "1000"
						// becomes 10.0.
						monto_final_cc=Double.valueOf(resultIntent.getStringExtra("payment_amount"))/100;
						Double monto_final_despues_pago_cc=0.0;
						monto_final_despues_pago_cc=Double.valueOf(resultIntent.getStringExtra("amount_after_payment"))/100;
						if (Globals.opt_PrintTicketDatafono) {
							Tpv.pulsado_print_directo_datafono_visa();
							
						}
					}
					
				}
				// Cashless result; pago_token defaults to false when the extra is absent.
				if(resultIntent.hasExtra("cashless") ){
					if(resultIntent.getStringExtra("cashless").equals("ok")){
						Boolean pago_con_token_cl=false;
						pago_con_token_cl=resultIntent.getBooleanExtra("pago_token",false);
						Log.d(TAG,"onActivityResult: es un pago_token!:"+pago_con_token_cl);
						
						Double monto_final_cl=0.0;
						monto_final_cl=Double.valueOf(resultIntent.getStringExtra("payment_amount"))/100;
						Double monto_final_despues_pago_cl=0.0;
						monto_final_despues_pago_cl=Double.valueOf(resultIntent.getStringExtra("amount_after_payment"))/100;
						Log.i(TAG, "onActivityResult:payment_amount"+monto_final_cl);
						Log.i(TAG, "onActivityResult:amount_after_payment"+monto_final_despues_pago_cl);
								
						String dni_tarjeta_cl= resultIntent.getStringExtra("cashless_card");
						Log.i(TAG, "onActivityResult:cashless_card"+dni_tarjeta_cl);
						// When paid by token, the whole sale is settled through
						// pagar_todo_con_token and the parsed amount is not used; otherwise a
						// cashless payment is added for that amount and the card identifier.
						if (pago_con_token_cl) {
							//eligio el dni una vez y todo lo pagado fue con ese dni... proceder al pago colocando
							Tpv.currentSell.pagar_todo_con_token();
						}
						else
						{
							Tpv.currentSell.anadir_forma_de_pago_cashless(monto_final_cl,dni_tarjeta_cl) ;
							
						}
						
						// The sale is closed in both cashless cases once the result is "ok".
						Tpv.Cerrar_Venta_Despues_Pago(true);
						Log.d(TAG,"onActivityResult:Devuelta de pago!:");
					}
					else {
						Log.d(TAG,"onActivityResult:Devuelta de pago erroneo!:");
					}
				}
				
			} catch (Exception e) {
				// The failure is only printed, and the activity stays on the sell screen.
				e.printStackTrace();
			}
		}
		else {
			Log.w(TAG, "Intent o extras son null. No hay datos que procesar.");
		}
	}

	


	    
	
    
	/**
	 * CALLED WHEN THE PROCESS BEGINS
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Builds the whole sell screen. The order matters: preferences first, then the database
		// and delegates, then the layout, then the view lookups, then the panels, and finally the
		// resize and data loading, because each step reads what the earlier ones stored in Tpv and
		// Globals.
		Log.d(TAG, "onCreate"); 
		super.onCreate(savedInstanceState);
		//carga configuracion..
    	SharedPreferences	preferencias = PreferenceManager.getDefaultSharedPreferences(this);
    	// Window features must be requested before setContentView; asking for them afterwards
    	// throws, so this stays above the layout selection.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
    	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
       //****************************************
    	//LOAD PREFERENCES
    	//****************************************

		Globals.loadPreferences(preferencias);
        
    	//****************************************
        //SCREEN ORIENTATION
    	//****************************************

    	WindowManager w = getWindowManager();
    	Display d = w.getDefaultDisplay();

         // The database is opened and published in Tpv before the panels are built, because
         // Botonera_Items and BotoneraFunctions receive Tpv.db in their constructors.
         Tpv.clsdbtpv = new DBTpv(this);
        
         Tpv.db = Tpv.clsdbtpv.getDataBase();

         // This activity becomes both delegates before any panel is created, because the panels
         // are built with Tpv.delegateTPV.
         Tpv.delegate=this;
         Tpv.delegateTPV=this;
    	

         
        
         // The orientation preference chooses both the layout file and the locked orientation, and
         // every findViewById call below depends on the layout set here.
         if (Globals.opt_montar_pantalla_horizontal==true) {
        
         	Log.d(TAG, "--->Redimensiando SCREEN_ORIENTATION_LANDSCAPE ");
         	setContentView(R.layout.pantalla_venta);
        	
         	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
         }
         else {
        	 Log.d(TAG, "--->Redimensiando SCREEN_ORIENTATION_PORTRAIT ");
       	 	setContentView(R.layout.pantalla_venta_vertical);
         	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
         }

     	
    	//****************************************
        // CALCULATE MONITOR SIZE
     	//****************************************
    	
    	Functions.currentMonitorSizeInches = AndroidFunctions.calcular_tamano_pantalla_inches(this);
         
     	// The monitor size is stored in Functions before any resize runs; redimensionar_pantalla
     	// reads Functions.currentMonitorSize and the cell counts.
     	Functions.setCurrentMonitorSize(AndroidFunctions.AndroidGetMonitorSize(getWindowManager()));
 		
     	// Tpv.activity must be set before the panels are built, because several constructors
     	// receive it and later dialogs are created on it.
     	Tpv.activity = this;
 			
		// *******************************************
		// obtain references to all internal objects
		// *******************************************
    	
    	// Comun
    	this.buttonEscape=(Button) findViewById(R.id.btn_escape);
    	this.btn_mesa=(Button) findViewById(R.id.btn_mesa);
    	this.btn_visual_mesas=(Button) findViewById(R.id.btn_visual_mesas);
    	this.btn_la_cuenta=(Button) findViewById(R.id.btn_la_cuenta);
    	this.btn_borrar=(Button) findViewById(R.id.btn_borrar);
    	this.btn_funcion=(Button) findViewById(R.id.btn_Funcion);
    	this.btn_ver_pad_numerico=(Button) findViewById(R.id.btn_pad_numerico);
    	this.btn_ver_grid_ventas=(Button) findViewById(R.id.btn_ver_grid_ventas);
    	this.btn_subtotal=(Button) findViewById(R.id.btn_subtotal);
    	this.btn_total=(Button) findViewById(R.id.btn_total);
    	this.btn_con_sin=(Button) findViewById(R.id.btn_Con_sin);
    	// btn_con_sin is also exposed through Tpv so that Tpv code can change its visibility.
    	Tpv.btn_con_sin=btn_con_sin;
    	this.btn_visor_volver=(Button) findViewById(R.id.btn_visor_volver);
	    
    	lly_botonera_botones_totales=(LinearLayout) findViewById(R.id.lly_botonera_botones_totales);
    	lly_grid_items_venta=(FrameLayout) findViewById(R.id.lly_grid_items_venta);
    	lly_botonera_funciones_escape=(LinearLayout) findViewById(R.id.lly_botonera_funciones_escape);

    	lly_visor=(LinearLayout) findViewById(R.id.lly_visor);
    	LinearLayout lly_visor1=(LinearLayout) findViewById(R.id.lly_visor1);
    	LinearLayout lly_visor2=(LinearLayout) findViewById(R.id.lly_visor2);
    	
    	// The same action is bound to the display container and both of its inner lines, so a tap
    	// anywhere on the display calls pulsado_visor(true).
    	lly_visor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	Log.d(TAG, "pulsado visor");
            	Tpv.pulsado_visor(true);
            }
        });
    	
    	lly_visor1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	Log.d(TAG, "pulsado visor");	
                Tpv.pulsado_visor(true);
            }
        });
    	
    	lly_visor2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	Log.d(TAG, "pulsado visor");	
                Tpv.pulsado_visor(true);
            }
        });
    	
    	
    	lly_botonera_aditivos=(LinearLayout) findViewById(R.id.lly_botonera_aditivos);
    	lly_botonera_multi_precios=(LinearLayout) findViewById(R.id.lly_botonera_multi_precios);
    	lly_botonera_articulos=(LinearLayout) findViewById(R.id.lly_botonera_articulos);
    	lly_botonera_funciones=(LinearLayout) findViewById(R.id.linearLayoutBotoneraContainer);
    	
    	lly_pad_numerico=(LinearLayout) findViewById(R.id.lly_pad_numerico);
    	
    	// These views are handed to Tpv so that its own code can show or hide them.
    	Tpv.lly_pad_numerico=lly_pad_numerico; 
    	Tpv.btn_ver_pad_numerico=btn_ver_pad_numerico;
    	Tpv.btn_ver_grid_ventas=btn_ver_grid_ventas;
    	Tpv.btn_funcion=btn_funcion;
    	
    	lly_Funciones_total=(LinearLayout) findViewById(R.id.lly_botonera_funciones_total);
    	lly_botonera_Tyc=(LinearLayout) findViewById(R.id.lly_botonera_tyc);
    	lly_visual_mesas=(LinearLayout) findViewById(R.id.linearLayoutScreenContainer);

//****************************************
//** Creacion de los objetos
//****************************************

    	Tpv.mi_grid_venta=new Grid_Venta(this,this,lly_grid_items_venta);

    	
    	//Al iniciar cargre el camerera a 0
    	Tpv.selectedWaiter=new Waiter(this);
    	// The sale starts with waiter id "0", named "DESCONOCIDO", until a real waiter is chosen.
    	Tpv.selectedWaiter.setId_camarero("0");
    	Tpv.selectedWaiter.setNombre ("DESCONOCIDO");

    	// Each panel is given its container view. They are built after Tpv.delegateTPV,
    	// Tpv.activity and Tpv.db are set, because their constructors take those values.
    	Tpv.botoneraAdditives=new Botonera_Aditivos(Tpv.delegateTPV,Tpv.activity,this,lly_botonera_aditivos,false);

    	Tpv.botoneraMultiPrices=new Botonera_Multi_Precios(Tpv.delegateTPV,Tpv.activity,this,lly_botonera_multi_precios);
    	 

    	Tpv.botoneraItems=new Botonera_Items(this,this,lly_botonera_articulos, Tpv.db, this.getResources() );
    	
    	Tpv.botoneraFunctions=new BotoneraFunctions(this,lly_botonera_funciones,Tpv.db,this.getResources(), false);

    	Tpv.mi_Pad_Numerico=new Pad_Numerico(Tpv.delegateTPV,Tpv.activity,lly_pad_numerico);

    	Tpv.botoneraVisualMesas=new ShowTables(this,lly_visual_mesas,this.getResources());
    	
    	Tpv.botoneraTYC=new Botonera_TYC(this,this,lly_botonera_Tyc);
    	
    	Tpv.mi_visor=new Visor(this,this,lly_visor, this.getResources() );
    	// The display panel is made visible before its initial text is written further down.
    	Tpv.mi_visor.setVisibility(true);

    	// Row and column counts from the preferences are applied before montar_botonera_funciones
    	// builds the function buttons.
    	Tpv.botoneraItems.setRowsCols(Globals.botoneraItemsRows,Globals.botoneraItemsCols);
    	Tpv.botoneraFunctions.setRowsCols(Globals.botoneraFunctionsRows,Globals.botoneraFunctionsCols);
    	Tpv.botoneraTYC.setRowsCols(Globals.botoneraTYCRows,Globals.botoneraTYCCols);
    	

    	Tpv.botoneraAdditives.setRowsCols(Globals.botoneraAdditivesRows,Globals.botoneraAdditivesRows);
    	// Builds function set "0", the same call the escape handler makes with "2" when it blocks
    	// leaving.
    	Tpv.montar_botonera_funciones ("0", false);
    	
    	
    	// The list of sale items is replaced with a new empty list every time the screen is
    	// created.
    	Tpv.map_lista_items_venta = new ArrayList<>();
    	
    	Tpv.Comprobar_Estado_actual_Venta(this);
    	
    	// The display shows this fixed text until the sale state changes it.
    	Tpv.mi_visor.Cadena_Visor("Virtuapos", "Ok");
    	
    	//Colocar todo invisible para luego dejar lo inicial
    	Tpv.btn_con_sin.setVisibility(View.INVISIBLE);
    	
    	// Portrait shows one initial working panel. In fast-sell mode the pad and grid toggles are
    	// hidden, and the functions button appears only if fast_sell_show_functions is set.
    	if (Globals.opt_montar_pantalla_horizontal==false) {
			Tpv.btn_back=btn_visor_volver;
			Tpv.botonera_Mostrar_Botonera_Inicial_de_Trabajo();
			
			if (Globals.fast_sell==true) {
				//si es de venta rapida, el boton funciones solo si se configura
				if (Globals.fast_sell_show_functions==true) {
					Tpv.btn_funcion.setVisibility(View.VISIBLE);
				}
				else
				{
					Tpv.btn_funcion.setVisibility(View.INVISIBLE);
					
				}
				Tpv.btn_ver_pad_numerico.setVisibility(View.INVISIBLE);
				Tpv.btn_ver_grid_ventas.setVisibility(View.INVISIBLE);
				
			}
			else
			{
				//si no es de venta rapida, el boton funciones es visible
				Tpv.btn_funcion.setVisibility(View.VISIBLE);
				Tpv.btn_ver_pad_numerico.setVisibility(View.VISIBLE);
				Tpv.btn_ver_grid_ventas.setVisibility(View.VISIBLE);
				
			}
			Tpv.botoneraMultiPrices.setVisibility(false);
			Tpv.mi_Pad_Numerico.setVisibilityInternal(false);
			
	    	// The general margin is 0 cells in portrait and 30 in landscape; it is set here before
	    	// the first resize.
	    	Functions.Margen_General=0;
	    	
	    	// In portrait btn_con_sin ends up GONE, not just INVISIBLE as set above, so it takes
	    	// no layout space.
	    	Tpv.btn_con_sin.setVisibility(View.GONE);
			
   		
    	}
    	else
    	{
    		// Landscape hides every panel and then shows items, functions and the numeric pad
    		// together, keeping additives, TYC and tables hidden.
    		Tpv.botonera_Ocultar_Botoneras();
    		//de primeras, podemos ver articulos, funciones y pad numerico
    		Tpv.botoneraItems.setVisibilityInternal(true);
    		Tpv.botoneraFunctions.setVisibilityInternal(true);
    		Tpv.mi_Pad_Numerico.setVisibilityInternal(true);
    		Tpv.botoneraAdditives.setVisibilityInternalEx(false);
    		Tpv.botoneraTYC.setVisibilityInternal(false);
    		Tpv.botoneraVisualMesas.setVisibilityInternal(false);
    		

    		Functions.Margen_General=30;
    	}
    	

    	
    	linearLayoutTPVContainer = (LinearLayout) findViewById(R.id.linearLayoutTPVContainer);
    	// Consumes every key that reaches the container and only logs it. Keys handled here never
    	// reach onKeyDown, while keys that skip the container still do.
    	linearLayoutTPVContainer.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
    	    	
                if (ver_log) Log.d(TAG,"LLY->Keypress=" + keyCode + "1_event" + event);
    		    
    		    int scancode=event.getScanCode();
    		    if (ver_log) Log.d(TAG,"LLY->scancode" + String.valueOf(scancode));
    			return true;
            }
         });
    	
    	((Button) findViewById(R.id.btn_numero0)).setOnClickListener(new View.OnClickListener() {
           @Override 	
           public void onClick(View v) {
        	   // The on-screen digits send text rather than numbers, so "00" and the decimal point
        	   // "." go through the same Tpv.pulsado_numero path as single digits.
        	   Tpv.pulsado_numero("0");
           	}
        });  	
    	((Button) findViewById(R.id.btn_numero00)).setOnClickListener(new View.OnClickListener() {
           @Override 	
           public void onClick(View v) {
        	   Tpv.pulsado_numero("00");
           	}
        }); 
    	
    	((Button) findViewById(R.id.btn_numero)).setOnClickListener(new View.OnClickListener() {
           @Override 	
           public void onClick(View v) {
        	   Tpv.pulsado_numero(".");
           	}
        });    	 
    	  	
    	((Button) findViewById(R.id.btn_numero1)).setOnClickListener(new View.OnClickListener() {
           @Override 	
           public void onClick(View v) {
        	   Tpv.pulsado_numero("1");
           	}
        }); 	 
    	((Button) findViewById(R.id.btn_numero2)).setOnClickListener(new View.OnClickListener() {
           @Override 	
           public void onClick(View v) {
        	   Tpv.pulsado_numero("2");
           	}
        }); 
    	((Button) findViewById(R.id.btn_numero3)).setOnClickListener(new View.OnClickListener() {
           @Override 	
           public void onClick(View v) {
        	   Tpv.pulsado_numero("3");
           	}
        });
    	((Button) findViewById(R.id.btn_numero4)).setOnClickListener(new View.OnClickListener() {
           @Override 	
           public void onClick(View v) {
        	   Tpv.pulsado_numero("4");
           	}
        });    	 
    	((Button) findViewById(R.id.btn_numero5)).setOnClickListener(new View.OnClickListener() {
           @Override 	
           public void onClick(View v) {
        	   Tpv.pulsado_numero("5");
           	}
        });
    	((Button) findViewById(R.id.btn_numero6)).setOnClickListener(new View.OnClickListener() {
           @Override 	
           public void onClick(View v) {
        	   Tpv.pulsado_numero("6");   
           	}
        });    	 
    	((Button) findViewById(R.id.btn_numero7)).setOnClickListener(new View.OnClickListener() {
           @Override 	
           public void onClick(View v) {
               Tpv.pulsado_numero("7");
           	}
        });    	 
    	((Button) findViewById(R.id.btn_numero8)).setOnClickListener(new View.OnClickListener() {
           @Override 	
           public void onClick(View v) {
               Tpv.pulsado_numero("8");
           	}
        });    	 
    	((Button) findViewById(R.id.btn_numero9)).setOnClickListener(new View.OnClickListener() {
           @Override 	
           public void onClick(View v) {
               Tpv.pulsado_numero("9");
           	}
        });    	 
    	
    	

// definir Boton con sin con el objeto botoneraAditivos
    	Tpv.botoneraAdditives.SetBotonoConSin(btn_con_sin);
    	
    	// The con/sin button is registered with the additives panel and toggles it through
    	// Pulsado_con_sin(false).
    	btn_con_sin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	if (ver_log) Log.d(TAG, "Pulsado boton:btn_con_sin");
            	Tpv.botoneraAdditives.Pulsado_con_sin(false);
            }
        });    	
    	

    	// In landscape the functions button shrinks the large grid, resizes, and rebuilds the
    	// family and item panel; in portrait it opens the separate function screen.
    	if (btn_funcion!=null) {
			btn_funcion.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (Globals.opt_montar_pantalla_horizontal){
						Globals.ver_grid_articulos_venta_grande = false;
						redimensionar_pantalla();
						Tpv.botonera_Mostrar_Botonera_Grid_Venta_grande(false);
						Tpv.botonera_Montar_Botonera_Articulos_Familias();
					} else {
						Tpv.showFunctionScreen();
					}
				}
			});
    	}
    	
    	if (btn_ver_pad_numerico!=null) {
    		btn_ver_pad_numerico.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                
    			
    			Log.d(TAG,"Click btn_ver_pad_numerico");
    			// Calling botonera_Mostrar_Botonera_Visual_Mesas while the tables panel is visible
    			// switches it off, so the pad never opens on top of the tables.
    			if (Tpv.botoneraVisualMesas.isBotonera_visible()) {
    				Tpv.botonera_Mostrar_Botonera_Visual_Mesas();
    			}
    			
    			// The large grid is shrunk and the layout resized before the pad is shown, because
    			// redimensionar_pantalla reads the flag to size the grid.
    			if (Globals.ver_grid_articulos_venta_grande) {
    				Log.d(TAG,"Click btn_ver_pad_numerico A");
    				Globals.ver_grid_articulos_venta_grande=false;
    				redimensionar_pantalla();
    				Tpv.botonera_Mostrar_Botonera_Grid_Venta_grande(false);
    				
    			}
    			
    			Tpv.botonera_Mostrar_Botonera_Pad_Numerico(false,true) ;
               }
            });  
    	}
    	
    	if (btn_ver_grid_ventas!=null) {
	    btn_ver_grid_ventas.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            
    			Log.d(TAG,"Click:btn_ver_grid_ventas");
    			if (Tpv.botoneraVisualMesas.isBotonera_visible()) {
    				//esta visible... modificarla a los articulos.
    				Log.d(TAG,"Click:btn_ver_grid_ventas->viendo mesas apago");
    				Tpv.botonera_Mostrar_Botonera_Visual_Mesas();
    			}
    			else
    			{
    				Log.d(TAG,"Click:btn_ver_grid_ventas->mesas ocultas no toco");
    			}
    			
    			// The grid toggle works only while the items or functions panel is visible. It
    			// flips the flag, resizes the containers, then tells Tpv which grid size to show;
    			// the resize must come before the show call because it reads the new flag.
    			if (Tpv.botoneraItems.isBotonera_visible() || Tpv.botoneraFunctions.isBotonera_visible() ) {
	    			Globals.ver_grid_articulos_venta_grande = !Globals.ver_grid_articulos_venta_grande;
					redimensionar_pantalla();
            		Tpv.botonera_Mostrar_Botonera_Grid_Venta_grande(Globals.ver_grid_articulos_venta_grande);
    			}
    			
    			
               }
            });    	
    	
    	}
    	btn_borrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	Log.d(TAG, "Click:btn_borrar");
            	// Delete goes straight to Tpv, which decides what is removed.
            	Tpv.pulsado_borrar();
           }
        });    	
    	
    	btn_subtotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	if (ver_log) Log.d(TAG, "Click:btn_subtotal");
            	// Same path as the hardware Enter key in onKeyDown.
            	Tpv.Pulsado_subtotal();
            	
           }
        }); 
    	
    	btn_total.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	if (ver_log) Log.d(TAG, "Click:btn_total");
            	// The total button uses pulsadoTotal, while subtotal uses Pulsado_subtotal.
            	Tpv.pulsadoTotal();
               
            }
        });   
    	
    	btn_mesa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ver_log) Log.d(TAG, "Click:btn_mesa");
                // In portrait, choosing a table also returns the display to its normal state
                // through pulsado_visor(false).
                Tpv.Pulsado_Mesa();
                if(!Globals.opt_montar_pantalla_horizontal) {
                	Tpv.pulsado_visor(false);
                }
               
            }
        });
    	
    	if (btn_visual_mesas != null){
	    	btn_visual_mesas.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
					if (ver_log) Log.d(TAG, "Click:ver btn_visual_mesas");
					// The large-tables option opens a full tables view. Otherwise the grid is
					// shrunk, the layout resized, and the tables panel toggled inside the normal
					// layout.
					if (Globals.opt_VerMesasGrandes){
						Tpv.pulsado_Visual_Mesas(true, true) ;						
					} else {
						Globals.ver_grid_articulos_venta_grande=false;
						redimensionar_pantalla();
						Tpv.botonera_Mostrar_Botonera_Visual_Mesas() ; 						
					}
    			
	            }
	        });
    	}
    	
    	if (btn_la_cuenta != null){
    		btn_la_cuenta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	if (ver_log) Log.d(TAG, "Click:btn_la_cuenta");
            			// Sends the fixed function code "200395" through the same dispatcher the
            			// function buttons use.
            			Tpv.Funcion_Pulsada("200395");
        			
                }
            });
    	}
    	
    	if (btn_visor_volver!= null){
    		btn_visor_volver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	if (ver_log) Log.d(TAG, "Pulsado boton:btn_visor_volver");
                	Tpv.pulsado_visor(false);
                }
            });
    	}
    	

		    	// Escape first resets the panels to the initial working set. If the sale holds
		    	// authorised card payments, a dialog appears, and when askQuestion returns true it
		    	// shows function set "2" and returns without escaping; the two cloud branches
		    	// behave the same.
		    	buttonEscape.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	Tpv.botonera_Ocultar_Botoneras();
                	Tpv.botonera_Mostrar_Botonera_Inicial_de_Trabajo();


				if(Tpv.currentSell.existen_pagos_tarjeta_aut()){
					
                		if(Globals.versionCloudConnected) {  // No se puede proseguir si existen pagos con tarjeta_aut
                			if(DialogFunctions.askQuestion(Tpv.activity, "VENTA ACTIVA CON PAGOS", "No se puede enviar hasta finalizar el pago", "OK", "")) {
								if (ver_log)
									Log.d(TAG, "Pulsado boton:Escape->no deja, poner en pagado??");
								Tpv.montar_botonera_funciones("2", false);
								Tpv.botonera_Mostrar_Botonera_Funciones(true);
								Tpv.botonera_Mostrar_Botonera_Pad_Numerico(false, false);
								return;
							}
                		} else {
							if(DialogFunctions.askQuestion(Tpv.activity, "VENTA ACTIVA CON PAGOS", "No se puede enviar hasta finalizar el pago", "OK", "")) {
								if (ver_log)
									Log.d(TAG, "Pulsado boton:Escape->no deja, poner en pagado??");
								Tpv.montar_botonera_funciones("2", false);
								Tpv.botonera_Mostrar_Botonera_Funciones(true);
								Tpv.botonera_Mostrar_Botonera_Pad_Numerico(false, false);
								return;
							}
						}
                	}

		    		if (ver_log) Log.d(TAG, "Pulsado boton:Escape");
		    		// Without blocking payments, or when the dialog returns false, the normal
		    		// escape runs.
		    		Tpv.Pulsado_Escape();
                }
            });
    	
    	
    	//*****************************
    	//justo antes de empezar
    	//*****************************

		if(ver_log) Log.d(TAG,"llamada redimensionar_pantalla");
		// The first resize runs only after every view and panel exists, because it resizes the
		// panels stored in Tpv.
		redimensionar_pantalla();
  
	   // Waiters, payment methods and salons are loaded before the final escape puts the screen
	   // into its starting state.
	   Tpv.loadWaiters();
	   Tpv.loadPaymentMethods();	   
    	 
       Tpv.Cargar_Salones();

       Tpv.Pulsado_Escape();
       
       // The volume keys control the music stream while this activity is in front.
       setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
       // Set last so the flag is true only after setup has finished; onDestroy clears it.
       Tpv.TPV_Iniciada = true;
	
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG,"ServiceConnection:onServiceDisconnected:onStart");
        
        // Starts MessengerService on every start; if the service is already running, Android
        // delivers the new start command to it without creating a second instance.
        startService(new Intent(this, MessengerService.class));
		
    }
	
	@Override
	protected void onStop() {
	    super.onStop();
	    // Unbinds only while bound and clears the flag, so a later stop doesn't unbind twice.
	    if (bound) {
            unbindService(mConnection);
            bound = false;
        }
		Log.e(TAG,"ServiceConnectio:onServiceDisconnectedononStop");
	}
	
	/**
	 * Keeps mService and bound up to date; mService is non-null only while the connection is up.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Conexion establecida con el servicio: se guarda el Messenger para comunicarse con el
            mService = new Messenger(service);
            bound = true;
            Log.d(TAG,"ServiceConnectio:onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected
            mService = null;
            // Android calls this when the service connection is lost, not when unbindService is
            // called, which is why onStop also clears bound itself.
            bound = false;
            Log.d(TAG,"ServiceConnectio:onServiceDisconnected");
        }
    };

	
	
	@Override
	public void onDestroy() {
    	super.onDestroy();
        Log.d(TAG, "onDestroy");
        
        // Cleared before the database closes, so code that reads TPV_Iniciada sees the TPV as
        // stopped.
        Tpv.TPV_Iniciada = false;
    	try {
    		if (ver_log) Log.d(TAG, "onDestroy");
			
			// A failure while closing the database is printed and logged, and teardown continues.
			Tpv.clsdbtpv.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (ver_log) Log.d(TAG, "onDestroy ERROR");
			
		}
    	
	}
    
    
    //De Cando vuelve....
    @Override 
    protected void onNewIntent(Intent intent) { 
    	super.onNewIntent(intent); 
		// setIntent must run before deepLinkingLogic, which reads getIntent().getData(); without
		// it the method would see the intent that first launched the activity.
		this.setIntent(intent);
		//mirar el intent
  	 	Log.d(TAG,"onNewIntent android_idtpv=" + Globals.android_idtpv ); 
  	 		if (deepLinkingLogic()){
  	 			  Log.d(TAG,"onNewIntent Vuelta de un pago!" ); 
  	 		} else {
  	 			 Log.d(TAG,"onNewIntent android_uuid" ); 
  	 		}
 
  } 
    
    
  @Override 
  protected void onResume() { 
     super.onResume(); 
     Log.d(TAG,"onResume android_idtpv=" + Globals.android_idtpv ); 

	  // Pantalla completa ocultando la barra de navegacion
	  getWindow()
		  .getDecorView()
		  .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
 
  } 
  
  /**
   * Reads a payment deep link from the current intent's URI. It returns true whenever a URI is
   * present, even if the payment failed or could not be parsed, and false only when there is no
   * URI. Two URI formats are accepted.
   */
  public Boolean deepLinkingLogic(){
	  Boolean respuesta_generica=false;
	  Double monto_final_datafonoVisa=0.0;
	  Log.d(TAG,"Proceso pago recepcion" );  
	  Uri data = this.getIntent().getData(); // datos del deep link de vuelta del pago
	  
	   if(data != null){
		    double amout =0.0;
		    
		     Log.d(TAG,"REcepcion de datos:" + data );
		     // With app=payment, the data parameter is JSON. A resultCode of "0" means success,
		     // and its ticket field is itself a JSON string whose Amount is in cents; for example,
		     // "2000" becomes 20.0.
		     if ("payment".equals(data.getQueryParameter("app"))) {
		          Log.d(TAG,"REcepcion de datos:" +  data.getQueryParameter("data") ); 
		          String data_msg = data.getQueryParameter("data");
		          try {
		       		// Creamos un objeto JSONObject
		       		JSONObject json = new JSONObject(data_msg);
		        	//Miramos el resultado
		       		try {
		       			String result_transa=json.getString("resultCode");
		       			if(result_transa.equals("0")){
		       				Log.d(TAG,"REcepcion de datos OK resultCode=0:" + json.getString("ticket") );
		       				JSONObject jsonTicket = new JSONObject(json.getString("ticket"));
		       				Log.d(TAG,"REcepcion de datos OK Ticket:" + String.valueOf(jsonTicket.length()) );
		       				
		       				String monto_final_datafono=jsonTicket.getString("Amount");
		       				monto_final_datafonoVisa=Double.valueOf(monto_final_datafono)/100;
		       				Log.d(TAG,"REcepcion de datos OK amount:" );

		       				// The payment is recorded as "tarjeta_aut" together with the whole
		       				// URI, and then the sale is closed.
		       				Tpv.currentSell.addNewDeepLinkPayment(monto_final_datafonoVisa, 0, "tarjeta_aut",data);   
			       		
		       				Tpv.Cerrar_Venta_Despues_Pago(true);
		       				Log.d(TAG,"onResume data pago OK" );

		       			}
		       			else {
		       				// On failure the payment is not recorded and a dialog on Tpv.activity
		       				// shows the result message.
		       				Log.d(TAG,"onResume data pago error" );
		       				AlertDialog.Builder builder = new AlertDialog.Builder(Tpv.activity);
							    builder.setMessage(json.getString("resultMessage"));
							    builder.setTitle("ERROR EN PAGO");
							    builder.setNeutralButton("OK",null);
							    AlertDialog dialog = builder.show();
		       				
		       				
		       			}
		    		
		    		} catch (JSONException e) {
		    			// The inner catch covers missing or malformed fields in a valid JSON
		    			// object; the outer one covers a data parameter that isn't JSON at all.
		    			e.printStackTrace();
		    			Log.d(TAG,"Error en Json despues:");
		    		}
		       	} catch (JSONException e) {
		       			e.printStackTrace();
		       			Log.d(TAG,"Error en Json inicio:");
		       	}
		     } else {
		    	 
		    	 
		    	 // The other format uses query parameters: status=success with amount in cents, so
		    	 // "1575" becomes 15.75. It is recorded through addNewDeepLinkLogicPayment, a
		    	 // different method from the JSON format's.
		    	 if("success".equals(data.getQueryParameter("status"))){
		    		 amout = Double.valueOf(data.getQueryParameter("amount"));
		    		 
		    		 monto_final_datafonoVisa=amout/100;
		    			   				
     				Tpv.currentSell.addNewDeepLinkLogicPayment(monto_final_datafonoVisa, 0, "tarjeta_aut",data);   
     		
     				Tpv.Cerrar_Venta_Despues_Pago(true);

			          Log.d(TAG,"onResume data pago OK" );
		       } else {
		    	   Log.d(TAG,"onResume data pago error" );
		    	   AlertDialog.Builder builder = new AlertDialog.Builder(Tpv.activity);
					    // For a failed status, the dialog shows the URI's message parameter.
					    builder.setMessage(data.getQueryParameter("message"));
					    builder.setTitle("ERROR EN PAGO");
					    builder.setNeutralButton("OK",null);
					    AlertDialog dialog = builder.show();
		       }
		     }
		     Log.d(TAG,"onResume data" + data );
		     Log.d(TAG,"onResume data_status" + data.getQueryParameter("status") );
		     Log.d(TAG,"onResume message" + data.getQueryParameter("message") );
		     respuesta_generica=true;
	   } else {
		   Log.d(TAG,"onResume data pago null" );
	   }
	   
	 return respuesta_generica;  
  }
    @Override
    public void onBackPressed() {
    	
    	// The blocking dialog is shown only when authorised card payments exist; if askQuestion
    	// returns true, leaving is refused.
    	if(Tpv.currentSell.existen_pagos_tarjeta_aut()){   // No se puede proseguir si existen pagos con tarjeta_aut autorizados
    		if(DialogFunctions.askQuestion(Tpv.activity, "VENTA ACTIVA CON PAGOS", "No se puede salir hasta finalizar el pago", "OK", "")) {
				return;
			}
    	}
    	
    	if (ver_log) Log.d("CDA", "onBackPressed Called");
    	// super.onBackPressed is never called, so the activity finishes only through the Yes
    	// button of this dialog.
    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	        switch (which){
    	        // Yes resets the current sale and then finishes the activity; No leaves everything
    	        // as it is.
    	        case DialogInterface.BUTTON_POSITIVE:
    	            //Yes button clicked
            		Tpv.currentSell.initializeSell();
    	        	finish();
    	            break;

    	        case DialogInterface.BUTTON_NEGATIVE:
    	            //No button clicked
    	            break;
    	        }
    	    }
    	};

    	AlertDialog.Builder builder = new AlertDialog.Builder(Tpv.activity);
    	builder.setMessage(getApplicationContext().getResources().getString(R.string.tpv_texto_estas_seguro_de_salir_del_TPV));
    	builder.setTitle(getApplicationContext().getResources().getString(R.string.tpv_texto_estas_seguro_de_salir_del_TPV_title));
    	// The exit dialog's door icon is scaled to 128 by 128.
    	builder.setIcon(colorFunctions.getIconsWithSize(Tpv.activity.getResources(), R.drawable.door_256,128,128));
    	builder.setPositiveButton(getApplicationContext().getResources().getString(R.string.tpv_texto_si), dialogClickListener);
    	builder.setNegativeButton(getApplicationContext().getResources().getString(R.string.tpv_texto_no), dialogClickListener);
    	builder.show();
    	
   }

    /**
     * Sizes every panel container in grid cells and then asks each panel to lay out its contents.
     * Callers change Globals.ver_grid_articulos_venta_grande before calling this, because the
     * portrait grid height depends on that flag.
     */
    public void redimensionar_pantalla() {
     
    	if(ver_log) Log.d(TAG,"-redimensionar_pantalla-->Redimensiando Horizontal?"+Globals.opt_montar_pantalla_horizontal+"("+Functions.currentMonitorSize.x+"x"+Functions.currentMonitorSize.y+")");
    	 
    	int add_bot_fun=0;
    	int add_grid=0;
    	if (Globals.opt_montar_pantalla_horizontal==true) {
    	
    		if(ver_log) Log.d(TAG,"->Recalcular tamaños de objetos: horizontal");
    	 	// In landscape, columns beyond 10 are shared out. For example, with currentCellX = 15,
    	 	// add_bot_fun = 2 and add_grid = 3, so the grid is 7 wide, the display 7 and the
    	 	// escape column 1, which adds up to 15.
    	 	if (Functions.currentCellX > 10) {
       		 // Repartir las celdas sobrantes entre los objetos
    			add_bot_fun=(Functions.currentCellX-10) / 2;
    			add_grid = Functions.currentCellX - add_bot_fun -10;
       	 	}
    	 
    		if(ver_log) Log.d(TAG,"->Colocar:lly_grid_items_venta->add_grid="+String.valueOf(add_bot_fun)+"->add_bot_fun="+String.valueOf(add_grid));
    		// The sale grid and the multi-price panel share the left block of 5 + add_bot_fun
    		// columns.
    		Functions.setFrameLayoutSizeInCell(lly_grid_items_venta, 5+add_bot_fun, 5, false,"");
    		Functions.setLinearLayoutSizeInCell(TAG,lly_botonera_multi_precios, 5+add_bot_fun, 2, false,"lly_botonera_articulos");  

    		//colocar visor y escape
			if(ver_log) Log.d(TAG,"->Colocar:lly_botonera_funciones_escape");
    		Functions.setLinearLayoutSizeInCell(TAG,lly_botonera_funciones_escape, 1, 5, false,"");

    		// The display and the four stacked right-hand panels get 4 + add_grid columns, so
    		// whichever of them is visible fills the same space.
    		Functions.setLinearLayoutSizeInCell(TAG,lly_visor, 4+add_grid, 1, false,"");
    		
    		Functions.setLinearLayoutSizeInCell(TAG,lly_botonera_aditivos, 4+add_grid, 4, false,"");
    		Functions.setLinearLayoutSizeInCell(TAG,lly_botonera_funciones, 4+add_grid, 4, false,"");
    		Functions.setLinearLayoutSizeInCell(TAG,lly_botonera_Tyc, 4+add_grid, 4, false,"");
    		Functions.setLinearLayoutSizeInCell(TAG,lly_visual_mesas, 4+add_grid, 4, false,"");
    		
    		//Botonera articulos
    		Functions.setLinearLayoutSizeInCell(TAG,lly_botonera_articulos, Functions.currentCellX-5, 5, false,"");
    		Functions.setLinearLayoutSizeInCell(TAG,lly_pad_numerico, 4, 5, false,"");
    		
    		Functions.setLinearLayoutSizeInCell(TAG,lly_Funciones_total, 1, 5, false,"");
		}
    	else
    	{
    		if(ver_log) Log.d(TAG,"->Colocar:Dispositivo");
    	
    		int totalHeightCells=Functions.currentCellY;

    		if(ver_log) Log.d(TAG,"->Colocar Escape=");
    		// In portrait the action buttons are 2 by 2 cells, while the pad and grid toggles are
    		// 1 by 2.
    		if (buttonEscape!=null) Functions.setButtonSizeInCell(buttonEscape, 2, 2);
    		
    		if(ver_log) Log.d(TAG,"->Colocar btn_escape=");
    		if (btn_mesa!=null) Functions.setButtonSizeInCell(btn_mesa, 2, 2);
    		if (btn_visual_mesas!=null) Functions.setButtonSizeInCell(btn_visual_mesas, 2, 2);
    		if (btn_la_cuenta!=null) Functions.setButtonSizeInCell(btn_la_cuenta, 2, 2);
    		
    		if(ver_log) Log.d(TAG,"->Colocar btn_mesa=");
    		if (btn_borrar!=null) Functions.setButtonSizeInCell(btn_borrar, 2, 2);
    		if(ver_log) Log.d(TAG,"->Colocar btn_borrar=");
    		if (btn_ver_pad_numerico!=null) Functions.setButtonSizeInCell(btn_ver_pad_numerico, 1, 2);
    		if(ver_log) Log.d(TAG,"->Colocar btn_pad_numericobtn_pad_numerico=");
    		if (btn_funcion!=null) {
    			Functions.setButtonSizeInCell(btn_funcion, 2, 2);
    			if(ver_log) Log.d(TAG,"->Colocar btn_funcion=");
    		}
    		if (btn_ver_grid_ventas!=null) {
    			Functions.setButtonSizeInCell(btn_ver_grid_ventas, 1, 2);
    			if(ver_log) Log.d(TAG,"->Colocar btn_funcion=");
    		}
    		if (btn_subtotal!=null) {
    			Functions.setButtonSizeInCell(btn_subtotal, 2, 2);
    			if(ver_log) Log.d(TAG,"->Colocar btn_subtotal=");
    		}
    		if (btn_total!=null) {
    			Functions.setButtonSizeInCell(btn_total, 2, 2);
    			if(ver_log) Log.d(TAG,"->Colocar btn_total=");
    		}
    		if (btn_visor_volver!=null) {
    			Functions.setButtonSizeInCell(btn_visor_volver, 2, 2);
    			if(ver_log) Log.d(TAG,"->Colocar btn_visor_volver=");
    		}
    		if (btn_con_sin!=null) {
    			Functions.setButtonSizeInCell(btn_con_sin, 2, 2);
    			if(ver_log) Log.d(TAG,"->Colocar btn_con_sin=");
    		}

    		if (lly_botonera_botones_totales!=null) {
				if (ver_log) Log.d(TAG, "->Colocar lly_botonera_botones_totales=");
    		}
    		
    		if(ver_log) Log.d(TAG,"->Colocar LLY Visor=");
     		// The portrait display is fixed at 8 by 2 cells.
     		Functions.setLinearLayoutSizeInCell(TAG,lly_visor, 8, 2, false,"lly_visor");    		

    		if(ver_log) Log.d(TAG,"->ver_Grid_articulos_venta_grande="+Globals.ver_grid_articulos_venta_grande);
  
    		// The portrait sale grid is 10 by 16 cells when enlarged and 10 by 6 otherwise, and
    		// the flag toggled by the grid button chooses which.
    		if(Globals.ver_grid_articulos_venta_grande) {
					Functions.setFrameLayoutSizeInCell(lly_grid_items_venta, 10, 16, false,"lly_grid_items_venta grande");
			}
    		
    		else
    		{
    			Functions.setFrameLayoutSizeInCell(lly_grid_items_venta, 10, 6, false,"lly_grid_items_venta pequeño");
    		}
    		Functions.setLinearLayoutSizeInCell(TAG,lly_botonera_multi_precios, 10, 4, false,"lly_botonera_articulos");
    		
			Functions.setLinearLayoutSizeInCell(TAG,lly_botonera_articulos, 10, 10, false,"lly_botonera_articulos");
    		
			Functions.setLinearLayoutSizeInCell(TAG,lly_botonera_aditivos, 10, 10, false,"lly_botonera_aditivos");
    		
    		Functions.setLinearLayoutSizeInCell(TAG,lly_botonera_Tyc, 10, 10, false,"lly_botonera_Tyc");
    		Functions.setLinearLayoutSizeInCell(TAG,lly_visual_mesas, 10, 10, false,"lly_visual_mesas");
    		Functions.setLinearLayoutSizeInCell(TAG,lly_botonera_funciones, 10, 10, false,"lly_botonera_funciones");
    		// All portrait panels are 10 cells wide; the pad is 5 cells high, and the panels it
    		// switches with are 10.
    		Functions.setLinearLayoutSizeInCell(TAG,lly_pad_numerico, 10, 5, false,"lly_pad_numerico");
    		
		}
    	
    	// The panels resize their contents only after their containers have their new cell sizes.
    	Tpv.mi_visor.resizeObjects();
    	Tpv.botoneraItems.resizeObjects(null);
    	Tpv.botoneraFunctions.resizeObjects(null);
    	
    	// The additives panel is made visible for its resize, and the callback passed in hides it
    	// again, so it doesn't stay on screen.
    	Tpv.botoneraAdditives.setVisibility(true);
    	Tpv.botoneraAdditives.resizeObjects(() -> Tpv.botoneraAdditives.setVisibility(false));

		Tpv.botoneraVisualMesas.resizeObjects() ;
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    // Runs only for the configuration changes this activity handles itself. It locks the
	    // configured orientation again and recomputes all the panel sizes.
	    super.onConfigurationChanged(newConfig);
	    if(ver_log) Log.d(TAG, "Cambio de configuracion " );
	            
	    if (Globals.opt_montar_pantalla_horizontal==true) {
	    	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    }
	    else
	    {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	    redimensionar_pantalla();
    
	}


	/**
	 * Receives the result of an async request, identified by functionName. state is the success
	 * flag, and output is the raw response.
	 */
	@Override
	public void processFinish(String functionName, Boolean state, String output) {

		if (state) {
			Log.d(TAG,"processFinish:OK:" + functionName);
			// These lines call output.length() and print the whole response, and they run only
			// when not cloud-connected.
			if (!Globals.versionCloudConnected) Log.d(TAG, "REcibido processFinish= : " + String.valueOf(output.length()) );
			if (!Globals.versionCloudConnected) Log.d(TAG, "REcibido processFinish= : " + output );
			
			
			// When not cloud-connected, output must be JSON with an "async" key. Only "geturl"
			// with non-empty data is acted on, by base64-decoding it and passing it to
			// processJsonResult; other values are ignored, and JSON errors are only printed.
			if (!Globals.versionCloudConnected) {
				
				JSONObject jObject=null;
				try {
					jObject = new JSONObject(output);
					if (jObject.getString("async").equals("geturl")) {//caso especifico
						if (jObject.getString("data").toString().equals("")){
							Log.d(TAG, "REcibido processFinish Sin datos!= : "  );
						}
						else {
							String result2_decoded=Functions.decodificar_base64(jObject.getString("data").toString());
							
							TPVProcess.processJsonResult(Tpv.activity,Tpv.delegate,result2_decoded);

						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				
				Log.d(TAG, "Recibido output= : " + output  );

				// When cloud-connected, the function name selects the handler. In these cases a
				// JSONException is rethrown unchecked, so malformed output propagates out of
				// processFinish.
				switch(functionName){
				case  "ventacuenta":
					// send_back_temporal is set true for "ventacuenta", "venta" and
					// "print_saved_last_document" before their response is handled.
					Globals.send_back_temporal=true;
					
					try {
						JSONObject jObject2=new JSONObject(output);
						// The decoded "imprimir" field is printed only if present, with an empty
						// unique id.
						if (jObject2.has("imprimir")){
							Tpv.sendAsyncDataToDefaultPrinter(Functions.decodificar_base64(jObject2.getString("imprimir").toString()),"",false);
						}
				
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
					
					break;
				case  "venta":		

					Globals.send_back_temporal=true;
					
					GlobalProcess.processJsonSellResponseToPrint(output);
					
					
					break;
				case "set_customer":
					try {
						Globals.Json_Data_Respuesta = new JSONObject(output);
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}

					try {
						// If the customer already exists, a dialog appears only when the customer
						// screen is loaded; otherwise the returned customers array is processed.
						if (Globals.Json_Data_Respuesta.getBoolean("exist")){
							if (Globals.screeCustomerIsLoad) DialogFunctions.InfoDialog(Globals.screeCustomerActivity,"Cliente existe","Modifique los datos actuales");
						}
						else
						{
							Tpv.processCustomersJson(Globals.Json_Data_Respuesta.getJSONArray("customers"));
						}
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}

					break;
				case "get_customers":
					try {
						Globals.Json_Data_Respuesta = new JSONObject(output);
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
					try {
						// The response must carry a "customers" array; without it getJSONArray
						// throws, and the exception is rethrown.
						Tpv.processCustomersJson(Globals.Json_Data_Respuesta.getJSONArray("customers"));
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}

					break;
				case "cancelVeriFactuDocument":
					Log.d(TAG, "cancelVeriFactuDocument ??: " );
					try {
						JSONObject jObject2=new JSONObject(output);
						// The document is printed, with its uniqueID if present, only when funcion
						// equals "imprimir"; any other funcion shows an error dialog, and a
						// response without funcion does nothing.
						if (jObject2.has("funcion")){
							if (jObject2.getString("funcion").equals("imprimir")) {
								String unique_id="";
								if (jObject2.has("uniqueID")) unique_id=jObject2.getString("uniqueID");
								Tpv.sendAsyncDataToDefaultPrinter(Functions.decodificar_base64(jObject2.getString("imprimir").toString()),unique_id,false);
							}
							else {
								DialogFunctions.InfoDialog(Tpv.activity, Tpv.activity.getResources().getString(R.string.error_anulando_documento_title), Tpv.activity.getResources().getString(R.string.error_anulando_documento_internal_error));
								Log.d(TAG, "getVeriFactuDocumentExist NO EXISTE: " );
							}
						}
				
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
					
					break;
				case "getVeriFactuDocumentExist":

					GlobalProcess.processConfirmAnulateExistingDocument(Tpv.activity,Tpv.delegate,output);	

					break;
				case "print_saved_last_document":
					Globals.send_back_temporal=true;
					try {
						// Reprints the last sale that failed to send, built from
						// Globals.lastJsonSendError and using its uniqueID.
						Tpv.sendAsyncDataToDefaultPrinter(GlobalProcess.getSimpleTicketToPrint(Globals.lastJsonSendError),Globals.lastJsonSendError.getString("uniqueID"),false);
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}

					break;
				case "mesa":
					TPVProcess.processAccessToTable(output);
					break;
					
				default:
					// Every other function name passes its raw output to the generic TPV result
					// handler.
					TPVProcess.processJsonResult(Tpv.activity,Tpv.delegate,output);
				}
				
			}
			
		} else {
			// On failure only the sale-sending names, and only while cloud-connected, open the
			// send-error options; every other failure ends at the log line below.
			switch(functionName){
			case  "cancelVeriFactuDocument":

				if (Globals.versionCloudConnected){
					Log.d(TAG, "Error al enviar venta : " +  output );
					GlobalProcess.sendSellErrorOptions(this,this);
				}
				
			case  "venta":

				if (Globals.versionCloudConnected){
					Log.d(TAG, "Error al enviar venta : " +  output );
					GlobalProcess.sendSellErrorOptions(this,this);
				}
				break;
			default:
				break;
			}
		}
		
		Log.d(TAG, "REcibido processFinish= : "  );
		
	}


	@Override
	public void pulsadoNumero(String button_text) {
		// Digits coming from the panels' callbacks take the same path as the on-screen digit
		// buttons.
		Tpv.pulsado_numero(button_text);
	}

	@Override
	public void pulsadoArticulo(String article_data) {
		
	}

	@Override
	public void pulsadoAditivo(String aditive_data) {
		// The additive's data argument is ignored; Tpv.Nuevo_Aditivo_Pulsado reads what it needs
		// itself.
		Tpv.Nuevo_Aditivo_Pulsado();
	}

	
}
