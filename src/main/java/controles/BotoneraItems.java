/*
 * Shows a paged grid of family and article buttons for the sale screen, read from the Familias
 * table or, while a menu is being filled, from the menu tables. The navigation state is the parent
 * family in id_arbol_actual, the zero-based page in pagina_actual and the breadcrumb string
 * Texto_Rutas_Pulsadas. The title-bar buttons, swipes and cell clicks change that state and then
 * call Montar_Lista_familias, which counts rows, queries one page, pads it to a full page and
 * binds a new SpecialAdapterBotonera. Cell pixel sizes are measured after layout and applied in
 * getView. Failed loads fall back to the last saved snapshot and retry with a growing delay.
 */
package controles;

import Pridario.AdditiveCategory;
import Pridario.SellItem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.app.R;

import belriNix.MathFunctions;
import belriNix.Money;

import functions.DialogFunctions;
import functions.Functions;
import functions.colorFunctions;

import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import pantallas.ScreenSelectAdditivesObligated;

import pos.bralato.AppLog;
import pos.bralato.DiagnosticLog;
import pos.bralato.Globals;
import pos.bralato.Prefs;
import pos.bralato.images.ArticleImages;
import pos.bralato.licensing.AutonoposLicensePolicy;
import pos.bralato.testcontrol.DemoTargetRegistry;
import pos.bralato.virtuapos.ButtonGridSnapshotCache;
import pos.bralato.virtuapos.DatabaseMaintenance;

public class BotoneraItems  extends Activity implements View.OnClickListener {

	/**
	 * Log tag, also passed to DiagnosticLog, the swipe navigator and the weight-based layout
	 * helper.
	 */
	private static String TAG = "Botonera_Items";

	public AsyncTPVCallBack delegateTPV = null;

	/**
	 * Gates logD; while false, logD writes nothing, so the ver_log checks only decide whether the
	 * message strings are built.
	 */
	private static boolean show_log=false;
	private Boolean ver_log = true;

	private Button botontoggle = null;
	private ImageView botonSelectionFunctions = null;
	private Button botoninicio=null;
	private Button botonatras=null;
	private Button botonSigiente=null;
	private Button botonAtraspag=null;
	/**
	 * These three flags decide the selection-functions button: it shows only when it was
	 * requested, the grid is visible and the grid is minimized.
	 */
	private boolean botonera_visible=true;
	private boolean selection_functions_button_requested=false;
	private boolean botonera_maximizada=true;
	/**
	 * Set from menus_grupos_nombre.separador on each menu load; when true,
	 * montarListaFamiliaDespues processes cell 0 as a click.
	 */
	private boolean estoy_en_separador=false;
	private SpecialAdapterBotonera adaptador= null;
	private boolean baseModernButtonStyle = false;
	private boolean modalSelectorStyle = false;
	private boolean baseModernItemButtonStyle = false;
	private boolean baseModernTitleBarStyle = false;
	private boolean baseModernTitleCompactMinimized = false;
	private boolean autonoposHorizontalTabletHeight = false;
	private boolean horizontalLayoutRowsExpanded = false;
	/**
	 * Original backgrounds are captured in the constructor before any restyling, so the classic
	 * title style can restore them later through newDrawable().mutate().
	 */
	private Drawable.ConstantState titleButtonsDefaultBackground = null;
	private Drawable.ConstantState buttonStartDefaultBackground = null;
	private Drawable.ConstantState buttonPreviousDefaultBackground = null;
	private Drawable.ConstantState buttonNextDefaultBackground = null;
	private Drawable.ConstantState buttonBackDefaultBackground = null;
	private TextView titulo_grupo_menu=null;
	private String titulo_grupo_menu_texto=null;
	/**
	 * Static, so it is shared by every instance; while true, an emptied menu group does not finish
	 * the current activity.
	 */
	private static boolean marcando_aditivos=false;
	private boolean artivulos_venta=true;
	private boolean usar_familia_inicio_configurada = true;
	
	private Activity currentActivity = null;
	
	private  GridView gridViewContainer  =null;
	private LinearLayout linearLayoutBotoneraTitleButtons =null;
	public LinearLayout linearLayoutBotoneraContainer =null;
	private static boolean se_puede_salir=false;
	private int id_menu=0;
	/**
	 * Current menu group; its setter also clears automaticos_grupo_cargados so the automatic
	 * articles of a new group get added.
	 */
	private int id_menu_id_grupo=0;
	/**
	 * Stops the automatic articles of a menu group from being added again when the same group is
	 * reloaded, for example on a page change.
	 */
	private boolean automaticos_grupo_cargados=false;


	Resources res=null;

	/**
	 * The defaults give a 4 x 4 grid; items_x_page is always rows times columns, 16 here, and is
	 * recomputed in setRowsCols and resizeObjects.
	 */
	private int gridLinearLayoutRows=4;
	private int gridLinearLayoutCols=4;
	private  int items_x_page=16;
	/**
	 * When true, the family query adds id_articulo <> 0 and the page count uses only the article
	 * count, so subfamilies are hidden.
	 */
	private boolean solo_mostrar_articulos=false;

	/**
	 * Pixel size given to every button in getView; applyMeasuredCellSize replaces these starting
	 * values once the grid has been measured.
	 */
	private int cellWidth=40;
	private int cellHeight=40;
	/**
	 * Shared label text size for the current page; 0 means getView must compute it again from the
	 * page's labels.
	 */
	private int uniformAutoTextSizePx=0;
	/**
	 * id_arbol_actual is the id_padre filter of the page query. The route string starts as "0" and
	 * gains one "#page_family" entry per family entered.
	 */
	private int id_arbol_actual=0;
	private String Texto_Rutas_Pulsadas="0";
	private int pagina_actual=0;
	/**
	 * True while a retry is posted, so a second failure does not post another reload.
	 */
	private boolean adaptadorRefreshPending = false;
	/**
	 * Counts failed loads since the last successful one; deferred maintenance retries do not
	 * count, and a sixth counted failure ends the retries.
	 */
	private int databaseRetryFailures = 0;
	/**
	 * One map per cell with keys id_familia, id_articulo, nombre, id_padre, plu, color and
	 * color_letra; padding cells hold empty strings and color "0".
	 */
	ArrayList<HashMap<String, String>> map_lista_items_grid_familias;


	private Context ctx=null;
	private SQLiteDatabase db;

