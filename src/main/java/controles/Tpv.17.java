package controles;
import Pridario.SellData;
import Pridario.SellItem;

import android.app.Activity;

import com.app.R;
import pos.bralato.Globals;

/**
 * All state is static, so there is one current sale, one selected line and one set of panels for
 * the screen at a time.
 */
public class Tpv
{

    public static SellGrid sellGrid;
	public static Activity activity = null;
	public static AsyncTPVCallBack delegateTPV  = null;
	private static boolean pendingGlobalSupplement = false;
	public static Botonera_Multi_Precios botoneraMultiPrices = null;
	public static BotoneraItems botoneraItems = null;
	public static BotoneraFunctions botoneraFunctions  = null;
	public static Visor mi_visor =null;
	public static SellData currentSell = null;
	public static SellItem selectedSellItem = null;

    /**
     * Restricts deletion only for a table sale that already has a proforma; with no current sale,
     * or any other sale, it allows deletion without checking the level.
     */
    private static boolean ensureCanDeleteAfterProforma() {
        if (currentSell == null || !currentSell.isVenta_mesa() || !currentSell.isVenta_mesa_proforma()) {
            return true;
        }
        return isDeletePermissionAllowed("prefAllowDeleteAfterProformaLevel");
    }

    private static void showDeletePermissionDenied() {
        String msg = activity.getString(R.string.tpv_delete_permission_denied);
        mi_visor.Cadena_Visor_Sonido(msg, "");
        sonido_error();
    }

    /**
     * Checks run in order: proforma rule, then commanded-line rule; each failure shows the denial
     * and returns false, so the caller must stop.
     */
    private static boolean ensureCanDeleteSelectedArticles() {
        if (!ensureCanDeleteAfterProforma()) {
            showDeletePermissionDenied();
            return false;
        }
        if (hasSelectedCommandedArticle() && !isDeletePermissionAllowed("prefAllowCancelCommandedItemsLevel")) {
            showDeletePermissionDenied();
            return false;
        }
        return true;
    }

    /**
     * Same checks as for the selection, applied to one item.
     */
    public static boolean ensureCanAnnulArticle(SellItem item) {
        if (!ensureCanDeleteAfterProforma()) {
            showDeletePermissionDenied();
            return false;
        }
        if (isCommandedForDeletePermission(item) && !isDeletePermissionAllowed("prefAllowCancelCommandedItemsLevel")) {
            showDeletePermissionDenied();
            return false;
        }
        return true;
    }

	/**
	 * What delete does depends on Globals.Ultimo_Estado; in most prompt states it first clears
	 * typed digits, and a press with empty input cancels the prompt.
	 */
	public static void pulsado_borrar()
    {
        logSelectionFlowState("pulsado_borrar:enter");
        logD("TPV_SELECTION_FLOW", "pulsado_borrar enter items=" + currentSellItemCountForLog()
                +
                " hasSelected=" + currentSellHasSelectionForLog()
                +
                " selectedSellItemNull=" + (selectedSellItem == null)
                +
                " ultimoEstado=" + Globals.Ultimo_Estado);

        logD("TPV", "Pulsado borrar->" + currentSell.mis_Articulos.size() + " ->" + Globals.Ultimo_Estado);

		switch(Globals.Ultimo_Estado)
		{

            case enm_pa_Peticion_Cambio_Precio_Unitario: {

                if (Tpv.currentSell.isAlgun_articulo_seleccionado()) {
                    mi_visor.setCurrentVisorTextValue1("");
                    pulsado_numero("");
                } else {
                    mi_visor.pulsado_numero("");
                    mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_visor_error_no_se_puede_borrar),"");
                }


                return;
            }

