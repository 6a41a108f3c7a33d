/*
 * Holds the app's process-wide state as public static fields, plus the helpers that read, change
 * and persist it. loadPreferences fills most fields from SharedPreferences and savePreferences
 * writes them back. Both end by calling calculateServersUrls, so the base URL and endpoint paths
 * always follow the demo, cloud or local flags. Server replies arrive through ProcessWebLink and
 * ProcessWebFunction, which overwrite fields and then save. Document counters, the json_tickets
 * queue and the stored chaining hash are shared by the numbering, hashing and queue helpers. The
 * remaining helpers format dates, build the fiscal QR link, draw a two-row character display and
 * check identity numbers.
 */
package com.bralato;

import DorroRex.AsyncFunctions;

import Pridario.CountryItem;
import Pridario.Customer;
import Pridario.CustomerIDType;
import Pridario.CustomerTaxRegime;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import com.bralato.virtuapos.DBTpv;
import com.bralato.virtuapos.SoftposAppLoader;

import controles.Tpv;

import belriNix.EncodeFunctions;

import functions.Functions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so each process has exactly one copy of this state. A value written by
 * any screen or background task is the value every other caller reads next.
 */
public class Globals {

    private static String TAG = "GLOBALS";

    /**
     * These screen-load flags and the activity reference are never persisted by savePreferences.
     * They start false or null on each process start and are only what other code last assigned.
     */
    public static boolean screeCustomerIsLoad = false;
    public static Activity screeCustomerActivity = null;
    public static boolean screenFunctionsIsLoad = false;
    public static boolean screenWaitersIsLoad = false;
    public static boolean pantalla_salones_cargada = false;
    public static boolean ver_grid_articulos_venta_grande = false;


    public static JSONObject Json_Data_Respuesta;

    // Si hay algún elemento en este objeto json, hay aun algo que imprimir, y hasta que no se haga no intentamos otra cosa
    public static JSONObject json_pending_to_print = null;

    // La version de la apk virtuapos
    public static String versionName="";

    // Estado de la App: inactivo, Cantidad, Subtotal….
    public enum Posicion_Actual {
        /**
         * Inactivo is the initial value of Ultimo_Estado, so a freshly started process is always
         * in this state until some screen moves it on.
         */
        Inactivo,          // Nada
        enmAskOrderToRefund,          // Pedir número de ticket.
        enmAskAmountToRefund,          // Pedir importe a devolver.
        enmProcessToRefund,          // Procesar la devolución.
        Pregunta_Cantidad,          // Cantidad
        Pregunta_Subtotal,          // $ Importe
        Pulsado_Aditivo,      // Pulsado Aditivo.
        Seleccionando_Cliente,
        Seleccionando_Salon,
        Seleccionando_Camarero,
        Pedir_Clave_Camarero,
        Pedir_Clave_Camarero_OK,
        enm_pa_peticion_importe_pago,
        enm_pa_Peticion_numero_mesa,
        Pregunta_Importe_Varios,
        enm_pa_Peticion_numero_comensales,
        enm_pa_Peticion_numero_descuento_unitario,
        enm_pa_peticion_cantidad_menu,
        enm_pa_procesando_menu,
        enm_pa_peticion_talla,
        enm_pa_peticion_color,
        enm_pa_Peticion_numero_descuento_global,
        pulsado_Subtotal,
        enm_pa_Descontar,
        Pedir_Tarjeta_Cliente,
        Pedir_Dinero_Interno,
        Pedir_Dinero_Interno_Esperando,
        enm_pa_Peticion_numero_ticket,
        enm_pa_Peticion_numero_ticket_anular,
        Pregunta_Mesa_Destino,
        enm_nueva_descripcion,
        enm_nueva_nota,
        enm_pa_Peticion_cambio_cantidad,
        enm_pa_Peticion_Cambio_Precio_Unitario,
        Seleccionando_Articulo,
        Pedir_Cantidad_Real,
        Reimprimir_Z
    }

    // Estado de la App  Respecto a los datos recibidos desde el proceso en segundo plano.
    public enum enm_Proceso_Po_Data {
        tpv_pago_TChip,
        Pendiente,
        Venta_Cerrada,
        tpv_pago_DineroInterno,    // Invocar pantalla de Pago con Dinero interno de la pulsera.
        ninguna
    }

    /**
     * Has no initializer, so it stays null until assigned. Code that switches on it must handle
     * null before any of the enum values is set.
     */
    public static enm_Proceso_Po_Data Operacion_Pos_Data;


    public static double isfeeporcien=0.0085;
    public static boolean optAddBotonSalones=true;
    public static String CGP_merchantId="";
    public static String CGP_terminalId="";
    public static String CGP_activationCode="";
    /**
     * Persisted under the key preference_cgp_registered and restored by loadPreferences with false
     * as the default.
     */
    public static boolean cgp_registered= false;
    public static SoftposAppLoader softposAppLoader=null;
    public static String cgp_operation="";
    /**
     * Filled from the base64-decoded cashless_fidelier_token in ProcessWebLink and written by
     * savePreferences under token_fidelier.
     */
    public static String token_fidelier="";
    /**
     * token_waylet_active is never stored. It is recomputed as "token_waylet is not empty" in
     * loadPreferences, savePreferences and ProcessWebLink, so after changing the token call one of
     * those to refresh the flag.
     */
    public static String token_waylet="";
    public static boolean token_waylet_production=false;
    public static boolean token_waylet_active=false;
    public static String url_waylet_development="https://pre.wayletlabs.com/api/integrations";
    public static String url_waylet_production="https://pro.waylet.es/api/integrations";
    public static String waylet_commerceId="00000";
    public static int waylet_timeout=500;

    public static String token_format="";
    public static Boolean cashless_activo=false;
    /**
     * Kept in the range 1 to 999 by dame_numero_de_pedido. It is saved as text under
     * numero_de_pedido and parsed back with Integer.valueOf, so a non-numeric stored value makes
     * loadPreferences throw NumberFormatException.
     */
    public static Integer numero_de_pedido = 1;


    public static Boolean db_version_grabar=true;
    public static int db_version=28; //Versión de la base de datos android
    public static int db_version_funciones=7; //Versión de las funciones de la base de datos android
    public static String syncro_version="6";

    // Parametros de conexion al server del aparato.
    public static String ipexterna;
    /**
     * In local mode, iplocal and puerto are the only inputs to serverUrl. puerto must be non-null
     * whenever calculateServersUrls runs, because it calls puerto.equals directly. loadPreferences
     * gives both a default before that call.
     */
    public static String iplocal;
    public static String puerto;


    /**
     * Recomputed on every calculateServersUrls call, which runs at the end of each load and save.
     * A value assigned here directly is therefore replaced on the next load or save.
     */
    public static String serverUrl="";   //Url de donde llegan los datos y aceptan los webservices de virtuapos.

    public static String direct_server_Url="http://192.168.1.120:3000";
    public static String virtuaposLocalServerUrl="203.0.113.49";
    public static String virtuaposRealServerUrl="https://api.cloud-server.example";

    public static String externalServerUrl="";   //Nombre del servidor dado de alta por el usuario
    public static boolean externalServerActive=false;    // Indica si se ha registrado el servidor externo.
    public static boolean externalServerActiveHttps=true;    // Indica si el servidor externo trabaja con http o https.

    /**
     * The endpoint fields hold paths that are reassigned as a group by calculateServersUrls.
     * serverApiCreateWorldUrl, serverApiValidateNIF, server_nfc_activate and server_get_coupon are
     * set only in the cloud branch, so in demo or local mode they keep their previous value, which
     * is empty on a fresh start.
     */
    public static String serverApiSincronizeTpvDataUrl="";
    public static String serverApiSincronizeVeriFactuUrl="";

    public static String serverApiPingTpvData="";
    public static String serverApiValidateNIF="";
    public static String serverApiGetSellData="";
    public static String serverApiSetSellData="";
    public static String serverApiSendSellURL="";
    public static String serverApiProcessTpvFunction="";
    public static String serverApiSearchCustomers="";
    public static String serverApiSaveCustomer="";

    public static String serverApiLinkDeviceUrl="";
    public static String serverApiCreateWorldUrl="";
    public static String server_GetImage="";

    /**
     * Assigned a fixed path on every loadPreferences rather than by calculateServersUrls, so it
     * does not change with the connection mode.
     */
    public static String server_LinkUrl="";
    public static String server_nfc_activate="";
    public static String server_get_coupon="";

    public static long lineas_enviadas=0;
    public static long lineas_enviadas_ultimaVez=0;


    /**
     * Private counter advanced only by getAndroid_token_id. It is separate from the public
     * android_tokenid, which is the value addDataToSend puts in outgoing tickets.
     */
    private static int android_token_id = 0;
    public static String android_id = "0";
    public static String android_idtpv="0";    // Se recibe desde el proceso LINK
    public static String android_world_id="0"; // Se recibe desde el proceso LINK
    public static String android_ntpv="";      // Se recibe desde el proceso LINK
    public static String android_mochila = ""; // Se recibe desde el proceso LINK
    /**
     * Read from the key android_uuid in loadPreferences, but savePreferences never writes that
     * key, so the stored value only changes through other writers of the same preferences.
     */
    public static String android_uuid = "0";
    /**
     * Overwritten with Build.MODEL on every loadPreferences and never stored, so it always names
     * the current device model.
     */
    public static String android_name="";
    public static int    android_tokenid = 0;
    public static String android_virtuapos_string="";
    public static String versiondata_android="";

    public static String preferencias_payment_email_string="";
    public static String preferencias_payment_phone_string="";

    public static String easyaddstring="";
    public static String vmenu_string="";
    public static String nombre_editado="";

    /**
     * Kept as text. An empty value becomes "18" in savePreferences but "12" in loadPreferences;
     * buttonsFontSize follows the same two rules.
     */
    public static String baseFontSize ="12"; // Tamanio de texto

    public static String buttonsFontSize ="12"; // Tamanio de texto de los botones

    public static String Url_Funcion="";

    // Titulo en modo panoramico
    public static double tam_titulo_horizontal=1;
    public static double tam_titulo_vertical=2;

    public static JSONObject Url_Data=null;

    public static String addPluLis="";
    public static Boolean optAddPlu=false;

    public static JSONArray Json_mesas_salon;  // Mesas del salon recibidas en el campo "data".

    //Devolucion
    public static String refundOperation="";
    public static double refundAmount=0;
    public static String documentToRefund="";
    public static String documentToRefundveriFactuTotal="";
    public static String documentToRefundveriFactuTotalQuote="";

    public static String Peticion_Numero_comparar_con_Clave=null;
    public static int ultimo_articulo_id_articulo=0;

    public static Posicion_Actual Ultimo_Estado = Posicion_Actual.Inactivo;   // Guarda el estado de la app para comprobar cual es la siguiente pantalla a mostrar.


    //Dimensiones de los botones de los botoneros
    public static int botoneraItemsCols =4; //Columnas de la botonera de artículos
    /**
     * Each grid size is saved as a string and read back through Functions.mathIntegerFromString,
     * with 4 passed as the default. Because of that, the fourteen key names must stay identical in
     * savePreferences and loadPreferences.
     */
    public static int botoneraItemsRows =4; //Filas de la botonera de artículos
    public static int botoneraFunctionsCols =4; //Columnas de la botonera de funciones
    public static int botoneraFunctionsRows =4; //Filas de la botonera de funciones
    public static int botoneraAdditivesCols =4; //Columnas de la botonera de aditivos opcionales
    public static int botoneraAdditivesRows =4; //Filas de la botonera de aditivos opcionales
    public static int botoneraAdditivesObligedCols =4; //Columnas de la botonera de aditivos obligatorios
    public static int botoneraAdditivesObligedRows =4; //Filas de la botonera de aditivos obligatorios
    public static int botoneraTYCCols =4; //Columnas de la botonera de Tallas y Colores
    public static int botoneraTYCRows =4; //Filas de la botonera de Tallas y Colores
    public static int botoneraWaitersCols =4; //Columnas de la botonera de Camareros
    public static int botoneraWaitersRows =4; //Filas de la botonera de Camareros
    public static int botoneraSalonsCols =4; //Columnas de la botonera de Salones
    public static int botoneraSalonsRows =4; //Filas de la botonera de Salones

    public static String grid_aditivos_listado="";
    public static String generacion_db_desde="";

    public static boolean ping_ok=false;
    public static boolean ping_solicitado=false;
    public static long lng_versiondata_Servidor =0;  //Version de datos del servidor.
    public static long lng_versiondata_android =0;


    //Cuestiones que condicionan la apariencia  y lo que se muestra en los menus.
    public static String optClaveAccesoConfig="";
    public static boolean optCerrarVenta=true;
    public static boolean optCerrarVentaMesa=true;
    public static boolean optCerrarVentaPayment=false;
    public static boolean optPrintTickets=true;
    public static boolean opt_Numero_pedido_barra =false;
    public static boolean opt_Numero_pedido_Mesa =false;
    public static boolean opt_Camareros_Activos=false;
    public static boolean opt_Salones_Activos =false;
    public static boolean opt_Camareros_Mantener=false;
    public static boolean opt_PreguntaComensales =false;
    public static boolean opt_VerMesasGrandes=false;
    public static boolean opt_VerMesasSoloActivas=false;
    public static boolean opt_VerMesasSoloUsarMesas=false;
    public static boolean opt_PrintTicketDatafono=false;
    public static boolean opt_DesactivaBotonBorrarDespuesProforma =false;
    /**
     * Has no initializer, so it is null until loadPreferences reads Opcion_Maximo_Numero_mesa with
     * default 999. Unboxing it before that throws NullPointerException. The primitive flag on the
     * next line is simply false until loaded.
     */
    public static Integer Opt_Maximo_Numero_mesa;
    public static boolean Opt_Iniciar_Botoneras_Articulos_Despues_de_Venta;
    public static boolean nfc_actived = false;  // Gestion NFC activado
    public static boolean fast_sell = false;  // Activar venta rápida
    public static boolean fast_sell_show_functions = true;  // Mostrar o no la botonera de funciones en la venta rápida.
    public static boolean send_back = false;  // Activar envio a atrás (desde el servidor externo)

