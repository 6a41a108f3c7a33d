/*
 * Shows a full-screen dialog where the user searches suppliers for a cash movement and then picks
 * one, continues without one, or cancels. Typing, the search button and the keyboard search action
 * all lead to searchSuppliers, which sends an asynchronous request tagged with a fresh process
 * name. processFinish applies only the reply whose name matches the latest request, fills the
 * shared suppliers list and refreshes SupplierAdapter. The outcome goes back through one of three
 * static Tpv calls, and the selectionCompleted flag stops a cancel from being reported after a
 * pick or a skip. Styling takes either a modern or classic-modal look or a plain classic one,
 * chosen once in onCreate.
 */
package pantallas;

import DorroRex.AsyncResponse;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.app.R;

import controles.ClassicModalTheme;
import controles.ModalButtonAppearance;
import controles.Tpv;

import functions.Functions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.GlobalProcess;
import pos.bralato.Globals;

/**
 * Receives search replies through AsyncResponse.processFinish, because the activity passes itself
 * to GlobalProcess as the callback.
 */
public class ScreenSelectCashMovementSupplier extends Activity implements AsyncResponse {
    /**
     * Base of the per-request process name; searchSuppliers appends a counter so each request gets
     * a distinct name.
     */
    private static final String PROCESS_NAME = "cash_movement_supplier_search";
    /**
     * Quiet period after the last keystroke before a typed search is sent; each new keystroke
     * restarts it.
     */
    private static final long SEARCH_DELAY_MS = 350L;

    /**
     * Runs debounced searches on the main thread, so they can touch views directly.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    /**
     * Backing data for SupplierAdapter; replaced on each valid reply and emptied by showError.
     */
    private final List<SupplierRow> suppliers = new ArrayList<>();
    private EditText searchText;
    private TextView emptyText;
    private ProgressBar progressBar;
    private SupplierAdapter adapter;
    /**
     * The debounced search currently queued, or null when none is queued; kept so it can be
     * removed from the handler.
     */
    private Runnable pendingSearch;
    /**
     * Sent in every request body and used to build the request URL; an empty value makes onCreate
     * close the screen.
     */
    private String functionNumber = "";
    /**
     * Name of the most recent request; processFinish ignores replies that carry any other name.
     */
    private String activeProcessName = "";
    /**
     * Incremented before each request and never reset, so process names stay unique while the
     * activity lives.
     */
    private int searchSequence = 0;
    /**
     * Set once an outcome has been reported, so cancelSelection does not report a cancel as well.
     */
    private boolean selectionCompleted = false;
    /**
     * Read once in onCreate, then used by styling and by row rendering.
     */
    private boolean modernButtonStyle = false;

