/*
 * Drives a single Waylet QR payment for a ticket. It reads the QR content, transaction id and
 * amount in cents from the launching intent, posts a payment start request, then polls the payment
 * status until the server reports PAID or INVALID or the user leaves. Requests go out through
 * AsyncUrlGet with this activity as the AsyncResponse delegate, so server replies arrive in
 * processFinish, which dispatches on the "process" name and updates the screen on the UI thread. A
 * background thread, started once from onResume, re-sends the status check while review_pay_status
 * is true, and onDestroy stops it. Results go back to the caller as string extras on the intent
 * that started the activity, always with RESULT_OK.
 */
package pos.bralato.virtuapos;

import DorroRex.AsyncResponse;
import DorroRex.AsyncUrlGet;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.app.R;

import controles.ReviewedActivityAppearance;

import belriNix.Money;

import functions.DialogFunctions;
import functions.Functions;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.Globals;

//-----------------------------------------------------------------------------------------------------------
public class WayletPayActivity extends Activity implements AsyncResponse {
//-----------------------------------------------------------------------------------------------------------

    private static String TAG = "ClsWayletPayActivity"; //Para depuración

    //-----------------------------------------------------------------------------------------------------------
    //variables globales <inicio>
    //-----------------------------------------------------------------------------------------------------------
    private boolean ver_log = true;
    /**
     * Status-check button. It stays hidden until a start or status reply arrives, or until preview
     * mode shows it.
     */
    private Button btn_barras = null; //Boton para comprobar estado del proceso de pago

    /**
     * Hidden by sendAsyncWayletUrlData on every request and shown again when a reply needs user
     * action. Pressing it returns "error" with zero amounts.
     */
    private Button btn_waylet_cancel = null; //Boton para cancelar el proceso

    /**
     * Shown only after a PAID status. It returns the same extras that the PAID branch of
     * processFinish has already set.
     */
    private Button btn_waylet_ok = null; //Boton para finalizar cuando se ha pagado el ticket total

    /**
     * Exit goes through onBackPressed, so leaving always asks for confirmation first.
     */
    private Button btn_waylet_exit = null; //Boton salir de la actividad
    private TextView txt_title = null; //Label Titulo
    private TextView txt_info = null; // Texto que muestra información
    /**
     * Shows int_paycents as currency; the text is set in onResume.
     */
    private TextView txt_amount = null;

    /**
     * The intent that started the activity, read in onResume. Result extras are written onto this
     * same object, so it goes back carrying its original extras too. It is null until the first
     * onResume.
     */
    private Intent intent = null; //Intent recibido, se devuelve con el resultado

    /**
     * Parsed from the "paycents" string extra; a missing or non-numeric value gives 0. It is sent
     * unchanged as "total" in the start request.
     */
    private Integer int_paycents = 0; //Importe del total a pagar expresado en 12345 -> indica 123.45 euros

    /**
     * Sent as transactionId in both start and status requests and echoed back in every result.
     */
    private String transactionuuid = ""; //Identificar el proceso actual

    /**
     * Sent unchanged as qrContent in the start request; empty when the extra is missing.
     */
    private String qrWaylet = ""; // Información recibida del qrcode

    /**
     * Holds this activity; it is passed to AsyncUrlGet so replies come back to processFinish.
     */
    private AsyncResponse delegate = null; //Interfaz para comunicación asincrona

    /**
     * Also this activity; used as the context for requests, dialogs and runOnUiThread calls from
     * the worker thread.
     */
    private Activity activity = null;

    /**
     * Works as a "ready for the next poll" flag. waylet_test_transaction clears it before sending
     * and every status reply sets it again, so the repeating thread does not send while its
     * previous check is unanswered. PAID, INVALID and a failed start leave it false to stop
     * polling.
     */
    private Boolean review_pay_status = false; // Indicador si solicitamos detalles de pago

    /**
     * Created once by RepeatTask, then interrupted and released in onDestroy.
     */
    private Thread repeatTaskThread; //Referencia a la tarea
    /**
     * Milliseconds the repeating thread sleeps per turn: 1000 when the start succeeds, 1500 after
     * each poll it sends, and 10000 while no check is pending.
     */
    private Integer send_back_is_sending_sleep = 10000; // Tiempo de espera entre peticiones de estado

    /**
     * Discount in cents, read from a PAID status reply and returned as a string; it stays 0 until
     * then.
     */
    private Integer discount_cents = 0;

    /**
     * Ticket amount in cents from the same PAID reply; also returned as a string and 0 until then.
     */
    private Integer ticket_cents = 0;

