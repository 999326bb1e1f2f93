/*
 * Searches news by keyword within a category given by the launching intent, lists the results and
 * opens a category-specific detail screen when a row is tapped. Both the search button and a
 * pull-down refresh go through refreshData. It sends type, catid, page and the current key to
 * DataControl and, on success, replaces the shared list field with the returned list. The adapter
 * reads that field on every call, so notifyDataSetChanged alone shows the new rows. The key is set
 * only on a button press, so a pull refresh repeats the last searched keyword, or sends none
 * before any search.
 */
package sda.dehong.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.joanzapata.android.BaseAdapterHelper;
import com.gardevex.frame.data.ACTION;
import com.gardevex.frame.data.NewsData;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.gardevex.frame.util.AsynImageUtil;
import com.gardevex.frame.util.LogUtil;
import com.gardevex.frame.util.ToolsUtil;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import sda.dehong.R;

public class SearchActivity extends ActionBarActivity implements View.OnClickListener{

    @ViewInject(id = R.id.toolbar)
    Toolbar toolbar;
    @ViewInject(click = "onClick",id = R.id.btn_search)
    ImageView btn_search;
    @ViewInject(id = R.id.et_key)
    EditText et_key;
    @ViewInject(id = R.id.refreshlayout)
    SwipeRefreshLayout swipeRefreshLayout;
    @ViewInject(id = R.id.pulltorefreshlistview)
    ListView listView;
    Context context;
    int type;                       //分类类型
    String catid;                   //catid类型
    String key;                     //关键字 默认为空 有是根据条件进行过滤
    int page = 1;                   //页数
    /**
     * Replaced wholesale by each successful response rather than appended to, so the screen shows
     * only the latest result.
     */
    List<NewsData> list = new ArrayList<NewsData>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        FinalActivity.initInjectedView(this);
        context = this;
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        // Both extras are optional: without them type stays 0 and catid stays null, and those
        // values are sent with the request and decide which row-tap branch runs.
        if (getIntent().hasExtra("type")) {
            type = getIntent().getExtras().getInt("type");
        }
        if (getIntent().hasExtra("catid")) {
            catid = getIntent().getExtras().getString("catid");
        }
        setUp();
    }

    //刷新数据 搜索和下拉刷新时使用
    private void refreshData(final ProgressDialog dialog){
        DataControl.requestNewsList(context, type, catid, page, key, new DataResponse() {
            @Override
            public void onSucc(Object response)
            {
                    swipeRefreshLayout.setRefreshing(false);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                // The adapter picks up this new reference because it reads the list field on every
                // call instead of keeping its own copy.
                list = (List<NewsData>) response;
                adapter.notifyDataSetChanged();
                // An empty result still replaces the old rows, so the list clears and the toast
                // explains why.
                if(list.size() == 0){
                    ToolsUtil.toast(context, "没有数据");
                }
            }

            @Override
            public void onFail(String error) {
                swipeRefreshLayout.setRefreshing(false);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    //初始化
    private void setUp() {
        //设置刷新样式
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        //初始化ListView
        adapter = new MyListAdapter();
        // The adapter has to exist before any refreshData callback calls notifyDataSetChanged;
        // setUp runs from onCreate, before a search or refresh can start.
        listView.setAdapter(adapter);
        //设置刷新数据事件
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //刷新事件
                refreshData(null);
            }
        });
        //设置listview 点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.Debug("type===" + type);
                Intent it;
                NewsData newsData = null;
                // Each category opens its own screen; NEWS and LIFE_LISTS both go to
                // WebVeiwActivity but pass different type extras, SITE_NEWS versus LIFE_LISTS.
                switch (type) {
                    case ACTION.NEWS:
                        // getItemAtPosition goes through the adapter's getItem, so this is the
                        // NewsData at that row of the current list.
                        newsData = (NewsData) parent.getItemAtPosition(position);
                        it = new Intent(context, WebVeiwActivity.class);
                        it.putExtra("type", ACTION.SITE_NEWS);
                        it.putExtra("data", newsData);
                        startActivity(it);
                        break;
                    case ACTION.VIDEO:
                        newsData = (NewsData) parent.getItemAtPosition(position);
                        it = new Intent(context, PlayVideoActivity.class);
                        it.putExtra("data", newsData);
                        startActivity(it);
                        break;
                    case ACTION.PIC_NEWS:
                        newsData = (NewsData) parent.getItemAtPosition(position);
                        it = new Intent(context, Pic_NewsDetailActivity.class);
                        it.putExtra("data", newsData);
                        startActivity(it);
                        break;
                    case ACTION.LIFE_LISTS:
                        newsData = (NewsData) parent.getItemAtPosition(position);
                        it = new Intent(context, WebVeiwActivity.class);
                        it.putExtra("type", ACTION.LIFE_LISTS);
                        it.putExtra("data", newsData);
                        startActivity(it);
                        break;
                    // A type matching none of these cases ignores the tap.
                    default:
                        break;
                }
            }
        });
    }

    private MyListAdapter adapter;
    private class MyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so the same id can refer to a different item after the list
            // is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                NewsData data = list.get(position);
                // BaseAdapterHelper reuses convertView when one is given, so rows that scrolled
                // off are recycled instead of inflated again.
                BaseAdapterHelper helper = BaseAdapterHelper.get(context, convertView, parent, R.layout.listview_style_news);
                helper.setText(R.id.title, data.getTitle());
                helper.setText(R.id.subtitle, data.getDescription());
                ImageView pic = helper.getView(R.id.pic);
                // The thumbnail loads asynchronously; the row is returned before the image
                // arrives.
                AsynImageUtil.displayImage(pic, data.getThumb());
                return helper.getView();
        }

    }
    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * After an 80 ms delay, toggles the soft keyboard with HIDE_NOT_ALWAYS; it is called just
     * after a search starts, so the keyboard that was open for typing is closed.
     */
    private void popupInputMethodWindow(String defaultText) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) et_key.getContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 80);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()){
            case R.id.btn_search:
                key = et_key.getText().toString();
                // An empty keyword does nothing: no dialog and no request.
                if(!ToolsUtil.isEmpty(key)){
                    // A fresh dialog per search is handed to refreshData so that its callbacks
                    // dismiss exactly this one.
                    final ProgressDialog dialog = new ProgressDialog(context);
                    dialog.setMessage("正在搜索，请稍后...");
                    dialog.show();
                    popupInputMethodWindow("");
                    refreshData(dialog);
                }
                break;
            default:
                break;
        }
    }
}
