/*
 * Shows a paged grid of family shortcuts laid over the article button panel in the horizontal
 * touch layout, with home, previous, next and back buttons. A toggle switches between this grid
 * and the functions panel. Families are read from the Familias table by parent id and filtered by
 * today's visibility column. Tapping a family opens its articles, and if it has sub-families it
 * moves down into them after pushing the current parent and page onto a history stack. The fields
 * parent, page, nodes and history are the shared state that render turns into enabled buttons and
 * adapter contents.
 */
package controles;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;

import functions.Functions;

import java.util.ArrayList;
import java.util.Calendar;

import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.Globals;
import pos.bralato.testcontrol.DemoTargetRegistry;

public final class TouchFamilyShortcuts {
    private final Activity screen;
    private final BotoneraItems articles;
    private final LinearLayout functionsHeader;
    private final LinearLayout header;
    private final LinearLayout root;
    private final GridView grid;
    private final Button previous;
    private final Button next;
    private final Button back;
    private final Button toggle;
    private final View escape;
    /**
     * True while the family grid is visible rather than the functions panel.
     */
    private boolean showing;
    /**
     * Set when payment mode hides the families, so that leaving payment mode brings them back only
     * after such a call.
     */
    private boolean paymentFunctionsActive;
    /**
     * Family whose children are listed now. It starts at the configured root family.
     */
    private int parent;
    /**
     * Zero-based page over nodes. render clamps it to the last page that has items.
     */
    private int page;
    /**
     * Placeholder grid size used until resize reads it from Globals.
     */
    private int rows = 4;
    private int columns = 4;
    /**
     * Children of parent in query order. They are replaced in full by load.
     */
    private final ArrayList<Node> nodes = new ArrayList<>();
    /**
     * Stack of {parent, page} pairs. open pushes onto it and the back button pops from it.
     */
    private final ArrayList<int[]> history = new ArrayList<>();
    private final FamilyAdapter adapter = new FamilyAdapter();

