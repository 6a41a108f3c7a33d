/*
 * Builds a warning dialog for an entry whose session looks wrong. It states the schedule text and
 * offers cancel or enter anyway. Both buttons dismiss the shell, and only enter anyway runs the
 * given plan.
 */
package pos.bralato.tablelayout;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;

import pos.bralato.testcontrol.DemoTargetRegistry;

public final class TableSessionEntryDialog {
    private TableSessionEntryDialog() {
    }

    /**
     * Title and message come from string resources, with the schedule text inserted into the
     * message. The header exit is hidden, so the two buttons are the only way out.
     */
    static TableBookingsDialog.Shell show(Activity activity, String schedule, Runnable plan) {
        TableBookingsDialog.Shell shell = new TableBookingsDialog.Shell(activity,
                activity.getString(R.string.table_session_wrong), false);
        shell.exit.setVisibility(View.GONE);
        TextView message = new TextView(activity);
        message.setText(activity.getString(R.string.table_session_wrong_message, schedule));
        message.setGravity(Gravity.CENTER);
        message.setTextColor(activity.getResources().getColor(R.color.ui_body_text));
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.ui_type_body_16sp));
        shell.add(message, 0, 1f);

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.VERTICAL);
        int height = activity.getResources().getDimensionPixelSize(R.dimen.ui_modal_action_height);
        int gap = activity.getResources().getDimensionPixelSize(R.dimen.ui_modal_section_gap);
        // Index 0 builds cancel and index 1 builds enter anyway; only the second button gets a top
        // gap.
        for (int index = 0; index < 2; index++) {
            final boolean continueSelection = index == 1;
            Button button = new Button(activity);
            button.setText(continueSelection ?
                    R.string.table_session_enter_anyway : R.string.table_session_cancel);
            TableSessionChooserDialog.styleAction(button);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    activity.getResources().getDimension(R.dimen.ui_type_body_16sp));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, height);
            if (index > 0) params.topMargin = gap;
            actions.addView(button, params);
            button.setOnClickListener(ignored -> {
                shell.dismiss();
                if (continueSelection) plan.run();
            });
            DemoTargetRegistry.register("table_session:" + (continueSelection ?
                    "enter_anyway" : "cancel"), button, button.getText().toString());
        }
        shell.add(actions, -2, 0f);
        // The preferred height adds the header, two button heights, five gaps, three content
        // paddings and two control heights.
        shell.preferredHeight = activity.getResources().getDimensionPixelSize(
                R.dimen.ui_modal_header_height) + height * 2 + gap * 5
                + activity.getResources().getDimensionPixelSize(R.dimen.ui_modal_content_padding) * 3
                + activity.getResources().getDimensionPixelSize(R.dimen.ui_tm_control_height) * 2;
        // Called after every add and size setting, and before the shell is returned.
        shell.finish();
        return shell;
    }

    public static void preview(Activity activity, Runnable plan) {
        // Shows the dialog with a fixed sample schedule text for preview use.
        show(activity, "01/12/2026 · Cena", plan);
    }
}
