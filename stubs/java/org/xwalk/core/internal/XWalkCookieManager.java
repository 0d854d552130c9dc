// Stand-in for the Crosswalk web runtime (a renderer): its cookies are the JVM's CookieHandler's.
package org.xwalk.core.internal;

import android.text.TextUtils;

import java.net.CookieHandler;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

public class XWalkCookieManager {
    public String getCookie(String url) {
        CookieHandler handler = CookieHandler.getDefault();
        try {
            List<String> cookies = handler == null ? null
                    : handler.get(URI.create(url), new HashMap<String, List<String>>()).get("Cookie");
            return cookies == null || cookies.isEmpty() ? null : TextUtils.join("; ", cookies);
        } catch (Exception e) {
            return null;
        }
    }
}
