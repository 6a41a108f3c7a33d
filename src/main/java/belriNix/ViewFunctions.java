/*
 * Returns the view for a ListView adapter position, reusing the on-screen row when it is visible.
 */
package belriNix;

import android.view.View;
import android.widget.ListView;

public class ViewFunctions {

	public static View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            // Off-screen rows are built fresh by the adapter and are not attached to the list.
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            // Children are indexed from the first visible row; for example, first visible 10 and
            // pos 12 give child 2.
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }
}
