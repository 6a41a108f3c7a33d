/*
 * Shows a settings row holding two buttons: one opens the visual-config export screen and the
 * other opens the import screen. The constructor sets the layout. Each bind wires the buttons, and
 * both clicks launch their screen through openActivity.
 */
package pos.bralato.virtuapos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.app.R;

public class ConfigTransferButtonsPreference extends Preference {

    public ConfigTransferButtonsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_config_transfer_buttons);
        // The row itself ignores taps, so only the buttons inside it respond.
        setSelectable(false);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        Button exportButton = view.findViewById(R.id.buttonExportVisualConfig);
        Button importButton = view.findViewById(R.id.buttonImportVisualConfig);

        // Either button may be absent from the layout; its click is then simply left unwired
        // instead of crashing.
        if (exportButton != null) {
            exportButton.setOnClickListener(v -> openActivity(ConfigExportVisualActivity.class));
        }
        if (importButton != null) {
            importButton.setOnClickListener(v -> openActivity(ConfigImportVisualActivity.class));
        }
    }

    private void openActivity(Class<?> activityClass) {
        Context context = getContext();
        Intent intent = new Intent(context, activityClass);
        // Starting an activity from a non-Activity context needs a new task
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