    /**
     * Written on the UI thread in onDestroy and read by the worker loop; volatile makes the loop
     * see the change.
     */
    private volatile boolean repeatTaskActive = false;
    /**
     * Set from the "test_preview" extra on every onResume. While it is true, no request is ever
     * sent.
     */
    private boolean previewMode = false;
    /**
     * Ensures the start request and the repeating thread happen only on the first non-preview
     * onResume, since onResume runs again after every pause.
     */
    private boolean paymentStarted = false;

    //-----------------------------------------------------------------------------------------------------------
    //variables globales <final>
    //-----------------------------------------------------------------------------------------------------------


    //-----------------------------------------------------------------------------------------------------------
    //onCreate <Inicio>
    //-----------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Android requires the title feature to be requested before setContentView, otherwise it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);   //Quitar barra de titulo
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Orientation is locked from a global option. adaptPortraitLayout later checks the actual
        // configuration, not this flag.
        if (Globals.opt_montar_pantalla_horizontal)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //Solo vertical

        if (Globals.opt_montar_pantalla_horizontal) {
            AppLog.d(TAG, "--->Redimensiando SCREEN_ORIENTATION_LANDSCAPE ");
            setContentView(R.layout.waylet_pay); // landscape
        } else {
            AppLog.d(TAG, "--->Redimensiando SCREEN_ORIENTATION_PORTRAIT ");
            setContentView(R.layout.waylet_pay);  // Estamos en portrait
        }
        // Posted, so it runs after onCreate returns, once the content view and
        // applyConfiguredStyle's styling are in place. It can therefore override that styling.
        getWindow().getDecorView().post(() -> ReviewedActivityAppearance.apply(this));
        delegate = this; //Interfaz de respuesta async
        activity = this; // Interfaz para poder utilizar runThread
        // The root container must exist in the waylet_pay layout, because the cast and the call
        // use it directly.
        Functions.setMarginsToContainer((LinearLayout)findViewById(R.id.wayletPaymentRoot));
        //----------------------------------------------------------------------------------
        //  vincular objetos java con los de la vista
        //----------------------------------------------------------------------------------

        txt_title = (TextView) findViewById(R.id.textTitle);
        txt_info = (TextView) findViewById(R.id.textInfo);
        txt_amount = (TextView) findViewById(R.id.textWayletAmount);
        txt_title.setText(R.string.waylet_payment_title);
        // Initial text before any request is sent; updateStatus colours it as neither paid nor
        // error.
        updateStatus(getString(R.string.waylet_payment_starting));

        //----------------------------------------------------------------------------------
        //Boton comprobar estado del pago
        //----------------------------------------------------------------------------------

        btn_barras = (Button) findViewById(R.id.buttonConnectivity);

