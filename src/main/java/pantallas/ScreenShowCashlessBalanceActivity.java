/*
 * Shows the balance and counters of a cashless card passed in as a JSON string extra, styles the
 * screen according to the modern-or-classic button setting, and can print the same figures as a
 * ticket. onCreate sets up a full-screen layout, applies the style, wires the exit and print
 * buttons, then parses the intent extra into currentCardData and fills the text views from it.
 * Printing rebuilds a ticket from that stored object, so the screen and the paper use the same
 * parsing helpers (resolveCardCode, readLong, resolveCounter, formatMoneyFromCents). Money fields
 * hold cents and are divided by 100 before formatting.
 */
package pantallas;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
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
import android.widget.TextView;

import com.app.R;

import controles.ReviewedActivityAppearance;
import controles.Tpv;

import belriNix.DateFormats;
import belriNix.Money;

import functions.DialogFunctions;
import functions.Functions;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.Globals;
import pos.bralato.Prefs;

public class ScreenShowCashlessBalanceActivity extends Activity {

    private static final String TAG = "ScreenCashlessBalance";

    private LinearLayout linearLayoutCashlessBalance = null;
    /**
     * Holds the card data parsed in onCreate so the print button prints exactly what the screen
     * shows; readCardData never returns null, so this is at worst an empty object.
     */
    private JSONObject currentCardData = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.d(TAG, "onCreate");

        // Window features must be requested before setContentView adds content, otherwise Android
        // throws, so this order has to stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.screen_cashless_balance);
        // Posting to the decor view defers the appearance pass until the view hierarchy is
        // attached and laid out, instead of running on views that are not yet measured.
        getWindow().getDecorView().post(() -> ReviewedActivityAppearance.apply(ScreenShowCashlessBalanceActivity.this));

        linearLayoutCashlessBalance = (LinearLayout) findViewById(R.id.linearLayoutCashlessBalance);
        // The container must be looked up before applyConfiguredStyle, which sets its background
        // and would hit a null reference otherwise.
        Functions.setMarginsToContainer(linearLayoutCashlessBalance);
        applyConfiguredStyle();

