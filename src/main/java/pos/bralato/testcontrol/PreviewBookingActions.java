/*
 * Answers the booking dialog's actions from in-memory JSON. After a 400 ms delay, save either
 * reports the configured failure or rewrites the booking into the shared rows and pushes them to
 * the dialog; reassigning rows[0] is seen by every holder of the same one-element array.
 */
package pos.bralato.testcontrol;

import android.app.Activity;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

import pos.bralato.tablelayout.TableBookingData;
import pos.bralato.tablelayout.TableBookingsDialog;

class PreviewBookingActions implements TableBookingsDialog.Actions {
  final Activity activity;
  final TableBookingsDialog[] dialogs;
  final JSONArray[] rows;
  final Handler handler;
  final String failure;

  PreviewBookingActions(
    Activity activity,
    TableBookingsDialog[] dialogs,
    JSONArray[] rows,
    Handler handler,
    String failure
  ) {
    this.activity = activity;
    this.dialogs = dialogs;
    this.rows = rows;
    this.handler = handler;
    this.failure = failure;
  }

  @Override
  public boolean active() {
    return !activity.isFinishing();
  }

  @Override
  public void refresh() {
    dialogs[0].update(rows[0]);
  }

  @Override
  public void save(
    final JSONObject booking,
    final String field,
    final String value,
    final TableBookingsDialog.Saved saved
  ) {
    handler.postDelayed(new Runnable() {
      public void run() {
        try {
          // A non-empty failure string makes every save fail with that code and leaves rows
          // untouched.
          if (failure != null && !failure.isEmpty()) {
            saved.complete(null, failure, null);
            return;
          }
          // A JSON round trip copies the booking, so the caller's object stays unchanged;
          // updated_tms 5 becomes 6, and a missing value gives 1.
          JSONObject updated = new JSONObject(booking.toString()).put(
            "updated_tms",
            booking.optLong("updated_tms") + 1L
          );
          // booking_notes writes notes; any other field name writes status.
          updated.put(field.equals("booking_notes") ? "notes" : "status", value);
          rows[0] = TableBookingData.replace(rows[0], updated);
          dialogs[0].update(rows[0]);
          saved.complete(updated, null, null);
        } catch (Exception ignored) {
          saved.complete(null, "invalid_data", null);
        }
      }
    }, 400L);
  }
}
