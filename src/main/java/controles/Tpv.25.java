package controles;

import DorroRex.AsyncResponse;
import Pridario.SellData;
import Pridario.SellItem;

import android.app.Activity;
import android.os.Handler;

import com.app.R;

import functions.DialogFunctions;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;

public class Tpv
{
	/**
	 * All state is static and shared. activity, mi_visor, currentSell and the panels must be set
	 * before any method here runs.
	 */
	public static Activity activity=null;
    public static AsyncResponse delegate= null;
	public static AsyncTPVCallBack delegateTPV= null;

	private static Handler handler_hora=null;
	private static boolean iniciado_handler=false;
	private static boolean iniciado_timer=false;
	public static boolean TPV_Iniciada=false;
	private static boolean puntitos=false;
	private static Timer timer_hora;
	
	public static BotoneraTYC botoneraTYC=null; 
	public static BotoneraAditivos botoneraAdditives=null; 
	public static BotoneraFunctions botoneraFunctions=null;
	public static Visor mi_visor=null;
		
	public static SellData currentSell=null;
	public static SellItem selectedSellItem=null;
	
	public static void Peticion_TYC_Talla(int talla)
	{	
		logD("TPV", "Peticion TALLA"+Globals.Posicion_Actual.enm_pa_peticion_talla);	
		if(talla==0 && ( Globals.Ultimo_Estado!=Globals.Posicion_Actual.enm_pa_peticion_talla || mi_visor.getCurrentVisorTextValue1().toString().equals("") ))
		{	
			  Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_pa_peticion_talla;
	          mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_pregunta_talla),  Visor.QuestionType.NOTHING);//Menu
	          mi_visor.pulsado_numero(""); 
	          mi_visor.Cadena_Visor(selectedSellItem.getNombre(),mi_visor.getCurrentVisorStringQuestion());//Menu
	          
	          botoneraTYC.loadItemTydData(selectedSellItem.Mis_Tallas,selectedSellItem.Mis_Colores);
	          botonera_Mostrar_Botonera_TYC();
	          Runnable r1 =new Runnable() { @Override public void run(){ botoneraTYC.mountSizeList();  }};
	          botoneraTYC.resizeObjects(r1);
	          
