/*
 * Nothing is asserted, so the run fails only if something throws. The window's first content view
 * must be the XWalkView stub, whose url is the last one loaded, and a latest alert dialog is
 * reported only while it is still showing.
 */
package com.syredor.core;

import android.app.AlertDialog;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.xwalk.core.XWalkView;

/**
 * The start example: launches MainActivity as Android would, runs the services it starts, and
 * prints what the window shows. The app's log goes to stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runServices();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // A ClassCastException here means MainActivity's first content view is not the XWalkView.
        XWalkView page = (XWalkView) content.getChildAt(0);
        System.out.println("=== window: " + activity.getTitle() + ", showing " + page.getUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog gives null when no dialog was ever built, and isShowing skips one
        // that was already dismissed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog: " + Shadows.shadowOf(dialog).getTitle());
        }
    }
}