    /**
     * Builds the dialog and wires every input path to searchSuppliers and the three exit paths to
     * Tpv. It then runs an empty-query search so the list is filled before the user types.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.screen_select_cash_movement_supplier);

        // A transparent window background and a full-size layout let the panel float over whatever
        // is behind it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setGravity(android.view.Gravity.CENTER);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Drawing edge to edge means the insets listener below must supply the padding the system
        // would otherwise add.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View dialogRoot = findViewById(android.R.id.content);
        // Keep the dialog clear of system bars and the soft keyboard
        ViewCompat.setOnApplyWindowInsetsListener(dialogRoot, (v, insets) -> {
            Insets safe = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            int margin = themeDimen(R.dimen.ui_modal_vertical_margin);
            // The bottom takes the larger of the system bar and keyboard insets, plus the margin.
            // For example, a 48 px bar, a 600 px keyboard and a 16 px margin give 616 px, which
            // keeps the search box above the keyboard.
            v.setPadding(safe.left + margin,
                    safe.top + margin,
                    safe.right + margin,
                    Math.max(safe.bottom, ime.bottom) + margin);
            // Insets are returned unconsumed so child views still receive them.
            return insets;
        });
        // Forces a first inset pass so the padding is correct before any window change happens.
        ViewCompat.requestApplyInsets(dialogRoot);

        LinearLayout dialogContainer = (LinearLayout) findViewById(R.id.cashMovementSupplierContainer);
        // Default padding; applyConfiguredStyle replaces it when the modern style or classic modal
        // theme is on.
        dialogContainer.setPadding(dp(10), dp(10), dp(10), dp(10));

        // A missing extra becomes an empty string, so the equals check below never meets null.
        functionNumber = getIntent().getStringExtra("functionNumber");
        if (functionNumber == null) functionNumber = "";

        searchText = (EditText) findViewById(R.id.cashMovementSupplierSearchText);
        emptyText = (TextView) findViewById(R.id.cashMovementSupplierEmptyText);
        progressBar = (ProgressBar) findViewById(R.id.cashMovementSupplierProgress);
        ListView list = (ListView) findViewById(R.id.cashMovementSupplierList);
        TextView title = (TextView) findViewById(R.id.cashMovementSupplierTitle);
        LinearLayout searchRow = (LinearLayout) findViewById(R.id.cashMovementSupplierSearchRow);
        Button searchButton = (Button) findViewById(R.id.cashMovementSupplierSearchButton);
        LinearLayout actionRow = (LinearLayout) findViewById(R.id.cashMovementSupplierActions);
        Button skipButton = (Button) findViewById(R.id.cashMovementWithoutSupplierButton);
        Button cancelButton = (Button) findViewById(R.id.cashMovementSupplierCancelButton);
        // Must be read before applyConfiguredStyle and before the adapter draws rows, because both
        // branch on it.
        modernButtonStyle = Globals.useModernButtonStyle(this);
        applyConfiguredStyle(dialogContainer, title, searchRow, list, searchButton,
                actionRow, skipButton, cancelButton);

        adapter = new SupplierAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a click arriving after the list has changed, for example after a
                // newer reply.
                if (position < 0 || position >= suppliers.size()) return;
                SupplierRow selected = suppliers.get(position);
                // The flag is set before finish, so a later back press or cancel cannot also
                // report a cancel.
                selectionCompleted = true;
                finish();
                // The selection is reported with the row's id, code and name; the NIF is only
                // displayed in the list.
                Tpv.selectCashMovementSupplier(selected.id, selected.code, selected.name);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs at once; searchSuppliers also removes any debounced search still waiting.
                searchSuppliers(searchText.getText().toString());
            }
        });

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; other actions keep their default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchSuppliers(searchText.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // Debounce searches while the user is typing
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(final Editable s) {
                // Removing the previous runnable restarts the delay, so only the pause after the
                // last keystroke sends a request.
                if (pendingSearch != null) searchHandler.removeCallbacks(pendingSearch);
                pendingSearch = new Runnable() {
                    @Override
                    public void run() {
                        // A null Editable is treated as an empty query.
                        searchSuppliers(s == null ? "" : s.toString());
                    }
                };
                searchHandler.postDelayed(pendingSearch, SEARCH_DELAY_MS);
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as a row pick: the flag is set first, so a cancel cannot be reported
                // too.
                selectionCompleted = true;
                finish();
                Tpv.continueCashMovementWithoutSupplier();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSelection();
            }
        });

        // Without a function number no request can be addressed, so the screen cancels itself; the
        // return skips the initial search.
        if (functionNumber.equals("")) {
            cancelSelection();
            return;
        }

        searchSuppliers("");
    }

    /**
     * First applies settings shared by both looks. The modern or classic-modal branch then returns
     * early, so the plain classic look at the end runs only when neither is enabled.
     */
    private void applyConfiguredStyle(LinearLayout dialogContainer, TextView title,
            LinearLayout searchRow, ListView list, Button searchButton, LinearLayout actionRow,
            Button skipButton, Button cancelButton) {
        // One colour is used for the panel, the list and the cache hint, so scrolling shows no
        // other colour behind the rows.
        int listBackgroundColor = getResources().getColor(
                modernButtonStyle ? R.color.autonopos_background : R.color.sellScreenBackgroundColor);
        dialogContainer.setBackgroundColor(listBackgroundColor);
        list.setBackgroundColor(listBackgroundColor);
        list.setCacheColorHint(listBackgroundColor);
        // Transparent dividers turn the divider height into a plain gap between row backgrounds.
        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        list.setDividerHeight(dp(4));

        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getResources()
                .getDimension(R.dimen.ui_type_title_20sp));
        title.setMinHeight(dp(56));
        title.setMaxLines(2);
        title.setGravity(Gravity.CENTER);
        title.setIncludeFontPadding(false);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchText.setMinHeight(dp(56));
        // Only portrait sets a smaller search text size; landscape keeps the size from the layout.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            searchText.setTextSize(TypedValue.COMPLEX_UNIT_PX, searchText.getResources()
                    .getDimension(R.dimen.ui_type_body_16sp));
        }

        if (modernButtonStyle || ClassicModalTheme.enabled(this)) {
            // This panel background replaces the colour set above.
            dialogContainer.setBackgroundResource(R.drawable.modern_kitchen_modal_bg);
            int panelPadding = themeDimen(R.dimen.ui_modal_content_padding);
            dialogContainer.setPadding(
                    panelPadding, panelPadding, panelPadding, panelPadding);
            // Clipping to the outline keeps children inside the background's outline.
            dialogContainer.setClipToOutline(true);

            title.setBackgroundResource(R.drawable.modern_kitchen_header_bg);
            title.setMinHeight(themeDimen(R.dimen.ui_modal_header_height));
            int headerPaddingX = themeDimen(R.dimen.ui_modal_title_padding_horizontal);
            int headerPaddingY = themeDimen(R.dimen.ui_modal_title_padding_vertical);
            title.setPadding(headerPaddingX, headerPaddingY,
                    headerPaddingX, headerPaddingY);
            // Layout params are edited in place and then set again so the change takes effect. The
            // cast assumes the parent is a LinearLayout.
            LinearLayout.LayoutParams searchRowParams =
                    (LinearLayout.LayoutParams) searchRow.getLayoutParams();
            searchRowParams.topMargin = themeDimen(R.dimen.ui_space_shared_8dp);
            searchRow.setLayoutParams(searchRowParams);
            LinearLayout.LayoutParams searchParams =
                    (LinearLayout.LayoutParams) searchText.getLayoutParams();
            // The search box takes the action height so it lines up with the search button, and
            // its minimum height is raised so it cannot shrink below that.
            searchParams.height = themeDimen(R.dimen.ui_modal_action_height);
            searchText.setLayoutParams(searchParams);
            searchText.setMinHeight(searchParams.height);
            // Vertical padding is zero so the text centres within the fixed height.
            searchText.setPadding(headerPaddingX, 0, headerPaddingX, 0);

            LinearLayout.LayoutParams listParams =
                    (LinearLayout.LayoutParams) list.getLayoutParams();
            listParams.topMargin = themeDimen(R.dimen.ui_space_shared_8dp);
            list.setLayoutParams(listParams);
            list.setDividerHeight(themeDimen(R.dimen.ui_space_shared_8dp));
            emptyText.setPadding(panelPadding, panelPadding, panelPadding, panelPadding);
            LinearLayout.LayoutParams actionsParams =
                    (LinearLayout.LayoutParams) actionRow.getLayoutParams();
            actionsParams.topMargin = themeDimen(R.dimen.ui_space_shared_10dp);
            actionRow.setLayoutParams(actionsParams);

            title.setTextColor(getResources().getColor(R.color.ui_navigation_text));
            searchText.setBackgroundResource(R.drawable.modern_text_input_bg);
            searchText.setTextColor(getResources().getColor(R.color.autonopos_text));
            searchText.setHintTextColor(getResources().getColor(R.color.autonopos_text_muted));
            emptyText.setTextColor(getResources().getColor(R.color.autonopos_text_muted));
            styleSearchButton(searchButton, R.drawable.modern_rounded_nav_button_bg,
                    R.drawable.modern_action_search,
                    getResources().getColor(R.color.ui_navigation_text));
            configureActionRow(actionRow, skipButton, cancelButton);
            styleActionButton(skipButton, R.drawable.dialog_question_primary_button,
                    R.drawable.siguiente,
                    getResources().getColor(R.color.dialogQuestionPrimaryTextColor));
            styleActionButton(cancelButton, R.drawable.dialog_question_secondary_button,
                    R.drawable.modern_fn_cancelar,
                    getResources().getColor(R.color.dialogQuestionSecondaryTextColor));
            // The classic modal theme then paints over the modern settings just applied.
            if (ClassicModalTheme.enabled(this)) {
                ClassicModalTheme.paintPanel(dialogContainer, title, title);
            }
            // Returning here stops the plain classic styling below from overriding this theme.
            return;
        }

        dialogContainer.setBackgroundResource(R.drawable.classic_dialog_panel);
        title.setBackgroundResource(R.drawable.style_title_show_screen);
        title.setTextColor(getResources().getColor(R.color.titleLabelTextColor));
        searchText.setBackgroundResource(R.drawable.input_background);
        searchText.setTextColor(getResources().getColor(R.color.ui_body_text));
        searchText.setHintTextColor(getResources().getColor(R.color.ui_secondary_text));
        emptyText.setTextColor(getResources().getColor(R.color.ui_legacy_action_text));
        styleSearchButton(searchButton, R.drawable.classic_bottom_action_button, R.drawable.buscar,
                getResources().getColor(R.color.ui_legacy_action_text));
        configureActionRow(actionRow, skipButton, cancelButton);
        styleActionButton(skipButton, R.drawable.classic_bottom_action_button, R.drawable.siguiente,
                getResources().getColor(R.color.ui_legacy_action_text));
        styleActionButton(cancelButton, R.drawable.classic_bottom_action_button, R.drawable.cancelar,
                getResources().getColor(R.color.ui_legacy_action_text));
    }

    /**
     * Makes the search button 108 dp wide in portrait and 180 dp otherwise, at the shared action
     * height, with a gap before it. Setting both the left and start margins covers left-to-right
     * and right-to-left layouts.
     */
    private void styleSearchButton(Button button, int backgroundResId, int iconResId,
            int textColor) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        params.width = dp(getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? 108 : 180);
        params.height = themeDimen(R.dimen.ui_modal_action_height);
        params.leftMargin = themeDimen(R.dimen.ui_space_shared_8dp);
        params.setMarginStart(params.leftMargin);
        button.setLayoutParams(params);
        styleButton(button, backgroundResId, iconResId, textColor);
    }

    /**
     * Rebuilds the action row from scratch so each button gets fresh layout params. Children are
     * removed first because addView throws on a view that already has a parent.
     */
    private void configureActionRow(LinearLayout actionRow, Button skipButton, Button cancelButton) {
        if (modernButtonStyle || ClassicModalTheme.enabled(this)) {
            actionRow.removeAllViews();
            actionRow.setGravity(Gravity.CENTER);
            actionRow.setPadding(0, 0, 0, 0);
            int height = themeDimen(R.dimen.ui_modal_action_height);
            // Half the shared gap on each side adds up to one full gap between the two buttons.
            int gap = themeDimen(R.dimen.ui_space_shared_8dp) / 2;
            // Weights of 1.25 and 0.75 give skip 62.5% and cancel 37.5% of the width left after
            // margins.
            LinearLayout.LayoutParams confirmParams =
                    new LinearLayout.LayoutParams(0, height, 1.25f);
            confirmParams.setMarginEnd(gap);
            actionRow.addView(skipButton, confirmParams);
            LinearLayout.LayoutParams cancelParams =
                    new LinearLayout.LayoutParams(0, height, 0.75f);
            cancelParams.setMarginStart(gap);
            actionRow.addView(cancelButton, cancelParams);
            return;
        }

        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            actionRow.removeAllViews();
            actionRow.setGravity(Gravity.CENTER_VERTICAL);
            actionRow.setPadding(dp(6), 0, dp(6), dp(4));
            LinearLayout.LayoutParams confirmParams =
                    new LinearLayout.LayoutParams(0, dp(56), 1.25f);
            confirmParams.setMarginEnd(dp(5));
            actionRow.addView(skipButton, confirmParams);
            LinearLayout.LayoutParams cancelParams =
                    new LinearLayout.LayoutParams(0, dp(56), 0.75f);
            cancelParams.setMarginStart(dp(5));
            actionRow.addView(cancelButton, cancelParams);
            return;
        }

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Each button is half the screen width minus 64 dp, clamped to 220–320 dp. At density 1, a
        // 1280 px screen gives 608, cut to 320; a 400 px screen gives 168, raised to 220.
        int buttonWidth = Math.min(dp(320), Math.max(dp(220), (screenWidth - dp(64)) / 2));
        actionRow.removeAllViews();
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        actionRow.setPadding(dp(32), 0, dp(32), dp(4));
        actionRow.addView(skipButton, new LinearLayout.LayoutParams(buttonWidth, dp(56)));
        // A weighted spacer pushes the two fixed-width buttons to opposite ends of the row.
        actionRow.addView(new Space(this),
                new LinearLayout.LayoutParams(0, 1, 1.0f));
        actionRow.addView(cancelButton, new LinearLayout.LayoutParams(buttonWidth, dp(56)));
    }

    /**
     * Passes straight through to styleButton; unlike styleSearchButton, it sets no size or
     * margins.
     */
    private void styleActionButton(Button button, int backgroundResId, int iconResId, int textColor) {
        styleButton(button, backgroundResId, iconResId, textColor);
    }

    /**
     * Applies the shared button look. In themed modes the text size is replaced by a dimension and
     * ModalButtonAppearance is applied last. Otherwise Functions.fitButtonLabel runs last, after
     * the final padding and text size are set.
     */
    private void styleButton(Button button, int backgroundResId, int iconResId, int textColor) {
        boolean portrait = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
        button.setBackgroundResource(backgroundResId);
        button.setTextColor(textColor);
        // Size in sp, the default unit; the themed branch below overrides it in pixels.
        button.setTextSize(portrait ? 16 : 18);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setMaxLines(2);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setPadding(dp(portrait ? 8 : 14), 0, dp(portrait ? 8 : 14), 0);
        // Removing the state list animator drops the elevation animation on press.
        button.setStateListAnimator(null);
        // mutate gives this icon its own drawable state, so the tint and bounds do not leak to
        // other users of the same resource.
        Drawable icon = getResources().getDrawable(iconResId).mutate();
        // Only the modern style tints the icon to the text colour; the other looks keep the icon's
        // own colours.
        if (modernButtonStyle) icon.setTint(textColor);
        int size = dp(portrait ? 22 : 28);
        // setCompoundDrawables uses the bounds exactly as given, so they must be set explicitly
        // here.
        icon.setBounds(0, 0, size, size);
        button.setCompoundDrawables(icon, null, null, null);
        button.setCompoundDrawablePadding(dp(portrait ? 6 : 10));
        if (modernButtonStyle || ClassicModalTheme.enabled(this)) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimension(R.dimen.ui_type_action_17sp));
            ModalButtonAppearance.apply(button, iconResId);
            return;
        }
        Functions.fitButtonLabel(button);
    }

    /**
     * Pixel size of a dimension resource, rounded by the framework.
     */
    private int themeDimen(int dimensionResId) {
        return getResources().getDimensionPixelSize(dimensionResId);
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(10) is 27.5, rounded to 28.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Removes any waiting debounced search, trims the query, shows the spinner and sends the
     * request; the reply arrives in processFinish.
     */
    private void searchSuppliers(String query) {
        if (pendingSearch != null) {
            searchHandler.removeCallbacks(pendingSearch);
            pendingSearch = null;
        }
        if (query == null) query = "";
        // Leading and trailing spaces are dropped, so "  abc " and "abc" send the same query.
        String normalizedQuery = query.trim();
        // Each search gets its own process name so stale responses can be ignored
        activeProcessName = PROCESS_NAME + "_" + (++searchSequence);
        // The spinner stays visible until processFinish handles the matching reply or showError
        // runs.
        progressBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);

        try {
            JSONObject body = new JSONObject();
            body.put("schema", "virtuapos.function.v5");
            body.put("function_number", functionNumber);
            body.put("action", "search_suppliers");
            body.put("query", normalizedQuery);
            // The activity is passed as both context and callback; the URL is built from the same
            // function number that is sent in the body.
            GlobalProcess.sendAsyncUrlDataToSystem(this, this,
                    GlobalProcess.processTpvFunctionUrl(functionNumber), body,
                    activeProcessName, getString(R.string.cash_movement_supplier_loading), false,
                    false, 0);
        } catch (JSONException e) {
            // A failure to build the body is shown like a failed search, with the list emptied.
            showError(getString(R.string.cash_movement_supplier_search_error));
        }
    }

    /**
     * Can be called off the UI thread, so all work is posted through runOnUiThread. Replies to
     * older requests, or arriving while the screen is finishing, are ignored, so a slow earlier
     * reply cannot replace newer results.
     */
    @Override
    public void processFinish(final String processName, final Boolean processOk, final String output) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a reply named after the latest searchSequence value passes this check.
                if (!activeProcessName.equals(processName) || isFinishing()) return;
                progressBar.setVisibility(View.GONE);
                // A null processOk counts as a failure.
                if (!Boolean.TRUE.equals(processOk)) {
                    showError(getString(R.string.cash_movement_supplier_search_error));
                    return;
                }
                try {
                    JSONObject response = new JSONObject(output);
                    // Shows the server's message when it has one, otherwise the generic error
                    // text.
                    if (!response.optBoolean("ok", false)) {
                        showError(response.optString("message", getString(R.string.cash_movement_supplier_search_error)));
                        return;
                    }
                    JSONArray supplierArray = response.optJSONArray("suppliers");
                    // Old rows are cleared only once the reply is known to be valid; earlier
                    // failures go through showError instead.
                    suppliers.clear();
                    if (supplierArray != null) {
                        for (int i = 0; i < supplierArray.length(); i++) {
                            JSONObject item = supplierArray.optJSONObject(i);
                            // Entries that are not objects are skipped instead of failing the
                            // whole list.
                            if (item == null) continue;
                            // A missing id or code becomes 0, and a missing name or nif becomes
                            // empty; the strings are trimmed. A code of 0 is hidden in the row
                            // detail.
                            suppliers.add(new SupplierRow(item.optInt("id", 0),
                                    item.optInt("code", 0),
                                    item.optString("name", "").trim(),
                                    item.optString("nif", "").trim()));
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // The empty-list message is set again here because showError may have replaced
                    // the text.
                    emptyText.setText(R.string.cash_movement_supplier_empty);
                    emptyText.setVisibility(suppliers.isEmpty() ? View.VISIBLE : View.GONE);
                } catch (JSONException e) {
                    showError(getString(R.string.cash_movement_supplier_search_error));
                }
            }
        });
    }

    /**
     * Clears the list as well as showing the message, so old rows never sit beside an error; the
     * adapter check lets it run even when no adapter is set.
     */
    private void showError(String message) {
        progressBar.setVisibility(View.GONE);
        suppliers.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
        emptyText.setText(message);
        emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * Reports a cancel at most once and always finishes. It is reached from the cancel button, the
     * back key or a missing function number.
     */
    private void cancelSelection() {
        if (!selectionCompleted) {
            selectionCompleted = true;
            Tpv.cancelCashMovementSupplierSelection();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        cancelSelection();
    }

    /**
     * Removes a queued debounced search so it cannot run after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (pendingSearch != null) searchHandler.removeCallbacks(pendingSearch);
        super.onDestroy();
    }

    /**
     * One supplier parsed from a reply entry; its fields are final.
     */
    private static class SupplierRow {
        final int id;
        final int code;
        final String name;
        final String nif;

        SupplierRow(int id, int code, String name, String nif) {
            this.id = id;
            this.code = code;
            this.name = name;
            this.nif = nif;
        }
    }

    /**
     * Holds a row's two text views in the view's tag, so recycled rows skip findViewById.
     */
    private static class SupplierViewHolder {
        TextView name;
        TextView detail;
    }

    /**
     * Reads the outer suppliers list directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class SupplierAdapter extends BaseAdapter {
        private final LayoutInflater inflater = LayoutInflater.from(ScreenSelectCashMovementSupplier.this);

        @Override
        public int getCount() {
            return suppliers.size();
        }

        @Override
        public SupplierRow getItem(int position) {
            return suppliers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the supplier id, which is 0 for entries without one, so ids are not
            // guaranteed unique.
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SupplierViewHolder holder;
            // The row background is set only when the row is inflated; recycled rows keep it, and
            // modernButtonStyle does not change after onCreate.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_cash_movement_supplier, parent, false);
                convertView.setBackgroundResource(modernButtonStyle
                        ? R.drawable.modern_kitchen_item_bg
                        : R.drawable.classic_rate_row_background);
                holder = new SupplierViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.cashMovementSupplierRowName);
                holder.detail = (TextView) convertView.findViewById(R.id.cashMovementSupplierRowDetail);
                convertView.setTag(holder);
            } else {
                holder = (SupplierViewHolder) convertView.getTag();
            }

            SupplierRow item = getItem(position);
            holder.name.setTextColor(getResources().getColor(
                    modernButtonStyle ? R.color.autonopos_text : R.color.ui_grid_legacy_light_text));
            holder.detail.setTextColor(getResources().getColor(
                    modernButtonStyle ? R.color.autonopos_text_muted : android.R.color.darker_gray));
            holder.name.setText(item.name);
            // The detail joins the code and the NIF with a middle dot. For example, code 42 with
            // NIF B123 gives "42 · B123", code 0 with NIF B123 gives "B123", and code 5 with an
            // empty NIF gives "5".
            String detail = "";
            if (item.code > 0) detail = String.valueOf(item.code);
            if (!item.nif.equals("")) {
                detail = detail + (detail.equals("") ? "" : " \u00b7 ") + item.nif;
            }
            holder.detail.setText(detail);
            return convertView;
        }
    }
}
