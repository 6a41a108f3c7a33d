package controles;

import Pridario.AdditiveCategory;
import Pridario.SellItem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.app.R;

import belriNix.Money;

import functions.Functions;
import functions.colorFunctions;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pos.bralato.AppLog;
import pos.bralato.Globals;

public class BotoneraAditivos extends Activity  implements OnClickListener{
    
	/**
	 * Used as the log tag and also passed to the Functions and BotoneraSwipeNavigator helpers.
	 */
	String TAG = "Botonera_Aditivos";
	/**
	 * Every AppLog call in this class checks this flag, so nothing is logged unless it is set to
	 * true.
	 */
	boolean show_log=false;
	
	//Grid adapter
	private SpecialAdapterBotoneraAditivos adapter = null;
	/**
	 * Receives pulsadoAditivo("") after every click on a grid cell, including clicks on blank
	 * filler cells.
	 */
	public AsyncTPVCallBack delegateTPV = null;
	private TextView titulo_grupo_menu = null;
	/**
	 * Holds the last value passed to setVisibility and starts as true. ControlarBotonesExternos
	 * reads it through isVisible to decide whether external buttons are shown or hidden.
	 */
	private boolean visible=true;
	/**
	 * True when the additive choice is presented as mandatory. In that case the exit button is
	 * hidden, passing the last category with no menu title finishes the hosting activity, and
	 * touch-selector mode becomes possible.
	 */
	private Boolean mostrar_como_obligado=false;
	/**
	 * Item whose familiasDeAditivos list is walked; it is set by Cargar_Lista_aditivos. The
	 * navigation methods read its category list with no null check, so an item must be loaded
	 * before they are called.
	 */
	private SellItem mi_articulo_Pulsado = null;
	private GridView gridViewContainer = null;
	private Button buttonOk = null;
	private Button buttonWithWithoutButton = null;
	private LinearLayout buttonWithWithoutLinearLayout = null;
	private TextView buttonWithWithoutTextView = null;
	private Button btn_doble_De = null;
	private TextView btn_doble_De_label = null;
	private TextView buttonOkLabel = null;
	private Button buttonGridAditiveExit = null;
	private Button btn_aditivos_anterior = null;
	private Button btn_aditivos_menos = null;
	private Button btn_aditivos_mas = null;
	private Button btn_aditivos_siguiente = null;
	/**
	 * Backing list for the current adapter. Every Montar_Lista_aditivos call replaces it with a
	 * new list.
	 */
	private ArrayList<HashMap<String, String>> map_lista_items_grid_aditivos;
	private ListView lista_botonera_aditivos_lista_posicion = null;
	/**
	 * Grid shape in cells. setRowsCols keeps both at 1 or more. cellsPerPage is recomputed from
	 * them only in resizeObjects.
	 */
	private int gridRows = 4;
	private int gridColumns = 4;
	/**
	 * Pixel size that getView forces on each cell. Both the layout-change listener and
	 * resizeObjects recalculate it.
	 */
	private int cellWidth = 40;
	private int cellHeight = 40;
	/**
	 * Number of additive slots per page. The value 16 matches the default 4x4 grid until
	 * resizeObjects recomputes it as rows times columns.
	 */
	private int cellsPerPage = 16;
	/**
	 * Zero-based page within the current category. Montar_Lista_aditivos clamps it into the valid
	 * range before building maps.
	 */
	private int actualPage = 0;
	/**
	 * Index of the shown category in mi_articulo_Pulsado.familiasDeAditivos. A value of -1 means
	 * none is shown yet, so the next Montar_Siguiente_Familia opens index 0.
	 */
	public int familia_pagina_actual = -1;
	private AdditiveCategory mi_familia_Aditivos = null;
	private TextView txt_aditivos_descripcion = null;
	private TextView externalTitle = null;
	private LinearLayout linearLayoutTextTitleContainer = null;
	private LinearLayout linearLayoutBotoneraContainer = null;
	private LinearLayout linearLayoutBotoneraTitleButtons = null;
	private LinearLayout lly_invertir_visibilidad=null;
	/**
	 * Run when the touch-selector controls are refreshed and when the panel hides in touch mode.
	 * setTouchCategoryChanged stores it only while touch-selector mode is active.
	 */
	private Runnable touchCategoryChanged = null;
	private Context context=null;
	private boolean modernButtonStyle = false;

    /**
     * Static, so one item-button panel is shared by every instance. Montar_Siguiente_Familia uses
     * it to bring the item panel back when leaving the last category from a menu.
     */
    private static BotoneraItems mi_botonera_articulos = null;

