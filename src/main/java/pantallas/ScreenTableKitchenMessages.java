/*
 * Builds one button per message article at creation and routes the choice to Tpv. A tap closes the
 * screen and adds the article; a long press or the manual button registers a template with Tpv and
 * opens ScreenGetText. The style is chosen once from Globals.useModernButtonStyle and sets
 * backgrounds, text colours and appliedBackgroundColor. The static test methods read the newest
 * instance through activeForTest and report its style, size, button count and notice state,
 * returning neutral values when no live screen exists.
 */
package pantallas;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;

import controles.ModalButtonAppearance;
import controles.ReviewedActivityAppearance;
import controles.Tpv;

import functions.DialogFunctions;
import functions.Functions;

import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.Globals;

/**
 * Kitchen messages for the open table (function 300043). The messages are the articles of the
 * family set in Globals.tableQuickActionsFamilyId. A tap adds that article as an informative line;
 * a long press, or "Texto libre" with no template, asks for a free text through ScreenGetText.
 */
public class ScreenTableKitchenMessages extends Activity {

    private static final String TAG = "ScreenTableKitchenMessages";

    /**
     * Newest instance, read by the static test hooks, which may run on another thread.
     */
    private static volatile ScreenTableKitchenMessages activeForTest;

    /**
     * Fixed in onCreate; every styling choice and the test style reports depend on it.
     */
    private boolean modernButtonStyle;
    /**
     * Computed for both styles, even though the modern style paints a drawable instead, so the
     * test hooks can compare it with the expected colour.
     */
    private int appliedBackgroundColor;
    private LinearLayout surface;
    private LinearLayout messagesList;
    private TextView missingFamilyNotice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published first, so a newer screen always replaces an older one in the test hooks.
        activeForTest = this;
        SaleAuxScreens.register(this);
        // Must precede setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.screen_table_kitchen_messages);

        modernButtonStyle = Globals.useModernButtonStyle(this);
        surface = findViewById(R.id.kitchenMessagesSurface);
        messagesList = findViewById(R.id.kitchenMessagesList);
        missingFamilyNotice = findViewById(R.id.kitchenMessagesMissingFamily);
        Button manualButton = findViewById(R.id.kitchenMessagesManualButton);
        Button cancelButton = findViewById(R.id.kitchenMessagesCancelButton);

        appliedBackgroundColor = getResources().getColor(modernButtonStyle ? R.color.autonopos_surface : R.color.sellScreenBackgroundColor);
        if (modernButtonStyle) surface.setBackgroundResource(R.drawable.modern_kitchen_modal_bg);
        else surface.setBackgroundColor(appliedBackgroundColor);
        Functions.setMarginsToContainer(surface);

        manualButton.setBackgroundResource(modernButtonStyle ? R.drawable.modern_kitchen_manual_bg : R.drawable.classic_bottom_action_button);
        ModalButtonAppearance.apply(manualButton, R.drawable.modern_fn_anadir);
        ModalButtonAppearance.apply(cancelButton, R.drawable.modern_fn_cancelar);
        manualButton.setOnClickListener(v -> startManualText(0));
        cancelButton.setOnClickListener(v -> finish());

