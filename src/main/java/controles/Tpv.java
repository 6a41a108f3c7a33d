package controles;

import DorroRex.AsyncResponse;
import Pridario.Customer;
import Pridario.PaymentMethod;
import Pridario.Salon;
import Pridario.SellData;
import Pridario.SellItem;
import Pridario.Waiter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;

import functions.DialogFunctions;
import functions.Functions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import pos.blatta.DatabaseProvider;
import pos.blatta.DiagnosticLog;
import pos.blatta.Globals;
import pos.blatta.licensing.AutonoposLicenseUi;
import pos.blatta.virtuapos.DBTpv;
import pos.blatta.virtuapos.DatabaseSchemaManager;
import pos.blatta.virtuapos.MobiiotPrinter;
import pos.blatta.virtuapos.TicketPrinter;

public class Tpv {

    // Importes pendientes de devolver a una tarjeta cashless al cancelar
    private static class CashlessCancelRefundData {
        /**
         * Amounts are whole cents kept as long, and both start at zero. The card number is fixed
         * when the object is built.
         */
        private long moneyCents = 0L;
        private long freeMoneyCents = 0L;
        private final String cardNumber;

        private CashlessCancelRefundData(String cardNumber) {
            this.cardNumber = cardNumber;
        }
    }

    //DBTpv es la clase principal de conexion a la base de datos
    public static DBTpv clsdbtpv;
    public static ArrayList<HashMap<String, String>> map_lista_items_venta;
    public static ArrayList<HashMap<String, String>> map_lista_posiciones;

    private static final boolean ver_log = false;

    public static SellGrid sellGrid;

    private static boolean  show_log;

    private static Timer timer_hora = null;
    private static Timer timer_barras = null;

    /**
     * This holds the sale screen's activity until releaseScreenReferences clears it. Methods that
     * show dialogs or start activities through it assume it is set.
     */
    public static Activity activity = null;
    public static AsyncResponse delegate = null;
    public static AsyncTPVCallBack delegateTPV = null;

    private static int cst_tiempo_barras = 50;
    private static boolean cst_barras_auto_ean13 = true;

    public static boolean TPV_Iniciada = false;

    private static boolean puntitos = false;
    private static boolean iniciado_handler = false;
    private static boolean iniciado_timer = false;
    private static Handler handler_hora = null;
    private static Handler handler_barras = null;

    private static boolean iniciado_timer_barras = false;
    private static boolean iniciado_handler_barras = false;

