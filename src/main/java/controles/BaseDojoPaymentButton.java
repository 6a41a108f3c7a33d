/*
 * Keeps a top-level CREDITCARD payment entry (id_tipo=2) in familias_funciones while Dojo payments
 * are active, placed ahead of the other top-level payment entries. One transaction reads the
 * smallest orden among the other entries and any existing CREDITCARD orden, then inserts a new row
 * or updates the existing one. If any step throws, the transaction ends without being marked
 * successful, so nothing is written.
 */
package controles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.app.R;

import pos.bralato.DatabaseProvider;
import pos.bralato.Globals;

/** Maintains the visible credit-card payment button for Dojo. */
public final class BaseDojoPaymentButton {
    private BaseDojoPaymentButton() {}

    /** Create or update the button only when Dojo is enabled.
     *
     * @param context Android context. */
    public static void ensure(Context context) {
        // A null flag counts as inactive.
        if (!Boolean.TRUE.equals(Globals.dojoPaymentActive)) return;
        SQLiteDatabase database = DatabaseProvider.get();
        if (database == null) return;
        database.beginTransaction();
        try {
            int position;
            try (Cursor cursor = database.rawQuery(
                    "SELECT MIN(orden) FROM familias_funciones " +
                            "WHERE id_tipo=2 AND id_padre=0 AND UPPER(COALESCE(funcion,''))<>'CREDITCARD'",
                    null)) {
                // With no other top-level payment rows, position defaults to 1, so the card entry
                // gets orden 0.
                position = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) : 1;
            }
            Integer existing = null;
            try (Cursor cursor = database.rawQuery(
                    "SELECT orden FROM familias_funciones WHERE id_tipo=2 AND UPPER(funcion)='CREDITCARD'",
                    null)) {
                if (cursor.moveToFirst()) existing = cursor.getInt(0);
            }
            ContentValues values = new ContentValues();
            values.put("nombre", context.getString(R.string.tpv_formas_pago_tarjeta));
            values.put("funcion", "CREDITCARD");
            values.put("icono", "creditcard");
            values.put("id_padre", 0);
            values.put("visible", 1);
            // An existing orden already below the others is kept; otherwise the entry moves just
            // before them. Example: others start at 3 and existing is 5 gives 2, while existing 1
            // stays 1.
            values.put("orden", existing != null && existing < position ? existing : position - 1);
            if (existing == null) {
                int family = 1;
                try (Cursor cursor = database.rawQuery(
                        "SELECT MAX(id_familia) FROM familias_funciones", null)) {
                    // A new row gets an id_familia one above the maximum over all rows, or 1 when
                    // the table is empty.
                    if (cursor.moveToFirst() && !cursor.isNull(0)) family = cursor.getInt(0) + 1;
                }
                values.put("id_familia", family);
                values.put("id_tipo", 2);
                values.put("color", -1);
                values.put("color_letra", -1);
                database.insertOrThrow("familias_funciones", null, values);
            } else {
                database.update("familias_funciones", values,
                        "id_tipo=2 AND UPPER(funcion)='CREDITCARD'", null);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
