/*
 * Drives the comment screen of a news thread against the portal. Each test makes its own thread
 * with thread(), seeds comments through post() and opens CommentListActivity with open() or
 * openWith(). It then types and sends a comment through reply(). first() reads the top row, which
 * shows whether a new comment came back first after the list reloads. scrollToEnd() reports a
 * scroll to the last row straight to the list's listener, which asks for the next page. The portal
 * answers on other threads, so every check polls through waitFor, and each offline() is undone by
 * online() in a finally block.
 */
package sda.dehong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.gardevex.frame.data.CommentData;
import com.gardevex.frame.data.DetailData;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sda.dehong.activity.CommentListActivity;
import sda.dehong.activity.LoginActivity;

/** Posting a comment and the rules of the comment list. */
public class CommentJobsTest extends PortalTest {

    @Test
    public void postComment_loggedOutAsksLogin_thenPostShowsFirst() {
        CommentListActivity a = open(thread());
        // A fresh thread has no comments, so the first page load ends in this toast; waiting for
        // it means the screen has finished loading.
        waitFor(() -> "暂时没有评论".equals(ShadowToast.getTextOfLatestToast())); // a thread with no comments
        // Nobody is logged in yet, so the tap shows the login prompt instead of the input popup.
        a.findViewById(R.id.btn_commnet).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请先登录后，再执行操作", shadowOf(dialog).getMessage().toString());
        // The positive button starts LoginActivity; idle() lets the start be recorded before
        // nextStarted() reads it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // login() saves the user straight into FinalDb, so the already open activity sees a
        // logged-in user on the next tap.
        login(); // what LoginActivity stores; the user comes back to the same screen
        String text = "评论" + System.nanoTime();
        PopupWindow pop = reply(a, text);
        // Both must hold at once; the nanoTime suffix makes the text unique, so no older comment
        // on row 0 can match it.
        waitFor(() -> "发布评论成功".equals(ShadowToast.getTextOfLatestToast()) && first(a).equals(text));
        // A successful post closes the popup, unlike the refused and failed sends below.
        assertFalse(pop.isShowing());
    }

    @Test
    public void emptyCommentRefused_andPostAfterLoadMoreReloadsPage1WithNewCommentFirst() throws Exception {
        // Twelve comments: page 1 shows 11 of them plus the footer (12 rows), so page 2 holds
        // exactly one.
        CommentListActivity a = openWith(12);
        ListView lv = a.findViewById(R.id.pull_listview);
        // the user scrolls to the bottom (a layout showing every row may already have): page 2 is appended
        scrollToEnd(lv);
        // 13 rows is 12 comments plus the footer, so page 2 was appended.
        waitFor(() -> lv.getAdapter().getCount() == 13);

        // The empty text is refused with a dialog before any request, and the popup stays open for
        // another try.
        PopupWindow pop = reply(a, "");
        assertEquals("评论内容不能为空!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(pop.isShowing());

        String text = "新评论" + System.nanoTime();
        ((EditText) pop.getContentView().findViewById(R.id.et_input)).setText(text);
        pop.getContentView().findViewById(R.id.btn_release).performClick();
        // Although page 2 was showing, the post reloads page 1, so the new comment lands at row 0
        // and is not appended after the 12 old ones.
        waitFor(() -> first(a).equals(text));
    }

    @Test
    public void emptyNextPageEndsPaging_failedPostKeepsText_postPagesOnAgain() throws Exception {
        // Eleven comments fill page 1 exactly, so the request for page 2 returns nothing and
        // paging stops.
        CommentListActivity a = openWith(11);
        ListView lv = a.findViewById(R.id.pull_listview);
        scrollToEnd(lv); // page 2 is empty
        waitFor(() -> "没有更多了".equals(CategoryJobsTest.footer(lv)));

        String text = "新评论" + System.nanoTime();
        PopupWindow pop;
        // Going offline before the send makes the request fail with DataControl.NET_ERROR;
        // online() in finally restores the portal even if the wait times out.
        offline();
        try {
            pop = reply(a, text);
            waitFor(() -> DataControl.NET_ERROR.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            online();
        }
        // A failed send keeps the popup open with the typed text, so btn_release can send it again
        // unchanged.
        assertTrue(pop.isShowing());
        assertEquals(text, ((EditText) pop.getContentView().findViewById(R.id.et_input)).getText().toString());
        pop.getContentView().findViewById(R.id.btn_release).performClick(); // sent again, now posted
        waitFor(() -> first(a).equals(text));
        // The post reloaded page 1 and switched paging back on: 11 rows plus the footer, then page
        // 2 with the twelfth comment gives 13.
        scrollToEnd(lv); // 12 comments now: page 2 holds one
        waitFor(() -> lv.getAdapter().getCount() == 13);
    }

    /** A thread of n comments, opened by the logged-in user, its first page shown. */
    static CommentListActivity openWith(int n) {
        // Logging in first means the seeded comments are posted as, and the screen opened by, the
        // same user.
        login();
        DetailData d = thread();
        for (int i = 0; i < n; i++) post(d, "旧评论" + i);
        CommentListActivity a = open(d);
        ListView lv = a.findViewById(R.id.pull_listview);
        waitFor(() -> lv.getAdapter().getCount() >= 12); // a page of 11 comments + the footer
        return a;
    }

    static void scrollToEnd(ListView lv) throws Exception {
        // mOnScrollListener is AbsListView's private field holding the listener the screen set; it
        // is read by reflection.
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        int n = lv.getAdapter().getCount();
        ((AbsListView.OnScrollListener) f.get(lv)).onScroll(lv, 0, n, n);
    }

    /** A thread of its own (a news item's DetailData as the portal's a=show gives it), so tests don't share comments. */
    static DetailData thread() {
        // The id comes from nanoTime modulo 10^9, so each call yields a new thread id of at most
        // nine digits.
        return new Gson().fromJson("{\"id\":\"" + System.nanoTime() % 1000000000 + "\",\"catid\":\"13\",\"title\":\"t\"}", DetailData.class);
    }

    static CommentListActivity open(DetailData d) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CommentListActivity.class);
        i.putExtra("type", 0);
        i.putExtra("data", d);
        return start(CommentListActivity.class, i);
    }

    static void post(DetailData d, String text) {
        boolean[] done = new boolean[1];
        // The key joins catid and id, so for catid 13 and id 42 it is "content_13-42-1"; it must
        // match the thread the screen opens.
        DataControl.postCommentInfo(RuntimeEnvironment.getApplication(), "content_" + d.getCatid() + "-" + d.getId() + "-1", "1", text,
                new DataResponse() {
                    public void onSucc(Object o) {
                        done[0] = true;
                    }

                    public void onFail(String e) {
                    }
                });
        // done is set only on success; a failing post leaves waitFor to time out after 15 s.
        waitFor(() -> done[0]);
    }

    /** Taps 评论, waits for the popup's keyboard delay, types the text and taps 发送. */
    static PopupWindow reply(CommentListActivity a, String text) {
        a.findViewById(R.id.btn_commnet).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        // Advances the main looper's clock by 100 ms, so the popup's delayed keyboard work runs
        // before the text is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((EditText) pop.getContentView().findViewById(R.id.et_input)).setText(text);
        pop.getContentView().findViewById(R.id.btn_release).performClick();
        return pop;
    }

    static String first(CommentListActivity a) {
        ListView lv = a.findViewById(R.id.pull_listview);
        // The footer is always one row, so a count of 1 means no comments and yields "".
        return lv.getAdapter().getCount() > 1 ? ((CommentData) lv.getAdapter().getItem(0)).getContent() : "";
    }
}
