// Stand-in for Google Cloud Messaging (a push service this machine can't have): registration gives
// a token made from the sender and the app's package.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Makes the token locally from the sender and package, the same on every call; the library
     * fetches it from Google's servers.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0].length() == 0) {
            throw new IOException("INVALID_SENDER");
        }
        String name = senderIds[0] + ":" + context.getPackageName();
        return "gcm-" + UUID.nameUUIDFromBytes(name.getBytes("UTF-8"));
    }
}
