/*
 * Opens WebVeiwActivity with the extras each list or screen sends, and checks the HTML it loads,
 * the like, favourite, share and comment buttons, and the page markup from Utils.getNewsHtml. The
 * helpers build launch intents, wait until the WebView has been given HTML, click a view and wait
 * for its toast, ask the portal for a like count, and check the LikeData rows in FinalDb. Like and
 * favourite keys are a prefix, the catid, the id and 1, such as content_7-19-1 for news and
 * yp_21-502-1 for a life item.
 */
package sda.dehong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevex.frame.Utils;
import com.gardevex.frame.data.CommentData;
import com.gardevex.frame.data.DetailData;
import com.gardevex.frame.data.LikeData;
import com.gardevex.frame.data.NewsData;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import sda.dehong.activity.CommentListActivity;
import sda.dehong.activity.LoginActivity;
import sda.dehong.activity.WebVeiwActivity;

/** Reading an article in WebVeiwActivity, like, favourite, share, comments; the page and key rules. */
public class ArticleJobsTest extends PortalTest {

    static Intent article(int type) {
        // Only the type extra; callers add catid, newsid, url or title as that type needs.
        return new Intent(RuntimeEnvironment.getApplication(), WebVeiwActivity.class).putExtra("type", type);
    }

    /** As a news list sends it: {type, data=NewsData}. */
    static Intent article(int type, String catid, String id) {
        // Only catid and id are set on the NewsData, so the title and body checked later must come
        // from the portal.
        NewsData n = new NewsData();
        n.setCatid(catid);
        n.setId(id);
        return article(type).putExtra("data", n);
    }

    /** Opens the article and waits until its page is shown. */
    static WebVeiwActivity read(Intent intent) {
        WebVeiwActivity a = start(WebVeiwActivity.class, intent);
        // Articles are given to the WebView through loadDataWithBaseURL, so a recorded data string
        // means the page has been handed over.
        waitFor(() -> page(a) != null);
        return a;
    }

    static String page(WebVeiwActivity a) {
        ShadowWebView.LoadDataWithBaseURL d = shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
        // Null until the first loadDataWithBaseURL call, which keeps read waiting.
        return d == null ? null : d.data;
    }

    static String toastAfter(View v) {
        // Resetting first stops a toast left over from earlier from ending the wait.
        ShadowToast.reset();
        v.performClick();
        return waitFor(ShadowToast::getTextOfLatestToast);
    }

    static String likes(String key) {
        String[] out = new String[1];
        DataControl.getChanCounts(RuntimeEnvironment.getApplication(), key, new DataResponse() {
            // The count is compared as text, e.g. "0" for a key nobody liked.
            public void onSucc(Object r) { out[0] = r.toString(); }
            public void onFail(String e) { }
        });
        return waitFor(() -> out[0]);
    }

    static boolean liked(String key) {
        FinalDb db = FinalDb.create(RuntimeEnvironment.getApplication());
        // True only when exactly one LikeData row exists in all and it has this key; a row for any
        // other key makes it false.
        return db.findAll(LikeData.class).size() == 1 && db.findAllByWhere(LikeData.class, "newsid='" + key + "'").size() == 1;
    }

