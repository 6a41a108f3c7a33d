/*
 * Holds the string codes that name POS functions and cash movements, plus one helper that maps a
 * legacy catalog id to its current code. Most codes are six-digit numeric strings, but a group of
 * upper-case words and three lower-case rate mode names are codes too. Callers must therefore
 * compare them as strings with equals, not parse them as numbers. Every numeric code in the class
 * has a distinct value, so each code maps back to exactly one constant. These are compile-time
 * constants, so Java copies their values into the classes that use them, and changing a value
 * means recompiling those callers.
 */
package controles;

/**
 * The class is final and has only static members, so it is never subclassed and holds no state.
 */
public final class TpvFunctionCodes {

    /**
     * A private constructor stops instances from being created; the class is used only through its
     * static fields and method.
     */
    private TpvFunctionCodes() {
    }

    /**
     * Each cash movement code is followed by its cancellation counterpart, and the eight codes are
     * listed as four pairs.
     */
    public static final String CASH_MOVEMENT_CHANGE = "200000";
    public static final String CASH_MOVEMENT_CHANGE_CANCELLATION = "200001";
    public static final String CASH_MOVEMENT_PAYMENT = "200100";
    public static final String CASH_MOVEMENT_PAYMENT_CANCELLATION = "200101";
    public static final String CASH_MOVEMENT_ENTRY = "200110";
    public static final String CASH_MOVEMENT_ENTRY_CANCELLATION = "200111";
    public static final String CASH_MOVEMENT_RETIRED = "200200";
    public static final String CASH_MOVEMENT_RETIRED_CANCELLATION = "200201";
    /**
     * This value is a process name, not a function code, so it lives in a different namespace from
     * the numeric codes around it.
     */
    public static final String CASH_MOVEMENT_PROCESS_NAME = "cash_movement";

    public static final String FN_GESTION_DATAFONO = "700513";
    public static final String FN_INFO_CASHLESS = "700504";
    public static final String FN_PAGO_CASHLESS = "700502";
    public static final String FN_FORMATEAR_CASHLESS = "200125";
    public static final String FN_PAGO_TOKEN = "700503";
    public static final String FN_PAGO_NFC = "700500";
    public static final String FN_PAGO_WAYLET = "700505";
    public static final String FN_PAGO_CGP = "700506";
    public static final String FN_DEVOLUCION_DATAFONO = "700512";
    public static final String FN_CONSULTA_SALDO_CASHLESS = "200121";
    public static final String FN_PAGAR_TARJETA_CHIP = "200127";

    /**
     * The two codes differ only in their last digit and are declared side by side.
     */
    public static final String FN_ABRIR_CAJON_1 = "400000";
    public static final String FN_ABRIR_CAJON_2 = "400001";

    public static final String FN_HACER_X = "100100";
    public static final String FN_HACER_X_EXTENDIDA = "100103";
    public static final String FN_HACER_X_TERMINAL = "100110";
    public static final String FN_HACER_X_TERMINAL_EXTENDIDA = "100113";
    public static final String FN_HACER_Z = "100200";
    public static final String FN_HACER_Z_EXTENDIDA = "100203";
    public static final String FN_REIMPRIMIR_Z = "100210";
    public static final String FN_REIMPRIMIR_Z_TERMINAL = "100212";

    public static final String FN_ALBARAN_VENTA_NUEVO = "100400";

    public static final String FN_MERCANCIA_NUEVA = "300100";
    public static final String FN_INVENTARIO_NUEVO = "301100";
    public static final String FN_ALBARAN_COMPRA_NUEVO = "310100";
    public static final String FN_ALBARAN_COMPRA_BUSCAR = "310110";
    public static final String FN_FACTURA_COMPRA_NUEVA = "320100";
    public static final String FN_FACTURA_COMPRA_BUSCAR = "320110";

    public static final String FN_MESA_ABRIR = "200300";
    public static final String FN_MESA_CAMBIAR = "200330";
    public static final String FN_MESA_COBRAR_PARTE = "200335";
    public static final String FN_MESA_ANULAR = "200340";
    public static final String FN_MESA_VISUAL = "200360";
    public static final String FN_MESA_VISUAL_ACTIVAS = "200365";
    public static final String FN_MESA_CAMBIAR_COMENSALES = "200370";
    public static final String FN_MESA_LA_CUENTA = "200395";

    public static final String FN_PRESUPUESTO_NUEVO = "230300";
    public static final String FN_PRESUPUESTO_ABRIR = "230310";
    public static final String FN_PRESUPUESTO_ABRIR_TODOS = "230311";
    public static final String FN_PRESUPUESTO_A_FACTURA = "230320";
    public static final String FN_PRESUPUESTO_ANULAR = "230340";

    public static final String FN_NUMERO_A_CODIGO_BARRAS = "500100";
    public static final String FN_CODIGO_BARRAS_EXTERNO = "500101";
    public static final String FN_OFERTA_QR = "500102";

    public static final String CUSTOMER_SEARCH_BY_CARD = "300081";
    public static final String CUSTOMER_SEARCH_BY_NIF = "300082";

