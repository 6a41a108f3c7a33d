/*
 * Holds the client's shared state as static fields, together with the helpers that read and change
 * it. loadPreferences fills the fields from SharedPreferences and migrates stored printing choices
 * along the way. savePreferences writes a subset of the fields back. Both methods end by calling
 * calculateServersUrls, which derives serverUrl and every endpoint path from the cloud or local
 * connection settings. Link and license replies from the server pass through ProcessWebLink and
 * processJsonLicenseObject into these same fields. Queued sales live as base64 JSON rows in the
 * json_tickets table, and the remaining methods are text, date, license-date and tax-ID utilities
 * plus single-slot listener registries.
 */
package pos.bralato;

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
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.app.R;

import belriNix.DateFormats;
import belriNix.EncodeFunctions;
import belriNix.MathFunctions;

import functions.Functions;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.licensing.AutonoposLicensePolicy;
import pos.bralato.tablelayout.CloudTableLayoutManager;
import pos.bralato.virtuapos.DBTpv;
import pos.bralato.virtuapos.SoftposAppLoader;

public class Globals {
	public static final int RC_DOJO_INIT=5009;
	public static final int RC_DOJO_SALE=5010;
	public static final int RC_DOJO_LAST_TRANSACTION=5011;
	public static final String LAST_CLOSED_DOCUMENT_TYPE_TICKET="ticket";
	public static final String LAST_CLOSED_DOCUMENT_TYPE_ALBARAN="albaran";
	/**
	 * Keys stored inside a queued sale's JSON to track its local send state.
	 * removeBackgroundTicketLocalKeys strips all five BACKGROUND_TICKET_* keys, and
	 * prepareSellForStatusCheck sets three of them.
	 */
	public static final String BACKGROUND_TICKET_SKIP_REPRINT_KEY="_local_web_qr_printed";
	public static final String BACKGROUND_TICKET_CHECK_STATUS_BEFORE_SEND_KEY="_local_check_sell_status_before_send";
	public static final String BACKGROUND_TICKET_CHECK_STATUS_COUNT_KEY="_local_check_sell_status_count";
	public static final String BACKGROUND_TICKET_LAST_SEND_ERROR_KEY="_local_last_send_error";
	public static final String BACKGROUND_TICKET_LAST_STATUS_KEY="_local_last_sell_status";
	/**
	 * These IMPROUTER_* keys are not among the keys that removeBackgroundTicketLocalKeys strips,
	 * so they stay in any JSON object that carries them.
	 */
	public static final String IMPROUTER_LOCAL_DOCUMENT_PRINTED_KEY="improuter_local_document_printed";
	public static final String IMPROUTER_SKIP_SERVER_PRINT_KEY="improuter_skip_server_print";
	public static final String IMPROUTER_LOCAL_DOCUMENT_TYPE_KEY="improuter_local_document_type";
	public static final String IMPROUTER_LOCAL_DOCUMENT_TYPE_SALE="sale";
	public static final String IMPROUTER_LOCAL_DOCUMENT_TYPE_PROFORMA="proforma";
	/**
	 * Upper bound for preferencesTicketCopies. loadPreferences clamps the stored value into the
	 * range 1..MAX_TICKET_COPIES.
	 */
	public static final int MAX_TICKET_COPIES=5;
	public static final int BACKGROUND_TICKET_MAX_STATUS_CHECKS=3;
	/**
	 * Button-panel grid sizes. savePreferences stores each one as a string, and loadPreferences
	 * parses it back through Functions.mathIntegerFromString with fallback 4, or 0 for the two
	 * family ids.
	 */
	public static int botoneraSalonsCols=4;
	public static int botoneraSalonsRows=4;
	public static int botoneraWaitersCols=4;
	public static int botoneraWaitersRows=4;
	public static int botoneraTYCCols=4;
	public static int botoneraTYCRows=4;
	public static int botoneraFunctionsCols=4;
	public static int botoneraFunctionsRows=4;
	public static int botoneraAdditivesCols=4;
	public static int botoneraAdditivesRows=4;
	public static int botoneraAdditivesObligedCols=4;
	public static int botoneraAdditivesObligedRows=4;
	public static int botoneraItemsCols=4;
	public static int botoneraItemsRows=4;
	public static int botoneraItemsStartFamilyId=0;
	public static int tableQuickActionsFamilyId=0;
	public static DBTpv clsdbtpv =null;
	public static String iplocal;
	public static String ipexterna;
	public static String puerto;
	public static boolean ping_ok;
	public static enm_Proceso_Po_Data Operacion_Pos_Data;
	public static boolean Opt_Iniciar_Botoneras_Articulos_Despues_de_Venta;
	public static Integer Opt_Maximo_Numero_mesa;
	public static Boolean showAditivePriceInGrid=false;
	/**
	 * Evaluated once during class initialisation. savePreferences and loadPreferences set it true
	 * again whenever isAutonoposDojoBuild() reports true, so a stored false cannot switch it off
	 * in that case.
	 */
	public static Boolean dojoPaymentActive=isAutonoposDojoBuild();
	public static Boolean dojoPaymentInitialized=false;
	public static String dojoLastTransactionId="";
	public static Boolean development=false;
	public static Boolean development_show_asyncget=false;
	public static Boolean development_show_asyncpost=false;
	public static Boolean ScreenGetNumberShowing= false;
	public static Boolean cloudSelectionActive= true;
	public static boolean showRegisterProductsButton=false;
	/**
	 * Filled by loadPreferences and processJsonCableConfiguration. getCableUrl picks the websocket
	 * URL first, then the plain cable URL, then DEFAULT_CABLE_WEB_SOCKET_URL.
	 */
	public static String cableChannel="";
	public static String cableUrl="";
	public static String cableWebSocketUrl="";
	private static final String DEFAULT_CABLE_WEB_SOCKET_URL="wss://realtime.example/cable";
	public static JSONObject lastJsonSendError = null;
	/**
	 * License expiry text and mode, written by applyJsonLicenseFields and persisted by
	 * savePreferences and persistLicenseSnapshot. A change to either one makes
	 * processJsonLicenseObject notify the registered LicenseInfoListener.
	 */
	public static String expireDate="";
	public static Integer cur_key_mode=0;
	public static JSONObject Url_Data = null;
	public static String Url_Funcion = "";
	public static double tam_titulo_horizontal=1;
	public static String nombre_editado = "";
	public static double tam_titulo_vertical=2.0;
	public static JSONArray Json_mesas_salon;
	public static boolean visorFunctionBlocked=false;
	//preferences
	public static String preferencesHowToPrint=defaultHowToPrint();
	public static boolean preferencesGroupSaleDocument=true;
	public static String preferencesWhereToPrint=defaultWhereToPrint();
	/**
	 * loadPreferences keeps this within 1..MAX_TICKET_COPIES, and savePreferences writes it as a
	 * string.
	 */
	public static int preferencesTicketCopies=1;
	public static boolean optPrintCommands=false;
	public static boolean optImpRouterSendCashDrawer=false;
	public static boolean optImpRouterSplitCommandBlocks=false;
	public static String preferencesQrReader="1";
	public static String preferencesCashlessManager="1";
	public static String preferencesCashlessNfcManager="1";
	public static String preferencesCashlessInsufficientBalanceMode="2";
	public static boolean cashlessUseQr=true;
	public static boolean cashlessUseNfc=false;
	public static boolean allowSendDocumentsByMail=true;
	public static boolean isConnectedToWebCloud=false;
	//customers
	public static List<CustomerTaxRegime> customerTypeRegime=new ArrayList<>();
	public static List<CustomerIDType> customerIDTypeES=new ArrayList<>();
	public static List<CustomerIDType> customerIDTypeEU=new ArrayList<>();
	public static List<CustomerIDType> customerIDTypeNoEU=new ArrayList<>();
	public static List<CountryItem> countriesES=new ArrayList<>();
	public static List<CountryItem> countriesEU=new ArrayList<>();
	public static List<CountryItem> countriesNoEU=new ArrayList<>();
	private static final String TAG="GLOBALS";
	public static boolean screeCustomerIsLoad=false;
	public static Activity screeCustomerActivity = null;
	public static boolean screenFunctionsIsLoad=false;
	public static boolean screenWaitersIsLoad=false;
	public static boolean pantalla_salones_cargada=false;
	public static boolean ver_grid_articulos_venta_grande=false;
	/**
	 * Single listener slot. It is volatile, so a registration made on one thread is visible to
	 * processJsonLicenseObject on another; that method copies it to a local before posting.
	 */
	private static volatile LicenseInfoListener licenseInfoListener;
	public static JSONObject json_pending_to_print=null;
	public static String versionName="";
	public static double isfeeporcien=0.0085;
	public static boolean optAddBotonSalones=true;
	public static boolean askMenuQuantity=true;
	public static boolean opt_allow_send_partial_table_payments=true;

	// Grid item line controls for the sell grid.
	public static boolean optSellGridItemsUnitPriceShow=true;
	public static boolean optSellGridItemsSubtotalPriceShow=true;
	public static boolean optSellGridItemsFunctionDescontar=false;
	public static boolean optSellGridItemsFunctionAddQuantity=true;
	public static boolean optSellGridItemsFunctionLessQuantity=true;
	public static boolean optSellGridItemsFunctionChangeDescription=true;
	public static boolean optSellGridItemsFunctionAddNote=true;
	public static boolean optSellGridItemsFunctionClaim=true;

	/**
	 * Filled from base64 fields of the link reply in ProcessWebLink and persisted under the
	 * CGP_*_Id and CGP_activation_Code keys.
	 */
	public static String CGP_merchantId="";
	public static String CGP_terminalId="";
	public static String CGP_activationCode="";

	public static boolean cgp_registered=false;
	public static SoftposAppLoader softposAppLoader =null;
	public static String cgp_operation="";
	/**
	 * token_waylet_active is not stored. It is recomputed from whether token_waylet is empty each
	 * time preferences are loaded or saved and each time a link reply is processed.
	 */
	public static String token_fidelier="";
	public static String token_waylet="";
	public static boolean token_waylet_production=false;
	public static boolean token_waylet_active=false;
	public static String url_waylet_development="https://pre.wayletlabs.com/api/integrations";;
	public static String url_waylet_production="https://pro.waylet.es/api/integrations";
	public static String waylet_commerceId="00000";
	public static int waylet_timeout=500;
	public static String token_format="";
	public static Boolean cashless_activo=false;
	/**
	 * Order number handed out by dame_numero_de_pedido, cycling through 1..999. It is saved as a
	 * string and parsed back with Integer.valueOf.
	 */
	public static Integer numero_de_pedido=1;
	public static Boolean db_version_grabar=true;
	public static int db_version=31;
	public static int db_version_funciones=7;
	public static String syncro_version="8";
	public static String serverUrl="";
	public static String direct_server_Url="http://192.168.1.120:3000";
	public static String virtuaposLocalServerUrl="203.0.113.49";
	public static String virtuaposRealServerUrl="https://api.posservice.example";
	public static String externalServerUrl="";
	public static boolean externalServerActive=false;
	public static boolean externalServerActiveHttps=true;
	public static String serverApiSincronizeTpvDataUrl="";
	public static String serverApiSincronizeTpvFunctionsUrl="";
	public static String serverApiSincronizeVeriFactuUrl="";
	public static String serverApiPingTpvData="";
	public static String serverApiValidateNIF="";
	public static String serverApiGetSellData="";
	public static String serverApiGetDemoData="";
	public static String serverApiSetSellData="";
	public static String serverApiSendSellURL="";
	public static String serverApiCheckSellStatusURL="";
	public static String serverApiProcessTpvFunction="";
	public static String serverApiCloudV5PingTpvData="";
	public static String serverApiCloudV5ProcessTpvFunction="";
	public static String serverApiCloudV5TableGet="";
	public static String serverApiCloudV5TablePayloads="";
	public static String serverApiCloudV5TableSnapshot="";
	public static String serverApiCloudV5TableClose="";
	public static String serverApiCloudV5TableCloseIntent="";
	public static String serverApiCloudV5PendingCommands="";
	public static String serverApiCloudV5SaleClose="";
	public static String serverApiCloudDocumentGetDocuments="";
	public static String serverApiCloudDocumentGet="";
	public static String serverApiCloudDocumentCreate="";
	public static String serverApiCloudDocumentSave="";
	public static String serverApiCloudDocumentDelete="";
	public static String serverApiCloudDocumentDuplicate="";
	public static String serverApiUidDocument="";
	public static String serverApiSearchCustomers="";
	public static String serverApiSaveCustomer="";
	public static String serverApiLinkDeviceUrl="";
	public static String serverApiCreateWorldUrl="";
	public static String serverApiImpRouterConfigUrl="";
	public static String serverApiImpRouterConfigV5Url="";
	public static String server_GetImage="";
	/**
	 * Set to a fixed relative path by loadPreferences, not by calculateServersUrls, so a mode
	 * switch does not change it.
	 */
	public static String server_LinkUrl="";
	public static String server_nfc_activate="";
	public static String server_get_coupon="";

	public static long lineas_enviadas=0;
	public static long lineas_enviadas_ultimaVez=0;

	/**
	 * Private counter behind getAndroid_token_id. It is not persisted, so it starts from 0 in
	 * every process; the public android_tokenid is a separate field, and that field is what
	 * addDataToSend sends.
	 */
	private static int android_token_id=0;
	public static String android_id="0";
	public static String android_idtpv="0";
	public static String android_world_id="0";
	public static String android_ntpv="";
	public static String android_mochila="";
	/**
	 * Read by loadPreferences but not written by savePreferences. getVariantAndroidUuid derives
	 * the uuid sent by addDataToSend from it.
	 */
	public static String android_uuid="0";
	public static String android_name="";
	public static int android_tokenid=0;
	public static String android_virtuapos_string="";
	public static String versiondata_android="";
	public static String preferencias_payment_email_string="";
	public static String preferencias_payment_phone_string="";
	public static String easyaddstring = "";
	public static String vmenu_string = "";
	/**
	 * Font sizes are kept as numeric strings. normalizeFontSizePreference turns blank, unparsable
	 * or non-positive values into "0" on both load and save.
	 */
	public static String baseFontSize = "20";
	public static String sellGridFontSize = "20";
	public static String tablesFontSize = "20";
	public static String numericPadFontSize = "20";
	public static String buttonsFontSize = "20";

	public static String addPluLis = "";
	public static Boolean optAddPlu = false;
	public static String currentSalonStatusListenerId = "";
	/**
	 * Single-slot registry. Only the listener registered for currentSalonStatusListenerId receives
	 * notifySalonStatusListener calls.
	 */
	public static SalonStatusListener salonStatusListener = null;

	public static JSONObject Json_Data_Respuesta;

