/*
 * Builds and shows code-built dialogs that edit text, number, password, font-size, row/column pair
 * and list-choice preferences. bindPairs walks a preference tree once and links each
 * "botonera…Rows" edit preference to its "…Cols" partner; edit then sends linked preferences to
 * the two-stepper grid editor and all other edit preferences to a single-field editor, while
 * select shows a searchable radio list. Each editor creates a Shell, which owns the Dialog, its
 * scrollable body and its Accept button, adds its own views to shell.body, sets Accept's click
 * listener and finally calls show. A value is written back only after callChangeListener returns
 * true; otherwise the dialog stays open.
 */
package pos.bralato.virtuapos.preferences;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.app.R;

import controles.ClassicModalTheme;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import pos.bralato.Globals;
import pos.bralato.virtuapos.SearchablePreferenceActivity;

public final class PreferenceModal {
    private PreferenceModal() { /* Modal helper only. */ }

    /**
     * Gathers every ModalEditPreference under the group by key, then links Rows/Cols pairs by
     * stem. For example "botoneraVentaRows" loses its last 4 characters and becomes
     * "botoneraVenta", then "Cols" is appended. If that key exists, both preferences get rows set
     * to the Rows preference and columns set to the Cols preference, so opening either one goes to
     * grid. A Rows key with no Cols partner stays unlinked. This has to run before edit for the
     * grid editor to appear.
     */
    public static void bindPairs(PreferenceGroup group) {
        Map<String, ModalEditPreference> byKey = new HashMap<>();
        collect(group, byKey);
        for (ModalEditPreference pref : byKey.values()) {
            String key = pref.getKey();
            if (!key.startsWith("botonera") || !key.endsWith("Rows")) { continue; }
            ModalEditPreference cols = byKey.get(key.substring(0, key.length() - 4) + "Cols");
            if (cols != null) { cols.rows = pref; pref.rows = pref; cols.columns = cols; pref.columns = cols; }
        }
    }