    public static boolean send_back_temporal = false;
    public static String send_back_is_sending_uuid = "";
    public static long send_back_is_sending_sleep = 5000;



    public static boolean opt_montar_pantalla_horizontal=true;
    public static String Perfil_Demo="1";

    // Licencia de la apk.
    public static Integer cur_key_mode = 0;            //  Indica si la apk esta activada y que volumen de licencia se usa.
    /**
     * Comes from the expireDate key of the link reply or from the preferences. It is trimmed on
     * load and saved through String.valueOf, so a null value would be stored as the text "null".
     */
    public static String expireDate="";


    public static List<Customer> customerLists=new ArrayList<>();

    /**
     * In calculateServersUrls, versionDemo takes precedence over versionCloudConnected. With both
     * false, the local iplocal and puerto are used.
     */
    public static boolean virtuaPosConfigured=false;
    public static boolean versionDemo=false;
    public static boolean versionCloudConnected=false;
    public static int configWifiStatus=0;
    public static int configDbStatus=0;
    public static int configConnectToSystem=0;
    public static int configLinkDevice=0;
    public static int configSincroData=0;
    public static String configConectToTPV_ID="";

    /**
     * Trimmed and stored by savePreferences. loadPreferences uses the current in-memory value as
     * the default for both, so a missing key leaves the field unchanged instead of clearing it.
     */
    public static String PrefConMail="";
    public static String PrefConPass="";

    /**
     * savePreferences trims these fields in place before writing them. loadPreferences passes each
     * field's current value as the default, so absent keys keep what is already in memory.
     */
    public static String veriFactuName="";
    public static String veriFactuLocalName="";
    public static String veriFactuAddress="";
    public static String veriFactuLocality="";
    public static String veriFactuZipcode="";
    public static String veriFactuPhone="";
    public static String veriFactuExtra01="";
    public static String veriFactuExtra02="";


    public static Boolean PrefConCreateAccount=false; //false=Logar   true=crear cuenta
    public static Boolean veriFactuActive=false; //false=NO VERIFACTU   true=VERIFACTU

    public static Boolean veriFactuConfirmed=false;
    public static Boolean veriFactuCloudExist=false;
    public static String veriFactuNif="";
    /**
     * Holds the next number to issue. getVeriFactuDocumentNumber returns it and, when add is true,
     * increments and saves it. A missing key loads as 1, and ProcessWebLink replaces it with
     * veriFactuDocumentNumber from the server reply when present.
     */
    public static Long veriFactuDocumentNumber = 0L;//Número de factura base para el veriFactu del establecimiento. (Serial)
    /**
     * Follows the same return-then-increment scheme through getNoteDocumentNumber.
     * getFormattedYear also resets it to 1 whenever the current calendar year is greater than
     * veriFactuDocumentYear.
     */
    public static Long noteDocumentNumber = 1L;
    /**
     * Serial and year form the S<year>-<serial> middle part of getVeriFactuDocumentNumberComplete.
     * A missing year key defaults to the current year computed by getFormattedYear.
     */
    public static int veriFactuDocumentSerial = 1;
    public static int veriFactuDocumentYear= 0;
    /**
     * getVeriFactuHash reads this field but never updates it. The next hash therefore chains to
     * whatever value is stored here at the time of that call, and it survives restarts only after
     * savePreferences.
     */
    public static String veriFactuLastHash="";                //Almacena el ultimo hash utilizado por la app.
    public static String veriFactuLastDoc="";                 //Almacena el ultimo documento utilizado por la app (tipo de ticket)
    public static String veriFactuLastDocDate="";

    public static Long  veriFactuDocumentNumberSelected=0L;  // Variable que me indica la proforma seleccionada por un usuario para que quede almacenada y pueda venderse.
    public static int   veriFactuDocumentTpvSelected=0;  // Tpv al que se puso la proforma.
    public static int   veriFactuDocumentYearSelected=0;  //Año de la proforma.
    public static int   veriFactuDocumentSerialSelected=0; // Serial de la proforma.


    public static String PrefConID="0";
    public static String PrefLinkID="";

    public static int lineas_enviadas_finalizado=0;

    public static int configSincroFunctions=0;

    // Se devuelve la url del servidor de web sockets de virtuapos.
    public static String getCableUrl(){
        // Built from serverUrl at call time, so it follows whichever mode the last
        // calculateServersUrls selected. getCableOriginUrl returns serverUrl unchanged for the
        // same reason.
        return serverUrl +  "/cable/";
    }
    public static String getCableOriginUrl(){
        return serverUrl;
    }

    /**
     * While this is empty, getActionCableClient never creates a client, whatever flag the caller
     * passes.
     */
    public static String cableChannel="";
    public static JSONObject lastJsonSendError=null;
    /**
     * Also selects the pre-production validation host instead of the production one in
     * getVerifactuUrl.
     */
    public static Boolean development=false;                  //Devolver cadena para verificar o no si estamos en desarrollo.
    public static Boolean cloudSelectionActive=false;
    private static ActionCableClient actionCableClient=null;
    /**
     * Lazily creates one shared client and hands the same instance to every later caller. The
     * listener is attached only at creation, so listeners passed on later calls are ignored. With
     * activate_if_not_exist false, or cableChannel empty, no client is built and null is returned
     * until one exists.
     */
    public static ActionCableClient getActionCableClient(ActionCableClient.WebSocketStateListener webSocketStateListener, boolean activate_if_not_exist) {

        if (Globals.actionCableClient == null){
            //Object does not exist
            if (!cableChannel.equals("") && activate_if_not_exist){
                Log.d("ActionCableClient", "Create a new ActionCableClient");
                Globals.actionCableClient = new ActionCableClient();
                Globals.actionCableClient.connect(cableChannel);
                // The listener is attached after connect, and isConnectedToWebCloud is a snapshot
                // taken right after connecting. Any later change in socket state reaches this
                // class only if the listener updates the flag.
                Globals.actionCableClient.setWebSocketStateListener(webSocketStateListener);
                Globals.isConnectedToWebCloud = Globals.actionCableClient.getIsWebSocketActive();
            }
        }
        else {
            // Object exist
            Log.d("ActionCableClient", "Descargado objeto ActionCableClient");
        }
        return Globals.actionCableClient;
    }

    public static boolean isConnectedToWebCloud=false;              // Para informar a los usuarios que estamos conectados o no a la web.

    // Preferencias de impresion
    public static String preferencesHowToPrint="1";
    public static String preferencesWhereToPrint="1";

