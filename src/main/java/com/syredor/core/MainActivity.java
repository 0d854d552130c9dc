package com.syredor.core;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.cketti.library.changelog.ChangeLog;

import java.io.File;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.internal.XWalkCookieManager;

public class MainActivity extends Activity {
  private static final String TAG = "SyreDorMainActivity";
  private static final String START_URL = "file:///android_asset/www/index.html";

  private static final int ACTIVITY_RESULT_UPLOAD_FILE = 1;

  private XWalkView webView;
  private ValueCallback<Uri> uploadFileCallback;
  private boolean haveCredentials = false;
  private String baseUrl;

  private String getDeviceName() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    // This is a case-sensitive prefix test that keeps the maker from appearing twice. Manufacturer
    // "Nokia" and model "Nokia 7" give "Nokia 7".
    if (model.startsWith(manufacturer)) {
      return capitalize(model);
    } else {
      return capitalize(manufacturer) + " " + model;
    }
  }
  private String getOSVersion() {
    return Build.VERSION.RELEASE;
  }
  private String getDeviceString() {
    return getDeviceName() + " - Android " + getOSVersion();
  }

  /**
   * Null or empty input gives "". Only the first character is changed.
   */
  private String capitalize(String s) {
    if (s == null || s.length() == 0) {
      return "";
    }
    char first = s.charAt(0);
    if (Character.isUpperCase(first)) {
      return s;
    } else {
      return Character.toUpperCase(first) + s.substring(1);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    baseUrl = getText(R.string.base_url).toString();
    final String[] redirectPaths = getResources().getStringArray(R.array.redirect_paths);
    final String downloadUrl = getResources().getString(R.string.download_url);
    final String[] whitelistUrls = getResources().getStringArray(R.array.whitelist_urls);

    PreferenceManager.setDefaultValues(this, "settings", Context.MODE_PRIVATE, R.xml.settings, false);

    SharedPreferences rootPrefs = getSharedPreferences("root", Context.MODE_PRIVATE);

    // check for various conditions which may require a cache and local storage
    // clear?
    boolean doClearProfile = false;

    ChangeLog changeLog = new ChangeLog(this);
    if (changeLog.isFirstRun()) {
      changeLog.getLogDialog().show();
      doClearProfile = true;
    }

    try {
      // check if package version changed since the last time we ran
      // android always copies new asset files over old ones, but we also
      // want to make sure we get a fresh cache files with them
      // also check that the baseUrl ('Server Address' in settings) hasn't
      // changed since crosswalk seems to use this as the 'origin' of cache
      // items, so if we change, stuff like profile-pics can point to a
      // different origin and not load
      PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      String currentVersion = packageInfo.versionName;
      // The default "[none]" never equals a real version name or base URL, so a first start always
      // clears.
      String lastVersion = rootPrefs.getString("lastVersion", "[none]");
      Log.i(TAG, "package version: current " + currentVersion + " last " + lastVersion);
      if (!currentVersion.equals(lastVersion)) {
        Log.i(TAG, "new version, will clear profile");
        doClearProfile = true;
        // The new version is stored as soon as it is seen, so only this start clears for it. A
        // later start with the same version does not clear again.
        rootPrefs.edit().putString("lastVersion", currentVersion).commit();
      }

      String lastBaseUrl = rootPrefs.getString("lastBaseUrl", "[none]");
      Log.i(TAG, "base url: current " + baseUrl + " last " + lastBaseUrl);
      if (!baseUrl.equals(lastBaseUrl)) {
        Log.i(TAG, "base url changed, will clear profile");
        doClearProfile = true;
        rootPrefs.edit().putString("lastBaseUrl", baseUrl).commit();
      }
    } catch (Exception e) {
      Log.e(TAG, "couldn't get package version: " + Log.getStackTraceString(e));
      doClearProfile = true;
    }

    try {
      // ok, its a good enough bet from the above that we should clear. now need
      // to also handle updates where the cache directory was deleted on
      // installation:
      // - read the cache dir from getCacheDir()
      // - check for our cacheFlag file in it
      // - if not found, clear cache and local storage and touch flag
      File cacheFlagFile = new File(getCacheDir(), "cacheFlag");
      if(!FileUtils.directoryContains(getCacheDir(), cacheFlagFile)) {
        Log.i(TAG, "no cache touch file, will clear profile");
        doClearProfile = true;
        FileUtils.touch(cacheFlagFile);
      }
    } catch(Exception e) {
      Log.e(TAG, "cache flag ops failed: " + Log.getStackTraceString(e));
      doClearProfile = true;
    }

    // The clear runs before the XWalkView is created, so the new view starts on the emptied cache
    // and local storage rather than deleting files under a running profile.
    if (doClearProfile) {
      clearCrosswalkProfile();
    }

    webView = new XWalkView(this, this);

    webView.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT));

    class SyreDorXWalkResourceClient extends XWalkResourceClient {
      SyreDorXWalkResourceClient(XWalkView view) {
        super(view);
      }
      @Override
      public void onLoadStarted(XWalkView view, final String url) {
        // The logout check comes first, so a logout url never saves credentials. haveCredentials
        // lives only in memory and starts false for each activity instance. Because of that, the
        // first /api/ load after a start saves again.
        if(url.startsWith(baseUrl + "/go/logout")) {
          Log.i(TAG, "logout request, clearing credentials");
          clearCredentials();
        }
        else if(!haveCredentials) {
          // haven't saved credentials
          if (url.startsWith(baseUrl + "/api/")) {
            Log.i(TAG, "api access, trying to save credentials");
            saveCredentials(url);
          }
        }

      }

      @Override
      public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        Log.i(TAG, "in shouldOverrideUrlLoading: url=" + url);
        // Local app urls always stay in the webview.
        if (url.startsWith("file://")) {
          // internal url, don't mess with it
          // clearing history here seems to stop the app from dying when
          // the back key is pressed at the top level
          webView.getNavigationHistory().clear();
          return false;
        }
        else if (url.startsWith(baseUrl + "/godevice/settings")) {
          Intent intent = new Intent(view.getContext(), SettingsActivity.class);
          startActivity(intent);

          // keep this url still navigable (or when hitting back will resend this url)
          webView.getNavigationHistory().clear();
          return true;
        }
        else if (url.startsWith(downloadUrl)) {
          Uri uri = Uri.parse(url);
          // Only urls with download=true under downloadUrl are queued. The file name comes from
          // the last path segment.
          if(uri.getBooleanQueryParameter("download", false)) {
            // probably a file download, send to download manager
            String filename = uri.getLastPathSegment();
            if (filename != null) {
              SharedPreferences rootPrefs = getSharedPreferences("root", Context.MODE_PRIVATE);
              // The download is made by DownloadManager, outside the webview. The saved cookies
              // are attached so it runs under the same session. With none saved, an empty Cookie
              // header is sent.
              String cookies = rootPrefs.getString("cookies", "");
              DownloadManager.Request req = new DownloadManager.Request(uri);
              req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
              req.allowScanningByMediaScanner();
              req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
              req.addRequestHeader("Cookie", cookies);
              DownloadManager dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
              dm.enqueue(req);
              Log.i(TAG, "queued download: " + filename);

              Toast.makeText(view.getContext(), "Downloading '" + filename + "'...", Toast.LENGTH_LONG).show();
              return true;
            }
            // no file name, let the webview handle it normally
            return false;
          }
          else {
            // not url for file download, no 'download' query param
            // fall through
          }
        }

        // Urls outside every whitelist prefix are handed to an external app, and the webview does
        // not load them.
        for (String whitelistUrl : whitelistUrls) {
          if (url.startsWith(whitelistUrl)) {
            // matched a whitelisted url, let the webview handle it normally
            return false;
          }
        }
        // start external handler
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          Log.e(TAG, "no app handles url: " + url);
        }

        // keep this url still navigable (or when hitting back will resend this url)
        webView.getNavigationHistory().clear();
        return true;
      }
    }
    webView.setResourceClient(new SyreDorXWalkResourceClient(webView));

    class SyreDorXWalkUIClient extends XWalkUIClient {
      SyreDorXWalkUIClient(XWalkView view) {
        super(view);
      }
      @Override
      public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
        Log.i(TAG, "in onPageLoadStopped: url=" + url + " status=" + status);
        if (status == LoadStatus.FINISHED) {
          // check for whitelist of paths for custom redirect
          if (url.startsWith(baseUrl)) {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            for (String s : redirectPaths) {
              if (path.startsWith(s)) {
                // The site page is swapped for the local app. The query is kept and the site path
                // becomes the fragment. For example, baseUrl + "/x?u=1" loads START_URL +
                // "?u=1#/x". The early return means saveUrl is not called for the site url.
                Uri redirectUri = Uri.parse(START_URL).buildUpon().encodedQuery(uri.getEncodedQuery()).encodedFragment(uri.getPath()).build();
                Log.i(TAG, "matched redirect path, redirected to: " + redirectUri);
                webView.load(redirectUri.toString(), null);
                return;
              }
            }
          }
          if (url.startsWith("file://")) {
            // clear the history so hitting back will never restore an old url
            webView.getNavigationHistory().clear();

            // inject a JS variable that we can read from the app code
            String deviceString = getDeviceString();
            // The device string is placed inside single quotes in the script. For example,
            // manufacturer "motorola" and model "moto g" give "Motorola moto g - Android "
            // followed by the release.
            String js = "var FMUserAgent = '" + deviceString + "';";
            webView.evaluateJavascript(js, new ValueCallback<String>() {
              @Override
              public void onReceiveValue(String s) {
              }
            });

          }
          // Compose tracking runs NONE -> WAITING (set in onResume) -> ACTIVE (compose screen
          // seen) -> NONE plus finish (compose screen left). Saving the url is skipped in every
          // state but NONE.
          if (sharingIntentComposeState == ComposeState.NONE) {
            // avoid 'corrupting' url if we are in sharing/mailto mode
            // should be the only times when saveUrl gets a file:// url with
            // no u param, which will overwrite an otherwise valid url
            saveUrl(url);
          }
          else {
            // if we're in sharing/mailto mode, look out for closing of
            // composition screen so the app can be closed
            boolean composeVisible = false;
            // Only a url ending exactly in "#/mail/compose" counts. A fragment still carrying
            // "compose:" options does not.
            if (url.startsWith(START_URL) && url.endsWith("#/mail/compose")) {
              composeVisible = true;
            }
            Log.i(TAG, "in sharing intent, compose screen visible: " + composeVisible);
            if (sharingIntentComposeState == ComposeState.WAITING && composeVisible) {
              Log.i(TAG, "compose screen is up, now watching for close");
              sharingIntentComposeState = ComposeState.ACTIVE;
            }
            else if (sharingIntentComposeState == ComposeState.ACTIVE && !composeVisible) {
              Log.i(TAG, "left compose screen, finishing activity");
              sharingIntentComposeState = ComposeState.NONE;
              finish();
            }
          }
        }
      }
      @Override
      public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        Log.i(TAG, "in openFileChooser: acceptType=" + acceptType + " capture=" + capture);

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        // there can be multiple acceptable types in the MIME format
        // we don't really deal with that, so fall back to something generic
        i.setType((acceptType.length() > 0) ? acceptType : "*/*");

        // The callback is kept only when a picker will answer. With no picker, it gets Uri.EMPTY
        // at once so the page is not left waiting.
        if (i.resolveActivity(getPackageManager()) != null) {
          uploadFileCallback = uploadFile;
          startActivityForResult(i, ACTIVITY_RESULT_UPLOAD_FILE);
        }
        else {
          uploadFile.onReceiveValue(Uri.EMPTY);
        }
      }
    }
    webView.setUIClient(new SyreDorXWalkUIClient(webView));

    webView.loadAppFromManifest("file:///android_asset/crosswalk_manifest.json", null);
    webView.load(loadUrl(), null);
    setContentView(webView);
  }

  @Override
  public void onResume() {
    // log intent info
    // need to handle 'multiple' action where we get multiple send items?
    Intent intent = getIntent();
    // A null action is treated as MAIN, so none of the branches below match it.
    final String action = intent.getAction() != null ? intent.getAction() : Intent.ACTION_MAIN;
    Log.i(TAG, "in onResume, action " + action);
    super.onResume();

    // replace intent so if the user re-opens the app
    // from the launcher, we don't use this older one
    Intent mainIntent = new Intent(this, MainActivity.class);
    mainIntent.setAction(Intent.ACTION_MAIN);
    // The action was read from the old intent first. Replacing the intent before handling it means
    // a later resume from the launcher does not repeat the share or mailto.
    setIntent(mainIntent);

    if (action.equals(Intent.ACTION_SEND)) {
      // handle content sharing intents
      String type = intent.getType();
      if (type != null && !type.equals("text/plain")) {
        Log.i(TAG, "attempt to share " + type + " content");
        Toast.makeText(this, getText(R.string.app_name) + " can only share text content (for now!)", Toast.LENGTH_LONG).show();
        finish();
        return;
      }

      String body = intent.getStringExtra(Intent.EXTRA_TEXT);
      String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
      String[] to = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
      String[] cc = intent.getStringArrayExtra(Intent.EXTRA_CC);
      String[] bcc = intent.getStringArrayExtra(Intent.EXTRA_BCC);

      Vector<String> opts = new Vector<String>();
      opts.add("body=" + MyEncoder.encode(body));
      if (subject != null)
        opts.add("subject=" + MyEncoder.encode(subject));
      if (to != null && to.length > 0)
      {
        // Each address is encoded on its own and then joined with a literal comma, so the
        // separators stay unescaped: "to=<a>,<b>".
        Vector<String> encoded = new Vector<String>(to.length);
        for (String s : to) encoded.add(MyEncoder.encode(s));
        opts.add("to=" + TextUtils.join(",", encoded));
      }
      if (cc != null && cc.length > 0)
      {
        Vector<String> encoded = new Vector<String>(cc.length);
        for (String s : cc) encoded.add(MyEncoder.encode(s));
        opts.add("cc=" + TextUtils.join(",", encoded));
      }
      if (bcc != null && bcc.length > 0)
      {
        Vector<String> encoded = new Vector<String>(bcc.length);
        for (String s : bcc) encoded.add(MyEncoder.encode(s));
        opts.add("bcc=" + TextUtils.join(",", encoded));
      }
      String joinedOpts = TextUtils.join("&", opts);

      // The options ride in the fragment after "compose:", for example
      // "#/mail/compose:body=...&subject=...". The base is whatever loadUrl returns.
      Uri uri = Uri.parse(loadUrl())
              .buildUpon()
              .encodedFragment("/mail/compose:" + joinedOpts)
              .build();

      webView.load(uri.toString(), null);
      sharingIntentComposeState = ComposeState.WAITING;
    }
    if (action.equals(Intent.ACTION_VIEW) || action.equals(Intent.ACTION_SENDTO)) {
      // handle mailto intents
      Uri uri = intent.getData();
      if (!uri.getScheme().equals("mailto")) {
        Log.i(TAG, "request to view url, but its not a mailto: url: " + uri);
        Toast.makeText(this, getText(R.string.app_name) + " can only open mailto: URLs", Toast.LENGTH_LONG).show();
        finish();
        return;
      }

      Log.i(TAG, "decomposing mailto url: " + uri);

      // parse the mailto uri
      // mailto:foo@example.com
      // mailto:foo@example.com?subject=hey&cc=bob@example.com&bcc=peter@example.com&body=what%20are%20you%20doing%20for%20lunch%3F
      // ssp = "foo@example.com"
      // ssp+query = "foo@example.com?subject=hey&cc=bob@example.com&bcc=peter@example.com&body=what%20are%20you%20doing%20for%20lunch%3F"
      // query= "subject=hey&cc=bob@example.com&bcc=peter@example.com&body=what are you doing for lunch?"
      String ssp = uri.getEncodedSchemeSpecificPart();
      // ssp "bob@x" gives "to=bob@x". ssp "?subject=hi" (q == 0) passes the query through with no
      // to. ssp "bob@x?subject=hi" gives "to=bob@x&subject=hi". The query stays encoded as it
      // arrived.
      int q = ssp.indexOf('?');
      String joinedOpts;
      if (q < 0) {
        joinedOpts = "to=" + ssp;
      }
      else if (q == 0) {
        joinedOpts = uri.getEncodedQuery();
      }
      else {
        joinedOpts = "to=" + ssp.substring(0, q) + "&" + uri.getEncodedQuery();
      }

      Uri composeUri = Uri.parse(loadUrl())
              .buildUpon()
              .encodedFragment("/mail/compose:" + joinedOpts)
              .build();

      webView.load(composeUri.toString(), null);
      sharingIntentComposeState = ComposeState.WAITING;
    }
    else if (action.equals("com.syredor.core.mainActivity.openMessage")) {
      String messagePath = intent.getStringExtra("messagePath");

      Log.i(TAG, "messagePath: " + messagePath);

      // messagePath is appended as is, so "/abc" gives the fragment "/mail/abc".
      Uri uri = Uri.parse(loadUrl())
              .buildUpon()
              .encodedFragment("/mail" + messagePath)
              .build();

      webView.load(uri.toString(), null);

      // clear notifications when opening a message
      Intent serviceIntent = new Intent(this, NotificationService.class);
      serviceIntent.setAction("com.syredor.core.notificationService.clearNotifications");
      startService(serviceIntent);
    }
    else if (action.equals("com.syredor.core.mainActivity.openInbox")) {
      Uri uri = Uri.parse(loadUrl())
              .buildUpon()
              .encodedFragment("/mail/inbox")
              .build();

      webView.load(uri.toString(), null);

      // clear notifications when opening the inbox
      Intent serviceIntent = new Intent(this, NotificationService.class);
      serviceIntent.setAction("com.syredor.core.notificationService.clearNotifications");
      startService(serviceIntent);
    }

    // signal that app is active to notification service
    Intent serviceIntent = new Intent(this, NotificationService.class);
    // This start is paired with appInactive in onPause.
    serviceIntent.setAction("com.syredor.core.notificationService.appActive");
    startService(serviceIntent);

    webView.onShow();
  }

  @Override
  public void onPause() {
    // signal that app is pausing to notification service
    Intent serviceIntent = new Intent(this, NotificationService.class);
    serviceIntent.setAction("com.syredor.core.notificationService.appInactive");
    startService(serviceIntent);

    super.onPause();
    webView.onHide();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // onResume runs after this and reads getIntent(), so the new intent must be stored here.
    setIntent(intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == ACTIVITY_RESULT_UPLOAD_FILE) {
      // A cancelled or failed pick still answers the page, with Uri.EMPTY.
      Uri uri = Uri.EMPTY;
      if (resultCode != RESULT_OK) {
        Log.i(TAG, "file upload request failed, resultCode=" + resultCode);
      }
      else {
        uri = intent.getData();
        Log.i(TAG, "file upload request succeeded, uri=" + uri);
      }
      uploadFileCallback.onReceiveValue(uri);
      // The callback is dropped after its one answer.
      uploadFileCallback = null;
    }
  }

  @Override
  public void onBackPressed() {
    Log.i(TAG, "back pressed, requesting up action, url=" + webView.getUrl());
    // Back is never passed to super here. Outside the local app it does nothing.
    if (!webView.getUrl().startsWith("file://")) {
      // we've left the main app
      Log.i(TAG, "outside app, not handling back button");
    }
    else {
      // tell the app to 'go up', by invoking a special js function in the webapp
      // if it can go up, it will return true, we shouldn't need to do anything else
      // if it can't, it will return false here, and we'll send the app to the
      // background

      // clearing history here seems to stop the app from dying when "up" is
      // triggered from the nav bar. not sure why.
      webView.getNavigationHistory().clear();

      webView.evaluateJavascript("SyreDor.base.goUp();", new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String value) {
          Log.i(TAG, "goUp return: " + value);

          // ok, clear again just in case we went forward with the 'up'
          webView.getNavigationHistory().clear();

          // The script result arrives as a string. Only "false" sends the app to the background;
          // any other value counts as handled.
          if (value.equals("false")) {
            Log.i(TAG, "tried to back from top");
            pause();
          } else {
            Log.i(TAG, "webapp handled back");
          }
        }
      });
    }
  }

  // options menu
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.options_menu, menu);
    return true;
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Log.i(TAG, "onOptionsItemSelected");
    boolean itemHandled = true;
    int itemId = item.getItemId();
    if (itemId == R.id.options_settings) {
      Intent intent = new Intent(this, SettingsActivity.class);
      startActivity(intent);
    } else if (itemId == R.id.options_about) {
      Intent intent = new Intent(this, AboutActivity.class);
      startActivity(intent);
    } else {
      itemHandled = false;
    }
    return itemHandled;
  }

  private void pause() {
    Log.i(TAG, "pausing app");
    // send the app to the background by bringing up the home screen
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  private String loadUrl() {
    SharedPreferences rootPrefs = getSharedPreferences("root", Context.MODE_PRIVATE);
    String savedUrl = rootPrefs.getString("url", START_URL);
    // only internal file:// urls are accepted, anything else falls back
    // to START_URL
    if (!savedUrl.startsWith("file://")) {
      Log.e(TAG, "ignoring loaded url=" + savedUrl);
      savedUrl = START_URL;
    }
    Log.i(TAG, "loaded url: " + savedUrl);
    return savedUrl;
  }

  private void saveUrl(String url) {
    if (!url.startsWith("file://")) {
      Log.e(TAG, "ignoring request to save url=" + url);
    }
    else {
      // some extra checks: only save request urls which contain a
      // u param and a fragment (screen state)
      Uri uri = Uri.parse(url);
      String uparam = uri.getQueryParameter("u");
      String fragment = uri.getFragment();
      if (uparam == null || fragment == null) {
        Log.i(TAG, "not saving url=" + url + ", missing uparam or fragment");
      }
      else {
        SharedPreferences rootPrefs = getSharedPreferences("root", Context.MODE_PRIVATE);
        SharedPreferences.Editor rootPrefsEditor = rootPrefs.edit();
        if (url.length() > 0) {
          rootPrefsEditor.putString("url", url);
          Log.i(TAG, "saved url: " + url);
        } else {
          rootPrefsEditor.remove("url");
          Log.i(TAG, "removed saved url");
        }
        rootPrefsEditor.commit();
      }
    }
  }

  private enum ComposeState {
    NONE,
    WAITING,
    ACTIVE
  }
  ComposeState sharingIntentComposeState = ComposeState.NONE;

  /**
   * Credentials need both the u query parameter and a cookie for baseUrl. If either is absent, the
   * stored pair is cleared instead.
   */
  private void saveCredentials(String url) {
    Uri uri = Uri.parse(url);
    String uparam = uri.getQueryParameter("u");
    String cookies = new XWalkCookieManager().getCookie(baseUrl + "/");
    if (uparam != null && cookies != null) {
      // got credentials to use for the api
      Intent intent = new Intent(this, NotificationService.class);
      intent.setAction("com.syredor.core.notificationService.credentialsChanged");
      intent.putExtra("cookies", cookies);
      intent.putExtra("u", uparam);
      startService(intent);

      // save cookies to shared prefs as well, so if we restart the app
      // we have this available immediately
      SharedPreferences rootPrefs = getSharedPreferences("root", Context.MODE_PRIVATE);
      // These stored cookies are also sent with DownloadManager requests.
      rootPrefs.edit().putString("cookies", cookies).putString("u", uparam).commit();

      haveCredentials = true;
      Log.i(TAG, "saved credentials, uparam=" + uparam);
    }
    else {
      // missing u param or cookies, drop any credentials we may have saved
      clearCredentials();
    }
  }

  private void clearCredentials() {
    Intent intent = new Intent(this, NotificationService.class);
    intent.setAction("com.syredor.core.notificationService.credentialsCleared");
    startService(intent);

    SharedPreferences rootPrefs = getSharedPreferences("root", Context.MODE_PRIVATE);
    rootPrefs.edit().remove("cookies").remove("u").commit();

    haveCredentials = false;
    Log.i(TAG, "cleared credentials");
  }

  private void clearCrosswalkProfile() {
    String dataDir = getApplicationInfo().dataDir;
    Log.i(TAG, "deleting cache and local storage in " + dataDir);
    // These paths sit under the app data dir as seen from here.
    deleteRecursive(new File(dataDir, "app_xwalkcore/Default/Cache"));
    deleteRecursive(new File(dataDir, "app_xwalkcore/Default/Local Storage"));
  }

  /**
   * Children are deleted before their directory, because File.delete cannot remove a directory
   * that is not empty. Its return value is not checked.
   */
  private void deleteRecursive(File fileOrDirectory) {
    if (fileOrDirectory.isDirectory())
      for (File child : fileOrDirectory.listFiles())
        deleteRecursive(child);
    fileOrDirectory.delete();
  }
}