	/**
	 * Reads the style flags, finds the title-bar views inside the given container and wires their
	 * click handlers. show_toggle decides whether the expand/collapse button is shown at all. The
	 * grid is not filled here; a caller must still call Montar_Lista_familias_inicial or another
	 * loading method.
	 */
	public BotoneraItems(AsyncTPVCallBack delegate, Object callback, Context context, LinearLayout linearLayoutContainer, SQLiteDatabase db, Resources resources, boolean show_toggle) {


		logD(TAG, "Iniciar");
		
		this.ctx=context;
		this.res=resources;
		this.db=db;
		baseModernButtonStyle = Globals.useModernButtonStyle(ctx);
		baseModernItemButtonStyle = res.getBoolean(R.bool.tpvButtonGridBaseModernStyle);
		baseModernTitleBarStyle = baseModernButtonStyle || res.getBoolean(R.bool.tpvButtonGridModernTitleStyle);
		baseModernTitleCompactMinimized = res.getBoolean(R.bool.tpvButtonGridCompactMinimizedTitle);
		autonoposHorizontalTabletHeight = res.getBoolean(R.bool.tpvHorizontalTabletRedesign);
	
		// Runs after db is assigned because resolving the configured root family queries the
		// database.
		Grid_Rutas_Reiniciar();
		
		this.linearLayoutBotoneraContainer = linearLayoutContainer;
		this.gridViewContainer  = (GridView )linearLayoutBotoneraContainer.findViewById(R.id.gridViewItemsContainer);
		// With zero spacing the gap terms in applyMeasuredCellSize become zero, so cells fill the
		// grid edge to edge.
		if (baseModernButtonStyle) {
			gridViewContainer.setHorizontalSpacing(0);
			gridViewContainer.setVerticalSpacing(0);
		}
		// Re-measures cells only when the grid size really changes, for example 400x300 ->
		// 400x260; a layout pass of the same size does nothing.
		gridViewContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
									   int oldLeft, int oldTop, int oldRight, int oldBottom) {
				int newWidth = right - left;
				int newHeight = bottom - top;
				int oldWidth = oldRight - oldLeft;
				int oldHeight = oldBottom - oldTop;
				if (newWidth != oldWidth || newHeight != oldHeight) {
					scheduleMeasuredCellSizeUpdate("layoutChange " + oldWidth + "x" + oldHeight
							+ "->" + newWidth + "x" + newHeight, null);
				}
			}
		});
		
		
		// Matches the default gridLinearLayoutCols until setRowsCols sets the real column count.
		gridViewContainer.setNumColumns(4);
		
		/* TITULO */
		
		linearLayoutBotoneraTitleButtons = (LinearLayout) linearLayoutBotoneraContainer.findViewById(R.id.lly_botonera_articulos_titulo);
		botontoggle =  (Button)linearLayoutBotoneraContainer.findViewById(R.id.buttonExpandCollapse);
		botonSelectionFunctions = (ImageView) linearLayoutBotoneraContainer.findViewById(R.id.buttonSelectionFunctions);
		botoninicio = (Button) linearLayoutBotoneraContainer.findViewById(R.id.buttonStart);
		botonatras = (Button) linearLayoutBotoneraContainer.findViewById(R.id.buttonBack);
		botonSigiente = (Button) linearLayoutBotoneraContainer.findViewById(R.id.buttonNext);
		botonAtraspag = (Button) linearLayoutBotoneraContainer.findViewById(R.id.buttonPrevious);
		// Runs before the backgrounds are captured; it only moves the toggle's container and keeps
		// its layout params.
		moveHorizontalLayoutToggleToRight();
		titleButtonsDefaultBackground = captureBackgroundState(linearLayoutBotoneraTitleButtons);
		buttonStartDefaultBackground = captureBackgroundState(botoninicio);
		buttonPreviousDefaultBackground = captureBackgroundState(botonAtraspag);
		buttonNextDefaultBackground = captureBackgroundState(botonSigiente);
		buttonBackDefaultBackground = captureBackgroundState(botonatras);

		// Hidden at first; updateSelectionFunctionsButtonVisibility decides later whether it
		// shows.
		if (botonSelectionFunctions != null) {
			botonSelectionFunctions.setVisibility(View.GONE);
			botonSelectionFunctions.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Tpv.mostrar_botonera_funciones_seleccion_desde_grid_minimizado();
				}
			});
		}
		if (baseModernTitleBarStyle) {
			botontoggle.setBackgroundResource(R.drawable.tpv_botonera_title_minimize_down);
		}


		if (show_toggle) 
			botontoggle.setVisibility(View.VISIBLE);
		else {
			botontoggle.setVisibility(View.GONE);
			// In the horizontal tablet layout the toggle sits inside its own container, which is
			// hidden too so it takes no room in the title bar.
			if (autonoposHorizontalTabletHeight && botontoggle.getParent() instanceof View) {
				((View) botontoggle.getParent()).setVisibility(View.GONE);
			}
		}
		updateHorizontalLayoutToggleAppearance();

		botontoggle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				
				if (ver_log) logD(TAG, "Boton buttonExpandCollapse");
				logD("TPV_SELECTION_FLOW", "BotoneraItems.buttonExpandCollapse click currentMaximized="
						+ isBotoneraMaximized() + " visible=" + isBotoneraVisible()
						+ " selectionRequested=" + selection_functions_button_requested);
				Tpv.logSelectionFlowState("BotoneraItems.buttonExpandCollapse:beforeDelegate");
				// The delegate gets the current maximized state and decides the new one; this
				// listener does not change botonera_maximizada itself.
				delegate.pulsadoToggle(isBotoneraMaximized());
				Tpv.logSelectionFlowState("BotoneraItems.buttonExpandCollapse:afterDelegate");
				
			}
		});
		
		
		botoninicio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleStartButtonClick();
			}
		});
		
		
		
		if (ver_log) logD(TAG, "Inicio_Set_On_click"+String.valueOf(R.id.buttonStart));
		
		
		botonatras.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (ver_log)logD(TAG, "Boton Atras");
				
				// Grid_Rutas_Pulsado_Boton_Atras either goes back one page, reloading on its own,
				// or restores the page and family saved in the last route entry. The grid is then
				// loaded for the resulting state.
				Grid_Rutas_Pulsado_Boton_Atras();
				
				Montar_Lista_familias();			}
		});
		
		 
		

		botonSigiente.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Counts the rows again on every click. Example: 20 rows with 16 per page give
				// maxPage 1, so on page 1 the click is ignored and only the button states are
				// refreshed.
				int totalRows = countCurrentButtonRows();
				int maxPage = getMaxPageIndex(totalRows);
				if (pagina_actual >= maxPage) {
					logD(TAG, "ITEMS_TREE:next ignored page=" + pagina_actual
							+ " maxPage=" + maxPage);
					updatePaginationButtons(maxPage);
					return;
				}

				pagina_actual++;
				if (ver_log)logD(TAG, "Boton adelate" + String.valueOf(pagina_actual));
				
				Montar_Lista_familias();		
			}
		});

		botonAtraspag.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Going back from page 0 gives -1, which is set back to 0 before reloading.
				pagina_actual--;
				if (ver_log) logD(TAG, "Boton atras" + String.valueOf(pagina_actual));
				
				if (pagina_actual==-1) {
					
					logD(TAG, "Boton atras ->-1->" + String.valueOf(pagina_actual));
					pagina_actual=0;
				}
				Montar_Lista_familias();
			}
		});

		// Swipe paging on the container and grid is wired with the same previous and next buttons.
		BotoneraSwipeNavigator.attachToPager(
				TAG,
				linearLayoutBotoneraContainer,
				gridViewContainer,
				botonAtraspag,
				botonSigiente
		);
		// Registers the navigation buttons under fixed keys with DemoTargetRegistry.
		DemoTargetRegistry.register("items_nav:toggle", botontoggle, "Cambiar tamaño <>");
		DemoTargetRegistry.register("items_nav:home", botoninicio, "Inicio artículos");
		DemoTargetRegistry.register("items_nav:previous", botonAtraspag, "Página anterior");
		DemoTargetRegistry.register("items_nav:next", botonSigiente, "Página siguiente");
		DemoTargetRegistry.register("items_nav:back", botonatras, "Atrás artículos");
		
		if (ver_log) logD(TAG, "Finalizada Carga");

		// Runs last so the title buttons are styled after all the views are found and their
		// default backgrounds are stored.
		applyBaseModernTitleBarState();
	}

	/**
	 * Only stores the flag; it takes effect the next time resizeObjects or
	 * applyBaseModernTitleBarState runs.
	 */
	public void setModalSelectorStyle(boolean enabled) {

		modalSelectorStyle = enabled;
	}

	/**
	 * Gives the title bar a transparent background and each button a rounded background. Each
	 * button gets half the card gap as left and right margin, so two neighbours are a full gap
	 * apart; for example, an 8 px gap gives 4 px on each side.
	 */
	private void applyModalSelectorNavigation() {

		if (!modalSelectorStyle) {

			return;
		}
		linearLayoutBotoneraTitleButtons.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		linearLayoutBotoneraTitleButtons.setClipToOutline(false);

		int gap = res.getDimensionPixelSize(R.dimen.ui_grid_card_gap);
		Button[] buttons = {botoninicio, botonAtraspag, botonSigiente, botonatras, botontoggle};
		for (Button button : buttons) {
			button.setBackgroundResource(R.drawable.modern_rounded_nav_button_bg);
			if (button.getLayoutParams() instanceof LinearLayout.LayoutParams) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
				params.setMargins(gap / 2, 0, gap / 2, 0);
				button.setLayoutParams(params);
			}
		}
	}
	public static  BotoneraAditivos getMi_botonera_Aditivos() {
		return mi_botonera_Aditivos;
	}
	public void setMi_botonera_Aditivos( BotoneraAditivos mi_botonera_Aditivos) {
		BotoneraItems.mi_botonera_Aditivos = mi_botonera_Aditivos;
	}
	public String getTitulo_grupo_menu_texto() {
		return titulo_grupo_menu_texto;
	}
	/**
	 * The argument must not be null, because the log line calls toString() on it before it is
	 * stored.
	 */
	public void setTitulo_grupo_menu_texto(String titulo_grupo_menu_texto) {
		logD(TAG, "setTitulo_grupo_menu_texto"+titulo_grupo_menu_texto.toString());
		this.titulo_grupo_menu_texto = titulo_grupo_menu_texto;

	}
	public boolean isBotoneraVisible() {
		
		return botonera_visible;
	}
	/**
	 * Only records the flag; setVisibilityInternal changes the container itself.
	 */
	public void setBotoneraVisible(boolean visible) {
		logD("TPV_SELECTION_FLOW", "BotoneraItems.setBotoneraVisible value=" + visible
				+ " previous=" + this.botonera_visible
				+ " maximized=" + this.botonera_maximizada
				+ " autonopos=" + baseModernButtonStyle
				+ " compactTitle=" + baseModernTitleCompactMinimized);
		this.botonera_visible = visible;
		Tpv.logSelectionFlowState("BotoneraItems.setBotoneraVisible:after value=" + visible);
		
	}
	public boolean isBotoneraMaximized() {
		
		return botonera_maximizada;
	}
	/**
	 * Shows or hides the grid and swaps the toggle's arrow background. Later blocks can replace
	 * that background: the vertical layout with themed icon sizes uses a fixed-size icon, and
	 * touch-sale mode then layers that icon over the nav button background. The last steps
	 * recompute the horizontal toggle, the selection button and the title bar, which depend on the
	 * new state.
	 */
	public void setBotoneraMaximized(boolean show_maximixada) {
		logD("TPV_SELECTION_FLOW", "BotoneraItems.setBotoneraMaximized value=" + show_maximixada
				+ " previous=" + this.botonera_maximizada
				+ " visible=" + this.botonera_visible
				+ " selectionRequested=" + this.selection_functions_button_requested
				+ " autonopos=" + baseModernButtonStyle
				+ " compactTitle=" + baseModernTitleCompactMinimized);
		this.botonera_maximizada = show_maximixada;
		
		if (this.botonera_maximizada)
		{
			gridViewContainer.setVisibility(View.VISIBLE);
			botontoggle.setBackgroundResource(baseModernTitleBarStyle ? R.drawable.tpv_botonera_title_minimize_down : R.drawable.abajo);			
		}
		else 
		{
			gridViewContainer.setVisibility(View.GONE);
			botontoggle.setBackgroundResource(baseModernTitleBarStyle ? R.drawable.tpv_botonera_title_minimize_up : R.drawable.arriba);			
		}

		// Runs only in the vertical layout; the maximized state shows the "abajo" icon and the
		// minimized state shows "arriba".
		if (!Globals.opt_montar_pantalla_horizontal && (this.ctx.getResources().getBoolean(R.bool.ui_sell_action_icons_theme_size))) {
			botontoggle.setBackground(new FixedSizeIconDrawable(this.ctx.getResources().getDrawable(this.botonera_maximizada ? R.drawable.abajo : R.drawable.arriba).mutate(), this.ctx.getResources().getDimensionPixelSize(R.dimen.ui_sell_action_icon_size)));
		}
		// Runs after the previous block, so in touch-sale mode its layered background is the one
		// that stays.
		if (TouchSaleAppearance.enabled(this.ctx) && !Globals.opt_montar_pantalla_horizontal) {
			Drawable icon = new FixedSizeIconDrawable(this.ctx.getResources().getDrawable(this.botonera_maximizada ? R.drawable.abajo : R.drawable.arriba).mutate(), this.ctx.getResources().getDimensionPixelSize(R.dimen.ui_sell_action_icon_size));
			botontoggle.setBackground(new LayerDrawable(new Drawable[]{this.ctx.getResources().getDrawable(R.drawable.modern_nav_button_bg).mutate(), icon}));
		}
		updateHorizontalLayoutToggleAppearance();
		updateSelectionFunctionsButtonVisibility();
		applyBaseModernTitleBarState();
		Tpv.logSelectionFlowState("BotoneraItems.setBotoneraMaximized:after value=" + show_maximixada);

	}

    /**
     * The stored state only changes the toggle's content description.
     */
    public void setHorizontalLayoutToggleState(boolean rowsExpanded) {

    	horizontalLayoutRowsExpanded = rowsExpanded;
    	updateHorizontalLayoutToggleAppearance();
	}

	public String getHorizontalToggleStyleForTest() {

		return baseModernButtonStyle ? "modern_flat" : "classic";
	}

    /**
     * Acts only in the horizontal tablet layout. In touch-sale mode without the modal style, the
     * toggle and its container are hidden. Otherwise the toggle becomes a text-symbol button with
     * a resolved background, and falls back to modern_nav_button_bg when the named drawable is not
     * found.
     */
    private void updateHorizontalLayoutToggleAppearance() {

    	if (botontoggle == null || !autonoposHorizontalTabletHeight || !Globals.opt_montar_pantalla_horizontal) {
			return;
		}
		if (TouchSaleAppearance.enabled(this.ctx) && !modalSelectorStyle) {
			botontoggle.setVisibility(View.GONE);
			if (botontoggle.getParent() instanceof View) {
				((View) botontoggle.getParent()).setVisibility(View.GONE);
			}
			return;
		}
		botontoggle.setVisibility(View.VISIBLE);
		if (botontoggle.getParent() instanceof View) {
			((View) botontoggle.getParent()).setVisibility(View.VISIBLE);
		}
		botontoggle.setEnabled(true);
		botontoggle.setText(R.string.ui_symbol_expand_collapse);
		botontoggle.setTextColor(this.ctx.getResources().getBoolean(R.bool.uiUseBrandPalette)
				? this.ctx.getResources().getColor(R.color.ui_text)
				: this.ctx.getResources().getColor(R.color.ui_navigation_text));
		// 0 when no drawable has that name; the check below treats 0 as not found.
		int titleBackground = resolveAutonoposDrawable("tpv_botonera_title_right_bg");
		botontoggle.setBackgroundResource(baseModernButtonStyle
				? (titleBackground > 0 ? titleBackground : R.drawable.modern_nav_button_bg)
				: R.drawable.classic_bottom_action_button);
		botontoggle.setAllCaps(false);
		botontoggle.setMinWidth(0);
		botontoggle.setMinHeight(0);
		botontoggle.setPadding(0, 0, 0, 0);
		botontoggle.setStateListAnimator(null);
		// The description names the action a press would take, which is the opposite of the
		// current rows state.
		botontoggle.setContentDescription(horizontalLayoutRowsExpanded
				? "Reducir filas de las botoneras" : "Ampliar filas de las botoneras");

	}

	/**
	 * Records the request; the button only shows when the grid is also visible and minimized.
	 */
	public void setSelectionFunctionsButtonVisible(boolean visible) {

		logD("TPV_SELECTION_FLOW", "BotoneraItems.setSelectionFunctionsButtonVisible requested=" + visible
				+ " previousRequested=" + this.selection_functions_button_requested
				+ " botoneraVisible=" + this.botonera_visible
				+ " botoneraMaximized=" + this.botonera_maximizada);
		this.selection_functions_button_requested = visible;
		updateSelectionFunctionsButtonVisibility();
		Tpv.logSelectionFlowState("BotoneraItems.setSelectionFunctionsButtonVisible:after requested=" + visible);
	}

	private void updateSelectionFunctionsButtonVisibility() {

		if (botonSelectionFunctions == null) {
			logD("TPV_SELECTION_FLOW", "BotoneraItems.updateSelectionFunctionsButtonVisibility skip buttonSelectionFunctions=null");
			return;
		}
		// Example: requested true, visible true, maximized false gives VISIBLE; any other
		// combination gives GONE.
		boolean show = selection_functions_button_requested
				&& botonera_visible
				&& !botonera_maximizada;
		logD("TPV_SELECTION_FLOW", "BotoneraItems.updateSelectionFunctionsButtonVisibility actualVisible=" + show
				+ " requested=" + selection_functions_button_requested
				+ " botoneraVisible=" + botonera_visible
				+ " botoneraMaximized=" + botonera_maximizada);
		// With the compact minimized title outside the horizontal layout, this ImageView stays
		// gone and the start button takes its role through styleAutonoposSelectionToolButton.
		if (usesCompactMinimizedTitle() && !Globals.opt_montar_pantalla_horizontal) {
			botonSelectionFunctions.setVisibility(View.GONE);
			applyBaseModernTitleBarState();
			return;
		}
		botonSelectionFunctions.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private boolean usesCompactMinimizedTitle() {

		return baseModernTitleBarStyle || baseModernTitleCompactMinimized;
	}

	/**
	 * Sets up the title bar for compact-title styles and needs all five title views. When the grid
	 * is visible, minimized and not in the horizontal layout, it shows only the toggle and, if
	 * requested, the selection tool. Otherwise it restores the full navigation row with modern or
	 * captured backgrounds.
	 */
	private void applyBaseModernTitleBarState() {

		if (!usesCompactMinimizedTitle() || linearLayoutBotoneraTitleButtons == null
				|| botoninicio == null || botonAtraspag == null || botonSigiente == null || botonatras == null) {
			return;
		}
		boolean compactMinimized = botonera_visible && !botonera_maximizada && !Globals.opt_montar_pantalla_horizontal;
		boolean selectionAction = compactMinimized && selection_functions_button_requested;
		// The paging and back buttons become INVISIBLE rather than GONE, so they keep their width
		// and the toggle does not move.
		if (compactMinimized) {
			linearLayoutBotoneraTitleButtons.setBackgroundColor(Color.TRANSPARENT);
			botontoggle.setBackgroundResource(selectionAction
					? R.drawable.tpv_botonera_title_minimize_up
					: R.drawable.tpv_botonera_title_minimize_up_single);
			styleHiddenAutonoposTitleButton(botonAtraspag);
			styleHiddenAutonoposTitleButton(botonSigiente);
			styleHiddenAutonoposTitleButton(botonatras);
			if (selectionAction) {
				styleAutonoposSelectionToolButton(botoninicio);
			} else {
				styleHiddenAutonoposTitleButton(botoninicio);
			}
			return;
		}
		// A drawable named tpv_botonera_title_bar_bg wins; if there is none, the background
		// captured in the constructor is restored.
		int titleBar = resolveAutonoposDrawable("tpv_botonera_title_bar_bg");
		if (titleBar > 0) {
			linearLayoutBotoneraTitleButtons.setBackgroundResource(titleBar);
		} else {
			setBackgroundFromState(linearLayoutBotoneraTitleButtons, titleButtonsDefaultBackground);
		}
		int center = resolveAutonoposDrawable("tpv_botonera_title_center_bg");
		int left = resolveAutonoposDrawable("tpv_botonera_title_left_bg");
		int right = resolveAutonoposDrawable("tpv_botonera_title_right_bg");
		// When both the left and right drawables exist in the horizontal layout, start gets the
		// left shape and back a center shape, because the right shape goes to the toggle.
		boolean splitButtonsInHorizontal = Globals.opt_montar_pantalla_horizontal && left > 0 && right > 0;
		if (baseModernTitleBarStyle) {
			styleAutonoposTitleButton(botoninicio, splitButtonsInHorizontal ? left : center, R.string.botoneras_boton_inicio);
			styleAutonoposTitleButton(botonAtraspag, center, R.string.botoneras_boton_anterior);
			styleAutonoposTitleButton(botonSigiente, center, R.string.botoneras_boton_siguiente);
			styleAutonoposTitleButton(botonatras, splitButtonsInHorizontal ? center : right, R.string.botoneras_boton_atras);
		} else {
			styleDefaultTitleButton(botoninicio, buttonStartDefaultBackground, R.string.botoneras_boton_inicio);
			styleDefaultTitleButton(botonAtraspag, buttonPreviousDefaultBackground, R.string.botoneras_boton_anterior);
			styleDefaultTitleButton(botonSigiente, buttonNextDefaultBackground, R.string.botoneras_boton_siguiente);
			styleDefaultTitleButton(botonatras, buttonBackDefaultBackground, R.string.botoneras_boton_atras);
		}
		// The styling above enabled every button, so the previous and next buttons must be set
		// again from the current page and row count.
		updatePaginationButtons(getMaxPageIndex(countCurrentButtonRows()));
		applyModalSelectorNavigation();
		if (!modalSelectorStyle) {
			// Touch-sale row styling is skipped in the modal style so it does not overwrite the
			// rounded modal buttons.
			TouchSaleAppearance.navigationRow(linearLayoutBotoneraTitleButtons);
		}
	}

	/**
	 * Invisible and disabled, so the button keeps its layout slot but takes no clicks.
	 */
	private void styleHiddenAutonoposTitleButton(Button button) {

		button.setVisibility(View.INVISIBLE);
		button.setEnabled(false);
		button.setText(R.string.noText);
		button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setAlpha(1.0f);
	}

	/**
	 * Turns the start button into the selection-functions tool and replaces its start listener;
	 * both title styling methods reinstall the start handler when the full row comes back.
	 */
	private void styleAutonoposSelectionToolButton(Button button) {

		button.setVisibility(View.VISIBLE);
		button.setEnabled(true);
		button.setAlpha(1.0f);
		button.setText(R.string.noText);
		button.setGravity(Gravity.CENTER);
		button.setPadding(0, 0, 0, 0);
		button.setCompoundDrawablePadding(0);
		button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		button.setBackgroundResource(R.drawable.tpv_selection_tool_title_button_right_bg);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tpv.mostrar_botonera_funciones_seleccion_desde_grid_minimizado();
			}
		});
	}

	/**
	 * A backgroundResource of 0 leaves the current background as it is.
	 */
	private void styleAutonoposTitleButton(Button button, int backgroundResource, int textResource) {

		button.setVisibility(View.VISIBLE);
		button.setEnabled(true);
		button.setAlpha(1.0f);
		button.setGravity(Gravity.CENTER);
		button.setPadding(0, 0, 0, 0);
		button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		if (backgroundResource > 0) {
			button.setBackgroundResource(backgroundResource);
		}
		button.setText(textResource);
		TouchSaleAppearance.navigation(button);
		// Reinstalls the start handler, since compact mode may have replaced it with the
		// selection-tool listener.
		if (button == botoninicio) {
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleStartButtonClick();
				}
			});
		}
	}

	private void styleDefaultTitleButton(Button button, Drawable.ConstantState backgroundState, int textResource) {

		button.setVisibility(View.VISIBLE);
		button.setEnabled(true);
		button.setAlpha(1.0f);
		button.setGravity(Gravity.CENTER);
		button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		setBackgroundFromState(button, backgroundState);
		button.setText(textResource);
		TouchSaleAppearance.navigation(button);
		if (button == botoninicio) {
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleStartButtonClick();
				}
			});
		}
	}

	/**
	 * Null when the view or its background is missing; setBackgroundFromState then leaves that
	 * view untouched.
	 */
	private Drawable.ConstantState captureBackgroundState(View view) {

		if (view == null || view.getBackground() == null) {
			return null;
		}
		return view.getBackground().getConstantState();
	}

	private void setBackgroundFromState(View view, Drawable.ConstantState backgroundState) {

		if (view == null || backgroundState == null) {
			return;
		}
		// Each restore gets its own mutated drawable, so a later change to one button does not
		// reach others built from the same state.
		view.setBackground(backgroundState.newDrawable().mutate());
	}

	/**
	 * Looks the drawable up by name at run time; 0 means the resource is not present or there is
	 * no context.
	 */
	private int resolveAutonoposDrawable(String name) {

		if (ctx == null || name == null) {
			return 0;
		}
		return ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
	}

	public static boolean isMarcando_aditivos() {
		return marcando_aditivos;
	}
	public static void setMarcando_aditivos(boolean marcando_aditivos) {
		BotoneraItems.marcando_aditivos = marcando_aditivos;
	}
	public Context getCtx() {
		return ctx;
	}
	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Updates the flag first, because updateSelectionFunctionsButtonVisibility reads
	 * botonera_visible after the container visibility changes.
	 */
	public void setVisibilityInternal(boolean visibility) {
		logD("TPV_SELECTION_FLOW", "BotoneraItems.setVisibilityInternal enter visible=" + visibility
				+ " previousVisible=" + botonera_visible
				+ " maximized=" + botonera_maximizada
				+ " selectionRequested=" + selection_functions_button_requested);
		setBotoneraVisible(visibility);
		
		if (ver_log) logD(TAG, "setVisibility->"+String.valueOf(visibility));
		
		if (visibility) {
			try {
				linearLayoutBotoneraContainer.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			
			try {
				linearLayoutBotoneraContainer.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		updateSelectionFunctionsButtonVisibility();
		Tpv.logSelectionFlowState("BotoneraItems.setVisibilityInternal:exit visible=" + visibility);
	}
	
	/**
	 * Values of 1 or less become 1, so (0, 5) gives a 1 x 5 grid with 5 items per page. It does
	 * not reload or re-measure; resizeObjects or the layout listener updates the cell size.
	 */
	public void setRowsCols(int rows, int cols){
		
		this.gridLinearLayoutRows=rows;
		if (gridLinearLayoutRows<=1) gridLinearLayoutRows=1;
		this.gridLinearLayoutCols=cols;
		if (gridLinearLayoutCols<=1) gridLinearLayoutCols=1;
		this.items_x_page = gridLinearLayoutRows * gridLinearLayoutCols;
		try {
			gridViewContainer.setNumColumns(gridLinearLayoutCols);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	} 

    /**
     * Reloads with the current family, page and menu unchanged.
     */
    public void refreshCurrentPage() {

    	Montar_Lista_familias();
	}
	
	/**
	 * Splits the container between the title row and the grid by style: a fixed title height in
	 * the modal and touch-sale styles, otherwise layout weights. It then recomputes items_x_page
	 * and measures the cells after layout. The callback runs once the measuring is done, or at
	 * once when no grid exists.
	 */
	public void resizeObjects(Runnable callBack_when_finish){
		if (modalSelectorStyle) {
			applyModalSelectorNavigation();
			linearLayoutBotoneraTitleButtons.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					res.getDimensionPixelSize(R.dimen.ui_modal_action_height)));
			this.gridViewContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		} else if (TouchSaleAppearance.enabled(linearLayoutBotoneraTitleButtons.getContext())) {
			int navigationHeight = linearLayoutBotoneraTitleButtons.getResources().getDimensionPixelSize(R.dimen.touch_nav_height);
			TouchSaleAppearance.navigationRow(linearLayoutBotoneraTitleButtons);
			linearLayoutBotoneraTitleButtons.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, navigationHeight));
			this.gridViewContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		} else if (Globals.opt_montar_pantalla_horizontal) {
		    if (autonoposHorizontalTabletHeight) {
				// The title gets one share out of rows + 1, so it is as tall as one grid row; with
				// 4 rows the title gets 1/5 and the grid 4/5.
				Functions.resizeInternalLinearLayoutByWeight(TAG, this.linearLayoutBotoneraContainer, linearLayoutBotoneraTitleButtons, gridLinearLayoutRows + 1, 1, null);
				Functions.resizeInternalLinearLayoutByWeight(TAG, this.linearLayoutBotoneraContainer, this.gridViewContainer, gridLinearLayoutRows + 1, gridLinearLayoutRows, null);
			} else {
		    // Other horizontal layouts split 2:8 and the vertical layout below splits 1:9.
		    Functions.resizeInternalLinearLayoutByWeight(TAG, this.linearLayoutBotoneraContainer, linearLayoutBotoneraTitleButtons, 10, 2, null);
			Functions.resizeInternalLinearLayoutByWeight(TAG, this.linearLayoutBotoneraContainer, this.gridViewContainer, 10, 8, null);
			}
			
		}
		else
		{
		    Functions.resizeInternalLinearLayoutByWeight(TAG, this.linearLayoutBotoneraContainer, linearLayoutBotoneraTitleButtons, 10, 1, null);			
			Functions.resizeInternalLinearLayoutByWeight(TAG, this.linearLayoutBotoneraContainer, this.gridViewContainer, 10, 9, null);			
		}
		
		
		items_x_page=gridLinearLayoutRows*gridLinearLayoutCols;

		scheduleMeasuredCellSizeUpdate("resizeObjects", callBack_when_finish);

		
	}

	/**
	 * Posting to the grid runs the measuring after the pending layout pass, when getWidth and
	 * getHeight hold real sizes.
	 */
	private void scheduleMeasuredCellSizeUpdate(final String reason, final Runnable callBack_when_finish) {

		if (gridViewContainer == null) {
			if (callBack_when_finish != null) {
				callBack_when_finish.run();
			}
			return;
		}
		gridViewContainer.post(new Runnable() {
			@Override
			public void run() {
				applyMeasuredCellSize(reason, callBack_when_finish);
			}
		});
	}

	/**
	 * Divides the grid's inner size, minus the gaps, evenly among the cells. Example: width 400,
	 * no padding, gap 4, 4 columns gives (400 - 12) / 4 = 97 px; height 300 with 4 rows gives (300
	 * - 12) / 4 = 72 px. Before the grid is measured nothing changes, but the callback still runs.
	 */
	private void applyMeasuredCellSize(String reason, Runnable callBack_when_finish) {

		int measuredWidth = gridViewContainer.getWidth();
		int measuredHeight = gridViewContainer.getHeight();
		if (measuredWidth <= 0 || measuredHeight <= 0
				|| gridLinearLayoutRows <= 0 || gridLinearLayoutCols <= 0) {
			if (callBack_when_finish != null) {
				callBack_when_finish.run();
			}
			return;
		}
		int availableWidth = measuredWidth
				- gridViewContainer.getPaddingLeft()
				- gridViewContainer.getPaddingRight();
		int horizontalGap = gridViewContainer.getHorizontalSpacing();
		int newCellWidth = Math.max(1,
				(availableWidth - (horizontalGap * (gridLinearLayoutCols - 1))) / gridLinearLayoutCols);
		int availableHeight = measuredHeight
				- gridViewContainer.getPaddingTop()
				- gridViewContainer.getPaddingBottom();
		int verticalGap = gridViewContainer.getVerticalSpacing();
		int newCellHeight = Math.max(1,
				(availableHeight - (verticalGap * (gridLinearLayoutRows - 1))) / gridLinearLayoutRows);
		// Only a real size change redraws the cells, and it also clears the shared text size so it
		// is recomputed for the new cell.
		if (newCellWidth != cellWidth || newCellHeight != cellHeight) {
			cellWidth = newCellWidth;
			cellHeight = newCellHeight;
			uniformAutoTextSizePx = 0;
			if (adaptador != null) {
				adaptador.notifyDataSetChanged();
			}
		}
		if (callBack_when_finish != null) {
			callBack_when_finish.run();
		}
	}

	/**
	 * In the horizontal tablet layout, moves the toggle's container to the last slot of the title
	 * bar and keeps its layout params. It does nothing if the container is already last or the
	 * view tree differs.
	 */
	private void moveHorizontalLayoutToggleToRight() {

		if (!autonoposHorizontalTabletHeight || !Globals.opt_montar_pantalla_horizontal
				|| botontoggle == null
				|| !(botontoggle.getParent() instanceof View)) {
			return;
		}
		View toggleContainer = (View) botontoggle.getParent();
		if (!(toggleContainer.getParent() instanceof LinearLayout)) {
			return;
		}
		LinearLayout titleBar = (LinearLayout) toggleContainer.getParent();
		if (titleBar.indexOfChild(toggleContainer) == titleBar.getChildCount() - 1) {
			return;
		}
		ViewGroup.LayoutParams params = toggleContainer.getLayoutParams();
		titleBar.removeView(toggleContainer);
		titleBar.addView(toggleContainer, params);
	}

	private void handleStartButtonClick() {

		if (ver_log) logD(TAG, "Boton Inicio");
		Grid_Rutas_Reiniciar();
		Montar_Lista_familias();
	}

	/**
	 * Public entry that resets the route to the root family and loads page 0.
	 */
	public void Montar_Lista_familias_inicial () {
		Grid_Rutas_Reiniciar();
		Montar_Lista_familias();
	}

	/**
	 * Only in touch-sale mode with the horizontal layout, and only if the family has at least one
	 * visible direct article; it then opens the family in articles-only mode.
	 */
	public boolean openFamilyArticlesFromTouch(int familyId) {

		if (!TouchSaleAppearance.enabled(ctx) || !Globals.opt_montar_pantalla_horizontal) {
			return false;
		}
		FamilyChildCounters counters = countFamilyChildren(familyId);
		if (counters.articles == 0) {
			return false;
		}
		return openFamily(familyId, true);
	}

	/**
	 * Reads the visible family tree once, building a parent-to-child family map and the set of
	 * parents that hold direct articles. It then searches depth-first from the configured root in
	 * orden,nombre order. The first family found with direct articles is opened, and false is
	 * returned if none is found or the query fails.
	 */
	public boolean openFirstArticleFamilyFromTouch() {

		if (!TouchSaleAppearance.enabled(ctx) || !Globals.opt_montar_pantalla_horizontal
				|| !res.getBoolean(R.bool.ui_touch_start_with_articles)
				|| getId_menu() != 0 || db == null) {
			return false;
		}
		HashMap<Integer, ArrayList<Integer>> children = new HashMap<>();
		HashSet<Integer> familiesWithDirectArticles = new HashSet<>();
		// Takes article rows and family rows with a blank plu that are visible today; the
		// tipo_recarga filter applies when not cloud-connected.
		String sql = "SELECT id_familia,id_padre,id_articulo FROM Familias WHERE visible"
				+ Functions.getDayOfWeekMondayFirst(Calendar.getInstance())
				+ " <> 0"
				+ (Globals.versionCloudConnected ? "" : " AND tipo_recarga=0")
				+ " AND (id_articulo <> 0 OR TRIM(COALESCE(plu,''))='')"
				+ " ORDER BY orden,nombre";
		try (Cursor cursor = db.rawQuery(sql, null)) {
			while (cursor.moveToNext()) {
				int familyId = cursor.getInt(0);
				int parentId = cursor.getInt(1);
				int articleId = cursor.getInt(2);
				// An article row marks its parent as having direct articles; a family row with a
				// positive id becomes a child of its parent.
				if (articleId != 0) {
					familiesWithDirectArticles.add(parentId);
				} else if (familyId > 0) {
					ArrayList<Integer> parentChildren = children.get(parentId);
					if (parentChildren == null) {
						parentChildren = new ArrayList<>();
						children.put(parentId, parentChildren);
					}
					parentChildren.add(familyId);
				}
			}
			// Recorrido en profundidad desde la raiz hasta la primera familia con articulos directos
			ArrayDeque<Integer> pending = new ArrayDeque<>();
			HashSet<Integer> visited = new HashSet<>();
			pending.push(getConfiguredRootFamilyId());
			while (!pending.isEmpty()) {
				int familyId = pending.pop();
				// add returns false for an id already seen, so repeated or circular parent links
				// cannot loop.
				if (!visited.add(familyId)) {
					continue;
				}
				// The root 0 is never opened itself; only a positive family id qualifies.
				if (familyId > 0 && familiesWithDirectArticles.contains(familyId)) {
					return openFamilyArticlesFromTouch(familyId);
				}
				ArrayList<Integer> familyChildren = children.get(familyId);
				if (familyChildren != null) {
					// Children are pushed in reverse, so the first child in query order is popped
					// first.
					for (int index = familyChildren.size() - 1; index >= 0; index--) {
						pending.push(familyChildren.get(index));
					}
				}
			}
		} catch (Exception error) {
			DiagnosticLog.w(TAG, "TOUCH_INITIAL_ARTICLE_FAMILY_ERROR", error);
		}
		return false;
	}

	public boolean openFamilyFromFunction(int familyId) {
		return openFamily(familyId, false);
	}

	/**
	 * Opens a family only if its id has a family row (id_articulo = 0). It leaves menu mode,
	 * resets the route to "0" and the page to 0, and loads that family. Because the route is
	 * reset, Back from here finds no earlier entry and stays in this family; Start returns to the
	 * root.
	 */
	private boolean openFamily(int familyId, boolean articlesOnly) {

		if (familyId <= 0 || db == null) {
			return false;
		}
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("Select id_familia from Familias where id_familia = ? AND id_articulo = 0 limit 1",
					new String[]{String.valueOf(familyId)});
			if (cursor == null || !cursor.moveToFirst()) {
				return false;
			}
			setId_menu(0);
			solo_mostrar_articulos = articlesOnly;
			Texto_Rutas_Pulsadas = "0";
			pagina_actual = 0;
			id_arbol_actual = familyId;
			Montar_Lista_familias();
			return true;
		} catch (Exception e) {
			logD(TAG, "openFamilyFromFunction ERROR:" + e.getMessage());
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
 /* Busca el grupo del menú siguiente al indicado (o el primero si es 0) */

	public int getNextIdGrupo(int reciente_id_grupo, int id_menu, int id_arbol_actual) {

		int salida=0;
		
		
		if (ver_log) logD(TAG, "Montar_Lista_familias_MenuBuscando id_grupo siguiente a  "+String.valueOf(reciente_id_grupo));
		int siguiente_id_grupo=0;
		
		
		
		String Sql="Select id_grupo from Familias_menus" +
									" where" +
									" (id_menu="+id_menu+") AND (id_padre ="+id_arbol_actual+")" +
											" AND (PLU != '')" +
									" order by orden,id_grupo";
		logD(TAG, "Montar_Lista_familias_MenuBuscando id_grupo siguiente a  "+Sql);
		
		Cursor cur=db.rawQuery(Sql,null);
		
		
		
		if ((cur!=null) && (cur.moveToFirst())){
			boolean grupoActualEncontrado=false;
			
			do {
				
				try {
					siguiente_id_grupo =cur.getInt(0);
					if (reciente_id_grupo==0) {
						//ME COGEN EL PRIMERO
						break;
						
					}
					if (reciente_id_grupo==siguiente_id_grupo) {
						grupoActualEncontrado=true;
					}
					else
					{
						if (grupoActualEncontrado==true) {
							//ME COGEN EL SIGUIENTE
							break;
						}
					}
					
					

				} catch (Exception e) {
					logD(TAG, "ERROR:"+e.getMessage().toString());
				}
				
			} while(cur.moveToNext());
		} 
		
		cur.close();
		logD(TAG, "Montar_Lista_familias_MenuBuscando id_grupo Encontrado  "+siguiente_id_grupo);
		if (siguiente_id_grupo!= reciente_id_grupo) salida=siguiente_id_grupo;
		logD(TAG, "Montar_Lista_familias_MenuBuscando id_grupo Encontrado -> "+salida);
		
	
		return salida;
	}
	
	
		 /**
		  * Uses the current id_arbol_actual as the parent filter, so callers set it to 0 before
		  * moving to the next group. The group setter also clears automaticos_grupo_cargados.
		  */
		 public void Montar_Lista_familias_Menu(int reciente_id_grupo, int id_menu) 	{
			 
			if (ver_log) logD(TAG, "Montar_Lista_familias_Menu ??!");
	    
			id_menu_id_grupo = getNextIdGrupo(reciente_id_grupo, id_menu, id_arbol_actual);
			setId_menu_id_grupo(id_menu_id_grupo);
			setId_menu(id_menu);
			
			 Montar_Lista_familias();			
			
			 
		 }
	

	/**
	 * For a separator group, sets the in-progress position to the group's total and processes cell
	 * 0 as a click; it runs after binding because Procesar_Click reads the freshly built rows.
	 */
	private void montarListaFamiliaDespues()
	{
		
			if (ver_log) logD(TAG, "montarListaFamiliaDespues:separador??");
			if (estoy_en_separador) {
				if (ver_log) logD(TAG, "montarListaFamiliaDespues:separador¡ SI");
				Tpv.setMenu_en_Curso_Cantidad_voy(Tpv.getMenu_en_Curso_Cantidad());
				Procesar_Click(0);	
			}
			else {
				if (ver_log) logD(TAG, "montarListaFamiliaDespues:automaticos¡ SI");
			}
			
	}
	

	/**
	 * Loads and shows one page for the current state. In order: wait out database maintenance,
	 * refresh the database handle, clamp the page, query family or menu rows, give up on any
	 * error, step back from empty later pages, add automatic menu articles, handle menu titles,
	 * separators and group ends, pad to a full page, bind and save the snapshot. Several branches
	 * reload themselves and return, so each call ends in one bind at most.
	 */
	private void Montar_Lista_familias(){
		// Maintenance uses a deferred retry with a fixed 350 ms delay that does not count as a
		// failure.
		if (DatabaseMaintenance.isActive()) {
			DiagnosticLog.i(TAG, "ITEMS_LOAD_DEFERRED maintenance family=" + id_arbol_actual
					+ " page=" + pagina_actual);
			scheduleDatabaseRetry(true);
			return;
		}
		// The previous rows are kept so a failed load can put them back instead of showing a
		// partial page.
		ArrayList<HashMap<String, String>> lastRows = map_lista_items_grid_familias;
		try {
			db = Tpv.requireReadyDatabase(ctx);
		} catch (Exception error) {
			DiagnosticLog.e(TAG, "ITEMS_DB_RECOVERY_ERROR", error);
			scheduleDatabaseRetry(false);
			return;
		}
		Cursor cur=null;


			if (ver_log) logD(TAG, "Montar_Lista_familias: Arbol:"+id_arbol_actual+" pagina_actual:"+ pagina_actual);


			
			map_lista_items_grid_familias =new ArrayList<HashMap<String, String>>(); 
			

			// Row offset of the page; with 4 x 4 cells, page 2 starts at row 32.
			int desdepag=pagina_actual*gridLinearLayoutRows*gridLinearLayoutCols;
			int totalItems = countCurrentButtonRows();
			int maxPage = getMaxPageIndex(totalItems);
			// Clamps the page when rows have gone away; 20 rows at 16 per page give maxPage 1, so
			// page 3 becomes 1 with offset 16.
			if (pagina_actual > maxPage) {
				logD(TAG, "ITEMS_TREE:page clamped family=" + id_arbol_actual
						+ " page=" + pagina_actual + " maxPage=" + maxPage
						+ " totalRows=" + totalItems);
				pagina_actual = maxPage;
				desdepag = pagina_actual*gridLinearLayoutRows*gridLinearLayoutCols;
			}
			String Sql="";
			

			if (getId_menu()==0){
				
				
		    	final Calendar c = Calendar.getInstance();
		        int mDay = Functions.getDayOfWeekMondayFirst(c);
		       
			
				// Family mode: children of the current family that are visible on today's weekday
				// column, optionally articles only, ordered by orden,nombre, one page via LIMIT
				// offset,count.
				Sql="Select distinct * from Familias where id_padre ="+id_arbol_actual;
		    	Sql=Sql+ " AND visible"+String.valueOf(mDay)+" <> 0 ";
		    	if (!Globals.versionCloudConnected)
					Sql=Sql+ " AND tipo_recarga=0 ";
		    	if (solo_mostrar_articulos)
		    		Sql = Sql + " AND id_articulo <> 0 ";
		    	Sql = Sql+ " order by orden,nombre Limit "+Integer.toString(desdepag)+","+items_x_page;
			}
			else
			{
				// Menu mode: only non-automatic, non-separator rows of the current menu group
				// under the current parent that have a PLU.
				Sql="SELECT familias_menus.* " + 
								 " FROM familias_menus" +
								 " INNER JOIN menus ON (familias_menus.id_articulo = menus.id_articulo) AND (familias_menus.id_grupo = menus.id_grupo) AND (familias_menus.id_menu = menus.id_menu)" +
								 " LEFT JOIN menus_grupos_nombre ON (menus_grupos_nombre.id_menu = menus.id_menu) AND (menus_grupos_nombre.id_grupo = menus.id_grupo)" +
								 " WHERE (((menus.automatico)=0)) AND (IFNULL(menus_grupos_nombre.separador, 0)=0)" +
								 " AND  (menus.id_grupo="+getId_menu_id_grupo()+") " +
								 " AND  (menus.id_menu="+getId_menu()+")" +
								 " AND (id_padre ="+id_arbol_actual+")  and (plu <>'')" +
								 " order by orden,nombre Limit "+Integer.toString(desdepag)+","+items_x_page;
				logD(TAG, "Montar_Lista_familias:MENU:"+String.valueOf(getId_menu())+" Grupo = "+String.valueOf(getId_menu_id_grupo()));
	    	}
	    	
			logD(TAG, "Montar_Lista_familias:Arbol:"+id_arbol_actual+" Sql = "+Sql.toString());
			// In family mode the child counts are queried once more here only to be logged.
			if (getId_menu() == 0) {
				FamilyChildCounters debugCounters = countFamilyChildren(id_arbol_actual);
				logD(TAG, "ITEMS_TREE:load family=" + id_arbol_actual + " page=" + pagina_actual
						+ " total=" + debugCounters.total
						+ " subfamilies=" + debugCounters.families
						+ " articles=" + debugCounters.articles
						+ " maxPage=" + maxPage
						+ " sql=" + Sql);
			}

			int contador_items=0; 
			int available_items = 0;
			int skipped_rows=0;
			HashMap<String,String> map_resultado_item= null;
			try {

				cur=db.rawQuery(Sql,null);

				if ((cur!=null) && (cur.moveToFirst())){
					do {
						try {
							map_resultado_item =new HashMap<String,String>();
							map_resultado_item.put("id_familia",cur.getString(cur.getColumnIndexOrThrow("id_familia")));
							map_resultado_item.put("id_articulo",cur.getString(cur.getColumnIndexOrThrow("id_articulo")));
							map_resultado_item.put("nombre",cur.getString(cur.getColumnIndexOrThrow("nombre")));
							map_resultado_item.put("id_padre",cur.getString(cur.getColumnIndexOrThrow("id_padre")));
							map_resultado_item.put("plu",cur.getString(cur.getColumnIndexOrThrow("plu")));
							// A non-numeric color throws inside the row try, so the row counts as
							// skipped.
							int coloritem_int = Integer.parseInt(cur.getString(cur.getColumnIndexOrThrow("color")));
							int color_letra_int = Integer.parseInt(cur.getString(cur.getColumnIndexOrThrow("color_letra")));
							
							// Color values at or above 16777215 or below 5 become 0, meaning no
							// custom color; for example 3 becomes 0 and 255 stays 255.
							if (coloritem_int>=16777215) 
								coloritem_int=0;
							if (color_letra_int>=16777215) 
								color_letra_int=0;
							if (coloritem_int<5) 
								coloritem_int=0;
							if (color_letra_int<5) 
								color_letra_int=0;
							map_resultado_item.put("color", String.valueOf(coloritem_int));
							map_resultado_item.put("color_letra", String.valueOf(color_letra_int));
							// Counts rows whose id_articulo is "0", which are subfamily buttons.
							if  ( map_resultado_item.get("id_articulo").equals("0"))
								available_items++;
							if (ver_log) 
								logD(TAG, "Montar_Lista_familias:->item: "+map_resultado_item.get("id_familia")+" "+map_resultado_item.get("id_articulo")+" "+map_resultado_item.get("nombre")+" "+map_resultado_item.get("id_padre")+" ");
							map_lista_items_grid_familias.add(map_resultado_item);
						} catch (Exception e) {
							skipped_rows++;
							DiagnosticLog.e(TAG, "ITEMS_ROW_ERROR family=" + id_arbol_actual
									+ " page=" + pagina_actual, e);
						}
						
						// Counted for every row, including rows that failed to read.
						contador_items++;
					} while(cur.moveToNext());
				}
				
				
				
				cur.close();
			} catch (Exception error) {
				DiagnosticLog.e(TAG, "ITEMS_LOAD_ERROR family=" + id_arbol_actual
						+ " page=" + pagina_actual + " db=" + DiagnosticLog.databaseState(db), error);
				// On a query failure the previous rows stay and a counted retry is scheduled.
				map_lista_items_grid_familias = lastRows;
				scheduleDatabaseRetry(false);
				return;
			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
			}
			// A single bad row drops the whole page and retries, so a page with gaps in its data
			// is never shown.
			if (skipped_rows > 0) {
				map_lista_items_grid_familias = lastRows;
				scheduleDatabaseRetry(false);
				return;
			}
			// In family mode an empty page after the first steps back one page and reloads; page 2
			// empty becomes page 1.
			if (contador_items == 0 && getId_menu() == 0 && pagina_actual > 0) {
				pagina_actual--;
				map_lista_items_grid_familias = lastRows;
				Montar_Lista_familias();
				return;
			}
			if (contador_items == 0 && getId_menu() == 0) {
				DiagnosticLog.i(TAG, "ITEMS_FAMILY_EMPTY family=" + id_arbol_actual);
			}
			
			
			///MENUS
			int menus_automaticos=0;
			
			// Reads the group's automatic rows and separator rows; every row adds to
			// menus_automaticos even after the group's automatics are loaded.
			if  (getId_menu()!=0) {
				Sql="SELECT menus.*, IFNULL(menus_grupos_nombre.separador, 0) AS menu_grupo_separador FROM menus " +
						" LEFT JOIN menus_grupos_nombre ON (menus_grupos_nombre.id_menu = menus.id_menu) AND (menus_grupos_nombre.id_grupo = menus.id_grupo)" +
						" WHERE (menus.id_grupo="+String.valueOf(getId_menu_id_grupo())+") AND (menus.id_menu="+getId_menu()+")" +
						" AND ((menus.automatico=1) OR (IFNULL(menus_grupos_nombre.separador, 0)<>0))";
				logD(TAG, "Montar_Lista_familias:menus_automaticos: Sql = "+Sql.toString());
		    	try {
		    		cur=db.rawQuery(Sql,null);
		    		
					if ((cur!=null) && (cur.moveToFirst())){
						do {
							
							menus_automaticos++;
							
							try {
								logD(TAG, "Montar_Lista_familias:menus_automaticos: Sql = 4="+ String.valueOf(cur.getInt(cur.getColumnIndexOrThrow("id_articulo"))));
								
								// On the first load of a group, each automatic article is added
								// once per menu unit at positions 1 to n; with a quantity of 3,
								// three SellItems are added.
								for (int i=1;!automaticos_grupo_cargados && i <= Tpv.getMenu_en_Curso_Cantidad();i++) {
									
									Tpv.selectedSellItem= new SellItem(db);
									
									Tpv.selectedSellItem.iniciar();
									Tpv.selectedSellItem.setId_tarifa(Tpv.getCurrentMenuRateId());
									Tpv.selectedSellItem.setId_Menu(getId_menu());
									Tpv.selectedSellItem.setId_Grupo(getId_menu_id_grupo());
									Tpv.selectedSellItem.Carga_datos_Articulo(cur.getInt(cur.getColumnIndexOrThrow("id_articulo")), false);
									Tpv.selectedSellItem.setMenuSeparatorLine((cur.getInt(cur.getColumnIndexOrThrow("menu_grupo_separador")) != 0));
									Tpv.selectedSellItem.setId_camarero(Tpv.selectedWaiter.getId_camarero());
									
									logD(TAG, "Montar_Lista_familias:menus_automaticos:MENU: metido articulo "+Tpv.selectedSellItem.getNombre()+" automatico cantidad en menu posicion" + String.valueOf(i));
									Tpv.Nuevo_Articulo_Pulsado_en_Menu(i);
								}
								
								}catch (Exception e) {
									logD(TAG, "ERROR:"+e.getMessage().toString());
								}
							
						} while(cur.moveToNext());
					} 
					// Set after the cursor loop, so every automatic row is added on the first pass
					// and later reloads of the same group add nothing.
					automaticos_grupo_cargados = true;
		    	}catch (Exception e) {
		 			e.printStackTrace();
		 		}
			}
			
			
			
			
			
			if (ver_log) logD(TAG, "Montar_Lista_familias:->MONTANDO FAMILIA ACTUAL:="+ contador_items+" Pagina="+pagina_actual+"isFamily"+(available_items > 0));



			// In menu mode a first page holding a single subfamily is entered at once;
			// map_resultado_item still holds that last row read.
			if (getId_menu() != 0
					&& contador_items == 1 && pagina_actual == 0 && available_items > 0) {
				id_arbol_actual=Integer.valueOf(map_resultado_item.get("id_familia"));			
				Montar_Lista_familias();
				return;
			}

            // Reset on every load; only the menu branch below can set it.
            estoy_en_separador = false;

			if (getId_menu()>0) {

				
				// Title starts as "position / total", such as "2 / 3", and gets ": " plus the
				// group name when that row is found.
				String texto = String.valueOf(Tpv.getMenu_en_Curso_Cantidad_voy())+" / "+String.valueOf(Tpv.getMenu_en_Curso_Cantidad());
				
				
				Sql="Select * from menus_grupos_nombre where (id_grupo="+String.valueOf(getId_menu_id_grupo())+")"
		         	+" AND  (id_menu="+String.valueOf(getId_menu())+") ";
				
				
				logD(TAG, "Montar_Lista_familias:menus_grupos_nombre: Sql = "+Sql.toString());
				

				setTitulo_grupo_menu_texto(texto);
	

				try {
					
			    	cur=db.rawQuery(Sql,null);
			    	// If the group has no name row, reading the column throws and is caught, so
			    	// the title keeps only the counter and the separator flag stays false.
			    	if (cur!=null ) {
						cur.moveToFirst();
						estoy_en_separador = (cur.getInt(cur.getColumnIndexOrThrow("separador")) != 0);
						setTitulo_grupo_menu_texto(texto +": "+ cur.getString(cur.getColumnIndexOrThrow("nombre")).toString());
						cur.close();

		             }
		        	
				} catch (Exception e) {
					 e.printStackTrace();
				}
				 Poner_titulo_Menu();
				 

				 
				 if (ver_log) logD(TAG, "Montar_Lista_familias:->metida cantidad="+contador_items+"--pag:"+pagina_actual);
				 
				 // No automatic rows, no items and page 0 mean the menu has no groups left: it is
				 // finished and the activity closed, unless additives are being chosen, in which
				 // case se_puede_salir stays true.
				 if ((menus_automaticos==0) && (contador_items==0) && (pagina_actual==0)) {
					 //SI NO HAY MAS artículos de esta página..es que se acabó el menú => salir del editor
					 if (ver_log) logD(TAG, "se acabo el menu");
					 setSe_puede_salir(true);
					 if (getCurrentActivity()!=null) {
						 if (!isMarcando_aditivos()) {
							 if (ver_log) logD(TAG, "Finish botonera_articulo montar lista familias");
							 setSe_puede_salir(false);
							 Tpv.Funcion_Menu_Finalizado_Manualmente();
							 getCurrentActivity().finish();
						 } else {
						 if (ver_log) logD(TAG, "... marcando aditivos del menu");
						 }
					 }
				 }
				 else {
					 
					// An empty later page in menu mode steps back one page and reloads.
					if (pagina_actual>0 && contador_items==0) {
						pagina_actual= pagina_actual-1;
						
						 Montar_Lista_familias();
						 return;
						 
					 }
					 else
					 {
						 
						 // A group holding only automatic or separator rows is passed over to the
						 // next group from the root family and page 0.
						 if ((getId_menu()>0) && (contador_items == 0) && (menus_automaticos > 0)) {
							 if (ver_log) logD(TAG, "Montar_Lista_familias:->avanzo en el grupo");
							 id_arbol_actual=0;
							 pagina_actual=0;
							 
							 Montar_Lista_familias_Menu(getId_menu_id_grupo(),getId_menu());
							 return;
						 }
										
						 
					 }
						 

				 }
			}
				
			
			
			
			
			// Pads the page so every page has the same number of cells; 11 rows on a 16-cell page
			// get 5 empty rows.
			if (contador_items<items_x_page){
				//Rellenamos los vacios para que se vea la botonera con todos los mismos botones
				for (int i = contador_items; i < items_x_page; i++) {
					map_resultado_item =new HashMap<String, String>();
					map_resultado_item.put("id_familia", "");
					map_resultado_item.put("id_articulo", "");
					map_resultado_item.put("nombre", "");
					map_resultado_item.put("id_padre", "");
					map_resultado_item.put("plu", "");
					map_resultado_item.put("color", "0");	
					map_resultado_item.put("color_letra", "0");
					map_lista_items_grid_familias.add(map_resultado_item);
					map_resultado_item =null;
					
				}	
					
			}
			
			// New rows mean a new set of labels, so the shared text size is recomputed on the next
			// getView.
			uniformAutoTextSizePx=0;
			bindCurrentItemsGrid();

			updatePaginationButtons(maxPage);

			if (getId_menu()!=0) 
			{
				montarListaFamiliaDespues();
			}

			// Runs only when the page was bound; it clears the failure count and saves the
			// snapshot.
			markDatabaseLoadSuccessful();

	}

	/**
	 * Builds a new adapter for each load. SimpleAdapter binds the five keys to the item views, and
	 * getView then sizes and styles each cell.
	 */
	private void bindCurrentItemsGrid() {
		if (gridViewContainer == null || map_lista_items_grid_familias == null) {
			return;
		}
		adaptador = new SpecialAdapterBotonera(getCtx(), map_lista_items_grid_familias
				, R.layout.detalle_listado_articulos
				,
				new String[]{"id_familia", "id_articulo","nombre","id_padre","plu"},

				new int[]{R.id.id_familia, R.id.id_articulo, R.id.objName, R.id.id_padre, R.id.plu}

		);

		try {
			gridViewContainer.setAdapter(adaptador);
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * Keeps a page on screen while the database cannot be read. If the current rows show nothing,
	 * the saved snapshot is shown without changing navigation, and the grid is disabled until the
	 * next load. A failed load waits 250 ms times the failure count, so 250, 500 and up to 1250
	 * ms. The sixth counted failure stops retrying, restores the snapshot with its navigation or
	 * the last-success fields, enables the grid and shows a toast.
	 */
	private void scheduleDatabaseRetry(boolean deferred) {
		if (gridViewContainer == null || adaptadorRefreshPending) {
			return;
		}
		if (!ButtonGridSnapshotCache.hasVisibleContent(map_lista_items_grid_familias)) {
			restoreLastSuccessfulGrid(false);
		}
		gridViewContainer.setEnabled(false);
		if (!deferred) {
			databaseRetryFailures++;
		}
		if (databaseRetryFailures > 5) {
			boolean fallbackRestored = restoreLastSuccessfulGrid(true);
			if (!fallbackRestored) {
				// With no snapshot, the navigation from the last load that had content is
				// restored; the rows on screen are bound again only if they still have content.
				id_arbol_actual = lastSuccessfulTreeId;
				Texto_Rutas_Pulsadas = lastSuccessfulRoute;
				pagina_actual = lastSuccessfulPage;
				id_menu = lastSuccessfulMenuId;
				id_menu_id_grupo = lastSuccessfulMenuGroupId;
				fallbackRestored = ButtonGridSnapshotCache.hasVisibleContent(map_lista_items_grid_familias);
				if (fallbackRestored) {
					bindCurrentItemsGrid();
				}
			}
			gridViewContainer.setEnabled(true);
			DiagnosticLog.w(TAG, "ITEMS_LOAD_RETRY_EXHAUSTED restoredFamily=" + id_arbol_actual);
			if (ctx != null) {
				DialogFunctions.showToastLong(ctx, fallbackRestored
						? R.string.database_temporarily_unavailable
						: R.string.database_temporarily_unavailable_no_cache);
			}
			return;
		}
		adaptadorRefreshPending = true;
		long delay = deferred ? 350L : 250L * databaseRetryFailures;
		gridViewContainer.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Cleared before the reload, so a failure during that reload can schedule the next
				// retry.
				adaptadorRefreshPending = false;
				Montar_Lista_familias();
			}
		}, delay);
	}

	/**
	 * Navigation at the last load that had visible content; used when no snapshot can be loaded
	 * and as defaults for keys missing from one.
	 */
	private int lastSuccessfulTreeId = 0;
	private String lastSuccessfulRoute = "0";
	private int lastSuccessfulPage = 0;
	private int lastSuccessfulMenuId = 0;
	private int lastSuccessfulMenuGroupId = 0;

	/**
	 * Always clears the failure count and enables the grid, but saves the navigation and the
	 * "items" snapshot only when ButtonGridSnapshotCache.hasVisibleContent accepts the rows.
	 */
	private void markDatabaseLoadSuccessful() {
		databaseRetryFailures = 0;
		if (gridViewContainer != null) {
			gridViewContainer.setEnabled(true);
		}
		if (!ButtonGridSnapshotCache.hasVisibleContent(map_lista_items_grid_familias)) {
			return;
		}
		lastSuccessfulTreeId = id_arbol_actual;
		lastSuccessfulRoute = Texto_Rutas_Pulsadas;
		lastSuccessfulPage = pagina_actual;
		lastSuccessfulMenuId = id_menu;
		lastSuccessfulMenuGroupId = id_menu_id_grupo;
		HashMap<String, String> state = new HashMap<>();
		state.put("tree", String.valueOf(id_arbol_actual));
		state.put("route", Texto_Rutas_Pulsadas);
		state.put("page", String.valueOf(pagina_actual));
		state.put("menu", String.valueOf(id_menu));
		state.put("menu_group", String.valueOf(id_menu_id_grupo));
		ButtonGridSnapshotCache.save("items", map_lista_items_grid_familias, state);
	}

	/**
	 * Shows the "items" snapshot's rows and, when asked, also takes its navigation state, using
	 * the last-success fields for any missing key. Returns false when no snapshot exists.
	 */
	private boolean restoreLastSuccessfulGrid(boolean restoreNavigationState) {
		ButtonGridSnapshotCache.Snapshot snapshot = ButtonGridSnapshotCache.load("items");
		if (snapshot == null) {
			return false;
		}
		if (restoreNavigationState) {
			id_arbol_actual = snapshot.getIntState("tree", lastSuccessfulTreeId);
			Texto_Rutas_Pulsadas = snapshot.getState("route", lastSuccessfulRoute);
			pagina_actual = snapshot.getIntState("page", lastSuccessfulPage);
			id_menu = snapshot.getIntState("menu", lastSuccessfulMenuId);
			id_menu_id_grupo = snapshot.getIntState("menu_group", lastSuccessfulMenuGroupId);
		}
		map_lista_items_grid_familias = snapshot.getRows();
		bindCurrentItemsGrid();
		DiagnosticLog.i(TAG, "ITEMS_LAST_VALID_RESTORED navigation=" + restoreNavigationState
				+ " family=" + id_arbol_actual + " page=" + pagina_actual);
		return true;
	}

	/**
	 * Finds one label text size for all the page's labels so every button matches. In the modern
	 * style of that build it swaps in the grid label padding while measuring and then restores the
	 * template's padding. Blank labels are left out, and with none left the template's own text is
	 * used. The result is capped at a share of the cell height: 0.28 on screens at least 600 dp
	 * wide, else 0.32; a 100 px cell on a tablet caps at 28 px.
	 */
	private int calculateUniformItemTextSizePx(TextView template) {
		int paddingLeft = template.getPaddingLeft();
		int paddingTop = template.getPaddingTop();
		int paddingRight = template.getPaddingRight();
		int paddingBottom = template.getPaddingBottom();
		if (baseModernButtonStyle && AutonoposLicensePolicy.isAutonoposBuild()) {
			int padding = res.getDimensionPixelSize(R.dimen.ui_grid_label_padding_horizontal);
			int verticalPadding = res.getDimensionPixelSize(R.dimen.ui_grid_label_padding_vertical);
			template.setPadding(padding, verticalPadding, padding, verticalPadding);
		}
		ArrayList<CharSequence> names = new ArrayList<>();
		ArrayList<Integer> cellWidths = new ArrayList<>();
		if (map_lista_items_grid_familias != null) {
			for (HashMap<String, String> row : map_lista_items_grid_familias) {
				String label = row.get("nombre");
				if (label == null || label.trim().equals("")) {
					continue;
				}
				names.add(label);
				cellWidths.add(cellWidth);
			}
		}
		if (names.isEmpty()) {
			names.add(template.getText());
			cellWidths.add(cellWidth);
		}
		int textSize = Functions.calculateUniformTextSizePx(
				template,
				names,
				cellWidths,
				cellHeight,
				res.getInteger(R.integer.article_button_name_max_lines));
		template.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		float minimumScreenFill = res.getConfiguration().smallestScreenWidthDp >= 600 ? 0.28f : 0.32f;
		int minimumUsefulSize = Math.max(1, Math.round(cellHeight * minimumScreenFill));
		return Math.min(textSize, minimumUsefulSize);
	}

	/**
	 * A cell is empty when its family id, article id and PLU are all blank, an article when its
	 * PLU is set, and a family otherwise. A custom button color becomes a rounded state drawable;
	 * without one, a resource by cell type is used. The text color is the default, the custom one,
	 * or one resolved against the button color.
	 */
	private void applyBaseModernItemButtonStyle(LinearLayout container, ImageView imageView, TextView textView,
			String familyId, String articleId, String plu, int rawButtonColor, int rawTextColor) {
		boolean isEmptySlot = familyId.equals("") && articleId.equals("") && plu.equals("");
		boolean isArticle = !isEmptySlot && !plu.equals("");
		boolean isFamily = !isEmptySlot && !isArticle;
		container.setPadding(dp(1), dp(1), dp(1), dp(1));
		imageView.setImageDrawable(null);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		if (rawButtonColor != 0 && !isEmptySlot) {
			imageView.setBackground(makeBaseModernColorDrawable(
					colorFunctions.Corregir_color(rawButtonColor, false), isFamily));
		} else if (isFamily) {
			imageView.setBackgroundResource(R.drawable.tpv_base_grid_family);
		} else if (isArticle) {
			imageView.setBackgroundResource(R.drawable.tpv_base_grid_article);
		} else {
			imageView.setBackgroundResource(R.drawable.tpv_base_grid_empty);
		}
		int textColor = ctx.getResources().getColor(R.color.ui_grid_base_text);
		if (rawTextColor != 0 && !isEmptySlot) {
			textColor = colorFunctions.Corregir_color(rawTextColor, false);
		}
		if (rawButtonColor != 0 && !isEmptySlot) {
			textColor = colorFunctions.resolveButtonTextColor(rawTextColor != 0 ? textColor : 0,
					colorFunctions.Corregir_color(rawButtonColor, false), textColor);
		}
		textView.setBackgroundColor(Color.TRANSPARENT);
		textView.setGravity(Gravity.CENTER);
		textView.setIncludeFontPadding(false);
		textView.setPadding(dp(6), dp(3), dp(6), dp(3));
		textView.setTextColor(textColor);
		textView.setMaxLines(2);
	}

	/**
	 * notifyDataSetChanged reruns getView for visible cells, which queries each price again.
	 */
	public void refreshButtonPrices() {
		if (adaptador != null) {
			adaptador.notifyDataSetChanged();
		}
	}

	/**
	 * Empty for non-articles, when the price preference is off, or with no current sale. In a
	 * menu, a menus row with importe_actual 0 shows its importe as a supplement and hides zero; a
	 * missing row shows nothing. Otherwise the price for the menu rate, or for the sale's rate
	 * outside a menu, is used.
	 */
	private String articleButtonPrice(String articleId, String plu) {
		if (plu.isEmpty() || !Prefs.get(ctx).getBoolean("prefShowArticleButtonPrices", true)
				|| Tpv.currentSell == null) {
			return "";
		}
		boolean inMenu = getId_menu() != 0;
		int rateId = inMenu ? Tpv.getCurrentMenuRateId() : Tpv.currentSell.getId_tarifa();
		if (inMenu) {
			try (Cursor cursor = db.rawQuery(
					"SELECT importe, importe_actual FROM menus "
							+ "WHERE id_menu=? AND id_grupo=? AND id_articulo=? LIMIT 1",
					new String[]{String.valueOf(getId_menu()), String.valueOf(getId_menu_id_grupo()), articleId})) {
				if (!cursor.moveToFirst()) {
					return "";
				}
				if (cursor.getInt(1) == 0) {
					return formatArticleButtonPrice(cursor.getDouble(0), true);
				}
			} catch (Exception error) {
				AppLog.w(TAG, "No menu supplement for article button", error);
				return "";
			}
		}
		return articlePriceForRate(db, articleId, plu, rateId, inMenu);
	}

	/**
	 * Static lookup for other screens; it uses the current sale's rate and shows zero prices.
	 */
	public static String searchArticlePrice(Context ctx, SQLiteDatabase db, String articleId, String plu) {
		if (Tpv.currentSell == null || !Prefs.get(ctx).getBoolean("prefShowArticleButtonPrices", true)) {
			return "";
		}
		return articlePriceForRate(db, articleId, plu, Tpv.currentSell.getId_tarifa(), false);
	}

	/**
	 * A positive article id is used as is; otherwise the first article with that PLU is used,
	 * since SQLite casts an empty string to 0. It takes the first price by posicion for the rate
	 * with size and color 0, and returns empty on no row or any error.
	 */
	private static String articlePriceForRate(SQLiteDatabase db, String articleId, String plu,
			int rateId, boolean hideZero) {
		try (Cursor cursor = db.rawQuery(
				"SELECT precio FROM precios "
						+ "WHERE id_articulo=CASE "
						+ "WHEN CAST(? AS INTEGER)>0 THEN CAST(? AS INTEGER) "
						+ "ELSE (SELECT id_articulo FROM familias WHERE plu=? AND id_articulo>0 LIMIT 1) END "
						+ "AND turno=? AND id_talla=0 AND id_color=0 ORDER BY posicion LIMIT 1",
				new String[]{articleId, articleId, plu, String.valueOf(rateId)})) {
			return cursor.moveToFirst() ? formatArticleButtonPrice(cursor.getDouble(0), hideZero) : "";
		} catch (Exception error) {
			AppLog.w("BotoneraItems", "No article button price for current rate", error);
			return "";
		}
	}

	/**
	 * Two decimals, no grouping, in the device locale: 1234.5 gives "1234.50" in English and
	 * "1234,50" where a comma is the decimal mark. With hideZero, 0.004 rounds to 0 and gives an
	 * empty string.
	 */
	private static String formatArticleButtonPrice(double price, boolean hideZero) {
		if (hideZero && Money.roundToTwoDecimals(price) == 0.0) {
			return "";
		}
		NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
		format.setGroupingUsed(false);
		format.setMinimumFractionDigits(2);
		format.setMaximumFractionDigits(2);
		return format.format(price);
	}

	/**
	 * The pressed state is first so it wins when pressed; its fill is 12 percent lighter than the
	 * normal fill.
	 */
	private StateListDrawable makeBaseModernColorDrawable(int buttonColor, boolean familyButton) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(
				new int[]{android.R.attr.state_pressed},
				makeBaseModernColorShape(lightenButtonColor(buttonColor, 0.12f), familyButton, true));
		drawable.addState(
				new int[]{},
				makeBaseModernColorShape(buttonColor, familyButton, false));
		return drawable;
	}

	private GradientDrawable makeBaseModernColorShape(int color, boolean familyButton, boolean pressed) {
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setColor(color);
		shape.setCornerRadius(ctx.getResources().getDimension(R.dimen.ui_radius_4dp));
		// Las familias usan borde de 2dp y los articulos de 1dp.
		int strokeColor = lightenButtonColor(color, pressed ? 0.55f : familyButton ? 0.38f : 0.22f);
		shape.setStroke(dp(familyButton ? 2 : 1), strokeColor);
		return shape;
	}

    /**
     * Moves each channel toward 255 by the given share; red 100 with 0.2 gives 100 + 155 * 0.2 =
     * 131. Color.rgb gives an opaque result, so the input alpha is dropped.
     */
    private int lightenButtonColor(int buttonColor, float amount) {
		int red = Math.min(255, Math.round(Color.red(buttonColor)
				+ ((255 - Color.red(buttonColor)) * amount)));
		int green = Math.min(255, Math.round(Color.green(buttonColor)
				+ ((255 - Color.green(buttonColor)) * amount)));
		int blue = Math.min(255, Math.round(Color.blue(buttonColor)
				+ ((255 - Color.blue(buttonColor)) * amount)));
		return Color.rgb(red, green, blue);
	}

	/**
	 * Styles one cell for the modern button style. The empty, family and article cases set the
	 * fill, border and text colors. The brand palette then overrides them all, and in this build
	 * families get a folder shape. A ripple foreground is added to every cell that is not empty.
	 */
	private void applyAutonoposItemButtonStyle(View item, LinearLayout container, ImageView imageView,
	        TextView textView, String familyId, String articleId, String plu, String label,
	        int rawButtonColor, int rawTextColor) {
		boolean isEmptySlot = familyId.equals("") && articleId.equals("") && plu.equals("");
		boolean isArticle = !isEmptySlot && !plu.equals("");
		boolean isFamily = !isEmptySlot && !isArticle;
		int backgroundColor = ctx.getResources().getColor(R.color.ui_surface);
		int strokeColor = ctx.getResources().getColor(R.color.autonopos_border);
		int textColor = ctx.getResources().getColor(R.color.autonopos_text);
		// Used as the border width in dp by makeAutonoposGridDrawable, so 2 gives a thicker border
		// and 0 none.
		int drawableStyle = 1;
		if (isEmptySlot) {
			backgroundColor = ctx.getResources().getColor(R.color.autonopos_background);
			strokeColor = ctx.getResources().getColor(R.color.autonopos_border);
			textColor = ctx.getResources().getColor(R.color.autonopos_text_muted);
		} else if (isFamily) {
			drawableStyle = 2;
			if (rawButtonColor != 0) {
				int familyColor = colorFunctions.Corregir_color(rawButtonColor, true);
				familyColor = colorFunctions.compositeOverWhite(familyColor);
				// A custom family color is blended with white at 0.70 for the fill and used
				// unblended for the border.
				backgroundColor = colorFunctions.blendWithWhite(familyColor, 0.70f);
				strokeColor = familyColor;
			} else {
				backgroundColor = ctx.getResources().getColor(R.color.autonopos_primary_soft);
				strokeColor = ctx.getResources().getColor(R.color.autonopos_primary);
			}
			textColor = ctx.getResources().getColor(R.color.autonopos_text);
		} else if (isArticle) {
			drawableStyle = 1;
			if (rawButtonColor != 0) {
				drawableStyle = 2;
				int articleColor = colorFunctions.Corregir_color(rawButtonColor, true);
				articleColor = colorFunctions.compositeOverWhite(articleColor);
				// Articles blend at 0.88 and switch to the 2 dp border only when they have a
				// custom color.
				backgroundColor = colorFunctions.blendWithWhite(articleColor, 0.88f);
				strokeColor = articleColor;
			}
			textColor = ctx.getResources().getColor(R.color.autonopos_text);
		}
		if (rawTextColor != 0 && !isEmptySlot) {
			int customText = colorFunctions.Corregir_color(rawTextColor, false);
			textColor = colorFunctions.resolveButtonTextColor(customText, backgroundColor, textColor);
		}
		// The brand palette replaces every color chosen above and removes the border.
		if (ctx.getResources().getBoolean(R.bool.uiUseBrandPalette)) {
			backgroundColor = ctx.getResources().getColor(isEmptySlot ? R.color.ui_background : R.color.ui_surface);
			strokeColor = ctx.getResources().getColor(R.color.ui_border);
			textColor = ctx.getResources().getColor(R.color.ui_text);
			drawableStyle = 0;
		}

		// Half the card gap on each side, so neighbouring cards are a full gap apart.
		int touchPadding = res.getDimensionPixelSize(R.dimen.ui_grid_card_gap) / 2;
		container.setPadding(touchPadding, touchPadding, touchPadding, touchPadding);
		imageView.setImageDrawable(null);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		boolean familyFolder = isFamily && AutonoposLicensePolicy.isAutonoposBuild();
		imageView.setBackground(familyFolder
				? new FamilyFolderDrawable(backgroundColor, strokeColor, res.getDisplayMetrics().density)
				: makeAutonoposGridDrawable(backgroundColor, strokeColor, drawableStyle));
		// The ripple mask has the same shape as the background, so the touch effect stays inside
		// the card; empty cells get no ripple.
		item.setForeground(isEmptySlot
				? null
				: new RippleDrawable(
						ColorStateList.valueOf(ctx.getResources().getColor(R.color.ui_grid_ripple)),
						null,
						familyFolder
								? new FamilyFolderDrawable(Color.WHITE, Color.WHITE,
										res.getDisplayMetrics().density)
								: makeAutonoposGridDrawable(Color.WHITE, Color.WHITE, 0)));
		textView.setBackgroundColor(Color.TRANSPARENT);
		textView.setGravity(Gravity.CENTER);
		textView.setIncludeFontPadding(false);
		textView.setPadding(dp(6), dp(4), dp(6), dp(4));
		textView.setTextColor(textColor);
		// Adds the submenu indicator to family labels drawn without the folder shape, unless the
		// label already ends with it.
		if (isFamily && !familyFolder && label != null && !label.trim().equals("")
				&& !label.endsWith(" ▸")) {
			textView.setText(ctx.getString(R.string.text_with_submenu_indicator, label));
		}
		if (familyFolder) {
			int folderTextPadding = res.getDimensionPixelSize(R.dimen.ui_grid_label_padding_horizontal);
			int folderTextVertical = res.getDimensionPixelSize(R.dimen.ui_grid_label_padding_vertical);
			textView.setPadding(folderTextPadding, folderTextVertical, folderTextPadding, folderTextVertical);
		}
		View tipoFunc = item.findViewById(R.id.icono_funcion);
		if (tipoFunc != null) {
			tipoFunc.setVisibility(View.GONE);
		}
		View tipoGrupo = item.findViewById(R.id.tipo_grupo);
		if (tipoGrupo != null) {
			tipoGrupo.setVisibility(View.GONE);
		}
	}

	private GradientDrawable makeAutonoposGridDrawable(int fillColor, int strokeColor, int style) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(fillColor);
		drawable.setCornerRadius(ctx.getResources().getDimension(R.dimen.ui_grid_radius));
		drawable.setStroke(dp(style), strokeColor);
		return drawable;
	}

	/**
	 * Converts dp to pixels and drops the fraction; 2 dp at density 1.5 gives 3 px.
	 */
	private int dp(int value) {
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				value,
				res.getDisplayMetrics());
	}

	
	/**
	 * Handles a press on a cell by position in the current rows. Padding cells have blank ids,
	 * which become 0, so pressing them does nothing. A family is pushed onto the route and loaded.
	 * An article goes to the sale, or, in a menu, is added at the current position, its additives
	 * are handled and the menu then moves on. Example with 2 units: the first pick raises the
	 * position from 1 to 2, and the second pick reaches 2 and moves to the next group.
	 */
	public void Procesar_Click(int position) {

		String id_familia=map_lista_items_grid_familias.get(position).get("id_familia").toString();

		String id_articulo=map_lista_items_grid_familias.get(position).get("id_articulo").toString();

		// plu_articulo holds the row's nombre value.
		String plu_articulo=map_lista_items_grid_familias.get(position).get("nombre").toString();
		
		  int cantidad=0;
		 
		     int id_articulo_INT=0;
			if (MathFunctions.mathIsNumeric(id_articulo)) 
				id_articulo_INT=Integer.valueOf(id_articulo);
			
			int id_familia_INT=0;
			if (MathFunctions.mathIsNumeric(id_familia)) 
				id_familia_INT=Integer.valueOf(id_familia);
			
			if (ver_log) logD(TAG, "On click dentro de grid "+id_articulo_INT);
		
		if (id_articulo_INT==0)
		{  ///// es familia
			if (id_familia_INT!=0) 
			{
				DiagnosticLog.i(TAG, "ITEMS_FAMILY_CLICK family=" + id_familia_INT
						+ " currentFamily=" + id_arbol_actual
						+ " page=" + pagina_actual + " db=" + DiagnosticLog.databaseState(db));
				if (ver_log) logD("OnDestroy", "Pulsada Familia:"+id_familia_INT);
				solo_mostrar_articulos = false;
				FamilyChildCounters counters = countFamilyChildren(id_familia_INT);
				logD(TAG, "ITEMS_TREE:click family=" + id_familia_INT
						+ " name=" + plu_articulo
						+ " total=" + counters.total
						+ " subfamilies=" + counters.families
						+ " articles=" + counters.articles);

				Grid_Rutas_Pulsado_ID(id_familia_INT);
				Montar_Lista_familias();

			}
		}
		else
		{
			if (getId_menu() == 0) {
				if (ver_log) logD("OnDestroy","Pulsada articulo:"+id_articulo_INT);
				// Outside a menu the article is passed to the sale with a quantity of 0.
				Tpv.Nuevo_Articulo_Pulsado(id_articulo_INT, plu_articulo.toString(), cantidad, 0, false);
			}else
			{
				if (ver_log) logD("OnDestroy", "Pulsada articulo_dentro de menu:"+id_articulo_INT);
				Tpv.selectedSellItem= new SellItem(db);
				
				Tpv.selectedSellItem.iniciar();
				Tpv.selectedSellItem.setId_tarifa(Tpv.getCurrentMenuRateId());
				Tpv.selectedSellItem.setId_Menu(getId_menu());
				Tpv.selectedSellItem.setId_Grupo(getId_menu_id_grupo());
				Tpv.selectedSellItem.Carga_datos_Articulo(id_articulo_INT, false);
				Tpv.selectedSellItem.setId_camarero(Tpv.selectedWaiter.getId_camarero());
				
				Tpv.Nuevo_Articulo_Pulsado_en_Menu(Tpv.getMenu_en_Curso_Cantidad_voy());
				
				
				Mostrar_Aditivos_Articulo(Tpv.selectedSellItem);
				
				// When the last unit of the group is chosen, the position goes back to 1 and the
				// next group loads from the root family.
				if (Tpv.getMenu_en_Curso_Cantidad_voy()>=Tpv.getMenu_en_Curso_Cantidad()) {
					
					Tpv.setMenu_en_Curso_Cantidad_voy(1);
					 id_arbol_actual=0;
					 pagina_actual=0;
					 
					 Montar_Lista_familias_Menu(getId_menu_id_grupo(),getId_menu());
				}
				else
				{
					
					Tpv.setMenu_en_Curso_Cantidad_voy(Tpv.getMenu_en_Curso_Cantidad_voy()+1);
					Montar_Lista_familias();
				}
			}			
		}
		
	}

	public int getId_menu() {
		return id_menu;
	}
	public void setId_menu(int id_menu) {
		this.id_menu = id_menu;
	}
	public int getId_menu_id_grupo() {
		return id_menu_id_grupo;
	}
	/**
	 * Changing the group also clears the automatic-loaded flag, so the new group's automatic
	 * articles are added on its first load.
	 */
	public void setId_menu_id_grupo(int id_menu_id_grupo) {
		this.id_menu_id_grupo = id_menu_id_grupo;
		this.automaticos_grupo_cargados = false;
	}
	public Activity getCurrentActivity() {
		return currentActivity;
	}
	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}

	public boolean isUseConfiguredRootFamily() {
		return usar_familia_inicio_configurada;
	}

	/**
	 * Resets the route at once but does not reload the grid.
	 */
	public void setUseConfiguredRootFamily(boolean usar) {
		usar_familia_inicio_configurada = usar;
		Grid_Rutas_Reiniciar();
	}

	static private BotoneraAditivos mi_botonera_Aditivos=null;

	/**
	 * Does nothing until an additive grid has been set. That grid is hidden first. If the item has
	 * additives, the first additive category decides the path: a required or shown-as-required one
	 * opens the additives screen, otherwise the additive grid is shown, loaded and handed this
	 * grid and the title view. marcando_aditivos stays true while additives are pending.
	 */
	private void Mostrar_Aditivos_Articulo(SellItem selectedSellItem) {
		if (ver_log) logD(TAG, "Mostrar_Aditivos_Articulo");
		setMarcando_aditivos(false);
		if (mi_botonera_Aditivos!=null) {

			BotoneraItems .mi_botonera_Aditivos.setVisibility(false);
			if (selectedSellItem.isAditivos()) {
				setMarcando_aditivos(true);
				Globals.Ultimo_Estado=Globals.Posicion_Actual.Pulsado_Aditivo;
				if (ver_log) logD(TAG, "Hay aditivos"); 
				AdditiveCategory fam_aditivo=selectedSellItem.familiasDeAditivos.get(0);
				Boolean selección_obligada = fam_aditivo.isSeleccion_obligada();
				boolean mostrar_obligada = fam_aditivo.isMostrar_obligada();
				


				if (ver_log) logD(TAG, "Aditivos tipo Obligado"+selección_obligada+" Mostrar como obligada=Obligado"+mostrar_obligada);
				if (mostrar_obligada || selección_obligada) {
					//IR  A LISTA DE ADITIVOS OBLIGADOS
					if (ver_log) logD(TAG, "Aditivos Obligados");	
					Intent callAditivosScreen = new Intent( ctx, ScreenSelectAdditivesObligated.class);

					// FLAG_ACTIVITY_NEW_TASK lets the screen start from a context that is not an
					// activity.
					callAditivosScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(callAditivosScreen);
					if (ver_log) logD(TAG, "Aditivos Obligados FIN");
				}
				else
				{
					if (ver_log) logD(TAG, "Aditivos opcionales:");	
					BotoneraItems.mi_botonera_Aditivos.setVisibility(true);
				BotoneraItems. mi_botonera_Aditivos.Cargar_Lista_aditivos( Tpv.selectedSellItem);
				if (titulo_grupo_menu!=null) {

					BotoneraItems.mi_botonera_Aditivos.setTitulo_grupo_menu(titulo_grupo_menu);

					BotoneraItems.mi_botonera_Aditivos.setMi_botonera_articulos(this);
					titulo_grupo_menu.setVisibility(View.INVISIBLE);

				}
				}
			}
			else
			{
				if (ver_log) logD(TAG, "NO hay aditivos");

			}
		}

	}
	
	/**
	 * Empty; the grid cells set their own listeners in getView.
	 */
	@Override
	public void onClick(View v) {
		
	}
	public boolean isSe_puede_salir() {
		return se_puede_salir;
	}
	public void setSe_puede_salir(boolean se_puede_salir) {
		BotoneraItems.se_puede_salir = se_puede_salir;
	}
	public TextView getTitulo_grupo_menu() {
		return titulo_grupo_menu;
	}
	public void setTitulo_grupo_menu(TextView titulo_grupo_menu) {
		this.titulo_grupo_menu = titulo_grupo_menu;
	}
	
	private void Poner_titulo_Menu() {
		
		if (titulo_grupo_menu!=null) {
			
			logD(TAG, "Poner_titulo_Menu"+getTitulo_grupo_menu_texto().toString());
			
				titulo_grupo_menu.setText(getTitulo_grupo_menu_texto());
				
			
		}
		
	}
	
	
	/// rutas
	
	public int getConfiguredRootFamilyId() {
		if (!usar_familia_inicio_configurada) {
			return 0;
		}
		
		
		int raiz_grid=Globals.botoneraItemsStartFamilyId;
		
		
		if (raiz_grid>0) {
			
			if (db==null) return 0;
			Cursor cur=null;
			try {
				
				cur=db.rawQuery("Select id_familia from Familias where id_familia="+raiz_grid+" AND id_articulo = 0 limit 1",null);
				if ((cur!=null) && (cur.moveToFirst())){
					return raiz_grid;
				}
			} catch (Exception e) {
				logD(TAG, "getConfiguredRootFamilyId ERROR:"+e.getMessage());
			} finally{
				if (cur!=null){
					cur.close();
				}
			}
		}
		return 0;
		
	}
	
	/**
	 * Resets to the start family, page 0 and the bare route "0"; it needs db because the start
	 * family is checked in the database.
	 */
	private void Grid_Rutas_Reiniciar(){
		solo_mostrar_articulos = false;
		Texto_Rutas_Pulsadas="0";
		if (ver_log) logD(TAG, "Nueva_familia_reinicia"+Texto_Rutas_Pulsadas.toString());
		id_arbol_actual=getConfiguredRootFamilyId();
		pagina_actual=0;
	}
	
	/**
	 * Saves the page and family being left, then enters the new family at page 0. Example: route
	 * "0" at family 7, page 1, entering 12 gives "0#1_7", page 0, family 12.
	 */
	public void Grid_Rutas_Pulsado_ID(int id_familia) {
		
		if (ver_log) logD(TAG, "Nueva_familia: "+Texto_Rutas_Pulsadas.toString());

		
		Texto_Rutas_Pulsadas=Texto_Rutas_Pulsadas+"#"+pagina_actual+"_"+id_arbol_actual;
		pagina_actual=0;
		id_arbol_actual=id_familia;
	
		
		
		if (ver_log) logD(TAG, "Nueva_familia"+Texto_Rutas_Pulsadas.toString());
	}
	
	/**
	 * Back first moves back one page inside the current family and reloads. On page 0 it restores
	 * the page and family from the last route entry and drops that entry. Example: "0#0_0#1_7"
	 * gives page 1, family 7 and route "0#0_0#"; String.split drops the trailing empty part. With
	 * no entry left, the route becomes "0" and the family stays as it is.
	 */
	public void Grid_Rutas_Pulsado_Boton_Atras(){
		solo_mostrar_articulos = false;

		if (pagina_actual>0){
			pagina_actual=pagina_actual-1;
			Montar_Lista_familias();
			return;
		}
		else
		{
			String[] rutas =Texto_Rutas_Pulsadas.split("#");

			
			if (ver_log) logD(TAG, "Nueva_familia_atras"+Texto_Rutas_Pulsadas.toString()+"--->"+rutas[rutas.length-1].toString());
			
			if (rutas.length>1) {
				
				String[] ultima_ruta=rutas[rutas.length-1].toString().split("_");
				
				if (ultima_ruta.length>1) pagina_actual=Integer.valueOf(ultima_ruta[0].toString());
					else pagina_actual=0;
				if (ultima_ruta.length>1) id_arbol_actual=Integer.valueOf(ultima_ruta[1].toString());
					else id_arbol_actual=0;
				String rehecha="";
				for (int i=0;i<(rutas.length-1);i++){
					rehecha=rehecha+rutas[i]+"#";
				}
				
				Texto_Rutas_Pulsadas=rehecha;
				
				if (ver_log) logD(TAG, "Nueva_familia_reinicia->>>"+Texto_Rutas_Pulsadas.toString());
				
			} 
			else
			{
				Texto_Rutas_Pulsadas="0";
			
			
				pagina_actual--;
			
			if (pagina_actual<0) pagina_actual=0;
			}
		}
	}
	
	
	public boolean isArticulos_venta() {
		return artivulos_venta;
	}
	public void setArticulos_venta(boolean articulos_venta) {
		// Reloads only when the value actually changes.
		if (this.artivulos_venta!=articulos_venta) {
		this.artivulos_venta = articulos_venta;
		Montar_Lista_familias();
		}
		this.artivulos_venta = articulos_venta;
	}
	
	
	/**
	 * All counts stay 0 when there is no database or the count query fails.
	 */
	private static class FamilyChildCounters {

		int total = 0;
		int families = 0;
		int articles = 0;
	}

	/**
	 * Counts all, subfamily and article children of a family with the same weekday and
	 * tipo_recarga filters as the family page query, so the page numbers match what the query
	 * returns.
	 */
	private FamilyChildCounters countFamilyChildren(int parentFamilyId) {

		FamilyChildCounters counters = new FamilyChildCounters();
		if (db == null) {
			return counters;
		}
		Cursor cursor = null;
		try {
			String Sql = "SELECT  "
					+ "COUNT(*) AS total, "
					+ "SUM(CASE WHEN id_articulo = 0 THEN 1 ELSE 0 END) AS subfamilies, "
					+ "SUM(CASE WHEN id_articulo <> 0 THEN 1 ELSE 0 END) AS articles "
					+ "FROM Familias WHERE id_padre = "
					+ parentFamilyId
					+ " AND visible"
					+ Functions.getDayOfWeekMondayFirst(Calendar.getInstance())
					+ " <> 0 ";
			if (!Globals.versionCloudConnected) {
				Sql = Sql + " AND tipo_recarga=0 ";
			}
			cursor = db.rawQuery(Sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				counters.total = cursor.getInt(cursor.getColumnIndexOrThrow("total"));
				counters.families = cursor.getInt(cursor.getColumnIndexOrThrow("subfamilies"));
				counters.articles = cursor.getInt(cursor.getColumnIndexOrThrow("articles"));
			}
		} catch (Exception error) {
			DiagnosticLog.w(TAG, "ITEMS_COUNT_CHILDREN_ERROR family=" + parentFamilyId
					+ " db=" + DiagnosticLog.databaseState(db), error);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return counters;
	}

	/**
	 * Family mode counts articles only when articles-only is on, matching the extra filter in the
	 * page query.
	 */
	private int countCurrentButtonRows() {
		if (getId_menu() == 0) {
			FamilyChildCounters counters = countFamilyChildren(id_arbol_actual);
			return solo_mostrar_articulos ? counters.articles : counters.total;
		}
		return countMenuButtonRows();
	}

	/**
	 * Zero-based last page; with 16 per page, 0 or 16 rows give 0 and 17 rows give 1.
	 */
	private int getMaxPageIndex(int totalRows) {
		int rowsPerPage = Math.max(1, items_x_page);
		return totalRows <= 0 ? 0 : (totalRows - 1) / rowsPerPage;
	}

	/**
	 * Previous is enabled from page 1 and next below the last page; the classic title style also
	 * dims disabled buttons to 0.35 alpha.
	 */
	private void updatePaginationButtons(int maxPage) {
		if (botonAtraspag != null) {
			boolean enabled = pagina_actual > 0;
			botonAtraspag.setEnabled(enabled);
			botonAtraspag.setAlpha(enabled || baseModernTitleBarStyle ? 1f : 0.35f);
		}
		if (botonSigiente != null) {
			boolean enabled = pagina_actual < maxPage;
			botonSigiente.setEnabled(enabled);
			botonSigiente.setAlpha(enabled || baseModernTitleBarStyle ? 1f : 0.35f);
		}
	}

	/**
	 * Uses the same joins and filters as the menu page query, so menu paging matches what is
	 * shown.
	 */
	private int countMenuButtonRows() {
		if (db == null || getId_menu() == 0) {
			return 0;
		}
		Cursor cursor = null;
		try {
			String Sql = "SELECT COUNT(*) AS total FROM familias_menus"
					+ " INNER JOIN menus ON (familias_menus.id_articulo = menus.id_articulo)"
					+ " AND (familias_menus.id_grupo = menus.id_grupo)"
					+ " AND (familias_menus.id_menu = menus.id_menu)"
					+ " LEFT JOIN menus_grupos_nombre ON (menus_grupos_nombre.id_menu = menus.id_menu)"
					+ " AND (menus_grupos_nombre.id_grupo = menus.id_grupo)"
					+ " WHERE (((menus.automatico)=0))"
					+ " AND (IFNULL(menus_grupos_nombre.separador, 0)=0)"
					+ " AND (menus.id_grupo=" + getId_menu_id_grupo() + ")"
					+ " AND (menus.id_menu=" + getId_menu() + ")"
					+ " AND (familias_menus.id_padre =" + id_arbol_actual + ")"
					+ " AND (familias_menus.plu <>'')";
			cursor = db.rawQuery(Sql, null);
			return cursor != null && cursor.moveToFirst()
					? cursor.getInt(cursor.getColumnIndexOrThrow("total"))
					: 0;
		} catch (Exception error) {
			DiagnosticLog.w(TAG, "ITEMS_COUNT_MENU_ERROR family=" + id_arbol_actual
					+ " page=" + pagina_actual + " db=" + DiagnosticLog.databaseState(db), error);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	private static void logD(String tag, String msg) {
		if (show_log) AppLog.d(tag, msg);
	}

/**
 * SimpleAdapter binds the label and hidden id fields; getView then sizes the cell, applies the
 * active style, prices, images and the click and swipe handlers.
 */
private class SpecialAdapterBotonera  extends SimpleAdapter{

	

  
	public SpecialAdapterBotonera(Context context,
			List<HashMap<String, String>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}



	@Override
    public View getView(final int position, View convertView,final ViewGroup parent) {
        // Sizes every cell's container to the measured cell, so the grid shows exactly rows by
        // columns cells.
        View myView = super.getView(position, convertView, parent);
       
         LinearLayout layout_Contenedor = (LinearLayout) myView.findViewById(R.id.linearLayoutButtonContainer);
        // AJUSTE DE TAMAÑO DEL BOTON
        ViewGroup.LayoutParams params = layout_Contenedor.getLayoutParams();
        params.width=cellWidth;
        params.height=cellHeight;
        layout_Contenedor.setLayoutParams(params);
		
		ImageView Icono=(ImageView ) myView.findViewById(R.id.imagen_boton);
		
		TextView textView=(TextView ) myView.findViewById(R.id.objName);
		
		
	
		// Reads the same row list the adapter was built with, at this position.
		String id_familia=map_lista_items_grid_familias.get(position).get("id_familia").toString();
		String id_articulo=map_lista_items_grid_familias.get(position).get("id_articulo").toString();
		String plu=map_lista_items_grid_familias.get(position).get("plu").toString();
		String color_item=map_lista_items_grid_familias.get(position).get("color").toString();
		String color_letra=map_lista_items_grid_familias.get(position).get("color_letra").toString();
		String texto=String.valueOf(textView.getText());
		int coloritem_int =Integer.valueOf(color_item);
		int color_letra_DefaultColor =Integer.valueOf(color_letra);
		int grid_legacy_text_color = ctx.getResources().getColor(R.color.ui_grid_legacy_text);
		// Applies the same range rule as the load step: values at or above 16777215 or below 5
		// mean no custom color.
		if (coloritem_int>=16777215) coloritem_int=0;
		if (color_letra_DefaultColor>=16777215) color_letra_DefaultColor=0;
		if (coloritem_int<5) coloritem_int=0;
		if (color_letra_DefaultColor<5) color_letra_DefaultColor=0;

		// Three styles: the modern style, the base modern item style and the classic bitmap style
		// below.
		if (baseModernButtonStyle) {
			applyAutonoposItemButtonStyle(myView, layout_Contenedor, Icono, textView, id_familia, id_articulo, plu,
					texto, coloritem_int, color_letra_DefaultColor);
		} else if (baseModernItemButtonStyle) {
			applyBaseModernItemButtonStyle(layout_Contenedor, Icono, textView,
					id_familia, id_articulo, plu, coloritem_int, color_letra_DefaultColor);
		} else {
		int color_letra_value_from_none=grid_legacy_text_color;


		// Classic cells without a color: empty cells get the empty drawable and articles the
		// article drawable with light text; families keep the layout's own look.
		if (coloritem_int==0) {
		if (plu.equals(""))
			{
		if (id_familia.equals(""))
		{
			try {
				textView.setBackgroundResource(R.drawable.botonera_azul_boton_familia_vacia);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			}
			else
			{
				try {
					color_letra_value_from_none=ctx.getResources().getColor(R.color.ui_grid_legacy_light_text);
					textView.setBackgroundResource(R.drawable.botonera_azul_boton_articulo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}


		} else
		{
		coloritem_int=colorFunctions.Corregir_color(coloritem_int, true);
		// Bitmap.createBitmap needs positive sizes, so unmeasured cells fall back to 10 x 10 px.
		if (cellWidth<1) cellWidth=10;
		if (cellHeight<1) cellHeight=10;
		Bitmap bitmap=Bitmap.createBitmap ( cellWidth,cellHeight,Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(coloritem_int);
		Icono.setImageBitmap(bitmap);

		  //color de las letras del texto
		  textView.setTextColor(color_letra_DefaultColor);

		}

		int final_letra_item_int=color_letra_value_from_none;

		if (color_letra_DefaultColor!=0){
			final_letra_item_int=Integer.valueOf(color_letra);
			final_letra_item_int=colorFunctions.Corregir_color(final_letra_item_int, false) ;
		}

		// A colored cell resolves its text color against its fill; an uncolored one uses the
		// custom or default text color.
		textView.setTextColor(coloritem_int != 0
				? colorFunctions.resolveButtonTextColor(
						color_letra_DefaultColor != 0 ? final_letra_item_int : 0,
						coloritem_int,
						final_letra_item_int)
				: final_letra_item_int);
}
        if (Functions.isAutomaticFontSize(Globals.baseFontSize)) {
			// Computed once per page for the first cell drawn and reused by the rest, so all
			// labels match.
			if (uniformAutoTextSizePx <= 0) {
				uniformAutoTextSizePx = calculateUniformItemTextSizePx(textView);
			}
			Functions.applyFixedTextSizePx(textView, uniformAutoTextSizePx,
					res.getInteger(R.integer.article_button_name_max_lines));
		} else {
		Functions.applyFontRules(textView, Globals.baseFontSize,
		res.getInteger(R.integer.article_button_name_max_lines));
		}

		// Only the modern style with two label lines fits each label after sizing.
		if (BotoneraItems.this.baseModernButtonStyle
				&& res.getInteger(R.integer.article_button_name_max_lines) == 2) {
			Functions.fitButtonLabel(textView);
		}

        myView.setOnClickListener(new View.OnClickListener() {
            
            @Override
			public void onClick(View v) {
                // The position is captured per view, so a reused view gets a new listener each
                // time it is bound.
                Procesar_Click(position);
			
            }
        }); 
        
      // Registers the cell by PLU for articles, by family id for families, and under an empty key
      // for padding cells.
      if (!plu.trim().equals(""))
    	  DemoTargetRegistry.register("article:" + plu.trim(), myView, String.valueOf(textView.getText()));
      else
    	  if (!id_familia.trim().equals(""))
    		  DemoTargetRegistry.register("article_group:" + id_familia.trim(), myView, String.valueOf(textView.getText()));
    	  else
    		  DemoTargetRegistry.register("", myView, "");

      if (!plu.isEmpty() && coloritem_int == 0)
    	  ArticleButtonAppearance.apply(BotoneraItems.this.ctx, Icono, textView);
      // Runs a price query each time a cell is drawn.
      String button_price = articleButtonPrice(id_articulo, plu);
		boolean isEmpty = id_familia.isEmpty() && id_articulo.isEmpty() && plu.isEmpty();
		long itemId = 0;
		// With the brand palette, the cell is styled as a card and its label is set back to the
		// bound text. Families may show a family image keyed by their id; articles show their
		// price.
		if (BotoneraItems.this.ctx.getResources().getBoolean(R.bool.uiUseBrandPalette)) {
			boolean isArticle = !plu.isEmpty();
				GridButtonAppearance.card(BotoneraItems.this.ctx, myView, layout_Contenedor, Icono,
						!isArticle, isEmpty, Integer.parseInt(color_item));
				textView.setText(texto);
				if (!isArticle && BotoneraItems.this.ctx.getResources().getBoolean(R.bool.ui_grid_family_images)) {
					try {
						itemId = Long.parseLong(id_familia);
					} catch (NumberFormatException ignored) {
					}
				GridButtonAppearance.family(BotoneraItems.this.ctx, textView, itemId,
						cellWidth, cellHeight);
			} else {
					GridButtonAppearance.article(BotoneraItems.this.ctx, textView,
						button_price, isArticle, cellWidth, cellHeight);
		}
      } else if (!button_price.isEmpty() || textView.getParent() instanceof LinearLayout) {
		if (!(baseModernItemButtonStyle
				&& res.getBoolean(R.bool.ui_article_button_palette))
				&& textView.getBackground() != null) {
			Icono.setBackground(textView.getBackground());
		}
		GridButtonAppearance.article(BotoneraItems.this.ctx, textView, button_price, false, cellWidth, cellHeight);
	  }
        View article_placeholder = myView.findViewWithTag("article_placeholder");
        // Article images apply to articles, and to every cell when family images are off;
        // non-article cells use image id 0.
        if (article_placeholder instanceof ImageView
                && BotoneraItems.this.ctx.getResources().getBoolean(R.bool.ui_grid_article_images)
				&& (!plu.isEmpty() || !BotoneraItems.this.ctx.getResources()
						.getBoolean(R.bool.ui_grid_family_images))) {
			long imageId = 0;
			try {
				if (!isEmpty && !plu.isEmpty()) {
					imageId = Long.parseLong(id_articulo);
				}
			} catch (NumberFormatException ignored) {
			}
            		if (TouchSaleAppearance.enabled(BotoneraItems.this.ctx)
            				&& !BotoneraItems.this.ctx.getResources()
            				.getBoolean(R.bool.ui_grid_article_placeholder)) {
            			GridButtonAppearance.articleImage(BotoneraItems.this.ctx, textView, button_price,
            					imageId, cellWidth, cellHeight);
            		} else {
            			ArticleImages.bind((ImageView) article_placeholder, imageId);
            		}
		}
		// Swipe paging is also attached to each cell, so a swipe that starts on a button still
		// changes the page.
		BotoneraSwipeNavigator.attach(TAG, myView, botonAtraspag, botonSigiente);
		return myView;
    }


}
	

}
