/*
 * Rebuilds the top of ScreenShowSalonVisual into a toolbar with floor tabs, plus a row of lounge
 * tabs. It remembers the last floor and lounge per navigation scope in shared preferences.
 * initialSalon picks the lounge to open from those values, falling back to the first floor that
 * has lounges, then to any lounge, then to 0. The constructor moves the existing reset, info and
 * exit buttons into the toolbar and calls selectionChanged, which saves the current selection and
 * rebuilds both tab rows. Tab clicks call screen.switchToTableManagerSalon. The controls and
 * actions containers are not attached to the screen here and are left for the caller to add.
 */
package pos.bralato.tablelayout;

import Pridario.Salon;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;

import java.util.List;

import pantallas.ScreenShowSalonVisual;

import pos.bralato.DatabaseProvider;
import pos.bralato.testcontrol.DemoTargetRegistry;

/**
 * Floor and lounge tabs for the table manager, built into the existing
 * ScreenShowSalonVisual layout.
 */
public final class TableSalonNavigation {
    private final ScreenShowSalonVisual screen;
    private final LinearLayout floors;
    private final LinearLayout lounges;
    private final LinearLayout controls;
    private final LinearLayout actions;
    private final SharedPreferences preferences;
    /**
     * Prefixes the preference keys "<scope>:floor" and "<scope>:lounge:<floorId>", so each scope
     * keeps its own selection.
     */
    private final String scope;

