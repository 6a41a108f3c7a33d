/*
 * Splits an open table's sale into two lists: rows that stay on the source table and rows that go
 * to a new partial table or, when a positive move destination is passed, to another table.
 * onCreate loads the current sale or a built preview sale, copies its lines into rows, and wires
 * list taps that move rows from one list to the other. After each change, refreshTotals recomputes
 * both side totals and the paid and missing amounts of the whole sale. Confirm checks that both
 * sides hold items and that the remaining side still covers what has been paid. It then locks the
 * screen through setCommitting and hands both item lists to TableLocalSyncManager; the callback
 * either activates the returned snapshot and closes, or unlocks and shows the message.
 */
package pantallas;

import Pridario.SellData;
import Pridario.SellItem;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.R;

import controles.ReviewedActivityAppearance;
import controles.TouchModalTheme;
import controles.Tpv;

import belriNix.Money;

import functions.DialogFunctions;
import functions.Functions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import pos.bralato.AppLocaleManager;
import pos.bralato.Globals;
import pos.bralato.localsync.TableLocalSyncManager;

/**
 * Needs Tpv.currentSell set before start unless the preview extra is true; otherwise it closes at
 * once with a toast.
 */
public class ScreenSplitTablePart extends Activity {

    /**
     * Pairs a copied sale item with whether it may change sides; rows that are not selectable stay
     * on the remaining list and show the kept label instead of a price.
     */
    private static class SplitRow {
        final SellItem item;
        final boolean selectable;

        SplitRow(SellItem item, boolean selectable) {
            this.item = item;
            this.selectable = selectable;
        }
    }

    /**
     * Backs both lists; each adapter holds the live row list, so edits to remainingRows or
     * partialRows appear once notifyDataSetChanged is called.
     */
    private class SplitAdapter extends ArrayAdapter<SplitRow> {
        SplitAdapter(ArrayList<SplitRow> rows) {
            super(ScreenSplitTablePart.this, R.layout.detalle_split_table_item, R.id.splitTableRowTitle, rows);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The super call supplies a recycled or newly inflated row and puts the row object's
            // default string into the title view, which the code below overwrites.
            View row = super.getView(position, convertView, parent);
            SplitRow model = getItem(position);
            LinearLayout rowLayout = row.findViewById(R.id.splitTableRow);
            TextView title = row.findViewById(R.id.splitTableRowTitle);
            TextView detail = row.findViewById(R.id.splitTableRowDetail);
            // getItem may return null; the row is then returned with only the adapter's default
            // text and no styling.
            if (model == null) {
                return row;
            }
            rowLayout.setBackgroundResource(modernButtonStyle ?
                    R.drawable.modern_kitchen_item_bg
                    : R.drawable.config_screen_row_bg);

            // Only menu-type items get the complete-menu suffix; other items pass an empty string
            // to the title format.
            String menuSuffix = model.item.isTipo_menu()
                    ? getString(R.string.split_table_complete_menu_suffix)
                    : "";
            title.setText(getString(R.string.split_table_item_title_format,
                    quantityText(model.item.getQuantity()), model.item.getNombreNormal(),
                    menuSuffix));
            // Selectable rows show their money total and normal colours; kept rows show the kept
            // label in dimmer secondary and disabled colours.
            detail.setText(model.selectable
                    ? Money.formatForScreenWithSymbol(model.item.getTotal())
                    : getString(R.string.split_table_item_kept));
            title.setTextColor(getResources().getColor(
                    model.selectable ? R.color.ui_body_text
                            : R.color.ui_secondary_text));
            detail.setTextColor(getResources().getColor(
                    model.selectable ? R.color.ui_secondary_text
                            : R.color.ui_disabled_text));
            TouchModalTheme.splitTableRow(row);
            return row;
        }

