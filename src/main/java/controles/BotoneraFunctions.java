/*
 * Drives a paged grid of function buttons read from the Familias_Funciones table, with title-row
 * controls for home, back, previous page and next page. The constructor wires those controls. A
 * caller then picks a function type with setFuntionGroupViewing, sizes the grid through
 * setRowsCols and resizeObjects, and calls mountFuntionsGroups, which queries one page, pads it
 * with blank cells and binds it to the inner adapter. The list map_lista_items_grid_familias, the
 * cell size and the shared automatic text size form the state that the adapter's getView reads as
 * it styles each cell and routes clicks to entering a family, a password prompt or
 * Tpv.Funcion_Pulsada. Load failures fall back to a cached snapshot and delayed retries.
 */
package controles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.app.R;

import belriNix.Money;

import functions.DialogFunctions;
import functions.Functions;
import functions.colorFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import pantallas.ScreenGetNumber;

import pos.bralato.AppLog;
import pos.bralato.DeletePermissionManager;
import pos.bralato.DiagnosticLog;
import pos.bralato.Globals;
import pos.bralato.licensing.AutonoposLicensePolicy;
import pos.bralato.licensing.AutonoposLicenseUi;
import pos.bralato.testcontrol.DemoTargetRegistry;
import pos.bralato.virtuapos.ButtonGridSnapshotCache;
import pos.bralato.virtuapos.DatabaseMaintenance;

/**
 * The five-argument constructor takes its context and views from the caller rather than from an
 * activity lifecycle. The class-level onClick below is empty because each control gets its own
 * listener.
 */
public class BotoneraFunctions extends Activity implements View.OnClickListener {

	/**
	 * Static switch read by logD. While it is false, every logD call is dropped, so the many debug
	 * traces cost only the string building.
	 */
	private static boolean show_log = false;


	//Definicion de los objetos y variables disponibles en toda la clase

	private ArrayList<HashMap<String, String>>  map_lista_items_grid_familias = null;
	/**
	 * Resources passed to the constructor, used for dimensions, strings, booleans and icon lookups
	 * by name.
	 */
	Resources resources = null;
	/**
	 * Rebuilt on every bind in bindCurrentFunctionsGrid. Resize callbacks call
	 * notifyDataSetChanged on it so cells pick up a new cellWidth and cellHeight. It is still null
	 * before the first successful bind.
	 */
	private SpecialAdapterFunctionsBotoneraFunctions adapter = null;
	private final String TAG = "BotoneraFunctions";

	/**
	 * Configured rows and columns, each at least 1 once setRowsCols has run. cellsPerPage is their
	 * product and is the page size used for the SQL LIMIT and for padding.
	 */
	private int gridRows = 4;
	private int gridColumns = 4;
	/**
	 * Rows and columns the current page is laid out for. mountFuntionsGroups overwrites them with
	 * a square side when a page has fewer rows than cellsPerPage.
	 */
	private int maxNum_filas = gridRows;			// numero galobal de filas de la botonera
	private int maxNum_Columnas = gridColumns;			// numero galobal de columnas de la botonera
	/**
	 * Example: the default 4 x 4 grid gives 16 cells, so page 2 starts at row offset 32 when no
	 * payments shortcut is shown.
	 */
	private int cellsPerPage = gridRows*gridColumns; 		// numero de celdas que hay por pantalla 
	/**
	 * Pixel size of one cell. The resizeObjects callback replaces it, or, in modal selector style,
	 * the grid's layout listener does. getView copies both values into every cell's container.
	 */
	private int cellWidth = 40 ;						//Variables con el ancho de cada celda
	private int cellHeight = 40 ;						//Variables con el alto de cada celda
	/**
	 * Zero means not yet computed. It is cleared whenever the cell size or the page data change,
	 * and the first getView in automatic font mode recomputes it from all labels, so every button
	 * shares one text size.
	 */
	private int uniformAutoTextSizePx = 0 ;					//Mismo tamaño de texto para todos los botones si está en modo automático.
	/**
	 * Icon side in pixels, chosen together with uniformAutoTextSizePx. showIconsInAutomaticMode
	 * records whether icons still leave room for that text size.
	 */
	private int automaticIconSizePx = 0;
	private boolean showIconsInAutomaticMode = false;


	/**
	 * Root container handed in by the caller. The title row and the grid are looked up inside it,
	 * and setVisibilityInternal toggles its visibility.
	 */
	private LinearLayout linearLayoutBotoneraContainer = null;// -> Objeto LinearLayout que contiene La Botonera

	private LinearLayout linearLayoutBotoneraTitleButtons = null;// -> Objeto LinearLayout que contiene Los Control de la Botonera (Inicio - Atras - Siguiente y otros)
	private GridView gridViewContainer = null;											// -> Grid con todas las celdillas de la botonera
	private Button buttonStart = null;														// Boton Inicio
	private Button buttonNext = null;														// Boton Adelante
	private Button buttonPrevious = null;													// Boton Atras
	/**
	 * Kept as a ConstantState so updateStartButtonMode can create a fresh copy when leaving
	 * minimized-items mode, whose drawable replaced the original.
	 */
	private Drawable.ConstantState buttonStartDefaultBackground = null;	//Fondo original del botón de inicio (resto / minimizado)
	/**
	 * Only a flag. setBotonera_visible records it, while setVisibilityInternal changes the actual
	 * view visibility.
	 */
	private boolean botonera_visible = true;


	// Variables de Control de la botonera
	private boolean modalMode = false;
	/**
	 * These flags choose what the home button does and shows: return to the minimized item grid,
	 * close the host activity (modal mode without a header exit), or go to the tree root.
	 */
	private boolean modalHeaderExitAvailable = false;
	private boolean returnToMinimizedItemsMode = false;
	/**
	 * Style switches read once at construction, from Globals.useModernButtonStyle and from boolean
	 * resources. They decide the drawables, padding and typography paths taken in getView.
	 */
	private boolean tpvButtonGridAutonoposStyle = false;
	private boolean tpvButtonGridBaseModernStyle = false;
	private boolean tpvHorizontalTabletRedesign = false;
	/**
	 * Value of id_tipo used in the query, "-1" until set. Type "2" also filters on visible=1 and
	 * may add the table payments shortcut.
	 */
	private String  funtionGroupViewing = "-1";

	/**
	 * Context used for resources, toasts and launching the password screen. It must be non-null
	 * before any cell is drawn.
	 */
	private Context ctx = null;														// Puntero al contexto de la actividad
	/**
	 * When this is set and Globals.screenFunctionsIsLoad is true, choosing a function closes this
	 * activity first and runs the function after a short delay.
	 */
	public Activity screenShowActivity = null;				// Pantalla donde se muestra la botonera.
	/**
	 * The id_padre whose children are shown; "0" is the root.
	 */
	private String id_arbol_actual = "0";				// Variable con el id de la última celdilla donde hemos entrado
	/**
	 * Navigation stack as a string: "0" followed by one "#page_id" step per family entered.
	 * Example: entering family 15 from page 2 of the root, then another family from page 0 of
	 * family 15, gives "0#2_0#0_15".
	 */
	private String Texto_Rutas_Pulsadas = "0";		//Texto con todas las rutas pulsadas
	/**
	 * Zero-based page inside the current family. The next and previous buttons change it, and
	 * mountFuntionsGroups steps it back when a page comes out empty.
	 */
	private int pagina_actual = 0;
	/**
	 * Stops more than one delayed reload from being queued on the grid. It is cleared when the
	 * posted retry runs.
	 */
	private boolean databaseRetryScheduled = false;
	/**
	 * Counts failed non-immediate retries since the last good load. Above 5, scheduleDatabaseRetry
	 * stops retrying and restores the last good grid.
	 */
	private int databaseRetryFailures = 0;
	/**
	 * Navigation state of the last load that produced visible buttons. These values are the
	 * defaults when the snapshot lacks a key, and the direct fallback when no snapshot exists.
	 */
	private String lastSuccessfulTreeId = "0";
	private String lastSuccessfulRoute = "0";
	private String lastSuccessfulFunctionGroup = "-1";
	private int lastSuccessfulPage = 0;
	/**
	 * Set by setModalSelectorStyle. It switches resizeObjects to applyModalSelectorGeometry and
	 * removes container padding in the modern cell style.
	 */
	private boolean modalSelectorStyle = false;
	/**
	 * Replaced by Tpv.requireReadyDatabase at the start of every load, so the handle given to the
	 * constructor is only a starting value.
	 */
	private SQLiteDatabase db;

	/**
	 * Built in code rather than taken from the layout, and inserted first in the title row. It
	 * stays hidden until setSelectionHeaderMode turns it on.
	 */
	private ImageButton buttonClearSelection = null;
	/**
	 * Constructor BotoneraFunctions
	 */

	public  BotoneraFunctions(){
		
	
	}

	 /**
	  * The container must hold views with the ids linearLayoutBotoneraTitleButtons,
	  * gridViewContainer, buttonStart, buttonBack, buttonNext and buttonPrevious. The casts and
	  * listener calls below depend on every one of them.
	  */
	 public BotoneraFunctions(Context ctx, LinearLayout linearLayoutBotoneraContainer, SQLiteDatabase db, Resources resources, Boolean modal ){
		
		logD(TAG,TAG + ":load_Classr");
		
		this.ctx 		= ctx;
		this.resources 	= resources;
		this.db         = db;
		this.modalMode = modal;
		this.tpvButtonGridAutonoposStyle = Globals.useModernButtonStyle(this.ctx);
		this.tpvButtonGridBaseModernStyle = resources.getBoolean(R.bool.tpvButtonGridBaseModernStyle);
		this.tpvHorizontalTabletRedesign = resources.getBoolean(R.bool.tpvHorizontalTabletRedesign);
		
		this.linearLayoutBotoneraContainer = linearLayoutBotoneraContainer;
		this.linearLayoutBotoneraTitleButtons = (LinearLayout) this.linearLayoutBotoneraContainer.findViewById(R.id.linearLayoutBotoneraTitleButtons);
		this.gridViewContainer     			   = (GridView)this.linearLayoutBotoneraContainer.findViewById(R.id.gridViewContainer);				
		
		//Tomamos los button de la botonera y les asignamos los onclick
		buttonStart    = (Button) this.linearLayoutBotoneraContainer.findViewById(R.id.buttonStart);
		// The back button needs no field: it is only styled, wired and registered here, and
		// applyModalSelectorGeometry finds it again by id.
		Button buttonBack     = (Button) this.linearLayoutBotoneraContainer.findViewById(R.id.buttonBack);
		buttonNext  	      = (Button) this.linearLayoutBotoneraContainer.findViewById(R.id.buttonNext);
		buttonPrevious        = (Button) this.linearLayoutBotoneraContainer.findViewById(R.id.buttonPrevious);
		// Each lookup returns 0 when no drawable of that name exists. In the modern style,
		// applyTitleNavigationButtonStyle then falls back to modern_nav_button_bg.
		int titleLeftBackground = resolveTitleNavigationDrawable("tpv_botonera_title_left_bg");
		int titleCenterBackground = resolveTitleNavigationDrawable("tpv_botonera_title_center_bg");
		int titleRightBackground = resolveTitleNavigationDrawable("tpv_botonera_title_right_bg");
		applyTitleNavigationButtonStyle(buttonStart, titleLeftBackground);
		applyTitleNavigationButtonStyle(buttonBack, titleRightBackground);
		applyTitleNavigationButtonStyle(buttonNext, titleCenterBackground);
		applyTitleNavigationButtonStyle(buttonPrevious, titleCenterBackground);
		// Captured after styling, so the saved background is the styled one. It must come before
		// updateStartButtonMode, which restores from it.
		buttonStartDefaultBackground = captureBackgroundState(buttonStart);

		buttonClearSelection = new ImageButton(ctx);
		buttonClearSelection.setId(R.id.buttonClearSelection);
		// Zero width plus the home button's weight makes the new button share the row equally with
		// the others when it is visible.
		LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.MATCH_PARENT,
				((LinearLayout.LayoutParams) buttonStart.getLayoutParams()).weight
		);
		buttonClearSelection.setLayoutParams(clearParams);
		buttonClearSelection.setBackgroundResource(tpvButtonGridAutonoposStyle
				? (titleLeftBackground > 0 ? titleLeftBackground : R.drawable.modern_nav_button_bg)
				: R.drawable.classic_bottom_action_button);
		buttonClearSelection.setImageResource(R.drawable.ic_clear_item_selection);
		buttonClearSelection.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		buttonClearSelection.setContentDescription(resources.getString(R.string.clear_item_selection));
		buttonClearSelection.setVisibility(View.GONE);
		// Index 0 places it before the home button. While it is GONE it takes no space.
		linearLayoutBotoneraTitleButtons.addView(buttonClearSelection, 0);
		// Delegates to the current sale; nothing happens when there is no sale.
		buttonClearSelection.setOnClickListener(v -> {
			if (Tpv.currentSell != null) Tpv.currentSell.Seleccionar_Cancelar();
		});
		DemoTargetRegistry.register("functions_nav:clear_selection", buttonClearSelection,
				resources.getString(R.string.clear_item_selection));
		// Sets the home button's text and background for the current mode before any click can
		// happen.
		updateStartButtonMode();
		

