/*
 * Shows the product catalog modal for picking service articles for a garment. onCreate exits at
 * once when the repair module is inactive. Otherwise it reuses the menu-items layout, hides the
 * additives, double and with/without controls, titles the screen with the garment_name extra and
 * builds a BotoneraItems grid. Both buttons only finish the activity, and onDestroy clears the
 * service target through RepairDraft once the activity is finishing.
 */
package pos.bralato.repairs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;

import controles.BotoneraItems;
import controles.ModalButtonAppearance;
import controles.RepairModuleEntry;
import controles.SelectionModalAppearance;
import controles.Tpv;

import pos.bralato.DatabaseProvider;
import pos.bralato.Globals;

/**
 * Reuses the normal product modal catalog to select the repair-service article being added.
 */
public final class RepairServicesActivity extends Activity {
    private BotoneraItems products;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Checked before any layout is set, so an inactive module shows nothing.
        if (!RepairModuleEntry.active()) {
            finish();
            return;
        }
        setContentView(R.layout.screen_menu_items);
        TextView title = findViewById(R.id.textTitle);
        title.setText("Añadir servicios · " + getIntent().getStringExtra("garment_name"));
        SelectionModalAppearance.title(title);
        SelectionModalAppearance.container(findViewById(R.id.linearLayoutMenusScreenContainer));
        LinearLayout itemButtons = findViewById(R.id.lly_botonera_articulos);
        // Zero height with weight 8 lets the grid take a weighted share of the container.
        itemButtons.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 8));
        findViewById(R.id.linearLayoutBotoneraAdditives).setVisibility(View.GONE);
        findViewById(R.id.buttonDoubleOf).setVisibility(View.GONE);
        findViewById(R.id.buttonWithWithoutLinearLayout).setVisibility(View.GONE);
        Button cancel = findViewById(R.id.buttonCancel);
        Button confirm = findViewById(R.id.buttonOk);
        SelectionModalAppearance.actions(
                findViewById(R.id.linearLayoutMenuItemsActionButtons), cancel, confirm);
        cancel.setText("Volver");
        confirm.setText("Continuar");
        ModalButtonAppearance.apply(confirm, R.drawable.classic_action_confirm_icon);
        cancel.setOnClickListener(v -> finish());
        // Continue also just finishes; nothing is returned as an activity result here.
        confirm.setOnClickListener(v -> finish());
        products = new BotoneraItems(Tpv.delegateTPV, null, this, itemButtons,
                DatabaseProvider.get(), getResources(), false);
        products.setUseConfiguredRootFamily(false);
        products.setModalSelectorStyle(Globals.useModernButtonStyle(this));
        products.setCurrentActivity(this);
        // Posted so it runs after the view is laid out; the family list is built only in the
        // resize callback.
        itemButtons.post(() -> products.resizeObjects(() -> products.Montar_Lista_familias_inicial()));
    }

    @Override
    protected void onDestroy() {
        // Only when finishing, not on a destroy the system will recreate, is the target cleared to
        // an empty string.
        if (isFinishing()) {
            RepairDraft.serviceTarget(this, "");
        }
        super.onDestroy();
    }
}
