/*
 * Runs a single cashless card operation over NFC and hands the outcome back to the launching
 * activity. onCreate reads the mode, key, amounts and limits from the Intent, sets the texts for
 * the mode and checks the NFC adapter; onResume turns on reader mode and onPause turns it off.
 * When a tag arrives, onTagDiscovered builds a CashlessMifareHelper from the key and runs the
 * read, payment, charge or format call for the mode. One of the send methods then packs the card
 * state into result extras and finishes, while failures show their message with the cancel button
 * visible.
 */
package pos.bralato.virtuapos;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.R;

import controles.ReviewedActivityAppearance;

import functions.Functions;

import java.util.Arrays;

import pos.bralato.AppLocaleManager;
import pos.bralato.AppLog;
import pos.bralato.Globals;
import pos.bralato.cashless.CashlessMifareHelper;

public class CashlessNfcCaptureActivity extends Activity implements NfcAdapter.ReaderCallback {
    private static final String TAG = "CashlessNfcCapture";
    /**
     * Intent extra keys read in onCreate; every monetary value is a long count of cents, and a
     * missing extra reads as 0.
     */
    public static final String EXTRA_MODE = "cashless_mode";
    public static final String EXTRA_BASE_KEY = "cashless_base_key";
    public static final String EXTRA_AMOUNT_CENTS = "cashless_amount_cents";
    public static final String EXTRA_CHARGE_FREE_MONEY_CENTS = "cashless_charge_free_money_cents";
    public static final String EXTRA_CHARGE_COST_CENTS = "cashless_charge_cost_cents";
    public static final String EXTRA_CHARGE_COUNTER_1 = "cashless_charge_counter_1";
    public static final String EXTRA_CHARGE_COUNTER_2 = "cashless_charge_counter_2";
    public static final String EXTRA_CHARGE_COUNTER_3 = "cashless_charge_counter_3";
    public static final String EXTRA_CHARGE_COUNTER_4 = "cashless_charge_counter_4";
    public static final String EXTRA_FORMAT_MAX_MONEY_CENTS = "cashless_format_max_money_cents";
    public static final String EXTRA_FORMAT_MAX_FREE_MONEY_CENTS = "cashless_format_max_free_money_cents";
    public static final String EXTRA_FORMAT_MAX_COUNTER = "cashless_format_max_counter";
    public static final String EXTRA_TEST_PREVIEW = "cashless_test_preview";
    /**
     * Values for EXTRA_MODE. A missing or blank mode becomes info, and an unrecognised one falls
     * to the info branch both for the texts and in onTagDiscovered.
     */
    public static final String MODE_INFO = "info";
    public static final String MODE_PAYMENT = "payment";
    public static final String MODE_CHARGE = "charge";
    public static final String MODE_FORMAT = "format";

    private TextView textTitle;
    private TextView textDescription;
    private ProgressBar progressBar;
    private Button buttonCancel;
    private TextView readyLabel;

