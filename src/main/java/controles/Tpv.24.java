package controles;
import Pridario.SellData;
import Pridario.SellItem;

import android.app.Activity;
import android.content.Intent;

import com.app.R;
import belriNix.Money;

import functions.DialogFunctions;
import pantallas.ScreenGetNumber;
import pantallas.ScreenMenuItems;
import pos.bralato.Globals;
import pos.bralato.localsync.TableLocalSyncManager;

/**
 * Static controller for the sale in progress. Numeric actions are two presses driven by
 * Globals.Ultimo_Estado: from Inactivo the first press shows the question and the number pad, and
 * a second press in the request state applies the typed value. If a number is already typed on the
 * first press, it is applied at once.
 */
public class Tpv
{
	//DATOS DE LA VENTA EN CURSO
	public static SellData currentSell=null;
	public static SellItem selectedSellItem=null;	
	/**
	 * One-shot flag. While set, the global discount prompts read as a supplement, and the next
	 * applied amount is made negative and the flag is cleared.
	 */
	private static boolean pendingGlobalSupplement = false;

	/**
	 * Number of sale lines the last menu added; anulate_last_menu removes this many lines from the
	 * end.
	 */
	private static int Menu_en_Curso_Cantidad = 1;
	
	public static Activity activity=null;
	public static Visor mi_visor=null;
	