    private static final String TAG = "TPV";
    public static final String SELECTION_FLOW_TAG = "TPV_SELECTION_FLOW";
    private static final String ITEM_QUESTION_MARKER = "$PREGUNTA#";
    private static final String ITEM_QUESTION_MARKER_LEGACY_TYPO = "$PREGUTA#";
    private static final int REQUEST_CODE_DIRECT_SCAN = 5;
    private static final int REQUEST_CODE_EXTERNAL_SCAN = 6;
    private static final int REQUEST_CODE_DEVICE_CAMERA_SCAN = 7;
    private static final int REQUEST_CODE_MANUAL_SCAN = 8;
    private static final int REQUEST_CODE_LOCAL_CASHLESS_NFC = 9;
    private static final String PREF_ASK_TABLE_ANNULATIONS_ON_ESCAPE = "prefAskTableAnnulationsOnEscape";
    private static final String PREF_MANUAL_RATE_ID = "tpv_manual_rate_id";
    private static final int VOUCHER_VALIDITY_DAYS = 30;
    private static final String VOUCHER_GENERATE_FIDELIER_URL = "https://gestion.fidelier.com/v1/api/generate_money";
    private static final String VOUCHER_FINALIZE_FIDELIER_URL = "https://gestion.fidelier.com/v1/api/finalice_money";
    private static final String VOUCHER_MARK_FIDELIER_URL = "https://gestion.fidelier.com/v1/api/mark_money";
    private static final String CASHLESS_FIDELIER_URL = "https://gestion.fidelier.com/v1/api/try_remove_money_from_card/";
    private static final String CASHLESS_ADD_FIDELIER_URL = "https://gestion.fidelier.com/v1/api/add_money_to_card/";
    private static final String CASHLESS_INFO_FIDELIER_URL = "https://gestion.fidelier.com/v1/api/info_card";
    private static final String CASHLESS_DIRECT_PROCESS_NAME = "cashless_direct_qr_consume";
    private static final String CASHLESS_DIRECT_CHARGE_PROCESS_NAME = "cashless_direct_qr_charge";
    private static final String CASHLESS_BALANCE_PROCESS_NAME = "cashless_direct_info";
    private static final String CASHLESS_CANCEL_REFUND_PROCESS_NAME = "cashless_cancel_refund";
    private static final String CASHLESS_CLOUD_ANNULATION_REFUND_PROCESS_NAME = "cashless_cloud_annulation_refund";
    public static final String VOUCHER_GENERATE_PROCESS_NAME = "voucher_generate";
    public static final String VOUCHER_MARK_PROCESS_NAME = "voucher_mark";
    public static final String VOUCHER_FINALIZE_PROCESS_NAME = "voucher_finalize";
    private static final String VOUCHER_GENERATED_PAYMENT_NAME = "VALE_GENERADO";
    private static final String VOUCHER_USED_PAYMENT_NAME = "VALE_DEVOLUCION";
    private static final String CASHLESS_INSUFFICIENT_MODE_SHOW = "1";
    private static final String CASHLESS_INSUFFICIENT_MODE_ASK = "2";
    private static final String CASHLESS_INSUFFICIENT_MODE_AUTO = "3";
    /**
     * These limits are in cents. 999999 cents is 9999.99 in money, and the counter limit is the
     * same six-digit ceiling.
     */
    private static final long CASHLESS_FORMAT_MAX_MONEY_CENTS = 999999L;
    private static final long CASHLESS_FORMAT_MAX_FREE_MONEY_CENTS = 999999L;
    private static final long CASHLESS_FORMAT_MAX_COUNTER = 999999L;
    private static final String CLOUD_DOCUMENT_STATUS_ALL = "all";
    private static final String CLOUD_DOCUMENT_STATUS_OPEN = "open";
    private static final String CLOUD_DOCUMENT_STATUS_CLOSED = "closed";
    private static final String CLOUD_DOCUMENT_TYPE_BUDGET = "30";
    private static final String CLOUD_DOCUMENT_TYPE_PURCHASE_DELIVERY = "4";
    private static final String CLOUD_DOCUMENT_TYPE_PURCHASE_INVOICE = "8";
    /**
     * When ticket copies are joined, plain text uses two newlines between copies. The programmed
     * ticket format uses two $enter$ tokens instead.
     */
    private static final String PLAIN_TICKET_COPY_SEPARATOR = "\n\n";
    private static final String PROGRAMMED_TICKET_COPY_SEPARATOR = "$enter$$enter$";
    private static final Object PENDING_TABLE_CLOSE_LOCK = new Object();
    private static final HashMap<Integer, String> pendingCloudTableCloseUuids = new HashMap<>();
    private static int deferredTableOpenNumber = 0;

    public static BotoneraTYC botoneraTYC = null;
    public static BotoneraAditivos botoneraAdditives = null;
    public static Botonera_Multi_Precios botoneraMultiPrices = null;
    public static BotoneraItems botoneraItems = null;
    public static BotoneraFunctions botoneraFunctions = null;
    public static Pad_Numerico mi_Pad_Numerico = null;
    public static Visor mi_visor = null;

    public static HorizontalScrollView scrollViewVisor = null;
    public static LinearLayout topButtonWithWithout = null;
    public static LinearLayout buttonVisorBack = null;
    public static LinearLayout buttonCustomer = null;
    public static LinearLayout topButtonFunction = null;
    public static LinearLayout topButtonTable = null;
    public static LinearLayout topButtonShowVisualTables = null;
    public static LinearLayout btn_la_cuenta = null;
    public static LinearLayout buttonShowNumericPad = null;
    public static LinearLayout visorQuickActionsContainer = null;
    public static LinearLayout visorQuickDynamicActionsContainer = null;

