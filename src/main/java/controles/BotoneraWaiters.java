/*
 * Shows a list of waiters as a paged grid of buttons inside a layout the caller supplies, and
 * handles a tap on a waiter. The constructor finds the views, styles them and wires the back and
 * next buttons. Those buttons change currentPage and rebuild the page. Cargar_Lista_Camareros
 * stores the list and shows page 0, or finishes the activity when the list is empty.
 * Montar_Lista_Camareros clamps the page, pads it to a full grid and installs a new adapter. The
 * adapter sizes each cell from cellWidth and cellHeight, which resizeObjects or a layout listener
 * measures. A tap on a named cell either passes the waiter to Tpv and closes, or opens the
 * number-entry screen to ask for the password.
 */
package controles;

import Pridario.Waiter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.app.R;

import functions.Functions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pantallas.ScreenGetNumber;

import pos.bralato.AppLog;
import pos.bralato.Globals;


public class BotoneraWaiters extends Activity implements View.OnClickListener {

    private static boolean show_log = false;
    /**
     * Replaced by a new adapter on every page build. The layout listener refreshes it when the
     * cell size changes.
     */
    private SpecialAdapterBotoneraWaiters adapter = null;
    String TAG="BotoneraWaiters";

    /**
     * Filled only when a non-empty cell is tapped, from the waiter at that list index.
     */
    public Waiter selectedWaiter = null;
    private GridView gridViewContainer = null;
    public List<Waiter> allWaiters = new ArrayList<>();

    private int gridRows = 4;
    private int gridColumns = 4;
    /**
     * Starts as 16 from the defaults. setRowsCols does not update it; only resizeObjects
     * recomputes it, so call resizeObjects before building a page with a different grid.
     */
    private int cellsPerPage = gridRows * gridColumns;
    private int currentPage = 0;
    /**
     * Placeholder pixel sizes that each cell uses until the grid has been measured.
     */
    private int cellWidth = 40;
    private int cellHeight = 40;


    private LinearLayout linearLayoutBotoneraContainer = null;
    private LinearLayout linearLayoutBotoneraTitleButtons = null;
    private Context ctx=null;
    private Button buttonBack;
    private Button buttonNext;
    private boolean modernButtonStyle = false;

    /**
     * vwParentRow must contain the grid, the title bar and the back, start and next buttons. Both
     * paging buttons stay disabled until Montar_Lista_Camareros sets them from the page count.
     */
    public BotoneraWaiters(Object binding, Context context, LinearLayout vwParentRow){
        logD(TAG,"Iniciar");
        this.ctx=context;
        // Read once here. Styling, cell layout and cell colours all branch on this value later.
        modernButtonStyle = Globals.useModernButtonStyle(context);

        this.linearLayoutBotoneraContainer=vwParentRow;
        gridViewContainer = (GridView )linearLayoutBotoneraContainer.findViewById(R.id.gridViewContainer);
        linearLayoutBotoneraTitleButtons = linearLayoutBotoneraContainer.findViewById(R.id.linearLayoutBotoneraTitleButtons);
        buttonBack = linearLayoutBotoneraContainer.findViewById(R.id.buttonBack);
        buttonNext = linearLayoutBotoneraContainer.findViewById(R.id.buttonNext);
        Button buttonExit = linearLayoutBotoneraContainer.findViewById(R.id.buttonStart);
        applyConfiguredStyle(buttonBack, buttonExit, buttonNext);
        buttonBack.setEnabled(false);
        buttonNext.setEnabled(false);
        // The handler only moves the page index. Montar_Lista_Camareros clamps it back into range
        // if it overshoots.
        buttonBack.setOnClickListener(v -> {
            if(v.isEnabled()) {
                this.currentPage--;
                this.Montar_Lista_Camareros();
            }
        });

        buttonNext.setOnClickListener(v -> {
            if(v.isEnabled()) {
                this.currentPage++;
                this.Montar_Lista_Camareros();
            }
        });
        BotoneraSwipeNavigator.attachToPager(TAG, linearLayoutBotoneraContainer, gridViewContainer, buttonBack, buttonNext);
    }
    public Context getCtx() {return ctx;}
    public void setCtx(Context p_ctx){ ctx=p_ctx;}

