/*
 * Shows a paged grid of size or colour buttons inside a container layout passed in by the caller,
 * and sends the id of the tapped item on as a size or a colour request. The constructor finds the
 * child views, styles them and wires the previous, next and swipe paging. Callers then store the
 * item lists with loadItemTydData, set the grid shape with setRowsCols, and call resizeObjects so
 * the cell size is measured. After that, mountSizeList or mountColorList fills the grid. Each page
 * rebuild, cell sizing and click reads shared state: currentPage, cellsPerPage,
 * cellWidth/cellHeight and the Localizando_Tallas mode flag.
 */
package controles;

import Pridario.ItemColor;
import Pridario.ItemSize;

import android.app.Activity;
import android.content.Context;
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

/**
 * Used as a plain object built with the three-argument constructor, which takes every view from
 * the supplied container rather than from an activity layout.
 */
public class BotoneraTYC extends Activity implements View.OnClickListener {
	
	/**
	 * Gates logD: while false, debug messages are dropped.
	 */
	private static boolean show_log;
	private boolean m_sucion =true;
	String TAG = "BOTONERA_TYC";
	/**
	 * Mode flag: true shows sizes, false shows colours. It picks which list mountCurrentList pages
	 * through and which request a cell click sends.
	 */
	private boolean Localizando_Tallas=true;
	
	private boolean botonera_visible=true;
	private List<ItemSize> itemSizes = null;
	private List<ItemColor> itemColors = null;
	private int gridRows = 4;
	private int gridColumns = 4;
	/**
	 * Defaults to 4 x 4. resizeObjects recomputes it as gridRows * gridColumns, and
	 * mountCurrentList uses it for page bounds.
	 */
	private int cellsPerPage = 16;
	private int currentPage = 0;
	/**
	 * Pixel size that the adapter forces on every cell; stays at 40 until finishResizeWhenMeasured
	 * gets a real measurement.
	 */
	private int cellWidth=40;
	private int cellHeight=40;
	private LinearLayout linearLayoutBotoneraContainer = null;
	private LinearLayout linearLayoutBotoneraTycTitle = null;
	private LinearLayout linearLayoutGridContainer = null;
    private GridView gridViewContainer = null;
	Button buttonTycPrevious = null;
	Button buttonTycNext = null;
	Button buttonTitle = null;
	private Context ctx = null;
	private boolean modernButtonStyle = false;

	private ArrayList<HashMap<String,String>> map_lista_items_grid_tyc;

	public BotoneraTYC(){
		
	}
	
	
	/**
	 * The container must hold the title, grid and button ids looked up below, or the casts and
	 * later calls fail. Both navigation buttons start disabled until a list is mounted.
	 */
	public BotoneraTYC(Object objeto,Context context,LinearLayout linearLayoutBotonera){
		super();
		logD(TAG,"Iniciar");
		
		this.ctx=context;
		this.modernButtonStyle = Globals.useModernButtonStyle(context);
		this.linearLayoutBotoneraContainer = linearLayoutBotonera;
		this.linearLayoutBotoneraTycTitle = (LinearLayout)linearLayoutBotonera.findViewById(R.id.lly_botonera_tyc_titulo);
		this.linearLayoutGridContainer = (LinearLayout)linearLayoutBotoneraContainer.findViewById(R.id.ly_contenedor_tyc);
		this.gridViewContainer = (GridView)linearLayoutBotoneraContainer.findViewById(R.id.ly_grid_contenedor_tyc);
		this.buttonTycPrevious = (Button)linearLayoutBotoneraContainer.findViewById(R.id.buttonTycPrevious);
		this.buttonTycNext = (Button)linearLayoutBotoneraContainer.findViewById(R.id.buttonTycNext);
		this.buttonTitle = (Button)linearLayoutBotoneraContainer.findViewById(R.id.buttonTitle);
		applyConfiguredStyle();
		
		buttonTycPrevious.setEnabled(false);
		buttonTycNext.setEnabled(false);
		buttonTycPrevious.setOnClickListener(v -> {
			// The extra currentPage > 0 check keeps the page from going negative even if the
			// button is clicked while its state is stale.
			if (currentPage > 0 && v.isEnabled()) {
				currentPage--;
				mountCurrentList();
			}
		});
		buttonTycNext.setOnClickListener(v -> {
			if (v.isEnabled()) {
				// No upper bound here: mountCurrentList clamps currentPage to the last page, so a
				// surplus increment is pulled back.
				currentPage++;
				mountCurrentList();
			}
		});
		// Gives the container, grid and both navigation buttons to BotoneraSwipeNavigator for
		// swipe paging.
		BotoneraSwipeNavigator.attachToPager(TAG, linearLayoutBotonera, gridViewContainer, buttonTycPrevious, buttonTycNext);

		
	}

