/*
 * Styles a two-button with/without-additives selector for the touch sale look. card builds rounded
 * GradientDrawables whose fill and border follow the selected and confirm flags; action puts such
 * a card, together with text styling, on a button. createSegments hides a LinearLayout's current
 * children and adds two tagged buttons, which syncSegments later finds by their tags. The
 * highlighted button follows Tpv.opt_btn_con_sin only when syncSegments runs, so it must be called
 * again after on_change changes that value.
 */
package controles;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.app.R;

public final class TouchAdditivesAppearance {
    private TouchAdditivesAppearance() {
    }

    public static boolean enabled(Context context) {
        return TouchSaleAppearance.enabled(context);
    }

    public static int size(Context context, int resource_id) {
        return context.getResources().getDimensionPixelSize(resource_id);
    }

    /**
     * Fill: confirm wins over selected, and selected wins over the plain surface colour. The
     * border takes the primary colour when either flag is set, but its width depends on selected
     * alone.
     */
    public static GradientDrawable card(Context context, boolean selected,
                                        boolean confirm) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(context.getResources().getColor(confirm
                ? R.color.autonopos_primary
                : selected ? R.color.ui_selection : R.color.ui_surface));
        drawable.setCornerRadius(context.getResources()
                .getDimension(R.dimen.ui_grid_radius));
        int border = size(context, selected
                ? R.dimen.ui_grid_family_border_width
                : R.dimen.ui_grid_article_border_width);
        drawable.setStroke(border, context.getResources().getColor(
                selected || confirm ? R.color.autonopos_primary : R.color.ui_border));
        return drawable;
    }

    public static GradientDrawable card(Context context, boolean selected,
                                        boolean confirm, int animated_border) {
        GradientDrawable drawable = card(context, selected, confirm);
        TouchCatalogAppearance.border(context, drawable, animated_border);
        return drawable;
    }

    /**
     * A primary button is drawn as the confirm card with on-primary text. Alpha is read from
     * isEnabled() at call time, so a disabled button stays at 45% until action runs again. Any
     * compound icons are removed.
     */
    public static void action(Button button, boolean primary) {
        Context context = button.getContext();
        button.setBackground(card(context, false, primary));
        button.setTextColor(context.getResources().getColor(primary
                ? R.color.ui_on_primary : R.color.autonopos_text));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.ui_type_action_16sp));
        button.setAllCaps(false);
        button.setStateListAnimator(null);
        button.setCompoundDrawablesRelative(null, null, null, null);
        button.setAlpha(button.isEnabled() ? 1F : 0.45F);
    }

    /**
     * The existing children are hidden, not removed. The padding of 3 is in raw pixels, not dp.
     * The "with" button is added first, and both buttons have width 0 and weight 1, so they split
     * the row equally.
     */
    public static void createSegments(LinearLayout original,
                                      final Runnable on_change) {
        Context context = original.getContext();
        for (int child = 0; child < original.getChildCount(); child++)
            original.getChildAt(child).setVisibility(View.GONE);
        original.setBackground(card(context, false, false));
        original.setPadding(3, 3, 3, 3);

        for (final boolean with_additives : new boolean[]{true, false}) {
            Button button = new Button(context);
            button.setTag(with_additives ? "touch-selector-with"
                    : "touch-selector-without");
            button.setText(with_additives ? R.string.tpv_aditivos_con
                    : R.string.tpv_aditivos_sin);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            button.setPadding(0, 0, 0, 0);
            button.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1F);
            original.addView(button, params);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the button that already matches the current value does nothing;
                    // on_change runs only on a real change.
                    if (Tpv.opt_btn_con_sin.booleanValue() == with_additives) {
                        return;
                    }
                    on_change.run();
                }
            });
        }
        syncSegments(original);
    }

    /**
     * A layout without the tagged buttons is skipped, so nothing happens. The button that matches
     * Tpv.opt_btn_con_sin gets the primary style and the selected state, and the other gets the
     * plain style.
     */
    public static void syncSegments(LinearLayout original) {
        for (boolean with_additives : new boolean[]{true, false}) {
            Button button = (Button) original.findViewWithTag(with_additives
                    ? "touch-selector-with" : "touch-selector-without");
            if (button == null) continue;
            action(button, Tpv.opt_btn_con_sin.booleanValue() == with_additives);
            button.setSelected(Tpv.opt_btn_con_sin.booleanValue() == with_additives);
        }
    }
}
