// Stand-in for ShareSDK's cn.sharesdk.tencent.qq.QQ platform (library not served by any registry): its name only.
package cn.sharesdk.tencent.qq;

public class QQ {
    public static final String NAME = "QQ";
}
