package pos.bralato.virtuapos;

import DorroRex.AsyncResponse;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.app.R;

import controles.AsyncTPVCallBack;
import controles.TouchSaleStatusHeader;
import controles.Tpv;

import functions.DialogFunctions;
import functions.Functions;
import pos.bralato.AppLog;
import pos.bralato.Globals;

public class MainSellScreen extends Activity implements AsyncResponse, AsyncTPVCallBack {
    private static String TAG = "MainSellScreen";
    private boolean ver_log=true;
    private LinearLayout lly_visor;
    private HorizontalScrollView scrollViewVisor;
    private LinearLayout lly_botonera_botones_totales = null;
    private FrameLayout lly_grid_items_venta = null;
    private LinearLayout lly_botonera_funciones_escape = null;
    private LinearLayout lly_botonera_aditivos = null;
    private LinearLayout lly_botonera_multi_precios = null;
    private LinearLayout lly_botonera_articulos = null;
    private LinearLayout lly_botonera_funciones = null;
    private LinearLayout linearLayoutShowTablesScreenContainer = null;
    private LinearLayout lly_botonera_Tyc = null;
    private LinearLayout lly_pad_numerico = null;
    private LinearLayout lly_Funciones_total = null;
    private TouchSaleStatusHeader touchSaleStatusHeader;
    private boolean horizontalRowsExpanded = false;

    // vertical mode associated buttons
    private LinearLayout buttonEscape = null;
    private LinearLayout topButtonVisorBack = null;
    private LinearLayout buttonCustomer = null;
    private LinearLayout topButtonTable = null;
    private LinearLayout topButtonShowVisualTables = null;
    private LinearLayout btn_la_cuenta = null;
    private LinearLayout buttonWithWithoutLinearLayout=null;
    private LinearLayout topButtonFunction = null;

    private void setVerticalSellGridFixedCells(int rows) {
        View sellGridHost = getVerticalSellGridHost();
        if (sellGridHost == null) {
            return;
        }

        // Without a known cell size the grid keeps its current measured height instead of a row
        // count. The floor of 1 px avoids a zero-height host, and weight 0 keeps the parent from
        // stretching it.
        int gridHeight = Functions.currentMonitorCellSize == null
                ? lly_grid_items_venta.getHeight()
                : rows * Functions.currentMonitorCellSize.y;
        ViewGroup.LayoutParams params = sellGridHost.getLayoutParams();

        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
            linearParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            linearParams.height = Math.max(1, gridHeight);
            linearParams.weight = 0f;
            sellGridHost.setLayoutParams(linearParams);
        }

