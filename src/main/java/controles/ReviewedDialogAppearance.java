/*
 * Restyles an already built AlertDialog into a uniform modal look. apply finds the first known
 * root panel that is a LinearLayout, together with its header, then resets padding, backgrounds,
 * header size and title text, and runs branches that reshape particular panels, often by moving a
 * body into a new ScrollView. Values worked out early (outer padding, section gap, header layout
 * params, title view) are reused by later branches and by the final step, which sizes the window
 * from the visible display frame. Buttons go through the private button helper, and recursive
 * walkers then restyle leftover buttons and edit fields. A posted runnable caps the scrollable
 * child once layout has run.
 */
package controles;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.R;

import java.util.ArrayList;

import pos.bralato.Globals;

/**
 * Holds only static helpers; the private constructor stops any instance from being made.
 */
public final class ReviewedDialogAppearance {
    private ReviewedDialogAppearance() {
    }

    /**
     * Reads a dimension resource through the view's own resources as whole pixels, so every size
     * below follows the device density.
     */
    private static int dim(View v, int id) {
        return v.getResources().getDimensionPixelSize(id);
    }

    /**
     * Returns true once the dialog has been restyled. It returns false before changing anything
     * when there is no window, neither style flag is on, or no known root panel and header are
     * found. Views are looked up in the decor view, so the dialog's content must already be
     * installed when this is called.
     */
    public static boolean apply(AlertDialog dialog) {
        Window w = dialog.getWindow();
        if (w == null) return false;
        View decor = w.getDecorView();
        // Either flag is enough to go on; the classic theme is also checked again at the end to
        // paint over the modern look.
        if (!Globals.useModernButtonStyle(decor.getContext()) && !ClassicModalTheme.enabled(decor.getContext())) return false;

        LinearLayout panel = null;
        View h = null;
        // Each pair is {root id, header id}. Order matters, because the loop stops at the first
        // root that exists and is a LinearLayout. The header is looked up in the whole decor view,
        // not only inside that root.
        int[][] candidates = {
            {R.id.dialogListSelectionRoot, R.id.dialogListSelectionHeader},
            {R.id.mainConfigPanel, R.id.mainConfigHeader},
            {R.id.annulationDialogRoot, R.id.annulationDialogHeader},
            {R.id.documentMailRoot, R.id.documentMailHeader},
            {R.id.paymentSelectionRoot, R.id.paymentSelectionHeader},
            {R.id.reviewedDocumentSelectionRoot, R.id.verifactuDocumentTitle},
            {R.id.itemTextDialogRoot, R.id.itemTextDialogHeader},
            {R.id.cloudBudgetSearchRoot, R.id.cloudBudgetSearchHeader},
            {R.id.cloudBudgetCustomerSearchRoot, R.id.cloudBudgetCustomerSearchHeader},
            {R.id.cloudDocumentListRoot, R.id.cloudDocumentListHeader},
            {R.id.dialogTableSyncLockRoot, R.id.dialogTableSyncLockHeader},
            {R.id.dialogSalonVisualInfoRoot, R.id.dialogSalonVisualInfoTitle},
            {R.id.cgpDialogRoot, R.id.cgpDialogHeader},
            {R.id.passwordDialogRoot, R.id.passwordDialogHeader},
            {R.id.verifactuStatusPanel, R.id.textVeriFactuDialogTitle},
            {R.id.verifactuErrorPanel, R.id.verifactuErrorTitle}};
        for (int[] c : candidates) {
            View view = decor.findViewById(c[0]);
            if (view instanceof LinearLayout) {
                panel = (LinearLayout) view;
                h = decor.findViewById(c[1]);
                break;
            }
        }
        // A root without its header is treated like no match, and nothing has been changed at this
        // point.
        if (panel == null || h == null) return false;

        // outer and sectionGap are reused by most branches below and by the final height sums, so
        // they must keep matching the padding and margins really applied.
        int outer = dim(panel, R.dimen.ui_modal_content_padding);
        int sectionGap = dim(panel, R.dimen.ui_modal_section_gap);
        panel.setPadding(outer, outer, outer, outer);
        panel.setGravity(Gravity.TOP);
        panel.setBackgroundResource(R.drawable.modern_kitchen_modal_bg);
        // Clips the children to the outline given by the panel background, so square children
        // can't paint past its edges.
        panel.setClipToOutline(true);
        panel.setElevation(0f);
        // When the panel sits in a ScrollView, that scroll view loses its padding and background
        // so that only the panel background shows. With fillViewport off, the panel is not
        // stretched to the scroll view's height.
        if (panel.getParent() instanceof ScrollView) {
            ScrollView scroll = (ScrollView) panel.getParent();
            scroll.setPadding(0, 0, 0, 0);
            scroll.setBackgroundColor(Color.TRANSPARENT);
            scroll.setFillViewport(false);
        }

        h.setBackgroundResource(R.drawable.modern_kitchen_header_bg);
        int hp = dim(panel, R.dimen.ui_modal_title_padding_horizontal);
        int vp = dim(panel, R.dimen.ui_modal_title_padding_vertical);
        h.setPadding(hp, vp, hp, vp);
        // Clears any minimum height so the fixed header height set next applies. It is raised
        // again only if the title wraps.
        h.setMinimumHeight(0);
        // hlp is the same params object that is changed again when the title wraps and in the
        // mainConfig sizing further down.
        ViewGroup.LayoutParams hlp = h.getLayoutParams();
        hlp.height = dim(panel, R.dimen.ui_modal_header_height);
        h.setLayoutParams(hlp);
        // The header is either the title TextView itself or a group whose first child is taken to
        // be the title.
        TextView htv = h instanceof TextView ? (TextView) h : (TextView) ((ViewGroup) h).getChildAt(0);
        htv.setGravity(Gravity.CENTER);
        htv.setIncludeFontPadding(false);
        htv.setSingleLine(true);
        htv.setEllipsize(TextUtils.TruncateAt.END);
        htv.setTextColor(panel.getResources().getColor(R.color.ui_header_text));
        htv.setTextSize(TypedValue.COMPLEX_UNIT_PX, panel.getResources().getDimension(R.dimen.ui_type_body_18sp));
        // When the header is a container, its padding already frames the title, so the title's own
        // padding is cleared to avoid doubling it.
        if (htv != h) htv.setPadding(0, 0, 0, 0);

        // The payment cancel button takes the full header height at the fixed exit width. List
        // rows are spaced by the card gap used as the divider height.
        if (panel.getId() == R.id.paymentSelectionRoot) {
            Button close = panel.findViewById(R.id.paymentSelectionCancel);
            button(close, R.drawable.modern_fn_cancelar);
            ViewGroup.LayoutParams lpc = close.getLayoutParams();
            lpc.width = dim(panel, R.dimen.ui_modal_header_exit_width);
            lpc.height = ViewGroup.LayoutParams.MATCH_PARENT;
            close.setLayoutParams(lpc);
            ListView options = panel.findViewById(R.id.list_payment_options);
            options.setPadding(0, 0, 0, 0);
            options.setDividerHeight(dim(panel, R.dimen.ui_grid_card_gap));
        }

        // The mail body is moved into a new ScrollView at the same child index, so the posted cap
        // at the end can limit its height. It has to be removed first, since a view can have only
        // one parent.
        if (panel.getId() == R.id.documentMailRoot) {
            View body = panel.findViewById(R.id.documentMailBody);
            ReviewedActivityAppearance.normalize(body);
            TextView message = panel.findViewById(R.id.documentMailMessage);
            message.setTextColor(panel.getResources().getColor(R.color.ui_body_text));
            int bodyIndex = panel.indexOfChild(body);
            panel.removeView(body);
            ScrollView bodyScroll = new ScrollView(panel.getContext());
            bodyScroll.setFillViewport(false);
            bodyScroll.addView(body);
            panel.addView(bodyScroll, bodyIndex, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // A ScrollView parent is widened to match its own parent so the annulation panel gets the
        // full dialog width.
        if (panel.getId() == R.id.annulationDialogRoot) {
            if (panel.getParent() instanceof ScrollView) {
                ScrollView outerScroll = (ScrollView) panel.getParent();
                ViewGroup.LayoutParams lpo = outerScroll.getLayoutParams();
                lpo.width = ViewGroup.LayoutParams.MATCH_PARENT;
                outerScroll.setLayoutParams(lpo);
            }
            LinearLayout body = panel.findViewById(R.id.annulationDialogBody);
            ReviewedActivityAppearance.normalize(body);
            // The four amount labels get the form field height, the outer padding and body text
            // color.
            for (int amountId : new int[]{R.id.textViewDocument, R.id.textViewDocumentTotal,
                    R.id.textViewDocumentIso, R.id.textViewRefundPayment}) {
                TextView amount = panel.findViewById(amountId);
                ViewGroup.LayoutParams lpa = amount.getLayoutParams();
                lpa.height = dim(panel, R.dimen.ui_modal_form_field_height);
                amount.setLayoutParams(lpa);
                amount.setPadding(outer, outer, outer, outer);
                amount.setTextColor(panel.getResources().getColor(R.color.ui_body_text));
            }
            // In landscape the stat children are regrouped into columns of two. With five stats
            // the columns hold [0,1], [2,3] and [4]. Each column has width 0 and weight 1, so all
            // columns share the row equally. The children are copied to a list first because
            // removeAllViews detaches them.
            if (panel.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                LinearLayout stats = panel.findViewById(R.id.annulationDocumentPanel);
                ArrayList<View> statViews = new ArrayList<View>();
                for (int i = 0; i < stats.getChildCount(); i++) {
                    statViews.add(stats.getChildAt(i));
                }
                stats.removeAllViews();
                stats.setOrientation(LinearLayout.HORIZONTAL);
                for (int start = 0; start < statViews.size(); start += 2) {
                    LinearLayout column = new LinearLayout(panel.getContext());
                    column.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams columnLp = new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    // Only columns after the first get a left gap, so the row starts flush with
                    // the panel padding.
                    columnLp.setMargins(start == 0 ? 0 : dim(panel, R.dimen.ui_space_shared_8dp), 0, 0, 0);
                    stats.addView(column, columnLp);
                    for (int i = start; i < Math.min(start + 2, statViews.size()); i++) {
                        View stat = statViews.get(i);
                        // The cast holds because these children came from a LinearLayout. The
                        // second stat in a column gets the section gap as its top margin.
                        LinearLayout.LayoutParams sp = (LinearLayout.LayoutParams) stat.getLayoutParams();
                        sp.setMargins(0, i == start ? 0 : sectionGap, 0, 0);
                        column.addView(stat, sp);
                    }
                }
            }
            // The two refund actions get a fixed width.
            for (int actionId : new int[]{R.id.buttonRefundCashless, R.id.buttonRefundCard}) {
                View action = panel.findViewById(actionId);
                ViewGroup.LayoutParams lpv = action.getLayoutParams();
                lpv.width = dim(panel, R.dimen.ui_modal_refund_action_width);
                action.setLayoutParams(lpv);
            }
            // The body is wrapped in a ScrollView only after its contents are styled, and it is
            // put back at its old index.
            int bodyIndex = panel.indexOfChild(body);
            panel.removeView(body);
            ScrollView bodyScroll = new ScrollView(panel.getContext());
            bodyScroll.setFillViewport(false);
            bodyScroll.addView(body);
            panel.addView(bodyScroll, bodyIndex, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // The list height is set to fit every row: count × row height + (count − 1) × gap + 2 ×
        // outer. With 4 rows of 60 px, an 8 px gap and 16 px outer this gives 240 + 24 + 32 = 296.
        // An empty list gets only 2 × outer, because max keeps the gap term at 0. The height is
        // capped later against the screen.
        if (panel.getId() == R.id.dialogListSelectionRoot) {
            TextView message = panel.findViewById(R.id.dialogListSelectionMessage);
            message.setPadding(outer, outer, outer, outer);
            message.setTextColor(panel.getResources().getColor(R.color.ui_body_text));
            message.setGravity(Gravity.CENTER);
            ListView list = panel.findViewById(R.id.dialogListSelectionList);
            list.setPadding(0, 0, 0, 0);
            list.setDividerHeight(dim(panel, R.dimen.ui_grid_card_gap));
            int itemHeight = dim(panel, R.dimen.ui_modal_action_height);
            ViewGroup.LayoutParams lpList = list.getLayoutParams();
            lpList.height = list.getAdapter().getCount() * itemHeight
                    + Math.max(0, list.getAdapter().getCount() - 1)
                    * dim(panel, R.dimen.ui_grid_card_gap) + outer * 2;
            list.setLayoutParams(lpList);
            button(panel.findViewById(R.id.dialogListSelectionCancel), R.drawable.modern_fn_cancelar);
        }

        // The panel's parent is treated as a plain View whatever its type, and loses its padding
        // and background. The header padding is zeroed here, overriding the title padding set
        // above.
        if (panel.getId() == R.id.mainConfigPanel) {
            View scrollParent = (View) panel.getParent();
            scrollParent.setPadding(0, 0, 0, 0);
            scrollParent.setBackgroundColor(Color.TRANSPARENT);
            h.setPadding(0, 0, 0, 0);
            Button close = panel.findViewById(R.id.mainConfigExit);
            // The exit button is styled with no icon, and then its background is replaced. This
            // must follow button(), which sets its own background first.
            button(close, 0);
            close.setBackgroundResource(R.drawable.modern_header_end_button_bg);
            ViewGroup.LayoutParams lpc = close.getLayoutParams();
            lpc.width = dim(panel, R.dimen.ui_modal_header_exit_width);
            lpc.height = ViewGroup.LayoutParams.MATCH_PARENT;
            close.setLayoutParams(lpc);
            // Each pair is {button id, icon drawable} for the config entries.
            for (int[] item : new int[][]{
                {R.id.buttonConfigTpv, R.drawable.modern_fn_monitor},
                {R.id.buttonConfigScreen, R.drawable.modern_fn_monitor},
                {R.id.buttonConfigWorking, R.drawable.modern_fn_gear_256},
                {R.id.buttonConfigSecurity, R.drawable.modern_fn_gear_256},
                {R.id.buttonConfigSync, R.drawable.modern_fn_actualizar},
                {R.id.buttonConfigPrinting, R.drawable.modern_document_action_print},
                {R.id.buttonConfigFunctionAvailable, R.drawable.modern_fn_gear_256},
                {R.id.buttonProgramFunction, R.drawable.modern_fn_gear_256},
                {R.id.buttonExportVisualConfig, R.drawable.modern_fn_download},
                {R.id.buttonImportVisualConfig, R.drawable.modern_fn_download},
                {R.id.buttonExportDiagnostics, R.drawable.modern_fn_download}}) {
                button(panel.findViewById(item[0]), item[1]);
            }
            // The config scroll gets weight 0 and a provisional fixed height. The real height is
            // computed from the visible height near the end.
            View scroll = panel.findViewById(R.id.mainConfigScroll);
            ReviewedActivityAppearance.normalize(scroll);
            LinearLayout.LayoutParams lpScroll = (LinearLayout.LayoutParams) scroll.getLayoutParams();
            lpScroll.weight = 0;
            lpScroll.height = dim(panel, R.dimen.ui_modal_form_max_width);
            scroll.setLayoutParams(lpScroll);
        }

        // Both status panels are rebuilt into header, scrollable body and action row before the
        // shared margin pass below.
        if (panel.getId() == R.id.verifactuStatusPanel ||
                panel.getId() == R.id.verifactuErrorPanel) {
            restructureVerifactu(panel, h);
        }

        // The cgp body is wrapped in a ScrollView at its old index, like the other bodies, so the
        // posted cap can limit it.
        if (panel.getId() == R.id.cgpDialogRoot) {
            View body = panel.findViewById(R.id.cgpDialogBody);
            int bodyIndex = panel.indexOfChild(body);
            panel.removeView(body);
            ScrollView bodyScroll = new ScrollView(panel.getContext());
            bodyScroll.addView(body);
            panel.addView(bodyScroll, bodyIndex, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // Every direct child except the header gets the section gap as its only margin.
        // Non-scrolling groups get the outer padding, while inserted ScrollViews keep none. This
        // runs after the restructuring branches so it also covers the views they added.
        for (int i = 0; i < panel.getChildCount(); i++) {
            View child = panel.getChildAt(i);
            if (child == h) continue;
            if (child.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lpGap = (LinearLayout.LayoutParams) child.getLayoutParams();
                lpGap.setMargins(0, sectionGap, 0, 0);
                child.setLayoutParams(lpGap);
            }
            if (child instanceof ViewGroup && !(child instanceof ScrollView)) {
                child.setPadding(outer, outer, outer, outer);
            }
        }

        // This branch runs after the shared pass so its own padding wins. The action row loses the
        // outer padding that pass just gave it, and the content keeps the outer padding.
        if (panel.getId() == R.id.reviewedDocumentSelectionRoot) {
            View content = panel.findViewById(R.id.verifactuDocumentPanel);
            content.setPadding(outer, outer, outer, outer);
            LinearLayout actions = panel.findViewById(R.id.verifactuDocumentActions);
            actions.setPadding(0, 0, 0, 0);
            ViewGroup.LayoutParams lpr = actions.getLayoutParams();
            lpr.height = dim(panel, R.dimen.ui_modal_action_height);
            actions.setLayoutParams(lpr);
            normalizeActionRow(actions);
            // Each action fills the fixed row height.
            for (int i = 0; i < actions.getChildCount(); i++) {
                View primary = actions.getChildAt(i);
                ViewGroup.LayoutParams lpv = primary.getLayoutParams();
                lpv.height = ViewGroup.LayoutParams.MATCH_PARENT;
                primary.setLayoutParams(lpv);
            }
            // Each nav button is made square at the field height. Minus buttons get a minus sign
            // and the others "+", passed as text to the icon-only styling.
            for (int[] nav : new int[][]{
                {R.id.buttonNumberPrevious, R.drawable.modern_fn_restar},
                {R.id.buttonNumberNext, R.drawable.modern_fn_anadir},
                {R.id.buttonTpvPrevious, R.drawable.modern_fn_restar},
                {R.id.buttonTpvNext, R.drawable.modern_fn_anadir},
                {R.id.buttonYearPrevious, R.drawable.modern_fn_restar},
                {R.id.buttonYearNext, R.drawable.modern_fn_anadir},
                {R.id.buttonSerialPrevious, R.drawable.modern_fn_restar},
                {R.id.buttonSerialNext, R.drawable.modern_fn_anadir}}) {
                Button smallButton = panel.findViewById(nav[0]);
                button(smallButton, nav[1]);
                ViewGroup.LayoutParams lpb = smallButton.getLayoutParams();
                lpb.width = lpb.height = dim(smallButton,
                        R.dimen.ui_modal_form_field_height);
                smallButton.setLayoutParams(lpb);
                ModalButtonAppearance.applyIconOnly(smallButton, nav[1],
                        nav[1] == R.drawable.modern_fn_restar ? "\u2212" : "+");
            }
        }

        // Each pair is {button id, icon}. Only views found in this panel and of Button type are
        // styled, so ids from other dialogs are simply skipped.
        for (int[] button : new int[][]{
            {R.id.ButtonCancel, R.drawable.modern_fn_cancelar},
            {R.id.buttonConfirm, R.drawable.modern_confirm_white},
            {R.id.buttonRefundCashless, R.drawable.modern_cashless_refund_white},
            {R.id.buttonRefundCard, R.drawable.modern_fn_creditcard},
            {R.id.documentMailCancel, R.drawable.modern_fn_cancelar},
            {R.id.documentMailOk, R.drawable.modern_confirm_white},
            {R.id.btn_edit_item_cancel, R.drawable.modern_fn_cancelar},
            {R.id.btn_edit_item_ok, R.drawable.modern_confirm_white},
            {R.id.cloudBudgetSearchCancel, R.drawable.modern_fn_cancelar},
            {R.id.cloudBudgetSearchSubmit, R.drawable.modern_fn_buscar},
            {R.id.cloudBudgetSearchCustomerButton, R.drawable.modern_fn_cliente},
            {R.id.cloudBudgetCustomerSearchCancel, R.drawable.modern_fn_cancelar},
            {R.id.cloudBudgetCustomerSearchSubmit, R.drawable.modern_fn_buscar},
            {R.id.cloudBudgetCustomerSearchClear, R.drawable.modern_fn_borrador},
            {R.id.cloudDocumentListCancel, R.drawable.modern_fn_cancelar},
            {R.id.cloudDocumentListSelect, R.drawable.modern_confirm_white},
            {R.id.dialogTableSyncLockEnter, R.drawable.modern_confirm_white},
            {R.id.dialogTableSyncLockCloseRemote, R.drawable.ui_icon_exit},
            {R.id.dialogTableSyncLockCancel, R.drawable.modern_fn_cancelar},
            {R.id.dialogSalonVisualInfoOk, R.drawable.modern_confirm_white},
            {R.id.buttonInstall, R.drawable.modern_fn_download},
            {R.id.btn_cgp_cancel, R.drawable.modern_fn_cancelar},
            {R.id.btn_register, R.drawable.modern_confirm_white},
            {R.id.btn_cancel, R.drawable.modern_fn_cancelar},
            {R.id.btn_confirm, R.drawable.modern_confirm_white}}) {
            View view = panel.findViewById(button[0]);
            if (view instanceof Button) button((Button) view, button[1]);
        }
        // Rows that exist as LinearLayouts get uniform gaps between buttons. Other ids are
        // ignored.
        for (int rowId : new int[]{R.id.annulationDialogActions, R.id.documentMailActions,
                R.id.cloudBudgetSearchActions,
                R.id.cloudBudgetCustomerSearchActions, R.id.cloudDocumentListActions,
                R.id.dialogTableSyncLockActions, R.id.cgpDialogActions, R.id.passwordDialogActions,
                R.id.itemTextDialogActions}) {
            View row = panel.findViewById(rowId);
            if (row instanceof LinearLayout) {
                normalizeActionRow((LinearLayout) row);
            }
        }
        // Buttons not styled above are handled here, and then edit fields across the tree except
        // the header.
        normalizeButtons(panel);
        normalizeFields(panel, h);

        Rect visible = new Rect();
        decor.getWindowVisibleDisplayFrame(visible);
        int dialogMargin = dim(panel, R.dimen.ui_modal_vertical_margin);
        // Both limits stay at least 1 px. With a 1280×800 visible frame, a 24 px margin and a 720
        // px form maximum, maxHeight is 752 and maxWidth is min(720, 1232) = 720.
        int maxHeight = Math.max(1, visible.height() - dialogMargin * 2);
        int maxWidth = Math.min(dim(panel, R.dimen.ui_modal_form_max_width),
                Math.max(1, visible.width() - dialogMargin * 2));
        ViewGroup.LayoutParams lpPanel = panel.getLayoutParams();
        lpPanel.width = ViewGroup.LayoutParams.MATCH_PARENT;
        panel.setLayoutParams(lpPanel);
        // Continuing the example with outer 16 and hp 20, contentWidth is 688 and the title gets
        // 648. Panels with a header exit button also lose that button's width.
        int contentWidth = maxWidth - outer * 2;
        int availableTitleWidth = contentWidth - hp * 2;
        if (panel.getId() == R.id.paymentSelectionRoot || panel.getId() == R.id.mainConfigPanel) {
            availableTitleWidth -= dim(panel, R.dimen.ui_modal_header_exit_width);
        }
        // If the title's measured width does not fit, it may take two lines. The header then wraps
        // its content but keeps the usual height as its minimum.
        if (htv.getPaint().measureText(htv.getText().toString()) > availableTitleWidth) {
            htv.setSingleLine(false);
            htv.setMaxLines(2);
            if (panel.getId() == R.id.paymentSelectionRoot) {
                ViewGroup.LayoutParams lpTitle = htv.getLayoutParams();
                lpTitle.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                htv.setLayoutParams(lpTitle);
            }
            h.setMinimumHeight(dim(panel, R.dimen.ui_modal_header_height));
            hlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            h.setLayoutParams(hlp);
        }
        // The config header goes back to its fixed height, and the cards scroll gets what is left.
        // With maxHeight 752, header 56, outer 16 and gap 12: chrome is 56 + 32 + 12 = 100, so the
        // scroll is 652.
        if (panel.getId() == R.id.mainConfigPanel) {
            hlp.height = dim(panel, R.dimen.ui_modal_header_height);
            h.setLayoutParams(hlp);
            ViewGroup.LayoutParams lpCards = panel.findViewById(R.id.mainConfigScroll).getLayoutParams();
            int chrome = hlp.height + outer * 2 + sectionGap;
            lpCards.height = Math.max(1, maxHeight - chrome);
            panel.findViewById(R.id.mainConfigScroll).setLayoutParams(lpCards);
            lpPanel.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            panel.setLayoutParams(lpPanel);
        }
        if (panel.getId() == R.id.dialogListSelectionRoot) {
            ListView list = panel.findViewById(R.id.dialogListSelectionList);
            // The fixed part is header, padding, three gaps and the action button row, plus the
            // message when it is visible.
            int sectionChrome = hlp.height + outer * 2 + sectionGap * 3
                    + dim(panel, R.dimen.ui_modal_action_height);
            TextView message = panel.findViewById(R.id.dialogListSelectionMessage);
            if (message.getVisibility() == View.VISIBLE) {
                // The message is measured at the exact content width with unbounded height to
                // learn its wrapped height before layout has run.
                message.measure(View.MeasureSpec.makeMeasureSpec(
                        contentWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                sectionChrome += message.getMeasuredHeight();
            }
            ViewGroup.LayoutParams lpList = list.getLayoutParams();
            // The list keeps its full height when that fits. Otherwise it gets the remaining
            // height, but never less than one row.
            lpList.height = Math.min(lpList.height, Math.max(dim(panel, R.dimen.ui_modal_action_height),
                    maxHeight - sectionChrome));
            list.setLayoutParams(lpList);
        }
        // The window is centered at the computed width, and its height follows the content.
        w.setGravity(Gravity.CENTER);
        w.setLayout(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout postedPanel = panel;
        // After layout, cap the scrollable section so the whole panel fits the visible height.
        postedPanel.post(() -> {
            // Measured heights exist only after layout, which is why this runs posted. Non-scroll
            // children count with their heights and margins. A ScrollView counts only its margins,
            // and if there are several, the last one is the one capped.
            int fixed = postedPanel.getPaddingTop() + postedPanel.getPaddingBottom();
            ScrollView flexible = null;
            for (int i = 0; i < postedPanel.getChildCount(); i++) {
                View child = postedPanel.getChildAt(i);
                ViewGroup.LayoutParams lpChild = child.getLayoutParams();
                int margins = lpChild instanceof ViewGroup.MarginLayoutParams
                        ? ((ViewGroup.MarginLayoutParams) lpChild).topMargin
                        + ((ViewGroup.MarginLayoutParams) lpChild).bottomMargin
                        : 0;
                if (child instanceof ScrollView) {
                    flexible = (ScrollView) child;
                    fixed += margins;
                } else {
                    fixed += child.getMeasuredHeight() + margins;
                }
            }
            if (flexible != null) {
                // The scroll view is never grown past its measured content. With maxHeight 752 and
                // fixed 300, a 600 px scroll is capped at 452, while a 200 px one stays 200.
                int scrollHeight = Math.max(1, maxHeight - fixed);
                ViewGroup.LayoutParams lpParent = flexible.getLayoutParams();
                lpParent.height = Math.min(Math.max(1, flexible.getMeasuredHeight()), scrollHeight);
                flexible.setLayoutParams(lpParent);
            }
        });
        // The classic theme paints last, so its colors override those set above.
        if (ClassicModalTheme.enabled(decor.getContext())) {
            ClassicModalTheme.paintPanel(panel, h, htv);
        }
        return true;
    }

    /**
     * Clears the row padding and puts an 8dp-dimension gap before every button except the first.
     * The gap goes on the left in a horizontal row and on top in a vertical one. The cast holds
     * because the children belong to a LinearLayout.
     */
    private static void normalizeActionRow(LinearLayout row) {
        row.setPadding(0, 0, 0, 0);
        int gap = dim(row, R.dimen.ui_space_shared_8dp);
        boolean vertical = row.getOrientation() == LinearLayout.VERTICAL;
        for (int i = 0; i < row.getChildCount(); i++) {
            View button = row.getChildAt(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) button.getLayoutParams();
            lp.setMargins(vertical || i == 0 ? 0 : gap, vertical && i > 0 ? gap : 0, 0, 0);
            button.setLayoutParams(lp);
        }
    }

    /**
     * Gives a button the shared background, text color and size, and no minimums or padding, then
     * passes the icon to the modal button styling. An icon of 0 is passed for the config exit
     * button. The customer search button gets the field height and all others the action height.
     */
    private static void button(Button b, int icon) {
        b.setBackgroundResource(R.drawable.modern_rounded_nav_button_bg);
        b.setTextColor(b.getResources().getColorStateList(R.color.ui_modal_action_text));
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, b.getResources().getDimension(R.dimen.ui_type_action_17sp));
        b.setAllCaps(false);
        b.setIncludeFontPadding(false);
        // TextView and View keep separate minimum widths and heights, so both pairs are zeroed for
        // the set height to hold.
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(0, 0, 0, 0);
        // Removing the state list animator drops the default press elevation animation of the
        // theme's buttons.
        b.setStateListAnimator(null);
        ViewGroup.LayoutParams lp = b.getLayoutParams();
        lp.height = dim(b, b.getId() == R.id.cloudBudgetSearchCustomerButton
            ? R.dimen.ui_modal_form_field_height : R.dimen.ui_modal_action_height);
        b.setLayoutParams(lp);
        ModalButtonAppearance.apply(b, icon);
    }

    /**
     * Walks the whole tree and skips the header subtree. Every EditText except input_id gets the
     * field height and content padding, and its minimum height is cleared so the TextView minimum
     * can't raise it.
     */
    private static void normalizeFields(View view, View header) {
        if (view == header) return;
        if (view instanceof EditText && view.getId() != R.id.input_id) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = dim(view, R.dimen.ui_modal_form_field_height);
            view.setLayoutParams(lp);
            view.setPadding(dim(view, R.dimen.ui_modal_content_padding),
                dim(view, R.dimen.ui_modal_content_padding),
                dim(view, R.dimen.ui_modal_content_padding),
                dim(view, R.dimen.ui_modal_content_padding));
            EditText e = (EditText) view;
            e.setMinHeight(0);
            e.setIncludeFontPadding(false);
        }
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            normalizeFields(group.getChildAt(i), header);
        }
    }

    /**
     * Walks the tree and restyles only text buttons that have no left or top compound drawable.
     * CheckBox is excluded because it is a Button subclass, and the config exit is excluded to
     * keep its header background. A label equal to the cancel string gets the cancel icon, and any
     * other label gets the confirm icon.
     */
    private static void normalizeButtons(View view) {
        if (view instanceof Button && !(view instanceof CheckBox) &&
                view.getId() != R.id.mainConfigExit) {
            Button button = (Button) view;
            if (button.getCompoundDrawables()[0] == null &&
                    button.getCompoundDrawables()[1] == null &&
                    button.getText().length() > 0) {
                boolean cancel = button.getText().toString().equals(
                        button.getResources().getString(R.string.textCancel));
                button(button, cancel
                        ? R.drawable.modern_fn_cancelar
                        : R.drawable.modern_confirm_white);
            }
        }
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            normalizeButtons(group.getChildAt(i));
        }
    }

    /**
     * Rebuilds the panel as header, then a scrolling body, then an action row. Children are copied
     * before removeAllViews, and the four continue/cancel/save containers go to the action row.
     * Every other child goes to the body in its original order. The row is vertical only for the
     * error panel in portrait.
     */
    private static void restructureVerifactu(LinearLayout panel, View header) {
        LinearLayout body = new LinearLayout(panel.getContext());
        body.setOrientation(LinearLayout.VERTICAL);
        LinearLayout actions = new LinearLayout(panel.getContext());
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setOrientation(panel.getId() == R.id.verifactuErrorPanel &&
                panel.getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_PORTRAIT
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        ArrayList<View> children = new ArrayList<View>();
        for (int i = 0; i < panel.getChildCount(); i++) children.add(panel.getChildAt(i));
        panel.removeAllViews();
        // The header is re-added first with new params at the fixed header height.
        panel.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dim(panel, R.dimen.ui_modal_header_height)));
        for (View child : children) {
            if (child == header) continue;
            if (child.getId() == R.id.linearLayoutContinue ||
                    child.getId() == R.id.linearLayoutCancel ||
                    child.getId() == R.id.linearLayoutSaveContinue ||
                    child.getId() == R.id.linearLayoutSimplePrintSaveContinue) {
                boolean horizontal = actions.getOrientation() == LinearLayout.HORIZONTAL;
                // In a horizontal row each action has width 0 and weight 1, so the actions share
                // the width equally. In a vertical row each one spans the full width. Every action
                // after the first gets the gap on its leading side.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        horizontal ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                        dim(panel, R.dimen.ui_modal_action_height),
                        horizontal ? 1 : 0);
                int gap = dim(panel, R.dimen.ui_space_shared_8dp);
                lp.setMargins(horizontal && actions.getChildCount() > 0 ? gap : 0,
                        !horizontal && actions.getChildCount() > 0 ? gap : 0, 0, 0);
                actions.addView(child, lp);
            } else {
                body.addView(child);
            }
        }
        // The body ScrollView sits between header and actions, so the posted cap in apply can
        // shrink it while the actions stay visible.
        ScrollView bodyScroll = new ScrollView(panel.getContext());
        bodyScroll.setFillViewport(false);
        bodyScroll.addView(body);
        panel.addView(bodyScroll, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        panel.addView(actions, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
