/*
 * Keeps this terminal's table work paused when the server reports that it now belongs to a
 * different terminal group, and lets the user accept that change. The flow starts in intercept: a
 * mismatched group stores the server response as PENDING in SharedPreferences, saves the open sale
 * as a checkpoint, and brings MainActivity to the front. After that, isBlocked is true until the
 * groups match again or the change is accepted. Meanwhile show displays a dialog and
 * reviewWhileWaiting polls the cloud. Accepting takes the write lock, so all local operations
 * bracketed by beginLocalOperation/endLocalOperation must finish first. restoreOpenSale later
 * reloads the saved sale if the change is not accepted.
 */
package pos.bralato.tablelayout;

import Pridario.SellData;
import Pridario.SellItem;
import Pridario.TpvPayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.app.R;

import controles.Tpv;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

import pos.bralato.DatabaseProvider;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import pos.bralato.Prefs;
import pos.bralato.TPVProcessV5;
import pos.bralato.localsync.TableLocalSyncManager;
import pos.bralato.virtuapos.MainActivity;

public final class TpvGroupChange {
    /**
     * Keys in the "tpv_group_change" preferences file: the saved open sale, the stored
     * group-change response, and the world:terminal scope both belong to.
     */
    private static final String CHECKPOINT = "open_sale";
    private static final String PENDING = "pending";
    private static final String SCOPE = "scope";
    // Local table operations hold the read lock; accepting a group change takes the write lock.
    private static final ReentrantReadWriteLock localOperations = new ReentrantReadWriteLock();
    /**
     * Null until initialize runs; most public methods return early or report not blocked while it
     * is null.
     */
    private static Context context;
    private static AlertDialog dialog;
    private static Activity dialogOwner;
    /**
     * Stops reviewWhileWaiting from scheduling a second 15-second poll while one is already
     * queued.
     */
    private static boolean reviewScheduled;
    private static long lastRefresh;
    /**
     * Incremented when a pause starts, when a pending change is cleared by a matching response,
     * and when a change is accepted. Callers comparing two epoch() reads can tell that one of
     * these happened in between.
     */
    private static volatile long epoch;

    /**
     * Each begin must be paired with endLocalOperation on the same thread, because a read lock
     * cannot be released by another thread.
     */
    public static void beginLocalOperation() { localOperations.readLock().lock(); }
    public static void endLocalOperation() { localOperations.readLock().unlock(); }

    private TpvGroupChange() {}

    public static void initialize(Context applicationContext) {
        // Keeps the application context rather than the caller's, so the static field does not
        // hold on to an Activity.
        context = applicationContext.getApplicationContext();
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("tpv_group_change", 0);
    }

    private static String scope() {
        // Pending state is tied to this value, for example "7:3" for world 7 and terminal 3, so
        // state saved under another world or terminal does not block this one.
        return Globals.android_world_id + ":" + Globals.android_idtpv;
    }

    public static boolean isBlocked() {
        return context != null
                && scope().equals(prefs().getString(SCOPE, ""))
                && prefs().contains(PENDING);
    }

    public static long epoch() {
        return epoch;
    }

    /**
     * A "/sales/" URL is never treated as a table call, even when it also contains a table path or
     * has a table tag.
     */
    public static boolean isTableCall(String url, String tag) {
        if (url == null) url = "";
        if (url.contains("/sales/")) return false;
        return url.contains("/cloud_tables/")
                || url.contains("/table_layouts/")
                || url.contains("/function/")
                || "mesa".equals(tag)
                || "mesas".equals(tag)
                || "sendToTable".equals(tag)
                || "ventadatos".equals(tag)
                || "ventacuenta".equals(tag)
                || "funcion".equals(tag);
    }