    private static int pendingManualKitchenMessageTemplateArticleId = 0;

    public static ShowTables botoneraVisualMesas = null;
    public static ShowActiveTables botoneraVisualMesasActive = null;

    /**
     * releaseScreenReferences does not clear this field, so an open sale outlives the screen that
     * created it.
     */
    public static SellData currentSell = null;
    public static SellItem selectedSellItem = null;

    private static SellItem pendingClaimSourceItem = null;
    private static SellItem pendingClaimMenuItem = null;
    private static Globals.Posicion_Actual pendingClaimPreviousState = Globals.Posicion_Actual.Inactivo;

    public static Boolean opt_btn_con_sin = true;
    public static Boolean opt_btn_doble_de = false;

    // Se gestiona multiple menu a menu en cada pedido
    private static boolean Menu_en_Curso = false;
    private static int Menu_en_Curso_id_menu = 0;
    private static boolean Menu_en_Curso_IvaIncluido = false;
    private static int activeMenuRateId = 0;
    private static int pendingNextItemRateId = 0;
    /**
     * These flags are volatile so that a change made on one thread is seen by the others without
     * extra locking.
     */
    private static volatile boolean documentsToScreenActive = false;
    private static volatile boolean commandsToScreenActive = false;
    private static int Menu_en_Curso_Cantidad = 1;
    private static int Menu_en_Curso_Cantidad_voy = 1;

    public static List<Waiter> listWaiters = new ArrayList<>();
    public static Waiter selectedWaiter = null;

    public static Customer selectedCustomer = new Customer();

    public static List<PaymentMethod> listPaymentMethods = new ArrayList<>();

    public static List<Salon> listSalons = new ArrayList<>();

    private static String pendingDirectCashlessTransactionUuid = "";
    private static String pendingDirectCashlessDocumentGuid = "";
    private static long pendingDirectCashlessAmountCents = 0L;
    private static boolean pendingDirectCashlessChargeActive = false;
    private static String pendingDirectCashlessChargeTransactionUuid = "";
    private static String pendingDirectCashlessChargeDocumentGuid = "";
    private static String pendingDirectCashlessChargeCardCode = "";
    private static long pendingDirectCashlessChargeMoneyCents = 0L;
    private static long pendingDirectCashlessChargeFreeMoneyCents = 0L;
    private static long pendingDirectCashlessChargeCostCents = 0L;
    private static long pendingDirectCashlessChargeCounter1 = 0L;
    private static long pendingDirectCashlessChargeCounter2 = 0L;
    private static long pendingDirectCashlessChargeCounter3 = 0L;
    private static long pendingDirectCashlessChargeCounter4 = 0L;
    private static final List<CashlessCancelRefundData> pendingCashlessCancelRefunds = new ArrayList<>();
    private static boolean pendingCloudAnnulationCashlessRefundActive = false;
    private static String pendingCloudAnnulationDocumentToRefund = "";
    private static String pendingCloudAnnulationVeriFactuTotal = "";
    private static String pendingCloudAnnulationVeriFactuTotalQuote = "";
    private static String pendingCloudAnnulationCashlessTransactionUuid = "";
    private static long pendingCloudAnnulationCashlessMoneyCents = 0L;
    private static long pendingCloudAnnulationCashlessFreeMoneyCents = 0L;
    private static double pendingCloudAnnulationCardRefundAmount = 0.0;
    private static boolean cashlessCancelRefundCollectionBlocked = false;
    private static boolean pendingCashlessChargeFinalization = false;
    private static boolean pendingCashlessChargeSendInBackground = true;
    private static boolean pendingVoucherGenerateActive = false;
    private static boolean pendingVoucherGenerateForChange = false;
    private static boolean pendingVoucherMarksActive = false;
    private static boolean pendingVoucherFinalizeActive = false;
    private static boolean pendingVoucherFinalizeForDiscard = false;
    private static boolean pendingVoucherCloseInBackground = true;
    private static boolean pendingVoucherDiscardResume = false;
    private static boolean pendingVoucherDiscardPrintPreTicket = false;
    private static boolean pendingVoucherDiscardTryBackground = false;
    private static String pendingVoucherDiscardSendToTable = "";
    private static long pendingVoucherGenerationAmountCents = 0L;
    private static long pendingVoucherChangeAmountCents = 0L;
    private static String pendingVoucherDocumentGuid = "";

