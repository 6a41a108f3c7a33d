/*
 * Models one family of sale-item additives and its option flags, backed by a SQLite database.
 * setId_familia_Aditivos reads the family row into the flags, and it must run before
 * Cargar_Aditivos, which uses the id and those flags to build listAdditives from aditivos.
 * Cargar_Aditivos prices each additive by the current rate from aditivos_precios_turnos, and
 * aplicarTarifa re-prices the same list later for another rate. Selected entries are totalled by
 * getAdditiveCatTotalPriceWithOrWithoutTax and turned into JSON or string lists for output.
 * Montar_Desde_Json and addManualAdditive add selected entries without touching the database.
 */
package Pridario;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import controles.Tpv;

import belriNix.EncodeFunctions;
import belriNix.MathFunctions;
import belriNix.Money;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.Globals;

public class AdditiveCategory {

    String TAG="additiveCategory";

    /**
     * Cargar_Aditivos returns at once when this list is non-empty, so entries added by
     * Montar_Desde_Json, addManualAdditive or copy stop a later database load. copy and
     * aplicarTarifa accept null entries; the other loops call methods on every element.
     */
    public List<Additives> listAdditives = new ArrayList<Additives>();
    private int additiveCategoryId=0;
    /**
     * A value of zero or below makes Cargar_Aditivos fall back to the rate of Tpv.currentSell for
     * price lookups.
     */
    private int rateId=0;
    private String name="";
    private int color=0;
    private boolean aditivo_seleccionado=false;
    private boolean admite_con_sin=false;
    private boolean informativo=false;
    private boolean IvaIncluido=false;
    private boolean admite_doble_de=false;
    private boolean seleccion_simple=false;
    private boolean seleccion_obligada=false;
    private boolean mostrar_obligada=false;
    private boolean admite_sin_resta=false;
    private boolean rangos_sumables=false;
    private boolean aditivos_a_cero=false;


    private int Rangos_Id_Grupo=0;

    /**
     * Stays null with the no-argument constructor. aplicarTarifa returns early in that case, and
     * the loading methods need a real handle.
     */
    private SQLiteDatabase db = null;

    public AdditiveCategory(){

    }





    /**
     * Only stores the handle and logs. The family and its additives are loaded later by
     * setId_familia_Aditivos and Cargar_Aditivos, in that order.
     */
    public AdditiveCategory ( SQLiteDatabase db){

        AppLog.d(TAG, "Iniciada");
        this.db=db;

    }



    public boolean isAditivos_a_cero() {
        return aditivos_a_cero;
    }

    public void setAditivos_a_cero(boolean aditivos_a_cero) {
        this.aditivos_a_cero = aditivos_a_cero;
    }

    public int getRangos_Id_Grupo() {
        return Rangos_Id_Grupo;
    }

    public void setRangos_Id_Grupo(int rangos_Id_Grupo) {
        Rangos_Id_Grupo = rangos_Id_Grupo;
    }

    public boolean isAdmite_con_sin() {
        return admite_con_sin;
    }

    public void setAdmite_con_sin(boolean admite_con_sin) {
        this.admite_con_sin = admite_con_sin;
    }

    public boolean isAdmite_doble_de() {
        return admite_doble_de;
    }

    public void setAdmite_doble_de(boolean admite_doble_de) {
        this.admite_doble_de = admite_doble_de;
    }

    public boolean isSeleccion_simple() {
        return seleccion_simple;
    }

    public void setSeleccion_simple(boolean seleccion_simple) {
        this.seleccion_simple = seleccion_simple;
    }

    public boolean isSeleccion_obligada() {
        return seleccion_obligada;
    }

    public void setSeleccion_obligada(boolean seleccion_obligada) {
        this.seleccion_obligada = seleccion_obligada;
    }

    public boolean isAdmite_sin_resta() {
        return admite_sin_resta;
    }

    public void setAdmite_sin_resta(boolean admite_sin_resta) {
        this.admite_sin_resta = admite_sin_resta;
    }