    /**
     * Leaves an existing tpvgroup_id untouched; any JSON failure is rethrown unchecked.
     */
    public static void stamp(JSONObject json) {
        try {
            if (!json.has("tpvgroup_id")) {
                json.put("tpvgroup_id", TableLocalSyncManager.getSyncTpvgroupId());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronized so that concurrent responses cannot interleave the PENDING writes and epoch
     * updates. Returns true only when the caller should treat the request as paused.
     */
    public static synchronized boolean intercept(JSONObject response, long requestTpvgroupId, boolean canPause) {
        if (context == null) return false;
        long current = CloudTableLayoutManager.getStoredTpvgroupId(DatabaseProvider.get());
        // The request was made under the stored group, so any earlier pending change is cleared
        // and the dialog is closed on the main thread.
        if (requestTpvgroupId == current) {
            if (isBlocked()) {
                prefs().edit().remove(PENDING).commit();
                epoch++;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (dialog != null) dialog.dismiss();
                    dialog = null;
                });
            }
            return false;
        }
        // Callers that cannot pause get false even on a mismatch, and nothing is stored.
        if (!canPause) return false;
        boolean active = isBlocked();
        // The newer response replaces any earlier one. commit writes synchronously, so isBlocked
        // is already true for other callers before this method returns.
        prefs().edit()
                .putString(SCOPE, scope())
                .putString(PENDING, response.toString())
                .commit();
        // The sale was already checkpointed and MainActivity already raised when the pause began,
        // so this is not repeated.
        if (active) return true;
        epoch++;
        // The checkpoint runs on the main thread before MainActivity is brought to the front with
        // the top of the task cleared.
        new Handler(Looper.getMainLooper()).post(() -> {
            checkpoint();
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        });
        return true;
    }

    /**
     * Returns true when the response was a group error this class handled, and false for any other
     * error or for text that is not valid JSON.
     */
    public static boolean handleResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if ("TPVGROUP_PAUSED".equals(json.optString("error"))
                    || "sync_group_mismatch".equals(json.optString("error"))) {
                refreshFromCloud();
                return true;
            }
            if (!"TPVGROUP_CHANGED".equals(json.optString("error"))) return false;
            // Rewrites the error as success before passing it on, so applyDeviceInfo receives it
            // as a normal device-info response.
            json.put("ok", true);
            json.put("error", "OK");
            CloudTableLayoutManager.applyDeviceInfo(DatabaseProvider.get(), json);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a synthetic paused reply; handleResponse recognises its TPVGROUP_PAUSED error and
     * triggers a refresh.
     */
    public static String pausedResponse() {
        return "{\"ok\":false,\"error\":\"TPVGROUP_PAUSED\"}";
    }

    private static void refreshFromCloud() {
        // Throttled to one request per 5000 ms; skipped entirely when there is no Tpv.activity.
        if (Tpv.activity == null || System.currentTimeMillis() - lastRefresh < 5000) return;
        lastRefresh = System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).post(() -> GlobalProcess.getCurrentExpireVersion(Tpv.activity, (err, ok, result) -> {
            if (!ok) return;
            try {
                CloudTableLayoutManager.applyDeviceInfo(DatabaseProvider.get(), new JSONObject(result));
            } catch (Exception ignored) {
            }
        }));
    }

    /**
     * Only restores when no change is pending and the checkpoint was saved under this
     * world:terminal scope.
     */
    public static void restoreOpenSale() {
        if (context == null || isBlocked() || !scope().equals(prefs().getString(SCOPE, ""))) return;
        if (!prefs().contains(CHECKPOINT)) return;
        try {
            JSONObject sale = new JSONObject(prefs().getString(CHECKPOINT, "{}"));
            Tpv.currentSell = new SellData();
            Tpv.currentSell.initializeSell();
            // If the sale cannot be processed, the checkpoint stays stored and a later call can
            // try again.
            if (!TPVProcessV5.processFunctionJsonResult(sale)) return;
            restoreModified(Tpv.currentSell.mis_Articulos, sale.optJSONArray("local_modified_lines"));
            JSONArray newPayments = sale.optJSONArray("local_new_payments");
            for (TpvPayment payment : Tpv.currentSell.sellPayments) {
                payment.setNew_Payment(contains(newPayments, payment.getPaymentUuid()));
            }
            // The checkpoint is removed only after a successful restore, so it is applied once.
            prefs().edit().remove(CHECKPOINT).commit();
        } catch (Exception e) {
            android.util.Log.e("TpvGroupChange", "Cannot restore open sale", e);
        }
    }

