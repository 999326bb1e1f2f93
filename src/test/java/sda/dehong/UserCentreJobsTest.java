/*
 * Tests the user centre: the header that follows login and its favourites, comments and posts
 * tabs. openCentre starts HomeActivity, taps the fifth action and keeps the centre fragment in
 * fields that tab() and header() read, so it must run first. Data is created through DataControl
 * as a signed-up or logged-in user before the centre opens, so the first page load already
 * includes it. Paging tests scroll to the last row to request the next page, and they tell an
 * empty page from a failed one by the footer text or the NET_ERROR toast.
 */
package sda.dehong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevex.frame.data.CollectionData;
import com.gardevex.frame.data.CommentData;
import com.gardevex.frame.data.ReleaseData;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.MyHttpClient;

import java.time.Duration;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sda.dehong.activity.HomeActivity;
import sda.dehong.activity.LoginActivity;
import sda.dehong.fragment.MyCollectionFragment;
import sda.dehong.fragment.MyCommentListFragment;
import sda.dehong.fragment.MyReleaselistFragment;
import sda.dehong.fragment.UserCenterFragment;

/** The user centre (home pager page 4), its header and its three tabs. */
public class UserCentreJobsTest extends PortalTest {
    /**
     * Both fields are set by openCentre and stay null until then.
     */
    HomeActivity home;
    UserCenterFragment centre;