    public boolean isRangos_sumables() {
        return rangos_sumables;
    }

    public void setRangos_sumables(boolean rangos_sumables) {
        this.rangos_sumables = rangos_sumables;
    }

    public int getAdditiveCategoryId() {
        return additiveCategoryId;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setRateId(int rate_id) {
        this.rateId = rate_id;
    }

    /**
     * With cargarAditivos false, only the id and the zero-price flag are stored and no query runs.
     * With it true, the family row fills the flags through RellenaDatos, and a missing row throws
     * RuntimeException. For example, id 7 builds "Select * from familias_aditivos Where
     * id_familia_aditivos=7 order by nombre".
     */
    public void setId_familia_Aditivos(int id_familia_aditivos, boolean cargarAditivos, boolean aditivos_a_cero) {

        setAditivos_a_cero(aditivos_a_cero);

        if (cargarAditivos) {


            AppLog.d(TAG, "id_familia->" + id_familia_aditivos);

            String sql = "Select * from familias_aditivos Where id_familia_aditivos=" + id_familia_aditivos+" order by nombre";

            AppLog.d(TAG,"Sql->"+sql);
            Cursor c = db.rawQuery(sql, null);
            if (c != null && c.getCount() > 0) {
                // Only the first row is used, even when several rows match.
                if (c.moveToNext()) {

                    this.RellenaDatos(c);

                }
            }
            else
                    throw new RuntimeException("Familia de aditivos no encontrado");
            if (c != null)
                c.close();
        }
        // Assigned after the load, so this argument wins over the id that RellenaDatos read from
        // the row.
        this.additiveCategoryId = id_familia_aditivos;
    }

    public boolean isMostrar_obligada() {
        return mostrar_obligada;
    }

    public void setMostrar_obligada(boolean mostrar_obligada) {
        this.mostrar_obligada = mostrar_obligada;
    }

    public String getName() {
        return name;
    }

    public void setName(String nombre) {
        this.name = nombre;
    }


    /**
     * The db handle is shared, not reopened. Every field is copied, and each additive is copied
     * through Additives.copy, with null entries kept as null in the same positions.
     */
    public AdditiveCategory copy() {

        AdditiveCategory copia= new AdditiveCategory(this.db);

        copia.additiveCategoryId=this.additiveCategoryId;
        copia.rateId=this.rateId;
        copia.name=this.name;
        copia.color=this.color;

        copia.aditivo_seleccionado=this.aditivo_seleccionado;
        copia.admite_con_sin=this.admite_con_sin;
        copia.informativo=this.informativo;
        copia.IvaIncluido=this.IvaIncluido;
        copia.admite_doble_de=this.admite_doble_de;
        copia.seleccion_simple=this.seleccion_simple;
        copia.seleccion_obligada=this.seleccion_obligada;
        copia.mostrar_obligada=this.mostrar_obligada;
        copia.admite_sin_resta=this.admite_sin_resta;
        copia.rangos_sumables=this.rangos_sumables;
        copia.aditivos_a_cero=this.aditivos_a_cero;
        
        copia.Rangos_Id_Grupo=this.Rangos_Id_Grupo;

        for ( int ia=0;ia<this.listAdditives.size();ia++) {
            Additives aditivo = this.listAdditives.get(ia);
            copia.listAdditives.add(aditivo == null ? null : aditivo.copy());
        }



        return copia;

    }

    /**
     * Builds one Additives object per aditivos row of this family. Each object carries the
     * family's group, summable and subtraction settings, so it can be priced and totalled on its
     * own.
     */
    public void Cargar_Aditivos() {

        // Acts as a load-once guard. Clearing listAdditives is the only way to force a reload.
        if (this.listAdditives.size() > 0)
            return;

        // Example: with rateId 0 and a current sale on rate 3, the price lookup below uses
        // turno=3. With no current sale, the value stays as it is and is passed to the lookup
        // unchanged.
        int tarifaActual = this.rateId;
        if (tarifaActual <= 0) {
            if (Tpv.currentSell != null) {
                tarifaActual = Tpv.currentSell.getId_tarifa();
            }
        }

        // Rows are sorted by the orden column first and then by name without regard to case, which
        // fixes the order of listAdditives.
        String sql = "SELECT id_aditivo, nombre, peso, precio, color " +
                "  FROM aditivos " +
                " WHERE aditivos.id_familia_aditivos = " + additiveCategoryId + " ORDER BY aditivos.orden,aditivos.nombre COLLATE NOCASE";

        Cursor cursor = db.rawQuery(sql, null);
        AppLog.d(TAG,sql);


        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                Additives additiveObj = new Additives();
                additiveObj.setAdditiveId(cursor.getInt(cursor.getColumnIndex("id_aditivo")));
                additiveObj.setName(cursor.getString(cursor.getColumnIndex("nombre")).toString());
                additiveObj.setColor(cursor.getInt(cursor.getColumnIndex("color")));

                // Zero-price and informative families skip the price query entirely and store 0.
                if (isAditivos_a_cero()||isInformativo()) { // Precio siempre cero o familia informativa
                    additiveObj.setAdditivePriceWithOrWithoutTax(0);
                    AppLog.d(TAG, "Aditivos a cero o informativo a0=" + String.valueOf(isAditivos_a_cero()));
                    AppLog.d(TAG, "Aditivos a cero o informativo i=" + String.valueOf(isInformativo()));
                }
                else {




                    // A price row for the rate wins over the precio column of aditivos. For
                    // example, a base of 1.50 and a rate row of 2.00 stores 2.00. With no rate
                    // row, the base price is used.
                    String sqlPrecio = "SELECT precio FROM aditivos_precios_turnos WHERE turno=? AND id_aditivo=? LIMIT 1";
                     AppLog.d(TAG, "Cargar_Aditivos: Precios SQL=" + sqlPrecio);
                    Cursor cPrecio = db.rawQuery(sqlPrecio, new String[]{String.valueOf(tarifaActual), String.valueOf(additiveObj.getAdditiveId())});
                    try {
                        if (cPrecio != null && cPrecio.moveToFirst()) {
                            Double price=Globals.get_secure_double(cPrecio.getString(cPrecio.getColumnIndex("precio")));
                            additiveObj.setAdditivePriceWithOrWithoutTax(price);
                            AppLog.d(TAG,"Cargar_Aditivos:Aditivos tarifa="+tarifaActual+" p="+price);
                        } else {
                            Double price=Globals.get_secure_double(cursor.getString(cursor.getColumnIndex("precio")));
                            additiveObj.setAdditivePriceWithOrWithoutTax(price);
                            AppLog.d(TAG,"Cargar_Aditivos:Aditivos precio base p="+price);
                        }
                    } finally {
                        // Closed in finally, so the per-additive cursor is released even if
                        // reading the price throws.
                        if (cPrecio != null) cPrecio.close();
                    }
                }  



                // Unlike the prices, the weight text is parsed with Double.valueOf, so a
                // non-numeric peso throws NumberFormatException here.
                additiveObj.setWeight(Double.valueOf(cursor.getString(cursor.getColumnIndex("peso")).toString()));
                additiveObj.setAdditiveCategoryID(additiveCategoryId);
                // Family-level settings are copied onto each additive. Changing the family flags
                // afterwards does not update additives that are already loaded.
                additiveObj.setSummableRangeId(this.getRangos_Id_Grupo());
                additiveObj.setSummableByRanges(this.isRangos_sumables());
                additiveObj.setSubtractionWithout(this.isAdmite_sin_resta());

                this.listAdditives.add(additiveObj);


            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * The new rate is stored before the null checks, so it is kept even when no prices change.
     * isBroshureCustomer, a zero-price family and an informative family each force every price to
     * 0.
     */
    public void aplicarTarifa(int id_tarifa, boolean isBroshureCustomer) {

        this.rateId = id_tarifa;
        if (db == null || listAdditives == null) {
            return;
        }

        // Example: a brochure customer gets 0 for every additive, even if the family normally
        // charges.
        boolean clearPrices = (isBroshureCustomer || this.isAditivos_a_cero() || this.isInformativo());

        for (int i = 0; i < listAdditives.size(); i++) {
            Additives aditivoObj = listAdditives.get(i);
            if (aditivoObj == null) {
                continue;
            }

            double price;

            if (clearPrices) {
                price = 0.0;
            } else {
                // Por defecto: precio base
                price = aditivoObj.getBasePrice();

                // Intentar coger precio del turno si existe (si no, queda el base)
                Cursor cPrecio = null;
                try {
                    // The LEFT JOIN with COALESCE returns the rate price when a row exists for
                    // this rate and falls back to aditivos.precio otherwise. Both cases are
                    // handled in one query.
                    cPrecio = db.rawQuery(
                            "SELECT COALESCE(apt.precio, a.precio) AS precio " +
                            "FROM aditivos a " +
                            "LEFT JOIN aditivos_precios_turnos apt " +
                            "ON apt.id_aditivo=a.id_aditivo AND apt.turno=? " +
                            "WHERE a.id_aditivo=? " +
                            "LIMIT 1",
                            new String[]{String.valueOf(rateId), String.valueOf(aditivoObj.getAdditiveId())});

                    if (cPrecio != null && cPrecio.moveToFirst()) {
                        price = Globals.get_secure_double(cPrecio.getString(cPrecio.getColumnIndex("precio")));
                    }
                } catch (Exception e) {
                    AppLog.w(TAG, "No se pudo aplicar la tarifa al aditivo " + aditivoObj.getAdditiveId(), e);
                } finally {
                    if (cPrecio != null) cPrecio.close();
                }
            }

            aditivoObj.setAdditivePriceWithOrWithoutTax(price);
        }
    }


    public boolean isAditivo_seleccionado() {
        return aditivo_seleccionado;
    }

    public void setAditivo_seleccionado(boolean aditivo_seleccionado) {
        this.aditivo_seleccionado = aditivo_seleccionado;
    }

    /**
     * Sums every additive's total. Without subtraction allowed, a negative sum is clamped to 0.
     * Example: totals of -0.50 and +0.20 give -0.30 when admite_sin_resta is set, and 0 otherwise.
     * The result is rounded to two decimals by Money.
     */
    public double getAdditiveCatTotalPriceWithOrWithoutTax() {
        double total = 0;
        double realTotal = 0;
        for (int x = 0; x < listAdditives.size(); x++) {
            realTotal += listAdditives.get(x).getAdditiveTotalPriceWithOrWithoutTax();
        }
        if (admite_sin_resta) {
            total = realTotal;
        } else {
            total = realTotal < 0 ? 0 : realTotal;
        }

        AppLog.d(TAG, " ->getAdditiveCatTotalPriceWithOrWithoutTax=" + total);


        return Money.roundToTwoDecimals(total);
    }



    /**
     * Each additive whose getAdditiveNameIfSelected(false) text is non-empty becomes a JSON string
     * with nombre, doblede and precio. Additives with an empty name text are skipped.
     */
    public ArrayList<String> Dame_Array_Aditivos_Seleccionados() {

        ArrayList<String> arrayList = new ArrayList<String>();

        AppLog.d(TAG,"Dame_Array_Aditivos_Seleccionados->Montado aditivos cada add-> "+listAdditives.size());


        for (int x = 0; x < listAdditives.size(); x++) {

            String linea = listAdditives.get(x).getAdditiveNameIfSelected(false);

            if (!linea.equals("")) {

                JSONObject json = new JSONObject();

                try {
                    AppLog.d(TAG,"Dame_Array_Aditivos_Seleccionados->Montado aditivos cada add->  ->> "+linea);
                    json.put("nombre", linea);
                    json.put("doblede", listAdditives.get(x).isDoubleOf());
                    json.put("precio",  listAdditives.get(x).getAdditivePriceWithOrWithoutTax());

                    arrayList.add(json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return arrayList;
    }

    /**
     * Maps the family row onto the flags, treating any non-zero integer column as true.
     * informativo and IvaIncluido are not read here.
     */
    private void RellenaDatos(Cursor cursor) {

        // The name is set directly and then again through setName with the same column value.
        additiveCategoryId       = cursor.getInt(cursor.getColumnIndex("id_familia_aditivos"));
        name             = cursor.getString(cursor.getColumnIndex("nombre"));

        this.setName(cursor.getString(cursor.getColumnIndex("nombre")).toString());
        this.setAdmite_con_sin(cursor.getInt(cursor.getColumnIndex("con_sin")) == 0 ? false : true);
        this.setAdmite_doble_de(cursor.getInt(cursor.getColumnIndex("doble")) == 0 ? false : true);
        this.setAdmite_sin_resta(cursor.getInt(cursor.getColumnIndex("sin_resta")) == 0 ? false : true);
        this.setSeleccion_obligada(cursor.getInt(cursor.getColumnIndex("obligada")) == 0 ? false : true);
        this.setMostrar_obligada(cursor.getInt(cursor.getColumnIndex("mostrar_obligada")) == 0 ? false : true);
        this.setRangos_sumables(cursor.getInt(cursor.getColumnIndex("sumable")) == 0 ? false : true);
        this.setRangos_Id_Grupo(cursor.getInt(cursor.getColumnIndex("grupo")));
        this.setSeleccion_simple(cursor.getInt(cursor.getColumnIndex("simple")) == 0 ? false : true);

        // getColumnIndex returns -1 when a column is absent, so a row without color gives color 0
        // instead of failing. The other columns are read without this check.
        int iColor = cursor.getColumnIndex("color");
        this.setColor(iColor >= 0 ? cursor.getInt(iColor) : 0);

    }

    /**
     * Returns null rather than an empty array when no additive is selected, so callers must handle
     * null.
     */
    public JSONArray getJsonAdditives() {

        JSONArray jsonToReturn = new JSONArray();
        Boolean add = false;

        for (int x = 0; x < listAdditives.size(); x++) {
            AppLog.d(TAG,"JsonData:"+listAdditives.get(x).getName() + " ->seleccionado?"+listAdditives.get(x).isSelected());
            if (listAdditives.get(x).isSelected()) {
                jsonToReturn.put(listAdditives.get(x).getJsonAdditiveObj());
                add = true;
            }
        }
        if (add) {
            return jsonToReturn;
        }
        else
            return null;

    }

    /**
     * Same contract as getJsonAdditives, except that selected additives whose V5 object is null
     * are skipped and do not count as added.
     */
    public JSONArray getJsonV5Additives() {
        JSONArray jsonToReturn = new JSONArray();
        Boolean add = false;

        for (int x = 0; x < listAdditives.size(); x++) {
            if (listAdditives.get(x).isSelected()) {
                JSONObject obj = listAdditives.get(x).getJsonV5AdditiveObj();
                if (obj != null) {
                    jsonToReturn.put(obj);
                    add = true;
                }
            }
        }

        return add ? jsonToReturn : null;
    }

    /**
     * Rebuilds one selected additive from a stored line. The family subtraction flag is reset only
     * for the first restored additive, so after several calls it is set if any of them subtracts.
     */
    public void Montar_Desde_Json(double base_price, JSONObject json) {

        if (this.listAdditives.isEmpty())
            this.setAdmite_sin_resta(false);

        Additives additiveObj= new Additives();


        try {
            
            additiveObj.setSelected(true);
            // The nested optInt defaults give the key priority idaditivo, then additive_id, then
            // id_aditivo, and finally 0 if none of them is present.
            int additiveId = json.optInt("idaditivo",
                    json.optInt("additive_id",
                            json.optInt("id_aditivo", 0)));
            additiveObj.setAdditiveId(additiveId);

           // A blank "name" falls back to the base64 text under nombreaditivo, which is decoded
           // with EncodeFunctions.
           String additiveName = json.optString("name", "").trim();
            if (additiveName.equals("")) {
                String rawName = json.optString("nombreaditivo", "");
                additiveName = EncodeFunctions.decodificar_base64_iso(rawName);
                AppLog.d(TAG, "BASE64_TEXT_DECODE_USED source=additive_category_local_json key=nombreaditivo raw="
                        + EncodeFunctions.safeBase64Log(rawName)
                        + " decoded=" + EncodeFunctions.safeBase64Log(additiveName));
            }
            additiveObj.setName(additiveName);

            // The key priority is precio_base, then base_price, then precio. The stored price is
            // always the absolute value, or 0 for informative families, and the sign is used
            // below.
            double additivePrice = json.optDouble("precio_base",
                    json.optDouble("base_price",
                            json.optDouble("precio", 0d)));
            if (isInformativo())
                additiveObj.setAdditivePriceWithOrWithoutTax(0);
            else
                additiveObj.setAdditivePriceWithOrWithoutTax(Math.abs(additivePrice));

            additiveObj.setWeight(json.optDouble("peso",
                    json.optDouble("weight", 0d)));

            additiveObj.setAdditiveCategoryID(additiveCategoryId);
            additiveObj.setSummableRangeId(json.optInt("grupo",
                    json.optInt("group_number", 0)));
            additiveObj.setSummableByRanges(MathFunctions.objectToBool(json.opt("sumable")));
            additiveObj.setWithWithout(MathFunctions.objectToBool(json.opt(json.has("con") ? "con" : "with_additive")));
            additiveObj.setIsDoubleOf(MathFunctions.objectToBool(json.opt(json.has("doble") ? "doble" : "double_additive")));
            boolean subtractionWithout;
            // Explicit sinresta or subtract_without keys take precedence. Otherwise a negative
            // price marks subtraction. Example: precio -0.50 with neither key stores 0.50, sets
            // subtractionWithout, and turns on the family's admite_sin_resta.
            if (json.has("sinresta") || json.has("subtract_without"))
                subtractionWithout = MathFunctions.objectToBool(json.opt(json.has("sinresta") ? "sinresta" : "subtract_without"));
            else
                subtractionWithout = additivePrice < 0;
            additiveObj.setSubtractionWithout(subtractionWithout);
            if (subtractionWithout)
                this.setAdmite_sin_resta(true);
            AppLog.d(TAG, "ADDITIVE_LOCAL_RESTORED id=" + additiveObj.getAdditiveId()
                    + " family=" + additiveCategoryId
                    + " name=" + additiveObj.getName());

        } catch (Exception e) {
            AppLog.e(TAG, "Cannot restore local additive payload=" + json, e);
        }


        this.listAdditives.add(additiveObj);
    }

    /**
     * Adds a free-text additive that is already selected and marked as "with". Its id, category,
     * price and weight are all 0, so it changes no totals.
     */
    public void addManualAdditive(String additiveName) {
        Additives additiveObj = new Additives();
        additiveObj.setSelected(true);
        additiveObj.setAdditiveId(0);
        additiveObj.setName(additiveName);
        additiveObj.setAdditivePriceWithOrWithoutTax(0);
        additiveObj.setWeight(0);
        additiveObj.setAdditiveCategoryID(0);
        additiveObj.setSummableRangeId(0);
        additiveObj.setSummableByRanges(false);
        additiveObj.setWithWithout(true);
        this.listAdditives.add(additiveObj);
    }

    /**
     * Clears the selection flags only; the list itself and its prices stay loaded.
     */
    public void unselectAll() {
        for (int x = 0; x < listAdditives.size(); x++) {
            listAdditives.get(x).setSelected(false);
        }
    }

    public boolean isInformativo() {
        return informativo;
    }

    public void setInformativo(boolean informativo) {
        this.informativo = informativo;
    }

    public boolean isIvaIncluido() {
        return IvaIncluido;
    }

    public void setIvaIncluido(boolean ivaIncluido) {
        IvaIncluido = ivaIncluido;
    }
}
