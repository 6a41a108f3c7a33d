/*
 * Lets the user type a code by hand and returns it to the calling activity as a result intent. The
 * code goes under the extra named by the caller's reponsecode, which defaults to barcode, and also
 * under data, with scan set to ok. Cancelling returns RESULT_CANCELED with scan set to error. The
 * keyboard's Done, Go and Send actions, an Enter key and the OK button all lead to submitScan,
 * which keeps the screen open while the field is blank.
 */
package pos.bralato.virtuapos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;

import controles.ClassicModalTheme;
import controles.ReviewedTextEntryAppearance;

import functions.DialogFunctions;
import functions.Functions;

import pos.bralato.Globals;
import pos.bralato.Prefs;

public class ManualBarcodeCaptureActivity extends Activity {

    private EditText textCode = null;
    /**
     * Name of the result extra that holds the code; onCreate replaces this default with the value
     * from the launching intent.
     */
    private String responseCode = "barcode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = Prefs.get(this);
        // Orientation follows the large-screen preference: landscape when it is true or unset,
        // portrait when it is false.
        boolean pantallaGrande = prefs.getBoolean("prefPantallaGrande", true);
        if (!pantallaGrande) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // requestWindowFeature must run before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.screen_get_text);

        LinearLayout linearLayout = findViewById(R.id.linearLayoutScreenGetNumber);
        if (!Globals.useModernButtonStyle(this)) {
            Functions.setMarginsToContainer(linearLayout);
        }

        TextView textTitle = findViewById(R.id.textTitle);
        textCode = findViewById(R.id.textNewText);
        LinearLayout buttonOK = findViewById(R.id.buttonOk);
        LinearLayout buttonCancel = findViewById(R.id.buttonCancel);
        if (Globals.useModernButtonStyle(this) || ClassicModalTheme.enabled(this)) {
            // Posted so the appearance is applied after onCreate returns and the views are in the
            // window.
            getWindow().getDecorView().post(() -> ReviewedTextEntryAppearance.apply(this));
        }

        responseCode = resolveResponseCode(getIntent());

        textTitle.setText(getString(R.string.qr_reader_manual_title));
        textCode.setHint(getString(R.string.qr_reader_manual_hint));
        textCode.setText("");
        textCode.setSingleLine(true);
        textCode.setLines(1);
        textCode.setMaxLines(1);
        // The visible-password variation with no suggestions keeps the keyboard from suggesting or
        // autocorrecting, while the typed text stays readable.
        textCode.setInputType(EditorInfo.TYPE_CLASS_TEXT |
                EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // IME_FLAG_NO_EXTRACT_UI keeps the full-screen landscape editor from covering the screen,
        // and Done is the action key.
        textCode.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        textCode.requestFocus();

        textCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Besides the IME actions, an Enter key-down delivered here also submits;
                // isEnterKey handles a null event.
                if (actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        isEnterKey(event)) {
                    submitScan();
                    return true;
                }
                return false;
            }
        });

        textCode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down submits, so one Enter press does not submit a second time on
                // release.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    submitScan();
                    return true;
                }
                return false;
            }
        });

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(textCode, InputMethodManager.SHOW_IMPLICIT);
        }
        // Keeps the keyboard shown and resizes the window to fit above it.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        DialogFunctions.positionInputWindow(getWindow());

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitScan();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAndFinish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return to the screen, the field regains focus and the cursor moves to the end of any
        // text already typed.
        if (textCode != null) {
            textCode.requestFocus();
            textCode.setSelection(textCode.getText().length());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any Enter that reaches the activity without being consumed by the field also submits.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            submitScan();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void submitScan() {
        // If the field was never bound, the screen finishes as cancelled.
        if (textCode == null) {
            cancelAndFinish();
            return;
        }

        // Trims before checking, so input of only spaces shows the empty error and leaves the
        // screen open.
        String code = textCode.getText().toString().trim();
        if (code.equals("")) {
            textCode.setError(getString(R.string.qr_reader_manual_empty));
            textCode.requestFocus();
            return;
        }

        Intent replyIntent = new Intent();
        replyIntent.putExtra(responseCode, code);
        replyIntent.putExtra("scan", "ok");
        replyIntent.putExtra("data", code);
        setResult(RESULT_OK, replyIntent);
        finish();
    }

    private void cancelAndFinish() {
        Intent replyIntent = new Intent();
        replyIntent.putExtra("scan", "error");
        setResult(RESULT_CANCELED, replyIntent);
        finish();
    }

    /**
     * A missing intent, or a reponsecode extra that is null or blank, falls back to barcode; other
     * values are trimmed, so "  sku " gives "sku".
     */
    private String resolveResponseCode(Intent intent) {
        if (intent == null) {
            return "barcode";
        }
        String requestedCode = intent.getStringExtra("reponsecode");
        if (requestedCode == null || requestedCode.trim().isEmpty()) {
            return "barcode";
        }
        return requestedCode.trim();
    }

    /**
     * Accepts only Enter key-down events, and treats a null event as not Enter.
     */
    private boolean isEnterKey(KeyEvent event) {
        return event != null &&
                event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
    }
}