        // The grid itself then fills the host that was just sized.
        setVerticalSellGridContentMatchHost();
    }

    private View getVerticalSellGridHost() {
        // The host is the grid's direct parent. It is null when the grid is missing or has no View
        // parent, and callers then do nothing.
        if (lly_grid_items_venta != null && lly_grid_items_venta.getParent() instanceof View) {
            return (View) lly_grid_items_venta.getParent();
        }

        return null;
    }

    private void setVerticalSellGridContentMatchHost() {
        if (lly_grid_items_venta == null) {
            return;
        }

        ViewGroup.LayoutParams params = lly_grid_items_venta.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        lly_grid_items_venta.setLayoutParams(params);
    }

    private void setVerticalWorkspaceChildFillRemaining(View view) {
        if (view == null) {
            return;
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();

        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
            linearParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // A height of 0 with weight 1 is the LinearLayout idiom for taking all the space left
            // after the fixed siblings.
            linearParams.height = 0;
            linearParams.weight = 1f;
            view.setLayoutParams(linearParams);
            return;
        }

        // Params of any other type are replaced, which drops whatever margins they carried.
        view.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));
    }

    /**
     * Only the weight is cleared, so the view keeps its current height and stops sharing the
     * leftover space.
     */
    private void setVerticalWorkspaceChildFixed(View view) {
        if (view == null) {
            return;
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();

        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
            linearParams.weight = 0f;
            view.setLayoutParams(linearParams);
        }
    }

    /**
     * When the flag is off the panel keeps its own height; when it is on, it takes exactly the
     * bottom action bar height.
     */
    private void setVerticalMinimizedItemsPanelHeight() {
        if (!getResources().getBoolean(R.bool.tpvVerticalMinimizedItemsMatchBottomBar)) {
            setVerticalWorkspaceChildFixed(lly_botonera_articulos);
            return;
        }

        if (lly_botonera_articulos == null) {
            return;
        }

        ViewGroup.LayoutParams params = lly_botonera_articulos.getLayoutParams();
        LinearLayout.LayoutParams linearParams;

        if (params instanceof LinearLayout.LayoutParams) {
            linearParams = (LinearLayout.LayoutParams) params;
        } else {
            linearParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.tpvVerticalBottomActionBarHeight)
            );
        }

        linearParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        linearParams.height = getResources().getDimensionPixelSize(R.dimen.tpvVerticalBottomActionBarHeight);
        linearParams.weight = 0f;
        // The minimum height is cleared so it cannot push the panel above the bar height.
        lly_botonera_articulos.setMinimumHeight(0);
        lly_botonera_articulos.setLayoutParams(linearParams);
    }

    private void setVerticalContentPanelFillRemaining(LinearLayout view) {
        if (view == null) {
            return;
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();

        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
            linearParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            linearParams.height = 0;
            linearParams.weight = 1f;
            view.setLayoutParams(linearParams);
            return;
        }

        view.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));
    }

    @Override
    public void onBackPressed() {
        // A sale holding authorised card payments is not reset here when this question returns
        // true; the method returns before the exit prompt.
        if (Tpv.currentSell.existen_pagos_tarjeta_aut() && DialogFunctions.askQuestion(Tpv.activity,
                getString(R.string.ui_sale_with_payments),getString(R.string.ui_finish_payment_before_exit),
                getString(R.string.tpv_texto_ok),""
        )){
        return;
        };

        if(ver_log) AppLog.d("CDA", "onBackPressed Called");

        // The sale is reset only on "yes", and before finish(); "no" has no callback, so nothing
        // changes.
        DialogFunctions.askQuestionWithCallback(Tpv.activity,
                   getApplicationContext().getResources().getString(R.string.tpv_texto_estas_seguro_de_salir_del_TPV_title),
                   getApplicationContext().getResources().getString(R.string.tpv_texto_estas_seguro_de_salir_del_TPV),
                   getApplicationContext().getResources().getString(R.string.tpv_texto_si),
                   getApplicationContext().getResources().getString(R.string.tpv_texto_no),
                () -> {
                    // Bloque marcado si el usuario toca Si.
                    Tpv.currentSell.initializeSell();
                    finish();
                },
                null

          );

        return;
    }


    public void resizeMainScreen() {
        // Runs before any sizing so an idle status header is back in its normal state when
        // measured.
        if (touchSaleStatusHeader != null) {
            touchSaleStatusHeader.restoreIfIdle();
        }

        if (ver_log) {
            AppLog.d ( TAG,"resizeMainScreen:-redimensionar_pantalla-->Redimensiando" +
                    " Horizontal?" + Globals.opt_montar_pantalla_horizontal +
                    "(" + Functions.currentMonitorSize.x + "x" + Functions.currentMonitorSize.y + ")");
        }





        if (Globals.opt_montar_pantalla_horizontal) {
            if (ver_log) AppLog.d(TAG, "->Recalcular tamaños de objetos: horizontal");
            if (useHorizontalTabletRedesign()) {
                applyHorizontalWindowsLayout(false);
            } else {
            int add_bot_fun = 0;
            int add_grid = 0;
            if (Functions.currentCellX > 10) {
                // Columns beyond 10 are split, with half (rounded down) going to the sell grid
                // side and the rest to the visor side. For example, 13 columns gives extra 3,
                // add_bot_fun = 1 and add_grid = 2.
                add_bot_fun = (Functions.currentCellX - 10) >> 1;
                add_grid = Functions.currentCellX - 10 - add_bot_fun;
            }
            if (ver_log) {
                AppLog.d(TAG, "->Recalcular tamaños de add_grid=" + String.valueOf(add_bot_fun) + ": add_bot_fun" + String.valueOf(add_grid));
            }
            if (ver_log) AppLog.d(TAG, "->Colocar:lly_grid_items_venta->add_grid=" + String.valueOf(add_bot_fun) + "->add_bot_fun=" + String.valueOf(add_grid));
            // The row widths add up to currentCellX: (5 + add_bot_fun) + 1 + (4 + add_grid). Below
            // that, the 4-wide pad plus the 1-wide totals leave currentCellX - 5 for
            // lly_botonera_articulos.
            Functions.setFrameLayoutSizeInCell(lly_grid_items_venta, 5 + add_bot_fun, 5, false, "");
            Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_multi_precios, 5 + add_bot_fun, 2, false, "lly_botonera_articulos");
            Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_funciones_escape, 1, 5, false, "");
            Functions.setLinearLayoutSizeInCell(TAG, lly_visor, 4 + add_grid, 1, false, "");
            Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_aditivos, 4 + add_grid, 4, false, "");
            Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_funciones, 4 + add_grid, 4, false, "");
            Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_Tyc, 4 + add_grid, 4, false, "");
            Functions.setLinearLayoutSizeInCell(TAG, linearLayoutShowTablesScreenContainer, 4 + add_grid, 4, false, "linearLayoutShowTablesScreenContainer");
            Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_articulos, Functions.currentCellX - 5, 5, false, "");
            Functions.setLinearLayoutSizeInCell(TAG, lly_pad_numerico, 4, 5, false, "");
            Functions.setLinearLayoutSizeInCell(TAG, lly_Funciones_total, 1, 5, false, "");
            resizeHorizontalVisorQuickActionsToVisorHeight();
            }

        } else {
            if (ver_log) AppLog.d(TAG, "->Colocar:Dispositivo");
            int current_cell_y = Functions.currentCellY;
            if(buttonEscape!=null) Functions.setLinearLayoutSizeInCell(buttonEscape, 2, 2);
            if(buttonCustomer!=null) Functions.setLinearLayoutSizeInCell(buttonCustomer, 2, 2);
            if(topButtonTable!=null) Functions.setLinearLayoutSizeInCell(topButtonTable, 2, 2);
            if(topButtonShowVisualTables!=null) Functions.setLinearLayoutSizeInCell(topButtonShowVisualTables ,2,2);
            if(btn_la_cuenta!=null) Functions.setLinearLayoutSizeInCell(btn_la_cuenta, 2, 2);
            if (ver_log) AppLog.d(TAG, "->Colocar btn_mesa=");
            if (topButtonFunction !=null){
                Functions.setLinearLayoutSizeInCell(topButtonFunction, 2, 2);
                if (ver_log) AppLog.d(TAG, "->Colocar btn_funcion=");
            }
            if(topButtonVisorBack!=null) {
                Functions.setLinearLayoutSizeInCell(topButtonVisorBack,2,2);
                if (ver_log) AppLog.d(TAG, "->Colocar btn_visor_volver=");
            }



            if (buttonWithWithoutLinearLayout!=null) {
                Functions.setLinearLayoutSizeInCell(buttonWithWithoutLinearLayout,2,2);
                if (ver_log) AppLog.d(TAG, "->Colocar btn_con_sin=");
            }

            Tpv.resizeConfiguredVisorQuickActions();
            if (lly_botonera_botones_totales != null) {
                if (ver_log) AppLog.d(TAG, "->Colocar lly_botonera_botones_totales=");
                applyVerticalBottomActionBarLayout();
             }
            if (ver_log) AppLog.d(TAG, "->Colocar LLY Visor=");

            if (!resizeVerticalImageVisorHeader()) {
                Functions.setLinearLayoutSizeInCell(TAG, lly_visor, 8, 2, false, "lly_visor");
            }

            if (ver_log) AppLog.d(TAG, "->ver_Grid_articulos_venta_grande=" + Globals.ver_grid_articulos_venta_grande);

            if (Globals.ver_grid_articulos_venta_grande) {
                Functions.setFrameLayoutSizeInCell(lly_grid_items_venta, 10, 14, false, "lly_grid_items_venta grande");
                Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_articulos, 10, 2, false, "lly_botonera_articulos");
            } else {
                if ((!Tpv.botoneraItems.isBotoneraVisible()) && (!Tpv.botoneraAdditives.isVisible())) {
                    Functions.setFrameLayoutSizeInCell(lly_grid_items_venta, 10, 6, false, "lly_grid_items_venta pequeño");
                    Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_articulos, 10, 10, false, "lly_botonera_articulos");

                } else {
                    Functions.setFrameLayoutSizeInCell(lly_grid_items_venta, 10, 6, false, "lly_grid_items_venta pequeño");
                    Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_articulos, 10, 10, false, "lly_botonera_articulos");
                }
            }

            Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_multi_precios, 10, 4, false, "lly_botonera_articulos");
            Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_aditivos, 10, 10, false, "lly_botonera_aditivos");
            Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_Tyc, 10, 10, false, "lly_botonera_Tyc");
            Functions.setLinearLayoutSizeInCell(TAG, linearLayoutShowTablesScreenContainer, 10, 10, false, "lly_visual_mesas");
            Functions.setLinearLayoutSizeInCell(TAG, lly_botonera_funciones, 10, 10, false, "lly_botonera_funciones");
            Functions.setLinearLayoutSizeInCell(TAG, lly_pad_numerico, 10, 6, false, "lly_pad_numerico");
            applyVerticalWorkspaceDistribution();

        }



        //Redimensionar objetos

        Tpv.mi_visor.resizeObjects();
        // The horizontal tablet redesign always keeps the items panel maximised and reapplies the
        // expanded-rows toggle on every resize.
        if (useHorizontalTabletRedesign()) {
            Tpv.botoneraItems.setBotoneraMaximized(true);
            Tpv.botoneraItems.setHorizontalLayoutToggleState(horizontalRowsExpanded);
        } else {
            Tpv.botoneraItems.setBotoneraMaximized(!Globals.ver_grid_articulos_venta_grande);
        }
        Tpv.botoneraItems.resizeObjects(null);
        Tpv.botoneraFunctions.resizeObjects(null);
        // Additives and TYC panels are resized only while visible.
        if (Tpv.botoneraAdditives.isVisible()) Tpv.botoneraAdditives.resizeObjects(null);
        if (Tpv.botoneraTYC.isBotonera_visible()) Tpv.botoneraTYC.resizeObjects(null);
    }

    private boolean resizeVerticalImageVisorHeader() {
        if (Globals.opt_montar_pantalla_horizontal || getResources().getBoolean(R.bool.visorSimpleMode)
                || scrollViewVisor == null || buttonEscape == null || lly_visor == null) {
            // Returning false makes resizeMainScreen fall back to sizing lly_visor as 8x2 cells.
            return false;
        }

        int totalWidth = scrollViewVisor.getWidth();

        // getWidth() is 0 until the first layout pass, so the monitor width stands in for it then;
        // if both are unknown the header is left to the caller's cell sizing.
        if (totalWidth <= 0 && Functions.currentMonitorSize != null) {
            totalWidth = Functions.currentMonitorSize.x;
        }

        if (totalWidth <= 0) {
            return false;
        }

        // Escape button side and header height scale with the available width at a fixed 98:778
        // ratio, with a floor of 1 px. For example, a 1080 px width gives round(105840 / 778) =
        // 136.
        int imageHeight = Math.max(1, Math.round((float) (totalWidth * 98) / 778));
        int minImagePercent = getResources().getInteger(R.integer.visorVerticalImageMinHeightPercent);

        if (minImagePercent > 0) {
            // The percentage only ever raises the height. For example, 15 with a 1080 px width
            // forces at least 162 px.
            imageHeight = Math.max(imageHeight, Math.round(totalWidth * (minImagePercent / 100f)));
        }

        boolean paddedHeader = getResources().getBoolean(R.bool.visorVerticalPaddedHeader);

        if (paddedHeader && Functions.currentMonitorCellSize != null) {
            // With the padded header the height is at least two cell rows.
            imageHeight = Math.max(imageHeight, Functions.currentMonitorCellSize.y * 2);
        }

        // The escape button is square, so the visor gets the width left over. For example, 1080 -
        // 136 = 944 px.
        int visorWidth = Math.max(1, totalWidth - imageHeight);

        // The escape and back buttons are squares with the header height as their side.
        setViewSize(scrollViewVisor, totalWidth, imageHeight);
        setViewSize(buttonEscape, imageHeight, imageHeight);
        setViewSize(lly_visor, visorWidth, imageHeight);
        setViewSize(topButtonVisorBack, imageHeight, imageHeight);
        resizeVisorQuickDynamicActions(imageHeight);

        if (paddedHeader) {
            // The visor's parent is resized and centred so the shorter text strip sits in the
            // middle of the full-height header.
            View visorViewport = lly_visor.getParent() instanceof View ? (View) lly_visor.getParent() : null;

            if (visorViewport != null) {
                setViewSize(visorViewport, visorWidth, imageHeight);
                visorViewport.setBackgroundColor(getResources().getColor(R.color.ui_legacy_display_background));

                if (visorViewport instanceof LinearLayout) {
                    ((LinearLayout) visorViewport).setGravity(Gravity.CENTER);
                }
            }

            // The visor text strip uses a 98:680 ratio of its own width, capped at the header
            // height. For example, 944 px gives round(92512 / 680) = 136, so min(136, 136) = 136.
            int legacyTextHeight = Math.max(1, Math.round((float) (visorWidth * 98) / 680));
            setViewSize(lly_visor, visorWidth, Math.min(imageHeight, legacyTextHeight));
            scrollViewVisor.setBackgroundColor(getResources().getColor(R.color.ui_legacy_display_background));
            Tpv.resizeConfiguredVisorQuickActions();
        }

        AppLog.d(TAG, "resizeVerticalImageVisorHeader applied total=" + totalWidth
                + " escape=" + imageHeight + " visor=" + visorWidth + "x" + imageHeight);

        return true;
    }

    /**
     * The redesign applies only in horizontal mode and when the resource flag is also set.
     */
    private boolean useHorizontalTabletRedesign() {
        return Globals.opt_montar_pantalla_horizontal
                && getResources().getBoolean(R.bool.tpvHorizontalTabletRedesign);
    }

}
