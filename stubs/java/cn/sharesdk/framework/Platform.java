// Stand-in for ShareSDK's cn.sharesdk.framework.Platform (library not served by any registry): sign-in
// goes through the local page AuthorizeActivity as a fixed local account; there is no network.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import cn.sharesdk.framework.authorize.AuthorizeActivity;

public class Platform {
    public static final int ACTION_USER_INFOR = 8;
    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;
    Context context;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void SSOSetting(boolean disabled) {
    }

    /** Opens the sign-in page (AuthorizeActivity) for this platform, in a new task. */
    public void showUser(String account) {
        context.startActivity(new Intent(context, AuthorizeActivity.class)
                .putExtra(AuthorizeActivity.EXTRA_PLATFORM, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public PlatformDb getDb() {
        return db;
    }

    public void removeAccount() {
        db.userId = db.userName = db.userIcon = null;
    }

    public void removeAccount(boolean removeCookie) {
        removeAccount();
    }

    /**
     * Called by the sign-in page. Signed in: the account becomes this platform's local one (id
     * "local_" + name, name name + "_user", empty icon) and onComplete(ACTION_USER_INFOR) is reported
     * from a background thread to the listener set by then; otherwise onCancel is reported.
     */
    public void authorized(boolean signedIn) {
        if (!signedIn) {
            if (listener != null) listener.onCancel(this, ACTION_USER_INFOR);
            return;
        }
        db.userId = "local_" + name;
        db.userName = name + "_user";
        db.userIcon = "";
        final HashMap<String, Object> res = new HashMap<>();
        res.put("id", db.userId);
        res.put("nickname", db.userName);
        new Thread(() -> {
            if (listener != null) listener.onComplete(this, ACTION_USER_INFOR, res);
        }).start();
    }
}
