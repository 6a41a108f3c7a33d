/*
 * Imports a JSON array of per-table payloads into a local SQLite database inside one transaction,
 * then reports the counts and an ok/error result to a delegate. initialice must run before the
 * task starts: it stores the database, the payload and the activity, loads the local table
 * definitions and builds the progress dialog that the lifecycle hooks show, update and dismiss.
 * For each table entry flagged as existing, the import may first add missing columns from the
 * local definition. It then clears the table or deletes selected function types, and runs one
 * INSERT per row. Values are normalized through the local definition when one exists and through
 * the types sent with the entry otherwise. The query counters and the sincronizando flag are
 * shared by all these steps and decide whether the transaction commits and what onPostExecute
 * reports.
 */
package DorroRex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.app.R;

import controles.RepairModuleEntry;

import belriNix.EncodeFunctions;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.DiagnosticLog;
import pos.bralato.Globals;
import pos.bralato.improuter.ImpRouterManager;
import pos.bralato.improuter.ImpRouterSchema;
import pos.bralato.images.ArticleImages;
import pos.bralato.virtuapos.DatabaseMaintenance;

import sincronizar.generar_bases_datos;

public class AsyncMountDb extends PooledTask<String, String, String> {

    /* POS function colors are stored as Android color ints, while server sends CSS colors. */

    public AsyncResponse    delegate                = null;
    /**
     * Built in initialice, so initialice has to be called before onPreExecute shows it.
     */
    private ProgressDialog progressDialog;
    private Activity        activity                = null;
    private SQLiteDatabase  db                      = null;
    /**
     * Each element is an object read for "tabla", "existen", "borrar_actual" and "datos", and
     * optionally "datos_tipos" and "replace_id_tipos".
     */
    private JSONArray       jsonArrayTablas         = null;
    private String          TAG                     = "AsyncMountDb:CLS-ProcesarJson";
    public  String          processName             = "";
    public  String          actualTableName         = "";
    /**
     * Chooses ISO or UTF decoding for base64 CHAR/TEXT values on both insert paths.
     */
    public  Boolean         useCharsetISO           = true;
    /**
     * sqlQuerySend rises before each statement and sqlQueryOk after it succeeds; sqlQueryError
     * also counts schema failures and caught exceptions, so the three need not add up.
     */
    private int             sqlQuerySend            = 0;
    private int             sqlQueryOk              = 0;
    private int             sqlQueryError           = 0;
    /**
     * Set to "ok" when processing starts and to "error" by many failures; doInBackground commits
     * only while it is "ok" and sqlQueryError is zero.
     */
    private String          sincronizando           = "";
    /**
     * Local table definitions, each read for "tabla", "datos_tipos" (column to type) and
     * "datos_defecto" (column to default).
     */
    private JSONArray       localTableDefinitions   = null;
    public boolean          envio_finalizado        = false;

    /**
     * The process name is passed to DatabaseMaintenance begin/end, written to every diagnostic
     * line and handed back to the delegate.
     */
    public AsyncMountDb(String processName)
    {
        this.processName = processName;
    }

