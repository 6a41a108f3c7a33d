package pos.bralato.virtuapos;

import DorroRex.AsyncResponse;
import Pridario.Waiter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;

import controles.AsyncTPVCallBack;
import controles.BaseDojoPaymentButton;
import controles.BotoneraAditivos;
import controles.BotoneraFunctions;
import controles.BotoneraItems;
import controles.BotoneraTYC;
import controles.Botonera_Multi_Precios;
import controles.Pad_Numerico;
import controles.SellGrid;
import controles.ShowTables;
import controles.TouchFamilyShortcuts;
import controles.TouchSaleStatusHeader;
import controles.Tpv;
import controles.Visor;

import belriNix.AndroidFunctions;

import functions.DialogFunctions;
import functions.Functions;

import java.util.ArrayList;
import pantallas.ScreenImpRouterPendingCommands;

import pos.bralato.AppLocaleManager;
import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.DiagnosticLog;
import pos.bralato.Globals;
import pos.bralato.Prefs;
import pos.bralato.localsync.TableLocalSyncManager;
import pos.bralato.tablelayout.CloudTableLayoutManager;
import pos.bralato.testcontrol.DemoTargetRegistry;

/*
 * Main sell screen activity: finds the views, builds the button panels and
 * attaches the click and key handlers for the sell screen.
 */
public class MainSellScreen extends Activity implements AsyncResponse, AsyncTPVCallBack {

	// para facilitar el seguimiento de cualquier activity
	private static String TAG = "MainSellScreen";
	/**
	 * Gates the debug logging in several handlers. Some handlers log without checking it.
	 */
	private boolean ver_log = true;

	private LinearLayout linearLayoutTPVContainer = null;
	private LinearLayout lly_visor = null;
	private HorizontalScrollView scrollViewVisor = null;
	private LinearLayout lly_botonera_botones_totales = null;
	private SharedPreferences sharedPrefs = null;
	private FrameLayout lly_grid_items_venta = null;
	private LinearLayout lly_botonera_funciones_escape = null;
	private LinearLayout lly_botonera_aditivos = null;
	private LinearLayout lly_botonera_multi_precios = null;
	private LinearLayout lly_botonera_articulos = null;
	private LinearLayout lly_botonera_funciones = null;
	private LinearLayout linearLayoutShowTablesScreenContainer = null;
	private LinearLayout lly_botonera_Tyc = null;
	private LinearLayout lly_pad_numerico = null;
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
	private LinearLayout horizontalUtilityColumn = null;
	private View horizontalAdditivesButton = null;
	private View horizontalTablePlaceholder = null;
	private View horizontalArrowUp = null;
	private View horizontalArrowDown = null;
	private LinearLayout horizontalCompactActions = null;
	private View horizontalCompactEscape = null;
	private View horizontalCompactTable = null;
	private LinearLayout buttonEscape = null;
	private Drawable buttonEscapeOriginalBackground = null;
	private LinearLayout buttonImpRouterErrors = null;
	private TextView textImpRouterErrors = null;
	private LinearLayout topButtonVisorBack = null;
	private LinearLayout buttonCustomer = null;
	private LinearLayout topButtonTable = null;
	private LinearLayout topButtonShowVisualTables = null;
	private LinearLayout btn_la_cuenta = null;
	private LinearLayout buttonWithWithoutLinearLayout = null;
	private Button buttonWithWithoutButton = null;
	private TextView buttonWithWithoutTextView = null;
	private LinearLayout buttonDelete = null;
	private LinearLayout topButtonFunction = null;
	private LinearLayout buttonShowNumericPad = null;
	private LinearLayout buttonToggleFunctions = null;
	private LinearLayout buttonSubtotal = null;
	private LinearLayout buttonTotal = null;