    @Test
    public void articlesOfEachTypeAreShown() {
        // Each case is {intent, title, body}: 10004 and 10006 send a NewsData, 100020 and 100019
        // send catid and newsid, 20001 sends only a newsid, and the last case passes catid as the
        // text null.
        Object[][] cases = {{article(10004, "12", "1"), "要闻第1条", "<p>要闻第1条的正文。</p>"},
                {article(10006, "21", "501"), "美食店铺第1家", "美食店铺第1家的正文"},
                {article(100020).putExtra("catid", "13").putExtra("newsid", "14"), "本地新闻第2条", "本地新闻第2条的正文"},
                {article(100019).putExtra("catid", "22").putExtra("newsid", "504"), "旅游景点第1处", "旅游景点第1处的正文"},
                {article(20001).putExtra("newsid", "704"), "民俗节日", "民俗节日的正文"},
                {article(100020).putExtra("catid", "null").putExtra("newsid", "702"), "春季活动安排", "春季活动安排的正文"}};
        for (Object[] c : cases) {
            String html = page(read((Intent) c[0]));
            // The title is searched between > and <, so it must fill an element on its own; the
            // HTML is the failure message.
            assertTrue(html, html.contains(">" + c[1] + "<") && html.contains((String) c[2]));
        }
        // A plain page on the test portal opened as type 10001 is loaded by URL rather than as
        // HTML, and the bottom action bar is hidden.
        String url = portal.url().replace("index.php", "files/link.html");
        WebVeiwActivity link = start(WebVeiwActivity.class, article(10001).putExtra("title", "便民链接").putExtra("url", url));
        assertEquals(url, shadowOf((WebView) link.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(View.GONE, link.findViewById(R.id.bottom).getVisibility());
    }

    @Test
    public void likeIsSentOnceAndTheCountShown() {
        WebVeiwActivity a = read(article(10004, "7", "19"));
        TextView count = a.findViewById(R.id.chan_count);
        // No count is shown before the like.
        assertEquals(View.GONE, count.getVisibility());
        assertEquals("+1", toastAfter(a.findViewById(R.id.item_like)));
        // The toast comes before the count is updated, so the count is waited for separately.
        waitFor(() -> count.getVisibility() == View.VISIBLE && count.getText().toString().equals("1"));
        assertTrue(liked("content_7-19-1"));
    }

    @Test
    public void aSecondLikeOnTheSameKeyIsRefusedAndNotSent() {
        // A stored LikeData with the page's key stands for an earlier like on this device.
        LikeData earlier = new LikeData();
        earlier.setNewsid("content_7-20-1");
        FinalDb.create(RuntimeEnvironment.getApplication()).save(earlier);
        WebVeiwActivity a = read(article(10004, "7", "20"));
        assertEquals("已经顶过", toastAfter(a.findViewById(R.id.item_like)));
        // The portal's count stays at 0, so the refused like was never sent.
        assertEquals("0", likes("content_7-20-1"));
    }

    @Test
    public void favouriteAsksToLogInThenAdds() {
        WebVeiwActivity a = read(article(10004, "14", "17"));
        a.findViewById(R.id.item_add).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请先登录后，再执行操作", shadowOf(dialog).getMessage().toString());
        // The positive button leads to the log-in screen; login() then logs in, so the same open
        // page can retry without being reopened.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        login();
        assertEquals("收藏成功", toastAfter(a.findViewById(R.id.item_add)));
        assertEquals("已经存在于收藏夹", toastAfter(a.findViewById(R.id.item_add)));
    }

    @Test
    public void shareOpensTheShareSheetWithTitleAndUrl() {
        WebVeiwActivity a = read(article(10004, "12", "2"));
        a.findViewById(R.id.item_share).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("要闻第2条", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the title, a space and the portal's show URL for catid 12 and id 2.
        assertEquals("要闻第2条 " + portal.url() + "?m=content&c=index&a=show&catid=12&id=2", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void commentsOfTheArticleAreListed() throws Exception {
        WebVeiwActivity a = read(article(10004, "12", "1"));
        a.findViewById(R.id.btn_commnet).performClick();
        Intent intent = nextStarted();
        assertEquals(CommentListActivity.class.getName(), intent.getComponent().getClassName());
        CommentListActivity c = start(CommentListActivity.class, intent);
        ListView lv = c.findViewById(R.id.pull_listview);
        // The last row of the list is not a CommentData, so the loop stops one short, and more
        // than two rows means at least two comments.
        waitFor(() -> lv.getCount() > 2);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < lv.getCount() - 1; i++) shown.add(((CommentData) lv.getItemAtPosition(i)).getContent());
        // 第二条评论 must come before 第一条评论, so the later comment is listed first.
        assertTrue(shown.toString(), shown.indexOf("第二条评论") >= 0 && shown.indexOf("第二条评论") < shown.indexOf("第一条评论"));
        assertEquals("demo", texts(lv.getAdapter().getView(0, null, lv), R.id.user_name).get(0));
        // an article nobody commented on
        read(article(10004, "12", "3")).findViewById(R.id.btn_commnet).performClick();
        ShadowToast.reset();
        SwipeRefreshLayout swipe = start(CommentListActivity.class, nextStarted()).findViewById(R.id.refreshlayout);
        assertEquals("暂时没有评论", waitFor(ShadowToast::getTextOfLatestToast));
        swipe.setRefreshing(true); // pulled to refresh: the spinner stops with the same answer
        // The listener is called through SwipeRefreshLayout's private mListener field, since
        // Robolectric has no pull gesture to trigger it.
        ShadowToast.reset();
        ((SwipeRefreshLayout.OnRefreshListener) CategoryJobsTest.field(swipe, "mListener")).onRefresh();
        assertEquals("暂时没有评论", waitFor(ShadowToast::getTextOfLatestToast));
        // An empty answer must end the refresh spinner as well.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void topicPageActionsUseTheLoadedTopic() {
        // A topic page gets only a newsid, so share, comment, like and favourite must take their
        // title and key from the detail the page loaded.
        WebVeiwActivity a = read(article(20001).putExtra("newsid", "702"));
        a.findViewById(R.id.item_share).performClick();
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("春季活动安排", send.getStringExtra(Intent.EXTRA_SUBJECT));
        a.findViewById(R.id.btn_commnet).performClick();
        assertEquals("春季活动安排", ((DetailData) nextStarted().getSerializableExtra("data")).getTitle());
        assertEquals("+1", toastAfter(a.findViewById(R.id.item_like)));
        login();
        assertEquals("收藏成功", toastAfter(a.findViewById(R.id.item_add)));
        // another topic page has a key of its own
        assertEquals("+1", toastAfter(read(article(20001).putExtra("newsid", "704")).findViewById(R.id.item_like)));
    }

    @Test
    public void topicPageWhoseRequestFailsStopsItsSpinnerAndItsActionsWait() {
        login();
        WebVeiwActivity a = start(WebVeiwActivity.class, article(20001).putExtra("newsid", "799")); // the portal has no such topic: 404
        assertEquals(DataControl.NET_ERROR, waitFor(ShadowToast::getTextOfLatestToast));
        // The spinner is hidden after the failure.
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
        for (int id : new int[] {R.id.item_like, R.id.item_add, R.id.item_share}) a.findViewById(id).performClick(); // nothing loaded to act on
        // None of the three clicks starts an activity when no detail was loaded.
        assertNull(nextStarted());
    }

    @Test
    public void lifeItemOpenedAs100019UsesLifeKeys() {
        // Type 100019 with catid 21 is a life item: its like key uses the yp_ prefix and its
        // comment list opens with type 10006.
        WebVeiwActivity a = read(article(100019).putExtra("catid", "21").putExtra("newsid", "502"));
        assertEquals("+1", toastAfter(a.findViewById(R.id.item_like)));
        assertTrue(liked("yp_21-502-1"));
        a.findViewById(R.id.btn_commnet).performClick();
        assertEquals(10006, nextStarted().getIntExtra("type", 0));
    }

    /** As DataControl.requestNewsDetail builds it from the portal's answer. */
    static DetailData detail(String author, String copyfrom, String updatetime) {
        // The title holds a < so the test can see that the page escapes it.
        JsonObject o = new JsonObject();
        o.addProperty("title", "A<B");
        o.addProperty("content", "<p>body</p>");
        o.addProperty("author", author);
        o.addProperty("copyfrom", copyfrom);
        o.addProperty("updatetime", updatetime);
        return new Gson().fromJson(o, DetailData.class);
    }

    @Test
    public void newsPageBylineAndDate() {
        String date = Utils.convertDate("1700049600"); // noon UTC
        assertEquals("2023-11-15", date);
        String sp = "&nbsp;&nbsp;&nbsp;&nbsp;";
        // Each case is {author, copyfrom, expected byline}: the source comes first, then the
        // author, then the date, joined by four &nbsp;; an empty source or author is dropped with
        // its separator, and a blank author with no source leaves just the date after the opening
        // >.
        String[][] cases = {{"记者", "日报", "日报" + sp + "记者" + sp + date}, {"记者", "", "记者" + sp + date},
                {"", "日报", "日报" + sp + date}, {" ", null, ">" + date}};
        for (String[] c : cases) {
            DetailData d = detail(c[0], c[1], "1700049600");
            String html = Utils.getNewsHtml(d);
            // Every byline ends with &nbsp;</span>; the title's < becomes &lt; while the body HTML
            // is kept as given.
            assertTrue(html, html.contains(c[2] + "&nbsp;</span>") && html.contains("A&lt;B") && html.contains("<p>body</p>"));
        }
        // no time: no byline at all
        assertTrue(Utils.getNewsHtml(detail("记者", "日报", null)).contains("color:#aaa\">&nbsp;</span>"));
    }
}
