/*
 * Shows a two-page pager of topic lists under a tab indicator, with the toolbar and title tinted
 * in the topic color. Each page is a new TopicListFragment that receives its page index.
 */
package sda.dehong.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import com.gardevex.frame.view.CustomViewTabIndicator;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import sda.dehong.R;
import sda.dehong.fragment.TopicListFragment;

public class TopicActivity extends ActionBarActivity {
    Toolbar toolbar;
    @ViewInject(id = R.id.toolbar_title)
    Toolbar toolbar_title;
    @ViewInject(id = R.id.cat_title)
    TextView   cat_title;
    /**
     * These entries set both the number of pages and the tab labels, so adding a title adds a
     * page.
     */
    String [] titles={"最新专题","推荐专题"};

    @ViewInject(id = R.id.indicator)
    CustomViewTabIndicator indicator;
    @ViewInject(id = R.id.viewpager)
    ViewPager viewPager;
    MyPagerAdapter adapter;
    Context  context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_news_base);
        // The injected views are null until this runs, and setUp uses them.
        FinalActivity.initInjectedView(this);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        setUp();
    }

    private void setUp() {
        adapter=new MyPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        indicator.setFocusedColor(getResources().getColor(R.color.colorPrimary_topic_news));
        indicator.setViewPager(viewPager);
        toolbar_title.setBackgroundColor(getResources().getColor(R.color.colorPrimary_topic_news));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary_topic_news));
        cat_title.setText("专题");
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * FragmentStatePagerAdapter calls getItem whenever a page must be built and saves the state of
     * pages that leave the screen.
     */
    private class MyPagerAdapter extends FragmentStatePagerAdapter{

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
            }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment=new TopicListFragment();
            Bundle bundle=new Bundle();
            // The fragment receives its page index, 0 or 1, under "position".
            bundle.putInt("position",position);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

}
