/*
 * Wraps each server call the app makes in a static method that builds loopj RequestParams, sends
 * them through MyHttpClient as a GET or POST, and turns the text body into data objects or a
 * status message inside a TextHttpResponseHandler. Lists are parsed with fastjson, and then each
 * element is mapped to its data class with Gson by way of its JSON string. Results reach the
 * caller only through the DataResponse it passes in, via onSucc or onFail; no method returns a
 * value, so callers must wait for the callback. Routing keys a, m and c travel either as query
 * parameters (m and c added by init) or inside the path string handed to MyHttpClient.post.
 */
package com.gardevex.frame.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.gardevex.frame.Utils;
import com.gardevex.frame.data.ACTION;
import com.gardevex.frame.data.AdvData;
import com.gardevex.frame.data.CatData;
import com.gardevex.frame.data.CollectionData;
import com.gardevex.frame.data.CommentData;
import com.gardevex.frame.data.DetailData;
import com.gardevex.frame.data.ImageData;
import com.gardevex.frame.data.NewsData;
import com.gardevex.frame.data.ReleaseData;
import com.gardevex.frame.data.SubCatData;
import com.gardevex.frame.data.TopicData;
import com.gardevex.frame.data.UserData;
import com.gardevex.frame.util.LogUtil;
import com.gardevex.frame.util.ToolsUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Holds no per-request state: every method builds its own params and handler, so concurrent calls
 * do not interfere with one another.
 */
public class DataControl {

	/**
	 * User-facing message that most methods pass to onFail when the HTTP request itself fails, as
	 * opposed to the request-specific messages used when the server answers with an unexpected
	 * body.
	 */
	public static final String NET_ERROR = "网络连接失败，请检查你的网络设置";

	public static Context context;
	public DataControl(Context context) {
	}
	
	/**
	 * 初始化params
	 * @param params
	 * @return
	 */
	public static RequestParams init(RequestParams params){
		// Mutates the given params and returns the same instance. Callers put their own keys first
		// and call this last, and they ignore the return value.
		params.put("m", "app");
		params.put("c", "call");
		return params;
	}
	