        btn_barras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.d(TAG, "pulsado btn_barras");
                // In preview mode this only refreshes the preview text. Otherwise it sends a
                // status check and pauses automatic polling until the reply arrives.
                waylet_test_transaction(); // Enviar petición para solicitar información pago

            }

        });

        //----------------------------------------------------------------------------------
        //Boton Cancelar la operación
        //----------------------------------------------------------------------------------

        btn_waylet_cancel = (Button) findViewById(R.id.btn_waylet_cancel);

        btn_waylet_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.d(TAG, "pulsado btn_cancel");
                // Cancelling still returns RESULT_OK, so the caller must read "wayletpayment" to
                // tell failure from success. Every extra is a string, including the amounts "0".
                intent.putExtra("wayletpayment", "error"); //Indicador de que el pago no se ha completado
                intent.putExtra("transactionuuid", transactionuuid); //Identificar la transacción
                intent.putExtra("discount_cents", "0");
                intent.putExtra("ticket_cents", "0");
                setResult(RESULT_OK, intent); //Devolver el resultado
                finish(); //Salir de momento
            }
        });

        //----------------------------------------------------------------------------------
        //Boton OK
        //----------------------------------------------------------------------------------

        btn_waylet_ok = (Button) findViewById(R.id.buttonDb);
        btn_waylet_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.d(TAG, "pulsado btn_cancel");
                // Returns the amounts saved from the last PAID reply. If no PAID reply came, both
                // are still "0".
                intent.putExtra("wayletpayment", "ok"); //Indicador de pago correcto
                intent.putExtra("transactionuuid", transactionuuid); //Identificar la transacción
                intent.putExtra("discount_cents", String.valueOf(discount_cents));
                intent.putExtra("ticket_cents", String.valueOf(ticket_cents));

                setResult(RESULT_OK, intent); //Devolver el resultado
                finish(); //Salir de momento
            }
        });

        //----------------------------------------------------------------------------------
        //Boton Salir
        //----------------------------------------------------------------------------------

        btn_waylet_exit = (Button) findViewById(R.id.btn_waylet_exit);

        btn_waylet_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same confirmation dialog as the back key.
                onBackPressed();
            }
        });

        // Must run after all buttons and text views are looked up, because the styling helpers use
        // those fields.
        applyConfiguredStyle();

        //Estados iniciales
        btn_waylet_cancel.setVisibility(View.GONE);
        btn_waylet_ok.setVisibility(View.GONE);
        btn_barras.setVisibility(View.GONE);


    }

    //-----------------------------------------------------------------------------------------------------------
    //onCreate <Final>
    //-----------------------------------------------------------------------------------------------------------
    private void applyConfiguredStyle() {
        // Chooses the modern or classic look from a global setting each time the activity is
        // created. The portrait compaction at the end applies to both looks.
        boolean modernStyle = Globals.useModernButtonStyle(this);
        LinearLayout root = (LinearLayout) findViewById(R.id.wayletPaymentRoot);
        LinearLayout surface = (LinearLayout) findViewById(R.id.wayletPaymentSurface);
        LinearLayout header = (LinearLayout) findViewById(R.id.wayletPaymentHeader);
        LinearLayout amountCard = (LinearLayout) findViewById(R.id.wayletAmountCard);
        TextView subtitle = (TextView) findViewById(R.id.wayletPaymentSubtitle);
        TextView help = (TextView) findViewById(R.id.wayletPaymentHelp);

        root.setBackgroundResource(modernStyle ? R.drawable.modern_kitchen_modal_bg : R.drawable.background_top_screen_container);
        surface.setBackgroundColor(getResources().getColor(modernStyle ? R.color.autonopos_background : R.color.sellScreenBackgroundColor));
        amountCard.setBackgroundResource(modernStyle ? R.drawable.modern_kitchen_item_bg : R.drawable.config_screen_row_bg);
        help.setBackgroundResource(modernStyle ? R.drawable.modern_kitchen_item_bg : R.drawable.config_screen_row_bg);
        subtitle.setTextColor(getResources().getColor(modernStyle ? R.color.ui_secondary_text : R.color.ui_legacy_light_text));
        if (modernStyle) {
            header.setBackgroundResource(R.drawable.modern_kitchen_header_bg);
            txt_title.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            txt_title.setTextColor(getResources().getColor(R.color.ui_header_text));
            // In the modern look styleActionButton passes only the icon on. The background,
            // colours and icon size given here matter only in the classic branch.
            styleActionButton(btn_waylet_exit, R.drawable.modern_nav_button_bg, R.drawable.ui_icon_exit, getResources().getColor(R.color.ui_navigation_text), getResources().getColor(R.color.ui_navigation_text), 24);
            styleActionButton(btn_barras, R.drawable.dialog_question_primary_button, R.drawable.modern_fn_actualizar, getResources().getColor(R.color.dialogQuestionPrimaryTextColor), getResources().getColor(R.color.dialogQuestionPrimaryTextColor), 25);
            int iconColor = getResources().getColor(R.color.dialogQuestionSecondaryTextColor);
            styleActionButton(btn_waylet_cancel, R.drawable.dialog_question_secondary_button, R.drawable.modern_fn_cancelar, iconColor, iconColor, 25);
            styleActionButton(btn_waylet_ok, R.drawable.dialog_question_primary_button, R.drawable.modern_confirm_white, getResources().getColor(R.color.dialogQuestionPrimaryTextColor), getResources().getColor(R.color.dialogQuestionPrimaryTextColor), 25);
        } else {
            header.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            txt_title.setBackgroundResource(R.drawable.style_title_show_screen);
            txt_title.setTextColor(getResources().getColor(R.color.titleLabelTextColor));
            int classicActionTextColor = getResources().getColor(R.color.colorGlobalTitleText);
            // An icon tint of 0 leaves classic icons in their own colours.
            styleActionButton(btn_waylet_exit, R.drawable.classic_bottom_action_button, R.drawable.salir, classicActionTextColor, 0, 30);
            styleActionButton(btn_barras, R.drawable.classic_bottom_action_button, R.drawable.interrogante, classicActionTextColor, 0, 30);
            styleActionButton(btn_waylet_cancel, R.drawable.classic_bottom_action_button, R.drawable.classic_action_cancel_icon, classicActionTextColor, 0, 30);
            styleActionButton(btn_waylet_ok, R.drawable.classic_bottom_action_button, R.drawable.classic_action_confirm_icon, classicActionTextColor, 0, 30);
        }
        adaptPortraitLayout(amountCard, header);
    }

    private void adaptPortraitLayout(LinearLayout amountCard, LinearLayout header) {
        // Checks the real current orientation, so in landscape the XML layout is left untouched.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            return;
        }
        ViewGroup.LayoutParams exitParams = btn_waylet_exit.getLayoutParams();
        // Sizes are in dp and converted to pixels; at density 2.0 the exit button becomes 232 px
        // wide.
        exitParams.width = dp(116);
        btn_waylet_exit.setLayoutParams(exitParams);
        // Dimension resources are read already converted to pixels, hence COMPLEX_UNIT_PX.
        btn_waylet_exit.setTextSize(TypedValue.COMPLEX_UNIT_PX, btn_waylet_exit.getResources().getDimension(R.dimen.ui_type_action_16sp));
        txt_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, txt_title.getResources().getDimension(R.dimen.ui_type_title_18sp));
        txt_title.setMaxLines(2);
        txt_title.setPadding(dp(6), 0, dp(6), 0);
        // In portrait the amount card stacks its children vertically and grows to fit them.
        amountCard.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams amountParams = amountCard.getLayoutParams();
        amountParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        amountCard.setLayoutParams(amountParams);
        amountCard.setPadding(dp(16), dp(14), dp(16), dp(14));
        // The first and third children become full-width rows, and the second becomes a full-width
        // 1 dp line with 10 dp above and below. With fewer than three children these params are
        // left unchanged.
        if (amountCard.getChildCount() >= 3) {
            View row1 = amountCard.getChildAt(0);
            View row2 = amountCard.getChildAt(1);
            View row3 = amountCard.getChildAt(2);
            row1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams divider = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
            divider.setMargins(0, dp(10), 0, dp(10));
            row2.setLayoutParams(divider);
        }
        txt_amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, txt_amount.getResources().getDimension(R.dimen.ui_type_body_28sp));
        txt_amount.setGravity(Gravity.CENTER);
        txt_amount.setSingleLine(true);
        // Clearing the minimum width lets the single-line status shrink to the portrait width.
        txt_info.setMinWidth(0);
        txt_info.setTextSize(TypedValue.COMPLEX_UNIT_PX, txt_info.getResources().getDimension(R.dimen.ui_type_body_16sp));
        txt_info.setGravity(Gravity.CENTER);
        txt_info.setSingleLine(true);
        txt_info.setPadding(dp(12), dp(8), dp(12), dp(8));
        LinearLayout actions = (LinearLayout) findViewById(R.id.wayletPaymentActions);
        // Spacer views between the action buttons are hidden so the weighted buttons fill the row.
        for (int i = 0; i < actions.getChildCount(); i++) {
            android.view.View child = actions.getChildAt(i);
            if (child instanceof Space) {
                child.setVisibility(View.GONE);
            }
        }
        compactPortraitAction(btn_barras);
        compactPortraitAction(btn_waylet_cancel);
        compactPortraitAction(btn_waylet_ok);
    }

    private void compactPortraitAction(Button button) {
        // Width 0 with weight 1 gives each compacted button an equal share of the row, at 66 dp
        // high.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(66), 1f);
        params.setMargins(dp(3), 0, dp(3), 0);
        button.setLayoutParams(params);
        // Index 0 is the left drawable; it moves to the top slot so the icon sits above the text.
        // A button with no left drawable ends up with no icon.
        Drawable icon = button.getCompoundDrawables()[0];
        if (icon != null) {
            int iconSize = dp(22);
            // Bounds must be set explicitly, because setCompoundDrawables uses the drawable's
            // current bounds rather than its intrinsic size.
            icon.setBounds(0, 0, iconSize, iconSize);
        }
        button.setCompoundDrawables((Drawable) null, icon, (Drawable) null, (Drawable) null);
        button.setCompoundDrawablePadding(dp(2));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getResources().getDimension(R.dimen.ui_type_action_13sp));
        button.setMaxLines(2);
        button.setPadding(dp(2), dp(3), dp(2), dp(3));
    }

    private void styleActionButton(Button button, int backgroundResource, int iconResource, int textColor, int iconTint, int iconDp) {
        // In the modern look the button goes to ReviewedActivityAppearance with only its icon, and
        // the remaining arguments are ignored.
        if (Globals.useModernButtonStyle(this)) {
            ReviewedActivityAppearance.action(button, iconResource);
            return;
        }

        button.setBackgroundResource(backgroundResource);
        button.setTextColor(textColor);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setPadding(dp(8), 0, dp(8), 0);
        // Clearing the state list animator removes the default press elevation animation, so the
        // custom background looks flat.
        button.setStateListAnimator(null);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        // mutate gives this button its own drawable state, so the bounds and colour filter below
        // do not change other users of the same resource.
        Drawable icon = getResources().getDrawable(iconResource).mutate();
        int iconSize = dp(iconDp);
        icon.setBounds(0, 0, iconSize, iconSize);
        if (iconTint != 0) {
            // SRC_IN recolours the icon's opaque pixels with iconTint and keeps its shape.
            icon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        button.setCompoundDrawables(icon, null, null, null);
        button.setCompoundDrawablePadding(dp(10));
    }

    private void updateStatus(String status) {
        // Guards against calls made before onCreate has bound the view.
        if (txt_info == null) return;
        String safeStatus = valueOrEmpty(status);
        // A null or blank status shows the starting text. The colouring below still works on the
        // empty string, which gives the neutral style.
        txt_info.setText(safeStatus.equals("") ? getString(R.string.waylet_payment_starting) : safeStatus);
        String upper = safeStatus.toUpperCase(Locale.ROOT);
        // Matching is on upper-cased text, so "paid" and "Pagado" both count, and the paid check
        // wins over the error check. For example, "PENDING" matches neither and gets the warning
        // background and text colour.
        boolean paid = upper.contains("PAID") || upper.contains("PAGADO") || upper.contains("APROBADO") || upper.equals("OK");
        boolean error = upper.contains("ERROR") || upper.contains("INVALID") || upper.contains("RECHAZ");
        txt_info.setBackgroundResource(paid ? R.drawable.active_table_status_open_bg :
                error ? R.drawable.config_screen_action_danger : R.drawable.active_table_status_account_bg);
        txt_info.setTextColor(getResources().getColor(paid ? R.color.ui_success_text :
                error ? R.color.ui_danger_text : R.color.ui_warning_text));
    }

    private String valueOrEmpty(String value) {
        // Turns null into "" and trims spaces, so " 123 " still parses in parseInt.
        return value == null ? "" : value.trim();
    }

    private int parseInt(String value, int fallback) {
        // Any failure, whether null, blank, decimal or beyond int range, returns the fallback. For
        // example, "12.50" gives the fallback because only whole numbers parse.
        try {
            return Integer.parseInt(valueOrEmpty(value));
        } catch (Exception e) {
            return fallback;
        }
    }

    private int dp(int value) {
        // Rounds the density-scaled value; dp(22) at density 1.5 gives 33 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDestroy() {
        // Clearing both flags and interrupting the sleeping thread makes the loop end instead of
        // posting more checks to a destroyed activity.
        repeatTaskActive = false;
        review_pay_status = false;

        if (repeatTaskThread != null) {
            repeatTaskThread.interrupt();
            // Cleared so a later RepeatTask call would create a fresh thread.
            repeatTaskThread = null;
        }

        super.onDestroy();
        AppLog.d(TAG, "onDestroy");
    }

    //-----------------------------------------------------------------------------------------------------------
    //onResume <Inicio> ESTE PM SE PUEDE INICIAR VARIAS VECES
    //-----------------------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        AppLog.d(TAG, "onResume android_idtpv=" + Globals.android_idtpv);

        // Re-read on every resume, so in preview mode the amount, status and buttons follow the
        // current extras each time.
        intent = this.getIntent();
        Bundle b = (intent==null ? null: intent.getExtras());
        qrWaylet = (b == null) ? "" : valueOrEmpty(b.getString("qrcode")); //Contenido del qrcode
        AppLog.d(TAG, "on Intent qrcode->" + qrWaylet);
        transactionuuid = (b == null) ? "" : valueOrEmpty(b.getString("transactionuuid")); //Identificador interno de transacción
        AppLog.d(TAG, "on Intent transactionuuid->" + transactionuuid);

        // For example, "12345" becomes 12345 cents and is shown as 123.45 in the screen's currency
        // format. Dividing by 100.0 keeps the cents.
        int_paycents = parseInt((b == null) ? null : b.getString("paycents"), 0); // Convertir importe en cents a int
        txt_amount.setText(Money.formatForScreenWithSymbol(int_paycents.intValue() / 100.0));

        // Preview returns before paymentStarted is set, so it never sends a request or starts the
        // thread, and the OK button stays hidden.
        previewMode = b != null && b.getBoolean("test_preview", false);
        if (previewMode) {
            String previewStatus = valueOrEmpty(b.getString("preview_status"));
            updateStatus(previewStatus.equals("") ? getString(R.string.waylet_payment_preview_status) : previewStatus);
            btn_barras.setVisibility(View.VISIBLE);
            btn_waylet_cancel.setVisibility(View.VISIBLE);
            btn_waylet_ok.setVisibility(View.GONE);
            return;
        }

        if (paymentStarted) {
            return;
        }
        // Set before the calls, so later resumes skip them even if the start request fails.
        paymentStarted = true;
        updateStatus(getString(R.string.waylet_payment_starting));
        iniciar_waylet_payment(); // Iniciar operación
        // The thread starts now but sends status checks only after processFinish has enabled
        // review_pay_status.
        RepeatTask(); // Programar transiciones repetitivas
    }

    //---------------------------------------------------------------------------------------------------------
    //iniciar_waylet_payment <inicio> CRITICAL
    //---------------------------------------------------------------------------------------------------------

    public void iniciar_waylet_payment() {

        // Builds the start body: commerce id, QR content, transaction id, and an amounts object in
        // cents where only total is non-zero. For example, paycents "1250" sends total 1250 with
        // cashback, discount and money at 0.
        JSONObject jsonobj = new JSONObject();
        JSONObject jsonobj_amounts = new JSONObject();
        try {
            jsonobj.put("commerceId",Globals.waylet_commerceId); //Identificador comercio
            jsonobj.put("qrContent",qrWaylet); //información del qrcode
            jsonobj.put("transactionId", transactionuuid); // ID que identificara la transacción

            jsonobj_amounts.put("total", int_paycents); //Importe integer en céntimos
            jsonobj_amounts.put("cashback", 0);
            jsonobj_amounts.put("discount",0);
            jsonobj_amounts.put("money",0);

            jsonobj.put("amounts", jsonobj_amounts); // Se añade al Json principal

            int waylet_timeout= Globals.waylet_timeout; //Timeout llamada
            AppLog.d(TAG, "Params timeout Enviado" + String.valueOf(waylet_timeout));
            // true selects a POST. The reply reaches processFinish under the process name
            // "wayletpaymentsstart".
            sendAsyncWayletUrlData(jsonobj, "/payments", "wayletpaymentsstart",waylet_timeout, true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }//------------------------------------------------------------------------------------------------------------
    //    iniciar_waylet_payment <final>
    //------------------------------------------------------------------------------------------------------------

    //---------------------------------------------------------------------------------------------------------
    //waylet_test_transaction <inicio> CRITICAL
    //---------------------------------------------------------------------------------------------------------

    public void waylet_test_transaction() {

        // In preview mode no request is sent and the polling flag is left alone.
        if (previewMode) {
            updateStatus(getString(R.string.waylet_payment_preview_status));
            return;
        }

        JSONObject jsonobj = new JSONObject();
        JSONObject jsonobj_amounts = new JSONObject();
        try {
            // A status check carries only the transaction id.
            jsonobj.put("transactionId", transactionuuid); // ID que identificara la transacción

            int waylet_timeout= Globals.waylet_timeout; //Timeout llamada
            AppLog.d(TAG, "Params timeout Enviado" + String.valueOf(waylet_timeout));
            // Cleared before sending so the repeating thread waits for this reply. processFinish
            // sets it again when any status reply arrives.
            review_pay_status = false;
            // false selects a GET on the same "/payments" path. The reply is routed by the name
            // "wayletpaymentstest".
            sendAsyncWayletUrlData(jsonobj, "/payments", "wayletpaymentstest",waylet_timeout, false);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }//------------------------------------------------------------------------------------------------------------
    //    waylet_test_transaction <final>
    //------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------
    //sendAsyncWayletUrlData (Usado por Waylet)
    //SOLO SE AÑADE EL WAYLETKEY COMO ADDTIONALPARAS
    //-----------------------------------------------------------------------------------------------------------
    private void sendAsyncWayletUrlData(JSONObject jsonobj,  String urlcontext, String processname, Integer timeout_milis, boolean send_post_request){

        AppLog.d(TAG, "sendAsyncUrlData :"+String.valueOf(processname));
        // With versionDemoConnected set, no request is created, so processFinish is never called
        // and the screen keeps its current status.
        if (!Globals.versionDemoConnected) { // En versiones demo no se conecta al servidor

            AsyncUrlGet asyncConfigWayletMaft = new AsyncUrlGet();
            String url_maft="";

            // The base URL is chosen on every call from the production flag, then urlcontext such
            // as "/payments" is appended.
            if (Globals.token_waylet_production==false)
                url_maft=Globals.url_waylet_development;
            else
                url_maft=Globals.url_waylet_production;


            // The reply comes back to processFinish here because delegate is this activity.
            asyncConfigWayletMaft.initialice(activity, delegate, url_maft+urlcontext, jsonobj, timeout_milis);
            asyncConfigWayletMaft.processName = processname; // Forzar el nombre del proceso
            asyncConfigWayletMaft.sendPostRequest=send_post_request; // POST o GET
            asyncConfigWayletMaft.sendJsonAsBody=true; // Enviar Json como datos
            asyncConfigWayletMaft.visibleConnection = true; //Indicar si queremos visualizar la cuadro de conexión
            asyncConfigWayletMaft.addWayletKey = Globals.token_waylet; // Añadir api/key
            asyncConfigWayletMaft.execute();
        } //versionDemoConnected

        // Cancel is hidden while a request is out, and also in demo mode where none is sent.
        // Replies other than PAID show it again.
        btn_waylet_cancel.setVisibility(View.GONE);
        AppLog.d(TAG, "sendAsyncUrlData :FIN:");
    } // sendAsyncUrlData
    //-----------------------------------------------------------------------------------------------------------
    //sendAsyncWayletUrlData <Final>
    //-----------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------
    //onBackPressed <Inicio>
    //-----------------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        if (ver_log) AppLog.d(TAG, "onBackPressed Called");
        // Only the "yes" answer finishes the activity. No result is set here, so the caller
        // receives any result set earlier, or RESULT_CANCELED if none was.
        DialogFunctions.askQuestionWithCallback(
                activity,
                getString(R.string.waylet_exit_title),
                getString(R.string.waylet_cancel_operation_question),
                getApplicationContext().getResources().getString(R.string.tpv_texto_si),
                getApplicationContext().getResources().getString(R.string.tpv_texto_no),
                () -> finish(),
                null);
    }//onBackPressed <Final>

    // **************************************************************************************************
    // processFinish <inicio>
    // Esta llamada es asincrona, se llama cuando acaba la petición al servidor
    //**************************************************************************************************
    @Override
    public void processFinish(String processName, Boolean boolean_result, String stringresult_from_servidor) {
        AppLog.d(TAG,"processFinish:");
        JSONObject jsonObjectTotal;
        AppLog.d(TAG, "REcibido processFinish= : " + String.valueOf(stringresult_from_servidor.length()));
        try {
            // The reply must be JSON with "process" and "result" strings. Unparsable text or a
            // missing key throws JSONException, which is printed and leaves the screen unchanged.
            jsonObjectTotal = new JSONObject(stringresult_from_servidor);			//El resultado es un jsonobject

            // The two process checks are separate ifs, but a reply matches at most one because the
            // names differ.
            if (jsonObjectTotal.getString("process").equals("wayletpaymentsstart")) { // Iniciar proceso de pago
                if (jsonObjectTotal.getString("result").equals("ok")) {   	// Todo correcto
                    AppLog.d(TAG, "REcibido processFinish Sin datos!= : " + stringresult_from_servidor);
                    // Screen changes go through runOnUiThread, which runs them at once on the UI
                    // thread and posts them from any other thread.
                    activity.runOnUiThread(new Runnable() { // Interfaz de usuario
                        @Override
                        public void run() {
                                updateStatus(getString(R.string.waylet_collection_started));
                                btn_waylet_cancel.setVisibility(View.VISIBLE);
                                btn_barras.setVisibility(View.VISIBLE); // Comprobar
                                // Por defecto vamos Pidiendo estado del proceso cobro
                                review_pay_status = true; // Activamos el status
                                // This shortens the thread's next wait. The first check is sent
                                // straight away below, and that call clears review_pay_status
                                // until its reply arrives.
                                send_back_is_sending_sleep = 1000; // Seleccionamos 1seg  de tiempo inicial
                                waylet_test_transaction(); // Solicitar primera actualización
                        }
                    });

                } else // Error al iniciar la transacción
                {
                activity.runOnUiThread(new Runnable() { // Interfaz de usuario
                @Override
                public void run() {
                    // After a failed start only cancel is offered, and with review_pay_status
                    // false the thread never polls.
                    updateStatus(getString(R.string.waylet_transaction_init_error));
                    btn_waylet_cancel.setVisibility(View.VISIBLE);
                    review_pay_status = false; //DEtener peticiones de estado
                }
                });
                }

            } // REcibido: inicio de pago


            if (jsonObjectTotal.getString("process").equals("wayletpaymentstest")) { // Estado del pago
                // Set on every status reply, successful or not, so the repeating thread sends
                // another check on its next turn.
                review_pay_status = true; //Activar comprobación
                if (jsonObjectTotal.getString("result").equals("ok")) {   	// Todo correcto
                    AppLog.d(TAG, "REcibido processFinish Sin datos!= : " + stringresult_from_servidor);
                    activity.runOnUiThread(new Runnable() { // Interfaz de usuario
                        @Override
                        public void run() {
                            try {
                                // "data" holds the payment as a JSON string and is parsed a second
                                // time here. A missing field throws JSONException, which is caught
                                // below, and the status button is still shown.
                                String data = jsonObjectTotal.getString("data");
                                AppLog.d(TAG, "processFinish->data=" + data);
                                JSONObject jsonObjectData = new JSONObject(data);
                                updateStatus(jsonObjectData.getString("status"));
                                // Only the exact "PAID" status completes the payment; updateStatus
                                // has already coloured it.
                                if (jsonObjectData.getString("status").equals("PAID")) {
                                    // Importes del pago
                                    JSONObject jsonObjectDataAmounts = jsonObjectData.getJSONObject("amounts");
                                    // Amounts come from the reply's "amounts" object; for example,
                                    // discount 150 and ticket 1100 are returned as "150" and
                                    // "1100". getInt throws if either is missing, and then nothing
                                    // is returned and the activity stays open.
                                    discount_cents = Integer.valueOf(jsonObjectDataAmounts.getInt("discount"));
                                    ticket_cents = Integer.valueOf(jsonObjectDataAmounts.getInt("ticket"));
                                    btn_waylet_cancel.setVisibility(View.GONE);
                                    btn_waylet_ok.setVisibility(View.VISIBLE);
                                    intent.putExtra("wayletpayment", "ok"); //Indicador de pago correcto
                                    intent.putExtra("transactionuuid", transactionuuid); //Identificar la transacción
                                    intent.putExtra("discount_cents", String.valueOf(discount_cents));
                                    intent.putExtra("ticket_cents", String.valueOf(ticket_cents));

                                    // Returns the same extras the OK button would, without waiting
                                    // for a tap.
                                    setResult(RESULT_OK, intent); //Devolver el resultado
                                    finish(); //Salir
                                    // Clearing the flag stops the repeating thread from sending
                                    // further checks before onDestroy runs.
                                    review_pay_status = false; //Parar la comprobación
                                    AppLog.d(TAG, "REcibido processFinish: PAID");
                                } else if (jsonObjectData.getString("status").equals("INVALID")) {
                                    btn_waylet_cancel.setVisibility(View.VISIBLE);
                                    btn_waylet_ok.setVisibility(View.GONE);
                                    review_pay_status = false; //Parar la comprobación
                                    AppLog.d(TAG, "REcibido processFinish: INVALID");
                                } else {
                                    // Any other status keeps polling at the 1.5 s rhythm, because
                                    // review_pay_status was set above.
                                    btn_waylet_cancel.setVisibility(View.VISIBLE);
                                    AppLog.d(TAG, "REcibido processFinish: ELSE");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            btn_barras.setVisibility(View.VISIBLE); // Comprobar


                        }
                    });

                } else // Error al consultar el estado
                {
                    // A failed status check shows the error text, but polling goes on because
                    // review_pay_status was already set to true.
                    activity.runOnUiThread(new Runnable() { // Interfaz de usuario
                        @Override
                        public void run() {
                            updateStatus(getString(R.string.waylet_transaction_init_error));
                            btn_waylet_cancel.setVisibility(View.VISIBLE);

                        }
                    });
                }

            } // REcibido: estado del pago



        } catch (JSONException e) {
            e.printStackTrace();
        } // jsonobject

        AppLog.d(TAG,"REcibido processFinish= : ");
    } // processFinish


    //---------------------------------------------------------------------------------------------------------
    //RepeatTask (inicio)
    //---------------------------------------------------------------------------------------------------------
    private void RepeatTask(){

        // The guard keeps at most one polling thread per activity instance.
        if (repeatTaskThread == null){
            repeatTaskActive = true;
            repeatTaskThread = new Thread() {
                @Override
                public void run() {
                    // The loop ends when onDestroy clears the flag or interrupts the thread.
                    while( repeatTaskActive && !Thread.currentThread().isInterrupted()){

                        // The decision runs on the UI thread, where the rest of the activity uses
                        // the flag and sends requests. The worker thread itself only sleeps.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppLog.d(TAG, "process SendBack:Run Waylet" + String.valueOf(review_pay_status));
                                if (review_pay_status) {
                                    AppLog.d(TAG, "process SendBack:Send new");
                                    waylet_test_transaction();
                                    // Checks run 1.5 s apart while replies keep coming in. The 10
                                    // s value below keeps the thread mostly asleep while no check
                                    // is pending.
                                    send_back_is_sending_sleep = 1500; // Seguimos consultando hasta que llegue la respuesta
                                }
                                else {
                                    AppLog.d(TAG, "process SendBack:Send send_back_is_sending_sleep");
                                    send_back_is_sending_sleep = 10000; // Sin comprobación activa, esperar más
                                }
                            }
                        });

                        try{
                            AppLog.d(TAG, "process SendBack:Sleep" + String.valueOf(send_back_is_sending_sleep));
                            // The wait uses the interval held at this moment. The runnable posted
                            // above may change it before or after this read.
                            Thread.sleep(send_back_is_sending_sleep);
                        }
                        catch(InterruptedException e){
                            // Restoring the interrupt flag makes the while condition fail, so an
                            // interrupt during sleep ends the loop.
                            Thread.currentThread().interrupt();
                        }

                    }
                } //run
            };
            repeatTaskThread.start();
        }

    }
    //---------------------------------------------------------------------------------------------------------
    //>>>>Función RepeatTask <final>
    //---------------------------------------------------------------------------------------------------------
}
