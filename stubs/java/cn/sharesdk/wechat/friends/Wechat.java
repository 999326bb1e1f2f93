// Stand-in for ShareSDK's cn.sharesdk.wechat.friends.Wechat platform (library not served by any registry): its name only.
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
