/*
 * Filters a PreferenceActivity's rows against a typed search string by detaching non-matching
 * preferences from their groups and reattaching them later. addSearchablePreferencesFromResource
 * must run first: it inflates the screen and installs the search header, whose text watcher stores
 * the normalized query and calls refreshPreferenceVisibility. Each refresh walks the tree to
 * record every preference's parent, then compares the wanted state of each preference with its
 * actual membership in that parent. The parents map and hiddenHere set persist across refreshes,
 * so a detached preference stays reachable and can be put back. Dialogs registered through
 * trackPreferenceDialog are dismissed when the activity is destroyed.
 */
package pos.bralato.virtuapos;

import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import com.app.R;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import pos.bralato.virtuapos.preferences.PreferenceModal;

/**
 * Settings screen with a search box over its preferences. A preference is shown while
 * isPreferenceAvailable accepts it and it matches the search (its title, summary or key, or the
 * title of its group). Only what this class hid is put back, so subclasses may still add and
 * remove preferences themselves.
 */
public class SearchablePreferenceActivity extends PreferenceActivity {

	/**
	 * Identity-keyed, so distinct preference objects never collapse into one entry; holds the
	 * group each preference was first seen in, which is where it is reattached.
	 */
	private final Map<Preference, PreferenceGroup> parents = new IdentityHashMap<>();
	/**
	 * Holds only preferences removed by refreshPreferenceVisibility; one removed by a subclass is
	 * absent here and is never re-added by this class.
	 */
	private final Set<Preference> hiddenHere = Collections.newSetFromMap(new IdentityHashMap<>());
	private final List<Dialog> dialogs = new ArrayList<>();
	/**
	 * Stored already normalized; the empty string means no filter, so every available preference
	 * matches.
	 */
	private String query = "";

	/** Loads the screen, pairs the rows/columns editors and adds the search box. */
	protected void addSearchablePreferencesFromResource(int xmlRes) {
		addPreferencesFromResource(xmlRes);
		PreferenceModal.bindPairs(getPreferenceScreen());
		EditText search = new EditText(this);
		search.setSingleLine(true);
		search.setInputType(InputType.TYPE_CLASS_TEXT);
		search.setHint(R.string.config_settings_search_hint);
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The query is normalized once per edit, so textMatches compares accent-stripped
				// lowercase text on both sides.
				query = normalize(s);
				refreshPreferenceVisibility();
			}
		});
		// Passing false for isSelectable keeps the search box from acting as a clickable list row
		// above the preferences.
		getListView().addHeaderView(search, null, false);
	}

	/** Subclasses hide preferences that do not apply to the current configuration. */
	protected boolean isPreferenceAvailable(Preference preference) {
		return true;
	}

	public void refreshPreferenceVisibility() {
		PreferenceScreen screen = getPreferenceScreen();
		if (screen == null) return;
		// Collecting on every refresh picks up preferences added since the last one, while known
		// preferences keep their first recorded parent.
		collect(screen);
		for (Map.Entry<Preference, PreferenceGroup> entry : new ArrayList<>(parents.entrySet())) {
			Preference preference = entry.getKey();
			PreferenceGroup parent = entry.getValue();
			boolean wanted = isPreferenceAvailable(preference) && matches(preference);
			boolean present = contains(parent, preference);
			// Example with query "iva": a visible row titled "IVA incluido" stays, while a visible
			// row titled "Mesas" is removed and noted in hiddenHere. When the query is cleared,
			// that row is wanted again, hiddenHere.remove returns true, and because it is absent
			// it is added back to its recorded parent.
			if (!wanted && present) {
				parent.removePreference(preference);
				hiddenHere.add(preference);
			} else if (wanted && hiddenHere.remove(preference) && !present) {
				parent.addPreference(preference);
			}
		}
	}

	/** Dialogs opened for this screen's preferences are closed with it. */
	public void trackPreferenceDialog(Dialog dialog) {
		if (dialog != null) dialogs.add(dialog);
	}

	@Override
	protected void onDestroy() {
		for (Dialog dialog : dialogs) {
			if (dialog.isShowing()) dialog.dismiss();
		}
		dialogs.clear();
		super.onDestroy();
	}

	private void collect(PreferenceGroup group) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference child = group.getPreference(i);
			// The first parent recorded wins. Because a detached preference no longer appears in
			// the tree, this entry is what keeps it known.
			if (!parents.containsKey(child)) parents.put(child, group);
			// Recursion into nested groups, including nested screens, gives every descendant an
			// entry.
			if (child instanceof PreferenceGroup) collect((PreferenceGroup) child);
		}
	}

	private boolean matches(Preference preference) {
		// A preference matches on its own text or on its parent group's text; for example, query
		// "impres" keeps every row under a category titled "Impresora".
		if (query.isEmpty() || textMatches(preference) || textMatches(parents.get(preference))) return true;
		// Otherwise a group matches when any recorded child matches, so a category stays visible
		// while one of its rows does. Each level rescans the whole map.
		for (Map.Entry<Preference, PreferenceGroup> entry : parents.entrySet()) {
			if (entry.getValue() == preference && matches(entry.getKey())) return true;
		}
		return false;
	}

	private boolean textMatches(Preference preference) {
		// Screens never match on their own text, so a matching root or sub-screen title does not
		// reveal every row beneath it.
		if (preference == null || preference instanceof PreferenceScreen) return false;
		return normalize(preference.getTitle()).contains(query)
				|| normalize(preference.getSummary()).contains(query)
				|| normalize(preference.getKey()).contains(query);
	}

	/**
	 * Compares by reference, in line with the identity-based map and set.
	 */
	private static boolean contains(PreferenceGroup group, Preference preference) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			if (group.getPreference(i) == preference) return true;
		}
		return false;
	}

	private static String normalize(CharSequence value) {
		// NFD splits accented letters into a base letter plus combining marks, and \p{M} removes
		// the marks, so "Impresión " becomes "impresion". A null value becomes the empty string,
		// which never contains a non-empty query.
		return Normalizer.normalize(value == null ? "" : value.toString(), Normalizer.Form.NFD)
				.replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).trim();
	}
}