        /**
         * A quantity within 0.00001 of a whole number prints as an integer, so 2.0000001 shows as
         * "2". Any other value, such as 1.5, is passed to Money.formatForScreenWithSymbol.
         */
        private String quantityText(double quantity) {
            double rounded = Math.rint(quantity);
            if (Math.abs(quantity - rounded) < 0.00001d)
                return String.valueOf((long) rounded);
            return Money.formatForScreenWithSymbol(quantity);
        }
    }


    /**
     * Rows that stay on the source table; sent as the remaining items on confirm and used to check
     * that the payment is still covered.
     */
    private final ArrayList<SplitRow> remainingRows = new ArrayList<>();
    /**
     * Rows chosen for the new partial table or the move destination.
     */
    private final ArrayList<SplitRow> partialRows = new ArrayList<>();
    private SellData sourceSell;
    private SplitAdapter remainingAdapter;
    private SplitAdapter partialAdapter;
    private ListView remainingList;
    private ListView partialList;
    private TextView remainingTotalView;
    private TextView partialTotalView;
    private TextView summaryView;
    private ProgressBar progress;
    private Button ungroupButton;
    private Button cancelButton;
    private Button confirmButton;
    /**
     * Cached by refreshTotals; confirmPartialTable reads remainingTotal from here instead of
     * recomputing it.
     */
    private double remainingTotal;
    private double partialTotal;
    /**
     * Table revision read once when the screen opens in move mode, before any edit, and passed
     * with the move request.
     */
    private long moveSourceRevision;
    /**
     * Destination table number from the intent; any value above zero switches titles, labels and
     * the confirm call to move mode.
     */
    private int moveDestination;
    /**
     * True while a confirm request is in flight; row moves, ungrouping, repeat confirms and back
     * are ignored until it clears.
     */
    private boolean committing;
    /**
     * Set once quantities are expanded, so the ungroup button stays disabled even after
     * setCommitting(false).
     */
    private boolean ungrouped;
    private boolean testPreview;
    private boolean modernButtonStyle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with SaleAuxScreens.unregister in onDestroy.
        SaleAuxScreens.register(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AppLocaleManager.setContentView(this, R.layout.screen_split_table_part);
        // Posted so the appearance is applied after the content view is attached to the window.
        getWindow().getDecorView().post(() -> ReviewedActivityAppearance.apply(this));
        Functions.setMarginsToContainer((LinearLayout) findViewById(R.id.splitTableContainer));

        testPreview = getIntent() != null
                && getIntent().getBooleanExtra(EXTRA_TEST_PREVIEW, false);
        moveDestination = getIntent() == null ? 0 : getIntent().getIntExtra(EXTRA_MOVE_DESTINATION, 0);
        // The preview sale lets the screen run without an open table; in that mode confirm only
        // shows a toast.
        sourceSell = testPreview ? createPreviewSell() : Tpv.currentSell;
        // The return keeps the rest of onCreate from touching views or a null sale after finish().
        if (!testPreview && (sourceSell == null
                || !TableLocalSyncManager.canStartPartialTable(sourceSell))) {
            DialogFunctions.showToastLong(this, R.string.split_table_requires_printed);
            finish();
            return;
        }
        if (moveDestination > 0 && !testPreview) {
            // Integer.parseInt throws NumberFormatException if the table number is not numeric.
            moveSourceRevision = TableLocalSyncManager.getKnownTableRevision(
                    Integer.parseInt(sourceSell.getVenta_mesa_numero()));
        }

        remainingTotalView = findViewById(R.id.split_table_remaining_total);
        partialTotalView = findViewById(R.id.split_table_partial_total);
        summaryView = findViewById(R.id.split_table_summary);
        progress = findViewById(R.id.split_table_progress);
        ungroupButton = findViewById(R.id.split_table_ungroup);
        cancelButton = findViewById(R.id.split_table_cancel);
        confirmButton = findViewById(R.id.split_table_confirm);
        remainingList = findViewById(R.id.split_table_remaining_list);
        partialList = findViewById(R.id.split_table_partial_list);

        // Move mode relabels the title and both panels with origin and destination; a touch-modal
        // theme in portrait uses the compact label strings.
        if (moveDestination > 0) {
            int origin = testPreview ? 1 : Integer.parseInt(sourceSell.getVenta_mesa_numero());
            boolean compact = TouchModalTheme.enabled(this)
                    && getResources().getConfiguration().orientation
                    == android.content.res.Configuration.ORIENTATION_PORTRAIT;
            ((TextView) findViewById(R.id.splitTableTitle))
                    .setText(getString(R.string.move_items_title, origin, moveDestination));
            ((TextView) findViewById(R.id.split_table_remaining_label)).setText(
                    getString(compact ? R.string.move_items_origin_compact : R.string.move_items_remaining,
                            origin));
            ((TextView) findViewById(R.id.split_table_partial_label)).setText(
                    getString(compact ? R.string.move_items_destination_compact : R.string.move_items_selected,
                            moveDestination));
            confirmButton.setText(getString(R.string.move_items_send, moveDestination));
            ((android.view.ViewGroup) cancelButton.getParent()).removeView(cancelButton);
            ((LinearLayout) findViewById(R.id.splitTableActions)).addView(
                    cancelButton, 0, new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }

        // Must run after the views are looked up, since it styles them, and before the adapters
        // draw, since it sets modernButtonStyle, which getView reads.
        applyConfiguredStyle();

        buildInitialRows();
        // With the four-item preview sale, the second row is moved to the partial side so both
        // lists show content.
        if (testPreview && remainingRows.size() > 2) {
            partialRows.add(remainingRows.remove(1));
        }
        remainingAdapter = new SplitAdapter(remainingRows);
        partialAdapter = new SplitAdapter(partialRows);
        remainingList.setAdapter(remainingAdapter);
        partialList.setAdapter(partialAdapter);
        remainingList.setOnItemClickListener((parent, view, position, id) ->
                moveToPartial(position));
        partialList.setOnItemClickListener((parent, view, position, id) ->
                moveToRemaining(position));
        ungroupButton.setOnClickListener(view -> ungroupQuantities());
        cancelButton.setOnClickListener(view -> finish());
        confirmButton.setOnClickListener(view -> confirmPartialTable());
        // Fills the totals and summary before the first draw; it also recalculates the source
        // sale.
        refreshTotals();
    }

    /**
     * Builds four tax-included preview lines and totals the sale, so refreshTotals has paid and
     * total values to show.
     */
    private SellData createPreviewSell() {
        SellData preview = new SellData();
        preview.mis_Articulos.add(createPreviewItem("Café", 2, 1.50));
        preview.mis_Articulos.add(createPreviewItem("Cerveza", 1, 2.40));
        preview.mis_Articulos.add(createPreviewItem("Infusión", 1, 1.80));
        preview.mis_Articulos.add(createPreviewItem("Tostada con tomate", 1, 3.20));
        preview.calculateSellTotal();
        return preview;
    }

    private SellItem createPreviewItem(String name, double quantity, double price) {
        SellItem item = new SellItem();
        item.setNombre(name);
        item.setQuantity(quantity);
        item.setUnitPriceWithOrWithoutTax(price, true);
        item.CalculateItemTotal(0, false);
        return item;
    }

    /**
     * Picks between the modern and classic drawable and colour sets from
     * Globals.useModernButtonStyle. In both styles the lists get a white background and
     * transparent 4 dp gaps between rows.
     */
    private void applyConfiguredStyle() {
        modernButtonStyle = Globals.useModernButtonStyle(this);
        LinearLayout container = findViewById(R.id.splitTableContainer);
        LinearLayout surface = findViewById(R.id.splitTableSurface);
        LinearLayout header = findViewById(R.id.splitTableHeader);
        LinearLayout overview = findViewById(R.id.splitTableOverview);
        LinearLayout actions = findViewById(R.id.splitTableActions);
        LinearLayout remainingPanel = findViewById(R.id.splitTableRemainingPanel);
        LinearLayout partialPanel = findViewById(R.id.splitTablePartialPanel);
        TextView title = findViewById(R.id.splitTableTitle);

        container.setBackgroundResource(modernButtonStyle
                ? R.drawable.modern_kitchen_modal_bg
                : R.drawable.background_top_screen_container);
        surface.setBackgroundColor(getResources().getColor(modernButtonStyle
                ? R.color.autonopos_background : R.color.sellScreenBackgroundColor));
        overview.setBackgroundResource(modernButtonStyle
                ? R.drawable.modern_kitchen_item_bg
                : R.drawable.config_screen_toolbar_panel);
        actions.setBackgroundResource(modernButtonStyle
                ? R.drawable.modern_kitchen_item_bg
                : R.drawable.config_screen_toolbar_panel);
        remainingPanel.setBackgroundResource(modernButtonStyle
                ? R.drawable.modern_kitchen_item_bg
                : R.drawable.config_screen_panel);
        partialPanel.setBackgroundResource(modernButtonStyle
                ? R.drawable.modern_kitchen_item_bg
                : R.drawable.config_screen_panel);

        int listBg = getResources().getColor(R.color.colorBackGroundWhite);
        remainingList.setBackgroundColor(listBg);
        remainingList.setCacheColorHint(listBg);
        remainingList.setDivider(new ColorDrawable(Color.TRANSPARENT));
        remainingList.setDividerHeight(dp(4));
        partialList.setBackgroundColor(listBg);
        partialList.setCacheColorHint(listBg);
        partialList.setDivider(new ColorDrawable(Color.TRANSPARENT));
        partialList.setDividerHeight(dp(4));

        // The modern branch returns early, so the classic header and title styling below never
        // applies to it. In modern style, styleActionButton passes only the icon on to
        // ReviewedActivityAppearance.action.
        if (modernButtonStyle) {
            header.setBackgroundResource(R.drawable.modern_kitchen_header_bg);
            title.setBackgroundColor(Color.TRANSPARENT);
            title.setTextColor(getResources().getColor(R.color.ui_header_text));
            styleActionButton(cancelButton, R.drawable.modern_nav_button_bg,
                    R.drawable.modern_fn_cancelar,
                    getResources().getColor(R.color.ui_navigation_text),
                    getResources().getColor(R.color.ui_navigation_text), 24);
            styleActionButton(ungroupButton,
                    R.drawable.config_screen_action_secondary,
                    R.drawable.modern_fn_divide_ticket,
                    getResources().getColor(R.color.dialogQuestionSecondaryTextColor),
                    getResources().getColor(R.color.dialogQuestionSecondaryTextColor), 25);
            styleActionButton(confirmButton,
                    R.drawable.config_screen_action_primary,
                    R.drawable.modern_confirm_white,
                    getResources().getColor(R.color.dialogQuestionPrimaryTextColor),
                    getResources().getColor(R.color.dialogQuestionPrimaryTextColor), 25);
            adaptPortraitLayout(title);
            return;
        }

        header.setBackgroundColor(Color.TRANSPARENT);
        title.setBackgroundResource(R.drawable.style_title_show_screen);
        title.setTextColor(getResources().getColor(R.color.titleLabelTextColor));
        // The classic buttons pass an icon colour of 0, which styleActionButton treats as no tint,
        // and use 30 dp icons.
        styleActionButton(cancelButton, R.drawable.classic_bottom_action_button,
                R.drawable.classic_action_cancel_icon,
                getResources().getColor(R.color.colorGlobalTitleText), 0, 30);
        styleActionButton(ungroupButton, R.drawable.classic_bottom_action_button,
                R.drawable.classic_action_double_icon,
                getResources().getColor(R.color.colorGlobalTitleText), 0, 30);
        styleActionButton(confirmButton, R.drawable.classic_bottom_action_button,
                R.drawable.classic_action_confirm_icon,
                getResources().getColor(R.color.colorGlobalTitleText), 0, 30);
        adaptPortraitLayout(title);
    }

    /**
     * Only portrait is changed; in landscape the layout's own sizes stay.
     */
    private void adaptPortraitLayout(TextView title) {
        if (getResources().getConfiguration().orientation
                != android.content.res.Configuration.ORIENTATION_PORTRAIT)
            return;

        // In move mode cancel sits in the weighted action row, so it is compacted like the others;
        // otherwise it gets a fixed 116 dp width with 22 dp icons.
        if (moveDestination > 0) {
            compactPortraitAction(cancelButton);
        } else {
            LinearLayout.LayoutParams cancelParams =
                    (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
            cancelParams.width = dp(116);
            cancelButton.setLayoutParams(cancelParams);
            cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    cancelButton.getResources().getDimension(R.dimen.ui_type_action_14sp));
            cancelButton.setPadding(dp(4), 0, dp(4), 0);
            resizeCompoundDrawables(cancelButton, 22);
        }
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                title.getResources().getDimension(R.dimen.ui_type_title_18sp));
        title.setMaxLines(2);
        title.setPadding(dp(6), 0, dp(6), 0);

        // The spacer loses its weight and becomes 8 dp wide, so the weighted buttons share the
        // rest of the row.
        View actionSpacer = findViewById(R.id.split_table_actions_spacer);
        LinearLayout.LayoutParams spacerParams =
                (LinearLayout.LayoutParams) actionSpacer.getLayoutParams();
        spacerParams.width = dp(8);
        spacerParams.weight = 0f;
        actionSpacer.setLayoutParams(spacerParams);

        compactPortraitAction(ungroupButton);
        compactPortraitAction(confirmButton);
    }

