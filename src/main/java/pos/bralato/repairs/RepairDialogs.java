/*
 * Opens option lists through DialogFunctions and resizes the list after layout by measuring every
 * row through the adapter. bindOptionRows wires click handling and demo target registration onto
 * the rows currently on screen.
 */
package pos.bralato.repairs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.app.R;

import functions.DialogFunctions;

import pos.bralato.testcontrol.DemoTargetRegistry;

final class RepairDialogs {
    /** Ajusta la altura de la lista a sus filas, hasta el 55 % de la pantalla. */
    static void options(Activity activity, String title, String[] options,
                        DialogFunctions.OptionSelectedCallback result) {
        AlertDialog dialog = DialogFunctions.showOptionListDialog(activity, title, null, options,
                result, null);
        ListView list = dialog.findViewById(R.id.dialogListSelectionList);
        // Posted so the list has a real width from layout; the isShowing check skips sizing when
        // the dialog was dismissed before the post ran.
        list.post(() -> {
            if (!dialog.isShowing()) return;
            int width = Math.max(1, list.getWidth() - list.getPaddingLeft() - list.getPaddingRight());
            // Padding plus one divider between each pair of rows: 4 options give 3 dividers, and
            // no options leave just the padding.
            int height = list.getPaddingTop() + list.getPaddingBottom()
                    + list.getDividerHeight() * Math.max(0, options.length - 1);
            for (int position = 0; position < options.length; position++) {
                View row = list.getAdapter().getView(position, null, list);
                ViewGroup.LayoutParams params = row.getLayoutParams();
                int rowHeight = params == null ? 0 : params.height;
                // Rows are measured at the list's inner width, with a fixed height when their
                // layout params give a positive one and an unconstrained height otherwise.
                row.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(Math.max(0, rowHeight),
                                rowHeight > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED));
                height += row.getMeasuredHeight();
            }
            ViewGroup.LayoutParams listParams = list.getLayoutParams();
            // On a screen 2000 pixels high the cap is 1100 pixels, and content taller than that
            // scrolls.
            listParams.height = Math.min(height, (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.55f));
            list.setLayoutParams(listParams);
        });
    }

    private static void bindOptionRows(ListView list, String[] options) {
        for (int visiblePosition = 0; visiblePosition < list.getChildCount(); visiblePosition++) {
            // Child indexes are relative to the first visible row: with row 3 on top, child 0 is
            // adapter position 3.
            final int position = list.getFirstVisiblePosition() + visiblePosition;
            View row = list.getChildAt(visiblePosition);
            row.setOnClickListener(clicked -> list.performItemClick(clicked, position,
                    list.getAdapter().getItemId(position)));
            DemoTargetRegistry.register("repair:option:" + position, row, options[position]);
        }
    }
}
