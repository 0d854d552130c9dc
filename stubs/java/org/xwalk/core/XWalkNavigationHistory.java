// Stand-in for the Crosswalk web runtime (a renderer): the list of urls the view has loaded.
package org.xwalk.core;

import java.util.ArrayList;
import java.util.List;

public class XWalkNavigationHistory {
    private final List<String> urls = new ArrayList<String>();

    void add(String url) {
        urls.add(url);
    }

    public void clear() {
        urls.clear();
    }
}
