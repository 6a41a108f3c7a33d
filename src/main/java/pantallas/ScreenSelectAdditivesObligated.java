/*
 * An Android activity that makes the operator pick additives for the sale item held in
 * Tpv.selectedSellItem before going on. onCreate chooses a horizontal or vertical layout and
 * builds a BotoneraAditivos grid bound to this screen's OK, with/without, double-of and
 * family-list views. It then styles the screen in touch, modern/classic modal or unified/legacy
 * mode, fills the family list and sizes the modal. Only after layout is the grid resized, and only
 * then is it loaded with the item's additives. OK closes the screen only when the grid allows
 * leaving, while cancel and back also clear the pending item unless a menu is in progress.
 */
package pantallas;

import Pridario.SellItem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.app.R;

import controles.BotoneraAditivos;
import controles.ClassicModalTheme;
import controles.ModalButtonAppearance;
import controles.SelectionModalAppearance;
import controles.TouchAdditivesAppearance;
import controles.TouchModalTheme;
import controles.Tpv;

import functions.Functions;
import functions.colorFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pos.bralato.AppLocaleManager;
import pos.bralato.AppLog;
import pos.bralato.Globals;
import pos.bralato.Prefs;
import pos.bralato.virtuapos.DBTpv;

public class ScreenSelectAdditivesObligated extends Activity{

	/**
	 * Opened in onCreate and closed in onDestroy; it stays null when onCreate bails out early for
	 * lack of an item.
	 */
	public DBTpv clsdbtpv;
	private String TAG="ScreenSelectAdditivesObligated";
	/**
	 * Rebuilt by Montar_Lista_Posiciones over the shared Tpv.map_lista_posiciones list.
	 */
	private SpecialAdapterSelectionGroupPosition adapter=null;;

	private BotoneraAditivos botoneraAditives=null;
	private Object padre=null;
	private ListView  lista_botonera_aditivos_lista_posicion=null;
	private LinearLayout linearLayoutScreenContainer = null;
	private LinearLayout linearLayoutBotoneraAdditives = null;
	private LinearLayout linearLayoutAdditivesList = null;
	private LinearLayout linearLayoutAdditivesButtons = null;
	private TextView additivesScreenTitle = null;
	private LinearLayout linearLayoutButtonWithWithout=null;
	private Button buttonWithWithoutButton=null;
	private TextView buttonWithWithoutTextView=null;
	private Button  buttonCancel=null;
	private Button buttonOk=null;
	private Button buttonDoubleOf=null;
	/**
	 * Captured once from Tpv.selectedSellItem at creation; deferred layout callbacks re-check it
	 * before loading additives.
	 */
	private SellItem sellItem = null;
	/**
	 * Set in onDestroy so that work posted to views before teardown, and the test helpers, can see
	 * the screen is gone and do nothing.
	 */
	private boolean destroyed=false;
	/**
	 * Read once in onCreate; every styling and sizing branch below depends on it, so it must be
	 * set before applyConfiguredStyle runs.
	 */
	private boolean modernButtonStyle=false;

	/**
	 * The live instance for the static test helpers, set at the end of onCreate; volatile so a
	 * test thread reads the latest value.
	 */
	private static volatile ScreenSelectAdditivesObligated activeForTest = null;

	@Override
	protected void onDestroy() {
		destroyed=true;
		// Cleared only if it still points here, so a newer screen that registered before this one
		// was destroyed keeps its reference.
		if (activeForTest==this) activeForTest=null;
		SaleAuxScreens.unregister(this);
		super.onDestroy();
		try {  AppLog.d(  TAG ,"onDestroy");
		// Closing happens inside the try so a failure is logged instead of escaping after
		// super.onDestroy has already run.
		if(clsdbtpv!=null) clsdbtpv.close();
		} catch (Exception e) {     e.printStackTrace();    AppLog.d(   TAG,"onDestroy ERROR"); }

	}

