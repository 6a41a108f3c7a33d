/*
 * Shows a modal text-entry panel in a transparent fullscreen window, filled from the launching
 * Intent's title, default text and mode flags. On OK the trimmed text goes to exactly one outcome:
 * an activity result, a remote customer search, a cash movement description, or a note, kitchen
 * message or description change chosen by Globals.Ultimo_Estado. Cancel and back share one path
 * that tells Tpv to abandon the two special modes before closing. Styling and inset-driven sizing
 * are set up once in onCreate. A static reference to the newest instance lets the test hooks query
 * and drive the screen from other threads.
 */
package pantallas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

import pos.bralato.AppLog;
import pos.bralato.Globals;
import pos.bralato.testcontrol.DemoTargetRegistry;

public class ScreenGetText extends Activity {
    String TAG = "ScreenGetTextOrNumber";
    /**
     * Points at the most recently created screen. It is read by the static test hooks, which may
     * run off the UI thread and hand their work to runOnUiThread. onDestroy clears it only while
     * it still points at the instance being destroyed, so an older screen closing cannot wipe a
     * newer one.
     */
    private static volatile ScreenGetText activeForTest;

    private EditText textNewText = null;
    private TextView textTitle = null;
    private LinearLayout linearLayoutOK = null;
    private LinearLayout linearLayoutCancel = null;
    private LinearLayout linearLayoutGetText = null;
    /**
     * Mode flags are copied from the Intent once in onCreate. The OK handler checks
     * returnTextResult first, then the remote search flag, then the cash movement flag, so when
     * several are set the earliest one wins.
     */
    private boolean cashMovementTextRequest = false;
    private boolean remoteCustomerSearchTextRequest = false;
    private boolean textRequired = false;
    private boolean returnTextResult = false;
    private boolean modernButtonStyle = false;
    private boolean baseGridButtonStyle = false;
    /**
     * Set by applyConfiguredStyle to the colour of the chosen surface, and read back only by the
     * test hooks; it stays 0 until styling runs.
     */
    private int appliedSurfaceColor = 0;
    /**
     * Filled through safeExtra, so these are never null and are already trimmed when passed to
     * Tpv.
     */
    private String customerSearchFunctionNumber = "";
    private String customerSearchBy = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any view work, so the test hooks can see the screen even while it is
        // still being built.
        activeForTest = this;
        // Paired with the unregister call in onDestroy.
        SaleAuxScreens.register(this);
        AppLog.d(TAG, "Iniciando");

        // Hide title bar and go fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.screen_get_text);

        // Must be assigned before configureInputWindow, because the inset and layout listeners
        // installed there call resizeInputPanel, which rewrites this panel's layout params.
        linearLayoutGetText = findViewById(R.id.linearLayoutScreenGetNumber);
        configureInputWindow();

        textTitle = findViewById(R.id.textTitle);
        textNewText = findViewById(R.id.textNewText);
        LinearLayout actionRow = findViewById(R.id.textInputActionRow);
        Button cancelIcon = findViewById(R.id.buttonCancelIcon);
        Button okIcon = findViewById(R.id.buttonOkIcon);
        TextView cancelLabel = findViewById(R.id.textCancelLabel);
        TextView okLabel = findViewById(R.id.textOkLabel);

