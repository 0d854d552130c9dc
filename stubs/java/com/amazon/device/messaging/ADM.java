// Stand-in for Amazon Device Messaging (a push service this machine can't have): supported when
// the device has the ADM package; registration stores an id and broadcasts ADM's registration
// intent to the app with it, doing the host's part.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.UUID;

public class ADM {
    public static final String PACKAGE = "com.amazon.device.messaging";
    public static final String INTENT_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";

    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    public boolean isSupported() {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public String getRegistrationId() {
        return context.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE).getString(EXTRA_REGISTRATION_ID, null);
    }

    /**
     * The id is made locally from a random UUID and broadcast at once; the real ADM gets it from
     * Amazon's service asynchronously.
     */
    public void startRegister() {
        String id = "amzn-" + UUID.randomUUID();
        context.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE).edit().putString(EXTRA_REGISTRATION_ID, id).commit();
        Intent intent = new Intent(INTENT_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, id);
        context.sendBroadcast(intent);
    }
}
