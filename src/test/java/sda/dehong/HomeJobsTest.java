/*
 * Checks the home screen's advert banner, its three category rows and the Local tab against the
 * portal's appad and appdy data. home() waits until rows and banner are filled. rows() and next()
 * turn the screen and each started Intent into plain lists and strings, so one assertEquals covers
 * a whole row or routing table. Caching is checked by starting a second HomeActivity through
 * homeOffline(), so it can only show what FinalDb stored. Tests that edit the portal's JSON hold
 * the portal's lock while changing it and put it back in finally, since all test classes share one
 * portal.
 */
package sda.dehong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.gardevex.frame.data.AdvData;
import com.gardevex.frame.data.CatData;
import com.gardevex.frame.data.NewsData;
import com.gardevex.frame.view.ChildViewPager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sda.dehong.activity.HomeActivity;

/** The home tab's adverts and category rows, and the Local tab. */
public class HomeJobsTest extends PortalTest {
    static String host() {
        // Turns the API URL into the site root, so expected /files/... links can be built from it.
        return portal.url().replace("/index.php", "");
    }

    /** The home screen with its rows and adverts shown. */
    static HomeActivity home() {
        HomeActivity home = ShellJobsTest.startHome();
        // contains(new ArrayList<>()) is true while any row's title list is empty, because lists
        // compare by content.
        waitFor(() -> !rows(home).contains(new ArrayList<>()) && StartApp.advertPager(home).getAdapter().getCount() > 0);
        return home;
    }

    static List<List<String>> rows(HomeActivity home) {
        List<List<String>> out = new ArrayList<>();
        // One list of title texts per area, in the order area_1, area_2, area_3.
        for (int id : new int[] {R.id.area_1, R.id.area_2, R.id.area_3}) out.add(texts(home.findViewById(id), R.id.title));
        return out;
    }

    /** The next screen started, as "Class type catid-or-url". */
    static String next() {
        Intent i = nextStarted();
        Object data = i.getSerializableExtra("data");
        // The key depends on the extras: a url extra gives "title url", NewsData gives "catid/id",
        // CatData gives "catid extra/category catid", anything else "".
        String key = i.hasExtra("url") ? i.getStringExtra("title") + " " + i.getStringExtra("url")
                : data instanceof NewsData ? ((NewsData) data).getCatid() + "/" + ((NewsData) data).getId()
                : data instanceof CatData ? i.getStringExtra("catid") + "/" + ((CatData) data).getCatid() : "";
        // getShortClassName is relative to the package, e.g. ".activity.WebVeiwActivity", so
        // removing ".activity." leaves the bare class name, giving strings such as
        // "WebVeiwActivity 10004 12/2".
        return i.getComponent().getShortClassName().replace(".activity.", "") + " " + i.getIntExtra("type", 0) + " " + key;
    }

