/*
 * Builds, styles and shows the app's modal dialogs and its custom toasts. Most dialog methods
 * follow the same path: inflate a layout, pick modern or classic drawables from
 * Globals.useModernButtonStyle, create an AlertDialog around the view, and wire buttons that
 * dismiss first and then call the caller's callback. They then register the buttons with
 * TestModalRegistry under a name that a dismiss listener clears, and finish in showStyledDialog,
 * which shows the dialog and then adjusts its window. Answers come back in one of three ways:
 * through callbacks; through a nested Looper.loop that a throwing Handler ends (askQuestion,
 * showOptionListDialogBlocking); or through a CountDownLatch awaited off the UI thread
 * (askQuestionBlocking). Methods that touch views without runOnUiThread must be called on the UI
 * thread.
 */
package functions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.R;

import controles.ClassicModalTheme;
import controles.ModalButtonAppearance;
import controles.ReviewedDialogAppearance;

import java.util.concurrent.CountDownLatch;

import pos.bralato.Globals;
import pos.bralato.testcontrol.TestModalRegistry;

/**
 * Holds only static helpers and no fields, so all state lives in the locals and closures of each
 * call.
 */
public class DialogFunctions{


    /**
     * Overload with no header icon; passing 0 leaves the icon view as the layout defines it.
     */
    public static boolean askQuestion(final Activity activity, String title, String text, String PositiveClause, String NegativeClause)
    {
        return askQuestion(activity, title, text, PositiveClause, NegativeClause, 0);
    }

    /**
     * Waits for the answer while keeping the calling thread's events flowing, by running a nested
     * message loop on the current Looper. It must run on a thread with a Looper, normally the UI
     * thread, because the Handler binds to that Looper and the button clicks arrive through the
     * same loop. It returns true for the positive button and false for the negative one. The
     * dialog is built non-cancellable, so back and outside touches cannot end the wait.
     */
    public static boolean askQuestion(final Activity activity, String title, String text, String PositiveClause, String NegativeClause, int iconResId)
    {
        // Single-element array so the anonymous Runnables can write the answer back into this
        // frame.
        final boolean[] response=new boolean[1];
        // Bound to the current thread's Looper at construction. Its only job is to throw from
        // handleMessage, which unwinds the Looper.loop call below.
        final Handler txtHandler=new Handler() {
             @Override
      public void handleMessage(Message mesg) 
             {
                 throw new RuntimeException();
             }
        };
        
        // Each action stores the answer before posting the message. buildQuestionDialog dismisses
        // before running an action, so the dialog is already gone when the loop exits.
        AlertDialog dialog = buildQuestionDialog(activity, title, text, PositiveClause, NegativeClause,
                new Runnable() {
                    @Override
                    public void run() {
                        response[0]=true;
                        txtHandler.sendMessage(txtHandler.obtainMessage());
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        response[0]=false;
                        txtHandler.sendMessage(txtHandler.obtainMessage());
                    }
                },
                false, iconResId);

        // Shown before the loop starts, because the loop is what dispatches the dialog's touches
        // while this method waits.
        showStyledDialog(dialog);
        
        // Runs a nested message loop; the handler throws to leave it once the user answers.
        try
        {
        	Looper.loop();
        }
        catch(RuntimeException ex)
        {
        	
        }
        // If the loop ended through some other RuntimeException before either button ran, this is
        // the array's default, false.
        return response[0];   
    }

    /**
     * Builds, but does not show, the shared question layout used by the ask and InfoDialog
     * methods. Each button dismisses the dialog before running its action, so an action can open
     * another dialog. A null action only dismisses. The cancellable flag controls both back-key
     * and outside-touch cancel, and a cancel runs neither action.
     */
    private static AlertDialog buildQuestionDialog(final Activity activity, String title, String text,
                                                   String positiveClause, String negativeClause,
                                                   final Runnable positiveAction,
                                                   final Runnable negativeAction,
                                                   boolean cancellable,
                                                   int iconResId) {
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_question, null);
        ImageView icon = (ImageView) layout.findViewById(R.id.dialogQuestionIcon);
        TextView tvTitle = (TextView) layout.findViewById(R.id.dialogQuestionTitle);
        TextView tvMessage = (TextView) layout.findViewById(R.id.dialogQuestionMessage);
        Button btnPositive = (Button) layout.findViewById(R.id.dialogQuestionPositive);
        Button btnNegative = (Button) layout.findViewById(R.id.dialogQuestionNegative);

        // Title and message go straight to the views; a null is passed on to setText unchanged.
        tvTitle.setText(title);
        tvMessage.setText(text);

        btnPositive.setText(positiveClause);

        // Resource id 0 means no icon. In that case the ImageView's visibility is left as the
        // layout sets it.
        if (iconResId != 0) {
            icon.setImageResource(iconResId);
            icon.setVisibility(LinearLayout.VISIBLE);
        }

        // Custom view only: the builder gets no title or buttons, so all text and controls come
        // from the inflated layout.
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                .setView(layout)
                .create();

        // Back-key cancel and outside-touch cancel are both tied to the same flag.
        dialog.setCancelable(cancellable);
        dialog.setCanceledOnTouchOutside(cancellable);

