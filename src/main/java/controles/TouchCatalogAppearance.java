/*
 * When both the touch sale style and the catalog border flag are on, catalog buttons get a
 * coloured stroke on their background drawable.
 */
package controles;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import com.app.R;

import functions.colorFunctions;

public final class TouchCatalogAppearance {
    private TouchCatalogAppearance() {
    }

    public static boolean enabled(Context context) {
        return TouchSaleAppearance.enabled(context)
                && context.getResources().getBoolean(R.bool.ui_catalog_color_border);
    }

    public static void border(Context context, GradientDrawable drawable, int color) {
        // A colour below 5, or at or above 16777215, leaves the drawable unchanged. The stroke
        // width comes from a dimension resource.
        if (!enabled(context) || color < 5 || color >= 16777215) return;
        drawable.setStroke(context.getResources().getDimensionPixelSize(R.dimen.ui_catalog_color_border_width),
                colorFunctions.Corregir_color(color, false));
    }
}
