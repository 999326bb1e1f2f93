/*
 * Drives the topic, broadcast and push-opened screens and checks where each tap leads. Each test
 * starts an activity, waits for its list adapters to fill, performs a click and compares the next
 * recorded intent's target class, type extra and ids. The offline tests restore the network in a
 * finally block, so a failed assertion cannot leave later tests offline. The push test clears
 * HomeActivity._instance to model a process started without the home screen.
 */
package sda.dehong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.gardevex.frame.data.CatData;
import com.gardevex.frame.data.NewsData;
import com.gardevex.frame.data.TopicData;
import com.gardevex.frame.request.DataControl;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sda.dehong.activity.BroadCastActivity;
import sda.dehong.activity.HomeActivity;
import sda.dehong.activity.NewsBaseActivity;
import sda.dehong.activity.TopicActivity;
import sda.dehong.activity.TopicSubListActivity;
import sda.dehong.activity.WebVeiwActivity;

/** Topics, the broadcast channel list, a page opened by a push. */
public class TopicJobsTest extends PortalTest {

    @Test
    public void topics_tabsListTopicThenItemOpensTopicPage() {
        TopicActivity t = start(TopicActivity.class, new Intent());
        // tab 0 最新专题 lists every topic, tab 1 推荐专题 the elite ones
        List<ListView> tabs = waitFor(() -> {
            List<ListView> l = all(t.findViewById(R.id.viewpager), ListView.class);
            // The lambda returns null until the pager holds both lists with their expected counts,
            // three topics in tab 0 and two in tab 1, and only then returns the lists themselves.
            return l.size() == 2 && l.get(0).getAdapter().getCount() == 3 && l.get(1).getAdapter().getCount() == 2 ? l : null;
        });
        assertEquals("春季专题", ((TopicData) tabs.get(1).getAdapter().getItem(0)).getTitle());
        // The first topic of tab 0 must open the same topic that heads tab 1, since the sub-list
        // screen is then expected to show that title.
        tabs.get(0).performItemClick(null, 0, 0);
        Intent next = nextStarted();
        assertEquals(TopicSubListActivity.class.getName(), next.getComponent().getClassName());

        TopicSubListActivity sub = start(TopicSubListActivity.class, next);
        assertEquals("春季专题", sub.getSupportActionBar().getTitle());
        ListView items = sub.findViewById(R.id.listview);
        waitFor(() -> items.getAdapter().getCount() == 3);
        items.performItemClick(null, 1, 1); // 春季活动安排, isdata "1"
        next = nextStarted();
        // An item with isdata "1" opens type 20001 with its own newsid; compare the isdata "0"
        // case below, which opens 10004 with ids taken from curl.
        assertEquals(20001, next.getIntExtra("type", 0));
        assertEquals("702", next.getStringExtra("newsid"));
        assertTrue(ArticleJobsTest.page(ArticleJobsTest.read(next)).contains("春季活动安排的正文"));
    }

    @Test
    public void topicRefreshThatFailsStopsTheSpinnerWithAMessage() throws Exception {
        TopicActivity t = start(TopicActivity.class, new Intent());
        ListView tab = waitFor(() -> find(t.findViewById(R.id.viewpager), ListView.class));
        // The cast relies on the tab's list sitting directly inside the SwipeRefreshLayout.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) tab.getParent();
        offline();
        try {
            swipe.setRefreshing(true); // pulled while offline
            ((SwipeRefreshLayout.OnRefreshListener) CategoryJobsTest.field(swipe, "mListener")).onRefresh();
            waitFor(() -> !swipe.isRefreshing());
            // Offline, the refresh must both stop the spinner and leave NET_ERROR as the latest
            // toast.
            assertEquals(DataControl.NET_ERROR, ShadowToast.getTextOfLatestToast());
        } finally {
            online();
        }
    }

    @Test
    public void topicItemWithIsdata0_opensTheNewsNamedByCurl() {
        // A topic with only id and title is enough for TopicSubListActivity to request its items.
        TopicData topic = new com.google.gson.Gson().fromJson("{\"id\":\"3\",\"title\":\"旅游专题\"}", TopicData.class);
        TopicSubListActivity sub = start(TopicSubListActivity.class, new Intent().putExtra("data", topic));
        ListView items = sub.findViewById(R.id.listview);
        waitFor(() -> items.getAdapter().getCount() == 2);
        items.performItemClick(null, 1, 1); // 景区新闻, isdata "0", curl "3|12"
        Intent next = nextStarted();
        assertEquals(10004, next.getIntExtra("type", 0));
        NewsData n = (NewsData) next.getSerializableExtra("data");
        // curl "3|12" is split at the bar: the first part becomes the news id and the second the
        // catid.
        assertEquals(Arrays.asList("3", "12"), Arrays.asList(n.getId(), n.getCatid()));
        assertTrue(ArticleJobsTest.page(ArticleJobsTest.read(next)).contains("要闻第3条的正文"));
    }

