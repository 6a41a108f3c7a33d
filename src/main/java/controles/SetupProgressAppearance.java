/*
 * Restyles the startup progress screen as cards, but only when the modern button style or the
 * classic modal theme is on. apply runs the shared activity styling and turns the info text into a
 * fixed-height, scrollable box. It then sizes six status buttons, giving margins in a
 * three-per-row pattern, and gives each one a composed background through setStatusIcon.
 * setStatusIcon can also be called alone to change a button's icon; when neither style is on, it
 * uses the icon itself as the background.
 */
package controles;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;

import pos.bralato.Globals;

/** Aplica la identidad de tarjetas al progreso de arranque. */
public final class SetupProgressAppearance {
    private SetupProgressAppearance() {
    }

    public static void apply(Activity activity) {
        if (!Globals.useModernButtonStyle(activity) && !ClassicModalTheme.enabled(activity)) return;
        ReviewedActivityAppearance.apply(activity);

        TextView info =  activity.findViewById(R.id.textInfo);
        info.setTextColor(info.getResources().getColor(R.color.ui_body_text));
        info.setBackgroundResource(R.drawable.modern_text_input_bg);
        ViewGroup.LayoutParams params = info.getLayoutParams();
        params.height = info.getResources().getDimensionPixelSize(R.dimen.ui_setup_info_height);
        info.setLayoutParams(params); info.setMinHeight(0); info.setGravity(Gravity.CENTER_VERTICAL);
        // The movement method lets text longer than the fixed height scroll inside the box.
        info.setMovementMethod(ScrollingMovementMethod.getInstance());

        // The ids and icons arrays are paired by index, and the loop assumes both hold six
        // entries.
        int[] ids = {R.id.buttonConnectivity,R.id.buttonDb,R.id.buttonConnectToSystem,R.id.btn_tpv,R.id.btn_act,R.id.btn_fun};
        int[] icons = {R.drawable.access_point_256,R.drawable.database_256,R.drawable.call_computer_256,
                R.drawable.pocket_pc_256,R.drawable.import_database_256,R.drawable.multi_tool_256};
        for (int i=0;i<6;i++){
            Button button=activity.findViewById(ids[i]);
            LinearLayout.LayoutParams buttonParams=(LinearLayout.LayoutParams)button.getLayoutParams();
            buttonParams.width=0; buttonParams.weight=1; buttonParams.height=button.getResources().getDimensionPixelSize(R.dimen.ui_modal_action_height);
            // i%3 == 0 drops the left margin for indices 0 and 3, matching two rows of three
            // equally weighted buttons.
            buttonParams.setMargins(i%3==0?0:button.getResources().getDimensionPixelSize(R.dimen.ui_grid_card_gap),0,0,0);
            button.setLayoutParams(buttonParams);
            setStatusIcon(button, icons[i]);
        }
    }

    /** Compone el fondo de tarjeta y el icono de estado centrado en un único fondo. */
    public static void setStatusIcon(Button button, int iconRes) {
        if (!Globals.useModernButtonStyle(button.getContext()) && !ClassicModalTheme.enabled(button.getContext())){button.setBackgroundResource(iconRes);return;}
        final int size=button.getResources().getDimensionPixelSize(R.dimen.ui_setup_status_icon_size);
        // mutate gives these drawables their own state, so bounds set here do not leak to other
        // users of the same resources.
        Drawable card=button.getResources().getDrawable(R.drawable.modern_kitchen_item_bg).mutate();
        Drawable icon=button.getResources().getDrawable(iconRes).mutate();
        button.setBackground(new LayerDrawable(new Drawable[]{card,icon}){
            @Override protected void onBoundsChange(Rect bounds){
                // Centres the icon at a fixed size: bounds 200×100 with size 48 put it at left 76,
                // top 26.
                super.onBoundsChange(bounds); int left=bounds.centerX()-size/2,top=bounds.centerY()-size/2;
                getDrawable(1).setBounds(left,top,left+size,top+size);
            }
            // Unknown intrinsic size and zero minimums stop the background from forcing the button
            // beyond its layout params.
            @Override public int getIntrinsicWidth(){return -1;}
            @Override public int getIntrinsicHeight(){return -1;}
            @Override public int getMinimumWidth(){return 0;}
            @Override public int getMinimumHeight(){return 0;}
        });
        // Zero minimums and padding leave the layout params as the only thing that sizes the
        // button.
        button.setMinWidth(0); button.setMinHeight(0); button.setMinimumWidth(0);
        button.setMinimumHeight(0); button.setPadding(0,0,0,0); button.setStateListAnimator(null);
    }
}