	/**
	 * 获取广告
	 * @param context
	 * @param type
	 * @param dr
	 */
	public static void requestAdv(Context context, final String type, final DataResponse dr) {
		// The id parameter carries the ad type, which is also stamped onto each parsed item below.
		RequestParams params = new RequestParams();
		params.put("a", "appad");
		params.put("id", type);
		
		init(params);		
		MyHttpClient.get("", params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// A null result from parseArray is handled the same as an empty array. A body that
				// is not a JSON array is not caught here.
				JSONArray array = JSON.parseArray(responseString);
				if(array!=null&&array.size()>0){
					List<AdvData> list = new ArrayList<AdvData>();
					for (int i = 0; i < array.size(); i++) {
						JSONObject object = array.getJSONObject(i);
						// A new Gson is created for every element; each element is re-serialised
						// to a string and mapped to AdvData.
						AdvData data = new Gson().fromJson(object.toString(),
								AdvData.class);
						// Each item records the type it was requested with, so lists fetched for
						// different types stay distinguishable after they are merged.
						data.setAdv_type(type);
						list.add(data);
						
					}
					dr.onSucc(list);
				}else{
					// An empty or null array is reported through onFail with an empty message,
					// which lets the caller tell "no ads" apart from NET_ERROR.
					dr.onFail("");
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// Relies on the throwable being non-null when it builds the log text.
				LogUtil.Debug("error==="+responseString+throwable.getLocalizedMessage());				
				dr.onFail(NET_ERROR);
			}
		});
	}
	
	/**
	 * 获取栏目信息
	 * @param context
	 * @param dr
	 */
	public static void requestCatInfo(Context context, final String type, final DataResponse dr) {
		RequestParams params = new RequestParams();
		// Same request shape as requestAdv, but with action appdy; the id is stamped onto each
		// CatData as its cat type.
		params.put("a", "appdy");
		params.put("id", type);
		
		init(params);
		
		MyHttpClient.get("", params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				LogUtil.Debug("get catinfo=="+responseString);
				JSONArray array = JSON.parseArray(responseString);
				if(array!=null&&array.size()>0){
					List<CatData> list = new ArrayList<CatData>();
					for (int i = 0; i < array.size(); i++) {
						JSONObject object = array.getJSONObject(i);
						CatData data = new Gson().fromJson(object.toString(),
								CatData.class);
						data.setCat_type(type);
						list.add(data);
					}
					dr.onSucc(list);
				}else{
					// The empty-result message here is a single space, not the empty string used
					// by requestAdv, so code comparing messages must match it exactly.
					dr.onFail(" ");
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {				
				dr.onFail(NET_ERROR);
			}
		});
	}
	
	/**
	 * 获取新闻详情
	 * @param context
	 * @param newsid
	 * @param dr
	 */
	public static void requestNewsDetail(Context context, int type, String catid,String newsid, final DataResponse dr){
		RequestParams params = new RequestParams();
		params.put("catid", catid);
		params.put("id", newsid);
		// ACTION.LIFE_LISTS selects the lifeshow action; every other type value falls to the
		// default show action.
		switch (type) {
		case ACTION.LIFE_LISTS:
			params.put("a", "lifeshow");
			break;

		default:
			params.put("a", "show");
			break;
		}
		init(params);
		LogUtil.Debug("params newsdetail =="+params.toString());
		MyHttpClient.get("", params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				LogUtil.Debug("detail==="+responseString);
				JSONObject object = JSON.parseObject(responseString);
				// parseObject yields null for a null body, which is reported with a
				// detail-specific message rather than NET_ERROR.
				if(object==null){
					dr.onFail("获取新闻详情失败，请稍后再试");
					return;
				}
				LogUtil.Debug("json=="+object.getString("videourl"));
				DetailData data = new Gson().fromJson(object.toString(), DetailData.class);
				// Overwrites pictureurl with the raw string stored under the JSON key pictureurls,
				// whatever Gson mapped there before.
				data.setPictureurl(object.getString("pictureurls"));
				dr.onSucc(data);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				dr.onFail(NET_ERROR);
			}
		});
	} 
	
	/**
	 * 获取子栏目
	 * @param context
	 * @param catid
	 * @param dr
	 */
	public static void requestSubCatInfo(Context context, String catid, final DataResponse dr) {
		RequestParams params = new RequestParams();
		params.put("a", "category");
		params.put("catid", catid);
		
		init(params);
		LogUtil.Debug("params==="+params.toString());
		MyHttpClient.get("", params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				LogUtil.Debug("get== ==="+responseString);
				JSONArray array = JSON.parseArray(responseString);
				LogUtil.Debug("get===="+responseString);
				List<SubCatData> list = new ArrayList<SubCatData>();
				// The null check sits in the loop condition, so a null or empty array still ends
				// in onSucc with an empty list, unlike requestAdv, which fails in that case.
				for (int i = 0; array != null && i < array.size(); i++) {
					JSONObject object = array.getJSONObject(i);
					SubCatData data = new Gson().fromJson(object.toString(),
							SubCatData.class);
					list.add(data);
				}
				LogUtil.Debug("list==="+list.size());
				dr.onSucc(list);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				LogUtil.Debug("子栏目＝＝＝"+responseString+"==="+throwable.getLocalizedMessage());				
				dr.onFail(NET_ERROR);
			}
		});
	}
	
	/**
	 * 获取新闻列表
	 * @param context
	 * @param type
	 * @param catid
	 * @param page
	 * @param dr
	 */
	public static void requestNewsList(Context context, int type, String catid, int page, String key, final DataResponse dr){
		RequestParams params = new RequestParams();
		params.put("catid", catid);
		// The page number is sent as its decimal string, for example page 2 becomes "2".
		params.put("page", ""+page);
		// Same type switch as requestNewsDetail: LIFE_LISTS maps to lifelists and everything else
		// to lists.
		switch (type) {
		case ACTION.LIFE_LISTS:
			params.put("a", "lifelists");
			break;

		default:
			params.put("a", "lists");
			break;
		}
		// The search key q is added only when key is non-empty, so a plain listing and a search
		// share this method.
		if(!ToolsUtil.isEmpty(key))
			params.put("q", key);
		init(params);
		LogUtil.Debug("get news list==="+params.toString());
		MyHttpClient.get("", params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				LogUtil.Debug("get ===="+responseString);
				JSONArray array = JSON.parseArray(responseString);
				List<NewsData> list = new ArrayList<NewsData>();
				// An empty or null array yields onSucc with an empty list, which is how a caller
				// paging forward sees that no further pages exist.
				for (int i = 0; array != null && i < array.size(); i++) {
					JSONObject object = array.getJSONObject(i);
					NewsData data = new Gson().fromJson(object.toString(), NewsData.class);
					list.add(data);
				}
				dr.onSucc(list);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				dr.onFail(NET_ERROR);
			}
		});
	}
	
	/**
	 * 发布评论
	 * @param context
	 * @param commentid
	 * @param userid
	 * @param conent
	 * @param dr
	 */
	public static void postCommentInfo(Context context, String commentid, String userid,String conent, final DataResponse dr){
		RequestParams params = new RequestParams();
		params.put("a", "add_comment");
		params.put("commentid", commentid);
		params.put("userid", userid);
		params.put("content", conent);
		init(params);
		LogUtil.Debug("add_comment==="+params.toString());
		// Sent as a POST, with the routing keys from init included in the body params.
		MyHttpClient.post("", params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				LogUtil.Debug("get== "+responseString);
				// Only a body of exactly "1" counts as success; any other text, including "1" with
				// surrounding whitespace, is reported as failure.
				if(responseString.equals("1")){
					dr.onSucc("发布评论成功");
				}else{
					dr.onFail("发布评论失败，请稍后再试");
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				dr.onFail(NET_ERROR);
			}
		});
	}
	
	/**
	 * 获取评论列表
	 * @param context
	 * @param catid
	 * @param newsid
	 * @param page
	 * @param dr
	 */
	public static void requestCommentList(Context context, int type, String catid, String newsid, int page,
			final DataResponse dr) {
		RequestParams params = new RequestParams();
		switch (type) {
		case ACTION.LIFE_LISTS:
			params.put("a", "comment");
			// Builds the comment thread id from the category and news ids. For example, catid "12"
			// and newsid "345" give "yp_12-345-1" here and "content_12-345-1" in the default
			// branch.
			params.put("commentid", "yp_"+catid+"-"+newsid+"-1");
			break;

		default:
			params.put("a", "comment");
			params.put("commentid", "content_" + catid + "-" + newsid + "-1");
			break;
		}
		
		params.put("page", "" + page);
		init(params);
		LogUtil.Debug("params === "+params.toString());
		MyHttpClient.get("", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				JSONArray array = JSON.parseArray(responseString);				
				List<CommentData> list = new ArrayList<CommentData>();
				// Unlike the news list, an empty or null page is reported through onFail with a
				// "no comments yet" message, not as an empty list.
				if(array!=null&& array.size()>0){
					for (int j = 0; j < array.size(); j++) {
						JSONObject object = array.getJSONObject(j);
						CommentData data = new Gson().fromJson(object.toString(),
								CommentData.class);
						list.add(data);
					}
					dr.onSucc(list);
				}else{
					dr.onFail("暂时没有评论");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {				
				dr.onFail(NET_ERROR);
			}
		});
	}
	
	/**
	 * 注册
	 * @param context
	 * @param nickname
	 * @param name
	 * @param pwd
	 * @param dr
	 */
	public static void Logup(Context context, String nickname, String sign,String name, String pwd,ImageData imageData, final DataResponse dr){
		RequestParams params = new RequestParams();
		params.put("username", name);
		params.put("password", pwd);
		params.put("nickname", nickname);
		params.put("intro", sign);
		params.put("a", "registerapp");
		// The avatar is optional. A missing file makes put throw FileNotFoundException, which is
		// only printed, so registration still proceeds without the file.
		if(imageData!=null){
			try {
				params.put("file", new File(imageData.filepath));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		init(params);
		LogUtil.Debug("Logup===username="+name);
		MyHttpClient.post("", params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				LogUtil.Debug("logup==="+responseString);
				// The raw body goes to onSucc unparsed; the caller must interpret the server's
				// registration result itself.
				dr.onSucc(responseString);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				dr.onFail(NET_ERROR);
			}
		});
		
	}
	
	/**
	 * 登录
	 * @param context
	 * @param username
	 * @param pwd
	 * @param dr
	 */
	public static void Login(Context context, final String username, final String pwd, final DataResponse dr){
		RequestParams params = new RequestParams();
		params.put("username", username);
		params.put("password", pwd);
		
		LogUtil.Debug("params==username="+username);
		// Routing is written into the path here instead of being added through init; only the
		// credentials go in the POST body.
		MyHttpClient.post("?m=app&c=call&a=loginapp", params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// The codes "-1" (unknown user) and "-2" (wrong password) are checked before any
				// JSON parsing; every other body is treated as a JSON object.
				if(responseString.equals("-1")){
					dr.onFail("用户名不存在");					
				}else if(responseString.equals("-2")){
					dr.onFail("密码错误");					
				}else{
					JSONObject object = JSON.parseObject(responseString);
					// Success needs the success field to equal the string "true"; userinfo is
					// mapped to UserData, and avatar is read from the top level, not from
					// userinfo.
					if("true".equals(object.getString("success"))){
						UserData data = new Gson().fromJson(object.getJSONObject("userinfo").toString(), UserData.class);
						// Stores the password the caller supplied on the returned user object,
						// since it is not taken from the response.
						data.setPwd(pwd);
						data.setAvatar(object.getString("avatar"));
						dr.onSucc(data);
					}else{
						dr.onFail("登录失败，请稍后再试");
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {				
				dr.onFail(NET_ERROR);
			}
		});
	}
	
	/**
	 * 收藏夹管理
	 * @param context
	 * @param type
	 * @param userid
	 * @param newsid
	 * @param dr
	 */
	public static void CollectionManager(Context context,final int type,final String userid, String newsid,String title,String url,int page,final DataResponse dr){
		RequestParams params = new RequestParams();
		// A type outside the three cases leaves both params and method empty, so the POST goes to
		// the empty path and the success handler below reaches no callback.
		String method = "";
		switch (type) {
		case ACTION.ADD_FAV:
			params.put("userid", userid);
			params.put("fid", newsid);
			params.put("title", title);
			params.put("url", url);
			method = "?a=favorite&c=call&m=app&action=add";
			break;
		case ACTION.MY_COLLECTION:
			params.put("userid", userid);
			params.put("page", "" + page);
			method = "?a=favorite&c=call&m=app&action=list";
			break;
		case ACTION.DELETE_COLLECTION:
			params.put("userid", userid);
			// For deletion the newsid argument is sent as ids, so the caller may pass whatever id
			// list format the server accepts.
			params.put("ids", newsid);
			method = "?a=favorite&c=call&m=app&action=delete";
			break;
		default:
			break;
		}
		LogUtil.Debug("collection==="+params.toString());
		
		MyHttpClient.post(method, params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				LogUtil.Debug("get collection ==="+responseString);				
				switch (type) {
				case ACTION.ADD_FAV:
					if(responseString.equals("1")){
						dr.onFail("收藏成功");						
					}else if(responseString.equals("-1")){
						dr.onFail("已经存在于收藏夹");						
					}else{
						dr.onFail("收藏失败，请稍后再试");						
					}
					
					break;
				case ACTION.MY_COLLECTION:
					// The try also covers a null parse result: calling size on null throws, and
					// that lands in the catch. Empty, null and malformed bodies all end as onFail
					// with an empty message.
					try{
					JSONArray array = JSON.parseArray(responseString);					
					if(array.size()>0){
						List<CollectionData> list = new ArrayList<CollectionData>();
						for (int j = 0; j < array.size(); j++) {
							JSONObject object = array.getJSONObject(j);
							CollectionData data = new Gson().fromJson(object.toString(),
									CollectionData.class);
							list.add(data);
						}
						dr.onSucc(list);
					}else{
						dr.onFail("");						
					}
					}catch(Exception e){
						dr.onFail("");
					}
					break;
				case ACTION.DELETE_COLLECTION:
					if(responseString.equals("1")){
						dr.onSucc("删除成功");						
					}else{
						dr.onFail("删除失败，请稍后再试");						
					}					
					break;
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				dr.onFail(NET_ERROR);
			}
		});
	}
	
	/**
	 * 重置密码
	 * @param context
	 * @param userid
	 * @param old_mm
	 * @param new_pwd
	 * @param dr
	 */
	public static void ResetMm(Context context,String userid,String old_mm,String new_pwd, final DataResponse dr){
		RequestParams params = new RequestParams();
		params.put("userid", userid);
		// The password fields use bracketed info[...] names, unlike the plain username/password
		// keys used by Login.
		params.put("info[password]", old_mm);
		params.put("info[newpassword]", new_pwd);
		LogUtil.Debug("params==userid="+userid);
		
		MyHttpClient.post("?a=account_manage_password&c=call&m=app", params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				LogUtil.Debug("get==="+responseString);
				// "1" means changed and "-2" means the old password was wrong; any other body gets
				// the generic failure message.
				if(responseString.equals("1")){
					dr.onSucc("修改成功");					
				}else if(responseString.equals("-2")){
					dr.onFail("旧密码输入错误");					
				}else{
					dr.onFail("修改失败");					
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				dr.onFail(NET_ERROR);
			}
		});
		
	}
	
	/**
	 * 获取我的评论列表
	 * @param context
	 * @param userid
	 * @param page
	 * @param dr
	 */
	public static void requestMyCommentList(Context context, String userid, int page,final DataResponse dr) {
		RequestParams params = new RequestParams();
		params.put("a", "comment");
		params.put("userid", userid);
		// Unlike the other list calls, the page is put as an Integer object rather than a
		// pre-built string.
		params.put("page", Integer.valueOf(page));
		init(params);
		MyHttpClient.get("", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				LogUtil.Debug("get ===="+responseString);
				// An empty body calls neither onSucc nor onFail, so the caller receives no
				// callback for it.
				if(!ToolsUtil.isEmpty(responseString)){
					JSONArray array = JSON.parseArray(responseString);
					List<CommentData> list = new ArrayList<CommentData>();
					if(array!=null&&array.size()>0){
						for (int j = 0; j < array.size(); j++) {
							JSONObject object = array.getJSONObject(j);
							CommentData data = new Gson().fromJson(object.toString(),
									CommentData.class);
							list.add(data);
						}
					}					
					// Any non-empty body that parses to null or to an empty array still ends in
					// onSucc with an empty list.
					dr.onSucc(list);
				}				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {				
				dr.onFail(NET_ERROR);
			}
		});
	}
	
	/**
	 * 获取专题列表
	 * @param context
	 * @param dr
	 */
	public static void requestTopicCatInfo(Context context,int index,final DataResponse dr) {
		RequestParams params = new RequestParams();
		params.put("a", "special");
		// The index is sent as the elite filter in string form.
		params.put("elite", ""+index);
		init(params);
		MyHttpClient.get("", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				JSONArray array = JSON.parseArray(responseString);
				List<TopicData> list = new ArrayList<TopicData>();
				if(array!=null&&array.size()>0){
					for (int j = 0; j < array.size(); j++) {
						JSONObject object = array.getJSONObject(j);
						TopicData data = new Gson().fromJson(object.toString(),
								TopicData.class);
						list.add(data);
					}
				}				
				// Always succeeds with a list, which is empty when the array is null or has no
				// elements.
				dr.onSucc(list);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {				
				dr.onFail(NET_ERROR);
			}
		});
	}
	
	/**
	 * 获取专题子列表
	 * @param context
	 * @param dr
	 */
	public static void requestTopicSubList(Context context,String specialid,final DataResponse dr) {
		RequestParams params = new RequestParams();
		params.put("a", "speciallist");
		params.put("specialid", specialid);
		init(params);
		MyHttpClient.get("", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				LogUtil.Debug("get==="+responseString);
				JSONArray array = JSON.parseArray(responseString);
				List<TopicData> list = new ArrayList<TopicData>();
				if(array!=null&&array.size()>0){
					for (int j = 0; j < array.size(); j++) {
						JSONObject object = array.getJSONObject(j);
						TopicData data = new Gson().fromJson(object.toString(),
								TopicData.class);
						list.add(data);
					}
				}				
				// Same mapping as requestTopicCatInfo: sub-list items are parsed into TopicData,
				// and an empty result is an empty list.
				dr.onSucc(list);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {				
				dr.onFail(NET_ERROR);
			}
		});
	}
	
	/**
	 * 发表信息
	 * @param context
	 * @param user
	 * @param title
	 * @param content
	 * @param catid
	 * @param list
	 * @param dr
	 */
	public static void releastInfo(Context context, String user,String title, String content, String catid, List<ImageData> list,  final DataResponse dr) {
		RequestParams params = new RequestParams();
		params.put("userid", user);
		params.put("info[catid]", catid);
		params.put("info[title]", title);
		params.put("info[content]", content);
		// Images are uploaded under keys numbered from 1. For example, three images become
		// pictureurls1, pictureurls2 and pictureurls3.
		if(list.size()>0){
			for (int i = 0; i < list.size(); i++) {
				ImageData data = list.get(i);
				try {
					params.put("pictureurls"+(i+1), new File(data.filepath));
				} catch (FileNotFoundException e) {
					// A missing file is skipped but the index still advances, so if the second of
					// three is missing, only pictureurls1 and pictureurls3 are sent.
					e.printStackTrace();
				}
			}
		}		
		
		LogUtil.Debug("params=="+params.toString());		
		
		MyHttpClient.post("?m=app&c=call&a=content&action=add", params,new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				LogUtil.Debug("get ===="+responseString);
				// "1" means published and "2" means published but awaiting review; both go through
				// onSucc with different messages.
				if (responseString.equals("1")) {
					dr.onSucc("发布成功");
				}else if (responseString.equals("2")) {
					dr.onSucc("发布成功待审核");
				} else {
					dr.onFail("发布失败，请稍后再试...");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// Transport failure is reported with an empty message here instead of NET_ERROR.
				dr.onFail("");
			}
		});
	}
	
	/**
	 * 记录应用安装信息
	 * @param context
	 */
	public static void AppInstallInfo(final Context context){
		RequestParams params = new RequestParams();
		// Reports the installed version code, as a string, together with the device IMEI.
		params.put("version", ""+Utils.getVersionCode(context));
		params.put("imei", ToolsUtil.getIMEI(context));
		LogUtil.Debug("params==="+params.toString());
		
		MyHttpClient.post("?m=app&c=call&a=app_install", params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				LogUtil.Debug("get install =="+responseString);
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sp.edit();
				// The flag is written only on a body of "1", under the exact key "intalled", which
				// readers must use as spelled. commit writes it synchronously on the callback
				// thread.
				if(responseString.equals("1")){
					editor.putBoolean("intalled", true);
					editor.commit();					
				}				
			}

			// Failures are ignored, so the flag stays unset and a later call can repeat the
			// report.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {				
			}
		});
		
	}
	
	/**
	 * 获取我发表的信息列表
	 * @param context
	 * @param userid
	 * @param dr
	 */
	public static void requestMyReleastList(Context context, String userid, int page,final DataResponse dr) {
		RequestParams params = new RequestParams();
		params.put("userid", userid);
		// The page goes in the URL query string while userid is in the POST body.
		MyHttpClient.post("?m=app&c=call&a=content&action=list&page="+page, params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				JSONArray array = JSON.parseArray(responseString);
				List<ReleaseData> list = new ArrayList<ReleaseData>();
				if(array!=null&&array.size()>0){
					for (int j = 0; j < array.size(); j++) {
						JSONObject object = array.getJSONObject(j);
						ReleaseData data = new Gson().fromJson(object.toString(),
								ReleaseData.class);
						list.add(data);
					}					
				}					
				// A null or empty array yields onSucc with an empty list.
				dr.onSucc(list);
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				dr.onFail(NET_ERROR);
			}
		});
	}
	
	/**
	 * 修改头像,昵称,简介
	 * @param context
	 * @param userid
	 * @param nickname
	 * @param sign
	 * @param imageData
	 * @param dr
	 */
	public static void ModifyUserInfo(Context context,String userid,String nickname,String sign,ImageData imageData,final DataResponse dr){
		RequestParams params = new RequestParams();
		// Each field is sent only when non-empty, so a blank nickname or intro is omitted rather
		// than sent as blank.
		if(!ToolsUtil.isEmpty(userid))
			params.put("userid", userid);
		if(!ToolsUtil.isEmpty(nickname))
			params.put("nickname", nickname);
		if(!ToolsUtil.isEmpty(sign))
			params.put("info[intro]", sign);
		if(imageData!=null){
			try {
				// As in Logup, a missing avatar file is only printed and the update continues
				// without it.
				params.put("file", new File(imageData.filepath));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}		
		
		LogUtil.Debug("modify userinfo==="+params.toString());
		
		MyHttpClient.post("?m=app&c=call&a=account_manage_info_app", params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				LogUtil.Debug("modify  get==="+responseString);
				// The try catches a body that is not a JSON object, or one missing success
				// (null.equals throws); both report the same failure message as a false success.
				try{
				JSONObject object = JSON.parseObject(responseString);
				if(object.getString("success").equals("true")){
					JSONObject userInfo = object.getJSONObject("userinfo");
					UserData data = new Gson().fromJson(userInfo.toString(), UserData.class);
					data.setAvatar(object.getString("avatar"));
					dr.onSucc(data);
				}else{
					dr.onFail("修改失败，请稍后再试");
				}
				}catch(Exception e){
					dr.onFail("修改失败，请稍后再试");
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				dr.onFail(NET_ERROR);
			}
		});		
	}
	
	
	/**
	 * 保存订阅栏目
	 * @param context
	 * @param userid
	 * @param list
	 * @param dr
	 */
	public static void addSubCatInfo(Context context,String userid,List<CatData> list, final DataResponse dr){
		RequestParams params = new RequestParams();
		String sid = "";
		// The imei key carries the device IMEI when no userid is given and the userid otherwise,
		// so subscriptions belong either to the device or to the account.
		if(ToolsUtil.isEmpty(userid))
			params.put("imei", ToolsUtil.getIMEI(context));
		else
			params.put("imei", userid);
		
		List<String> catIds = new ArrayList<String>();
		// Removes duplicate category ids but keeps the order in which each was first seen;
		// contains is a linear scan, so the cost grows with the square of the list size.
		for (int i = 0; i < list.size(); i++) {
			if(!catIds.contains(list.get(i).getCatid()))
				catIds.add(list.get(i).getCatid());
			
		}
		
			// Joins the distinct ids with underscores. For example, catids 3, 7, 3, 9 become [3,
			// 7, 9] and then "3_7_9".
			for (int i = 0; i < catIds.size(); i++) {
				if(i==0){
					sid = catIds.get(0);
				}else{
					sid = sid+"_"+catIds.get(i);
				}
			}
		 
		// An empty subscription list is sent as "_", so sid is never the empty string.
		if(catIds.size()==0)
			sid = "_";
		params.put("sid", sid);
		
		LogUtil.Debug("订阅管理==="+params.toString());
		
		MyHttpClient.post("?m=app&c=call&a=appsubscribe&action=add", params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				if(responseString.equals("1")){
					dr.onSucc("更新订阅成功");
				}else{
					dr.onFail("更新失败，请稍后再试");
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				dr.onFail(NET_ERROR);
			}
		});
		
	}
	
	/**
	 * Fetches the stored subscriptions, using the same imei-or-userid rule as addSubCatInfo, and
	 * hands the caller only the first array element as a raw JSONObject.
	 */
	public static void requestMySubCatList(Context context, String userid, final DataResponse dr) {
		RequestParams params = new RequestParams();
		params.put("a", "appsubscribe");
		params.put("action", "list");
		if(ToolsUtil.isEmpty(userid))
			params.put("imei", ToolsUtil.getIMEI(context));
		else
			params.put("imei", userid);
		
		init(params);
		MyHttpClient.get("", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				JSONArray array = JSON.parseArray(responseString);
				// A null or empty array calls neither callback.
				if (array != null && array.size() > 0) {
					JSONObject object = array.getJSONObject(0);
					dr.onSucc(object);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				dr.onFail(NET_ERROR);
			}
		});
	}
	
	/**
	 * 获取网页链接
	 * @param context
	 * @param dr
	 */
	public static void requestWebUrl(Context context,final DataResponse dr) {
		RequestParams params = new RequestParams();
		params.put("a", "appsetting");
		init(params);
		MyHttpClient.get("", params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				JSONArray array = JSON.parseArray(responseString);
				if(array!=null&&array.size()>0){
				JSONObject object = array.getJSONObject(0);
				// onSucc fires only when the first element has a weburl key; otherwise, and for an
				// empty array, no callback is made.
				if(object.containsKey("weburl")){
					dr.onSucc(object.getString("weburl"));
				}
			}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				dr.onFail(NET_ERROR);
			}
		});
	}
	
	/**
	 * 获取app版本信息
	 * @param context
	 * @param dr
	 */
	public static void requestVersion(final Context context,final DataResponse dr) {
		RequestParams params = new RequestParams();
		params.put("a", "appversion");
		init(params);
		MyHttpClient.get("", params, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				JSONArray array = JSON.parseArray(responseString);
				if(array!=null&&array.size()>0){				
				JSONObject object = array.getJSONObject(0);
				// The presence of version gates the check, but the number compared is the id field
				// parsed as an int; parseInt throws on a non-numeric id.
				if(object.containsKey("version")){
					int verison = Integer.parseInt(object.getString("id"));
					// Offers the update only when the server id is higher. For example, a local
					// code of 5 and id "7" call onSucc with the whole object, while id "5" reports
					// already up to date.
					if(Utils.getVersionCode(context)<verison){
						dr.onSucc(object);
					}else{
						dr.onFail("已经是最新版");
					}
				}
			}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				dr.onFail(NET_ERROR);
			}
		});
	}
	
	/**
	 * 点赞
	 * @param context
	 * @param newsid
	 * @param dr
	 */
	public static void addChan(Context context, String newsid,final DataResponse dr){
		RequestParams params = new RequestParams();
		// The news id is sent under the key moodid.
		params.put("moodid", newsid);
		MyHttpClient.post("?m=app&c=call&a=mood&action=add", params,new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// Only a body of "1" triggers onSucc("1"); any other successful response produces
				// no callback.
				if(responseString.equals("1")){
					dr.onSucc("1");
				}			
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				dr.onFail(NET_ERROR);
			}
		});
	}
	
	
	/**
	 * 获取点赞次数
	 * @param context
	 * @param newsid
	 * @param dr
	 */
	public static void getChanCounts(Context context, String newsid,final DataResponse dr){
		RequestParams params = new RequestParams();
		params.put("moodid", newsid);
		MyHttpClient.post("?m=app&c=call&a=mood&action=show", params,new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// The raw body, expected to hold the count, is passed to onSucc unparsed, even
				// when it is empty.
				dr.onSucc(responseString);					
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				dr.onFail(NET_ERROR);
			}
		});
	}
	
}