    /**
     * Throws IllegalArgumentException unless the touch sale style and the horizontal layout are
     * both on. It inflates a second copy of the article panel layout to use as this overlay.
     */
    public TouchFamilyShortcuts(Activity screen, FrameLayout outer, BotoneraItems articles,
                                Button functionsToggle, View escape) {
        if (!TouchSaleAppearance.enabled(screen) || !Globals.opt_montar_pantalla_horizontal) {
            throw new IllegalArgumentException("Touch horizontal only");
        }
        this.screen = screen;
        this.articles = articles;
        toggle = functionsToggle;
        this.escape = escape;
        functionsHeader = (LinearLayout) outer.findViewById(R.id.linearLayoutBotoneraTitleButtons);
        showing = screen.getResources().getBoolean(R.bool.ui_touch_start_with_families);
        parent = articles.getConfiguredRootFamilyId();
        root = (LinearLayout) LayoutInflater.from(screen).inflate(R.layout.botonera_articulos, outer, false);
        // Gives the copy's root, header and grid ids of their own, separate from those of the
        // panel layout it was inflated from.
        root.setId(R.id.touchFamilyShortcutsRoot);
        header = (LinearLayout) root.findViewById(R.id.lly_botonera_articulos_titulo);
        header.setId(R.id.touchFamilyShortcutsHeader);
        grid = (GridView) root.findViewById(R.id.gridViewItemsContainer);
        grid.setId(R.id.touchFamilyShortcutsGrid);
        // Hides the copy's expand/collapse row and its own functions toggle. The toggle button
        // passed in is used instead.
        View container = (View) root.findViewById(R.id.buttonExpandCollapse).getParent();
        container.setVisibility(View.GONE);
        root.findViewById(R.id.touchFunctionsToggle).setVisibility(View.GONE);
        Button start = (Button) root.findViewById(R.id.buttonStart);
        previous = (Button) root.findViewById(R.id.buttonPrevious);
        next = (Button) root.findViewById(R.id.buttonNext);
        back = (Button) root.findViewById(R.id.buttonBack);
        Button[] buttons = new Button[]{start, previous, next, back};
        for (Button button : buttons) {
            button.setBackgroundResource(R.drawable.modern_nav_button_bg);
            button.setTextColor(screen.getResources().getColor(R.color.ui_text));
            button.setAllCaps(false);
            TouchSaleAppearance.navigation(button);
        }
        // Home goes back to the configured root family, resets to page 0 and clears the history,
        // then reloads from the database.
        start.setOnClickListener(v -> {
            parent = articles.getConfiguredRootFamilyId();
            page = 0;
            history.clear();
            load();
        });
        previous.setOnClickListener(v -> {
            if (page > 0) {
                page--;
                render();
            }
        });
        next.setOnClickListener(v -> {
            // Moves on only if a later page has items. With a capacity of 16 and 20 nodes, page 0
            // gives 16 < 20, so the grid moves to page 1.
            if ((page + 1) * capacity() < nodes.size()) {
                page++;
                render();
            }
        });
        // Restores the last saved parent and page, then reloads that level's children.
        back.setOnClickListener(v -> {
            if (!history.isEmpty()) {
                int[] state = history.remove(history.size() - 1);
                parent = state[0];
                page = state[1];
                load();
            }
        });
        DemoTargetRegistry.register("touch_families_nav:home", start, "Inicio familias");
        DemoTargetRegistry.register("touch_families_nav:previous", previous, "Anterior familias");
        DemoTargetRegistry.register("touch_families_nav:next", next, "Siguiente familias");
        DemoTargetRegistry.register("touch_families_nav:back", back, "Atrás familias");
        grid.setAdapter(adapter);
        root.setVisibility(showing ? View.VISIBLE : View.GONE);
        // Adds the overlay right after the article panel container, so the FrameLayout draws it on
        // top of that panel. The additives view is then brought to the front so it stays above the
        // overlay.
        int index = outer.indexOfChild(outer.findViewById(R.id.linearLayoutBotoneraContainer));
        outer.addView(root, index + 1, new FrameLayout.LayoutParams(-1, -1));
        View additives = outer.findViewById(R.id.linearLayoutBotoneraAdditives);
        if (additives != null) additives.bringToFront();
        // A change in the root's size recomputes the grid. A change in the grid's size only
        // redraws the cells, because each cell is sized from the grid's current width and height.
        root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) resize();
        });
        grid.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) adapter.notifyDataSetChanged();
        });
        functionsToggle.setVisibility(View.VISIBLE);
        functionsToggle.setOnClickListener(v -> showFamilies(!showing));
        // Loads at start only when families show first. Otherwise the load waits until
        // showFamilies turns them on.
        if (showing) {
            load();
            resize();
        }
        updateToggle();
        DemoTargetRegistry.register("touch_nav:toggle_functions", functionsToggle, "Ver funciones / Ver familias");
        BotoneraSwipeNavigator.attachToPager("TouchFamilies", root, grid, previous, next);
    }

    /**
     * Entering payment mode always hides the families. Leaving it shows them again only after an
     * earlier call had entered payment mode.
     */
    public void setPaymentMode(boolean payment) {
        if (payment) {
            paymentFunctionsActive = true;
            showFamilies(false);
        } else if (paymentFunctionsActive) {
            paymentFunctionsActive = false;
            showFamilies(true);
        }
    }

    /**
     * Showing the grid always reloads and resizes, so the list reflects the database at the moment
     * the grid is shown.
     */
    private void showFamilies(boolean value) {
        showing = value;
        root.setVisibility(value ? View.VISIBLE : View.GONE);
        if (showing) {
            load();
            resize();
        }
        updateToggle();
    }

    /**
     * Moves the escape view to index 0 of the header of whichever panel is visible, removing it
     * from its current parent first. The header rows and the toggle row are then restyled, and the
     * toggle label names the panel not shown.
     */
    private void updateToggle() {
        LinearLayout destination = showing ? header : functionsHeader;
        if (escape.getParent() != destination) {
            if (escape.getParent() instanceof ViewGroup) {
                ((ViewGroup) escape.getParent()).removeView(escape);
            }
            LinearLayout.LayoutParams start = (LinearLayout.LayoutParams)
                    destination.findViewById(R.id.buttonStart).getLayoutParams();
            destination.addView(escape, 0, new LinearLayout.LayoutParams(0, -1, start.weight));
        }
        TouchSaleAppearance.navigationRow(header);
        TouchSaleAppearance.navigationRow(functionsHeader);
        TouchSaleAppearance.navigationRow((LinearLayout) toggle.getParent());
        toggle.setText(showing ? R.string.touch_show_functions : R.string.touch_show_families);
        toggle.setContentDescription(toggle.getText());
        TouchSaleAppearance.navigation(toggle);
    }

    /**
     * Clamps rows and columns to at least 1 so capacity is never zero, because render and the
     * adapter divide by it. The header and grid heights are set only after the root has been
     * measured.
     */
    public void resize() {
        rows = Math.max(1, Globals.botoneraFunctionsRows);
        columns = Math.max(1, Globals.botoneraFunctionsCols);
        grid.setNumColumns(columns);
        if (root.getHeight() > 0) {
            header.setLayoutParams(new LinearLayout.LayoutParams(-1,
                    screen.getResources().getDimensionPixelSize(R.dimen.touch_nav_height)));
            grid.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1f));
        }
        render();
    }

    private int capacity() {
        return rows * columns;
    }

    /**
     * Builds an SQL fragment that keeps families whose visibleN column for today is non-zero, with
     * N the Monday-first day index from Functions. When not connected to the cloud, it also keeps
     * only rows with tipo_recarga=0.
     */
    private String visibility() {
        int day = Functions.getDayOfWeekMondayFirst(Calendar.getInstance());
        return " AND visible" + day + " <> 0 " + (Globals.versionCloudConnected ? "" : " AND tipo_recarga=0 ");
    }

    /**
     * Returns an empty list when no database is available. Only rows with id_articulo=0 and a
     * blank plu are kept, ordered by orden and then nombre, and a null colour becomes 0.
     * try-with-resources closes the cursor even if reading a row throws.
     */
    private ArrayList<Node> children(int parent) {
        ArrayList<Node> output = new ArrayList<>();
        SQLiteDatabase database = DatabaseProvider.get();
        if (database == null) return output;
        String sql = "SELECT DISTINCT id_familia,nombre,orden,COALESCE(color,0) FROM Familias "
                + "WHERE id_padre=? AND id_articulo=0 AND TRIM(COALESCE(plu,''))='' "
                + visibility() + " ORDER BY orden,nombre";
        try (Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(parent)})) {
            while (cursor.moveToNext()) {
                output.add(new Node(cursor.getInt(0), cursor.getString(1), cursor.getInt(3)));
            }
        }
        return output;
    }

    /**
     * Queries before clearing nodes, so a failed query leaves the old list on screen and only logs
     * a warning.
     */
    private void load() {
        try {
            ArrayList<Node> loaded = children(parent);
            nodes.clear();
            nodes.addAll(loaded);
            render();
        } catch (Exception e) {
            AppLog.w("TouchFamilies", "Cannot load family shortcuts", e);
        }
    }

    private void render() {
        // Clamps page to the last page that has items. With 20 nodes and a capacity of 16, the
        // last page is 19 / 16 = 1. With no nodes, -1 / 16 truncates to 0, so the page becomes 0.
        page = Math.min(page, Math.max(0, (nodes.size() - 1) / capacity()));
        previous.setEnabled(page > 0);
        next.setEnabled((page + 1) * capacity() < nodes.size());
        back.setEnabled(!history.isEmpty());
        adapter.notifyDataSetChanged();
    }

    /**
     * The articles of the tapped family are always opened. The grid moves down a level only when
     * the family has children, so tapping a leaf keeps the current level and page.
     */
    private void open(Node node) {
        try {
            boolean leaf = children(node.id).isEmpty();
            articles.openFamilyArticlesFromTouch(node.id);
            if (!leaf) {
                history.add(new int[]{parent, page});
                parent = node.id;
                page = 0;
                load();
            }
        } catch (Exception e) {
            AppLog.w("TouchFamilies", "Cannot open family shortcut", e);
        }
    }

    /**
     * One family row: its id, its name, and a colour that is 0 when the database value is null.
     */
    private static final class Node {
        final int id;
        final String name;
        final int color;

        Node(int id, String name, int color) {
            this.id = id;
            this.name = name;
            this.color = color;
        }
    }

    private final class FamilyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Number of items on the current page. With 20 nodes, a capacity of 16 and page 1,
            // this is min(16, 4) = 4.
            return Math.min(capacity(), Math.max(0, nodes.size() - page * capacity()));
        }

        @Override
        public Object getItem(int position) {
            // Grid positions are offset by the number of items on the earlier pages.
            return nodes.get(page * capacity() + position);
        }

        @Override
        public long getItemId(int position) {
            return ((Node) getItem(position)).id;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Node node = (Node) getItem(position);
            // Inflates a new cell on every call and sizes its button to one grid slot: the inner
            // width divided by columns and the inner height divided by rows, each at least 1 px.
            View cell = LayoutInflater.from(screen).inflate(R.layout.detalle_listado_articulos, parent, false);
            LinearLayout button = (LinearLayout) cell.findViewById(R.id.linearLayoutButtonContainer);
            int cellWidth = Math.max(1, (grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight()) / columns);
            int cellHeight = Math.max(1, (grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom()) / rows);
            ViewGroup.LayoutParams buttonParams = button.getLayoutParams();
            buttonParams.width = cellWidth;
            buttonParams.height = cellHeight;
            button.setLayoutParams(buttonParams);
            ImageView illustration = (ImageView) cell.findViewById(R.id.imagen_boton);
            TextView name = (TextView) cell.findViewById(R.id.objName);
            name.setText(node.name);
            name.setTextSize(0, screen.getResources().getDimension(R.dimen.touch_family_shortcut_text_size));
            GridButtonAppearance.card(screen, cell, button, illustration, true, false, node.color);
            // A resource flag chooses between the family image and the article-style content with
            // empty text.
            if (screen.getResources().getBoolean(R.bool.ui_grid_family_images)) {
                GridButtonAppearance.family(screen, name, node.id, cellWidth, cellHeight);
            } else {
                GridButtonAppearance.article(screen, name, "", false, cellWidth, cellHeight);
            }
            cell.setOnClickListener(v -> open(node));
            // Registers each cell under a key built from its family id.
            DemoTargetRegistry.register("touch_family:" + node.id, cell, node.name);
            return cell;
        }
    }
}
