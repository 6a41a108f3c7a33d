/*
 * Builds or updates SQLite tables from a JSON array of table descriptions inside one transaction,
 * showing progress in a spinner dialog. initialice must be called before execution because it
 * stores the database, the table array and the flags, and creates the dialog. Each entry supplies
 * a table name plus "datos_tipos" and "datos_defecto" objects keyed by column name. A missing
 * table is created whole, while an existing one only gains the columns it lacks. The outcome and
 * the query counters reach the delegate as a JSON string.
 */
package DorroRex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.app.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.DiagnosticLog;
import pos.bralato.virtuapos.DatabaseMaintenance;

public class AsyncCreateDbFromJson extends PooledTask<String, String, String> {

	public AsyncResponse delegate = null;

	private ProgressDialog progressDialog;
	private String internalClassName = "CLS-GeneraDB";
	private SQLiteDatabase db = null;
	private JSONArray jsonArrayTablas = null;
	private Activity activity = null;
	private int db_version = 0;
	/**
	 * Applied through setVersion only when true, and inside the same transaction, so the new
	 * version commits only together with the schema changes.
	 */
	private Boolean db_version_grabar = true;
	public String processName = "";
	/**
	 * When true, every listed table is dropped first, so it is always recreated empty from its
	 * JSON definition.
	 */
	private boolean borrar_datos = true;
	/**
	 * Counters reported in onPostExecute: statements attempted, statements that returned, and the
	 * single failure that aborts doInBackground, which is the only place sqlQueryError rises.
	 */
	private int sqlQuerySend = 0;
	private int sqlQueryOk = 0;
	private int sqlQueryError = 0;

