/*
 * Describes the local point-of-sale database as JSON and builds the rows of the familias_funciones
 * button table. getJsonArrayDB gathers one descriptor per table. Each descriptor pairs a
 * column-to-type map under datos_tipos with a column-to-default map under datos_defecto, and both
 * maps come from one private builder called with true and then false. Programar_funciones reads
 * payment methods, hidden function names and salons through DatabaseProvider, mixes them with
 * flags from Globals into a tree of rows linked by id_familia and id_padre, and hands the result
 * to an AsyncMountDb task together with the caller's callback. The only shared state is the static
 * Activity, which each Programar_funciones call sets before using it for string resources and the
 * package check.
 */
package sincronizar;

import DorroRex.AsyncMountDb;
import DorroRex.AsyncResponse;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;

import com.app.R;

import belriNix.EncodeFunctions;

import functions.Functions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.Globals;
import pos.bralato.virtuapos.FunctionConfigTransfer;

public class generar_bases_datos {
    /**
     * Log tag passed to every AppLog call in this class; it is static and not final, so any code
     * in the class could reassign it.
     */
    private static String TAG = "Clase-generar_bases_datos";
    /**
     * Set at the start of each Programar_funciones call and read only by that method, for
     * getString/getResources and for the installed-package check. Because it is static, a later
     * call replaces it, and two overlapping calls would share whichever Activity was assigned
     * last.
     */
    private static Activity mActivity;

    /**
     * Builds the full schema description as a JSON array of 32 descriptors, one per table, in the
     * order of the put calls below. The array position follows that order, so a consumer that
     * walks the array sees familias first and mesas_nombre last. No database access happens here:
     * every descriptor is built fresh from constant builders, so repeated calls return equal but
     * separate objects.
     */
    public static JSONArray getJsonArrayDB(){
        JSONArray datos = new JSONArray();
        // The first sixteen descriptors cover articles, payment methods, menus, sizes, colours,
        // functions, waiters, prices and additives. familias_funciones sits in the middle of this
        // run and uses the schema builder anadir_json_funcion, not the row builder used by
        // Programar_funciones.
        datos.put(generar_tabla_familias());
        datos.put(generar_tabla_formas_de_pago());
        datos.put(generar_tabla_familias_menus());
        datos.put(generar_tabla_menus_grupos_nombre());
        datos.put(generar_tabla_tallas());
        datos.put(generar_tabla_colores());
        datos.put(generar_tabla_grupos_tallas());
        datos.put(generar_tabla_grupos_colores());
        datos.put(generar_tabla_familias_funciones());
        datos.put(generar_tabla_menus());
        datos.put(generar_tabla_camarero());
        datos.put(generar_tabla_precios());
        datos.put(generar_tabla_familias_aditivos());
        datos.put(generar_tabla_aditivos());
        datos.put(generar_tabla_aditivos_precios_turnos());
        datos.put(generar_tabla_articulos_aditivos());

        // Special shifts, article barcodes and rate tables follow the core catalogue; their tabla
        // names are written in lower case, with the "turnosespeciales" and "articulos_codigos"
        // spellings set inside the generators.
        datos.put(generar_tabla_TurnosEspeciales());
        datos.put(generar_tabla_ArticulosCodigos());
        datos.put(generar_tabla_Tarifas());

        // Salon layout, per-table positions and stored ticket JSON come next; json_tickets is the
        // only table whose data column is typed TEXT instead of CHAR.
        datos.put(generar_tabla_salones());
        datos.put(generar_tabla_salonesdatos());
        datos.put(generar_tabla_json_tickets());

        // Nine improuter tables describe printers, drawers, formats, send routing and print jobs
        // and blocks; mesas_nombre is appended after them as the last descriptor.
        datos.put(generar_tabla_improuter_config_state());
        datos.put(generar_tabla_improuter_printers());
        datos.put(generar_tabla_improuter_cash_drawers());
        datos.put(generar_tabla_improuter_order_formats());
        datos.put(generar_tabla_improuter_send_templates());
        datos.put(generar_tabla_improuter_send_actions());
        datos.put(generar_tabla_improuter_send_operations());
        datos.put(generar_tabla_improuter_print_jobs());
        datos.put(generar_tabla_improuter_print_blocks());
        datos.put(generar_tabla_mesas_nombre());

        return datos;
    }