    private static boolean pendingCloudBudgetConvertAfterSave = false;
    private static boolean pendingCloudDocumentResetAfterSave = false;
    private static boolean pendingCloudDocumentPrintAfterSave = false;
    private static String pendingCloudDocumentListTypeId = CLOUD_DOCUMENT_TYPE_BUDGET;
    private static boolean pendingCloudBudgetSearchMode = false;
    private static boolean pendingCloudBudgetSearchClosed = false;
    private static int pendingCloudBudgetSearchYear = 0;
    private static Customer pendingCloudBudgetSearchCustomer = null;
    private static TextView pendingCloudBudgetSearchCustomerText = null;
    private static String pendingCashMovementFunction = "";
    private static String pendingCashMovementOperationUuid = "";
    private static int pendingCashMovementSupplierId = 0;
    private static int pendingCashMovementSupplierCode = 0;
    private static String pendingCashMovementSupplierName = "";
    private static String pendingCashMovementDescription = "";
    private static double pendingCashMovementAmount = 0;
    private static String pendingRemoteCustomerSearchFunction = "";
    private static String pendingRemoteCustomerSearchBy = "";
    private static String pendingRemoteCustomerSearchQuery = "";
    private static boolean pendingGlobalSupplement = false;

    private static String leido_barras = "";
    private static long barrar_tmr_ini = 0, barrar_tmr_fin = 0;    //Contendrá los milisegundos de inicio y fin de la cadena de barras


    public static int getMenu_en_Curso_Cantidad_voy() {
        return Menu_en_Curso_Cantidad_voy;
    }

    public static void setMenu_en_Curso_Cantidad_voy(int menu_en_Curso_Cantidad_voy) {
        logD("TPV", "Ajustada canditad voy="+menu_en_Curso_Cantidad_voy);
        Menu_en_Curso_Cantidad_voy = menu_en_Curso_Cantidad_voy;
    }

    /**
     * Clears only what belongs to the sale screen: views, button panels, delegates and any pending
     * quantity claim. The sale itself, the menu state and the waiter and customer lists are left
     * as they are, so they survive the screen being rebuilt.
     */
    public static void releaseScreenReferences(Activity screenActivity) {
        // Release only when the caller is the activity that registered last. An older screen that
        // is destroyed after a newer one has taken over must not null out the newer screen's views
        // and delegates.
        if (screenActivity != null && activity == screenActivity) {
            logD("TPV", "releaseScreenReferences: liberando vistas y delegados de la pantalla de venta");
            activity = null;
            delegate = null;
            delegateTPV = null;

            mi_visor = null;
            sellGrid = null;
            botoneraItems = null;
            botoneraAdditives = null;
            botoneraMultiPrices = null;
            botoneraTYC = null;
            botoneraFunctions = null;
            botoneraVisualMesas = null;
            botoneraVisualMesasActive = null;
            mi_Pad_Numerico = null;
            scrollViewVisor = null;
            topButtonWithWithout = null;
            buttonVisorBack = null;
            buttonCustomer = null;
            topButtonFunction = null;
            topButtonTable = null;
            topButtonShowVisualTables = null;
            btn_la_cuenta = null;
            buttonShowNumericPad = null;
            visorQuickActionsContainer = null;
            visorQuickDynamicActionsContainer = null;
            cancelPendingClaimQuantity();
        } else {
            logD("TPV", "releaseScreenReferences ignorado: la instancia no es la propietaria actual");
        }
    }