    /**
     * Precondition: the container must hold the title, grid and five navigation views looked up
     * below, and its root view must hold txt_aditivos_descripcion. Each lookup result is used
     * right away with no null check.
     */
    public BotoneraAditivos(
    		AsyncTPVCallBack delegateTPV,
    		Object controlesObjetos,
    		Context context,
    		LinearLayout linearLayoutBotoneraContainer,
    		Boolean mostrar_como_obligado) {
    	if (show_log) AppLog.d(TAG, "Iniciar");
    	
    	this.mostrar_como_obligado = mostrar_como_obligado;
		this.delegateTPV = delegateTPV;
		this.context = context;
		modernButtonStyle = Globals.useModernButtonStyle(context);
		this.linearLayoutBotoneraContainer = linearLayoutBotoneraContainer;
		
		//Cargar Objetos
		txt_aditivos_descripcion = (TextView) this.linearLayoutBotoneraContainer.getRootView().findViewById(R.id.txt_aditivos_descripcion);            
        txt_aditivos_descripcion.setText("");
        
        linearLayoutBotoneraTitleButtons = (LinearLayout)this.linearLayoutBotoneraContainer.findViewById(R.id.lly_botonera_aditivos_titulo);
        linearLayoutTextTitleContainer = (LinearLayout)this.linearLayoutBotoneraContainer.findViewById(R.id.linearLayoutTextTitleContainer);        
        gridViewContainer = (GridView) this.linearLayoutBotoneraContainer.findViewById(R.id.ly_grid_contenedor_aditivos);
        // Recomputes cell size whenever the grid's real size changes. For example, a 400x300 grid
        // with no padding, spacing 4 and 4x4 cells gives cw = (400 - 4*3) / 4 = 97 and ch = (300 -
        // 4*3) / 4 = 72.
        gridViewContainer.addOnLayoutChangeListener((v, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            int newW = right - left, newH = bottom - top;
            int oldW = oldRight - oldLeft, oldH = oldBottom - oldTop;
            // A pure move keeps width and height unchanged and cannot change the cell size, so it
            // is ignored.
            if (newW == oldW && newH == oldH) return;
            // Recalc cell size to fill the actual GridView area
            int hSpacing = gridViewContainer.getHorizontalSpacing();
            int vSpacing = gridViewContainer.getVerticalSpacing();
            int availW = newW - gridViewContainer.getPaddingLeft()
                    - gridViewContainer.getPaddingRight();
            int availH = newH - gridViewContainer.getPaddingTop()
                    - gridViewContainer.getPaddingBottom();
            // Math.max(1, ...) keeps the size positive even when the spacing is larger than the
            // available space, for example while the grid still has zero width.
            int cw = Math.max(1, (availW - hSpacing * (gridColumns - 1)) / gridColumns);
            int ch = Math.max(1, (availH - vSpacing * (gridRows - 1)) / gridRows);
            // The adapter is notified only when the size really changed, so cells are not rebound
            // for nothing.
            if (cw != cellWidth || ch != cellHeight) {
                cellWidth = cw;
                cellHeight = ch;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
		buttonGridAditiveExit = (Button) this.linearLayoutBotoneraContainer.findViewById(R.id.btn_aditivos_salir);
		btn_aditivos_anterior=(Button)this.linearLayoutBotoneraContainer.findViewById(R.id.btn_aditivos_anterior);
		btn_aditivos_menos=(Button)this.linearLayoutBotoneraContainer.findViewById(R.id.btn_aditivos_menos);
        btn_aditivos_mas=(Button)this.linearLayoutBotoneraContainer.findViewById(R.id.btn_aditivos_mas);
        btn_aditivos_siguiente=(Button)this.linearLayoutBotoneraContainer.findViewById(R.id.btn_aditivos_siguiente);
        
		
        //Si la selección es obligada no se muestra el botón de salir
        if (mostrar_como_obligado) {
        	buttonGridAditiveExit.setVisibility(View.GONE);
        }else {
        	buttonGridAditiveExit.setVisibility(View.VISIBLE);
        }

        // In landscape the description title row shows only for mandatory selection. In portrait
        // it always shows.
        if (Globals.opt_montar_pantalla_horizontal) {
	        if (mostrar_como_obligado) {
	        	linearLayoutTextTitleContainer.setVisibility(View.VISIBLE);
	        }else {
	        	linearLayoutTextTitleContainer.setVisibility(View.GONE);
	        }
        }else {
        	linearLayoutTextTitleContainer.setVisibility(View.VISIBLE);
        }

        // Must run after every navigation button above has been found, because it styles them.
        applyConfiguredStyle();
        
        //Actions
        //Boton de salir
        buttonGridAditiveExit.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	if (show_log) AppLog.d(TAG, "Boton btn_aditivos_salir");
            	// In portrait the double-of and with/without controls are hidden before returning
            	// to the initial work panel.
            	if (!Globals.opt_montar_pantalla_horizontal) {
	            	if (btn_doble_De!=null) btn_doble_De.setVisibility(View.GONE);
	            	if (buttonWithWithoutLinearLayout!=null) buttonWithWithoutLinearLayout.setVisibility(View.GONE);
            	}
            	Tpv.botonera_Mostrar_Botonera_Inicial_de_Trabajo();
           	}
         });
        
        //Boton anterior grupo familia
        btn_aditivos_anterior.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	if (show_log) AppLog.d(TAG, "Boton btn_aditivos_anterior");
            	Montar_Anterior_Familia();
           	}
         });
        
        //Botones de página - / +
        btn_aditivos_menos.setEnabled(false);
        btn_aditivos_mas.setEnabled(false);
        btn_aditivos_menos.setOnClickListener(view -> {
            // The enabled check stops the page index from moving when the listener runs on a
            // disabled button. Montar_Lista_aditivos also clamps the page afterwards.
            if (view.isEnabled()) {
                actualPage--;
                Montar_Lista_aditivos();
            }
        });
        btn_aditivos_mas.setOnClickListener(view -> {
            if (view.isEnabled()) {
                actualPage++;
                Montar_Lista_aditivos();
            }
        });
                
        //Pasar a la siguiente familia
        btn_aditivos_siguiente.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	if (show_log) AppLog.d(TAG, "Boton btn_aditivos_siguiente");
            	Montar_Siguiente_Familia();
           	}
         });

        // The same two page buttons are also attached to each cell view in getView.
        BotoneraSwipeNavigator.attachToPager(TAG, linearLayoutBotoneraContainer,
                gridViewContainer, btn_aditivos_menos, btn_aditivos_mas);

    }
    /**
     * Writes the static field, so the value is shared by all instances.
     */
    public void setMi_botonera_articulos(BotoneraItems mi_botonera_articulos) {
    	BotoneraAditivos.mi_botonera_articulos=mi_botonera_articulos;
    }
    public void setTitulo_grupo_menu(TextView titulo_grupo_menu) {
    	this.titulo_grupo_menu=titulo_grupo_menu;
    }
    /**
     * A non-null title takes the current description text and follows the visible flag, and the
     * internal title row is hidden. Passing null only clears the field.
     */
    public void setExternalTitle(TextView title) {
    	this.externalTitle = title;
    	if (this.externalTitle == null) return;
    	linearLayoutTextTitleContainer.setVisibility(View.GONE);
    	this.externalTitle.setText(txt_aditivos_descripcion.getText());
    	this.externalTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    public boolean isVisible() {
    	return this.visible;
    }
    /**
     * Shows or hides the panel and sets the title and external controls for the current layout
     * mode. When hiding, the with/without and double-of controls become INVISIBLE, keeping their
     * space, in mandatory or landscape mode, and GONE in portrait optional mode.
     */
    public void setVisibility(boolean visible) {
    	if (show_log) AppLog.d(TAG, "setVisibility->" + String.valueOf(visible)+ " -> " + mostrar_como_obligado);
    	

    	this.visible=visible;
    	
    	// An external title takes priority, and the internal title row is then always hidden.
    	if (this.externalTitle != null) {
    		linearLayoutTextTitleContainer.setVisibility(View.GONE);
    		this.externalTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
    	} else if (Globals.opt_montar_pantalla_horizontal) {
      		if (visible && mostrar_como_obligado) {
            	linearLayoutTextTitleContainer.setVisibility(View.VISIBLE);	        		
        	}else {
        		linearLayoutTextTitleContainer.setVisibility(View.GONE);
        	}    		
    	} else {
        	linearLayoutTextTitleContainer.setVisibility(View.VISIBLE);
    	}
    	
    	//En el caso de Hostelería que no siempre están los botones
      	if (mostrar_como_obligado) {
      		if (buttonWithWithoutLinearLayout!=null && !visible) buttonWithWithoutLinearLayout.setVisibility(View.INVISIBLE);
      		if (btn_doble_De!=null && !visible) btn_doble_De.setVisibility(View.INVISIBLE);
      	}else if (Globals.opt_montar_pantalla_horizontal){
      		if (buttonWithWithoutLinearLayout!=null && !visible) buttonWithWithoutLinearLayout.setVisibility(View.INVISIBLE);
      		if (btn_doble_De!=null && !visible) btn_doble_De.setVisibility(View.INVISIBLE);
	    }else {
	    	// In portrait optional mode the internal title row is hidden, overriding the VISIBLE
	    	// set just above.
	    	linearLayoutTextTitleContainer.setVisibility(View.GONE);
      		if (buttonWithWithoutLinearLayout!=null && !visible) buttonWithWithoutLinearLayout.setVisibility(View.GONE);
      		if (btn_doble_De!=null && !visible) btn_doble_De.setVisibility(View.GONE);
      	}
      	
      	if (show_log) AppLog.d(TAG, "setVisibility->" + String.valueOf(visible));
		// lly_invertir_visibilidad is a companion layout: it is hidden whenever this panel is
		// shown and shown whenever this panel is hidden.
		if (visible) {
			if (lly_invertir_visibilidad!=null) try{lly_invertir_visibilidad.setVisibility(View.GONE);}catch (Exception e){e.printStackTrace();};
			try{linearLayoutBotoneraContainer.setVisibility(View.VISIBLE);}catch (Exception e){e.printStackTrace();};
		}else {
			try{linearLayoutBotoneraContainer.setVisibility(View.GONE);}catch (Exception e){e.printStackTrace();};
		}
		if (lly_invertir_visibilidad!=null && !visible) {
			try{lly_invertir_visibilidad.setVisibility(View.VISIBLE);}catch (Exception e){e.printStackTrace();};
		}
		
		//Hay que mandar los datos
		if (visible) ControlarBotonesExternos(false);

		// When the panel hides in touch mode, the category listener runs so it can refresh its
		// display.
		if (!visible && usesTouchSelector() && touchCategoryChanged != null) {
			touchCategoryChanged.run();
		}
      	                
        
    }
    /**
     * Values at or below 1 become 1, so the cell-size divisions never divide by zero or by a
     * negative count. cellsPerPage is not updated here, so resizeObjects must run afterwards for
     * paging to follow.
     */
    public void setRowsCols (int rows, int cols) {
    	this.gridRows=rows;
    	if (this.gridRows<=1) this.gridRows=1;
    	this.gridColumns=cols;
    	if (this.gridColumns<=1) this.gridColumns=1;
    	
    	// Any exception from the grid is printed and ignored, and the stored row and column values
    	// are kept.
    	try {
    		gridViewContainer.setNumColumns(gridColumns);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    }

    /**
     * Stores the external OK button and finds its label from the button's root view. The button is
     * made visible at once; ControlarBotonesExternos later sets its enabled state and look.
     */
    public void SetBotonoPuedoSalir(Button viewById) {
    	this.buttonOk = viewById;
    	buttonOkLabel = (TextView) buttonOk.getRootView().findViewById(R.id.buttonOkLabel);
    	if (show_log) AppLog.d(TAG, "SetBotonoPuedoSalir->Boton OK VISIBLE");
    	buttonOk.setVisibility(View.VISIBLE);
		syncOptionalActionLabel(buttonOk, buttonOkLabel);
    }
    
	/**
	 * Stores the with/without container, icon button and label. In modern or classic-modal style
	 * the icon button is hidden and the label fills the container at the action text size. That
	 * branch uses buttonWithWithoutButton and the container directly, so both must be non-null
	 * whenever the label is non-null.
	 */
	public void setButtonWithWithout(LinearLayout linearLayoutBotoneraTitleButtons, Button viewById, TextView viewById2) {
		this.buttonWithWithoutButton = viewById;
		this.buttonWithWithoutLinearLayout=linearLayoutBotoneraTitleButtons;
		this.buttonWithWithoutTextView=viewById2;
		if (this.buttonWithWithoutLinearLayout != null) {
			this.buttonWithWithoutLinearLayout.setBackgroundResource(modernButtonStyle
					? R.drawable.modern_rounded_nav_button_bg
					: R.drawable.classic_bottom_action_button);
		}
		if (this.buttonWithWithoutLinearLayout != null && ClassicModalTheme.enabled(context)) {
			ClassicModalTheme.header(this.buttonWithWithoutLinearLayout);
		}
		if (this.buttonWithWithoutTextView!=null) {
			this.buttonWithWithoutTextView.setTextColor(modernButtonStyle
					? context.getResources().getColor(R.color.ui_navigation_text)
					: context.getResources().getColor(R.color.ui_legacy_action_text));
			this.buttonWithWithoutTextView.setIncludeFontPadding(false);
			if (modernButtonStyle || ClassicModalTheme.enabled(context)) {
				this.buttonWithWithoutButton.setVisibility(View.GONE);
				this.buttonWithWithoutLinearLayout.setPadding(0, 0, 0, 0);
				this.buttonWithWithoutTextView.setPadding(0, 0, 0, 0);
				this.buttonWithWithoutTextView.setLayoutParams(
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.MATCH_PARENT));
				this.buttonWithWithoutTextView.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						context.getResources().getDimension(R.dimen.ui_type_action_17sp));
				ModalButtonAppearance.apply(this.buttonWithWithoutTextView, R.drawable.ui_icon_with_without);
			}
		}
		// In touch-selector mode the container is turned into segments whose callback calls
		// Pulsado_con_sin(false).
		if (usesTouchSelector()) {
			TouchAdditivesAppearance.createSegments(this.buttonWithWithoutLinearLayout, () -> Pulsado_con_sin(false));
		}
	}
	/**
	 * The label is found from the root view, and syncOptionalActionLabel makes its visibility
	 * follow the button.
	 */
	public void SetBotonoDoble_De(Button viewById) {
		this.btn_doble_De=viewById;		
		btn_doble_De_label=(TextView)viewById.getRootView().findViewById(R.id.buttonDoubleOfLabel);
		syncOptionalActionLabel(viewById, btn_doble_De_label);
	}
	/**
	 * The listener is ignored unless touch-selector mode is active when this is called.
	 */
	public void setTouchCategoryChanged(Runnable listener) {
		if (usesTouchSelector()) touchCategoryChanged = listener;
	}
	/**
	 * Touch-selector mode needs both the mandatory display and the touch appearance to be enabled
	 * for this context.
	 */
	private boolean usesTouchSelector() {
		return mostrar_como_obligado && TouchAdditivesAppearance.enabled(context);
	}
	/**
	 * Jumps straight to one category, always on page 0. It does nothing outside touch mode, before
	 * an item is loaded, or when the index is out of range.
	 */
	public void selectTouchCategory(int position) {
		if (!usesTouchSelector() || mi_articulo_Pulsado == null || position < 0
				|| position >= mi_articulo_Pulsado.familiasDeAditivos.size()) return;
		familia_pagina_actual = position;
		actualPage = 0;
		mi_familia_Aditivos = mi_articulo_Pulsado.familiasDeAditivos.get(position);
		Montar_Lista_aditivos();
		ControlarBotonesExternos(true);
	}
	/**
	 * Recomputes layout and cell sizes, then runs afterResize. Touch mode measures in a posted
	 * runnable after layout. The other modes split the container by weight and leave the cell
	 * calculation to Functions.calculateCellSizeFromGrid. In both paths afterResize runs only
	 * after the new sizes are stored and the adapter notified.
	 */
	public void resizeObjects(Runnable afterResize) {
		if (usesTouchSelector()) {
			linearLayoutTextTitleContainer.setVisibility(View.GONE);
			linearLayoutBotoneraContainer.setBackgroundColor(Color.TRANSPARENT);
			gridViewContainer.setBackgroundColor(Color.TRANSPARENT);
			cellsPerPage = gridRows * gridColumns;
			gridViewContainer.setNumColumns(gridColumns);
			int gap = TouchAdditivesAppearance.size(context, R.dimen.touch_selector_gap);
			gridViewContainer.setHorizontalSpacing(gap);
			gridViewContainer.setVerticalSpacing(gap);
			gridViewContainer.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					TouchAdditivesAppearance.size(context, R.dimen.touch_selector_action_height));
			titleParams.bottomMargin = gap;
			linearLayoutBotoneraTitleButtons.setLayoutParams(titleParams);
			linearLayoutBotoneraTitleButtons.setBackgroundColor(Color.TRANSPARENT);
			if (context.getResources().getBoolean(R.bool.touch_selector_keep_pager_visible)) {
				linearLayoutBotoneraTitleButtons.setVisibility(View.VISIBLE);
			}

			// Posting waits until the grid has been laid out with its new params; measuring now
			// could read a width or height of 0 or an old size.
			gridViewContainer.post(() -> {
				// titleHeight is 0 when the pager row is visible, and one action height plus the
				// gap when it is hidden; it is taken off the grid height. For example, a 600x500
				// grid with gap 8, 3 columns, 2 rows, a hidden row of height 56 and no padding
				// gives cellWidth (600 - 16) / 3 = 194 and cellHeight (500 - 64 - 8) / 2 = 214.
				int titleHeight = linearLayoutBotoneraTitleButtons.getVisibility() == View.VISIBLE
						? 0
						: TouchAdditivesAppearance.size(context, R.dimen.touch_selector_action_height) + gap;
				cellsPerPage = gridRows * gridColumns;
				gridViewContainer.setNumColumns(gridColumns);
				cellWidth = Math.max(1, (gridViewContainer.getWidth()
						- gridViewContainer.getPaddingLeft()
						- gridViewContainer.getPaddingRight()
						- gap * (gridColumns - 1)) / gridColumns);
				cellHeight = Math.max(1, (gridViewContainer.getHeight()
						- titleHeight
						- gridViewContainer.getPaddingTop()
						- gridViewContainer.getPaddingBottom()
						- gap * (gridRows - 1)) / gridRows);
				if (adapter != null) adapter.notifyDataSetChanged();
				if (afterResize != null) afterResize.run();
			});
			return;
		}
		// Modern or classic-modal style with an external title: a fixed-height action row sits
		// above a grid that takes all remaining weight.
		if ((modernButtonStyle || ClassicModalTheme.enabled(context)) && externalTitle != null) {
			linearLayoutTextTitleContainer.setVisibility(View.GONE);
			linearLayoutBotoneraTitleButtons.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					context.getResources().getDimensionPixelSize(R.dimen.ui_modal_action_height)));
			linearLayoutBotoneraTitleButtons.setBackgroundColor(context.getResources()
					.getColor(R.color.autonopos_background));
			gridViewContainer.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
			((LinearLayout.LayoutParams) linearLayoutBotoneraTitleButtons.getLayoutParams()).topMargin =
					context.getResources().getDimensionPixelSize(R.dimen.ui_modal_section_gap);
		} else if (Globals.opt_montar_pantalla_horizontal) {
			// In landscape, out of a weight of 10: title buttons 1, text title 1 and grid 8 when
			// the title shows; otherwise buttons 2 and grid 8.
			if (linearLayoutTextTitleContainer.getVisibility() == View.VISIBLE) {
				Functions.resizeInternalLinearLayoutByWeight(TAG, this.linearLayoutBotoneraContainer, this.linearLayoutBotoneraTitleButtons,10,1,null);		
				Functions.resizeInternalLinearLayoutByWeight(TAG, this.linearLayoutBotoneraContainer, this.linearLayoutTextTitleContainer,10,1,null);
				Functions.resizeInternalLinearLayoutByWeight(TAG, this.linearLayoutBotoneraContainer, this.gridViewContainer,10,8,null);
			}else {
				Functions.resizeInternalLinearLayoutByWeight(TAG, this.linearLayoutBotoneraContainer, this.linearLayoutBotoneraTitleButtons,10,2,null);		
				Functions.resizeInternalLinearLayoutByWeight(TAG, this.linearLayoutBotoneraContainer, this.gridViewContainer,10,8,null);
			}
			
		}else {
			Functions.resizeInternalLinearLayoutByWeight(TAG, this.linearLayoutBotoneraContainer, this.linearLayoutBotoneraTitleButtons,10,1,null);		
			Functions.resizeInternalLinearLayoutByWeight(TAG, this.linearLayoutBotoneraContainer, this.linearLayoutTextTitleContainer,10,1,null);
			Functions.resizeInternalLinearLayoutByWeight(TAG, this.linearLayoutBotoneraContainer, this.gridViewContainer,10,8,null);
		}
		// cellsPerPage is set before the asynchronous callback, so paging already uses the new
		// grid capacity.
		cellsPerPage = gridRows * gridColumns;
		Functions.calculateCellSizeFromGrid(TAG, gridViewContainer, gridRows, gridColumns, (w, h) -> {
			cellWidth = w;
			cellHeight = h;
			if (adapter != null) adapter.notifyDataSetChanged();
			if (afterResize != null) afterResize.run();
		});
	}
	/**
	 * Styles the five navigation buttons, the description text and the grid for modern or classic
	 * appearance. Null buttons are skipped. Grid spacing is the card-gap dimension in modern or
	 * classic-modal style, and 4dp otherwise.
	 */
	private void applyConfiguredStyle() {
		int companionId = modernButtonStyle
				? R.drawable.modern_rounded_nav_button_bg
				: R.drawable.classic_bottom_action_button;
		Button[] buttons = new Button[] {
				buttonGridAditiveExit, btn_aditivos_anterior, btn_aditivos_menos, btn_aditivos_mas,
				btn_aditivos_siguiente };
		for (Button button : buttons) {
			if (button == null) continue;
			button.setBackgroundResource(companionId);
			button.setTextColor(context.getResources().getColor(modernButtonStyle
					? R.color.ui_navigation_text
					: R.color.ui_legacy_action_text));
			button.setAllCaps(false);
			button.setIncludeFontPadding(false);
			button.setMinHeight(0);
			button.setMinWidth(0);
			button.setPadding(0, 0, 0, 0);
			button.setStateListAnimator(null);
			// Half the card gap goes on each side, so two neighbouring buttons end up one full gap
			// apart.
			if (modernButtonStyle && button.getLayoutParams() instanceof LinearLayout.LayoutParams) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
				int gap = context.getResources().getDimensionPixelSize(R.dimen.ui_grid_card_gap) / 2;
				params.setMargins(gap, 0, gap, 0);
				button.setLayoutParams(params);
			}
		}
		txt_aditivos_descripcion.setBackgroundResource(modernButtonStyle
				? R.drawable.modern_kitchen_header_bg : R.drawable.style_title_show_screen);
		txt_aditivos_descripcion.setTextColor(modernButtonStyle
				? context.getResources().getColor(R.color.ui_header_text)
				: context.getResources().getColor(R.color.titleLabelTextColor));
		// Classic style on that build gets the header background on the title row and the primary
		// colour on the description.
		if (!modernButtonStyle && Globals.isAutonoposDojoBuild()) {
			linearLayoutBotoneraTitleButtons.setBackgroundResource(R.drawable.modern_kitchen_header_bg);
			linearLayoutBotoneraTitleButtons.setClipToOutline(true);
			txt_aditivos_descripcion.setBackgroundColor(context.getResources()
					.getColor(R.color.autonopos_primary));
		}
		gridViewContainer.setBackgroundColor(context.getResources().getColor(modernButtonStyle
				? R.color.autonopos_background : R.color.sellScreenBackgroundColor));
		gridViewContainer.setHorizontalSpacing(modernButtonStyle || ClassicModalTheme.enabled(context)
				? context.getResources().getDimensionPixelSize(R.dimen.ui_grid_card_gap) : dp(4));
		gridViewContainer.setVerticalSpacing(modernButtonStyle || ClassicModalTheme.enabled(context)
				? context.getResources().getDimensionPixelSize(R.dimen.ui_grid_card_gap) : dp(4));
		gridViewContainer.setPadding(0, 0, 0, 0);
	}
	/**
	 * Converts dp to pixels, rounded to the nearest value. For example, 4dp at density 2.0 gives
	 * 8px.
	 */
	private int dp(int value) {
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}
	/**
	 * Starting point for each item. The index is reset to -1, so Montar_Siguiente_Familia opens
	 * category 0, or leaves at once if the item has no categories.
	 */
	public void Cargar_Lista_aditivos(SellItem mi_articulo_Pulsado) {
		if (show_log) AppLog.d(TAG, "Cargar_Lista_aditivos [" + mi_articulo_Pulsado.getNombre());
		familia_pagina_actual=-1;
		this.mi_articulo_Pulsado=mi_articulo_Pulsado;
		Montar_Siguiente_Familia();
    }

    /** Test hook: advances to one additive in one category and lets the adapter
     *  click listener run. */
    public boolean pressAdditiveForTest(SellItem sellItem, int categoryIndex, int additiveIndex) {
        // Returns false, without changing state, for a null item, a missing category list or an
        // index out of range.
        if (sellItem == null || sellItem.familiasDeAditivos == null
                || categoryIndex < 0 || categoryIndex >= sellItem.familiasDeAditivos.size()
                || additiveIndex < 0) return false;
        // The item is reloaded only when a different one is given, so selections already made on
        // the current item are kept.
        if (mi_articulo_Pulsado != sellItem) Cargar_Lista_aditivos(sellItem);
        // Moves forward one category at a time. A true return means the hosting activity was
        // finished, so the test press fails.
        while (familia_pagina_actual < categoryIndex) {
            if (Montar_Siguiente_Familia()) return false;
        }
        if (familia_pagina_actual != categoryIndex || mi_familia_Aditivos == null) return false;
        mi_familia_Aditivos.Cargar_Aditivos();
        if (additiveIndex >= mi_familia_Aditivos.listAdditives.size()) return false;
        // For example, with 16 cells per page, additive 21 is on page 1 at visible index 21 % 16 =
        // 5.
        actualPage = additiveIndex / cellsPerPage;
        Montar_Lista_aditivos();
        int visibleIndex = additiveIndex % cellsPerPage;
        // getChildAt returns null before the grid has laid out its children. In that case a new
        // view is built from the adapter, which carries the same click listener, so performClick
        // still runs the selection logic.
        View child = gridViewContainer == null ? null
                : gridViewContainer.getChildAt(visibleIndex);
        if (child == null && adapter != null && gridViewContainer != null) {
            child = adapter.getView(visibleIndex, null, gridViewContainer);
        }
        return child != null && child.performClick();
    }
    /**
     * Ready only when this item is loaded, a category is shown, an adapter and grid exist, and a
     * page holds at least one cell.
     */
    public boolean isReadyForTest(SellItem sellItem) {
        return sellItem != null && mi_articulo_Pulsado == sellItem
                && familia_pagina_actual >= 0 && mi_familia_Aditivos != null
                && adapter != null && gridViewContainer != null && cellsPerPage > 0;
    }

	/**
	 * Steps back one category and rebuilds its first page. At index 0 or below, the page index is
	 * zeroed but the grid is not rebuilt; the external controls are refreshed in both cases.
	 */
	public void Montar_Anterior_Familia() {
		actualPage=0;
		if (familia_pagina_actual>=1) {
			familia_pagina_actual--;
			mi_familia_Aditivos=mi_articulo_Pulsado.familiasDeAditivos.get(familia_pagina_actual);
			Montar_Lista_aditivos();
		}
        ControlarBotonesExternos(true);
	}
	/**
	 * Returns true only when it finished the hosting activity, so callers must stop using the
	 * views. It returns false when it moved forward, left the panel, or stayed because a mandatory
	 * touch category is unmet.
	 */
	public boolean Montar_Siguiente_Familia() {
		actualPage=0;
		if (show_log) AppLog.d(TAG, "Montar_Siguiente_Familia [" + familia_pagina_actual);
		if (!mostrar_como_obligado) {
			if (show_log) AppLog.d(TAG, "Montar_Siguiente_Familia->txt_aditivos_descripcion apagado");
			linearLayoutTextTitleContainer.setVisibility(View.GONE);
		}
		
		// There is no next category when index + 2 > size. For example, with 3 categories at index
		// 2, 4 > 3. With an empty list at index -1, 1 > 0, so the panel is left at once.
		if ((familia_pagina_actual+2) > mi_articulo_Pulsado.familiasDeAditivos.size()) {
			//No quedan más familias
			if (usesTouchSelector() && !PuedoSalirSinSeleccionar()) {
				ControlarBotonesExternos(true);
				return false;
			}
			if (show_log) AppLog.d(TAG, "Montar_Siguiente_Familia->entrada");
			//Si venia de mostrar el menu hay que volver al menú principal
			if (titulo_grupo_menu!=null) {
				if (show_log) AppLog.d(TAG, "Montar_Siguiente_Familia->salgo del menu");
				if (show_log) AppLog.d(TAG, "Montar_Siguiente_Familia->salgo del getId_menu"+mi_botonera_articulos.getId_menu());
				setVisibility(false);
				titulo_grupo_menu.setVisibility(View.VISIBLE);
				mi_botonera_articulos.setVisibilityInternal(true);
			}else {
				setVisibility(false);
				if (mostrar_como_obligado) {
					if (show_log) AppLog.d(TAG, "Montar_Siguiente_Familia->finaliza_activiti");
					((Activity) context).finish();
					return true;
				}else {
					if (show_log) AppLog.d(TAG, "Montar_Siguiente_Familia->Invisible botonera");
					// Landscape switches to the functions panel; portrait returns to the initial
					// work panel.
					if (Globals.opt_montar_pantalla_horizontal) {
						setVisibility(false);
						Tpv.botonera_Mostrar_Botonera_Funciones(false);
					}else {
						Tpv.botonera_Mostrar_Botonera_Inicial_de_Trabajo();	
					}
				}
			}
			
		}else {
			if (show_log) AppLog.d(TAG, "Montar_Siguiente_Familia OK");
			familia_pagina_actual++;
			mi_familia_Aditivos=mi_articulo_Pulsado.familiasDeAditivos.get(familia_pagina_actual);
			Montar_Lista_aditivos();
		}
		// Reached on every path that does not finish the activity, including after leaving the
		// panel. There visible is false, so the external buttons are hidden.
		ControlarBotonesExternos(true);
		return false;
	}
	/**
	 * Requires mi_familia_Aditivos to be set. Sets the title from the mandatory and
	 * single-or-multiple flags, loads the additives, clamps the page, updates paging, and builds
	 * one page of maps for a new adapter.
	 */
	public void Montar_Lista_aditivos() {
		if (show_log) AppLog.d(TAG, "Montar_Lista_aditivos");
		map_lista_items_grid_aditivos= new ArrayList<HashMap<String, String>>();
		// The panel's mandatory flag and the category's own flag both lead to a "required" title;
		// an "optional" title appears only when both are false.
		int descripcionText = !mostrar_como_obligado && !mi_familia_Aditivos.isSeleccion_obligada()
				? mi_familia_Aditivos.isSeleccion_simple()
						? R.string.additives_optional_single_title
						: R.string.additives_optional_multiple_title
				: mi_familia_Aditivos.isSeleccion_simple()
						? R.string.additives_required_single_title
						: R.string.additives_required_multiple_title;
		txt_aditivos_descripcion.setText(context.getString(descripcionText));
		if (externalTitle != null) externalTitle.setText(context.getString(descripcionText));

		mi_familia_Aditivos.Cargar_Aditivos();
		int totalAdditives = mi_familia_Aditivos.listAdditives.size();
		// For example, 20 additives at 16 per page give maxPage 19 / 16 = 1. With 0 additives,
		// Java integer division truncates (-1) / 16 to 0, so maxPage is 0.
		int maxPage = Math.max(0, (totalAdditives - 1) / cellsPerPage);
		actualPage = Math.max(0, Math.min(actualPage, maxPage));
		if (usesTouchSelector()) updateTouchSelectorControls();
		else updatePaginationButtons();
		// An empty category clears the grid. With adapter set to null, the later
		// notifyDataSetChanged calls are skipped.
		if (totalAdditives == 0) {
			adapter = null;
			gridViewContainer.setAdapter(adapter);
			return;
		}
		
       // Fills exactly cellsPerPage slots starting at the page's first index. Slots past the last
       // additive become filler maps with an empty id and position -1. For example, page 1 of 20
       // additives at 16 per page covers 16..31: 4 real cells and 12 fillers.
       for (int i = actualPage * cellsPerPage; i < cellsPerPage + (actualPage * cellsPerPage); i++) {
            HashMap<String, String> map;

            if (i < totalAdditives) {
            	// Each map gets the additive's absolute index, so the click handler finds the
            	// right additive on any page.
            	map = mi_familia_Aditivos.listAdditives.get(i).getAdditiveMap();
            	map.put("posicion", String.valueOf(i));
            } else {
				map = new HashMap<>();
				map.put("id_aditivo", "");
                map.put("nombre","");
                map.put("precio", "0"); 
                map.put("seleccionado", "0");
                map.put("posicion", "-1");
            }
            // Touch mode leaves out filler cells, so only real additives are shown.
            if (!usesTouchSelector() || !map.get("id_aditivo").isEmpty())
                map_lista_items_grid_aditivos.add(map);
       }
        
        //Llenar grid
        adapter = new SpecialAdapterBotoneraAditivos(
                context,
    			map_lista_items_grid_aditivos,
			R.layout.detalle_listado_aditivos,
			new String[]{"id_aditivo","nombre","precio","seleccionado","posicion"},
				new int[]{R.id.id_additive,R.id.objName,R.id.itemPrice,R.id.additiveSelected,R.id.position});
		
        gridViewContainer.setAdapter(adapter);
   
	}
                
    /**
     * Styles one bound cell from its text fields. The position argument is replaced by the value
     * read from the cell's hidden position field. The additiveSelected text, held in
     * textView_precio_item, decides the selected look: "0" means not selected.
     */
    private void putAdditiveColorAndData(View v,int position) {
    	TextView textView_nombre_item = null;
		TextView textView_precio_item = null;
		TextView textView_posicion_item = null;
		TextView textView_id_item = null;
		
    	
		textView_nombre_item = (TextView) v.findViewById(R.id.objName);  
		textView_precio_item = (TextView) v.findViewById(R.id.additiveSelected);
		textView_posicion_item = (TextView) v.findViewById(R.id.position);
		textView_id_item = (TextView) v.findViewById(R.id.id_additive);
		
		position=Integer.valueOf(textView_posicion_item.getText().toString());
		
		// Removes any border left on a recycled view before the cell is styled again.
		textView_nombre_item.setForeground(null);
		
		
		// A filler cell keeps the plain item background, and its text is made transparent.
		if (textView_id_item.getText().toString().equals("")) { 
			try {
				textView_nombre_item.setBackgroundResource(!modernButtonStyle
						? R.drawable.classic_additive_item
						: R.drawable.modern_kitchen_item_bg);
				textView_nombre_item.setTextColor(Color.TRANSPARENT);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}else {

			// Filler positions never get here because their id is empty; this check skips an index
			// past the end of the list.
			if (mi_familia_Aditivos.listAdditives.size()>position) {
				if (textView_precio_item.getText().toString().equals("0")) {
	           		//Aditivo NO seleccionado
					try {
						textView_nombre_item.setBackgroundResource(!modernButtonStyle
								? R.drawable.classic_additive_item
								: R.drawable.modern_kitchen_item_bg);
						textView_nombre_item.setTextColor(modernButtonStyle
								? context.getResources().getColor(R.color.autonopos_text)
								: context.getResources().getColor(R.color.ui_grid_legacy_light_text));
					} catch(Exception e) {
						e.printStackTrace();
					}
				}else {
					//Aditivo seleccionado
					boolean tiene_con_sin = mi_familia_Aditivos.listAdditives.get(position).isWithWithout();
					boolean tiene_doble_de = mi_familia_Aditivos.listAdditives.get(position).isDoubleOf();
					
					// A selected cell first gets the selected background. When with/without is set
					// and double-of is also set, it is replaced by the double background. When
					// with/without is false, it is replaced by the "without" background.
					textView_nombre_item.setBackgroundResource(modernButtonStyle
							? R.drawable.modern_kitchen_manual_bg
							: R.drawable.classic_additive_item_selected);

					if (tiene_con_sin) {
						if (tiene_doble_de) {
							textView_nombre_item.setBackgroundResource(R.drawable.classic_additive_item_double);
						}
					}else {
						textView_nombre_item.setBackgroundResource(R.drawable.classic_additive_item_without);
					}
				
					
					// Only a plain "with" selection without double-of gets the accent text colour.
					if (tiene_con_sin && !tiene_doble_de) {
						textView_nombre_item.setTextColor(modernButtonStyle
								? context.getResources().getColor(R.color.autonopos_primary)
								: context.getResources().getColor(R.color.ui_legacy_action_text));
					}else {
						textView_nombre_item.setTextColor(context.getResources()
								.getColor(R.color.ui_legacy_action_text));
					}
					
				}
				
				String text = mi_familia_Aditivos.listAdditives.get(position).getAdditiveNameIfSelected(true);
				// In touch mode the price shown with its currency symbol in the name is replaced
				// by a plain two-decimal number with no grouping, so 1234.5 shows as 1234.50 with
				// the locale's decimal mark. The text changes only if it contains exactly that
				// formatted amount.
				if (usesTouchSelector()) {
					double price = mi_familia_Aditivos.listAdditives.get(position).getBasePrice();
					NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
					format.setMinimumFractionDigits(2);
					format.setMaximumFractionDigits(2);
					format.setGroupingUsed(false);
					text = text.replace(Money.formatForScreenWithSymbol(price), format.format(price));
				}
				textView_nombre_item.setText(text);

				applyConfiguredAdditiveBorder(textView_nombre_item,
						mi_familia_Aditivos.listAdditives.get(position).getColor());
				// Touch mode overrides the earlier size, padding and colours with a card
				// background, and hides the price field.
				if (usesTouchSelector()) {
					boolean selected = mi_familia_Aditivos.listAdditives.get(position).isSelected();
					textView_nombre_item.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
					textView_nombre_item.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							context.getResources().getDimension(R.dimen.ui_type_body_14sp));
					textView_nombre_item.setGravity(Gravity.CENTER);
					textView_nombre_item.setPadding(dp(8), dp(8), dp(8), dp(8));
					textView_nombre_item.setBackground(TouchAdditivesAppearance.card(context, selected,
							false, mi_familia_Aditivos.listAdditives.get(position).getColor()));
					textView_nombre_item.setTextColor(context.getResources().getColor(selected
							? R.color.autonopos_primary
							: R.color.autonopos_text));
					v.findViewById(R.id.itemPrice).setVisibility(View.GONE);
				}
			}
		}   	
    }
    /**
     * Draws a 3dp rounded outline in the additive's colour as a foreground, leaving the background
     * as it is. No border is drawn under the touch sale appearance, or when the colour is below 5
     * or at least 16777215 (0xFFFFFF).
     */
    private void applyConfiguredAdditiveBorder(TextView view, int color) {
		if (TouchSaleAppearance.enabled(context)) {
			view.setForeground(null);
			return;
		}
		if (color < 5 || color >= 16777215) {
			view.setForeground(null);
			return;
		}
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(Color.TRANSPARENT);
		// The corner radius is 12dp in modern style and 5dp in classic style.
		drawable.setCornerRadius(dp(modernButtonStyle ? 12 : 5));
		drawable.setStroke(dp(3), colorFunctions.Corregir_color(color, false));
		view.setForeground(drawable);
    }
    /**
     * Reports whether every mandatory category has at least one selected additive. Touch mode
     * checks the loaded item and returns true for an item with no categories.
     */
    public Boolean PuedoSalirSinSeleccionar() {
    	if (usesTouchSelector() && mi_articulo_Pulsado != null) {
    		for (AdditiveCategory category : mi_articulo_Pulsado.familiasDeAditivos) {
    			if (!category.isSeleccion_obligada()) continue;
    			boolean selected = false;
    			for (int i = 0; i < category.listAdditives.size(); i++) {
    				if (category.listAdditives.get(i).isSelected()) {
    					selected = true;
    					break;
    				}
    			}
    			if (!selected) return false;
    		}
    		return true;
    	}
    	if (show_log) AppLog.d(TAG, "PuedoSalirSinSeleccionar?");
    	// Otherwise it checks Tpv.selectedSellItem. A null item or a null family list allows
    	// leaving. It returns false when any mandatory family has no selected additive, and
    	// true otherwise.
    	if (Tpv.selectedSellItem!=null) {

        	if (show_log) AppLog.d(TAG, "\t->Existe Articulo OK");

        	if (Tpv.selectedSellItem.familiasDeAditivos!=null) {
        		if (show_log) AppLog.d(TAG, "\t\t->Existe Familia OK");

		    	Boolean cumplido=true;
		    	// A failed mandatory category is reported at the start of the next loop pass. If
		    	// the last category fails, false is returned after the loop.
		    	for (int i = 0; i < Tpv.selectedSellItem.familiasDeAditivos.size(); i++) {
		    		if (!cumplido) return false;
		    		boolean seleccionObligada = Tpv.selectedSellItem.familiasDeAditivos.get(i).isSeleccion_obligada();
		        	if (show_log) AppLog.d(TAG, "\t\t\t->Familia " + i + " ->" + Tpv.selectedSellItem.familiasDeAditivos.get(i).getName() + " es obligada=" + seleccionObligada);
		        	if(seleccionObligada) {
		        		//Sólo compruebo las obligatorias
		        		cumplido=false;
		        		//mirar si hay algún aditivo seleccionado
		        		for (int j = 0; j < Tpv.selectedSellItem.familiasDeAditivos.get(i).listAdditives.size(); j++) {
		        			boolean seleccionado = Tpv.selectedSellItem.familiasDeAditivos.get(i).listAdditives.get(j).isSelected();
		            		if (show_log) AppLog.d(TAG, "\t\t\t\t->Aditivo " + i + " ->" + Tpv.selectedSellItem.familiasDeAditivos.get(i).listAdditives.get(j).getName() + " es obligada=" + seleccionado);
		        			if (seleccionado) {
		        				if (show_log) AppLog.d(TAG, "\t\t\t\t\t--> Encontrado seleccionado, PUEDO SALIR!!");
				            	cumplido=true;
				            	break;
		        			}
		        		}
		        		
		        	}
		    	}
		  
		    	return cumplido;
        	}else {
            	return true;
        		
        	}
    	}else {
    		return true;
    	}
    	
    }
    
    /**
     * Brings the external controls in line with the selection state; the argument is only written
     * to the log. The OK button follows PuedoSalirSinSeleccionar. In mandatory mode the
     * next-category button hides while the current mandatory category is unmet. The with/without
     * and double-of controls follow the current category's flags, and the position list is
     * refreshed.
     */
    public void ControlarBotonesExternos(Boolean svAll) {
    	if (show_log) AppLog.d(TAG, "ControlarBotonesExternos " + svAll);
    	Boolean cumplido=true;
    		
    	cumplido=PuedoSalirSinSeleccionar();
    		
    	
    	if (this.buttonOk!=null) {
    		if (show_log) AppLog.d(TAG, "\t->Existe Boton OK ");
    		if (isVisible()) {
				// In unified style the button is enabled or disabled. Modern style keeps full
				// opacity even when disabled, while the other style fades it to 0.45.
				if (usesUnifiedExternalActionStyle()) {
					buttonOk.setEnabled(cumplido);
					buttonOk.setAlpha(modernButtonStyle || cumplido ? 1f : 0.45f);
					if (modernButtonStyle) {
						ModalButtonAppearance.apply(buttonOk, R.drawable.classic_action_confirm_icon);
					}
					if (ClassicModalTheme.enabled(context)) ClassicModalTheme.button(buttonOk);
				}else if (cumplido){
    				if (show_log) AppLog.d(TAG, "\t->Existe Boton OK Botonera Visible y Puedo salir");
    				this.buttonOk.setBackgroundResource(R.drawable.boton_ok);
    			}else {
    				this.buttonOk.setBackgroundResource(R.drawable.boton_ok_lo);
    			}
				if (show_log) AppLog.d(TAG, "\t->Boton OK VISIBLE");
    	    	this.buttonOk.setVisibility(View.VISIBLE);
    		}else {
				if (show_log) AppLog.d(TAG, "\t->Boton OK INVISIBLE");
    			this.buttonOk.setVisibility(View.INVISIBLE);
    		}
			syncOptionalActionLabel(buttonOk, buttonOkLabel);
    	}
    	
    	//En hostelería no puede salir sin más del menú
    	if (mostrar_como_obligado) {
    		this.buttonGridAditiveExit.setVisibility(View.GONE);
    		if (this.mi_familia_Aditivos!=null) {
        		if (this.mi_familia_Aditivos.isSeleccion_obligada() && !cumplido) {
        			btn_aditivos_siguiente.setVisibility(View.GONE) ;
        		}else {
            		btn_aditivos_siguiente.setVisibility(View.VISIBLE);
        		}
    		}
    	}
    	
    	
    	if (show_log) AppLog.d(TAG, "Controlar lista_botonera_aditivos_lista_posicion");
    	
    	
    	//Administración de botones con un layout específico usado para Hosteleria
        if (this.buttonWithWithoutLinearLayout!=null) {
        	if (isVisible()) {
        		
        		if (this.mi_articulo_Pulsado!=null) {
        			if (show_log) AppLog.e(TAG, "Controlar botones6->admite consin coloretes" + familia_pagina_actual);
        			// Raising -1 to 0 lets the first category's flags be read before any category
        			// has been shown.
        			if (familia_pagina_actual<0) familia_pagina_actual=0;   	
        	    	if (mi_articulo_Pulsado.familiasDeAditivos.get(familia_pagina_actual).isAdmite_con_sin()) {
        	    		buttonWithWithoutLinearLayout.setVisibility(View.VISIBLE);
        	    		// Tpv.opt_btn_con_sin chooses whether the icon and label read "with" or
        	    		// "without".
        	    		if (Tpv.opt_btn_con_sin) {
        	    			this.buttonWithWithoutButton.setBackgroundResource(R.drawable.additive_with);
        	    			this.buttonWithWithoutTextView.setText(context.getResources().getString(R.string.tpv_aditivos_con));		
        	    		}else {
        	    			this.buttonWithWithoutButton.setBackgroundResource(R.drawable.additive_without);        			
        	    			this.buttonWithWithoutTextView.setText(context.getResources().getString(R.string.tpv_aditivos_sin));
        	    		}
        	    	}else {
        	    		buttonWithWithoutLinearLayout.setVisibility(View.GONE);
        	    	}
        		}
        		
        		
        	}else {
        		buttonWithWithoutLinearLayout.setVisibility(View.GONE);
        	}
        	
        	
        }
        
    	
    	
        if (this.btn_doble_De!=null) {
   			if (isVisible()) {
    			if (this.mi_familia_Aditivos!=null) {

        			// A non-null current category means navigation has set familia_pagina_actual,
        			// so the index is used directly.
        			if (mi_articulo_Pulsado.familiasDeAditivos.get(familia_pagina_actual).isAdmite_doble_de()) {
        				btn_doble_De.setVisibility(View.VISIBLE);
						if (usesUnifiedExternalActionStyle()) {
							// When double-of is active the button gets a highlighted background;
							// otherwise it gets the ordinary action background.
							btn_doble_De.setBackgroundResource(Tpv.opt_btn_doble_de
									? (modernButtonStyle
										? R.drawable.modern_kitchen_manual_bg
										: R.drawable.classic_additive_item_double)
									: (modernButtonStyle
										? R.drawable.modern_rounded_nav_button_bg
										: R.drawable.classic_bottom_action_button));
							if (modernButtonStyle) {
								btn_doble_De.setTextColor(context.getResources().getColor(Tpv.opt_btn_doble_de
										? R.color.autonopos_primary : R.color.ui_navigation_text));
								ModalButtonAppearance.apply(
										btn_doble_De, R.drawable.classic_action_double_icon);
							}
						}else if (Tpv.opt_btn_doble_de){
        					this.btn_doble_De.setBackgroundResource(R.drawable.boton_doble_de_on);
        				}else {
        					this.btn_doble_De.setBackgroundResource(R.drawable.boton_doble_de);
        				}
        			}else {
        				btn_doble_De.setVisibility(View.GONE);
        			}
        		}
    		}else {
    			btn_doble_De.setVisibility(View.GONE);
    		}
			syncOptionalActionLabel(btn_doble_De, btn_doble_De_label);
        }
        
        //Lista con la información de que aditivos se han seleccionado 
        if (lista_botonera_aditivos_lista_posicion!=null) ((BaseAdapter) lista_botonera_aditivos_lista_posicion.getAdapter()).notifyDataSetChanged();
        if (usesTouchSelector()) updateTouchSelectorControls();
    }
	/**
	 * For example, with 20 additives at 16 per page: on page 0, minus is disabled and plus is
	 * enabled since 16 < 20; on page 1, plus is disabled since 32 < 20 is false.
	 */
	private void updatePaginationButtons() {
		btn_aditivos_menos.setEnabled(actualPage > 0);
		btn_aditivos_mas.setEnabled(mi_familia_Aditivos != null
				&& (actualPage + 1) * cellsPerPage < mi_familia_Aditivos.listAdditives.size());
	}
	/**
	 * Hides exit, previous and next. Shows the pager row when the resource flag asks for it or the
	 * category has more additives than one page. Relabels and restyles the page buttons, then runs
	 * the category listener.
	 */
	private void updateTouchSelectorControls() {
		updatePaginationButtons();
		buttonGridAditiveExit.setVisibility(View.GONE);
		btn_aditivos_anterior.setVisibility(View.GONE);
		btn_aditivos_siguiente.setVisibility(View.GONE);
		boolean hasPager = mi_familia_Aditivos != null && mi_familia_Aditivos.listAdditives.size() > cellsPerPage;
		linearLayoutBotoneraTitleButtons.setVisibility(context.getResources()
				.getBoolean(R.bool.touch_selector_keep_pager_visible) || hasPager ? View.VISIBLE : View.GONE);
		btn_aditivos_menos.setText(R.string.botoneras_boton_grupo_anterior);
		btn_aditivos_mas.setText(R.string.botoneras_boton_grupo_siguiente);
		TouchAdditivesAppearance.action(btn_aditivos_menos, false);
		TouchAdditivesAppearance.action(btn_aditivos_mas, false);
		if (buttonOk != null) TouchAdditivesAppearance.action(buttonOk, true);
		if (btn_doble_De != null) TouchAdditivesAppearance.action(btn_doble_De, Tpv.opt_btn_doble_de);
		if (buttonWithWithoutLinearLayout != null) TouchAdditivesAppearance.syncSegments(buttonWithWithoutLinearLayout);
		if (touchCategoryChanged != null) touchCategoryChanged.run();
	}
	/**
	 * The label follows the button's visibility, except in the classic-modal theme, where it is
	 * always hidden. Theming is applied before the null check, so a TextView button is styled even
	 * when it has no label.
	 */
	private void syncOptionalActionLabel(View button, TextView label) {
		if (button instanceof TextView && ClassicModalTheme.enabled(context)) {
			ClassicModalTheme.button((TextView) button);
		}
		if (button == null || label == null) return;
		label.setVisibility(ClassicModalTheme.enabled(context) ? View.GONE : button.getVisibility());
	}
	/**
	 * Unified style applies when an OK button exists and it either has no separate label or the
	 * classic-modal theme is on.
	 */
	private boolean usesUnifiedExternalActionStyle() {
		return buttonOk != null && (buttonOkLabel == null || ClassicModalTheme.enabled(context));
	}
	
	public void SetListaPosicion(ListView lista_aditivos_lista_posicion) {
		this.lista_botonera_aditivos_lista_posicion=lista_aditivos_lista_posicion;
	}
	/**
	 * Passes the choice to Tpv, then refreshes the external controls so the with/without display
	 * matches.
	 */
	public void Pulsado_con_sin(Boolean con_sin) {
		Tpv.Pulsado_con_sin(con_sin);	
		this.ControlarBotonesExternos(true);
	}		
	
	public void SetBotoneraInvertirVisibilidad(LinearLayout lly_invertir_visibilidad) {
		this.lly_invertir_visibilidad=lly_invertir_visibilidad;
	}
	/**
	 * Resets navigation without reloading anything. The next Montar_Siguiente_Familia opens
	 * category 0 of the item already loaded.
	 */
	public void inicializarBotonera () {
		actualPage=0;
		familia_pagina_actual=-1;
	}



    
