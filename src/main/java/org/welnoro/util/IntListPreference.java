/*
 * Stores the chosen entry as an int and reads it back as its decimal string, so every entry value
 * must be numeric: a non-numeric one makes parseInt throw.
 */
package org.welnoro.util;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A ListPreference whose numeric entry values are stored as an int, as their readers read them
 * with getInt.
 */
public class IntListPreference extends ListPreference {

	public IntListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		return persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// A missing key yields the default the caller passed, rather than the 0 that
		// getPersistedInt would fall back to.
		if (!shouldPersist() || !getSharedPreferences().contains(getKey())) {
			return defaultReturnValue;
		}
		return Integer.toString(getPersistedInt(0));
	}
}
