// Stand-in for Crosswalk's XWalkPreferences, which no registry serves: only the member the app calls.
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {

    private static final Map<String, Boolean> values = new HashMap<String, Boolean>();

    public static void setValue(String key, boolean enabled) {
        values.put(key, enabled);
    }
}