    /** Starts a second home screen while the portal cannot be reached: what it shows comes from the cache. */
    static HomeActivity homeOffline() {
        // The app stays offline after this returns, until a caller runs online().
        offline();
        return start(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    @Test
    public void advertCarouselShownStoredAndAdvancing() throws Exception {
        HomeActivity home = home();
        ChildViewPager pager = StartApp.advertPager(home);
        // Reaching item 1 shows the banner timer moved the pager on.
        waitFor(() -> pager.getCurrentItem() == 1); // the timer moves on every 3 s
        assertEquals(Arrays.asList("要闻速递", "美食推荐", "便民链接"), StartApp.advertTitles(home));
        // All three adverts the banner shows are stored with adv_type '2'.
        List<AdvData> stored = FinalDb.create(home).findAllByWhere(AdvData.class, "adv_type = '2'");
        assertEquals(3, stored.size());
        HomeActivity offline = homeOffline();
        waitFor(() -> StartApp.advertPager(offline).getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("要闻速递", "美食推荐", "便民链接"), StartApp.advertTitles(offline));
        // the portal now has fewer adverts than the turned banner had pages: the next start shows its adverts
        online();
        // The third advert is removed from the portal's "2" list under the portal's lock, because
        // the portal reads this data on its own threads.
        JsonArray adverts = ShellJobsTest.portalData("appad").getAsJsonArray("2");
        JsonElement dropped;
        synchronized (portal) {
            dropped = adverts.remove(2);
        }
        try {
            HomeActivity again = ShellJobsTest.startHome();
            // The banner shrinks to the two adverts the portal now has; they are compared as a
            // set, so only which adverts show is checked, not their order.
            waitFor(() -> StartApp.advertPager(again).getAdapter().getCount() == 2);
            assertEquals(new HashSet<>(Arrays.asList("要闻速递", "美食推荐")), new HashSet<>(StartApp.advertTitles(again)));
        } finally {
            synchronized (portal) {
                adverts.add(dropped);
            }
        }
    }

    @Test
    public void advertTapOpensByType() {
        FinalDb db = FinalDb.create(RuntimeEnvironment.getApplication());
        for (String old : new String[] {"91", "92"}) // stored adverts the portal no longer has
            db.save(new Gson().fromJson("{id:'" + old + "',adv_type:'2',type:'otherlinks',title:'旧广告" + old + "',linkurl:'/old'}", AdvData.class));
        HomeActivity home = home();
        ChildViewPager pager = StartApp.advertPager(home);
        // Three stored rows again means the portal's answer replaced the two old adverts.
        waitFor(() -> db.findAllByWhere(AdvData.class, "adv_type = '2'").size() == 3); // the portal's answer is handled
        // its adverts replace the stored ones on every page, so a tap opens the advert shown
        assertFalse(texts(pager, R.id.title).toString(), texts(pager, R.id.title).toString().contains("旧广告"));
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i, false);
            // A down and an up at the same point 50 ms apart count as a tap on the current page.
            pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
            pager.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 20, 20, 0));
            opened.add(next());
        }
        // Types 10004 and 10006 open news by catid/id, while the link advert opens its title and
        // full URL.
        assertEquals(Arrays.asList("WebVeiwActivity 10004 12/2", "WebVeiwActivity 10006 21/501",
                "WebVeiwActivity 10001 便民链接 " + host() + "/files/link.html"), opened);
    }

    @Test
    public void categoryRowsShownStoredAndCached() {
        HomeActivity home = home();
        List<List<String>> expected = Arrays.asList(Arrays.asList("新闻", "图片", "视频", "生活"),
                Arrays.asList("通知", "便民链接", "直播", "专题"), Arrays.asList("新闻", "图片", "视频", "更多"));
        assertEquals(expected, rows(home));
        FinalDb db = FinalDb.create(home);
        // Eight categories of cat_type '5' are stored.
        assertEquals(8, db.findAllByWhere(CatData.class, "cat_type = '5'").size());
        HomeActivity offline = homeOffline();
        // The lambda gives null until row three is filled, so waitFor returns the full rows only
        // once the cached rows are all shown.
        assertEquals(expected, waitFor(() -> rows(offline).get(2).isEmpty() ? null : rows(offline)));
    }

    @Test
    public void categoryCellsRouteByTypeCatidAndLink() {
        HomeActivity home = home();
        List<String> opened = new ArrayList<>();
        // Only rows 1 and 2 are tapped in this loop; row three's last cell is checked on its own
        // below.
        for (int id : new int[] {R.id.area_1, R.id.area_2}) {
            ViewGroup row = home.findViewById(id);
            for (int i = 0; i < row.getChildCount(); i++) {
                row.getChildAt(i).findViewById(R.id.content).performClick();
                opened.add(next());
            }
        }
        // Routing by type, catid and link: list, picture, video and base screens get catid/catid,
        // the link cell gets title and URL, and the last two screens get no key.
        assertEquals(Arrays.asList("NewsListActivity 10003 6/6", "NewsPicActivity 10005 8/8", "NewsVideoActivity 100022 10/10",
                "NewsBasesActivity 10006 20/20", "NewsBasesActivity 10003 7/7", "WebVeiwActivity 10001 便民链接 " + host()
                + "/files/link.html", "BroadCastActivity 0 ", "TopicActivity 0 "), opened);
        LinearLayout row3 = home.findViewById(R.id.area_3);
        row3.getChildAt(3).findViewById(R.id.content).performClick(); // "更多": the subscriptions page
        idle();
        // "更多" switches the home pager to page 1 and starts no activity.
        assertEquals(1, home.viewpager.getCurrentItem());
        assertNull(nextStarted());
    }

    @Test
    public void rowsShowAtMostFourCellsAndRowThreeEndsWithMore() throws Exception {
        JsonObject appdy = ShellJobsTest.portalData("appdy");
        JsonElement[] old = new JsonElement[3];
        synchronized (portal) {
            // Deep copies of the entries "3", "4" and "5" are kept so finally can put the data
            // back unchanged.
            for (int k = 0; k < 3; k++) old[k] = appdy.get("" + (k + 3)).deepCopy();
            // Rows "3" and "4" each get a fifth category, copied from their first with a new id
            // and title.
            for (String id : new String[] {"3", "4"}) { // five categories each
                JsonObject extra = appdy.getAsJsonArray(id).get(0).getAsJsonObject().deepCopy();
                extra.addProperty("id", id + "99");
                extra.addProperty("title", "第五");
                appdy.getAsJsonArray(id).add(extra);
            }
            // Entry "5" is replaced by just its first two categories.
            JsonArray two = new JsonArray();
            two.add(old[2].getAsJsonArray().get(0));
            two.add(old[2].getAsJsonArray().get(1));
            appdy.add("5", two);
        }
        try {
            List<List<String>> rows = rows(home());
            // Five-entry rows are cut to four, and the two-entry row gets "更多" appended after its
            // two cells.
            assertEquals(Arrays.asList(Arrays.asList("新闻", "图片", "视频", "生活"), Arrays.asList("通知", "便民链接", "直播", "专题"),
                    Arrays.asList("新闻", "图片", "更多")), rows);
        } finally {
            synchronized (portal) {
                // JsonObject.add replaces each changed entry with its saved copy.
                for (int k = 0; k < 3; k++) appdy.add("" + (k + 3), old[k]);
            }
        }
    }

    @Test
    public void tapOnTheEmptyBannerOfAnOfflineFirstStartOpensNothing() {
        try {
            // Nothing is cached yet and the portal cannot be reached, so the banner has no pages
            // and a tap must start nothing.
            ChildViewPager pager = StartApp.advertPager(homeOffline()); // nothing cached yet
            pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
            pager.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 20, 20, 0));
            assertNull(nextStarted());
        } finally {
            online();
        }
    }

    @Test
    public void rotatedHomeStopsItsOldPageSwitcherAndBuildsItsPagesAnew() throws Exception {
        // The controller is kept so the same activity can be recreated, as on a rotation.
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup();
        waitFor(() -> StartApp.advertPager(c.get()).getAdapter().getCount() == 3);
        Object kept = c.get().getSupportFragmentManager().getFragments().get(0);
        // The first fragment's private timer is read through CategoryJobsTest.field before the
        // recreation.
        Timer old = (Timer) CategoryJobsTest.field(kept, "timer");
        offline(); // turned while offline: the pages come from the cache
        try {
            c.recreate();
            idle();
        } finally {
            online();
        }
        // The same fragment instance survives the recreation.
        assertSame(kept, c.get().getSupportFragmentManager().getFragments().get(0));
        ChildViewPager pager = StartApp.advertPager(c.get());
        // Every banner page is built again with the new activity as its context.
        for (int i = 0; i < pager.getChildCount(); i++) assertSame(c.get(), pager.getChildAt(i).getContext());
        try {
            // Timer.schedule throws IllegalStateException once the timer is cancelled, so reaching
            // the catch is the passing path.
            old.schedule(new TimerTask() {
                public void run() {
                }
            }, 60000);
            fail("the old page switcher still runs");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void localTabLoadsPortalWebUrl() {
        HomeActivity home = ShellJobsTest.startHome();
        home.findViewById(R.id.action_4).performClick();
        // Polls until a WebView exists below the window and has loaded a URL, returning null
        // before that.
        String url = waitFor(() -> {
            WebView web = find(home.getWindow().getDecorView(), WebView.class);
            return web == null ? null : shadowOf(web).getLastLoadedUrl();
        });
        assertEquals(host() + "/files/local.html", url);
    }
}
