/*
 * Restyles the ShareSDK authorization screen as it is created. It hides the SDK logo and colours
 * the title bar with the app's primary colour. It centres the title text vertically, hides the
 * bar's second child view, and fixes the bar height at 56dp converted to pixels.
 */
package sda.dehong;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import cn.sharesdk.framework.TitleLayout;
import cn.sharesdk.framework.authorize.AuthorizeAdapter;

import com.gardevex.frame.util.ToolsUtil;

public class MyShareAdapter extends AuthorizeAdapter {
    @Override
    public void onCreate() {
        hideShareSDKLogo();
        TitleLayout title_lyt = getTitleLayout();
        title_lyt.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
        title_lyt.getTvTitle().setGravity(Gravity.CENTER_VERTICAL);
        title_lyt.getChildAt(1).setVisibility(View.GONE);
        title_lyt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ToolsUtil.dip2px(getActivity(), 56.0f)));
    }
}
