/*
 * Restyles already-inflated Android screens and dialogs into a touch modal look, but only while
 * TouchSaleAppearance reports the look enabled. schedule(Activity) looks up views by id name from
 * a table and hands the first complete match to activity(). activity() and dialog() both call
 * panel(), which splits a surface into a fixed-height header, a body tagged "touch-modal-body"
 * and, when it has content, a footer tagged "touch-modal-footer". panel() then restyles the
 * controls, and the caller sizes the root or window to a percentage of the available area. The
 * class holds no fields: what must survive between calls lives in view tags, so repeated calls
 * restyle views without rebuilding them or adding a second listener. button(), menuActions(),
 * numberPanel() and splitTableRow() can also be called alone for single widgets.
 */
package controles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import pos.bralato.Globals;

public final class TouchModalTheme {
    private TouchModalTheme() {}

    /**
     * Each public styling method checks this first and returns without touching any view when it
     * is false; only the two percentage getters skip the check.
     */
    public static boolean enabled(Context context) {
        return TouchSaleAppearance.enabled(context);
    }

    /**
     * Lays out a horizontal action row so that visible children share the width equally, with a
     * gap before every visible child except the first. Space children are hidden, and invisible or
     * gone children get weight 0 so they claim no width. Example: with three visible buttons the
     * weights are 1, 1, 1 and the left margins are 0, gap, gap.
     */
    public static void menuActions(LinearLayout actions) {
        if (!enabled(actions.getContext())) return;
        actions.setBackgroundColor(Color.TRANSPARENT);
        actions.setPadding(0, 0, 0, 0);
        int height = dim(actions, R.dimen.touch_selector_action_height);
        int gap = dim(actions, R.dimen.touch_selector_gap);
        int visibleCount = 0;
        for (int index = 0; index < actions.getChildCount(); index++) {
            View child = actions.getChildAt(index);
            if (child instanceof Space) {
                child.setVisibility(View.GONE);
                continue;
            }
            // Width 0 plus a weight lets LinearLayout share the row by weight; new params replace
            // any margins or gravity the child had before.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height,
                    child.getVisibility() == View.VISIBLE ? 1f : 0f);
            if (child.getVisibility() == View.VISIBLE) {
                // visibleCount only counts visible children, so the first visible child gets no
                // left margin even when hidden children come before it.
                params.leftMargin = visibleCount == 0 ? 0 : gap;
                visibleCount++;
            }
            child.setLayoutParams(params);
            if (child instanceof Button) {
                Button action = (Button) child;
                // The label is replaced before button() runs, so the exit check and the auto-size
                // settings work on the final text.
                if (name(action).equals("buttonOk")) action.setText(android.R.string.ok);
                button(action);
                // This runs after button(), so whatever TouchAdditivesAppearance.action sets on
                // this button is applied last.
                if (name(action).equals("buttonDoubleOf")) TouchAdditivesAppearance.action(action, Tpv.opt_btn_doble_de);
            } else if (child instanceof LinearLayout && name(child).equals("buttonWithWithoutLinearLayout")) {
                child.setBackground(TouchAdditivesAppearance.card(child.getContext(), false, false));
                TouchAdditivesAppearance.syncSegments((LinearLayout) child);
            }
        }
    }

    /**
     * Styles a number-entry panel: the outer surface background, a centred display at body size,
     * an inset background for the action row, and the button grid below it. actions and buttons
     * must already have LinearLayout.LayoutParams, because their params are cast to that type and
     * given a top margin of one gap.
     */
    public static void numberPanel(LinearLayout panel, TextView displayView, LinearLayout actions, LinearLayout buttons) {
        if (!enabled(panel.getContext())) return;
        int outerPadding = dim(panel, R.dimen.touch_selector_padding);
        int gap = dim(panel, R.dimen.touch_selector_gap);
        panel.setBackground(background(panel, false));
        panel.setPadding(outerPadding, outerPadding, outerPadding, outerPadding);
        displayView.setBackgroundColor(Color.TRANSPARENT);
        displayView.setTextColor(panel.getResources().getColor(R.color.ui_text));
        displayView.setPadding(0, 0, 0, 0);
        displayView.setGravity(Gravity.CENTER);
        displayView.setTextSize(TypedValue.COMPLEX_UNIT_PX, panel.getResources().getDimension(R.dimen.ui_type_body_18sp));

        actions.setBackground(background(actions, true));
        actions.setPadding(gap, gap, gap, gap);
        LinearLayout.LayoutParams actionLayout = (LinearLayout.LayoutParams) actions.getLayoutParams();
        actionLayout.topMargin = gap;
        actions.setLayoutParams(actionLayout);
        LinearLayout.LayoutParams buttonLayout = (LinearLayout.LayoutParams) buttons.getLayoutParams();
        buttonLayout.topMargin = gap;
        buttons.setLayoutParams(buttonLayout);

        // Only direct TextView children of buttons are styled; TextViews inside nested rows are
        // left as they are.
        for (int index = 0; index < buttons.getChildCount(); index++) {
            if (buttons.getChildAt(index) instanceof TextView) button((TextView) buttons.getChildAt(index));
        }
    }

    /**
     * Reads the grid-modal width percentage for the current orientation flag; bindSize and dialog
     * use it only when the panel holds a GridView.
     */
    public static int gridModalWidthPercent(Context context, boolean horizontal) {
        return context.getResources().getInteger(horizontal ? R.integer.touch_grid_modal_width_percent : R.integer.touch_grid_modal_vertical_width_percent);
    }

    public static int gridModalHeightPercent(Context context, boolean horizontal) {
        return context.getResources().getInteger(horizontal ? R.integer.touch_grid_modal_height_percent : R.integer.touch_grid_modal_vertical_height_percent);
    }

    /**
     * Depth-first search that returns true as soon as the view itself or any descendant is a
     * GridView; this picks the grid size percentages.
     */
    private static boolean containsButtonGrid(View view) {
        if (view instanceof GridView) return true;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) if (containsButtonGrid(((ViewGroup) view).getChildAt(index))) return true;
        }
        return false;
    }

    /**
     * Resource dimension converted to whole pixels; every size below goes through this.
     */
    private static int dim(View view, int id) {
        return view.getResources().getDimensionPixelSize(id);
    }

    /**
     * Resource entry name of the view's id. A view with no id, or an id that is not a resource,
     * throws, and the empty result makes every name comparison in this class fail.
     */
    private static String name(View view) {
        try { return view.getResources().getResourceEntryName(view.getId()); } catch (Exception ignored) { return ""; }
    }

    /**
     * Resolves an id by its resource name in the app package at run time. An id of 0 means no such
     * resource; a valid id can still return null when the view is not in this tree.
     */
    private static View find(View root, String name) {
        int id = root.getResources().getIdentifier(name, "id", root.getContext().getPackageName());
        return id == 0 ? null : root.findViewById(id);
    }

    /**
     * Rounded fill with a border. inset true uses the panel colour for inner areas such as the
     * body and the action row; false uses the surface colour for the outer panel.
     */
    private static GradientDrawable background(View view, boolean inset) {
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(view.getResources().getColor(inset ? R.color.ui_panel : R.color.ui_surface));
        fill.setCornerRadius(view.getResources().getDimension(R.dimen.touch_modal_panel_radius));
        fill.setStroke(dim(view, R.dimen.touch_modal_border_width), view.getResources().getColor(R.color.ui_border));
        return fill;
    }

    /**
     * A view counts as an exit action only if its trimmed, lower-cased text equals one of three
     * strings exactly. Example: " Exit " matches the exit string, but "Exit now" does not.
     */
    private static boolean exit(View view) {
        if (!(view instanceof TextView)) return false;
        // Locale.ROOT keeps the lower-casing independent of the device language, so both sides of
        // the comparison fold the same way.
        String label = ((TextView) view).getText().toString().trim().toLowerCase(Locale.ROOT);
        for (int text : new int[] {R.string.exit, R.string.textCancel, R.string.qr_reader_close}) {
            if (label.equals(view.getResources().getString(text).trim().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /**
     * Exit labels are never primary, whatever the id says. Otherwise the lower-cased id name
     * decides. Example: "buttonSaveTicket" contains "save" and is primary; "buttonSelect" ends
     * with "select" and is primary; "buttonSelectAll" matches nothing and is not.
     */
    private static boolean primary(View view) {
        if (exit(view)) return false;
        String id = name(view).toLowerCase(Locale.ROOT);
        return id.contains("positive") || id.contains("confirm") || id.contains("buttonok") || id.contains("save") || id.endsWith("submit") || id.endsWith("select") || id.endsWith("send") || id.endsWith("accept");
    }

    /**
     * Turns a text button into a card: primary buttons get the primary card and on-primary text
     * colour, all others the plain card. CompoundButtons such as checkboxes keep their own look,
     * and a view with no text and no compound drawables is left alone, so empty placeholders stay
     * invisible.
     */
    public static void button(TextView view) {
        if (!enabled(view.getContext()) || view instanceof CompoundButton) return;
        Drawable[] all = view.getCompoundDrawablesRelative();
        if (view.getText().length() == 0 && all[0] == null && all[1] == null && all[2] == null && all[3] == null) return;
        boolean main = primary(view);
        view.setBackground(TouchAdditivesAppearance.card(view.getContext(), false, main));
        view.setTextColor(view.getResources().getColor(main ? R.color.ui_on_primary : R.color.ui_text));
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getResources().getDimension(R.dimen.ui_type_action_16sp));
        // Up to two lines with no ellipsis; the auto-size set below shrinks the text instead of
        // cutting it.
        view.setSingleLine(false);
        view.setMaxLines(2);
        view.setEllipsize(null);
        String id = name(view);
        // For these three ids, a single-word label is kept to one line, so the word shrinks
        // through auto-size instead of breaking across lines.
        if ((id.equals("buttonRefresh") || id.equals("buttonRetry") || id.equals("buttonCancelAll")) && !view.getText().toString().trim().contains(" ")) {
            view.setMaxLines(1);
        }
        // Auto-size runs in 1 px steps, down to the 10sp dimension for refresh and retry or the
        // 12sp dimension otherwise, and up to the 16sp action size.
        int minText = dim(view, id.equals("buttonRefresh") || id.equals("buttonRetry") ? R.dimen.ui_type_body_10sp : R.dimen.ui_type_body_12sp);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(view, minText, dim(view, R.dimen.ui_type_action_16sp), 1, TypedValue.COMPLEX_UNIT_PX);
        if (id.equals("buttonCancelAll")) {
            // Posted because the width is only known after layout. It measures every word at the
            // maximum size and lowers the auto-size maximum until the widest word fits on one
            // line. Example: inner width 200, widest word 250 px at a maximum of 40 px, so fit is
            // 0.8 and the new maximum is floor(32) = 32.
            view.post(() -> {
                int width = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
                // Before layout the width is 0, and the adjustment is skipped; it is not retried.
                if (width <= 0) return;
                int pos = dim(view, R.dimen.ui_type_body_12sp);
                int max = dim(view, R.dimen.ui_type_action_16sp);
                Paint measurePaint = new Paint(view.getPaint());
                measurePaint.setTextSize(max);
                float word = 0f;
                for (String part : view.getText().toString().trim().split("\\s+")) word = Math.max(word, measurePaint.measureText(part));
                // Math.max(1f, word) avoids dividing by zero when the text is empty, and the cap
                // at 1 keeps the size from ever growing past max.
                float fit = Math.min(1f, width / Math.max(1f, word));
                // The result stays at least one pixel above the minimum, because uniform auto-size
                // rejects a maximum that is not larger than its minimum.
                int size = Math.max(pos + 1, Math.min(max, (int) Math.floor(max * fit)));
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(view, pos, size, 1, TypedValue.COMPLEX_UNIT_PX);
            });
        }
        if (view instanceof Button) {
            Button platformButton = (Button) view;
            // Se neutralizan los mínimos heredados del tema dentro del estilo modal.
            platformButton.setAllCaps(false);
            platformButton.setMinHeight(0);
            platformButton.setMinimumHeight(0);
            platformButton.setMinWidth(0);
            platformButton.setMinimumWidth(0);
            // Removing the state-list animator takes away the theme's press elevation changes, so
            // the card background stays flat.
            platformButton.setStateListAnimator(null);
        }
        // Only horizontal padding is kept, so the text can use the whole fixed action height.
        int padding = dim(view, R.dimen.touch_modal_button_padding);
        view.setPadding(padding, 0, padding, 0);
        // Exit buttons lose their icons. Other buttons get every compound drawable resized to the
        // modal icon size and tinted with the text colour chosen above, so primary buttons get
        // on-primary icons.
        if (exit(view)) {
            view.setCompoundDrawablesRelative(null, null, null, null);
        } else {
            int iconSize = dim(view, R.dimen.ui_modal_button_icon_size);
            for (Drawable drawable : all) {
                if (drawable != null) {
                    drawable.setBounds(0, 0, iconSize, iconSize);
                    // mutate() keeps the tint on this drawable only, not on other users of the
                    // same resource's shared state.
                    drawable.mutate().setColorFilter(view.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
                }
            }
            // The bounds were set by hand, so the plain relative setter is used; it keeps those
            // bounds instead of resetting them to the intrinsic size.
            view.setCompoundDrawablesRelative(all[0], all[1], all[2], all[3]);
        }
        // The enabled state is read only once here; a later setEnabled does not update the alpha
        // until button() runs again.
        view.setAlpha(view.isEnabled() ? 1f : 0.45f);
    }

    /**
     * Walks a subtree and restyles it by widget type. It stops at root: panel() passes the header,
     * so the header subtree is never touched, and styleFooter passes null, so nothing stops the
     * walk. AdapterViews are not descended into; their cells are handled by hideEmptyCells.
     */
    private static void controls(View view, View root) {
        if (view == root) return;
        int compact = dim(view, R.dimen.touch_selector_action_height);
        ViewGroup.LayoutParams sourceParams = view.getLayoutParams();
        // Sólo se conserva un padding horizontal cuando el botón, o su fila,
        // tiene como mucho la altura de acción táctil.
        boolean actionButton = sourceParams != null && sourceParams.height > 0 && sourceParams.height <= compact;
        // When the view's own height does not qualify, a TextView still counts as an action if its
        // parent row's fixed height is at most the action height. Example: with an action height
        // of 48, a wrap-content button in a 48-high row counts, so its vertical padding is
        // cleared.
        if (!actionButton && view instanceof TextView && view.getParent() instanceof View) {
            ViewGroup.LayoutParams parentParams = ((View) view.getParent()).getLayoutParams();
            actionButton = parentParams != null && parentParams.height > 0 && parentParams.height <= compact;
        }
        if (actionButton && (view.getPaddingTop() + view.getPaddingBottom()) > 0) {
            int padding = dim(view, R.dimen.touch_modal_button_padding);
            view.setPadding(padding, 0, padding, 0);
        }
        // Input fields become cards with themed text and hint colours; this padding (for example
        // gap 16 gives 16, 8, 16, 8) replaces the action padding that may have been set just
        // above.
        if (view instanceof EditText) {
            TextView field = (TextView) view;
            view.setBackground(TouchAdditivesAppearance.card(view.getContext(), false, false));
            field.setTextColor(view.getResources().getColor(R.color.ui_text));
            field.setHintTextColor(view.getResources().getColor(R.color.ui_text_secondary));
            int padding = dim(view, R.dimen.touch_selector_gap);
            view.setPadding(padding, padding / 2, padding, padding / 2);
        } else if (view instanceof Button && !(view instanceof CompoundButton)) {
            String id = name(view);
            // Los botones del plano de mesas conservan su superficie propia.
            if (!id.startsWith("btn_visual_mesas_")) button((TextView) view);
        } else if (view instanceof LinearLayout) {
            LinearLayout group = (LinearLayout) view;
            // Una fila horizontal con botones y altura menor que la de acción
            // táctil se amplía hasta esa altura.
            if (group.getOrientation() == LinearLayout.HORIZONTAL
                    && group.getLayoutParams() != null
                    && group.getLayoutParams().height > 0
                    && group.getLayoutParams().height < dim(group, R.dimen.touch_selector_action_height)) {
                // Only direct children are checked; a button nested one level deeper does not make
                // the row grow.
                boolean hasButton = false;
                for (int index = 0; index < group.getChildCount(); index++) {
                    if (group.getChildAt(index) instanceof Button) hasButton = true;
                }
                if (hasButton) {
                    ViewGroup.LayoutParams rowParams = group.getLayoutParams();
                    rowParams.height = dim(group, R.dimen.touch_selector_action_height);
                    group.setLayoutParams(rowParams);
                }
            }
            // Action containers are found by id. primary() reads the container's id, because
            // exit() ignores non-TextViews. Example: "buttonok" and "linearlayoutsavecontinue"
            // (which contains "save") get the primary card, while "buttoncancel",
            // "linearlayoutcontinue" and "linearlayoutcancel" get the plain one.
            String id = name(view).toLowerCase(Locale.ROOT);
            boolean action = id.equals("buttonok") || id.equals("buttoncancel") || id.equals("linearlayoutcontinue") || id.equals("linearlayoutcancel") || id.equals("linearlayoutsavecontinue");
            if (action) {
                view.setBackground(TouchAdditivesAppearance.card(view.getContext(), false, primary(view)));
                for (int index = 0; index < group.getChildCount(); index++) {
                    if (group.getChildAt(index) instanceof TextView) ((TextView) group.getChildAt(index)).setTextColor(view.getResources().getColor(primary(view) ? R.color.ui_on_primary : R.color.ui_text));
                }
            } else if (!view.isClickable()) {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        // Lists drop their padding and use a transparent divider one gap high as spacing; grids
        // get the card gap both ways.
        if (view instanceof AdapterView) {
            AdapterView<?> collection = (AdapterView<?>) view;
            if (view instanceof ListView) {
                view.setPadding(0, 0, 0, 0);
                ListView list = (ListView) view;
                list.setDivider(new ColorDrawable(Color.TRANSPARENT));
                list.setDividerHeight(dim(view, R.dimen.touch_selector_gap));
            }
            if (view instanceof GridView) {
                GridView grid = (GridView) view;
                grid.setHorizontalSpacing(dim(view, R.dimen.ui_grid_card_gap));
                grid.setVerticalSpacing(dim(view, R.dimen.ui_grid_card_gap));
            }
            view.setBackgroundColor(Color.TRANSPARENT);
            hideEmptyCells(collection);
            // The tag ensures that only one layout listener is added to a collection, even when
            // controls runs over it again. The listener re-runs hideEmptyCells after each layout
            // because the visible cells change as the grid scrolls and recycles.
            if (collection.getTag(R.id.touch_modal_adapter_listener) == null) {
                collection.setTag(R.id.touch_modal_adapter_listener, Boolean.TRUE);
                collection.addOnLayoutChangeListener((changed, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> hideEmptyCells(collection));
            }
        } else if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) controls(((ViewGroup) view).getChildAt(index), root);
        }
    }

    /**
     * Hides padding cells in a GridView whose adapter items are Maps. Visible child i maps to
     * adapter position getFirstVisiblePosition() + i. A cell stays visible if its "nombre" (or
     * else "name") value is not blank, or if any id-like field holds something other than "", "0"
     * or "-1". Example: {nombre: "", id_x: "0"} is hidden, while {nombre: "", codigo: "12"} stays
     * visible.
     */
    private static void hideEmptyCells(AdapterView<?> collection) {
        if (!(collection instanceof GridView) || collection.getAdapter() == null) return;
        for (int childIndex = 0; childIndex < collection.getChildCount(); childIndex++) {
            int position = collection.getFirstVisiblePosition() + childIndex;
            if (position >= collection.getAdapter().getCount()) continue;
            Object item = collection.getAdapter().getItem(position);
            // Items that are not Maps, or Maps with neither name key, are left as they are.
            if (!(item instanceof Map)) continue;
            @SuppressWarnings("unchecked")
            Map<Object, Object> fields = (Map<Object, Object>) item;
            Object nameValue = fields.get("nombre");
            if (nameValue == null) nameValue = fields.get("name");
            if (nameValue == null) continue;
            boolean real = !nameValue.toString().trim().isEmpty();
            for (Map.Entry<Object, Object> field : fields.entrySet()) {
                String key = String.valueOf(field.getKey()).toLowerCase(Locale.ROOT);
                // Only keys starting with "id_", containing "funcion", or equal to "codigo",
                // "icono" or "codcamarero" can mark a nameless cell as real.
                if (!key.startsWith("id_") && !key.contains("funcion") && !key.equals("codigo") && !key.equals("icono") && !key.equals("codcamarero")) continue;
                String value = field.getValue() == null ? "" : field.getValue().toString().trim();
                if (!value.isEmpty() && !value.equals("0") && !value.equals("-1")) real = true;
            }
            // INVISIBLE rather than GONE keeps the cell's slot, so the remaining cells stay in
            // their grid positions.
            collection.getChildAt(childIndex).setVisibility(real ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * A view belongs in the footer if it has the "touch-modal-actions" tag set by schedule, if its
     * lower-cased id name ends with "actions" or "footer", or if it is one of the listed rows.
     * Example: "dialogFooter" qualifies; "pendingCommandsActionsBar" qualifies only through the
     * tag.
     */
    private static boolean footer(View view) {
        String id = name(view).toLowerCase(Locale.ROOT);
        return "touch-modal-actions".equals(view.getTag()) || id.endsWith("actions") || id.endsWith("footer") || id.equals("linearlayoutadditivesbuttons") || id.equals("textinputactionrow") || id.equals("linearlayoutticketbuttons") || id.equals("linearlayoutnumberactions") || id.equals("linearlayoutmenuactions");
    }

    /**
     * Climbs from view to the ancestor whose parent is root and returns it; this is view itself
     * when it is already a direct child. Returns null when view is not below root, and also when
     * view is root, because the climb then runs past the top.
     */
    private static View directChild(ViewGroup root, View view) {
        View current = view;
        while (current != null && current.getParent() != root) {
            if (!(current.getParent() instanceof View)) return null;
            current = (View) current.getParent();
        }
        return current;
    }

    /**
     * On the first call (no body tag yet) the panel's children are redistributed into the header,
     * a new tagged body and a new tagged footer; on later calls only the styling below runs again.
     * Exit buttons found in the header are moved to the footer. Returns without changes if the
     * header is not inside the panel.
     */
    public static void panel(LinearLayout panel, View header, TextView title) {
        if (panel == null || header == null || title == null || !enabled(panel.getContext())) return;
        int gap = dim(panel, R.dimen.touch_selector_gap);
        int padding = dim(panel, R.dimen.touch_selector_padding);
        // The body tag is what stops the tree from being rebuilt twice; findViewWithTag also finds
        // it after fitDialogBody has wrapped the body in a ScrollView.
        if (panel.findViewWithTag("touch-modal-body") == null) {
            View headerChild = directChild(panel, header);
            if (headerChild == null) return;
            // The children are copied before removeAllViews, so they can be placed again one by
            // one.
            ArrayList<View> original = new ArrayList<>();
            for (int index = 0; index < panel.getChildCount(); index++) original.add(panel.getChildAt(index));
            LinearLayout body = new LinearLayout(panel.getContext());
            body.setOrientation(LinearLayout.VERTICAL);
            body.setTag("touch-modal-body");
            LinearLayout actions = new LinearLayout(panel.getContext());
            actions.setOrientation(LinearLayout.VERTICAL);
            actions.setTag("touch-modal-footer");
            ArrayList<View> footerButtons = new ArrayList<>();
            if (header instanceof ViewGroup) {
                ViewGroup dialogHeader = (ViewGroup) header;
                // Exit buttons are collected first and removed afterwards, so removing them cannot
                // shift the indices while the loop is still running.
                for (int index = 0; index < dialogHeader.getChildCount(); index++) {
                    if (dialogHeader.getChildAt(index) != title && exit(dialogHeader.getChildAt(index))) footerButtons.add(dialogHeader.getChildAt(index));
                }
                for (View button : footerButtons) dialogHeader.removeView(button);
                // With the exit buttons gone, the title is widened to fill the header.
                if (!footerButtons.isEmpty()) {
                    ViewGroup.LayoutParams titleParams = title.getLayoutParams();
                    if (titleParams instanceof LinearLayout.LayoutParams) ((LinearLayout.LayoutParams) titleParams).weight = 1f;
                    titleParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    title.setLayoutParams(titleParams);
                }
            }
            // Children must be detached before they can be added to body or actions, since a view
            // with a parent cannot be added elsewhere.
            panel.removeAllViews();
            panel.setOrientation(LinearLayout.VERTICAL);
            // El contenido se alinea arriba para que el body no quede centrado.
            panel.setGravity(Gravity.TOP);
            // The header goes first, at the fixed modal header height, replacing its old params.
            panel.addView(headerChild, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dim(panel, R.dimen.ui_modal_header_height)));
            for (View child : original) {
                if (child == headerChild) continue;
                // Footer rows and exit buttons go into the footer at full width.
                if (footer(child) || exit(child)) {
                    actions.addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    ViewGroup.LayoutParams source = child.getLayoutParams();
                    // Existing LinearLayout params are reused so weight and gravity survive;
                    // otherwise MATCH_PARENT (-1) by WRAP_CONTENT (-2) is used. Every body child
                    // is made full width.
                    LinearLayout.LayoutParams params = source instanceof LinearLayout.LayoutParams ? (LinearLayout.LayoutParams) source : new LinearLayout.LayoutParams(-1, -2);
                    params.width = -1;
                    // setMargins resets all four margins: every child except the first gets a top
                    // margin of one gap and loses its other margins.
                    params.setMargins(0, body.getChildCount() == 0 ? 0 : gap, 0, 0);
                    if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                        // Los hijos que llenaban el alto pasan a repartir el
                        // espacio del body por peso.
                        params.height = 0;
                        params.weight = 1f;
                    }
                    body.addView(child, params);
                }
            }
            // If the body holds scrolling content or a weighted child, it takes the remaining
            // height (height 0, weight 1); otherwise it wraps its content.
            boolean containsScrollable = containsScrollable(body);
            LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, containsScrollable ? 0 : -2, containsScrollable ? 1f : 0f);
            bodyParams.topMargin = gap;
            panel.addView(body, bodyParams);
            // Header exit buttons get a fixed action size. If the footer starts with a horizontal
            // row they are inserted at its start, so with several the last one ends up first;
            // otherwise each becomes its own footer row.
            for (View button : footerButtons) {
                button.setLayoutParams(new LinearLayout.LayoutParams(dim(button, R.dimen.touch_modal_action_width), dim(button, R.dimen.touch_selector_action_height)));
                if (actions.getChildCount() > 0 && actions.getChildAt(0) instanceof LinearLayout && ((LinearLayout) actions.getChildAt(0)).getOrientation() == LinearLayout.HORIZONTAL) {
                    ((LinearLayout) actions.getChildAt(0)).addView(button, 0);
                } else {
                    actions.addView(button);
                }
            }
            // The footer is only added when it has children, so a panel without actions has no
            // footer tag and styleFooter is skipped.
            if (actions.getChildCount() > 0) {
                LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
                actionParams.topMargin = gap;
                panel.addView(actions, actionParams);
            }
        }
        // From here on, the styling runs on every call.
        panel.setPadding(padding, padding, padding, padding);
        panel.setBackground(background(panel, false));
        panel.setElevation(0f);
        panel.setClipToOutline(true);
        header.setBackgroundColor(Color.TRANSPARENT);
        header.setPadding(0, 0, 0, 0);
        title.setBackgroundColor(Color.TRANSPARENT);
        title.setTextColor(panel.getResources().getColor(R.color.ui_text));
        title.setGravity(Gravity.CENTER);
        title.setIncludeFontPadding(false);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, panel.getResources().getDimension(R.dimen.ui_type_body_18sp));
        title.setPadding(0, 0, 0, 0);
        // header is passed as the stop view: when the header is itself a direct child, that child
        // is skipped, and otherwise the walk stops at the header inside its wrapper.
        for (int index = 0; index < panel.getChildCount(); index++) controls(panel.getChildAt(index), header);
        // styleFooter runs after controls, so the footer's fixed heights and margins win over what
        // controls applied to the same buttons.
        fitSplitTableHeaders(panel);
        View body = panel.findViewWithTag("touch-modal-body");
        if (body != null) {
            body.setBackground(background(body, true));
            body.setPadding(gap, gap, gap, gap);
        }
        View actions = panel.findViewWithTag("touch-modal-footer");
        if (actions != null) styleFooter((ViewGroup) actions);
        // The split-table portrait compaction runs after the general styling, so its paddings and
        // margins replace the ones set above; the functions-surface override after it is applied
        // last.
        compactSplitTablePortrait(panel);
        if (panel.getId() == R.id.functionsScreenSurface && panel.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // En vertical la pantalla de funciones usa paddings más compactos
            // para la superficie y el contenido.
            int outer = dim(panel, R.dimen.ui_function_modal_content_padding);
            int cell = dim(panel, R.dimen.ui_function_modal_cell_padding);
            panel.setPadding(outer, outer, outer, outer);
            if (body != null) body.setPadding(cell, cell, cell, cell);
        }
    }

    /**
     * Portrait compaction of the split-table surface. It expects the overview, summary, hint,
     * lists, both headers, both lists and the action row to be present under the given ids,
     * because their results are used without null checks.
     */
    private static void compactSplitTablePortrait(ViewGroup panel) {
        // La pantalla de división de mesa sólo se compacta en vertical.
        if (panel.getId() != R.id.splitTableSurface || panel.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) return;
        int gap = dim(panel, R.dimen.ui_split_table_compact_section_gap);
        int inner = dim(panel, R.dimen.ui_split_table_compact_padding);
        int edge = dim(panel, R.dimen.ui_split_table_compact_surface_padding);
        panel.setPadding(edge, edge, edge, edge);
        // The body drops the inset background and padding that panel() gave it, leaving the gap
        // only as a top margin.
        View body = panel.findViewWithTag("touch-modal-body");
        if (body != null) {
            body.setBackgroundColor(Color.TRANSPARENT);
            body.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) body.getLayoutParams();
            params.topMargin = gap;
            body.setLayoutParams(params);
        }
        View footer = panel.findViewWithTag("touch-modal-footer");
        if (footer != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) footer.getLayoutParams();
            params.topMargin = gap;
            footer.setLayoutParams(params);
        }

        // The overview wraps its content and takes no weight, leaving the free height to the
        // lists.
        LinearLayout overview = panel.findViewById(R.id.splitTableOverview);
        overview.setPadding(inner, inner, inner, inner);
        LinearLayout.LayoutParams overviewParams = (LinearLayout.LayoutParams) overview.getLayoutParams();
        overviewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        overviewParams.weight = 0f;
        overviewParams.setMargins(0, 0, 0, 0);
        overview.setLayoutParams(overviewParams);
        TextView summary = panel.findViewById(R.id.split_table_summary);
        TextView moveHint = panel.findViewById(R.id.split_table_move_hint);
        summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, panel.getResources().getDimension(R.dimen.ui_split_table_compact_text_size));
        summary.setTypeface(summary.getTypeface(), Typeface.NORMAL);
        summary.setIncludeFontPadding(true);
        // Switches to the shorter hint text, with a top margin one inner padding high below the
        // summary.
        moveHint.setText(R.string.split_table_move_hint_compact);
        moveHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, panel.getResources().getDimension(R.dimen.ui_split_table_compact_detail_text_size));
        moveHint.setIncludeFontPadding(true);
        LinearLayout.LayoutParams hintParams = (LinearLayout.LayoutParams) moveHint.getLayoutParams();
        hintParams.topMargin = inner;
        moveHint.setLayoutParams(hintParams);

        // The list container takes all remaining height, a gap below the overview.
        LinearLayout lists = panel.findViewById(R.id.splitTableLists);
        LinearLayout.LayoutParams listsParams = (LinearLayout.LayoutParams) lists.getLayoutParams();
        listsParams.height = 0;
        listsParams.weight = 1f;
        listsParams.setMargins(0, gap, 0, 0);
        lists.setLayoutParams(listsParams);
        lists.setPadding(0, 0, 0, 0);
        // In each header, the TextView at child index 0 may wrap to two lines; the other labels
        // stay on one.
        for (int id : new int[] {R.id.splitTableRemainingHeader, R.id.splitTablePartialHeader}) {
            LinearLayout header = panel.findViewById(id);
            header.setMinimumHeight(0);
            header.setPadding(inner, inner, inner, inner);
            for (int index = 0; index < header.getChildCount(); index++) {
                if (header.getChildAt(index) instanceof TextView) {
                    TextView textView = (TextView) header.getChildAt(index);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, panel.getResources().getDimension(R.dimen.ui_split_table_compact_text_size));
                    textView.setMaxLines(index == 0 ? 2 : 1);
                }
            }
        }
        // Both lists split the container height by weight, keep their scrollbar visible inside the
        // content, and restyle the rows that already exist.
        for (int id : new int[] {R.id.split_table_remaining_list, R.id.split_table_partial_list}) {
            ListView list = panel.findViewById(id);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list.getLayoutParams();
            params.height = 0;
            params.weight = 1f;
            params.setMargins(inner, inner, inner, inner);
            list.setLayoutParams(params);
            list.setVerticalScrollBarEnabled(true);
            list.setScrollbarFadingEnabled(false);
            list.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            for (int index = 0; index < list.getChildCount(); index++) splitTableRow(list.getChildAt(index));
        }

        // Action buttons get the compact row height, full height within it, and an icon stacked
        // above the text. Auto-size is turned off so the fixed compact text size holds.
        ViewGroup actions = panel.findViewById(R.id.splitTableActions);
        ViewGroup.LayoutParams actionsParams = actions.getLayoutParams();
        actionsParams.height = dim(panel, R.dimen.ui_split_table_compact_action_height);
        actions.setLayoutParams(actionsParams);
        ((TextView) actions.findViewById(R.id.split_table_ungroup)).setText(R.string.split_table_ungroup_compact);
        for (int index = 0; index < actions.getChildCount(); index++) {
            if (actions.getChildAt(index) instanceof Button) {
                Button action = (Button) actions.getChildAt(index);
                action.setTag(R.id.ui_modal_stacked_icon, Boolean.TRUE);
                TextViewCompat.setAutoSizeTextTypeWithDefaults(action, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                action.setTextSize(TypedValue.COMPLEX_UNIT_PX, panel.getResources().getDimension(R.dimen.ui_split_table_compact_action_text_size));
                action.setMaxLines(2);
                action.setIncludeFontPadding(true);
                action.setGravity(Gravity.CENTER);
                int compactPadding = dim(panel, R.dimen.ui_split_table_compact_action_padding);
                action.setPadding(compactPadding, compactPadding, compactPadding, compactPadding);
                ViewGroup.LayoutParams params = action.getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                action.setLayoutParams(params);
                // Icon by button id: the cancel icon for cancel, the divide icon for ungroup, and
                // the confirm icon for any other button.
                int icon = 0;
                if (action.getId() == R.id.split_table_cancel) icon = R.drawable.modern_fn_cancelar;
                else if (action.getId() == R.id.split_table_ungroup) icon = R.drawable.modern_fn_divide_ticket;
                else icon = R.drawable.modern_confirm_white;
                // The icon is shown only when the resource flag allows modal icons and
                // ThemeIconPolicy reports the icon available; otherwise null removes any icon. It
                // is mutated before tinting so the tint stays on this copy.
                Drawable drawable = panel.getResources().getBoolean(R.bool.ui_modal_button_icons)
                        && ThemeIconPolicy.available(panel.getContext(), icon)
                        ? panel.getResources().getDrawable(icon).mutate()
                        : null;
                if (drawable != null) {
                    int size = dim(panel, R.dimen.ui_split_table_compact_action_icon_size);
                    drawable.setBounds(0, 0, size, size);
                    drawable.setColorFilter(action.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
                }
                action.setCompoundDrawablesRelative(null, drawable, null, null);
                action.setCompoundDrawablePadding(dim(panel, R.dimen.ui_split_table_compact_section_gap));
            }
        }
    }

    /**
     * Compacts one split-table row for portrait; rows without the splitTableRow layout are
     * ignored. The row becomes vertical, with a full-width title above the detail. The title may
     * use any number of lines without ellipsis, so long names wrap instead of being cut.
     */
    public static void splitTableRow(View rowView) {
        if (!enabled(rowView.getContext()) || rowView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) return;
        LinearLayout row = rowView.findViewById(R.id.splitTableRow);
        if (row == null) return;
        int padding = dim(row, R.dimen.ui_split_table_compact_padding);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        row.setMinimumHeight(dim(row, R.dimen.ui_split_table_compact_row_min_height));
        ViewGroup.LayoutParams rowParams = row.getLayoutParams();
        rowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        row.setLayoutParams(rowParams);
        TextView title = row.findViewById(R.id.splitTableRowTitle);
        TextView detail = row.findViewById(R.id.splitTableRowDetail);
        title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        title.setMaxLines(Integer.MAX_VALUE);
        title.setEllipsize(null);
        title.setHorizontallyScrolling(false);
        title.setIncludeFontPadding(true);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, row.getResources().getDimension(R.dimen.ui_split_table_compact_text_size));
        detail.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        detail.setIncludeFontPadding(true);
        detail.setTextSize(TypedValue.COMPLEX_UNIT_PX, row.getResources().getDimension(R.dimen.ui_split_table_compact_detail_text_size));
    }

    private static void fitSplitTableHeaders(ViewGroup root) {
        // Las cabeceras de la división de mesa reciben un alto mínimo real y
        // textos con altura de contenido.
        for (int headerId : new int[] {R.id.splitTableRemainingHeader, R.id.splitTablePartialHeader}) {
            LinearLayout header = root.findViewById(headerId);
            // Headers that are not present are skipped, so the method only changes panels that
            // contain them.
            if (header == null) continue;
            int vertical = dim(header, R.dimen.ui_split_table_header_padding_vertical);
            header.setPadding(header.getPaddingLeft(), vertical, header.getPaddingRight(), vertical);
            header.setMinimumHeight(dim(header, R.dimen.ui_modal_header_height));
            // Turning off baseline alignment stops LinearLayout lining its children up by text
            // baseline, which would otherwise shift wrapped labels.
            header.setBaselineAligned(false);
            ViewGroup.LayoutParams headerParams = header.getLayoutParams();
            headerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            header.setLayoutParams(headerParams);
            for (int index = 0; index < header.getChildCount(); index++) {
                View child = header.getChildAt(index);
                if (child instanceof TextView) {
                    TextView label = (TextView) child;
                    label.setIncludeFontPadding(true);
                    ViewGroup.LayoutParams labelParams = label.getLayoutParams();
                    labelParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    label.setLayoutParams(labelParams);
                }
            }
        }
    }

    private static LinearLayout surfaceForHeading(LinearLayout root, View header) {
        // Si la cabecera pertenece a una columna vertical dentro del root, esa
        // columna es la superficie modal real.
        if (header == null || !(header.getParent() instanceof LinearLayout)) return root;
        LinearLayout parent = (LinearLayout) header.getParent();
        // Example: if root holds a vertical column that contains the header, the column is
        // returned. If the header's parent is horizontal, or the header is not under root, root is
        // returned.
        return parent.getOrientation() == LinearLayout.VERTICAL && directChild(root, header) != null ? parent : root;
    }

    /**
     * True if the view or any descendant fills leftover space (height 0 with a positive weight in
     * a LinearLayout) or can scroll. panel() calls it before the body is attached, when the body
     * has no params of its own, so only its children decide.
     */
    private static boolean containsScrollable(View view) {
        ViewGroup.LayoutParams source = view.getLayoutParams();
        if (source instanceof LinearLayout.LayoutParams && source.height == 0 && ((LinearLayout.LayoutParams) source).weight > 0f) {
            return true;
        }
        if (view instanceof AdapterView || view instanceof ScrollView || view instanceof WebView
                || view instanceof RecyclerView) return true;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                if (containsScrollable(((ViewGroup) view).getChildAt(index))) return true;
            }
        }
        return false;
    }

    /**
     * Styles footer content recursively. A container with one of the action-row ids is handed
     * whole to controls with no stop view and is not processed further. Other groups become
     * transparent with no padding, and their buttons get the fixed action height.
     */
    private static void styleFooter(ViewGroup group) {
        String id = name(group).toLowerCase(Locale.ROOT);
        boolean buttonRow = id.equals("buttonok") || id.equals("buttoncancel") || id.equals("linearlayoutcontinue") || id.equals("linearlayoutcancel") || id.equals("linearlayoutsavecontinue");
        if (buttonRow) {
            controls(group, null);
            return;
        }
        group.setBackgroundColor(Color.TRANSPARENT);
        group.setPadding(0, 0, 0, 0);
        if (group instanceof LinearLayout && ((LinearLayout) group).getOrientation() == LinearLayout.HORIZONTAL) {
            // En una fila horizontal la primera acción de salida pasa al inicio.
            for (int index = 1; index < group.getChildCount(); index++) {
                if (exit(group.getChildAt(index))) {
                    View cancel = group.getChildAt(index);
                    group.removeView(cancel);
                    group.addView(cancel, 0);
                    break;
                }
            }
        }
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (child instanceof Space) {
                child.setVisibility(View.GONE);
            } else if (child instanceof Button) {
                button((TextView) child);
                ViewGroup.LayoutParams source = child.getLayoutParams();
                // The action height is set whatever the params type; margins and weights below
                // apply only to LinearLayout params.
                source.height = dim(child, R.dimen.touch_selector_action_height);
                if (source instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) source;
                    // En columnas los botones se separan verticalmente; en filas,
                    // se reparten el ancho con separación horizontal.
                    params.topMargin = group instanceof LinearLayout && ((LinearLayout) group).getOrientation() == LinearLayout.VERTICAL && index > 0
                            ? dim(child, R.dimen.touch_selector_gap) : 0;
                    params.bottomMargin = 0;
                    if (group instanceof LinearLayout && ((LinearLayout) group).getOrientation() == LinearLayout.HORIZONTAL) {
                        // In a horizontal row, buttons share the width equally. Example: three
                        // buttons get weight 1 each and left margins 0, gap, gap.
                        params.width = 0;
                        params.weight = 1f;
                        params.leftMargin = index == 0 ? 0 : dim(child, R.dimen.touch_selector_gap);
                    }
                }
                child.setLayoutParams(source);
            } else if (child instanceof ViewGroup) {
                // Nested groups are styled by the same rules, so a row inside a vertical footer
                // gets its own weights.
                styleFooter((ViewGroup) child);
            }
        }
    }

    /**
     * Applies the modal look to an activity: a transparent window, then panel() on the real
     * surface, then sizing of root. If panel() created no body (header not under the surface),
     * nothing else changes.
     */
    public static void activity(Activity activity, LinearLayout root, LinearLayout panel, View header, TextView title) {
        if (!enabled(activity)) return;
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LinearLayout effectivePanel = surfaceForHeading(panel, header);
        panel(effectivePanel, header, title);
        if (effectivePanel.findViewWithTag("touch-modal-body") == null) return;
        if (root != effectivePanel) {
            // El root y los contenedores intermedios quedan transparentes y sin
            // padding; sólo el panel interior se pinta.
            root.setPadding(0, 0, 0, 0);
            // Only the surface is painted, so the root and every container between it and the
            // surface lose their background and padding.
            root.setBackgroundColor(Color.TRANSPARENT);
            View ancestor = effectivePanel;
            // The climb stops below root; root itself was cleared just above.
            while (ancestor.getParent() instanceof View && ancestor.getParent() != root) {
                ancestor = (View) ancestor.getParent();
                ancestor.setBackgroundColor(Color.TRANSPARENT);
                ancestor.setPadding(0, 0, 0, 0);
            }

            // El panel llena la superficie del root.
            ViewGroup.LayoutParams panelLayout = effectivePanel.getLayoutParams();
            panelLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
            panelLayout.height = ViewGroup.LayoutParams.MATCH_PARENT;
            effectivePanel.setLayoutParams(panelLayout);
        }
        // Sizing happens only after the panel has been restructured, so containsButtonGrid sees
        // the final tree.
        bindSize(activity, root, effectivePanel);
    }

    /**
     * Sizes root to a percentage of the activity content area and keeps it sized. The adjust
     * Runnable is stored in a tag on root, so a later call only posts it again instead of adding a
     * second layout listener. The stored Runnable keeps the panel from the first call.
     */
    private static void bindSize(Activity activity, LinearLayout root, LinearLayout panel) {
        View activityRoot = activity.findViewById(android.R.id.content);
        Object previous = root.getTag(R.id.touch_modal_size_listener);
        if (previous instanceof Runnable) {
            // Ya existe un ajuste registrado para este root: sólo se vuelve a lanzar.
            activityRoot.post((Runnable) previous);
            return;
        }
        Runnable adjust = () -> {
            // Skipped while the content area has no size yet; the layout listener runs it again
            // once the size changes from zero.
            if (activity.isFinishing() || activityRoot.getWidth() == 0 || activityRoot.getHeight() == 0) return;
            boolean horizontal = Globals.opt_montar_pantalla_horizontal;
            // Estas activities ajustan su alto al contenido.
            boolean fullHeight = activity.getClass().getSimpleName().equals("ScreenGetText")
                    || activity.getClass().getSimpleName().equals("ManualBarcodeCaptureActivity");
            // The grid test is repeated on each run, so the percentages follow whatever the panel
            // holds at that moment.
            boolean buttonGrid = containsButtonGrid(panel);
            // Los paneles con grid usan sus propios porcentajes de tamaño.
            int widthPercent = buttonGrid
                    ? gridModalWidthPercent(activity, horizontal)
                    : activity.getResources().getInteger(horizontal ? R.integer.touch_selector_width_percent : R.integer.touch_selector_vertical_width_percent);
            int heightPercent = buttonGrid
                    ? gridModalHeightPercent(activity, horizontal)
                    : activity.getResources().getInteger(horizontal ? R.integer.touch_modal_height_percent : R.integer.touch_selector_vertical_height_percent);
            if (!horizontal && panel.getId() == R.id.splitTableSurface) {
                // La división de mesa en vertical tiene porcentajes propios.
                widthPercent = activity.getResources().getInteger(R.integer.ui_split_table_portrait_width_percent);
                heightPercent = activity.getResources().getInteger(R.integer.ui_split_table_portrait_height_percent);
            }
            // Integer percentages of the content size. Example: 1920 x 1080 at 60% and 80% gives
            // 1152 x 864.
            int width = activityRoot.getWidth() * widthPercent / 100;
            int height = activityRoot.getHeight() * heightPercent / 100;
            ViewGroup.LayoutParams params = root.getLayoutParams();
            // Screens that fit their content get a wrap-content height instead of a fixed one.
            int targetHeight = fullHeight ? ViewGroup.LayoutParams.WRAP_CONTENT : height;
            // setLayoutParams is only called when the size changed, so an unchanged size does not
            // request another layout pass.
            boolean changed = params.width != width || params.height != targetHeight;
            params.width = width;
            params.height = targetHeight;
            if (params instanceof ViewGroup.MarginLayoutParams) ((ViewGroup.MarginLayoutParams) params).setMargins(0, 0, 0, 0);
            // Centres root when its parent is a FrameLayout, such as the content frame.
            if (params instanceof FrameLayout.LayoutParams) ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
            if (changed) root.setLayoutParams(params);
        };
        root.setTag(R.id.touch_modal_size_listener, adjust);
        // The first run is posted so it happens after the current layout; the listener reruns it
        // only when the content area's width or height changes.
        activityRoot.post(adjust);
        // Sólo se reajusta cuando cambia el tamaño de la raíz de la activity.
        activityRoot.addOnLayoutChangeListener((changed, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if ((right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop)) adjust.run();
        });
    }

    /**
     * Finds the modal parts of an activity by id name and applies the modal look to them. The main
     * screens listed are never restyled. The work is posted to the decor view, so it runs after
     * the content has been set and attached.
     */
    public static void schedule(Activity activity) {
        if (!enabled(activity)) return;
        String activityName = activity.getClass().getSimpleName();
        // Las pantallas principales no se tratan como modales.
        if (activityName.equals("MainActivity")
                || activityName.equals("MainSellScreen")
                || activityName.equals("ScreenFindItem")
                || activityName.equals("ScreenSelectSalon")
                || activityName.equals("ScreenGetNumber")) return;
        // The QR configuration buttons and counter are styled separately, since they sit outside
        // the dialog table.
        activity.getWindow().getDecorView().post(() -> {
            View root = activity.getWindow().getDecorView();
            for (String id : new String[] {"buttonPreviousVisualConfigQr", "buttonClearVisualConfigQr"}) {
                View action = find(root, id);
                if (action instanceof TextView) button((TextView) action);
            }
            View visualConfigCounter = find(root, "textVisualConfigQrCounter");
            if (visualConfigCounter instanceof TextView) {
                ((TextView) visualConfigCounter).setTextColor(activity.getResources().getColor(R.color.ui_text));
            }
            // Cada entrada: activity ("*" para cualquiera), root, superficie, cabecera y título.
            String[][] dialogs = new String[][] {
                    {"ScreenSelectRate", "rateSelectorContainer", "rateSelectorContainer", "rateSelectorTitle", "rateSelectorTitle"},
                    {"ScreenSelectCashMovementSupplier", "cashMovementSupplierContainer", "cashMovementSupplierContainer", "cashMovementSupplierTitle", "cashMovementSupplierTitle"},
                    {"ScreenGetText", "linearLayoutScreenGetNumber", "linearLayoutScreenGetNumber", "textTitle", "textTitle"},
                    {"ManualBarcodeCaptureActivity", "linearLayoutScreenGetNumber", "linearLayoutScreenGetNumber", "textTitle", "textTitle"},
                    {"screenShowTicket", "linearLayoutCompleteScreen", "linearLayoutCompleteScreen", "linearLayoutTextTitle", "textTitle"},
                    {"ScreenSelectWaiter", "linearLayoutScreenContainer", "linearLayoutBotoneraContainer", "linearLayoutBotoneraTitleButtons", "buttonStart"},
                    {"screenSelectCustomer", "ly_pantalla_seleccion_clientes", "Lly_Botonera_Clientes", "Lly_Botonera_Clientes_titulo", "buttonStart"},
                    {"ScreenImpRouterPendingCommands", "linearLayoutScreenContainer", "pendingCommandsSurface", "pendingCommandsHeader", "textScreenTitle"},
                    {"*", "networkDevicesRoot", "networkDevicesSurface", "networkDevicesHeader", "networkDevicesTitle"},
                    {"*", "linearLayoutScreenContainer", "kitchenMessagesSurface", "kitchenMessagesTitleBar", "textTitle"},
                    {"*", "rootCertificateRoot", "rootCertificateSurface", "rootCertificateHeader", "rootCertificateTitle"},
                    {"*", "setupProgressRoot", "setupProgressSurface", "setupProgressHeader", "textTitle"},
                    {"*", "availableFunctionsRoot", "availableFunctionsSurface", "availableFunctionsHeader", "txt_volver"},
                    {"*", "wizardRoot", "wizardSurface", "wizardHeader", "wizardTitle"},
                    {"*", "lly_visual_mesas_activas", "activeTablesSurface", "activeTablesHeader", "activeTablesTitle"},
                    {"*", "linearLayoutScreenContainer", "tableStatusSurface", "tableStatusHeader", "tableStatusTitle"},
                    {"*", "linearLayoutScreenContainer", "functionsScreenSurface", "functionsScreenHeader", "functionsScreenTitle"},
                    {"*", "linearLayoutPaymentError", "currentCustomerSurface", "currentCustomerHeader", "currentCustomerTitle"},
                    {"*", "linearLayoutCashlessBalance", "cashlessBalanceSurface", "cashlessBalanceHeader", "cashlessBalanceTitle"},
                    {"*", "linearLayoutPaymentError", "paymentResultSurface", "paymentResultHeader", "paymentResultTitle"},
                    {"*", "wayletPaymentRoot", "wayletPaymentSurface", "wayletPaymentHeader", "textTitle"},
                    {"*", "cashlessNfcRoot", "cashlessNfcSurface", "cashlessNfcHeader", "textTitleCashlessNfc"},
                    {"*", "splitTableContainer", "splitTableSurface", "splitTableHeader", "splitTableTitle"},
                    {"*", "linearLayoutScreenContainer", "claimMenuSurface", "claimMenuHeader", "textMenuName"},
                    {"*", "remoteCustomerContainer", "remoteCustomerSurface", "remoteCustomerHeader", "remoteCustomerTitle"}
            };
            // For these two screens the input field gets the action height and no weight, so it
            // does not stretch, and the cancel label loses its drawables.
            if (activityName.equals("ScreenGetText") || activityName.equals("ManualBarcodeCaptureActivity")) {
                View input = find(root, "textNewText");
                if (input != null) {
                    ViewGroup.LayoutParams inputParams = input.getLayoutParams();
                    inputParams.height = dim(input, R.dimen.touch_selector_action_height);
                    if (inputParams instanceof LinearLayout.LayoutParams) ((LinearLayout.LayoutParams) inputParams).weight = 0f;
                    input.setLayoutParams(inputParams);
                }
                View cancel = find(root, "textCancelLabel");
                if (cancel instanceof TextView) ((TextView) cancel).setCompoundDrawables(null, null, null, null);
            }
            // Entries are tried in order, and the first one whose root, surface and title resolve
            // to the right types is applied before returning. Several "*" entries share a root id
            // and are told apart by their surface id.
            for (String[] dialog : dialogs) {
                if (!(activityName.equals(dialog[0]) || dialog[0].equals("*"))) continue;
                View panel = find(root, dialog[1]);
                View panelWrapper = find(root, dialog[2]);
                View header = find(root, dialog[3]);
                View title = find(root, dialog[4]);
                // Si el título está en un contenedor propio dentro de una cabecera
                // vertical, ese contenedor pasa a encabezar la superficie.
                if (title != null && title.getParent() instanceof ViewGroup
                        && title.getParent() != header
                        && header instanceof LinearLayout
                        && ((LinearLayout) header).getOrientation() == LinearLayout.VERTICAL
                        && panelWrapper instanceof LinearLayout) {
                    // The title's own container is detached from the vertical header and inserted
                    // at the top of the surface at header height. The old header shrinks to its
                    // content, and the moved container is used as the header from here on.
                    View original = (View) title.getParent();
                    if (original.getParent() instanceof ViewGroup) {
                        ((ViewGroup) original.getParent()).removeView(original);
                    }
                    ((LinearLayout) panelWrapper).addView(original, 0,
                            new LinearLayout.LayoutParams(-1, dim(original, R.dimen.ui_modal_header_height)));
                    ViewGroup.LayoutParams headerParams = header.getLayoutParams();
                    headerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    header.setLayoutParams(headerParams);
                    header = original;
                }

                // Without a surface id match, the header's LinearLayout parent serves as the
                // surface.
                if (panelWrapper == null && header != null && header.getParent() instanceof LinearLayout) {
                    panelWrapper = (View) header.getParent();
                }
                // The pending-commands action bar is moved into the surface once and tagged. The
                // tag makes footer() send it to the footer in panel() and stops this block from
                // moving it a second time.
                if (activityName.equals("ScreenImpRouterPendingCommands") && panelWrapper instanceof LinearLayout) {
                    View ungroup = find(root, "pendingCommandsActionsBar");
                    if (ungroup instanceof LinearLayout && ungroup.getParent() != panelWrapper
                            && !"touch-modal-actions".equals(ungroup.getTag())) {
                        ((ViewGroup) ungroup.getParent()).removeView(ungroup);
                        ((LinearLayout) panelWrapper).addView(ungroup, new LinearLayout.LayoutParams(-1, -2));
                        ungroup.setTag("touch-modal-actions");
                        // La barra de acciones se coloca bajo el panel y su fila de
                        // botones queda horizontal con altura de contenido.
                        LinearLayout actionsBar = (LinearLayout) ungroup;
                        actionsBar.setOrientation(LinearLayout.VERTICAL);
                        View refresh = find(root, "buttonRefresh");
                        if (refresh != null && refresh.getParent() instanceof LinearLayout) {
                            // The bar itself is stacked vertically, while the row holding the
                            // refresh button, or the bar if none is found, is laid out
                            // horizontally.
                            actionsBar = (LinearLayout) refresh.getParent();
                        }
                        actionsBar.setOrientation(LinearLayout.HORIZONTAL);
                        ViewGroup.LayoutParams actionParentParams = actionsBar.getLayoutParams();
                        actionParentParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        actionsBar.setLayoutParams(actionParentParams);
                        for (int actionId : new int[] {R.id.buttonRefresh, R.id.buttonRetry, R.id.buttonCancelAll}) {
                            Button action = ungroup.findViewById(actionId);
                            if (action != null) {
                              // A top icon is moved to the left slot with the icon gap, so the
                              // three buttons fit on one line side by side.
                              if (action.getCompoundDrawables()[1] != null) {
                                 action.setCompoundDrawables(action.getCompoundDrawables()[1], null, null, null);
                                 action.setCompoundDrawablePadding(dim(action, R.dimen.ui_modal_button_icon_gap));
                              }
                                // Las tres acciones comparten fila en una sola línea.
                                action.setSingleLine(true);
                                action.setMaxLines(1);
                                // The three actions split the row equally at the action height.
                                action.setLayoutParams(new LinearLayout.LayoutParams(0, dim(action, R.dimen.touch_selector_action_height), 1f));
                            }
                        }
                    }
                }
                if (panel instanceof LinearLayout && panelWrapper instanceof LinearLayout && title instanceof TextView) {
                    LinearLayout root2 = (LinearLayout) panel;
                    LinearLayout panel2 = (LinearLayout) panelWrapper;
                    TextView title2 = (TextView) title;
                    // find() returns null for cards that a screen does not have, so the two
                    // fitPaymentSummary calls change nothing there. pendingActions must run after
                    // activity(), because it needs the footer tag that panel() creates.
                    activity(activity, root2, panel2, header, title2);
                    fitPaymentSummary(root, "paymentResultSummaryCard", "textViewTransactionResult");
                    fitPaymentSummary(root, "wayletAmountCard", "textInfo");
                    if (activityName.equals("ScreenImpRouterPendingCommands")) pendingActions(root, panel2);
                    return;
                }
            }
        });
    }


    private static void fitPaymentSummary(View root, String cardId, String summaryId) {
        // La tarjeta del importe y su texto se ajustan a la altura de su contenido.
        View card = find(root, cardId);
        View summary = find(root, summaryId);
        // Nothing happens unless both ids resolve to a LinearLayout card and a TextView summary.
        if (!(card instanceof LinearLayout) || !(summary instanceof TextView)) return;
        LinearLayout cardLayout = (LinearLayout) card; TextView summaryView = (TextView) summary;
        int gap = dim(cardLayout, R.dimen.touch_selector_gap);
        ViewGroup.LayoutParams source = cardLayout.getLayoutParams();
        source.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        cardLayout.setLayoutParams(source);
        cardLayout.setPadding(gap, gap, gap, gap);
        // Only direct LinearLayout children of the card are switched to wrap content.
        for (int index = 0; index < cardLayout.getChildCount(); index++) {
            View child = cardLayout.getChildAt(index);
            if (child instanceof LinearLayout) {
                ViewGroup.LayoutParams childSource = child.getLayoutParams();
                childSource.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                child.setLayoutParams(childSource);
            }
        }
        ViewGroup.LayoutParams params = summaryView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        summaryView.setLayoutParams(params);
        // The summary wraps over any number of lines, centred, at least one action height tall,
        // with button padding above and below.
        summaryView.setMinWidth(0);
        summaryView.setSingleLine(false);
        summaryView.setMaxLines(Integer.MAX_VALUE);
        summaryView.setIncludeFontPadding(true);
        summaryView.setGravity(Gravity.CENTER);
        summaryView.setMinimumHeight(dim(summaryView, R.dimen.touch_selector_action_height));
        int vertical = dim(summaryView, R.dimen.touch_modal_button_padding);
        summaryView.setPadding(gap, vertical, gap, vertical);
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                summaryView.getResources().getDimension(R.dimen.ui_type_body_18sp));
    }

    private static void pendingActions(View root, LinearLayout panel) {
        // Las acciones principales de la cola se mueven a una fila al inicio
        // del footer del modal.
        View source = find(root, "pendingCommandsActionsBar");
        View footer = panel.findViewWithTag("touch-modal-footer");
        // Requires the footer that panel() created; without one, nothing is moved.
        if (!(source instanceof LinearLayout) || !(footer instanceof LinearLayout)) return;
        LinearLayout footerLayout = (LinearLayout) footer;

        View backButton = find(root, "btn_volver");
        ArrayList<View> mainButtons = new ArrayList<>();
        if (backButton != null) mainButtons.add(backButton);
        for (String id : new String[] {"buttonRefresh", "buttonRetry", "buttonCancelAll"}) {
            View button = find(root, id);
            if (button != null) mainButtons.add(button);
        }
        // Collecting the buttons has no side effects, so returning here when the row already
        // exists leaves every view in place.
        if (footerLayout.findViewWithTag("touch-pending-main-actions") != null) return;

        LinearLayout pendingActions = new LinearLayout(panel.getContext());
        pendingActions.setOrientation(LinearLayout.HORIZONTAL);
        pendingActions.setTag("touch-pending-main-actions");
        for (View button : mainButtons) {
            ((ViewGroup) button.getParent()).removeView(button);
            pendingActions.addView(button, new LinearLayout.LayoutParams(0, dim(button, R.dimen.touch_selector_action_height), 1f));
        }

        // Se eliminan los contenedores que quedan vacíos en la barra original.
        LinearLayout originalBar = (LinearLayout) source;
        // The loop runs backwards, so removing a child does not shift the children still to be
        // checked.
        for (int index = originalBar.getChildCount() - 1; index >= 0; index--) {
            if (originalBar.getChildAt(index) instanceof LinearLayout && ((LinearLayout) originalBar.getChildAt(index)).getChildCount() == 0) {
                originalBar.removeViewAt(index);
            }
        }

        // The new row is placed first in the footer, above the existing actions.
        footerLayout.addView(pendingActions, 0, new LinearLayout.LayoutParams(-1, -2));
        View printerActions = find(root, "layoutPrinterActions");
        // The original bar is hidden only when the printer actions container exists and is empty.
        if (printerActions instanceof ViewGroup && ((ViewGroup) printerActions).getChildCount() == 0) source.setVisibility(View.GONE);
        // The footer is styled again, so the moved buttons get footer heights and margins.
        styleFooter(footerLayout);
    }

    /**
     * Applies the modal look to an AlertDialog: it restructures the surface, makes the body wrap
     * its content, and sets the window width to a percentage of the visible display frame.
     * List-selection dialogs also get their list height measured, and a body that is too tall for
     * the height budget is made scrollable.
     */
    public static void dialog(AlertDialog dialog, LinearLayout root, View header, TextView title) {
        if (!enabled(root.getContext())) return;
        // En vertical las acciones de devolución se apilan en columna.
        if (root.getId() == R.id.annulationDialogRoot && !Globals.opt_montar_pantalla_horizontal) {
            for (int id : new int[] {R.id.layoutCashlessRefundAction, R.id.layoutCardRefundAction}) {
                // The two refund action ids are expected to be LinearLayouts; a missing one is
                // skipped.
                LinearLayout action = (LinearLayout) root.findViewById(id);
                if (action == null) continue;
                action.setOrientation(LinearLayout.VERTICAL);
                for (int index = 0; index < action.getChildCount(); index++) {
                    View child = action.getChildAt(index);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            child instanceof Button ? dim(child, R.dimen.touch_selector_action_height)
                                    : ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Each child's params are replaced: buttons get the action height, other views
                    // wrap, and every child after the first gets a one-gap top margin.
                    params.topMargin = index == 0 ? 0 : dim(action, R.dimen.touch_selector_gap);
                    child.setLayoutParams(params);
                }
            }
        }
        LinearLayout effectivePanel = surfaceForHeading(root, header);
        panel(effectivePanel, header, title);
        // Unlike activity(), the dialog body wraps its content, because the window height is
        // WRAP_CONTENT.
        View body = effectivePanel.findViewWithTag("touch-modal-body");
        if (body != null) {
            ViewGroup.LayoutParams params = body.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (params instanceof LinearLayout.LayoutParams) ((LinearLayout.LayoutParams) params).weight = 0f;
            body.setLayoutParams(params);
        }

        Window window = dialog.getWindow();
        if (window != null) {
            Rect visible = new Rect();
            window.getDecorView().getWindowVisibleDisplayFrame(visible);
            boolean horizontal = Globals.opt_montar_pantalla_horizontal;
            boolean buttonGrid = containsButtonGrid(effectivePanel);
            int widthPercent = buttonGrid
                    ? gridModalWidthPercent(effectivePanel.getContext(), horizontal)
                    : effectivePanel.getResources().getInteger(horizontal ? R.integer.touch_selector_width_percent : R.integer.touch_selector_vertical_width_percent);
            // Example: a visible width of 1280 at 50% gives 640; Math.max(1, ...) keeps the width
            // positive when the frame is still empty.
            int modalWidth = Math.max(1, visible.width() * widthPercent / 100);
            // Las listas de selección se dimensionan midiendo sus primeras filas
            // con el ancho final del modal.
            if (effectivePanel.getId() == R.id.dialogListSelectionRoot
                    || effectivePanel.getId() == R.id.paymentSelectionRoot) {
                ListView list = effectivePanel.findViewById(effectivePanel.getId() == R.id.dialogListSelectionRoot
                        ? R.id.dialogListSelectionList : R.id.list_payment_options);
                if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) {
                    // The row width is the modal width minus the panel padding and the body
                    // padding (one gap) on both sides. Example: 640 - 2*24 - 2*16 = 560.
                    int rowWidth = Math.max(1, modalWidth
                            - (dim(effectivePanel, R.dimen.touch_selector_padding) * 2)
                            - (dim(effectivePanel, R.dimen.touch_selector_gap) * 2));
                    // At most 30 rows are inflated and measured; longer lists are sized as if they
                    // had exactly 30.
                    int rows = Math.min(30, list.getAdapter().getCount());
                    int rowsHeight = 0;
                    for (int row = 0; row < rows; row++) {
                        // Each row is inflated fresh with no view to reuse. Rows with a fixed
                        // height are measured exactly at that height, all others unconstrained.
                        View item = list.getAdapter().getView(row, null, list);
                        int itemHeight = item.getLayoutParams() == null ? 0 : item.getLayoutParams().height;
                        item.measure(
                                View.MeasureSpec.makeMeasureSpec(rowWidth, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(
                                        Math.max(0, itemHeight),
                                        itemHeight > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED));
                        rowsHeight += item.getMeasuredHeight();
                    }
                    // Dividers only sit between rows, so there are rows - 1 of them.
                    rowsHeight += list.getDividerHeight() * Math.max(0, rows - 1);
                    // La lista usa como mucho tres cuartos de la ventana, menos el
                    // encabezado, la acción y los márgenes.
                    int maxListHeight = Math.max(
                            dim(effectivePanel, R.dimen.touch_selector_action_height),
                            (visible.height() * 3 / 4)
                                    - (dim(effectivePanel, R.dimen.touch_selector_padding) * 2)
                                    - dim(effectivePanel, R.dimen.ui_modal_header_height)
                                    - dim(effectivePanel, R.dimen.touch_selector_action_height)
                                    - (dim(effectivePanel, R.dimen.touch_selector_gap) * 4));
                    // Example: a visible height of 800 gives 600 - 2*24 - 56 - 48 - 4*16 = 384,
                    // never less than one action height; the list gets the smaller of that and the
                    // rows' total height.
                    ViewGroup.LayoutParams listParams = list.getLayoutParams();
                    listParams.height = Math.min(rowsHeight, maxListHeight);
                    list.setLayoutParams(listParams);
                }
            }
            int heightPercent = buttonGrid
                    ? gridModalHeightPercent(effectivePanel.getContext(), horizontal)
                    : effectivePanel.getResources().getInteger(R.integer.touch_modal_height_percent);
            // Without a grid, the height percentage does not depend on the orientation flag,
            // unlike in bindSize.
            int modalHeight = visible.height() * heightPercent / 100;
            // modalHeight only limits the body; the window itself then wraps the panel height.
            fitDialogBody(effectivePanel, modalWidth, modalHeight);
            window.setLayout(modalWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Returns the first ScrollView in depth-first order, counting the view itself.
     */
    private static ScrollView scrollWithin(View view) {
        if (view instanceof ScrollView) return (ScrollView) view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                ScrollView scroll = scrollWithin(((ViewGroup) view).getChildAt(index));
                if (scroll != null) return scroll;
            }
        }
        return null;
    }

    /**
     * Depth-first test for any AdapterView, counting the view itself.
     */
    private static boolean adapterWithin(View view) {
        if (view instanceof AdapterView) return true;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                if (adapterWithin(((ViewGroup) view).getChildAt(index))) return true;
            }
        }
        return false;
    }

    /**
     * Caps the body at the height left over from modalHeight. Every panel child except the body is
     * measured at the inner width, and their heights, all children's margins and the panel's
     * vertical padding are added up. If the measured body fits, nothing changes.
     */
    private static void fitDialogBody(LinearLayout panel, int modalWidth, int modalHeight) {
        View body = panel.findViewWithTag("touch-modal-body");
        if (body == null) return;
        int childWidth = modalWidth - panel.getPaddingLeft() - panel.getPaddingRight();
        int usedHeight = panel.getPaddingTop() + panel.getPaddingBottom();
        for (int index = 0; index < panel.getChildCount(); index++) {
            View child = panel.getChildAt(index);
            ViewGroup.LayoutParams childParams = child.getLayoutParams();
            // Margins are counted before the body is skipped, so the body's own top margin is part
            // of the used height.
            if (childParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) childParams;
                usedHeight += margins.topMargin + margins.bottomMargin;
            }
            if (child == body) continue;
            child.measure(
                    View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, childParams.height),
                            childParams.height > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED));
            usedHeight += child.getMeasuredHeight();
        }
        body.measure(
                View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Example: modalHeight 700 with 350 used leaves 350, never less than one action height.
        int maxBodyHeight = Math.max(dim(panel, R.dimen.touch_selector_action_height), modalHeight - usedHeight);
        if (body.getMeasuredHeight() <= maxBodyHeight) return;

        // An inner ScrollView absorbs the excess. Example: a budget of 400 with a 700 body holding
        // a 500 scroll leaves 200 for the rest, so the scroll is set to 200.
        ScrollView scroll = scrollWithin(body);
        if (scroll != null) {
            ViewGroup.LayoutParams params = scroll.getLayoutParams();
            params.height = Math.max(1, maxBodyHeight - (body.getMeasuredHeight() - scroll.getMeasuredHeight()));
            if (params instanceof LinearLayout.LayoutParams) ((LinearLayout.LayoutParams) params).weight = 0f;
            scroll.setLayoutParams(params);
            return;
        }
        // Bodies holding adapter views, or not directly under the panel, are left unwrapped.
        if (body.getParent() != panel || adapterWithin(body)) return;
        int index = panel.indexOfChild(body);
        ViewGroup.LayoutParams originalParams = body.getLayoutParams();
        // The body keeps its tag inside the new ScrollView, so later findViewWithTag calls still
        // find it.
        panel.removeView(body);
        ScrollView scroll2 = new ScrollView(panel.getContext());
        // With fillViewport false, the body keeps its content height inside the scroll.
        scroll2.setFillViewport(false);
        scroll2.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, maxBodyHeight);
        if (originalParams instanceof ViewGroup.MarginLayoutParams) {
            bodyParams.topMargin = ((ViewGroup.MarginLayoutParams) originalParams).topMargin;
        }
        // The ScrollView takes the body's old position with the capped height and the body's
        // original top margin.
        panel.addView(scroll2, index, bodyParams);
    }
}
