/*
 * Turns three kinds of system broadcast into explicit NotificationService start intents that carry
 * the app's own actions and extras, and ignores everything else.
 */
package com.syredor.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

/**
 * Hands pushes (GCM and ADM), ADM registrations and connectivity coming back to
 * NotificationService.
 */
public class PushReceiver extends BroadcastReceiver {

    private static final String TAG = "SyreDorPushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "received " + action);

        Intent serviceIntent = new Intent(context, NotificationService.class);
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)
                || "com.amazon.device.messaging.intent.RECEIVE".equals(action)) {
            serviceIntent.setAction("com.syredor.core.notificationService.pushReceived");
            // Both push kinds carry the account in the "u" extra, which is passed on unchanged; if
            // it is absent, the service gets null.
            serviceIntent.putExtra("u", intent.getStringExtra("u"));
        } else if ("com.amazon.device.messaging.intent.REGISTRATION".equals(action)) {
            serviceIntent.setAction("com.syredor.core.notificationService.registeredAdmToken");
            // The registration id arrives as "registration_id" and is forwarded under the key
            // "token".
            serviceIntent.putExtra("token", intent.getStringExtra("registration_id"));
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
                && !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            // A connectivity change counts only when the broadcast does not report a lost
            // connection; EXTRA_NO_CONNECTIVITY reads as false when missing.
            serviceIntent.setAction("com.syredor.core.notificationService.networkAvailable");
        } else {
            // Unmatched actions return before startService, so no service is started.
            return;
        }
        context.startService(serviceIntent);
    }
}