	          return;			
		}
		else if (talla == 0){
			currentSell.mis_Articulos.get(currentSell.mis_Articulos.size()-1).setCod_talla(mi_visor.getVisorCurrentIntNumber1(),true);
		}
		else
		{
			currentSell.mis_Articulos.get(currentSell.mis_Articulos.size()-1).setId_talla(talla);
		}

		if(currentSell.mis_Articulos.get(currentSell.mis_Articulos.size()-1).getId_talla() == 0)
		{//error
			Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
			Peticion_TYC_Talla(0);
			mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_codigo_color),activity.getResources().getString(R.string.tpv_texto_incorrecto));
		}
		else
		{
			// Size is set, so the colour step starts; the state is still the talla state, so that
			// call shows the colour prompt.
			Peticion_TYC_Color(0);
		}
	}
	
	public static void Peticion_TYC_Color(int color)
	{		
		logD("TPV", "Peticion COLOR"+Globals.Posicion_Actual.enm_pa_peticion_talla);	
		// The prompt is shown unless we are already in the colour state with a typed number. Both
		// sides of the single & are evaluated, so the visor is read even when the state differs.
		if(color==0 && !( Globals.Ultimo_Estado==Globals.Posicion_Actual.enm_pa_peticion_color & !mi_visor.getCurrentVisorTextValue1().toString().equals("") ))//siguiente
		{	
			  Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_pa_peticion_color;
	          mi_visor.pulsado_numero(""); //inicializa contador
	          
	          mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_pregunta_color),  Visor.QuestionType.NOTHING);//Menu
	          mi_visor.Cadena_Visor(selectedSellItem.getNombre(),mi_visor.getCurrentVisorStringQuestion());//Menu
	          
	          botonera_Mostrar_Botonera_TYC();
	          botoneraTYC.loadItemTydData(selectedSellItem.Mis_Tallas,selectedSellItem.Mis_Colores);
	          Runnable r1 =new Runnable() { @Override public void run(){ botoneraTYC.mountColorList();  }};
	          botoneraTYC.resizeObjects(r1);
	          return;			
		}
		else if (color == 0){
			currentSell.mis_Articulos.get(currentSell.mis_Articulos.size()-1).setCod_color(mi_visor.getVisorCurrentIntNumber1(),true);
		}
		else
		{
			currentSell.mis_Articulos.get(currentSell.mis_Articulos.size()-1).setId_color(color);
		}

		if(currentSell.mis_Articulos.get(currentSell.mis_Articulos.size()-1).getId_color() == 0)
		{//error
			Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
			Peticion_TYC_Color(0);
			mi_visor.Cadena_Visor_Sonido(activity.getString(R.string.visor_code),activity.getResources().getString(R.string.tpv_texto_incorrecto));
		}
		else
		{
			// The normal button panel is restored before asking for quantity, which follows only
			// after a valid colour.
			botonera_Mostrar_Botonera_Inicial_de_Trabajo();
			Peticion_Cantidad();
		}
	}
	
	private static void Pulsado_anular_ultimo_ticket()
	{
		if ("albaran".equals(resolveLastClosedDocumentType()))
		{
			if (askLastDocumentQuestion(activity.getResources().getString(R.string.last_document_was_albaran_ask)))
			{
				executeAnulateLastAlbaran();
			}
			else
			{
				showLastDocumentInfoDialog(activity.getResources().getString(R.string.manual_anulate_ticket_message));
			}
			return;
		}
		executeAnulateLastTicket();
	}
	
	private static void Pulsado_anular_ultimo_albaran()
	{
		if ("ticket".equals(resolveLastClosedDocumentType()))
		{
			if (askLastDocumentQuestion(activity.getResources().getString(R.string.last_document_was_ticket_ask)))
			{
				executeAnulateLastTicket();
			}
			else
			{
				showLastDocumentInfoDialog(activity.getResources().getString(R.string.manual_anulate_albaran_message));
			}
			return;
		}
		executeAnulateLastAlbaran();
	}
	
	private static boolean askLastDocumentQuestion(CharSequence pregunta)
	{
		return DialogFunctions.askQuestion(activity,
				activity.getResources().getString(R.string.last_document_type_title), String.valueOf(pregunta),
				activity.getString(R.string.refund_confirm_annulation_without_refunds_yes),
				activity.getString(R.string.refund_confirm_annulation_without_refunds_no));
	}
	
	private static void showLastDocumentInfoDialog(CharSequence mensaje)
	{
		DialogFunctions.InfoDialog(activity, activity.getResources().getString(R.string.last_document_type_title),
				String.valueOf(mensaje));
	}
	
	private static void executeAnulateLastTicket()
	{
		if (Globals.versionCloudConnected)
		{
			GlobalProcess.processCloudDocumentExistToAnulate(activity, delegate, resolveLastClosedTicketDocumentName());
		}
		else
		{
			sendFuntionToSystem("801355","","",true,false,0);
		}
	}
	
	private static void executeAnulateLastAlbaran()
	{
		if (Globals.versionCloudConnected)
		{
			GlobalProcess.processCloudDocumentExistToAnulate(activity, delegate, resolveLastClosedAlbaranDocumentName());
		}
		else
		{
			sendFuntionToSystem("801358","","",true,false,0);
		}
	}
	
	// Devuelve "ticket", "albaran" o "" segun el ultimo documento cerrado
	private static String resolveLastClosedDocumentType()
	{
		String tipo = Globals.lastClosedDocumentType == null ? "" : Globals.lastClosedDocumentType.trim();
		if ("ticket".equals(tipo) || "albaran".equals(tipo))
		{
			return tipo;
		}
		String nombre = Globals.lastClosedDocumentName == null ? "" : Globals.lastClosedDocumentName.trim();
		if (!nombre.isEmpty() && nombre.toUpperCase(Locale.ROOT).contains("ALB"))
		{
			return "albaran";
		}
		if (Globals.veriFactuLastDoc != null && !Globals.veriFactuLastDoc.trim().isEmpty())
		{
			return "ticket";
		}
		return "";
	}
	
	private static String resolveLastClosedTicketDocumentName()
	{
		if ("ticket".equals(Globals.lastClosedDocumentType) && Globals.lastClosedDocumentName != null
				&& !Globals.lastClosedDocumentName.trim().isEmpty())
		{
			return Globals.lastClosedDocumentName.trim();
		}
		return Globals.veriFactuLastDoc == null ? "" : Globals.veriFactuLastDoc.trim();
	}
	
	private static String resolveLastClosedAlbaranDocumentName()
	{
		if (Globals.lastClosedDocumentName != null && !Globals.lastClosedDocumentName.trim().isEmpty()
				&& Globals.lastClosedDocumentName.toUpperCase(Locale.ROOT).contains("ALB"))
		{
			return Globals.lastClosedDocumentName.trim();
		}
		// El ultimo albaran cerrado es el anterior al siguiente numero de albaran
		long numero = Globals.noteDocumentNumber == null ? 0L : Globals.noteDocumentNumber - 1L;
		if (numero <= 0L)
		{
			return "";
		}
		return Globals.getAlbaranDocumentNumberComplete(String.valueOf(numero));
	}
	
	// Un numero solo se completa con mundo, terminal, anio y serie; cualquier otro texto se usa tal cual
	private static String resolveTicketDocumentNameForInput(String entrada)
	{
		String texto = entrada == null ? "" : entrada.trim();
		if (!texto.matches("[0-9]+"))
		{
			return texto;
		}
		return "W" + Globals.android_world_id + "T" + Globals.android_idtpv + "S" + Globals.veriFactuDocumentYear + "-"
				+ Globals.veriFactuDocumentSerial + "-" + texto;
	}
	
	private static String resolveAlbaranDocumentNameForInput(String entrada)
	{
		String texto = entrada == null ? "" : entrada.trim();
		if (!texto.isEmpty() && !texto.toUpperCase(Locale.ROOT).contains("ALB"))
		{
			return Globals.getAlbaranDocumentNumberComplete(texto);
		}
		return texto;
	}
	
	private static void Pulsado_reimprimir_ticket()
	{
		logD("TPV", "Pulsado Reimprimir_numero: ue= "+Globals.Ultimo_Estado);		
		switch(Globals.Ultimo_Estado)
		{
        case Inactivo:	
        	Globals.Ultimo_Estado=Globals.Posicion_Actual.enm_pa_Peticion_numero_ticket;
            if (mi_visor.getCurrentVisorTextValue1().equals(""))
    		{
                   currentSell.initializeSell();
                   mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_pregunta_ticket),  Visor.QuestionType.NOTHING);//Menu
                   mi_visor.setCurrentVisorTextValue1("");
                   mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_texto_introduzca_numero),mi_visor.getCurrentVisorStringQuestion());//Menu
                   // Unlike the annul and albaran paths, the visual number is also fetched when
                   // veriFactu is active without the cloud.
                   if (Globals.versionCloudConnected || Globals.veriFactuActive) {
			            GlobalProcess.getTicketVisualNumber(activity, delegate);
		            }
    		}
            else
            {
            	Pulsado_reimprimir_ticket();//Nos auto-pulsamos
            }
    
        	break;     
        case enm_pa_Peticion_numero_ticket:
        	if (mi_visor.getCurrentVisorTextValue1().equals(""))
    		{
	 			mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_introduzca_numero),activity.getResources().getString(R.string.tpv_texto_ticket));
    		}
            else
            {  
              sendFuntionToSystem("800310",
            		  Globals.versionCloudConnected ? resolveTicketDocumentNameForInput(mi_visor.getCurrentVisorTextValue1()) : mi_visor.getCurrentVisorTextValue1(),
            		  "",true,false,0);
              Globals.Ultimo_Estado=Globals.Posicion_Actual.Inactivo;
              mi_visor.setCurrentVisorStringQuestion("",  Visor.QuestionType.NOTHING);//Menu
              mi_visor.setCurrentVisorTextValue1("");
              // The question and the typed value are cleared before escaping, so the next press
              // starts from Inactivo with an empty visor.
              Pulsado_Escape();
            }   
        	break;        	
        default:	        	
    		if (sendTableDataAndInitializeSell(false, "", false)) 
    		{
                Globals.Ultimo_Estado=Globals.Posicion_Actual.Inactivo;
                Pulsado_reimprimir_ticket();//Nos auto-pulsamos
    		}
    		else
    		{
                logD("TPV", "No se ha podido enviar, cancelado");
    		}
		}
	}
	
	private static void Pulsado_anular_ticket()
	{
		logD("TPV", "Pulsado Pulsado_anular_ticket: ue= "+Globals.Ultimo_Estado);		
		switch(Globals.Ultimo_Estado)
		{
        case Inactivo:	
        	Globals.Ultimo_Estado=Globals.Posicion_Actual.enm_pa_Peticion_numero_ticket_anular;
            if (mi_visor.getCurrentVisorTextValue1().equals(""))
    		{
                   currentSell.initializeSell();
                   mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_pregunta_ticket),  Visor.QuestionType.NOTHING);//Menu
                   mi_visor.setCurrentVisorTextValue1("");
                   mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_texto_introduzca_numero),mi_visor.getCurrentVisorStringQuestion());//Menu
                   if (Globals.versionCloudConnected) {
			            GlobalProcess.getTicketVisualNumber(activity, delegate);
		            }
    		}
            else
            {
            	Pulsado_anular_ticket();//Nos auto-pulsamos
            }
    
        	break;     
        case enm_pa_Peticion_numero_ticket_anular:
        	if (mi_visor.getCurrentVisorTextValue1().equals(""))
    		{
	 			mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_introduzca_numero),activity.getResources().getString(R.string.tpv_texto_ticket));
    		}
            else
            {  
            	if (Globals.versionCloudConnected)
            	{
	                GlobalProcess.processCloudDocumentExistToAnulate(activity,delegate,
	                		resolveTicketDocumentNameForInput(mi_visor.getCurrentVisorTextValue1()));
            	}
            	else
            	{
	                sendFuntionToSystem("800355",mi_visor.getCurrentVisorTextValue1(),"",true,false,0);
            	}
            	
                Globals.Ultimo_Estado=Globals.Posicion_Actual.Inactivo;
                mi_visor.setCurrentVisorStringQuestion("",  Visor.QuestionType.NOTHING);//Menu
                mi_visor.setCurrentVisorTextValue1("");
                Pulsado_Escape();
            }   
        	break;        	
        default:	     
    		if (sendTableDataAndInitializeSell(false, "", false)) 
    		{
                Globals.Ultimo_Estado=Globals.Posicion_Actual.Inactivo;
                Pulsado_anular_ticket();//Nos auto-pulsamos
    		}
    		else
    		{
                logD("TPV", "No se ha podido enviar, cancelado");
    		}
		}
	}
	
	private static void Pulsado_reimprimir_albaran()
	{
		logD("TPV", "Pulsado Reimprimir_albaran_numero: ue= "+Globals.Ultimo_Estado);		
		switch(Globals.Ultimo_Estado)
		{
        case Inactivo:	
        	Globals.Ultimo_Estado=Globals.Posicion_Actual.enm_pa_Peticion_numero_albaran;
            if (mi_visor.getCurrentVisorTextValue1().equals(""))
    		{
                   currentSell.initializeSell();
                   mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_pregunta_albaran),  Visor.QuestionType.NOTHING);//Menu
                   mi_visor.setCurrentVisorTextValue1("");
                   mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_texto_introduzca_numero),mi_visor.getCurrentVisorStringQuestion());//Menu
	            if (Globals.versionCloudConnected) {
			            GlobalProcess.getAlbaranVisualNumber(activity, delegate);
		            }
    		}
            else
            {
            	Pulsado_reimprimir_albaran();//Nos auto-pulsamos
            }
    
        	break;     
        case enm_pa_Peticion_numero_albaran:
        	if (mi_visor.getCurrentVisorTextValue1().equals(""))
    		{
	 			mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_introduzca_numero),activity.getResources().getString(R.string.tpv_texto_albaran));
    		}
            else
            {  
              sendFuntionToSystem("800330",
            		  Globals.versionCloudConnected ? resolveAlbaranDocumentNameForInput(mi_visor.getCurrentVisorTextValue1()) : mi_visor.getCurrentVisorTextValue1(),
            		  "",true,false,0);
              Globals.Ultimo_Estado=Globals.Posicion_Actual.Inactivo;
              mi_visor.setCurrentVisorStringQuestion("",  Visor.QuestionType.NOTHING);//Menu
              mi_visor.setCurrentVisorTextValue1("");
              Pulsado_Escape();
            }   
        	break;        	
        default:	        	
    		if (sendTableDataAndInitializeSell(false, "", false)) 
    		{
                Globals.Ultimo_Estado=Globals.Posicion_Actual.Inactivo;
                Pulsado_reimprimir_albaran();//Nos auto-pulsamos
    		}
    		else
    		{
                logD("TPV", "No se ha podido enviar, cancelado");
    		}
		}
	}
	
	private static void Pulsado_anular_albaran()
	{
		logD("TPV", "Pulsado Pulsado_anular_albaran: ue= "+Globals.Ultimo_Estado);		
		switch(Globals.Ultimo_Estado)
		{
        case Inactivo:	
        	Globals.Ultimo_Estado=Globals.Posicion_Actual.enm_pa_Peticion_numero_albaran_anular;
            if (mi_visor.getCurrentVisorTextValue1().equals(""))
    		{
                   currentSell.initializeSell();
                   mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_pregunta_albaran),  Visor.QuestionType.NOTHING);//Menu
                   mi_visor.setCurrentVisorTextValue1("");
                   mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_texto_introduzca_numero),mi_visor.getCurrentVisorStringQuestion());//Menu
                   if (Globals.versionCloudConnected) {
			            GlobalProcess.getAlbaranVisualNumber(activity, delegate);
		            }
    		}
            else
            {
            	Pulsado_anular_albaran();//Nos auto-pulsamos
            }
    
        	break;     
        case enm_pa_Peticion_numero_albaran_anular:
        	if (mi_visor.getCurrentVisorTextValue1().equals(""))
    		{
	 			mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_introduzca_numero),activity.getResources().getString(R.string.tpv_texto_albaran));
    		}
            else
            {  
            	if (Globals.versionCloudConnected)
            	{
	                GlobalProcess.processCloudDocumentExistToAnulate(activity,delegate,
	                		resolveAlbaranDocumentNameForInput(mi_visor.getCurrentVisorTextValue1()));
            	}
            	else
            	{
	                sendFuntionToSystem("800358",mi_visor.getCurrentVisorTextValue1(),"",true,false,0);
            	}
            	
                Globals.Ultimo_Estado=Globals.Posicion_Actual.Inactivo;
                mi_visor.setCurrentVisorStringQuestion("",  Visor.QuestionType.NOTHING);//Menu
                mi_visor.setCurrentVisorTextValue1("");
                Pulsado_Escape();
            }   
        	break;        	
        default:	     
    		if (sendTableDataAndInitializeSell(false, "", false)) 
    		{
                Globals.Ultimo_Estado=Globals.Posicion_Actual.Inactivo;
                Pulsado_anular_albaran();//Nos auto-pulsamos
    		}
    		else
    		{
                logD("TPV", "No se ha podido enviar, cancelado");
    		}
		}
	}
	
	private static void iniciar_Visor_Hora()
	{	
		if(!iniciado_handler)
		{
			handler_hora=new Handler();	
			iniciado_handler=true;
		}
	}
	
	// Mostrar la hora 
	public static void Iniciar_Visor_Hora_Activar(boolean activar)
	{
        logD("TPV", "Sonido:");
    if(activar)
    {          
	     TimerTask timer_task_hora=new TimerTask() 
	    {
	        public void run() 
	        {        	
	            handler_hora.post(new Runnable()
	            {
	                public void run()
	                {
	                	if(Globals.Ultimo_Estado==Globals.Posicion_Actual.Inactivo && TPV_Iniciada==true )
	                	{		           	
		                    //Cuando se cierra un ticket espera un tiempo para q no se pueda crear ni mostrar otro inmediatamente
			                if (currentSell.getTiempo_Mostrando_Final_Venta()>0)
			                {
			                     currentSell.setTiempo_Mostrando_Final_Venta(currentSell.getTiempo_Mostrando_Final_Venta()-1);
			                     return;
			                }

                	        // Toggling every tick makes the colon blink, giving "HH:mm dd/MM" and
                	        // "HH mm dd/MM" on alternate ticks.
                	        puntitos=!puntitos;
                	        String cadena_hora="";
                	        String formato="";                	
							String Nombre_Visor = activity.getResources().getString(R.string.tpv_visor_brand_name);
							
                    		formato="HH"+(puntitos?":":" ")+"mm dd/MM";
                    		cadena_hora=new SimpleDateFormat(formato).format(new Date());    
                    		
                    	
                    		cadena_hora =  Globals.android_idtpv+" " + "T" + currentSell.getid_tarifa_numero() + " " + cadena_hora;
                    		
						
						
							mi_visor.Mostrar_Cadena_Visor(Nombre_Visor, cadena_hora);
	                	}
	                	else
	                	{
	                		// Leaving Inactivo, or the TPV not being started, stops the clock for
	                		// good. It only restarts with another activation.
	                		timer_hora.cancel();	                		
	                	}
	                }
	            });
	        }
	    };
		if(!iniciado_timer)
		{
			timer_hora=new Timer();	
			iniciado_timer=true;
			timer_hora.schedule(timer_task_hora,100, 500);  
		}
		else
		{
			// A cancelled java.util.Timer cannot be scheduled again, so a new one is built on
			// every activation. Cancelling the old one keeps two clocks from running at once.
			timer_hora.cancel();
			timer_hora=new Timer();	
			timer_hora.schedule(timer_task_hora,100, 500); 
		}
    }
    else
    {
		timer_hora.cancel();	                		
    }

	}
	
	private static int dame_id_string_res (String nombreRecursoString)
	{	
		try
		{
			// getIdentifier gives 0 when the name is not found. Any exception here also maps to 0.
			return activity.getResources().getIdentifier(nombreRecursoString.toString(), "id", activity.getPackageName());
		}
		catch (Exception e)
		{ 
			return 0;
		}				
	}
	
	public static void botonera_Mostrar_Botonera_Aditivos()
	{
		logD("TPV", "Mostrar_Botonera_Aditivos:");
		// All panels are hidden first so only the additives panel is left visible. In the
		// horizontal layout the functions panel is hidden internally as well.
		botonera_Ocultar_Botoneras();
		if (Globals.opt_montar_pantalla_horizontal) {
			botoneraFunctions.setVisibilityInternal(false);
		}
		botoneraAdditives.inicializarBotonera();
		botoneraAdditives.setVisibility(true);
		// delegateTPV is optional. Without it no resize is requested.
		if(delegateTPV !=null)
			delegateTPV.needResize();
	}
	
	public static void botonera_Montar_Botonera_Articulos_Familias()
	{
		// This acts as a toggle: with the functions panel visible it goes back to the initial work
		// panel, and otherwise it shows the functions panel.
		if(botoneraFunctions.isBotonera_visible())
		{
			botonera_Mostrar_Botonera_Inicial_de_Trabajo();
		}
		else
		{
			botonera_Mostrar_Botonera_Funciones(false);
		}

		
	}
}
