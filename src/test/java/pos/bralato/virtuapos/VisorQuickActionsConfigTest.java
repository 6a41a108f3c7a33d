/*
 * Checks VisorQuickActionsConfig against rows in familias_funciones. Local rows (id_tipo 0) are
 * what can be picked for the visor, and any id_tipo 3 row makes the visor remotely managed. setUp
 * makes a fresh database with two local functions, and ids reduces item lists to their ids for
 * comparison. The first test saves a reordered choice and reads it back; the second adds a cloud
 * row and sees it replace the local choice. In both, the fixed "__functions_panel__" item stays
 * last.
 */
package pos.bralato.virtuapos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import DorroRex.AppDatabaseForTests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VisorQuickActionsConfigTest {

    private Activity activity;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = AppDatabaseForTests.create(activity);
        // Two local functions in order 1 and 2; with nothing saved, only the first comes out
        // selected, as the first test shows.
        db.execSQL("INSERT INTO familias_funciones (id_familia, orden, nombre, funcion, id_tipo) VALUES (1, 1, 'La cuenta', '200395', 0)");
        db.execSQL("INSERT INTO familias_funciones (id_familia, orden, nombre, funcion, id_tipo) VALUES (2, 2, 'Cliente', '300080', 0)");
    }

    private static List<String> ids(List<VisorQuickActionsConfig.QuickActionItem> items) {
        List<String> ids = new ArrayList<>();
        for (VisorQuickActionsConfig.QuickActionItem item : items) ids.add(item.id);
        return ids;
    }

    /** The chosen functions keep their order, the functions panel stays last and fixed. */
    @Test
    public void localChoiceIsKeptInOrderWithThePanelLast() {
        List<VisorQuickActionsConfig.QuickActionItem> items = VisorQuickActionsConfig.loadSelectedItems(activity);
        // With nothing saved, loading yields 200395 then the fixed panel, leaving 300080 as the
        // only function still addable.
        assertEquals(Arrays.asList("200395", "__functions_panel__"), ids(items));
        assertTrue(items.get(1).fixed);
        assertEquals(Arrays.asList("300080"), ids(VisorQuickActionsConfig.getAddableItems(activity, items)));

        // Inserting at index 0 puts the added function ahead of 200395 and the panel; saving and
        // loading again must keep that order.
        items.add(0, VisorQuickActionsConfig.getAddableItems(activity, items).get(0));
        VisorQuickActionsConfig.saveSelectedItems(activity, items);
        assertEquals(Arrays.asList("300080", "200395", "__functions_panel__"),
                ids(VisorQuickActionsConfig.loadSelectedItems(activity)));
        // The label comes from the row's nombre column, 'Cliente' for 300080.
        assertEquals("Cliente", VisorQuickActionsConfig.loadSelectedItems(activity).get(0).label);
    }

    /** Visor rows of the cloud template (id_tipo 3) replace the local choice. */
    @Test
    public void cloudTemplateRowsManageTheVisor() {
        assertFalse(VisorQuickActionsConfig.isRemotelyManaged(activity));
        // Same id_familia and orden as the local 'La cuenta' row; id_tipo 3 alone switches the
        // visor to remote management.
        db.execSQL("INSERT INTO familias_funciones (id_familia, orden, nombre, funcion, id_tipo) VALUES (1, 1, 'Mesas', '200365', 3)");
        assertTrue(VisorQuickActionsConfig.isRemotelyManaged(activity));
        assertEquals(Arrays.asList("200365", "__functions_panel__"),
                ids(VisorQuickActionsConfig.loadSelectedItems(activity)));
    }
}
