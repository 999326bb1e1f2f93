/*
 * Starts category screens with the extras their launchers send and checks the sub-category tabs, a
 * tab's paged news list, pull to refresh, requests that fail offline, the two-per-row video list,
 * search, and the tabs cached in FinalDb. The helpers find the fragment page for a sub-category by
 * the SubCatData in its arguments, count rows without the footer, read the footer text, and read
 * private fields by reflection. field is also used by ArticleJobsTest to reach a
 * SwipeRefreshLayout's listener. Most waits poll until a helper returns something non-null, such
 * as page once its list has rows.
 */
package sda.dehong;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevex.frame.data.CatData;
import com.gardevex.frame.data.NewsData;
import com.gardevex.frame.data.SubCatData;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.view.CustomViewTabIndicator;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import sda.dehong.activity.NewsBaseActivity;
import sda.dehong.activity.NewsBasesActivity;
import sda.dehong.activity.NewsListActivity;
import sda.dehong.activity.NewsPicActivity;
import sda.dehong.activity.NewsVideoActivity;
import sda.dehong.activity.PlayVideoActivity;
import sda.dehong.activity.SearchActivity;
import sda.dehong.activity.WebVeiwActivity;

/** Category screens with sub-category tabs, the news list of a tab, search in a category. */
public class CategoryJobsTest extends PortalTest {