    /**
     * Every generar_tabla_* method has the same shape: a JSONObject with the table name under
     * "tabla", the builder's output for true under "datos_tipos" and its output for false under
     * "datos_defecto". Calling one builder twice keeps both maps on the same set of column keys,
     * as long as the two branches of the builder list the same columns.
     */
    public static JSONObject generar_tabla_json_tickets() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "json_tickets");
            tabla.put("datos_tipos", anadir_json_JsonTickets(true));
            tabla.put("datos_defecto", anadir_json_JsonTickets(false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tabla;
    }

    /**
     * Descriptor for improuter_config_state. Unlike most tables, its default row carries id "1",
     * active "1", a 5000 value for printer_timeout_ms and 3 for printer_max_retries, so the
     * default row is not all zeros.
     */
    public static JSONObject generar_tabla_improuter_config_state() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "improuter_config_state");
            tabla.put("datos_tipos", anadir_json_improuter_config_state(true));
            tabla.put("datos_defecto", anadir_json_improuter_config_state(false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tabla;
    }

    /**
     * Descriptor for improuter_printers. Its defaults pre-fill port 9100, four column-count values
     * and is_check_status_before_print "1", while id and backup_printer_id default to 0.
     */
    public static JSONObject generar_tabla_improuter_printers() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "improuter_printers");
            tabla.put("datos_tipos", anadir_json_improuter_printers(true));
            tabla.put("datos_defecto", anadir_json_improuter_printers(false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tabla;
    }

    /**
     * Descriptor for improuter_cash_drawers, which links each drawer to a printer_id and keeps two
     * command strings, both defaulting to the empty quoted literal.
     */
    public static JSONObject generar_tabla_improuter_cash_drawers() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "improuter_cash_drawers");
            tabla.put("datos_tipos", anadir_json_improuter_cash_drawers(true));
            tabla.put("datos_defecto", anadir_json_improuter_cash_drawers(false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tabla;
    }

    /**
     * Descriptor for improuter_order_formats: a named format with title, body and footer texts,
     * plus a matching title, body and footer for additives, all defaulting to empty quoted
     * strings.
     */
    public static JSONObject generar_tabla_improuter_order_formats() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "improuter_order_formats");
            tabla.put("datos_tipos", anadir_json_improuter_order_formats(true));
            tabla.put("datos_defecto", anadir_json_improuter_order_formats(false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tabla;
    }

    /**
     * Descriptor for improuter_send_templates: id, name and the is_no_print flag, which defaults
     * to "0".
     */
    public static JSONObject generar_tabla_improuter_send_templates() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "improuter_send_templates");
            tabla.put("datos_tipos", anadir_json_improuter_send_templates(true));
            tabla.put("datos_defecto", anadir_json_improuter_send_templates(false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tabla;
    }

    /**
     * Descriptor for improuter_send_actions, a row of three ids tying a send template to a printer
     * and an order format; every default is "0".
     */
    public static JSONObject generar_tabla_improuter_send_actions() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "improuter_send_actions");
            tabla.put("datos_tipos", anadir_json_improuter_send_actions(true));
            tabla.put("datos_defecto", anadir_json_improuter_send_actions(false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tabla;
    }

    /**
     * Descriptor for improuter_send_operations, which pairs a pos_id, a from/to table-number
     * range, a plu and a category with a send_template_id.
     */
    public static JSONObject generar_tabla_improuter_send_operations() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "improuter_send_operations");
            tabla.put("datos_tipos", anadir_json_improuter_send_operations(true));
            tabla.put("datos_defecto", anadir_json_improuter_send_operations(false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tabla;
    }

    /**
     * Descriptor for improuter_print_jobs; the status default is the quoted literal 'pending', not
     * an empty string.
     */
    public static JSONObject generar_tabla_improuter_print_jobs() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "improuter_print_jobs");
            tabla.put("datos_tipos", anadir_json_improuter_print_jobs(true));
            tabla.put("datos_defecto", anadir_json_improuter_print_jobs(false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tabla;
    }

    /**
     * Descriptor for improuter_print_blocks, the widest improuter table: a job/block guid pair,
     * the printer's name, ip and port copied into the row, retry counters, last error and rendered
     * text. Status defaults to 'pending' and printer_port to 9100, the same as the printers table.
     */
    public static JSONObject generar_tabla_improuter_print_blocks() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "improuter_print_blocks");
            tabla.put("datos_tipos", anadir_json_improuter_print_blocks(true));
            tabla.put("datos_defecto", anadir_json_improuter_print_blocks(false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tabla;
    }

    /**
     * Descriptor for familias, built by anadir_json_Familias. It is the first entry placed by
     * getJsonArrayDB.
     */
    public static JSONObject generar_tabla_familias() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "familias");
            tabla.put("datos_tipos", anadir_json_Familias(true));
            tabla.put("datos_defecto", anadir_json_Familias(false));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tabla;
    }

    /**
     * Descriptor for salones. Programar_funciones separately reads this table's id_salon and
     * nombre columns to build one SALON button per salon.
     */
    public static JSONObject generar_tabla_salones() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "salones");
            tabla.put("datos_tipos", anadir_json_Salones(true));
            tabla.put("datos_defecto", anadir_json_Salones(false));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tabla;
    }

    /**
     * Descriptor for mesas_nombre: table number, name and a manual flag. getJsonArrayDB adds it
     * last, after the improuter group.
     */
    public static JSONObject generar_tabla_mesas_nombre() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "mesas_nombre");
            tabla.put("datos_tipos", anadir_json_mesas_nombre(true));
            tabla.put("datos_defecto", anadir_json_mesas_nombre(false));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tabla;
    }

    /**
     * Descriptor for salonesdatos, giving each table (mesa) inside a salon its left, top, height
     * and width.
     */
    public static JSONObject generar_tabla_salonesdatos() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "salonesdatos");
            tabla.put("datos_tipos", anadir_json_SalonesDatos(true));
            tabla.put("datos_defecto", anadir_json_SalonesDatos(false));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tabla;
    }

    /**
     * Descriptor for familias_menus, which repeats most familias columns but adds id_menu and
     * id_grupo and drops the icon, purchase price and image columns.
     */
    public static JSONObject generar_tabla_familias_menus() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "familias_menus");
            tabla.put("datos_tipos", anadir_json_familias_menus(true));
            tabla.put("datos_defecto", anadir_json_familias_menus(false));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tabla;
    }

    /**
     * Descriptor for formas_de_pago. Programar_funciones reads this table's efectivo, tarjeta,
     * invitacion, cheque, chequeesp and dinerointerno columns to pick each payment button's icon.
     */
    public static JSONObject generar_tabla_formas_de_pago() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "formas_de_pago");
            tabla.put("datos_tipos", anadir_json_formas_de_pago(true));
            tabla.put("datos_defecto", anadir_json_formas_de_pago(false));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tabla;
    }

    /**
     * Descriptor for menus_grupos_nombre: a named group inside a menu, plus a numeric separador
     * column.
     */
    public static JSONObject generar_tabla_menus_grupos_nombre() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "menus_grupos_nombre");
            tabla.put("datos_tipos", anadir_json_menus_grupos_nombre(true));
            tabla.put("datos_defecto", anadir_json_menus_grupos_nombre(false));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tabla;
    }

    /**
     * Descriptor for tallas: internal id, numeric code and name for each size.
     */
    public static JSONObject generar_tabla_tallas() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "tallas");
            tabla.put("datos_tipos", anadir_json_tallas(true));
            tabla.put("datos_defecto", anadir_json_tallas(false));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tabla;
    }

    /**
     * Descriptor for colores, shaped exactly like tallas but keyed by id_color and cod_color.
     */
    public static JSONObject generar_tabla_colores() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "colores");
            tabla.put("datos_tipos", anadir_json_colores(true));
            tabla.put("datos_defecto", anadir_json_colores(false));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tabla;
    }

    /**
     * Descriptor for grupos_tallas, a two-column link table from id_talla to id_grupo_talla.
     */
    public static JSONObject generar_tabla_grupos_tallas() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "grupos_tallas");
            tabla.put("datos_tipos", anadir_json_grupos_tallas(true));
            tabla.put("datos_defecto", anadir_json_grupos_tallas(false));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tabla;
    }

    /**
     * Descriptor for grupos_colores, the colour counterpart of grupos_tallas.
     */
    public static JSONObject generar_tabla_grupos_colores() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "grupos_colores");
            tabla.put("datos_tipos", anadir_json_grupos_colores(true));
            tabla.put("datos_defecto", anadir_json_grupos_colores(false));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tabla;
    }

    /**
     * Descriptor whose tabla value is the all-lowercase "turnosespeciales", even though the method
     * name is mixed case.
     */
    public static JSONObject generar_tabla_TurnosEspeciales() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "turnosespeciales");
            tabla.put("datos_tipos", anadir_json_turnosespeciales(true));
            tabla.put("datos_defecto", anadir_json_turnosespeciales(false));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tabla;
    }

    /**
     * Descriptor for familias_funciones using anadir_json_funcion. That builder includes
     * group_password and min_level, which the row builder anadir_json_datos_funcion does not emit.
     */
    public static JSONObject generar_tabla_familias_funciones() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "familias_funciones");
            tabla.put("datos_tipos", anadir_json_funcion(true));
            tabla.put("datos_defecto", anadir_json_funcion(false));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tabla;
    }

    /**
     * Descriptor for menus: each row ties an article to a menu group with an importe and three
     * boolean switches.
     */
    public static JSONObject generar_tabla_menus() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "menus");
            tabla.put("datos_tipos", anadir_json_menus(true));
            tabla.put("datos_defecto", anadir_json_menus(false));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tabla;
    }

    /**
     * The method name is singular, but the tabla value written is "camareros".
     */
    public static JSONObject generar_tabla_camarero() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "camareros");
            tabla.put("datos_tipos", anadir_json_camareros(true));
            tabla.put("datos_defecto", anadir_json_camareros(false));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tabla;
    }


    /**
     * Descriptor for precios: one price per article, turno, size and colour, with a name and a
     * posicion.
     */
    public static JSONObject generar_tabla_precios() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "precios");
            tabla.put("datos_tipos", anadir_json_precios(true));
            tabla.put("datos_defecto", anadir_json_precios(false));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tabla;
    }

    /**
     * Descriptor for familias_aditivos, whose rows hold a set of numeric option flags (con_sin,
     * doble, obligada and others) that all default to "0".
     */
    public static JSONObject generar_tabla_familias_aditivos() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "familias_aditivos");
            tabla.put("datos_tipos", anadir_json_familias_aditivos(true));
            tabla.put("datos_defecto", anadir_json_familias_aditivos(false));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tabla;
    }

    /**
     * Descriptor for aditivos: each additive belongs to an id_familia_aditivos and has a price, a
     * weight, an order and a colour.
     */
    public static JSONObject generar_tabla_aditivos() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "aditivos");
            tabla.put("datos_tipos", anadir_json_aditivos(true));
            tabla.put("datos_defecto", anadir_json_aditivos(false));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tabla;
    }

    /**
     * Descriptor for aditivos_precios_turnos, giving per-turno prices for additives.
     */
    public static JSONObject generar_tabla_aditivos_precios_turnos() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "aditivos_precios_turnos");
            tabla.put("datos_tipos", anadir_json_aditivos_precios_turnos(true));
            tabla.put("datos_defecto", anadir_json_aditivos_precios_turnos(false));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tabla;
    }

    /**
     * Descriptor stored under the tabla name "articulos_codigos", built from the barcode builder.
     */
    public static JSONObject generar_tabla_ArticulosCodigos() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "articulos_codigos");
            tabla.put("datos_tipos", anadir_json_articulos_codigos(true));
            tabla.put("datos_defecto", anadir_json_articulos_codigos(false));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tabla;
    }

    /**
     * Descriptor for tarifas: id, number and name per rate.
     */
    public static JSONObject generar_tabla_Tarifas() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "tarifas");
            tabla.put("datos_tipos", anadir_json_tarifas(true));
            tabla.put("datos_defecto", anadir_json_tarifas(false));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tabla;
    }

    /**
     * Descriptor for articulos_aditivos, the ordered link between articles and additive families.
     */
    public static JSONObject generar_tabla_articulos_aditivos() {
        JSONObject tabla = new JSONObject();
        try {
            tabla.put("tabla", "articulos_aditivos");
            tabla.put("datos_tipos", anadir_json_articulos_aditivos(true));
            tabla.put("datos_defecto", anadir_json_articulos_aditivos(false));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tabla;
    }





    /**
     * Rebuilds the function-button rows for familias_funciones and starts an AsyncMountDb
     * transaction with them. Rows with id_tipo 2 (payment-related) are always generated. Unless
     * delete is true, rows with id_tipo 0 and 1 are added as well. The activity is stored in
     * mActivity before anything else, because the resource lookups and the package check below
     * depend on it. The method returns once the task is started.
     */
    public static void Programar_funciones(Activity activity, AsyncResponse callback, String url, Boolean delete) {
        mActivity = activity;
        AppLog.i(TAG, "Programar funciones");
        // Personalización local de funciones que se conserva fuera de la versión cloud
        JSONObject personalizacion;
        // Local customisation is exported before any row is generated, and only when the cloud
        // version is not connected. If reading it fails, the failure is logged and generation goes
        // on with personalizacion null, so the preserve step near the end is skipped.
        if (!Globals.versionCloudConnected) {
            try {
                personalizacion = FunctionConfigTransfer.buildExportJson(DatabaseProvider.get());
            } catch (Exception e) {
                AppLog.w(TAG, "No se pudo leer la personalizaci\u00f3n local de funciones", e);
                personalizacion = null;
            }
        } else {
            personalizacion = null;
        }
        // datos_familias_funciones collects every generated row. FamiliasFunciones_datos_tipos
        // receives a single column-type map near the end.
        JSONArray datos_familias_funciones = new JSONArray();
        JSONArray FamiliasFunciones_datos_tipos = new JSONArray();
        // The payment-method cursor is opened here but only read after the cashless, token and
        // waylet buttons are added, so those buttons always get the lowest orden values.
        Cursor cur = DatabaseProvider.get().rawQuery("Select * from formas_de_pago", null);
        AppLog.d(TAG, "cargar SQL" + "Select * from formas_de_pago");

        ArrayList<String> Formas_pago_no_visible = new ArrayList<String>();
        // Collects the names of functions currently stored with visible='0'. Matching later
        // happens by name alone, so any generated row whose display name equals one of these
        // names, payment or not, is written with visible "0". The cursor is closed only inside the
        // branch where it has rows.
        Cursor cur2 = DatabaseProvider.get().rawQuery("SELECT * from familias_funciones where visible='0'", null);
        if ((cur2 != null) && (cur2.getCount() > 0)) {
            cur2.moveToFirst();
            do {
                AppLog.d(TAG, "Formas de pago invisibles:" + cur2.getString(cur2.getColumnIndex("nombre")).toString());
                Formas_pago_no_visible.add(cur2.getString(cur2.getColumnIndex("nombre")).toString());

            } while (cur2.moveToNext());
            cur2.close();
        }
        // Running counters for the id_tipo 2 section. Both start at 1, and each button normally
        // advances both by one.
        int Id_familia = 1;
        int Orden = 1;
        boolean especial_autonopos_dojo = Globals.isAutonoposDojoBuild();
        boolean especialAddCreditcard = especial_autonopos_dojo;
        // The presence of the named payment package decides some cashless capabilities and,
        // further down, whether the card-refund and terminal-charge buttons are added.
        boolean existe_datafono = Functions.isPackageExisted(mActivity, "com.bralato.payment");
        boolean cashless_enabled = Globals.cashless_activo;
        // Because && binds tighter than ||, this reads as: cashless enabled and (manager "2", or
        // manager "1" with the payment package installed, or manager "3" with NFC manager "1" and
        // the package installed). Example: manager "1" without the package gives false here.
        boolean cashless_has_payment_capability = cashless_enabled && ("2".equals(Globals.preferencesCashlessManager)
                || "1".equals(Globals.preferencesCashlessManager) && existe_datafono
                || "3".equals(Globals.preferencesCashlessManager) && "1".equals(Globals.preferencesCashlessNfcManager) && existe_datafono);
        boolean cashless_uses_qr_or_nfc = Globals.cashlessUseQr || Globals.cashlessUseNfc;
        // Local capability needs cashless enabled, QR or NFC in use, and either manager "3" with
        // NFC manager "2", or manager "1" with NFC manager "2" or without the payment package.
        // Example: manager "1", no package, QR on gives true, while the payment check above gives
        // false for the same settings.
        boolean cashless_has_local_capability = cashless_enabled && cashless_uses_qr_or_nfc && ("3".equals(Globals.preferencesCashlessManager) && "2".equals(Globals.preferencesCashlessNfcManager)
                || "1".equals(Globals.preferencesCashlessManager) && ("2".equals(Globals.preferencesCashlessNfcManager) || !existe_datafono));
        boolean cashless_users_active_str = cashless_has_payment_capability;
        boolean cashless_local_user_active_str = cashless_has_local_capability;
        // The CASHLESS button appears if either capability holds. TOKEN and CASHLESS INFO need the
        // external one, and the local cashless group needs the local one.
        boolean cashless_visible = cashless_users_active_str || cashless_local_user_active_str;
        AppLog.d(TAG,"Cashless programacion: activo=" + Globals.cashless_activo + " manager="+ Globals.preferencesCashlessManager + " nfcManager="+ Globals.preferencesCashlessNfcManager + " useQr="+ Globals.cashlessUseQr + " useNfc="+ Globals.cashlessUseNfc + " existe_datafono="+ existe_datafono + " allowPayment="+ cashless_visible + " allowExternal="+ cashless_users_active_str + " allowLocal="+ cashless_local_user_active_str);
        if(cashless_visible) {
            // At this point Orden is still 1, so Id_familia becomes 2, the same result as the
            // Id_familia + 1 used by the branches that follow.
            datos_familias_funciones.put(anadir_json_datos_funcion(Orden, false, String.valueOf(Id_familia), String.valueOf(0), "CASHLESS", "700502", "creditcard", 2, -1, -1, Formas_pago_no_visible));
            Id_familia = Orden + 1;
            Orden = Orden + 1;
        }
        // TOKEN depends only on the payment capability, which also makes cashless_visible true, so
        // TOKEN never appears without CASHLESS before it.
        if(cashless_users_active_str) {
            datos_familias_funciones.put(anadir_json_datos_funcion(Orden, false, String.valueOf(Id_familia), String.valueOf(0), "TOKEN", "700503", "creditcard", 2, -1, -1, Formas_pago_no_visible));
            Id_familia = Id_familia + 1;
            Orden = Orden + 1;
        }
        // WAYLET does not depend on the cashless settings; it only depends on
        // Globals.token_waylet_active.
        if(Globals.token_waylet_active){
            datos_familias_funciones.put(anadir_json_datos_funcion(Orden, false, String.valueOf(Id_familia), String.valueOf(0), "WAYLET", "700505", "creditcard", 2, -1, -1, Formas_pago_no_visible));

            Id_familia = Id_familia + 1;
            Orden = Orden + 1;

        }

        AppLog.i(TAG, "Programar token_waylet_active" + String.valueOf(Globals.token_waylet_active));
        // One pass per formas_de_pago row. An empty table adds no payment buttons, and the fixed
        // groups below then start at whatever the counters reached.
        if ((cur != null) && (cur.getCount() > 0)) {
            cur.moveToFirst();
            // Lives across iterations so that only the first card method creates the generic card
            // button in the special build.
            int tarjeta_creada = 0; //sirve para ver si ya se creo una tarjeta y no volver a crear otra
            do {
                int idforma_pago = cur.getInt(cur.getColumnIndex("id_forma_de_pago"));
                String forma_pago = cur.getString(cur.getColumnIndex("nombre")).toString();
                // Any nonzero stored value counts as true, so 1, 2 or -1 all set the flag.
                boolean efectivo = cur.getInt(cur.getColumnIndex("efectivo")) == 0 ? false : true;
                boolean tarjeta = cur.getInt(cur.getColumnIndex("tarjeta")) == 0 ? false : true;
                boolean invitacion = cur.getInt(cur.getColumnIndex("invitacion")) == 0 ? false : true;
                boolean cheque = cur.getInt(cur.getColumnIndex("cheque")) == 0 ? false : true;
                boolean chequeesp = cur.getInt(cur.getColumnIndex("chequeesp")) == 0 ? false : true;
                boolean dinerointerno = cur.getInt(cur.getColumnIndex("dinerointerno")) == 0 ? false : true;
                boolean add_boton = true;
                boolean creditcard = false;
                boolean onlyCardPaymentsProgramming = Globals.optOnlyCardPaymentMethodsProgramming;
                // When only card methods may be programmed, non-card rows still pass through the
                // code below but never reach the normal add path.
                if (onlyCardPaymentsProgramming && !tarjeta) {
                    add_boton = false;
                    AppLog.d(TAG, "Se omite forma de pago no tarjeta en programacion: " + forma_pago);
                }
                // Later checks overwrite earlier ones, so the last matching flag picks the icon.
                // Example: efectivo plus tarjeta gives "creditcard", and tarjeta plus
                // dinerointerno gives "entrada". A row with no flag gets an empty icon.
                String funcionprogramacion = "";
                if (efectivo) funcionprogramacion = "monedas";
                if (tarjeta) {
                    creditcard = true;
                    funcionprogramacion = "creditcard";
                }
                if (invitacion)
                    funcionprogramacion = "avanzado";
                if (cheque) funcionprogramacion = "chequera";
                if (chequeesp) funcionprogramacion = "chequera";
                if (dinerointerno) funcionprogramacion = "entrada";

                // In the special build, every card method collapses into a single CREDITCARD
                // button with a localised name. The second and later card rows add nothing and do
                // not move the counters. Non-card rows take the else branch and still respect
                // add_boton.
                if(especialAddCreditcard && creditcard){
                    if(tarjeta_creada==0) {
                        datos_familias_funciones.put(anadir_json_datos_funcion(Orden, false, String.valueOf(Id_familia), String.valueOf(0), mActivity.getString(R.string.tpv_formas_pago_tarjeta), "CREDITCARD", "creditcard", 2, -1, -1, Formas_pago_no_visible));
                        Id_familia = Id_familia + 1;
                        Orden = Orden + 1;
                        tarjeta_creada = 1;
                    }
                } else {
                    if (add_boton) {
                        // The function code is "FDP" followed by the row's id_forma_de_pago, for
                        // example "FDP3". The name is copied from the database unchanged.
                        datos_familias_funciones.put(anadir_json_datos_funcion(Orden, false, String.valueOf(Id_familia), String.valueOf(0), forma_pago, "FDP" + String.valueOf(idforma_pago), funcionprogramacion, 2, -1, -1, Formas_pago_no_visible));
                        Id_familia = Id_familia + 1;
                        Orden = Orden + 1;
                    }
                }
            } while (cur.moveToNext());
        }
        cur.close();
        //OPCIONES FIDELIZACION
        datos_familias_funciones.put(anadir_json_datos_funcion(Orden, false, String.valueOf(Id_familia), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_grupo_fidelizacion), "", "chip", 2, -1, -1, Formas_pago_no_visible));
        datos_familias_funciones.put(anadir_json_datos_funcion(Orden + 1, false, String.valueOf(Id_familia + 1), String.valueOf(Id_familia), mActivity.getResources().getString(R.string.tpv_grupo_fidelizacion_tarjeta_dinero), "200127", "chip", 2, -1, -1, Formas_pago_no_visible));
        //OPCIONES VALES
        datos_familias_funciones.put(anadir_json_datos_funcion(Orden + 2, false, String.valueOf(Id_familia + 2), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_grupo_vales), "", "entrada", 2, -1, -1, Formas_pago_no_visible));
        datos_familias_funciones.put(anadir_json_datos_funcion(Orden + 3, false, String.valueOf(Id_familia + 3), String.valueOf(Id_familia + 2), mActivity.getResources().getString(R.string.tpv_grupo_vales_generar), "300001", "entrada", 2, -1, -1, Formas_pago_no_visible));
        datos_familias_funciones.put(anadir_json_datos_funcion(Orden + 4, false, String.valueOf(Id_familia + 4), String.valueOf(Id_familia + 2), mActivity.getResources().getString(R.string.tpv_grupo_vales_pagar), "300011", "creditcard", 2, -1, -1, Formas_pago_no_visible));
        // num keeps the first free orden of the fixed groups. orden_tipos starts one past their
        // last row. Example: with no cashless or waylet and two payment methods, Orden is 3, the
        // five rows take orden 3 to 7, and orden_tipos is 8.
        int num = Orden;
        int orden_tipos = num + 5;

        //FUNCIONES INDEPENDIENTES DE PROGRAMACION
        if (delete) {
            // Runs at once on the calling thread, before the async task, and removes every stored
            // id_tipo 2 row. The rows just built are all id_tipo 2, so the delete path replaces
            // only that section and leaves types 0 and 1 as they are.
            DatabaseProvider.get().execSQL("DELETE FROM familias_funciones WHERE id_tipo=2 ");
        }

        // The full path appends id_tipo 0 and then id_tipo 1 rows. Ids restart at 1 for each
        // id_tipo, so an id_padre only links to a parent of the same id_tipo. orden keeps running
        // from num + 5 across all types.
        if (!delete) {
            // Color.rgb packs alpha 255, so the drawer button's background is -65536 and its text
            // colour is -1, numerically the same value every other row passes for both colours.
            datos_familias_funciones.put(anadir_json_datos_funcion(num + 5, false, String.valueOf(1), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_funcion_cajon), "400000", "cajon", 0, Color.rgb(255, 0, 0), Color.rgb(255, 255, 255), Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(num + 6, false, String.valueOf(2), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_funcion_cuenta), "200395", "ticket", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(num + 7, false, String.valueOf(3), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_funcion_mensaje_cocina), "300043", "mensaje_cocina", 0, -1, -1, Formas_pago_no_visible));//imprimir comanda
            // id_item holds the last id used and orden_sql the last offset added to num. Both are
            // advanced whenever salon buttons are inserted, so the rows after them stay
            // contiguous.
            int id_item = 4;
            int orden_sql = 8;
            datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_sql, false, String.valueOf(id_item), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_funcion_mesas), "200360", "ojo", 0, -1, -1, Formas_pago_no_visible));//Ojo

            // Optimisation flag: one SALON button for all salons when set, otherwise one "SALON" +
            // id_salon button per salon row.
            if (Globals.optAddBotonSalones) {
                //Un solo botón para todos los salones
                datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_sql + 1, false, String.valueOf(id_item + 1), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_funcion_ver_salones), "SALON", "ojo", 0, -1, -1, Formas_pago_no_visible));//Ojo
                id_item = id_item + 1;
                orden_sql = orden_sql + 1;
            } else {
                //Un botón para cada salón
                Cursor SQLSalones = DatabaseProvider.get().rawQuery("SELECT * from salones ", null);
                if ((SQLSalones != null) && (SQLSalones.getCount() > 0)) {
                    SQLSalones.moveToFirst();
                    do {
                        String nombre_salon = SQLSalones.getString(SQLSalones.getColumnIndex("nombre"));
                        AppLog.i(TAG, "Programar funciones salon :" + nombre_salon);
                        String salon_id = String.valueOf(SQLSalones.getInt(SQLSalones.getColumnIndex("id_salon")));
                        id_item = id_item + 1;
                        orden_sql = orden_sql + 1;
                        datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_sql, false, String.valueOf(id_item), String.valueOf(0), nombre_salon, "SALON" + salon_id, "ojo", 0, -1, -1, Formas_pago_no_visible));//Ojo
                    } while (SQLSalones.moveToNext());
                }
                if (SQLSalones != null) SQLSalones.close();
            }
            // Top-level tables group, placed right after the salon buttons. id_padre_mesas records
            // its id, and orden_padre is the offset of its first child.
            datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_sql + 1, false, String.valueOf(id_item + 1), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_grupo_mesas), "", "visual_mesas", 0, -1, -1, Formas_pago_no_visible));
            int id_padre_mesas = id_item + 1;
            int orden_padre = orden_sql + 2;
            // The tables function 200360 is repeated inside the group, and id_item then moves to
            // that child's id so that the salon children follow it.
            datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_padre, false, String.valueOf(id_padre_mesas + 1), String.valueOf(id_padre_mesas), mActivity.getResources().getString(R.string.tpv_funcion_mesas), "200360", "ojo", 0, -1, -1, Formas_pago_no_visible));
            id_item = id_padre_mesas + 1;
            // The same one-or-many salon choice is repeated inside the tables group. Each branch
            // leaves id_item equal to the id of the last salon child.
            if (Globals.optAddBotonSalones) {
                orden_padre = orden_padre + 1;
                datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_padre, false, String.valueOf(id_item + 1), String.valueOf(id_padre_mesas), mActivity.getResources().getString(R.string.tpv_funcion_ver_salones), "SALON", "ojo", 0, -1, -1, Formas_pago_no_visible));
                id_item = id_item + 1;
            } else {
                Cursor SQLSalones = DatabaseProvider.get().rawQuery("SELECT * from salones ", null);
                if ((SQLSalones != null) && (SQLSalones.getCount() > 0)) {
                    SQLSalones.moveToFirst();
                    do {
                        String nombre_salon = SQLSalones.getString(SQLSalones.getColumnIndex("nombre"));
                        String salon_id = String.valueOf(SQLSalones.getInt(SQLSalones.getColumnIndex("id_salon")));
                        id_item = id_item + 1;
                        orden_padre = orden_padre + 1;
                        datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_padre, false, String.valueOf(id_item), String.valueOf(id_padre_mesas), nombre_salon, "SALON" + salon_id, "ojo", 0, -1, -1, Formas_pago_no_visible));//Ojo

                    } while (SQLSalones.moveToNext());
                }
                if (SQLSalones != null) SQLSalones.close();
            }
            // From here the tables-group children use fixed offsets +1 to +8 from id_item. Example
            // with the single-SALON option: the group is id 6, its children are ids 7 and 8, and
            // cobrar parte gets id 9.
            orden_padre = orden_padre + 1;
            datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_padre, false, String.valueOf(id_item + 1), String.valueOf(id_padre_mesas), mActivity.getResources().getString(R.string.tpv_funcion_cobrar_parte), "200335", "divide_ticket", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_padre + 1, false, String.valueOf(id_item + 2), String.valueOf(id_padre_mesas), mActivity.getResources().getString(R.string.tpv_funcion_mensaje_cocina), "300043", "mensaje_cocina", 0, -1, -1, Formas_pago_no_visible));//imprimir comanda
            datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_padre + 2, false, String.valueOf(id_item + 3), String.valueOf(id_padre_mesas), mActivity.getResources().getString(R.string.tpv_funcion_no_imprimir_cocina), "800130", "cancelar", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_padre + 3, false, String.valueOf(id_item + 4), String.valueOf(id_padre_mesas), mActivity.getResources().getString(R.string.tpv_funcion_mesa), "200300", "abrir_mesa", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_padre + 4, false, String.valueOf(id_item + 5), String.valueOf(id_padre_mesas), mActivity.getResources().getString(R.string.tpv_funcion_cuenta), "200395", "ticket", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_padre + 5, false, String.valueOf(id_item + 6), String.valueOf(id_padre_mesas), mActivity.getResources().getString(R.string.tpv_texto_comensales), "200370", "comensales", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_padre + 6, false, String.valueOf(id_item + 7), String.valueOf(id_padre_mesas), mActivity.getResources().getString(R.string.tpv_funcion_intercambio_mesas), "200330", "movimiento", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_padre + 7, false, String.valueOf(id_item + 8), String.valueOf(id_padre_mesas), mActivity.getResources().getString(R.string.tpv_funcion_anular_mesa), "200340", "cancelar", 0, -1, -1, Formas_pago_no_visible));// Anular cuenta.
            // The rates group takes id_item + 9 as parent for the next three children, then PLU,
            // barcode and article search follow at top level.
            datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_padre + 8, false, String.valueOf(id_item + 9), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_grupo_tarifas), "", "tarifas", 0, -1, -1, Formas_pago_no_visible));
            int id_padre_tarifas = id_item + 9;
            datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_padre + 9, false, String.valueOf(id_item + 10), String.valueOf(id_padre_tarifas), mActivity.getResources().getString(R.string.tpv_funcion_tarifa_manual), "300300", "tarifas", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_padre + 10, false, String.valueOf(id_item + 11), String.valueOf(id_padre_tarifas), mActivity.getResources().getString(R.string.tpv_funcion_tarifa_siguiente), "300301", "tarifas", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_padre + 11, false, String.valueOf(id_item + 12), String.valueOf(id_padre_tarifas), mActivity.getResources().getString(R.string.tpv_funcion_tarifa_convertir), "300302", "tarifas", 0, -1, -1, Formas_pago_no_visible));
            // PLU has an empty icon and the literal function "PLU". The two barcode rows that
            // follow share the same localised name but use different function codes.
            datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_padre + 12, false, String.valueOf(id_item + 13), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_funcion_PLU), "PLU", "", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_padre + 13, false, String.valueOf(id_item + 14), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_funcion_codigo_barras), "500100", "barras", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_padre + 14, false, String.valueOf(id_item + 15), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_funcion_codigo_barras), "500101", "barras", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_padre + 15, false, String.valueOf(id_item + 16), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_funcion_oferta_codigo_barras), "500102", "barras", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(num + orden_padre + 16, false, String.valueOf(id_item + 17), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_funcion_buscar_articulo), "300070", "buscar", 0, -1, -1, Formas_pago_no_visible));

            // id_cajon is the next free id, and orden_par equals the orden of the article-search
            // row just added, so each following row uses orden_par + n. Continuing the example:
            // id_item 8 gives id_cajon 26 and orden_par num + 29.
            int id_cajon = id_item + 18;
            int orden_par = num + orden_padre + 16;
            //Compras y presupuestos solo en la versión cloud
            if (Globals.versionCloudConnected) {
                datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 1, false, String.valueOf(id_cajon), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_grupo_compras), "", "compras", 0, -1, -1, Formas_pago_no_visible));
                int id_padre_compras = id_item + 18;
                datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 2, false, String.valueOf(id_item + 19), String.valueOf(id_padre_compras), mActivity.getResources().getString(R.string.tpv_funcion_compra_albaran_nuevo), "310100", "anadir", 0, -1, -1, Formas_pago_no_visible));
                datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 3, false, String.valueOf(id_item + 20), String.valueOf(id_padre_compras), mActivity.getResources().getString(R.string.tpv_funcion_compra_factura_nueva), "320100", "ticket", 0, -1, -1, Formas_pago_no_visible));
                datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 4, false, String.valueOf(id_item + 21), String.valueOf(id_padre_compras), mActivity.getResources().getString(R.string.tpv_funcion_compra_albaran_buscar), "310110", "buscar", 0, -1, -1, Formas_pago_no_visible));
                datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 5, false, String.valueOf(id_item + 22), String.valueOf(id_padre_compras), mActivity.getResources().getString(R.string.tpv_funcion_compra_factura_buscar), "320110", "buscar", 0, -1, -1, Formas_pago_no_visible));
                datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 6, false, String.valueOf(id_item + 23), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_grupo_presupuestos), "", "ticket", 0, -1, -1, Formas_pago_no_visible));
                int id_padre_presupuestos = id_item + 23;
                datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 7, false, String.valueOf(id_item + 24), String.valueOf(id_padre_presupuestos), mActivity.getResources().getString(R.string.tpv_funcion_presupuesto_nuevo), "230300", "ticket", 0, -1, -1, Formas_pago_no_visible));
                datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 8, false, String.valueOf(id_item + 25), String.valueOf(id_padre_presupuestos), mActivity.getResources().getString(R.string.tpv_funcion_presupuesto_buscar), "230311", "buscar", 0, -1, -1, Formas_pago_no_visible));
                datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 9, false, String.valueOf(id_item + 26), String.valueOf(id_padre_presupuestos), mActivity.getResources().getString(R.string.tpv_funcion_presupuesto_convertir), "230320", "movimiento", 0, -1, -1, Formas_pago_no_visible));
                datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 10, false, String.valueOf(id_item + 27), String.valueOf(id_padre_presupuestos), mActivity.getResources().getString(R.string.tpv_funcion_presupuesto_anular), "230340", "cancelar", 0, -1, -1, Formas_pago_no_visible));
                id_cajon = id_item + 28;
                orden_par = num + orden_padre + 26;
            }
            // Cash-control group with eight children. Two of them are placeholders with the noText
            // resource as name and a single space as function, and they still take ids and orden
            // slots.
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 1, false, String.valueOf(id_cajon), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_funcion_control_caja), "", "billetes", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 2, false, String.valueOf(id_cajon + 1), String.valueOf(id_cajon), mActivity.getResources().getString(R.string.tpv_funcion_hacer_x_local), "100110", "tpv_x", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 3, false, String.valueOf(id_cajon + 2), String.valueOf(id_cajon), mActivity.getResources().getString(R.string.tpv_funcion_hacer_x_local_extendida), "100113", "tpv_x", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 4, false, String.valueOf(id_cajon + 3), String.valueOf(id_cajon), mActivity.getResources().getString(R.string.noText), " ", "", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 5, false, String.valueOf(id_cajon + 4), String.valueOf(id_cajon), mActivity.getResources().getString(R.string.noText), " ", "", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 6, false, String.valueOf(id_cajon + 5), String.valueOf(id_cajon), mActivity.getResources().getString(R.string.tpv_funcion_hacer_x), "100100", "tpv_x", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 7, false, String.valueOf(id_cajon + 6), String.valueOf(id_cajon), mActivity.getResources().getString(R.string.tpv_funcion_hacer_x_extrendida), "100103", "tpv_x", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 8, false, String.valueOf(id_cajon + 7), String.valueOf(id_cajon), mActivity.getResources().getString(R.string.tpv_funcion_hacer_z), "100200", "tpv_z", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 9, false, String.valueOf(id_cajon + 8), String.valueOf(id_cajon), mActivity.getResources().getString(R.string.tpv_funcion_Reimprimir_z), "100210", "tpv_z", 0, -1, -1, Formas_pago_no_visible));
            // After the nine rows, id_cajon is moved to the next free id and orden_par to the last
            // used orden, so the optional refund and cashless rows append under the same parent.
            int id_padre_cajon = id_cajon;
            orden_par = orden_par + 9;
            id_cajon = id_cajon + 9;
            // These two rows are added only when the payment package is installed. Their names are
            // literal text, not resources.
            if (existe_datafono) {
                datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 1, false, String.valueOf(id_cajon), String.valueOf(id_padre_cajon), "DEV.TARJETA", "CREDITCARDREFUND", "creditcard", 0, -1, -1, Formas_pago_no_visible));
                datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 2, false, String.valueOf(id_cajon + 1), String.valueOf(id_padre_cajon), "COBRO. DATAFONO", "700513", "creditcard", 0, -1, -1, Formas_pago_no_visible));
                id_cajon = id_cajon + 2;
                orden_par = orden_par + 2;
            }
            // A separate refund row depends only on Globals.cgp_registered and is added under the
            // same cash-control parent.
            if (Globals.cgp_registered) {
                datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 1, false, String.valueOf(id_cajon), String.valueOf(id_padre_cajon), "DEV. DATAFONO", "700512", "creditcard", 0, -1, -1, Formas_pago_no_visible));
                id_cajon = id_cajon + 1;
                orden_par = orden_par + 1;
            }
            // CASHLESS INFO depends only on the external payment capability and goes under the
            // cash-control group, not at top level.
            if(cashless_users_active_str){
                datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 1, false, String.valueOf(id_cajon), String.valueOf(id_padre_cajon), "CASHLESS INFO", "700504", "creditcard", 0, -1, -1, Formas_pago_no_visible));
                id_cajon = id_cajon + 1;
                orden_par = orden_par + 1;
            }
            // The local cashless group is a new top-level row with a balance child, plus a format
            // child only when NFC is used. id_cajon ends at the parent id + 2, or + 3 with the NFC
            // row, which is the next free id either way.
            if(cashless_local_user_active_str){
                JSONObject cashless_balance;
                int cashless_parent_id = id_cajon;
                cashless_balance = anadir_json_datos_funcion(orden_par + 1,false,  String.valueOf(cashless_parent_id),String.valueOf(0),mActivity.getResources().getString(R.string.cashless_functions_group_title),"", "creditcard",0,-1,-1,Formas_pago_no_visible);
                datos_familias_funciones.put(cashless_balance);
                datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 2, false, String.valueOf(cashless_parent_id + 1), String.valueOf(cashless_parent_id), mActivity.getResources().getString(R.string.cashless_balance_function_title), "200121", "creditcard", 0, -1, -1, Formas_pago_no_visible));
                id_cajon = cashless_parent_id + 2;
                orden_par = orden_par + 2;
                if(Globals.cashlessUseNfc){
                    datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 1, false, String.valueOf(id_cajon), String.valueOf(cashless_parent_id), mActivity.getResources().getString(R.string.cashless_format_function_title), "200125", "creditcard", 0, -1, -1, Formas_pago_no_visible));
                    id_cajon = cashless_parent_id + 3;
                    orden_par = orden_par + 1;
                }
            }
            // Every row from here to the end of id_tipo 0 uses fixed offsets from id_cajon and
            // orden_par, so inserting a row means shifting every later offset and every derived
            // id_padre_* value.
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 1, false, String.valueOf(id_cajon), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_funcion_ticket), "", "ticket", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 2, false, String.valueOf(id_cajon + 1), String.valueOf(id_cajon), mActivity.getResources().getString(R.string.tpv_funcion_ticket_reimprimir_ultimo), "800300", "ticket", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 3, false, String.valueOf(id_cajon + 2), String.valueOf(id_cajon), mActivity.getResources().getString(R.string.tpv_funcion_ticket_reimprimir), "800310", "ticket", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 4, false, String.valueOf(id_cajon + 3), String.valueOf(id_cajon), mActivity.getResources().getString(R.string.tpv_funcion_ticket_anular_ultimo), "801355", "ticket", 0, -1, -1, Formas_pago_no_visible));//Anular ultimo ticket
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 5, false, String.valueOf(id_cajon + 4), String.valueOf(id_cajon), mActivity.getResources().getString(R.string.tpv_funcion_ticket_anular), "800355", "ticket", 0, -1, -1, Formas_pago_no_visible));//Anular ticket
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 6, false, String.valueOf(id_cajon + 5), String.valueOf(id_cajon), mActivity.getResources().getString(R.string.tpv_funcion_ticket_cancelar_Impresion), "800000", "ticket", 0, -1, -1, Formas_pago_no_visible));
            // Delivery-note group. It follows the same pattern as the ticket group, with
            // reprint-last, reprint, cancel-last and cancel children.
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 7, false, String.valueOf(id_cajon + 6), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_funcion_albaran), "", "ticket", 0, -1, -1, Formas_pago_no_visible));
            int id_padre_albaran = id_cajon + 6;
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 8, false, String.valueOf(id_cajon + 7), String.valueOf(id_padre_albaran), mActivity.getResources().getString(R.string.tpv_funcion_albaran_reimprimir_ultimo), "800320", "ticket", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 9, false, String.valueOf(id_cajon + 8), String.valueOf(id_padre_albaran), mActivity.getResources().getString(R.string.tpv_funcion_albaran_reimprimir), "800330", "ticket", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 10, false, String.valueOf(id_cajon + 9), String.valueOf(id_padre_albaran), mActivity.getResources().getString(R.string.tpv_funcion_albaran_anular_ultimo), "801358", "ticket", 0, -1, -1, Formas_pago_no_visible));//Anular ultimo albarán
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 11, false, String.valueOf(id_cajon + 10), String.valueOf(id_padre_albaran), mActivity.getResources().getString(R.string.tpv_funcion_albaran_anular), "800358", "ticket", 0, -1, -1, Formas_pago_no_visible));//Anular albarán
            // Global discount group. Its twelve children are the plain discount and surcharge
            // functions, followed by presets whose function code appends "#" and a percentage to
            // 300038, from "300038#0" up to "300038#50", with the same percentage as the name
            // prefix.
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 12, false, String.valueOf(id_cajon + 11), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_funcion_descuento_global), "", "ofertas_btn", 0, -1, -1, Formas_pago_no_visible));
            int id_padre_dto_global = id_cajon + 11;
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 13, false, String.valueOf(id_cajon + 12), String.valueOf(id_padre_dto_global), mActivity.getResources().getString(R.string.tpv_funcion_descuento_global), "300038", "ofertas_btn", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 14, false, String.valueOf(id_cajon + 13), String.valueOf(id_padre_dto_global), mActivity.getResources().getString(R.string.tpv_funcion_suplemento_global), "300039", "ofertas_btn", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 15, false, String.valueOf(id_cajon + 14), String.valueOf(id_padre_dto_global), "0% " + mActivity.getResources().getString(R.string.tpv_funcion_descuento_global), "300038#0", "ofertas_btn", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 16, false, String.valueOf(id_cajon + 15), String.valueOf(id_padre_dto_global), "5% " + mActivity.getResources().getString(R.string.tpv_funcion_descuento_global), "300038#5", "ofertas_btn", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 17, false, String.valueOf(id_cajon + 16), String.valueOf(id_padre_dto_global), "10% " + mActivity.getResources().getString(R.string.tpv_funcion_descuento_global), "300038#10", "ofertas_btn", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 18, false, String.valueOf(id_cajon + 17), String.valueOf(id_padre_dto_global), "15% " + mActivity.getResources().getString(R.string.tpv_funcion_descuento_global), "300038#15", "ofertas_btn", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 19, false, String.valueOf(id_cajon + 18), String.valueOf(id_padre_dto_global), "20% " + mActivity.getResources().getString(R.string.tpv_funcion_descuento_global), "300038#20", "ofertas_btn", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 20, false, String.valueOf(id_cajon + 19), String.valueOf(id_padre_dto_global), "25% " + mActivity.getResources().getString(R.string.tpv_funcion_descuento_global), "300038#25", "ofertas_btn", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 21, false, String.valueOf(id_cajon + 20), String.valueOf(id_padre_dto_global), "30% " + mActivity.getResources().getString(R.string.tpv_funcion_descuento_global), "300038#30", "ofertas_btn", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 22, false, String.valueOf(id_cajon + 21), String.valueOf(id_padre_dto_global), "35% " + mActivity.getResources().getString(R.string.tpv_funcion_descuento_global), "300038#35", "ofertas_btn", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 23, false, String.valueOf(id_cajon + 22), String.valueOf(id_padre_dto_global), "40% " + mActivity.getResources().getString(R.string.tpv_funcion_descuento_global), "300038#40", "ofertas_btn", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 24, false, String.valueOf(id_cajon + 23), String.valueOf(id_padre_dto_global), "50% " + mActivity.getResources().getString(R.string.tpv_funcion_descuento_global), "300038#50", "ofertas_btn", 0, -1, -1, Formas_pago_no_visible));
            // Articles group with discount and invite children. The same two functions appear
            // again as id_tipo 1 rows further down.
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 25, false, String.valueOf(id_cajon + 24), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_funcion_articulos), "", "articulos", 0, -1, -1, Formas_pago_no_visible));
            int id_padre_articulo = id_cajon + 24;
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 26, false, String.valueOf(id_cajon + 25), String.valueOf(id_padre_articulo), mActivity.getResources().getString(R.string.tpv_funcion_descontar), "300000", "restar", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 27, false, String.valueOf(id_cajon + 26), String.valueOf(id_padre_articulo), mActivity.getResources().getString(R.string.tpv_funcion_invitar), "300020", "avanzado", 0, -1, -1, Formas_pago_no_visible));
            // Selection group: select all, invert and cancel.
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 28, false, String.valueOf(id_cajon + 27), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_funcion_seleccion), "", "select_all_text_256", 0, -1, -1, Formas_pago_no_visible));
            int id_padre_seleccion = id_cajon + 27;
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 29, false, String.valueOf(id_cajon + 28), String.valueOf(id_padre_seleccion), mActivity.getResources().getString(R.string.tpv_funcion_selecccionar_todo), "300027", "select_all_text_256", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 30, false, String.valueOf(id_cajon + 29), String.valueOf(id_padre_seleccion), mActivity.getResources().getString(R.string.tpv_funcion_seleccionar_invertir), "300028", "mago", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 31, false, String.valueOf(id_cajon + 30), String.valueOf(id_padre_seleccion), mActivity.getResources().getString(R.string.tpv_funcion_seleccionar_cancelar), "300029", "mago", 0, -1, -1, Formas_pago_no_visible));
            // Functions group, which repeats the cancel-account and table-swap functions already
            // found inside the tables group.
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 32, false, String.valueOf(id_cajon + 31), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_funcion_funciones), "", "gear_256", 0, -1, -1, Formas_pago_no_visible));
            int id_padre_funciones = id_cajon + 31;
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 33, false, String.valueOf(id_cajon + 32), String.valueOf(id_padre_funciones), mActivity.getResources().getString(R.string.tpv_funcion_anular_mesa), "200340", "cancelar", 0, -1, -1, Formas_pago_no_visible));// Anular cuenta.
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 34, false, String.valueOf(id_cajon + 33), String.valueOf(id_padre_funciones), mActivity.getResources().getString(R.string.tpv_funcion_intercambio_mesas), "200330", "movimiento", 0, -1, -1, Formas_pago_no_visible));
            // Customer group: choose customer, by card and by tax id.
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 35, false, String.valueOf(id_cajon + 34), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_grupo_cliente), "", "cliente", 0, -1, -1, Formas_pago_no_visible));
            int id_padre_cliente = id_cajon + 34;
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 36, false, String.valueOf(id_cajon + 35), String.valueOf(id_padre_cliente), mActivity.getResources().getString(R.string.tpv_funcion_seleccionar_cliente), "300080", "cliente", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 37, false, String.valueOf(id_cajon + 36), String.valueOf(id_padre_cliente), mActivity.getResources().getString(R.string.tpv_funcion_cliente_tarjeta), "300081", "creditcard", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 38, false, String.valueOf(id_cajon + 37), String.valueOf(id_padre_cliente), mActivity.getResources().getString(R.string.tpv_funcion_cliente_nif), "300082", "buscar", 0, -1, -1, Formas_pago_no_visible));
            // Cash-movement group with four operations and four matching cancellations, each
            // paired by function code, for example 200000 and 200001.
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 39, false, String.valueOf(id_cajon + 38), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_grupo_movimiento), "", "movimientocaja", 0, -1, -1, Formas_pago_no_visible));
            int id_padre_movimiento = id_cajon + 38;
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 40, false, String.valueOf(id_cajon + 39), String.valueOf(id_padre_movimiento), mActivity.getResources().getString(R.string.tpv_funcion_movimiento_cambio), "200000", "monedas", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 41, false, String.valueOf(id_cajon + 40), String.valueOf(id_padre_movimiento), mActivity.getResources().getString(R.string.tpv_funcion_movimiento_retirar_caja), "200200", "cajoncierre", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 42, false, String.valueOf(id_cajon + 41), String.valueOf(id_padre_movimiento), mActivity.getResources().getString(R.string.tpv_funcion_movimiento_ingreso), "200110", "movimientocaja", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 43, false, String.valueOf(id_cajon + 42), String.valueOf(id_padre_movimiento), mActivity.getResources().getString(R.string.tpv_funcion_movimiento_pago), "200100", "billetes", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 44, false, String.valueOf(id_cajon + 43), String.valueOf(id_padre_movimiento), mActivity.getResources().getString(R.string.tpv_funcion_movimiento_anular_cambio), "200001", "cancelar", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 45, false, String.valueOf(id_cajon + 44), String.valueOf(id_padre_movimiento), mActivity.getResources().getString(R.string.tpv_funcion_movimiento_anular_retirada), "200201", "cancelar", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 46, false, String.valueOf(id_cajon + 45), String.valueOf(id_padre_movimiento), mActivity.getResources().getString(R.string.tpv_funcion_movimiento_anular_ingreso), "200111", "cancelar", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 47, false, String.valueOf(id_cajon + 46), String.valueOf(id_padre_movimiento), mActivity.getResources().getString(R.string.tpv_funcion_movimiento_anular_pago), "200101", "cancelar", 0, -1, -1, Formas_pago_no_visible));
            // System group; its last child is the exit button, 900910.
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 48, false, String.valueOf(id_cajon + 47), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_grupo_sistema), "", "gear_256", 0, -1, -1, Formas_pago_no_visible));
            int id_padre_sistema = id_cajon + 47;
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 49, false, String.valueOf(id_cajon + 48), String.valueOf(id_padre_sistema), mActivity.getResources().getString(R.string.tpv_funcion_bajar_mesas), "900927", "download", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 50, false, String.valueOf(id_cajon + 49), String.valueOf(id_padre_sistema), mActivity.getResources().getString(R.string.tpv_funcion_sincronizar_datos), "800617", "actualizar", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 51, false, String.valueOf(id_cajon + 50), String.valueOf(id_padre_sistema), mActivity.getResources().getString(R.string.tpv_funcion_documentos_pantalla), "401135", "monitor", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 52, false, String.valueOf(id_cajon + 51), String.valueOf(id_padre_sistema), mActivity.getResources().getString(R.string.tpv_funcion_comandas_pantalla), "401136", "mensaje_cocina", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 53, false, String.valueOf(id_cajon + 52), String.valueOf(id_padre_sistema), mActivity.getResources().getString(R.string.tpv_funcion_comandas_pendientes), "800100", "impresora", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 54, false, String.valueOf(id_cajon + 53), String.valueOf(id_padre_sistema), mActivity.getResources().getString(R.string.botoneras_boton_salir), "900910", "salir", 0, -1, -1, Formas_pago_no_visible));
            //AGENTES EN LA PROGRAMACION DE FUNCIONES
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 55, false, String.valueOf(id_cajon + 54), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_grupo_agentes), "", "group_256", 0, -1, -1, Formas_pago_no_visible));
            // Parent id for the two agent rows, select and cancel.
            int id_padre_agentes = id_cajon + 54;
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 56, false, String.valueOf(id_cajon + 55), String.valueOf(id_padre_agentes), mActivity.getResources().getString(R.string.tpv_grupo_agentes_Seleccionar), "300202", "agente", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 57, false, String.valueOf(id_cajon + 56), String.valueOf(id_padre_agentes), mActivity.getResources().getString(R.string.tpv_grupo_agentes_Cancelar), "300201", "agente", 0, -1, -1, Formas_pago_no_visible));
            //OPCIONES VALES
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 58, false, String.valueOf(id_cajon + 57), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_grupo_vales), "", "entrada", 0, -1, -1, Formas_pago_no_visible));
            int id_padree_vales = id_cajon + 57;
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 59, false, String.valueOf(id_cajon + 58), String.valueOf(id_padree_vales), mActivity.getResources().getString(R.string.tpv_grupo_vales_generar), "300001", "entrada", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 60, false, String.valueOf(id_cajon + 59), String.valueOf(id_padree_vales), mActivity.getResources().getString(R.string.tpv_grupo_vales_pagar), "300011", "creditcard", 0, -1, -1, Formas_pago_no_visible));

            //GESTION AVANZADA DE ALMACENES
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 61, false, String.valueOf(id_cajon + 60), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_grupo_almacenes), "", "almacen", 0, -1, -1, Formas_pago_no_visible));
            int id_padre_almacenes = id_cajon + 60;
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 62, false, String.valueOf(id_cajon + 61), String.valueOf(id_padre_almacenes), mActivity.getResources().getString(R.string.tpv_grupo_mercancia), "", "stock", 0, -1, -1, Formas_pago_no_visible));
            int id_padre_mercancia = id_cajon + 61;
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 63, false, String.valueOf(id_cajon + 62), String.valueOf(id_padre_mercancia), mActivity.getResources().getString(R.string.tpv_funcion_mercancia_nueva), "300100", "stock", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 64, false, String.valueOf(id_cajon + 63), String.valueOf(id_padre_mercancia), mActivity.getResources().getString(R.string.tpv_funcion_codigo_barras), "500100", "barras", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 65, false, String.valueOf(id_cajon + 64), String.valueOf(id_padre_mercancia), mActivity.getResources().getString(R.string.tpv_funcion_buscar_articulo), "300070", "buscar", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 66, false, String.valueOf(id_cajon + 65), String.valueOf(id_padre_almacenes), mActivity.getResources().getString(R.string.tpv_grupo_inventario), "", "stock", 0, -1, -1, Formas_pago_no_visible));
            int id_padre_inventario = id_cajon + 65;
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 67, false, String.valueOf(id_cajon + 66), String.valueOf(id_padre_inventario), mActivity.getResources().getString(R.string.tpv_funcion_inventario_nuevo), "301100", "inventarios", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 68, false, String.valueOf(id_cajon + 67), String.valueOf(id_padre_inventario), mActivity.getResources().getString(R.string.tpv_funcion_codigo_barras), "500100", "barras", 0, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 69, false, String.valueOf(id_cajon + 68), String.valueOf(id_padre_inventario), mActivity.getResources().getString(R.string.tpv_funcion_buscar_articulo), "300070", "buscar", 0, -1, -1, Formas_pago_no_visible));

            //BOTONES EN LA PANTALLA DEL TPV
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 70, false, String.valueOf(1), String.valueOf(0), "ARTÍCULOS", "", "articulos", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 71, false, String.valueOf(2), String.valueOf(1), "Descontar", "300000", "restar", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 72, false, String.valueOf(3), String.valueOf(1), "Invita", "300020", "avanzado", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 73, false, String.valueOf(4), String.valueOf(1), "Descripción", "300031", "teclado", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 74, false, String.valueOf(5), String.valueOf(1), "Nota", "300032", "teclado", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 75, false, String.valueOf(6), String.valueOf(1), mActivity.getResources().getString(R.string.tpv_funcion_reclamar), "300042", "reclamar", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 76, false, String.valueOf(7), String.valueOf(1), "Importe", "300035", "monedas", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 77, false, String.valueOf(8), String.valueOf(1), "Cantidad", "300036", "anadir", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 78, false, String.valueOf(9), String.valueOf(1), "Cambio DTO Línea", "300037", "ofertas", 1, -1, -1, Formas_pago_no_visible));
            // A spacer row: empty name, a single-space function and no icon.
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 79, false, String.valueOf(10), String.valueOf(0), "", " ", "", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 80, false, String.valueOf(11), String.valueOf(0), "Borrar", "BORRAR", "borrador", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 81, false, String.valueOf(12), String.valueOf(0), "SELECCION", "", "", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 82, false, String.valueOf(13), String.valueOf(12), mActivity.getResources().getString(R.string.tpv_funcion_selecccionar_todo), "300027", "mago", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 83, false, String.valueOf(14), String.valueOf(12), mActivity.getResources().getString(R.string.tpv_funcion_seleccionar_invertir), "300028", "mago", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 84, false, String.valueOf(15), String.valueOf(12), mActivity.getResources().getString(R.string.tpv_funcion_seleccionar_cancelar), "300029", "mago", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 85, false, String.valueOf(16), String.valueOf(12), mActivity.getResources().getString(R.string.tpv_funcion_seleccionar_subir), "ARTICULO_SUBIR", "arriba", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 86, false, String.valueOf(17), String.valueOf(12), mActivity.getResources().getString(R.string.tpv_funcion_seleccionar_bajar), "ARTICULO_BAJAR", "abajo", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 87, false, String.valueOf(18), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_grupo_mesas), "", "visual_mesas", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 88, false, String.valueOf(19), String.valueOf(18), mActivity.getResources().getString(R.string.tpv_funcion_cobrar_parte), "200335", "divide_ticket", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 89, false, String.valueOf(20), String.valueOf(18), mActivity.getResources().getString(R.string.tpv_funcion_mensaje_cocina), "300043", "mensaje_cocina", 1, -1, -1, Formas_pago_no_visible));//imprimir comanda
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 90, false, String.valueOf(21), String.valueOf(18), mActivity.getResources().getString(R.string.tpv_funcion_no_imprimir_cocina), "800130", "cancelar", 1, -1, -1, Formas_pago_no_visible));//no imprimir comanda
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 91, false, String.valueOf(22), String.valueOf(18), mActivity.getResources().getString(R.string.tpv_funcion_cuenta), "200395", "ticket", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 92, false, String.valueOf(23), String.valueOf(18), mActivity.getResources().getString(R.string.tpv_texto_comensales), "200370", "comensales", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 93, false, String.valueOf(24), String.valueOf(18), mActivity.getResources().getString(R.string.tpv_funcion_intercambio_mesas), "200330", "movimiento", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 94, false, String.valueOf(25), String.valueOf(18), mActivity.getResources().getString(R.string.tpv_funcion_anular_mesa), "200340", "cancelar", 1, -1, -1, Formas_pago_no_visible));// Anular cuenta.
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 95, false, String.valueOf(26), String.valueOf(0), mActivity.getResources().getString(R.string.tpv_grupo_tarifas), "", "tarifas", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 96, false, String.valueOf(27), String.valueOf(26), mActivity.getResources().getString(R.string.tpv_funcion_tarifa_manual), "300300", "tarifas", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 97, false, String.valueOf(28), String.valueOf(26), mActivity.getResources().getString(R.string.tpv_funcion_tarifa_siguiente), "300301", "tarifas", 1, -1, -1, Formas_pago_no_visible));
            datos_familias_funciones.put(anadir_json_datos_funcion(orden_par + 98, false, String.valueOf(29), String.valueOf(26), mActivity.getResources().getString(R.string.tpv_funcion_tarifa_convertir), "300302", "tarifas", 1, -1, -1, Formas_pago_no_visible));
            // The column-type row's orden is set one past the last id_tipo 1 row. This only
            // reaches that row's debug log line.
            orden_tipos = orden_par + 99;
        }

        // Runs only when local customisation was read at the start, and therefore never in the
        // cloud version. It receives the generated array after every row has been added. A failure
        // is logged and the generated rows go out as they are.
        if (personalizacion != null) {
            try {
                FunctionConfigTransfer.preserveGeneratedRows(personalizacion, datos_familias_funciones);
            } catch (Exception e) {
                AppLog.w(TAG, "No se pudo conservar la personalizaci\u00f3n local de funciones", e);
            }
        }

        // With tipo true, every other argument is ignored apart from the debug log, so this adds
        // one column-type map with ten columns.
        FamiliasFunciones_datos_tipos.put(anadir_json_datos_funcion(orden_tipos, true, "", "", "", "", "", 0, -1, -1, Formas_pago_no_visible));
        JSONObject FamiliasFunciones = new JSONObject();
        try {
            FamiliasFunciones.put("tabla", "familias_funciones");
            // Unlike the getJsonArrayDB descriptors, this one carries "existen" and a
            // "borrar_actual" flag: "0" on the delete path, which has already cleared id_tipo 2
            // itself, and "1" otherwise. How the flag is applied is up to AsyncMountDb.
            FamiliasFunciones.put("existen", "1");
            if (delete) {
                FamiliasFunciones.put("borrar_actual", "0");
            } else {
                FamiliasFunciones.put("borrar_actual", "1");
            }

            // Rows go under "datos" and the types under "datos_tipos" as an array, instead of the
            // single datos_defecto object used by getJsonArrayDB.
            FamiliasFunciones.put("datos", datos_familias_funciones);
            FamiliasFunciones.put("datos_tipos", FamiliasFunciones_datos_tipos);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray datos = new JSONArray();
        datos.put(FamiliasFunciones);
        // The task is named, initialised with the callback, database, data and activity, then
        // given a process name and the ISO charset flag before execute. The row texts were encoded
        // with the ISO base64 helper. This method returns nothing, so the callback given to
        // initialice is how the caller gets anything back.
        AsyncMountDb doCallSQLTransaction = new AsyncMountDb("generate_db");
        doCallSQLTransaction.initialice(callback, DatabaseProvider.get(), datos, mActivity);
        doCallSQLTransaction.processName = "create_functions";
        doCallSQLTransaction.useCharsetISO = true;
        doCallSQLTransaction.execute();
    }

    /**
     * Returns "0" when Nombre exactly matches any entry (case-sensitive) and "1" otherwise,
     * including for an empty list. The loop does not stop at the first match; later matches only
     * set "0" again.
     */
    private static String dime_si_funcion_visible(String Nombre, ArrayList<String> Formas_pago_no_visible) {
        String visible = "1";
        for (int i = 0; i < Formas_pago_no_visible.size(); i++) {
            if (Nombre.equals(Formas_pago_no_visible.get(i))) visible = "0";
        }
        return visible;
    }

    /**
     * Builds one familias_funciones row, or the column-type map when tipo is true. Ids and
     * id_padre are kept as the strings passed in, while id_tipo, both colours and orden are ints.
     * Every call logs its main arguments at debug level.
     */
    private static JSONObject anadir_json_datos_funcion(int Orden, boolean tipo, String Id_familia, String Id_padre, String Nombre, String Funcion, String Icono, int Id_tipo, int Color,int Col_letra_color, ArrayList<String> Formas_pago_no_visible) {
        AppLog.d(TAG,"anadir_json_datos_funcion " + Orden + " id_familia" + Id_familia + " id_padre" + Id_padre + " Nombre:" + Nombre + " funcion=" +Funcion);
        JSONObject Elemento = new JSONObject();
        try {
            // The type map names ten columns, in the same set as the row branch below.
            if (tipo) {
                Elemento.put("id_familia", "NUMERIC");
                Elemento.put("id_padre", "NUMERIC");
                Elemento.put("nombre", "CHAR");
                Elemento.put("funcion", "CHAR");
                Elemento.put("icono", "CHAR");
                Elemento.put("id_tipo", "NUMERIC");
                Elemento.put("color", "NUMERIC");
                Elemento.put("color_letra", "NUMERIC");
                Elemento.put("visible", "NUMERIC");
                Elemento.put("orden", "NUMERIC");
            } else {
                Elemento.put("id_familia", Id_familia);
                Elemento.put("id_padre", Id_padre);
                // Name, function and icon are base64-encoded with the ISO helper. An empty icon or
                // a single-space function is encoded like any other text.
                Elemento.put("nombre", EncodeFunctions.codificar_base64_iso(Nombre));
                Elemento.put("funcion", EncodeFunctions.codificar_base64_iso(Funcion));
                Elemento.put("icono", EncodeFunctions.codificar_base64_iso(Icono));
                Elemento.put("id_tipo", Id_tipo);
                Elemento.put("color", Color);
                Elemento.put("color_letra", Col_letra_color);
                // Visibility is looked up from the name before encoding, so it is compared with
                // the plain names gathered from the stored hidden rows.
                Elemento.put("visible", dime_si_funcion_visible(Nombre, Formas_pago_no_visible));
                Elemento.put("orden", Orden);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Elemento;
    }

    /**
     * Types and defaults for salones. Text defaults are written as the quoted literal '' and
     * numbers as bare digit strings.
     */
    private static JSONObject anadir_json_Salones(boolean tipo) {
        JSONObject Elemento = new JSONObject();

        try {
            if (tipo) {
                Elemento.put("id_salon", "NUMERIC");
                Elemento.put("nombre", "CHAR");
                Elemento.put("posheight", "NUMERIC");
                Elemento.put("poswidth", "NUMERIC");
            } else {
                Elemento.put("id_salon", "0");
                Elemento.put("nombre", "''");
                Elemento.put("posheight", "0");
                Elemento.put("poswidth", "0");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Elemento;
    }

    /**
     * Types and defaults for mesas_nombre; the manual flag is typed BOOL and defaults to "0".
     */
    private static JSONObject anadir_json_mesas_nombre(boolean tipo) {
        JSONObject Elemento = new JSONObject();

        try {
            if (tipo) {
                Elemento.put("numero", "NUMERIC");
                Elemento.put("nombre", "CHAR");
                Elemento.put("manual", "BOOL");
            } else {
                Elemento.put("numero", "0");
                Elemento.put("nombre", "''");
                Elemento.put("manual", "0");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Elemento;
    }

    /**
     * Types and defaults for salonesdatos: a salon id, a name, a table number and four position
     * and size values, all defaulting to zero.
     */
    private static JSONObject anadir_json_SalonesDatos(boolean tipo) {
        JSONObject Elemento = new JSONObject();

        try {
            if (tipo) {
                Elemento.put("id_salon", "NUMERIC");
                Elemento.put("nombre", "CHAR");
                Elemento.put("mesa", "NUMERIC");
                Elemento.put("posleft", "NUMERIC");
                Elemento.put("postop", "NUMERIC");
                Elemento.put("posheight", "NUMERIC");
                Elemento.put("poswidth", "NUMERIC");
            } else {
                Elemento.put("id_salon", "0");
                Elemento.put("nombre", "''");
                Elemento.put("mesa", "0");
                Elemento.put("posleft", "0");
                Elemento.put("postop", "0");
                Elemento.put("posheight", "0");
                Elemento.put("poswidth", "0");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Elemento;
    }

    /**
     * Types and defaults for json_tickets: a uuid key and a TEXT data column, both defaulting to
     * ''.
     */
    private static JSONObject anadir_json_JsonTickets(boolean tipo) {
        JSONObject Elemento = new JSONObject();
        try {
            if (tipo) {
                Elemento.put("uuid", "CHAR");
                Elemento.put("data", "TEXT");
            } else {
                Elemento.put("uuid", "''");
                Elemento.put("data", "''");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Elemento;
    }

    /**
     * Types and defaults for improuter_config_state. Boolean columns use "1"/"0" defaults, and the
     * timestamp synced_at is stored as CHAR with an empty default.
     */
    private static JSONObject anadir_json_improuter_config_state(boolean tipo) {
        JSONObject elemento = new JSONObject();
        try {
            if (tipo) {
                elemento.put("id", "NUMERIC");
                elemento.put("improuter_version", "CHAR");
                elemento.put("active", "BOOL");
                elemento.put("changed", "BOOL");
                elemento.put("config_template_id", "NUMERIC");
                elemento.put("config_template_name", "CHAR");
                elemento.put("config_template_is_default", "BOOL");
                elemento.put("print_orders_enabled_default", "BOOL");
                elemento.put("printer_timeout_ms", "NUMERIC");
                elemento.put("printer_max_retries", "NUMERIC");
                elemento.put("synced_at", "CHAR");
            } else {
                elemento.put("id", "1");
                elemento.put("improuter_version", "''");
                elemento.put("active", "1");
                elemento.put("changed", "0");
                elemento.put("config_template_id", "0");
                elemento.put("config_template_name", "''");
                elemento.put("config_template_is_default", "0");
                elemento.put("print_orders_enabled_default", "0");
                elemento.put("printer_timeout_ms", "5000");
                elemento.put("printer_max_retries", "3");
                elemento.put("synced_at", "''");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return elemento;
    }

    /**
     * Types and defaults for improuter_printers. The default numbers are fixed values in this
     * builder; nothing here derives them.
     */
    private static JSONObject anadir_json_improuter_printers(boolean tipo) {
        JSONObject elemento = new JSONObject();
        try {
            if (tipo) {
                elemento.put("id", "NUMERIC");
                elemento.put("name", "CHAR");
                elemento.put("ip", "CHAR");
                elemento.put("port", "NUMERIC");
                elemento.put("letrap_columns", "NUMERIC");
                elemento.put("letrag_columns", "NUMERIC");
                elemento.put("letrapw_columns", "NUMERIC");
                elemento.put("letragw_columns", "NUMERIC");
                elemento.put("backup_printer_id", "NUMERIC");
                elemento.put("is_check_status_before_print", "NUMERIC");
            } else {
                elemento.put("id", "0");
                elemento.put("name", "''");
                elemento.put("ip", "''");
                elemento.put("port", "9100");
                elemento.put("letrap_columns", "42");
                elemento.put("letrag_columns", "32");
                elemento.put("letrapw_columns", "21");
                elemento.put("letragw_columns", "16");
                elemento.put("backup_printer_id", "0");
                elemento.put("is_check_status_before_print", "1");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return elemento;
    }

    /**
     * Types and defaults for improuter_cash_drawers; both command columns are CHAR with empty
     * defaults.
     */
    private static JSONObject anadir_json_improuter_cash_drawers(boolean tipo) {
        JSONObject elemento = new JSONObject();
        try {
            if (tipo) {
                elemento.put("id", "NUMERIC");
                elemento.put("printer_id", "NUMERIC");
                elemento.put("name", "CHAR");
                elemento.put("main_drawer_command", "CHAR");
                elemento.put("secondary_drawer_command", "CHAR");
            } else {
                elemento.put("id", "0");
                elemento.put("printer_id", "0");
                elemento.put("name", "''");
                elemento.put("main_drawer_command", "''");
                elemento.put("secondary_drawer_command", "''");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return elemento;
    }

    /**
     * Types and defaults for improuter_order_formats; all six text parts are CHAR.
     */
    private static JSONObject anadir_json_improuter_order_formats(boolean tipo) {
        JSONObject elemento = new JSONObject();
        try {
            if (tipo) {
                elemento.put("id", "NUMERIC");
                elemento.put("name", "CHAR");
                elemento.put("title", "CHAR");
                elemento.put("body", "CHAR");
                elemento.put("footer", "CHAR");
                elemento.put("additives_title", "CHAR");
                elemento.put("additives_body", "CHAR");
                elemento.put("additives_footer", "CHAR");
            } else {
                elemento.put("id", "0");
                elemento.put("name", "''");
                elemento.put("title", "''");
                elemento.put("body", "''");
                elemento.put("footer", "''");
                elemento.put("additives_title", "''");
                elemento.put("additives_body", "''");
                elemento.put("additives_footer", "''");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return elemento;
    }

    /**
     * Types and defaults for improuter_send_templates.
     */
    private static JSONObject anadir_json_improuter_send_templates(boolean tipo) {
        JSONObject elemento = new JSONObject();
        try {
            if (tipo) {
                elemento.put("id", "NUMERIC");
                elemento.put("name", "CHAR");
                elemento.put("is_no_print", "BOOL");
            } else {
                elemento.put("id", "0");
                elemento.put("name", "''");
                elemento.put("is_no_print", "0");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return elemento;
    }

    /**
     * Types and defaults for improuter_send_actions; all four columns are numeric ids.
     */
    private static JSONObject anadir_json_improuter_send_actions(boolean tipo) {
        JSONObject elemento = new JSONObject();
        try {
            if (tipo) {
                elemento.put("id", "NUMERIC");
                elemento.put("send_template_id", "NUMERIC");
                elemento.put("printer_id", "NUMERIC");
                elemento.put("order_format_id", "NUMERIC");
            } else {
                elemento.put("id", "0");
                elemento.put("send_template_id", "0");
                elemento.put("printer_id", "0");
                elemento.put("order_format_id", "0");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return elemento;
    }

    /**
     * Types and defaults for improuter_send_operations; plu and category are CHAR, the rest
     * numeric.
     */
    private static JSONObject anadir_json_improuter_send_operations(boolean tipo) {
        JSONObject elemento = new JSONObject();
        try {
            if (tipo) {
                elemento.put("id", "NUMERIC");
                elemento.put("pos_id", "NUMERIC");
                elemento.put("from_table_number", "NUMERIC");
                elemento.put("to_table_number", "NUMERIC");
                elemento.put("plu", "CHAR");
                elemento.put("category", "CHAR");
                elemento.put("send_template_id", "NUMERIC");
            } else {
                elemento.put("id", "0");
                elemento.put("pos_id", "0");
                elemento.put("from_table_number", "0");
                elemento.put("to_table_number", "0");
                elemento.put("plu", "''");
                elemento.put("category", "''");
                elemento.put("send_template_id", "0");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return elemento;
    }

    /**
     * Types and defaults for improuter_print_jobs. Timestamps are CHAR columns, and status
     * defaults to the quoted 'pending'.
     */
    private static JSONObject anadir_json_improuter_print_jobs(boolean tipo) {
        JSONObject elemento = new JSONObject();
        try {
            if (tipo) {
                elemento.put("id", "NUMERIC");
                elemento.put("job_guid", "CHAR");
                elemento.put("source", "CHAR");
                elemento.put("sale_guid", "CHAR");
                elemento.put("table_number", "NUMERIC");
                elemento.put("table_subtype", "NUMERIC");
                elemento.put("status", "CHAR");
                elemento.put("created_at", "CHAR");
                elemento.put("updated_at", "CHAR");
                elemento.put("printed_at", "CHAR");
            } else {
                elemento.put("id", "0");
                elemento.put("job_guid", "''");
                elemento.put("source", "''");
                elemento.put("sale_guid", "''");
                elemento.put("table_number", "0");
                elemento.put("table_subtype", "0");
                elemento.put("status", "'pending'");
                elemento.put("created_at", "''");
                elemento.put("updated_at", "''");
                elemento.put("printed_at", "''");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return elemento;
    }

    /**
     * Types and defaults for improuter_print_blocks. Both attempts and max_retries default to "0"
     * here, while the config-state table's default is 3.
     */
    private static JSONObject anadir_json_improuter_print_blocks(boolean tipo) {
        JSONObject elemento = new JSONObject();
        try {
            if (tipo) {
                elemento.put("id", "NUMERIC");
                elemento.put("job_guid", "CHAR");
                elemento.put("block_guid", "CHAR");
                elemento.put("segment_index", "NUMERIC");
                elemento.put("first_original_position", "NUMERIC");
                elemento.put("send_template_id", "NUMERIC");
                elemento.put("send_action_id", "NUMERIC");
                elemento.put("printer_id", "NUMERIC");
                elemento.put("printer_name", "CHAR");
                elemento.put("printer_ip", "CHAR");
                elemento.put("printer_port", "NUMERIC");
                elemento.put("order_format_id", "NUMERIC");
                elemento.put("status", "CHAR");
                elemento.put("attempts", "NUMERIC");
                elemento.put("max_retries", "NUMERIC");
                elemento.put("last_error", "CHAR");
                elemento.put("rendered_text", "CHAR");
                elemento.put("created_at", "CHAR");
                elemento.put("updated_at", "CHAR");
            } else {
                elemento.put("id", "0");
                elemento.put("job_guid", "''");
                elemento.put("block_guid", "''");
                elemento.put("segment_index", "0");
                elemento.put("first_original_position", "0");
                elemento.put("send_template_id", "0");
                elemento.put("send_action_id", "0");
                elemento.put("printer_id", "0");
                elemento.put("printer_name", "''");
                elemento.put("printer_ip", "''");
                elemento.put("printer_port", "9100");
                elemento.put("order_format_id", "0");
                elemento.put("status", "'pending'");
                elemento.put("attempts", "0");
                elemento.put("max_retries", "0");
                elemento.put("last_error", "''");
                elemento.put("rendered_text", "''");
                elemento.put("created_at", "''");
                elemento.put("updated_at", "''");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return elemento;
    }


    /**
     * Types and defaults for familias. Boolean defaults are not written the same way: some use
     * "false", tipo_compra uses "0" and the seven visibleN columns use "1". Colours default to
     * "-1".
     */
    private static JSONObject anadir_json_Familias(boolean tipo) {
        JSONObject Elemento = new JSONObject();

        try {
            if (tipo) {

                Elemento.put("id_familia", "NUMERIC");
                Elemento.put("id_articulo", "NUMERIC");
                Elemento.put("id_padre", "NUMERIC");
                Elemento.put("nombre", "CHAR");
                Elemento.put("plu", "CHAR");
                Elemento.put("icono", "CHAR");
                Elemento.put("orden", "NUMERIC");
                Elemento.put("id_grupo_talla", "NUMERIC");
                Elemento.put("id_grupo_color", "NUMERIC");
                Elemento.put("ivacompra", "DOUBLE");
                Elemento.put("ivaventa", "DOUBLE");
                Elemento.put("receq", "DOUBLE");
                Elemento.put("informativo", "BOOL");
                Elemento.put("id_tipo", "NUMERIC");
                Elemento.put("ivacompraincluido", "BOOL");
                Elemento.put("ivaventaincluido", "BOOL");
                Elemento.put("precio_compra", "DOUBLE");
                Elemento.put("tipo_compra", "BOOL");
                Elemento.put("color", "NUMERIC");
                Elemento.put("color_letra", "NUMERIC");
                Elemento.put("visible1", "BOOL");
                Elemento.put("visible2", "BOOL");
                Elemento.put("visible3", "BOOL");
                Elemento.put("visible4", "BOOL");
                Elemento.put("visible5", "BOOL");
                Elemento.put("visible6", "BOOL");
                Elemento.put("visible7", "BOOL");
                Elemento.put("pago_contador", "CHAR");
                Elemento.put("pago_contador_qty", "NUMERIC");
                Elemento.put("tipo_recarga", "BOOL");
                Elemento.put("recarga_contador_numero", "NUMERIC");
                Elemento.put("recarga_contador_uds", "NUMERIC");
                Elemento.put("recarga_importe", "DOUBLE");
                Elemento.put("recarga_regalo_importe", "DOUBLE");
                // Article image, read by ArticleImages
                Elemento.put("image_path", "CHAR");
                Elemento.put("image", "CHAR");
                Elemento.put("image_tms", "NUMERIC");


            } else {

                Elemento.put("id_familia", "0");
                Elemento.put("id_articulo", "0");
                Elemento.put("id_padre", "0");
                Elemento.put("nombre", "''");
                Elemento.put("plu", "''");
                Elemento.put("icono", "''");
                Elemento.put("orden", "0");
                Elemento.put("id_grupo_talla", "0");
                Elemento.put("id_grupo_color", "0");
                Elemento.put("ivacompra", "0");
                Elemento.put("ivaventa", "0");
                Elemento.put("receq", "0");
                Elemento.put("informativo", "false");
                Elemento.put("id_tipo", "0");
                Elemento.put("ivacompraincluido", "false");
                Elemento.put("ivaventaincluido", "false");
                Elemento.put("precio_compra", "0");
                Elemento.put("tipo_compra", "0");
                Elemento.put("color", "-1");
                Elemento.put("color_letra", "-1");
                Elemento.put("visible1", "1");
                Elemento.put("visible2", "1");
                Elemento.put("visible3", "1");
                Elemento.put("visible4", "1");
                Elemento.put("visible5", "1");
                Elemento.put("visible6", "1");
                Elemento.put("visible7", "1");
                Elemento.put("pago_contador", "''");
                Elemento.put("pago_contador_qty", "1");
                Elemento.put("tipo_recarga", "false");
                Elemento.put("recarga_contador_numero", "0");
                Elemento.put("recarga_contador_uds", "0");
                Elemento.put("recarga_importe", "0");
                Elemento.put("recarga_regalo_importe", "0");
                Elemento.put("image_path", "''");
                Elemento.put("image", "''");
                Elemento.put("image_tms", "0");

            }
        } catch (JSONException e) {

            e.printStackTrace();

        }
        return Elemento;
    }


    /**
     * Types and defaults for familias_menus, a subset of the familias columns plus id_menu and
     * id_grupo.
     */
    private static JSONObject anadir_json_familias_menus(boolean tipo) {
        JSONObject Elemento = new JSONObject();
        try {
            if (tipo) {
                Elemento.put("id_familia", "NUMERIC");
                Elemento.put("id_menu", "NUMERIC");
                Elemento.put("id_grupo", "NUMERIC");
                Elemento.put("id_articulo", "NUMERIC");
                Elemento.put("id_padre", "NUMERIC");
                Elemento.put("nombre", "CHAR");
                Elemento.put("plu", "CHAR");
                Elemento.put("orden", "NUMERIC");
                Elemento.put("id_grupo_talla", "NUMERIC");
                Elemento.put("id_grupo_color", "NUMERIC");
                Elemento.put("ivacompra", "DOUBLE");
                Elemento.put("ivaventa", "DOUBLE");
                Elemento.put("receq", "DOUBLE");
                Elemento.put("informativo", "BOOL");
                Elemento.put("id_tipo", "NUMERIC");
                Elemento.put("ivacompraincluido", "BOOL");
                Elemento.put("ivaventaincluido", "BOOL");
                Elemento.put("color", "NUMERIC");
                Elemento.put("color_letra", "NUMERIC");
            } else {
                Elemento.put("id_familia", "0");
                Elemento.put("id_menu", "0");
                Elemento.put("id_grupo", "0");
                Elemento.put("id_articulo", "0");
                Elemento.put("id_padre", "0");
                Elemento.put("nombre", "''");
                Elemento.put("plu", "''");
                Elemento.put("orden", "0");
                Elemento.put("id_grupo_talla", "0");
                Elemento.put("id_grupo_color", "0");
                Elemento.put("ivacompra", "0");
                Elemento.put("ivaventa", "0");
                Elemento.put("receq", "0");
                Elemento.put("informativo", "false");
                Elemento.put("id_tipo", "0");
                Elemento.put("ivacompraincluido", "false");
                Elemento.put("ivaventaincluido", "false");
                Elemento.put("color", "-1");
                Elemento.put("color_letra", "-1");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return Elemento;
    }

    /**
     * Types and defaults for menus_grupos_nombre.
     */
    private static JSONObject anadir_json_menus_grupos_nombre(boolean tipo) {
        JSONObject Elemento = new JSONObject();

        try {
            if (tipo) {
                Elemento.put("id_menu", "NUMERIC");
                Elemento.put("id_grupo", "NUMERIC");
                Elemento.put("nombre", "CHAR");
                Elemento.put("separador", "NUMERIC");

            } else {
                Elemento.put("id_menu", "0");
                Elemento.put("id_grupo", "0");
                Elemento.put("nombre", "''");
                Elemento.put("separador", "0");

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Elemento;
    }

    /**
     * Types and defaults for tallas.
     */
    private static JSONObject anadir_json_tallas(boolean tipo) {
        JSONObject Elemento = new JSONObject();

        try {
            if (tipo) {
                Elemento.put("id_talla", "NUMERIC");
                Elemento.put("cod_talla", "NUMERIC");
                Elemento.put("nombre", "CHAR");

            } else {
                Elemento.put("id_talla", "0");
                Elemento.put("cod_talla", "0");
                Elemento.put("nombre", "''");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Elemento;
    }

    /**
     * Types and defaults for colores.
     */
    private static JSONObject anadir_json_colores(boolean tipo) {
        JSONObject Elemento = new JSONObject();

        try {
            if (tipo) {
                Elemento.put("id_color", "NUMERIC");
                Elemento.put("cod_color", "NUMERIC");
                Elemento.put("nombre", "CHAR");

            } else {
                Elemento.put("id_color", "0");
                Elemento.put("cod_color", "0");
                Elemento.put("nombre", "''");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Elemento;
    }

    /**
     * Types and defaults for grupos_tallas.
     */
    private static JSONObject anadir_json_grupos_tallas(boolean tipo) {
        JSONObject Elemento = new JSONObject();
        try {
            if (tipo) {
                Elemento.put("id_talla", "NUMERIC");
                Elemento.put("id_grupo_talla", "NUMERIC");

            } else {
                Elemento.put("id_talla", "0");
                Elemento.put("id_grupo_talla", "0");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Elemento;
    }

    /**
     * Types and defaults for grupos_colores.
     */
    private static JSONObject anadir_json_grupos_colores(boolean tipo) {
        JSONObject Elemento = new JSONObject();

        try {
            if (tipo) {
                Elemento.put("id_color", "NUMERIC");
                Elemento.put("id_grupo_color", "NUMERIC");

            } else {
                Elemento.put("id_color", "0");
                Elemento.put("id_grupo_color", "0");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Elemento;
    }

    /**
     * Types and defaults for turnosespeciales. This builder also logs the finished map at debug
     * level on both calls.
     */
    private static JSONObject anadir_json_turnosespeciales(boolean tipo) {
        JSONObject Elemento = new JSONObject();

        try {
            if (tipo) {
                Elemento.put("id_zona", "NUMERIC");
                Elemento.put("hastamesa", "NUMERIC");
                Elemento.put("turno", "NUMERIC");
                Elemento.put("subtipo", "NUMERIC");

            } else {
                Elemento.put("id_zona", "0");
                Elemento.put("hastamesa", "0");
                Elemento.put("turno", "0");
                Elemento.put("subtipo", "0");
            }
            AppLog.d(TAG, String.valueOf(Elemento));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Elemento;
    }

    /**
     * Types and defaults for familias_funciones as used by getJsonArrayDB. The default row puts
     * id_padre twice, and the second put overwrites the first with the same "0". visible defaults
     * to "1".
     */
    private static JSONObject anadir_json_funcion(boolean tipo) {
        JSONObject Elemento = new JSONObject();
        try {
            if (tipo) {
                Elemento.put("id_familia", "NUMERIC");
                Elemento.put("id_padre", "NUMERIC");
                Elemento.put("orden", "NUMERIC");
                Elemento.put("nombre", "CHAR");
                Elemento.put("funcion", "CHAR");
                Elemento.put("icono", "CHAR");
                Elemento.put("id_tipo", "NUMERIC");
                Elemento.put("visible", "NUMERIC");
                Elemento.put("color", "NUMERIC");
                Elemento.put("color_letra", "NUMERIC");
                Elemento.put("group_password", "CHAR");
                Elemento.put("min_level", "NUMERIC");

            } else {
                Elemento.put("id_familia", "0");
                Elemento.put("id_padre", "0");
                Elemento.put("orden", "0");
                Elemento.put("id_padre", "0");
                Elemento.put("nombre", "''");
                Elemento.put("funcion", "''");
                Elemento.put("icono", "''");
                Elemento.put("id_tipo", "0");
                Elemento.put("visible", "1");
                Elemento.put("color", "-1");
                Elemento.put("color_letra", "-1");
                Elemento.put("group_password", "''");
                Elemento.put("min_level", "0");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Elemento;
    }


    /**
     * Types and defaults for precios; precio is DOUBLE with a "0" default.
     */
    private static JSONObject anadir_json_precios(boolean tipo) {
        JSONObject Elemento = new JSONObject();

        try {
            if (tipo) {
                Elemento.put("id_articulo", "NUMERIC");
                Elemento.put("turno", "NUMERIC"); //turno
                Elemento.put("precio", "DOUBLE");
                Elemento.put("id_talla", "NUMERIC");
                Elemento.put("id_color", "NUMERIC");
                Elemento.put("nombre", "CHAR");
                Elemento.put("posicion", "NUMERIC");

            } else {
                Elemento.put("id_articulo", "0");
                Elemento.put("turno", "0");
                Elemento.put("precio", "0");
                Elemento.put("id_talla", "0");
                Elemento.put("id_color", "0");
                Elemento.put("nombre", "''");
                Elemento.put("posicion", "0");

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Elemento;
    }


    /**
     * Types and defaults for familias_aditivos; every flag column is NUMERIC with default "0".
     */
    private static JSONObject anadir_json_familias_aditivos(boolean tipo) {
        JSONObject Elemento = new JSONObject();

        try {
            if (tipo) {
                Elemento.put("id_familia_aditivos", "NUMERIC");
                Elemento.put("nombre", "CHAR");
                Elemento.put("con_sin", "NUMERIC");
                Elemento.put("doble", "NUMERIC");
                Elemento.put("sin_resta", "NUMERIC");
                Elemento.put("obligada", "NUMERIC");
                Elemento.put("mostrar_obligada", "NUMERIC");
                Elemento.put("sumable", "NUMERIC");
                Elemento.put("grupo", "NUMERIC");
                Elemento.put("simple", "NUMERIC");
                Elemento.put("color", "NUMERIC");


            } else {
                Elemento.put("id_familia_aditivos", "0");
                Elemento.put("nombre", "''");
                Elemento.put("con_sin", "0");
                Elemento.put("doble", "0");
                Elemento.put("sin_resta", "0");
                Elemento.put("obligada", "0");
                Elemento.put("mostrar_obligada", "0");
                Elemento.put("sumable", "0");
                Elemento.put("grupo", "0");
                Elemento.put("simple", "0");
                Elemento.put("color", "0");

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Elemento;
    }


    /**
     * Types and defaults for aditivos; price and weight are DOUBLE.
     */
    private static JSONObject anadir_json_aditivos(boolean tipo) {
        JSONObject Elemento = new JSONObject();

        try {
            if (tipo) {
                Elemento.put("id_aditivo", "NUMERIC");
                Elemento.put("id_familia_aditivos", "NUMERIC");
                Elemento.put("nombre", "CHAR");
                Elemento.put("precio", "DOUBLE");
                Elemento.put("peso", "DOUBLE");
                Elemento.put("orden", "NUMERIC");
                Elemento.put("color", "NUMERIC");

            } else {
                Elemento.put("id_aditivo", "0");
                Elemento.put("id_familia_aditivos", "0");
                Elemento.put("nombre", "''");
                Elemento.put("precio", "0");
                Elemento.put("peso", "0");
                Elemento.put("orden", "0");
                Elemento.put("color", "0");

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Elemento;
    }


    /**
     * Types and defaults for aditivos_precios_turnos.
     */
    private static JSONObject anadir_json_aditivos_precios_turnos(boolean tipo) {
        JSONObject Elemento = new JSONObject();

        try {
            if (tipo) {
                Elemento.put("id_aditivo", "NUMERIC");
                Elemento.put("turno", "NUMERIC");//turno
                Elemento.put("precio", "DOUBLE");

            } else {
                Elemento.put("id_aditivo", "0");
                Elemento.put("turno", "0");
                Elemento.put("precio", "0");

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Elemento;
    }


    /**
     * Types and defaults for articulos_aditivos.
     */
    private static JSONObject anadir_json_articulos_aditivos(boolean tipo) {
        JSONObject Elemento = new JSONObject();

        try {
            if (tipo) {
                Elemento.put("id_articulo", "NUMERIC");
                Elemento.put("id_familia_aditivos", "NUMERIC");
                Elemento.put("orden", "NUMERIC");

            } else {
                Elemento.put("id_articulo", "0");
                Elemento.put("id_familia_aditivos", "0");
                Elemento.put("orden", "0");

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Elemento;
    }

    //para los códigos de barras de los artículos
    private static JSONObject anadir_json_articulos_codigos(boolean tipo) {
        // Types and defaults for articulos_codigos: article, size, colour and variable ids plus
        // the code text.
        JSONObject Elemento = new JSONObject();

        try {
            if (tipo) {

                Elemento.put("id_articulo", "NUMERIC");
                Elemento.put("id_talla", "NUMERIC");
                Elemento.put("id_color", "NUMERIC");
                Elemento.put("id_variable", "NUMERIC");
                Elemento.put("codigo", "CHAR");

            } else {
                Elemento.put("id_articulo", "0");
                Elemento.put("id_talla", "0");
                Elemento.put("id_color", "0");
                Elemento.put("id_variable", "0");
                Elemento.put("codigo", "''");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Elemento;
    }
//TARIFAS
private static JSONObject anadir_json_tarifas(boolean tipo) {
    // Types and defaults for tarifas.
    JSONObject Elemento = new JSONObject();

    try {
        if (tipo) {

            Elemento.put("id_tarifa", "NUMERIC");
            Elemento.put("numero", "NUMERIC");
            Elemento.put("nombre", "CHAR");

        } else {
            Elemento.put("id_tarifa", "0");
            Elemento.put("numero", "0");
            Elemento.put("nombre", "''");
        }
    } catch (JSONException e) {
        e.printStackTrace();
    }
    return Elemento;
}

    /**
     * Types and defaults for camareros. codcamarero, pass and tarjeta are CHAR columns with empty
     * defaults.
     */
    private static JSONObject anadir_json_camareros(boolean tipo) {
        JSONObject Elemento = new JSONObject();

        try {
            if (tipo) {
                Elemento.put("id_camarero", "NUMERIC");
                Elemento.put("id_grupo", "NUMERIC");
                Elemento.put("nombre", "CHAR");
                Elemento.put("codcamarero", "CHAR");
                Elemento.put("pass", "CHAR");
                Elemento.put("tarjeta", "CHAR");
            } else {
                Elemento.put("id_camarero", "0");
                Elemento.put("id_grupo", "0");
                Elemento.put("nombre", "''");
                Elemento.put("codcamarero", "''");
                Elemento.put("pass", "''");
                Elemento.put("tarjeta", "''");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Elemento;
    }

    /**
     * Types and defaults for menus; the three switches are BOOL with "false" defaults.
     */
    private static JSONObject anadir_json_menus(boolean tipo) {
        JSONObject Elemento = new JSONObject();

        try {
            if (tipo) {
                Elemento.put("id_menu", "NUMERIC");
                Elemento.put("id_grupo", "NUMERIC"); //Identificador del grupo 1,2 3, 4,
                Elemento.put("id_articulo", "NUMERIC");
                Elemento.put("importe", "DOUBLE");
                Elemento.put("importe_actual", "BOOL");
                Elemento.put("aditivos_a_cero", "BOOL");
                Elemento.put("automatico", "BOOL");
            } else {
                Elemento.put("id_menu", "0");
                Elemento.put("id_grupo", "0"); //Identificador del grupo 1,2 3, 4,
                Elemento.put("id_articulo", "0");
                Elemento.put("importe", "0");
                Elemento.put("importe_actual", "false");
                Elemento.put("aditivos_a_cero", "false");
                Elemento.put("automatico", "false");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Elemento;
    }

    /**
     * Types and defaults for formas_de_pago. These are the flag columns Programar_funciones reads
     * back with getInt, where any nonzero value counts as set.
     */
    private static JSONObject anadir_json_formas_de_pago(boolean tipo) {
        JSONObject Elemento = new JSONObject();
        try {
            if (tipo) {
                Elemento.put("id_forma_de_pago", "NUMERIC");
                Elemento.put("nombre", "CHAR");
                Elemento.put("invitacion", "BOOL");
                Elemento.put("efectivo", "BOOL");
                Elemento.put("tarjeta", "BOOL");
                Elemento.put("cheque", "BOOL");
                Elemento.put("chequeesp", "BOOL");
                Elemento.put("dinerointerno", "BOOL");
                Elemento.put("devuelve", "NUMERIC");
                Elemento.put("codigo_barras", "BOOL");
            } else {
                Elemento.put("id_forma_de_pago", "0");
                Elemento.put("nombre", "''");
                Elemento.put("invitacion", "false");
                Elemento.put("efectivo", "false");
                Elemento.put("tarjeta", "false");
                Elemento.put("cheque", "false");
                Elemento.put("chequeesp", "false");
                Elemento.put("dinerointerno", "false");
                Elemento.put("devuelve", "0");
                Elemento.put("codigo_barras", "false");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Elemento;
    }


}
