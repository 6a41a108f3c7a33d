/*
 * Adds session controls and a status line above the salon plan, loads the booking-session catalog
 * and the chosen session's table layout through TableSessionReader, and sends table taps to table
 * entry, booking lists or booking edits. Each load shows a cached copy first when one exists, then
 * replaces it with the network reply from a PooledTask. Two counters guard those replies:
 * catalogGeneration covers catalog loads, and generation covers layout loads and saves. Every
 * reset bumps them so late replies are dropped. After each layout fetch the poll runnable is
 * rescheduled, with a delay that doubles while reads fail. The screen drives this cycle through
 * resume, pause, synchronize and salonChanged, and allowed() finishes the screen once the reader's
 * scope stops being current or the table manager is disabled.
 */
package pos.bralato.tablelayout;

import DorroRex.PooledTask;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.app.R;

import functions.DialogFunctions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import pantallas.ScreenShowSalonVisual;

import pos.bralato.DatabaseProvider;
import pos.bralato.testcontrol.DemoTargetRegistry;
import pos.bralato.testcontrol.TestModalRegistry;

/** Table Manager session controls and layout polling. */
public final class TableSessionPanel {
    /**
     * Receives a layout reply. cached is true for the early copy taken from the local cache and
     * for any reply obtained after the network read failed, so the caller stamps the status as
     * cached.
     */
    private interface Result { void accept(JSONObject data, boolean cached); }

    private final ScreenShowSalonVisual screen;
    private final TableSessionReader reader;
    private final TableBookingWriter writer;
    private final SharedPreferences preferences;
    private final String scope;
    private final TableSalonNavigation navigation;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the panel. Both the poll runnable and deferred table entries run through it.
     */
    private final Handler handler = new Handler();
    private final Button sessionButton;
    private final Button bookingsButton;
    private final TextView status;
    private final ProgressBar progress;
    private TableSessionChooserDialog chooser;
    private TableBookingsDialog bookingsDialog;
    /**
     * Holds either the per-table action list from operateTable or the confirmation from
     * TableSessionEntryDialog. Only one is kept, and the older one is dismissed before it is
     * replaced.
     */
    private TableBookingsDialog.Shell tableActions;
    /**
     * Booking status list from the last catalog or chooser reply, handed to each bookings dialog.
     * optJSONArray leaves it null when a reply lacks the key.
     */
    private JSONArray catalog = new JSONArray();
    /**
     * The chosen session. Null means the base salon is showing; selected() tests exactly this.
     */
    private JSONObject selected;
    /**
     * Last session_layout reply for the current salon. Its bookings are merged on refresh and
     * updated in place by saves. It is null until a layout arrives and after any reset.
     */
    private JSONObject snapshot;
    /**
     * Key of the lounge geometry last drawn. showSessionSalon runs only when a reply's key
     * differs, so clearing this to empty forces the next reply to redraw the plan.
     */
    private String geometry = "";
    private TimeZone zone = TimeZone.getDefault();
    /**
     * resumed gates every asynchronous callback. The two loading flags together decide whether
     * loading() shows the spinner.
     */
    private boolean resumed, catalogLoading, layoutLoading;
    /**
     * A table entry waiting for a layout snapshot. fetch runs it once after the next successful
     * reply; resets and failed fetches clear it.
     */
    private Runnable pendingEntry;
    /**
     * Request tokens. Each load captures the incremented counter, and its onPostExecute returns
     * early if the counter has moved on, so any reset only needs to increment them.
     */
    private int catalogGeneration, generation;
    /**
     * Poll delay in milliseconds. fetch doubles it after each failed network read, up to 120000,
     * and sets it back to 15000 after a successful one.
     */
    private long retry = 15_000L;
    private final Runnable poll = this::refresh;

