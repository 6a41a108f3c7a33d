/*
 * Shows the customers a remote lookup returns for a card code or tax ID, and hands the one the
 * user taps back to the sale screen through Tpv. onCreate reads the search from intent extras,
 * styles the window and then starts one asynchronous request; processFinish fills the shared
 * customers list that CustomerAdapter displays. Leaving goes through four paths: selecting a
 * customer, searching again, cancelling, or being destroyed. The flowCompleted flag links these
 * paths so the cancel call to Tpv is sent at most once. A preview mode swaps the request for three
 * built-in customers and blocks every outcome except leaving.
 */
package pantallas;

import DorroRex.AsyncResponse;

import Pridario.Customer;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.app.R;

import controles.ReviewedActivityAppearance;
import controles.Tpv;

import functions.DialogFunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.GlobalProcess;
import pos.bralato.Globals;

/**
 * Implements AsyncResponse so that the request started in searchCustomers reports back through
 * processFinish.
 */
public class ScreenSelectRemoteCustomer extends Activity implements AsyncResponse {

    /**
     * Boolean intent extra. When it is true, the screen uses a fixed query and three local sample
     * customers, sends no request, and answers selection or a new search with a toast.
     */
    public static final String EXTRA_TEST_PREVIEW     = "remote_customer_test_preview";
    /**
     * Prefix for request names. searchCustomers appends the current time in milliseconds so that
     * each request gets its own name.
     */
    private static final String PROCESS_NAME          = "remote_customer_search";

    /**
     * Backing list that the adapter reads directly. It is filled from the server response (at most
     * 50 entries) or from the preview data, and showError empties it.
     */
    private final List<JSONObject> customers = new ArrayList<>();

    private TextView emptyText;
    private ProgressBar progressBar;
    private CustomerAdapter adapter;

