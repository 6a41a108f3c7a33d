/*
 * Shows active tables as a full-screen activity without a title bar. onCreate builds a
 * ShowActiveTables control on the container and publishes it through the static
 * Tpv.botoneraVisualMesasActive field for other code to use. The shared appearance pass is posted
 * so it runs after onCreate returns.
 */
package pantallas;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.app.R;

import controles.ReviewedActivityAppearance;
import controles.ShowActiveTables;
import controles.Tpv;

import functions.Functions;

import pos.bralato.AppLocaleManager;
import pos.bralato.AppLog;
import pos.bralato.Globals;

public class ScreenShowTablesActive extends Activity
{
    String TAG = "ScreenShowActiveTables";
    Context m_ctx = this;
    public Button btn_ok = null;

    private LinearLayout mi_lly_visual_mesas_activas = null;

    @Override
    public void onDestroy()
    {
        AppLog.d(TAG, "Fin onDestroy");
        super.onDestroy();
        AppLog.d(TAG, "Fin onDestroy2");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "Iniciando");
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Removes the title bar of application
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);   //Hide the notification bar
        AppLocaleManager.setContentView(this, R.layout.screen_show_tables_active);

        mi_lly_visual_mesas_activas = findViewById(R.id.lly_visual_mesas_activas);
        // Container margins are applied only for the classic button style; the modern style keeps
        // the layout's own margins.
        if (!Globals.useModernButtonStyle(this))
            Functions.setMarginsToContainer(mi_lly_visual_mesas_activas);
        // Each onCreate replaces the shared instance, so the static field always refers to the
        // latest screen.
        Tpv.botoneraVisualMesasActive = new ShowActiveTables(this,mi_lly_visual_mesas_activas,this.getResources());
        Tpv.botoneraVisualMesasActive.setActivity(this);
        Tpv.botoneraVisualMesasActive.setVisibilityInternal(true);
        getWindow().getDecorView().post(() -> ReviewedActivityAppearance.apply(this));
    }
}
