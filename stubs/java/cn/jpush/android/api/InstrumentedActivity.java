// Stand-in for JPush's cn.jpush.android.api.InstrumentedActivity (library not served by any registry): a plain Activity.
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
