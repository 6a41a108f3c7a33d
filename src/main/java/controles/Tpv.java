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
import pos.bralato.DatabaseProvider;
import pos.bralato.DiagnosticLog;
import pos.bralato.Globals;
import pos.bralato.licensing.AutonoposLicenseUi;
import pos.bralato.virtuapos.DBTpv;
import pos.bralato.virtuapos.DatabaseSchemaManager;
import pos.bralato.virtuapos.MobiiotPrinter;
import pos.bralato.virtuapos.TicketPrinter;
import belriNix.EncodeFunctions;
import java.io.UnsupportedEncodingException;
import pos.bralato.virtuapos.CashlessNfcCaptureActivity;
import pos.bralato.virtuapos.WayletPayActivity;
import belriNix.Money;
import org.json.JSONException;
import org.json.JSONObject;
import pos.bralato.GlobalProcess;
import pantallas.ScreenShowCashlessBalanceActivity;
import Pridario.TpvPayment;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.content.ActivityNotFoundException;
import pos.bralato.comercia.PaymentDataRequest;
import pos.bralato.comercia.StateClass;
import pos.bralato.virtuapos.SoftposAppLoader;
import android.database.Cursor;
import android.media.MediaPlayer;
import java.util.Calendar;
import java.util.Locale;
import org.json.JSONArray;
import pantallas.ScreenGetNumber;
import pantallas.screenSelectCustomer;
import pos.bralato.licensing.AutonoposLicensePolicy;
import android.view.View;
import pantallas.SaleAuxScreens;
import pos.bralato.Prefs;
import pos.bralato.localsync.TableLocalSyncManager;
import Pridario.AdditiveCategory;
import pantallas.ScreenGetText;
import pantallas.ScreenSelectAdditivesObligated;
import pantallas.ScreenSelectRemoteCustomer;
import pantallas.ScreenSelectWaiter;
import pantallas.ScreenShowCurrentCustomerActivity;
import pantallas.ScreenShowPaymentErrorActivity;
import pos.bralato.improuter.ImpRouterFunctionPrinter;
import android.content.SharedPreferences;
import pantallas.ScreenSelectFunction;
import pantallas.ScreenSelectSalon;
import pantallas.ScreenShowSalonVisual;
import pos.bralato.AppLog;
import pos.bralato.tablelayout.CloudTableLayoutManager;
import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.content.DialogInterface;
import pos.bralato.testcontrol.TestModalRegistry;
import belriNix.DateFormats;
import pantallas.ScreenSelectCashMovementSupplier;
import pos.bralato.virtuapos.MainActivity;
import pos.bralato.DeletePermissionManager;
import pantallas.ScreenSelectRate;
import pantallas.ScreenImpRouterPendingCommands;
import pos.bralato.improuter.ImpRouterLocalDocumentManager;
import pos.bralato.improuter.RemoteTerminalPrinter;
import pantallas.ScreenClaimMenu;
import pantallas.ScreenFindItem;
import pantallas.ScreenTableKitchenMessages;
import android.content.pm.PackageManager;
import pantallas.ScreenShowTables;
import pantallas.ScreenShowTablesActive;
import pantallas.ScreenSplitTablePart;
import pos.bralato.TPVProcessV5;
import pos.bralato.virtuapos.DeviceBarcodeCaptureActivity;
import pos.bralato.virtuapos.ManualBarcodeCaptureActivity;
import pos.bralato.PrintProgrammingFormatter;
import pantallas.ScreenMenuItems;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import pos.bralato.virtuapos.VisorQuickActionsConfig;
import android.view.LayoutInflater;
import pos.bralato.improuter.ImpRouterConfigSync;
import pos.bralato.testcontrol.DemoTargetRegistry;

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

    /**
     * Static entry points for the POS payment and cashless buttons. activity, mi_visor and currentSell
     * are shared by every method and are dereferenced without null checks, except in
     * blockCashlessPaymentForRechargeIfNeeded, so they must be set before any button handler runs.
     */          // Handler de la venta a realizar

    /**
     * Charge (recharge) routing. Preferences are reloaded first so a changed cashless manager
     * applies without a restart. Manager "2" uses only the payment app. Manager "1" with local
     * card handling tries the local readers and then falls back to the payment app. Manager "3"
     * with local card handling never falls back.
     */
    public static void pulsado_recarga_directo_datafono_visa() {
        logD("TPV", "pulsado_recarga_directo_datafono_visa");

        Globals.loadPreferences(activity);
        logD("TPV", "CASHLESS_CHARGE_ROUTE manager=" + Globals.preferencesCashlessManager
                + " nfcManager=" + Globals.preferencesCashlessNfcManager
                + " useQr=" + Globals.cashlessUseQr
                + " useNfc=" + Globals.cashlessUseNfc
                + " chargeMoney=" + currentSell.getCashless_to_charge()
                + " chargeCost=" + currentSell.getCashless_cost_to_charge()
                + " counters=" + currentSell.getCashless_to_charge_counter_1()
                + "," + currentSell.getCashless_to_charge_counter_2()
                + "," + currentSell.getCashless_to_charge_counter_3()
                + "," + currentSell.getCashless_to_charge_counter_4());

        // "0" y valores desconocidos: cashless desactivado
        switch (Globals.preferencesCashlessManager)
        {
            case "3":
                // Under manager "3", local handling uses the local readers only. No payment-app
                // fallback is tried here, unlike case "1".
                if (prefersLocalCashlessCardHandling()) {
                    if (!performConfiguredLocalCashlessChargeAction()) {
                        showCashlessInfoDialog(R.string.cashless_direct_no_local_reader_enabled);
                    }
                } else if (!tryStartBralatoPaymentCashlessCharge() && !performConfiguredLocalCashlessChargeAction()) {
                    showCashlessInfoDialog(R.string.cashless_bralato_not_available);
                }
                break;
            case "2":
                if (!tryStartBralatoPaymentCashlessCharge()) {
                    showCashlessInfoDialog(R.string.cashless_bralato_not_available);
                }
                break;
            case "1":
                if (prefersLocalCashlessCardHandling()) {
                    if (!performConfiguredLocalCashlessChargeAction() && !tryStartBralatoPaymentCashlessCharge()) {
                        showCashlessInfoDialog(R.string.cashless_direct_no_local_reader_enabled);
                    }
                } else if (!tryStartBralatoPaymentCashlessCharge() && !performConfiguredLocalCashlessChargeAction()) {
                    showCashlessInfoDialog(R.string.cashless_bralato_not_available);
                }
                break;
            default:
                showCashlessInfoDialog(R.string.cashless_disabled_message);
                break;
        }
    }

    /**
     * Amount rule: an empty visor text charges the whole pending total, otherwise the typed visor
     * number is charged. It is sent as rounded integer cents, so 12.50 becomes "1250".
     */
    public static void Pulsado_qr_waylet(String qrmessage) {

        String str_action;

        double pagado;

        if (mi_visor.getCurrentVisorTextValue1().equals("")) {
            pagado = currentSell.getTotal_Pendiente();
        } else {
            pagado = mi_visor.getVisorCurrentDoubleNumber1();
        }

        // Prepare to send the message
        str_action = String.valueOf((Math.round(pagado * 100)));
        Intent objIntenta = new Intent(activity, WayletPayActivity.class);
        objIntenta.addCategory(Intent.CATEGORY_DEFAULT);
        objIntenta.setAction(Intent.ACTION_PICK);
        objIntenta.putExtra("qrcode", qrmessage.toString());
        objIntenta.putExtra("paycents", str_action.toString());
        // A fresh UUID is generated per launch, so a retried payment never reuses the previous
        // transaction id.
        objIntenta.putExtra("transactionuuid", String.valueOf(Globals.getRandomUuid()));
        objIntenta.setType("text/plain");
        // Request code 10 identifies this result in the activity's onActivityResult.
        activity.startActivityForResult(objIntenta, 10);
    }

    /**
     * Requires license mode 1. If the payment app is not installed the button does nothing and
     * shows no message.
     */
    public static void pulsado_pago_directo_waylet() {
        if (!AutonoposLicenseUi.requireMode(activity, 1)) {
            return;
        }
        Intent objIntent;

        logD("TPV", "pulsado_pago_directo_waylet com.bralato.payment :");
        if (Functions.isPackageExisted(activity, "com.bralato.payment")) // Si está la apk de pago en el dispositivo
        {
            logD("TPV", "com.bralato.payment :");
            objIntent = new Intent("com.bralato.payment");
            objIntent.addCategory(Intent.CATEGORY_DEFAULT);
            objIntent.setAction(Intent.ACTION_SEND);
            objIntent.setAction(Intent.ACTION_PICK);
            String str_transactionuuid = String.valueOf(Globals.getRandomUuid());
            objIntent.putExtra("transactionuuid", str_transactionuuid);
            logD("TPV", "on Intent transactionuuid" + str_transactionuuid);
            objIntent.putExtra("reponsecode", "wayletbarcode");
            objIntent.setClassName("com.bralato.payment", "com.bralato.payment.ScanActivity");
            objIntent.setType("text/plain");
            objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            // Request code 6 is also used by tryStartBralatoPaymentCashless, so a result with code
            // 6 can come from either launch.
            activity.startActivityForResult(objIntent, REQUEST_CODE_EXTERNAL_SCAN);
        }
    }  // pulsado_pago_directo_waylet

    /**
     * Cashless payment routing. It follows the same manager rules as the charge route but uses the
     * payment actions. Sales holding recharge items are rejected before any preference is read.
     */
    public static void pulsado_pago_directo_datafono_cashless() {
        if (!AutonoposLicenseUi.requireMode(activity, 1)) {
            return;
        }

        logD("TPV", "pulsado_pago_directo_datafono_cashless com.bralato.payment :");

        // Checked here and again in startLocalCashlessNfcPayment, because the reader-choice dialog
        // reaches the NFC payment later and through a separate path.
        if (blockCashlessPaymentForRechargeIfNeeded()) {
            return;
        }

        Globals.loadPreferences(activity);
        logD("TPV", "CASHLESS_ROUTE manager=" + Globals.preferencesCashlessManager
                + " nfcManager=" + Globals.preferencesCashlessNfcManager
                + " useQr=" + Globals.cashlessUseQr
                + " useNfc=" + Globals.cashlessUseNfc
                + " estado=" + Globals.Ultimo_Estado);

        // "0" y valores desconocidos: cashless desactivado
        switch (Globals.preferencesCashlessManager)
        {
            case "3":
                if (prefersLocalCashlessCardHandling()) {
                    if (!performConfiguredLocalCashlessPaymentAction()) {
                        showCashlessInfoDialog(R.string.cashless_direct_no_local_reader_enabled);
                    }
                } else if (!tryStartBralatoPaymentCashless() && !performConfiguredLocalCashlessPaymentAction()) {
                    showCashlessInfoDialog(R.string.cashless_bralato_not_available);
                }
                break;
            case "2":
                if (!tryStartBralatoPaymentCashless()) {
                    showCashlessInfoDialog(R.string.cashless_bralato_not_available);
                }
                break;
            case "1":
                if (prefersLocalCashlessCardHandling()) {
                    if (!performConfiguredLocalCashlessPaymentAction() && !tryStartBralatoPaymentCashless()) {
                        showCashlessInfoDialog(R.string.cashless_direct_no_local_reader_enabled);
                    }
                } else if (!tryStartBralatoPaymentCashless() && !performConfiguredLocalCashlessPaymentAction()) {
                    showCashlessInfoDialog(R.string.cashless_bralato_not_available);
                }
                break;
            default:
                showCashlessInfoDialog(R.string.cashless_disabled_message);
                break;
        }
    }  // pulsado_pago_directo_datafono_cashless

    /**
     * Both managers "1" and "2" query status through the payment app. Manager "3" with local
     * handling only shows the QR-only message and has no local status lookup.
     */
    public static void pulsado_cashless_status() {
        logD("TPV", "pulsado_cashless_status com.bralato.payment :");

        Globals.loadPreferences(activity);
        switch (Globals.preferencesCashlessManager) {
            case "1":
            case "2":
                if (!tryStartBralatoPaymentCashlessStatus()) {
                    showCashlessInfoDialog(R.string.cashless_bralato_not_available);
                }
                break;
            case "3":
                if (prefersLocalCashlessCardHandling()) {
                    showCashlessInfoDialog(R.string.cashless_direct_qr_only_message);
                } else if (!tryStartBralatoPaymentCashlessStatus()) {
                    showCashlessInfoDialog(R.string.cashless_bralato_not_available);
                }
                break;
            default:
                showCashlessInfoDialog(R.string.cashless_disabled_message);
                break;
        }
    }  // pulsado_cashless_status

    /**
     * Token reads go only through the payment app. Availability is checked first so the user gets
     * a message instead of a failed launch.
     */
    public static void pulsado_pago_directo_datafono_token() {
        if (!AutonoposLicenseUi.requireMode(activity, 1)) {
            return;
        }

        logD("TPV", "pulsado_pago_directo_datafono_token com.bralato.payment :");

        Globals.loadPreferences(activity);
        switch (Globals.preferencesCashlessManager) {
            case "1":
            case "2":
                if (!isBralatoPaymentAvailable()) {
                    showCashlessInfoDialog(R.string.cashless_bralato_not_available);
                    return;
                }
                launchBralatoPaymentCashlessToken();
                break;
            case "3":
                if (prefersLocalCashlessCardHandling()) {
                    showCashlessInfoDialog(R.string.cashless_direct_qr_only_message);
                    return;
                }
                if (!isBralatoPaymentAvailable()) {
                    showCashlessInfoDialog(R.string.cashless_bralato_not_available);
                    return;
                }
                launchBralatoPaymentCashlessToken();
                break;
            default:
                showCashlessInfoDialog(R.string.cashless_disabled_message);
                break;
        }
    }  // pulsado_pago_directo_datafono_token

    /**
     * NFC manager "2" means card handling is local. Any other value, including null, prefers the
     * payment app.
     */
    private static boolean prefersLocalCashlessCardHandling() {
        return "2".equals(Globals.preferencesCashlessNfcManager);
    }

    /**
     * Returns true when the payment is blocked. A null currentSell is never blocked. Pending
     * direct-cashless state is cleared before the dialog is shown, so a later flow does not resume
     * a stale payment.
     */
    private static boolean blockCashlessPaymentForRechargeIfNeeded() {
        if (currentSell != null && currentSell.hasRechargeItems()) {
            clearPendingDirectCashlessState();
            logD("TPV", "CASHLESS_RECHARGE_VALIDATE:cashless_payment_blocked uniqueID="
                    + currentSell.getuniqueID()
                    + " rechargeOnly=" + currentSell.hasOnlyRechargeItems()
                    + " mixed=" + currentSell.hasMixedRechargeAndRegularItems());
            showCashlessInfoDialog(R.string.cashless_recharge_cashless_payment_not_allowed_message);
            return true;
        }
        return false;
    }

    private static boolean hasConfiguredLocalCashlessReader() {
        return Globals.cashlessUseQr || Globals.cashlessUseNfc;
    }

    /**
     * A true result means the action was dispatched, not completed. With both readers enabled it
     * returns true as soon as the choice dialog is shown. With QR only it either submits the card
     * code already being queried, or starts a new QR flow.
     */
    private static boolean performConfiguredLocalCashlessPaymentAction() {
        if (!hasConfiguredLocalCashlessReader()) {
            return false;
        }

        if (Globals.cashlessUseQr && Globals.cashlessUseNfc) {
            showLocalCashlessReaderChoiceDialog(true);
            return true;
        }

        if (Globals.cashlessUseNfc) {
            startLocalCashlessNfcPayment();
            return true;
        }

        if (Globals.Ultimo_Estado == Globals.Posicion_Actual.consultando_pago_cashless) {
            submitCurrentCashlessCardCode();
        } else {
            startDirectCashlessQrFlow();
        }
        return true;
    }

    /**
     * Same reader priority as the payment action: both readers show a dialog, NFC alone uses NFC,
     * QR alone does a balance lookup.
     */
    private static boolean performConfiguredLocalCashlessBalanceAction() {
        if (!hasConfiguredLocalCashlessReader()) {
            return false;
        }

        if (Globals.cashlessUseQr && Globals.cashlessUseNfc) {
            showLocalCashlessReaderChoiceDialog(false);
            return true;
        }

        if (Globals.cashlessUseNfc) {
            startLocalCashlessNfcInfo();
            return true;
        }

        startCashlessBalanceLookup();
        return true;
    }

    /**
     * Unlike the payment action, QR charging does not depend on Globals.Ultimo_Estado and always
     * starts a new QR charge flow.
     */
    private static boolean performConfiguredLocalCashlessChargeAction() {
        if (!hasConfiguredLocalCashlessReader()) {
            return false;
        }

        if (Globals.cashlessUseQr && Globals.cashlessUseNfc) {
            showLocalCashlessChargeReaderChoiceDialog();
            return true;
        }

        if (Globals.cashlessUseNfc) {
            startLocalCashlessNfcCharge();
            return true;
        }

        startDirectCashlessQrChargeFlow();
        return true;
    }

    /**
     * Option index 0 is QR and any other index is NFC, matching the order of readerOptions.
     * paymentMode false selects the balance actions.
     */
    private static void showLocalCashlessReaderChoiceDialog(final boolean paymentMode) {
        CharSequence[] readerOptions = new CharSequence[]{
                activity.getResources().getString(R.string.cashless_local_reader_choice_qr),
                activity.getResources().getString(R.string.cashless_local_reader_choice_nfc)
        };

        DialogFunctions.showOptionListDialog(
                activity,
                activity.getResources().getString(R.string.cashless_local_reader_choice_title),
                readerOptions,
                new DialogFunctions.OptionSelectedCallback() {
                    @Override
                    public void onSelected(int selectedIndex) {
                        if (selectedIndex == 0) {
                            if (paymentMode) {
                                if (Globals.Ultimo_Estado == Globals.Posicion_Actual.consultando_pago_cashless) {
                                    submitCurrentCashlessCardCode();
                                } else {
                                    startDirectCashlessQrFlow();
                                }
                            } else {
                                startCashlessBalanceLookup();
                            }
                        } else {
                            if (paymentMode) {
                                startLocalCashlessNfcPayment();
                            } else {
                                startLocalCashlessNfcInfo();
                            }
                        }
                    }
                }
        );
    }

    /**
     * This dialog alone passes a cancel callback, so an abandoned reader choice can finalize a
     * pending charge.
     */
    private static void showLocalCashlessChargeReaderChoiceDialog() {
        CharSequence[] readerOptions = new CharSequence[]{
                activity.getResources().getString(R.string.cashless_local_reader_choice_qr),
                activity.getResources().getString(R.string.cashless_local_reader_choice_nfc)
        };

        DialogFunctions.showOptionListDialog(
                activity,
                activity.getResources().getString(R.string.cashless_local_reader_choice_title),
                readerOptions,
                new DialogFunctions.OptionSelectedCallback() {
                    @Override
                    public void onSelected(int selectedIndex) {
                        if (selectedIndex == 0) {
                            startDirectCashlessQrChargeFlow();
                        } else {
                            startLocalCashlessNfcCharge();
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if (pendingCashlessChargeFinalization) {
                            handlePendingCashlessChargeCancelled();
                        }
                    }
                }
        );
    }

    /**
     * The amount must be at least one cent. A blank or null token_format stops the flow before the
     * NFC activity starts, because it is passed as the card base key.
     */
    private static void startLocalCashlessNfcPayment() {
        if (blockCashlessPaymentForRechargeIfNeeded()) {
            return;
        }

        long amountCents = resolveCurrentCashlessAmountCents();
        if (amountCents <= 0) {
            showCashlessInfoDialog(R.string.cashless_direct_invalid_amount);
            return;
        }

        if (Globals.token_format == null || Globals.token_format.trim().isEmpty()) {
            showCashlessInfoDialog(R.string.cashless_nfc_missing_key);
            return;
        }

        Intent intent = new Intent(activity, CashlessNfcCaptureActivity.class);
        intent.putExtra("cashless_mode", "payment");
        intent.putExtra("cashless_base_key", Globals.token_format);
        intent.putExtra("cashless_amount_cents", amountCents);
        // Request code 9 is shared by every NFC mode. The "cashless_mode" extra tells payment,
        // charge, info and format apart.
        activity.startActivityForResult(intent, REQUEST_CODE_LOCAL_CASHLESS_NFC);
    }

    /**
     * Money values are converted to rounded cents, so 10.00 becomes 1000. The charge proceeds if
     * money, free money or any counter is positive. Cost alone does not count, so a charge with
     * only a cost shows the invalid amount dialog.
     */
    private static void startLocalCashlessNfcCharge() {
        long chargeMoneyCents = Math.round(currentSell.getCashless_to_charge() * 100);
        long chargeFreeMoneyCents = Math.round(currentSell.getCashless_to_charge_free() * 100);
        long chargeCostCents = Math.round(currentSell.getCashless_cost_to_charge() * 100);
        long chargeCounter1 = currentSell.getCashless_to_charge_counter_1();
        long chargeCounter2 = currentSell.getCashless_to_charge_counter_2();
        long chargeCounter3 = currentSell.getCashless_to_charge_counter_3();
        long chargeCounter4 = currentSell.getCashless_to_charge_counter_4();

        if (chargeMoneyCents <= 0
                && chargeFreeMoneyCents <= 0
                && chargeCounter1 <= 0
                && chargeCounter2 <= 0
                && chargeCounter3 <= 0
                && chargeCounter4 <= 0) {
            showCashlessInfoDialog(R.string.cashless_direct_invalid_amount);
            return;
        }

        if (Globals.token_format == null || Globals.token_format.trim().isEmpty()) {
            showCashlessInfoDialog(R.string.cashless_nfc_missing_key);
            return;
        }

        Intent intent = new Intent(activity, CashlessNfcCaptureActivity.class);
        intent.putExtra("cashless_mode", "charge");
        intent.putExtra("cashless_base_key", Globals.token_format);
        // The charge money reuses the same extra key as the payment amount.
        intent.putExtra("cashless_amount_cents", chargeMoneyCents);
        intent.putExtra("cashless_charge_free_money_cents", chargeFreeMoneyCents);
        intent.putExtra("cashless_charge_cost_cents", chargeCostCents);
        intent.putExtra("cashless_charge_counter_1", chargeCounter1);
        intent.putExtra("cashless_charge_counter_2", chargeCounter2);
        intent.putExtra("cashless_charge_counter_3", chargeCounter3);
        intent.putExtra("cashless_charge_counter_4", chargeCounter4);
        activity.startActivityForResult(intent, REQUEST_CODE_LOCAL_CASHLESS_NFC);
    }

    private static void startLocalCashlessNfcInfo() {
        if (Globals.token_format == null || Globals.token_format.trim().isEmpty()) {
            showCashlessInfoDialog(R.string.cashless_nfc_missing_key);
            return;
        }

        Intent intent = new Intent(activity, CashlessNfcCaptureActivity.class);
        intent.putExtra("cashless_mode", "info");
        intent.putExtra("cashless_base_key", Globals.token_format);
        activity.startActivityForResult(intent, REQUEST_CODE_LOCAL_CASHLESS_NFC);
    }

    /**
     * Formatting needs NFC enabled even when QR is configured. Each cap is 999999: for the money
     * fields that is 9999.99 in cents, for the counter it is 999999 units.
     */
    private static void startLocalCashlessNfcFormat() {
        if (!Globals.cashlessUseNfc) {
            showCashlessInfoDialog(R.string.cashless_format_requires_nfc);
            return;
        }

        if (Globals.token_format == null || Globals.token_format.trim().isEmpty()) {
            showCashlessInfoDialog(R.string.cashless_nfc_missing_key);
            return;
        }

        Intent intent = new Intent(activity, CashlessNfcCaptureActivity.class);
        intent.putExtra("cashless_mode", "format");
        intent.putExtra("cashless_base_key", Globals.token_format);
        intent.putExtra(
                "cashless_format_max_money_cents",
                999999L
        );
        intent.putExtra(
                "cashless_format_max_free_money_cents",
                999999L
        );
        intent.putExtra(
                "cashless_format_max_counter",
                999999L
        );
        activity.startActivityForResult(intent, REQUEST_CODE_LOCAL_CASHLESS_NFC);
    }

    /**
     * Returns false only when the payment app is missing. Once it is present the launch always
     * happens and the method returns true. The amount follows the same visor or pending-total rule
     * as Pulsado_qr_waylet.
     */
    private static boolean tryStartBralatoPaymentCashless() {
        if (!isBralatoPaymentAvailable()) {
            return false;
        }

        String str_action;
        double pagado;

        if (mi_visor.getCurrentVisorTextValue1().equals("")) {
            pagado = currentSell.getTotal_Pendiente();
            logD("TPV", "PAgar cashless: pendiente :" + String.valueOf(pagado));
        } else {
            pagado = mi_visor.getVisorCurrentDoubleNumber1();
            logD("TPV", "PAgar cashless: visor :" + String.valueOf(pagado));
        }

        str_action = String.valueOf((Math.round(pagado * 100)));
        logD("TPV", "PAgar cashless: pagadoEx :" + str_action);

        Intent objIntent;
        logD("TPV", "com.bralato.payment :");
        objIntent = new Intent("com.bralato.payment");
        objIntent.addCategory(Intent.CATEGORY_DEFAULT);
        objIntent.setAction(Intent.ACTION_SEND);
        objIntent.setAction(Intent.ACTION_PICK);
        String str_transactionuuid = String.valueOf(Globals.getRandomUuid());
        objIntent.putExtra("transactionuuid", str_transactionuuid);
        logD("TPV", "on Intent transactionuuid" + str_transactionuuid);
        // These extras tie the payment to this sale's document and to this terminal's identity and
        // version.
        objIntent.putExtra("document_guid", currentSell.getuniqueID());
        objIntent.putExtra("app_mochila", Globals.android_mochila);
        objIntent.putExtra("app_ntpv", Globals.android_ntpv);
        objIntent.putExtra("app_idtpv", Globals.android_idtpv);
        objIntent.putExtra("app_version", Globals.versionName);
        objIntent.putExtra("action", "cashless");
        objIntent.putExtra("pay_amount", str_action);

        try {
            // Both tokens are sent as the UTF-8 bytes rendered as hex and then base64.
            // Globals.token_format and Globals.token_fidelier must be non-null here, since
            // getBytes is called on them directly.
            objIntent.putExtra("key_a",
                    EncodeFunctions.codificar_base64(
                            EncodeFunctions.byteArrayToHexString(Globals.token_format.getBytes("UTF-8"))));
            objIntent.putExtra("token_fidelier",
                    EncodeFunctions.codificar_base64(
                            EncodeFunctions.byteArrayToHexString(Globals.token_fidelier.getBytes("UTF-8"))));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch does not run in
            // practice. When it does, only key_a is sent and token_fidelier is left out.
            e.printStackTrace();
            objIntent.putExtra("key_a",
                    EncodeFunctions.codificar_base64(
                            EncodeFunctions.byteArrayToHexString(new byte[]{
                                    (byte) 0xff, (byte) 0xff, (byte) 0xff,
                                    (byte) 0xff, (byte) 0xff, (byte) 0xff })));
        }

        // El token no se escribe en el log, solo si está presente
        logD("TPV", "on Intent Globals.token_fidelier" + (Globals.token_fidelier != null ? "***" : "null"));
        logD("TPV", "on Intent Globals.token_fidelier" + (Globals.token_fidelier != null ? "***" : "null"));
        logD("TPV", "on Intent str_action" + str_action);
        logD("TPV", "on Intent str_action" + String.valueOf(currentSell.getTotal_Pendiente()));
        logD("TPV", "on Intent str_action" + String.valueOf(mi_visor.getVisorCurrentDoubleNumber1()));

        logD("TPV", "LOGQR:Inicio setClassName payment");
        // The explicit class name sends the intent straight to CashlessActivity in the payment
        // package, whatever action and type are set.
        objIntent.setClassName("com.bralato.payment", "com.bralato.payment.CashlessActivity");
        objIntent.setType("text/plain");
        objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        activity.startActivityForResult(objIntent, 6);
        return true;
    }
	


	
	/**
	 * Returns false when the external payment activity is not available, so the caller can choose
	 * another route. Amounts are sent as cent strings and counters as plain numbers.
	 */
	private static boolean tryStartBralatoPaymentCashlessCharge() {
		if (!isBralatoPaymentAvailable())
			return false;

		double importe_recargar = currentSell.getCashless_to_charge();
		double importe_coste_recarga = currentSell.getCashless_cost_to_charge();
		long recargar_countr_1 = currentSell.getCashless_to_charge_counter_1();
		long recargar_countr_2 = currentSell.getCashless_to_charge_counter_2();
		long recargar_countr_3 = currentSell.getCashless_to_charge_counter_3();
		long recargar_countr_4 = currentSell.getCashless_to_charge_counter_4();
		// Rounding to whole cents avoids truncation error: 10.10 * 100 is 1009.9999999999999 in
		// double, which Math.round turns into 1010.
		String importe_recargar_extended = String.valueOf(Math.round(importe_recargar * 100));
		String importe_coste_recarga_extended = String.valueOf(Math.round(importe_coste_recarga * 100));

		logD("TPV", "com.bralato.payment :");
		logD("TPV","com.bralato.payment importe_recargar:" + importe_recargar);
		logD("TPV","com.bralato.payment importe_recargar pagadoEx:" + importe_recargar_extended);
		logD("TPV","com.bralato.payment importe_recargar importe_coste_recarga:" + importe_coste_recarga_extended);
		logD("TPV","com.bralato.payment recargar_countr_1:" + recargar_countr_1);
		logD("TPV","com.bralato.payment recargar_countr_2:" + recargar_countr_2);
		logD("TPV","com.bralato.payment recargar_countr_3:" + recargar_countr_3);
		logD("TPV","com.bralato.payment recargar_countr_4:" + recargar_countr_4);

		Intent mIntent = new Intent("com.bralato.payment");
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mIntent.setAction(Intent.ACTION_SEND);
		// Each setAction call replaces the previous one, so the intent is sent with the PICK
		// action and the ACTION_SEND line has no effect.
		mIntent.setAction("android.intent.action.PICK");
		String transactionuuid = String.valueOf(Globals.getRandomUuid());
		mIntent.putExtra("transactionuuid", transactionuuid);
		mIntent.putExtra("document_guid", currentSell.getuniqueID());
		mIntent.putExtra("app_mochila", Globals.android_mochila);
		mIntent.putExtra("app_ntpv", Globals.android_ntpv);
		mIntent.putExtra("app_idtpv", Globals.android_idtpv);
		mIntent.putExtra("app_version", Globals.versionName);
		logD("TPV", "on Intent transactionuuid" + transactionuuid);
		mIntent.putExtra("action", "cashless_charge");
		mIntent.putExtra("charge_amount", importe_recargar_extended);
		mIntent.putExtra("pay_amount", importe_coste_recarga_extended);
		mIntent.putExtra("charge_amount_counter_1", String.valueOf(recargar_countr_1));
		mIntent.putExtra("charge_amount_counter_2", String.valueOf(recargar_countr_2));
		mIntent.putExtra("charge_amount_counter_3", String.valueOf(recargar_countr_3));
		mIntent.putExtra("charge_amount_counter_4", String.valueOf(recargar_countr_4));
		try {

			// Each token is turned into UTF-8 bytes, then a hex string, then base64.
			mIntent.putExtra("key_a", EncodeFunctions.codificar_base64(EncodeFunctions.byteArrayToHexString(Globals.token_format.getBytes("UTF-8"))));
			mIntent.putExtra("token_fidelier", EncodeFunctions.codificar_base64(EncodeFunctions.byteArrayToHexString(Globals.token_fidelier.getBytes("UTF-8"))));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			mIntent.putExtra("key_a", EncodeFunctions.codificar_base64(EncodeFunctions.byteArrayToHexString(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF})));
		}

		mIntent.setClassName("com.bralato.payment", "com.bralato.payment.CashlessActivity");
		mIntent.setType("text/plain");
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		// The result comes back through this activity's onActivityResult with request code 6, so
		// the code there must match this value.
		activity.startActivityForResult(mIntent, 6);
		return true;
	}

	private static void startDirectCashlessQrFlow() {
		// When the sale has to be blocked for a recharge, the method returns without touching the
		// pending state.
		if (blockCashlessPaymentForRechargeIfNeeded())
			return;
		// A zero or negative amount clears any pending payment so a stale one can't be submitted
		// later.
		final long amountCents = resolveCurrentCashlessAmountCents();
		if (amountCents <= 0) {
			clearPendingDirectCashlessState();
			showCashlessInfoDialog(R.string.cashless_direct_invalid_amount);
			return;
		}
		if (Globals.token_fidelier == null || Globals.token_fidelier.trim().isEmpty()) {
			clearPendingDirectCashlessState();
			showCashlessInfoDialog(R.string.cashless_direct_missing_token);
			return;
		}

		// These values are fixed now and reused by the later submit, even if the display changes
		// in the meantime.
		pendingDirectCashlessAmountCents = amountCents;
		pendingDirectCashlessDocumentGuid = currentSell.getuniqueID();
		pendingDirectCashlessTransactionUuid = String.valueOf(Globals.getRandomUuid());
		logD("TPV", "startDirectCashlessQrFlow amountCents=" + pendingDirectCashlessAmountCents
				+ " documentGuid=" + pendingDirectCashlessDocumentGuid
				+ " transactionUuid=" + pendingDirectCashlessTransactionUuid);
		startDirectCashlessCardLookup();
	}

	private static void startDirectCashlessQrChargeFlow() {
		// Both pending states are cleared first so that values from an earlier payment or charge
		// can't leak into this one. After any early return below, no charge is active.
		clearPendingDirectCashlessState();
		clearPendingDirectCashlessChargeState();
		final long moneyCents = Math.round(currentSell.getCashless_to_charge() * 100);
		final long freeMoneyCents = Math.round(currentSell.getCashless_to_charge_free() * 100);
		final long costCents = Math.round(currentSell.getCashless_cost_to_charge() * 100);
		final long counter1 = currentSell.getCashless_to_charge_counter_1();
		final long counter2 = currentSell.getCashless_to_charge_counter_2();
		final long counter3 = currentSell.getCashless_to_charge_counter_3();
		final long counter4 = currentSell.getCashless_to_charge_counter_4();
		// The charge is rejected only when every amount and every counter is zero or below. The
		// cost is not checked, so a charge made up only of counters still goes through.
		if (moneyCents <= 0 && freeMoneyCents <= 0 && counter1 <= 0 && counter2 <= 0 && counter3 <= 0 && counter4 <= 0) {
			showCashlessInfoDialog(R.string.cashless_direct_invalid_amount);
			return;
		}
		if (Globals.token_fidelier == null || Globals.token_fidelier.trim().isEmpty()) {
			showCashlessInfoDialog(R.string.cashless_direct_missing_token);
			return;
		}

		// The charge is marked active only after every check has passed, so a rejected attempt
		// never sends card submits down the charge route.
		pendingDirectCashlessChargeActive = true;
		pendingDirectCashlessChargeTransactionUuid = String.valueOf(Globals.getRandomUuid());
		pendingDirectCashlessChargeDocumentGuid = currentSell.getuniqueID();
		pendingDirectCashlessChargeMoneyCents = moneyCents;
		pendingDirectCashlessChargeFreeMoneyCents = freeMoneyCents;
		pendingDirectCashlessChargeCostCents = costCents;
		pendingDirectCashlessChargeCounter1 = counter1;
		pendingDirectCashlessChargeCounter2 = counter2;
		pendingDirectCashlessChargeCounter3 = counter3;
		pendingDirectCashlessChargeCounter4 = counter4;
		logD("TPV", "startDirectCashlessQrChargeFlow documentGuid=" + pendingDirectCashlessChargeDocumentGuid
				+ " transactionUuid=" + pendingDirectCashlessChargeTransactionUuid
				+ " money=" + pendingDirectCashlessChargeMoneyCents
				+ " freeMoney=" + pendingDirectCashlessChargeFreeMoneyCents
				+ " cost=" + pendingDirectCashlessChargeCostCents
				+ " counters=" + pendingDirectCashlessChargeCounter1 + "," + pendingDirectCashlessChargeCounter2
				+ "," + pendingDirectCashlessChargeCounter3 + "," + pendingDirectCashlessChargeCounter4);
		startDirectCashlessCardLookup();
	}

	private static void startDirectCashlessCardLookup() {
		// The terminal is marked as waiting for a cashless card code. The display is reset to an
		// empty input before the prompt is drawn.
		Globals.Ultimo_Estado = Globals.Posicion_Actual.consultando_pago_cashless;
		mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.cashless_direct_question), Visor.QuestionType.NOTHING);
		mi_visor.setCurrentVisorTextValue1("");
		updateCurrentCashlessPrompt();
		launchDirectCashlessQrReaderIfConfigured();
	}

	/**
	 * The order of the checks sets the priority. An active annulation refund wins over an active
	 * charge, and a plain payment is the fallback. A flag left set from an earlier flow would send
	 * the card code to the wrong request.
	 */
	private static void submitCurrentCashlessCardCode() {
		if (pendingCloudAnnulationCashlessRefundActive) {
			submitCloudAnnulationCashlessRefund();
		} else if (pendingDirectCashlessChargeActive) {
			submitDirectCashlessCharge();
		} else {
			submitDirectCashlessPayment();
		}
	}

	private static void launchDirectCashlessQrReaderIfConfigured() {
		// Preferences are reloaded on every launch so a changed QR setting takes effect without a
		// restart.
		Globals.loadPreferences(activity);
		if (Globals.cashlessUseQr) {
			String action_launch = "cashlessbarcode";
			launchConfiguredQrReader(action_launch);
		}
	}

	private static void updateDirectCashlessPrompt() {
		String cardCode = mi_visor.getCurrentVisorTextValue1();
		if (cardCode == null) cardCode = "";
		String sellTotalWithDiscountString = activity.getResources().getString(R.string.cashless_direct_title)
				+ " " + Money.formatForScreen((double) pendingDirectCashlessAmountCents / 100D);
		String sellHeaderWithoutTotalString = activity.getResources().getString(R.string.cashless_direct_question);
		mi_visor.setCurrentVisorStringQuestion(sellHeaderWithoutTotalString, Visor.QuestionType.NOTHING);
		mi_visor.Cadena_Visor(sellTotalWithDiscountString, sellHeaderWithoutTotalString + cardCode);
	}

	private static void updateDirectCashlessChargePrompt() {
		String cardCode = mi_visor.getCurrentVisorTextValue1();
		if (cardCode == null) cardCode = "";
		String sellTotalWithDiscountString = "Recarga Cashless "
				+ formatCashlessCents(pendingDirectCashlessChargeMoneyCents)
				+ " + regalo "
				+ formatCashlessCents(pendingDirectCashlessChargeFreeMoneyCents);
		String sellHeaderWithoutTotalString = activity.getResources().getString(R.string.cashless_direct_question);
		mi_visor.setCurrentVisorStringQuestion(sellHeaderWithoutTotalString, Visor.QuestionType.NOTHING);
		mi_visor.Cadena_Visor(sellTotalWithDiscountString, sellHeaderWithoutTotalString + cardCode);
	}

	private static void updateCurrentCashlessPrompt() {
		if (pendingCloudAnnulationCashlessRefundActive) {
			updateCloudAnnulationCashlessRefundPrompt();
		} else if (pendingDirectCashlessChargeActive) {
			updateDirectCashlessChargePrompt();
		} else {
			updateDirectCashlessPrompt();
		}
	}

	private static void submitDirectCashlessCharge() {
		String cardCode = mi_visor.getCurrentVisorTextValue1();
		if (cardCode == null) cardCode = "";
		cardCode = cardCode.trim();
		if (cardCode.equals("")) {
			mi_visor.Cadena_Visor_Sonido(
					activity.getResources().getString(R.string.cashless_direct_enter_code),
					activity.getResources().getString(R.string.cashless_direct_question));
			return;
		}
		// A submit without a started charge, document guid or transaction uuid is dropped. The
		// terminal goes back to Inactivo so it stops waiting for a card.
		if (!pendingDirectCashlessChargeActive || pendingDirectCashlessChargeDocumentGuid.equals("") || pendingDirectCashlessChargeTransactionUuid.equals("")) {
			clearPendingDirectCashlessChargeState();
			Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
			showCashlessInfoDialog(R.string.cashless_direct_invalid_amount);
			return;
		}
		if (Globals.token_fidelier == null || Globals.token_fidelier.trim().isEmpty()) {
			showCashlessInfoDialog(R.string.cashless_direct_missing_token);
			return;
		}

		// The trimmed code is written back to the display so the prompt redraw below shows exactly
		// what is being sent.
		mi_visor.setCurrentVisorTextValue1(cardCode);
		pendingDirectCashlessChargeCardCode = cardCode;
		updateDirectCashlessChargePrompt();

		String url = "https://gestion.cashless.example/v1/api/add_money_to_card/";
		JSONObject dataToSend = new JSONObject();
		try {
			dataToSend.put("funcion", "ADD_MONEY_TO_CARD");
			// The uuid is fixed when the flow starts, so every retry of this submit with the same
			// pending state sends the same value.
			dataToSend.put("transaction_uuid", pendingDirectCashlessChargeTransactionUuid);
			dataToSend.put("card_number", cardCode);
			dataToSend.put("tpv", buildDirectCashlessTpvDescription());
			dataToSend.put("app", "virtuapos");
			dataToSend.put("app_mochila_id", Globals.android_mochila);
			dataToSend.put("app_ntpv", Globals.android_ntpv);
			dataToSend.put("app_version", Globals.versionName);
			dataToSend.put("app_idtpv", Globals.android_idtpv);
			dataToSend.put("document_guid", pendingDirectCashlessChargeDocumentGuid);
			dataToSend.put("money_quantity", String.valueOf(pendingDirectCashlessChargeMoneyCents));
			dataToSend.put("free_money_quantity", String.valueOf(pendingDirectCashlessChargeFreeMoneyCents));
			dataToSend.put("pay_amount", String.valueOf(pendingDirectCashlessChargeCostCents));
			dataToSend.put("counter_1", String.valueOf(pendingDirectCashlessChargeCounter1));
			dataToSend.put("counter_2", String.valueOf(pendingDirectCashlessChargeCounter2));
			dataToSend.put("counter_3", String.valueOf(pendingDirectCashlessChargeCounter3));
			dataToSend.put("counter_4", String.valueOf(pendingDirectCashlessChargeCounter4));
			dataToSend.put("pay_json", String.valueOf(new JSONObject()));
			dataToSend.put("description", "VIRTUAPOS RECARGA CASHLESS:");
		} catch (JSONException e) {
			logE("TPV", "No se pudo construir el JSON de recarga cashless directa", e);
			showCashlessInfoDialog(R.string.cashless_direct_generic_error);
			return;
		}

		logD("TPV", "CASHLESS_DIRECT_CHARGE:send card=" + cardCode
				+ " documentGuid=" + pendingDirectCashlessChargeDocumentGuid
				+ " money=" + pendingDirectCashlessChargeMoneyCents
				+ " freeMoney=" + pendingDirectCashlessChargeFreeMoneyCents
				+ " cost=" + pendingDirectCashlessChargeCostCents);
		// The response goes to the shared delegate together with this tag string.
		GlobalProcess.sendAsyncUrlDataToCloud(activity, delegate,
				url,
				dataToSend,
				"cashless_direct_qr_charge",
				activity.getResources().getString(R.string.cashless_direct_charge_processing),
				Globals.token_fidelier,
				true,
				true);
	}

	public static void startCloudAnnulationCashlessRefund(
			String documentToRefund,
			long cashlessMoneyCents,
			long cashlessFreeMoneyCents,
			double cardRefundAmount,
			String veriFactuTotal,
			String veriFactuTotalQuote) {
		// Negative cashless amounts are clamped to zero and null strings become empty. The card
		// refund amount and the VeriFactu values are kept as given.
		pendingCloudAnnulationCashlessMoneyCents = Math.max(0L, cashlessMoneyCents);
		pendingCloudAnnulationCashlessFreeMoneyCents = Math.max(0L, cashlessFreeMoneyCents);
		pendingCloudAnnulationCardRefundAmount = cardRefundAmount;
		pendingCloudAnnulationDocumentToRefund = documentToRefund == null ? "" : documentToRefund;
		pendingCloudAnnulationVeriFactuTotal = veriFactuTotal == null ? "" : veriFactuTotal;
		pendingCloudAnnulationVeriFactuTotalQuote = veriFactuTotalQuote == null ? "" : veriFactuTotalQuote;
		pendingCloudAnnulationCashlessTransactionUuid = String.valueOf(Globals.getRandomUuid());
		GlobalProcess.logAnnulationDebug("CASHLESS_REFUND_START",
				"documentToRefund=" + pendingCloudAnnulationDocumentToRefund
						+ " moneyCents=" + pendingCloudAnnulationCashlessMoneyCents
						+ " freeMoneyCents=" + pendingCloudAnnulationCashlessFreeMoneyCents
						+ " cardRefundAmount=" + pendingCloudAnnulationCardRefundAmount);

		// When there is nothing to return to a cashless card, the refund finishes at once, with no
		// card prompt and no token check.
		if (pendingCloudAnnulationCashlessMoneyCents <= 0L && pendingCloudAnnulationCashlessFreeMoneyCents <= 0L) {
			finishCloudAnnulationCashlessRefundAfterSuccess();
			return;
		}

		// Without a token the pending refund is dropped entirely rather than left half set up.
		if (Globals.token_fidelier == null || Globals.token_fidelier.trim().isEmpty()) {
			clearPendingCloudAnnulationCashlessRefund();
			showCashlessInfoDialog(R.string.cashless_direct_missing_token);
			return;
		}

		// This flag makes submitCurrentCashlessCardCode and updateCurrentCashlessPrompt route to
		// the refund until the state is cleared.
		pendingCloudAnnulationCashlessRefundActive = true;
		Globals.Ultimo_Estado = Globals.Posicion_Actual.consultando_pago_cashless;
		mi_visor.setCurrentVisorTextValue1("");
		mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.cashless_direct_question), Visor.QuestionType.NOTHING);
		updateCloudAnnulationCashlessRefundPrompt();
		launchDirectCashlessQrReaderIfConfigured();
	}

	private static void updateCloudAnnulationCashlessRefundPrompt() {
		String cardCode = mi_visor.getCurrentVisorTextValue1();
		if (cardCode == null) cardCode = "";
		String sellTotalWithDiscountString = "Devolver Cashless "
				+ formatCashlessCents(pendingCloudAnnulationCashlessMoneyCents)
				+ " + regalo "
				+ formatCashlessCents(pendingCloudAnnulationCashlessFreeMoneyCents);
		String sellHeaderWithoutTotalString = activity.getResources().getString(R.string.cashless_direct_question);
		mi_visor.setCurrentVisorStringQuestion(sellHeaderWithoutTotalString, Visor.QuestionType.NOTHING);
		mi_visor.Cadena_Visor(sellTotalWithDiscountString, sellHeaderWithoutTotalString + cardCode);
	}

	private static void submitCloudAnnulationCashlessRefund() {
		String cardCode = mi_visor.getCurrentVisorTextValue1();
		if (cardCode == null) cardCode = "";
		cardCode = cardCode.trim();
		if (cardCode.equals("")) {
			mi_visor.Cadena_Visor_Sonido(
					activity.getResources().getString(R.string.cashless_direct_enter_code),
					activity.getResources().getString(R.string.cashless_direct_question));
			return;
		}
		if (Globals.token_fidelier == null || Globals.token_fidelier.trim().isEmpty()) {
			showCashlessInfoDialog(R.string.cashless_direct_missing_token);
			return;
		}

		// A refund uses the same add-money call as a charge, crediting the card with the refunded
		// amounts. Pay amount and counters are sent as zero so nothing is charged and no counter
		// moves. The document guid is the document being annulled.
		String url = "https://gestion.cashless.example/v1/api/add_money_to_card/";
		JSONObject dataToSend = new JSONObject();
		try {
			dataToSend.put("funcion", "ADD_MONEY_TO_CARD");
			dataToSend.put("transaction_uuid", pendingCloudAnnulationCashlessTransactionUuid);
			dataToSend.put("card_number", cardCode);
			dataToSend.put("tpv", buildDirectCashlessTpvDescription());
			dataToSend.put("app", "virtuapos");
			dataToSend.put("app_mochila_id", Globals.android_mochila);
			dataToSend.put("app_ntpv", Globals.android_ntpv);
			dataToSend.put("app_version", Globals.versionName);
			dataToSend.put("app_idtpv", Globals.android_idtpv);
			dataToSend.put("document_guid", pendingCloudAnnulationDocumentToRefund);
			dataToSend.put("money_quantity", String.valueOf(pendingCloudAnnulationCashlessMoneyCents));
			dataToSend.put("free_money_quantity", String.valueOf(pendingCloudAnnulationCashlessFreeMoneyCents));
			dataToSend.put("pay_amount", "0");
			dataToSend.put("counter_1", "0");
			dataToSend.put("counter_2", "0");
			dataToSend.put("counter_3", "0");
			dataToSend.put("counter_4", "0");
			dataToSend.put("pay_json", String.valueOf(new JSONObject()));
			dataToSend.put("description", "VIRTUAPOS ANULA DOCUMENTO:");
		} catch (JSONException e) {
			logE("TPV", "No se pudo construir el JSON de devolucion cashless de anulacion", e);
			showCashlessInfoDialog(R.string.cashless_cancel_refund_error);
			return;
		}

		GlobalProcess.logAnnulationDebug("CASHLESS_REFUND_SEND",
				"documentToRefund=" + pendingCloudAnnulationDocumentToRefund
						+ " card=" + cardCode
						+ " moneyCents=" + pendingCloudAnnulationCashlessMoneyCents
						+ " freeMoneyCents=" + pendingCloudAnnulationCashlessFreeMoneyCents);
		GlobalProcess.logAnnulationDebugLong("CASHLESS_REFUND_SEND_RAW", String.valueOf(dataToSend));
		GlobalProcess.sendAsyncUrlDataToCloud(activity, delegate,
				url,
				dataToSend,
				"cashless_cloud_annulation_refund",
				activity.getResources().getString(R.string.cashless_cancel_refund_processing),
				Globals.token_fidelier,
				true,
				true);
	}

	/**
	 * Returns the amount to pay in cents, either from the typed value or from the whole pending
	 * total. For example, 7.5 becomes 750.
	 */
	private static long resolveCurrentCashlessAmountCents() {
		String currentVisorNumberString = mi_visor.getCurrentVisorTextValue1();
		// An empty display means the whole pending total is taken
		double amount = currentVisorNumberString.equals("") ? currentSell.getTotal_Pendiente() : mi_visor.getVisorCurrentDoubleNumber1();
		return Math.round(amount * 100D);
	}

    /**
     * All state is static and shared. activity and mi_visor must be set before any method here runs,
     * since none of them checks either for null.
     */

    private static void submitDirectCashlessPayment() {
        // Stops here when a recharge has to happen first.
        if (blockCashlessPaymentForRechargeIfNeeded()) {
            return;
        }
        String cardNumber = mi_visor.getCurrentVisorTextValue1();
        // A null display value is treated as empty.
        if (cardNumber == null) {
            cardNumber = "";
        }
        cardNumber = cardNumber.trim();

        if (cardNumber.equals("")) {
            mi_visor.Cadena_Visor_Sonido(
                    activity.getResources().getString(R.string.cashless_direct_enter_code),
                    activity.getResources().getString(R.string.cashless_direct_question)
            );
            return;
        }

        // All three pending values must be set together. If any one is missing, everything is
        // cleared and the terminal goes back to Inactivo, so a half-filled charge is never sent.
        if (pendingDirectCashlessAmountCents <= 0
                || pendingDirectCashlessDocumentGuid.equals("")
                || pendingDirectCashlessTransactionUuid.equals("")) {
            clearPendingDirectCashlessState();
            Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
            showCashlessInfoDialog(R.string.cashless_direct_invalid_amount);
            return;
        }

        // The token is passed to the cloud call, so a blank one stops the request before it is
        // built.
        if (Globals.token_fidelier == null || Globals.token_fidelier.trim().isEmpty()) {
            showCashlessInfoDialog(R.string.cashless_direct_missing_token);
            return;
        }

        // The trimmed code is written back, so the display shows exactly what is sent.
        mi_visor.setCurrentVisorTextValue1(cardNumber);
        updateDirectCashlessPrompt();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("funcion", "CONSUME_QR");
            jsonObject.put("usereaddevice", "1");
            jsonObject.put("transaction_uuid", pendingDirectCashlessTransactionUuid);
            jsonObject.put("card_number", cardNumber);
            jsonObject.put("tpv", buildDirectCashlessTpvDescription());
            jsonObject.put("app", "virtuapos");
            jsonObject.put("app_mochila_id", Globals.android_mochila);
            jsonObject.put("app_ntpv", Globals.android_ntpv);
            jsonObject.put("app_version", Globals.versionName);
            jsonObject.put("app_idtpv", Globals.android_idtpv);
            jsonObject.put("document_guid", pendingDirectCashlessDocumentGuid);
            // The amount goes out as whole cents in text form, e.g. 1250 is sent as "1250".
            jsonObject.put("money_quantity", String.valueOf(pendingDirectCashlessAmountCents));
            jsonObject.put("counter_1", "0");
            jsonObject.put("counter_2", "0");
            jsonObject.put("counter_3", "0");
            jsonObject.put("counter_4", "0");
            // This is the text form of an empty object, "{}", not a nested JSON object.
            jsonObject.put("pay_json", String.valueOf(new JSONObject()));
            jsonObject.put("description", "ITOS GASTO:");
        } catch (JSONException e) {
            logE(TAG, "No se pudo construir el JSON de cashless directo", e);
            showCashlessInfoDialog(R.string.cashless_direct_generic_error);
            return;
        }

        GlobalProcess.sendAsyncUrlDataToCloud(
                activity,
                delegate,
                "https://backoffice.loyalty.example/v1/api/try_remove_money_from_card/",
                jsonObject,
                "cashless_direct_qr_consume",
                activity.getResources().getString(R.string.cashless_direct_processing),
                Globals.token_fidelier,
                true,
                true
        );
    }

    public static void processDirectCashlessBarcode(String qrCard) {
        logD(TAG, "processDirectCashlessBarcode qrCard=" + qrCard);
        // Codes that arrive outside a pending cashless payment are logged and dropped.
        if (Globals.Ultimo_Estado != Globals.Posicion_Actual.consultando_pago_cashless) {
            logW(TAG, "Se ha recibido un cashlessbarcode sin estado activo");
            return;
        }

        if (qrCard == null || qrCard.trim().isEmpty()) {
            mi_visor.Cadena_Visor_Sonido(
                    activity.getResources().getString(R.string.cashless_direct_invalid_qr),
                    activity.getResources().getString(R.string.cashless_direct_question)
            );
            return;
        }

        mi_visor.setCurrentVisorTextValue1(qrCard.trim());
        updateCurrentCashlessPrompt();
        submitCurrentCashlessCardCode();
    }

    private static String buildDirectCashlessTpvDescription() {
        // Falls back to the Android id when no device uuid is known
        String deviceId = Globals.android_uuid;
        // An id of "0" counts as unknown, like null or blank.
        if (deviceId == null || deviceId.trim().isEmpty() || "0".equals(deviceId.trim())) {
            deviceId = Globals.android_id;
        }
        // For example, idtpv 3, mochila 7, ntpv 2 and device ABC give "[3] [7] 2 SN-ABC".
        return "[" + Globals.android_idtpv + "] [" + Globals.android_mochila + "] "
                + Globals.android_ntpv + " SN-" + deviceId;
    }

    private static void pulsado_cashless_balance_lookup() {
        logD(TAG, "pulsado_cashless_balance_lookup estado=" + Globals.Ultimo_Estado);
        // Preferences are reloaded on each press so that changed settings take effect. A manager
        // value of "0" means cashless is off.
        Globals.loadPreferences(activity);
        if (!Globals.cashless_activo || "0".equals(Globals.preferencesCashlessManager)) {
            showCashlessInfoDialog(R.string.cashless_disabled_message);
            return;
        }

        if (!hasConfiguredLocalCashlessReader()) {
            showCashlessInfoDialog(R.string.cashless_direct_no_local_reader_enabled);
            return;
        }

        switch (Globals.Ultimo_Estado) {
            case Inactivo:
                if (currentSell != null && currentSell.sellHasData()) {
                    // The active sale is flushed first. On success the state is set to Inactivo
                    // and the method re-enters, so every check runs again before the lookup.
                    if (sendTableDataAndInitializeSell(false, "", false)) {
                        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                        pulsado_cashless_balance_lookup();
                    } else {
                        logD(TAG, "Consulta saldo cancelada por venta activa");
                    }
                    return;
                }
                performConfiguredLocalCashlessBalanceAction();
                return;
            case consultando_saldo:
                submitCashlessBalanceLookup();
                return;
            default:
                // From any other state, pending table data is sent and the state is reset before
                // the local balance action. If that fails, nothing else happens.
                if (sendTableDataAndInitializeSell(false, "", false)) {
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                    performConfiguredLocalCashlessBalanceAction();
                } else {
                    logD(TAG, "No se ha podido preparar la consulta de saldo");
                }
                break;
        }
    }

    private static void startCashlessBalanceLookup() {
        // This state makes processCashlessBalanceBarcode accept codes and routes the next press to
        // submitCashlessBalanceLookup.
        Globals.Ultimo_Estado = Globals.Posicion_Actual.consultando_saldo;
        mi_visor.setCurrentVisorStringQuestion(
                activity.getResources().getString(R.string.cashless_balance_question),
                Visor.QuestionType.NOTHING);
        // Any code left from an earlier lookup is cleared.
        mi_visor.setCurrentVisorTextValue1("");
        updateCashlessBalancePrompt();
        launchCashlessBalanceQrReaderIfConfigured();
    }

    private static void launchCashlessBalanceQrReaderIfConfigured() {
        Globals.loadPreferences(activity);
        // The QR reader opens only when configured. Otherwise the code is typed on the display.
        if (Globals.cashlessUseQr) {
            launchConfiguredQrReader("barcode");
        }
    }

    private static void updateCashlessBalancePrompt() {
        String cardNumber = mi_visor.getCurrentVisorTextValue1();
        if (cardNumber == null) {
            cardNumber = "";
        }
        String question = activity.getResources().getString(R.string.cashless_balance_question);

        // The prompt shows the question followed by the code typed so far.
        mi_visor.setCurrentVisorStringQuestion(question, Visor.QuestionType.NOTHING);
        mi_visor.Cadena_Visor(
                activity.getResources().getString(R.string.cashless_balance_title),
                question + cardNumber
        );
    }

    private static void submitCashlessBalanceLookup() {
        String cardNumber = mi_visor.getCurrentVisorTextValue1();
        if (cardNumber == null) {
            cardNumber = "";
        }
        cardNumber = cardNumber.trim();

        if (cardNumber.equals("")) {
            mi_visor.Cadena_Visor_Sonido(
                    activity.getResources().getString(R.string.cashless_balance_enter_code),
                    activity.getResources().getString(R.string.cashless_balance_question)
            );
            return;
        }

        // The same token check as the direct payment. Without a token no lookup is sent.
        if (Globals.token_fidelier == null || Globals.token_fidelier.trim().isEmpty()) {
            showCashlessInfoDialog(R.string.cashless_direct_missing_token);
            return;
        }

        mi_visor.setCurrentVisorTextValue1(cardNumber);
        updateCashlessBalancePrompt();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("funcion", "INFO_CARD");
            jsonObject.put("card_number", cardNumber);
            jsonObject.put("tpv", buildDirectCashlessTpvDescription());
            jsonObject.put("app", "virtuapos");
            jsonObject.put("app_mochila_id", Globals.android_mochila);
            jsonObject.put("app_ntpv", Globals.android_ntpv);
            jsonObject.put("app_version", Globals.versionName);
            jsonObject.put("app_idtpv", Globals.android_idtpv);
            // addDataToSend's result is assigned back, so whatever object it returns is the one
            // sent.
            jsonObject = Globals.addDataToSend(jsonObject);
        } catch (JSONException e) {
            logE(TAG, "No se pudo construir el JSON de consulta cashless", e);
            showCashlessInfoDialog(R.string.cashless_balance_generic_error);
            return;
        }

        GlobalProcess.sendAsyncUrlDataToCloud(
                activity,
                delegate,
                "https://backoffice.loyalty.example/v1/api/info_card",
                jsonObject,
                "cashless_direct_info",
                activity.getResources().getString(R.string.cashless_balance_processing),
                Globals.token_fidelier,
                true,
                true
        );
    }

    public static void processCashlessBalanceBarcode(String qrCard) {
        logD(TAG, "processCashlessBalanceBarcode qrCard=" + qrCard);
        // Codes that arrive outside a balance lookup are logged and dropped, so a stray scan can't
        // start a query.
        if (Globals.Ultimo_Estado != Globals.Posicion_Actual.consultando_saldo) {
            logW(TAG, "Se ha recibido un codigo de saldo sin estado activo");
            return;
        }

        if (qrCard == null || qrCard.trim().isEmpty()) {
            mi_visor.Cadena_Visor_Sonido(
                    activity.getResources().getString(R.string.cashless_direct_invalid_qr),
                    activity.getResources().getString(R.string.cashless_balance_question)
            );
            return;
        }

        mi_visor.setCurrentVisorTextValue1(qrCard.trim());
        updateCashlessBalancePrompt();
        submitCashlessBalanceLookup();
    }

    public static void processCashlessBalanceResponse(String jsonString) {
        try {
            JSONObject jsonResponse = new JSONObject(jsonString);
            // Status is compared without regard to case. On failure the server's error_message is
            // shown, else the status text, else the generic error when status is absent.
            if (!"ok".equalsIgnoreCase(jsonResponse.optString("status"))) {
                JSONObject errorData = jsonResponse.optJSONObject("data");
                if (errorData != null) {
                    showCashlessInfoDialog(errorData.optString(
                            "error_message",
                            activity.getResources().getString(R.string.cashless_balance_generic_error)
                    ));
                } else {
                    showCashlessInfoDialog(jsonResponse.optString(
                            "status",
                            activity.getResources().getString(R.string.cashless_balance_generic_error)
                    ));
                }
                return;
            }

            JSONObject data = jsonResponse.optJSONObject("data");
            if (data == null) {
                showCashlessInfoDialog(R.string.cashless_balance_generic_error);
                return;
            }

            // State is reset before the screen opens, so the terminal is idle again whatever the
            // screen does.
            resetCashlessBalanceLookupState();
            openCashlessBalanceScreen(data);
        } catch (JSONException e) {
            logE(TAG, "Respuesta no valida en consulta cashless", e);
            showCashlessInfoDialog(R.string.cashless_balance_generic_error);
        }
    }

    public static void processCashlessBalanceError(String errorMessage) {
        logE(TAG, "Error consultando saldo cashless:" + errorMessage);
        // A blank error falls back to the generic message.
        if (errorMessage == null || errorMessage.trim().isEmpty()) {
            showCashlessInfoDialog(R.string.cashless_balance_generic_error);
            return;
        }

        showCashlessInfoDialog(errorMessage);
    }

    private static void openCashlessBalanceScreen(JSONObject cardData) {
        Intent intent = new Intent(activity, ScreenShowCashlessBalanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The card data travels as a JSON string under "card_json".
        intent.putExtra("card_json", cardData.toString());
        activity.startActivity(intent);
    }

    private static void resetCashlessBalanceLookupState() {
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_visor_iniciar_venta), " ");
        Iniciar_Visor_Hora_Activar(true);
    }

    public static void processLocalCashlessFormatResult(String formattedCardJson) {
        // The lookup state is reset first in every case. An empty or unparsable payload still
        // reports success, only without the card summary.
        resetCashlessBalanceLookupState();
        if (formattedCardJson == null || formattedCardJson.trim().isEmpty()) {
            showCashlessInfoDialog(R.string.cashless_format_success);
            return;
        }
        try {
            JSONObject formattedCard = new JSONObject(formattedCardJson);
            openCashlessBalanceScreen(formattedCard);
            DialogFunctions.showToast(activity, activity.getResources().getString(R.string.cashless_format_success));
        } catch (JSONException e) {
            logE(TAG, "No se pudo abrir el resumen de la tarjeta formateada", e);
            showCashlessInfoDialog(R.string.cashless_format_success);
        }
    }

    private static void pulsado_cashless_format_card() {
        logD(TAG, "pulsado_cashless_format_card estado=" + Globals.Ultimo_Estado);
        // Preferences are reloaded here too. Formatting also needs NFC enabled, not just cashless.
        Globals.loadPreferences(activity);
        if (!Globals.cashless_activo || "0".equals(Globals.preferencesCashlessManager)) {
            showCashlessInfoDialog(R.string.cashless_disabled_message);
            return;
        }
        if (!Globals.cashlessUseNfc) {
            showCashlessInfoDialog(R.string.cashless_format_requires_nfc);
            return;
        }

        switch (Globals.Ultimo_Estado) {
            case Inactivo:
                if (currentSell != null && currentSell.sellHasData()) {
                    if (sendTableDataAndInitializeSell(false, "", false)) {
                        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                        pulsado_cashless_format_card();
                    } else {
                        logD(TAG, "Formateo cashless cancelado por venta activa");
                    }
                    return;
                }
                startLocalCashlessNfcFormat();
                break;
            default:
                // The same flush-then-reset as the balance lookup. Formatting starts only if the
                // sale could be sent.
                if (sendTableDataAndInitializeSell(false, "", false)) {
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                    startLocalCashlessNfcFormat();
                } else {
                    logD(TAG, "No se ha podido preparar el formateo cashless");
                }
                break;
        }
    }

    private static boolean tryStartBralatoPaymentCashlessStatus() {
        // False means nothing was launched, because the payment app is missing.
        if (!isBralatoPaymentAvailable()) {
            return false;
        }

        String str_action_type = String.valueOf(0);

        logD(TAG, "Pagar cashless pulsado_cashless_status :" + str_action_type);
        Intent intent = new Intent("com.bralato.payment");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction(Intent.ACTION_SEND);
        intent.setAction(Intent.ACTION_PICK);

        String str_transactionuuid = String.valueOf(Globals.getRandomUuid());
        intent.putExtra("transactionuuid", str_transactionuuid);
        logD(TAG, "on Intent transactionuuid" + str_transactionuuid);

        intent.putExtra("action", "cashlessinfo");

        try {
            // Each token is turned into UTF-8 bytes, then hex, then base64. For example, "ab"
            // becomes hex "6162" before encoding.
            intent.putExtra("key_a", EncodeFunctions.codificar_base64(EncodeFunctions.byteArrayToHexString(Globals.token_format.getBytes("UTF-8"))));
            intent.putExtra("token_fidelier", EncodeFunctions.codificar_base64(EncodeFunctions.byteArrayToHexString(Globals.token_fidelier.getBytes("UTF-8"))));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            intent.putExtra("key_a", EncodeFunctions.codificar_base64(EncodeFunctions.byteArrayToHexString(new byte[]{0, 0, 0, 0, 0, 0})));
        }

        intent.setClassName("com.bralato.payment", "com.bralato.payment.CashlessActivity");
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // Both Bralato launches use request code 6, so the code alone does not tell the two results
        // apart.
        activity.startActivityForResult(intent, 6);

        return true;
    }


    private static void launchBralatoPaymentCashlessToken() {
        // Token payment is allowed only while nothing has been paid yet. Any partial payment
        // blocks it.
        if (!(currentSell.getTotal_Pagado() == 0)) {
            logD(TAG, "Pagar cashless TOKEN: ERROR :");
            DialogFunctions.InfoDialog(activity,
                    activity.getString(R.string.payment_not_possible_title),
                    activity.getString(R.string.token_partial_payment_error));
        } else {
            logD(TAG, "Pagar cashless TOKEN: OK :");
            // Both a needed recharge and a sale that allows token payment are required. Either
            // failing shows the same message.
            if (currentSell.necesito_recargar(selectedCustomer.getCustomerRecEq())) {
                if (currentSell.se_puede_pagar_con_token) {
                    String str_money_quantity = String.valueOf(0);

                    logD(TAG, "Pagar cashless TOKEN: pagadoEx :" + str_money_quantity);

                    Intent intent = new Intent("com.bralato.payment");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setAction(Intent.ACTION_PICK);

                    String str_transactionuuid = String.valueOf(Globals.getRandomUuid());
                    intent.putExtra("transactionuuid", str_transactionuuid);
                    logD(TAG, "on Intent transactionuuid" + str_transactionuuid);

                    logD(TAG, "on Intent transactionuuid json =" + currentSell.pagos_token);
                    intent.putExtra("action", "cashless");
                    intent.putExtra("pay_amount", str_money_quantity);
                    intent.putExtra("pay_amount_counter_1", "0");
                    intent.putExtra("pay_amount_counter_2", "0");
                    intent.putExtra("pay_amount_counter_3", "0");
                    intent.putExtra("pay_amount_counter_4", "0");
                    intent.putExtra("pay_json_token", String.valueOf(currentSell.pagos_token));

                    try {
                        intent.putExtra("key_a", EncodeFunctions.codificar_base64(EncodeFunctions.byteArrayToHexString(Globals.token_format.getBytes("UTF-8"))));
                        intent.putExtra("token_fidelier", EncodeFunctions.codificar_base64(EncodeFunctions.byteArrayToHexString(Globals.token_fidelier.getBytes("UTF-8"))));

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        intent.putExtra("key_a", EncodeFunctions.codificar_base64(EncodeFunctions.byteArrayToHexString(new byte[]{0, 0, 0, 0, 0, 0})));
                    }


                    logD(TAG, "on Intent str_action" + String.valueOf(currentSell.getTotal_Pendiente()));
                    logD(TAG, "on Intent str_action" + String.valueOf(mi_visor.getVisorCurrentDoubleNumber1()));

                    intent.setClassName("com.bralato.payment", "com.bralato.payment.CashlessActivity");
                    intent.setType("text/plain");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    activity.startActivityForResult(intent, 6);

                } else
                    DialogFunctions.InfoDialog(activity, activity.getString(R.string.payment_not_possible_title), activity.getString(R.string.token_all_items_required));
            } else
                DialogFunctions.InfoDialog(activity, activity.getString(R.string.payment_not_possible_title), activity.getString(R.string.token_all_items_required));
        }
    }

    private static boolean isBralatoPaymentAvailable() {
        // Both package checks must pass.
        return Functions.isPackageInstalled(activity, "com.bralato.payment")
                && Functions.isPackageExisted(activity, "com.bralato.payment");
    }

    public static boolean hasPendingCashlessChargeFinalization() {
        return pendingCashlessChargeFinalization;
    }

    private static void startPendingCashlessChargeFinalization(boolean sendInBackground) {
        // While this flag is set, hasPendingCashlessChargeFinalization reports true and a cancel
        // triggers the confirm dialog.
        pendingCashlessChargeFinalization = true;
        pendingCashlessChargeSendInBackground = sendInBackground;
        logD(TAG, "CASHLESS_CHARGE_FINALIZE:pending_start uniqueID=" + currentSell.getuniqueID()
                + " sendInBackground=" + sendInBackground
                + " chargeMoney=" + currentSell.getCashless_to_charge()
                + " chargeGift=" + currentSell.getCashless_to_charge_free()
                + " chargeCost=" + currentSell.getCashless_cost_to_charge());
    }

    private static void clearPendingCashlessChargeFinalization() {
        logD(TAG, "CASHLESS_CHARGE_FINALIZE:pending_clear uniqueID=" + currentSell.getuniqueID());
        pendingCashlessChargeFinalization = false;
        pendingCashlessChargeSendInBackground = true;
    }

    public static void handlePendingCashlessChargeCancelled() {
        // A cancel is ignored unless a charge finalization is pending.
        if (!pendingCashlessChargeFinalization) {
            return;
        }

        DialogFunctions.askQuestionWithCallback(
                activity,
                activity.getResources().getString(R.string.cashless_recharge_cancel_title),
                activity.getResources().getString(R.string.cashless_recharge_cancel_message),
                activity.getResources().getString(android.R.string.yes),
                activity.getResources().getString(android.R.string.no),
                new Runnable() {
                    @Override
                    public void run() {
                        // "Yes" sends the sale without the recharge. "No" starts the card-terminal
                        // recharge again.
                        logD(TAG, "CASHLESS_CHARGE_FINALIZE:cancel_confirmed_send_without_recharge uniqueID=" + currentSell.getuniqueID());
                        completePendingCashlessChargeAndSend();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        logD(TAG, "CASHLESS_CHARGE_FINALIZE:cancel_rejected_retry uniqueID=" + currentSell.getuniqueID());
                        pulsado_recarga_directo_datafono_visa();
                    }
                }
        );
    }

    public static void completePendingCashlessChargeAndSend() {
        // Read this before clearPendingCashlessChargeFinalization runs, because that call resets
        // the flag to true and the sale would then always go out in the background.
        boolean sendInBackground = pendingCashlessChargeSendInBackground;
        logD(TAG, "CASHLESS_CHARGE_FINALIZE:send uniqueID=" + currentSell.getuniqueID()
                + " sendInBackground=" + sendInBackground
                + " sellTotal=" + currentSell.getSellTotal(true)
                + " totalPagado=" + currentSell.getTotal_Pagado()
                + " accountingApplied=" + currentSell.isCashlessRechargeAccountingApplied());
        // Mark the sale finished before sending, so the server receives it as closed.
        // initializeSell must come after the send, since the send takes currentSell as its data.
        currentSell.setVenta_finalizada(true);
        GlobalProcess.sendSellToServer(activity, delegate, currentSell, sendInBackground);
        // Pending flags are cleared only after the send is started. A cancel arriving before this
        // point still finds a finalization to ask about.
        clearPendingCashlessChargeFinalization();
        clearPendingDirectCashlessChargeState();
        // The sale is reset before the display returns to its end-of-sale view.
        currentSell.initializeSell();

        Pulsado_Escape();
        mostrar_visor_final_Venta();
    }

    /**
     * Balance figures in cents from an insufficient-balance reply, used to offer or run a partial
     * payment.
     */
    private static class CashlessInsufficientBalanceInfo {
        private final long requestedCents;
        private final long actualMoneyCents;
        private final long actualFreeMoneyCents;
        private final String errorMessage;

        private CashlessInsufficientBalanceInfo(long requestedCents, long actualMoneyCents, long actualFreeMoneyCents, String errorMessage) {
            this.requestedCents = requestedCents;
            this.actualMoneyCents = actualMoneyCents;
            this.actualFreeMoneyCents = actualFreeMoneyCents;
            // A null message is stored as "", so getDisplayMessage can call trim safely.
            this.errorMessage = errorMessage == null ? "" : errorMessage;
        }

        private long getAvailableCents() {
            return actualMoneyCents + actualFreeMoneyCents;
        }

        /**
         * Falls back to the generic error text when the server gave no message.
         */
        private String getDisplayMessage() {
            if (!errorMessage.trim().isEmpty()) {
                return errorMessage;
            }
            return activity.getResources().getString(R.string.cashless_direct_generic_error);
        }
    }

    /**
     * Applies a direct cashless consume reply to the current sale. The sale is then either closed
     * or left waiting for the remaining amount.
     */
    public static void processDirectCashlessConsumeResponse(String output) {
        logD("TPV", "processDirectCashlessConsumeResponse output=" + output);
        // Procesar JSON
        try {
            JSONObject obj = new JSONObject(output);

            String status = obj.optString("status");
            if ("ok".equalsIgnoreCase(status)) {
                JSONObject data = obj.optJSONObject("data");
                String cardName = data != null ? data.optString("card_name", "") : "";
                if (cardName.trim().isEmpty()) {
                    cardName = obj.optString("card_name", "");
                }
                boolean pagoToken = obj.optBoolean("pago_token", false);
                long usedMoneyCents = optCashlessCents(obj, "used_money", 0L);
                long usedFreeMoneyCents = optCashlessCents(obj, "used_free_money", 0L);

                // The response can report zero used money even though free money was spent. The
                // rest of the request is then taken as real money, e.g. request 1000, free 300
                // gives 700.
                if (usedMoneyCents <= 0 && pendingDirectCashlessAmountCents > 0 && usedFreeMoneyCents > 0) {
                    long fallbackUsedMoneyCents = Math.max(0L, pendingDirectCashlessAmountCents - usedFreeMoneyCents);
                    if (fallbackUsedMoneyCents > 0) {
                        logW("TPV", "CASHLESS_INSUFFICIENT:used_money_fallback responseUsedMoney=" + usedMoneyCents
                                + " request=" + pendingDirectCashlessAmountCents
                                + " usedFreeMoney=" + usedFreeMoneyCents
                                + " fallbackUsedMoney=" + fallbackUsedMoneyCents);
                        usedMoneyCents = fallbackUsedMoneyCents;
                    }
                }

                logI("TPV", "processDirectCashlessConsumeResponse usedMoney=" + usedMoneyCents + " usedFreeMoney=" + usedFreeMoneyCents + " card=" + cardName + " pagoToken=" + pagoToken);

                // A token payment settles the whole sale, and the used amounts are then not
                // applied.
                if (pagoToken) {
                    currentSell.pagar_todo_con_token();
                } else {
                    // Free money goes in as negative sale lines, while real money is added as a
                    // cashless payment.
                    if (usedFreeMoneyCents > 0) {
                        String giftLineName = buildCashlessGiftLineName(cardName);
                        logI("TPV", "processDirectCashlessConsumeResponse appliedGiftAmount="
                                + currentSell.applyCashlessGiftAmountAsNegativeLines(usedFreeMoneyCents / 100.0, giftLineName));
                    }
                    if (usedMoneyCents > 0) {
                        currentSell.anadir_forma_de_pago_cashless(usedMoneyCents / 100.0, cardName);
                    }
                }
                currentSell.calculateSellTotal();
                if (sellGrid != null) {
                    sellGrid.Mostrar_adaptador_items_Venta();
                }
                // Pending state is cleared before deciding between closing the sale and asking for
                // the remainder.
                clearPendingDirectCashlessState();
                if (sellHasPendingAmountAfterPayment()) {
                    logD("TPV", "CASHLESS_INSUFFICIENT:partial_payment_applied_show_payment_prompt total=" + currentSell.getSellTotal(true) + " totalPagado=" + currentSell.getTotal_Pagado() + " totalPendiente=" + currentSell.getTotal_Pendiente());
                    restorePaymentPromptAfterCashlessPartial();
                } else {
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                    Cerrar_Venta_Despues_Pago(true);
                }
            } else {
                String errorMessage = resolveDirectCashlessErrorMessage(obj, status);
                CashlessInsufficientBalanceInfo insufficientBalanceInfo = buildCashlessInsufficientBalanceInfo(obj, errorMessage);
                // When the insufficient-balance handler takes over, the generic error dialog is
                // skipped.
                if (!handleCashlessInsufficientBalanceIfConfigured(insufficientBalanceInfo)) {
                    showCashlessInfoDialog(errorMessage);
                    updateDirectCashlessPrompt();
                }
            }
        } catch (JSONException e) {
            logE("TPV", "Respuesta invalida en cashless directo", e);
            showCashlessInfoDialog(R.string.cashless_direct_generic_error);
            updateDirectCashlessPrompt();
        }
    }

    public static void processDirectCashlessConsumeError(String error) {
        if (error != null && !error.trim().isEmpty()) {
            // The error text may be JSON or plain text; both are checked for an insufficient
            // balance.
            CashlessInsufficientBalanceInfo insufficientBalanceInfo = buildCashlessInsufficientBalanceInfo(error);
            if (handleCashlessInsufficientBalanceIfConfigured(insufficientBalanceInfo)) {
                return;
            }
            showCashlessInfoDialog(error);
            updateDirectCashlessPrompt();
        } else {
            showCashlessInfoDialog(R.string.cashless_direct_generic_error);
            updateDirectCashlessPrompt();
        }
    }

    /**
     * Books a successful direct cashless recharge into the current sale and completes it.
     */
    public static void processDirectCashlessChargeResponse(String output) {
        logD("TPV", "processDirectCashlessChargeResponse output=" + output);

        try {
            JSONObject obj = new JSONObject(output);
            String status = obj.optString("status", "");

            if (!"ok".equalsIgnoreCase(status)) {
                processDirectCashlessChargeError(resolveDirectCashlessErrorMessage(obj, status));
                return;
            }

            // With no sale to book against, pending charge state is dropped and an error shown.
            if (currentSell == null) {
                clearPendingDirectCashlessChargeState();
                Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                showCashlessInfoDialog(R.string.cashless_direct_generic_error);
                return;
            }

            // Pending charge amounts are kept in cents and converted to units here.
            double rechargedRealMoney = pendingDirectCashlessChargeMoneyCents / 100.0;
            double paymentAmount = pendingDirectCashlessChargeFreeMoneyCents / 100.0;
            JSONObject chargeData = obj.optJSONObject("data");
            String cardNumber = pendingDirectCashlessChargeCardCode;
            // Card precedence is the pending card code, then data card_name, then data
            // card_number.
            if ((cardNumber == null || cardNumber.trim().equals(""))
                    && chargeData != null) {
                cardNumber = chargeData.optString("card_name", "");
                if (cardNumber.trim().equals("")) {
                    cardNumber = chargeData.optString("card_number", "");
                }
            }
            if (cardNumber == null) {
                cardNumber = "";
            } else {
                cardNumber = cardNumber.trim();
            }

                logD("TPV", "CASHLESS_DIRECT_CHARGE:ok uniqueID=" + currentSell.getuniqueID() +
                    " real=" + rechargedRealMoney +
                    " gift=" + paymentAmount +
                    " card=" + cardNumber +
                    " costCents=" + pendingDirectCashlessChargeCostCents);

                currentSell.applyCashlessRechargeAccounting(rechargedRealMoney, paymentAmount, cardNumber);

            if (Globals.opt_PrintTicketDatafono) {
                pulsado_print_directo_datafono_visa();
            }
            Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
            completePendingCashlessChargeAndSend();
            if (chargeData != null) {
                openCashlessBalanceScreen(chargeData);
            }

        } catch (JSONException e) {
            logE("TPV", "Respuesta invalida en recarga cashless directa", e);
            processDirectCashlessChargeError(activity.getResources().getString(R.string.cashless_direct_generic_error));
        }
    }

    public static void processDirectCashlessChargeError(String error) {
        logE("TPV", "CASHLESS_DIRECT_CHARGE:error output=" + error);
        // The prompt is only redrawn while a charge is still pending and the screen is still
        // waiting on cashless.
        if (pendingDirectCashlessChargeActive && Globals.Ultimo_Estado == Globals.Posicion_Actual.consultando_pago_cashless) {
            updateDirectCashlessChargePrompt();
        }
        if (error != null && !error.trim().isEmpty()) {
            showCashlessInfoDialog(error);
        } else {
            showCashlessInfoDialog(R.string.cashless_direct_generic_error);
        }
    }

    /**
     * Something is still owed only when the pending amount has the same sign as the total, so
     * negative (refund) sales are handled the same way as positive ones.
     */
    private static boolean sellHasPendingAmountAfterPayment() {
        return (currentSell.getTotal_Pendiente() > 0d && currentSell.getSellTotal(true) > 0d)
                || (currentSell.getTotal_Pendiente() < 0d && currentSell.getSellTotal(true) < 0d);
    }

    /**
     * Precedence is top-level error_message, then data error_message, then status, then the
     * generic text.
     */
    private static String resolveDirectCashlessErrorMessage(JSONObject obj, String status) {
        String errorMessage = obj.optString("error_message", "");
        JSONObject data = obj.optJSONObject("data");
        if ((errorMessage == null || errorMessage.trim().isEmpty()) && data != null) {
            errorMessage = data.optString("error_message", "");
        }

        if (errorMessage != null && !errorMessage.trim().isEmpty()) {
            return errorMessage;
        }

        if (status != null && !status.trim().isEmpty()) {
            return status;
        }

        return activity.getResources().getString(R.string.cashless_direct_generic_error);
    }

    private static CashlessInsufficientBalanceInfo buildCashlessInsufficientBalanceInfo(String errorOutput) {
        if (errorOutput == null || errorOutput.trim().isEmpty()) {
            return null;
        }

        try {
            JSONObject obj = new JSONObject(errorOutput);
            return buildCashlessInsufficientBalanceInfo(obj, resolveDirectCashlessErrorMessage(obj, obj.optString("status", "")));
        } catch (JSONException ignored) {
            // Not JSON, so the balances can only come from the message text.
            return buildCashlessInsufficientBalanceInfoFromMessage(errorOutput);
        }
    }

    private static CashlessInsufficientBalanceInfo buildCashlessInsufficientBalanceInfo(JSONObject obj, String errorMessage) {
        String status = obj.optString("status", "");
        if (!isCashlessInsufficientBalanceStatus(status, errorMessage)) {
            return null;
        }

        JSONObject data = obj.optJSONObject("data");
        // -1 marks "not found". Lookup order is the data object, then the top level, then the
        // error message text.
        long actualMoneyCents = optCashlessCents(data, "actual_money", -1L);
        long actualFreeMoneyCents = optCashlessCents(data, "actual_free_money", -1L);

        if (actualMoneyCents < 0) {
            actualMoneyCents = optCashlessCents(obj, "actual_money", -1L);
        }
        if (actualFreeMoneyCents < 0) {
            actualFreeMoneyCents = optCashlessCents(obj, "actual_free_money", -1L);
        }

        if (actualMoneyCents < 0) {
            actualMoneyCents = parseCashlessMoneyFromErrorMessage(errorMessage, "DI");
        }
        if (actualFreeMoneyCents < 0) {
            actualFreeMoneyCents = parseCashlessMoneyFromErrorMessage(errorMessage, "DIR");
        }

        // The requested amount is the pending direct cashless amount in cents.
        return normalizeCashlessInsufficientBalanceInfo(pendingDirectCashlessAmountCents, actualMoneyCents, actualFreeMoneyCents, errorMessage);
    }

    private static CashlessInsufficientBalanceInfo buildCashlessInsufficientBalanceInfoFromMessage(String errorMessage) {
        if (!isCashlessInsufficientBalanceStatus("", errorMessage)) {
            return null;
        }

        long actualMoneyCents = parseCashlessMoneyFromErrorMessage(errorMessage, "DI");
        long actualFreeMoneyCents = parseCashlessMoneyFromErrorMessage(errorMessage, "DIR");
        return normalizeCashlessInsufficientBalanceInfo(pendingDirectCashlessAmountCents, actualMoneyCents, actualFreeMoneyCents, errorMessage);
    }

    private static CashlessInsufficientBalanceInfo normalizeCashlessInsufficientBalanceInfo(
            long requestedCents, long actualMoneyCents, long actualFreeMoneyCents, String errorMessage) {
        if (requestedCents <= 0) {
            return null;
        }

        // Missing (-1) or negative balances count as 0.
        long normalizedMoney = Math.max(0L, actualMoneyCents);
        long normalizedFreeMoney = Math.max(0L, actualFreeMoneyCents);
        long availableCents = normalizedMoney + normalizedFreeMoney;
        // There is no partial offer when nothing is available or the balance already covers the
        // request.
        if (availableCents <= 0 || availableCents >= requestedCents) {
            return null;
        }

        return new CashlessInsufficientBalanceInfo(requestedCents, normalizedMoney, normalizedFreeMoney, errorMessage);
    }

    /**
     * Case-insensitive substring match on status or message.
     */
    private static boolean isCashlessInsufficientBalanceStatus(String status, String message) {
        String normalizedStatus = status == null ? "" : status.toLowerCase();
        String normalizedMessage = message == null ? "" : message.toLowerCase();
        return normalizedStatus.contains("insuficient")
                || normalizedStatus.contains("insufficient")
                || normalizedMessage.contains("insuficient")
                || normalizedMessage.contains("insufficient")
                || normalizedMessage.contains("saldo insuficiente");
    }

    private static long optCashlessCents(JSONObject obj, String key, long fallback) {
        if (obj == null || !obj.has(key)) {
            return fallback;
        }

        Object value = obj.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return fallback;
        }

        if (value instanceof Number) {
            // Response values are taken as cents already and only rounded, unlike message values,
            // which are multiplied by 100.
            return Math.round(((Number) value).doubleValue());
        }

        try {
            // A comma decimal separator is accepted.
            return Math.round(Double.parseDouble(String.valueOf(value).replace(",", ".").trim()));
        } catch (NumberFormatException e) {
            logW("TPV", "CASHLESS_INSUFFICIENT:invalid_cent_value field=" + key + " value=" + value);
            return fallback;
        }
    }

    private static long parseCashlessMoneyFromErrorMessage(String errorMessage, String fieldName) {
        if (errorMessage == null || errorMessage.trim().isEmpty()) {
            return -1L;
        }

        // The value must follow the field name, optional spaces and "=", so "DI" does not match
        // "DIR=..."; only the first match counts. Message values are in whole units, so "DI=3,50"
        // gives 350 cents.
        Pattern pattern = Pattern.compile(fieldName + "\\s*=\\s*([-+]?\\d+(?:[\\.,]\\d+)?)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(errorMessage);
        if (!matcher.find()) {
            return -1L;
        }

        try {
            return Math.round(Double.parseDouble(matcher.group(1).replace(",", ".")) * 100.0);
        } catch (NumberFormatException e) {
            logW("TPV", "CASHLESS_INSUFFICIENT:invalid_message_value field=" + fieldName + " message=" + errorMessage);
            return -1L;
        }
    }

    private static boolean handleCashlessInsufficientBalanceIfConfigured(CashlessInsufficientBalanceInfo insufficientBalanceInfo) {
        if (insufficientBalanceInfo == null) {
            return false;
        }

        // Preferences are reloaded so the mode read below is the stored one at this moment.
        Globals.loadPreferences(activity);
        String mode = Globals.preferencesCashlessInsufficientBalanceMode;
        // Empty setting defaults to "2". "1" shows the plain error, "3" retries with the available
        // balance at once, and any other value asks the user.
        if (mode == null || mode.trim().isEmpty()) {
            mode = "2";
        }
        mode = mode.trim();

        logD("TPV", "CASHLESS_INSUFFICIENT:mode=" + mode +
                " requested=" + insufficientBalanceInfo.requestedCents +
                " available=" + insufficientBalanceInfo.getAvailableCents() +
                " actualMoney=" + insufficientBalanceInfo.actualMoneyCents +
                " actualFreeMoney=" + insufficientBalanceInfo.actualFreeMoneyCents +
                " message=" + insufficientBalanceInfo.errorMessage);

        if ("1".equals(mode)) {
            return false;
        }

        if ("3".equals(mode)) {
            retryDirectCashlessPaymentWithAvailableBalance(insufficientBalanceInfo);
            return true;
        }

        showCashlessSpendAvailableBalanceDialog(insufficientBalanceInfo);
        return true;
    }

    private static void showCashlessSpendAvailableBalanceDialog(final CashlessInsufficientBalanceInfo insufficientBalanceInfo) {
        String message = activity.getString(R.string.cashless_insufficient_balance_ask_message,
                formatCashlessCents(insufficientBalanceInfo.requestedCents),
                formatCashlessCents(insufficientBalanceInfo.getAvailableCents()),
                formatCashlessCents(insufficientBalanceInfo.actualMoneyCents),
                formatCashlessCents(insufficientBalanceInfo.actualFreeMoneyCents));

        DialogFunctions.askQuestionWithCallback(activity,
                activity.getResources().getString(R.string.cashless_insufficient_balance_title),
                message,
                activity.getResources().getString(android.R.string.yes),
                activity.getResources().getString(android.R.string.no),
                new Runnable() {
                    @Override
                    public void run() {
                        retryDirectCashlessPaymentWithAvailableBalance(insufficientBalanceInfo);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        logD("TPV", "CASHLESS_INSUFFICIENT:partial_spend_rejected");
                        restorePaymentPromptAfterCashlessPartial();
                    }
                });
    }

    /**
     * Shows the pending amount again and waits for another payment amount.
     */
    private static void restorePaymentPromptAfterCashlessPartial() {
        clearPendingDirectCashlessState();
        currentSell.calculateSellTotal();

        String visorText = Money.formatForScreen(currentSell.getTotal_Pendiente()) + " " + activity.getResources().getString(R.string.tpv_texto_pendiente);
        if (currentSell.isVenta_mesa()) {
            visorText = activity.getResources().getString(R.string.tpv_texto_mesa) + " " + currentSell.getVenta_mesa_numero_nombre() + " " + visorText;
        }

        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_pregunta_pagado), Visor.QuestionType.NOTHING);
        mi_visor.Cadena_Visor(visorText, mi_visor.getCurrentVisorStringQuestion());

        Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_pa_peticion_importe_pago;
        String btn02 = "2";
        montar_botonera_funciones(btn02, false);
        refreshCurrentTablePaymentsUi(false);
        botonera_Mostrar_Botonera_Funciones(true);
        botonera_Mostrar_Botonera_Pad_Numerico(false, false, false);

        if (sellGrid != null) {
            sellGrid.Mostrar_adaptador_items_Venta();
        }
    }

    /**
     * Resubmits the direct payment for at most the available balance.
     */
    private static void retryDirectCashlessPaymentWithAvailableBalance(CashlessInsufficientBalanceInfo insufficientBalanceInfo) {
        long availableCents = insufficientBalanceInfo.getAvailableCents();
        // Never retry for more than was first requested. A new UUID makes the retry a separate
        // transaction.
        long retryAmountCents = Math.min(availableCents, pendingDirectCashlessAmountCents);
        if (retryAmountCents <= 0) {
            showCashlessInfoDialog(insufficientBalanceInfo.getDisplayMessage());
            updateDirectCashlessPrompt();
            return;
        }

        pendingDirectCashlessAmountCents = retryAmountCents;
        pendingDirectCashlessTransactionUuid = String.valueOf(Globals.getRandomUuid());
        logD("TPV", "CASHLESS_INSUFFICIENT:retry_partial amountCents=" + pendingDirectCashlessAmountCents +
                " transactionUuid=" + pendingDirectCashlessTransactionUuid);
        updateDirectCashlessPrompt();
        submitDirectCashlessPayment();
    }

    private static String formatCashlessCents(long cents) {
        return Money.formatForScreen(cents / 100.0);
    }

    /**
     * Returns true when discarding must not go on now (refunds started, token missing or
     * collection blocked), and false when there is nothing to refund.
     */
    private static boolean startCashlessCancelRefundBeforeDiscardIfNeeded() {
        List<CashlessCancelRefundData> refundList = collectCashlessCancelRefundsForCurrentSell();
        // Check the blocked flag before the list size: a blocked collection also returns an empty
        // list, and reading that as nothing to refund would let the discard go ahead.
        if (cashlessCancelRefundCollectionBlocked) {
            return true;
        }
        if (refundList.size() == 0) {
            return false;
        }

        if (Globals.token_fidelier == null || Globals.token_fidelier.trim().isEmpty()) {
            showCashlessInfoDialog(R.string.cashless_direct_missing_token);
            return true;
        }

        // Replaces any earlier queue with this sale's refunds before sending the first one.
        pendingCashlessCancelRefunds.clear();
        pendingCashlessCancelRefunds.addAll(refundList);
        logD("TPV", "CASHLESS_CANCEL_REFUND:start count=" + pendingCashlessCancelRefunds.size() +
             " uniqueID=" + currentSell.getuniqueID());
        sendNextCashlessCancelRefund();
        return true;
    }

    private static List<CashlessCancelRefundData> collectCashlessCancelRefundsForCurrentSell() {
        // Reset for each collection, so an earlier block does not persist.
        cashlessCancelRefundCollectionBlocked = false;
        List<CashlessCancelRefundData> refundList = new ArrayList<>();
        String singleCard = getSingleCashlessPaymentCard();

        for (int i = 0; i < currentSell.sellPayments.size(); i++) {
            TpvPayment payment = currentSell.sellPayments.get(i);
            String cardNumber = getCashlessCardFromPayment(payment);
            // Payments are rounded to two decimals before converting to cents, e.g. 12.30 becomes
            // 1230.
            long paymentMoneyCents = Math.round(Money.roundToTwoDecimals(payment.getImporte().doubleValue()) * 100.0);
            if (paymentMoneyCents > 0 && !cardNumber.trim().isEmpty()) {
                addCashlessCancelRefundAmount(refundList, cardNumber, paymentMoneyCents, 0L);
            }
        }

        // Recalculate so the item totals read below are current.
        currentSell.calculateSellTotal();

        String giftLineName = activity.getResources().getString(R.string.cashless_direct_gift_line_name);
        for (int i = 0; i < currentSell.mis_Articulos.size(); i++) {
            SellItem item = currentSell.mis_Articulos.get(i);
            String nombreVenta = item.getNombreNormal();
            // Gift lines are found by PLU and name prefix, and the text after the prefix and its
            // "T:" mark is the card. With no card in the name, the single payment card is used;
            // with several different cards there is none, and collection stops.
            if (!"DINERO_INTERNO".equalsIgnoreCase(item.getPlu()) || nombreVenta == null || !nombreVenta.startsWith(giftLineName)) {
                continue;
            }

            String giftCardNumber = nombreVenta.substring(giftLineName.length()).trim().replaceFirst("^T:", "").trim();
            if (giftCardNumber.isEmpty()) {
                giftCardNumber = singleCard;
            }

            // Gift lines are stored as negative amounts, so the absolute value is refunded.
            long freeMoneyCents = Math.round(Math.abs(Money.roundToTwoDecimals(item.getTotal())) * 100.0);
            if (freeMoneyCents <= 0) {
                continue;
            }

            if (giftCardNumber == null || giftCardNumber.trim().isEmpty()) {
                logE("TPV", "CASHLESS_CANCEL_REFUND:missing_card_for_gift amountCents=" + freeMoneyCents +
                        " line=" + nombreVenta);
                cashlessCancelRefundCollectionBlocked = true;
                showCashlessInfoDialog(R.string.cashless_cancel_refund_missing_card);
                return new ArrayList<>();
            }

            addCashlessCancelRefundAmount(refundList, giftCardNumber, 0L, freeMoneyCents);
        }

        for (int i = 0; i < refundList.size(); i++) {
            CashlessCancelRefundData data = refundList.get(i);
            logD("TPV", "CASHLESS_CANCEL_REFUND:collect card=" + data.cardNumber +
                    " money=" + data.moneyCents + " free=" + data.freeMoneyCents);
        }

        return refundList;
    }

    /**
     * Returns the one cashless card used by all payments, or "" when there is none or more than
     * one.
     */
    private static String getSingleCashlessPaymentCard() {
        String singleCard = "";
        for (int i = 0; i < currentSell.sellPayments.size(); i++) {
            String cardNumber = getCashlessCardFromPayment(currentSell.sellPayments.get(i));
            if (cardNumber.trim().isEmpty()) {
                continue;
            }

            if (singleCard.trim().isEmpty()) {
                singleCard = cardNumber;
            } else if (!singleCard.equals(cardNumber)) {
                return "";
            }
        }
        return singleCard;
    }

    /**
     * Returns "" unless the payment is positive and its form is DINERO_INTERNO (case and
     * surrounding spaces ignored). The card comes from the transaction authorization, falling back
     * to AutLine1 when that is blank.
     */
    private static String getCashlessCardFromPayment(TpvPayment payment) {
        if (payment == null || payment.getImporte() == null || payment.getImporte() <= 0) return "";
        String fdp_nombre = payment.getFdp_nombre();
        if (fdp_nombre == null || !"DINERO_INTERNO".equalsIgnoreCase(fdp_nombre.trim())) return "";
        String card_number = payment.getTransactionAuthorization();
        if (card_number == null || card_number.trim().isEmpty()) card_number = payment.getAutLine1();
        if (card_number == null) return "";
        return card_number.trim();
    }

    /**
     * Merges amounts per card so each card gets one refund request. Card numbers are compared
     * exactly, without trimming. Negative amounts count as 0. Example: 500 and 300 cents on the
     * same card give one entry of 800 cents.
     */
    private static void addCashlessCancelRefundAmount(List<CashlessCancelRefundData> data, String card_number, long money_cents, long free_money_cents) {
        if (card_number == null || card_number.trim().isEmpty()) return;
        CashlessCancelRefundData selected = null;
        for (int i = 0; i < data.size(); i++) {
            if (card_number.equals(data.get(i).cardNumber)) {
                selected = data.get(i);
                break;
            }
        }
        if (selected == null) {
            selected = new CashlessCancelRefundData(card_number);
            data.add(selected);
        }
        selected.moneyCents += Math.max(0, money_cents);
        selected.freeMoneyCents += Math.max(0, free_money_cents);
    }

    /**
     * Sends only the head of the queue and leaves it there. processCashlessCancelRefundResponse
     * removes it and calls back here for the next one. With an empty queue the sale is discarded
     * at once. currentSell and activity must be set.
     */
    private static void sendNextCashlessCancelRefund() {
        if (pendingCashlessCancelRefunds.size() == 0) {
            finishDiscardCurrentSellAfterCashlessRefund();
            return;
        }

        CashlessCancelRefundData refund = pendingCashlessCancelRefunds.get(0);
        JSONObject sendData = new JSONObject();
        try {
            sendData.put("funcion", "ADD_MONEY_TO_CARD");
            // A fresh uuid on every send, so each card's credit is a separate transaction.
            sendData.put("transaction_uuid", String.valueOf(Globals.getRandomUuid()));
            sendData.put("card_number", refund.cardNumber);
            sendData.put("tpv", buildDirectCashlessTpvDescription());
            sendData.put("app", "virtuapos");
            sendData.put("app_mochila_id", Globals.android_mochila);
            sendData.put("app_ntpv", Globals.android_ntpv);
            sendData.put("app_version", Globals.versionName);
            sendData.put("app_idtpv", Globals.android_idtpv);
            sendData.put("document_guid", currentSell.getuniqueID());
            sendData.put("money_quantity", String.valueOf(refund.moneyCents));
            sendData.put("free_money_quantity", String.valueOf(refund.freeMoneyCents));
            // Only money and free money are credited. The charge amount and all counters are sent
            // as zero.
            sendData.put("pay_amount", "0");
            sendData.put("counter_1", "0");
            sendData.put("counter_2", "0");
            sendData.put("counter_3", "0");
            sendData.put("counter_4", "0");
            sendData.put("pay_json", String.valueOf(new JSONObject()));
            sendData.put("description", "VIRTUAPOS CANCELA VENTA:");
        } catch (JSONException e) {
            logE("TPV", "CASHLESS_CANCEL_REFUND:build_json_error", e);
            processCashlessCancelRefundError(activity.getResources().getString(R.string.cashless_cancel_refund_error));
            return;
        }

        // pending includes the refund being sent now.
        logD("TPV", "CASHLESS_CANCEL_REFUND:send card=" + refund.cardNumber + " money=" + refund.moneyCents + " free=" + refund.freeMoneyCents + " pending=" + pendingCashlessCancelRefunds.size());
        GlobalProcess.sendAsyncUrlDataToCloud(
                activity,
                delegate,
                "https://gestion.fidelier.com/v1/api/add_money_to_card/",
                sendData,
                "cashless_cancel_refund",
                activity.getResources().getString(R.string.cashless_cancel_refund_processing),
                Globals.token_fidelier,
                true,
                true);
    }

    public static void processCloudAnnulationCashlessRefundResponse(String output) {
        GlobalProcess.logAnnulationDebugLong("CASHLESS_REFUND_RESPONSE_RAW", output);
        try {
            JSONObject data = new JSONObject(output);
            String status = data.optString("status", "");
            // A missing status reads as "" and is treated as an error, like any value other than
            // "ok" (case ignored).
            if (!"ok".equalsIgnoreCase(status)) {
                processCloudAnnulationCashlessRefundError(resolveDirectCashlessErrorMessage(data, status));
                return;
            }
        } catch (JSONException e) {
            logE("TPV", "CASHLESS_REFUND:invalid_response", e);
            processCloudAnnulationCashlessRefundError(activity.getResources().getString(R.string.cashless_cancel_refund_error));
            return;
        }
        finishCloudAnnulationCashlessRefundAfterSuccess();
    }

    public static void processCloudAnnulationCashlessRefundError(String error_message) {
        GlobalProcess.logAnnulationDebug("CASHLESS_REFUND_ERROR", String.valueOf(error_message));
        String message = activity.getResources().getString(R.string.cashless_cancel_refund_error);
        if (error_message != null && !error_message.trim().isEmpty())
            message = message + "\n" + error_message;
        // State is cleared before the dialog, so the annulation refund cannot be resumed after an
        // error.
        clearPendingCloudAnnulationCashlessRefund();
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        showCashlessInfoDialog(message);
    }

    /**
     * Copy the pending values into locals first. clearPendingCloudAnnulationCashlessRefund resets
     * them to "" and 0 before they are used below.
     */
    private static void finishCloudAnnulationCashlessRefundAfterSuccess() {
        String document_to_refund = pendingCloudAnnulationDocumentToRefund;
        String veri_factu_total = pendingCloudAnnulationVeriFactuTotal;
        String veri_factu_total_quote = pendingCloudAnnulationVeriFactuTotalQuote;
        double card_refund_amount = pendingCloudAnnulationCardRefundAmount;
        GlobalProcess.logAnnulationDebug("CASHLESS_REFUND_OK", "documentToRefund=" + document_to_refund
                + " moneyCents=" + pendingCloudAnnulationCashlessMoneyCents
                + " freeMoneyCents=" + pendingCloudAnnulationCashlessFreeMoneyCents
                + " nextCardRefundAmount=" + card_refund_amount);
        clearPendingCloudAnnulationCashlessRefund();
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        // When this returns true, the annulation is handled there and nothing below runs.
        if (GlobalProcess.processCloudAnnulationCashlessRefundFinishedIfNeeded(document_to_refund)) return;
        // A positive card amount still to return goes to the refund selection dialog. Otherwise
        // the document is annulled directly, with an empty second argument.
        if (card_refund_amount > 0) {
            GlobalProcess.showRefundSelectionDialog(activity, document_to_refund, card_refund_amount, veri_factu_total, veri_factu_total_quote);
        } else {
            GlobalProcess.processAnulateExistingDocument(activity, delegate, document_to_refund, "", veri_factu_total, veri_factu_total_quote);
        }
    }

    public static void processCashlessCancelRefundResponse(String output) {
        logD("TPV", "CASHLESS_CANCEL_REFUND:response output=" + output);
        try {
            JSONObject data = new JSONObject(output);
            String status = data.optString("status", "");
            if (!"ok".equalsIgnoreCase(status)) {
                processCashlessCancelRefundError(resolveDirectCashlessErrorMessage(data, status));
                return;
            }
        } catch (JSONException e) {
            logE("TPV", "CASHLESS_CANCEL_REFUND:invalid_response", e);
            processCashlessCancelRefundError(activity.getResources().getString(R.string.cashless_cancel_refund_error));
            return;
        }

        // The size check keeps a late or repeated "ok" from failing on an empty queue.
        if (pendingCashlessCancelRefunds.size() > 0) pendingCashlessCancelRefunds.remove(0);
        if (pendingCashlessCancelRefunds.size() > 0) {
            sendNextCashlessCancelRefund();
            return;
        }
        finishDiscardCurrentSellAfterCashlessRefund();
    }

    public static void processCashlessCancelRefundError(String error_message) {
        logE("TPV", "CASHLESS_CANCEL_REFUND:error output=" + error_message);
        // Dropping the queue stops the remaining cards from being refunded. Cards already answered
        // "ok" were removed earlier and stay credited. The sale is kept and the payment prompt
        // comes back, so a partial refund leaves the sale open.
        pendingCashlessCancelRefunds.clear();
        String msg = activity.getResources().getString(R.string.cashless_cancel_refund_error);
        if (error_message != null && !error_message.trim().isEmpty())
            msg = msg + "\n" + error_message;
        showCashlessInfoDialog(msg);
        restorePaymentPromptAfterCashlessPartial();
    }

    /**
     * Ends a cancel with cashless refunds: empties the queue, resets the sale and shows the start
     * screen. currentSell must not be null.
     */
    private static void finishDiscardCurrentSellAfterCashlessRefund() {
        logD("TPV", "CASHLESS_CANCEL_REFUND:finish_discard uniqueID=" + currentSell.getuniqueID());
        pendingCashlessCancelRefunds.clear();
        currentSell.initializeSell();
        mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_visor_iniciar_venta), " ");
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        mi_visor.pulsado_numero("");
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        if (sellGrid != null) sellGrid.Mostrar_adaptador_items_Venta();
        botonera_Mostrar_Botonera_Inicial_de_Trabajo();
    }

    private static void clearPendingDirectCashlessState() {
        pendingDirectCashlessTransactionUuid = "";
        pendingDirectCashlessDocumentGuid = "";
        pendingDirectCashlessAmountCents = 0;
    }

    private static void clearPendingDirectCashlessChargeState() {
        pendingDirectCashlessChargeActive = false;
        pendingDirectCashlessChargeTransactionUuid = "";
        pendingDirectCashlessChargeDocumentGuid = "";
        pendingDirectCashlessChargeCardCode = "";
        pendingDirectCashlessChargeMoneyCents = 0;
        pendingDirectCashlessChargeFreeMoneyCents = 0;
        pendingDirectCashlessChargeCostCents = 0;
        pendingDirectCashlessChargeCounter1 = 0;
        pendingDirectCashlessChargeCounter2 = 0;
        pendingDirectCashlessChargeCounter3 = 0;
        pendingDirectCashlessChargeCounter4 = 0;
    }

    private static void clearPendingCloudAnnulationCashlessRefund() {
        pendingCloudAnnulationCashlessRefundActive = false;
        pendingCloudAnnulationDocumentToRefund = "";
        pendingCloudAnnulationVeriFactuTotal = "";
        pendingCloudAnnulationVeriFactuTotalQuote = "";
        pendingCloudAnnulationCashlessTransactionUuid = "";
        pendingCloudAnnulationCashlessMoneyCents = 0;
        pendingCloudAnnulationCashlessFreeMoneyCents = 0;
        pendingCloudAnnulationCardRefundAmount = 0;
    }

    /**
     * Clears every pending cashless, annulation and refund context before starting over. A null
     * currentSell is allowed, but mi_visor and activity must be set.
     */
    public static void prepareNewSaleAfterCloudAnnulation(String reason) {
        logD("TPV", "VERIFACTU_CANCEL_DOCUMENT:prepare_new_sale reason=" + reason
                + " currentSellNull=" + (currentSell == null)
                + " documentToRefund=" + Globals.documentToRefund
                + " estado=" + Globals.Ultimo_Estado);
        clearPendingDirectCashlessState();
        clearPendingDirectCashlessChargeState();
        clearPendingCloudAnnulationCashlessRefund();
        GlobalProcess.clearPendingCloudAnnulationRefundProgress();
        GlobalProcess.clearPendingRefundContext();
        if (currentSell != null) currentSell.initializeSell();
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_visor_iniciar_venta), " ");
        Iniciar_Visor_Hora_Activar(true);
    }

    /**
     * Goes back to the subtotal when the sale has data, and to the idle start screen otherwise.
     */
    private static void cancelCashlessBalanceLookup() {
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        if (currentSell != null && currentSell.sellHasData()) {
            Pulsado_subtotal();
        } else {
            mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_visor_iniciar_venta), " ");
            Iniciar_Visor_Hora_Activar(true);
        }
    }

    /**
     * Read the flag before the clears below reset it to false. An annulation refund always returns
     * to the start screen, even when the current sale has lines.
     */
    private static void cancelDirectCashlessFlowFromDelete() {
        boolean cloudAnnulationCashlessRefund = pendingCloudAnnulationCashlessRefundActive;
        clearPendingDirectCashlessState();
        clearPendingDirectCashlessChargeState();
        clearPendingCloudAnnulationCashlessRefund();
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        if (cloudAnnulationCashlessRefund) {
            mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_visor_iniciar_venta), " ");
            Iniciar_Visor_Hora_Activar(true);
        } else if (currentSell != null && currentSell.sellHasData()) {
            Cerrar_Venta();
        } else {
            mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_visor_iniciar_venta), " ");
            Iniciar_Visor_Hora_Activar(true);
        }
    }

    /**
     * Unlike the delete path, a sale with data returns to the subtotal instead of being closed.
     */
    private static void cancelDirectCashlessFlow() {
        clearPendingDirectCashlessState();
        clearPendingDirectCashlessChargeState();
        clearPendingCloudAnnulationCashlessRefund();
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        if (currentSell != null && currentSell.sellHasData()) {
            Pulsado_subtotal();
        } else {
            mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_visor_iniciar_venta), " ");
            Iniciar_Visor_Hora_Activar(true);
        }
    }

    private static void showCashlessInfoDialog(int string_id) {
        DialogFunctions.InfoDialog(activity, activity.getResources().getString(R.string.cashless_dialog_title), activity.getResources().getString(string_id));
    }

    /**
     * Appends " T:" and the trimmed card number. A null or blank card gives just the base name.
     */
    private static String buildCashlessGiftLineName(String card_number) {
        String line_name = activity.getResources().getString(R.string.cashless_direct_gift_line_name);
        if (card_number == null) return line_name;
        String sanitized_card_number = card_number.trim();
        if (sanitized_card_number.isEmpty()) return line_name;
        return line_name + " T:" + sanitized_card_number;
    }

    private static void showCashlessInfoDialog(CharSequence message) {
        DialogFunctions.InfoDialog(activity, activity.getResources().getString(R.string.cashless_dialog_title), String.valueOf(message));
    }
    /*
        pulsado_pago_directo_CGPSmartphoneTPV
        Pago directo con la app virtual pos
    */
    public static void pulsado_pago_directo_CGPSmartphoneTPV()
    {
        if (RepairModuleEntry.intercept(activity, "native_card:cgp")) return;

        // Runs only when the license mode check passes.
        if(AutonoposLicenseUi.requireMode(activity, 1))
        {
            double importePago =  0;
            PaymentDataRequest paymentDataRequest ;
            // When CGP is not registered the press does nothing.
            if (Globals.cgp_registered) {

                //Obtiene el valor por si se ha puesto algo en el visor
                if(mi_visor.getCurrentVisorTextValue1().equals(""))  importePago =currentSell.getTotal_Pendiente();  else importePago = mi_visor.getVisorCurrentDoubleNumber1();

                // Amount in cents as a string, rounded: 12.5 gives "1250" and 12.345 gives "1235".
                paymentDataRequest = Tpv.getPaymentDataRequest(String.valueOf((long) Math.round(importePago * 100)));
                StateClass.setRegisterPayment(true);
                StateClass.setRegisterGotoList(false);
                StateClass.setRegisterLastTxt(false);

                //Activa la lalamda para pagar
                Globals.softposAppLoader = new SoftposAppLoader(activity.getApplicationContext());
                SoftposAppLoader.getPayment(paymentDataRequest);
            }
        }

    }

    /*
        Evento para inicializar el POS Dojo
    */
    public static void dojoInitialicePay (){

        logD("TPV", "DOJO: initDojoPay :");

        //Si ya esta iniciado al pago sale directamente
        if (!Globals.dojoPaymentInitialized){
            // Request codes tell the results apart in onActivityResult: 5009 init, 5010
            // sale/refund, 5011 last transaction.
            Intent initIntent = new Intent("com.dojo.action.INIT");
            initIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                activity.startActivityForResult(initIntent,5009);
            } catch (ActivityNotFoundException e)
            {
                DialogFunctions.showToast(activity, activity.getString(R.string.toast_dojo_tap_not_installed));
            }
        }
        else{ logD("TPV", "DOJO: initDojoPay :Ya esta iniciado!"); }

    }

    /*
        Pide al POS Dojo la última transacción
     */
    public static void dojoGetLastTransaction (){

        logD("TPV", "DOJO: getLastTransactionDojo :");

        //Solo se consulta si ya esta iniciado
        if (Globals.dojoPaymentInitialized){
            Intent intent = new Intent("com.dojo.action.LAST_TX");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                activity.startActivityForResult(intent, 5011);
            } catch (ActivityNotFoundException e) {
                DialogFunctions.showToast(activity, activity.getString(R.string.toast_dojo_tap_not_installed));
            }
        }
        else
            logD("TPV", "DOJO: getLastTransaction :No esta iniciado!");
    }


    /*
        Evento cuando se pulsa usar Dojo Tap
    */
    public static void pulsado_pago_directo_DojoSmartphoneTPV()
    {
        if (RepairModuleEntry.intercept(activity, "native_card:dojo")) return;

        if(AutonoposLicenseUi.requireMode(activity, 1))
        {
            double importePago =  0;

            //Si no esta iniciado, lo inicia en lugar de cobrar
            if(!Globals.dojoPaymentInitialized){
                logD("TPV", "DOJO: initDojoPay :" + "No esta iniciado, lo inicio!");
                dojoInitialicePay();
            }
            else
            {
                // When Dojo is initialised but not active, the press does nothing.
                if(Globals.dojoPaymentActive) {
                                logD("TPV", "DOJO: pulsado_pago_directo_DojoSmartphoneTPV :" + "Inicio pago");

                                //Obtiene el valor por si se ha puesto algo en el visor
                                if (mi_visor.getCurrentVisorTextValue1().equals(""))
                                    importePago = currentSell.getTotal_Pendiente();
                                else
                                    importePago = mi_visor.getVisorCurrentDoubleNumber1();

                                // Cents as int: 12.34 gives 1234.
                                int monto = (int) Math.round(importePago * 100);

                                // Activa la lalamda para pagar
                                Intent intent;

                                // Positive amounts charge with SALE. Anything else is sent as
                                // REFUND.
                                if(importePago>0)
                                    intent = new Intent("com.dojo.action.SALE");
                                else
                                    intent = new Intent("com.dojo.action.REFUND");

                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                // The action already carries the direction, so the amount is sent
                                // unsigned: -5.00 gives 500.
                                intent.putExtra("com.dojo.extra.BASE_AMOUNT", Math.abs(monto));

                                try {
                                    activity.startActivityForResult(intent, 5010); // capturaremos la respuesta
                                } catch (ActivityNotFoundException e) {
                                    logE("DOJO", "Dojo Tap no instalado: " + e.getMessage(), e);
                                    DialogFunctions.showToast(activity, activity.getString(R.string.toast_dojo_tap_not_installed));
                                } catch (Exception e) {
                                    logE("DOJO", "Error al iniciar Dojo Tap: " + e.getMessage(), e);
                                    DialogFunctions.showToast(activity, activity.getString(R.string.toast_dojo_tap_start_error));
                                }

                }

            }

        }

    }

    /**
     * Pantalla principal del tpv.
     * Contiene la logica central y el manejo de los controles visuales
     */ //Articulo seleccionado de la venta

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
                if (RepairModuleEntry.intercept(activity, "native_card:bralato")) return;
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
        if (RepairModuleEntry.intercept(activity, "add_item")) return;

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




                        // El titulo de la pregunta va tras la marca y hasta el siguiente "$" o el final del nombre
                        int separatorIndex = description.indexOf("$", questionMarkerIndex+1);
                        if(separatorIndex == -1) {
                            separatorIndex = description.length();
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
                        SellItem repairCandidate=generate_New_Sell_Item(ultimo_articulo_id_articulo, barras,cod_talla,cod_color,es_PLU);
                        // Every service of a repair reception carries the same tax.
                        if (repairCandidate.getid_articulo()!=0 && !RepairModuleEntry.acceptsItem(repairCandidate)) { DialogFunctions.InfoDialog(activity, "Composturas", "Todos los arreglos deben llevar el mismo impuesto."); return; }
                        selectedSellItem=repairCandidate;
                        // An id of 0 means the article was not found. The item is not added and
                        // the pending rate is kept for the next press.
                        if (selectedSellItem.getid_articulo()!=0) { //Si existe el articulo
                            currentSell.mis_Articulos.add(selectedSellItem);
                            RepairModuleEntry.itemAdded(selectedSellItem);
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


//region KEYBOARD

    public static  void Peticion_Cantidad() {
        logD("TPV","Peticion CANTIDAD");
        botonera_Mostrar_Botonera_Pad_Numerico(false,false,false);
        mi_visor.pulsado_numero("");
        mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_pregunta_cantidad), Visor.QuestionType.NUMBER);
        mi_visor.Cadena_Visor(selectedSellItem.getNombre(), (mi_visor.getCurrentVisorStringQuestion()));
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Pregunta_Cantidad;
        logD("TPV","Peticion CANTIDAD Fin");
    }
    //endregion

    //region ARTICLES - MENUS
    //---------------------------- NUEVO ARTICULO PARA METER EN EL MENU ----------------------
    public static void Nuevo_Articulo_Pulsado_en_Menu(int position) {
        logD("TPV","MENU: a meter metido articulo  en el menu:" +
                "  ->en posicion" +String.valueOf(position)+
                "Articulos menu="
        );

        // Position counts back from the end of the sale: 1 is the last line. With 5 lines,
        // position 2 gives index 3. A position of 0 or above the line count throws.
        SellItem menu_Item=currentSell.mis_Articulos.get(currentSell.mis_Articulos.size()-position);
        menu_Item.articulos_del_menu.add(selectedSellItem);
        logD("TPV","MENU: metido articulo  en el menu: " + menu_Item.getNombre() +
                " ->en posicion" + String.valueOf(position)+ "Articulos menu="+ String.valueOf(menu_Item.articulos_del_menu.toArray().length));

        sellGrid.Mostrar_adaptador_items_Venta();
    }
    /**
     * Only the last line is removed, and only when an item is selected. Otherwise the method just
     * refreshes and goes to subtotal. currentSell must not be null.
     */
    public static void Funcion_Borrar_Ultimo_Articulo(){
        logD("TPV_SELECTION_FLOW","Funcion_Borrar_Ultimo_Articulo enter selectedSellItemNull=" +
                (selectedSellItem == null) + " items=" + currentSellItemCountForLog());
        //Si hay articulo seleccionado se borra
        if(selectedSellItem!=null){
            //se le pone el articulo seleccionado a null
            selectedSellItem =null;
            //si hay articulos
            if (currentSell.mis_Articulos.size()>0){
                //se recoge la ultima posicion del array en el array de articulos
                int remove_index=currentSell.mis_Articulos.size()-1;
                logD("TPV_SELECTION_FLOW","Funcion_Borrar_Ultimo_Articulo removeLast index=" +
                        remove_index + " " + describeSellItemForLog(currentSell.mis_Articulos.get(remove_index)));
                //borramos el ultimo elemento del array de articulos
                currentSell.mis_Articulos.remove(remove_index);
            }

        }
        logD("TPV","Pulsado cantidad despues de borrar-"+">"+currentSell.mis_Articulos.size());

        //Debe cambiar a Pulsado subtotal
        sellGrid.Mostrar_adaptador_items_Venta();
        // Setting Inactivo first makes Pulsado_subtotal route to funcion_subtotal, so deleting
        // always ends on the subtotal screen.
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        Pulsado_subtotal();
        logSelectionFlowState("Funcion_Borrar_Ultimo_Articulo:exit");
    }


//endregion

    public static void Pulsado_subtotal(){//segun el estado actual se muestra el subtotal o se continua con la pregunta en curso
        logD("TPV", "Pulsado_subtotal Subtotal Funciones.Ultimo_Estado=" + Globals.Ultimo_Estado);
        switch (Globals.Ultimo_Estado){
            case Inactivo:  //inactivo
                //salir a subtotal
                funcion_subtotal();
                break;
            case Pregunta_Subtotal:
                //al volver a Pulsar subtotal se vuelve a dejar todo como habia
                funcion_subtotal();
                break;
            case Pulsado_Aditivo:
                //permitir introducir mas articulos
                funcion_subtotal();
                break;
            case Pregunta_Cantidad:
                //salir a subtotal desde peticion cantidad
                funcion_subtotal();
                break;
            case Pregunta_Mesa_Destino:
                //pulsar aceptar sin ingresar mesa es como no ir a pedir la mesa destino
                pulsadoTotal();
                break;
            case Pedir_Cantidad_Real:
                //pulsar total para entrar en la siguiente pregunta
                pulsadoTotal();
                break;

            case pulsado_Subtotal:
                //pulsar subtotal sin ningun otro modo de pregunta por medio (cantidad,recuperar.)
                funcion_subtotal();
                break;

            case enm_pa_peticion_importe_pago:
                funcion_subtotal();
                break;
            case consultando_pago_cashless:
                submitCurrentCashlessCardCode();
                break;
            case enm_ask_supervisor_password_for_card:
                logD("TPV", "Pulsado_subtotal pagar=" + Globals.payment_after_ask_password_name);
                //cuando se validó la clave del supervisor se lanza otra vez el pago
                Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_pa_peticion_importe_pago;
                pulsado_forma_de_pago(Globals.payment_after_ask_password_name);
                break;

            case consultando_saldo:
                pulsado_cashless_balance_lookup();
                break;

            case Movimiento_Caja_Pidiendo_Proveedor:
            case Movimiento_Caja_Pidiendo_Texto:
            case Movimiento_Caja_Pidiendo_Importe:
            case Movimiento_Caja_Enviando:
                pulsadoTotal();
                break;

            case enm_pa_Peticion_cambio_cantidad:
            case enm_pa_Peticion_Cambio_Precio_Unitario:
            case enm_pa_Peticion_numero_ticket:
            case enm_pa_Peticion_numero_ticket_anular:
            case enm_pa_Peticion_numero_albaran:
            case enm_pa_Peticion_numero_albaran_anular:
            case enm_pa_peticion_talla:
            case enm_pa_peticion_color:
            case enm_pa_Peticion_numero_mesa:
            case enm_pa_Peticion_numero_comensales:
            case enm_pa_Peticion_numero_descuento_unitario:
            case enm_pa_Peticion_numero_descuento_global:
            case Seleccionando_Camarero:
            case Pedir_Clave_Camarero:
            case Pedir_Clave_Camarero_OK:
            case Reimprimir_Z:
            case Pregunta_Importe_Varios:
                pulsadoTotal();
                break;
            case enmProcessToRefund:
                pulsadoTotal();
                break;
            case enmAskOrderToRefund:
                pulsadoTotal();
                break;
            case enmAskAmountToRefund:
                pulsadoTotal();
                break;
            default:
                pulsadoTotal();
                break;


        }
    }
    public static void funcion_subtotal() {
        //si el item seleccionado es multiprecio, se oculta la botonera de multiprecios
        if(selectedSellItem !=null){
            if(selectedSellItem.multi_precio){
                botoneraMultiPrices.setVisibility(false);
            }
        }

        logD("TPV", "funcion_subtotal Funciones.Ultimo_Estado=" + Globals.Ultimo_Estado);
        //si estaba pidiendo cantidad , se borran al ir a subtotal
        if (Globals.Ultimo_Estado==Globals.Posicion_Actual.Pregunta_Cantidad)
        {
            selectedSellItem=null;

        }
        Globals.Ultimo_Estado=Globals.Posicion_Actual.pulsado_Subtotal;
        currentSell.calculateSellTotal();
        //cabecera del visor montada, en el caso de que esten los camareros activos se pone el camarero de la venta
        String cadena_visor_bigt2 = " ST=" +  ((String.valueOf(currentSell.getSellTotal(false))));
        String Cadena_visor_small   =activity.getResources().getString(R.string.tpv_visor_continue);
        // A tariff prefix is shown only for a persisted manual rate id above 0. Table sales always
        // show it.
        boolean has_tariff = getPersistedManualRateId() > 0;
            //inicio con que pongo en visor .. con que esta asociado el articulo a modo de cabecera
        if(currentSell.isVenta_mesa()){
            // Table sales need selectedWaiter to be non-null.
            Cadena_visor_small    ="P:"+currentSell.getComensales()+" "+activity.getResources().getString(R.string.tpv_visor_res_camrero)+selectedWaiter.getNombre();
            cadena_visor_bigt2  =currentSell.dime_subtipo_caracter()+currentSell.getVenta_mesa_numero_nombre()+ "T" + currentSell.getid_tarifa_numero()+cadena_visor_bigt2;

        }
        //si hay una tarifa manual establecida, se muestra en el visor
        else {
            if (has_tariff) {
                cadena_visor_bigt2= "T"+ currentSell.getid_tarifa_numero()+cadena_visor_bigt2;

            }
        }

        //montar porcentaje global,si lleva
        if(currentSell.getGlobalDiscount()>0) cadena_visor_bigt2=String.valueOf(currentSell.getGlobalDiscount())+"%"+cadena_visor_bigt2;
        else if((currentSell.getGlobalDiscount())<0){
            cadena_visor_bigt2="SUP "+String.valueOf(Math.abs(currentSell.getGlobalDiscount()))+"%"+cadena_visor_bigt2;

        }
        //si hay cliente seleccionado, se pone el nombre en grande en la cabecera
        if(selectedCustomer.isCustomerSelected()){
            cadena_visor_bigt2+="C"+selectedCustomer.getCustomerName();
        }

        //mando montar visor con la cabecera que ya tengo
        mi_visor.Cadena_Visor(Cadena_visor_small,cadena_visor_bigt2);
        mi_visor.setCurrentVisorStringQuestion("",Visor.QuestionType.NOTHING);
        mi_visor.setCurrentVisorTextValue1("");

        //pasarle el array de articulos
        sellGrid.Mostrar_adaptador_items_Venta();

        //poner botones de ambiente inicial
        botonera_Mostrar_Botonera_Inicial_de_Trabajo();

        mi_visor.setCurrentVisorTextValue1("");
        // The state is set again after the buttons are rebuilt, so the method always ends in
        // pulsado_Subtotal.
        Globals.Ultimo_Estado=Globals.Posicion_Actual.pulsado_Subtotal;
    }
    public static boolean closeSaleWithCashForTest() {
        // An empty or missing sale is never closed.
        if (currentSell == null || currentSell.mis_Articulos == null || currentSell.mis_Articulos.size() == 0) {
            return false;
        }

        // A table sale must be confirmed through pulsadoTotal first. If it is still unconfirmed,
        // the method stops.
        if (currentSell.isVenta_mesa() && !currentSell.venta_mesa_confirmada) {
            pulsadoTotal();
            if (!currentSell.venta_mesa_confirmada) {
                return false;
            }
        }

        // Payment can only be chosen from the payment amount prompt. One pulsadoTotal is tried to
        // reach it.
        if (Globals.Ultimo_Estado != Globals.Posicion_Actual.enm_pa_peticion_importe_pago) {
            pulsadoTotal();
            if (Globals.Ultimo_Estado != Globals.Posicion_Actual.enm_pa_peticion_importe_pago) {
                return false;
            }
        }

        if (mi_visor != null) {
            mi_visor.pulsado_numero("");
        }
        if (Globals.optCerrarVentaPayment) {
            pulsado_forma_de_pago("FDP0");
        } else {
            pulsadoTotal();
        }
        // true means closing was started, not that the payment finished.
        return true;
    }

    public static boolean closeCashRegisterForTest(String contadoEurosCaja) {
        // This runs only for cloud-connected versions with a live activity and visor, and never
        // while the sale has lines.
        if (!Globals.versionCloudConnected || activity == null || mi_visor == null) {
            return false;
        }
        if (currentSell != null && currentSell.mis_Articulos != null && currentSell.mis_Articulos.size() > 0) {
            return false;
        }
        // null counts as "0". Input is trimmed and a decimal comma becomes a point, so " 12,50 "
        // becomes "12.50".
        String ce = contadoEurosCaja == null ? "0" : contadoEurosCaja.trim().replace(',', '.');
        try {
            if (ce.equals("")) {
                return false;
            }
            // Empty, unparsable or negative amounts are rejected before anything is sent.
            if (Double.parseDouble(ce) < 0) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        sendFuntionToSystem("100200", ce, "", false, false, 0);
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        mi_visor.setCurrentVisorTextValue1("");
        return true;
    }

    public static void resetSaleForTest() {
        // Reinicia la venta actual para pruebas, liberando la mesa si la hay.
        SaleAuxScreens.closeAll("test_reset_sale");
        // The lock is released before currentSell is replaced, because the table number comes from
        // the old sale. Failures are ignored and table numbers of 0 or below are skipped.
        if (currentSell != null && currentSell.isVenta_mesa() && activity != null) {
            try {
                int tableNumber = Integer.valueOf(String.valueOf(currentSell.getVenta_mesa_numero()));
                if (tableNumber > 0) {
                    TableLocalSyncManager.releaseTableLock(activity, tableNumber);
                }
            } catch (Exception ignored) {
            }
        }
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        // A new SellData replaces the old one, so any stale references keep the previous sale.
        currentSell = new SellData();
        currentSell.initializeSell();
        selectedSellItem = null;
        if (sellGrid != null) {
            sellGrid.Mostrar_adaptador_items_Venta();
        }
        if (mi_visor != null) {
            pulsado_visor(false);
        }
    }

    public static void Pulsado_Escape(){
        //pulsado escape, actuamos atendiendo al estado y a las configuraciones

        logD("TPV", "Pulsado boton---> Pulsado_Escape");
        // Voucher code entry is checked first, so escape cancels only that entry and leaves the
        // sale alone.
        if (isVoucherCodeEntryPending()) {
            cancelVoucherCodeEntry();
            return;
        }
        if (voucherStateIsBlockingEscape()) {
            notifyVoucherOperationInProgress();
            return;
        }
        if (isCashMovementState(Globals.Ultimo_Estado)) {
            // While a cash movement is being sent, escape only shows the wait message and cannot
            // cancel it.
            if (Globals.Ultimo_Estado == Globals.Posicion_Actual.Movimiento_Caja_Enviando) {
                mi_visor.Cadena_Visor_Sonido(cashMovementTitle(), activity.getString(R.string.visor_wait));
            } else {
                cancelCashMovementFlow();
            }
            return;
        }
        if (Globals.Ultimo_Estado == Globals.Posicion_Actual.enm_pa_Peticion_numero_descuento_global) {
            // Leaving the global discount question drops the pending supplement flag, so the next
            // entry is a discount again.
            pendingGlobalSupplement = false;
        }
        if(botoneraMultiPrices!=null) {
            logD("TPV", "Pulsado boton---> Pulsado_Escape:apaga multiprecios");
            botoneraMultiPrices.setVisibility(false);
        }
        if (Globals.Ultimo_Estado == Globals.Posicion_Actual.consultando_pago_cashless) {
            cancelDirectCashlessFlow();
            return;
        }

        //si es un documento de la API de documentos cloud se guarda y se reinicia
        if (currentSell!=null && currentSell.isCloudDocumentsApiDocument())
        {
            saveCloudDocumentAndResetFromEscape();
            return;
        }
        // This must run before sendTableDataAndInitializeSell, so any restored lines are part of
        // what is sent.
        resolvePendingTableAnnulationsOnEscape();
        //por las dudas si hay camareros y se esta en inactivo se pone el camarero a cero

        if(Globals.Ultimo_Estado== Globals.Posicion_Actual.Inactivo && Globals.optCamarerosMantenerVentasContinuarESCESCCancelar){
            if(selectedWaiter!=null){
                selectedWaiter.setId_camarero("0");
            }
        }
        logD("TPV", "Pulsado boton---> Pulsado_Escape:apaga multiprecios");
        //mandar escape a todos los que tengan que mandarse (mesas,etc)
        if(sendTableDataAndInitializeSell(false,"",false)){
            Tpv.currentSell.venta_mesa_confirmada=false;
            Tpv.montar_botonera_funciones("0",false);
            if(Globals.Opt_Iniciar_Botoneras_Articulos_Despues_de_Venta){
                logD("TPV", "Pulsado boton---> Pulsado_Escape:Montar_Lista_familias_inicial");
                Tpv.botoneraItems.Montar_Lista_familias_inicial();
            }
            //region poner el boton de  consin invisible
            if(topButtonWithWithout!=null) {
                logD("TPV", "Pulsado boton---> Poner consin invisible");
                // In horizontal layout INVISIBLE keeps the button's space. GONE removes the button
                // from the layout.
                if(Globals.opt_montar_pantalla_horizontal)
                {
                    topButtonWithWithout.setVisibility(View.INVISIBLE);
                }
                else
                {
                    topButtonWithWithout.setVisibility(View.GONE);
                }

            }
            else{

                logD("TPV", "Pulsado boton---> Poner consin invisible es nulo no se pone");
            }
            //endregion
            botonera_Mostrar_Botonera_Inicial_de_Trabajo();
            //region los camareros estan activos?
            if (Globals.opt_Camareros_Activos) {
                logD("TPV", "opt_Camareros_Activos---> mis_camareros.size()?"+ listWaiters.size());


                //los camareros se pueden mantener entre ventas?
                if(Globals.optCamarerosMantenerVentasContinuar)
                {
                    logD("TPV", "opt_Camareros_Activos---> Si hay camarero se mantiene");
                    //si hay camarero y esta activo el salon va a salon y no a camarero

                    if (Globals.opt_Salones_Activos) {
                        logD("TPV", "opt_Camareros_Activos---> hay camarero ir a salones");
                    showSalonsScreen();
                    }
                    }

                else
                {
                    //por si acaso se pone el camarero a cero
                    if(selectedWaiter!=null){
                        selectedWaiter.setId_camarero("0");
                    }
                }
                //si no queda camarero asignado se muestra la pantalla de camareros
                if(selectedWaiter!=null){
                    logD("TPV", "opt_Camareros_Activos---> hay camarero");
                    // The waiter screen is shown only when waiters exist and the kept waiter was
                    // reset to "0".
                    if (listWaiters.size()>0 && selectedWaiter.getId_camarero().equals("0")) {
                        showWaiterScreen();
                    }
                }
            }
            //endregion
            //si no hay camareros y los salones estan activos se van a salones
            else{
                if (Globals.opt_Salones_Activos) {
                    showSalonsScreen();
                }
            }
            iniciar_Visor_Hora();
            //escape en todos los sitios le doy a continuar y se va a visualiza la fecha
            Iniciar_Visor_Hora_Activar(true);
        }
        else{
            logD("TPV", "No se ha podido escape, cancelado");
        }

    }

    private static void resolvePendingTableAnnulationsOnEscape() {
        // Subtype 10 table sales and non-table sales never ask about annulations.
        if (activity == null || currentSell == null || !currentSell.isVenta_mesa() || currentSell.getVenta_mesa_subtipo() == 10) {
            return;
        }
        int pendingAnnulations = countPendingTableAnnulations(currentSell.mis_Articulos);
        if (pendingAnnulations <= 0) {
            return;
        }
        // The question is asked unless the preference is turned off. Continuing keeps the
        // deletions. Cancelling restores them and recalculates the total before the table data is
        // sent.
        boolean askBeforeAnnulling = Prefs.get(activity).getBoolean("prefAskTableAnnulationsOnEscape", true);
        if (!askBeforeAnnulling) {
            logD("TPV", "TABLE_ESCAPE_ANNULATIONS table=" + currentSell.getVenta_mesa_numero()
                    + " count=" + pendingAnnulations + " decision=continue_without_question");
            return;
        }
        boolean confirm = DialogFunctions.askQuestion(
                activity,
                activity.getString(R.string.table_annulations_escape_title),
                activity.getResources().getQuantityString(R.plurals.table_annulations_escape_message, pendingAnnulations, pendingAnnulations),
                activity.getString(R.string.table_annulations_escape_continue),
                activity.getString(R.string.table_annulations_escape_cancel));
        if (confirm) {
            logD("TPV", "TABLE_ESCAPE_ANNULATIONS table=" + currentSell.getVenta_mesa_numero()
                    + " count=" + pendingAnnulations + " decision=continue_and_annul");
            return;
        }
        restorePendingTableAnnulations(currentSell.mis_Articulos);
        currentSell.calculateSellTotal();
        logD("TPV", "TABLE_ESCAPE_ANNULATIONS table=" + currentSell.getVenta_mesa_numero()
                + " count=" + pendingAnnulations + " decision=exit_and_restore");
    }

    private static int countPendingTableAnnulations(List<SellItem> items) {
        if (items == null) {
            return 0;
        }
        int count = 0;
        for (SellItem item : items) {
            if (item == null) {
                continue;
            }
            // Claim lines are not counted as pending annulations. Lines inside menus are counted
            // through recursion.
            if (item.isBorrado() && !isClaimLine(item)) {
                count++;
            }
            count += countPendingTableAnnulations(item.articulos_del_menu);
        }
        return count;
    }

    private static void restorePendingTableAnnulations(List<SellItem> items) {
        if (items == null) {
            return;
        }
        for (SellItem item : items) {
            if (item == null) {
                continue;
            }
            // Every deleted line is restored and deselected, claim lines included, along with menu
            // sub-lines.
            if (item.isBorrado()) {
                item.setBorrado(false);
                item.setSeleccionado(false);
            }
            restorePendingTableAnnulations(item.articulos_del_menu);
        }
    }

    public static boolean Puedo_Entrar_en_Mesa(final Activity a, final int mesa_a_ir) {
        logD("TPV", "pulsada_mesa:Puedo_Entrar_en_Mesa");
        // Open voucher marks or a busy voucher operation block entering any table. The error uses
        // the static activity, not a.
        if(pendingVoucherMarksActive || voucherOperationIsBusy()) {
            showVoucherError(activity.getString(R.string.voucher_cancel_before_table));
            return false;
        }
        boolean Sale=true;
        if(!currentSell.isVenta_mesa()) {
            // A non-table sale with authorised card payments gets an OK-only dialog, and its
            // result is returned as is. The sale is never wiped in that case.
            if(currentSell.existen_pagos_tarjeta_aut()){
                Sale = DialogFunctions.askQuestion(a, a.getResources().getString(R.string.active_sell_with_Payment_title),
                        a.getResources().getString(R.string.active_sell_with_Payment_description), "OK",
                        "");
            }else {
                //limpiamos la venta
                if (currentSell.sellHasData()) {
                    Sale = DialogFunctions.askQuestion(a, a.getResources().getString(R.string.active_sell_title),
                            a.getResources().getString(R.string.active_sell_ask_cancell_description), "Sí",
                            "No");

                    if (Sale) {
                        currentSell.initializeSell();
                    } else if (!Globals.optionFastSell) {
                        Sale = DialogFunctions.askQuestion(a, a.getResources().getString(R.string.active_sell_title),
                                a.getResources().getString(R.string.active_sell_ask_send_to_table), "Sí",
                                "No");
                        // Sale keeps the answer to the second question. On Yes the sale is moved
                        // to mesa_a_ir and then wiped, unless mesa_a_ir is 0.
                        if (Sale && mesa_a_ir != 0) {
                            currentSell.setVenta_mesa_numero(mesa_a_ir);
                            currentSell.setVenta_mesa(true);
                            // This logs after the table number has been set, so the origin shown
                            // is already mesa_a_ir.
                            TableLocalSyncManager.logTableProcess("cambio_mesa origen=" + currentSell.getVenta_mesa_numero() + " destino=" + mesa_a_ir);
                            GlobalProcess.serverSetTableData(activity, delegate, currentSell, false, String.valueOf(mesa_a_ir));
                            currentSell.initializeSell();
                        }
                    }
                } else {
                    Sale = true;
                }
            }
        }
        logD("TPV", "pulsada_mesa:Puedo_Entrar_en_Mesa Sale"+Sale);
        return Sale;
    }

    /**
     * Static state and actions for the sale screen. All fields are shared across the app, and activity
     * and mi_visor must be set before most methods are called.
     */


    /**
     * Sends the current table (or discards a direct sale) and starts a new sale. Returns true only
     * when the sale was reset. It returns false whenever it stops for a question, an invalid
     * destination, a partial-table return, the payment screen or a voucher or cashless flow.
     */
    public static boolean sendTableDataAndInitializeSell(
            boolean printPreTicket,
            String sendToTable,
            boolean tryPrinterBackground
    ) {

        // Reads and clears the resume flag in one step, so only the next call skips the
        // confirmation questions; any later call asks again.
        boolean askCancel = pendingVoucherDiscardResume;
        pendingVoucherDiscardResume = false;
        // A destination that is not blank but gives 0 or less (0 is also the fallback) stops the
        // whole operation before anything is sent. A blank or null destination means no table
        // change.
        int destinationTableOrZero = tableChangeDestinationOrZero(sendToTable);
        if (isTableChangeDestination(sendToTable) && destinationTableOrZero <= 0) {
            notifyInvalidTableChangeDestination();
            return false;
        }

        // Cancelar una parte de mesa la devuelve a la mesa original en lugar de borrar la mesa completa.
        if (!printPreTicket && destinationTableOrZero <= 0 && currentSell != null && currentSell.isVenta_mesa() && currentSell.getVenta_mesa_subtipo() == 10) {
            if (!pos.bralato.localsync.TableLocalSyncManager.canStartPartialTableForCancellation(currentSell)) {
                DialogFunctions.InfoDialog(activity, activity.getString(R.string.split_table_title), activity.getString(R.string.split_table_cancel_changes));
                return false;
            }
            if (!DialogFunctions.askQuestion(activity, activity.getString(R.string.split_table_title), "¿Devolver esta parte a la mesa original?", "Sí", "No")) {
                return false;
            }
            org.json.JSONObject mergeResult = pos.bralato.localsync.TableLocalSyncManager.mergePartialTableBackBlocking(activity, currentSell);
            if (!mergeResult.optBoolean("ok", false)) {
                DialogFunctions.InfoDialog(activity, activity.getString(R.string.split_table_title), mergeResult.optString("message", activity.getString(R.string.split_table_return_error)));
                return false;
            }
            // Volcar a memoria la mesa original que queda tras la devolución.
            org.json.JSONObject remaining = mergeResult.optJSONObject("remaining_table");
            if (remaining != null) {
                activatePartialTableSnapshot(remaining);
                DialogFunctions.showToast(activity, activity.getString(R.string.toast_part_returned_to_table));
            }
            // Returns false even when the return works: the sale is not reset here, because the
            // remaining original table has just been loaded in its place.
            return false;
        }
        // When resuming a discard, every confirmation below is skipped.
        if (!askCancel) {

            if (!currentSell.isVenta_mesa()) {
                // A direct sale with authorised card payments cannot be left: the user is sent
                // back to the payment functions instead.
                if (currentSell.existen_pagos_tarjeta_aut()) {

                    if (DialogFunctions.askQuestion(activity, (activity.getResources().getString(R.string.active_sell_with_Payment_title)), (activity.getResources().getString(R.string.active_sell_with_Payment_description)), "OK", "")) {
                        // No se puede salir: volver a la selección de pagos
                        logD("TPV", "No se ha podido salir con escape,Vuelvo a seleccion de pagos!");
                        montar_botonera_funciones("2", false);
                        botonera_Mostrar_Botonera_Funciones(true);
                        botonera_Mostrar_Botonera_Pad_Numerico(false, false, false);
                        return false;
                    }
                } else {
                    if (currentSell.sellHasData()) {
                        logD("TPV", "Globals.Ultimo_Estado " + Globals.Ultimo_Estado);
                        // Escape while the payment amount is being asked returns to the subtotal
                        // instead of offering to cancel the sale.
                        if (Globals.Ultimo_Estado == Globals.Posicion_Actual.enm_pa_peticion_importe_pago) {
                            Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                            botonera_Mostrar_Botonera_Inicial_de_Trabajo();
                            Pulsado_subtotal();
                            return false;
                        }

                        if (DialogFunctions.askQuestion(activity, "VENTA DIRECTA ACTIVA", "Desea cancelar la venta activa", "Sí", "No")) {
                            logD("TPV", "RESPUESTA OK");
                        } else {
                            logD("TPV", "RESPUESTA CANCELAR");
                            return false;
                        }
                    }
                }

            }
        }
        // Keeps this call's arguments while voucher marks are active, so a later resume can repeat
        // it with the same choices. A null destination is stored as an empty string.
        if (pendingVoucherMarksActive) {
            pendingVoucherDiscardPrintPreTicket = printPreTicket;
            pendingVoucherDiscardSendToTable = sendToTable == null ? "" : sendToTable;
            pendingVoucherDiscardTryBackground = tryPrinterBackground;
        }

        // When a voucher cancel or a cashless refund has to run first, this stops without touching
        // the sale and returns false. Nothing is sent and nothing is reset.
        if (startVoucherCancelBeforeDiscardIfNeeded()) return false;

        if (startCashlessCancelRefundBeforeDiscardIfNeeded()) return false;

        logD("TPV", "Datos_venta " + currentSell.getVenta_mesa_numero());
        logD("TPV", "CLS Cliente " + selectedCustomer.getCustomerId());
        logD("TPV", "CLS Cliente " + selectedCustomer.getCustomerName());
        logD("TPV", "CLS Cliente " + selectedCustomer.getCustomerPhone());
        logD("TPV", "CLS Cliente " + selectedCustomer.getCustomerNifCif());
        logD("TPV", "CLS Cliente " + selectedCustomer.getCustomerUuid());

        //now we send data to server restaurant table directTransaction data
        logI("TPV", "                  ---> enviar_mesa_y_poner_a_cero");

        // Anular las formas de pago internas antes de enviar los datos
        enviar_anulacion_formas_de_pago_Direnro_Interno_al_servidor();

        int tableNumberForLock = 0;
        String tableMoveStatus = "origin";
        if (currentSell.isVenta_mesa()) {
            try {
                // Stays 0 when the table number is not numeric; the lock release below is still
                // called with that value.
                tableNumberForLock = Integer.valueOf(currentSell.getVenta_mesa_numero());
            } catch (NumberFormatException ignored) {
            }

            if (destinationTableOrZero > 0) {
                tableMoveStatus = resolveTableMoveStatusSourceOrCancel(tableNumberForLock, destinationTableOrZero);
                // An empty status means the occupied-table dialog was dismissed. The move is
                // cancelled before printing, sending or resetting anything.
                if (tableMoveStatus.equals("")) {
                    mi_visor.Cadena_Visor_Sonido(activity.getString(R.string.visor_cancelled), activity.getString(R.string.visor_table_change));
                    return false;
                }
                // The change slip is printed before the table data is sent.
                ImpRouterFunctionPrinter.printTableChangeToAllPrinters(activity, tableNumberForLock, destinationTableOrZero);
            }

            // A table with no lines, no diners, no pre-ticket and no move is only logged and never
            // sent to the server.
            if (!currentSell.sellHasData() && !currentSell.hasDiners() && !printPreTicket && destinationTableOrZero <= 0) {
                pos.bralato.localsync.TableLocalSyncManager.logTableProcess("mesa_vacia_no_enviada mesa=" + currentSell.getVenta_mesa_numero() + " lineas=0 comensales=0");
                logD("TPV", "TABLE_EMPTY_NOT_SAVED mesa=" + currentSell.getVenta_mesa_numero());
            } else {
                pos.bralato.localsync.TableLocalSyncManager.logTableProcess("envio_mesa mesa=" + currentSell.getVenta_mesa_numero()
                        + " proforma=" + printPreTicket + (destinationTableOrZero > 0 ? " cambio_a_mesa=" + sendToTable : ""));
                GlobalProcess.serverSetTableData(activity, delegate, currentSell, printPreTicket, sendToTable, tableMoveStatus);
            }
            // The lock is released whether or not data was sent, and only after the send call.
            pos.bralato.localsync.TableLocalSyncManager.releaseTableLock(activity, tableNumberForLock);
            currentSell.initializeSell();
        } else {
            currentSell.initializeSell();
        }
        clearVoucherAfterCompletedSale();


        mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_visor_iniciar_venta), " ");

        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        mi_visor.pulsado_numero("");

        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        botonera_Mostrar_Botonera_Inicial_de_Trabajo();
        sellGrid.Mostrar_adaptador_items_Venta();
        // Cleared after the reset, so the next sale starts with no table number and no
        // confirmation.
        currentSell.venta_mesa_confirmada = false;
        currentSell.setVenta_mesa_numero(0);

        return true;
    }

    private static boolean isTableChangeDestination(String tableNumber) {
        return tableNumber != null && !tableNumber.trim().equals("");
    }

    private static int tableChangeDestinationOrZero(String tableNumber) {
        if (!isTableChangeDestination(tableNumber)) return 0;
        return parseIntSafe(tableNumber.trim(), 0);
    }

    private static void notifyInvalidTableChangeDestination() {
        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.pulsado_numero("");
        mi_visor.Cadena_Visor_Sonido(activity.getString(R.string.visor_not_possible), activity.getString(R.string.visor_destination_table_zero));
        DialogFunctions.showToast(activity, activity.getString(R.string.toast_cannot_move_to_table_zero));
    }

    /**
     * Returns "origin" when either number is not positive or the destination has no open local
     * data. It returns "destination" when the user keeps the destination's state, and "" when the
     * dialog is dismissed.
     */
    private static String resolveTableMoveStatusSourceOrCancel(int sourceTableNumber, int destinationTableNumber) {
        if (sourceTableNumber <= 0 || destinationTableNumber <= 0) return "origin";
        if (!pos.bralato.localsync.TableLocalSyncManager.hasOpenLocalTableData(activity, destinationTableNumber))
            return "origin";

        int decision = askOccupiedTableMoveDecision(sourceTableNumber, destinationTableNumber);
        if (decision == 1) return "origin";
        if (decision == 2) return "destination";
        return "";
    }

    /**
     * Maps the picked option to 1 (source) or 2 (destination); any other result, such as a
     * dismissed dialog, gives 0. The message takes the destination number first, then the source.
     */
    private static int askOccupiedTableMoveDecision(int sourceTableNumber, int destinationTableNumber) {
        CharSequence[] options = new CharSequence[]{
                activity.getString(R.string.occupied_table_use_source, sourceTableNumber),
                activity.getString(R.string.occupied_table_use_source, destinationTableNumber)
        };
        int selected = DialogFunctions.showOptionListDialogBlocking(
                activity,
                activity.getString(R.string.occupied_table_title),
                activity.getString(R.string.occupied_table_merge_message, destinationTableNumber, sourceTableNumber),
                options
        );
        if (selected == 0) return 1; // estado de la mesa de origen
        if (selected == 1) return 2; // estado de la mesa de destino
        return 0;
    }

    public static void Nuevo_Aditivo_Pulsado()
    {
        sellGrid.Mostrar_adaptador_items_Venta();
    }

    private static void Mostrar_Multi_Precios_Articulo(SellItem selledItem)
    {
        // Does nothing when no multi-price button set exists.
        if (botoneraMultiPrices != null)
        {
            botoneraMultiPrices.Cargar_Lista_Multi_precios(selectedSellItem);
            botoneraMultiPrices.setVisibility(true);
        }
    }

    public static void Mostrar_Aditivos_Articulo() {

        logD("TPV", "Mostrar_Aditivos_Articulo");
        if (selectedSellItem.isAditivos()) {
            Globals.Ultimo_Estado = Globals.Posicion_Actual.Pulsado_Aditivo;

            logD("TPV", "Hay aditivos");
            logD("TPV", "Hay aditivos" + selectedSellItem.familiasDeAditivos.size());

            // Only the first additive family decides whether the obligatory screen or the optional
            // buttons are shown. The caller must ensure selectedSellItem is not null and the list
            // is not empty.
            AdditiveCategory adictivos=   selectedSellItem.familiasDeAditivos.get(0);
            Boolean aditivosObligatorio=adictivos.isSeleccion_obligada();
            Boolean mostrar_obligada=adictivos.isMostrar_obligada();

            //Doble comprobacion de obligatorio
            logD("TPV", "Aditivos tipo Obligado" +aditivosObligatorio+" Mostrar como obligada=Obligado"+mostrar_obligada);
            if (mostrar_obligada||  aditivosObligatorio)
            {
                // Pantalla de aditivos obligados
                showObligatoryAditiveScreen();

            } else {

                // Cargar botonera aditivos

                logD("TPV", "Aditivos opcionales:");
                // The additive buttons are shown first and then filled with the item's list.
                botonera_Mostrar_Botonera_Aditivos();
                botoneraAdditives.Cargar_Lista_aditivos(selectedSellItem);
                logD("TPV", "Aditivos opcionales 2:");
            }
        } else {
            logD("TPV", "NO hay aditivos");
        }

    }


    ///DESDE EL TECLADO QUERAN MOSTRR LOS ADITIVOS
    private static void pulsado_Mostrar_Aditivos_Seleccionado() {

        // These checks come first because Mostrar_Aditivos_Articulo reads the first family without
        // checking.
        if (selectedSellItem != null && selectedSellItem.familiasDeAditivos != null && !selectedSellItem.familiasDeAditivos.isEmpty() && selectedSellItem.isAditivos()) {
            Mostrar_Aditivos_Articulo();
        } else {
            mi_visor.Cadena_Visor_Sonido((activity.getString(R.string.visor_select) + " " + activity.getString(R.string.visor_item)), activity.getString(R.string.visor_item_with_modifiers));
        }


    }


    private static void pulsado_Camarero_Anular() {
        // The waiter id is set to "0" and the subtotal is shown again; selectedWaiter must not be
        // null.
        selectedWaiter.setId_camarero("0");
        Pulsado_subtotal();
    }

    public static void exit_sell() {
        activity.finish();
    }

    public static void showCustomerScreen() {
        logD("TPV", "showCustomerScreen:");
        logD("TPV", "-Zultimoestado=" + Globals.Ultimo_Estado);
        // The list is cleared on every call, even when the screen is already open.
        Globals.customerLists.clear();
        // The flag is set before the screen starts, so repeated presses open it only once.
        if (!Globals.screeCustomerIsLoad) {
            Globals.screeCustomerIsLoad = true;
            Globals.Ultimo_Estado = Globals.Posicion_Actual.Seleccionando_Cliente;
            Intent screen_select_customer_intent = new Intent(activity, screenSelectCustomer.class);
            screen_select_customer_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(screen_select_customer_intent);
            logD("TPV", "showCustomerScreen FIN");
        } else {
            logD("TPV", "showCustomerScreen FIN YA ACTIVA");
        }
    }


    private static void beginRemoteCustomerSearch(String functionNumber) {
        requestRemoteCustomerSearchText(functionNumber, "");
    }

    /**
     * Repeats only when the function still maps to a search type that matches both the argument
     * and the pending search. Any mismatch cancels the pending search.
     */
    public static void repeatRemoteCustomerSearch(String functionNumber, String searchBy, String query) {
        String expectedSearchBy = remoteCustomerSearchBy(functionNumber);
        if (expectedSearchBy.equals("")
                || !expectedSearchBy.equals(searchBy)
                || !functionNumber.equals(pendingRemoteCustomerSearchFunction)
                || !searchBy.equals(pendingRemoteCustomerSearchBy)) {
            cancelRemoteCustomerSearch();
            return;
        }
        requestRemoteCustomerSearchText(functionNumber, query);
    }

    private static void requestRemoteCustomerSearchText(String functionNumber, String query) {
        String searchBy = remoteCustomerSearchBy(functionNumber);
        if (searchBy.equals("")) return;
        // A remote search needs the cloud connection; without it, the pending state is cleared as
        // well.
        if (!Globals.versionCloudConnected) {
            DialogFunctions.InfoDialog(activity, activity.getString(R.string.customer_remote_search_title), activity.getString(R.string.customer_remote_search_cloud_required));
            clearPendingRemoteCustomerSearch();
            return;
        }
        // Another customer screen is already open with no remote search pending, so nothing is
        // opened.
        if (Globals.screeCustomerIsLoad && pendingRemoteCustomerSearchFunction.equals("")) {
            // Ya hay una pantalla de clientes abierta sin búsqueda remota pendiente.
            return;
        }

        // The pending state and the screen flag are set before the text screen starts. Its answer
        // is checked against them, and showCustomerScreen will not open a second screen meanwhile.
        pendingRemoteCustomerSearchFunction = functionNumber;
        pendingRemoteCustomerSearchBy = searchBy;
        pendingRemoteCustomerSearchQuery = query == null ? "" : query.trim();
        Globals.screeCustomerIsLoad = true;
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Seleccionando_Cliente;

        // Limpiar el visor antes de abrir el diálogo de texto.
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.Cadena_Visor(
                activity.getString(R.string.customer_remote_search_title),
                remoteCustomerSearchPrompt(searchBy).toUpperCase(Locale.getDefault())
        );

        Intent screenGetText = new Intent(activity, ScreenGetText.class);
        screenGetText.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        screenGetText.putExtra("title", remoteCustomerSearchPrompt(searchBy));
        screenGetText.putExtra("defaultValue", pendingRemoteCustomerSearchQuery);
        screenGetText.putExtra("remoteCustomerSearchText", true);
        screenGetText.putExtra("required", true);
        screenGetText.putExtra("functionNumber", functionNumber);
        screenGetText.putExtra("searchBy", searchBy);
        activity.startActivity(screenGetText);
    }

    public static void processRemoteCustomerSearchText(String functionNumber, String searchBy, String query) {
        String expectedSearchBy = remoteCustomerSearchBy(functionNumber);
        String normalizedQuery = query == null ? "" : query.trim();
        // Answers that are stale or do not match, and blank queries, are ignored; the pending
        // search stays as it is.
        if (!functionNumber.equals(pendingRemoteCustomerSearchFunction)
                || !expectedSearchBy.equals(searchBy)
                || !searchBy.equals(pendingRemoteCustomerSearchBy)
                || normalizedQuery.equals("")) {
            return;
        }
        pendingRemoteCustomerSearchQuery = normalizedQuery;
        Intent intent = new Intent(activity, ScreenSelectRemoteCustomer.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("functionNumber", functionNumber);
        intent.putExtra("searchBy", searchBy);
        intent.putExtra("query", normalizedQuery);
        activity.startActivity(intent);
    }

    public static void selectRemoteCustomer(Customer selected) {
        // A customer without a UUID is rejected, and the search stays pending so another one can
        // be picked.
        if (selected == null || selected.getCustomerUuid().equals("")) {
            DialogFunctions.InfoDialog(activity, activity.getString(R.string.customer_remote_search_title), activity.getString(R.string.customer_remote_search_invalid_customer));
            return;
        }
        // The pending search is cleared before the customer is applied, which also frees the
        // customer screen flag.
        clearPendingRemoteCustomerSearch();
        Cliente_seleccionado(selected);
    }

    public static void cancelRemoteCustomerSearch() {
        // Read before clearing; the display and buttons are reset only when a search was actually
        // pending. The state always returns to Inactivo.
        boolean hadPendingSearch = !pendingRemoteCustomerSearchFunction.equals("");
        clearPendingRemoteCustomerSearch();
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        if (hadPendingSearch && mi_visor != null) {
            mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
            mi_visor.setCurrentVisorTextValue1("");
            botonera_Mostrar_Botonera_Inicial_de_Trabajo();
            mi_visor.Cadena_Visor(
                    activity.getString(R.string.customer_remote_search_title),
                    activity.getString(R.string.customer_remote_search_cancelled)
            );
        }
    }

    /**
     * Also frees the customer screen flag, so a new customer screen can open.
     */
    private static void clearPendingRemoteCustomerSearch() {
        pendingRemoteCustomerSearchFunction = "";
        pendingRemoteCustomerSearchBy = "";
        pendingRemoteCustomerSearchQuery = "";
        Globals.screeCustomerIsLoad = false;
    }

    /**
     * Gives the remote search key for a function number; "" means the function is not a remote
     * search.
     */
    private static String remoteCustomerSearchBy(String functionNumber) {
        if ("300081".equals(functionNumber)) return "cardcode";
        if ("300082".equals(functionNumber)) return "nif";
        return "";
    }

    /**
     * Any key other than "cardcode" gets the NIF prompt.
     */
    private static String remoteCustomerSearchPrompt(String searchBy) {
        return activity.getString("cardcode".equals(searchBy)
                ? R.string.customer_remote_search_card_prompt
                : R.string.customer_remote_search_nif_prompt);
    }

    public static void showCustomerCurrentScreen() {
        logD("TPV", "showCustomerCurrentScreen:");
        logD("TPV", "showCustomerCurrentScreen=" + Globals.Ultimo_Estado);
        Intent screen_select_customer_intent = new Intent(activity, ScreenShowCurrentCustomerActivity.class);
        screen_select_customer_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(screen_select_customer_intent);
    }

    public static void showWaiterScreen() {
        logD("TPV", "showWaiterScreen:ultimoestado=" + Globals.Ultimo_Estado);
        // Opens only while the flag is clear; this method never sets it.
        if (!Globals.screenWaitersIsLoad) {
            Globals.Ultimo_Estado = Globals.Posicion_Actual.Seleccionando_Camarero;
            Intent screen_select_waiter_intent = new Intent(activity, ScreenSelectWaiter.class);
            screen_select_waiter_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(screen_select_waiter_intent);
            logD("TPV", "showWaiterScreen FIN");
        } else {
            logD("TPV", "showWaiterScreen FIN YA ACTIVA");
        }
    }

    public static void showObligatoryAditiveScreen() {
        logD("TPV", "showObligatoryAditiveScreen=" + Globals.Ultimo_Estado);
        Intent screen_select_customer_intent = new Intent(activity, ScreenSelectAdditivesObligated.class);
        screen_select_customer_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(screen_select_customer_intent);
        // The working buttons come back right after launching the obligatory screen.
        botonera_Mostrar_Botonera_Inicial_de_Trabajo();
    }

    /**
     * Starts from the given activity, not the static one. The transaction argument goes to
     * CARDHOLDER_VERIFICATION_METHOD and clientID goes to TRANSACTION_ID.
     */
    public static void showPaymentError(Activity intent_main_activity,String ammount,String status,String code,String brand,String cardbrand,String transaction,String clientID) {
        logD("TPV", "showPaymentError=" + Globals.Ultimo_Estado);
        Intent payment_error_screen_intent = new Intent(intent_main_activity, ScreenShowPaymentErrorActivity.class);
        payment_error_screen_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        payment_error_screen_intent.putExtra("BASE_AMOUNT", ammount);
        payment_error_screen_intent.putExtra("TRANSACTION_RESULT", status);
        payment_error_screen_intent.putExtra("AUTH_CODE", code);
        payment_error_screen_intent.putExtra("PAYMENT_METHOD", brand);
        payment_error_screen_intent.putExtra("CARD_SCHEME", cardbrand);
        payment_error_screen_intent.putExtra("CARDHOLDER_VERIFICATION_METHOD", transaction);
        payment_error_screen_intent.putExtra("TRANSACTION_ID", clientID);
        intent_main_activity.startActivity(payment_error_screen_intent);
        logD("TPV", "showPaymentError FIN");
    }

    //Esta clase funciona como un singleton para compartir datos entre las diferentes actividades y ayudar a controlar su estado

    public static void showSalonsScreen() {
        logD("TPV", "showSalonsScreen=" + Globals.Ultimo_Estado);
        // The flag is set before the screen starts. Until it is reset, later calls only log, so
        // the screen is never opened twice.
        if (Globals.pantalla_salones_cargada ==false) {
            Globals.pantalla_salones_cargada=true;
            Globals.Ultimo_Estado = Globals.Posicion_Actual.Seleccionando_Salon;
            // Muestra los salones

            Intent intent = new Intent(activity, ScreenSelectSalon.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            logD("TPV", "Mostrar_Salones FIN");
        } else{
            logD("TPV", "Mostrar_Salones FIN YA ACTIVA");
        }
    }

    public static boolean showCloudSalonVisualIfExists(int salonId) {
        // The license check comes before the id and activity checks. A blocked salon returns true,
        // so the caller treats it as handled and does not open another salon screen.
        if (!isSalonAllowedByLicense(String.valueOf(salonId))) {
            AutonoposLicenseUi.requireMode(activity, 2);
            return true;
        }
        // False means "no cloud layout for this salon". This also covers direct sale (-1), a
        // missing activity or database, and any exception below, so the caller can fall back to
        // another view.
        if (salonId <= 0 || activity == null || DatabaseProvider.get() == null) {
            return false;
        }
        try {
            if (!CloudTableLayoutManager.hasCloudLounge(DatabaseProvider.get(), salonId)) {
                return false;
            }
            Intent intent = new Intent(activity, ScreenShowSalonVisual.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("salon", String.valueOf(salonId));
            intent.putExtra("cloud_layout", true);
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            AppLog.e("TPV", "No se pudo abrir salon cloud visual", e);
            return false;
        }
    }

    /**
     * Muestra pantalla de funciones
     */
    public static void showFunctionScreen() {
        logD("TPV", "showFunctionScreen=" + Globals.Ultimo_Estado);
        // Same guard as the salons screen: while the flag is true, the function screen is not
        // started again.
        if (Globals.screenFunctionsIsLoad == false) {
            Globals.screenFunctionsIsLoad = true;

            Intent intent = new Intent(activity, ScreenSelectFunction.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            logD("TPV", "showFunctionScreen FIN");
        } else {
            logD("TPV", "showFunctionScreen FIN YA ACTIVA");
        }
    }

    /**
     * Comprobar estado actual de la venta
     *
     * @param context
     */
    public static void Comprobar_Estado_actual_Venta(Context context) {

        // A sale is created lazily on first use. An existing sale only refreshes the grid.
        if (currentSell == null) {
            logD("TPV", "Comprobar_Estado_actual_Venta Iniciando venta");
            // Inicia la venta
            currentSell = new SellData();
            currentSell.initializeSell();
        } else {
            logD("TPV", "Comprobar_Estado_actual_Venta Venta esta iniciada.");
            // Venta esta iniciada
            sellGrid.Mostrar_adaptador_items_Venta();
        }
    }

    /**
     * Pulsado número
     *
     * @param num pulsado
     */
    public static void pulsado_numero(String num) {
        logD("TPV", "Pulsado numero" + num.toString() + "Estado=" + Globals.Ultimo_Estado);

        // The digit goes to the visor first. The visor's updated value is then applied to the last
        // item of the sale.
        mi_visor.pulsado_numero(num);

        // Nothing is applied while the visor is empty or the state is Inactivo. The grid is
        // refreshed either way.
        if (!mi_visor.getCurrentVisorTextValue1().equals("") && Globals.Ultimo_Estado != Globals.Posicion_Actual.Inactivo) {

            // Both the quantity prompt and the additive state set a quantity. The "Varios" amount
            // prompt sets the unit price instead.
            if (Globals.Ultimo_Estado == Globals.Posicion_Actual.Pregunta_Cantidad) {
                Nueva_Cantidad(mi_visor.getVisorCurrentDoubleNumber1());
            } else if (Globals.Ultimo_Estado == Globals.Posicion_Actual.Pulsado_Aditivo) {
                Nueva_Cantidad(mi_visor.getVisorCurrentDoubleNumber1());
            } else if (Globals.Ultimo_Estado == Globals.Posicion_Actual.Pregunta_Importe_Varios) {
                Nueva_Precio(mi_visor.getVisorCurrentDoubleNumber1());
            }
        }
        sellGrid.Mostrar_adaptador_items_Venta();
    }

    /**
     * Nueva cantidad
     *
     * @param dbl
     */
    public static void Nueva_Cantidad(double dbl) {
        logD("TPV", "Cantidad nueva-> " + dbl);

        // The sale must already contain at least one item; the last item is the one changed.
        currentSell.mis_Articulos.get(currentSell.mis_Articulos.size() - 1).setQuantity(dbl);
        recalcularUltimoArticuloVenta();
    }

    /**
     * nueva precio
     *
     * @param dbl
     */
    public static void Nueva_Precio(double dbl) {
        logD("TPV", "Pulsado numero->precio");
        currentSell.mis_Articulos.get(currentSell.mis_Articulos.size() - 1).setUnitPriceWithOrWithoutTax(
            dbl, false);
        recalcularUltimoArticuloVenta();
    }

    private static void recalcularUltimoArticuloVenta() {
        // The equivalence surcharge applies only when the selected customer has it enabled.
        // Changing the customer affects later recalculations only.
        boolean aplicarRecargo = selectedCustomer!= null && selectedCustomer.getCustomerRecEq();
        // Only the last item is recalculated, using the sale's global discount. An empty sale is
        // left untouched.
        if (currentSell != null && currentSell.mis_Articulos != null && currentSell.mis_Articulos.size() != 0) {
            currentSell.mis_Articulos.get(currentSell.mis_Articulos.size() - 1).CalculateItemTotal(currentSell.getGlobalDiscount(), aplicarRecargo);
        }
    }

    /**
     * Carga el método de pago
     */
    public static void loadPaymentMethods() {
        logD("TPV", "Cargando m\u00e9todos de pago...de Tarjeta");
        boolean autonoposAppExists = Globals.isAutonoposDojoBuild();
        // The list is rebuilt from scratch on each call, so repeated loads do not duplicate
        // entries. The resulting order is Tap2Phone, Dojo, external app, then card methods from
        // the database.
        listPaymentMethods.clear();
        boolean bralatoAppExists = false;
        // In a Dojo build, neither Tap2Phone nor the external payment app is offered.
        if (!autonoposAppExists && Globals.cgp_registered) {
            PaymentMethod paymentMethod = new PaymentMethod();
            paymentMethod.setName("Dat\u00e1fono Tap2Phone");
            paymentMethod.setIcon("ic_app_installed");
            paymentMethod.setFunctionName("creditCardCGPSmartphoneTPV");
            listPaymentMethods.add(paymentMethod);
            bralatoAppExists = true;
        }
        if (autonoposAppExists || Globals.dojoPaymentActive) {
            PaymentMethod paymentMethod = new PaymentMethod();
            paymentMethod.setName("Dat\u00e1fono Dojo");
            paymentMethod.setIcon("dojo_payment");
            paymentMethod.setFunctionName("creditCardDojoSmartphoneTPV");
            listPaymentMethods.add(paymentMethod);
            bralatoAppExists = true;
        }
        if (!autonoposAppExists && Functions.isPackageExisted(activity, "com.bralato.payment")) {
            PaymentMethod paymentMethod = new PaymentMethod();
            paymentMethod.setName("Dat\u00e1fono app");
            paymentMethod.setIcon("creditcard");
            paymentMethod.setFunctionName("creditCardBralatoPayment");
            listPaymentMethods.add(paymentMethod);
            bralatoAppExists = true;
        }
        // Card methods from the database are added only when the option allows them, or when no
        // terminal integration was added and this is not a Dojo build.
        if (Globals.optAllowCardPaymentWithoutPay || (!autonoposAppExists && !bralatoAppExists)) {
            try {
                Cursor cursor = DatabaseProvider.get().rawQuery("SELECT * FROM formas_de_pago WHERE tarjeta <>'0'", null);
                if (cursor != null && cursor.getCount() > 0) {
                    logD("TPV", "Cargando m\u00e9todos de pago - hay registros");
                    cursor.moveToFirst();
                    do {
                        logD("TPV", "Cargando m\u00e9todo de pago...");
                        PaymentMethod paymentMethod = new PaymentMethod();
                        paymentMethod.fillPaymentMethodData(cursor);
                        listPaymentMethods.add(paymentMethod);
                    } while (cursor.moveToNext());
                    cursor.close();
                } else {
                    logD("TPV", "Error: No se encontraron m\u00e9todos de pago");
                    // Thrown only so the catch below logs it. Any methods added above stay in the
                    // list.
                    throw new RuntimeException("M\u00e9todo de pago no encontrado");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        logD("TPV", "Total de m\u00e9todos de pago cargados: " + listPaymentMethods.size());
    }

    /**
     * Carga los datos la tabla de camareros
     *
     */
    public static void loadWaiters() {
        logD("TPV", "Carga_datos_Camarero SQLSELECT * from camareros ");
        try
        {
            Cursor cursor = DatabaseProvider.get().rawQuery("SELECT * from camareros ", null);
            // The list is cleared before rows are read, so a failed or empty query leaves it
            // empty.
            listWaiters.clear();
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                       Waiter myWaiter = new Waiter();
                       myWaiter.Rellena_Datos_Camarero(cursor);
                        listWaiters.add(myWaiter);
                    } while (cursor.moveToNext());
                }
            } else {
                logD("TPV", "Error en carga Carga_datos_Camarero");
                throw new RuntimeException("camarero no encontrado");
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        logD("TPV", "Cargando camareros Total:" + listWaiters.size());
    }
    /**
     * Carga los datos  del camareros seleccionado
     *
     */
    public static void  Cargar_Camarero_Seleccionado( int pos) {
        logD("TPV", "Cargando camareros ");
        String sSQL = "SELECT * from camareros Where id_camarero="+String.valueOf(pos);
        logD("TPV", "Carga_datos_Camarero SQL"+sSQL);
        try
        {
            Cursor cursor = DatabaseProvider.get().rawQuery(sSQL, null);
            if (cursor != null && cursor.getCount() > 0) {
                logD("TPV", "Carga_datos_Camarero-2>");
                if (cursor.getCount() > 0) {
                    logD("TPV", "Carga_datos_Camarero-3>");
                    cursor.moveToFirst();
                    do {
                        logD("TPV", "Carga_datos_Camarero-4>");
                        selectedWaiter.Rellena_Datos_Camarero(cursor);
                    } while (cursor.moveToNext());
                }
            } else {
                logD("TPV", "Error en carga Carga_datos_Camarero");
                throw new RuntimeException("camarero no encontrado");
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        logD("TPV", "Cargando camareros Total:" + listWaiters.size());
    }
    /**
     * carga la tabla de salones y sus datos
     */
    public static void Cargar_Salones() {
        logD("TPV", "Cargando salones ");
        // The cloud layout takes precedence over the legacy salones table.
        listSalons.clear();
        try {
            CloudTableLayoutManager.ensureTables(DatabaseProvider.get());
            if (CloudTableLayoutManager.hasCloudLayout(DatabaseProvider.get())) {
                listSalons.addAll(CloudTableLayoutManager.loadLoungesAsSalons(DatabaseProvider.get()));
                if (!Globals.opt_VerMesasSoloUsarMesas) {
                    Salon mySalon = new Salon();
                    mySalon.setId_salon(String.valueOf(-1));
                    mySalon.setNombre("Venta Directa");
                    listSalons.add(mySalon);
                }
                logD("TPV", "Cargando salones cloud layout Total:" + listSalons.size());
                // Returning here keeps the legacy load from running and from adding a second
                // direct-sale entry.
                return;
            }
        } catch (Exception e) {
            AppLog.d("TPV", "No se pudieron cargar salones cloud layout, usando legacy", e);
            // A partly filled cloud list is dropped before falling back to the legacy table.
            listSalons.clear();
        }
        String sSQL = "SELECT * from salones ";
        logD("TPV", "salones SQL"+sSQL);
        try
        {
            Cursor cursor = DatabaseProvider.get().rawQuery(sSQL, null);
            logD("TPV", "Total registros en salones: " + (cursor != null ? cursor.getCount() : 0));
            if (cursor != null   ) {
                logD("TPV", "salones-2>");
                if (cursor.getCount() > 0) {
                    logD("TPV", "salones-3>");
                    cursor.moveToFirst();
                    do {
                        Salon mySalon = new Salon();
                        mySalon.Rellena_Datos_Salon(cursor);                          
                        logD("TPV", "salones-4>" + mySalon.getNombre());
                        listSalons.add(mySalon);
                    } while (cursor.moveToNext());
                }
            } else {
                logD("TPV", "Error en carga mis_salones");
                throw new RuntimeException("mis_salones no encontrado");
            }
            cursor.close();
        }
         catch (Exception e)
        {
            e.printStackTrace();
        }

        // Unless only tables are used, direct sale (id -1) is always appended last, after the real
        // salons.
        if (!Globals.opt_VerMesasSoloUsarMesas) {
            Salon mySalon = new Salon();
            mySalon.setId_salon(String.valueOf(-1));//Marcamos un  -1 para barras
            mySalon.setNombre("Venta Directa");//Marcamos un  -1 para barras
            listSalons.add(mySalon);
        }
        logD("TPV", "Cargando mis_salones Total:" + listSalons.size());
    }
    public static int Dime_Tarifa_Mesa(String salonmesa) {
        logD("TPV", "Dime_Tarifa_Mesa:Cargando tarifa mesa " + salonmesa);
        // A manual rate saved in preferences wins over the table-based lookup.
        int manualRate = getPersistedManualRateId();
        if (manualRate > 0) {
            logD("TPV", "Dime_Tarifa_Mesa: tarifa manual=" + manualRate);
            return manualRate;
        }
        // Rows are sorted by hastamesa and the first is taken, so the smallest limit that still
        // covers the table wins. With limits 10 (turno 2) and 50 (turno 3), table 25 gets turno 3
        // and table 5 gets turno 2. Without mode 2 the table is replaced by 0, so the row with the
        // smallest limit always wins.
        String sSQL = "SELECT * from turnosespeciales where hastamesa >= " + (AutonoposLicensePolicy.hasMode(2) ? salonmesa : "0") + " AND subtipo=0 order by hastamesa";
        int valorhallado = 1;
        logD("TPV", "\u221a SQL" + sSQL);
        Cursor cursor;
        try{
            cursor = DatabaseProvider.get().rawQuery(sSQL, null);
            // With no matching row, the first turno found in precios is used instead.
            if (cursor == null || cursor.getCount() <= 0 ) {
                logD("TPV", " No hay datpos-> busco Primera Tarifa existente.");
                sSQL = "SELECT turno from precios LIMIT 1";
                logD("TPV", "Dime_Tarifa_Mesa: SQL" + sSQL);
                cursor.close();
                cursor= DatabaseProvider.get().rawQuery(sSQL, null);
                if (cursor != null && cursor.getCount() > 0) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						logD("TPV", "Dime_Tarifa_Mesa BARRA?" + cursor.getColumnIndex("turno"));
						valorhallado =cursor.getInt(cursor.getColumnIndexOrThrow("turno"));
						logD("TPV", "Dime_Tarifa_Mesa BARRA->" + valorhallado);
					}
				} else {
					valorhallado =1;
				}
            }else{
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    valorhallado = cursor.getInt(cursor.getColumnIndexOrThrow("turno"));
                    logD("TPV", "Dime_Tarifa_Mesa: Encontrada" + valorhallado);
                }
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        // A turno of 0 is never returned; it becomes 1, which is also the value when nothing is
        // found.
        if(valorhallado==0)valorhallado=1;
        logD("TPV", "Dime_Tarifa_Mesa: salida" + valorhallado);
        return(valorhallado);
    }

    /**
     * Returns 0 when mode 2 is missing, when there is no activity or database, or when the saved
     * id is not positive. Otherwise the id is returned only if it still exists in tarifas.
     */
    private static int getPersistedManualRateId() {
        if (!AutonoposLicensePolicy.hasMode(2)) {
            return 0;
        }
        if (activity == null || DatabaseProvider.get() == null) {
            return 0;
        }
        SharedPreferences prefs = Prefs.get(activity);
        int rateId = prefs.getInt("tpv_manual_rate_id", 0);
        if (rateId <= 0) {
            return 0;
        }
        Cursor cursor = null;
        try {
            cursor = DatabaseProvider.get().rawQuery(
                "SELECT id_tarifa FROM tarifas WHERE id_tarifa=? LIMIT 1",
                new String[]{String.valueOf(rateId)});
            if (cursor != null && cursor.moveToFirst()) {
                return rateId;
            }
        } catch (Exception e) {
            // A failed query falls through to the reset below, just like a missing rate.
            logW("TPV", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // La tarifa guardada ya no existe: se olvida
        prefs.edit().putInt("tpv_manual_rate_id", 0).apply();
        return 0;
    }

    private static String getRateDisplayName(int rateId) {
        Cursor cursor = null;
        try {
            cursor = DatabaseProvider.get().rawQuery(
                "SELECT numero, nombre FROM tarifas WHERE id_tarifa=? LIMIT 1",
                new String[]{String.valueOf(rateId)});
            if (cursor != null && cursor.moveToFirst()) {
                int numero = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                String nombre = cursor.getString(cursor.getColumnIndexOrThrow("nombre"));
                if (nombre == null) nombre = "";
                nombre = nombre.trim();
                // Example: numero 3 with nombre "Terraza" gives "Tarifa 3 - Terraza". An empty
                // nombre, or nombre "tarifa 3", gives just "Tarifa 3".
                String base = "Tarifa " + numero;
                return nombre.equals("") || nombre.equalsIgnoreCase(base) ? base : base + " - " + nombre;
            }
        } catch (Exception e) {
            logW("TPV", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        // When the row is not found, the id itself is shown, not the rate number.
        return "Tarifa " + rateId;
    }

    public static void showManualRateOnStartup() {
        final int rateId = getPersistedManualRateId();
        if (rateId <= 0 || activity == null) return;
        final Activity currentActivity = activity;
        // The message is posted 1500 ms later on the main thread of the captured activity.
        new Handler(currentActivity.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The message is skipped if the activity was replaced or the saved rate changed
                // during the delay. This check also ensures activity equals currentActivity on the
                // visor line below.
                if (activity != currentActivity || getPersistedManualRateId() != rateId) return;
                String rateName = getRateDisplayName(rateId);
                String message = currentActivity.getString(R.string.tpv_rate_manual_startup, rateName);
                DialogFunctions.showToastLong(currentActivity, message);
                if (mi_visor != null) {
                    mi_visor.Cadena_Visor(activity.getString(R.string.visor_manual_rate), rateName);
                }
            }
        }, 1500);
    }

    public static int Dime_Tarifa_Numero_de_ID( int tarifa_id) {
        logD("TPV", "Dime_Tarifa_Numero_de_ID:Cargando tarifa mesa " + String.valueOf(tarifa_id));
        String sSQL = "SELECT * from tarifas where id_tarifa = " + String.valueOf(tarifa_id);
        // An id with no row in tarifas is returned as is, and a number of 0 becomes 1.
        int salida = tarifa_id;
        logD("TPV", "Dime_Tarifa_Numero_de_ID: SQL" + sSQL);
        Cursor cursor;
        try{
            cursor = DatabaseProvider.get().rawQuery(sSQL, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    salida = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                    logD("TPV", "Dime_Tarifa_Numero_de_ID: Encontrada" + salida);
                }
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        if(salida==0)salida=1;
        logD("TPV", "Dime_Tarifa_Numero_de_ID: salida" + salida);
        return(salida);
    }
    public static String Dime_Nombre_Numero_de_Mesa(String salonmesa) {
        String sSQL = "SELECT * from mesas_nombre where numero = " + salonmesa;
        // If no name is stored for this table number, the input string is returned unchanged.
        String salida = salonmesa;
        Cursor cursor ;
        try{
            cursor = DatabaseProvider.get().rawQuery(sSQL, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    salida = cursor.getString(cursor.getColumnIndexOrThrow("nombre"));
                }
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return(salida);
    }

    public static void Camarero_seleccionado(Waiter i_waiter) {
        selectedWaiter = i_waiter;
        // The state returns to Inactivo and the waiters-screen flag is cleared, so a later call
        // can open that screen again.
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        Globals.screenWaitersIsLoad=false;
        mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_visor_camarero) + selectedWaiter.getNombre(), activity.getResources().getString(R.string.tpv_visor_continue));
        // The salons screen follows waiter selection only when salons are enabled.
        if (Globals.opt_Salones_Activos == true)  showSalonsScreen();
    }

    /**
     * Without license mode 2 only the first salon with a positive id
     * (plus direct sale, id -1) is allowed.
     */
    public static boolean isSalonAllowedByLicense(String salonId) {
        // Without license mode 2, the loop below stops at the first salon in list order whose id
        // parses to a positive number, so only that one salon passes. Direct sale (-1) always
        // passes. If no salon has a positive id, the answer is false.
        if (AutonoposLicensePolicy.hasMode(2)) {
            return true;
        }
        if ("-1".equals(salonId)) {
            return true;
        }
        // An empty list is loaded here so the check works even before the salons screen has been
        // shown.
        if (listSalons.isEmpty()) {
            Cargar_Salones();
        }
        for (Salon s : listSalons) {
            if (Functions.mathIntegerFromString(s.getId_salon(), 0) > 0) {
                return s.getId_salon().equals(salonId);
            }
        }
        return false;
    }

    public static void getSalonDataFromSystem(Salon i_Salon) {
        // The license is checked before the salon request is sent, so a blocked salon is never
        // requested.
        if (!isSalonAllowedByLicense(i_Salon.getId_salon())) {
            AutonoposLicenseUi.requireMode(activity, 2);
            return;
        }
        Tpv.sendFuntionToSystem("SALON", String.valueOf(i_Salon.getId_salon()), "", false, false, 2500);
    }

  public static void Cliente_seleccionado(Customer i_customer) {

      selectedCustomer = i_customer;
      logD("TPV", "Cliente_seleccionado CLS Cliente " + selectedCustomer.getCustomerName());
      logD("TPV", "Cliente_seleccionado CLS Cliente " + selectedCustomer.getCustomerPhone());
      logD("TPV", "Cliente_seleccionado CLS Cliente " + selectedCustomer.getCustomerNifCif());
      logD("TPV", "Cliente_seleccionado CLS Cliente " + selectedCustomer.getCustomerUuid());
      // Selecting a customer also returns the state to Inactivo and clears the customer-screen
      // flag.
      Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
      Globals.screeCustomerIsLoad=false;
      mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_visor_cliente) + selectedCustomer.getCustomerName(), activity.getResources().getString(R.string.tpv_visor_continue));
  }

    //Tecla total
    public static void pulsadoTotal() {
        logD("TPV","Pulsado Total: ue= " + Globals.Ultimo_Estado);
        if (RepairModuleEntry.intercept(activity, "total")) return;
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
        // A repair payment records the card payments on its document instead of closing the sale.
        if (RepairModuleEntry.intercept(activity, "after_payment")) return true;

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

    /**
     * All state is static and shared. activity must be set before any dialog or request method runs,
     * since every path reads its resources.
     */

    private static void createCloudDocument(String typeId){
        JSONObject payload = baseCloudDocumentPayload(typeId);
        try {
            JSONObject document = new JSONObject();
            JSONObject header = new JSONObject();
            header.put("document_date", Globals.getLocalDateTime());
            // A new document is created with an empty number and warehouse 0. If building the JSON
            // fails, nothing is sent.
            header.put("document_number", "");
            header.put("warehouse_id", 0);
            header.put("agent", currentAgentJson());
            header.put("customer", currentCustomerJson());
            document.put("header", header);
            payload.put("document", document);
        } catch (JSONException e){
            e.printStackTrace();
            return;
        }
        sendCloudDocumentRequest(
                Globals.serverApiCloudDocumentCreate,
                payload,
                "cloud_document_create",
                activity.getResources().getString(R.string.cloud_document_processing));
    }

    /**
     * ShowDialog is ignored; the search dialog is always shown.
     */
    private static void pulsado_Abrir_Presupuesto(boolean ShowDialog){
        showCloudBudgetSearchDialog();
    }

    private static void pulsado_Anular_Presupuesto(){
        // The delete list includes closed budgets as well as open ones.
        requestCloudDocumentList("30", "cloud_document_list_delete", true, true, false);
    }

    private static void pulsado_Nuevo_Albaran_Compra(){
        pulsado_Nuevo_Cloud_Document("4");
    }

    private static void pulsado_Nueva_Factura_Compra(){
        pulsado_Nuevo_Cloud_Document("8");
    }

    private static void pulsado_Buscar_Albaran_Compra(){
        requestCloudDocumentList("4", "cloud_document_list_open", false, false, false);
    }

    private static void pulsado_Buscar_Factura_Compra(){
        requestCloudDocumentList("8", "cloud_document_list_open", false, false, false);
    }

    private static void pulsado_Convertir_Presupuesto_Factura(){
        if (!ensureCloudDocumentEnabled()) {
            return;
        }
        // With a budget already open, it is saved first (not closed) and the flag records that a
        // conversion should follow. Otherwise the user picks from a list of budgets, including
        // closed ones, in convert mode.
        if (currentSell != null && currentSell.isCloudBudgetDocument()) {
            pendingCloudBudgetConvertAfterSave = true;
            requestCloudDocumentSave(false);
            return;
        }
        // Convert mode lists budgets of every status.
        requestCloudDocumentList("30", "cloud_document_list_convert", false, true, true);
    }

    private static void requestCloudBudgetList(String action, boolean allowDelete, boolean includeClosed){
        requestCloudDocumentList("30", action, allowDelete, includeClosed, false);
    }

    private static void showCloudBudgetSearchDialog(){
        if (!ensureCloudDocumentEnabled()) {
            return;
        }
        // Every opening resets the filters: open budgets only, current year, all customers. A
        // customer chosen in an earlier search does not carry over.
        pendingCloudBudgetSearchMode = false;
        pendingCloudBudgetSearchClosed = false;
        pendingCloudBudgetSearchYear = Globals.getFormattedYear();
        pendingCloudBudgetSearchCustomer = null;
        pendingCloudBudgetSearchCustomerText = null;

        final View inflated = activity.getLayoutInflater().inflate(R.layout.dialog_cloud_budget_search, null);
        final CheckBox closedCheckBox = inflated.findViewById(R.id.cloudBudgetSearchClosed);
        closedCheckBox.setChecked(false);
        final Spinner yearSpinner = inflated.findViewById(R.id.cloudBudgetSearchYear);
        List<String> years = new ArrayList<>();
        int currentYear = Globals.getFormattedYear();
        // Offers the current year and the four before it, newest first. For a current year Y the
        // list is Y, Y-1, Y-2, Y-3, Y-4.
        for (int i = 0; i < 5; i++) {
            years.add(String.valueOf(currentYear - i));
        }
        ArrayAdapter<String> yearsAdapter = new ArrayAdapter<>(
                activity,
                android.R.layout.simple_spinner_item,
                years);
        yearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(yearsAdapter);
        // This must be assigned before updateCloudBudgetSearchCustomerText, which does nothing
        // while it is null.
        pendingCloudBudgetSearchCustomerText = inflated.findViewById(R.id.cloudBudgetSearchCustomerText);
        updateCloudBudgetSearchCustomerText();
        final Button customerButton = inflated.findViewById(R.id.cloudBudgetSearchCustomerButton);
        final Button discardButton = inflated.findViewById(R.id.cloudBudgetSearchCancel);
        final Button searchButton = inflated.findViewById(R.id.cloudBudgetSearchSubmit);
        applyCloudDialogStyle(
                inflated,
                R.id.cloudBudgetSearchRoot,
                R.id.cloudBudgetSearchHeader,
                new Button[]{customerButton, discardButton, searchButton},
                new int[]{R.drawable.cliente, R.drawable.cancelar, R.drawable.buscar});
        customerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCloudBudgetCustomerSearchDialog();
            }
        });

        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                .setView(inflated)
                .create();
        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox and spinner are read before dismissing.
                // requestCloudBudgetSearchList reads these fields rather than the views, so they
                // must be set before it runs.
                pendingCloudBudgetSearchClosed = closedCheckBox.isChecked();
                // The current year is passed as the fallback if the selected item does not parse.
                pendingCloudBudgetSearchYear = parseIntSafe(String.valueOf(yearSpinner.getSelectedItem()), Globals.getFormattedYear());
                dialog.dismiss();
                requestCloudBudgetSearchList();
            }
        });
        registerCloudDialogForTest("cloud_budget_search", dialog, searchButton, discardButton);
        DialogFunctions.showStyledDialog(dialog);
    }

    private static void showCloudBudgetCustomerSearchDialog(){
        final View inflated = activity.getLayoutInflater().inflate(R.layout.dialog_cloud_budget_customer_search, null);
        final EditText customerText = inflated.findViewById(R.id.cloudBudgetCustomerSearchInput);
        // Prefills the chosen customer's name and selects it all on focus, so typing replaces it.
        if (pendingCloudBudgetSearchCustomer != null) {
            customerText.setText(pendingCloudBudgetSearchCustomer.getCustomerName());
            customerText.setSelectAllOnFocus(true);
        }
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                .setView(inflated)
                .create();
        final Button searchCustomerButton = inflated.findViewById(R.id.cloudBudgetCustomerSearchSubmit);
        final Button clearCustomerButton = inflated.findViewById(R.id.cloudBudgetCustomerSearchClear);
        final Button cancelCustomerButton = inflated.findViewById(R.id.cloudBudgetCustomerSearchCancel);
        applyCloudDialogStyle(
                inflated,
                R.id.cloudBudgetCustomerSearchRoot,
                R.id.cloudBudgetCustomerSearchHeader,
                new Button[]{clearCustomerButton, cancelCustomerButton, searchCustomerButton},
                new int[]{R.drawable.borrador, R.drawable.cancelar, R.drawable.buscar});
        searchCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is delivered to delegate under the "cloud_budget_filter_customers"
                // action.
                dialog.dismiss();
                requestCloudBudgetFilterCustomers(customerText.getText().toString());
            }
        });
        clearCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the customer returns the search to all customers and refreshes the
                // label at once.
                pendingCloudBudgetSearchCustomer = null;
                updateCloudBudgetSearchCustomerText();
                dialog.dismiss();
            }
        });
        cancelCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        registerCloudDialogForTest("cloud_budget_customer_search", dialog, searchCustomerButton, cancelCustomerButton);
        DialogFunctions.showStyledDialog(dialog);
    }

    private static void requestCloudBudgetFilterCustomers(String term){
        logD("TPV", "CLOUD_DOC:budget_filter_customer_search txt=" + term);
        JSONObject data = new JSONObject();
        try {
            data.put("funcion", "get_customers");
            // A null term is sent as an empty string.
            data.put("txt_buscar", term == null ? "" : term);
            GlobalProcess.sendAsyncUrlDataToSystem(
                    activity,
                    delegate,
                    Globals.serverUrl + Globals.serverApiSearchCustomers,
                    data,
                    "cloud_budget_filter_customers",
                    activity.getResources().getString(R.string.findCustomersDataFromServer),
                    true,
                    true,
                    10);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void processCloudBudgetFilterCustomersResponse(String response){
        final List<Customer> customers = new ArrayList<>();
        try {
            // Only this constructor can throw here, because the opt calls do not. A malformed
            // response therefore gives an empty list and the "no customers" dialog, not the error
            // dialog.
            JSONObject json = new JSONObject(response);
            JSONArray customersJson = json.optJSONArray("customers");
            // Accepts the customers array at the top level, or nested under a "data" object when
            // the top level has none.
            if (customersJson == null && json.opt("data") instanceof JSONObject) {
                customersJson = ((JSONObject) json.opt("data")).optJSONArray("customers");
            }
            if (customersJson != null) {
                for (int i = 0; i < customersJson.length(); i++) {
                    JSONObject customerJson = customersJson.optJSONObject(i);
                    // Entries that are not JSON objects are skipped rather than failing the whole
                    // list.
                    if (customerJson == null) {
                        continue;
                    }
                    Customer customer = new Customer();
                    customer.fillCustomerData(customerJson);
                    customers.add(customer);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no customers, an information dialog is shown and the current filter is left
        // unchanged.
        if (customers.size() == 0) {
            DialogFunctions.InfoDialog(
                    activity,
                    activity.getResources().getString(R.string.cloud_budget_search_customer_title),
                    activity.getResources().getString(R.string.cloud_budget_search_customer_empty));
            return;
        }

        CharSequence[] options = new CharSequence[customers.size()];
        for (int i = 0; i < customers.size(); i++) {
            options[i] = buildCloudBudgetCustomerLabel(customers.get(i));
        }
        DialogFunctions.showOptionListDialog(
                activity,
                activity.getResources().getString(R.string.cloud_budget_search_customer_title),
                options,
                new DialogFunctions.OptionSelectedCallback() {
                    @Override
                    public void onSelected(int index) {
                        // The captured list gives the chosen customer. The label is refreshed if
                        // the search dialog's text view is still held.
                        pendingCloudBudgetSearchCustomer = customers.get(index);
                        updateCloudBudgetSearchCustomerText();
                    }
                });
    }

    public static void processCloudBudgetFilterCustomersError(String errorOut){
        logE("TPV", "CLOUD_DOC:budget_filter_customer_error output=" + errorOut);
        DialogFunctions.InfoDialog(
                activity,
                activity.getResources().getString(R.string.cloud_budget_search_customer_title),
                activity.getResources().getString(R.string.cloud_document_error));
    }

    /**
     * Builds "name - NIF", or just the name when the NIF is null or blank.
     */
    private static String buildCloudBudgetCustomerLabel(Customer customer){
        String name = customer == null ? "" : customer.getCustomerName();
        String nif = customer == null ? "" : customer.getCustomerNifCif();
        if (nif == null || nif.trim().equals("")) {
            return name;
        }
        return name + " - " + nif;
    }

    private static void updateCloudBudgetSearchCustomerText(){
        // Null when no search dialog has been opened since the filters were reset.
        if (pendingCloudBudgetSearchCustomerText == null) {
            return;
        }
        if (pendingCloudBudgetSearchCustomer == null) {
            pendingCloudBudgetSearchCustomerText.setText(activity.getResources().getString(R.string.cloud_budget_search_customer_all));
            return;
        }
        pendingCloudBudgetSearchCustomerText.setText(
                activity.getResources().getString(
                        R.string.cloud_budget_search_customer_value,
                        pendingCloudBudgetSearchCustomer.getCustomerName()));
    }

    private static void requestCloudBudgetSearchList(){
        // Marks the pending list as a filtered budget search. It is cleared here only when
        // building the payload fails.
        pendingCloudBudgetSearchMode = true;
        pendingCloudDocumentListTypeId = "30";
        JSONObject data = baseCloudDocumentPayload("30");
        try {
            // Unlike requestCloudDocumentList, this never sends "all". A checked box lists only
            // closed budgets; an unchecked one lists only open ones.
            String status = pendingCloudBudgetSearchClosed ? "closed" : "open";
            data.put("status_open", status);
            data.put("filter", "");
            data.put("delete_mode", 0);
            data.put("convert_mode", 0);
            // The same year is sent under three keys.
            data.put("year", pendingCloudBudgetSearchYear);
            data.put("document_year", pendingCloudBudgetSearchYear);
            data.put("doc_year", pendingCloudBudgetSearchYear);
            // Customer fields are sent only when a customer was chosen. Without them the search
            // covers all customers.
            if (pendingCloudBudgetSearchCustomer != null) {
                data.put("customer_id", pendingCloudBudgetSearchCustomer.getCustomerId());
                data.put("customer_uuid", pendingCloudBudgetSearchCustomer.getCustomerUuid());
                data.put("customer_name", pendingCloudBudgetSearchCustomer.getCustomerName());
            }
            logD("TPV", "CLOUD_DOC:budget_search_request status=" + status
                    + " year=" + pendingCloudBudgetSearchYear
                    + " customer=" + (pendingCloudBudgetSearchCustomer != null ? pendingCloudBudgetSearchCustomer.getCustomerName() : "")
                    + " payload=" + data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            pendingCloudBudgetSearchMode = false;
            return;
        }
        sendCloudDocumentRequest(Globals.serverApiCloudDocumentGetDocuments, data,
                "cloud_document_list_all",
                activity.getResources().getString(R.string.cloud_document_processing));
    }

    private static void requestCloudDocumentList(String typeId, String action, boolean allowDelete, boolean includeClosed, boolean convertMode){
        // Stored before sending so that a later load from this list uses the same type.
        pendingCloudDocumentListTypeId = typeId;
        JSONObject data = baseCloudDocumentPayload(typeId);
        try {
            // includeClosed asks for both open and closed documents. Otherwise only open ones are
            // listed.
            data.put("status_open", includeClosed ? "all" : "open");
            data.put("filter", "");
            data.put("delete_mode", allowDelete ? 1 : 0);
            data.put("convert_mode", convertMode ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        sendCloudDocumentRequest(Globals.serverApiCloudDocumentGetDocuments, data,
                action,
                activity.getResources().getString(R.string.cloud_document_processing));
    }

    private static void requestCloudBudgetLoad(int cloudBudgetId, String ticketguid){
        requestCloudDocumentLoad(pendingCloudDocumentListTypeId, cloudBudgetId, ticketguid);
    }

    private static void requestCloudDocumentLoad(String typeId, int documentId, String ticketguid){
        JSONObject data = baseCloudDocumentPayload(typeId);
        try {
            // Loads with status "all" so that a closed document can be opened too.
            data.put("status_open", "all");
            data.put("document_id", documentId);
            // A null ticketguid is sent as an empty string.
            data.put("ticketguid", ticketguid == null ? "" : ticketguid);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        sendCloudDocumentRequest(Globals.serverApiCloudDocumentGet, data,
                "cloud_document_load",
                activity.getResources().getString(R.string.cloud_document_processing));
    }

    private static void requestCloudBudgetDelete(int cloudBudgetId, String ticketguid){
        requestCloudDocumentDelete("30", cloudBudgetId, ticketguid);
    }

    private static void requestCloudDocumentDelete(String typeId, int documentId, String ticketguid){
        JSONObject data = baseCloudDocumentPayload(typeId);
        try {
            data.put("document_id", documentId);
            data.put("ticketguid", ticketguid == null ? "" : ticketguid);
            // Deletion is always sent as confirmed.
            data.put("confirm_delete", 1);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        sendCloudDocumentRequest(Globals.serverApiCloudDocumentDelete, data,
                "cloud_document_delete",
                activity.getResources().getString(R.string.cloud_document_processing));
    }

    private static void requestCloudDocumentDuplicate(String typeId, int documentId, String ticketguid){
        JSONObject data = baseCloudDocumentPayload(typeId);
        try {
            data.put("document_id", documentId);
            data.put("ticketguid", ticketguid == null ? "" : ticketguid);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        sendCloudDocumentRequest(Globals.serverApiCloudDocumentDuplicate, data,
                "cloud_document_duplicate",
                activity.getResources().getString(R.string.cloud_document_processing));
    }

    /**
     * Copies a budget to target type "1" with convert_to_sale set.
     */
    private static void requestCloudBudgetDuplicate(int cloudBudgetId, String ticketguid){
        JSONObject data = baseCloudBudgetPayload();
        try {
            data.put("document_id", cloudBudgetId);
            data.put("ticketguid", ticketguid == null ? "" : ticketguid);
            data.put("target_type_id", "1");
            data.put("convert_to_sale", 1);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        sendCloudDocumentRequest(Globals.serverApiCloudDocumentDuplicate, data,
                "cloud_document_duplicate_to_sale",
                activity.getResources().getString(R.string.cloud_document_processing));
    }

    private static void requestCloudBudgetSave(boolean closeDocument){
        requestCloudDocumentSave(closeDocument);
    }

    private static void requestCloudDocumentSave(boolean closeDocument){
        JSONObject data = buildCloudDocumentSavePayload(closeDocument);
        // A null payload means building the JSON failed, so no request is sent.
        if (data == null){
            return;
        }
        sendCloudDocumentRequest(Globals.serverApiCloudDocumentSave, data,
                closeDocument ? "cloud_document_save_close" : "cloud_document_save",
                activity.getResources().getString(R.string.cloud_document_processing));
    }

    private static JSONObject buildCloudBudgetSavePayload(boolean closeDocument){
        return buildCloudDocumentSavePayload(closeDocument);
    }

    private static JSONObject buildCloudDocumentSavePayload(boolean closeDocument){
        // currentSell must be set. Its type id also decides the payload type for the save.
        JSONObject data = baseCloudDocumentPayload(String.valueOf(currentSell.getCloudDocumentTypeId()));
        try {
            data.put("localDateTime", Globals.getLocalDateTime());
            data.put("utcDateTime", Globals.getUtcDateTime());
            data.put("document_manual_mode", "0");
            data.put("document_date", currentSell.getCloudDocumentDate());
            data.put("document_number_txt", currentSell.getCloudDocumentNumber());
            JSONObject document = new JSONObject();
            document.put("document_id", currentSell.getCloudDocumentId());
            document.put("ticketguid", currentSell.getCloudDocumentTicketguid());
            // close_document and status_open are always opposites: closing sends 1 and 0, keeping
            // open sends 0 and 1.
            document.put("close_document", closeDocument ? 1 : 0);
            document.put("status_open", closeDocument ? 0 : 1);
            // The full current line list is sent with replace_lines. Lines reported as deleted are
            // sent separately in deleted_lines.
            document.put("replace_lines", true);
            document.put("header", buildCloudDocumentHeaderJson());
            document.put("lines", buildCloudDocumentLinesJson());
            document.put("deleted_lines", buildCloudDocumentDeletedLinesJson());
            // Payments are always sent as an empty array.
            document.put("payments", new JSONArray());
            data.put("document", document);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        logD("TPV", "CLOUD_DOC:save_payload=" + data.toString());
        return data;
    }

    private static JSONObject buildCloudBudgetHeaderJson() throws JSONException {
        return buildCloudDocumentHeaderJson();
    }

    private static JSONObject buildCloudDocumentHeaderJson() throws JSONException {
        JSONObject header = new JSONObject();
        String typeId = String.valueOf(currentSell.getCloudDocumentTypeId());
        header.put("type_id", typeId);
        header.put("document_date", currentSell.getCloudDocumentDate());
        header.put("document_number", currentSell.getCloudDocumentNumber());
        header.put("document_manual_mode", "0");
        header.put("warehouse_id", 0);
        header.put("agent", currentAgentJson());
        header.put("customer", currentCustomerJson());
        JSONObject table = new JSONObject();
        table.put("number", "");
        table.put("subtype", cloudDocumentSubtypeForType(typeId));
        // The table block is always inactive, with an empty number.
        table.put("active", "0");
        header.put("table", table);
        return header;
    }

    private static JSONArray buildCloudBudgetLinesJson(){
        return buildCloudDocumentLinesJson();
    }

    private static JSONArray buildCloudDocumentLinesJson(){
        JSONArray lines = new JSONArray();
        // The equivalence-surcharge flag is taken once, from the selected customer, and applied to
        // every line. It is false when no customer is selected.
        boolean customerHasRecEq = selectedCustomer != null && selectedCustomer.getCustomerRecEq();
        for (int i = 0; i < currentSell.mis_Articulos.size(); i++) {
            JSONObject line = currentSell.mis_Articulos.get(i).getJsonCloudDocumentLine(customerHasRecEq);
            // Items that return null produce no line. The same list is scanned again for deleted
            // lines, and only items returning non-null there are included.
            if (line != null) {
                lines.put(line);
            }
        }
        return lines;
    }

    private static JSONArray buildCloudBudgetDeletedLinesJson(){
        return buildCloudDocumentDeletedLinesJson();
    }

    private static JSONArray buildCloudDocumentDeletedLinesJson(){
        JSONArray lines = new JSONArray();
        for (int i = 0; i < currentSell.mis_Articulos.size(); i++) {
            JSONObject line = currentSell.mis_Articulos.get(i).cloudDocumentDeletedLineJsonData();
            if (line != null) {
                lines.put(line);
            }
        }
        return lines;
    }

    private static JSONObject currentAgentJson() throws JSONException {
        JSONObject agent = new JSONObject();
        if (selectedWaiter != null) {
            agent.put("id", selectedWaiter.getId_camarero());
            agent.put("name", selectedWaiter.getNombre());
        } else {
            // Without a waiter the id is an empty string. A missing customer instead gets the
            // numeric id 0.
            agent.put("id", "");
            agent.put("name", "");
        }
        return agent;
    }

    private static JSONObject currentCustomerJson() throws JSONException {
        JSONObject customer = new JSONObject();
        if (selectedCustomer != null) {
            customer.put("id", selectedCustomer.getCustomerId());
            customer.put("name", selectedCustomer.getCustomerName());
            customer.put("nif", selectedCustomer.getCustomerNifCif());
            customer.put("receq", selectedCustomer.getCustomerRecEq());
        } else {
            // Placeholder customer when none is selected: id 0, empty name and NIF, no surcharge.
            customer.put("id", 0);
            customer.put("name", "");
            customer.put("nif", "");
            customer.put("receq", false);
        }
        return customer;
    }

	/**
	 * Unknown type ids fall back to the generic document title.
	 */
	private static String cloudDocumentTitle(String documentTypeId) {
		if ("4".equals(documentTypeId)) {
			return activity.getResources().getString(R.string.cloud_document_purchase_delivery_title);
		}
		if ("8".equals(documentTypeId)) {
			return activity.getResources().getString(R.string.cloud_document_purchase_invoice_title);
		}
		if ("30".equals(documentTypeId)) {
			return activity.getResources().getString(R.string.cloud_document_budget_title);
		}
		return activity.getResources().getString(R.string.cloud_document_title);
	}

	/**
	 * The int overload goes through String.valueOf, so 30 and "30" give the same title.
	 */
	private static String cloudDocumentTitle(int documentType) {
		return cloudDocumentTitle(String.valueOf(documentType));
	}

	/**
	 * Types 4 and 8 share subtype "3", type 30 maps to "8", and any other id gives "0".
	 */
	private static String cloudDocumentSubtypeForType(String documentTypeId) {
		if ("4".equals(documentTypeId) ||
				"8".equals(documentTypeId)) {
			return "3";
		}
		if ("30".equals(documentTypeId)) {
			return "8";
		}
		return "0";
	}

	private static void showCloudBudgetSaveOptionsFromTotal() {
		logD("TPV", "CLOUD_DOC:budget_total_options documentId=" + currentSell.getCloudDocumentId()
				+ " ticketguid=" + currentSell.getCloudDocumentTicketguid()
				+ " total=" + currentSell.getSellTotal(true));
		CharSequence[] options = new CharSequence[]{
				activity.getResources().getString(R.string.cloud_budget_close_document),
				activity.getResources().getString(R.string.cloud_budget_leave_open)
		};
		DialogFunctions.showOptionListDialog(activity,
				activity.getResources().getString(R.string.cloud_budget_title),
				options,
				new DialogFunctions.OptionSelectedCallback() {
					@Override
					public void onSelected(int option) {
						saveCloudBudgetFromTotal(option == 0);
					}
				});
	}

	/**
	 * Option 0 in the dialog closes the document. Either way the save is followed by a print and a
	 * reset, and never by a convert.
	 */
	private static void saveCloudBudgetFromTotal(boolean closeDocument) {
		logD("TPV", "CLOUD_DOC:budget_total_save close=" + closeDocument
				+ " documentId=" + currentSell.getCloudDocumentId()
				+ " ticketguid=" + currentSell.getCloudDocumentTicketguid());
		pendingCloudDocumentPrintAfterSave = true;
		pendingCloudDocumentResetAfterSave = true;
		pendingCloudBudgetConvertAfterSave = false;
		requestCloudDocumentSave(closeDocument);
	}

	/**
	 * The escape path saves without closing the document and without printing, then resets. It
	 * stops if the cloud document feature is not enabled.
	 */
	private static void saveCloudDocumentAndResetFromEscape() {
		if (!ensureCloudDocumentEnabled()) return;
		pendingCloudDocumentResetAfterSave = true;
		pendingCloudBudgetConvertAfterSave = false;
		pendingCloudDocumentPrintAfterSave = false;
		requestCloudDocumentSave(false);
	}

	/**
	 * Returns the terminal to its initial idle state after a server save: it empties the sell,
	 * clears the selection, refreshes the grid and the visor, and shows the starting buttons.
	 */
	private static void resetCurrentCloudDocumentAfterServerSave() {
		if (currentSell != null) {
			currentSell.initializeSell();
		}
		selectedSellItem = null;
		sellGrid.Mostrar_adaptador_items_Venta();
		mi_visor.Cadena_Visor(activity.getResources().getString(R.string.cloud_document_saved),
				activity.getResources().getString(R.string.tpv_visor_iniciar_venta));
		mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
		mi_visor.pulsado_numero("");
		Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
		botonera_Mostrar_Botonera_Inicial_de_Trabajo();
	}

	public static void processCloudDocumentCreateResponse(String responseBody) {
		JSONObject data = extractCloudDocumentData(responseBody);
		// A response with no document data goes to the error handler, tagged as a create failure.
		if (data == null) {
			processCloudDocumentError("cloud_document_create", responseBody);
			return;
		}
		applyCloudDocument(data);
	}

	public static void processCloudBudgetCreateResponse(String responseBody) {
		processCloudDocumentCreateResponse(responseBody);
	}

	public static void processCloudBudgetListResponse(String responseBody, boolean deleteAfterLoad) {
		processCloudDocumentListResponse(responseBody, deleteAfterLoad, false);
	}

	/**
	 * The two-argument overload is the same call with convertAfterLoad false.
	 */
	public static void processCloudBudgetListResponse(String responseBody, boolean deleteAfterLoad, boolean convertAfterLoad) {
		processCloudDocumentListResponse(responseBody, deleteAfterLoad, convertAfterLoad);
	}

	public static void processCloudDocumentListResponse(String responseBody, boolean deleteAfterLoad, boolean convertAfterLoad) {
		JSONArray rows = extractCloudDocumentRows(responseBody);
		// Search filtering applies only in search mode, and never when the list was requested for
		// delete or convert.
		boolean useSearchFilters = pendingCloudBudgetSearchMode && !deleteAfterLoad && !convertAfterLoad;
		if (rows != null && useSearchFilters) {
			rows = applyCloudBudgetSearchFilters(rows);
		}
		// A null or empty result, including one emptied by the filters, shows an info dialog and
		// ends search mode.
		if (rows == null || rows.length() == 0) {
			pendingCloudBudgetSearchMode = false;
			DialogFunctions.InfoDialog(activity, cloudDocumentTitle(pendingCloudDocumentListTypeId),
					activity.getResources().getString(R.string.cloud_document_empty));
			return;
		}
		CharSequence[] options = new CharSequence[rows.length()];
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			// A row that is not an object still gets an empty label, so option positions stay
			// aligned with rows and a click maps to the same row.
			options[i] = row == null ? "" : cloudBudgetRowLabel(row);
		}
		// In search mode the user must pick a row and confirm. Search mode is cleared once this
		// dialog is shown, so the next list response uses the plain tap-to-open list.
		if (useSearchFilters) {
			showCloudDocumentSelectableList(rows, options, deleteAfterLoad, convertAfterLoad);
			pendingCloudBudgetSearchMode = false;
			return;
		}
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_cloud_document_list, null);
		TextView title = (TextView) view.findViewById(R.id.cloudDocumentListTitle);
		title.setText(activity.getString(R.string.cloud_document_select_format,
				activity.getString(R.string.cloud_document_select_title),
				cloudDocumentTitle(pendingCloudDocumentListTypeId)));
		ListView list = (ListView) view.findViewById(R.id.cloudDocumentListView);
		list.setAdapter(cloudDocumentRowAdapter(options, false));
		list.setChoiceMode(ListView.CHOICE_MODE_NONE);
		Button selectButton = (Button) view.findViewById(R.id.cloudDocumentListSelect);
		// The select button is hidden before applyCloudDialogStyle runs, because that method
		// checks its visibility to decide whether the cancel button's right margin is removed.
		selectButton.setVisibility(View.GONE);
		Button cancelButton = (Button) view.findViewById(R.id.cloudDocumentListCancel);
		applyCloudDialogStyle(view, R.id.cloudDocumentListRoot, R.id.cloudDocumentListHeader,
				new Button[]{cancelButton, selectButton},
				new int[]{R.drawable.cancelar, R.drawable.ok});

		final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle).setView(view).create();
		// rows is reassigned above, so a final copy is needed for the click listener.
		final JSONArray finalRows = rows;
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View viewItem, int position, long id) {
				JSONObject row = finalRows.optJSONObject(position);
				// The dialog is closed before the row is handled. The selectable list does the
				// reverse.
				dialog.dismiss();
				handleCloudDocumentRow(row, deleteAfterLoad, convertAfterLoad);
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The plain list has no select button to register, so null is passed.
		registerCloudDialogForTest("cloud_document_list", dialog, null, cancelButton);
		DialogFunctions.showStyledDialog(dialog);
	}

	private static void showCloudDocumentSelectableList(final JSONArray rows, CharSequence[] options,
	                                                    final boolean deleteAfterLoad,
	                                                    final boolean convertAfterLoad) {
		// A one-element array lets the click listener store the choice; -1 means nothing picked
		// yet.
		final int[] selected = new int[]{-1};
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_cloud_document_list, null);
		TextView title = (TextView) view.findViewById(R.id.cloudDocumentListTitle);
		title.setText(activity.getResources().getString(R.string.cloud_budget_search_title));
		ListView list = (ListView) view.findViewById(R.id.cloudDocumentListView);
		list.setAdapter(cloudDocumentRowAdapter(options, true));
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		Button cancelButton = (Button) view.findViewById(R.id.cloudDocumentListCancel);
		Button selectButton = (Button) view.findViewById(R.id.cloudDocumentListSelect);
		applyCloudDialogStyle(view, R.id.cloudDocumentListRoot, R.id.cloudDocumentListHeader,
				new Button[]{cancelButton, selectButton},
				new int[]{R.drawable.cancelar, R.drawable.ok});

		final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle).setView(view).create();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View viewItem, int position, long id) {
				selected[0] = position;
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int selectedPosition = selected[0];
				// Confirming with no row chosen only shows a toast and keeps the dialog open.
				if (selectedPosition < 0) {
					DialogFunctions.showToast(activity, activity.getResources().getString(R.string.cloud_budget_select_required));
					return;
				}
				JSONObject row = rows.optJSONObject(selectedPosition);
				handleCloudDocumentRow(row, deleteAfterLoad, convertAfterLoad);
				dialog.dismiss();
			}
		});
		registerCloudDialogForTest("cloud_budget_list", dialog, selectButton, cancelButton);
		DialogFunctions.showStyledDialog(dialog);
	}

	private static ArrayAdapter<CharSequence> cloudDocumentRowAdapter(CharSequence[] options, final boolean singleChoice) {
		return new ArrayAdapter<CharSequence>(activity,
				R.layout.dialog_cloud_document_list_row,
				android.R.id.text1,
				options) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				CheckedTextView checked = (CheckedTextView) view.findViewById(android.R.id.text1);
				// Without single choice the check mark is removed, so rows read as plain tappable
				// items.
				if (!singleChoice) {
					checked.setCheckMarkDrawable(null);
				}
				if (Globals.useModernButtonStyle(getContext())) {
					view.setBackgroundResource(R.drawable.modern_kitchen_item_bg);
					checked.setTextColor(getContext().getResources().getColor(R.color.autonopos_text));
				}
				return view;
			}
		};
	}

	private static void styleModernDocumentAction(Button button) {
		// Any button not matched below, such as the cancel buttons, keeps the cancel icon.
		int iconRes = R.drawable.modern_fn_cancelar;
		if (button.getId() == R.id.cloudBudgetSearchCustomerButton) {
			iconRes = R.drawable.modern_fn_cliente;
		} else if (button.getId() == R.id.cloudBudgetSearchSubmit
				|| button.getId() == R.id.cloudBudgetCustomerSearchSubmit) {
			iconRes = R.drawable.modern_fn_buscar;
		} else if (button.getId() == R.id.cloudBudgetCustomerSearchClear) {
			iconRes = R.drawable.modern_fn_borrador;
		} else if (button.getId() == R.id.cloudDocumentListSelect) {
			iconRes = R.drawable.modern_confirm_white;
		}
		button.setBackgroundResource(R.drawable.modern_rounded_nav_button_bg);
		button.setTextColor(activity.getResources().getColor(R.color.ui_navigation_text));
		button.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
				activity.getResources().getDimension(R.dimen.ui_type_action_17sp));
		ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
		layoutParams.height = activity.getResources().getDimensionPixelSize(R.dimen.ui_modal_action_height);
		button.setLayoutParams(layoutParams);
		ModalButtonAppearance.apply(button, iconRes);
	}

	private static void applyCloudDialogStyle(View root, int contentId, int headerId, Button[] buttons,
	                                          int[] iconRes) {
		// Does nothing when there is no activity or root view, since every step needs resources
		// from activity.
		if (activity == null || root == null) return;
		boolean modern = Globals.useModernButtonStyle(activity);
		View content = root.findViewById(contentId);
		if (content != null) {
			content.setBackgroundResource(modern
					? R.drawable.modern_kitchen_modal_bg
					: R.drawable.classic_dialog_panel);
		}
		// The search dialog gets its padding and outline clipping before the buttons are styled.
		// The document list gets the same treatment after the buttons, in the block further down.
		if (modern && contentId == R.id.cloudBudgetSearchRoot && content != null) {
			int modalPadding = activity.getResources().getDimensionPixelSize(R.dimen.ui_modal_content_padding);
			content.setPadding(modalPadding, modalPadding, modalPadding, modalPadding);
			content.setClipToOutline(true);
		}
		View header = root.findViewById(headerId);
		if (header != null) {
			header.setBackgroundResource(modern
					? R.drawable.modern_kitchen_header_bg
					: R.drawable.style_title_show_screen);
			if (header instanceof ViewGroup && ((ViewGroup) header).getChildCount() > 0) {
				View headerTitle = ((ViewGroup) header).getChildAt(0);
				if (headerTitle instanceof TextView) {
					((TextView) headerTitle).setTextColor(activity.getResources().getColor(R.color.ui_header_text));
				}
			}
		}
		if (buttons == null) return;
		for (int i = 0; i < buttons.length; i++) {
			// If iconRes is shorter than buttons, or null, the extra buttons get icon 0.
			int icon = iconRes != null && i < iconRes.length ? iconRes[i] : 0;
			// Only the last button in the array is styled as primary, so callers must put the
			// confirming action last.
			styleCloudDialogButton(buttons[i], icon, modern, i == buttons.length - 1);
			// In modern mode this runs after styleCloudDialogButton and overrides its background,
			// text color, text size and height, so modern buttons get the navigation look and not
			// the primary/secondary one.
			if (modern) {
				styleModernDocumentAction(buttons[i]);
			}
		}
		if (modern && contentId == R.id.cloudDocumentListRoot) {
			int modalPadding = activity.getResources().getDimensionPixelSize(R.dimen.ui_modal_content_padding);
			content.setPadding(modalPadding, modalPadding, modalPadding, modalPadding);
			content.setClipToOutline(true);
			ListView list = (ListView) root.findViewById(R.id.cloudDocumentListView);
			list.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			list.setPadding(0, 0, 0, 0);
			Button single = (Button) root.findViewById(R.id.cloudDocumentListSelect);
			// With the select button gone, the cancel button sits alone and its right margin is
			// cleared. The cast assumes the cancel button's parent is a LinearLayout.
			if (single.getVisibility() == View.GONE) {
				Button cancel = (Button) root.findViewById(R.id.cloudDocumentListCancel);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cancel.getLayoutParams();
				params.rightMargin = 0;
				cancel.setLayoutParams(params);
			}
		}
	}

	private static void styleCloudDialogButton(Button button, int iconRes, boolean modern, boolean primary) {
		if (button == null || activity == null) return;
		int resolvedIcon = modern ? modernCloudDialogIcon(iconRes, primary) : classicCloudDialogIcon(iconRes);
		// This bool resource turns off button icons everywhere, whatever the modern or classic
		// choice.
		if (!activity.getResources().getBoolean(R.bool.ui_modal_button_icons)) {
			resolvedIcon = 0;
		}
		// Existing compound drawables are cleared first, so restyling a button never leaves an old
		// icon in place.
		button.setCompoundDrawables(null, null, null, null);
		int textColor = modern
				? activity.getResources().getColor(primary
				? R.color.dialogQuestionPrimaryTextColor
				: R.color.dialogQuestionSecondaryTextColor)
				: activity.getResources().getColor(R.color.colorGlobalTitleText);
		button.setBackgroundResource(modern
				? (primary ? R.drawable.config_screen_action_primary : R.drawable.config_screen_action_secondary)
				: R.drawable.classic_bottom_action_button);
		button.setTextColor(textColor);
		button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		button.setGravity(Gravity.CENTER);
		button.setIncludeFontPadding(false);
		button.setAllCaps(false);
		button.setStateListAnimator(null);
		button.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
		// Only in portrait, and only for buttons whose direct parent is the customer-search action
		// row, the button becomes 66dp tall and allows two lines. Its icon then goes above the
		// text and not to the left.
		boolean stackedBottomAction = activity.getResources().getConfiguration().orientation ==
				android.content.res.Configuration.ORIENTATION_PORTRAIT
				&& button.getParent() instanceof View
				&& ((View) button.getParent()).getId() == R.id.cloudBudgetCustomerSearchActions;
		if (stackedBottomAction) {
			ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
			layoutParams.height = dp(66f);
			button.setLayoutParams(layoutParams);
			button.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
					activity.getResources().getDimension(R.dimen.ui_type_body_13sp));
			button.setMaxLines(2);
			button.setPadding(dp(2f), dp(4f), dp(2f), dp(3f));
		}
		if (resolvedIcon <= 0) return;
		// mutate() gives this button its own copy of the drawable, so the color filter below does
		// not tint other views that load the same resource.
		Drawable icon = activity.getResources().getDrawable(resolvedIcon).mutate();
		int iconSize = dp(24f);
		// setCompoundDrawables uses the drawable's bounds as set, so the icon must be sized here;
		// 24dp gives a square icon whatever the source size.
		icon.setBounds(0, 0, iconSize, iconSize);
		if (modern) {
			icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		if (stackedBottomAction) {
			button.setCompoundDrawables(null, icon, null, null);
			button.setCompoundDrawablePadding(dp(2f));
		} else {
			button.setCompoundDrawables(icon, null, null, null);
			button.setCompoundDrawablePadding(dp(8f));
		}
	}

	public static void showCloudBudgetSearchPreview(Activity previewActivity) {
		// The styling helpers read the static activity, so a preview fills it in only when nothing
		// has set it yet.
		if (activity == null) activity = previewActivity;
		View view = previewActivity.getLayoutInflater().inflate(R.layout.dialog_cloud_budget_search, null);
		Spinner year = (Spinner) view.findViewById(R.id.cloudBudgetSearchYear);
		ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(previewActivity,
				android.R.layout.simple_spinner_item,
				new String[]{"2026", "2025", "2024", "2023"});
		yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		year.setAdapter(yearAdapter);
		((TextView) view.findViewById(R.id.cloudBudgetSearchCustomerText))
				.setText(R.string.cloud_budget_search_customer_all);
		Button customerButton = (Button) view.findViewById(R.id.cloudBudgetSearchCustomerButton);
		Button cancelButton = (Button) view.findViewById(R.id.cloudBudgetSearchCancel);
		Button searchButton = (Button) view.findViewById(R.id.cloudBudgetSearchSubmit);
		applyCloudDialogStyle(view, R.id.cloudBudgetSearchRoot, R.id.cloudBudgetSearchHeader,
				new Button[]{customerButton, cancelButton, searchButton},
				new int[]{R.drawable.cliente, R.drawable.cancelar, R.drawable.buscar});

		final AlertDialog dialog = new AlertDialog.Builder(previewActivity, R.style.CustomDialogStyle)
				.setView(view)
				.create();
		customerButton.setOnClickListener(v -> DialogFunctions.showToast(previewActivity,
				R.string.preview_customer_selector));
		cancelButton.setOnClickListener(v -> dialog.dismiss());
		searchButton.setOnClickListener(v -> {
			dialog.dismiss();
			DialogFunctions.showToast(previewActivity, R.string.preview_cloud_not_queried);
		});
		registerCloudDialogForTest("cloud_budget_search_preview", dialog, searchButton, cancelButton);
		DialogFunctions.showStyledDialog(dialog);
	}

	public static void showCloudBudgetCustomerSearchPreview(Activity previewActivity) {
		if (activity == null) activity = previewActivity;
		View view = previewActivity.getLayoutInflater().inflate(R.layout.dialog_cloud_budget_customer_search, null);
		EditText query = (EditText) view.findViewById(R.id.cloudBudgetCustomerSearchInput);
		query.setText(R.string.preview_customer_name);
		Button clearButton = (Button) view.findViewById(R.id.cloudBudgetCustomerSearchClear);
		Button cancelButton = (Button) view.findViewById(R.id.cloudBudgetCustomerSearchCancel);
		Button searchButton = (Button) view.findViewById(R.id.cloudBudgetCustomerSearchSubmit);
		applyCloudDialogStyle(view, R.id.cloudBudgetCustomerSearchRoot, R.id.cloudBudgetCustomerSearchHeader,
				new Button[]{clearButton, cancelButton, searchButton},
				new int[]{R.drawable.borrador, R.drawable.cancelar, R.drawable.buscar});
		final AlertDialog dialog = new AlertDialog.Builder(previewActivity, R.style.CustomDialogStyle)
				.setView(view)
				.create();
		clearButton.setOnClickListener(v -> query.setText(""));
		cancelButton.setOnClickListener(v -> dialog.dismiss());
		searchButton.setOnClickListener(v -> {
			dialog.dismiss();
			DialogFunctions.showToast(previewActivity, R.string.preview_customers_not_searched);
		});
		registerCloudDialogForTest("cloud_budget_customer_preview", dialog, searchButton, cancelButton);
		DialogFunctions.showStyledDialog(dialog);
	}

	public static void showCloudDocumentListPreview(Activity previewActivity) {
		if (activity == null) activity = previewActivity;
		View view = previewActivity.getLayoutInflater().inflate(R.layout.dialog_cloud_document_list, null);
		((TextView) view.findViewById(R.id.cloudDocumentListTitle)).setText(R.string.cloud_document_select_title);
		ListView list = (ListView) view.findViewById(R.id.cloudDocumentListView);
		ArrayAdapter<CharSequence> adapter = cloudDocumentRowAdapter(new CharSequence[]{
				previewActivity.getString(R.string.preview_cloud_document_row_1),
				previewActivity.getString(R.string.preview_cloud_document_row_2),
				previewActivity.getString(R.string.preview_cloud_document_row_3)
		}, true);
		list.setAdapter(adapter);
		Button cancelButton = (Button) view.findViewById(R.id.cloudDocumentListCancel);
		Button openButton = (Button) view.findViewById(R.id.cloudDocumentListSelect);
		applyCloudDialogStyle(view, R.id.cloudDocumentListRoot, R.id.cloudDocumentListHeader,
				new Button[]{cancelButton, openButton},
				new int[]{R.drawable.cancelar, R.drawable.ok});
		final AlertDialog dialog = new AlertDialog.Builder(previewActivity, R.style.CustomDialogStyle)
				.setView(view)
				.create();
		// The first row starts checked so the preview shows the selected-row look at once.
		list.setItemChecked(0, true);
		list.setOnItemClickListener((parent, viewItem, position, id) ->
				list.setItemChecked(position, true));
		cancelButton.setOnClickListener(v -> dialog.dismiss());
		openButton.setOnClickListener(v -> {
			dialog.dismiss();
			DialogFunctions.showToast(previewActivity, R.string.preview_document_not_opened);
		});
		registerCloudDialogForTest("cloud_document_list_preview", dialog, openButton, cancelButton);
		DialogFunctions.showStyledDialog(dialog);
	}

    /**
     * Static holder of the point-of-sale state, together with the cloud document flows: list, load,
     * save, print, delete and duplicate. The pending flags link each request to the response handler
     * that runs later.
     */



    private static void registerCloudDialogForTest(final String fixtureId, AlertDialog dialog, Button secondaryButton, Button primaryButton) {
        // The registry entry lives only while the dialog is shown; dismissal clears it under the
        // same fixture id.
        TestModalRegistry.register(fixtureId, secondaryButton, null, primaryButton);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                TestModalRegistry.clear(fixtureId);
            }
        });
    }

    private static void handleCloudDocumentRow(JSONObject row, boolean deleteMode, boolean duplicateMode)
    {
        if (row == null) {
            return;
        }

        // The row's own type wins. Otherwise the pending list type is used, with 30 if that does
        // not parse.
        String typeId = String.valueOf(optJsonInt(row, "type_id", parseIntSafe(pendingCloudDocumentListTypeId, 30)));
        int documentId = row.optInt("document_id", 0);
        String ticketguid = row.optString("ticketguid", "");

        // Delete takes precedence over duplicate when both modes are set. Both skip the action
        // list for types 4 and 8.
        if (deleteMode) {
            confirmCloudBudgetDelete(documentId, ticketguid, cloudBudgetRowLabel(row));
            return;
        }

        if (duplicateMode) {
            requestCloudBudgetDuplicate(documentId, ticketguid);
            return;
        }

        // Document types 4 and 8 offer a list of actions; the rest load directly
        if (!"4".equals(typeId) && !"8".equals(typeId)) {
            requestCloudDocumentLoad(typeId, documentId, ticketguid);
            return;
        }

        showCloudPurchaseDocumentRowActions(typeId, documentId, ticketguid, cloudBudgetRowLabel(row));
    }

    public static void processCloudBudgetLoadResponse(String jsonResponse)
    {
        processCloudDocumentLoadResponse(jsonResponse);
    }

    public static void processCloudDocumentLoadResponse(String jsonResponse)
    {
        JSONObject document = extractCloudDocumentData(jsonResponse);

        if (document == null) {
            processCloudDocumentError("cloud_document_load", jsonResponse);
            return;
        }

        applyCloudDocument(document);
    }

    public static void processCloudBudgetSaveResponse(String jsonResponse, boolean closeAfterSave)
    {
        processCloudDocumentSaveResponse(jsonResponse, closeAfterSave);
    }

    public static void processCloudDocumentSaveResponse(String jsonResponse, boolean closeAfterSave)
    {
        logD("TPV", "CLOUD_DOC:save_response close=" + closeAfterSave + " output=" + jsonResponse);
        JSONObject document = extractCloudDocumentData(jsonResponse);

        if (document != null) {
            applyCloudDocument(document);
        } else {
            logW("TPV", "CLOUD_DOC:save_response_without_data close=" + closeAfterSave);
        }

        // A pending convert wins over print and reset: all three flags are cleared and the save is
        // followed only by the duplicate request, so no print screen, reset or saved dialog
        // appears.
        if (pendingCloudBudgetConvertAfterSave &&
            Tpv.currentSell != null &&
            Tpv.currentSell.isCloudBudgetDocument()) {
            pendingCloudBudgetConvertAfterSave = false;
            pendingCloudDocumentPrintAfterSave = false;
            pendingCloudDocumentResetAfterSave = false;
            requestCloudBudgetDuplicate(
                Tpv.currentSell.getCloudDocumentId(),
                Tpv.currentSell.getCloudDocumentTicketguid());
            return;
        }

        // Print runs before the reset check, so a save carrying both flags prints first and then
        // resets. The document may be null here; the print path falls back to the current sell.
        if (pendingCloudDocumentPrintAfterSave) {
            pendingCloudDocumentPrintAfterSave = false;
            showCloudDocumentPrintScreen(document, closeAfterSave);
        }

        if (pendingCloudDocumentResetAfterSave) {
            pendingCloudDocumentResetAfterSave = false;
            resetCurrentCloudDocumentAfterServerSave();
            return;
        }

        // Cleared even when the current sell is not a budget, so a stale convert request never
        // carries over to a later save.
        pendingCloudBudgetConvertAfterSave = false;
        // A save that returns data and keeps the document open ends silently. A save without data
        // shows the dialog even when not closing.
        if (document != null && !closeAfterSave) {
            return;
        }

        DialogFunctions.InfoDialog(activity,
            activity.getResources().getString(R.string.cloud_document_title),
            closeAfterSave ?
                activity.getResources().getString(R.string.cloud_document_saved_closed) :
                activity.getResources().getString(R.string.cloud_document_saved));

        if (closeAfterSave && Tpv.currentSell != null) {
            Tpv.currentSell.initializeSell();
            Tpv.selectedSellItem = null;
            Tpv.sellGrid.Mostrar_adaptador_items_Venta();
            Tpv.funcion_subtotal();
        }
    }

    private static void showCloudDocumentPrintScreen(JSONObject document, boolean closeAfterSave)
    {
        String cloudTicketguid = "";
        if (document != null) {
            cloudTicketguid = document.optString("ticketguid", "");
        }

        // The ticketguid from the response comes first, then the current sell. Without either,
        // nothing is printed.
        if (cloudTicketguid == null || cloudTicketguid.trim().isEmpty()) {
            if (Tpv.currentSell != null) {
                cloudTicketguid = Tpv.currentSell.getCloudDocumentTicketguid();
            }
        }

        if (cloudTicketguid == null || cloudTicketguid.trim().isEmpty()) {
            logW("TPV",
                "CLOUD_DOC:print_screen_missing_ticketguid close=" + closeAfterSave +
                " data=" + (document == null ? "null" : document.toString()));
            return;
        }

        JSONObject simpleTicketData = buildCloudDocumentSimpleTicketData(document);
        String title = cloudDocumentTitle(
            optJsonInt(
                document,
                "type_id",
                Tpv.currentSell != null ? Tpv.currentSell.getCloudDocumentTypeId() : parseIntSafe(pendingCloudDocumentListTypeId, 30)));
        String ticketToPrint = GlobalProcess.getSimpleTicketToPrint(cloudTicketguid, simpleTicketData);

        logD("TPV",
            "CLOUD_DOC:print_screen close=" + closeAfterSave +
            " ticketguid=" + cloudTicketguid +
            " title=" + title +
            " printData=" + simpleTicketData.toString());

        GlobalProcess.sendPrintToScreen(
            activity,
            ticketToPrint,
            title,
            true,
            true,
            cloudTicketguid);
    }

    private static JSONObject buildCloudDocumentSimpleTicketData(JSONObject document)
    {
        JSONObject data = new JSONObject();

        try {
            data.put("documentName", getCloudDocumentPrintName(document));
            data.put("total", getCloudDocumentPrintTotal(document));
            data.put("localDateTime", getCloudDocumentPrintDate(document));
            data.put("veriFactuNif", Globals.veriFactuNif == null ? "" : Globals.veriFactuNif);

            // Only one name key is written: the local name when it is non-blank, otherwise the
            // plain name.
            if (Globals.veriFactuLocalName != null && !Globals.veriFactuLocalName.trim().isEmpty()) {
                data.put("veriFactuLocalName", Globals.veriFactuLocalName);
            } else if (Globals.veriFactuName != null) {
                data.put("veriFactuName", Globals.veriFactuName);
            }

            return data;
        } catch (JSONException exception) {
            logE("TPV", "CLOUD_DOC:print_data_error", exception);
            // On a JSON error the partly filled object is returned, so printing still goes ahead
            // with whatever keys were set.
            return data;
        }
    }

    private static String getCloudDocumentPrintName(JSONObject document)
    {
        String documentNumber = document == null ? "" : document.optString("document_number_txt", "");

        if (documentNumber != null && !documentNumber.trim().isEmpty()) {
            return documentNumber.trim();
        }

        if (Tpv.currentSell != null &&
            Tpv.currentSell.getCloudDocumentNumber() != null &&
            !Tpv.currentSell.getCloudDocumentNumber().trim().isEmpty()) {
            return Tpv.currentSell.getCloudDocumentNumber().trim();
        }

        // Last resort is the type title plus the id. With type 30 and id 57, that is the title for
        // 30 followed by " 57".
        int documentId = optJsonInt(document, "document_id", Tpv.currentSell != null ? Tpv.currentSell.getCloudDocumentId() : 0);

        if (documentId > 0) {
            int typeId = optJsonInt(
                document,
                "type_id",
                Tpv.currentSell != null ? Tpv.currentSell.getCloudDocumentTypeId() : 30);

            return cloudDocumentTitle(typeId) + " " + documentId;
        }

        return cloudDocumentTitle(
            optJsonInt(
                document,
                "type_id",
                Tpv.currentSell != null ? Tpv.currentSell.getCloudDocumentTypeId() : 30));
    }

    private static String getCloudDocumentPrintTotal(JSONObject document)
    {
        double total = optJsonDouble(document, "total", Tpv.currentSell == null ? 0.0 : Tpv.currentSell.getSellTotal(true));
        return Money.formatForScreenWithSymbol(total);
    }

    private static String getCloudDocumentPrintDate(JSONObject document)
    {
        if (document != null) {
            // optString falls back only when a key is absent, so a present but empty local date
            // stops the chain and falls through to the sell's date below.
            String serverLocalDate = document.optString("document_date_local_iso", document.optString("document_date_iso", document.optString("document_date", "")));
            if (serverLocalDate != null && !serverLocalDate.trim().isEmpty()) {
                return serverLocalDate.trim();
            }
        }

        if (Tpv.currentSell != null &&
            Tpv.currentSell.getCloudDocumentDate() != null &&
            !Tpv.currentSell.getCloudDocumentDate().trim().isEmpty()) {
            return Tpv.currentSell.getCloudDocumentDate().trim();
        }

        return Globals.getLocalDateTime();
    }

    public static void processCloudBudgetDeleteResponse(String jsonResponse)
    {
        logD("TPV", "CLOUD_DOC:delete_response=" + jsonResponse);
        DialogFunctions.InfoDialog(
            activity,
            activity.getResources().getString(R.string.cloud_document_title),
            activity.getResources().getString(R.string.cloud_document_deleted));
    }

    public static void processCloudDocumentDeleteResponse(String jsonResponse)
    {
        processCloudBudgetDeleteResponse(jsonResponse);
    }

    public static void processCloudBudgetDuplicateResponse(String jsonResponse)
    {
        logD("TPV", "CLOUD_DOC:duplicate_response=" + jsonResponse);
        DialogFunctions.InfoDialog(
            activity,
            activity.getResources().getString(R.string.cloud_document_title),
            activity.getResources().getString(R.string.cloud_budget_converted));

        // The response body is only logged. The sell is reset only if it is still a budget
        // document.
        if (Tpv.currentSell != null && Tpv.currentSell.isCloudBudgetDocument()) {
            Tpv.currentSell.initializeSell();
            Tpv.selectedSellItem = null;
            Tpv.sellGrid.Mostrar_adaptador_items_Venta();
            Tpv.funcion_subtotal();
        }
    }

    public static void processCloudDocumentDuplicateResponse(String jsonResponse)
    {
        processCloudBudgetDuplicateResponse(jsonResponse);
    }

    public static void processCloudDocumentGenericDuplicateResponse(String jsonResponse)
    {
        logD("TPV", "CLOUD_DOC:generic_duplicate_response=" + jsonResponse);
        JSONObject document = extractCloudDocumentData(jsonResponse);
        if (document == null) {
            processCloudDocumentError("cloud_document_duplicate", jsonResponse);
            return;
        }

        applyCloudDocument(document);
        DialogFunctions.InfoDialog(
            activity,
            cloudDocumentTitle(optJsonInt(document, "type_id", parseIntSafe(pendingCloudDocumentListTypeId, 4))),
            activity.getResources().getString(R.string.cloud_document_duplicated));
    }

    public static void processCloudDocumentError(String process, String jsonResponse)
    {
        logE("TPV", "CLOUD_DOC:error process=" + process + " output=" + jsonResponse);
        // Substring matches on the process name; a save failure drops every pending after-save
        // action so the next save starts clean.
        if (process != null && (process.contains("cloud_document_save") || process.contains("cloud_budget_save"))) {
            pendingCloudDocumentPrintAfterSave = false;
            pendingCloudDocumentResetAfterSave = false;
            pendingCloudBudgetConvertAfterSave = false;
        }
        // A failed list leaves search mode so the next list response is not filtered.
        if (process != null && process.contains("cloud_document_list")) {
            pendingCloudBudgetSearchMode = false;
        }
        DialogFunctions.InfoDialog(
            activity,
            activity.getResources().getString(R.string.cloud_document_title),
            activity.getResources().getString(R.string.cloud_document_error));
    }

    private static void confirmCloudBudgetDelete(final int documentId, final String ticketguid, String documentName)
    {
        DialogFunctions.askQuestionWithCallback(
            activity,
            activity.getResources().getString(R.string.cloud_budget_delete_title),
            documentName,
            activity.getResources().getString(android.R.string.yes),
            activity.getResources().getString(android.R.string.no),
            new Runnable() {
                @Override
                public void run() {
                    requestCloudBudgetDelete(documentId, ticketguid);
                }
            },
            null);
    }

    private static void showCloudPurchaseDocumentRowActions(
        final String typeId,
        final int documentId,
        final String ticketguid,
        final String documentName)
    {
        CharSequence[] options = new CharSequence[]{
            activity.getResources().getString(R.string.cloud_document_continue),
            activity.getResources().getString(R.string.cloud_document_delete),
            activity.getResources().getString(R.string.cloud_document_duplicate)
        };

        DialogFunctions.showOptionListDialog(
            activity,
            cloudDocumentTitle(typeId),
            options,
            new DialogFunctions.OptionSelectedCallback() {
                @Override
                public void onSelected(int option) {
                    // Indexes follow the order of the options array above; reordering it changes
                    // which action each entry runs.
                    if (option == 0) {
                        requestCloudDocumentLoad(typeId, documentId, ticketguid);
                    } else if (option == 1) {
                        confirmCloudDocumentDelete(typeId, documentId, ticketguid, documentName);
                    } else if (option == 2) {
                        requestCloudDocumentDuplicate(typeId, documentId, ticketguid);
                    }
                }
            });
    }

    private static void confirmCloudDocumentDelete(
        final String typeId,
        final int documentId,
        final String ticketguid,
        String documentName)
    {
        DialogFunctions.askQuestionWithCallback(
            activity,
            activity.getResources().getString(R.string.cloud_document_delete_title),
            documentName,
            activity.getResources().getString(android.R.string.yes),
            activity.getResources().getString(android.R.string.no),
            new Runnable() {
                @Override
                public void run() {
                    requestCloudDocumentDelete(typeId, documentId, ticketguid);
                }
            },
            null);
    }

    private static void applyCloudBudgetDocument(JSONObject document)
    {
        applyCloudDocument(document);
    }

    private static void applyCloudDocument(JSONObject document)
    {
        // The document must not be null; the callers check this before calling.
        logD("TPV", "CLOUD_DOC:apply data=" + document.toString());
        if (Tpv.currentSell == null) {
            Tpv.currentSell = new SellData();
        }

        // Clears the previous document before the new context is set, so lines from the earlier
        // sell never mix with the loaded ones.
        Tpv.currentSell.initializeSell();

        int typeId = optJsonInt(document, "type_id", 30);
        int documentId = optJsonInt(document, "document_id", 0);
        String cloudTicketguid = document.optString("ticketguid", "");
        boolean openStatus = optJsonBoolean(document, "status_open", true);
        String documentNumber = document.optString("document_number_txt", "");
        String documentDate = document.optString("document_date_local_iso", document.optString("document_date_iso", document.optString("document_date", "")));

        Tpv.currentSell.setCloudDocumentContext(
            typeId,
            documentId,
            cloudTicketguid,
            openStatus,
            documentNumber,
            documentDate);

        // The customer must be applied before the lines, because each line reads the selected
        // customer's rec-eq flag for its totals.
        applyCloudBudgetCustomer(document);
        applyCloudBudgetLines(document.optJSONArray("lines"));
        Tpv.currentSell.calculateSellTotal();
        Tpv.selectedSellItem = null;
        Tpv.sellGrid.Mostrar_adaptador_items_Venta();
        // The display shows the title of the document type and its number; the state is then set
        // as if subtotal had been pressed.
        Tpv.mi_visor.Cadena_Visor(cloudDocumentTitle(typeId), documentNumber);
        Globals.Ultimo_Estado = Globals.Posicion_Actual.pulsado_Subtotal;
        botonera_Mostrar_Botonera_Inicial_de_Trabajo();
    }

    private static void applyCloudBudgetCustomer(JSONObject document)
    {
        // Always replaces the selected customer, even when the response has no customer fields;
        // missing ids become 0 and missing names become empty.
        Customer customer = new Customer();
        customer.setCustomerId(optJsonInt(document, "customer_id", 0));
        customer.setCustomerUuid(document.optString("customer_uuid", ""));
        customer.setCustomerName(document.optString("customer_name", ""));
        customer.setCustomerNifCif(document.optString("customer_nif", ""));
        customer.setCustomerRecEq(optJsonBoolean(document, "customer_receq", false));
        Tpv.selectedCustomer = customer;
    }

    private static void applyCloudBudgetLines(JSONArray lines)
    {
        if (lines == null) {
            return;
        }

        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            // Entries that are not objects are skipped rather than failing the whole load.
            if (line == null) {
                continue;
            }

            SellItem item = new SellItem(DatabaseProvider.get());
            int itemId = optJsonInt(line, "item_id", 0);

            if (itemId > 0) {
                // Catalogue data is loaded first and the fields below then overwrite it, so server
                // values win wherever the line carries them. Item id 0 or less skips the catalogue
                // lookup.
                item.Carga_datos_Articulo(itemId, false);
            }

            item.setid_articulo(itemId);
            item.setPlu(line.optString("plu", line.optString("code", "")));
            item.setIdd(optJsonInt(line, "document_item_id", 0));
            item.setIdd_enlace(0);
            item.setId_TPV(Tpv.parseIntSafe(Globals.android_idtpv, 0));
            item.setNombre(line.optString("name", ""));
            // The line's own waiter id wins, then the selected waiter, then empty.
            item.setId_camarero(line.optString(
                "id_camarero",
                Tpv.selectedWaiter == null ? "" : Tpv.selectedWaiter.getId_camarero()));
            item.setRecEqActive(Tpv.selectedCustomer != null && Tpv.selectedCustomer.getCustomerRecEq());
            item.setSellIsActive(Tpv.currentSell.isUsar_sar_precio_de_venta());
            item.setTax1(optJsonDouble(line, "tax1", 0.0));
            item.setSellTax2(optJsonDouble(line, "tax2", 0.0));
            item.setIvaventaincluido(optJsonBoolean(line, "tax_included", true));
            item.setQuantity(optJsonDouble(line, "quantity", 1.0));
            item.setLineDiscount(optJsonDouble(line, "discount", 0.0));
            item.setUnitPriceWithOrWithoutTax(optJsonDouble(line, "unit_price", 0.0), true);
            item.setId_talla(optJsonInt(line, "item_size_id", 0));
            item.setId_color(optJsonInt(line, "item_color_id", 0));
            item.setModificado(false);
            // Uses the global discount of the freshly initialised sell, after all per-line fields
            // are set.
            item.CalculateItemTotal(
                Tpv.currentSell.getGlobalDiscount(),
                Tpv.selectedCustomer != null && Tpv.selectedCustomer.getCustomerRecEq());

            Tpv.currentSell.mis_Articulos.add(item);
        }
    }

    private static JSONObject extractCloudDocumentData(String jsonResponse)
    {
        try {
            JSONObject response = new JSONObject(jsonResponse);
            Object data = response.opt("data");

            // A "data" object wins. The root object is accepted only if it carries document_id or
            // ticketguid. Malformed JSON yields null.
            if (data instanceof JSONObject) {
                return (JSONObject)data;
            } else if (response.has("document_id") || response.has("ticketguid")) {
                return response;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static JSONArray extractCloudDocumentRows(String jsonResponse)
    {
        try {
            JSONObject response = new JSONObject(jsonResponse);
            Object data = response.opt("data");

            // Three response shapes are accepted: "data" as an array, "data.documents", or a root
            // "documents" array.
            if (data instanceof JSONArray) {
                return (JSONArray)data;
            } else if (data instanceof JSONObject && ((JSONObject)data).opt("documents") instanceof JSONArray) {
                return ((JSONObject)data).optJSONArray("documents");
            } else if (response.opt("documents") instanceof JSONArray) {
                return response.optJSONArray("documents");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static JSONArray applyCloudBudgetSearchFilters(JSONArray rows)
    {
        JSONArray filteredRows = new JSONArray();
        String yearFilter = pendingCloudBudgetSearchYear > 0 ? String.valueOf(pendingCloudBudgetSearchYear) : "";
        String customerFilter = pendingCloudBudgetSearchCustomer == null ? "" :
            pendingCloudBudgetSearchCustomer.getCustomerName().trim().toLowerCase(Locale.getDefault());

        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) {
                continue;
            }

            // The two checks make open and closed exclusive: closed mode lists only closed rows,
            // otherwise only open ones. A row without status counts as open.
            boolean rowOpen = optJsonBoolean(row, "status_open", true);
            if (pendingCloudBudgetSearchClosed && rowOpen) {
                continue;
            }
            if (!pendingCloudBudgetSearchClosed && !rowOpen) {
                continue;
            }

            String documentDate = row.optString("document_date", "");
            // Plain substring test on the date text, not a parsed year: with year 2023, any date
            // string containing "2023" passes.
            if (!yearFilter.equals("") && !documentDate.contains(yearFilter)) {
                continue;
            }

            if (!customerFilter.equals("")) {
                String customerName = row.optString("customer_name", "").trim().toLowerCase(Locale.getDefault());
                // Matches either way round: filter "ab" accepts row name "xaby", and filter "xaby"
                // accepts row name "ab". Once a customer filter is set, rows with no name are
                // dropped.
                if (customerName.equals("") || (!customerName.contains(customerFilter) && !customerFilter.contains(customerName))) {
                    continue;
                }
            }

            filteredRows.put(row);
        }

        logD("TPV", "CLOUD_DOC:budget_search_filter rows=" + rows.length() +
                " filtered=" + filteredRows.length() +
                " closed=" + pendingCloudBudgetSearchClosed +
                " year=" + pendingCloudBudgetSearchYear +
                " customer=" + customerFilter);
        return filteredRows;
    }

    private static String cloudBudgetRowLabel(JSONObject row)
    {
        // The label reads "customer / date / number / total". A row with no customer tries
        // provider_name, and a blank name becomes "-".
        String documentNumber = row.optString("document_number_txt", row.optString("document_number", ""));
        String documentDate = row.optString("document_date", "");
        String customerName = row.optString("customer_name", row.optString("provider_name", ""));
        if (customerName == null || customerName.trim().equals("")) {
            customerName = "-";
        }

        return customerName + " / " + documentDate + " / " + documentNumber + " / " + row.optString("total", "");
    }

    private static double optJsonDouble(JSONObject data, String field, double defaultValue)
    {
        if (data == null || !data.has(field) || data.isNull(field)) {
            return defaultValue;
        }

        Object value = data.opt(field);

        if (value instanceof Number) {
            return ((Number)value).doubleValue();
        }

        // Non-numeric values go through Money parsing, so string amounts from the server are
        // accepted.
        return Money.parseOrDefault(String.valueOf(value), defaultValue);
    }

    private static int optJsonInt(JSONObject data, String field, int defaultValue)
    {
        if (data == null || !data.has(field) || data.isNull(field)) {
            return defaultValue;
        }

        Object value = data.opt(field);

        // intValue truncates, so 12.9 becomes 12. A string "12.9" fails Integer parsing and yields
        // the default.
        if (value instanceof Number) {
            return ((Number)value).intValue();
        }

        try {
            return Integer.valueOf(String.valueOf(value));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static int parseIntSafe(String value, int defaultValue)
    {
        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
            // Null or non-numeric text gives the default; the list type id is kept as a string and
            // parsed through here.
            return defaultValue;
        }
    }

    private static boolean optJsonBoolean(JSONObject data, String field, boolean defaultValue)
    {
        if (data == null || !data.has(field) || data.isNull(field)) {
            return defaultValue;
        }

        Object value = data.opt(field);

        if (value instanceof Boolean) {
            return (Boolean)value;
        }

        String text = String.valueOf(value).trim().toLowerCase(Locale.getDefault());
        // Only these tokens count as true; any other text, such as "0", "no" or "closed", is
        // false.
        return "1".equals(text) || "true".equals(text) || "open".equals(text) || "si".equals(text) || "yes".equals(text);
    }

    private static void beginCashMovement(String functionNumber) {
        // A cash movement can only start from the idle state, with cloud v5 connected and no open
        // ticket or table sale. The checks run in that order, and each one aborts with its own
        // message.
        if (Globals.Ultimo_Estado != Globals.Posicion_Actual.Inactivo) {
            mi_visor.Cadena_Visor_Sonido(activity.getString(R.string.visor_finish),activity.getString(R.string.visor_current_operation)) ;
            return;
        }

        if (!Globals.versionCloudConnected) {
            DialogFunctions.InfoDialog(activity, activity.getString(R.string.cash_movement_title), activity.getString(R.string.cash_movement_requires_cloud_v5));
            return;
        }

        if (currentSell != null && (currentSell.mis_Articulos.size()>0 || currentSell.isVenta_mesa())) {
            mi_visor.Cadena_Visor_Sonido(activity.getString(R.string.visor_finish), activity.getString(R.string.visor_ticket));
            return;
        }

        // Clearing first makes sure no supplier or description from an earlier flow leaks into
        // this one.
        clearPendingCashMovement();
        pendingCashMovementFunction = functionNumber;
        // The uuid is made once per flow and kept on errors, so a retry from the amount prompt
        // resends the same operation_uuid. A repeat is then answered with created=false and marked
        // on the receipt.
        pendingCashMovementOperationUuid = Globals.getRandomUuid();

        // Routing: payment functions go through supplier selection first, and entry and withdrawal
        // ask for a required description. Any other number, such as 200000 or 200001, goes
        // straight to the amount prompt.
        if (isCashMovementPaymentFunction(functionNumber)) {
            openCashMovementSupplierScreen();
        } else if (isCashMovementEntryFunction(functionNumber)) {
            requestCashMovementDescription(activity.getString(R.string.cash_movement_entry_description), true);
        } else if (isCashMovementRetiredFunction(functionNumber)) {
            requestCashMovementDescription(activity.getString(R.string.cash_movement_withdrawal_description), true);
        } else {
            showCashMovementAmountPrompt(true);
        }
    }

    private static void downloadPendingCloudTables() {
        // Cloud table recovery is only requested from the local primary terminal.
        if (!TableLocalSyncManager.isLocalPrimary(activity)) {
            String title = activity.getString(R.string.tpv_funcion_bajar_mesas);
            String message = activity.getString(R.string.tpv_funcion_bajar_mesas_solo_principal);
            DialogFunctions.InfoDialog(activity, title, message);
            return;
        }

        DialogFunctions.showToast(activity, activity.getString(R.string.local_table_sync_cloud_recovery_requested));
        TableLocalSyncManager.requestCloudRecovery(activity, "function_900927");
    }

    private static void synchronizeSystemData() {
        // Same guards as a cash movement: the sync is refused during any operation or with an open
        // ticket.
        if (Globals.Ultimo_Estado != Globals.Posicion_Actual.Inactivo) {
            mi_visor.Cadena_Visor_Sonido(activity.getString(R.string.visor_finish), activity.getString(R.string.visor_current_operation));
            return;
        }

        if (currentSell != null && (currentSell.mis_Articulos.size() > 0 || currentSell.isVenta_mesa())) {
            mi_visor.Cadena_Visor_Sonido(activity.getString(R.string.visor_finish), activity.getString(R.string.visor_ticket));
            return;
        }

        Intent restartMainActivity = new Intent(activity, MainActivity.class);
        restartMainActivity.putExtra("start_manual_full_sync", true);
        // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing MainActivity and
        // hands this intent to that instance instead of creating a new one.
        restartMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(restartMainActivity);
    }
    private static void openCashMovementSupplierScreen() {
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Movimiento_Caja_Pidiendo_Proveedor;
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.Cadena_Visor(cashMovementTitle(), activity.getString(R.string.visor_select_supplier));

        Intent i = new Intent(activity, ScreenSelectCashMovementSupplier.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("functionNumber", pendingCashMovementFunction);
        activity.startActivity(i);
    }

    public static void selectCashMovementSupplier(int supplierId, int supplierCode, String supplierName) {
        // Ignores a late supplier callback when no payment flow is pending, for example after a
        // cancel.
        if (!isCashMovementPaymentFunction(pendingCashMovementFunction)) {
            return;
        }

        pendingCashMovementSupplierId = supplierId;
        pendingCashMovementSupplierCode = supplierCode;
        pendingCashMovementSupplierName = (supplierName == null) ? "" : supplierName.trim();

        // Once a supplier is chosen the description is optional. Without a supplier it becomes
        // required.
        requestCashMovementDescription(activity.getString(R.string.cash_movement_payment_description), false);
    }

    public static void continueCashMovementWithoutSupplier() {
        if (!isCashMovementPaymentFunction(pendingCashMovementFunction)) {
            return;
        }

        pendingCashMovementSupplierId = 0;
        pendingCashMovementSupplierCode = 0;
        pendingCashMovementSupplierName = "";

        requestCashMovementDescription(activity.getString(R.string.cash_movement_payment_description), true);
    }

    public static void cancelCashMovementSupplierSelection() {
        cancelCashMovementFlow();
    }

    private static void requestCashMovementDescription(String title, boolean required) {
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Movimiento_Caja_Pidiendo_Texto;
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.Cadena_Visor(cashMovementTitle(), title.toUpperCase(Locale.getDefault()));

        Intent i = new Intent(activity, ScreenGetText.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("title", title);
        i.putExtra("defaultValue", pendingCashMovementDescription);
        i.putExtra("cashMovementText", true);
        i.putExtra("required", required);
        activity.startActivity(i);
    }

    public static void processCashMovementDescription(String description) {
        // Text arriving outside the description step is a stale callback and is ignored.
        if (Globals.Ultimo_Estado != Globals.Posicion_Actual.Movimiento_Caja_Pidiendo_Texto) {
            return;
        }

        pendingCashMovementDescription = (description == null) ? "" : description.trim();
        showCashMovementAmountPrompt(true);
    }

    public static void cancelCashMovementTextEntry() {
        cancelCashMovementFlow();
    }

    private static void showCashMovementAmountPrompt(boolean resetQuestion) {
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Movimiento_Caja_Pidiendo_Importe;
        mi_visor.setCurrentVisorStringQuestion(activity.getString(R.string.visor_amount_prompt), Visor.QuestionType.DOUBLE);
        if (resetQuestion) {
            mi_visor.setCurrentVisorTextValue1("");
        }
        mi_visor.Cadena_Visor(cashMovementContextLine(), mi_visor.getCurrentVisorStringQuestion() + mi_visor.getCurrentVisorTextValue1());
        botonera_Mostrar_Botonera_Pad_Numerico(false, false, false);
    }

    private static void submitCashMovementAmount() {
        double amount = mi_visor.getVisorCurrentDoubleNumber1();
        // Zero and negative entries are rejected. The sign of a movement follows the function
        // number, never the typed amount.
        if (amount <= 0.0) {
            sonido_error();
            mi_visor.Cadena_Visor_Sonido(activity.getString(R.string.visor_amount), activity.getString(R.string.visor_incorrect));
            // false keeps the typed value on the display so the user can edit it instead of
            // retyping.
            showCashMovementAmountPrompt(false);
            return;
        }

        JSONObject data = new JSONObject();
        try {
            pendingCashMovementAmount = amount;
            data.put("schema", "virtuapos.function.v5");
            data.put("function_number", pendingCashMovementFunction);
            data.put("action", "create");
            data.put("operation_uuid", pendingCashMovementOperationUuid);
            // The amount is sent as a string, not a JSON number.
            data.put("amount", String.valueOf(amount));
            data.put("description", pendingCashMovementDescription);
            data.put("supplier_id", pendingCashMovementSupplierId);
            data.put("supplier_code", pendingCashMovementSupplierCode);
            data.put("supplier_name", pendingCashMovementSupplierName);
            if (selectedWaiter != null) {
                // A non-numeric waiter id is sent as 0. Both agent fields are left out entirely
                // when no waiter is selected.
                data.put("agent_id", Functions.mathIntegerFromString(selectedWaiter.getId_camarero(), 0));
                data.put("agent_name", selectedWaiter.getNombre());
            }

            // The state moves to Enviando before the request goes out, so nothing waiting on the
            // amount-prompt state acts on it while the send is in flight.
            Globals.Ultimo_Estado = Globals.Posicion_Actual.Movimiento_Caja_Enviando;
            mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
            mi_visor.Cadena_Visor(cashMovementTitle(), activity.getString(R.string.visor_saving));
            sendCashMovementRequest(data, "Guardando movimiento de caja");
        } catch (JSONException e) {
            processCashMovementError("No se pudo preparar el movimiento de caja.");
        }
    }

    private static void sendCashMovementRequest(JSONObject data, String waitMessage) {
        String url = GlobalProcess.processTpvFunctionUrl(pendingCashMovementFunction);
        GlobalProcess.sendAsyncUrlDataToSystem(
                activity,
                delegate,
                url,
                data,
                "cash_movement",
                waitMessage,
                Boolean.TRUE,
                Boolean.TRUE,
                0
        );
    }

    public static void processCashMovementSaved(JSONObject apiJson) {
        JSONObject movement = apiJson.optJSONObject("movement");
        if (movement == null) {
            processCashMovementError("El servidor no devolvió el movimiento guardado.");
            return;
        }

        // Ignore responses that belong to a different operation than the pending one
        String savedOperationUuid = movement.optString("operation_uuid", "");
        // An empty uuid on either side lets the response through. Only two non-empty, different
        // uuids drop it, and then the pending flow and the device state stay as they are.
        if (!savedOperationUuid.equals("") && !pendingCashMovementOperationUuid.equals("") && !pendingCashMovementOperationUuid.equals(savedOperationUuid)) {
            return;
        }

        // The receipt is built before clearPendingCashMovement because it falls back to the
        // pending supplier, description, amount and operation uuid whenever the server leaves a
        // field blank. Clearing first would print those lines empty.
        deliverCashMovementReceipt(apiJson, movement);
        clearPendingCashMovement();
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        mi_visor.setCurrentVisorTextValue1("");
        botonera_Mostrar_Botonera_Inicial_de_Trabajo();
        mi_visor.Cadena_Visor_Sonido(
                activity.getResources().getString(R.string.tpv_texto_operacion_realizada_correctamente_1),
                activity.getResources().getString(R.string.tpv_texto_operacion_realizada_correctamente_2)
        );
    }

    private static void deliverCashMovementReceipt(JSONObject apiJson, JSONObject movement) {
        // Prefers the function number returned by the server over the pending one, so title and
        // sign match what was actually saved.
        String functionNumber = cashMovementReceiptJsonValue(apiJson, "function_number", pendingCashMovementFunction);
        String title = cashMovementReceiptTitle(functionNumber);
        String printText = buildCashMovementReceipt(apiJson, movement, functionNumber, title);
        String source = cashMovementReceiptJsonValue(movement, "operation_uuid", pendingCashMovementOperationUuid);

        // Direct printing needs both printing enabled and a configured printer. Otherwise the
        // receipt is shown on screen.
        if (GlobalProcess.documentsPrintingEnabled(activity) && hasConfiguredPrinterSelected()) {
            sendSingleDocumentToConfiguredPrinter(printText);
        } else {
            GlobalProcess.sendPrintToScreen(activity, printText, title, hasConfiguredPrinterSelected(), false, source);
        }
    }

    private static String buildCashMovementReceipt(JSONObject apiJson, JSONObject movement, String functionNumber, String title) {
        StringBuilder text = new StringBuilder();

        text.append("$letragh$");
        text.append("$guarda$");
        text.append("$centrar$");
        text.append(cashMovementReceiptValue(title));
        text.append("$enter$");
        text.append("$enter$");
        text.append("$izquierda$");
        text.append("$letrag$");
        text.append("IMPORTE: ")
                .append(cashMovementReceiptValue(Money.formatForScreenWithSymbol(optJsonDouble(
                        movement,
                        "amount",
                        cashMovementReceiptPendingAmount(functionNumber)))))
                .append("$enter$");
        appendCashMovementReceiptLine(text, "FECHA", formatCashMovementReceiptDate(movement.optString("document_date", "")));
        appendCashMovementReceiptLine(text, "CAMARERO",
                cashMovementReceiptJsonValue(movement, "agent_name",
                        (selectedWaiter == null) ? "" : selectedWaiter.getNombre()));

        String terminalName = (Globals.android_ntpv == null) ? "" : Globals.android_ntpv.trim();
        String terminalId = (Globals.android_idtpv == null) ? "" : Globals.android_idtpv.trim();
        // Examples: name "" with id "3" gives "TPV 3 (3)"; "Barra" with "3" gives "Barra (3)";
        // "Barra (3)" stays unchanged. With both empty the line reads "TPV ".
        if (terminalName.equals("")) {
            terminalName = "TPV " + terminalId;
        }
        if (!terminalId.equals("") && !terminalName.contains("(" + terminalId + ")")) {
            terminalName = terminalName + " (" + terminalId + ")";
        }
        appendCashMovementReceiptLine(text, "TERMINAL", terminalName);
        appendCashMovementReceiptLine(text, "CONCEPTO",
                cashMovementReceiptJsonValue(movement, "description", pendingCashMovementDescription));
        appendCashMovementReceiptLine(text, "PROVEEDOR",
                cashMovementReceiptJsonValue(movement, "supplier_name", pendingCashMovementSupplierName));
        appendCashMovementReceiptLine(text, "ESTADO", "REGISTRADO");
        text.append("$enter$");
        text.append("$letrap$");
        appendCashMovementReceiptLine(text, "FUNCIÓN", functionNumber);
        appendCashMovementReceiptLine(text, "MOVIMIENTO", movement.optString("id", ""));
        appendCashMovementReceiptLine(text, "CIERRE", movement.optString("document_balance_id", ""));
        appendCashMovementReceiptLine(text, "REFERENCIA",
                cashMovementReceiptJsonValue(movement, "operation_uuid", pendingCashMovementOperationUuid));
        // created defaults to true, so a response without the flag prints no note.
        if (!apiJson.optBoolean("created", true)) {
            appendCashMovementReceiptLine(text, "NOTA", "OPERACIÓN YA REGISTRADA");
        }

        text.append("$enter$");
        text.append("$enter$");
        text.append("$cut$");
        return text.toString();
    }

    private static String cashMovementReceiptJsonValue(JSONObject json, String key, String fallback) {
        // Whitespace-only values count as missing. A null fallback becomes "".
        String value = (json == null) ? "" : json.optString(key, "").trim();
        if (value.equals("")) {
            return (fallback == null) ? "" : fallback;
        }
        return value;
    }

    // Cancellation functions produce a negative amount
    private static double cashMovementReceiptPendingAmount(String functionNumber) {
        if ("200001".equals(functionNumber)
                || "200101".equals(functionNumber)
                || "200111".equals(functionNumber)
                || "200201".equals(functionNumber)) {
            // Only used when the server omits "amount". For example, pending 25.0 under 200101
            // prints -25.0, and under 200100 it prints 25.0.
            return -Math.abs(pendingCashMovementAmount);
        }
        return Math.abs(pendingCashMovementAmount);
    }
    private static void appendCashMovementReceiptLine(StringBuilder text, String label, String value) {
        String cleanValue = cashMovementReceiptValue(value);
        // Lines with a blank value are omitted entirely, label included.
        if (cleanValue.equals("")) {
            return;
        }

        text.append(label)
                .append(": ")
                .append(cleanValue)
                .append("$enter$");
    }

    private static String cashMovementReceiptValue(String value) {
        if (value == null) {
            return "";
        }
        // '$' is blanked because the printer markup uses $tag$ tokens; a stray '$' in a server or
        // user value would break or inject markup. CR and LF are blanked to keep each field on one
        // line.
        return value.replace('$', ' ').replace('\r', ' ').replace('\n', ' ').trim();
    }

    private static String formatCashMovementReceiptDate(String documentDate) {
        String date = (documentDate == null) ? "" : documentDate.trim();
        // Needs at least "yyyy-MM-ddTHH:mm" (16 chars, 'T' or a space at index 10). That input
        // becomes "dd/MM/yyyy HH:mm". Seconds and any zone suffix are dropped, any other non-empty
        // text is printed as is, and only an empty value falls back to the local current time.
        if (date.length() >= 16
                && date.charAt(4) == '-'
                && date.charAt(7) == '-'
                && (date.charAt(10) == 'T' || date.charAt(10) == ' ')) {
            return date.substring(8, 10)
                    + "/"
                    + date.substring(5, 7)
                    + "/"
                    + date.substring(0, 4)
                    + " "
                    + date.substring(11, 16);
        }
        if (!date.equals("")) {
            return date;
        }

        return DateFormats.now("dd/MM/yyyy HH:mm");
    }

    /**
     * Keyed on the given number, normally the one returned by the server. cashMovementTitle maps
     * the same numbers from the pending function during entry.
     */
    private static String cashMovementReceiptTitle(String functionNumber) {
        if ("200001".equals(functionNumber)) {
            return activity.getString(R.string.cash_movement_cancel_change);
        }
        if ("200101".equals(functionNumber)) {
            return activity.getString(R.string.cash_movement_cancel_payment);
        }
        if ("200111".equals(functionNumber)) {
            return activity.getString(R.string.cash_movement_cancel_entry);
        }
        if ("200201".equals(functionNumber)) {
            return activity.getString(R.string.cash_movement_cancel_withdrawal);
        }
        if ("200000".equals(functionNumber)) {
            return activity.getString(R.string.cash_movement_change_name);
        }
        if ("200100".equals(functionNumber)) {
            return activity.getString(R.string.cash_movement_payment_name);
        }
        if ("200110".equals(functionNumber)) {
            return activity.getString(R.string.cash_movement_entry_name);
        }
        if ("200200".equals(functionNumber)) {
            return activity.getString(R.string.cash_movement_withdrawal_name);
        }
        return activity.getString(R.string.cash_movement_generic_name);
    }

    public static void processCashMovementError(String message) {
        // Pending data is kept on purpose so the user can correct the amount and resend under the
        // same operation uuid. With no flow pending only the dialog is shown.
        if (!pendingCashMovementFunction.equals("")) {
            showCashMovementAmountPrompt(false);
        }
        DialogFunctions.InfoDialog(activity, activity.getString(R.string.cash_movement_title), message);
    }

    public static void processCashMovementTransportError(String message) {
        // A null or blank transport message is replaced by the generic server error text.
        if (message == null || message.trim().equals("")) {
            message = activity.getString(R.string.cash_movement_server_error);
        }
        processCashMovementError(message);
    }

    /**
     * Resets the pending data, display and keypad and returns to the idle state. Both the supplier
     * and text screens cancel through here.
     */
    private static void cancelCashMovementFlow() {
        clearPendingCashMovement();
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        mi_visor.setCurrentVisorTextValue1("");
        botonera_Mostrar_Botonera_Inicial_de_Trabajo();
        mi_visor.Cadena_Visor(activity.getString(R.string.visor_operation_cancelled), "");
    }

    private static void clearPendingCashMovement() {
        pendingCashMovementFunction = "";
        pendingCashMovementOperationUuid = "";
        pendingCashMovementSupplierId = 0;
        pendingCashMovementSupplierCode = 0;
        pendingCashMovementSupplierName = "";
        pendingCashMovementDescription = "";
        pendingCashMovementAmount = 0.0d;
    }

    private static boolean isCashMovementState(Globals.Posicion_Actual state) {
        return state == Globals.Posicion_Actual.Movimiento_Caja_Pidiendo_Proveedor
                || state == Globals.Posicion_Actual.Movimiento_Caja_Pidiendo_Texto
                || state == Globals.Posicion_Actual.Movimiento_Caja_Pidiendo_Importe
                || state == Globals.Posicion_Actual.Movimiento_Caja_Enviando;
    }

    private static boolean isCashMovementPaymentFunction(String functionNumber) {
        return "200100".equals(functionNumber)
                || "200101".equals(functionNumber);
    }

    private static boolean isCashMovementEntryFunction(String functionNumber) {
        return "200110".equals(functionNumber)
                || "200111".equals(functionNumber);
    }

    private static boolean isCashMovementRetiredFunction(String functionNumber) {
        return "200200".equals(functionNumber)
                || "200201".equals(functionNumber);
    }

    private static String cashMovementTitle() {
        if ("200001".equals(pendingCashMovementFunction)) {
            return activity.getString(R.string.cash_movement_cancel_change);
        }
        if ("200101".equals(pendingCashMovementFunction)) {
            return activity.getString(R.string.cash_movement_cancel_payment);
        }
        if ("200111".equals(pendingCashMovementFunction)) {
            return activity.getString(R.string.cash_movement_cancel_entry);
        }
        if ("200201".equals(pendingCashMovementFunction)) {
            return activity.getString(R.string.cash_movement_cancel_withdrawal);
        }
        if ("200000".equals(pendingCashMovementFunction)) {
            return activity.getString(R.string.cash_movement_change_name);
        }
        if ("200100".equals(pendingCashMovementFunction)) {
            return activity.getString(R.string.cash_movement_payment_name);
        }
        if ("200110".equals(pendingCashMovementFunction)) {
            return activity.getString(R.string.cash_movement_entry_name);
        }
        if ("200200".equals(pendingCashMovementFunction)) {
            return activity.getString(R.string.cash_movement_withdrawal_name);
        }
        return activity.getString(R.string.cash_movement_generic_name);
    }

    /**
     * Example: "Payment" + supplier "ACME" + description "Milk" gives "Payment ACME Milk". Empty
     * parts are skipped with their space.
     */
    private static String cashMovementContextLine() {
        String context = cashMovementTitle();
        if (!pendingCashMovementSupplierName.equals("")) {
            context += " " + pendingCashMovementSupplierName;
        }
        if (!pendingCashMovementDescription.equals("")) {
            context += " " + pendingCashMovementDescription;
        }
        return context;
    }
    public static void sendFuntionToSystem(String funtionNumber, String valor1, String valor2, Boolean forceOffline, Boolean waitAsyncTask, Integer timeOut) {
        // The license check runs before anything is sent. SALON additionally needs a license that
        // allows it for valor1, otherwise mode 2 is requested.
        if (!AutonoposLicenseUi.requireFunction(activity, funtionNumber)) return;
        if ("SALON".equalsIgnoreCase(funtionNumber)
                && !isSalonAllowedByLicense(valor1)) {
            AutonoposLicenseUi.requireMode(activity, 2);
            return;
        }
        JSONObject data=new JSONObject();
        try {

            data.put("funcion", "funcion");
            data.put("funcion2", "tpv");
            data.put("numero", funtionNumber);
            data.put("valor1", valor1);
            data.put("valor2", valor2);
            logD("http","Params timeout Enviado"+timeOut);
            String url= GlobalProcess.processTpvFunctionUrl(funtionNumber);
            GlobalProcess.sendAsyncUrlDataToSystem(activity, delegate, url, data, "funcion", funtionNumber, forceOffline, waitAsyncTask, timeOut);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void  searchCustomersInServer(String textoBusquedaCliente, Integer timeOut)
    {
        logD("TPV","searchCustomersInServer:"+ textoBusquedaCliente);
        JSONObject data=new JSONObject();
        try {
            data.put("funcion", "get_customers");
            data.put("txt_buscar", textoBusquedaCliente);
            // Uses the fixed customer-search endpoint, not the per-function URL.
            GlobalProcess.sendAsyncUrlDataToSystem(activity, delegate, Globals.serverUrl + Globals.serverApiSearchCustomers, data, "get_customers", activity.getResources().getString(R.string.findCustomersDataFromServer), true, true, timeOut);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static state and actions of the sale screen. Most methods dereference activity, mi_visor and
     * currentSell without checks, so these must be set before any of them is called.
     */

    public static void saveCustomer(Customer customer) {
        logD("TPV", "saveCustomer:");
        try {
            JSONObject jsonData = customer.getJsonData();
            jsonData.put("funcion", "set_customer");
            GlobalProcess.sendAsyncUrlDataToSystem(activity, delegate,
                    Globals.serverUrl + Globals.serverApiSaveCustomer, jsonData, "set_customer",
                    activity.getResources().getString(R.string.findCustomersDataFromServer), true, true, 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the amount to the external payment app by deep link, or opens its store page when that
     * app is not installed.
     */
    public static void pulsado_pago_directo_datafono() {
        if (!AutonoposLicenseUi.requireMode(activity, 1)) {
            return;
        }
        if (!Functions.isPackageExisted(activity, "com.vivawallet.spoc.payapp")) {
            // La app de cobro no está instalada: abrir su ficha en la tienda
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=com.vivawallet.spoc.payapp"));
            // Needed because the activity is started from the application context rather than from
            // an Activity.
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.getApplicationContext().startActivity(marketIntent);
            return;
        }
        logD("TPV", "goto com.vivawallet.spoc.payapp :");
        // Importe en céntimos: lo tecleado en el visor o, si está vacío, lo pendiente de la venta
        double amountCents = (mi_visor.getCurrentVisorTextValue1().equals("") ? currentSell.getTotal_Pendiente()
                : mi_visor.getVisorCurrentDoubleNumber1()) * 100.0;
        // With isfeeporcien at 0.01, 1250 cents gives a fee of 12.5, sent as 12. With 300 cents
        // the fee is 3, which is raised to 5.
        double fee = Globals.isfeeporcien * amountCents;
        // Comisión mínima de 5 céntimos
        double feeCents = fee < 5.0 ? 5.0 : fee;
        // The cast truncates toward zero, so fractions of a cent are dropped: 1250.7 becomes
        // "1250".
        String amount = String.valueOf((int) amountCents);
        String isvAmount = String.valueOf((int) feeCents);
        String paymentUrl = "vivapayclient://pay/v1?merchantKey=YOUR_MERCHANT_KEY&appId=YOUR_APP_ID&action=sale&amount="
                + amount
                + "&tipAmount=0&show_receipt=false&show_rating=false&show_transaction_result=false&withInstallments=false&preferredInstallments=0";
        String deeplinkPath = paymentUrl
                + "&ISV_clientId=YOUR_ISV_CLIENT_ID"
                + "&ISV_clientSecret=YOUR_ISV_CLIENT_SECRET"
                + "&ISV_sourceCode=4731"
                + "&ISV_amount=" + isvAmount
                + "&callback=examplepospayscheme://result";
        logD("TPV", "deeplinkPath: " + paymentUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkPath));
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            activity.getApplicationContext().startActivity(intent);
            pos.bralato.virtuapos.MainSellScreen.paymentLinkPending = true;
        } catch (Exception e) {
            logD("TPV", "Error al intentar pagar:");
        }
    }

    private static void enviar_anulacion_formas_de_pago_Direnro_Interno_al_servidor() {
        // Only a sale paid with internal money has anything to cancel; otherwise nothing is sent.
        if (!currentSell.isFdp_dinerointerno()) {
            logD("TPV", "json Enviar anulacion fdp al servidor no enviado:");
            return;
        }
        logD("TPV", "json Enviar anulacion fdp al servidor:");
        JSONObject jsonSell = currentSell.getJsonSell(Prefs.get(activity), false);
        try {
            jsonSell.put("vale", "ok");
            jsonSell.put("funcion", "ventaanulafdp");
            jsonSell.put("funcion2", "venta");
            GlobalProcess.sendAsyncUrlDataToSystem(activity, delegate, GlobalProcess.saleCloseUrl(), jsonSell,
                    "venta", activity.getResources().getString(R.string.sendPaymentData), true, true, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void enviar_pago_tchip(double amount, String card) {
        JSONObject payment = new JSONObject();
        try {
            payment.put("funcion", "pagotchip");
            payment.put("importe", String.valueOf(amount));
            payment.put("tarjeta", card);
            Globals.Operacion_Pos_Data = Globals.enm_Proceso_Po_Data.tpv_pago_TChip;
            // Uses the same endpoint and the same tag "pagotchip" as enviar_pago_dinero_interno.
            GlobalProcess.sendAsyncUrlDataToSystem(activity, delegate,
                    Globals.serverUrl + Globals.serverApiSearchCustomers, payment, "pagotchip",
                    activity.getResources().getString(R.string.sendPaymentData), true, true, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Logged even when building the JSON failed and nothing was sent.
        logD("TPV", "json enviado al tpv:" + payment.toString());
    }

    public static void enviar_pago_dinero_interno(String coupon) {
        JSONObject payment = new JSONObject();
        try {
            payment.put("funcion", "pagodinerointerno");
            payment.put("cupondinero", coupon);
            payment.put("idtpv", Globals.android_idtpv.toString());
            GlobalProcess.sendAsyncUrlDataToSystem(activity, delegate,
                    Globals.serverUrl + Globals.serverApiSearchCustomers, payment, "pagotchip",
                    activity.getResources().getString(R.string.sendPaymentData), true, true, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        logD("TPV", "json enviado al tpv:" + payment.toString());
    }

    /**
     * Raises the close barrier for a table sale sent to the cloud. It is never raised for a sale
     * not at a table, subtype 10, a non-positive table number or an empty uuid.
     */
    private static void markPendingCloudTableClose(SellData sent_data) {
        if (sent_data == null
                || !Globals.versionCloudConnected
                || !sent_data.isVenta_mesa()
                || sent_data.getVenta_mesa_subtipo() == 10) {
            return;
        }
        int tableNumber = Functions.mathIntegerFromString(sent_data.getVenta_mesa_numero(), 0);
        String saleUuid = sent_data.getuniqueID() == null ? "" : sent_data.getuniqueID().trim();
        if (tableNumber <= 0 || saleUuid.equals("")) {
            return;
        }
        synchronized (PENDING_TABLE_CLOSE_LOCK) {
            // Overwrites any older uuid for the same table.
            pendingCloudTableCloseUuids.put(tableNumber, saleUuid);
        }
        TableLocalSyncManager.logTableProcess("barrera_cierre_activada mesa=" + tableNumber
                + " uuid=" + saleUuid);
    }

    /**
     * Returns true when the table still waits for its cloud close confirmation. It also records
     * the table as deferred so the confirmation can reopen it.
     */
    private static boolean deferTableOpenWhileSameTableCloses(int requestedTableNumber) {
        if (requestedTableNumber <= 0 || !Globals.versionCloudConnected) {
            return false;
        }

        // Read outside the lock. A uuid still queued in Globals rebuilds the barrier when the map
        // has no entry. The result must not be null, since equals is called on it.
        String finalSaleUuid = Globals.getPendingCloudTableCloseUuid(requestedTableNumber);

        synchronized (PENDING_TABLE_CLOSE_LOCK) {
            if (!finalSaleUuid.equals("") && !pendingCloudTableCloseUuids.containsKey(requestedTableNumber)) {
                pendingCloudTableCloseUuids.put(requestedTableNumber, finalSaleUuid);
                TableLocalSyncManager.logTableProcess("barrera_cierre_recuperada_de_cola mesa="
                        + requestedTableNumber + " uuid=" + finalSaleUuid);
            }
            if (pendingCloudTableCloseUuids.containsKey(requestedTableNumber)) {
                deferredTableOpenNumber = requestedTableNumber;
                TableLocalSyncManager.logTableProcess("entrada_mesa_en_espera_cierre mesa="
                        + requestedTableNumber + " uuid="
                        + pendingCloudTableCloseUuids.get(requestedTableNumber));
                return true;
            }
            // Only one deferred table is kept, so asking for a different table drops the earlier
            // wait.
            if (deferredTableOpenNumber > 0 && deferredTableOpenNumber != requestedTableNumber) {
                TableLocalSyncManager.logTableProcess("entrada_mesa_espera_cancelada mesa="
                        + deferredTableOpenNumber + " nueva_mesa=" + requestedTableNumber);
                deferredTableOpenNumber = 0;
            }
        }
        return false;
    }

    /**
     * Releases the close barrier when the server confirms the table close, and reopens the table
     * if it was asked for in the meantime.
     */
    public static void onCloudTableSaleCloseConfirmed(JSONObject params, String response) {
        try {
            JSONObject sellResponse = new JSONObject(response);
            // Only an explicit false stops here. A missing key counts as true, and a body that is
            // not JSON falls through to the checks below.
            if (!sellResponse.optBoolean("table_scope_applied", true)) {
                return;
            }
        } catch (Exception ignored) {
        }
        if (params == null
                || !GlobalProcess.isCloudV5SaleCloseJson(params)
                || response == null
                || response.trim().equals("")) {
            return;
        }

        try {
            JSONObject sentTable = params.optJSONObject("table");
            final int tableNumber = sentTable == null ? 0 : sentTable.optInt("number", 0);
            String sentSaleUuid = params.optString("sale_uuid", params.optString("uniqueID", "")).trim();

            JSONObject response_data = new JSONObject(response);
            boolean tableClosed = response_data.optBoolean("ok", false)
                    && response_data.optBoolean("table_closed", false);
            // An empty closed uuid is accepted; only a different non-empty uuid rejects the
            // confirmation.
            String closedSaleUuid = response_data.optString("sale_uuid",
                    response_data.optString("uniqueID", "")).trim();
            JSONObject responseTable = response_data.optJSONObject("table");
            // Without a table object in the response, the sent table number is assumed.
            int responseTableNumber = responseTable == null
                    ? tableNumber
                    : responseTable.optInt("number", tableNumber);

            // La confirmación tiene que ser de la misma mesa y de la misma venta enviada
            if (!tableClosed
                    || tableNumber <= 0
                    || responseTableNumber != tableNumber
                    || sentSaleUuid.equals("")
                    || (!closedSaleUuid.equals("") && !sentSaleUuid.equals(closedSaleUuid))) {
                return;
            }

            boolean shouldReopen = false;
            String pendingUuid;
            synchronized (PENDING_TABLE_CLOSE_LOCK) {
                pendingUuid = pendingCloudTableCloseUuids.get(tableNumber);
                // A barrier held by another sale of the same table survives. A missing entry does
                // not block the release.
                if (pendingUuid != null
                        && !pendingUuid.equals("")
                        && !pendingUuid.equals(sentSaleUuid)) {
                    TableLocalSyncManager.logTableProcess("barrera_cierre_confirmacion_ignorada mesa="
                            + tableNumber + " uuid=" + sentSaleUuid + " pendiente=" + pendingUuid);
                    return;
                }

                pendingCloudTableCloseUuids.remove(tableNumber);
                // The reopen happens once, because the deferred number is cleared under the same
                // lock that read it.
                shouldReopen = deferredTableOpenNumber == tableNumber;
                if (shouldReopen) {
                    deferredTableOpenNumber = 0;
                }
            }
            TableLocalSyncManager.logTableProcess("barrera_cierre_liberada mesa=" + tableNumber
                    + " uuid=" + sentSaleUuid + " reabrir=" + shouldReopen);

            if (shouldReopen && activity != null) {
                // Posted to the main looper so the visor and the buttons are touched on the UI
                // thread.
                new Handler(activity.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The reopen is dropped if there is no sale, a table is already open, or
                        // the current sale has data, so work in progress is not replaced.
                        if (currentSell == null
                                || currentSell.isVenta_mesa()
                                || currentSell.sellHasData()) {
                            TableLocalSyncManager.logTableProcess("reapertura_tras_cierre_cancelada_por_venta_activa mesa="
                                    + tableNumber);
                            return;
                        }
                        // From Inactivo, Pulsado_Mesa with a number moves to
                        // enm_pa_Peticion_numero_mesa and opens the table there.
                        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                        TableLocalSyncManager.logTableProcess("reapertura_tras_cierre_confirmado mesa="
                                + tableNumber);
                        Tpv.Pulsado_Mesa(tableNumber);
                    }
                });
            }
        } catch (JSONException e) {
            AppLog.e("TPV", "No se pudo confirmar la barrera del cierre de mesa", e);
        }
    }

    /**
     * Table button state machine driven by Globals.Ultimo_Estado. A p_num above 0 is a table
     * chosen directly; 0 or less means the number comes from the visor.
     */
    public static void Pulsado_Mesa(int p_num) {
        if (!AutonoposLicenseUi.requireMode(activity, 1)) {
            return;
        }

        logD("TPV", "Pulsado_Mesa MESA: ue= " + Globals.Ultimo_Estado);
        int directTableNumber = p_num;

        int currentTableNumber = 0;
        if( directTableNumber<=0 && mi_visor!=null){
            currentTableNumber = mi_visor.getVisorCurrentIntNumber1();
        } else {
            currentTableNumber = directTableNumber;
        }

        if (currentTableNumber > 0 && rejectAutonoposLiteTableNumber(currentTableNumber)) {
            return;
        }

        // Only a number passed in is checked against the close barrier; a number typed on the
        // visor is not checked here.
        if (p_num > 0 && deferTableOpenWhileSameTableCloses(p_num)) {
            Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
            mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
            mi_visor.setCurrentVisorTextValue1("");
            mi_visor.Cadena_Visor_Sonido(
                    activity.getResources().getString(R.string.tpv_texto_mesa) + " " + p_num,
                    activity.getResources().getString(R.string.local_table_sync_remote_closing_title));
            botonera_Mostrar_Botonera_Inicial_de_Trabajo();
            return;
        }

        switch (Globals.Ultimo_Estado) {
            case Inactivo:
                Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_pa_Peticion_numero_mesa;
                // With no number and an empty visor, this starts a fresh sale and asks for a
                // table. Otherwise it recurses, and the recursion ends because the state is now
                // enm_pa_Peticion_numero_mesa.
                if (directTableNumber == 0) {
                    if (mi_visor.getCurrentVisorTextValue1().equals("")) {
                        currentSell.initializeSell();
                        mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_pregunta_mesa), Visor.QuestionType.NUMBER);
                        mi_visor.setCurrentVisorTextValue1("");
                        mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_texto_introduzca_numero), mi_visor.getCurrentVisorStringQuestion());
                        logD("TPV", "currentVisorStringQuestion 2=" + mi_visor.currentVisorStringQuestion);
                        botonera_Mostrar_Botonera_Pad_Numerico(true, false, false);
                        logD("TPV", "currentVisorStringQuestion 3=" + mi_visor.currentVisorStringQuestion);
                    } else {
                        Pulsado_Mesa(0);
                    }
                } else {
                    Pulsado_Mesa(p_num);
                }

                break;

            case enm_pa_Cadena_alfabetica_excepto_1_caracter:
            case enm_pa_Cadena_alfabetica:
                //   no hacer nada
                break;

            case enm_pa_Valor_preguntado_numerico:
                //  no hacer nada
                break;

            case enm_pa_Peticion_numero_mesa:
                // A non-zero number on the visor takes precedence over p_num.
                if (mi_visor.getVisorCurrentIntNumber1() == 0) {
                    mi_visor.setCurrentVisorTextValue1("");
                } else {
                    p_num = mi_visor.getVisorCurrentIntNumber1();
                }

                if (p_num == 0) {
                    mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_introduzca_numero), activity.getResources().getString(R.string.tpv_texto_mesa));
                } else {
                    if (rejectAutonoposLiteTableNumber(p_num)) {
                        break;
                    }
                    if (p_num > Globals.Opt_Maximo_Numero_mesa) {
                        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
                        mi_visor.setCurrentVisorTextValue1("");
                        mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_mesa_mesa_muy_alta_1)
                                + " " + currentSell.getVenta_mesa_numero(), activity.getResources().getString(R.string.tpv_texto_mesa_mesa_muy_alta_2));
                        Pulsado_Escape();
                    } else {
                        TableLocalSyncManager.logTableProcess("entrada_mesa mesa=" + p_num);
                        boolean canEnter = Puedo_Entrar_en_Mesa(activity, p_num);
                        if (canEnter) {
                            // The entry can still be refused at this step. The sale is then left
                            // untouched and the screen returns to its initial buttons.
                            if (!TableLocalSyncManager.confirmEnterTable(activity, p_num)) {
                                Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                                mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
                                mi_visor.setCurrentVisorTextValue1("");
                                botonera_Mostrar_Botonera_Inicial_de_Trabajo();
                                break;
                            }
                            // The sale is marked as a table sale with its number before
                            // serverGetTableData, which receives currentSell.
                            currentSell.setVenta_mesa(true);
                            currentSell.setVenta_mesa_numero(p_num);

                            TableLocalSyncManager.logTableProcess("lock_mesa mesa=" + p_num);
                            TableLocalSyncManager.lockTable(activity, p_num);

                            Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                            mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
                            mi_visor.setCurrentVisorTextValue1("");
                            mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_mesa)
                                    + " " + currentSell.getVenta_mesa_numero(), activity.getResources().getString(R.string.tpv_visor_sincronizando));

                            GlobalProcess.serverGetTableData(activity, delegate, currentSell);
                            TableLocalSyncManager.logTableProcess("revisar_pendientes_cloud_al_abrir mesa=" + p_num);
                            TableLocalSyncManager.requestOpenedTableCloudSync(activity, p_num);
                            TableLocalSyncManager.claimAdvisoryOpenOnCloudAsync(activity, p_num, currentSell.getVenta_mesa_subtipo());
                            TableLocalSyncManager.rememberOpenScreenTable(p_num, currentSell.getVenta_mesa_subtipo());
                        }
                    }
                }
                break;

            default:
                logD("TPV", "Pulsado mesa en defautl: estado=" + Globals.Ultimo_Estado + " directTableNumber =" + directTableNumber);
            // With a direct number, the open table is sent first. The new table opens only if that
            // send succeeded; otherwise the state stays as it was.
            if (directTableNumber > 0) {
                boolean enviado = sendTableDataAndInitializeSell(false, "", false);
                if(enviado){
                    logD("TPV","Enviando la mesa anterior");
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                    Pulsado_Mesa(directTableNumber);
                }else {
                    logD("TPV","No se ha podido enviar, cancelado");
                }
                break;
            }
            // Without a number, an open table is sent without checking the result, and then a
            // table number is asked for.
            if(currentSell.isVenta_mesa()){
                sendTableDataAndInitializeSell(false,"",false);
            }
                Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_pa_Peticion_numero_mesa;
                mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_pregunta_mesa), Visor.QuestionType.NUMBER);
                mi_visor.setCurrentVisorTextValue1("");
                mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_texto_introduzca_numero), mi_visor.getCurrentVisorStringQuestion());
                logD("TPV", "currentVisorStringQuestion 2=" + mi_visor.currentVisorStringQuestion);
                botonera_Mostrar_Botonera_Pad_Numerico(true, false, false);
                break;
        }
    }

    /**
     * Returns true and resets the screen to its initial buttons when the license policy blocks
     * this table number.
     */
    private static boolean rejectAutonoposLiteTableNumber(int tableNumber) {
        if (!AutonoposLicensePolicy.isTableNumberBlockedByLite(tableNumber, Globals.Opt_Maximo_Numero_mesa)) {
            return false;
        }

        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        mi_visor.setCurrentVisorTextValue1("");
        // The 10 is only a format argument of the messages. The check itself uses the policy with
        // Opt_Maximo_Numero_mesa.
        mi_visor.Cadena_Visor_Sonido(
                activity.getString(R.string.autonopos_lite_table_limit_title),
                activity.getString(R.string.autonopos_lite_table_limit_short, 10)
        );
        botonera_Mostrar_Botonera_Inicial_de_Trabajo();
        DialogFunctions.InfoDialog(
                activity,
                activity.getString(R.string.autonopos_lite_table_limit_title),
                activity.getString(R.string.autonopos_lite_table_limit_message, 10)
        );
        AppLog.d(
                "TPV",
                "AUTONOPOS_LITE_TABLE_BLOCKED table=" + tableNumber
                        + " configured_max=" + Globals.Opt_Maximo_Numero_mesa
                        + " effective_max=" + AutonoposLicensePolicy.effectiveMaxTableNumber(Globals.Opt_Maximo_Numero_mesa)
        );
        return true;
    }

    //---------------------------------------------------------------------------------------------------------
    public static void Pulsado_con_sin(Boolean p_opt) {

        // Cambiando el valor del indicador de con /sin
        opt_btn_con_sin = !opt_btn_con_sin;

        // Si se ha llamado de forma forzada
        if (p_opt) {
            // A forced call always ends with the flag set, while a plain call flips it. p_opt must
            // not be null, since unboxing it would throw.
            opt_btn_con_sin = true;
        }
    }

    //---------------------------------------------------------------------------------------------------------
    public static void Pulsado_doble_de(boolean p_opt) {

        // Cambiando el valor del indicador de doble/de
        opt_btn_doble_de = !opt_btn_doble_de;

        // Si se ha llamado de forma forzada
        if (p_opt) {
            // A forced call always ends with the flag set, while a plain call flips it.
            opt_btn_doble_de = true;
        }
    }

    /**
     * An item counts as commanded once the router has processed it or once it already has an
     * identity in the cloud.
     */
    private static boolean isCommandedForDeletePermission(SellItem item) {
        return item != null && (item.isImpRouterCommandProcessed() || item.hasExistingIdentityForCloudV5());
    }

    private static boolean hasSelectedCommandedArticle() {
        if (currentSell == null) {
            return false;
        }
        // Null items are skipped. One selected, not deleted, commanded item is enough to return
        // true.
        for (SellItem item : currentSell.mis_Articulos) {
            if (item != null
                    && item.isSeleccionado()
                    && !item.isBorrado()
                    && isCommandedForDeletePermission(item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDeletePermissionAllowed(String sourceHint) {
        SharedPreferences prefs = Prefs.get(activity);
        // Runs on every check, before the configured level is read, so the level comes from the
        // migrated preferences.
        DeletePermissionManager.migrateLegacyPreferences(prefs);
        int minLevel = DeletePermissionManager.configuredLevel(prefs, sourceHint);
        int waiterLevel = DeletePermissionManager.waiterLevel(selectedWaiter);
        boolean allowed = DeletePermissionManager.isAllowed(minLevel, waiterLevel);
        logD("TPV", "DELETE_PERMISSION key=" + sourceHint
                + " configuredLevel=" + minLevel
                + " waiterLevel=" + waiterLevel
                + " allowed=" + allowed);
        return allowed;
    }

    /**
     * All state is static, so there is one current sale, one selected line and one set of panels for
     * the screen at a time.
     */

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

    /**
     * Logging helpers catch every exception and fall back to 0 or false, so a log call cannot
     * break the sale flow.
     */
    private static int currentSellItemCountForLog() {
        try {
            return currentSell != null && currentSell.mis_Articulos != null
                    ? currentSell.mis_Articulos.size()
                    : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static boolean currentSellHasSelectionForLog() {
        try {
            return currentSell != null && currentSell.isAlgun_articulo_seleccionado();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null item gives "item=null" instead of failing.
     */
    private static String describeSellItemForLog(SellItem item) {
        if (item == null)
            return "item=null";

        return "selected=" + item.isSeleccionado()
                + " borrado=" + item.isBorrado()
                + " modificado=" + item.isModificado()
                + " idd=" + item.getIdd()
                + " uuid=" + item.getExistingItemUuid()
                + " item=" + item.getid_articulo()
                + " plu=" + item.getPlu()
                + " name=" + item.getNombreNormal()
                + " qty=" + item.getQuantity()
                + " impRouterProcessed=" + item.isImpRouterCommandProcessed();
    }

    /**
     * Each field is read inside its own try block. One failing read changes only that value in the
     * log line, and the rest is still written.
     */
    public static void logSelectionFlowState(String origin) {
        boolean autonoposMode = false;
        int selectedCount = 0;
        int total = 0;

        try {
            autonoposMode = activity != null && Globals.useModernButtonStyle(activity);
        } catch (Exception e) {
            autonoposMode = false;
        }

        try {
            if (currentSell != null && currentSell.mis_Articulos != null) {
                total = currentSell.mis_Articulos.size();
                for (int idx = 0; idx < currentSell.mis_Articulos.size(); idx++) {
                    if (currentSell.mis_Articulos.get(idx).isSeleccionado())
                        selectedCount++;
                }
            }
        } catch (Exception e) {
            logD("TPV_SELECTION_FLOW", "stateCountError origin=" + origin + " error=" + e.getClass().getSimpleName());
        }

        String functionsGroup = "-";
        try {
            functionsGroup = (botoneraFunctions != null) ? botoneraFunctions.getFuntionsGroupViewing() : "-";
        } catch (Exception e) {
            functionsGroup = "error";
        }

        logD("TPV_SELECTION_FLOW", "state origin=" + origin
                + " vertical=" + !Globals.opt_montar_pantalla_horizontal
                + " autonopos=" + autonoposMode
                + " selected=" + selectedCount + "/" + total
                + " ultimoEstado=" + Globals.Ultimo_Estado
                + " globalLarge=" + Globals.ver_grid_articulos_venta_grande
                + " itemsNull=" + (botoneraItems == null)
                + " itemsVisible=" + (botoneraItems != null && botoneraItems.isBotoneraVisible())
                + " itemsMaximized=" + (botoneraItems != null && botoneraItems.isBotoneraMaximized())
                + " functionsNull=" + (botoneraFunctions == null)
                + " functionsVisible=" + (botoneraFunctions != null && botoneraFunctions.isBotonera_visible())
                + " functionsGroup=" + functionsGroup
                + " sellGridVisible=" + (sellGrid != null && sellGrid.isSellGridVisible()));
    }

    /** Recalcula los pagos de la mesa abierta y refresca visor y botonera de funciones. */
    public static void refreshCurrentTablePaymentsUi(boolean showVisor) {
        // This only applies to table sales. Any other sale, or no sale, is a no-op.
        if (currentSell == null || !currentSell.isVenta_mesa())
            return;

        // Paid and total amounts are recalculated before any of them are read for display.
        currentSell.Recalcular_Pagado();
        currentSell.calculateSellTotal();

        int paymentCount = currentSell.getPaymentCount();

        if (showVisor && mi_visor != null) {
            String tableName = currentSell.getVenta_mesa_numero_nombre();
            if (tableName == null || tableName.trim().equals(""))
                tableName = activity.getString(R.string.table_short_name, currentSell.getVenta_mesa_numero());

            tableName = tableName.trim();

            // The table name is cut to 9 characters, so "Terraza Norte" shows as "Terraza N".
            if (tableName.length() > 9)
                tableName = tableName.substring(0, 9);

            String mainMessage = paymentCount > 0
                    ? activity.getString(R.string.visor_table_payments_count, tableName, paymentCount)
                    : activity.getString(R.string.visor_table_no_payments, tableName);

            String subMessage = paymentCount > 0
                    ? activity.getString(R.string.visor_paid_pending,
                            Money.formatForScreen(currentSell.getTotal_Pagado()),
                            Money.formatForScreen(currentSell.getTotal_Pendiente()))
                    : activity.getString(R.string.visor_pending,
                            Money.formatForScreen(currentSell.getTotal_Pendiente()));

            mi_visor.setCurrentVisorTextValue1("");
            mi_visor.Cadena_Visor(mainMessage, subMessage);
        }

        // The function buttons are rebuilt only while group "2" is on screen. Other groups are
        // left untouched.
        if (botoneraFunctions != null && "2".equals(botoneraFunctions.getFuntionsGroupViewing())) {
            botoneraFunctions.mountFuntionsGroups();
        }
    }

    public static void showCurrentTablePayments() {
        if (currentSell == null || !currentSell.isVenta_mesa()) {
            DialogFunctions.InfoDialog(activity,
                    activity.getString(R.string.table_payments_title),
                    activity.getString(R.string.table_payments_no_open_table));
            return;
        }

        currentSell.Recalcular_Pagado();
        currentSell.calculateSellTotal();

        // Maps each dialog row to its index in sellPayments. Null and zero-amount payments get no
        // row, so row numbers and list indexes differ. For example, with payments [10, null, 0,
        // 5], rows 0 and 1 map to indexes 0 and 3.
        final ArrayList<Integer> paymentIndexes = new ArrayList<>();
        ArrayList<CharSequence> items = new ArrayList<>();

        for (int i = 0; i < currentSell.sellPayments.size(); i++) {
            TpvPayment payment = currentSell.sellPayments.get(i);

            // Zero-amount payments are left out of the list and cannot be chosen for removal.
            if (payment == null || payment.getImporte().doubleValue() == 0.0)
                continue;

            paymentIndexes.add(i);

            String name = payment.getFdp_nombre();
            if (name == null || name.trim().equals(""))
                name = activity.getString(R.string.table_payment_default_name);

            items.add(activity.getString(R.string.table_payment_row,
                    items.size() + 1,
                    name.trim(),
                    Money.formatForScreenWithSymbol(payment.getImporte().doubleValue())));
        }

        if (items.size() == 0) {
            DialogFunctions.InfoDialog(activity,
                    activity.getString(R.string.table_payments_title),
                    activity.getString(R.string.table_payments_none));
            // Even with no rows to show, totals and the function buttons are refreshed, but the
            // visor is not.
            refreshCurrentTablePaymentsUi(false);
            return;
        }

        String summary = activity.getString(R.string.table_payments_summary,
                Money.formatForScreenWithSymbol(currentSell.getTotal_Pagado()),
                Money.formatForScreenWithSymbol(currentSell.getTotal_Pendiente()));

        DialogFunctions.showOptionListDialog(activity,
                activity.getString(R.string.table_payments_list_title, currentSell.getVenta_mesa_numero_nombre()),
                summary,
                items.toArray(new CharSequence[items.size()]),
                new DialogFunctions.OptionSelectedCallback() {
                    @Override
                    public void onSelected(int which) {
                        // Positions outside the mapped rows are ignored.
                        if (which < 0 || which >= paymentIndexes.size())
                            return;

                        confirmRemoveCurrentTablePayment(paymentIndexes.get(which));
                    }
                },
                null);
    }

    private static void confirmRemoveCurrentTablePayment(final int paymentIndex) {
        // The index is checked again because the payment list can change between building the
        // dialog and the user's choice.
        if (currentSell == null || paymentIndex < 0 || paymentIndex >= currentSell.sellPayments.size())
            return;

        final TpvPayment payment = currentSell.sellPayments.get(paymentIndex);

        // Protected payments only get an info dialog, after which the list reopens. They never
        // reach the removal question.
        if (isExternallyManagedTablePayment(payment)) {
            DialogFunctions.InfoDialogWithCallback(
                    activity,
                    activity.getString(R.string.protected_payment_title),
                    activity.getString(R.string.protected_payment_message),
                    new Runnable() {
                        @Override
                        public void run() {
                            showCurrentTablePayments();
                        }
                    });
            return;
        }

        String paymentName = payment.getFdp_nombre();
        if (paymentName == null || paymentName.trim().equals(""))
            paymentName = activity.getString(R.string.table_payment_default_name);

        DialogFunctions.askQuestionWithCallback(activity,
                activity.getString(R.string.remove_payment_title),
                activity.getString(R.string.remove_payment_question,
                        paymentName.trim(),
                        Money.formatForScreenWithSymbol(payment.getImporte().doubleValue()),
                        currentSell.getVenta_mesa_numero_nombre()),
                activity.getString(R.string.remove_action),
                activity.getString(R.string.textCancel),
                new Runnable() {
                    @Override
                    public void run() {
                        removeCurrentTablePayment(paymentIndex);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        showCurrentTablePayments();
                    }
                });
    }

    /*
     * Pagos con estado externo (tarjeta, datáfono, vales, dinero interno, NFC o
     * cupones) que no se pueden borrar desde la lista de pagos de la mesa.
     */
    private static boolean isExternallyManagedTablePayment(TpvPayment payment) {
        if (payment == null)
            return false;

        String paymentName = safePaymentValue(payment.getFdp_nombre()).toUpperCase(Locale.ROOT);

        // Any single match makes the payment protected. The name is compared trimmed and
        // uppercased with Locale.ROOT, so " tarjeta_aut" matches and the device locale cannot
        // change the casing.
        return "TARJETA_AUT".equals(paymentName)
                || "VALE_GENERADO".equals(paymentName)
                || "VALE_DEVOLUCION".equals(paymentName)
                || payment.isFdp_dinerointerno()
                || !safePaymentValue(payment.getFdp_datafono_nombre()).equals("")
                || !safePaymentValue(payment.getTransactionId()).equals("")
                || !safePaymentValue(payment.getTransactionAuthorization()).equals("")
                || !safePaymentValue(payment.getNfc_all_data()).equals("")
                || !safePaymentValue(payment.getCupondinero()).equals("");
    }

    private static String safePaymentValue(String value) {
        // Null becomes "", and text made only of spaces also counts as empty.
        return value == null ? "" : value.trim();
    }

    private static void removeCurrentTablePayment(int paymentIndex) {
        if (currentSell == null)
            return;

        // A null result means nothing was removed. In that case the grid is not refreshed, nothing
        // is saved and no toast is shown.
        TpvPayment removed = currentSell.removePaymentAt(paymentIndex);
        if (removed == null)
            return;

        if (sellGrid != null)
            sellGrid.Mostrar_adaptador_items_Venta();

        // The local totals and the visor are updated before the table is sent to the server. The
        // false argument keeps the table open.
        refreshCurrentTablePaymentsUi(true);

        // Guardamos la mesa sin cerrarla.
        GlobalProcess.serverSetTableData(activity, delegate, currentSell, false, "");

        DialogFunctions.showToast(activity,
                activity.getString(R.string.toast_payment_removed_table_updated));

        // Si todavía quedan cobros en la mesa, volvemos a mostrar la lista.
        if (currentSell.getPaymentCount() > 0) {
            showCurrentTablePayments();
        }
    }

    // Abre ScreenSelectRate en el modo indicado tras validar el estado de la venta.
    private static void beginRateSelection(String mode) {
        if (activity == null || DatabaseProvider.get() == null || currentSell == null)
            return;

        if (isMenu_en_Curso()) {
            DialogFunctions.showToastLong(activity, R.string.tpv_rate_finish_menu_first);
            return;
        }

        // Manual mode is still allowed on a read-only partial table. Next-item and convert modes
        // are refused.
        if (("next_item".equals(mode) || "convert_sell".equals(mode)) && isPartialTableReadOnly()) {
            DialogFunctions.showToastLong(activity, R.string.split_table_cancel_changes);
            return;
        }

        if ("convert_sell".equals(mode)) {
            if (!hasConvertibleSellItems()) {
                DialogFunctions.showToastLong(activity, R.string.tpv_rate_convert_empty);
                return;
            }

            // A sale that already has payments is never converted.
            if (currentSell.getPaymentCount() > 0) {
                DialogFunctions.showToastLong(activity, R.string.tpv_rate_convert_with_payments);
                return;
            }
        }

        Intent intent = new Intent(activity, ScreenSelectRate.class);
        intent.putExtra("mode", mode);
        activity.startActivity(intent);
    }

    /**
     * True when at least one item is not null, not deleted, not informational and has an article
     * id greater than 0.
     */
    private static boolean hasConvertibleSellItems() {
        if (currentSell == null || currentSell.mis_Articulos == null)
            return false;

        for (SellItem sellItem : currentSell.mis_Articulos) {
            if (sellItem == null || sellItem.isBorrado() || sellItem.isInformativo()
                    || sellItem.getid_articulo() <= 0)
                continue;

            return true;
        }

        return false;
    }

    /**
     * Aplica la tarifa elegida según el modo: manual, siguiente artículo o
     * conversión de la venta actual.
     */
    public static void selectRate(String mode, int rateId) {
        // The license check runs before the null and rateId checks. Rate ids of 0 or less are
        // ignored.
        if (!AutonoposLicenseUi.requireMode(activity, 2))
            return;
        if (activity == null || currentSell == null || rateId <= 0)
            return;

        String rateName = getRateDisplayName(rateId);

        if ("manual".equals(mode)) {
            // The manual rate is stored in preferences as well as on the sale. A value of 0 under
            // this key means manual mode is off, as disableManualRate writes.
            Prefs.get(activity).edit().putInt("tpv_manual_rate_id", rateId).apply();
            currentSell.setId_tarifa(rateId);
            showRateResult("TARIFA MANUAL", rateName, activity.getString(R.string.tpv_rate_manual_applied, rateName));
            return;
        }

        if ("next_item".equals(mode)) {
            // Only the id is stored here and the current sale is not changed. Because of the check
            // above, only positive ids get here.
            pendingNextItemRateId = rateId;
            showRateResult("SIGUIENTE ARTÍCULO", rateName, activity.getString(R.string.tpv_rate_next_applied, rateName));
            return;
        }

        if ("convert_sell".equals(mode)) {
            convertCurrentSellRate(rateId, rateName);
        }
    }

    /** Apaga el modo manual y vuelve a la tarifa normal de la mesa. */
    public static void disableManualRate() {
        if (activity == null || currentSell == null)
            return;

        Prefs.get(activity).edit().putInt("tpv_manual_rate_id", 0).apply();
        // Turning manual mode off goes back to the table's own rate, not to the previous manual
        // rate.
        int defaultRateId = Dime_Tarifa_Mesa(currentSell.getVenta_mesa_numero());
        currentSell.setId_tarifa(defaultRateId);
        String rateName = getRateDisplayName(defaultRateId);
        showRateResult("TARIFA MANUAL", "DESACTIVADA",
                activity.getString(R.string.tpv_rate_manual_disabled, rateName));
    }

    private static void convertCurrentSellRate(int rateId, String rateName) {
        // These conditions are checked again because they may have changed while the rate screen
        // was open.
        if (isPartialTableReadOnly() || currentSell.getPaymentCount() > 0)
            return;

        // Validación previa: si la tarifa no aplica a algún artículo,
        // no tocamos la venta ni calculamos precios parciales.
        for (SellItem sellItem : currentSell.mis_Articulos) {
            if (sellItem == null)
                continue;
            if (!sellItem.puedeAplicarTarifa(rateId)) {
                DialogFunctions.showToastLong(activity,
                        activity.getString(R.string.tpv_rate_price_missing, sellItem.getNombreNormal(), rateName));
                return;
            }
        }

        // The sale's rate is changed only after every item has passed the check, so a failed
        // conversion leaves the sale as it was.
        currentSell.setId_tarifa(rateId);
        for (SellItem sellItem : currentSell.mis_Articulos) {
            if (sellItem != null)
                sellItem.aplicarTarifa(rateId);
        }
        // The total must be recomputed after item prices change and before the grid and subtotal
        // show it.
        currentSell.calculateSellTotal();

        if (sellGrid != null)
            sellGrid.Mostrar_adaptador_items_Venta();
        funcion_subtotal();

        // Only table sales are saved to the server, and the table stays open.
        if (currentSell.isVenta_mesa())
            GlobalProcess.serverSetTableData(activity, delegate, currentSell, false, "");

        showRateResult("VENTA CONVERTIDA", rateName, activity.getString(R.string.tpv_rate_convert_applied, rateName));
    }

    private static void showRateResult(String visorTitle, String visorLine1, String toastMessage) {
        // Button prices depend on the active rate, so they are refreshed after any rate change.
        if (botoneraItems != null)
            botoneraItems.refreshButtonPrices();
        DialogFunctions.showToastLong(activity, toastMessage);

        if (mi_visor != null)
            mi_visor.Cadena_Visor(visorTitle, visorLine1);
    }

    public static boolean isDocumentsToScreenActive() {
        return documentsToScreenActive;
    }

    /** Solo para pruebas. */
    public static boolean setDocumentsToScreenForTest(boolean active) {
        documentsToScreenActive = active;
        return documentsToScreenActive;
    }

    public static boolean isCommandsToScreenActive() {
        return commandsToScreenActive;
    }

    private static void toggleDocumentsToScreen() {
        if (activity == null)
            return;

        // The toggle does nothing without an activity, so the flag is never changed without a
        // message to the user.
        documentsToScreenActive = !documentsToScreenActive;

        showPrintScreenModeResult(
                activity.getString(R.string.tpv_funcion_documentos_pantalla),
                documentsToScreenActive);
    }

    private static void toggleCommandsToScreen() {
        if (activity == null)
            return;

        commandsToScreenActive = !commandsToScreenActive;

        showPrintScreenModeResult(
                activity.getString(R.string.tpv_funcion_comandas_pantalla),
                commandsToScreenActive);
    }

    private static void showPrintScreenModeResult(String title, boolean active) {
        if (activity != null) {
            String stateText = activity.getString(active
                    ? R.string.tpv_print_screen_mode_active
                    : R.string.tpv_print_screen_mode_inactive);

            // The toast uses the application context rather than the activity.
            DialogFunctions.showToastLong(activity.getApplicationContext(),
                    activity.getString(R.string.mode_status_format, title, stateText));

            if (mi_visor != null) {
                mi_visor.Cadena_Visor(title,
                    activity.getString(R.string.screen_status_format,
                            stateText.toUpperCase(Locale.ROOT)));
            }
        }
    }

    /**
     * Holds the point-of-sale state in static fields, so activity and currentSell must be set before
     * any function is dispatched; most branches below use them without a null check.
     */

    public static void Funcion_Pulsada(String function){
        if(function==null) return;
        function=function.trim();
        if(function.equals("")) return;
        function=function.toUpperCase(Locale.ROOT);
        logD( "TPV","Pulsada funcion:" + function + "---");
        // Any code added to the dispatch chain must also be listed in isSupportedTpvFunction, or
        // it is rejected here and never reaches its branch.
        if(!isSupportedTpvFunction(function)){
            showUnsupportedTpvFunction(function);
            return;
        }
        // Runs after the support check, so an unknown code gets the unsupported message rather
        // than a license prompt. When this returns false, nothing is dispatched.
        if(!AutonoposLicenseUi.requireFunction(activity,function)) return;
        // A repair reception or payment in progress takes the code first; the repair codes open the module.
        if(RepairModuleEntry.intercept(activity,"function:"+function)) return;
        if(RepairModuleEntry.isFunction(function)){ RepairModuleEntry.open(activity,function); return; }
        // Must stay ahead of the chain below: PLU with an id, FAMILIA, CAMARERO and AGENTE codes
        // are consumed here and have no branch of their own further down.
        if(executeConfiguredDirectFunction(function)) return;
        if("TABLEPAYMENTS".equals(function)){
            showCurrentTablePayments();
            return;
        }
                if(function.startsWith("700500")){
                    //PAGO DATAFONO por NFC
                    logD( "TPV","Pulsada funcion PAGO NFC:" + function + "---");
                    if(Globals.nfc_actived) pulsado_pago_directo_datafono();
                    else DialogFunctions.InfoDialog( activity,activity.getString(R.string.nfc_payment_disabled_title), activity.getString(R.string.nfc_payment_disabled_message));
                }else if(function.startsWith("SALON")){
                    //Mostrar el salón del tipo que esté en data
                    logD( "TPV","DATOS->" + function.substring("SALON".length()) + "<-");
                    String data=String.valueOf(function.substring("SALON".length()));
                    // A bare "SALON" opens the salon list; any suffix is treated as a salon id or
                    // name.
                    if(data.equals("")) showSalonsScreen();
                    else {
                        try {
                            int salonId = Integer.parseInt(data);
                            // This return leaves Funcion_Pulsada entirely when a cloud salon
                            // visual exists. A non-numeric suffix throws here, and the empty catch
                            // lets it fall through so the value is sent as a salon name.
                            if(showCloudSalonVisualIfExists(salonId)) return;
                        } catch (Exception e) {
                        }
                        sendFuntionToSystem("SALON",data,"", false,false,2500); //Le mando el id o el nombre del salón

                    }



                }else if(function.startsWith("700506")){
                    //PAGO CGP
                    logD( "TPV","Pulsada funcion PAGO CGP:" + function + "---");
                    if(Globals.nfc_actived) pulsado_pago_directo_CGPSmartphoneTPV();
                    else DialogFunctions.InfoDialog( activity,activity.getString(R.string.nfc_payment_disabled_title), activity.getString(R.string.nfc_payment_disabled_message));
                }else if(function.startsWith("700502")){
                    //PAGO CASHLESS
                    logD( "TPV","Pulsada funcion PAGO CASHLESS:" + function + "---");
                    pulsado_pago_directo_datafono_cashless();
                }else if(function.startsWith("700503")){
                    //PAGO TOKEN
                    logD( "TPV","Pulsada funcion PAGO TOKEN:" + function + "---");
                    pulsado_pago_directo_datafono_token();
                }else if(function.startsWith("700504")){
                    //INFO CASHLESS
                    logD( "TPV","Pulsada funcion INFO CASHLESS:" + function + "---");
                    pulsado_cashless_status();
                }else if(function.startsWith("200121")){
                    logD("TPV","Pulsada funcion CONSULTA SALDO CASHLESS:" + function + "---");
                    pulsado_cashless_balance_lookup();
                }else if(function.startsWith("200125")){
                    logD("TPV","Pulsada funcion FORMATEAR CASHLESS:" + function + "---");
                    pulsado_cashless_format_card();
                }else if(function.startsWith("700505")){
                    //PAGO Waylet
                    logD( "TPV","Pulsada funcion PAGO Waylet:" + function + "---");
                    pulsado_pago_directo_waylet();
                }
                else if(function.startsWith("700513")){
                    logD( "TPV","Pulsada funcion Gestino DATAFONO:" + function + "---");
                    pulsado_pago_directo_datafono_visa_config();
                }
        else if(function.startsWith("700512")){
            //DEVOLUCION: por CGP si está registrado, si no directamente por el datáfono blattapayment
            logD( "TPV","Pulsada funcion Devolución DATAFONO:" + function + "---");
            // Refunds go through CGP only when it is registered; otherwise they go straight to the
            // card terminal with a zero amount.
            if(Globals.cgp_registered)
                pulsado_pago_directo_CGPSmartphoneTPVRefund();
            else
                pulsado_devolucion_directo_datafono_visa_blattapayment(0.0);

        }
                else if(function.startsWith("FDP")){
                    //Selecciono el metodo de pago contenido en data
                    if (Globals.isAutonoposDojoBuild()) {
                        // Only in Dojo builds: a payment method flagged as a card opens the card
                        // dialog instead of the plain payment-method path. The id is the text
                        // after "FDP".
                        try (Cursor cm = DatabaseProvider.get().rawQuery("SELECT tarjeta FROM formas_de_pago WHERE id_forma_de_pago=?", new String[]{function.substring("FDP".length())})) {
                            if (cm.moveToFirst()) {
                                if (cm.getInt(0) != 0) {
                                    loadPaymentMethods();
                                    if (currentSell.getSellTotal(true) > 0) GlobalProcess.showPaymentSelectionDialog(activity);
                                    else if (currentSell.getSellTotal(true) < 0)
                                        GlobalProcess.showRefundSelectionDialog(activity, "", Math.abs(currentSell.getSellTotal(true)), "", "");
                                    // Returns even when the sell total is zero, in which case no
                                    // dialog is shown.
                                    return;
                                }
                            }
                        }
                    }
                    // Passes the whole code, including the "FDP" prefix, not just the id.
                    pulsado_forma_de_pago(function);
                }else if(function.equals("300038")){
                    // Both the discount and supplement paths call pulsado_dto_global, and this
                    // flag is the only difference between them, so it must be set before that
                    // call.
                    pendingGlobalSupplement = false;
                    pulsado_dto_global();
                    botonera_Mostrar_Botonera_Pad_Numerico(true,false,false);
                }else if(function.startsWith("300038")) {
                    //Aplicar directamente el descuento puesto a continuación
                    pendingGlobalSupplement = false;
                    // Skips the six-digit code plus one separator character, so "300038-10"
                    // applies a fixed global discount of 10. The exact code "300038" is caught by
                    // the branch above and opens the numeric pad instead.
                    pulsado_dto_global_fijo(Money.parseOrThrowRounded(function.substring(7)));
                }else if(function.equals("PLU")){
                    functionPLU();

                }else if(function.equals("CREDITCARD")) {
                    loadPaymentMethods();

                    // A positive total opens the payment dialog and a negative one opens the
                    // refund dialog with the absolute amount; a zero total shows neither.
                    if (currentSell.getSellTotal(true) > 0)
                        GlobalProcess.showPaymentSelectionDialog(activity);

                    if (currentSell.getSellTotal(true) < 0)
                        GlobalProcess.showRefundSelectionDialog(activity, "", Math.abs(currentSell.getSellTotal(true)), "", "");
                }else if(function.equals("CREDITCARDREFUND")) {
                    // Opens the refund dialog with a zero amount, independent of the current sell
                    // total.
                    GlobalProcess.showRefundSelectionDialog(activity, "", 0.0, "", "");

                }else if(function.equals("BORRAR")){
                    pulsado_borrar();
                }else if(function.equals("900910")){
                    activity.onBackPressed();
                }else if(function.equals("100100")){
                    sendFuntionToSystem(function,"", "",true,true,0);
                }else if(function.equals("100103")){
                    sendFuntionToSystem(function,"", "",true,true,0);
                }else if(function.equals("100110")){
                    sendFuntionToSystem(function,"","",true,true,0);
                }else if(function.equals("100113")){
                    sendFuntionToSystem(function,"","",true,true,0);
                }else if(function.equals("100200")){
                    // A Z close runs locally only when connected to the cloud; otherwise the user
                    // is told to close from the server screen.
                    if(Globals.versionCloudConnected) pulsadoHacerZ();
                    else GlobalProcess.sendPrintToScreen(activity,"Debe realizar el cierre de caja desde la pantalla del servidor","Cierre de caja",true,false,"");



                }
                else if(function.equals("100210")) {
                    if(Globals.versionCloudConnected ) pulsadoReimprimirZ();
                    else GlobalProcess.sendPrintToScreen(activity,"Debe realizar la operación en la pantalla del servidor","Cierre de caja",true,false,"");
                }
                else if(function.equals("200000") || function.equals("200001") || function.equals("200100") || function.equals("200101") || function.equals("200110") || function.equals("200111")  || function.equals("200200") || function.equals("200201")){

                    beginCashMovement(function);

                }
                else if(function.equals("200127")){
                    pulsado_Pagar_Con_Tarjeta_Chip("");
                }
                else if(function.equals("200330")) pulsado_Cambio_Mesas();
                else if(function.equals("200335")) pulsado_Cobrar_Parte();
                else if(function.equals("200340")) pulsado_Anular_Mesa();



                else if(function.equals("200300") || function.equals("MESA")){

                    Pulsado_Mesa(0);
                }
                else if(function.equals("200360")) pulsado_Visual_Mesas(true,true);
                else if(function.equals("200370")) pulsado_Cambiar_Comensales();
                else if(function.equals("200395")) pulsado_La_Cuenta();
                else if(function.equals("230300")) pulsado_Nuevo_Presupuesto();
                else if(function.equals("230310")) pulsado_Abrir_Presupuesto(false);
                else if(function.equals("230311")) pulsado_Abrir_Presupuesto(true);
                else if(function.equals("230340")) pulsado_Anular_Presupuesto();
                else if(function.equals("230320")) pulsado_Convertir_Presupuesto_Factura();

                else if(function.equals("310100")) pulsado_Nuevo_Albaran_Compra();
                else if(function.equals("320100")) pulsado_Nueva_Factura_Compra();
                else if(function.equals("310110")) pulsado_Buscar_Albaran_Compra();
                else if(function.equals("320110")) pulsado_Buscar_Factura_Compra();

                else if(function.equals("300000")) pulsado_descontar();
                else if(function.equals("300001")) pressedGenerateVoucher();
                else if(function.equals("300011")) pressedPayWithVoucher();
                else if(function.equals("300300")) beginRateSelection("manual");
                else if(function.equals("300301")) beginRateSelection("next_item");
                else if(function.equals("300302")) beginRateSelection("convert_sell");
                else if(function.equals("300020")) pulsado_invitar();
                else if(function.equals("300027")) currentSell.Seleccionar_Todo();
                else if(function.equals("300028")) currentSell.Seleccionar_Invertir();

                else if(function.equals("300029")) currentSell.Seleccionar_Cancelar();


                else if(function.equals("ARTICULO_SUBIR")) currentSell.Seleccionar_Mover(true);
                else if(function.equals("ARTICULO_BAJAR")) currentSell.Seleccionar_Mover(false);
                else if(function.equals("300032")) pulsado_AnadirNota("");
                else if(function.equals("300031")) pulsado_Cambio_Descripcion("");
                else if(function.equals("300035")) pulsado_cambio_cambio_precio();
                else if(function.equals("300036")) pulsado_cambio_cambio_cantidad();
                else if(function.equals("300037")) pulsado_dto_linea();
                else if(function.equals("300039")) {
                    // Set to true before the call so the same global-discount path and numeric pad
                    // act as a supplement; 300038 resets it to false.
                    pendingGlobalSupplement = true;
                    pulsado_dto_global();
                    botonera_Mostrar_Botonera_Pad_Numerico(true,false,false);
                }
                else if(function.equals("300042") || function.equalsIgnoreCase("RECLAMAR")) pulsado_reclamar();

                else if(function.equals("300043")) pulsado_Mensaje_Cocina();
                else if(function.equals("300050")) pulsado_Mostrar_Aditivos_Seleccionado();
                else if(function.equals("300055") ) {
                    // Prefers the additives keypad when it exists and falls back to the local
                    // handler when it is null.
                    if(Tpv.botoneraAdditives != null) Tpv.botoneraAdditives.Pulsado_con_sin(false);
                    else Pulsado_con_sin(false);
                }
                else if(function.equals("300070")) pulsado_buscador_articulos();
                else if(function.equals("300100")) pulsado_mercancia_nueva();
                else if(function.equals("301100")) pulsado_inventario_nueva();

                else if(function.equals("300201")) pulsado_Camarero_Anular();
                else if(function.equals("300200")|| function.equals("300202")) showWaiterScreen();
                else if(function.equals("300080")) showCustomerScreen();
                else if(function.equals("300081") || function.equals("300082")) beginRemoteCustomerSearch(function);

                else if(function.equals("400000")) sendFuntionToSystem(function, "","",false,false,0);
                else if(function.equals("400001")) ImpRouterLocalDocumentManager.openSecondaryCashDrawer(activity);
                else if(function.equals("500100")) functionItemByCodebar("");
                else if(function.equals("500101")) functionGetExternalCodeBar();
                else if(function.equals("500102")) functionOfferQr();

                else if(function.equals("800000") ) {
                    SharedPreferences prefs=Prefs.get(activity);
                    // Reads the stored value before flipping it, so the toggle inverts what is
                    // persisted rather than a possibly stale in-memory flag. It is saved straight
                    // away.
                    Globals.optPrintTickets=prefs.getBoolean("optPrintTickets",true);
                    Globals.optPrintTickets=!Globals.optPrintTickets;
                    Globals.savePreferences(prefs);
                    logD("TPV","PRINT_FLOW:toggleDocumentsPrinting optPrintTickets=" + Globals.optPrintTickets);
                    if(Globals.optPrintTickets) DialogFunctions.showToast(activity.getApplicationContext(),activity.getResources().getString(R.string.printTicketsActive));
                    else DialogFunctions.showToast(activity.getApplicationContext(),activity.getResources().getString(R.string.printTicketsCancelled));

                }else if(function.equals("401135")) {
                    toggleDocumentsToScreen();
                }else if(function.equals("401136")) {
                    toggleCommandsToScreen();
                }
                else if(function.equals("800100") ) {
                    Intent intentCommands = new Intent(activity, ScreenImpRouterPendingCommands.class);
                    activity.startActivity(intentCommands);

                }
                else if(function.equals("800130")) pulsado_No_Imprimir_En_Cocina();
                else if(function.equals("800617")) synchronizeSystemData();
                else if(function.equals("800300")) sendFuntionToSystem(function,"","",true,false,0);
                else if(function.equals("800310")) Pulsado_reimprimir_ticket();
                else if(function.equals("801355")) Pulsado_anular_ultimo_ticket();
                else if(function.equals("800355")) Pulsado_anular_ticket();
                else if(function.equals("800320")) sendFuntionToSystem(function,"","",true,false,0);
                else if(function.equals("800330")) Pulsado_reimprimir_albaran();
                else if(function.equals("801358")) Pulsado_anular_ultimo_albaran();
                else if(function.equals("800358")) Pulsado_anular_albaran();
                else if(function.equals("900927")) downloadPendingCloudTables();
                else logD( "TPV","Funcion_Pulsada sin rama de despacho: " + function);
    }

    /**
     * Whitelist of codes the dispatcher accepts. Prefix checks on letter codes use the upper-cased
     * copy, while numeric prefixes are case-free and use the raw string. A code accepted here but
     * without a branch only logs "sin rama de despacho".
     */
    private static boolean isSupportedTpvFunction(String function){
        if(function==null || function.equals("")) return false;
        String normalized=function.toUpperCase(Locale.ROOT);
        // "PLU" as a prefix also covers the bare "PLU" code. Codes ending in extra data (SALON,
        // FDP, 300038 and the 7005xx payments) are matched by prefix, everything else exactly.
        if(normalized.startsWith("PLU") || normalized.startsWith("FAMILIA") || normalized.startsWith("CAMARERO") || normalized.startsWith("AGENTE")
                || normalized.startsWith("SALON") || normalized.startsWith("FDP")
                || function.startsWith("700500") || function.startsWith("700502") || function.startsWith("700503")
                || function.startsWith("700504") || function.startsWith("700505") || function.startsWith("700506")
                || function.startsWith("700512") || function.startsWith("700513") || function.startsWith("200121")
                || function.startsWith("200125")
                || function.startsWith("300038")
                || normalized.equals("RECLAMAR") || RepairModuleEntry.isFunction(normalized)
        ) return true;
        switch(normalized){
            case "PLU":
            case "CREDITCARD":
            case "CREDITCARDREFUND":
            case "BORRAR":
            case "TABLEPAYMENTS":
            case "MESA":
            case "900910":
            case "100100":
            case "100103":
            case "100110":
            case "100113":
            case "100200":
            case "100210":
            case "200000":
            case "200001":
            case "200100":
            case "200101":
            case "200110":
            case "200111":
            case "200127":
            case "200200":
            case "200201":
            case "200300":
            case "200330":
            case "200335":
            case "200340":
            case "200360":
            case "200370":
            case "200395":
            case "230300":
            case "230310":
            case "230311":
            case "230320":
            case "230340":
            case "300000":
            case "300001":
            case "300011":
            case "300020":
            case "300027":
            case "300028":
            case "300029":
            case "ARTICULO_SUBIR":
            case "ARTICULO_BAJAR":
            case "300031":
            case "300032":
            case "300035":
            case "300036":
            case "300037":
            case "300039":
            case "300042":
            case "300043":
            case "300050":
            case "300055":
            case "300070":
            case "300080":
            case "300081":
            case "300082":
            case "300100":
            case "300200":
            case "300201":
            case "300202":
            case "300300":
            case "300301":
            case "300302":
            case "301100":
            case "310100":
            case "310110":
            case "320100":
            case "320110":
            case "400000":
            case "400001":
            case "401135":
            case "401136":
            case "500100":
            case "500101":
            case "500102":
            case "800000":
            case "800100":
            case "800130":
            case "800617":
            case "800300":
            case "800310":
            case "800355":
            case "800320":
            case "800330":
            case "801355":
            case "800358":
            case "801358":
            case "900927":
                return true;
            default:
                return false;
        }
    }

    /**
     * Applies the same trim and upper-casing as Funcion_Pulsada, so tests see the normalized code.
     * Null gives false.
     */
    public static boolean isSupportedTpvFunctionForTest(String function){
        if(function==null) return false;
        return isSupportedTpvFunction(function.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * Returns true whenever the code belongs to one of these families, even if the action fails,
     * so the caller stops dispatching. An invalid id shows the unsupported message instead.
     */
    private static boolean executeConfiguredDirectFunction(String function){
        String normalized=function.toUpperCase(Locale.ROOT);
        // Requires text after "PLU", so the bare "PLU" code is left for functionPLU in the main
        // chain.
        if(normalized.startsWith("PLU") && function.length()>3){
            int itemId=Functions.mathIntegerFromString(function.substring(3),0);
            // Only positive ids add an item; for example, "PLU25" adds item 25.
            if(itemId>0) Nuevo_Articulo_Pulsado(itemId,"",0,0,true);
            else showUnsupportedTpvFunction(function);
            return true;
        }
        if(normalized.startsWith("FAMILIA")){
            int familyId=Functions.mathIntegerFromString(function.substring("FAMILIA".length()),0);
            // A missing item keypad counts as a family that could not be opened.
            boolean opened=botoneraItems!=null && botoneraItems.openFamilyFromFunction(familyId);
            if(opened) botonera_Mostrar_Botonera_Inicial_de_Trabajo();
            else showUnsupportedTpvFunction(function);
            return true;
        }
        if(normalized.startsWith("CAMARERO") || normalized.startsWith("AGENTE")){
            // Strips whichever prefix matched; for example, "AGENTE7" and "CAMARERO7" both select
            // waiter 7.
            int waiterId=Functions.mathIntegerFromString(function.substring(normalized.startsWith("CAMARERO")?"CAMARERO".length():"AGENTE".length()),0);
            selectDirectWaiter(waiterId,function);
            return true;
        }
        return false;
    }

    /**
     * Looks the code up first among waiter codes, then among waiter ids. Non-numeric values parse
     * to 0, and a code of 0 or less matches nobody.
     */
    private static void selectDirectWaiter(int codigoCamarero, String acceptedCode) {
        Waiter waiterToSelect = null;

        if (codigoCamarero > 0) {
            if (Tpv.listWaiters != null) {
                for (Waiter candidate : Tpv.listWaiters) {
                    if (candidate == null) continue;
                    if (Functions.mathIntegerFromString(candidate.getCodcamarero(), 0) == codigoCamarero) {
                        waiterToSelect = candidate;
                        break;
                    }
                }

                if (waiterToSelect == null) {
                    for (Waiter candidate : Tpv.listWaiters) {
                        if (candidate == null) continue;
                        if (Functions.mathIntegerFromString(candidate.getId_camarero(), 0) == codigoCamarero) {
                            waiterToSelect = candidate;
                            break;
                        }
                    }
                }
            }
        }

        if (waiterToSelect == null) {
            showUnsupportedTpvFunction(acceptedCode);
            return;
        }

        // An empty password selects at once. getPass() must not be null here.
        if (waiterToSelect.getPass().equals("")) {
            Camarero_seleccionado(waiterToSelect);
            return;
        }

        final Waiter waiterToSelectCopy = waiterToSelect;
        // The callback and state are stored before the number screen opens. The screen receives
        // the expected password and runs the callback on success.
        Globals.setPendingFunctionGroupPasswordSuccess(new Runnable() {
            @Override
            public void run() {
                Camarero_seleccionado(waiterToSelectCopy);
            }
        });
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Pedir_Clave_Grupo_Funciones;

        Intent pedir_clave = new Intent(activity, ScreenGetNumber.class);
        pedir_clave.putExtra("title", String.format(activity.getResources().getString(R.string.botonera_waiters_ask_password), waiterToSelect.getNombre()));
        pedir_clave.putExtra("defaultValue", "");
        pedir_clave.putExtra("password", waiterToSelect.getPass());
        activity.startActivity(pedir_clave);
    }

    private static void showUnsupportedTpvFunction(String acceptedCode) {
        String message = activity.getString(R.string.tpv_funcion_no_disponible, acceptedCode);
        DialogFunctions.showToastLong(activity, message);
        if (mi_visor != null) {
            mi_visor.Cadena_Visor_Sonido(activity.getString(R.string.visor_function), activity.getString(R.string.visor_unavailable));
        }
        AppLog.w("TPV", "Unsupported TPV function code=" + acceptedCode);
    }

    private static void pulsado_No_Imprimir_En_Cocina() {
        if (currentSell == null || !currentSell.isAlgun_articulo_seleccionado()) {
            DialogFunctions.showToastLong(activity, R.string.tpv_funcion_no_imprimir_cocina_seleccione);
            return;
        }

        if (isPartialTableReadOnly()) {
            DialogFunctions.showToastLong(activity, R.string.split_table_cancel_changes);
            return;
        }

        // Informative lines are neither marked nor deselected. Every other selected line is
        // deselected even when it had nothing left to mark.
        int selectedCount = 0;
        for (SellItem selectedItem : currentSell.mis_Articulos) {
            if (selectedItem != null && selectedItem.isSeleccionado() && !selectedItem.isInformativo()) {
                selectedCount += markSellItemAsAlreadyPrinted(selectedItem);
                selectedItem.setSeleccionado(false);
            }
        }

        // The grid is refreshed before the buttons, so both reflect the cleared selection.
        if (sellGrid != null) {
            sellGrid.Mostrar_adaptador_items_Venta();
        }
        actualizar_botonera_por_estado_seleccion();

        if (selectedCount > 0) {
            DialogFunctions.showToast(activity, R.string.tpv_funcion_no_imprimir_cocina_ok);
            if (mi_visor != null) {
                mi_visor.Cadena_Visor_Sonido(activity.getString(R.string.visor_order),
                        activity.getString(R.string.visor_not_printed));
            }
            AppLog.d("TPV", "IMPROUTER_MANUAL_SKIP marked=" + selectedCount
                    + " table=" + currentSell.getVenta_mesa_numero());
        } else {
            DialogFunctions.showToastLong(activity, R.string.tpv_funcion_no_imprimir_cocina_sin_pendientes);
        }
    }

    /**
     * Flags the line and its menu components as already sent to the kitchen and returns how many
     * lines changed. A menu whose components are all new counts 1 plus each component. Deleted
     * lines return 0 without visiting their components.
     */
    private static int markSellItemAsAlreadyPrinted(SellItem item) {
        if (item == null || item.isBorrado()) {
            return 0;
        }

        int marked = 0;
        // Lines that were already processed are left unmodified and are not counted.
        if (!item.isImpRouterCommandProcessed()) {
            marked = 1;
            item.setImpRouterCommandProcessed(true);
            item.setModificado(true);
        }

        if (item.articulos_del_menu != null) {
            for (SellItem componente : item.articulos_del_menu) {
                marked += markSellItemAsAlreadyPrinted(componente);
            }
        }
        return marked;
    }

    /**
     * mi_visor must be non-null. Display text that is non-numeric or 0 or less sounds the error
     * instead of adding an item.
     */
    private static void functionPLU() {
        Integer codigo_plu = 0;

        codigo_plu = Functions.mathIntegerFromString(mi_visor.getCurrentVisorTextValue1(), 0);
        // Comprobamos que se puede buscar el codigo plu
        if (codigo_plu.intValue() > 0) {
            Nuevo_Articulo_Pulsado(codigo_plu, "", 0, 0, true);
        } else {
            sonido_error();
        }

    }

    //BUSCAR ARTICULOS
    private static void pulsado_buscador_articulos() {

        logD("TPV", "pulsado_buscador_articulos");

        // The state must be set before the search screen opens, so its result is routed to item
        // selection.
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Seleccionando_Articulo;
        //Llamamos a buscar por palabras
        Intent seleccionar_categoria = new Intent(activity, ScreenFindItem.class);
        seleccionar_categoria.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(seleccionar_categoria);


        logD("TPV", "pulsado_buscador_articulos FIN");
    }

    private static void pulsado_Mensaje_Cocina() {
        Globals.loadPreferences(Tpv.activity);

        // Kitchen messages apply only to a table sale with a number above 0.
        if (!isCurrentSellInsidePositiveTable()) {
            DialogFunctions.InfoDialog(Tpv.activity, Tpv.activity.getResources().getString(R.string.table_quick_action_title), Tpv.activity.getResources().getString(R.string.table_quick_action_only_table));
            return;
        }

        Intent seleccionar_mensaje_cocina = new Intent(Tpv.activity, ScreenTableKitchenMessages.class);
        seleccionar_mensaje_cocina.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Tpv.activity.startActivity(seleccionar_mensaje_cocina);
    }

    /**
     * Only a table sale whose number parses to a value above 0 qualifies. A number that does not
     * parse gives false.
     */
    private static boolean isCurrentSellInsidePositiveTable() {
        if (currentSell == null || !currentSell.isVenta_mesa()) {
            return false;
        }

        try {
            return Integer.valueOf(currentSell.getVenta_mesa_numero()).intValue() > 0;
        } catch (NumberFormatException rex) {
            return false;
        }
    }

    public static boolean addKitchenMessageItem(int templateArticleId, String customText) {

        if (templateArticleId <= 0) {
            return false;
        }

        // A result whose article id is 0 counts as a failed lookup, so nothing is added.
        SellItem nuevo_Articulo = generate_New_Sell_Item(templateArticleId, customText, 0, 0, false);

        if (nuevo_Articulo == null || nuevo_Articulo.getid_articulo() == 0) {
            sonido_error();
            return false;
        }

        return prepareAndAddKitchenMessageItem(nuevo_Articulo, "article", templateArticleId);
    }

    public static void startManualKitchenMessageText(int templateArticleId) {
        pendingManualKitchenMessageTemplateArticleId = templateArticleId;
        Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_mensaje_cocina_manual;
        logD("TPV", "TABLE_QUICK_ACTION:start_manual_text templateArticleId=" + templateArticleId);
    }

    /**
     * The pending template is cleared before use, so a later manual entry cannot reuse it.
     */
    public static void pulsado_Mensaje_Cocina_Manual(String theText) {
        int templateArticleId = pendingManualKitchenMessageTemplateArticleId;
        pendingManualKitchenMessageTemplateArticleId = 0;

        if (addManualKitchenMessageItem(templateArticleId, theText)) {
            DialogFunctions.showToast(activity, activity.getResources().getString(R.string.table_quick_action_added));
        }
    }

    /**
     * Text is trimmed, and blank or null text is refused with the error sound. A template id above
     * 0 builds the line from that article. Otherwise a line with article id 0 is built.
     * currentSell must be non-null.
     */
    public static boolean addManualKitchenMessageItem(int templateArticleId, String rawText) {

        if (rawText == null || rawText.trim().equals("")) {
            sonido_error();
            return false;
        }

        String text = rawText.trim();
        SellItem nuevo_Articulo = null;

        if (templateArticleId > 0) {
            // Plantilla seleccionada: creamos el item a partir del articulo real y sustituimos su nombre por el texto libre.
            nuevo_Articulo = generate_New_Sell_Item(templateArticleId, "", 0, 0, false);
            if (nuevo_Articulo == null || nuevo_Articulo.getid_articulo() == 0) {
                sonido_error();
                return false;
            }
        } else {
            // Texto manual puro: no se asocia a ningun articulo de catalogo.
            nuevo_Articulo = new SellItem(DatabaseProvider.get());
            nuevo_Articulo.iniciar();
            nuevo_Articulo.setId_tarifa(currentSell.getId_tarifa());
            nuevo_Articulo.setid_articulo(0);
            nuevo_Articulo.setPlu("MENSAJE_COCINA");
            if (selectedWaiter != null) {
                nuevo_Articulo.setId_camarero(selectedWaiter.getId_camarero());
            }
        }

        nuevo_Articulo.setNombre(text);

        return prepareAndAddKitchenMessageItem(nuevo_Articulo, "manual", templateArticleId);
    }

    /**
     * Forces a zero-price, quantity 1, tax-free informative line. It always returns true once
     * reached.
     */
    private static boolean prepareAndAddKitchenMessageItem(SellItem nuevo_Articulo, String source, int templateArticleId) {
        // Los mensajes de cocina son apuntes informativos a importe cero.
        nuevo_Articulo.setInformativo(true);
        nuevo_Articulo.setTipo_normal(true);
        nuevo_Articulo.setTipo_varios(false);
        nuevo_Articulo.setTipo_tyc(false);
        nuevo_Articulo.setTipo_menu(false);
        nuevo_Articulo.setTipo_recarga(false);
        nuevo_Articulo.setRecarga_importe(0.0);
        nuevo_Articulo.setRecarga_regalo_importe(0.0);
        nuevo_Articulo.setPago_contador("");
        nuevo_Articulo.setPago_contador_qty(1L);
        nuevo_Articulo.setInvitar_Activo(false);
        nuevo_Articulo.setDescontar_Activo(false);
        nuevo_Articulo.setQuantity(1.0);
        nuevo_Articulo.setLineDiscount(0.0);
        nuevo_Articulo.setTax1(0.0);
        nuevo_Articulo.setSellTax2(0.0);
        nuevo_Articulo.setIvaventaincluido(true);
        nuevo_Articulo.setSellIsActive(true);
        nuevo_Articulo.setUnitPriceWithOrWithoutTax(0.0, true);
        nuevo_Articulo.setModificado(true);
        // The line total is computed before the line is added. The sale total is recalculated
        // after, so it includes the line.
        nuevo_Articulo.CalculateItemTotal(currentSell.getGlobalDiscount(), selectedCustomer.getCustomerRecEq());

        currentSell.mis_Articulos.add(nuevo_Articulo);
        currentSell.calculateSellTotal();
        if (sellGrid != null) {
            sellGrid.Mostrar_adaptador_items_Venta();
        }
        funcion_subtotal();

        logD("TPV", "TABLE_QUICK_ACTION:add_kitchen_message idArticulo=" + nuevo_Articulo.getid_articulo()
                + " nombre=" + nuevo_Articulo.getNombreNormal()
                + " source=" + source
                + " templateArticleId=" + templateArticleId
                + " mesa=" + currentSell.getVenta_mesa_numero());
        return true;
    }

    /**
     * The sale is switched to a goods-entry table with number 0 only after sending and
     * reinitialising succeed.
     */
    private static void pulsado_mercancia_nueva() {
        if (sendTableDataAndInitializeSell(false, "", false)) {
            currentSell.setVenta_mesa_subtipo(SellData.enm_tipos_mesas.cst_almacen_entrada_mercancia);
            currentSell.setVenta_mesa_numero(0);
            currentSell.setVenta_mesa(true);
            sellGrid.Mostrar_adaptador_items_Venta();
            botoneraItems.setArticulos_venta(false);
            funcion_subtotal();
        } else {
            logD("TPV", "No se ha podido enviar, cancelado");
        }
    }

    /**
     * The sale is switched to an inventory table with number 0 only after sending and
     * reinitialising succeed.
     */
    private static void pulsado_inventario_nueva() {
        if (sendTableDataAndInitializeSell(false, "", false)) {
            currentSell.setVenta_mesa_subtipo(SellData.enm_tipos_mesas.cst_almacen_inventario);
            currentSell.setVenta_mesa_numero(0);
            currentSell.setVenta_mesa(true);
            sellGrid.Mostrar_adaptador_items_Venta();
            botoneraItems.setArticulos_venta(false);
            funcion_subtotal();
        } else {
            logD("TPV", "No se ha podido enviar, cancelado");
        }
    }

    /**
     * Works in two calls. Outside the note state it opens the text screen. Back in the note state
     * it applies the text, and empty text means cancel.
     */
    public static void pulsado_AnadirNota(String nota) {
        logD("TPV", "Pulsado boton a\u00f1adir nota: " + Globals.Ultimo_Estado + " texto=" + nota);
        // Solo lo hacemos si hay algun articulo del ticket seleccionado
        if (currentSell.isAlgun_articulo_seleccionado()) {
            // si el estado actual es el de pedir la nota, entonces se la cambiamos
            if (Globals.Ultimo_Estado == Globals.Posicion_Actual.enm_nueva_nota) {
                // Si esta vacia, es que lo han cancelado, no cambiamos nada
                if (nota.equals("")) {
                    // Cancelling only resets the state to subtotal and leaves the lines untouched.
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.pulsado_Subtotal;
                } else {
                    // Ejecutamos la orden de añadir la nota
                    currentSell.anadirNotaAArticulo(nota);
                    // Actualizar el subtotal y la venta
                    funcion_subtotal();
                }
                // Si no estamos pidiendo la nota, entonces la pedimos
            } else {

                // Lines with a positive idd cannot take a note. Only the first selected line is
                // checked.
                if (currentSell.mis_Articulos.get(currentSell.getFirstSelectedId()).getIdd() > 0) {
                    DialogFunctions.InfoDialog(Tpv.activity, Tpv.activity.getResources().getString(R.string.can_not_execute_function), Tpv.activity.getResources().getString(R.string.add_note_not_alloweb));
                } else {

                    Globals.Peticion_Numero_comparar_con_Clave = "";
                    // Si el estado activo no es el de pedir nota, entonces lo ponemos y se la pedimos
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_nueva_nota;
                    // Invocamos la actividad para que nos devuelva un texto libre
                    Intent pedir_texto_libre = new Intent(Tpv.activity, ScreenGetText.class);
                    pedir_texto_libre.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Ponemos el titulo en la actividad para que sepa lo que tiene que solicitar
                    pedir_texto_libre.putExtra("title", Tpv.activity.getResources().getString(R.string.add_item_note_title));
                    // Le informamos que es para texto libre
                    pedir_texto_libre.putExtra("getText", true);
                    pedir_texto_libre.putExtra("defaultValue", "");
                    // La invocamos
                    Tpv.activity.startActivity(pedir_texto_libre);

                    logD("TPV", "enm_nueva_nota");
                }
            }
        } else {
            mi_visor.Cadena_Visor_Sonido(Tpv.activity.getString(R.string.visor_select), Tpv.activity.getString(R.string.visor_item));
        }
    }

    /**
     * Same two-call flow as adding a note, with the current name offered as the default text.
     */
    public static void pulsado_Cambio_Descripcion(String nota) {
        logD("TPV", "Pulsado boton cambio descripcion: " + Globals.Ultimo_Estado + " texto=" + nota);
        // Solo lo hacemos si hay algun articulo del ticket seleccionado
        if (currentSell.isAlgun_articulo_seleccionado()) {
            // si el estado actual es el de pedir la descripcion, entonces se la cambiamos
            if (Globals.Ultimo_Estado == Globals.Posicion_Actual.enm_nueva_descripcion) {
                // Si esta vacia, es que lo han cancelado, no cambiamos nada
                if (nota.equals("")) {
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.pulsado_Subtotal;
                } else {
                    // Ejecutamos la orden de cambiar la descripcion
                    currentSell.cambiarDescripcionASeleccionados(nota);
                    // Actualizar el subtotal y la venta
                    funcion_subtotal();
                }
                // Si no estamos pidiendo el cambio, entonces la pedimos
            } else {
                // Lines with a positive idd cannot be renamed. Only the first selected line is
                // checked.
                if (currentSell.mis_Articulos.get(currentSell.getFirstSelectedId()).getIdd() > 0) {
                    DialogFunctions.InfoDialog(Tpv.activity, Tpv.activity.getResources().getString(R.string.can_not_execute_function), Tpv.activity.getResources().getString(R.string.change_description_not_alloweb));
                } else {
                    // recuperamos el texto para pasarlo como valor por defecto en la pantalla de pedir texto libre
                    String descripcion_a_modificar = currentSell.mis_Articulos.get(currentSell.getFirstSelectedId()).getNombreNormal();

                    Globals.Peticion_Numero_comparar_con_Clave = "";
                    // Si el estado activo no es el de pedir descripcion, entonces lo ponemos y se la pedimos
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_nueva_descripcion;
                    // Invocamos la actividad para que nos devuelva un texto libre
                    Intent pedir_texto_libre = new Intent(Tpv.activity, ScreenGetText.class);
                    pedir_texto_libre.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Ponemos el titulo en la actividad para que sepa lo que tiene que solicitar
                    pedir_texto_libre.putExtra("title", Tpv.activity.getResources().getString(R.string.change_description_title));
                    // Le pasamos el texto actual como valor por defecto
                    pedir_texto_libre.putExtra("defaultValue", descripcion_a_modificar);
                    // La invocamos
                    Tpv.activity.startActivity(pedir_texto_libre);

                    logD("TPV", "enm_nueva_descripcion");
                }
            }
        } else {
            mi_visor.Cadena_Visor_Sonido(Tpv.activity.getString(R.string.visor_select), Tpv.activity.getString(R.string.visor_item));
        }
    }

    /**
     * Every condition must hold. A line that is itself a claim cannot be claimed again.
     */
    public static boolean canClaimSellItem(SellItem item) {
        return item != null
                && !isDirectSellWithoutTable()
                && isClaimablePersistedLine(item)
                && !item.isBorrado()
                && !item.isInformativo()
                && !item.isMenuSeparatorLine()
                && remainingClaimQuantity(item) >= 1
                && !isClaimLine(item);
    }

    /**
     * Units still open for claiming on a line. For example, a line with quantity 3 and claim lines
     * totalling 1 leaves 2. The sign of the quantity is ignored, and anything under 1 unit yields
     * 0.
     */
    public static double remainingClaimQuantity(SellItem item) {
        if (item == null) {
            return 0;
        }

        double originalQuantity = Math.abs(item.getQuantity());
        if (originalQuantity < 1) {
            return 0;
        }

        String originalUuid = item.getExistingItemUuid().trim();
        // Without a UUID no claim line can point at this line. The claim-requested flag then
        // stands for the whole quantity.
        if (originalUuid.equals("")) {
            return item.isClaimRequested() ? 0 : originalQuantity;
        }

        double claimedQuantity = claimedQuantityForUuid(currentSell == null ? null : currentSell.mis_Articulos, originalUuid);
        // The flag is set but no matching claim lines are found (below 0.0001), so the line is
        // treated as fully claimed.
        if (claimedQuantity < 0.0001 && item.isClaimRequested()) {
            return 0;
        }
        return Math.max(0, originalQuantity - claimedQuantity);
    }

    /**
     * Sums the absolute quantities of the claim lines aimed at the UUID, recursing into menu
     * components. Deleted lines are skipped together with their components.
     */
    private static double claimedQuantityForUuid(List<SellItem> list, String originalUuid) {
        if (list == null || originalUuid == null || originalUuid.equals("")) {
            return 0;
        }

        double total = 0;
        for (SellItem candidate : list) {
            if (candidate == null || candidate.isBorrado()) {
                continue;
            }

            // Target UUIDs are compared trimmed, matching the trimmed source UUID.
            if (isClaimLine(candidate) && originalUuid.equals(candidate.getClaimTargetLineUuid().trim())) {
                total += Math.abs(candidate.getQuantity());
            }

            total += claimedQuantityForUuid(candidate.articulos_del_menu, originalUuid);
        }
        return total;
    }

    public static boolean canSelectSellItem(SellItem item) {
        return item != null && !isClaimLine(item) && !isLockedInformativeItem(item);
    }

    /**
     * Informative lines that pass the command check for delete permission are locked against
     * selection.
     */
    public static boolean isLockedInformativeItem(SellItem item) {
        return item != null && item.isInformativo() && isCommandedForDeletePermission(item);
    }

    /**
     * False when nothing is selected. Deleted lines are ignored.
     */
    public static boolean hasOnlySelectedInformativeItems() {
        if (currentSell == null || currentSell.mis_Articulos == null) {
            return false;
        }

        boolean hasSelected = false;
        for (SellItem candidate : currentSell.mis_Articulos) {
            if (candidate == null || candidate.isBorrado() || !candidate.isSeleccionado()) {
                continue;
            }
            if (!candidate.isInformativo()) {
                return false;
            }
            hasSelected = true;
        }
        return hasSelected;
    }

    /**
     * Only table sales with subtype 10 are read-only.
     */
    public static boolean isPartialTableReadOnly() {
        return currentSell != null
                && currentSell.isVenta_mesa()
                && currentSell.getVenta_mesa_subtipo() == 10;
    }

    /**
     * Lines with a positive idd are claimable. Negative idd lines are claimable only once their
     * kitchen command is processed. An idd of 0 never is.
     */
    private static boolean isClaimablePersistedLine(SellItem item) {
        if (item == null) {
            return false;
        }
        if (item.getIdd() > 0) {
            return true;
        }
        return item.getIdd() < 0 && item.isImpRouterCommandProcessed();
    }

    /**
     * A null sale counts as direct so nothing can be claimed. A negative table number means a
     * direct sale, while table 0 does not. A number that does not parse falls back to the table
     * flag.
     */
    private static boolean isDirectSellWithoutTable() {
        if (currentSell == null) {
            return true;
        }
        try {
            return Integer.valueOf(currentSell.getVenta_mesa_numero()) < 0;
        } catch (NumberFormatException rex) {
            return !currentSell.isVenta_mesa();
        }
    }

    /**
     * An out-of-range position shows the select-item message. A valid claimable line becomes the
     * only selection. Menus open a screen to pick the component.
     */
    public static void pulsado_ReclamarLinea(int position) {
        if (position < 0 || position >= currentSell.mis_Articulos.size()) {
            showSelectItemMessage();
            return;
        }

        SellItem item = currentSell.mis_Articulos.get(position);
        if (!canClaimSellItem(item)) {
            DialogFunctions.InfoDialog(activity, activity.getResources().getString(R.string.can_not_execute_function), activity.getResources().getString(R.string.sell_grid_items_function_claim_title));
            return;
        }

        currentSell.Seleccionar_SoloEste(position);

        if (item.isTipo_menu()) {
            showClaimMenuScreen(position);
            return;
        }

        beginClaimAction(null, item);
    }

    private static void pulsado_reclamar() {
        if (!currentSell.isAlgun_articulo_seleccionado()) {
            showSelectItemMessage();
            return;
        }
        pulsado_ReclamarLinea(currentSell.getFirstSelectedId());
    }

    private static void showClaimMenuScreen(int menuPosition) {
        if (menuPosition < 0 || menuPosition >= currentSell.mis_Articulos.size()) {
            return;
        }

        Intent claimMenu = new Intent(activity, ScreenClaimMenu.class);
        claimMenu.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        claimMenu.putExtra("menu_position", menuPosition);
        activity.startActivity(claimMenu);
    }

    /**
     * Returns false for bad positions, a non-menu line or a component that cannot be claimed.
     * articulos_del_menu must be non-null on a menu.
     */
    public static boolean reclamarComponenteMenu(int menuPosition, int componentPosition) {
        if (menuPosition < 0 || menuPosition >= currentSell.mis_Articulos.size()) {
            return false;
        }

        SellItem menuItem = currentSell.mis_Articulos.get(menuPosition);
        if (menuItem == null || !menuItem.isTipo_menu() || componentPosition < 0
                || componentPosition >= menuItem.articulos_del_menu.size()) {
            return false;
        }

        SellItem component = menuItem.articulos_del_menu.get(componentPosition);
        if (!canClaimSellItem(component)) {
            return false;
        }

        beginClaimAction(menuItem, component);
        return true;
    }

    /**
     * Exactly 1 open unit is claimed straight away. More opens a quantity prompt; for example, 1.5
     * open asks for a value between 1 and 1.5. Less than 1 does nothing.
     */
    private static void beginClaimAction(SellItem menuItem, SellItem sourceItem) {
        double remainingQuantity = remainingClaimQuantity(sourceItem);
        if (remainingQuantity < 1) {
            return;
        }
        if (remainingQuantity > 1) {
            requestClaimQuantity(menuItem, sourceItem, remainingQuantity);
        } else {
            addClaimLine(menuItem, sourceItem, 1);
            finishClaimAction();
        }
    }

    /**
     * The source line, its menu and the previous state are kept so the number screen's answer can
     * be applied and the state restored. The state must be set before the screen starts.
     */
    private static void requestClaimQuantity(SellItem menuItem, SellItem sourceItem, double remainingQuantity) {
        pendingClaimMenuItem = menuItem;
        pendingClaimSourceItem = sourceItem;
        pendingClaimPreviousState = Globals.Ultimo_Estado;
        Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_pa_Peticion_cantidad_reclamacion;

        Intent requestClaimQuantity = new Intent(activity, ScreenGetNumber.class);
        requestClaimQuantity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        requestClaimQuantity.putExtra("title", activity.getString(R.string.claim_quantity_title));
        requestClaimQuantity.putExtra("defaultValue", formatClaimQuantity(remainingQuantity));
        requestClaimQuantity.putExtra("number_request_type", "claim_quantity");
        requestClaimQuantity.putExtra("number_min_value", 1.0);
        requestClaimQuantity.putExtra("number_max_value", remainingQuantity);
        activity.startActivity(requestClaimQuantity);
    }

    /**
     * Shared static state and actions of the sale screen. Every method assumes activity, currentSell
     * and the controls have been set.
     */

    public static boolean confirmPendingClaimQuantity(String rawQuantity) {
        // Both pending fields are read into locals first because clearPendingClaimQuantity at the
        // next step nulls them before the claim line is built.
        SellItem sourceItem = pendingClaimSourceItem;
        SellItem menuItem = pendingClaimMenuItem;
        if (sourceItem == null) return false;

        double remainingQuantity = remainingClaimQuantity(sourceItem);
        double claimQuantity = Money.parseOrDefault(rawQuantity, -1d);
        // The quantity must be at least 1 and at most the remaining quantity, with a 0.0001
        // tolerance for double rounding. With 3 remaining, "3" is accepted and "0.5" is rejected.
        // Unparsable input becomes -1 and is rejected. On rejection the pending claim stays set,
        // so the user can enter another value.
        if (claimQuantity < 1d || claimQuantity > remainingQuantity + 0.0001) {
            DialogFunctions.showToastLong(activity, activity.getString(R.string.claim_quantity_range_error, formatClaimQuantity(remainingQuantity)));
            return false;
        }

        clearPendingClaimQuantity(true);
        addClaimLine(menuItem, sourceItem, claimQuantity);
        finishClaimAction();
        return true;
    }

    public static void cancelPendingClaimQuantity() {
        clearPendingClaimQuantity(true);
    }

    private static void clearPendingClaimQuantity(boolean restoreState) {
        pendingClaimSourceItem = null;
        pendingClaimMenuItem = null;
        // The previous state is restored only while the claim quantity prompt is still the current
        // state. If another flow has already moved the state on, it is left untouched.
        if (restoreState && Globals.Ultimo_Estado == Globals.Posicion_Actual.enm_pa_Peticion_cantidad_reclamacion) {
            Globals.Ultimo_Estado = pendingClaimPreviousState;
        }
        pendingClaimPreviousState = Globals.Posicion_Actual.Inactivo;
    }

    /**
     * Values within 0.0001 of a whole number print without decimals, so 2.00004 shows as "2".
     * Other values use the screen money format.
     */
    private static String formatClaimQuantity(double quantity) {
        long rounded = Math.round(quantity);
        if (Math.abs(quantity - rounded) < 0.0001) return String.valueOf(rounded);
        return Money.formatForScreen(quantity);
    }

    /**
     * With no menu line, the claim is added to the sale directly. Otherwise it is linked to the
     * menu line.
     */
    private static void addClaimLine(SellItem menuItem, SellItem sourceItem, double claimQuantity) {
        if (menuItem == null) {
            addClaimLineToSell(sourceItem, claimQuantity);
            return;
        }
        addClaimLineToMenu(menuItem, sourceItem, claimQuantity);
    }

    private static void addClaimLineToSell(SellItem sourceItem, double claimQuantity) {
        SellItem claim = buildClaimLine(sourceItem, 0, claimQuantity);
        currentSell.mis_Articulos.add(claim);
        sourceItem.setClaimRequested(true);
        sourceItem.setModificado(true);

        logD("TPV", "CLAIM:add_normal source=" + sourceItem.getNombreNormal()
                + " quantity=" + claimQuantity
                + " claim=" + claim.getNombreNormal());
    }

    private static void addClaimLineToMenu(SellItem menuItem, SellItem sourceItem, double claimQuantity) {
        // The claim is linked to the menu line through idd_enlace, which holds the menu line's
        // idd.
        int linkedIdd = menuItem.getIdd();
        SellItem claim = buildClaimLine(sourceItem, linkedIdd, claimQuantity);
        // These overwrite the menu and group copied from the source in buildClaimLine. The menu
        // always comes from menuItem. The group comes from the source when it is nonzero,
        // otherwise from the menu.
        claim.setId_Menu(menuItem.getId_Menu());
        if (sourceItem.getId_Grupo() != 0) {
            claim.setId_Grupo(sourceItem.getId_Grupo());
        } else {
            claim.setId_Grupo(menuItem.getId_Grupo());
        }
        currentSell.mis_Articulos.add(claim);
        sourceItem.setClaimRequested(true);
        sourceItem.setModificado(true);
        menuItem.setModificado(true);

        logD("TPV", "CLAIM:add_menu menu=" + menuItem.getNombreNormal()
                + " source=" + sourceItem.getNombreNormal()
                + " idd_enlace=" + linkedIdd
                + " quantity=" + claimQuantity
                + " claim=" + claim.getNombreNormal());
    }

    /**
     * Builds an informative claim line tied to the source through its UUID. It has zero price, no
     * discount, no taxes and no invite, so it adds nothing to the total. Uses currentSell and
     * selectedCustomer, which must be non-null.
     */
    private static SellItem buildClaimLine(SellItem sourceItem, int linkedIdd, double quantity) {
        SellItem claim = new SellItem(DatabaseProvider.get());
        claim.iniciar();
        claim.setId_tarifa(currentSell.getId_tarifa());
        // Lines with a positive article id reload article data and keep the source's size and
        // colour. Other lines copy only the id and the PLU.
        if (sourceItem.getid_articulo() > 0) {
            claim.Carga_datos_Articulo(sourceItem.getid_articulo(), false);
            claim.setId_talla(sourceItem.getId_talla());
            claim.setId_color(sourceItem.getId_color());
        } else {
            claim.setid_articulo(sourceItem.getid_articulo());
            claim.setPlu(sourceItem.getPlu());
        }
        // A non-empty source PLU replaces whatever PLU Carga_datos_Articulo loaded.
        if (sourceItem.getPlu() != null && !sourceItem.getPlu().equals("")) {
            claim.setPlu(sourceItem.getPlu());
        }
        // isClaimLine also recognises claim lines by this "RECLAMA " prefix.
        claim.setNombre("RECLAMA " + sourceItem.getNombreNormal());
        claim.setClaimLine(true);
        claim.setClaimTargetLineUuid(sourceItem.getItemUuid());
        claim.setInformativo(true);
        claim.setTipo_normal(true);
        claim.setInvitar_Activo(false);
        claim.setDescontar_Activo(false);
        claim.setQuantity(quantity);
        claim.setLineDiscount(0.0);
        claim.setTax1(0.0);
        claim.setSellTax2(0.0);
        claim.setIvaventaincluido(true);
        claim.setSellIsActive(true);
        claim.setIdd_enlace(linkedIdd);
        claim.setId_Menu(sourceItem.getId_Menu());
        claim.setId_Grupo(sourceItem.getId_Grupo());
        claim.setMenuSeparatorLine(false);
        // Takes the source line's waiter. If that is empty, uses the selected waiter. If there is
        // none, the waiter is left as iniciar set it.
        if (sourceItem.getId_camarero() != null && !sourceItem.getId_camarero().equals("")) {
            claim.setId_camarero(sourceItem.getId_camarero());
        } else if (selectedWaiter != null) {
            claim.setId_camarero(selectedWaiter.getId_camarero());
        }
        claim.setUnitPriceWithOrWithoutTax(0.0, true);
        claim.setImpRouterCommandProcessed(false);
        claim.setModificado(true);
        claim.CalculateItemTotal(currentSell.getGlobalDiscount(), selectedCustomer.getCustomerRecEq());
        return claim;
    }

    /**
     * Needs a non-null name. Matches on the claim flag, or on a name that starts with "RECLAMA "
     * after trimming, ignoring case.
     */
    private static boolean isClaimLine(SellItem item) {
        return item != null
                && item.getNombreNormal() != null
                && (item.isClaimLine() || item.getNombreNormal().trim().toUpperCase().startsWith("RECLAMA "));
    }

    /**
     * Totals are recalculated before the grid and subtotal are refreshed, so both show the amounts
     * including the new claim line.
     */
    private static void finishClaimAction() {
        currentSell.calculateSellTotal();
        sellGrid.Mostrar_adaptador_items_Venta();
        funcion_subtotal();
        DialogFunctions.showToast(activity, activity.getResources().getString(R.string.claim_done));
    }

    private static void showSelectItemMessage() {
        mi_visor.Cadena_Visor_Sonido(
                activity.getResources().getString(R.string.tpv_texto_seleccione_lineas_de_venta_1),
                activity.getResources().getString(R.string.tpv_texto_seleccione_lineas_de_venta_2));
    }

    /**
     * Works in two presses. The first press asks for the destination table and sets
     * Pregunta_Mesa_Destino. A press while in that state sends the table to the entered
     * destination.
     */
    private static void pulsado_Cambio_Mesas() {
        if (Globals.Ultimo_Estado != Globals.Posicion_Actual.Pregunta_Mesa_Destino) {
            if (!currentSell.isVenta_mesa()) {
                mi_visor.Cadena_Visor_Sonido(
                        activity.getResources().getString(R.string.tpv_visor_error_no_existe_mesa_activa_1),
                        activity.getResources().getString(R.string.tpv_visor_error_no_existe_mesa_activa_2));
                return;
            }
            logD("TPV", "Peticion MESA DESTINO");
            mi_visor.pulsado_numero("");
            mi_visor.setCurrentVisorStringQuestion(
                    activity.getResources().getString(R.string.tpv_pregunta_mesa),
                    Visor.QuestionType.NUMBER);
            mi_visor.Cadena_Visor(
                    activity.getResources().getString(R.string.tpv_funcion_intercambio_mesas_visor),
                    mi_visor.getCurrentVisorStringQuestion());
            Globals.Ultimo_Estado = Globals.Posicion_Actual.Pregunta_Mesa_Destino;
            return;
        }

        String destinationTable = mi_visor.getCurrentVisorTextValue1();
        // With nothing typed, the method stays in the question state and nothing is sent.
        if (destinationTable.equals("")) return;
        boolean sent = sendTableDataAndInitializeSell(false, destinationTable, false);
        if (!sent) {
            logD("TPV", "No se ha podido enviar, cancelado");
        }
    }

    /**
     * Only a main table (subtype 0) can be split. Local sync must be enabled and must allow a
     * partial table before the split screen opens.
     */
    private static void pulsado_Cobrar_Parte() {
        if (currentSell == null || !currentSell.isVenta_mesa() || currentSell.getVenta_mesa_subtipo() != 0) {
            DialogFunctions.InfoDialog(activity,
                    activity.getString(R.string.split_table_title),
                    activity.getString(R.string.split_table_requires_table));
            return;
        }

        if (!TableLocalSyncManager.isEnabled(activity)) {
            DialogFunctions.InfoDialog(activity,
                    activity.getString(R.string.split_table_title),
                    activity.getString(R.string.split_table_requires_local_sync));
            return;
        }

        if (!TableLocalSyncManager.canStartPartialTable(currentSell)) {
            DialogFunctions.InfoDialog(activity,
                    activity.getString(R.string.split_table_title),
                    activity.getString(R.string.split_table_requires_printed));
            return;
        }

        Intent intent = new Intent(activity, ScreenSplitTablePart.class);
        activity.startActivity(intent);
    }

    /**
     * The sale is reset and the state set to Inactivo before the snapshot is loaded, so no lines
     * from the previous sale are mixed into the partial table. Ignored when the snapshot or the
     * current sale is null.
     */
    public static void activatePartialTableSnapshot(final JSONObject snapshotJson) {
        if (snapshotJson == null || currentSell == null) return;

        currentSell.initializeSell();
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        TPVProcessV5.processAccessToTableResponse(snapshotJson.toString());
        currentSell.Seleccionar_Cancelar();
        botonera_Mostrar_Botonera_Inicial_de_Trabajo();
        sellGrid.Mostrar_adaptador_items_Venta();
        currentSell.calculateSellTotal();
        // Subtype 10 is shown as a part of a table, and any other subtype as a plain table.
        String tablePrefix = currentSell.getVenta_mesa_subtipo() == 10 ? "PARTE MESA " : "MESA ";
        mi_visor.Cadena_Visor(tablePrefix + currentSell.getVenta_mesa_numero(),
                Money.formatForScreen(currentSell.getSellTotal(true)));
    }

    /**
     * Runs 300 ms later on the calling thread's Looper. The sale and table number are checked when
     * it runs, not when it is posted. If entry is refused at either check, the terminal returns to
     * the idle button set.
     */
    private static void reopenOriginalTableAfterPartialClose(final int tableNumber) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentSell == null || tableNumber <= 0) return;
                currentSell.initializeSell();
                if (!Puedo_Entrar_en_Mesa(activity, tableNumber)) {
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                    botonera_Mostrar_Botonera_Inicial_de_Trabajo();
                    return;
                }
                if (!TableLocalSyncManager.confirmEnterTable(activity, tableNumber)) {
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                    botonera_Mostrar_Botonera_Inicial_de_Trabajo();
                    return;
                }
                // The table fields are set before locking and syncing, because the calls below
                // read the subtype and table number from currentSell.
                currentSell.setVenta_mesa_subtipo(SellData.enm_tipos_mesas.cst_mesa);
                currentSell.setVenta_mesa(true);
                currentSell.setVenta_mesa_numero(tableNumber);
                Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                TableLocalSyncManager.lockTable(activity, tableNumber);
                mi_visor.Cadena_Visor(activity.getString(R.string.visor_table_number, tableNumber),
                        activity.getString(R.string.tpv_visor_sincronizando));
                GlobalProcess.serverGetTableData(activity, delegate, currentSell);
                TableLocalSyncManager.requestOpenedTableCloudSync(activity, tableNumber);
                TableLocalSyncManager.claimAdvisoryOpenOnCloudAsync(
                        activity,
                        tableNumber,
                        currentSell.getVenta_mesa_subtipo());
                TableLocalSyncManager.rememberOpenScreenTable(tableNumber, currentSell.getVenta_mesa_subtipo());
            }
        }, 300);
    }

    private static void pulsado_Anular_Mesa() {
        if (!currentSell.isVenta_mesa()) {
            mi_visor.Cadena_Visor_Sonido(
                    activity.getResources().getString(R.string.tpv_visor_error_no_existe_mesa_activa_1),
                    activity.getResources().getString(R.string.tpv_visor_error_no_existe_mesa_activa_2));
            return;
        }

        // When local sync annuls the table with negative commands, the server function is not
        // sent. In both paths the sale is reset and the screen escaped.
        if (TableLocalSyncManager.annulTableWithNegativeCommands(activity, currentSell)) {
            currentSell.initializeSell();
            Pulsado_Escape();
            return;
        }

        sendFuntionToSystem("200340", currentSell.getVenta_mesa_numero(), "", true, false, 0);
        currentSell.initializeSell();
        Pulsado_Escape();
    }

    /**
     * Large table screens are used when the display is not horizontal or when the large tables
     * option is set.
     */
    public static boolean useLargeVisualTablesMode() {
        return !Globals.opt_montar_pantalla_horizontal || Globals.opt_VerMesasGrandes;
    }

    public static void pulsado_Visual_Mesas(boolean prevVisibility, boolean current) {
        // When prevVisibility is false, the current argument is ignored and the table panel's
        // visibility is read instead.
        if (!prevVisibility) current = botoneraVisualMesas.isBotonera_visible();
        if (Globals.opt_VerMesasSoloActivas) {
            logD("TPV", "Ver mesas solo activas. ");
            Intent nuevo = new Intent(activity, ScreenShowTablesActive.class);
            nuevo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(nuevo);
        } else if (useLargeVisualTablesMode()) {
            logD("TPV", "Ver mesas en grande intent");
            Intent nuevo = new Intent(activity, ScreenShowTables.class);
            nuevo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(nuevo);
        } else if (!Globals.opt_montar_pantalla_horizontal) {
            logD("TPV", "Boton ver mesas Vertical");
            botonera_Ocultar_Botoneras();
            botoneraItems.setVisibilityInternal(!current);
            botoneraVisualMesas.setVisibilityInternal(current);
        } else {
            //Modo Horizontal
            botoneraFunctions.setVisibilityInternal(!current);
            botoneraVisualMesas.setVisibilityInternal(current);
        }
    }

    /**
     * The "barcode" response code also decides whether DirectScan may be used.
     */
    public static void functionGetExternalCodeBar() {
        launchConfiguredQrReader("barcode");
    }

    /**
     * The coupon lookup answer arrives later through delegate under the "get_coupon_data" tag. If
     * building the JSON fails, the request is not sent, but the partly built payload is still
     * logged.
     */
    public static void processOfferCodeBar(String codOferta) {
        logD("TPV", "Pulsado_Oferta_barras [ENTRANDO]-> " + codOferta);
        JSONObject dataToSend = new JSONObject();
        try {
            logD("TPV", "get_coupon_data");
            dataToSend.put("funcion", "get_coupon_data");
            dataToSend.put("version", Globals.syncro_version);
            dataToSend.put("qr", codOferta);
            dataToSend = Globals.addDataToSend(dataToSend);
            GlobalProcess.sendAsyncUrlDataToSystem(activity, delegate,
                    Globals.serverUrl + Globals.server_get_coupon,
                    dataToSend, "get_coupon_data",
                    activity.getResources().getString(R.string.getCouponData),
                    true, true, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        logD("TPV", "json enviado al tpv:" + dataToSend.toString());
    }

    /**
     * Offer codes use "offertbarcode", so DirectScan is skipped for them.
     */
    public static void functionOfferQr() {
        launchConfiguredQrReader("offertbarcode");
    }

    /**
     * The mode comes from the QR reader preference, which is reloaded just before it is read. "1"
     * tries the backends in order. "2" allows DirectScan for general barcodes only. "3" uses the
     * payment app scan. "4" uses the device camera. "0" opens manual entry. Any other value shows
     * a toast and launches nothing.
     */
    private static void launchConfiguredQrReader(String responseCode) {
        logD("TPV", "launchConfiguredQrReader responseCode=" + responseCode
                + " mode=" + Globals.preferencesQrReader);
        Globals.loadPreferences(activity);
        boolean launched;
        switch (Globals.preferencesQrReader) {
            case "1":
                launched = launchAutoQrReader(responseCode);
                break;
            case "2":
                if (isGeneralBarcodeResponse(responseCode)) {
                    launched = tryStartDirectScan();
                    if (!launched) {
                        DialogFunctions.showToast(activity, R.string.qr_reader_directscan_not_available);
                    }
                } else {
                    DialogFunctions.showToast(activity, R.string.qr_reader_directscan_only_general);
                    launched = false;
                }
                break;
            case "3":
                launched = tryStartBralatoPaymentScan(responseCode);
                if (!launched) {
                    DialogFunctions.showToast(activity, R.string.qr_reader_bralato_not_available);
                }
                break;
            case "4":
                launched = tryStartDeviceCameraScan(responseCode);
                if (!launched) {
                    DialogFunctions.showToast(activity, R.string.qr_reader_camera_not_available);
                }
                break;
            case "0":
                launched = tryStartManualQrEntry(responseCode);
                break;
            default:
                DialogFunctions.showToast(activity, R.string.qr_reader_no_configured);
                launched = false;
                break;
        }
        if (!launched) {
            logW("TPV", "No QR reader backend could be launched for responseCode=" + responseCode);
        }
    }

    /**
     * The order is DirectScan (general barcodes only), then the payment app scan, then the camera.
     * Manual entry is never tried here. The toast is shown only when all three fail.
     */
    private static boolean launchAutoQrReader(String responseCode) {
        if (isGeneralBarcodeResponse(responseCode) && tryStartDirectScan()) {
            return true;
        }
        if (tryStartBralatoPaymentScan(responseCode)) {
            return true;
        }
        if (tryStartDeviceCameraScan(responseCode)) {
            return true;
        }
        DialogFunctions.showToast(activity, R.string.qr_reader_no_configured);
        return false;
    }

    /**
     * Both package checks must pass before launching. A missing activity is still caught, and
     * returns false.
     */
    private static boolean tryStartDirectScan() {
        boolean installed = Functions.isPackageInstalled(activity, "com.fidelier.directscan");
        if (!installed) {
            return false;
        }

        boolean available = Functions.isPackageExisted(activity, "com.fidelier.directscan");
        if (!available) {
            return false;
        }

        try {
            Intent i2 = new Intent("com.fidelier.directscan");
            i2.addCategory(Intent.CATEGORY_DEFAULT);
            // The action set here replaces the one passed to the constructor.
            i2.setAction(Intent.ACTION_SEND);
            i2.setData(Uri.parse("getbarcode://get.one"));
            i2.putExtra(Intent.EXTRA_TEXT, "GetBarcode");
            i2.setClassName("com.fidelier.directscan", "com.fidelier.directscan.DirectScanActivity");
            i2.setType("text/plain");
            i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i2.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            // The result comes back to the activity under request code 5. Scans use codes 5 to 8,
            // one per backend, with 6 also used for printing.
            activity.startActivityForResult(i2, REQUEST_CODE_DIRECT_SCAN);
            return true;
        } catch (ActivityNotFoundException e) {
            logE("TPV", "DirectScan no disponible", e);
            return false;
        }
    }

    private static boolean tryStartBralatoPaymentScan(String responseCode) {
        boolean installed = Functions.isPackageInstalled(activity, "com.bralato.payment");
        if (!installed) {
            return false;
        }

        boolean available = Functions.isPackageExisted(activity, "com.bralato.payment");
        if (!available) {
            return false;
        }

        try {
            Intent i2 = new Intent("com.bralato.payment");
            i2.addCategory(Intent.CATEGORY_DEFAULT);
            i2.setAction(Intent.ACTION_SEND);
            // This second setAction replaces ACTION_SEND, so the intent is sent with ACTION_PICK.
            i2.setAction(Intent.ACTION_PICK);
            i2.putExtra("transactionuuid", String.valueOf(Globals.getRandomUuid()));
            i2.putExtra("reponsecode", responseCode);
            i2.setClassName("com.bralato.payment", "com.bralato.payment.ScanActivity");
            i2.setType("text/plain");
            i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i2.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            activity.startActivityForResult(i2, REQUEST_CODE_EXTERNAL_SCAN);
            return true;
        } catch (ActivityNotFoundException e) {
            logE("TPV", "Bralato Payment scan no disponible", e);
            return false;
        }
    }

    /**
     * Only checks that a camera exists. The capture screen belongs to this app, so no package
     * check is needed.
     */
    private static boolean tryStartDeviceCameraScan(String responseCode) {
        PackageManager packageManager = activity.getPackageManager();
        boolean hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        if (!hasCamera) {
            return false;
        }

        Intent intent = new Intent(activity, DeviceBarcodeCaptureActivity.class);
        intent.putExtra("reponsecode", responseCode);
        activity.startActivityForResult(intent, REQUEST_CODE_DEVICE_CAMERA_SCAN);
        return true;
    }

    private static boolean tryStartManualQrEntry(String responseCode) {
        Intent intent = new Intent(activity, ManualBarcodeCaptureActivity.class);
        intent.putExtra("reponsecode", responseCode);
        activity.startActivityForResult(intent, REQUEST_CODE_MANUAL_SCAN);
        return true;
    }

    private static boolean isGeneralBarcodeResponse(String responseCode) {
        return "barcode".equalsIgnoreCase(responseCode);
    }

    private static boolean tryPrintDataWithBralatoPayment(String data) {
        boolean packageFound = Functions.isPackageExisted(activity, "com.bralato.payment");
        if (!packageFound) {
            logD("TPV", "PRINT_FLOW:tryPrintDataWithBralatoPayment packageMissing");
            return false;
        }

        try {
            logD("TPV", "PRINT_FLOW:tryPrintDataWithBralatoPayment start len="
                    + (data == null ? 0 : data.length()) + " requestCode=6");
            Intent p_print = new Intent("com.bralato.payment");
            p_print.addCategory(Intent.CATEGORY_DEFAULT);
            p_print.setAction(Intent.ACTION_SEND);
            // As in the scan launcher, ACTION_PICK overrides ACTION_SEND. This uses request code
            // 6, which the payment scan also uses, so a result for 6 can come from either call.
            p_print.setAction(Intent.ACTION_PICK);
            p_print.putExtra("transactionuuid", String.valueOf(Globals.getRandomUuid()));
            p_print.putExtra("action", "printdata");
            // String.valueOf turns a null payload into the text "null" rather than leaving the
            // extra out.
            p_print.putExtra("print_data", String.valueOf(data));
            p_print.setClassName("com.bralato.payment", "com.bralato.payment.PayActivity");
            p_print.setType("text/plain");
            p_print.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            p_print.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            activity.startActivityForResult(p_print, 6);
            return true;
        } catch (ActivityNotFoundException e) {
            logE("TPV", "Bralato Payment printdata no disponible", e);
            return false;
        }
    }

    /**
     * Sends the text to the printer driver app through its action. When the package is missing, an
     * info dialog is shown instead.
     */
    private static void sendDataToPosPrinterDriver(String data) {
        logD("TPV", "Posprinterdriver");
        logD("TPV", "PRINT_FLOW:sendDataToPosPrinterDriver len="
                + (data == null ? 0 : data.length()));
        if (Functions.isPackageExisted(activity, "com.fidelier.posprinterdriver")) {
            Intent sendIntent = new Intent();
            sendIntent.setAction("com.fidelier.posprinterdriver.PrintActivity");
            sendIntent.putExtra(Intent.EXTRA_TEXT, data);
            sendIntent.setType("text/plain");
            logI("TPV", "sendDataToIPPrinter Start Intent");
            activity.startActivity(sendIntent);
        } else {
            DialogFunctions.InfoDialog(activity, activity.getString(R.string.pos_printer_driver_title),
                    activity.getString(R.string.pos_printer_driver_error));
        }
    }

    /** Sends a rendered cash-drawer command to the POS printer driver; false when it is missing. */
    public static boolean sendCashDrawerToPosPrinterDriver(Activity appActivity, String drawerText) {
        if (appActivity == null || !Functions.isPackageExisted(appActivity, "com.fidelier.posprinterdriver")) {
            return false;
        }
        Intent sendIntent = new Intent("com.fidelier.posprinterdriver.PrintActivity");
        sendIntent.putExtra(Intent.EXTRA_TEXT, drawerText);
        sendIntent.setType("text/plain");
        appActivity.startActivity(sendIntent);
        return true;
    }

    /** Destination "8": the document prints on the terminal chosen in the printing settings. */
    public static void queueDocumentToRemotePrinter(Activity appActivity, String text) {
        logD("TPV", "PRINT_FLOW:queueDocumentToRemotePrinter len=" + (text == null ? 0 : text.length()));
        RemoteTerminalPrinter.enqueueDocument(appActivity, text);
    }

    /** Prints copies asked for by a job (not by the automatic ticket), whatever the ticket option. */
    public static void sendDocumentCopiesToConfiguredPrinter(Activity appActivity, String text, int copies) {
        sendDataToConfiguredPrinter(text, copies, appActivity, false);
    }

    /** A document sent by another terminal prints on this terminal's own destination. */
    public static boolean printReceivedRemoteDocument(Activity appActivity, String text) {
        sendDataToConfiguredPrinter(text, 1, appActivity, false);
        return hasConfiguredPrinterSelected() || "1".equals(Globals.preferencesWhereToPrint);
    }

    public static void sendEscPosDataDirectToConfiguredPrinter(String sDataToPrint) {
        logD("TPV", "PRINT_FLOW:sendEscPosDataDirectToConfiguredPrinter len="
                + (sDataToPrint == null ? 0 : sDataToPrint.length()));
        boolean isCashDrawerOnlyCommand = isCashDrawerOnlyCommand(sDataToPrint);
        // Drawer-only commands go straight to a selected network printer. If that send fails, they
        // fall through to the normal copies path.
        if (isCashDrawerOnlyCommand
                && activity != null
                && ImpRouterLocalDocumentManager.isDirectPrinterSelected(activity)) {
            // Con impresora de red seleccionada, la apertura del cajon se envia directamente a ella.
            if (ImpRouterLocalDocumentManager.printCashDrawerToNetworkPrinter(activity, "", 0)) {
                logD("TPV", "PRINT_FLOW:sendEscPosDataDirectToConfiguredPrinter route=network_cash_drawer");
                return;
            }
        }
        // Con los documentos forzados a pantalla, todo lo que no sea el cajon se muestra en pantalla.
        if (documentsToScreenActive && activity != null && !isCashDrawerOnlyCommand) {
            GlobalProcess.sendPrintToScreen(activity, sDataToPrint == null ? "" : sDataToPrint, "Documento en pantalla", true, false, "");
            logD("TPV", "PRINT_FLOW:sendEscPosDataDirectToConfiguredPrinter route=forced_screen");
            return;
        }
        sendConfiguredTicketCopiesToPrinter(sDataToPrint);
    }

    /**
     * The match is exact after trimming and ignoring case, so a drawer tag mixed with other text
     * is not treated as a drawer-only command.
     */
    private static boolean isCashDrawerOnlyCommand(String sDataToPrint) {
        if (sDataToPrint == null) {
            return false;
        }
        final String normalized = sDataToPrint.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("$drawer$") || normalized.equals("$drawer1$")
                || normalized.equals("$cajon$") || normalized.equals("$cajon1$");
    }

    public static void sendSingleDocumentToConfiguredPrinter(String sDataToPrint) {
        logD("TPV", "PRINT_FLOW:sendSingleDocumentToConfiguredPrinter len="
                + (sDataToPrint == null ? 0 : sDataToPrint.length()));
        sendDataToConfiguredPrinter(sDataToPrint, 1);
    }

    public static boolean hasConfiguredPrinterSelected() {
        if (activity != null) {
            Globals.preferencesWhereToPrint=(Prefs.get(activity).getString("preferencesWhereToPrint", Globals.preferencesWhereToPrint)).trim();
        }
        // Codes 2, 3, the direct printers 5 (network), 6 (USB) and 7 (Bluetooth) and 8 (another
        // terminal) count as selected, plus 4 when totals printers exist. Code 1 and any other
        // value return false.
        return "2".equals(Globals.preferencesWhereToPrint)
                || "3".equals(Globals.preferencesWhereToPrint)
                || ("4".equals(Globals.preferencesWhereToPrint) && ImpRouterLocalDocumentManager.hasConfiguredTotalsPrinters())
                || ImpRouterLocalDocumentManager.isDirectPrinterDestination(Globals.preferencesWhereToPrint)
                || RemoteTerminalPrinter.DESTINATION.equals(Globals.preferencesWhereToPrint);
    }

    private static void sendDataToConfiguredPrinter(String sDataToPrint) {
        sendDataToConfiguredPrinter(sDataToPrint, 1);
    }

    public static void sendConfiguredTicketCopiesToPrinter(String sDataToPrint) {
        // This needs a non-null activity. The preference is read again on every call, so a change
        // takes effect without a restart.
        Globals.optPrintTickets = Prefs.get(activity).getBoolean("optPrintTickets", true);
        if (!Globals.optPrintTickets) {
            DialogFunctions.showToast(activity.getApplicationContext(),
                    activity.getResources().getString(R.string.printTicketsDisabledMessage));
            logD("TPV", "PRINT_FLOW:sendConfiguredTicketCopiesToPrinter aborted printTicketsDisabled");
            return;
        }
        sendDataToConfiguredPrinterCopies(sDataToPrint);
    }

    private static void sendDataToConfiguredPrinterCopies(String sDataToPrint) {
        sendDataToConfiguredPrinter(sDataToPrint, resolveTicketCopies());
    }

    private static int resolveTicketCopies() {
        String sValue = Prefs.get(Tpv.activity).getString("preferencesTicketCopies", "1");
        int iCopies = Functions.mathIntegerFromString(sValue, 1);
        // Copies are kept between 1 and 5, so "0" gives 1 and "9" gives 5.
        if (iCopies < 1) {
            iCopies = 1;
        }
        if (iCopies > 5) {
            iCopies = 5;
        }
        Globals.preferencesTicketCopies = iCopies;
        return iCopies;
    }

    private static void sendDataToConfiguredPrinter(String sDataToPrint, int iTicketCopies) {
        sendDataToConfiguredPrinter(sDataToPrint,iTicketCopies,activity,true);
    }

    private static void sendDataToConfiguredPrinter(String sDataToPrint, int iTicketCopies, Activity appActivity, boolean isAutosend) {
        // The static activity is used when none is passed, and the destination preference is read
        // again before routing.
        if (appActivity==null){
            appActivity=activity;
        }
        if (appActivity!=null) {
            Globals.preferencesWhereToPrint=(Prefs.get(appActivity).getString("preferencesWhereToPrint", Globals.preferencesWhereToPrint)).trim();
        }
        // Callers can pass any count, so it is clamped to 1-5 again here.
        int iCopies = Math.max(1, iTicketCopies);
        iCopies = Math.min(5, iCopies);
        logD("TPV", "PRINT_FLOW:sendDataToConfiguredPrinter where=" + Globals.preferencesWhereToPrint + " copies=" + iCopies + " len=" + (sDataToPrint == null ? 0 : sDataToPrint.length()));
        String sTicketData = buildTicketCopiesText(sDataToPrint, iCopies);
        if (iCopies > 1) {
            logD("TPV", "PRINT_FLOW:sendDataToConfiguredPrinter copiesPacked=true payloadLen=" + (sTicketData == null ? 0 : sTicketData.length()));
        }
        switch(Globals.preferencesWhereToPrint) {
            case "1": // Impresora interna
                logD("TPV", "PRINT_FLOW:sendDataToConfiguredPrinter route=PosPrinterDriver");
                sendDataToPosPrinterDriver(sTicketData);
                break;
            case "2": // Datáfono VISA
                logD("TPV", "Datafono");
                logD("TPV", "PRINT_FLOW:sendDataToConfiguredPrinter route=Datafono");
                pulsado_print_data_datafono_visa(sTicketData);
                break;
            case "3": // Android Print Manager
                logD("TPV", "PrintManager Android");
                logD("TPV", "PRINT_FLOW:sendDataToConfiguredPrinter route=AndroidPrintManager");
                pulsado_print_data_to_printer_job(sTicketData);
                break;
            case "4": // ImpRouter
                logD("TPV", "ImpRouter");
                logD("TPV", "PRINT_FLOW:sendDataToConfiguredPrinter route=ImpRouterDocumentPrinter");
                if (isAutosend) {
                    ImpRouterLocalDocumentManager.printDollarTextToSelectedPrinter(appActivity, sTicketData, true);
                }else{
                    ImpRouterLocalDocumentManager.printDollarTextToSelectedPrinterManual(appActivity, sTicketData);
                }
                break;
            case "6": // Impresora USB
            case "7": // Impresora Bluetooth
            case "5": // Impresora de red
                logD("TPV", "Impresora de red");
                logD("TPV", "PRINT_FLOW:sendDataToConfiguredPrinter route=NetworkPrinter");
                if (isAutosend) {
                    ImpRouterLocalDocumentManager.printDollarTextToNetworkPrinter(appActivity,sTicketData);
                }else{
                    ImpRouterLocalDocumentManager.printDollarTextToNetworkPrinterManual(appActivity,sTicketData);
                }
                break;
            case "8": // Otro terminal
                logD("TPV", "PRINT_FLOW:sendDataToConfiguredPrinter route=RemoteTerminal");
                queueDocumentToRemotePrinter(appActivity, sTicketData);
                break;
            // An unknown destination prints nothing and only logs.
            default: // Ninguna
                logD("TPV", "Sin impresora configurada");
                logD("TPV", "PRINT_FLOW:sendDataToConfiguredPrinter route=None");
                break;
        }
    }
    
    /**
     * Null data with one copy is returned as null. With more copies, null is treated as "". For
     * example "ABC" with 3 copies and "\n\n" gives "ABC\n\nABC\n\nABC"; the capacity is 3*3 + 2*2
     * = 13.
     */
    private static String buildTicketCopiesText(String sDataToPrint, int iTicketCopies) {
        if (iTicketCopies <= 1) {
            return sDataToPrint;
        }
        final String sSource = sDataToPrint == null ? "" : sDataToPrint;
        final String sSeparator = resolveTicketCopySeparator(sSource);
        //Empaquetamos las copias primero y las entregamos como una sola transferencia.
        StringBuilder sPackedTicket = new StringBuilder(
                sSource.length() * iTicketCopies + sSeparator.length() * (iTicketCopies - 1));
        for (int iCopy = 1; iCopy <= iTicketCopies; iCopy++) {
            if (iCopy > 1) {
                sPackedTicket.append(sSeparator);
            }
            sPackedTicket.append(sSource);
        }
        return sPackedTicket.toString();
    }

    private static String resolveTicketCopySeparator(String sDataToPrint) {
        // "$letra" and "$qr" match as prefixes, so any command of either family selects the parser
        // separator.
        if (sDataToPrint.contains("$enter$") || sDataToPrint.contains("$letra") || sDataToPrint.contains("$qr")) {
            //Si el documento contiene comandos del parser, el separador son dos saltos de linea del parser.
            return "$enter$$enter$";
        }
        //En otro caso se separan las copias con dos saltos de linea normales.
        return "\n\n";
    }

    private static String normalizeTextForAndroidPrinter(String sDataToPrint) {
        if (sDataToPrint == null) {
            return "";
        }

        // Every line-break form, including $enter$, becomes "\n" before splitting. The -1 limit
        // keeps trailing empty lines.
        String sData = sDataToPrint
                .replace("\r\n", "\n")
                .replace("\r", "\n")
                .replace("$enter$", "\n");
        String[] sLines = sData.split("\n", -1);
        StringBuilder sPrintableData = new StringBuilder();

        //Ancho inicial de linea en columnas.
        int iCurrentColumns = 42;

        for (int i = 0; i < sLines.length; i++) {
            String sLine = sLines[i] == null ? "" : sLines[i];
            //Se resuelve primero el tamano de linea y despues se aplican secuencias extra.
            iCurrentColumns = PrintProgrammingFormatter.resolveColumns(sLine, iCurrentColumns);
            sLine = PrintProgrammingFormatter.applyProgrammingCommands(sLine, iCurrentColumns);

            //Del QR se imprime solo su contenido y se eliminan los comandos restantes.
            sLine = sLine.replaceAll("\\$qr(?:-\\d+)*-([^$]+)\\$?", "$1")
                         .replaceAll("\\$[A-Za-z][^$\\s]*\\$", "")
                         .replaceAll("·\\d+·", "");
            sPrintableData.append(sLine);

            if (i < sLines.length - 1) {
                sPrintableData.append('\n');
            }
        }

        return sPrintableData.toString();
    }

    public static void functionItemByCodebar(String sBarcodeLinea){
        logD("TPV","Pulsado_barras [ENTRANDO]-> "+sBarcodeLinea);
        String   sCommandLinea1 = "";
        // An empty barcode means the text typed on the display is used instead.
        if (sBarcodeLinea.equals("")) {
            sCommandLinea1 = mi_visor.getCurrentVisorTextValue1();
        } else {
            sCommandLinea1 = sBarcodeLinea;
        }

        int id_articulo=0;
        int id_talla=0;
        int id_color=0;

        if (sCommandLinea1.equals("")){
            logD("TPV","Pulsado_barras-> en blanco");

            funcion_subtotal();
            mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_visor_error_no_existe_codigo_barras_1),activity.getResources().getString(R.string.tpv_texto_introduzca_numero));
        }else {
            // Codigos de 13 digitos con el articulo, la talla y el color incluidos
            if (sCommandLinea1.length()==13){
                // Prefix "11" packs three ids into the 13 digits. Character 2 is skipped and
                // character 12, the check digit, is ignored. For example "1105678903047" gives
                // article 56789 (chars 3-7), size 3 (chars 8-9) and colour 4 (chars 10-11). These
                // positions must be digits, because Integer.valueOf throws here, outside the try
                // below.
                if (sCommandLinea1.substring(0,2).equals("11")){
                    id_articulo=Integer.valueOf(sCommandLinea1.substring(3, 8));
                    id_talla=Integer.valueOf(sCommandLinea1.substring(8, 10));
                    id_color=Integer.valueOf(sCommandLinea1.substring(10, 12));
                }else if (sCommandLinea1.substring(0,1).equals("1")) {
                    id_articulo = Integer.valueOf(sCommandLinea1.substring(2, 12));
                }
                logD("TPV", "Pulsado_barras-> ID="+id_articulo+" t="+id_talla+" c="+id_color);

            }

            // An article id of 0 means "not resolved yet", so an id parsed as 0 from the barcode
            // also falls through to the database lookup.
            if (id_articulo==0){
                String vl_sql = "SELECT * from articulos_codigos where codigo = ? ";
                logD("TPV","Pulsado_barras-> articulos_codigos SQL"+vl_sql);
                try {
                    Cursor objcursor = DatabaseProvider.get().rawQuery(vl_sql, new String[]{sCommandLinea1});
                    //////////////////////////////////////// Verifica existencia de Codigo de Barras
                    if (objcursor != null && objcursor.getCount() > 0) {
                        objcursor.moveToFirst();
                        id_articulo = objcursor.getInt(objcursor.getColumnIndexOrThrow("id_articulo"));
                        id_talla = objcursor.getInt(objcursor.getColumnIndexOrThrow("id_talla"));
                        id_color = objcursor.getInt(objcursor.getColumnIndexOrThrow("id_color"));
                        logD("TPV", "Pulsado_barras-> ID="+id_articulo+" t="+id_talla+" c="+id_color);
                    }else{

                        // Second lookup for 13-digit codes uses the 11 characters 1-11, dropping
                        // the leading digit and the check digit. For example "8412345678905" is
                        // searched as "41234567890".
                        if (sCommandLinea1.length()==13){
                            vl_sql = "SELECT * from articulos_codigos where codigo = ? ";
                            objcursor = DatabaseProvider.get().rawQuery(vl_sql, new String[]{sCommandLinea1.substring(1, 12)});
                            //////////////////////////////////////// Verifica existencia de Codigo de Barras
                            if (objcursor != null && objcursor.getCount() > 0) {
                                objcursor.moveToFirst();
                                id_articulo = objcursor.getInt(objcursor.getColumnIndexOrThrow("id_articulo"));
                                id_talla = objcursor.getInt(objcursor.getColumnIndexOrThrow("id_talla"));
                                id_color = objcursor.getInt(objcursor.getColumnIndexOrThrow("id_color"));
                            }
                        }
                    }
                    objcursor.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Not found: the subtotal is shown with an error message and sound, and no article is
            // added.
            if (id_articulo==0){ //No a encontrado el código de barras
                logD("TPV","Pulsado_barras-> ERROR BARRAS pulsado barras");
                funcion_subtotal();

                mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_visor_error_no_existe_codigo_barras_1),activity.getResources().getString(R.string.tpv_visor_error_no_existe_codigo_barras_2));
                sonido_error();

            }else{
                Nuevo_Articulo_Pulsado(id_articulo,"", id_talla, id_color,false);
            }
        }
    }

    private static void pressedGenerateVoucher() {
        if (voucherOperationIsBusy()) {
            showVoucherError(activity.getString(R.string.voucher_operation_wait));
            return;
        }
        currentSell.calculateSellTotal();
        // Both sales and returns give a positive amount. For example a total of -12.34 gives 1234
        // cents, and 12.345 rounds to 1235.
        long amountCents = Math.round(Math.abs(currentSell.getSellTotal(false)) * 100.0D);
        if (!currentSell.sellHasData() || amountCents <= 0L) {
            showVoucherError(activity.getString(R.string.voucher_generate_requires_sale));
            return;
        }
        // A sale that has a return line can only become a voucher when its total is negative.
        if (currentSellContainsReturnLine() && currentSell.getSellTotal(false) >= 0.0D) {
            // Una venta con devoluciones solo genera vale si su total es negativo.
            showVoucherError(activity.getString(R.string.voucher_generate_mixed_invalid));
            return;
        }
        // A paid amount within 0.0001 of zero counts as no payment, which absorbs floating-point
        // residue.
        if (currentSell.sellPayments.size() > 0 || Math.abs(currentSell.getTotal_Pagado()) > 0.0001D) {
            showVoucherError(activity.getString(R.string.voucher_generate_has_payments));
            return;
        }
        if (!voucherTokenIsConfigured()) {
            showVoucherError(activity.getString(R.string.voucher_missing_token));
            return;
        }

        // Se genera un vale por el importe total de la venta actual.
        pendingVoucherDocumentGuid = currentSell.getuniqueID();
        startVoucherGeneration(amountCents, false);
    }

    private static boolean currentSellContainsReturnLine() {
        for (int i = 0; i < currentSell.mis_Articulos.size(); i++) {
            if (currentSell.mis_Articulos.get(i).getQuantity() < 0.0D) {
                return true;
            }
        }
        return false;
    }

    private static void pressedPayWithVoucher() {
        if (voucherOperationIsBusy()) {
            showVoucherError(activity.getString(R.string.voucher_operation_wait));
            return;
        }
        currentSell.calculateSellTotal();
        if (!currentSell.sellHasData() || currentSell.getSellTotal(true) <= 0.0D || currentSell.getTotal_Pendiente() <= 0.0D) {
            showVoucherError(activity.getString(R.string.voucher_pay_requires_sale));
            return;
        }
        if (!voucherTokenIsConfigured()) {
            showVoucherError(activity.getString(R.string.voucher_missing_token));
            return;
        }

        // Se pasa a esperar el código del vale, tecleado o leído con el lector configurado.
        pendingVoucherDocumentGuid = currentSell.getuniqueID();
        // This state is what routes the next typed or scanned code to processVoucherBarcode.
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Vale_Pidiendo_Codigo;
        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.setCurrentVisorStringQuestion(activity.getString(R.string.voucher_pay_question), Visor.QuestionType.NOTHING);
        mi_visor.Cadena_Visor(activity.getString(R.string.voucher_pay_title) + " " + Money.formatForScreenWithSymbol(currentSell.getTotal_Pendiente()),
                activity.getString(R.string.voucher_pay_question));
        launchConfiguredQrReader("barcode");
    }

    public static boolean isVoucherCodeEntryPending() {
        return Globals.Ultimo_Estado == Globals.Posicion_Actual.Vale_Pidiendo_Codigo;
    }

    public static void cancelVoucherCodeEntry() {
        if (!isVoucherCodeEntryPending()) {
            return;
        }
        // Cancelling only acts while code entry is pending, and it brings back the payment prompt.
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        mi_visor.setCurrentVisorTextValue1("");
        restorePaymentPromptAfterCashlessPartial();
    }

    public static void processVoucherBarcode(String barcode) {
        if (!isVoucherCodeEntryPending()) {
            return;
        }
        String value = barcode == null ? "" : barcode.trim();
        if (value.equals("")) {
            mi_visor.Cadena_Visor_Sonido(activity.getString(R.string.voucher_invalid_code), activity.getString(R.string.voucher_pay_question));
            return;
        }
        // If the sale changed since the voucher prompt, the transient voucher state is cleared and
        // nothing is sent.
        if (!pendingVoucherDocumentGuid.equals(currentSell.getuniqueID())) {
            clearVoucherTransientState();
            showVoucherError(activity.getString(R.string.voucher_sale_changed));
            return;
        }

        JSONObject request = buildVoucherRequestBase("MARK_MONEY");
        try {
            request.put("barcode", value);
            request.put("description", "Pagar con vale");
        } catch (JSONException exception) {
            processVoucherMarkError(activity.getString(R.string.voucher_generic_error));
            return;
        }
        // The state moves from code entry to marking, so a second scan is ignored by the check at
        // the top of this method.
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Vale_Marcando;
        GlobalProcess.sendAsyncUrlDataToCloud(activity, delegate,
                "https://gestion.fidelier.com/v1/api/mark_money",
                request, "voucher_mark", activity.getString(R.string.voucher_mark_processing),
                Globals.token_fidelier, true, true);
    }

    private static void startVoucherGeneration(long amountCents, boolean isChangeVoucher) {
        if (amountCents <= 0L || !voucherTokenIsConfigured()) {
            showVoucherError(activity.getString(R.string.voucher_generic_error));
            return;
        }

        // The pending state is set before the request is built, so the error path below runs with
        // that state already in place.
        pendingVoucherGenerateActive = true;
        pendingVoucherGenerateForChange = isChangeVoucher;
        pendingVoucherGenerationAmountCents = amountCents;
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Vale_Generando;

        JSONObject request = buildVoucherRequestBase("GENERATE_MONEY");
        try {
            // Amounts are sent as a string of whole cents, and the voucher expires after 30 days.
            request.put("money_quantity", String.valueOf(amountCents));
            request.put("description", isChangeVoucher ? "Vale por cambio" : "Genera vale");
            request.put("caduca_dias", String.valueOf(30));
        } catch (JSONException exception) {
            processVoucherGenerateError(activity.getString(R.string.voucher_generic_error));
            return;
        }
        GlobalProcess.sendAsyncUrlDataToCloud(activity, delegate,
                "https://gestion.fidelier.com/v1/api/generate_money",
                request, "voucher_generate", activity.getString(R.string.voucher_generate_processing),
                Globals.token_fidelier, true, true);
    }

    private static JSONObject buildVoucherRequestBase(String function) {
        JSONObject request = new JSONObject();
        try {
            request.put("funcion", function);
            // Every request gets a fresh transaction uuid, so a retry is sent as a new
            // transaction.
            request.put("transaction_uuid", String.valueOf(Globals.getRandomUuid()));
            request.put("tpv", buildDirectCashlessTpvDescription());
            request.put("app", "virtuapos");
            request.put("app_mochila_id", Globals.android_mochila);
            request.put("app_ntpv", Globals.android_ntpv);
            request.put("app_version", Globals.versionName);
            request.put("app_idtpv", Globals.android_idtpv);
            request.put("document_guid", pendingVoucherDocumentGuid);
        } catch (JSONException exception) {
            logE("TPV", "No se pudo construir la petición de vale", exception);
        }
        return request;
    }

    public static void processVoucherGenerateResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Any status other than "ok" (case-insensitive), including a missing status, is
            // treated as an error.
            if (!"ok".equalsIgnoreCase(jsonObject.optString("status", ""))) {
                processVoucherGenerateError(resolveDirectCashlessErrorMessage(jsonObject,
                        jsonObject.optString("status", "")));
                return;
            }
            JSONObject data = jsonObject.optJSONObject("data");
            String barcode = voucherResponseValue(data, jsonObject, "barcode");
            String uniqueName = voucherResponseValue(data, jsonObject, "uniquename");
            // The amount falls back in order: money_quantity, then actual_money, then the amount
            // that was requested. For example, if the response has neither key, the requested 1234
            // cents is used.
            long generatedCents = optCashlessCents(data, "money_quantity", 0L);
            if (generatedCents <= 0L) {
                generatedCents = optCashlessCents(data, "actual_money", pendingVoucherGenerationAmountCents);
            }
            if (generatedCents <= 0L) {
                generatedCents = pendingVoucherGenerationAmountCents;
            }
            // The response is rejected if there is no barcode, no positive amount, or the current
            // sale is no longer the one the request was made for. This is why
            // pendingVoucherDocumentGuid is stored before sending.
            if (barcode.equals("") || generatedCents <= 0L || !pendingVoucherDocumentGuid.equals(currentSell.getuniqueID())) {
                processVoucherGenerateError(activity.getString(R.string.voucher_invalid_response));
                return;
            }

            // The change flag is read before the pending fields are cleared, because it decides
            // both the amount used and how the sale is closed.
            boolean changeVoucher = pendingVoucherGenerateForChange;
            pendingVoucherGenerateActive = false;
            pendingVoucherGenerateForChange = false;
            pendingVoucherGenerationAmountCents = 0L;

            // Para un vale de venta se marca la venta y el importe del pago se toma del total recalculado.
            if (!changeVoucher) {
                currentSell.setGenerar_Vale(true);
                currentSell.calculateSellTotal();
                generatedCents = Math.round(Math.abs(currentSell.getSellTotal(true)) * 100.0D);
            }
            // The voucher is recorded as a negative payment, so 1234 cents becomes -12.34.
            addVoucherPayment(-Math.abs(generatedCents / 100.0D), "VALE_GENERADO",
                    barcode, uniqueName, true);
            deliverVoucherReceipt(barcode, uniqueName, generatedCents, changeVoucher);
            if (sellGrid != null) {
                sellGrid.Mostrar_adaptador_items_Venta();
            }
            Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
            if (changeVoucher) {
                // Vale por cambio: se limpia el importe pendiente y se cierra la venta.
                pendingVoucherChangeAmountCents = 0L;
                // A change voucher closes the sale using pendingVoucherCloseInBackground, which
                // defaults to true. A sale voucher always closes with false.
                Cerrar_Venta_Despues_Pago(pendingVoucherCloseInBackground);
            } else {
                Cerrar_Venta_Despues_Pago(false);
            }
        } catch (JSONException exception) {
            logE("TPV", "Respuesta inválida al generar vale", exception);
            processVoucherGenerateError(activity.getString(R.string.voucher_invalid_response));
        }
    }

    private static final String VOUCHER_DEVOLUCION_PAYMENT_NAME = "VALE_DEVOLUCION";

    public static void processVoucherGenerateError(String errorMessage) {
        // Must be read before the flags below are cleared. The change amount itself is kept, so
        // retryPendingVoucherChangeIfNeeded can issue the change voucher again.
        boolean restorePrompt = pendingVoucherGenerateForChange || pendingVoucherChangeAmountCents > 0;
        pendingVoucherGenerateActive = false;
        pendingVoucherGenerateForChange = false;
        pendingVoucherGenerationAmountCents = 0;
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        showVoucherError(voucherErrorMessage(errorMessage));
        if (restorePrompt) {
            if (currentSell != null && currentSell.sellHasData()) {
                restorePaymentPromptAfterCashlessPartial();
            }
        }
    }

    public static void processVoucherMarkResponse(String response) {
        try {
            JSONObject responseObject = new JSONObject(response);
            String status = responseObject.optString("status", "");
            if (!"ok".equalsIgnoreCase(status)) {
                processVoucherMarkError(resolveDirectCashlessErrorMessage(responseObject, status));
                return;
            }
            JSONObject dataObject = responseObject.optJSONObject("data");
            // money_quantity wins, and actual_money is read only when that is missing or not
            // positive. A response with no positive amount or no barcode falls through to the
            // invalid-response error.
            long amountCents = optCashlessCents(dataObject, "money_quantity", 0L);
            if (amountCents <= 0) {
                amountCents = optCashlessCents(dataObject, "actual_money", 0L);
            }
            String barcode = voucherResponseValue(dataObject, responseObject, "barcode");
            String uniqueName = voucherResponseValue(dataObject, responseObject, "uniquename");
            // The voucher is only applied to the sell that requested it
            if (amountCents > 0 && !barcode.equals("")
                    && pendingVoucherDocumentGuid.equals(currentSell.getuniqueID())) {
                // Cents go back to currency units, e.g. 1250 becomes 12.50. The unique name is
                // stored as the transaction id and the barcode as the authorization.
                addVoucherPayment(amountCents / 100d, VOUCHER_DEVOLUCION_PAYMENT_NAME, barcode, uniqueName, false);
                // Marks the voucher as used, so closing or discarding this sale must first
                // finalize it with the service.
                pendingVoucherMarksActive = true;
                currentSell.calculateSellTotal();
                if (sellGrid != null) {
                    sellGrid.Mostrar_adaptador_items_Venta();
                }
                Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                // A voucher that does not cover the total returns to the payment prompt; one that
                // covers it closes the sale at once.
                if (sellHasPendingAmountAfterPayment()) {
                    restorePaymentPromptAfterCashlessPartial();
                    return;
                }
                Cerrar_Venta_Despues_Pago(Globals.send_back);
                return;
            }
            processVoucherMarkError(activity.getString(R.string.voucher_invalid_response));
        } catch (JSONException ex) {
            logE("TPV", "Respuesta inv\u00e1lida al marcar vale", ex);
            processVoucherMarkError(activity.getString(R.string.voucher_invalid_response));
        }
    }

    public static void processVoucherMarkError(String errorMessage) {
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        showVoucherError(voucherErrorMessage(errorMessage));
        if (currentSell != null && currentSell.sellHasData()) {
            restorePaymentPromptAfterCashlessPartial();
        }
    }

    private static void showVoucherError(String message) {
        DialogFunctions.InfoDialog(activity, activity.getString(R.string.voucher_title), message);
    }

    private static String voucherErrorMessage(String errorMessage) {
        // A null or blank error shows the generic text. A JSON body is resolved into the service's
        // message, and any other text is shown as it arrives.
        if (errorMessage == null || errorMessage.trim().equals("")) {
            return activity.getString(R.string.voucher_generic_error);
        }
        try {
            JSONObject response = new JSONObject(errorMessage);
            return resolveDirectCashlessErrorMessage(response, response.optString("status", ""));
        } catch (JSONException ignored) {
            return errorMessage;
        }
    }

    /**
     * Leaves the marked flag and the change amount alone; only the generation in flight and the
     * document link are cleared.
     */
    private static void clearVoucherTransientState() {
        pendingVoucherGenerateActive = false;
        pendingVoucherGenerateForChange = false;
        pendingVoucherGenerationAmountCents = 0;
        pendingVoucherDocumentGuid = "";
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
    }

    private static void addVoucherPayment(double importe, String formaPago, String voucherCode,
                                          String voucherUniqueName, boolean includeVoucherNumber) {
        currentSell.addNewPayment(importe, 0, formaPago);
        // Takes the last payment, so this relies on addNewPayment appending to sellPayments.
        TpvPayment payment = currentSell.sellPayments.get(currentSell.sellPayments.size() - 1);
        // This flag only swaps whether the code or the unique name goes into transaction id versus
        // authorization. The coupon field always gets the code.
        if (includeVoucherNumber) {
            payment.setTransactionId(voucherCode);
            payment.setTransactionAuthorization(voucherUniqueName);
        } else {
            payment.setTransactionId(voucherUniqueName);
            payment.setTransactionAuthorization(voucherCode);
        }
        payment.setCupondinero(voucherCode);
        currentSell.Recalcular_Pagado();
    }

    private static String voucherResponseValue(JSONObject dataResponse, JSONObject rootResponse,
                                               String field) {
        // The data object is read first, and the root only when the field there is empty or blank.
        // A null data object is allowed. The result is trimmed and never null.
        String value = dataResponse == null ? "" : dataResponse.optString(field, "");
        if (value.trim().equals("")) {
            value = rootResponse.optString(field, "");
        }
        return value == null ? "" : value.trim();
    }

    private static boolean voucherTokenIsConfigured() {
        return Globals.token_fidelier != null
                && !Globals.token_fidelier.trim().equals("");
    }

    private static void deliverVoucherReceipt(String voucherCode, String reference, long amountCents,
                                              boolean forChange) {
        String title = forChange ? activity.getString(R.string.voucher_receipt_change_title)
                : activity.getString(R.string.voucher_receipt_title);
        String receipt = buildVoucherReceipt(title, voucherCode, reference, amountCents);
        // Prints only when document printing is on and a printer is selected; otherwise the
        // receipt is shown on screen.
        if (GlobalProcess.documentsPrintingEnabled(activity) && hasConfiguredPrinterSelected()) {
            sendSingleDocumentToConfiguredPrinter(receipt);
            return;
        }
        GlobalProcess.sendPrintToScreen(activity, receipt, title, hasConfiguredPrinterSelected(), false,
                pendingVoucherDocumentGuid);
    }

    private static String buildVoucherReceipt(String title, String voucherCode, String reference,
                                              long amountCents) {
        StringBuilder builder = new StringBuilder();
        builder.append("$letragh$$guarda$$centrar$");
        builder.append(title);
        builder.append("$enter$$enter$$letrag$");
        builder.append(Money.formatForScreenWithSymbol(amountCents / 100d));
        // The voucher code goes out twice, once inside the qr token and once as plain text.
        builder.append("$enter$$enter$$qr-4-50-");
        builder.append(voucherCode);
        builder.append("$$enter$$enter$");
        builder.append(voucherCode);
        builder.append("$enter$$enter$$izquierda$$letrap$");
        appendCashMovementReceiptLine(builder, "FECHA", DateFormats.now("dd/MM/yyyy HH:mm"));
        // The voucher expires 30 days after being issued
        Calendar expiration = Calendar.getInstance();
        expiration.add(Calendar.DAY_OF_YEAR, 30);
        appendCashMovementReceiptLine(builder, "CADUCA", DateFormats.format("dd/MM/yyyy", expiration.getTime()));
        appendCashMovementReceiptLine(builder, "CAMARERO", selectedWaiter == null ? "" : selectedWaiter.getNombre());
        // With no terminal name set, "TPV " plus the terminal id is printed instead.
        String terminalName = Globals.android_ntpv == null ? "" : Globals.android_ntpv.trim();
        appendCashMovementReceiptLine(builder, "TERMINAL",
                terminalName.equals("") ? "TPV " + Globals.android_idtpv : terminalName);
        appendCashMovementReceiptLine(builder, "REFERENCIA", reference);
        appendCashMovementReceiptLine(builder, "DOCUMENTO", pendingVoucherDocumentGuid);
        return builder.append("$enter$$enter$$cut$").toString();
    }

    private static boolean startVoucherFinalize(boolean cancelUnusedChange,
                                                boolean closeInBackground) {
        // Returns false only when no voucher is marked or a finalize is already in flight, so
        // callers carry on with their own flow. True means this call took over, even when it only
        // showed an error.
        if (!pendingVoucherMarksActive || pendingVoucherFinalizeActive) {
            return false;
        }
        if (!voucherTokenIsConfigured()) {
            showVoucherError(activity.getString(R.string.voucher_missing_token));
            return true;
        }

        pendingVoucherFinalizeActive = true;
        pendingVoucherFinalizeForDiscard = cancelUnusedChange;
        pendingVoucherCloseInBackground = closeInBackground;
        if (!cancelUnusedChange) {
            // Change owed is the negative of the pending total in cents, and never below zero. A
            // pending -3.40 gives -round(-340) = 340; a pending 5.00 gives max(0, -500) = 0. It is
            // computed only for a normal close. A discard keeps the previous value until
            // removeUsedVoucherPayments clears it.
            pendingVoucherChangeAmountCents =
                    Math.max(0l, -Math.round(currentSell.getTotal_Pendiente() * 100d));
        }
        // Set before the request goes out, so voucherStateIsBlockingEscape holds the screen until
        // the response or error arrives.
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Vale_Finalizando;
        JSONObject payload = buildVoucherRequestBase("FINALIZE_MONEY");
        try {
            payload.put("cancel", cancelUnusedChange ? "1" : "0");
        } catch (JSONException ex) {
            processVoucherFinalizeError(activity.getString(R.string.voucher_generic_error));
            return true;
        }
        GlobalProcess.sendAsyncUrlDataToCloud(activity, delegate,
                "https://gestion.fidelier.com/v1/api/finalice_money", payload,
                "voucher_finalize", activity.getString(R.string.voucher_finalize_processing),
                Globals.token_fidelier, true, true);
        return true;
    }

    public static void processVoucherFinalizeResponse(String response) {
        try {
            JSONObject responseObject = new JSONObject(response);
            String status = responseObject.optString("status", "");
            if (!"ok".equalsIgnoreCase(status)) {
                processVoucherFinalizeError(resolveDirectCashlessErrorMessage(responseObject, status));
                return;
            }
        } catch (JSONException ex) {
            processVoucherFinalizeError(activity.getString(R.string.voucher_invalid_response));
            return;
        }

        // Read these flags before clearing them, because the branches below still depend on what
        // this finalize was started for.
        boolean wasCancel = pendingVoucherFinalizeForDiscard;
        boolean closeInBackground = pendingVoucherCloseInBackground;
        pendingVoucherFinalizeActive = false;
        pendingVoucherFinalizeForDiscard = false;
        pendingVoucherMarksActive = false;
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;

        // On a discard, the used voucher payments are dropped and the discard waiting on this
        // finalize resumes with its saved arguments. Those arguments are reset first, so a later
        // finalize cannot replay them.
        if (wasCancel) {
            removeUsedVoucherPayments();
            pendingVoucherDiscardResume = true;
            boolean printPreTicket = pendingVoucherDiscardPrintPreTicket;
            String sendToTable = pendingVoucherDiscardSendToTable;
            boolean tryBackground = pendingVoucherDiscardTryBackground;
            pendingVoucherDiscardPrintPreTicket = false;
            pendingVoucherDiscardSendToTable = "";
            pendingVoucherDiscardTryBackground = false;
            sendTableDataAndInitializeSell(printPreTicket, sendToTable, tryBackground);
            return;
        }

        // On a normal close that left change owed, a new voucher for that change is issued before
        // the sale closes. Otherwise the sale closes now.
        if (pendingVoucherChangeAmountCents > 0) {
            startVoucherGeneration(pendingVoucherChangeAmountCents, true);
        } else {
            Cerrar_Venta_Despues_Pago(closeInBackground);
        }
    }

    public static void processVoucherFinalizeError(String message) {
        // The marks stay active, so a later close or discard can try the finalize again.
        pendingVoucherFinalizeActive = false;
        pendingVoucherFinalizeForDiscard = false;
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        showVoucherError(voucherErrorMessage(message));
        if (currentSell != null && currentSell.sellHasData()) {
            restorePaymentPromptAfterCashlessPartial();
        }
    }

    private static void removeUsedVoucherPayments() {
        // Walks backwards so that remove(i) does not shift entries not yet checked. Payments match
        // by name, ignoring case.
        for (int i = currentSell.sellPayments.size() - 1; i >= 0; i--) {
            if (VOUCHER_DEVOLUCION_PAYMENT_NAME.equalsIgnoreCase(
                    currentSell.sellPayments.get(i).getFdp_nombre())) {
                currentSell.sellPayments.remove(i);
            }
        }
        // Both totals are recomputed so the pending amount reflects the dropped vouchers.
        currentSell.Recalcular_Pagado();
        currentSell.calculateSellTotal();
        pendingVoucherChangeAmountCents = 0;
        pendingVoucherDocumentGuid = "";
    }

    private static boolean startVoucherCancelBeforeDiscardIfNeeded() {
        return startVoucherFinalize(true, false);
    }

    private static boolean closeNeedsVoucherFinalization() {
        if (!pendingVoucherMarksActive) {
            return false;
        }
        double pendingTotal = currentSell.getTotal_Pendiente();
        double sellTotal = currentSell.getSellTotal(true);
        // A finalize is needed once the pending amount is zero or has the opposite sign to the
        // sale total. For a total of 20.00, a pending 0 or -5.00 (change) needs it, while a
        // pending 5.00 still owed keeps the voucher open. Always false when no voucher is marked.
        return !(pendingTotal > 0d && sellTotal > 0d)
                && !(pendingTotal < 0d && sellTotal < 0d);
    }

    /**
     * Resets every voucher field except pendingVoucherCloseInBackground, which is set again on
     * each finalize.
     */
    private static void clearVoucherAfterCompletedSale() {
        pendingVoucherMarksActive = false;
        pendingVoucherFinalizeActive = false;
        pendingVoucherFinalizeForDiscard = false;
        pendingVoucherGenerateActive = false;
        pendingVoucherGenerateForChange = false;
        pendingVoucherGenerationAmountCents = 0;
        pendingVoucherChangeAmountCents = 0;
        pendingVoucherDocumentGuid = "";
        pendingVoucherDiscardResume = false;
        pendingVoucherDiscardPrintPreTicket = false;
        pendingVoucherDiscardSendToTable = "";
        pendingVoucherDiscardTryBackground = false;
    }

    private static boolean voucherStateIsBlockingEscape() {
        return Globals.Ultimo_Estado == Globals.Posicion_Actual.Vale_Generando
                || Globals.Ultimo_Estado == Globals.Posicion_Actual.Vale_Marcando
                || Globals.Ultimo_Estado == Globals.Posicion_Actual.Vale_Finalizando;
    }

    private static void notifyVoucherOperationInProgress() {
        mi_visor.Cadena_Visor_Sonido(activity.getString(R.string.voucher_title),
                activity.getString(R.string.voucher_operation_wait));
    }

    private static boolean hasPendingVoucherChange() {
        return pendingVoucherChangeAmountCents > 0;
    }

    /**
     * Retries only when change is still owed and no generation is running, so a second request is
     * not started alongside the first.
     */
    private static void retryPendingVoucherChangeIfNeeded() {
        if (hasPendingVoucherChange() && !pendingVoucherGenerateActive) {
            startVoucherGeneration(pendingVoucherChangeAmountCents, true);
        }
    }

    /**
     * Unlike voucherStateIsBlockingEscape, this also counts the active flags and a code prompt on
     * screen, not only the state value.
     */
    private static boolean voucherOperationIsBusy() {
        return pendingVoucherGenerateActive
                || pendingVoucherFinalizeActive
                || Globals.Ultimo_Estado == Globals.Posicion_Actual.Vale_Pidiendo_Codigo
                || Globals.Ultimo_Estado == Globals.Posicion_Actual.Vale_Marcando;
    }

    public static void pulsado_Pagar_Con_Tarjeta_Chip(String PedirTarjetausuaroSINO) {
        // Card payment needs an empty visor. Any typed amount would be a partial payment, which is
        // refused.
        if (mi_visor.getCurrentVisorTextValue1().equals("")) {//Sin nada escrito

            // Two-step flow: the first call opens ScreenGetNumber for the client card. The second
            // call, made while the state is still Pedir_Tarjeta_Cliente, carries the number read,
            // or "" on cancel.
            if(Globals.Ultimo_Estado != Globals.Posicion_Actual.Pedir_Tarjeta_Cliente) {//Si no estamos pidiendo  datos del cliente llamamos a la clase que los pide
                //Comprobamos si hay algo que pagar
                if(currentSell.getTotal_Pendiente()>0 ){
                Globals.Peticion_Numero_comparar_con_Clave="";
                // The state is set before the activity starts, so the callback lands in the else
                // branch below.
                Globals.Ultimo_Estado= Globals.Posicion_Actual.Pedir_Tarjeta_Cliente;

                Intent intento1 = new Intent(activity, ScreenGetNumber.class);
                intento1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intento1.putExtra("title", activity.getResources().getString(R.string.tpv_texto_introduzca_tarjeta_de_cliente));
                activity.startActivity(intento1);//Nos vamos a la clase que pide los datos de la tarjeta del cliente
                logD("TPV","Pedir_Tarjeta_Cliente");
                }else{
                    //No hay nada que pagar
                    mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_importe_a_pagar), activity.getResources().getString(R.string.tpv_texto_incorrecto));
                    Globals.Ultimo_Estado= Globals.Posicion_Actual.Inactivo;
                    mi_visor.setCurrentVisorTextValue1("");
                    logD("TPV","getTotal_Pendiente: "+currentSell.getTotal_Pendiente());
                }

            }else{//Estabamos en Pedir_Tarjeta_Cliente por lo que PedirTarjetausuaroSINO contiene algo si no hemos cancelado
                if(!PedirTarjetausuaroSINO.equals("")) {
                    // Charges the whole pending amount.
                    enviar_pago_tchip(currentSell.getTotal_Pendiente(),PedirTarjetausuaroSINO);
                } else {//El usuario ha cancelado
                    mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_numero), activity.getResources().getString(R.string.tpv_texto_incorrecto));
                    Globals.Ultimo_Estado= Globals.Posicion_Actual.Inactivo;
                    mi_visor.setCurrentVisorTextValue1("");
                }
            }
        }else{
            //Pedimos un pago parcial o pagamos de otra manera no permitido
            mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_pago_parcial_no_permitido_1), activity.getResources().getString(R.string.tpv_texto_pago_parcial_no_permitido_2));
            Globals.Ultimo_Estado= Globals.Posicion_Actual.Inactivo;
            mi_visor.setCurrentVisorTextValue1("");
        }
    }

    public static void Leido_Pedir_Dinero_Interno(String PedirClave)
    {

        logD("TPV","Leido_Pedir_Dinero_Interno: cerrar_venta_pago"+ Globals.Posicion_Actual.Pedir_Dinero_Interno);
        // Same two-step flow as the card payment. A code already passed on the first call is sent
        // at once, without opening the prompt.
        if(Globals.Ultimo_Estado != Globals.Posicion_Actual.Pedir_Dinero_Interno) {//Si no estamos pidiendo el codigo llamamos a la clase que lo pide

            if(PedirClave.equals("")) {

                Globals.Peticion_Numero_comparar_con_Clave = "";
                Globals.Ultimo_Estado = Globals.Posicion_Actual.Pedir_Dinero_Interno;

                Intent intento1 = new Intent(activity, ScreenGetNumber.class);
                intento1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intento1.putExtra("title", activity.getResources().getString(R.string.tpv_texto_introduzca_codigo_dinero_interno));
                activity.startActivity(intento1);// Nos vamos a la clase que pide el codigo de dinero interno

                logD("TPV","Pedir_Tarjeta_Cliente");
            }else{
                enviar_pago_dinero_interno(PedirClave);
                // Only this direct path moves to the waiting state. The branch below sends the
                // code and leaves the state as it is.
                Globals.Ultimo_Estado=Globals.Posicion_Actual.Pedir_Dinero_Interno_Esperando;
                mi_visor.setCurrentVisorTextValue1("");
                logD("TPV","getTotal_Pendiente: "+currentSell.getTotal_Pendiente());
            }
        }else{//Estabamos en Pedir_Dinero_Interno por lo que PedirClave contiene algo si no hemos cancelado

            if(!PedirClave.equals("")) {

                enviar_pago_dinero_interno(PedirClave);

            } else {//El usuario ha cancelado
                mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_numero), activity.getResources().getString(R.string.tpv_texto_incorrecto));
                Globals.Ultimo_Estado= Globals.Posicion_Actual.Inactivo;
                mi_visor.setCurrentVisorTextValue1("");
            }
        }
    }

    public static void pulsadoReimprimirZ() {
        logD("TPV", "Pulsado pulsadoReimprimirZ Z: ue= "+ Globals.Ultimo_Estado);

        switch (Globals.Ultimo_Estado) {
            case Inactivo:
                Globals.Ultimo_Estado = Globals.Posicion_Actual.Reimprimir_Z;
                if (mi_visor.getCurrentVisorTextValue1().equals("")) {
                    // The current sale is cleared only when the prompt is shown.
                    currentSell.initializeSell();
                    mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_pregunta_cierre), Visor.QuestionType.NOTHING);
                    mi_visor.setCurrentVisorTextValue1("");
                    mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_texto_introduzca_NumeroDeCierre), mi_visor.getCurrentVisorStringQuestion());
                } else {
                    //Ya hay un numero de cierre escrito: se procesa directamente
                    pulsadoReimprimirZ();
                }
                break;
            case Reimprimir_Z:
                // An empty number only warns and keeps waiting in Reimprimir_Z.
                if (mi_visor.getCurrentVisorTextValue1().equals("")) {
                    mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_introduzca_NumeroDeCierre), activity.getResources().getString(R.string.tpv_texto_total_real));
                } else {
                    String reporte =mi_visor.getCurrentVisorTextValue1();
                    sendFuntionToSystem("100210",reporte,"",true,true,0);
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                    mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
                    mi_visor.setCurrentVisorTextValue1("");
                    Pulsado_Escape();
                }
                break;
            default:
                //Se envia la venta en curso antes de continuar
                if (sendTableDataAndInitializeSell(false, "", false)) {
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                    pulsadoReimprimirZ();
                } else {
                    logD("TPV", "No se ha podido enviar, cancelado");
                }
                break;
        }
    }

    /**
     * Answer of ScreenGetNumber's cash-close terminal request (number_request_type
     * "cash_close_terminal"): a whole terminal number of at least 1 makes the Z close of that
     * terminal (100200 with the terminal as valor2) and returns true, so the screen closes. Any
     * other input is refused on the visor and the screen stays open.
     */
    public static boolean confirmCashCloseTerminalSelection(String rawTerminal) {
        int terminal = belriNix.MathFunctions.parseInt(rawTerminal);
        if (terminal < 1) {
            mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_numero), activity.getResources().getString(R.string.tpv_texto_incorrecto));
            return false;
        }
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        sendFuntionToSystem(TpvFunctionCodes.FN_HACER_Z, "", String.valueOf(terminal), true, true, 0);
        return true;
    }

    /** The cash-close terminal request was closed without a terminal: nothing is sent. */
    public static void cancelCashCloseTerminalSelection() {
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        mi_visor.setCurrentVisorTextValue1("");
    }

    public static void pulsadoHacerZ() {
        logD("TPV", "Pulsado HAcer Z: ue= "+ Globals.Ultimo_Estado);

        switch (Globals.Ultimo_Estado) {
            case Inactivo:
                Globals.Ultimo_Estado = Globals.Posicion_Actual.Pedir_Cantidad_Real;
                if (mi_visor.getCurrentVisorTextValue1().equals("")) {
                    currentSell.initializeSell();
                    mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_texto_total_real), Visor.QuestionType.DOUBLE);
                    mi_visor.setCurrentVisorTextValue1("");
                    mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_texto_introduzca_Real_en_Caja), mi_visor.getCurrentVisorStringQuestion());
                } else {
                    //Ya hay una cantidad escrita: se procesa directamente
                    pulsadoHacerZ();
                }
                break;
            case Pedir_Cantidad_Real://Escribo la cantidad total real
                sendFuntionToSystem("100200",mi_visor.getCurrentVisorTextValue1(),"",true,true,0);
                Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
                mi_visor.setCurrentVisorTextValue1("");
                Pulsado_Escape();
                break;
            default:
                //Se envia la venta en curso antes de continuar
                if (sendTableDataAndInitializeSell(false, "", false)) {
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                    pulsadoHacerZ();
                } else {
                    logD("TPV", "No se ha podido enviar, cancelado");
                }
                break;
        }
    }

    /**
     * Static controller for the sale in progress. Numeric actions are two presses driven by
     * Globals.Ultimo_Estado: from Inactivo the first press shows the question and the number pad, and
     * a second press in the request state applies the typed value. If a number is already typed on the
     * first press, it is applied at once.
     */
	
	/**
	 * The pressed code carries the payment id after its first three characters. A shorter code, or
	 * a non-numeric id, makes substring or Integer.valueOf throw.
	 */
	public static void pulsado_forma_de_pago(String Forma_De_Pago_Pulsada)
	{		
				if (RepairModuleEntry.intercept(activity, "payment")) return;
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

	public static void botonera_Mostrar_Botonera_Inicial_de_Trabajo() {

		boolean was_maximized_grid;
		logSelectionFlowState("botonera_Mostrar_Botonera_Inicial_de_Trabajo:enter");
		logD("TPV","Mostrar_Botonera_Inicial_de_Trabajo:");
		// Captured before botonera_Ocultar_Botoneras, which clears ver_grid_articulos_venta_grande
		// and resets the items panel. In vertical mode this is true when the large-grid flag was
		// set, or when the items panel was visible but not maximized.
		was_maximized_grid = (false == Globals.opt_montar_pantalla_horizontal)
				&& ((Globals.ver_grid_articulos_venta_grande)
				|| ((botoneraItems !=null)
				&& botoneraItems.isBotoneraVisible()
				&&(botoneraItems.isBotoneraMaximized()==false)));

		botonera_Ocultar_Botoneras();

		if (false == Globals.opt_montar_pantalla_horizontal) {
			// Restores the flag that botonera_Ocultar_Botoneras just cleared, so the layout it
			// picked is kept.
			Globals.ver_grid_articulos_venta_grande = was_maximized_grid;
			if (Globals.ver_grid_articulos_venta_grande) {
				logD("TPV","Mostrar_Botonera_Inicial_de_Trabajo:"+"GRID DE VENTA GRande");
				botoneraItems.setVisibilityInternal(true);
				botoneraItems.setBotoneraMaximized(false);
				botoneraFunctions.setVisibilityInternal(false);
				Mostrar_Iconos_Formato_Vertical();

			}
			else {
				logD("TPV","Mostrar_Botonera_Inicial_de_Trabajo:"+"Grid de venta pequeño");
				montar_botonera_funciones("0",false);
				botoneraItems.setVisibilityInternal(true);
				botoneraItems.setBotoneraMaximized(true);
				botoneraFunctions.setVisibilityInternal(false);

				Mostrar_Iconos_Formato_Vertical();
			}
		    if(false==Globals.visorFunctionBlocked) {
				setConfiguredVisorQuickActionsVisible(false);
				buttonVisorBack.setVisibility(View.GONE);
			}
			pulsado_visor(false);

			// An extra resize is requested only when the earlier layout was restored.
			if(was_maximized_grid && (delegateTPV != null)){
				logD("TPV_SELECTION_FLOW", "botonera_Mostrar_Botonera_Inicial_de_Trabajo resize after restored minimized grid");
				// The field is read once, so the null check and the call use the same reference.
				AsyncTPVCallBack delegate = delegateTPV;
				if(delegate!=null)
				delegate.needResize();
			}
		}
		else
		{
			logD("TPV","Mostrar_Botonera_Inicial_de_Trabajo:"+"Horizontal");
			montar_botonera_funciones("0",false);
			botoneraItems.setVisibilityInternal(true);
			botoneraFunctions.setVisibilityInternal(true);
		}
		logSelectionFlowState("botonera_Mostrar_Botonera_Inicial_de_Trabajo:exit");
	}
	public static void botonera_Mostrar_Botonera_Funciones(boolean ocultarSellGrid) {
		logSelectionFlowState("botonera_Mostrar_Botonera_Funciones:enter ocupar="+ocultarSellGrid);
		logD("TPV","Mostrar_Botonera_Funciones:");
		botonera_Ocultar_Botoneras();

		if (false == Globals.opt_montar_pantalla_horizontal) {
			if(ocultarSellGrid){
				sellGrid.setVisibilityInternal(false);
			}
			botoneraFunctions.setVisibilityInternal(true);


			Mostrar_Iconos_Formato_Vertical();
		}
		else
		{
			botoneraFunctions.setVisibilityInternal(true);
		}
		logSelectionFlowState("botonera_Mostrar_Botonera_Funciones:exit ocupar="+ocultarSellGrid);
	}



	/**
	 * In vertical mode this leaves only the sell grid visible, clears the large-grid flag and
	 * leaves the items panel maximized. The visual tables panel stays visible in large visual
	 * tables mode.
	 */
	public static void botonera_Ocultar_Botoneras() {
		logSelectionFlowState("botonera_Ocultar_Botoneras:enter");
		if (false == Globals.opt_montar_pantalla_horizontal) {
			sellGrid.setVisibilityInternal(true);
			mi_Pad_Numerico.setVisibilityInternal(false);
			Globals.ver_grid_articulos_venta_grande = false;
			botoneraItems.setVisibilityInternal(false);
			botoneraItems.setBotoneraMaximized(true);
			botoneraAdditives.setVisibility(false);
			botoneraTYC.setVisibilityInternal(false);
			if (!useLargeVisualTablesMode()) {
				botoneraVisualMesas.setVisibilityInternal(false);
			}
			botoneraFunctions.setVisibilityInternal(false);

		}
		else
		{
			botoneraAdditives.setVisibility(false);
			botoneraTYC.setVisibilityInternal(false);
			if (!useLargeVisualTablesMode()) {
				botoneraVisualMesas.setVisibilityInternal(false);
			}

		}
		// A resize is requested only in vertical mode, and only when a delegate is set.
		if (false == Globals.opt_montar_pantalla_horizontal) {
			AsyncTPVCallBack delegate = delegateTPV;
			if(delegate!=null)
			delegate.needResize();
		}
		logSelectionFlowState("botonera_Ocultar_Botoneras:exit");
	}
	/**
	 * The flag is stored in both orientations, but panels change only in vertical mode.
	 */
	public static void botonera_Mostrar_Botonera_Grid_Venta_grande(boolean aux)
	{
		logSelectionFlowState("botonera_Mostrar_Botonera_Grid_Venta_grande:enter ver_grande="+aux);

		logD("TPV","Mostrar_Botonera_Grid_Venta_grande:");


		Globals.ver_grid_articulos_venta_grande = aux;

		if (false == Globals.opt_montar_pantalla_horizontal)
		{
			if(aux) {
				mi_Pad_Numerico.setVisibilityInternal(false);

				botoneraItems.setVisibilityInternal(true);
				botoneraItems.setBotoneraMaximized( false);
				botoneraFunctions.setVisibilityInternal(false);
				botoneraAdditives.setVisibility(false);
				sellGrid.setVisibilityInternal(true);
			}
			else {
				botoneraItems.setVisibilityInternal(true);
				botoneraItems.setBotoneraMaximized(true);
			}
			Mostrar_Iconos_Formato_Vertical();

		}
		actualizar_herramienta_seleccion_grid_minimizado();
		logSelectionFlowState("botonera_Mostrar_Botonera_Grid_Venta_grande:exit ver_grande="+aux);
	}

	/**
	 * In large visual tables mode the panel toggle is bypassed entirely.
	 */
	public static void botonera_Mostrar_Botonera_Visual_Mesas()
	{
		if (useLargeVisualTablesMode())
		{
			pulsado_Visual_Mesas(true, true);
			return;
		}
            // This toggles the panel. Showing it hides the others first. Hiding it in vertical
            // mode brings back the initial working layout.
            if (!botoneraVisualMesas.isBotonera_visible()) {
                if (useLargeVisualTablesMode())
                    return;
				botonera_Ocultar_Botoneras();

                if (false == Globals.opt_montar_pantalla_horizontal) {
					logD("TPV","Mostrar_Botonera_Visual_Mesas vertical");
					// botonera_Ocultar_Botoneras just hid this panel, so this turns it on.
					botoneraVisualMesas.setVisibilityInternal(!botoneraVisualMesas.isBotonera_visible());
                } else {
                    botoneraFunctions.setVisibilityInternal(false);
                    botoneraVisualMesas.setVisibilityInternal(true);
                }
            } else {
                botonera_Ocultar_Botoneras();
                if (false == Globals.opt_montar_pantalla_horizontal) {
					botonera_Mostrar_Botonera_Inicial_de_Trabajo();
                }
            }
	}

	public static void botonera_Mostrar_Botonera_TYC()
	{
		botonera_Ocultar_Botoneras();

		if (false == Globals.opt_montar_pantalla_horizontal)

		{
			botoneraTYC.setVisibilityInternal(true);
		}
		else
		{
			botoneraFunctions.setVisibilityInternal(false);
			botoneraTYC.setVisibilityInternal(true);
		}
	}


	/**
	 * True only when the sell grid is visible together with at least one of items, functions or
	 * TYC.
	 */
	public static boolean botonera_PreguntaBotonerasActivas()
	{
		logD("TPV","Botoneras_Activas:");
		boolean resultado=false;
		resultado =(sellGrid.isSellGridVisible()&&
				(botoneraItems.isBotoneraVisible()
								||
				 botoneraFunctions.isBotonera_visible()||
				 botoneraFunctions.isBotonera_visible()||
				 botoneraTYC.isBotonera_visible()));
		return resultado;
	}



	public static void botonera_Mostrar_Botonera_Pad_Numerico(boolean paridad,boolean show_override,boolean show_sellgrid)
	{

		logD("TPV","Mostrar_Botonera_Pad_Numerico:");
		logD("TPV","Mostrar_Botonera_Pad_Numerico:"+paridad+"--"+Globals.show_modal_pad+"-->"+Globals.show_modal_pad_optional);
		logD("TPV","Mostrar_Botonera_Pad_Numerico:"+"Ultimo estado"+Globals.Ultimo_Estado);



		// The modal number screen is used only in vertical mode and never while a payment amount
		// is being requested. Any other case takes the inline pad path.
		if((Globals.show_modal_pad)&&(Globals.Ultimo_Estado!= Globals.Posicion_Actual.enm_pa_peticion_importe_pago)&&(Globals.opt_montar_pantalla_horizontal==false))
		{
				// When the modal pad is optional, it opens only if paridad is set.
				if((!Globals.show_modal_pad_optional)||paridad) {
					Intent intent = new Intent(activity, ScreenGetNumber.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("title", Tpv.mi_visor.currentVisorStringQuestion);
					activity.startActivity(intent);
				}
		}
        else
        {


			if (false == Globals.opt_montar_pantalla_horizontal) {
				if (show_sellgrid) {

					if(botoneraAdditives.isVisible()) {
						// These read the pad's visibility before the toggle below, so additives
						// and sell grid follow the pad's old state and items take the opposite.
						botoneraAdditives.setVisibility(Tpv.mi_Pad_Numerico.isBotonera_visible());
						sellGrid.setVisibilityInternal(Tpv.mi_Pad_Numerico.isBotonera_visible());
						botoneraItems.setVisibilityInternal(!Tpv.mi_Pad_Numerico.isBotonera_visible());
					}
					mi_Pad_Numerico.setVisibilityInternal(!mi_Pad_Numerico.isBotonera_visible());
				}
				else {
					Tpv.mi_Pad_Numerico.setVisibilityInternal(true);
				}


				// botonera_Ocultar_Botoneras also hides the pad, so show_override cancels the pad
				// visibility set just above.
				if (show_override)
					Tpv.botonera_Ocultar_Botoneras();
				else {
					logD("TPV","¿hay hueco para el padnumerico?");

					if(Globals.Ultimo_Estado==Globals.Posicion_Actual.enm_pa_peticion_importe_pago)
						sellGrid.setVisibilityInternal(true);
					else
					{
						// When the pad is visible and another panel is active, the sell grid gives
						// up its space. When the pad is hidden, the sell grid comes back.
						if(Tpv.mi_Pad_Numerico.isBotonera_visible())
						{
							if(Tpv.botonera_PreguntaBotonerasActivas())
							{
								sellGrid.setVisibilityInternal(false);
							}
						}
						else {
							if(!sellGrid.isSellGridVisible())
							sellGrid.setVisibilityInternal(true);
						}
					}
				}
			}
            

			Mostrar_Iconos_Formato_Vertical();

			if(false==Globals.opt_montar_pantalla_horizontal){
				AsyncTPVCallBack delegate = delegateTPV;
				if(delegate!=null)
				delegate.needResize();
			}
        }
	}

	/**
	 * Each view may be unset, so each one is checked separately.
	 */
	private static void hideLegacyQuickActionViews() {
		if (topButtonTable != null) topButtonTable.setVisibility(View.GONE);
		if (topButtonShowVisualTables != null) topButtonShowVisualTables.setVisibility(View.GONE);
		if (btn_la_cuenta != null) btn_la_cuenta.setVisibility(View.GONE);
		if (buttonCustomer != null) buttonCustomer.setVisibility(View.GONE);
		if (topButtonFunction != null) topButtonFunction.setVisibility(View.GONE);
	}

	/**
	 * getIdentifier returns 0 when no drawable has that name. A null activity or a blank name also
	 * falls back.
	 */
	private static int resolveQuickActionIconResource(String iconName) {
		if (activity == null || iconName == null || iconName.trim().isEmpty()) {
			return resolveQuickActionFallbackIconResource();
		}
		String resourceName = "drawable/" + iconName.trim();
		int resolved = activity.getResources().getIdentifier(resourceName, null, activity.getPackageName());
		return (resolved > 0) ? resolved : resolveQuickActionFallbackIconResource();
	}

	/**
	 * The modern default icon is used only if that drawable exists. Otherwise the classic
	 * empty-family button is used.
	 */
	private static int resolveQuickActionFallbackIconResource() {
		if (activity != null && Globals.useModernButtonStyle(activity)) {
			int modernFallback = activity.getResources().getIdentifier(
					"drawable/tpv_quick_action_default_icon",
					null,
					activity.getPackageName());
			if (modernFallback > 0) {
				return modernFallback;
			}
		}
		return R.drawable.botonera_azul_boton_familia_vacia;
	}

	private static boolean useAutonoposTpvButtonStyle() {
		return activity != null && Globals.useModernButtonStyle(activity);
	}

	/**
	 * Rounds to the nearest pixel, e.g. 3dp at density 1.5 gives 4.5 + 0.5, which is 5px. Without
	 * an activity, the dp value is returned as pixels.
	 */
	private static int dp(float value) {
		if (activity == null) {
			return (int) value;
		}
		return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
	}

	private static void styleVisorBackQuickActionButton() {
		if (buttonVisorBack == null) {
			return;
		}
		applyAutonoposHorizontalQuickActionMargin(buttonVisorBack, dp(8), dp(4));
		styleVisorQuickActionCard(
				buttonVisorBack,
				R.drawable.visor,
				activity.getResources().getString(R.string.visor_quick_action_visor));
	}

	private static void styleVisorQuickActionCard(View root, int iconResource, CharSequence label) {
		styleVisorQuickActionCard(root, iconResource, label, -1, -1);
	}

	private static void styleVisorQuickActionCard(
			View root,
			int iconResource,
			CharSequence label,
			int storedBackgroundColor,
			int storedIconColor) {
		if (!(root instanceof ViewGroup)) {
			return;
		}

		ViewGroup container = (ViewGroup) root;
		// A background of 0 selects the shared card drawable. The brand palette always forces that
		// card and the fixed text colour.
		int backgroundColor = resolveStoredQuickActionColor(storedBackgroundColor);
		int iconColor = resolveStoredQuickActionColor(storedIconColor);
		boolean restrictedPalette = activity.getResources().getBoolean(R.bool.uiUseBrandPalette);
		if (restrictedPalette) {
			backgroundColor = 0;
			iconColor = activity.getResources().getColor(R.color.ui_visor_action_text);
		}
		int textColor = activity.getResources().getColor(R.color.ui_visor_action_text);
		if (backgroundColor == 0) {
			root.setBackgroundResource(R.drawable.tpv_visor_quick_action_card);
		} else {
			GradientDrawable background = new GradientDrawable();
			background.setShape(GradientDrawable.RECTANGLE);
			background.setColor(backgroundColor);
			background.setCornerRadius(dp(6));
			// The border uses the fill darkened by 35 per channel.
			background.setStroke(dp(1), darkenQuickActionColor(backgroundColor));
			root.setBackground(background);
			if (iconColor == 0) {
				// Dark foreground on light backgrounds, white on dark ones.
				int luminance = (Color.red(backgroundColor) * 299)
						+ (Color.green(backgroundColor) * 587)
						+ (Color.blue(backgroundColor) * 114);
				// luminance / 1000 ranges over 0..255. Grey (200,200,200) gives 200, which is 155
				// or more, so it gets the dark colour. Pure blue gives 29, so it gets white.
				iconColor = (luminance / 1000) >= 155 ? Color.rgb(32, 51, 77) : Color.WHITE;
			}
		}
		root.setPadding(dp(3), dp(3), dp(3), dp(2));

		if (root instanceof LinearLayout) {
			((LinearLayout) root).setGravity(Gravity.CENTER);
		}

		// Children are found by position: child 0 is the icon Button and child 1 the label
		// TextView. Layouts without them are skipped.
		if (container.getChildCount() > 0 && container.getChildAt(0) instanceof Button) {
			Button icon = (Button) container.getChildAt(0);
			icon.setBackgroundResource(iconResource);
			if (icon.getBackground() != null) {
				// mutate keeps the colour filter from changing other views that share this
				// drawable.
				Drawable backgroundDrawable = icon.getBackground().mutate();
				boolean modernStyle = activity.getResources().getBoolean(R.bool.tpvButtonGridBaseModernStyle);
				if (modernStyle) {
					// Modern style shows the icon in its own colours.
					backgroundDrawable.clearColorFilter();
				} else {
					backgroundDrawable.setColorFilter(
							iconColor != 0 ? iconColor : textColor,
							PorterDuff.Mode.SRC_IN);
				}
			}
			icon.setMinWidth(0);
			icon.setMinHeight(0);
			icon.setPadding(0, 0, 0, 0);
			// The button shows only its drawable, so its text is cleared.
			icon.setText(R.string.noText);
		}

		if (container.getChildCount() > 1 && container.getChildAt(1) instanceof TextView) {
			TextView text = (TextView) container.getChildAt(1);
			text.setText(label);
			text.setGravity(Gravity.CENTER);
			text.setIncludeFontPadding(false);
			text.setMaxLines(2);
			text.setTextColor(iconColor != 0 ? iconColor : textColor);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					activity.getResources().getDimension(R.dimen.ui_type_body_13sp));
			text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			text.setVisibility(View.VISIBLE);
			if (restrictedPalette) {
				Functions.fitButtonLabel(text);
			}
		}
	}

	/**
	 * -1 is also the int value of opaque white, so a stored pure white counts as "no color".
	 * Opaque ARGB values are negative ints and pass through. The result is always opaque, because
	 * Color.rgb drops the stored alpha.
	 */
	private static int resolveStoredQuickActionColor(int storedColor) {
		// -1 and the small values 0..4 mean "no stored color"
		if (storedColor == -1 || (storedColor >= 0 && storedColor < 5)) {
			return 0;
		}
		return Color.rgb(Color.red(storedColor), Color.green(storedColor), Color.blue(storedColor));
	}

	/**
	 * Example: (100,20,200) becomes (65,0,165). Channels never go below 0.
	 */
	private static int darkenQuickActionColor(int color) {
		return Color.rgb(
				Math.max(0, Color.red(color) - 35),
				Math.max(0, Color.green(color) - 35),
				Math.max(0, Color.blue(color) - 35));
	}

	/**
	 * Example with availableWidth 100px at density 2: innerWidth is 86, maxTextHeight is min(52,
	 * 64) = 52, maxIconSize is max(36, 50) = 50, and iconSize is min(50, 86 - 52 - 4) = 30.
	 * minIconSize only floors the cap, so the icon can still end up smaller than it.
	 */
	private static void resizeVisorQuickActionCardContent(View root, int availableWidth) {
		if (!(root instanceof ViewGroup) || availableWidth <= 0) {
			return;
		}

		ViewGroup container = (ViewGroup) root;
		int innerWidth = Math.max(1, availableWidth - dp(7));
		int maxTextHeight = Math.min(
				Math.round(availableWidth * 0.52f),
				Math.round(32f * activity.getResources().getDisplayMetrics().scaledDensity));
		int minIconSize = dp(18);
		int maxIconSize = Math.max(minIconSize, Math.round(availableWidth * 0.50f));
		int iconSize = Math.min(maxIconSize, Math.max(1, innerWidth - maxTextHeight - dp(2)));

		if (container.getChildCount() > 0 && container.getChildAt(0) instanceof Button) {
			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
					iconSize,
					iconSize,
					0f);
			iconParams.gravity = Gravity.CENTER_HORIZONTAL;
			iconParams.setMargins(0, 0, 0, dp(1));
			container.getChildAt(0).setLayoutParams(iconParams);
		}

		if (container.getChildCount() > 1 && container.getChildAt(1) instanceof TextView) {
			TextView text = (TextView) container.getChildAt(1);
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					maxTextHeight,
					0f);
			textParams.gravity = Gravity.CENTER_HORIZONTAL;
			text.setLayoutParams(textParams);
			text.setVisibility(View.VISIBLE);
			if (useAutonoposTpvButtonStyle()
					|| activity.getResources().getBoolean(R.bool.uiUseBrandPalette)
					|| activity.getResources().getBoolean(R.bool.visorVerticalPaddedHeader)) {
				Functions.fitButtonLabel(text);
			}
			// The visor button's label is set again after fitting.
			if (root == buttonVisorBack) {
				text.setText(activity.getResources().getString(R.string.visor_quick_action_visor));
			}
		}
	}

	/**
	 * Applies only in the modern button style. Top and bottom margins are always set to 0.
	 */
	private static void applyAutonoposHorizontalQuickActionMargin(View view, int left, int right) {
		if (view == null || !useAutonoposTpvButtonStyle()) {
			return;
		}
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
			marginParams.setMargins(left, 0, right, 0);
			view.setLayoutParams(layoutParams);
		}
	}

	private static void executeVisorQuickAction(final VisorQuickActionsConfig.QuickActionItem action) {
		if (action == null) {
			return;
		}

		// The visor is closed before any action runs.
		pulsado_visor(false);
		if ("__functions_panel__".equals(action.id)) {
			showFunctionScreen();
			return;
		}
		// This id opens the visual tables instead of running a function code.
		if ("200365".equals(action.id)) {
			pulsado_Visual_Mesas(true, true);
			if (!useLargeVisualTablesMode() && delegateTPV != null) {
				delegateTPV.needResize();
			}
			return;
		}

		// A null or blank function code does nothing.
		if (action.functionCode != null && !action.functionCode.trim().isEmpty()) {
			Funcion_Pulsada(action.functionCode.trim());
		}
	}


    // # Fin de visor #

    public static void applyConfiguredVisorQuickActionsLayout() {
        hideLegacyQuickActionViews();
        styleVisorBackQuickActionButton();

        if (activity == null || visorQuickDynamicActionsContainer == null) {
            return;
        }

        // Cleared first because the whole set is rebuilt on every visibility change; without this,
        // cards would pile up.
        visorQuickDynamicActionsContainer.removeAllViews();
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(activity);
        List<VisorQuickActionsConfig.QuickActionItem> configuredItems =
                VisorQuickActionsConfig.loadSelectedItems(activity);
        boolean horizontalMenu = Globals.opt_montar_pantalla_horizontal;
        boolean functionsPanelAdded = false;

        // The functions-panel card goes just before the item whose id is "__functions_panel__", at
        // most once and only in vertical mode. That item still gets its own card after it.
        for (VisorQuickActionsConfig.QuickActionItem item : configuredItems) {
            if (!horizontalMenu && !functionsPanelAdded
                    && "__functions_panel__".equals(item.id)) {
                visorQuickDynamicActionsContainer.addView(buildVisorFxQuickActionCard(inflater));
                functionsPanelAdded = true;
            }
            View actionView = inflater.inflate(R.layout.item_visor_quick_action,
                    visorQuickDynamicActionsContainer, false);
            styleVisorQuickActionCard(actionView,
                    resolveQuickActionIconResource(item.iconName),
                    item.label,
                    item.backgroundColor,
                    item.textColor);
            // Cards start hidden; setConfiguredVisorQuickActionsVisible sets their visibility
            // after each rebuild.
            actionView.setVisibility(View.GONE);
            actionView.setOnClickListener(v -> executeVisorQuickAction(item));
            visorQuickDynamicActionsContainer.addView(actionView);
            // Only items with a non-blank function code are registered, keyed by the trimmed code.
            if (item.functionCode != null && !item.functionCode.trim().isEmpty()) {
                DemoTargetRegistry.register("visor_function:" + item.functionCode.trim(), actionView, item.label);
            }
        }

        // In vertical mode with no such item, the functions-panel card goes last.
        if (!horizontalMenu && !functionsPanelAdded) {
            visorQuickDynamicActionsContainer.addView(buildVisorFxQuickActionCard(inflater));
        }

        resizeConfiguredVisorQuickActions();
    }

    private static View buildVisorFxQuickActionCard(android.view.LayoutInflater inflater) {
        View actionView = inflater.inflate(R.layout.item_visor_quick_action,
                visorQuickDynamicActionsContainer, false);
        String label = activity.getResources().getString(R.string.tpv_horizontal_fx);
        styleVisorQuickActionCard(actionView, R.drawable.ic_visor_fx, label);
        actionView.setVisibility(View.GONE);
        actionView.setOnClickListener(v -> executeVisorFxFunction());
        DemoTargetRegistry.register("fx", actionView, label);
        return actionView;
    }

    private static void executeVisorFxFunction() {
        if (mi_visor == null) {
            return;
        }
        // The number typed on the visor is used as the function code; it is cleared before
        // dispatch, and a blank value does nothing.
        String functionCode = mi_visor.getVisorCurrentStringNumber1().trim();
        if (functionCode.equals("")) {
            return;
        }
        mi_visor.pulsado_numero("");
        Funcion_Pulsada(functionCode);
    }

    public static void resizeConfiguredVisorQuickActions() {
        if (visorQuickDynamicActionsContainer == null) {
            return;
        }
        // Horizontal sizing applies when the horizontal option is set or the visorSimpleMode
        // resource is false; otherwise the height stays 0 and goes unused.
        boolean horizontal = Globals.opt_montar_pantalla_horizontal
                || (activity != null && !activity.getResources().getBoolean(R.bool.visorSimpleMode));
        int quickActionHeight = horizontal ? resolveHorizontalVisorButtonSize() : 0;
        if (horizontal) {
            setQuickActionsContainerHeight(visorQuickActionsContainer, quickActionHeight);
            setQuickActionsContainerHeight(visorQuickDynamicActionsContainer, quickActionHeight);
            resizeVisorQuickActionCardContent(buttonVisorBack, quickActionHeight);
        }

        // Only LinearLayout children are resized; other views keep their size.
        for (int index = 0; index < visorQuickDynamicActionsContainer.getChildCount(); index++) {
            View child = visorQuickDynamicActionsContainer.getChildAt(index);
            if (child instanceof LinearLayout) {
                if (horizontal) {
                    resizeConfiguredVisorQuickActionHorizontal(child, quickActionHeight);
                } else {
                    Functions.setLinearLayoutSizeInCell((LinearLayout) child, 2, 2);
                }
            }
        }
    }

    private static void resizeConfiguredVisorQuickActionHorizontal(View actionView, int quickActionHeight) {
        ViewGroup.LayoutParams layoutParams = actionView.getLayoutParams();
        if (layoutParams == null) {
            return;
        }
        // Cards are 1.25 times as wide as tall, e.g. 80 px high gives 100 px wide. Weight 0 stops
        // the LinearLayout from stretching that fixed size.
        layoutParams.width = Math.round(1.25f * quickActionHeight);
        layoutParams.height = quickActionHeight;
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutParams;
            linearParams.weight = 0f;
        }
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            int horizontalMargin = useAutonoposTpvButtonStyle() ? dp(4f) : 0;
            ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(horizontalMargin, 0, horizontalMargin, 0);
        }
        actionView.setLayoutParams(layoutParams);
        resizeVisorQuickActionCardContent(actionView, quickActionHeight);
    }

    private static void setQuickActionsContainerHeight(View container, int heightPx) {
        // Non-positive heights are ignored so a failed size lookup never collapses the container.
        if (container == null || heightPx <= 0) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, heightPx);
        } else {
            layoutParams.height = heightPx;
            if (layoutParams instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) layoutParams).weight = 0f;
            }
        }
        container.setLayoutParams(layoutParams);
    }

    /**
     * Tries in order: scroll view height, static container height, the back button's smaller
     * positive layout dimension, its measured width, then its height, and finally 50 dp.
     */
    private static int resolveHorizontalVisorButtonSize() {
        int scrollHeight = resolveViewHeight(scrollViewVisor);
        if (scrollHeight > 0) {
            return scrollHeight;
        }
        int staticHeight = resolveViewHeight(visorQuickActionsContainer);
        if (staticHeight > 0) {
            return staticHeight;
        }
        if (buttonVisorBack != null) {
            ViewGroup.LayoutParams layoutParams = buttonVisorBack.getLayoutParams();
            int size = 0;
            if (layoutParams != null) {
                if (layoutParams.width > 0) {
                    size = layoutParams.width;
                }
                if (layoutParams.height > 0) {
                    size = size > 0 ? Math.min(size, layoutParams.height) : layoutParams.height;
                }
            }
            if (size <= 0 && buttonVisorBack.getWidth() > 0) {
                size = buttonVisorBack.getWidth();
            }
            if (size <= 0 && buttonVisorBack.getHeight() > 0) {
                size = buttonVisorBack.getHeight();
            }
            if (size > 0) {
                return size;
            }
        }
        if (activity != null) {
            // 50 dp rounded to pixels, e.g. density 1.5 gives 75 px and 2.0 gives 100 px; never
            // below 1.
            return Math.max(1, (int) (50f * activity.getResources().getDisplayMetrics().density + 0.5f));
        }
        return 1;
    }

    private static int resolveViewHeight(View view) {
        if (view == null) {
            return 0;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Only positive layout heights count. MATCH_PARENT and WRAP_CONTENT are negative constants
        // and fall through to the measured height, which is 0 before layout.
        if (layoutParams != null && layoutParams.height > 0) {
            return layoutParams.height;
        }
        if (view.getHeight() > 0) {
            return view.getHeight();
        }
        return 0;
    }

    public static void setConfiguredVisorQuickActionsVisible(boolean visible) {
        hideLegacyQuickActionViews();
        if (activity != null) {
            // Rebuilds every card on each call, so the visibility loop below always acts on
            // freshly inflated views.
            applyConfiguredVisorQuickActionsLayout();
        }
        if (visorQuickDynamicActionsContainer == null) {
            return;
        }
        for (int index = 0; index < visorQuickDynamicActionsContainer.getChildCount(); index++) {
            visorQuickDynamicActionsContainer.getChildAt(index).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void pulsado_visor (Boolean Apagar) {

        logD("TPV", "pulsado_visor: Apagar=" + Apagar + " Bloqueado=" + Globals.visorFunctionBlocked);

        // A null Apagar counts as false and shows the visor.
        boolean apagarVisor = Boolean.TRUE.equals(Apagar);

        // Si la pantalla está bloqueada, se ignora la pulsación que oculta el visor (Apagar=true).
        if (apagarVisor && Globals.visorFunctionBlocked) {
            return;
        }
        // En Venta Rápida (Globals.optionFastSell) tampoco se oculta el visor (Apagar=true se ignora).
        if (apagarVisor && Globals.optionFastSell) {
            return;
        }
        if (mi_visor != null) {
            if (apagarVisor) {
                mi_visor.setVisible(false);
                if (buttonVisorBack != null) {
                    buttonVisorBack.setVisibility(View.VISIBLE);
                }
                setConfiguredVisorQuickActionsVisible(true);
                resetVisorQuickActionsScroll(true);
            } else {
                logD("TPV", "Visor ocultar botones");
                mi_visor.setVisible(true);
                if (buttonVisorBack != null) {
                    buttonVisorBack.setVisibility(View.GONE);
                }
                setConfiguredVisorQuickActionsVisible(false);
                resetVisorQuickActionsScroll(false);
            }
        } else {
            // Without a visor only the show path acts; a hide request does nothing.
            if (!apagarVisor) {
                if (buttonVisorBack != null) {
                    buttonVisorBack.setVisibility(View.GONE);
                }
                setConfiguredVisorQuickActionsVisible(false);
            }
        }
    }

    private static void resetVisorQuickActionsScroll(final boolean animateHint) {
        if (scrollViewVisor == null) {
            return;
        }
        // Scrolled now and again in a posted runnable, so the reset also holds once the rebuilt
        // cards are laid out. Only the hide path adds the nudge hint.
        scrollViewVisor.scrollTo(0, 0);
        scrollViewVisor.post(new Runnable() {
            @Override
            public void run() {
                scrollViewVisor.scrollTo(0, 0);
                if (animateHint) {
                    Functions.nudgeHorizontal(scrollViewVisor);
                }
            }
        });
    }


    public static void pulsado_numero_desde_teclado (String numero) {
        
        // Tomaremos muestras para saber el tiempo que tarda el proceso global
        if (barrar_tmr_ini == 0) {
            barrar_tmr_ini  = Functions.timestampMiliSeconds();
        }
        // Cargamos en el leido numeros recibidos por la pistola calculando los tiempos, si lo recibido son 13 caracteres lo interpretaremos
        // Como que es un código de barras.
        leido_barras = leido_barras + numero ;

        if (cst_barras_auto_ean13 == true) {
           
            // Exactly 13 characters are sent as a barcode at once, without waiting for the idle
            // gap, and the buffer and start time are reset.
            if (leido_barras.length() == 13) {
                // Enviamos la lectura de barras para que lo procese TPV
                functionItemByCodebar(leido_barras);
                leido_barras = "";


                timer_barras.cancel();
                barrar_tmr_ini  = 0;
                return;
            }
        }

        // Utilizamos un handler  para que el timer pueda acceder al control de handler
        if (iniciado_handler_barras == false) {
            // Created once, lazily, by the first call; new Handler() binds to the calling thread's
            // Looper, so that thread receives every later scan result.
            handler_barras = new Handler();
            iniciado_handler_barras = true;
        }

        
        // Si ya hemos inicilizado el timer quiere de decir que ya hemos recibido algun caracter por lo que "resetearemos" el proceso timer
        if (iniciado_timer_barras == true) {
            timer_barras.cancel();          
        }
        iniciado_timer_barras = true;
        
        TimerTask timer_barras_scan_USB = new TimerTask() {
            @Override
            public void run() {

                // Work is posted to handler_barras so it runs on the thread whose Looper created
                // the handler, not on the Timer thread.
                handler_barras.post(new Runnable() {
                    public void run() {
                        
                        barrar_tmr_fin  = Functions.timestampMiliSeconds();
                        
                        // Si el tiempo es > 150 miliSegundos desde la ultima lectura consideraremos que es el final de lectura y 
                        // pondremos a valor el control principal e iniciaremos el "proceso"
                        if ((barrar_tmr_fin - barrar_tmr_ini) > 150) {

                            if (!leido_barras.equals("")) {
                               
                                // For a single character, pulsado_numero is called only at the
                                // quantity prompt; outside it the character is dropped. For longer
                                // reads at the prompt, Pulsado_subtotal runs first. Any read of
                                // two or more characters is then entered as a number, followed by
                                // functionItemByCodebar("").
                                if (leido_barras.length() <13 ) {
                                    if (Globals.Ultimo_Estado == Globals.Posicion_Actual.Pregunta_Cantidad) {
                                        if (leido_barras.length() == 1) {
                                            pulsado_numero(leido_barras);
                                        } else {
                                            Pulsado_subtotal();
                                        }
                                    }
                                    if (leido_barras.length() != 1) {
                                        pulsado_numero(leido_barras);
                                        functionItemByCodebar("");
                                    }
                                } else {
                                    // Reads longer than 13 characters, possible since one call can
                                    // append several, go through whole as a barcode.
                                    functionItemByCodebar(leido_barras);
                                }
                            }


                            // Buffer, timer and start time are reset only once the gap has
                            // elapsed; an empty buffer also stops polling here.
                            leido_barras = "";
                            timer_barras.cancel();          
                            barrar_tmr_ini  = 0;
                        }
                    }
                });

            }
        };

        timer_barras = new Timer();
        // Polls every 50 ms on a new Timer. Each new character cancels the previous timer at 354,
        // so only the latest one runs.
        timer_barras.schedule(timer_barras_scan_USB, cst_tiempo_barras, cst_tiempo_barras);
        // The start time is overwritten on every character, so the 150 ms gap below is measured
        // from the last character received, not the first.
        barrar_tmr_ini  = Functions.timestampMiliSeconds();
    }

    // ############################################
    // # Imprimir Ticket
    // ############################################
    public static void sendAsyncDataToUSBPrinter (String usb_drirver, String s) {

        logD("TPV", "Send printer data" + s.toString());
                
        String pckg="com.fidelier.posprinterdriver";
        // Hands the text to an external printer driver app through its launch intent; if that
        // package is missing, a toast is shown instead.
        if (Functions.isPackageExisted(activity, pckg)) {
            Intent intent_print = activity.getPackageManager().getLaunchIntentForPackage(pckg);
            intent_print.putExtra(android.content.Intent.EXTRA_TEXT, s); 
            intent_print.putExtra("config","1");
            intent_print.setType("text/plain");
            activity.startActivity(intent_print);
        } else {
            DialogFunctions.showStyledToast(activity.getString(R.string.usb_printer_driver_required),
                    4, activity);
        }

    }


    // Imprime en la impresora de la configuración.
    // printFromShowScreen = true envía directamente a la impresora configurada;
    // printFromShowScreen = false sigue el modo de impresión configurado

    public static void sendAsyncDataToDefaultPrinter(String s, String uniqueID, boolean printFromShowScreen) {
       sendAsyncDataToDefaultPrinter(activity, s, uniqueID, printFromShowScreen);
    }


    public static void sendAsyncDataToDefaultPrinter(Activity printActivity, String s, String uniqueID, boolean printFromShowScreen) {

        logD("TPV", "sendAsyncDataToDefaultPrinter :" + s);
        // Falls back to the static activity when none is passed.
        Activity context = printActivity != null ? printActivity : activity;
        SharedPreferences prefs = Prefs.get(context);

        // Settings are re-read on every call so a change applies to the next document.
        Globals.optPrintTickets = prefs.getBoolean("optPrintTickets", true);
        Globals.preferencesTicketCopies = resolveTicketCopies();

        logD("TPV", "PRINT_FLOW:"
                + "sendAsyncDataToDefaultPrinter enter uniqueID=" + uniqueID
                + " printFromShowScreen=" + printFromShowScreen
                + " how=" + Globals.preferencesHowToPrint
                + " where=" + Globals.preferencesWhereToPrint
                + " optPrintTickets=" + Globals.optPrintTickets
                + " copies=" + Globals.preferencesTicketCopies
                + " len=" + (s == null ? 0 : s.length()));

        // si esta en modo documentos en pantalla se envia a pantalla sin preguntar
        if (documentsToScreenActive && printFromShowScreen == false) {
            // Screen mode wins even over the disabled-printing check below; null text and ID are
            // sent as empty strings.
            GlobalProcess.sendPrintToScreen(context, s == null ? "" : s, "Documento en pantalla", true, false, uniqueID == null ? "" : uniqueID);
            logD("TPV", "PRINT_FLOW:sendAsyncDataToDefaultPrinter route=forced_screen");
            return;
        }

        // impresión de tickets desactivada y no viene de pantalla: avisar y no imprimir
        if (!Globals.optPrintTickets && !printFromShowScreen) {

            DialogFunctions.showToast(context.getApplicationContext(),
                    context.getResources().getString(R.string.printTicketsDisabledMessage));

            logD("TPV", "PRINT_FLOW:sendAsyncDataToDefaultPrinter aborted printTicketsDisabled");

            return;
        }


        // desde pantalla se envía directamente a la impresora configurada
        if (printFromShowScreen) {
            logD("TPV", "PRINT_FLOW:sendAsyncDataToDefaultPrinter directConfiguredPrinter");
            // Printing from the screen ignores the print mode and always sends one copy, with the
            // configured document end appended.
            sendDataToConfiguredPrinter(ImpRouterConfigSync.withConfiguredDocumentEnd(s), 1, context, false);
            return;
        }

        // Only modes "2", "5" and "6" act; any other value leaves the document unprinted here.
        switch (Globals.preferencesHowToPrint) {
            case "2":
                logD("TPV", "No imprimir");
                logD("TPV", "PRINT_FLOW:sendAsyncDataToDefaultPrinter mode=NoPrint");
                // Mode "2" prints nothing and shows the last document instead.
                GlobalProcess.showLastDocument(Tpv.activity);
                break;
            case "5": {

                // Imprimir ticket basico
                String oTicket = GlobalProcess.getSimpleTicketToPrint(uniqueID, Globals.lastJsonSendError);
                logD("TPV", "Enviar impresora Qr acceso Web Ticket basico" + oTicket.toString());
                logD("TPV", "PRINT_FLOW:sendAsyncDataToDefaultPrinter mode=SimpleWebQr len="
                        + oTicket.length());
                sendDataToConfiguredPrinterCopies(oTicket.toString());
                break;
            }
            case "6": {
                // Mode "6" builds its ticket with the same call and arguments as mode "5".
                String oTicket = GlobalProcess.getSimpleTicketToPrint(uniqueID, Globals.lastJsonSendError);
                logD("TPV", "Enviar impresora Qr acceso Web Ticket con lineas venta" + oTicket.toString());
                logD("TPV", "PRINT_FLOW:sendAsyncDataToDefaultPrinter mode=SimpleWebQrWithItems len="
                        + oTicket.length());
                sendDataToConfiguredPrinterCopies(oTicket);
                break;
            }
            default:
                break;
        }
    }


    /**
     * All logging is gated by show_log. Callers still build their message strings when it is
     * false.
     */
    private static void logD(String tag, String message) {
        if (show_log) {
            AppLog.d(tag, message);
        }
    }

    private static void logE(String tag, String message) {
        if (show_log) {
            AppLog.e(tag, message);
        }
    }

    private static void logE(String tag, String message, Throwable throwable) {
        if (show_log) {
            AppLog.e(tag, message, throwable);
        }
    }

    private static void logW(String tag, String message) {
        if (show_log) {
            AppLog.w(tag, message);
        }
    }

    private static void logW(String tag, Throwable throwable) {
        if (show_log) {
            AppLog.w(tag, throwable);
        }
    }

    private static void logI(String tag, String message) {
        if (show_log) {
            AppLog.i(tag, message);
        }
    }

    private static void Mostrar_Iconos_Formato_Vertical() {
    }

    /**
     * Only cancel and ok are remapped; any other resource is returned unchanged.
     */
    private static int classicCloudDialogIcon(int drawableResId) {
        if (drawableResId == R.drawable.cancelar) {
            return R.drawable.classic_action_cancel_icon;
        }
        if (drawableResId == R.drawable.ok) {
            return R.drawable.classic_action_confirm_icon;
        }
        return drawableResId;
    }

    /**
     * Five drawables are remapped, and borderIcon picks the white confirm variant; anything else
     * is returned unchanged.
     */
    private static int modernCloudDialogIcon(int drawableResId, boolean borderIcon) {
        if (drawableResId == R.drawable.cancelar) {
            return R.drawable.modern_fn_cancelar;
        }
        if (drawableResId == R.drawable.ok) {
            return borderIcon ? R.drawable.modern_confirm_white : R.drawable.modern_confirm;
        }
        if (drawableResId == R.drawable.buscar) {
            return R.drawable.modern_fn_buscar;
        }
        if (drawableResId == R.drawable.cliente) {
            return R.drawable.modern_fn_cliente;
        }
        if (drawableResId == R.drawable.borrador) {
            return R.drawable.modern_fn_borrador;
        }
        return drawableResId;
    }


}
