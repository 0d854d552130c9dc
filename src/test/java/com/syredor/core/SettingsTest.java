/*
 * Checks SettingsActivity against the "settings" preferences file. It covers the defaults written
 * on first setup, the summaries shown for sound, LED colour and quiet hours, and that the about
 * entry starts AboutActivity. It also checks the text AboutActivity shows. Each test builds its
 * activity through Robolectric's full setup, so defaults are in place before the file is read.
 */
package com.syredor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsScreenKeepsTheSettingsFileWithDefaults() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The false and 0 fallbacks differ from the expected values, so each assertion proves the
        // key was actually written.
        assertTrue(settings.getBoolean("notification_enabled", false));
        // The LED colour is stored as an int colour, while the list preference keeps its hex text;
        // setting "#FF0000" must update both.
        assertEquals(Color.BLACK, settings.getInt("notification_led_colour", 0));
        // A quiet-hours start of 0 ms means midnight; the -1 fallback shows the value was stored
        // rather than missing.
        assertEquals(0, settings.getLong("notification_hours_start", -1));

        Preference sound = activity.findPreference("notification_sound");
        assertEquals("Silent", sound.getSummary());
        // The change listener is called directly with a media uri that resolves to no ringtone, so
        // the summary falls back to "Unknown ringtone".
        sound.getOnPreferenceChangeListener().onPreferenceChange(sound, "content://media/internal/audio/media/404");
        assertEquals("Unknown ringtone", sound.getSummary());

        ((ListPreference) activity.findPreference("notification_led_colour")).setValue("#FF0000");
        assertEquals(Color.RED, settings.getInt("notification_led_colour", 0));
        assertEquals("#FF0000", ((ListPreference) activity.findPreference("notification_led_colour")).getValue());

        // The quiet-hours end shows 0 ms formatted as "00:00".
        assertEquals("00:00", activity.findPreference("notification_hours_end").getSummary());
        Preference about = activity.findPreference("about");
        about.getOnPreferenceClickListener().onPreferenceClick(about);
        // getNextStartedActivity returns the intent the click launched, so this checks the about
        // entry opens AboutActivity.
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quietHoursAreStoredAsMillisecondsSinceMidnight() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // (22 * 60 + 30) * 60 * 1000 = 81,000,000 ms, which must show as "22:30"; it is written
        // before the activity starts, so the defaults must not overwrite an existing value.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putLong("notification_hours_start", (22 * 60 + 30) * 60 * 1000L).commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("22:30", activity.findPreference("notification_hours_start").getSummary());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // AboutActivity's only content is a TextView as the first child of the content frame,
        // holding the name and the version on two lines.
        TextView text = (TextView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("SyreDor\nVersion 1.0", text.getText().toString());
    }
}
