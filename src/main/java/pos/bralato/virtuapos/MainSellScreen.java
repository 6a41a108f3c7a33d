package pos.bralato.virtuapos;

import DorroRex.AsyncResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import controles.AsyncTPVCallBack;
import controles.TouchFamilyShortcuts;
import controles.TouchSaleStatusHeader;
import controles.Tpv;
import pos.bralato.AppLog;
import pos.bralato.localsync.CloudTableCableIndicator;
import pos.bralato.localsync.TableLocalSyncManager;
import Pridario.SellItem;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import com.app.R;
import controles.RepairModuleEntry;
import functions.DialogFunctions;
import org.json.JSONException;
import org.json.JSONObject;
import pantallas.ScreenShowCashlessBalanceActivity;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import belriNix.Money;
import Pridario.Waiter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import controles.BaseDojoPaymentButton;
import controles.BotoneraAditivos;
import controles.BotoneraFunctions;
import controles.BotoneraItems;
import controles.BotoneraTYC;
import controles.Botonera_Multi_Precios;
import controles.Pad_Numerico;
import controles.SellGrid;
import controles.ShowTables;
import controles.Visor;
import belriNix.AndroidFunctions;
import functions.Functions;
import java.util.ArrayList;
import pantallas.ScreenImpRouterPendingCommands;
import pos.bralato.AppLocaleManager;
import pos.bralato.DatabaseProvider;
import pos.bralato.DiagnosticLog;
import pos.bralato.Prefs;
import pos.bralato.tablelayout.CloudTableLayoutManager;
import pos.bralato.testcontrol.DemoTargetRegistry;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import pantallas.SaleAuxScreens;
import pos.bralato.improuter.ImpRouterPendingCommands;
import pos.bralato.tablelayout.TpvGroupChange;
import pos.bralato.testcontrol.TestModalRegistry;
import controles.TouchSaleAppearance;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import controles.FixedSizeIconDrawable;
import android.content.res.Configuration;
import android.graphics.drawable.InsetDrawable;
import belriNix.EncodeFunctions;
import pos.bralato.TPVProcess;

public class MainSellScreen extends Activity implements AsyncResponse, AsyncTPVCallBack{

	private static String TAG = "MainSellScreen";
	/**
	 * Gates the verbose AppLog calls in this class. It starts true and nothing here changes it, so
	 * every guarded log runs.
	 */
	private boolean ver_log = true;
	/**
	 * Set and cleared by mConnection's callbacks; onStop reads it so that unbindService is called
	 * only while a connection is recorded, then resets it.
	 */
	boolean bound;

	private static final int HORIZONTAL_TOP_AREA_CELLS_Y = 5;
	private static final int VISOR_CHARACTER_WIDTH = 34;
	private static final int VISOR_CHARACTER_HEIGHT = 49;
	private static final int VISOR_CHARACTER_COLUMNS = 20;
	private static final int VISOR_CHARACTER_ROWS = 2;
	private static final long WAKE_REVIEW_MIN_PAUSE_MS = 60_000L;

	/**
	 * Table-close events from TableLocalSyncManager. Each callback re-posts its work with
	 * runOnUiThread, because the handlers show toasts and dialogs and call Tpv, all of which must
	 * run on the UI thread. The closing file name passed to the second callback is not forwarded.
	 */
	private final TableLocalSyncManager.RemoteTableCloseListener tableSyncRemoteCloseListener =
			new TableLocalSyncManager.RemoteTableCloseListener() {
				@Override
				public void onRemoteTableCloseRequested(final int tableNumber, final String requesterLabel, final String sourceHost) {
					runOnUiThread(() -> handleRemoteTableCloseRequest(tableNumber, requesterLabel, sourceHost));
				}

				@Override
				public void onRemoteTableClosingStarted(final int tableNumber, final String requesterLabel, final String closingFileName) {
					runOnUiThread(() -> handleRemoteTableClosingStarted(tableNumber, requesterLabel));
				}
			};

	/**
	 * Cleared by dismissRemoteTableClosingDialog, which runs first in
	 * handleRemoteTableCloseRequest so that a leftover closing dialog is gone before a new close
	 * request is acted on.
	 */
	private AlertDialog remoteTableClosingDialog = null;

	/**
	 * Events about the table that is open on this terminal. Each one is moved to the UI thread,
	 * and every handler first checks that the event's table number matches
	 * getCurrentOpenTableNumber, so events for other tables are ignored.
	 */
	private final TableLocalSyncManager.OpenedTableCloudSyncListener tableSyncOpenedTableCloudListener =
			new TableLocalSyncManager.OpenedTableCloudSyncListener() {
				@Override
				public void onOpenedTableCloudUpdated(final int tableNumber) {
					runOnUiThread(() -> handleOpenedTableCloudUpdated(tableNumber));
				}

				@Override
				public void onTableAdvisoryOpenByOther(final int tableNumber, final String otherDeviceLabel) {
					runOnUiThread(() -> handleTableAdvisoryOpenByOther(tableNumber, otherDeviceLabel));
				}

				@Override
				public void onTableLeaveRequested(final int tableNumber, final String newDeviceLabel) {
					runOnUiThread(() -> handleTableLeaveRequested(tableNumber, newDeviceLabel));
				}
			};

	/**
	 * Period in milliseconds between refreshes of the escape-button sync indicator and the
	 * connection border while the indicator loop runs.
	 */
	private static final long TABLE_SYNC_ESCAPE_INDICATOR_REFRESH_MS = 3000L;
	private final Handler tableSyncEscapeIndicatorHandler = new Handler(Looper.getMainLooper());
	/**
	 * Self-reposting loop: each run refreshes the indicator and schedules the next run 3000 ms
	 * later. The running flag is checked first, so a run that was already queued when
	 * stopTableSyncEscapeIndicator cleared the flag ends without reposting.
	 */
	private final Runnable tableSyncEscapeIndicatorRunnable = new Runnable() {
		@Override
		public void run() {
			if (!tableSyncEscapeIndicatorRunning) {
				return;
			}
			updateEscapeTableSyncIndicator();
			tableSyncEscapeIndicatorHandler.postDelayed(this, TABLE_SYNC_ESCAPE_INDICATOR_REFRESH_MS);
		}
	};
	/**
	 * True while the indicator loop is scheduled. startTableSyncEscapeIndicator posts the runnable
	 * only when this is false, so the repeated calls from onCreate and onResume never stack two
	 * loops.
	 */
	private boolean tableSyncEscapeIndicatorRunning = false;

	/**
	 * Drives the connection-border flash. startCableIndicatorFlash sets 4 toggles; from the off
	 * state the runs at 0, 250, 500 and 750 ms go on, off, on, off, and the run at 1000 ms sees 0
	 * left, forces the flash off, redraws once and stops.
	 */
	private final Handler cableIndicatorFlashHandler = new Handler(Looper.getMainLooper());
	private int cableIndicatorFlashesLeft = 0;
	private boolean cableIndicatorFlashOn = false;
	private final Runnable cableIndicatorFlashRunnable = new Runnable() {
		@Override
		public void run() {
			// Terminal step: the flag is forced off so the border returns to its connected or
			// disconnected color, even if a restart began mid-flash from the on phase.
			if (cableIndicatorFlashesLeft <= 0) {
				cableIndicatorFlashOn = false;
				updateHorizontalCableLogoIndicator();
				return;
			}
			cableIndicatorFlashesLeft--;
			cableIndicatorFlashOn = !cableIndicatorFlashOn;
			updateHorizontalCableLogoIndicator();
			cableIndicatorFlashHandler.postDelayed(this, 250L);
		}
	};

	/**
	 * Cable-state watcher registered in onResume and cleared in onDestroy. A state change only
	 * redraws the indicators, while reported activity starts the four-toggle flash; both run on
	 * the UI thread because they replace view backgrounds.
	 */
	private final CloudTableCableIndicator.Watcher cloudCableWatcher = new CloudTableCableIndicator.Watcher() {
		@Override
		public void onCableStateChanged() {
			runOnUiThread(() -> updateHorizontalCableLogoIndicator());
		}

		@Override
		public void onCableActivity() {
			runOnUiThread(() -> startCableIndicatorFlash());
		}
	};

	//Layout del TPV
	private LinearLayout linearLayoutTPVContainer = null;
	//Visor superior
	private LinearLayout lly_visor = null;
	private HorizontalScrollView scrollViewVisor = null;
	//Botonera de los grandes totales en la parte inferior
	private LinearLayout lly_botonera_botones_totales = null;
	//Shared prefs
	private SharedPreferences sharedPrefs = null;
	//Block del catalogo y controles de ventas (unificado)
	private FrameLayout lly_grid_items_venta = null;
	//Block de botones de la parte inferior izquierda
	private LinearLayout lly_botonera_funciones_escape = null;
	//Block de botones de la parte inferior izquierda
	private LinearLayout lly_botonera_aditivos = null;
	//Block de botones de la parte inferior izquierda (Multi-precios)
	private LinearLayout lly_botonera_multi_precios = null;
	//Block de botones de categorias (articulos)
	private LinearLayout lly_botonera_articulos = null;
	//Block de botones de funciones-1 multi-precios-2 categorias-3
	private LinearLayout lly_botonera_funciones = null;
	//Layout inferior para pantalla de selección de mesa
	private LinearLayout linearLayoutShowTablesScreenContainer = null;
	//Layout inferior para pantalla de selección de tipo de venta
	private LinearLayout lly_botonera_Tyc = null;
	//Layout pad númerico
	private LinearLayout lly_pad_numerico = null;
	//Layout padre de todas las funciones
	private LinearLayout lly_Funciones_total = null;
	/**
	 * Views of the horizontal tablet redesign. findViewById returns null for those the loaded
	 * layout lacks, so most uses check for null or run only after useHorizontalTabletRedesign and
	 * horizontalWorkspace were checked.
	 */
	private View horizontalWorkspace = null;
	private View horizontalArticleTopGuideline = null;
	private View horizontalContentEndGuideline = null;
	private View horizontalFunctionStartGuideline = null;
	private View horizontalRightControlsTopGuideline = null;
	private View horizontalExitButton = null;
	private View horizontalLogoButton = null;
	private View horizontalFxButton = null;
	private LinearLayout horizontalFunctionBody = null;
	private FrameLayout horizontalFunctionStack = null;
	private TouchFamilyShortcuts touchFamilyShortcuts = null;
	private TouchSaleStatusHeader touchSaleStatusHeader = null;
	private LinearLayout horizontalPadHeader = null;
	private LinearLayout horizontalRightControlsBody = null;
	private View touchCalculatorToggle = null;
	/**
	 * Flipped by touchCalculatorToggle; applyHorizontalSquareGeometry reads it to hide the
	 * right-hand controls body and to move their top guideline down to the screen bottom minus the
	 * toggle's height.
	 */
	private boolean touchCalculatorCollapsed = false;
	private LinearLayout horizontalUtilityColumn = null;
	private View horizontalAdditivesButton = null;
	private View horizontalTablePlaceholder = null;
	private View horizontalArrowUp = null;
	private View horizontalArrowDown = null;
	private LinearLayout horizontalCompactActions = null;
	private View horizontalCompactEscape = null;
	private View horizontalCompactTable = null;
	/**
	 * Row expansion is flipped by pulsadoToggle and column expansion by the logo button;
	 * applyHorizontalWindowsLayout turns both into the item and function grid sizes and the
	 * guideline positions.
	 */
	private boolean horizontalRowsExpanded = false;
	private boolean horizontalColumnsExpanded = false;
	/**
	 * Grid sizes applied by the last applyHorizontalWindowsLayout. Starting at -1 makes the first
	 * comparison see a change, so the first call that is allowed to refresh the pages does refresh
	 * them.
	 */
	private int lastHorizontalItemsRows = -1;
	private int lastHorizontalItemsCols = -1;
	private int lastHorizontalFunctionsRows = -1;
	private int lastHorizontalFunctionsCols = -1;
	//Main button to escape from the app
	private LinearLayout buttonEscape = null;
	private Drawable buttonEscapeOriginalBackground = null;
	//Main button for router errors
	private LinearLayout buttonImpRouterErrors = null;
	private TextView textImpRouterErrors = null;
	//Button top visor back
	private LinearLayout topButtonVisorBack = null;

	//Button top visor customer
	private LinearLayout buttonCustomer = null;
	//Button top table
	private LinearLayout topButtonTable = null;
	//Button top table
	private LinearLayout topButtonShowVisualTables = null;
	//Top button total
	private LinearLayout btn_la_cuenta = null;
	//Button with/Without
	private LinearLayout buttonWithWithoutLinearLayout = null;
	private Button buttonWithWithoutButton = null;
	private TextView buttonWithWithoutTextView = null;
	//Top button delete
	private LinearLayout buttonDelete = null;
	//Button function
	private LinearLayout topButtonFunction = null;
	//Button numeric Pad
	private LinearLayout buttonShowNumericPad = null;
	//Button toggle functions
	private LinearLayout buttonToggleFunctions = null;
	//Button following the price pad
	private LinearLayout buttonSubtotal = null; //Btn subtotal
	//Button following the price pad
	private LinearLayout buttonTotal = null; //Btn total

