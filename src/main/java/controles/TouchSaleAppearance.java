/*
 * Styling helpers for the touch sale layout, each doing nothing unless the ui_touch_sale_style
 * resource is true. navigationRow gives a row's children equal widths and gives its buttons
 * rounded, lightly shadowed outlines. navigation adds an icon and a label to known navigation
 * buttons and keeps their content centred through a layout listener. syncWithWithout and header
 * update label text and type.
 */
package controles;

import android.app.Activity;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;

public final class TouchSaleAppearance {
    private TouchSaleAppearance() {}

    public static boolean enabled(Context context) {
        return context.getResources().getBoolean(R.bool.ui_touch_sale_style);
    }

    /**
     * Every child gets an equal share of the row's width and the full row height. Only Button
     * children and the escape view, matched by id, get the background, no state animator, an
     * elevation of one density unit and an inset rounded outline.
     */
    public static void navigationRow(LinearLayout row) {
        if (!enabled(row.getContext())) return;
        int padding = row.getResources().getDimensionPixelSize(R.dimen.touch_nav_panel_padding);
        row.setPadding(padding, padding, padding, padding);
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            child.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            if (child instanceof Button || child.getId() == R.id.buttonEscape) {
                child.setBackgroundResource(R.drawable.modern_nav_button_bg);
                child.setStateListAnimator(null);
                child.setTranslationZ(0f);
                child.setElevation(row.getResources().getDisplayMetrics().density);
                child.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        int inset = view.getResources().getDimensionPixelSize(R.dimen.ui_sale_control_inset);
                        // Insets the outline on all sides and keeps it at least 1 px wide and
                        // high. A 100 px wide view with an inset of 4 gives 4..96, and a 6 px wide
                        // view gives 4..5.
                        outline.setRoundRect(inset, inset, Math.max(inset + 1, view.getWidth() - inset),
                                Math.max(inset + 1, view.getHeight() - inset),
                                view.getResources().getDimension(R.dimen.ui_grid_radius));
                        outline.setAlpha(0.12f);
                    }
                });
            }
        }
    }

    /**
     * Picks an icon by button id, and previous and next also get their label text. An unknown id,
     * or a button whose text is still empty, gets no icon or resizing.
     */
    public static void navigation(Button button) {
        Context context = button.getContext();
        if (!enabled(context)) return;
        int drawable;
        int id = button.getId();
        if (id == R.id.buttonStart) drawable = R.drawable.ui_modal_home_icon;
        else if (id == R.id.buttonPrevious) {
            button.setText(R.string.botoneras_boton_grupo_anterior);
            drawable = R.drawable.atras;
        } else if (id == R.id.buttonNext) {
            button.setText(R.string.botoneras_boton_grupo_siguiente);
            drawable = R.drawable.siguiente;
        } else if (id == R.id.buttonBack) drawable = R.drawable.atras;
        else if (id == R.id.touchFunctionsToggle) drawable = R.drawable.funciones;
        else return;
        if (button.getText().length() == 0) return;
        Drawable icon = context.getResources().getDrawable(drawable).mutate();
        int size = context.getResources().getDimensionPixelSize(R.dimen.touch_nav_icon_size);
        icon.setBounds(0, 0, size, size);
        button.setCompoundDrawablesRelative(icon, null, null, null);
        button.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.touch_nav_icon_gap));
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.touch_nav_text_size));
        centerNavigationContent(button);
        // The tag marks a button that already has the centring listener, so calling this method
        // again on the same button, as updateToggle does for the toggle, adds no second listener.
        if (button.getTag(R.id.touch_nav_layout_listener) == null) {
            button.setTag(R.id.touch_nav_layout_listener, Boolean.TRUE);
            button.addOnLayoutChangeListener(
                    (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                            -> centerNavigationContent((Button) view));
        }
    }

    /**
     * Skipped for buttons tagged as stacked icons and for buttons not yet measured. The vertical
     * padding centres the taller of the icon and one text line. The horizontal padding centres
     * icon plus gap plus text width, with a floor of 4 px. For example, a 200 px button with a 24
     * px icon, an 8 px gap and 88 px of text gets 40 px on each side.
     */
    private static void centerNavigationContent(Button button) {
        if (Boolean.TRUE.equals(button.getTag(R.id.ui_modal_stacked_icon)) || button.getHeight() <= 0) return;
        int iconSize = button.getResources().getDimensionPixelSize(R.dimen.touch_nav_icon_size);
        int contentHeight = Math.max(iconSize, button.getLineHeight());
        int vertical = Math.max(0, (button.getHeight() - contentHeight) / 2);
        int contentWidth = button.getResources().getDimensionPixelSize(R.dimen.touch_nav_icon_size)
                + button.getCompoundDrawablePadding()
                + (int) Math.ceil(button.getPaint().measureText(button.getText().toString()));
        int horizontal = Math.max(4, (button.getWidth() - contentWidth) / 2);
        // Padding is set only when it differs, because setting it requests a layout that fires
        // this method's listener again.
        if (button.getPaddingTop() != vertical || button.getPaddingBottom() != vertical
                || button.getPaddingLeft() != horizontal) {
            button.setPadding(horizontal, vertical, horizontal, vertical);
        }
    }

    /**
     * Does nothing when there is no current sale activity or the style is off. Otherwise it posts
     * to the UI thread and sets the with/without label from Tpv.opt_btn_con_sin on the touch
     * control and, if it exists, on the hidden text view.
     */
    public static void syncWithWithout() {
        Activity activity = Tpv.activity;
        if (activity == null || !enabled(activity)) return;
        activity.runOnUiThread(() -> {
            View control = activity.findViewById(R.id.touchHorizontalConSin);
            if (!(control instanceof TextView)) return;
            String label = activity.getString(Tpv.opt_btn_con_sin.booleanValue()
                    ? R.string.tpv_aditivos_con : R.string.tpv_aditivos_sin);
            ((TextView) control).setText(label);
            control.setContentDescription(label);
            TextView hidden = (TextView) activity.findViewById(R.id.buttonWithWithoutTextView);
            if (hidden != null) hidden.setText(label);
        });
    }

    /**
     * Sets the label and a pixel text size from resources, with the normal default typeface and no
     * forced capitals.
     */
    public static void header(TextView text, int labelResource) {
        if (!enabled(text.getContext())) return;
        text.setText(labelResource);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                text.getResources().getDimension(R.dimen.touch_ticket_header_size));
        text.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        text.setAllCaps(false);
    }
}