    void openCentre() {
        home = start(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        home.findViewById(R.id.action_5).performClick();
        centre = SubscriptionJobsTest.fragment(home, UserCenterFragment.class);
    }

    /** Taps the tab strip's tab and answers the list of that tab's page. */
    <T extends Fragment> ListView tab(int index, Class<T> cls) {
        ((ViewGroup) ((ViewGroup) centre.getView().findViewById(R.id.indicator)).getChildAt(0)).getChildAt(index).performClick();
        idle();
        // Child fragments are matched by class, not position, and the first list inside the
        // matching page is returned; null means no such page exists yet.
        for (Fragment f : centre.getChildFragmentManager().getFragments())
            if (cls.isInstance(f)) return find(f.getView(), ListView.class);
        return null;
    }

    /** The position of the first row matching, or null. */
    static Integer find(ListView list, Predicate<Object> match) {
        // Null items are skipped so the predicate's cast never sees one, and the first match wins;
        // with items [A, null, B] and a match for B, the result is 2.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i) != null && match.test(list.getAdapter().getItem(i))) return i;
        return null;
    }

    /** ... once the stand-in's answer is shown. */
    static int row(ListView list, Predicate<Object> match) {
        // find stays null until a matching row is in the adapter, so the wait lasts until the
        // answer has been shown; the unboxing to int happens only after that.
        return waitFor(() -> find(list, match));
    }

    String header(int id) {
        return ((TextView) centre.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void headerShowsTheUserWhoLogsIn() {
        openCentre(); // logged out: the login dialog
        // Before login, the header title is empty.
        assertEquals("", header(R.id.title));
        // The login dialog's positive button starts LoginActivity for a result, which is read from
        // the home activity's shadow next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent toLogin = shadowOf(home).getNextStartedActivityForResult().intent;
        LoginActivity login = start(LoginActivity.class, new Intent(toLogin));
        ((EditText) login.findViewById(R.id.et_name)).setText("demo");
        ((EditText) login.findViewById(R.id.et_pwd)).setText("demo123");
        login.findViewById(R.id.btn_login).performClick();
        // The login screen finishing is the sign that the login answer has been handled.
        waitFor(login::isFinishing);
        // the bus event 100025 rebuilds the header
        assertEquals("演示用户", header(R.id.title));
        assertEquals("这是演示账号", header(R.id.sign));
    }

    /** A new user's favourites of a news item (catid 13, id 14) and a life item (catid 22, id 504), added as item_add does. */
    ListView favourites() {
        // A freshly signed-up user means the list holds only the two favourites added here.
        String userid = AccountJobsTest.signUp("secret1").getUserid();
        // Each fid has the form prefix_catid-id-1; the content and yp prefixes later route a tap
        // to different screen types.
        for (String fid : new String[]{"content_13-14-1", "yp_22-504-1"}) {
            Object[] got = new Object[1];
            // Each add (operation 100017) is awaited before the next, so both exist before the
            // centre loads.
            DataControl.CollectionManager(RuntimeEnvironment.getApplication(), 100017, userid, fid, "收藏 " + fid, "", 0, answer(got));
            waitFor(() -> got[0]);
        }
        openCentre();
        return tab(0, MyCollectionFragment.class);
    }

    static Predicate<Object> fid(String fid) {
        return o -> ((CollectionData) o).getFid().equals(fid);
    }

    @Test
    public void myFavouritesListAndLongPressDelete() {
        ListView list = favourites();
        int at = row(list, fid("content_13-14-1"));
        assertEquals("收藏 content_13-14-1", ((CollectionData) list.getAdapter().getItem(at)).getTitle());
        // The listener is called directly with the row's position, so no view or touch event is
        // needed for the long press.
        list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        // The deleted favourite must leave the adapter itself, not just vanish from view.
        waitFor(() -> find(list, fid("content_13-14-1")) == null);
        at = row(list, fid("yp_22-504-1")); // the other one stays, until it is deleted too
        list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A predicate that matches everything makes find return null only once no non-null item is
        // left, so both favourites must be gone.
        waitFor(() -> find(list, o -> true) == null);
    }

    /** A new user with n favourites, n comments and n posts, added as the app's screens add them. */
    static void userWith(int n) {
        String userid = AccountJobsTest.signUp("secret1").getUserid();
        for (int i = 0; i < n; i++) {
            // There is one slot per request (favourite, comment, post), and each round waits for
            // all three answers, so n rounds give exactly n of each.
            Object[][] got = new Object[3][1];
            DataControl.CollectionManager(RuntimeEnvironment.getApplication(), 100017, userid, "content_13-" + (100 + i) + "-1", "收藏" + i, "", 0, answer(got[0]));
            // Every comment goes on the same item, yp_21-501-1.
            DataControl.postCommentInfo(RuntimeEnvironment.getApplication(), "yp_21-501-1", userid, "评论" + i, answer(got[1]));
            DataControl.releastInfo(RuntimeEnvironment.getApplication(), userid, "帖子" + i, "正文", "13", new java.util.ArrayList<>(), answer(got[2]));
            waitFor(() -> got[0][0] != null && got[1][0] != null && got[2][0] != null);
        }
    }

    /** The user scrolls to the last row. */
    static void bottom(ListView list) {
        // Selecting the last position brings the last row into view, and that is what requests the
        // next page.
        list.setSelection(list.getCount() - 1);
        idle();
    }

    static void offlineWithoutRetries() {
        // With zero retries and timeout, the offline request fails at once instead of waiting out
        // retries.
        MyHttpClient.client.setMaxRetriesAndTimeout(0, 0);
        offline();
    }

    @Test
    public void aFullPageOfTenIsFollowedByPage2() {
        userWith(10);
        openCentre();
        // Favourites and posts both have a footer, so an empty page 2 shows up as its no-more
        // text.
        for (int t : new int[]{0, 2}) {
            ListView list = t == 0 ? tab(0, MyCollectionFragment.class) : tab(2, MyReleaselistFragment.class);
            // Ten rows fill page 1 exactly, so the list cannot tell there are no more and must ask
            // for page 2.
            waitFor(() -> CategoryJobsTest.rows(list) == 10);
            bottom(list);
            waitFor(() -> "没有更多了".equals(CategoryJobsTest.footer(list))); // page 2 was asked for: empty
        }
        ListView comments = tab(1, MyCommentListFragment.class); // no footer: the request shows by its failure
        waitFor(() -> CategoryJobsTest.rows(comments) == 10);
        offlineWithoutRetries();
        try {
            bottom(comments);
            // The failed page-2 request of the comments tab shows only as the NET_ERROR toast.
            waitFor(() -> DataControl.NET_ERROR.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            online();
        }
    }

    @Test
    public void deleteAfterPagingKeepsPage1_andAFailedPageIsAskedAgain() {
        // The first wait accepts 11 or more rows because page 2 may already have arrived by the
        // time it is checked.
        userWith(12); // the stand-in's page 1 holds 11, page 2 one
        openCentre();
        ListView favs = tab(0, MyCollectionFragment.class);
        waitFor(() -> CategoryJobsTest.rows(favs) >= 11);
        bottom(favs);
        waitFor(() -> CategoryJobsTest.rows(favs) == 12);
        favs.setSelection(0);
        idle();
        View row = favs.getChildAt(0); // a long press on it: the delete dialog, and nothing opens behind it
        // The touch lands at the row's centre: half its width across, and its top offset plus half
        // its height down.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        favs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Between down and up, the main looper is advanced past the long-press timeout plus 500
        // ms, so the list's pending long press fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 500));
        favs.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // A long press must not also count as a tap that opens the item.
        assertNull(shadowOf(home).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete the list reloads page 1, and 11 remaining items give 11 rows.
        waitFor(() -> CategoryJobsTest.rows(favs) == 11); // page 1 again, not the now empty page 2

        ListView posts = tab(2, MyReleaselistFragment.class);
        waitFor(() -> CategoryJobsTest.rows(posts) >= 11);
        bottom(posts);
        waitFor(() -> CategoryJobsTest.rows(posts) == 12);
        offlineWithoutRetries();
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the footer's pause after a page
            bottom(posts);
            waitFor(() -> DataControl.NET_ERROR.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            online();
        }
        // Back online, reaching the bottom again repeats the request that failed, and it now comes
        // back empty.
        bottom(posts);
        waitFor(() -> "没有更多了".equals(CategoryJobsTest.footer(posts))); // page 3 asked for again: empty
    }

    @Test
    public void favouriteTapSplitsTheFidIntoCatidAndNewsid() {
        ListView list = favourites();
        // The types follow the order of ids: the content_ favourite opens 100020 and the yp_ one
        // opens 100019.
        int[] types = {100020, 100019};
        String[][] ids = {{"content_13-14-1", "13", "14"}, {"yp_22-504-1", "22", "504"}};
        for (int k = 0; k < 2; k++) {
            // row() waits for the favourite and returns its position, which becomes the tapped
            // position; for "yp_22-504-1" the opened intent must carry catid "22" and newsid
            // "504".
            list.performItemClick(null, row(list, fid(ids[k][0])), 0);
            Intent open = shadowOf(home).getNextStartedActivity();
            assertEquals(types[k], open.getIntExtra("type", 0));
            assertEquals(ids[k][1], open.getStringExtra("catid"));
            assertEquals(ids[k][2], open.getStringExtra("newsid"));
        }
    }

    @Test
    public void myCommentOpensItsArticle() {
        login();
        // The nanoTime suffix makes the text unique, so row() finds this comment and not one left
        // by an earlier test.
        String text = "我的评论 " + System.nanoTime();
        Object[] got = new Object[1];
        DataControl.postCommentInfo(RuntimeEnvironment.getApplication(), "yp_21-501-1", "1", text, answer(got));
        waitFor(() -> got[0]);
        openCentre();
        ListView list = tab(1, MyCommentListFragment.class);
        list.performItemClick(null, row(list, o -> ((CommentData) o).getContent().equals(text)), 0);
        Intent open = shadowOf(home).getNextStartedActivity();
        // A comment on yp_21-501-1 opens type 100019 with catid 21 and newsid 501, split from the
        // fid as for favourites.
        assertEquals(100019, open.getIntExtra("type", 0));
        assertEquals("21", open.getStringExtra("catid"));
        assertEquals("501", open.getStringExtra("newsid"));
    }

    @Test
    public void myPostShowsItsReviewStatus() {
        login();
        String title = "待审 " + System.nanoTime();
        Object[] got = new Object[1];
        DataControl.releastInfo(RuntimeEnvironment.getApplication(), "1", title, "正文", "13", new java.util.ArrayList<>(), answer(got));
        waitFor(() -> got[0]);
        openCentre();
        ListView list = tab(2, MyReleaselistFragment.class);
        String[][] posts = {{title, "待审核"}, {"我的本地见闻", "审核不通过"}, {"我的美食探店", "通过"}}; // the last two reviewed already
        for (String[] post : posts) {
            int at = row(list, o -> ((ReleaseData) o).getTitle().equals(post[0]));
            // A fresh cell is built for each post to read its title and status labels.
            View cell = list.getAdapter().getView(at, null, list);
            assertEquals(post[0], ((TextView) cell.findViewById(R.id.title)).getText().toString());
            assertEquals(post[1], ((TextView) cell.findViewById(R.id.status)).getText().toString());
            list.performItemClick(null, at, 0); // only an approved (99) post opens
        }
        // Three posts were tapped but only one activity was started; the following null shows that
        // the two unapproved posts opened nothing.
        Intent open = shadowOf(home).getNextStartedActivity();
        assertNull(shadowOf(home).getNextStartedActivity());
        String page = ArticleJobsTest.page(ArticleJobsTest.read(open));
        // The page text is passed as the failure message so a failed check shows the page's
        // content.
        assertTrue(page, page.contains(">我的美食探店<") && page.contains("我的美食探店的正文。"));
    }
}
