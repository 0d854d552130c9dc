/*
 * Shows the settings screen from R.xml.settings, stored in the "settings" preferences file rather
 * than the default one. It keeps the notification sound row's summary matching the stored ringtone
 * and opens AboutActivity from the "about" row.
 */
package com.syredor.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {

    private static final String TAG = "SyreDorSettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before addPreferencesFromResource so that the inflated preferences read and
        // write the "settings" file.
        getPreferenceManager().setSharedPreferencesName("settings");

        addPreferencesFromResource(R.xml.settings);

        // Sets the summary from the stored value once; the listener below keeps it current.
        updateSoundPreferenceSummary();
        findPreference("notification_sound").setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The listener runs before the new value is saved, so the summary uses
                        // newValue instead of re-reading preferences. Returning true accepts the
                        // change.
                        updateSoundPreferenceSummary((String) newValue);
                        return true;
                    }
                }
        );

        // Captured because this inside the anonymous listener refers to the listener, not the
        // activity.
        final Context activity = this;
        findPreference("about").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(activity, AboutActivity.class);
                        activity.startActivity(intent);
                        return true;
                    }
                }
        );
    }

    private void updateSoundPreferenceSummary() {
        Preference preference = findPreference("notification_sound");
        SharedPreferences pref = preference.getSharedPreferences();
        String key = preference.getKey();
        // An unset sound reads as "", which shows as "Silent".
        String value = pref.getString(key, "");
        updateSoundPreferenceSummary(value);
    }

    private void updateSoundPreferenceSummary(String value) {
        Preference preference = findPreference("notification_sound");
        // An empty stored value is shown as "Silent". Any other value is treated as a ringtone
        // URI, and its title is shown, or "Unknown ringtone" where none is found (deleted, say).
        if (value.length() == 0) {
            preference.setSummary("Silent");
        } else {
            Uri uri = Uri.parse(value);
            Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
            preference.setSummary(ringtone == null ? "Unknown ringtone" : ringtone.getTitle(this));
        }
    }
}
