/*
 * Android screen for finding an article by name: it lists the matching rows from the familias
 * table with a computed price, and a tap on a row passes that article's id to
 * Tpv.Nuevo_Articulo_Pulsado and closes the screen. onCreate looks up the views, wires the back,
 * clear and text-change handlers, styles the screen, fills the list and then sizes the container.
 * Each rebuild through Montar_Lista_Articulos_Encontrados replaces arr_maps_datos_articulos and
 * sets a new SpecialAdapterItemList. The adapter reads price and id by row position from that same
 * field, so the field and the adapter must always be replaced together. The screen registers with
 * SaleAuxScreens in onCreate and unregisters in onDestroy.
 */
package pantallas;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.app.R;

import controles.BotoneraItems;
import controles.ClassicModalTheme;
import controles.ModalButtonAppearance;
import controles.TouchAdditivesAppearance;
import controles.TouchSaleAppearance;
import controles.Tpv;

import functions.Functions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pos.bralato.AppLocaleManager;
import pos.bralato.AppLog;
import pos.bralato.Globals;
import pos.bralato.images.ArticleImages;
import pos.bralato.virtuapos.DBTpv;

public class ScreenFindItem extends Activity {

	String TAG="ScreenFindItem";
	/**
	 * Database handle taken from clsdbTPV in onCreate; every search query runs on it.
	 */
	SQLiteDatabase db;
	DBTpv clsdbTPV;

	LinearLayout linearLayoutScreenContainer =null;
	ListView obj_lista;
	TextView obj_lista_sin_datos =null;
	/**
	 * Rows of the current result, keyed "id_articulo", "nombre" and "price". It is rebuilt on
	 * every search, and getView indexes it by position.
	 */
	ArrayList<HashMap<String, String>> arr_maps_datos_articulos;
	EditText txt_buscar =null;
    Button buttonsDelete=null;
    Button ButtonBack=null;
    LinearLayout findItemSurface=null;
    LinearLayout findItemHeader=null;
    LinearLayout findItemSearchBar=null;
    TextView findItemTitle=null;
    /**
     * Read once in onCreate, before applyConfiguredStyle and before any adapter exists, because
     * both the screen styling and each row's colours depend on it.
     */
    boolean modernButtonStyle=false;






    @Override
	public void onDestroy()
	{
		// Pairs with the register call in onCreate.
		SaleAuxScreens.unregister(this);
		super.onDestroy();
		AppLog.e(TAG,"onDestroy");
	}

