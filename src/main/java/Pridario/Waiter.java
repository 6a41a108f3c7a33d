/*
 * Carries one waiter's identity and login data, filled from a cursor row or copied from another
 * Waiter, and exposes it as a string map. Getters apply defaults and trimming, so getMap and
 * set_from_camarero pass on normalized values rather than the raw fields.
 */
package Pridario;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

import pos.bralato.AppLog;

public class Waiter
{
    String TAG="clase Camareros";
    private String id_camarero = "";
    private String id_grupo ="";
    private String codcamarero="";
    private String pass="";
    private String tarjeta="";
    private String nombre="";
    private Context ctx=null;

    public Context getCtx() {
        return ctx;
    }

    public void setCtx(Context ctx) {
        this.ctx = ctx;
    }

    public Waiter()
    {

    }
    public Waiter(Context context)
    {
        AppLog.d(TAG,"Iniciada");
        ctx=context;
    }
    /**
     * An empty name is stored as "DESCONOCIDO" on first read.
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
    public ContentValues ToContentValue()
    {

        return new ContentValues();
    }
    /**
     * An empty id is stored as "0" on first read, so callers that parse it as a number get 0.
     */
    public String getId_camarero() {
        if (id_camarero.equals(""))
        {
            AppLog.i(TAG, "getId_camarero=" + id_camarero);
            id_camarero = "0";
        }
        return id_camarero;
    }

    public void setId_camarero(String id_camarero) {
        this.id_camarero = id_camarero;
        AppLog.i(TAG,"Iniciado="+id_camarero);
    }


    public String getId_grupo() {
        return id_grupo;
    }

    public void setId_grupo(String id_grupo) {
        this.id_grupo = id_grupo;
    }

    public String getCodcamarero() {
        return codcamarero;
    }

    /**
     * Trims on write, while tarjeta and pass are trimmed on read instead.
     */
    public void setCodcamarero(String codcamarero) {
         this.codcamarero = codcamarero.trim();
    }

    public String getTarjeta() {
        return tarjeta.trim();
    }

    public void setTarjeta(String tarjeta) {
        this.tarjeta = tarjeta;
    }

    public String getPass() {
        return pass.trim();
    }

    /**
     * A password of "0" is stored as empty, so getPass reports "" for both. Example: setPass("0")
     * then getPass() gives "", and setPass(" 12 ") gives "12" on read.
     */
    public void setPass(String pass) {
        if (pass.equals("0"))
        {
            this.pass="";
        } else
        {
            this.pass = pass;
        }

    }


    public  HashMap<String,String> getMap()
    {
        HashMap<String,String> hm = new HashMap<String,String>();
        hm.put("codcamarero",getCodcamarero().toString());
        hm.put("id_camarero",getId_camarero().toString());
        hm.put("id_grupo",getId_grupo().toString());
        hm.put("nombre",getNombre().toString());
        hm.put("pass",getPass().toString());
        hm.put("tarjeta",getTarjeta().toString());
        return hm;
    }


    /**
     * Reads the cursor's current row and applies each setter's normalization, so a pass column of
     * "0" ends up empty.
     */
    public void Rellena_Datos_Camarero(Cursor Datos){



        setCodcamarero(Datos.getString(Datos.getColumnIndex("codcamarero")));
        setId_camarero(Datos.getString(Datos.getColumnIndex("id_camarero")));
        setId_grupo(Datos.getString(Datos.getColumnIndex("id_grupo")));
        setNombre(Datos.getString(Datos.getColumnIndex("nombre")));
        setPass(Datos.getString(Datos.getColumnIndex("pass")));
        setTarjeta(Datos.getString(Datos.getColumnIndex("tarjeta")));



    }

    /**
     * Copies through the getters, so the copy receives trimmed pass and tarjeta values and the "0"
     * and "DESCONOCIDO" defaults, which the source also stores as a side effect of the reads.
     */
    public void set_from_camarero(Waiter cam)
    {
        setCodcamarero(cam.getCodcamarero());
        setId_camarero(cam.getId_camarero());
        setId_grupo(cam.getId_grupo());
        setNombre(cam.getNombre());
        setPass(cam.getPass());
        setTarjeta(cam.getTarjeta());

    }

}
