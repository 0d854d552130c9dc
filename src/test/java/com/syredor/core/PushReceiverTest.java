/*
 * Checks that push registration and push or network broadcasts lead to fresh mail notifications,
 * against a MailServer on port 8089. Each test starts signed in: the login cookies, the account id
 * "a7c21f", a server-issued session key and appActive false are written to the
 * "notificationService" preferences. registrationsAfterAppActive sends the "appActive" service
 * intent, runs the queued services and reads back what the server recorded. Tests choose between
 * GCM and ADM by installing their packages. They then check the single "unread" notification with
 * id 1, which each refresh updates in place.
 */
package com.syredor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.net.CookieHandler;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.MailServer;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    private MailServer server;
    private Context context;

    @Before
    public void signIn() throws Exception {
        server = Host.startServer(8089);
        context = RuntimeEnvironment.getApplication();
        String cookies = Host.login(server);
        // Clears the JVM-wide cookie handler once login is done, so cookies travel only as passed
        // explicitly; with no handler, the XWalkCookieManager stub answers null for every url.
        CookieHandler.setDefault(null);
        // getSessionKey makes a live call with the login cookies, so the stored key is one the
        // server has issued and will accept on later calls.
        context.getSharedPreferences("notificationService", Context.MODE_PRIVATE).edit()
                .putString("cookies", cookies).putString("u", "a7c21f").putBoolean("appActive", false)
                .putString("sessionKey", new SyreDorAPI("http://localhost:8089", cookies, "a7c21f").getSessionKey()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * getRegistrations returns every registration since the server started, so the list grows
     * across calls within one test; a second successful activation's entry sits at index 1.
     */
    private List<String> registrationsAfterAppActive() {
        Host.runService(Host.serviceIntent("appActive"));
        Host.runServices();
        return server.getRegistrations();
    }

    @Test
    public void gcmIsRegisteredWhereThePlayServicesAreInstalled() throws Exception {
        // With both packages installed, exactly one registration is expected and it must be GCM's,
        // so Play services win over ADM; the server records "type token", hence the "android gcm-"
        // prefix.
        Host.installPackage("com.google.android.gms");
        Host.installPackage("com.amazon.device.messaging");
        List<String> registered = registrationsAfterAppActive();
        assertEquals(1, registered.size());
        assertTrue(registered.get(0).startsWith("android gcm-"));
    }

    @Test
    public void withoutPlayServicesTheUserIsWarnedOnceADayAndAdmIsTried() throws Exception {
        // With neither package installed, nothing registers and the toast carries
        // getErrorString(SERVICE_MISSING). A second activation in the same run must leave the
        // toast count at 1.
        assertTrue(registrationsAfterAppActive().isEmpty());
        assertEquals("Notifications unavailable: SERVICE_MISSING", ShadowToast.getTextOfLatestToast());
        registrationsAfterAppActive();
        assertEquals(1, ShadowToast.shownToastCount());

        // Once ADM is present, the first id reaches the app through the broadcast from
        // startRegister. The later activation finds the stored id and must send that same id
        // straight away. Both land in the list at index 0 and then 1, because the earlier
        // activations registered nothing.
        Host.installPackage("com.amazon.device.messaging");
        List<String> registered = registrationsAfterAppActive();
        assertTrue("a new id comes back through the receiver", registered.get(0).startsWith("amazon amzn-"));
        String again = registrationsAfterAppActive().get(1);
        assertEquals("the stored id is sent at once", registered.get(0), again);
    }

    @Test
    public void pushesForThisAccountAndNetworkChangesBringNewMail() throws Exception {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A GCM receive broadcast for a different account must be ignored, leaving no
        // notification; sending it with the C2D_MESSAGE permission means the app's receiver must
        // hold that permission to receive it.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("u", "someone-else"),
                com.zendanor.app.Manifest.permission.C2D_MESSAGE);
        Host.runServices();
        assertNull(shadowOf(nm).getNotification("unread", 1));

        // The same push for the signed-in account must fetch mail and post the summary
        // notification for the unread messages found.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("u", "a7c21f"),
                com.zendanor.app.Manifest.permission.C2D_MESSAGE);
        Host.runServices();
        assertEquals("2 new messages", shadowOf(nm).getNotification("unread", 1).extras.getString("android.title"));

        // Delivering one more unread inbox message and sending only a connectivity change must
        // refresh the count from 2 to 3 in the same notification.
        server.deliver(new JSONObject().put("subject", "Hello")
                .put("from", new JSONArray().put(new JSONObject().put("name", "Erin").put("email", "erin@example.com"))));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.runServices();
        assertNotNull(shadowOf(nm).getNotification("unread", 1));
        assertEquals("3 new messages", shadowOf(nm).getNotification("unread", 1).extras.getString("android.title"));
    }
}
