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

public class MainSellScreen extends Activity implements AsyncResponse, AsyncTPVCallBack{

	private static String TAG = "MainSellScreen";
	private boolean ver_log = true;
	boolean bound;

	private static final int HORIZONTAL_TOP_AREA_CELLS_Y = 5;
	private static final int VISOR_CHARACTER_WIDTH = 34;
	private static final int VISOR_CHARACTER_HEIGHT = 49;
	/**
	 * The visor holds 20 × 2 = 40 characters; at 34 × 49 per character that is 680 × 98 in the
	 * same units.
	 */
	private static final int VISOR_CHARACTER_COLUMNS = 20;
	private static final int VISOR_CHARACTER_ROWS = 2;
	/**
	 * In milliseconds: 60 000 is one minute.
	 */
	private static final long WAKE_REVIEW_MIN_PAUSE_MS = 60_000L;

	/**
	 * Sync callbacks may arrive on any thread. runOnUiThread moves each handler onto the main
	 * thread, running it at once if already there, so handlers can touch views.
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

	private AlertDialog remoteTableClosingDialog = null;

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

	private static final long TABLE_SYNC_ESCAPE_INDICATOR_REFRESH_MS = 3000L;
	/**
	 * Bound to the main looper so the posted runnables run on the UI thread and may update views.
	 */
	private final Handler tableSyncEscapeIndicatorHandler = new Handler(Looper.getMainLooper());
	/**
	 * Reschedules itself every 3000 ms while tableSyncEscapeIndicatorRunning is true. Clearing the
	 * flag ends the loop at the next tick. Each extra post of this runnable starts another
	 * independent 3 s loop.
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
	private boolean tableSyncEscapeIndicatorRunning = false;

	private final Handler cableIndicatorFlashHandler = new Handler(Looper.getMainLooper());
	private int cableIndicatorFlashesLeft = 0;
	private boolean cableIndicatorFlashOn = false;
	/**
	 * Each tick spends one flash and toggles the indicator, rescheduling every 250 ms. Starting
	 * from off with 4 flashes, it shows on, off, on, off over 1 s. The next run finds none left,
	 * forces it off and stops. An odd count leaves it lit until that final run.
	 */
	private final Runnable cableIndicatorFlashRunnable = new Runnable() {
		@Override
		public void run() {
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
	 * Cable state changes only redraw the indicator; activity also starts the short flash
	 * sequence.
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
	private boolean touchCalculatorCollapsed = false;
	private LinearLayout horizontalUtilityColumn = null;
	private View horizontalAdditivesButton = null;
	private View horizontalTablePlaceholder = null;
	private View horizontalArrowUp = null;
	private View horizontalArrowDown = null;
	private LinearLayout horizontalCompactActions = null;
	private View horizontalCompactEscape = null;
	private View horizontalCompactTable = null;
	private boolean horizontalRowsExpanded = false;
	private boolean horizontalColumnsExpanded = false;
	/**
	 * -1 cannot equal a real row or column count, so the first layout pass always counts as a
	 * change.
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

	Messenger mService = null;
	/**
	 * mService and bound are always set and cleared together, so bound is true only while mService
	 * is non-null.
	 */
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
	 * 0 means no pause time has been recorded.
	 */
	private long sellScreenPausedAtTms = 0L;

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (ver_log) {
			AppLog.e(TAG, "Keypress=" + keyCode + "event" + event);
		}

		// KEYCODE_0..KEYCODE_9 are consecutive, so subtracting KEYCODE_0 gives the digit;
		// KEYCODE_7 gives "7". Branches are tested in order and the first match wins.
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
			// Every key not matched above, such as Back, keeps the default Activity behaviour.
			return super.onKeyDown(keyCode, event);
		}

	}
}