    private static boolean contains(JSONArray array, String value) {
        if (array == null) return false;
        for (int i = 0; i < array.length(); i++) if (value.equals(array.optString(i))) return true;
        return false;
    }

    /**
     * Recurses into menu sub-items. Each item is marked modified only if its uuid is in the list,
     * so a null list clears every flag.
     */
    private static void restoreModified(List<SellItem> items, JSONArray modified) {
        for (SellItem item : items) {
            item.setModificado(contains(modified, item.getItemUuid()));
            restoreModified(item.articulos_del_menu, modified);
        }
    }

    /**
     * Returns null when there is no context, no sale, or a finished sale, and also when building
     * the checkpoint fails.
     */
    public static JSONObject captureOpenSale() {
        try {
            if (context == null || Tpv.currentSell == null || Tpv.currentSell.isVenta_finalizada()) return null;
            return Tpv.currentSell.getGroupChangeCheckpoint(Prefs.get(context));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Requests without both a lines array and a table object are ignored.
     */
    public static void retainRejectedRequest(JSONObject request) {
        if (context == null || request == null
                || request.optJSONArray("lines") == null || request.optJSONObject("table") == null) return;
        try {
            // Works on a copy, then marks it ok and open so that restoreOpenSale can later process
            // it like a cloud table result.
            JSONObject saved = new JSONObject(request.toString());
            saved.put("schema", "virtuapos.cloud.table.v5");
            saved.put("ok", true);
            saved.getJSONObject("table").put("status", "open");
            prefs().edit()
                    .putString(SCOPE, scope())
                    .putString(CHECKPOINT, saved.toString())
                    .commit();
        } catch (Exception e) {
            android.util.Log.e("TpvGroupChange", "Cannot preserve rejected table request", e);
        }
    }

    /**
     * No SCOPE is written here; it relies on intercept having stored SCOPE just before this runs.
     */
    private static void checkpoint() {
        if (Tpv.currentSell == null || Tpv.currentSell.isVenta_finalizada()) return;
        // A sale with neither items nor payments is not saved.
        if (Tpv.currentSell.mis_Articulos.isEmpty() && Tpv.currentSell.sellPayments.isEmpty()) return;
        try {
            JSONObject sale = Tpv.currentSell.getGroupChangeCheckpoint(Prefs.get(context));
            sale.put("ok", true);
            sale.getJSONObject("table").put("status", "open");
            sale.put("payments", Tpv.currentSell.getJsonV5PaymentArrayForClose());
            prefs().edit().putString(CHECKPOINT, sale.toString()).commit();
        } catch (Exception e) {
            android.util.Log.e("TpvGroupChange", "Cannot checkpoint open sale", e);
        }
    }

    /**
     * Polls the cloud every 15000 ms while blocked and schedules the next poll after each reply,
     * whether or not the call succeeded. Polling stops once the block clears or the activity
     * finishes or is destroyed.
     */
    public static void reviewWhileWaiting(Activity mobileActivity) {
        if (!isBlocked() || reviewScheduled) return;
        reviewScheduled = true;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Cleared before the checks so that the recursive call below can schedule the next
            // poll.
            reviewScheduled = false;
            if (!isBlocked() || mobileActivity.isFinishing() || mobileActivity.isDestroyed()) return;
            GlobalProcess.getCurrentExpireVersion(mobileActivity, (err, ok, result) -> {
                if (ok) {
                    try {
                        CloudTableLayoutManager.applyDeviceInfo(DatabaseProvider.get(), new JSONObject(result));
                    } catch (Exception ignored) {
                    }
                }
                reviewWhileWaiting(mobileActivity);
            });
        }, 15000);
    }