    private NfcAdapter nfcAdapter;
    /**
     * volatile so a write made in onTagDiscovered is seen by the next callback, whichever thread
     * runs it.
     */
    private volatile boolean processingTag = false;
    private String mode = MODE_INFO;
    /**
     * Key handed to CashlessMifareHelper; a null or blank key keeps reader mode off and shows an
     * error.
     */
    private String baseKey = "";
    private long amountCents = 0;
    private long chargeFreeMoneyCents = 0;
    private long chargeCostCents = 0;
    private long chargeCounter1 = 0;
    private long chargeCounter2 = 0;
    private long chargeCounter3 = 0;
    private long chargeCounter4 = 0;
    private long formatMaxMoneyCents = 0;
    private long formatMaxFreeMoneyCents = 0;
    private long formatMaxCounter = 0;
    /**
     * In preview mode the adapter lookup, the NFC checks and reader mode are all skipped, so only
     * the styled screen and mode texts appear.
     */
    private boolean testPreview = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this has to precede
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        AppLocaleManager.setContentView(this, R.layout.activity_cashless_nfc_capture);
        // Posted so the appearance pass runs after onCreate has returned, once the styling and
        // mode texts below are in place.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                ReviewedActivityAppearance.apply(CashlessNfcCaptureActivity.this);
            }
        });

        LinearLayout root = findViewById(R.id.cashlessNfcRoot);
        Functions.setMarginsToContainer(root);

        textTitle = findViewById(R.id.textTitleCashlessNfc);
        textDescription = findViewById(R.id.textDescriptionCashlessNfc);
        progressBar = findViewById(R.id.progressBarCashlessNfc);
        buttonCancel = findViewById(R.id.buttonCancelCashlessNfc);
        readyLabel = findViewById(R.id.cashlessNfcReadyLabel);
        // Uses the view fields just looked up, including buttonCancel and readyLabel for the
        // portrait adjustments, so it must stay after these findViewById calls.
        applyConfiguredStyle();

        // Missing extras keep the field defaults; getStringExtra can return null, which is handled
        // for mode just below and for baseKey in the checks and in onResume.
        Intent intent = getIntent();
        if (intent != null) {
            mode = intent.getStringExtra(EXTRA_MODE);
            baseKey = intent.getStringExtra(EXTRA_BASE_KEY);
            amountCents = intent.getLongExtra(EXTRA_AMOUNT_CENTS, 0);
            chargeFreeMoneyCents = intent.getLongExtra(EXTRA_CHARGE_FREE_MONEY_CENTS, 0);
            chargeCostCents = intent.getLongExtra(EXTRA_CHARGE_COST_CENTS, 0);
            chargeCounter1 = intent.getLongExtra(EXTRA_CHARGE_COUNTER_1, 0);
            chargeCounter2 = intent.getLongExtra(EXTRA_CHARGE_COUNTER_2, 0);
            chargeCounter3 = intent.getLongExtra(EXTRA_CHARGE_COUNTER_3, 0);
            chargeCounter4 = intent.getLongExtra(EXTRA_CHARGE_COUNTER_4, 0);
            formatMaxMoneyCents = intent.getLongExtra(EXTRA_FORMAT_MAX_MONEY_CENTS, 0);
            formatMaxFreeMoneyCents = intent.getLongExtra(EXTRA_FORMAT_MAX_FREE_MONEY_CENTS, 0);
            formatMaxCounter = intent.getLongExtra(EXTRA_FORMAT_MAX_COUNTER, 0);
            testPreview = intent.getBooleanExtra(EXTRA_TEST_PREVIEW, false);
        }
        if (mode == null || mode.trim().isEmpty()) {
            mode = MODE_INFO;
        }

        if (MODE_PAYMENT.equals(mode)) {
            textTitle.setText(R.string.cashless_nfc_reader_payment_title);
            textDescription.setText(R.string.cashless_nfc_reader_payment_hint);
        } else if (MODE_CHARGE.equals(mode)) {
            textTitle.setText(R.string.cashless_nfc_reader_charge_title);
            textDescription.setText(R.string.cashless_nfc_reader_charge_hint);
        } else if (MODE_FORMAT.equals(mode)) {
            textTitle.setText(R.string.cashless_nfc_reader_format_title);
            textDescription.setText(R.string.cashless_nfc_reader_format_hint);
        } else {
            textTitle.setText(R.string.cashless_nfc_reader_info_title);
            textDescription.setText(R.string.cashless_nfc_reader_info_hint);
        }

        // Cancelling returns RESULT_CANCELED with no data Intent.
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Each failed check shows its message and returns; reader mode still stays off because
        // onResume tests the same adapter, enabled and key conditions.
        if (!testPreview) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter == null) {
                showError(getString(R.string.cashless_nfc_not_available));
                return;
            }
            if (!nfcAdapter.isEnabled()) {
                showError(getString(R.string.cashless_nfc_disabled));
                return;
            }
            if (baseKey == null || baseKey.trim().isEmpty()) {
                showError(getString(R.string.cashless_nfc_missing_key));
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (testPreview) return;
        // Repeats the onCreate checks, so reader mode only starts when a usable adapter and key
        // are present.
        if (nfcAdapter != null && nfcAdapter.isEnabled() && baseKey != null && !baseKey.trim().isEmpty()) {
            // Polls only NFC-A tags and skips the NDEF check, delivering raw tags to
            // onTagDiscovered on this activity; no extras bundle is passed.
            nfcAdapter.enableReaderMode(this, this,
                NfcAdapter.FLAG_READER_NFC_A
                    | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (testPreview) return;
        if (nfcAdapter != null) {
            // Paired with enableReaderMode in onResume, so tags are read only while this activity
            // is in the foreground.
            nfcAdapter.disableReaderMode(this);
        }
    }

    /**
     * Reader-mode callback. Handles one tag at a time; UI updates are posted to the UI thread.
     */
    @Override
    public void onTagDiscovered(final Tag tag) {
        // Drops tags that arrive while an earlier one is still being handled. Only the
        // CashlessException path clears the flag, since a successful result finishes the activity.
        if (processingTag) return;
        processingTag = true;
        // Format mode shows its own progress text; every other mode shows the generic processing
        // text.
        if (MODE_FORMAT.equals(mode)) {
            updateUiForProcessing(getString(R.string.cashless_nfc_formatting));
        } else {
            updateUiForProcessing(getString(R.string.cashless_nfc_processing));
        }
        // Logs the mode, amount, device model and maker, the tag's technology list and its id in
        // hex.
        AppLog.d(TAG, "onTagDiscovered mode=" + mode
            + " amountCents=" + amountCents
            + " model=" + Build.MODEL
            + " manufacturer=" + Build.MANUFACTURER
            + " techs=" + Arrays.toString(tag.getTechList())
            + " id=" + CashlessMifareHelper.byteArrayToHexString(tag.getId()));

        try {
            // A fresh helper per tag, built from the key given at launch; every branch below hands
            // its result to a send method that finishes the activity.
            CashlessMifareHelper helper = new CashlessMifareHelper(baseKey);

            if (MODE_PAYMENT.equals(mode)) {
                // Passes amountCents to consumeCard; sendPaymentResult reads the token, used
                // amounts and card state from the result.
                CashlessMifareHelper.ConsumeResult result = helper.consumeCard(tag, amountCents);
                sendPaymentResult(result);
            } else if (MODE_CHARGE.equals(mode)) {
                // Charge passes the amount, the extra free money and four counter values, all from
                // the launching Intent.
                CashlessMifareHelper.CardData result = helper.chargeCard(tag,
                    amountCents,
                    chargeFreeMoneyCents,
                    chargeCounter1,
                    chargeCounter2,
                    chargeCounter3,
                    chargeCounter4);
                sendChargeResult(result);
            } else if (MODE_FORMAT.equals(mode)) {
                // Format passes the maximum money, free money and counter limits from the Intent.
                CashlessMifareHelper.CardData result = helper.formatCard(tag, formatMaxMoneyCents, formatMaxFreeMoneyCents, formatMaxCounter);
                sendFormatResult(result);
            } else {
                CashlessMifareHelper.CardData result = helper.readCard(tag);
                sendInfoResult(result);
            }
        } catch (CashlessMifareHelper.CashlessException e) {
            AppLog.e(TAG, "Cashless NFC error", e);
            showError(e.getMessage());
            processingTag = false;
        }
    }

    /**
     * Info result: a marker extra plus the card state as a JSON string under card_json.
     */
    private void sendInfoResult(final CashlessMifareHelper.CardData result) {
        runOnUiThread(new Runnable() {
            public void run() {
                Intent data = new Intent();
                data.putExtra("cashless_local_info", "ok");
                data.putExtra("card_json", result.toJson().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * All amounts go out as decimal strings of cents, and several keys repeat one value. With
     * actualMoneyCents 1250, amount_after_payment, actual_money and actual_money_after_payment all
     * hold "1250"; the three free-money keys share actualFreeMoneyCents the same way.
     */
    private void sendPaymentResult(final CashlessMifareHelper.ConsumeResult result) {
        runOnUiThread(new Runnable() {
            public void run() {
                Intent data = new Intent();
                data.putExtra("cashless", "ok");
                data.putExtra("cashless_card", result.cardData.cardName);
                data.putExtra("pago_token", result.pagoToken);
                data.putExtra("payment_amount", String.valueOf(result.paymentAmountCents));
                data.putExtra("amount_after_payment", String.valueOf(result.cardData.actualMoneyCents));
                data.putExtra("actual_money", String.valueOf(result.cardData.actualMoneyCents));
                data.putExtra("actual_money_after_payment", String.valueOf(result.cardData.actualMoneyCents));
                data.putExtra("actual_free_money", String.valueOf(result.cardData.actualFreeMoneyCents));
                data.putExtra("actual_free_money_after_payment", String.valueOf(result.cardData.actualFreeMoneyCents));
                data.putExtra("free_amount_after_payment", String.valueOf(result.cardData.actualFreeMoneyCents));
                data.putExtra("used_money", String.valueOf(result.usedMoneyCents));
                data.putExtra("used_free_money", String.valueOf(result.usedFreeMoneyCents));
                data.putExtra("counter_1_after_payment", String.valueOf(result.cardData.counter1));
                data.putExtra("counter_2_after_payment", String.valueOf(result.cardData.counter2));
                data.putExtra("counter_3_after_payment", String.valueOf(result.cardData.counter3));
                data.putExtra("counter_4_after_payment", String.valueOf(result.cardData.counter4));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * Charge result mixes sources. charge_amount and payment_amount echo amountCents and
     * chargeCostCents from the launching Intent, while balances and counters come from the
     * returned card data. For example, charging 2000 at cost 1800 sends "2000" and "1800" whatever
     * the card holds.
     */
    private void sendChargeResult(final CashlessMifareHelper.CardData result) {
        runOnUiThread(new Runnable() {
            public void run() {
                Intent data = new Intent();
                data.putExtra("cashless_local_charge", "ok");
                data.putExtra("cashless_charge", "ok");
                data.putExtra("cashless_card", result.cardName);
                data.putExtra("charge_amount", String.valueOf(amountCents));
                data.putExtra("payment_amount", String.valueOf(chargeCostCents));
                data.putExtra("amount_after_payment", String.valueOf(result.actualMoneyCents));
                data.putExtra("actual_money", String.valueOf(result.actualMoneyCents));
                data.putExtra("actual_money_after_payment", String.valueOf(result.actualMoneyCents));
                data.putExtra("actual_free_money", String.valueOf(result.actualFreeMoneyCents));
                data.putExtra("actual_free_money_after_payment", String.valueOf(result.actualFreeMoneyCents));
                data.putExtra("counter_1_after_payment", String.valueOf(result.counter1));
                data.putExtra("counter_2_after_payment", String.valueOf(result.counter2));
                data.putExtra("counter_3_after_payment", String.valueOf(result.counter3));
                data.putExtra("counter_4_after_payment", String.valueOf(result.counter4));
                data.putExtra("card_json", result.toJson().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * Format result: a marker extra plus the formatted card's state as JSON.
     */
    private void sendFormatResult(final CashlessMifareHelper.CardData result) {
        runOnUiThread(new Runnable() {
            public void run() {
                Intent data = new Intent();
                data.putExtra("cashless_local_format", "ok");
                data.putExtra("card_json", result.toJson().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * Shows the spinner and hides the ready label and cancel button while the card is handled;
     * INVISIBLE keeps the button's space, so the layout does not shift.
     */
    private void updateUiForProcessing(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                textDescription.setText(text);
                readyLabel.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                buttonCancel.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Leaves the message, no spinner and a visible cancel button. It is also called from onCreate,
     * where runOnUiThread runs the update at once because that is already the UI thread.
     */
    private void showError(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                textDescription.setText(message);
                readyLabel.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                buttonCancel.setVisibility(View.VISIBLE);
            }
        });
    }

    private void applyConfiguredStyle() {
        // One flag picks every background, colour and button style below; the progress tint is the
        // same in both styles.
        final boolean modernStyle = Globals.useModernButtonStyle(this);

        final LinearLayout root = findViewById(R.id.cashlessNfcRoot);
        final LinearLayout surface = findViewById(R.id.cashlessNfcSurface);
        final LinearLayout header = findViewById(R.id.cashlessNfcHeader);
        final LinearLayout card = findViewById(R.id.cashlessNfcCard);

        root.setBackgroundResource(modernStyle ? R.drawable.modern_kitchen_modal_bg : R.drawable.background_top_screen_container);
        surface.setBackgroundColor(getResources().getColor(modernStyle ? R.color.autonopos_background : R.color.sellScreenBackgroundColor));
        card.setBackgroundResource(modernStyle ? R.drawable.modern_kitchen_item_bg : R.drawable.config_screen_row_bg);
        progressBar.getIndeterminateDrawable().setColorFilter(
            getResources().getColor(R.color.autonopos_primary), PorterDuff.Mode.SRC_IN);

        if (modernStyle) {
            header.setBackgroundResource(R.drawable.modern_kitchen_header_bg);
            textTitle.setBackgroundColor(Color.TRANSPARENT);
            textTitle.setTextColor(getResources().getColor(R.color.ui_header_text));
            styleActionButton(buttonCancel, R.drawable.modern_nav_button_bg,
                R.drawable.modern_fn_cancelar,
                getResources().getColor(R.color.ui_navigation_text),
                getResources().getColor(R.color.ui_navigation_text), 24);
        } else {
            header.setBackgroundColor(Color.TRANSPARENT);
            textTitle.setBackgroundResource(R.drawable.style_title_show_screen);
            textTitle.setTextColor(getResources().getColor(R.color.titleLabelTextColor));
            // Classic: an iconTint of 0 leaves the icon untinted, sized at 30 dp.
            styleActionButton(buttonCancel, R.drawable.classic_bottom_action_button,
                R.drawable.classic_action_cancel_icon,
                getResources().getColor(R.color.colorGlobalTitleText), 0, 30);
        }
        // Runs last so portrait sizes override those set just above. In the classic style the
        // cancel padding of 8 dp becomes 4 dp and its 30 dp icon becomes 22 dp.
        adaptPortraitLayout(card);
    }

    private void adaptPortraitLayout(LinearLayout card) {
        // Landscape and other orientations keep the layout's own sizes; portrait shrinks the
        // button, title, icon and text.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) return;
        // These casts assume the button's and icon's parents are LinearLayouts.
        LinearLayout.LayoutParams cancelParams = (LinearLayout.LayoutParams) buttonCancel.getLayoutParams();
        cancelParams.width = dp(116);
        buttonCancel.setLayoutParams(cancelParams);
        // getDimension returns pixels already scaled by density, so sizes are set in px to avoid
        // scaling twice.
        buttonCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            buttonCancel.getResources().getDimension(R.dimen.ui_type_action_14sp));
        buttonCancel.setPadding(dp(4), 0, dp(4), 0);
        resizeCompoundDrawables(buttonCancel, 22);
        textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            textTitle.getResources().getDimension(R.dimen.ui_type_title_18sp));
        textTitle.setMaxLines(2);
        textTitle.setPadding(dp(6), 0, dp(6), 0);
        LinearLayout body = findViewById(R.id.cashlessNfcBody);
        body.setPadding(dp(12), dp(16), dp(12), dp(16));
        card.setPadding(dp(16), dp(22), dp(16), dp(22));
        ImageView icon = findViewById(R.id.imageCashlessNfc);
        LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) icon.getLayoutParams();
        iconParams.width = dp(104);
        iconParams.height = dp(104);
        icon.setLayoutParams(iconParams);
        readyLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            readyLabel.getResources().getDimension(R.dimen.ui_type_action_16sp));
        readyLabel.setPadding(dp(14), dp(8), dp(14), dp(8));
        textDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            textDescription.getResources().getDimension(R.dimen.ui_type_body_18sp));
        textDescription.setMaxLines(4);
    }

    /**
     * Resizes whichever of the four compound drawables (left, top, right, bottom) exist to a
     * square. They are then reassigned because setCompoundDrawables uses the bounds as set; 22 dp
     * at density 2.0 gives 44 px.
     */
    private void resizeCompoundDrawables(Button button, int sizeDp) {
        Drawable[] drawables = button.getCompoundDrawables();
        int size = dp(sizeDp);
        for (int i = 0; i < drawables.length; i++) {
            if (drawables[i] != null) drawables[i].setBounds(0, 0, size, size);
        }
        button.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        button.setCompoundDrawablePadding(dp(4));
    }

    /**
     * The background resource is unavailableStyle and the icon resource is modernStyle. With the
     * modern style on, only the button and the modernStyle resource reach
     * ReviewedActivityAppearance.action; the other arguments apply to the classic path alone.
     */
    private void styleActionButton(Button b, int unavailableStyle, int modernStyle, int textColor, int iconTint, int iconSizeDp) {
        if (Globals.useModernButtonStyle(this)) {
            ReviewedActivityAppearance.action(b, modernStyle);
            return;
        }
        b.setBackgroundResource(unavailableStyle);
        b.setTextColor(textColor);
        b.setAllCaps(false);
        b.setGravity(Gravity.CENTER);
        b.setIncludeFontPadding(false);
        int horizontal = dp(8);
        b.setPadding(horizontal, 0, horizontal, 0);
        // Removes the platform press animation from the button.
        b.setStateListAnimator(null);
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // mutate gives this icon its own state, so the colour filter does not tint other users of
        // the same drawable.
        Drawable icon = getResources().getDrawable(modernStyle).mutate();
        int size = dp(iconSizeDp);
        icon.setBounds(0, 0, size, size);
        // A tint of 0 means no colour filter, which is what the classic call passes.
        if (iconTint != 0) icon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        b.setCompoundDrawables(icon, null, null, null);
        b.setCompoundDrawablePadding(dp(10));
    }

    /**
     * Converts dp to px with rounding: 116 dp at density 1.5 gives 174 px, and 22 dp at density
     * 2.625 gives 57.75, rounded to 58.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
