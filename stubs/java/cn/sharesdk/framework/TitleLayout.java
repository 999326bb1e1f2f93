// Stand-in for ShareSDK's cn.sharesdk.framework.TitleLayout (library not served by any registry).
package cn.sharesdk.framework;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Title bar of the sign-in page: child 0 the title, child 1 a label naming the stand-in. */
public class TitleLayout extends LinearLayout {
    private final TextView tvTitle;

    public TitleLayout(Context context) {
        super(context);
        addView(tvTitle = new TextView(context), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView label = new TextView(context);
        label.setText("ShareSDK stand-in");
        addView(label);
    }

    public TextView getTvTitle() {
        return tvTitle;
    }
}