        // The family is read on the UI thread during onCreate, so the buttons exist before the
        // screen is first drawn.
        loadMessages(Globals.tableQuickActionsFamilyId);
        // Queued on the decor view, so it runs after onCreate has finished building the views.
        getWindow().getDecorView().post(() -> ReviewedActivityAppearance.apply(this));
    }

    /**
     * A family id of 0, or one with no family row, shows the notice instead of messages; free text
     * is still offered.
     */
    private void loadMessages(int familyId) {
        boolean familyFound = false;
        // A family header row has id_articulo=0; its message articles are the rows whose id_padre
        // is the family id and whose id_articulo is not 0.
        try (Cursor family = DatabaseProvider.get().rawQuery(
                "SELECT 1 FROM familias WHERE id_familia=? AND id_articulo=0 LIMIT 1", new String[]{String.valueOf(familyId)})) {
            // familyId > 0 is also tested, so 0 or a negative id counts as missing even if a row
            // matched.
            familyFound = familyId > 0 && family.moveToFirst();
        }
        missingFamilyNotice.setVisibility(familyFound ? View.GONE : View.VISIBLE);
        if (!familyFound) {
            AppLog.d(TAG, "Familia de mensajes de cocina no encontrada: " + familyId);
            return;
        }
        // Rows come ordered by orden, then nombre; a null name becomes an empty label and other
        // names are trimmed, so " Sin sal " shows as "Sin sal".
        try (Cursor c = DatabaseProvider.get().rawQuery(
                "SELECT id_articulo, nombre FROM familias WHERE id_padre=? AND id_articulo<>0 ORDER BY orden, nombre",
                new String[]{String.valueOf(familyId)})) {
            while (c.moveToNext()) addMessageButton(c.getInt(0), c.getString(1) == null ? "" : c.getString(1).trim());
        }
    }

    private void addMessageButton(final int articleId, final String name) {
        Button button = new Button(this);
        button.setText(name);
        button.setAllCaps(false);
        button.setBackgroundResource(modernButtonStyle ? R.drawable.modern_kitchen_item_bg : R.drawable.classic_rate_row_background);
        button.setTextColor(getResources().getColor(modernButtonStyle ? R.color.autonopos_text : R.color.ui_grid_legacy_light_text));
        ModalButtonAppearance.apply(button, R.drawable.mensaje_cocina);
        button.setOnClickListener(v -> {
            // The screen closes before the item is added; the toast appears only when Tpv reports
            // that the line was added.
            finish();
            if (Tpv.addKitchenMessageItem(articleId, name)) {
                DialogFunctions.showToast(this, getString(R.string.table_quick_action_added));
            }
        });
        // A long press uses the message as the template of a free text.
        button.setOnLongClickListener(v -> {
            startManualText(articleId);
            return true;
        });
        // Each button spans the list width at the modal action height, with a bottom gap between
        // buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.ui_modal_action_height));
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.ui_space_shared_6dp);
        messagesList.addView(button, params);
    }

    /**
     * ScreenGetText hands the text back through Tpv.pulsado_Mensaje_Cocina_Manual, as the state
     * set by startManualKitchenMessageText tells it.
     */
    private void startManualText(int templateArticleId) {
        // Must run before ScreenGetText starts, so the returned text is handled as a kitchen
        // message with this template; 0 means no template.
        Tpv.startManualKitchenMessageText(templateArticleId);
        Intent text = new Intent(this, ScreenGetText.class);
        text.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        text.putExtra("title", getString(R.string.kitchen_messages_manual_title));
        text.putExtra("defaultValue", "");
        startActivity(text);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if still this instance, since a newer screen may already have replaced it.
        if (activeForTest == this) activeForTest = null;
        SaleAuxScreens.unregister(this);
        super.onDestroy();
    }

    private static ScreenTableKitchenMessages visible() {
        ScreenTableKitchenMessages screen = activeForTest;
        // A screen that is closing counts as absent, so every hook below then returns its neutral
        // value: an empty string, false or 0.
        return screen == null || screen.isFinishing() ? null : screen;
    }

    public static boolean isVisibleForTest() {
        return visible() != null;
    }

    public static String activeButtonStyleForTest() {
        ScreenTableKitchenMessages screen = visible();
        if (screen == null) return "";
        return screen.modernButtonStyle ? "modern_flat" : "classic";
    }

    public static String activeStyleProfileForTest() {
        ScreenTableKitchenMessages screen = visible();
        if (screen == null) return "";
        return "base_" + (screen.modernButtonStyle ? "modern" : "classic");
    }

    public static boolean activeBackgroundMatchesProfileForTest() {
        ScreenTableKitchenMessages screen = visible();
        if (screen == null) return false;
        // The colour is recomputed from the current style, so it matches whenever onCreate has
        // run.
        return screen.appliedBackgroundColor == screen.getResources().getColor(screen.modernButtonStyle
                ? R.color.autonopos_surface : R.color.sellScreenBackgroundColor);
    }

    public static String activeBackgroundColorForTest() {
        ScreenTableKitchenMessages screen = visible();
        // Formats the ARGB int as eight hex digits; for example, -1 gives #FFFFFFFF.
        return screen == null ? "" : String.format("#%08X", screen.appliedBackgroundColor);
    }

    public static int activeItemCountForTest() {
        ScreenTableKitchenMessages screen = visible();
        // Counts the children of messagesList, where addMessageButton adds one button per message.
        return screen == null ? 0 : screen.messagesList.getChildCount();
    }

    public static int activeWidthForTest() {
        ScreenTableKitchenMessages screen = visible();
        // Returns 0 until the surface has been laid out.
        return screen == null ? 0 : screen.surface.getWidth();
    }

    public static int activeHeightForTest() {
        ScreenTableKitchenMessages screen = visible();
        return screen == null ? 0 : screen.surface.getHeight();
    }

    public static boolean isMissingFamilyNoticeVisibleForTest() {
        ScreenTableKitchenMessages screen = visible();
        return screen != null && screen.missingFamilyNotice.getVisibility() == View.VISIBLE;
    }
}
