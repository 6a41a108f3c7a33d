package controles;
import Pridario.Customer;
import Pridario.SellData;
import Pridario.SellItem;
import Pridario.Waiter;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;

import com.app.R;

import functions.DialogFunctions;
import functions.Functions;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import pantallas.ScreenGetNumber;
import pantallas.screenSelectCustomer;
import pos.blatta.DatabaseProvider;
import pos.blatta.Globals;
import pos.blatta.comercia.PaymentDataRequest;
import pos.blatta.comercia.StateClass;
import pos.blatta.licensing.AutonoposLicensePolicy;
import pos.blatta.licensing.AutonoposLicenseUi;
import pos.blatta.virtuapos.SoftposAppLoader;

/**
 * Pantalla principal del tpv.
 * Contiene la logica central y el manejo de los controles visuales
 */
public class Tpv {

    public static SellGrid sellGrid; // El grid de la venta

    public static Activity activity = null; // Actividad que contiene el Tpv

    private static boolean Menu_en_Curso = false;  //Marca que si estoy en menu o no
    /**
     * 0 means the menu has no rate of its own, so new items fall back to the sale's rate.
     */
    private static int activeMenuRateId = 0;  //Tarifa asignada al menu actual en curso
    /**
     * 0 means no rate is pending. It is cleared only after an item is actually added.
     */
    private static int pendingNextItemRateId = 0; //Tarifa pendiente de asignar al siguiente articulo

    public static Waiter selectedWaiter = null;  //Camarero seleccionado
    /**
     * Starts as an empty customer rather than null, because item totals read its recargo value.
     */
    public static Customer selectedCustomer = new Customer(); // Cliente asociado a la venta

    public static BotoneraAditivos botoneraAdditives = null; // Control de los botones aditivos (con, sin)
    public static Botonera_Multi_Precios botoneraMultiPrices = null; // Control de los botones de multiples precios
    public static Visor mi_visor = null; // Control del visor

    public static SellData currentSell = null; //Venta actual
    public static SellItem selectedSellItem= null; //Articulo seleccionado de la venta