    // Abre/reconstruye la conexion compartida (sin migrar) si no esta abierta.
    public static synchronized SQLiteDatabase requireOpenDatabase(Context context) {
        SQLiteDatabase existing = DatabaseProvider.get();
        if (existing != null) {
            try {
                // If isOpen throws, the connection is treated as closed and a new one is built
                // below.
                if (existing.isOpen()) return existing;
            } catch (Exception ignored) { }
        }
        // A null context only fails when a rebuild is needed. An open shared connection is
        // returned even without a context.
        if (context == null) {
            throw new IllegalStateException("No hay contexto para abrir la base de datos");
        }
        // The application context is used so the shared connection does not hold the sale activity
        // after it is gone. The new connection is published through DatabaseProvider before it is
        // returned, so later callers reuse it.
        clsdbtpv = new DBTpv(context.getApplicationContext());
        SQLiteDatabase db = clsdbtpv.getDataBase();
        DatabaseProvider.set(db);
        DiagnosticLog.i(TAG, "DB_SHARED_READY " + DiagnosticLog.databaseState(db));
        return db;
    }

    // Conexion lista para uso normal: ademas exige que el esquema ya este al dia.
    public static synchronized SQLiteDatabase requireReadyDatabase(Context context) {
        SQLiteDatabase db = requireOpenDatabase(context);
        if (!DatabaseSchemaManager.isReady(db)) {
            throw new IllegalStateException("La base de datos todavia no ha terminado su actualizacion inicial");
        }
        return db;
    }

    public static boolean isMenu_en_Curso() {
        return Menu_en_Curso;
    }

    public static int getMenu_en_Curso_id_menu() {
        return Menu_en_Curso_id_menu;
    }


    public static void addGratuityToCurrentSell(double amount)
    {
        // currentSell must not be null. The tip is added as one line with quantity 1, zero tax and
        // the amount taken as tax-included. For example, 2.50 adds a single 2.50 line.
        SellItem currentItem = new SellItem();
        currentItem.setPlu("TIP");
        currentItem.setNombre("Gratificacion");
        currentItem.setTipo_normal(true);
        currentItem.setQuantity(1d);
        currentItem.setTax1(0.0);
        currentItem.setUnitPriceWithOrWithoutTax(amount, true);
        currentItem.setInformativo(true);
        currentItem.setInvitar_Activo(true);
        currentSell.mis_Articulos.add(currentItem);

        // The total is recalculated after the line is added so that it includes the tip.
        currentSell.calculateSellTotal();
    }

    public static void setMenuActualData(SellItem menuActual)
    {
        // Passing null resets the menu id and rate to 0 and marks the menu as tax-included. With
        // the rate at 0, getCurrentMenuRateId falls back to the sale's rate.
        if (menuActual==null)
        {
            Menu_en_Curso_id_menu = 0;
            Menu_en_Curso_IvaIncluido = true;
            activeMenuRateId = 0;
        }
        else
        {
            Menu_en_Curso_id_menu = menuActual.getId_articulo();
            Menu_en_Curso_IvaIncluido = menuActual.isIvaIncluido();
            activeMenuRateId = menuActual.getId_tarifa();
        }
    }

    /**
     * The rate is chosen in this order: the active menu's rate when it is above zero, then the
     * current sale's rate, then 1 when there is no sale. A rate of 0 counts as "none".
     */
    public static int getCurrentMenuRateId() {
        if (activeMenuRateId > 0) return activeMenuRateId;
        if (currentSell == null) return 1;
        return currentSell.getId_tarifa();
    }

    public static void setMenu_en_Curso_Cantidad(int _Menu_en_Curso_Cantidad) {
        Menu_en_Curso_Cantidad = _Menu_en_Curso_Cantidad;
    }

    public static int getMenu_en_Curso_Cantidad() {
        return Menu_en_Curso_Cantidad;
    }

    public static void setMenu_en_Curso(boolean _Menu_en_Curso) {
        logD("TPV", "setMenu_en_Curso:"+_Menu_en_Curso);
        Menu_en_Curso = _Menu_en_Curso;
    }

