/*
 * A list preference that, when clicked, passes itself to PreferenceModal.select instead of opening
 * the stock list dialog, and keeps an editor title.
 */
package pos.bralato.virtuapos.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * Display a list preference modally with a title.
 */
public class ModalListPreference extends ListPreference {
    final CharSequence editorTitle;

    public ModalListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The dialog title is used if set; otherwise the preference title is used.
        editorTitle = getDialogTitle() == null ? getTitle()
                : getDialogTitle();
    }

    public ModalListPreference(Context context, CharSequence editorTitle) {
        super(context);
        // The same text sets both titles, so the row and its editor match.
        this.setTitle(editorTitle);
        this.setDialogTitle(editorTitle);
        this.editorTitle = editorTitle;
    }

    protected void onClick() {
        PreferenceModal.select(this);
    }

    /**
     * Public override of the protected superclass method, so outside callers can run the change
     * listener.
     */
    public boolean callChangeListener(Object newValue) {
        return super.callChangeListener(newValue);
    }
}
