/*
 * Launches the app from its launcher entry, follows it to the home screen and prints what that
 * screen shows. LoadingActivity starts with a MAIN intent. The intent it fires next is awaited,
 * checked to name HomeActivity, and reused to start HomeActivity. Output is read only after the
 * three row containers and the advert pager all have content.
 */
package sda.dehong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevex.frame.view.ChildViewPager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import sda.dehong.activity.HomeActivity;
import sda.dehong.activity.LoadingActivity;

/**
 * The start: the portal stand-in on 127.0.0.1, then the app as Android runs it (MyApplication, the
 * launcher LoadingActivity, which moves on by itself), printing what the home screen shows.
 */
public class StartApp extends PortalTest {
    @Test
    public void start() {
        start(LoadingActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent next = waitFor(PortalTest::nextStarted);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = start(HomeActivity.class, next);
        LinearLayout[] rows = {home.findViewById(R.id.area_1), home.findViewById(R.id.area_2), home.findViewById(R.id.area_3)};
        // The third row must hold more than one child, while the first two need only one, and the
        // pager's adapter must report at least one page.
        waitFor(() -> rows[0].getChildCount() > 0 && rows[1].getChildCount() > 0 && rows[2].getChildCount() > 1
                && advertPager(home).getAdapter().getCount() > 0);
        System.out.println("Title: " + ((TextView) home.findViewById(R.id.title)).getText());
        System.out.println("Adverts: " + advertTitles(home));
        for (int i = 0; i < 3; i++) System.out.println("Row " + (i + 1) + ": " + texts(rows[i], R.id.title));
        assertFalse(advertTitles(home).isEmpty());
    }

    /**
     * Each advert page is made current without smooth scrolling, and the main thread is idled so
     * its views exist before their titles are read; the LinkedHashSet drops a title read more than
     * once and keeps the order in which titles were first seen.
     */
    static List<String> advertTitles(HomeActivity home) {
        ChildViewPager pager = advertPager(home);
        Set<String> titles = new LinkedHashSet<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            idle();
            titles.addAll(texts(pager, R.id.title));
        }
        return new ArrayList<>(titles);
    }

    static ChildViewPager advertPager(HomeActivity home) {
        return find(home.getWindow().getDecorView(), ChildViewPager.class);
    }
}
