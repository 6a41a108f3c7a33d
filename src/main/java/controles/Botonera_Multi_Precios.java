/*
 * Shows a grid of price buttons for one sell item, and a tap on a button replaces the selected
 * sale line's unit price and name. The constructor takes the container layout, finds the grid
 * inside it and sizes the cells through Recalcular_Tamanos. Cargar_Lista_Multi_precios then stores
 * the item, and Montar_Multi_Precios builds one string map per cell and binds the maps through the
 * inner SimpleAdapter subclass. That adapter sizes and colours each cell from the shared
 * contenedor_w and contenedor_h fields. It also attaches a click handler that writes into the
 * static Tpv state and refreshes the sale grid and subtotal. The building methods rely on the
 * four-argument constructor, because the no-argument one leaves the layout and grid null.
 */
package controles;

import Pridario.SellItem;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.app.R;

import belriNix.Money;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pos.bralato.AppLog;

public class Botonera_Multi_Precios extends Activity  implements View.OnClickListener{
	
	/**
	 * Logging is off while this stays false, and logD checks it on every call.
	 */
	private static boolean show_log = false;
	
	String TAG =  "CLS-Botonera_Multi_Precios";
	
	public AsyncTPVCallBack delegateTPV = null;
	private boolean botonera_visible = true;
	private SellItem mi_articulo_Pulsado =null;
	private GridView m_grid_contenedor_multi_precios = null;
	/**
	 * Backing rows for the grid adapter; Montar_Multi_Precios rebuilds them from scratch each time
	 * it is called.
	 */
	private ArrayList<HashMap<String, String>> map_lista_items_grid_multi_precios;
	
