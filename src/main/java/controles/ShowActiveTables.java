/*
 * Builds and drives a panel that lists the currently active tables. The constructor looks up the
 * panel's views, styles them for the modern or classic look chosen by
 * Globals.useModernButtonStyle, and binds an empty list. Showing the panel through
 * setVisibilityInternal(true), or pressing refresh, sends a request through Tpv. Pasar_Json or
 * Pasar_Json_V5 take a JSON reply, turn each entry into a string map through addActiveTableRow,
 * and hand the list to bindRows to be sorted and displayed. Tapping a row or the exit button
 * finishes the Activity given to setActivity, and does nothing of that kind while none is set.
 */
package controles;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.Globals;

public class ShowActiveTables {
    /**
     * Row adapter: the base class fills the five labels from the map keys, then getView restyles
     * the row and attaches its click handler. getView reads the row from the outer mylistdatos by
     * position, not from the adapter's own list; after Pasar_Json or Pasar_Json_V5 these are the
     * same object, because bindRows sorts that list in place.
     */
    public class SpecialAdapterTablePanel extends SimpleAdapter {
        public SpecialAdapterTablePanel(Context context,
                                        List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // The base class may hand back a recycled convertView, so each style below sets a
            // value on both branches; a recycled row would otherwise keep the previous row's
            // background or colour.
            View view = super.getView(position, convertView, parent);
            LinearLayout lycontenedor = (LinearLayout) view
                    .findViewById(R.id.LLcontenedor);
            lycontenedor
                    .setBackgroundResource(modernButtonStyle ? R.drawable.modern_kitchen_item_bg
                            : R.drawable.config_screen_row_bg);
            if (modernButtonStyle) {
                ReviewedActivityAppearance.normalize(lycontenedor);
                // In touch mode, padding is added to the whole row, to the right side of the
                // customer label's parent, and to both sides of the status label.
                if (TouchModalTheme.enabled(ctx)) {
                    int pad = res.getDimensionPixelSize(R.dimen.touch_selector_gap);
                    lycontenedor.setPadding(pad, pad, pad, pad);
                    ((View) view.findViewById(R.id.lbl_cliente).getParent()).setPadding(0, 0, pad, 0);
                    int status_pad = res.getDimensionPixelSize(R.dimen.touch_modal_button_padding);
                    view.findViewById(R.id.lbl_estado).setPadding(status_pad, 0, status_pad, 0);
                }
                android.view.ViewGroup.LayoutParams row_params = lycontenedor.getLayoutParams();
                row_params.height = res.getDimensionPixelSize(R.dimen.ui_active_table_row_height);
                lycontenedor.setLayoutParams(row_params);
                // Weights are applied only to a horizontal row with exactly four cells, in the
                // order customer, status, number, diners. Setting the width to 0 makes
                // LinearLayout split the space by weight alone; for example, weights 4, 2, 1, 1
                // give the customer cell half the row.
                if (lycontenedor.getOrientation() == LinearLayout.HORIZONTAL
                        && lycontenedor.getChildCount() == 4) {
                    int[] weight_resources = {R.integer.ui_active_table_customer_weight,
                            R.integer.ui_active_table_status_weight,
                            R.integer.ui_active_table_number_weight,
                            R.integer.ui_active_table_diners_weight};
                    for (int column = 0; column < weight_resources.length; column++) {
                        View cell = lycontenedor.getChildAt(column);
                        android.widget.LinearLayout.LayoutParams cell_params =
                                (android.widget.LinearLayout.LayoutParams) cell.getLayoutParams();
                        cell_params.width = 0;
                        cell_params.weight = res.getInteger(weight_resources[column]);
                        cell.setLayoutParams(cell_params);
                    }
                }
            }
            TextView lbl_estado = (TextView) view.findViewById(R.id.lbl_estado);
            // addActiveTableRow stores only "1" or "2" under estado_codigo, so any value other
            // than "2" gets the open style.
            boolean proforma = "2".equals(mylistdatos.get(position).get("estado_codigo"));
            lbl_estado.setBackgroundResource(proforma
                    ? R.drawable.active_table_status_account_bg
                    : R.drawable.active_table_status_open_bg);
            lbl_estado.setTextColor(res.getColor(proforma
                    ? R.color.ui_warning_text
                    : R.color.ui_success_text));
            // Accessibility text reads as customer, table label and number, diner count and diners
            // label, then status text, all taken from the same row map.
            view.setContentDescription(mylistdatos.get(position).get("cliente")
                    + ", " + ctx.getString(R.string.active_tables_table_label)
                    + " " + mylistdatos.get(position).get("mesa")
                    + ", " + mylistdatos.get(position).get("comensales")
                    + " " + ctx.getString(R.string.active_tables_diners_label)
                    + ", " + mylistdatos.get(position).get("estado"));

            // The listener captures this bind's position, so it is replaced each time the row is
            // re-bound.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int table = parseInt(mylistdatos.get(position).get("mesa"));
                    logD(TAG, "mesa=" + table);
                    logD(TAG, "comensales=" + mylistdatos.get(position).get("comensales"));
                    logD(TAG, "cliente=" + mylistdatos.get(position).get("cliente"));
                    // parseInt returns 0 for a missing or non-numeric value, so such a row ignores
                    // taps; addActiveTableRow only stores numbers above 0.
                    if (table > 0) {
                        buttonTablePressed(table);
                        if (getActivity() != null) {
                            // Hiding the button bar also clears the static Peticion_en_curso flag
                            // before the Activity closes.
                            setBotonera_visible(false);
                            getActivity().finish();
                        }
                    }
                }
            });

            return view;
        }
    }

    static String TAG = "ShowActiveTables";
    /**
     * Gates every logD call; while false, nothing is logged.
     */
    private static boolean show_log;
    Handler handler = null;
    public int contenedor_w = 40, contenedor_h = 40;
    private int width = 160;
    private int height = 160;
    Button btn_visual_mesas_salir = null, btn_visual_mesas_refrescar = null;

    /**
     * Static, so it is shared by every instance; it is cleared whenever a reply is processed or
     * the bar is hidden.
     */
    private static boolean Peticion_en_curso = false;
    private LinearLayout lly_visual_mesas_activas = null;
    ListView listViewTablePanel;
    private LinearLayout activeTablesSurface = null;
    private TextView activeTablesSubtitle = null;
    private TextView activeTablesEmpty = null;
    private Context ctx = null;
    /**
     * The list currently bound to the adapter; each Pasar_Json call replaces it with a new list.
     */
    ArrayList<HashMap<String, String>> mylistdatos;
    private boolean modernButtonStyle = false;
    Resources res = null;
    private Activity activity = null;
    private boolean botonera_visible = true;

    /**
     * Leaves res and every view field null, yet the styling and binding methods need the views and
     * res that only the other constructor sets.
     */
    public ShowActiveTables() {
        super();
    }

    /**
     * Order matters: modernButtonStyle must be known before applyConfiguredStyle, and the empty
     * view must be attached before the first bindRows so that the empty list shows the
     * activeTablesEmpty text.
     */
    public ShowActiveTables(Context ctx, LinearLayout lly_visual_mesas_activas,
                            Resources res) {

        logD(TAG, "Iniciar");
        this.ctx = ctx;
        this.res = res;
        this.lly_visual_mesas_activas = lly_visual_mesas_activas;
        handler = new Handler();
        listViewTablePanel = (ListView) this.lly_visual_mesas_activas
                .findViewById(R.id.listViewTablePanel);
        activeTablesSurface = (LinearLayout) this.lly_visual_mesas_activas
                .findViewById(R.id.activeTablesSurface);
        activeTablesSubtitle = (TextView) this.lly_visual_mesas_activas
                .findViewById(R.id.activeTablesSubtitle);
        activeTablesEmpty = (TextView) this.lly_visual_mesas_activas
                .findViewById(R.id.activeTablesEmpty);
        btn_visual_mesas_salir = (Button) this.lly_visual_mesas_activas
                .findViewById(R.id.buttonExit);
        btn_visual_mesas_refrescar = (Button) this.lly_visual_mesas_activas
                .findViewById(R.id.btn_visual_mesas_refrescar);

        modernButtonStyle = Globals.useModernButtonStyle(ctx);
        // ListView switches to this view by itself whenever the adapter has no rows.
        listViewTablePanel.setEmptyView(activeTablesEmpty);
        applyConfiguredStyle();
        bindRows(new ArrayList<HashMap<String, String>>());
        btn_visual_mesas_salir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                logD(TAG, "Boton btn_visual_mesas_salir");
                if (getActivity() != null) {
                    logD(TAG, "Boton btn_visual_mesas_salir finish");
                    setBotonera_visible(false);
                    getActivity().finish();
                }
            }
        });

        btn_visual_mesas_refrescar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                logD(TAG, "Boton btn_refrescar");
                // Refresh only sends a new request; the list changes when a reply reaches
                // Pasar_Json or Pasar_Json_V5.
                Iniciar_Control_Estado_Mesas();
            }
        });

    }

    /**
     * @return the ctx
     */
    public Context getCtx() {
        return ctx;
    }

    /**
     * @param ctx the ctx to set
     */
    public void setCtx(Context ctx) {
        this.ctx = ctx;
    }

    @SuppressWarnings("static-access")
    public boolean isBotonera_visible() {
        return botonera_visible;
    }

    /**
     * @param botonera_visible the botonera_visible to set
     */
    @SuppressWarnings("static-access")
    public void setBotonera_visible(boolean botonera_visible) {
        this.botonera_visible = botonera_visible;
        // Hiding the bar resets the shared static flag; showing it leaves that flag as it is.
        if (!this.botonera_visible)
            Peticion_en_curso = false;
    }

    /**
     * Exceptions from changing the container's visibility are printed and ignored, so the request
     * below still runs when showing.
     */
    @SuppressWarnings("deprecation")
    public void setVisibilityInternal(boolean mostrar) {
        setBotonera_visible(mostrar);
        logD(TAG, "setVisibility->" + String.valueOf(mostrar));
        if (mostrar) {
            try {
                lly_visual_mesas_activas
                        .setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                lly_visual_mesas_activas
                        .setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A request goes out only when showing, so each reopening refreshes the list.
        if (mostrar)
            Iniciar_Control_Estado_Mesas();

    }

    /**
     * One panel colour fills the subtitle, the list, the empty text and the list's cache colour
     * hint, so scrolling shows no different backdrop. Both branches finish with
     * adaptPortraitHeader, which must run after the buttons get their icons because it resizes
     * those icons.
     */
    private void applyConfiguredStyle() {
        int panel_color = res.getColor(modernButtonStyle
                ? R.color.autonopos_background
                : R.color.sellScreenBackgroundColor);
        activeTablesSurface.setBackgroundResource(modernButtonStyle
                ? R.drawable.modern_kitchen_modal_bg
                : R.drawable.background_top_screen);
        activeTablesSubtitle.setBackgroundColor(panel_color);
        activeTablesSubtitle.setTextColor(res.getColor(modernButtonStyle
                ? R.color.autonopos_text
                : R.color.titleLabelTextColor));
        activeTablesEmpty.setTextColor(res.getColor(modernButtonStyle
                ? R.color.autonopos_text_muted
                : R.color.titleLabelTextColor));
        listViewTablePanel.setBackgroundColor(panel_color);
        activeTablesEmpty.setBackgroundColor(panel_color);
        listViewTablePanel.setCacheColorHint(panel_color);
        if (modernButtonStyle) {
            int secondary_text = res.getColor(R.color.dialogQuestionSecondaryTextColor);
            styleModernHeaderButton(btn_visual_mesas_refrescar,
                    R.drawable.config_screen_action_secondary, R.drawable.modern_fn_actualizar,
                    secondary_text, secondary_text);
            styleModernHeaderButton(btn_visual_mesas_salir,
                    R.drawable.modern_nav_button_bg, R.drawable.ui_icon_exit,
                    res.getColor(R.color.ui_navigation_text), res.getColor(R.color.ui_navigation_text));
            adaptPortraitHeader();
        } else {
            styleClassicHeaderButton(btn_visual_mesas_refrescar, R.drawable.actualizar);
            styleClassicHeaderButton(btn_visual_mesas_salir, R.drawable.salir);
            adaptPortraitHeader();
        }
    }

    /**
     * In landscape the header is left as styled. In portrait the title text gets smaller and may
     * wrap to three lines, and the buttons are narrowed to 96 and 86 dp.
     */
    private void adaptPortraitHeader() {
        if (res.getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            return;
        TextView title = (TextView) lly_visual_mesas_activas.findViewById(R.id.activeTablesTitle);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimension(R.dimen.ui_type_body_13sp));
        title.setMaxLines(3);
        title.setPadding(dp(4), 0, dp(4), 0);
        setPortraitHeaderButton(btn_visual_mesas_refrescar, 96);
        setPortraitHeaderButton(btn_visual_mesas_salir, 86);
    }

    private void setPortraitHeaderButton(Button button, int width_dp) {
        // The cast assumes each header button sits in a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        params.width = dp(width_dp);
        params.leftMargin = dp(3);
        button.setLayoutParams(params);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimension(R.dimen.ui_type_body_12sp));
        button.setPadding(dp(2), 0, dp(2), 0);
        // getCompoundDrawables returns left, top, right and bottom; each non-null icon gets a 21
        // dp square, for example down from the 24 or 30 dp set by configureHeaderButton, and all
        // four are set again because setCompoundDrawables uses the bounds as given.
        Drawable[] icons = button.getCompoundDrawables();
        int icon_size = dp(21);
        for (Drawable icon : icons)
            if (icon != null)
                icon.setBounds(0, 0, icon_size, icon_size);
        button.setCompoundDrawables(icons[0], icons[1], icons[2], icons[3]);
        button.setCompoundDrawablePadding(dp(3));
    }

    private void styleClassicHeaderButton(Button button, int icon_resource) {
        button.setBackgroundResource(R.drawable.classic_bottom_action_button);
        button.setTextColor(res.getColor(R.color.colorGlobalTitleText));
        // Color.TRANSPARENT means no tint, so the classic icons keep their own colours.
        configureHeaderButton(button, icon_resource, 30, 10, Color.TRANSPARENT);
    }

    private void styleModernHeaderButton(Button button, int background, int icon_resource,
                                         int text_color, int icon_color) {
        button.setBackgroundResource(background);
        button.setTextColor(text_color);
        configureHeaderButton(button, icon_resource, 24, 8, icon_color);
    }

    private void configureHeaderButton(Button button, int icon_resource, int icon_dp,
                                       int padding_dp, int icon_color) {
        // mutate() gives this button its own drawable state, so the colour filter does not tint
        // other users of the same resource.
        Drawable icon = res.getDrawable(icon_resource).mutate();
        int icon_size = dp(icon_dp);
        // setCompoundDrawables draws with the drawable's own bounds, so they must be set first;
        // otherwise the icon has no size.
        icon.setBounds(0, 0, icon_size, icon_size);
        // TRANSPARENT serves as the no-tint signal, so a fully transparent tint cannot be
        // requested.
        if (icon_color != Color.TRANSPARENT)
            icon.setColorFilter(icon_color, PorterDuff.Mode.SRC_IN);
        button.setCompoundDrawables(icon, null, null, null);
        button.setCompoundDrawablePadding(dp(padding_dp));
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setPadding(dp(4), 0, dp(4), 0);
        // Removing the state list animator drops the press elevation animation from the header
        // buttons.
        button.setStateListAnimator(null);
        button.setTypeface(Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        button.setAllCaps(false);
    }

    /**
     * Sends one of two function codes through Tpv.sendFuntionToSystem, depending on
     * Globals.versionCloudConnected; the other arguments are the same in both branches.
     */
    @SuppressWarnings("static-access")
    private void Iniciar_Control_Estado_Mesas() {
        logD(TAG, "Iniciar_Control_Estado_Mesas:");
        if (Globals.versionCloudConnected) {
            Tpv.sendFuntionToSystem("200365", "-1", "", false, false,
                    2500);
        } else {
            Tpv.sendFuntionToSystem("200360", "-1", "", false, false,
                    2500);

        }
    }



    /**
     * Tpv.Pulsado_Mesa runs only when Tpv.Puedo_Entrar_en_Mesa allows it; the Activity passed may
     * be null if setActivity was never called.
     */
    public void buttonTablePressed(int Number) {
        if (Tpv.Puedo_Entrar_en_Mesa(getActivity(), Number)) {
            Tpv.Pulsado_Mesa(Number);
        }
    }

    /**
     * Reads the "data" array. Each field takes the first key present, with a default: number from
     * mesa or mesa_numero, else 0; diners from comensales, diners or pax, else 0; customer from
     * cliente or cliente_nombre; status from estado or status, else "1". A null object or a
     * missing array binds an empty list, so the empty view shows. Example:
     * {"mesa_numero":7,"pax":3,"status":"2"} gives table 7 with 3 diners, shown with the account
     * status.
     */
    public void Pasar_Json(JSONObject json_cliente) {
        Peticion_en_curso = false;
        JSONArray json_items = null;
        logD(TAG, "Proceso json mesass con VISUAL MESAS CLIENTES");

        if (json_cliente != null) {
            json_items = json_cliente.optJSONArray("data");
        }
        mylistdatos = new ArrayList<HashMap<String, String>>();

        if (json_items != null) {
            for (int i = 0; i < json_items.length(); i++) {
                JSONObject json_categoria = json_items.optJSONObject(i);
                if (json_categoria != null) {
                    // optInt falls back to the next key also when the key is present but not
                    // numeric.
                    addActiveTableRow(json_categoria.optInt("mesa",
                                    json_categoria.optInt("mesa_numero", 0)),
                            json_categoria.optInt("comensales",
                                    json_categoria.optInt("diners",
                                            json_categoria.optInt("pax", 0))),
                            json_categoria.optString("cliente",
                                    json_categoria.optString("cliente_nombre", "")),
                            json_categoria.optString("estado",
                                    json_categoria.optString("status", "1")));
                }
            }
        }
        bindRows(mylistdatos);
    }

    /**
     * Reads the "tables" array. The status comes from tableStatusCodeFromV5, and tables whose code
     * is "0" are skipped here before any other field is read. Number comes from table_number or
     * number, customer from customer_name or customer_name_snapshot, and diners from diners or
     * pax.
     */
    public void Pasar_Json_V5(JSONObject json_cliente) {
        Peticion_en_curso = false;
        JSONArray json_tables = null;
        logD(TAG, "Proceso json mesas V5 con VISUAL MESAS CLIENTES");
        if (json_cliente != null)
            json_tables = json_cliente.optJSONArray("tables");
        mylistdatos = new ArrayList<HashMap<String, String>>();
        if (json_tables != null) {
            for (int i = 0; i < json_tables.length(); i++) {
                JSONObject table = json_tables.optJSONObject(i);
                if (table == null)
                    continue;
                String estado = tableStatusCodeFromV5(table);
                if ("0".equals(estado))
                    continue;
                String mesa = String.valueOf(table.optInt("table_number",
                        table.optInt("number", 0)));
                String cliente = table.optString("customer_name",
                        table.optString("customer_name_snapshot", ""));
                addActiveTableRow(parseInt(mesa), table.optInt("diners",
                        table.optInt("pax", 0)), cliente, estado);
            }
        }
        bindRows(mylistdatos);
    }

    /**
     * Entries with a number of 0 or below, or with status "0", add no row. Any status other than
     * "2" is stored as open "1", so "3" shows as open. Negative diner counts become 0. Callers
     * must create mylistdatos first, because rows are appended to it.
     */
    private void addActiveTableRow(int mesa, int comensales,
                                   String cliente, String estado) {
        if (mesa <= 0 || "0".equals(estado))
            return;

        cliente = safe(cliente).trim();
        // Blank names and placeholder names get the no-customer text, and has_customer is set to
        // "0" so bindRows sorts them after the named rows.
        boolean has_customer = hasNamedCustomer(cliente);
        HashMap<String, String> row = new HashMap<String, String>();
        row.put("cliente", has_customer
                ? cliente
                : ctx.getString(R.string.active_tables_no_customer));
        row.put("cliente_auxiliar", ctx.getString(has_customer
                ? R.string.active_tables_customer_action
                : R.string.active_tables_no_customer_action));
        row.put("has_customer", has_customer ? "1" : "0");
        row.put("mesa", String.valueOf(mesa));
        row.put("comensales", String.valueOf(Math.max(0, comensales)));
        row.put("estado_codigo", "2".equals(estado) ? "2" : "1");
        row.put("estado", ctx.getString("2".equals(estado)
                ? R.string.active_tables_status_account
                : R.string.active_tables_status_open));
        mylistdatos.add(row);
    }

    private void bindRows(ArrayList<HashMap<String, String>> rows) {
        // Rows with a named customer first (by name), then by table number
        Collections.sort(rows, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> left, HashMap<String, String> right) {
                boolean left_customer = "1".equals(left.get("has_customer"));
                boolean right_customer = "1".equals(right.get("has_customer"));
                // Example: ("beta", 5), (no customer, 2), ("Alpha", 9) sort as Alpha 9, beta 5,
                // then table 2, because the name comparison ignores case and unnamed rows order
                // only by number.
                if (left_customer != right_customer)
                    return left_customer ? -1 : 1;
                if (left_customer) {
                    int by_customer = safe(left.get("cliente")).compareToIgnoreCase(
                            safe(right.get("cliente")));
                    if (by_customer != 0)
                        return by_customer;
                }
                return Integer.compare(parseInt(left.get("mesa")), parseInt(right.get("mesa")));
            }
        });
        // A new adapter is made on each call; the from and to arrays pair the map keys with the
        // label ids by position.
        SpecialAdapterTablePanel listAdapter = new SpecialAdapterTablePanel(
                this.getCtx(), rows,
                R.layout.detalle_listado_mesas_activas,
                new String[]{"cliente", "cliente_auxiliar", "estado", "mesa", "comensales"},
                new int[]{R.id.lbl_cliente, R.id.lbl_cliente_auxiliar,
                        R.id.lbl_estado, R.id.lbl_mesa, R.id.lbl_comensales});
        listViewTablePanel.setAdapter(listAdapter);
    }

    private boolean hasNamedCustomer(String customer) {
        // Locale.ROOT keeps the uppercase comparison independent of the device language. For
        // example, " unknown " trims and uppercases to UNKNOWN and so counts as no customer.
        String normalized = safe(customer).trim().toUpperCase(Locale.ROOT);
        return !normalized.equals("")
                && !normalized.equals("DESCONOCIDO")
                && !normalized.equals("UNKNOWN")
                && !normalized.equals("SIN CLIENTE");
    }

    private String tableStatusCodeFromV5(JSONObject table) {
        // A non-blank status_code is returned as it is, even when it is not 0, 1 or 2;
        // addActiveTableRow then treats any value except "2" as open.
        String explicit_code = table.optString("status_code", "").trim();
        if (!explicit_code.equals(""))
            return explicit_code;
        String status = table.optString("status", "").toLowerCase();
        if ("proforma".equals(status) || table.optBoolean("proforma", false))
            return "2";
        if ("open".equals(status) || "opened".equals(status))
            return "1";
        // Any other or missing status text gives "0", so that table is left out of the list.
        return "0";
    }

    /**
     * @return the activity
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * @param activity the activity to set
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    private static void logD(String tag, String message) {
        if (show_log)
            AppLog.d(tag, message);
    }

    private int dp(int dp) {
        // Rounds to the nearest pixel; for example, 21 dp at density 2.625 is 55.125, which gives
        // 55 px.
        return Math.round(dp * res.getDisplayMetrics().density);
    }

    /**
     * A null, blank or non-numeric value gives 0 instead of throwing; the sort and the click
     * handler both depend on this.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(safe(value).trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

}