    public void setVisibility(boolean visible){
        logD(TAG,"setVisibility"+String.valueOf(visible));
        try {
            if (visible) {
                this.linearLayoutBotoneraContainer.setVisibility(View.VISIBLE);
            } else {
                this.linearLayoutBotoneraContainer.setVisibility(View.GONE);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each value is clamped to at least 1 so the page count and cell-size divisions never divide
     * by zero. For example, setRowsCols(0, 3) gives a 1 x 3 grid.
     */
    public void setRowsCols(int rows, int cols){
        this.gridRows=rows;
        if(this.gridRows<1)this.gridRows=1;
        this.gridColumns=cols;
        if(this.gridColumns<1)this.gridColumns=1;
    }

    /**
     * Applies the grid size, lays out the header for the active style and recomputes cellsPerPage.
     * Cell pixels are measured in a posted task, after layout, so the width and height are real
     * values. afterResize runs only once cellWidth and cellHeight are set, so callers can build
     * the first page there.
     */
    public void resizeObjects(Runnable afterResize){
        try {
            gridViewContainer.setNumColumns(gridColumns);
        } catch( Exception e) {
            e.printStackTrace();
        }
        if (!modernButtonStyle && !ClassicModalTheme.enabled(ctx)) {
            Functions.resizeInternalGridView(TAG, this.linearLayoutBotoneraContainer, gridViewContainer, 10, 10, 10, 8);
            Functions.resizeInternalLinearLayout(TAG, this.linearLayoutBotoneraContainer, linearLayoutBotoneraTitleButtons, 10, 10, 10, 2,null);
        } else {
            // The title bar height is the header row plus the action row plus the gap between
            // them, matching the two rows that applyConfiguredStyle builds in this mode.
            int gap = dimen(R.dimen.ui_grid_card_gap);
            gridViewContainer.setHorizontalSpacing(gap);
            gridViewContainer.setVerticalSpacing(gap);
            linearLayoutBotoneraTitleButtons.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dimen(R.dimen.ui_modal_header_height) + dimen(R.dimen.ui_modal_action_height)
                    + dimen(R.dimen.ui_modal_section_gap)));
            View gridWrap = (View) gridViewContainer.getParent();
            // Zero height with weight 1 lets the grid's parent take whatever height the title bar
            // leaves.
            LinearLayout.LayoutParams gridWrapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            if (ClassicModalTheme.enabled(ctx))
                gridWrapParams.topMargin = dimen(R.dimen.ui_modal_section_gap);
            gridWrap.setLayoutParams(gridWrapParams);
            gridViewContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        }
        cellsPerPage = gridRows * gridColumns;
        // Example: a width of 400, no padding, spacing 8 and 4 columns gives 400 - 24 = 376, so
        // each cell is 94 wide. Math.max(1, ...) keeps the size positive if the view has not been
        // laid out yet.
        gridViewContainer.post(() -> {
            int availableWidth = gridViewContainer.getWidth();
            int availableHeight = gridViewContainer.getHeight();
            int horizontalSpacing = gridViewContainer.getHorizontalSpacing();
            int verticalSpacing = gridViewContainer.getVerticalSpacing();
            availableWidth -= gridViewContainer.getPaddingLeft() + gridViewContainer.getPaddingRight()
                + horizontalSpacing * Math.max(0, gridColumns - 1);
            availableHeight -= gridViewContainer.getPaddingTop() + gridViewContainer.getPaddingBottom()
                + verticalSpacing * Math.max(0, gridRows - 1);
            cellWidth = Math.max(1, availableWidth / gridColumns);
            cellHeight = Math.max(1, availableHeight / gridRows);
            if (afterResize != null) afterResize.run();
        });
    }

    /**
     * Called once from the constructor. In modern or classic-modal mode it rebuilds the title bar
     * into a header row (the title plus a new exit button) and an action row (back and next at
     * equal weight). The original start button is kept only as the non-clickable title.
     */
    private void applyConfiguredStyle(Button back, Button title, Button next) {
        int bg = ctx.getResources().getColor(modernButtonStyle ? R.color.autonopos_background : R.color.sellScreenBackgroundColor);
        this.linearLayoutBotoneraContainer.setBackgroundColor(bg);
        linearLayoutBotoneraTitleButtons.setBackgroundColor(bg);
        gridViewContainer.setBackgroundColor(bg);
        int spacing = modernButtonStyle || ClassicModalTheme.enabled(ctx)
            ? ctx.getResources().getDimensionPixelSize(R.dimen.ui_grid_card_gap)
            : this.dp(4);
        gridViewContainer.setHorizontalSpacing(spacing);
        gridViewContainer.setVerticalSpacing(spacing);
        gridViewContainer.setPadding(0, 0, 0, 0);
        if (modernButtonStyle || ClassicModalTheme.enabled(ctx)) {
            // The padding is set to 0 above, so only the spacing is subtracted here. The adapter
            // is refreshed only when a size really changes, which avoids redrawing on every layout
            // pass. The refresh reruns getView, and getView applies the new size.
            gridViewContainer.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                int newCellWidth = Math.max(1, (gridViewContainer.getWidth()
                    - gridViewContainer.getHorizontalSpacing() * Math.max(0, gridColumns - 1)) / gridColumns);
                int newCellHeight = Math.max(1, (gridViewContainer.getHeight()
                    - gridViewContainer.getVerticalSpacing() * Math.max(0, gridRows - 1)) / gridRows);
                if (newCellWidth != cellWidth || newCellHeight != cellHeight) {
                    cellWidth = newCellWidth;
                    cellHeight = newCellHeight;
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            });
        }

        for (Button button : new Button[] {back, next}) {
            button.setBackgroundResource(modernButtonStyle ? R.drawable.modern_rounded_nav_button_bg : R.drawable.classic_bottom_action_button);
            button.setTextColor(ctx.getResources().getColor(modernButtonStyle ? R.color.ui_navigation_text : R.color.ui_legacy_action_text));
            button.setAllCaps(false);
            button.setIncludeFontPadding(false);
            button.setMinHeight(0);
            button.setMinWidth(0);
            button.setStateListAnimator(null);
        }
        title.setBackgroundResource(modernButtonStyle ? R.drawable.modern_botonera_title_flat_bg : R.drawable.style_title_show_screen);
        title.setTextColor(modernButtonStyle ? ctx.getResources().getColor(R.color.ui_header_text) : ctx.getResources().getColor(R.color.titleLabelTextColor));
        title.setAllCaps(false);
        title.setIncludeFontPadding(false);
        title.setClickable(false);
        title.setFocusable(false);
        title.setStateListAnimator(null);
        if (modernButtonStyle || ClassicModalTheme.enabled(ctx)) {
            // Each button must be detached from its current parent before it is added to the new
            // rows, because addView throws an IllegalStateException for a view that already has a
            // parent.
            for (Button button : new Button[] {title, back, next}) ((ViewGroup) button.getParent()).removeView(button);
            linearLayoutBotoneraTitleButtons.removeAllViews();
            linearLayoutBotoneraTitleButtons.setOrientation(LinearLayout.VERTICAL);
            linearLayoutBotoneraTitleButtons.setPadding(0, 0, 0, 0);
            LinearLayout header = new LinearLayout(ctx);
            header.setBackgroundResource(R.drawable.modern_kitchen_header_bg);
            linearLayoutBotoneraTitleButtons.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dimen(R.dimen.ui_modal_header_height)));
            title.setBackgroundColor(Color.TRANSPARENT);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(R.dimen.ui_type_body_18sp));
            title.setPadding(dp(6), 0, dp(6), 0);
            header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            Button exit = new Button(ctx);
            exit.setText(R.string.botoneras_boton_salir);
            exit.setBackgroundResource(R.drawable.modern_header_end_button_bg);
            exit.setTextColor(ctx.getResources().getColor(R.color.ui_navigation_text));
            exit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(R.dimen.ui_type_body_15sp));
            exit.setAllCaps(false);
            exit.setIncludeFontPadding(false);
            exit.setPadding(dp(4), 0, dp(4), 0);
            header.addView(exit, new LinearLayout.LayoutParams(
                dimen(R.dimen.ui_modal_header_exit_width),
                LinearLayout.LayoutParams.MATCH_PARENT));
            ModalButtonAppearance.apply(exit, R.drawable.ui_icon_exit);
            // ctx must be an Activity here, and in the other casts in this class.
            exit.setOnClickListener(v -> ((Activity) ctx).onBackPressed());
            if (ClassicModalTheme.enabled(ctx)) {
                ClassicModalTheme.header(header);
                ClassicModalTheme.button(exit);
                // Under the classic modal theme this removes the icon drawables so the exit button
                // shows text only.
                exit.setCompoundDrawables(null, null, null, null);
                title.setTextColor(ctx.getResources().getColor(R.color.ui_classic_modal_header_text));
            }

            LinearLayout actions = new LinearLayout(ctx);
            LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dimen(R.dimen.ui_modal_action_height));
            actionsParams.topMargin = dimen(R.dimen.ui_modal_section_gap);
            linearLayoutBotoneraTitleButtons.addView(actions, actionsParams);
            for (Button button : new Button[] {back, next}) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                params.setMargins(dp(2), 0, dp(2), 0);
                actions.addView(button, params);
                if (ClassicModalTheme.enabled(ctx)) ClassicModalTheme.button(button);
            }
        }
    }

    /**
     * Converts a dimension resource into whole pixels for the current screen.
     */
    private int dimen(int id) { return ctx.getResources().getDimensionPixelSize(id); }

    /**
     * Scales dp to pixels and rounds. For example, 4 dp at density 2.0 gives 8 px.
     */
    private int dp(int value) { return Math.round(value * ctx.getResources().getDisplayMetrics().density); }


    /**
     * Stores the given list itself and always restarts at the first page.
     */
    public void Cargar_Lista_Camareros(List<Waiter> theAllWaiters) {
        logD(TAG,"Cargar_Lista_Camareros contenedor de grupos...");
        this.allWaiters = theAllWaiters;
        this.currentPage = 0;
        this.Montar_Siguiente_Familia();
    }
    public void Montar_Siguiente_Familia(){
        logD(TAG,"Montar_Siguiente_Familia");
        // An empty list leaves nothing to pick, so the hosting activity is finished instead of
        // showing a blank grid.
        if (this.allWaiters.size()==0) {
            // No waiters to show: close the screen
            ((Activity) this.ctx).finish();
        } else {
            this.Montar_Lista_Camareros();
        }
    }
    public void Montar_Lista_Camareros(){
        // This is the last page index rather than a count. With 16 cells per page, 17 waiters give
        // 16 / 16 = 1 (pages 0 and 1), 16 waiters give 15 / 16 = 0, and 0 waiters give -1 / 16 =
        // 0, because Java division truncates toward zero.
        int numeroPaginas = (int) Math.max(0, (this.allWaiters.size()-1)/ this.cellsPerPage);
        this.currentPage = Math.max(0, this.currentPage);
        this.currentPage = Math.min(this.currentPage, numeroPaginas);
        this.buttonBack.setEnabled(this.currentPage > 0);
        this.buttonNext.setEnabled(this.currentPage < numeroPaginas);
        // Fill the page, padding with empty cells
        ArrayList<HashMap<String, String>> fillMapsGrid = new ArrayList<>();
        HashMap<String, String> item = null;
        // Always adds exactly cellsPerPage entries. For example, page 1 with 17 waiters covers
        // indices 16 to 31: index 16 is a waiter and the 15 after it are blank.
        for (int i = currentPage*this.cellsPerPage; i < (this.cellsPerPage + (currentPage*this.cellsPerPage)); i++) {
            if(i < this.allWaiters.size()){
                item = this.allWaiters.get(i).getMap();
            }
            else{
                // A blank entry has an empty nombre, and that empty name is what the colour and
                // click code test for to recognise a padding cell.
                item = new HashMap<String, String>();
                item.put("codcamarero", "");
                item.put("id_camarero", "");
                item.put("id_grupo", "");
                item.put("nombre", "");
                item.put("pass", "");
                item.put("tarjeta", "");
            }
            fillMapsGrid.add(item);
        }

        // These keys are bound to views of the same index in detalle_camareros. id_grupo is left
        // unbound.
        String[] keys= new String[] {"codcamarero","id_camarero","nombre", "pass", "tarjeta"};
        int[] fields= new int[] {
                R.id.codcamarero,
                R.id.id_camarero,
                R.id.objName,
                R.id.pass,
                R.id.tarjeta
        };

        this.adapter = new SpecialAdapterBotoneraWaiters(
                this.getCtx(),
                fillMapsGrid,
                R.layout.detalle_camareros,
                keys,
                fields
        );

        this.gridViewContainer.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * SimpleAdapter binds the map text into each cell. This subclass then forces the cell size,
     * colour, font size, click handling and swipe handling.
     */
    public class SpecialAdapterBotoneraWaiters extends SimpleAdapter{
        public SpecialAdapterBotoneraWaiters(Context context, List<HashMap<String, String>> items, int resource, String[] from,
                                             int[] to){
            super(context,items,resource,from,to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The text must be bound first, because the colour and click logic below read the
            // bound name.
            final View view = super.getView(position, convertView, parent);
            final LinearLayout linearLayoutButtonObjectFamilyContainer = (LinearLayout)view.findViewById(R.id.linearLayoutButtonWaiterContainer);

            final ViewGroup.LayoutParams params = linearLayoutButtonObjectFamilyContainer.getLayoutParams();
            params.width = cellWidth;
            params.height = cellHeight;
            linearLayoutButtonObjectFamilyContainer.setLayoutParams(params);
            // In the modern or classic-modal style, the cell's padding and margins are cleared so
            // the measured cell fills its slot exactly.
            if (modernButtonStyle || ClassicModalTheme.enabled(ctx)) {
                linearLayoutButtonObjectFamilyContainer.setPadding(0, 0, 0, 0);
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) params).setMargins(0, 0, 0, 0);
                    linearLayoutButtonObjectFamilyContainer.setLayoutParams(params);
                }
            }

            TextView textViewObjectName = (TextView)view.findViewById(R.id.objName);

            setButtonColorWaiter(view);

            // buttonsFontSize is a string. A value of 0 means the name auto-sizes between 10 and
            // 50 sp in steps of 1; any other number sets a fixed size in sp.
            if( Integer.valueOf(Globals.buttonsFontSize) == 0 ){
                textViewObjectName.setAutoSizeTextTypeUniformWithConfiguration(10, 50, 1, TypedValue.COMPLEX_UNIT_SP);
            }else{
                textViewObjectName.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.valueOf(Globals.buttonsFontSize));
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logD(TAG,"Click en camarero");
                    TextView textViewObjectName = (TextView)view.findViewById(R.id.objName);
                    TextView textViewId = (TextView)view.findViewById(R.id.id_camarero);

                    // An empty name marks a padding cell, so a tap on it does nothing.
                    if( textViewObjectName.getText().toString().equals("")){
                        logD(TAG,"botn sin datos:");
                    }else{
                        // Converts the position within the page into a list index using the page
                        // shown at tap time. For example, page 1, position 3, with 16 cells per
                        // page gives 19.
                        int selectedPostion = (currentPage*cellsPerPage) + position;
                        selectedWaiter = new Waiter();

                        selectedWaiter.set_from_camarero(allWaiters.get(selectedPostion));

                        // A waiter with no password is selected at once and the screen closes.
                        // Otherwise the password has to be entered first.
                        if (selectedWaiter.getPass().equals("")) {
                            Tpv.Camarero_seleccionado(selectedWaiter);
                            ((Activity)ctx).finish();
                        } else {
                            logD(TAG,"Pedir_Clave_Camareros");
                            // Pedir clave camarero
                            Globals.Peticion_Numero_comparar_con_Clave = selectedWaiter.getPass();

                            // Position to return
                            Globals.Ultimo_Estado = Globals.Posicion_Actual.Pedir_Clave_Camarero;


                            Intent i1 = new Intent(ctx, ScreenGetNumber.class);
                            i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The prompt is the string resource with the waiter's name inserted.
                            i1.putExtra("title", String.format(
                                    ctx.getResources().getString(R.string.botonera_waiters_ask_password),
                                    selectedWaiter.getNombre()
                            ));
                            i1.putExtra("defaultValue", "");
                            i1.putExtra("password",selectedWaiter.getPass());
                            ctx.startActivity(i1);
                            logD(TAG,"Pedir_Clave_Camarero FIN");
                        }

                    }
                }
            });
            // Every cell gets the swipe navigator with the same back and next buttons, so swipes
            // that start on a cell are handled too.
            BotoneraSwipeNavigator.attach(TAG, view, buttonBack, buttonNext);
            return view;
        }
    }
    /**
     * Blank cells get transparent text and an empty-cell background. Named cells get the item
     * background and a readable text colour, both chosen by style.
     */
    private void setButtonColorWaiter(View view){
        TextView textViewObjectName = (TextView)view.findViewById(R.id.objName);

        if( textViewObjectName.getText().toString().equals("")){
            try {
                textViewObjectName.setBackgroundResource(
                        modernButtonStyle ? R.drawable.modern_kitchen_item_bg : R.drawable.botonera_azul_boton_familia_vacia);
                textViewObjectName.setTextColor(Color.TRANSPARENT);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else{
            try {
                textViewObjectName.setBackgroundResource(modernButtonStyle ? R.drawable.modern_kitchen_item_bg : R.drawable.classic_waiter_item);
                textViewObjectName.setTextColor(modernButtonStyle ? ctx.getResources().getColor(R.color.autonopos_text) : ctx.getResources().getColor(R.color.ui_legacy_action_text));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * show_log is false and nothing in this class changes it, so these calls log nothing.
     */
    private static void logD(String TAG, String mensaje){
        if(show_log)AppLog.d(TAG,mensaje);
    }
}
