/*
 * Restyles one existing action tile into a fixed-size card for the ticket visor, using only
 * layout, padding, background, elevation and text settings. resize returns without changes unless
 * the view is a ViewGroup and the touch appearance and compact-visor flags are both on. It treats
 * the first child as the icon, sized as a square. It treats the second child as the label, but
 * only when that child is a TextView. It does not touch listeners or the enabled state.
 */
package controles;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;

/**
 * Layout-only variant of the shared POS action tiles for the current ticket visor. The button ids,
 * enabled/disabled state and click listeners remain untouched.
 */
public final class TouchVisorQuickActions {

    private TouchVisorQuickActions() {
    }

    /**
     * All three conditions must hold; a null context yields false before any resource lookup.
     */
    public static boolean enabled(Context context) {
        return context != null
                && TouchSaleAppearance.enabled(context)
                && context.getResources().getBoolean(R.bool.ui_touch_compact_visor_actions);
    }

    private static int size(Context context, int id) {
        return context.getResources().getDimensionPixelSize(id);
    }

    public static void resize(View root) {
        if (!(root instanceof ViewGroup) || !enabled(root.getContext())) return;
        Context context = root.getContext();
        int gap = size(context, R.dimen.touch_visor_action_gap);
        // These params replace whatever layout params the tile had, so the fixed width and height
        // win over wrap or match sizes from XML.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                size(context, R.dimen.touch_visor_action_width),
                size(context, R.dimen.touch_visor_action_height));
        params.gravity = Gravity.CENTER_VERTICAL;
        // The gap is split so the two sides always add up to it exactly, even when it is odd: gap
        // 9 gives 4 on the left and 5 on the right.
        params.setMargins(gap / 2, 0, gap - gap / 2, 0);
        root.setLayoutParams(params);
        // Zeroing the minimums keeps an earlier minimum from stretching the tile past the fixed
        // size.
        root.setMinimumWidth(0);
        root.setMinimumHeight(0);
        int pad = size(context, R.dimen.touch_visor_action_padding);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundResource(R.drawable.tpv_visor_quick_action_card);
        // Without a state list animator, a press cannot animate the elevation away from the value
        // set next.
        root.setStateListAnimator(null);
        root.setElevation(context.getResources().getDimension(R.dimen.touch_visor_action_elevation));
        if (root instanceof LinearLayout) ((LinearLayout) root).setGravity(Gravity.CENTER);

        ViewGroup action = (ViewGroup) root;
        // The icon gets a square box with a gap below it, whatever type of view it is.
        if (action.getChildCount() > 0) {
            int icon = size(context, R.dimen.touch_visor_action_icon_size);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(icon, icon);
            iconParams.gravity = Gravity.CENTER_HORIZONTAL;
            iconParams.bottomMargin = size(context, R.dimen.touch_visor_action_icon_gap);
            action.getChildAt(0).setLayoutParams(iconParams);
        }
        // If the second child is not a TextView, the label styling is skipped and the icon is
        // still resized.
        if (action.getChildCount() > 1 && action.getChildAt(1) instanceof TextView) {
            TextView label = (TextView) action.getChildAt(1);
            label.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    size(context, R.dimen.touch_visor_action_label_height)));
            label.setIncludeFontPadding(false);
            // Two lines with an end ellipsis keep long labels inside the fixed label height.
            label.setMaxLines(2);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            label.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            // getDimension already returns pixels, so the size is applied in PX to avoid scaling
            // it a second time.
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimension(R.dimen.touch_visor_action_text_size));
        }
    }
}
