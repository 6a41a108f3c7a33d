package pos.bralato;

import DorroRex.AsyncResponse;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.app.R;

import controles.ClassicModalTheme;
import controles.Tpv;

import functions.DialogFunctions;
import functions.Functions;

public class GlobalProcess {
    private static void getDocumentVisualNumber(Activity activity, AsyncResponse response, boolean selectingAlbaran) {
        // Preferences are reloaded so the document counters read below are current.
        Globals.loadPreferences(Prefs.get(activity));

        AlertDialog.Builder builderDesglose = new AlertDialog.Builder(activity, R.style.CustomDialogStyle);
        LayoutInflater inflater = activity.getLayoutInflater();
        View customLayout = inflater.inflate(R.layout.veri_factu_select_document_number, null);
        builderDesglose.setView(customLayout);
        // Posting delays the scroll until the layout has been measured, so the scroll view opens
        // at the top.
        customLayout.post(new Runnable() {
            @Override
            public void run() {
                ScrollView scrollView = customLayout.findViewById(R.id.mi_scrollview);
                if (scrollView != null) {
                    scrollView.fullScroll(View.FOCUS_UP);
                }
            }
        });
        if (selectingAlbaran) {
            initializeLastAlbaranDocumentSelection();
        } else {
            // The default selection is the document before the current one. Number 5 in serial 3
            // gives number 4 in serial 3. Number 1 in serial 3 keeps number 1 and steps back to
            // serial 2. Number 1 in serial 1 stays at number 1, serial 1. These values go into
            // Globals before the dialog opens, so cancelling does not restore what was there
            // before.
            if(Globals.veriFactuDocumentNumber.longValue()==1) {
                Globals.veriFactuDocumentNumberSelected = Globals.veriFactuDocumentNumber;
                if(Globals.veriFactuDocumentSerial==1) {
                    Globals.veriFactuDocumentSerialSelected = Globals.veriFactuDocumentSerial;
                } else {
                    Globals.veriFactuDocumentSerialSelected = Globals.veriFactuDocumentSerial - 1;
                }
            } else {
                Globals.veriFactuDocumentNumberSelected = Globals.veriFactuDocumentNumber - 1;
                Globals.veriFactuDocumentSerialSelected = Globals.veriFactuDocumentSerial;
            }
            Globals.veriFactuDocumentTpvSelected = Integer.valueOf(Globals.android_idtpv);
            Globals.veriFactuDocumentYearSelected = Globals.veriFactuDocumentYear;
        }
        final LinearLayout buttonCancel = customLayout.findViewById(R.id.buttonCancel);
        final LinearLayout buttonContinue = customLayout.findViewById(R.id.linearLayoutContinue);

        EditText editTextVerifactuDocumentNumber = customLayout.findViewById(R.id.editTextVerifactuDocumentNumber);
        final Button buttonNumberPrevious = customLayout.findViewById(R.id.buttonNumberPrevious);
        final Button buttonNumberNext = customLayout.findViewById(R.id.buttonNumberNext);

        final EditText editTextVerifactuDocumentTpv = customLayout.findViewById(R.id.editTextVerifactuDocumentTpv);
        final Button buttonTpvPrevious = customLayout.findViewById(R.id.buttonTpvPrevious);
        final Button buttonTpvNext = customLayout.findViewById(R.id.buttonTpvNext);

        final EditText editTextVerifactuDocumentYear = customLayout.findViewById(R.id.editTextVerifactuDocumentYear);
        final Button buttonYearPrevious = customLayout.findViewById(R.id.buttonYearPrevious);
        final Button buttonYearNext = customLayout.findViewById(R.id.buttonYearNext);

        final EditText editTextVerifactuDocumentSerial = customLayout.findViewById(R.id.editTextVerifactuDocumentSerial);
        final Button buttonSerialPrevious = customLayout.findViewById(R.id.buttonSerialPrevious);
        final Button buttonSerialNext = customLayout.findViewById(R.id.buttonSerialNext);

        final TextView textDocumentName = customLayout.findViewById(R.id.textDocumentName);
        applyDocumentSelectionStyle(
                activity,
                customLayout,
                buttonCancel,
                buttonContinue,
                new EditText[] {
                        editTextVerifactuDocumentNumber,
                        editTextVerifactuDocumentTpv,
                        editTextVerifactuDocumentYear,
                        editTextVerifactuDocumentSerial
                },
                new Button[] {
                        buttonNumberPrevious,
                        buttonNumberNext,
                        buttonTpvPrevious,
                        buttonTpvNext,
                        buttonYearPrevious,
                        buttonYearNext,
                        buttonSerialPrevious,
                        buttonSerialNext
                });

        editTextVerifactuDocumentNumber.setText(String.valueOf(Globals.veriFactuDocumentNumberSelected));
        editTextVerifactuDocumentTpv.setText(String.valueOf(Globals.veriFactuDocumentTpvSelected));
        editTextVerifactuDocumentYear.setText(String.valueOf(Globals.veriFactuDocumentYearSelected));
        // The albaran serial is fixed text. The field and both arrows are disabled, and the serial
        // handlers also return early, so the serial selection is never changed in this mode.
        if (selectingAlbaran) {
            editTextVerifactuDocumentSerial.setText(R.string.preview_albaran_serial);
            editTextVerifactuDocumentSerial.setEnabled(false);
            buttonSerialPrevious.setEnabled(false);
            buttonSerialNext.setEnabled(false);
        } else {
            editTextVerifactuDocumentSerial.setText(String.valueOf(Globals.veriFactuDocumentSerialSelected));
        }

        showDocumentComplete(textDocumentName, selectingAlbaran);

        // This replaces the view set above with the wrapper from prepareDocumentSelectionLayout.
        // It must run after applyDocumentSelectionStyle, because that method looks up the title
        // and action bar inside customLayout, and the wrapper moves them out of it.
        builderDesglose.setView(prepareDocumentSelectionLayout(activity, customLayout));
        final AlertDialog dialog = builderDesglose.create();
        showDocumentSelectionDialog(activity, dialog);
        // Cancel only dismisses the dialog. Changes made with the arrows were already written to
        // Globals and remain.
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Tpv.Pulsado_Escape();
            }
        });
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each field is read with the current selection passed as the fallback. The number
                // is read as an int and then widened to long.
                Globals.veriFactuDocumentNumberSelected = Functions.mathIntegerFromString(editTextVerifactuDocumentNumber.getText().toString().trim(), Globals.veriFactuDocumentNumberSelected.intValue()).longValue();
                Globals.veriFactuDocumentTpvSelected = Functions.mathIntegerFromString(editTextVerifactuDocumentTpv.getText().toString().trim(), Globals.veriFactuDocumentTpvSelected);
                Globals.veriFactuDocumentYearSelected = Functions.mathIntegerFromString(editTextVerifactuDocumentYear.getText().toString().trim(), Globals.veriFactuDocumentYearSelected);
                if (!selectingAlbaran) {
                    Globals.veriFactuDocumentSerialSelected = Functions.mathIntegerFromString(editTextVerifactuDocumentSerial.getText().toString().trim(), Globals.veriFactuDocumentSerialSelected);
                }
                showDocumentComplete(textDocumentName, selectingAlbaran);
                // The displayed name is recomputed from the confirmed values before it is copied
                // to the visor, so the visor matches what was accepted.
                Tpv.mi_visor.setCurrentVisorTextValue1(String.valueOf(textDocumentName.getText()));
                dialog.dismiss();
                Tpv.Pulsado_subtotal();

            }
        });
        buttonNumberPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrows step the value held in Globals, not the text in the field. Anything
                // typed but not yet confirmed with Continue is overwritten. No lower bound is
                // applied, so the value can go to zero or below.
                Globals.veriFactuDocumentNumberSelected--;
                editTextVerifactuDocumentNumber.setText(String.valueOf(Globals.veriFactuDocumentNumberSelected));
                showDocumentComplete(textDocumentName, selectingAlbaran);
            }
        });
        buttonTpvPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.veriFactuDocumentTpvSelected--;
                editTextVerifactuDocumentTpv.setText(String.valueOf(Globals.veriFactuDocumentTpvSelected));
                showDocumentComplete(textDocumentName, selectingAlbaran);
            }
        });
        buttonYearPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.veriFactuDocumentYearSelected--;
                editTextVerifactuDocumentYear.setText(String.valueOf(Globals.veriFactuDocumentYearSelected));
                showDocumentComplete(textDocumentName, selectingAlbaran);
            }
        });
        buttonSerialPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectingAlbaran) {
                    return;
                }
                Globals.veriFactuDocumentSerialSelected--;
                editTextVerifactuDocumentSerial.setText(String.valueOf(Globals.veriFactuDocumentSerialSelected));
                // false is passed because the albaran case has already returned above.
                showDocumentComplete(textDocumentName, false);
            }
        });
        buttonNumberNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.veriFactuDocumentNumberSelected++;
                editTextVerifactuDocumentNumber.setText(String.valueOf(Globals.veriFactuDocumentNumberSelected));
                showDocumentComplete(textDocumentName, selectingAlbaran);
            }
        });
        buttonTpvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.veriFactuDocumentTpvSelected++;
                editTextVerifactuDocumentTpv.setText(String.valueOf(Globals.veriFactuDocumentTpvSelected));
                showDocumentComplete(textDocumentName, selectingAlbaran);
            }
        });
        buttonYearNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.veriFactuDocumentYearSelected++;
                editTextVerifactuDocumentYear.setText(String.valueOf(Globals.veriFactuDocumentYearSelected));
                showDocumentComplete(textDocumentName, selectingAlbaran);
            }
        });
        buttonSerialNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectingAlbaran) {
                    return;
                }
                Globals.veriFactuDocumentSerialSelected++;
                editTextVerifactuDocumentSerial.setText(String.valueOf(Globals.veriFactuDocumentSerialSelected));
                showDocumentComplete(textDocumentName, false);
            }
        });
    }

    /**
     * This shows the same dialog filled with placeholder strings. It reads and writes no Globals,
     * and both actions only dismiss it.
     */
    public static void showDocumentNumberSelectionPreview(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View customLayout = inflater.inflate(R.layout.veri_factu_select_document_number, null, false);
        LinearLayout buttonCancel = customLayout.findViewById(R.id.buttonCancel);
        LinearLayout buttonContinue = customLayout.findViewById(R.id.linearLayoutContinue);
        TextView textDocumentName = customLayout.findViewById(R.id.textDocumentName);
        EditText numberEdit = customLayout.findViewById(R.id.editTextVerifactuDocumentNumber);
        EditText tpvEdit = customLayout.findViewById(R.id.editTextVerifactuDocumentTpv);
        EditText yearEdit = customLayout.findViewById(R.id.editTextVerifactuDocumentYear);
        EditText serialEdit = customLayout.findViewById(R.id.editTextVerifactuDocumentSerial);
        Button numberPrevious = customLayout.findViewById(R.id.buttonNumberPrevious);
        Button numberNext = customLayout.findViewById(R.id.buttonNumberNext);
        Button tpvPrevious = customLayout.findViewById(R.id.buttonTpvPrevious);
        Button tpvNext = customLayout.findViewById(R.id.buttonTpvNext);
        Button yearPrevious = customLayout.findViewById(R.id.buttonYearPrevious);
        Button yearNext = customLayout.findViewById(R.id.buttonYearNext);
        Button serialPrevious = customLayout.findViewById(R.id.buttonSerialPrevious);
        Button serialNext = customLayout.findViewById(R.id.buttonSerialNext);
        numberEdit.setText(R.string.preview_document_number);
        tpvEdit.setText(R.string.preview_tpv_number);
        yearEdit.setText(R.string.preview_year);
        serialEdit.setText(R.string.preview_document_serial);
        textDocumentName.setText(R.string.preview_document_id);
        applyDocumentSelectionStyle(
                activity,
                customLayout,
                buttonCancel,
                buttonContinue,
                new EditText[] { numberEdit, tpvEdit, yearEdit, serialEdit },
                new Button[] { numberPrevious, numberNext, tpvPrevious, tpvNext, yearPrevious, yearNext, serialPrevious, serialNext });
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle).setView(prepareDocumentSelectionLayout(activity, customLayout)).create();
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
        buttonContinue.setOnClickListener(view -> dialog.dismiss());
        View.OnClickListener refresh = view -> {
            // 125 is passed as the fallback when the number text is read.
            int number = Functions.mathIntegerFromString(numberEdit.getText().toString(), 125);
            // Only the number arrows change the value, and it never goes below 1. For example, "1"
            // with previous gives max(1, 0) = 1. The other arrows only rebuild the name.
            numberEdit.setText(String.valueOf(Math.max(1, number + (view == numberNext ? 1 : view == numberPrevious ? -1 : 0))));
            // The preview name uses TPV, serial and number. The year is not part of it.
            textDocumentName.setText(activity.getString(R.string.preview_document_name_format, tpvEdit.getText(), serialEdit.getText(), numberEdit.getText()));
        };
        numberPrevious.setOnClickListener(refresh);
        numberNext.setOnClickListener(refresh);
        tpvPrevious.setOnClickListener(refresh);
        tpvNext.setOnClickListener(refresh);
        yearPrevious.setOnClickListener(refresh);
        yearNext.setOnClickListener(refresh);
        serialPrevious.setOnClickListener(refresh);
        serialNext.setOnClickListener(refresh);
        registerPreviewDialog("document_number_preview", dialog, buttonContinue, buttonCancel);
        showDocumentSelectionDialog(activity, dialog);
    }

    /**
     * Fixed actions apply when the modern button style is on or the resource flag enables the
     * modern grid style.
     */
    private static boolean useFixedDocumentSelectionActions(Activity activity) {
        return Globals.useModernButtonStyle(activity) || activity.getResources().getBoolean(R.bool.tpvButtonGridBaseModernStyle);
    }

    /**
     * This returns customLayout unchanged unless fixed actions are in use. With fixed actions, it
     * returns a vertical wrapper ordered as title, content, actions, so the actions stay outside
     * the scrolling content.
     */
    private static View prepareDocumentSelectionLayout(Activity activity, View customLayout) {
        if (!useFixedDocumentSelectionActions(activity)) {
            return customLayout;
        }
        LinearLayout panel = customLayout.findViewById(R.id.verifactuDocumentPanel);
        View header = customLayout.findViewById(R.id.verifactuDocumentTitle);
        View actions = customLayout.findViewById(R.id.verifactuDocumentActions);
        // A view can only have one parent, so the header and action bar are detached before being
        // added to the wrapper. Adding them while still attached would throw.
        panel.removeView(header);
        panel.removeView(actions);

        LinearLayout reviewed = new LinearLayout(activity);
        reviewed.setOrientation(LinearLayout.VERTICAL);
        if (Globals.useModernButtonStyle(activity) || ClassicModalTheme.enabled(activity)) {
            reviewed.setId(R.id.reviewedDocumentSelectionRoot);
        }
        reviewed.setBackgroundResource((Globals.useModernButtonStyle(activity) || ClassicModalTheme.enabled(activity)) ? R.drawable.modern_kitchen_modal_bg : R.drawable.classic_dialog_panel);
        reviewed.setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10));
        reviewed.addView(header, new LinearLayout.LayoutParams(-1, -2));
        // The value -1 is MATCH_PARENT and -2 is WRAP_CONTENT. In the modern and classic modal
        // themes the content wraps its height. Otherwise it takes height 0 with weight 1, filling
        // the space between the header and the fixed action bar.
        reviewed.addView(customLayout, (Globals.useModernButtonStyle(activity) || ClassicModalTheme.enabled(activity)) ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(-1, 0, 1f));
        reviewed.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        panel.setPadding(0, dp(activity, 8), 0, 0);
        panel.setBackgroundColor(Color.TRANSPARENT);
        panel.setElevation(0);
        return reviewed;
    }

    private static void showDocumentSelectionDialog(Activity activity, AlertDialog dialog) {
        DialogFunctions.showStyledDialog(dialog);
        // The modern and classic modal themes keep the styled dialog's own size and placement.
        // Only the other style is stretched full screen here.
        if (Globals.useModernButtonStyle(activity) || ClassicModalTheme.enabled(activity)) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        View rootView = window.findViewById(android.R.id.content);
        // Padding keeps the content clear of the system bars and the keyboard. The bottom uses
        // whichever is taller, so the navigation bar is not counted twice. With a 48 px bar and a
        // 300 px keyboard, the bottom padding is 300 px plus 8 dp. Bars are measured ignoring
        // visibility, so hiding them does not shift the layout.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
            Insets bars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(
                    bars.left + dp(activity, 12),
                    bars.top + dp(activity, 8),
                    bars.right + dp(activity, 12),
                    Math.max(bars.bottom, ime.bottom) + dp(activity, 8));
            // The insets are returned unconsumed so child views still receive them.
            return insets;
        });
        // This runs the listener now instead of waiting for the next inset change.
        ViewCompat.requestApplyInsets(rootView);
    }

    /**
     * A null activity or root makes this a no-op. Null arrays and null entries in them are
     * skipped.
     */
    private static void applyDocumentSelectionStyle(Activity activity, View root, LinearLayout buttonCancel, LinearLayout buttonContinue, EditText[] editTexts, Button[] navigationButtons) {
        if (activity == null || root == null) {
            return;
        }
        boolean modern = Globals.useModernButtonStyle(activity);
        LinearLayout panel = root.findViewById(R.id.verifactuDocumentPanel);
        TextView title = root.findViewById(R.id.verifactuDocumentTitle);
        TextView description = root.findViewById(R.id.verifactuDocumentDescription);
        TextView documentName = root.findViewById(R.id.textDocumentName);
        LinearLayout actionBar = root.findViewById(R.id.verifactuDocumentActions);
        Button cancelIcon = root.findViewById(R.id.verifactuDocumentCancelIcon);
        Button continueIcon = root.findViewById(R.id.verifactuDocumentContinueIcon);
        TextView cancelLabel = root.findViewById(R.id.verifactuDocumentCancelLabel);
        TextView continueLabel = root.findViewById(R.id.verifactuDocumentContinueLabel);

        panel.setBackgroundResource(modern ? R.drawable.modern_kitchen_modal_bg : R.drawable.classic_dialog_panel);
        title.setBackgroundResource(modern ? R.drawable.modern_kitchen_header_bg : R.drawable.style_title_show_screen);
        title.setTextColor(activity.getResources().getColor(R.color.ui_header_text));
        title.setGravity(Gravity.CENTER);
        title.setPadding(dp(activity, 16), dp(activity, 10), dp(activity, 16), dp(activity, 10));
        if (useFixedDocumentSelectionActions(activity)) {
            title.setTextSize(20f);
            title.setMinHeight(dp(activity, 56));
            // This overrides the background set above. With fixed actions, the wrapper from
            // prepareDocumentSelectionLayout draws the panel background instead.
            panel.setBackgroundColor(Color.TRANSPARENT);
        }
        description.setText(R.string.document_selection_description);
        description.setTextSize(16f);
        description.setTextColor(activity.getResources().getColor(modern ? R.color.autonopos_text_muted : R.color.dialogFormInputBackgroundColor));
        documentName.setBackgroundResource(modern ? R.drawable.modern_kitchen_item_bg : R.drawable.classic_rate_row_background);
        documentName.setTextColor(activity.getResources().getColor(modern ? R.color.autonopos_text : R.color.ui_grid_legacy_light_text));

        if (editTexts != null) {
            for (EditText editText : editTexts) {
                if (editText != null) {
                    editText.setBackgroundResource(modern ? R.drawable.modern_text_input_bg : R.drawable.input_background);
                    editText.setTextColor(activity.getResources().getColor(modern ? R.color.autonopos_text : R.color.ui_grid_legacy_light_text));
                    editText.setGravity(Gravity.CENTER);
                    editText.setMinHeight(dp(activity, 48));
                }
            }
        }
        if (navigationButtons != null) {
            for (Button button : navigationButtons) {
                if (button != null) {
                    ViewGroup.LayoutParams params = button.getLayoutParams();
                    params.width = dp(activity, 52);
                    params.height = dp(activity, 52);
                    button.setLayoutParams(params);
                    // The minimums and padding are cleared so the 52 dp size is the real size.
                    // Removing the state list animator drops the pressed elevation change.
                    button.setMinWidth(0);
                    button.setMinHeight(0);
                    button.setPadding(0, 0, 0, 0);
                    button.setStateListAnimator(null);
                }
            }
        }

        styleDocumentSelectionAction(activity, buttonCancel, cancelIcon, cancelLabel,
                modern ? R.drawable.modern_rounded_nav_button_bg : R.drawable.classic_bottom_action_button,
                modern ? R.drawable.modern_fn_cancelar : R.drawable.cancelar,
                modern ? activity.getResources().getColor(R.color.ui_navigation_text) : activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor));
        styleDocumentSelectionAction(activity, buttonContinue, continueIcon, continueLabel,
                modern ? R.drawable.modern_rounded_nav_button_bg : R.drawable.classic_bottom_action_button,
                modern ? R.drawable.modern_confirm_white : R.drawable.ok,
                modern ? activity.getResources().getColor(R.color.ui_navigation_text) : activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor));
        configureDocumentSelectionActions(activity, actionBar, buttonCancel, buttonContinue);
    }

}
