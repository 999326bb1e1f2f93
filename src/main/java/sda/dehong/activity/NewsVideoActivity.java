/*
 * Shows a video-news category as swipeable pages, one NewsListFragment per sub-category, under a
 * tab indicator tinted with the video colour. onCreate injects the views and builds the adapter,
 * then initType reads the category from the Intent, starts the server request for sub-categories
 * and reads the database cache. The list field is shared by the adapter, the network callback,
 * readCache and RequestCatInfoTask, and whichever of them assigns it last decides which pages are
 * shown. A successful reply is written back to FinalDb under the category id so later visits can
 * show it from the cache.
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

/**
 * 新闻视频
 */
public class NewsVideoActivity extends ActionBarActivity {
    @ViewInject(id = R.id.viewpager)
    ViewPager viewPager;
    @ViewInject(id = R.id.indicator)
    CustomViewTabIndicator indicator;
    @ViewInject(id = R.id.toolbar)
    Toolbar toolbar;
    @ViewInject(id = R.id.toolbar_title)
    Toolbar toolbar_title;
    Context context;
    MyPagerAdapter adapter;
    /**
     * Pages of the pager, one per sub-category; it is replaced as a whole by readCache or the
     * network reply, never edited in place, apart from the placeholder added to an empty reply.
     */
    List<SubCatData> list = new ArrayList<SubCatData>();
    List<SubCatData> cache = new ArrayList<SubCatData>();
    CatData catData;
    /**
     * FinalDb handle for cached sub-categories, whose rows are matched on parentid equal to catid.
     */
    FinalDb SubInfo;
    @ViewInject(id = R.id.cat_title)
    TextView cat_title;
    String catid;
    int type;
    Window window;
    RequestCatInfoTask requestCatInfoTask;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // setContentView has to run before initInjectedView, and setSupportActionBar needs the
        // toolbar that injection fills in.
        setContentView(R.layout.activity_news_base);
        FinalActivity.initInjectedView(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(" ");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        context = this;
        SubInfo = FinalDb.create(context);
        window = getWindow();
        // The adapter has to exist before initType, because both data paths it starts call
        // adapter.notifyDataSetChanged.
        setUp();
        initType(getIntent());
    }

    private void setUp() {
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        indicator.setFocusedColor(context.getResources().getColor(R.color.colorPrimary_vedio_news));
    }

    /**
     * Needs extras holding "type", "catid" and a CatData under "data"; the title comes from that
     * CatData, so a missing entry throws on getTitle().
     */
    private void initType(Intent intent) {
        type = intent.getExtras().getInt("type");
        catid = intent.getExtras().getString("catid");
        catData = (CatData) intent.getExtras().getSerializable("data");
        cat_title.setText(catData.getTitle());
        // setStatusBarColor is only available from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(context.getResources().getColor(R.color.colorPrimary_vedio_news));
        }
        indicator.setFocusedColor(context.getResources().getColor(R.color.colorPrimary_vedio_news));
        toolbar_title.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary_vedio_news));
        toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary_vedio_news));

        // The request is started before the cache is read, so if the reply lands after readCache,
        // the reply's list replaces the cached one.
        getSubCatInfo();
        //从数据库中读取数据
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
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean result = false;
        // Up closes the screen and marks the item handled so the super call is skipped.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        }else  if (item.getItemId() == R.id.action_search) {
            //跳转到搜索页面
            Intent intent = new Intent(context, SearchActivity.class);
            // The search screen receives the current category id and type; the item is not marked
            // handled, so the super call also sees it.
            intent.putExtra("catid",catid);
            intent.putExtra("type",type);
            startActivity(intent);

        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * 获取子栏目信息
     */
    private void getSubCatInfo() {
        DataControl.requestSubCatInfo(context, catid, new DataResponse() {
            @Override
            public void onSucc(Object obj) {
                // The reply object must be a List<SubCatData>; it becomes the new page list.
                list = (List<SubCatData>) obj;
                LogUtil.Debug("list===" + list.size());
                // An empty reply becomes a single placeholder page for the parent catid, and the
                // tab strip is hidden since it would hold one tab.
                if (list.size() == 0) {
                    SubCatData subCatData = new SubCatData();
                    subCatData.setCatid(catid);
                    list.add(subCatData);
                    indicator.setVisibility(View.INVISIBLE);
                }
                // A background save follows, so the database mirrors what is now on screen.
                adapter.notifyDataSetChanged();
                indicator.notifyDataSetChanged();
                //存入数据库
                new RequestCatInfoTask().execute();
            }

            @Override
            public void onFail(String msg) {

            }
        });
    }

    /**
     * 从数据库中读取缓存数据
     */
    private void readCache() {
        // Single quotes in catid are doubled so the value stays inside the SQL string literal;
        // String.valueOf turns a null catid into "null".
        cache = SubInfo.findAllByWhere(SubCatData.class, "parentid='" + String.valueOf(catid).replace("'", "''") + "'");
        LogUtil.Debug("cache==" + cache.size());
        // Cached rows are used only when at least one exists; otherwise the list is left as it is.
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

    /**
     * Replaces this category's cached rows with the current list on a worker thread: existing rows
     * for the parentid are deleted first, then every entry of list is saved.
     */
    private class RequestCatInfoTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            cache = SubInfo.findAllByWhere(SubCatData.class, "parentid ='" + String.valueOf(catid).replace("'", "''") + "'");
            if (cache.size() > 0) {
                SubInfo.deleteByWhere(SubCatData.class, "parentid ='" + String.valueOf(catid).replace("'", "''") + "'");
                for (SubCatData data : list
                        ) {
                    SubInfo.save(data);
                }
            } else {
                LogUtil.Debug("save====" + catid);
                for (SubCatData data : list
                        ) {
                    SubInfo.save(data);
                }


            }
            // The result is always null, and nothing reads it.
            return null;
        }
    }

    private class MyPagerAdapter extends FragmentStatePagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new NewsListFragment();
            Bundle bundle = new Bundle();
            // Each page's fragment is told to load video items for its sub-category.
            bundle.putInt("type", ACTION.VIDEO);
            bundle.putSerializable("data", list.get(position));
            fragment.setArguments(bundle);
            return fragment;

        }

        @Override
        public int getCount() {
            return list.size();
        }


        public CharSequence getPageTitle(int position) {
            String title;
            // The tab title is the short name, or the full category name when ToolsUtil.isEmpty
            // reports the short name empty.
            if (ToolsUtil.isEmpty(list.get(position).getShortname())) {
                title = list.get(position).getCatname();
            } else {
                title = list.get(position).getShortname();
            }
            return title;
        }
    }

}
