/*
 * Shows a category as swipeable NewsListFragment pages in a fullscreen window, with a search
 * action that forwards catid and type. initType reads catid, type and the CatData from the Intent.
 * With an "action" extra it shows one page titled by the category and hides the tabs; otherwise it
 * asks DataControl for the subcategories. In both paths readCache then replaces the pages with
 * cached rows for catid when any exist. A successful response replaces list, refreshes pager and
 * tabs, and stores the list through a new RequestCatInfoTask.
 */
package sda.dehong.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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

public class NewsBasesActivity extends ActionBarActivity implements View.OnClickListener {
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
    RequestCatInfoTask requestCatInfoTask;
    List<SubCatData> list = new ArrayList<SubCatData>();
    List<SubCatData> cache = new ArrayList<SubCatData>();
    FinalDb SubInfo;
    MyPagerAdapter adapter;
    Window window;
    int type;
    String catid;
    CatData catData;
    /**
     * Read from the optional "isPush" extra in onCreate; stays false when the key is absent.
     */
    boolean isPush = false;
    /**
     * Nonzero only when the Intent has an "action" extra; passed to every fragment and compared
     * with 12001 in getItem.
     */
    int action = 0;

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
        // hasExtra guards the read, so an Intent without the flag keeps the false default.
        if (getIntent().hasExtra("isPush")) {
            isPush = getIntent().getExtras().getBoolean("isPush");
        }
        // setUp must precede initType, which calls adapter.notifyDataSetChanged.
        setUp();
        initType(getIntent());
    }

    private void setUp() {
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        indicator.setFocusedColor(context.getResources().getColor(R.color.colorPrimary));
    }

    /**
     * 初始化
     *
     * @param intent
     */
    private void initType(Intent intent) {

        // The Intent needs extras with "catid", "type" and a Serializable CatData under "data"; a
        // missing "type" reads as 0.
        catid = intent.getExtras().getString("catid");
        type = intent.getExtras().getInt("type");
        catData = (CatData) intent.getExtras().getSerializable("data");
        cat_title.setText(catData.getTitle());
        toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary_home));
        // With an "action" extra no subcategory request is made: one SubCatData named after the
        // category becomes the only page, and the tab strip is GONE, which frees its space.
        if (intent.hasExtra("action")) {
            action = intent.getExtras().getInt("action");
            indicator.setVisibility(View.GONE);
            SubCatData data = new SubCatData();
            data.setCatname(catData.getTitle());
            list.add(data);
            adapter.notifyDataSetChanged();
            indicator.notifyDataSetChanged();
        } else {
            getSubCatInfo();
        }

        // Runs in both branches, so cached rows for catid, when present, replace even the single
        // action page.
        readCache();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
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
        // SearchActivity receives the current catid and type, and the call then falls through to
        // the superclass, while home returns true at once.
        if (item.getItemId() == R.id.action_search) {
            Intent intent = new Intent(context, SearchActivity.class);
            intent.putExtra("catid", catid);
            intent.putExtra("type", type);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    private void getSubCatInfo() {
        DataControl.requestSubCatInfo(context, catid, new DataResponse() {
            @Override
            public void onSucc(Object obj) {
                list = (List<SubCatData>) obj;
                // An empty answer becomes one placeholder page holding only catid, with the tabs
                // removed from the layout.
                if (list.size() == 0) {
                    SubCatData data = new SubCatData();
                    data.setCatid(catid);
                    list.add(data);
                    indicator.setVisibility(View.GONE);

                }

                // Refresh pager and tabs, then store the list in a new RequestCatInfoTask; a fresh
                // instance is needed because an AsyncTask can be executed only once.
                adapter.notifyDataSetChanged();
                indicator.notifyDataSetChanged();

                //缓存
                new RequestCatInfoTask().execute();
            }

            @Override
            public void onFail(String msg) {
            }
        });
    }

    private void readCache() {
        // Quotes in catid are doubled to stay inside the SQL literal, for example a'b becomes
        // parentid='a''b'.
        cache = SubInfo.findAllByWhere(SubCatData.class, "parentid='" + String.valueOf(catid).replace("'", "''") + "'");
        LogUtil.Debug("cache==" + cache.size());
        if (cache.size() > 0) {
            list = cache;

            adapter.notifyDataSetChanged();
            indicator.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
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
            Fragment fragment = null;
            Bundle bundle = null;
            fragment = new NewsListFragment();
            bundle = new Bundle();
            bundle.putInt("action", action);
            bundle.putInt("type", type);
            // For action 12001 the fragment gets the whole CatData under "catdata" and no "data"
            // entry; otherwise it gets this page's SubCatData. Every page also carries action and
            // type.
            if (action == 12001) {
                bundle.putSerializable("catdata", catData);
            } else {
                bundle.putSerializable("data", list.get(position));
            }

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
            // Tab text prefers shortname and falls back to catname when ToolsUtil.isEmpty says it
            // is empty; the single action page sets only catname.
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

    private class RequestCatInfoTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Deletes the old cached rows for catid if any exist, then saves each entry of list,
            // so the cache holds the last response.
            String where = "parentid ='" + String.valueOf(catid).replace("'", "''") + "'";
            cache = SubInfo.findAllByWhere(SubCatData.class, where);

            if (cache.size() > 0) {
                SubInfo.deleteByWhere(SubCatData.class, where);
                for (SubCatData d : list) {
                    SubInfo.save(d);
                }
            } else {
                LogUtil.Debug("save====" + catid);
                for (SubCatData d : list) {
                    SubInfo.save(d);
                }
            }
            return null;
        }
    }
}
