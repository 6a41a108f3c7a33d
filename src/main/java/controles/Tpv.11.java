package controles;

import DorroRex.AsyncResponse;
import Pridario.Customer;
import Pridario.SellData;
import Pridario.SellItem;

import android.app.Activity;

import com.app.R;
import belriNix.Money;

import functions.DialogFunctions;
import org.json.JSONException;
import org.json.JSONObject;
import pos.blatta.GlobalProcess;
import pos.blatta.Globals;
import pos.blatta.licensing.AutonoposLicenseUi;
import pos.blatta.localsync.TableLocalSyncManager;

public class Tpv {

    /**
     * Shared screen context and callback for every static method here. They must be set before any
     * key is handled.
     */
    public static Activity activity = null;
    public static AsyncResponse delegate = null;

    /**
     * Flags that block a repeated close while a voucher step is still running. See
     * Cerrar_Venta_Despues_Pago.
     */
    private static boolean pendingVoucherGenerateActive = false;
    private static boolean pendingVoucherFinalizeActive = false;

    public static Customer selectedCustomer = new Customer();
    public static Visor mi_visor = null;

    public static SellData currentSell = null;

    public static SellItem selectedSellItem = null;

    //Tecla total
    public static void pulsadoTotal() {
        logD("TPV","Pulsado Total: ue= " + Globals.Ultimo_Estado);
        switch (Globals.Ultimo_Estado) {
            case Inactivo:
                Cerrar_Venta();
                break;
            case consultando_saldo:
                pulsado_cashless_balance_lookup();
                break;
            case Pregunta_Cantidad: //se supone que le dan a total luego de pulsar una cantidad a vender.  De esta forma se cierra la venta
                Cerrar_Venta();
                break;
            case Pregunta_Subtotal:
                Cerrar_Venta();
                break;
            case Pulsado_Aditivo: //un número de aditivo
                Cerrar_Venta();
                break;
            case enm_pa_peticion_importe_pago:
                // With optCerrarVentaPayment set, a payment method must be pressed. Otherwise
                // Total pays with method 0 by default.
                if (Globals.optCerrarVentaPayment) {
                    mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_visor_error_seleccione_forma_de_pago_1),
                            activity.getResources().getString(R.string.tpv_visor_error_seleccione_forma_de_pago_2));
                } else {
                    currentSell.setId_forma_de_pago_pulsada(0);   //forma de pago 0 por defecto para cerrar la venta
                    Cerrar_Venta_Pago();
                }
                break;
        case consultando_pago_cashless:
            submitCurrentCashlessCardCode();
            break;
        // While entering cash-movement or waiter data, Total is ignored.
        case Movimiento_Caja_Pidiendo_Proveedor:
        case Movimiento_Caja_Pidiendo_Texto:
        case Movimiento_Caja_Enviando:
        case Seleccionando_Camarero:
        case Pedir_Clave_Camarero:
        case Pedir_Clave_Camarero_OK:
            break;
        case Movimiento_Caja_Pidiendo_Importe:
            submitCashMovementAmount();
            break;
        case enmAskAmountToRefund:
            pulsado_pago_directo_CGPSmartphoneTPVRefund();
            break;
        case enmAskOrderToRefund:
            pulsado_pago_directo_CGPSmartphoneTPVRefund();
            break;
        case enmProcessToRefund:
            pulsado_pago_directo_CGPSmartphoneTPVRefund();
            break;
        case Pregunta_Mesa_Destino:
            pulsado_Cambio_Mesas();
            break;
        case enm_pa_Peticion_Cambio_Precio_Unitario:
            pulsado_cambio_cambio_precio();
            break;
        case enm_pa_Peticion_cambio_cantidad:
            pulsado_cambio_cambio_cantidad();
            break;
        case Pregunta_Importe_Varios:
            // Fast sell skips the quantity question and goes straight to the subtotal.
            if (Globals.optionFastSell) {
                botonera_Mostrar_Botonera_Inicial_de_Trabajo();
                Globals.Ultimo_Estado = Globals.Posicion_Actual.Pregunta_Cantidad;
                funcion_subtotal();
            } else {
                // Informative items get quantity 1 automatically. Other items ask for a quantity,
                // and the next Total is handled as Pregunta_Cantidad.
                if (selectedSellItem.isInformativo()) {
                    mi_visor.pulsado_numero("1");
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Pregunta_Cantidad;
                    funcion_subtotal();
                } else {
                    mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_pregunta_cantidad), Visor.QuestionType.NUMBER);
                    mi_visor.pulsado_numero("");
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Pregunta_Cantidad;
                }
            }
            break;
        case Pedir_Cantidad_Real:
            pulsadoHacerZ();
            break;
        case Reimprimir_Z:
            pulsadoReimprimirZ();
            break;
        case enm_pa_Peticion_numero_mesa:
            Pulsado_Mesa(0);
            break;
        case enm_pa_Peticion_numero_comensales:
            Pulsado_comensales();
            break;
        case enm_pa_Peticion_numero_descuento_unitario:
            pulsado_dto_linea();
            break;
        case enm_pa_Peticion_numero_descuento_global:
            pulsado_dto_global();
            break;
        case enm_pa_peticion_talla:
            Peticion_TYC_Talla(0);
            break;
        case enm_pa_peticion_color:
            Peticion_TYC_Color(0);
            break;
        case enm_pa_Peticion_numero_ticket:
            Pulsado_reimprimir_ticket();
            break;
        case enm_pa_Peticion_numero_ticket_anular:
            Pulsado_anular_ticket();
            break;
        case enm_pa_Peticion_numero_albaran:
            Pulsado_reimprimir_albaran();
            break;
        case enm_pa_Peticion_numero_albaran_anular:
            Pulsado_anular_albaran();
            break;
            // Any state not listed is treated like an idle Total and tries to close the sale.
            default:
                Cerrar_Venta();
                break;
        }
    }

    //FUNCION VENTA - CIERRA VENTA INTRODUCIENDO LOS DATOS PARA CERRAR.  PREGUNTANDO POR ELLOS
    public static boolean Cerrar_Venta() {
        // The license check comes first, so no message or state change happens when the mode is
        // not allowed.
        if (!AutonoposLicenseUi.requireMode(activity, 1)) return false;
        // An empty sale shows an error and still returns true. Only the blocked cases return
        // false.
        if (currentSell.mis_Articulos.size() == 0) {
            mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_visor_error_no_existe_venta_activa_1),
                    activity.getResources().getString(R.string.tpv_visor_error_no_existe_venta_activa_2));
        } else if (currentSell.hasMixedRechargeAndRegularItems()) {
            logD("TPV","CASHLESS_RECHARGE_VALIDATE:mixed_items_blocked_on_total uniqueID=" + currentSell.getuniqueID());
            DialogFunctions.InfoDialog(activity,
                    activity.getResources().getString(R.string.cashless_recharge_mixed_items_title),
                    activity.getResources().getString(R.string.cashless_recharge_mixed_items_message));
            return false;
        } else {
            if (((currentSell.isCloudDocumentsApiDocument())) && (!ensureCloudBudgetEnabled())) {
                return false;
            } else if (currentSell.isCloudDocumentsApiDocument()) {
                // A budget document never needs the second press. Total opens its save options
                // straight away.
                if (currentSell.isCloudBudgetDocument()) {
                    showCloudBudgetSaveOptionsFromTotal();
                    return true;
                }
                // Other cloud documents need two presses of Total. The first only shows a
                // confirmation; the second saves.
                if (!currentSell.venta_mesa_confirmada) {
                    mi_visor.Cadena_Visor(activity.getResources().getString(R.string.cloud_document_confirm_close), activity.getResources().getString(R.string.tpv_visor_pulsando_total));
                    currentSell.venta_mesa_confirmada = true;
                } else {
                    requestCloudDocumentSave(true);
                }
                return true;
            } else if (currentSell.isVenta_mesa()) {
                TableLocalSyncManager.logTableProcess("puerta_cierre mesa=" + currentSell.getVenta_mesa_numero());
                if (TableLocalSyncManager.blockTableCloseIfNeeded(activity, currentSell)) {
                    return false;
                }
                //se comprueba si ya se ha pedido la confirmación

                if (!currentSell.venta_mesa_confirmada) {

                    //En funcion de la OPCION de mesa, la pulsacion de total se ve.
                    Boolean esConfirmado = false;
                    // For subtype 0 a message is shown only when optCerrarVentaMesa is set. Other
                    // subtypes always ask to confirm the operation.
                    if (currentSell.getVenta_mesa_subtipo() == 0) {    //se muestra segun opcion
                        if (Globals.optCerrarVentaMesa) {
                            mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_visor_confirme_mesa), activity.getResources().getString(R.string.tpv_visor_pulsando_total));
                        } else {
                            esConfirmado = false;
                        }
                    } else {
                        mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_visor_confirme_operacion), activity.getResources().getString(R.string.tpv_visor_pulsando_total));
                    }
                    currentSell.venta_mesa_confirmada = true;
                    return true;
                }

            }
            Boolean esConfirmado = false;
            String titulo = "";


            currentSell.calculateSellTotal();
            if (currentSell.isVenta_mesa()) {
                String ventaType = activity.getResources().getString(R.string.tpv_texto_mesa);
                // For a table sale, the payment prompt is shown unless the subtype is 0 and
                // optCerrarVentaMesa is off. Subtypes 3, 4 and 10 always show it.
                esConfirmado = currentSell.getVenta_mesa_subtipo() != 0 || Globals.optCerrarVentaMesa;
                if (currentSell.getVenta_mesa_subtipo() == 3) {
                    ventaType = activity.getResources().getString(R.string.tpv_texto_entrada_mercancia);
                    esConfirmado = true;
                }
                if (currentSell.getVenta_mesa_subtipo() == 4) {
                    ventaType = activity.getResources().getString(R.string.tpv_texto_inventario);
                    esConfirmado = true;
                }
                if (currentSell.getVenta_mesa_subtipo() == 10) {
                    ventaType = "PARTE DE MESA";
                    esConfirmado = true;
                }

                titulo = ventaType + " " + currentSell.getVenta_mesa_numero_nombre() + " ";

                currentSell.getSellTotal(true);

                // Once anything has been paid, the title shows the pending amount instead of the
                // full total.
                if (currentSell.getTotal_Pagado() > 0) {
                    titulo += Money.formatForScreen(currentSell.getTotal_Pendiente()) + " " + activity.getResources().getString(R.string.tpv_texto_pendiente);
                } else {
                    titulo += activity.getResources().getString(R.string.tpv_texto_total) + " " + currentSell.getSellTotal(true);
                }


            } else {
                // Outside tables the payment prompt appears only when optCerrarVenta is set.
                // Otherwise Total leaves the screen as it is.
                if (Globals.optCerrarVenta) {
                    esConfirmado = true;
                    if (currentSell.getTotal_Pagado() > 0) {
                        titulo += Money.formatForScreen(currentSell.getTotal_Pendiente()) + " " + activity.getResources().getString(R.string.tpv_texto_pendiente);
                    } else {
                        titulo += activity.getResources().getString(R.string.tpv_texto_total) + " " + currentSell.getSellTotal(true);
                    }
                }
            }

            if (esConfirmado) {
                mi_visor.setCurrentVisorTextValue1("");
                mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_pregunta_pagado), Visor.QuestionType.NOTHING);
                mi_visor.Cadena_Visor(titulo, mi_visor.getCurrentVisorStringQuestion());
                // The state is moved to the payment-amount prompt. The next press of Total then
                // runs Cerrar_Venta_Pago through pulsadoTotal.
                Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_pa_peticion_importe_pago;
                montar_botonera_funciones("2", false);
                botonera_Mostrar_Botonera_Funciones(false);
                botonera_Mostrar_Botonera_Pad_Numerico(false, false, false);
            }

        }
        return true;
    }

    //FUNCION VENTA - CIERRA VENTA INTRODUCIENDO LOS DATOS PARA CERRAR.  DESPUES DE PREGUNTAR
    public static boolean Cerrar_Venta_Pago() {
        if (!AutonoposLicenseUi.requireMode(activity, 1)) return false;
        if (currentSell.isVenta_mesa()) {
            TableLocalSyncManager.logTableProcess("puerta_cierre mesa=" + currentSell.getVenta_mesa_numero());
        }
        if ((currentSell.isVenta_mesa()) && (TableLocalSyncManager.blockTableCloseIfNeeded(activity, currentSell))) {
            return false;
        } else if (currentSell.hasMixedRechargeAndRegularItems()) {
            logD("TPV","CASHLESS_RECHARGE_VALIDATE:mixed_items_blocked_on_payment uniqueID=" + currentSell.getuniqueID());
            DialogFunctions.InfoDialog(activity,
                    activity.getResources().getString(R.string.cashless_recharge_mixed_items_title),
                    activity.getResources().getString(R.string.cashless_recharge_mixed_items_message));
            return false;
        } else {
            ///Si no se ha tecleado importe, se asigna lo pendiente
            double cantidad_pagada = 0.0;
            // An empty amount on the display means the whole pending amount is paid.
            if (mi_visor.getCurrentVisorTextValue1().isEmpty()) {
                cantidad_pagada = currentSell.getTotal_Pendiente();
            } else {
                cantidad_pagada = mi_visor.getVisorCurrentDoubleNumber1();
            }

            //Añadiendo el pago
            currentSell.addNewPayment(cantidad_pagada, currentSell.getId_forma_de_pago_pulsada(), "");

            //si el último pago es dinero interno
            if (currentSell.sellPayments.get(currentSell.sellPayments.size() - 1).isFdp_dinerointerno()) {
                logD("TPV","llamando Leido_Pedir_Dinero_Interno: cerrar_venta_pago");
                Leido_Pedir_Dinero_Interno("");
            } else {
                boolean tratar_de_enviar_en_back = Globals.send_back;
                logD("TPV","PRINT_FLOW:close_sale_payment manualPayment closeInBackground=" + tratar_de_enviar_en_back
                        + " how=" + Globals.preferencesHowToPrint
                        + " where=" + Globals.preferencesWhereToPrint
                        + " totalToPay=" + cantidad_pagada
                        + " uniqueID=" + currentSell.getuniqueID());
                Cerrar_Venta_Despues_Pago(tratar_de_enviar_en_back);
            }
        }
        return true;
    }

    public static boolean Cerrar_Venta_Despues_Pago(boolean tratar_de_enviar_en_back_argument) {
        logD("TPV","VERIFACTU_CLOSE_AFTER_PAYMENT:enter documentToRefund="
                + Globals.documentToRefund
                + " tratarBack=" + tratar_de_enviar_en_back_argument
                + " sellTotal=" + currentSell.getSellTotal(true)
                + " totalPagado=" + currentSell.getTotal_Pagado()
                + " totalPendiente=" + currentSell.getTotal_Pendiente()
                + " ventaFinalizada=" + currentSell.isVenta_finalizada());
        logD("TPV","PRINT_FLOW:close_after_payment enter uniqueID=" + currentSell.getuniqueID()
                + " how=" + Globals.preferencesHowToPrint
                + " where=" + Globals.preferencesWhereToPrint
                + " tratarBack=" + tratar_de_enviar_en_back_argument
                + " sendBack=" + Globals.send_back
                + " sendBackTemporal=" + Globals.send_back_temporal
                + " sellTotal=" + currentSell.getSellTotal(true)
                + " totalPagado=" + currentSell.getTotal_Pagado()
                + " totalPendiente=" + currentSell.getTotal_Pendiente());
        GlobalProcess.showDevelopmentDebugDialog(activity, "Cerrar_Venta_Despues_Pago ENTER",
                "uniqueID=" + currentSell.getuniqueID()
                        + "\ntratarBackArg=" + tratar_de_enviar_en_back_argument
                        + "\nsendBack=" + Globals.send_back
                        + "\nsendBackTemporal=" + Globals.send_back_temporal
                        + "\ncloudConnected(versionCloudConnected)=" + Globals.versionCloudConnected
                        + "\nisConnectedToWebCloud=" + Globals.isConnectedToWebCloud
                        + "\nisMesa=" + currentSell.isVenta_mesa()
                        + "\nmesa=" + currentSell.getVenta_mesa_numero_nombre()
                        + "\nhowToPrint=" + Globals.preferencesHowToPrint
                        + "\nwhereToPrint=" + Globals.preferencesWhereToPrint
                        + "\nsellTotal=" + currentSell.getSellTotal(true)
                        + "\ntotalPagado=" + currentSell.getTotal_Pagado()
                        + "\ntotalPendiente=" + currentSell.getTotal_Pendiente()
                        + "\nventaFinalizada=" + currentSell.isVenta_finalizada()
                        + "\ndocumentToRefund=" + Globals.documentToRefund
        );

        // While a voucher finalize or generate step is already running, a repeated close returns
        // at once and does nothing, so the sale is neither sent nor reset twice.
        if (pendingVoucherFinalizeActive) return true;
        if (pendingVoucherGenerateActive) return true;
        // A voucher change still waiting takes priority. It is retried, and the close stops here
        // instead of sending the sale.
        if (hasPendingVoucherChange()) {
            retryPendingVoucherChangeIfNeeded();
            return true;
        }

        // The voucher is finalized before the sale is sent. The close then continues from that
        // flow, not from this call.
        if (closeNeedsVoucherFinalization()) {
            startVoucherFinalize(false, tratar_de_enviar_en_back_argument);
            return true;
        }

        if (currentSell.isVenta_mesa()) {
            TableLocalSyncManager.logTableProcess("puerta_cierre mesa=" + currentSell.getVenta_mesa_numero());
        }
        if ((currentSell.isVenta_mesa()) && (TableLocalSyncManager.blockTableCloseIfNeeded(activity, currentSell))) {
            return false;
        }
        // Other terminals are told the table is closing before the pending check, so they are
        // warned even if this attempt ends with an amount still due. Subtype 10 is a partial table
        // and does not send this notice.
        if ((currentSell.isVenta_mesa()) && (currentSell.getVenta_mesa_subtipo() != 10)) {
            TableLocalSyncManager.logTableProcess("aviso_cierre_fase1 mesa=" + currentSell.getVenta_mesa_numero());
            TableLocalSyncManager.broadcastTableClosingStarted(activity, currentSell);
        }

        // queda importe pendiente de pago

        if ((currentSell.getTotal_Pendiente() > 0 && currentSell.getSellTotal(true) > 0) || (currentSell.getTotal_Pendiente() < 0 && currentSell.getSellTotal(true) < 0)) {

            String mensaje = "";
            if (currentSell.isVenta_mesa()) {
                mensaje += activity.getResources().getString(R.string.tpv_texto_mesa) + " " + currentSell.getVenta_mesa_numero_nombre();
            }

            mensaje += " " + Money.formatForScreen(currentSell.getTotal_Pendiente()) + " " + activity.getResources().getString(R.string.tpv_texto_pendiente);

            mi_visor.setCurrentVisorTextValue1("");
            mi_visor.Cadena_Visor(mensaje, "");
            mi_visor.pulsado_numero("");
            refreshCurrentTablePaymentsUi(false);
        } else {
            // The order number is taken only once nothing is pending, so partial payments do not
            // use up numbers.
            currentSell.setNumero_de_pedido(Globals.dame_numero_de_pedido(activity));

            if (currentSell.necesito_recargar(selectedCustomer.getCustomerRecEq())) {
                // A recharge that is neither payable by token nor already booked goes to the card
                // terminal first. This returns before the sale is sent, and the pending
                // finalization is left to end the close.
                if (!currentSell.se_puede_pagar_con_token && !currentSell.isCashlessRechargeAccountingApplied()) {
                    startPendingCashlessChargeFinalization(tratar_de_enviar_en_back_argument);
                    pulsado_recarga_directo_datafono_visa();
                    return true;
                } else {
                    logD("TPV","Recarga de tarjeta necesaria!:");
                }
            }

            logD("TPV","Recarga de tarjeta necesaria!: continua");
            logD("TPV","VERIFACTU_CLOSE_AFTER_PAYMENT:sendSellToServer documentToRefund="
                    + Globals.documentToRefund
                    + " sellTotal=" + currentSell.getSellTotal(true)
                    + " totalPagado=" + currentSell.getTotal_Pagado()
                    + " totalPendiente=" + currentSell.getTotal_Pendiente());
            logD("TPV","PRINT_FLOW:close_after_payment calling sendSellToServer uniqueID=" + currentSell.getuniqueID()
                    + " tratarBack=" + tratar_de_enviar_en_back_argument
                    + " how=" + Globals.preferencesHowToPrint
                    + " where=" + Globals.preferencesWhereToPrint);
            GlobalProcess.showDevelopmentDebugDialog(activity, "ANTES sendSellToServer",
                    "Se va a ejecutar:\n" +
                            "GlobalProcess.sendSellToServer(activity, delegate, currentSell, tratar_de_enviar_en_back)\n" +
                            "uniqueID=" + currentSell.getuniqueID() +
                            "\ntratarBackArg=" + tratar_de_enviar_en_back_argument +
                            "\nsendBack=" + Globals.send_back +
                            "\nsendBackTemporal=" + Globals.send_back_temporal +
                            "\nversionCloudConnected=" + Globals.versionCloudConnected +
                            "\nisMesa=" + currentSell.isVenta_mesa() +
                            "\nserverUrl=" + Globals.serverUrl +
                            "\nsaleCloseEndpointMode=" + GlobalProcess.saleCloseApiMode() +
                            "\nsaleCloseApiPath=" + GlobalProcess.saleCloseApiPath() +
                            "\nventaFinalizadaAntesDeEnviar=true" +
                            "\nfuncionEsperada=venta"
            );

            // The parent table number is read before initializeSell clears the sale. If it does
            // not parse as an integer it stays 0, and no table is reopened.
            int parentMesaNumero = 0;
            if (currentSell.isVenta_mesa() && currentSell.getVenta_mesa_subtipo() == 10) {
                try {
                    parentMesaNumero = Integer.valueOf(currentSell.getVenta_mesa_numero());
                } catch (NumberFormatException ignore) {
                }
            }

            // The sale is marked finished before it is sent, so the sent document carries that
            // state.
            currentSell.setVenta_finalizada(true);
            markPendingCloudTableClose(currentSell);
            GlobalProcess.sendSellToServer(activity, delegate, currentSell, tratar_de_enviar_en_back_argument);

            clearVoucherAfterCompletedSale();

            // The sale is reset only after it has been sent and the voucher cleared. Nothing after
            // this point can read the closed sale's data.
            currentSell.initializeSell();

            Pulsado_Escape();
            mostrar_visor_final_Venta();
            // After a partial close (subtype 10), the original table is reopened once the screen
            // has been reset.
            if (parentMesaNumero > 0) {
                reopenOriginalTableAfterPartialClose(parentMesaNumero);
            }
            logD("TPV","Recarga de tarjeta necesaria!: finale");
        }
        return true;
    }

    public static void mostrar_visor_final_Venta() {
        // Amount given and change are shown only when the last payment is not zero.
        if (currentSell.getUltimo_pagado() != 0) {
            String str1 = activity.getResources().getString(R.string.tpv_visor_entregado) + " " + currentSell.getUltimo_pagado();
            String str2 = activity.getResources().getString(R.string.tpv_visor_cambio) + " " + (currentSell.getUltimo_vuelta());
            mi_visor.Cadena_Visor(str1, str2);
            currentSell.setTiempo_Mostrando_Final_Venta(10);
        }
    }

    private static boolean ensureCloudBudgetEnabled() {
        return ensureCloudDocumentEnabled();
    }

    /**
     * License mode 2 is needed. Preferences are reloaded so that the cloud connection flag and the
     * endpoint are current. An endpoint that is null or empty blocks every cloud document.
     */
    private static boolean ensureCloudDocumentEnabled() {
        if (!AutonoposLicenseUi.requireMode(activity, 2)) return false;
        Globals.loadPreferences(activity);
        if (!Globals.versionCloudConnected || Globals.serverApiCloudDocumentGetDocuments == null || Globals.serverApiCloudDocumentGetDocuments.equals("")) {
            DialogFunctions.InfoDialog(activity, activity.getResources().getString(R.string.cloud_document_title), activity.getResources().getString(R.string.cloud_document_only_cloud));
            return false;
        }
        return true;
    }

    private static JSONObject baseCloudBudgetPayload() {
        return baseCloudDocumentPayload("30");
    }

    /**
     * If put fails, the error is printed and the object is returned without type_id.
     */
    private static JSONObject baseCloudDocumentPayload(String typeId) {
        JSONObject object = new JSONObject();
        try {
            object.put("type_id", typeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    private static void sendCloudDocumentRequest(String endpoint, JSONObject payload, String process, String callType) {
        // Every send checks again that cloud documents are enabled, so a request is never built
        // without a configured server.
        if (!ensureCloudDocumentEnabled()) return;
        logD("TPV","CLOUD_DOC:send process=" + process + " endpoint=" + endpoint + " payload=" + payload.toString());
        GlobalProcess.sendAsyncUrlDataToCloud(activity, delegate, Globals.serverUrl + endpoint, payload, process, callType, Globals.android_virtuapos_string, true, true);
    }

    private static void pulsado_Nuevo_Presupuesto() {
        pulsado_Nuevo_Cloud_Document("30");
    }

    private static void createCloudBudgetDocument() {
        createCloudDocument("30");
    }

    private static void pulsado_Nuevo_Cloud_Document(String documentTypeId) {
        if (!ensureCloudDocumentEnabled()) return;
        // no se crea el documento si hay una venta activa
        if (currentSell != null && (currentSell.sellHasData() || currentSell.isCloudDocumentsApiDocument())) {
            DialogFunctions.InfoDialog(activity, cloudDocumentTitle(documentTypeId), activity.getResources().getString(R.string.cloud_document_active_sell));
        } else {
            createCloudDocument(documentTypeId);
        }
    }
}
