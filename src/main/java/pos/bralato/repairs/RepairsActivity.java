/*
 * Runs a repair-order workflow against a remote service. It lists orders with status, customer and
 * text filters and 25-row paging, shows one order with its garments and work lines, sends commands
 * on that order, and prepares new or edited orders through the current sale in Tpv, whose lines
 * later become order lines. Every server call goes through run(), which uses the busy flag to
 * block re-entry and hands the parsed result to a DataAction that usually replaces `document` and
 * redraws. Each screen starts with shell(), adds its views to `content` and sets backAction.
 * onSaveInstanceState keeps filters, createUuid and the ids of orders awaiting payment review.
 */
package pos.bralato.repairs;

import Pridario.SellItem;

import Utils.HttpUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.app.R;

import controles.ClassicModalTheme;
import controles.ModalButtonAppearance;
import controles.RepairModuleEntry;
import controles.Tpv;

import functions.DialogFunctions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pantallas.ScreenGetText;

import pos.bralato.Globals;

/** VirtuaPOS Composturas client. */
public final class RepairsActivity extends Activity {
    /**
     * Callback for a successful server result. run() calls it only when the call reports no
     * status, and turns any exception thrown inside it into a generic "incomplete response" error
     * instead of a crash.
     */
    private interface DataAction { void accept(JSONObject result); }

