/*
 * Shows one category's subcategories as swipeable tabs, each page a NewsListFragment, for the
 * content type given in the launching Intent. onCreate wires the pager and indicator through
 * setUp. initType then reads type, catid and the CatData, recolors the bars for some types, fills
 * list from the local FinalDb cache via readCache and asks DataControl for fresh subcategories via
 * getSubCatInfo. A successful response replaces list, refreshes pager and tabs, and starts
 * RequestCatInfoTask to rewrite the cached rows for that catid. MyPagerAdapter reads the shared
 * list field directly, so every replacement is followed by notifyDataSetChanged on both adapter
 * and indicator.
 */
package sda.dehong.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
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

public class NewsBaseActivity extends ActionBarActivity {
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
    /**
     * Created once in onCreate and started from the success callback; onDestroy cancels it.
     */
    RequestCatInfoTask requestCatInfoTask;
    /**
     * Pages currently shown; MyPagerAdapter reads this field on each call, so the code swaps it by
     * reassignment followed by the notify calls.
     */
    List<SubCatData> list = new ArrayList<>();
    /**
     * Result of the latest FinalDb query for the current catid, written by both readCache and the
     * background task.
     */
    List<SubCatData> cache = new ArrayList<>();
    /**
     * FinalDb handle used to read and store SubCatData rows keyed by their parentid column.
     */
    FinalDb SubInfo;
    MyPagerAdapter adapter;
    Window window;
    /**
     * Content type from the Intent extra "type"; Bundle.getInt yields 0 when the key is absent. It
     * picks the coloring in initType and the fragment arguments in getItem.
     */
    int type;
    String catid;
    CatData catData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_base);
        // Injection must run after setContentView so the @ViewInject fields resolve against the
        // inflated layout; every later step uses those fields.
        FinalActivity.initInjectedView(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The category name is shown through cat_title in initType, not through the action bar
        // title.
        getSupportActionBar().setTitle(" ");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        context = this;
        requestCatInfoTask = new RequestCatInfoTask();
        SubInfo = FinalDb.create(context);
        //==状态栏==
        window = getWindow();
        // Drawing system bar backgrounds with the translucent flag cleared is what lets
        // setStatusBarColor take effect; that call exists only from API 21, hence the version
        // check.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(context.getResources().getColor(R.color.colorPrimary_home));
        }
        // setUp must run before initType: readCache and the network callback call
        // adapter.notifyDataSetChanged, and adapter is null until setUp has run.
        setUp();
        initType(getIntent());
    }

    private void readCache() {
        // Single quotes in catid are doubled so the value stays inside the SQL string literal; for
        // catid a'b the clause becomes parentid='a''b'. A null catid becomes the text "null"
        // through String.valueOf.
        cache = SubInfo.findAllByWhere(SubCatData.class, "parentid='" + String.valueOf(catid).replace("'", "''") + "'");
        LogUtil.Debug("cache==" + cache.size());
        // An empty cache leaves list untouched, so on a first launch the pager still has zero
        // pages.
        if (cache.size() > 0) {
            list = cache;
            adapter.notifyDataSetChanged();
            indicator.notifyDataSetChanged();
        }
    }

    private void initType(Intent intent) {
        // The Intent must carry extras; each handled type also needs "catid" and a Serializable
        // CatData under "data", whose title fills cat_title.
        type = intent.getExtras().getInt("type");
        // A type outside these four cases leaves catid unset and starts no loading.
        switch (type) {
            case ACTION.NEWS:
                catid = intent.getExtras().getString("catid");
                catData = (CatData) intent.getExtras().getSerializable("data");
                cat_title.setText(catData.getTitle());
                // Cached pages are shown first, and a successful network answer replaces them.
                readCache();
                getSubCatInfo();
                break;
            case ACTION.PIC_NEWS:
                catid = intent.getExtras().getString("catid");
                //=====状态栏
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.setStatusBarColor(context.getResources().getColor(R.color.colorPrimary_pic_news));
                }
                // Picture and video types recolor the status bar (API 21+), the indicator
                // highlight and both toolbars; the other types keep the indicator color set in
                // setUp.
                indicator.setFocusedColor(context.getResources().getColor(R.color.colorPrimary_pic_news));
                toolbar_title.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary_pic_news));
                catData = (CatData) intent.getExtras().getSerializable("data");
                cat_title.setText(catData.getTitle());
                toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary_pic_news));
                readCache();
                getSubCatInfo();
                break;
            case ACTION.LIFE_LISTS:
                catid = intent.getExtras().getString("catid");
                catData = (CatData) intent.getExtras().getSerializable("data");
                cat_title.setText(catData.getTitle());
                toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary_home));
                readCache();
                getSubCatInfo();
                break;
            case ACTION.VIDEO:
                catid = intent.getExtras().getString("catid");
                catData = (CatData) intent.getExtras().getSerializable("data");
                cat_title.setText(catData.getTitle());
                //=====状态栏
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.setStatusBarColor(context.getResources().getColor(R.color.colorPrimary_vedio_news));
                }
                indicator.setFocusedColor(context.getResources().getColor(R.color.colorPrimary_vedio_news));
                toolbar_title.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary_vedio_news));
                toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary_vedio_news));
                getSubCatInfo();
                readCache();
                break;
        }
    }

    private void getSubCatInfo() {
        // DataControl reports through this callback; onFail is empty, so on failure any cached
        // pages stay as they are.
        DataControl.requestSubCatInfo(context, catid, new DataResponse() {
            @Override
            public void onSucc(Object obj) {
                list = (List<SubCatData>) obj;
                LogUtil.Debug("list===" + list.size());
                // An empty answer still yields one page, a placeholder holding only catid, and the
                // tab strip is hidden with INVISIBLE, which keeps its space in the layout.
                if (list.size() == 0) {
                    SubCatData data = new SubCatData();
                    data.setCatid(catid);
                    list.add(data);
                    indicator.setVisibility(View.INVISIBLE);
                }
                adapter.notifyDataSetChanged();
                indicator.notifyDataSetChanged();
                // Persists the fresh list in the background; the task reads list and catid when it
                // runs.
                requestCatInfoTask.execute();
            }

            @Override
            public void onFail(String msg) {
            }
        });
    }


    private void setUp() {
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        indicator.setFocusedColor(context.getResources().getColor(R.color.colorPrimary));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home closes this screen; the call still falls through to the superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestCatInfoTask != null) {
            // cancel(true) allows interrupting the worker thread if the save is still running.
            requestCatInfoTask.cancel(true);
        }
    }

    /**
     * One page per entry in list; FragmentStatePagerAdapter may destroy and recreate fragments
     * while the user swipes, and fragment arguments survive that, so each page's data goes into a
     * Bundle.
     */
    private class MyPagerAdapter extends FragmentStatePagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Bundle bundle = null;
            // Each known type gets a NewsListFragment carrying that type and the page's SubCatData
            // under "data"; any other type returns null.
            switch (type) {
                case ACTION.NEWS://新闻
                    LogUtil.Debug("NEWS");
                    fragment = new NewsListFragment();
                    bundle = new Bundle();
                    bundle.putInt("type", ACTION.NEWS);
                    bundle.putSerializable("data", list.get(position));
                    fragment.setArguments(bundle);
                    break;
                case ACTION.LIFE_LISTS://生活
                    LogUtil.Debug("LIFE_LISTS" + list.get(position).getCatid());
                    fragment = new NewsListFragment();
                    bundle = new Bundle();
                    bundle.putInt("type", ACTION.LIFE_LISTS);
                    bundle.putSerializable("data", list.get(position));
                    fragment.setArguments(bundle);
                    break;
                case ACTION.PIC_NEWS://图片
                    LogUtil.Debug("PIC_NEWS");
                    fragment = new NewsListFragment();
                    bundle = new Bundle();
                    bundle.putInt("type", ACTION.PIC_NEWS);
                    bundle.putSerializable("data", list.get(position));
                    fragment.setArguments(bundle);
                    break;
                case ACTION.VIDEO://视频
                    LogUtil.Debug("NEWS");
                    fragment = new NewsListFragment();
                    bundle = new Bundle();
                    bundle.putInt("type", ACTION.VIDEO);
                    bundle.putSerializable("data", list.get(position));
                    fragment.setArguments(bundle);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            // Tab text is the short name unless ToolsUtil.isEmpty reports it empty, in which case
            // the full catname is used.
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

    /**
     * Rewrites the cached subcategories for catid off the main thread.
     */
    private class RequestCatInfoTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Uses the same quote doubling as readCache, so both queries match the same rows.
            String where = "parentid ='" + String.valueOf(catid).replace("'", "''") + "'";
            cache = SubInfo.findAllByWhere(SubCatData.class, where);
            // Both branches save every entry of list; existing rows for this parent are deleted
            // first, so a refresh replaces them rather than adding to them.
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
            // The Boolean result is always null, and no onPostExecute is overridden to read it.
            return null;
        }
    }
}
