/*
 * Shows the bookings of one table (or of a whole lounge session, when no table number is given) in
 * a modal, with search, refresh, per-booking detail and editors for notes and state. The
 * constructor builds a main Shell, wires a filtering adapter over the current rows and calls
 * update(), which hands every later data load to filter(). Row buttons open at most one child
 * Shell at a time; the editors work on a JSON copy of the booking and send the change through
 * Actions.save, whose callback restores the child's controls or closes it. Every user action first
 * passes active(), and once the main dialog is dismissed the closed flag makes later callbacks and
 * loading updates do nothing. With statusOnly set, rows become compact pick rows, and with a
 * Picked callback a tap hands back a copy of the booking instead of editing it.
 */
package pos.bralato.tablelayout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;

import com.app.R;

import controles.ClassicModalTheme;
import controles.TouchModalTheme;

import functions.DialogFunctions;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import pos.bralato.testcontrol.DemoTargetRegistry;
import pos.bralato.testcontrol.TestModalRegistry;

/**
 * Holds no static state besides WEIGHTS; each instance owns one main Shell and at most one child
 * Shell.
 */
public final class TableBookingsDialog {
    /**
     * Result of one save attempt: editor() treats a non-null saved object as success and otherwise
     * maps errorCode to a message.
     */
    public interface Saved {
        void complete(@Nullable JSONObject saved, @Nullable String errorCode, @Nullable JSONObject extra);
    }

    /**
     * Host hooks: refresh() reloads data, active() is checked before each user action (false
     * closes the whole modal), and save() must call its Saved callback once per attempt.
     */
    public interface Actions {
        void refresh();

        boolean active();

        void save(JSONObject booking,
                  String field,
                  String value,
                  Saved done);
    }

    /** Called with a copy of the booking the user picks. */
    public interface Picked {
        void select(JSONObject booking);
    }

