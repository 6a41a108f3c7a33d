/*
 * Decides whether an icon may be shown: id 0 never, nor any whose entry name, bare or prefixed
 * "modern_fn_", is in ui_text_only_icon_names.
 */
package controles;

import android.content.Context;

import com.app.R;

public final class ThemeIconPolicy {
    private ThemeIconPolicy() { }

    public static boolean available(Context context, int icon) {
        if (icon == 0) return false;
        String name = context.getResources().getResourceEntryName(icon);
        for (String hidden : context.getResources().getStringArray(R.array.ui_text_only_icon_names))
            if (name.equals(hidden) || name.equals("modern_fn_" + hidden)) return false;
        return true;
    }
}
