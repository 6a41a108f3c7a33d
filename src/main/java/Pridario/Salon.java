/*
 * Carries a hall's id and name, filled from a cursor row or copied from another instance, and
 * exposes them as a string map.
 */
package Pridario;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

import pos.bralato.AppLog;

public class Salon
{
    String TAG="clase_Salon";
    private String id_salon="";
    private String nombre="";
    private Context ctx=null;

    public Context getCtx() {
        return ctx;
    }

    public void setCtx(Context ctx) {
        this.ctx = ctx;
    }

    public Salon()
    {

    }
    public Salon(Context context)
    {
        AppLog.d(TAG,"Iniciada");
        ctx=context;
    }
    /**
     * An empty name is replaced by "DESCONOCIDO" and that default is stored, so later reads,
     * getMap and set_from_salon all see it.
     */
    public String getNombre()
    {
        if (nombre.equals(""))
        {
            nombre="DESCONOCIDO";
        }
        return nombre;
    }
    public void setNombre(String nombre)
    {
        this.nombre=nombre;
    }
    /**
     * An empty id becomes "0" and is stored, so an unfilled hall reports id "0" rather than an
     * empty string.
     */
    public String getId_salon() {
        if (id_salon.equals(""))
        {
            AppLog.i(TAG, "getId_camarero=" + id_salon);
            id_salon = "0";
        }
        return id_salon;
    }

    public void setId_salon(String id_salon) {
        this.id_salon =  id_salon;
        AppLog.i(TAG,"Iniciado="+id_salon);
    }

    public  HashMap<String,String> getMap()
    {
        HashMap<String,String> hm = new HashMap<String,String>();
        hm.put("id_salon",getId_salon().toString());
        hm.put("nombre",getNombre().toString());
        return hm;
    }


    /**
     * Reads the cursor's current row, which the caller must position.
     */
    public void Rellena_Datos_Salon(Cursor Datos) {


        AppLog.d(TAG,"RellenaDatosArticulos 1");
        setId_salon(Datos.getString(Datos.getColumnIndex("id_salon")));
        setNombre(Datos.getString(Datos.getColumnIndex("nombre")));


    }

    /**
     * Copies through the getters, so an empty source name or id arrives here already defaulted.
     */
    public void set_from_salon(Salon salon)
    {
        setId_salon(salon.getId_salon());
        setNombre(salon.getNombre());

    }

}