	@Override
	public void onBackPressed(){
		// Back behaves exactly like the cancel button, including clearing the pending item outside
		// a menu.
		AppLog.d(TAG,"onBackPressed Called");
		cancelar_operacion_y_salir();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sellItem = Tpv.selectedSellItem;
		// Without an item there is nothing to choose for, so the screen closes before registering
		// or opening the database; onDestroy still runs and its null check covers the unopened
		// database.
		if (sellItem == null) {
			AppLog.w(TAG, "Selector obligatorio descartado: no hay articulo seleccionado");
			finish();
			return;
		}
		SaleAuxScreens.register(this);
		AppLog.d(TAG,"Iniciando");
		clsdbtpv=new DBTpv(this);
		clsdbtpv.getDataBase();
		// Android requires window features to be requested before any content view is set, so this
		// must stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		if (Globals.opt_montar_pantalla_horizontal){
			AppLocaleManager.setContentView(this, R.layout.screen_additives_obligated_horizontal);
		}else {
			AppLocaleManager.setContentView(this, R.layout.screen_additives_obligated_vertical);

		}
		modernButtonStyle=Globals.useModernButtonStyle(this);
		/*************
		 * Cojo los objetos
		 *************/
		linearLayoutScreenContainer = findViewById(R.id.linearLayoutScreenContainer);
		linearLayoutBotoneraAdditives = findViewById(R.id.linearLayoutBotoneraAdditives);
		linearLayoutAdditivesList = findViewById(R.id.linearLayoutAdditivesList);
		linearLayoutAdditivesButtons = findViewById(R.id.linearLayoutAdditivesButtons);
		additivesScreenTitle = findViewById(R.id.additivesScreenTitle);
		lista_botonera_aditivos_lista_posicion=(ListView) findViewById(R.id.lista_botonera_aditivos_lista_posicion);

		/************
		 * Botonera
		 */
		botoneraAditives=new BotoneraAditivos(Tpv.delegateTPV ,padre, this, linearLayoutBotoneraAdditives,true);
		botoneraAditives.setExternalTitle(additivesScreenTitle);
		// Global row and column counts are the default; in touch mode they are replaced by
		// preference values with resource fallbacks.
		int rows = Globals.botoneraAdditivesObligedRows;
		int cols =Globals.botoneraAdditivesObligedCols;

		if(TouchAdditivesAppearance.enabled(this)){
			rows = configuredGridDimension("botoneraAdditivesObligedRows",
					R.integer.touch_selector_rows);
			cols = configuredGridDimension("botoneraAdditivesObligedCols",
					R.integer.touch_selector_columns);
		}

		AppLog.d(TAG,"->Colocando lista aditivos F/C="+rows+"x"+cols);
		botoneraAditives.setRowsCols(rows,cols);

		//Boton de OK
		buttonOk=(Button)findViewById(R.id.buttonOk);
		//Boton de Double/De
		buttonDoubleOf=(Button)findViewById(R.id.buttonDoubleOf);
		//boton con/sin
		linearLayoutButtonWithWithout=(LinearLayout)findViewById(R.id.buttonWithWithoutLinearLayout);
		buttonWithWithoutButton=(Button)findViewById(R.id.buttonWithWithoutButton);
		buttonWithWithoutTextView=(TextView)findViewById(R.id.buttonWithWithoutTextView);
		//Boton Cancel
		buttonCancel=(Button)findViewById(R.id.buttonCancel);

		// The free button is hidden in vertical layouts only; a layout without it is tolerated.
		View btn_libre = findViewById(R.id.btn_libre);
		if (!Globals.opt_montar_pantalla_horizontal && btn_libre != null) {
			btn_libre.setVisibility(View.GONE);
		}

		
		
		//los mapeo
		
		// Este boton me indica si se puede salir
		//sin haber seleccionado nada
		botoneraAditives.SetBotonoPuedoSalir(buttonOk);


		// Mapeo los botones special
		botoneraAditives.setButtonWithWithout(linearLayoutButtonWithWithout, buttonWithWithoutButton, buttonWithWithoutTextView);
		// The grid keeps references to these external buttons so ControlarBotonesExternos can
		// refresh their state after each action.
		botoneraAditives.SetBotonoDoble_De(buttonDoubleOf);

		botoneraAditives.SetListaPosicion(lista_botonera_aditivos_lista_posicion);

		// Styling needs the buttons found above; in touch mode it also hides the list and adds
		// category buttons beside it.
		applyConfiguredStyle();