    /**
     * These three values come from intent extras, trimmed, with "" when an extra is missing. The
     * search only starts when all of them pass the check at the end of onCreate.
     */
    private String functionNumber = "";
    private String searchBy       = "";
    private String query          = "";
    /**
     * Name of the latest request. processFinish drops any result whose name differs, so a late
     * answer to an earlier request cannot replace the list.
     */
    private String activeProcessName = "";
    /**
     * Set once the screen has ended through selection, a new search or a cancel. It stops
     * onDestroy and a second cancelFlow from sending the cancel call to Tpv again.
     */
    private boolean flowCompleted = false;
    private boolean testPreview   = false;
    /**
     * Read once in applyConfiguredStyle. The adapter later uses it to pick the row background.
     */
    private boolean modernButtonStyle = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with SaleAuxScreens.unregister in onDestroy.
        SaleAuxScreens.register(this);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.screen_select_remote_customer);
        // Posted to the decor view's queue, so the appearance is applied after the content view is
        // set and attached, not during onCreate.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                ReviewedActivityAppearance.apply(ScreenSelectRemoteCustomer.this);
            }
        });

        LinearLayout root = (LinearLayout) findViewById(R.id.remoteCustomerContainer);
        configureWindow(root);

        // Preview mode is read before the extras because it overrides them just below.
        testPreview = getIntent() != null
                && getIntent().getBooleanExtra(EXTRA_TEST_PREVIEW, false);

        functionNumber = safeExtra("functionNumber");
        searchBy       = safeExtra("searchBy");
        query          = safeExtra("query");

        // Fixed sample values. They pass the validity check, so preview always reaches
        // mountPreviewCustomers.
        if (testPreview) {
            functionNumber = "preview";
            searchBy       = "nif";
            query          = "12345678";
        }

        TextView title = (TextView) findViewById(R.id.remoteCustomerTitle);
        TextView searchText = (TextView) findViewById(R.id.remoteCustomerSearchSummary);
        emptyText = (TextView) findViewById(R.id.remoteCustomerEmptyText);
        progressBar = (ProgressBar) findViewById(R.id.remoteCustomerProgress);
        ListView listView = (ListView) findViewById(R.id.remoteCustomerList);
        Button searchButton = (Button) findViewById(R.id.remoteCustomerAnotherSearchButton);
        Button cancelButton = (Button) findViewById(R.id.remoteCustomerCancelButton);
        cancelButton.setText(R.string.botoneras_boton_salir);
        applyConfiguredStyle(root, title, searchText, listView, searchButton, cancelButton);
        // Sets the same 10dp root padding that configureWindow already applied, after the styling
        // calls above have run.
        root.setPadding(dp(10), dp(10), dp(10), dp(10));

        // Only the exact value "cardcode" picks the card title. Every other value, including "nif"
        // and invalid ones, shows the tax-ID title.
        title.setText("cardcode".equals(searchBy)
                ? R.string.customer_remote_results_card_title
                : R.string.customer_remote_results_nif_title);
        searchText.setText(getString(R.string.customer_remote_results_query, query));

        adapter = new CustomerAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectCustomer(position);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In preview the button only shows a toast and the screen stays open.
                if (testPreview) {
                    DialogFunctions.showToast(ScreenSelectRemoteCustomer.this,
                            R.string.preview_remote_search_not_restarted);
                    return;
                }
                // flowCompleted is set before finish so that onDestroy does not send a cancel for
                // a search that is being repeated. The same functionNumber, searchBy and query are
                // passed on.
                flowCompleted = true;
                finish();
                Tpv.repeatRemoteCustomerSearch(functionNumber, searchBy, query);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelFlow();
            }
        });

        // searchBy must match "cardcode" or "nif" exactly, so case matters (for example, "NIF" is
        // rejected), and the function number and query must be non-empty after trimming. Otherwise
        // the invalid-request message replaces the list and no request is sent.
        if (("cardcode".equals(searchBy) || "nif".equals(searchBy))
                && !functionNumber.equals("") && !query.equals("")) {
            if (testPreview) {
                mountPreviewCustomers();
            } else {
                searchCustomers();
            }
        } else {
            showError(getString(R.string.customer_remote_search_invalid_request));
        }
    }

    /**
     * Picks modern or classic backgrounds, colours and button styles from
     * Globals.useModernButtonStyle. Both branches end with the portrait adjustments. The list
     * background is always white, and the cache colour hint is set to match it.
     */
    private void applyConfiguredStyle(LinearLayout root, TextView title, TextView searchText,
                                      ListView listView, Button searchButton, Button cancelButton) {
        modernButtonStyle = Globals.useModernButtonStyle(this);
        LinearLayout page = (LinearLayout) findViewById(R.id.remoteCustomerSurface);
        LinearLayout header = (LinearLayout) findViewById(R.id.remoteCustomerHeader);
        LinearLayout panel = (LinearLayout) findViewById(R.id.remoteCustomerPanel);
        TextView emptyText = (TextView) findViewById(R.id.remoteCustomerEmptyText);
        root.setBackgroundResource(modernButtonStyle
                ? R.drawable.modern_kitchen_modal_bg
                : R.drawable.classic_dialog_panel);
        page.setBackgroundColor(getResources().getColor(modernButtonStyle
                ? R.color.autonopos_background
                : R.color.sellScreenBackgroundColor));
        panel.setBackgroundResource(modernButtonStyle
                ? R.drawable.modern_kitchen_item_bg
                : R.drawable.config_screen_panel);
        searchText.setBackgroundResource(R.drawable.config_screen_header_attached);
        searchText.setTextColor(getResources().getColor(R.color.configScreenTitleColor));
        emptyText.setTextColor(getResources().getColor(R.color.ui_secondary_text));

        int rowsColor = getResources().getColor(R.color.colorBackGroundWhite);
        listView.setBackgroundColor(rowsColor);
        listView.setCacheColorHint(rowsColor);

        // The modern branch returns early, so the classic header and title settings below apply
        // only when modern style is off.
        if (modernButtonStyle) {
            header.setBackgroundResource(R.drawable.modern_kitchen_header_bg);
            title.setBackgroundColor(Color.TRANSPARENT);
            title.setTextColor(getResources().getColor(R.color.ui_header_text));
            styleActionButton(cancelButton, R.drawable.modern_header_end_button_bg,
                    R.drawable.ui_icon_exit, getResources().getColor(R.color.ui_navigation_text),
                    getResources().getColor(R.color.ui_navigation_text), 24);
            styleActionButton(searchButton, R.drawable.modern_rounded_nav_button_bg,
                    R.drawable.modern_action_search, getResources().getColor(R.color.ui_navigation_text),
                    getResources().getColor(R.color.ui_navigation_text), 24);
            adaptPortraitHeader(title, cancelButton);
            return;
        }

        header.setBackgroundColor(Color.TRANSPARENT);
        title.setBackgroundResource(R.drawable.style_title_show_screen);
        title.setTextColor(getResources().getColor(R.color.titleLabelTextColor));
        // Classic buttons pass 0 as the icon colour, so styleActionButton leaves their icons
        // untinted.
        styleActionButton(cancelButton, R.drawable.classic_bottom_action_button,
                R.drawable.classic_action_cancel_icon,
                getResources().getColor(R.color.colorGlobalTitleText), 0, 30);
        styleActionButton(searchButton, R.drawable.classic_bottom_action_button,
                R.drawable.buscar, getResources().getColor(R.color.colorGlobalTitleText), 0, 30);
        adaptPortraitHeader(title, cancelButton);
    }

    /**
     * Does nothing unless the device is in portrait. In portrait it narrows the cancel button to
     * 88dp with 22dp icons and lets the title wrap to two lines. It also hides the footer's second
     * child and gives the search-again button all remaining width through weight 1 with width 0.
     */
    private void adaptPortraitHeader(TextView title, Button cancelButton) {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation != Configuration.ORIENTATION_PORTRAIT) return;

        LinearLayout.LayoutParams cancelParams =
                (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
        cancelParams.width = dp(88);
        cancelButton.setLayoutParams(cancelParams);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                cancelButton.getResources().getDimension(R.dimen.ui_type_body_14sp));
        cancelButton.setPadding(dp(4), 0, dp(4), 0);
        // Bounds only take effect once the drawables are set on the button again, which is why the
        // array is passed back to setCompoundDrawables below.
        Drawable[] compound = cancelButton.getCompoundDrawables();
        int iconSize = dp(22);
        for (Drawable icon : compound) {
            if (icon != null) {
                icon.setBounds(0, 0, iconSize, iconSize);
            }
        }
        cancelButton.setCompoundDrawables(compound[0], compound[1], compound[2], compound[3]);
        cancelButton.setCompoundDrawablePadding(dp(4));

        title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                title.getResources().getDimension(R.dimen.ui_type_title_20sp));
        title.setMaxLines(2);
        title.setPadding(dp(6), 0, dp(6), 0);

        LinearLayout footer = (LinearLayout) findViewById(R.id.remoteCustomerFooter);
        footer.getChildAt(1).setVisibility(View.GONE);
        Button searchAgain = (Button) findViewById(R.id.remoteCustomerAnotherSearchButton);
        LinearLayout.LayoutParams searchParams =
                (LinearLayout.LayoutParams) searchAgain.getLayoutParams();
        searchParams.width = 0;
        searchParams.weight = 1f;
        searchAgain.setLayoutParams(searchParams);
        searchAgain.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                searchAgain.getResources().getDimension(R.dimen.ui_type_body_16sp));
        searchAgain.setPadding(dp(8), 0, dp(8), 0);
    }

    /**
     * When modern style is on, only the icon is passed to ReviewedActivityAppearance.action, and
     * the background, colours and size arguments are not used. Otherwise the icon is sized to
     * iconSizeDp and placed on the left; at density 2, a value of 30 gives a 60px square.
     */
    private void styleActionButton(Button button, int background, int icon, int textColor,
                                   int iconColor, int iconSizeDp) {
        if (Globals.useModernButtonStyle(this)) {
            ReviewedActivityAppearance.action(button, icon);
            return;
        }
        button.setBackgroundResource(background);
        button.setTextColor(textColor);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setPadding(dp(8), 0, dp(8), 0);
        // Removing the state list animator removes the press elevation animation that the platform
        // button style adds.
        button.setStateListAnimator(null);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        // mutate gives this button its own drawable state, so the colour filter does not tint
        // other users of the same resource.
        Drawable drawable = getResources().getDrawable(icon).mutate();
        int iconPx = dp(iconSizeDp);
        drawable.setBounds(0, 0, iconPx, iconPx);
        if (iconColor != 0) {
            drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button.setCompoundDrawables(drawable, null, null, null);
        button.setCompoundDrawablePadding(dp(10));
    }

    /**
     * Draws edge to edge on a transparent, full-size window. An insets listener then pads the
     * content view by the system bar sizes plus 12dp on the sides and 8dp at the top and bottom.
     * requestApplyInsets triggers the first pass, so the padding is applied right away.
     */
    private void configureWindow(final LinearLayout root) {
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        WindowCompat.setDecorFitsSystemWindows(window, false);

        final View content = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(content, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                // Bar sizes are read while ignoring visibility, so the padding stays the same when
                // fullscreen hides the bars.
                Insets systemBars = insets.getInsetsIgnoringVisibility(
                        WindowInsetsCompat.Type.systemBars());
                view.setPadding(systemBars.left + dp(12), systemBars.top + dp(8),
                        systemBars.right + dp(12), systemBars.bottom + dp(8));
                return insets;
            }
        });
        root.setPadding(dp(10), dp(10), dp(10), dp(10));
        ViewCompat.requestApplyInsets(content);
    }

    /**
     * Converts dp to pixels using display density, rounded. For example, at density 1.5, dp(10)
     * returns 15 and dp(22) returns 33.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Fills the list with three fixed sample customers and hides the spinner and the empty text.
     * It is used only in preview mode.
     */
    private void mountPreviewCustomers() {
        progressBar.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        customers.clear();
        addPreviewCustomer("Juan García", "12345678A", "CLI-00015",  15, "600 123 456", "Madrid");
        addPreviewCustomer("Juan García López", "12345678B", "CLI-00384", 384, "610 987 654", "Alcalá de Henares");
        addPreviewCustomer("Restaurante Juanito, S.L.", "B12345678", "CLI-00821", 821, "912 345 678", "Madrid");
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the sample record with the same keys the server results use, with a customerUuid of
     * "preview-" plus the code. Selection in preview returns before that identifier is read.
     */
    private void addPreviewCustomer(String name, String nif, String cardCode, int code,
                                     String phone, String locality) {
        try {
            JSONObject customer = new JSONObject();
            customer.put("customerUuid",     "preview-" + code);
            customer.put("customerName",     name);
            customer.put("customerNifCif",   nif);
            customer.put("customerCardCode", cardCode);
            customer.put("customerCode",     code);
            customer.put("customerPhone",    phone);
            customer.put("customerLocality", locality);
            customers.add(customer);
        } catch (JSONException e) {
            // Vista previa local: no debe provocar fallos.
        }
    }

    /**
     * Gives this request a fresh process name, shows the spinner and sends a search_customers
     * payload to the URL built from the function number. Any JSONException while building the
     * payload shows the generic error instead.
     */
    private void searchCustomers() {
        activeProcessName = PROCESS_NAME + "_" + System.currentTimeMillis();

        progressBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);

        try {
            JSONObject payload = new JSONObject();
            payload.put("schema", "virtuapos.function.v5");
            payload.put("function_number", functionNumber);
            payload.put("action", "search_customers");
            payload.put("search_by", searchBy);
            payload.put("query", query);

            String url = GlobalProcess.processTpvFunctionUrl(functionNumber);
            GlobalProcess.sendAsyncUrlDataToSystem(this, this, url, payload, activeProcessName,
                    getString(R.string.customer_remote_search_loading), false, false, 0);
        } catch (JSONException e) {
            showError(getString(R.string.customer_remote_search_error));
        }
    }

    /**
     * The callback may arrive off the main thread, so all work moves to the UI thread. Results are
     * ignored once the screen is finishing or when the name is not the latest request's.
     */
    @Override
    public void processFinish(final String processName, final Boolean processOk, final String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || !activeProcessName.equals(processName)) return;

                progressBar.setVisibility(View.GONE);

                // A null processOk counts as failure, just like false.
                if (!Boolean.TRUE.equals(processOk)) {
                    showError(getString(R.string.customer_remote_search_error));
                    return;
                }

                try {
                    JSONObject response = new JSONObject(result);
                    // The response must have ok set to true and a response_type of exactly
                    // "customer_search_results". Otherwise the server's "message" is shown, or the
                    // generic error if there is none.
                    if (!response.optBoolean("ok", false)
                            || !"customer_search_results".equals(response.optString("response_type", ""))) {
                        showError(response.optString("message",
                                getString(R.string.customer_remote_search_error)));
                        return;
                    }

                    JSONArray results = response.optJSONArray("customers");
                    customers.clear();
                    if (results != null) {
                        // At most the first 50 positions are read, and entries that are not
                        // objects are skipped. For example, 60 entries with 2 strings among the
                        // first 50 give 48 rows.
                        for (int i = 0; i < results.length() && i < 50; i++) {
                            JSONObject customer = results.optJSONObject(i);
                            if (customer != null) {
                                customers.add(customer);
                            }
                        }
                    }

                    adapter.notifyDataSetChanged();
                    // The empty-results text is always set here but is only visible when no
                    // customer was kept, so a missing "customers" array looks the same as zero
                    // matches.
                    emptyText.setText(R.string.customer_remote_search_empty);
                    emptyText.setVisibility(customers.isEmpty() ? View.VISIBLE : View.GONE);
                } catch (JSONException e) {
                    showError(getString(R.string.customer_remote_search_error));
                }
            }
        });
    }

    /**
     * Ignores positions outside the list. It requires a non-blank customerUuid, builds a Customer
     * from the row's JSON and replaces the tax regime only when customerTaxRegime is non-blank.
     * flowCompleted is set before Tpv.selectRemoteCustomer and finish, so onDestroy sends no
     * cancel.
     */
    private void selectCustomer(int position) {
        if (position < 0 || position >= customers.size()) return;

        if (testPreview) {
            DialogFunctions.showToast(this, R.string.preview_remote_customer_not_selected);
            return;
        }

        JSONObject customerJson = customers.get(position);
        String customerUuid = customerJson.optString("customerUuid", "").trim();
        if (customerUuid.equals("")) {
            showError(getString(R.string.customer_remote_search_invalid_customer));
            return;
        }

        Customer selectedCustomer = new Customer();
        selectedCustomer.fillCustomerData(customerJson);

        String taxRegime = customerJson.optString("customerTaxRegime", "").trim();
        if (!taxRegime.equals("")) {
            selectedCustomer.setTaxRegime(taxRegime);
        }

        flowCompleted = true;
        Tpv.selectRemoteCustomer(selectedCustomer);
        finish();
    }

    /**
     * Clears the list so earlier results do not stay under an error, then shows the message in
     * place of the rows. The adapter check covers calls made before the adapter exists.
     */
    private void showError(String message) {
        progressBar.setVisibility(View.GONE);
        customers.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        emptyText.setText(message);
        emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * In preview it only closes. Otherwise it sends the cancel to Tpv only if no other exit has
     * already completed the flow, then finishes.
     */
    private void cancelFlow() {
        if (testPreview) {
            flowCompleted = true;
            finish();
            return;
        }
        if (!flowCompleted) {
            flowCompleted = true;
            Tpv.cancelRemoteCustomerSearch();
        }
        finish();
    }

    /**
     * The back button uses the same cancel path as the exit button.
     */
    @Override
    public void onBackPressed() {
        cancelFlow();
    }

    /**
     * Covers screens that end by some other route without completing the flow. isFinishing is
     * false when the activity is recreated, for example on rotation, so recreation does not cancel
     * the search.
     */
    @Override
    protected void onDestroy() {
        SaleAuxScreens.unregister(this);
        if (!testPreview && isFinishing() && !flowCompleted) {
            Tpv.cancelRemoteCustomerSearch();
            flowCompleted = true;
        }
        super.onDestroy();
    }

    /**
     * Returns the trimmed string extra, or "" when the intent or the extra is missing.
     */
    private String safeExtra(String key) {
        String value = getIntent() == null ? "" : getIntent().getStringExtra(key);
        return value == null ? "" : value.trim();
    }

    /**
     * Joins the non-empty fields with " · " in this order: tax ID, card, code, phone, locality.
     * For example, tax ID "123", no card, code 0, phone "600", locality "Madrid" gives "<nif
     * label>: 123 · <phone label>: 600 · Madrid".
     */
    private String rowDetail(JSONObject customer) {
        StringBuilder detail = new StringBuilder();
        appendDetail(detail, getString(R.string.customer_remote_row_nif),
                customer.optString("customerNifCif", ""));
        appendDetail(detail, getString(R.string.customer_remote_row_card),
                customer.optString("customerCardCode", ""));

        // A missing, zero or negative customerCode is left out of the row.
        int code = customer.optInt("customerCode", 0);
        if (code > 0) {
            appendDetail(detail, getString(R.string.customer_remote_row_code),
                    String.valueOf(code));
        }

        appendDetail(detail, getString(R.string.customer_remote_row_phone),
                customer.optString("customerPhone", ""));
        // An empty label makes the locality appear on its own, without a "label: " prefix.
        appendDetail(detail, "", customer.optString("customerLocality", ""));
        return detail.toString();
    }

    /**
     * Skips values that are null or blank. It adds the separator only when text is already
     * present, and adds "label: " only for a non-empty label.
     */
    private void appendDetail(StringBuilder detail, String label, String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.equals("")) return;

        if (detail.length() > 0) {
            detail.append(" · ");
        }
        if (label != null && !label.equals("")) {
            detail.append(label).append(": ");
        }
        detail.append(clean);
    }

    /**
     * Reads the activity's customers list directly, so every change to that list must be followed
     * by notifyDataSetChanged.
     */
    private class CustomerAdapter extends BaseAdapter {

        private final LayoutInflater inflater = LayoutInflater.from(ScreenSelectRemoteCustomer.this);

        @Override
        public int getCount() {
            return customers.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return customers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id comes from "customerId" and is 0 when that key is missing. The click
            // handler uses the position, not this id.
            return getItem(position).optInt("customerId", 0);
        }

        /**
         * Inflates a row only when there is no view to reuse, and keeps the two text views in a
         * holder stored in the tag. The background, name and detail are set on every call, so
         * recycled rows never show stale data.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CustomerViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_remote_customer, parent, false);
                holder = new CustomerViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.remoteCustomerRowName);
                holder.detail = (TextView) convertView.findViewById(R.id.remoteCustomerRowDetail);
                convertView.setTag(holder);
            } else {
                holder = (CustomerViewHolder) convertView.getTag();
            }

            JSONObject customer = getItem(position);
            convertView.findViewById(R.id.remoteCustomerRow).setBackgroundResource(modernButtonStyle
                    ? R.drawable.modern_kitchen_item_bg
                    : R.drawable.config_screen_row_bg);
            holder.name.setText(customer.optString("customerName", ""));
            holder.detail.setText(rowDetail(customer));
            return convertView;
        }
    }

    /**
     * Holds a row's two text views so they are looked up only once, when the row is inflated.
     */
    private static class CustomerViewHolder {
        TextView name;
        TextView detail;
    }
}
