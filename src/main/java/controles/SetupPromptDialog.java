/*
 * Keeps one dialog instance for the whole guide: the constructor loads the layout once, and
 * showStep retitles it for each step, showing it only when it is hidden.
 */
package controles;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.app.R;

/**
 * The window in which the configuration guide asks for the one action of its current step
 * (orientation, button grid, demo, cloud account, retry). The guide looks up and fills the views
 * itself; this dialog only holds them, titles them with the step and shows them. It cannot be
 * cancelled: each step closes it through its own buttons.
 */
public class SetupPromptDialog extends Dialog {

    private final Activity activity;

    public SetupPromptDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setup_prompt_dialog);
        setCancelable(false);
    }

    /** Titles the prompt with the step and shows it (again) unless the guide is closing. */
    public void showStep(int titleResource) {
        ((TextView) findViewById(R.id.setupPromptTitle)).setText(titleResource);
        // A prompt that is already visible is only retitled, and a closing activity never gets a
        // new window.
        if (!isShowing() && !activity.isFinishing()) {
            show();
            // Sizing after show makes the prompt fill the screen width.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
