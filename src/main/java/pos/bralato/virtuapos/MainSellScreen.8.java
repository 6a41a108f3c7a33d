package pos.bralato.virtuapos;

import DorroRex.AsyncResponse;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.app.R;

import controles.AsyncTPVCallBack;
import controles.FixedSizeIconDrawable;
import controles.TouchSaleAppearance;
import controles.Tpv;
import functions.Functions;

import java.util.ArrayList;
import pos.bralato.Globals;
import pos.bralato.localsync.CloudTableCableIndicator;

/**
 * Sale screen activity. It also receives async responses and TPV callbacks.
 */
public class MainSellScreen extends Activity implements AsyncResponse, AsyncTPVCallBack {

    private HorizontalScrollView scrollViewVisor = null;
    private LinearLayout lly_botonera_funciones_escape = null;
    private View horizontalWorkspace = null;
    private View horizontalExitButton = null;
    private View horizontalLogoButton = null;
    private View horizontalFxButton = null;
    private LinearLayout horizontalFunctionBody = null;
    private FrameLayout horizontalFunctionStack = null;
    private LinearLayout horizontalPadHeader = null;
    private LinearLayout horizontalRightControlsBody = null;
    private View touchCalculatorToggle = null;
    private View horizontalAdditivesButton = null;
    private View horizontalTablePlaceholder = null;
    private View horizontalArrowUp = null;
    private View horizontalArrowDown = null;
    private LinearLayout horizontalCompactActions = null;
    private View horizontalCompactTable = null;
    private boolean horizontalRowsExpanded = false;
    private boolean horizontalColumnsExpanded = false;
    private LinearLayout buttonEscape = null;
    private LinearLayout topButtonTable = null;

    /**
     * Collects only keys that exist and are TextViews (Button included). Missing ids are skipped,
     * so the list can be shorter than the id array.
     */
    private void applyNumericPadTypography() {
        int[] numericKeyIds = {
                R.id.btn_numero0,
                R.id.btn_numero00,
                R.id.btn_numero,
                R.id.btn_numero1,
                R.id.btn_numero2,
                R.id.btn_numero3,
                R.id.btn_numero4,
                R.id.btn_numero5,
                R.id.btn_numero6,
                R.id.btn_numero7,
                R.id.btn_numero8,
                R.id.btn_numero9
        };
        ArrayList<TextView> labels = new ArrayList<TextView>();
        for (int keyId : numericKeyIds) {
            View keyView = findViewById(keyId);
            if (keyView instanceof TextView) {
                labels.add((TextView) keyView);
            }
        }
        Functions.applyUniformFontRules(labels, Globals.numericPadFontSize, Typeface.BOLD, 0.48f);
    }

    /**
     * Only the horizontal tablet redesign gets these rules. Exit, additives and Fx labels form one
     * group, and the action labels form a separate one.
     */
    private void applyHorizontalUtilityTypography() {
        if (!useHorizontalTabletRedesign()) {
            return;
        }

        ArrayList<TextView> utilityLabels = new ArrayList<TextView>();
        addTextView(utilityLabels, horizontalExitButton);
        addTextView(utilityLabels, horizontalAdditivesButton);
        addTextView(utilityLabels, horizontalFxButton);
        Functions.applyUniformFontRules(utilityLabels, Globals.buttonsFontSize, 2);

        ArrayList<TextView> actionLabels = new ArrayList<TextView>();
        addTextView(actionLabels, findViewById(R.id.btn_borrar_ex));
        addTextView(actionLabels, findViewById(R.id.btn_subtotalEx));
        addTextView(actionLabels, findViewById(R.id.btn_totalEx));
        addActionLabel(actionLabels, horizontalTablePlaceholder);
        addActionLabel(actionLabels, topButtonTable);
        Functions.applyUniformFontRules(actionLabels, Globals.buttonsFontSize, 2);
    }

    private void addTextView(ArrayList<TextView> target, @Nullable View view) {
        if (view instanceof TextView) {
            target.add((TextView) view);
        }
    }

