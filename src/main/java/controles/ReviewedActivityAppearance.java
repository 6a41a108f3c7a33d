/*
 * Restyles an already inflated activity layout as a centered modal panel, but only when the modern
 * button style or the classic modal theme is on. apply finds the first known screen whose surface
 * view exists and uses that screen's root, surface, header and title views. It then resets
 * spacing, backgrounds, header and footer buttons, and a few per-screen details. Next it makes the
 * window transparent and full screen, turns system bar insets into content padding, and caps the
 * root width on every layout pass. action styles a single button and normalize recursively evens
 * out spacing; apply needs the content view already set, because every lookup goes through
 * findViewById.
 */
package controles;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.app.R;

import pos.bralato.Globals;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
public final class ReviewedActivityAppearance {
    private ReviewedActivityAppearance() { }

    /**
     * Converts a dimension resource to whole pixels through the view's resources, so the value
     * follows the current density and configuration.
     */
    private static int dim(View view, int resourceId) {
        return view.getResources().getDimensionPixelSize(resourceId);
    }

    public static void apply(Activity activity) {
        if (!Globals.useModernButtonStyle(activity) && !ClassicModalTheme.enabled(activity)) return;
        // Each row lists the root, surface, header and title ids of one screen. Only the surface
        // id is probed, so rows may share a root or title id such as linearLayoutScreenContainer
        // or textTitle. The scan stops at the first row whose surface exists, so row order decides
        // which row wins.
        int[][] ids = {
            {R.id.networkDevicesRoot, R.id.networkDevicesSurface, R.id.networkDevicesHeader, R.id.networkDevicesTitle},
            {R.id.linearLayoutScreenContainer, R.id.kitchenMessagesSurface, R.id.kitchenMessagesTitleBar, R.id.textTitle},
            {R.id.rootCertificateRoot, R.id.rootCertificateSurface, R.id.rootCertificateHeader, R.id.rootCertificateTitle},
            {R.id.setupProgressRoot, R.id.setupProgressSurface, R.id.setupProgressHeader, R.id.textTitle},
            {R.id.availableFunctionsRoot, R.id.availableFunctionsSurface, R.id.availableFunctionsHeader, R.id.txt_volver},
            {R.id.wizardRoot, R.id.wizardSurface, R.id.wizardHeader, R.id.wizardTitle},
            {R.id.lly_visual_mesas_activas, R.id.activeTablesSurface, R.id.activeTablesHeader, R.id.activeTablesTitle},
            {R.id.linearLayoutScreenContainer, R.id.tableStatusSurface, R.id.tableStatusHeader, R.id.tableStatusTitle},
            {R.id.linearLayoutScreenContainer, R.id.functionsScreenSurface, R.id.functionsScreenHeader, R.id.functionsScreenTitle},
            {R.id.linearLayoutPaymentError, R.id.currentCustomerSurface, R.id.currentCustomerHeader, R.id.currentCustomerTitle},
            {R.id.linearLayoutCashlessBalance, R.id.cashlessBalanceSurface, R.id.cashlessBalanceHeader, R.id.cashlessBalanceTitle},
            {R.id.linearLayoutPaymentError, R.id.paymentResultSurface, R.id.paymentResultHeader, R.id.paymentResultTitle},
            {R.id.wayletPaymentRoot, R.id.wayletPaymentSurface, R.id.wayletPaymentHeader, R.id.textTitle},
            {R.id.cashlessNfcRoot, R.id.cashlessNfcSurface, R.id.cashlessNfcHeader, R.id.textTitleCashlessNfc},
            {R.id.splitTableContainer, R.id.splitTableSurface, R.id.splitTableHeader, R.id.splitTableTitle},
            {R.id.linearLayoutScreenContainer, R.id.claimMenuSurface, R.id.claimMenuHeader, R.id.textMenuName},
            {R.id.remoteCustomerContainer, R.id.remoteCustomerSurface, R.id.remoteCustomerHeader, R.id.remoteCustomerTitle}
        };
        LinearLayout root = null, panel = null, header = null;
        TextView title = null;
        for (int[] ref : ids) {
            if (activity.findViewById(ref[1]) != null) {
                // The other three lookups are neither null-checked nor type-checked, so the
                // matched row's root and header must be LinearLayouts and its title a TextView in
                // that layout.
                root = (LinearLayout) activity.findViewById(ref[0]);
                panel = (LinearLayout) activity.findViewById(ref[1]);
                header = (LinearLayout) activity.findViewById(ref[2]);
                title = (TextView) activity.findViewById(ref[3]);
                break;
            }
        }
        // A null root means no listed surface was found, so this activity is not one of these
        // screens and is left untouched.
        if (root == null) return;

        // normalize runs first over the whole surface subtree, so the explicit paddings and
        // margins set below on the panel, header, title and sections replace what it chose.
        normalize(panel);
        int contentPadding = dim(root, R.dimen.ui_modal_content_padding);
        int rootInset = dim(root, R.dimen.ui_modal_vertical_margin);
        int sectionGap = dim(root, R.dimen.ui_modal_section_gap);
        // rootInset pads all four sides of the root; the width cap further down adds it twice so
        // the configured maximum applies to the panel inside that padding.
        root.setBackgroundColor(Color.TRANSPARENT); root.setPadding(rootInset, rootInset, rootInset, rootInset);
        ViewGroup.LayoutParams rootLp = root.getLayoutParams();
        if (rootLp instanceof ViewGroup.MarginLayoutParams) ((ViewGroup.MarginLayoutParams) rootLp).setMargins(0, 0, 0, 0);
        // Gravity is only set when the root's parent is a FrameLayout; under any other parent the
        // root keeps that parent's placement.
        if (rootLp instanceof FrameLayout.LayoutParams) ((FrameLayout.LayoutParams) rootLp).gravity = Gravity.CENTER;
        rootLp.height = ViewGroup.LayoutParams.MATCH_PARENT; root.setLayoutParams(rootLp);
        panel.setPadding(contentPadding, contentPadding, contentPadding, contentPadding); panel.setBackgroundResource(R.drawable.modern_kitchen_modal_bg); panel.setElevation(0);
        // Clipping to the outline keeps children drawn inside the outline that the panel
        // background provides.
        panel.setClipToOutline(true);
        header.setPadding(0, 0, 0, 0); header.setBackgroundResource(R.drawable.modern_kitchen_header_bg);
        ViewGroup.LayoutParams hlp = header.getLayoutParams(); hlp.height = dim(root, R.dimen.ui_modal_header_height); header.setLayoutParams(hlp);
        title.setBackgroundColor(Color.TRANSPARENT); title.setTextColor(root.getResources().getColor(R.color.ui_header_text));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, root.getResources().getDimension(R.dimen.ui_type_body_18sp));
        title.setIncludeFontPadding(false); title.setGravity(Gravity.CENTER); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setPadding(dim(root, R.dimen.ui_modal_title_padding_horizontal), 0, dim(root, R.dimen.ui_modal_title_padding_horizontal), 0);
        // Every Button that is a direct child of the header is styled as a header end button,
        // whatever its id.
        for (int i = 0; i < header.getChildCount(); i++) {
            if (header.getChildAt(i) instanceof Button) {
                Button exit = (Button) header.getChildAt(i);
                // Icon choice: 0 for functionsScreenExit, networkDevicesExit and btn_volver, and
                // for buttonExit but only on the active tables surface. The cancel icon goes to
                // split_table_cancel and buttonCancelCashlessNfc. Every other header button,
                // including buttonExit on other screens, gets the generic exit icon.
                int exitIcon = exit.getId() == R.id.functionsScreenExit || exit.getId() == R.id.networkDevicesExit || exit.getId() == R.id.btn_volver || (panel.getId() == R.id.activeTablesSurface && exit.getId() == R.id.buttonExit) ? 0 : (exit.getId() == R.id.split_table_cancel || exit.getId() == R.id.buttonCancelCashlessNfc ? R.drawable.modern_fn_cancelar : R.drawable.ui_icon_exit);
                // The header background is set after action, so it replaces the rounded background
                // that action applied.
                action(exit, exitIcon); exit.setBackgroundResource(R.drawable.modern_header_end_button_bg);
                ViewGroup.LayoutParams lp = exit.getLayoutParams(); lp.width = dim(root, R.dimen.ui_modal_header_exit_width); lp.height = ViewGroup.LayoutParams.MATCH_PARENT; exit.setLayoutParams(lp);
            }
        }
        // Starting at index 1 leaves the first child without a top gap; every later direct child
        // with LinearLayout params gets sectionGap above it and zero on its other sides.
        for (int i = 1; i < panel.getChildCount(); i++) {
            View child = panel.getChildAt(i);
            if (child.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                lp.setMargins(0, sectionGap, 0, 0); child.setLayoutParams(lp);
            }
        }
        // Pairs of view id and icon resource; ids missing from the current layout are simply not
        // found.
        int[][] buttons = {
            {R.id.buttonStart, R.drawable.modern_fn_cancelar}, {R.id.linearLayoutPrintCashlessBalance, R.drawable.modern_document_action_print},
            {R.id.buttonConnectivity, R.drawable.modern_fn_actualizar}, {R.id.btn_waylet_cancel, R.drawable.modern_fn_cancelar},
            {R.id.buttonDb, R.drawable.modern_confirm_white}, {R.id.split_table_ungroup, R.drawable.modern_fn_borrador},
            {R.id.split_table_confirm, R.drawable.modern_confirm_white}, {R.id.remoteCustomerAnotherSearchButton, R.drawable.modern_fn_buscar}
        };
        for (int[] b : buttons) {
            // buttonStart is restyled only on the current customer surface and skipped on all
            // other screens.
            if (b[0] == R.id.buttonStart && panel.getId() != R.id.currentCustomerSurface) continue;
            // Views that are absent or are not Buttons are skipped, so this table can list ids
            // from several screens at once.
            View v = panel.findViewById(b[0]); if (v instanceof Button) action((Button) v, b[1]);
        }
        int orientation = root.getResources().getConfiguration().orientation;
        // In portrait, the split-table header rows are stacked vertically, and each child fills
        // the width with centered 16sp text. The minimum height keeps a wrapped row at least as
        // tall as the modal header.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            int[] headers = {R.id.splitTableRemainingHeader, R.id.splitTablePartialHeader};
            for (int hid : headers) {
                LinearLayout wrapped = (LinearLayout) panel.findViewById(hid);
                if (wrapped == null) continue;
                wrapped.setOrientation(LinearLayout.VERTICAL);
                wrapped.setGravity(Gravity.CENTER);
                ViewGroup.LayoutParams wlp = wrapped.getLayoutParams(); wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT; wrapped.setLayoutParams(wlp);
                wrapped.setMinimumHeight(dim(root, R.dimen.ui_modal_header_height));
                for (int i = 0; i < wrapped.getChildCount(); i++) {
                    View child = wrapped.getChildAt(i);
                    child.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    if (child instanceof TextView) { TextView t = (TextView) child; t.setGravity(Gravity.CENTER); t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getResources().getDimension(R.dimen.ui_type_body_16sp)); }
                }
            }
        }
        // Footer ids from several screens; absent ids and non-LinearLayout views are skipped.
        int[] footers = {R.id.currentCustomerFooter, R.id.cashlessBalanceFooter, R.id.wayletPaymentActions, R.id.splitTableActions, R.id.remoteCustomerFooter};
        for (int fid : footers) {
            View footer = panel.findViewById(fid); if (!(footer instanceof LinearLayout)) continue;
            LinearLayout bottom = (LinearLayout) footer; bottom.setPadding(0, 0, 0, 0); bottom.setBackgroundColor(Color.TRANSPARENT);
            // Space children are hidden, so the weights below share the width only among buttons.
            for (int i = 0; i < bottom.getChildCount(); i++) if (bottom.getChildAt(i) instanceof Space) bottom.getChildAt(i).setVisibility(View.GONE);
            ViewGroup.LayoutParams lp = bottom.getLayoutParams(); lp.height = dim(root, R.dimen.ui_modal_action_height); bottom.setLayoutParams(lp);
            for (int i = 0; i < bottom.getChildCount(); i++) bottom.getChildAt(i).getVisibility();
            // actionIndex counts only visible buttons, so only the first gets no left margin. For
            // example, three visible buttons get left margins 0, 8dp and 8dp, and each takes a
            // third of the width that remains. Hidden children and non-button children keep their
            // own params.
            int actionIndex = 0;
            for (int i = 0; i < bottom.getChildCount(); i++) {
                View child = bottom.getChildAt(i);
                if (child.getVisibility() == View.GONE || !(child instanceof Button)) continue;
                LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                alp.setMargins(actionIndex++ == 0 ? 0 : dim(root, R.dimen.ui_space_shared_8dp), 0, 0, 0);
                child.setLayoutParams(alp);
            }
        }
        // These lookups are not null-checked, so the active tables layout must contain the refresh
        // button, subtitle, list and list area.
        if (panel.getId() == R.id.activeTablesSurface) {
            for (int i = 0; i < header.getChildCount(); i++) {
                View v = header.getChildAt(i); ViewGroup.LayoutParams lp = v.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) ((ViewGroup.MarginLayoutParams) lp).setMargins(0, 0, 0, 0); v.setLayoutParams(lp);
            }
            Button refresh = (Button) panel.findViewById(R.id.btn_visual_mesas_refrescar);
            refresh.setBackgroundResource(R.drawable.modern_nav_button_bg);
            refresh.setTextColor(root.getResources().getColorStateList(R.color.ui_modal_action_text));
            ViewGroup.LayoutParams lp = refresh.getLayoutParams();
            boolean iconsPreferred = root.getResources().getBoolean(R.bool.ui_modal_button_icons);
            // When the resources prefer icons, the refresh button is as wide as the header is
            // tall; otherwise it uses the same width as the header exit button.
            lp.width = dim(root, iconsPreferred ? R.dimen.ui_modal_header_height : R.dimen.ui_modal_header_exit_width);
            refresh.setLayoutParams(lp);
            ModalButtonAppearance.applyIconOnly(refresh, R.drawable.modern_fn_actualizar, root.getResources().getString(R.string.active_tables_refresh));
            TextView subtitle = (TextView) panel.findViewById(R.id.activeTablesSubtitle);
            subtitle.setGravity(Gravity.CENTER); subtitle.setTextColor(root.getResources().getColor(R.color.ui_secondary_text)); subtitle.setBackgroundColor(Color.TRANSPARENT); subtitle.setPadding(contentPadding, contentPadding, contentPadding, contentPadding);
            ViewGroup.LayoutParams slp = subtitle.getLayoutParams(); slp.height = dim(root, R.dimen.ui_modal_form_field_height); subtitle.setLayoutParams(slp);
            ListView list = (ListView) panel.findViewById(R.id.listViewTablePanel);
            // The divider height acts as the gap between list rows, and the transparent background
            // lets the panel background show through.
            list.setPadding(0, 0, 0, 0); list.setDividerHeight(dim(root, R.dimen.ui_grid_card_gap)); list.setBackgroundColor(Color.TRANSPARENT);
            View listArea = panel.findViewById(R.id.activeTablesListArea);
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) listArea.getLayoutParams(); llp.setMargins(0, sectionGap, 0, 0); listArea.setLayoutParams(llp);
        }
        TextView customerValid = (TextView) panel.findViewById(R.id.textViewCustomerValid);
        if (customerValid != null) {
            customerValid.setMinWidth(0);
            // A zero width with weight 2 makes this view take two shares of its parent's free
            // width. This only works because the parent is a LinearLayout; clearing the minimum
            // width lets the share shrink below the text's former minimum.
            customerValid.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
            customerValid.setGravity(Gravity.CENTER);
        }
        // The card is moved into a new ScrollView so that it can scroll when it is taller than the
        // panel. It must be removed first because a view can have only one parent. addView without
        // an index appends the scroll view as the parent's last child.
        View cashlessCard = panel.findViewById(R.id.cashlessNfcCard);
        if (cashlessCard != null) {
            ViewGroup cardParent = (ViewGroup) cashlessCard.getParent();
            cardParent.removeView(cashlessCard);
            ScrollView cardScroll = new ScrollView(activity);
            cardScroll.setFillViewport(true);
            ViewGroup.LayoutParams cardParams = cashlessCard.getLayoutParams();
            // Wrap content lets the scroll view measure the card's full height, and fillViewport
            // stretches the card when it is shorter than the viewport.
            cardParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            cashlessCard.setLayoutParams(cardParams);
            cardScroll.addView(cashlessCard);
            cardParent.addView(cardScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        Window window = activity.getWindow();
        // Ventana transparente a pantalla completa con el panel centrado.
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // With the decor no longer fitting system windows, content can extend under the system
        // bars; the listener below restores the space as padding.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // Las barras del sistema se aplican como padding del contenedor de contenido.
        View content = activity.findViewById(android.R.id.content);
        // Each time insets are dispatched, the content padding is replaced with the current system
        // bar insets. Returning the insets unchanged still passes them on to the children.
        ViewCompat.setOnApplyWindowInsetsListener(content, (target, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            target.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        // Requests a dispatch now, so the padding is applied without waiting for the next inset
        // change.
        ViewCompat.requestApplyInsets(content);

        // The wide cap applies to the split table screen, and to active tables only in landscape;
        // every other screen uses the form cap.
        boolean wideSurface = root.getId() == R.id.splitTableContainer
            || (panel.getId() == R.id.activeTablesSurface
                && root.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        LinearLayout surfaceRoot = root;
        // El ancho del panel se limita al máximo configurado y al espacio disponible.
        content.addOnLayoutChangeListener((target, left, top, right, bottom,
                                           oldLeft, oldTop, oldRight, oldBottom) -> {
            // Worked example: with content 1080 wide, no padding, a form max of 600 and rootInset
            // 24, the cap is 648 and the width is 648. On content 500 wide the width is 500.
            int available = target.getWidth() - target.getPaddingLeft() - target.getPaddingRight();
            int cap = dim(surfaceRoot, wideSurface
                ? R.dimen.ui_modal_wide_max_width : R.dimen.ui_modal_form_max_width) + rootInset * 2;
            int width = Math.min(available, cap);
            // A width of zero occurs before content is measured and is skipped. The equality check
            // matters because setLayoutParams requests a new layout that fires this listener
            // again, and without the check that could repeat.
            if (width > 0 && surfaceRoot.getLayoutParams().width != width) {
                ViewGroup.LayoutParams lp = surfaceRoot.getLayoutParams();
                lp.width = width;
                surfaceRoot.setLayoutParams(lp);
            }
        });
        // Forces a layout pass so the listener runs at least once with the final content size.
        content.requestLayout();
        // The classic theme paints the panel last, so its colors override everything set above.
        if (ClassicModalTheme.enabled(activity)) ClassicModalTheme.paintPanel(panel, header, title);
    }

    /**
     * Shared button styling for header and panel actions; callers may change the size afterwards,
     * as the header exit buttons do with their width and height.
     */
    public static void action(Button button, int iconRes) {
        button.setBackgroundResource(R.drawable.modern_rounded_nav_button_bg);
        button.setTextColor(button.getResources().getColorStateList(R.color.ui_modal_action_text));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getResources().getDimension(R.dimen.ui_type_action_17sp));
        button.setAllCaps(false);
        button.setIncludeFontPadding(false);
        // All minimums are cleared so that theme defaults cannot raise the button above the action
        // height set below or widen it past weighted widths.
        button.setMinHeight(0); button.setMinimumHeight(0); button.setMinWidth(0); button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        // Removing the state list animator drops the press-driven elevation animation that default
        // button styles attach.
        button.setStateListAnimator(null);
        ViewGroup.LayoutParams lp = button.getLayoutParams(); lp.height = dim(button, R.dimen.ui_modal_action_height); button.setLayoutParams(lp);
        // iconRes may be 0, as passed for some header buttons; handling of that value is left to
        // ModalButtonAppearance.apply.
        ModalButtonAppearance.apply(button, iconRes);
        // El tema clásico se aplica en último lugar.
        if (ClassicModalTheme.enabled(button.getContext())) ClassicModalTheme.button(button);
    }

    public static void normalize(View view) {
        int p = dim(view, R.dimen.ui_modal_content_padding);
        int small = dim(view, R.dimen.ui_space_shared_8dp);
        // Padding is all or nothing: any nonzero side, for example 0,0,0,4, makes all four sides
        // the content padding, while all-zero padding stays zero.
        if (view.getPaddingLeft() + view.getPaddingTop() + view.getPaddingRight() + view.getPaddingBottom() > 0) view.setPadding(p, p, p, p);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) lp;
            // Each positive margin becomes half the small space horizontally or the full small
            // space vertically, and zero or negative margins become zero. For example, with small
            // at 16, margins 20,10,0,5 become 8,16,0,16.
            mp.setMargins(mp.leftMargin > 0 ? small / 2 : 0, mp.topMargin > 0 ? small : 0, mp.rightMargin > 0 ? small / 2 : 0, mp.bottomMargin > 0 ? small : 0);
            view.setLayoutParams(lp);
        }
        // Recurses depth first through every descendant, so the whole subtree is normalized before
        // apply sets its own values.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) normalize(((ViewGroup) view).getChildAt(i));
    }
}