    /**
     * Expects the first child of android.R.id.content to be a LinearLayout and inserts the new
     * container at index 1 of it. The time zone starts as the one saved under this reader's scope,
     * or the device default when none is saved.
     */
    public TableSessionPanel(ScreenShowSalonVisual screen) {
        this.screen = screen;
        reader = new TableSessionReader(screen);
        writer = new TableBookingWriter(screen, reader);
        preferences = TableSalonNavigation.preferences(screen);
        scope = reader.navigationScope();
        zone = TimeZone.getTimeZone(preferences.getString(scope + ":zone", zone.getID()));
        navigation = new TableSalonNavigation(screen, reader);
        ViewGroup root = screen.findViewById(android.R.id.content);
        LinearLayout stack = (LinearLayout) root.getChildAt(0);
        LinearLayout container = new LinearLayout(screen);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout actions = navigation.actions();
        sessionButton = button(screen.getString(R.string.session_choose), actions, this::chooseDate);
        bookingsButton = button(screen.getString(R.string.session_bookings), actions, () -> showBookings(0L));
        button(screen.getString(R.string.session_base), actions, this::base);
        status = new TextView(screen);
        status.setTextColor(screen.getResources().getColor(R.color.ui_salon_toolbar_text));
        status.setText(R.string.session_base);
        LinearLayout statusLine = new LinearLayout(screen);
        statusLine.setGravity(Gravity.CENTER_VERTICAL);
        progress = new ProgressBar(screen, null, android.R.attr.progressBarStyleSmall);
        progress.setIndeterminateTintList(ColorStateList.valueOf(screen.getResources().getColor(
                R.color.ui_salon_toolbar_text)));
        int progressSize = screen.getResources().getDimensionPixelSize(R.dimen.ui_type_body_14sp);
        LinearLayout.LayoutParams progressParameters = new LinearLayout.LayoutParams(
                progressSize, progressSize);
        progressParameters.rightMargin = screen.getResources().getDimensionPixelSize(R.dimen.ui_tm_gap);
        statusLine.addView(progress, progressParameters);
        statusLine.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        status.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                screen.getResources().getDimension(R.dimen.ui_type_body_12sp));
        progress.setVisibility(View.GONE);
        container.addView(navigation.controls());
        container.addView(statusLine);
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parameters.topMargin = screen.getResources().getDimensionPixelSize(R.dimen.ui_tm_gap);
        stack.addView(container, 1, parameters);
        DemoTargetRegistry.register("table_manager:session", sessionButton,
                screen.getString(R.string.session_choose));
        DemoTargetRegistry.register("table_manager:bookings", bookingsButton,
                screen.getString(R.string.session_bookings));
        // Bookings stay disabled until a session layout has been received.
        bookingsButton.setEnabled(false);
    }

    /**
     * On screens at least 600dp wide each button gets a fixed width: the session width while the
     * row is still empty, the action width otherwise. On narrower screens buttons share the row by
     * weight, and the first gets weight 2. Starting from an empty row, three buttons weighted 2,
     * 1, 1 give the first one half the row.
     */
    private Button button(String text, LinearLayout actions, Runnable action) {
        Button button = new Button(screen);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                screen.getResources().getDimension(R.dimen.ui_type_body_14sp));
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                0, screen.getResources().getDimensionPixelSize(R.dimen.ui_tm_control_height), 1);
        parameters.leftMargin = screen.getResources().getDimensionPixelSize(R.dimen.ui_tm_gap);
        if (screen.getResources().getConfiguration().screenWidthDp >= 600) {
            parameters.width = screen.getResources().getDimensionPixelSize(actions.getChildCount() == 0
                    ? R.dimen.ui_tm_session_width : R.dimen.ui_tm_action_width);
            parameters.weight = 0;
        } else if (actions.getChildCount() == 0) {
            parameters.weight = 2;
        }
        actions.addView(button, parameters);
        TableSessionChooserDialog.styleAction(button);
        int padding = screen.getResources().getDimensionPixelSize(R.dimen.ui_tm_padding);
        button.setPadding(padding, 0, padding, 0);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setMaxLines(2);
        // Text shrinks in 1px steps between the 12sp and 14sp dimensions, so a label of up to two
        // lines fits inside the fixed control height.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(button,
                screen.getResources().getDimensionPixelSize(R.dimen.ui_type_body_12sp),
                screen.getResources().getDimensionPixelSize(R.dimen.ui_type_body_14sp), 1, TypedValue.COMPLEX_UNIT_PX);
        return button;
    }

    public boolean selected() { return selected != null; }
    /**
     * With a session already chosen, only the layout reloads. Otherwise the catalog loads in
     * automatic mode so a session for today can be picked. When allowed() refuses, it has already
     * finished the screen.
     */
    public void resume() { resumed = true; if (!allowed()) return; if (selected()) refresh(); else loadSessions(true); }

    private void loading() {
        progress.setVisibility(catalogLoading || layoutLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Reloads the catalog, in automatic mode only when nothing is chosen. An existing choice is
     * kept, and its date is sent with the request.
     */
    public void synchronize() { if (resumed && allowed()) loadSessions(!selected()); }

    /**
     * A manual reload with a selection sends that selection's date. An automatic one sends no
     * date, and from the cache it accepts only data for today in the session zone.
     */
    private void loadSessions(boolean automatic) {
        int request = ++catalogGeneration;
        JSONObject payload = new JSONObject();
        try {
            // put can throw a JSONException; the method then returns before setting any loading
            // state.
            if (!automatic && selected()) payload.put("dateint", selected.optInt("dateint"));
        } catch (Exception failure) { return; }
        catalogLoading = true; loading(); status.setText(R.string.session_loading);
        JSONObject data = reader.cached("sessions", payload);
        if (automatic) {
            // Today is computed in the session zone. A cached catalog for another day is swapped
            // for the cache entry keyed by today's date, and it is discarded if that entry still
            // does not match.
            int today = SessionDateNavigation.date(Calendar.getInstance(zone));
            if (data == null || data.optInt("dateint") != today) {
                data = null;
                try { data = reader.cached("sessions", new JSONObject().put("dateint", today)); }
                catch (Exception ignore) { data = null; }
            }
            if (data != null && data.optInt("dateint") != today) data = null;
        }
        if (data != null) {
            // Shows the cached catalog at once; the network reply handled below replaces it when
            // it arrives.
            acceptSessions(data, automatic, true);
            status.setText(R.string.session_refreshing_saved);
        }
        new PooledTask<Void, Void, JSONObject>() {
            String error;
            @Override protected JSONObject doInBackground(Void... ignored) {
                try { return reader.read("sessions", payload); }
                catch (Exception failure) { error = failure instanceof IOException
                        ? "unavailable" : failure.getMessage(); return null;
                }
            }
            @Override protected void onPostExecute(JSONObject result) {
                // Drops the reply if a newer catalog load started or the panel paused. allowed()
                // may also finish the screen at this point.
                if (request != catalogGeneration || !resumed || screen.isFinishing() || !allowed()) return;
                catalogLoading = false; loading();
                if (result != null) acceptSessions(result, automatic, false);
                else {
                    // These codes mean the identity or scope no longer matches. The selection,
                    // snapshot, poll and session salon are therefore discarded too, and bumping
                    // generation drops any layout reply still in flight.
                    if ("unauthorized".equals(error) || "invalid_identity".equals(error)
                            || "scope_changed".equals(error)) {
                        generation++;
                        layoutLoading = false;
                        loading();
                        handler.removeCallbacks(poll);
                        snapshot = null; selected = null;
                        screen.clearSessionSalon();
                        bookingsButton.setEnabled(false);
                        if (bookingsDialog != null) bookingsDialog.dismiss();
                    }
                    // Other errors only change the status text, so a selection made from the
                    // cached catalog stays in place.
                    status.setText("unsupported".equals(error)
                            ? R.string.session_unsupported : R.string.session_unavailable);
                }
            }
        }.execute();
    }

    /**
     * Picks the session to show from a catalog reply. The current choice, or the date and id saved
     * in preferences when nothing is chosen, goes to TableSessionSelection.choose with a clock
     * value. That clock is device time for cached data and the reply's server_tms for network
     * data, with device time used when server_tms is absent.
     */
    private void acceptSessions(JSONObject result, boolean automatic, boolean fromCache) {
        reader.acceptCachedMetadata(result);
        if (result.has("time_zone")) zone = TimeZone.getTimeZone(result.optString("time_zone"));
        catalog = result.optJSONArray("booking_statuses");
        int date = selected() ? selected.optInt("dateint")
                : preferences.getInt(scope + ":session_date", 0);
        long id = selected() ? selected.optLong("id")
                : preferences.getLong(scope + ":session_id", 0);
        // In automatic mode, a remembered date that differs from the reply's date is zeroed, so
        // choose receives no remembered session.
        if (automatic && date != result.optInt("dateint")) {
            date = 0; id = 0;
        }
        JSONObject next = TableSessionSelection.choose(result, date, id,
                fromCache ? System.currentTimeMillis() : result.optLong("server_tms",
                        System.currentTimeMillis()));
        // Nothing was chosen, so all selection and layout state is reset. The generation bump
        // drops any layout reply still in flight.
        if (next == null) {
            pendingEntry = null;
            generation++;
            selected = null; snapshot = null; geometry = ""; layoutLoading = false;
            loading();
            sessionButton.setText(R.string.session_choose); bookingsButton.setEnabled(false);
            screen.clearSessionSalon();
            status.setText(R.string.session_empty);
            return;
        }
        boolean same = TableSessionSelection.same(selected, next);
        selected = next;
        screen.setReservationSession(next, zone);
        rememberSession();
        sessionButton.setText(dateLabel(selected.optInt("dateint")) + " · "
                + selected.optString("name"));
        // A different session discards the old snapshot and geometry and always refreshes. The
        // same session refreshes only when no layout load is running, so repeated catalog replies
        // do not restart one already under way.
        if (!same) { snapshot = null; geometry = ""; }
        if (!same || !layoutLoading) refresh();
    }

    /**
     * Saves the choice and zone under scope-prefixed keys. The constructor reads the zone back,
     * and acceptSessions reads the date and id back.
     */
    private void rememberSession() {
        preferences.edit()
                .putInt(scope + ":session_date", selected.optInt("dateint"))
                .putLong(scope + ":session_id", selected.optLong("id"))
                .putString(scope + ":zone", zone.getID()).apply();
    }

    /**
     * Bumps both counters so replies still in flight are ignored, stops polling and closes every
     * dialog this panel opened. resume() restarts the cycle.
     */
    public void pause() {
        pendingEntry = null; resumed = false;
        generation++; catalogGeneration++; catalogLoading = false;
        layoutLoading = false; loading(); handler.removeCallbacks(poll);
        if (chooser != null) chooser.dismiss();
        if (bookingsDialog != null) bookingsDialog.dismiss();
        if (tableActions != null) tableActions.dismiss();
    }

    /**
     * The generation bump drops any layout reply for the previous salon. The cleared geometry
     * makes the next reply draw the new plan.
     */
    public void salonChanged() {
        pendingEntry = null;
        generation++; snapshot = null; geometry = "";
        navigation.selectionChanged();
        if (selected()) refresh();
    }

    /**
     * Has a side effect: when access is refused, the screen is finished before returning false, so
     * callers only need to return.
     */
    private boolean allowed() {
        if (reader.current() && CloudTableLayoutManager.tableManagerEnabled(
                DatabaseProvider.get())) return true;
        screen.finish(); return false;
    }

    /**
     * Returns to the plain plan by dropping both pending loads and the selection, then stopping
     * the poll. Preferences are left untouched, so a later automatic catalog load can pick the
     * remembered session again.
     */
    private void base() {
        pendingEntry = null;
        if (bookingsDialog != null) bookingsDialog.dismiss();
        generation++; catalogGeneration++; catalogLoading = false; layoutLoading = false;
        loading(); handler.removeCallbacks(poll);
        selected = null; snapshot = null; geometry = "";
        sessionButton.setText(R.string.session_choose); status.setText(R.string.session_base);
        bookingsButton.setEnabled(false); screen.showBaseSalon();
    }

    private void chooseDate() { chooseDate(null); }

    /**
     * Opens at most one chooser at a time, and suspends all loading and polling while it is open.
     * The picker starts on the chosen session's date, or on today in the session zone. onSelected
     * runs after a pick only while a session is still chosen and access is still allowed. The
     * dismiss callback clears the chooser and restarts polling with the current delay.
     */
    private void chooseDate(Runnable onSelected) {
        if (chooser != null || !allowed()) return;
        pendingEntry = null;
        generation++; catalogGeneration++; catalogLoading = false; layoutLoading = false;
        loading(); handler.removeCallbacks(poll);
        int date = selected == null ? SessionDateNavigation.date(Calendar.getInstance(zone))
                : selected.optInt("dateint");
        chooser = new TableSessionChooserDialog(screen, reader, zone, date,
                (session, data) -> {
                    selectSession(session, data);
                    if (onSelected != null && selected() && allowed()) onSelected.run();
                }, () -> {
            chooser = null; if (resumed && selected()) handler.postDelayed(poll, retry);
        });
    }

    /**
     * Runs one read under a fresh generation token. The callback can fire twice: first right away
     * with a cached copy, flagged cached, then with the network reply. If the network read throws,
     * offline is set and the error message kept; for an IOException or an unavailable code a
     * cached copy is returned, and it reaches the callback flagged as cached.
     */
    private void fetch(String operation, JSONObject payload, Result callback) {
        int request = ++generation;
        layoutLoading = true; loading();
        status.setText(R.string.session_loading);
        if (bookingsDialog != null) {
            bookingsDialog.loading(true, screen.getString(R.string.session_loading));
        }
        JSONObject cached = reader.cached(operation, payload);
        if (cached != null) {
            callback.accept(cached, true);
            status.setText(R.string.session_refreshing_saved);
        }
        new PooledTask<Void, Void, JSONObject>() {
            String error; boolean offline;
            @Override protected JSONObject doInBackground(Void... ignored) {
                try { return reader.read(operation, payload); }
                catch (Exception failure) {
                    error = failure.getMessage(); offline = true;
                    return "unavailable".equals(error) || failure instanceof IOException
                            ? reader.cached(operation, payload) : null;
                }
            }
            @Override protected void onPostExecute(JSONObject result) {
                if (request != generation || !resumed || screen.isFinishing() || !allowed()) return;
                layoutLoading = false; loading();
                // Because offline is set by any exception, failures in a row give 30000, 60000,
                // 120000, then stay at 120000. A network success resets the delay to 15000.
                retry = offline ? Math.min(120_000L, retry * 2) : 15_000L;
                if (result == null) {
                    // Neither the network nor the fallback cache produced data, so a deferred
                    // entry is abandoned.
                    pendingEntry = null;
                    if ("unauthorized".equals(error) || "invalid_identity".equals(error)
                            || "scope_changed".equals(error)) {
                        snapshot = null;
                        screen.clearSessionSalon();
                        bookingsButton.setEnabled(false);
                    }
                    // While an earlier snapshot is still shown, the status keeps its timestamp,
                    // marked cached, and appends the unavailable text.
                    if (snapshot != null) { stamp(snapshot, true); status.append(" · "
                            + screen.getString(R.string.session_unavailable)); }
                    else status.setText("unsupported".equals(error)
                            ? R.string.session_unsupported : R.string.session_unavailable);
                } else {
                    callback.accept(result, offline);
                    // The deferred entry is consumed once. It runs only if the callback left a
                    // snapshot, since the callback clears it when the salon is missing from the
                    // reply.
                    Runnable action = pendingEntry; pendingEntry = null;
                    if (action != null && snapshot != null) handler.post(action);
                }
                if (bookingsDialog != null) {
                    bookingsDialog.update(snapshot == null ? null : snapshot.optJSONArray("bookings"));
                    bookingsDialog.loading(false, screen.getString(
                            result == null ? R.string.session_unavailable
                                    : offline ? R.string.session_cached : R.string.booking_help));
                }
                // Any earlier poll is removed before scheduling, so each completed fetch leaves
                // exactly one pending poll while a session is chosen.
                handler.removeCallbacks(poll);
                if (selected()) handler.postDelayed(poll, retry);
            }
        }.execute();
    }

    /**
     * Applies a session picked in the chooser. Bumping catalogGeneration drops a catalog reply
     * still in flight, so it cannot override this pick. The snapshot and geometry survive only
     * when the same session is picked again.
     */
    private void selectSession(JSONObject session, JSONObject data) {
        reader.acceptCachedMetadata(data);
        handler.removeCallbacks(poll);
        catalogGeneration++; catalogLoading = false; loading();
        boolean changed = !TableSessionSelection.same(selected, session);
        selected = session;
        if (changed) { snapshot = null; geometry = ""; }
        if (data.has("time_zone")) zone = TimeZone.getTimeZone(data.optString("time_zone"));
        catalog = data.optJSONArray("booking_statuses");
        sessionButton.setText(dateLabel(selected.optInt("dateint")) + " · " + selected.optString("name"));
        screen.setReservationSession(selected, zone);
        rememberSession();
        refresh();
    }

    /**
     * Loads the chosen session's layout for the salon the screen shows. When that salon is missing
     * from the session's lounge_ids, everything for the session salon is cleared and polling stops
     * until refresh is called again.
     */
    private void refresh() {
        if (!resumed || !selected() || !allowed()) return;
        screen.setReservationSession(selected, zone);
        try {
            JSONArray ids = selected.optJSONArray("lounge_ids");
            boolean present = false;
            // Each id is OR-ed into present; a missing or empty lounge_ids list counts as closed.
            if (ids != null) for (int index = 0; index < ids.length(); index++)
                present |= ids.optInt(index) == screen.sessionSalonId();
            if (!present) {
                pendingEntry = null;
                generation++; handler.removeCallbacks(poll); layoutLoading = false; loading();
                screen.clearSessionSalon(); snapshot = null; bookingsButton.setEnabled(false);
                status.setText(R.string.session_lounge_closed); return;
            }
            JSONObject payload = new JSONObject()
                    .put("dateint", selected.optInt("dateint"))
                    .put("session_id", selected.optLong("id"))
                    .put("lounge_id", screen.sessionSalonId());
            fetch("session_layout", payload, (data, offline) -> {
                // Merges the reply's bookings with the previous snapshot's through
                // TableBookingData.preferNewer before the snapshot is replaced. A failed merge
                // keeps the reply's own list.
                if (snapshot != null) {
                    try {
                        data.put("bookings", TableBookingData.preferNewer(
                                data.optJSONArray("bookings"), snapshot.optJSONArray("bookings")));
                    } catch (Exception ignore) { }
                }
                reader.acceptCachedMetadata(data);
                snapshot = data; stamp(data, offline); bookingsButton.setEnabled(true);
                JSONArray lounges = data.optJSONArray("lounges");
                JSONObject selectedLounge = null;
                if (lounges != null) for (int index = 0; index < lounges.length(); index++) {
                    JSONObject value = lounges.optJSONObject(index);
                    if (value != null && value.optInt("id") == screen.sessionSalonId())
                        selectedLounge = value;
                }
                // The reply has no lounge for the current salon, so the session view is cleared
                // instead of drawn.
                if (selectedLounge == null) {
                    pendingEntry = null;
                    snapshot = null; geometry = "";
                    bookingsButton.setEnabled(false);
                    screen.clearSessionSalon();
                    return;
                }
                // Only a changed geometry key redraws the plan. Reservations are redrawn on every
                // reply, including the early cached one.
                String layoutKey = TableSessionSelection.geometry(selectedLounge);
                if (!geometry.equals(layoutKey)) {
                    geometry = layoutKey;
                    screen.showSessionSalon(selectedLounge);
                }
                screen.showSessionReservations(data.optJSONArray("bookings"), data.optJSONArray("blocks"),
                        selected.optInt("dateint"), zone);
            });
        } catch (Exception failure) { status.setText(R.string.session_unavailable); }
    }

    /**
     * The status reads cached or read-only, followed by the reply's server_tms formatted in the
     * session zone. A missing server_tms formats as epoch 0.
     */
    private void stamp(JSONObject data, boolean cached) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        format.setTimeZone(zone);
        status.setText((cached ? screen.getString(R.string.session_cached)
                : screen.getString(R.string.session_readonly)) + " · "
                + format.format(new Date(data.optLong("server_tms"))));
    }

    public void showBookings(long tableId) { showBookings(tableId, 0, false); }

    /**
     * Builds the per-table action list. actionKinds maps each button position to an action kind: 0
     * enter, 1 bookings, 2 status, 3 enter with a booking choice. labels is indexed by position,
     * while icons and names are indexed by kind. With a linked table the kinds run 0, 3, 1, 2;
     * without one they run 0, 1, 2.
     */
    public void operateTable(long tableId, int tableNumber) {
        if (!resumed || !allowed() || tableId <= 0 || tableNumber <= 0) return;
        pendingEntry = null;
        if (tableActions != null) tableActions.dismiss();
        String title = screen.getString(R.string.table_operate_title, tableNumber);
        TableBookingsDialog.Shell dialog = new TableBookingsDialog.Shell(screen, title, false);
        tableActions = dialog;
        // Clears the field only if this dialog is still the current one, so a newer shell set in
        // the meantime is kept.
        dialog.dialog.setOnDismissListener(ignored -> {
            if (tableActions == dialog) tableActions = null;
            TestModalRegistry.clear("option_list");
        });
        LinearLayout actions = new LinearLayout(screen);
        actions.setOrientation(LinearLayout.VERTICAL);
        JSONObject linkedTable = linkedTable(tableId, tableNumber);
        int[] labels = linkedTable == null ? new int[]{
                R.string.table_operate_enter, R.string.table_operate_bookings,
                R.string.table_operate_status}
                : new int[]{R.string.table_operate_enter, R.string.table_booking_other,
                R.string.table_operate_bookings, R.string.table_operate_status};
        int[] actionKinds = linkedTable == null ? new int[]{0, 1, 2} : new int[]{0, 3, 1, 2};
        int[] icons = {R.drawable.modern_fn_abrir_mesa, R.drawable.booking_notes_icon,
                R.drawable.booking_save_icon, R.drawable.modern_fn_abrir_mesa};
        String[] names = {"enter", "bookings", "status", "other"};
        int gap = screen.getResources().getDimensionPixelSize(R.dimen.ui_modal_section_gap);
        int height = screen.getResources().getDimensionPixelSize(R.dimen.ui_modal_action_height);
        for (int index = 0; index < labels.length; index++) {
            int action = actionKinds[index];
            Button button = new Button(screen);
            button.setText(labels[index]);
            // When the linked table has a non-blank name, the enter button is relabelled with that
            // name.
            if (action == 0 && linkedTable != null
                    && !TableBookingLink.read(linkedTable).name.trim().isEmpty()) {
                button.setText(screen.getString(R.string.table_operate_enter_named,
                        TableBookingLink.read(linkedTable).name));
            }
            button.setMaxLines(2);
            button.setEllipsize(TextUtils.TruncateAt.END);
            TableSessionChooserDialog.styleAction(button);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    screen.getResources().getDimension(R.dimen.ui_type_body_16sp));
            if (screen.getResources().getBoolean(R.bool.ui_modal_button_icons)) {
                // mutate() gives each button its own drawable, so tinting it to the button's text
                // color does not change other users of the same resource.
                Drawable icon = screen.getDrawable(icons[action]).mutate();
                int size = screen.getResources()
                        .getDimensionPixelSize(R.dimen.ui_modal_button_icon_size);
                icon.setBounds(0, 0, size, size);
                icon.setTint(button.getCurrentTextColor());
                button.setCompoundDrawables(icon, null, null, null);
                button.setCompoundDrawablePadding(screen.getResources()
                        .getDimensionPixelSize(R.dimen.ui_modal_button_icon_gap));
            }
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                    -1, height);
            if (index > 0) parameters.topMargin = gap;
            actions.addView(button, parameters);
            button.setOnClickListener(ignored -> {
                if (!resumed || !allowed()) return;
                dialog.dismiss();
                // Kinds 0 and 3 enter the table, and kind 3 forces the booking choice. Kinds 1 and
                // 2 open the bookings dialog, in status mode for kind 2, and ask for a session
                // date first when none is chosen.
                if (action == 0 || action == 3) {
                    enterForTable(tableId, tableNumber, action == 3);
                } else {
                    Runnable open = () -> showBookings(tableId, tableNumber, action == 2);
                    if (selected()) open.run(); else chooseDate(open);
                }
            });
            DemoTargetRegistry.register("table_operate:" + names[action], button,
                    screen.getString(labels[index]));
        }
        ScrollView actionScroll = new ScrollView(screen); actionScroll.addView(actions);
        // Height is the header plus every button, gaps for one more than the button count, and
        // padding on both sides. For three buttons that is header + 3·height + 4·gap + 2·padding.
        dialog.add(actionScroll, 0, 1); dialog.preferredHeight = screen.getResources()
                .getDimensionPixelSize(R.dimen.ui_modal_header_height)
                + labels.length * height + (labels.length + 1) * gap
                + screen.getResources().getDimensionPixelSize(R.dimen.ui_modal_content_padding) * 2;
        dialog.finish();
    }

    private void showBookings(long tableId, int tableNumber, boolean statusMode) {
        showBookings(tableId, tableNumber, statusMode, null);
    }
    private JSONObject linkedTable(long tableId, int tableNumber) {
        // Works without a snapshot: the bookings list is then passed as null, leaving only the
        // reader's linked tables to match.
        return TableBookingLink.find(reader.linkedTables(),
                snapshot == null ? null : snapshot.optJSONArray("bookings"), tableId, tableNumber);
    }
    private void enterForTable(long tableId, int tableNumber) {
        enterForTable(tableId, tableNumber, false);
    }
    /**
     * Without a session, a plain entry opens the linked table's number or the tapped number
     * directly, while a choose entry first asks for a session and then retries. With a session but
     * no snapshot, the entry is parked in pendingEntry and a layout load starts unless one is
     * running.
     */
    private void enterForTable(long tableId, int tableNumber, boolean choose) {
        if (!resumed || !allowed()) return;
        if (!selected()) {
            if (choose) {
                chooseDate(() -> enterForTable(tableId, tableNumber, true));
                return;
            }
            JSONObject linkedTable = linkedTable(tableId, tableNumber);
            screen.enterTableFromPlan(linkedTable == null ? tableNumber
                    : linkedTable.optInt("table_number"));
            return;
        }
        if (snapshot == null) {
            int salon = screen.sessionSalonId();
            int dateint = selected.optInt("dateint"); long session = selected.optLong("id");
            // Before retrying, the deferred entry checks that the salon, date and session id
            // captured here still match, so a change in between cancels it.
            pendingEntry = () -> {
                if (selected() && screen.sessionSalonId() == salon
                        && selected.optInt("dateint") == dateint
                        && selected.optLong("id") == session)
                    enterForTable(tableId, tableNumber, choose);
            };
            if (!layoutLoading) refresh();
            return;
        }
        JSONObject linkedTable = linkedTable(tableId, tableNumber);
        // Once a snapshot exists, a linked table takes precedence for a plain entry.
        if (!choose && linkedTable != null) {
            guardEntry(() -> screen.enterTableFromPlan(linkedTable.optInt("table_number")));
            return;
        }
        ArrayList<JSONObject> books = TableBookingTables.onTable(snapshot.optJSONArray("bookings"), tableId);
        // Choose mode, or more than one booking on the table, opens the list in status mode to
        // pick a booking. No bookings enters the table directly. Exactly one booking enters that
        // reservation.
        if (choose) showBookings(tableId, tableNumber, true,
                booking -> enterReservation(booking, tableId));
        else if (books.isEmpty()) guardEntry(() -> screen.enterTableFromPlan(tableNumber));
        else if (books.size() == 1) enterReservation(books.get(0), tableId);
        else showBookings(tableId, tableNumber, true,
                booking -> enterReservation(booking, tableId));
    }
    /**
     * Runs the action at once when no session is chosen, or when TableSessionSelection.isCurrent
     * accepts the session for the current time in the session zone. Otherwise it asks for
     * confirmation, and on confirm runs the action only if the date, session id and salon captured
     * here still match.
     */
    private void guardEntry(Runnable action) {
        if (!resumed || !allowed()) return;
        if (!selected() || TableSessionSelection.isCurrent(selected,
                zone, System.currentTimeMillis())) { action.run(); return; }
        int date = selected.optInt("dateint"), salon = screen.sessionSalonId();
        long sessionId = selected.optLong("id");
        if (tableActions != null) tableActions.dismiss();
        tableActions = TableSessionEntryDialog.show(screen, dateLabel(date)
                + " · " + selected.optString("name"), () -> {
            if (resumed && allowed() && selected() && selected.optInt("dateint") == date
                    && selected.optLong("id") == sessionId
                    && screen.sessionSalonId() == salon) action.run();
        });
    }
    private void enterReservation(JSONObject booking, long tableId) {
        if (bookingsDialog != null) bookingsDialog.dismiss();
        guardEntry(() -> openReservation(booking, tableId));
    }
    /**
     * Looks the booking up again by id among the current snapshot's bookings on this table, so the
     * latest copy is used. The table number comes from TableBookingTables.primaryNumber against
     * the locally known table numbers.
     */
    private void openReservation(JSONObject reservation, long tableId) {
        if (!resumed || !allowed() || snapshot == null) return;
        JSONObject linked = null;
        for (JSONObject value : TableBookingTables.onTable(snapshot.optJSONArray("bookings"), tableId)) {
            if (value.optLong("id") == reservation.optLong("id")) linked = value;
        }
        int target = linked == null ? 0 : TableBookingTables.primaryNumber(
                linked, CloudTableLayoutManager.tableNumbers(DatabaseProvider.get()));
        // A target of 0 or below, including a booking no longer on this table, shows an info
        // dialog instead of entering.
        if (target <= 0) {
            DialogFunctions.InfoDialog(screen, screen.getString(R.string.table_operate_enter),
                    screen.getString(R.string.table_booking_sync_before_enter));
            return;
        }
        if (bookingsDialog != null) bookingsDialog.dismiss();
        screen.enterTableFromReservation(target,
                new ReservationTableOpen(target, linked, reader));
    }

    private void showBookings(long tableId, int tableNumber, boolean changeStatus,
            TableBookingsDialog.Picked picked) {
        // Replaces any open bookings dialog with one for the chosen session and salon. active()
        // repeats allowed()'s checks, plus resumed, without finishing the screen. The close
        // callback clears the field so later fetches stop updating the dialog.
        if (!selected() || !allowed()) return;
        pendingEntry = null;
        if (bookingsDialog != null) bookingsDialog.dismiss();
        TableBookingsDialog dialog = bookingsDialog = new TableBookingsDialog(screen, screen.sessionSalonName(),
                dateLabel(selected.optInt("dateint")), selected.optString("name"), tableId,
                tableNumber, snapshot == null ? null : snapshot.optJSONArray("bookings"), catalog,
                new TableBookingsDialog.Actions() {
            @Override public boolean active() {
                return resumed && reader.current() && CloudTableLayoutManager.tableManagerEnabled(
                        DatabaseProvider.get());
            }
            @Override public void refresh() { TableSessionPanel.this.refresh(); }
            @Override public void save(JSONObject reservation, String operation, String value,
                    TableBookingsDialog.Saved callback) {
                saveBooking(reservation, operation, value, callback);
            }
        }, () -> bookingsDialog = null, changeStatus, picked);
        // While a layout load runs, the dialog starts in loading state and fetch fills it in. With
        // no snapshot and no load running, a load is started.
        if (layoutLoading) dialog.loading(true, screen.getString(R.string.session_loading));
        else if (snapshot == null) refresh();
    }

    /**
     * Sends a booking change through TableBookingWriter in the background. Both counters are
     * bumped first, so running catalog and layout loads cannot overwrite the result, and polling
     * stops until the closing refresh(). A TableBookingMutation.Failure supplies an error code and
     * the server's current copy; any other exception counts as unavailable.
     */
    private void saveBooking(JSONObject booking, String operation, String value,
            TableBookingsDialog.Saved callback) {
        if (!resumed || !allowed()) return;
        catalogGeneration++; catalogLoading = false; layoutLoading = false; loading();
        int request = ++generation; handler.removeCallbacks(poll);
        new PooledTask<Void, Void, JSONObject>() {
            String error; JSONObject current;
            @Override protected JSONObject doInBackground(Void... ignored) {
                try { return writer.save(operation, booking, value); }
                catch (TableBookingMutation.Failure failure) {
                    error = failure.code; current = failure.current; return null;
                } catch (Exception failure) {
                    error = "unavailable";
                    return null;
                }
            }
            @Override protected void onPostExecute(JSONObject result) {
                if (request != generation || !resumed || screen.isFinishing()) return;
                // Instead of calling allowed(), this checks the same conditions plus the identity
                // error codes, and closes the bookings dialog before finishing the screen.
                if (!reader.current() || !CloudTableLayoutManager.tableManagerEnabled(
                        DatabaseProvider.get())
                        || "unauthorized".equals(error) || "invalid_identity".equals(error)
                        || "scope_changed".equals(error)) {
                    if (bookingsDialog != null) bookingsDialog.dismiss();
                    screen.finish();
                    return;
                }
                // The saved booking, or the server's copy when the save failed, replaces its match
                // in the snapshot, and both the dialog and the plan are redrawn at once.
                JSONObject next = result != null ? result : current;
                if (next != null && snapshot != null) {
                    try {
                        snapshot.put("bookings", TableBookingData.replace(
                                snapshot.optJSONArray("bookings"), next));
                        if (bookingsDialog != null) bookingsDialog.update(
                                snapshot.optJSONArray("bookings"));
                        screen.showSessionReservations(snapshot.optJSONArray("bookings"),
                                snapshot.optJSONArray("blocks"), selected.optInt("dateint"), zone);
                    } catch (Exception ignored) { }
                }
                // The callback gets the result, the error and the server copy together. refresh()
                // then reloads the layout and starts polling again.
                callback.complete(result, error, current); refresh();
            }
        }.execute();
    }

    /**
     * Reads the value as year·10000 + month·100 + day: 12345678 gives day 78, month 56 and year
     * 1234, shown as "78/56/1234". Locale.ROOT keeps the digits ASCII.
     */
    private static String dateLabel(int value) {
        return String.format(Locale.ROOT, "%02d/%02d/%04d",
                value % 100, (value / 100) % 100, value / 10_000);
    }
}