			case enm_pa_Peticion_cambio_cantidad:
			{
                // The multi-price panel is hidden whether or not anything is selected.
                Botonera_Multi_Precios mult = Tpv.botoneraMultiPrices;

                if (mult != null) {
                    mult.setVisibility(false);
                }

				if (Tpv.currentSell.isAlgun_articulo_seleccionado())
				{
					mi_visor.setCurrentVisorTextValue1("");
					pulsado_numero("");

				}
				else{
					mi_visor.pulsado_numero("");
					mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_visor_error_no_se_puede_borrar),"");
				}


			}break;

			case pulsado_Subtotal:
			{


                // With digits typed, the first press only clears them and redoes the subtotal;
                // selected lines are deleted only when the input is already empty.
                if (!mi_visor.getCurrentVisorTextValue1().equals("")) {
                    mi_visor.setCurrentVisorTextValue1("");
                    funcion_subtotal();
                    return;
                }

                boolean haySel = currentSell.isAlgun_articulo_seleccionado();
                logD("TPV_SELECTION_FLOW", "pulsado_borrar branch=pulsado_Subtotal hasSelected=" + haySel);
                if (haySel) {
                    logD("TPV", "Borro los seleccionados");
                    // Permission is checked before Seleccionados_Borrar so nothing is removed when
                    // it is denied; the denial has already shown its message and sound.
                    if (!ensureCanDeleteSelectedArticles()) {
                        return;
                    }
                    // A false result means the selected lines could not be deleted: the error goes
                    // on both display lines, the sound plays, and the subtotal is not redone.
                    if (!currentSell.Seleccionados_Borrar()) {
                        mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_visor_error_no_se_puede_borrar),
                                activity.getResources().getString(R.string.tpv_visor_error_no_se_puede_borrar));


                        sonido_error();
                        return;
                    }

                    funcion_subtotal();

                    return;
                } else {
                    mi_visor.pulsado_numero("");
                    mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_visor_error_no_se_puede_borrar),"");
                    return;
                }

            }

			// Same handling as pulsado_Subtotal, except that with nothing selected it breaks out
			// of the switch instead of returning.
			case Inactivo:
            {
                if (!mi_visor.getCurrentVisorTextValue1().equals("")) {
                    mi_visor.setCurrentVisorTextValue1("");
                    funcion_subtotal();
                    return;
                }

                boolean haySel = currentSell.isAlgun_articulo_seleccionado();
                logD("TPV_SELECTION_FLOW", "pulsado_borrar branch=Inactivo hasSelected=" + haySel);
                if (haySel) {
                    logD("TPV", "Borro los seleccionados");
                    if (!ensureCanDeleteSelectedArticles()) {
                        return;
                    }
                    if (!currentSell.Seleccionados_Borrar()) {
                        mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_visor_error_no_se_puede_borrar),
                                activity.getResources().getString(R.string.tpv_visor_error_no_se_puede_borrar));


                        sonido_error();
                        return;
                    }

                    funcion_subtotal();

                    return;
                } else {
                    logD("TPV", "Borro el último:");

                    mi_visor.pulsado_numero("");
                    mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_visor_error_no_se_puede_borrar),"");
                }
            }
			break;

			case Pregunta_Importe_Varios:
			{

                if (mi_visor.getCurrentVisorTextValue1().equals("")) {

                    // Only when a line is pending is the last article removed, as that line is
                    // taken to be the one being priced; the size check keeps an empty list from
                    // throwing.
                    if (Tpv.selectedSellItem != null) {
                        Tpv.selectedSellItem = null;
                        //Borro el último
                        if (Tpv.currentSell.mis_Articulos.size() > 0) {
                            Tpv.currentSell.mis_Articulos.remove(Tpv.currentSell.mis_Articulos.size() - 1);
                        }

                    }
                    logD("TPV", "Pulsado canctidad despues de borrar->" + currentSell.mis_Articulos.size());
                    sellGrid.Mostrar_adaptador_items_Venta();
                    // The state is set to Inactivo before Pulsado_subtotal so the subtotal does
                    // not run inside the price-entry state.
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                    //Y hago el subtotal
                    Tpv.Pulsado_subtotal();
                    return;
                }

                mi_visor.setCurrentVisorTextValue1("");
                pulsado_numero("");
                // Clearing the typed price also sets the pending line's price to 0 and redraws the
                // grid.
                Nueva_Precio(0);
                sellGrid.Mostrar_adaptador_items_Venta();

                return;
            }


			// In these number prompts, delete with empty input ends the prompt: the state goes to
			// Inactivo before Pulsado_Escape runs; with digits typed it only clears them.
			case Reimprimir_Z:
			case Pedir_Cantidad_Real:
			case enm_pa_Peticion_numero_ticket_anular:
			case enm_pa_Peticion_numero_ticket:
			case enm_pa_Peticion_numero_albaran_anular:
			case enm_pa_Peticion_numero_albaran:
			{
				if (mi_visor.getCurrentVisorTextValue1().equals(""))
				{
 					mi_visor.pulsado_numero("");
					mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_visor_error_no_se_puede_borrar),"");
					Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
					Tpv.Pulsado_Escape();
					
					return;
				}

				mi_visor.setCurrentVisorTextValue1("");
				pulsado_numero("");
				logD("TPV", "Escape");
			}
			break;


            case enm_pa_Peticion_numero_descuento_global:
            {
                if (mi_visor.getCurrentVisorTextValue1().equals("")) {
                    // Cancelling the global discount prompt also drops the pending supplement
                    // flag, so the next global discount entry starts without it.
                    Tpv.pendingGlobalSupplement = false;
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                    currentSell.Seleccionar_Cancelar();
                    //Y hago el subtotal
                    Tpv.Pulsado_subtotal();
                    return;
                }

                mi_visor.setCurrentVisorTextValue1("");
                pulsado_numero("");
                return;
            }

            case enm_pa_Peticion_numero_descuento_unitario:
            {
                if (mi_visor.getCurrentVisorTextValue1().equals("")) {
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                    currentSell.Seleccionar_Cancelar();
                    //Y hago el subtotal
                    Tpv.Pulsado_subtotal();
                    return;
                }

                mi_visor.setCurrentVisorTextValue1("");
                pulsado_numero("");
                return;
            }

			case enm_pa_Peticion_numero_comensales:
			{
				if (mi_visor.getCurrentVisorTextValue1().equals(""))
				{
					
					// When the guest count must be asked, empty input escapes rather than closing
					// the prompt and going on to the subtotal.
					if (Globals.opt_PreguntaComensales)
					{
						Tpv.Pulsado_Escape();
						return;					
					}
					
					Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
					
					mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
					mi_visor.setCurrentVisorTextValue1("");
					//Y hago el subtotal
					Tpv.funcion_subtotal();
					return;
				}

				mi_visor.setCurrentVisorTextValue1("");

				pulsado_numero("");
			}
			break;

			case enm_pa_Peticion_numero_mesa:
			{
				if (mi_visor.getCurrentVisorTextValue1().equals(""))
				{
					Tpv.Pulsado_Escape();
					return;
				}

				mi_visor.setCurrentVisorTextValue1("");

				pulsado_numero("");
			}
			break;

			case Pregunta_Mesa_Destino:
			{

				mi_visor.setCurrentVisorTextValue1(""); //Reseteo el auxiliar para no confundir de nuevo
				mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_funcion_intercambio_mesas_visor) ,mi_visor.getCurrentVisorStringQuestion()); //Y le pido la mesa a intercambiar
			}
			break;

            case consultando_pago_cashless:
            {
                if (mi_visor.getCurrentVisorTextValue1().equals("")) {
                    cancelDirectCashlessFlowFromDelete();
                } else {
                    mi_visor.setCurrentVisorTextValue1("");
                    updateCurrentCashlessPrompt();
                }
            }
            break;

            // The provider and text steps are cancelled by any delete press, typed or not.
            case Movimiento_Caja_Pidiendo_Proveedor:
            case Movimiento_Caja_Pidiendo_Texto:
            {
                cancelCashMovementFlow();
            }
            break;

            case Movimiento_Caja_Pidiendo_Importe:
            {
                if (mi_visor.getCurrentVisorTextValue1().equals("")) {
                    cancelCashMovementFlow();
                } else {
                    mi_visor.setCurrentVisorTextValue1("");
                    showCashMovementAmountPrompt(false);
                }
            }
            break;

            // While the cash movement is being sent, delete cannot cancel it; it only shows the
            // wait message again.
            case Movimiento_Caja_Enviando:
            {
                mi_visor.Cadena_Visor_Sonido(cashMovementTitle(), activity.getString(R.string.visor_wait));
            }
            break;

            case consultando_saldo:
            {
                if (mi_visor.getCurrentVisorTextValue1().equals("")) {
                    cancelCashlessBalanceLookup();
                } else {
                    mi_visor.setCurrentVisorTextValue1("");
                    updateCashlessBalancePrompt();
                }
            }
            break;

            // While a menu is being built, delete removes the last article.
            case enm_pa_procesando_menu:
            {
                Funcion_Borrar_Ultimo_Articulo();
            }
            break;

			case enm_pa_peticion_importe_pago:
				if (mi_visor.getCurrentVisorTextValue1().equals(""))
				{

					Pulsado_subtotal();
					return;
				}

				mi_visor.setCurrentVisorTextValue1("");
				pulsado_numero("");

				break;

            // Empty input removes the last article; otherwise the typed digits are cleared and the
            // quantity goes back to 1.
            case Pregunta_Cantidad:
            {
                if (Tpv.botoneraMultiPrices != null) {
                    Tpv.botoneraMultiPrices.setVisibility(false);
                }
                if (mi_visor.getCurrentVisorTextValue1().equals("")) {
                    Tpv.Funcion_Borrar_Ultimo_Articulo();
                    return;
                }

                mi_visor.setCurrentVisorTextValue1("");
                pulsado_numero("");
                Nueva_Cantidad(1);
                sellGrid.Mostrar_adaptador_items_Venta();

                break;
            }

            case Pulsado_Aditivo:
            {
                if (mi_visor.getCurrentVisorTextValue1().equals("")) {
                    // Same as the Pregunta_Importe_Varios cancel, except the state is not set to
                    // Inactivo before the subtotal.
                    if (Tpv.selectedSellItem != null) {
                        Tpv.selectedSellItem = null;
                        //Borro el último
                        if (Tpv.currentSell.mis_Articulos.size() > 0) {
                            Tpv.currentSell.mis_Articulos.remove(Tpv.currentSell.mis_Articulos.size() - 1);
                        }

                    }
                    logD("TPV", "Pulsado canctidad despues de borrar->" + currentSell.mis_Articulos.size());
                    sellGrid.Mostrar_adaptador_items_Venta();
                    Tpv.Pulsado_subtotal();
                    return;
                }

                mi_visor.setCurrentVisorTextValue1("");
                pulsado_numero("");
                Nueva_Cantidad(1);
                sellGrid.Mostrar_adaptador_items_Venta();

                break;

            }
			default:
			{	break;	}
		}


	}

	/**
	 * Defaults to not returning to the minimized item grid afterwards.
	 */
	public static void montar_botonera_funciones(String contexto, boolean Mostrar)
	{
		montar_botonera_funciones(contexto, Mostrar, false);
	}

	public static void montar_botonera_funciones(String contexto, boolean Mostrar, boolean returnToMinimizedItems)
	{
		logSelectionFlowState("montar_botonera_funciones:enter contexto=" + contexto + " mostrar=" + Mostrar);

		logD("TPV","Montar botonera Nuevocontexto="+contexto +" actual=" +botoneraFunctions.getFuntionsGroupViewing());
		if (Tpv.botoneraFunctions != null) {
			botoneraFunctions.setReturnToMinimizedItemsMode(returnToMinimizedItems);
			// Group "1" is the selection group; only it uses the selection header.
			botoneraFunctions.setSelectionHeaderMode("1".equals(contexto));
		}
		//Si el grupo ya es el que se está viendo, no se vuelve a montar
		if (Tpv.botoneraFunctions.getFuntionsGroupViewing().equals(contexto))
		{
			logD("TPV","Montar botonera Nuevocontexto nol lo cargo");
			// In fast-sell mode the group is mounted but the panel is not shown.
			if (Mostrar && !Globals.optionFastSell)
			{
				botonera_Mostrar_Botonera_Funciones(false);
			}

		}
		else
		{
			logD("TPV","Montar botonera Nuevocontexto es si lo cargo");
			Tpv.botoneraFunctions.setFuntionGroupViewing(contexto);

			// The group name is stored before the resize so the callback and any later call see
			// the new context; groups are mounted only in the resize callback, after the buttons
			// have their new sizes.
			Tpv.botoneraFunctions.resizeObjects(()->
			{
				Tpv.botoneraFunctions.mountFuntionsGroups();
			});

			//En caso que se pida mostrar llamo al método que gestiona la visibilidad
			if (Mostrar  && !Globals.optionFastSell)
			{
				botonera_Mostrar_Botonera_Funciones(false);
			}
		}
		logSelectionFlowState("montar_botonera_funciones:exit contexto=" + contexto + " mostrar=" + Mostrar);
	}

	/**
	 * Hides the functions panel, shows the item panel not maximized, then refreshes the selection
	 * button before asking for a resize, so the resize sees the final visibility.
	 */
	public static void volver_a_grid_minimizado_desde_funciones_seleccion() {
		logSelectionFlowState("volver_a_grid_minimizado_desde_funciones_seleccion:enter");
		if (botoneraFunctions != null) {
			botoneraFunctions.setReturnToMinimizedItemsMode(false);
			botoneraFunctions.setVisibilityInternal(false);
		}

		if (botoneraItems != null) {
			botoneraItems.setVisibilityInternal(true);
			botoneraItems.setBotoneraMaximized(false);
		}

		Globals.ver_grid_articulos_venta_grande = true;
		actualizar_herramienta_seleccion_grid_minimizado();

		if (delegateTPV != null) {
			if (delegateTPV != null)
				delegateTPV.needResize();
		}
		logSelectionFlowState("volver_a_grid_minimizado_desde_funciones_seleccion:exit");
	}

	/**
	 * True only in vertical layout with the item panel present, visible and not maximized.
	 */
	public static boolean mostrar_herramienta_seleccion_en_grid_minimizado() {
		boolean result = !Globals.opt_montar_pantalla_horizontal
				&& botoneraItems != null
				&& botoneraItems.isBotoneraVisible()
				&& !botoneraItems.isBotoneraMaximized();
		logD("TPV_SELECTION_FLOW", "mostrar_herramienta_seleccion_en_grid_minimizado result=" + result
				+ " vertical=" + !Globals.opt_montar_pantalla_horizontal
				+ " itemsNull=" + (botoneraItems == null)
				+ " itemsVisible=" + (botoneraItems != null && botoneraItems.isBotoneraVisible())
				+ " itemsMaximized=" + (botoneraItems != null && botoneraItems.isBotoneraMaximized()));
		return result;
	}

	public static void actualizar_herramienta_seleccion_grid_minimizado() {
		logSelectionFlowState("actualizar_herramienta_seleccion_grid_minimizado:enter");
		if (botoneraItems == null) {
			logD("TPV_SELECTION_FLOW", "actualizar_herramienta_seleccion_grid_minimizado skip botoneraItems=null");
			return;
		}
		// A selection made only of informative lines shows the button only when adding notes from
		// the grid is enabled.
		boolean requestedVisible = currentSell != null
				&& currentSell.isAlgun_articulo_seleccionado()
				&& (!hasOnlySelectedInformativeItems() || Globals.optSellGridItemsFunctionAddNote)
				&& mostrar_herramienta_seleccion_en_grid_minimizado();
		logD("TPV_SELECTION_FLOW", "actualizar_herramienta_seleccion_grid_minimizado requestedVisible=" + requestedVisible);
		botoneraItems.setSelectionFunctionsButtonVisible(requestedVisible);
		logSelectionFlowState("actualizar_herramienta_seleccion_grid_minimizado:exit visible=" + requestedVisible);
	}

	/**
	 * With no selection it just refreshes the button; with only informative lines it goes straight
	 * to adding a note if that option is on; otherwise it opens group "1" and returns to the
	 * minimized grid afterwards.
	 */
	public static void mostrar_botonera_funciones_seleccion_desde_grid_minimizado() {
		logSelectionFlowState("mostrar_botonera_funciones_seleccion_desde_grid_minimizado:enter");
		if (currentSell == null || !currentSell.isAlgun_articulo_seleccionado()) {
			actualizar_herramienta_seleccion_grid_minimizado();
			logSelectionFlowState("mostrar_botonera_funciones_seleccion_desde_grid_minimizado:exit sinSeleccion");
			return;
		}

        if (hasOnlySelectedInformativeItems()) {
            botoneraItems.setSelectionFunctionsButtonVisible(false);
            if (Globals.optSellGridItemsFunctionAddNote) {
                pulsado_AnadirNota("");
            }
            logSelectionFlowState("mostrar_botonera_funciones_seleccion_desde_grid_minimizado:exit nota_informativa");
            return;
        }

		if (botoneraItems != null) {
			botoneraItems.setSelectionFunctionsButtonVisible(false);
		}
		montar_botonera_funciones("1", true, true);
		logSelectionFlowState("mostrar_botonera_funciones_seleccion_desde_grid_minimizado:exit mostrarFunciones");
	}


	/**
	 * Chooses the panels after the selection changes: minimized vertical grid keeps items with the
	 * selection button, other layouts show group "1", and no selection restores group "0" in
	 * horizontal or the starting panel in vertical.
	 */
	public static void actualizar_botonera_por_estado_seleccion() {
		logSelectionFlowState("actualizar_botonera_por_estado_seleccion:enter");
		if (currentSell == null) {
			logD("TPV_SELECTION_FLOW", "actualizar_botonera_por_estado_seleccion skip currentSell=null");
			return;
		}

		boolean haySeleccion = currentSell.isAlgun_articulo_seleccionado();
		logD("TPV_SELECTION_FLOW", "actualizar_botonera_por_estado_seleccion haySeleccion=" + haySeleccion);
		if (haySeleccion) {
			if (hasOnlySelectedInformativeItems()) {
				actualizar_herramienta_seleccion_grid_minimizado();
				// Informative-only selections get no selection group; horizontal layout goes back
				// to group "0".
				if (Globals.opt_montar_pantalla_horizontal) {
					montar_botonera_funciones("0", true);
				}
				logSelectionFlowState("actualizar_botonera_por_estado_seleccion:exit informativa_solo_borrar");
				return;
			}

			if (mostrar_herramienta_seleccion_en_grid_minimizado()) {
				logD("TPV_SELECTION_FLOW", "actualizar_botonera_por_estado_seleccion branch=minimizado_ocultar_funciones");
				// In the minimized vertical grid, selection functions are reached through the grid
				// button, so the functions panel stays hidden.
				botoneraFunctions.setVisibilityInternal(false);
				botoneraItems.setVisibilityInternal(true);
				botoneraItems.setBotoneraMaximized(false);
				Globals.ver_grid_articulos_venta_grande = true;
				actualizar_herramienta_seleccion_grid_minimizado();
			} else {
				logD("TPV_SELECTION_FLOW", "actualizar_botonera_por_estado_seleccion branch=mostrar_funciones_seleccion");
				montar_botonera_funciones("1", true);
				actualizar_herramienta_seleccion_grid_minimizado();
			}
			logSelectionFlowState("actualizar_botonera_por_estado_seleccion:exit haySeleccion");
		} else {
			actualizar_herramienta_seleccion_grid_minimizado();
			if (Globals.opt_montar_pantalla_horizontal) {
				logD("TPV_SELECTION_FLOW", "actualizar_botonera_por_estado_seleccion branch=sinSeleccion_horizontal_funciones0");
				montar_botonera_funciones("0", true);
			} else {
				logD("TPV_SELECTION_FLOW", "actualizar_botonera_por_estado_seleccion branch=sinSeleccion_vertical_inicial");
				botonera_Mostrar_Botonera_Inicial_de_Trabajo();
			}
			logSelectionFlowState("actualizar_botonera_por_estado_seleccion:exit sinSeleccion");
		}
	}
}
