/*
 * Robolectric tests that drive MainActivity through intents and its embedded XWalkView, then read
 * back the page URL, injected scripts, started activities and services, toasts and dialogs.
 * Helpers find the web view as the first child of the content view. They also pop the next started
 * activity or service from the shadow queues, so popping one at the start of a test clears what
 * setup launched.
 */
package com.syredor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String START_URL = "file:///android_asset/www/index.html";
    private static final String BASE = "http://localhost:8089";

    private static XWalkView page(Activity activity) {
        // Assumes the content view holds the web view as its first child.
        return (XWalkView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static MainActivity start(Intent intent) {
        // setup runs the activity through create, start and resume, so startup side effects are
        // already queued.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity start() {
        return start(null);
    }

    private static Intent nextActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String nextServiceAction(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedService();
        return intent == null ? null : intent.getAction();
    }

    @Test
    public void startLoadsLocalAppShowsChangeLogAndClearsProfileOnlyWhenNeeded() throws Exception {
        // The first start must load the local page, inject a user-agent script and show a
        // changelog dialog, which is dismissed here.
        MainActivity activity = start();
        XWalkView page = page(activity);
        assertEquals(START_URL, page.getUrl());
        assertTrue(page.getScript().startsWith("var FMUserAgent = '"));
        assertTrue(page.getScript().contains(" - Android "));
        AlertDialog changeLog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(changeLog.isShowing());
        changeLog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A file placed in the web view's cache directory is a marker for whether the profile was
        // wiped.
        File cached = new File(activity.getApplicationInfo().dataDir, "app_xwalkcore/Default/Cache/page");
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        start();
        assertTrue("same version and base url clear nothing", cached.exists());

        // Recording a different last base URL makes the next start treat the server as changed and
        // delete the cache.
        activity.getSharedPreferences("root", Context.MODE_PRIVATE).edit().putString("lastBaseUrl", "http://old").commit();
        start();
        assertFalse("a new base url clears the profile", cached.exists());
    }

    @Test
    public void linksAreRouted() {
        MainActivity activity = start();
        // The cookies saved in the root preferences are what the download request must carry.
        activity.getSharedPreferences("root", Context.MODE_PRIVATE).edit().putString("cookies", "session=1").commit();
        XWalkView page = page(activity);
        // Drops the activity start queued during setup, so each check below sees only its own.
        nextActivity(activity);

        // A server path under godevice opens the native settings screen instead of loading.
        page.navigate(BASE + "/godevice/settings");
        assertEquals(SettingsActivity.class.getName(), nextActivity(activity).getComponent().getClassName());

        // A download link goes to the system DownloadManager with the saved cookie header, and a
        // toast names the file.
        page.navigate(BASE + "/download/a1/report.pdf?download=true");
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1);
        assertEquals(android.util.Pair.create("Cookie", "session=1"), shadowOf(request).getRequestHeaders().get(0));
        assertEquals("Downloading 'report.pdf'...", ShadowToast.getTextOfLatestToast());

        // A site page that is not intercepted loads in place and starts nothing.
        page.navigate(BASE + "/login");
        assertEquals(BASE + "/login", page.getUrl());
        assertNull(nextActivity(activity));

        // An outside site opens in another app through ACTION_VIEW, while the page stays where it
        // was.
        page.navigate("https://example.org/news");
        Intent external = nextActivity(activity);
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://example.org/news", external.getDataString());
        assertEquals(BASE + "/login", page.getUrl());

        // With activity checking on, a start that no installed app can handle fails; the test
        // expects that failure to be absorbed.
        shadowOf(activity.getApplication()).checkActivities(true);
        page.navigate("geo:0,0?q=harbour");
        assertNull("no app handles it, and the app stays up", nextActivity(activity));
        assertEquals(BASE + "/login", page.getUrl());
    }

    @Test
    public void sitePageUnderRedirectPathSwapsToLocalApp() {
        XWalkView page = page(start());
        // A server page under the mail path is rewritten to the local app with the query before
        // the fragment: u=a7c21f stays, and /mail/inbox becomes the hash route.
        page.load(BASE + "/mail/inbox?u=a7c21f", null);
        assertEquals(START_URL + "?u=a7c21f#/mail/inbox", page.getUrl());
    }

    @Test
    public void screenIsRememberedForTheNextStart() {
        XWalkView page = page(start());
        // The last URL that had a route, not the bare one loaded after it, is expected at the next
        // start.
        page.load(START_URL + "#/mail/inbox", null);
        page.load(START_URL + "?u=a7c21f#/mail/Inbox/c1-m3", null);
        page.load(START_URL + "?u=a7c21f", null);
        assertEquals(START_URL + "?u=a7c21f#/mail/Inbox/c1-m3", page(start()).getUrl());
    }

    @Test
    public void sharedTextOpensComposeAndTheAppClosesWhenItIsLeft() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "See you at 5 & bring snacks")
                .putExtra(Intent.EXTRA_SUBJECT, "Plan")
                .putExtra(Intent.EXTRA_EMAIL, new String[] {"bob@example.org", "carol@example.net"})
                .putExtra(Intent.EXTRA_CC, new String[] {"dave@example.com"})
                .putExtra(Intent.EXTRA_BCC, new String[] {"eve@example.com"});
        MainActivity activity = start(share);
        XWalkView page = page(activity);
        // Each field is percent-encoded with spaces as %20, "&" as %26 and "@" as %40. Address
        // arrays are joined by commas, in the order body, subject, to, cc, bcc.
        assertEquals(START_URL + "#/mail/compose:body=See%20you%20at%205%20%26%20bring%20snacks&subject=Plan"
                + "&to=bob%40example.org,carol%40example.net&cc=dave%40example.com&bcc=eve%40example.com", page.getUrl());

        // Staying on compose keeps the activity alive; navigating to the inbox must finish it.
        page.load(START_URL + "#/mail/compose", null);
        assertFalse(activity.isFinishing());
        page.load(START_URL + "#/mail/inbox", null);
        assertTrue(activity.isFinishing());

        // A non-text share is refused with a toast, and the activity finishes.
        MainActivity refused = start(new Intent(Intent.ACTION_SEND).setType("image/png"));
        assertTrue(refused.isFinishing());
        assertEquals("SyreDor can only share text content (for now!)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mailtoLinksOpenComposeOtherSchemesAreRefused() {
        Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:bob@example.org?subject=Hi%20there&cc=carol@example.net"));
        // The mailto query is copied as given, so the already-encoded %20 survives and "@" is not
        // re-encoded.
        assertEquals(START_URL + "#/mail/compose:to=bob@example.org&subject=Hi%20there&cc=carol@example.net",
                page(start(mailto)).getUrl());

        // Any scheme other than mailto is refused with a toast.
        MainActivity refused = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")));
        assertTrue(refused.isFinishing());
        assertEquals("SyreDor can only open mailto: URLs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationOpensMessageAndClearsNotifications() {
        Intent open = new Intent("com.syredor.core.mainActivity.openMessage").putExtra("messagePath", "/Inbox/c1-m3");
        MainActivity activity = start(open);
        // Opening a message routes to its path under #/mail and asks the service to clear
        // notifications.
        assertEquals(START_URL + "#/mail/Inbox/c1-m3", page(activity).getUrl());
        assertEquals("com.syredor.core.notificationService.clearNotifications", nextServiceAction(activity));

        activity = start(new Intent("com.syredor.core.mainActivity.openInbox"));
        assertEquals(START_URL + "#/mail/inbox", page(activity).getUrl());
    }

    @Test
    public void fileChooserHandsThePickedFileOrNothingBack() {
        MainActivity activity = start();
        final AtomicReference<Uri> answer = new AtomicReference<Uri>();
        ValueCallback<Uri> callback = new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                answer.set(value);
            }
        };
        XWalkView page = page(activity);
        // With no app to pick files, the callback must receive Uri.EMPTY at once rather than be
        // left waiting.
        page.getUIClient().openFileChooser(page, callback, "", "");
        assertEquals(Uri.EMPTY, answer.get());

        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.example.files";
        picker.activityInfo.name = "Picker";
        // Registering a resolver for openable image content lets the chooser start a picker.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), picker);
        answer.set(null);
        page.getUIClient().openFileChooser(page, callback, "image/*", "");
        Intent request = nextActivity(activity);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // Nothing is answered until the picker returns; then the picked content URI is passed
        // back.
        assertNull(answer.get());
        Uri picked = Uri.parse("content://com.example.files/photo.png");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, answer.get());
    }

    @Test
    public void backKeyAsksThePageToGoUpAndGoesHomeAtTheTop() {
        MainActivity activity = start();
        XWalkView page = page(activity);
        nextActivity(activity);
        activity.onBackPressed();
        // Back is first offered to the page as a script; a true answer means the page handled it.
        assertEquals("SyreDor.base.goUp();", page.getScript());
        page.answerScript("true");
        assertNull(nextActivity(activity));
        page.answerScript("false");
        // A false answer sends the user to the home screen rather than finishing the activity.
        assertTrue(nextActivity(activity).hasCategory(Intent.CATEGORY_HOME));

        page.navigate(BASE + "/login");
        // On a server page, back still asks the page, and the activity is not finished.
        activity.onBackPressed();
        assertEquals("SyreDor.base.goUp();", page.getScript());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void optionsMenuOpensSettingsAndAbout() {
        MainActivity activity = start();
        nextActivity(activity);
        // Each menu item must be handled and start its own activity.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.options_settings));
        assertEquals(SettingsActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.options_about));
        assertEquals(AboutActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
    }

    @Test
    public void resumeAndPauseSignalTheService() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Resume must tell the service the app is active, and pause that it is inactive, in that
        // order.
        assertEquals("com.syredor.core.notificationService.appActive", nextServiceAction(controller.get()));
        controller.pause();
        assertEquals("com.syredor.core.notificationService.appInactive", nextServiceAction(controller.get()));
    }
}
