/*
 * Lists the rows of the Familias_Funciones table grouped by id_tipo, lets the user filter them by
 * name, and lets them toggle each row's visible flag by tapping it. onCreate gets the database
 * through DBTpv and binds the views. showFunctionList queries the table, turns each row into a
 * string map in arr_maps_datos_funciones, and sets a fresh Cls_Special_Adapter_funciones on the
 * list. The adapter reads that same field to decide which rows open a group header and to handle
 * taps, which change both the in-memory map and the table. The search box and the clear button
 * call showFunctionList again with the new criterion.
 */
package pos.bralato.virtuapos;

import com.app.R;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import belriNix.MathFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConfigTPVFunctionsActivity extends Activity {
	
	private DBTpv clsdbTPV;
	private SQLiteDatabase db;
	static String internalClassName = "ConfigTPVFunctionsActivity";
	private TextView vacio_datos = null;
    private ListView lista_datos                            ;
    private EditText txt_buscar                             = null;
    private Button btn_borrar                               = null;
	private TextView txt_volver                         = null;
	private Button bnt_volver 							= null;
	 
	
	/**
	 * One map per table row, keyed by column name plus the derived keys ver_tipo and nombre_tipo;
	 * replaced on every showFunctionList call and read by the adapter by position.
	 */
	private ArrayList<HashMap<String, String>> arr_maps_datos_funciones;
	
    

    
	    @Override
	    public void onDestroy() {
		    super.onDestroy();	    
		    Log.d(internalClassName, "onDestroy");
		    // db is the app's shared connection (DBTpv.getDataBase), so it stays open.
		    
		     
		}
	    
	    @Override
	    protected void onRestart() {
		Log.d(internalClassName, "OnRestart");
	        super.onRestart();  
	    }
	    
        @Override    
        public void onCreate(Bundle savedInstanceState) {
    	
          	super.onCreate(savedInstanceState);
          	Log.d(internalClassName, "OnCreate");
          	clsdbTPV 										= (new DBTpv(this));
          	// The query and the click handler's update both run on this connection.
          	db 												= clsdbTPV.getDataBase();
          	this.setContentView(R.layout.pantalla_configuracion_funciones_visibles);
        
          	this.vacio_datos 								= (TextView) findViewById(R.id.vacio);
          	this.txt_buscar 								= (EditText) findViewById(R.id.txtBuscar); 
          	this.txt_volver 								= (TextView) findViewById(R.id.txt_volver);
          	this.bnt_volver							 		= (Button)findViewById(R.id.btn_volver); 
          	this.lista_datos 								= (ListView)findViewById(R.id.listado_datos);
          	this.txt_buscar.setHint("Buscar");
          	// First load with no filter; onResume loads the list again right after.
          	showFunctionList("");
          	
          	
          	
 
          	// Both the empty-data text and the list are shown whether or not any rows came back.
          	vacio_datos.setVisibility(View.VISIBLE);
  	  		lista_datos.setVisibility(View.VISIBLE);
  	  		// The text link and the button both just close this screen.
  	  		txt_volver.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
  	  		bnt_volver.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					}
			});
    	  		
        }
        
 
        @Override
    
        public void onResume() {
    
    	  super.onResume();
    	  Log.d("OnResume","Cargando datos"+internalClassName.toString());
    	 
    	  
    	  // Rebuilds the full list every time the activity comes back to the foreground.
    	  showFunctionList("");
    	  txt_buscar.addTextChangedListener(new TextWatcher() {
    		    @Override
    		    public void afterTextChanged(Editable s) {}
    		    @Override
    		    public void beforeTextChanged(CharSequence s, int start,
    		        int count, int after) {
    		    }
    		    @Override
    		    public void onTextChanged(CharSequence s, int start, int before, int count) {
    		    	// Only non-empty text triggers a filtered reload; going back to the full list
    		    	// is left to the clear button.
    		    	if (s.length()>0) { 
    		    	showFunctionList(s.toString());
    		    	}
    		    }
    		});
      	  btn_borrar = (Button) findViewById(R.id.btn_borrar);
      	  btn_borrar.setOnClickListener(new View.OnClickListener() {
      	
      		  
      		  
      		  @Override
      		  public void onClick(View v) {
      			// Clearing the text fires onTextChanged with length 0, which does nothing, so the
      			// full list is reloaded explicitly here.
      			txt_buscar.setText("");
      			showFunctionList("");
      		}
      	  });
    	  
    	  
    	  
        }
        
        /**
         * Builds the list data from Familias_Funciones, filtered by name when criterio is not
         * empty, and installs a new adapter; any failure in the query or adapter setup is printed
         * and leaves the list as it was.
         */
        public void showFunctionList(String criterio) {
        	arr_maps_datos_funciones = new ArrayList<HashMap<String, String>>();
        	// Holds the previous row's id_tipo, so each row can tell whether it starts a new
        	// group; it starts empty so the first row always does.
        	String tipo_comparador="";
        	Log.d("OnResume","Cargando datos"+criterio.toString());
        	
        	
        	
            String sql = "Select * from Familias_Funciones ";
            String[] sqlArgs = null;
        	// The term is bound as a parameter and wrapped in % so it matches anywhere in the
        	// name, e.g. "pag" becomes "%pag%".
        	if (!criterio.equals("")) {
        		sql = sql+ " WHERE nombre like ?";
        		sqlArgs = new String[] {"%"+criterio+"%"};
        		
        	}
        	

            
            // Sorting by id_tipo first keeps each type's rows together, which the header logic
            // below depends on.
            sql = sql+" order by id_tipo,orden ";
            
            Cursor cursor;
            try {
            	cursor = db.rawQuery(sql,sqlArgs);
                if (cursor != null){
                        while (cursor.moveToNext()){
                        	HashMap<String, String> map = null;
                        	// Per-row guard: a null column makes toString throw, and that row is
                        	// skipped without its map being added while the loop goes on.
                        	try {
                                map = new HashMap<String, String>();
                            	map.put("id_familia", cursor.getString(cursor.getColumnIndex("id_familia")).toString());
	                        	// Trailing spaces are appended to the displayed name.
	                        	map.put("nombre",cursor.getString(cursor.getColumnIndex("nombre")).toString()+"   ");
	                        	map.put("id_padre",cursor.getString(cursor.getColumnIndex("id_padre")).toString());
	                        	map.put("funcion",cursor.getString(cursor.getColumnIndex("funcion")).toString());
	                        	map.put("icono",cursor.getString(cursor.getColumnIndex("icono")).toString());
	                        	// A stored "0" counts as hidden; any other value counts as
	                        	// visible.
	                        	map.put("visible", MathFunctions.Bool_to_Str(!cursor.getString(cursor.getColumnIndex("visible")).toString().equals("0")));
	                        	 
	                        	// Marks group starts: for id_tipo values 0, 0, 1 in that order the
	                        	// rows get ver_tipo 1, 0, 1, so only the first row of each type
	                        	// shows the header.
	                        	if (tipo_comparador.equals(cursor.getString(cursor.getColumnIndex("id_tipo")).toString())) {
	                        		
	                        		map.put("ver_tipo", "0");
	                        	}
	                        	else
	                        	{
	                        		map.put("ver_tipo", "1");
	                        	}
	                        	map.put("id_tipo",cursor.getString(cursor.getColumnIndex("id_tipo")).toString());
	                        	
	                        	// Types 0 to 4 get a header label; any other id_tipo leaves
	                        	// nombre_tipo unset, so that header shows no text.
	                        	if (cursor.getString(cursor.getColumnIndex("id_tipo")).toString().equals("0")) {
	                        		map.put("nombre_tipo","GENERALES");
	                        		
	                       		}
	                        	if (cursor.getString(cursor.getColumnIndex("id_tipo")).toString().equals("1")) {
	                        		map.put("nombre_tipo","ART\u00cdCULO SELECCIONADO");
	                        		
	                         	}
	                        	if (cursor.getString(cursor.getColumnIndex("id_tipo")).toString().equals("2")) {
	                        		map.put("nombre_tipo","FORMAS DE PAGO");
	                        		
	                         	}
	                        	if (cursor.getString(cursor.getColumnIndex("id_tipo")).toString().equals("3")) {
	                        		map.put("nombre_tipo","OTRAS");
	                        		
	                         	}
	                        	if (cursor.getString(cursor.getColumnIndex("id_tipo")).toString().equals("4")) {
	                        		map.put("nombre_tipo","OTRAS 2");
	                        		
	                         	}
	                        	// Must run after the comparison above so the next row compares
	                        	// against this one.
	                        	tipo_comparador=cursor.getString(cursor.getColumnIndex("id_tipo")).toString();
	                        	
	                        	
	                        	
	                        	
	                        	arr_maps_datos_funciones.add(map);
                        	}
                        	 catch (Exception e) {
                        		 
                 				    System.out.println("Error  en la lista");
                 			 }
                              
  						
  						// Runs for every cursor row, including one whose map-building failed.
  						Log.d(internalClassName, "Montando vista:"+map.get("funcion"));
                        }
                        cursor.close();
                }
              
                
                
            	// Binds only the listed keys to views; ver_tipo and id_tipo are not bound but are
            	// read from the outer list in getView and the click handler.
            	Cls_Special_Adapter_funciones adapter_funciones = new Cls_Special_Adapter_funciones(
                	getApplicationContext(),
                    this.arr_maps_datos_funciones,
                    R.layout.detalle_listado_funciones_programar,
                    new String[] {"nombre_tipo","id_familia", "nombre","funcion","visible"},
                    new int[] {R.id.id_tipo,R.id.id_familia, R.id.nombre,R.id.funcion,R.id.visible}
                );
                this.lista_datos.setAdapter(adapter_funciones);
                // The count only goes to the log; it does not change which views are shown.
                if (this.lista_datos.getCount()==0) System.out.println("Lista sin datos");
                else System.out.println("Lista OK");
            
	        }
	        catch(Exception ex){
	                ex.printStackTrace();
	        }
        
        }
        
        
        
        /**
         * SimpleAdapter that also shows or hides each row's group header, sets the visibility
         * icon, and makes the row a toggle for the visible flag.
         */
        public class Cls_Special_Adapter_funciones extends SimpleAdapter
	    {
	        public Cls_Special_Adapter_funciones(Context context,
	                                             List<HashMap<String, String>> data,
	                                             int resource,
	                                             String[] from,
	                                             int[] to)        
	        {
	            super(context, data, resource, from, to);    
	        }
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent)        
	        {
	           
	        	View view = super.getView(position, convertView, parent);
	        	TextView visible = (TextView) view.findViewById(R.id.visible);
	        	ImageView tipo_grupo = (ImageView) view.findViewById(R.id.tipo_grupo);
	        	LinearLayout lly_tipo = (LinearLayout) view.findViewById(R.id.lly_tipo);
	        	
	        	
	        	
	        	// Reads the outer field by position; it matches this adapter's data because
	        	// showFunctionList sets a new adapter every time it replaces the list.
	        	HashMap<String, String> filas = arr_maps_datos_funciones.get(position);  
	        	String saber_si_existe=filas.get("ver_tipo");
	        	// A "1" shows the header block for the first row of a type; other rows hide it
	        	// with GONE so it takes no space.
	        	if (saber_si_existe.equals("1")) {
	        		lly_tipo.setVisibility(View.VISIBLE);
		        }
	        	else 	{
	        		lly_tipo.setVisibility(View.GONE);
	        	}
	        	
	        	// The icon follows the text SimpleAdapter already bound into the visible view,
	        	// compared against "1".
	        	if (visible.getText().equals("1")) tipo_grupo.setBackgroundResource(R.drawable.ojo);
	        	else tipo_grupo.setBackgroundResource(R.drawable.anadir);
	        	
	        	// Copied into a final local so the click listener can use the row's position.
	        	final int pos= position;
	        	view.setOnClickListener(new View.OnClickListener() {
	                
	                public void onClick(View v)
	                {
	                	ImageView tipo_grupo = (ImageView) v.findViewById(R.id.tipo_grupo);
	                	String id_tipo = arr_maps_datos_funciones.get(pos).get("id_tipo").toString();
	                	String funcion = arr_maps_datos_funciones.get(pos).get("funcion").toString();
	                	String visible = arr_maps_datos_funciones.get(pos).get("visible").toString();
	                	String visible_nuevo = "0";
	                	// Toggles the flag: "0" becomes "1" with the eye icon, and any other value
	                	// becomes "0" with the add icon; the icon is set right away because the
	                	// row is not rebound.
	                	if (visible.equals("0")) {
		        			   tipo_grupo.setBackgroundResource(R.drawable.ojo);
		        			   visible_nuevo="1";
		        		}
	        			else {
	        				 tipo_grupo.setBackgroundResource(R.drawable.anadir);
	        			}
	                	// Keeps the in-memory row in step, so the next tap on this row reads the
	                	// new value.
	                	arr_maps_datos_funciones.get(pos).put("visible", visible_nuevo);
						
	                	// The row is matched by funcion and id_tipo together, so the same funcion
	                	// under two types is toggled separately.
	                	String sql = "Update Familias_Funciones Set visible='"+visible_nuevo+"' Where funcion=? AND id_tipo="+id_tipo;
						try {
					            		// On an SQLException the error is only printed; the icon
					            		// and map changes made above are not reverted.
					            		db.execSQL(sql, new Object[] {funcion});
					            		Log.d("OnResume", "sql actual="+sql);
					    } catch (SQLException e) {
							
								e.printStackTrace();
						}
        			
	            	}
	        	});
	            return view;        
	        }
	    }
        
       
        
}