		buttonStart.setOnClickListener(new View.OnClickListener() {
			@Override	
			public void onClick(View v) {
				logD(TAG,"Boton Inicio");
				// The modes are checked in order, so returning to the minimized grid takes
				// priority over the modal exit.
				if(returnToMinimizedItemsMode) {
					Tpv.volver_a_grid_minimizado_desde_funciones_seleccion();
				} else if(modalMode && !modalHeaderExitAvailable) {
					screenShowActivity.finish();
				} else {
					// Resets the route and page to the root before reloading.
					Grid_Rutas_Reiniciar();
					mountFuntionsGroups();
				}
			}
		});

		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override		
			public void onClick(View v) {
				logD(TAG,"Boton Atras");
				// Grid_Rutas_Pulsado_Boton_Atras either changes the page or pops one route step.
				// The grid is then reloaded for the resulting state.
				Grid_Rutas_Pulsado_Boton_Atras();
				mountFuntionsGroups();
			}
		});

		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override		
			public void onClick(View v) {
				// There is no upper bound here. If the new page is empty, mountFuntionsGroups
				// steps back one page and reloads.
				pagina_actual++;
				logD(TAG,"Boton adelate" + String.valueOf(pagina_actual));
				mountFuntionsGroups();
				
			}
		});

		buttonPrevious.setOnClickListener(new View.OnClickListener() {
			@Override		
			public void onClick(View v) {

				pagina_actual--;
				logD(TAG,"Boton atras" + String.valueOf(pagina_actual));

				// Keeps the page at zero when previous is pressed on the first page; the grid
				// still reloads.
				if (pagina_actual == -1) pagina_actual = 0;

				mountFuntionsGroups();
			}
		});
		// Hands the grid and both page buttons to BotoneraSwipeNavigator. getView also attaches
		// each cell to the same buttons.
		BotoneraSwipeNavigator.attachToPager(TAG, this.linearLayoutBotoneraContainer, this.gridViewContainer,
				buttonPrevious, buttonNext);
		// Registers each control with DemoTargetRegistry under a fixed key and label.
		DemoTargetRegistry.register("functions_nav:home", buttonStart, "Inicio funciones");
		DemoTargetRegistry.register("functions_nav:previous", buttonPrevious, "Página anterior");
		DemoTargetRegistry.register("functions_nav:next", buttonNext, "Página siguiente");
		DemoTargetRegistry.register("functions_nav:back", buttonBack, "Atrás funciones");

		logD(TAG,"Finalizada Carga");	
	}


	public boolean isBotonera_visible() {
		return botonera_visible;
	}


	/**
	 * Stores the flag only. setVisibilityInternal is what changes the screen.
	 */
	public void setBotonera_visible(boolean botonera_visible) {
		logD(TAG,"Funciones:setBotonera_visible" + String.valueOf(botonera_visible));
		this.botonera_visible = botonera_visible;
	}
	
	public Context getCtx() {
		return ctx;
	}


	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}


	/**
	 * Cambia la visibilidad del layout de la Botonera.
	 * @param visibility
	 */
	
	public void setVisibilityInternal(boolean visibility){
		// The flag is updated first, so it changes even if setting the view visibility throws.
		setBotonera_visible(visibility);
		logD(TAG,"setVisibilityInternal->" + visibility);
		
		try {
			if(visibility){
				this.linearLayoutBotoneraContainer.setVisibility(View.VISIBLE);
			} else {
				// GONE rather than INVISIBLE, so the container gives up its space in the parent.
				this.linearLayoutBotoneraContainer.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			logD(TAG,"setVisibility->ERROR");
			e.printStackTrace();
		}
	}
		
		
	
	public void setReturnToMinimizedItemsMode(boolean enabled) {
		// The home button's look depends on this flag, so it is refreshed at once.
		returnToMinimizedItemsMode = enabled;
		updateStartButtonMode();
	}

	public void setSelectionHeaderMode(boolean active) {
		if (buttonClearSelection == null) return;
		// Shown only when active, when Globals.opt_montar_pantalla_horizontal is false and when
		// not in modal mode. updateStartButtonMode follows because the home button's edge
		// background depends on this visibility.
		buttonClearSelection.setVisibility(active
				&& !Globals.opt_montar_pantalla_horizontal && !modalMode
				? View.VISIBLE : View.GONE);
		updateStartButtonMode();
	}

	private boolean stackTouchModalFunctionIcons() {
		// Stacked icons need all three: modal selector style, the ui_function_modal_stack_icons
		// resource, and portrait orientation. Rotating the device changes the answer on the next
		// call.
		return modalSelectorStyle
				&& resources.getBoolean(R.bool.ui_function_modal_stack_icons)
				&& resources.getConfiguration().orientation
				== Configuration.ORIENTATION_PORTRAIT;
	}

	public void setModalSelectorStyle(boolean enabled) {
		modalSelectorStyle = enabled;
		if (!enabled) return;
		// On every layout pass the cell size is recomputed from the grid's inner size. Example:
		// 800 px wide, no padding, spacing 8 and 4 columns give (800 - 24) / 4 = 194 px per cell.
		// Math.max keeps each side at least 1 px.
		gridViewContainer.addOnLayoutChangeListener((view, left, top, right, bottom,
				oldLeft, oldTop, oldRight, oldBottom) -> {
			int measuredWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
			int width = Math.max(1, (measuredWidth
					- gridViewContainer.getHorizontalSpacing() * (gridColumns - 1)) / gridColumns);
			int measuredHeight = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
			int height = Math.max(1, (measuredHeight
					- gridViewContainer.getVerticalSpacing() * (gridRows - 1)) / gridRows);
			// Only a real size change clears the typography caches and redraws, so a layout pass
			// with an unchanged size does not redraw the cells again.
			if (width != cellWidth || height != cellHeight) {
				cellWidth = width;
				cellHeight = height;
				uniformAutoTextSizePx = 0;
				automaticIconSizePx = 0;
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		});
	}

	private void applyModalSelectorGeometry() {
		// Uses the smaller modal gaps and navigation height when icons are stacked, and otherwise
		// the general card gap and modal action height.
		boolean stackIcons = stackTouchModalFunctionIcons();
		int gap = resources.getDimensionPixelSize(stackIcons
				? R.dimen.ui_function_modal_grid_gap : R.dimen.ui_grid_card_gap);
		linearLayoutBotoneraContainer.setPadding(0, 0, 0, 0);
		linearLayoutBotoneraTitleButtons.setBackgroundColor(Color.TRANSPARENT);
		linearLayoutBotoneraTitleButtons.setPadding(0, 0, 0, 0);
		linearLayoutBotoneraTitleButtons.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				resources.getDimensionPixelSize(stackIcons
						? R.dimen.ui_function_modal_navigation_height
						: R.dimen.ui_modal_action_height)));
		// The back button is looked up again by id because no field keeps it.
		Button[] buttons = {buttonStart, buttonPrevious, buttonNext,
				(Button) linearLayoutBotoneraContainer.findViewById(R.id.buttonBack)};
		for (int index = 0; index < buttons.length; index++) {
			Button button = buttons[index];
			button.setBackgroundResource(R.drawable.modern_rounded_nav_button_bg);
			button.setCompoundDrawables(null, null, null, null);
			button.setPadding(0, 0, 0, 0);
			button.setGravity(Gravity.CENTER);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					resources.getDimension(R.dimen.ui_type_action_17sp));
			button.setTextColor(resources.getColorStateList(R.color.ui_modal_action_text));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1);
			// The first button gets no left margin, so gaps appear only between buttons.
			params.setMargins(index == 0 ? 0 : gap, 0, 0, 0);
			button.setLayoutParams(params);
			styleTouchModalNavigation(button);
		}
		// Recaptured because the loop replaced the home button's background. updateStartButtonMode
		// restores this new one.
		buttonStartDefaultBackground = captureBackgroundState(buttonStart);
		gridViewContainer.setPadding(0, 0, 0, 0);
		gridViewContainer.setHorizontalSpacing(gap);
		gridViewContainer.setVerticalSpacing(gap);
		// Zero height with weight 1 lets the grid take all the height left under the title row.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
		params.topMargin = resources.getDimensionPixelSize(R.dimen.ui_modal_section_gap);
		gridViewContainer.setLayoutParams(params);
	}

	private boolean styleTouchModalNavigation(Button button) {
		// Returns false so callers apply TouchSaleAppearance.navigation instead when icons are not
		// stacked.
		if (!stackTouchModalFunctionIcons()) return false;
		// Home gets its own icon and next gets siguiente. Previous and any other button, such as
		// back, share atras.
		int iconResource = button.getId() == R.id.buttonStart ? R.drawable.ui_modal_home_icon
				: button.getId() == R.id.buttonPrevious ? R.drawable.atras
				: button.getId() == R.id.buttonNext ? R.drawable.siguiente : R.drawable.atras;
		// mutate keeps the colour filter from leaking into other users of the same drawable
		// resource.
		Drawable icon = resources.getDrawable(iconResource).mutate();
		int size = resources.getDimensionPixelSize(R.dimen.ui_function_modal_navigation_icon_size);
		icon.setBounds(0, 0, size, size);
		// Tints the icon with the current text colour so it matches the label.
		icon.setColorFilter(button.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
		button.setTag(R.id.ui_modal_stacked_icon, true);
		button.setCompoundDrawablesRelative(null, icon, null, null);
		button.setCompoundDrawablePadding(resources.getDimensionPixelSize(
				R.dimen.ui_function_modal_navigation_icon_gap));
		int padding = resources.getDimensionPixelSize(R.dimen.ui_function_modal_cell_padding);
		button.setPadding(padding, padding, padding, padding);
		button.setIncludeFontPadding(true);
		button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		button.setMaxLines(2);
		fitTouchModalNavigationLabel(button);
		// The tag marks that the layout listener was added, so repeated styling does not stack
		// listeners.
		if (button.getTag(R.id.touch_function_modal_nav_listener) == null) {
			button.setTag(R.id.touch_function_modal_nav_listener, true);
			button.addOnLayoutChangeListener((view, left, top, right, bottom,
					oldLeft, oldTop, oldRight, oldBottom) ->
					fitTouchModalNavigationLabel(button));
		}
		return true;
	}

	private void fitTouchModalNavigationLabel(Button button) {
		if (!stackTouchModalFunctionIcons()) return;
		// Turns off autosizing so the explicit size set below is not overridden.
		TextViewCompat.setAutoSizeTextTypeWithDefaults(button,
				TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
		float maxSize = resources.getDimension(R.dimen.ui_function_modal_navigation_text_size);
		// The available width is the button width minus the cell padding on both sides. It is 0 or
		// less before the first layout, and then the maximum size is kept.
		int width = button.getWidth() - 2 * resources.getDimensionPixelSize(
				R.dimen.ui_function_modal_cell_padding);
		if (width > 0) {
			Paint paint = new Paint(button.getPaint());
			paint.setTextSize(maxSize);
			// Starts at 1 so a label with no measurable word does not divide by zero.
			float longestWord = 1f;
			for (String word : button.getText().toString().split("\\s+")) {
				longestWord = Math.max(longestWord, paint.measureText(word));
			}
			// Shrinks proportionally until the widest single word fits. Example: maximum 40 px,
			// width 100 and a widest word of 160 px at 40 px give 25 px. The size never grows
			// above the maximum.
			maxSize = Math.min(maxSize, maxSize * width / longestWord);
		}
		// Skips near-equal sizes so the layout listener that calls this does not keep requesting
		// layouts.
		if (Math.abs(button.getTextSize() - maxSize) > 0.5f) {
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxSize);
		}
		centerTouchModalNavigationContent(button);
	}

	private void centerTouchModalNavigationContent(Button button) {
		// Needs a laid-out button with a text layout. Before that it returns, and the next layout
		// pass tries again.
		if (button.getHeight() <= 0 || button.getLayout() == null) return;
		int height = resources.getDimensionPixelSize(R.dimen.ui_function_modal_navigation_icon_size)
				+ button.getCompoundDrawablePadding()
				+ button.getLayout().getHeight();
		// Centres the icon, gap and text as one block, but never uses less than the configured
		// minimum padding. Example: a 120 px button, an 80 px block and a minimum of 12 give
		// max(12, 20) = 20 px top and bottom.
		int verticalPadding = Math.max(
				resources.getDimensionPixelSize(R.dimen.ui_function_modal_navigation_padding_vertical),
				(button.getHeight() - height) / 2);
		int horizontalPadding = resources.getDimensionPixelSize(R.dimen.ui_function_modal_cell_padding);
		// Padding is rewritten only when it differs, again so a layout listener does not loop.
		if (button.getPaddingTop() != verticalPadding
				|| button.getPaddingBottom() != verticalPadding) {
			button.setPadding(horizontalPadding, verticalPadding,
					horizontalPadding, verticalPadding);
		}
	}

	public void setModalHeaderExitAvailable(boolean available) {
		// Changes whether the home button exits the modal screen, so its text is refreshed at
		// once.
		modalHeaderExitAvailable = available;
		updateStartButtonMode();
	}
	/**
	 * Asigna el número de filas y columnas de la botonera.
	 * @param numFilas
	 * @param numColumnas
	 */
	
	public void setRowsCols(int numFilas, int numColumnas){
		// Values below 1 are clamped to 1. Example: (0, 5) gives 1 row, 5 columns and 5 cells per
		// page. Cell sizes only change after resizeObjects runs.
		gridRows     = numFilas;     if(gridRows<=1)    gridRows=1;
		gridColumns  = numColumnas;  if(gridColumns<=1) gridColumns=1;
		maxNum_Columnas = gridColumns;
		maxNum_filas    = gridRows;
		cellsPerPage    = gridRows*gridColumns;

		try {
			// The column count is pushed to the GridView immediately; errors are printed and
			// ignored.
			gridViewContainer.setNumColumns(gridColumns);
		} catch (Exception e) { e.printStackTrace();}
	}
	

	/***************************************function resizeObjects()**********************************************
	 * Redimensiona los objetos de la botonera.
	 * 
	 * Utiliza los resultados de las funciones
	 * <ul>
	 * <li> Globals.opt_montar_pantalla_horizontal
	 * <li> Funtions.resizeInternalLinearLayout
	 * </ul> 
	 */
	public void resizeObjects(final Runnable onFinish){
		// Four layouts are checked in order: modal selector geometry, touch-sale navigation row
		// with the grid filling the rest, horizontal screen, and the default with the grid below.
		if (modalSelectorStyle) applyModalSelectorGeometry();
		else if (TouchSaleAppearance.enabled(linearLayoutBotoneraTitleButtons.getContext())) {
			int navHeight = linearLayoutBotoneraTitleButtons.getResources()
					.getDimensionPixelSize(R.dimen.touch_nav_height);
			TouchSaleAppearance.navigationRow(linearLayoutBotoneraTitleButtons);
			linearLayoutBotoneraTitleButtons.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, navHeight));
			gridViewContainer.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		} else if( Globals.opt_montar_pantalla_horizontal ){
			//Mostramos la botonera a la derecha de la pantalla
			if (tpvHorizontalTabletRedesign) {
				// Passes shares of 1 and gridRows out of gridRows + 1 for the title row and the
				// grid, for example 1 and 4 of 5 for 4 rows.
				Functions.resizeInternalLinearLayoutByWeight(TAG, linearLayoutBotoneraContainer, linearLayoutBotoneraTitleButtons, gridRows + 1, 1, null);
				Functions.resizeInternalLinearLayoutByWeight(TAG, linearLayoutBotoneraContainer, gridViewContainer, gridRows + 1, gridRows, null);
			} else {
				// Fixed shares of 2 and 8 out of 10 for the title row and the grid.
				Functions.resizeInternalLinearLayoutByWeight(TAG,this.linearLayoutBotoneraContainer,linearLayoutBotoneraTitleButtons,  10,2, null);
				Functions.resizeInternalLinearLayoutByWeight(TAG,this.linearLayoutBotoneraContainer,gridViewContainer,  10,8, null);
			}
		} else {
			//Mostramos la botonera Debajo de la pantalla
			Functions.resizeInternalLinearLayoutByWeight(TAG,this.linearLayoutBotoneraContainer,linearLayoutBotoneraTitleButtons,  10,1, null);
			// With the title row given 1 of 10 just above, the grid gets 9 of 10.
			Functions.resizeInternalLinearLayoutByWeight(TAG,this.linearLayoutBotoneraContainer,gridViewContainer,  10,9, null);
		}

		// Recomputed in case setRowsCols changed the rows or columns since the last resize.
		cellsPerPage    = gridRows*gridColumns;
		
		//Calculamos el tamaño de las celdas y lo guardamos en las variable cellWidth y cellHeight
		Functions.calculateCellSizeFromGrid(TAG, this.gridViewContainer, this.gridRows, this.gridColumns, new Functions.CellSizeCallback(){
			@Override //->>When job done
			public void onCalculated(int width, int height) {
				cellWidth  = width; cellHeight = height;
				uniformAutoTextSizePx = 0;
				automaticIconSizePx = 0;
				if (adapter != null) adapter.notifyDataSetChanged();

				if (onFinish != null){
					onFinish.run();
				}
			}
		});
	}

	private void updateStartButtonMode() {
		if (buttonStart == null) return;
		// Every mode first resets alpha, enabled state, gravity, padding and compound drawables,
		// so switching modes keeps nothing from the previous one.
		buttonStart.setAlpha(1f);
		buttonStart.setEnabled(true);
		buttonStart.setGravity(Gravity.CENTER);
		buttonStart.setPadding(0, 0, 0, 0);
		buttonStart.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		if (returnToMinimizedItemsMode) {
			// Minimized mode shows only the background drawable, with no text.
			buttonStart.setText(R.string.noText);
			buttonStart.setBackgroundResource(R.drawable.tpv_botonera_title_minimize_down);
			updateStartButtonEdge();
		} else {
			// Restores a fresh copy of the captured background; nothing changes if none was
			// captured.
			setBackgroundFromState(buttonStart, buttonStartDefaultBackground);
			updateStartButtonEdge();
			if (modalMode && !modalHeaderExitAvailable) {
				buttonStart.setText(resources.getString(R.string.botonera_functions_exit_text));
			} else {
				buttonStart.setText(resources.getString(R.string.botoneras_boton_inicio));
			}
			// Touch-sale navigation styling applies only when stacked modal icons were not
			// applied.
			if (!styleTouchModalNavigation(buttonStart)) {
				TouchSaleAppearance.navigation(buttonStart);
			}
		}
	}

	private void updateStartButtonEdge() {
		// Acts only in the modern style while the clear-selection button is visible. The home
		// button is then no longer at the left end, so it gets the centre background.
		if (!tpvButtonGridAutonoposStyle || buttonClearSelection == null
				|| buttonClearSelection.getVisibility() != View.VISIBLE) return;
		int centerBackground = resolveTitleNavigationDrawable("tpv_botonera_title_center_bg");
		if (centerBackground <= 0) centerBackground = R.drawable.modern_nav_button_bg;
		// In minimized mode the layered minimize drawable is kept and only its first layer is
		// swapped, which keeps the other layers on top. A single-layer drawable is left unchanged.
		if (returnToMinimizedItemsMode && buttonStart.getBackground() instanceof LayerDrawable) {
			// mutate stops the layer change from affecting other buttons that use the same
			// resource.
			LayerDrawable layer = (LayerDrawable) buttonStart.getBackground().mutate();
			if (layer.getNumberOfLayers() > 1) {
				layer.setId(0, android.R.id.background);
				layer.setDrawableByLayerId(android.R.id.background,
						resources.getDrawable(centerBackground));
			}
		} else {
			buttonStart.setBackgroundResource(centerBackground);
		}
	}

	private void applyTitleNavigationButtonStyle(Button button, int specificBackground) {
		if (button == null) return;
		// The classic style always uses classic_bottom_action_button. The modern style prefers the
		// named drawable and falls back when it resolved to 0.
		button.setBackgroundResource(tpvButtonGridAutonoposStyle
				? (specificBackground > 0 ? specificBackground : R.drawable.modern_nav_button_bg)
				: R.drawable.classic_bottom_action_button);
		// The text colour comes from the brand palette when uiUseBrandPalette is true, and
		// otherwise from the navigation colour.
		button.setTextColor(ctx.getResources().getBoolean(R.bool.uiUseBrandPalette)
				? ctx.getResources().getColor(R.color.ui_text)
				: ctx.getResources().getColor(R.color.ui_navigation_text));
		button.setAllCaps(false);
		button.setGravity(Gravity.CENTER);
		button.setIncludeFontPadding(false);
		button.setMinWidth(0);
		button.setMinHeight(0);
		button.setPadding(0, 0, 0, 0);
		// With the state list animator, minimum sizes and padding removed, the row's weights and
		// backgrounds alone set the button's size and look.
		button.setStateListAnimator(null);
		if (!styleTouchModalNavigation(button)) {
			TouchSaleAppearance.navigation(button);
		}
	}

	private int resolveTitleNavigationDrawable(String resourceName) {
		if (ctx == null || resourceName == null) return 0;
		// getIdentifier returns 0 when no such drawable exists, and callers treat 0 as absent.
		return ctx.getResources().getIdentifier(resourceName, "drawable", ctx.getPackageName());
	}

	private Drawable.ConstantState captureBackgroundState(View view) {
		// A null view or background gives null, which setBackgroundFromState ignores.
		return view == null || view.getBackground() == null
				? null : view.getBackground().getConstantState();
	}

	private void setBackgroundFromState(View view, Drawable.ConstantState state) {
		if (view != null && state != null) {
			// newDrawable().mutate() gives each restore its own instance, so later changes to the
			// button's drawable leave the saved state untouched.
			view.setBackground(state.newDrawable().mutate());
		}
	}


	
 /*****************************************FUNCTION mountFuntionsGroups()**************************************************
 * Carga de la base de datos los botones de la página actual del grupo de funciones y los muestra en el grid,
 * rellenando con celdas vacías hasta completar la página.
 */
	public void mountFuntionsGroups() {
		logD(TAG, "Montar_Lista_familias " + id_arbol_actual.toString()+" pagina_actual="+pagina_actual);


		// During database maintenance nothing is queried. An immediate retry is scheduled instead,
		// and it does not count as a failure.
		if(DatabaseMaintenance.isActive()){
			DiagnosticLog.i(TAG, "FUNCTIONS_LOAD_DEFERRED maintenance type=" + funtionGroupViewing
					+ " family=" + id_arbol_actual + " page=" + pagina_actual);
			scheduleDatabaseRetry(true);
			return;
		}
		// Kept so that any failure, or an empty later page, can put the old list back instead of
		// showing a partial one.
		ArrayList<HashMap<String, String>> previousGrid = map_lista_items_grid_familias;
		try {
			// A database that cannot be made ready counts as a failure and schedules a delayed
			// retry.
			db = Tpv.requireReadyDatabase(ctx);
		} catch (Exception e) {
			DiagnosticLog.e(TAG, "FUNCTIONS_DB_RECOVERY_ERROR", e);
			scheduleDatabaseRetry(false);
			return;
		}
		map_lista_items_grid_familias = new ArrayList<>();
		// The payments shortcut is offered only on the root of type "2", for a table sale that
		// already has payments.
		boolean hasTablePaymentsButton = "2".equals(funtionGroupViewing)
				&& "0".equals(id_arbol_actual)
				&& Tpv.currentSell != null
				&& Tpv.currentSell.isVenta_mesa()
				&& Tpv.currentSell.getPaymentCount()>0;
		// The shortcut takes one cell on page 0 only, so that page asks for one row fewer and
		// later offsets shift back by one. Example with 16 cells: page 0 reads 15 rows from offset
		// 0, page 1 reads 16 from offset 15, and page 2 reads from offset 31.
		int payments_shortcut_in_page=hasTablePaymentsButton && pagina_actual==0?1:0;
		// Math.max keeps the limit at 0 or more.
		int query_limit=Math.max(0, cellsPerPage-payments_shortcut_in_page);
		int query_offset=hasTablePaymentsButton && pagina_actual>0
				?(cellsPerPage-1)+((pagina_actual-1)*cellsPerPage)
				:(pagina_actual*cellsPerPage);
		// Both queries keep the table's orden order. Type "2" uses the second query, which skips
		// rows whose visible is not 1.
		String funcionSqlEntero = "Select * from Familias_Funciones where   id_tipo="+ funtionGroupViewing + " AND id_padre ="+ id_arbol_actual.toString()+ " order by orden"  ;
		String funcionSqlTouch = "Select * from Familias_Funciones where  visible=1 AND id_tipo="+ funtionGroupViewing + " AND id_padre ="+ id_arbol_actual.toString()+ " order by orden"  ;
		String funcion_sql = funcionSqlEntero;
		if ("2".equals(funtionGroupViewing)){
			funcion_sql = funcionSqlTouch;
		}
		// Uses SQLite's "LIMIT offset,count" form.
		funcion_sql += " Limit "+query_offset + ","+query_limit;
		Cursor c  = null;
		int achieved_pos=0;
		logD(TAG,"Arbol:"+id_arbol_actual.toString()+" Sql = " + funcion_sql.toString());
		if (payments_shortcut_in_page>0) {
			// The totals are recomputed first so the label shows the current paid amount.
			Tpv.currentSell.calculateSellTotal();
			HashMap<String, String> TablePaymentsRow = new HashMap<String, String>();
			TablePaymentsRow.put("id_familia", "");
			TablePaymentsRow.put("nombre", Tpv.activity.getString(R.string.table_payments_shortcut, Tpv.currentSell.getPaymentCount(), Money.formatForScreen(Tpv.currentSell.getTotal_Pagado())));
			TablePaymentsRow.put("id_padre", "0");
			TablePaymentsRow.put("funcion", "tablepayments");
			TablePaymentsRow.put("icono", "");
			// Masking with 0xFFFFFF drops the alpha byte and leaves a non-negative RGB number, so
			// parseConfiguredButtonColor takes its correction branch rather than the negative-ARGB
			// branch.
			TablePaymentsRow.put("color", String.valueOf(ctx.getResources().getColor(R.color.ui_payment_shortcut_background) & 0xFFFFFF));
			// "-1" means no configured text colour.
			TablePaymentsRow.put("color_letra", "-1");
			TablePaymentsRow.put("group_password", "");
			TablePaymentsRow.put("min_level", "0");
			map_lista_items_grid_familias.add(TablePaymentsRow);
			// Counts the shortcut as a filled cell for the padding and the empty-page checks.
			achieved_pos++;
		}
		int recovered_rows = 0;
		try {
			c = db.rawQuery(funcion_sql,null);
			// With no rows, moveToFirst is false, and only the shortcut, if there is one, reaches
			// the padding step.
			if (c!=null && c.moveToFirst()) {
			
				//Si no hay acceso directo a pagos y la cantidad de objetos es menor al maximo cambiamos el grid de la pantalla a un cuadrado.
				
				if(!hasTablePaymentsButton && c.getCount()<cellsPerPage){
				
					// Applies only with no shortcut and fewer rows than a full page. The square
					// side comes from the row count: 5 rows give sqrt 2, so maxNum_Columnas and
					// maxNum_filas become 3.
					int squareRootSide = (int)Math.sqrt(c.getCount());

					logD(TAG,"Montar_Lista_familias Puedo montar de SQR " + String.valueOf(squareRootSide));
					maxNum_Columnas	= maxNum_filas = squareRootSide+1;    
					// resizeObjects is called with no completion action; its callback updates the
					// cell sizes and redraws the current adapter.
					resizeObjects(null);
			
				} else {

					maxNum_Columnas = gridColumns;
					maxNum_filas    = gridRows;
					resizeObjects(null);

				}					

					
				do {
					// Counted before the row is parsed, so a row that fails still counts. The
					// failure itself is handled through recovered_rows.
					achieved_pos++;
					try {
						HashMap<String, String> map = new HashMap<>();
						// The function code is normalized from the id and the raw funcion value
						// before use.
						String function_code = TpvFunctionCodes.normalizeCatalogFunction(c.getString(c.getColumnIndex("id_familia")), c.getString(c.getColumnIndex("funcion")));
						// A row whose function, name and icon are all empty after trimming is
						// treated as an empty button.
						boolean emptyButton = android.text.TextUtils.isEmpty(function_code == null ? null : function_code.trim())
								&& android.text.TextUtils.isEmpty(c.getString(c.getColumnIndex("nombre")) == null ? null : c.getString(c.getColumnIndex("nombre")).trim())
								&& android.text.TextUtils.isEmpty(c.getString(c.getColumnIndex("icono")) == null ? null : c.getString(c.getColumnIndex("icono")).trim());
						// Hidden, repair-hidden and empty rows still take a cell, shown blank, so
						// the remaining rows keep their positions. The blank map carries every key
						// because getView calls toString on each value.
						if(c.getString(c.getColumnIndex("visible")).toString().equals("0") || RepairModuleEntry.hidden(function_code) || emptyButton){
							map.put("id_familia", "");
							map.put("nombre", "");
							map.put("id_padre", "");
							map.put("funcion", "");
							map.put("icono", "");
							map.put("color", "-1");
							map.put("color_letra", "-1");
							map.put("group_password", "");
							map.put("min_level", "0");
						} else {
							// min_level may be absent from the table. A missing column or a null
							// value falls back to "0".
							int minLevelPosition = c.getColumnIndex("min_level");
							map.put("id_familia", c.getString(c.getColumnIndex("id_familia")).toString());
							map.put("nombre", c.getString(c.getColumnIndex("nombre")).toString());
							map.put("id_padre", c.getString(c.getColumnIndex("id_padre")).toString());
							map.put("funcion", function_code);
							map.put("icono", c.getString(c.getColumnIndex("icono")).toString());
							map.put("color", c.getString(c.getColumnIndex("color")).toString());
							map.put("color_letra", c.getString(c.getColumnIndex("color_letra")).toString());
							map.put("group_password", c.getString(c.getColumnIndex("group_password")).toString());
							map.put("min_level", minLevelPosition >= 0 && c.getString(minLevelPosition) != null
									? c.getString(minLevelPosition).toString() : "0");
						}
						map_lista_items_grid_familias.add(map);
					} catch (Exception rowError) {
						// Per-row errors are logged and counted, and the page is then discarded as
						// a whole further down.
						recovered_rows++;
						DiagnosticLog.e(TAG, "FUNCTIONS_ROW_ERROR type=" + funtionGroupViewing
								+ " family=" + id_arbol_actual + " page=" + pagina_actual, rowError);
					}
				} while (c.moveToNext());
				c.close();
			}
		} catch (Exception databaseError) {
			DiagnosticLog.e(TAG, "FUNCTIONS_LOAD_ERROR type=" + funtionGroupViewing
					+ " family=" + id_arbol_actual + " page=" + pagina_actual
					+ " db=" + DiagnosticLog.databaseState(db), databaseError);
			// A query failure also counts as a recovered row, so it reaches the same
			// restore-and-retry path.
			recovered_rows++;
		} finally {
			// Closes the cursor on every path, including after the early close inside the loop.
			if (c != null && !c.isClosed()) c.close();
		}
		// Any failure puts back the previous list without rebinding and schedules a counted retry.
		if (recovered_rows > 0) {
			map_lista_items_grid_familias = previousGrid;
			scheduleDatabaseRetry(false);
			return;
		}
		// Stepping past the last page gives no rows, so the page is decreased and the load
		// repeated. Example: pressing next on the last page 2 asks for page 3 and ends by
		// reloading page 2. The recursion stops at page 0.
		if (achieved_pos==0 && pagina_actual>0){
			DiagnosticLog.i(TAG, "FUNCTIONS_PAGE_END type=" + funtionGroupViewing
					+ " family=" + id_arbol_actual + " requestedPage=" + pagina_actual
					+ " fallbackPage=" + (pagina_actual - 1));
			pagina_actual--;
			map_lista_items_grid_familias = previousGrid;
			mountFuntionsGroups();
			return;
		}
		if(achieved_pos == 0) DiagnosticLog.w(TAG, "FUNCTIONS_LOAD_EMPTY type=" + funtionGroupViewing
				+ " family=" + id_arbol_actual + " page=" + pagina_actual
				+ " db=" + DiagnosticLog.databaseState(db));
		// An empty page while a saved snapshot exists is treated as a load problem rather than
		// real emptiness, so the previous list stays and a retry follows.
		if(achieved_pos == 0 && ButtonGridSnapshotCache.has("functions")) {
			map_lista_items_grid_familias = previousGrid;
			scheduleDatabaseRetry(false);
			return;
		}
		// Pads with blank cells so the grid always shows a full page. Example: 16 cells with 11
		// filled add 5 blanks.
		if(achieved_pos<cellsPerPage){
			
			for(int x=achieved_pos;x<cellsPerPage;x++){
				HashMap<String, String> map = new HashMap<>();
				map.put("id_familia", "");
				map.put("nombre", "");
				map.put("id_padre", "");
				map.put("funcion", "");
				map.put("icono", "");
				map.put("color", "-1");
				map.put("color_letra", "-1");
				map.put("group_password", "");
				map.put("min_level", "0");
				map_lista_items_grid_familias.add(map);
			}
		}

		// New data means new labels, so the shared text and icon sizes are recomputed during the
		// next getView.
		uniformAutoTextSizePx = 0;
		automaticIconSizePx = 0;
		// Binding happens before the success mark, so the snapshot saved there matches what is
		// shown.
		bindCurrentFunctionsGrid();
		markDatabaseLoadSuccessful();
	}

	private void bindCurrentFunctionsGrid() {
		// Nothing is bound without a grid or a list, for example before any load has succeeded.
		if (gridViewContainer == null || map_lista_items_grid_familias == null) {
			return;
		}
		// A new adapter is built on the current list every time. SimpleAdapter fills objName from
		// nombre and funcion from funcion before getView restyles the cell.
		adapter = new SpecialAdapterFunctionsBotoneraFunctions(getCtx(), map_lista_items_grid_familias, R.layout.detail_function_button, new String[]{"nombre", "funcion" ,}, new int[] {R.id.objName, 	R.id.funcion});
		try {gridViewContainer.setAdapter(adapter);
		
		} catch (Exception e) { e.printStackTrace();}
	}

	private void scheduleDatabaseRetry(boolean immediate) {
		// Only one retry can be pending; further calls while one waits do nothing.
		if (gridViewContainer == null || databaseRetryScheduled) {
			return;
		}
		// If the current list shows no buttons, the cached grid is displayed without changing the
		// navigation state, so the user does not face an empty grid while waiting.
		if (!ButtonGridSnapshotCache.hasVisibleContent(map_lista_items_grid_familias)) {
			restoreLastSuccessfulGrid(false);
		}
		// Clicks are blocked until a load succeeds or the retries run out.
		gridViewContainer.setEnabled(false);
		if (!immediate) {
			// Immediate retries, used during maintenance, do not count toward the limit.
			databaseRetryFailures++;
		}
		// After the sixth counted failure the snapshot is restored together with its navigation
		// state. Without a snapshot, the last good navigation values are put back and the current
		// list is rebound if it shows anything.
		if (databaseRetryFailures > 5) {
			boolean restored = restoreLastSuccessfulGrid(true);
			if (!restored) {
				id_arbol_actual = lastSuccessfulTreeId;
				Texto_Rutas_Pulsadas = lastSuccessfulRoute;
				funtionGroupViewing = lastSuccessfulFunctionGroup;
				pagina_actual = lastSuccessfulPage;
				restored = ButtonGridSnapshotCache.hasVisibleContent(map_lista_items_grid_familias);
				if (restored) bindCurrentFunctionsGrid();
			}
			gridViewContainer.setEnabled(true);
			DiagnosticLog.w(TAG, "FUNCTIONS_LOAD_RETRY_EXHAUSTED restoredFamily=" + id_arbol_actual
					+ " type=" + funtionGroupViewing);
			// Tells the user whether a cached grid could be shown.
			if (ctx != null) DialogFunctions.showToastLong(ctx, restored
					? R.string.database_temporarily_unavailable
					: R.string.database_temporarily_unavailable_no_cache);
			return;
		}
		databaseRetryScheduled = true;
		// The delay grows with failures: 250, 500, 750, 1000 and 1250 ms for counted retries, and
		// 350 ms for immediate ones.
		long delay = immediate ? 350 : databaseRetryFailures * 250L;
		gridViewContainer.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Cleared before reloading so the reload can schedule another retry if it fails
				// again.
				databaseRetryScheduled = false;
				mountFuntionsGroups();
			}
		}, delay);
	}

	private void markDatabaseLoadSuccessful() {
		// Only a grid that shows buttons counts as success. An all-blank page leaves the failure
		// count and the saved state untouched.
		if (!ButtonGridSnapshotCache.hasVisibleContent(map_lista_items_grid_familias)) return;
		databaseRetryFailures = 0;
		lastSuccessfulTreeId = id_arbol_actual;
		lastSuccessfulRoute = Texto_Rutas_Pulsadas;
		lastSuccessfulFunctionGroup = funtionGroupViewing;
		lastSuccessfulPage = pagina_actual;
		HashMap<String, String> state = new HashMap<>();
		state.put("tree", id_arbol_actual);
		state.put("route", Texto_Rutas_Pulsadas);
		state.put("type", funtionGroupViewing);
		state.put("page", String.valueOf(pagina_actual));
		// Saved under the key "functions" with the rows and the navigation state that
		// restoreLastSuccessfulGrid reads back.
		ButtonGridSnapshotCache.save("functions", map_lista_items_grid_familias, state);
		if (gridViewContainer != null) gridViewContainer.setEnabled(true);
	}

	/**
	 * With adjustNavigationState false, only the rows are shown and tree, route, type and page
	 * stay as they are. With true, those are restored as well, defaulting to the last good values
	 * when the snapshot lacks a key.
	 */
	private boolean restoreLastSuccessfulGrid(boolean adjustNavigationState) {
		ButtonGridSnapshotCache.Snapshot snapshot = ButtonGridSnapshotCache.load("functions");
		if (snapshot == null) return false;
		if (adjustNavigationState) {
			id_arbol_actual = snapshot.getState("tree", lastSuccessfulTreeId);
			Texto_Rutas_Pulsadas = snapshot.getState("route", lastSuccessfulRoute);
			funtionGroupViewing = snapshot.getState("type", lastSuccessfulFunctionGroup);
			pagina_actual = snapshot.getIntState("page", lastSuccessfulPage);
		}
		map_lista_items_grid_familias = snapshot.getRows();
		bindCurrentFunctionsGrid();
		DiagnosticLog.i(TAG, "FUNCTIONS_LAST_VALID_RESTORED navigation=" + adjustNavigationState
				+ " type=" + funtionGroupViewing + " family=" + id_arbol_actual);
		return true;
	}



	/* ####################################<< FUNCION: getFuntionsGroupViewing()>>###########################################
	 Retorna el tipo de grupo de funciones a mostrar, ya se lo han asignado.
	  
	 ID TIPO FAMILIA
	-1 -> Todos los tipos
	 0 -> Configuraciones
	 1 -> Caja
	 2 -> Orden de Mesa
	 3 -> Informe
	---------------------------------------------------------------------------------------------------------------- */
	public String getFuntionsGroupViewing(){
		return funtionGroupViewing;
	}
	/* ####################################<< FUNCION: setFuntionGroupViewing(String)>> ################################
	Definimos el tipo de grupo de funciones a mostrar y volvemos a la raíz del árbol.
	@param tipo_familia : String
	*/
	public void setFuntionGroupViewing(String tipo_familia){
		//TIPOS DE FAMILIAS
		// -1 -> Todos los tipos
		// 0 -> Configuraciones
		// 1 -> Caja
		// 2 -> Orden de Mesa
		// 3 -> Informe

		funtionGroupViewing = tipo_familia;
		// Changing the type resets the tree to the root but leaves the route text and the page
		// unchanged. The grid is not reloaded here.
		id_arbol_actual = "0";
	}
	/* ------------------------------------------------------------------------------------------------------------------------
	 *		Vuelve a la raíz del árbol de funciones
	 */
	private void Grid_Rutas_Reiniciar() {
		
		
		Texto_Rutas_Pulsadas    = "0";
		logD(TAG,"Nueva_familia_reinicia" + Texto_Rutas_Pulsadas.toString());
		id_arbol_actual         = "0";
		// Always 0, because "0".split("#") has one element.
		pagina_actual           = Texto_Rutas_Pulsadas.split("#").length-1;
	}
	/* ------------------------------------------------------------------------------------------------------------------------
	 *		Entra en la familia pulsada guardando la página y familia actuales en la ruta
	 */
	public void Grid_Rutas_Pulsado_ID(String id_familia) {
		logD(TAG,"Nueva_familia: " + Texto_Rutas_Pulsadas.toString());
		// Pushes the current page and family as one step so that Back can return to the same page.
		// Example: at page 2 of the root, entering family 15 gives "0#2_0", page 0 and tree "15".
		Texto_Rutas_Pulsadas += "#"+pagina_actual+"_"+ id_arbol_actual.toString();
		pagina_actual = 0;
		id_arbol_actual = id_familia.toString();
		logD(TAG,"Nueva_familia" + Texto_Rutas_Pulsadas.toString());
	}
	
	/**
	 * Al atras en el grid de funciones:
	 * 1. Si hay paginas anteriores en la familia actual, solo retrocedemos una pagina.
	 * 2. Si ya estamos en la primera página volvemos a la familia padre.
	 * 3. Si ya estamos en la primera página y no hay familia padre reiniciamos la ruta.
	 */
	public void Grid_Rutas_Pulsado_Boton_Atras() {
		// First rule: back only moves one page, and reloads here.
		if (pagina_actual > 0) {
			pagina_actual--;
			mountFuntionsGroups();
			return;
		}

		// String.split drops trailing empty strings, so the trailing "#" left by the rebuild below
		// does not add an empty last step.
		String[] aux_texto_rutas_pulsadas = Texto_Rutas_Pulsadas.split("#");
		logD(TAG, "Nueva_familia_atras" + Texto_Rutas_Pulsadas.toString() + "--->" + aux_texto_rutas_pulsadas[aux_texto_rutas_pulsadas.length - 1].toString());

		if (aux_texto_rutas_pulsadas.length > 1) {

			String  ultimo_paso  = aux_texto_rutas_pulsadas[aux_texto_rutas_pulsadas.length -1].toString();
			String[] lar_ultimo_paso  = ultimo_paso.split("_");

			// A step of the form page_id restores both values; for example "2_0" gives page 2 of
			// the root.
			if (lar_ultimo_paso.length > 1) {
				// Si el ultimo paso tiene pagina e id de la familia, los recuperamos
				pagina_actual    = Integer.valueOf(lar_ultimo_paso[0].toString());
				id_arbol_actual  = String.valueOf(lar_ultimo_paso[1].toString());
			} else {
				//En el  otro caso asignamos el valor por defecto
				id_arbol_actual = "0";
				pagina_actual = 0;
			}

			//Quitamos el último paso de la string
			String aux = "";
			// Rebuilds the route without its last step, ending in "#". Example: ["0", "2_0"]
			// becomes "0#".
			for (int x=0; x<aux_texto_rutas_pulsadas.length-1; x++){
				aux += aux_texto_rutas_pulsadas[x]+"#";
			}
			Texto_Rutas_Pulsadas = aux;
			logD(TAG, "Nueva_familia_reinicia" + "->>>" +Texto_Rutas_Pulsadas.toString());
		} else {
			// No steps are left, so the route resets to the root marker. The page is already 0
			// here, so it stays 0.
			Texto_Rutas_Pulsadas = "0";
			pagina_actual -= 1;
			if (pagina_actual<0) pagina_actual=0;
		}
	}

	private static void logD(String tag, String message) {
		if (show_log) {
			AppLog.d(tag, message);
		}
	}

