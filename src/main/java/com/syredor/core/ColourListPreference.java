/*
 * Stores a list preference's "#RRGGBB" choice as a packed colour int, and turns it back into that
 * text for the list.
 */
package com.syredor.core;

import android.content.Context;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list of colours ("#RRGGBB" values) that stores the chosen colour as an int.
 */
public class ColourListPreference extends ListPreference {

    public ColourListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        return persistInt(Color.parseColor(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        if (!shouldPersist() || !getSharedPreferences().contains(getKey())) {
            return defaultReturnValue;
        }
        // Masks away alpha and prints six upper-case hex digits, so a stored 0xFF336699 reads back
        // as "#336699".
        return String.format("#%06X", 0xFFFFFF & getPersistedInt(Color.BLACK));
    }
}
