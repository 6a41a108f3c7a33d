/*
 * Shows a session-picker dialog for a chosen service date and returns the picked session, together
 * with the response it came from, through a callback. The constructor takes apart the stock
 * option-list dialog and rebuilds it from top to bottom: header, date row, period navigation,
 * progress row, then the list. Every date change clears the list, shows any cached result at once,
 * and schedules a delayed background read. A generation counter, raised on each change and on
 * dismissal, makes late results from older reads get dropped. resize() then fits the list height
 * to the space left on screen.
 */
package pos.bralato.tablelayout;

import DorroRex.PooledTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.app.R;

import controles.ClassicModalTheme;
import controles.TouchModalTheme;

import functions.DialogFunctions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.DatabaseProvider;
import pos.bralato.testcontrol.DemoTargetRegistry;
import pos.bralato.testcontrol.TestModalRegistry;

public final class TableSessionChooserDialog {
    /**
     * Receives the chosen session object and the whole response it was rendered from, which the
     * code calls the schedule.
     */
    public interface Selection { void select(JSONObject session, JSONObject schedule); }

    private final Activity activity;
    private final TableSessionReader reader;
    /**
     * choices and names are parallel lists: names backs the adapter, and a clicked row index
     * selects the matching entry in choices.
     */
    private final ArrayList<JSONObject> choices = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();
    private final Handler handler = new Handler();
    /**
     * Kept as a single instance so that removeCallbacks can cancel a query posted earlier.
     */
    private final Runnable query = this::query;
    private final AlertDialog dialog;
    private final LinearLayout root;
    private final ListView list;
    private final LinearLayout dateRow;
    private final TextView dateLabel;
    private final LinearLayout navigation;
    private final LinearLayout progressRow;
    private final ProgressBar progress;
    private final TextView message;
    private final ArrayAdapter<String> adapter;
    private final Selection selection;

    private TimeZone zone;
    /**
     * date is the service day that reads and filters use. generation is the token each query
     * captures and checks again when its result arrives.
     */
    private int date, generation;
    /**
     * When true, payload() leaves out dateint, and render() takes the date from the response
     * instead of filtering by it.
     */
    private boolean currentService;
    private JSONObject response;

