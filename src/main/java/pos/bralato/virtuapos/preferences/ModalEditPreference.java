/*
 * An EditTextPreference whose click opens PreferenceModal rather than the default dialog, and
 * which can save two preferences as a pair. savePair asks both change listeners, sets both texts
 * while persistString is suppressed, then writes both keys in one SharedPreferences edit.
 */
package pos.bralato.virtuapos.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class ModalEditPreference extends EditTextPreference {

    final CharSequence editorTitle;
    CharSequence groupTitle;
    ModalEditPreference columns;
    ModalEditPreference rows;

    private boolean deferPersistence;

    public ModalEditPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Falls back to the preference title when no dialog title is set.
        editorTitle = getDialogTitle() == null ? getTitle() : getDialogTitle();
    }

    // widened to public so other classes in this package can call it
    @Override
    public boolean callChangeListener(Object newValue) {
        return super.callChangeListener(newValue);
    }

    @Override
    protected void onClick() {
        PreferenceModal.edit(this);
    }

    @Override
    protected boolean persistString(String value) {
        // While savePair sets text, reports success without writing, leaving the single combined
        // edit to store both values.
        if (deferPersistence) return true;
        return super.persistString(value);
    }

    static boolean savePair(ModalEditPreference one, String oneText, ModalEditPreference two, String twoText) {
        // Short-circuits: if one's listener rejects, two's listener is never asked, nothing
        // changes and false is returned.
        if (one.callChangeListener(oneText) && two.callChangeListener(twoText)) {
            try {
                one.deferPersistence = true;
                two.deferPersistence = true;
                one.setText(oneText);
                two.setText(twoText);
            } finally {
                // Runs even if setText throws, so later single edits persist normally again.
                one.deferPersistence = false;
                two.deferPersistence = false;
            }
            one.getSharedPreferences().edit()
                    .putString(one.getKey(), oneText)
                    .putString(two.getKey(), twoText)
                    .apply();
            return true;
        }
        return false;
    }
}