    /**
     * Width 0 with weight 1 gives each compacted button an equal share of the free width.
     */
    private void compactPortraitAction(Button button) {
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) button.getLayoutParams();
        params.width = 0;
        params.weight = 1f;
        button.setLayoutParams(params);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                button.getResources().getDimension(R.dimen.ui_type_action_13sp));
        button.setMaxLines(2);
        button.setPadding(dp(4), dp(2), dp(4), dp(2));

        // The left icon set by styleActionButton is taken first, with the top icon as fallback. It
        // is resized to 19 dp and set as the top icon so it sits above the text. Right and bottom
        // icons are dropped, and if neither left nor top exists all four are cleared.
        Drawable top = button.getCompoundDrawables()[0];
        if (top == null)
            top = button.getCompoundDrawables()[1];
        if (top != null) {
            int size = dp(19);
            top.setBounds(0, 0, size, size);
        }
        button.setCompoundDrawables(null, top, null, null);
        button.setCompoundDrawablePadding(dp(1));
    }

    /**
     * Gives every present compound drawable the same square size, then sets them again so the
     * button lays them out with the new bounds.
     */
    private void resizeCompoundDrawables(Button button, int dp) {
        Drawable[] drawables = button.getCompoundDrawables();
        int size = dp(dp);
        for (Drawable drawable : drawables) {
            if (drawable != null)
                drawable.setBounds(0, 0, size, size);
        }
        button.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        button.setCompoundDrawablePadding(dp(4));
    }

    private void styleActionButton(Button button, int backgroundRes, int iconRes,
                                    int textColor, int iconColor, int iconSizeDp) {
        // Reads the style setting again instead of using the field, so it reflects the setting at
        // the moment of the call.
        if (Globals.useModernButtonStyle(this)) {
            ReviewedActivityAppearance.action(button, iconRes);
            return;
        }

        button.setBackgroundResource(backgroundRes);
        button.setTextColor(textColor);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setStateListAnimator(null);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        // mutate() gives this button its own drawable state, so the colour filter does not spread
        // to other uses of the same icon resource.
        Drawable drawable = getResources().getDrawable(iconRes).mutate();
        int size = dp(iconSizeDp);
        drawable.setBounds(0, 0, size, size);
        // A colour of 0 means no tint, so fully transparent black cannot be asked for as a tint.
        if (iconColor != 0)
            drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        button.setCompoundDrawables(drawable, null, null, null);
        button.setCompoundDrawablePadding(dp(10));
    }

    /**
     * Converts density-independent pixels to pixels with rounding; for example 4 dp at density
     * 2.75 gives 11 px.
     */
    private int dp(int value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    /**
     * Turns each visible sale line into a row, putting lines already selected on the sale on the
     * partial side. Rows always hold copies made by copyForPartialTable.
     */
    private void buildInitialRows() {
        for (SellItem source : sourceSell.mis_Articulos) {
            // Deleted, local-command-only and hidden grouped lines never appear on either side.
            if (source == null || source.isBorrado() || source.isLocalCommandOnly()
                    || source.isOcultoAgrupado())
                continue;
            // Visually grouped lines use their grouped visual quantity instead of the stored one.
            double quantity = source.isLineaAgrupadaVisual()
                    ? source.getCantidadVisualAgrupada() : source.getQuantity();
            // Lines with the discount flag active get a negated quantity in the copy.
            SellItem copy = source.copyForPartialTable(source.isDescontar_Activo() ? -quantity : quantity, true);
            SplitRow row = new SplitRow(copy, isSelectable(source));
            if (source.isSeleccionado() && row.selectable)
                partialRows.add(row);
            else
                remainingRows.add(row);
        }
        // If the partial side took every selectable line, the last selectable partial row goes
        // back, so the remaining side keeps at least one. With three items all selected, the third
        // returns. If the sale has no selectable line, nothing moves.
        if (countSelectableRows(remainingRows) == 0) {
            for (int i = partialRows.size() - 1; i >= 0; i--) {
                SplitRow row = partialRows.get(i);
                if (row.selectable) {
                    partialRows.remove(i);
                    remainingRows.add(row);
                    break;
                }
            }
        }
    }

    private boolean isSelectable(SellItem item) {
        return item != null && !item.isInformativo() && !item.isMenuSeparatorLine();
    }

    /**
     * Ignores taps while committing, taps outside the list and kept rows. It also refuses the last
     * selectable remaining row, the rule confirm checks as well.
     */
    private void moveToPartial(int position) {
        if (committing || position < 0 || position >= remainingRows.size())
            return;
        SplitRow row = remainingRows.get(position);
        if (!row.selectable)
            return;
        if (countSelectableRows(remainingRows) <= 1) {
            DialogFunctions.showToastLong(this, R.string.split_table_all_selected);
            return;
        }
        // The move is made first, so the new remaining total can be checked against what has been
        // paid.
        remainingRows.remove(position);
        partialRows.add(row);
        double newRemainingTotal = calculateTotal(remainingRows);
        sourceSell.Recalcular_Pagado();
        // The 0.001 margin absorbs rounding. If remaining was 6.20 with 5.00 paid and a 3.20 row
        // moves, 3.00 plus 0.001 is below 5.00, so the row returns to its old position and the
        // overpaid toast shows.
        if (newRemainingTotal + 0.001 < sourceSell.getTotal_Pagado()) {
            partialRows.remove(partialRows.size() - 1);
            remainingRows.add(position, row);
            DialogFunctions.showToastLong(this, R.string.split_table_overpaid);
        }
        refreshTotals();
    }

    /**
     * The row is appended at the end of the remaining list, not at its old position, and no
     * payment check is made here.
     */
    private void moveToRemaining(int position) {
        if (committing || position < 0 || position >= partialRows.size())
            return;
        SplitRow row = partialRows.remove(position);
        remainingRows.add(row);
        refreshTotals();
    }

    /**
     * Expands both sides in one pass. The button is disabled only if something changed, so a press
     * with nothing to expand leaves it usable.
     */
    private void ungroupQuantities() {
        if (committing)
            return;
        boolean changed = ungroupRows(remainingRows);
        changed |= ungroupRows(partialRows);
        if (changed) {
            ungrouped = true;
            ungroupButton.setEnabled(false);
            refreshTotals();
        }
    }

    /**
     * Replaces each selectable row whose absolute quantity is a whole number above 1 with that
     * many rows of quantity 1. A quantity of 3 becomes three rows; 2.5 and 1 stay as they are. The
     * true flag goes only to the first copy. The list is rebuilt only when something changed, and
     * row order is kept.
     */
    private boolean ungroupRows(ArrayList<SplitRow> rows) {
        ArrayList<SplitRow> expanded = new ArrayList<>();
        boolean changed = false;
        for (SplitRow row : rows) {
            double quantity = Math.abs(row.item.getQuantity());
            long unitCount = Math.round(quantity);
            if (!row.selectable || unitCount <= 1
                    || Math.abs(quantity - unitCount) >= 0.00001) {
                expanded.add(row);
                continue;
            }
            for (int i = 0; i < unitCount; i++) {
                expanded.add(new SplitRow(row.item.copyForPartialTable(1, i == 0), true));
            }
            changed = true;
        }
        if (changed) {
            rows.clear();
            rows.addAll(expanded);
        }
        return changed;
    }

    /**
     * Side totals come from calculateTotal. The paid and missing figures cover the whole source
     * sale, not one side: total 10.50 with 4.00 paid shows 6.50 missing.
     */
    private void refreshTotals() {
        remainingTotal = calculateTotal(remainingRows);
        partialTotal = calculateTotal(partialRows);
        // In a touch-modal theme in portrait the totals show as bare amounts, without the summary
        // text.
        boolean compact = TouchModalTheme.enabled(this)
                && getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_PORTRAIT;
        remainingTotalView.setText(compact
                ? Money.formatForScreenWithSymbol(remainingTotal)
                : getString(R.string.split_table_total_summary,
                    Money.formatForScreenWithSymbol(remainingTotal)));
        partialTotalView.setText(compact
                ? Money.formatForScreenWithSymbol(partialTotal)
                : getString(R.string.split_table_total_summary,
                    Money.formatForScreenWithSymbol(partialTotal)));
        sourceSell.Recalcular_Pagado();
        sourceSell.calculateSellTotal();
        double missing = Money.roundToTwoDecimals(
                sourceSell.getSellTotal(true) - sourceSell.getTotal_Pagado());
        summaryView.setText(getString(compact
                        ? R.string.split_table_paid_summary_compact
                        : R.string.split_table_paid_summary,
                Money.formatForScreenWithSymbol(sourceSell.getTotal_Pagado()),
                Money.formatForScreenWithSymbol(missing)));
        // Notifies both adapters, so any move or expansion of rows is redrawn together with the
        // totals.
        if (remainingAdapter != null)
            remainingAdapter.notifyDataSetChanged();
        if (partialAdapter != null)
            partialAdapter.notifyDataSetChanged();
    }

    /**
     * Totals the rows through a temporary sale that carries the source sale's global discount, so
     * each side reflects that discount as the full sale would.
     */
    private double calculateTotal(List<SplitRow> rows) {
        SellData temp = new SellData();
        temp.setGlobalDiscount(sourceSell.getGlobalDiscount());
        for (SplitRow row : rows) {
            temp.mis_Articulos.add(row.item);
        }
        temp.calculateSellTotal();
        return temp.getSellTotal(true);
    }

    /**
     * The checks run in order: preview mode, empty partial side, no selectable row left on the
     * remaining side, then payment still covered. Only after all of them does the request start.
     */
    private void confirmPartialTable() {
        if (committing)
            return;
        if (testPreview) {
            DialogFunctions.showToast(this, moveDestination > 0 ? R.string.move_items_preview
                    : R.string.preview_split_table_unchanged);
            return;
        }
        if (partialRows.isEmpty()) {
            DialogFunctions.showToastLong(this, moveDestination > 0
                    ? R.string.move_items_empty
                    : R.string.split_table_empty);
            return;
        }
        if (remainingRows.isEmpty() || countSelectableRows(remainingRows) == 0) {
            DialogFunctions.showToastLong(this, R.string.split_table_all_selected);
            return;
        }
        sourceSell.Recalcular_Pagado();
        // Uses the remainingTotal cached by the last refreshTotals, with the same 0.001 margin as
        // moveToPartial.
        if (remainingTotal + 0.001 < sourceSell.getTotal_Pagado()) {
            DialogFunctions.showToastLong(this, R.string.split_table_overpaid);
            return;
        }
        // Locks the screen before the async call, so a second tap cannot send a duplicate request.
        setCommitting(true);
        if (moveDestination > 0) {
            // Move mode sends the revision read at open along with both item lists to the
            // destination table.
            TableLocalSyncManager.moveTableItemsAsync(this, sourceSell, moveDestination,
                    moveSourceRevision, sellItems(remainingRows), sellItems(partialRows),
                    (success, message, result) -> {
                        // Success needs a result snapshot as well; a success flag with a null
                        // result is handled as a failure.
                        if (success && result != null) {
                            Tpv.activatePartialTableSnapshot(result);
                            DialogFunctions.showToast(this, message);
                            finish();
                        } else {
                            // On failure the screen is unlocked so the user can adjust rows and
                            // try again.
                            setCommitting(false);
                            DialogFunctions.showToastLong(this, message);
                        }
                    });
            return;
        }
        // Split mode sends the same two lists; the callback handles the result the same way as
        // move mode.
        TableLocalSyncManager.splitTablePartAsync(this, sourceSell,
                sellItems(remainingRows), sellItems(partialRows),
                new TableLocalSyncManager.PartialTableCallback() {
                    @Override
                    public void onPartialTableResult(boolean success, String message,
                                                      JSONObject remainingTable) {
                        if (success && remainingTable != null) {
                            Tpv.activatePartialTableSnapshot(remainingTable);
                            DialogFunctions.showToast(ScreenSplitTablePart.this, message);
                            finish();
                        } else {
                            setCommitting(false);
                            DialogFunctions.showToastLong(ScreenSplitTablePart.this, message);
                        }
                    }
                });
    }

    private int countSelectableRows(List<SplitRow> rows) {
        int count = 0;
        for (SplitRow row : rows) {
            if (row.selectable)
                count++;
        }
        return count;
    }

    /**
     * Unwraps rows into their sale items in display order for the sync calls.
     */
    private ArrayList<SellItem> sellItems(List<SplitRow> rows) {
        ArrayList<SellItem> result = new ArrayList<>();
        for (SplitRow row : rows) {
            result.add(row.item);
        }
        return result;
    }

    /**
     * Shows the progress bar while committing and enables the buttons again afterwards, except
     * ungroup once expansion has been used.
     */
    private void setCommitting(boolean value) {
        committing = value;
        progress.setVisibility(value ? View.VISIBLE : View.GONE);
        ungroupButton.setEnabled(!value && !ungrouped);
        cancelButton.setEnabled(!value);
        confirmButton.setEnabled(!value);
    }

    /**
     * Back is ignored during a commit, so the screen cannot close before the callback arrives.
     */
    @Override
    public void onBackPressed() {
        if (!committing)
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        SaleAuxScreens.unregister(this);
        super.onDestroy();
    }

    /**
     * Intent extra keys read in onCreate; a missing or zero move destination means split mode.
     */
    public static final String EXTRA_TEST_PREVIEW = "split_table_test_preview";
    public static final String EXTRA_MOVE_DESTINATION = "move_items_destination";
}