	/**
	 * The pressed code carries the payment id after its first three characters. A shorter code, or
	 * a non-numeric id, makes substring or Integer.valueOf throw.
	 */
	public static void pulsado_forma_de_pago(String Forma_De_Pago_Pulsada)
	{		
				//EL ID DE LA FORMA DE PAGO VA DESPUES DE LOS 3 PRIMEROS CARACTERES
				String id_articulo = Forma_De_Pago_Pulsada.substring(3);

				logD("TPV","Pulsado Forma de pago: "+ Globals.Ultimo_Estado + "-->" + Forma_De_Pago_Pulsada + " id="+id_articulo);
				currentSell.setId_forma_de_pago_pulsada( Integer.valueOf(id_articulo) );
				
				// A negative id is treated as an invalid payment method and leaves the sale open.
				if (currentSell.getId_forma_de_pago_pulsada() >= 0 )  //SI LA FORMA DE PAGO ES VALIDA...
				{
					Cerrar_Venta_Pago();
				}
				else
				{
					mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_error_en_forma_de_pago_1),activity.getResources().getString(R.string.tpv_texto_error_en_forma_de_pago_2));
				}
	}

	private static void pulsado_invitar()
	{		
		logD("TPV","Pulsado boton Invitar: "+ Globals.Ultimo_Estado);
		
		
		// With lines selected, the invitation applies to them alone; otherwise the invite mode is
		// toggled and any pending visor input is discarded.
		if (currentSell.isAlgun_articulo_seleccionado())
		{
			currentSell.Seleccionados_Invitar();
			
			funcion_subtotal();
			
			mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_operacion_realizada_correctamente_1),activity.getResources().getString(R.string.tpv_texto_operacion_realizada_correctamente_2));
		}
		else
		{
			currentSell.setInvitar_activo( !currentSell.getInvitar_activo() );
			
			//VACIAR EL TEMA DEL VISOR
			mi_visor.setCurrentVisorStringQuestion("",Visor.QuestionType.NOTHING);
			mi_visor.setCurrentVisorTextValue1("");		

			funcion_subtotal();
			
			
			if (currentSell.getInvitar_activo() == true)
			{
				mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_invitar),activity.getResources().getString(R.string.tpv_texto_activado) );
			}	
			else
			{
				mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_invitar),activity.getResources().getString(R.string.tpv_texto_desactivado) );
			}
		}
	}
	
	
	
	
	private static void pulsado_descontar()
	{		
		logD("TPV","Pulsado boton descontar: "+ Globals.Ultimo_Estado);	
			
		// Same split as invitar: selected lines are discounted now, and with no selection the mode
		// is toggled.
		if (currentSell.isAlgun_articulo_seleccionado())
		{
			currentSell.Seleccionados_Descontar();

			funcion_subtotal();
			
			mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_operacion_realizada_correctamente_1),activity.getResources().getString(R.string.tpv_texto_operacion_realizada_correctamente_2));
		}
		else
		{
			currentSell.setDescontar_activo( !currentSell.getDescontar_activo() );
			
			//VACIAR EL TEMA DEL VISOR
			mi_visor.setCurrentVisorStringQuestion("",Visor.QuestionType.NOTHING);
			mi_visor.setCurrentVisorTextValue1("");	

			funcion_subtotal();
			
			
			if (currentSell.getDescontar_activo() == true)
			{
				mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_descontar),activity.getResources().getString(R.string.tpv_texto_activado) );
			}	
			else
			{
				mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_descontar),activity.getResources().getString(R.string.tpv_texto_desactivado) );
			}
		}
	}
	
	

	private static void pulsado_La_Cuenta()
	{
		if ( currentSell.isVenta_mesa() )
		{
			

			//*MOSTRAR LA CUENTA
			TableLocalSyncManager.logTableProcess("proforma mesa=" + currentSell.getVenta_mesa_numero());
			// Only table sales can print the bill. If sending the table fails, the sale is left as
			// it was.
			if (!sendTableDataAndInitializeSell(true, "", false) )
			{
				//ERROR AL ENVIARLO...
				logD("TPV","No se ha podido enviar, cancelado");
				return;
			}

		} 				
		else
		{
			mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_no_existe),activity.getResources().getString(R.string.tpv_texto_mesa));
		}

	}
	
	/**
	 * Called directly or from pulsado_dto_global. It always ends in Inactivo with the visor
	 * cleared and the subtotal refreshed.
	 */
	public static void pulsado_dto_global_fijo(double Importe_Pedido)
	{
		//UN SUPLEMENTO SE APLICA COMO DESCUENTO NEGATIVO
		if (pendingGlobalSupplement) {
			// Forced negative whatever sign was typed. For example, 5 or -5 entered as a
			// supplement both become a discount of -5.
			Importe_Pedido = -Math.abs(Importe_Pedido);
			pendingGlobalSupplement = false;
		}
		currentSell.setGlobalDiscount(Importe_Pedido);
		
		Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
		
		mi_visor.setCurrentVisorStringQuestion("",Visor.QuestionType.NOTHING);
		mi_visor.setCurrentVisorTextValue1("");
		
		//VOLVEMOS A REFRESCAR
		funcion_subtotal();
	}	

	private static void pulsado_dto_global()
	{
		logD("TPV","Pulsado boton descuento global: "+ Globals.Ultimo_Estado);
		
		switch( Globals.Ultimo_Estado)
		{
			case enm_pa_Peticion_numero_descuento_global:
			{
				//COMPROBAR SI HAY UN NUMERO ANTES DE MANDARLO
				if ( mi_visor.getCurrentVisorTextValue1().equals("") )
				{
					mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_texto_introduzca_numero),mi_visor.getCurrentVisorStringQuestion());
					mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_introduzca_numero), pendingGlobalSupplement ? activity.getResources().getString(R.string.tpv_texto_suplemento_global) : activity.getResources().getString(R.string.tpv_texto_descuento_global) );
				}
				else
				{
					logD("TPV","DESCUENTO metidos ok!");
					pulsado_dto_global_fijo(Money.parseOrThrowRounded(mi_visor.getCurrentVisorTextValue1()));
				}
			}break;				
			// If a number was typed before the press, the state moves to the request state and the
			// recursion applies it straight away.
			case Inactivo://, //ESTADO DE REPOSO
			{
				Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_pa_Peticion_numero_descuento_global;
				if ( mi_visor.getCurrentVisorTextValue1().equals("") )
				{
					mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(pendingGlobalSupplement ? R.string.tpv_pregunta_suplemento : R.string.tpv_pregunta_descuento),Visor.QuestionType.NUMBER);
					mi_visor.setCurrentVisorTextValue1("");
					mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_texto_introduzca_numero),mi_visor.getCurrentVisorStringQuestion());
					
					botonera_Mostrar_Botonera_Pad_Numerico(true,false,false);		
				}
				else
				{
					pulsado_dto_global();
				}
			}break;
			// Any unrelated pending state is dropped and the prompt restarts from Inactivo. The
			// recursion goes at most two levels deeper.
			default:
			{
				Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
				pulsado_dto_global();
			}break;
		}
	}	
	
	

	private static void pulsado_cambio_cambio_cantidad()
	{		
		logD("TPV","Pulsado boton pulsado_cambio_cambio_cantidad: "+ Globals.Ultimo_Estado);		
		
		if ( currentSell.isAlgun_articulo_seleccionado() ) 
		{		

			switch( Globals.Ultimo_Estado) 
			{
				case enm_pa_Peticion_cambio_cantidad:
				{
					//COMPROBAR SI HAY UN NUMERO ANTES DE MANDARLO
					if ( mi_visor.getCurrentVisorTextValue1().equals("") )
					{
						mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_texto_introduzca_numero),mi_visor.getCurrentVisorStringQuestion());
						mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_introduzca_numero), activity.getResources().getString(R.string.tpv_pregunta_cantidad));
					}
					else
					{
						logD("TPV","Cantidad metidos ok!");
						
						//ENTONCES, TENEMOS LA CANTIDAD DIRECTAMENTE
						double Importe_Pedido = Money.parseOrThrowRounded(mi_visor.getCurrentVisorTextValue1());
						
						//Hemos aplicado el cambio, sindo la salida el resultado:
						if (  currentSell.Cambiar_Seleccionados_Cantidad(Importe_Pedido) )
						{
								//LIMPIAMOS EL ESTADO PARA QUE GRABE CONTROLANDO EN TODO MOMENTO
								Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;

								//VACIAR EL TEMA DEL VISOR
								mi_visor.setCurrentVisorStringQuestion("",Visor.QuestionType.NOTHING);
								mi_visor.setCurrentVisorTextValue1("");
								
								funcion_subtotal();
						}
						else
						{
							Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
							
							//VACIAR EL TEMA DEL VISOR
							mi_visor.setCurrentVisorStringQuestion("",Visor.QuestionType.NOTHING);
							mi_visor.setCurrentVisorTextValue1("");
							
							botonera_Mostrar_Botonera_Pad_Numerico(false,false,false);

						}

					}
				}break;				
				case Inactivo://, //ESTADO DE REPOSO
				{
					Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_pa_Peticion_cambio_cantidad;
					if ( mi_visor.getCurrentVisorTextValue1().equals("") )
					{
						mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_pregunta_cantidad),Visor.QuestionType.NUMBER);
						mi_visor.setCurrentVisorTextValue1("");
						mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_texto_introduzca_numero),mi_visor.getCurrentVisorStringQuestion());
						
						botonera_Mostrar_Botonera_Pad_Numerico(true,false,false);
					}
					else
					{
						pulsado_cambio_cambio_cantidad();
					}
				}break;
				// Last case, so the missing break does not fall into anything.
				default:
				{
					Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
					pulsado_cambio_cambio_cantidad();
				}
			}
		}		
		else
		{
			mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_seleccione_lineas_de_venta_1),activity.getResources().getString(R.string.tpv_texto_seleccione_lineas_de_venta_2));
		}
	}
	
	private static void pulsado_cambio_cambio_precio()
	{		
		logD("TPV","Pulsado boton pulsado_cambio_cambio_precio : "+ Globals.Ultimo_Estado);	
		
		
		
		if ( currentSell.isAlgun_articulo_seleccionado() ) 
		{		

			switch( Globals.Ultimo_Estado) 
			{
				case enm_pa_Peticion_Cambio_Precio_Unitario:
				{
					//COMPROBAR SI HAY UN NUMERO ANTES DE MANDARLO
					if ( mi_visor.getCurrentVisorTextValue1().equals("") )
					{
						mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_texto_introduzca_numero),mi_visor.getCurrentVisorStringQuestion());
						mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_introduzca_numero), activity.getResources().getString(R.string.tpv_pregunta_importe));
					}
					else
					{
						logD("TPV","enm_pa_Peticion_Cambio_Precio_Unitario metidos ok!");
						
						//ENTONCES, TENEMOS EL IMPORTE DIRECTAMENTE
						double Importe_Pedido = Money.parseOrThrowRounded(mi_visor.getCurrentVisorTextValue1());

						//APLICAMOS EL CAMBIO:
						currentSell.Cambiar_Seleccionados_Importe(Importe_Pedido);
						
						
						//LIMPIAMOS EL ESTADO PARA QUE GRABE CONTROLANDO EN TODO MOMENTO
						Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;

						//VACIAR EL TEMA DEL VISOR
						mi_visor.setCurrentVisorStringQuestion("",Visor.QuestionType.NOTHING);
						mi_visor.setCurrentVisorTextValue1("");
						
						funcion_subtotal();

					}
				}break;				

				// Unit price asks for a DOUBLE value, while quantity and discounts ask for NUMBER.
				case Inactivo://, //ESTADO DE REPOSO
				{
					Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_pa_Peticion_Cambio_Precio_Unitario;
					if ( mi_visor.getCurrentVisorTextValue1().equals("") )
					{
						mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_pregunta_importe),Visor.QuestionType.DOUBLE);
						mi_visor.setCurrentVisorTextValue1("");
						mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_texto_introduzca_numero),mi_visor.getCurrentVisorStringQuestion());
						
						botonera_Mostrar_Botonera_Pad_Numerico(true,false,false);
					}
					else
					{
						pulsado_cambio_cambio_precio();
					}
				}break;
				default:
				{
					Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
					pulsado_cambio_cambio_precio();
				}
			}
		}		
		else
		{
			mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_seleccione_lineas_de_venta_1),activity.getResources().getString(R.string.tpv_texto_seleccione_lineas_de_venta_2));
		}
	}	
	
	private static void pulsado_dto_linea()
	{
		
		logD("TPV","Pulsado boton descuento unitario: "+ Globals.Ultimo_Estado);
		
		if ( currentSell.isAlgun_articulo_seleccionado() ) 
		{		

			switch( Globals.Ultimo_Estado) 
			{
				case enm_pa_Peticion_numero_descuento_unitario:
				{
					//COMPROBAR SI HAY UN NUMERO ANTES DE MANDARLO
					if ( mi_visor.getCurrentVisorTextValue1().equals("") )
					{
						mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_texto_introduzca_numero),mi_visor.getCurrentVisorStringQuestion());
						mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_introduzca_numero), activity.getResources().getString(R.string.tpv_pregunta_descuento));
					}
					else
					{
						logD("TPV","DESCUENTO metidos ok!");
						
						//APLICAMOS EL CAMBIO:
						currentSell.Cambiar_Seleccionados_DTO(Money.parseOrThrowRounded(mi_visor.getCurrentVisorTextValue1()));
						
						//LIMPIAMOS EL ESTADO PARA QUE GRABE CONTROLANDO EN TODO MOMENTO
						Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;

						//VACIAR EL TEMA DEL VISOR
						mi_visor.setCurrentVisorStringQuestion("",Visor.QuestionType.NOTHING);
						mi_visor.setCurrentVisorTextValue1("");
						
						funcion_subtotal();

					}
				}break;				

				case Inactivo://, //ESTADO DE REPOSO
				{
					Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_pa_Peticion_numero_descuento_unitario;
					if ( mi_visor.getCurrentVisorTextValue1().equals("") )
					{
						mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_pregunta_descuento),Visor.QuestionType.NUMBER);
						mi_visor.setCurrentVisorTextValue1("");
						mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_texto_introduzca_numero),mi_visor.getCurrentVisorStringQuestion());
						
						botonera_Mostrar_Botonera_Pad_Numerico(true,false,false);
					}
					else
					{
						pulsado_dto_linea();
					}
				}break;
				default:
				{
					Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
					pulsado_dto_linea();
				}
			}
		}		
		else
		{
			mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_seleccione_lineas_de_venta_1),activity.getResources().getString(R.string.tpv_texto_seleccione_lineas_de_venta_2));
		}
	}
	
	/**
	 * Allowed only for a sale on a positive table number.
	 */
	private static void pulsado_Cambiar_Comensales()
	{
		if (!isCurrentSellInsidePositiveTable())
		{
			logD("TPV", "Cambiar comensales cancelado: la venta actual no es una mesa");
			DialogFunctions.InfoDialog(
					activity,
					activity.getResources().getString(R.string.tpv_texto_comensales),
					activity.getResources().getString(R.string.table_quick_action_only_table),
					R.drawable.ping_info
			);
			return;
		}
		
		// Pulsado_comensales only handles Inactivo and the diner request state and ignores any
		// other state. It is normalised here so the press is never lost.
		if (Globals.Ultimo_Estado != Globals.Posicion_Actual.Inactivo && Globals.Ultimo_Estado != Globals.Posicion_Actual.enm_pa_Peticion_numero_comensales)
		{
			logD("TPV", "Cambiar comensales: normalizando estado " + Globals.Ultimo_Estado + " -> Inactivo");
			Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
		}
		
		Pulsado_comensales();
	}
	
	public static void Pulsado_comensales()
	{
		logD("TPV","Pulsado Comensales: ue= "+ Globals.Ultimo_Estado );

		 switch( Globals.Ultimo_Estado) 
		 {

		 	case Inactivo:																	//, //ESTADO DE REPOSO
			{
				Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_pa_Peticion_numero_comensales;
				mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_pregunta_comensales),Visor.QuestionType.NUMBER);
				mi_visor.setCurrentVisorTextValue1("");
				mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_texto_introduzca_numero),mi_visor.getCurrentVisorStringQuestion());
				
				botonera_Mostrar_Botonera_Pad_Numerico(true,false,false);
			}break;
			case enm_pa_Peticion_numero_comensales:    //PETICION DE CANTIDAD DE COMENSALES
			{
				//COMPROBAR SI HAY UN NUMERO ANTES DE MANDARLO
				if ( mi_visor.getCurrentVisorTextValue1().equals("") )
				{
					mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_texto_introduzca_numero),mi_visor.getCurrentVisorStringQuestion());
					mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_introduzca_numero), activity.getResources().getString(R.string.tpv_texto_comensales));
				}
				else
				{
					//SE PUEDE DAR POR FINALIZADA!
					logD("TPV","Comensales metidos ok!");
					currentSell.setComensales(mi_visor.getCurrentVisorTextValue1());
					
					// The state is reset before the automatic PLUs are added, so they are added
					// from the idle state.
					Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
					
					if (Globals.optAddPlu  && !Globals.addPluLis.equals("") )  //OPCION DE AÑADIR PLU
					{
						// Comma-separated article ids. Blank or spaced entries make
						// Integer.valueOf throw. Each PLU gets the diner count as quantity:
						// "12,15" with 4 diners adds two lines of quantity 4.
						String [] lista_Plus = Globals.addPluLis.split(",");
						for (int i = 0;i < lista_Plus.length;i++)
						{	
							Nuevo_Articulo_Pulsado(Integer.valueOf(lista_Plus[i]),"",0,0,true);
							Nueva_Cantidad(Double.valueOf(currentSell.getComensales()));
						}						
					}
					

					//VACIAR EL TEMA DEL VISOR
					mi_visor.setCurrentVisorStringQuestion("",Visor.QuestionType.NOTHING);
					mi_visor.setCurrentVisorTextValue1("");
					
					funcion_subtotal();

				}
			}break;	
		 }
	}
	
	

	/**
	 * Without askMenuQuantity the menu continues immediately with quantity 1. Otherwise
	 * ScreenGetNumber collects the quantity while the state stays enm_pa_peticion_cantidad_menu.
	 */
	public static void Peticion_Cantidad_Menu()
	{			
		Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_pa_peticion_cantidad_menu;
		
		if (!Globals.askMenuQuantity)
		{
			set_Current_Menu_quantity(1);
			return;
		}
		
		
		
		// Cleared so the number screen does not compare the entry against a leftover value.
		Globals.Peticion_Numero_comparar_con_Clave = "";
		Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_pa_peticion_cantidad_menu;
		Intent intent=new Intent(activity,ScreenGetNumber.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("title",activity.getResources().getString(R.string.quantity_for_menu_title));
		activity.startActivity(intent);
		
		logD("TPV","Pedir_Clave_Camarero FIN");
		logD("TPV","Pantalla de gestion del menuFIN");
		
	}
	
	/**
	 * Removes Menu_en_Curso_Cantidad lines from the end of the sale, so it assumes nothing was
	 * appended after the menu. It stops quietly once the list is empty.
	 */
	public static void anulate_last_menu()
	{
		int i;
		int posicion_borrado = 0;
		
		for (i = 1;i <= Tpv.Menu_en_Curso_Cantidad;i++)
		{	
			logD("TPV", "MENU: (Borrando) metido articulo cantidad en menu " + String.valueOf(i) + " de " + String.valueOf(Tpv.Menu_en_Curso_Cantidad));
			
			//QUITAMOS EL ULTIMO DEL ARRAY
			posicion_borrado=Tpv.currentSell.mis_Articulos.size()-1;
			
			if(posicion_borrado>=0) Tpv.currentSell.mis_Articulos.remove(posicion_borrado);
		}
	}


	/**
	 * Adds menuQuantity - 1 extra lines of the selected menu's article; for example, 3 adds 2
	 * lines. A quantity of 1 or less adds none. selectedSellItem must be non-null when lines are
	 * added.
	 */
	public static void set_Current_Menu_quantity(int menuQuantity)
	{
		int i;
		SellItem myArticulo_Pulsado = null;
		
		logD("TPV","MENU:Pulsado cantidad en menu " + String.valueOf(menuQuantity) );
		
		Globals.Ultimo_Estado=Globals.Posicion_Actual.enm_pa_procesando_menu;					
		logD("TPV","Montar pantalla menu:" + getMenu_en_Curso_id_menu() );
		Tpv.setMenu_en_Curso(false);
		
		
		
		Tpv.setMenuActualData(Tpv.selectedSellItem);		
		// Stored before the lines are added so that anulate_last_menu can later undo the same
		// count.
		Tpv.setMenu_en_Curso_Cantidad(menuQuantity);		
		
		//METEMOS EN EL ARRAY
		logD("TPV","MENU: (inicio) array items " + String.valueOf(Tpv.currentSell.mis_Articulos.size()) );
		// The menu is marked in progress before the extra lines are generated.
		Tpv.setMenu_en_Curso(true);
		for (i = 1;i < menuQuantity;i++)
		{	
			logD("TPV","MENU: (inicio) metido articulo cantidad en menu " + String.valueOf(i) + " de " + String.valueOf(menuQuantity));
			
			//METEMOS EN EL ARRAY
			myArticulo_Pulsado = Tpv.generate_New_Sell_Item(Tpv.selectedSellItem.getid_articulo(), "", 0, 0, false);
			Tpv.currentSell.mis_Articulos.add(myArticulo_Pulsado);
		}	 
		
		logD("TPV","MENU: (inicio) array items despues" + String.valueOf(Tpv.currentSell.mis_Articulos.size()) );
		Tpv.setMenu_en_Curso(true);
		
		Intent intent_camareros=new Intent(activity,ScreenMenuItems.class);
		intent_camareros.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent_camareros);							
		
		logD("TPV","Pedir_cantidad menu FIN");
	}
	
	
	/**
	 * Ends the menu, whether it was finished or abandoned: menu data is dropped, the state returns
	 * to idle and totals are recalculated.
	 */
	public static void Funcion_Menu_Finalizado_Manualmente()
	{
		logD("TPV","Funcion_Menu_Finalizado menu FIN");

		Tpv.setMenu_en_Curso(false);
		Tpv.setMenuActualData(null);
		Globals.Ultimo_Estado=Globals.Posicion_Actual.Inactivo;
		
		funcion_subtotal();
		
	}
	
	public static void Funcion_Menu_Iniciado()
	{
		logD("TPV","Funcion_Menu_Iniciado menu FIN");
		Tpv.setMenu_en_Curso(true);
	}

}
