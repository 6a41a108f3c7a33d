/*
 * Holds one menu entry's price settings, filled from a database row and optionally repriced from
 * the prices table. Callers set the database with setDB, and the tariff with setId_tarifa if it
 * differs from 1, before calling Rellena_Datos_Menu, because that method reads both when the row
 * asks for the current price. Afterwards the getters expose the final amount and flags.
 */
package Pridario;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import pos.bralato.AppLog;

public class Menu
{
    String TAG="ClsMenu";
    private SQLiteDatabase db;
    private double importe=0;
    private boolean importe_actual=false;
    private boolean aditivos_a_cero = false;
    private boolean automatico = false;
    private  long id_articulo=0;
    /**
     * Tariff used as the turno filter when repricing; it defaults to 1 and only takes effect if
     * set before Rellena_Datos_Menu.
     */
    private  int id_tarifa=1;
    private  Context ctx=null;


    public Context getCtx() {
        return ctx;
    }

    public void setCtx(Context ctx) {
        this.ctx = ctx;
    }

    public Menu()
    {

    }
    public Menu(Context context)
    {
        AppLog.d("ClsMenu","Iniciada");
        ctx=context;
    }


    /**
     * Reads the cursor's current row, so the caller must have positioned it. Numeric columns are
     * read as strings and parsed, and any nonzero integer counts as true. A value that fails to
     * parse here is not caught and leaves the method. Example: importe "3.50", importe_actual "1",
     * tarifa 2 and a prices row with precio "4.00" give an amount of 4.0; with no matching price
     * row the amount stays 3.5.
     */
    public void Rellena_Datos_Menu(Cursor Datos){
        Cursor precios;
        String sentencia;



        AppLog.d(TAG,"RellenaDatosArticulos de la base de datos");


        setImporte (Double.valueOf(Datos.getString(Datos.getColumnIndex("importe")).toString()));
        setImporte_actual(Integer.valueOf(Datos.getString(Datos.getColumnIndex("importe_actual")).toString()) != 0);
        setAditivos_a_cero(Integer.valueOf(Datos.getString(Datos.getColumnIndex("aditivos_a_cero")).toString()) != 0);
        setAutomatico(Integer.valueOf(Datos.getString(Datos.getColumnIndex("automatico")).toString()) != 0);
        id_articulo = Integer.valueOf(Datos.getString(Datos.getColumnIndex("id_articulo")).toString());




        // Con importe actual, el precio se toma de la tabla de precios para la tarifa
        if (isImporte_actual()) {
            sentencia= "Select * from precios where id_articulo="+ String.valueOf(id_articulo)+" AND turno="+getId_tarifa();

            precios = db.rawQuery(sentencia, null);
            if (precios!=null)
            {
                if (precios.getCount() > 0) {
                    try {
                        precios.moveToFirst();

                        // Only the first matching price row is used, and a non-numeric precio sets
                        // the amount to zero rather than keeping the row's value.
                        importe = Double.valueOf(precios.getString(precios.getColumnIndex("precio")).toString());

                    }
                    catch(NumberFormatException e){
                        e.printStackTrace();
                        // igualamos a cero
                        importe = 0;

                    }

                }
                precios.close();
            }

        }

    }

    public double getImporte() {
        return importe;
    }

    public void setImporte(double importe) {
        this.importe = importe;
    }

    public boolean isImporte_actual() {
        return importe_actual;
    }

    public void setImporte_actual(boolean importe_actual) {
        this.importe_actual = importe_actual;
    }

    public boolean isAditivos_a_cero() {
        return aditivos_a_cero;
    }

    public void setAditivos_a_cero(boolean aditivos_a_cero) {
        this.aditivos_a_cero = aditivos_a_cero;
    }

    public boolean isAutomatico() {
        return automatico;
    }

    public void setAutomatico(boolean automatico) {
        this.automatico = automatico;
    }


    public int getId_tarifa() {
        return id_tarifa;
    }

    public void setId_tarifa(int id_tarifa) {
        this.id_tarifa = id_tarifa;
    }

    // Escribe data base
    public void setDB(SQLiteDatabase database)
    {
        db=database;
    }


}