		/*******************
		 * Montar la lista de Posic
		 */
		Montar_Lista_Posiciones();

		//Se lo indico al boton ok
		Boolean puedosalir=botoneraAditives.PuedoSalirSinSeleccionar();
		// Unified action buttons are used when the layout has no separate OK label; a disabled OK
		// is dimmed to 45% alpha unless modern style is on, while legacy layouts swap between a
		// normal and a low background.
		if (usesUnifiedActionButtons()){
			buttonOk.setEnabled(puedosalir);
			buttonOk.setAlpha(modernButtonStyle || puedosalir ? 1f : .45f);
			if(modernButtonStyle){
				ModalButtonAppearance.apply(buttonOk, R.drawable.classic_action_confirm_icon);
			}
		} else if (puedosalir) buttonOk.setBackgroundResource(R.drawable.boton_ok);
		else buttonOk.setBackgroundResource(R.drawable.boton_ok_lo);
		
		//****************
		// Eventos sobre los botones
		//****************
		//si han pulsado el boton de con o sin
		View.OnClickListener withWithoutButtonAction=new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The same listener is attached to the container and to the inner button, so a tap
				// on either toggles with/without and then refreshes the external buttons.
				Tpv.Pulsado_con_sin(false);
				botoneraAditives.ControlarBotonesExternos(true);
			}
		};
		linearLayoutButtonWithWithout.setOnClickListener(withWithoutButtonAction);
		buttonWithWithoutButton.setOnClickListener(withWithoutButtonAction);
		buttonDoubleOf.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Toggles double-of, then refreshes the external buttons the same way as
				// with/without.
				Tpv.Pulsado_doble_de(false);
				botoneraAditives.ControlarBotonesExternos(true);
			}
		});

		//Si han pulsado el boton de cancelar 
		buttonCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) { cancelar_operacion_y_salir(); }
		});

		//Si han pulsado el boton de ok 
		buttonOk.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The check is repeated at click time because selections made after onCreate
				// change whether leaving is allowed; otherwise the click does nothing.
				if  (botoneraAditives.PuedoSalirSinSeleccionar())
					finish();			
			}
		});
		//Control de los botones de con/sin 2 de 
		botoneraAditives.ControlarBotonesExternos(true);
		// Published only once all listeners are wired, so test helpers never see a half-built
		// screen.
		activeForTest=this;
		resizeObjects();
	}
	protected void cancelar_operacion_y_salir (){
		AppLog.d(TAG,"cancelar_operacion_y_salir:");
		// Outside a menu, pulsado_borrar discards the pending item along with its with/without and
		// double-of state; inside a menu the screen just closes and leaves that state alone.
		if (!Tpv.isMenu_en_Curso()){
			AppLog.d(TAG,"cancelar_operacion_y_salir:Borro y salgo Articulo mormal");
			//Es un articulo cualquiera asi que invoco borrar para 
			//Borrar la pila y con_sin 2 de
			Tpv.pulsado_borrar();

			//Ademas desmarco las botoneras externas
			botoneraAditives.ControlarBotonesExternos(true);
			finish();
		}else {
			//Estoy en menu, solo salgo
			AppLog.d(TAG,"cancelar_operacion_y_salir:Estoy en menu, solo salgo");
			finish();
		}
	}
	/**
	 * Sizes the outer container, then calls resizeInternalObjects once the container has a real
	 * size. In touch mode it posts to the root view so the root's width and height are measured
	 * before percentages are applied; otherwise Functions.setModalSize with FULL does the sizing
	 * and calls back.
	 */
	public void resizeObjects(){

		if(TouchAdditivesAppearance.enabled(this)){
			final android.view.View rootView = findViewById(android.R.id.content);
			rootView.post(()->{
				android.view.ViewGroup.LayoutParams containerParameters =
						linearLayoutScreenContainer.getLayoutParams();
				// Multiplication happens before integer division, e.g. a 1280 px root at 80% gives
				// 1280*80/100 = 1024 px.
				containerParameters.width = rootView.getWidth()
						* TouchModalTheme.gridModalWidthPercent(
								this,Globals.opt_montar_pantalla_horizontal)/100;
				containerParameters.height = rootView.getHeight()
						* TouchModalTheme.gridModalHeightPercent(
								this,Globals.opt_montar_pantalla_horizontal)/100;
				linearLayoutScreenContainer.setLayoutParams(containerParameters);
				// Posted again so the inner sections are measured against the container's new
				// size, not the old one.
				linearLayoutScreenContainer.post(this::resizeInternalObjects);
			});
			return;
		}

		Functions.setModalSize(TAG, Functions.ModalSizeType.FULL,
				linearLayoutScreenContainer, () -> resizeInternalObjects());

	}

	private void resizeInternalObjects(){
		if(TouchAdditivesAppearance.enabled(this)){
			// Touch mode gives the grid all remaining height through height 0 with weight 1.
			setVerticalSection(linearLayoutBotoneraAdditives,0,1f);
		} else if (modernButtonStyle){
			if (Globals.opt_montar_pantalla_horizontal){
				// Modern horizontal lets the grid match its parent with no weight while the list
				// takes the weighted space; modern vertical reverses this with a fixed-height list
				// strip.
				setVerticalSection(linearLayoutBotoneraAdditives,-1,0f);
				setVerticalSection(linearLayoutAdditivesList,0,1f);
			}else{
				setVerticalSection(linearLayoutBotoneraAdditives,0,1f);
				setVerticalSection(linearLayoutAdditivesList,
						getResources().getDimensionPixelSize(R.dimen.ui_modal_subtitle_height),0f);
			}
			setVerticalSection(linearLayoutAdditivesButtons,
					getResources().getDimensionPixelSize(R.dimen.ui_modal_action_height),0f);
			((LinearLayout.LayoutParams)linearLayoutAdditivesList.getLayoutParams()).topMargin =
					getResources().getDimensionPixelSize(R.dimen.ui_modal_section_gap);
			((LinearLayout.LayoutParams)linearLayoutAdditivesButtons.getLayoutParams()).topMargin =
					getResources().getDimensionPixelSize(R.dimen.ui_modal_section_gap);
		} else if(Globals.opt_montar_pantalla_horizontal){
			AppLog.d(TAG,"Redimensiando:"+Globals.opt_montar_pantalla_horizontal+" HORIZONTAL");
			// Legacy horizontal splits the container by weight only when the layout has no title
			// view: 9 of 10 parts to the list and 1 to the buttons.
			if (additivesScreenTitle == null){
				//Localizo los objetos
				// y los redimenciono
				Functions.resizeInternalLinearLayoutByWeight(TAG,
						linearLayoutScreenContainer, linearLayoutAdditivesList, 10,9, null);
				Functions.resizeInternalLinearLayoutByWeight(TAG,
						linearLayoutScreenContainer, linearLayoutAdditivesButtons, 10,1, null);
			}
		}else{
			AppLog.d(TAG,"Redimensiando:"+Globals.opt_montar_pantalla_horizontal+" VERITICAL");
			// Legacy vertical gives the list a fixed 72 dp strip, the buttons 64 dp, and the grid
			// the rest.
			setVerticalSection(linearLayoutBotoneraAdditives,0,1f);
			setVerticalSection(linearLayoutAdditivesList,dp(72),0f);
			setVerticalSection(linearLayoutAdditivesButtons,dp(64),0f);
		}

		// Each stage re-checks destroyed and isFinishing because it runs later on the UI thread;
		// the additives are loaded only inside the grid's resize callback, after its cells have
		// their final size.
		Runnable resizeChildren = () -> {
			if(destroyed || isFinishing() || botoneraAditives==null) return;
			botoneraAditives.resizeObjects(() -> {
				if(destroyed || isFinishing() || sellItem==null) return;
				
				// Por ultimo la cargo
				botoneraAditives.Cargar_Lista_aditivos(sellItem);
				
			});
		};
		// A horizontal layout with a title only needs one post; every other case waits for the
		// container's layout to finish.
		if (Globals.opt_montar_pantalla_horizontal && additivesScreenTitle != null){
			linearLayoutScreenContainer.post(resizeChildren);
		}else{
			Functions.waitForLayout(TAG, linearLayoutScreenContainer, resizeChildren);
		}
	}
	/**
	 * Draws a rounded rectangle in the family's corrected color: a selected family gets a 3 dp
	 * white outline, any other a 1 dp outline in a darker shade, and the text color is chosen by
	 * the background's brightness.
	 */
	private void applyConfiguredFamilyColor(TextView categoryView, int configuredColor,
			boolean selected){
		int backgroundColor = colorFunctions.Corregir_color(configuredColor, false);
		android.graphics.drawable.GradientDrawable backgroundDrawable =
				new android.graphics.drawable.GradientDrawable();
		backgroundDrawable.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
		backgroundDrawable.setColor(backgroundColor);
		int cornerRadiusResource = R.dimen.ui_radius_5dp;
		if(modernButtonStyle){
			cornerRadiusResource = R.dimen.ui_radius_12dp;
		}
		backgroundDrawable.setCornerRadius(getResources().getDimension(cornerRadiusResource));
		int strokeColor = selected ? Color.WHITE : darkenColor(backgroundColor);
		int strokeWidth = selected ? dp(3) : dp(1);
		backgroundDrawable.setStroke(strokeWidth,strokeColor);
		categoryView.setBackground(backgroundDrawable);
		categoryView.setTextColor(contrastingTextColor(backgroundColor));
	}
	private int darkenColor(int color){
		// Each channel is scaled to 65% and rounded, e.g. 200 becomes 130; the result is always
		// fully opaque.
		int red = Math.round(Color.red(color)*.65f);
		int green = Math.round(Color.green(color)*.65f);
		int blue = Math.round(Color.blue(color)*.65f);
		return Color.rgb(red,green,blue);
	}
	private int contrastingTextColor(int color){
		// Weighted brightness from 0 to 1, e.g. yellow (255,255,0) gives about 0.886 and gets
		// black text, while blue (0,0,255) gives 0.114 and gets white text.
		double luminance = (Color.red(color)*.299d
				+ Color.green(color)*.587d
				+ Color.blue(color)*.114d) / 255d;
		return luminance > .58d ? Color.BLACK : Color.WHITE;
	}
	private boolean usesUnifiedActionButtons (){
		// Layouts that carry a separate OK label keep their legacy button styling; the rest are
		// restyled here.
		return findViewById(R.id.buttonOkLabel) == null;
	}
	/**
	 * Replaces the hidden ListView with a scrolling column of one button per family, added to the
	 * same parent with weight 1. A tap asks the grid to switch category, and the grid's change
	 * callback restyles every button. This relies on child order matching family order, because
	 * only these buttons are added to the column.
	 */
	private void mountTouchCategories(){
		ViewGroup oldList = (ViewGroup) lista_botonera_aditivos_lista_posicion.getParent();
		lista_botonera_aditivos_lista_posicion.setVisibility(View.GONE);
		ScrollView scrollView = new ScrollView(this);
		scrollView.setFillViewport(false);
		LinearLayout categoriesContainer = new LinearLayout(this);
		categoriesContainer.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(categoriesContainer,new ScrollView.LayoutParams(
				ScrollView.LayoutParams.MATCH_PARENT,ScrollView.LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams scrollParameters = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,0,1f);
		oldList.addView(scrollView,scrollParameters);

		for(int familyIndex=0; familyIndex<sellItem.familiasDeAditivos.size(); familyIndex++){
			Button categoryButton = new Button(this);
			categoryButton.setText(sellItem.familiasDeAditivos.get(familyIndex).getName());
			categoryButton.setAllCaps(false);
			categoryButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.ui_type_body_14sp));
			categoryButton.setGravity(Gravity.CENTER);
			categoryButton.setPadding(dp(8),dp(8),dp(8),dp(8));
			categoryButton.setStateListAnimator(null);
			LinearLayout.LayoutParams buttonParameters = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					getResources().getDimensionPixelSize(
							R.dimen.touch_selector_category_height));
			// The top margin only spaces buttons apart, so the first button sits flush with the
			// top.
			if(familyIndex>0){
				buttonParameters.topMargin = getResources().getDimensionPixelSize(
						R.dimen.touch_selector_gap);
			}
			categoriesContainer.addView(categoryButton,buttonParameters);
			// An effectively final copy of the loop index, needed by the lambda.
			int selectedFamilyIndex = familyIndex;
			categoryButton.setOnClickListener(view ->
					botoneraAditives.selectTouchCategory(selectedFamilyIndex));
		}
		botoneraAditives.setTouchCategoryChanged(() -> {
			for(int view=0; view<categoriesContainer.getChildCount(); view++){
				Button categoryButton = (Button) categoriesContainer.getChildAt(view);
				// Highlights the button whose index equals the grid's current family page.
				boolean selected = view == botoneraAditives.familia_pagina_actual;
				categoryButton.setSelected(selected);
				categoryButton.setBackground(TouchAdditivesAppearance.card(this,
						selected,false,sellItem.familiasDeAditivos.get(view).getColor()));
				categoryButton.setTextColor(getResources().getColor(selected
						? R.color.autonopos_primary : R.color.autonopos_text));
			}
		});
	}
	/**
	 * Chooses the first matching mode: touch styling, then modern or classic modal styling, then
	 * unified restyling; each of the first two returns so that no later styling overrides it.
	 */
	private void applyConfiguredStyle(){
		if(TouchAdditivesAppearance.enabled(this)){
			TextView touchArticleName = findViewById(R.id.touchSelectorArticle);
			// Shows the item's name when the touch layout has a field for it.
			if(touchArticleName!=null) touchArticleName.setText(sellItem.getNombreNormal());
			mountTouchCategories();
			TouchAdditivesAppearance.action(buttonCancel,false);
			TouchAdditivesAppearance.action(buttonDoubleOf,false);
			TouchAdditivesAppearance.action(buttonOk,true);
			return;
		}
		if (modernButtonStyle || ClassicModalTheme.enabled(this)){
			SelectionModalAppearance.container(linearLayoutScreenContainer);
			SelectionModalAppearance.title(additivesScreenTitle);
			SelectionModalAppearance.actions(linearLayoutAdditivesButtons,
					buttonCancel,buttonDoubleOf,buttonOk);
			return;
		}
		// Legacy layouts with their own OK label keep the look set in XML.
		if (!usesUnifiedActionButtons()) return;
		if (additivesScreenTitle != null){
			additivesScreenTitle.setBackgroundResource(modernButtonStyle
					? R.drawable.modern_kitchen_header_bg : R.drawable.style_title_show_screen);
			additivesScreenTitle.setTextColor(modernButtonStyle
					? getResources().getColor(R.color.ui_header_text)
					: getResources().getColor(R.color.titleLabelTextColor));
		}
		styleUnifiedActionButton(buttonCancel,R.string.textCancel,R.drawable.classic_action_cancel_icon);
		styleUnifiedActionButton(buttonDoubleOf,R.string.tpv_aditivos_doble_de,R.drawable.classic_action_double_icon);
		styleUnifiedActionButton(buttonOk,R.string.tpv_texto_ok,R.drawable.classic_action_confirm_icon);
		linearLayoutAdditivesButtons.setBackgroundColor(getResources().getColor(modernButtonStyle
				? R.color.autonopos_background : R.color.sellScreenBackgroundColor));
	}
	/**
	 * Ignores a null button so layouts without one of the three actions still work; the icon is 26
	 * dp on the left and is tinted to the text color only in modern style.
	 */
	private void styleUnifiedActionButton(Button button,int textResource,int iconResource){
		if (button == null) return;
		int actionTextColor = modernButtonStyle
				? getResources().getColor(R.color.autonopos_primary)
				: getResources().getColor(R.color.ui_legacy_action_text);
		button.setBackgroundResource(modernButtonStyle
				? R.drawable.modern_tpv_bottom_action_button_bg
				: R.drawable.classic_bottom_action_button);
		button.setText(textResource);
		button.setTextColor(actionTextColor);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				button.getResources().getDimension(R.dimen.ui_type_action_15sp));
		button.setAllCaps(false);
		button.setGravity(Gravity.CENTER);
		button.setIncludeFontPadding(false);
		button.setMinHeight(0);
		button.setMinWidth(0);
		button.setPadding(dp(6),0,dp(6),0);
		button.setStateListAnimator(null);
		android.graphics.drawable.Drawable icon = getResources().getDrawable(iconResource);
		int iconSize = dp(26);
		icon.setBounds(0,0,iconSize,iconSize);
		button.setCompoundDrawables(icon,null,null,null);
		button.setCompoundDrawablePadding(dp(6));
		button.setCompoundDrawableTintList(
				modernButtonStyle ? android.content.res.ColorStateList.valueOf(actionTextColor)
						: null);
	}
	/**
	 * Reuses the view's own LinearLayout params when it has them, so margins set elsewhere
	 * survive; width always becomes match parent. Height 0 with weight 1 fills the remaining
	 * space, while a fixed height with weight 0 takes exactly that size.
	 */
	private void setVerticalSection(View view,int height,float weight){
		if (view == null) return;
		ViewGroup.LayoutParams source = view.getLayoutParams();
		LinearLayout.LayoutParams target = source instanceof LinearLayout.LayoutParams
				? (LinearLayout.LayoutParams) source
				: new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,height);
		target.width = LinearLayout.LayoutParams.MATCH_PARENT;
		target.height = height;
		target.weight = weight;
		view.setLayoutParams(target);
	}
	private int dp(int value){
		// Converts dp to pixels and rounds, e.g. 72 dp at density 1.5 gives 108 px.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}
	private int configuredGridDimension(String preferenceKey,int defaultResource){
		// The resource default is raised to at least 1. The preference is stored as a string, and
		// zero or negative values fall back to the default, e.g. "0" gives the default and "4"
		// gives 4; the default is also passed as the parse fallback.
		int defaultValue = Math.max(1,getResources().getInteger(defaultResource));
		String value = Prefs.get(this).getString(preferenceKey,String.valueOf(defaultValue));
		int configuredValue = functions.Functions.mathIntegerFromString(value,defaultValue);
		return configuredValue > 0 ? configuredValue : defaultValue;
	}
	
	
	/***********************************************
	 * Metodos para mostrar la lista de posiciones
	 ***********************************************/
	
	//***************
	// Montar Select
	//***************
	
	private void Montar_Lista_Posiciones(){
		// Builds one map per additive family into the shared Tpv.map_lista_posiciones, replacing
		// any earlier list. id_posicion is always "0", so a row's position is what ties it to its
		// family; only id and name are bound to views.
		AppLog.d(  TAG,"Montar_Lista_Posiciones ");
		Tpv.map_lista_posiciones=new ArrayList<HashMap<String,String>>();

		for (int i=0;i<sellItem.familiasDeAditivos.size();i++){
			String nombre=sellItem.familiasDeAditivos.get(i).getName();
			HashMap<String, String> map = new HashMap<String,String>();
			map.put("id_posicion", "0");
			map.put("nombre",nombre.toString());
			map.put("color",String.valueOf(sellItem.familiasDeAditivos.get(i).getColor() ));
			Tpv.map_lista_posiciones.add(map);
		}

		//Creo un adaptar
		adapter = new SpecialAdapterSelectionGroupPosition(getApplicationContext(), Tpv.map_lista_posiciones, 
				R.layout.detalle_listado_posiciones_aditivos, 
				new String[] {"id_posicion","nombre"}, 
				new int[] {R.id.id_posicion,R.id.objName});

		// A failure to attach the adapter is only printed, which leaves the list empty.
		try{ lista_botonera_aditivos_lista_posicion.setAdapter(adapter);
		}catch (Exception e){e.printStackTrace();}

	}
	/**
	 * Rows are recolored on every getView call, so the highlight follows the grid's current family
	 * whenever the list redraws; families are looked up by row position in
	 * sellItem.familiasDeAditivos.
	 */
	private class SpecialAdapterSelectionGroupPosition extends SimpleAdapter  {
		public SpecialAdapterSelectionGroupPosition(Context context, List<HashMap<String, String>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(final int position, View convertView,  ViewGroup parent) {
			
			View returnView=super.getView(position, convertView, parent);
			//Obtengo el nombre
			TextView objName=(TextView)returnView.findViewById(R.id.objName);
			TextView id_posicion=(TextView)returnView.findViewById(R.id.id_posicion);

			//Si la posicion esta seleccionada lo marco
			AppLog.d(  TAG,"Esta seleccionada lista familia ="+position+"=? "+id_posicion.getText().toString());
			// A row counts as selected when its position equals the grid's current family page.
			boolean isActual=(position==botoneraAditives.familia_pagina_actual);
			// Modern style forces a fixed row height and padding, a single line in vertical
			// layouts and up to three lines in horizontal ones, ending with an ellipsis.
			if(modernButtonStyle){
				int height = getResources().getDimensionPixelSize(
						R.dimen.ui_modal_subtitle_height);
				returnView.setLayoutParams(new android.widget.AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,height));
				View buttonContainer = returnView.findViewById(R.id.linearLayoutButtonContainer);
				ViewGroup.LayoutParams containerParameters = buttonContainer.getLayoutParams();
				containerParameters.height = ViewGroup.LayoutParams.MATCH_PARENT;
				buttonContainer.setLayoutParams(containerParameters);
				int padding = getResources().getDimensionPixelSize(R.dimen.ui_modal_section_gap);
				buttonContainer.setPadding(padding,padding,padding,padding);
				objName.setPadding(padding,padding,padding,padding);
				objName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.ui_type_body_14sp));
				objName.setSingleLine(!Globals.opt_montar_pantalla_horizontal);
				objName.setMaxLines(Globals.opt_montar_pantalla_horizontal ? 3 : 1);
				objName.setEllipsize(android.text.TextUtils.TruncateAt.END);
			}
			int configuredFamilyColor=sellItem.familiasDeAditivos.get(position).getColor();
			// A configured color takes priority over the stock selected and unselected drawables.
			if (hasConfiguredFamilyColor(configuredFamilyColor)){
				applyConfiguredFamilyColor(objName,configuredFamilyColor,isActual);
			}else if (isActual){
				objName.setBackgroundResource(modernButtonStyle
						? R.drawable.modern_kitchen_manual_bg
						: R.drawable.classic_additive_category_selected);
				objName.setTextColor(modernButtonStyle
						? getResources().getColor(R.color.autonopos_primary)
						: getResources().getColor(R.color.ui_legacy_action_text));
			}else{
				objName.setBackgroundResource(modernButtonStyle
						? R.drawable.modern_kitchen_item_bg
						: R.drawable.classic_additive_category);
				objName.setTextColor(modernButtonStyle
						? getResources().getColor(R.color.autonopos_text)
						: getResources().getColor(R.color.ui_legacy_action_text));
			}

			//El click sobre la fila se consume sin hacer nada
			returnView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				}
			});
			return returnView;      
		}
	}
	private boolean hasConfiguredFamilyColor(int configuredColor){
		// Only values from 5 up to, but not including, 16777215 (0xFFFFFF) count as configured
		// colors; anything else uses the stock drawables.
		return configuredColor>=5 && configuredColor < 16777215;
	}

	/**
	 * True while a created screen is neither destroyed nor finishing.
	 */
	public static boolean isVisibleForTest(){
		ScreenSelectAdditivesObligated screen=activeForTest;
		return screen!=null && !screen.destroyed && !screen.isFinishing();
	}
	/**
	 * Ready means the same item instance is shown, compared by reference, and the grid itself
	 * reports it has been loaded.
	 */
	public static boolean isReadyForTest(SellItem item){
		ScreenSelectAdditivesObligated screen=activeForTest;
		return screen!=null && !screen.destroyed && !screen.isFinishing()
				&& screen.sellItem==item && screen.botoneraAditives!=null
				&& screen.botoneraAditives.isReadyForTest(item);
	}
	/**
	 * Delegates the press to the grid only when the screen is ready for this item, and returns
	 * false otherwise.
	 */
	public static boolean pressAdditiveForTest(SellItem item,int articleId,int familyIndex){
		ScreenSelectAdditivesObligated screen=activeForTest;
		return isReadyForTest(item) && screen.botoneraAditives.pressAdditiveForTest(
				item,articleId,familyIndex);
	}
	public static int activeItemIdForTest(){
		ScreenSelectAdditivesObligated screen=activeForTest;
		// Returns 0 when there is no live screen or it has no item.
		return screen!=null && screen.sellItem!=null ? screen.sellItem.getid_articulo() : 0;
	}


}