    public static final String FN_DESCONTAR = "300000";
    public static final String FN_VALE_GENERAR = "300001";
    public static final String FN_VALE_PAGAR = "300011";

    public static final String FN_ANADIR_NOTA = "300032";
    public static final String FN_CAMBIAR_DESCRIPCION = "300031";
    public static final String FN_CAMBIAR_CANTIDAD = "300036";
    public static final String FN_CAMBIAR_PRECIO = "300035";
    public static final String FN_DESCUENTO_LINEA = "300037";
    public static final String FN_SUPLEMENTO_GLOBAL = "300039";
    public static final String FN_DESCUENTO_GLOBAL = "300038";
    public static final String FN_MOSTRAR_ADITIVOS = "300050";
    public static final String FN_MOSTRAR_AGENTES = "300202";
    public static final String FN_RECLAMAR = "300042";
    public static final String FN_SELECCIONAR_CLIENTE = "300080";
    public static final String FN_BUSCAR_ARTICULOS = "300070";
    public static final String FN_INVITAR = "300020";
    public static final String FN_CON_SIN = "300055";
    public static final String FN_SELECCIONAR_TODO = "300027";
    public static final String FN_SELECCIONAR_INVERTIR = "300028";
    public static final String FN_SELECCIONAR_CANCELAR = "300029";
    public static final String FN_MENSAJE_COCINA = "300043";
    public static final String FN_SELECCIONAR_CAMARERO = "300200";
    public static final String FN_CAMARERO_ANULAR = "300201";

    public static final String FN_TOGGLE_IMPRIMIR_TICKETS = "800000";
    public static final String FN_TICKET_REIMPRIMIR_ULTIMO = "800300";
    public static final String FN_TICKET_ANULAR_ULTIMO = "801355";
    public static final String FN_TICKET_REIMPRIMIR = "800310";
    public static final String FN_TICKET_ANULAR = "800355";
    public static final String FN_ALBARAN_REIMPRIMIR_ULTIMO = "800320";
    public static final String FN_ALBARAN_ANULAR_ULTIMO = "801358";
    public static final String FN_ALBARAN_REIMPRIMIR = "800330";
    public static final String FN_ALBARAN_ANULAR = "800358";
    public static final String FN_NO_IMPRIMIR_COCINA = "800130";
    public static final String FN_IMPROUTER_PENDIENTES = "800100";

    public static final String DOCUMENTS_TO_SCREEN = "401135";
    public static final String COMMANDS_TO_SCREEN = "401136";

    public static final String SYSTEM_DOWNLOAD_TABLES = "900927";
    public static final String SYSTEM_SYNC_DATA = "800617";
    public static final String FN_ATRAS = "900910";

    /**
     * These word codes are upper-case text rather than digits, so any code that treats function
     * codes as numbers will not handle them.
     */
    public static final String FN_CAMARERO = "CAMARERO";
    public static final String FN_MESA_TXT = "MESA";
    public static final String FN_SALON = "SALON";
    public static final String FN_FDP = "FDP";
    public static final String FN_PLU = "PLU";
    public static final String FN_TABLEPAYMENTS = "TABLEPAYMENTS";
    public static final String FN_CREDITCARD = "CREDITCARD";
    public static final String FN_CREDITCARD_REFUND = "CREDITCARDREFUND";
    public static final String FN_ARTICULO_BAJAR = "ARTICULO_BAJAR";
    public static final String FN_FAMILIA = "FAMILIA";
    public static final String FN_ARTICULO_SUBIR = "ARTICULO_SUBIR";
    public static final String FN_BORRAR = "BORRAR";
    public static final String FN_AGENTE = "AGENTE";
    /**
     * The _TXT suffix keeps this text code apart from FN_RECLAMAR, whose value is numeric.
     */
    public static final String FN_RECLAMAR_TXT = "RECLAMAR";

    /**
     * These three numeric rate codes match the three RATE_MODE strings below one-to-one by name.
     */
    public static final String RATE_MANUAL = "300300";
    public static final String RATE_NEXT_ITEM = "300301";
    public static final String RATE_CONVERT_SELL = "300302";

    /**
     * Mode values are lower-case words, while the RATE_ function codes above are numeric.
     */
    public static final String RATE_MODE_MANUAL = "manual";
    public static final String RATE_MODE_NEXT_ITEM = "next_item";
    public static final String RATE_MODE_CONVERT_SELL = "convert_sell";

    /**
     * Maps the legacy id 210300 of the new sales delivery note function to its current code;
     * any other function id is returned unchanged.
     */
    public static String normalizeCatalogFunction(String process, String function) {
        // The literals sit on the left, so a null process or function just fails the match and
        // nothing throws. For example, process "tpv_funcion_nuevo_albaran_venta" with function
        // "210300" returns "100400". Any other process with "210300" keeps "210300".
        if ("tpv_funcion_nuevo_albaran_venta".equals(process) && "210300".equals(function)) {
            return FN_ALBARAN_VENTA_NUEVO;
        }
        // The input is returned as is, including null, so callers see unmatched ids unchanged.
        return function;
    }
}