    /**
     * The label is taken to be the second child. Views that are not groups, or that have fewer
     * than two children, add nothing.
     */
    private void addActionLabel(ArrayList<TextView> target, @Nullable View actionView) {
        if (actionView instanceof ViewGroup) {
            ViewGroup actionLayout = (ViewGroup) actionView;
            if (actionLayout.getChildCount() >= 2) {
                addTextView(target, actionLayout.getChildAt(1));
            }
        }
    }

    /**
     * Returns without changes when a required view is missing or the row height is not positive,
     * so callers may invoke it before the layout is ready.
     */
    private void configureHorizontalFunctionBody(int keypadRowHeightPx) {
        if (horizontalFunctionBody == null || horizontalFunctionStack == null
                || lly_botonera_funciones_escape == null || keypadRowHeightPx <= 0) {
            return;
        }

        // With the relocated visor the table, arrow, escape and compact controls are all hidden.
        // The stack gets width 0 with weight 1, so it fills the whole row. This returns before the
        // padding logic, leaving no left padding.
        if (isTouchRelocatedVisor()) {
            if (topButtonTable != null) {
                topButtonTable.setVisibility(View.GONE);
            }
            if (horizontalTablePlaceholder != null) {
                horizontalTablePlaceholder.setVisibility(View.GONE);
            }
            if (horizontalCompactTable != null) {
                horizontalCompactTable.setVisibility(View.GONE);
            }
            if (horizontalArrowUp != null) {
                horizontalArrowUp.setVisibility(View.GONE);
            }
            if (horizontalArrowDown != null) {
                horizontalArrowDown.setVisibility(View.GONE);
            }

            horizontalFunctionBody.setPadding(0, 0, 0, 0);
            horizontalFunctionBody.setOrientation(LinearLayout.HORIZONTAL);
            lly_botonera_funciones_escape.setVisibility(View.GONE);
            if (horizontalCompactActions != null) {
                horizontalCompactActions.setVisibility(View.GONE);
            }
            horizontalFunctionStack.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1f
            ));
            return;
        }

        // Share of the header width the keypad keeps: two row heights when rows and columns are
        // both expanded, five when only rows are, otherwise the whole width. The rest becomes left
        // padding that the function stack occupies. Example: width 1000 and row height 120 with
        // only rows expanded gives a share of 600 and padding of 400. With both expanded, the
        // share is 240 and the padding 760.
        boolean stackVerticalColumns = horizontalRowsExpanded && horizontalColumnsExpanded;
        // Before the first layout pass getWidth() is 0, so the width falls back to half the
        // workspace, then to half the monitor. If all three are 0, the share and the padding both
        // end up 0.
        int padHeaderWidth = horizontalFunctionBody.getWidth();
        if (padHeaderWidth <= 0 && horizontalWorkspace != null) {
            padHeaderWidth = horizontalWorkspace.getWidth() / 2;
        }
        if (padHeaderWidth <= 0 && Functions.currentMonitorSize != null) {
            padHeaderWidth = Functions.currentMonitorSize.x / 2;
        }
        int padHeaderShare = padHeaderWidth;
        if (stackVerticalColumns) {
            padHeaderShare = keypadRowHeightPx * 2;
        } else if (horizontalRowsExpanded) {
            padHeaderShare = keypadRowHeightPx * 5;
        }
        // Clamps the share to the available width, so the padding is never negative. Example: row
        // height 300 with rows expanded asks for 1500 of a 1000 width, giving padding 0.
        padHeaderShare = Math.min(padHeaderWidth, padHeaderShare);
        int functionStackWidth = Math.max(0, padHeaderWidth - padHeaderShare);
        horizontalFunctionBody.setPadding(functionStackWidth, 0, 0, 0);

        // Stacked mode: the compact action row is exactly one keypad row high with no weight, and
        // the function stack takes all remaining height.
        if (stackVerticalColumns) {
            horizontalFunctionBody.setOrientation(LinearLayout.VERTICAL);
            lly_botonera_funciones_escape.setVisibility(View.GONE);
            if (horizontalCompactActions != null) {
                horizontalCompactActions.setVisibility(View.VISIBLE);
                horizontalCompactActions.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        keypadRowHeightPx,
                        0f
                ));
            }
            horizontalFunctionStack.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f
            ));
            return;
        }

        // Side-by-side mode: the escape column is one row height wide with no weight, and the
        // stack takes the remaining width.
        horizontalFunctionBody.setOrientation(LinearLayout.HORIZONTAL);
        lly_botonera_funciones_escape.setVisibility(View.VISIBLE);
        if (horizontalCompactActions != null) {
            horizontalCompactActions.setVisibility(View.GONE);
        }
        lly_botonera_funciones_escape.setOrientation(LinearLayout.VERTICAL);
        lly_botonera_funciones_escape.setLayoutParams(new LinearLayout.LayoutParams(
                keypadRowHeightPx,
                ViewGroup.LayoutParams.MATCH_PARENT,
                0f
        ));
        horizontalFunctionStack.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1f
        ));
        // Only reached outside the relocated visor, where this makes both arrows visible again
        // after compact mode hid them.
        setHorizontalCompactActionVisibility(false);
        // Escape, table placeholder and arrows each get height 0 with weight 1, so they split the
        // column height equally. Any earlier params on these views are replaced.
        setHorizontalRegularActionLayout(buttonEscape);
        setHorizontalRegularActionLayout(horizontalTablePlaceholder);
        setHorizontalRegularActionLayout(horizontalArrowUp);
        setHorizontalRegularActionLayout(horizontalArrowDown);
    }

    private void setHorizontalCompactActionVisibility(boolean compactMode) {
        if (horizontalArrowUp != null) {
            horizontalArrowUp.setVisibility(compactMode || isTouchRelocatedVisor() ? View.GONE : View.VISIBLE);
        }
        if (horizontalArrowDown != null) {
            horizontalArrowDown.setVisibility(compactMode || isTouchRelocatedVisor() ? View.GONE : View.VISIBLE);
        }
    }

    private void setHorizontalRegularActionLayout(@Nullable View view) {
        if (view != null) {
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f
            ));
        }
    }

    /**
     * No-op unless the view has ConstraintLayout params. Negative offsets clamp to 0. The end and
     * percent values are cleared so only the begin offset positions the guideline.
     */
    private void setGuidelineBegin(@Nullable View guideLine, int beginPx) {
        if (guideLine == null || !(guideLine.getLayoutParams() instanceof ConstraintLayout.LayoutParams)) {
            return;
        }
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) guideLine.getLayoutParams();
        params.guideBegin = Math.max(0, beginPx);
        params.guideEnd = ConstraintLayout.LayoutParams.UNSET;
        params.guidePercent = ConstraintLayout.LayoutParams.UNSET;
        guideLine.setLayoutParams(params);
    }

    /**
     * Existing LinearLayout params are reused to keep margins and gravity. Weight is zeroed so the
     * fixed width is not stretched by leftover space. Non-positive widths are ignored.
     */
    private void setLinearLayoutFixedWidth(@Nullable View view, int widthPx) {
        if (view == null || widthPx <= 0) {
            return;
        }
        ViewGroup.LayoutParams existingParams = view.getLayoutParams();
        LinearLayout.LayoutParams params;
        if (existingParams instanceof LinearLayout.LayoutParams) {
            params = (LinearLayout.LayoutParams) existingParams;
        } else {
            params = new LinearLayout.LayoutParams(widthPx, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        params.width = widthPx;
        params.weight = 0f;
        view.setLayoutParams(params);
    }

    /**
     * Same rules as the fixed width helper, applied to height.
     */
    private void setLinearLayoutFixedHeight(@Nullable View view, int heightPx) {
        if (view == null || heightPx <= 0) {
            return;
        }
        ViewGroup.LayoutParams existingParams = view.getLayoutParams();
        LinearLayout.LayoutParams params;
        if (existingParams instanceof LinearLayout.LayoutParams) {
            params = (LinearLayout.LayoutParams) existingParams;
        } else {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx);
        }
        params.height = heightPx;
        params.weight = 0f;
        view.setLayoutParams(params);
    }

    /**
     * Height 0 with weight 1 lets the view take whatever height its siblings leave.
     */
    private void setLinearLayoutFillRemainingHeight(@Nullable View view) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams existingParams = view.getLayoutParams();
        LinearLayout.LayoutParams params;
        if (existingParams instanceof LinearLayout.LayoutParams) {
            params = (LinearLayout.LayoutParams) existingParams;
        } else {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        }
        params.height = 0;
        params.weight = 1f;
        view.setLayoutParams(params);
    }

    /**
     * Keeps whatever params type the view already has, creating LinearLayout params only when
     * there are none.
     */
    private void setLinearLayoutMatchParentHeight(@Nullable View view) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
        }
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(params);
    }

    private void returnHorizontalArticleGridToStart() {
        if (Tpv.botoneraItems != null) {
            Tpv.botoneraItems.Montar_Lista_familias_inicial();
        }
    }

    /**
     * Does nothing without a visor or when its text is blank after trimming. The command is read
     * before pulsado_numero("") runs, and that captured text is what Funcion_Pulsada receives.
     */
    private void executeHorizontalFunctionFromVisor() {
        if (Tpv.mi_visor == null) {
            return;
        }

        String rawCommand = Tpv.mi_visor.getVisorCurrentStringNumber1().trim();
        if (rawCommand.equals("")) {
            return;
        }

        Tpv.mi_visor.pulsado_numero("");
        Tpv.Funcion_Pulsada(rawCommand);
    }

    private boolean isTouchVisorAboveSaleLines() {
        return isTouchRelocatedVisor()
                && getResources().getBoolean(R.bool.ui_touch_visor_above_sale_lines);
    }

    /**
     * Needs the relocated visor placed above the sale lines, both views present, and the resource
     * flag enabled.
     */
    private boolean hasTouchCalculatorToggle() {
        return isTouchVisorAboveSaleLines()
                && touchCalculatorToggle != null
                && horizontalRightControlsBody != null
                && getResources().getBoolean(R.bool.ui_touch_calculator_toggle);
    }

    /**
     * Every touch-specific branch depends on this. It is true only while the visor scroll view is
     * a direct child of the pad header, so reparenting that view switches the whole screen back to
     * the regular horizontal layout.
     */
    private boolean isTouchRelocatedVisor() {
        return TouchSaleAppearance.enabled(this)
                && Globals.opt_montar_pantalla_horizontal
                && scrollViewVisor != null
                && horizontalPadHeader != null
                && scrollViewVisor.getParent() == horizontalPadHeader;
    }

    /**
     * Cloud table state takes precedence when applicable; otherwise the global web cloud flag is
     * used. The vertical indicator line is updated even when there is no logo button.
     */
    private void updateHorizontalCableLogoIndicator() {
        boolean connected = CloudTableCableIndicator.isApplicable()
                ? CloudTableCableIndicator.isConnected()
                : Globals.isConnectedToWebCloud;
        updateVerticalCableIndicatorLine(connected);
        if (horizontalLogoButton == null) {
            return;
        }

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(getResources().getColor(R.color.ui_connection_panel));
        drawable.setCornerRadius(getResources().getDimension(R.dimen.ui_sale_logo_radius));
        drawable.setStroke(
                getResources().getDimensionPixelSize(R.dimen.ui_sale_logo_border_width),
                cableIndicatorColor(connected)
        );
        // The relocated visor shows no bordered panel, so the connection color appears only on the
        // vertical indicator line. The content description is still set either way.
        if (isTouchRelocatedVisor()) {
            horizontalLogoButton.setBackgroundColor(Color.TRANSPARENT);
        } else {
            horizontalLogoButton.setBackground(drawable);
        }
        horizontalLogoButton.setContentDescription(getString(
                connected ? R.string.tpv_horizontal_cable_connected : R.string.tpv_horizontal_cable_disconnected
        ));
    }

    /**
     * Runs only with the modern button style. Text color is set only on keys that are Buttons;
     * other key views get just the background.
     */
    private void applyModernSellScreenStyleIfNeeded() {
        if (!Globals.useModernButtonStyle(this)) {
            return;
        }

        int keyDarkColor = getResources().getColor(R.color.autonopos_text);
        int modernPrimaryColor = getResources().getColor(R.color.autonopos_primary);
        int[] modernKeyIds = {
                R.id.btn_numero0,
                R.id.btn_numero1,
                R.id.btn_numero2,
                R.id.btn_numero3,
                R.id.btn_numero4,
                R.id.btn_numero5,
                R.id.btn_numero6,
                R.id.btn_numero7,
                R.id.btn_numero8,
                R.id.btn_numero9,
                R.id.btn_numero00,
                R.id.btn_numero
        };

        for (int id : modernKeyIds) {
            View key = findViewById(id);
            if (key != null) {
                key.setBackgroundResource(R.drawable.modern_boton_numero);
                if (key instanceof Button) {
                    ((Button) key).setTextColor(keyDarkColor);
                }
            }
        }

        styleModernActionButton(R.id.buttonDelete, R.drawable.modern_tpv_delete_action, modernPrimaryColor);
        styleModernActionButton(R.id.buttonShowNumericPad, R.drawable.modern_tpv_numeric_action, modernPrimaryColor);
        styleModernActionButton(R.id.buttonToggleFunctions, R.drawable.modern_tpv_functions_action, modernPrimaryColor);
        styleModernActionButton(R.id.buttonSubtotal, R.drawable.modern_tpv_subtotal_action, modernPrimaryColor);
        styleModernActionButton(R.id.buttontotal, R.drawable.modern_tpv_total_action, modernPrimaryColor);
        styleModernActionButton(R.id.buttonEscape, R.drawable.modern_escapa, modernPrimaryColor);
        styleModernActionButton(R.id.horizontalCompactEscape, R.drawable.modern_escapa, modernPrimaryColor);
        styleModernActionButton(R.id.topButtonTable, R.drawable.modern_abrir_mesa, modernPrimaryColor);
        styleModernActionButton(R.id.horizontalTablePlaceholder, R.drawable.modern_abrir_mesa, modernPrimaryColor);
        styleModernActionButton(R.id.horizontalCompactTable, R.drawable.modern_abrir_mesa, modernPrimaryColor);

        // These ids must be ImageViews; the cast throws for any other view type.
        ImageView arrowUp = (ImageView) findViewById(R.id.horizontalArrowUp);
        if (arrowUp != null) {
            arrowUp.setImageResource(R.drawable.modern_arriba);
            arrowUp.setBackgroundResource(R.drawable.modern_tpv_bottom_action_button_bg);
            insetSellControlBackground(arrowUp);
        }
        ImageView arrowDown = (ImageView) findViewById(R.id.horizontalArrowDown);
        if (arrowDown != null) {
            arrowDown.setImageResource(R.drawable.modern_abajo);
            arrowDown.setBackgroundResource(R.drawable.modern_tpv_bottom_action_button_bg);
            insetSellControlBackground(arrowDown);
        }

        View root = findViewById(android.R.id.content);
        if (root instanceof ViewGroup) {
            applyModernNavButtonsRecursive((ViewGroup) root);
        }
        // Navigation bars are rounded only when the button grid resource flag is set.
        if (getResources().getBoolean(R.bool.tpvButtonGridAutonoposStyle)) {
            roundSellNavigationBar(findViewById(R.id.lly_botonera_articulos_titulo));
            roundSellNavigationBar(findViewById(R.id.linearLayoutBotoneraTitleButtons));
        }

        if (getResources().getBoolean(R.bool.uiUseBrandPalette)) {
            int brandText = getResources().getColor(R.color.ui_text);
            int[] bottomActions = {
                    R.id.horizontalExitButton,
                    R.id.horizontalAdditivesButton,
                    R.id.horizontalFxButton
            };
            for (int id : bottomActions) {
                View action = findViewById(id);
                if (action != null) {
                    action.setBackgroundResource(R.drawable.modern_tpv_bottom_action_button_bg);
                    insetSellControlBackground(action);
                    if (action instanceof TextView) {
                        ((TextView) action).setTextColor(brandText);
                    }
                }
            }
        }
    }

    /**
     * The outline reads the view's size each time it is requested, so corners follow later
     * resizes. Clipping also trims children to the rounded shape.
     */
    private void roundSellNavigationBar(@Nullable View view) {
        if (view == null) {
            return;
        }
        final float radius = getResources().getDimension(R.dimen.ui_sale_navigation_radius);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View currentView, Outline outline) {
                outline.setRoundRect(0, 0, currentView.getWidth(), currentView.getHeight(), radius);
            }
        });
        view.setClipToOutline(true);
    }

    /**
     * Only ViewGroups are styled; any other view id is ignored. Checks run in order ImageView,
     * Button, then TextView, because Button is a TextView and must get the icon background, not
     * the text color. Nested ViewGroup children get no background change.
     */
    private void styleModernActionButton(int viewId, int drawableId, int iconColor) {
        View view = findViewById(viewId);
        if (!(view instanceof ViewGroup)) {
            return;
        }

        ViewGroup actionButton = (ViewGroup) view;
        // With the brand palette, the total button is the pay action: it gets the primary
        // background and the on-primary text color instead of the regular action style.
        boolean payAction = getResources().getBoolean(R.bool.uiUseBrandPalette) && viewId == R.id.buttontotal;
        boolean iconOnlyActions = getResources().getBoolean(R.bool.ui_sell_action_icons_theme_size);
        int actionTextColor = getResources().getBoolean(R.bool.uiUseBrandPalette)
                ? getResources().getColor(payAction ? R.color.ui_on_primary : R.color.ui_text)
                : iconColor;
        actionButton.setBackgroundResource(payAction
                ? R.drawable.ui_primary_button
                : R.drawable.modern_tpv_bottom_action_button_bg);
        if (getResources().getBoolean(R.bool.uiUseBrandPalette)) {
            // Elevation equal to density is 1dp, the same on every screen.
            actionButton.setElevation(getResources().getDisplayMetrics().density);
        }
        for (int index = 0; index < actionButton.getChildCount(); index++) {
            View child = actionButton.getChildAt(index);
            boolean iconChild = child instanceof ImageView;
            if (iconChild) {
                ((ImageView) child).setImageResource(drawableId);
                child.setBackgroundColor(Color.TRANSPARENT);
            } else if (child instanceof Button) {
                child.setBackgroundResource(drawableId);
            } else if (child instanceof TextView) {
                ((TextView) child).setTextColor(actionTextColor);
            } else if (!(child instanceof ViewGroup)) {
                child.setBackgroundResource(drawableId);
            }

            if (iconOnlyActions) {
                if (actionButton instanceof LinearLayout
                        && child.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                    params.weight = 0f;
                    // Plain text labels wrap their content, while icons and Buttons get the fixed
                    // icon size so all actions line up.
                    params.height = child instanceof TextView && !(child instanceof Button)
                            ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : getResources().getDimensionPixelSize(R.dimen.ui_sell_action_icon_size);
                    child.setLayoutParams(params);
                    ((LinearLayout) actionButton).setGravity(Gravity.CENTER);
                }

                int actionIconSize = getResources().getDimensionPixelSize(R.dimen.ui_sell_action_icon_size);
                if (iconChild) {
                    ImageView imageView = (ImageView) child;
                    imageView.setImageDrawable(new FixedSizeIconDrawable(
                            getResources().getDrawable(drawableId).mutate(), actionIconSize));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                } else if (child instanceof Button
                        || (!(child instanceof TextView) && !(child instanceof ViewGroup))) {
                    child.setBackground(new FixedSizeIconDrawable(
                            getResources().getDrawable(drawableId).mutate(), actionIconSize));
                } else if (child instanceof TextView) {
                    TextView textView = (TextView) child;
                    textView.setTextSize(
                            android.util.TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.ui_sell_action_text_size)
                    );
                    textView.setMaxLines(1);
                    textView.setIncludeFontPadding(false);
                    textView.setGravity(Gravity.CENTER);
                }
            }

            // Tinting is skipped for icon-only actions except the pay action. Backgrounds are
            // mutated first so the tint does not reach other users of the same drawable resource.
            if (getResources().getBoolean(R.bool.uiUseBrandPalette) && (!iconOnlyActions || payAction)) {
                if (iconChild) {
                    ((ImageView) child).setColorFilter(actionTextColor);
                } else if (!(child instanceof TextView) || child instanceof Button) {
                    Drawable background = child.getBackground();
                    if (background != null) {
                        background.mutate().setTint(actionTextColor);
                    }
                }
            }
        }
        insetSellControlBackground(actionButton);
    }

}