//------------------------------------------------------------
//Listener de la clase sin uso: cada boton tiene su propio onclick
//------------------------------------------------------------
	@Override
	public void onClick(View v) {
	}            


	/**
	 * A SimpleAdapter over the shared item list that restyles each bound cell from the outer
	 * class's state and attaches the click handling.
	 */
	private class SpecialAdapterFunctionsBotoneraFunctions extends SimpleAdapter {
		public SpecialAdapterFunctionsBotoneraFunctions(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to) {
			super(context, items, resource, from, to);
		}

					// En custom grid view override metodo GetView()
		@Override
		@SuppressWarnings({"unused", "FieldCanBeLocal"})
		public View getView(final int position, View convertView, ViewGroup parent) {
			// SimpleAdapter creates or reuses the cell view and binds nombre and funcion.
			// Everything below restyles that view, so each branch has to reset what another item
			// may have set on a reused view.
			View v = super.getView(position, convertView, parent);   // Creo una nueva vista para el objeto en su position correspondiente
						// Buscamos el LinearLayout container del boton para manejar su tamaño 
			final LinearLayout linearLayoutButtonContainer = (LinearLayout) v.findViewById(R.id.linearLayoutButtonContainer);
						// Cambiamos el width y el height del LinearLayout container
						// Asignandole los valores de cellsize obtenidos anteriormente.
			ViewGroup.LayoutParams params = linearLayoutButtonContainer.getLayoutParams();
			// Every cell gets the same size, from the last measurement.
			params.width  = cellWidth;
			params.height = cellHeight;
			// All fields are read as strings. Blank placeholder rows store empty strings and "-1"
			// colours.
			String txt_id_familia  = map_lista_items_grid_familias.get(position).get("id_familia").toString();
			String txt_funcion     = map_lista_items_grid_familias.get(position).get("funcion").toString();
			String txt_icono       = map_lista_items_grid_familias.get(position).get("icono").toString();
						// Puede haber un parealelo de color de fondo del boton
			String String_color     = map_lista_items_grid_familias.get(position).get("color").toString();
			String String_color_texto = map_lista_items_grid_familias.get(position).get("color_letra").toString();
						// cuadramos objetos
			final TextView textView  = (TextView)v.findViewById(R.id.objName);
			ImageView imageView = (ImageView)v.findViewById(R.id.imagen_boton);
			ImageView imageViewIcon = (ImageView)v.findViewById(R.id.icono_funcion);
			ImageView imageViewTipo_grupo = (ImageView)v.findViewById(R.id.tipo_grupo);
			ViewGroup.LayoutParams imageViewIcon_params = imageViewIcon.getLayoutParams();
			ViewGroup.LayoutParams params_imageViewIcon = imageViewIcon.getLayoutParams();


			// The label text as bound by SimpleAdapter, used for the choice between one and two
			// lines.
			final String text = String.valueOf(textView.getText());
						// Ajustamos el tamaño del icono para que se ajuste a las medidas de la botonera
			//Si es boton vacio -> Emptyfamliab <- sustituimos la imagen del boton
			//If es un boton de familia  -> Family <- sustituimos la imagen del boton
			if (tpvButtonGridAutonoposStyle) {
				// The modern style delegates to applyAutonoposFunctionButtonStyle and the other
				// path styles inline. In automatic mode the shared size is computed once, by the
				// first cell drawn after a reset.
				if (Functions.isAutomaticFontSize(Globals.buttonsFontSize) && uniformAutoTextSizePx <= 0) {
					calculateAutonoposAutomaticFunctionTypography(textView);
				}
				applyAutonoposFunctionButtonStyle(linearLayoutButtonContainer, imageView, textView,
						imageViewIcon, imageViewTipo_grupo, txt_id_familia, txt_funcion, String_color,
						String_color_texto, txt_icono);
			} else {
				// A cell is empty with neither id nor function, a family with an id but no
				// function, and a function otherwise.
				boolean emptyCell = txt_id_familia.equals("") && txt_funcion.equals("");
				boolean familyCell = txt_funcion.equals("") && !txt_id_familia.equals("");
				String[] words = text.split(" ");
				// Labels with spaces may wrap to two lines; single words stay on one.
				if(words.length > 1) {
					textView.setMaxLines(2);
				} else {
					textView.setMaxLines(1);
				}
				// Outside the horizontal layout, icons are dropped entirely by clearing txt_icono,
				// so the icon step below skips them.
				if(!Globals.opt_montar_pantalla_horizontal){
					imageViewIcon.setVisibility(View.GONE);
					txt_icono = "";
				} else{
					ViewGroup.LayoutParams temp = recalcula_tamano_icono(params);
					imageViewIcon_params.width	= temp.width;
					imageViewIcon_params.height = temp.height;
				}
				ViewGroup.LayoutParams params_imageViewTipo_grupo = imageViewTipo_grupo.getLayoutParams();
				//Si el grid es cuadrado
				if(cellWidth>cellHeight){
					// The group marker's side is one fifth of the shorter cell side. Example: a
					// 200 x 100 cell gives 20 px.
					params_imageViewTipo_grupo.width = cellHeight/5;
					params_imageViewTipo_grupo.height= cellHeight/5;
				} else {
					params_imageViewTipo_grupo.width = cellWidth/5;
					params_imageViewTipo_grupo.height= cellWidth/5;
				}
				imageView.setImageDrawable(null);
				textView.setBackgroundColor(Color.TRANSPARENT);
				if (tpvButtonGridBaseModernStyle) {
					imageView.setBackgroundResource(emptyCell ? R.drawable.tpv_base_grid_empty
							: familyCell ? R.drawable.tpv_base_grid_family : R.drawable.tpv_base_grid_article);
				}
				// Zero means no usable configured colour, and the default drawables stay.
				int color_botonera = parseConfiguredButtonColor(String_color, false);
				boolean color_botonera_correcto = color_botonera != 0;
				if (color_botonera_correcto) {
					logD("color Diferente:", String_color);
					if (tpvButtonGridBaseModernStyle) {
						imageView.setBackground(makeBaseModernFunctionDrawable(color_botonera, familyCell));
					} else {
						textView.setBackground(makeConfiguredFunctionButtonDrawable(color_botonera));
					}
				}
				// Families show the group marker and the default text colour. Other cells without
				// a configured colour get the blue empty-family drawable in the classic,
				// non-base-modern style.
				if (txt_funcion.equals("") && !txt_id_familia.equals("")) {
					imageViewTipo_grupo.setVisibility(View.VISIBLE);
					textView.setTextColor(ctx.getResources().getColor(R.color.ui_grid_function_text));
				} else {
					imageViewTipo_grupo.setVisibility(View.GONE);
					if (!color_botonera_correcto) {
						if (!tpvButtonGridBaseModernStyle) {
							imageView.setImageResource(R.drawable.botonera_azul_boton_familia_vacia);
							textView.setBackgroundResource(R.drawable.botonera_azul_boton_familia_vacia);
						}
						textView.setTextColor(ctx.getResources().getColor(R.color.ui_grid_function_text));
					}
				}
				// Final text colour: the configured text colour if it is readable on the
				// background, otherwise black or white by contrast. With no background colour, the
				// configured or default colour is used.
				textView.setTextColor(resolveButtonTextColor(parseConfiguredButtonColor(String_color_texto, false), color_botonera,
						ctx.getResources().getColor(R.color.ui_grid_function_text)));
				boolean autoFontMode = Functions.isAutomaticFontSize(Globals.buttonsFontSize);
				if (autoFontMode && uniformAutoTextSizePx <= 0) {
					calculateAutomaticFunctionTypography(textView);
				}
				// The icon is hidden by default and shown again below only when a drawable is
				// found.
				imageViewIcon.setVisibility(View.GONE);
				textView.setGravity(Gravity.CENTER);
				// Side padding scales with the cell width and is at least 1 px. Example: 200 px
				// gives 5 px.
				int textPadding = Math.max(1, cellWidth / 40);
				textView.setPadding(textPadding, 0, textPadding, 0); // right - sin espacio
				// In automatic mode, icons are shown only if calculateAutomaticFunctionTypography
				// decided they fit.
				if (!txt_icono.equals("") && (!autoFontMode || showIconsInAutomaticMode)) {
					try {
						String icono = "drawable/" + txt_icono;
						// The icon name resolves as drawable/<name>; 0 means there is no such
						// drawable.
						int imageResource = resources.getIdentifier(icono, null, ctx.getPackageName());
						if (imageResource > 0) {
							if (autoFontMode) {
								imageViewIcon_params.width = automaticIconSizePx;
								imageViewIcon_params.height = automaticIconSizePx;
								imageViewIcon.setPadding(0, 0, 0, 0);
							}
							textView.setGravity(Gravity.CENTER);
							imageViewIcon.setBackgroundResource(imageResource);
							imageViewIcon.setVisibility(View.VISIBLE);
							int iconGap = Math.max(1, cellWidth / 50);
							// The left padding reserves the icon width plus a gap so the label
							// does not run under the icon.
							textView.setPadding(imageViewIcon_params.width + iconGap, 0, textPadding, 0);
						} else {
							imageViewIcon.setVisibility(View.GONE); // Icono no encontrado
						}
					} catch (Exception e) {
						imageViewIcon.setVisibility(View.GONE);
					}
				}
				// El icono de grupo solo se muestra en familias y si hay sitio para iconos
				boolean showFamilySubmenuIcon = txt_funcion.equals("") && !txt_id_familia.equals("")
						&& (!autoFontMode || showIconsInAutomaticMode);
				imageViewTipo_grupo.setVisibility(showFamilySubmenuIcon ? View.VISIBLE : View.GONE);
			}
			// Applies the shared automatic size or the configured font rules, in both styling
			// paths, with at most 2 lines.
			if (Functions.isAutomaticFontSize(Globals.buttonsFontSize)) {
				if (uniformAutoTextSizePx <= 0) {
					calculateAutomaticFunctionTypography(textView);
				}
				Functions.applyFixedTextSizePx(textView, uniformAutoTextSizePx, 2);
			} else {
				Functions.applyFontRules(textView, Globals.buttonsFontSize, 2);
			}
			// Only cells with a function can be blocked; families and blanks are never dimmed.
			boolean blockedByLicense = !txt_funcion.trim().isEmpty()
					&& !AutonoposLicensePolicy.isFunctionAllowed(txt_funcion);
			v.setAlpha(blockedByLicense ? 0.55f : 1f);
			if (blockedByLicense) {
				// The badge names the minimum mode given by AutonoposLicensePolicy, using a
				// different string when the current license has expired.
				textView.setText(textView.getText() + " · " + ctx.getString(
						AutonoposLicensePolicy.isCurrentLicenseExpired()
								? R.string.autonopos_license_invalid_badge
								: R.string.autonopos_license_mode_badge,
						AutonoposLicensePolicy.minimumMode(txt_funcion)));
			}
			if (tpvButtonGridBaseModernStyle && !tpvButtonGridAutonoposStyle) {
				Functions.fitButtonLabel(textView);
			}
			// Classic modal theme inside the separate screen: the icon is looked up by its plain
			// drawable name, backgrounds are cleared, and centerFunctionIconAndName lays out the
			// icon and label together.
			if (screenShowActivity != null && ClassicModalTheme.enabled(ctx)) {
				String iconName = map_lista_items_grid_familias.get(position).get("icono");
				int iconRes = iconName == null ? 0 : resources.getIdentifier(
						iconName, "drawable", ctx.getPackageName());
				textView.setBackgroundColor(Color.TRANSPARENT);
				imageViewIcon.setBackgroundColor(Color.TRANSPARENT);
				imageViewIcon.setPadding(0, 0, 0, 0);
				imageViewIcon.setAdjustViewBounds(false);
				imageViewIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageViewIcon.setImageResource(iconRes);
				imageViewIcon.setVisibility(iconRes != 0 ? View.VISIBLE : View.GONE);
				// In this theme the automatic size is replaced by the fixed 17sp action dimension.
				if (Functions.isAutomaticFontSize(Globals.buttonsFontSize)) {
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							resources.getDimension(R.dimen.ui_type_action_17sp));
				}
				centerFunctionIconAndName(textView, imageViewIcon);
			}
			if (tpvButtonGridAutonoposStyle && (AutonoposLicensePolicy.isAutonoposBuild()
					|| ctx.getResources().getBoolean(R.bool.uiUseBrandPalette))) {
				centerFunctionIconAndName(textView, imageViewIcon);
			}
			// Brand-palette cells get card styling from GridButtonAppearance and lose the submenu
			// arrow that was added as text.
			if (ctx.getResources().getBoolean(R.bool.uiUseBrandPalette)) {
				boolean familyCell = !txt_id_familia.isEmpty() && txt_funcion.isEmpty();
				boolean emptyCell = txt_id_familia.isEmpty() && txt_funcion.isEmpty();
				GridButtonAppearance.card(ctx, v, linearLayoutButtonContainer, imageView,
						familyCell, emptyCell);
				textView.setText(textView.getText().toString()
						.replace(" ▸", ""));
			}

						// Listener OnClick del boton
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// lestura del nombre, id_familia y funcion que se va a ejecutar
					final String txt_id_familia  = map_lista_items_grid_familias.get(position).get("id_familia").toString();
					String function  = map_lista_items_grid_familias.get(position).get("funcion").toString();
					final String password = map_lista_items_grid_familias.get(position).get("group_password").toString();
					int minimumGroupWaiterLevel = Functions.mathIntegerFromString(
							map_lista_items_grid_familias.get(position).get("min_level"), 0);
					logD(TAG, "On click dentro de grid " + function.toString());
					// An empty function means a family cell; blank cells, which have no id either,
					// do nothing.
					if (function.equals("")) {
						//EL campo funcion esta vacio nos valemos de la otra variable para ver si tenemos un grupo
						if (!txt_id_familia.equals("") ){
							Runnable grantAccess = new Runnable() {
								@Override
								public void run() {
									Grid_Rutas_Pulsado_ID(txt_id_familia);
									mountFuntionsGroups();
								}
							};
							int selectedWaiterLevel = DeletePermissionManager.waiterLevel(
									Tpv.selectedWaiter);
							// A password is asked when the group has no minimum level (0) or when
							// the selected waiter's level is at or below it. Example: minimum 3
							// and waiter level 5 skip the password.
							boolean waiterNeedsPassword = minimumGroupWaiterLevel == 0
									|| selectedWaiterLevel <= minimumGroupWaiterLevel;
							// With no password configured, or with a waiter above the minimum
							// level, the family is entered at once.
							if (password.equals("") || !waiterNeedsPassword){ grantAccess.run(); return;}
							String button_name = map_lista_items_grid_familias.get(position).get("nombre").toString();
							// The entry action is stored in Globals, and the number screen is
							// started with the expected password and a title naming the button.
							Globals.setPendingFunctionGroupPasswordSuccess(grantAccess);
							Globals.Ultimo_Estado = Globals.Posicion_Actual.Pedir_Clave_Grupo_Funciones;

							Intent p = new Intent(ctx, ScreenGetNumber.class);
							// NEW_TASK is needed because ctx is only typed as Context and may not
							// be an activity.
							p.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							p.putExtra("title", String.format(ctx.getResources().getString(R.string.botonera_functions_ask_password), button_name));
							p.putExtra("defaultValue", "");
							p.putExtra("password", password);
							ctx.startActivity(p);


						}
					} else {
						//EL campo funcion tiene una funcion por lo tanto se la pasamos al tpv.class
						if (!AutonoposLicenseUi.requireFunction(Tpv.activity, function)) return;
						final String functionToExecute = function.toString();
						// When shown in the separate functions screen, that screen is hidden and
						// finished first, and the function runs 100 ms later.
						if (Globals.screenFunctionsIsLoad && screenShowActivity!=null){

							// Cerramos la pantalla de la activity y ejecutamos la funcion con un handler
							// cuando se haya cerrado

							setVisibilityInternal(false);
							screenShowActivity.finish();
							Globals.screenFunctionsIsLoad = false;

							// new Handler() binds to the calling thread's looper, which here is
							// the UI thread running the click.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run(){
									Tpv.Funcion_Pulsada(functionToExecute);

								}
							}, 100);
						} else {
							Tpv.Funcion_Pulsada(functionToExecute);
						}
					}
				} //fin onClick
			});

			// Registers the cell under function:<code>, under function_group:<id>, or under an
			// empty key for blanks.
			if (!txt_funcion.trim().equals("")) {
				DemoTargetRegistry.register("function:" + txt_funcion.trim(), v, String.valueOf(textView.getText()));
			} else if (!txt_id_familia.trim().equals("")) {
				DemoTargetRegistry.register("function_group:" + txt_id_familia.trim(), v, String.valueOf(textView.getText()));
			} else {
				DemoTargetRegistry.register("", v, "");
			}
			// Each cell is also given to BotoneraSwipeNavigator with the page buttons, like the
			// grid in the constructor.
			BotoneraSwipeNavigator.attach(TAG, v, buttonPrevious, buttonNext);
			return v;
		} // Fin de function GetView

		/**
		 * Computes one text size for every labelled item on the page, both with and without icon
		 * space, and decides whether icons are shown. Example: a 200 x 100 cell gives an icon of
		 * min(55, 56) = 55 px, a gap of 4 and 141 px of text width beside an icon.
		 */
		private void calculateAutomaticFunctionTypography(TextView sample) {
			List<CharSequence> texts = new ArrayList<>();
			List<Integer> widthsWithoutIcon = new ArrayList<>();
			List<Integer> widthsWithIcon = new ArrayList<>();
			int iconSize = Math.min(Math.round(cellHeight * 0.55f), Math.round(cellWidth * 0.28f));
			iconSize = Math.max(1, iconSize);
			int iconGap = Math.max(1, cellWidth / 50);
			boolean hasIcons = false;
			if (map_lista_items_grid_familias != null) {
				for (HashMap<String, String> item : map_lista_items_grid_familias) {
					String text = item.get("nombre");
					// Blank cells are skipped so they do not pull the size down.
					if (text == null || text.trim().equals("")) continue;
					String icon = item.get("icono");
					boolean itemHasIcon = icon != null && !icon.trim().equals("");
					hasIcons = hasIcons || itemHasIcon;
					texts.add(text);
					widthsWithoutIcon.add(cellWidth);
					widthsWithIcon.add(Math.max(1, cellWidth - (itemHasIcon ? iconSize + iconGap : 0)));
				}
			}
			// With no labels at all, the sample's own text keeps the calculation defined.
			if (texts.isEmpty()) {
				texts.add(sample.getText());
				widthsWithoutIcon.add(cellWidth);
				widthsWithIcon.add(cellWidth);
			}
			int withoutIcon = Functions.calculateUniformTextSizePx(sample, texts, widthsWithoutIcon, cellHeight, 2);
			int withIcon = Functions.calculateUniformTextSizePx(sample, texts, widthsWithIcon, cellHeight, 2);
			// Caps the text at 28% of the cell height on screens whose smallest width is 600dp or
			// more, and at 32% otherwise. Example: 100 px cells on a smaller screen cap at 32 px.
			float displayFactor = resources.getConfiguration().smallestScreenWidthDp >= 600 ? 0.28f : 0.32f;
			int buttonLimit = Math.max(1, Math.round(cellHeight * displayFactor));
			withoutIcon = Math.min(withoutIcon, buttonLimit);
			withIcon = Math.min(withIcon, buttonLimit);
			// Icons are shown only if some item has one, the size with icon space keeps at least
			// 88% of the plain size, and the icon is at least 1.5 times the text size and at least
			// 22dp.
			showIconsInAutomaticMode = hasIcons && withIcon >= Math.round(withoutIcon * 0.88f)
					&& iconSize >= Math.round(withIcon * 1.5f) && iconSize >= dp(22);
			automaticIconSizePx = iconSize;
			uniformAutoTextSizePx = showIconsInAutomaticMode ? withIcon : withoutIcon;
		}

		private void calculateAutonoposAutomaticFunctionTypography(TextView sample) {
			List<CharSequence> texts = new ArrayList<>();
			List<Integer> widths = new ArrayList<>();
			// Leaves 2dp of the cell width unused, and sets the grid label padding on the sample
			// before measuring.
			int width = Math.max(1, cellWidth - dp(2));
			int horizontalPadding = resources.getDimensionPixelSize(R.dimen.ui_grid_label_padding_horizontal);
			int verticalPadding = resources.getDimensionPixelSize(R.dimen.ui_grid_label_padding_vertical);
			sample.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
			if (map_lista_items_grid_familias != null) {
				for (HashMap<String, String> item : map_lista_items_grid_familias) {
					String text = item.get("nombre");
					if (text == null || text.trim().equals("")) continue;
					String family = item.get("id_familia");
					String function = item.get("funcion");
					// Family labels are measured with the " ▸" suffix that
					// applyAutonoposFunctionButtonStyle adds outside the Autonopos build, where a
					// folder drawable is used instead.
					if (family != null && !family.equals("") && (function == null || function.equals("")) && !AutonoposLicensePolicy.isAutonoposBuild()) {
						text += " ▸";
					}
					texts.add(text);
					widths.add(width);
				}
			}
			if (texts.isEmpty()) {
				texts.add(sample.getText());
				widths.add(width);
			}
			int fittedSize = Functions.calculateUniformTextSizePx(sample, texts, widths, cellHeight, 2);
			float displayFactor = resources.getConfiguration().smallestScreenWidthDp >= 600 ? 0.28f : 0.32f;
			int limit = Math.max(1, Math.round(cellHeight * displayFactor));
			// Uses the same height caps as the other typography method.
			uniformAutoTextSizePx = Math.min(fittedSize, limit);
		}

		private void applyAutonoposFunctionButtonStyle(LinearLayout container, ImageView image,
				TextView text, ImageView icon, ImageView familyHint, String familyId,
				String function, String buttonColor, String textColor, String iconName) {
			// Classification by the two strings: no id and no function is empty, an id with no
			// function is a family, and anything else is a function.
			boolean emptyCell = familyId.equals("") && function.equals("");
			boolean familyCell = !familyId.equals("") && function.equals("");
			// The fill variant of the configured colour becomes the background, and the full
			// variant becomes the stroke.
			int color = parseConfiguredButtonColor(buttonColor, true);
			int strokeColor0 = parseConfiguredButtonColor(buttonColor, false);
			int textColor0 = parseConfiguredButtonColor(textColor, false);
			boolean hasColor = color != 0;
			int background = ctx.getResources().getColor(R.color.ui_surface);
			int stroke = ctx.getResources().getColor(R.color.autonopos_border);
			int text0 = ctx.getResources().getColor(R.color.autonopos_text);
			// Precedence runs from theme defaults to the configured colour, then to the kind of
			// cell, then to the brand palette, which overrides all of them.
			if (hasColor) {
				background = color;
				stroke = strokeColor0;
			}
			int strokeWidth;
			// Empty cells always use the muted background, border and text, ignoring configured
			// colours.
			if (emptyCell) {
				background = ctx.getResources().getColor(R.color.autonopos_background);
				stroke = ctx.getResources().getColor(R.color.autonopos_border);
				text0 = ctx.getResources().getColor(R.color.autonopos_text_muted);
				strokeWidth = 1;
			} else if (familyCell) {
				if (hasColor) {
					// The family colour is flattened onto white and used as the stroke, then
					// passed to colorFunctions.blendWithWhite with 0.70 for the fill.
					background = compositeOverWhite(color);
					stroke = compositeOverWhite(color);
					background = colorFunctions.blendWithWhite(background, 0.70f);
				} else {
					background = ctx.getResources().getColor(R.color.autonopos_primary_soft);
					stroke = ctx.getResources().getColor(R.color.autonopos_primary);
				}
				text0 = ctx.getResources().getColor(R.color.autonopos_text);
				strokeWidth = 2;
			} else {
				if (!hasColor) {
					background = ctx.getResources().getColor(R.color.ui_surface);
				}
				// Configured colours get a 2dp border and plain function cells 1dp.
				strokeWidth = hasColor ? 2 : 1;
			}
			// On a configured background the text colour is picked for contrast. Otherwise an
			// explicit text colour is used as it is.
			if (!emptyCell && hasColor) {
				text0 = resolveButtonTextColor(textColor0, background, text0);
			} else if (textColor0 != 0 && !emptyCell) {
				text0 = textColor0;
			}
			if (ctx.getResources().getBoolean(R.bool.uiUseBrandPalette)) {
				background = ctx.getResources().getColor(emptyCell
						? R.color.ui_background : R.color.ui_surface);
				stroke = ctx.getResources().getColor(R.color.ui_border);
				text0 = ctx.getResources().getColor(R.color.ui_text);
				strokeWidth = 0;
			}
			// Modal selector cells have no container padding; other cells get 1dp.
			container.setPadding(modalSelectorStyle ? 0 : dp(1), modalSelectorStyle ? 0 : dp(1),
					modalSelectorStyle ? 0 : dp(1), modalSelectorStyle ? 0 : dp(1));
			image.setImageDrawable(null);
			// Family cells in the Autonopos build use FamilyFolderDrawable and skip the text
			// arrow.
			boolean useFamilyFolder = familyCell && AutonoposLicensePolicy.isAutonoposBuild();
			image.setBackground(useFamilyFolder
					? new FamilyFolderDrawable(background, stroke, resources.getDisplayMetrics().density)
					: makeAutonoposFunctionDrawable(background, stroke, strokeWidth));
			text.setBackgroundColor(Color.TRANSPARENT);
			text.setGravity(Gravity.CENTER);
			text.setIncludeFontPadding(false);
			text.setPadding(dp(6), dp(4), dp(6), dp(4));
			text.setTextColor(text0);
			text.setMaxLines(2);
			if (familyCell && !useFamilyFolder) {
				String label = String.valueOf(text.getText());
				// Appends the indicator only once. A label that already ends with it is left
				// alone, which matters for reused views.
				if (!label.trim().equals("") && !label.endsWith(" ▸")) {
					text.setText(ctx.getString(R.string.text_with_submenu_indicator, label));
				}
			}
			boolean allowDefaultIcon = AutonoposLicensePolicy.isAutonoposBuild()
					|| ctx.getResources().getBoolean(R.bool.uiUseBrandPalette);
			// Tries modern_fn_<name> first. Families try it only when default icons are allowed.
			int iconResource = 0;
			if (iconName != null && !iconName.trim().equals("") && !emptyCell
					&& (!familyCell || allowDefaultIcon)) {
				iconResource = resources.getIdentifier("drawable/modern_fn_" + iconName.trim(),
						null, ctx.getPackageName());
			}
			// Si no existe la variante modern_fn_ se usa el icono con su propio nombre.
			if (iconResource == 0 && allowDefaultIcon && !emptyCell && iconName != null
					&& !iconName.trim().isEmpty()) {
				// Falls back to the icon's own drawable name when the modern_fn_ variant is
				// missing and default icons are allowed.
				iconResource = resources.getIdentifier(iconName.trim(), "drawable", ctx.getPackageName());
			}
			// Icons need the ui_function_button_icons resource and ThemeIconPolicy's approval.
			// Without default icons, the label must also still fit with the icon padding.
			boolean modalIcons = resources.getBoolean(R.bool.ui_function_button_icons)
					&& ThemeIconPolicy.available(ctx, iconResource) && (allowDefaultIcon
					|| autonoposTextFitsWithIcon(text));
			if (modalIcons) {
				icon.setImageResource(iconResource);
				icon.setBackgroundColor(Color.TRANSPARENT);
				icon.setPadding(0, 0, 0, 0);
				ViewGroup.LayoutParams iconLayout = icon.getLayoutParams();
				if (iconLayout != null) {
					// A fixed 22dp icon, with 30dp of side padding on the text to clear it.
					iconLayout.width = dp(22);
					iconLayout.height = dp(22);
					icon.setLayoutParams(iconLayout);
					if (iconLayout instanceof FrameLayout.LayoutParams)
						((FrameLayout.LayoutParams) iconLayout).leftMargin = dp(7);
				}
				icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
				icon.setVisibility(View.VISIBLE);
				text.setPadding(dp(30), dp(4), dp(30), dp(4));
			} else {
				icon.setVisibility(View.GONE);
				icon.setImageDrawable(null);
				text.setPadding(dp(6), dp(4), dp(6), dp(4));
			}
			if (useFamilyFolder) {
				int horizontalPadding = resources.getDimensionPixelSize(R.dimen.ui_grid_label_padding_horizontal);
				int verticalPadding = resources.getDimensionPixelSize(R.dimen.ui_grid_label_padding_vertical);
				text.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
			}
			// The classic group marker is never shown in this style.
			familyHint.setVisibility(View.GONE);
		}

		/**
		 * Lays out the icon and label as one centred block, vertical or horizontal, and sizes the
		 * label text to the room left.
		 */
		private void centerFunctionIconAndName(TextView text, ImageView icon) {
			final LinearLayout content;
			// The first call on a view replaces the FrameLayout's children with a LinearLayout
			// holding the icon, then the text. Reused views already have that parent and skip this
			// step.
			if (text.getParent() instanceof LinearLayout) {
				content = (LinearLayout) text.getParent();
			} else {
				FrameLayout parent = (FrameLayout) text.getParent();
				parent.removeView(text);
				parent.removeView(icon);
				content = new LinearLayout(ctx);
				content.setOrientation(LinearLayout.HORIZONTAL);
				content.setGravity(Gravity.CENTER);
				content.setClickable(false);
				parent.addView(content, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
				content.addView(icon);
				content.addView(text);
				// Added once, with the wrapper. After each layout the text shrinks if its widest
				// word is wider than the label. Example: 20 px text, width 101 and a widest word
				// of 150 px give floor(20 * 100 / 150) = 13 px.
				text.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
						oldRight, oldBottom) -> {
					if (stackTouchModalFunctionIcons()) return;
					TextView label = (TextView) view;
					int textWidth = right - left - label.getPaddingLeft() - label.getPaddingRight();
					float widestWord = 0f;
					for (String word : label.getText().toString().split("\\s+")) {
						widestWord = Math.max(widestWord, label.getPaint().measureText(word));
					}
					if (textWidth > 1 && widestWord > textWidth) {
						Functions.applyFixedTextSizePx(label, Math.max(1, (int)Math.floor(
								label.getTextSize() * (textWidth - 1) / widestWord)), 2);
					}
				});
			}
			boolean stackIcons = stackTouchModalFunctionIcons();
			// Horizontal when icons are not stacked and either touch-sale appearance is on or the
			// cell is at least as wide as it is tall.
			boolean horizontal = !stackIcons && (TouchSaleAppearance.enabled(ctx) || cellHeight <= cellWidth);
			content.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
			int verticalPadding = resources.getDimensionPixelSize(R.dimen.ui_grid_label_padding_vertical);
			int horizontalPadding = ctx.getResources().getBoolean(R.bool.uiUseBrandPalette)
					? GridButtonAppearance.px(ctx, R.dimen.ui_grid_card_padding)
					: dp(8);
			if (TouchSaleAppearance.enabled(ctx)) {
				horizontalPadding = resources.getDimensionPixelSize(R.dimen.touch_function_padding);
			}
			if (stackIcons) {
				horizontalPadding = resources.getDimensionPixelSize(R.dimen.ui_function_modal_cell_padding);
			}
			if (ctx.getResources().getBoolean(R.bool.uiUseBrandPalette)) {
				verticalPadding = horizontalPadding;
			}
			content.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
			boolean hasIcon = icon.getVisibility() == View.VISIBLE;
			// Horizontal: the cell height minus padding and 10dp, clamped to between 16dp and
			// 26dp. Vertical: a third of the free height, at most 32dp and at most the width minus
			// 24dp, and at least 1.
			int iconSize = horizontal
					? Math.min(dp(26), Math.max(dp(16), cellHeight - verticalPadding - dp(10)))
					: Math.max(1, Math.min(dp(32), Math.min(cellWidth - dp(24),
							(cellHeight - verticalPadding - dp(14)) / 3)));
			// The brand palette and the classic modal theme replace it with a fixed dimension, and
			// stacked icons replace it with another.
			if (ctx.getResources().getBoolean(R.bool.uiUseBrandPalette) || (screenShowActivity != null && ClassicModalTheme.enabled(ctx))) {
				iconSize = GridButtonAppearance.px(ctx, R.dimen.ui_grid_function_icon_size);
			}
			if (stackIcons) iconSize = resources
					.getDimensionPixelSize(R.dimen.ui_function_modal_icon_size);
			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
			iconParams.rightMargin = horizontal ? (ctx.getResources().getBoolean(R.bool.uiUseBrandPalette)
					? GridButtonAppearance.px(ctx, R.dimen.ui_grid_content_gap) : dp(8)) : 0;
			iconParams.bottomMargin = horizontal ? 0 : (TouchSaleAppearance.enabled(ctx)
					? resources.getDimensionPixelSize(R.dimen.touch_function_icon_gap) : dp(8));
			icon.setLayoutParams(iconParams);
			text.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			text.setPadding(0, 0, 0, 0);
			text.setGravity(Gravity.CENTER);
			int textMargin = modalSelectorStyle ? 0 : dp(1);
			// The text width is the cell minus padding and margin on both sides, minus the icon
			// and gap when they sit side by side. The height is worked out the same way, minus the
			// icon above when stacked.
			int textWidth = Math.max(1, cellWidth - 2 * (horizontalPadding + textMargin)
					- (hasIcon && horizontal ? iconParams.rightMargin + iconSize : 0));
			int textHeight = Math.max(1, cellHeight - 2 * (textMargin + verticalPadding)
					- (hasIcon && !horizontal ? iconSize + iconParams.bottomMargin : 0));
			text.setMaxWidth(textWidth);
			// Stacked icons use a fixed label size and line count from resources and skip the
			// fitting.
			if (stackIcons) {
				text.setLayoutParams(new LinearLayout.LayoutParams(textWidth,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				text.setIncludeFontPadding(true);
				text.setMaxHeight(textHeight);
				Functions.applyFixedTextSizePx(text, resources.getDimensionPixelSize(
						R.dimen.ui_function_modal_label_text_size),
						resources.getInteger(R.integer.ui_function_modal_label_max_lines));
				return;
			}
			int fitted = Functions.calculateUniformTextSizePx(text, Collections.singletonList(
					text.getText()), Collections.singletonList(textWidth), textHeight, 2);
			float widest = 0f;
			for (String word : text.getText().toString().split("\\s+")) {
				widest = Math.max(widest, text.getPaint().measureText(word));
			}
			// The size that makes the widest word fit exactly, or the current size when it already
			// fits. The smaller of this and the fitted size is applied.
			float exact = widest > textWidth
					? text.getTextSize() * textWidth / widest : Math.round(text.getTextSize());
			Functions.applyFixedTextSizePx(text, Math.max(1, Math.min((int)Math.floor(exact),
					fitted)), 2);
		}

		private boolean autonoposTextFitsWithIcon(TextView text) {
			// Returns false before any cell size is known.
			if (text == null || cellWidth <= 0 || cellHeight <= 0) return false;
			int reservedPadding = dp(30);
			// Sets the 30dp icon padding on the text before measuring, so the fitted size reflects
			// the label sitting beside an icon.
			text.setPadding(reservedPadding, dp(4), reservedPadding, dp(4));
			// The target is the shared automatic size, or the configured size in sp (16 when it
			// cannot be parsed) converted to pixels.
			int targetSize = Functions.isAutomaticFontSize(Globals.buttonsFontSize)
					? Math.max(1, uniformAutoTextSizePx)
					: Math.max(1, Math.round(android.util.TypedValue.applyDimension(
					android.util.TypedValue.COMPLEX_UNIT_SP,
					Functions.mathIntegerFromString(Globals.buttonsFontSize, 16),
					resources.getDisplayMetrics())));
			int fittedSize = Functions.calculateUniformTextSizePx(text,
					Collections.singletonList(text.getText()), Collections.singletonList(
							Math.max(1, cellWidth - dp(2))), cellHeight, 2);
			return fittedSize >= targetSize;
		}

		/**
		 * Returns 0 for no colour: null, blank, "-1", unparsable, or non-negative values below 5
		 * or above 0xFFFFFF. Negative values are ARGB ints, kept with alpha 80 for fills or 255
		 * otherwise. Other values go through colorFunctions.Corregir_color.
		 */
		private int parseConfiguredButtonColor(String configuredColor, boolean fillVariant) {
			if (configuredColor == null || configuredColor.trim().equals("")
					|| configuredColor.trim().equals("-1")) {
				return 0;
			}
			try {
				int color = Integer.valueOf(configuredColor.trim());
				if (color >= 0 && (color < 5 || color > 16777215)) return 0;
				return color < 0
						? Color.argb(fillVariant ? 80 : 255, Color.red(color),
								Color.green(color), Color.blue(color))
						: colorFunctions.Corregir_color(color, fillVariant);
			} catch (Exception error) {
				AppLog.w(TAG, "Color de boton no valido: " + configuredColor, error);
				return 0;
			}
		}

		private int resolveButtonTextColor(int configuredColor, int backgroundColor,
				int backgroundTextColor) {
			// Without a background colour, the configured text colour wins, otherwise the given
			// default.
			if (backgroundColor == 0) return configuredColor == 0 ? backgroundTextColor : configuredColor;
			// The configured colour is kept at a contrast ratio of 3 or more. Otherwise white or
			// black is returned, whichever contrasts more, with ties going to white.
			if (configuredColor != 0 && contrastRatio(configuredColor, backgroundColor) >= 3d) {
				return configuredColor;
			}
			return contrastRatio(Color.WHITE, backgroundColor)
					>= contrastRatio(Color.BLACK, backgroundColor)
					? Color.WHITE : Color.BLACK;
		}

		private double contrastRatio(int first, int second) {
			double firstLuminance = relativeLuminance(first);
			double secondLuminance = relativeLuminance(second);
			// Ratio of the lighter to the darker luminance, each plus 0.05. Black on white gives
			// 1.05 / 0.05 = 21, and equal colours give 1.
			return (Math.max(firstLuminance, secondLuminance) + 0.05)
					/ (Math.min(firstLuminance, secondLuminance) + 0.05);
		}

		private double relativeLuminance(int color) {
			// Weighted sum of the linearized channels; alpha is ignored.
			return 0.2126 * linearChannel(Color.red(color))
					+ 0.7152 * linearChannel(Color.green(color))
					+ 0.0722 * linearChannel(Color.blue(color));
		}

		private double linearChannel(int channel) {
			double normalized = channel / 255d;
			// Linearizes an 8-bit channel: small values are divided by 12.92 and the rest use the
			// power curve. 255 gives 1 and 0 gives 0.
			if (normalized <= 0.03928) return normalized / 12.92;
			return Math.pow((normalized + 0.055) / 1.055, 2.4);
		}

		private int compositeOverWhite(int color) {
			float alpha = Color.alpha(color) / 255f;
			// Blends each channel with white by alpha. Example: alpha 80 and red 0 give round(255
			// * (1 - 80/255)) = 175.
			return Color.rgb(Math.round(Color.red(color) * alpha + 255f * (1f - alpha)),
					Math.round(Color.green(color) * alpha + 255f * (1f - alpha)),
					Math.round(Color.blue(color) * alpha + 255f * (1f - alpha)));
		}

		private Drawable makeConfiguredFunctionButtonDrawable(int color) {
			// mutate keeps the MULTIPLY tint from changing other users of this drawable.
			Drawable drawable = resources.getDrawable(R.drawable.botonera_azul_boton_familia_vacia).mutate();
			drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			return drawable;
		}

		private StateListDrawable makeBaseModernFunctionDrawable(int color, boolean familyButton) {
			StateListDrawable selector = new StateListDrawable();
			// The pressed state is added first because StateListDrawable uses the first matching
			// state, and the empty state matches every state.
			selector.addState(new int[]{android.R.attr.state_pressed},
					makeBaseModernFunctionShape(lightenButtonColor(color, 0.12f), familyButton, true));
			selector.addState(new int[0],
					makeBaseModernFunctionShape(color, familyButton, false));
			return selector;
		}

		private GradientDrawable makeBaseModernFunctionShape(int color, boolean familyButton, boolean pressed) {
			GradientDrawable shape = new GradientDrawable();
			shape.setShape(GradientDrawable.RECTANGLE);
			shape.setColor(color);
			shape.setCornerRadius(ctx.getResources().getDimension(R.dimen.ui_radius_4dp));
			// The stroke is lighter than the fill: 55% toward white when pressed, 38% for families
			// and 22% otherwise. Families also get a 2dp stroke.
			int strokeColor = lightenButtonColor(color, pressed ? 0.55f : familyButton ? 0.38f : 0.22f);
			shape.setStroke(dp(familyButton ? 2 : 1), strokeColor);
			return shape;
		}

		private int lightenButtonColor(int color, float amount) {
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			// Moves each channel toward 255 by amount. Example: red 100 at 0.12 becomes round(100
			// + 155 * 0.12) = 119. Alpha is dropped.
			return Color.rgb(
					Math.min(255, Math.round(red + (255 - red) * amount)),
					Math.min(255, Math.round(green + (255 - green) * amount)),
					Math.min(255, Math.round(blue + (255 - blue) * amount)));
		}

		private GradientDrawable makeAutonoposFunctionDrawable(int background, int stroke, int strokeDp) {
			GradientDrawable drawable = new GradientDrawable();
			drawable.setShape(GradientDrawable.RECTANGLE);
			drawable.setColor(background);
			drawable.setCornerRadius(ctx.getResources().getDimension(R.dimen.ui_grid_radius));
			drawable.setStroke(dp(strokeDp), stroke);
			return drawable;
		}

		private int dp(int value) {
			// Converts dp to pixels with the current density, truncating toward zero.
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.getDisplayMetrics());
		}

		/**
		 * Used in the classic horizontal path. A wide cell gets a square icon 5 px shorter than
		 * the passed height, which is the cell height; otherwise the icon is a fixed 10 px square.
		 */
		private ViewGroup.LayoutParams recalcula_tamano_icono(ViewGroup.LayoutParams params_boton) {
			ViewGroup.LayoutParams temp = new ViewGroup.LayoutParams(0, 0);
			double real_monitor_size = Functions.currentMonitorSizeInches;
			////Calcule el tamaño de la imagen de miniatura
			if (cellWidth > cellHeight) {
				temp.height = (params_boton.height - 5);
				temp.width = temp.height;
			} else {
				temp.width = 10;
				temp.height = 10;
			}
			return temp;
		}
	}
}
