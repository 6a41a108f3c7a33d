/*
 * Shows a paged grid of salon buttons inside a container layout supplied by the caller, and ends
 * the host Activity once a salon is chosen. The constructor looks up the views, applies one of
 * three visual themes (touch, classic modal or compact header) and wires the back/next paging
 * buttons. Cargar_Lista_Salones stores the list and resets paging, and Montar_Lista_Salones builds
 * one page of maps for the inner SimpleAdapter. resizeObjects derives rows, columns and cell size
 * after layout; cellsPerPage and currentPage are shared by paging and by the click handler that
 * maps a cell back to its list entry. The context passed in is cast to Activity for finish and
 * setResult, so it must be one.
 */
package controles;

import Pridario.Salon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.app.R;

import functions.Functions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pos.bralato.AppLog;
import pos.bralato.Globals;
import pos.bralato.licensing.AutonoposLicenseUi;
import pos.bralato.testcontrol.DemoTargetRegistry;

/**
 * Used as a helper bound to an external context rather than launched as its own screen; RESULT_OK
 * in the click handler is the constant inherited from Activity.
 */
public class BotoneraSalons extends Activity  implements View.OnClickListener {

    /**
     * Intent extra key for the pickOnly result; its value is the chosen salon id converted to a
     * String.
     */
    public static final String EXTRA_SELECTED_SALON_ID = "selected_salon_id";

    /**
     * Defaults to false, and logD forwards to AppLog only when this is true.
     */
    static private boolean show_log;
	
	String TAG = "BotoneraSalons" ;

	/**
	 * Replaced with a fresh copy of the list entry on each click of a named cell.
	 */
	public Salon selectedSalon = null;
	public List<Salon> allSalons = new ArrayList<Salon>();
	
    /**
     * Grid shape defaults; rows and columns are kept at 1 or more so the divisions in
     * resizeObjects and the paging maths never divide by zero.
     */
    private int gridRows = 4;
	private int gridColumns = 4;
	/**
	 * Cells shown per page, recomputed as gridRows * gridColumns by resizeObjects; setRowsCols
	 * does not update it.
	 */
	private int cellsPerPage = 16;
	/**
	 * Zero-based page index, changed by the back/next buttons and clamped or stepped back in
	 * Montar_Lista_Salones.
	 */
	private int currentPage = 0;
	/**
	 * Cell size in pixels, written by resizeObjects and applied to every cell by the adapter's
	 * getView.
	 */
	private int cellWidth = 40;
	private int cellHeight = 40;
	
	private LinearLayout linearLayoutBotoneraContainer = null;
	private LinearLayout linearLayoutBotoneraTitleButtons = null;
	private GridView gridViewContainer = null;	
	
	private Button buttonBack = null;
	private Button buttonNext = null;
	private Button buttonStart = null;
	private Context ctx = null;
	/**
	 * Read once in the constructor; it selects drawables, colours and gaps in the compact-header
	 * style.
	 */
	private boolean modernButtonStyle = false;
	/**
	 * When true, and no listener is set, a click returns the salon id via setResult instead of
	 * loading the salon's data.
	 */
	private boolean pickOnly = false;
	/**
	 * Checked before pickOnly; if present it decides whether the Activity finishes.
	 */
	private OnSalonSelectedListener salonSelectedListener = null;
	private Button buttonHome;
	private Button buttonUp;
	
	public BotoneraSalons(){};
		
