// Stand-in for the Crosswalk web runtime (a renderer, which this machine can't have): it keeps the
// current url, reports loads to the clients and keeps scripts for the page's side to answer. It
// renders nothing and runs no script.
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

public class XWalkView extends FrameLayout {
    private final XWalkNavigationHistory history = new XWalkNavigationHistory();
    private XWalkResourceClient resourceClient = new XWalkResourceClient(this);
    private XWalkUIClient uiClient = new XWalkUIClient(this);
    private String url;
    private String script;
    private ValueCallback<String> scriptCallback;

    public XWalkView(Context context, Activity activity) {
        super(context);
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public XWalkResourceClient getResourceClient() {
        return resourceClient;
    }

    public XWalkUIClient getUIClient() {
        return uiClient;
    }

    /**
     * Fetches and renders nothing and ignores content: it records the url and reports the start
     * and a FINISHED stop at once, whereas Crosswalk loads the page and reports asynchronously.
     */
    public void load(String url, String content) {
        this.url = url;
        history.add(url);
        resourceClient.onLoadStarted(this, url);
        uiClient.onPageLoadStopped(this, url, XWalkUIClient.LoadStatus.FINISHED);
    }

    /** The page's side of a link: the resource client may take it over, else it loads here. */
    public void navigate(String url) {
        if (!resourceClient.shouldOverrideUrlLoading(this, url)) {
            load(url, null);
        }
    }

    /** Loads the start page that a web app manifest in the assets names. */
    public void loadAppFromManifest(String manifestUrl, String content) {
        String prefix = "file:///android_asset/";
        try (InputStream in = getContext().getAssets().open(manifestUrl.substring(prefix.length()))) {
            String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            String start = new JSONObject(json).getString("start_url");
            load(manifestUrl.substring(0, manifestUrl.lastIndexOf('/') + 1) + start, null);
        } catch (Exception e) {
            uiClient.onPageLoadStopped(this, manifestUrl, XWalkUIClient.LoadStatus.FAILED);
        }
    }

    public String getUrl() {
        return url;
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return history;
    }

    /**
     * The script never runs, and the callback fires only through answerScript, which Crosswalk
     * lacks; Crosswalk runs the script in the page.
     */
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        this.script = script;
        this.scriptCallback = callback;
    }

    /** The last script handed to the page. */
    public String getScript() {
        return script;
    }

    /** The page's answer to the last script. */
    public void answerScript(String value) {
        if (scriptCallback != null) {
            scriptCallback.onReceiveValue(value);
        }
    }

    /** Rendering resumes; nothing to do without a renderer. */
    public void onShow() {
    }

    /** Rendering pauses; nothing to do without a renderer. */
    public void onHide() {
    }
}