    private RepairApi api;
    /**
     * Order currently on screen. It is null on the list and new-order screens, and shell() checks
     * this to pick the default back action.
     */
    private RepairDocument document;
    /**
     * root is the whole window and shell() rebuilds it. content is the scrolling column that
     * button(), text(), field() and detailRow() add to; smallAction() and showNew() point it at
     * another container for a moment and then restore it.
     */
    private LinearLayout root, content;
    private TextView heading, message;
    private ProgressBar loading;
    /**
     * True while a request is in flight. It makes run() drop new calls, makes buttons ignore
     * clicks, and makes the back key and onNewIntent do nothing.
     */
    private boolean busy;
    private Runnable backAction;
    /**
     * createUuid is the ticket id this client sends with create_document. It is restored from
     * saved state or from the draft's ticketguid, and a new one is made after a successful save or
     * when a stale draft is discarded.
     */
    private String filter = "open", searchQuery = "", filterCustomerName = "", createUuid;
    /**
     * page is 1-based with 25 rows per page. filterCustomerId 0 means no customer filter.
     * paymentSubmissionDocument is read only when saving state, where a positive value is stored
     * as needing review.
     */
    private int page = 1, filterCustomerId, paymentSubmissionDocument;
    /**
     * Ids of orders whose last payment result could not be confirmed. While an id is here, the
     * Pago button is disabled and showPayment() opens the history screen instead.
     */
    private final Set<Integer> paymentReviewRequired = new HashSet<Integer>();
    /**
     * Header input fields. editHeader() and showNew() both refill them, and readHeader() reads
     * whichever set is on screen.
     */
    private EditText due, time;
    private TextView description;
    /**
     * Non-null only while the new-order screen is shown, because shell() resets it.
     * onSaveInstanceState uses it as the sign that the reception form must be saved.
     */
    private TextView receptionCustomer;
    /**
     * selectingReceptionClient makes the next customer refresh take Tpv.selectedCustomer even if a
     * client is already set. exitAfterSave comes from the intent and makes a successful create()
     * close the activity.
     */
    private boolean selectingReceptionClient, exitAfterSave;
    private LinearLayout reviewGarments;
    /**
     * Keys of the garment groups drawn last. The Continuar button goes straight to create() when
     * this list is not empty.
     */
    private final List<String> groupIds = new ArrayList<String>();
    /**
     * Order customer as a JSON object with id and name. An id of 0 means none has been chosen yet.
     */
    private JSONObject receptionClient = new JSONObject();

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A fresh id is made first, so a saved create_uuid replaces it when the activity is being
        // restored.
        createUuid = java.util.UUID.randomUUID().toString();
        api = new RepairApi(this);
        if (saved != null) {
            filter = saved.getString("filter", "open");
            filterCustomerId = saved.getInt("filter_customer_id", 0);
            searchQuery = saved.getString("repair_search", "");
            filterCustomerName = saved.getString("filter_customer_name", "");
            createUuid = saved.getString("create_uuid", createUuid);
            ArrayList<Integer> review = saved.getIntegerArrayList("payment_review");
            if (review != null) paymentReviewRequired.addAll(review);
        }
        // A payment result in the intent wins over every other start path, because
        // consumePaymentResult() shows the paid order itself.
        if (consumePaymentResult()) return;
        if (getIntent().getBooleanExtra("new_repair", false)) {
            showNew();
            // The saved reception form is restored only after showNew() has built the fields;
            // otherwise showNew() would overwrite them with the draft values.
            if (saved != null && saved.containsKey("reception_due")) {
                due.setText(saved.getString("reception_due", ""));
                time.setText(saved.getString("reception_time", ""));
                description.setText(saved.getString("reception_description", ""));
                // If the saved client JSON cannot be parsed, the client loaded by showNew() from
                // the draft is kept.
                try { receptionClient = new JSONObject(saved.getString("reception_client", receptionClient.toString())); } catch (JSONException ignored) {}
                selectingReceptionClient = saved.getBoolean("selecting_reception_client", false);
                refreshReceptionCustomer();
            }
            // May call create() at once when the intent asked to save and exit.
            consumeSaveAndExit();
        } else loadList();
    }

    @Override protected void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        saved.putString("filter", filter);
        saved.putString("create_uuid", createUuid);
        saved.putString("repair_search", searchQuery);
        saved.putInt("filter_customer_id", filterCustomerId);
        saved.putString("filter_customer_name", filterCustomerName);
        // Works on a copy, so a payment still in flight is saved as needing review without
        // changing the live set. After recreation that payment is treated as uncertain.
        Set<Integer> review = new HashSet<Integer>(paymentReviewRequired);
        if (paymentSubmissionDocument > 0) review.add(paymentSubmissionDocument);
        saved.putIntegerArrayList("payment_review", new ArrayList<Integer>(review));
        // Only the new-order screen saves form fields. receptionCustomer is null on every other
        // screen.
        if (receptionCustomer != null) {
            saved.putString("reception_due", due.getText().toString());
            saved.putString("reception_time", time.getText().toString());
            saved.putString("reception_description", description.getText().toString());
            saved.putString("reception_client", receptionClient.toString());
            saved.putBoolean("selecting_reception_client", selectingReceptionClient);
        }
    }

    /**
     * Turns dp into whole pixels with rounding. For example, 6 dp at density 2.0 gives 12 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Builds a new window from heading, scrolling white content, message line and spinner, and
     * clears receptionCustomer. The default back action closes the activity when no order is
     * loaded and returns to the list otherwise; most callers overwrite it afterwards.
     */
    private void shell(String title) {
        receptionCustomer = null;
        backAction = document == null ? new Runnable() { public void run() { finish(); } }
                : new Runnable() { public void run() { loadList(); } };
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(getResources().getColor(R.color.sellScreenBackgroundColor));
        root.setPadding(dp(6), dp(6), dp(6), dp(6));
        heading = label(title, 21); heading.setTextColor(Color.WHITE);
        ClassicModalTheme.title(heading);
        heading.setPadding(dp(16), dp(14), dp(16), dp(14));
        root.addView(heading);
        ScrollView scroll = new ScrollView(this); content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(14), dp(10), dp(14), dp(16));
        content.setBackgroundColor(Color.WHITE); scroll.addView(content);
        // Zero height with weight 1 lets the scroll area take all space between the heading and
        // the message line.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        message = label("", 15); message.setPadding(dp(12), dp(6), dp(12), dp(6));
        message.setBackgroundColor(Color.WHITE); root.addView(message);
        loading = new ProgressBar(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(32), dp(32));
        // Placed at the message line's index, so the spinner sits just above the message.
        lp.gravity = Gravity.CENTER_HORIZONTAL; root.addView(loading, root.indexOfChild(message), lp);
        // The spinner follows busy, so a screen rebuilt during a request still shows it.
        loading.setVisibility(busy ? View.VISIBLE : View.GONE);
        setContentView(root);
    }

    private TextView label(String text, int sp) {
        TextView v = new TextView(this); v.setText(text); v.setTextSize(sp); v.setTextColor(Color.rgb(35, 35, 35));
        return v;
    }

    private void text(String value) {
        TextView v = label(value, 16); v.setPadding(0, dp(8), 0, dp(8)); content.addView(v);
    }

    private Button button(String text, boolean enabled, final Runnable action) {
        final Button b = new Button(this); b.setText(text); b.setAllCaps(false);
        b.setTextColor(getResources().getColor(R.color.dialogQuestionPrimaryColor));
        ClassicModalTheme.button(b);
        int color = R.drawable.modern_fn_ticket;
        if (text.contains("cliente")) color = R.drawable.modern_fn_cliente;
        else if (text.startsWith("Cancelar") || text.equals("Salir") || text.equals("Volver")) color = R.drawable.classic_action_cancel_icon;
        else if (text.startsWith("Continuar") || text.startsWith("Guardar")) color = R.drawable.classic_action_confirm_icon;
        else if (text.startsWith("Nueva") || text.startsWith("Añadir")) color = R.drawable.modern_fn_anadir;
        // Text with a line break keeps the plain themed look, without the icon.
        if (!text.contains("\n")) ModalButtonAppearance.apply(b, color);
        // enabled=false only dims the button to 45% and disables it. The button is also disabled
        // if a request is already running when it is built.
        b.setMinHeight(dp(48)); b.setAlpha(enabled ? 1f : .45f); b.setEnabled(enabled && !busy);
        // busy is checked again on click, because the button may have been built before a request
        // started.
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (!busy) action.run(); } });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(0, dp(3), 0, dp(3));
        // The button is always added to the current content. Callers that want it elsewhere remove
        // it and add it to another row, as loadList(), editHeader() and showNew() do.
        content.addView(b, lp); return b;
    }

    /**
     * Adds a caption line and then a single-line input to content, and returns the input so
     * callers can read it later.
     */
    private EditText field(String caption, String value) {
        text(caption); EditText e = new EditText(this); e.setSingleLine(true); e.setText(value); content.addView(e); return e;
    }

    /**
     * Shows the message line in dark red. The same view also carries neutral progress text, which
     * run() sets and clears.
     */
    private void error(String value) { message.setVisibility(View.VISIBLE); message.setText(value); message.setTextColor(Color.rgb(150, 40, 20)); }

    /**
     * Single gate for server calls. A call made while busy is dropped silently. A non-null status
     * means failure; if actionSubmitted is also true, a warning is added not to repeat the action
     * without checking the order, its documents and any payment terminal. On success the message
     * is cleared before the callback runs.
     */
    private void run(String command, JSONObject payload, final DataAction success) {
        if (busy) return;
        busy = true; loading.setVisibility(View.VISIBLE); message.setText("Conectando con VirtuaPOS…");
        api.call(command, payload, (result, status, actionSubmitted) -> {
            busy = false; loading.setVisibility(View.GONE);
            if (status != null) error(status + (actionSubmitted
                    ? "\nNo repitas la operación sin comprobar el encargo y sus documentos. Si hubo dinero, revisa también el terminal." : ""));
            else {
                message.setText("");
                try { success.accept(result); } catch (Exception ignored) { error("Respuesta de Composturas incompleta. Recarga el encargo."); }
            }
        });
    }

    /**
     * Clears the loaded order and rebuilds the list. It adds a search row at root index 1, just
     * under the heading, and a filter bar under the scroll area, then requests the current page.
     */
    private void loadList() {
        document = null; shell("VirtuaPOS · Composturas");
        content.setPadding(dp(4), 0, dp(4), dp(8));
        ((ScrollView) content.getParent()).setFillViewport(true);
        final String[] labels = new String[] {"Abiertas", "Cerradas", "Canceladas", "Todas"};
        final String[] values = new String[] {"open", "closed", "canceled", "all"};
        // Back on the list uses exitList(), which may also close the sale screen, rather than the
        // plain finish() set by shell().
        backAction = new Runnable() { public void run() { exitList(); } };
        LinearLayout searchRow = new LinearLayout(this); searchRow.setGravity(Gravity.CENTER_VERTICAL);
        final EditText search = new EditText(this); search.setSingleLine(true);
        search.setHint("Número de compostura o cliente"); search.setText(searchQuery);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchRow.addView(search, new LinearLayout.LayoutParams(0, -2, 1));
        final Button search_button = button("Buscar", true, new Runnable() { public void run() {
            searchQuery = search.getText().toString().trim(); page = 1; loadList();
        } });
        final Button clear_button = button("Limpiar", true, new Runnable() { public void run() {
            searchQuery = ""; page = 1; loadList();
        } });
        // button() added both buttons to content; they are moved into the search row here.
        content.removeView(search_button); content.removeView(clear_button);
        searchRow.addView(search_button, new LinearLayout.LayoutParams(-2, -2));
        searchRow.addView(clear_button, new LinearLayout.LayoutParams(-2, -2));
        root.addView(searchRow, 1);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // The keyboard's search key does the same as tapping Buscar, including resetting
                // to page 1.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) { search_button.performClick(); return true; }
                return false;
            }
        });
        LinearLayout filters = new LinearLayout(this);
        Button new_button = button("Nueva compostura", true, new Runnable() { public void run() { showNew(); } });
        // indexOf returns -1 for an unknown filter, and Math.max turns that into 0, so the label
        // falls back to "Abiertas". For example, filter "closed" gives index 1, "Estado:
        // Cerradas".
        Button status_button = button("Estado: " + labels[Math.max(0, Arrays.asList(values).indexOf(filter))], true,
                new Runnable() { public void run() {
            final String[] dialog_values = labels.clone();
            // The check mark is put on a copy, so the labels array stays clean for later calls.
            for (int i = 0; i < values.length; ++i) if (values[i].equals(filter)) dialog_values[i] = "✓ " + dialog_values[i];
            RepairDialogs.options(RepairsActivity.this, "Mostrar composturas", dialog_values, index -> {
                // Choosing the option already active does not reload.
                if (!filter.equals(values[index])) { filter = values[index]; page = 1; loadList(); }
            });
        } });
        Button customer_button = button(filterCustomerId > 0 ? "Cliente: " + filterCustomerName : "Cliente: Todos", true,
                new Runnable() { public void run() { chooseCustomerFilter(); } });
        Button exit = button("Salir", true, new Runnable() { public void run() {
            exitList();
        } });
        // The four buttons are moved from content into one row of equal weight, with a 6 dp gap
        // after each except the last.
        for (Button b : new Button[] {new_button, status_button, customer_button, exit}) {
            content.removeView(b);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            lp.setMargins(0, dp(4), b == exit ? 0 : dp(6), 0); filters.addView(b, lp);
        }
        root.addView(filters);
        final boolean table = wideRepairList();
        // Wide screens get a header row matching the five columns of each item.
        if (table) repairListColumns(new String[] {"Compostura", "Cliente", "Fecha prevista", "Total", "Estado"}, true, 0);
        try {
            // Sends the status filter, the page and 25 rows per page. customer_id and the search
            // text are added only when set.
            JSONObject query = RepairApi.payload().put("status_open", filter)
                    .put("page", page).put("per_page", 25);
            if (filterCustomerId > 0) query.put("customer_id", filterCustomerId);
            if (!searchQuery.isEmpty()) query.put("filter", searchQuery);
            run("get_documents", query, new DataAction() { public void accept(JSONObject r) {
                JSONArray docs = r.optJSONArray("documents");
                // A response without a documents array is treated as an error and no rows are
                // drawn.
                if (docs == null) { error("El servidor no devuelve el listado de Composturas."); return; }
                if (docs.length() == 0) text("No hay composturas en este filtro.");
                for (int i = 0; i < docs.length(); ++i) {
                    JSONObject item = docs.optJSONObject(i);
                    if (item != null) repairListItem(item, i);
                }
                // Next page is offered while page*25 is below total. With total 60, pages 1 and 2
                // show it (25 and 50 are below 60) and page 3 does not (75). A missing total
                // counts as 0, so no next button is shown.
                JSONObject p = RepairDocument.object(r, "pagination");
                if (page > 1) button("Página anterior", true, new Runnable() { public void run() { --page; loadList(); } });
                if (page * 25 < p.optInt("total")) button("Página siguiente", true, new Runnable() { public void run() { ++page; loadList(); } });
            }});
        } catch (JSONException e) { error("No se pudo preparar la consulta."); }
    }

    /**
     * Request codes for startActivityForResult; onActivityResult tells the returned screens apart
     * by them.
     */
    private static final int TEXT_DESCRIPTION = 7101, TEXT_LOCATION = 7102, TEXT_LINE_NOTE = 7103, CUSTOMER_FILTER = 7104;

    /**
     * Choice 0 clears the global customer list and flags it for loading before opening the picker
     * in result mode, and the pick is applied in onActivityResult. Choice 1 clears the filter and
     * reloads. Choice 2 changes nothing.
     */
    private void chooseCustomerFilter() {
        RepairDialogs.options(this, "Filtrar por cliente",
                new String[] {"Buscar cliente", "Todos los clientes", "Mantener filtro actual"}, choice -> {
            if (choice == 0) {
                Globals.customerLists.clear(); Globals.screeCustomerIsLoad = true;
                startActivityForResult(new Intent(RepairsActivity.this,
                        pantallas.screenSelectCustomer.class).putExtra("returnCustomerResult", true), CUSTOMER_FILTER);
            } else if (choice == 1) { filterCustomerId = 0; filterCustomerName = ""; page = 1; loadList(); }
        });
    }

    /**
     * Ignored while a request runs. After finishing, if the sale screen is open with a current
     * sale, Tpv.Pulsado_Escape is called as well.
     */
    private void exitList() {
        if (busy) return;
        finish();
        if (Tpv.activity != null && Tpv.currentSell != null) Tpv.Pulsado_Escape();
    }

    private boolean wideRepairList() {
        // At 700 dp wide or more the list is a table, below that it is stacked cards.
        // repairListItem checks this again for each row.
        return getResources().getConfiguration().screenWidthDp >= 700;
    }

    /**
     * Builds one row of up to five weighted cells; values must hold no more than the five weights.
     * Columns 0 and 3 are bold and the total column 3 is right-aligned. Even positions get a white
     * background and odd ones light grey; the heading uses its own colour.
     */
    private LinearLayout repairListColumns(String[] values, boolean heading, int position) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(heading ? 8 : 14), dp(10), dp(heading ? 8 : 14));
        row.setBackgroundColor(heading ? Color.rgb(225, 231, 239)
                : (position % 2 == 0 ? Color.WHITE : Color.rgb(245, 247, 250)));
        float[] weights = {2.6f, 2.5f, 1.7f, 1.2f, 2f};
        for (int i = 0; i < values.length; ++i) {
            TextView cell = label(values[i], heading ? 14 : 16); cell.setPadding(dp(6), 0, dp(8), 0);
            if (heading || i == 0 || i == 3) cell.setTypeface(null, Typeface.BOLD);
            if (i == 3) cell.setGravity(Gravity.RIGHT);
            row.addView(cell, new LinearLayout.LayoutParams(0, -2, weights[i]));
        }
        content.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    /**
     * Colours a status cell green for done, red for pending and yellow for in-progress or partly
     * done. Any other value returns early and leaves the default look.
     */
    private void colorRepairListStatus(TextView cell, String preparation) {
        int background;
        int foreground;
        if ("done".equals(preparation)) {
            background = Color.rgb(210, 240, 210);
            foreground = Color.rgb(30, 90, 35);
        } else if ("pending".equals(preparation)) {
            background = Color.rgb(255, 220, 220);
            foreground = Color.rgb(145, 25, 25);
        } else if ("in_progress".equals(preparation) || "partially_done".equals(preparation)) {
            background = Color.rgb(255, 240, 170);
            foreground = Color.rgb(95, 70, 0);
        } else {
            return;
        }
        cell.setBackgroundColor(background);
        cell.setTextColor(foreground);
        cell.setPadding(dp(8), dp(8), dp(8), dp(8));
        cell.setTypeface(null, Typeface.BOLD);
    }

    private void repairListItem(JSONObject item, int position) {
        final int id = item.optInt("document_id");
        JSONObject header = RepairDocument.object(item, "header");
        // Uses the reference when present, otherwise "Compostura" plus the id.
        String number = item.optString("reference", "Compostura " + id);
        JSONObject client = RepairDocument.object(header, "customer");
        String name = client.optString("name", "").trim();
        if (name.isEmpty()) name = "Sin cliente";
        String due_date = header.optString("repair_due_on", "");
        // An ISO date yyyy-mm-dd is rearranged by substring into dd/mm/yyyy. An empty value or the
        // literal text "null" becomes "Sin fecha"; anything else is shown as it came.
        if (due_date.matches("\\d{4}-\\d{2}-\\d{2}"))
            due_date = due_date.substring(8) + "/" + due_date.substring(5, 7) + "/"
                    + due_date.substring(0, 4);
        else if (due_date.isEmpty() || due_date.equals("null")) due_date = "Sin fecha";
        String total;
        try {
            // Formats with Spanish grouping and two decimals, so an active_total of "12.5" becomes
            // "12,50 €". A missing key or a value BigDecimal cannot parse falls back to a dash.
            total = String.format(new Locale("es", "ES"), "%.2f €",
                    new BigDecimal(RepairDocument.object(item, "totals").getString("active_total")));
        } catch (Exception ignored) {
            total = "—";
        }
        // The order counts as canceled only when repair_canceled_at is present, not JSON null, and
        // not empty.
        boolean canceled = !item.isNull("repair_canceled_at")
                && !item.optString("repair_canceled_at").isEmpty();
        String status = canceled ? "Cancelada" : (item.optBoolean("status_open") ? "Abierta" : "Cerrada");
        // A preparation suffix is added only to open, non-canceled orders. An unknown value adds
        // nothing.
        if (!canceled && item.optBoolean("status_open")) {
            String preparation = item.optString("preparation");
            if ("pending".equals(preparation)) status += " · Pendiente";
            else if ("in_progress".equals(preparation)) status += " · En preparación";
            else if ("partially_done".equals(preparation)) status += " · Parcialmente lista";
            else if ("done".equals(preparation)) status += " · Lista";
            else if ("empty".equals(preparation)) status += " · Sin trabajos";
        }
        LinearLayout block;
        if (wideRepairList()) {
            block = repairListColumns(new String[]{number, name, due_date, total, status},
                    false, position);
        } else {
            block = new LinearLayout(this); block.setOrientation(LinearLayout.VERTICAL);
            block.setPadding(dp(12), dp(12), dp(12), dp(12));
            block.setBackgroundColor(position % 2 == 0 ? Color.WHITE : Color.rgb(245, 247, 250));
            TextView number_text = label(number, 17); number_text.setTypeface(null, Typeface.BOLD);
            block.addView(number_text);
            block.addView(label("Cliente: " + name, 15));
            block.addView(label("Prevista: " + due_date + "    Total: " + total, 15));
            block.addView(label(status, 15));
            content.addView(block, new LinearLayout.LayoutParams(-1, -2));
        }
        // The status cell is the fifth column in the table and the fourth line in the narrow card
        if (!canceled) colorRepairListStatus((TextView) block.getChildAt(wideRepairList() ? 4 : 3),
                item.optString("preparation"));
        // Adds the theme's touch ripple as foreground when the theme resolves it to a real
        // resource.
        TypedValue ripple = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)
                && ripple.resourceId != 0) block.setForeground(getDrawable(ripple.resourceId));
        // Every row can take focus, but only rows with a positive id respond to clicks.
        block.setFocusable(true); block.setClickable(id > 0);
        // Spoken summary for accessibility services, built from the same values as the visible
        // cells.
        block.setContentDescription(number + ", cliente: " + name + ", fecha prevista: "
                + due_date + ", total: " + total + ", " + status);
        block.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { if (!busy && id > 0) load(id); }
        });
        View separator = new View(this); separator.setBackgroundColor(Color.rgb(221, 226, 232));
        content.addView(separator, new LinearLayout.LayoutParams(-1, dp(1)));
    }

    /**
     * Fetches one order by id and shows it through acceptDocument().
     */
    private void load(int id) {
        try { run("get_document", RepairApi.payload().put("document_id", id), new DataAction() {
            public void accept(JSONObject r) { acceptDocument(r); }
        }); } catch (JSONException e) { error("Identificador no válido."); }
    }

    /**
     * If RepairDocument rejects the response, its exception message is shown and the previous
     * document and screen stay as they were.
     */
    private void acceptDocument(JSONObject r) {
        try {
            document = new RepairDocument(r);
            showDocument();
        } catch (JSONException e) { error(e.getMessage()); }
    }

    /**
     * Points content at the given row so that button() adds there, then restores it. The result is
     * resized to a 46 dp high, wrap-width button with 4 dp left margin.
     */
    private Button smallAction(LinearLayout row, String text, boolean enabled, Runnable action) {
        LinearLayout old = content; content = row;
        Button b = button(text, enabled, action); content = old;
        b.setTextSize(14); b.setMinHeight(dp(44));
        b.setMinimumHeight(dp(44));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(46));
        lp.setMargins(dp(4), dp(3), 0, dp(3)); b.setLayoutParams(lp); b.setPadding(dp(12), 0, dp(12), 0);
        return b;
    }

    /**
     * Bold title with optional smaller details. The row is returned so callers can add small
     * action buttons to its right.
     */
    private LinearLayout detailRow(String title, String details) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout texts = new LinearLayout(this); texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(8), dp(8), dp(8), dp(8));
        TextView t = label(title, 17); t.setTypeface(null, Typeface.BOLD); texts.addView(t);
        if (!details.isEmpty()) { TextView d = label(details, 15); d.setPadding(0, dp(4), 0, 0); texts.addView(d); }
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(row, new LinearLayout.LayoutParams(-1, -2)); return row;
    }

    /**
     * Fetches the order again instead of using the cached copy, and needs a customer details
     * object with a positive customerId. Only then does it replace and redraw the document and
     * open the read-only customer screen with the details JSON and the notes-edit flag.
     */
    private void showRepairCustomer() {
        if (document == null) return;
        try {
            run("get_document", RepairApi.payload().put("document_id", document.id),
                    new DataAction() { public void accept(JSONObject response) {
                try {
                    RepairDocument fresh = new RepairDocument(response);
                    JSONObject live = RepairDocument.object(fresh.header, "customer").optJSONObject("details");
                    if (live == null || live.optInt("customerId", 0) <= 0) {
                        error("No se han podido obtener los datos del cliente.");
                        return;
                    }
                    document = fresh; showDocument();
                    startActivity(new Intent(RepairsActivity.this,
                            pantallas.ScreenShowCurrentCustomerActivity.class)
                            .putExtra("customer_details_read_only", live.toString())
                            .putExtra("customer_notes_edit_supported",
                                    RepairDocument.object(fresh.header, "customer")
                                            .optBoolean("can_edit_notes", false)));
                } catch (JSONException ignored) { error("No se han podido obtener los datos del cliente."); }
            }});
        } catch (JSONException ignored) { error("No se pudo preparar la consulta del cliente."); }
    }

    private void showDocument() {
        // On this screen the back key closes the activity, while the on-screen "‹ Volver al
        // listado" button returns to the list.
        shell(document.reference()); backAction = new Runnable() { public void run() { finish(); } };
        // The heading is moved from root into a top bar between the list button and an icon-only
        // refresh button, and the bar is placed at index 0.
        root.removeView(heading);
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        smallAction(top, "‹ Volver al listado", true, new Runnable() { public void run() { loadList(); }});
        top.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        final Button refresh_button = smallAction(top, "", true, new Runnable() {
            public void run() { load(document.id); }
        });
        ModalButtonAppearance.applyIconOnly(refresh_button, android.R.drawable.ic_popup_sync, "Actualizar compostura");
        refresh_button.setLayoutParams(new LinearLayout.LayoutParams(dp(54), dp(48)));
        root.addView(top, 0);

        LinearLayout header_row = detailRow(document.customer(), (document.open() ? "Abierta" : "Cerrada")
                + " · Prevista: " + document.header.optString("repair_due_on", "") + optionalTime(document.header));
        ModalButtonAppearance.apply(smallAction(header_row, "Ver cliente", true,
                new Runnable() { public void run() { showRepairCustomer(); } }),
                R.drawable.modern_fn_cliente);
        smallAction(header_row, "Editar datos", document.allowed("can_edit"),
                new Runnable() { public void run() { editHeader(); } });
        if (!document.header.optString("description", "").isEmpty()) text(document.header.optString("description"));

        LinearLayout totals = detailRow("Total " + money("active_total"),
                "Pagado: " + money("paid_net") + "     Pendiente: " + money("pending_collection")
                + "     A devolver: " + money("refund_due"));
        totals.setBackgroundColor(Color.rgb(238, 242, 248));

        // For each garment: a header row with location and reprint actions, one row per work line
        // with status and cancel actions, then a right-aligned delivery row.
        for (Map.Entry<String, List<JSONObject>> entry : document.garments().entrySet()) {
            final String garment_uuid = entry.getKey(); final List<JSONObject> lines = entry.getValue();
            // The garment's number, location and delivered flag come from its first line, so each
            // garment's line list must hold at least one line. The number falls back from
            // garment_number to repair_garment_number.
            JSONObject first = lines.get(0); boolean delivered = RepairDocument.delivered(first);
            LinearLayout garment = detailRow("Prenda " + first.optInt("garment_number",
                    first.optInt("repair_garment_number")) + (delivered ? " · ENTREGADA" : ""),
                    "Ubicación: " + (first.isNull("repair_location") || first.optString("repair_location").isEmpty()
                    ? "Sin indicar" : first.optString("repair_location")));
            garment.setPadding(0, dp(12), 0, 0);
            smallAction(garment, "Ubicación", document.allowed("can_edit") && !delivered,
                    new Runnable() { public void run() { editLocation(lines); } });
            smallAction(garment, "Reimprimir", document.capabilities.optBoolean("can_reprint_garment"),
                    new Runnable() { public void run() { reprint("garment", garment_uuid); } });
            for (final JSONObject line : lines) {
                String status = RepairDocument.status(line);
                LinearLayout work = detailRow(line.optString("name"), line.optString("quantity", "1")
                        + " × " + line.optString("unit_price", "") + " € · " + statusLabel(status));
                // A line can be worked on only if the order allows editing, the line is not
                // delivered and it is not canceled.
                final boolean can_work = document.allowed("can_edit") && !RepairDocument.delivered(line)
                        && !"canceled".equals(status);
                smallAction(work, "Estado", can_work, new Runnable() { public void run() { chooseStatus(line); } });
                smallAction(work, "Cancelar", can_work && document.allowed("can_cancel"),
                        new Runnable() { public void run() {
                    confirm("Cancelar " + line.optString("name") + ". Se conserva el historial; cualquier exceso cobrado queda pendiente de devolución.",
                            new Runnable() { public void run() { command("repair_cancel_work",
                                    "line_uuid", RepairDocument.lineUuid(line)); }});
                }});
                View separator = new View(this); separator.setBackgroundColor(Color.rgb(223, 227, 234));
                content.addView(separator, new LinearLayout.LayoutParams(-1, dp(1)));
            }
            // A garment is ready for delivery only when every one of its lines is done or
            // canceled.
            boolean ready = true;
            for (JSONObject line : lines) {
                String status = RepairDocument.status(line);
                if (!Arrays.asList("done", "canceled").contains(status)) ready = false;
            }
            LinearLayout delivery_row = new LinearLayout(this); delivery_row.setGravity(Gravity.RIGHT);
            content.addView(delivery_row);
            if (delivered) smallAction(delivery_row, "Reabrir prenda", document.allowed("can_reopen_garment"),
                    new Runnable() { public void run() { confirm("Volver a dejar la prenda pendiente de entrega. No modifica cobros.",
                            new Runnable() { public void run() { command("repair_reopen_garment", "garment_uuid", garment_uuid); }}); }});
            else smallAction(delivery_row, "Entregar / devolver", ready && document.balanced()
                    && document.allowed("can_deliver"), new Runnable() { public void run() {
                confirm("Confirmar entrega física de esta prenda.",
                        new Runnable() { public void run() { command("repair_deliver_garment", "garment_uuid", garment_uuid); }});
            }});
        }
        if (!document.capabilities.optBoolean("can_reprint")) text("Impresión de Composturas pendiente de integración.");

        // The action bar is added to root, outside the scroll area, so it stays visible.
        LinearLayout actions = new LinearLayout(this);
        root.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        smallAction(actions, "Resguardo", document.capabilities.optBoolean("can_reprint_receipt"), new Runnable() { public void run() { reprint("receipt", null); }});
        smallAction(actions, "Cobros y facturas", true, new Runnable() { public void run() { history(); }});
        smallAction(actions, "Pago", document.allowed("can_record_payment")
                && !paymentReviewRequired.contains(document.id), new Runnable() { public void run() { showPayment(); }});
        smallAction(actions, "Cancelar compostura", document.allowed("can_edit")
                && document.allowed("can_cancel"), new Runnable() { public void run() {
            confirm("Cancelar los trabajos activos. No equivale a devolver dinero ni las prendas.",
                    new Runnable() { public void run() { command("repair_cancel", null, null); }});
        }});
        smallAction(actions, "Cerrar", document.open(), new Runnable() { public void run() { closeRepair(); }});
        smallAction(actions, "Editar", document.allowed("can_edit"), new Runnable() { public void run() { editInSale(); }});
        smallAction(actions, "Salir", true, new Runnable() { public void run() { finish(); }});
        // Gives every action the same width and a height of 56 dp, with smaller text so eight
        // labels fit in one row.
        for (int i = 0; i < actions.getChildCount(); ++i) {
            View child = actions.getChildAt(i);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(56), 1);
            lp.setMargins(dp(2), dp(3), dp(2), dp(3)); child.setLayoutParams(lp);
            if (child instanceof Button) {
                ((Button) child).setTextSize(13); child.setPadding(dp(4), 0, dp(4), 0);
            }
        }
    }

    private String optionalTime(JSONObject header) {
        String value = header.optString("repair_due_time", "");
        // An empty value or the literal "null" gives nothing; "10:30" gives " · 10:30
        // orientativa".
        return value.isEmpty() || value.equals("null") ? "" : " · " + value + " orientativa";
    }

    private String money(String key) {
        // toPlainString avoids exponent notation. A missing amount is shown as a dash.
        BigDecimal value = document.amount(key);
        return value == null ? "—" : value.toPlainString() + " €";
    }

    private static String statusLabel(String status) {
        if ("done".equals(status)) return "Terminado"; if ("in_progress".equals(status)) return "En preparación";
        if ("pending".equals(status)) return "Pendiente"; if ("canceled".equals(status)) return "CANCELADO";
        // Any status not listed is shown as its raw value.
        return status;
    }

    private void confirm(String message, final Runnable action) {
        // The action runs only when the user taps Confirmar; Volver runs nothing.
        DialogFunctions.askQuestionWithCallback(this, "Composturas", message, "Confirmar", "Volver", action, null);
    }

    /**
     * Base for every command on the loaded order: its id plus the revision the screen was built
     * from.
     */
    private JSONObject commandPayload() throws JSONException {
        return RepairApi.payload().put("document_id", document.id)
                .put("expected_revision", document.revision);
    }

    /**
     * Sends an order command marked as confirmed, adding one optional field. repair_close
     * responses go through acceptClosedDocument(), which checks that the order really closed; all
     * other commands just redraw.
     */
    private void command(String action, String field, Object value) {
        try {
            JSONObject p = commandPayload().put("confirmed", true);
            if (field != null) p.put(field, value);
            run(action, p, "repair_close".equals(action) ? new DataAction() {
                public void accept(JSONObject r) { acceptClosedDocument(r); }
            } : new DataAction() { public void accept(JSONObject r) { acceptDocument(r); } });
        } catch (JSONException e) { error("No se pudo preparar la operación."); }
    }

    /**
     * Redraws first, so the screen matches the server. If the returned order is still open, an
     * error asks to refresh before retrying. A response that cannot be parsed gives a similar
     * message.
     */
    private void acceptClosedDocument(JSONObject result) {
        try {
            document = new RepairDocument(result);
            showDocument();
            if (!document.open()) {
                DialogFunctions.InfoDialog(this, "Composturas", "Compostura cerrada correctamente.");
                return;
            }
            error("No se ha confirmado el cierre. Actualiza la compostura antes de repetir.");
        } catch (JSONException ignored) {
            error("No se ha podido comprobar el cierre. Actualiza la compostura antes de repetir.");
        }
    }

    /**
     * Checks in this order: balance, a direct close, then the combined finish, deliver and close
     * flows. An unbalanced account always stops first.
     */
    private void closeRepair() {
        if (!document.balanced()) {
            error("Antes de cerrar, liquida el saldo pendiente de cobro o devolución en Cobros y facturas.");
            return;
        }
        if (document.allowed("can_close")) {
            confirm("Cerrar definitivamente. No podrá reabrirse y no se generará otra factura.",
                    new Runnable() { public void run() { command("repair_close", null, null); }});
            return;
        }
        final boolean finish_and_close = document.allowed("can_finish_deliver_and_close");
        final boolean deliver_and_close = document.allowed("can_deliver_and_close");
        if (!finish_and_close && !deliver_and_close) {
            error("No se puede cerrar esta compostura con su estado o permisos actuales. Actualiza el encargo y revisa sus prendas.");
            return;
        }
        // Counts only undelivered lines. A garment is pending if any of its lines is undelivered,
        // and a work is pending if it is undelivered and not done or canceled. Example: garment A
        // with one done and one pending line, and garment B fully delivered, gives 1 work and 1
        // garment.
        Set<String> pending_garments = new HashSet<String>();
        int pending_works = 0;
        for (Map.Entry<String, List<JSONObject>> entry : document.garments().entrySet())
            for (JSONObject line : entry.getValue()) if (!RepairDocument.delivered(line)) {
                pending_garments.add(entry.getKey());
                String status = RepairDocument.status(line);
                if (!Arrays.asList("done", "canceled").contains(status)) ++pending_works;
            }
        DialogFunctions.askQuestionWithCallback(this, "Cerrar compostura", "Quedan "
                + pending_works + " trabajos sin terminar y " + pending_garments.size()
                + " prendas sin entregar. ¿Quieres marcar todos los trabajos activos como terminados, entregar las prendas pendientes y cerrar la compostura? Confirma que entregas las prendas al cliente. El cierre es definitivo.",
                "Terminar, entregar y cerrar", "Volver", new Runnable() { public void run() {
            try {
                JSONObject payload = commandPayload().put("confirmed", true);
                // When allowed, the finish flow is used: all works are set to done and the order
                // is delivered and closed through repair_set_work_status. Otherwise repair_close
                // runs with deliver_remaining.
                if (finish_and_close) payload.put("all_works", true)
                        .put("status", "done").put("deliver_and_close", true);
                else payload.put("deliver_remaining", true);
                // Named through RepairsActivity.this because inside the Runnable a bare run()
                // would call the Runnable's own run().
                RepairsActivity.this.run(finish_and_close ? "repair_set_work_status" : "repair_close", payload,
                        new DataAction() { public void accept(JSONObject r) { acceptClosedDocument(r); }});
            } catch (JSONException ignored) { error("No se pudo preparar el cierre."); }
        }}, null);
    }

    private void chooseStatus(final JSONObject line) {
        // values[0] is the current status, so position 0 means keep it. Choosing the option equal
        // to the current status also sends nothing.
        final String[] values = {RepairDocument.status(line), "pending", "in_progress", "done"};
        final String current = values[0];
        String[] labels = {"Mantener estado actual", "Pendiente", "En preparación", "Terminado"};
        for (int i = 1; i < labels.length; ++i) if (values[i].equals(current)) labels[i] = "✓ " + labels[i] + " · actual";
        RepairDialogs.options(this, line.optString("name"), labels, position -> {
            if (position == 0 || values[position].equals(current)) return;
            try { run("repair_set_work_status", commandPayload().put("line_uuid", RepairDocument.lineUuid(line)).put("status", values[position]).put("confirmed", true),
                    new DataAction() { public void accept(JSONObject r) { acceptDocument(r); }}); }
            catch (JSONException ignored) { error("Estado no válido."); }
        });
    }

    /**
     * The dialog starts at "1". The input must parse to 1 to 100 copies, so "0", "101" or "abc"
     * show the range error. A garment reprint adds its garment_uuid, while receipt reprints pass
     * null.
     */
    private void reprint(final String target, final String garment_uuid) {
        EditText field = (EditText) DialogFunctions.showItemTextQuestionDialog(this, "Copias · REIMPRESO", "1",
                value -> {
            try {
                int copies = Integer.parseInt(value.trim());
                if (copies < 1 || copies > 100) throw new IllegalArgumentException();
                JSONObject p = commandPayload().put("target", target).put("copies", copies);
                if (garment_uuid != null) p.put("garment_uuid", garment_uuid);
                run("repair_reprint", p, new DataAction() { public void accept(JSONObject r) {
                    // Set after acceptDocument() has redrawn, so it replaces the cleared message
                    // line.
                    acceptDocument(r); message.setText("Reimpresión solicitada. Comprueba la salida antes de repetir.");
                }});
            } catch (Exception ignored) { error("Introduce entre 1 y 100 copias."); }
        }, null).findViewById(R.id.input_id);
        // The dialog's input is found by id to switch it to a numeric keyboard; if it is not
        // found, the default input type stays.
        if (field != null) field.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * Reuses the due, time and description fields for the loaded order. Save and back buttons are
     * moved out of content into a bottom row: back on the left, save on the right.
     */
    private void editHeader() {
        shell("Datos del encargo"); backAction = new Runnable() { public void run() { showDocument(); }};
        due = field("Fecha prevista · AAAA-MM-DD", document.header.optString("repair_due_on", ""));
        time = field("Hora orientativa · HH:mm, opcional", document.header.isNull("repair_due_time") ? "" : document.header.optString("repair_due_time", ""));
        description = field("Descripción general", document.header.optString("description", ""));
        LinearLayout row = new LinearLayout(this);
        Button save_button = button("Guardar", true, new Runnable() { public void run() {
            // readHeader() reports bad input through exception messages, which are shown directly.
            try { savePatch(new JSONObject().put("header", readHeader())); } catch (Exception e) { error(e.getMessage()); }
        }});
        Button back_button = button("Volver", true, new Runnable() { public void run() { showDocument(); }});
        content.removeView(save_button); content.removeView(back_button);
        LinearLayout.LayoutParams cancel_params = new LinearLayout.LayoutParams(0, -2, 1);
        cancel_params.setMarginEnd(dp(6));
        row.addView(back_button, cancel_params);
        row.addView(save_button, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(row);
    }

    /**
     * The date must match the pattern and also survive a round trip through a strict parser, so
     * month 13 or a 31st in a 30-day month fail. The time must be empty or HH:mm from 00:00 to
     * 23:59. An empty time is sent as JSON null, and the description is sent untrimmed.
     */
    private JSONObject readHeader() throws Exception {
        String d = due.getText().toString().trim(); String h = time.getText().toString().trim();
        java.text.SimpleDateFormat strict = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        strict.setLenient(false);
        if (!d.matches("\\d{4}-\\d{2}-\\d{2}") || !strict.format(strict.parse(d)).equals(d))
            throw new IllegalArgumentException("Indica una fecha prevista válida.");
        if (!h.isEmpty() && !h.matches("([01]\\d|2[0-3]):[0-5]\\d"))
            throw new IllegalArgumentException("Hora orientativa no válida.");
        return new JSONObject().put("repair_due_on", d).put("repair_due_time", h.isEmpty() ? JSONObject.NULL : h).put("description", description.getText().toString());
    }

    /**
     * The argument becomes the document body: id, loaded revision and replace_lines=false are
     * added so only the header is changed.
     */
    private void savePatch(JSONObject header) throws JSONException {
        header.put("document_id", document.id).put("expected_revision", document.revision).put("replace_lines", false);
        run("save_document", RepairApi.payload().put("document", header), new DataAction() { public void accept(JSONObject r) { acceptDocument(r); }});
    }

    /**
     * The context value comes back in the result's textContext extra: a JSON location patch, a
     * sale line uuid for notes, or null for the description.
     */
    private void openTextEditor(String caption, String value, int request, String context) {
        Intent intent = new Intent(this, ScreenGetText.class)
                .putExtra("title", caption).putExtra("defaultValue", value)
                .putExtra("returnTextResult", true).putExtra("textContext", context);
        startActivityForResult(intent, request);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A canceled screen or one with no data changes nothing.
        if (result != RESULT_OK || data == null) return;
        if (request == CUSTOMER_FILTER) {
            int customerId = data.getIntExtra("customer_id", 0);
            // A result without a positive customer id leaves the current filter alone.
            if (customerId > 0) {
                filterCustomerId = customerId;
                filterCustomerName = data.getStringExtra("customer_name");
                if (filterCustomerName == null) filterCustomerName = "";
                page = 1; loadList();
            }
            return;
        }
        String value = data.getStringExtra("text");
        if (value == null) value = "";
        // Ignored unless the new-order screen has built its description view.
        if (request == TEXT_DESCRIPTION && description != null) {
            description.setText(value);
            return;
        }
        if (request == TEXT_LINE_NOTE) {
            String line_uuid = data.getStringExtra("textContext");
            // Blank notes are dropped, and so is the note when no sale is active.
            if (value.trim().isEmpty() || Tpv.currentSell == null) return;
            for (SellItem item : Tpv.currentSell.mis_Articulos) {
                // Only a live, not deleted sale line with the returned uuid gets the note. A line
                // whose saved copy is locked is refused.
                if (!item.getItemUuid().equals(line_uuid) || item.isBorrado()) continue;
                JSONObject original = RepairDocument.object(RepairDraft.get(this), "original_lines")
                        .optJSONObject(item.getItemUuid());
                if (original != null && RepairSaleEditor.locked(original)) {
                    error("Este arreglo ya no permite cambios."); return;
                }
                // The note is stored as an informational additive group holding one manual entry,
                // and the line is marked as modified.
                Pridario.AdditiveCategory note = new Pridario.AdditiveCategory();
                note.setInformativo(true);
                note.setId_familia_Aditivos(0, false, false);
                note.addManualAdditive(value);
                item.familiasDeAditivos.add(note); item.setModificado(true);
                if (Tpv.sellGrid != null) Tpv.sellGrid.Mostrar_adaptador_items_Venta();
                renderReviewGarments();
                return;
            }
            // Reached when no live line matches the uuid, for example because it was deleted while
            // the text screen was open.
            error("El arreglo ya no está en la venta."); return;
        }
        if (request == TEXT_LOCATION) try {
            JSONObject patch = new JSONObject(data.getStringExtra("textContext"));
            JSONArray changes = patch.getJSONArray("lines");
            // Every line in the patch gets the same text, so an empty result clears the location
            // of the whole garment.
            for (int i = 0; i < changes.length(); ++i) changes.getJSONObject(i).put("repair_location", value);
            run("save_document", RepairApi.payload().put("document", patch), new DataAction() {
                public void accept(JSONObject r) { acceptDocument(r); }
            });
        } catch (JSONException ignored) { error("No se pudo guardar la ubicación."); }
    }

    /**
     * Prepares a patch with the order id, the loaded revision and one entry per line uuid;
     * onActivityResult adds the location itself. The editor starts from the first line's location.
     */
    private void editLocation(List<JSONObject> lines) {
        try {
            JSONArray changed = new JSONArray();
            for (JSONObject line : lines) changed.put(new JSONObject().put("line_uuid", RepairDocument.lineUuid(line)));
            JSONObject patch = new JSONObject().put("document_id", document.id)
                    .put("expected_revision", document.revision).put("replace_lines", false)
                    .put("lines", changed);
            openTextEditor("Ubicación de la prenda · opcional",
                    lines.get(0).isNull("repair_location") ? "" : lines.get(0).optString("repair_location", ""),
                    TEXT_LOCATION, patch.toString());
        } catch (JSONException ignored) { error("No se pudo preparar la ubicación."); }
    }

    private void editInSale() {
        JSONObject sale = RepairDraft.get(this);
        // When this order is already loaded for full editing in the sale and the repair module is
        // active, closing the activity returns to it.
        if (sale.optInt("document_id") == document.id && sale.optBoolean("editing_full")
                && RepairModuleEntry.active()) {
            finish();
            return;
        }
        // Another reception draft is pending. If the module is inactive and the sale is empty, the
        // user may discard the draft, and the method then runs again from the start; otherwise
        // editing is blocked.
        if (!sale.optString("ticketguid", "").isEmpty()) {
            if (!RepairModuleEntry.active() && Tpv.currentSell != null && !Tpv.currentSell.sellHasData()) {
                confirm("Hay una recepción pendiente de otra sesión. Descartar el borrador local no modifica el encargo guardado. ¿Continuar?",
                        new Runnable() { public void run() {
                    RepairDraft.clear(RepairsActivity.this);
                    editInSale();
                }});
                return;
            }
            error("Termina o descarta la recepción actual antes de editar otra compostura."); return;
        }
        // Needs an empty plain sale: one that exists, has no data, is not a table, is not a cloud
        // document and has no payments.
        if (Tpv.currentSell == null || Tpv.currentSell.sellHasData()
                || Tpv.currentSell.isVenta_mesa()
                || Tpv.currentSell.isCloudDocumentsApiDocument()
                || Tpv.currentSell.getPaymentCount() > 0) {
            error("Termina la venta actual antes de editar la compostura."); return;
        }
        final int id = document.id;
        try {
            // Fetches the order again and needs can_edit before loading it into the sale. Then it
            // sets the global state and display text and closes so the sale screen takes over.
            run("get_document", RepairApi.payload().put("document_id", id), new DataAction() {
                public void accept(JSONObject response) {
                    try {
                        RepairDocument fresh = new RepairDocument(response);
                        if (!fresh.allowed("can_edit")) throw new IllegalArgumentException("La compostura ya no se puede editar.");
                        RepairSaleEditor.load(RepairsActivity.this, fresh);
                        Globals.Ultimo_Estado = Globals.Posicion_Actual.pulsado_Subtotal;
                        Tpv.Iniciar_Visor_Hora_Activar(false);
                        if (Tpv.mi_visor != null) Tpv.mi_visor.Cadena_Visor(
                                RepairModuleEntry.receptionLabel(), fresh.customer());
                        finish();
                    } catch (Exception ex) { error(ex.getMessage()); }
                }
            });
        } catch (JSONException ignored) { error("No se pudo cargar la compostura."); }
    }

    /**
     * Shows totals, payment state, invoices and payments for the loaded order. Back returns to the
     * order screen.
     */
    private void history() {
        shell("Cobros y facturas · " + document.reference()); backAction = new Runnable() { public void run() { showDocument(); }};
        detailRow("Total " + money("active_total"), "Pagado: " + money("paid_net") + "     Pendiente: " + money("pending_collection"));
        text(document.open() ? "La compostura sigue abierta. Cobrar no entrega ni cierra los trabajos."
                : "Compostura cerrada.");
        // A pending review takes priority over collecting payment. Confirming it removes the id
        // and fetches the order again.
        if (paymentReviewRequired.contains(document.id)) {
            text("Comprueba los cobros y facturas: el último resultado no pudo confirmarse.");
            button("He comprobado el resultado", true, new Runnable() { public void run() {
                confirm("Confirma que has comprobado el dinero recibido y los documentos, y resuelto cualquier diferencia. No se repetirá el cobro anterior.",
                        new Runnable() { public void run() { paymentReviewRequired.remove(document.id); refreshHistory(); }});
            }});
        } else if (document.allowed("can_record_payment")) {
            button("Cobrar", true, new Runnable() { public void run() { showPayment(); }});
        } else if (document.balanced()) text("Saldo liquidado. No queda importe por cobrar.");
        else if (document.open()) text("El cobro no está disponible para esta compostura.");
        JSONArray fiscal = document.json.optJSONArray("fiscal_documents");
        text("Facturas");
        if (fiscal == null || fiscal.length() == 0) text("Todavía no hay facturas.");
        else for (int i = 0; i < fiscal.length(); ++i) {
            JSONObject item = fiscal.optJSONObject(i);
            if (item == null) continue;
            final JSONObject invoice = item;
            detailRow(invoice.optString("reference",
                            invoice.optString("document_number", "Documento"))
                            + " · " + invoice.optString("total", "") + " €",
                    invoice.optString("document_date", ""));
            button("Reimprimir factura", document.capabilities.optBoolean("can_reprint"),
                    new Runnable() { public void run() {
                try {
                    // Reprints one invoice as a single ticket copy. After success,
                    // acceptDocument() draws the order screen and history() then replaces it, so
                    // the user stays on this screen.
                    RepairsActivity.this.run("repair_reprint", commandPayload().put("target", "ticket")
                            .put("fiscal_document_id", invoice.getInt("document_id"))
                            .put("copies", 1), new DataAction() { public void accept(JSONObject response) {
                        acceptDocument(response); history();
                    } });
                } catch (JSONException ignored) { error("No se pudo preparar la reimpresión."); }
            } });
        }
        JSONArray payments = document.json.optJSONArray("payments");
        text("Cobros registrados");
        if (payments == null || payments.length() == 0) text("Todavía no hay cobros.");
        else for (int i = 0; i < payments.length(); ++i) {
            JSONObject item = payments.optJSONObject(i);
            if (item != null) detailRow(item.optString("payment_name", "Pago") + " · "
                    + item.optString("amount", "") + " €", item.optString("payment_date", ""));
        }
        LinearLayout row = new LinearLayout(this); content.addView(row);
        smallAction(row, "Volver", true, new Runnable() { public void run() { showDocument(); }});
        smallAction(row, "Actualizar", true, new Runnable() { public void run() { refreshHistory(); }});
    }

    /**
     * Fetches the order again and redraws this screen, not the order screen.
     */
    private void refreshHistory() {
        try { run("get_document", RepairApi.payload().put("document_id", document.id),
                new DataAction() { public void accept(JSONObject response) {
            try { document = new RepairDocument(response); history(); }
            catch (JSONException e) { error(e.getMessage()); }
        }}); } catch (JSONException ignored) { error("No se pudo actualizar el historial."); }
    }

    /**
     * Fetches the latest balance before handing the order to the payment flow. An order under
     * review goes to history instead.
     */
    private void showPayment() {
        if (paymentReviewRequired.contains(document.id)) { history(); return; }
        try { run("get_document", RepairApi.payload().put("document_id", document.id),
                new DataAction() { public void accept(JSONObject response) {
            try { document = new RepairDocument(response); RepairNativePayment.start(RepairsActivity.this, document); }
            catch (JSONException ignored) { error("No se pudo actualizar el saldo."); }
        }}); } catch (JSONException ignored) { error("No se pudo preparar el cobro."); }
    }

    private boolean consumePaymentResult() {
        String payload = getIntent().getStringExtra("payment_document");
        if (payload == null) return false;
        // The extra is removed so recreation or later intents do not process the same payment
        // twice.
        getIntent().removeExtra("payment_document");
        try {
            // The payload is wrapped under a document key before parsing. The method returns true
            // whenever the extra was present, even if parsing fails and the list is shown.
            document = new RepairDocument(new JSONObject().put("document", new JSONObject(payload)));
            boolean uncertain = getIntent().getBooleanExtra("payment_uncertain", false);
            if (uncertain) paymentReviewRequired.add(document.id);
            showDocument();
            if (uncertain) error("No se pudo confirmar el cobro. Revisa el dinero y los documentos en Cobros y facturas antes de volver a cobrar.");
            else if (getIntent().getBooleanExtra("payment_recorded", false)) offerCloseAfterPayment();
        } catch (JSONException ignored) {
            loadList();
            error("Actualiza el encargo para comprobar el cobro.");
        }
        return true;
    }

    private void offerCloseAfterPayment() {
        // Offered only for an open order with a balanced account. When finishing after payment is
        // not allowed, only an informational message is shown.
        if (!document.open() || !document.balanced()) return;
        if (!document.canFinishAfterPayment()) {
            message.setText("Cobro registrado. Saldo liquidado; la compostura sigue abierta para completar los trabajos y la entrega.");
            return;
        }
        final int opened_document = document.id;
        DialogFunctions.askQuestionWithCallback(this, "Compostura totalmente pagada",
                "¿Deseas cerrar la compostura? Al cerrar confirmas la entrega de todas las prendas pendientes. No se generará otra factura y no podrá reabrirse.",
                "Cerrar compostura", "Dejar abierta", new Runnable() { public void run() {
            // Checked again when the user answers, because a request or another order may have
            // taken over since the dialog opened.
            if (busy || document.id != opened_document || !document.canFinishAfterPayment()) return;
            command("repair_close", "deliver_remaining", true);
        }}, null);
    }

    @Override protected void onNewIntent(Intent intent) {
        // setIntent first, so the consume methods read the new extras. Nothing is processed while
        // a request runs.
        super.onNewIntent(intent); setIntent(intent);
        if (!busy && consumePaymentResult()) return;
        if (busy) return;
        if (intent.getBooleanExtra("new_repair", false)) {
            showNew();
            consumeSaveAndExit();
        } else loadList();
    }

    /**
     * Reads the save-and-exit flag once and removes it, so a later call with the same intent does
     * not save again.
     */
    private void consumeSaveAndExit() {
        Intent intent = getIntent();
        exitAfterSave = intent.getBooleanExtra("save_and_exit", false);
        intent.removeExtra("save_and_exit");
        if (exitAfterSave) create();
    }

    /**
     * Today plus 7 days as yyyy-MM-dd. showNew() may replace it with the server's default.
     */
    private String defaultReceptionDate() {
        java.util.Calendar dueDate = java.util.Calendar.getInstance();
        dueDate.add(java.util.Calendar.DATE, 7);
        return new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(dueDate.getTime());
    }

    private void showNew() {
        document = null;
        JSONObject sale = RepairDraft.get(this);
        // A draft with a ticketguid while the repair module is inactive is treated as stale: it is
        // cleared and gets a new creation id.
        if (!sale.optString("ticketguid", "").isEmpty() && !RepairModuleEntry.active()) {
            RepairDraft.clear(this);
            sale = new JSONObject();
            createUuid = java.util.UUID.randomUUID().toString();
        }
        // Title by draft mode: full edit, adding work, review of an existing order, or a new
        // order.
        shell(sale.optBoolean("editing_full") ? "Editar · " + sale.optString("reference")
                : sale.optBoolean("adding_to_existing")
                ? "Añadir arreglos · " + sale.optString("reference")
                : sale.optInt("document_id") > 0
                ? "Revisar · " + sale.optString("reference") : "Nueva compostura");
        JSONObject saved_header = RepairDocument.object(sale, "header");
        receptionClient = RepairDocument.object(saved_header, "customer");
        // Reusing the draft's ticketguid keeps the same creation id for this draft.
        if (!sale.optString("ticketguid", "").isEmpty())
            createUuid = sale.optString("ticketguid");
        LinearLayout customer_row = new LinearLayout(this);
        customer_row.setGravity(Gravity.CENTER_VERTICAL);
        receptionCustomer = label("", 18);
        customer_row.addView(receptionCustomer, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(customer_row);
        refreshReceptionCustomer();
        // Opens the picker without asking for a result. The choice reaches this screen through
        // Tpv.selectedCustomer when onResume calls refreshReceptionCustomer().
        Button select_client = button("Seleccionar cliente", true, new Runnable() { public void run() {
            if (Tpv.activity == null) { error("Abre primero el TPV."); return; }
            Globals.customerLists.clear(); Globals.screeCustomerIsLoad = true;
            Globals.Ultimo_Estado = Globals.Posicion_Actual.Seleccionando_Cliente;
            selectingReceptionClient = true;
            startActivity(new Intent(RepairsActivity.this, pantallas.screenSelectCustomer.class));
        }});
        content.removeView(select_client);
        customer_row.addView(select_client, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout schedule_row = new LinearLayout(this);
        schedule_row.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(schedule_row);
        // content is pointed at each half of the schedule row in turn so that field() places date
        // and time side by side.
        LinearLayout old = content;
        LinearLayout date_cell = new LinearLayout(this);
        date_cell.setOrientation(LinearLayout.VERTICAL);
        LinearLayout time_cell = new LinearLayout(this);
        time_cell.setOrientation(LinearLayout.VERTICAL);
        schedule_row.addView(date_cell, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams time_params = new LinearLayout.LayoutParams(0, -2, 1);
        time_params.setMargins(dp(12), 0, 0, 0);
        schedule_row.addView(time_cell, time_params);
        content = date_cell;
        due = field("Fecha prevista", saved_header.optString("repair_due_on",
                defaultReceptionDate()));
        content = time_cell;
        time = field("Hora orientativa · opcional", saved_header.isNull("repair_due_time")
                ? "" : saved_header.optString("repair_due_time", ""));
        content = old;
        // Not focusable, so a tap opens the picker instead of the keyboard.
        due.setFocusable(false);
        due.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_my_calendar, 0);
        due.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { pickReceptionDate(); }
        });
        time.setFocusable(false);
        time.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_lock_idle_alarm, 0);
        time.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { pickReceptionTime(); }
        });
        LinearLayout description_row = new LinearLayout(this);
        description_row.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(description_row);
        // The description is a read-only label; its Editar button opens the text screen, which
        // returns as TEXT_DESCRIPTION.
        description = label(saved_header.optString("description", ""), 16);
        description.setHint("Sin descripción");
        description.setMaxLines(2); description.setEllipsize(TextUtils.TruncateAt.END);
        description.setPadding(dp(8), dp(4), dp(8), dp(8));
        smallAction(description_row, "Editar", true, new Runnable() { public void run() {
            openTextEditor("Descripción general", description.getText().toString(),
                    TEXT_DESCRIPTION, null);
        }});
        TextView description_heading = label("Descripción general", 16);
        description_heading.setTypeface(null, Typeface.BOLD);
        description_heading.setPadding(dp(8), 0, 0, 0);
        description_row.addView(description_heading, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(description, new LinearLayout.LayoutParams(-1, -2));
        ((ScrollView) content.getParent()).setFillViewport(true);
        reviewGarments = new LinearLayout(this);
        reviewGarments.setOrientation(LinearLayout.VERTICAL);
        content.addView(reviewGarments);
        renderReviewGarments();
        final JSONObject draft = sale;
        LinearLayout action_row = new LinearLayout(this);
        action_row.setOrientation(LinearLayout.HORIZONTAL);
        Button continue_button = button("Continuar", true, new Runnable() { public void run() {
            // With garment groups already in the sale, or in full-edit mode, the draft is saved
            // directly. Otherwise the sale, the customer for new orders and the connection are
            // checked before the reception starts.
            if (!groupIds.isEmpty() || draft.optBoolean("editing_full")) {
                create();
                return;
            }
            try {
                if (Tpv.activity == null || Tpv.currentSell == null
                        || Tpv.currentSell.isVenta_mesa()
                        || Tpv.currentSell.isCloudDocumentsApiDocument()
                        || Tpv.currentSell.getPaymentCount() > 0)
                    throw new IllegalArgumentException("Termina la venta o mesa actual antes de preparar la compostura.");
                if (draft.optInt("document_id") == 0
                        && (Tpv.selectedCustomer == null || Tpv.selectedCustomer.getCustomerId() <= 0))
                    throw new IllegalArgumentException("Selecciona primero el cliente.");
                if (!Globals.versionCloudConnected || !HttpUtils.hayInternet(RepairsActivity.this))
                    throw new IllegalArgumentException("Composturas necesita conexión con VirtuaPOS.");
                startReception(draft);
            } catch (Exception e) { error(e.getMessage()); }
        }});
        Button cancel_button = button("Cancelar / salir", true, new Runnable() {
            public void run() { finish(); }
        });
        content.removeView(continue_button); content.removeView(cancel_button);
        LinearLayout.LayoutParams cancel_reception = new LinearLayout.LayoutParams(0, -2, 1);
        cancel_reception.setMargins(0, dp(4), dp(6), 0);
        action_row.addView(cancel_button, cancel_reception);
        LinearLayout.LayoutParams submit_reception = new LinearLayout.LayoutParams(0, -2, 1);
        submit_reception.setMargins(0, dp(4), 0, 0);
        action_row.addView(continue_button, submit_reception);
        message.setVisibility(View.GONE);
        root.addView(action_row);
        // Only for a fresh draft: asks the server for its default due date with a one-row query.
        // The date is applied only if this same field is still on screen, still holds its first
        // value and the reply is an ISO date.
        if (sale.optString("ticketguid", "").isEmpty()) {
            final EditText date_field = due; final String original = due.getText().toString();
            try {
                run("get_documents", RepairApi.payload().put("status_open", "open")
                        .put("page", 1).put("per_page", 1), new DataAction() {
                    public void accept(JSONObject response) {
                        String next = RepairDocument.object(response, "reception_defaults")
                                .optString("default_due_on", "");
                        if (due == date_field && date_field.getText().toString().equals(original)
                                && next.matches("\\d{4}-\\d{2}-\\d{2}")) date_field.setText(next);
                    }
                });
            } catch (JSONException ignored) { }
        }
    }

    /**
     * Groups live sale lines that have a cloud line, keyed by RepairDraft.groupFor and kept in
     * sale order. In each group the primary line is moved to the front: a saved line of that group
     * flagged garment_primary wins at once; otherwise the first line whose uuid equals the group
     * key, or a saved line of that group without the flag.
     */
    private LinkedHashMap<String, List<SellItem>> reviewGroups() {
        LinkedHashMap<String, List<SellItem>> groups =
                new LinkedHashMap<String, List<SellItem>>();
        if (Tpv.currentSell != null) for (SellItem item : Tpv.currentSell.mis_Articulos) {
            if (item.isBorrado() || item.getJsonCloudDocumentLine(false) == null) continue;
            String key = RepairDraft.groupFor(this, item);
            if (!groups.containsKey(key)) groups.put(key, new ArrayList<SellItem>());
            groups.get(key).add(item);
        }
        JSONObject original_lines = RepairDocument.object(RepairDraft.get(this), "original_lines");
        for (Map.Entry<String, List<SellItem>> group : groups.entrySet()) {
            SellItem primary = null;
            for (SellItem item : group.getValue()) {
                JSONObject original = original_lines.optJSONObject(item.getItemUuid());
                boolean same_group = original != null && group.getKey().equals(
                        original.optString("garment_uuid", original.optString("repair_garment_uuid", "")));
                if (same_group && original.optBoolean("garment_primary", false)) {
                    primary = item; break;
                }
                if (primary == null && (item.getItemUuid().equals(group.getKey())
                        || (same_group && !original.has("garment_primary")))) primary = item;
            }
            if (primary != null) {
                group.getValue().remove(primary);
                group.getValue().add(0, primary);
            }
        }
        return groups;
    }

    /**
     * Lines not yet saved are always editable; saved lines are editable unless
     * RepairSaleEditor.locked says otherwise.
     */
    private boolean editableReviewItem(SellItem item) {
        JSONObject original = RepairDocument.object(RepairDraft.get(this), "original_lines")
                .optJSONObject(item.getItemUuid());
        return original == null || !RepairSaleEditor.locked(original);
    }

    /**
     * A saved garment returns its stored number. New groups, which are sale lines whose uuid is
     * their own group key and not a saved group, are numbered after the highest saved number in
     * sale order. With saved garments 1 and 2, new groups X then Y get 3 and 4. Otherwise the
     * caller's fallback is used.
     */
    private int reviewGarmentNumber(String group, int fallback) {
        JSONObject original_lines = RepairDocument.object(RepairDraft.get(this), "original_lines");
        Iterator<String> keys = original_lines.keys();
        int highest = 0;
        Set<String> live_groups = new HashSet<String>();
        while (keys.hasNext()) {
            JSONObject original = original_lines.optJSONObject(keys.next());
            if (original == null) continue;
            String original_group = original.optString("garment_uuid",
                    original.optString("repair_garment_uuid", ""));
            live_groups.add(original_group);
            int number = original.optInt("garment_number",
                    original.optInt("repair_garment_number", fallback));
            highest = Math.max(highest, number);
            if (group.equals(original_group)) return number;
        }
        if (Tpv.currentSell != null) for (SellItem item : Tpv.currentSell.mis_Articulos) {
            if (item.isBorrado() || live_groups.contains(item.getItemUuid())
                    || !item.getItemUuid().equals(RepairDraft.groupFor(this, item))) continue;
            highest += 1;
            if (group.equals(item.getItemUuid())) return highest;
        }
        return fallback;
    }

    private void renderReviewGarments() {
        if (reviewGarments == null) return;
        // Rebuilds every card and the group key list from the current sale each time, so sale
        // edits show up after any change.
        reviewGarments.removeAllViews(); groupIds.clear();
        LinkedHashMap<String, List<SellItem>> groups = reviewGroups();
        groupIds.addAll(groups.keySet());
        int index = 0;
        for (Map.Entry<String, List<SellItem>> entry : groups.entrySet()) {
            final String group = entry.getKey(); ++index;
            LinearLayout garment = new LinearLayout(this);
            garment.setOrientation(LinearLayout.VERTICAL);
            garment.setPadding(dp(10), dp(8), dp(10), dp(8));
            GradientDrawable card = new GradientDrawable();
            card.setColor(Color.WHITE); card.setCornerRadius(dp(6));
            card.setStroke(dp(1), Color.rgb(190, 199, 210));
            garment.setBackground(card);
            LinearLayout.LayoutParams garment_params =
                    new LinearLayout.LayoutParams(-1, -2);
            garment_params.setMargins(0, dp(8), 0, dp(4));
            reviewGarments.addView(garment, garment_params);
            LinearLayout garment_header = new LinearLayout(this);
            garment_header.setGravity(Gravity.CENTER_VERTICAL);
            garment.addView(garment_header);
            TextView number = label("Prenda " + reviewGarmentNumber(group, index), 18);
            number.setTypeface(null, Typeface.BOLD);
            garment_header.addView(number, new LinearLayout.LayoutParams(0, -2, 1));
            // A garment can be removed only when none of its lines is locked.
            boolean editable = true;
            for (SellItem item : entry.getValue())
                if (!editableReviewItem(item)) editable = false;
            smallAction(garment_header, "Quitar prenda", editable, new Runnable() { public void run() {
                confirm("¿Quitar esta prenda y todos sus arreglos? Los ya guardados se cancelarán al guardar; se conservará su historial. Si sobra dinero cobrado, quedará pendiente de devolución.",
                        new Runnable() { public void run() {
                    // Groups are read again at confirm time, since the sale may have changed, and
                    // the locks are checked again before every line is marked deleted and the
                    // total is recalculated.
                    List<SellItem> current = reviewGroups().get(group);
                    if (current == null) return;
                    for (SellItem item : current) if (!editableReviewItem(item)) {
                        error("Esta prenda ya no permite eliminar todos sus arreglos.");
                        return;
                    }
                    for (SellItem item : current) item.setBorrado(true);
                    Tpv.selectedSellItem = null; Tpv.currentSell.calculateSellTotal();
                    if (Tpv.sellGrid != null) Tpv.sellGrid.Mostrar_adaptador_items_Venta();
                    renderReviewGarments();
                }});
            }});
            // Counts lines that are not canceled. A garment with exactly one active line offers
            // reassignment on every row, not only on the primary line.
            int active = 0;
            for (SellItem item : entry.getValue()) {
                JSONObject original = RepairDocument.object(RepairDraft.get(this),
                        "original_lines").optJSONObject(item.getItemUuid());
                if (original == null || !"canceled".equals(RepairDocument.status(original))) ++active;
            }
            int item_position = 0;
            for (final SellItem item : entry.getValue()) {
                final boolean primary = item_position++ == 0;
                LinearLayout row = new LinearLayout(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(primary ? 0 : dp(18), dp(5), 0, dp(5));
                garment.addView(row);
                LinearLayout text = new LinearLayout(this);
                text.setOrientation(LinearLayout.VERTICAL);
                row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
                TextView name = label(item.getNombreNormal(), 16);
                if (primary) name.setTypeface(null, Typeface.BOLD);
                text.addView(name);
                // Each additive's JSON nombre is shown as a note; entries that cannot be parsed or
                // have no name are skipped.
                for (String additive : item.getArrayAditivos()) try {
                    String note = new JSONObject(additive).optString("nombre", "");
                    if (!note.isEmpty()) text.addView(label("Nota: " + note, 14));
                } catch (JSONException ignored) {}
                LinearLayout actions = new LinearLayout(this);
                actions.setOrientation(LinearLayout.VERTICAL);
                row.addView(actions);
                if (primary || active == 1) smallAction(actions, "Asignar a otra prenda",
                        editableReviewItem(item) && groups.size() > 1,
                        new Runnable() { public void run() { chooseReviewGarment(item, group); }});
                smallAction(actions, "Añadir nota", editableReviewItem(item),
                        new Runnable() { public void run() { openTextEditor(
                                "Añadir nota al arreglo", "", TEXT_LINE_NOTE, item.getItemUuid()); }});
            }
        }
    }

    /**
     * index counts every group, skipped ones included, so the fallback number matches the card
     * numbering. Targets exclude the current group, groups with only canceled lines and groups
     * with any delivered line.
     */
    private void chooseReviewGarment(final SellItem item, String current_group) {
        final LinkedHashMap<String, List<SellItem>> groups = reviewGroups();
        final List<String> choices = new ArrayList<String>();
        final List<String> labels = new ArrayList<String>();
        int index = 0;
        for (Map.Entry<String, List<SellItem>> entry : groups.entrySet()) {
            ++index;
            if (entry.getKey().equals(current_group)) continue;
            boolean active = false; boolean delivered = false;
            for (SellItem candidate : entry.getValue()) {
                JSONObject original = RepairDocument.object(RepairDraft.get(this), "original_lines")
                        .optJSONObject(candidate.getItemUuid());
                if (original == null || !"canceled".equals(RepairDocument.status(original)))
                    active = true;
                if (original != null && RepairDocument.delivered(original)) delivered = true;
            }
            if (!active || delivered) continue;
            choices.add(entry.getKey());
            labels.add("Prenda " + reviewGarmentNumber(entry.getKey(), index) + " · "
                    + entry.getValue().get(0).getNombreNormal());
        }
        if (choices.isEmpty()) { error("No hay otra prenda disponible para este arreglo."); return; }
        RepairDialogs.options(this, "Asignar a otra prenda", labels.toArray(new String[0]), selected -> {
            try {
                RepairDraft.assignGroup(RepairsActivity.this, item.getItemUuid(), choices.get(selected));
                if (Tpv.sellGrid != null) Tpv.sellGrid.Mostrar_adaptador_items_Venta();
                renderReviewGarments();
            } catch (Exception ignored) { error("No se pudo cambiar la prenda."); }
        });
    }

    /**
     * The header is saved in the local draft before the request. A new order is created with only
     * its header, no lines, the creation id and, when a waiter with a non-empty id other than "0"
     * is selected, an agent. An existing order saves the header with its stored revision.
     */
    private void startReception(JSONObject sale) throws Exception {
        JSONObject header = readHeader().put("customer", receptionClient);
        if (sale.optInt("document_id") == 0) {
            header.put("customer", receptionClient);
            if (Tpv.selectedWaiter != null && Tpv.selectedWaiter.getId_camarero() != null
                    && !Tpv.selectedWaiter.getId_camarero().trim().isEmpty()
                    && !"0".equals(Tpv.selectedWaiter.getId_camarero()))
                header.put("agent", new JSONObject()
                        .put("id", Tpv.selectedWaiter.getId_camarero()));
            RepairDraft.save(this, header, createUuid);
            JSONObject document = new JSONObject().put("ticketguid", createUuid)
                    .put("header", header).put("header_only", true).put("lines", new JSONArray());
            run("create_document", RepairApi.payload().put("document", document),
                    new DataAction() { public void accept(JSONObject response) { enterReception(response); }});
        } else {
            RepairDraft.save(this, header, createUuid);
            JSONObject document = new JSONObject().put("document_id", sale.getInt("document_id"))
                    .put("expected_revision", sale.getInt("expected_revision")).put("header", header)
                    .put("replace_lines", false);
            run("save_document", RepairApi.payload().put("document", document),
                    new DataAction() { public void accept(JSONObject response) { enterReception(response); }});
        }
    }

    /**
     * The returned order must still allow editing. It is then bound to the local draft, shown on
     * the display and the activity closes back to the sale.
     */
    private void enterReception(JSONObject response) {
        try {
            RepairDocument fresh = new RepairDocument(response);
            if (!fresh.allowed("can_edit")) throw new IllegalArgumentException("La compostura ya no está abierta. Revísala en el listado.");
            RepairDraft.bind(this, fresh);
            if (Tpv.mi_visor != null) Tpv.mi_visor.Cadena_Visor(
                    RepairModuleEntry.receptionLabel(), fresh.customer());
            finish();
        } catch (Exception ex) { error(ex.getMessage()); }
    }

    /**
     * Picks up a customer chosen in the picker this screen opened.
     */
    @Override protected void onResume() { super.onResume(); refreshReceptionCustomer(); }

    private void refreshReceptionCustomer() {
        if (receptionCustomer == null) return;
        // Takes the sale's customer when the picker was just used or no client is set. The flag is
        // cleared on every call, so later customer changes in the sale do not overwrite the
        // choice.
        if ((selectingReceptionClient || receptionClient.optInt("id") == 0)
                && Tpv.selectedCustomer != null && Tpv.selectedCustomer.getCustomerId() > 0) {
            try {
                receptionClient = new JSONObject().put("id", Tpv.selectedCustomer.getCustomerId())
                        .put("name", Tpv.selectedCustomer.getCustomerName());
            } catch (JSONException ignored) {}
        }
        selectingReceptionClient = false;
        receptionCustomer.setText("Cliente: " + receptionClient.optString("name", "Sin seleccionar"));
    }

    private void pickReceptionDate() {
        java.util.Calendar initial = java.util.Calendar.getInstance();
        // The picker starts on the field's date when it parses strictly, otherwise today.
        try {
            java.text.SimpleDateFormat strict = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            strict.setLenient(false);
            initial.setTime(strict.parse(due.getText().toString()));
        } catch (Exception ignored) { }
        new android.app.DatePickerDialog(this, new android.app.DatePickerDialog.OnDateSetListener() {
            public void onDateSet(android.widget.DatePicker picker, int year, int month, int day) {
                // The picker's month is 0-based, so 1 is added when formatting.
                due.setText(String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day));
            }
        }, initial.get(java.util.Calendar.YEAR), initial.get(java.util.Calendar.MONTH),
                initial.get(java.util.Calendar.DATE)).show();
    }

    private void pickReceptionTime() {
        java.util.Calendar now = java.util.Calendar.getInstance();
        int hour = now.get(java.util.Calendar.HOUR_OF_DAY), minute = now.get(java.util.Calendar.MINUTE);
        String saved = time.getText().toString();
        // Starts from the field's HH:mm when valid, otherwise the current time.
        if (saved.matches("([01]\\d|2[0-3]):[0-5]\\d")) {
            hour = Integer.parseInt(saved.substring(0, 2));
            minute = Integer.parseInt(saved.substring(3));
        }
        final TimePicker picker = new TimePicker(new android.view.ContextThemeWrapper(this,
                android.R.style.Theme_Material_Light));
        picker.setIs24HourView(true);
        picker.setCurrentHour(hour); picker.setCurrentMinute(minute);
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(picker, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout buttons = new LinearLayout(this);
        layout.addView(buttons);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(layout).create();
        final String[] texts = {"Cancelar", "Sin hora", "Aceptar"};
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View view) {
                // Button tags are 0 cancel, 1 clear the time and 2 accept; every button closes the
                // dialog.
                if (view.getTag().equals(1)) time.setText("");
                if (view.getTag().equals(2)) time.setText(String.format(Locale.ROOT,
                        "%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute()));
                dialog.dismiss();
            }
        };
        for (int i = 0; i < texts.length; i++) {
            Button choice = new Button(this); choice.setText(texts[i]); choice.setAllCaps(false);
            ClassicModalTheme.button(choice);
            choice.setTag(i); choice.setOnClickListener(listener);
            buttons.addView(choice, new LinearLayout.LayoutParams(0, dp(52), 1));
        }
        dialog.show();
        // Width is the smaller of 680 dp and the screen width minus 32 dp.
        dialog.getWindow().setLayout(Math.min(dp(680), getResources().getDisplayMetrics().widthPixels - dp(32)), -2);
    }

    /**
     * Turns the current sale into order lines and creates or saves the order. Failed checks throw
     * IllegalArgumentException with a message shown to the user.
     */
    private void create() {
        try {
            if (Tpv.activity == null || Tpv.currentSell == null
                    || Tpv.currentSell.isVenta_mesa()
                    || Tpv.currentSell.isCloudDocumentsApiDocument()
                    || Tpv.currentSell.getPaymentCount() > 0)
                throw new IllegalArgumentException("Usa una venta nueva sin pagos ni mesa para preparar la compostura.");
            JSONObject draft = RepairDraft.get(this);
            boolean edit = draft.optInt("document_id") > 0;
            if (!edit && (Tpv.selectedCustomer == null || Tpv.selectedCustomer.getCustomerId() <= 0))
                throw new IllegalArgumentException("Selecciona primero el cliente en la venta.");
            JSONObject header = readHeader().put("customer", receptionClient);
            if (Tpv.selectedWaiter != null && Tpv.selectedWaiter.getId_camarero() != null
                    && !Tpv.selectedWaiter.getId_camarero().trim().isEmpty()
                    && !"0".equals(Tpv.selectedWaiter.getId_camarero().trim()))
                header.put("agent", new JSONObject().put("id", Tpv.selectedWaiter.getId_camarero()));

            JSONArray lines = new JSONArray();
            String tax_signature = null;
            // Deleted lines are skipped and menu lines rejected. Every line must share the same
            // tax1/tax2/tax3 triple, so A/B/C followed by D/B/C fails. RepairSaleEditor.patch may
            // return null, and that line is then not sent.
            for (SellItem item : Tpv.currentSell.mis_Articulos) {
                if (item.isBorrado()) continue;
                if (item.isTipo_menu()) throw new IllegalArgumentException(
                        "Añade cada arreglo como artículo normal.");
                JSONObject line = RepairSaleEditor.line(item);
                String signature = line.optString("tax1") + "/" + line.optString("tax2") + "/"
                        + line.optString("tax3");
                if (tax_signature != null && !tax_signature.equals(signature))
                    throw new IllegalArgumentException("Todos los arreglos deben llevar el mismo impuesto.");
                tax_signature = signature;
                line.put("garment_uuid", RepairDraft.groupFor(this, item));
                JSONObject patch = RepairSaleEditor.patch(draft, item, line);
                if (patch != null) lines.put(patch);
            }
            JSONArray cancellations = RepairSaleEditor.cancellations(draft);
            // At least one line is needed unless this is a full edit, where a save may only cancel
            // lines.
            if (lines.length() == 0 && !draft.optBoolean("editing_full"))
                throw new IllegalArgumentException("Añade al menos un arreglo.");
            if (Tpv.currentSell.getGlobalDiscount() != 0d) throw new IllegalArgumentException(
                    "Aplica los descuentos por arreglo antes de guardar; no se admite descuento global en esta alta.");
            // A draft must still belong to the sale that is active now.
            if (!draft.optString("ticketguid", "").isEmpty()
                    && !draft.optString("sale_uuid").equals(Tpv.currentSell.getuniqueID()))
                throw new IllegalArgumentException(
                        "La venta activa ya no corresponde a esta recepción. Comprueba los datos antes de continuar.");
            final String sale_uuid = Tpv.currentSell.getuniqueID();
            JSONObject document = new JSONObject().put("ticketguid", createUuid)
                    .put("header", header).put("lines", lines);
            // Only a brand-new reception asks for the reception slip to print.
            if (!draft.optBoolean("editing_full") && !draft.optBoolean("adding_to_existing"))
                document.put("print_reception", true);
            // Editing drops the creation id and sends the order id, its revision and
            // replace_lines=false instead.
            if (edit) document.remove("ticketguid");
            if (edit) document.put("document_id", draft.getInt("document_id"))
                    .put("expected_revision", draft.getInt("expected_revision")).put("replace_lines", false);
            if (cancellations.length() > 0) document.put("cancel_line_uuids", cancellations).put("confirmed", true);
            final JSONObject payload = RepairApi.payload().put("document", document), request = payload;
            final boolean was_edit = edit;
            // On a confirmed reply the sale is cleared only if it is still the same sale, the
            // draft is dropped, and the activity either exits or shows the order; then a new
            // creation id is made. A reply that cannot be parsed keeps the sale and the draft.
            Runnable finish = new Runnable() { public void run() {
                RepairsActivity.this.run(was_edit ? "save_document" : "create_document", request, new DataAction() {
                    public void accept(JSONObject response) {
                        try {
                            new RepairDocument(response);
                            if (Tpv.currentSell != null && sale_uuid.equals(Tpv.currentSell.getuniqueID())) {
                                Tpv.currentSell.initializeSell();
                                Tpv.selectedSellItem = null;
                                if (Tpv.sellGrid != null) Tpv.sellGrid.Mostrar_adaptador_items_Venta();
                            }
                            RepairDraft.clear(RepairsActivity.this);
                            if (exitAfterSave) {
                                exitAfterSave = false;
                                finish();
                                Tpv.Pulsado_Escape();
                            } else acceptDocument(response);
                            createUuid = java.util.UUID.randomUUID().toString();
                        } catch (JSONException ignored) {
                            error("No se confirmó el alta. Conservamos los trabajos; comprueba el listado antes de repetir.");
                        }
                    }
                });
            }};
            // Removed saved lines are cancelled only after the user confirms; otherwise the save
            // starts at once.
            if (cancellations.length() > 0)
                confirm("Se cancelarán " + cancellations.length()
                        + " arreglos eliminados de la venta. Se conservará su historial. ¿Guardar los cambios?", finish);
            else finish.run();
        } catch (Exception ex) {
            error(ex.getMessage() == null ? "No se pudo preparar la compostura." : ex.getMessage());
        }
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The Escape key acts like back.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) { onBackPressed(); return true; }
        return super.onKeyUp(keyCode, event);
    }

    @Override public void onBackPressed() {
        // Ignored while a request runs; otherwise runs the back action of the current screen.
        if (!busy && backAction != null) backAction.run();
    }
}