        // The listeners are attached after create() because they capture the dialog they dismiss.
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (positiveAction != null) {
                    positiveAction.run();
                }
            }
        });

        // A null or empty negative label hides the negative button. The InfoDialog methods pass an
        // empty label for this reason.
        if (negativeClause != null && !negativeClause.equals("")) {
            btnNegative.setText(negativeClause);
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (negativeAction != null) {
                        negativeAction.run();
                    }
                }
            });
        } else {
            // With the negative button gone, the positive button's left margin is set to 0 so it
            // is not offset. The cast requires the positive button's parent to be a LinearLayout.
            btnNegative.setVisibility(LinearLayout.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnPositive.getLayoutParams();
            params.leftMargin = 0;
            btnPositive.setLayoutParams(params);
        }

        // Registers the buttons under the fixed name "question", including a negative button that
        // may be hidden; the dismiss listener clears that name. A caller that sets its own dismiss
        // listener replaces this one and must clear the name itself, as
        // InfoDialogWithCallbackNamed does.
        TestModalRegistry.register("question", btnPositive, null, btnNegative);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                TestModalRegistry.clear("question");
            }
        });

        return dialog;
    }

    /**
     * Shows the dialog first and only then adjusts it. The adjustments look up views through the
     * window's decor view, which holds the inflated layout once show() has run. If getWindow()
     * returns null, only show() takes effect.
     */
    public static void showStyledDialog(AlertDialog dialog) {
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own panel drawable define the
            // dialog's outline, and a 0.55 dim darkens the screen behind it.
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setDimAmount(0.55f);

            // Only the question layout contains dialogQuestionHeader, so this branch leaves other
            // layouts alone. It also needs the header's parent to be a LinearLayout, which it
            // treats as the panel root.
            if (ClassicModalTheme.enabled(window.getDecorView().getContext())) {
                View header = window.getDecorView().findViewById(R.id.dialogQuestionHeader);
                if (header != null && header.getParent() instanceof LinearLayout) {
                    LinearLayout root = (LinearLayout) header.getParent();
                    ClassicModalTheme.paintPanel(root, header,
                            (TextView) root.findViewById(R.id.dialogQuestionTitle));
                    TextView message = (TextView) root.findViewById(R.id.dialogQuestionMessage);
                    ClassicModalTheme.notice(message);
                    int padding = root.getResources().getDimensionPixelSize(R.dimen.ui_modal_content_padding);
                    message.setPadding(padding, padding, padding, padding);
                    Rect visibleFrame = new Rect();
                    window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
                    int gap = root.getResources().getDimensionPixelSize(R.dimen.ui_modal_vertical_margin);
                    // Width is the visible frame minus one gap on each side, capped at the maximum
                    // form width and never below 1 px. For example, an 800 px frame with a 24 px
                    // gap gives 800 - 48 = 752, and a 600 px cap makes the result 600.
                    int width = Math.min(
                            root.getResources().getDimensionPixelSize(R.dimen.ui_modal_form_max_width),
                            Math.max(1, visibleFrame.width() - gap * 2));
                    window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }

            // ReviewedDialogAppearance.apply always runs. Only when it returns false is the view
            // tree searched for a visible EditText, and only a match moves the window for typing.
            if (!ReviewedDialogAppearance.apply(dialog)
                    && containsTextInput(window.getDecorView())) {
                positionInputWindow(window);
            }
        }
    }

    /**
     * Pins the window to the top centre, leaving the space below free for the keyboard, and makes
     * the window resize when the keyboard appears. A null window is ignored.
     */
    public static void positionInputWindow(Window window) {
        if (window == null) {
            return;
        }
        window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // Cleared so that the resize mode set next can shrink the window; a fullscreen window does
        // not resize for the keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The 0x0f mask (SOFT_INPUT_MASK_STATE) keeps the keyboard-state bits and drops the old
        // adjust bits, so ADJUST_RESIZE replaces any earlier adjust mode. For example,
        // STATE_ALWAYS_VISIBLE|ADJUST_PAN becomes STATE_ALWAYS_VISIBLE|ADJUST_RESIZE.
        window.setSoftInputMode((window.getAttributes().softInputMode & 0x0f)
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Depth-first search that returns at the first EditText. Any view that is not VISIBLE ends its
     * whole branch, so an EditText inside a GONE or INVISIBLE parent does not count.
     */
    private static boolean containsTextInput(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof EditText) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsTextInput(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Receives the entered text after the dialog has already been dismissed.
     */
    public interface TextInputCallback {
        void onSubmit(String value);
    }

    /**
     * Shows a single-field edit dialog, prefilled with currentText, and returns it already on
     * screen. Accept passes the text untrimmed, and possibly empty, to callback; Cancel runs
     * cancelAction. Both buttons dismiss first. The dialog is not cancellable, so back and outside
     * touches do nothing.
     */
    public static AlertDialog showItemTextQuestionDialog(final Activity activity,
                                                         String label,
                                                         String currentText,
                                                         final TextInputCallback callback,
                                                         final Runnable cancelAction) {
        View layout = activity.getLayoutInflater().inflate(R.layout.editarnombrearticulo, null);
        TextView tvTitle = (TextView) layout.findViewById(R.id.textTitle);
        TextView tvLabel = (TextView) layout.findViewById(R.id.input_name_id);
        final EditText etValue = (EditText) layout.findViewById(R.id.input_id);
        Button btnCancel = (Button) layout.findViewById(R.id.btn_edit_item_cancel);
        Button btnAccept = (Button) layout.findViewById(R.id.btn_edit_item_ok);

        tvTitle.setText(R.string.item_text_question_title);
        // Null label or text becomes empty, so the selection below always works on a real string.
        tvLabel.setText(label == null ? "" : label);
        etValue.setText(currentText == null ? "" : currentText);
        // Places the caret after the last character, e.g. at index 4 for a four-letter name, ready
        // for appending.
        etValue.setSelection(etValue.getText().length());

        applyItemTextQuestionStyle(activity, layout, btnCancel, btnAccept);

        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                .setView(layout)
                .create();

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is read before dismiss. A null Editable falls back to an empty string.
                String value = etValue.getText() == null ? "" : etValue.getText().toString();
                dialog.dismiss();
                if (callback != null) {
                    callback.onSubmit(value);
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cancelAction != null) {
                    cancelAction.run();
                }
            }
        });
        // Accept goes in the first slot and Cancel in the third; the middle slot is null.
        TestModalRegistry.register("item_text", btnAccept, null, btnCancel);
        dialog.setOnDismissListener(d -> TestModalRegistry.clear("item_text"));

        // showStyledDialog may call positionInputWindow, because the layout holds an EditText. The
        // line after it then overwrites the whole soft-input mode, asking for an always-visible
        // keyboard plus resize.
        showStyledDialog(dialog);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Focus is requested after show, so the field is the view the always-visible keyboard
        // opens for.
        etValue.requestFocus();
        return dialog;
    }

    /**
     * Asks for an email address and dismisses only when the trimmed text passes a loose format
     * check. Otherwise it puts an error on the field and stays open. The callback receives the
     * trimmed address. The dialog is not cancellable, so Cancel is the only way out without a
     * valid address.
     */
    public static AlertDialog showDocumentMailDialog(Activity activity,
                                                     String currentEmail,
                                                     final TextInputCallback callback,
                                                     final Runnable cancelAction) {
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_document_mail, null);
        final EditText etValue = (EditText) layout.findViewById(R.id.documentMailInput);
        Button btnCancel = (Button) layout.findViewById(R.id.documentMailCancel);
        Button btnAccept = (Button) layout.findViewById(R.id.documentMailOk);

        // The prefill is trimmed, so leading or trailing spaces from the stored address never
        // reach the field.
        etValue.setText(currentEmail == null ? "" : currentEmail.trim());
        // With select-all on focus, typing replaces the prefilled address.
        etValue.setSelectAllOnFocus(true);
        etValue.setSelection(etValue.getText().length());

        applyDocumentMailStyle(activity, layout, btnCancel, btnAccept);

        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                .setView(layout)
                .create();

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        btnAccept.setOnClickListener(v -> {
            // Trimmed before both checks, so text that is only spaces counts as empty.
            String value = etValue.getText() == null ? "" : etValue.getText().toString().trim();
            // Empty is checked first so that it gets its own message rather than the
            // invalid-format one.
            if (value.equals("")) {
                etValue.setError(activity.getString(R.string.send_document_mail_empty));
                return;
            }
            if (!value.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) {
                etValue.setError(activity.getString(R.string.send_document_mail_invalid));
                return;
            }
            dialog.dismiss();
            if (callback != null) {
                callback.onSubmit(value);
            }
        });

        // Cancel dismisses before running cancelAction, whatever the field holds.
        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
            if (cancelAction != null) {
                cancelAction.run();
            }
        });
        // Same slot layout as the item-text dialog, under its own name.
        TestModalRegistry.register("document_mail", btnAccept, null, btnCancel);
        dialog.setOnDismissListener(d -> TestModalRegistry.clear("document_mail"));

        showStyledDialog(dialog);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        etValue.requestFocus();
        return dialog;
    }

    /**
     * Chooses modern or classic drawables for the panel, header and field from one read of
     * Globals.useModernButtonStyle, then styles both buttons. The title colour is the same in both
     * modes.
     */
    private static void applyDocumentMailStyle(Activity activity, View layout, Button btnCancel, Button btnAccept) {
        boolean modern = Globals.useModernButtonStyle(activity);
        LinearLayout root = (LinearLayout) layout.findViewById(R.id.documentMailRoot);
        LinearLayout header = (LinearLayout) layout.findViewById(R.id.documentMailHeader);
        LinearLayout field = (LinearLayout) layout.findViewById(R.id.documentMailField);
        TextView tvTitle = (TextView) layout.findViewById(R.id.documentMailTitle);

        root.setBackgroundResource(modern
                ? R.drawable.modern_kitchen_modal_bg
                : R.drawable.dialog_question_panel);
        header.setBackgroundResource(modern
                ? R.drawable.modern_kitchen_header_bg
                : R.drawable.dialog_question_title_bg);
        field.setBackgroundResource(modern
                ? R.drawable.modern_kitchen_item_bg
                : R.drawable.dialog_form_field_bg);
        tvTitle.setTextColor(activity.getResources().getColor(R.color.ui_header_text));

        // Modern mode uses secondary and primary colours with 24 dp icons. Classic mode uses one
        // title colour, 28 dp icons and an icon colour of 0, which styleDialogButton treats as no
        // tint.
        if (modern) {
            styleDialogButton(activity, btnCancel, R.drawable.config_screen_action_secondary, R.drawable.modern_fn_cancelar,
                    activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor),
                    activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor), 24);
            styleDialogButton(activity, btnAccept, R.drawable.config_screen_action_primary, R.drawable.modern_confirm_white,
                    activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor),
                    activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor), 24);
        } else {
            styleDialogButton(activity, btnCancel, R.drawable.classic_bottom_action_button, R.drawable.classic_action_cancel_icon,
                    activity.getResources().getColor(R.color.colorGlobalTitleText), 0, 28);
            styleDialogButton(activity, btnAccept, R.drawable.classic_bottom_action_button, R.drawable.classic_action_confirm_icon,
                    activity.getResources().getColor(R.color.colorGlobalTitleText), 0, 28);
        }
    }

    /**
     * Styles the three-button table-lock layout. It is public and works on any view that contains
     * all six ids; a missing id yields null and fails at its first call.
     */
    public static void applyTableSyncLockStyle(Activity activity, View layout) {
        boolean modern = Globals.useModernButtonStyle(activity);
        LinearLayout root = (LinearLayout) layout.findViewById(R.id.dialogTableSyncLockRoot);
        LinearLayout header = (LinearLayout) layout.findViewById(R.id.dialogTableSyncLockHeader);
        TextView title = (TextView) layout.findViewById(R.id.dialogTableSyncLockTitle);
        Button enter = (Button) layout.findViewById(R.id.dialogTableSyncLockEnter);
        Button closeRemote = (Button) layout.findViewById(R.id.dialogTableSyncLockCloseRemote);
        Button cancel = (Button) layout.findViewById(R.id.dialogTableSyncLockCancel);

        root.setBackgroundResource(modern
                ? R.drawable.modern_kitchen_modal_bg
                : R.drawable.dialog_question_panel);
        header.setBackgroundResource(modern
                ? R.drawable.modern_kitchen_header_bg
                : R.drawable.dialog_question_title_bg);
        title.setTextColor(activity.getResources().getColor(R.color.ui_header_text));

        if (modern) {
            styleDialogButton(activity, enter, R.drawable.config_screen_action_primary, R.drawable.modern_confirm_white,
                    activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor),
                    activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor), 23);
            styleDialogButton(activity, closeRemote, R.drawable.config_screen_action_secondary, R.drawable.ui_icon_exit,
                    activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor),
                    activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor), 23);
            styleDialogButton(activity, cancel, R.drawable.config_screen_action_secondary, R.drawable.modern_fn_cancelar,
                    activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor),
                    activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor), 23);
        } else {
            // In classic mode all three buttons share one text colour and use 27 dp untinted
            // icons.
            int secondaryTint = activity.getResources().getColor(R.color.colorGlobalTitleText);
            styleDialogButton(activity, enter, R.drawable.classic_bottom_action_button, R.drawable.classic_action_confirm_icon, secondaryTint, 0, 27);
            styleDialogButton(activity, closeRemote, R.drawable.classic_bottom_action_button, R.drawable.salir, secondaryTint, 0, 27);
            styleDialogButton(activity, cancel, R.drawable.classic_bottom_action_button, R.drawable.classic_action_cancel_icon, secondaryTint, 0, 27);
        }
    }

    /**
     * Shows the table-lock layout with preview text. Enter and Cancel just dismiss; Close remote
     * only shows a toast and leaves the dialog open. The dialog is not cancellable, so Enter or
     * Cancel is the only way to close it. All three buttons are registered.
     */
    public static AlertDialog showTableSyncLockPreview(Activity activity) {
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_table_sync_lock, null);
        TextView message = (TextView) layout.findViewById(R.id.dialogTableSyncLockMessage);
        Button enter = (Button) layout.findViewById(R.id.dialogTableSyncLockEnter);
        Button closeRemote = (Button) layout.findViewById(R.id.dialogTableSyncLockCloseRemote);
        Button cancel = (Button) layout.findViewById(R.id.dialogTableSyncLockCancel);

        // The message comes from a fixed string resource, so nothing from the caller is shown.
        message.setText(R.string.preview_table_open_message);
        applyTableSyncLockStyle(activity, layout);

        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                .setView(layout)
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Enter and Cancel behave the same here: neither runs any other action.
        enter.setOnClickListener(v -> dialog.dismiss());
        closeRemote.setOnClickListener(v -> showToast(activity,
                R.string.preview_remote_table_not_closed));
        cancel.setOnClickListener(v -> dialog.dismiss());
        TestModalRegistry.register("table_lock_preview", enter, closeRemote, cancel);
        dialog.setOnDismissListener(d -> TestModalRegistry.clear("table_lock_preview"));

        showStyledDialog(dialog);
        return dialog;
    }

    /**
     * Styles the info layout. The title view itself takes the header background, and each of the
     * three rows takes the field background.
     */
    public static void applySalonVisualInfoStyle(Activity activity, View layout) {
        boolean modern = Globals.useModernButtonStyle(activity);
        LinearLayout root = (LinearLayout) layout.findViewById(R.id.dialogSalonVisualInfoRoot);
        TextView title = (TextView) layout.findViewById(R.id.dialogSalonVisualInfoTitle);
        Button accept = (Button) layout.findViewById(R.id.dialogSalonVisualInfoOk);

        root.setBackgroundResource(modern
                ? R.drawable.modern_kitchen_modal_bg
                : R.drawable.dialog_question_panel);
        title.setBackgroundResource(modern
                ? R.drawable.modern_kitchen_header_bg
                : R.drawable.dialog_question_title_bg);
        title.setTextColor(activity.getResources().getColor(R.color.ui_header_text));

        int[] rows = {
                R.id.dialogSalonVisualInfoClosedRow,
                R.id.dialogSalonVisualInfoOpenRow,
                R.id.dialogSalonVisualInfoProformaRow
        };
        // Each listed row id must exist in the layout, or setBackgroundResource fails on null.
        for (int rowId : rows) {
            View row = layout.findViewById(rowId);
            row.setBackgroundResource(modern
                    ? R.drawable.modern_kitchen_item_bg
                    : R.drawable.dialog_form_field_bg);
        }

        if (modern) {
            styleDialogButton(activity, accept, R.drawable.config_screen_action_primary,
                    R.drawable.modern_confirm_white,
                    activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor),
                    activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor), 24);
        } else {
            styleDialogButton(activity, accept, R.drawable.classic_bottom_action_button,
                    R.drawable.classic_action_confirm_icon,
                    activity.getResources().getColor(R.color.colorGlobalTitleText), 0, 28);
        }
    }

    /**
     * Unlike the other previews, it leaves cancelable at AlertDialog's default, so back also
     * closes it. The single accept button fills the first registry slot, and the other two are
     * null.
     */
    public static AlertDialog showSalonVisualInfoPreview(Activity activity) {
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_salon_visual_info, null);
        Button accept = (Button) layout.findViewById(R.id.dialogSalonVisualInfoOk);
        applySalonVisualInfoStyle(activity, layout);

        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                .setView(layout)
                .create();
        accept.setOnClickListener(v -> dialog.dismiss());
        TestModalRegistry.register("salon_visual_info", accept, null, null);
        dialog.setOnDismissListener(d -> TestModalRegistry.clear("salon_visual_info"));
        showStyledDialog(dialog);
        return dialog;
    }

    /**
     * Same scheme as applyDocumentMailStyle, applied to the item-text layout's ids.
     */
    private static void applyItemTextQuestionStyle(Activity activity, View layout, Button btnCancel, Button btnAccept) {
        boolean modern = Globals.useModernButtonStyle(activity);
        LinearLayout root = (LinearLayout) layout.findViewById(R.id.itemTextDialogRoot);
        LinearLayout header = (LinearLayout) layout.findViewById(R.id.itemTextDialogHeader);
        LinearLayout field = (LinearLayout) layout.findViewById(R.id.itemTextDialogField);
        TextView tvTitle = (TextView) layout.findViewById(R.id.textTitle);

        root.setBackgroundResource(modern
                ? R.drawable.modern_kitchen_modal_bg
                : R.drawable.dialog_question_panel);
        header.setBackgroundResource(modern
                ? R.drawable.modern_kitchen_header_bg
                : R.drawable.dialog_question_title_bg);
        field.setBackgroundResource(modern
                ? R.drawable.modern_kitchen_item_bg
                : R.drawable.dialog_form_field_bg);
        tvTitle.setTextColor(activity.getResources().getColor(R.color.ui_header_text));

        if (modern) {
            styleDialogButton(activity, btnCancel, R.drawable.config_screen_action_secondary, R.drawable.modern_fn_cancelar,
                    activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor),
                    activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor), 24);
            styleDialogButton(activity, btnAccept, R.drawable.config_screen_action_primary, R.drawable.modern_confirm_white,
                    activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor),
                    activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor), 24);
        } else {
            styleDialogButton(activity, btnCancel, R.drawable.classic_bottom_action_button, R.drawable.classic_action_cancel_icon,
                    activity.getResources().getColor(R.color.colorGlobalTitleText), 0, 28);
            styleDialogButton(activity, btnAccept, R.drawable.classic_bottom_action_button, R.drawable.classic_action_confirm_icon,
                    activity.getResources().getColor(R.color.colorGlobalTitleText), 0, 28);
        }
    }

    /**
     * Resets minimum size, padding, caps, font padding and press animation so that the background
     * drawable alone shapes the button, then adds the icon. In modern mode it returns after
     * ModalButtonAppearance.apply, before iconSizeDp and iconColor are read. In classic mode it
     * draws the icon on the left as an iconSizeDp square, tinted only when iconColor is non-zero.
     */
    private static void styleDialogButton(Activity activity, Button button, int backgroundResId,
                                          int iconResId, int textColor, int iconColor, int iconSizeDp) {
        button.setBackgroundResource(backgroundResId);
        button.setTextColor(textColor);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setMinHeight(0);
        button.setMinWidth(0);
        // Only horizontal padding of 8 dp; vertical size comes from the layout and the background.
        button.setPadding(dp(activity, 8), 0, dp(activity, 8), 0);
        // A null animator removes any press or elevation animation that the theme's button style
        // attaches.
        button.setStateListAnimator(null);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        if (Globals.useModernButtonStyle(activity)) {
            ModalButtonAppearance.apply(button, iconResId);
            return;
        }

        // mutate() gives this button its own drawable state, so the bounds and colour filter do
        // not spread to other users of the same resource.
        Drawable icon = activity.getResources().getDrawable(iconResId).mutate();
        int size = dp(activity, iconSizeDp);
        // setCompoundDrawables uses these bounds as they are, so they must be set first. For
        // example, 28 dp at density 2 gives a 56 x 56 px icon.
        icon.setBounds(0, 0, size, size);
        if (iconColor != 0) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button.setCompoundDrawables(icon, null, null, null);
        button.setCompoundDrawablePadding(dp(activity, 8));
    }

    /**
     * Converts dp to px by the display density, rounding to the nearest pixel: 8 dp at density
     * 2.625 gives 21 px, and 24 dp at 1.5 gives 36 px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds and shows the question on the UI thread and blocks the caller on a latch until a
     * button is tapped. It must be called from a background thread. On the UI thread,
     * runOnUiThread runs at once, and await then blocks the thread that would deliver the click.
     * An interrupt ends the wait with InterruptedException and leaves the dialog on screen.
     */
    public static boolean askQuestionBlocking(final Activity activity, String title, String text, String PositiveClause, String NegativeClause) throws InterruptedException
    {

        // Written on the UI thread before countDown. The latch makes that write visible to this
        // thread once await returns.
        final boolean[] response=new boolean[1];
        CountDownLatch latch = new CountDownLatch(1);

        // Everything that touches views runs inside this block; the calling thread only waits.
        activity.runOnUiThread(() -> {
            AlertDialog dialog = buildQuestionDialog(activity, title, text, PositiveClause, NegativeClause,
                    () -> {
                        response[0] = true;
                        latch.countDown();
                    },
                    () -> {
                        response[0] = false;
                        latch.countDown();
                    },
                    false, 0);

            // A null window skips these settings and goes straight to showStyledDialog.
            if (dialog.getWindow() != null) {
                try {
                    // Window type and flags are set before show(). Any failure here is
                    // swallowed, and the dialog is then shown with the window settings
                    // showStyledDialog gives it.
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
                    dialog.getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_DIM_BEHIND
                                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    dialog.getWindow().setDimAmount(0.55f);
                } catch (Exception e) { }
            }
            // showStyledDialog then applies its own transparent background and dim on top of these
            // window settings.
            showStyledDialog(dialog);
        });

        latch.await();
        return response[0];

    }


    /**
     * Yes/no prompt that finishes the activity on the positive answer. The negative answer, a back
     * press or an outside touch, all allowed here, just dismisses. The parameter order is text,
     * then title, the reverse of buildQuestionDialog.
     */
    public static void askToGoBack(final Activity activity, String text, String title)
    {
        AlertDialog dialog = buildQuestionDialog(activity, title, text, "Sí", "No",
                new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                },
                null,
                true, 0);

        showStyledDialog(dialog);
    }

    /**
     * Returns right after showing, and later runs one of the callbacks after dismiss. The dialog
     * is not cancellable. A null or empty NegativeClause hides the negative button, so
     * NegativeCallback then has no button to trigger it.
     */
    public static void askQuestionWithCallback(final Activity activity, String title, String text, String PositiveClause, String NegativeClause, final Runnable PositiveCallback, final Runnable NegativeCallback)
    {
        AlertDialog dialog = buildQuestionDialog(activity, title, text, PositiveClause, NegativeClause, PositiveCallback, NegativeCallback, false, 0);
        showStyledDialog(dialog);
    }

    /**
     * Receives the zero-based index of the tapped row in the options array.
     */
    public interface OptionSelectedCallback {
        void onSelected(int position);
    }

    /**
     * Overload without a cancel action or message.
     */
    public static void showOptionListDialog(final Activity activity,
                                            String title,
                                            final CharSequence[] options,
                                            final OptionSelectedCallback callback) {
        showOptionListDialog(activity, title, options, callback, null);
    }

    /**
     * Overload without a message line.
     */
    public static void showOptionListDialog(final Activity activity,
                                            String title,
                                            final CharSequence[] options,
                                            final OptionSelectedCallback callback,
                                            final Runnable cancelAction) {
        showOptionListDialog(activity, title, null, options, callback, cancelAction);
    }

    /**
     * Shows a scrolling list of options. A tap dismisses the dialog and reports the row index. The
     * Cancel button or a platform cancel runs cancelAction. The message line appears only when it
     * has non-blank text. Returns the dialog already shown.
     */
    public static AlertDialog showOptionListDialog(final Activity activity,
                                            String title,
                                            CharSequence message,
                                            final CharSequence[] options,
                                            final OptionSelectedCallback callback,
                                            final Runnable cancelAction) {
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_list_selection, null);
        TextView tvTitle = (TextView) layout.findViewById(R.id.dialogListSelectionTitle);
        TextView tvMessage = (TextView) layout.findViewById(R.id.dialogListSelectionMessage);
        ListView listview = (ListView) layout.findViewById(R.id.dialogListSelectionList);
        Button btnCancel = (Button) layout.findViewById(R.id.dialogListSelectionCancel);

        // Styled before the texts and the list are filled, since styling touches only backgrounds
        // and the button.
        applyOptionListStyle(activity, layout, btnCancel);

        tvTitle.setText(title);
        if (message != null && !message.toString().trim().equals("")) {
            tvMessage.setText(message);
            tvMessage.setVisibility(LinearLayout.VISIBLE);
        } else {
            tvMessage.setVisibility(LinearLayout.GONE);
        }

        // Rows come from ArrayAdapter's own getView. In modern mode each row's padding, height,
        // background and text colour are then overridden; in classic mode the row layout is used
        // as is. The cast requires the row layout's root to be a TextView.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(activity,
                R.layout.dialog_list_selection_row, options) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TextView text = (TextView) row;
                if (Globals.useModernButtonStyle(activity)) {
                    int padding = activity.getResources()
                            .getDimensionPixelSize(R.dimen.ui_modal_content_padding);
                    text.setPadding(padding, padding, padding, padding);
                    text.getLayoutParams().height = activity.getResources()
                            .getDimensionPixelSize(R.dimen.ui_modal_action_height);
                    text.setBackgroundResource(R.drawable.modern_kitchen_item_bg);
                    text.setTextColor(activity.getResources().getColor(R.color.ui_body_text));
                }
                return row;
            }
        };
        listview.setAdapter(adapter);
        float density = activity.getResources().getDisplayMetrics().density;
        // Height assumes 56 dp per row plus 12 dp, clamped to 96 to 260 dp. At density 2, three
        // options give (3*56+12)*2 = 360 px, inside the 192 to 520 px range. One option gives 136
        // px, raised to 192. Six or more hit the 520 px cap and scroll. An empty array uses the 96
        // dp minimum.
        int contentHeight = (int) ((options.length * 56 + 12) * density);
        int minHeight = (int) (96 * density);
        int maxHeight = (int) (260 * density);
        listview.getLayoutParams().height = Math.max(minHeight, Math.min(maxHeight, contentHeight));

        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                .setView(layout)
                .create();

        // Covers back and other platform cancels. The Cancel button calls dismiss, which does not
        // fire this listener, so cancelAction runs once on either path.
        dialog.setOnCancelListener(d -> {
            if (cancelAction != null) {
                cancelAction.run();
            }
        });

        // Dismiss runs before the callback, so the callback may open another dialog.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onSelected(position);
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cancelAction != null) {
                    cancelAction.run();
                }
            }
        });
        // Only the cancel slot is registered; list rows are not buttons.
        TestModalRegistry.register("option_list", null, null, btnCancel);
        dialog.setOnDismissListener(d -> TestModalRegistry.clear("option_list"));

        showStyledDialog(dialog);
        return dialog;
    }

    private static void applyOptionListStyle(Activity activity, View layout, Button btnCancel) {
        boolean modern = Globals.useModernButtonStyle(activity);
        View root = layout.findViewById(R.id.dialogListSelectionRoot);
        View header = layout.findViewById(R.id.dialogListSelectionHeader);

        root.setBackgroundResource(modern
                ? R.drawable.modern_kitchen_modal_bg
                : R.drawable.classic_dialog_panel);
        header.setBackgroundResource(modern
                ? R.drawable.modern_kitchen_header_bg
                : R.drawable.style_title_show_screen);

        if (modern) {
            styleDialogButton(activity, btnCancel, R.drawable.config_screen_action_secondary, R.drawable.modern_fn_cancelar,
                    activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor),
                    activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor), 24);
        } else {
            styleDialogButton(activity, btnCancel, R.drawable.classic_bottom_action_button, R.drawable.classic_action_cancel_icon,
                    activity.getResources().getColor(R.color.colorGlobalTitleText), 0, 28);
        }
    }

    /**
     * Nested-loop form of showOptionListDialog. It returns the chosen index, or -1 on cancel, and
     * has the same Looper requirement as askQuestion.
     */
    public static int showOptionListDialogBlocking(final Activity activity,
                                                   String title,
                                                   CharSequence message,
                                                   final CharSequence[] options) {
        // Starts at -1, so an exit from the loop that runs neither callback also reads as
        // cancelled.
        final int[] response = new int[]{-1};
        final Handler txtHandler = new Handler() {
            @Override
            public void handleMessage(Message mesg) {
                throw new RuntimeException();
            }
        };

        // Both paths store the result before posting the message that stops the loop.
        showOptionListDialog(activity, title, message, options, new OptionSelectedCallback() {
            @Override
            public void onSelected(int position) {
                response[0] = position;
                txtHandler.sendMessage(txtHandler.obtainMessage());
            }
        }, new Runnable() {
            @Override
            public void run() {
                response[0] = -1;
                txtHandler.sendMessage(txtHandler.obtainMessage());
            }
        });

        // Runs a nested message loop; the handler throws to leave it once an option is chosen or cancelled.
        try {
            Looper.loop();
        } catch (RuntimeException ex) {
        }
        return response[0];
    }

    /**
     * Overload with no header icon.
     */
    public static void InfoDialog(final Activity activity, String title, String text)
    {
    	InfoDialog(activity, title, text, 0);
    }

    /**
     * Single-button notice. The positive button carries the accept string, the empty negative
     * label hides the other button, and both actions are null, so a tap only dismisses. It is
     * cancellable and builds views directly, so it must run on the UI thread.
     */
    public static void InfoDialog(final Activity activity, String title, String text, int iconResId)
    {
        AlertDialog dialog = buildQuestionDialog(activity, title, text, activity.getString(R.string.accept_action), "", null, null, true, iconResId);
        showStyledDialog(dialog);
    }

    public static void InfoDialogWithCallback(final Activity activity, String title, String text, final Runnable callback) {
        InfoDialogWithCallback(activity, title, text, callback, 0);
    }

    /**
     * Posts to the UI thread, so any thread may call it. The dialog is not cancellable, so the
     * callback runs only when accept is tapped, after dismiss.
     */
    public static void InfoDialogWithCallback(final Activity activity, String title, String text, final Runnable callback, int iconResId) {
        activity.runOnUiThread(() -> {
            AlertDialog dialog = buildQuestionDialog(activity, title, text, activity.getString(R.string.accept_action), "", callback, null, false, iconResId);
            showStyledDialog(dialog);
        });
    }

    /**
     * Like InfoDialogWithCallback, but moves the buttons' registry entry from "question" to
     * registryName.
     */
    public static void InfoDialogWithCallbackNamed(final Activity activity, String title,
                                                   String text, final Runnable callback,
                                                   final String registryName) {
        activity.runOnUiThread(() -> {
            AlertDialog dialog = buildQuestionDialog(activity, title, text,
                    activity.getString(R.string.accept_action), "", callback, null, false, 0);
            // Replaces the dismiss listener that buildQuestionDialog set for "question", so
            // dismissal clears registryName instead.
            dialog.setOnDismissListener(d -> TestModalRegistry.clear(registryName));
            showStyledDialog(dialog);
            // Removes the "question" entry made during build explicitly, because the listener that
            // would have cleared it was just replaced.
            TestModalRegistry.clear("question");
            // Buttons are looked up through the shown dialog. A missing view, or one that is not a
            // Button, is registered as null.
            View positive = dialog.findViewById(R.id.dialogQuestionPositive);
            View negative = dialog.findViewById(R.id.dialogQuestionNegative);
            TestModalRegistry.register(registryName,
                    positive instanceof Button ? (Button) positive : null,
                    null,
                    negative instanceof Button ? (Button) negative : null);
        });
    }

    /**
     * Short toast through the shared styled path.
     */
    public static void showToast(final android.content.Context context, CharSequence text) {
        showAppToast(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * getText keeps any styling spans in the string resource.
     */
    public static void showToast(final android.content.Context context, int stringId) {
        showToast(context, context.getResources().getText(stringId));
    }

    /**
     * Long-duration variant of showToast.
     */
    public static void showToastLong(final android.content.Context context, CharSequence text) {
        showAppToast(context, text, Toast.LENGTH_LONG);
    }

    public static void showToastLong(final android.content.Context context, int stringId) {
        showToastLong(context, context.getResources().getText(stringId));
    }

    /**
     * Puts the text into the shared toast layout on a rounded, bordered background drawn in code.
     * Any exception while inflating or styling falls back to a plain system toast with the same
     * text and duration, so the message is still shown.
     */
    private static void showAppToast(final android.content.Context context, CharSequence text, int duration) {
        try {
            android.view.LayoutInflater inflater = android.view.LayoutInflater.from(context);
            final android.view.View layout = inflater.inflate(R.layout.toast_new, null);
            TextView toastText = (TextView) layout.findViewById(R.id.MensajeToast);
            toastText.setText(text);

            // Built in code from colour and dimension resources, so the toast layout's own
            // background is replaced.
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            background.setColor(context.getResources().getColor(R.color.ui_toast_background));
            background.setCornerRadius(context.getResources().getDimension(R.dimen.ui_toast_radius));
            background.setStroke(
                    context.getResources().getDimensionPixelSize(R.dimen.ui_toast_border_width),
                    context.getResources().getColor(R.color.ui_toast_border));
            layout.setBackground(background);

            // makeText sets the duration and default position, and setView then swaps in the
            // custom layout.
            Toast toast = Toast.makeText(context, text, duration);
            toast.setView(layout);
            toast.show();
        } catch (Exception e) {
            Toast.makeText(context, text, duration).show();
        }
    }

    /**
     * Bottom-anchored toast that uses the same layout without the drawn background. Unlike
     * showAppToast, a failure is only printed and no toast appears. Note the parameter order:
     * message, duration, context.
     */
    public static void showStyledToast(String message, int duration, Context context) {
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.toast_new, null);

            TextView toastText = (TextView) layout.findViewById(R.id.MensajeToast);
            toastText.setText(message);

            android.widget.Toast toast = Toast.makeText(context, message, duration);
            toast.setView(layout);
            // Gravity BOTTOM with zero offsets overrides the position makeText set.
            toast.setGravity(android.view.Gravity.BOTTOM, 0, 0);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