    public static DBTpv clsdbtpv;
    /**
     * Tries to parse the text as an object first and then as an array. It returns true if either
     * parse succeeds. For example, "{}" and "[1]" give true, while "abc" fails both parses and
     * gives false.
     */
    public static boolean isJson(String str) {
        try {
            JSONObject json = new JSONObject(str);
        } catch (JSONException ex) {
            try {
                JSONArray json = new JSONArray(str);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the "data" array of a server reply as the current table list. A reply without "data",
     * or with a non-array value there, throws JSONException, which is caught; Json_mesas_salon
     * then keeps its previous content.
     */
    public static void set_salon_status(JSONObject json_data_respuesta) {

        Log.d(TAG, "json_data_respuesta=" + json_data_respuesta);
    try {
        Json_mesas_salon = json_data_respuesta.getJSONArray("data");    //Obtenemos el array antes creado.
    } catch (JSONException e) {
        e.printStackTrace();
    }
    }

    //Devolver el siguiente número de pedido para atender en tienda (quick service).
    public static Integer dame_numero_de_pedido(Context context){
        // Pre-increments and wraps within 1 to 999. From 5 it returns 6; from 999 the new value
        // 1000 exceeds the limit, so the counter resets and 1 is returned.
        numero_de_pedido = numero_de_pedido+1;
        if (numero_de_pedido>999){
            //Resetear numero de pedido
            numero_de_pedido = 1;
        }
        //Pedimos guardar las preferencias.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Triggers a full savePreferences, so every stored field is written and the server URLs
        // are recomputed, not only the order number.
        savePreferences(pref);
        return numero_de_pedido;
    }
    /*
    Devuelve el numero de documentos pendientes de enviar a la web
     */
    public static Long get_tickets_pendientes() {
        // Counts the rows queued in json_tickets by saveSellToSendInBackground and not yet removed
        // by borrar_json_ticket. Any database error is caught and reported as 0.
        Long tickets_pendientes=0L;

        try {
            Cursor c = Tpv.db.rawQuery("Select count(*) from json_tickets", null);
            // Nos aseguramos de que existe al menos un registro
            if (c != null) {
                // count(*) yields a single row, so the loop runs once and keeps that row's value.
                while (c.moveToNext()) {
                    tickets_pendientes = c.getLong(0);
                }
            }
        }catch (Exception e)
        {e.printStackTrace();}

        return tickets_pendientes;
    }

    /**
     * Turns printer text into display text. "$enter$" becomes a newline and every other listed
     * $...$ token is removed. "·n·" numeric tokens are then replaced by the character whose code
     * is n, for example "A·33·" becomes "A!".
     */
    public static String limpiar_Textos( String str_txt_texto ){

        Log.d(TAG, "Ver desde  str_txt_texto" + str_txt_texto);

        // "$enter$" is replaced first, and each token is an exact literal match. For example,
        // "$letrap$" does not remove "$letraph$", which has its own line.
        str_txt_texto = str_txt_texto.replace("$enter$", "\n");
        str_txt_texto = str_txt_texto.replace("$letrap$", "");
        str_txt_texto = str_txt_texto.replace("$drawer$", "");
        str_txt_texto = str_txt_texto.replace("$letraph$", "");
        str_txt_texto = str_txt_texto.replace("$letrapw$", "");
        str_txt_texto = str_txt_texto.replace("$letraphw$", "");
        str_txt_texto = str_txt_texto.replace("$letrag$", "");
        str_txt_texto = str_txt_texto.replace("$letragh$", "");
        str_txt_texto = str_txt_texto.replace("$letragw$", "");
        str_txt_texto = str_txt_texto.replace("$letraghw$", "");
        str_txt_texto = str_txt_texto.replace("$letrapu$", "");
        str_txt_texto = str_txt_texto.replace("$letrapuh$", "");
        str_txt_texto = str_txt_texto.replace("$letrapuw$", "");
        str_txt_texto = str_txt_texto.replace("$letrapuhw$", "");
        str_txt_texto = str_txt_texto.replace("$letragu$", "");
        str_txt_texto = str_txt_texto.replace("$letraguh$", "");
        str_txt_texto = str_txt_texto.replace("$letraguw$", "");
        str_txt_texto = str_txt_texto.replace("$letraguhw$", "");

        // This replacement runs before reemplazarPalabrasImpares. Without it, the same token would
        // be turned into the character with code 149 instead of "ó".
        str_txt_texto=str_txt_texto.replace("·149·","ó");
        Log.d(TAG, "camio 162->");
        Log.d(TAG, String.valueOf('¢'));
        str_txt_texto=reemplazarPalabrasImpares(str_txt_texto);

        return str_txt_texto;
    }

    /**
     * Replaces every "·i·" token, for i from 0 to 254, with the single character of code i. "·65·"
     * becomes "A". Codes of 255 and above, such as "·300·", are left untouched.
     */
    public static String reemplazarPalabrasImpares(String str) {
        for (int i = 0; i < 255; i++) {
            str = str.replace("·" + String.valueOf(i) + "·", String.valueOf((char) i));
        }

        return str;
    }

    // Devuelve un double o 0 en caso de que la cadena sea nula.
    public static Double get_secure_double(String dat) {
        // Null gives 0.0. Any other text goes through Double.valueOf, so "2.5" gives 2.5, while
        // empty or non-numeric text such as "abc" throws NumberFormatException to the caller.
        Double ret=0.0;
        if (dat!=null) {
            ret = Double.valueOf(dat);
        }
        return ret;
    }

    // Devuelve el string completo de un UUID aleatorio.
    public static String getRandomUuid() {
        // Returns a new random version-4 UUID in its standard 36-character dashed form, different
        // on every call.
        return UUID.randomUUID().toString();
    }


    // Calcula la huella VeriFactu de un registro de alta, encadenada con la última huella almacenada.
    public static String getVeriFactuHash(String fecha, String huella, String uuid, String total_cuota, String numero_serie, String nif) {
        // Besides the caller's values, this passes the stored veriFactuNif as the first argument
        // and veriFactuLastHash as the seventh. The result therefore depends on both fields at
        // call time. The nif parameter is a separate fifth argument.
        return GeneradorHuella.calcularHuellaAlta( veriFactuNif,  huella,  uuid,  fecha,  nif,  numero_serie, veriFactuLastHash, total_cuota);
    }

    /**
     * Forwards to GeneradorHuella.calcularHuellaAnulacion with the stored veriFactuNif. Unlike
     * getVeriFactuHash, veriFactuLastHash is not passed here.
     */
    public static String getVeriFactuAnulacionHash(String fecha, String huella, String uuid, String numero_serie) {
        //  Función que se le pasan unos datos de ticket y devolverá el resultado del hash final.
        return GeneradorHuella.calcularHuellaAnulacion( veriFactuNif,  fecha,  huella,  uuid,  numero_serie);
    }

    /**
     * Builds the number as W<world>T<terminal>S<year>-<serial>-<counter>. With world "3", terminal
     * "7", serial 1 and counter 42 it gives W3T7S, then the year, then -1-42. add is false, so the
     * counter is not advanced and the null preferences object is never used.
     */
    public static String getVeriFactuDocumentNumberComplete() {
        // Vamos a crear el número de documento serial completo.
        return "W" + android_world_id + "T" + android_idtpv + "S" + veriFactuDocumentYear + "-" + veriFactuDocumentSerial + "-" + getVeriFactuDocumentNumber(null,false);
    }

    /**
     * Returns the current counter value and only then advances it. With 41 stored and add true, it
     * returns "41" and stores 42. When add is true, pref must be non-null, because savePreferences
     * calls pref.edit().
     */
    public static String getVeriFactuDocumentNumber(SharedPreferences pref, Boolean add){
        Long retValue=0L;
        retValue = veriFactuDocumentNumber;

        Log.d(TAG, "getVeriFactuDocumentNumber:" + veriFactuDocumentNumber);

        if (add){
            veriFactuDocumentNumber = veriFactuDocumentNumber+1;
            // Saving here runs the full savePreferences, so the new counter survives a restart
            // along with every other field.
            savePreferences(pref);
        }

        Log.d(TAG, "getVeriFactuDocumentNumber:" + veriFactuDocumentNumber);
        return String.valueOf(retValue);
    }

    /**
     * Same return-then-increment behaviour as getVeriFactuDocumentNumber, applied to
     * noteDocumentNumber. With 1 stored and add true, it returns "1" and stores 2. pref must be
     * non-null when add is true.
     */
    public static String getNoteDocumentNumber(SharedPreferences pref, Boolean add){
        Long retValue=0L;
        retValue = noteDocumentNumber;

        Log.d(TAG, "albaranDocumentNumber:" + noteDocumentNumber);
        if (add){
            noteDocumentNumber = noteDocumentNumber+1;
            savePreferences(pref);
        }
        Log.d(TAG, "noteDocumentNumber:" + noteDocumentNumber);

        return String.valueOf(retValue);
    }

    /**
     * Maps a character to a drawable named visor_<name>. '?' maps to int, space to _, ',' and '.'
     * both to coma, '=' to igual and ':' to dosp; any other character is used as-is. For example,
     * 'a' looks up visor_a.
     */
    static int dame_imagen_Por_letra(Resources res, Context context, char letter){
        int img_id=0;
        String caracter=String.valueOf(letter).toString();
        if (String.valueOf(letter).equals("?"))
            caracter="int";
        if (String.valueOf(letter).equals(" "))
            caracter="_";
        if (String.valueOf(letter).equals(","))
            caracter="coma";
        if (String.valueOf(letter).equals("."))
            caracter="coma";
        if (String.valueOf(letter).equals("="))
            caracter="igual";
        if (String.valueOf(letter).equals(":"))
            caracter="dosp";

        // Cadena_Visor_ex lower-cases its text first, so letters always reach this lookup in lower
        // case.
        String caar_end="visor_"+caracter.toString();
        try {
            // Resources.getIdentifier returns 0 when no drawable has that name. That 0 is what the
            // caller passes on to setBackgroundResource.
            img_id = res.getIdentifier("drawable/"+caar_end, null, context.getPackageName());
        }catch (Exception e){
        }

         return img_id;
    }

    /**
     * Resolves the view id named visor_dot<row>_<col>. Row 0, column 3 looks up visor_dot0_3. A
     * name that does not exist gives 0.
     */
    static int dame_dot_pos(Resources res, Context context, int row, int col){
        int img_id=0;
        String caar_end="visor_dot"+String.valueOf(row)+"_"+String.valueOf(col);
        try {
            img_id = res.getIdentifier(caar_end.toString(), "id", context.getPackageName());
        }catch (Exception e){
        }
        return img_id;
    }

    /**
     * Draws texto on display row 0 and plu on row 1, one character image per column. context must
     * be an Activity, because the code casts it to call findViewById. Neither string may be null,
     * since both are lower-cased first.
     */
    public static void Cadena_Visor_ex(Context context, String texto, String plu){

        texto = texto.toLowerCase();
        plu = plu.toLowerCase();

        if (!texto.equals("")){
            // Covers columns 0 to 18, so only the first 19 characters are drawn. Longer text is
            // cut off at that point.
            for (int col=0;col<20-1;col++) {
                // Las posiciones sin caracter se muestran en blanco.
                String caracter_texto="_";
                try {
                    try {
                        // Beyond the end of the string, charAt throws and is silently caught.
                        // caracter_texto then stays "_", which dame_imagen_Por_letra maps to
                        // visor__, so short text is padded with that image.
                        caracter_texto=String.valueOf(texto.charAt(col));
                    }catch (Exception e){

                    }
                    ((TextView) ((Activity)context).findViewById(Globals.dame_dot_pos(context.getResources(), context, 0,col))).setBackgroundResource(
                            Globals.dame_imagen_Por_letra(context.getResources(), context, caracter_texto.charAt(0)));
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Unlike row 0, the plu row is always redrawn, even when plu is empty. An empty plu
        // therefore fills the whole row with "_" images.
        for (int col= 0;col<20-1;col++) {
            String caracter_plu="_";
            try {

                try {
                    caracter_plu=String.valueOf(plu.charAt(col));
                }catch (Exception e){

                }
                ((TextView) ((Activity)context).findViewById(Globals.dame_dot_pos(context.getResources(), context, 1,col))).setBackgroundResource(
                        Globals.dame_imagen_Por_letra(context.getResources(), context, caracter_plu.charAt(0)));

            }catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Writes the in-memory fields to pref in one editor transaction. It then recomputes server
     * URLs and logs a summary. Every key must match the one loadPreferences reads, or the value
     * reloads as its default.
     */
    public static void savePreferences(SharedPreferences pref) {

        SharedPreferences.Editor editor = pref.edit();
        //Variables globales
        if (Globals.iplocal!=null){Globals.iplocal=Globals.iplocal.trim();}
        if (Globals.ipexterna!=null){Globals.ipexterna=Globals.ipexterna.trim();}
        if (Globals.puerto!=null){Globals.puerto=Globals.puerto.trim();}
        if (Globals.PrefConID!=null){Globals.PrefConID=Globals.PrefConID.trim();}
        if (Globals.PrefConMail!=null){Globals.PrefConMail=Globals.PrefConMail.trim();}
        if (Globals.PrefConPass!=null){Globals.PrefConPass=Globals.PrefConPass.trim();}

        if (Globals.veriFactuNif!=null){Globals.veriFactuNif=Globals.veriFactuNif.trim();}
        if (Globals.veriFactuName!=null){Globals.veriFactuName=Globals.veriFactuName.trim();}
        if (Globals.veriFactuLocalName!=null){Globals.veriFactuLocalName=Globals.veriFactuLocalName.trim();}
        if (Globals.veriFactuAddress!=null){Globals.veriFactuAddress=Globals.veriFactuAddress.trim();}
        if (Globals.veriFactuLocality!=null){Globals.veriFactuLocality=Globals.veriFactuLocality.trim();}
        if (Globals.veriFactuZipcode!=null){Globals.veriFactuZipcode=Globals.veriFactuZipcode.trim();}
        if (Globals.veriFactuPhone!=null){Globals.veriFactuPhone=Globals.veriFactuPhone.trim();}
        if (Globals.veriFactuExtra01!=null){Globals.veriFactuExtra01=Globals.veriFactuExtra01.trim();}
        if (Globals.veriFactuExtra02!=null){Globals.veriFactuExtra02=Globals.veriFactuExtra02.trim();}


        // Uses String.valueOf, so an empty date is saved as "" and a null date would be saved as
        // the text "null".
        editor.putString("expireDate",String.valueOf(Globals.expireDate));       //  Fecha de caducidad del apk.
        editor.putInt("cur_key_mode",Globals.cur_key_mode);                      //  Licencia activada

        // Stored as text rather than an int, which is why loadPreferences parses it back with
        // Integer.valueOf.
        editor.putString("numero_de_pedido",String.valueOf(Globals.numero_de_pedido));

        editor.putString("PrefConIP", Globals.iplocal);
        editor.putString("PrefConIPExt", Globals.ipexterna);
        editor.putString("PrefConPuerto", Globals.puerto);
        editor.putString("PrefConID", PrefConID);
        editor.putString("PrefConMail",PrefConMail);
        editor.putString("PrefConPass",PrefConPass);


        editor.putBoolean("PrefConVeriFactu",veriFactuActive);
        editor.putBoolean("PrefConVeriFactuConfirmed",veriFactuConfirmed);
        // The key PrefConVeriFactuClodExist must keep this exact spelling, because loadPreferences
        // reads the same name.
        editor.putBoolean("PrefConVeriFactuClodExist",veriFactuCloudExist);
        editor.putBoolean("PrefConCreateAccount",PrefConCreateAccount);

        editor.putBoolean("optPrintTickets",optPrintTickets);

        editor.putString("PrefConNIF",Globals.veriFactuNif.trim());
        editor.putString("PrefConVeriFactuName",Globals.veriFactuName.trim());
        editor.putString("PrefConVeriFactuLocalName",Globals.veriFactuLocalName.trim());
        editor.putString("PrefConVeriFactuAddress",Globals.veriFactuAddress.trim());
        editor.putString("PrefConVeriFactuLocality",Globals.veriFactuLocality.trim());
        editor.putString("PrefConVeriFactuZipcode",Globals.veriFactuZipcode.trim());
        editor.putString("PrefConVeriFactuPhone",Globals.veriFactuPhone.trim());
        editor.putString("PrefConVeriFactuExtra01",Globals.veriFactuExtra01.trim());
        editor.putString("PrefConVeriFactuExtra02",Globals.veriFactuExtra02.trim());


        editor.putLong("veriFactuDocumentNumber",veriFactuDocumentNumber);
        editor.putLong("noteDocumentNumber", noteDocumentNumber);
        editor.putInt("veriFactuDocumentSerial", veriFactuDocumentSerial);
        editor.putInt("veriFactuDocumentYear", veriFactuDocumentYear);
        editor.putString("veriFactuLastHash", veriFactuLastHash.trim());
        editor.putString("veriFactuLastDoc", veriFactuLastDoc.trim());
        editor.putString("veriFactuLastDocDate", veriFactuLastDocDate.trim());

        editor.putBoolean("virtuaPosConfigured",virtuaPosConfigured);
        editor.putBoolean("version_demo",versionDemo);
        editor.putBoolean("versionCloudConnected",versionCloudConnected);

        editor.putBoolean("nfc_actived",nfc_actived);
        editor.putBoolean("preference_fast_sell",fast_sell);
        // The key preference_fast_sell_show_funcions is spelled identically in loadPreferences.
        // Renaming it in only one place would make the setting reload as false.
        editor.putBoolean("preference_fast_sell_show_funcions",fast_sell_show_functions);
        editor.putBoolean("preference_send_back",send_back);
        editor.putBoolean("prefPantallaGrande",opt_montar_pantalla_horizontal);
        Log.d(TAG, "opt_montar_pantalla_horizontal grabando:" + String.valueOf(opt_montar_pantalla_horizontal));
        editor.putBoolean("preference_cgp_registered",cgp_registered);

        editor.putString("android_id",String.valueOf(android_id));
        editor.putString("android_idtpv",String.valueOf(android_idtpv)); //Se recibe desde el proceso LINK
        editor.putString("android_world_id",String.valueOf(android_world_id));    // Se recibe desde el proceso LINK
        editor.putString("android_ntpv",String.valueOf(android_ntpv));      // Se recibe desde el proceso LINK
        editor.putString("android_mochila",String.valueOf(android_mochila)); // Se recibe desde el proceso LINK
        editor.putString("android_virtuapos_string",String.valueOf(android_virtuapos_string));      // Se recibe desde el proceso LINK
        editor.putString("externalServerUrl",String.valueOf(externalServerUrl));
        editor.putBoolean("externalServerActive",externalServerActive);      // Indica si se ha registrado el servidor externo.
        editor.putBoolean("externalServerActiveHttps",externalServerActiveHttps);      // Indica si el servidor externo trabaja con http o https.

        editor.putString("preferencias_payment_email",String.valueOf(preferencias_payment_email_string));
        editor.putString("preferencias_payment_phone",String.valueOf(preferencias_payment_phone_string));
        editor.putString("easyaddstring",String.valueOf(easyaddstring));
        editor.putString("vmenu_string",String.valueOf(vmenu_string));

        // Letra de los textos.
        if (baseFontSize.equals("")) {baseFontSize="18";}
        editor.putString("preferencias_font_size", String.valueOf(baseFontSize));

        if (buttonsFontSize.equals("")) {buttonsFontSize="18";}
        editor.putString("preferencias_buttons_font_size", String.valueOf(buttonsFontSize));

        //Cashless y waylet
        editor.putBoolean("cashless_activo", cashless_activo);
        editor.putString("token_fidelier", String.valueOf(token_fidelier));
        editor.putString("token_format", String.valueOf(token_format));
        editor.putString("token_waylet", String.valueOf(token_waylet));
        editor.putString("waylet_commerceId", String.valueOf(waylet_commerceId));

        editor.putBoolean("token_waylet_production", token_waylet_production);

        //CGP
        editor.putString("CGP_merchant_Id", String.valueOf(CGP_merchantId));
        editor.putString("CGP_terminal_Id", String.valueOf(CGP_terminalId));
        editor.putString("CGP_activation_Code", String.valueOf(CGP_activationCode));

        //Dimensiones de las botoneras
        editor.putString("botoneraItemsCols", String.valueOf(botoneraItemsCols));
        editor.putString("botoneraItemsRows", String.valueOf(botoneraItemsRows));
        editor.putString("botoneraTYCCols", String.valueOf(botoneraTYCCols));
        editor.putString("botoneraTYCRows", String.valueOf(botoneraTYCRows));
        editor.putString("botoneraWaitersCols", String.valueOf(botoneraWaitersCols));
        editor.putString("botoneraWaitersRows", String.valueOf(botoneraWaitersRows));
        editor.putString("botoneraSalonsCols", String.valueOf(botoneraSalonsCols));
        editor.putString("botoneraSalonsRows", String.valueOf(botoneraSalonsRows));
        editor.putString("botoneraFunctionsCols", String.valueOf(botoneraFunctionsCols));
        editor.putString("botoneraFunctionsRows", String.valueOf(botoneraFunctionsRows));
        editor.putString("botoneraAdditivesCols", String.valueOf(botoneraAdditivesCols));
        editor.putString("botoneraAdditivesRows", String.valueOf(botoneraAdditivesRows));
        editor.putString("botoneraAdditivesObligedCols", String.valueOf(botoneraAdditivesObligedCols));
        editor.putString("botoneraAdditivesObligedRows", String.valueOf(botoneraAdditivesObligedRows));

        // Recomputes the derived flag here because it is not itself stored. After any save it
        // agrees with the current token.
        if (Globals.token_waylet.equals("")){
            Globals.token_waylet_active=false;
        }else{
            Globals.token_waylet_active=true;
        }


        // commit writes synchronously and blocks until the data is on disk. Callers that read the
        // preferences right after a save therefore see the new values.
        editor.commit();

        // Runs after the commit so that URLs follow any connection field this save just trimmed or
        // changed. For example, a new puerto takes effect without a separate reload.
        Globals.calculateServersUrls()                  ;

        Globals.show_current_preferences("save");

    }

    /**
     * Chooses one of three URL sets from the mode flags: demo first, then cloud, otherwise local.
     * It fills serverUrl and the endpoint paths together. The demo and local base URLs end with
     * "/" and their paths have no leading slash; in the cloud branch the paths start with "/".
     */
    public static void calculateServersUrls() {

        // versionDemo is checked first. A device marked as both demo and cloud-connected therefore
        // always uses the demo set.
        if (versionDemo){
            serverUrl="https://www.demo-server.example/";
            serverApiSincronizeTpvDataUrl ="tpvext/android/v2/android.php";

            serverApiLinkDeviceUrl="tpvext/android/v2/android.php";
            serverApiGetSellData="tpvext/android/v2/android.php";
            serverApiSetSellData="tpvext/android/v2/android.php";
            serverApiSendSellURL="tpvext/android/v2/android.php";
            serverApiProcessTpvFunction="tpvext/android/v2/android.php";
            serverApiSearchCustomers="tpvext/android/v2/android.php";
            serverApiSaveCustomer="tpvext/android/v2/android.php";
            serverApiPingTpvData="tpvext/android/v2/android.php";
            serverApiSincronizeVeriFactuUrl="tpvext/android/v2/android.php";
            server_GetImage = "/api/get_image";
        }else if (versionCloudConnected){
            // La url del servidor remoto mostrado en pantalla.
            if (externalServerActive){
                if (externalServerActiveHttps) {
                    serverUrl = "https://" + externalServerUrl;
                } else {
                    serverUrl = "http://" + externalServerUrl;
                }
            }else {
                // Without an external server, cloud mode uses the fixed virtuaposRealServerUrl.
                serverUrl = virtuaposRealServerUrl;
            }

            // Only this branch sets the create-world, NIF-validation, NFC and coupon paths.
            // Switching to demo or local leaves them holding these cloud values.
            serverApiCreateWorldUrl     = "/api/verifactu/android/v4/process_link/server_create_world/";
            serverApiLinkDeviceUrl      = "/api/verifactu/android/v4/process_link/server_link_device/";
            serverApiSincronizeTpvDataUrl ="/api/verifactu/android/v4/process_link/server_sincronize_tpv/";
            serverApiPingTpvData        = "/api/verifactu/android/v4/process_link/server_ping/";
            serverApiValidateNIF        = "/api/verifactu/android/v4/process_link/validate_nif/";
            serverApiSincronizeVeriFactuUrl ="/api/verifactu/android/v4/process_link/server_sincronize_verifactu/";

            serverApiSendSellURL        = "/api/verifactu/android/v4/process_tpv/send_sell_data/";

            serverApiSetSellData        = "/api/verifactu/android/v4/process_tpv/set_sell_data/";
            serverApiGetSellData        = "/api/verifactu/android/v4/process_tpv/get_sell_data/";
            serverApiProcessTpvFunction = "/api/verifactu/android/v4/function/process_function/";
            serverApiSearchCustomers    = "/api/verifactu/android/v4/function/get_customers/";
            serverApiSaveCustomer       = "/api/verifactu/android/v4/function/set_customer/";

            server_nfc_activate         = "/api/verifactu/android/v2/sincro/activate_nfc";
            server_get_coupon           = "/api/verifactu/android/v2/sincro/get_coupon_data";
            server_GetImage = "/api/get_image";

        }else{

            // La url del servidor local mostrado en pantalla.
            if (puerto.equals("")) {
                serverUrl = "http://" + iplocal + "/";
            } else {
                serverUrl = "http://" + iplocal + ":" + puerto + "/";
            }

            // In local mode, every endpoint points at the same path on the local server.
            serverApiSincronizeTpvDataUrl ="tpvext/android/";

            serverApiLinkDeviceUrl="tpvext/android/";
            serverApiGetSellData="tpvext/android/";
            serverApiSetSellData="tpvext/android/";
            serverApiSendSellURL="tpvext/android/";
            serverApiProcessTpvFunction="tpvext/android/";
            serverApiSearchCustomers="tpvext/android/";
            serverApiSaveCustomer="tpvext/android/";
            serverApiPingTpvData="tpvext/android/";
            serverApiSincronizeVeriFactuUrl="tpvext/android/";
            server_GetImage = "/api/get_image";
        }


        Log.d(TAG, "loadPreferences =->:" + serverUrl + "<-");

    }

    /**
     * Restores fields from pref and recomputes URLs. The connection fields must be loaded before
     * calculateServersUrls runs at the end. Most keys fall back to the default given in each call
     * when absent.
     */
    public static void loadPreferences(SharedPreferences pref) {


        // The trimmed expiry text and the licence mode are read first, with "" and 0 as defaults.
        Globals.expireDate = pref.getString("expireDate","").trim();                                             // Fecha de caducidad del apk.
        Globals.cur_key_mode=pref.getInt("cur_key_mode",0);                                                     // Licencia activada

        // Carga preferencias de la impresora
        Globals.preferencesHowToPrint    = pref.getString("preferencesHowToPrint","1").trim();
        Globals.preferencesWhereToPrint    = pref.getString("preferencesWhereToPrint","1").trim();

        // Waylet y CGP
        Globals.CGP_merchantId = pref.getString("CGP_merchant_Id","").trim();
        Globals.CGP_terminalId = pref.getString("CGP_terminal_Id","").trim();
        Globals.CGP_activationCode = pref.getString("CGP_activation_Code","").trim();


        // Uses Integer.valueOf on stored text. A missing key gives 1, and non-numeric text throws
        // NumberFormatException out of this method.
        Globals.numero_de_pedido = Integer.valueOf(pref.getString("numero_de_pedido","1"));

        Globals.virtuaPosConfigured=pref.getBoolean("virtuaPosConfigured",false);

        //  Variables de cashless y waylet
        Globals.token_fidelier=pref.getString("token_fidelier","").trim();
        Globals.token_waylet=pref.getString("token_waylet","").trim();
        Globals.waylet_commerceId=pref.getString("waylet_commerceId","").trim();
        // Derives the active flag from the token just loaded, since the flag itself is never
        // stored.
        if (Globals.token_waylet.equals("")){
            Globals.token_waylet_active=false;
        }else{
            Globals.token_waylet_active=true;
        }
        Globals.token_waylet_production=pref.getBoolean("token_waylet_production",false);
        Globals.token_format=pref.getString("token_format","").trim();
        Globals.cashless_activo=pref.getBoolean("cashless_activo",false);

        Globals.android_id=pref.getString("android_id","0").trim();
        Globals.android_idtpv=pref.getString("android_idtpv","0").trim();
        Globals.android_world_id =pref.getString("android_world_id","0").trim();
        Globals.android_ntpv=pref.getString("android_ntpv","").trim();
        Globals.android_mochila=pref.getString("android_mochila","").trim();
        Globals.android_uuid=pref.getString("android_uuid","0").trim();

        // Overwritten with the device model on every load, whatever any earlier code assigned.
        Globals.android_name = Build.MODEL;                                // No enviado en las preferencias

        Globals.externalServerUrl = pref.getString("externalServerUrl","").trim();
        Globals.externalServerActive = pref.getBoolean("externalServerActive",false);
        Globals.externalServerActiveHttps = pref.getBoolean("externalServerActiveHttps",true);

        Globals.android_virtuapos_string=pref.getString("android_virtuapos_string","").trim();

        Globals.preferencias_payment_email_string=pref.getString("preferencias_payment_email","").trim();
        Globals.preferencias_payment_phone_string=pref.getString("preferencias_payment_phone","").trim();
        Globals.easyaddstring=pref.getString("easyaddstring","").trim();
        Globals.vmenu_string=pref.getString("vmenu_string","").trim();

        // Every grid dimension passes 4 as the default to Functions.mathIntegerFromString,
        // matching the field initialisers.
        Globals.botoneraItemsCols = Functions.mathIntegerFromString(pref.getString("botoneraItemsCols","4"),4);
        Globals.botoneraItemsRows = Functions.mathIntegerFromString(pref.getString("botoneraItemsRows","4"),4);
        Globals.botoneraTYCCols = Functions.mathIntegerFromString(pref.getString("botoneraTYCCols","4"),4);
        Globals.botoneraTYCRows = Functions.mathIntegerFromString(pref.getString("botoneraTYCRows","4"),4);
        Globals.botoneraWaitersCols = Functions.mathIntegerFromString(pref.getString("botoneraWaitersCols","4"),4);
        Globals.botoneraWaitersRows = Functions.mathIntegerFromString(pref.getString("botoneraWaitersRows","4"),4);
        Globals.botoneraSalonsCols = Functions.mathIntegerFromString(pref.getString("botoneraSalonsCols","4"),4);
        Globals.botoneraSalonsRows = Functions.mathIntegerFromString(pref.getString("botoneraSalonsRows","4"),4);
        Globals.botoneraFunctionsCols = Functions.mathIntegerFromString(pref.getString("botoneraFunctionsCols","4"),4);
        Globals.botoneraFunctionsRows = Functions.mathIntegerFromString(pref.getString("botoneraFunctionsRows","4"),4);
        Globals.botoneraAdditivesCols = Functions.mathIntegerFromString(pref.getString("botoneraAdditivesCols","4"),4);
        Globals.botoneraAdditivesRows = Functions.mathIntegerFromString(pref.getString("botoneraAdditivesRows","4"),4);
        Globals.botoneraAdditivesObligedCols = Functions.mathIntegerFromString(pref.getString("botoneraAdditivesObligedCols","4"),4);
        Globals.botoneraAdditivesObligedRows = Functions.mathIntegerFromString(pref.getString("botoneraAdditivesObligedRows","4"),4);

        // A missing key gives 999, both as the string read and as the default passed to the
        // parser.
        Globals.Opt_Maximo_Numero_mesa = Functions.mathIntegerFromString(pref.getString("Opcion_Maximo_Numero_mesa","999"),999);
        Globals.Opt_Iniciar_Botoneras_Articulos_Despues_de_Venta=pref.getBoolean("Opcion_Iniciar_Botoneras_Articulos_Despues_de_Venta",true);

        Globals.versiondata_android=pref.getString("versiondata","");

        // Elementos condicionantes que se guardan localmente respecto a la versiñn del programa.
        Boolean optCamarerosActivos=pref.getBoolean("prefCamarerosActivar",false);
        Globals.opt_Camareros_Activos=optCamarerosActivos;

        Boolean optNumeroBarra=pref.getBoolean("prefopt_Numero_pedido_barra",false);
        Globals.opt_Numero_pedido_barra=optNumeroBarra;
        
        Boolean optVerPrintTickets=pref.getBoolean("optPrintTickets",true);
        Globals.optPrintTickets=optVerPrintTickets;

        Boolean optNumeroBarraMesa=pref.getBoolean("prefopt_Numero_pedido_Mesa",false);
        Globals.opt_Numero_pedido_Mesa=optNumeroBarraMesa;

        Boolean optPreguntaSalon=pref.getBoolean("prefPreguntaSalon",false);
        Globals.opt_Salones_Activos =optPreguntaSalon;

        Boolean optCamarerosMantener=pref.getBoolean("prefCamarerosMantener",false);
        Globals.opt_Camareros_Mantener=optCamarerosMantener;

        Boolean optPreguntaComensales=pref.getBoolean("prefPreguntaComensales",false);
        Globals.opt_PreguntaComensales =optPreguntaComensales;

        Boolean optVerMesasGrandes=pref.getBoolean("prefVerMesasGrandes",false);
        Globals.opt_VerMesasGrandes=optVerMesasGrandes;

        Boolean optVerMesasSoloActivas=pref.getBoolean("prefVerMesasSoloActivas",false);
        Globals.opt_VerMesasSoloActivas=optVerMesasSoloActivas;

        Boolean optVerMesasSoloUsarMesas=pref.getBoolean("prefVerMesasSoloUsarMesas",false);
        Globals.opt_VerMesasSoloUsarMesas=optVerMesasSoloUsarMesas;

        Boolean optPrintTicketDatafono=pref.getBoolean("prefPrintTicketDatafono",false);
        Globals.opt_PrintTicketDatafono=optPrintTicketDatafono;

        Boolean optnfcActivated=pref.getBoolean("nfc_actived",false);
        Globals.nfc_actived=optnfcActivated;

        Boolean optFastSell=pref.getBoolean("preference_fast_sell",false);
        Globals.fast_sell=optFastSell;

        // When the key is missing this loads false, whereas the field starts as true. A device
        // that never saved this setting shows false after its first load.
        Boolean optFastSellShowFunctions=pref.getBoolean("preference_fast_sell_show_funcions",false);
        Globals.fast_sell_show_functions=optFastSellShowFunctions;

        Boolean optSendBack=pref.getBoolean("preference_send_back",false);   // Enviar los datos atrás
        Globals.send_back=optSendBack;

        Boolean optCPgRegistered=pref.getBoolean("preference_cgp_registered",false);
        Globals.cgp_registered=optCPgRegistered;

        Boolean optDesactivaBotonBorrarDespuesProforma=pref.getBoolean("prefDesactivaBotonBorrarDespuesProforma",false);
        Globals.opt_DesactivaBotonBorrarDespuesProforma =optDesactivaBotonBorrarDespuesProforma;

        Boolean optMontarPantallaGrande=pref.getBoolean("prefPantallaGrande",true);
        Globals.opt_montar_pantalla_horizontal=optMontarPantallaGrande;
        Log.d(TAG, "opt_montar_pantalla_horizontal cargando:" + String.valueOf(Globals.opt_montar_pantalla_horizontal));

        //Leemos el antiguo valor para cargar el siguiente.
        Functions.mathIntegerFromString(pref.getString("ConectedToTpv","0"),0);
        // Reads the integer stored as text under ConectedToCloud. It is used only as the default
        // for the boolean versionCloudConnected key. For example, "1" with no boolean key stored
        // gives true, and "0" gives false.
        Integer prefConected = Functions.mathIntegerFromString(pref.getString("ConectedToCloud","0"),0);
        
        // Once savePreferences has written versionCloudConnected, the stored boolean always wins
        // and the ConectedToCloud value no longer matters.
        Boolean optprefConectedToCloud=pref.getBoolean("versionCloudConnected",(prefConected == 0 ? false : true));
        Globals.versionCloudConnected=optprefConectedToCloud;

        Boolean optversiondemo=pref.getBoolean("version_demo",false);
        Globals.versionDemo=optversiondemo;

        Boolean optVirtuaPosConfigured=pref.getBoolean("virtuaPosConfigured",false);
        Globals.virtuaPosConfigured=optVirtuaPosConfigured;

        Globals.optClaveAccesoConfig=pref.getString("prefClaveAcceso","");

        Boolean optCerrarVenta=pref.getBoolean("prefOptCerrarVenta",true);
        Globals.optCerrarVenta=optCerrarVenta;

        Boolean optCerrarVentaMesa=pref.getBoolean("prefOptCerrarVentaMesa",true);
        Globals.optCerrarVentaMesa=optCerrarVentaMesa;

        Boolean optCerrarVentaPayment=pref.getBoolean("prefOptObligaPayment",false);
        Globals.optCerrarVentaPayment=optCerrarVentaPayment;

        Boolean optAddBotonSalones=pref.getBoolean("prefOptAddBotonSalones",true);
        Globals.optAddBotonSalones=optAddBotonSalones;

        Boolean optAddPlu=pref.getBoolean("prefOptAddPlu",true);
        Globals.optAddPlu=optAddPlu;

        Globals.addPluLis=pref.getString("prefAddPluList","");


        Globals.server_LinkUrl = "tpvext/android/v2/link.php";

        // These defaults guarantee iplocal and puerto are non-null before calculateServersUrls
        // runs at the end of this method.
        Globals.iplocal =pref.getString("PrefConIP","192.168.1.1");
        Globals.puerto=pref.getString("PrefConPuerto","78");


        // An empty stored value falls back to "12" here, while savePreferences would have turned
        // an empty value into "18".
        Globals.baseFontSize =pref.getString("preferencias_font_size","12");
        if (baseFontSize.equals("")) {baseFontSize="12";}

        Globals.buttonsFontSize =pref.getString("preferencias_buttons_font_size","12");
        if (buttonsFontSize.equals("")) {buttonsFontSize="12";}
        Globals.PrefConID =pref.getString("PrefConID","");
        // Passing the current field as the default means a missing key keeps the value already in
        // memory.
        Globals.PrefConMail=pref.getString("PrefConMail",Globals.PrefConMail);
        Globals.PrefConPass=pref.getString("PrefConPass",Globals.PrefConPass);

        Globals.PrefConCreateAccount=pref.getBoolean("PrefConCreateAccount",false);
        Globals.veriFactuActive=pref.getBoolean("PrefConVeriFactu",false);
        Globals.veriFactuConfirmed=pref.getBoolean("PrefConVeriFactuConfirmed",false);
        Globals.veriFactuCloudExist =pref.getBoolean("PrefConVeriFactuClodExist",false);
        Globals.veriFactuNif=pref.getString("PrefConNIF", Globals.veriFactuNif);
        Globals.veriFactuName=pref.getString("PrefConVeriFactuName", Globals.veriFactuName);
        Globals.veriFactuLocalName=pref.getString("PrefConVeriFactuLocalName", Globals.veriFactuLocalName);
        Globals.veriFactuAddress=pref.getString("PrefConVeriFactuAddress", Globals.veriFactuAddress);
        Globals.veriFactuLocality=pref.getString("PrefConVeriFactuLocality", Globals.veriFactuLocality);
        Globals.veriFactuZipcode=pref.getString("PrefConVeriFactuZipcode", Globals.veriFactuZipcode);
        Globals.veriFactuPhone=pref.getString("PrefConVeriFactuPhone", Globals.veriFactuPhone);
        Globals.veriFactuExtra01=pref.getString("PrefConVeriFactuExtra01", Globals.veriFactuExtra01);
        Globals.veriFactuExtra02=pref.getString("PrefConVeriFactuExtra02", Globals.veriFactuExtra02);

        Globals.veriFactuLastHash=pref.getString("veriFactuLastHash","");
        Globals.veriFactuLastDoc=pref.getString("veriFactuLastDoc","");
        Globals.veriFactuLastDocDate=pref.getString("veriFactuLastDocDate","");

        // A missing key starts the counter at 1, so on a fresh install the first
        // getVeriFactuDocumentNumber returns "1".
        Globals.veriFactuDocumentNumber=pref.getLong("veriFactuDocumentNumber",1);
        Globals.veriFactuDocumentSerial=pref.getInt("veriFactuDocumentSerial",1);
        // getFormattedYear is evaluated as the default argument even when the key exists. While
        // doing so it may reset noteDocumentNumber to 1. The load on the following line then reads
        // noteDocumentNumber from pref, so the stored value is what remains.
        Globals.veriFactuDocumentYear=pref.getInt("veriFactuDocumentYear",getFormattedYear());

        Globals.noteDocumentNumber =pref.getLong("noteDocumentNumber",1);

        // Runs last so URLs reflect the mode flags, external server fields and IP and port that
        // were all just loaded.
        calculateServersUrls();

        show_current_preferences("Load");

    }

    /**
     * Writes the mode flags, company data and link identifiers to the debug log, labelled with
     * action. The access key appears only as "****", or as empty when none is set.
     */
    public static void show_current_preferences(String action) {

        Log.d(TAG, "PREFERENCES (" + action + "):");
        Log.d(TAG, "PREFERENCES\t\t\t\t :virtuaPosConfigured   " + Globals.virtuaPosConfigured);
        Log.d(TAG, "PREFERENCES\t\t\t\t :versionCloudConnected " + String.valueOf(Globals.versionCloudConnected));
        Log.d(TAG, "PREFERENCES\t\t\t\t :versionDemo\t    " + Globals.versionDemo);
        Log.d(TAG, "PREFERENCES\t\t\t\t :PrefConVeriFactu          " + Globals.veriFactuActive);
        Log.d(TAG, "PREFERENCES\t\t\t\t :PrefConVeriFactuConfirmed " + Globals.veriFactuConfirmed);
        Log.d(TAG, "PREFERENCES\t\t\t\t :veriFactuCloudExist " + Globals.veriFactuCloudExist);
        Log.d(TAG, "PREFERENCES\t\t\t\t :veriFactuNif: " + Globals.veriFactuNif);
        Log.d(TAG, "PREFERENCES\t\t\t\t :veriFactuName: " + Globals.veriFactuName);
        Log.d(TAG, "PREFERENCES\t\t\t\t :veriFactuLocalName: " + Globals.veriFactuLocalName);
        Log.d(TAG, "PREFERENCES\t\t\t\t :veriFactuAddress: " + Globals.veriFactuAddress);
        Log.d(TAG, "PREFERENCES\t\t\t\t :veriFactuLocality: " + Globals.veriFactuLocality);
        Log.d(TAG, "PREFERENCES\t\t\t\t :veriFactuZipcode: " + Globals.veriFactuZipcode);
        Log.d(TAG, "PREFERENCES\t\t\t\t :veriFactuPhone: " + Globals.veriFactuPhone);
        Log.d(TAG, "PREFERENCES\t\t\t\t :veriFactuExtra01: " + Globals.veriFactuExtra01);
        Log.d(TAG, "PREFERENCES\t\t\t\t :veriFactuExtra02: " + Globals.veriFactuExtra02);
        // La clave de acceso no se escribe en el log.
        Log.d(TAG, "PREFERENCES\t\t\t\t :optClaveAccesoConfig\t    " + (Globals.optClaveAccesoConfig == null || Globals.optClaveAccesoConfig.isEmpty() ? "" : "****"));
        Log.d(TAG, "PREFERENCES\t\t\t\t :iplocal\t\t\t        " + Globals.iplocal);
        Log.d(TAG, "PREFERENCES: android_world_id: " + Globals.android_world_id);
        Log.d(TAG, "PREFERENCES: android_idtpv: " + Globals.android_idtpv);
        Log.d(TAG, "PREFERENCES: android_ntpv: " + Globals.android_ntpv);
        Log.d(TAG, "PREFERENCES: android_mochila: " + Globals.android_mochila);
        Log.d(TAG, "PREFERENCES: android_virtuapos_string: " + Globals.android_virtuapos_string);

    }

    /**
     * Pre-increments, so the first call in a process returns 1 and each later call returns one
     * more. The counter is not persisted and restarts from 0 in each process.
     */
    public static int getAndroid_token_id(){

        Globals.android_token_id++;
        return Globals.android_token_id;
    }

    /**
     * Only a reply whose "funcion" is "autoconfig" changes anything. It then sets local IP,
     * external IP and port and saves. Any other function name is ignored, and unparsable text is
     * logged and dropped.
     */
    public static void ProcessWebFunction(SharedPreferences pref, String processFinish){
        JSONObject json;
        try {

            json = new JSONObject(processFinish);
            Log.d(TAG, "ProcessWebFunction = : " + json.length());

            // getString throws JSONException when "funcion" is missing. The catch block then logs
            // the error and nothing is changed.
            String Register_Function=json.getString("funcion");
            if (Register_Function.equals("autoconfig")){
                Log.d(TAG, "REcibido processFinish= : " + processFinish.toString());
                // If a later key is missing, the fields assigned before it keep their new values
                // but savePreferences is skipped. They then live only in memory until the next
                // save.
                Globals.iplocal =json.getString("iplocal");
                Globals.ipexterna =json.getString("ipexterna");
                Globals.puerto =json.getString("puerto");

                savePreferences(pref);
            }
        }catch(JSONException e){
            Log.d(TAG, "ERROR = : ");
            e.printStackTrace();
        }
    }


    /**
     * Applies a device-link reply and returns true only if every JSON access succeeded. Most keys
     * are optional and copied only when present. Several values are passed through
     * EncodeFunctions.decodificar_base64 before being stored, and the whole result is saved at the
     * end.
     */
    public static boolean ProcessWebLink(SharedPreferences pref, String processFinish){
        JSONObject json;
        // La respuesta contiene tokens; solo se escribe su longitud en el log.
        Log.d(TAG, "ProcessWebLink = : " + (processFinish == null ? 0 : processFinish.length()));
        boolean retorno=true;
        try {
            // Malformed text throws JSONException here, and so does a missing idtpv on the next
            // line. The method then returns false without saving, although fields assigned before
            // the failure keep their new values.
            json = new JSONObject(processFinish);
            // Asignamos el idtpv
            Globals.android_idtpv=json.getString("idtpv");
            if (json.has("world_id")) Globals.android_world_id=json.getString("world_id");
            // ntpv arrives encoded and is decoded before it is stored. world_id and
            // android_mochila are stored exactly as received.
            if (json.has("ntpv")) Globals.android_ntpv= EncodeFunctions.decodificar_base64(json.getString("ntpv"));
            if (json.has("android_mochila")) Globals.android_mochila=json.getString("android_mochila");
            if (json.has("expireDate")) Globals.expireDate=json.getString("expireDate");

            // Read with getInt, so a value that cannot be converted to an int throws and the
            // method returns false.
            if (json.has("cur_key_mode")) Globals.cur_key_mode=json.getInt("cur_key_mode");

            //VeriFactu
            GlobalProcess.processJsonVeriFactuObject(json);

            // These VeriFactu keys are applied after GlobalProcess.processJsonVeriFactuObject has
            // been given the same json. The hash, last document and date are decoded, while the
            // serial is taken as an int.
            if (json.has("veriFactuSerial")) Globals.veriFactuDocumentSerial =json.getInt("veriFactuSerial");
            if (json.has("veriFactuLastHash")) Globals.veriFactuLastHash= EncodeFunctions.decodificar_base64(json.getString("veriFactuLastHash"));
            // The server number is read with getInt and then widened to Long. It replaces the
            // local counter, so the next getVeriFactuDocumentNumber returns the server's value.
            if (json.has("veriFactuDocumentNumber")) Globals.veriFactuDocumentNumber=Long.valueOf(json.getInt("veriFactuDocumentNumber"));
            if (json.has("veriFactuLastDoc")) Globals.veriFactuLastDoc= EncodeFunctions.decodificar_base64(json.getString("veriFactuLastDoc"));
            if (json.has("veriFactuLastDocDate")) Globals.veriFactuLastDocDate= EncodeFunctions.decodificar_base64(json.getString("veriFactuLastDocDate"));



            // These three are cleared first, so a reply that lacks the matching keys leaves them
            // empty instead of keeping old values.
            Globals.easyaddstring="";
            Globals.vmenu_string="";
            Globals.android_virtuapos_string="";
            if (json.has("android_virtuapos_string")) Globals.android_virtuapos_string=json.getString("android_virtuapos_string");

            if (json.has("easyaddstring")) Globals.easyaddstring=json.getString("easyaddstring");
            if (json.has("vmenu_string")) Globals.vmenu_string=json.getString("vmenu_string");
            if (json.has("cashless_status")) {
                // "-1" turns cashless on and any other value turns it off. When the key is absent,
                // the current setting is kept.
                if (json.getString("cashless_status").equals("-1")) {Globals.cashless_activo = true;} else { Globals.cashless_activo = false;}
            }
            if (json.has("cashless_key")) {Globals.token_format = EncodeFunctions.decodificar_base64(json.getString("cashless_key"));}
            if (json.has("cashless_fidelier_token")){Globals.token_fidelier = EncodeFunctions.decodificar_base64(json.getString("cashless_fidelier_token"));}
            // Assigned after the raw android_virtuapos_string copy, so when both keys arrive the
            // decoded virtuapos_string value wins.
            if (json.has("virtuapos_string")){Globals.android_virtuapos_string = EncodeFunctions.decodificar_base64(json.getString("virtuapos_string"));}
            // Si llega un token de waylet, lo asignaremos a la variable.
            if (json.has("waylet_token")) {
                Log.d(TAG, "cashless_key = waylet_token: ****");
                Globals.token_waylet = EncodeFunctions.decodificar_base64(json.getString("waylet_token"));
            }
            // Si llega un identificador de punto de venta del comercio de waylet, lo asignaremos a la variable.
            if (json.has("waylet_commerceId")) {
                Log.d(TAG, "cashless_key = waylet_token: " + json.getString("waylet_commerceId"));
                Globals.waylet_commerceId = EncodeFunctions.decodificar_base64(json.getString("waylet_commerceId"));
            }
            // Si llega un indicador de si se trata de un token de producción, lo asignaremos a la variable.
            if (json.has("waylet_token_production")){
                // Only "0" means a non-production token. Any other value, including "1" or "true",
                // sets the flag to true.
                if (json.getString("waylet_token_production").equals("0")){
                    Globals.token_waylet_production=false;
                }else{
                    Globals.token_waylet_production=true;
                }
            }
            // Recomputed after all token keys are applied, so the flag matches the final token
            // even when no token key arrived.
            if (Globals.token_waylet.equals("")){
                Globals.token_waylet_active=false;
            }else{
                Globals.token_waylet_active=true;
            }

            // Each of the three values is stored decoded. Absent keys leave the previous value
            // untouched.
            if (json.has("cgp_merchant_id")) {
                Log.d(TAG, "cgp_merchant_id = cgp_merchant_id: " + json.getString("cgp_merchant_id"));
                Globals.CGP_merchantId = EncodeFunctions.decodificar_base64(json.getString("cgp_merchant_id"));
            }
            if (json.has("cgp_terminal_id")) {
                Log.d(TAG, "cgp_terminal_id = cgp_terminal_id: " + json.getString("cgp_terminal_id"));
                Globals.CGP_terminalId = EncodeFunctions.decodificar_base64(json.getString("cgp_terminal_id"));
            }
            if (json.has("cgp_activation_code")) {
                Log.d(TAG, "cgp_activation_code = cgp_activation_code: ****");
                Globals.CGP_activationCode = EncodeFunctions.decodificar_base64(json.getString("cgp_activation_code"));
            }


            show_current_preferences("ProcessWebLink");

            // Saving persists the new identifiers and counters and also recomputes the server
            // URLs.
            savePreferences(pref);

        }catch(JSONException e){
            Log.d(TAG, "ERROR = montar cosas...: ");
            e.printStackTrace();
            retorno=false;
        }

        return retorno;
    }

    /**
     * Adds device identification fields to the given object in place and returns that same object.
     * A JSONException is printed and the partly filled object is still returned.
     */
    public static JSONObject addDataToSend(JSONObject ticket) {

        //AÑADIR DATOS ADICIONALES DEL ANDROID para localizarlo en el servidor
        try {
            // Integer division turns milliseconds into whole seconds. For example, 1234567 ms
            // becomes 1234.
            long timeStamp_unix_sec = System.currentTimeMillis() / 1000;
            ticket.put("sendtimestamp", timeStamp_unix_sec);
            ticket.put("android_id", Globals.android_id);
            ticket.put("android_version", Build.VERSION.RELEASE);
            ticket.put("android_idtpv", Globals.android_idtpv);
            ticket.put("android_uuid", Globals.android_uuid);
            ticket.put("android_name", Globals.android_name);
            // Sends the public android_tokenid field, not the private counter advanced by
            // getAndroid_token_id.
            ticket.put("android_tokenid", String.valueOf(Globals.android_tokenid));
            ticket.put("android_virtuapos_string", String.valueOf(Globals.android_virtuapos_string));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ticket;
    }

    /**
     * Picks the conversion from the connection mode: AsyncFunctions.charset_utf in cloud mode and
     * AsyncFunctions.charset_iso otherwise. The text is logged before conversion.
     */
    public static String charset_iso_utf(String str_data) {

        if (Globals.versionCloudConnected) {
            Log.d(TAG, "charset_iso_UTF " + str_data);
            str_data = AsyncFunctions.charset_utf(str_data);

        } else {
            Log.d(TAG, "charset_ISO_utf " + str_data);
            str_data = AsyncFunctions.charset_iso(str_data);

        }
        return str_data;
    }

    /**
     * Queues a ticket in json_tickets with its data base64-encoded through
     * Functions.codificar_base64. It returns false only on SQLException. The row stays there until
     * borrar_json_ticket removes it by the same uuid, and get_tickets_pendientes counts it in the
     * meantime.
     */
    public static boolean saveSellToSendInBackground(String uuid, String str_data){

        String json_ticket="INSERT Into json_tickets (uuid,data) VALUES (?,?)";

        try {
            // Values are bound through parameters, so quotes inside uuid or in the encoded text
            // cannot break the statement.
            Tpv.db.execSQL(json_ticket, new Object[]{uuid, Functions.codificar_base64(str_data)});
            return true;
        } catch (SQLException e) {
            Log.e(TAG,"Error al realizar la insercion de ticket");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes every json_tickets row with this uuid. It returns true even when no row matched,
     * because only an SQLException gives false.
     */
    public static boolean borrar_json_ticket(String uuid){
        boolean resultado;
        String borrar_registro = "DELETE FROM json_tickets where uuid =?";
        try {
            Tpv.db.execSQL(borrar_registro, new Object[]{uuid});
            resultado=true;
        } catch (SQLException e) {
            Log.e(TAG,"Error al realizar el borrado de ticket");
            e.printStackTrace();
            resultado=false;
        }
        return resultado;
    }

    /**
     * Formats today's date in the device's default time zone as day-month-year with dashes, each
     * part zero-padded and the year in four digits.
     */
    public static String getFormattedDate() {
        // Obtener la fecha actual
        Date fechaActual = new Date();

        // Formatear la fecha en "dd-MM-yyyy"
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        return formatter.format(fechaActual);
    }

    /**
     * Returns the current four-digit year. As a side effect, it resets noteDocumentNumber to 1
     * whenever that year is greater than veriFactuDocumentYear, and the value 0 on a fresh start
     * always triggers the reset.
     */
    public static int getFormattedYear() {
        // Obtener la fecha actual
        Date fechaActual = new Date();
        // Obtener el año formateado
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy", Locale.getDefault());
        int ano = Integer.valueOf(formatter.format(fechaActual));
        if (ano>Globals.veriFactuDocumentYear){
            Globals.noteDocumentNumber=1L;
        }
        return ano;
    }


    /**
     * The XXX pattern writes the offset with a colon, for example +01:00, or Z when the offset is
     * zero. The result looks like yyyy-MM-ddTHH:mm:ss+01:00.
     */
    public static String getFormattedISODate() {

        // Crear formato de fecha ISO 8601
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault());

        // Establecer la zona horaria local
        TimeZone zonaHorariaLocal = TimeZone.getDefault();
        sdf.setTimeZone(zonaHorariaLocal);

        // Obtener la fecha actual en el formato deseado
        Date currentDate = new Date();
        String formattedDate = sdf.format(currentDate);

        return formattedDate;
    }

    /**
     * Returns the fixed "No es un documento Veri*Factu" text for tickets that are not closed.
     * Otherwise it picks the tax agency's VeriFactu or non-VeriFactu QR validation address,
     * production or pre-production by development, and appends nif, number, date and amount as
     * query values exactly as passed.
     */
    public static String getVerifactuUrl(boolean closed_ticket, boolean verifactu, String nif, String veriFactuDocumentNumber,String finalVeriFactuDate, String totalVeriFactu) {
        String returnValue="No es un documento Veri*Factu";
        if (closed_ticket){
            if (verifactu){
                if (!Globals.development){
                    returnValue="https://www2.agenciatributaria.gob.es/wlpl/TIKE-CONT/ValidarQR?nif="+nif+"&numserie=" + veriFactuDocumentNumber + "&fecha=" + finalVeriFactuDate + "&importe=" + totalVeriFactu;
                }else{
                    returnValue="https://prewww2.aeat.es/wlpl/TIKE-CONT/ValidarQR?nif="+nif+"&numserie=" + veriFactuDocumentNumber + "&fecha=" + finalVeriFactuDate + "&importe=" + totalVeriFactu;
                }
            }else{
                if (!Globals.development){
                    returnValue="https://www2.agenciatributaria.gob.es/wlpl/TIKE-CONT/ValidarQRNoVerifactu?nif="+nif+"&numserie=" + veriFactuDocumentNumber  + "&fecha=" + finalVeriFactuDate + "&importe=" + totalVeriFactu;
                }else{
                    returnValue="https://prewww2.aeat.es/wlpl/TIKE-CONT/ValidarQRNoVerifactu?nif="+nif+"&numserie=" + veriFactuDocumentNumber + "&fecha=" + finalVeriFactuDate + "&importe=" + totalVeriFactu;
                }
            }
        }
        return returnValue;
    }
    /**
     * Returns whole days from today to a yyyy-MM-dd date, comparing midnight to midnight in the
     * default time zone. For example, today gives 0, tomorrow 1 and yesterday -1. Text that cannot
     * be parsed returns -1.
     */
    public static int daysUntil(String fecha) {
        // Definir el formato de la fecha de entrada
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        Log.d(TAG, "Dias hasta:" + fecha);
        try {
            // Convertir la fecha de entrada a un objeto Date
            Date fechaFinal = formato.parse(fecha);
            // Kept as a guard: a null parse result is treated the same way as a parse error.
            if (fechaFinal == null) {
                return -1; // Si la fecha no es válida, retornamos -1
            }

            // Obtener la fecha actual (día sin tiempo)
            Date fechaActual = new Date();
            Calendar calHoy = Calendar.getInstance();
            calHoy.setTime(fechaActual);
            calHoy.set(Calendar.HOUR_OF_DAY, 0);
            calHoy.set(Calendar.MINUTE, 0);
            calHoy.set(Calendar.SECOND, 0);
            calHoy.set(Calendar.MILLISECOND, 0);

            // Establecer la hora de la fecha final a las 0:0:0
            Calendar calFinal = Calendar.getInstance();
            calFinal.setTime(fechaFinal);
            calFinal.set(Calendar.HOUR_OF_DAY, 0);
            calFinal.set(Calendar.MINUTE, 0);
            calFinal.set(Calendar.SECOND, 0);
            calFinal.set(Calendar.MILLISECOND, 0);

            // Calcular la diferencia en milisegundos y convertir a días
            long diferenciaEnMilisegundos = calFinal.getTimeInMillis() - calHoy.getTimeInMillis();
            Log.d(TAG, "Dias hasta:Dias" + TimeUnit.MILLISECONDS.toDays(diferenciaEnMilisegundos));

            // toDays truncates toward zero and the long result is cast to int, so the value is the
            // number of whole days between the two midnights.
            return (int) TimeUnit.MILLISECONDS.toDays(diferenciaEnMilisegundos);
        } catch (ParseException e) {
            Log.d(TAG, "Dias hasta: ERROR");
            e.printStackTrace();
            return -1; // En caso de error, retornamos -1
        }
    }
    /**
     * Current date and time in the device's default time zone, with no offset shown in the text.
     */
    public static String getLocalDateTime() {
        // Obtener la fecha y hora actuales
        Date fechaHoraActual = new Date();

        // Definir el formato para la fecha y hora
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        // Configurar la zona horaria local
        TimeZone zonaHorariaLocal = TimeZone.getDefault();
        sdf.setTimeZone(zonaHorariaLocal);

        // Retornar la fecha y hora local formateada
        return sdf.format(fechaHoraActual);
    }
    /**
     * Same text layout as getLocalDateTime but in UTC, so the two differ by the device's offset.
     */
    public static String getUtcDateTime() {
        // Obtener la fecha y hora actuales
        Date fechaHoraActual = new Date();

        // Definir el formato para la fecha y hora
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        // Configurar la zona horaria UTC
        TimeZone zonaHorariaUtc = TimeZone.getTimeZone("UTC");
        sdf.setTimeZone(zonaHorariaUtc);

        // Retornar la fecha y hora en UTC formateada
        return sdf.format(fechaHoraActual);
    }

    /**
     * Selection lists filled by fillCountries. They stay empty until it has been called.
     */
    public static List<CustomerTaxRegime> customerTypeRegime = new ArrayList<>();
    public static List<CustomerIDType> customerIDTypeES = new ArrayList<>();
    public static List<CustomerIDType> customerIDTypeEU = new ArrayList<>();
    public static List<CustomerIDType> customerIDTypeNoEU = new ArrayList<>();
    public static List<CountryItem> countriesES = new ArrayList<>();
    public static List<CountryItem> countriesEU = new ArrayList<>();
    public static List<CountryItem> countriesNoEU = new ArrayList<>();

    /**
     * Rebuilds the tax-regime, identity-type and country selection lists from fixed entries. Each
     * entry pairs a code with its display text.
     */
    public static void fillCountries() {

        customerTypeRegime.clear();
        // Tax regimes are held as code-plus-label pairs, for example code "01" with its label.
        customerTypeRegime.add(new CustomerTaxRegime("01","Régimen General de IVA/IGIC/IPSI"));
        customerTypeRegime.add(new CustomerTaxRegime("04","Recargo de equivalencia"));

        customerIDTypeES.clear();
        // For Spain, an empty code labels an ordinary invoice and "--" a simplified one.
        customerIDTypeES.add(new CustomerIDType("","Factura"));
        customerIDTypeES.add(new CustomerIDType("--","Factura Simplificada"));

        customerIDTypeEU.clear();
        // The EU list offers the VAT-number type "02" in addition to all the entries of the non-EU
        // list.
        customerIDTypeEU.add(new CustomerIDType("02","NIF IVA"));
        customerIDTypeEU.add(new CustomerIDType("--","Factura Simplificada"));
        customerIDTypeEU.add(new CustomerIDType("03","Pasaporte"));
        customerIDTypeEU.add(new CustomerIDType("04","ID en país de residencia"));
        customerIDTypeEU.add(new CustomerIDType("05","Certificado de residencia"));
        customerIDTypeEU.add(new CustomerIDType("06","Otro documento provatorio"));
        customerIDTypeEU.add(new CustomerIDType("07","No censado"));

        // This list has the same entries as the EU identity list, without the "02" VAT-number
        // option.
        customerIDTypeNoEU.add(new CustomerIDType("--","Factura Simplificada"));
        customerIDTypeNoEU.add(new CustomerIDType("03","Pasaporte"));
        customerIDTypeNoEU.add(new CustomerIDType("04","ID en país de residencia"));
        customerIDTypeNoEU.add(new CustomerIDType("05","Certificado de residencia"));
        customerIDTypeNoEU.add(new CustomerIDType("06","Otro documento provatorio"));
        customerIDTypeNoEU.add(new CustomerIDType("07","No censado"));

        countriesES.clear();
        // Spain is the only entry, with code "ES", which is also a key in validateNifPorPais.
        countriesES.add(new CountryItem("ES", "España"));

        countriesEU.clear();
        // Country codes match the keys of validateNifPorPais, including "EL" for Greece and "XI"
        // for Northern Ireland.
        countriesEU.add(new CountryItem("AT", "Austria (EU)"));
        countriesEU.add(new CountryItem("BE", "Bélgica (EU)"));
        countriesEU.add(new CountryItem("BG", "Bulgaria (EU)"));
        countriesEU.add(new CountryItem("CY", "Chipre (EU)"));
        countriesEU.add(new CountryItem("CZ", "Chequia (EU)"));
        countriesEU.add(new CountryItem("DE", "Alemania (EU)"));
        countriesEU.add(new CountryItem("DK", "Dinamarca (EU)"));
        countriesEU.add(new CountryItem("EE", "Estonia (EU)"));
        countriesEU.add(new CountryItem("EL", "Grecia (EU)"));
        countriesEU.add(new CountryItem("FI", "Finlandia (EU)"));
        countriesEU.add(new CountryItem("FR", "Francia (EU)"));
        countriesEU.add(new CountryItem("HR", "Croacia (EU)"));
        countriesEU.add(new CountryItem("HU", "Hungría (EU)"));
        countriesEU.add(new CountryItem("IE", "Irlanda (EU)"));
        countriesEU.add(new CountryItem("IT", "Italia (EU)"));
        countriesEU.add(new CountryItem("LT", "Lituania (EU)"));
        countriesEU.add(new CountryItem("LU", "Luxemburgo (EU)"));
        countriesEU.add(new CountryItem("LV", "Letonia (EU)"));
        countriesEU.add(new CountryItem("MT", "Malta (EU)"));
        countriesEU.add(new CountryItem("NL", "Países Bajos (EU)"));
        countriesEU.add(new CountryItem("PL", "Polonia (EU)"));
        countriesEU.add(new CountryItem("PT", "Portugal (EU)"));
        countriesEU.add(new CountryItem("RO", "Rumania (EU)"));
        countriesEU.add(new CountryItem("SE", "Suecia (EU)"));
        countriesEU.add(new CountryItem("SI", "Eslovenia (EU)"));
        countriesEU.add(new CountryItem("SK", "Eslovaquia (EU)"));
        countriesEU.add(new CountryItem("XI", "Irlanda del Norte (EU)"));

        countriesNoEU.clear();
        // These are two-letter codes with Spanish names, in the order of those names.
        countriesNoEU.add(new CountryItem("AF", "Afganistán (No EU)"));
        countriesNoEU.add(new CountryItem("AX", "Åland (No EU)"));
        countriesNoEU.add(new CountryItem("AL", "Albania (No EU)"));
        countriesNoEU.add(new CountryItem("AD", "Andorra (No EU)"));
        countriesNoEU.add(new CountryItem("AO", "Angola (No EU)"));
        countriesNoEU.add(new CountryItem("AI", "Anguila (No EU)"));
        countriesNoEU.add(new CountryItem("AQ", "Antártida (No EU)"));
        countriesNoEU.add(new CountryItem("AG", "Antigua y Barbuda (No EU)"));
        countriesNoEU.add(new CountryItem("SA", "Arabia Saudita (No EU)"));
        countriesNoEU.add(new CountryItem("DZ", "Argelia (No EU)"));
        countriesNoEU.add(new CountryItem("AR", "Argentina (No EU)"));
        countriesNoEU.add(new CountryItem("AM", "Armenia (No EU)"));
        countriesNoEU.add(new CountryItem("AW", "Aruba (No EU)"));
        countriesNoEU.add(new CountryItem("AU", "Australia (No EU)"));
        countriesNoEU.add(new CountryItem("AZ", "Azerbaiyán (No EU)"));
        countriesNoEU.add(new CountryItem("BS", "Bahamas (No EU)"));
        countriesNoEU.add(new CountryItem("BD", "Bangladés (No EU)"));
        countriesNoEU.add(new CountryItem("BB", "Barbados (No EU)"));
        countriesNoEU.add(new CountryItem("BH", "Baréin (No EU)"));
        countriesNoEU.add(new CountryItem("BZ", "Belice (No EU)"));
        countriesNoEU.add(new CountryItem("BJ", "Benín (No EU)"));
        countriesNoEU.add(new CountryItem("BM", "Bermudas (No EU)"));
        countriesNoEU.add(new CountryItem("BY", "Bielorrusia (No EU)"));
        countriesNoEU.add(new CountryItem("BO", "Bolivia (No EU)"));
        countriesNoEU.add(new CountryItem("BQ", "Bonaire (No EU)"));
        countriesNoEU.add(new CountryItem("BA", "Bosnia y Herzegovina (No EU)"));
        countriesNoEU.add(new CountryItem("BW", "Botsuana (No EU)"));
        countriesNoEU.add(new CountryItem("BR", "Brasil (No EU)"));
        countriesNoEU.add(new CountryItem("BN", "Brunéi (No EU)"));
        countriesNoEU.add(new CountryItem("BF", "Burkina Faso (No EU)"));
        countriesNoEU.add(new CountryItem("BI", "Burundi (No EU)"));
        countriesNoEU.add(new CountryItem("BT", "Bután (No EU)"));
        countriesNoEU.add(new CountryItem("CV", "Cabo Verde (No EU)"));
        countriesNoEU.add(new CountryItem("KH", "Camboya (No EU)"));
        countriesNoEU.add(new CountryItem("CM", "Camerún (No EU)"));
        countriesNoEU.add(new CountryItem("CA", "Canadá (No EU)"));
        countriesNoEU.add(new CountryItem("QA", "Catar (No EU)"));
        countriesNoEU.add(new CountryItem("TD", "Chad (No EU)"));
        countriesNoEU.add(new CountryItem("CL", "Chile (No EU)"));
        countriesNoEU.add(new CountryItem("CN", "China (No EU)"));
        countriesNoEU.add(new CountryItem("CO", "Colombia (No EU)"));
        countriesNoEU.add(new CountryItem("KM", "Comoras (No EU)"));
        countriesNoEU.add(new CountryItem("KP", "Corea del Norte (No EU)"));
        countriesNoEU.add(new CountryItem("KR", "Corea del Sur (No EU)"));
        countriesNoEU.add(new CountryItem("CI", "Costa de Marfil (No EU)"));
        countriesNoEU.add(new CountryItem("CR", "Costa Rica (No EU)"));
        countriesNoEU.add(new CountryItem("CU", "Cuba (No EU)"));
        countriesNoEU.add(new CountryItem("CW", "Curazao (No EU)"));
        countriesNoEU.add(new CountryItem("DM", "Dominica (No EU)"));
        countriesNoEU.add(new CountryItem("EC", "Ecuador (No EU)"));
        countriesNoEU.add(new CountryItem("EG", "Egipto (No EU)"));
        countriesNoEU.add(new CountryItem("SV", "El Salvador (No EU)"));
        countriesNoEU.add(new CountryItem("AE", "Emiratos Árabes Unidos (No EU)"));
        countriesNoEU.add(new CountryItem("ER", "Eritrea (No EU)"));
        countriesNoEU.add(new CountryItem("US", "Estados Unidos (No EU)"));
        countriesNoEU.add(new CountryItem("ET", "Etiopía (No EU)"));
        countriesNoEU.add(new CountryItem("PH", "Filipinas (No EU)"));
        countriesNoEU.add(new CountryItem("FJ", "Fiyi (No EU)"));
        countriesNoEU.add(new CountryItem("GA", "Gabón (No EU)"));
        countriesNoEU.add(new CountryItem("GM", "Gambia (No EU)"));
        countriesNoEU.add(new CountryItem("GE", "Georgia (No EU)"));
        countriesNoEU.add(new CountryItem("GH", "Ghana (No EU)"));
        countriesNoEU.add(new CountryItem("GI", "Gibraltar (No EU)"));
        countriesNoEU.add(new CountryItem("GD", "Granada (No EU)"));
        countriesNoEU.add(new CountryItem("GL", "Groenlandia (No EU)"));
        countriesNoEU.add(new CountryItem("GP", "Guadalupe (No EU)"));
        countriesNoEU.add(new CountryItem("GU", "Guam (No EU)"));
        countriesNoEU.add(new CountryItem("GT", "Guatemala (No EU)"));
        countriesNoEU.add(new CountryItem("GF", "Guayana Francesa (No EU)"));
        countriesNoEU.add(new CountryItem("GG", "Guernsey (No EU)"));
        countriesNoEU.add(new CountryItem("GN", "Guinea (No EU)"));
        countriesNoEU.add(new CountryItem("GW", "Guinea-Bisáu (No EU)"));
        countriesNoEU.add(new CountryItem("GQ", "Guinea Ecuatorial (No EU)"));
        countriesNoEU.add(new CountryItem("GY", "Guyana (No EU)"));
        countriesNoEU.add(new CountryItem("HT", "Haití (No EU)"));
        countriesNoEU.add(new CountryItem("HN", "Honduras (No EU)"));
        countriesNoEU.add(new CountryItem("HK", "Hong Kong (No EU)"));
        countriesNoEU.add(new CountryItem("IN", "India (No EU)"));
        countriesNoEU.add(new CountryItem("ID", "Indonesia (No EU)"));
        countriesNoEU.add(new CountryItem("IQ", "Irak (No EU)"));
        countriesNoEU.add(new CountryItem("IR", "Irán (No EU)"));
        countriesNoEU.add(new CountryItem("BV", "Isla Bouvet (No EU)"));
        countriesNoEU.add(new CountryItem("IM", "Isla de Man (No EU)"));
        countriesNoEU.add(new CountryItem("CX", "Isla de Navidad (No EU)"));
        countriesNoEU.add(new CountryItem("IS", "Islandia (No EU)"));
        countriesNoEU.add(new CountryItem("KY", "Islas Caimán (No EU)"));
        countriesNoEU.add(new CountryItem("CC", "Islas Cocos (No EU)"));
        countriesNoEU.add(new CountryItem("CK", "Islas Cook (No EU)"));
        countriesNoEU.add(new CountryItem("FO", "Islas Feroe (No EU)"));
        countriesNoEU.add(new CountryItem("GS", "Islas Georgias del Sur y Sandwich del Sur (No EU)"));
        countriesNoEU.add(new CountryItem("HM", "Islas Heard y McDonald (No EU)"));
        countriesNoEU.add(new CountryItem("FK", "Islas Malvinas (No EU)"));
        countriesNoEU.add(new CountryItem("MP", "Islas Marianas del Norte (No EU)"));
        countriesNoEU.add(new CountryItem("MH", "Islas Marshall (No EU)"));
        countriesNoEU.add(new CountryItem("PN", "Islas Pitcairn (No EU)"));
        countriesNoEU.add(new CountryItem("SB", "Islas Salomón (No EU)"));
        countriesNoEU.add(new CountryItem("TC", "Islas Turcas y Caicos (No EU)"));
        countriesNoEU.add(new CountryItem("UM", "Islas ultramarinas de Estados Unidos (No EU)"));
        countriesNoEU.add(new CountryItem("VG", "Islas Vírgenes Británicas (No EU)"));
        countriesNoEU.add(new CountryItem("VI", "Islas Vírgenes de los Estados Unidos (No EU)"));
        countriesNoEU.add(new CountryItem("IL", "Israel (No EU)"));
        countriesNoEU.add(new CountryItem("JM", "Jamaica (No EU)"));
        countriesNoEU.add(new CountryItem("JP", "Japón (No EU)"));
        countriesNoEU.add(new CountryItem("JE", "Jersey (No EU)"));
        countriesNoEU.add(new CountryItem("JO", "Jordania (No EU)"));
        countriesNoEU.add(new CountryItem("KZ", "Kazajistán (No EU)"));
        countriesNoEU.add(new CountryItem("KE", "Kenia (No EU)"));
        countriesNoEU.add(new CountryItem("KG", "Kirguistán (No EU)"));
        countriesNoEU.add(new CountryItem("KI", "Kiribati (No EU)"));
        countriesNoEU.add(new CountryItem("KW", "Kuwait (No EU)"));
        countriesNoEU.add(new CountryItem("LA", "Laos (No EU)"));
        countriesNoEU.add(new CountryItem("LS", "Lesoto (No EU)"));
        countriesNoEU.add(new CountryItem("LB", "Líbano (No EU)"));
        countriesNoEU.add(new CountryItem("LR", "Liberia (No EU)"));
        countriesNoEU.add(new CountryItem("LY", "Libia (No EU)"));
        countriesNoEU.add(new CountryItem("LI", "Liechtenstein (No EU)"));
        countriesNoEU.add(new CountryItem("MO", "Macao (No EU)"));
        countriesNoEU.add(new CountryItem("MK", "Macedonia (No EU)"));
        countriesNoEU.add(new CountryItem("MG", "Madagascar (No EU)"));
        countriesNoEU.add(new CountryItem("MY", "Malasia (No EU)"));
        countriesNoEU.add(new CountryItem("MW", "Malaui (No EU)"));
        countriesNoEU.add(new CountryItem("MV", "Maldivas (No EU)"));
        countriesNoEU.add(new CountryItem("ML", "Malí (No EU)"));
        countriesNoEU.add(new CountryItem("MA", "Marruecos (No EU)"));
        countriesNoEU.add(new CountryItem("MQ", "Martinica (No EU)"));
        countriesNoEU.add(new CountryItem("MU", "Mauricio (No EU)"));
        countriesNoEU.add(new CountryItem("MR", "Mauritania (No EU)"));
        countriesNoEU.add(new CountryItem("YT", "Mayotte (No EU)"));
        countriesNoEU.add(new CountryItem("MX", "México (No EU)"));
        countriesNoEU.add(new CountryItem("FM", "Micronesia (No EU)"));
        countriesNoEU.add(new CountryItem("MD", "Moldavia (No EU)"));
        countriesNoEU.add(new CountryItem("MC", "Mónaco (No EU)"));
        countriesNoEU.add(new CountryItem("MN", "Mongolia (No EU)"));
        countriesNoEU.add(new CountryItem("ME", "Montenegro (No EU)"));
        countriesNoEU.add(new CountryItem("MS", "Montserrat (No EU)"));
        countriesNoEU.add(new CountryItem("MZ", "Mozambique (No EU)"));
        countriesNoEU.add(new CountryItem("MM", "Myanmar (No EU)"));
        countriesNoEU.add(new CountryItem("NA", "Namibia (No EU)"));
        countriesNoEU.add(new CountryItem("NR", "Nauru (No EU)"));
        countriesNoEU.add(new CountryItem("NP", "Nepal (No EU)"));
        countriesNoEU.add(new CountryItem("NI", "Nicaragua (No EU)"));
        countriesNoEU.add(new CountryItem("NE", "Níger (No EU)"));
        countriesNoEU.add(new CountryItem("NG", "Nigeria (No EU)"));
        countriesNoEU.add(new CountryItem("NU", "Niue (No EU)"));
        countriesNoEU.add(new CountryItem("NF", "Norfolk (No EU)"));
        countriesNoEU.add(new CountryItem("NO", "Noruega (No EU)"));
        countriesNoEU.add(new CountryItem("NC", "Nueva Caledonia (No EU)"));
        countriesNoEU.add(new CountryItem("NZ", "Nueva Zelanda (No EU)"));
        countriesNoEU.add(new CountryItem("OM", "Omán (No EU)"));
        countriesNoEU.add(new CountryItem("PK", "Pakistán (No EU)"));
        countriesNoEU.add(new CountryItem("PW", "Palaos (No EU)"));
        countriesNoEU.add(new CountryItem("PS", "Palestina (No EU)"));
        countriesNoEU.add(new CountryItem("PA", "Panamá (No EU)"));
        countriesNoEU.add(new CountryItem("PG", "Papúa Nueva Guinea (No EU)"));
        countriesNoEU.add(new CountryItem("PY", "Paraguay (No EU)"));
        countriesNoEU.add(new CountryItem("PE", "Perú (No EU)"));
        countriesNoEU.add(new CountryItem("PF", "Polinesia Francesa (No EU)"));
        countriesNoEU.add(new CountryItem("PR", "Puerto Rico (No EU)"));
        // GB sits in the non-EU list but still has a pattern in validateNifPorPais, so its numbers
        // can be checked.
        countriesNoEU.add(new CountryItem("GB", "Reino Unido (No EU)"));
        countriesNoEU.add(new CountryItem("EH", "República Árabe Saharaui Democrática (No EU)"));
        countriesNoEU.add(new CountryItem("CF", "República Centroafricana (No EU)"));
        countriesNoEU.add(new CountryItem("CG", "República del Congo (No EU)"));
        countriesNoEU.add(new CountryItem("CD", "República Democrática del Congo (No EU)"));
        countriesNoEU.add(new CountryItem("DO", "República Dominicana (No EU)"));
        countriesNoEU.add(new CountryItem("RE", "Reunión (No EU)"));
        countriesNoEU.add(new CountryItem("RW", "Ruanda (No EU)"));
        countriesNoEU.add(new CountryItem("RU", "Rusia (No EU)"));
        countriesNoEU.add(new CountryItem("WS", "Samoa (No EU)"));
        countriesNoEU.add(new CountryItem("AS", "Samoa Americana (No EU)"));
        countriesNoEU.add(new CountryItem("BL", "San Bartolomé (No EU)"));
        countriesNoEU.add(new CountryItem("KN", "San Cristóbal y Nieves (No EU)"));
        countriesNoEU.add(new CountryItem("SM", "San Marino (No EU)"));
        countriesNoEU.add(new CountryItem("MF", "San Martín (No EU)"));
        countriesNoEU.add(new CountryItem("PM", "San Pedro y Miquelón (No EU)"));
        countriesNoEU.add(new CountryItem("VC", "San Vicente y las Granadinas (No EU)"));
        countriesNoEU.add(new CountryItem("SH", "Santa Elena (No EU)"));
        countriesNoEU.add(new CountryItem("LC", "Santa Lucía (No EU)"));
        countriesNoEU.add(new CountryItem("ST", "Santo Tomé y Príncipe (No EU)"));
        countriesNoEU.add(new CountryItem("SN", "Senegal (No EU)"));
        countriesNoEU.add(new CountryItem("RS", "Serbia (No EU)"));
        countriesNoEU.add(new CountryItem("SC", "Seychelles (No EU)"));
        countriesNoEU.add(new CountryItem("SL", "Sierra Leona (No EU)"));
        countriesNoEU.add(new CountryItem("SG", "Singapur (No EU)"));
        countriesNoEU.add(new CountryItem("SX", "Sint Maarten (No EU)"));
        countriesNoEU.add(new CountryItem("SY", "Siria (No EU)"));
        countriesNoEU.add(new CountryItem("SO", "Somalia (No EU)"));
        countriesNoEU.add(new CountryItem("LK", "Sri Lanka (No EU)"));
        countriesNoEU.add(new CountryItem("SZ", "Suazilandia (No EU)"));
        countriesNoEU.add(new CountryItem("ZA", "Sudáfrica (No EU)"));
        countriesNoEU.add(new CountryItem("SD", "Sudán (No EU)"));
        countriesNoEU.add(new CountryItem("SS", "Sudán del Sur (No EU)"));
        countriesNoEU.add(new CountryItem("CH", "Suiza (No EU)"));
        countriesNoEU.add(new CountryItem("SR", "Surinam (No EU)"));
        countriesNoEU.add(new CountryItem("SJ", "Svalbard y Jan Mayen (No EU)"));
        countriesNoEU.add(new CountryItem("TH", "Tailandia (No EU)"));
        countriesNoEU.add(new CountryItem("TW", "Taiwán (No EU)"));
        countriesNoEU.add(new CountryItem("TZ", "Tanzania (No EU)"));
        countriesNoEU.add(new CountryItem("TJ", "Tayikistán (No EU)"));
        countriesNoEU.add(new CountryItem("IO", "Territorio Británico del Océano Índico (No EU)"));
        countriesNoEU.add(new CountryItem("TF", "Tierras Australes y Antárticas Francesas (No EU)"));
        countriesNoEU.add(new CountryItem("TL", "Timor Oriental (No EU)"));
        countriesNoEU.add(new CountryItem("TG", "Togo (No EU)"));
        countriesNoEU.add(new CountryItem("TK", "Tokelau (No EU)"));
        countriesNoEU.add(new CountryItem("TO", "Tonga (No EU)"));
        countriesNoEU.add(new CountryItem("TT", "Trinidad y Tobago (No EU)"));
        countriesNoEU.add(new CountryItem("TN", "Túnez (No EU)"));
        countriesNoEU.add(new CountryItem("TM", "Turkmenistán (No EU)"));
        countriesNoEU.add(new CountryItem("TR", "Turquía (No EU)"));
        countriesNoEU.add(new CountryItem("TV", "Tuvalu (No EU)"));
        countriesNoEU.add(new CountryItem("UA", "Ucrania (No EU)"));
        countriesNoEU.add(new CountryItem("UG", "Uganda (No EU)"));
        countriesNoEU.add(new CountryItem("UY", "Uruguay (No EU)"));
        countriesNoEU.add(new CountryItem("UZ", "Uzbekistán (No EU)"));
        countriesNoEU.add(new CountryItem("VU", "Vanuatu (No EU)"));
        countriesNoEU.add(new CountryItem("VA", "Vaticano (No EU)"));
        countriesNoEU.add(new CountryItem("VE", "Venezuela (No EU)"));
        countriesNoEU.add(new CountryItem("VN", "Vietnam (No EU)"));
        countriesNoEU.add(new CountryItem("WF", "Wallis y Futuna (No EU)"));
        countriesNoEU.add(new CountryItem("YE", "Yemen (No EU)"));
        countriesNoEU.add(new CountryItem("DJ", "Yibuti (No EU)"));
        countriesNoEU.add(new CountryItem("ZM", "Zambia (No EU)"));
        countriesNoEU.add(new CountryItem("ZW", "Zimbabue (No EU)"));

    }
    // Verificador de NIF por país.
    public static boolean validateNifPorPais(String pais, String nif) {
        // Validar que el NIF no es null
        if (nif == null || pais == null) {
            // A null country or number is rejected before any normalisation is attempted.
            return false;
        }

        // Normalizar el NIF
        nif = nif.toUpperCase().trim();

        // Definir patrones de validación para cada país
        Map<String, Pattern> patrones = new HashMap<>();
        // The pattern table is rebuilt on every call. The number is upper-cased and trimmed, but
        // the country is only upper-cased, so " ES" finds no pattern and returns false. Any
        // country without an entry also gives false; for example ("it", "12345678901") matches
        // IT's 11 digits and gives true.
        patrones.put("DE", Pattern.compile("^\\d{9}$")); // Alemania
        patrones.put("AT", Pattern.compile("^[A-Z0-9]{9}$")); // Austria
        patrones.put("BE", Pattern.compile("^\\d{10}$")); // Bélgica
        patrones.put("CY", Pattern.compile("^[A-Z0-9]{9}$")); // Chipre
        patrones.put("CZ", Pattern.compile("^\\d{8,10}$")); // Chequia
        patrones.put("DK", Pattern.compile("^\\d{8}$")); // Dinamarca
        patrones.put("SK", Pattern.compile("^\\d{10}$")); // Eslovaquia
        patrones.put("SI", Pattern.compile("^\\d{8}$")); // Eslovenia
        patrones.put("EE", Pattern.compile("^\\d{9}$")); // Estonia
        // Requires a letter, seven digits and a final letter or digit. For example, "B1234567A"
        // matches, while a personal DNI such as "12345678Z" starts with a digit and fails here;
        // esDniValido checks that form.
        patrones.put("ES", Pattern.compile("^[A-Z]\\d{7}[A-Z0-9]$")); // España
        patrones.put("FI", Pattern.compile("^\\d{8}$")); // Finlandia
        patrones.put("FR", Pattern.compile("^[A-Z0-9]{11}$")); // Francia
        patrones.put("EL", Pattern.compile("^\\d{9}$")); // Grecia
        // GB and XI accept 5, 9 or 12 letters or digits. "ABC12" therefore passes, and 10
        // characters fail.
        patrones.put("GB", Pattern.compile("^[A-Z0-9]{5}$|^[A-Z0-9]{9}$|^[A-Z0-9]{12}$")); // Reino Unido
        patrones.put("XI", Pattern.compile("^[A-Z0-9]{5}$|^[A-Z0-9]{9}$|^[A-Z0-9]{12}$")); // Irlanda del norte
        patrones.put("NL", Pattern.compile("^[A-Z0-9]{12}$")); // Países Bajos
        patrones.put("HU", Pattern.compile("^\\d{8}$")); // Hungría
        patrones.put("IT", Pattern.compile("^\\d{11}$")); // Italia
        patrones.put("IE", Pattern.compile("^[A-Z0-9]{8,9}$")); // Irlanda
        patrones.put("LV", Pattern.compile("^\\d{11}$")); // Letonia
        patrones.put("LT", Pattern.compile("^\\d{9}$|^\\d{12}$")); // Lituania
        patrones.put("LU", Pattern.compile("^\\d{8}$")); // Luxemburgo
        patrones.put("MT", Pattern.compile("^\\d{8}$")); // Malta
        patrones.put("PL", Pattern.compile("^\\d{10}$")); // Polonia
        patrones.put("PT", Pattern.compile("^\\d{9}$")); // Portugal
        patrones.put("SE", Pattern.compile("^\\d{12}$")); // Suecia
        patrones.put("BG", Pattern.compile("^\\d{9}$|^\\d{10}$")); // Bulgaria
        // RO requires 2 to 10 digits with no leading zero. "12" passes and "0123" fails.
        patrones.put("RO", Pattern.compile("^[1-9]\\d{1,9}$")); // Rumania

        // Obtener el patrón correspondiente al país
        Pattern patron = patrones.get(pais.toUpperCase());

        // Verificar si se encontró un patrón y si el NIF coincide
        return patron != null && patron.matcher(nif).matches();
    }

    /**
     * Accepts exactly eight digits followed by the check letter. The letter is taken from a
     * 23-letter sequence at position number mod 23. For example, 12345678 mod 23 is 14, which
     * selects Z, so "12345678Z" passes and "12345678A" fails.
     */
    public static boolean esDniValido(String dni) {
        // Verificar que el DNI no sea nulo y tenga exactamente 9 caracteres
        if (dni == null || dni.length() != 9) {
            return false;
        }

        // Separar el número (8 dígitos) y la letra (último carácter)
        String numeros = dni.substring(0, 8);
        // Upper-casing the last character makes "12345678z" as valid as "12345678Z".
        char letra = Character.toUpperCase(dni.charAt(8));

        // Verificar que los 8 primeros caracteres sean números
        if (!numeros.matches("\\d{8}")) {
            return false;
        }

        // Calcular la letra correspondiente al número de DNI
        String letras = "TRWAGMYFPDXBNJZSQVHLCKE"; // Secuencia de letras del DNI
        // numeros has already matched eight digits, so parseInt cannot fail, and the result is at
        // most 99999999, within int range.
        int resto = Integer.parseInt(numeros) % 23;
        char letraCalculada = letras.charAt(resto);

        // Comparar la letra ingresada con la calculada
        return letra == letraCalculada;
    }

}