	public static int ultimo_articulo_id_articulo = 0;
	public static String payment_after_ask_password_name = "";
	public static String Peticion_Numero_comparar_con_Clave = null;
	/**
	 * Action to run after a function-group password succeeds, plus the prompt state to restore
	 * afterwards. The three function-group password methods set and clear both fields together.
	 */
	private static Runnable pendingFunctionGroupPasswordSuccess = null;
	/**
	 * Current prompt state of the input flow. setPendingFunctionGroupPasswordSuccess saves it, and
	 * completion or cancellation restores it.
	 */
	public static Posicion_Actual Ultimo_Estado = Posicion_Actual.Inactivo;
	private static Posicion_Actual functionGroupPasswordPreviousState = Posicion_Actual.Inactivo;
	public static String refundOperation = "";
	public static double refundAmount = 0;
	public static String documentToRefund = "";
	public static String documentToRefundveriFactuTotal="";
	public static String documentToRefundveriFactuTotalQuote="";

	public static String grid_aditivos_listado = "";
	public static String generacion_db_desde = "";
	public static boolean ping_solicitado = false;
	public static long lng_versiondata_Servidor = 0;
	public static long lng_versiondata_android = 0;
	public static String optClaveAccesoConfig = "";
	public static boolean optCerrarVenta = true;
	public static boolean optCerrarVentaMesa = true;
	public static boolean optAllowCardPaymentWithoutPay = true;
	public static boolean optAllowCardPaymentWithoutPayPassword = true;
	public static boolean optOnlyCardPaymentMethodsProgramming = true;
	/**
	 * loadPreferences reads it with this same value as fallback, and savePreferences does not
	 * write it.
	 */
	public static String supervisorPassword = "0000";
	public static boolean optCerrarVentaPayment = false;
	public static boolean optPrintTickets = true;
	public static boolean opt_Numero_pedido_barra = false;
	public static boolean opt_Numero_pedido_Mesa = false;
	public static boolean opt_Camareros_Activos = false;
	public static boolean opt_Salones_Activos = false;
	public static boolean optCamarerosMantenerVentasContinuar = false;
	public static boolean optCamarerosMantenerVentasContinuarESCESCCancelar = true;
	public static boolean optCamareroMesaCambiarPorActual = false;
	public static boolean opt_PreguntaComensales = false;
	public static boolean show_modal_pad = true;
	public static boolean show_modal_pad_optional = true;
	public static boolean opt_VerMesasGrandes = false;
	public static boolean opt_VerMesasSoloActivas = false;
	public static boolean optSalonBasicMode = false;
	/**
	 * Written as a float by savePreferences and read back with the same 1.1 fallback, so the two
	 * methods must keep using putFloat and getFloat.
	 */
	public static float optSalonVisualSpacingMultiplier = 1.1f;
	public static boolean opt_VerMesasSoloUsarMesas = false;
	public static boolean opt_PrintTicketDatafono = false;
	public static boolean nfc_actived = false;
	public static boolean optionFastSell = false;
	public static boolean fast_sell_show_functions = true;
	public static boolean send_back = false;
	public static boolean send_back_temporal = false;
	public static String send_back_is_sending_uuid = "";
	public static boolean send_back_is_sending_skip_print = false;
	public static long send_back_is_sending_sleep = 5000L;
	/**
	 * loadPreferences sets sync_local_tables only when versionCloudConnected is true, and
	 * sync_local_tables_primary only when sync_local_tables is true, so a stored true is ignored
	 * without a cloud connection.
	 */
	public static boolean sync_local_tables = false;
	public static boolean sync_local_tables_primary = false;
	public static boolean opt_montar_pantalla_horizontal = true;
	public static String Perfil_Demo = "1";
	public static List<Customer> customerLists = new ArrayList<>();
	public static boolean virtuaPosConfigured = false;
	public static boolean versionDemoConnected = false;
	public static boolean versionCloudConnected = false;
	public static int configWifiStatus = 0;
	public static int configDbStatus = 0;
	public static int configConnectToSystem = 0;
	public static int configLinkDevice = 0;
	public static int configSincroData = 0;
	public static String configConectToTPV_ID = "";
	public static String demoWorldIdString = "";
	public static String PrefConMail = "";
	public static String PrefConPass = "";
	public static String veriFactuName = "";
	public static String veriFactuLocalName = "";
	public static String veriFactuAddress = "";
	public static String veriFactuLocality = "";
	public static String veriFactuZipcode = "";
	public static String veriFactuPhone = "";
	public static String veriFactuExtra01 = "";
	public static String veriFactuExtra02 = "";
	public static Boolean PrefConCreateAccount = false;
	public static Boolean veriFactuActive = false;
	public static Boolean veriFactuConfirmed = false;
	public static Boolean veriFactuProduction = false;
	public static Boolean veriFactuAutoSend = false;
	public static Boolean veriFactuCloudExist = false;
	public static String veriFactuNif = "";
	/**
	 * Fiscal and note counters. getVeriFactuDocumentNumber and getNoteDocumentNumber return the
	 * current value and can advance and save it. getFormattedYear resets noteDocumentNumber to 1
	 * whenever the calendar year is greater than veriFactuDocumentYear.
	 */
	public static Long veriFactuDocumentNumber = 0L;
	public static Long noteDocumentNumber = 1L;
	public static int veriFactuDocumentSerial = 1;
	public static int veriFactuDocumentYear = 0;
	public static String veriFactuLastHash = "";
	public static String veriFactuLastDoc = "";
	public static String veriFactuLastDocDate = "";
	public static String lastClosedDocumentType = "";
	public static String lastClosedDocumentName = "";
	public static Long veriFactuDocumentNumberSelected = 0L;
	public static int veriFactuDocumentTpvSelected = 0;
	public static int veriFactuDocumentYearSelected = 0;
	public static int veriFactuDocumentSerialSelected = 0;
	/**
	 * Initialised to "0", but loadPreferences reads it with an empty fallback, so a fresh store
	 * leaves it empty.
	 */
	public static String PrefConID = "0";
	public static String PrefLinkID = "";
	public static int lineas_enviadas_finalizado = 0;
	public static int configSincroFunctions = 0;

	/**
	 * States of the operator input flow. Ultimo_Estado holds the current one, and the
	 * function-group password helpers restore a saved one after their prompt.
	 */
	public enum Posicion_Actual{
		Inactivo,
		enmAskOrderToRefund,
		enmAskAmountToRefund,
		enmProcessToRefund,
		Pregunta_Cantidad,
		Pregunta_Subtotal,
		Pulsado_Aditivo,
		Seleccionando_Cliente,
		Seleccionando_Salon,
		Seleccionando_Camarero,
		Pedir_Clave_Camarero,
		Pedir_Clave_Camarero_OK,
		Pedir_Clave_Grupo_Funciones,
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
		enm_pa_Peticion_numero_albaran,
		enm_pa_Peticion_numero_albaran_anular,
		Pregunta_Mesa_Destino,
		enm_nueva_descripcion,
		enm_nueva_nota,
		enm_mensaje_cocina_manual,
		enm_pa_Peticion_cantidad_reclamacion,
		enm_pa_Peticion_cambio_cantidad,
		enm_pa_Peticion_Cambio_Precio_Unitario,
		Seleccionando_Articulo,
		Pedir_Cantidad_Real,
		Reimprimir_Z,
		Movimiento_Caja_Pidiendo_Proveedor,
		Movimiento_Caja_Pidiendo_Texto,
		Movimiento_Caja_Pidiendo_Importe,
		Movimiento_Caja_Enviando,
		Vale_Generando,
		Vale_Pidiendo_Codigo,
		Vale_Marcando,
		Vale_Finalizando,
		consultando_saldo,
		consultando_pago_cashless,
		enm_ask_supervisor_password_for_card,
		enm_pa_Cadena_alfabetica_excepto_1_caracter,
		enm_pa_Cadena_alfabetica,
		enm_pa_Valor_preguntado_numerico
	}

	/**
	 * Shorthand for safeLog(value,300).
	 */
	public static String safeLog(String value){
		return safeLog(value,300);
	}

	// Single-line version of a text for logs, truncated to maxLength when maxLength > 0.
	public static String safeLog(String value,int maxLength){
		// Null gives an empty string rather than the text "null".
		if (value == null){
			return "";
		}
		// Each CR and each LF becomes one space, so a CRLF pair becomes two spaces. Truncation
		// follows: a 310-character text with maxLength 300 keeps its first 300 characters, and a
		// maxLength of 0 or less disables truncation.
		String singleLine=value.replace("\n"," ").replace("\r"," ");
		return maxLength>0 && singleLine.length()>maxLength ? singleLine.substring(0,maxLength) : singleLine;
	}

	/**
	 * Shorthand for toBoolean(value,false).
	 */
	public static boolean toBoolean(Object value){
		return toBoolean(value,false);
	}

	/**
	 * Lenient truth test for JSON and preference values. A Boolean is returned as it is, any
	 * non-zero Number is true, and anything else is compared as trimmed lower-case text.
	 */
	public static boolean toBoolean(Object value,boolean defaultValue){
		if (value == null){
			return defaultValue;
		}
		if (value instanceof Boolean){
			return (Boolean) value;
		}
		if (value instanceof Number){
			return ((Number) value).doubleValue()!=0.0;
		}
		// Locale.US keeps lower-casing stable whatever the device locale is. Example: "  YES "
		// becomes "yes" and gives true, "0" gives false, and all-blank text gives defaultValue.
		String text=String.valueOf(value).trim().toLowerCase(Locale.US);
		if (text.equals("")){
			return defaultValue;
		}
		// Only these five words count as true. Any other non-empty text, such as "2" or "y", gives
		// false rather than defaultValue.
		return "1".equals(text) || "-1".equals(text) || "true".equals(text) || "si".equals(text) || "yes".equals(text);
	}

	/**
	 * Turns stored ticket text into plain text: $enter$ becomes a newline, the listed $...$ tags
	 * are removed, and ·N· codes become characters. The input must not be null, since replace is
	 * called on it directly.
	 */
	public static String limpiar_Textos (String str_txt_texto){
		AppLog.d(TAG, "Ver desde  str_txt_texto"+str_txt_texto);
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
		// This one code is replaced before reemplazarPalabrasImpares runs, so the generic numeric
		// mapping never sees it.
		str_txt_texto = str_txt_texto.replace("\u00b7149\u00b7", "\u00f3");

		AppLog.d(TAG, "camio 162->");

		AppLog.d(TAG, String.valueOf((char) 162));
		// Runs last, after every tag has been removed, so any ·N· code still left in the text is
		// converted.
		str_txt_texto = Globals.reemplazarPalabrasImpares(str_txt_texto);
		return str_txt_texto;
	}

	/**
	 * Tries every code from 0 to 254 in ascending order with one full-text replace each, which
	 * means 255 passes over the text. A marker needs the closing middle dot right after its
	 * digits, so ·1· never matches inside ·10·.
	 */
	public static String reemplazarPalabrasImpares(String text) {
		// Sustituye cada "·N·" (N de 0 a 254) por el carácter de código N
		for (int i = 0; i < 255; i++) {
			String palabra_a_cambiar = "\u00b7" + String.valueOf(i) + "\u00b7";
			String palabra_por_la_que_cambiar = String.valueOf((char) i);
			text = text.replace(palabra_a_cambiar, palabra_por_la_que_cambiar);
		}
		return text;
	}

	/**
	 * Only null is guarded, and it yields 0.0. A non-numeric string makes Double.valueOf throw
	 * NumberFormatException, which reaches the caller.
	 */
	public static Double get_secure_double(String dato){
		double resultado = 0.0;
		if (dato != null) {
			resultado = Double.valueOf(dato);
		}
		return resultado;
	}