	/**
	 * Messenger on the bound service's binder, set on connection and nulled on disconnection; it
	 * is null whenever bound is false.
	 */
	Messenger mService = null;
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = new Messenger(binder);
			bound = true;
			AppLog.d(TAG, "ServiceConnectio:onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
			bound = false;
			AppLog.d(TAG, "ServiceConnectio:onServiceDisconnected");
		}
	};
	/**
	 * Time of the last onPause, in milliseconds. It stays 0 until the first pause, which keeps
	 * onResume from asking for a table review on the first resume after onCreate.
	 */
	private long sellScreenPausedAtTms = 0L;
	/**
	 * True from the hand-over of a payment to the external payment app until its return link comes.
	 */
	public static boolean paymentLinkPending = false;

	/**
	 * Hardware key mapping for external keyboards and scanners. Digits go to the keyboard number
	 * entry, Enter and the other listed codes to subtotal, two scan codes read by
	 * event.getScanCode() to the external barcode read, and KEYCODE_A is swallowed. Returning true
	 * stops further handling; other keys fall through to the default Activity handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (ver_log) {
			AppLog.e(TAG, "Keypress=" + keyCode + "event" + event);
		}

		// KEYCODE_0 to KEYCODE_9 are consecutive, so the subtraction gives the digit: KEYCODE_7
		// minus KEYCODE_0 is 7, sent as "7".
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			//Botones numericos del 0 al 9
			Tpv.pulsado_numero_desde_teclado(String.valueOf(keyCode - KeyEvent.KEYCODE_0));
			return true;
		} else if (keyCode == 13) {
			Tpv.Pulsado_subtotal();
			return true;
		} else if (keyCode == 10) {
			Tpv.Pulsado_subtotal();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_L) {
			Tpv.Pulsado_subtotal();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
			//Pulso intro
			Tpv.Pulsado_subtotal();
			return true;
		} else if (event.getScanCode() == 0x57) {
			//Barcode caracter
			Tpv.functionGetExternalCodeBar();
			return true;
		} else if (event.getScanCode() == 0x58) {
			//Barcode caracter
			Tpv.functionGetExternalCodeBar();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_A) {
			//Consumed without action
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.e(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // Checked before the cashless check, so when both a voucher entry and a cashless charge
        // are pending a cancel only cancels the voucher entry.
        if (resultCode == Activity.RESULT_CANCELED && Tpv.isVoucherCodeEntryPending()) {
            Tpv.cancelVoucherCodeEntry();
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED && Tpv.hasPendingCashlessChargeFinalization()) {
            AppLog.d(TAG, "CASHLESS_CHARGE_FINALIZE:activity_result_canceled uniqueID=" + Tpv.currentSell.getuniqueID() + " requestCode=" + requestCode);
            Tpv.handlePendingCashlessChargeCancelled();
            return;
        }

        // Becomes false when the intent or its extras are missing. That also keeps the final
        // else-if branch below from reading extras of a null intent.
        boolean logqr = true;

        if (data != null && data.getExtras() != null) {
            Bundle extras = data.getExtras();
            // Pro: Itera sobre las claves
            for (String key : extras.keySet()) {
                AppLog.d(TAG, "LOGQR:Inicio onActivityResult " + key + " : " + (extras.get(key) != null ? extras.get(key) : "NULL"));
            }
        } else {
            logqr = false;
            // Intent o extras nulos: no hay datos que procesar
            AppLog.w(TAG, "Intent o extras son null. No hay datos que procesar.");
        }

        // Development builds only: builds a text dump of all extras and of every split-payment
        // bundle and shows it in a styled dialog on Tpv.activity. Nothing from the dump changes
        // the sale; it runs alongside the normal handling below.
        if (Globals.development && data!=null)
            try {
                runOnUiThread(() -> {
                    // Sets this app's class loader so that Parcelable extras sent by the other app
                    // can be unmarshalled when the bundle is read.
                    data.setExtrasClassLoader(getClassLoader());
                    StringBuilder sb = new StringBuilder();

                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        sb.append("=== EXTRAS PRINCIPALES ===\n");
                        for (String key : extras.keySet()) {
                            Object value = extras.get(key);
                            sb.append(key).append(" = ").append(String.valueOf(value)).append("\n");
                        }
                    }

                    boolean isSplitBill = data.getBooleanExtra("com.dojo.extra.SPLIT_BILL", false);
                    if (isSplitBill) {
                        sb.append("\n=== PAGOS DIVIDIDOS ===\n");

                        // Split results name their nested payment bundles in PAYMENT_KEYS; without
                        // that array the keys are taken as KEY_0 to KEY_n-1 from PAYMENTS_MADE, so
                        // PAYMENTS_MADE 2 lists KEY_0 and KEY_1.
                        String[] keys = data.getStringArrayExtra("com.dojo.extra.PAYMENT_KEYS");
                        if (keys != null && keys.length > 0) {
                            for (String key : keys) {
                                // A payment may come as a Bundle extra or as a Parcelable that is
                                // a Bundle; both are tried, and a key with neither is dumped as
                                // "(sin datos)".
                                Bundle pago = data.getBundleExtra(key);
                                if (pago == null) {
                                    Parcelable parcel = data.getParcelableExtra(key);
                                    if (parcel instanceof Bundle) {
                                        pago = (Bundle) parcel;
                                    }
                                }

                                sb.append("\n[").append(key).append("]\n");
                                dumpBundle(pago, sb, "  ");
                            }
                        } else {
                            int paymentsMade = data.getIntExtra("com.dojo.extra.PAYMENTS_MADE", 0);
                            sb.append("PAYMENTS_MADE = ")
                                    .append(paymentsMade).append("\n");

                            for (int i = 0; i < paymentsMade; i++) {
                                String key = "KEY_" + i;
                                Bundle pago = data.getBundleExtra(key);
                                if (pago == null) {
                                    Parcelable parcel = data.getParcelableExtra(key);
                                    if (parcel instanceof Bundle) {
                                        pago = (Bundle) parcel;
                                    }
                                }

                                sb.append("\n[").append(key).append("]\n");
                                dumpBundle(pago, sb, "  ");
                            }
                        }
                    }
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Tpv.activity);
                    alertDialogBuilder.setMessage(sb.toString());
                    alertDialogBuilder.setTitle(R.string.debug_payment_title);
                    alertDialogBuilder.setNeutralButton(R.string.tpv_texto_ok, null);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    DialogFunctions.showStyledDialog(alertDialog);
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }


        // --- DOJO: resultado de inicialización ---
        if (requestCode == 5009 && data!=null) {
            AppLog.d(TAG, "DOJO: RC_DOJO_INIT :Respuesta");
            boolean result = data.getBooleanExtra("com.dojo.extra.INIT_RESULT", false);
            String detail = data.getStringExtra("com.dojo.extra.INIT_RESULT_DETAIL");
            AppLog.d("DOJO", "INIT -> result=" + result + ", detail=" + detail);
            if (result) {
                DialogFunctions.showToast(this, getString(R.string.toast_dojo_init_ok));

                // Marcamos Dojo como inicializado
                Globals.dojoPaymentInitialized = true;
            } else {
                DialogFunctions.showToastLong(this, getString(R.string.toast_dojo_init_error, detail));

                Globals.dojoPaymentInitialized = false;
            }
            Tpv.dojoGetLastTransaction();
        }
        // --- DOJO: última transacción ---
        else if (requestCode == 5011 && data!=null) {
            AppLog.d("DOJO", "RC_DOJO_LAST_TRANSACTION");
            boolean isSplitBill = data.getBooleanExtra("com.dojo.extra.SPLIT_BILL", false);
            if (isSplitBill) {
                int paymentsMade = data.getIntExtra("com.dojo.extra.PAYMENTS_MADE", 0);

                // fallback si PAYMENTS_MADE viniera a 0 pero hubiera keys
                if (paymentsMade == 0) {
                    String[] keys = data.getStringArrayExtra("com.dojo.extra.PAYMENT_KEYS");
                    if (keys != null) paymentsMade = keys.length;
                }

                Handler handler = new Handler(Looper.getMainLooper());

                for (int i = 0; i < paymentsMade; i++) {
                    final int idx = i;

                    handler.postDelayed(() -> {
                        Bundle pago = getPaymentBundle(data, idx);
                        if (pago == null) return;

                        String transactionId = pago.getString("com.dojo.extra.TRANSACTION_ID");
                        String transactionResult = pago.getString("com.dojo.extra.TRANSACTION_RESULT");
                        String authCode = pago.getString("com.dojo.extra.AUTH_CODE");
                        String paymentMethod = pago.getString("com.dojo.extra.PAYMENT_METHOD");
                        String verificationHolderMethod = pago.getString("com.dojo.extra.CARDHOLDER_VERIFICATION_METHOD");
                        String cardSchem = pago.getString("com.dojo.extra.CARD_SCHEME");
                        int baseAmountCents = pago.getInt("com.dojo.extra.BASE_AMOUNT", 0);
                        // BASE_AMOUNT is in cents: 1250 becomes 12.5 before it is passed on as
                        // text.
                        double baseAmountEuros = (double) baseAmountCents / 100;

                        Tpv.showPaymentError(Tpv.activity, String.valueOf(baseAmountEuros), transactionResult, authCode, paymentMethod, cardSchem, verificationHolderMethod, transactionId);

                    }, i * 400); // 0ms, 400ms, 800ms...
                }
            } else {
                // 👉 CASO SIMPLE (NO split bill)
                if (data.hasExtra("com.dojo.extra.TRANSACTION_ID")) {
                    String transactionId = data.getStringExtra("com.dojo.extra.TRANSACTION_ID");
                    String transactionResult = data.getStringExtra("com.dojo.extra.TRANSACTION_RESULT");
                    String authCode = data.getStringExtra("com.dojo.extra.AUTH_CODE");
                    String paymentMethod = data.getStringExtra("com.dojo.extra.PAYMENT_METHOD");
                    String verificationHolderMethod = data.getStringExtra("com.dojo.extra.CARDHOLDER_VERIFICATION_METHOD");
                    String cardSchem = data.getStringExtra("com.dojo.extra.CARD_SCHEME");
                    int baseAmountCents = data.getIntExtra("com.dojo.extra.BASE_AMOUNT", 0);
                    double baseAmountEuros = baseAmountCents / 100.0;

                    AppLog.d("DOJO", "RC_DOJO_LAST_TRANSACTION ultima=" + Globals.dojoLastTransactionId);
                    AppLog.d("DOJO", "RC_DOJO_LAST_TRANSACTION obtendia de datifono=" + transactionId);
                    if (Globals.dojoLastTransactionId == null || !Globals.dojoLastTransactionId.equals(transactionId)) {
                        Tpv.showPaymentError(Tpv.activity, String.valueOf(baseAmountEuros), transactionResult, authCode, paymentMethod, cardSchem, verificationHolderMethod, transactionId);
                        Globals.dojoLastTransactionId = transactionId;
                    }
                }
            }
        } else if (requestCode == 5010 && data!=null) {
            AppLog.d(TAG, "DOJO: RC_DOJO_SALE :Respuesta");
            boolean isSplitBill = data.getBooleanExtra("com.dojo.extra.SPLIT_BILL", false);
            if (isSplitBill) {

                int paymentsMade = data.getIntExtra("com.dojo.extra.PAYMENTS_MADE", 0);

                // fallback si PAYMENTS_MADE viniera a 0 pero hubiera keys
                if (paymentsMade == 0) {
                    String[] keys = data.getStringArrayExtra("com.dojo.extra.PAYMENT_KEYS");
                    if (keys != null) paymentsMade = keys.length;
                }

                String lastTransactionId = null;

                for (int i = 0; i < paymentsMade; i++) {
                    Bundle pago = getPaymentBundle(data, i);
                    if (pago == null) continue;

                    String transactionResult = pago.getString("com.dojo.extra.TRANSACTION_RESULT");
                    String refundResult = pago.getString("com.dojo.extra.REFUND_STATUS");

                    // Caso PAGO normal
                    if ("AUTHORISED".equalsIgnoreCase(transactionResult)) {

                        Tpv.currentSell.anadir_forma_de_pago_Dojo(pago);

                    }

                    // Caso DEVOLUCIÓN normal
                    else if ("OK".equalsIgnoreCase(refundResult)) {

                        Tpv.currentSell.anadir_forma_de_pago_Dojo(pago);

                    } else {
                        DialogFunctions.showToast(this, getString(R.string.toast_dojo_pay_index_error, String.valueOf(i)));
                    }

                    // Nos quedamos con el último transaction id
                    lastTransactionId = pago.getString("com.dojo.extra.TRANSACTION_ID");
                }

                if (lastTransactionId != null) {
                    Globals.dojoLastTransactionId = lastTransactionId;
                }


                DialogFunctions.showToast(this, getString(R.string.toast_dojo_multipay_ok));
                finishAfterDojoPaymentOrDocumentAnnulation();

            } else {
                Globals.dojoLastTransactionId = data.getStringExtra("com.dojo.extra.TRANSACTION_ID");
                String transactionResult = data.getStringExtra("com.dojo.extra.TRANSACTION_RESULT");
                String refundResult = data.getStringExtra("com.dojo.extra.REFUND_STATUS");

                // --- SI ES PAGO ---
                if ("AUTHORISED".equalsIgnoreCase(transactionResult)) {

                    Tpv.currentSell.anadir_forma_de_pago_Dojo(data);

                    // The toast text depends on Globals.documentToRefund: empty gives the payment
                    // message, a document number gives the refund message.
                    DialogFunctions.showToast(this, getString(Globals.documentToRefund.equals("") ? R.string.toast_dojo_pay_ok : R.string.toast_dojo_refund_ok));
                    finishAfterDojoPaymentOrDocumentAnnulation();
                }
                // --- SI ES DEVOLUCIÓN ---
                else if ("OK".equalsIgnoreCase(refundResult)) {
                    Tpv.currentSell.anadir_forma_de_pago_Dojo(data);
                    DialogFunctions.showToast(this, getString(R.string.toast_dojo_refund_ok));
                    finishAfterDojoPaymentOrDocumentAnnulation();
                } else {
                    DialogFunctions.showToast(this, getString(R.string.toast_dojo_pay_error));
                }
            }
            // Runs after every sale-result path, including the error toast, so Globals is saved
            // through sharedPrefs after each result with request code 5010.
            Globals.savePreferences(sharedPrefs);
        } else if (logqr) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                // Pro: Itera sobre las claves
                for (String key : extras.keySet()) {
                    AppLog.d(TAG, "LOGQR:Inicio onActivityResult" + key + " : " + (extras.get(key) != null ? extras.get(key) : "NULL"));
                }
            }
            try {
                if (data.hasExtra("wayletpayment")) {
                    String wayletpayment = data.getStringExtra("wayletpayment");
                    AppLog.e(TAG, "onActivityResult:Cargando wayletpayment:" + wayletpayment);
                    // Both cent amounts arrive as text and are parsed with Integer.valueOf;
                    // discount_cents "150" gives 1.5 and ticket_cents "850" gives 8.5. A non-zero
                    // discount becomes a sale line and a non-zero paid amount a wallet payment;
                    // the sale is then closed after payment in both cases.
                    if (wayletpayment.equals("ok")) {
                        String discountCentsText = data.getStringExtra("discount_cents");
                        String ticketCentsText = data.getStringExtra("ticket_cents");
                        String codigo = data.getStringExtra("transactionuuid");

                        AppLog.d(TAG, "onActivityResult:Cargando wayletpayment coupones:" + discountCentsText);
                        AppLog.d(TAG, "onActivityResult:Cargando wayletpayment waylet_pagado:" + ticketCentsText);

                        Integer ticketCents = Integer.valueOf(ticketCentsText);
                        Integer discountCents = Integer.valueOf(discountCentsText);
                        Double discountAmount = (0.0d + discountCents) / 100;
                        Double paidAmount = (0.0d + ticketCents) / 100;
                        if (discountAmount != 0) {
                            //Añadimos los cupones como una descuento..
                            //Añadir una línea de descuento de coupones
                            double tax1 = Tpv.currentSell.mis_Articulos.get(0).getTax1();
                            SellItem item = new SellItem();
                            item.setNombre(getString(R.string.ui_waylet_coupon));
                            item.setTipo_normal(true);
                            item.setQuantity(-1.0);
                            item.setTax1(tax1);

                            item.setUnitPriceWithOrWithoutTax(discountAmount, true);
                            Tpv.currentSell.mis_Articulos.add(item);
                            Tpv.currentSell.calculateSellTotal();

                        }
                        if (paidAmount != 0) {
                            DialogFunctions.showToast(this, getString(R.string.toast_waylet_pay_amount, String.valueOf(paidAmount)));
                            Tpv.currentSell.anadir_forma_de_pago_wailet(paidAmount, codigo);
                        }
                        Tpv.Cerrar_Venta_Despues_Pago(true);
                    }
                }
                // A scanned code goes to the voucher entry when one is pending, to the cashless
                // balance query when the screen state is consultando_saldo, and otherwise to the
                // article lookup by barcode.
                if (data.hasExtra("barcode")) {
                    String barcode = data.getStringExtra("barcode");
                    if (Tpv.isVoucherCodeEntryPending()) {
                        Tpv.processVoucherBarcode(barcode);
                    } else if (Globals.Ultimo_Estado == Globals.Posicion_Actual.consultando_saldo) {
                        Tpv.processCashlessBalanceBarcode(barcode);
                    } else {
                        Tpv.functionItemByCodebar(barcode);
                    }
                    AppLog.d(TAG, "onActivityResult:Cargando REcepcionado:" + barcode);

                }
                if (data.hasExtra("offertbarcode")) {
                    String barcode = data.getStringExtra("offertbarcode");
                    Tpv.processOfferCodeBar(barcode);
                    AppLog.d(TAG, "onActivityResult:Cargando offertbarcode:" + barcode);
                }
                if (data.hasExtra("wayletbarcode")) {
                    String barcodeperfil = data.getStringExtra("wayletbarcode");
                    Tpv.Pulsado_qr_waylet(barcodeperfil);
                    AppLog.d(TAG, "onActivityResult:Cargando wayletbarcode:" + barcodeperfil);
                }

                if (data.hasExtra("cashlessbarcode")) {
                    String barcodecashless = data.getStringExtra("cashlessbarcode");
                    Tpv.processDirectCashlessBarcode(barcodecashless);
                    AppLog.d(TAG, "onActivityResult:Cargando cashlessbarcode:" + barcodecashless);
                }

                // A successful local card read opens the balance screen with the card_json text
                // passed through unchanged.
                if (data.hasExtra("cashless_local_info") && "ok".equals(data.getStringExtra("cashless_local_info"))) {
                    Intent openbalanceintent = new Intent(this, ScreenShowCashlessBalanceActivity.class);
                    openbalanceintent.putExtra("card_json", data.getStringExtra("card_json"));
                    startActivity(openbalanceintent);
                }

                if (data.hasExtra("cashless_local_format") && "ok".equals(data.getStringExtra("cashless_local_format"))) {
                    Tpv.processLocalCashlessFormatResult(data.getStringExtra("card_json"));
                }

                //DATA LECTOURA CODEBAR

                if (data.hasExtra("scan")) {
                    if (data.getStringExtra("scan").equals("ok")) {
                        String json = data.getStringExtra("data");

                        AppLog.d(TAG, "onActivityResult: es un scan data!:" + json);
                        //TODO leer código de barras y usarlo en caja abierta...
                    }
                }

                //RECEPCION PAGO
                Double payment_cash = Double.valueOf(0);
                // payment_amount is in cents as text: "2550" becomes 25.5. The payment is added
                // with payment_json and the sale is then closed after payment; the close result is
                // only logged. Any value other than "ok" is only logged.
                if (data.hasExtra("payment")) {
                    if (data.getStringExtra("payment").equals("ok")) {
                        AppLog.d(TAG, "onActivityResult: es un payment!:" + data.getStringExtra("payment"));
                        AppLog.d(TAG, "onActivityResult: es un payment_amount!:" + data.getStringExtra("payment_amount"));
                        AppLog.d(TAG, "onActivityResult: es un json_text!:" + data.getStringExtra("json_text"));

                        payment_cash = Double.valueOf(data.getStringExtra("payment_amount")) / 100;
                        AppLog.i(TAG, "payment_amount" + payment_cash);
                        AppLog.i(TAG, "payment_amount" + data.getStringExtra("payment_amount"));
                        AppLog.d(TAG, "PRINT_FLOW:payment_result start how=" + Globals.preferencesHowToPrint +
                                " where=" + Globals.preferencesWhereToPrint +
                                " payAmount=" + payment_cash +
                                " total=" + Tpv.currentSell.getSellTotal(true) +
                                " totalPagadoBefore=" + Tpv.currentSell.getTotal_Pagado() +
                                " totalPendienteBefore=" + Tpv.currentSell.getTotal_Pendiente() +
                                " uniqueID=" + Tpv.currentSell.getuniqueID());
                        Tpv.currentSell.anadir_forma_de_pago_json_payment(payment_cash, data.getStringExtra("payment_json"));
                        AppLog.d(TAG, "PRINT_FLOW:payment_result after_add totalPagado=" + Tpv.currentSell.getTotal_Pagado() +
                                " totalPendiente=" + Tpv.currentSell.getTotal_Pendiente() +
                                " ventaFinalizada=" + Tpv.currentSell.isVenta_finalizada() +
                                " uniqueID=" + Tpv.currentSell.getuniqueID());
                        boolean closeAfterPayment = Tpv.Cerrar_Venta_Despues_Pago(true);
                        AppLog.d(TAG, "PRINT_FLOW:payment_result after_close closeResult=" + closeAfterPayment);
                        AppLog.d(TAG, "onActivityResult:Devuelta de pago!:");
                    } else {
                        AppLog.d(TAG, "onActivityResult:Devuelta de pago erroneo!:");
                    }
                }

                //DECOLUCION PAGO
                if (data.hasExtra("refund")) {
                    if (data.getStringExtra("refund").equals("ok")) {
                        AppLog.d(TAG, "onActivityResult: es un refund!:" + data.getStringExtra("refund"));
                        AppLog.d(TAG, "onActivityResult: es un json_text!:" + data.getStringExtra("refund_json"));
                        try {
                            // Crear un objeto JSONObject
                            JSONObject jsonretorno = new JSONObject(data.getStringExtra("refund_json"));
                            Double payment_cash_return = Double.valueOf(0);

                            if (jsonretorno.getString("resultCode").equals("0")) {
                                AppLog.d(TAG, "REcepcion de datos OK resultCode=0:" + jsonretorno.getString("ticket"));
                                JSONObject jsonretornoticket = new JSONObject(jsonretorno.getString("ticket"));
                                AppLog.d(TAG, "REcepcion de datos OK Ticket:" + String.valueOf(jsonretornoticket.length()));
                                payment_cash_return = Double.valueOf(jsonretornoticket.getString("Amount")) / 100;
                                AppLog.d(TAG, "VERIFACTU_REFUND_PAYMENT:return refund ok documentToRefund=" + Globals.documentToRefund +
                                        " refundAmount=" + Globals.refundAmount +
                                        " veriFactuTotal=" + Globals.documentToRefundveriFactuTotal +
                                        " veriFactuTotalQuote=" + Globals.documentToRefundveriFactuTotalQuote +
                                        " currentSellTotal=" + Tpv.currentSell.getSellTotal(true) +
                                        " currentPaid=" + Tpv.currentSell.getTotal_Pagado());

                                Tpv.currentSell.anadir_forma_de_pago_json_payment(payment_cash_return * -1, data.getStringExtra("refund_json"));
                                // With no document to refund this is a plain refund and the sale
                                // is closed. Otherwise the last payment drives the annulation of
                                // that document: the cloud handler goes first, and when it reports
                                // it handled the refund the method returns here, which also skips
                                // the RepairModuleEntry check at the end.
                                if (Globals.documentToRefund.equals("")) {
                                    AppLog.d(TAG, "VERIFACTU_REFUND_PAYMENT:return routed as normal refund -> cerrar venta");
                                    Tpv.Cerrar_Venta_Despues_Pago(true);
                                } else {
                                    AppLog.d(TAG, "VERIFACTU_REFUND_PAYMENT:return routed as document annulation -> originalDocument=" + Globals.documentToRefund);
                                    String jsonPayments = Tpv.currentSell.getJsonLastPayment().toString();
                                    if (GlobalProcess.processCloudAnnulationCardRefundFinishedIfNeeded(Globals.documentToRefund, jsonPayments)) {
                                        return;
                                    }
                                    GlobalProcess.processAnulateExistingDocument(Tpv.activity, Tpv.delegate, Globals.documentToRefund, jsonPayments, Globals.documentToRefundveriFactuTotal, Globals.documentToRefundveriFactuTotalQuote);
                                }


                                AppLog.d(TAG, "onResume data devolucion OK");
                            } else {
                                AppLog.d(TAG, "VERIFACTU_REFUND_PAYMENT:return refund error resultCode=" + jsonretorno.getString("resultCode") +
                                        " documentToRefund=" + Globals.documentToRefund);
                                AppLog.d(TAG, "onResume data pago error");
                                DialogFunctions.InfoDialog(Tpv.activity, getString(R.string.payment_error_title), jsonretorno.getString("resultMessage"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppLog.d(TAG, "Error en Json despues:");
                        }
                    }
                }


                // A confirmed card recharge; the amounts, the mismatch check and the follow-up
                // steps are handled by handleSuccessfulCashlessCharge.
                if (data.hasExtra("cashless_charge") && data.getStringExtra("cashless_charge").equals("ok")) {
                    AppLog.d(TAG, "onActivityResult: es un cashless_charge payment!:" + data.getStringExtra("cashless"));
                    AppLog.d(TAG, "onActivityResult: es un cashless_charge payment_amount!:" + data.getStringExtra("payment_amount"));
                    AppLog.d(TAG, "onActivityResult: es un cashless_charge amount_after_payment!:" + data.getStringExtra("amount_after_payment"));
                    handleSuccessfulCashlessCharge(data);
                }

                //PAGO CASHLESS
                if (data.hasExtra("cashless")) {
                    if (data.getStringExtra("cashless").equals("ok")) {
                        Boolean pagototoken = data.getBooleanExtra("pago_token", false);
                        AppLog.d(TAG, "onActivityResult: es un pago_token!:" + pagototoken);
                        long paymentAmountCents = resolveLongExtra(data, "payment_amount", 0L);
                        long usedFreeMoneyCents = resolveLongExtra(data, "used_free_money", 0L);
                        long usedMoneyCents = resolveLongExtra(data, "used_money", Math.max(0L, paymentAmountCents - usedFreeMoneyCents));

                        Double payment_cashless = usedMoneyCents / 100.0;
                        Double payment_amount_after_payment = Double.valueOf(0);
                        // Parsed only for the log lines below.
                        payment_amount_after_payment = Double.valueOf(data.getStringExtra("amount_after_payment")) / 100;
                        AppLog.i(TAG, "onActivityResult:payment_amount" + payment_cashless);
                        AppLog.i(TAG, "onActivityResult:used_money_cents" + String.valueOf(usedMoneyCents));
                        AppLog.i(TAG, "onActivityResult:used_free_money_cents" + String.valueOf(usedFreeMoneyCents));
                        AppLog.i(TAG, "onActivityResult:amount_after_payment" + payment_amount_after_payment);
                        String cashless_card = data.getStringExtra("cashless_card");
                        AppLog.i(TAG, "onActivityResult:cashless_card" + cashless_card);

                        if (pagototoken) {
                            Tpv.currentSell.pagar_todo_con_token();
                        } else {
                            if (usedFreeMoneyCents > 0L) {
                                String giftLineName = buildCashlessGiftLineName(cashless_card);
                                double appliedGiftAmount = Tpv.currentSell.applyCashlessGiftAmountAsNegativeLines(
                                        usedFreeMoneyCents / 100.0,
                                        giftLineName);
                                AppLog.i(TAG, "onActivityResult:cashless_applied_gift_amount=" + appliedGiftAmount);
                            }
                            // With zero real money used, for example when free money covers
                            // everything, no cashless payment line is added.
                            if (usedMoneyCents > 0L) {
                                Tpv.currentSell.anadir_forma_de_pago_cashless(payment_cashless, cashless_card);
                            }
                        }
                        Tpv.Cerrar_Venta_Despues_Pago(true);

                        AppLog.d(TAG, "onActivityResult:Devuelta de pago!:");
                    } else {
                        AppLog.d(TAG, "onActivityResult:Devuelta de pago erroneo!:");
                    }
                }

            } catch (NumberFormatException ex) {

                throw new RuntimeException(ex);
            }
        }

        // Runs after all handling above for these two request codes; the boolean result of the
        // intercept is not used here.
        if (requestCode == 5010 || requestCode == 6) {
            RepairModuleEntry.intercept(this, "native_return");
        }
    }

    /**
     * Ends a successful card-terminal result. With no document to refund the sale is closed after
     * payment. Otherwise the last payment, as JSON text, is offered first to the cloud annulation
     * handler and, only when that declines it, to processAnulateExistingDocument with the stored
     * totals of the document.
     */
    private void finishAfterDojoPaymentOrDocumentAnnulation() {
        if (Globals.documentToRefund.equals("")) {
            Tpv.Cerrar_Venta_Despues_Pago(true);
            return;
        }

        AppLog.d(TAG, "VERIFACTU_REFUND_DOJO:return routed as document annulation -> originalDocument=" + Globals.documentToRefund);
        JSONObject jsonLastPayment = Tpv.currentSell.getJsonLastPayment();
        if (GlobalProcess.processCloudAnnulationCardRefundFinishedIfNeeded(Globals.documentToRefund, jsonLastPayment.toString())) {
            return;
        }

        GlobalProcess.processAnulateExistingDocument(Tpv.activity, Tpv.delegate, Globals.documentToRefund, jsonLastPayment.toString(), Globals.documentToRefundveriFactuTotal, Globals.documentToRefundveriFactuTotalQuote);
    }

    /**
     * Opens the balance screen after a recharge. card_json is used as it is when present and not
     * blank; otherwise a JSON object is built from extras, with each value read through
     * resolveLongExtra and falling back to a second extra and then 0, for example actual_money
     * from amount_after_payment. The card code fills both card_name and card_number. A JSON error
     * is logged and no screen opens.
     */
    private void openCashlessBalanceAfterCharge(Intent intent) {
        try {
            String json = intent.getStringExtra("card_json");
            if (json == null || json.trim().isEmpty()) {
                JSONObject jsonObject = new JSONObject();
                String card = intent.getStringExtra("cashless_card");
                if (card == null) {
                    card = "";
                }
                jsonObject.put("card_name", card);
                jsonObject.put("card_number", card);
                jsonObject.put("actual_money", resolveLongExtra(intent, "actual_money", resolveLongExtra(intent, "amount_after_payment", 0)));
                jsonObject.put("actual_free_money", resolveLongExtra(intent, "actual_free_money", resolveLongExtra(intent, "free_amount_after_payment", 0)));
                jsonObject.put("counter_1", resolveLongExtra(intent, "counter_1_after_payment", 0));
                jsonObject.put("counter_2", resolveLongExtra(intent, "counter_2_after_payment", 0));
                jsonObject.put("counter_3", resolveLongExtra(intent, "counter_3_after_payment", 0));
                jsonObject.put("counter_4", resolveLongExtra(intent, "counter_4_after_payment", 0));
                json = jsonObject.toString();
                AppLog.d(TAG, "CASHLESS_CHARGE_BALANCE source=extras json=" + json);
            } else {
                AppLog.d(TAG, "CASHLESS_CHARGE_BALANCE source=card_json json=" + json);
            }

            Intent cashlessBalanceIntent = new Intent(this, ScreenShowCashlessBalanceActivity.class);
            cashlessBalanceIntent.putExtra("card_json", json);
            startActivity(cashlessBalanceIntent);
        } catch (JSONException error) {
            AppLog.e(TAG, "No se pudo abrir el saldo tras la recarga cashless", error);
        }
    }

    /**
     * Gift line label for free money: a card code of " 1234 " gives the label followed by "
     * T:1234"; a null or blank code gives the bare label.
     */
    private String buildCashlessGiftLineName(String cardCode) {
        String giftLineName = getString(R.string.cashless_direct_gift_line_name);
        if (cardCode == null) {
            return giftLineName;
        }
        cardCode = cardCode.trim();
        if (cardCode.isEmpty()) {
            return giftLineName;
        }
        return giftLineName + " T:" + cardCode;
    }

    /**
     * Finalises a confirmed recharge. Each amount comes from its extra in cents, or from the
     * sale's stored value when the extra is missing or unparsable. A mismatch means a positive
     * loaded amount that differs from the charged article amount after rounding to two decimals,
     * for example 20.00 charged and 25.00 loaded. Then the follow-up steps run only from the info
     * dialog's callback; otherwise they run at once.
     */
    private void handleSuccessfulCashlessCharge(Intent intent) {
        double chargeArticleAmount = resolveDoubleAmountFromCents(intent, "payment_amount", Tpv.currentSell.getCashless_cost_to_charge());
        double loadedRealAmount = resolveDoubleAmountFromCents(intent, "charge_amount", Tpv.currentSell.getCashless_to_charge());
        double loadedGiftAmount = resolveDoubleAmountFromCents(intent, "charge_free_amount", Tpv.currentSell.getCashless_to_charge_free());
        String cardCode = resolveCashlessChargeCardCode(intent);
        boolean amountMismatch = loadedRealAmount > 0
                && Money.roundToTwoDecimals(loadedRealAmount) != Money.roundToTwoDecimals(chargeArticleAmount);

        AppLog.d(TAG, "CASHLESS_CHARGE_FINALIZE:success uniqueID=" + Tpv.currentSell.getuniqueID()
                + " chargedArticleAmount=" + chargeArticleAmount
                + " loadedRealAmount=" + loadedRealAmount
                + " loadedGiftAmount=" + loadedGiftAmount
                + " card=" + cardCode
                + " amountMismatch=" + amountMismatch);

        Runnable finishSuccessfulCharge = new Runnable() {
            @Override
            public void run() {
                // Order of the follow-up: record the loaded real and gift money in the sale, print
                // the terminal ticket when opt_PrintTicketDatafono is set, complete and send the
                // pending charge, then open the balance screen for the card.
                Tpv.currentSell.applyCashlessRechargeAccounting(loadedRealAmount, loadedGiftAmount, cardCode);
                if (Globals.opt_PrintTicketDatafono) {
                    Tpv.pulsado_print_directo_datafono_visa();
                }
                Tpv.completePendingCashlessChargeAndSend();
                openCashlessBalanceAfterCharge(intent);
            }
        };

        if (amountMismatch) {
            DialogFunctions.InfoDialogWithCallback(this,
                    getString(R.string.cashless_recharge_amount_mismatch_title),
                    getString(R.string.cashless_recharge_amount_mismatch_message,
                            Money.formatForScreen(chargeArticleAmount),
                            Money.formatForScreen(loadedRealAmount)),
                    finishSuccessfulCharge);
        } else {
            finishSuccessfulCharge.run();
        }
    }

    /**
     * Card code for a recharge: the trimmed cashless_card extra when not blank; otherwise
     * card_name from card_json, then card_number; an empty string when there is no JSON or it
     * cannot be parsed.
     */
    private String resolveCashlessChargeCardCode(Intent intent) {
        String cardNumber = intent.getStringExtra("cashless_card");
        if (cardNumber != null && !cardNumber.trim().equals("")) {
            return cardNumber.trim();
        }
        String json = intent.getStringExtra("card_json");
        if (json == null || json.trim().equals("")) {
            return "";
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            String cardName = jsonObject.optString("card_name", "");
            if (cardName.trim().equals("")) {
                cardName = jsonObject.optString("card_number", "");
            }
            return cardName == null ? "" : cardName.trim();
        } catch (JSONException error) {
            AppLog.e(TAG, "No se pudo leer el codigo cashless de la recarga", error);
            return "";
        }
    }

    // The extra holds the amount in cents; the default is already in currency units.
    private double resolveDoubleAmountFromCents(Intent intent, String extraName, double defaultAmount) {
        // Example: extra "1999" returns 19.99; a missing extra or text such as "abc" returns the
        // default, also rounded to two decimals.
        if (!intent.hasExtra(extraName)) {
            return Money.roundToTwoDecimals(defaultAmount);
        }

        try {
            double centsAmount = Double.valueOf(intent.getStringExtra(extraName));
            return Money.roundToTwoDecimals(centsAmount / 100);
        } catch (NumberFormatException ignored) {
            return Money.roundToTwoDecimals(defaultAmount);
        }
    }

    /**
     * Reads the extra only as a string: a numeric extra makes getStringExtra return null,
     * String.valueOf turns that into "null", and parsing fails to the default. Decimal text such
     * as "2.5" also returns the default, while "250" returns 250.
     */
    private long resolveLongExtra(Intent intent, String extraName, long defaultValue) {
        if (!intent.hasExtra(extraName)) {
            return defaultValue;
        }

        try {
            return Long.parseLong(String.valueOf(intent.getStringExtra(extraName)));
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /*
     * Main sell screen activity: finds the views, builds the button panels and
     * attaches the click and key handlers for the sell screen.
     */


	// ======================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Setup order matters here: preferences load before the layout choice, the database, sync
		// listeners and Tpv delegates are set before any panel is built, the panels are built
		// before their sizes and visibility are set, and the listeners are attached before the
		// first resizeMainScreen and the initial Tpv.Pulsado_Escape. Startup loads and the
		// card-terminal init or last-transaction request come last.
		AppLog.d(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		sharedPrefs = Prefs.get(this);

		// Must run before the content view is set, as the platform requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// cargar preferencias en el objeto global de globales
		Globals.loadPreferences(sharedPrefs);

		getWindowManager().getDefaultDisplay();

		// DatabaseProvider is filled before BotoneraItems and BotoneraFunctions are created, since
		// both receive DatabaseProvider.get().
		DatabaseProvider.set(Tpv.requireReadyDatabase(this));
		DiagnosticLog.i(TAG, "SELL_SCREEN_DB_READY " + DiagnosticLog.databaseState(DatabaseProvider.get()));
		// Starts table sync if needed and points both listener fields at it; onResume repeats the
		// registration and onDestroy clears it.
		TableLocalSyncManager.startIfNeeded(this);
		TableLocalSyncManager.setRemoteTableCloseListener(tableSyncRemoteCloseListener);
		TableLocalSyncManager.setOpenedTableCloudSyncListener(tableSyncOpenedTableCloudListener);
		// The delegates must be set before the panels below, which are created with
		// Tpv.delegateTPV.
		Tpv.delegate = this;
		Tpv.delegateTPV = this;

		// si la variable global indica que se debe forzar a pantalla en horizontal
		// se carga el layout horizontal y se establece la orientacion horizontal
		if (Globals.opt_montar_pantalla_horizontal) {

			// The landscape and portrait layouts contain different views, which is why many of the
			// lookups below may return null and are checked before use.
			AppLog.d(TAG, "--->Redimensiando SCREEN_ORIENTATION_LANDSCAPE ");
			AppLocaleManager.setContentView(this, R.layout.pantalla_venta_horizontal_shared);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		}
		// en otro caso se carga el layout vertical y se establece la orientacion vertical
		else {

			AppLog.d(TAG, "--->Redimensiando SCREEN_ORIENTATION_PORTRAIT ");
			AppLocaleManager.setContentView(this, R.layout.pantalla_venta_vertical);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}


		// Screen size in inches and in pixels are stored on Functions, where the cell-based sizing
		// in resizeMainScreen reads them.
		Functions.currentMonitorSizeInches = AndroidFunctions.calcular_tamano_pantalla_inches(MainSellScreen.this);

		Functions.setCurrentMonitorSize(AndroidFunctions.AndroidGetMonitorSize(getWindowManager()));

		//**************************************
		Tpv.activity = this;
		MobiiotPrinter.warmUp(this);

		// The escape button's current background is kept before the sync indicator starts drawing
		// its foreground on the button.
		buttonEscape = findViewById(R.id.buttonEscape);
		buttonEscapeOriginalBackground = buttonEscape == null ? null : buttonEscape.getBackground();
		startTableSyncEscapeIndicator();

		// The router-errors button placed in the layout is removed and a freshly inflated copy is
		// put first in the visor quick actions container. Because the placeholder is gone, the
		// lookup by the same id below finds the inserted copy.
		View buttonImpRouterErrorsPlaceholder = this.findViewById(R.id.buttonImpRouterErrors);
		if (buttonImpRouterErrorsPlaceholder != null) {
			((ViewGroup) buttonImpRouterErrorsPlaceholder.getParent()).removeView(buttonImpRouterErrorsPlaceholder);
		}
		LinearLayout visorQuickActionsContainer = this.findViewById(R.id.visorQuickActionsContainer);
		View buttonImpRouterErrorsActionView = getLayoutInflater().inflate(
				R.layout.button_improuter_errors,
				visorQuickActionsContainer,
				false
		);
		visorQuickActionsContainer.addView(buttonImpRouterErrorsActionView, 0);

		buttonImpRouterErrors = this.findViewById(R.id.buttonImpRouterErrors);
		textImpRouterErrors = this.findViewById(R.id.textImpRouterErrors);
		buttonCustomer = this.findViewById(R.id.buttonCustomer);
		topButtonTable = this.findViewById(R.id.topButtonTable);
		topButtonFunction = this.findViewById(R.id.topButtonFunction);
		topButtonVisorBack = this.findViewById(R.id.topButtonVisorBack);
		topButtonShowVisualTables = this.findViewById(R.id.topButtonShowVisualTables);
		btn_la_cuenta = this.findViewById(R.id.topButtonProforma);
		buttonDelete = this.findViewById(R.id.buttonDelete);
		buttonShowNumericPad = this.findViewById(R.id.buttonShowNumericPad);
		buttonToggleFunctions = this.findViewById(R.id.buttonToggleFunctions);
		buttonSubtotal = this.findViewById(R.id.buttonSubtotal);
		buttonTotal = this.findViewById(R.id.buttontotal);
		buttonWithWithoutLinearLayout = this.findViewById(R.id.buttonWithWithoutLinearLayout);
		buttonWithWithoutButton = this.findViewById(R.id.buttonWithWithoutButton);
		buttonWithWithoutTextView = this.findViewById(R.id.buttonWithWithoutTextView);
		// asignar las botoneras a los objetos estaticos
		Tpv.buttonVisorBack = topButtonVisorBack;
		// These static references let Tpv show, hide and resize the top buttons from outside this
		// activity; onDestroy hands the activity to Tpv.releaseScreenReferences.
		Tpv.buttonCustomer = buttonCustomer;
		Tpv.topButtonFunction = topButtonFunction;
		Tpv.topButtonWithWithout = buttonWithWithoutLinearLayout;
		Tpv.topButtonTable = topButtonTable;
		Tpv.topButtonShowVisualTables = topButtonShowVisualTables;
		Tpv.btn_la_cuenta = btn_la_cuenta;
		Tpv.buttonShowNumericPad = buttonShowNumericPad;
		Tpv.visorQuickActionsContainer = this.findViewById(R.id.visorQuickActionsContainer);
		Tpv.visorQuickDynamicActionsContainer = this.findViewById(R.id.visorQuickDynamicActionsContainer);
		// Needs both quick action containers assigned just above.
		Tpv.applyConfiguredVisorQuickActionsLayout();

		lly_botonera_botones_totales = this.findViewById(R.id.lly_botonera_botones_totales);
		horizontalWorkspace = this.findViewById(R.id.horizontalWorkspace);
		horizontalArticleTopGuideline = this.findViewById(R.id.horizontalArticleTopGuideline);
		horizontalContentEndGuideline = this.findViewById(R.id.horizontalContentEndGuideline);
		horizontalFunctionStartGuideline = this.findViewById(R.id.horizontalFunctionStartGuideline);
		horizontalRightControlsTopGuideline = this.findViewById(R.id.horizontalRightControlsTopGuideline);
		horizontalExitButton = this.findViewById(R.id.horizontalExitButton);
		horizontalLogoButton = this.findViewById(R.id.horizontalLogoButton);
		// Runs while the views still carry their layout backgrounds, so the modern style replaces
		// those backgrounds before later code wraps some of them in insets.
		applyModernSellScreenStyleIfNeeded();
		horizontalFxButton = this.findViewById(R.id.horizontalFxButton);
		horizontalFunctionBody = this.findViewById(R.id.horizontalFunctionBody);
		horizontalFunctionStack = this.findViewById(R.id.horizontalFunctionStack);
		horizontalPadHeader = this.findViewById(R.id.horizontalPadHeader);
		horizontalRightControlsBody = this.findViewById(R.id.horizontalRightControlsBody);
		touchCalculatorToggle = this.findViewById(R.id.touchCalculatorToggle);
		horizontalUtilityColumn = this.findViewById(R.id.horizontalUtilityColumn);
		horizontalAdditivesButton = this.findViewById(R.id.horizontalAdditivesButton);
		horizontalTablePlaceholder = this.findViewById(R.id.horizontalTablePlaceholder);
		horizontalArrowUp = this.findViewById(R.id.horizontalArrowUp);
		horizontalArrowDown = this.findViewById(R.id.horizontalArrowDown);
		horizontalCompactActions = this.findViewById(R.id.horizontalCompactActions);
		horizontalCompactEscape = this.findViewById(R.id.horizontalCompactEscape);
		horizontalCompactTable = this.findViewById(R.id.horizontalCompactTable);

		lly_grid_items_venta = this.findViewById(R.id.lly_grid_items_venta);
		lly_botonera_funciones_escape = this.findViewById(R.id.lly_botonera_funciones_escape);
		// Portrait only; fixes the bottom bar height and gives its five buttons equal width before
		// the first resize.
		applyVerticalBottomActionBarLayout();
		lly_visor = this.findViewById(R.id.lly_visor);


		// scroll en linea de visibles del visor inicial
		Tpv.scrollViewVisor = this.scrollViewVisor = this.findViewById(R.id.scrollViewVisor);
		// The visor container and both text lines share one click action: unblock the visor, show
		// it and resize.
		LinearLayout visorLinea1 = this.findViewById(R.id.lly_visor1);
		LinearLayout visorLinea2 = this.findViewById(R.id.lly_visor2);
		lly_visor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.d(TAG, "pulsado visor");

				Globals.visorFunctionBlocked = false;
				Tpv.pulsado_visor(true);
				MainSellScreen.this.resizeMainScreen();
			}
		});
		visorLinea1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.d(TAG, "pulsado visor");

				Globals.visorFunctionBlocked = false;
				Tpv.pulsado_visor(true);
				MainSellScreen.this.resizeMainScreen();
			}
		});
		visorLinea2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.d(TAG, "pulsado visor");

				Globals.visorFunctionBlocked = false;
				Tpv.pulsado_visor(true);
				MainSellScreen.this.resizeMainScreen();
			}
		});
		DemoTargetRegistry.register("visor", lly_visor, "Visor");
		DemoTargetRegistry.register("visor", visorLinea1, "Visor");
		DemoTargetRegistry.register("visor", visorLinea2, "Visor");
		lly_botonera_aditivos = this.findViewById(R.id.linearLayoutBotoneraAdditives);
		lly_botonera_multi_precios = this.findViewById(R.id.lly_botonera_multi_precios);
		lly_botonera_articulos = this.findViewById(R.id.lly_botonera_articulos);
		lly_botonera_funciones = this.findViewById(R.id.linearLayoutBotoneraContainer);
		lly_pad_numerico = this.findViewById(R.id.lly_pad_numerico);

		lly_Funciones_total = this.findViewById(R.id.lly_botonera_funciones_total);
		lly_botonera_Tyc = this.findViewById(R.id.lly_botonera_tyc);
		linearLayoutShowTablesScreenContainer = this.findViewById(R.id.linearLayoutScreenContainer);

		// The sale lines grid is drawn inside lly_grid_items_venta; the horizontal arrows scroll
		// it a page at a time.
		Tpv.sellGrid = new SellGrid(this, this, lly_grid_items_venta);

		// A default waiter with id "0" and name "DESCONOCIDO" is in place before Tpv.loadWaiters
		// runs at the end of onCreate.
		Tpv.selectedWaiter = new Waiter(MainSellScreen.this);
		Tpv.selectedWaiter.setId_camarero("0");
		Tpv.selectedWaiter.setNombre("DESCONOCIDO");
		//----------------------------
		Tpv.botoneraAdditives = new BotoneraAditivos(Tpv.delegateTPV, MainSellScreen.this, MainSellScreen.this, lly_botonera_aditivos, false);
		Tpv.botoneraMultiPrices = new Botonera_Multi_Precios(Tpv.delegateTPV, MainSellScreen.this, MainSellScreen.this, lly_botonera_multi_precios);
		// The last argument is true in portrait and in the horizontal tablet redesign, and false
		// only in the legacy landscape layout.
		Tpv.botoneraItems = new BotoneraItems(Tpv.delegateTPV, MainSellScreen.this, MainSellScreen.this, lly_botonera_articulos, DatabaseProvider.get(), this.getResources(),
				!Globals.opt_montar_pantalla_horizontal || useHorizontalTabletRedesign());

		Tpv.botoneraFunctions = new BotoneraFunctions(MainSellScreen.this, lly_botonera_funciones, DatabaseProvider.get(), this.getResources(), false);

		Tpv.mi_Pad_Numerico = new Pad_Numerico(Tpv.delegateTPV, MainSellScreen.this, lly_pad_numerico);

		Tpv.botoneraVisualMesas = new ShowTables(MainSellScreen.this, linearLayoutShowTablesScreenContainer, this.getResources());
		Tpv.botoneraTYC = new BotoneraTYC(MainSellScreen.this, MainSellScreen.this, lly_botonera_Tyc);
		Tpv.mi_visor = new Visor(MainSellScreen.this, MainSellScreen.this, lly_visor, this.getResources());
		Tpv.mi_visor.setVisible(true);
		//--------------------------------------------------------------------        
		Tpv.botoneraItems.setRowsCols(Globals.botoneraItemsRows, Globals.botoneraItemsCols);
		Tpv.botoneraFunctions.setRowsCols(Globals.botoneraFunctionsRows, Globals.botoneraFunctionsCols);
		Tpv.botoneraTYC.setRowsCols(Globals.botoneraTYCRows, Globals.botoneraTYCCols);
		Tpv.botoneraAdditives.setRowsCols(Globals.botoneraAdditivesRows, Globals.botoneraAdditivesCols);
		// Runs after the panels exist, since the touch family shortcuts it may create need
		// Tpv.botoneraItems.
		setupHorizontalWindowsControls();
		registerMainScreenDemoTargets();
		Tpv.montar_botonera_funciones("0", false); // siempre en botonera de funciones.
		//**************************************
		Tpv.map_lista_items_venta = new ArrayList<>();
		Tpv.Comprobar_Estado_actual_Venta(MainSellScreen.this);

		Tpv.mi_visor.Cadena_Visor(getString(R.string.tpv_visor_brand_name), getString(R.string.tpv_texto_ok));
		buttonWithWithoutLinearLayout.setVisibility(View.INVISIBLE);
		// ocultar botoneras
		if (Globals.opt_montar_pantalla_horizontal) {
			// Landscape shows items, functions and keypad together and hides additives, sale types
			// and the visual tables; portrait starts on the initial work panel with the keypad and
			// multi-prices hidden. In fast-sell mode the portrait keypad and toggle buttons are
			// made invisible.
			Functions.Margen_General = 30;
			Tpv.botonera_Ocultar_Botoneras();
			Tpv.botoneraItems.setVisibilityInternal(true);
			Tpv.botoneraFunctions.setVisibilityInternal(true);
			Tpv.mi_Pad_Numerico.setVisibilityInternal(true);
			Tpv.botoneraAdditives.setVisibility(false);
			Tpv.botoneraTYC.setVisibilityInternal(false);
			Tpv.botoneraVisualMesas.setVisibilityInternal(false);
		} else {
			Functions.Margen_General = 0;
			Tpv.botonera_Mostrar_Botonera_Inicial_de_Trabajo();
			if (Globals.optionFastSell) {
				if (buttonShowNumericPad != null) buttonShowNumericPad.setVisibility(View.INVISIBLE);
				if (buttonToggleFunctions != null) buttonToggleFunctions.setVisibility(View.INVISIBLE);
			}
			else {
				if (buttonShowNumericPad != null) buttonShowNumericPad.setVisibility(View.VISIBLE);
				if (buttonToggleFunctions != null) buttonToggleFunctions.setVisibility(View.VISIBLE);
			}
			Tpv.botoneraMultiPrices.setVisibility(false);
			Tpv.mi_Pad_Numerico.setVisibilityInternal(false);
			buttonWithWithoutLinearLayout.setVisibility(View.GONE);
			resizeMainScreen();
		}
		//**************************************
		touchSaleStatusHeader = TouchSaleStatusHeader.attach(
				MainSellScreen.this,
				linearLayoutTPVContainer = (LinearLayout) this.findViewById(R.id.linearLayoutTPVContainer),
				this::resizeMainScreen);
		// Every key reaching the container is logged and consumed by returning true; digits and
		// Enter are handled by onKeyDown.
		linearLayoutTPVContainer.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (ver_log) AppLog.d(TAG, "LLY->Keypress=" + keyCode + "1_event" + event);

				if (ver_log) AppLog.d(TAG, "LLY->scancode" + String.valueOf(event.getScanCode()));

				return true;
			}
		});

		//**************************************	
		// Botonera de numeros
		Button btn_numero0 = this.findViewById(R.id.btn_numero0);
		// Each keypad button sends its own text, "0" to "9", "00" or ".", to Tpv.pulsado_numero.
		btn_numero0.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Tpv.pulsado_numero("0");
			}
		});
		Button btn_numero00 = this.findViewById(R.id.btn_numero00);
		btn_numero00.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Tpv.pulsado_numero("00");
			}
		});

		Button btn_numero = this.findViewById(R.id.btn_numero);
		btn_numero.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Tpv.pulsado_numero(".");

			}
		});
		Button btn_numero1 = this.findViewById(R.id.btn_numero1);
		btn_numero1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Tpv.pulsado_numero("1");
			}
		});
		Button btn_numero2 = this.findViewById(R.id.btn_numero2);
		btn_numero2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Tpv.pulsado_numero("2");
			}
		});
		Button btn_numero3 = this.findViewById(R.id.btn_numero3);
		btn_numero3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Tpv.pulsado_numero("3");
			}
		});

		Button btn_numero4 = this.findViewById(R.id.btn_numero4);
		btn_numero4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Tpv.pulsado_numero("4");
			}
		});
		Button btn_numero5 = this.findViewById(R.id.btn_numero5);
		btn_numero5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Tpv.pulsado_numero("5");
			}
		});

		Button btn_numero6 = this.findViewById(R.id.btn_numero6);
		btn_numero6.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Tpv.pulsado_numero("6");
			}
		});
		Button btn_numero7 = this.findViewById(R.id.btn_numero7);
		btn_numero7.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Tpv.pulsado_numero("7");
			}
		});

		Button btn_numero8 = this.findViewById(R.id.btn_numero8);
		btn_numero8.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Tpv.pulsado_numero("8");
			}
		});
		Button btn_numero9 = this.findViewById(R.id.btn_numero9);
		btn_numero9.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Tpv.pulsado_numero("9");
			}
		});
		//+++++++++++++++++++++++++++++++++++++++++
		Functions.applyFontRules(btn_numero, Globals.numericPadFontSize, 1);
		// applyNumericPadTypography below sets one uniform bold size across the keys after these
		// per-button rules.
		Functions.applyFontRules(btn_numero0, Globals.numericPadFontSize, 1);
		Functions.applyFontRules(btn_numero1, Globals.numericPadFontSize, 1);
		Functions.applyFontRules(btn_numero2, Globals.numericPadFontSize, 1);
		Functions.applyFontRules(btn_numero3, Globals.numericPadFontSize, 1);
		Functions.applyFontRules(btn_numero4, Globals.numericPadFontSize, 1);
		Functions.applyFontRules(btn_numero5, Globals.numericPadFontSize, 1);
		Functions.applyFontRules(btn_numero6, Globals.numericPadFontSize, 1);
		Functions.applyFontRules(btn_numero7, Globals.numericPadFontSize, 1);
		Functions.applyFontRules(btn_numero8, Globals.numericPadFontSize, 1);
		Functions.applyFontRules(btn_numero9, Globals.numericPadFontSize, 1);
		Functions.applyFontRules(btn_numero0, Globals.numericPadFontSize, 1);
		Functions.applyFontRules(btn_numero00, Globals.numericPadFontSize, 1);
		applyNumericPadTypography();

		DemoTargetRegistry.register("key:0", btn_numero0, "0");
		DemoTargetRegistry.register("key:00", btn_numero00, "00");
		DemoTargetRegistry.register("key:decimal", btn_numero, ".");
		DemoTargetRegistry.register("key:1", btn_numero1, "1");
		DemoTargetRegistry.register("key:2", btn_numero2, "2");
		DemoTargetRegistry.register("key:3", btn_numero3, "3");
		DemoTargetRegistry.register("key:4", btn_numero4, "4");
		DemoTargetRegistry.register("key:5", btn_numero5, "5");
		DemoTargetRegistry.register("key:6", btn_numero6, "6");
		DemoTargetRegistry.register("key:7", btn_numero7, "7");
		DemoTargetRegistry.register("key:8", btn_numero8, "8");
		DemoTargetRegistry.register("key:9", btn_numero9, "9");
		// Fin Botonera de numeros
		//-----------------------------------------------------------------------

		Tpv.botoneraAdditives.setButtonWithWithout(buttonWithWithoutLinearLayout, buttonWithWithoutButton, buttonWithWithoutTextView);

		// The with/without button toggles additive mode through the additives panel, which
		// received this button's views just above.
		buttonWithWithoutLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (ver_log) {AppLog.d(TAG, "Pulsado boton:btn_con_sin");}

				Tpv.botoneraAdditives.Pulsado_con_sin(false);
			}
		});


		// buttons de funciones
		//**************************************

		// en horizontal funciones se muestra aqui
		if (topButtonFunction != null) topButtonFunction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In landscape the Functions button leaves the large grid and shows the article
				// families; in portrait it hides the visor and opens the function screen.
				if (Globals.opt_montar_pantalla_horizontal) {
					Globals.ver_grid_articulos_venta_grande = false;
					Tpv.botonera_Mostrar_Botonera_Grid_Venta_grande(false);
					Tpv.botonera_Montar_Botonera_Articulos_Familias();
					MainSellScreen.this.resizeMainScreen();
				} else {
					Tpv.pulsado_visor(false);
					Tpv.showFunctionScreen();
				}

			}
		});

		// -----------------------------------------------------------

		if (buttonShowNumericPad != null) buttonShowNumericPad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the visual tables panel when it is visible, leaves the large sale grid,
				// then shows the numeric keypad and resizes.
				AppLog.d(TAG, "Click btn_ver_pad_numerico");
				if (Tpv.botoneraVisualMesas.isBotonera_visible()) Tpv.botonera_Mostrar_Botonera_Visual_Mesas();
				if (Globals.ver_grid_articulos_venta_grande) {
					AppLog.d(TAG, "Click btn_ver_pad_numerico A");
					Globals.ver_grid_articulos_venta_grande = false;
					Tpv.botonera_Mostrar_Botonera_Grid_Venta_grande(false);
				}
				Tpv.botonera_Mostrar_Botonera_Pad_Numerico(true, false, true);
				MainSellScreen.this.resizeMainScreen();
			}
		});

		if (buttonToggleFunctions != null) buttonToggleFunctions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.d(TAG, "Click:btn_ver_grid_ventas");
				MainSellScreen.this.toggleFunctions();
			}
		});


		// Delete, subtotal and total map directly to their Tpv actions.
		buttonDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AppLog.d(TAG, "Click:btn_borrar");
				Tpv.pulsado_borrar();
			}
		});
		DemoTargetRegistry.registerAlias("clear", buttonDelete, "Borrar");

		buttonSubtotal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (ver_log) {AppLog.d(TAG, "Click:btn_subtotal");}
				Tpv.Pulsado_subtotal();
			}
		});

		buttonTotal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (ver_log) {AppLog.d(TAG, "Click:btn_total");}
				Tpv.pulsadoTotal();
			}
		});

		// The visor is hidden before and, in portrait, again after the table action, so the table
		// flow does not leave the visor showing.
		topButtonTable.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (ver_log) {AppLog.d(TAG, "Click:btn_mesa");}
				Tpv.pulsado_visor(false);
				Tpv.Pulsado_Mesa(0);
				if (!Globals.opt_montar_pantalla_horizontal) {
					Tpv.pulsado_visor(false);
				}
			}

		});
		DemoTargetRegistry.register(
				"function:200300",
				topButtonTable,
				"Mesa");

		if (topButtonShowVisualTables != null) topButtonShowVisualTables.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The resize is skipped in the large visual tables mode.
				if (ver_log) {AppLog.d(TAG, "Click:ver btn_visual_mesas");}

				Tpv.pulsado_visor(false);
				Tpv.pulsado_Visual_Mesas(true, true);
				if (!Tpv.useLargeVisualTablesMode()) MainSellScreen.this.resizeMainScreen();
			}
		});

		// Sends function code "200395", which is also registered for demos under the label "La
		// cuenta".
		if (btn_la_cuenta != null) {
			btn_la_cuenta.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (ver_log) {AppLog.d(TAG, "Click:btn_la_cuenta");}
					Tpv.pulsado_visor(false);
					Tpv.Funcion_Pulsada("200395");
				}
			});
			DemoTargetRegistry.register(
					"visor_function:200395",
					btn_la_cuenta,
					"La cuenta");
		}

		// Unblocks the visor before showing it, then resizes for the new top bar.
		if (topButtonVisorBack != null) topButtonVisorBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (ver_log) {AppLog.d(TAG, "Pulsado boton:btn_visor_volver");}
				Globals.visorFunctionBlocked = false;
				Tpv.pulsado_visor(false);
				MainSellScreen.this.resizeMainScreen();
			}

		});

		//**************************************
		if (buttonCustomer != null) {
			if (ver_log) AppLog.d(TAG, "Detectado boton:buttonCustomer");
			// Opens the current customer screen when a customer is selected, otherwise the
			// customer selection screen.
			buttonCustomer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (ver_log) {AppLog.d(TAG, "Pulsado boton:buttonCustomer");}
					if (Tpv.selectedCustomer.isCustomerSelected()) Tpv.showCustomerCurrentScreen(); else Tpv.showCustomerScreen();
				}
			});
		}

		//**************************************
		//---------------------------------------------------------------------
		buttonEscape.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the repair module takes the escape nothing else happens. Otherwise the
				// panels are reset first and the payment checks decide whether the sale may be
				// left.
				if (RepairModuleEntry.intercept(MainSellScreen.this, "escape")) return;
				Tpv.botonera_Ocultar_Botoneras();
				Tpv.botonera_Mostrar_Botonera_Inicial_de_Trabajo();
				MainSellScreen.this.resizeMainScreen();


				// With authorised card payments, leaving is blocked unless this is a table sale
				// and partial table payments are allowed; in that case leaving needs a yes answer.
				// Without card payments, a table sale with new payments is blocked when partial
				// table payments are not allowed. Each blocked path shows function panel "2"
				// without the keypad.
				if (Tpv.currentSell.existen_pagos_tarjeta_aut()) {
					// ESCAPE DURANTE PAGOS TARJETA
					// - Si la venta es de mesa y se permiten cobros parciales, preguntar si desea guardar los cobros parciales en la mesa.
					// - En otro caso, informar que antes debe finalizar el pago y volver a la cuenta.
					if (!Tpv.currentSell.isVenta_mesa() || !Globals.opt_allow_send_partial_table_payments) {
						DialogFunctions.askQuestion(Tpv.activity, getString(R.string.ui_sale_with_payments), getString(R.string.ui_finish_payment_before_exit), getString(R.string.tpv_texto_ok), "");
						Tpv.montar_botonera_funciones("2", false);
						Tpv.botonera_Mostrar_Botonera_Funciones(true);
						Tpv.botonera_Mostrar_Botonera_Pad_Numerico(false, false, false);
						MainSellScreen.this.resizeMainScreen();
						return;
					}

					if (!DialogFunctions.askQuestion(Tpv.activity, getString(R.string.ui_sale_with_payments), getString(R.string.ui_save_table_payments_question), getString(R.string.tpv_texto_si), getString(R.string.imp_router_pending_commands_cancel_all_back))) {
						Tpv.montar_botonera_funciones("2", false);
						Tpv.botonera_Mostrar_Botonera_Funciones(true);
						Tpv.botonera_Mostrar_Botonera_Pad_Numerico(false, false, false);
						MainSellScreen.this.resizeMainScreen();
						return;
					}

					// continuar a la pantalla de ventas
					if (ver_log) {AppLog.d(TAG, "Escape: guardar pagos parciales en mesa");}
				}
				else {
					if (Tpv.currentSell.isVenta_mesa() && Tpv.currentSell.existen_pagos_nuevos() && !Globals.opt_allow_send_partial_table_payments) {
						DialogFunctions.askQuestion(Tpv.activity, getString(R.string.ui_partial_payments_title), getString(R.string.ui_enable_partial_payments), getString(R.string.tpv_texto_ok), "");
						Tpv.montar_botonera_funciones("2", false);
						Tpv.botonera_Mostrar_Botonera_Funciones(true);
						Tpv.botonera_Mostrar_Botonera_Pad_Numerico(false, false, false);
						MainSellScreen.this.resizeMainScreen();
						return;
					}
				}

				if (ver_log) {AppLog.d(TAG, "Pulsado boton:Escape");}
				Tpv.Pulsado_Escape();
				MainSellScreen.this.resizeMainScreen();
			}

		});

		// Opens the pending router commands screen; the button is shown only while
		// refreshImpRouterErrorButton counts error blocks.
		if (buttonImpRouterErrors != null) buttonImpRouterErrors.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainSellScreen.this, ScreenImpRouterPendingCommands.class);
				MainSellScreen.this.startActivity(intent);
			}
		});



		if (ver_log) {AppLog.d(TAG, "llamada redimensionar_pantalla");}
		// First full sizing, then the router error button state.
		resizeMainScreen();
		refreshImpRouterErrorButton();
		//*******************************************************
		Tpv.loadWaiters();
		BaseDojoPaymentButton.ensure(this);
		Tpv.loadPaymentMethods();
		CloudTableLayoutManager.requestDownload(this);
		Tpv.Cargar_Salones();

		// Puts the screen into its starting state through the same escape action the button uses.
		Tpv.Pulsado_Escape();
		// AUTO-ABRIR PRIMERA FAMILIA AL CARGAR
		if (touchFamilyShortcuts != null) {
			// touchFamilyShortcuts exists only with the touch-relocated visor, so the first family
			// opens automatically only in that layout.
			Tpv.botoneraItems.openFirstArticleFamilyFromTouch();
		}
		// applyHorizontalSquareGeometry falls back to the monitor size while the workspace has not
		// been measured; the posted call repeats the sizing after the first layout pass with the
		// measured size.
		if (useHorizontalTabletRedesign()) {
			MainSellScreen.this.resizeMainScreen();
			if (linearLayoutTPVContainer != null) {
				linearLayoutTPVContainer.post(new Runnable() {
					@Override
					public void run() {
						MainSellScreen.this.resizeMainScreen();
					}
				});
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Marks the TPV as started; onDestroy sets it back to false.
		Tpv.TPV_Iniciada = true;
		Tpv.showManualRateOnStartup();

		// With the card-terminal payment active, an uninitialised terminal is initialised,
		// otherwise its last transaction is requested; both results come back through
		// onActivityResult.
		if (Globals.dojoPaymentActive) {
			if (!Globals.dojoPaymentInitialized) Tpv.dojoInitialicePay();
			else Tpv.dojoGetLastTransaction();
		}
	}


	/**
	 * Label for the other device in table-sync messages: a null or blank name becomes the "other
	 * terminal" string.
	 */
	private static String equipoFinal(String equipo) {
		if (equipo == null || equipo.trim().equals("")) {
			return Tpv.activity.getString(R.string.ui_other_terminal);
		}
		return equipo;
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppLog.d(TAG, "ServiceConnection:onServiceDisconnected:onStart");
		startService(new Intent(this, MessengerService.class));
	}

	@Override
	protected void onStop() {
		// Stops the sync indicator loop and unbinds only while bound is true.
		super.onStop();
		stopTableSyncEscapeIndicator();
		// Unbind from the service
		if (bound) {
			unbindService(mConnection);
			bound = false;
		}
		AppLog.e(TAG, "ServiceConnectio:onServiceDisconnectedononStop");
	}

	@Override
	public void onDestroy(){
		// Tear-down mirrors the setup: both handler loops stop, the cable watcher and both sync
		// listeners registered with this instance's fields are cleared, the started flag is reset
		// and Tpv drops its references to this screen.
		super.onDestroy();
		AppLog.d(TAG, "onDestroy");
		DiagnosticLog.i(TAG, "SELL_SCREEN_DESTROY db=" + DiagnosticLog.databaseState(DatabaseProvider.get()));
		stopTableSyncEscapeIndicator();
		cableIndicatorFlashHandler.removeCallbacks(cableIndicatorFlashRunnable);
		CloudTableCableIndicator.clearWatcher(cloudCableWatcher);
		TableLocalSyncManager.clearRemoteTableCloseListener(tableSyncRemoteCloseListener);
		TableLocalSyncManager.clearOpenedTableCloudSyncListener(tableSyncOpenedTableCloudListener);
		Tpv.TPV_Iniciada=false;
		Tpv.releaseScreenReferences(MainSellScreen.this);
		if (ver_log) {
			AppLog.d(TAG, "onDestroy: la base de datos compartida permanece abierta");
		}


	}
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
		AppLog.d(TAG, "onNewIntent android_idtpv=" + Globals.android_idtpv);
		if (deepLinkingLogic()) {
			AppLog.d(TAG, "onNewIntent Vuelta de un pago!");
		} else {
			AppLog.d(TAG, "onNewIntent android_uuid");
		}
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Stored so that onResume can measure how long the screen was paused.
		sellScreenPausedAtTms = System.currentTimeMillis();
	}

	@Override
	protected void onPostResume() {
		// Restores the open sale after the resume steps have finished.
		super.onPostResume();
		TpvGroupChange.restoreOpenSale();
	}

	@Override
	protected void onResume() {
		// Resume steps: restore repair module state and article prices first; when a group change
		// is blocked, MainActivity is started and the rest is skipped. Otherwise a pause longer
		// than 60000 ms asks for a table review, the sync listeners and cable watcher are
		// registered, the indicator loop and visor are restored and the system bars are hidden.
		super.onResume();
		RepairModuleEntry.restore(this);

		// Actualizar los precios mostrados en los botones de artículos
		if (Tpv.botoneraItems != null) {
			Tpv.botoneraItems.refreshButtonPrices();
		}


		if (TpvGroupChange.isBlocked()) {
			startActivity(new Intent(MainSellScreen.this, MainActivity.class));
			return;
		}

		AppLog.d(TAG, "onResume android_idtpv=" + Globals.android_idtpv);

		// Al volver tras más de un minuto en pausa, solicitar revisión de las mesas.
		if (sellScreenPausedAtTms > 0) {
			long msPaused = System.currentTimeMillis() - sellScreenPausedAtTms;
			// The reason text carries the pause in whole seconds: 95000 ms gives
			// "resume_after_95s".
			if (msPaused > 60000) {
				TableLocalSyncManager.reviewOnWake(this, "resume_after_" + msPaused / 1000 + "s");
			}
		}

		TableLocalSyncManager.setRemoteTableCloseListener(tableSyncRemoteCloseListener);
		TableLocalSyncManager.setOpenedTableCloudSyncListener(tableSyncOpenedTableCloudListener);
		CloudTableCableIndicator.setWatcher(cloudCableWatcher);
		startTableSyncEscapeIndicator();
		Tpv.applyConfiguredVisorQuickActionsLayout();
		// Restaurar el estado del visor al volver a primer plano.
		restoreVisorAfterResume();
		refreshImpRouterErrorButton();

		View decorView = getWindow().getDecorView();
		// Immersive sticky with hidden navigation keeps the system bars hidden while letting a
		// swipe show them for a moment.
		int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

		decorView.setSystemUiVisibility(uiOptions);

		boolean Globals_horizontal = Globals.opt_montar_pantalla_horizontal;

    }

	/**
	 * Acts only when the updated table is the one open here. The dialog callback checks again,
	 * since the open table may change while the dialog is up; it then leaves the table and reopens
	 * it 600 ms later so it is loaded again.
	 */
	private void handleOpenedTableCloudUpdated(final int mesaId) {
		final int currentMesaId = getCurrentOpenTableNumber();
		if (currentMesaId != mesaId) return;
		DialogFunctions.InfoDialogWithCallbackNamed(
				this,
				this.getString(R.string.local_table_sync_opened_table_updated_title),
				this.getString(R.string.local_table_sync_opened_table_updated_message, String.valueOf(mesaId)),
				new Runnable() {
					@Override
					public void run() {
						if (getCurrentOpenTableNumber() != mesaId) return;
						Tpv.Pulsado_Escape();
						Handler handler = new Handler(Looper.getMainLooper());
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Tpv.Pulsado_Mesa(mesaId);
							}
						}, 600);
					}
				},
				"sync_notice");
	}

	/**
	 * Shown when another device holds the open table. The dialog cannot be cancelled by back or
	 * outside taps: Enter only closes it, close-remote claims the table on the cloud with the
	 * sale's table subtype (0 without a sale), and cancel leaves the table. The test registry
	 * entry is cleared when the dialog closes.
	 */
	private void handleTableAdvisoryOpenByOther(final int mesaId, String equipoOrigen) {
		int currentMesaId = getCurrentOpenTableNumber();
		if (mesaId <= 0 || currentMesaId != mesaId) return;
		final String equipoFinal = (equipoOrigen == null || equipoOrigen.trim().equals("")) ? getString(R.string.ui_other_terminal) : equipoOrigen;
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate (R.layout.dialog_table_sync_lock, null);
		TextView title = (TextView) dialogView.findViewById(R.id.dialogTableSyncLockTitle);
		TextView message = (TextView) dialogView.findViewById(R.id.dialogTableSyncLockMessage);
		final Button enter = (Button) dialogView.findViewById(R.id.dialogTableSyncLockEnter);
		final Button closeRemote = (Button) dialogView.findViewById(R.id.dialogTableSyncLockCloseRemote);
		final Button cancel = (Button) dialogView.findViewById(R.id.dialogTableSyncLockCancel);
		DialogFunctions.applyTableSyncLockStyle(this, dialogView);
		title.setText(getString(R.string.local_table_sync_lock_title));
		message.setText(getString(R.string.local_table_sync_lock_message, String.valueOf(mesaId), equipoFinal));
		final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this, R.style.CustomDialogStyle)
				.setView(dialogView)
				.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		enter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		closeRemote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				TableLocalSyncManager.forceClaimAdvisoryOnCloudAsync(MainSellScreen.this, mesaId, Tpv.currentSell == null ? 0 : Tpv.currentSell.getVenta_mesa_subtipo());
				DialogFunctions.showToastLong(MainSellScreen.this, getString(R.string.local_table_sync_remote_close_sent, equipoFinal));
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				Tpv.Pulsado_Escape();
			}
		});
		TestModalRegistry.register("advisory_lock", enter, closeRemote, cancel);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				TestModalRegistry.clear("advisory_lock");
			}
		});
		dialog.show();
	}

	/**
	 * Another device asks this one to leave the table; after the dialog the table is left only if
	 * it is still the one open here.
	 */
	private void handleTableLeaveRequested(final int mesaId, String equipoOrigen) {
		int currentMesaId = getCurrentOpenTableNumber();
		if (mesaId <= 0 || currentMesaId != mesaId) return;
		final String equipoFinal = equipoFinal(equipoOrigen);
		DialogFunctions.InfoDialogWithCallbackNamed(
				this,
				getString(R.string.local_table_sync_lock_title),
				getString(R.string.table_leave_requested_message, mesaId, equipoFinal),
				new Runnable() {
					@Override
					public void run() {
						if (getCurrentOpenTableNumber() != mesaId) return;
						Tpv.Pulsado_Escape();
					}
				},
				"leave_notice");
	}

	/**
	 * Another device has started closing the open table. Lines whose getIdd is 0, or null lines,
	 * are dropped before leaving the table, and a dialog tells the cashier.
	 */
	private void handleRemoteTableClosingStarted(int mesaId, String equipoOrigen) {
		int currentMesaId = getCurrentOpenTableNumber();
		if (mesaId <= 0 || currentMesaId != mesaId) return;

		final String equipoFinal = (equipoOrigen == null || equipoOrigen.trim().equals("")) ? getString(R.string.ui_other_pos) : equipoOrigen;
		int removidos = 0;
		try {
			if (Tpv.currentSell != null && Tpv.currentSell.mis_Articulos != null) {
				// Walks from the end so that removing a line does not shift lines not yet visited:
				// ids [5, 0, 7, 0] remove indexes 3 and 1, leaving [5, 7] and a count of 2.
				for (int i = Tpv.currentSell.mis_Articulos.size() - 1; i >= 0; i--) {
					SellItem it = Tpv.currentSell.mis_Articulos.get(i);
					if (it == null || it.getIdd() == 0) {
						Tpv.currentSell.mis_Articulos.remove(i);
						removidos++;
					}
				}
			}
		} catch (Exception e) {
			AppLog.e(TAG, "Cannot discard unsent lines on remote closing table=" + mesaId, e);
		}

		AppLog.d(TAG, "TABLE_SYNC_REMOTE_CLOSING_STARTED_DISCARD table=" + mesaId
				+ " requester=" + equipoFinal
				+ " discardedUnsent=" + removidos);
		Tpv.Pulsado_Escape();
		final String msg = getString(R.string.local_table_sync_remote_closing_discard_message, equipoFinal, String.valueOf(mesaId));
		DialogFunctions.InfoDialog(this, getString(R.string.local_table_sync_remote_closing_title), msg);
	}

	/**
	 * Dialog errors are ignored here; the field is cleared in every case.
	 */
	private void dismissRemoteTableClosingDialog() {
		if (remoteTableClosingDialog != null) {
			try {
				if (remoteTableClosingDialog.isShowing()) remoteTableClosingDialog.dismiss();
			} catch (Exception ignored) {
			}
			remoteTableClosingDialog = null;
		}
	}

	/**
	 * Executes a remote close only when it targets the table open here: toast, close every
	 * auxiliary sale screen, leave the table and resize. When no table is open here the lock on
	 * the named table is released; with a different table open nothing else is done.
	 */
	private void handleRemoteTableCloseRequest(int mesaId, String equipoOrigen, String sourceDeviceId) {
		dismissRemoteTableClosingDialog();

		int currentMesaId = getCurrentOpenTableNumber();
		String equipoFinal = (equipoOrigen == null || equipoOrigen.trim().equals("")) ? getString(R.string.ui_other_pos) : equipoOrigen;

		if (mesaId > 0 && currentMesaId == mesaId) {
			AppLog.d(TAG, "TABLE_SYNC_REMOTE_CLOSE_EXECUTE table=" + mesaId + " requester=" + equipoFinal + " host=" + sourceDeviceId);
			DialogFunctions.showToastLong(
					this,
					getString(R.string.local_table_sync_remote_close_received, equipoFinal, String.valueOf(mesaId))
			);
			SaleAuxScreens.closeAll("remote_table_close_" + mesaId);
			Tpv.Pulsado_Escape();
			resizeMainScreen();
		} else {
			AppLog.d(TAG, "TABLE_SYNC_REMOTE_CLOSE_IGNORED table=" + mesaId + " currentTable=" + currentMesaId + " requester=" + equipoFinal + " host=" + sourceDeviceId);
			if (currentMesaId == 0 && mesaId > 0) {
				TableLocalSyncManager.releaseTableLock(this, mesaId);
			}
		}

	}

	/**
	 * Returns 0 when there is no sale, the sale is not a table sale, or the table number text is
	 * not an integer: "12" gives 12 and "12A" gives 0.
	 */
	private int getCurrentOpenTableNumber() {
		if (Tpv.currentSell == null || !Tpv.currentSell.isVenta_mesa()) return 0;
		try {
			return Integer.valueOf(String.valueOf(Tpv.currentSell.getVenta_mesa_numero()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Si hay visor, lo desbloquea y lo vuelve a mostrar; si no, oculta
	 * las acciones rápidas del visor.
	 */
	private void restoreVisorAfterResume() {
		if (Tpv.mi_visor != null) {
			Globals.visorFunctionBlocked = false;
			Tpv.pulsado_visor(false);
		} else {
			// Sin visor disponible en esta sesión: ocultar las acciones rápidas del visor.
			Tpv.setConfiguredVisorQuickActionsVisible(false);
		}
	}

	/**
	 * Counts the error blocks in the router queue on each call; while there is at least one, the
	 * count is shown and auto retry is started, otherwise the button is removed from the layout.
	 */
	public void refreshImpRouterErrorButton() {
		if (buttonImpRouterErrors == null) return;
		int blocks = ImpRouterPendingCommands.countErrorBlocks();
		if (blocks > 0) {
			buttonImpRouterErrors.setVisibility(View.VISIBLE);
			if (textImpRouterErrors != null) {
				textImpRouterErrors.setText(getString(R.string.improuter_pending_count, blocks));
			}
			// Mientras haya cola en error, se reintenta el envío automáticamente
			ImpRouterPendingCommands.startAutoRetry(this);
		} else {
			buttonImpRouterErrors.setVisibility(View.GONE);
		}
	}

	/***************************************************
	 * Procesa el retorno de una app de pago externa recibido por deep link.
	 * Devuelve true si el intent traía datos de un pago que la app entregó y aún esperaba.
	 * ***************************************************/
    public Boolean deepLinkingLogic() {

		AppLog.d(TAG, "Proceso pago recepcion");
		Double importe = 0.0;


		Boolean result=false;
        Intent intent = this.getIntent();

		Uri data = intent.getData();

		// Acts only when the intent carries a URI and a payment link is pending; the flag is
		// cleared first, and the method then reports true even when the payment failed. Links with
		// app=payment carry JSON in data, whose ticket field is JSON text with Amount in cents;
		// other links carry status, amount in cents and message as query parameters.
		if(data != null && paymentLinkPending){
			paymentLinkPending=false;
			result=true;
			AppLog.d(TAG, "REcepcion de datos:"+data);
			if("payment".equals(data.getQueryParameter("app"))) {
				AppLog.d(TAG, "REcepcion de datos:"+data.getQueryParameter("data"));
				JSONObject jo_data;

				try {
					jo_data = new JSONObject(data.getQueryParameter("data"));

					try {
						if(jo_data.getString("resultCode").equals("0")){
							AppLog.d(TAG, "REcepcion de datos OK resultCode=0:"+jo_data.getString("ticket"));


							JSONObject jo_ticket = new JSONObject(jo_data.getString("ticket"));
							AppLog.d(TAG, "REcepcion de datos OK Ticket:"+String.valueOf(jo_ticket.length()));

							// El importe llega en céntimos
							importe =Double.valueOf(jo_ticket.getString("Amount"))/100;
							AppLog.d(TAG, "REcepcion de datos OK amount:");

							Tpv.currentSell.addNewDeepLinkPayment(importe, 0, "tarjeta_aut",data);
                            Tpv.Cerrar_Venta_Despues_Pago(true);
							AppLog.d(TAG, "onResume data pago OK");
						}else {
                            AppLog.d(TAG, "onResume data pago error");
							DialogFunctions.InfoDialog(Tpv.activity, getString(R.string.payment_error_title), jo_data.getString("resultMessage"));
                        }

					} catch (JSONException e) {
						e.printStackTrace();
						AppLog.d(TAG, "Error en Json despues:");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					AppLog.d(TAG, "Error en Json inicio:");
				}

			}else{
				if("success".equals(data.getQueryParameter("status"))) {
                    // Example: amount=1500 adds 15.0 as an authorised card payment and then closes
                    // the sale after payment.
                    importe =Double.valueOf(data.getQueryParameter("amount"))/100;
                Tpv.currentSell.addNewDeepLinkLogicPayment(importe, 0, "tarjeta_aut",data);
                    Tpv.Cerrar_Venta_Despues_Pago(true);
                    AppLog.d(TAG, "onResume data pago OK");
                }else {
                    AppLog.d(TAG, "onResume data pago error");
					DialogFunctions.InfoDialog(Tpv.activity, getString(R.string.payment_error_title), data.getQueryParameter("message"));
                }
			}
				AppLog.d(TAG, "onResume data"+data);
				AppLog.d(TAG, "onResume data_status"+data.getQueryParameter("status"));
				AppLog.d(TAG, "onResume message"+data.getQueryParameter("message"));


		}else{
			AppLog.d(TAG, "onResume data pago null");
		}

		return result;

    }


	/**
	 * Portrait only: the bottom bar gets the height from tpvVerticalBottomActionBarHeight with no
	 * padding or minimum height, and each of its five buttons gets an equal share of the width.
	 */
	private void applyVerticalBottomActionBarLayout() {
		if (Globals.opt_montar_pantalla_horizontal) return;
		if (lly_botonera_botones_totales != null) {
			ViewGroup.LayoutParams layoutParams = lly_botonera_botones_totales.getLayoutParams();
			if (layoutParams == null) {
				layoutParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						getResources().getDimensionPixelSize(R.dimen.tpvVerticalBottomActionBarHeight)
				);
			}
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.height = getResources().getDimensionPixelSize(R.dimen.tpvVerticalBottomActionBarHeight);
			lly_botonera_botones_totales.setGravity(Gravity.CENTER_VERTICAL);
			lly_botonera_botones_totales.setMinimumHeight(0);
			lly_botonera_botones_totales.setPadding(0, 0, 0, 0);
			lly_botonera_botones_totales.setLayoutParams(layoutParams);
		}
		setBottomActionButtonMatchBar(buttonDelete);
		setBottomActionButtonMatchBar(buttonShowNumericPad);
		setBottomActionButtonMatchBar(buttonToggleFunctions);
		setBottomActionButtonMatchBar(buttonSubtotal);
		setBottomActionButtonMatchBar(buttonTotal);
	}

	/**
	 * Width 0 with weight 1 splits the bar evenly: five visible buttons in a 1000 px bar get 200
	 * px each. Other existing layout params are replaced by new LinearLayout params.
	 */
	private void setBottomActionButtonMatchBar(LinearLayout button) {
		if (button == null) return;
		ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
		LinearLayout.LayoutParams params;
		if (layoutParams instanceof LinearLayout.LayoutParams) {
			params = (LinearLayout.LayoutParams) layoutParams;
		} else {
			params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
		}
		params.width = 0;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		params.weight = 1f;
		params.gravity = Gravity.CENTER_VERTICAL;
		button.setMinimumHeight(0);
		button.setLayoutParams(params);
	}

	/**
	 * Portrait only. The large grid takes the remaining height unless the payment-amount request
	 * state has the keypad visible; otherwise the grid is fixed at 6 cells and each panel below
	 * gets weight 1, so whichever panel is visible fills the rest.
	 */
	private void applyVerticalWorkspaceDistribution() {
		if (Globals.opt_montar_pantalla_horizontal) return;

		boolean contenidoPrecargadoIgnorable = Globals.Ultimo_Estado == Globals.Posicion_Actual.enm_pa_peticion_importe_pago
				&& lly_pad_numerico != null
				&& lly_pad_numerico.getVisibility() == View.VISIBLE;

		boolean gridGrandeVisible = Globals.ver_grid_articulos_venta_grande && !contenidoPrecargadoIgnorable;

		if (gridGrandeVisible) {
			setVerticalSellGridFillRemaining();
			setVerticalMinimizedItemsPanelHeight();
			return;
		}

		setVerticalSellGridFixedCells(6);
		setVerticalContentPanelFillRemaining(lly_botonera_articulos);
		setVerticalContentPanelFillRemaining(lly_botonera_aditivos);
		setVerticalContentPanelFillRemaining(lly_botonera_Tyc);
		setVerticalContentPanelFillRemaining(linearLayoutShowTablesScreenContainer);
		setVerticalContentPanelFillRemaining(lly_botonera_funciones);
		setVerticalContentPanelFillRemaining(lly_pad_numerico);
	}

	private void setVerticalSellGridFillRemaining() {
		View gridHost = getVerticalSellGridHost();
		if (gridHost == null) return;
		setVerticalWorkspaceChildFillRemaining(gridHost);
		setVerticalSellGridContentMatchHost();
	}

    /**
     * Height is rows times the cell height, 6 × 90 = 540 px; before cell sizes exist the grid's
     * current height is kept. At least 1 px is used, and the host is resized only when it sits in
     * a LinearLayout.
     */
    private void setVerticalSellGridFixedCells(int rows) {
        View sellGridHost = getVerticalSellGridHost();
        if (sellGridHost == null) {
            return;
        }

        int gridHeight = Functions.currentMonitorCellSize == null
                ? lly_grid_items_venta.getHeight()
                : rows * Functions.currentMonitorCellSize.y;
        ViewGroup.LayoutParams params = sellGridHost.getLayoutParams();

        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
            linearParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            linearParams.height = Math.max(1, gridHeight);
            linearParams.weight = 0f;
            sellGridHost.setLayoutParams(linearParams);
        }

        setVerticalSellGridContentMatchHost();
    }

    /**
     * The grid's parent is the view sized in the vertical layout; the grid itself then matches its
     * parent.
     */
    private View getVerticalSellGridHost() {
        if (lly_grid_items_venta != null && lly_grid_items_venta.getParent() instanceof View) {
            return (View) lly_grid_items_venta.getParent();
        }

        return null;
    }

    private void setVerticalSellGridContentMatchHost() {
        if (lly_grid_items_venta == null) {
            return;
        }

        ViewGroup.LayoutParams params = lly_grid_items_venta.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        lly_grid_items_venta.setLayoutParams(params);
    }

    /**
     * Height 0 with weight 1 makes the view take whatever height its siblings leave;
     * non-LinearLayout params are replaced.
     */
    private void setVerticalWorkspaceChildFillRemaining(View view) {
        if (view == null) {
            return;
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();

        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
            linearParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            linearParams.height = 0;
            linearParams.weight = 1f;
            view.setLayoutParams(linearParams);
            return;
        }

        view.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));
    }

    /**
     * Weight 0 keeps the height already set, so the view stops sharing the leftover space.
     */
    private void setVerticalWorkspaceChildFixed(View view) {
        if (view == null) {
            return;
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();

        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
            linearParams.weight = 0f;
            view.setLayoutParams(linearParams);
        }
    }

    /**
     * A resource flag chooses between keeping the items panel at its current height and fixing it
     * to the bottom bar height while the large grid is shown.
     */
    private void setVerticalMinimizedItemsPanelHeight() {
        if (!getResources().getBoolean(R.bool.tpvVerticalMinimizedItemsMatchBottomBar)) {
            setVerticalWorkspaceChildFixed(lly_botonera_articulos);
            return;
        }

        if (lly_botonera_articulos == null) {
            return;
        }

        ViewGroup.LayoutParams params = lly_botonera_articulos.getLayoutParams();
        LinearLayout.LayoutParams linearParams;

        if (params instanceof LinearLayout.LayoutParams) {
            linearParams = (LinearLayout.LayoutParams) params;
        } else {
            linearParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.tpvVerticalBottomActionBarHeight)
            );
        }

        linearParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        linearParams.height = getResources().getDimensionPixelSize(R.dimen.tpvVerticalBottomActionBarHeight);
        linearParams.weight = 0f;
        lly_botonera_articulos.setMinimumHeight(0);
        lly_botonera_articulos.setLayoutParams(linearParams);
    }

    private void setVerticalContentPanelFillRemaining(LinearLayout view) {
        if (view == null) {
            return;
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();

        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
            linearParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            linearParams.height = 0;
            linearParams.weight = 1f;
            view.setLayoutParams(linearParams);
            return;
        }

        view.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));
    }

    @Override
    public void onBackPressed() {
        if (Tpv.currentSell.existen_pagos_tarjeta_aut() && DialogFunctions.askQuestion(Tpv.activity,
                getString(R.string.ui_sale_with_payments),getString(R.string.ui_finish_payment_before_exit),
                getString(R.string.tpv_texto_ok),""
        )){
        return;
        };

        if(ver_log) AppLog.d("CDA", "onBackPressed Called");

        DialogFunctions.askQuestionWithCallback(Tpv.activity,
                   getApplicationContext().getResources().getString(R.string.tpv_texto_estas_seguro_de_salir_del_TPV_title),
                   getApplicationContext().getResources().getString(R.string.tpv_texto_estas_seguro_de_salir_del_TPV),
                   getApplicationContext().getResources().getString(R.string.tpv_texto_si),
                   getApplicationContext().getResources().getString(R.string.tpv_texto_no),
                () -> {
                    // Bloque marcado si el usuario toca Si.
                    Tpv.currentSell.initializeSell();
                    finish();
                },
                null

          );

        return;
    }


    /**
     * Central resize, called after most visibility changes. Landscape uses the tablet redesign or
     * legacy cell sizing, portrait uses cell sizing and then weight distribution, and all paths
     * finish by resizing the visor and the panels.
     */
    public void resizeMainScreen() {
        if (touchSaleStatusHeader != null) {
            touchSaleStatusHeader.restoreIfIdle();
        }

        if (ver_log) {
            AppLog.d ( TAG,"resizeMainScreen:-redimensionar_pantalla-->Redimensiando" +
                    " Horizontal?" + Globals.opt_montar_pantalla_horizontal +
                    "(" + Functions.currentMonitorSize.x + "x" + Functions.currentMonitorSize.y + ")");
        }





        if (Globals.opt_montar_pantalla_horizontal) {
            if (ver_log) AppLog.d(TAG, "->Recalcular tamaños de objetos: horizontal");
            if (useHorizontalTabletRedesign()) {
                applyHorizontalWindowsLayout(false);
            } else {
            // Columns beyond 10 are split between the grid side and the right side: 15 columns
            // leave 5 extra, so add_bot_fun is 2 and add_grid 3, giving a grid 7 cells wide, a
            // visor 7 wide and an items panel 10 wide.
            int add_bot_fun = 0;
            int add_grid = 0;
            if (Functions.currentCellX > 10) {
                add_bot_fun = (Functions.currentCellX - 10) >> 1;
                add_grid = Functions.currentCellX - 10 - add_bot_fun;
            }
            if (ver_log) {
                AppLog.d(TAG, "->Recalcular tamaños de add_grid=" + String.valueOf(add_bot_fun) + ": add_bot_fun" + String.valueOf(add_grid));
            }
            if (ver_log) AppLog.d(TAG, "->Colocar:lly_grid_items_venta->add_grid=" + String.valueOf(add_bot_fun) + "->add_bot_fun=" + String.valueOf(add_grid));
            Functions.setFrameLayoutSizeInCell(lly_grid_items_venta, 5 + add_bot_fun, 5, false, "");
            Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_multi_precios, 5 + add_bot_fun, 2, false, "lly_botonera_articulos");
            Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_funciones_escape, 1, 5, false, "");
            Functions.setLinearLayoutSizeInCell(TAG, lly_visor, 4 + add_grid, 1, false, "");
            Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_aditivos, 4 + add_grid, 4, false, "");
            Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_funciones, 4 + add_grid, 4, false, "");
            Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_Tyc, 4 + add_grid, 4, false, "");
            Functions.setLinearLayoutSizeInCell(TAG, linearLayoutShowTablesScreenContainer, 4 + add_grid, 4, false, "linearLayoutShowTablesScreenContainer");
            Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_articulos, Functions.currentCellX - 5, 5, false, "");
            Functions.setLinearLayoutSizeInCell(TAG, lly_pad_numerico, 4, 5, false, "");
            Functions.setLinearLayoutSizeInCell(TAG, lly_Funciones_total, 1, 5, false, "");
            resizeHorizontalVisorQuickActionsToVisorHeight();
            }

        } else {
            // Portrait top buttons are 2 × 2 cells. The visor uses the image header when
            // resizeVerticalImageVisorHeader succeeds and 8 × 2 cells otherwise; the panels get
            // cell sizes that applyVerticalWorkspaceDistribution then adjusts with weights.
            if (ver_log) AppLog.d(TAG, "->Colocar:Dispositivo");
            int current_cell_y = Functions.currentCellY;
            if(buttonEscape!=null) Functions.setLinearLayoutSizeInCell(buttonEscape, 2, 2);
            if(buttonCustomer!=null) Functions.setLinearLayoutSizeInCell(buttonCustomer, 2, 2);
            if(topButtonTable!=null) Functions.setLinearLayoutSizeInCell(topButtonTable, 2, 2);
            if(topButtonShowVisualTables!=null) Functions.setLinearLayoutSizeInCell(topButtonShowVisualTables ,2,2);
            if(btn_la_cuenta!=null) Functions.setLinearLayoutSizeInCell(btn_la_cuenta, 2, 2);
            if (ver_log) AppLog.d(TAG, "->Colocar btn_mesa=");
            if (topButtonFunction !=null){
                Functions.setLinearLayoutSizeInCell(topButtonFunction, 2, 2);
                if (ver_log) AppLog.d(TAG, "->Colocar btn_funcion=");
            }
            if(topButtonVisorBack!=null) {
                Functions.setLinearLayoutSizeInCell(topButtonVisorBack,2,2);
                if (ver_log) AppLog.d(TAG, "->Colocar btn_visor_volver=");
            }



            if (buttonWithWithoutLinearLayout!=null) {
                Functions.setLinearLayoutSizeInCell(buttonWithWithoutLinearLayout,2,2);
                if (ver_log) AppLog.d(TAG, "->Colocar btn_con_sin=");
            }

            Tpv.resizeConfiguredVisorQuickActions();
            if (lly_botonera_botones_totales != null) {
                if (ver_log) AppLog.d(TAG, "->Colocar lly_botonera_botones_totales=");
                applyVerticalBottomActionBarLayout();
             }
            if (ver_log) AppLog.d(TAG, "->Colocar LLY Visor=");

            if (!resizeVerticalImageVisorHeader()) {
                Functions.setLinearLayoutSizeInCell(TAG, lly_visor, 8, 2, false, "lly_visor");
            }

            if (ver_log) AppLog.d(TAG, "->ver_Grid_articulos_venta_grande=" + Globals.ver_grid_articulos_venta_grande);

            if (Globals.ver_grid_articulos_venta_grande) {
                Functions.setFrameLayoutSizeInCell(lly_grid_items_venta, 10, 14, false, "lly_grid_items_venta grande");
                Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_articulos, 10, 2, false, "lly_botonera_articulos");
            } else {
                if ((!Tpv.botoneraItems.isBotoneraVisible()) && (!Tpv.botoneraAdditives.isVisible())) {
                    Functions.setFrameLayoutSizeInCell(lly_grid_items_venta, 10, 6, false, "lly_grid_items_venta pequeño");
                    Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_articulos, 10, 10, false, "lly_botonera_articulos");

                } else {
                    Functions.setFrameLayoutSizeInCell(lly_grid_items_venta, 10, 6, false, "lly_grid_items_venta pequeño");
                    Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_articulos, 10, 10, false, "lly_botonera_articulos");
                }
            }

            Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_multi_precios, 10, 4, false, "lly_botonera_articulos");
            Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_aditivos, 10, 10, false, "lly_botonera_aditivos");
            Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_Tyc, 10, 10, false, "lly_botonera_Tyc");
            Functions.setLinearLayoutSizeInCell(TAG, linearLayoutShowTablesScreenContainer, 10, 10, false, "lly_visual_mesas");
            Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_funciones, 10, 10, false, "lly_botonera_funciones");
            Functions.setLinearLayoutSizeInCell(TAG, lly_pad_numerico, 10, 6, false, "lly_pad_numerico");
            applyVerticalWorkspaceDistribution();

        }



        //Redimensionar objetos

        Tpv.mi_visor.resizeObjects();
        // The tablet redesign keeps the items panel maximized and passes the row expansion state;
        // otherwise the panel is maximized whenever the large grid is not shown.
        if (useHorizontalTabletRedesign()) {
            Tpv.botoneraItems.setBotoneraMaximized(true);
            Tpv.botoneraItems.setHorizontalLayoutToggleState(horizontalRowsExpanded);
        } else {
            Tpv.botoneraItems.setBotoneraMaximized(!Globals.ver_grid_articulos_venta_grande);
        }
        Tpv.botoneraItems.resizeObjects(null);
        Tpv.botoneraFunctions.resizeObjects(null);
        if (Tpv.botoneraAdditives.isVisible()) Tpv.botoneraAdditives.resizeObjects(null);
        if (Tpv.botoneraTYC.isBotonera_visible()) Tpv.botoneraTYC.resizeObjects(null);
    }

    /**
     * Portrait image header: returns false when it does not apply, and the caller then uses cell
     * sizing. Width 1080 gives a height of round(1080 × 98 / 778) = 136; a minimum of 15 percent
     * raises it to 162, and the padded header to at least 2 cell heights. The escape button is
     * that square and the visor gets the rest of the width.
     */
    private boolean resizeVerticalImageVisorHeader() {
        if (Globals.opt_montar_pantalla_horizontal || getResources().getBoolean(R.bool.visorSimpleMode)
                || scrollViewVisor == null || buttonEscape == null || lly_visor == null) {
            return false;
        }

        int totalWidth = scrollViewVisor.getWidth();

        if (totalWidth <= 0 && Functions.currentMonitorSize != null) {
            totalWidth = Functions.currentMonitorSize.x;
        }

        if (totalWidth <= 0) {
            return false;
        }

        int imageHeight = Math.max(1, Math.round((float) (totalWidth * 98) / 778));
        int minImagePercent = getResources().getInteger(R.integer.visorVerticalImageMinHeightPercent);

        if (minImagePercent > 0) {
            imageHeight = Math.max(imageHeight, Math.round(totalWidth * (minImagePercent / 100f)));
        }

        boolean paddedHeader = getResources().getBoolean(R.bool.visorVerticalPaddedHeader);

        if (paddedHeader && Functions.currentMonitorCellSize != null) {
            imageHeight = Math.max(imageHeight, Functions.currentMonitorCellSize.y * 2);
        }

        int visorWidth = Math.max(1, totalWidth - imageHeight);

        setViewSize(scrollViewVisor, totalWidth, imageHeight);
        setViewSize(buttonEscape, imageHeight, imageHeight);
        setViewSize(lly_visor, visorWidth, imageHeight);
        setViewSize(topButtonVisorBack, imageHeight, imageHeight);
        resizeVisorQuickDynamicActions(imageHeight);

        if (paddedHeader) {
            View visorViewport = lly_visor.getParent() instanceof View ? (View) lly_visor.getParent() : null;

            if (visorViewport != null) {
                setViewSize(visorViewport, visorWidth, imageHeight);
                visorViewport.setBackgroundColor(getResources().getColor(R.color.ui_legacy_display_background));

                if (visorViewport instanceof LinearLayout) {
                    ((LinearLayout) visorViewport).setGravity(Gravity.CENTER);
                }
            }

            // The visor text box is capped by a second ratio: a visor width of 918 gives round(918
            // × 98 / 680) = 132, so the height is the smaller of 132 and the image height.
            int legacyTextHeight = Math.max(1, Math.round((float) (visorWidth * 98) / 680));
            setViewSize(lly_visor, visorWidth, Math.min(imageHeight, legacyTextHeight));
            scrollViewVisor.setBackgroundColor(getResources().getColor(R.color.ui_legacy_display_background));
            Tpv.resizeConfiguredVisorQuickActions();
        }

        AppLog.d(TAG, "resizeVerticalImageVisorHeader applied total=" + totalWidth
                + " escape=" + imageHeight + " visor=" + visorWidth + "x" + imageHeight);

        return true;
    }

    /**
     * True only in landscape with the tpvHorizontalTabletRedesign resource set.
     */
    private boolean useHorizontalTabletRedesign() {
        return Globals.opt_montar_pantalla_horizontal
                && getResources().getBoolean(R.bool.tpvHorizontalTabletRedesign);
    }

	/**
	 * Wires the tablet-redesign controls: the calculator toggle, a layout listener that
	 * re-arranges the totals column after it changes size, exit, logo, Fx, additives, the touch
	 * with/without button, compact escape, table, page arrows and the touch family shortcuts.
	 */
	private void setupHorizontalWindowsControls() {
		if (!useHorizontalTabletRedesign() || horizontalWorkspace == null) return;
		if (touchCalculatorToggle != null) {
			touchCalculatorToggle.setVisibility(hasTouchCalculatorToggle() ? View.VISIBLE : View.GONE);
		}
		if (hasTouchCalculatorToggle()) touchCalculatorToggle.setOnClickListener(view -> {
			touchCalculatorCollapsed = !touchCalculatorCollapsed;
			applyHorizontalWindowsLayout(false);
		});
		if (hasTouchCalculatorToggle()) DemoTargetRegistry.register(
				"touch_nav:toggle_calculator", touchCalculatorToggle, "Mostrar / ocultar calculadora");
		if (lly_Funciones_total != null) lly_Funciones_total.addOnLayoutChangeListener(
				new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom,
							int oldLeft, int oldTop, int oldRight, int oldBottom) {
						// Only real size changes trigger the re-arrangement, and it is posted so
						// it runs after the current layout pass rather than inside it.
						if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
							v.post(new Runnable() {
								@Override
								public void run() {
									arrangeHorizontalTotalsColumn(lly_Funciones_total);
								}
							});
						}
					}
				});
		if (horizontalExitButton != null) horizontalExitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tpv.Funcion_Pulsada("900910");
			}
		});
		if (horizontalLogoButton != null) horizontalLogoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The logo toggles column expansion; the item grid first returns to the family
				// list so the page shown is valid for the new grid size.
				returnHorizontalArticleGridToStart();
				horizontalColumnsExpanded = !horizontalColumnsExpanded;
				applyHorizontalWindowsLayout(true);
				resizeMainScreen();
			}
		});
		if (horizontalFxButton != null) {
			horizontalFxButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					executeHorizontalFunctionFromVisor();
				}
			});
			DemoTargetRegistry.register("fx", horizontalFxButton, "Fx");
		}
		if (horizontalAdditivesButton != null) horizontalAdditivesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tpv.Funcion_Pulsada("300050");
			}
		});
		View withWithout = findViewById(R.id.touchHorizontalConSin);
		if (TouchSaleAppearance.enabled(this) && Globals.opt_montar_pantalla_horizontal && withWithout != null) {
			horizontalAdditivesButton.setVisibility(View.GONE);
			withWithout.setOnClickListener(view -> Tpv.botoneraAdditives.Pulsado_con_sin(false));
			TouchSaleAppearance.syncWithWithout();
			DemoTargetRegistry.register("control:with_without", withWithout, "Con/Sin");
			insetSellControlBackground(withWithout);
		}
		// The compact escape clicks the main escape button so that the same repair and payment
		// checks run.
		if (horizontalCompactEscape != null && buttonEscape != null) horizontalCompactEscape.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						buttonEscape.performClick();
					}
				});
		View.OnClickListener tableClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tpv.Funcion_Pulsada("mesa");
			}
		};
		if (horizontalTablePlaceholder != null) horizontalTablePlaceholder.setOnClickListener(tableClick);
		if (horizontalCompactTable != null) horizontalCompactTable.setOnClickListener(tableClick);
		if (horizontalArrowUp != null) horizontalArrowUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Tpv.sellGrid != null) Tpv.sellGrid.scrollPage(false);
			}
		});
		if (horizontalArrowDown != null) horizontalArrowDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Tpv.sellGrid != null) Tpv.sellGrid.scrollPage(true);
			}
		});
		// Family shortcuts are created only when the visor sits in the pad header and the articles
		// panel has the functions toggle button.
		if (isTouchRelocatedVisor()) {
			Button functionsToggle = (Button) lly_botonera_articulos.findViewById(R.id.touchFunctionsToggle);
			if (functionsToggle != null) touchFamilyShortcuts = new TouchFamilyShortcuts(
					this, horizontalFunctionStack, Tpv.botoneraItems, functionsToggle, buttonEscape);
		}
		updateHorizontalCableLogoIndicator();
	}

	/**
	 * Names views for the demo and test tooling; several of them exist in only one of the two
	 * layouts and may be null here.
	 */
	private void registerMainScreenDemoTargets() {
		DemoTargetRegistry.register("screen:workspace", horizontalWorkspace, "Pantalla de venta");
		DemoTargetRegistry.register("screen:sale_lines", lly_grid_items_venta, "L\u00edneas de venta");
		DemoTargetRegistry.register("screen:visor", scrollViewVisor, "Visor");
		DemoTargetRegistry.register("screen:visor", lly_visor, "Visor");
		DemoTargetRegistry.register("screen:functions", horizontalFunctionStack, "Funciones");
		DemoTargetRegistry.register("screen:functions", lly_botonera_funciones, "Funciones");
		DemoTargetRegistry.register("screen:articles", lly_botonera_articulos, "Art\u00edculos");
		DemoTargetRegistry.register("screen:keypad", lly_pad_numerico, "Teclado num\u00e9rico");
		DemoTargetRegistry.register("screen:totals", lly_Funciones_total, "Subtotal y Total");
		DemoTargetRegistry.register("screen:fixed_actions", lly_botonera_funciones_escape, "Acciones fijas");
		DemoTargetRegistry.register("screen:utility", horizontalUtilityColumn, "Controles auxiliares");
		DemoTargetRegistry.register("control:escape", buttonEscape, "Salir");
		DemoTargetRegistry.register("control:escape", horizontalCompactEscape, "Salir");
		DemoTargetRegistry.register("control:table", topButtonTable, "Mesa");
		DemoTargetRegistry.register("control:table", horizontalTablePlaceholder, "Mesa");
		DemoTargetRegistry.register("control:table", horizontalCompactTable, "Mesa");
		DemoTargetRegistry.register("control:subtotal", buttonSubtotal, "Subtotal");
		DemoTargetRegistry.register("control:total", buttonTotal, "Total");
		DemoTargetRegistry.register("control:delete", buttonDelete, "Borrar");
		DemoTargetRegistry.registerAlias("control:fx", horizontalFxButton, "Fx");
		DemoTargetRegistry.register("control:additives", horizontalAdditivesButton, "Aditivos");
		DemoTargetRegistry.register("control:exit", horizontalExitButton, "Cerrar programa");
		DemoTargetRegistry.register("control:layout", horizontalLogoButton, "Cambiar distribuci\u00f3n");
		DemoTargetRegistry.register("control:sale_up", horizontalArrowUp, "Subir l\u00edneas");
		DemoTargetRegistry.register("control:sale_down", horizontalArrowDown, "Bajar l\u00edneas");
		DemoTargetRegistry.register("control:visor_back", topButtonVisorBack, "Volver al visor");
	}

	/**
	 * Applies the tablet redesign: exit button and keypad visibility, square geometry, function
	 * body, then grid sizes. Base items 4 rows × 6 columns become 6 × 9 with both expansions; with
	 * rows expanded the function columns are halved, and with both expansions the function rows
	 * too. Pages are rebuilt only when the caller allows it and a size differs from the last
	 * applied one. A posted pass repeats the geometry and panel sizing after layout.
	 */
	private void applyHorizontalWindowsLayout(boolean hasGridSizeChanged) {
		if (!useHorizontalTabletRedesign() || horizontalWorkspace == null) return;
		if (horizontalExitButton != null) horizontalExitButton.setVisibility(!isTouchRelocatedVisor() && !horizontalColumnsExpanded ? View.VISIBLE : View.GONE);
		if (lly_pad_numerico != null) lly_pad_numerico.setVisibility(horizontalColumnsExpanded ? View.GONE : View.VISIBLE);
		int buttonSize = applyHorizontalSquareGeometry();
		configureHorizontalFunctionBody(buttonSize);
		int itemsRows = expandedGridDimension(Globals.botoneraItemsRows, horizontalRowsExpanded);
		int itemsCols = expandedGridDimension(Globals.botoneraItemsCols, horizontalColumnsExpanded);
		int functionsRows = Math.max(1, Globals.botoneraFunctionsRows);
		int functionsCols = Math.max(1, Globals.botoneraFunctionsCols);
		if (horizontalRowsExpanded) {
			functionsCols = halvedGridDimension(functionsCols);
			if (horizontalColumnsExpanded) functionsRows = halvedGridDimension(functionsRows);
		}
		boolean gridSizeChanged = itemsRows != lastHorizontalItemsRows
				|| itemsCols != lastHorizontalItemsCols
				|| functionsRows != lastHorizontalFunctionsRows
				|| functionsCols != lastHorizontalFunctionsCols;
		if (Tpv.botoneraItems != null) {
			Tpv.botoneraItems.setRowsCols(itemsRows, itemsCols);
			Tpv.botoneraItems.setHorizontalLayoutToggleState(horizontalRowsExpanded);
		}
		if (Tpv.botoneraFunctions != null) Tpv.botoneraFunctions.setRowsCols(functionsRows, functionsCols);
		if (hasGridSizeChanged && gridSizeChanged) {
			if (Tpv.botoneraItems != null) Tpv.botoneraItems.refreshCurrentPage();
			if (Tpv.botoneraFunctions != null) Tpv.botoneraFunctions.mountFuntionsGroups();
		}
		lastHorizontalItemsRows = itemsRows;
		lastHorizontalItemsCols = itemsCols;
		lastHorizontalFunctionsRows = functionsRows;
		lastHorizontalFunctionsCols = functionsCols;
		updateHorizontalCableLogoIndicator();
		horizontalWorkspace.requestLayout();
		horizontalWorkspace.post(new Runnable() {
			@Override
			public void run() {
				int resizedButtonSize = applyHorizontalSquareGeometry();
				configureHorizontalFunctionBody(resizedButtonSize);
				arrangeHorizontalActionColumn(lly_botonera_funciones_escape);
				arrangeHorizontalTotalsColumn(lly_Funciones_total);
				applyNumericPadTypography();
				applyHorizontalUtilityTypography();
				if (Tpv.mi_visor != null) Tpv.mi_visor.resizeObjects();
				if (Tpv.botoneraItems != null) Tpv.botoneraItems.resizeObjects(null);
				if (Tpv.botoneraFunctions != null) Tpv.botoneraFunctions.resizeObjects(null);
				if (touchFamilyShortcuts != null) touchFamilyShortcuts.resize();
			}
		});
	}

	/**
	 * Expansion grows a size by at least one: 1 gives 2, 2 gives 3 and 3 gives 5, since
	 * Math.round(4.5f) is 5.
	 */
	private int expandedGridDimension(int baseSize, boolean expanded) {
		int normalSize = Math.max(1, baseSize);
		if (!expanded) return normalSize;
		return Math.max(normalSize + 1, Math.round(normalSize * 1.5f));
	}

	/**
	 * Halving keeps at least 1: 5 gives 3 and 1 gives 1.
	 */
	private int halvedGridDimension(int expandedSize) {
		return Math.max(1, Math.round(Math.max(1, expandedSize) * 0.5f));
	}

	/**
	 * Builds the layout from a unit of a tenth of the workspace height. For 1280 × 800 the unit is
	 * 80: the function body is 320, the functions area 400, the visor 80, the function side ends
	 * at 640, the content at 880 (1120 with columns expanded), and the article top is 400 (80 with
	 * rows expanded). With the calculator toggle the right controls top moves up by the toggle
	 * height, or to the screen bottom minus it when collapsed. Returns the unit, or 0 when no size
	 * is known.
	 */
	private int applyHorizontalSquareGeometry() {
		int screenWidth = horizontalWorkspace == null ? 0 : horizontalWorkspace.getWidth();
		int screenHeight = horizontalWorkspace == null ? 0 : horizontalWorkspace.getHeight();
		if (screenWidth <= 0 && Functions.currentMonitorSize != null) screenWidth = Functions.currentMonitorSize.x;
		if (screenHeight <= 0 && Functions.currentMonitorSize != null) screenHeight = Functions.currentMonitorSize.y;
		if (screenWidth <= 0 || screenHeight <= 0) return 0;

		// The layout is built on square cells of a tenth of the workspace height.
		int unit = Math.max(1, screenHeight / 10);
		int functionBodyHeight = unit * 4;
		int functionsHeight = Math.max(functionBodyHeight + 1, screenHeight - unit * 5);
		int visorHeight = Math.max(1, functionsHeight - functionBodyHeight);
		int functionEnd = screenWidth / 2;
		int contentEnd = Math.max(0, screenWidth - (horizontalColumnsExpanded ? 2 : 5) * unit);
		int expandedArticleTop = horizontalRowsExpanded ? visorHeight : functionsHeight;
		int rightControlsTop = functionsHeight + (isTouchVisorAboveSaleLines() ? unit : 0);
		int calculatorHeight = 0;
		if (hasTouchCalculatorToggle()) {
			calculatorHeight = getResources().getDimensionPixelSize(R.dimen.touch_calculator_toggle_height);
			rightControlsTop = (touchCalculatorCollapsed ? screenHeight : rightControlsTop) - calculatorHeight;
			setLinearLayoutFixedHeight(touchCalculatorToggle, calculatorHeight);
			horizontalRightControlsBody.setVisibility(touchCalculatorCollapsed ? View.GONE : View.VISIBLE);
			int toggleLabel = touchCalculatorCollapsed ? R.string.touch_show_calculator
					: R.string.touch_hide_calculator;
			((TextView) touchCalculatorToggle.findViewById(R.id.touchCalculatorToggleLabel))
					.setText(toggleLabel);
			touchCalculatorToggle.setContentDescription(getString(toggleLabel));
			touchCalculatorToggle.findViewById(R.id.touchCalculatorToggleArrow).setRotation(
					touchCalculatorCollapsed ? 180f : 0f);
		}

		setGuidelineBegin(horizontalFunctionStartGuideline, functionEnd);
		setGuidelineBegin(horizontalRightControlsTopGuideline, rightControlsTop);
		setGuidelineBegin(horizontalArticleTopGuideline, expandedArticleTop);
		setGuidelineBegin(horizontalContentEndGuideline, contentEnd);
		if (isTouchRelocatedVisor()) {
			scrollViewVisor.setLayoutParams(new LinearLayout.LayoutParams(
					0, visorHeight, 1f));
			setLinearLayoutFixedHeight(horizontalFunctionBody, functionsHeight);
		} else {
			setLinearLayoutFixedHeight(scrollViewVisor, visorHeight);
			setLinearLayoutFixedHeight(horizontalFunctionBody, functionBodyHeight);
		}
		setLinearLayoutFixedHeight(horizontalPadHeader, unit);
		setLinearLayoutFillRemainingHeight(horizontalRightControlsBody);
		setLinearLayoutFixedWidth(horizontalUtilityColumn, unit);
		setLinearLayoutFixedWidth(lly_pad_numerico, unit * 3);
		setLinearLayoutFixedWidth(lly_Funciones_total, unit);
		setLinearLayoutMatchParentHeight(lly_Funciones_total);
		setViewHeight(Tpv.visorQuickActionsContainer, visorHeight);
		setViewHeight(Tpv.visorQuickDynamicActionsContainer, visorHeight);
		resizeHorizontalMultiPricesOverlay(isTouchRelocatedVisor() ? screenWidth - contentEnd : functionEnd,
				hasTouchCalculatorToggle() ? Math.max(1, rightControlsTop - visorHeight) : expandedArticleTop);
		fitHorizontalVisorToAvailableBox(visorHeight,
				isTouchRelocatedVisor() ? Math.max(1, screenWidth - contentEnd
						- horizontalLogoButton.getLayoutParams().width)
				: screenWidth - functionEnd);
		setViewSize(topButtonVisorBack, visorHeight, visorHeight);
		resizeVisorQuickDynamicActions(visorHeight);
		Tpv.resizeConfiguredVisorQuickActions();
		return unit;
	}

	/**
	 * The sale grid takes the whole box and the multi-prices panel the same width at half the
	 * height, over the same area.
	 */
	private void resizeHorizontalMultiPricesOverlay(int width, int height) {
		if (width <= 0 || height <= 0) return;
		if (lly_grid_items_venta != null) {
			ViewGroup.LayoutParams params = lly_grid_items_venta.getLayoutParams();
			if (params != null) {
				params.width = width;
				params.height = height;
				lly_grid_items_venta.setLayoutParams(params);
			}
		}
		if (lly_botonera_multi_precios != null) {
			ViewGroup.LayoutParams params = lly_botonera_multi_precios.getLayoutParams();
			if (params != null) {
				params.width = width;
				params.height = height / 2;
				lly_botonera_multi_precios.setLayoutParams(params);
			}
			if (Tpv.botoneraMultiPrices != null) Tpv.botoneraMultiPrices.Recalcular_Tamanos();
		}
	}

	/**
	 * Uses the visor's measured width when it has one, otherwise the largest width passed in; the
	 * visor and its parent get that width and the box height.
	 */
	private void fitHorizontalVisorToAvailableBox(int boxHeight, int maxBoxWidth) {
		if (scrollViewVisor == null || lly_visor == null || boxHeight <= 0) return;
		int available_width = scrollViewVisor.getWidth() > 0 ? scrollViewVisor.getWidth() : maxBoxWidth;
		if (available_width <= 0) return;

		if (getResources().getBoolean(R.bool.visorSimpleMode)) {
			View flowVisor_container = (lly_visor.getParent() instanceof View) ? (View) lly_visor.getParent() : null;
			if (flowVisor_container != null) setViewSize(flowVisor_container, available_width, boxHeight);
			setViewSize(lly_visor, available_width, boxHeight);
			return;
		}

		View rec_visor = (lly_visor.getParent() instanceof View) ? (View) lly_visor.getParent() : null;
		if (rec_visor != null) {
			setViewSize(rec_visor, available_width, boxHeight);
			if (rec_visor instanceof LinearLayout) ((LinearLayout) rec_visor).setGravity(Gravity.CENTER);
		}
		setViewSize(lly_visor, available_width, boxHeight);
	}


    /**
     * Collects the twelve keypad keys that are TextViews and gives them one uniform bold size
     * based on Globals.numericPadFontSize.
     */
    private void applyNumericPadTypography() {
        int[] numericKeyIds = {
                R.id.btn_numero0,
                R.id.btn_numero00,
                R.id.btn_numero,
                R.id.btn_numero1,
                R.id.btn_numero2,
                R.id.btn_numero3,
                R.id.btn_numero4,
                R.id.btn_numero5,
                R.id.btn_numero6,
                R.id.btn_numero7,
                R.id.btn_numero8,
                R.id.btn_numero9
        };
        ArrayList<TextView> labels = new ArrayList<TextView>();
        for (int keyId : numericKeyIds) {
            View keyView = findViewById(keyId);
            if (keyView instanceof TextView) {
                labels.add((TextView) keyView);
            }
        }
        Functions.applyUniformFontRules(labels, Globals.numericPadFontSize, Typeface.BOLD, 0.48f);
    }

    /**
     * Tablet redesign only: the utility buttons and the action labels each get one uniform text
     * size, so labels of different lengths match.
     */
    private void applyHorizontalUtilityTypography() {
        if (!useHorizontalTabletRedesign()) {
            return;
        }

        ArrayList<TextView> utilityLabels = new ArrayList<TextView>();
        addTextView(utilityLabels, horizontalExitButton);
        addTextView(utilityLabels, horizontalAdditivesButton);
        addTextView(utilityLabels, horizontalFxButton);
        Functions.applyUniformFontRules(utilityLabels, Globals.buttonsFontSize, 2);

        ArrayList<TextView> actionLabels = new ArrayList<TextView>();
        addTextView(actionLabels, findViewById(R.id.btn_borrar_ex));
        addTextView(actionLabels, findViewById(R.id.btn_subtotalEx));
        addTextView(actionLabels, findViewById(R.id.btn_totalEx));
        addActionLabel(actionLabels, horizontalTablePlaceholder);
        addActionLabel(actionLabels, topButtonTable);
        Functions.applyUniformFontRules(actionLabels, Globals.buttonsFontSize, 2);
    }

    private void addTextView(ArrayList<TextView> target, @Nullable View view) {
        if (view instanceof TextView) {
            target.add((TextView) view);
        }
    }

    /**
     * Action buttons hold their label as the second child, at index 1; buttons with fewer children
     * add nothing.
     */
    private void addActionLabel(ArrayList<TextView> target, @Nullable View actionView) {
        if (actionView instanceof ViewGroup) {
            ViewGroup actionLayout = (ViewGroup) actionView;
            if (actionLayout.getChildCount() >= 2) {
                addTextView(target, actionLayout.getChildAt(1));
            }
        }
    }

    /**
     * With the touch-relocated visor the table and arrow buttons are hidden and the function stack
     * fills the body. Otherwise a left padding reserves the function stack width: with a 640 px
     * body and 80 px rows, no expansion leaves 0, rows expanded leave 640 − 400 = 240, and both
     * expansions leave 640 − 160 = 480. With both expansions the body turns vertical with a row of
     * compact actions.
     */
    private void configureHorizontalFunctionBody(int keypadRowHeightPx) {
        if (horizontalFunctionBody == null || horizontalFunctionStack == null
                || lly_botonera_funciones_escape == null || keypadRowHeightPx <= 0) {
            return;
        }

        if (isTouchRelocatedVisor()) {
            if (topButtonTable != null) {
                topButtonTable.setVisibility(View.GONE);
            }
            if (horizontalTablePlaceholder != null) {
                horizontalTablePlaceholder.setVisibility(View.GONE);
            }
            if (horizontalCompactTable != null) {
                horizontalCompactTable.setVisibility(View.GONE);
            }
            if (horizontalArrowUp != null) {
                horizontalArrowUp.setVisibility(View.GONE);
            }
            if (horizontalArrowDown != null) {
                horizontalArrowDown.setVisibility(View.GONE);
            }

            horizontalFunctionBody.setPadding(0, 0, 0, 0);
            horizontalFunctionBody.setOrientation(LinearLayout.HORIZONTAL);
            lly_botonera_funciones_escape.setVisibility(View.GONE);
            if (horizontalCompactActions != null) {
                horizontalCompactActions.setVisibility(View.GONE);
            }
            horizontalFunctionStack.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1f
            ));
            return;
        }

        boolean stackVerticalColumns = horizontalRowsExpanded && horizontalColumnsExpanded;
        int padHeaderWidth = horizontalFunctionBody.getWidth();
        if (padHeaderWidth <= 0 && horizontalWorkspace != null) {
            padHeaderWidth = horizontalWorkspace.getWidth() / 2;
        }
        if (padHeaderWidth <= 0 && Functions.currentMonitorSize != null) {
            padHeaderWidth = Functions.currentMonitorSize.x / 2;
        }
        int padHeaderShare = padHeaderWidth;
        if (stackVerticalColumns) {
            padHeaderShare = keypadRowHeightPx * 2;
        } else if (horizontalRowsExpanded) {
            padHeaderShare = keypadRowHeightPx * 5;
        }
        padHeaderShare = Math.min(padHeaderWidth, padHeaderShare);
        int functionStackWidth = Math.max(0, padHeaderWidth - padHeaderShare);
        horizontalFunctionBody.setPadding(functionStackWidth, 0, 0, 0);

        if (stackVerticalColumns) {
            horizontalFunctionBody.setOrientation(LinearLayout.VERTICAL);
            lly_botonera_funciones_escape.setVisibility(View.GONE);
            if (horizontalCompactActions != null) {
                horizontalCompactActions.setVisibility(View.VISIBLE);
                horizontalCompactActions.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        keypadRowHeightPx,
                        0f
                ));
            }
            horizontalFunctionStack.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f
            ));
            return;
        }

        horizontalFunctionBody.setOrientation(LinearLayout.HORIZONTAL);
        lly_botonera_funciones_escape.setVisibility(View.VISIBLE);
        if (horizontalCompactActions != null) {
            horizontalCompactActions.setVisibility(View.GONE);
        }
        lly_botonera_funciones_escape.setOrientation(LinearLayout.VERTICAL);
        lly_botonera_funciones_escape.setLayoutParams(new LinearLayout.LayoutParams(
                keypadRowHeightPx,
                ViewGroup.LayoutParams.MATCH_PARENT,
                0f
        ));
        horizontalFunctionStack.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1f
        ));
        setHorizontalCompactActionVisibility(false);
        setHorizontalRegularActionLayout(buttonEscape);
        setHorizontalRegularActionLayout(horizontalTablePlaceholder);
        setHorizontalRegularActionLayout(horizontalArrowUp);
        setHorizontalRegularActionLayout(horizontalArrowDown);
    }

    /**
     * The arrows are hidden in compact mode and with the touch-relocated visor.
     */
    private void setHorizontalCompactActionVisibility(boolean compactMode) {
        if (horizontalArrowUp != null) {
            horizontalArrowUp.setVisibility(compactMode || isTouchRelocatedVisor() ? View.GONE : View.VISIBLE);
        }
        if (horizontalArrowDown != null) {
            horizontalArrowDown.setVisibility(compactMode || isTouchRelocatedVisor() ? View.GONE : View.VISIBLE);
        }
    }

    private void setHorizontalRegularActionLayout(@Nullable View view) {
        if (view != null) {
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f
            ));
        }
    }

    /**
     * Sets only the begin offset and unsets end and percent so that begin decides the guideline;
     * negative values become 0, and a view without ConstraintLayout params is left alone.
     */
    private void setGuidelineBegin(@Nullable View guideLine, int beginPx) {
        if (guideLine == null || !(guideLine.getLayoutParams() instanceof ConstraintLayout.LayoutParams)) {
            return;
        }
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) guideLine.getLayoutParams();
        params.guideBegin = Math.max(0, beginPx);
        params.guideEnd = ConstraintLayout.LayoutParams.UNSET;
        params.guidePercent = ConstraintLayout.LayoutParams.UNSET;
        guideLine.setLayoutParams(params);
    }

    /**
     * Fixed width with weight 0 so the width is not stretched; non-positive sizes are ignored and
     * other params are replaced by LinearLayout params.
     */
    private void setLinearLayoutFixedWidth(@Nullable View view, int widthPx) {
        if (view == null || widthPx <= 0) {
            return;
        }
        ViewGroup.LayoutParams existingParams = view.getLayoutParams();
        LinearLayout.LayoutParams params;
        if (existingParams instanceof LinearLayout.LayoutParams) {
            params = (LinearLayout.LayoutParams) existingParams;
        } else {
            params = new LinearLayout.LayoutParams(widthPx, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        params.width = widthPx;
        params.weight = 0f;
        view.setLayoutParams(params);
    }

    /**
     * Same as the width helper, for the height.
     */
    private void setLinearLayoutFixedHeight(@Nullable View view, int heightPx) {
        if (view == null || heightPx <= 0) {
            return;
        }
        ViewGroup.LayoutParams existingParams = view.getLayoutParams();
        LinearLayout.LayoutParams params;
        if (existingParams instanceof LinearLayout.LayoutParams) {
            params = (LinearLayout.LayoutParams) existingParams;
        } else {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx);
        }
        params.height = heightPx;
        params.weight = 0f;
        view.setLayoutParams(params);
    }

    /**
     * Height 0 with weight 1 takes the height left by the siblings.
     */
    private void setLinearLayoutFillRemainingHeight(@Nullable View view) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams existingParams = view.getLayoutParams();
        LinearLayout.LayoutParams params;
        if (existingParams instanceof LinearLayout.LayoutParams) {
            params = (LinearLayout.LayoutParams) existingParams;
        } else {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        }
        params.height = 0;
        params.weight = 1f;
        view.setLayoutParams(params);
    }

    private void setLinearLayoutMatchParentHeight(@Nullable View view) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
        }
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(params);
    }

    /**
     * Shows the initial family list of the items panel.
     */
    private void returnHorizontalArticleGridToStart() {
        if (Tpv.botoneraItems != null) {
            Tpv.botoneraItems.Montar_Lista_familias_inicial();
        }
    }

    /**
     * Fx runs the number typed on the visor as a function code: " 42 " runs "42". The visor number
     * is cleared before the call, and an empty entry does nothing.
     */
    private void executeHorizontalFunctionFromVisor() {
        if (Tpv.mi_visor == null) {
            return;
        }

        String rawCommand = Tpv.mi_visor.getVisorCurrentStringNumber1().trim();
        if (rawCommand.equals("")) {
            return;
        }

        Tpv.mi_visor.pulsado_numero("");
        Tpv.Funcion_Pulsada(rawCommand);
    }

    private boolean isTouchVisorAboveSaleLines() {
        return isTouchRelocatedVisor()
                && getResources().getBoolean(R.bool.ui_touch_visor_above_sale_lines);
    }

    private boolean hasTouchCalculatorToggle() {
        return isTouchVisorAboveSaleLines()
                && touchCalculatorToggle != null
                && horizontalRightControlsBody != null
                && getResources().getBoolean(R.bool.ui_touch_calculator_toggle);
    }

    /**
     * Detected from the layout itself: with the touch appearance in landscape, the visor's scroll
     * view sits directly inside the pad header.
     */
    private boolean isTouchRelocatedVisor() {
        return TouchSaleAppearance.enabled(this)
                && Globals.opt_montar_pantalla_horizontal
                && scrollViewVisor != null
                && horizontalPadHeader != null
                && scrollViewVisor.getParent() == horizontalPadHeader;
    }

    /**
     * Connected state comes from the cable indicator when it applies, otherwise from
     * Globals.isConnectedToWebCloud. It updates the portrait line first and then the logo border,
     * whose color follows cableIndicatorColor; with the touch-relocated visor the logo is
     * transparent instead.
     */
    private void updateHorizontalCableLogoIndicator() {
        boolean connected = CloudTableCableIndicator.isApplicable()
                ? CloudTableCableIndicator.isConnected()
                : Globals.isConnectedToWebCloud;
        updateVerticalCableIndicatorLine(connected);
        if (horizontalLogoButton == null) {
            return;
        }

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(getResources().getColor(R.color.ui_connection_panel));
        drawable.setCornerRadius(getResources().getDimension(R.dimen.ui_sale_logo_radius));
        drawable.setStroke(
                getResources().getDimensionPixelSize(R.dimen.ui_sale_logo_border_width),
                cableIndicatorColor(connected)
        );
        if (isTouchRelocatedVisor()) {
            horizontalLogoButton.setBackgroundColor(Color.TRANSPARENT);
        } else {
            horizontalLogoButton.setBackground(drawable);
        }
        horizontalLogoButton.setContentDescription(getString(
                connected ? R.string.tpv_horizontal_cable_connected : R.string.tpv_horizontal_cable_disconnected
        ));
    }

    /**
     * Only with the modern button style: recolors the keypad, restyles the action buttons and
     * arrows, the navigation buttons found anywhere under the content view, and optionally rounds
     * the navigation bars and restyles the bottom actions for the brand palette.
     */
    private void applyModernSellScreenStyleIfNeeded() {
        if (!Globals.useModernButtonStyle(this)) {
            return;
        }

        int keyDarkColor = getResources().getColor(R.color.autonopos_text);
        int modernPrimaryColor = getResources().getColor(R.color.autonopos_primary);
        int[] modernKeyIds = {
                R.id.btn_numero0,
                R.id.btn_numero1,
                R.id.btn_numero2,
                R.id.btn_numero3,
                R.id.btn_numero4,
                R.id.btn_numero5,
                R.id.btn_numero6,
                R.id.btn_numero7,
                R.id.btn_numero8,
                R.id.btn_numero9,
                R.id.btn_numero00,
                R.id.btn_numero
        };

        for (int id : modernKeyIds) {
            View key = findViewById(id);
            if (key != null) {
                key.setBackgroundResource(R.drawable.modern_boton_numero);
                if (key instanceof Button) {
                    ((Button) key).setTextColor(keyDarkColor);
                }
            }
        }

        styleModernActionButton(R.id.buttonDelete, R.drawable.modern_tpv_delete_action, modernPrimaryColor);
        styleModernActionButton(R.id.buttonShowNumericPad, R.drawable.modern_tpv_numeric_action, modernPrimaryColor);
        styleModernActionButton(R.id.buttonToggleFunctions, R.drawable.modern_tpv_functions_action, modernPrimaryColor);
        styleModernActionButton(R.id.buttonSubtotal, R.drawable.modern_tpv_subtotal_action, modernPrimaryColor);
        styleModernActionButton(R.id.buttontotal, R.drawable.modern_tpv_total_action, modernPrimaryColor);
        styleModernActionButton(R.id.buttonEscape, R.drawable.modern_escapa, modernPrimaryColor);
        styleModernActionButton(R.id.horizontalCompactEscape, R.drawable.modern_escapa, modernPrimaryColor);
        styleModernActionButton(R.id.topButtonTable, R.drawable.modern_abrir_mesa, modernPrimaryColor);
        styleModernActionButton(R.id.horizontalTablePlaceholder, R.drawable.modern_abrir_mesa, modernPrimaryColor);
        styleModernActionButton(R.id.horizontalCompactTable, R.drawable.modern_abrir_mesa, modernPrimaryColor);

        ImageView arrowUp = (ImageView) findViewById(R.id.horizontalArrowUp);
        if (arrowUp != null) {
            arrowUp.setImageResource(R.drawable.modern_arriba);
            arrowUp.setBackgroundResource(R.drawable.modern_tpv_bottom_action_button_bg);
            insetSellControlBackground(arrowUp);
        }
        ImageView arrowDown = (ImageView) findViewById(R.id.horizontalArrowDown);
        if (arrowDown != null) {
            arrowDown.setImageResource(R.drawable.modern_abajo);
            arrowDown.setBackgroundResource(R.drawable.modern_tpv_bottom_action_button_bg);
            insetSellControlBackground(arrowDown);
        }

        View root = findViewById(android.R.id.content);
        if (root instanceof ViewGroup) {
            applyModernNavButtonsRecursive((ViewGroup) root);
        }
        if (getResources().getBoolean(R.bool.tpvButtonGridAutonoposStyle)) {
            roundSellNavigationBar(findViewById(R.id.lly_botonera_articulos_titulo));
            roundSellNavigationBar(findViewById(R.id.linearLayoutBotoneraTitleButtons));
        }

        if (getResources().getBoolean(R.bool.uiUseBrandPalette)) {
            int brandText = getResources().getColor(R.color.ui_text);
            int[] bottomActions = {
                    R.id.horizontalExitButton,
                    R.id.horizontalAdditivesButton,
                    R.id.horizontalFxButton
            };
            for (int id : bottomActions) {
                View action = findViewById(id);
                if (action != null) {
                    action.setBackgroundResource(R.drawable.modern_tpv_bottom_action_button_bg);
                    insetSellControlBackground(action);
                    if (action instanceof TextView) {
                        ((TextView) action).setTextColor(brandText);
                    }
                }
            }
        }
    }

    /**
     * Clips the view to a rounded outline computed from its current size each time the outline is
     * asked for.
     */
    private void roundSellNavigationBar(@Nullable View view) {
        if (view == null) {
            return;
        }
        final float radius = getResources().getDimension(R.dimen.ui_sale_navigation_radius);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View currentView, Outline outline) {
                outline.setRoundRect(0, 0, currentView.getWidth(), currentView.getHeight(), radius);
            }
        });
        view.setClipToOutline(true);
    }

    /**
     * Restyles an action button and its children: images take the icon, buttons and plain views
     * take it as background, text takes the action color. With icon-only sizing the children get a
     * fixed icon size and centered one-line text. The total button uses the primary style when the
     * brand palette is on, and the palette tints icons unless icon-only sizing is on for a non-pay
     * button.
     */
    private void styleModernActionButton(int viewId, int drawableId, int iconColor) {
        View view = findViewById(viewId);
        if (!(view instanceof ViewGroup)) {
            return;
        }

        ViewGroup actionButton = (ViewGroup) view;
        boolean payAction = getResources().getBoolean(R.bool.uiUseBrandPalette) && viewId == R.id.buttontotal;
        boolean iconOnlyActions = getResources().getBoolean(R.bool.ui_sell_action_icons_theme_size);
        int actionTextColor = getResources().getBoolean(R.bool.uiUseBrandPalette)
                ? getResources().getColor(payAction ? R.color.ui_on_primary : R.color.ui_text)
                : iconColor;
        actionButton.setBackgroundResource(payAction
                ? R.drawable.ui_primary_button
                : R.drawable.modern_tpv_bottom_action_button_bg);
        if (getResources().getBoolean(R.bool.uiUseBrandPalette)) {
            actionButton.setElevation(getResources().getDisplayMetrics().density);
        }
        for (int index = 0; index < actionButton.getChildCount(); index++) {
            View child = actionButton.getChildAt(index);
            boolean iconChild = child instanceof ImageView;
            if (iconChild) {
                ((ImageView) child).setImageResource(drawableId);
                child.setBackgroundColor(Color.TRANSPARENT);
            } else if (child instanceof Button) {
                child.setBackgroundResource(drawableId);
            } else if (child instanceof TextView) {
                ((TextView) child).setTextColor(actionTextColor);
            } else if (!(child instanceof ViewGroup)) {
                child.setBackgroundResource(drawableId);
            }

            if (iconOnlyActions) {
                if (actionButton instanceof LinearLayout
                        && child.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                    params.weight = 0f;
                    params.height = child instanceof TextView && !(child instanceof Button)
                            ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : getResources().getDimensionPixelSize(R.dimen.ui_sell_action_icon_size);
                    child.setLayoutParams(params);
                    ((LinearLayout) actionButton).setGravity(Gravity.CENTER);
                }

                int actionIconSize = getResources().getDimensionPixelSize(R.dimen.ui_sell_action_icon_size);
                if (iconChild) {
                    ImageView imageView = (ImageView) child;
                    imageView.setImageDrawable(new FixedSizeIconDrawable(
                            getResources().getDrawable(drawableId).mutate(), actionIconSize));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                } else if (child instanceof Button
                        || (!(child instanceof TextView) && !(child instanceof ViewGroup))) {
                    child.setBackground(new FixedSizeIconDrawable(
                            getResources().getDrawable(drawableId).mutate(), actionIconSize));
                } else if (child instanceof TextView) {
                    TextView textView = (TextView) child;
                    textView.setTextSize(
                            android.util.TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.ui_sell_action_text_size)
                    );
                    textView.setMaxLines(1);
                    textView.setIncludeFontPadding(false);
                    textView.setGravity(Gravity.CENTER);
                }
            }

            if (getResources().getBoolean(R.bool.uiUseBrandPalette) && (!iconOnlyActions || payAction)) {
                if (iconChild) {
                    ((ImageView) child).setColorFilter(actionTextColor);
                } else if (!(child instanceof TextView) || child instanceof Button) {
                    Drawable background = child.getBackground();
                    if (background != null) {
                        background.mutate().setTint(actionTextColor);
                    }
                }
            }
        }
        insetSellControlBackground(actionButton);
    }

	/**
	 * Wraps the current background in an equal inset on all four sides; with a 0 inset or no
	 * background nothing changes.
	 */
	private void insetSellControlBackground(View view) {
		int inset = getResources().getDimensionPixelSize(R.dimen.ui_sale_control_inset);
		if (inset == 0 || view == null || view.getBackground() == null) {
			return;
		}
		InsetDrawable background = new InsetDrawable(view.getBackground(), inset, inset, inset, inset);
		view.setBackground(background);
	}

	/**
	 * Walks the whole view tree and gives the start, previous, next and back buttons the modern
	 * navigation background.
	 */
	private void applyModernNavButtonsRecursive(ViewGroup root) {
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			int id = child.getId();
			if (id == R.id.buttonStart || id == R.id.buttonPrevious || id == R.id.buttonNext || id == R.id.buttonBack) {
				child.setBackgroundResource(R.drawable.modern_nav_button_bg);
				if (getResources().getBoolean(R.bool.uiUseBrandPalette) && child instanceof TextView) {
					((TextView) child).setTextColor(getResources().getColor(R.color.ui_text));
				}
			}
			if (child instanceof ViewGroup) {
				applyModernNavButtonsRecursive((ViewGroup) child);
			}
		}
	}

	/**
	 * The flash color wins over the connection state, so it shows on the on phases whatever the
	 * connection.
	 */
	private int cableIndicatorColor(boolean connected) {
		if (cableIndicatorFlashOn) {
			return getResources().getColor(R.color.ui_connection_flash);
		}
		if (connected) {
			return getResources().getColor(R.color.ui_connection_active);
		}
		return getResources().getColor(R.color.ui_connection_inactive);
	}

	/**
	 * Pending runs are removed before the first run, so a new flash restarts the countdown instead
	 * of running two loops.
	 */
	private void startCableIndicatorFlash() {
		cableIndicatorFlashesLeft = 4;
		cableIndicatorFlashHandler.removeCallbacks(cableIndicatorFlashRunnable);
		cableIndicatorFlashRunnable.run();
	}

	/**
	 * Portrait only: a 3 dp border on the visor back button shows the connection color.
	 */
	private void updateVerticalCableIndicatorLine(boolean connected) {
		if (Globals.opt_montar_pantalla_horizontal || topButtonVisorBack == null) {
			return;
		}
		GradientDrawable line = new GradientDrawable();
		line.setShape(GradientDrawable.RECTANGLE);
		line.setColor(Color.TRANSPARENT);
		line.setStroke(dp(3), cableIndicatorColor(connected));
		line.setCornerRadius(getResources().getDimension(R.dimen.ui_radius_6dp));
		topButtonVisorBack.setForeground(line);
		topButtonVisorBack.setContentDescription(getString(connected ? R.string.tpv_horizontal_cable_connected : R.string.tpv_horizontal_cable_disconnected));
	}

	/**
	 * Sizes the top area to 5 cells, gives the rest to the article, keypad and totals panels, then
	 * arranges the action and totals columns.
	 */
	private void applyHorizontalTabletRedesignLayout() {
		if (!useHorizontalTabletRedesign()) {
			return;
		}
		int bottomHeight = compactHorizontalTopArea();
		fillHorizontalBottomArea(bottomHeight);
		arrangeHorizontalActionColumn(lly_botonera_funciones_escape);
		arrangeHorizontalTotalsColumn(lly_Funciones_total);
	}

	/**
	 * Top height is 5 cell heights; with 80 px cells and an 800 px container, top and bottom get
	 * 400 each. When the container is no taller than the top area, the bottom falls back to weight
	 * 1. Returns the bottom height, 0 when it could not be computed.
	 */
	private int compactHorizontalTopArea() {
		if (linearLayoutTPVContainer == null || Functions.currentMonitorCellSize == null || linearLayoutTPVContainer.getChildCount() < 2) {
			return 0;
		}
		View top = linearLayoutTPVContainer.getChildAt(0);
		View bottom = linearLayoutTPVContainer.getChildAt(1);
		int topHeight = Functions.currentMonitorCellSize.y * 5;
		int currentHeight = linearLayoutTPVContainer.getHeight();
		if (currentHeight <= 0 && Functions.currentMonitorSize != null) {
			currentHeight = Functions.currentMonitorSize.y;
		}
		int bottomHeight = currentHeight > topHeight ? currentHeight - topHeight : 0;
		LinearLayout.LayoutParams topParams = top.getLayoutParams() instanceof LinearLayout.LayoutParams
				? (LinearLayout.LayoutParams) top.getLayoutParams()
				: new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, topHeight);
		topParams.height = topHeight;
		topParams.weight = 0;
		top.setLayoutParams(topParams);
		LinearLayout.LayoutParams bottomParams = bottom.getLayoutParams() instanceof LinearLayout.LayoutParams
				? (LinearLayout.LayoutParams) bottom.getLayoutParams()
				: new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1);
		if (bottomHeight > 0) {
			bottomParams.height = bottomHeight;
			bottomParams.weight = 0;
		} else {
			bottomParams.height = 0;
			bottomParams.weight = 1;
		}
		bottom.setLayoutParams(bottomParams);
		linearLayoutTPVContainer.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		return bottomHeight;
	}

	/*
	 * Aplica la altura restante del area inferior a los paneles de articulos,
	 * teclado numerico y totales.
	 */
	private void fillHorizontalBottomArea(int height) {
		if (height <= 0) {
			return;
		}
		setHorizontalBottomChildHeight(lly_botonera_articulos, height);
		setHorizontalBottomChildHeight(lly_pad_numerico, height);
		setHorizontalBottomChildHeight(lly_Funciones_total, height);
	}

	/**
	 * Sets a fixed height with weight 0 so the panel does not share leftover space.
	 */
	private void setHorizontalBottomChildHeight(View child, int height) {
		if (child == null || height <= 0) {
			return;
		}
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
		}
		params.height = height;
		if (params instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams) params).weight = 0;
		}
		child.setLayoutParams(params);
	}

	/*
	 * Los botones visibles de la columna de acciones quedan cuadrados y el espacio
	 * sobrante se reparte como margen inferior entre ellos.
	 */
	private void arrangeHorizontalActionColumn(LinearLayout column) {
		if (column == null) {
			return;
		}
		int visibleChildCount = 0;
		for (int i = 0; i < column.getChildCount(); i++) {
			View child = column.getChildAt(i);
			if (child.getVisibility() == View.INVISIBLE) {
				child.setVisibility(View.GONE);
			}
			if (child.getVisibility() == View.VISIBLE) {
				visibleChildCount++;
			}
		}
		if (visibleChildCount == 0) {
			return;
		}
		int width = resolveDimensionFromView(column, true);
		int height = resolveDimensionFromView(column, false);
		if (width <= 0 && Functions.currentMonitorCellSize != null) {
			width = Functions.currentMonitorCellSize.x;
		}
		if (height <= 0 && Functions.currentMonitorCellSize != null) {
			height = Functions.currentMonitorCellSize.y * 5;
		}
		if (width <= 0 || height <= 0) {
			return;
		}
		int buttonSize = Math.max(1, Math.min(width, height / visibleChildCount));
		int usedHeight = buttonSize * visibleChildCount;
		int extraSpace = Math.max(0, height - usedHeight);
		int gapCount = Math.max(0, visibleChildCount - 1);
		int baseGap = gapCount > 0 ? extraSpace / gapCount : 0;
		int gapRemainder = gapCount > 0 ? extraSpace % gapCount : 0;
		column.setGravity(Gravity.NO_GRAVITY);
		column.setPadding(0, 0, 0, 0);
		int visibleIndex = 0;
		for (int i = 0; i < column.getChildCount(); i++) {
			View child = column.getChildAt(i);
			if (child.getVisibility() != View.VISIBLE) {
				continue;
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSize, buttonSize);
			params.weight = 0;
			params.gravity = Gravity.CENTER_HORIZONTAL;
			if (visibleIndex < gapCount) {
				params.bottomMargin = baseGap + (visibleIndex < gapRemainder ? 1 : 0);
			}
			child.setMinimumHeight(0);
			child.setLayoutParams(params);
			arrangeHorizontalActionButtonContent(child, buttonSize, buttonSize, false);
			visibleIndex++;
		}
	}

	/*
	 * Reparte la altura de la columna de totales entre sus botones visibles. El
	 * boton TOTAL (o, si no esta visible, el ultimo boton visible) recibe la altura
	 * sobrante. Con la apariencia tactil horizontal, TOTAL ocupa la altura que
	 * dejan dos cuartos de la columna y el resto un cuarto cada uno.
	 */
	private void arrangeHorizontalTotalsColumn(LinearLayout column) {
		if (column == null) {
			return;
		}
		if (buttonTotal != null && buttonTotal.getParent() == column) {
			buttonTotal.setVisibility(View.VISIBLE);
		}
		int visibleChildCount = 0;
		for (int i = 0; i < column.getChildCount(); i++) {
			View child = column.getChildAt(i);
			if (child.getVisibility() == View.INVISIBLE) {
				child.setVisibility(View.GONE);
			}
			if (child.getVisibility() == View.VISIBLE) {
				visibleChildCount++;
			}
		}
		if (visibleChildCount == 0) {
			return;
		}
		View totalButton = null;
		if (buttonTotal != null && buttonTotal.getParent() == column && buttonTotal.getVisibility() == View.VISIBLE) {
			totalButton = buttonTotal;
		} else {
			for (int i = column.getChildCount() - 1; i >= 0; i--) {
				if (column.getChildAt(i).getVisibility() == View.VISIBLE) {
					totalButton = column.getChildAt(i);
					break;
				}
			}
		}
		int width = column.getWidth();
		int height = column.getHeight();
		if (width <= 0) {
			width = resolveDimensionFromView(column, true);
		}
		if (height <= 0) {
			height = resolveDimensionFromView(column, false);
		}
		if (width <= 0 && Functions.currentMonitorCellSize != null) {
			width = Functions.currentMonitorCellSize.x;
		}
		if (height <= 0) {
			return;
		}
		boolean useTouchStack = TouchSaleAppearance.enabled(this)
				&& Globals.opt_montar_pantalla_horizontal
				&& findViewById(R.id.touchHorizontalConSin) != null;
		if (useTouchStack) {
			int baseHeight = Math.max(1, height / 4);
			for (int i = 0; i < column.getChildCount(); i++) {
				View child = column.getChildAt(i);
				if (child.getVisibility() != View.VISIBLE) continue;
				int buttonHeight = child == buttonTotal ? height - baseHeight * 2 : baseHeight;
				child.setMinimumHeight(0);
				child.setLayoutParams(new LinearLayout.LayoutParams(width, buttonHeight));
			}
			TextView totalLabel = (TextView) findViewById(R.id.btn_totalEx);
			if (totalLabel != null) {
				totalLabel.setText(R.string.touch_horizontal_total);
				totalLabel.setMaxLines(2);
			}
			return;
		}
		int baseHeight = Math.max(1, height / visibleChildCount);
		int usedHeight = baseHeight * visibleChildCount;
		int extraHeight = Math.max(0, height - usedHeight);
		column.setGravity(Gravity.NO_GRAVITY);
		column.setPadding(0, 0, 0, 0);
		for (int i = 0; i < column.getChildCount(); i++) {
			View child = column.getChildAt(i);
			if (child.getVisibility() != View.VISIBLE) {
				continue;
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, baseHeight);
			params.weight = 0;
			params.gravity = Gravity.CENTER_HORIZONTAL;
			if (child == totalButton) {
				params.height += extraHeight;
			}
			child.setMinimumHeight(0);
			child.setLayoutParams(params);
			arrangeHorizontalActionButtonContent(child, width, params.height, true);
		}
	}

	/**
	 * Ajusta el primer hijo (imagen) y el segundo (etiqueta) de un boton horizontal.
	 * Con etiqueta visible, la etiqueta ocupa un tercio de la altura salvo que
	 * allowFullHeight permita que la imagen use casi toda la altura; sin etiqueta,
	 * la imagen ocupa todo el boton.
	 */
	private void arrangeHorizontalActionButtonContent(View button, int width, int height, boolean allowFullHeight) {
		if (!(button instanceof LinearLayout) || width <= 0 || height <= 0) {
			return;
		}
		LinearLayout content = (LinearLayout) button;
		if (content.getChildCount() == 0) {
			return;
		}
		android.view.View image = content.getChildAt(0);
		android.view.View label = content.getChildCount() > 1 ? content.getChildAt(1) : null;
		boolean hasLabel = label != null && label.getVisibility() != android.view.View.GONE;
		int imageSize;
		int labelHeight;
		if (!hasLabel || allowFullHeight) {
			imageSize = hasLabel ? Math.min(width, Math.max(1, height - 1)) : Math.min(width, height);
			labelHeight = hasLabel ? Math.max(1, height - imageSize) : 0;
		} else {
			labelHeight = Math.max(1, height / 3);
			imageSize = Math.max(1, Math.min(width, height - labelHeight));
		}
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageSize, imageSize);
		imageParams.weight = 0;
		imageParams.gravity = Gravity.CENTER_HORIZONTAL;
		image.setLayoutParams(imageParams);
		if (hasLabel) {
			LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					labelHeight);
			labelParams.weight = 0;
			label.setLayoutParams(labelParams);
		}
	}

	/**
	 * Declared positive sizes win over measured ones; MATCH_PARENT and WRAP_CONTENT are negative
	 * constants, so those fall through to the measured size, and 0 means neither is known.
	 */
	private int resolveDimensionFromView(View view, boolean horizontal) {
		if (view == null) {
			return 0;
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			int declared = horizontal ? params.width : params.height;
			if (declared > 0) {
				return declared;
			}
		}
		int measured = horizontal ? view.getWidth() : view.getHeight();
		if (measured > 0) {
			return measured;
		}
		return 0;
	}

	/**
	 * Landscape: the visor scroll view, both quick action containers, the back button and the
	 * dynamic actions take the visor height, or one cell height when the visor has none yet.
	 */
	private void resizeHorizontalVisorQuickActionsToVisorHeight() {
		if (!Globals.opt_montar_pantalla_horizontal) {
			return;
		}
		int targetHeight = resolveDimensionFromView(lly_visor, false);
		if (targetHeight <= 0 && Functions.currentMonitorCellSize != null) {
			targetHeight = Functions.currentMonitorCellSize.y;
		}
		if (targetHeight <= 0) {
			return;
		}
		setViewHeight(scrollViewVisor, targetHeight);
		setViewHeight(Tpv.visorQuickActionsContainer, targetHeight);
		setViewHeight(Tpv.visorQuickDynamicActionsContainer, targetHeight);
		setViewSize(topButtonVisorBack, targetHeight, targetHeight);
		resizeVisorQuickDynamicActions(targetHeight);
		Tpv.resizeConfiguredVisorQuickActions();
	}

	/**
	 * Each dynamic quick action becomes a square of the given size.
	 */
	private void resizeVisorQuickDynamicActions(int size) {
		if (Tpv.visorQuickDynamicActionsContainer == null) {
			return;
		}
		for (int i = 0; i < Tpv.visorQuickDynamicActionsContainer.getChildCount(); i++) {
			View action = Tpv.visorQuickDynamicActionsContainer.getChildAt(i);
			setViewSize(action, size, size);
		}
	}

	/**
	 * Draws the indicator at once, then starts the 3000 ms loop only if it is not already running.
	 */
	private void startTableSyncEscapeIndicator() {
		if (buttonEscape == null) {
			return;
		}
		updateEscapeTableSyncIndicator();
		if (!tableSyncEscapeIndicatorRunning) {
			tableSyncEscapeIndicatorRunning = true;
			tableSyncEscapeIndicatorHandler.postDelayed(tableSyncEscapeIndicatorRunnable, TABLE_SYNC_ESCAPE_INDICATOR_REFRESH_MS);
		}
	}

	private void stopTableSyncEscapeIndicator() {
		tableSyncEscapeIndicatorRunning = false;
		tableSyncEscapeIndicatorHandler.removeCallbacks(tableSyncEscapeIndicatorRunnable);
	}

	/**
	 * Refreshes the connection border too. A transparent status color removes the foreground; any
	 * other color draws a 4 dp border on the escape button, and a non-empty status text goes into
	 * its content description.
	 */
	private void updateEscapeTableSyncIndicator() {
		if (buttonEscape == null) {
			return;
		}
		int color = TableLocalSyncManager.getEscapeIndicatorColor(this);
		String status = TableLocalSyncManager.getEscapeIndicatorStatus(this);
		updateHorizontalCableLogoIndicator();
		buttonEscape.setContentDescription(status.equals("")? getString(R.string.btn_escapa) : getString(R.string.escape_status_description, status));
		buttonEscape.setForeground(color == Color.TRANSPARENT ? null : buildEscapeIndicatorDrawable(color));
	}

	private GradientDrawable buildEscapeIndicatorDrawable(int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(Color.TRANSPARENT);
		drawable.setStroke(dp(4), color);
		drawable.setCornerRadius(getResources().getDimension(R.dimen.ui_radius_5dp));
		return drawable;
	}

	/**
	 * Converts dp to pixels: with density 2.0, 4 dp is 8 px.
	 */
	private int dp(int value) {
		float density = getResources().getDisplayMetrics().density;
		return Math.round(value * density);
	}

	/**
	 * Non-positive heights are ignored; weight 0 keeps a LinearLayout from stretching the height
	 * that was set.
	 */
	private void setViewHeight(View view, int height) {
		if (view == null || height <= 0) {
			return;
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
		} else {
			params.height = height;
			if (params instanceof LinearLayout.LayoutParams) {
				((LinearLayout.LayoutParams) params).weight = 0;
			}
		}
		view.setLayoutParams(params);
	}

	/**
	 * Same as setViewHeight, for both width and height.
	 */
	private void setViewSize(View view, int width, int height) {
		if (view == null || width <= 0 || height <= 0) {
			return;
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(width, height);
		} else {
			params.width = width;
			params.height = height;
			if (params instanceof LinearLayout.LayoutParams) {
				((LinearLayout.LayoutParams) params).weight = 0;
			}
		}
		view.setLayoutParams(params);
	}

	// Cambio de configuracion //
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reapplies the locale, requests the configured orientation again, since this activity
		// handles the change itself, and resizes for the new size.
		super.onConfigurationChanged(newConfig);
		AppLocaleManager.apply(this);
		if (ver_log)
			AppLog.d(TAG, "Cambio de configuracion ");
		/* Se pone horizontal si optMontarPantallaHorizontal */
		if (Globals.opt_montar_pantalla_horizontal == true)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		resizeMainScreen();
	}

	/**
	 * Metodo publico para cambiar el aspecto y la funcionalidad de los botones
	 * superiores
	 * 
	 */
	public void toggleFunctions() {
		// With the visor visible it is shown with true and then left blocked; otherwise it is
		// unblocked and shown with false. The flag is cleared before each call.
		if (Tpv.mi_visor.isVisible()) {
			Globals.visorFunctionBlocked = false;
			Tpv.pulsado_visor(true);
			Globals.visorFunctionBlocked = true;
		} else {
			Globals.visorFunctionBlocked = false;
			Tpv.pulsado_visor(false);
		}
	}


    /**
     * Legacy branch for landscape, or when the items panel is missing or hidden: a large grid
     * collapses back to the initial work panel; otherwise the visual tables close (except in the
     * large tables mode) and the large grid opens when items or functions are visible. In portrait
     * with items visible, the large-grid flag follows the items panel's maximized state.
     */
    public void toggleSellGridView() {
        Tpv.logSelectionFlowState("MainSellScreen.toggleSellGridView:enter");
        if (Globals.opt_montar_pantalla_horizontal || Tpv.botoneraItems == null || !Tpv.botoneraItems.isBotoneraVisible()) {
            if(Globals.ver_grid_articulos_venta_grande){
                AppLog.d("TPV_SELECTION_FLOW", "MainSellScreen.toggleSellGridView legacyBranch collapseGlobalLarge");
                Globals.ver_grid_articulos_venta_grande = false;
                Tpv.botonera_Mostrar_Botonera_Inicial_de_Trabajo();
                resizeMainScreen();
            }else{
                AppLog.d("TPV_SELECTION_FLOW", "MainSellScreen.toggleSellGridView legacyBranch expandOrCloseTables");
                if(Tpv.botoneraVisualMesas.isBotonera_visible()){
                    AppLog.d(TAG, "Click:btn_ver_grid_ventas->viendo mesas apago");
                    if(!Tpv.useLargeVisualTablesMode()) {
                        Tpv.botonera_Mostrar_Botonera_Visual_Mesas();
                    }
                }

                if(Tpv.botoneraItems.isBotoneraVisible() || Tpv.botoneraFunctions.isBotonera_visible()) {
                    Globals.ver_grid_articulos_venta_grande = true;
                    Tpv.botonera_Mostrar_Botonera_Grid_Venta_grande(Globals.ver_grid_articulos_venta_grande);
                    resizeMainScreen();
                }
            }
            Tpv.logSelectionFlowState("MainSellScreen.toggleSellGridView:exit legacy");
            return;
        }
        // The large-grid flag follows the current maximized state of the item buttons
        boolean verGridVentaGrande = Tpv.botoneraItems.isBotoneraMaximized();
        AppLog.d("TPV_SELECTION_FLOW", "MainSellScreen.toggleSellGridView verticalBranch verGridVentaGrande=" + verGridVentaGrande
                + " currentItemsMaximized=" + Tpv.botoneraItems.isBotoneraMaximized()
                + " currentGlobalLarge=" + Globals.ver_grid_articulos_venta_grande);
        Globals.ver_grid_articulos_venta_grande = verGridVentaGrande;
        Tpv.botonera_Mostrar_Botonera_Grid_Venta_grande(verGridVentaGrande);
        resizeMainScreen();
        Tpv.logSelectionFlowState("MainSellScreen.toggleSellGridView:exit verticalBranch");
   }

    @Override
    public void pulsadoArticulo(String value) {

    }

    @Override
    public void pulsadoNumero(String value) {
        Tpv.pulsado_numero(value);
    }
    @Override
    public void pulsadoToggle(boolean selectedColumn) {
        if (useHorizontalTabletRedesign()) {
            returnHorizontalArticleGridToStart();
            horizontalRowsExpanded = !horizontalRowsExpanded;
            applyHorizontalWindowsLayout(true);
            resizeMainScreen();
            return;
        }
        toggleSellGridView();
    }
    @Override
    public void needResize() {
        resizeMainScreen();
    }
    @Override
    public void paymentFunctionsChanged(boolean paymentFlow) {
        if (touchFamilyShortcuts != null) {
            touchFamilyShortcuts.setPaymentMode(paymentFlow);
        }
    }

    @Override
    public void pulsadoAditivo(String value) {
        Tpv.Nuevo_Aditivo_Pulsado();
    }

    /**
     * Writes each key and value, and nested bundles recursively with two more spaces of indent per
     * level; a null bundle writes "(sin datos)".
     */
    private void dumpBundle(Bundle bundle, StringBuilder out, String prefix) {
        if (bundle == null) {
            out.append(prefix).append("(sin datos)\n");
            return;
        }

        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);

            if (value instanceof Bundle) {
                out.append(prefix).append(key).append(" = Bundle\n");
                dumpBundle((Bundle) value, out, prefix + "  ");
            } else {
                out.append(prefix).append(key).append(" = ")
                        .append(String.valueOf(value)).append("\n");
            }
        }
    }
    /**
     * Key lookup: the name from PAYMENT_KEYS when the index is inside the array, otherwise KEY_
     * plus the index; keys ["A","B"] with index 2 give "KEY_2". A Bundle extra is tried first,
     * then a Parcelable that is a Bundle, else null.
     */
    private Bundle getPaymentBundle(Intent intent, int paymentIndex) {
        String key;

        String[] paymentKeys = intent.getStringArrayExtra("com.dojo.extra.PAYMENT_KEYS");

        if (paymentKeys != null && paymentIndex < paymentKeys.length) {
            key = paymentKeys[paymentIndex];
        } else {
            key = "KEY_" + paymentIndex;
        }

        Bundle paymentBundle = intent.getBundleExtra(key);
        if (paymentBundle != null) {
            return paymentBundle;
        }

        Parcelable parcel = intent.getParcelableExtra(key);
        if (parcel instanceof Bundle) {
            return (Bundle) parcel;
        }

        return null;
    }

    @Override
    public void processFinish(String operation, Boolean status, String output) {
        if("set_customer".equals(operation)) {
            boolean saveFailed = status == null || !status.booleanValue();
            String saveMessage = "No se pudo guardar el cliente. Revisa los datos y la conexión antes de repetir.";
            try {
                JSONObject jsonOutput = new JSONObject(output);
                if("ko".equalsIgnoreCase(jsonOutput.optString("status"))) {
                    saveFailed = true;
                    saveMessage = jsonOutput.optString("message", saveMessage);
                }
            } catch (Exception e) {
                // La respuesta puede no ser JSON; en ese caso mantenemos decisión por status.
            }
            if(saveFailed) {
                DialogFunctions.InfoDialog(Globals.screeCustomerIsLoad && Globals.screeCustomerActivity != null
                        ? Globals.screeCustomerActivity : this, "Guardar cliente", saveMessage);
                return;
            }
        }

        if(status) {
            AppLog.d(TAG,"processFinish:OK:"+operation);
            // Without a cloud connection only geturl answers are handled: the data field is base64
            // text, decoded and processed as a JSON result; empty data is only logged.
            if (!Globals.versionCloudConnected) {
                AppLog.d(TAG, "REcibido processFinish= : " + String.valueOf(output.length()));
                AppLog.d(TAG, "REcibido processFinish= : " + output);
                try {
                    JSONObject json = new JSONObject(output);
                    if (json.getString("async").equals("geturl")) {
                        if (json.getString("data").toString().equals("")) {
                            AppLog.d(TAG, "REcibido processFinish Sin datos!= : ");
                        } else {
                            String data_json = EncodeFunctions.decodificar_base64(json.getString("data").toString());
                            TPVProcess.processJsonResult(Tpv.activity, Tpv.delegate, data_json);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            //AcA VA TODO LO DE LA VERSION orianlCloud
            if (Globals.versionCloudConnected) {
                AppLog.d(TAG, "Recibido output= : " + output);

                switch (operation) {
                    case "ventacuenta":
                        Globals.send_back_temporal = true;
                        try {
                            JSONObject objRespuesta = new JSONObject(output);
                            // Server printing is skipped when the last sent JSON carries
                            // improuter_skip_server_print, so the proforma printed by the router
                            // is not printed twice.
                            boolean skipServerPrint = Globals.lastJsonSendError != null
                                    && Globals.lastJsonSendError.optBoolean("improuter_skip_server_print", false);
                            if (objRespuesta.has("imprimir") && !skipServerPrint) {
                                Tpv.sendAsyncDataToDefaultPrinter(
                                        EncodeFunctions.decodificar_base64(objRespuesta.getString("imprimir").toString()),
                                        "", false);
                            } else if (skipServerPrint) {
                                AppLog.d(TAG, "ventacuenta print skipped: proforma already printed locally by ImpRouter");
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        break;
                    case "print_saved_last_document":
                        Globals.send_back_temporal = true;
                        try {
                            // The document to print is the one in Globals.lastJsonSendError; its
                            // uniqueID is passed to the printer call with the ticket text.
                            String uniqueID = Globals.lastJsonSendError.getString("uniqueID");
                            String ticketData = GlobalProcess.getSimpleTicketToPrint(uniqueID, Globals.lastJsonSendError);
                            AppLog.d(TAG, "PRINT_FLOW:processFinish print_saved_last_document uniqueID=" + uniqueID
                                    + " len=" + ticketData.length()
                                    + " how=" + Globals.preferencesHowToPrint
                                    + " where=" + Globals.preferencesWhereToPrint);
                            Tpv.sendAsyncDataToDefaultPrinter(ticketData, uniqueID, false);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        break;

                    case "getVeriFactuDocumentExist":
                        GlobalProcess.processConfirmAnulateExistingDocument(Tpv.activity, Tpv.delegate,output);
                        break;
                    case "cancelVeriFactuDocument":
                        AppLog.d(TAG,"cancelVeriFactuDocument ??: ");
                        GlobalProcess.logAnnulationDebugLong("CANCEL_RESPONSE_RAW", output);
                         try {
                            JSONObject objRespuesta = new JSONObject(output);
                            GlobalProcess.logAnnulationDebug("CANCEL_RESPONSE_SUMMARY", "has_funcion="+objRespuesta.has("funcion")+" funcion="+objRespuesta.optString("funcion", "")+" has_imprimir="+objRespuesta.has("imprimir")+" uniqueID="+objRespuesta.optString("uniqueID", ""));
                            // A "funcion" of "imprimir" prints the decoded document and prepares a
                            // new sale; another value shows the annulation error; an answer
                            // without "funcion" is only logged.
                            if (objRespuesta.has("funcion")) {
                                if (objRespuesta.getString("funcion").equals("imprimir")) {
                                    String pos_uniqueId ="";
                                    if(objRespuesta.has("uniqueID")) {
                                        pos_uniqueId = objRespuesta.getString("uniqueID");
                                    }
                                    Tpv.sendAsyncDataToDefaultPrinter(EncodeFunctions.decodificar_base64(objRespuesta.getString("imprimir").toString()),pos_uniqueId, false);
                                    Tpv.prepareNewSaleAfterCloudAnnulation("cancelVeriFactuDocument_print_sent");
                                } else {
                                    DialogFunctions.InfoDialog(Tpv.activity, Tpv.activity.getResources().getString(R.string.error_anulando_documento_title), Tpv.activity.getResources().getString(R.string.error_anulando_documento_internal_error));
                                    AppLog.d(TAG, "getVeriFactuDocumentExist NO EXISTE: ");
                                }
                            }
                        } catch (JSONException e) {
                           throw new RuntimeException(e);
                        }
                        break;

                    case "venta":{Globals.send_back_temporal = true;
                            // The table is closed after the sale before the response is printed.
                            TableLocalSyncManager.closeTableAfterSale(this, Globals.lastJsonSendError, true);
                            GlobalProcess.processJsonSellResponseToPrint(output);
                        }
                        break;
                    case "ventadatos":
                        // Cloud v5 table answers are handled by TableLocalSyncManager and skipped
                        // here.
                        if (TableLocalSyncManager.isCloudV5TableResponse(output)) {
                            AppLog.d(TAG, "ventadatos cloud v5 response already handled by TableLocalSyncManager");
                            break;
                        }
                        TPVProcess.processJsonResult(Tpv.activity, Tpv.delegate, output);
                        break;
                    case "mesa":
                        TPVProcess.processJsonResult(Tpv.activity, Tpv.delegate, output);
                        break;

                    case "get_customers":
                        try {
                            Globals.Json_Data_Respuesta =new JSONObject(output);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        try {
                            Tpv.processCustomersJson(Globals.Json_Data_Respuesta.getJSONArray("customers"));
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        break;

                    case "set_customer":
                        try {
                            Globals.Json_Data_Respuesta =new JSONObject(output);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        try {
                            // When the customer exists, a notice appears only if the customer
                            // screen is loaded; otherwise the returned customer list is processed.
                            if(Globals.Json_Data_Respuesta.getBoolean("exist")){
                                if(Globals.screeCustomerIsLoad) {
                                    DialogFunctions.InfoDialog(Globals.screeCustomerActivity,getString(R.string.customer_exists_title),getString(R.string.customer_edit_existing_message));
                                }
                            } else {
                                Tpv.processCustomersJson(Globals.Json_Data_Respuesta.getJSONArray("customers"));
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        break;

                    case "cloud_budget_load":
                        Tpv.processCloudBudgetLoadResponse(output);
                        break;

                    // The two save operations share one handler; the boolean marks the variant
                    // that closes after saving.
                    case "cloud_budget_save":
                        Tpv.processCloudBudgetSaveResponse(output, false);
                        break;

                    case "cloud_budget_save_close":
                        Tpv.processCloudBudgetSaveResponse(output, true);
                        break;

                    // The list handler's two flags mark the delete and convert variants; open and
                    // all lists pass false for both.
                    case "cloud_budget_list_open":
                    case "cloud_budget_list_all":
                        Tpv.processCloudBudgetListResponse(output, false, false);
                        break;

                    case "cloud_budget_list_delete":
                        Tpv.processCloudBudgetListResponse(output, true, false);
                        break;

                    case "cloud_budget_list_convert":
                        Tpv.processCloudBudgetListResponse(output, false, true);
                        break;

                    case "cloud_document_load":
                        Tpv.processCloudDocumentLoadResponse(output);
                        break;

                    case "cloud_document_save":
                        Tpv.processCloudDocumentSaveResponse(output, false);
                        break;

                    case "cloud_document_save_close":
                        Tpv.processCloudDocumentSaveResponse(output, true);
                        break;

                    case "cloud_document_list_open":
                    case "cloud_document_list_all":
                        Tpv.processCloudDocumentListResponse(output, false, false);
                        break;

                    case "cloud_document_list_delete":
                        Tpv.processCloudDocumentListResponse(output, true, false);
                        break;

                    case "cloud_document_list_convert":
                        Tpv.processCloudDocumentListResponse(output, false, true);
                        break;

                    case "cloud_document_duplicate":
                        Tpv.processCloudDocumentGenericDuplicateResponse(output);
                        break;

                    case "cloud_document_duplicate_to_sale":
                        Tpv.processCloudDocumentDuplicateResponse(output);
                        break;

                    case "cloud_document_create":
                        Tpv.processCloudDocumentCreateResponse(output);
                        break;

                    case "cloud_document_delete":
                        Tpv.processCloudDocumentDeleteResponse(output);
                        break;
                    case "cloud_budget_create":
                        Tpv.processCloudBudgetCreateResponse(output);
                        break;

                    case "cloud_budget_delete":
                        Tpv.processCloudBudgetDeleteResponse(output);
                        break;

                    case "cloud_budget_duplicate_to_sale":
                        Tpv.processCloudBudgetDuplicateResponse(output);
                        break;

                    case "cloud_budget_filter_customers":
                        Tpv.processCloudBudgetFilterCustomersResponse(output);
                        break;

                    case "cashless_direct_info":
                        Tpv.processCashlessBalanceResponse(output);
                        break;

                    case "cashless_cloud_annulation_refund":
                        Tpv.processCloudAnnulationCashlessRefundResponse(output);
                        break;

                    case "cashless_direct_qr_charge":
                        Tpv.processDirectCashlessChargeResponse(output);
                        break;

                    case "cashless_direct_qr_consume":
                        Tpv.processDirectCashlessConsumeResponse(output);
                        break;

                    case "cashless_cancel_refund":
                        Tpv.processCashlessCancelRefundResponse(output);
                        break;

                    case "voucher_generate":
                        Tpv.processVoucherGenerateResponse(output);
                        break;

                    case "voucher_finalize":
                        Tpv.processVoucherFinalizeResponse(output);
                        break;

                    case "voucher_mark":
                        Tpv.processVoucherMarkResponse(output);
                        break;

                    // Unknown operations go to the generic JSON result handler.
                    default:
                        TPVProcess.processJsonResult(Tpv.activity, Tpv.delegate, output);

                }

            }
        }else{
            // Failed async operations: the cloud budget and document operations share one error
            // handler, cashless, voucher and cash movement operations have their own, and the
            // annulation and sale errors act only with a cloud connection.
            switch (operation) {
                case "cloud_budget_load":
                case "cloud_budget_save":
                case "cloud_budget_save_close":
                case "cloud_budget_list_open":
                case "cloud_budget_list_all":
                case "cloud_budget_list_delete":
                case "cloud_budget_list_convert":
                case "cloud_document_load":
                case "cloud_document_save":
                case "cloud_document_save_close":
                case "cloud_document_list_open":
                case "cloud_document_list_all":
                case "cloud_document_list_delete":
                case "cloud_document_list_convert":
                case "cloud_document_duplicate":
                case "cloud_document_duplicate_to_sale":
                case "cloud_document_create":
                case "cloud_document_delete":
                case "cloud_budget_create":
                case "cloud_budget_delete":
                case "cloud_budget_duplicate_to_sale":
                    Tpv.processCloudDocumentError(operation, output);
                    break;

                case "cashless_cloud_annulation_refund":
                    Tpv.processCloudAnnulationCashlessRefundError(output);
                    break;

                case "cashless_direct_qr_charge":
                    Tpv.processDirectCashlessChargeError(output);
                    break;

                case "cashless_direct_qr_consume":
                    Tpv.processDirectCashlessConsumeError(output);
                    break;

                case "cashless_cancel_refund":
                    Tpv.processCashlessCancelRefundError(output);
                    break;
                case "cloud_budget_filter_customers":
                    Tpv.processCloudBudgetFilterCustomersError(output);
                    break;
                case "cashless_direct_info":
                    Tpv.processCashlessBalanceError(output);
                    break;
                case "cash_movement":
                    Tpv.processCashMovementTransportError(output);
                    break;

                case "voucher_generate":
                    Tpv.processVoucherGenerateError(output);
                    break;

                case "voucher_finalize":
                    Tpv.processVoucherFinalizeError(output);
                    break;

                case "voucher_mark":
                    Tpv.processVoucherMarkError(output);
                    break;

                case "cancelVeriFactuDocument":
                    GlobalProcess.logAnnulationDebugLong("CANCEL_RESPONSE_ERROR_RAW", output);
                    if(Globals.versionCloudConnected){
                        // Error al anular documento
                        AppLog.d(TAG, "Error al anular documento: " + output);
                        DialogFunctions.InfoDialog(
                                Tpv.activity,
                                Tpv.activity.getResources().getString(R.string.error_anulando_documento_title),
                                Tpv.activity.getResources().getString(R.string.error_anulando_documento_internal_error)
                        );
                    }
                    break;

                case "venta":{
                    if(Globals.versionCloudConnected) {
                        AppLog.d(TAG, "Error al enviar venta : " + output);
                        // On a socket timeout the sale is prepared for a status check with its
                        // check counter reset to 0; in every cloud error case the cashier is then
                        // offered the send error options.
                        if (Globals.isSocketTimeoutConnectionError(output)) {
                            Globals.prepareSellForStatusCheck(Globals.lastJsonSendError, output);
                            if (Globals.lastJsonSendError != null) {
                                try {
                                    Globals.lastJsonSendError.put("_local_check_sell_status_count", 0);
                                } catch (JSONException e) {
                                    AppLog.e(TAG, "PRINT_FLOW:SENDING:direct_timeout_mark_check json error", e);
                                }
                            }
                            AppLog.d(TAG, "PRINT_FLOW:SENDING:direct_timeout_mark_check uniqueID="
                                    + (Globals.lastJsonSendError != null ? Globals.lastJsonSendError.optString("uniqueID", "") : ""));
                        }
                        //Preguntar al cajero que incidencia ha tenido
                        GlobalProcess.sendSellErrorOptions(this, this);
                    }
                }
                break;
            }
        }
        
        AppLog.d(TAG,"REcibido processFinish= : ");
    }


}