	public void initialice(AsyncResponse delegate, SQLiteDatabase db, JSONArray jsonArrayTablas, Activity activity, boolean borrar_datos, int db_version, Boolean db_version_grabar) {
		this.borrar_datos = borrar_datos;
		this.delegate = delegate;
		this.db = db;
		this.jsonArrayTablas = jsonArrayTablas;
		this.activity = activity;
		this.db_version=db_version;
		this.db_version_grabar = db_version_grabar;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.tpv_generando_base_de_datos));
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.cancel();
			}
		});
	}

	@Override
	protected void onPreExecute() { super.onPreExecute(); progressDialog.show(); }

	@Override
	protected void onProgressUpdate(String... values) {
		try {
			// values[0] is the percent as text and values[1] the message; a non-numeric percent
			// throws before setMessage, so neither progress nor message changes.
			progressDialog.setProgress(Integer.parseInt(values[0]));
			progressDialog.setMessage(values[1]);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String doInBackground(String... sUrl) {
		AppLog.d(internalClassName, "Inicio doInBackground");
		DatabaseMaintenance.begin("create_db");
		String exit;
		boolean transactionOpen = false;
		try {
			// All tables share one transaction, so any exception skips setTransactionSuccessful
			// and endTransaction rolls back every table change, the version included.
			db.beginTransaction();
			transactionOpen = true;
			for (int a=0; a < jsonArrayTablas.length(); a++){
				// The percent is the share of tables already started: 4 tables give 0, 25, 50 and
				// 75, and the final 100 is published after the loop.
				int iProgreso = a * 100 / Math.max(1, jsonArrayTablas.length());
				JSONObject tabla = jsonArrayTablas.getJSONObject(a);
				String nameTabla = tabla.getString("tabla");
				publishProgress(String.valueOf(iProgreso), activity.getString(R.string.database_create_table, nameTabla));
				ensureTableDefinition(nameTabla, tabla);
			}
			if (db_version_grabar){
				db.setVersion(db_version);
			}
			db.setTransactionSuccessful();
			exit= "OK";
		} catch (Exception e) {
			sqlQueryError += 1;
			// Produces a result such as "ERROR:JSONException"; onPostExecute only tests for the
			// "OK" prefix.
			exit= "ERROR:" + e.getClass().getSimpleName();
			DiagnosticLog.e(internalClassName, "CREATE_DB_ERROR", e);
		} finally {
			try {
				// transactionOpen stays false if beginTransaction itself threw, so endTransaction
				// is only called for a transaction that was actually started.
				if (transactionOpen && db.inTransaction()){
					db.endTransaction();
				}
			} catch (Exception errorEnd) {
				exit = "ERROR:" + errorEnd.getClass().getSimpleName();
				DiagnosticLog.e(internalClassName, "CREATE_DB_END_TRANSACTION_ERROR", errorEnd);
			} finally {
				// Nested finally so the maintenance marker opened before the try is closed even
				// when endTransaction throws.
				DatabaseMaintenance.end("create_db");
			}
		}
		publishProgress("100", activity.getString(exit.startsWith("OK") ? R.string.database_operation_completed : R.string.database_operation_failed));
		return exit;
	}

	/**
	 * A missing "datos_tipos" or "datos_defecto" object, or a column with no default, throws
	 * JSONException and aborts the whole run; columns present in the table but absent from the
	 * JSON are left untouched.
	 */
	private void ensureTableDefinition(String nameTabla, JSONObject tabla) throws JSONException {
		JSONObject datosTipos = tabla.getJSONObject("datos_tipos");
		JSONObject datosDefecto = tabla.getJSONObject("datos_defecto");
		if (borrar_datos) {
			executeSchemaSql("DROP TABLE IF EXISTS " + quoteIdentifier(nameTabla));
		}

		Set<String> existingColumns = readExistingColumns(nameTabla);
		if (existingColumns.isEmpty()) {
			executeSchemaSql(buildCreateTableSql(nameTabla, datosTipos, datosDefecto));
			DiagnosticLog.i(internalClassName, "CREATE_DB_TABLE_CREATED table=" + nameTabla);
			return;
		}

		Iterator<String> campos = datosTipos.keys();
		while (campos.hasNext()) {
			String nameCampo = campos.next();
			// Case-insensitive match: both sides are lowered with Locale.ROOT, so "Precio" in the
			// JSON matches an existing "precio" column.
			if (existingColumns.contains(nameCampo.toLowerCase(Locale.ROOT))) {
				continue;
			}
			String tipo = datosTipos.getString(nameCampo);
			String valorDefecto = datosDefecto.getString(nameCampo);
			// Type and default are appended verbatim and only the names are quoted, so a text
			// default must already arrive as a SQL literal such as 'x'.
			executeSchemaSql("ALTER TABLE " + quoteIdentifier(nameTabla)
					+ " ADD COLUMN " + quoteIdentifier(nameCampo) + " " + tipo
					+ " DEFAULT " + valorDefecto);
			DiagnosticLog.i(internalClassName, "CREATE_DB_COLUMN_ADDED table=" + nameTabla + " column=" + nameCampo);
		}
	}

	/**
	 * Collects the column names lowercased; a null cursor or one without a "name" column yields an
	 * empty set.
	 */
	private Set<String> readExistingColumns(String nameTabla) {
		Set<String> columns = new HashSet<>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("PRAGMA table_info(" + quoteIdentifier(nameTabla) + ")", null);
			int nameIndex = cursor == null ? -1 : cursor.getColumnIndex("name");
			while (cursor != null && nameIndex >= 0 && cursor.moveToNext()) {
				columns.add(cursor.getString(nameIndex).toLowerCase(Locale.ROOT));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return columns;
	}

	private String buildCreateTableSql(String nameTabla, JSONObject datosTipos, JSONObject datosDefecto) throws JSONException {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		sql.append(quoteIdentifier(nameTabla)).append(" (");
		// Column order in the CREATE statement follows the iteration order of the datos_tipos
		// keys.
		Iterator<String> campos = datosTipos.keys();
		boolean primero = true;
		while (campos.hasNext()) {
			String nameCampo = campos.next();
			if (!primero) {
				sql.append(", ");
			}
			primero = false;
			sql.append(quoteIdentifier(nameCampo)).append(' ')
					.append(datosTipos.getString(nameCampo))
					.append(" DEFAULT ")
					.append(datosDefecto.getString(nameCampo));
		}
		sql.append(')');
		return sql.toString();
	}

	/**
	 * sqlQuerySend rises before execSQL and sqlQueryOk after it, so when execSQL throws, the send
	 * count ends one above the ok count.
	 */
	private void executeSchemaSql(String sql) throws SQLException {
		sqlQuerySend += 1;
		db.execSQL(sql);
		sqlQueryOk += 1;
	}

	/**
	 * Wraps the name in double quotes and doubles any inner quote, so my"tab becomes "my""tab" and
	 * the name cannot close the identifier early.
	 */
	private String quoteIdentifier(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}
	@Override
	protected void onPostExecute(String result) {
		AppLog.i(internalClassName,"onPostExecute" + result);
        progressDialog.dismiss();
		JSONObject json = new JSONObject();
		try {
			// Success is decided by the "OK" prefix set in doInBackground; the counters are sent
			// as strings.
			boolean ok = result != null && result.startsWith("OK");
			json.put("result", ok ? "ok" : "error");
			json.put("async", "create_db");
			json.put("process", processName);
			json.put("sqlQuerySend",String.valueOf(sqlQuerySend));
			json.put("sqlQueryOk",String.valueOf(sqlQueryOk));
			json.put("sqlQueryError",String.valueOf(sqlQueryError));
			json.put("data", result.toString());
			delegate.processFinish(processName, ok,json.toString());
		} catch (JSONException e) {
           e.printStackTrace();
        }
    }

}
