/*
 * Shared helpers for selection and form modals. container makes the root's first LinearLayout
 * child a padded, rounded panel, and title gives a header a single-line, ellipsized style. actions
 * styles a row of buttons, choosing icons by position and spacing them evenly. Each helper applies
 * the modern styling first; if the classic modal theme is enabled for the view's context, it then
 * layers the classic variant on top, reusing the layout params just set.
 */
package controles;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.app.R;

/** Apariencia compartida de modales de selección y formulario. */
public final class SelectionModalAppearance {
    private SelectionModalAppearance() {
    }

    public static int dim(View view, int id) {
        return view.getResources().getDimensionPixelSize(id);
    }

    /** Convierte cualquier contenedor raíz del modal en su panel redondeado interior. */
    public static void container(LinearLayout container) {
        // The root always gets the outer margin as padding; only a LinearLayout first child also
        // gets the panel padding and background.
        int margin = dim(container, R.dimen.ui_modal_vertical_margin);
        container.setPadding(margin, margin, margin, margin);
        if (container.getChildAt(0) instanceof LinearLayout) {
            View panel = container.getChildAt(0);
            int padding = dim(container, R.dimen.ui_modal_content_padding);
            panel.setPadding(padding, padding, padding, padding);
            panel.setBackgroundResource(R.drawable.modern_kitchen_modal_bg);
            // Clipping to the outline keeps children inside the rounded corners of the background.
            panel.setClipToOutline(true);
            if (ClassicModalTheme.enabled(container.getContext())) {
                panel.setBackground(ClassicModalTheme.panel(panel,
                        R.color.ui_classic_modal_surface, R.dimen.ui_modal_panel_radius));
            }
        }
    }

    public static void title(TextView title) {
        // A null title is accepted and left untouched.
        if (title == null) return;
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setIncludeFontPadding(false);
        title.setBackgroundResource(R.drawable.modern_kitchen_header_bg);
        title.setTextColor(title.getResources().getColor(R.color.ui_header_text));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                title.getResources().getDimension(R.dimen.ui_type_body_18sp));
        int horizontal = dim(title, R.dimen.ui_modal_title_padding_horizontal);
        int vertical = dim(title, R.dimen.ui_modal_title_padding_vertical);
        title.setPadding(horizontal, vertical, horizontal, vertical);
        if (ClassicModalTheme.enabled(title.getContext())) ClassicModalTheme.title(title);
    }

    public static void actions(LinearLayout row, Button ... buttons) {
        row.setPadding(0, 0, 0, 0);
        // The btn_libre view is searched in the whole view hierarchy, not only in this row, and
        // hidden if present.
        View libre = row.getRootView().findViewById(R.id.btn_libre);
        if (libre != null) libre.setVisibility(View.GONE);
        int gap = dim(row, R.dimen.ui_space_shared_8dp);
        for (int i = 0; i < buttons.length; i++) {
            Button button = buttons[i];
            // Null buttons are skipped but still use up their index, so icon, text and margins
            // stay tied to position.
            if (button == null) continue;
            button.setBackgroundResource(R.drawable.modern_rounded_nav_button_bg);
            button.setTextColor(button.getResources().getColorStateList(R.color.ui_modal_action_text));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getResources().getDimension(R.dimen.ui_type_action_17sp));
            button.setAllCaps(false);
            button.setIncludeFontPadding(false);
            // TextView's minimum and View's minimum are separate limits; zeroing both lets the
            // button shrink to its layout height.
            button.setMinHeight(0); button.setMinimumHeight(0);
            button.setMinWidth(0); button.setMinimumWidth(0);
            button.setPadding(0, 0, 0, 0);
            button.setStateListAnimator(null);
            // Icon by position: index 0 gets cancel, 1 the double icon, and any later index the
            // confirm icon.
            ModalButtonAppearance.apply(button, i == 0 ? R.drawable.modern_fn_cancelar
                    : i == 1 ? R.drawable.classic_action_double_icon : R.drawable.classic_action_confirm_icon);
            // When the button is wrapped in another view inside the row, the spacing goes on that
            // wrapper instead.
            View actionContainer = button.getParent() != row ? (View)button.getParent() : button;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)actionContainer.getLayoutParams();
            // Half a gap on each inner side and none at the edges: with gap 8 and three buttons,
            // margins are 0/4, 4/4 and 4/0, giving 8 between each pair.
            params.setMargins(i == 0 ? 0 : gap / 2, 0, i == buttons.length - 1 ? 0 : gap / 2, 0);
            actionContainer.setLayoutParams(params);
            if (ClassicModalTheme.enabled(button.getContext())) {
                button.setText(i == 0 ? R.string.textCancel : i == 1 ? R.string.tpv_aditivos_doble_de
                        : R.string.tpv_texto_ok);
                // A wrapper is made transparent, its other children are hidden, and the button is
                // stretched to fill it.
                if (actionContainer != button && actionContainer instanceof ViewGroup) {
                    ViewGroup custom = (ViewGroup)actionContainer;
                    custom.setBackgroundColor(Color.TRANSPARENT);
                    for (int j = 0; j < custom.getChildCount(); j++) {
                        if (custom.getChildAt(j) != button) custom.getChildAt(j).setVisibility(View.GONE);
                    }
                    button.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
                }
                // The same params are reused, so the margins set above are kept and only the
                // height is fixed.
                params.height = dim(row, R.dimen.ui_modal_action_height);
                actionContainer.setLayoutParams(params);
                ClassicModalTheme.button(button);
            }
        }
        // The classic pass hides Space children and re-lays every visible child with equal weight,
        // replacing the half-gap margins with one cardGap margin on the left.
        if (ClassicModalTheme.enabled(row.getContext())) {
            int cardGap = dim(row, R.dimen.ui_grid_card_gap);
            row.setBackgroundColor(Color.TRANSPARENT);
            int visibleIndex = 0;
            for (int i = 0; i < row.getChildCount(); i++) {
                View child = row.getChildAt(i);
                if (child instanceof Space) child.setVisibility(View.GONE);
                else if (child.getVisibility() != View.GONE) {
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(0, dim(row, R.dimen.ui_modal_action_height), 1f);
                    // visibleIndex counts only visible non-Space children, so a hidden first child
                    // does not give the next one a margin.
                    params.leftMargin = visibleIndex == 0 ? 0 : cardGap;
                    child.setLayoutParams(params);
                    visibleIndex++;
                }
            }
        }
    }
}
