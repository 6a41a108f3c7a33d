/*
 * Full-screen activity that lists the components of one menu line in the current sale and lets
 * each claimable component be claimed. The line's index arrives in EXTRA_MENU_POSITION;
 * getMenuItem resolves it against Tpv.currentSell, mountMenuItems turns its components into row
 * maps, and ClaimMenuAdapter styles each row and sends claims to Tpv.reclamarComponenteMenu,
 * rebuilding the list after a successful claim. The screen stays registered with SaleAuxScreens
 * while alive, and EXTRA_TEST_PREVIEW swaps in three sample rows that never touch the sale.
 */
package pantallas;

import Pridario.SellItem;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.app.R;

import controles.ClassicModalTheme;
import controles.ReviewedActivityAppearance;
import controles.Tpv;

import functions.DialogFunctions;
import functions.Functions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pos.bralato.AppLog;
import pos.bralato.Globals;

public class ScreenClaimMenu extends Activity {
    public static final String EXTRA_MENU_POSITION = "menu_position";
    public static final String EXTRA_TEST_PREVIEW = "claim_menu_test_preview";

    private static final String TAG = "ScreenClaimMenu";

    private LinearLayout linearLayoutScreenContainer = null;
    private ListView listViewItems = null;
    private TextView textEmpty = null;
    private TextView textMenuName = null;
    /**
     * Index into Tpv.currentSell.mis_Articulos; -1 when the extra is missing, which makes
     * getMenuItem return null and the screen close.
     */
    private int menuPosition = -1;
    /**
     * Cached by applyConfiguredStyle and read later by styleClaimRow for every row.
     */
    private boolean modernButtonStyle = false;
    private boolean testPreview;

    /**
     * Row data shared with the adapter's getView: "position" is the component's index in
     * articulos_del_menu as text, "claimable" is "1" or "0". Each mount replaces it with a new
     * list together with a new adapter.
     */
    private ArrayList<HashMap<String, String>> itemMaps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first so SaleAuxScreens.closeAll can finish this screen; onDestroy removes
        // it.
        SaleAuxScreens.register(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.screen_claim_menu);
        getWindow().getDecorView().post(() -> ReviewedActivityAppearance.apply(this));

        linearLayoutScreenContainer = findViewById(R.id.linearLayoutScreenContainer);
        listViewItems = findViewById(R.id.listado_datos);
        textEmpty = findViewById(R.id.vacio);
        textMenuName = findViewById(R.id.textMenuName);
        Button btnVolver = findViewById(R.id.btn_volver);
        testPreview = getIntent() != null && getIntent().getBooleanExtra(EXTRA_TEST_PREVIEW, false);
        // Must run after the findViewById calls above, since it styles those views.
        applyConfiguredStyle(btnVolver);

        btnVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        menuPosition = getIntent() != null ? getIntent().getIntExtra(EXTRA_MENU_POSITION, -1) : -1;

