// Stand-in for JPush's cn.jpush.android.api.JPushInterface (library not served by any registry): no push arrives.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static void init(Context context) {
    }
}
