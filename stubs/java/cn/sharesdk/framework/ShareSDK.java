// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (library not served by any registry).
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Holds one Platform per name, so getPlatform answers the same object each time. */
public class ShareSDK {
    private static final Map<String, Platform> platforms = new HashMap<>();

    public static void initSDK(Context context) {
    }

    public static void stopSDK() {
    }

    /** The platform of that name; its sign-in page will be started from this context. */
    public static synchronized Platform getPlatform(Context context, String name) {
        Platform p = platforms.get(name);
        if (p == null) platforms.put(name, p = new Platform(name));
        p.context = context;
        return p;
    }
}