	/**
	 * The context and style flag are stored first, and all views are looked up before
	 * applyConfiguredStyle, which reads them and moves these buttons into new rows.
	 */
	public BotoneraSalons(Object obj_tpv, final Context context, LinearLayout m_linearlayout) {
		
		logD(TAG, "Iniciar");
		
		this.ctx = context;
		modernButtonStyle = Globals.useModernButtonStyle(context);
		this.linearLayoutBotoneraContainer = m_linearlayout;
	    linearLayoutBotoneraTitleButtons = (LinearLayout)this.linearLayoutBotoneraContainer.findViewById(R.id.linearLayoutBotoneraTitleButtons);
	    gridViewContainer = (GridView) this.linearLayoutBotoneraContainer.findViewById(R.id.gridViewContainer);
	    buttonBack = (Button) this.linearLayoutBotoneraContainer.findViewById(R.id.buttonBack);
	    buttonNext = (Button) this.linearLayoutBotoneraContainer.findViewById(R.id.buttonNext);
	    buttonStart = (Button) this.linearLayoutBotoneraContainer.findViewById(R.id.buttonStart);
	    
	    applyConfiguredStyle();
	    
	    
	 // Asignamos Click
		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logD(TAG, "Boton btn_salon_menos");
				
				// Steps back one page, clamping at 0: page 0 becomes -1 and is reset to 0.
				currentPage--;
				if(currentPage<1)
					currentPage=0;
				
				Montar_Lista_Salones();
			}
		});
		
		buttonNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logD(TAG, "Boton btn_salon_mas");
				
				// No upper bound here; Montar_Lista_Salones clamps the page in touch mode, or
				// otherwise steps back and returns without rebuilding. Example: 20 salons at 16
				// per page, page 1 to 2 gives start 32 ≥ 20, so the page returns to 1.
				currentPage++;
				Montar_Lista_Salones();
			}
		});
		
		BotoneraSwipeNavigator.attachToPager(TAG, linearLayoutBotoneraContainer, gridViewContainer, buttonBack, buttonNext);

	} // iniciar

	public Context getCtx() {
		return ctx;
	}
	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Shows or collapses the whole container; exceptions are printed and swallowed.
	 */
	public void setVisibility(boolean visible) {
		logD(TAG, "setVisibility"+String.valueOf(visible));

		try{
			if(visible)
				this.linearLayoutBotoneraContainer.setVisibility(View.VISIBLE);
			else{
				this.linearLayoutBotoneraContainer.setVisibility(View.GONE);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Values below 1 are raised to 1. Only the column count is pushed to the GridView; the row
	 * count takes effect through the next resizeObjects.
	 */
	public void setRowsCols(int rows, int cols) {
		this.gridRows = rows;
		if(gridRows<1)
			gridRows = 1;
		this.gridColumns = cols;
		if(gridColumns<1)
			gridColumns = 1;
		
		/* Columnas */
		try{
			this.gridViewContainer.setNumColumns(gridColumns);
		}catch (Exception e) {
			e.printStackTrace();
		}
	} // setRowsCols

	public void setPickOnly(boolean pickOnly) {
		this.pickOnly = pickOnly;
	}

	public void setOnSalonSelectedListener(OnSalonSelectedListener listener) {
		this.salonSelectedListener = listener;
	}
	
	/**
	 * A null title, or a layout without the title button, leaves the text unchanged.
	 */
	public void setTitle(String title) {
		if (buttonStart != null && title != null) {
			buttonStart.setText(title);
		}
	}
	
	/**
	 * Recalcula filas, columnas y tamaño de celda; ejecuta onResized al terminar.
	 */		
	public void resizeObjects(final Runnable onResized) 
	{
		// Touch mode measures inside a posted task so the grid already has its laid-out size.
		// Example: width 1000, gap 10, minimum card 150 gives (1000+10)/(150+10) = 6 columns,
		// capped by the resource value; cellWidth = (1000 - 10*5)/6 = 158.
		if (TouchSaleAppearance.enabled(ctx)) {
			gridViewContainer.post(() -> {
				int spacing = TouchAdditivesAppearance.size(ctx, R.dimen.touch_selector_gap);
				int minimumCellWidth = TouchAdditivesAppearance.size(ctx, R.dimen.touch_selector_min_card_width);
				cellHeight = TouchAdditivesAppearance.size(ctx, R.dimen.touch_selector_card_height);
				View salonPager = linearLayoutBotoneraContainer.findViewById(R.id.touchSalonPager);
				// When the pager row is hidden, room for one action row plus a gap is kept free of
				// grid rows.
				int reservedHeight = salonPager.getVisibility() == View.VISIBLE
						? 0 : TouchAdditivesAppearance.size(ctx, R.dimen.touch_selector_action_height) + spacing;
				int width = gridViewContainer.getWidth();
				gridColumns = Math.max(1, Math.min(
						ctx.getResources().getInteger(R.integer.touch_salon_columns),
						(width + spacing) / (minimumCellWidth + spacing)));
				gridRows = Math.max(1, Math.min(
						ctx.getResources().getInteger(R.integer.touch_selector_rows),
						(gridViewContainer.getHeight() - reservedHeight + spacing) / (cellHeight + spacing)));
				cellsPerPage = gridRows * gridColumns;
				cellWidth = Math.max(1, (width - spacing * (gridColumns - 1)) / gridColumns);
				gridViewContainer.setNumColumns(gridColumns);
				if (onResized != null) {
					onResized.run();
				}
			});
			// The early return keeps the classic sizing below from overwriting the touch-mode
			// values.
			return;
		}
		// The compact header gets a fixed height (96dp, or header plus action height plus gap in
		// the classic theme), and the grid, or the frame around it, takes the remaining height
		// through weight 1.
		if (usesCompactHeader()) {
			linearLayoutBotoneraTitleButtons.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					ClassicModalTheme.enabled(ctx)
							? ClassicModalTheme.dim(linearLayoutBotoneraContainer, R.dimen.ui_modal_header_height)
									+ ClassicModalTheme.dim(linearLayoutBotoneraContainer, R.dimen.ui_modal_action_height)
									+ ClassicModalTheme.dim(linearLayoutBotoneraContainer, R.dimen.ui_modal_section_gap)
							: dp(96)));
			if (gridViewContainer.getParent() == linearLayoutBotoneraContainer) {
				gridViewContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, 0,
						1.0f));
			} else {
				View gridFrame = (View) gridViewContainer.getParent();
				gridFrame.setLayoutParams(new LinearLayout.LayoutParams(-1, 0,
						1.0f));
				if (ClassicModalTheme.enabled(ctx)) {
					LinearLayout.LayoutParams frameParams = (LinearLayout.LayoutParams) gridFrame.getLayoutParams();
					frameParams.topMargin = ClassicModalTheme.dim(gridFrame, R.dimen.ui_modal_section_gap);
					gridFrame.setLayoutParams(frameParams);
				}
				gridViewContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
			}
		} else {
			Functions.resizeInternalGridView(TAG, this.linearLayoutBotoneraContainer, this.gridViewContainer, 10, 10, 10, 8);
			Functions.resizeInternalLinearLayout(TAG, this.linearLayoutBotoneraContainer, this.linearLayoutBotoneraTitleButtons, 10, 10, 10, 2, null);
		}
		// Computed synchronously from the current rows and columns, so paging is correct even
		// before the posted size pass runs.
		cellsPerPage = gridRows * gridColumns;
		// Cell size is derived after layout, subtracting padding and the gaps between cells.
		// Example: width 800, no padding, spacing 8 and 4 columns give (800 - 24)/4 = 194 px.
		// onResized runs only after these are set, so a grid rebuilt inside it uses the new sizes.
		gridViewContainer.post(() -> {
			int availableWidth = gridViewContainer.getWidth();
			int availableHeight = gridViewContainer.getHeight();
			int horizontalSpacing = gridViewContainer.getHorizontalSpacing();
			int verticalSpacing = gridViewContainer.getVerticalSpacing();
			availableWidth -= gridViewContainer.getPaddingLeft() + gridViewContainer.getPaddingRight()
					+ (horizontalSpacing * Math.max(0, gridColumns - 1));
			availableHeight -= gridViewContainer.getPaddingTop() + gridViewContainer.getPaddingBottom()
					+ (verticalSpacing * Math.max(0, gridRows - 1));
			cellWidth = Math.max(1, availableWidth / gridColumns);
			cellHeight = Math.max(1, availableHeight / gridRows);
			if (onResized != null) {
				onResized.run();
			}
		});
	}

	/**
	 * Adds Home and Up buttons that run the given callbacks. If back and next already share a
	 * LinearLayout row, that row is reused; otherwise both are moved into a new 48dp row in the
	 * title area, which is switched to vertical.
	 */
	public void setHierarchyNavigation(final Runnable onHome, final Runnable onUp) {
		LinearLayout row;
		boolean inlineNavigation = (buttonBack.getParent() instanceof LinearLayout)
				&& buttonBack.getParent() == buttonNext.getParent();
		if (inlineNavigation) {
			row = (LinearLayout) buttonBack.getParent();
		} else {
			((ViewGroup) buttonBack.getParent()).removeView(buttonBack);
			((ViewGroup) buttonNext.getParent()).removeView(buttonNext);
			linearLayoutBotoneraTitleButtons.setOrientation(LinearLayout.VERTICAL);
			row = new LinearLayout(ctx);
			linearLayoutBotoneraTitleButtons.addView(row,
					new LinearLayout.LayoutParams(-1, dp(48)));
			row.addView(buttonBack, new LinearLayout.LayoutParams(0, -1, 1));
			row.addView(buttonNext, new LinearLayout.LayoutParams(0, -1, 1));
		}
		buttonHome = new Button(ctx);
		buttonUp = new Button(ctx);
		buttonHome.setText(R.string.botoneras_boton_inicio);
		buttonUp.setText(R.string.botoneras_boton_atras);
		// Inserting at indices 0 and 1 places the row in the order Home, Up, Back, Next.
		row.addView(buttonHome, 0, new LinearLayout.LayoutParams(0, -1, 1));
		row.addView(buttonUp, 1, new LinearLayout.LayoutParams(0, -1, 1));
		Button[] hierarchyButtons = {buttonHome, buttonUp};
		// Each new button takes the look of the active theme, checked in the same order as
		// applyConfiguredStyle: touch, then classic modal, then default.
		for (Button button : hierarchyButtons) {
			if (TouchSaleAppearance.enabled(ctx)) {
				TouchAdditivesAppearance.action(button, false);
			} else if (ClassicModalTheme.enabled(ctx)) {
				ClassicModalTheme.button(button);
			} else {
				ModalButtonAppearance.apply(button, 0);
			}
		}
		buttonHome.setOnClickListener(view -> onHome.run());
		buttonUp.setOnClickListener(view -> onUp.run());
		// Registered under fixed keys so DemoTargetRegistry can look these buttons up by name.
		DemoTargetRegistry.register("salon_selector_home", buttonHome, "Inicio");
		DemoTargetRegistry.register("salon_selector_up", buttonUp, "Atrás");
	}

	/**
	 * Does nothing until setHierarchyNavigation has created buttonUp.
	 */
	public void setHierarchyBackEnabled(boolean enabled) {
		if (buttonUp != null) {
			buttonUp.setEnabled(enabled);
		}
	}
	
	/**
	 * True when the modern style flag, the classic modal theme or the grid's modern-style resource
	 * flag is set.
	 */
	private boolean usesCompactHeader() {
		return modernButtonStyle || ClassicModalTheme.enabled(ctx)
				|| ctx.getResources().getBoolean(R.bool.tpvButtonGridBaseModernStyle);
	}
	
	/**
	 * The three branches exclude one another and are checked in the order touch, classic modal,
	 * compact header; if none applies, the inflated layout is left as it is.
	 */
	private void applyConfiguredStyle() {
		if (TouchSaleAppearance.enabled(ctx)) {
			linearLayoutBotoneraContainer.setBackgroundColor(Color.TRANSPARENT);
			// Only this resource can show the touch pager here; updatePaginationButtons may show
			// it later for other reasons.
			boolean showPager = ctx.getResources().getBoolean(R.bool.touch_selector_keep_pager_visible);
			if (showPager) {
				linearLayoutBotoneraContainer.findViewById(R.id.touchSalonPager).setVisibility(View.VISIBLE);
			}
			linearLayoutBotoneraTitleButtons.setBackgroundColor(Color.TRANSPARENT);
			// The start button is turned into a plain title that cannot be tapped or focused.
			buttonStart.setClickable(false); buttonStart.setFocusable(false);
			buttonStart.setStateListAnimator(null);
			Button cancel = (Button) linearLayoutBotoneraContainer.findViewById(R.id.btn_select_salon_salir);
			for (Button button : new Button[] {buttonBack, buttonNext, cancel}) {
				if (button != null) {
					TouchAdditivesAppearance.action(button, false);
				}
			}
			gridViewContainer.setPadding(0, 0, 0, 0);
			return;
		}
		if (ClassicModalTheme.enabled(ctx)) {
			applyClassicTheme();
			return;
		}
		if (usesCompactHeader()) {
			int color = ctx.getResources().getColor(modernButtonStyle
					? R.color.autonopos_background
					: R.color.buttonActionColor);
			linearLayoutBotoneraContainer.setBackgroundColor(color);
			linearLayoutBotoneraTitleButtons.setBackgroundColor(color);
			gridViewContainer.setBackgroundColor(color);
			int gap = modernButtonStyle
					? ctx.getResources().getDimensionPixelSize(R.dimen.ui_grid_card_gap) : dp(4);
			gridViewContainer.setHorizontalSpacing(gap);
			gridViewContainer.setVerticalSpacing(gap);
			gridViewContainer.setPadding(0, 0, 0, 0);
			for (Button button : new Button[] {buttonBack, buttonNext}) {
				button.setBackgroundResource(modernButtonStyle
						? R.drawable.modern_rounded_nav_button_bg
						: R.drawable.classic_bottom_action_button);
				button.setTextColor(ctx.getResources().getColor(modernButtonStyle
						? R.color.ui_navigation_text : R.color.ui_legacy_action_text));
				button.setAllCaps(false);
				button.setIncludeFontPadding(false);
				button.setMinHeight(0);
				button.setMinWidth(0);
				button.setStateListAnimator(null);
			}
			buttonStart.setBackgroundResource(R.drawable.modern_botonera_title_flat_bg);
			buttonStart.setTextColor(ctx.getResources().getColor(R.color.ui_header_text));
			buttonStart.setAllCaps(false);
			buttonStart.setIncludeFontPadding(false);
			buttonStart.setClickable(false);
			buttonStart.setFocusable(false);
			buttonStart.setStateListAnimator(null);
			// Each button is detached from its parent before the title area is cleared, because
			// Android refuses to add a view that still has a parent to a new one.
			Button cancel = (Button) linearLayoutBotoneraContainer.findViewById(R.id.btn_select_salon_salir);
			for (Button button : new Button[] {buttonStart, buttonBack, buttonNext, cancel}) {
				if (button != null) {
					((ViewGroup) button.getParent()).removeView(button);
				}
			}
			linearLayoutBotoneraTitleButtons.removeAllViews();
			linearLayoutBotoneraTitleButtons.setOrientation(LinearLayout.VERTICAL);
			linearLayoutBotoneraTitleButtons.setPadding(0, 0, 0, 0);
			// Rebuilt as two rows: a 52dp top row with the title and an 80dp-wide cancel button,
			// then a 36dp row holding back and next as icon-only buttons.
			LinearLayout topRow = new LinearLayout(ctx);
			topRow.setBackgroundResource(modernButtonStyle
					? R.drawable.modern_kitchen_header_bg : R.drawable.button_title_blue);
			linearLayoutBotoneraTitleButtons.addView(topRow,
					new LinearLayout.LayoutParams(-1, dp(52)));
			buttonStart.setBackgroundColor(Color.TRANSPARENT);
			buttonStart.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					ctx.getResources().getDimension(R.dimen.ui_type_body_18sp));
			buttonStart.setPadding(dp(6), 0, dp(6), 0);
			topRow.addView(buttonStart, new LinearLayout.LayoutParams(0, -1, 1));
			if (cancel != null) {
				cancel.setBackgroundResource(modernButtonStyle
						? R.drawable.modern_header_end_button_bg
						: R.drawable.classic_bottom_action_button);
				cancel.setTextColor(ctx.getResources().getColor(R.color.ui_navigation_text));
				cancel.setAllCaps(false);
				cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						ctx.getResources().getDimension(R.dimen.ui_type_body_15sp));
				cancel.setPadding(dp(4), 0, dp(4), 0);
				topRow.addView(cancel, new LinearLayout.LayoutParams(dp(80), -1));
				ModalButtonAppearance.apply(cancel, 0);
			}
			LinearLayout actionsRow = new LinearLayout(ctx);
			LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(-1, dp(36));
			actionsParams.topMargin = dp(4);
			linearLayoutBotoneraTitleButtons.addView(actionsRow, actionsParams);
			for (Button button : new Button[] {buttonBack, buttonNext}) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
				params.setMargins(dp(2), 0, dp(2), 0);
				actionsRow.addView(button, params);
				ModalButtonAppearance.applyIconOnly(button,
						button == buttonBack ? R.drawable.ui_modal_previous_icon : R.drawable.ui_modal_next_icon,
						button.getText());
			}
		}
	}

	/**
	 * Rebuilds the header the same way as the compact style but with ClassicModalTheme sizes; the
	 * parent check allows for buttons that are already detached.
	 */
	private void applyClassicTheme() {
		Button cancel = (Button) linearLayoutBotoneraContainer.findViewById(R.id.btn_select_salon_salir);
		for (Button button : new Button[] {buttonStart, buttonBack, buttonNext, cancel}) {
			if (button != null && button.getParent() instanceof ViewGroup) {
				((ViewGroup) button.getParent()).removeView(button);
			}
		}
		linearLayoutBotoneraTitleButtons.removeAllViews();
		linearLayoutBotoneraTitleButtons.setOrientation(LinearLayout.VERTICAL);
		linearLayoutBotoneraContainer.setBackgroundColor(Color.TRANSPARENT);
		linearLayoutBotoneraTitleButtons.setBackgroundColor(Color.TRANSPARENT);
		LinearLayout header = new LinearLayout(ctx);
		header.setGravity(Gravity.CENTER_VERTICAL);
		ClassicModalTheme.header(header);
		linearLayoutBotoneraTitleButtons.addView(header,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						ClassicModalTheme.dim(header, R.dimen.ui_modal_header_height)));
		buttonStart.setBackgroundColor(Color.TRANSPARENT);
		buttonStart.setTextColor(ctx.getResources().getColor(R.color.ui_classic_modal_header_text));
		buttonStart.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ctx.getResources().getDimension(R.dimen.ui_type_body_18sp));
		buttonStart.setGravity(Gravity.CENTER);
		buttonStart.setIncludeFontPadding(false);
		buttonStart.setPadding(0, 0, 0, 0);
		header.addView(buttonStart, new LinearLayout.LayoutParams(0, -1, 1));
		if (cancel != null) {
			ClassicModalTheme.button(cancel);
			header.addView(cancel, new LinearLayout.LayoutParams(
					ClassicModalTheme.dim(header, R.dimen.ui_modal_header_exit_width), -1));
		}
		LinearLayout actions = new LinearLayout(ctx);
		int sectionGap = ClassicModalTheme.dim(header, R.dimen.ui_modal_section_gap);
		LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(-1,
				ClassicModalTheme.dim(header, R.dimen.ui_modal_action_height));
		actionsParams.topMargin = sectionGap;
		linearLayoutBotoneraTitleButtons.addView(actions, actionsParams);
		// Only the next button gets a left margin, so the gap sits between the two buttons and not
		// at the row's edge.
		for (Button button : new Button[] {buttonBack, buttonNext}) {
			ClassicModalTheme.button(button);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
			params.leftMargin = button == buttonBack ? 0 : ClassicModalTheme.dim(header, R.dimen.ui_grid_card_gap);
			actions.addView(button, params);
		}
		gridViewContainer.setBackgroundColor(Color.TRANSPARENT);
		gridViewContainer.setPadding(0, 0, 0, 0);
		// The grid's direct parent is treated as its frame; it gets the section gap as top margin
		// only when it sits in a LinearLayout.
		View gridFrame = (View) gridViewContainer.getParent();
		gridFrame.setBackgroundColor(Color.TRANSPARENT);
		int gap = ClassicModalTheme.dim(header, R.dimen.ui_grid_card_gap);
		gridViewContainer.setHorizontalSpacing(gap);
		gridViewContainer.setVerticalSpacing(gap);
		android.view.ViewGroup.LayoutParams frameParams = gridFrame.getLayoutParams();
		if (frameParams instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams) frameParams).topMargin = sectionGap;
		}
	}
	
	/**
	 * Converts dp to pixels with the screen density, rounded; at density 2.0, dp(48) = 96.
	 */
	private int dp(int value) {
		return Math.round(value * ctx.getResources().getDisplayMetrics().density);
	}
	
	/**
	 * Keeps a reference to the caller's list and always restarts at the first page.
	 */
	public void Cargar_Lista_Salones(List<Salon> allSalons)
	{	
		logD(TAG, "Cargar_Lista_Salones contenedor de grupos...");
		currentPage = 0;
		this.allSalons = allSalons;
		Montar_Siguiente_Familia();
	}
	
	public void Montar_Siguiente_Familia() 
	{
		logD(TAG, "Montar_Siguiente_Familia");
		
		// An empty list finishes the host Activity instead of showing an empty grid.
		if(allSalons.size()==0){
			((Activity) this.ctx).finish();
		}else{
			Montar_Lista_Salones();
		}
	}
	
	public void Montar_Lista_Salones() {
		
		logD(TAG, "Montar_Lista_Salones");
		
		//Creo la lista de mapas con los datos para el gridview
		ArrayList<HashMap<String,String>> grupo_data = new ArrayList<HashMap<String,String>>();

		// Ajustamos la página actual al número de páginas disponibles
		if (TouchSaleAppearance.enabled(ctx)) {
			// Touch mode clamps the page to the last one. Example: 35 salons at 16 per page give a
			// last page of (35 - 1)/16 = 2, so page 5 becomes 2.
			currentPage = Math.max(0, Math.min(currentPage,
					Math.max(0, (allSalons.size() - 1) / cellsPerPage)));
		}
		Integer m_inicio = currentPage * cellsPerPage;
		Integer m_final = m_inicio + cellsPerPage;

		logD(TAG,"Montar_Lista_Salones [m_inicio" +m_inicio + ",m_final" +m_final + ",pagina_actual" + currentPage + "]");
		
		// Subimos el máximo si ha habido cambios en el tamaño de la botonera
		if(m_inicio>=allSalons.size()){
			currentPage--;
			return;
		}
		
		// Informamos cada campo del mapa con los datos del salón
		for(Integer i=m_inicio; i<m_inicio+cellsPerPage; i++){
			HashMap<String,String> map = null;
			if(allSalons.size()>i){
				new HashMap<String,String>();
				// The salon's map is copied so adding source_index does not alter the map the
				// salon returned. source_index keeps the absolute list position for the touch-mode
				// click lookup.
				map = new HashMap<>(allSalons.get(i).getMap());
				map.put("source_index",String.valueOf(i));
			}
			else{
				map = new HashMap<String,String>();
				map.put("id_salon", "");
				map.put("nombre", "");
			}
			// Touch mode drops entries whose trimmed name is empty, including blank-named salons,
			// so there a cell's position no longer equals its offset on the page.
			if (!TouchSaleAppearance.enabled(ctx)
					|| !map.get("nombre").trim().isEmpty()) {
				grupo_data.add(map);
			}
		}
		
	    // Tratamos la interfaz
		SpecialAdapterBotoneraSalons adapter = new SpecialAdapterBotoneraSalons(getCtx(),grupo_data, R.layout.detalle_salon,new String[]{"id_salon", "nombre"}, new int[]{R.id.id_salon, R.id.objName});
		gridViewContainer.setAdapter(adapter);
		
		
		/*
		 * Actualizar los botones de paginación
		 */
		updatePaginationButtons();

	}
	
	
	
	/**
	 * Actualiza el estado de los botones +/- según la página actual y la suma de todos los 
	 * salones. Es posible que haya menos ya que se filtra por nombre que no sea nulo.
	 * 
	 */
	private void updatePaginationButtons()
	{
		// The touch pager is shown if the resource asks for it, if hierarchy navigation exists, or
		// if the salons do not fit on one page.
		if (TouchSaleAppearance.enabled(ctx)) {
			linearLayoutBotoneraContainer.findViewById(R.id.touchSalonPager)
					.setVisibility(ctx.getResources().getBoolean(
									R.bool.touch_selector_keep_pager_visible)
									|| buttonHome != null
							|| allSalons.size() > cellsPerPage
									? View.VISIBLE : View.GONE);
		}
		// Despite its name this is the index of the last page. Example: 35 salons at 16 per page
		// give 2, so next is enabled only while currentPage < 2; an empty list gives 0.
		int totalItems = allSalons.isEmpty() ? 0 : (allSalons.size() - 1) / Math.max(1, cellsPerPage);
		
		if(buttonBack!=null)
			buttonBack.setEnabled(currentPage > 0);
		
		if(buttonNext!=null)
			buttonNext.setEnabled(currentPage < totalItems);
		// Touch styling is applied again after the enabled states change.
		if (TouchSaleAppearance.enabled(ctx)) {
			TouchAdditivesAppearance.action(buttonBack, false);
			TouchAdditivesAppearance.action(buttonNext, false);
		}
	}
	
	@Override
	public void onClick(View v){}

    /**
     * Returning false keeps the Activity open; returning true finishes it and clears
     * Globals.pantalla_salones_cargada.
     */
    public interface OnSalonSelectedListener {

        boolean onSalonSelected(Salon salon);
    }
	
	// Creamos nuestro adaptador especializado para este control
	public class SpecialAdapterBotoneraSalons extends SimpleAdapter 
	{ 
		
		public SpecialAdapterBotoneraSalons(final Context context, List<HashMap<String, String>> tp_data, int resource, String[] desdeTxt, int[] hastaCmp) {
			super(context, tp_data, resource, desdeTxt, hastaCmp);

		}

		// manipulamos el diseño
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Every cell container is sized to the cellWidth and cellHeight from the last
			// resizeObjects.
			convertView = super.getView(position, convertView, parent);
			
			LinearLayout linearLayoutFlia = (LinearLayout) convertView.findViewById(R.id.lly_contenedor_salon);
			android.view.ViewGroup.LayoutParams parms = linearLayoutFlia.getLayoutParams();
			parms.width = BotoneraSalons.this.cellWidth;
			parms.height = BotoneraSalons.this.cellHeight;
			setButtonColorSalon(convertView);
			TextView salonId = (TextView) convertView.findViewById(R.id.id_salon);
			TextView salonName = (TextView) convertView.findViewById(R.id.objName);
			String stableId = "";
			if (salonId != null) stableId = salonId.getText().toString().trim();
			String visibleName = salonName == null ? "" : salonName.getText().toString().trim();
			// Named cells register under "salon:" plus their id, and placeholder cells under an
			// empty key.
			DemoTargetRegistry.register(!stableId.equals("") ? "salon:" + stableId : "",
					convertView, visibleName);
			// Cells whose id fails Tpv.isSalonAllowedByLicense are dimmed to 55% opacity;
			// placeholders with an empty id stay opaque.
			convertView.setAlpha(stableId.isEmpty() || Tpv.isSalonAllowedByLicense(stableId) ? 1f : 0.55f);
			
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) 
				{
					logD(TAG, "Click en camarero");
					
					// Tomamos todos los datos para el listado de productos
					TextView nombreView = (TextView) v.findViewById(R.id.objName);
					TextView idSalonView  = (TextView) v.findViewById(R.id.id_salon);
				
					// Placeholder cells have an empty name, so their clicks are logged and
					// ignored.
					if (!nombreView.getText().toString().equals("")) {
						// Maps the cell to its list entry. Example: page 1, 16 per page, position
						// 3 gives index 19. In touch mode the stored source_index is used instead,
						// because filtering shifts positions.
						int selectedIndex = currentPage * cellsPerPage + position;
						if (TouchSaleAppearance.enabled(ctx)) {
							selectedIndex = Integer.parseInt((String) ((HashMap) getItem(position)).get("source_index"));
						}
						selectedSalon = new Salon();
						selectedSalon.set_from_salon(allSalons.get(selectedIndex));
					} else {
						logD(TAG, "botn sin datos:");
						return;
					}
					// A salon barred by the license opens the license prompt and leaves the
					// selector open.
					if (!Tpv.isSalonAllowedByLicense(selectedSalon.getId_salon())) {
						AutonoposLicenseUi.requireMode(Tpv.activity, 2);
						return;
					}
					// Ids of 0 or less skip the listener, the result and the data load, and only
					// finish the Activity.
					if (Integer.valueOf(selectedSalon.getId_salon()) > 0) {
						if (salonSelectedListener != null) {
							if (!salonSelectedListener.onSalonSelected(selectedSalon)) {
								return;
							}
							((Activity) ctx).finish();
							Globals.pantalla_salones_cargada = false;
							return;
						}
						if (pickOnly) {
							Intent result = new Intent();
							result.putExtra(EXTRA_SELECTED_SALON_ID, String.valueOf(selectedSalon.getId_salon()));
							((Activity) ctx).setResult(RESULT_OK, result);
						} else {
							// Without a listener or pickOnly, the salon's data is loaded through
							// Tpv before the Activity finishes.
							Tpv.getSalonDataFromSystem(selectedSalon);
						}
					}
					
					((Activity)ctx).finish();
					Globals.pantalla_salones_cargada = false;
							
				} // onClick
			});  
			
			BotoneraSwipeNavigator.attach(TAG, convertView,
					linearLayoutBotoneraContainer.findViewById(R.id.buttonBack),
					linearLayoutBotoneraContainer.findViewById(R.id.buttonNext));

			return convertView;
		}
		
	} // SpecialAdapterBotoneraSalons
	
			
	/**
	 * Styles a cell's name view for the active theme. Empty cells get a transparent (classic) or
	 * placeholder (default) background.
	 */
	private void setButtonColorSalon(View v) {
		TextView campoNombre = (TextView) v.findViewById(R.id.objName);
		if (TouchSaleAppearance.enabled(ctx)) {
			((LinearLayout) v.findViewById(R.id.lly_contenedor_salon)).setPadding(0, 0, 0, 0);
			campoNombre.setBackground(TouchAdditivesAppearance.card(ctx, false, false));
			campoNombre.setTextColor(ctx.getResources().getColor(R.color.autonopos_text));
			campoNombre.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					ctx.getResources().getDimension(R.dimen.ui_type_body_14sp));
			campoNombre.setGravity(Gravity.CENTER);
			campoNombre.setPadding(dp(8), dp(8), dp(8), dp(8));
			return;
		}
		if (ClassicModalTheme.enabled(ctx)) {
			if (campoNombre.getText().length() == 0) {
				campoNombre.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			} else {
				ClassicModalTheme.button(campoNombre);
			}
			return;
		}
		if (campoNombre.getText().toString().equals("")) {
			try {
				campoNombre.setBackgroundResource(modernButtonStyle
						? R.drawable.modern_kitchen_item_bg
						: R.drawable.botonera_azul_boton_familia_vacia);
				// Fully transparent text, so an empty placeholder shows no caption.
				campoNombre.setTextColor(0x00000000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				campoNombre.setBackgroundResource(modernButtonStyle
						? R.drawable.modern_rounded_nav_button_bg
						: R.drawable.boton_azul);
				int textResource = modernButtonStyle
						? R.color.ui_navigation_text : R.color.ui_legacy_action_text;
				campoNombre.setTextColor(ctx.getResources().getColor(textResource));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	} // setButtonColorSalon
			                       		         
	/**
	 * Writes to AppLog only when show_log is set.
	 */
	private static void logD(String tag, String message)
	{
		if(show_log)
			AppLog.d(tag, message);
	}
	
}
