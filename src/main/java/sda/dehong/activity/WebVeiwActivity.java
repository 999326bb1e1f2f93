/*
 * Shows one article or link in a full-screen WebView, with a bottom bar for like, favourite, share
 * and comment. The "type" extra picks the source. A plain link loads its URL directly, a topic is
 * fetched as JSON and turned into HTML, and the other types fetch a DetailData. The fetched detail
 * is kept in the data field, which the bar actions read. Like, count and favourite requests all
 * use an id built from type, catid and article id. When the screen was opened from a push and
 * HomeActivity is not running, leaving the screen launches HomeActivity first.
 */
package sda.dehong.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.gardevex.frame.Utils;
import com.gardevex.frame.data.ACTION;
import com.gardevex.frame.data.AdvData;
import com.gardevex.frame.data.DetailData;
import com.gardevex.frame.data.LikeData;
import com.gardevex.frame.data.NewsData;
import com.gardevex.frame.data.UserData;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.gardevex.frame.request.MyHttpClient;
import com.gardevex.frame.util.LogUtil;
import com.gardevex.frame.util.ToolsUtil;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.Header;

import sda.dehong.MyApplication;
import sda.dehong.R;

public class WebVeiwActivity extends ActionBarActivity implements View.OnClickListener {

    @ViewInject(id = R.id.toolbar)
    Toolbar toolbar;
    @ViewInject(id = R.id.webview)
    WebView webView;
    @ViewInject(id = R.id.loading)
    RelativeLayout loading;
    @ViewInject(click = "onClick", id = R.id.item_add)
    RelativeLayout item_add;
    @ViewInject(click = "onClick", id = R.id.item_like)
    RelativeLayout item_like;
    @ViewInject(click = "onClick", id = R.id.item_share)
    RelativeLayout item_share;
    @ViewInject(id = R.id.bottom)
    RelativeLayout bottom;