        // The list is filled only once sizing or appearance has been applied; onResume fills it as
        // well.
        resizeObjects(new Runnable() {
            @Override
            public void run() {
                mountMenuItems();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds on every resume so the rows match the sale as it is now, and closes the screen
        // if the sale line is gone or no longer a menu.
        mountMenuItems();
    }

    public void resizeObjects(Runnable runnable) {
        // Classic style without the classic modal theme sizes the container as a full modal
        // through Functions, which receives the callback; every other style waits for layout via
        // post, applies the reviewed appearance, then runs the callback.
        if (!Globals.useModernButtonStyle(this) && !ClassicModalTheme.enabled(this)) {
            Functions.setMarginsToContainer(linearLayoutScreenContainer);
            Functions.setModalSize(TAG, Functions.ModalSizeType.FULL, linearLayoutScreenContainer, runnable);
            return;
        }
        linearLayoutScreenContainer.post(() -> {
            ReviewedActivityAppearance.apply(this);
            if (runnable != null) runnable.run();
        });
    }

    private SellItem getMenuItem() {
        // Null when there is no sale, the index is out of range, or the line is not a menu.
        if (Tpv.currentSell == null || menuPosition < 0 || menuPosition >= Tpv.currentSell.mis_Articulos.size()) {
            return null;
        }
        SellItem item = Tpv.currentSell.mis_Articulos.get(menuPosition);
        return item != null && item.isTipo_menu() ? item : null;
    }

    private void mountMenuItems() {
        if (testPreview) {
            mountPreviewItems();
            return;
        }
        SellItem menuItem = getMenuItem();
        // Reset before the null check, so an empty list is left behind when the screen finishes.
        itemMaps = new ArrayList<>();
        if (menuItem == null) {
            finish();
            return;
        }

        textMenuName.setText(getString(R.string.claim_menu_name_format,
                getString(R.string.claim_menu_title_prefix), menuItem.getNombreNormal()));

        for (int i = 0; i < menuItem.articulos_del_menu.size(); i++) {
            SellItem itemMenu = menuItem.articulos_del_menu.get(i);
            HashMap<String, String> itemMap = new HashMap<>();
            // Stored as text because SimpleAdapter binds it into the component_position TextView,
            // where the click handler later reads it back.
            itemMap.put("position", String.valueOf(i));
            itemMap.put("nombre", itemMenu.getNombreNormal());
            itemMap.put("claimable", Tpv.canClaimSellItem(itemMenu) ? "1" : "0");
            itemMaps.add(itemMap);
        }

        // The empty message shows only when the menu has no components.
        textEmpty.setVisibility(itemMaps.size() == 0 ? View.VISIBLE : View.GONE);
        ClaimMenuAdapter adapter = new ClaimMenuAdapter(
                this,
                itemMaps,
                R.layout.detalle_claim_menu_item,
                new String[]{"position", "nombre"},
                new int[]{R.id.component_position, R.id.objName});
        listViewItems.setAdapter(adapter);
    }

    // Sample rows shown when the screen is opened in preview mode
    private void mountPreviewItems() {
        textMenuName.setText(getString(R.string.claim_menu_name_format,
                getString(R.string.claim_menu_title_prefix), getString(R.string.preview_tasting_menu)));
        itemMaps = new ArrayList<>();
        addPreviewItem(0, getString(R.string.preview_claim_starter));
        addPreviewItem(1, getString(R.string.preview_claim_main));
        addPreviewItem(2, getString(R.string.preview_claim_drink));
        textEmpty.setVisibility(View.GONE);
        ClaimMenuAdapter adapter = new ClaimMenuAdapter(
                this,
                itemMaps,
                R.layout.detalle_claim_menu_item,
                new String[]{"position", "nombre"},
                new int[]{R.id.component_position, R.id.objName});
        listViewItems.setAdapter(adapter);
    }

    private void addPreviewItem(int position, String name) {
        HashMap<String, String> itemMap = new HashMap<>();
        itemMap.put("position", String.valueOf(position));
        itemMap.put("nombre", name);
        // Every sample row is claimable; in preview the click handler shows a toast instead of
        // claiming.
        itemMap.put("claimable", "1");
        itemMaps.add(itemMap);
    }

    /**
     * Picks modern or classic resources once and caches the choice in modernButtonStyle. In the
     * classic branch an icon tint of 0 means no tint, and the 0 header and title backgrounds are
     * transparent; both branches then apply the portrait adjustments.
     */
    private void applyConfiguredStyle(Button btnVolver) { modernButtonStyle = Globals.useModernButtonStyle(this); LinearLayout screen=(LinearLayout)findViewById(R.id.claimMenuSurface); LinearLayout header=(LinearLayout)findViewById(R.id.claimMenuHeader); LinearLayout panel=(LinearLayout)findViewById(R.id.claimMenuPanel); linearLayoutScreenContainer.setBackgroundResource(modernButtonStyle?R.drawable.modern_kitchen_modal_bg:R.drawable.background_top_screen_container); screen.setBackgroundColor(getResources().getColor(modernButtonStyle?R.color.autonopos_background:R.color.sellScreenBackgroundColor)); panel.setBackgroundResource(modernButtonStyle?R.drawable.modern_kitchen_item_bg:R.drawable.config_screen_panel); int listSurface=getResources().getColor(R.color.colorBackGroundWhite); listViewItems.setBackgroundColor(listSurface); listViewItems.setCacheColorHint(listSurface); if(modernButtonStyle){ header.setBackgroundResource(R.drawable.modern_kitchen_header_bg); textMenuName.setBackgroundColor(0); textMenuName.setTextColor(getResources().getColor(R.color.ui_header_text)); styleActionButton(btnVolver,R.drawable.modern_nav_button_bg,R.drawable.ui_icon_exit,getResources().getColor(R.color.ui_navigation_text),getResources().getColor(R.color.ui_navigation_text),24); adaptPortraitLayout(btnVolver); } else { header.setBackgroundColor(0); textMenuName.setBackgroundResource(R.drawable.style_title_show_screen); textMenuName.setTextColor(getResources().getColor(R.color.titleLabelTextColor)); styleActionButton(btnVolver,R.drawable.classic_bottom_action_button,R.drawable.salir,getResources().getColor(R.color.colorGlobalTitleText),0,30); adaptPortraitLayout(btnVolver);} }
    /**
     * Does nothing outside portrait; there it narrows the back button to 116 dp, shrinks its text
     * and icon, lets the title wrap to two lines and fixes the hint at 76 dp.
     */
    private void adaptPortraitLayout(Button btn){ if(getResources().getConfiguration().orientation!=Configuration.ORIENTATION_PORTRAIT) return; LinearLayout.LayoutParams bp=(LinearLayout.LayoutParams)btn.getLayoutParams(); bp.width=dp(116); btn.setLayoutParams(bp); btn.setTextSize(TypedValue.COMPLEX_UNIT_PX,btn.getResources().getDimension(R.dimen.ui_type_action_14sp)); btn.setPadding(dp(4),0,dp(4),0); resizeCompoundDrawables(btn,22); textMenuName.setTextSize(TypedValue.COMPLEX_UNIT_PX,textMenuName.getResources().getDimension(R.dimen.ui_type_body_17sp)); textMenuName.setMaxLines(2); textMenuName.setPadding(dp(5),0,dp(5),0); TextView hint=(TextView)findViewById(R.id.claimMenuHint); LinearLayout.LayoutParams hp=(LinearLayout.LayoutParams)hint.getLayoutParams(); hp.height=dp(76); hint.setLayoutParams(hp); hint.setTextSize(TypedValue.COMPLEX_UNIT_PX,hint.getResources().getDimension(R.dimen.ui_type_body_16sp)); hint.setPadding(dp(12),dp(6),dp(12),dp(6)); }
    /**
     * setCompoundDrawables keeps the square bounds set here rather than intrinsic sizes; the array
     * order is left, top, right, bottom.
     */
    private void resizeCompoundDrawables(Button b,int sizeDp){ Drawable[] d=b.getCompoundDrawables(); int s=dp(sizeDp); for(Drawable x:d) if(x!=null) x.setBounds(0,0,s,s); b.setCompoundDrawables(d[0],d[1],d[2],d[3]); b.setCompoundDrawablePadding(dp(4)); }
    /**
     * Reads the global style again rather than the cached flag. Only classic style without the
     * classic modal theme uses the given background, colors and size; the icon is mutated so a
     * tint does not reach other users of the same resource. Every other case hands the button and
     * icon to ReviewedActivityAppearance.action and ignores the rest.
     */
    private void styleActionButton(Button b,int background,int icon,int textColor,int iconTint,int iconSizeDp){ if(!Globals.useModernButtonStyle(this)&&!ClassicModalTheme.enabled(this)){b.setBackgroundResource(background);b.setTextColor(textColor);b.setAllCaps(false);b.setGravity(Gravity.CENTER);b.setIncludeFontPadding(false);b.setMinHeight(0);b.setMinWidth(0);b.setPadding(dp(8),0,dp(8),0);b.setStateListAnimator(null);b.setTypeface(Typeface.DEFAULT,Typeface.BOLD);Drawable d=getResources().getDrawable(icon).mutate();int s=dp(iconSizeDp);d.setBounds(0,0,s,s);if(iconTint!=0)d.setColorFilter(iconTint,PorterDuff.Mode.SRC_IN);b.setCompoundDrawables(d,null,null,null);b.setCompoundDrawablePadding(dp(10));}else ReviewedActivityAppearance.action(b,icon);}
    /**
     * Runs on each getView, so every property is set in both branches to overwrite what a recycled
     * row kept. In portrait the row is 90 dp high, the side icon hidden and the name allowed three
     * lines. A row that cannot be claimed keeps its icon at 35 percent opacity.
     */
    private void styleClaimRow(View row,Button button,boolean claimable){ LinearLayout btnContainer=(LinearLayout)row.findViewById(R.id.linearLayoutButtonContainer); ImageView icon=(ImageView)row.findViewById(R.id.icono_reclamar); btnContainer.setBackgroundResource(modernButtonStyle?R.drawable.modern_kitchen_item_bg:R.drawable.config_screen_row_bg); icon.setImageResource(modernButtonStyle?R.drawable.modern_fn_reclamar:R.drawable.reclamar); if(modernButtonStyle){icon.setColorFilter(getResources().getColor(R.color.autonopos_primary),PorterDuff.Mode.SRC_IN);styleActionButton(button,R.drawable.config_screen_action_primary,R.drawable.modern_fn_reclamar,getResources().getColor(R.color.dialogQuestionPrimaryTextColor),getResources().getColor(R.color.dialogQuestionPrimaryTextColor),24);} else {icon.clearColorFilter();styleActionButton(button,R.drawable.classic_bottom_action_button,R.drawable.reclamar,getResources().getColor(R.color.colorGlobalTitleText),0,28);} if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){ ViewGroup.LayoutParams lp=btnContainer.getLayoutParams(); lp.height=dp(90); btnContainer.setLayoutParams(lp); icon.setVisibility(View.GONE); TextView name=(TextView)row.findViewById(R.id.objName); name.setTextSize(TypedValue.COMPLEX_UNIT_PX,name.getResources().getDimension(R.dimen.ui_type_body_16sp)); name.setMaxLines(3); LinearLayout.LayoutParams bp=(LinearLayout.LayoutParams)button.getLayoutParams(); bp.width=dp(112); bp.leftMargin=dp(6); button.setLayoutParams(bp); button.setTextSize(TypedValue.COMPLEX_UNIT_PX,button.getResources().getDimension(R.dimen.ui_type_action_14sp)); button.setPadding(dp(4),0,dp(4),0); resizeCompoundDrawables(button,21);} if(modernButtonStyle){ReviewedActivityAppearance.normalize(btnContainer);ReviewedActivityAppearance.action(button,R.drawable.modern_fn_reclamar);} icon.setAlpha(claimable?1f:0.35f);}
    /**
     * Rounds dp to pixels: at density 2.0, dp(116) is 232.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    /**
     * Unregisters before the superclass call, so the registry no longer holds a screen being torn
     * down.
     */
    @Override protected void onDestroy(){SaleAuxScreens.unregister(this);super.onDestroy();}



    /**
     * Reads the claimable flag from the outer itemMaps, matched by list position to the data it
     * was built with.
     */
    private class ClaimMenuAdapter extends SimpleAdapter {
        public ClaimMenuAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass reuses convertView and binds position and name; all remaining state
            // is reapplied below because a recycled row may have shown a different component.
            View rowView = super.getView(position, convertView, parent);
            final Button btnReclamar = rowView.findViewById(R.id.btn_reclamar);
            final TextView textPosition = rowView.findViewById(R.id.component_position);
            boolean claimable = "1".equals(itemMaps.get(position).get("claimable"));
            styleClaimRow(rowView,btnReclamar,claimable);
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the button
            // shows.
            btnReclamar.setVisibility(claimable ? View.VISIBLE : View.INVISIBLE);
            btnReclamar.setEnabled(claimable);
            // A fresh listener on each call replaces the one a recycled row carried.
            btnReclamar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (testPreview) {
                        DialogFunctions.showToast(ScreenClaimMenu.this, R.string.preview_claim_not_registered);
                        return;
                    }
                    try {
                        // Reads the index back from the bound position text, not from the adapter
                        // position.
                        int componentPosition = Integer.valueOf(textPosition.getText().toString());
                        // Only a successful claim rebuilds the list, which recomputes every row's
                        // claimable flag.
                        if (Tpv.reclamarComponenteMenu(menuPosition, componentPosition)) {
                            mountMenuItems();
                        }
                    } catch (NumberFormatException e) {
                        AppLog.e(TAG, "Invalid component position", e);
                    }
                }
            });

            return rowView;
        }
    }
}
