/*
 * Robolectric tests of NotificationService against a stub mail server on port 8089. Each test
 * signs in through Host, delivers mail on the server and simulates a push. It then inspects the
 * notification tagged "unread" with id 1, the badge broadcasts and the server's stored state.
 * Service intents run synchronously, so assertions follow each run directly. The default time zone
 * and the global cookie handler are restored after each test, since tests change both.
 */
package com.syredor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.CookieHandler;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xwalk.core.XWalkView;

import stub.MailServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private static final String BASE = "http://localhost:8089";
    private static final String U = "a7c21f";

    private MailServer server;
    private Context context;
    /**
     * notifPrefs is the service's own store; settings holds the user options the tests toggle.
     */
    private SharedPreferences notifPrefs;
    private SharedPreferences settings;
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startServer() throws Exception {
        server = Host.startServer(8089);
        context = RuntimeEnvironment.getApplication();
        notifPrefs = context.getSharedPreferences("notificationService", Context.MODE_PRIVATE);
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @After
    public void stopServer() {
        server.stop();
        CookieHandler.setDefault(null);
        TimeZone.setDefault(zone);
    }

    /** Signs in and hands the credentials to the service as MainActivity does, app in the background. */
    private void signIn() throws Exception {
        Host.runService(Host.serviceIntent("appInactive"));
        String cookies = Host.login(server);
        CookieHandler.setDefault(null); // the web view's cookie store, which the API does not share
        Host.runService(Host.serviceIntent("credentialsChanged").putExtra("cookies", cookies).putExtra("u", U));
    }

    private Notification shown() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when the service has cancelled the notification or never posted it.
        return shadowOf(nm).getNotification("unread", 1);
    }

    private String title() {
        return shown().extras.getString(Notification.EXTRA_TITLE);
    }

    private String deliver(String conversationId, String email) throws Exception {
        // Adds a message to the given conversation on the server and returns its id, then runs a
        // pushReceived intent for the account as if a push had arrived.
        String id = server.deliver(new JSONObject().put("conversationId", conversationId).put("subject", "News")
                .put("from", new JSONArray().put(new JSONObject().put("name", "Someone").put("email", email))));
        Host.runService(Host.serviceIntent("pushReceived").putExtra("u", U));
        return id;
    }

    /** Runs the intent that a notification's action or dismissal would start. */
    private static void press(PendingIntent pendingIntent) {
        Host.runService(shadowOf(pendingIntent).getSavedIntent());
    }

    private static int badgeCount() {
        // Takes the last badge broadcast sent so far, so the count reflects the latest update;
        // gives -1 if that broadcast lacks the extra.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = null;
        for (Intent intent : sent) {
            if (intent.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE")) {
                last = intent;
            }
        }
        return last.getIntExtra("badge_count", -1);
    }

    @Test
    public void signInFromThePageGetsASessionKeyAndLogoutClearsIt() throws Exception {
        // The login cookie is in place before the page requests the API URL, which the activity is
        // expected to treat as a sign-in.
        Host.login(server);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        XWalkView page = (XWalkView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page.load(BASE + "/api/?u=" + U, null);
        Host.runServices();
        assertEquals(U, activity.getSharedPreferences("root", Context.MODE_PRIVATE).getString("u", null));
        // The service must have fetched and stored a session key of this fixed length.
        assertEquals(36, notifPrefs.getString("sessionKey", "").length());

        // Loading the logout path must clear the saved cookies and the service's key and account.
        page.load(BASE + "/go/logout", null);
        Host.runServices();
        assertNull(activity.getSharedPreferences("root", Context.MODE_PRIVATE).getString("cookies", null));
        assertFalse(notifPrefs.contains("sessionKey"));
        assertFalse(notifPrefs.contains("u"));
    }

    @Test
    public void credentialsFetchSupportDataAndBadOnesAreDropped() throws Exception {
        signIn();
        assertEquals("Alice Liddell", notifPrefs.getString("displayName", null));
        assertTrue(notifPrefs.getBoolean("enableConversations", false));
        assertEquals("mb2", notifPrefs.getString("archiveMailboxId", null));

        // Forged cookies make the service's API calls fail; it then drops the account and key and
        // stores the app as inactive.
        Host.runService(Host.serviceIntent("credentialsChanged").putExtra("cookies", "session=forged").putExtra("u", U));
        assertFalse(notifPrefs.contains("u"));
        assertFalse(notifPrefs.contains("sessionKey"));
        assertFalse(notifPrefs.getBoolean("appActive", true));
    }

    @Test
    public void newMailIsNotifiedAndCounted() throws Exception {
        signIn();
        assertEquals("2 new messages", title());
        assertEquals(2, badgeCount());

        deliver("c2", "carol@example.net");
        assertEquals("3 new messages", title());
        // With conversations enabled, the badge counts conversations, so a third message in an
        // already unread conversation leaves it at 2. Disabling conversations switches the badge
        // to messages.
        assertEquals("unread conversations", 2, badgeCount());
        notifPrefs.edit().putBoolean("enableConversations", false).commit();
        // networkAvailable makes the service refresh without new mail, which picks up the changed
        // preference.
        Host.runService(Host.serviceIntent("networkAvailable"));
        assertEquals("unread messages", 3, badgeCount());

        settings.edit().putBoolean("notification_private", true).commit();
        deliver("c5", "dave@example.com");
        // Private mode hides the sender and the count behind a generic title.
        assertEquals("New mail", title());

        // After a dismissal, one new message is titled with its sender's name and offers three
        // actions.
        press(shown().deleteIntent);
        assertNull(shown());
        settings.edit().putBoolean("notification_private", false).commit();
        deliver("c1", "bob@example.org");
        assertEquals("Someone", title());
        assertEquals(3, shown().actions.length);
        // The avatar loads on a background thread, so the test polls up to 50 times at 100 ms,
        // five seconds in all.
        for (int i = 0; i < 50 && shown().getLargeIcon() == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull("the sender's avatar once fetched", shown().getLargeIcon());

        Host.runService(Host.serviceIntent("appActive"));
        deliver("c6", "erin@example.com");
        assertNull("nothing shows while the app is active", shown());
    }

    @Test
    public void quietHoursKeepANewArrivalSilentInsideTheWindowOnly() throws Exception {
        // a zone in daylight saving now, so the offset in force differs from the raw one
        TimeZone summer = TimeZone.getTimeZone("Australia/Sydney");
        TimeZone.setDefault(summer.inDaylightTime(new Date()) ? summer : TimeZone.getTimeZone("Europe/Berlin"));
        Calendar now = Calendar.getInstance();
        long day = 24 * 60 * 60 * 1000L;
        // Quiet-hour bounds are milliseconds since midnight, the same form TimePreference writes.
        long sinceMidnight = now.get(Calendar.HOUR_OF_DAY) * 3600000L + now.get(Calendar.MINUTE) * 60000L;
        signIn();
        // Adding a day before the modulo keeps the start non-negative. At 00:10, sinceMidnight is
        // 600000 and the start is (600000 - 1800000 + 86400000) % 86400000 = 85200000, or 23:40,
        // so the window wraps midnight.
        settings.edit().putString("notification_sound", "content://settings/system/notification_sound")
                .putBoolean("notification_hours_enabled", true)
                .putLong("notification_hours_start", (sinceMidnight - 30 * 60000L + day) % day)
                .putLong("notification_hours_end", (sinceMidnight + 30 * 60000L) % day).commit();
        deliver("c7", "bob@example.org");
        // Inside the window of half an hour either side of now, the notification must carry no
        // sound.
        assertNull(shown().sound);

        // A window starting 90 minutes ahead excludes now, so the configured sound must be set.
        settings.edit().putLong("notification_hours_start", (sinceMidnight + 90 * 60000L) % day)
                .putLong("notification_hours_end", (sinceMidnight + 150 * 60000L) % day).commit();
        deliver("c8", "bob@example.org");
        assertNotNull(shown().sound);
    }

    @Test
    public void notificationActionsReachTheServer() throws Exception {
        signIn();
        // Dismissing first, as in the counting test, leaves the next notification about the
        // delivered message alone.
        press(shown().deleteIntent);
        String m5 = deliver("c1", "bob@example.org");
        // The first action archives; with conversations enabled, every message of c1 moves to mb2,
        // including those already there before.
        press(shown().actions[0].actionIntent);
        assertEquals("whole conversation archived", "mb2", server.mailboxOf("m1"));
        assertEquals("mb2", server.mailboxOf("m3"));
        assertEquals("mb2", server.mailboxOf(m5));
        assertNull(shown());

        String m6 = deliver("c2", "carol@example.net");
        notifPrefs.edit().putBoolean("enableConversations", false).commit();
        // With conversations disabled, only the notified message moves, while m2 stays in mb1.
        press(shown().actions[0].actionIntent);
        assertEquals("mb2", server.mailboxOf(m6));
        assertEquals("mb1", server.mailboxOf("m2"));

        String m7 = deliver("c3", "carol@example.net");
        // The second action pins the message.
        press(shown().actions[1].actionIntent);
        assertTrue(server.isPinned(m7));

        String m8 = deliver("c4", "carol@example.net");
        // The third action moves the message to mb3.
        press(shown().actions[2].actionIntent);
        assertEquals("mb3", server.mailboxOf(m8));
    }
}
