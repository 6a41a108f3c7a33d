/*
 * Opens ConfigGuideActivity in demo mode and checks that its first step, the screen orientation,
 * appears in a SetupPromptDialog with its title, the orientation panel visible and an enabled
 * primary button.
 */
package controles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pos.bralato.virtuapos.ConfigGuideActivity;

/**
 * The plain Application class replaces the app's own, so only the guide activity's own setup runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SetupPromptDialogTest {

    /** Setup: the guide opens with its first step, the screen orientation, asked in the prompt. */
    @Test
    public void guideAsksTheScreenStepInThePrompt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfigGuideActivity.class)
                .putExtra(ConfigGuideActivity.EXTRA_MODE, ConfigGuideActivity.MODE_DEMO);
        // setup() runs the guide through create, start and resume, which is where the prompt gets
        // shown.
        Robolectric.buildActivity(ConfigGuideActivity.class, intent).setup();

        // The cast fails if the latest dialog is any other kind of dialog.
        SetupPromptDialog prompt = (SetupPromptDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.config_guide_step_screen),
                ((TextView) prompt.findViewById(R.id.setupPromptTitle)).getText().toString());
        // The orientation panel and the primary button are views of the prompt, not of the
        // activity.
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.configGuideOrientationPanel).getVisibility());
        Button primary = prompt.findViewById(R.id.configGuidePrimaryButton);
        assertTrue(primary.isEnabled() && primary.getVisibility() == View.VISIBLE);
    }
}