//Grid Object Adapter
	public class SpecialAdapterBotoneraAditivos extends SimpleAdapter{

		public SpecialAdapterBotoneraAditivos(Context context,
				List<HashMap<String, String>> items, int resource, String[] from, int[] to) {
		super(context, items, resource, from, to);
        }
        /**
         * Binds the cell through SimpleAdapter, forces its container to the current cell size,
         * sets the font, styles it, and attaches the click listener. A font setting of 0 means
         * autosize from 10 to 50sp in 1sp steps; any other value is a fixed size in sp.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View v = super.getView(position, convertView, parent);
        	
        	LinearLayout llyButtonContainer = (LinearLayout)v.findViewById(R.id.linearLayoutButtonAdditiveContainer);
			if (modernButtonStyle) llyButtonContainer.setPadding(0, 0, 0, 0);
        	ViewGroup.LayoutParams lp = llyButtonContainer.getLayoutParams();

        	// Params are set only when the size differs, so recycled views of the right size do
        	// not request layout again.
        	if (lp.width != cellWidth || lp.height != cellHeight) {
	        	lp.width  = cellWidth;
	        	lp.height = cellHeight;
	        	llyButtonContainer.setLayoutParams(lp);
        	}
        	
            TextView textView_ly_position_hide = null;
            TextView textView_nombre_item = null;
                
    		textView_ly_position_hide = (TextView) v.findViewById(R.id.position);
    		
            textView_nombre_item = (TextView) v.findViewById(R.id.objName);
    		TextView textView_precio_item = (TextView) v.findViewById(R.id.itemPrice);
            if (Integer.valueOf(Globals.buttonsFontSize)==0) {
                textView_nombre_item.setAutoSizeTextTypeUniformWithConfiguration(10,50,1,TypedValue.COMPLEX_UNIT_SP);
            }else {
                textView_nombre_item.setTextSize(TypedValue.COMPLEX_UNIT_SP,Integer.valueOf(Globals.buttonsFontSize));
            }
        	

        	
        	// Absolute additive index from the hidden field, or -1 for a filler cell. It is final
        	// so the click listener can capture it.
        	final int setPosition=Integer.valueOf(textView_ly_position_hide.getText().toString());
        	
        	putAdditiveColorAndData(v,setPosition);
        	
        	// A click on a filler cell only notifies the delegate. A click on a real cell toggles
        	// that additive's selection.
        	v.setOnClickListener (new OnClickListener() {
  	          public void onClick(View v)  {
  	        	  if (show_log) AppLog.d(TAG, "Click en aditivo");
  	        	  TextView elemSeleccionado = (TextView) v.findViewById(R.id.additiveSelected);  
  	        	  TextView id_aditivo = (TextView) v.findViewById(R.id.id_additive); 
  	        	  if (id_aditivo.getText().toString().equals("")) {
  	        		if (show_log) AppLog.d(TAG, "Click en aditivo KO");
  	        	  }else {
  	        		if (show_log) AppLog.d(TAG, "Click en aditivo OK");
	  	        	  // In a single-choice category all others are cleared before selecting, so at
	  	        	  // most one stays selected.
	  	        	  if (!mi_familia_Aditivos.listAdditives.get(setPosition).isSelected()) {
					if (mi_familia_Aditivos.isSeleccion_simple()) {
						mi_familia_Aditivos.unselectAll();
					}
					
					
	  	        		// The new selection stores the current with/without and double-of modes.
	  	        		// Double-of is then turned off, so it applies to one pick only.
	  	        		mi_familia_Aditivos.listAdditives.get(setPosition).setSelected(true);
	  	        		mi_familia_Aditivos.listAdditives.get(setPosition).setWithWithout(Tpv.opt_btn_con_sin);
	  	        		mi_familia_Aditivos.listAdditives.get(setPosition).setIsDoubleOf(Tpv.opt_btn_doble_de);
	  	        		Tpv.Pulsado_con_sin(true);
	  	        		Tpv.opt_btn_doble_de=false;
		  	        	// Writes the digit resource into the hidden selected field, which
		  	        	// putAdditiveColorAndData compares with "0".
		  	        	elemSeleccionado.setText(R.string.ui_digit_1);
	  	        		// A single-choice pick moves straight to the next category. The cell is
	  	        		// repainted and the controls refreshed only when the activity was not
	  	        		// finished.
	  	        		if (mi_familia_Aditivos.isSeleccion_simple()) {
	  	        			if (!Montar_Siguiente_Familia()) {
	  	        				putAdditiveColorAndData(v,0);
	  	        				ControlarBotonesExternos(true);
	  	        			}
	  	        		}else {
		  	        		//Color y cosas
		  	        		putAdditiveColorAndData(v,setPosition);
		  	        		ControlarBotonesExternos(true);
	  	        		}
	  	        	}else {
	  	            	  //Elimino el aditivo
	  	        		mi_familia_Aditivos.listAdditives.get(setPosition).setSelected(false);
		        	  // Deselecting changes only the selected flag and the hidden field; the
		        	  // additive's with/without and double-of values stay as they were.
		        	  elemSeleccionado.setText(R.string.ui_digit_0);
		        	  //Color y cosas
		        	  putAdditiveColorAndData(v,setPosition);
		        	  ControlarBotonesExternos(true);
	  	        	}
	  	        	  			}
         	    

      			// The delegate is notified after every click, including filler cells and picks
      			// that finished the activity.
      			delegateTPV.pulsadoAditivo("");
  	          }
  	        });
			// Attaches the same page buttons to each cell view as the constructor attaches to the
			// grid.
			BotoneraSwipeNavigator.attach(TAG, v, btn_aditivos_menos, btn_aditivos_mas);
        	
        	
        	return v;
        }
		} 
	 /**
	  * Left empty; every button in this class uses its own listener.
	  */
	 @Override
		public void onClick(View v) {
			
		}
	 
}