	/**
	 * Random UUID in its standard 36-character text form, hyphens included.
	 */
	public static String getRandomUuid(){
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	/**
	 * Both values are trimmed, and null becomes an empty string. They reach storage only when
	 * savePreferences runs next.
	 */
	public static void setLastClosedDocument(String type,String number){
		lastClosedDocumentType=type==null?"":type.trim();
		lastClosedDocumentName=number==null?"":number.trim();
	}

	/**
	 * Builds W<world>T<tpv>ALB<year>-<number>; world 3, tpv 7 and number 15 give W3T7ALB, then the
	 * current year, a hyphen and 15. Because it calls getFormattedYear, building this string can
	 * reset noteDocumentNumber to 1.
	 */
	public static String getAlbaranDocumentNumberComplete(String albaranNumberComplete){
		return "W"+android_world_id+"T"+android_idtpv+"ALB"+getFormattedYear()+"-"+albaranNumberComplete;
	}

	/**
	 * Records the action together with the state active at this moment. A second call before
	 * completion overwrites both, so the state restored later is the one that was current at the
	 * second call.
	 */
	public static void setPendingFunctionGroupPasswordSuccess(Runnable success){
		pendingFunctionGroupPasswordSuccess = success;
		functionGroupPasswordPreviousState = Ultimo_Estado;
	}

	/**
	 * Hands back the pending action and restores the saved state. With nothing pending it returns
	 * null and Ultimo_Estado becomes Inactivo, because the saved state was already reset to that
	 * value.
	 */
	public static Runnable completePendingFunctionGroupPassword(){
		Runnable success = pendingFunctionGroupPasswordSuccess;
		pendingFunctionGroupPasswordSuccess = null;
		Ultimo_Estado = functionGroupPasswordPreviousState;
		functionGroupPasswordPreviousState = Posicion_Actual.Inactivo;
		return success;
	}

	/**
	 * Restores the state the same way completePendingFunctionGroupPassword does, but drops the
	 * action instead of returning it.
	 */
	public static void cancelPendingFunctionGroupPassword(){
		pendingFunctionGroupPasswordSuccess = null;
		Ultimo_Estado = functionGroupPasswordPreviousState;
		functionGroupPasswordPreviousState = Posicion_Actual.Inactivo;
	}

	/**
	 * Checked in priority order: the license-policy build check wins first, then a null context
	 * gives the classic style, then the forced-modern resource flag. Only after that is the stored
	 * user preference read, with its default taken from a resource.
	 */
	public static boolean useModernButtonStyle(Context context){
		if (AutonoposLicensePolicy.isAutonoposBuild()){
			return true;
		}
		if (context == null){
			return false;
		}
		if (context.getResources().getBoolean(R.bool.uiForceModernStyle)){
			return true;
		}
		boolean defaultValue=context.getResources().getBoolean(R.bool.tpvButtonGridAutonoposStyle);
		return Prefs.get(context).getBoolean("prefUiModernButtons",defaultValue);
	}

	/**
	 * Same check order as useModernButtonStyle, but with its own preference key and resource
	 * default.
	 */
	public static boolean useModernVisorStyle(Context context){
		if (AutonoposLicensePolicy.isAutonoposBuild()){
			return true;
		}
		if (context == null){
			return false;
		}
		if (context.getResources().getBoolean(R.bool.uiForceModernStyle)){
			return true;
		}
		boolean defaultValue=context.getResources().getBoolean(R.bool.visorSimpleMode);
		return Prefs.get(context).getBoolean("prefUiModernVisor",defaultValue);
	}

	/**
	 * Passes the arguments on in the callee's order, with mode moved to fourth place. veriFactuNif
	 * and veriFactuLastHash are taken as they stand at call time, so the result changes if the
	 * last hash is updated before this call.
	 */
	public static String getVeriFactuHash(String mode, String invoiceNumber, String date, String verifactuDate, String totalAmount, String vatAmount){
		return GeneradorHuella.calcularHuellaAlta(veriFactuNif, invoiceNumber, date, mode, vatAmount, totalAmount, veriFactuLastHash, verifactuDate);
	}

	/**
	 * Unlike getVeriFactuHash, this call does not use veriFactuLastHash.
	 */
	public static String getVeriFactuAnulacionHash(String invoiceNumber, String date, String mode, String verifactuDate) {
		return GeneradorHuella.calcularHuellaAnulacion(veriFactuNif, invoiceNumber, date, mode, verifactuDate);
	}

	/**
	 * Layout W<world>T<tpv>S<year>-<serial>-<number>; world 3, tpv 7, year field Y, serial 1 and
	 * counter 42 give W3T7SY-1-42. The counter is read without advancing, so the result shows the
	 * number the next advancing call will hand out.
	 */
	public static String getVeriFactuDocumentNumberComplete(){
		return "W"+android_world_id+"T"+android_idtpv+"S"+veriFactuDocumentYear+"-"+veriFactuDocumentSerial+"-"+Globals.getVeriFactuDocumentNumber(null,false);
	}

	/**
	 * Returns the counter as it was on entry. With updateCounter true it then adds one and saves
	 * everything through savePreferences, so prefs must be non-null in that case. Example: counter
	 * 41 returns "41" and leaves 42 saved.
	 */
	public static String getVeriFactuDocumentNumber(SharedPreferences prefs,Boolean updateCounter){
		Long result=0L;
		result = Globals.veriFactuDocumentNumber;

		AppLog.d(TAG,"getVeriFactuDocumentNumber:"+Globals.veriFactuDocumentNumber);
		if (updateCounter){
			Globals.veriFactuDocumentNumber = Globals.veriFactuDocumentNumber+1;
			Globals.savePreferences(prefs);
		}
		AppLog.d(TAG,"getVeriFactuDocumentNumber:"+Globals.veriFactuDocumentNumber);
		return String.valueOf(result);
	}

	/**
	 * Same pattern as getVeriFactuDocumentNumber, applied to the note counter: it returns the
	 * value held on entry and, when updateCounter is true, advances and saves it.
	 */
	public static String getNoteDocumentNumber(SharedPreferences prefs,Boolean updateCounter){
		Long result=0L;
		result = Globals.noteDocumentNumber;
		AppLog.d(TAG,"albaranDocumentNumber:"+Globals.noteDocumentNumber);
		if (updateCounter){
			Globals.noteDocumentNumber = Globals.noteDocumentNumber+1;
			Globals.savePreferences(prefs);
		}

		AppLog.d(TAG,"noteDocumentNumber:"+Globals.noteDocumentNumber);
		return String.valueOf(result);
	}

	/**
	 * Maps a character to a drawable named visor_<name>: '?' to int, space to _, both ',' and '.'
	 * to coma, '=' to igual, ':' to dosp, and anything else to itself. getIdentifier returns 0
	 * when no such drawable exists, and a thrown exception also yields 0.
	 */
	static int dame_imagen_Por_letra(Resources res, Context ctxt, char letra){
		String texto_a_sacar = String.valueOf(letra).toString();
		if (String.valueOf(letra).equals("?")) { texto_a_sacar = "int"; }
		if (String.valueOf(letra).equals(" ")) { texto_a_sacar = "_"; }
		if (String.valueOf(letra).equals(",")) { texto_a_sacar = "coma"; }
		if (String.valueOf(letra).equals(".")) { texto_a_sacar = "coma"; }
		if (String.valueOf(letra).equals("=")) { texto_a_sacar = "igual"; }
		if (String.valueOf(letra).equals(":")) { texto_a_sacar = "dosp"; }
		texto_a_sacar = "visor_"+texto_a_sacar.toString();
		int id = 0;
		try {
			id = res.getIdentifier("drawable/" + texto_a_sacar, null, ctxt.getPackageName());
		} catch (Exception e) {
			id = 0;
		}
		return id;
	}

	/**
	 * Looks up the view id named visor_dot<row>_<column>; row 1, column 4 gives visor_dot1_4. A
	 * result of 0 means no such view.
	 */
	static int dame_dot_pos(Resources res, Context ctxt, int fila, int columna){
		String texto_a_sacar = "visor_dot"+String.valueOf(fila)+"_"+String.valueOf(columna);
		int id = 0;
		try {
			id = res.getIdentifier(texto_a_sacar.toString(), "id", ctxt.getPackageName());
		} catch (Exception e) {
			id = 0;
		}
		return id;
	}

	/**
	 * Paints a two-row, 19-cell display by setting each cell's background to the glyph drawable
	 * for its character. cont must be an Activity that holds those views, and both texts must be
	 * non-null.
	 */
	public static void Cadena_Visor_ex(Context cont,String str_txt_linea1,String str_txt_linea2){

		// Lower-casing first means only lower-case glyph names are ever looked up.
		str_txt_linea1 = str_txt_linea1.toLowerCase();
		str_txt_linea2 = str_txt_linea2.toLowerCase();

		// An empty first line skips row 0 entirely, so that row keeps whatever it showed before.
		// Row 1 is redrawn on every call.
		if (str_txt_linea1.equals("")==false) {
			for (int a = 0; a < 19; a++) {
				String letra = "_";
				try {
					// Past the end of the text charAt throws, and the cell keeps the _ filler.
					// Short texts are therefore padded with the blank glyph, and texts longer than
					// 19 characters are cut.
					letra = String.valueOf(str_txt_linea1.charAt(a));
				} catch (Exception eArrayIndexOutOfBoundsException) {}
				try {
					// A cell whose view or drawable is missing throws here. The exception is
					// printed, and the loop moves on to the next cell.
					TextView txtDebugVisor = (TextView) ((Activity) cont).findViewById(dame_dot_pos(cont.getResources(),cont,0, a));
					txtDebugVisor.setBackgroundResource(dame_imagen_Por_letra(cont.getResources(),cont,letra.charAt(0)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Row 1 follows the same padding and per-cell error rules as row 0, even when its text is
		// empty.
		for (int a=0; a<19; a++){
			String letra = "_";
			try {letra = String.valueOf(str_txt_linea2.charAt(a));} catch (Exception e){}
			try {

				TextView txtDebugVisor = (TextView)((Activity)cont).findViewById(dame_dot_pos(cont.getResources(),cont,1,a));
				txtDebugVisor.setBackgroundResource(dame_imagen_Por_letra(cont.getResources(), cont, letra.charAt(0)));
			} catch (Exception e){e.printStackTrace();}
		}
	}

	/**
	 * Resolves the app's preference store, then delegates to the SharedPreferences overload.
	 */
	public static void savePreferences(Context cont){
		SharedPreferences preferences = Prefs.get(cont);
		savePreferences(preferences);
	}
	/**
	 * Writes the persisted subset of these fields, then recomputes the server URLs and logs.
	 * Fields that loadPreferences reads but this method does not write, such as many opt_* flags,
	 * supervisorPassword and the printing choices, are not persisted by calling it.
	 */
	public static void savePreferences(SharedPreferences preferences){

		// Runs before anything is written, so the stored dojoPaymentActive already reflects the
		// build override.
		if (isAutonoposDojoBuild()){
			dojoPaymentActive=true;
		}

		SharedPreferences.Editor editor = preferences.edit();

		// Esto es para eliminar espacios en blanco que puede haber sido introducido por error.
		if (iplocal != null) iplocal = iplocal.trim();
		if (ipexterna != null) ipexterna = ipexterna.trim();
		if (puerto != null) puerto = puerto.trim();
		if (Globals.PrefConID != null) Globals.PrefConID = Globals.PrefConID.trim();
		if (Globals.PrefConMail != null) Globals.PrefConMail = Globals.PrefConMail.trim();
		if (Globals.PrefConPass != null) Globals.PrefConPass = Globals.PrefConPass.trim();
		if (veriFactuNif != null) veriFactuNif = veriFactuNif.trim();
		if (veriFactuName !=null) veriFactuName = veriFactuName.trim();
		if (veriFactuLocalName !=null) veriFactuLocalName = veriFactuLocalName.trim();
		if (veriFactuAddress !=null) veriFactuAddress = veriFactuAddress.trim();
		if (veriFactuLocality !=null) veriFactuLocality = veriFactuLocality.trim();
		if (veriFactuZipcode !=null) veriFactuZipcode = veriFactuZipcode.trim();
		if (veriFactuPhone !=null) veriFactuPhone = veriFactuPhone.trim();
		if (veriFactuExtra01 !=null) veriFactuExtra01 = veriFactuExtra01.trim();
		if (veriFactuExtra02 !=null) veriFactuExtra02 = veriFactuExtra02.trim();

		editor.putString("expireDate", String.valueOf(expireDate));
		editor.putInt("cur_key_mode", cur_key_mode);

		// The order number and the grid sizes are stored as strings to match the getString reads
		// in loadPreferences.
		editor.putString("numero_de_pedido", String.valueOf(numero_de_pedido));
		editor.putString("PrefConIP", iplocal);
		editor.putString("PrefConIPExt", ipexterna);
		editor.putString("PrefConPuerto", puerto);
		editor.putString("PrefConID", PrefConID);
		editor.putString("PrefConMail", PrefConMail);
		editor.putString("PrefConPass", PrefConPass);
		// The key names here must match loadPreferences exactly, including the spelling
		// PrefConVeriFactuClodExist and PrefConNIF for veriFactuNif.
		editor.putBoolean("PrefConVeriFactu", veriFactuActive);
		editor.putBoolean("PrefConVeriFactuConfirmed", veriFactuConfirmed);
		editor.putBoolean("PrefConVeriFactuClodExist", veriFactuCloudExist);
		editor.putBoolean("PrefConCreateAccount", PrefConCreateAccount);
		editor.putBoolean("optPrintTickets", optPrintTickets);
		editor.putBoolean("optPrintCommands", optPrintCommands);
		editor.putBoolean("optImpRouterSendCashDrawer", optImpRouterSendCashDrawer);
		editor.putBoolean("optImpRouterSplitCommandBlocks", optImpRouterSplitCommandBlocks);
		editor.putString("preferencesTicketCopies", String.valueOf(preferencesTicketCopies));
		editor.putFloat("prefSalonVisualSpacingMultiplier", optSalonVisualSpacingMultiplier);

		editor.putString("PrefConNIF", veriFactuNif.trim());
		editor.putString("PrefConVeriFactuName", veriFactuName.trim());
		editor.putString("PrefConVeriFactuLocalName", veriFactuLocalName.trim());
		editor.putString("PrefConVeriFactuAddress", veriFactuAddress.trim());
		editor.putString("PrefConVeriFactuLocality", veriFactuLocality.trim());
		editor.putString("PrefConVeriFactuZipcode", veriFactuZipcode.trim());
		editor.putString("PrefConVeriFactuPhone", veriFactuPhone.trim());
		editor.putString("PrefConVeriFactuExtra01", veriFactuExtra01.trim());
		editor.putString("PrefConVeriFactuExtra02", veriFactuExtra02.trim());

		// Counters use putLong and putInt, and loadPreferences reads them with getLong and getInt.
		// SharedPreferences throws ClassCastException on a read whose type differs from the write,
		// so both sides must change together.
		editor.putLong("veriFactuDocumentNumber",veriFactuDocumentNumber);
		editor.putLong("noteDocumentNumber",noteDocumentNumber);
		editor.putInt("veriFactuDocumentSerial", veriFactuDocumentSerial);
		editor.putInt("veriFactuDocumentYear", veriFactuDocumentYear);

		editor.putString("veriFactuLastHash", veriFactuLastHash.trim());
		editor.putString("veriFactuLastDoc", veriFactuLastDoc.trim());
		editor.putString("veriFactuLastDocDate", veriFactuLastDocDate.trim());
		editor.putString("lastClosedDocumentType", lastClosedDocumentType.trim());
		editor.putString("lastClosedDocumentName", lastClosedDocumentName.trim());

		editor.putBoolean("virtuaPosConfigured", virtuaPosConfigured);
		editor.putBoolean("versionCloudConnected", versionCloudConnected);
		// versionDemoConnected is stored under versionCloudDemo, which is the key loadPreferences
		// reads it from.
		editor.putBoolean("versionCloudDemo", versionDemoConnected);
		editor.putBoolean("nfc_actived", nfc_actived);
		editor.putBoolean("preference_fast_sell", optionFastSell);
		editor.putBoolean("preference_fast_sell_show_funcions", fast_sell_show_functions);
		editor.putBoolean("preference_send_back", send_back);
		editor.putBoolean("preference_sync_local_tables", sync_local_tables);
		editor.putBoolean("preference_sync_local_tables_primary", sync_local_tables_primary);
		editor.putBoolean("allowSendDocumentsByMail", allowSendDocumentsByMail);

		editor.putBoolean("prefPantallaGrande", opt_montar_pantalla_horizontal);
		editor.putBoolean("dojoPaymentActive", dojoPaymentActive);
		editor.putString("dojoLastTransactionId", dojoLastTransactionId);
		AppLog.d(TAG,"opt_montar_pantalla_horizontal grabando:"+String.valueOf(opt_montar_pantalla_horizontal));
        editor.putBoolean("preference_cgp_registered", cgp_registered);
		editor.putString("android_id", String.valueOf(android_id));
		editor.putString("android_idtpv", String.valueOf(android_idtpv));
		editor.putString("android_world_id", String.valueOf(android_world_id));
		editor.putString("android_ntpv", String.valueOf(android_ntpv));
		editor.putString("android_mochila", String.valueOf(android_mochila));
		editor.putString("android_virtuapos_string", String.valueOf(android_virtuapos_string));
		editor.putString("externalServerUrl", String.valueOf(externalServerUrl));
		editor.putBoolean("externalServerActive", externalServerActive);
		editor.putBoolean("externalServerActiveHttps", externalServerActiveHttps);
		editor.putString("preferencias_payment_email", String.valueOf(preferencias_payment_email_string));
		editor.putString("preferencias_payment_phone", String.valueOf(preferencias_payment_phone_string));
		editor.putString("easyaddstring", String.valueOf(easyaddstring));
		editor.putString("vmenu_string", String.valueOf(vmenu_string));
		// Font sizes are normalised in memory as well as in storage, so a blank or invalid value
		// becomes "0" in the field too.
		baseFontSize = normalizeFontSizePreference(baseFontSize);
		sellGridFontSize = normalizeFontSizePreference(sellGridFontSize);
		tablesFontSize = normalizeFontSizePreference(tablesFontSize);
		numericPadFontSize = normalizeFontSizePreference(numericPadFontSize);
		buttonsFontSize = normalizeFontSizePreference(buttonsFontSize);
		editor.putString("preferencias_font_size", baseFontSize);
		editor.putString("sell_grid_font_size", sellGridFontSize);
		editor.putString("tables_font_size", tablesFontSize);
		editor.putString("numeric_pad_font_size", numericPadFontSize);
		editor.putString("preferencias_buttons_font_size", buttonsFontSize);

		editor.putBoolean("cashless_activo", cashless_activo);
		editor.putString("token_fidelier", String.valueOf(token_fidelier));
		editor.putString("preferencesCashlessNfcManager", preferencesCashlessNfcManager);
		editor.putString("preferencesCashlessInsufficientBalanceMode", preferencesCashlessInsufficientBalanceMode);
		editor.putBoolean("prefCashlessUseQr", cashlessUseQr);
		editor.putBoolean("prefCashlessUseNfc", cashlessUseNfc);
		editor.putString("token_format", String.valueOf(token_format));
		editor.putString("token_waylet", String.valueOf(token_waylet));
		editor.putString("waylet_commerceId", String.valueOf(waylet_commerceId));
		editor.putBoolean("token_waylet_production", token_waylet_production);
		editor.putString("CGP_merchant_Id", String.valueOf(CGP_merchantId));
		editor.putString("CGP_terminal_Id", String.valueOf(CGP_terminalId));
		editor.putString("CGP_activation_Code", String.valueOf(CGP_activationCode));
		editor.putString("botoneraItemsCols", String.valueOf(botoneraItemsCols));
		editor.putString("botoneraItemsRows", String.valueOf(botoneraItemsRows));
		editor.putString("botoneraItemsStartFamilyId", String.valueOf(botoneraItemsStartFamilyId));
		editor.putString("tableQuickActionsFamilyId", String.valueOf(tableQuickActionsFamilyId));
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

		// token_waylet_active is derived here but not written to the editor.
		if (token_waylet.equals("") == true){
			token_waylet_active=false;
		}else{
			token_waylet_active=true;
		}

		// commit blocks until the write finishes, unlike the apply calls used in loadPreferences
		// and the license and cable helpers.
		editor.commit();
		// Recomputed after every save so that serverUrl and the endpoints follow any change to the
		// connection fields.
		calculateServersUrls();
		show_current_preferences("save");
	}

	/**
	 * Cloud mode builds serverUrl from externalServerUrl, with https or http chosen by
	 * externalServerActiveHttps, or else from virtuaposRealServerUrl, and sets absolute API paths.
	 * Local mode builds an http URL from iplocal and puerto and sets relative tpvext paths,
	 * leaving cloud-only endpoints empty.
	 */
	public static void calculateServersUrls(){
		if (versionCloudConnected){//conectado a cloud
			if (externalServerActive){
				// externalServerUrl is stored without a scheme, and the scheme is prefixed here.
				if (externalServerActiveHttps) {
					serverUrl = "https://" + externalServerUrl;
				}else{
					serverUrl = "http://" + externalServerUrl;
				}
			}else{
				serverUrl = virtuaposRealServerUrl;// real
			}

			serverApiCreateWorldUrl = "/api/verifactu/android/v4/process_link/server_create_world/";
			serverApiLinkDeviceUrl = "/api/verifactu/android/v4/process_link/server_link_device/";
			serverApiSincronizeTpvDataUrl = "/api/verifactu/android/v4/process_link/server_sincronize_tpv/";
			serverApiSincronizeTpvFunctionsUrl = "/api/verifactu/android/v4/process_link/server_sincronize_tpv_functions/";
			serverApiPingTpvData = "/api/verifactu/android/v4/process_link/server_ping/";
			serverApiValidateNIF = "/api/verifactu/android/v4/process_link/validate_nif/";
			serverApiGetDemoData = "/api/verifactu/android/v4/process_link/server_get_demos/";
			serverApiSincronizeVeriFactuUrl = "/api/verifactu/android/v4/process_link/server_sincronize_verifactu/";
			serverApiImpRouterConfigUrl = "/api/verifactu/android/v4/improuter/config";
			serverApiImpRouterConfigV5Url = "/api/verifactu/android/v5/improuter/config";
			serverApiSendSellURL = "/api/verifactu/android/v4/process_tpv/send_sell_data/";
			serverApiCheckSellStatusURL = "/api/verifactu/android/v4/process_tpv/check_sell_status/";
			serverApiSetSellData = "/api/verifactu/android/v4/process_tpv/set_sell_data/";
			serverApiGetSellData = "/api/verifactu/android/v4/process_tpv/get_sell_data/";
			serverApiCloudV5TableGet = "/api/verifactu/android/v5/cloud_tables/get_table/";
			serverApiCloudV5TablePayloads = "/api/verifactu/android/v5/cloud_tables/payloads/";
			serverApiCloudV5TableSnapshot = "/api/verifactu/android/v5/cloud_tables/snapshot/";
			serverApiCloudV5TableClose = "/api/verifactu/android/v5/cloud_tables/close/";
			serverApiCloudV5TableCloseIntent = "/api/verifactu/android/v5/cloud_tables/close_intent/";
			serverApiCloudV5PendingCommands = "/api/verifactu/android/v5/cloud_tables/pending_commands/";
			serverApiCloudV5SaleClose = "/api/verifactu/android/v5/sales/close/";
			serverApiCloudV5PingTpvData = "/api/verifactu/android/v5/server_ping/";
			serverApiCloudV5ProcessTpvFunction = "/api/verifactu/android/v5/function/process_function/";
			serverApiCloudDocumentGetDocuments = "/api/verifactu/cloudtpv/v4/process_tpv/get_documents/";
			serverApiCloudDocumentGet = "/api/verifactu/cloudtpv/v4/process_tpv/get_document/";
			serverApiCloudDocumentCreate = "/api/verifactu/cloudtpv/v4/process_tpv/create_document/";
			serverApiCloudDocumentSave = "/api/verifactu/cloudtpv/v4/process_tpv/save_document/";
			serverApiCloudDocumentDelete = "/api/verifactu/cloudtpv/v4/process_tpv/delete_document/";
			serverApiCloudDocumentDuplicate = "/api/verifactu/cloudtpv/v4/process_tpv/duplicate_document/";
			serverApiUidDocument = "/api/verifactu/android/v4/uids/document/";
			serverApiProcessTpvFunction = "/api/verifactu/android/v4/function/process_function/";
			serverApiSearchCustomers = "/api/verifactu/android/v4/function/get_customers/";
			serverApiSaveCustomer = "/api/verifactu/android/v4/function/set_customer/";
			server_nfc_activate = "/api/verifactu/android/v2/sincro/activate_nfc";
			server_get_coupon = "/api/verifactu/android/v2/sincro/get_coupon_data";
			server_GetImage = "/api/get_image";
		}else{
			if (puerto.equals("")){
				serverUrl = "http://" + iplocal + "/";
			}else{
				serverUrl = "http://" + iplocal + ":" + puerto + "/";
			}
			serverApiSincronizeTpvDataUrl = "tpvext/android/";
			serverApiSincronizeTpvFunctionsUrl = "";
			serverApiLinkDeviceUrl = "tpvext/android/";
			serverApiGetSellData = "tpvext/android/";
			serverApiSetSellData = "tpvext/android/";
			// Cloud-only endpoints become empty strings in local mode. serverApiCreateWorldUrl,
			// serverApiValidateNIF, serverApiGetDemoData, server_nfc_activate and
			// server_get_coupon are not assigned in this branch and keep their previous values.
			serverApiCloudV5TableGet = "";
			serverApiCloudV5TablePayloads = "";
			serverApiCloudV5TableSnapshot = "";
			serverApiCloudV5TableClose = "";
			serverApiCloudV5TableCloseIntent = "";
			serverApiCloudV5PendingCommands = "";
			serverApiCloudV5SaleClose = "";
			serverApiCloudV5PingTpvData = "";
			serverApiCloudV5ProcessTpvFunction = "";
			serverApiCloudDocumentGetDocuments = "";
			serverApiCloudDocumentGet = "";
			serverApiCloudDocumentCreate = "";
			serverApiCloudDocumentSave = "";
			serverApiCloudDocumentDelete = "";
			serverApiCloudDocumentDuplicate = "";
			serverApiUidDocument = "";
			serverApiSendSellURL = "tpvext/android/";
			serverApiCheckSellStatusURL = "";
			serverApiProcessTpvFunction = "tpvext/android/";
			serverApiSearchCustomers = "tpvext/android/";
			serverApiSaveCustomer = "tpvext/android/";
			serverApiPingTpvData = "tpvext/android/";
			serverApiSincronizeVeriFactuUrl = "tpvext/android/";
			serverApiImpRouterConfigUrl = "";
			serverApiImpRouterConfigV5Url = "";
			server_GetImage="/api/get_image";
		}
		AppLog.d(TAG,"loadPreferences =->:"+Globals.serverUrl+"<-");
	}

	/**
	 * Returns a positive integer's plain text, or "0": " 24 " and "024" both give "24", "-3" gives
	 * "0", and "abc" or blank text gives "0".
	 */
	private static String normalizeFontSizePreference(String value){
		if (value == null || value.trim().equals("")){
			return "0";
		}
		try {
			int parsed=Integer.parseInt(value.trim());
			if (parsed<=0){
				return "0";
			}
			return String.valueOf(parsed);
		} catch (Exception e) {
			return "0";
		}
	}

	/**
	 * Default for preferencesHowToPrint, and also the fallback loadPreferences uses when the key
	 * is absent. It gives "6" when isAutonoposDojoBuild() is true and "2" otherwise.
	 */
	public static String defaultHowToPrint(){
		if (isAutonoposDojoBuild()){
			return "6";
		}
		return "2";
	}

	/**
	 * Default for preferencesWhereToPrint, used in the same two places as defaultHowToPrint. It
	 * gives "2" when isAutonoposDojoBuild() is true and "0" otherwise.
	 */
	public static String defaultWhereToPrint(){
		if (isAutonoposDojoBuild()){
			return "2";
		}
		return "0";
	}

	/**
	 * Keeps "2", "5", "6" and "8" and maps "4" to "6". Any other value, blank text included,
	 * becomes "2".
	 */
	private static String normalizedHowToPrint(String storedValue){
		if ("2".equals(storedValue) || "5".equals(storedValue) || "6".equals(storedValue) || "8".equals(storedValue)){
			return storedValue;
		}
		if ("4".equals(storedValue)){
			return "6";
		}
		return "2";
	}

	/**
	 * Only "0", "2", "3", "4", "5", "6" (USB), "7" (Bluetooth) and "8" (another terminal) pass
	 * through unchanged. "1" becomes "3", and anything else becomes "0".
	 */
	private static String normalizedWhereToPrint(String storedValue){
		if ("0".equals(storedValue) ||
				"2".equals(storedValue) ||
				"3".equals(storedValue) ||
				"4".equals(storedValue) ||
				"5".equals(storedValue) ||
				"6".equals(storedValue) ||
				"7".equals(storedValue) ||
				"8".equals(storedValue)){
			return storedValue;
		}
		if ("1".equals(storedValue)){
			return "3";
		}
		return "0";
	}

	/**
	 * Resolves the app's preference store, then delegates to the SharedPreferences overload.
	 */
	public static void loadPreferences(Context cont){
		SharedPreferences p = Prefs.get(cont);
		loadPreferences(p);
	}
	/**
	 * Reads every field from storage, normalising values as it goes, then recomputes the server
	 * URLs. The printing block rewrites stored values when normalisation changed them or when the
	 * printing_preferences_reorganized_v2 flag is unset.
	 */
	public static void loadPreferences(SharedPreferences p){
		// Called before any preference is read here, so any keys it migrates are in place before
		// the reads below.
		DeletePermissionManager.migrateLegacyPreferences(p);
		expireDate = p.getString("expireDate","").trim();
		cur_key_mode = p.getInt("cur_key_mode",0);
		cableChannel = p.getString("cable_channel","").trim();
		cableUrl = p.getString("cable_url","").trim();
		cableWebSocketUrl = p.getString("cable_web_socket_url","").trim();
		CGP_merchantId = p.getString("CGP_merchant_Id","").trim();
		CGP_terminalId = p.getString("CGP_terminal_Id","").trim();
		CGP_activationCode = p.getString("CGP_activation_Code","").trim();
		String storedHowToPrint = p.getString("preferencesHowToPrint",defaultHowToPrint()).trim();
		String storedWhereToPrint = p.getString("preferencesWhereToPrint",defaultWhereToPrint()).trim();
		boolean printingPreferencesReorganized = p.getBoolean("printing_preferences_reorganized_v2", false);
		preferencesHowToPrint = normalizedHowToPrint(storedHowToPrint);
		preferencesWhereToPrint = normalizedWhereToPrint(storedWhereToPrint);
		// Example: stored how "8" with the flag unset and where "2" keeps how at "8", moves where
		// to "4" and also stores improuter_document_printer_id "-1". With where "5", the
		// destination is left as "5".
		boolean migratedGroupedTicket = !printingPreferencesReorganized && "8".equals(storedHowToPrint);
		if (migratedGroupedTicket && !"5".equals(preferencesWhereToPrint)){
			preferencesWhereToPrint = "4";
		}
		// Any of the three conditions triggers one rewrite. Afterwards the flag is true and the
		// stored values equal the normalised ones, so later loads skip this block.
		if (!preferencesHowToPrint.equals(storedHowToPrint) ||
				!preferencesWhereToPrint.equals(storedWhereToPrint) ||
				!printingPreferencesReorganized){
			SharedPreferences.Editor printingEditor = p.edit()
					.putString("preferencesHowToPrint", preferencesHowToPrint)
					.putString("preferencesWhereToPrint", preferencesWhereToPrint)
					.putBoolean("printing_preferences_reorganized_v2", true);
			if (migratedGroupedTicket){
				printingEditor.putString("improuter_document_printer_id", "-1");
			}
			// apply writes asynchronously; the in-memory fields are already set, so nothing here
			// waits for it.
			printingEditor.apply();
			AppLog.d(TAG,"PRINT_CONFIG migrated how="+storedHowToPrint+"->"+preferencesHowToPrint+
					" where="+storedWhereToPrint+"->"+preferencesWhereToPrint);
		}
		// Read here but not written by savePreferences.
		preferencesGroupSaleDocument = p.getBoolean("preferencesGroupSaleDocument",true);
		// Clamped to 1..MAX_TICKET_COPIES: a stored "9" gives 5, and "0" gives 1.
		preferencesTicketCopies = Math.min(MAX_TICKET_COPIES, Math.max(1,Functions.mathIntegerFromString(p.getString("preferencesTicketCopies","1"),1)));
		preferencesQrReader = p.getString("preferencesQrReader","1").trim();
		preferencesCashlessManager = p.getString("preferencesCashlessManager","1").trim();
		preferencesCashlessNfcManager = p.getString("preferencesCashlessNfcManager","1").trim();
		preferencesCashlessInsufficientBalanceMode = p.getString("preferencesCashlessInsufficientBalanceMode","2").trim();
		cashlessUseQr = p.getBoolean("prefCashlessUseQr", true);
		cashlessUseNfc = p.getBoolean("prefCashlessUseNfc", false);
		allowSendDocumentsByMail=p.getBoolean("allowSendDocumentsByMail",true);

		numero_de_pedido = Integer.valueOf(p.getString("numero_de_pedido", "1"));
		virtuaPosConfigured = p.getBoolean("virtuaPosConfigured", false);
		token_fidelier =p.getString("token_fidelier","").trim();
		token_waylet =p.getString("token_waylet","").trim();
		waylet_commerceId =p.getString("waylet_commerceId","").trim();
		if (token_waylet.isEmpty() == true){
			token_waylet_active=false;
		}else{
			token_waylet_active=true;
		}
		token_waylet_production = p.getBoolean("token_waylet_production",false);
		token_format =p.getString("token_format","").trim();
		cashless_activo = p.getBoolean("cashless_activo",false);
		// Device identity fields are trimmed on load. savePreferences writes them back through
		// String.valueOf.
		android_id =p.getString("android_id", "0").trim();
		android_idtpv =p.getString("android_idtpv", "0").trim();
		android_world_id =p.getString("android_world_id", "0").trim();
		android_ntpv =p.getString("android_ntpv", "").trim();
		android_mochila =p.getString("android_mochila", "").trim();
		android_uuid =p.getString("android_uuid", "0").trim();
		// Taken from the device model on each load, not from storage.
		android_name = Build.MODEL;
		externalServerUrl =p.getString("externalServerUrl", "").trim();
		externalServerActive =p.getBoolean("externalServerActive",false);
		externalServerActiveHttps =p.getBoolean("externalServerActiveHttps",true);
		android_virtuapos_string =p.getString("android_virtuapos_string", "").trim();

		preferencias_payment_email_string =p.getString("preferencias_payment_email", "").trim();
		preferencias_payment_phone_string =p.getString("preferencias_payment_phone", "").trim();
		easyaddstring =p.getString("easyaddstring", "").trim();
		vmenu_string =p.getString("vmenu_string", "").trim();

		// Grid sizes use the same fallbacks as the field initialisers, 4 for dimensions and 0 for
		// the family ids.
		botoneraItemsCols = Functions.mathIntegerFromString(p.getString("botoneraItemsCols","4"),4);
		botoneraItemsRows = Functions.mathIntegerFromString(p.getString("botoneraItemsRows","4"),4);
		botoneraItemsStartFamilyId = Functions.mathIntegerFromString(p.getString("botoneraItemsStartFamilyId","0"),0);
		tableQuickActionsFamilyId = Functions.mathIntegerFromString(p.getString("tableQuickActionsFamilyId","0"),0);
		botoneraTYCCols = Functions.mathIntegerFromString(p.getString("botoneraTYCCols","4"),4);
		botoneraTYCRows = Functions.mathIntegerFromString(p.getString("botoneraTYCRows","4"),4);
		botoneraWaitersCols = Functions.mathIntegerFromString(p.getString("botoneraWaitersCols","4"),4);
		botoneraWaitersRows = Functions.mathIntegerFromString(p.getString("botoneraWaitersRows","4"),4);
		botoneraSalonsCols = Functions.mathIntegerFromString(p.getString("botoneraSalonsCols","4"),4);
		botoneraSalonsRows = Functions.mathIntegerFromString(p.getString("botoneraSalonsRows","4"),4);
		botoneraFunctionsCols = Functions.mathIntegerFromString(p.getString("botoneraFunctionsCols","4"),4);
		botoneraFunctionsRows = Functions.mathIntegerFromString(p.getString("botoneraFunctionsRows","4"),4);
		botoneraAdditivesCols = Functions.mathIntegerFromString(p.getString("botoneraAdditivesCols","4"),4);
		botoneraAdditivesRows = Functions.mathIntegerFromString(p.getString("botoneraAdditivesRows","4"),4);
		botoneraAdditivesObligedCols = Functions.mathIntegerFromString(p.getString("botoneraAdditivesObligedCols","4"),4);
		botoneraAdditivesObligedRows = Functions.mathIntegerFromString(p.getString("botoneraAdditivesObligedRows","4"),4);
		Opt_Maximo_Numero_mesa = Functions.mathIntegerFromString(p.getString("Opcion_Maximo_Numero_mesa","999"),999);
		Opt_Iniciar_Botoneras_Articulos_Despues_de_Venta = p.getBoolean("Opcion_Iniciar_Botoneras_Articulos_Despues_de_Venta",true);

		versiondata_android = p.getString("versiondata","");
		opt_Camareros_Activos = p.getBoolean("prefCamarerosActivar",false);
		opt_Numero_pedido_barra = p.getBoolean("prefopt_Numero_pedido_barra",false);
		optPrintTickets = p.getBoolean("optPrintTickets",true);
		optPrintCommands = p.getBoolean("optPrintCommands",false);
		optImpRouterSendCashDrawer = p.getBoolean("optImpRouterSendCashDrawer",false);
		optImpRouterSplitCommandBlocks = p.getBoolean("optImpRouterSplitCommandBlocks",false);
		opt_Numero_pedido_Mesa = p.getBoolean("prefopt_Numero_pedido_Mesa",false);
		opt_Salones_Activos  = p.getBoolean("prefPreguntaSalon",false);
		optCamarerosMantenerVentasContinuar  = p.getBoolean("prefCamarerosMantener",false);
		optCamarerosMantenerVentasContinuarESCESCCancelar  = p.getBoolean("DobleEscapeCancelaCamarero",true);
		optCamareroMesaCambiarPorActual  = p.getBoolean("CamareroMesaCambiarPorActual",false);
		opt_PreguntaComensales = p.getBoolean("prefPreguntaComensales",false);
		// Read with a true fallback although the field starts false, so a fresh store turns this
		// on.
		showAditivePriceInGrid  = p.getBoolean("show_additive_price_in_grid",true);
		show_modal_pad  = p.getBoolean("preference_show_modal_pad",true);
		show_modal_pad_optional  = p.getBoolean("preference_show_modal_pad_optional",true);
		opt_VerMesasGrandes= Boolean.valueOf(p.getBoolean("prefVerMesasGrandes",false));
		opt_VerMesasSoloActivas= Boolean.valueOf(p.getBoolean("prefVerMesasSoloActivas",false));
		optSalonBasicMode= Boolean.valueOf(p.getBoolean("prefSalonBasicMode",false));
		optSalonVisualSpacingMultiplier=p.getFloat("prefSalonVisualSpacingMultiplier",1.1f);
		opt_VerMesasSoloUsarMesas= Boolean.valueOf(p.getBoolean("prefVerMesasSoloUsarMesas",false));
		// Reset to false on each load rather than read from storage.
		opt_PrintTicketDatafono = false;
		nfc_actived = Boolean.valueOf(p.getBoolean("nfc_actived",false));
		optionFastSell = Boolean.valueOf(p.getBoolean("preference_fast_sell",false));
		// The fallback false differs from the field's initial true, so a fresh store sets it false
		// until the key is written.
		fast_sell_show_functions = Boolean.valueOf(p.getBoolean("preference_fast_sell_show_funcions",false));
		send_back = Boolean.valueOf(p.getBoolean("preference_send_back",false));
		cgp_registered = p.getBoolean("preference_cgp_registered",false);
		// The build override wins over the stored value, matching what savePreferences writes.
		dojoPaymentActive = isAutonoposDojoBuild() || p.getBoolean("dojoPaymentActive",false);
		dojoLastTransactionId = p.getString("dojoLastTransactionId","");

		opt_montar_pantalla_horizontal = Boolean.valueOf(p.getBoolean("prefPantallaGrande",true));
		AppLog.d(TAG,"opt_montar_pantalla_horizontal cargando:"+String.valueOf(opt_montar_pantalla_horizontal));


		int intConectadoTPV = Functions.mathIntegerFromString(p.getString("ConectedToTpv","0"),0);
		int intConectadoCloud = Functions.mathIntegerFromString(p.getString("ConectedToCloud","0"),0);
		// The ConectedToCloud string only supplies the default. It matters only while the
		// versionCloudConnected key has never been written, and then any non-zero number means
		// connected.
		versionCloudConnected = Boolean.valueOf(p.getBoolean("versionCloudConnected",(intConectadoCloud!=0)));
		versionDemoConnected = Boolean.valueOf(p.getBoolean("versionCloudDemo",false));
		// Both sync flags start false. sync_local_tables becomes true only with a cloud connection
		// and its stored flag, and the primary flag additionally needs sync_local_tables, so
		// without cloud both end false.
		sync_local_tables=false;
		if (versionCloudConnected) {
			if (Boolean.valueOf(p.getBoolean("preference_sync_local_tables", false))) {
				sync_local_tables = true;
			}
		}
		sync_local_tables_primary=false;
		if (sync_local_tables) {
			if (Boolean.valueOf(p.getBoolean("preference_sync_local_tables_primary", false))) {
				sync_local_tables_primary = true;
			}
		}
		// Reads virtuaPosConfigured a second time with the same key and default, which gives the
		// same value.
		virtuaPosConfigured = Boolean.valueOf(p.getBoolean("virtuaPosConfigured",false));
		optClaveAccesoConfig = p.getString("prefClaveAcceso","");
		optCerrarVenta = Boolean.valueOf(p.getBoolean("prefOptCerrarVenta",true));
		optCerrarVentaMesa = Boolean.valueOf(p.getBoolean("prefOptCerrarVentaMesa",true));
		optAllowCardPaymentWithoutPay = Boolean.valueOf(p.getBoolean("optAllowCardPaymentWithoutPay",true));
		optAllowCardPaymentWithoutPayPassword = Boolean.valueOf(p.getBoolean("optAllowCardPaymentWithoutPayPassword",true));
		optOnlyCardPaymentMethodsProgramming = Boolean.valueOf(p.getBoolean("optOnlyCardPaymentMethodsProgramming",true));
		supervisorPassword = p.getString("supervisorPassword","0000");
		optCerrarVentaPayment = Boolean.valueOf(p.getBoolean("prefOptObligaPayment",false));
		optAddBotonSalones = Boolean.valueOf(p.getBoolean("prefOptAddBotonSalones",true));
		askMenuQuantity = Boolean.valueOf(p.getBoolean("askMenuQuantity",true));
		opt_allow_send_partial_table_payments = p.getBoolean("opt_allow_send_partial_table_payments",true);
		optSellGridItemsUnitPriceShow=p.getBoolean("sell_grid_items_unit_price_show",true);
		// The false fallback differs from the field's initial true, so a fresh store hides the
		// subtotal column.
		optSellGridItemsSubtotalPriceShow=p.getBoolean("sell_grid_items_subtotal_price_show",false);
		optSellGridItemsFunctionDescontar=p.getBoolean("sell_grid_items_function_descontar",false);
		optSellGridItemsFunctionAddQuantity=p.getBoolean("sell_grid_items_function_add_quantity",true);
		optSellGridItemsFunctionLessQuantity=p.getBoolean("sell_grid_items_function_less_quantity",true);
		optSellGridItemsFunctionChangeDescription=p.getBoolean("sell_grid_items_function_change_description",true);
		optSellGridItemsFunctionAddNote=p.getBoolean("sell_grid_items_function_add_note",true);
		optSellGridItemsFunctionClaim=p.getBoolean("sell_grid_items_function_claim",true);
		optAddPlu = Boolean.valueOf(p.getBoolean("prefOptAddPlu",true));
		addPluLis = p.getString("prefAddPluList","");
		server_LinkUrl="tpvext/android/v2/link.php";
		// Connection fields use fixed fallbacks when their keys are absent. They feed the
		// local-mode serverUrl in calculateServersUrls.
		iplocal = p.getString("PrefConIP", "192.168.1.1");
		puerto = p.getString("PrefConPuerto", "78");
		// Each font size is read, then normalised; the stored fallbacks here differ from the field
		// initialisers.
		baseFontSize=p.getString("preferencias_font_size","18");
		baseFontSize=normalizeFontSizePreference(baseFontSize);
		buttonsFontSize=p.getString("preferencias_buttons_font_size","12");
		buttonsFontSize=normalizeFontSizePreference(buttonsFontSize);
		sellGridFontSize=p.getString("sell_grid_font_size","18");
		sellGridFontSize=normalizeFontSizePreference(sellGridFontSize);
		tablesFontSize=p.getString("tables_font_size","18");
		tablesFontSize=normalizeFontSizePreference(tablesFontSize);
		numericPadFontSize=p.getString("numeric_pad_font_size","18");
		numericPadFontSize=normalizeFontSizePreference(numericPadFontSize);
		PrefConID = p.getString("PrefConID","");
		// Passing the current field as the default keeps the in-memory value when the key is
		// absent, instead of clearing it.
		PrefConMail = p.getString("PrefConMail",PrefConMail);
		PrefConPass = p.getString("PrefConPass",PrefConPass);
		PrefConCreateAccount = Boolean.valueOf(p.getBoolean("PrefConCreateAccount",false));
		veriFactuActive = Boolean.valueOf(p.getBoolean("PrefConVeriFactu",false));
		veriFactuConfirmed = Boolean.valueOf(p.getBoolean("PrefConVeriFactuConfirmed",false));
		veriFactuCloudExist = Boolean.valueOf(p.getBoolean("PrefConVeriFactuClodExist",false));
		veriFactuNif = p.getString("PrefConNIF",veriFactuNif);
		veriFactuName = p.getString("PrefConVeriFactuName",veriFactuName);
		veriFactuLocalName = p.getString("PrefConVeriFactuLocalName",veriFactuLocalName);
		veriFactuAddress = p.getString("PrefConVeriFactuAddress",veriFactuAddress);
		veriFactuLocality = p.getString("PrefConVeriFactuLocality",veriFactuLocality);
		veriFactuZipcode = p.getString("PrefConVeriFactuZipcode",veriFactuZipcode);
		veriFactuPhone = p.getString("PrefConVeriFactuPhone",veriFactuPhone);
		veriFactuExtra01 = p.getString("PrefConVeriFactuExtra01",veriFactuExtra01);
		veriFactuExtra02 = p.getString("PrefConVeriFactuExtra02",veriFactuExtra02);
		veriFactuLastHash = p.getString("veriFactuLastHash","");
		veriFactuLastDoc = p.getString("veriFactuLastDoc","");
		veriFactuLastDocDate = p.getString("veriFactuLastDocDate","");
		lastClosedDocumentType = p.getString("lastClosedDocumentType","").trim();
		lastClosedDocumentName = p.getString("lastClosedDocumentName","").trim();

		veriFactuDocumentNumber = p.getLong("veriFactuDocumentNumber",1L);
		veriFactuDocumentSerial = p.getInt("veriFactuDocumentSerial",1);
		// The default is computed by calling getFormattedYear before veriFactuDocumentYear is
		// replaced, and that call can reset noteDocumentNumber. The noteDocumentNumber load that
		// follows replaces it anyway.
		veriFactuDocumentYear = p.getInt("veriFactuDocumentYear",Globals.getFormattedYear());
		noteDocumentNumber = p.getLong("noteDocumentNumber",1L);

		// URLs are derived only after all connection fields are loaded.
		calculateServersUrls();
		show_current_preferences("Load");
	}
	/**
	 * Logs a fixed set of connection and fiscal fields, tagged with the caller's label.
	 */
	public static void show_current_preferences(String Source){
		AppLog.d(TAG, "PREFERENCES ("+Source+"):");
		AppLog.d(TAG, "PREFERENCES\t\t\t\t :virtuaPosConfigured   "+virtuaPosConfigured);
		AppLog.d(TAG, "PREFERENCES\t\t\t\t :versionCloudConnected "+String.valueOf(versionCloudConnected));
		AppLog.d(TAG, "PREFERENCES\t\t\t\t :versionDemo\t    "+versionDemoConnected);
		AppLog.d(TAG, "PREFERENCES\t\t\t\t :PrefConVeriFactu          "+veriFactuActive);
		AppLog.d(TAG, "PREFERENCES\t\t\t\t :PrefConVeriFactuConfirmed "+veriFactuConfirmed);
		AppLog.d(TAG, "PREFERENCES\t\t\t\t :veriFactuCloudExist "+veriFactuCloudExist);
		AppLog.d(TAG, "PREFERENCES\t\t\t\t :veriFactuNif: "+veriFactuNif);
		AppLog.d(TAG, "PREFERENCES\t\t\t\t :veriFactuName: "+veriFactuName);
		AppLog.d(TAG, "PREFERENCES\t\t\t\t :veriFactuLocalName: "+veriFactuLocalName);
		AppLog.d(TAG, "PREFERENCES\t\t\t\t :veriFactuAddress: "+veriFactuAddress);
		AppLog.d(TAG, "PREFERENCES\t\t\t\t :veriFactuLocality: "+veriFactuLocality);
		AppLog.d(TAG, "PREFERENCES\t\t\t\t :veriFactuZipcode: "+veriFactuZipcode);
		AppLog.d(TAG, "PREFERENCES\t\t\t\t :veriFactuPhone: "+veriFactuPhone);
		AppLog.d(TAG, "PREFERENCES\t\t\t\t :veriFactuExtra01: "+veriFactuExtra01);
		AppLog.d(TAG, "PREFERENCES\t\t\t\t :veriFactuExtra02: "+veriFactuExtra02);
		// The access password itself is never written to the log.
		AppLog.d(TAG, "PREFERENCES\t\t\t\t :optClaveAccesoConfig\t    "+((optClaveAccesoConfig == null || optClaveAccesoConfig.equals("")) ? "" : "****"));
		AppLog.d(TAG, "PREFERENCES\t\t\t\t :iplocal\t\t\t        "+iplocal);
		AppLog.d(TAG, "PREFERENCES: android_world_id: "+android_world_id);
		AppLog.d(TAG, "PREFERENCES: android_idtpv: "+android_idtpv);
		AppLog.d(TAG, "PREFERENCES: android_ntpv: "+android_ntpv);
		AppLog.d(TAG, "PREFERENCES: android_mochila: "+android_mochila);
		AppLog.d(TAG, "PREFERENCES: android_virtuapos_string: "+android_virtuapos_string);
	}

	/**
	 * Pre-increments, so the first call in a process returns 1.
	 */
	public static int getAndroid_token_id(){
		android_token_id++;
		return android_token_id;
	}

	//---------- PROCESAMIENTO DE DATOS ------------
	public static void ProcessWebFunction(SharedPreferences prefs,String result){
		// Only the autoconfig function is acted on; any other funcion value is parsed and then
		// ignored.
		try {
			JSONObject jsonresult = new JSONObject(result);
			AppLog.d(TAG, "ProcessWebFunction = : "+jsonresult.length());
			String string_funcion= jsonresult.getString("funcion");
			if (string_funcion.equals("autoconfig")){
				AppLog.d(TAG, "REcibido processFinish= : "+result.toString());
				// getString throws when a key is missing. A reply without puerto therefore leaves
				// the new iplocal and ipexterna in memory but skips savePreferences.
				Globals.iplocal = jsonresult.getString("iplocal");
				Globals.ipexterna = jsonresult.getString("ipexterna");
				Globals.puerto = jsonresult.getString("puerto");
				savePreferences(prefs);
			}
		} catch (JSONException e) {
			AppLog.d(TAG, "ERROR = : ");
			e.printStackTrace();
		}
	}

	/**
	 * Applies a device-link reply to the globals and saves them. It returns false, with nothing
	 * saved, when the text is not a JSON object or a required key is missing; fields assigned
	 * before the failure stay changed in memory.
	 */
	public static boolean ProcessWebLink(SharedPreferences prefs,String result){
		// The response carries tokens and keys, so only its length is logged.
		AppLog.d(TAG, "ProcessWebLink = : length="+(result==null?0:result.length()));

		Boolean linkResponseAccepted = true;
		try {
			JSONObject jsonresult = new JSONObject(result);
			// idtpv is required and read first, so a reply without it changes no field.
			android_idtpv = jsonresult.getString("idtpv");
			if (jsonresult.has("world_id")) {
				android_world_id = jsonresult.getString("world_id");
			}
			if (jsonresult.has("ntpv")) {
				android_ntpv = EncodeFunctions.decodificar_base64(jsonresult.getString("ntpv"));
			}
			// A JSONException inside processJsonLicenseObject comes out as a RuntimeException,
			// which the catch below does not handle.
			processJsonLicenseObject(jsonresult);
			GlobalProcess.processJsonVeriFactuObject(jsonresult);
			if (jsonresult.has("veriFactuSerial")){
				Integer serial = jsonresult.getInt("veriFactuSerial");
				veriFactuDocumentSerial = serial;
			}
			if (jsonresult.has("veriFactuLastHash")){
				veriFactuLastHash = EncodeFunctions.decodificar_base64(jsonresult.getString("veriFactuLastHash"));
			}
			if (jsonresult.has("veriFactuDocumentNumber")){
				veriFactuDocumentNumber=Long.valueOf(jsonresult.getInt("veriFactuDocumentNumber"));
			}
			if (jsonresult.has("veriFactuLastDoc")){
				veriFactuLastDoc = EncodeFunctions.decodificar_base64(jsonresult.getString("veriFactuLastDoc"));
			}
			if (jsonresult.has("veriFactuLastDocDate")){
				veriFactuLastDocDate = EncodeFunctions.decodificar_base64(jsonresult.getString("veriFactuLastDocDate"));
			}
			// These three are cleared first, so a reply without them empties the stored values
			// instead of keeping the old ones.
			easyaddstring="";
			vmenu_string="";
			android_virtuapos_string="";
			if (jsonresult.has("android_virtuapos_string")){android_virtuapos_string=jsonresult.getString("android_virtuapos_string"); }
			if (jsonresult.has("easyaddstring")){easyaddstring=jsonresult.getString("easyaddstring"); }
			if (jsonresult.has("vmenu_string")){vmenu_string=jsonresult.getString("vmenu_string"); }

			// Flags go through MathFunctions.objectToBool. Most string values in this block arrive
			// base64-encoded and are decoded before assignment.
			if (jsonresult.has("cashless_status")){cashless_activo= MathFunctions.objectToBool(jsonresult.opt("cashless_status"));}
			if (jsonresult.has("cashless_key")){token_format = EncodeFunctions.decodificar_base64(jsonresult.getString("cashless_key"));}
			if (jsonresult.has("cashless_fidelier_token")){token_fidelier = EncodeFunctions.decodificar_base64(jsonresult.getString("cashless_fidelier_token"));}
			// The base64 virtuapos_string key is applied after the plain android_virtuapos_string
			// key, so it wins when both are present.
			if (jsonresult.has("virtuapos_string")){android_virtuapos_string = EncodeFunctions.decodificar_base64(jsonresult.getString("virtuapos_string"));}
			if (jsonresult.has("waylet_token")){AppLog.d(TAG, "cashless_key = waylet_token: <hidden>");token_waylet = EncodeFunctions.decodificar_base64(jsonresult.getString("waylet_token"));}
			if (jsonresult.has("waylet_commerceId")){AppLog.d(TAG, "cashless_key = waylet_token: "+jsonresult.getString("waylet_commerceId"));waylet_commerceId = EncodeFunctions.decodificar_base64(jsonresult.getString("waylet_commerceId"));}
			if (jsonresult.has("waylet_token_production")){token_waylet_production= MathFunctions.objectToBool(jsonresult.opt("waylet_token_production"));}
			if (token_waylet.equals("") == true){
				token_waylet_active=false;
			}else{
				token_waylet_active=true;
			}
			if (jsonresult.has("cgp_merchant_id")){AppLog.d(TAG, "cgp_merchant_id = cgp_merchant_id: "+jsonresult.getString("cgp_merchant_id"));CGP_merchantId = EncodeFunctions.decodificar_base64(jsonresult.getString("cgp_merchant_id"));}
			if (jsonresult.has("cgp_terminal_id")){AppLog.d(TAG, "cgp_terminal_id = cgp_terminal_id: "+jsonresult.getString("cgp_terminal_id"));CGP_terminalId = EncodeFunctions.decodificar_base64(jsonresult.getString("cgp_terminal_id"));}
			if (jsonresult.has("cgp_activation_code")){AppLog.d(TAG, "cgp_activation_code = cgp_activation_code: <hidden>");CGP_activationCode = EncodeFunctions.decodificar_base64(jsonresult.getString("cgp_activation_code"));}
			// Receives the full reply before anything is saved.
			CloudTableLayoutManager.onCloudLinked(DatabaseProvider.get(),jsonresult);
			show_current_preferences("ProcessWebLink");
			// Saving also recomputes the server URLs from the new state.
			savePreferences(prefs);
		} catch (JSONException e){
			AppLog.d(TAG, "ERROR = montar cosas...: ");
			e.printStackTrace();
			linkResponseAccepted = false;
		}
		return linkResponseAccepted;
	}

	/**
	 * Adds the device identity and a send timestamp to the given object and returns that same
	 * object, overwriting any keys of the same names. The uuid goes through getVariantAndroidUuid.
	 */
	public static JSONObject addDataToSend(JSONObject data_to_send){
		try {
			data_to_send.put("sendtimestamp",Functions.timestampMiliSeconds());
			data_to_send.put("android_id",android_id);
			data_to_send.put("android_version", Build.VERSION.RELEASE);
			data_to_send.put("android_idtpv",android_idtpv);
			data_to_send.put("android_uuid",getVariantAndroidUuid());
			data_to_send.put("android_name",android_name);
			data_to_send.put("android_tokenid", String.valueOf(Globals.android_tokenid));
			data_to_send.put("android_virtuapos_string", String.valueOf(Globals.android_virtuapos_string));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data_to_send;
	}

	/**
	 * Returns the trimmed android_uuid unchanged when the variant text or the uuid is empty, or
	 * when the uuid is "0". Otherwise it strips at most one listed prefix and prepends the
	 * variant: variant "zentura-" with uuid "apos-1234" gives "zentura-1234".
	 */
	public static String getVariantAndroidUuid(){
		String result = android_uuid==null ? "" : android_uuid.trim();
		String currentVariant = "";
		if (currentVariant==null){
			currentVariant = "";
		}
		currentVariant = currentVariant.trim();
		if ("".equals(currentVariant) || result.equals("") || result.equals("0")){
			return result;
		}
		String[] prefixes = new String[]{"apos-","autonopos-","blattapos-","zentura-"};
		for (String prefix : prefixes){
			if (result.startsWith(prefix)){
				result = result.substring(prefix.length());
				break;
			}
		}
		return currentVariant+result;
	}

	/**
	 * Queues a sale by inserting its JSON, base64-encoded, into json_tickets under uuid. It
	 * returns false only for an SQLException; other exceptions propagate.
	 */
	public static boolean saveSellToSendInBackground(String uuid,String json_data_sell){
		AppLog.d("TABLEPROCESS","venta_guardada_en_cola_local uuid="+uuid+" (tabla json_tickets, pendiente de enviar)");
		String Query = "INSERT Into json_tickets (uuid,data) VALUES (?,?)";
		try {
			DatabaseProvider.get().execSQL(Query,new Object[]{uuid,EncodeFunctions.codificar_base64(json_data_sell)});
			AppLog.d(TAG,"PRINT_FLOW:saveSellToSendInBackground ok uuid="+uuid+" rawLen="+(json_data_sell==null?0:json_data_sell.length()));
			return true;
		}catch (SQLException throwable){
			AppLog.e(TAG,"Error al realizar la insercion de ticket");
			AppLog.e(TAG,"PRINT_FLOW:saveSellToSendInBackground error uuid="+uuid+" rawLen="+(json_data_sell==null?0:json_data_sell.length()),throwable);
			throwable.printStackTrace();
			return false;
		}
	}

	/**
	 * Replaces the stored data of the queued row with this uuid. A uuid with no row updates
	 * nothing and still returns true.
	 */
	public static boolean updateSellToSendInBackground(String uuid,String json_data_sell){
		try {
			DatabaseProvider.get().execSQL("UPDATE json_tickets SET data = ? WHERE uuid = ?",new Object[]{EncodeFunctions.codificar_base64(json_data_sell),uuid});
			AppLog.d(TAG,"PRINT_FLOW:updateSellToSendInBackground ok uuid="+uuid+" rawLen="+(json_data_sell==null?0:json_data_sell.length()));
			return true;
		}catch (SQLException throwable){
			AppLog.e(TAG,"Error al actualizar ticket en background");
			AppLog.e(TAG,"PRINT_FLOW:updateSellToSendInBackground error uuid="+uuid+" rawLen="+(json_data_sell==null?0:json_data_sell.length()),throwable);
			throwable.printStackTrace();
			return false;
		}
	}

	/**
	 * Case-insensitive substring test. The plain "timeout" check already covers the first two, and
	 * "timed out" catches messages such as "Read timed out".
	 */
	public static boolean isSocketTimeoutConnectionError(String errorMessage){
		if (errorMessage==null){
			return false;
		}
		String normalizedError=errorMessage.toLowerCase(Locale.US);
		return normalizedError.contains("sockettimeoutexception") ||
				normalizedError.contains("connection_error_type=sockettimeoutexception") ||
				normalizedError.contains("timed out") ||
				normalizedError.contains("timeout");
	}

	/**
	 * Marks a queued sale so its status is checked before it is resent. The counter is set to 0
	 * only when absent, so repeated calls keep the running count, and a null sendError keeps the
	 * previously recorded error.
	 */
	public static void prepareSellForStatusCheck(JSONObject jsonToSend,String sendError){
		if (jsonToSend==null){
			return;
		}
		try {
			jsonToSend.put(BACKGROUND_TICKET_CHECK_STATUS_BEFORE_SEND_KEY,true);
			if (!jsonToSend.has(BACKGROUND_TICKET_CHECK_STATUS_COUNT_KEY)){
				jsonToSend.put(BACKGROUND_TICKET_CHECK_STATUS_COUNT_KEY,0);
			}
			if (sendError!=null){
				jsonToSend.put(BACKGROUND_TICKET_LAST_SEND_ERROR_KEY,sendError);
			}
		} catch (JSONException throwable) {
			AppLog.e(TAG,"Error preparando ticket para comprobacion de estado",throwable);
		}
	}

	/**
	 * Strips all five BACKGROUND_TICKET_* local keys. The IMPROUTER_* keys are left in place.
	 */
	public static void removeBackgroundTicketLocalKeys(JSONObject jsonToSend){
		if (jsonToSend==null){
			return;
		}
		jsonToSend.remove(BACKGROUND_TICKET_SKIP_REPRINT_KEY);
		jsonToSend.remove(BACKGROUND_TICKET_CHECK_STATUS_BEFORE_SEND_KEY);
		jsonToSend.remove(BACKGROUND_TICKET_CHECK_STATUS_COUNT_KEY);
		jsonToSend.remove(BACKGROUND_TICKET_LAST_SEND_ERROR_KEY);
		jsonToSend.remove(BACKGROUND_TICKET_LAST_STATUS_KEY);
	}

	//devuelve numero de pedidos por enviar
	public static Long get_tickets_pendientes(){
		// count(*) yields a single row, so the loop reads it once. Any failure, including a null
		// database, leaves the result at 0.
		long valor_1 = 0;
		String Query = "Select count(*) from json_tickets";
		try {
			Cursor cursor = DatabaseProvider.get().rawQuery(Query, null);
			if (cursor != null) {
				if (cursor.moveToFirst() == true){
					do {
						valor_1 = cursor.getLong(0);
					} while(cursor.moveToNext());
				}
			}
		}catch(Exception throwable){throwable.printStackTrace();}
		return valor_1;
	}

	/**
	 * Scans queued sales oldest first for a v5 sale close of this table whose status is closed. It
	 * returns that sale's sale_uuid, else its uniqueID, else the queue row's uuid, and "" when
	 * nothing matches.
	 */
	public static String getPendingCloudTableCloseUuid(int tableNumber){
		// A null database or a non-positive table number returns "" without querying.
		if (tableNumber<=0 || DatabaseProvider.get()==null){
			return "";
		}
		Cursor cursor=null;
		try {
			cursor=DatabaseProvider.get().rawQuery("SELECT uuid, data FROM json_tickets ORDER BY rowid ASC",null);
			while (cursor!=null && cursor.moveToNext()){
				// Rows with empty data are skipped. A row whose data does not decode or parse
				// throws, which ends the whole scan with "".
				String encodedData=cursor.getString(1);
				if (encodedData==null || encodedData.equals("")){
					continue;
				}
				JSONObject sale=new JSONObject(EncodeFunctions.decodificar_base64(encodedData));
				if (!"virtuapos.sale.close.v5".equals(sale.optString("schema",""))){
					continue;
				}
				JSONObject table=sale.optJSONObject("table");
				if (table==null || table.optInt("number",0)!=tableNumber || !"closed".equals(table.optString("status",""))){
					continue;
				}
				String saleUuid=sale.optString("sale_uuid",sale.optString("uniqueID","")).trim();
				return saleUuid.equals("") ? (cursor.getString(0)==null ? "" : cursor.getString(0).trim()) : saleUuid;
			}
		}catch (Exception e){
			AppLog.e(TAG,"No se pudo revisar la cola de cierres de mesa "+tableNumber,e);
		} finally {
			// The cursor is closed on every path, including the early return from inside the loop.
			if (cursor!=null){
				cursor.close();
			}
		}
		return "";
	}

	/**
	 * Deletes the queued row by uuid. Deleting a uuid that is not queued is not an error and
	 * returns true.
	 */
	public static boolean  borrar_json_ticket(String uuid){
		String Query = "DELETE FROM json_tickets where uuid = ?";
		try {
			DatabaseProvider.get().execSQL(Query,new Object[]{uuid});
		}catch (SQLException throwable){
			AppLog.e(TAG,"Error al realizar el borrado de ticket");
			throwable.printStackTrace();
			return false;
		}
		return true;
	}

	public static String getFormattedDate(){
		return DateFormats.now("dd-MM-yyyy");
	}

	/**
	 * Side effect: when the current year is greater than veriFactuDocumentYear, noteDocumentNumber
	 * is reset to 1 in memory only. This method does not change veriFactuDocumentYear.
	 */
	public static int getFormattedYear(){
		int newYear=Integer.valueOf(DateFormats.now("yyyy"));
		if (newYear > veriFactuDocumentYear){
			noteDocumentNumber=1L;
		}
		return newYear;
	}

	public static String getFormattedISODate(){
		return DateFormats.now("yyyy-MM-dd'T'HH:mm:ssZ");
	}

	/**
	 * Builds the tax-agency QR validation link, choosing the production or pre-production host and
	 * the Verifactu or non-Verifactu path, with the four values as query parameters. When
	 * printFiscal is false it returns a fixed message text, not a URL. The veriFactuNif parameter
	 * hides the static field of the same name.
	 */
	public static String getVerifactuUrl(boolean printFiscal,boolean veriFactu,boolean production,String veriFactuNif,String veriFactuNumber,String veriFactuDate,String veriFactuAmount){
		if (printFiscal){
			if(veriFactu){
				if (production){
					return "https://www2.agenciatributaria.gob.es/wlpl/TIKE-CONT/ValidarQR?nif="+veriFactuNif+"&numserie="+veriFactuNumber+"&fecha="+veriFactuDate+"&importe="+veriFactuAmount; // Verifactu con produccion
				}else{
					return "https://prewww2.aeat.es/wlpl/TIKE-CONT/ValidarQR?nif="+veriFactuNif+"&numserie="+veriFactuNumber+"&fecha="+veriFactuDate+"&importe="+veriFactuAmount; // Verifactu con preproduccion
				}
			}else{
				if (production){
					return "https://www2.agenciatributaria.gob.es/wlpl/TIKE-CONT/ValidarQRNoVerifactu?nif="+veriFactuNif+"&numserie="+veriFactuNumber+"&fecha="+veriFactuDate+"&importe="+veriFactuAmount; // No Verifactu con produccion
				}else{
					return "https://prewww2.aeat.es/wlpl/TIKE-CONT/ValidarQRNoVerifactu?nif="+veriFactuNif+"&numserie="+veriFactuNumber+"&fecha="+veriFactuDate+"&importe="+veriFactuAmount; // No Verifactu con preproduccion
				}
			}
		}else{
			return "No es un documento Veri*Factu"; // No es un doc Verifactu.
		}
	}

	/**
	 * Null, blank or unparsable text counts as not expired. Slashes are accepted as separators
	 * because they are turned into hyphens first.
	 */
	public static boolean isLicenseExpired(String licenceDateString) {

		if (licenceDateString == null)
			return false;

		if (licenceDateString.trim().equals(""))
			return false;

		String dateStr = licenceDateString.trim().replace('/', '-');
		SimpleDateFormat sdf =
				DateFormats.newFormat("yyyy-MM-dd");
		try {
			Date date = sdf.parse(dateStr);
			if (date == null) return false;

			// The license stays valid through its expiry day.
			Calendar lic = Calendar.getInstance();
			lic.setTime(date);
			// The day after the expiry date is what gets compared, so the license is expired from
			// that following day on.
			lic.add(Calendar.DAY_OF_MONTH, 1);
			// Dates are compared as yyyymmdd integers, so the time of day plays no part. Example:
			// an expiry on day 31 of month 3 of year Y rolls over to month 4, day 1, which gives
			// Y*10000+401, and the license counts as expired from that day on.
			int licDate =
					lic.get(Calendar.YEAR) * 10000
							+ (lic.get(Calendar.MONTH) + 1) * 100
							+ lic.get(Calendar.DAY_OF_MONTH);

			Calendar now = Calendar.getInstance();
			int today =
					now.get(Calendar.YEAR) * 10000
							+ (now.get(Calendar.MONTH) + 1) * 100
							+ now.get(Calendar.DAY_OF_MONTH);

			return today >= licDate;
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * Whole days from today's midnight to the target's midnight, negative for past dates. -1 is
	 * returned both for null, blank or unparsable text and for a date exactly one day past.
	 */
	public static int daysUntil(String licenceDateString){
		if (licenceDateString == null)
			return -1;

		if (licenceDateString.trim().equals(""))
			return -1;

		String dateStr = licenceDateString.trim().replace('/', '-');
		SimpleDateFormat sdf =
				DateFormats.newFormat("yyyy-MM-dd");
		AppLog.d(TAG,"Dias hasta:"+licenceDateString);
		try {
			Date date = sdf.parse(dateStr);
			if (date == null) return -1;

			// Obtener fecha actual (hoy)
			Date hoy = new Date();
			Calendar calHoy = Calendar.getInstance();
			calHoy.setTime(hoy);
			calHoy.set(Calendar.HOUR_OF_DAY, 0);
			calHoy.set(Calendar.MINUTE, 0);
			calHoy.set(Calendar.SECOND, 0);
			calHoy.set(Calendar.MILLISECOND, 0);

			// Obtener fecha objetivo
			Calendar calTarget = Calendar.getInstance();
			calTarget.setTime(date);
			calTarget.set(Calendar.HOUR_OF_DAY, 0);
			calTarget.set(Calendar.MINUTE, 0);
			calTarget.set(Calendar.SECOND, 0);
			calTarget.set(Calendar.MILLISECOND, 0);

			// Calcular diferencia en milisegundos y convertir a días
			long diffInMillis = calTarget.getTimeInMillis() - calHoy.getTimeInMillis();
			AppLog.d(TAG,"Dias hasta:"+"Dias"+ TimeUnit.MILLISECONDS.toDays(diffInMillis));
			// toDays truncates toward zero, so partial days never round up.
			return (int) TimeUnit.MILLISECONDS.toDays(diffInMillis);


		} catch (ParseException e) {
			AppLog.d(TAG,"Dias hasta: ERROR");
			e.printStackTrace();
			return -1;
		}
	}

	public static String getLocalDateTime(){
		return DateFormats.now("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Same pattern as getLocalDateTime, but in UTC.
	 */
	public static String getUtcDateTime(){
		return DateFormats.utcNow("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Clears every option list and refills it, so calling this again does not duplicate entries.
	 * The country codes match the keys validateNifPorPais looks up, including EL and XI.
	 */
	public static void fillCountries(){
		customerTypeRegime.clear();
		customerTypeRegime.add(new CustomerTaxRegime("01","Régimen General de IVA/IGIC/IPSI"));
		customerTypeRegime.add(new CustomerTaxRegime("04","Recargo de equivalencia"));

		customerIDTypeES.clear();
		customerIDTypeES.add(new CustomerIDType("","Factura"));
		customerIDTypeES.add(new CustomerIDType("--","Factura Simplificada"));

		customerIDTypeEU.clear();
		customerIDTypeEU.add(new CustomerIDType("02","NIF IVA"));
		customerIDTypeEU.add(new CustomerIDType("--","Factura Simplificada"));
		customerIDTypeEU.add(new CustomerIDType("03","Pasaporte"));
		customerIDTypeEU.add(new CustomerIDType("04","ID en país de residencia"));
		customerIDTypeEU.add(new CustomerIDType("05","Certificado de residencia"));
		customerIDTypeEU.add(new CustomerIDType("06","Otro documento provatorio"));
		customerIDTypeEU.add(new CustomerIDType("07","No censado"));

		customerIDTypeNoEU.clear();
		customerIDTypeNoEU.add(new CustomerIDType("--","Factura Simplificada"));
		customerIDTypeNoEU.add(new CustomerIDType("03","Pasaporte"));
		customerIDTypeNoEU.add(new CustomerIDType("04","ID en país de residencia"));
		customerIDTypeNoEU.add(new CustomerIDType("05","Certificado de residencia"));
		customerIDTypeNoEU.add(new CustomerIDType("06","Otro documento provatorio"));
		customerIDTypeNoEU.add(new CustomerIDType("07","No censado"));


		countriesES.clear();
		// 🇪🇸 ESPAÑA (SOLO ES)
		countriesES.add(new CountryItem("ES", "España"));


		countriesEU.clear();
		// Unión Europea (27 + XI Irlanda del Norte)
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
		// Países NO UE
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

	/**
	 * Checks only the format of a tax number for the given country. nif must be non-null because
	 * it is upper-cased and trimmed first. The country code is matched case-insensitively, and a
	 * country without a pattern returns false. Example: ("es", "b1234567x") matches ES as one
	 * letter, seven digits and a letter or digit.
	 */
	public static boolean validateNifPorPais(String countryCode, String nif) {
		nif = nif.toUpperCase().trim();
		if (nif == null || countryCode == null) return false;

		// The pattern map is rebuilt on every call.
		Map<String, Pattern> patterns = new HashMap<>();

		// ======= Formatos nacionales por país =======
		patterns.put("DE", Pattern.compile("^\\d{9}$"));                  // Alemania
		patterns.put("AT", Pattern.compile("^[A-Z0-9]{9}$"));             // Austria
		patterns.put("BE", Pattern.compile("^\\d{10}$"));                 // Bélgica
		patterns.put("CY", Pattern.compile("^[A-Z0-9]{9}$"));             // Chipre
		patterns.put("CZ", Pattern.compile("^\\d{8,10}$"));               // Chequia
		patterns.put("DK", Pattern.compile("^\\d{8}$"));                  // Dinamarca
		patterns.put("SK", Pattern.compile("^\\d{10}$"));                 // Eslovaquia
		patterns.put("SI", Pattern.compile("^\\d{8}$"));                  // Eslovenia
		patterns.put("EE", Pattern.compile("^\\d{9}$"));                  // Estonia
		patterns.put("ES", Pattern.compile("^[A-Z]\\d{7}[A-Z0-9]$"));     // España
		patterns.put("FI", Pattern.compile("^\\d{8}$"));                  // Finlandia
		patterns.put("FR", Pattern.compile("^[A-Z0-9]{11}$"));            // Francia
		patterns.put("EL", Pattern.compile("^\\d{9}$"));                  // Grecia
		patterns.put("GB", Pattern.compile("^[A-Z0-9]{5}$|^[A-Z0-9]{9}$|^[A-Z0-9]{12}$")); // Reino Unido
		patterns.put("XI", Pattern.compile("^[A-Z0-9]{5}$|^[A-Z0-9]{9}$|^[A-Z0-9]{12}$")); // Irlanda del Norte
		patterns.put("NL", Pattern.compile("^[A-Z0-9]{12}$"));            // Países Bajos
		patterns.put("HU", Pattern.compile("^\\d{8}$"));                  // Hungría
		patterns.put("IT", Pattern.compile("^\\d{11}$"));                 // Italia
		patterns.put("IE", Pattern.compile("^[A-Z0-9]{8,9}$"));           // Irlanda
		patterns.put("LV", Pattern.compile("^\\d{11}$"));                 // Letonia
		patterns.put("LT", Pattern.compile("^\\d{9}$|^\\d{12}$"));        // Lituania
		patterns.put("LU", Pattern.compile("^\\d{8}$"));                  // Luxemburgo
		patterns.put("MT", Pattern.compile("^\\d{8}$"));                  // Malta
		patterns.put("PL", Pattern.compile("^\\d{10}$"));                 // Polonia
		patterns.put("PT", Pattern.compile("^\\d{9}$"));                  // Portugal
		patterns.put("SE", Pattern.compile("^\\d{12}$"));                 // Suecia
		patterns.put("BG", Pattern.compile("^\\d{9}$|^\\d{10}$"));        // Bulgaria
		patterns.put("RO", Pattern.compile("^[1-9]\\d{1,9}$"));           // Rumanía (sin ceros iniciales)

		// ======= Validación final =======
		Pattern p = patterns.get(countryCode.toUpperCase());
		return p != null && p.matcher(nif).matches();
	}

	/**
	 * The string must be exactly nine characters: eight digits, then a control letter that equals
	 * the letters table at the number modulo 23. Example: 12345678 mod 23 is 14, and the letter at
	 * index 14 is Z, so "12345678Z" and "12345678z" both pass. Nothing is trimmed, so surrounding
	 * spaces make it fail.
	 */
	public static boolean esDniValido(String dni) {
		// Letras de control según el método oficial español
		final String letras = "TRWAGMYFPDXBNJZSQVHLCKE";

		if (dni != null) {
			if (dni.length() == 9) {
				// Separar números y letra
				String numerosStr = dni.substring(0, 8);
				char letra = Character.toUpperCase(dni.charAt(8));

				// Comprobar que los 8 primeros caracteres son números
				if (!numerosStr.matches("\\d{8}")) {
					return false;
				}

				int numeros = Integer.parseInt(numerosStr);
				char letraCorrecta = letras.charAt(numeros % 23);

				return letra == letraCorrecta;
			}
		}
		return false;
	}

	/**
	 * Returns false. defaultHowToPrint, defaultWhereToPrint, savePreferences, loadPreferences and
	 * the dojoPaymentActive initialiser all branch on its result.
	 */
	public static boolean isAutonoposDojoBuild(){
		return false;
	}

	/** True when this build can print through the posprinterdriver app (destination "1"). */
	public static boolean supportsPosPrinterDriver(){
		return com.app.BuildConfig.POSPRINTERDRIVER_ENABLED;
	}

	/**
	 * Replaces any previous registration, since only one salon listener exists at a time.
	 */
	public static void registerSalonStatusListener(String salonId, SalonStatusListener listener){
		currentSalonStatusListenerId=salonId;
		salonStatusListener=listener;
	}

	/**
	 * Clears the slot only when the given listener is the registered one, so an older screen
	 * cannot remove a newer screen's listener.
	 */
	public static void unregisterSalonStatusListener(SalonStatusListener listener){
		if (salonStatusListener==listener){
			salonStatusListener=null;
			currentSalonStatusListenerId="";
		}
	}

	/**
	 * Calls the listener synchronously on the caller's thread and reports whether it was called.
	 * It returns false when nothing is registered or the salon id differs.
	 */
	public static boolean notifySalonStatusListener(String salonId,JSONObject data){
		if (salonStatusListener==null){
			return false;
		}
		if (!currentSalonStatusListenerId.equals(salonId)){
			return false;
		}
		salonStatusListener.onSalonStatusUpdated(salonId,data);
		return true;
	}

	/**
	 * Replaces Json_mesas_salon with the reply's data array. Without that array, the old value is
	 * kept and the error is printed.
	 */
	public static void set_salon_status(JSONObject json_data_respuesta) {
		AppLog.d(TAG,"json_data_respuesta="+json_data_respuesta);
		try {
			Json_mesas_salon = json_data_respuesta.getJSONArray("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Advances the order number, wrapping from 999 to 1, saves all preferences and returns the new
	 * number; 999 gives 1, and 5 gives 6.
	 */
	public static Integer dame_numero_de_pedido(Context cont){
		numero_de_pedido = numero_de_pedido+1;
		if (numero_de_pedido>999) {numero_de_pedido=1;}
		Globals.savePreferences(cont);
		return numero_de_pedido;
	}

	/**
	 * Receives the salon updates that notifySalonStatusListener delivers.
	 */
	public interface SalonStatusListener{
		void onSalonStatusUpdated(String salonId,JSONObject data);
	}

	/**
	 * Notified on the main thread when processJsonLicenseObject changes expireDate or
	 * cur_key_mode.
	 */
	public interface LicenseInfoListener{
		void onLicenseInfoUpdated();
	}

	/**
	 * Single slot; a new listener replaces the previous one.
	 */
	public static void setLicenseInfoListener(LicenseInfoListener listener){
		licenseInfoListener=listener;
	}

	/**
	 * Clears the slot only when the same instance is passed, so a stale caller cannot remove a
	 * newer listener.
	 */
	public static void clearLicenseInfoListener(LicenseInfoListener listener){
		if (licenseInfoListener==listener){
			licenseInfoListener=null;
		}
	}

	/**
	 * Reads license fields first from a nested license object, then from the top level, so
	 * top-level values win when both levels carry them. The listener is notified only when
	 * expireDate or cur_key_mode actually changed, and nothing is saved here.
	 */
	public static void processJsonLicenseObject(JSONObject jsonresult){
		if (jsonresult == null){
			return;
		}

		String previousExpireDate=expireDate;
		Integer previousMode=cur_key_mode;
		try {
			JSONObject licenseObject=jsonresult.optJSONObject("license");
			if (licenseObject != null){
				applyJsonLicenseFields(licenseObject);
			}
			applyJsonLicenseFields(jsonresult);
		} catch (JSONException e) {
			// A JSONException here, such as one from a non-numeric mode, is rethrown unchecked.
			throw new RuntimeException(e);
		}

		// Null-safe comparison of old and new values. Mode 1 staying 1 with an unchanged date
		// counts as no change.
		boolean changed=(previousExpireDate == null ? expireDate != null : !previousExpireDate.equals(expireDate)) ||
				(previousMode == null ? cur_key_mode != null : !previousMode.equals(cur_key_mode));
		// Copied to a local, so a clear after this point cannot null the reference the posted task
		// uses.
		final LicenseInfoListener listener=licenseInfoListener;
		if (changed && listener != null){
			// Posted to the main looper, so the listener runs there whichever thread processed the
			// JSON.
			new Handler(Looper.getMainLooper()).post(new Runnable(){
				@Override
				public void run(){
					listener.onLicenseInfoUpdated();
				}
			});
		}
	}

	/**
	 * Writes only expireDate and cur_key_mode, storing nulls as "" and 0. apply is asynchronous,
	 * and errors are logged rather than thrown.
	 */
	public static void persistLicenseSnapshot(Context cont){
		if (cont == null){
			return;
		}
		try {
			// Persist only the dynamic subscription values.
			Prefs.get(cont)
					.edit()
					.putString("expireDate", expireDate == null ? "" : expireDate)
					.putInt("cur_key_mode", cur_key_mode == null ? 0 : cur_key_mode)
					.apply();
		} catch (Exception e) {
			AppLog.e(TAG,"Cannot persist license snapshot",e);
		}
	}

	/**
	 * Copies license fields from one JSON level into the globals. Keys absent at this level leave
	 * the corresponding fields unchanged.
	 */
	private static void applyJsonLicenseFields(JSONObject source) throws JSONException {
		// Only the first expiry key present is used; a null value clears it only on Autonopos builds.
		String[] expireKeys=new String[]{"license_expire_date","expireDate","expire_date","cur_key_valid"};
		for (String key : expireKeys){
			if (!source.has(key)){
				continue;
			}
			if (!source.isNull(key) || AutonoposLicensePolicy.isAutonoposBuild()){
				expireDate = source.isNull(key) ? "" : source.getString(key);
			}
			// The loop stops at the first key present even when its null value was not applied, so
			// a null first key hides any later ones.
			break;
		}
		// Mode keys are tried in this order; getInt throws for a value that is not a number.
		Integer modeValue=firstJsonInt(source,"license_mode","cur_key_mode","mode");
		if (modeValue != null){
			cur_key_mode=modeValue;
		}
		String newAndroidMochila=firstJsonString(source,"android_mochila");
		// A blank android_mochila never overwrites the current one.
		if (newAndroidMochila != null && !newAndroidMochila.trim().equals("")){
			android_mochila=newAndroidMochila;
		}
	}

	/**
	 * Returns the string of the first present, non-null key, or null when none qualifies.
	 */
	private static String firstJsonString(JSONObject source,String... keys) throws JSONException {
		for (String key : keys){
			if (source.has(key) && !source.isNull(key)){
				return source.getString(key);
			}
		}
		return null;
	}

	/**
	 * Returns the int of the first present, non-null key, or null when none qualifies; a present
	 * value that is not a number throws.
	 */
	private static Integer firstJsonInt(JSONObject source,String... keys) throws JSONException {
		for (String key : keys){
			if (source.has(key) && !source.isNull(key)){
				return source.getInt(key);
			}
		}
		return null;
	}

	/**
	 * Priority: cableWebSocketUrl, then cableUrl, then the built-in default. Values are trimmed,
	 * and blank counts as unset.
	 */
	public static String getCableUrl(){
		if (cableWebSocketUrl != null && !cableWebSocketUrl.trim().equals("")){
			return cableWebSocketUrl.trim();
		}
		if (cableUrl != null && !cableUrl.trim().equals("")){
			return cableUrl.trim();
		}
		return DEFAULT_CABLE_WEB_SOCKET_URL;
	}

	/**
	 * Derives an origin from getCableUrl(): scheme wss maps to https, any other scheme to http,
	 * then host and port are added. Scheme wss, host h and port 8443 give https, host h, port
	 * 8443, and a URL without a port (getPort -1) adds no port. No host, or a parse error, falls
	 * back to serverUrl.
	 */
	public static String getCableOriginUrl(){
		try {
			URI uri=new URI(getCableUrl());
			String scheme=("wss".equalsIgnoreCase(uri.getScheme()) ? "https" : "http");
			String host=uri.getHost();
			if (host == null || host.equals("")){
				return serverUrl;
			}
			return scheme + "://" + host + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
		} catch (Exception e) {
			AppLog.d(TAG,"Cannot calculate Cable origin",e);
			return serverUrl;
		}
	}

	/**
	 * Only non-blank incoming values replace the fields, so blanks never clear stored ones. All
	 * three values are then persisted with apply whether or not they changed, so storage may lag
	 * briefly behind memory.
	 */
	public static void processJsonCableConfiguration(SharedPreferences prefs,JSONObject jsonresult){
		if (jsonresult == null){
			return;
		}
		String newCableUrl=jsonresult.optString("cable_url","").trim();
		String newCableWebSocketUrl=jsonresult.optString("cable_web_socket_url","").trim();
		String newCableChannel=jsonresult.optString("cable_channel","").trim();

		if (!newCableChannel.equals("")){
			cableChannel=newCableChannel;
		}
		if (!newCableUrl.equals("")){
			cableUrl=newCableUrl;
		}
		if (!newCableWebSocketUrl.equals("")){
			cableWebSocketUrl=newCableWebSocketUrl;
		}

		if (prefs != null){
			prefs.edit()
					.putString("cable_channel", cableChannel == null ? "" : cableChannel)
					.putString("cable_url", cableUrl == null ? "" : cableUrl)
					.putString("cable_web_socket_url", cableWebSocketUrl == null ? "" : cableWebSocketUrl)
					.apply();
		}

		AppLog.d("ActionCableClient","Cable config channel="+((cableChannel == null || cableChannel.trim().equals("")) ? "missing" : cableChannel)+
				" cableUrl="+(cableUrl == null ? "" : cableUrl)+
				" cableWebSocketUrl="+(cableWebSocketUrl == null ? "" : cableWebSocketUrl)+
				" effectiveWebSocket="+getCableUrl()+
				" origin="+getCableOriginUrl());
	}

	/**
	 * Values for Operacion_Pos_Data.
	 */
	public enum enm_Proceso_Po_Data {
		tpv_pago_TChip,
		Pendiente,
		Venta_Cerrada,
		tpv_pago_DineroInterno,
		ninguna
	}
	/**
	 * Created lazily by getActionCableClient and then kept for the life of the process.
	 */
	private static ActionCableClient actionCableClient;
	/**
	 * Lazily creates and connects the shared client, but only when cableChannel is set and isTPV
	 * is true; otherwise it returns the existing client or null. The listener argument is applied
	 * only at creation, so listeners passed on later calls are ignored.
	 */
	public static ActionCableClient getActionCableClient(ActionCableClient.WebSocketStateListener webSocketStateListener,boolean isTPV){
		if (actionCableClient == null){
			if (cableChannel.equals("") || !isTPV){}else {
				AppLog.d("ActionCableClient","Create a new ActionCableClient");
				actionCableClient = new ActionCableClient();
				actionCableClient.connect(cableChannel);
				actionCableClient.setWebSocketStateListener(webSocketStateListener);
				// A snapshot taken right after connect, which this method does not refresh.
				isConnectedToWebCloud=actionCableClient.getIsWebSocketActive();
			}
		}else{
			AppLog.d("ActionCableClient","Descargado objeto ActionCableClient");
		}
		return actionCableClient;
	}
	/**
	 * True when the text parses as a JSON object or, failing that, as a JSON array: "{}" and "[1]"
	 * give true, and "abc" gives false.
	 */
	public static boolean isJson(String str){
		try {new JSONObject(str);} catch (JSONException e){
			try {new JSONArray(str);} catch (JSONException e1){
				return false;
			}
		}
		return true;
	}
}