    public TableSessionChooserDialog(Activity activity, TableSessionReader reader,
            TimeZone zone, int date, Selection selection, Runnable finished) {
        this.activity = activity;
        this.reader = reader;
        this.zone = zone;
        this.date = date;
        this.selection = selection;
        // The dialog opens with an empty option array; its views are then reused and rearranged
        // below.
        dialog = DialogFunctions.showOptionListDialog(activity,
                activity.getString(R.string.session_choose), null, new CharSequence[0], null, null);
        root = (LinearLayout) dialog.findViewById(R.id.dialogListSelectionRoot);
        LinearLayout header = (LinearLayout) dialog.findViewById(R.id.dialogListSelectionHeader);
        TextView title = (TextView) dialog.findViewById(R.id.dialogListSelectionTitle);
        Button cancel = (Button) dialog.findViewById(R.id.dialogListSelectionCancel);
        list = (ListView) dialog.findViewById(R.id.dialogListSelectionList);
        ((ViewGroup) cancel.getParent()).removeView(cancel);
        ((ViewGroup) header.getParent()).removeView(header);
        ((ViewGroup) list.getParent()).removeView(list);
        // Header and list are detached from their old parents, so they can be re-added here as the
        // header (index 0) and the list (index 1).
        root.removeAllViews();
        root.addView(header, new LinearLayout.LayoutParams(-1, dim(R.dimen.ui_modal_header_height)));
        LinearLayout.LayoutParams listParams =
                new LinearLayout.LayoutParams(-1, -2);
        listParams.topMargin = dim(R.dimen.ui_modal_section_gap);
        root.addView(list, listParams);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1f));
        cancel.setText(R.string.botoneras_boton_salir);
        header.addView(cancel, new LinearLayout.LayoutParams(
                dim(R.dimen.ui_modal_header_exit_width), -1));
        if (ClassicModalTheme.enabled(activity)) ClassicModalTheme.exitButton(cancel);
        // The exit button sits in the header as a plain text button with no icon.
        cancel.setCompoundDrawables(null, null, null, null);

        dateRow = new LinearLayout(activity);
        dateRow.setGravity(Gravity.CENTER_VERTICAL);
        dateLabel = new TextView(activity);
        dateLabel.setGravity(Gravity.CENTER);
        dateLabel.setTextColor(activity.getResources().getColor(R.color.ui_body_text));
        dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.ui_type_action_20sp));
        dateLabel.setMaxLines(2);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                dateLabel, dim(R.dimen.ui_type_body_12sp), dim(R.dimen.ui_type_action_20sp), 1,
                TypedValue.COMPLEX_UNIT_PX);
        dateRow.addView(dateLabel, new LinearLayout.LayoutParams(0, -1, 1f));
        // Today jumps to the current day in the dialog's zone and keeps date filtering on.
        Button today = button(activity.getString(R.string.session_today),
                () -> changeDate(SessionDateNavigation.date(Calendar.getInstance(this.zone))));
        dateRow.addView(today, new LinearLayout.LayoutParams(dim(R.dimen.ui_modal_header_exit_width), -1));
        // Now uses the same day but sets current=true, so the read is sent without a dateint and
        // the server's current service decides the date.
        Button now = button(activity.getString(R.string.session_now_short),
                () -> changeDate(SessionDateNavigation.date(
                        Calendar.getInstance(this.zone)), true));
        now.setContentDescription(activity.getString(R.string.session_now));
        dateRow.addView(now, new LinearLayout.LayoutParams(dim(R.dimen.ui_modal_header_exit_width), -1));
        // Indices count from the children already present. dateRow goes in at 1 and navigation at
        // 2, then the progress row at 3 pushes the list down to index 4.
        insert(dateRow, 1, dim(R.dimen.ui_modal_form_field_height));

        navigation = new LinearLayout(activity);
        // Below 600dp of width the day, week and month rows stack vertically; otherwise they share
        // one row with equal weights.
        boolean stacked = activity.getResources().getConfiguration().screenWidthDp < 600;
        navigation.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        int[] steps = new int[] { 5, 3, 2 };
        int[] labels = new int[] { R.string.session_day, R.string.session_week, R.string.session_month };
        for (int index = 0; index < 3; index++) {
            int step = steps[index];
            String periodName = activity.getString(labels[index]);
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            Button previous = button("←", () ->
                    changeDate(SessionDateNavigation.shift(this.date, step, -1, this.zone)));
            Button next = button("→", () ->
                    changeDate(SessionDateNavigation.shift(this.date, step, 1, this.zone)));
            previous.setContentDescription(activity.getString(R.string.session_previous_period, periodName));
            next.setContentDescription(activity.getString(R.string.session_next_period, periodName));
            TextView name = new TextView(activity);
            name.setText(periodName);
            name.setGravity(Gravity.CENTER);
            name.setTextColor(activity.getResources().getColor(R.color.ui_body_text));
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    activity.getResources().getDimension(R.dimen.ui_type_body_16sp));
            row.addView(previous, new LinearLayout.LayoutParams(0, -1, 1f));
            row.addView(name, new LinearLayout.LayoutParams(0, -1, 1.4f));
            row.addView(next, new LinearLayout.LayoutParams(0, -1, 1f));
            LinearLayout.LayoutParams params;
            if (stacked) {
                params = new LinearLayout.LayoutParams(-1,
                        dim(R.dimen.ui_modal_form_field_height));
            } else {
                params = new LinearLayout.LayoutParams(0,
                        dim(R.dimen.ui_modal_form_field_height), 1f);
            }
            int gap = dim(R.dimen.ui_modal_section_gap);
            // Only rows after the first get a gap: a left margin when side by side, a top margin
            // when stacked.
            params.setMargins(index != 0 && !stacked ? gap : 0, index != 0 && stacked ? gap : 0, 0, 0);
            navigation.addView(row, params);
            // Each arrow is registered under its step value, for example "session_date:next:3",
            // with its content description as the label.
            DemoTargetRegistry.register("session_date:previous:" + step, previous,
                    previous.getContentDescription().toString());
            DemoTargetRegistry.register("session_date:next:" + step, next,
                    next.getContentDescription().toString());
        }
        // Stacked: three field heights plus two gaps, for example 3*48 + 2*8 = 160px. Side by
        // side: one field height.
        int navigationHeight = dim(R.dimen.ui_modal_form_field_height)
                * (stacked ? 3 : 1) + (stacked ? dim(R.dimen.ui_modal_section_gap) * 2 : 0);
        insert(navigation, 2, navigationHeight);

        progressRow = new LinearLayout(activity);
        progressRow.setGravity(Gravity.CENTER_VERTICAL);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        progress.setIndeterminateTintList(ColorStateList.valueOf(
                activity.getResources().getColor(R.color.ui_primary)));
        int progressSize = dim(R.dimen.ui_modal_button_icon_size);
        progressRow.addView(progress, new LinearLayout.LayoutParams(progressSize, progressSize));
        message = new TextView(activity);
        message.setTextColor(activity.getResources().getColor(R.color.ui_body_text));
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.ui_type_body_14sp));
        message.setPadding(dim(R.dimen.ui_modal_content_padding), 0, 0, 0);
        progressRow.addView(message, new LinearLayout.LayoutParams(0, -2, 1f));
        insert(progressRow, 3, -2);

        // Rows are styled by theme and wrap their content, with at most three lines: the name on
        // one line, then the optional date prefix and the time range.
        adapter = new ArrayAdapter<String>(activity, R.layout.dialog_list_selection_row, names) {
            @Override public View getView(int index, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(index, convertView, parent);
                if (ClassicModalTheme.enabled(activity)) ClassicModalTheme.button(row);
                else {
                    row.setBackgroundResource(R.drawable.modern_kitchen_item_bg);
                    row.setTextColor(activity.getResources().getColor(R.color.ui_body_text));
                    if (TouchModalTheme.enabled(activity)) TouchModalTheme.button(row);
                }
                row.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                row.setMinHeight(dim(R.dimen.ui_modal_action_height));
                row.setMaxLines(3);
                row.setGravity(Gravity.CENTER);
                row.setContentDescription(row.getText());
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, index, id) -> {
            // If the table scope is no longer active, any click closes both the dialog and the
            // activity instead of selecting.
            if (!scopeActive()) { dialog.dismiss(); activity.finish(); return; }
            if (response == null || index >= choices.size()) return;
            // The chosen item and the response are read before dismiss(), which runs the dismiss
            // listener and finished before the callback fires.
            JSONObject chosen = choices.get(index), chosenResponse = response;
            dialog.dismiss();
            selection.select(chosen, chosenResponse);
        });
        // Raising generation here makes any query still in flight drop its result in onPostExecute
        // once the dialog is closed.
        dialog.setOnDismissListener(ignored -> {
            generation++;
            handler.removeCallbacks(query);
            TestModalRegistry.clear("option_list");
            finished.run();
        });
        // Only a change in width calls resize(), because row heights depend on width through
        // wrapping. Changes in height alone do not.
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft) resize();
        });
        DemoTargetRegistry.register("session_date:today", today,
                activity.getString(R.string.session_today));
        DemoTargetRegistry.register("session_date:now", now,
                activity.getString(R.string.session_now));
        // Starts the first load for the initial date through the same path that navigation uses.
        changeDate(date);
    }

    public void dismiss() { dialog.dismiss(); }

    /**
     * Requires both that the reader is still current and that the table manager is enabled in the
     * database.
     */
    private boolean scopeActive() {
        return reader.current() && CloudTableLayoutManager.tableManagerEnabled(DatabaseProvider.get());
    }

    private int dim(int id) { return activity.getResources().getDimensionPixelSize(id); }

    private Button button(String text, Runnable action) {
        Button view = new Button(activity);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.ui_type_action_16sp));
        view.setOnClickListener(ignored -> action.run());
        styleAction(view);
        return view;
    }

    /**
     * Shared with TableSessionEntryDialog. The touch theme wins over the classic theme, and the
     * default rounded style is used only when neither is enabled.
     */
    static void styleAction(Button view) {
        view.setAllCaps(false);
        view.setMinWidth(0);
        view.setMinimumWidth(0);
        view.setMinHeight(0);
        view.setMinimumHeight(0);
        view.setStateListAnimator(null);
        if (TouchModalTheme.enabled(view.getContext())) {
            TouchModalTheme.button(view);
            return;
        }
        if (ClassicModalTheme.enabled(view.getContext())) {
            ClassicModalTheme.button(view);
            return;
        }
        view.setBackgroundResource(R.drawable.modern_rounded_nav_button_bg);
        view.setTextColor(view.getResources().getColorStateList(R.color.ui_modal_action_text));
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER);
        int pad = view.getResources().getDimensionPixelSize(R.dimen.ui_grid_card_padding);
        view.setPadding(pad, 0, pad, 0);
    }

    /**
     * Inserts a full-width row of fixed height at the given child index, with a section gap above
     * it.
     */
    private void insert(View row, int position, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, height);
        params.setMargins(0, dim(R.dimen.ui_modal_section_gap), 0, 0);
        root.addView(row, position, params);
    }

    private void changeDate(int newDate) {
        changeDate(newDate, false);
    }

    /**
     * With current service this is an empty object; otherwise it is {"dateint": date}. The cache
     * lookup and the query use the same shape.
     */
    private JSONObject payload() throws JSONException {
        JSONObject result = new JSONObject();
        if (!currentService) result.put("dateint", date); return result;
    }

    /**
     * Resets the state, shows the loading text, renders a cached response if one exists, and then
     * posts the query.
     */
    private void changeDate(int newDate, boolean current) {
        currentService = current;
        date = newDate;
        // Invalidates any read started for an earlier date.
        generation++;
        handler.removeCallbacks(query);
        response = null;
        choices.clear();
        names.clear();
        adapter.notifyDataSetChanged();
        updateDate();
        progress.setVisibility(View.VISIBLE);
        message.setText(R.string.session_loading);
        try {
            // A cached hit fills the list at once, and the message switches to say that saved data
            // is being refreshed. Failures in the cache lookup are ignored, so loading goes on.
            JSONObject cached = reader.cached("sessions", payload());
            if (cached != null) {
                render(cached);
                message.setText(R.string.session_refreshing_saved);
            }
        } catch (Exception ignored) {
        }
        resize();
        // The query is delayed by 180 ms and any earlier pending one is removed first, so rapid
        // taps lead to a single read for the last date.
        handler.postDelayed(query, 180L);
    }

    /**
     * Formats the weekday and date in the current zone, which render() may have replaced with the
     * server's zone.
     */
    private void updateDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEEE, dd/MM/yyyy", Locale.getDefault());
        format.setTimeZone(zone);
        dateLabel.setText(format.format(SessionDateNavigation.calendar(date, zone).getTime()));
    }

    private void query() {
        // Captures the generation token before the background read, for the comparison in
        // onPostExecute.
        int request = generation;
        final JSONObject requestPayload;
        try { requestPayload = payload(); }
        catch (JSONException ignored) { progress.setVisibility(View.GONE); return; }
        new PooledTask<Void, Void, JSONObject>() {
            String error;
            @Override protected JSONObject doInBackground(Void... ignored) {
                try { return reader.read("sessions", requestPayload); }
                catch (Exception exception) {
                    // An IOException is reduced to the marker "unavailable". Any other exception
                    // keeps its message, which may be "unsupported".
                    error = exception instanceof IOException ? "unavailable" : exception.getMessage();
                    return null;
                }
            }
            @Override protected void onPostExecute(JSONObject result) {
                // Results of superseded requests are dropped
                if (request != generation || !dialog.isShowing() || activity.isFinishing()) return;
                progress.setVisibility(View.INVISIBLE);
                // The scope is checked again after the read; if it has ended, the dialog and the
                // activity are closed.
                if (!scopeActive()) { dialog.dismiss(); activity.finish(); return; }
                if (result != null) {
                    render(result);
                    message.setText(choices.isEmpty() ? R.string.session_empty :
                            (currentService ? R.string.session_now : R.string.session_pick));
                } else {
                    // A network failure keeps the list that is already shown, such as a cached
                    // one. Other errors clear it before the unavailable or unsupported text is
                    // shown.
                    if (!"unavailable".equals(error)) {
                        response = null; choices.clear(); names.clear(); adapter.notifyDataSetChanged();
                    }
                    message.setText("unsupported".equals(error) ? R.string.session_unsupported :
                            R.string.session_unavailable);
                }
                resize();
            }
        }.execute();
    }

    /**
     * Fills choices and names from the "sessions" array, keeping only active entries with a
     * positive id.
     */
    private void render(JSONObject result) {
        // In date mode a response for another day is ignored entirely, which also guards against a
        // stale cached payload.
        if (!currentService && result.optInt("dateint") != date) return;
        response = result;
        // The server's time_zone replaces the local zone, so the today, now and shift buttons and
        // the date label follow it.
        if (result.has("time_zone")) zone = TimeZone.getTimeZone(result.optString("time_zone"));
        // In current-service mode the date comes from the response, provided it is positive.
        if (currentService && result.optInt("dateint") > 0) date = result.optInt("dateint");
        choices.clear();
        names.clear();
        JSONArray source = result.optJSONArray("sessions");
        if (source != null) for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null || !item.optBoolean("is_active") || item.optLong("id") <= 0 ||
                    (!currentService && item.optInt("dateint") != date)) continue;
            choices.add(item);
            // In current-service mode, a "dd/MM · " prefix is built from the last two digits of
            // dateint and the two digits before them.
            names.add(item.optString("name") + "\n" + (currentService ?
                    String.format(Locale.ROOT, "%02d/%02d · ", item.optInt(
                            "dateint") % 100, item.optInt("dateint") / 100 % 100) : "")
                    + time(item.optInt("start_at")) + " – " + time(item.optInt("end_at")));
        }
        adapter.notifyDataSetChanged();
        updateDate();
    }

    /**
     * Minutes past midnight become HH:MM, and values of 1440 or more get a next-day suffix; for
     * example, 1530 gives "01:30" plus that suffix.
     */
    private String time(int minute) {
        return String.format(Locale.ROOT, "%02d:%02d", minute % 1440 / 60,
                minute % 60) + (minute >= 1440 ? " " + activity.getString(R.string.session_next_day) : "");
    }

    /**
     * Posted so that it runs after layout, and skipped once the dialog has closed.
     */
    private void resize() {
        root.post(() -> {
            if (!dialog.isShowing()) return;
            Rect visible = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
            int spacing = dim(R.dimen.ui_modal_section_gap);
            // Starts from root's vertical padding and adds each visible non-list child measured at
            // the exact content width. A positive height is exact; wrap or match is measured
            // unspecified.
            int nonList = root.getPaddingTop() + root.getPaddingBottom();
            int width = Math.max(1, root.getWidth() - root.getPaddingLeft() - root.getPaddingRight());
            for (int index = 0; index < root.getChildCount(); index++) {
                View child = root.getChildAt(index);
                if (child == list || child.getVisibility() == View.GONE) continue;
                ViewGroup.LayoutParams params = child.getLayoutParams();
                child.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(Math.max(0, params.height),
                                params.height > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED));
                int margins = params instanceof ViewGroup.MarginLayoutParams
                        ? ((ViewGroup.MarginLayoutParams) params).topMargin +
                        ((ViewGroup.MarginLayoutParams) params).bottomMargin : 0;
                nonList += child.getMeasuredHeight() + margins;
            }
            int rowHeight = dim(R.dimen.ui_modal_action_height);
            // Space for the list is the visible frame minus two vertical margins, the other rows
            // and two gaps, but never less than one row. For example, 800 - 2*40 - 300 - 2*10 =
            // 400.
            int available = Math.max(rowHeight, visible.height()
                    - dim(R.dimen.ui_modal_vertical_margin) * 2 - nonList - spacing * 2);
            int natural = list.getPaddingTop() + list.getPaddingBottom();
            for (int index = 0; index < adapter.getCount(); index++) {
                View row = adapter.getView(index, null, list);
                row.measure(View.MeasureSpec.makeMeasureSpec(Math.max(1,
                        width - list.getPaddingLeft() - list.getPaddingRight()), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                natural += row.getMeasuredHeight();
            }
            // Natural height is the row heights plus the list padding plus dividers between rows,
            // at least one row high.
            natural = Math.max(rowHeight, natural + Math.max(0, adapter.getCount() - 1) * list.getDividerHeight());
            ViewGroup.LayoutParams params = list.getLayoutParams();
            // The list takes its natural height up to the available space, for example min(250,
            // 400) = 250, or min(600, 400) = 400 so that it scrolls. Layout params are set only
            // when the value changes.
            int next = Math.min(natural, available);
            if (params.height != next) { params.height = next; list.setLayoutParams(params); }
        });
    }
}
