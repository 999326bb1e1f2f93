// Stand-in for ShareSDK's cn.sharesdk.framework.PlatformDb (library not served by any registry).
package cn.sharesdk.framework;

/** The signed-in account of a Platform; all null when none. */
public class PlatformDb {
    String userId, userName, userIcon;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserIcon() {
        return userIcon;
    }
}
