/*
 * A dialog preference whose 24-hour picker is seeded from, and writes back to, a millisecond
 * offset from midnight kept in a field and in shared preferences.
 */
package com.syredor.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * A time of day picked with a TimePicker, stored as a long of milliseconds since midnight.
 */
public class TimePreference extends DialogPreference {

    private static final long MINUTE = 60 * 1000;
    private long time;
    private TimePicker picker;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        picker.setIs24HourView(true);
        // Example: 27000000 ms gives hour 27000000 / 3600000 = 7 and minute 450 % 60 = 30.
        picker.setHour((int) (time / (60 * MINUTE)));
        picker.setMinute((int) (time / MINUTE % 60));
        return picker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancelling keeps the old value, and a change listener returning false vetoes the new
        // one.
        if (positiveResult) {
            long value = (picker.getHour() * 60 + picker.getMinute()) * MINUTE;
            if (callChangeListener(value)) {
                setTime(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as text and parsed, so it must be a plain integer of
        // milliseconds.
        return Long.parseLong(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current field value is the fallback if nothing was persisted.
        setTime(restorePersistedValue ? getPersistedLong(time) : (Long) defaultValue);
    }

    private void setTime(long value) {
        time = value;
        persistLong(value);
        setSummary(String.format("%02d:%02d", time / (60 * MINUTE), time / MINUTE % 60));
    }
}