    /** A category screen started as HomeFragment (or BroadCastActivity) starts it: {type, data=CatData, catid}. */
    static <T extends Activity> T open(Class<T> cls, int type, String catid, String title) {
        // The CatData is parsed from JSON text, so only catid and title are set; the catid is also
        // sent as its own extra.
        CatData cat = new Gson().fromJson("{catid:'" + catid + "',title:'" + title + "'}", CatData.class);
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("type", type).putExtra("data", cat).putExtra("catid", catid));
    }

    static List<String> tabs(Activity a) {
        return texts(a.findViewById(R.id.indicator), View.NO_ID);
    }

    /** The list view of the page showing this sub-category (or catid), once it has rows. */
    static ListView page(FragmentActivity a, String catid) {
        List<Fragment> fragments = a.getSupportFragmentManager().getFragments(); // null before the first page
        for (Fragment f : fragments == null ? new ArrayList<Fragment>() : fragments) {
            // Pages not yet created or without a view are skipped; each page holds its SubCatData
            // under the data argument.
            SubCatData d = f == null || f.getView() == null ? null : (SubCatData) f.getArguments().getSerializable("data");
            ListView lv = d == null ? null : (ListView) f.getView().findViewById(R.id.pulltorefreshlistview);
            // A page is returned only once it has a row besides the footer, so waitFor keeps
            // polling through the first empty state.
            if (d != null && catid.equals(d.getCatid()) && rows(lv) > 0) return lv;
        }
        return null;
    }

    static int rows(ListView lv) {
        // Footer views are subtracted, so only news rows are counted.
        return lv.getCount() - lv.getFooterViewsCount();
    }

    static String title(ListView lv, int i) {
        return ((NewsData) lv.getItemAtPosition(i)).getTitle();
    }

    static String footer(ListView lv) {
        // The footer is the list's last item; its child at index 1 holds the end-of-list text, and
        // a hidden text is read as empty.
        TextView t = (TextView) ((ViewGroup) ((HeaderViewListAdapter) lv.getAdapter()).getView(lv.getCount() - 1, null, lv)).getChildAt(1);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared by the object's own class, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void categoryScreensShowTheirSubCategoryTabs() {
        // Each class is opened with the type its launcher uses: 10003, 10005, 100022 and 10006.
        NewsListActivity list = open(NewsListActivity.class, 10003, "6", "新闻");
        NewsPicActivity pic = open(NewsPicActivity.class, 10005, "8", "图片");
        NewsVideoActivity video = open(NewsVideoActivity.class, 100022, "10", "视频");
        NewsBasesActivity life = open(NewsBasesActivity.class, 10006, "20", "生活");
        // BroadCastActivity's "旅游" entry (lifelists, no sub-categories): one page for the catid itself
        NewsBaseActivity travel = open(NewsBaseActivity.class, 10006, "22", "旅游");
        // The tab list is returned only once both tabs exist; null keeps waitFor polling.
        assertEquals(asList("要闻", "本地"), waitFor(() -> tabs(list).size() == 2 ? tabs(list) : null));
        assertEquals(asList("风光", "人物"), waitFor(() -> tabs(pic).size() == 2 ? tabs(pic) : null));
        assertEquals(asList("新闻", "专题"), waitFor(() -> tabs(video).size() == 2 ? tabs(video) : null));
        assertEquals(asList("美食", "旅游"), waitFor(() -> tabs(life).size() == 2 ? tabs(life) : null));
        ListView only = waitFor(() -> page(travel, "22"));
        // A category with no sub-categories hides its tab strip and shows a single page for the
        // catid itself.
        assertEquals(View.INVISIBLE, travel.findViewById(R.id.indicator).getVisibility());
        assertEquals(asList("旅游景点第1处", "旅游景点第2处"), asList(title(only, 0), title(only, 1)));
        assertEquals("新闻", ((TextView) list.findViewById(R.id.cat_title)).getText().toString());
        // tapping the tab that is already selected keeps it highlighted
        CustomViewTabIndicator strip = list.findViewById(R.id.indicator);
        TextView selected = find(strip, TextView.class);
        selected.performClick();
        assertEquals(strip.getFocusedColor(), selected.getCurrentTextColor());
    }

    @Test
    public void aTabListsItsNewsAndOpensAnArticle() {
        NewsListActivity a = open(NewsListActivity.class, 10003, "6", "新闻");
        ListView lv = waitFor(() -> page(a, "12"));
        // Catid 12's first page holds 11 rows; clicking position 3 opens the fourth item as type
        // 10004.
        assertEquals(11, rows(lv));
        assertEquals("要闻第1条", title(lv, 0));
        lv.performItemClick(null, 3, 3);
        Intent next = nextStarted();
        assertEquals(WebVeiwActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(10004, next.getIntExtra("type", 0));
        assertEquals("要闻第4条", ((NewsData) next.getSerializableExtra("data")).getTitle());
        // the life list opens its items as type 10006
        NewsBasesActivity life = open(NewsBasesActivity.class, 10006, "20", "生活");
        ListView food = waitFor(() -> page(life, "21"));
        food.performItemClick(null, 0, 0);
        next = nextStarted();
        assertEquals(10006, next.getIntExtra("type", 0));
        assertEquals("美食店铺第1家", ((NewsData) next.getSerializableExtra("data")).getTitle());
    }

    @Test
    public void searchWithinTheCategory() {
        NewsListActivity a = open(NewsListActivity.class, 10003, "6", "新闻");
        shadowOf(a).clickMenuItem(R.id.action_search);
        Intent intent = nextStarted();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        SearchActivity s = start(SearchActivity.class, intent);
        ((EditText) s.findViewById(R.id.et_key)).setText("第2");
        s.findViewById(R.id.btn_search).performClick();
        ListView lv = s.findViewById(R.id.pulltorefreshlistview);
        waitFor(() -> lv.getCount() > 0);
        // Searching 第2 matches exactly the second item of three lists, in this order.
        assertEquals(asList("要闻第2条", "本地新闻第2条", "乡镇新闻第2条"), asList(title(lv, 0), title(lv, 1), title(lv, 2)));
        assertEquals(3, lv.getCount());
        lv.performItemClick(null, 1, 1);
        Intent next = nextStarted();
        assertEquals(10004, next.getIntExtra("type", 0));
        assertEquals("本地新闻第2条", ((NewsData) next.getSerializableExtra("data")).getTitle());
    }

    @Test
    public void newsListLoadsPageTwoAtTheEndAndRefreshAsksPageOneAgain() throws Exception {
        NewsListActivity a = open(NewsListActivity.class, 10003, "6", "新闻");
        ListView lv = waitFor(() -> page(a, "12"));
        assertEquals(11, rows(lv));
        // An empty footer after the first page means more pages may follow.
        assertEquals("", footer(lv));
        // Selecting the last position reaches the end of the list, which asks for page 2; it adds
        // one row, 要闻第12条.
        lv.setSelection(lv.getCount() - 1);
        waitFor(() -> rows(lv) == 12);
        assertEquals("要闻第12条", title(lv, 11));
        // Refresh is fired through the private listener and puts page 1's rows back.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) lv.getParent();
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, "mListener")).onRefresh();
        waitFor(() -> rows(lv) == 11 && title(lv, 0).equals("要闻第1条"));
        lv.setSelection(lv.getCount() - 1); // and page 2 can be loaded again
        waitFor(() -> rows(lv) == 12);
        // a tab with fewer than 10 rows ends its list at once
        ListView local = waitFor(() -> page(a, "13"));
        assertEquals(5, rows(local));
        assertEquals("没有更多了", footer(local));
    }

    @Test
    public void newsListRequestsThatFailStopTheSpinnerAndPagingGoesOnLater() throws Exception {
        NewsListActivity a = open(NewsListActivity.class, 10003, "6", "新闻");
        ListView lv = waitFor(() -> page(a, "12"));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) lv.getParent();
        // online() sits in finally so a failed assertion does not leave later tests cut off from
        // the portal.
        offline();
        try {
            swipe.setRefreshing(true); // pulled while offline
            ((SwipeRefreshLayout.OnRefreshListener) field(swipe, "mListener")).onRefresh();
            waitFor(() -> !swipe.isRefreshing());
            assertEquals(DataControl.NET_ERROR, ShadowToast.getTextOfLatestToast());
            // Counting toasts lets the page-2 failure be seen even if its text equals that of the
            // refresh failure.
            int toasts = ShadowToast.shownToastCount();
            lv.setSelection(lv.getCount() - 1); // page 2 fails
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
        } finally {
            online();
        }
        // The same scroll after reconnecting gets page 2, so the failed request did not stop
        // paging.
        lv.setSelection(lv.getCount() - 1);
        waitFor(() -> rows(lv) == 12); // and comes once the portal answers
    }

    @Test
    public void videoListShowsTwoVideosPerRow() {
        NewsVideoActivity a = open(NewsVideoActivity.class, 100022, "10", "视频");
        ListView lv = waitFor(() -> page(a, "17"));
        assertEquals(2, rows(lv)); // 3 videos
        // Row 0 holds videos 1 and 2 in its title and title_2 views; row 1 holds video 3 and an
        // empty second slot.
        View first = lv.getAdapter().getView(0, null, lv), second = lv.getAdapter().getView(1, null, lv);
        assertEquals(asList("新闻视频第1段", "新闻视频第2段"), asList(texts(first, R.id.title).get(0), texts(first, R.id.title_2).get(0)));
        assertEquals(asList("新闻视频第3段", ""), asList(texts(second, R.id.title).get(0), texts(second, R.id.title_2).get(0)));
        // Clicking a row's second slot opens that slot's video, not the row's first one.
        first.findViewById(R.id.content_2).performClick();
        Intent next = nextStarted();
        assertEquals(PlayVideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("新闻视频第2段", ((NewsData) next.getSerializableExtra("data")).getTitle());
        // the last row drawn in the first row's recycled view shows no second video
        View last = lv.getAdapter().getView(1, first, lv);
        assertEquals(View.GONE, last.findViewById(R.id.content_2).getVisibility());
    }

    @Test
    public void revisitingACategoryKeepsOneSetOfTabs() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the cache writes finish with the answer
        FinalDb db = FinalDb.create(RuntimeEnvironment.getApplication());
        // Each entry is {screen, type, catid}; NewsBaseActivity reuses catid 6, so by its check,
        // catid 6 has been opened four times across two screens.
        Object[][] screens = {{NewsListActivity.class, 10003, "6"}, {NewsPicActivity.class, 10005, "8"},
                {NewsVideoActivity.class, 100022, "10"}, {NewsBasesActivity.class, 10006, "20"}, {NewsBaseActivity.class, 10003, "6"}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked") Class<? extends Activity> cls = (Class<? extends Activity>) s[0];
            // Cached SubCatData rows are found by parentid, the category the tabs belong to.
            String where = "parentid='" + s[2] + "'";
            for (int visit = 0; visit < 2; visit++) {
                Activity a = open(cls, (Integer) s[1], (String) s[2], "");
                // the answer has replaced what was read from the cache
                waitFor(() -> field(a, "list") != field(a, "cache") && db.findAllByWhere(SubCatData.class, where).size() > 0);
            }
            // Two rows after repeated visits show that each answer replaces the cached tabs
            // instead of adding to them.
            assertEquals(cls.getSimpleName(), 2, db.findAllByWhere(SubCatData.class, where).size()); // the next visit's cached tabs
        }
    }
}
