/*
 * Shows the table selection screen as a full-screen activity without a title bar. onCreate builds
 * a ShowTables control inside the screen container and publishes it through the static
 * Tpv.botoneraVisualMesas field, through which other code reaches this screen. When
 * ClassicModalTheme is enabled, the container and its title get the classic modal look.
 * ScreenShowTablesResizeObjects applies margins and full modal sizing and takes a callback for
 * when sizing ends.
 */
package pantallas;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;

import controles.ClassicModalTheme;
import controles.SelectionModalAppearance;
import controles.ShowTables;
import controles.Tpv;

import functions.Functions;

import pos.bralato.AppLocaleManager;
import pos.bralato.AppLog;

public class ScreenShowTables extends Activity
{
    String TAG = "ScreenShowTables";
    private LinearLayout linearLayoutScreenContainer = null;

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        AppLog.d(TAG, "Fin onDestroy2");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "Iniciando");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AppLocaleManager.setContentView(this, R.layout.screen_show_tables);

        linearLayoutScreenContainer = (LinearLayout) findViewById(R.id.linearLayoutScreenContainer);

        // Each onCreate replaces the shared instance, so Tpv.botoneraVisualMesas refers to the
        // most recently created screen.
        Tpv.botoneraVisualMesas = new ShowTables(this, linearLayoutScreenContainer, getResources());
        Tpv.botoneraVisualMesas.setActivity(this);
        Tpv.botoneraVisualMesas.setVisibilityInternal(true);
        if (ClassicModalTheme.enabled(this)) {
            SelectionModalAppearance.container(linearLayoutScreenContainer);
            // Assumes the container's first child is a LinearLayout panel. Only a TextView in the
            // panel's first slot is styled as the title.
            LinearLayout panelPantalla = (LinearLayout) linearLayoutScreenContainer.getChildAt(0);
            View title = panelPantalla.getChildAt(0);
            if (title instanceof TextView) {
                ClassicModalTheme.title((TextView) title);
            }
        }
    }

    /**
     * Margins are set before full modal sizing, and callbackOnEnd is handed to
     * Functions.setModalSize.
     */
    public void ScreenShowTablesResizeObjects(Runnable callbackOnEnd)
    {
        Functions.setMarginsToContainer(linearLayoutScreenContainer);
        Functions.setModalSize(TAG, Functions.ModalSizeType.FULL, linearLayoutScreenContainer, callbackOnEnd);
    }
}