	public boolean isBotonera_visible() {
		return botonera_visible;
	}


	public void setBotonera_visible(boolean botonera_visible) {
		this.botonera_visible = botonera_visible;
	}


	public Context getCtx() {
		return ctx;
	}


	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}


	@Override
	public void onClick(View v) {}


	public void setVisibilityInternal(boolean botonera_visible) {
		
		m_sucion=true;
		
		setBotonera_visible(botonera_visible);
		
		logD(TAG,"setVisibility->"+String.valueOf(botonera_visible));
		
		try{
			if(botonera_visible){
				
				logD(TAG,"setVisibility-> Visible:botonera tyc");
				// GONE removes the container from layout, so sibling views take its space; VISIBLE
				// restores it.
				this.linearLayoutBotoneraContainer.setVisibility(View.VISIBLE);
				
			}else{
				this.linearLayoutBotoneraContainer.setVisibility(View.GONE);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Rows and columns are clamped to at least 1, which keeps the divisions in
	 * finishResizeWhenMeasured from dividing by zero. cellsPerPage is only updated by
	 * resizeObjects, so call that before mounting a list.
	 */
	public void setRowsCols(int rows, int cols) {
		
		this.gridRows=rows;
		if(this.gridRows<1)this.gridRows=1;
		this.gridColumns=cols;
		if(this.gridColumns<1)this.gridColumns=1;
		m_sucion=true;
	}
	
	public void resizeObjects(final Runnable onResizeComplete) {
        try{
            this.gridViewContainer.setNumColumns(gridColumns);
        }catch(Exception e){
		    e.printStackTrace();
        }

		// Splits the container in tenths: horizontal screens give the title 2 and the grid 8,
		// others give the title 1 and the grid 9.
		if(Globals.opt_montar_pantalla_horizontal){
			Functions.resizeInternalLinearLayoutByWeight(TAG,linearLayoutBotoneraContainer, linearLayoutBotoneraTycTitle, 10, 2, null);
			Functions.resizeInternalLinearLayoutByWeight(TAG,linearLayoutBotoneraContainer, linearLayoutGridContainer, 10, 8, null);
		}else{
			Functions.resizeInternalLinearLayoutByWeight(TAG,linearLayoutBotoneraContainer, linearLayoutBotoneraTycTitle, 10, 1, null);
			Functions.resizeInternalLinearLayoutByWeight(TAG,linearLayoutBotoneraContainer, linearLayoutGridContainer, 10, 9, null);
		}
		ViewGroup.LayoutParams txtParams = gridViewContainer.getLayoutParams();
	 	txtParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
	 	txtParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
		gridViewContainer.setLayoutParams(txtParams);

		// For example, 3 rows by 5 columns gives 15 items per page.
		cellsPerPage = gridRows * gridColumns;
		finishResizeWhenMeasured(onResizeComplete, 0);

	}

	// Waits until the grid has a measured size (retrying up to 30 frames) before computing the cell size
	private void finishResizeWhenMeasured(final Runnable onResizeComplete, final int attempt) {
		// post runs after the current layout pass; before the grid is measured its width and
		// height are 0.
		gridViewContainer.post(() -> {
			int measuredWidth = gridViewContainer.getWidth();
			int measuredHeight = gridViewContainer.getHeight();
			if (measuredWidth > 0 && measuredHeight > 0) {
				int horizontalSpacing = gridViewContainer.getHorizontalSpacing();
				int verticalSpacing = gridViewContainer.getVerticalSpacing();
				// Worked example: width 400, no padding, spacing 8 and 4 columns leaves 400 - 8 *
				// 3 = 376, so each cell is 376 / 4 = 94 pixels wide.
				int availableWidth = measuredWidth
						- gridViewContainer.getPaddingLeft()
						- gridViewContainer.getPaddingRight()
						- (horizontalSpacing * Math.max(0, gridColumns - 1));
				int availableHeight = measuredHeight
						- gridViewContainer.getPaddingTop()
						- gridViewContainer.getPaddingBottom()
						- (verticalSpacing * Math.max(0, gridRows - 1));
				// Math.max(1, ...) keeps the size positive when the spacing uses up all the space.
				cellWidth = Math.max(1, availableWidth / gridColumns);
				cellHeight = Math.max(1, availableHeight / gridRows);
				if (onResizeComplete != null) {
					onResizeComplete.run();
				}
				return;
			}
			// If the grid never gets a size, the callback is never run and cellWidth/cellHeight
			// keep their earlier values.
			if (attempt < 30) {
				gridViewContainer.postDelayed(() -> finishResizeWhenMeasured(onResizeComplete, attempt + 1), 16L);
			}
		});
	}

	private void applyConfiguredStyle() {
		// One background colour is applied to the container, the title strip, the grid holder and
		// the grid.
		int backgroundColor = ctx.getResources().getColor(modernButtonStyle ? R.color.autonopos_background : R.color.sellScreenBackgroundColor);
		linearLayoutBotoneraContainer.setBackgroundColor(backgroundColor);
		linearLayoutBotoneraTycTitle.setBackgroundColor(backgroundColor);
		linearLayoutGridContainer.setBackgroundColor(backgroundColor);
		gridViewContainer.setBackgroundColor(backgroundColor);
		int gap = modernButtonStyle
				? ctx.getResources().getDimensionPixelSize(R.dimen.ui_grid_card_gap)
				: dp(4);
		gridViewContainer.setHorizontalSpacing(gap);
		gridViewContainer.setVerticalSpacing(gap);
		// Grid padding is zeroed, so the cell size math only has to subtract spacing.
		gridViewContainer.setPadding(0, 0, 0, 0);

		for (Button button : new Button[]{buttonTycPrevious, buttonTycNext}) {
			button.setBackgroundResource(modernButtonStyle ? R.drawable.modern_nav_button_bg : R.drawable.classic_bottom_action_button);
			button.setTextColor(ctx.getResources().getColor(modernButtonStyle ? R.color.ui_navigation_text : R.color.ui_legacy_action_text));
			button.setAllCaps(false);
			button.setIncludeFontPadding(false);
			button.setMinHeight(0);
			button.setMinWidth(0);
			button.setStateListAnimator(null);
		}
		buttonTitle.setBackgroundResource(modernButtonStyle ? R.drawable.modern_kitchen_header_bg : R.drawable.style_title_show_screen);
		buttonTitle.setTextColor(modernButtonStyle
				? ctx.getResources().getColor(R.color.ui_header_text)
				: ctx.getResources().getColor(R.color.titleLabelTextColor));
		buttonTitle.setAllCaps(false);
		buttonTitle.setIncludeFontPadding(false);
		// The title button works as a label only: it takes no clicks or focus.
		buttonTitle.setClickable(false);
		buttonTitle.setFocusable(false);
		buttonTitle.setStateListAnimator(null);
	}

	private int dp(int value) {
		// Converts dp to pixels, e.g. 4 dp at density 2.0 becomes 8 px, and at 1.5 becomes 6 px.
		return Math.round(value * ctx.getResources().getDisplayMetrics().density);
	}


	/**
	 * Only stores the list references. It must be called before either mount method, because
	 * mountCurrentList calls size() on the chosen list.
	 */
	public void loadItemTydData(List<ItemSize> itemSizes,List<ItemColor> itemColors) {
		this.itemSizes=itemSizes;
		this.itemColors=itemColors;
	}
	
	public void mountColorList(){
		buttonTitle.setText(getCtx().getResources().getString(R.string.tpv_seleccione_color));
		Localizando_Tallas=false;
		// Switching lists always restarts at the first page.
		currentPage = 0;
		mountCurrentList();
	}

	public void mountSizeList(){
		buttonTitle.setText(getCtx().getResources().getString(R.string.tpv_seleccione_talla));
		Localizando_Tallas=true;
		currentPage = 0;
		mountCurrentList();
	}

	private void mountCurrentList() {
		int itemCount = Localizando_Tallas ? itemSizes.size() : itemColors.size();
		// This is the index of the last page, not a page count. With 16 per page, 20 items give 19
		// / 16 = 1 (pages 0 and 1), 16 items give 0, and 0 items give -1 / 16 = 0 because Java
		// division truncates toward zero.
		int totalPages = Math.max(0, (itemCount - 1) / cellsPerPage);
		currentPage = Math.max(0, Math.min(currentPage, totalPages));
		buttonTycPrevious.setEnabled(currentPage > 0);
		buttonTycNext.setEnabled(currentPage < totalPages);

		map_lista_items_grid_tyc = new ArrayList<>();
		int start = currentPage * cellsPerPage;
		int end = start + cellsPerPage;
		// Every page is filled to cellsPerPage entries, so the grid shape stays fixed. Slots past
		// the end get a blank map with an empty id and posicion -1.
		for (int index = start; index < end; index++) {
			HashMap<String, String> tmpMap;
			if (index < itemCount) {
				if (Localizando_Tallas) {
					tmpMap = itemSizes.get(index).getItemSizeMap();
				} else {
					tmpMap = itemColors.get(index).getItemColorMap();
				}
				// posicion holds the item's absolute index in the whole list, not its slot on the
				// page.
				tmpMap.put("posicion", String.valueOf(index));
			} else {
				tmpMap = new HashMap<>();
				tmpMap.put("id_dato", "");
				tmpMap.put("nombre", "");
				tmpMap.put("posicion", "-1");
			}
			map_lista_items_grid_tyc.add(tmpMap);
		}

		SpecialAdapterBotoneratyc simpleAdapter = new SpecialAdapterBotoneratyc(
				getCtx(),
				map_lista_items_grid_tyc,
				R.layout.detalle_listado_tyc,
				new String[] { "id_dato", "nombre", "posicion" },
				new int[] { R.id.id_dato, R.id.objName, R.id.position });

		gridViewContainer.setAdapter(simpleAdapter);
	}
	
	/**
	 * SimpleAdapter that binds id_dato, nombre and posicion to each cell, then forces the measured
	 * cell size and the per-cell styling and click handling.
	 */
	public class SpecialAdapterBotoneratyc extends SimpleAdapter {
		
		public SpecialAdapterBotoneratyc(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			convertView = super.getView(position, convertView, parent);
			
			LinearLayout ly_contenedor_tyc = ((LinearLayout)convertView.findViewById(R.id.lly_contenedor_tyc));
			
			// Reads cellWidth/cellHeight at bind time, so cells bound after a resize get the new
			// size.
			ViewGroup.LayoutParams params = ly_contenedor_tyc.getLayoutParams();
			params.width = cellWidth;
			params.height = cellHeight;
			if(modernButtonStyle){
				ly_contenedor_tyc.setPadding(0, 0, 0, 0);
			}
			ly_contenedor_tyc.setLayoutParams(params);
			
			Colores_Boton_TYC(convertView);

			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					logD(TAG,"Click en aditivo");
					TextView viewText=(TextView)v.findViewById(R.id.id_dato);
					// Blank filler cells have an empty id, so a click on them only restyles the
					// cell.
					if(!viewText.getText().toString().equals("")){
						int var_Id=Integer.valueOf(viewText.getText().toString());
					
						logD(TAG,"Click TYC id="+var_Id);
					
						// The mode at click time, not at bind time, decides whether the id goes
						// out as a size or a colour request.
						if(Localizando_Tallas){
							Tpv.Peticion_TYC_Talla(var_Id);
						}else{
							Tpv.Peticion_TYC_Color(var_Id);
						}
					}
					Colores_Boton_TYC(v);
				}
			});
			// Each cell view also gets swipe navigation linked to the same previous and next
			// buttons.
			BotoneraSwipeNavigator.attach(TAG, convertView, buttonTycPrevious, buttonTycNext);
			return convertView;
		}
	}
	
	private void Colores_Boton_TYC(View arg1){
		
		TextView objViewName=(TextView)arg1.findViewById(R.id.objName);
		TextView objViewId=(TextView)arg1.findViewById(R.id.id_dato);
		
		// Cells count as empty when their bound id text is blank, which is how the filler cells
		// from mountCurrentList are marked.
		Boolean botonVacio = objViewId.getText().toString().equals("");
		
		if(botonVacio){
			try{
				objViewName.setBackgroundResource(!modernButtonStyle ? R.drawable.classic_additive_item : R.drawable.modern_kitchen_item_bg);
				// Text colour 0 is fully transparent, so an empty cell shows its background with
				// no visible label.
				objViewName.setTextColor(0);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			objViewName.setBackgroundResource(!modernButtonStyle ? R.drawable.classic_additive_item : R.drawable.modern_kitchen_item_bg);
			objViewName.setTextColor(modernButtonStyle ? ctx.getResources().getColor(R.color.autonopos_text) : ctx.getResources().getColor(R.color.ui_grid_legacy_light_text));
		}
	}
	
	
	/**
	 * Debug logging routed through AppLog only when show_log is set.
	 */
	private static void logD(String tag, String msg) {
		if (show_log) {
			AppLog.d(tag, msg);
		}
	}

}