        final Button btnExit = (Button) findViewById(R.id.btn_volver);
        final Button btnPrint = (Button) findViewById(R.id.linearLayoutPrintCashlessBalance);

        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printCashlessBalance();
            }
        });

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Data is read only after styling, so fillFields writes into views whose text sizes and
        // line limits are already set.
        currentCardData = readCardData();
        fillFields(currentCardData);
    }

    /**
     * Picks one of two fixed sets of backgrounds and colours from the modern-style flag; the
     * modern branch returns early, so the classic header and title styling below never mixes with
     * it.
     */
    private void applyConfiguredStyle() {
        boolean modernStyle = Globals.useModernButtonStyle(this);
        LinearLayout cashlessBalanceSurface =
                (LinearLayout) findViewById(R.id.cashlessBalanceSurface);
        LinearLayout cashlessBalanceHeader =
                (LinearLayout) findViewById(R.id.cashlessBalanceHeader);
        LinearLayout cashlessBalanceCard =
                (LinearLayout) findViewById(R.id.cashlessBalanceCard);
        LinearLayout cashlessCountersCard =
                (LinearLayout) findViewById(R.id.cashlessCountersCard);
        TextView cashlessBalanceTitle =
                (TextView) findViewById(R.id.cashlessBalanceTitle);
        TextView cashlessBalanceSubtitle =
                (TextView) findViewById(R.id.cashlessBalanceSubtitle);
        Button btnExit = (Button) findViewById(R.id.btn_volver);
        Button btnPrint = (Button) findViewById(R.id.linearLayoutPrintCashlessBalance);

        // Portrait compaction runs first and applies in both styles, since it only changes sizes
        // and padding, not colours or backgrounds.
        adaptPortraitLayout(cashlessBalanceTitle, btnExit);
        linearLayoutCashlessBalance.setBackgroundResource(modernStyle
                ? R.drawable.modern_kitchen_modal_bg
                : R.drawable.background_top_screen_container);
        cashlessBalanceSurface.setBackgroundColor(getResources().getColor(modernStyle
                ? R.color.autonopos_background
                : R.color.sellScreenBackgroundColor));
        cashlessBalanceCard.setBackgroundResource(modernStyle
                ? R.drawable.modern_kitchen_item_bg
                : R.drawable.config_screen_row_bg);
        cashlessCountersCard.setBackgroundResource(modernStyle
                ? R.drawable.modern_kitchen_item_bg
                : R.drawable.config_screen_row_bg);
        cashlessBalanceSubtitle.setTextColor(getResources().getColor(modernStyle
                ? R.color.ui_secondary_text
                : R.color.ui_legacy_light_text));

        if (modernStyle) {
            cashlessBalanceHeader.setBackgroundResource(R.drawable.modern_kitchen_header_bg);
            cashlessBalanceTitle.setBackgroundColor(Color.TRANSPARENT);
            cashlessBalanceTitle.setTextColor(getResources().getColor(R.color.ui_header_text));
            // styleActionButton reads the modern flag again, so with modern style on, only the
            // icon resource passed here reaches ReviewedActivityAppearance.action.
            styleActionButton(btnExit,
                    R.drawable.modern_nav_button_bg,
                    R.drawable.ui_icon_exit,
                    getResources().getColor(R.color.ui_navigation_text),
                    getResources().getColor(R.color.ui_navigation_text),
                    24);
            styleActionButton(btnPrint,
                    R.drawable.config_screen_action_primary,
                    R.drawable.modern_document_action_print,
                    getResources().getColor(R.color.dialogQuestionPrimaryTextColor),
                    getResources().getColor(R.color.dialogQuestionPrimaryTextColor),
                    25);
            return;
        }

        cashlessBalanceHeader.setBackgroundColor(Color.TRANSPARENT);
        cashlessBalanceTitle.setBackgroundResource(R.drawable.style_title_show_screen);
        cashlessBalanceTitle.setTextColor(getResources().getColor(R.color.titleLabelTextColor));
        // In the classic branch an icon colour of 0 leaves both icons untinted, keeping the
        // drawables' own colours, at a 30 dp size.
        styleActionButton(btnExit,
                R.drawable.classic_bottom_action_button,
                R.drawable.salir,
                getResources().getColor(R.color.colorGlobalTitleText),
                0,
                30);
        styleActionButton(btnPrint,
                R.drawable.classic_bottom_action_button,
                R.drawable.imprimir,
                getResources().getColor(R.color.colorGlobalTitleText),
                0,
                30);
    }

    /**
     * Does nothing outside portrait; in portrait it narrows the exit button, shrinks title and
     * card text, lets the title wrap to two lines and compacts both money tiles.
     */
    private void adaptPortraitLayout(TextView cashlessBalanceTitle, Button btnExit) {
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            return;
        }

        ViewGroup.LayoutParams exitParams = btnExit.getLayoutParams();
        exitParams.width = dp(116);
        btnExit.setLayoutParams(exitParams);
        // getDimension already returns scaled pixels, so the size is set in PX units; setting it
        // as SP would scale it a second time.
        btnExit.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                btnExit.getResources().getDimension(R.dimen.ui_type_body_16sp));

        cashlessBalanceTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                cashlessBalanceTitle.getResources().getDimension(R.dimen.ui_type_title_18sp));
        cashlessBalanceTitle.setMaxLines(2);
        cashlessBalanceTitle.setPadding(dp(6), 0, dp(6), 0);

        TextView cashlessBalanceCard =
                (TextView) findViewById(R.id.textViewCashlessBalanceCard);
        cashlessBalanceCard.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                cashlessBalanceCard.getResources().getDimension(R.dimen.ui_type_body_16sp));
        cashlessBalanceCard.setSingleLine(true);

        compactBalanceTile((TextView) findViewById(R.id.textViewCashlessBalanceMoney));
        compactBalanceTile((TextView) findViewById(R.id.textViewCashlessBalanceFreeMoney));
    }

    private void compactBalanceTile(TextView amount) {
        // Skips views that are missing or not inside a LinearLayout, because the tile is reached
        // by casting the amount's parent.
        if (amount == null || !(amount.getParent() instanceof LinearLayout)) {
            return;
        }
        LinearLayout balanceTile = (LinearLayout) amount.getParent();
        ViewGroup.LayoutParams params = balanceTile.getLayoutParams();
        params.height = dp(142);
        balanceTile.setLayoutParams(params);
        balanceTile.setPadding(dp(8), dp(8), dp(8), dp(8));

        // The tile's first child is treated as its caption and is only resized when it really is a
        // TextView.
        if (balanceTile.getChildCount() > 0
                && balanceTile.getChildAt(0) instanceof TextView) {
            ((TextView) balanceTile.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.ui_type_body_14sp));
        }
        amount.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                amount.getResources().getDimension(R.dimen.ui_type_body_26sp));
        amount.setMaxLines(1);
    }

    /**
     * In modern style all arguments except iconRes are ignored; in classic style the button gets a
     * flat background, bold text, a left icon sized to iconDp and optionally tinted.
     */
    private void styleActionButton(Button button, int backgroundRes, int iconRes, int textColor, int iconColor, int iconDp) {
        if (Globals.useModernButtonStyle(this)) {
            ReviewedActivityAppearance.action(button, iconRes);
            return;
        }
        button.setBackgroundResource(backgroundRes);
        button.setTextColor(textColor);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setPadding(dp(8), 0, dp(8), 0);
        // Removing the state list animator drops the default elevation and press animation that
        // Material buttons apply on top of the custom background.
        button.setStateListAnimator(null);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // mutate() gives this button its own drawable state, so the bounds and colour filter below
        // do not leak into other users of the same resource.
        Drawable icon = getResources().getDrawable(iconRes).mutate();
        int size = dp(iconDp);
        // setCompoundDrawables uses the drawable's current bounds, unlike the intrinsic-bounds
        // variant, so bounds must be set first or the icon would not show at the intended size.
        icon.setBounds(0, 0, size, size);
        // 0 is used as "no tint", which means a fully transparent tint cannot be requested through
        // this parameter.
        if (iconColor != 0) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button.setCompoundDrawables(icon, null, null, null);
        button.setCompoundDrawablePadding(dp(10));
    }

    /**
     * Converts dp to pixels with the screen density and rounds; for example at density 1.5,
     * dp(116) gives 174 and dp(6) gives 9.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * A missing, blank or malformed extra yields an empty object, so every later lookup falls back
     * to its default instead of failing.
     */
    private JSONObject readCardData() {
        String cardJson = getIntent().getStringExtra("card_json");
        if (cardJson == null || cardJson.trim().isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(cardJson);
        } catch (JSONException e) {
            AppLog.e(TAG, "No se pudo leer el JSON de saldo cashless", e);
            return new JSONObject();
        }
    }

    /**
     * Missing amounts still show a formatted zero and missing counters show "0", because readLong
     * and resolveCounter return 0 rather than null; only an empty card code becomes the dash.
     */
    private void fillFields(JSONObject cardData) {
        setText(R.id.textViewCashlessBalanceCard, resolveCardCode(cardData));
        setText(R.id.textViewCashlessBalanceMoney, formatMoneyFromCents(readLong(cardData, "actual_money")));
        setText(R.id.textViewCashlessBalanceFreeMoney, formatMoneyFromCents(readLong(cardData, "actual_free_money")));
        setText(R.id.textViewCashlessBalanceCounter1, String.valueOf(resolveCounter(cardData, 1)));
        setText(R.id.textViewCashlessBalanceCounter2, String.valueOf(resolveCounter(cardData, 2)));
        setText(R.id.textViewCashlessBalanceCounter3, String.valueOf(resolveCounter(cardData, 3)));
        setText(R.id.textViewCashlessBalanceCounter4, String.valueOf(resolveCounter(cardData, 4)));
    }

    /**
     * Null or blank values are replaced by the dash string resource so no field is left empty on
     * screen.
     */
    private void setText(int viewId, String value) {
        TextView textView = (TextView) findViewById(viewId);
        if (value == null || value.trim().isEmpty()) {
            textView.setText(R.string.ui_symbol_dash);
            return;
        }
        textView.setText(value);
    }

    /**
     * The card name wins when it has non-blank text, otherwise the number is used; with neither
     * key present the result is "" and the screen shows the dash.
     */
    private String resolveCardCode(JSONObject cardData) {
        String cardName = cardData.optString("card_name", "");
        if (cardName.trim().isEmpty()) {
            return cardData.optString("card_number", "");
        }
        return cardName;
    }

    /**
     * A flat "counter_N" key takes priority over the "counters" array. For example,
     * {"counters":[{"card_counter":2,"card_counter_qty":"7"}]} gives counter 2 = 7 and counters 1,
     * 3 and 4 = 0. The first matching array entry wins, non-object entries are skipped, and
     * entries without card_counter read as -1 and so match none of 1 to 4.
     */
    private long resolveCounter(JSONObject cardData, int counterNumber) {
        String keyName = "counter_" + counterNumber;
        if (cardData.has(keyName)) {
            return readLong(cardData, keyName);
        }

        JSONArray counters = cardData.optJSONArray("counters");
        if (counters == null) {
            return 0L;
        }

        for (int index = 0; index < counters.length(); index++) {
            JSONObject counterItem = counters.optJSONObject(index);
            if (counterItem == null) {
                continue;
            }
            if (counterItem.optInt("card_counter", -1) == counterNumber) {
                return readLong(counterItem, "card_counter_qty");
            }
        }

        return 0L;
    }

    /**
     * Numbers are truncated by longValue (3.9 gives 3), integer strings parse directly ("12" gives
     * 12), decimal strings are rounded ("12.6" gives 13), and anything else gives 0. A JSON null
     * comes back from opt as JSONObject.NULL, which stringifies to "null", fails both parses and
     * also yields 0.
     */
    private long readLong(JSONObject cardData, String keyName) {
        Object value = cardData.opt(keyName);
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException ignored) {
        }
        try {
            return Math.round(Double.parseDouble(String.valueOf(value)));
        } catch (NumberFormatException ignored2) {
            return 0L;
        }
    }

    /**
     * Amounts are stored in cents, so 1250 is passed to the formatter as 12.5.
     */
    private String formatMoneyFromCents(long moneyValue) {
        return Money.formatForScreenWithSymbol(((double) moneyValue) / 100.0);
    }

    /**
     * Preferences are reloaded from storage right before the printer check, so the check and the
     * print both use the stored configuration.
     */
    private void printCashlessBalance() {
        Globals.loadPreferences(Prefs.get(this));
        if (!Tpv.hasConfiguredPrinterSelected()) {
            DialogFunctions.showToast(
                    getApplicationContext(),
                    getString(R.string.document_print_no_printer)
            );
            AppLog.d(TAG, "PRINT_FLOW:cashless_balance aborted reason=no_configured_printer");
            return;
        }
        // The ticket is built from currentCardData at the moment of the click, not from the text
        // currently in the views.
        Tpv.sendAsyncDataToDefaultPrinter(buildCashlessBalanceTicket(currentCardData), "", true);
    }

    /**
     * Builds the ticket as one string of $-delimited layout tokens handled by the printer layer,
     * with a title, one line per field ended by "$enter$", and a footer. The title is upper-cased
     * with the device locale, and the date is taken when printing, not when the screen opened.
     */
    private String buildCashlessBalanceTicket(JSONObject cardData) {
        String printedAt = DateFormats.now("dd/MM/yy HH:mm");
        return "$letragh$$"
                + "guarda$"
                + getString(R.string.cashless_balance_screen_title).toUpperCase(Locale.getDefault())
                + "$centrar$"
                + "$enter$"
                + "$enter$"
                + "$letrag$"
                + getString(R.string.cashless_balance_card) + ": " + resolvePrintableValue(resolveCardCode(cardData))
                + "$enter$"
                + "$letrag$"
                + getString(R.string.cashless_balance_money) + ": " + resolvePrintableValue(formatMoneyFromCents(readLong(cardData, "actual_money")))
                + "$enter$"
                + "$letrag$"
                + getString(R.string.cashless_balance_free_money) + ": " + resolvePrintableValue(formatMoneyFromCents(readLong(cardData, "actual_free_money")))
                + "$enter$"
                + "$letrag$"
                + getString(R.string.cashless_balance_counter_1) + ": " + resolvePrintableValue(String.valueOf(resolveCounter(cardData, 1)))
                + "$enter$"
                + "$letrag$"
                + getString(R.string.cashless_balance_counter_2) + ": " + resolvePrintableValue(String.valueOf(resolveCounter(cardData, 2)))
                + "$enter$"
                + "$letrag$"
                + getString(R.string.cashless_balance_counter_3) + ": " + resolvePrintableValue(String.valueOf(resolveCounter(cardData, 3)))
                + "$enter$"
                + "$letrag$"
                + getString(R.string.cashless_balance_counter_4) + ": " + resolvePrintableValue(String.valueOf(resolveCounter(cardData, 4)))
                + "$enter$"
                + "$enter$"
                + "$letrap$"
                + "$guarda$"
                + getString(R.string.cashless_balance_print_date) + ": " + printedAt
                + "$centrar$"
                + "$enter$"
                + "$enter$";
    }

    /**
     * Blank values print as a plain hyphen instead of the dash string resource used on screen, and
     * non-blank values are trimmed before printing.
     */
    private String resolvePrintableValue(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "-";
        }
        return value.trim();
    }
}