	// ======================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Order in this method matters. Preferences load before the layout choice reads
		// Globals.opt_montar_pantalla_horizontal. The database is set before any panel reads
		// DatabaseProvider.get(). Views are looked up before panels are built, listeners are
		// attached before the first resize, and Tpv.TPV_Iniciada is set only at the end.
		AppLog.d(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		sharedPrefs = Prefs.get(this);

		// requestWindowFeature must be called before any content is set. Android throws if it runs
		// after setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// cargar preferencias en el objeto global de globales
		Globals.loadPreferences(sharedPrefs);

		getWindowManager().getDefaultDisplay();

		// The database provider must be set here, before the diagnostic line below and before
		// BotoneraItems and BotoneraFunctions are built from DatabaseProvider.get().
		DatabaseProvider.set(Tpv.requireReadyDatabase(this));
		DiagnosticLog.i(TAG, "SELL_SCREEN_DB_READY " + DiagnosticLog.databaseState(DatabaseProvider.get()));
		TableLocalSyncManager.startIfNeeded(this);
		TableLocalSyncManager.setRemoteTableCloseListener(tableSyncRemoteCloseListener);
		TableLocalSyncManager.setOpenedTableCloudSyncListener(tableSyncOpenedTableCloudListener);
		// Both delegates must be set before the panels are built further down. Those panels
		// receive Tpv.delegateTPV as their callback at construction time, so setting it later
		// would hand them null or the previous activity.
		Tpv.delegate = this;
		Tpv.delegateTPV = this;

		// si la variable global indica que se debe forzar a pantalla en horizontal
		// se carga el layout horizontal y se establece la orientacion horizontal
		if (Globals.opt_montar_pantalla_horizontal) {

			AppLog.d(TAG, "--->Redimensiando SCREEN_ORIENTATION_LANDSCAPE ");
			// Every later lookup depends on which layout is loaded here. Many views exist in only
			// one of the two layouts, so most are null-checked before use. buttonDelete,
			// buttonSubtotal, buttonTotal, topButtonTable, buttonEscape,
			// buttonWithWithoutLinearLayout, the visor lines and the digit keys are used without a
			// check and must exist in both layouts.
			AppLocaleManager.setContentView(this, R.layout.pantalla_venta_horizontal_shared);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		}
		// en otro caso se carga el layout vertical y se establece la orientacion vertical
		else {

			AppLog.d(TAG, "--->Redimensiando SCREEN_ORIENTATION_PORTRAIT ");
			AppLocaleManager.setContentView(this, R.layout.pantalla_venta_vertical);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}


		Functions.currentMonitorSizeInches = AndroidFunctions.calcular_tamano_pantalla_inches(MainSellScreen.this);

		Functions.setCurrentMonitorSize(AndroidFunctions.AndroidGetMonitorSize(getWindowManager()));

		//**************************************
		Tpv.activity = this;
		MobiiotPrinter.warmUp(this);

		buttonEscape = findViewById(R.id.buttonEscape);
		// Captured before startTableSyncEscapeIndicator runs. It stays null when the layout has no
		// buttonEscape.
		buttonEscapeOriginalBackground = buttonEscape == null ? null : buttonEscape.getBackground();
		startTableSyncEscapeIndicator();

		// The placeholder with this id is removed before the inflated button is added.
		// findViewById returns the first match in the tree, so leaving the placeholder in place
		// could make the buttonImpRouterErrors and textImpRouterErrors lookups below resolve to it
		// instead.
		View buttonImpRouterErrorsPlaceholder = this.findViewById(R.id.buttonImpRouterErrors);
		if (buttonImpRouterErrorsPlaceholder != null) {
			((ViewGroup) buttonImpRouterErrorsPlaceholder.getParent()).removeView(buttonImpRouterErrorsPlaceholder);
		}
		LinearLayout visorQuickActionsContainer = this.findViewById(R.id.visorQuickActionsContainer);
		// Inflated with attachToRoot false so it takes its layout params from
		// visorQuickActionsContainer. It is then added by hand at index 0, making it the first
		// quick action. The container is not null-checked, so both layouts must define it.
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
		Tpv.buttonCustomer = buttonCustomer;
		Tpv.topButtonFunction = topButtonFunction;
		Tpv.topButtonWithWithout = buttonWithWithoutLinearLayout;
		Tpv.topButtonTable = topButtonTable;
		Tpv.topButtonShowVisualTables = topButtonShowVisualTables;
		Tpv.btn_la_cuenta = btn_la_cuenta;
		Tpv.buttonShowNumericPad = buttonShowNumericPad;
		Tpv.visorQuickActionsContainer = this.findViewById(R.id.visorQuickActionsContainer);
		Tpv.visorQuickDynamicActionsContainer = this.findViewById(R.id.visorQuickDynamicActionsContainer);
		Tpv.applyConfiguredVisorQuickActionsLayout();

		lly_botonera_botones_totales = this.findViewById(R.id.lly_botonera_botones_totales);
		horizontalWorkspace = this.findViewById(R.id.horizontalWorkspace);
		horizontalArticleTopGuideline = this.findViewById(R.id.horizontalArticleTopGuideline);
		horizontalContentEndGuideline = this.findViewById(R.id.horizontalContentEndGuideline);
		horizontalFunctionStartGuideline = this.findViewById(R.id.horizontalFunctionStartGuideline);
		horizontalRightControlsTopGuideline = this.findViewById(R.id.horizontalRightControlsTopGuideline);
		horizontalExitButton = this.findViewById(R.id.horizontalExitButton);
		horizontalLogoButton = this.findViewById(R.id.horizontalLogoButton);
		// This runs with only the views looked up so far assigned. Fields assigned after this line
		// are still null while it runs.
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
		// As above, lly_visor and the fields after it are still unassigned when this runs.
		applyVerticalBottomActionBarLayout();
		lly_visor = this.findViewById(R.id.lly_visor);


		// scroll en linea de visibles del visor inicial
		Tpv.scrollViewVisor = this.scrollViewVisor = this.findViewById(R.id.scrollViewVisor);
		LinearLayout visorLinea1 = this.findViewById(R.id.lly_visor1);
		LinearLayout visorLinea2 = this.findViewById(R.id.lly_visor2);
		// Each visor line gets its own copy of this listener because a child with its own click
		// listener takes the click before the parent. Keep the three handlers identical. Each
		// clears visorFunctionBlocked before opening the visor.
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

		Tpv.sellGrid = new SellGrid(this, this, lly_grid_items_venta);

		// A default waiter with id "0" and name "DESCONOCIDO" is in place until Tpv.loadWaiters
		// runs near the end of this method.
		Tpv.selectedWaiter = new Waiter(MainSellScreen.this);
		Tpv.selectedWaiter.setId_camarero("0");
		Tpv.selectedWaiter.setNombre("DESCONOCIDO");
		//----------------------------
		Tpv.botoneraAdditives = new BotoneraAditivos(Tpv.delegateTPV, MainSellScreen.this, MainSellScreen.this, lly_botonera_aditivos, false);
		Tpv.botoneraMultiPrices = new Botonera_Multi_Precios(Tpv.delegateTPV, MainSellScreen.this, MainSellScreen.this, lly_botonera_multi_precios);
		// The last argument is true in portrait. In landscape it is true only with the tablet
		// redesign: opt horizontal false gives true; opt horizontal true with redesign false gives
		// false.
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
		setupHorizontalWindowsControls();
		registerMainScreenDemoTargets();
		Tpv.montar_botonera_funciones("0", false); // siempre en botonera de funciones.
		//**************************************
		Tpv.map_lista_items_venta = new ArrayList<>();
		// This checks the sale state against the empty item list assigned just above.
		Tpv.Comprobar_Estado_actual_Venta(MainSellScreen.this);

		Tpv.mi_visor.Cadena_Visor(getString(R.string.tpv_visor_brand_name), getString(R.string.tpv_texto_ok));
		// INVISIBLE keeps the button's space. Landscape leaves it that way, while portrait changes
		// it to GONE below so its space is released.
		buttonWithWithoutLinearLayout.setVisibility(View.INVISIBLE);
		// ocultar botoneras
		if (Globals.opt_montar_pantalla_horizontal) {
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
			// Fast sell hides the pad and functions toggles with INVISIBLE, so the bar keeps its
			// slots and spacing.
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
			// Only portrait resizes here. Landscape gets its first resize after all listeners are
			// attached.
			resizeMainScreen();
		}
		//**************************************
		touchSaleStatusHeader = TouchSaleStatusHeader.attach(
				MainSellScreen.this,
				linearLayoutTPVContainer = (LinearLayout) this.findViewById(R.id.linearLayoutTPVContainer),
				this::resizeMainScreen);
		// linearLayoutTPVContainer is assigned inside the attach call above and used here without
		// a check. Returning true consumes every key event delivered to this container, so after
		// logging none of them propagate further.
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
		btn_numero0.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Tpv.pulsado_numero("0");
			}
		});
		// "00" is sent as a single token, not as two "0" presses.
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
		// This runs after the per-key font rules above.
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
				// In landscape this button leaves the large sale grid and rebuilds the article and
				// family panels. In portrait it closes the visor and opens the function screen.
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
				AppLog.d(TAG, "Click btn_ver_pad_numerico");
				if (Tpv.botoneraVisualMesas.isBotonera_visible()) Tpv.botonera_Mostrar_Botonera_Visual_Mesas();
				// The large sale grid is switched off before the numeric pad is shown, and its
				// global flag is cleared with it.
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


		buttonDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AppLog.d(TAG, "Click:btn_borrar");
				Tpv.pulsado_borrar();
			}
		});
		DemoTargetRegistry.register("clear", buttonDelete, "Borrar");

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

		topButtonTable.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (ver_log) {AppLog.d(TAG, "Click:btn_mesa");}
				Tpv.pulsado_visor(false);
				Tpv.Pulsado_Mesa(0);
				// In portrait the visor is closed again after Pulsado_Mesa. In landscape only the
				// first call runs.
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
				if (ver_log) {AppLog.d(TAG, "Click:ver btn_visual_mesas");}

				Tpv.pulsado_visor(false);
				Tpv.pulsado_Visual_Mesas(true, true);
				// No resize in large visual tables mode.
				if (!Tpv.useLargeVisualTablesMode()) MainSellScreen.this.resizeMainScreen();
			}
		});

		if (btn_la_cuenta != null) {
			btn_la_cuenta.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (ver_log) {AppLog.d(TAG, "Click:btn_la_cuenta");}
					Tpv.pulsado_visor(false);
					// The demo target key below carries the same function code, 200395. Keep the
					// two matching.
					Tpv.Funcion_Pulsada("200395");
				}
			});
			DemoTargetRegistry.register(
					"visor_function:200395",
					btn_la_cuenta,
					"La cuenta");
		}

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
			buttonCustomer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (ver_log) {AppLog.d(TAG, "Pulsado boton:buttonCustomer");}
					// Shows the current customer when one is selected, otherwise the customer
					// selection screen.
					if (Tpv.selectedCustomer.isCustomerSelected()) Tpv.showCustomerCurrentScreen(); else Tpv.showCustomerScreen();
				}
			});
		}

		//**************************************
		//---------------------------------------------------------------------
		buttonEscape.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Panels are reset to the initial working set and resized before the payment
				// checks. Every early return below then switches to function panel "2" with the
				// numeric pad hidden instead of escaping. Only the paths that reach the end call
				// Tpv.Pulsado_Escape.
				Tpv.botonera_Ocultar_Botoneras();
				Tpv.botonera_Mostrar_Botonera_Inicial_de_Trabajo();
				MainSellScreen.this.resizeMainScreen();


				// Authorised card payments exist. A non-table sale, or a table sale while partial
				// table payments are disallowed, only gets an OK notice and never escapes. A table
				// sale with partial payments allowed asks first and escapes only on yes.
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

					// Here the dialog's return value decides the outcome. Declining keeps the sale
					// open on function panel "2"; accepting falls through and escapes with the
					// payments kept on the table.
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
					// Without card payments, escape is blocked only for a table sale that has new
					// payments while partial table payments are disallowed. Every other case
					// escapes.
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

		if (buttonImpRouterErrors != null) buttonImpRouterErrors.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainSellScreen.this, ScreenImpRouterPendingCommands.class);
				MainSellScreen.this.startActivity(intent);
			}
		});



		if (ver_log) {AppLog.d(TAG, "llamada redimensionar_pantalla");}
		resizeMainScreen();
		// Runs after the first resize, once the error button exists in the quick actions
		// container.
		refreshImpRouterErrorButton();
		//*******************************************************
		Tpv.loadWaiters();
		BaseDojoPaymentButton.ensure(this);
		Tpv.loadPaymentMethods();
		CloudTableLayoutManager.requestDownload(this);
		Tpv.Cargar_Salones();

		// This is the same escape routine the escape button ends with, but without the payment
		// checks. It runs once, after waiters, payment methods and salons have loaded.
		Tpv.Pulsado_Escape();
		// AUTO-ABRIR PRIMERA FAMILIA AL CARGAR
		if (touchFamilyShortcuts != null) {
			// This runs only when touchFamilyShortcuts is non-null. No line in onCreate itself
			// assigns that field.
			Tpv.botoneraItems.openFirstArticleFamilyFromTouch();
		}
		// The posted second pass runs from the message queue after onCreate returns, once the
		// container has been laid out. The first pass may still see zero sizes.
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
		// While this activity is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Set only after all setup and data loading above has run.
		Tpv.TPV_Iniciada = true;
		Tpv.showManualRateOnStartup();

		if (Globals.dojoPaymentActive) {
			// Initialisation runs only once. Once the initialised flag is set, later starts fetch
			// the last transaction instead.
			if (!Globals.dojoPaymentInitialized) Tpv.dojoInitialicePay();
			else Tpv.dojoGetLastTransaction();
		}
	}

}