    @ViewInject(click = "onClick", id = R.id.btn_commnet)
    Button btn_comment;
    @ViewInject(id = R.id.chan_count)
    TextView tv_chan;
    @ViewInject(id = R.id.progressBar)
    ProgressBarCircularIndeterminate progressBar;
    Context context;
    /**
     * Set when RequestNews or LoadTopicDetail succeeds. Like, favourite, share and comment read it.
     */
    DetailData data;
    UserData userData;
    /**
     * Taken from the "type" extra; it chooses the load path and later the id prefix.
     * LIFE_LISTS_FAV is rewritten to LIFE_LISTS.
     */
    int type;
    /**
     * Two FinalDb handles from the same context: likeInfo stores LikeData for ids already liked,
     * and userInfo holds the logged-in UserData.
     */
    FinalDb likeInfo;
    FinalDb userInfo;
    /**
     * Shared scratch field holding the last built server id; addLike, loadChan and addFavList each
     * overwrite it before use.
     */
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_webview);
        FinalActivity.initInjectedView(this);
        context = this;
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        likeInfo = FinalDb.create(context);
        userInfo = FinalDb.create(context);
        // WebView settings and the client are installed before any load below, so they apply to
        // the first page.
        setUp();
        if(getIntent().hasExtra("push"))
        {
            isPush = getIntent().getExtras().getBoolean("push");
        }
        if (getIntent().hasExtra("title")) {
            getSupportActionBar().setTitle(getIntent().getExtras().getString("title"));
        }
        // getInt returns 0 when "type" is absent; then no case matches and nothing is loaded.
        type = getIntent().getExtras().getInt("type");

        switch (type) {
            case ACTION.LINK:
                //普通链接
                bottom.setVisibility(View.GONE);
                String url = getIntent().getExtras().getString("url");
                OpenUrl(url);
                break;
            case ACTION.WEB:
                AdvData advData = (AdvData) getIntent().getSerializableExtra("data");
                // Any exception, such as a missing "data" extra, is swallowed here, and the
                // loading overlay then stays up.
                try {
                    RequestNews(type, advData.getCatid(), advData.getId());

                } catch (Exception e) {
                }
                break;
            case ACTION.LIFE_LISTS:
                //轻应用
                NewsData itemData = (NewsData) getIntent().getSerializableExtra("data");
                try {
                    RequestNews(type, itemData.getCatid(), itemData.getId());
                } catch (Exception e) {
                }


                break;

            case ACTION.SITE_NEWS:
                NewsData newsData = (NewsData) getIntent().getSerializableExtra("data");
                try {
                    RequestNews(type, newsData.getCatid(), newsData.getId());

                } catch (Exception e) {
                }

                break;

            // A topic loads by its "newsid" through LoadTopicDetail. That detail has no catid, and
            // no like count is loaded for it.
            case 20001:
                String id = getIntent().getExtras().getString("newsid");
                LoadTopicDetail(id);
                break;
            // A life item: from here on it is treated as 10006, so like, count, favourite and
            // comment ids get the "yp_" prefix.
            case ACTION.LIFE_LISTS_FAV:

                String catid = getIntent().getExtras().getString("catid");
                String newsid = getIntent().getExtras().getString("newsid");
                type = ACTION.LIFE_LISTS;
                try {
                    RequestNews(ACTION.LIFE_LISTS,catid,newsid);
                } catch (Exception e) {
                }



                break;

            // NEWS_FAV keeps its own type, so the ids built later use the "content_" prefix.
            case ACTION.NEWS_FAV:
                String catId = getIntent().getExtras().getString("catid");
                String newsId = getIntent().getExtras().getString("newsid");
                try {
                    RequestNews(type,catId,newsId);
                } catch (Exception e) {
                }



                break;

        }
    }

    /**
     * Sends GET parameters a, id, m and c. On success it builds a DetailData from the JSON fields
     * title, updatetime and content, takes its id from the "newsid" extra, and renders it. On
     * failure it shows the network error toast and hides only the spinner.
     */
    private void LoadTopicDetail(String topicId) {
        RequestParams params = new RequestParams();
        params.put("a", "specialshow");
        params.put("id", topicId);
        params.put("m", "app");
        params.put("c", "call");

        LogUtil.Debug("topic par===" + params.toString());


        MyHttpClient.client.get(new MyApplication().BASE_URL,params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                ToolsUtil.toast(context, DataControl.NET_ERROR);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {

                JSONObject json = JSON.parseObject(s);
                data = new DetailData();
                data.setId(getIntent().getExtras().getString("newsid"));
                data.setTitle(json.getString("title"));
                data.setUpdatetime(json.getString("updatetime"));
                data.setContent(json.getString("content"));

                // With the asset folder as base URL, relative references in the generated HTML
                // resolve to files bundled in the app's assets.
                webView.loadDataWithBaseURL("file:///android_asset/", Utils.getNewsHtml(data), "text/html", "UTF-8", "");
            }
        });
    }

    /**
     * True only when the launching intent had a "push" extra set to true.
     */
    boolean isPush = false;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A home press reports the menu item as handled; other items go to the superclass.
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            if(isPush) {
                // HomeActivity._instance is null when the push started this process.
                if (HomeActivity._instance == null || !HomeActivity._instance.isRunning) {
                    Intent home = new Intent(context, HomeActivity.class);

                    startActivity(home);
                    finish();
                    return result;
                }
                finish();
            } else {
                finish();
            }

        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    /**
     * key is passed to DataControl as the request type. On success the result becomes data, is
     * rendered as HTML, and the like count is fetched for it. On failure the error is toasted and
     * the spinner hidden, but the loading overlay stays.
     */
    private void RequestNews(int key, String catid, String id) {


        DataControl.requestNewsDetail(context, key, catid, id, new DataResponse() {
            @Override
            public void onSucc(Object response) {
                data = (DetailData) response;
                webView.loadDataWithBaseURL("file:///android_asset/", Utils.getNewsHtml(data), "text/html", "UTF-8", "");
                loadChan();
            }

            @Override
            public void onFail(String error) {
                ToolsUtil.toast(context, error);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void setUp() {

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Local file access is switched off for the page; on API 16 and up, file URLs also may not
        // read other files or other origins.
        webView.getSettings().setAllowFileAccess(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        webView.setWebViewClient(new WebViewClient() {


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Every clicked link is loaded into this same WebView rather than being handed to
                // another app.
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Page completion is what removes both the overlay and the spinner on every
                // successful load path.
                loading.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void OpenUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Like, favourite and share need the loaded detail; until it has arrived they do nothing.
        if (data == null && i != R.id.btn_commnet) {
            return;
        }
        switch (i) {

            // Favouriting needs a stored user, and the first UserData row is used. Without one, a
            // dialog offers to open LoginActivity.
            case R.id.item_add:
                if (userInfo.findAll(UserData.class).size() > 0) {
                    userData = userInfo.findAll(UserData.class).get(0);
                    addFavList();
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle("提示").setMessage("请先登录后，再执行操作")
                            .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startActivity(new Intent(context, LoginActivity.class));
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create();
                    alertDialog.show();
                }
                break;
            case R.id.btn_commnet:
                PostComment();
                break;

            case R.id.item_share:
                showShare();
                break;

            case R.id.item_like:
                addLike();
                break;


        }
    }

    /**
     * Builds the like id from type; catid 5 and id 42 give "yp_5-42-1" for LIFE_LISTS and
     * "content_5-42-1" otherwise. A locally stored LikeData with that id blocks a second like.
     * Otherwise the server call runs, and only on success is the id saved and the count refreshed.
     * A failure is silent and stores nothing, so the like can be tried again.
     */
    private void addLike() {
        switch (type) {
            case ACTION.LIFE_LISTS:
                id = "yp_" + data.getCatid() + "-" + data.getId() + "-1";
                break;

            default:
                id = "content_" + data.getCatid() + "-" + data.getId() + "-1";
                break;
        }
        LogUtil.Debug("id==" + id);
        final String finalId = id;
        // quotes are doubled so the id cannot break out of the SQL literal
        if (likeInfo.findAllByWhere(LikeData.class, "newsid ='" + finalId.replace("'", "''") + "'").size() > 0) {
            ToolsUtil.toast(context, "已经顶过");
        } else {
            DataControl.addChan(context, id, new DataResponse() {
                @Override
                public void onSucc(Object response) {
                    LikeData likeData = new LikeData();
                    likeData.setNewsid(finalId);
                    likeInfo.save(likeData);
                    ToolsUtil.toast(context, "+1");
                    loadChan();
                }

                @Override
                public void onFail(String error) {

                }
            });
        }

    }

    // 分享
    private void showShare() {
        // The sharing SDK is initialised on every share, before the dialog is built from data's
        // title and url.
        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();

        // 关闭sso授权
        oks.setDialogMode();
        oks.disableSSOWhenAuthorize();
        // title标题，微信、QQ和QQ空间等平台使用
        oks.setTitle(data.getTitle());
        // titleUrl QQ和QQ空间跳转链接
        oks.setTitleUrl(data.getUrl());
        // text是分享文本，所有平台都需要这个字段
        oks.setText(data.getTitle());
        // imageUrl在微信会话和朋友圈中使用，Instagram没有此字段
        oks.setImageUrl("http://images.example/ic_launcher.png");
        // url仅在微信（包括好友和朋友圈）中使用
        oks.setUrl(data.getUrl());
        // site是分享此内容的网站名称，仅在QQ空间使用
        oks.setSite(getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址，仅在QQ空间使用
        oks.setSiteUrl(data.getUrl());

// 启动分享GUI
        oks.show(this);
    }


    /**
     * Rebuilds the same id as addLike and asks the server for its count. A count of "0" leaves the
     * counter's visibility unchanged, and any other value is shown as text.
     */
    private void loadChan() {
        switch (type) {
            case ACTION.LIFE_LISTS:
                id = "yp_" + data.getCatid() + "-" + data.getId() + "-1";
                break;

            default:
                id = "content_" + data.getCatid() + "-" + data.getId() + "-1";
                break;
        }
        DataControl.getChanCounts(context, id, new DataResponse() {
            @Override
            public void onSucc(Object response) {
                if (!response.toString().equals("0")) {
                    tv_chan.setVisibility(View.VISIBLE);
                    tv_chan.setText(response.toString());
                }
            }

            @Override
            public void onFail(String error) {

            }
        });
    }
    /**
     * Sends an ADD_FAV request with the user id, the content id, title, url and 0. Success gives
     * no feedback, and failure toasts the server error.
     */
    private void addFavList() {

        switch (type) {
            case ACTION.LIFE_LISTS:
                id = "yp_" + data.getCatid() + "-" + data.getId() + "-1";
                break;

            default:
                id = "content_" + data.getCatid() + "-" + data.getId() + "-1";
                break;
        }
        DataControl.CollectionManager(context, ACTION.ADD_FAV, userData.getUserid(), id, data.getTitle(),data.getUrl(), 0, new DataResponse() {
            @Override
            public void onSucc(Object response) {

            }

            @Override
            public void onFail(String error) {
                ToolsUtil.toast(context, error);

            }
        });
    }

    /**
     * data can still be null here, because onClick lets comment clicks through before the detail
     * has loaded.
     */
    private void PostComment() {
        Intent commentIntent = new Intent(context, CommentListActivity.class);
        commentIntent.putExtra("type", type);
        commentIntent.putExtra("data", data);
        startActivity(commentIntent);
    }

    /**
     * Back follows the same push rule as the toolbar home button. The method returns false for
     * every key, back included.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(isPush) {
                if (HomeActivity._instance == null || !HomeActivity._instance.isRunning) {
                    Intent home = new Intent(context, HomeActivity.class);

                    startActivity(home);
                    finish();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
        return false;
    }
}