    /**
     * Recursive depth-first walk in which groupTitle is the title of the immediate parent group.
     * With duplicate keys, the preference found later replaces the earlier one in the map.
     */
    private static void collect(PreferenceGroup group, Map<String, ModalEditPreference> out) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            if (pref instanceof PreferenceGroup) { collect((PreferenceGroup) pref, out); }
            if (pref instanceof ModalEditPreference) {
                ModalEditPreference modalPref = (ModalEditPreference) pref;
                modalPref.groupTitle = group.getTitle();
                out.put(modalPref.getKey(), modalPref);
            }
        }
    }

    /**
     * Single-field editor: chooses the dialog height, help text and input type from the key,
     * builds the field, then validates and saves on Accept.
     */
    public static void edit(final ModalEditPreference pref) {
        if (pref.rows != null) { grid(pref); return; }
        // Keys ending in "font_size" get the taller 370dp dialog, a fixed help string, number
        // input, an automatic checkbox and a live sample.
        boolean fontPref = pref.getKey().endsWith("font_size");
        final Shell shell = new Shell(pref.getContext(), cleanTitle(pref), fontPref ? 370 : 330);
        if (fontPref) { shell.help(pref.getContext().getString(R.string.modal_font_help)); }
        else if (pref.getSummary() != null) { shell.help(pref.getSummary()); }
        // Starts from the input type of the preference's own EditText, then overrides it by key.
        // The password override comes last, so it wins over the earlier ones.
        int type = pref.getEditText().getInputType();
        boolean password = "prefClaveAcceso".equals(pref.getKey()) || "supervisorPassword".equals(pref.getKey());
        if (fontPref) { type = InputType.TYPE_CLASS_NUMBER; }
        if ("PrefConIP".equals(pref.getKey())) {
            type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        }
        if (password) {
            type = "supervisorPassword".equals(pref.getKey())
                    ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        EditText text = shell.input(pref.getText(), type);
        // Password keys are never range-checked, even supervisorPassword with its number class. A
        // font key ends up with TYPE_CLASS_NUMBER, so it is checked against 0..Integer.MAX_VALUE.
        boolean number = (type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER && !password;
        if (fontPref) {
            // Checked means the stored value is 0. Checking disables the field and writes "0".
            // Unchecking while the field still says "0" restores 18.
            final CheckBox automatic = new CheckBox(shell.context);
            automatic.setText("sell_grid_font_size".equals(pref.getKey())
                    ? R.string.modal_use_base : R.string.modal_automatic);
            automatic.setTextColor(shell.textColor);
            automatic.setButtonTintList(ColorStateList.valueOf(shell.accent));
            automatic.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    automatic.getResources().getDimension(R.dimen.ui_type_body_16sp));
            shell.body.addView(automatic);
            // stepper places the field itself between the minus and plus buttons, which is why
            // this branch never adds text directly.
            shell.stepper(text, 0, Integer.MAX_VALUE);
            final TextView sample = shell.label(shell.context.getString(R.string.modal_font_sample), 18);
            sample.setGravity(Gravity.CENTER);
            sample.setMinHeight(shell.dp(72));
            sample.setBackgroundResource(R.drawable.dialog_form_input_bg);
            shell.body.addView(sample, shell.full(WRAP_CONTENT));
            // A positive value sets the sample size in sp, capped at 72. For example "120" gives
            // 72, while "0" or unparsable text gives 18.
            final Runnable updateSample = () -> {
                int value = integer(text.getText().toString(), 0);
                sample.setTextSize(value > 0 ? Math.min(value, 72) : 18f);
            };
            watch(text, updateSample);
            automatic.setOnCheckedChangeListener((button, checked) -> {
                text.setEnabled(!checked);
                if (checked) { text.setText("0"); } else if ("0".equals(text.getText().toString())) { text.setText("18"); }
            });
            // Set only after the listener is attached, so an empty, unparsable or zero stored
            // value checks the box and immediately disables the field and writes "0".
            automatic.setChecked(integer(pref.getText(), 0) == 0);
            // Runs once by hand so the sample matches the starting text before any edit happens.
            updateSample.run();
        } else {
            // Non-font fields sit directly in the body at 56dp, with no stepper.
            shell.body.addView(text, shell.full(56));
            if (password) {
                text.setTransformationMethod(PasswordTransformationMethod.getInstance());
                CheckBox show = new CheckBox(shell.context);
                show.setText(R.string.modal_show_password);
                show.setTextColor(shell.textColor);
                show.setButtonTintList(ColorStateList.valueOf(shell.accent));
            show.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                show.getResources().getDimension(R.dimen.ui_type_body_16sp));
                show.setOnCheckedChangeListener((button, checked) -> {
                    // A null transformation shows the plain characters. The selection call puts
                    // the cursor back at the end after the switch.
                    text.setTransformationMethod(checked ? null : PasswordTransformationMethod.getInstance());
                    text.setSelection(text.length());
                });
                shell.body.addView(show);
            }
        }
        // The range depends on the key: ticket copies 1..5, the two port keys 1..65535, everything
        // else 0..Integer.MAX_VALUE. A value out of range sets an error and leaves the dialog
        // open.
        shell.accept.setOnClickListener(view -> {
            String value = text.getText().toString();
            if (number) {
                int min = pref.getKey().equals("preferencesTicketCopies") ? 1 : 0;
                int max = pref.getKey().equals("preferencesTicketCopies") ? 5 : Integer.MAX_VALUE;
                if (pref.getKey().equals("PrefConPuerto")
                        || pref.getKey().equals("preferencesNetworkPrinterPort")) { min = 1; max = 65535; }
                if (!valid(text, min, max)) { return; }
                // Saves the canonical integer form, so "007" is stored as "7".
                value = String.valueOf(integer(value, min));
            }
            // If the change listener rejects the value, the dialog stays open and nothing is
            // saved.
            if (pref.callChangeListener(value)) { pref.setText(value); shell.dialog.dismiss(); }
        });
        shell.show();
    }

    /**
     * Edits a linked Rows/Cols pair with two steppers, a drawn preview and a count line. Both
     * values are saved together through savePair.
     */
    private static void grid(final ModalEditPreference pref) {
        final ModalEditPreference rowsPref = pref.rows;
        final ModalEditPreference colsPref = pref.columns;
        final Shell shell = new Shell(pref.getContext(),
                cleanTitle(rowsPref).toString().replaceFirst(":.*$", ""), 500);
        shell.help(shell.context.getString(R.string.modal_grid_help));
        LinearLayout controls = new LinearLayout(shell.context);
        controls.setBaselineAligned(false);
        shell.body.addView(controls, shell.full(WRAP_CONTENT));
        // A missing stored value starts at 4.
        final EditText rows = shell.input(rowsPref.getText() == null ? "4" : rowsPref.getText(), InputType.TYPE_CLASS_NUMBER);
        rows.setContentDescription(shell.context.getString(R.string.modal_rows));
        final EditText cols = shell.input(colsPref.getText() == null ? "4" : colsPref.getText(), InputType.TYPE_CLASS_NUMBER);
        cols.setContentDescription(shell.context.getString(R.string.modal_columns));
        LinearLayout body = shell.body;
        // Builds two equal-weight columns, one for rows and one for columns. shell.body is pointed
        // at each column in turn so that stepper appends its row there.
        for (int i = 0; i < 2; i++) {
            LinearLayout side = new LinearLayout(shell.context);
            side.setOrientation(LinearLayout.VERTICAL);
            side.setPadding(shell.dp(3), 0, shell.dp(3), 0);
            controls.addView(side, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            side.addView(shell.label(shell.context.getString(i == 0 ? R.string.modal_rows : R.string.modal_columns), 16));
            shell.body = side;
            shell.stepper(i == 0 ? rows : cols, 1, Integer.MAX_VALUE);
        }
        // Restores the real body. Without this, the preview and result would land inside the
        // columns column.
        shell.body = body;
        final GridPreview preview = new GridPreview(shell.context, shell.accent);
        shell.body.addView(preview, shell.full(158));
        final TextView result = shell.label("", 14);
        result.setGravity(Gravity.CENTER);
        shell.body.addView(result);
        // Pushes both counts to the preview and writes a summary. For example 40 by 10 shows 400
        // cells, plus the preview-limit note because 40 is over 30. The line is blank while either
        // value is below 1.
        final Runnable update = () -> {
            int r = integer(rows.getText().toString(), 0);
            int c = integer(cols.getText().toString(), 0);
            preview.rows = r; preview.cols = c; preview.invalidate();
            result.setText(r > 0 && c > 0 ? shell.context.getString(
                    R.string.modal_grid_count, r, c, (long) r * c)
                    + ((r > 30 || c > 30) ? "\n" + shell.context.getString(R.string.modal_grid_preview_limit) : "") : "");
        };
        watch(rows, update); watch(cols, update); update.run();
        shell.accept.setOnClickListener(view -> {
            if (!valid(rows, 1, Integer.MAX_VALUE) || !valid(cols, 1, Integer.MAX_VALUE)) { return; }
            // Reject combinations whose total cell count exceeds the int range.
            if ((long) integer(rows.getText().toString(), 1) * integer(cols.getText().toString(), 1) > Integer.MAX_VALUE) {
                // The overflow error is shown on the columns field, since either field alone
                // passed its own range check.
                cols.setError(shell.context.getString(R.string.modal_invalid_number));
                return;
            }
            // The dialog closes only when savePair reports success.
            if (ModalEditPreference.savePair(rowsPref, rows.getText().toString(),
                    colsPref, cols.getText().toString())) { shell.dialog.dismiss(); }
        });
        shell.show();
    }

    /**
     * Radio-list picker: the entries give the labels, the entry values give the stored strings,
     * and a search field filters the list.
     */
    public static void select(final ModalListPreference pref) {
        final Shell shell = new Shell(pref.getContext(), cleanTitle(pref), 520);
        final CharSequence[] values = pref.getEntries(), data = pref.getEntryValues();
        // A one-element array so the click lambdas can replace the current choice.
        final String[] selected = {pref.getValue()};
        final EditText search = shell.input("", InputType.TYPE_CLASS_TEXT);
        search.setHint(R.string.config_settings_search_hint);
        LinearLayout.LayoutParams searchParams = shell.full(52);
        // Index 1 puts the search field between the title label and the scroll view, so it stays
        // fixed while the options scroll.
        searchParams.topMargin = shell.dp(10); shell.panel.addView(search, 1, searchParams);
        // Missing arrays, or arrays of different lengths, show a message and disable Accept, so
        // nothing can be saved.
        if (values == null || data == null || values.length != data.length) {
            shell.help(shell.context.getString(R.string.modal_no_options));
            shell.accept.setEnabled(false);
        } else {
            final RadioGroup options = new RadioGroup(shell.context);
            shell.body.addView(options, shell.full(WRAP_CONTENT));
            for (int i = 0; i < values.length; i++) {
                RadioButton radio = new RadioButton(shell.context);
                radio.setId(View.generateViewId());
                radio.setButtonTintList(ColorStateList.valueOf(shell.accent));
                radio.setText(values[i]);
            radio.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                radio.getResources().getDimension(R.dimen.ui_type_body_16sp));
                radio.setTextColor(shell.textColor);
                radio.setMinHeight(shell.dp(52));
                radio.setPadding(shell.dp(8), shell.dp(6), shell.dp(8), shell.dp(6));
                radio.setBackgroundResource(R.drawable.dialog_form_input_bg);
                LinearLayout.LayoutParams params = shell.full(WRAP_CONTENT);
                params.bottomMargin = shell.dp(6); options.addView(radio, params);
                // Preselects the radio whose stored value equals the current value.
                radio.setChecked(data[i].toString().equals(selected[0]));
                final String value = data[i].toString(); radio.setOnClickListener(view -> selected[0] = value);
            }
            final TextView empty = shell.label(shell.context.getString(R.string.modal_no_options), 16);
            shell.body.addView(empty);
            // Child i of the group is the radio built from values[i], because both were added in
            // the same order. A label is shown when it contains the normalized query, so "cafe"
            // matches "Café". The empty message appears only when nothing matches.
            Runnable filter = () -> {
                int visible = 0;
                String query = normalize(search.getText());
                for (int i = 0; i < options.getChildCount(); i++) {
                    boolean show = normalize(values[i]).contains(query);
                    options.getChildAt(i).setVisibility(show ? View.VISIBLE : View.GONE);
                    if (show) { visible++; }
                }
                empty.setVisibility(visible == 0 ? View.VISIBLE : View.GONE);
            };
            watch(search, filter); filter.run();
            shell.accept.setOnClickListener(view -> {
                // Does nothing if no value was ever selected or the change listener refuses it.
                if (selected[0] != null && pref.callChangeListener(selected[0])) {
                    pref.setValue(selected[0]); shell.dialog.dismiss();
                }
            });
        }
        shell.show();
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, which \p{M} then
     * removes. The result is lower-cased with the root locale and trimmed, so "  Café " becomes
     * "cafe" and null becomes "".
     */
    private static String normalize(CharSequence value) {
        return Normalizer.normalize(value == null ? "" : value.toString(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Uses editorTitle for the two modal preference types and the ordinary title otherwise. A null
     * title becomes "".
     */
    private static CharSequence cleanTitle(Preference pref) {
        CharSequence title = pref instanceof ModalEditPreference ? ((ModalEditPreference) pref).editorTitle
                : pref instanceof ModalListPreference ? ((ModalListPreference) pref).editorTitle : pref.getTitle();
        return title == null ? "" : title;
    }

    /**
     * Any parse failure returns the fallback, including null, empty text or a value beyond int
     * range such as "3000000000".
     */
    private static int integer(String value, int fallback) {
        try { return Integer.parseInt(value); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Parses as long, so values beyond int range fail the max check instead of throwing.
     * Unparsable text stays at -1, which is below both minimums used here (0 and 1). On failure
     * the field gets a min/max error message and takes focus.
     */
    private static boolean valid(EditText input, int min, int max) {
        long value = -1;
        try { value = Long.parseLong(input.getText().toString()); } catch (Exception ignored) {}
        if (value >= min && value <= max) { return true; }
        input.setError(input.getContext().getString(R.string.modal_number_range, min, max));
        input.requestFocus();
        return false;
    }

    /**
     * Runs the callback on every text change, including changes made with setText.
     */
    private static void watch(EditText input, Runnable run) {
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { run.run(); }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Owns one dialog's views. body is not final so grid can point it at a column while steppers
     * are added. Callers add views, set accept's listener, then call show.
     */
    private static final class Shell {
        final Context context; final Dialog dialog; final LinearLayout panel; LinearLayout body; final Button accept;
        final int textColor, accent;

        /**
         * Layout: a full-screen FrameLayout overlay holds a vertical panel made of a title label,
         * a scroll view wrapping body, and a cancel/accept row.
         */
        Shell(Context context, CharSequence title, int heightDp) {
            this.context = context;
            boolean modern = Globals.useModernButtonStyle(context);
            textColor = context.getResources().getColor(R.color.dialogQuestionMessageTextColor);
            accent = context.getResources().getColor(R.color.dialogQuestionPrimaryColor);
            // The title feature has to be removed before setContentView.
            dialog = new Dialog(context); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            FrameLayout overlay = new FrameLayout(context);
            panel = new LinearLayout(context); panel.setOrientation(LinearLayout.VERTICAL);
            panel.setPadding(dp(10), dp(10), dp(10), dp(10));
            panel.setBackgroundResource(modern
                    ? R.drawable.modern_kitchen_modal_bg
                    : R.drawable.background_top_screen);
            panel.setFocusableInTouchMode(true);
            FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, dp(heightDp), Gravity.CENTER);
            overlay.addView(panel, frame);
            TextView label = label(title, 20); label.setGravity(Gravity.CENTER);
            label.setTypeface(null, android.graphics.Typeface.BOLD);
            label.setTextColor(context.getResources().getColor(modern
                    ? R.color.ui_navigation_text : R.color.titleLabelTextColor));
            label.setBackgroundResource(modern
                    ? R.drawable.modern_rounded_nav_button_bg : R.drawable.style_title_show_screen);
            label.setMinHeight(dp(56));
            panel.addView(label, full(WRAP_CONTENT));
            ScrollView scroll = new ScrollView(context); scroll.setFillViewport(false);
            body = new LinearLayout(context); body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(4), dp(12), dp(4), dp(12)); scroll.addView(body);
            // Zero height with weight 1 gives the scroll view whatever height is left, so the
            // button row stays visible however long the body gets.
            LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
            scrollParams.bottomMargin = dp(8); panel.addView(scroll, scrollParams);
            LinearLayout row = new LinearLayout(context);
            Button cancel = button(context.getString(android.R.string.cancel), false);
            accept = button(context.getString(R.string.modal_accept), true);
            LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, dp(56), 1);
            half.setMarginEnd(dp(5)); row.addView(cancel, half);
            half = new LinearLayout.LayoutParams(0, dp(56), 1); half.setMarginStart(dp(5));
            row.addView(accept, half); panel.addView(row, full(WRAP_CONTENT));
            cancel.setOnClickListener(v -> dialog.dismiss()); dialog.setContentView(overlay);
            // The classic theme repaints the panel, removes body padding and uses its own
            // action-button height.
            if (ClassicModalTheme.enabled(context)) {
                ClassicModalTheme.paintPanel(panel, label, label);
                body.setPadding(0, 0, 0, 0);
                int height = context.getResources()
                        .getDimensionPixelSize(R.dimen.ui_modal_action_height);
                cancel.getLayoutParams().height = height;
                accept.getLayoutParams().height = height;
            }
            dialog.setCanceledOnTouchOutside(false);
            // A transparent window background makes the panel's own background the only visible
            // surface over the dim.
            Window window = dialog.getWindow(); window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.45f);
            // The window resizes for the keyboard, and the keyboard stays hidden when the dialog
            // opens.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // The window draws under the system bars, so the insets listener below has to pad the
            // overlay itself.
            WindowCompat.setDecorFitsSystemWindows(window, false);
            // Clamps the panel to the overlay's padded interior: width at most 560dp, height at
            // most the requested dp. For example, a 330dp request with only 300dp free gets 300dp.
            // It skips the pass before the overlay has a size, and it only sets layout params when
            // they change, so a pass that is already correct requests no further layout.
            Runnable fitPanel = () -> {
                int availableWidth = overlay.getWidth() - overlay.getPaddingLeft() - overlay.getPaddingRight();
                int availableHeight = overlay.getHeight() - overlay.getPaddingTop() - overlay.getPaddingBottom();
                if (availableWidth <= 0 || availableHeight <= 0) {
                    return;
                }
                ViewGroup.LayoutParams params = panel.getLayoutParams();
                int width = Math.min(availableWidth, dp(560));
                int height = Math.min(availableHeight, dp(heightDp));
                if (params.width != width || params.height != height) {
                    params.width = width;
                    params.height = height;
                    // FrameLayout centers this child inside the safe overlay.
                    panel.setLayoutParams(params);
                }
            };
            ViewCompat.setOnApplyWindowInsetsListener(overlay, (view, insets) -> {
                // Keep the panel clear of the system bars and of the keyboard.
                Insets bars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars());
                Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
                // The classic theme takes both margins from one dimension. Otherwise the margins
                // are 8dp vertical and 12dp horizontal.
                int verticalMargin = ClassicModalTheme.enabled(context)
                        ? context.getResources()
                        .getDimensionPixelSize(R.dimen.ui_modal_vertical_margin) : dp(8);
                int horizontal = ClassicModalTheme.enabled(context)
                        ? verticalMargin : dp(12);
                // The bottom padding uses whichever is taller, the navigation bar or the keyboard.
                overlay.setPadding(bars.left + horizontal,
                        bars.top + verticalMargin,
                        bars.right + horizontal,
                        Math.max(bars.bottom, ime.bottom) + verticalMargin);
                fitPanel.run();
                return insets;
            });
            // Refits on every overlay layout change, for example after rotation or a resize.
            overlay.addOnLayoutChangeListener((view, left, top, right, bottom,
                                               oldLeft, oldTop, oldRight, oldBottom) -> fitPanel.run());
            // Registers the dialog with a searchable preference activity when that is the host.
            if (context instanceof SearchablePreferenceActivity) {
                ((SearchablePreferenceActivity) context).trackPreferenceDialog(dialog);
            }
        }

        /**
         * Does nothing while the hosting activity is finishing.
         */
        void show() {
            if (context instanceof Activity && ((Activity) context).isFinishing()) { return; }
            dialog.show();
            // Set after show so the overlay fills the screen and fitPanel centers the panel within
            // it.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Focus goes to the panel rather than to an input field.
            panel.requestFocus();
            // Request an explicit insets pass once the dialog is shown.
            ViewCompat.requestApplyInsets((View) panel.getParent());
        }
        /**
         * Converts dp to pixels, rounded. At density 2.0, 330 becomes 660.
         */
        int dp(int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
        /**
         * Full-width params. Non-negative heights are treated as dp, while negative constants such
         * as WRAP_CONTENT pass through unchanged.
         */
        LinearLayout.LayoutParams full(int height) { return new LinearLayout.LayoutParams(MATCH_PARENT, height >= 0 ? dp(height) : height); }
        TextView label(CharSequence text, int sp) { TextView v = new TextView(context); v.setText(text); v.setTextSize(sp); v.setTextColor(textColor); v.setPadding(dp(8), dp(6), dp(8), dp(6)); return v; }
        void help(CharSequence text) { body.addView(label(text, 14), full(WRAP_CONTENT)); }
        /**
         * Single-line field that selects all text on focus. A null value shows as empty.
         */
        EditText input(String value, int type) {
            EditText value_edit = new EditText(context);
            value_edit.setInputType(type); value_edit.setSingleLine(true);
            value_edit.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    value_edit.getResources().getDimension(R.dimen.ui_type_body_18sp));
            value_edit.setTextColor(textColor);
            value_edit.setSelectAllOnFocus(true);
            value_edit.setBackgroundResource(R.drawable.dialog_form_input_bg);
            value_edit.setPadding(dp(12), 0, dp(12), 0);
            value_edit.setText(value == null ? "" : value);
            return value_edit;
        }
        Button button(String label, boolean primary) {
            Button value = new Button(context); value.setText(label);
            value.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    value.getResources().getDimension(R.dimen.ui_type_body_16sp));
            value.setAllCaps(false); value.setMinWidth(0); value.setMinimumWidth(0);
            value.setStateListAnimator(null);
            value.setPadding(dp(6), 0, dp(6), 0);
            value.setTextColor(context.getResources().getColor(primary
                    ? R.color.dialogQuestionPrimaryTextColor
                    : R.color.dialogQuestionSecondaryTextColor));
            value.setBackgroundResource(primary
                    ? R.drawable.dialog_question_primary_button
                    : R.drawable.dialog_question_secondary_button);
            return value;
        }
        /**
         * Appends a minus, field and plus row to the current body. Clicks are ignored while the
         * field is disabled. Unparsable text counts as min before stepping, so an empty field goes
         * to min+1 on plus. The arithmetic is done in long, so plus at Integer.MAX_VALUE stays at
         * MAX and minus at min stays at min.
         */
        void stepper(EditText input, int min, int max) {
            LinearLayout controls = new LinearLayout(context); controls.setBaselineAligned(false);
            Button minus = button("\u2212", false), plus = button("+", false);
            minus.setContentDescription(context.getString(R.string.modal_decrease));
            plus.setContentDescription(context.getString(R.string.modal_increase));
            input.setGravity(Gravity.CENTER);
            controls.addView(minus, new LinearLayout.LayoutParams(dp(44), dp(52)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(52), 1);
            params.setMargins(dp(3), 0, dp(3), 0); controls.addView(input, params);
            controls.addView(plus, new LinearLayout.LayoutParams(dp(44), dp(52)));
            params = full(WRAP_CONTENT); params.bottomMargin = dp(12); body.addView(controls, params);
            minus.setOnClickListener(v -> { if (input.isEnabled()) input.setText(String.valueOf(
                    Math.max(min, integer(input.getText().toString(), min) - 1L))); });
            plus.setOnClickListener(v -> { if (input.isEnabled()) input.setText(String.valueOf(
                    Math.min(max, integer(input.getText().toString(), min) + 1L))); });
        }
    }

    /**
     * Draws a grid of rounded cells in the accent color. grid's update sets rows and cols and then
     * invalidates the view.
     */
    private static final class GridPreview extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); int rows, cols;
        GridPreview(Context context, int color) { super(context); paint.setColor(color); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); if (rows < 1 || cols < 1) { return; }
            // Draws at most 30 by 30 cells. Larger counts are only reported in the text line.
            int r = Math.min(rows, 30), c = Math.min(cols, 30);
            float width = (float) getWidth() / c, height = (float) getHeight() / r;
            // The radius is the smaller of 4dp and one fifth of the cell's shorter side. It is
            // also the inset on every side, which leaves a gap of twice the radius between cells.
            // For example, a 300px-wide view with 4 columns has 75px cells.
            float radius = Math.min(4 * getResources().getDisplayMetrics().density,
                    Math.min(width, height) / 5f);
            for (int y = 0; y < r; y++) {
                for (int x = 0; x < c; x++) {
                    canvas.drawRoundRect(x * width + radius, y * height + radius,
                            (x + 1) * width - radius, (y + 1) * height - radius, radius, radius, paint);
                }
            }
        }
    }
}