    /**
     * Builds the whole main modal in a fixed order (header sections, list, footer), styles it with
     * main.finish(), and only then fills it with update(bookings). A null states array becomes an
     * empty catalog, which shows every state as unknown and disables state saving.
     */
    public TableBookingsDialog(
            Activity activity,
            String lounge,
            String day,
            String session,
            long tableId,
            int tableNumber,
            JSONArray bookings,
            JSONArray states,
            Actions actions,
            Runnable onClose,
            boolean statusOnly,
            @Nullable Picked picked) {
        this.activity = activity;
        this.actions = actions;
        this.lounge = lounge;
        this.day = day;
        this.session = session;
        this.statusOnly = statusOnly;
        this.picked = picked;
        this.tableId = tableId;
        catalog = states == null ? new JSONArray() : states;
        // Wide layout only when the visible frame is landscape and at least tablet width.
        Rect decorVisible = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(decorVisible);
        // Example: a visible frame of 1200 by 800 px is landscape, so it is narrow only when 1200
        // is below the tablet-width dimension; any portrait frame is always narrow.
        narrow = decorVisible.height() > decorVisible.width()
                || decorVisible.width() < dim(R.dimen.ui_booking_tablet_width);
        String title;
        // A positive table number picks a per-table title (pick, state or plain mode, in that
        // priority); zero falls back to the lounge title.
        if (tableNumber > 0) {
            int titleRes = picked != null ? R.string.table_booking_enter_title
                    : statusOnly ? R.string.table_booking_state_title : R.string.table_booking_title;
            title = activity.getString(titleRes, tableNumber, day, session);
        }
        else
            title = activity.getString(R.string.booking_title, lounge, day, session);
        // The main shell is full-size except in status-only mode, where it is capped like a form.
        main = new Shell(activity, title, !statusOnly);
        // This replaces the Shell's own dismiss listener; it marks the instance closed so pending
        // callbacks are ignored, closes any open child first, and then tells the host.
        main.dialog.setOnDismissListener(dialog -> {
            closed = true;
            if (child != null)
                child.dismiss();
            TestModalRegistry.clear("bookings");
            onClose.run();
        });

        LinearLayout toolbar = new LinearLayout(activity);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setBackgroundColor(color(R.color.ui_booking_header_background));
        search = new EditText(activity);
        search.setSingleLine(true);
        search.setHint(R.string.booking_search);
        search.setTextColor(color(R.color.ui_body_text));
        search.setHintTextColor(color(R.color.dialogFormDescriptionTextColor));
        search.setTextSize(TypedValue.COMPLEX_UNIT_PX, dim(R.dimen.ui_type_body_16sp));
        search.setBackgroundResource(R.drawable.dialog_form_input_bg);
        search.setPadding(dim(R.dimen.ui_booking_row_padding), 0, dim(R.dimen.ui_booking_row_padding), 0);
        Drawable glass = activity.getDrawable(R.drawable.modern_action_search).mutate();
        int iconSize = dim(R.dimen.ui_modal_button_icon_size);
        glass.setBounds(0, 0, iconSize, iconSize);
        glass.setTint(color(R.color.dialogFormDescriptionTextColor));
        search.setCompoundDrawables(glass, null, null, null);
        search.setCompoundDrawablePadding(dim(R.dimen.ui_modal_button_icon_gap));
        toolbar.addView(search, new LinearLayout.LayoutParams(0, dim(R.dimen.ui_modal_form_field_height), 1));
        // Clearing the text fires the watcher below, so the list refilters and scrolls back to the
        // top.
        Button clear = cellButton("×");
        clear.setContentDescription(activity.getString(R.string.booking_clear));
        clear.setOnClickListener(v -> search.setText(""));
        toolbar.addView(clear, new LinearLayout.LayoutParams(
                dim(R.dimen.ui_modal_form_field_height), ViewGroup.LayoutParams.MATCH_PARENT));

        count = label("", R.dimen.ui_type_body_14sp, false);
        count.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // Status-only mode has no search toolbar, only the count; narrow layouts stack toolbar and
        // count, and wide ones put the count inside the toolbar at twice the exit-button width.
        if (statusOnly) {
            main.add(count, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        }
        else if (narrow) {
            main.add(toolbar, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
            main.add(count, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        } else {
            toolbar.addView(count, new LinearLayout.LayoutParams(dim(R.dimen.ui_modal_header_exit_width) * 2,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            main.add(toolbar, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        }
        // The column header only fits wide table rows, so narrow and status-only layouts skip it.
        if (!narrow && !statusOnly)
            main.add(columnHeader(), ViewGroup.LayoutParams.WRAP_CONTENT, 0);

        // The empty label and the list share the remaining height with weight 1; filter() shows
        // exactly one of them.
        empty = label(activity.getString(R.string.session_no_bookings), R.dimen.ui_type_body_16sp, false);
        empty.setGravity(Gravity.CENTER);
        main.add(empty, 0, 1);
        main.add(main.list, 0, 1);
        main.list.setPadding(0, 0, 0, 0);
        main.list.setBackgroundColor(color(R.color.ui_booking_row_background));
        main.list.setDivider(new ColorDrawable(color(R.color.ui_booking_divider)));
        main.list.setDividerHeight(dim(R.dimen.ui_classic_modal_border_width));
        // Rows contain their own buttons, so items must be able to hold focus for those buttons to
        // receive taps.
        main.list.setItemsCanFocus(true);
        main.list.setOnItemClickListener(null);
        main.list.setScrollbarFadingEnabled(false);
        // Reads the filtered visible list, not rows; each call builds a fresh row and ignores the
        // recycled view, and item ids come from the booking "id" field.
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return visible.size();
            }

            @Override
            public Object getItem(int position) {
                return visible.get(position);
            }

            @Override
            public long getItemId(int position) {
                return visible.get(position).optLong("id");
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public View getView(int position, View convert, ViewGroup parent) {
                return statusOnly ? statusPickerRow(visible.get(position)) : bookingRow(visible.get(position), position);
            }
        };
        main.list.setAdapter(adapter);
        // In status-only mode tapping a row picks the booking, or edits its state when nothing picks.
        if (statusOnly)
            main.list.setOnItemClickListener((parent, view, position, id) -> {
                if (!active()) return;
                // The bounds check guards against a click that arrives after filter() has
                // shortened the list.
                if (position < 0 || position >= visible.size()) return;
                if (picked != null) picked.select(copy(visible.get(position)));
                else editStatus(visible.get(position));
            });

        LinearLayout footer = new LinearLayout(activity);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setBackgroundColor(color(R.color.ui_booking_header_background));
        // Refresh only asks the host to reload; new data arrives later through update(), and
        // loading() toggles this button.
        refresh = action(activity.getString(R.string.booking_refresh), R.drawable.booking_refresh_icon);
        refresh.setOnClickListener(v -> {
            if (active()) actions.refresh();
        });
        footer.addView(refresh, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dim(R.dimen.ui_modal_form_field_height)));
        loading = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        loading.setIndeterminateTintList(ColorStateList.valueOf(color(R.color.ui_primary)));
        footer.addView(loading, new LinearLayout.LayoutParams(iconSize, iconSize));
        loading.setVisibility(View.GONE);
        // Starts with the mode-specific help text until loading() replaces it.
        feedback = label(activity.getString(help()), R.dimen.ui_type_body_12sp, false);
        footer.addView(feedback, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        main.add(footer, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        // finish() must run after all sections are added, since it themes the root and header and
        // schedules the first fit().
        main.finish();
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Any change to the query refilters with reset, so the list jumps to the first
                // match.
                filter(true);
            }

            public void afterTextChanged(Editable s) {
            }
        });
        DemoTargetRegistry.register("session_bookings:search", search, activity.getString(R.string.booking_search));
        DemoTargetRegistry.register("session_bookings:refresh", refresh, activity.getString(R.string.booking_refresh));
        DemoTargetRegistry.register("session_bookings:list", main.list, activity.getString(R.string.session_bookings));
        // Registers the exit button under the "bookings" key; the main dismiss listener clears
        // that key again.
        TestModalRegistry.register("bookings", null, null, main.exit);
        update(bookings);
    }

    /**
     * Plain list mode: no table number (lounge title), full list, no picking.
     */
    public TableBookingsDialog(Activity activity, String lounge, String day, String session, long tableId,
                               JSONArray bookings, JSONArray states, Actions actions, Runnable onClose) {
        this(activity, lounge, day, session, tableId, 0, bookings, states, actions, onClose, false);
    }

    /** Convenience overload without an initial pick callback. */
    public TableBookingsDialog(Activity activity, String lounge, String day, String session, long tableId,
                               int tableNumber, JSONArray bookings, JSONArray states, Actions actions, Runnable onClose,
                               boolean statusOnly) {
        this(activity, lounge, day, session, tableId, tableNumber, bookings, states, actions, onClose,
                statusOnly, null);
    }

    public void dismiss() {
        main.dismiss();
    }

    public void update(JSONArray bookings) {
        // Keeps the array as given, with null treated as empty; filter() then keeps the current
        // scroll position.
        rows = bookings == null ? new JSONArray() : bookings;
        filter(false);
    }

    /**
     * Pick mode wins over status-only mode when choosing the help string.
     */
    private int help() {
        if (picked != null) return R.string.table_booking_enter_pick;
        return statusOnly ? R.string.table_booking_pick : R.string.booking_help;
    }

    /**
     * Ignored once the dialog is closed; while active, refresh is disabled so overlapping reloads
     * cannot be started from here.
     */
    public void loading(boolean active, String message) {
        if (closed) return;
        loading.setVisibility(active ? View.VISIBLE : View.GONE);
        refresh.setEnabled(!active);
        // In status-only mode the generic help text is replaced by this mode's instruction.
        feedback.setText(statusOnly && !active && activity.getString(R.string.booking_help).equals(message)
                ? activity.getString(help()) : message);
    }

    /**
     * Returns false after close; when the host reports inactive it also dismisses the modal, which
     * runs the main dismiss listener and onClose.
     */
    private boolean active() {
        if (closed) return false;
        if (!actions.active()) {
            dismiss();
            return false;
        }
        return true;
    }

    /**
     * Rebuilds visible from rows using the current query and table, updates count and empty texts,
     * and restores scroll unless reset is true.
     */
    private void filter(boolean reset) {
        if (closed) return;
        // The first visible index and its pixel offset are taken before the data changes, so a
        // reload without reset stays where the user was.
        int first = main.list.getFirstVisiblePosition();
        int top = main.list.getChildCount() == 0 ? 0 : main.list.getChildAt(0).getTop();
        visible.clear();
        visible.addAll(TableBookingData.visible(rows, tableId, search.getText().toString()));
        // In pick mode only bookings that are still usable are offered.
        if (picked != null) {
            // Walks backwards so removing an entry does not shift the indexes still to be checked.
            for (int i = visible.size() - 1; i >= 0; i--)
                if (!TableBookingTables.usable(visible.get(i))) visible.remove(i);
        }
        adapter.notifyDataSetChanged();
        // The total behind a filtered count is the unfiltered size: bookings on the table in pick
        // mode, or the empty-query result otherwise.
        int total = picked != null
                ? TableBookingTables.onTable(rows, tableId).size()
                : TableBookingData.visible(rows, tableId, "").size();
        // Example: with a query, 3 of 12 bookings matching gives the filter plural with 3 and 12;
        // with no query, only the visible count is shown.
        count.setText(search.getText().toString().trim().isEmpty()
                ? activity.getResources().getQuantityString(
                R.plurals.booking_count_total, visible.size(), visible.size())
                : activity.getResources().getQuantityString(
                R.plurals.booking_filter_total, total, visible.size(), total));
        empty.setText(search.getText().toString().trim().isEmpty()
                ? R.string.session_no_bookings : R.string.booking_no_matches);
        empty.setVisibility(visible.isEmpty() ? View.VISIBLE : View.GONE);
        main.list.setVisibility(visible.isEmpty() ? View.GONE : View.VISIBLE);
        // Example: a saved first position of 12 after a reload leaving 5 rows becomes min(12, 4) =
        // 4, so the selection stays in range.
        if (!visible.isEmpty())
            main.list.setSelectionFromTop(reset ? 0 : Math.min(first, visible.size() - 1), reset ? 0 : top);
    }

    private View columnHeader() {
        LinearLayout row = new LinearLayout(activity);
        row.setBackgroundColor(color(R.color.ui_booking_header_background));
        // Label order must match the cell order in bookingRow and the WEIGHTS entries so header
        // and row columns line up.
        int[] labels = {R.string.booking_client, R.string.booking_people, R.string.booking_tables,
                R.string.booking_start, R.string.booking_state, R.string.booking_notes};
        for (int i = 0; i < labels.length; i++) {
            TextView label = label(activity.getString(labels[i]), R.dimen.ui_type_body_14sp, true);
            // Index 1 is the people column, which is centered like the number under it.
            label.setGravity(i == 1 ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
            weighted(row, label, WEIGHTS[i]);
        }
        return row;
    }

    /** Row shown when this modal only picks a booking or changes its state. */
    private View statusPickerRow(JSONObject booking) {
        // Three stacked labels: name, a time/people/tables summary, and the state chip; taps are
        // handled by the list's item click listener.
        LinearLayout row = column();
        row.setPadding(0, dim(R.dimen.ui_booking_row_gap), 0, dim(R.dimen.ui_booking_row_gap));
        row.setBackgroundResource(R.drawable.dialog_list_row_bg);
        row.addView(label(name(booking), R.dimen.ui_type_body_16sp, true));
        String people = activity.getResources().getQuantityString(
                R.plurals.booking_people_total, booking.optInt("people"),
                booking.optInt("people"));
        String tables = TextUtils.join(", ", TableBookingData.tables(booking));
        // Example: start 1230 with 4 people and tables 5 and 6 reads "20:30 · 4 people · <tables>
        // 5, 6"; with no tables the last part is dropped.
        row.addView(label(time(booking.optInt("int_start")) + " · " + people
                        + (tables.isEmpty() ? "" : " · " + activity.getString(R.string.session_tables) + " " + tables),
                R.dimen.ui_type_body_14sp, false));
        TextView state = label(statusName(booking), R.dimen.ui_type_body_14sp, false);
        stateColor(state, booking);
        row.addView(state);
        DemoTargetRegistry.register("table_booking:pick:" + booking.optLong("id"), row, name(booking));
        return row;
    }

    /**
     * Builds one full booking row; pos only drives the alternating background.
     */
    private View bookingRow(JSONObject booking, int pos) {
        LinearLayout row = new LinearLayout(activity);
        // Narrow rows stack three lines vertically, wide rows lay the six cells side by side.
        row.setOrientation(narrow ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dim(R.dimen.ui_booking_row_min_height));
        row.setBackgroundColor(color(pos % 2 == 0 ? R.color.ui_booking_row_background
                : R.color.ui_booking_alt_background));
        LinearLayout client = new LinearLayout(activity);
        client.setOrientation(LinearLayout.VERTICAL);
        client.setGravity(Gravity.CENTER_VERTICAL);
        TextView clientLabel = label(name(booking), R.dimen.ui_type_body_16sp, true);
        String origin = activity.getString(booking.optBoolean("is_web_booking")
                ? R.string.booking_web_origin : R.string.booking_customer_origin);
        TextView clientOrigin = label(origin, R.dimen.ui_type_body_12sp, false);
        client.addView(clientLabel);
        client.addView(clientOrigin);
        // The client block is made clickable so a tap opens the read-only detail modal.
        client.setClickable(true);
        client.setFocusable(true);
        client.setOnClickListener(v -> {
            if (active()) detail(booking);
        });
        client.setContentDescription(name(booking));
        DemoTargetRegistry.register("session_booking:client:" + booking.optLong("id"), client, name(booking));
        // Narrow rows spell out the people count with its plural, since there is no column header
        // to explain a bare number.
        TextView people = label(narrow
                        ? activity.getResources().getQuantityString(
                R.plurals.booking_people_total, booking.optInt("people"),
                booking.optInt("people"))
                : String.valueOf(booking.optInt("people")),
                R.dimen.ui_type_body_16sp, true);
        people.setGravity(Gravity.CENTER);
        ArrayList<String> assigned = TableBookingData.tables(booking);
        final TextView tables;
        // Several tables show the first one plus an ellipsis as a button opening the full list;
        // one or none show a plain label.
        if (assigned.size() > 1) {
            tables = cellButton(assigned.get(0) + " …");
        } else {
            tables = label(assigned.isEmpty() ? activity.getString(R.string.booking_unassigned) : assigned.get(0),
                    R.dimen.ui_type_body_16sp, false);
        }
        if (assigned.size() > 1) {
            tables.setOnClickListener(v -> {
                if (active()) showTables(booking);
            });
            DemoTargetRegistry.register("session_booking:tables:" + booking.optLong("id"), tables, tables.getText().toString());
        }
        TextView start = label(time(booking.optInt("int_start")), R.dimen.ui_type_body_16sp, false);
        Button state = cellButton(statusName(booking) + " ▾");
        stateColor(state, booking);
        state.setOnClickListener(v -> {
            if (active()) editStatus(booking);
        });
        // The button text tells whether notes exist (view) or not (add), judged on trimmed text.
        Button notes = cellButton(activity.getString(TableBookingData.notes(booking).trim().isEmpty()
                ? R.string.booking_add : R.string.booking_view));
        icon(notes, R.drawable.booking_notes_icon);
        notes.setOnClickListener(v -> {
            if (active()) editNotes(booking);
        });
        DemoTargetRegistry.register("session_booking:status:" + booking.optLong("id"), state, statusName(booking));
        DemoTargetRegistry.register("session_booking:notes:" + booking.optLong("id"), notes, activity.getString(R.string.booking_notes));
        // Wide rows use the same WEIGHTS as columnHeader() so cells align with the headings.
        if (!narrow) {
            View[] cells = {client, people, tables, start, state, notes};
            for (int i = 0; i < cells.length; i++) weighted(row, cells[i], WEIGHTS[i]);
            return row;
        }
        // Narrow layout: client and people on the first line at 3:1, tables and start at 1:1,
        // state and notes at 2:1.
        LinearLayout first = line();
        LinearLayout second = line();
        LinearLayout third = line();
        weighted(first, client, 3);
        weighted(first, people, 1);
        weighted(second, tables, 1);
        weighted(second, start, 1);
        weighted(third, state, 2);
        weighted(third, notes, 1);
        row.addView(first);
        row.addView(second);
        row.addView(third);
        return row;
    }

    /**
     * An empty name falls back to the generic client label so rows and titles never show blank.
     */
    private String name(JSONObject booking) {
        String name = TableBookingData.name(booking);
        return name.isEmpty() ? activity.getString(R.string.booking_client) : name;
    }

    @Nullable
    private JSONObject state(JSONObject booking) {
        String current = TableBookingData.text(booking, "status");
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject it = catalog.optJSONObject(i);
            if (it != null && current.equals(it.optString("code"))) return it;
        }
        return null;
    }

    /**
     * With no matching state the lookup gets null, and an empty result shows the unknown-state
     * label.
     */
    private String statusName(JSONObject booking) {
        String name = TableBookingData.text(state(booking), "name");
        return name.isEmpty() ? activity.getString(R.string.booking_state_unknown) : name;
    }

    private void stateColor(TextView view, JSONObject booking) {
        catalogColor(view, state(booking));
    }

    /**
     * Paints a rounded chip from the state's "bg_color" and "color", falling back to theme colors
     * when a value is missing or cannot be parsed.
     */
    private void catalogColor(TextView view, @Nullable JSONObject state) {
        int bg = parsedColor(TableBookingData.text(state, "bg_color"),
                color(R.color.dialogFormFieldBackgroundColor));
        int fg = parsedColor(TableBookingData.text(state, "color"), color(R.color.ui_body_text));
        GradientDrawable chip = new GradientDrawable();
        chip.setColor(bg);
        chip.setCornerRadius(dim(R.dimen.ui_grid_radius));
        chip.setStroke(dim(R.dimen.ui_classic_modal_border_width), color(R.color.ui_booking_divider));
        view.setBackground(chip);
        view.setTextColor(fg);
    }

    /**
     * Color.parseColor throws for empty or malformed strings, so any failure returns the fallback
     * instead.
     */
    private int parsedColor(String value, int fallback) {
        try {
            return Color.parseColor(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Read-only child listing each assigned table number in a scrollable column.
     */
    private void showTables(JSONObject booking) {
        Shell modal = child(activity.getString(R.string.booking_tables_title, name(booking)));
        LinearLayout content = column();
        for (String number : TableBookingData.tables(booking))
            content.addView(label(number, R.dimen.ui_type_body_18sp, true));
        scrollBody(modal, content);
        modal.finish();
    }

    /**
     * field() skips empty values, so the detail only lists what the booking actually has, apart
     * from notes, which show a placeholder when blank.
     */
    private void detail(JSONObject booking) {
        Shell modal = child(name(booking));
        LinearLayout content = column();
        field(content, R.string.booking_lounge, TableBookingData.text(booking, "lounge_name"));
        field(content, R.string.booking_date, day);
        field(content, R.string.booking_session, session);
        field(content, R.string.booking_start, activity.getString(R.string.booking_duration,
                time(booking.optInt("int_start")), booking.optInt("int_duration")));
        field(content, R.string.booking_people, String.valueOf(booking.optInt("people")));
        ArrayList<String> assigned = TableBookingData.tables(booking);
        field(content, R.string.booking_tables, assigned.isEmpty()
                ? activity.getString(R.string.booking_unassigned) : TextUtils.join(", ", assigned));
        field(content, R.string.booking_state, statusName(booking));
        field(content, R.string.booking_phone, TableBookingData.customer(booking, "phone"));
        field(content, R.string.booking_email, TableBookingData.customer(booking, "email"));
        field(content, R.string.booking_client, TableBookingData.customer(booking, "code"));
        field(content, R.string.booking_agent, TableBookingData.text(booking, "agent"));
        String notes = TableBookingData.notes(booking);
        field(content, R.string.booking_notes, notes.trim().isEmpty()
                ? activity.getString(R.string.booking_no_notes) : notes);
        scrollBody(modal, content);
        modal.finish();
    }

    /**
     * Round-trips through JSON text so edits to the draft never alter the booking shown in the
     * list; failure is rethrown as IllegalArgumentException.
     */
    private JSONObject copy(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Edits a copy of the booking; the typed text is read only when Save is pressed and sent as
     * the "booking_notes" field.
     */
    private void editNotes(JSONObject booking) {
        JSONObject draft = copy(booking);
        Shell modal = child(activity.getString(R.string.booking_notes_title, name(booking)));
        EditText notes = new EditText(activity);
        notes.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        notes.setGravity(Gravity.TOP | Gravity.START);
        notes.setText(TableBookingData.notes(draft));
        notes.setHint(R.string.booking_notes_hint);
        notes.setTextColor(color(R.color.ui_body_text));
        notes.setTextSize(TypedValue.COMPLEX_UNIT_PX, dim(R.dimen.ui_type_body_16sp));
        notes.setBackgroundResource(R.drawable.dialog_form_input_bg);
        int padding = dim(R.dimen.ui_booking_row_padding);
        notes.setPadding(padding, padding, padding, padding);
        notes.setMinHeight(dim(R.dimen.ui_booking_edit_min_height));
        modal.add(notes, 0, 1);
        editor(modal, draft, "booking_notes", () -> notes.getText().toString(), R.string.booking_save_notes);
        DemoTargetRegistry.register("session_booking:notes_input", notes, activity.getString(R.string.booking_notes));
        modal.finish();
        notes.setGravity(Gravity.TOP | Gravity.START);
    }

    private void editStatus(JSONObject booking) {
        // A one-element array so the adapter and click lambdas can update the chosen code.
        String[] selected = new String[1];
        JSONObject draft = copy(booking);
        Shell modal = child(activity.getString(R.string.booking_state_title, name(booking)));
        selected[0] = draft.optString("status");
        ArrayList<JSONObject> states = new ArrayList<>();
        // Only catalog entries with a non-empty code are offered, so a save never sends a blank
        // state.
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject it = catalog.optJSONObject(i);
            if (it != null && !TableBookingData.text(it, "code").isEmpty()) states.add(it);
        }
        TextView hint = label(activity.getString(states.isEmpty()
                ? R.string.booking_no_states : R.string.booking_select_state), R.dimen.ui_type_body_14sp, false);
        modal.add(hint, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        modal.add(modal.list, 0, 1);
        modal.list.setPadding(0, 0, 0, 0);
        BaseAdapter stateAdapter = new BaseAdapter() {
            public int getCount() {
                return states.size();
            }

            public Object getItem(int position) {
                return states.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convert, ViewGroup parent) {
                JSONObject state = states.get(position);
                LinearLayout row = line();
                RadioButton radio = new RadioButton(activity);
                radio.setButtonTintList(ColorStateList.valueOf(color(R.color.ui_primary)));
                // The radio only mirrors selection; it is neither clickable nor focusable, so taps
                // reach the row.
                radio.setChecked(state.optString("code").equals(selected[0]));
                radio.setClickable(false);
                radio.setFocusable(false);
                row.addView(radio);
                TextView name = label(TableBookingData.text(state, "name"), R.dimen.ui_type_body_16sp, false);
                catalogColor(name, state);
                weighted(row, name, 1);
                row.setBackgroundResource(R.drawable.dialog_list_row_bg);
                row.setMinimumHeight(dim(R.dimen.ui_modal_action_height));
                // Selecting redraws the whole list so exactly the chosen code shows checked.
                row.setOnClickListener(v -> {
                    selected[0] = state.optString("code");
                    notifyDataSetChanged();
                });
                row.setFocusable(true);
                DemoTargetRegistry.register("session_booking:state:" + state.optString("code"), row, TableBookingData.text(state, "name"));
                return row;
            }
        };
        modal.list.setAdapter(stateAdapter);
        modal.list.setOnItemClickListener((parent, view, position, id) -> {
            selected[0] = states.get(position).optString("code");
            stateAdapter.notifyDataSetChanged();
        });
        Button save = editor(modal, draft, "booking_status", () -> selected[0], R.string.booking_save_state);
        // With no selectable states there is nothing valid to send, so Save stays disabled.
        if (states.isEmpty()) save.setEnabled(false);
        modal.finish();
    }

    private interface Value {
        String get();
    }

    /**
     * Adds the error line and Cancel/progress/Save bar to a child modal and returns Save;
     * submitted is read only at click time so it sends the current input.
     */
    private Button editor(Shell modal, JSONObject booking, String field, Value submitted, int saveText) {
        TextView feedback = label("", R.dimen.ui_type_body_14sp, false);
        feedback.setTextColor(color(R.color.ui_error_text));
        feedback.setVisibility(View.GONE);
        modal.add(feedback, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        LinearLayout buttons = line();
        Button cancel = action(activity.getString(R.string.booking_cancel), R.drawable.modern_fn_cancelar);
        Button save = action(activity.getString(saveText), R.drawable.booking_save_icon);
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        progress.setIndeterminateTintList(ColorStateList.valueOf(color(R.color.ui_primary)));
        progress.setVisibility(View.GONE);
        weighted(buttons, cancel, 1);
        buttons.addView(progress, new LinearLayout.LayoutParams(
                dim(R.dimen.ui_modal_button_icon_size), dim(R.dimen.ui_modal_button_icon_size)));
        weighted(buttons, save, 1);
        cancel.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        save.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        modal.add(buttons, dim(R.dimen.ui_modal_action_height), 0);
        cancel.setOnClickListener(v -> modal.dismiss());
        DemoTargetRegistry.register("session_booking:save", save, activity.getString(saveText));
        DemoTargetRegistry.register("session_booking:cancel", cancel, activity.getString(R.string.booking_cancel));
        save.setOnClickListener(v -> {
            // Ignores clicks from a child that has since been replaced by another one.
            if (!active() || modal != child) return;
            // A booking without an updated_tms version cannot be saved.
            if (booking.optLong("updated_tms") <= 0) {
                feedback.setText(R.string.booking_invalid_version);
                feedback.setVisibility(View.VISIBLE);
                return;
            }
            String value = submitted.get();
            // busy blocks the exit button, and disabling inputs plus non-cancelable blocks Back,
            // so the modal cannot close mid-save.
            modal.busy = true;
            inputsEnabled(modal.root, false);
            modal.dialog.setCancelable(false);
            save.setText(R.string.booking_saving);
            progress.setVisibility(View.VISIBLE);
            feedback.setVisibility(View.GONE);
            // The booking passed is the draft copy; the callback may arrive after the user has
            // moved on.
            actions.save(booking, field, value, (saved, code, failure) -> {
                // Drops late results when the main modal is closed, this child was replaced, or it
                // is no longer showing.
                if (closed || modal != child || !modal.dialog.isShowing()) return;
                modal.busy = false;
                progress.setVisibility(View.GONE);
                inputsEnabled(modal.root, true);
                modal.dialog.setCancelable(true);
                save.setText(saveText);
                if (saved != null) {
                    modal.dismiss();
                    Toast.makeText(activity, R.string.booking_saved, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Known codes get specific messages; anything else, including a null code, shows
                // the generic save failure.
                feedback.setText("conflict".equals(code) ? R.string.booking_conflict
                        : "unsupported".equals(code) ? R.string.booking_api_missing
                        : "invalid_status".equals(code) ? R.string.booking_state_rejected
                        : R.string.booking_save_failed);
                feedback.setVisibility(View.VISIBLE);
                // After a conflict the save stays disabled.
                save.setEnabled(!"conflict".equals(code));
            });
        });
        return save;
    }

    /**
     * Only one child exists at a time: opening a new one dismisses the previous, and the Back
     * label replaces the exit text.
     */
    private Shell child(String title) {
        if (child != null) child.dismiss();
        Shell modal = new Shell(activity, title, false);
        child = modal;
        modal.dialog.setOnDismissListener(dialog -> {
            // If the old child's dismissal is reported after the new one is stored, this check
            // keeps it from clearing the newer reference.
            if (child == modal) child = null;
            TestModalRegistry.clear("option_list");
        });
        child.exit.setText(R.string.booking_back);
        return child;
    }

    /**
     * Recurses through the whole tree, toggling every EditText and every clickable view, which
     * includes the header exit button.
     */
    private void inputsEnabled(View view, boolean enabled) {
        if (view instanceof EditText || view.isClickable()) view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                inputsEnabled(((ViewGroup) view).getChildAt(i), enabled);
        }
    }

    /**
     * Wraps detail content in a scroll view that takes the modal's remaining height.
     */
    private void scrollBody(Shell modal, View content) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setBackgroundColor(color(R.color.ui_booking_row_background));
        scroll.setScrollbarFadingEnabled(false);
        scroll.addView(content);
        modal.add(scroll, 0, 1);
    }

    /**
     * Null or whitespace-only values add no row at all.
     */
    private void field(LinearLayout content, int labelText, String value) {
        if (value == null || value.trim().isEmpty()) return;
        LinearLayout row = line();
        row.addView(label(activity.getString(labelText), R.dimen.ui_type_body_14sp, false),
                new LinearLayout.LayoutParams(dim(R.dimen.ui_modal_header_exit_width) * 2,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        weighted(row, label(value, R.dimen.ui_type_body_16sp, false), 1);
        content.addView(row);
    }

    private LinearLayout line() {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    private LinearLayout column() {
        LinearLayout content = line();
        content.setOrientation(LinearLayout.VERTICAL);
        return content;
    }

    /**
     * Zero width with a weight makes cells share the row in proportion to their weights rather
     * than their content.
     */
    private void weighted(LinearLayout row, View view, float weight) {
        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        params.gravity = Gravity.CENTER_VERTICAL;
        // Each side gets half the gap, so two neighbouring cells together are spaced by one full
        // gap.
        params.setMargins(dim(R.dimen.ui_booking_row_gap) / 2, dim(R.dimen.ui_booking_row_gap) / 2,
                dim(R.dimen.ui_booking_row_gap) / 2, dim(R.dimen.ui_booking_row_gap) / 2);
        row.addView(view, params);
    }

    private TextView label(String text, int size, boolean strong) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(color(R.color.ui_body_text));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, dim(size));
        if (strong) view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD);
        int padding = dim(R.dimen.ui_booking_row_padding);
        view.setPadding(padding, padding / 2, padding, padding / 2);
        return view;
    }

    /**
     * Minimum widths are cleared so narrow columns can shrink; the minimum height keeps buttons at
     * form-field height.
     */
    private Button cellButton(String text) {
        Button b = new Button(activity);
        b.setText(text); b.setAllCaps(false); b.setMinWidth(0); b.setMinimumWidth(0);
        b.setMinHeight(dim(R.dimen.ui_modal_form_field_height));
        b.setMinimumHeight(0); b.setStateListAnimator(null);
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, dim(R.dimen.ui_type_body_16sp));
        b.setTextColor(color(R.color.ui_body_text));
        b.setBackgroundResource(R.drawable.dialog_list_row_bg);
        int p = dim(R.dimen.ui_booking_row_gap); b.setPadding(p, p / 2, p, p / 2);
        return b;
    }

    private Button action(String text, int iconRes) {
        Button b = new Button(activity);
        b.setText(text);
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, dim(R.dimen.ui_type_action_14sp));
        // Styling comes before icon() because the icon is tinted with the button's current text
        // color.
        TableSessionChooserDialog.styleAction(b);
        icon(b, iconRes);
        return b;
    }

    /**
     * Does nothing when the icons flag resource is false; otherwise it tints a mutated copy so the
     * shared drawable is not changed.
     */
    private void icon(TextView view, int resource) {
        if (!activity.getResources().getBoolean(R.bool.ui_modal_button_icons)) return;
        Drawable icon = activity.getDrawable(resource).mutate();
        int size = dim(R.dimen.ui_modal_button_icon_size);
        icon.setBounds(0, 0, size, size);
        icon.setTint(view.getCurrentTextColor());
        view.setCompoundDrawables(icon, null, null, null);
        view.setCompoundDrawablePadding(dim(R.dimen.ui_modal_button_icon_gap));
    }

    private int color(int resource) {
        return activity.getResources().getColor(resource);
    }

    private int dim(int resource) {
        return activity.getResources().getDimensionPixelSize(resource);
    }

    /**
     * Minutes since midnight; values from 1440 wrap and get a next-day suffix. Example: 1530 gives
     * 1530 % 1440 = 90, shown as "01:30" plus the suffix.
     */
    private String time(int minutes) {
        return String.format(Locale.ROOT, "%02d:%02d", minutes % 1440 / 60, minutes % 60)
                + (minutes >= 1440 ? " " + activity.getString(R.string.session_next_day) : "");
    }

    /**
     * Removes a view from its current parent so it can be added elsewhere without an
     * already-has-parent error.
     */
    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Column weights for client, people, tables, start, state and notes; they add up to 100.
     */
    private static final float[] WEIGHTS = {32, 10, 16, 12, 20, 10};

    /** Reusable full-height/floating modal. */
    static final class Shell {
        private final Activity activity;
        final AlertDialog dialog;
        final boolean full;
        final LinearLayout root;
        final LinearLayout header;
        final TextView title;
        final Button exit;
        final ListView list;
        /**
         * Last size applied by fit(); used to skip redundant window resizes.
         */
        int lastWidth;
        int lastHeight;
        /**
         * When positive, caps the height fit() applies.
         */
        int preferredHeight;
        /**
         * While true, the exit button does nothing.
         */
        boolean busy;

        private int dim(int resource) {
            return activity.getResources().getDimensionPixelSize(resource);
        }

        Shell(Activity activity, String heading, boolean full) {
            this.activity = activity;
            this.full = full;
            // An empty option list is requested only to obtain the dialog and its views; the
            // content is rebuilt below.
            dialog = DialogFunctions.showOptionListDialog(activity, heading, null, new CharSequence[0], null, null);
            root = (LinearLayout) dialog.findViewById(R.id.dialogListSelectionRoot);
            header = (LinearLayout) dialog.findViewById(R.id.dialogListSelectionHeader);
            title = (TextView) dialog.findViewById(R.id.dialogListSelectionTitle);
            exit = (Button) dialog.findViewById(R.id.dialogListSelectionCancel);
            list = (ListView) dialog.findViewById(R.id.dialogListSelectionList);
            // The exit button, header and list are pulled from their parents before root is
            // cleared, so they survive and can be placed again.
            detach(exit);
            detach(header);
            detach(list);
            root.removeAllViews();
            header.setPadding(0, 0, 0, 0);
            // The title takes the width left beside the exit button and autosizes between the 12sp
            // and 18sp dimensions on up to two lines.
            title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            title.setMaxLines(2);
            title.setGravity(Gravity.CENTER);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(title,
                    dim(R.dimen.ui_type_body_12sp), dim(R.dimen.ui_type_body_18sp), 1, TypedValue.COMPLEX_UNIT_PX);
            exit.setText(R.string.botoneras_boton_salir);
            exit.setCompoundDrawables(null, null, null, null);
            exit.setOnClickListener(v -> {
                if (!busy) dialog.dismiss();
            });
            header.addView(exit, new LinearLayout.LayoutParams(
                    dim(R.dimen.ui_modal_header_exit_width), ViewGroup.LayoutParams.MATCH_PARENT));
            root.addView(header, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dim(R.dimen.ui_modal_header_height)));
            ViewGroup.LayoutParams root_params = root.getLayoutParams();
            root_params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            root_params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            root.setLayoutParams(root_params);
            // Resize mode lets the keyboard shrink the window; the keyboard stays hidden until an
            // editor is focused.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Allow the soft keyboard for embedded editors.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.setCanceledOnTouchOutside(false);
            // Rechecks the size on every layout pass, for example after rotation or when the
            // keyboard changes the visible frame.
            root.getViewTreeObserver().addOnGlobalLayoutListener(this::fit);
            // Callers that set their own dismiss listener replace this one.
            dialog.setOnDismissListener(d -> TestModalRegistry.clear("option_list"));
        }

        /**
         * Full width with the given height and weight; pass height 0 and weight 1 for a view that
         * fills the remaining space.
         */
        void add(View view, int height, float weight) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height, weight);
            p.topMargin = dim(R.dimen.ui_modal_section_gap);
            root.addView(view, p);
        }

        /**
         * Applies the touch theme, else the classic theme, else plain padding, then normalizes
         * header and title; posting fit() lets it run after the first layout.
         */
        void finish() {
            if (TouchModalTheme.enabled(activity))
                TouchModalTheme.panel(root, header, title);
            else if (ClassicModalTheme.enabled(activity))
                ClassicModalTheme.paintPanel(root, header, title);
            else {
                int pad = dim(R.dimen.ui_modal_content_padding);
                root.setPadding(pad, pad, pad, pad);
            }
            header.setPadding(0, 0, 0, 0);
            title.setBackgroundColor(0);
            title.setPadding(dim(R.dimen.ui_modal_title_padding_horizontal), 0,
                    dim(R.dimen.ui_modal_title_padding_horizontal), 0);
            TableSessionChooserDialog.styleAction(exit);
            exit.setCompoundDrawables(null, null, null, null);
            root.post(this::fit);
        }

        /**
         * Skips work when the dialog or activity is going away or root is detached, since the
         * window cannot be resized then.
         */
        void fit() {
            if (!dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()
                    || activity.isChangingConfigurations() || !root.isAttachedToWindow())
                return;
            Rect visible = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
            // Example: a frame 1200 px wide with a width percent of 90 gives 1080 px, then capped
            // by the form width unless full.
            int width = visible.width() * activity.getResources().getInteger(R.integer.ui_booking_width_percent) / 100;
            if (!full) width = Math.min(width, dim(R.dimen.ui_modal_form_max_width));
            int height = visible.height() * activity.getResources().getInteger(R.integer.ui_booking_height_percent) / 100;
            // Non-full modals are capped at the text height plus one header and one action bar.
            if (!full) height = Math.min(height,
                    dim(R.dimen.ui_modal_text_max_height) + dim(R.dimen.ui_modal_header_height)
                            + dim(R.dimen.ui_modal_action_height));
            if (preferredHeight > 0)
                height = Math.min(height, preferredHeight);
            // Resizing triggers another layout pass and thus this listener; comparing with the
            // last size stops that from looping.
            if (width != lastWidth || height != lastHeight) {
                lastWidth = width;
                lastHeight = height;
                // At least 1 px, so a zero or negative result never reaches setLayout.
                dialog.getWindow().setLayout(Math.max(1, width), Math.max(1, height));
            }
        }

        void dismiss() {
            dialog.dismiss();
        }
    }

    private final Activity activity;
    private final Actions actions;
    private final String lounge;
    private final String day;
    private final String session;
    private final boolean statusOnly;
    private final Picked picked;
    private final long tableId;
    /**
     * State definitions with code, name and colors; never null after construction.
     */
    private final JSONArray catalog;
    private final boolean narrow;
    private final Shell main;
    private final EditText search;
    private final TextView count;
    private final TextView empty;
    private final BaseAdapter adapter;
    private final Button refresh;
    private final ProgressBar loading;
    private final TextView feedback;
    /**
     * Latest unfiltered bookings from update(); filter() derives visible from it.
     */
    private JSONArray rows = new JSONArray();
    /**
     * Current filtered rows backing the adapter; refilled in place so the adapter keeps its
     * reference.
     */
    private final ArrayList<JSONObject> visible = new ArrayList<>();
    /**
     * The open child modal, or null; compared by identity to ignore stale save clicks and results.
     */
    private Shell child;
    /**
     * Set once by the main dismiss listener and never reset; it stops filtering, loading updates
     * and actions.
     */
    private boolean closed;
}