        String windowTitle = getIntent().getStringExtra("title");
        textTitle.setText(windowTitle);
        String defaultValue = getIntent().getStringExtra("defaultValue");
        // A missing extra becomes "", which keeps the later setSelection(defaultValue.length())
        // from failing on null.
        if (defaultValue == null) {
            defaultValue = "";
        }
        cashMovementTextRequest = getIntent().getBooleanExtra("cashMovementText", false);
        remoteCustomerSearchTextRequest = getIntent().getBooleanExtra("remoteCustomerSearchText", false);
        customerSearchFunctionNumber = safeExtra(getIntent(), "functionNumber");
        customerSearchBy = safeExtra(getIntent(), "searchBy");
        textRequired = getIntent().getBooleanExtra("required", false);
        returnTextResult = getIntent().getBooleanExtra("returnTextResult", false);
        textNewText.setText(defaultValue);
        textNewText.requestFocus();
        // Showing the keyboard is deferred to a posted Runnable so it runs after the EditText is
        // attached and focused. SHOW_IMPLICIT only requests the keyboard; it does not force it.
        textNewText.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(textNewText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        // Set cursor at end of text
        textNewText.setSelection(defaultValue.length());

        // Show keyboard automatically
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        linearLayoutOK = findViewById(R.id.buttonOk);
        linearLayoutOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AppLog.d(TAG, "CLICK OK" + Globals.Ultimo_Estado);

                // Trimming makes whitespace-only input count as empty in every branch below. For
                // example, "  ab " is sent as "ab" and "   " as "".
                String nuevoNombre = textNewText.getText().toString().trim();

                // Started for a result: the text, empty included, goes back to the caller as
                // "text" together with its "textContext", and no Tpv callback runs.
                if (returnTextResult) {
                    setResult(RESULT_OK, new Intent().putExtra("text", nuevoNombre)
                            .putExtra("textContext", getIntent().getStringExtra("textContext")));
                    hideKeyboardAndFinish();
                    return;
                }

                // In remote customer search mode, text is always required. An empty entry shows an
                // inline error and leaves the screen open, so Tpv is never called with blank
                // search text.
                if (remoteCustomerSearchTextRequest) {
                    if (nuevoNombre.equals("")) {
                        textNewText.setError(getString(R.string.customer_remote_search_text_required));
                        return;
                    }

                    Tpv.processRemoteCustomerSearchText(customerSearchFunctionNumber, customerSearchBy, nuevoNombre);

                    hideKeyboardAndFinish();
                    return;
                }

                if (cashMovementTextRequest) {
                    // Cash movement text is checked for emptiness only when "required" was set;
                    // otherwise an empty description is still passed to Tpv.
                    if (textRequired && nuevoNombre.equals("")) {
                        textNewText.setError(getString(R.string.cash_movement_text_required));
                        return;
                    }

                    Tpv.processCashMovementDescription(nuevoNombre);

                    hideKeyboardAndFinish();
                    return;
                }

                // In the default path, empty text makes no Tpv call at all but still closes the
                // screen, which the user experiences as a silent cancel.
                if (!nuevoNombre.equals("")) {
                    AppLog.d(TAG, "CLICK OK con DATOS");
                    // The global last state chooses the target: a new note, a manual kitchen
                    // message, or any other state falls through to changing the description.
                    if (Globals.Ultimo_Estado == Globals.Posicion_Actual.enm_nueva_nota) {
                        Tpv.pulsado_AnadirNota(nuevoNombre);
                    } else if (Globals.Ultimo_Estado == Globals.Posicion_Actual.enm_mensaje_cocina_manual) {
                        Tpv.pulsado_Mensaje_Cocina_Manual(nuevoNombre);
                    } else {
                        Tpv.pulsado_Cambio_Descripcion(nuevoNombre);
                    }

                }

                hideKeyboardAndFinish();
            }
        });

        linearLayoutCancel = findViewById(R.id.buttonCancel);
        linearLayoutCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AppLog.d(TAG, "CLICK btn_cancelar" + Globals.Ultimo_Estado);
                cancelAndFinish();
            }
        });

        // Both style switches must be read before applyConfiguredStyle, which branches on them;
        // modernButtonStyle is also reported by the test hooks.
        modernButtonStyle = Globals.useModernButtonStyle(this);
        baseGridButtonStyle = getResources().getBoolean(R.bool.tpvButtonGridBaseModernStyle);
        applyConfiguredStyle(actionRow, cancelIcon, okIcon, cancelLabel, okLabel);
        // The demo targets are registered with the window title and the platform's OK and Cancel
        // strings as labels.
        DemoTargetRegistry.register("input:text", textNewText, windowTitle);
        DemoTargetRegistry.register("input:text:cancel", linearLayoutCancel, getString(android.R.string.cancel));
        DemoTargetRegistry.register("input:text:ok", linearLayoutOK, getString(android.R.string.ok));
    }

    /**
     * Shared sizing for the action row, icons, labels and title is applied first. The method then
     * takes one of two routes. When neither the modern style nor the classic modal theme is on, it
     * applies the legacy look, split by the base-grid flag, and returns early. Otherwise it builds
     * the padded modal panel with its header, margins and themed buttons.
     */
    private void applyConfiguredStyle(LinearLayout actionRow, Button cancelIcon, Button okIcon, TextView cancelLabel, TextView okLabel) {
        configureActionRow(actionRow);
        configureActionContent(cancelIcon, cancelLabel, R.drawable.cancelar);
        configureActionContent(okIcon, okLabel, R.drawable.ok);
        textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                textTitle.getResources().getDimension(R.dimen.ui_type_title_20sp));
        textTitle.setMaxLines(2);
        textTitle.setMinHeight(dp(56));
        textTitle.setIncludeFontPadding(false);
        actionRow.setBackgroundColor(Color.TRANSPARENT);
        textNewText.setBackgroundResource(R.drawable.dialog_form_input_bg);
        textNewText.setTextColor(getResources().getColor(R.color.dialogQuestionMessageTextColor));

        // Example: modern off, classic theme off and base grid on gives the legacy title and
        // bottom-button drawables with legacy action text colour.
        if (!modernButtonStyle && !ClassicModalTheme.enabled(this)) {
            appliedSurfaceColor = getResources().getColor(R.color.sellScreenBackgroundColor);
            linearLayoutGetText.setBackgroundResource(R.drawable.background_top_screen);
            if (baseGridButtonStyle) {
                textTitle.setBackgroundResource(R.drawable.style_title_show_screen);
                textTitle.setTextColor(getResources().getColor(R.color.titleLabelTextColor));
                linearLayoutCancel.setBackgroundResource(R.drawable.classic_bottom_action_button);
                linearLayoutOK.setBackgroundResource(R.drawable.classic_bottom_action_button);
                cancelLabel.setTextColor(getResources().getColor(R.color.ui_legacy_action_text));
                okLabel.setTextColor(getResources().getColor(R.color.ui_legacy_action_text));
            } else {
                textTitle.setBackgroundResource(R.drawable.button_title_blue);
                textTitle.setTextColor(getResources().getColor(R.color.colorGlobalTitleText));
                linearLayoutCancel.setBackgroundResource(R.drawable.dialog_question_secondary_button);
                linearLayoutOK.setBackgroundResource(R.drawable.dialog_question_primary_button);
                cancelIcon.setBackgroundResource(R.drawable.modern_fn_cancelar);
                okIcon.setBackgroundResource(R.drawable.modern_confirm_white);
                cancelLabel.setTextColor(getResources().getColor(R.color.dialogQuestionSecondaryTextColor));
                okLabel.setTextColor(getResources().getColor(R.color.dialogQuestionPrimaryTextColor));
            }
            return;
        }
        // This branch is reached when either the modern style or the classic modal theme is on,
        // and it uses the same surface colour in both cases.
        appliedSurfaceColor = getResources().getColor(R.color.autonopos_background);

        linearLayoutGetText.setBackgroundResource(R.drawable.modern_kitchen_modal_bg);
        int modalPadding = themeDimen(R.dimen.ui_modal_content_padding);
        linearLayoutGetText.setPadding(modalPadding, modalPadding, modalPadding, modalPadding);
        linearLayoutGetText.setClipToOutline(true);

        textTitle.setBackgroundResource(R.drawable.modern_kitchen_header_bg);
        textTitle.setMinHeight(themeDimen(R.dimen.ui_modal_header_height));
        int titlePaddingHorizontal = themeDimen(R.dimen.ui_modal_title_padding_horizontal);
        int titlePaddingVertical = themeDimen(R.dimen.ui_modal_title_padding_vertical);
        textTitle.setPadding(titlePaddingHorizontal, titlePaddingVertical,
                titlePaddingHorizontal, titlePaddingVertical);
        // The casts rely on the title, input and action row each sitting directly inside a
        // LinearLayout in screen_get_text; any other parent would throw ClassCastException.
        LinearLayout.LayoutParams titleParams =
                (LinearLayout.LayoutParams) textTitle.getLayoutParams();
        titleParams.setMargins(0, 0, 0, 0);
        textTitle.setLayoutParams(titleParams);

        LinearLayout.LayoutParams inputParams =
                (LinearLayout.LayoutParams) textNewText.getLayoutParams();
        inputParams.setMargins(0, themeDimen(R.dimen.ui_space_shared_8dp), 0, 0);
        textNewText.setLayoutParams(inputParams);
        textNewText.setPadding(titlePaddingHorizontal, titlePaddingVertical,
                titlePaddingHorizontal, titlePaddingVertical);
        LinearLayout.LayoutParams actionRowParams =
                (LinearLayout.LayoutParams) actionRow.getLayoutParams();
        actionRowParams.setMargins(0, themeDimen(R.dimen.ui_space_shared_10dp), 0, 0);
        actionRow.setLayoutParams(actionRowParams);
        textTitle.setTextColor(getResources().getColor(R.color.ui_navigation_text));
        textNewText.setBackgroundResource(R.drawable.modern_text_input_bg);
        textNewText.setTextColor(getResources().getColor(R.color.autonopos_text));
        linearLayoutCancel.setBackgroundResource(R.drawable.dialog_question_secondary_button);
        linearLayoutOK.setBackgroundResource(R.drawable.dialog_question_primary_button);
        cancelIcon.setBackgroundResource(R.drawable.modern_fn_cancelar);
        okIcon.setBackgroundResource(R.drawable.modern_confirm_white);
        cancelLabel.setTextColor(getResources().getColor(R.color.dialogQuestionSecondaryTextColor));
        okLabel.setTextColor(getResources().getColor(R.color.dialogQuestionPrimaryTextColor));
        // Under the classic modal theme the button captions are replaced with the app's Cancel
        // text and the platform OK text.
        if (ClassicModalTheme.enabled(this)) {
            cancelLabel.setText(R.string.textCancel);
            okLabel.setText(android.R.string.ok);
        }
        // Hides the icons that configureActionContent sized just before, so in this branch each
        // label alone fills its button.
        configureThemedAction(cancelIcon, cancelLabel, R.drawable.modern_fn_cancelar);
        configureThemedAction(okIcon, okLabel, R.drawable.modern_confirm_white);
        // Runs after every other style step, so its painting of the panel and title is applied on
        // top of the backgrounds set above.
        if (ClassicModalTheme.enabled(this)) {
            ClassicModalTheme.paintPanel(linearLayoutGetText, textTitle, textTitle);
        }
    }

    /**
     * getDimensionPixelSize rounds to whole pixels, and a non-zero dimension never rounds down to
     * 0.
     */
    private int themeDimen(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    /**
     * Hides the icon, stretches the label across the whole button, and resets the 8dp left margin
     * that configureActionContent added. ModalButtonAppearance then applies the given drawable to
     * the label.
     */
    private void configureThemedAction(Button button, TextView label, int drawable) {
        button.setVisibility(View.GONE);
        LinearLayout.LayoutParams textParams =
                (LinearLayout.LayoutParams) label.getLayoutParams();
        textParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        textParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        textParams.leftMargin = 0;
        label.setLayoutParams(textParams);
        ModalButtonAppearance.apply(label, drawable);
    }

    /**
     * Removes every child of the row and re-adds only the cancel and OK containers, with zero
     * width and equal weight 1 so they split the width evenly. Each side gets half of the 8dp
     * spacing, so the gap between them totals one 8dp step. Both containers must already be found,
     * which onCreate does before styling.
     */
    private void configureActionRow(LinearLayout actionRow) {
        actionRow.removeAllViews();
        actionRow.setGravity(Gravity.CENTER);
        actionRow.setPadding(0, 0, 0, 0);

        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                0, themeDimen(R.dimen.ui_modal_action_height), 1f);
        cancelParams.setMarginEnd(themeDimen(R.dimen.ui_space_shared_8dp) / 2);
        actionRow.addView(linearLayoutCancel, cancelParams);

        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
                0, themeDimen(R.dimen.ui_modal_action_height), 1f);
        okParams.setMarginStart(themeDimen(R.dimen.ui_space_shared_8dp) / 2);
        actionRow.addView(linearLayoutOK, okParams);
        linearLayoutCancel.setPadding(dp(8), 0, dp(8), 0);
        linearLayoutOK.setPadding(dp(8), 0, dp(8), 0);
    }

    /**
     * The window is transparent, full size and drawn behind the system bars, so the scroll view
     * must pad itself from the insets.
     */
    private void configureInputWindow() {
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        final View content = findViewById(R.id.mi_scrollview);
        // Each side is padded by its system bar inset plus the modal margin; the bottom takes the
        // larger of the navigation bar and the keyboard. For example, bars bottom 48, keyboard 800
        // and margin 16 give a bottom padding of 816. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            Insets systemBars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            int safeMargin = themeDimen(R.dimen.ui_modal_vertical_margin);
            view.setPadding(
                    systemBars.left + safeMargin,
                    systemBars.top + safeMargin,
                    systemBars.right + safeMargin,
                    Math.max(systemBars.bottom, ime.bottom) + safeMargin);
            resizeInputPanel(view);
            return insets;
        });
        // Re-runs the sizing whenever the scroll view is laid out again, for example after a
        // rotation.
        content.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> resizeInputPanel(view));
        // Triggers the first inset pass so the padding and size are applied without waiting for a
        // system change.
        ViewCompat.requestApplyInsets(content);
    }

    /**
     * The space left after padding is clamped to the modal maximums. For example, 1000x600
     * available with maximums of 720x480 gives a 720x480 panel.
     */
    private void resizeInputPanel(View content) {
        int availableWidth = content.getWidth() - content.getPaddingLeft() - content.getPaddingRight();
        int availableHeight = content.getHeight()
                - content.getPaddingTop()
                - content.getPaddingBottom();
        // Before the first layout the size is 0; skipping then avoids setting a zero or negative
        // panel size.
        if (availableWidth <= 0 || availableHeight <= 0) {
            return;
        }
        ViewGroup.LayoutParams params = linearLayoutGetText.getLayoutParams();
        int limitedWidth = Math.min(availableWidth,
                themeDimen(R.dimen.ui_modal_text_max_width));
        int limitedHeight = Math.min(availableHeight,
                themeDimen(R.dimen.ui_modal_text_max_height));
        // Only writes when the size changes. setLayoutParams requests a new layout, which fires
        // the layout-change listener again, and without this check that would loop.
        if (params.width != limitedWidth || params.height != limitedHeight) {
            params.width = limitedWidth;
            params.height = limitedHeight;
            linearLayoutGetText.setLayoutParams(params);
        }
    }

    /**
     * Fixes the icon at 24dp with no minimum size, padding or press animation, and makes the label
     * a bold, centred 16sp, two-line caption 8dp from the icon. Automatic label fitting runs only
     * in the legacy look.
     */
    private void configureActionContent(Button button, TextView label, int drawable) {
        ViewGroup.LayoutParams buttonParams = button.getLayoutParams();
        buttonParams.width = dp(24);
        buttonParams.height = dp(24);
        button.setLayoutParams(buttonParams);
        button.setBackgroundResource(drawable);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setPadding(0, 0, 0, 0);
        button.setStateListAnimator(null);

        label.setGravity(Gravity.CENTER);
        label.setIncludeFontPadding(false);
        label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                label.getResources().getDimension(R.dimen.ui_type_action_16sp));
        label.setMaxLines(2);
        if (!modernButtonStyle && !ClassicModalTheme.enabled(this)) {
            Functions.fitButtonLabel(label);
        }
        LinearLayout.LayoutParams labelParams =
                (LinearLayout.LayoutParams) label.getLayoutParams();
        labelParams.leftMargin = dp(8);
        label.setLayoutParams(labelParams);
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.625, dp(8) is 21 and dp(24)
     * is 63.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.screen_get_text, container);
        textNewText = findViewById(R.id.textNewText);
        textNewText.requestFocus();
        // Show keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is requested again whenever the screen returns to the foreground, so typing goes
        // straight into the field.
        textNewText.requestFocus();
    }

    @Override
    public void onBackPressed() {
        // Back follows the same path as the Cancel button, so the special modes are still
        // abandoned in Tpv.
        cancelAndFinish();
    }

    /**
     * Only the remote search and cash movement modes notify Tpv. In returnTextResult mode no
     * result is set, so the caller receives the Activity default, RESULT_CANCELED.
     */
    private void cancelAndFinish() {
        if (remoteCustomerSearchTextRequest) {
            Tpv.cancelRemoteCustomerSearch();
        } else if (cashMovementTextRequest) {
            Tpv.cancelCashMovementTextEntry();
        }
        hideKeyboardAndFinish();
    }

    /**
     * The keyboard is hidden using the field's window token, and the soft input mode is set to
     * ALWAYS_HIDDEN so the keyboard does not come back while the window closes.
     */
    private void hideKeyboardAndFinish() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && textNewText != null) {
            imm.hideSoftInputFromWindow(textNewText.getWindowToken(), 0);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        finish();
    }

    /**
     * True from onCreate until finish has been called on the newest screen.
     */
    public static boolean isVisibleForTest() {
        ScreenGetText screen = activeForTest;
        return screen != null && !screen.isFinishing();
    }

    /**
     * Returns "base_modern" or "base_classic" from the modern flag alone, or "" when no live
     * screen exists.
     */
    public static String activeStyleProfileForTest() {
        ScreenGetText screen = activeForTest;
        if (screen == null || screen.isFinishing()) {
            return "";
        }
        return "base_" + (screen.modernButtonStyle ? "modern" : "classic");
    }

    /**
     * Compares the stored surface colour with the colour expected for the modern flag alone:
     * autonopos_background when it is on, sellScreenBackgroundColor when it is off.
     */
    public static boolean activeSurfaceMatchesProfileForTest() {
        ScreenGetText screen = activeForTest;
        if (screen == null || screen.isFinishing()) {
            return false;
        }
        int expected = screen.getResources().getColor(screen.modernButtonStyle
                ? R.color.autonopos_background
                : R.color.sellScreenBackgroundColor);
        return screen.appliedSurfaceColor == expected;
    }

    public static String activeSurfaceColorForTest() {
        ScreenGetText screen = activeForTest;
        if (screen == null || screen.isFinishing()) {
            return "";
        }
        // Formats the colour as eight-digit ARGB hex. For example, 0xFF112233 gives "#FF112233".
        return String.format("#%08X", screen.appliedSurfaceColor);
    }

    /**
     * Returns true as soon as the work is queued, not once it has run. null becomes "", and the
     * click goes through the normal OK handler, so trimming and validation still apply.
     */
    public static boolean submitForTest(String value) {
        ScreenGetText screen = activeForTest;
        if (screen == null || screen.isFinishing()
                || screen.textNewText == null || screen.linearLayoutOK == null) {
            return false;
        }
        screen.runOnUiThread(() -> {
            screen.textNewText.setText(value == null ? "" : value);
            screen.linearLayoutOK.performClick();
        });
        return true;
    }

    public static boolean cancelForTest() {
        ScreenGetText screen = activeForTest;
        if (screen == null || screen.isFinishing()) {
            return false;
        }
        // Uses the same cancel path as the button, so Tpv is notified in the special modes.
        screen.runOnUiThread(() -> screen.cancelAndFinish());
        return true;
    }

    /**
     * A null Intent or a missing extra gives ""; any other value is trimmed.
     */
    private String safeExtra(Intent intent, String name) {
        String value = intent == null ? "" : intent.getStringExtra(name);
        return value == null ? "" : value.trim();
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only if no newer screen has replaced it.
        if (activeForTest == this) {
            activeForTest = null;
        }
        SaleAuxScreens.unregister(this);
        super.onDestroy();
    }
}