    public static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("table_manager_navigation", Context.MODE_PRIVATE);
    }

    /**
     * Returns a lounge id, or 0 when there is no cloud layout, no current session, or no lounge at
     * all.
     */
    public static int initialSalon(Context context) {
        if (!CloudTableLayoutManager.hasCloudLayout(DatabaseProvider.get())) return 0;
        TableSessionReader reader = new TableSessionReader(context);
        if (!reader.current()) return 0;
        SharedPreferences prefs = preferences(context);
        String scope = reader.navigationScope();
        int floorId = prefs.getInt(scope + ":floor", 0);
        List<Salon> floors = CloudTableLayoutManager.loadFlorsAsSalons(DatabaseProvider.get());
        // When there are no floors, a remembered floor id of 0 still counts as existing, so the
        // lounges of floor 0 get tried.
        boolean floorStillExists = floors.isEmpty() && floorId == 0;
        for (Salon salon : floors) {
            // Ids are parsed with Integer.parseInt, so a non-numeric id throws
            // NumberFormatException here.
            floorStillExists |= Integer.parseInt(salon.getId_salon()) == floorId;
        }
        if (floorStillExists) {
            List<Salon> lounges = CloudTableLayoutManager.loadLoungesAsSalons(DatabaseProvider.get(), floorId);
            if (!lounges.isEmpty()) {
                return preferred(lounges, prefs.getInt(scope + ":lounge:" + floorId, 0));
            }
        }
        for (Salon floor : floors) {
            int id = Integer.parseInt(floor.getId_salon());
            List<Salon> lounges = CloudTableLayoutManager.loadLoungesAsSalons(DatabaseProvider.get(), id);
            if (!lounges.isEmpty()) {
                return preferred(lounges, prefs.getInt(scope + ":lounge:" + id, 0));
            }
        }
        List<Salon> lounges = CloudTableLayoutManager.loadLoungesAsSalons(DatabaseProvider.get());
        return lounges.isEmpty() ? 0 : preferred(lounges, 0);
    }

    /**
     * Returns the remembered id if it is among the lounges, otherwise the first lounge's id; the
     * list must not be empty. Example: lounges 5 and 7 with remembered 9 give 5.
     */
    private static int preferred(List<Salon> lounges, int remembered) {
        for (Salon salon : lounges) if (Integer.parseInt(salon.getId_salon()) == remembered) return remembered;
        return Integer.parseInt(lounges.get(0).getId_salon());
    }

    /**
     * Looks up the floor of the session's current lounge, giving 0 when that lounge has no row.
     */
    private int floorOfSalon() {
        try (Cursor cursor = DatabaseProvider.get().rawQuery(
                "SELECT flor_id FROM cloud_table_layout_lounges WHERE id=?",
                new String[]{String.valueOf(screen.sessionSalonId())})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public TableSalonNavigation(ScreenShowSalonVisual screen, TableSessionReader reader) {
        this.screen = screen;
        preferences = preferences(screen);
        scope = reader.navigationScope();

        // The cast requires the content root's first child to be a LinearLayout. Its first child,
        // the original grid, is removed, and the toolbar takes index 0.
        LinearLayout content = (LinearLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        View originalGrid = content.getChildAt(0);
        View reset = screen.findViewById(R.id.btn_salon_visual_reset);
        View info = screen.findViewById(R.id.btn_salon_visual_info);
        View exit = screen.findViewById(R.id.btn_salon_visual_salir);
        // Detaches each button from its old parent first, because Android throws when a view that
        // already has a parent is added to another.
        for (View view : new View[]{reset, info, exit}) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        content.removeView(originalGrid);

        LinearLayout root = new LinearLayout(screen);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setBackgroundResource(R.drawable.bg_salon_visual_panel);
        int padding = dim(R.dimen.ui_tm_padding);
        root.setPadding(padding, padding, padding, padding);
        int control = dim(R.dimen.ui_tm_control_height);
        root.addView(reset, new LinearLayout.LayoutParams(control, control));
        reset.setContentDescription(screen.getString(R.string.table_manager_sync));
        TextView title = new TextView(screen);
        title.setText(R.string.table_manager_title);
        title.setTextColor(screen.getResources().getColor(R.color.ui_salon_toolbar_text));
        title.setPadding(padding, 0, padding, 0);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                screen.getResources().getDimension(R.dimen.ui_type_body_14sp));
        // The title appears only on screens at least 600dp wide.
        if (screen.getResources().getConfiguration().screenWidthDp >= 600) {
            root.addView(title);
        }
        floors = new LinearLayout(screen);
        // Weight 1 with zero width lets the floor tabs take the space left between the reset
        // button and the trailing actions.
        root.addView(scroll(floors), new LinearLayout.LayoutParams(0, control, 1));
        for (View action : new View[]{info, exit}) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(control, control);
            params.leftMargin = dim(R.dimen.ui_tm_gap);
            root.addView(action, params);
        }
        content.addView(root, 0, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Wide screens put the lounge tabs and the actions side by side; narrow screens stack
        // them, with a gap above the actions.
        int targetOrientation = screen.getResources().getConfiguration().screenWidthDp >= 600
                ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
        controls = new LinearLayout(screen);
        controls.setOrientation(targetOrientation);
        lounges = new LinearLayout(screen);
        controls.addView(scroll(lounges),
                targetOrientation == LinearLayout.VERTICAL
                        ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, control)
                        : new LinearLayout.LayoutParams(0, control, 1));
        actions = new LinearLayout(screen);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                targetOrientation == LinearLayout.HORIZONTAL ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : ViewGroup.LayoutParams.MATCH_PARENT, control);
        if (targetOrientation == LinearLayout.VERTICAL) {
            actionParams.topMargin = dim(R.dimen.ui_tm_gap);
        }
        controls.addView(actions, actionParams);
        // Fills both tab rows and records the starting selection.
        selectionChanged();
    }

    private int dim(int id) {
        return screen.getResources().getDimensionPixelSize(id);
    }

    private HorizontalScrollView scroll(LinearLayout group) {
        HorizontalScrollView scroll = new HorizontalScrollView(screen);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(group, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return scroll;
    }

    /**
     * Registers the button with DemoTargetRegistry under demoId, labelled with the salon name.
     */
    private void tab(LinearLayout group, Salon salon, boolean selected,
                     Runnable action, String demoId) {
        Button button = new Button(screen);
        button.setText(salon.getNombre());
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                screen.getResources().getDimension(R.dimen.ui_type_body_14sp));
        button.setAllCaps(false);
        button.setMinWidth(dim(R.dimen.ui_tm_tab_min_width));
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setStateListAnimator(null);
        button.setBackgroundResource(R.drawable.bg_salon_visual_button);
        button.setTextColor(screen.getResources().getColor(R.color.ui_salon_toolbar_text));
        if (selected) {
            // mutate() gives this button its own drawable state, so the tint does not spread to
            // other buttons that share the background.
            button.getBackground().mutate().setTint(screen.getResources().getColor(R.color.ui_primary));
            button.setTextColor(screen.getResources().getColor(R.color.ui_on_primary));
        }
        button.setSelected(selected);
        button.setOnClickListener(view -> action.run());
        int padding = dim(R.dimen.ui_tm_padding);
        button.setPadding(padding, 0, padding, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.rightMargin = dim(R.dimen.ui_tm_gap);
        group.addView(button, params);
        DemoTargetRegistry.register(demoId, button, salon.getNombre());
        // Posting runs the scroll after layout; the group's parent is the HorizontalScrollView
        // made by scroll(), which brings the selected tab into view.
        if (selected) {
            button.post(() -> ((HorizontalScrollView) group.getParent())
                    .requestChildFocus(group, button));
        }
    }

    /**
     * Saves the current floor and lounge before rebuilding, so later floor-tab clicks and
     * initialSalon return to this lounge. Both rows are cleared first so that tabs are not
     * duplicated.
     */
    public void selectionChanged() {
        int floor = floorOfSalon();
        preferences.edit()
                .putInt(scope + ":floor", floor)
                .putInt(scope + ":lounge:" + floor, screen.sessionSalonId())
                .apply();
        floors.removeAllViews();
        lounges.removeAllViews();
        for (Salon salon : CloudTableLayoutManager.loadFlorsAsSalons(DatabaseProvider.get())) {
            int targetFloor = Integer.parseInt(salon.getId_salon());
            // A floor tab opens that floor's remembered lounge, or its first lounge, and does
            // nothing when the floor has no lounges.
            tab(floors, salon, targetFloor == floor, () -> {
                List<Salon> targetLounges = CloudTableLayoutManager.loadLoungesAsSalons(
                        DatabaseProvider.get(), targetFloor);
                if (!targetLounges.isEmpty()) {
                    screen.switchToTableManagerSalon(preferred(targetLounges,
                            preferences.getInt(scope + ":lounge:" + targetFloor, 0)));
                }
            }, "table_manager:floor:" + targetFloor);
        }
        for (Salon salon : CloudTableLayoutManager.loadLoungesAsSalons(DatabaseProvider.get(), floor)) {
            int targetSalon = Integer.parseInt(salon.getId_salon());
            // A lounge tab is selected when its id equals the session's current lounge id.
            tab(lounges, salon, targetSalon == screen.sessionSalonId(),
                    () -> screen.switchToTableManagerSalon(targetSalon),
                    "table_manager:lounge:" + targetSalon);
        }
    }

    public LinearLayout controls() {
        return controls;
    }

    public LinearLayout actions() {
        return actions;
    }
}
