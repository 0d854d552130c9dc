/*
 * Test helpers standing in for the Android host. They run NotificationService synchronously under
 * Robolectric, drain the queue of started services, register fake installed packages, and start
 * the stub mail server and sign in to it. Tests chain these so every effect of an intent has
 * happened before they assert.
 */
package com.syredor.core;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.xwalk.core.internal.XWalkCookieManager;

import stub.MailServer;

/**
 * The host's part in tests: runs the services the app starts, delivers broadcasts, installs
 * other packages, and signs in to the stub mail server as the web client does.
 */
public class Host {

    public static void runService(Intent intent) {
        // Builds one service instance, hands it the intent and tears it down, all on the calling
        // thread.
        Robolectric.buildIntentService(NotificationService.class, intent).create().handleIntent().destroy();
    }

    /** Delivers pending broadcasts and runs each started service intent until none is left. */
    public static void runServices() {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        do {
            // Idling the main looper first delivers queued broadcasts and posted work, which may
            // start services; running one may queue more, hence the loop until the queue is empty.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            intent = app.getNextStartedService();
            if (intent != null) {
                runService(intent);
            }
        } while (intent != null);
    }

    public static Intent serviceIntent(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), NotificationService.class)
                .setAction("com.syredor.core.notificationService." + action);
    }

    public static void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    public static MailServer startServer(int port) throws Exception {
        // The stub server is given this JSON file, resolved relative to the test working
        // directory.
        return new MailServer(port, new File("stubs/mail-data.json"));
    }

    /** Signs in as the web client does; the session cookie lands in the cookie store. */
    public static String login(MailServer server) throws Exception {
        // Installing an accept-all cookie manager makes HttpURLConnection keep the login
        // response's cookies.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        String base = "http://localhost:" + server.getPort();
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "/login").openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write("{\"username\": \"alice\", \"password\": \"wonderland\"}".getBytes("UTF-8"));
        }
        // Reading the status forces the request to be sent and the answer, with its cookies, to be
        // received.
        conn.getResponseCode();
        conn.disconnect();
        return new XWalkCookieManager().getCookie(base + "/");
    }
}
