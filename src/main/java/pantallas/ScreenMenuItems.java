/*
 * Runs the menu-composition screen of the sale flow, with a grid of menu items above a grid of
 * additives, plus Cancel, OK, "double of" and with/without buttons. onCreate builds both grids,
 * wires the buttons and applies styling, then resizeObjects sizes the modal and each section
 * through chained posted callbacks. When the additives grid finishes resizing,
 * Inicializar_Pantalla runs and either starts a menu in Tpv or closes the screen. The
 * menu-in-progress state in Tpv and the items grid's se_puede_salir flag decide when the screen
 * closes. Salir_del_Menu is the common exit: it clears the grid's menu ids and tells Tpv the menu
 * ended manually.
 */
package pantallas;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;

import controles.BotoneraAditivos;
import controles.BotoneraItems;
import controles.ClassicModalTheme;
import controles.SelectionModalAppearance;
import controles.Tpv;

import functions.DialogFunctions;
import functions.Functions;

import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.Globals;

public class ScreenMenuItems extends Activity {

	String TAG="ScreenMenuItems";
	/**
	 * Set to this in onCreate and used as the owner of the confirmation dialog shown by Cancel.
	 */
	public Activity activity=null;
	Context m_ctx=this;
	BotoneraAditivos botoneraMenuAdditives = null;
	BotoneraItems botoneraMenuItems = null;
	/**
	 * Always null, because it is final and initialised to null; it is passed as the parent
	 * argument to both grids.
	 */
	private final Object padre=null;
	private LinearLayout linearLayoutScreenContainer=null;
	private LinearLayout linearLayoutMenuItemsContainer=null;
	private LinearLayout linearLayoutMenuItemsTitle=null;
	private LinearLayout linearLayoutBotoneraItems=null;
	private LinearLayout linearLayoutBotoneraAdditives=null;
	private LinearLayout linearLayoutMenuItemsActionButtons=null;
	private TextView textTitle=null;
	private Button buttonOk=null;
	private LinearLayout buttonWithWithoutLinearLayout=null;
	private Button buttonWithWithoutButton=null;
	private TextView buttonWithWithoutTextView=null;
	private Button buttonDoubleOf=null;
	private Button buttonCancel=null;
	/**
	 * cellHeight and cellWidth are filled by calculateCellSize from the container size.
	 */
	private int cellHeight=0;
	private int cellWidth=0;
	private boolean modernButtonStyle = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SaleAuxScreens.register(this);
		AppLog.d(TAG,"ONCREATE");
        //Eliminar barra de título
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.screen_menu_items);
		AppLog.d(TAG,"Iniciando->");
		activity=this;
		// Read once per creation; styling, margins and section heights all branch on this value.
		modernButtonStyle=Globals.useModernButtonStyle(this);
		this.linearLayoutScreenContainer=(LinearLayout)findViewById(R.id.linearLayoutMenusScreenContainer);
		this.linearLayoutMenuItemsContainer=(LinearLayout)findViewById(R.id.linearLayoutMenuItemsContainer);
			this.linearLayoutMenuItemsTitle=(LinearLayout)findViewById(R.id.linearLayoutMenuItemsTitle);
			this.linearLayoutBotoneraItems=(LinearLayout)findViewById(R.id.lly_botonera_articulos);
			this.linearLayoutBotoneraAdditives=(LinearLayout)findViewById(R.id.linearLayoutBotoneraAdditives);
			this.linearLayoutMenuItemsActionButtons=(LinearLayout)findViewById(R.id.linearLayoutMenuItemsActionButtons);
				this.textTitle=(TextView)findViewById(R.id.textTitle);
		botoneraMenuItems=new BotoneraItems(Tpv.delegateTPV, this.padre, this, this.linearLayoutBotoneraItems, DatabaseProvider.get(), getResources(), false);
		// The items grid is told not to use the configured root family, so it lists families for
		// the current menu instead.
		botoneraMenuItems.setUseConfiguredRootFamily(false);
		botoneraMenuItems.setModalSelectorStyle(modernButtonStyle);
		botoneraMenuAdditives =new BotoneraAditivos(Tpv.delegateTPV, this.padre, this, this.linearLayoutBotoneraAdditives, true);
		botoneraMenuItems.setCurrentActivity(this);
 		this.buttonOk=(Button)findViewById(R.id.buttonOk);
		this.buttonDoubleOf=(Button)findViewById(R.id.buttonDoubleOf);
		this.buttonWithWithoutLinearLayout=(LinearLayout)findViewById(R.id.buttonWithWithoutLinearLayout);
		this.buttonWithWithoutButton=(Button)findViewById(R.id.buttonWithWithoutButton);
		this.buttonWithWithoutTextView=(TextView)findViewById(R.id.buttonWithWithoutTextView);
		this.buttonCancel=(Button)findViewById(R.id.buttonCancel);
		// Runs before the with/without and double-of buttons are handed to the additives grid,
		// because the classic branch may move these buttons into a new row order.
		applyConfiguredStyle();
		botoneraMenuAdditives.setButtonWithWithout(this.buttonWithWithoutLinearLayout, this.buttonWithWithoutButton, this.buttonWithWithoutTextView);
		botoneraMenuAdditives.SetBotonoDoble_De(this.buttonDoubleOf);
		// The additives grid starts hidden. resizeInternalObjects shows it so it can be sized,
		// then hides it again.
		botoneraMenuAdditives.setVisibility(false);
        AppLog.d(TAG,"Inicializar_Pantalla desde on create");
	    //Botón con/sin: si está activado vuelve al estado normal y si no esta activado pone el modo con/sin
	    this.buttonWithWithoutLinearLayout.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
	    	    	// The false argument is passed straight to Tpv; ControlarBotonesExternos(true)
	    	    	// then refreshes how the external buttons look for the new mode.
	    	    	Tpv.Pulsado_con_sin(false);
	    	    	botoneraMenuAdditives.ControlarBotonesExternos(true);
	      	    }
	        }
	 	);	    	
	    //Botón doble de: si está activado vuelve al estado normal y si no lo pone
	    this.buttonDoubleOf.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
    	    		Tpv.Pulsado_doble_de(false);
	    	    	botoneraMenuAdditives.ControlarBotonesExternos(true);
	      	    }
	        }
	 	);	    	
	    //Botón cancelar
	    this.buttonCancel.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{	
			    	AppLog.d(TAG,"SALGO"+botoneraMenuItems.getId_menu());
	    	    	// The dialog returns true only when the user picks the "yes" option. In that
	    	    	// case the last menu line is cancelled in Tpv before leaving.
	    	    	boolean salir=DialogFunctions.askQuestion(activity, m_ctx.getString(R.string.delete_menus_title), m_ctx.getString(R.string.delete_all_menus_question), m_ctx.getString(R.string.refund_confirm_annulation_without_refunds_yes), m_ctx.getString( R.string.refund_confirm_annulation_without_refunds_no));
	    	    	if(salir)
	    	    	{
				    	Tpv.anulate_last_menu();
				    	Salir_del_Menu();
	    	    	}
				}
	         }
	 	);	    	
	    //Botón ok
	    this.buttonOk.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{	
					// OK closes the screen only when the additives grid reports that leaving
					// without a further selection is allowed; otherwise the click does nothing.
					if(botoneraMenuAdditives.PuedoSalirSinSeleccionar())
					{
				    	Salir_del_Menu();
				    	finish();
					}
				}
	         }
	 	);	    	
	    //Fin botones ok y cancelar
	    resizeObjects(this::Inicializar_Pantalla);
	}

	/**
	 * Handles three cases. In classic style with no theme and a buttonOkLabel view in the layout,
	 * it leaves the inflated styling untouched. In classic style with no theme and no such label,
	 * it applies legacy drawables and colours by hand. In modern style or with the classic modal
	 * theme, it delegates to SelectionModalAppearance.
	 */
	private void applyConfiguredStyle()
	{
		if((!modernButtonStyle)&&(!ClassicModalTheme.enabled(this))&&(findViewById(R.id.buttonOkLabel)!=null))
		{
			return;
		}
		if(!modernButtonStyle && !ClassicModalTheme.enabled(this))
		{
			// Inside this branch modernButtonStyle is false, so each ternary here picks its
			// second, classic resource.
			if(this.linearLayoutMenuItemsContainer!=null)
			{
				this.linearLayoutMenuItemsContainer.setBackgroundResource(modernButtonStyle?R.drawable.modern_menu_modal_bg:R.drawable.background_top_screen);
			}
			if(this.textTitle!=null)
			{
				this.textTitle.setBackgroundResource(modernButtonStyle?R.drawable.modern_kitchen_header_bg:R.drawable.style_title_show_screen);
				this.textTitle.setTextColor(modernButtonStyle?getResources().getColor(R.color.ui_header_text):getResources().getColor(R.color.titleLabelTextColor));
			}
			if(!Globals.opt_montar_pantalla_horizontal)
			{
				arrangeVerticalActionButtons();
			}
			styleUnifiedActionButton(this.buttonCancel);
			styleUnifiedActionButton(this.buttonDoubleOf);
			styleUnifiedActionButton(this.buttonOk);
			if(this.linearLayoutMenuItemsActionButtons!=null)
			{
				this.linearLayoutMenuItemsActionButtons.setBackgroundColor(getResources().getColor(modernButtonStyle?R.color.autonopos_background:R.color.sellScreenBackgroundColor));
				// With modernButtonStyle false here, the bar gets 2dp vertical and 4dp horizontal
				// padding.
				int vertical=dp(modernButtonStyle?4:2);
				this.linearLayoutMenuItemsActionButtons.setPadding(dp(4), vertical, dp(4), vertical);
			}
			return;
		}
		SelectionModalAppearance.container(this.linearLayoutScreenContainer);
		SelectionModalAppearance.title(this.textTitle);
		SelectionModalAppearance.actions(this.linearLayoutMenuItemsActionButtons, this.buttonCancel, this.buttonDoubleOf, this.buttonOk);
		// The title row's padding is cleared so the themed title fills the fixed header height set
		// in resizeMenuSection.
		this.linearLayoutMenuItemsTitle.setPadding(0, 0, 0, 0);
	}

	/**
	 * Rebuilds the action bar as one row: Cancel, Double of, With/without, OK. Each child gets an
	 * equal weight of 1. If any of the five views is missing, the existing layout is kept.
	 * removeAllViews also drops any other children the bar had.
	 */
	private void arrangeVerticalActionButtons()
	{
		if((this.linearLayoutMenuItemsActionButtons==null)||(this.buttonCancel==null)||(this.buttonDoubleOf==null)||(this.buttonWithWithoutLinearLayout==null)||(this.buttonOk==null))
		{
			return;
		}
		this.linearLayoutMenuItemsActionButtons.removeAllViews();
		this.linearLayoutMenuItemsActionButtons.addView(this.buttonCancel, verticalActionParams());
		this.linearLayoutMenuItemsActionButtons.addView(this.buttonDoubleOf, verticalActionParams());
		this.linearLayoutMenuItemsActionButtons.addView(this.buttonWithWithoutLinearLayout, verticalActionParams());
		this.linearLayoutMenuItemsActionButtons.addView(this.buttonOk, verticalActionParams());
	}

	/**
	 * A width of 0 with weight 1 makes the buttons split the bar's width evenly; each also gets a
	 * 3dp margin on every side.
	 */
	private LinearLayout.LayoutParams verticalActionParams()
	{
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		int margin=dp(3);
		params.setMargins(margin, margin, margin, margin);
		return params;
	}

	/**
	 * Null buttons are skipped. Margins are only changed when the button sits in a LinearLayout,
	 * because the cast needs that params type.
	 */
	private void styleUnifiedActionButton(Button button)
	{
		if(button==null)
		{
			return;
		}
		int textColor=modernButtonStyle?getResources().getColor(R.color.autonopos_primary):getResources().getColor(R.color.ui_legacy_action_text);
		button.setBackgroundResource(modernButtonStyle?R.drawable.modern_tpv_bottom_action_button_bg:R.drawable.classic_bottom_action_button);
		button.setTextColor(textColor);
		button.setAllCaps(false);
		button.setGravity(Gravity.CENTER);
		button.setIncludeFontPadding(false);
		button.setMinHeight(0);
		button.setMinWidth(0);
		button.setStateListAnimator(null);
		if(button.getLayoutParams() instanceof LinearLayout.LayoutParams)
		{
			LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)button.getLayoutParams();
			int horizontal=dp(4);
			int vertical=dp(modernButtonStyle?5:3);
			params.height=LinearLayout.LayoutParams.MATCH_PARENT;
			params.setMargins(horizontal, vertical, horizontal, vertical);
			button.setLayoutParams(params);
		}
		// In modern style, compound drawables take the text colour. In classic style, passing null
		// removes any tint.
		button.setCompoundDrawableTintList(modernButtonStyle?ColorStateList.valueOf(textColor):null);
	}

	/**
	 * Converts dp to pixels with rounding. For example, at density 1.5, dp(3)=4.5, which rounds to
	 * 5; at density 2.0, dp(3)=6.
	 */
	private int dp(int value)
	{
		return Math.round(value*getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDestroy()
	{
		SaleAuxScreens.unregister(this);
		super.onDestroy();
        AppLog.d(TAG,"onDestroy OK");
        // When the additives grid allows leaving, destruction also runs the exit path, so Tpv is
        // told the menu ended even if the screen was closed without OK or Cancel.
        if(this.botoneraMenuAdditives.PuedoSalirSinSeleccionar())
		{
	        Salir_del_Menu();
		}
	}
	@Override
    protected void onResume()
	{
		super.onResume();
        AppLog.d(TAG,"RESUME se puede salir"+this.botoneraMenuItems.isSe_puede_salir());
        // The items grid sets this flag when the menu is complete. Checking it here lets the
        // screen close on returning from another screen.
        if(this.botoneraMenuItems.isSe_puede_salir())
		{
			finish();
		}
	}
	/**
	 * Legacy margins are applied only in classic style. setModalSize then sizes the container to
	 * the FULL modal type and calls resizeInternalObjects once that is done.
	 */
	public void resizeObjects(Runnable afterResize)
	{
		if(!modernButtonStyle) Functions.setMarginsToContainer(this.linearLayoutScreenContainer);
		Functions.setModalSize(TAG,Functions.ModalSizeType.FULL,this.linearLayoutScreenContainer,()->
		{
			resizeInternalObjects(afterResize);
		});
	}
	//Calcula el tamaño de celda a partir del contenedor de la pantalla
	private void calculateCellSize()
	{
        // Example: in horizontal mode with a width of 1000, side margins of 20+20, a height of 800
        // and top plus bottom margins of 40, cellWidth=(1000-40)/20=48 and
        // cellHeight=(800-40)/10=76. Despite its name, verticalMarginsSpace holds the height left
        // after the margins.
        int columns=Globals.opt_montar_pantalla_horizontal?20:10;
        int totalWidth=linearLayoutScreenContainer.getWidth();
        int totalHeight=linearLayoutScreenContainer.getHeight();
        ViewGroup.MarginLayoutParams params=(ViewGroup.MarginLayoutParams)linearLayoutScreenContainer.getLayoutParams();
        int horizontalMarginsSpace=params!=null?params.leftMargin+params.rightMargin:0;
        int verticalMarginsSpace=totalHeight-(params!=null?params.topMargin+params.bottomMargin:0);
        this.cellWidth=(totalWidth-horizontalMarginsSpace)/columns;
        this.cellHeight=verticalMarginsSpace/10;
        AppLog.d(TAG,"Cell size: "+this.cellWidth+" x "+this.cellHeight);
	}

	private void resizeInternalObjects(Runnable afterResize)
	{
		// Calculate cell dimensions based on the modal container size
		calculateCellSize();
		AppLog.d(TAG,"->botoneras filas columnas Cell size: "+this.cellWidth+" x "+this.cellHeight);
		// Configure rows/cols and relationships BEFORE calling resizeObjects
		//	en menú
		botoneraMenuItems.setRowsCols(Globals.botoneraItemsRows, Globals.botoneraItemsCols);
		botoneraMenuItems.setMi_botonera_Aditivos(botoneraMenuAdditives);
		// Visibility, title and the exit flag are set before any grid resize, so the family list
		// built after resizing uses them.
		botoneraMenuItems.setVisibilityInternal(true);
		botoneraMenuItems.setTitulo_grupo_menu(this.textTitle);
		botoneraMenuItems.setSe_puede_salir(false);
		//	en aditivos
		botoneraMenuAdditives.setRowsCols(Globals.botoneraAdditivesRows, Globals.botoneraAdditivesCols);
		// Links the items layout to the additives grid, which switches which of the two layouts is
		// shown.
		botoneraMenuAdditives.SetBotoneraInvertirVisibilidad(this.linearLayoutBotoneraItems);
		botoneraMenuAdditives.setVisibility(true);
		AppLog.d(TAG,"->botoneras REDIM Cell size: "+this.cellWidth+" x "+this.cellHeight);
		// Runs the caller's callback (Inicializar_Pantalla) after the additives grid is sized.
		// With the classic modal theme, it then re-posts applyConfiguredStyle so the theme is laid
		// over the new section sizes.
		Runnable finishResize=()->
		{
			if(afterResize!=null) afterResize.run();
			if(ClassicModalTheme.enabled(this))
			{
				this.linearLayoutScreenContainer.post(this::applyConfiguredStyle);
			}
		};
		// Both branches request the same section sizes; they differ only in their log messages.
		if(Globals.opt_montar_pantalla_horizontal)
		{
			AppLog.d(TAG,"->botoneras REDIM HORIZONTAL: ");
			AppLog.d(TAG,"->botoneras REDIM VERTICAL: ");
			resizeMenuSection(this.linearLayoutMenuItemsTitle, 1, null);
			resizeMenuSection(this.linearLayoutMenuItemsActionButtons, 1, null);
			// Once the section has its height, the items grid resizes and then builds the family
			// list at level 0 for the menu currently in progress in Tpv.
			resizeMenuSection(this.linearLayoutBotoneraItems, 8, ()->
				this.botoneraMenuItems.resizeObjects(
					()->this.botoneraMenuItems.Montar_Lista_familias_Menu(0, Tpv.getMenu_en_Curso_id_menu())
				));
			resizeMenuSection(this.linearLayoutBotoneraAdditives, 8, ()->
				this.botoneraMenuAdditives.resizeObjects(()->
				{
					this.botoneraMenuAdditives.setVisibility(false);
					finishResize.run();
				}));
		}
		else
		{
			AppLog.d(TAG,"->botoneras REDIM VERTICAL: ");
			AppLog.d(TAG,"-> REDIM linearLayoutMenuItemsTitle->Cell size: "+this.cellWidth+" x "+this.cellHeight);
			resizeMenuSection(this.linearLayoutMenuItemsTitle, 1, null);
			resizeMenuSection(this.linearLayoutMenuItemsActionButtons, 1, null);
			resizeMenuSection(this.linearLayoutBotoneraItems, 8, ()->
				this.botoneraMenuItems.resizeObjects(
					()->this.botoneraMenuItems.Montar_Lista_familias_Menu(0, Tpv.getMenu_en_Curso_id_menu())
				));
			resizeMenuSection(this.linearLayoutBotoneraAdditives, 8, ()->
				this.botoneraMenuAdditives.resizeObjects(()->
				{
					this.botoneraMenuAdditives.setVisibility(false);
					finishResize.run();
				}));
		}
	}

	/**
	 * Gives one section a fixed size inside the menu container. It reposts itself until the
	 * container has a measured width and height, then subtracts padding, keeping at least 1px.
	 */
	private void resizeMenuSection(LinearLayout view,int areaWeight,Runnable afterResize)
	{
		if((this.linearLayoutMenuItemsContainer==null)||(view==null))
		{
			return;
		}
		int contentWidth=this.linearLayoutMenuItemsContainer.getWidth();
		int contentHeight=this.linearLayoutMenuItemsContainer.getHeight();
		if((contentWidth<=0)||(contentHeight<=0))
		{
			this.linearLayoutMenuItemsContainer.post(()->resizeMenuSection(view, areaWeight, afterResize));
			return;
		}
		contentWidth=Math.max(1, contentWidth - this.linearLayoutMenuItemsContainer.getPaddingLeft() - this.linearLayoutMenuItemsContainer.getPaddingRight());
		contentHeight=Math.max(1, contentHeight - this.linearLayoutMenuItemsContainer.getPaddingTop() - this.linearLayoutMenuItemsContainer.getPaddingBottom());
		LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)view.getLayoutParams();
		params.width=contentWidth;
		// With a modern or themed style, fixed dimensions are used. For example, with a content
		// height of 1000, a header of 60, a footer of 80 and a gap of 10, each grid gets
		// 1000-60-80-20=840, and every section except the title gets a 10px top margin.
		if(modernButtonStyle || ClassicModalTheme.enabled(this))
		{
			int titleHeight=getResources().getDimensionPixelSize(R.dimen.ui_modal_header_height);
			int footerHeight=getResources().getDimensionPixelSize(R.dimen.ui_modal_action_height);
			int sectionGap=getResources().getDimensionPixelSize(R.dimen.ui_modal_section_gap);
			if(view==this.linearLayoutMenuItemsTitle)
			{
				params.height=titleHeight;
			}
			else if(view==this.linearLayoutMenuItemsActionButtons)
			{
				params.height=footerHeight;
			}
			else
			{
				params.height=Math.max(1,contentHeight-titleHeight-footerHeight-(sectionGap*2));
			}
			params.topMargin=view==this.linearLayoutMenuItemsTitle?0:sectionGap;
		}
		else
		{
			// In classic style, the height is split into tenths. For a content height of 1000, the
			// title and actions get 100 each and each grid gets 800.
			int areaHeight=contentHeight/10;
			params.height=Math.max(1,areaHeight*areaWeight);
		}
		// A weight of 0 stops the LinearLayout from stretching the section, so the computed height
		// holds.
		params.weight=0;
		view.setLayoutParams(params);
		// The callback is posted so the grid resizes after this layout change has been applied.
		view.post(()->
		{
			if(afterResize!=null) afterResize.run();
		});
	}
 //Realiza las acciones necesarias para inicializar la pantalla
    private void Inicializar_Pantalla()
    {
        AppLog.d(TAG,"Inicializar_Pantalla:Inicializar pantalla Menu en curso?"+Tpv.isMenu_en_Curso());
    	// If a menu is already in progress and the items grid is flagged to exit, the screen
    	// leaves at once. If a menu is in progress but not flagged, nothing changes, and the grid
    	// keeps what its resize callback built. If no menu is in progress, a new one is started.
    	if(Tpv.isMenu_en_Curso())
    	{
    		if(this.botoneraMenuItems.isSe_puede_salir())
    		{
		        AppLog.d(TAG,"Inicializar_Pantalla:SALGO"+this.botoneraMenuItems.getId_menu());
		        AppLog.d(TAG,"Inicializar_Pantalla:Finish inicializar pantalla");
		        Salir_del_Menu();
		        finish();
            	return;
    		}
    		else
    		{
		        AppLog.d(TAG,"Inicializar_Pantalla:Inicio id menu");
    		}
    	}	
        else
        {
	        AppLog.d(TAG,"Inicializar_Pantalla:llamada a inicio menu: titulo="+ this.textTitle.getText());
    		// Tpv is told the menu has started before the family list is built, so that
    		// getMenu_en_Curso_id_menu returns the new menu's id.
    		Tpv.Funcion_Menu_Iniciado();
	        this.botoneraMenuItems.setTitulo_grupo_menu(this.textTitle);
	        this.botoneraMenuItems.setSe_puede_salir(false);
	        this.botoneraMenuItems.Montar_Lista_familias_Menu(0, Tpv.getMenu_en_Curso_id_menu());
        }
    }
	/**
	 * Shared exit path for OK, Cancel, destruction and initialisation. It clears the exit flag and
	 * resets the menu and group ids to 0 before notifying Tpv and finishing.
	 */
	private void Salir_del_Menu()
	{
		this.botoneraMenuItems.setSe_puede_salir(false);
		this.botoneraMenuItems.setId_menu(0);
		this.botoneraMenuItems.setId_menu_id_grupo(0);
		AppLog.d(TAG,"Finish inicializar pantalla");
		Tpv.Funcion_Menu_Finalizado_Manualmente();
		this.finish();
	}
	public Activity getActivity() {
		return activity;
	}
	public void setActivity(Activity activity)
	{
		this.activity=activity;
	}
}
