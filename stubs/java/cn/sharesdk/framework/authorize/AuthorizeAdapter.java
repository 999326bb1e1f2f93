// Stand-in for ShareSDK's cn.sharesdk.framework.authorize.AuthorizeAdapter (library not served by any
// registry): the hook through which the app restyles the sign-in page.
package cn.sharesdk.framework.authorize;

import android.app.Activity;

import cn.sharesdk.framework.TitleLayout;

public class AuthorizeAdapter {
    Activity activity;
    TitleLayout titleLayout;

    /** Called once the sign-in page has its views. */
    public void onCreate() {
    }

    /** The stand-in page shows no logo. */
    public void hideShareSDKLogo() {
    }

    public TitleLayout getTitleLayout() {
        return titleLayout;
    }

    public Activity getActivity() {
        return activity;
    }
}