    /**
     * Three-step refund driven by Globals.Ultimo_Estado. Each call does one step: it asks for the
     * amount, then stores the amount and asks for the order number, then sends the refund. The
     * method does nothing unless cgp_registered is true.
     */
    public static void pulsado_pago_directo_CGPSmartphoneTPVRefund()
    {
        logD("TPV", "pulsado_pago_directo_CGPSmartphoneTPVRefund:");


        if ((Globals.cgp_registered))
        {
            if ((Globals.Ultimo_Estado== Globals.Posicion_Actual.Inactivo) ||
                    (Globals.Ultimo_Estado== Globals.Posicion_Actual.enm_pa_peticion_importe_pago))
                //Primer paso: se pide el importe a devolver
            {
                logD("TPV", "pulsado_pago_directo_CGPSmartphoneTPVRefund: respondido orden" + mi_visor.getVisorCurrentStringNumber1());
                // The state changes before ScreenGetNumber opens, so the next call treats the
                // visor value as the refund amount.
                Globals.Ultimo_Estado= Globals.Posicion_Actual.enmAskAmountToRefund;




                Intent i = new Intent(activity, ScreenGetNumber.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("title",activity.getResources().getString(R.string.enmAskAmountToRefundText));

                mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_ask_quantity_to_refund_title),"");
                mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_ask_quantity_to_refund),Visor.QuestionType.DOUBLE);
                mi_visor.pulsado_numero("");
                activity.startActivity(i);



            }
            else if (Globals.Ultimo_Estado== Globals.Posicion_Actual.enmAskAmountToRefund)
            {
               //Recibiendo el importe a devolver
                Globals.refundAmount = mi_visor.getVisorCurrentDoubleNumber1();


                logD("TPV", "pulsado_pago_directo_CGPSmartphoneTPVRefund: Inicio");
                Globals.Ultimo_Estado= Globals.Posicion_Actual.enmAskOrderToRefund;


                Intent i = new Intent(activity, ScreenGetNumber.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("title",activity.getResources().getString(R.string.enmAskOrderToRefundText));
                mi_visor.Cadena_Visor(activity.getResources().getString(R.string.enmAskOrderToRefundText),"");
                mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_ask_order_to_refund),Visor.QuestionType.DOUBLE);
                mi_visor.pulsado_numero("");
                activity.startActivity(i);




            }
            else if (Globals.Ultimo_Estado== Globals.Posicion_Actual.enmAskOrderToRefund)
            {
                logD("TPV", "pulsado_pago_directo_CGPSmartphoneTPVRefund: respondido amounf"+Globals.refundOperation+" =" + mi_visor.getVisorCurrentStringNumber1());

                double amount =Globals.refundAmount;
                String stringAmount = "";


                //Recibiendo el order number
                Globals.refundOperation =mi_visor.getVisorCurrentStringNumber1();



                // Amount in cents, rounded rather than truncated. For 0.29, amount*100 is
                // 28.999999999999996, and Math.round gives 29 where a cast would give 28. For
                // 12.345, it gives 1235.
                stringAmount =String.valueOf( Math.round(amount*100));




                logD("TPV", "pulsado_pago_directo_CGPSmartphoneTPVRefund: respondido Operacion:"+Globals.refundOperation+" amount=" +amount);


                // In the refund request the operation number becomes the transactionId, and a new
                // orderId is generated.
                PaymentDataRequest request=getRefundPaymentDataRequest(Globals.refundOperation,stringAmount);


                StateClass.setRegisterPayment(true);
                StateClass.setRegisterGotoList(false);
                StateClass.setRegisterLastTxt(false);



                // A new loader is stored in Globals before the static getDirectRefund is called.
                Globals.softposAppLoader=new SoftposAppLoader(activity.getApplicationContext());
                SoftposAppLoader.getDirectRefund(request);



            }



        }


    }

    /**
     * Obtiene un objeto para pagar
     */
    private static PaymentDataRequest getPaymentDataRequest(String stringTotalPending) {

        //PREPARAR LOS DATOS PARA PAGAR
        String uniqueID =""+ Calendar.getInstance().getTimeInMillis() / 10;
        String orderId = uniqueID;
        String transactionId = uniqueID;
        // "200" is the type used for payments here. Refunds use "300".
        String actTransactionType = "200";


        PaymentDataRequest request = new PaymentDataRequest();

        request.setAmount(stringTotalPending);
        request.setTransactionId(transactionId);
        request.setOrderId(orderId);
        request.setTransactionType(actTransactionType);
        request.setDrawerMenu("1");//acceso al menu
        request.setSalesButton("1");//operaciones de venta
        request.setVoidButton("1");//operaciones de anulacion
        request.setRefundButton("0");//operaciones de devolucion
        request.setHistoryButton("0");//historical sales
        request.setSettingsButton("1");//ajustes
        request.setSettlementButton("0");//liquidacion
        request.setTipScreen("0");
        request.setUserPhoto("1");

        logD("TPV", "PaymentDataRequest PAGO:stringTotalPending"+stringTotalPending+"---");
        logD("TPV", "PaymentDataRequest PAGO:orderId"+orderId+"---");
        logD("TPV", "PaymentDataRequest PAGO:setTransactionId"+transactionId+"---");


        return request;
    }



    /**
     * Obtiene el objeto para devolver
     */
    private static PaymentDataRequest getRefundPaymentDataRequest(String transactionOrderId, String amountS) {

        //PREPARAR LOS DATOS PARA DEVOLVER
        String uniqueID =""+ Calendar.getInstance().getTimeInMillis() / 10;
        String orderId = uniqueID;
        String transactionId = transactionOrderId;

        logD("TPV", "PaymentDataRequest transactionOrderId"+transactionOrderId+"---");

        logD("TPV", "PaymentDataRequest amount"+amountS+"---");


        String actTransactionType = "300";


        PaymentDataRequest request = new PaymentDataRequest();

        request.setAmount(amountS);
        request.setTransactionId(transactionId);
        request.setOrderId(orderId);
        request.setTransactionType(actTransactionType);
        request.setDrawerMenu("1");//acceso al menu
        // Compared with the payment request, sales and settings are switched off here. Void stays
        // on and refund stays off.
        request.setSalesButton("0");//operaciones de venta
        request.setVoidButton("1");//operaciones de anulacion
        request.setRefundButton("0");//operaciones de devolucion
        request.setHistoryButton("0");//historical sales
        request.setSettingsButton("0");//ajustes
        request.setSettlementButton("0");//liquidacion
        request.setTipScreen("0");
        request.setUserPhoto("1");

        logD("TPV", "PaymentDataRequest REFUND:stringAmount"+amountS+"---");
        logD("TPV", "PaymentDataRequest REFUND:orderId"+orderId+"---");
        logD("TPV", "PaymentDataRequest REFUND:setTransactionId"+orderId+"---");


        return request;
    }



  /**
   * The parameter is a double in currency units despite its name, and it is sent in cents. Nothing
   * happens if the package is not installed.
   */
  public static void pulsado_devolucion_directo_datafono_visa_blattapayment(double stringAmount)
    {





        logD("TPV", "pulsado_devolucion_directo_datafono_visa com.bralato.payment :");
        if (Functions.isPackageExisted(activity,"com.bralato.payment")) {

            logD("TPV", "pulsado_devolucion_directo_datafono_visa com.bralato.payment :"); // Intent from our application

            Intent intent = new Intent("com.bralato.payment");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setAction(Intent.ACTION_SEND);
            // Only the last setAction counts, so the action sent is ACTION_PICK. It also replaces
            // the action given to the constructor.
            intent.setAction(Intent.ACTION_PICK);
            String str_transactionUUID = String.valueOf(Globals.getRandomUuid());
            intent.putExtra("transactionuuid", str_transactionUUID);
            logD("TPV", "on Intent transactionuuid" + str_transactionUUID);

            String  str_amount=String .valueOf(Math.round(stringAmount *100));

            String str_action = "refund";
            // A refund sends an empty table, while a sale sends "111".
            String str_table = "" ;
            String str_tot = str_amount;// en centimos


            intent.putExtra("action", str_action);
            intent.putExtra("pay_amount", str_tot);
            intent.putExtra("pay_table" , str_table);

            // The explicit class name routes the intent to PayActivity whatever its action or
            // type.
            intent.setClassName("com.bralato.payment",
                    "com.bralato.payment.PayActivity");
            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            // Sale and refund both use request code 6, so their results arrive under the same
            // code.
            activity.startActivityForResult(intent, 6);
        }
    }

    /**
     * Needs license mode 1. An empty visor charges the pending total of the sale; otherwise the
     * typed amount is charged.
     */
    public static void pulsado_pago_directo_datafono_visa_blattapayment()
    {
                if (AutonoposLicenseUi.requireMode(activity, 1)) {
                    logD("TPV", "pulsado_pago_directo_datafono_visa_blattapayment com.bralato.payment :");
                    if (Functions.isPackageExisted(activity, "com.bralato.payment")) {
                        double importe = 0;
                        if (Tpv.mi_visor.getCurrentVisorTextValue1().equals("")) { //Si el visor esta vacio se cobra el total pendiente
                            importe = currentSell.getTotal_Pendiente();
                        } else {
                            importe = mi_visor.getVisorCurrentDoubleNumber1();
                        }


                        // Importe en centimos
                        String str_amount = String .valueOf(Math.round(importe *100));


                        logD("TPV", "com.bralato.payment :"); // Intent from our application

                        Intent intent = new Intent("com.bralato.payment");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setAction(Intent.ACTION_PICK);
                        String str_transactionUUID = String.valueOf(Globals.getRandomUuid());
                        intent.putExtra("transactionuuid", str_transactionUUID);
                        logD("TPV", "on Intent transactionuuid" + str_transactionUUID);
                        String str_action = "sale";
                        String str_table = "111" ;
                        String str_tot=str_amount;


                        intent.putExtra("action", str_action);
                        intent.putExtra("pay_amount", str_tot);
                        intent.putExtra("pay_table" , str_table);
                        logD("TPV", "on Intent str_action"+str_amount);
                        logD("TPV", "on Intent str_action"+String.valueOf(currentSell.getTotal_Pendiente()));
                        logD("TPV", "on Intent str_action"+String.valueOf(mi_visor.getVisorCurrentDoubleNumber1()));

                        intent.setClassName("com.bralato.payment",
                                "com.bralato.payment.PayActivity");
                        intent.setType("text/plain");
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        activity.startActivityForResult(intent, 6);
                    }
                }
    }

    /**
     * Procesa una llamada devuelta con la lista de clientes
     *
     * @param clientes objeto JSONArray que contiene todos los clientes del negocio
     */
    public static void processCustomersJson(JSONArray clientes) {
        // The global list is cleared first. A row that fails to parse is skipped, so the list can
        // end up shorter than the array.
        logD("TPV", "procesar_json_clientes  Borrando primero lista: " + String.valueOf(clientes.length()));
        // Obtiene los datos de los clientes a partir del string JSON
        Globals.customerLists.clear();
        for (int n = 0; n < clientes.length(); n++) {
            Customer cliente = new Customer(); // New customer
            try {
                cliente.fillCustomerData(clientes.getJSONObject(n)); // Obtiene los datos del row en el array
                Globals.customerLists.add(cliente);  // Introduce en la lista de clientes global
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        logD("TPV", "Mostrando datos de cliwntes localizados: ");

        // The screen is only notified when it is loaded. REORDER_TO_FRONT brings that screen
        // forward with the "customersReady" function.
        if ((Globals.screeCustomerIsLoad) ) {
            logD("TPV", "Clientes localizados llamando al broadcast: " + String.valueOf(Globals.customerLists.size()));

            Intent iv = new Intent(Tpv.activity,screenSelectCustomer.class);
            iv.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            iv.putExtra("function", "customersReady");
            Tpv.activity.startActivity(iv);


        } else {
            logD("TPV", "Clientes localizados sin cargar: " + String.valueOf(Globals.customerLists.size()));
        }

    }

    /**
     * Genera un nuevo item para anadir a la venta a partir de un articulo
     *
     * @param id_articulo  Id del articulo
     * @param es_PLU       si tiene o no PLU
     * @param cod_talla    id de talla a aplicar
     * @param cod_color    id del color a aplicar
     */
    public static SellItem generate_New_Sell_Item(int id_articulo ,String barras,int cod_talla,int cod_color,Boolean es_PLU) {
        SellItem mi_nuevo_articulo = null; // El articulo nuevo a devolver
        logD("TPV", "generate_New_Sell_Item");

        mi_nuevo_articulo = new SellItem(DatabaseProvider.get()); // Crea item en la venta
        mi_nuevo_articulo.iniciar();

        int mi_tarifa = Tpv.pendingNextItemRateId; // La tarifa del nuevo articulo
        if (mi_tarifa <= 0) { // No hay tarifa pendiente de asignar
            if (Menu_en_Curso==true) {  // Es el siguiente a la asignacion de un menu -> mantiene la misma tarifa del menu
                if (Tpv.activeMenuRateId > 0) {
                    mi_tarifa = Tpv.activeMenuRateId;
                } else {
                    mi_tarifa = currentSell.getId_tarifa();
                }
            } else { // Es el siguiente a uno normal. Se le asigna por defecto la misma de la venta
                mi_tarifa = currentSell.getId_tarifa();
            }
        }

        // Without license mode 2 the table rate for "0" replaces whatever was chosen above,
        // including a pending rate.
        if (!AutonoposLicensePolicy.hasMode(2)) {
            mi_tarifa= Tpv.Dime_Tarifa_Mesa("0");



        }
        mi_nuevo_articulo.setId_tarifa(mi_tarifa);
        mi_nuevo_articulo.Carga_datos_Articulo(id_articulo, es_PLU);
        if (selectedWaiter==null)
        {logD("","CAMARERO NULLO");}
        // selectedWaiter must be set before any item is generated, since it is dereferenced here.
        mi_nuevo_articulo.setId_camarero(selectedWaiter.getId_camarero());
        mi_nuevo_articulo.setDescontar_Activo(currentSell.getDescontar_activo());
        mi_nuevo_articulo.setInvitar_Activo(currentSell.getInvitar_activo());
        mi_nuevo_articulo.setCod_talla(cod_talla,es_PLU);
        mi_nuevo_articulo.setCod_color(cod_color,es_PLU);
        mi_nuevo_articulo.setSellIsActive(currentSell.isUsar_sar_precio_de_venta());

        //La marca se aplica al nuevo articulo. A partir de ahora no se aplica a nada mas
        currentSell.setInvitar_activo(false);
        currentSell.setDescontar_activo(false);
        return mi_nuevo_articulo;
    }

    /**
     * Adds an article press to the sale. It merges into the last line when possible; otherwise it
     * appends a new item and asks for quantity, price, size or menu as the item type requires.
     */
    public static void Nuevo_Articulo_Pulsado(final int ultimo_articulo_id_articulo,String barras,final int cod_talla,final int cod_color,Boolean es_PLU) {


        if (AutonoposLicenseUi.requireMode(activity, 1)) {

            logD("TPV", "Nuevo_Articulo_Pulsado tmp_id_articulo=" + ultimo_articulo_id_articulo + "cod_talla=" + cod_talla + "cod_color=" + cod_color + "es_PLU=" + es_PLU + "Funciones.Ultimo_Estado=" +Globals.Ultimo_Estado);
            /**
             * Compruebo si el articulo actual se puede unir directamente a uno ya existente
             */
            Boolean agregar_nuevo_articulo = true;  // Su suma directa al ultimo puesto
            Boolean articulo_sumado = false; // Se ha sumado al ultimo articulo metido

            String nombreArticulo=resolveItemNameForQuestion(ultimo_articulo_id_articulo,barras,es_PLU); //Obtiene el nombre del art

              // No article can be added while the diner count is still being asked for.
              if ((Globals.opt_PreguntaComensales) && (Globals.Ultimo_Estado== Globals.Posicion_Actual.enm_pa_Peticion_numero_comensales))
                {
                    DialogFunctions.InfoDialog(Tpv.activity, activity.getResources().getString(R.string.tpv_funcion_comensales_pending_title), Tpv.activity.getResources().getString(R.string.tpv_funcion_comensales_pending_description), R.drawable.ping_info);


                }else if ((Globals.opt_VerMesasSoloUsarMesas) && (Tpv.currentSell.isVenta_mesa() == false)) {
                    logD("Nuevo_Articulo_Pulsado","INTENTO METER ARTICULO SIN PULSAR MESA");

                    funcion_subtotal();
                    mi_visor.Cadena_Visor_Sonido(Tpv.activity.getResources().getString(R.string.tpv_visor_mesa_obligada),Tpv.activity.getResources().getString(R.string.tpv_visor_mesa_obligada));
                    sonido_error();

                }else {



                    // The question dialog does not hold up this method. Its callback renames
                    // whatever item is last in the sale when the user submits, and the item for
                    // this press is appended further down in this method.
                    int questionMarkerIndex = indexOfItemQuestionMarker(nombreArticulo);
                    if (questionMarkerIndex != -1) //Si el articulo tiene una pregunta
                    {

                        String description = nombreArticulo;
                        final String questionTitle;




                        // El titulo de la pregunta va tras la marca y hasta el siguiente "$"
                        int separatorIndex = description.indexOf("$", questionMarkerIndex+1);
                        if(separatorIndex == -1) {
                            separatorIndex = questionMarkerIndex;
                        }
                        questionTitle = description.substring(questionMarkerIndex + itemQuestionMarkerLength(description, questionMarkerIndex), separatorIndex);


                        // Cleared before the question dialog opens.
                        Globals.nombre_editado="";
                        DialogFunctions.showItemTextQuestionDialog(
                                Tpv.activity,
                                questionTitle,
                                "",
                                new DialogFunctions.TextInputCallback() {
                                    @Override
                                    public void onSubmit(String text) {
                                        Tpv.currentSell.mis_Articulos.get(Tpv.currentSell.mis_Articulos.size() - 1).setNombre(questionTitle+" "+text);
                                        logD("TPV", "edicion:nuevo nombre " + text);

                                        // "Varios" items are still waiting for a price, so the
                                        // buttons are not rebuilt yet.
                                        if (Tpv.selectedSellItem.isTipo_varios()) {
                                            return;
                                        }

                                        montar_botonera_funciones("0", true);
                                        funcion_subtotal();
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        logD("TPV", "edicion:CANCELADO ");
                                    }
                                }
                        );


                    }

                    botoneraAdditives.Pulsado_con_sin(true);


                    if (currentSell.mis_Articulos.size() > 0) {
                        if (!es_PLU) {
                            if (Globals.Ultimo_Estado != Globals.Posicion_Actual.Pulsado_Aditivo) {  // Si se habia pedido alguna informacion de un articulo. No anadir al buscar el anterior

                                if (selectedSellItem != null) {
                                    if ((Globals.Ultimo_Estado == Globals.Posicion_Actual.Pregunta_Cantidad) && (!(currentSell.mis_Articulos.get(currentSell.mis_Articulos.size() - 1).isTipo_tyc()))) { // Si estaba introduciendo numero para un articulo -> si es el mismo, se aplica 1
                                        if (pendingNextItemRateId==0)  // Sin tarifa pendiente de asignar
                                        {
                                        // Compara con el ultimo articulo metido.
                                            if ((selectedSellItem.getid_articulo() != 0) && (selectedSellItem.getid_articulo() == ultimo_articulo_id_articulo) && (selectedSellItem.getId_tarifa() == currentSell.getId_tarifa()) && (!(selectedSellItem.isTipo_varios()))) { // Si es el mismo articulo
                                                logD("TPV", "Se pulso dos articulos iguales ");



                                                agregar_nuevo_articulo = false;
                                                // One unit is added to the last line, so a quantity
                                                // of 2 becomes 3.
                                                Double nueva_cantidad = currentSell.mis_Articulos.get(currentSell.mis_Articulos.size() - 1).getQuantity() +1;
                                                Nueva_Cantidad(nueva_cantidad); // Aplica al ultimo articulo metido
                                                selectedSellItem.CalculateItemTotal(currentSell.getGlobalDiscount(), selectedCustomer.getCustomerRecEq());
                                                //	Muestra por visor el ultimo agregado
                                                String cad_visor = mi_visor.getCurrentVisorStringQuestion() + String.valueOf(currentSell.mis_Articulos.get(currentSell.mis_Articulos.size() - 1).getQuantity());
                                                logD("AA", cad_visor);
                                                mi_visor.Cadena_Visor(nombreArticulo, cad_visor);
                                                sellGrid.Mostrar_adaptador_items_Venta();
                                                articulo_sumado = true;
                                            }
                                        }
                                    } // Fin de  : Es el mismo articulo
                                    logD("TPV", "Comprobar si coincide con el ultimo. " + ultimo_articulo_id_articulo + " =?" + selectedSellItem.getid_articulo());

                                }

                            }
                        }
                    }


                    // agregar_nuevo_articulo only becomes false together with articulo_sumado, so
                    // inside this block a new item is always generated.
                    if (!articulo_sumado) {
                    if (agregar_nuevo_articulo) {

                        logD("TPV","Nuevo_Articulo_Pulsado->dime_precio");
                        selectedSellItem=generate_New_Sell_Item(ultimo_articulo_id_articulo, barras,cod_talla,cod_color,es_PLU);
                        // An id of 0 means the article was not found. The item is not added and
                        // the pending rate is kept for the next press.
                        if (selectedSellItem.getid_articulo()!=0) { //Si existe el articulo
                            currentSell.mis_Articulos.add(selectedSellItem);
                            Globals.ultimo_articulo_id_articulo =ultimo_articulo_id_articulo; // Guardo el ultimo articulo metido
                            pendingNextItemRateId = 0; // Tarifa pendiente
                        }

                    }
                    // selectedSellItem now holds the item just generated. If its id is 0, the
                    // barcode error branch below runs.
                    if (selectedSellItem.getid_articulo()!=0) {

                        logD("Nuevo_Articulo_Pulsado", "Cantidad de articulo en venta->" + currentSell.mis_Articulos.size());



                        {
                            selectedSellItem.CalculateItemTotal(currentSell.getGlobalDiscount(), selectedCustomer.getCustomerRecEq());
                            sellGrid.Mostrar_adaptador_items_Venta();



                            if (selectedSellItem.isTipo_varios()) {
                                mi_visor.Cadena_Visor(nombreArticulo, "");
                                mi_visor.setCurrentVisorStringQuestion(Tpv.activity.getResources().getString(R.string.tpv_pregunta_importe), Visor.QuestionType.DOUBLE);
                                mi_visor.pulsado_numero("");
                                // The state is set so the next number entered is taken as this
                                // item's price.
                                Globals.Ultimo_Estado = Globals.Posicion_Actual.Pregunta_Importe_Varios;
                                if (Globals.opt_montar_pantalla_horizontal==false) {

                                    if  (Globals.optionFastSell) {
                                        botonera_Mostrar_Botonera_Pad_Numerico(true, false,false);

                                   }else
                                    {
                                        botonera_Mostrar_Botonera_Pad_Numerico(true, false,false);

                                    }
                                }
                            } else {

                                if (selectedSellItem.isTipo_menu()) {
                                    logD("TPV","ES MENU:Peticion de cantidad->");
                                    Peticion_Cantidad_Menu();

                                } else if (selectedSellItem.isTipo_tyc()) {
                                    // preguntar talla
                                    if (selectedSellItem.getId_talla() == 0) {
                                        Peticion_TYC_Talla(0);
                                    } else {
                                        botonera_Mostrar_Botonera_Inicial_de_Trabajo();

                                        Peticion_Cantidad();
                                    }
                                }else    if (!selectedSellItem.isTipo_tyc()) {

                                    Peticion_Cantidad();
                                    logD("TPV","multi_precio?"+selectedSellItem.multi_precio);


                                    if (agregar_nuevo_articulo) {

                                        // Multi-price items show their price buttons; all other
                                        // items show their additives.
                                        if (!selectedSellItem.multi_precio) { // Si no tiene multi_precio

                                            botoneraMultiPrices.setVisibility(false);

                                            Mostrar_Aditivos_Articulo();


                                        } else { // Si el selectedSellItem es multi_precio
                                            Mostrar_Multi_Precios_Articulo(selectedSellItem);
                                            if (Globals.opt_montar_pantalla_horizontal==false)
                                            { botonera_Mostrar_Botonera_Pad_Numerico(false,false,true);}
                                        }
                                    }

                                }

                            }
                        }



                }else// No existe codigo de barras ->Error
                {
                    logD("Nuevo_Articulo_Pulsado","ERROR BARRAS");


                    funcion_subtotal();
                    mi_visor.Cadena_Visor_Sonido(Tpv.activity.getResources().getString(R.string.tpv_visor_error_no_existe_codigo_barras_1),Tpv.activity.getResources().getString(R.string.tpv_visor_error_no_existe_codigo_barras_2));
                    sonido_error();


                } // Cierre de error
                }
                }
            }

    }

    /**
     * Chooses the name that is searched for a question marker. A null barras is treated as "". A
     * barras holding a marker, a non-empty non-PLU barras, or a missing database all return barras
     * unchanged.
     */
    private static String resolveItemNameForQuestion(int itemId, String barras, Boolean es_PLU) {
        if (barras == null) {
            barras = "";
        }

        if (indexOfItemQuestionMarker(barras) != -1) {
            return barras;
        }
        if (!barras.equals("") && !Boolean.TRUE.equals(es_PLU)) {
            return barras;
        }
        if (DatabaseProvider.get() == null) {
            return barras;
        }

        Cursor cursor = null;
        try {
            // itemId is an int, so only digits reach the SQL text. A PLU is matched by its plu
            // value; otherwise the lookup is by id among rows with a non-empty plu.
            String selection = Boolean.TRUE.equals(es_PLU)
                    ? " (plu like '" + itemId + "')"
                    : " (plu<>'') AND (id_articulo = " + itemId + ")";
            String sql = "SELECT nombre from familias where " + selection;
            cursor = DatabaseProvider.get().rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                String nombreBd = cursor.getString(cursor.getColumnIndexOrThrow("nombre"));
                // The database name is taken only if it is non-null and not both names are empty.
                // When barras is non-empty, the database name must also carry the question marker.
                // In every other case barras is returned.
                if (nombreBd != null && (!barras.equals("") || !nombreBd.equals("")) &&
                        (barras.equals("") || indexOfItemQuestionMarker(nombreBd) != -1)) {
                    return nombreBd;
                }
            }
        } catch (Exception e) {
            // A failed query falls back to barras, and the cursor is still closed in finally.
            logW("TPV", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return barras;
    }

    /**
     * Both spellings are recognised, in any case. Locale.ROOT keeps the uppercasing independent of
     * the device language. When both spellings appear, the full spelling wins.
     */
    private static int indexOfItemQuestionMarker(String value) {
        if (value == null) {
            return -1;
        }
        String upper = value.toUpperCase(Locale.ROOT);
        int questionIndex = upper.indexOf("$PREGUNTA#");
        if (questionIndex != -1) {
            return questionIndex;
        }
        return upper.indexOf("$PREGUTA#");
    }

    /**
     * The length matches the spelling found: 10 for "$PREGUNTA#", 9 for "$PREGUTA#". A null value
     * or a negative index defaults to 10.
     */
    private static int itemQuestionMarkerLength(String value, int markerIndex) {
        if (value == null || markerIndex < 0) {
            return 10;
        }
        String upper = value.toUpperCase(Locale.ROOT);
        return upper.startsWith("$PREGUTA#", markerIndex) ? 9 : 10;
    }

    private static void sonido_error () {
		try {
			// Only IllegalStateException is swallowed. The error text is already on the visor when
			// the beep plays.
			MediaPlayer.create(activity, R.raw.beep).start();
		} catch (IllegalStateException ex) {
		}
	}
}