	@Override
	protected void onRestart( )
	{		AppLog.e(TAG,"OnRestart");
		super.onRestart();

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SaleAuxScreens.register(this);
		AppLog.e(TAG,"OnCreate");
		//PANTALLA COMPLETA
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The database must be open before the first list fill further down in onCreate.
		clsdbTPV = new DBTpv(this);
		db = clsdbTPV.getDataBase();


		//HORIZONTAL INTERFACE
		if( Globals.opt_montar_pantalla_horizontal )
			AppLocaleManager.setContentView(this, R.layout.screen_find_item_horizontal);
		else
			AppLocaleManager.setContentView(this, R.layout.screen_find_item);

		

		linearLayoutScreenContainer = findViewById(R.id.linearLayoutScreenContainer);
		findItemSurface = findViewById(R.id.findItemSurface);
		findItemHeader = findViewById(R.id.findItemHeader);
		findItemSearchBar = findViewById(R.id.findItemSearchBar);
		findItemTitle = findViewById(R.id.findItemTitle);
			
		
			txt_buscar = findViewById (R.id.txtBuscar);


			obj_lista = findViewById (R.id.listado_datos);
			obj_lista_sin_datos = findViewById (R.id.vacio);
			txt_buscar.setHint(R.string.text_search);
		
			//BUTTON BACK
			ButtonBack= findViewById (R.id.btn_volver);
			ButtonBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					finish();
				}
			});

			//BUTTON DELETE
			buttonsDelete= findViewById (R.id.btn_borrar);
		buttonsDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					//Borramos texto
					txt_buscar.setText("");
					Montar_Lista_Articulos_Encontrados("");
					
				}
			});
			
				
		// Every change to the text runs a new query with the current text, so the list follows the
		// search box one keystroke at a time.
		txt_buscar.addTextChangedListener(new android.text.TextWatcher() {
			   public void afterTextChanged(android.text.Editable s) {}
			   public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			   public void onTextChanged(CharSequence s, int start, int before,int count) 
			   {
				   // A null sequence is treated as an empty search, which matches every article.
				   String texto = s == null ? "" : s.toString();
				   Montar_Lista_Articulos_Encontrados(texto);
			   }
			  } );			

            modernButtonStyle = Globals.useModernButtonStyle(this);
            // Styling runs before the first fill, so rows created by the adapter already see the
            // final style flag.
            applyConfiguredStyle();

			Montar_Lista_Articulos_Encontrados("");
			obj_lista.setVisibility(View.VISIBLE);
			// Sizing happens last, once the views have their styled backgrounds. A null callback
			// means nothing extra runs after the resize.
			resizeObjects( null );

	}

	@Override
	public void onResume(){
		super.onResume();

		AppLog.e("OnResume","Cargando datos" + TAG.toString());
		// Rebuilds the list with an empty filter whenever the screen returns to the front,
		// whatever text the search box holds.
		Montar_Lista_Articulos_Encontrados("");
	}

    private void applyConfiguredStyle()
    {
        // The touch look makes all panels transparent and returns early. That also skips the title
        // line settings and the back-button width set at the end of this method.
        if( TouchSaleAppearance.enabled(this) )
        {
            findItemSurface.setBackgroundColor(Color.TRANSPARENT);
            findItemHeader.setBackgroundColor(Color.TRANSPARENT);
            findItemSearchBar.setBackgroundColor(Color.TRANSPARENT);
            obj_lista.setBackgroundColor(Color.TRANSPARENT);
            obj_lista.setCacheColorHint(Color.TRANSPARENT);
            obj_lista.setDivider(new ColorDrawable(Color.TRANSPARENT));
            obj_lista.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.touch_selector_gap));

            TouchAdditivesAppearance.action(ButtonBack, false);
            TouchAdditivesAppearance.action(buttonsDelete, false);
            ModalButtonAppearance.applyIconOnly(buttonsDelete, R.drawable.modern_fn_cancelar, getString(R.string.screen_find_item_clear));

            // Keeps the keyboard hidden on entry and resizes the window when it opens, which is
            // what resizeObjects measures against.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            return;
        }

        int screenBackground=getResources().getColor(modernButtonStyle ? R.color.autonopos_background : R.color.sellScreenBackgroundColor);
        linearLayoutScreenContainer.setBackgroundResource(modernButtonStyle ? R.drawable.modern_kitchen_modal_bg : R.drawable.background_top_screen_container);
        // Modern style drops the container padding and clips children to the rounded background
        // outline.
        if(modernButtonStyle)
        {
            linearLayoutScreenContainer.setPadding(0,0,0,0);
            linearLayoutScreenContainer.setClipToOutline(true);
        }
        findItemSurface.setBackgroundColor(screenBackground);
        findItemSearchBar.setBackgroundColor(screenBackground);
        obj_lista.setBackgroundColor(screenBackground);
        obj_lista.setCacheColorHint(screenBackground);
        obj_lista.setDivider(new ColorDrawable(Color.TRANSPARENT));
        obj_lista.setDividerHeight(dp(4));

        if(modernButtonStyle)
        {
            findItemHeader.setBackgroundResource(R.drawable.modern_kitchen_header_bg);
            findItemTitle.setBackgroundColor(Color.TRANSPARENT);
            findItemTitle.setTextColor(getResources().getColor(R.color.ui_header_text));
            ButtonBack.setBackgroundResource(R.drawable.modern_header_end_button_bg);
            ButtonBack.setTextColor(getResources().getColor(R.color.ui_navigation_text));
            ButtonBack.setAllCaps(false);
            buttonsDelete.setBackgroundResource(R.drawable.modern_rounded_nav_button_bg);
            buttonsDelete.setTextColor(getResources().getColor(R.color.ui_navigation_text));
            findItemTitle.setPadding(dp(12),dp(4),dp(8),dp(4));
            Functions.fitButtonLabel(findItemTitle);
            txt_buscar.setBackgroundResource(R.drawable.modern_text_input_bg);
            obj_lista_sin_datos.setTextColor(getResources().getColor(R.color.autonopos_text_muted));
        }
        else
        {
            findItemHeader.setBackgroundColor(Color.TRANSPARENT);
            findItemTitle.setBackgroundResource(R.drawable.style_title_show_screen);
            findItemTitle.setTextColor(getResources().getColor(R.color.titleLabelTextColor));
            ButtonBack.setBackgroundResource(R.drawable.classic_bottom_action_button);
            buttonsDelete.setBackgroundResource(R.drawable.classic_bottom_action_button);
            txt_buscar.setBackgroundResource(R.drawable.input_background);
            obj_lista_sin_datos.setTextColor(getResources().getColor(R.color.ui_secondary_text));
        }
        ButtonBack.setIncludeFontPadding(false);
        buttonsDelete.setTextColor(getResources().getColor(R.color.ui_navigation_text));
        ModalButtonAppearance.apply(ButtonBack, 0);
        ModalButtonAppearance.applyIconOnly(buttonsDelete, R.drawable.modern_fn_cancelar, getString(R.string.btn_borrar));
        buttonsDelete.setContentDescription(getString(R.string.screen_find_item_clear));

        // Applied after the modern/classic branch so that the classic modal panel, exit button and
        // delete text colour override what that branch set.
        if(ClassicModalTheme.enabled(this)){
            ClassicModalTheme.paintPanel(linearLayoutScreenContainer, findItemHeader, findItemTitle);
            ClassicModalTheme.exitButton(ButtonBack);
            findItemSurface.setBackgroundColor(Color.TRANSPARENT);
            findItemSearchBar.setBackgroundColor(Color.TRANSPARENT);
            obj_lista.setBackgroundColor(Color.TRANSPARENT);
            buttonsDelete.setTextColor(getResources().getColor(R.color.ui_legacy_action_text));
        }
	// Lets a long title wrap onto at most two lines without hyphenation.
	findItemTitle.setMaxLines(2);
	findItemTitle.setSingleLine(false);
	findItemTitle.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
	// The back button gets a fixed 104 dp width only in portrait without the classic modal theme.
	if(!Globals.opt_montar_pantalla_horizontal && !ClassicModalTheme.enabled(this))
	{
		ViewGroup.LayoutParams backButtonParams=ButtonBack.getLayoutParams();
		backButtonParams.width=dp(104);
		ButtonBack.setLayoutParams(backButtonParams);
	}
    }

    /**
     * Converts dp to pixels, rounded. For example, at density 1.5, dp(104) is 104 × 1.5 = 156 px,
     * and dp(4) is 6 px.
     */
    private int dp(int value)
    {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }



	/**
	 * Sizes the container, then runs afterResize if one is given. In touch mode the size is
	 * recalculated on every layout pass and insets change. Otherwise it is sized once as a medium
	 * modal.
	 */
	public void resizeObjects( final Runnable afterResize )
{
		if(TouchSaleAppearance.enabled(this))
		{
			final View view=findViewById(android.R.id.content);
			final Runnable resizeAction=()->{
				// Skipped while the content view has no size yet (before the first layout) or
				// while the activity is closing.
				if(isFinishing() || view.getWidth()==0 || view.getHeight()==0)
					return;
				int width=view.getWidth()*getResources().getInteger(Globals.opt_montar_pantalla_horizontal ? R.integer.touch_selector_width_percent : R.integer.touch_selector_vertical_width_percent)/100;
				int availableHeight=view.getHeight();
				Rect visibleFrame=new Rect();
				view.getWindowVisibleDisplayFrame(visibleFrame);
				int[] location=new int[2];
				view.getLocationOnScreen(location);
				// Limits the height to the part above the visible frame's bottom. Example: view
				// height 1000, view top at 0, visible bottom 600 with the keyboard up gives 600.
				// The max keeps it at least 1.
				availableHeight=Math.max(1, Math.min(availableHeight, visibleFrame.bottom-location[1]));
				WindowInsetsCompat rootInsets=ViewCompat.getRootWindowInsets(view);
				boolean keyboardVisible=rootInsets!=null && rootInsets.isVisible(WindowInsetsCompat.Type.ime());
				int imePanelHeight=keyboardVisible ? availableHeight : view.getHeight();
				int gap=getResources().getDimensionPixelSize(R.dimen.touch_selector_gap);
				// With the keyboard open, the panel fills the visible height minus a gap above and
				// below. With it closed, it takes the configured percentage of the full view
				// height.
				int height=keyboardVisible ? Math.max(1, imePanelHeight-gap*2) : imePanelHeight*getResources().getInteger(Globals.opt_montar_pantalla_horizontal ? R.integer.touch_search_height_percent : R.integer.touch_selector_vertical_height_percent)/100;
				ViewGroup.LayoutParams params=linearLayoutScreenContainer.getLayoutParams();
				int gravity=keyboardVisible ? Gravity.CENTER_HORIZONTAL|Gravity.TOP : Gravity.CENTER;
				int topMargin=keyboardVisible ? gap : 0;
				// Tracks whether anything differs, so that new params are set only on a real
				// change. Otherwise each setLayoutParams would trigger another global layout and
				// run this action again endlessly.
				boolean changed=params.width!=width || params.height!=height;
				params.width=width;
				params.height=height;
				if(params instanceof FrameLayout.LayoutParams)
				{
					FrameLayout.LayoutParams frameParams=(FrameLayout.LayoutParams)params;
					changed |= frameParams.gravity!=gravity || frameParams.topMargin!=topMargin;
					frameParams.gravity=gravity;
					frameParams.topMargin=topMargin;
				}
				if(changed)
				linearLayoutScreenContainer.setLayoutParams(params);
			};
			// Runs the resize after every layout pass of the content view, which catches keyboard
			// show and hide.
			view.getViewTreeObserver().addOnGlobalLayoutListener(resizeAction::run);
			// Posts the resize so that it runs after the new insets take effect. The insets are
			// passed on unchanged.
			androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(view,(v,insets)->{
				view.post(resizeAction);
				return insets;
			});
			// The first resize is posted so that the view has been measured, and the caller's
			// callback runs right after it.
			view.post(()->{resizeAction.run();if(afterResize!=null) afterResize.run();});
			return;
		}
		Functions.setMarginsToContainer(linearLayoutScreenContainer);
		// This cast assumes the container sits in a parent whose layout params carry margins.
		ViewGroup.MarginLayoutParams params=(ViewGroup.MarginLayoutParams)linearLayoutScreenContainer.getLayoutParams();
		params.bottomMargin=params.topMargin=getResources().getDimensionPixelSize(R.dimen.ui_modal_vertical_margin);
		linearLayoutScreenContainer.setLayoutParams(params);

		// After the medium modal size is applied, the callback forces full height and centres the
		// container, then runs the caller's follow-up.
		Functions.setModalSize(TAG, Functions.ModalSizeType.MEDIUM, linearLayoutScreenContainer, ()->{
			ViewGroup.LayoutParams modalParams=linearLayoutScreenContainer.getLayoutParams();
			modalParams.height=ViewGroup.LayoutParams.MATCH_PARENT;
			if(modalParams instanceof FrameLayout.LayoutParams)
			((FrameLayout.LayoutParams)modalParams).gravity=Gravity.CENTER;
			linearLayoutScreenContainer.setLayoutParams(modalParams);
			if(afterResize!=null) afterResize.run();
		});
		
	}


    /**
    *  FUNCIONES GENERALES DE LA CLASE
    * */

    public void Montar_Lista_Articulos_Encontrados(String pText_Buscar)
    {
            HashMap<String, String> map;
            // A fresh list is created on every call, and the adapter built below holds this new
            // instance.
            arr_maps_datos_articulos= new ArrayList<HashMap<String, String>>(); 
            
            AppLog.e("OnResume","Cargando datos" + pText_Buscar.toString());

            if (pText_Buscar == null)
                pText_Buscar = "";
            else
                pText_Buscar = pText_Buscar.trim();


                    //Con menos de 2 caracteres se busca por el inicio del nombre
                    String[] args11 = { (pText_Buscar.length() <2 ? "" : "%") + pText_Buscar + "%" };



                    // The pattern is the text plus "%" for searches under two characters, so it
                    // matches the start of the name, and "%" on both sides for anything longer.
                    // Examples: "a" gives "a%" and "ab" gives "%ab%", while "" gives "%", which
                    // lists everything. Only rows with a non-empty PLU are returned, sorted by
                    // name ignoring case.
                    String query= "SELECT * from familias where PLU<>'' AND nombre like ? order by nombre COLLATE NOCASE";

                    try 
                    {
                        Cursor cursor;
                        cursor = db.rawQuery(query, args11);

                        if (cursor!=null)
                        {
                            while (cursor.moveToNext())
                            {
                                 // A failure on one row, such as a null column value, skips only
                                 // that row and keeps the rest of the results.
                                 try 
                                 {
                                   map = new HashMap<String, String>();
                                   map.put("id_articulo", cursor.getString(cursor.getColumnIndex("id_articulo")).toString());
                                   map.put("nombre", cursor.getString(cursor.getColumnIndex("nombre")).toString());
                                   // The price string is computed per row from the article id and
                                   // its plu column. The adapter shows it on its own, because it
                                   // is not in the from/to binding.
                                   String precioCalculado = BotoneraItems.searchArticlePrice(this,db,map.get("id_articulo"),cursor.getString(cursor.getColumnIndex("plu")));
                                   map.put("price", precioCalculado);

                                   arr_maps_datos_articulos.add(map);
                                } 
                                 catch (Exception e)
                                {
                                     AppLog.d(TAG,"Error  en la lista");
                                }
                           }
                }

                if (cursor != null)
                    cursor.close();

                        // Only id and name are bound automatically. The hidden-or-shown id text is
                        // what the row click reads back.
                        SpecialAdapterItemList adapter = new SpecialAdapterItemList(this,	arr_maps_datos_articulos,R.layout.detalle_listado_articulos_buscar, new String[] {"id_articulo", "nombre"}, new int[] {R.id.id_articulo, R.id.objName});
                        obj_lista.setAdapter(adapter);

                        // Shows the "no data" view when the query produced no usable rows.
                        if(obj_lista.getCount() == 0)
                            obj_lista_sin_datos.setVisibility(View.VISIBLE);
                        else
                            obj_lista_sin_datos.setVisibility(View.GONE);
                        if(obj_lista.getCount() == 0)
                            AppLog.d(TAG,"Lista sin datos");
                        else
                            AppLog.d(TAG,"Lista OK");

                }
                catch (Exception e) 
                {
                 e.printStackTrace();
                }
    }

    /**
     * Para cargar la lista
     */
    public class SpecialAdapterItemList extends SimpleAdapter
    {

        public SpecialAdapterItemList(Context context,List<HashMap<String, String>> data, int resource,String[] from, int[] to)
        {
            super(context, data, resource, from, to);
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // The base class binds id and name into a possibly recycled view. Everything below
            // must reset state that a previous row may have left behind.
            View view = super.getView(position, convertView, parent);
            View buttonBackground = view.findViewById(R.id.linearLayoutButtonContainer);
            if(buttonBackground!=null)
                buttonBackground.setBackgroundResource(modernButtonStyle ? R.drawable.modern_kitchen_item_bg : R.drawable.classic_rate_row_background);
            TextView textNombre = view.findViewById (R.id.objName);
            if(textNombre!=null)
                textNombre.setTextColor(getResources().getColor(modernButtonStyle ? R.color.autonopos_text : R.color.ui_grid_legacy_light_text));
            if(buttonBackground instanceof LinearLayout)
            {
                // The price label is created once per row view and found again by its tag on
                // reuse, so recycled rows never get a second label.
                TextView priceView=(TextView)buttonBackground.findViewWithTag("searchArticlePrice");
                if(priceView==null)
                {
                    priceView=new TextView(ScreenFindItem.this);
                    priceView.setTag("searchArticlePrice");
                    priceView.setTextSize(18);
                    priceView.setTypeface(null,android.graphics.Typeface.BOLD);
                    priceView.setPadding(16,0,0,0);
                    ((LinearLayout)buttonBackground).addView(priceView,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                // The position indexes arr_maps_datos_articulos, the same list this adapter was
                // built with. An empty or missing price hides the label.
                String price=arr_maps_datos_articulos.get(position).get("price");
                priceView.setText(price);
                priceView.setTextColor(textNombre.getCurrentTextColor());
                priceView.setVisibility(price==null || price.isEmpty() ? View.GONE : View.VISIBLE);
            }
            ImageView icon=view.findViewById(R.id.tipo_grupo);
            if(icon!=null)
                icon.setColorFilter(getResources().getColor(modernButtonStyle ? R.color.autonopos_primary : R.color.colorGlobalBackground));
            // In touch mode the card background replaces the one set above.
            if(TouchSaleAppearance.enabled(ScreenFindItem.this) && buttonBackground!=null)
                buttonBackground.setBackground(TouchAdditivesAppearance.card(ScreenFindItem.this,false,false));
            ImageView image=view.findViewById(R.id.article_search_image);
            // The image is bound only when the resource flag enables article images. The callback
            // shows either the loaded image or the group icon, never both.
            if(image!=null && getResources().getBoolean(R.bool.ui_grid_article_images))
                ArticleImages.bindOptional(image,Long.parseLong(arr_maps_datos_articulos.get(position).get("id_articulo")),()->{
                    boolean hasImage=image.getDrawable()!=null;image.setVisibility(hasImage?View.VISIBLE:View.GONE);if(icon!=null) icon.setVisibility(hasImage?View.GONE:View.VISIBLE);
                });
            view.setOnClickListener(new View.OnClickListener()
            {
                     public void onClick(View view)
                     {
                              // The id comes from the row's bound id_articulo text.
                              TextView objText = view.findViewById (R.id.id_articulo);
                              int int_id_articulo;
                             try 
                             {
    							// A non-numeric id is caught below and the screen stays open. A
    							// valid id is handed to Tpv and the search screen closes.
    							int_id_articulo = Integer.valueOf(objText.getText().toString());
    							Tpv.Nuevo_Articulo_Pulsado( int_id_articulo, "", 0, 0, false);
    							finish();
    						} 
                             catch (NumberFormatException e) 
                             {
    							e.printStackTrace();
    						}
                     }
            });
                    
           return view;
       }
}}
