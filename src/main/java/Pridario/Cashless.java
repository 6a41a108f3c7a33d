/*
 * Carries a cashless counter recharge request (counter id, units, amount) next to the counter's
 * current balance and name. Json_Data serializes only the three recharge fields, all as strings,
 * with the amount turned into whole cents. The recharge flag, current balance and counter name
 * stay local.
 */
package Pridario;

import org.json.JSONException;
import org.json.JSONObject;

public class Cashless
{

    private boolean recargar=false;
    private long recarga_contador_id=0; // Id del contador que se recarga
    private long recarga_contador_uds=0; // Número de unidades que se recargan


    /**
     * Kept in currency units here and converted to cents only when serialized.
     */
    private double recarga_importe=0;
    private long contador_cantidad_actual=0; // Cantidad de saldo actual
    private double contador_importe_actual=0; // Importe de saldo actual
    private String nombre_contador="";



    public long getRecarga_contador_id()
    {
        return recarga_contador_id;
    }

    public void setRecarga_contador_id(long recarga_contador_id)
    {
        this.recarga_contador_id = recarga_contador_id;
    }

    public long getContador_cantidad_actual()
    {
        return contador_cantidad_actual;
    }

    public void setContador_cantidad_actual(long contador_cantidad_actual)
    {
        this.contador_cantidad_actual = contador_cantidad_actual;
    }

    public double getContador_importe_actual()
    {
        return contador_importe_actual;
    }

    public void setContador_importe_actual(double contador_importe_actual)
    {
        this.contador_importe_actual = contador_importe_actual;
    }


    public String getNombre_contador()
    {
        return nombre_contador;
    }

    public void setNombre_contador(String nombre_contador)
    {
        this.nombre_contador = nombre_contador;
    }

    public boolean isRecargar()
    {
        return recargar;
    }

    public void setRecargar(boolean recargar)
    {
        this.recargar = recargar;
    }


    public long getRecarga_contador_uds()
    {
        return recarga_contador_uds;
    }

    public void setRecarga_contador_uds(long recarga_contador_uds)
    {
        this.recarga_contador_uds = recarga_contador_uds;
    }


    public double getRecarga_importe()
    {
        return recarga_importe;
    }

    public void setRecarga_importe(double recarga_importe)
    {
        this.recarga_importe = recarga_importe;
    }


    /**
     * On a JSONException the stack trace is printed and whatever was already added is returned.
     */
    public JSONObject Json_Data()
    {
        JSONObject contadores = new JSONObject();
        try
        {
            contadores.put("recarga_contador", String.valueOf(getRecarga_contador_id()));
            contadores.put("recarga_uds", String.valueOf(getRecarga_contador_uds()));
            // Example: an amount of 5.50 becomes 550.0 and Math.round gives "550"; rounding
            // absorbs small floating-point error in the product.
            contadores.put("recarga_importe", String.valueOf(Math.round((getRecarga_importe()*100)))); //Importe en centimos
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return  contadores;

    }
}
