/*
 * Shows a category's subcategories as fullscreen swipeable tabs, each page a NewsListFragment of
 * type ACTION.NEWS, with a search action. initType reads type, catid and the CatData, shows cached
 * subcategories from FinalDb through readCache, then requests fresh ones with getSubCatInfo. The
 * success callback replaces list, refreshes pager and tabs, and rewrites the cached rows for catid
 * inside the callback itself. The adapter reads the list field on every call, so each reassignment
 * is paired with notifyDataSetChanged.
 */
package sda.dehong.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.gardevex.frame.data.ACTION;
import com.gardevex.frame.data.CatData;
import com.gardevex.frame.data.SubCatData;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.gardevex.frame.util.LogUtil;
import com.gardevex.frame.util.ToolsUtil;
import com.gardevex.frame.view.CustomViewTabIndicator;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import sda.dehong.R;
import sda.dehong.fragment.NewsListFragment;

public class NewsListActivity extends ActionBarActivity {

    @ViewInject(id = R.id.toolbar)
    Toolbar toolbar;
    @ViewInject(id = R.id.toolbar_title)
    Toolbar toolbar_title;

    @ViewInject(id = R.id.viewpager)
    ViewPager viewPager;
    @ViewInject(id = R.id.indicator)
    CustomViewTabIndicator indicator;
    Context context;
    @ViewInject(id = R.id.cat_title)
    TextView cat_title;
    List<SubCatData> list = new ArrayList<SubCatData>();
    List<SubCatData> cache = new ArrayList<SubCatData>();
    FinalDb SubInfo;

    MyPagerAdapter adapter;
    Window window;
    int type;
    String catid;
    CatData catData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //===全屏==
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_news_base);
        FinalActivity.initInjectedView(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(" ");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        context = this;
        SubInfo = FinalDb.create(context);
        // setUp must run before initType, whose readCache and callback call
        // adapter.notifyDataSetChanged.
        setUp();

        initType(getIntent());
    }

    private void setUp() {
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        indicator.setFocusedColor(context.getResources().getColor(R.color.colorPrimary));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_news, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        // Home returns true at once; search opens SearchActivity with catid and type and then
        // falls through to the superclass.
        if (item.getItemId() == R.id.action_search) {
            Intent intent = new Intent(context, SearchActivity.class);
            intent.putExtra("catid", catid);
            intent.putExtra("type", type);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    private void initType(Intent intent) {

        // The Intent needs extras with "type", "catid" and a Serializable CatData under "data";
        // type is only forwarded to SearchActivity, because getItem always uses ACTION.NEWS.
        type = intent.getExtras().getInt("type");
        catid = intent.getExtras().getString("catid");
        catData = (CatData) intent.getExtras().getSerializable("data");
        cat_title.setText(catData.getTitle());
        // Cached pages appear first, and the network answer replaces them.
        readCache();
        getSubCatInfo();
    }

    private void getSubCatInfo() {
        DataControl.requestSubCatInfo(context, catid, new DataResponse() {
            @Override
            public void onSucc(Object obj) {
                list = (List<SubCatData>) obj;
                LogUtil.Debug("list===" + list.size());
                // An empty answer still gives one page, a placeholder holding only catid, and the
                // tab strip turns INVISIBLE, which keeps its space.
                if (list.size() == 0) {
                    SubCatData data = new SubCatData();
                    data.setCatid(catid);
                    list.add(data);
                    indicator.setVisibility(View.INVISIBLE);
                }
                // After the refresh, old rows for this parent are deleted with a bound parameter
                // and each entry of list is saved, placeholder included, so the next readCache
                // returns this response.
                adapter.notifyDataSetChanged();
                indicator.notifyDataSetChanged();
                //缓存
                SubInfo.deleteByWhere(SubCatData.class, "parentid = ?", catid);
                for (SubCatData d : list) {
                    SubInfo.save(d);
                }
            }

            @Override
            public void onFail(String msg) {
            }
        });
    }

    private void readCache() {
        // Quotes are doubled, so a'b becomes parentid='a''b'; an empty result leaves list
        // unchanged.
        cache = SubInfo.findAllByWhere(SubCatData.class, "parentid='" + String.valueOf(catid).replace("'", "''") + "'");
        if (cache.size() > 0) {
            list = cache;
            adapter.notifyDataSetChanged();
            indicator.notifyDataSetChanged();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private class MyPagerAdapter extends FragmentStatePagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            LogUtil.Debug("NEWS");
            Fragment fragment = new NewsListFragment();
            Bundle bundle = new Bundle();
            // The type is fixed to ACTION.NEWS whatever the Intent carried; the page's SubCatData
            // goes under "data".
            bundle.putInt("type", ACTION.NEWS);
            bundle.putSerializable("data", list.get(position));
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            // The short name is used unless ToolsUtil.isEmpty reports it empty, in which case
            // catname is used.
            if (ToolsUtil.isEmpty(list.get(position)
                    .getShortname())) {
                title = list.get(position)
                        .getCatname();
            } else {
                title = list.get(position)
                        .getShortname();
            }
            return title;
        }
    }
}