    @Test
    public void topicItemsWhileThePortalCannotBeReached_messageShownAndRefreshStops() throws Exception {
        TopicData topic = new com.google.gson.Gson().fromJson("{\"id\":\"3\",\"title\":\"旅游专题\"}", TopicData.class);
        offline();
        try {
            SwipeRefreshLayout swipe = start(TopicSubListActivity.class, new Intent().putExtra("data", topic)).findViewById(R.id.swipelayout);
            // Opening the screen offline already shows the network message, before any pull.
            assertEquals(DataControl.NET_ERROR, waitFor(ShadowToast::getTextOfLatestToast));
            swipe.setRefreshing(true); // pulled to refresh
            ((SwipeRefreshLayout.OnRefreshListener) CategoryJobsTest.field(swipe, "mListener")).onRefresh();
            waitFor(() -> !swipe.isRefreshing());
        } finally {
            online();
        }
    }

    @Test
    public void broadcastList_twoPerRow_linkOpensPage() {
        BroadCastActivity b = start(BroadCastActivity.class, new Intent());
        ListView lv = b.findViewById(R.id.listview);
        // Five channels, two per row, give three rows: 2, 2, then 1.
        waitFor(() -> lv.getAdapter().getCount() == 3); // 5 channels
        assertEquals(Arrays.asList("新闻直播", "图片直播"), Arrays.asList(texts(row(lv, 0), R.id.title).get(0), texts(row(lv, 0), R.id.title_2).get(0)));
        View last = row(lv, 2);
        assertEquals(Arrays.asList("便民链接"), texts(last, R.id.title));
        // The last row holds a single channel, so its second cell is hidden rather than left
        // blank.
        assertEquals(View.GONE, last.findViewById(R.id.content_2).getVisibility());

        last.findViewById(R.id.content_1).performClick(); // otherlinks: the link in the web page screen
        Intent next = nextStarted();
        assertEquals(10001, next.getIntExtra("type", 0));
        assertTrue(next.getStringExtra("url").endsWith("/files/link.html"));
        WebVeiwActivity w = start(WebVeiwActivity.class, next);
        assertEquals(next.getStringExtra("url"), shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void broadcastRouting_byTypeActionAndCatid() {
        BroadCastActivity b = start(BroadCastActivity.class, new Intent());
        ListView lv = b.findViewById(R.id.listview);
        waitFor(() -> lv.getAdapter().getCount() == 3);
        // The four cells are the two cells of each of the first two rows, in reading order.
        int[][] cells = {{0, R.id.content_1}, {0, R.id.content_2}, {1, R.id.content_1}, {1, R.id.content_2}};
        int[] types = {10003, 10005, 100022, 10006}; // websiteinfo lists 6/8/10; otherdata lifelists 22
        String[] catids = {"6", "8", "10", "22"};
        for (int i = 0; i < 4; i++) {
            row(lv, cells[i][0]).findViewById(cells[i][1]).performClick();
            Intent next = nextStarted();
            assertEquals(NewsBaseActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(types[i], next.getIntExtra("type", 0));
            assertEquals(catids[i], next.getStringExtra("catid"));
            // The catid is checked both as a plain extra and inside the serialized CatData, so the
            // two values the target screen could read must agree.
            assertEquals(catids[i], ((CatData) next.getSerializableExtra("data")).getCatid());
        }
    }

    @Test
    public void pushPage_backOpensHomeWhenHomeIsNotRunning() {
        // JPushInterface.init ran in MyApplication.onCreate; a push starts the page with push=true
        HomeActivity._instance = null; // the process was started by the push: Home never ran
        WebVeiwActivity w = start(WebVeiwActivity.class, pushed());
        // Back on a push-opened page with no home instance starts HomeActivity and then finishes,
        // so leaving the page lands in the app.
        w.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(w.isFinishing());

        Robolectric.buildActivity(HomeActivity.class, new Intent()).setup(); // Home running
        // Discards whatever setting up HomeActivity left as the next started intent, so the
        // assertNull below only sees what the web page starts.
        nextStarted();
        w = start(WebVeiwActivity.class, pushed());
        // With home running, the action bar's up button only finishes the page and starts nothing.
        shadowOf(w).clickMenuItem(android.R.id.home);
        assertNull(nextStarted());
        assertTrue(w.isFinishing());
    }

    /**
     * Builds the intent a push delivers: type 10004 with a NewsData naming news 2 in catid 12,
     * flagged push=true.
     */
    static Intent pushed() {
        NewsData n = new NewsData();
        n.setId("2");
        n.setCatid("12");
        return new Intent(RuntimeEnvironment.getApplication(), WebVeiwActivity.class).putExtra("type", 10004).putExtra("data", n).putExtra("push", true);
    }

    /**
     * Asks the adapter for a fresh row with no recycled view, so the row's contents do not depend
     * on the list having been laid out.
     */
    static View row(ListView lv, int i) {
        return lv.getAdapter().getView(i, null, lv);
    }
}