    public void initialice(AsyncResponse delegate, SQLiteDatabase db, JSONArray jsonArrayTablas, Activity activity)
    {
        this.db = db;
        this.delegate           = delegate;
        this.activity           = activity;
        this.jsonArrayTablas    = jsonArrayTablas;
        // Local definitions are loaded once here and reused for every table in the payload.
        this.localTableDefinitions = generar_bases_datos.getJsonArrayDB();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.tpv_generando_base_de_datos));
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        // Canceling only closes the dialog; nothing in this listener stops the import itself.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
            }
        });

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        AppLog.d(TAG, "Salida de onPreExecute" + this.activity.toString());
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // values[0] must be a whole-number percentage and values[1] the message; a non-numeric
        // percentage also skips the message update, since setMessage comes after parseInt.
        try {
            AppLog.d(TAG, "Salida de onProgressUpdate" + values[0]);
            //Actualiza el ProgressDialog
            progressDialog.setProgress(Integer.parseInt(values[0]));
            //Actualizo el msg dle progreso
            progressDialog.setMessage(values[1]);

        }
        catch (NumberFormatException numberFormatException) {
            numberFormatException.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        String result = null;
        // The first step reports 10%; Procesar_Respuesta_Sincro then reports between 50% and 99%.
        publishProgress(new String[] { "10", this.activity.getString(R.string.database_sync_starting) });
        DiagnosticLog.i(TAG, "SYNC_DB_BEGIN process=" + this.processName
                + " tables=" + (this.jsonArrayTablas == null ? -1 : this.jsonArrayTablas.length())
                + " db=" + DiagnosticLog.databaseState(this.db));
        // Paired with DatabaseMaintenance.end in the inner finally, so end runs even when the
        // import or endTransaction throws.
        DatabaseMaintenance.begin(this.processName);
        boolean transactionStarted = false;
        try
        {
            // Database import is atomic: any malformed JSON/table error must roll back everything.
            this.db.beginTransaction();
            // Lets the finally block end only a transaction that this method actually opened.
            transactionStarted = true;
            Procesar_Respuesta_Sincro(this.jsonArrayTablas, this.activity);
            // A single failed statement is enough to roll back. For example, 99 good inserts and 1
            // failed insert give sqlQueryError 1, so nothing from this payload is kept.
            if (this.sqlQueryError == 0 && "ok".equalsIgnoreCase(this.sincronizando))
            {
                // Only marks the transaction; the commit itself happens at endTransaction in the
                // finally block.
                this.db.setTransactionSuccessful();
                result = "OK";
            }
            else
            {
                this.sincronizando = "error";
                result = "ERROR";
                DiagnosticLog.w(TAG, "SYNC_DB_ROLLBACK process=" + this.processName
                        + " table=" + this.actualTableName + " sqlErrors=" + this.sqlQueryError);
            }
        }
        catch (Exception e)
        {
            this.sincronizando = "error";
            // Counting the exception as an error keeps the final log and the delegate counts from
            // looking clean after an abort.
            this.sqlQueryError++;
            result = "ERROR:" + e.getClass().getSimpleName();
            DiagnosticLog.e(TAG, "SYNC_DB_ERROR process=" + this.processName
                    + " table=" + this.actualTableName, e);
        }
        finally
        {
            try
            {
                // inTransaction guards against ending a transaction that was already closed.
                if (transactionStarted && this.db.inTransaction())
                {
                    this.db.endTransaction();
                }
            }
            catch (Exception e)
            {
                this.sincronizando = "error";
                // A failure while committing or rolling back overrides an earlier "OK", so the
                // caller never sees success for data that may not be stored.
                result = "ERROR:" + e.getClass().getSimpleName();
                DiagnosticLog.e(TAG, "SYNC_DB_END_TRANSACTION_ERROR process=" + this.processName, e);
            }
            finally
            {
                DatabaseMaintenance.end(this.processName);
            }
        }
        DiagnosticLog.i(TAG, "SYNC_DB_END process=" + this.processName
                + " result=" + this.sincronizando
                + " sent=" + this.sqlQuerySend
                + " ok=" + this.sqlQueryOk
                + " errors=" + this.sqlQueryError
                + " db=" + DiagnosticLog.databaseState(this.db));
        // Only the commit path yields a result starting with "OK"; every "ERROR..." form picks the
        // failure message.
        publishProgress(new String[] { "100", this.activity.getString(result.startsWith("OK")
                ? R.string.database_operation_completed : R.string.database_operation_failed) });
        return result;

    }

    protected void Procesar_Respuesta_Sincro(JSONArray jsonArray, Context context){
        JSONObject json_data    = null;
        this.sincronizando      = "ok";
        AppLog.d(TAG, "Procesar_Respuesta_Sincro");
        // Router tables are ensured before any table entry is handled, inside the same transaction
        // opened by doInBackground.
        ImpRouterSchema.ensureTables(this.db);
        int     j               = 0;
        int     operacion       = 0;
        String borrar_actual = null;
        AppLog.d(TAG, "Paso 1");
        for (int i = 0; i < jsonArray.length(); i++)
        {
            // Maps table index i of n onto 50–99 with integer division. With 4 tables: i=0→50,
            // i=1→50+12=62, i=2→75, i=3→87.
            operacion = (i * 50) / jsonArray.length();
            operacion = operacion + 50;
            json_data = null;

            // extraemos los valores enviados
            try {
                json_data       = jsonArray.getJSONObject(i);
                // "tabla" names the target table and "existen" must be "1" for the entry to be
                // processed at all.
                actualTableName = json_data.get("tabla").toString();
                borrar_actual   = json_data.get("existen").toString();
            } catch (JSONException e) {
                e.printStackTrace();
                AppLog.e(TAG, "Paso 2:ERROR NO EXISTE TABLA");
                borrar_actual = null;
            }

            // The lookup ignores case, so a local definition for "Articulos" also matches
            // "articulos".
            JSONObject localTableDefinition = findLocalTableDefinition(actualTableName);
            boolean useLocalDef = (localTableDefinition != null);
            // Only tables reported as existing are processed
            if (!actualTableName.equals("") && borrar_actual.equals("1"))
            {
                // Columns are added only while the database version is below Globals.db_version.
                // For example, with version 5 and db_version 6 the schema is checked; at version 6
                // it is skipped.
                boolean alreadyUpdatedSchema = this.db.getVersion() >= Globals.db_version;
                // When the schema cannot be widened, the table is left untouched and the whole
                // import is marked as failed, so the transaction rolls back.
                if (useLocalDef && !alreadyUpdatedSchema && !ensureLocalTableSchema(actualTableName, localTableDefinition))
                {
                    this.sqlQueryError++;
                    this.sincronizando = "error";
                    AppLog.e(TAG, "SYNC_SCHEMA: no se modifica la tabla porque no se pudo actualizar su esquema: " + actualTableName);
                }
                else
                {
                    boolean borrar_actual_bool  = true;
                    try {
                        // "1" means replace: every row is deleted before inserting. Any other
                        // value appends. A missing key throws, and doInBackground catches that as
                        // an import error.
                        borrar_actual_bool = json_data.get("borrar_actual").toString().equals("1");

                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    if(borrar_actual_bool){
                        publishProgress(new String[] { String.valueOf(operacion), this.activity.getString(R.string.database_sync_replacing_table, actualTableName) });
                    }
                    else{
                        publishProgress(new String[] { String.valueOf(operacion), this.activity.getString(R.string.database_sync_adding_table, actualTableName) });
                    }

                    // In append mode, only familias_funciones is affected: rows whose id_tipo is
                    // listed in replace_id_tipos are removed so the incoming rows replace them.
                    if(!borrar_actual_bool){
                        deleteFunctionTypesToReplace(json_data);
                    }
                    if(borrar_actual_bool){
                        AppLog.d(TAG, "->actualTableName="+actualTableName+" Borrar datos actuales="+borrar_actual_bool);
                        // The table name is lowercased and quoted the same way the INSERT below
                        // does it, so both statements address the same table.
                        String query_boradoActual = "DELETE FROM  " + quoteIdentifier(actualTableName.toLowerCase()) + " ";

                        try {
                            sqlQuerySend++;
                            this.db.execSQL(query_boradoActual);
                            sqlQueryOk++;
                        } catch (SQLException sqlException) {
                            // sincronizando is not touched here, but the raised sqlQueryError
                            // alone makes doInBackground roll back.
                            sqlQueryError++;
                            AppLog.e(TAG, "Error al realizar el borrado");
                            sqlException.printStackTrace();
                        }
                    }
                    AppLog.d(TAG, "Montando datos de dentro:");
                    AppLog.d(TAG, "Procesando datos de:"+actualTableName);
                    JSONArray json_data_datos    = null;
                    JSONObject contendoDatos     = null;
                    JSONObject datosTipos        = null;
                    JSONObject datosDefecto      = null;

                    try {
                        json_data_datos     = (JSONArray)json_data.get("datos");
                        // A local definition takes priority. Its types cover every column, and its
                        // defaults fill values the row lacks.
                        if (useLocalDef)
                        {
                            datosTipos      = localTableDefinition.getJSONObject("datos_tipos");
                            datosDefecto    = localTableDefinition.getJSONObject("datos_defecto");
                            AppLog.d(TAG, "SYNC_TABLE_NORMALIZE: usando definicion local tabla=" + actualTableName);
                        }
                        else
                        {
                            // The types sent with the entry are an array; only its first object,
                            // mapping column to type, is used.
                            JSONArray datosTiposSrv = (JSONArray)json_data.get("datos_tipos");
                            datosTipos      = datosTiposSrv.getJSONObject(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String camposTabla  = "";
                    String valoresTabla = "";
                    String querySql     = "";


                    for (j = 0; j < json_data_datos.length(); j++){

                        contendoDatos       = null;
                        valoresTabla        = "";
                        querySql            = "";

                        try {
                            contendoDatos   = json_data_datos.getJSONObject(j);
                            // Function catalog rows pass through
                            // RepairModuleEntry.filterCatalogRow, which receives the row object
                            // itself, before any SQL is built from them.
                            if ("familias_funciones".equalsIgnoreCase(actualTableName)) RepairModuleEntry.filterCatalogRow(contendoDatos);
                        } catch (JSONException e) {
                            contendoDatos   = null;
                            e.printStackTrace();
                        }
                        if(contendoDatos!=null){
                            if(useLocalDef) {
                                // Columns come from every key in datosTipos, not from the row, so
                                // a row missing a column still gets a value from
                                // getIncomingOrDefaultValue.
                                camposTabla = buildSqlFieldsFromDefinition(datosTipos);
                                valoresTabla = buildSqlValuesFromDefinition(contendoDatos, datosTipos, datosDefecto);
                                AppLog.d(TAG, "SYNC_TABLE_NORMALIZE: table=" + actualTableName
                                        + " item=" + j
                                        + " incomingKeys=" + contendoDatos.length()
                                        + " normalizedFields=" + countKeys(datosTipos));
                            } else {
                                // Columns come from the row's own keys in iteration order, but the
                                // column list is built only for j == 0, so every later row must
                                // carry the same keys in the same order.
                                Iterator<String> propiedades = contendoDatos.keys();

                                boolean    includeComma    = false;
                                String value             = "";

                                while (propiedades.hasNext()) {
                                    String propiedadK = propiedades.next();
                                    //[0]: La propiedad "key"
                                    value = "";

                                    try {
                                        //[1]: El value de la propiedad "key"
                                        if(datosTipos.getString(propiedadK.toString()).equals("NUMERIC")){
                                            value = contendoDatos.getString(propiedadK.toString());
                                            if (value.equals("")){
                                                value = "0";
                                            }
                                            value = numericOrTextLiteral(value);
                                        }

                                        if(datosTipos.getString(propiedadK.toString()).equals("CHAR")){
                                            value = contendoDatos.getString(propiedadK.toString());
                                            // Single quotes are replaced with ´ after decoding, so
                                            // decoded text cannot close the SQL literal early.
                                            if(useCharsetISO){
                                                value = "'"+EncodeFunctions.decodificar_base64_iso(value).replace("'","´")+"'";
                                            }
                                            else{
                                                value = "'"+EncodeFunctions.decodificar_base64_utf(value).replace("'","´")+"'";
                                            }
                                        }
                                        // Here an empty BOOL becomes 1 and only the exact text "0"
                                        // becomes 0, so "false" is stored as 1. The
                                        // local-definition path maps empty and "false" to 0.
                                        if(datosTipos.getString(propiedadK.toString()).equals("BOOL")){
                                            value = contendoDatos.getString(propiedadK.toString());
                                            if (value.equals("")){
                                                value = "1";
                                            }
                                            //Valor numerico se transforma a boolean
                                            if (value.equals("0")){
                                                value = "0";
                                            }else{
                                                value = "1";
                                            }

                                        }
                                        // DOUBLE follows the same rules as NUMERIC: empty becomes
                                        // 0, and non-numeric text is quoted.
                                        if(datosTipos.getString(propiedadK.toString()).equals("DOUBLE")){
                                            value = contendoDatos.getString(propiedadK.toString());
                                            if (value.equals("")){
                                                value = "0";
                                            }
                                            value = numericOrTextLiteral(value);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    //Campos
                                    if (j == 0) {
                                        if(includeComma==true){
                                            camposTabla = camposTabla + ", " + quoteIdentifier(propiedadK.toLowerCase());
                                        }
                                        else{
                                            camposTabla = camposTabla + quoteIdentifier(propiedadK.toLowerCase());
                                        }
                                    }

                                    //Valores
                                    if(includeComma == true){
                                        valoresTabla = valoresTabla + ", " + value;
                                    }
                                    else{
                                        // The first value gets a leading space and each later one
                                        // a ", " separator, in the same order as the columns.
                                        valoresTabla = valoresTabla + " " + value;
                                        includeComma = true;
                                    }
                                }
                            }

                            // The INSERT pairs camposTabla with this row's valoresTabla. On the
                            // server-type path, camposTabla is still the list built from row 0.
                            querySql = "INSERT Into " + quoteIdentifier(actualTableName.toLowerCase()) + " (" + camposTabla + ") VALUES (" + valoresTabla + ")";
                            AppLog.d(TAG, "SYNC_INSERT_JSON: table=" + actualTableName
                                    + " item=" + j
                                    + " json=" + contendoDatos.toString());
                            AppLog.d(TAG, querySql);
                            // execSQL Insercion
                            try {

                                // sqlQuerySend is raised before execSQL so that a failed statement
                                // is still counted as sent.
                                sqlQuerySend++;
                                this.db.execSQL(querySql);
                                sqlQueryOk++;
                                AppLog.d(TAG, "Insercion correcta");
                            }
                            catch(SQLException sqlException) {
                                sqlQueryError++;
                                AppLog.e(TAG, "Error al realizar la insercion");
                                sqlException.printStackTrace();
                                // A failed insert both counts the error and marks the sync as
                                // failed, so the whole transaction rolls back.
                                this.sincronizando = "error";
                            }
                        }
                    }
                }
            }


        }
    }

    /**
     * Runs only for familias_funciones and only when replace_id_tipos is present. Entries that are
     * not integers default to -1, and those outside 0–3 are skipped. For example, [1, "x", 5]
     * deletes only id_tipo 1.
     */
    private void deleteFunctionTypesToReplace(JSONObject json_data) {
        if (!"familias_funciones".equalsIgnoreCase(actualTableName) || json_data == null) {
            return;
        }

        JSONArray types = json_data.optJSONArray("replace_id_tipos");
        if (types == null) {
            return;
        }

        for (int i = 0; i < types.length(); i++) {
            int idTipo = types.optInt(i, -1);
            if (idTipo < 0 || idTipo > 3) {
                continue;
            }
            try {
                sqlQuerySend++;
                // The id is bound as a parameter, and the return value is the number of rows
                // removed, which is logged.
                int rows = db.delete("familias_funciones", "id_tipo = ?", new String[]{String.valueOf(idTipo)});
                sqlQueryOk++;
                AppLog.d(TAG, "POS_FUNCTION_TEMPLATE: sustituido id_tipo=" + idTipo + " filas=" + rows);
            } catch (SQLException sqlException) {
                sqlQueryError++;
                sincronizando = "error";
                AppLog.e(TAG, "POS_FUNCTION_TEMPLATE: error sustituyendo id_tipo=" + idTipo, sqlException);
            }
        }
    }

    /**
     * Returns the first definition whose "tabla" matches ignoring case. Entries without "tabla",
     * or ones that fail to parse, are skipped, and null means the server types are used.
     */
    private JSONObject findLocalTableDefinition(String tableName)
    {
        if (tableName == null || localTableDefinitions == null) {
            return null;
        }

        for (int i = 0; i < localTableDefinitions.length(); i++) {
            try {
                JSONObject def = localTableDefinitions.getJSONObject(i);
                if (!def.has("tabla")) {
                    continue;
                }
                if (tableName.equalsIgnoreCase(def.getString("tabla"))) {
                    return def;
                }
            } catch (JSONException e) {
                AppLog.e(TAG, "SYNC_TABLE_NORMALIZE: error buscando tabla local=" + tableName, e);
            }
        }
        return null;
    }

    /**
     * Only adds columns listed in datos_tipos that the table lacks; existing columns are never
     * changed or dropped. Returns false for a missing table or any failure, which makes the caller
     * mark the import as failed.
     */
    private boolean ensureLocalTableSchema(String tableName, JSONObject localTableDefinition)
    {
        if (db == null || tableName == null || tableName.trim().equals("") || localTableDefinition == null) {
            return false;
        }

        Cursor cursor = null;
        try {
            JSONObject datosTipos = localTableDefinition.getJSONObject("datos_tipos");
            JSONObject datosDefecto = localTableDefinition.getJSONObject("datos_defecto");
            Set<String> localColumns = new HashSet<>();

            cursor = db.rawQuery("PRAGMA table_info(" + quoteIdentifier(tableName) + ")", null);
            int nameIndex = cursor == null ? -1 : cursor.getColumnIndex("name");
            if (cursor != null && nameIndex >= 0 && cursor.moveToFirst()) {
                do {
                    localColumns.add(cursor.getString(nameIndex).toLowerCase(Locale.ROOT));
                } while (cursor.moveToNext());
            }

            // No columns means the table does not exist, and an ALTER on it could not succeed.
            if (localColumns.isEmpty()) {
                AppLog.e(TAG, "SYNC_SCHEMA: la tabla no existe o no tiene columnas: " + tableName);
                return false;
            }

            Iterator<String> propiedades = datosTipos.keys();
            while (propiedades.hasNext()) {
                String columna = propiedades.next();
                if (localColumns.contains(columna.toLowerCase(Locale.ROOT))) {
                    continue;
                }

                String tipo = datosTipos.getString(columna);
                // A default from datos_defecto is inserted as written, so it must already be a SQL
                // literal such as '' or 0. Without one, the default depends on the type.
                String defecto = datosDefecto.has(columna)
                        ? datosDefecto.getString(columna)
                        : defaultSqlForType(tipo);
                // For example, column stock of type NUMERIC with no local default gives ALTER
                // TABLE "t" ADD COLUMN "stock" NUMERIC DEFAULT 0.
                String sqlAlter = "ALTER TABLE " + quoteIdentifier(tableName)
                        + " ADD COLUMN " + quoteIdentifier(columna)
                        + " " + tipo + " DEFAULT " + defecto;

                db.execSQL(sqlAlter);
                // Recording the new column stops a second key differing only in case from adding
                // it again.
                localColumns.add(columna.toLowerCase(Locale.ROOT));
                AppLog.i(TAG, "SYNC_SCHEMA: columna añadida " + tableName + "." + columna);
            }

            return true;
        } catch (Exception e) {
            AppLog.e(TAG, "SYNC_SCHEMA: error actualizando " + tableName, e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Wraps the name in double quotes and doubles any embedded quote, so my"tab becomes "my""tab".
     */
    private String quoteIdentifier(String identifier)
    {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * Bare output only for values isSqlNumericLiteral accepts; everything else becomes a quoted
     * string with doubled single quotes.
     */
    private String numericOrTextLiteral(String value)
    {
        if (isSqlNumericLiteral(value)) {
            return value.trim();
        }
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * CHAR and TEXT get an empty string literal; every other type gets 0.
     */
    private String defaultSqlForType(String tipo)
    {
        if ("CHAR".equals(tipo) || "TEXT".equals(tipo)) {
            return "''";
        }
        return "0";
    }

    /**
     * Both this method and buildSqlValuesFromDefinition iterate keys() of the same unchanged
     * datosTipos, so the columns and values line up by position. Names here are lowercased but not
     * quoted.
     */
    private String buildSqlFieldsFromDefinition(JSONObject datosTipos)
    {
        StringBuilder fields = new StringBuilder();
        Iterator<String> propiedades = datosTipos.keys();
        boolean includeComma = false;

        while (propiedades.hasNext()) {
            String columna = propiedades.next();
            if (includeComma) {
                fields.append(", ");
            }
            fields.append(columna.toLowerCase());
            includeComma = true;
        }
        return fields.toString();
    }

    private String buildSqlValuesFromDefinition(JSONObject contendoDatos, JSONObject datosTipos, JSONObject datosDefecto)
    {
        StringBuilder values = new StringBuilder();
        Iterator<String> propiedades = datosTipos.keys();
        boolean includeComma = false;

        while (propiedades.hasNext()) {
            String columna = propiedades.next();
            try {
                String tipo = datosTipos.getString(columna);
                String rawValue = getIncomingOrDefaultValue(contendoDatos, datosDefecto, columna, tipo);
                // Local defaults are plain text, not base64.
                String value = formatSqlValue(tipo, rawValue, contendoDatos.has(columna) && !contendoDatos.isNull(columna));
                if (includeComma) {
                    values.append(", ");
                } else {
                    values.append(" ");
                }
                values.append(value);
                includeComma = true;
            } catch (JSONException e) {
                AppLog.e(TAG, "SYNC_TABLE_NORMALIZE: error con campo=" + columna, e);
            }
        }
        return values.toString();
    }

    /**
     * Order of choice: a usable incoming value, then a function button color alias, then the local
     * default. For example, NUMERIC "  " falls through to the default, while CHAR "" is kept as an
     * empty string.
     */
    private String getIncomingOrDefaultValue(JSONObject contendoDatos, JSONObject datosDefecto, String columna, String tipo) throws JSONException
    {
        if (contendoDatos.has(columna) && !contendoDatos.isNull(columna)) {
            String value = contendoDatos.getString(columna);
            if (!shouldUseDefaultForEmptyValue(tipo, value)) {
                return value;
            }
            AppLog.d(TAG, "SYNC_TABLE_NORMALIZE: empty incoming value, using default table=" + actualTableName
                    + " field=" + columna + " type=" + tipo);
        }

        String controlledValue = getFunctionButtonColorAlias(contendoDatos, columna);
        if (controlledValue != null) {
            return controlledValue;
        }

        return getDefaultValue(datosDefecto, columna, tipo);
    }

    /**
     * Only for familias_funciones: color is derived from background_color_css and color_letra from
     * text_color_css. These are used only when the row lacks a usable value for the column itself.
     */
    private String getFunctionButtonColorAlias(JSONObject contendoDatos, String columna)
    {
        if (!"familias_funciones".equalsIgnoreCase(actualTableName)) {
            return null;
        }

        String sourceColumn;
        if ("color".equalsIgnoreCase(columna)) {
            sourceColumn = "background_color_css";
        } else if ("color_letra".equalsIgnoreCase(columna)) {
            sourceColumn = "text_color_css";
        } else {
            return null;
        }

        if (!contendoDatos.has(sourceColumn) || contendoDatos.isNull(sourceColumn)) {
            return null;
        }

        String cssColor = contendoDatos.optString(sourceColumn, "").trim();
        if (cssColor.equals("")) {
            return null;
        }

        try {
            // parseColor returns a signed ARGB int. For example, "#FF0000" becomes -65536, which
            // is stored as its decimal text.
            int argbColor = Color.parseColor(cssColor);
            if (argbColor == Color.WHITE) {
                // Opaque white is stored without its alpha channel
                argbColor = 0xFFFFFF;
            }
            AppLog.d(TAG, "POS_FUNCTION_COLOR: " + sourceColumn + "=" + cssColor + " -> " + columna + "=" + argbColor);
            return String.valueOf(argbColor);
        } catch (IllegalArgumentException illegalArgumentException) {
            AppLog.w(TAG, "POS_FUNCTION_COLOR: color CSS no valido " + sourceColumn + "=" + cssColor);
            return null;
        }
    }

    /**
     * A null value always falls back to the default. For numeric and boolean types, blank text
     * also does, while text types keep an empty string as sent.
     */
    private boolean shouldUseDefaultForEmptyValue(String tipo, String value)
    {
        if (value == null) {
            return true;
        }

        if ("NUMERIC".equals(tipo) || "DOUBLE".equals(tipo) || "BOOL".equals(tipo)) {
            return value.trim().equals("");
        }

        return false;
    }

    /**
     * A missing or null default gives "", which formatSqlValue turns into 0 for numeric and
     * boolean types and '' for text.
     */
    private String getDefaultValue(JSONObject datosDefecto, String columna, String tipo) throws JSONException
    {
        if (datosDefecto == null || !datosDefecto.has(columna) || datosDefecto.isNull(columna)) {
            return "";
        }

        String value = datosDefecto.getString(columna);

        if ("CHAR".equals(tipo) || "TEXT".equals(tipo)) {
            if ("''".equals(value)) {
                return "";
            }
            // Quotes are stripped because formatSqlValue adds them again, so 'abc' in the
            // definition is stored as abc rather than 'abc' with the quotes.
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                return value.substring(1, value.length() - 1);
            }
            return value;
        }

        if ("BOOL".equals(tipo)) {
            // Only "true" (any case) or "1" give 1; any other default, including "yes", gives 0.
            if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
                return "1";
            }
            return "0";
        }

        return value;
    }

    /**
     * Types other than NUMERIC, DOUBLE, BOOL, CHAR and TEXT are returned as raw SQL text without
     * quoting.
     */
    private String formatSqlValue(String tipo, String value, boolean base64)
    {
        if (value == null) {
            value = "";
        }

        if ("NUMERIC".equals(tipo) || "DOUBLE".equals(tipo)) {
            return normalizeSqlNumericValue(value);
        }

        if ("BOOL".equals(tipo)) {
            return normalizeSqlBoolValue(value);
        }

        if ("CHAR".equals(tipo) || "TEXT".equals(tipo)) {
            if (base64 && useCharsetISO) {
                value = EncodeFunctions.decodificar_base64_iso(value);
            } else if (base64) {
                value = EncodeFunctions.decodificar_base64_utf(value);
            }
            return "'" + value.replace("'", "´") + "'";
        }

        return value;
    }

    /**
     * A blank value gives 0 and a plain literal is kept as it is. Otherwise the value is passed
     * through decodificar_base64_si_valido and checked again, and anything still not numeric
     * becomes 0.
     */
    private String normalizeSqlNumericValue(String value)
    {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.equals("")) {
            return "0";
        }

        if (isSqlNumericLiteral(trimmed)) {
            return trimmed;
        }

        // The value may arrive base64-encoded; fall back to 0 instead of aborting the import.
        String decoded = EncodeFunctions.decodificar_base64_si_valido(trimmed).trim();
        if (isSqlNumericLiteral(decoded)) {
            return decoded;
        }

        AppLog.d(TAG, "SYNC_TABLE_NORMALIZE: invalid numeric value, using 0 table=" + actualTableName
                + " value=" + value + " decoded=" + decoded);
        return "0";
    }

    private boolean isSqlNumericLiteral(String value)
    {
        if (value == null) {
            return false;
        }
        // Accepts an optional sign with digits and an optional fraction, or a fraction alone:
        // "-3", "4." and ".5" pass, while "1e3", "" and "1,5" fail.
        return value.trim().matches("[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)");
    }

    /**
     * A blank value gives 0. Otherwise the raw text is tried first and then its base64-decoded
     * form, and anything unrecognized becomes 0.
     */
    private String normalizeSqlBoolValue(String value)
    {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.equals("")) {
            return "0";
        }

        String direct = normalizeBoolLiteral(trimmed);
        if (direct != null) {
            return direct;
        }

        String decoded = EncodeFunctions.decodificar_base64_si_valido(trimmed).trim();
        String decodedBool = normalizeBoolLiteral(decoded);
        if (decodedBool != null) {
            return decodedBool;
        }

        AppLog.d(TAG, "SYNC_TABLE_NORMALIZE: invalid bool value, using 0 table=" + actualTableName
                + " value=" + value + " decoded=" + decoded);
        return "0";
    }

    private String normalizeBoolLiteral(String value)
    {
        if (value == null) {
            return null;
        }
        String lower = value.trim().toLowerCase();
        // Words are matched after trimming and lowercasing. Other numbers map by zero test, so
        // "0.0" gives 0 and "2" gives 1; any other text returns null.
        if (lower.equals("0") || lower.equals("false") || lower.equals("no")) {
            return "0";
        }
        if (lower.equals("1") || lower.equals("-1") || lower.equals("true") || lower.equals("yes")) {
            return "1";
        }
        if (isSqlNumericLiteral(lower)) {
            try {
                double numericValue = Double.parseDouble(lower);
                return numericValue == 0 ? "0" : "1";
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Counts the keys for the normalization log line only.
     */
    private int countKeys(JSONObject json)
    {
        int total = 0;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            keys.next();
            total++;
        }
        return total;
    }

    @Override
    protected void onPostExecute(String result) {
        AppLog.d(TAG, "onPostExecute" + result);
        DiagnosticLog.i(TAG, "SYNC_DB_CALLBACK process=" + processName
                + " result=" + this.sincronizando + " data=" + result);
        progressDialog.dismiss();

        // Separator recalculation and the catalog change notice run only after a committed import,
        // since sincronizando is forced to "error" on every rollback path.
        if ("ok".equalsIgnoreCase(this.sincronizando)) {
            // Recalculate the separator from menus once the whole import succeeded
            ImpRouterManager.refreshSeparatorPlusFromMenus(activity);
            ArticleImages.catalogChanged(activity);
        }

        // Counts are sent as strings. The delegate's success flag mirrors result, while data
        // carries doInBackground's result text, such as "OK" or "ERROR:JSONException".
        JSONObject finaljson = new JSONObject();
        try {
            finaljson.put("result", this.sincronizando);
            finaljson.put("async", "mount_db");
            finaljson.put("process", processName);
            finaljson.put("sqlQuerySend", String.valueOf(sqlQuerySend));
            finaljson.put("sqlQueryOk", String.valueOf(sqlQueryOk));
            finaljson.put("sqlQueryError", String.valueOf(sqlQueryError));
            finaljson.put("data", result.toString());
            delegate.processFinish(processName, "ok".equalsIgnoreCase(this.sincronizando), finaljson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
