// Stand-in for ShareSDK's cn.sharesdk.sina.weibo.SinaWeibo platform (library not served by any registry): its name only.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
