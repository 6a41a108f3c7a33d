/*
 * Adds a tappable header row to the top of a sale screen, hides it when tapped and shows it again
 * after an escape. The constructor stores the controller in the row's tag, so the static escape
 * hooks can find it from the activity alone. beforeEscape only records a restore request when the
 * row is hidden. afterEscape shows the row and resizes only while the sale state is idle, so the
 * two hooks must run in that order.
 */
package controles;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.app.R;

import pos.bralato.Globals;
import pos.bralato.testcontrol.DemoTargetRegistry;

/**
 * Optional vertical header for TPV. Tapping it hides it; after an escape it is restored only
 * when the sale state is idle.
 */
public final class TouchSaleStatusHeader {
    private final View row;
    private final Runnable resize;
    /**
     * Set only by beforeEscape and cleared by a tap or by restoreIfIdle, so a tap during the
     * escape cancels the pending restore.
     */
    private boolean restoreRequested;

    private TouchSaleStatusHeader(View row, Runnable resize) {
        this.row = row;
        this.resize = resize;
        // find depends on this tag; a row inflated without this constructor is never restored.
        row.setTag(R.id.touchSaleStatusHeaderController, this);
        row.setOnClickListener(v -> {
            restoreRequested = false;
            row.setVisibility(View.GONE);
            this.resize.run();
        });
        DemoTargetRegistry.register("touch_nav:hide_status_header", row, "Ocultar logo, fecha y hora");
    }

    private static boolean enabled(Activity activity) {
        return activity != null
                && TouchSaleAppearance.enabled(activity)
                && !Globals.opt_montar_pantalla_horizontal
                && activity.getResources().getBoolean(R.bool.ui_touch_vertical_status_header);
    }

    public static TouchSaleStatusHeader attach(Activity activity, LinearLayout host, Runnable resize) {
        // A null return means no header, so callers must handle null.
        if (!enabled(activity) || host == null) return null;
        int id = activity.getResources().getIdentifier(
                "touch_sale_status_header", "layout", activity.getPackageName());
        // getIdentifier returns 0 when the layout does not exist, so a build without it gets no
        // header instead of an inflate failure.
        if (id == 0) return null;
        View row = LayoutInflater.from(activity).inflate(id, host, false);
        // Index 0 places the header above every existing child of the host.
        host.addView(row, 0);
        return new TouchSaleStatusHeader(row, resize);
    }

    private static TouchSaleStatusHeader find(Activity activity) {
        if (!enabled(activity)) return null;
        View row = activity.findViewById(R.id.touchSaleStatusHeader);
        Object tag = row == null ? null : row.getTag(R.id.touchSaleStatusHeaderController);
        return tag instanceof TouchSaleStatusHeader ? (TouchSaleStatusHeader) tag : null;
    }

    public static void beforeEscape(Activity activity) {
        TouchSaleStatusHeader header = find(activity);
        if (header != null && header.row.getVisibility() != View.VISIBLE) {
            header.restoreRequested = true;
        }
    }

    public static void afterEscape(Activity activity) {
        TouchSaleStatusHeader header = find(activity);
        if (header != null && header.restoreIfIdle()) {
            header.resize.run();
        }
    }

    public boolean restoreIfIdle() {
        // The request stays pending when the state is not idle, so a later call can still restore
        // the row.
        if (!restoreRequested || Globals.Ultimo_Estado != Globals.Posicion_Actual.Inactivo) return false;
        restoreRequested = false;
        // The request is used up even if something else already made the row visible, which avoids
        // a second resize.
        if (row.getVisibility() == View.VISIBLE) return false;
        row.setVisibility(View.VISIBLE);
        return true;
    }
}
