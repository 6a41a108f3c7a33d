/*
 * Restyles a text-entry modal at runtime. It finds the panel, title, text field and the cancel/ok
 * row by id, and resets their padding, margins, backgrounds and colours from resources. It then
 * makes the window transparent and edge-to-edge, and installs an insets listener on the scroll
 * view. That listener keeps the panel clear of the system bars and the keyboard, hides the title
 * when a landscape keyboard leaves too little height, and caps the panel width. The listener reads
 * layout params set up earlier in apply, so all styling must be done before the first insets
 * request.
 */
package controles;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.app.R;

/** Apariencia dedicada de modales de entrada textual. */
public final class ReviewedTextEntryAppearance {
    private ReviewedTextEntryAppearance() {
    }

    /**
     * Reads a dimension resource as whole pixels through the given view's resources.
     */
    private static int dim(View view, int id) {
        return view.getResources().getDimensionPixelSize(id);
    }

    public static void apply(Activity activity) {
        View scrollView = activity.findViewById(R.id.mi_scrollview);
        LinearLayout panel =  activity.findViewById(R.id.linearLayoutScreenGetNumber);
        ReviewedActivityAppearance.normalize(panel);
        int pad = dim(panel, R.dimen.ui_modal_content_padding);
        int gap = dim(panel, R.dimen.ui_modal_section_gap);
        panel.setPadding(pad, pad, pad, pad);
        panel.setBackgroundResource(R.drawable.modern_kitchen_modal_bg);
        panel.setElevation(0f);
        // The cast requires the panel's parent to be a FrameLayout; any other parent type throws
        // ClassCastException.
        FrameLayout.LayoutParams panelParams = (FrameLayout.LayoutParams)panel.getLayoutParams();
        panelParams.width=ViewGroup.LayoutParams.MATCH_PARENT; panelParams.height=ViewGroup.LayoutParams.WRAP_CONTENT;
        panelParams.gravity=Gravity.CENTER; panelParams.setMargins(0,0,0,0); panel.setLayoutParams(panelParams);

        TextView title =  activity.findViewById(R.id.textTitle);
        SelectionModalAppearance.title(title); title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams=(LinearLayout.LayoutParams)title.getLayoutParams();
        // titleParams is kept because the insets listener adds this header height into its
        // full-height estimate.
        titleParams.height=dim(panel,R.dimen.ui_modal_header_height); titleParams.setMargins(0,0,0,0); title.setLayoutParams(titleParams);

        EditText input =  activity.findViewById(R.id.textNewText);
        LinearLayout.LayoutParams inputParams=(LinearLayout.LayoutParams)input.getLayoutParams();
        // Weight zero makes the field keep the fixed form-field height instead of stretching into
        // leftover panel space.
        inputParams.height=dim(panel,R.dimen.ui_modal_form_field_height); inputParams.weight=0f; inputParams.setMargins(0,gap,0,0); input.setLayoutParams(inputParams);
        input.setPadding(pad,pad,pad,pad); input.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
        input.setBackgroundResource(R.drawable.modern_text_input_bg);
        input.setTextColor(input.getResources().getColor(R.color.ui_body_text));
        input.setHintTextColor(input.getResources().getColor(R.color.ui_secondary_text));

        LinearLayout cancel =  activity.findViewById(R.id.buttonCancel), ok =  activity.findViewById(R.id.buttonOk);
        // The action row is taken from cancel's parent, so both buttons are expected to sit in
        // that same LinearLayout.
        LinearLayout actions = (LinearLayout)cancel.getParent();
        actions.setPadding(0,0,0,0);
        LinearLayout.LayoutParams actionsParams=(LinearLayout.LayoutParams)actions.getLayoutParams();
        actionsParams.setMargins(0,gap,0,0); actions.setLayoutParams(actionsParams);
        // These four arrays are matched by index: entry 0 is cancel and entry 1 is ok.
        LinearLayout[] buttons=new LinearLayout[]{cancel, ok};
        int[] labels=new int[]{R.id.textCancelLabel,R.id.textOkLabel};
        int[] icons=new int[]{R.id.buttonCancelIcon,R.id.buttonOkIcon};
        int[] drawables=new int[]{R.drawable.modern_fn_cancelar,R.drawable.modern_confirm_white};
        for (int i=0;i<buttons.length;i++) {
            LinearLayout button = buttons[i];
            button.setBackgroundResource(R.drawable.modern_rounded_nav_button_bg);
            button.setPadding(0, 0, 0, 0);
            // Width 0 with weight 1 splits the row equally, and only the second button gets a left
            // margin, leaving one gap between them.
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, dim(panel, R.dimen.ui_modal_action_height), 1f);
            buttonParams.setMargins(i == 0 ? 0 : dim(panel, R.dimen.ui_space_shared_8dp), 0, 0, 0);
            button.setLayoutParams(buttonParams);
            // The separate icon view is hidden; the drawable for each button is instead handed to
            // ModalButtonAppearance with its label.
            activity.findViewById(icons[i]).setVisibility(View.GONE);
            TextView label =  activity.findViewById(labels[i]);
            label.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
            label.setTextColor(label.getResources().getColor(R.color.ui_modal_action_text));
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getResources().getDimension(R.dimen.ui_type_action_17sp));
            ModalButtonAppearance.apply(label, drawables[i]);
        }
        Window window=activity.getWindow();
        // A transparent, full-size window that does not fit system windows draws under the bars,
        // so the listener below must supply all spacing.
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        window.setLayout(-1,-1);
        WindowCompat.setDecorFitsSystemWindows(window,false);
        ViewCompat.setOnApplyWindowInsetsListener(scrollView,(v,insets)->{
            // Bar insets ignore visibility so padding stays stable when bars hide; the keyboard
            // inset replaces the bottom bar only when it is larger.
            Insets bars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            int vm=dim(panel,R.dimen.ui_modal_vertical_margin);
            // Example: bars.bottom 48, keyboard.bottom 600, vm 16 gives bottom padding 616.
            v.setPadding(bars.left+vm,bars.top+vm,bars.right+vm,Math.max(bars.bottom,keyboard.bottom)+vm);
            int keyboardAvailable=v.getHeight()-v.getPaddingTop()-v.getPaddingBottom();
            // Height needed to show everything: two panel paddings, title, field, action row and
            // the two section gaps.
            int requiredFullHeight=pad*2+titleParams.height+inputParams.height+dim(panel,R.dimen.ui_modal_action_height)+gap*2;
            // Compact mode needs all three: a visible keyboard, landscape orientation, and a
            // measured height that is positive but below the requirement, e.g. 300 available
            // against 340 required hides the title.
            boolean compactKeyboard=insets.isVisible(WindowInsetsCompat.Type.ime())
                    && activity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE
                    && keyboardAvailable>0 && keyboardAvailable<requiredFullHeight;
            title.setVisibility(compactKeyboard?View.GONE:View.VISIBLE);
            int available=v.getWidth()-v.getPaddingLeft()-v.getPaddingRight();
            ViewGroup.LayoutParams params=panel.getLayoutParams();
            if(v.getWidth()==0){
                // Not laid out yet: keep the current width and dispatch again after the first layout.
                v.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
                    @Override public void onLayoutChange(View l,int a,int b,int c,int d,int e,int f,int g,int h){
                        // Removing the listener first makes the re-dispatch happen once; posting
                        // defers requestApplyInsets until after the current layout pass.
                        l.removeOnLayoutChangeListener(this);
                        l.post(()->ViewCompat.requestApplyInsets(l));
                    }
                });
            } else {
                // Width is clamped between 1 and the form maximum: 900 available with a 600 max
                // gives 600, and padding wider than the view gives 1.
                params.width=Math.min(Math.max(1,available),dim(panel,R.dimen.ui_modal_form_max_width));
                panel.setLayoutParams(params);
            }
            // Insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Triggers the first dispatch so padding and width are applied without waiting for an
        // insets change.
        ViewCompat.requestApplyInsets(scrollView);
        // When the classic theme is on, it paints over the panel and title after all the modern
        // styling above.
        if (ClassicModalTheme.enabled(activity)) ClassicModalTheme.paintPanel(panel, title, title);
    }
}
