/*
 * Entry points for the table bookings preview. The shorter show overloads fill in a zero delivery
 * table id and false flags and pass on to the five-argument form, which throws
 * IllegalStateException with the message debug_only and does nothing else.
 */
package pos.bralato.testcontrol;

import android.app.Activity;

import com.app.R;

import functions.DialogFunctions;

import java.util.HashMap;

import org.json.JSONObject;

import pos.bralato.tablelayout.TableBookingTables;

public final class TableBookingsPreview {
  private TableBookingsPreview() {}

  public static void show(Activity activity, String scenario) throws Exception {
    show(activity, scenario, 0L, false);
  }

  public static void show(
    Activity activity,
    String scenario,
    long deliveryTableId,
    boolean openChief
  ) throws Exception {
    show(activity, scenario, deliveryTableId, openChief, false);
  }

  public static void show(
    Activity activity,
    String scenario,
    long deliveryTableId,
    boolean openChief,
    boolean deliveryValue
  ) throws Exception {
    // Every call through any overload ends here, so callers must expect this exception.
    throw new IllegalStateException("debug_only");
  }

  private static void showBookingDialog(Activity activity, JSONObject booking) {
    int tableNumber = TableBookingTables.primaryNumber(
      booking,
      new HashMap<>()
    );
    DialogFunctions.InfoDialog(
      activity,
      activity.getString(R.string.table_operate_enter),
      activity.getString(R.string.table_operate_title, tableNumber)
    );
  }

  private static void doNothing() {
  }
}
