/*
 * Shows a full-screen, title-less summary of a card payment outcome. The values come from string
 * extras in the launching Intent. The screen is restyled for the modern or classic button style
 * and for portrait orientation. onCreate inflates the layout and runs applyConfiguredStyle, which
 * itself calls adaptPortraitLayout and styleExitButton, before any text is set. It then fills each
 * field through valueOrDash, so missing or blank extras show a dash. The same raw result string is
 * translated by localizedTransactionResult and coloured by applyResultStyle, and the exit button
 * only finishes the activity.
 */
package pantallas;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.app.R;

import controles.ReviewedActivityAppearance;
import controles.TouchModalTheme;

import functions.Functions;

import java.util.Locale;

import pos.bralato.AppLocaleManager;
import pos.bralato.AppLog;
import pos.bralato.Globals;

public class ScreenShowPaymentErrorActivity extends Activity {
    String TAG = "ScreenShowPaymentError";
    /**
     * Assigned in onCreate before applyConfiguredStyle runs, because that method sets this
     * container's background.
     */
    private LinearLayout linearLayoutPaymentError = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG,"Clinician");
        // requestWindowFeature must be called before the content view is set, otherwise Android
        // throws, so it precedes setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AppLocaleManager.setContentView(this, R.layout.screen_payment_error);
        // The posted runnable runs only after onCreate returns, so the shared appearance pass is
        // applied on top of the styling done in the rest of onCreate.
        getWindow().getDecorView().post(() -> ReviewedActivityAppearance.apply(this));

        linearLayoutPaymentError = findViewById(R.id.linearLayoutPaymentError);
        Functions.setMarginsToContainer(linearLayoutPaymentError);
        // applyConfiguredStyle looks up its own views but relies on linearLayoutPaymentError
        // having been assigned just above.
        applyConfiguredStyle();

        ((TextView) findViewById(R.id.textViewBaseAmount))
                .setText(valueOrDash(getIntent().getStringExtra("BASE_AMOUNT")));
        TextView transaction_result = findViewById(R.id.textViewTransactionResult);
        // The raw, dash-filled code is kept apart from the shown text because applyResultStyle
        // matches on the untranslated value; passing the localized string would always pick the
        // danger style.
        String rawTransactionResult = valueOrDash(getIntent().getStringExtra("TRANSACTION_RESULT"));
        transaction_result.setText(localizedTransactionResult(rawTransactionResult));
        applyResultStyle(transaction_result, rawTransactionResult);

        ((TextView) findViewById(R.id.textViewAuthCode))
                .setText(valueOrDash(getIntent().getStringExtra("AUTH_CODE")));
        ((TextView) findViewById(R.id.textViewPaymentMethod))
                .setText(localizedPaymentMethod(valueOrDash(getIntent().getStringExtra("PAYMENT_METHOD"))));
        ((TextView) findViewById(R.id.textViewCardScheme))
                .setText(valueOrDash(getIntent().getStringExtra("CARD_SCHEME")));
        ((TextView) findViewById(R.id.textViewVerificationMethod))
                .setText(localizedPaymentMethod(valueOrDash(getIntent().getStringExtra("CARDHOLDER_VERIFICATION_METHOD"))));
        ((TextView) findViewById(R.id.textViewTransactionId))
                .setText(valueOrDash(getIntent().getStringExtra("TRANSACTION_ID")));

        // This is the same button that applyConfiguredStyle already restyled.
        Button btn_exit = findViewById(R.id.btn_volver);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Only CONTACTLESS, in any letter case, is replaced by a string resource; every other value,
     * including the dash, is returned unchanged. onCreate also uses it for the cardholder
     * verification method.
     */
    private String localizedPaymentMethod(String rawMethod) {
        return "CONTACTLESS".equalsIgnoreCase(rawMethod)
                ? getString(R.string.ui_payment_contactless)
                : rawMethod;
    }

    /**
     * Two switches drive the look: Globals.useModernButtonStyle picks modern or classic drawables,
     * and the uiUseBrandPalette boolean resource overrides parts of either. For example, with both
     * true the outer container is transparent, the surface is rounded and clipped, the header uses
     * dialog_question_title_bg and the title text uses ui_text.
     */
    private void applyConfiguredStyle() {
        boolean modern = Globals.useModernButtonStyle(this);
        LinearLayout surface = findViewById(R.id.paymentResultSurface);
        LinearLayout header = findViewById(R.id.paymentResultHeader);
        LinearLayout summaryCard = findViewById(R.id.paymentResultSummaryCard);
        LinearLayout detailsCard = findViewById(R.id.paymentResultDetailsCard);
        TextView title = findViewById(R.id.paymentResultTitle);
        Button exitButton = findViewById(R.id.btn_volver);

        adaptPortraitLayout(title, exitButton, summaryCard);

        linearLayoutPaymentError.setBackgroundResource(modern
                ? R.drawable.modern_kitchen_modal_bg
                : R.drawable.background_top_screen_container);
        surface.setBackgroundColor(getResources().getColor(
                modern ? R.color.autonopos_background : R.color.sellScreenBackgroundColor));
        boolean brand = getResources().getBoolean(R.bool.uiUseBrandPalette);
        // With the brand palette the rounded drawable replaces the colour just set on the surface,
        // and clipping to its outline keeps children inside the rounded corners.
        if (brand) {
            linearLayoutPaymentError.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            surface.setBackgroundResource(R.drawable.rounded_background);
            surface.setClipToOutline(true);
        }
        summaryCard.setBackgroundResource(modern
                ? R.drawable.modern_kitchen_item_bg
                : R.drawable.config_screen_row_bg);
        detailsCard.setBackgroundResource(modern
                ? R.drawable.modern_kitchen_item_bg
                : R.drawable.config_screen_row_bg);

        if (modern) {
            header.setBackgroundResource(R.drawable.modern_kitchen_header_bg);
            // The brand header drawable replaces the modern header set on the line above.
            if (brand)
                header.setBackgroundResource(R.drawable.dialog_question_title_bg);
            title.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            title.setTextColor(getResources().getColor(brand
                    ? R.color.ui_text
                    : R.color.ui_header_text));
            // styleExitButton checks the same modern flag and delegates to
            // ReviewedActivityAppearance.action, so the background, colours and 24 dp size passed
            // here are not applied on this path.
            styleExitButton(exitButton, R.drawable.modern_nav_button_bg, R.drawable.ui_icon_exit,
                    getResources().getColor(R.color.ui_navigation_text),
                    getResources().getColor(R.color.ui_navigation_text), 24);
        } else {
            header.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            title.setBackgroundResource(R.drawable.style_title_show_screen);
            title.setTextColor(getResources().getColor(R.color.titleLabelTextColor));
            // A tint of 0 tells styleExitButton to skip the colour filter, so the classic icon
            // keeps its own colours at 30 dp.
            styleExitButton(exitButton, R.drawable.classic_bottom_action_button, R.drawable.salir,
                    getResources().getColor(R.color.colorGlobalTitleText), 0, 30);
        }
    }

    /**
     * Returns at once unless in portrait. In portrait it narrows the exit button to 116 dp, limits
     * the title to two lines, stacks the summary card vertically and enlarges the amount and
     * result.
     */
    private void adaptPortraitLayout(TextView title, Button exitButton, LinearLayout summaryCard) {
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            return;

        ViewGroup.LayoutParams exitLp = exitButton.getLayoutParams();
        exitLp.width = dp(116);
        exitButton.setLayoutParams(exitLp);
        // Dimensions are read as pixels, so the unit is COMPLEX_UNIT_PX to avoid scaling them a
        // second time.
        exitButton.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                exitButton.getResources().getDimension(R.dimen.ui_type_body_16sp));
        title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                title.getResources().getDimension(R.dimen.ui_type_title_18sp));
        title.setMaxLines(2);
        title.setPadding(dp(6), 0, dp(6), 0);

        summaryCard.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams summaryLp = summaryCard.getLayoutParams();
        summaryLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        summaryCard.setLayoutParams(summaryLp);
        summaryCard.setPadding(dp(16), dp(14), dp(16), dp(14));
        // Expects the children in the order summary text, divider, result. With fewer than three,
        // only the card's orientation, height and padding change. In the vertical card the divider
        // becomes a full-width 1 dp line with 10 dp above and below.
        if (summaryCard.getChildCount() >= 3) {
            View summaryText = summaryCard.getChildAt(0);
            View divider = summaryCard.getChildAt(1);
            View result = summaryCard.getChildAt(2);
            summaryText.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            result.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams dividerLp =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
            dividerLp.setMargins(0, dp(10), 0, dp(10));
            divider.setLayoutParams(dividerLp);
        }

        TextView amount = findViewById(R.id.textViewBaseAmount);
        amount.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                amount.getResources().getDimension(R.dimen.ui_type_body_28sp));
        amount.setGravity(Gravity.CENTER);
        amount.setSingleLine(true);
        TextView result = findViewById(R.id.textViewTransactionResult);
        // Clears any minimum width from the layout so the single-line result fits the narrower
        // portrait column.
        result.setMinWidth(0);
        result.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                result.getResources().getDimension(R.dimen.ui_type_body_18sp));
        result.setGravity(Gravity.CENTER);
        result.setSingleLine(true);
        result.setPadding(dp(12), dp(8), dp(12), dp(8));

        // In the touch modal theme each listed row's first child fills the row height, wraps to at
        // most two lines and autosizes between the 10sp and 17sp dimensions in 1 px steps.
        if (TouchModalTheme.enabled(this)) {
            int[] valueIds = {
                    R.id.textViewAuthCode, R.id.textViewPaymentMethod, R.id.textViewCardScheme,
                    R.id.textViewVerificationMethod, R.id.textViewTransactionId
            };
            for (int id : valueIds) {
                // Takes child 0 of the parent of each id, which is not necessarily the view with
                // that id. The parent must be a ViewGroup and that child a TextView, or the cast
                // throws.
                TextView value = (TextView) ((ViewGroup) findViewById(id).getParent()).getChildAt(0);
                ViewGroup.LayoutParams lp = value.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                value.setLayoutParams(lp);
                value.setMaxLines(2);
                value.setGravity(Gravity.CENTER_VERTICAL);
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(value,
                        getResources().getDimensionPixelSize(R.dimen.ui_type_body_10sp),
                        getResources().getDimensionPixelSize(R.dimen.ui_type_body_17sp),
                        1, android.util.TypedValue.COMPLEX_UNIT_PX);
            }
        }
    }

    /**
     * Trims and upper-cases with Locale.ROOT so matching does not depend on the device language.
     * Five codes count as positive, the same ones localizedTransactionResult shows as authorised;
     * anything else, including the dash, gets the danger look. Example: " approved " becomes
     * APPROVED and gets the success background and text colour.
     */
    private void applyResultStyle(TextView result, String raw) {
        String state = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
        boolean positive = state.equals("AUTHORISED") || state.equals("AUTHORIZED")
                || state.equals("APPROVED") || state.equals("SUCCESS") || state.equals("OK");
        result.setBackgroundResource(positive
                ? R.drawable.active_table_status_open_bg
                : R.drawable.config_screen_action_danger);
        result.setTextColor(getResources().getColor(positive
                ? R.color.ui_success_text
                : R.color.ui_danger_text));
    }

    /**
     * raw must be non-null; onCreate passes it through valueOrDash first. An unknown code such as
     * REFUNDED, or the dash, falls to the default case and is shown exactly as received.
     */
    private String localizedTransactionResult(String raw) {
        String state = raw.trim().toUpperCase(Locale.ROOT);
        switch (state) {
            case "AUTHORISED":
            case "AUTHORIZED":
            case "APPROVED":
            case "SUCCESS":
            case "OK":
                return getString(R.string.ui_payment_authorised);
            case "DECLINED":
            case "DECLINE":
                return getString(R.string.ui_payment_declined);
            case "CANCELLED":
            case "CANCELED":
                return getString(R.string.ui_payment_cancelled);
            case "PENDING":
            case "WAITING":
                return getString(R.string.ui_payment_pending);
            case "ERROR":
            case "FAILED":
            case "FAIL":
                return getString(R.string.ui_payment_failed);
            default:
                return raw;
        }
    }

    /**
     * With the modern style the whole job is handed to ReviewedActivityAppearance.action and every
     * other parameter is ignored. Otherwise the button is built by hand from the given background,
     * text colour, icon, tint and icon size.
     */
    private void styleExitButton(Button button, int backgroundRes, int iconRes, int textColor,
                                 int iconTint, int iconSizeDp) {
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
        // Removing the state list animator drops the default press elevation animation, so only
        // the background drawable reacts to touches.
        button.setStateListAnimator(null);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // mutate gives this drawable its own state, so the bounds and colour filter do not leak to
        // other users of the same resource. Explicit bounds are needed because
        // setCompoundDrawables uses them as given.
        Drawable icon = getResources().getDrawable(iconRes).mutate();
        int size = dp(iconSizeDp);
        icon.setBounds(0, 0, size, size);
        // Zero means no tint, so fully transparent black can never be requested as a tint colour.
        if (iconTint != 0)
            icon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        button.setCompoundDrawables(icon, null, null, null);
        button.setCompoundDrawablePadding(dp(10));
    }

    private String valueOrDash(String value) {
        // Null, empty or whitespace-only input becomes an em dash; anything else is trimmed, so "
        // 123 " becomes "123".
        return value == null || value.trim().isEmpty() ? "—" : value.trim();
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to the nearest pixel; at density 2.75, dp(6) is
        // round(16.5) = 17.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
