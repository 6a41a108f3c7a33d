package controles;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.R;

import functions.colorFunctions;

/** Applies one palette and rounded corners to every TPV article button.
 * The color is resource-driven; behavior and article content stay unchanged. */
public final class ArticleButtonAppearance {
    private ArticleButtonAppearance() {}

    /** Replace the article image with a colored, press-aware background when enabled.
     *
     * @param context view context.
     * @param image article image view.
     * @param text label drawn over the background. */
    public static void apply(Context context, ImageView image, TextView text) {
        // With the flag off, the image and text are left untouched.
        if (!context.getResources().getBoolean(R.bool.ui_article_button_palette)) return;
        int fill = context.getResources().getColor(R.color.ui_article_button_fill);
        StateListDrawable states = new StateListDrawable();
        // The pressed state goes first because StateListDrawable uses the first match and the
        // empty state set matches any state.
        states.addState(new int[] { android.R.attr.state_pressed },
                shape(context, context.getResources().getColor(R.color.ui_article_button_pressed)));
        states.addState(new int[0], shape(context, fill));
        // Clears the article picture so it cannot cover the fill.
        image.setImageDrawable(null);
        image.setBackground(states);
        text.setBackground(null);
        // Contrast is resolved against the normal fill only, not the pressed color.
        text.setTextColor(colorFunctions.resolveButtonTextColor(
                text.getCurrentTextColor(), fill, Color.BLACK));
    }

    private static GradientDrawable shape(Context context, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(context.getResources().getDimension(R.dimen.ui_radius_4dp));
        // At least 1 px; density 2.625 gives 3 px and 0.75 gives 1.
        int stroke = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        drawable.setStroke(stroke, context.getResources().getColor(R.color.ui_article_button_border));
        return drawable;
    }
}
