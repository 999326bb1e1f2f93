package sda.dehong;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;

import com.alibaba.fastjson.JSONObject;
import com.gardevex.frame.data.CatData;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.MyHttpClient;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.tsz.afinal.FinalDb;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sda.dehong.activity.HomeActivity;
import sda.dehong.activity.SubActivity;
import sda.dehong.fragment.SubFragment;

/** The subscribed categories on the home pager's page 1 and their management in SubActivity. */
public class SubscriptionJobsTest extends PortalTest {
    ExecutorService pool;

    @After
    public void stopPool() {
        if (pool != null) pool.shutdownNow();
    }

    /**
     * HomeActivity as LoadingActivity starts it, its calls answered one after another in the order sent,
     * so HomeFragment has cached the categories (cat_type 5) before SubFragment's two answers mark them.
     */
    HomeActivity home(String... serverSubs) {
        pool = Executors.newSingleThreadExecutor();
        MyHttpClient.client.setThreadPool(pool);
        String userid = login().getUserid();
        List<CatData> subs = new ArrayList<>();
        for (String catid : serverSubs) subs.add(new Gson().fromJson("{catid:'" + catid + "'}", CatData.class));
        String[] ok = new String[1];
        DataControl.addSubCatInfo(RuntimeEnvironment.getApplication(), userid, subs, answer(ok));
        waitFor(() -> ok[0]);
        HomeActivity home = start(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        drain();
        return home;
    }

    /** Every call sent so far is answered and handled. */
    void drain() {
        try {
            pool.submit(() -> null).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        idle();
    }

    /** Taps a tab of the home screen and lets the pager's scroll end, as the next frames would. */
    static void tab(HomeActivity home, int id) {
        home.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.viewpager.computeScroll(); // the scroll reaches the page
        home.viewpager.computeScroll(); // and ends there
        idle();
    }

    static <T extends Fragment> T fragment(HomeActivity home, Class<T> cls) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        return null;
    }

    static List<String> titles(Adapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) out.add(((CatData) adapter.getItem(i)).getTitle());
        return out;
    }

    static List<String> subscribedCatids() {
        List<String> out = new ArrayList<>();
        for (CatData c : FinalDb.create(RuntimeEnvironment.getApplication()).findAllByWhere(CatData.class, "cat_type='5' AND subed='100'"))
            out.add(c.getCatid());
        return out;
    }

    static String serverSubs() {
        Object[] list = new Object[1];
        DataControl.requestMySubCatList(RuntimeEnvironment.getApplication(), "1", answer(list));
        return waitFor(() -> list[0] == null ? null : ((JSONObject) list[0]).getString("subscribe"));
    }

    @Test
    public void gridShowsServerSubscriptionsPlusMoreTile() {
        SubFragment sub = fragment(home("8", "12"), SubFragment.class);
        // both answers are handled: the second one must not unsubscribe what the first marked
        assertEquals(asList("8", "12"), subscribedCatids());
        AdapterView<?> grid = sub.getView().findViewById(R.id.gridview);
        assertEquals(asList("图片", "要闻", "订阅更多"), texts(grid, R.id.title));
        assertEquals(View.GONE, sub.getView().findViewById(R.id.empty_layer).getVisibility());
    }

    /** SubActivity as SubFragment's btn_sub opens it, in edit mode after a long press, answered. */
    SubActivity manage(HomeActivity home) {
        fragment(home, SubFragment.class).getView().findViewById(R.id.btn_sub).performClick();
        SubActivity sub = start(SubActivity.class, shadowOf(home).getNextStartedActivityForResult().intent);
        drain();
        cell(sub, 0).performLongClick();
        idle();
        assertEquals(View.VISIBLE, sub.findViewById(R.id.tv_sub).getVisibility());
        return sub;
    }

    /** The grid's cell at this position, laid out as the next frame would. */
    static View cell(SubActivity sub, int position) {
        AdapterView<?> grid = sub.findViewById(R.id.gridview);
        int exactly = View.MeasureSpec.EXACTLY;
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, exactly), View.MeasureSpec.makeMeasureSpec(2000, exactly));
        grid.layout(0, 0, 720, 2000);
        return grid.getChildAt(position);
    }

    static CheckBox box(SubActivity sub, int position) {
        return cell(sub, position).findViewById(R.id.checkBox);
    }

    @Test
    public void editModeSendsTheTickedCategories() {
        HomeActivity home = home("8");
        tab(home, R.id.action_5); // the pages left behind end: 100024 must not reach them
        tab(home, R.id.action_2);
        SubActivity sub = manage(home);
        assertTrue(box(sub, 1).isChecked()); // 图片 (catid 8), marked from the server's list
        box(sub, 4).performClick(); // tick 要闻 (12)
        box(sub, 3).performClick(); // tick 通知 (7)
        box(sub, 1).performClick(); // untick 图片 (8)
        sub.findViewById(R.id.tv_sub).performClick();
        waitFor(() -> "更新订阅成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("12_7", serverSubs());
        assertEquals(asList("7", "12"), subscribedCatids());
        AdapterView<?> grid = fragment(home, SubFragment.class).getView().findViewById(R.id.gridview);
        assertEquals(asList("通知", "要闻", "订阅更多"), titles(grid.getAdapter()));
        sub.onKeyDown(4, null); // back leaves edit mode first
        assertEquals(View.GONE, sub.findViewById(R.id.tv_sub).getVisibility());
        sub.onKeyDown(4, null); // then posts 100024 (SubFragment refreshes) and closes
        assertTrue(sub.isFinishing());
    }

    @Test
    public void recycledCellsShowTheirOwnTick_untickThenTickKeepsTheSubscription() {
        SubActivity sub = manage(home("8"));
        box(sub, 1).performClick(); // untick 图片 (8)
        box(sub, 1).performClick(); // and tick it again
        // the grid scrolls: 图片's ticked cell now shows 要闻 (12), 通知's (7) shows 图片
        GridView grid = sub.findViewById(R.id.gridview);
        CheckBox was8 = grid.getAdapter().getView(4, cell(sub, 1), grid).findViewById(R.id.checkBox);
        assertFalse(was8.isChecked());
        grid.getAdapter().getView(1, cell(sub, 3), grid);
        sub.findViewById(R.id.tv_sub).performClick();
        waitFor(() -> "更新订阅成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("8", serverSubs());
        assertEquals(asList("8"), subscribedCatids());
    }

    @Test
    public void untickingEverySubscriptionSendsUnderscoreAndEmptiesTheGrid() {
        HomeActivity home = home("8");
        SubActivity sub = manage(home);
        box(sub, 1).performClick();
        sub.findViewById(R.id.tv_sub).performClick();
        waitFor(() -> "更新订阅成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", serverSubs()); // sid "_" clears the server's list
        assertEquals(asList(), subscribedCatids());
        assertEquals(View.VISIBLE, fragment(home, SubFragment.class).getView().findViewById(R.id.empty_layer).getVisibility());
    }
}