	/**
	 * The grid is two rows by five columns, ten cells in all, which matches the fill loop's bound
	 * of 10 in Montar_Multi_Precios.
	 */
	private int num_filas =2; 
	private int num_Columnas = 5; 
	/**
	 * Cell size in pixels. Recalcular_Tamanos sets it and every adapter getView reads it; the
	 * value 40 holds only until the first recalculation.
	 */
	private int contenedor_w = 40;
	private int contenedor_h = 40;
	private LinearLayout lly_botonera_multi_precios = null;
	private Context ctx = null ;
	public Context getCtx() {
		return ctx;
	}
	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}
	public boolean isBotonera_visible() {
		return botonera_visible;
	}
	public void setBotonera_visible(boolean botonera_visible) {
		this.botonera_visible = botonera_visible;
	}
	
	/**
	 * Stores the flag, then shows or collapses the container; GONE frees its layout space.
	 * Exceptions, such as the one from a null container, are printed and swallowed.
	 */
	public void setVisibility(boolean v){
		logD(TAG, "setVisibility->"+ String.valueOf(v) + " -> ");
		setBotonera_visible(v);
		
		if (v){
			try{
				lly_botonera_multi_precios.setVisibility(LinearLayout.VISIBLE);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}else{
			try{
				lly_botonera_multi_precios.setVisibility(LinearLayout.GONE);
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	public Botonera_Multi_Precios(AsyncTPVCallBack delegate, Object fg, Context cx, LinearLayout ly) {
		logD("CLS-Botonera_Multi_Precios", "Iniciar");
		this.delegateTPV = delegate;
		this.ctx = cx;
		this.lly_botonera_multi_precios = ly;
		// The grid must exist before Recalcular_Tamanos runs, because that method sizes the grid
		// from this container.
		m_grid_contenedor_multi_precios = (GridView) lly_botonera_multi_precios.findViewById(R.id.ly_grid_contenedor_multi_precios);
		Recalcular_Tamanos();
	}

	
	
	public Botonera_Multi_Precios() {
	}

	/**
	 * Each cell gets an even share of the container's layout size: for a 200 by 500 px container,
	 * 200/2 gives a height of 100 and 500/5 gives a width of 100.
	 */
	public void Recalcular_Tamanos(){
		try{
			m_grid_contenedor_multi_precios.setNumColumns((int) num_Columnas);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		
		ViewGroup.LayoutParams ImageParams = lly_botonera_multi_precios.getLayoutParams();
		
		ViewGroup.LayoutParams BackgroundImageParams = m_grid_contenedor_multi_precios.getLayoutParams();
        // apply to grid layout
        BackgroundImageParams.height =  ImageParams.height;
        BackgroundImageParams.width  =  ImageParams.width;
        
        m_grid_contenedor_multi_precios.setLayoutParams(BackgroundImageParams);
        
        
        contenedor_h = BackgroundImageParams.height / this.num_filas;
        contenedor_w = BackgroundImageParams.width / this.num_Columnas;
        
        
        // Small or special sizes can divide to 0, for example -1/2 or 3/5, so a 10 px fallback
        // keeps the cells from collapsing.
        if (contenedor_w ==0)  contenedor_w=10;
        if (contenedor_h ==0)  contenedor_h=10;
      
       
	}
	
	/**
	 * Entry point for a tapped article: it remembers the article, then rebuilds the grid from the
	 * article's price list.
	 */
	public void Cargar_Lista_Multi_precios(SellItem my_item){
		logD(TAG, "Cargar_Lista_Multi_precios");

		mi_articulo_Pulsado = my_item;
		Montar_Multi_Precios();
	}
	
	public void Montar_Multi_Precios(){
		logD(TAG, "Montar_Multi_Precios");
		map_lista_items_grid_multi_precios = new ArrayList<HashMap<String, String>>();
        
		// Each price map gets its index under posicion and is inserted at the front, so the prices
		// end up in reverse order. Null maps are skipped.
		for (int i=0; i < mi_articulo_Pulsado.itemPrices.size() ; i++){
			// crearlo en blanco
			HashMap<String, String> dato = new HashMap<String, String>();
			
            dato = mi_articulo_Pulsado.itemPrices.get(i).getItemPriceMap();
            if (dato !=null) {
            	dato.put("posicion",String.valueOf(i));
            	map_lista_items_grid_multi_precios.add(0,dato);
            }
		}
		
		//Rellenar los que falten:
		for (int i= mi_articulo_Pulsado.itemPrices.size(); i< 10; i=i+1){
			HashMap<String, String> e = new HashMap<String, String>();
			e.put("posicion",String.valueOf((i+mi_articulo_Pulsado.itemPrices.size())));
		    e.put("id_posicion", "");
		    e.put("nombre", "");
		    e.put("precio", "");
			map_lista_items_grid_multi_precios.add(0, e);
		}
		
		
		// Keys map to views by array order: posicion to R.id.position, id_posicion to
		// R.id.id_posicion, nombre to objName and precio to itemPrice.
		SpecialAdapterBotoneraMultiPrecios mSchedule1 = new SpecialAdapterBotoneraMultiPrecios(getCtx(), 
				map_lista_items_grid_multi_precios, R.layout.detalle_listado_multi_precios, 
		                new String[] {"posicion","id_posicion" ,"nombre", "precio"}, 
		                new int[] {R.id.position, R.id.id_posicion, R.id.objName , R.id.itemPrice});
		
		m_grid_contenedor_multi_precios.setAdapter(mSchedule1);
		
	}
	/**
	 * Adds per-cell sizing, colouring and click handling on top of SimpleAdapter binding. As an
	 * inner class, it reads the outer cell size fields and can call Recalcular_Tamanos.
	 */
	public class SpecialAdapterBotoneraMultiPrecios extends SimpleAdapter {
	    public SpecialAdapterBotoneraMultiPrecios(Context context, 
	            List<HashMap<String, String>> items, int resource, 
	            String[] from, int[] to) {
	          super(context, items, resource, from, to);
	    }
	    /**
	     * Sizes and colours each price button and sets its click handler,
	     * which applies the selected price to the current sell item.
	     */
	    
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // SimpleAdapter fills the texts first, because the position and id read below come
	        // from the bound views.
	        View view = super.getView(position, convertView, parent);
	        
	        LinearLayout lly_contenedor_multi_precios_temp = (LinearLayout) view.findViewById(R.id.lly_contenedor_multi_precios);
	        ViewGroup.LayoutParams Lparams_vista = lly_contenedor_multi_precios_temp.getLayoutParams();
	        
	        // obtenemos el valor del fila a editar
	        TextView mPrice = (TextView) view.findViewById(R.id.position);
	        TextView mId = (TextView) view.findViewById(R.id.id_posicion);
	        
	        
	        // Parses the bound posicion text; Integer.valueOf throws if that text is not a number.
	        int realPostion = Integer.valueOf(mPrice.getText().toString()) ;
	        
	        logD(TAG, "Position por realPostion:" + realPostion + " pulsado en " +realPostion);
	        // Recomputes the sizes when either cell dimension is not positive, for example a
	        // height of -1 left by a WRAP_CONTENT container (-2/2).
	        if (contenedor_w <=0 ) {
	        	Recalcular_Tamanos();
	        }else{
	        	if (contenedor_h <=0) Recalcular_Tamanos();
	        }
	        
	        // Every cell gets the same size, so ten cells fill the two-by-five grid.
	        Lparams_vista.width = contenedor_w ;
	        Lparams_vista.height = contenedor_h ;
	        
	        Colores_Boton_Multi_Precio(view, realPostion);
	        
	        view.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {		        	
	        		logD(TAG, "Click en aditivo");
	        		
	        		TextView mNombre = (TextView) v.findViewById(R.id.objName);
					TextView mPrecio = (TextView) v.findViewById(R.id.itemPrice);
	        		
	        		TextView mId = (TextView) v.findViewById(R.id.id_posicion);
	        		
	        		// Filler cells carry an empty id_posicion and are ignored, so only real price
	        		// cells change the sale.
	        		if (!mId.getText().toString().equals("")){
	        			logD(TAG, "Click en multi_precio ok");
			        
						logD(TAG, "Nombre:" + mNombre.getText().toString());
						logD(TAG, "precio:" + mPrecio.getText().toString());
						
						
						// Parses the price text shown on the button and passes false as the second
						// argument; the next step prefixes the price name to the item's plain
						// name.
						Tpv.selectedSellItem.setUnitPriceWithOrWithoutTax(Money.parseOrThrow(mPrecio.getText().toString()), false);
						
						
						Tpv.selectedSellItem.setNombre(mNombre.getText().toString() + " " + Tpv.selectedSellItem.getNombreNormal() );
						
						// Once the item has changed, the sale list is redrawn and the subtotal is
						// recalculated.
						Tpv.sellGrid.Mostrar_adaptador_items_Venta();

						Tpv.funcion_subtotal();
						
	        		} else {
	        		  logD(TAG, "Click en id_posicion KO");
	        		}
	        	}
	        });
	        return view;
	    }    
	    
	}
	
	/**
	 * Filler cells get the empty-background drawable and price cells get the light button
	 * drawable, with the same text colour either way. id_a is parsed, but only the id text decides
	 * the style.
	 */
	private void Colores_Boton_Multi_Precio(View v_button, int posicion){
		logD(TAG, "Colores_Boton_Multi_Precio posicion="+String.valueOf(posicion));
		
		TextView labelName = (TextView) v_button.findViewById(R.id.objName);
		TextView mPrice = (TextView) v_button.findViewById(R.id.position);
		
		
		TextView mId = (TextView) v_button.findViewById(R.id.id_posicion);
		
		int id_a = Integer.valueOf(mPrice.getText().toString());
		logD(TAG, "Colores_Botones: id_a?"+mId.getText().toString());
		
		if (mId.getText().toString().equals("")){
			// es un bot vacio
			try{
				labelName.setBackgroundResource(R.drawable.botonera_azul_boton_familia_vacia);
				labelName.setTextColor(ctx.getResources().getColor(R.color.ui_body_text));
				
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
		}else{
			try{
					labelName.setBackgroundResource(R.drawable.boton_azul_claro);
					labelName.setTextColor(ctx.getResources().getColor(R.color.ui_body_text));
					
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Static, so the constructor and the adapter share one switch; while show_log is false this
	 * does nothing.
	 */
	private static void logD(String TAG, String texto){
		if (show_log){
			AppLog.d(TAG, texto);
		}
	}
	
	@Override
	public void onClick(View v) {
	}	
}
