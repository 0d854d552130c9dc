/*
 * Shows the app name and its installed version name in one padded text view built in code, with no
 * layout resource.
 */
package com.syredor.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String version = "";
        // If the package lookup fails, the version stays empty and the text ends in "Version "
        // with nothing after it.
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(getText(R.string.app_name) + "\nVersion " + version);
        setContentView(text);
    }
}
