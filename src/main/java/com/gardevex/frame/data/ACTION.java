/*
 * Integer codes naming actions such as links, news, favourites, video, subscriptions, login and
 * picture selection. The first six run from 10001 to 10006 and the rest from 100017 to 100026, so
 * every code is distinct.
 */
package com.gardevex.frame.data;

public class ACTION {
	public static final int LINK = 10001;
	public static final int WEB = 10002;
	public static final int NEWS = 10003;
	public static final int SITE_NEWS = 10004;
	public static final int PIC_NEWS = 10005;
	public static final int LIFE_LISTS = 10006;
	public static final int ADD_FAV = 100017;//添加收藏
	public static final int MY_COLLECTION = 100018;//我的收藏
	public static final int LIFE_LISTS_FAV = 100019;//百姓生活收藏
	public static final int NEWS_FAV = 100020;//新闻的收藏
	public static final int DELETE_COLLECTION = 100021;//移除百姓生活和新闻的收藏
	public static final int VIDEO = 100022;//获取视频直播列表
	public static final int PLAY_VIDEO = 100023;//播放视频
	public static final int EDIT_SUB = 100024;//订阅列表
	public static final int LOGIN = 100025;//登录
	public static final int EDIT_PIC_SELECTED = 100026;//图片选择
}
