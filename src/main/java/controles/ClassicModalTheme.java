/*
 * Gives modal dialog views a classic, non-modern look by building drawables and layout settings in
 * code. enabled decides whether the theme is used at all. apply prepares the activity window, the
 * outer layout and the panel, and paintPanel walks the panel's views to style inputs, buttons,
 * grids, clickable rows, the header and the title. Most helpers build on panel, which makes a
 * rounded, bordered fill, or on button, which makes a two-state gradient; header, notice, title
 * and exitButton add further settings on top. The class keeps no state, so each call reads the
 * resources again and creates fresh drawables.
 */
package controles;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.app.R;

import pos.bralato.Globals;

public final class ClassicModalTheme {
    private ClassicModalTheme() {
    }

    /**
     * Both conditions must hold: the modern button style must be off and the
     * ui_classic_modal_theme boolean resource must be true.
     */
    public static boolean enabled(Context context) {
        return !Globals.useModernButtonStyle(context)
                && context.getResources().getBoolean(R.bool.ui_classic_modal_theme);
    }

    public static int dim(View view, int resId) {
        return view.getResources().getDimensionPixelSize(resId);
    }

    /**
     * Base shape for panels, headers and inputs: a resource fill colour, a resource corner radius
     * and the shared classic border. Callers may override the stroke or colours afterwards.
     */
    static GradientDrawable panel(View view, int fillColorResId, int radiusResId) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(view.getResources().getColor(fillColorResId));
        drawable.setCornerRadius(view.getResources().getDimension(radiusResId));
        drawable.setStroke(dim(view, R.dimen.ui_classic_modal_border_width),
                view.getResources().getColor(R.color.ui_classic_modal_border));
        return drawable;
    }

    public static void header(View target) {
        GradientDrawable drawable = panel(target, R.color.ui_classic_modal_header,
                R.dimen.ui_classic_modal_button_radius);
        // When the gradient flag is on, three colours replace the solid fill and run top to
        // bottom; otherwise the flat header colour stays.
        if (target.getResources().getBoolean(R.bool.ui_classic_modal_header_gradient)) {
            drawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            drawable.setColors(new int[]{
                    target.getResources().getColor(R.color.ui_special_classic_bottom_action_button_normal_5269d5),
                    target.getResources().getColor(R.color.ui_special_classic_bottom_action_button_normal_10258f),
                    target.getResources().getColor(R.color.ui_special_classic_bottom_action_button_normal_061050)
            });
        }
        target.setBackground(drawable);
    }

    public static void notice(TextView target) {
        GradientDrawable drawable = panel(target, R.color.dialogFormInputBackgroundColor,
                R.dimen.ui_classic_modal_button_radius);
        // Replaces the default border from panel with the input stroke colour and keeps the same
        // width.
        drawable.setStroke(dim(target, R.dimen.ui_classic_modal_border_width),
                target.getResources().getColor(R.color.dialogFormInputStrokeColor));
        target.setBackground(drawable);
        target.setTextColor(target.getResources().getColor(R.color.dialogQuestionMessageTextColor));
    }

    /**
     * Builds a pressed gradient and a default gradient, tints the icons to the text colour and
     * centres the text. It also removes Button minimum sizes and the elevation animation, so the
     * view can shrink to its content plus padding.
     */
    public static void button(TextView target) {
        StateListDrawable drawable = new StateListDrawable();
        int[][] colors = {
                {
                        R.color.ui_special_classic_bottom_action_button_pressed_263da9,
                        R.color.ui_special_classic_bottom_action_button_pressed_0a1762,
                        R.color.ui_special_classic_bottom_action_button_pressed_02072f
                },
                {
                        R.color.ui_special_classic_bottom_action_button_normal_5269d5,
                        R.color.ui_special_classic_bottom_action_button_normal_10258f,
                        R.color.ui_special_classic_bottom_action_button_normal_061050
                }
        };
        // Index 0 holds the pressed colour set and index 1 the normal set. Each becomes a
        // top-to-bottom gradient with the same radius and border.
        for (int state = 0; state < colors.length; state++) {
            int[] buttonColors = new int[colors[state].length];
            for (int i = 0; i < buttonColors.length; i++) {
                buttonColors[i] = target.getResources().getColor(colors[state][i]);
            }
            GradientDrawable btn = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonColors);
            btn.setCornerRadius(target.getResources().getDimension(R.dimen.ui_classic_modal_button_radius));
            btn.setStroke(dim(target, R.dimen.ui_classic_modal_border_width),
                    target.getResources().getColor(R.color.ui_classic_modal_border));
            // StateListDrawable picks the first state that matches, and an empty state set matches
            // everything, so the pressed drawable must be added before the default one.
            drawable.addState(state == 0
                    ? new int[]{android.R.attr.state_pressed}
                    : new int[]{}, btn);
        }
        target.setBackground(drawable);
        target.setTextColor(target.getResources().getColor(R.color.ui_legacy_action_text));
        for (Drawable compound : target.getCompoundDrawables()) {
            if (compound != null) {
                // mutate gives the icon its own state, so the filter does not reach other views
                // that share the drawable; SRC_IN paints the icon in the current text colour.
                compound.mutate().setColorFilter(target.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
            }
        }
        target.setGravity(Gravity.CENTER);
        target.setIncludeFontPadding(false);
        int pad = dim(target, R.dimen.ui_grid_card_padding);
        target.setPadding(pad, pad, pad, pad);
        // Only Button carries the caps, minimum size and state animator defaults that would
        // otherwise enlarge or lift the button.
        if (target instanceof Button) {
            Button button = (Button) target;
            button.setAllCaps(false);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            button.setStateListAnimator(null);
        }
    }

    /**
     * Builds on button, then removes the icons, takes a fixed width from a dimension and matches
     * the parent height. The view must already have layout params, or this throws.
     */
    public static void exitButton(TextView target) {
        button(target);
        target.setCompoundDrawables(null, null, null, null);
        target.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                target.getResources().getDimension(R.dimen.ui_classic_modal_exit_text_size));
        target.setTypeface(target.getTypeface(), Typeface.BOLD);
        int pad = dim(target, R.dimen.ui_classic_modal_exit_padding);
        target.setPadding(pad, pad, pad, pad);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        params.width = dim(target, R.dimen.ui_modal_header_exit_width);
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linear = (LinearLayout.LayoutParams) params;
            // Weight 0 stops a LinearLayout parent from stretching the exit button past its fixed
            // width.
            linear.weight = 0;
            linear.gravity = Gravity.CENTER_VERTICAL;
            linear.setMargins(0, 0, 0, 0);
            linear.setMarginStart(0);
            linear.setMarginEnd(0);
        }
        target.setLayoutParams(params);
    }

    /**
     * The title takes the header drawable, the header text colour, centred text and
     * ui_modal_header_height as a minimum height. Its vertical padding is 0.
     */
    public static void title(TextView target) {
        header(target);
        target.setTextColor(target.getResources().getColor(R.color.ui_classic_modal_header_text));
        target.setGravity(Gravity.CENTER);
        target.setIncludeFontPadding(false);
        target.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                target.getResources().getDimension(R.dimen.ui_type_body_18sp));
        target.setMinHeight(dim(target, R.dimen.ui_modal_header_height));
        int pad = dim(target, R.dimen.ui_modal_title_padding_horizontal);
        target.setPadding(pad, 0, pad, 0);
    }

    /**
     * Styles the whole modal panel in a fixed order: panel surface, nested controls, header,
     * title, section margins and header buttons.
     */
    public static void paintPanel(ViewGroup panel, View header, TextView title) {
        int pad = dim(panel, R.dimen.ui_modal_content_padding);
        panel.setPadding(pad, pad, pad, pad);
        panel.setBackground(panel(panel, R.color.ui_classic_modal_surface, R.dimen.ui_modal_panel_radius));
        panel.setClipToOutline(true);
        panel.setElevation(0);
        // Runs before the header is styled and skips the header subtree, which is painted
        // separately below.
        paintControls(panel, header);
        header(header);
        if (title != null) {
            title(title);
            // After title() gives a separate title the header drawable, that title is made
            // transparent so the header's own background shows through. When the title is the
            // header, it keeps the drawable.
            if (title != header) {
                title.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        int sectionGap = dim(panel, R.dimen.ui_modal_section_gap);
        // Starts at index 1, so the first child keeps its margins. Each later LinearLayout child
        // gets sectionGap above it unless it is the header or GONE. With a gap of 12 and children
        // [header, list, hidden row, buttons], the list gets 12, the hidden row 0 and the buttons
        // 12.
        for (int i = 1; i < panel.getChildCount(); i++) {
            View child = panel.getChildAt(i);
            if (child.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                params.setMargins(0, child == header || child.getVisibility() == View.GONE ? 0 : sectionGap, 0, 0);
                child.setLayoutParams(params);
            }
        }
        if (header instanceof ViewGroup) {
            ViewGroup headerGroup = (ViewGroup) header;
            for (int i = 0; i < headerGroup.getChildCount(); i++) {
                View child = headerGroup.getChildAt(i);
                if (child instanceof Button && child != title) {
                    TextView button = (TextView) child;
                    button(button);
                    // The exit button is found by its text matching the botoneras_boton_salir
                    // string, and it loses its icon. Other header buttons keep their icons, tinted
                    // by button.
                    if (button.getText().toString().equals(button.getResources().getString(R.string.botoneras_boton_salir))) {
                        button.setCompoundDrawables(null, null, null, null);
                    }
                }
            }
        }
    }

    /**
     * Recursive styler for everything outside the header. A view can match several of the checks
     * below, except EditText, which returns at once.
     */
    private static void paintControls(View view, View header) {
        if (view == header) return;
        // EditText is a TextView, so it gets the notice look, start-aligned text and input
        // padding, and then stops because it has no children to visit.
        if (view instanceof EditText) {
            TextView input = (TextView) view;
            notice(input);
            input.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            int horizontal = dim(view, R.dimen.ui_classic_modal_input_padding_horizontal);
            int vertical = dim(view, R.dimen.ui_classic_modal_input_padding_vertical);
            view.setPadding(horizontal, vertical, horizontal, vertical);
            return;
        }
        // CompoundButton subclasses keep their platform look, and buttons with empty text are left
        // unstyled.
        if (view instanceof Button && !(view instanceof CompoundButton)) {
            TextView button = (TextView) view;
            if (button.getText().length() > 0) {
                button(button);
            }
        }
        if (view instanceof GridView) {
            GridView grid = (GridView) view;
            int gap = dim(grid, R.dimen.ui_grid_card_gap);
            grid.setHorizontalSpacing(gap);
            grid.setVerticalSpacing(gap);
            grid.setPadding(0, 0, 0, 0);
            grid.setBackgroundColor(Color.TRANSPARENT);
        }
        // After visiting the children, a clickable LinearLayout that holds text becomes a
        // header-styled action row.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                paintControls(group.getChildAt(i), header);
            }
            if (view instanceof LinearLayout && view.isClickable()) {
                TextView action = null;
                // Keeps the last non-Button TextView that has text, so with two such children the
                // later one is chosen.
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child instanceof TextView && !(child instanceof Button) && ((TextView) child).getText().length() > 0) {
                        action = (TextView) child;
                    }
                }
                if (action != null) {
                    // The row takes a header drawable and the action text goes transparent over
                    // it, using the action text colour for both text and icons.
                    group.setBackground(headerBackground(group));
                    action.setBackgroundColor(Color.TRANSPARENT);
                    action.setTextColor(action.getResources().getColor(R.color.ui_legacy_action_text));
                    for (Drawable drawable : action.getCompoundDrawables()) {
                        if (drawable != null) {
                            drawable.mutate().setColorFilter(action.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
                        }
                    }
                }
            }
        }
    }

    /**
     * Paints a throwaway View with header and returns its background, so each caller gets a new
     * drawable instance instead of one shared among rows.
     */
    private static Drawable headerBackground(View view) {
        View template = new View(view.getContext());
        header(template);
        return template.getBackground();
    }

    /**
     * Turns an activity into a centred modal: a transparent full-screen window, an outer layout
     * centred with margin-sized padding, a panel with the classic surface, and a width capped on
     * each layout change.
     */
    public static void apply(Activity activity, LinearLayout layout, LinearLayout panel) {
        int vertical = dim(layout, R.dimen.ui_modal_vertical_margin);
        int padding = dim(layout, R.dimen.ui_modal_content_padding);
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setPadding(vertical, vertical, vertical, vertical);
        layout.setGravity(Gravity.CENTER);
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        // Full height plus centre gravity keeps the panel vertically centred. Margins are cleared,
        // so only the padding spaces it from the screen edges.
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, 0, 0, 0);
        }
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER;
        }
        layout.setLayoutParams(layoutParams);
        panel.setPadding(padding, padding, padding, padding);
        panel.setBackground(panel(panel, R.color.ui_classic_modal_surface, R.dimen.ui_modal_panel_radius));
        panel.setClipToOutline(true);
        panel.setElevation(0);
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        activity.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        View content = activity.findViewById(android.R.id.content);
        // With decor fitting off, the content reaches under the system bars, so the insets
        // listener pads the content view by the bar sizes instead.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        // Caps the outer layout at the form maximum plus padding on both sides. With 1000 px
        // available, a 600 maximum and a vertical value of 24, the cap is 648, so the width is
        // 648; with 500 px available, the width is 500.
        content.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int availableWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
            int maxPanelWidth = dim(layout, R.dimen.ui_modal_form_max_width) + vertical * 2;
            int width = Math.min(availableWidth, maxPanelWidth);
            // Skips zero or negative widths before the first layout, and skips equal widths
            // because setLayoutParams requests another layout, which would run this listener
            // again.
            if (width > 0 && layout.getLayoutParams().width != width) {
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                params.width = width;
                layout.setLayoutParams(params);
            }
        });
        // Asks for an insets pass now, so the listener set above pads the content right away.
        ViewCompat.requestApplyInsets(content);
    }
}