    public static void pulsado_pago_directo_datafono_visa_config(){

        // Stops here when the license check for mode 1 fails.
        if (!AutonoposLicenseUi.requireMode(activity, 1)) return;

        logD(TAG, "pulsado_pago_directo_datafono_visa_config com.bralato.payment :"  );
        logD(TAG, "goto com.bralato.payment :");
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("blattapaymentclient://config?merchantKey=virtuapos"));
        try
        {
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity. The other two flags keep the config screen out of
            // recents and out of the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            activity.getApplicationContext().startActivity(intent);
            logD(TAG, "Enviado inicio app pago:" );
        }
        catch (Exception e)
        {
            logD(TAG, "Error al intentar pagar:" );
        }
    }

    public static void pulsado_print_data_datafono_visa(String data){

        // Printing tries the built-in ESC/POS printer first, then hands the data to the payment
        // app. The error dialog appears only when both fail. A null payload is logged as length 0.
        boolean printedWithMobiiot = MobiiotPrinter.printEscPosIfAvailable(activity, data);
        logD(TAG, "PRINT_FLOW:datafono_print mobiiotPrinted=" + printedWithMobiiot + " len=" + (data == null ? 0 : data.length()));
        if (!printedWithMobiiot) {
            boolean delegatedToPaymentApp = tryPrintDataWithBralatoPayment(data);
            logD(TAG, "PRINT_FLOW:datafono_print bralatoPaymentStarted=" + delegatedToPaymentApp + " len=" + (data == null ? 0 : data.length()));
            if (!delegatedToPaymentApp) {
                DialogFunctions.InfoDialog(activity,
                        activity.getString(R.string.payment_terminal_printer_title),
                        activity.getString(R.string.payment_terminal_printer_error));
            }
        }
    }

    public static void pulsado_print_data_to_printer_job(String data){

        logI(TAG, "pulsado_print_data_to_printer_job PrintManager Android " + data );
        // The text is normalised before it reaches the Android print framework.
        TicketPrinter.printFromActivity(activity, normalizeTextForAndroidPrinter(data));
    }

    public static void pulsado_print_directo_datafono_visa() {
        logD(TAG, "pulsado_print_directo_datafono_visa com.bralato.payment :");

        // Does nothing, and shows nothing, unless the external payment app is installed and there
        // is a pending print payload.
        if ( Functions.isPackageExisted(activity, "com.bralato.payment") &&  Globals.json_pending_to_print!=null) {
            // A blank visor means the whole pending amount of the current sale. Otherwise the
            // number typed on the visor is used. mi_visor and currentSell must both be set here.
            double visorValue = mi_visor.getCurrentVisorTextValue1().equals("") ?  currentSell.getTotal_Pendiente() :  mi_visor.getVisorCurrentDoubleNumber1();
            double dbl = visorValue * 100;
            // The amount is sent as whole cents, rounded. For example, 7.25 becomes 725.
            String pay_amount = String.valueOf(Math.round(dbl));
            logD(TAG, "com.bralato.payment :");
            Intent sendIntent = new Intent("com.bralato.payment");
            sendIntent.addCategory("android.intent.category.DEFAULT");
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setAction(Intent.ACTION_PICK);
            String uuid = String.valueOf(Globals.getRandomUuid());
            // Each launch gets a new transaction UUID, so two launches never share one.
            sendIntent.putExtra("transactionuuid", uuid);

            logD(TAG, "on Intent transactionuuid" + uuid);
            sendIntent.putExtra("action", "print");
            sendIntent.putExtra("print_data", String.valueOf(Globals.json_pending_to_print));
            sendIntent.putExtra("pay_amount", pay_amount);
            sendIntent.putExtra("pay_table", String.valueOf(111));
            sendIntent.setClassName("com.bralato.payment", "com.bralato.payment.PayActivity");

            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            activity.startActivityForResult(sendIntent, 6);

            // The payload is cleared only after the launch call returns, so the same data is not
            // sent a second time.
            Globals.json_pending_to_print =null;
        }
    }

}