    /**
     * Returns true whenever a change is pending, even if building the dialog failed.
     */
    public static boolean show(Activity mobileActivity) {
        if (!isBlocked()) return false;
        reviewWhileWaiting(mobileActivity);
        // A dialog already showing for this same activity is kept. One showing for another
        // activity is dismissed and rebuilt here.
        if (dialog != null && dialog.isShowing()) {
            if (dialogOwner == mobileActivity) return true;
            dialog.dismiss();
        }
        dialogOwner = mobileActivity;
        try {
            JSONObject response = new JSONObject(prefs().getString(PENDING, "{}"));
            JSONObject tpv = response.optJSONObject("tpv");
            JSONObject target = tpv != null ? tpv : response;
            // Throws when the stored response has no tpvgroup_id, so no dialog is shown.
            long targetId = target.getLong("tpvgroup_id");
            String currentName = CloudTableLayoutManager.getStoredTpvgroupName(DatabaseProvider.get());
            if (currentName.isEmpty()) {
                currentName = mobileActivity.getString(R.string.ui_group_number,
                        String.valueOf(TableLocalSyncManager.getSyncTpvgroupId()));
            }
            String targetName = target.optString("tpvgroup_name",
                    mobileActivity.getString(R.string.ui_group_number, String.valueOf(targetId)));
            // A target id of 0 is shown with the no-group label instead of a name.
            if (targetId == 0) targetName = mobileActivity.getString(R.string.ui_no_group);
            dialog = new AlertDialog.Builder(mobileActivity)
                    .setTitle(mobileActivity.getString(R.string.ui_group_change_title, currentName, targetName))
                    .setMessage(mobileActivity.getString(R.string.ui_group_change_message))
                    .setCancelable(false)
                    .setPositiveButton(mobileActivity.getString(R.string.ui_group_change_accept),
                            (ignored, which) -> accept(mobileActivity))
                    .setNegativeButton(mobileActivity.getString(R.string.ui_group_change_wait),
                            (ignored, which) -> dialog = null)
                    .create();
            dialog.show();
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Runs on a background thread, because taking the write lock waits for every open local
     * operation to finish.
     */
    private static void accept(Activity mobileActivity) {
        dialog = null;
        new Thread(() -> {
            localOperations.writeLock().lock();
            try {
                JSONObject response = new JSONObject(prefs().getString(PENDING, "{}"));
                JSONObject tpv = response.optJSONObject("tpv");
                // Checked again under the lock, because a matching response in intercept may have
                // cleared PENDING while this thread waited. The finally block still releases the
                // lock on this return.
                if (!isBlocked() || !(tpv != null ? tpv : response).has("tpvgroup_id")) return;
                // If clearing the local tables fails, PENDING is kept, the failure dialog is
                // shown, and the user can accept again later.
                if (TableLocalSyncManager.clearLocalTablesData(mobileActivity, "accepted_group_change") < 0)
                    throw new IllegalStateException("No se han podido borrar las mesas locales.");
                CloudTableLayoutManager.onCloudLinked(DatabaseProvider.get(), response);
                // Both the pending response and the saved sale are dropped, so nothing is restored
                // into the new group.
                prefs().edit().remove(PENDING).remove(CHECKPOINT).commit();
                epoch++;
                mobileActivity.runOnUiThread(() -> {
                    Tpv.currentSell = null;
                    Globals.lastJsonSendError = null;
                    mobileActivity.recreate();
                });
            } catch (Exception e) {
                // Any failure, including the table-clearing error above, ends in this failure
                // dialog on the UI thread.
                mobileActivity.runOnUiThread(() -> new AlertDialog.Builder(mobileActivity)
                        .setMessage(mobileActivity.getString(R.string.ui_group_change_failed))
                        .setPositiveButton(R.string.accept_action, null)
                        .show());
            } finally {
                localOperations.writeLock().unlock();
            }
        }, "accept-tpv-group").start();
    }
}
