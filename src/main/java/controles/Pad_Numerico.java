/*
 * Holds a callback, a context and a layout for a numeric pad, and shows or hides that layout
 * through setVisibilityInternal while recording the choice in a flag. Debug logging goes through
 * logD.
 */
package controles;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import pos.bralato.AppLog;

public class Pad_Numerico extends Activity implements View.OnClickListener{

    String TAG = "PAD_NUMERICO";

    /**
     * Static and false unless set, so logD prints only once it is enabled.
     */
    private static boolean show_log;

    private static void logD(String tag, String s) {
        if (show_log) AppLog.d(tag, s);
    }
    private boolean botonera_visible = true;

    private LinearLayout lly_pad_numerico = null;

    private Context ctx = null;

    private AsyncTPVCallBack delegateTPV = null;

    public Pad_Numerico(){}

    /**
     * Only stores the references; it does not touch the layout's visibility.
     */
    public Pad_Numerico(AsyncTPVCallBack delegate, Context context, LinearLayout pad_tpv) {
        logD(TAG,"Iniciar");

        this.ctx = context;

        this.delegateTPV = delegate;

        this.lly_pad_numerico = pad_tpv;

    }

    @Override
    public void onClick(View v) {

    }

    public boolean isBotonera_visible() {
        return botonera_visible;
    }

    public void setBotonera_visible(boolean botonera_visible) {
        this.botonera_visible = botonera_visible;
    }

    public Context getCtx() {
        return ctx;
    }

    public void setCtx(Context ctx) {
        this.ctx = ctx;
    }

    public void setVisibilityInternal(boolean visibility) {

        // The flag is updated before the layout, so it reflects the request even if changing the
        // layout throws.
        setBotonera_visible(visibility);

        logD(TAG,"setVisibility->"+visibility);

        if (visibility) {
            try {
                logD(TAG,"setVisibility-> Visible:botonera tyc");
                this.lly_pad_numerico.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // GONE also removes the pad's space from the parent layout. Any exception, such as
                // a null layout, is only printed.
                this.lly_pad_numerico.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
