/*
 * Lists the entries of one topic, passed in by the caller as a TopicData under "data". The topic's
 * id keys the request and its title heads the toolbar. refreshData runs on open and on each
 * pull-to-refresh, and replaces the whole list with the response. A tap opens WebVeiwActivity:
 * entries with isdata "0" open as site news built from curl, and others open by their id.
 */
package sda.dehong.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.joanzapata.android.BaseAdapterHelper;
import com.gardevex.frame.data.ACTION;
import com.gardevex.frame.data.NewsData;
import com.gardevex.frame.data.TopicData;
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

public class TopicSubListActivity extends ActionBarActivity {
    Toolbar toolbar;
    @ViewInject(id=R.id.swipelayout)
    SwipeRefreshLayout swipeRefreshLayout;
    @ViewInject(id=R.id.listview)
    ListView listView;
    MyListAdapter adapter;
    Context  context;
    List<TopicData> list=new ArrayList<>();
    /**
     * Required extra. onCreate reads it without a check, and refreshData uses its id.
     */
    TopicData  pre_data;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_broadcast);
        FinalActivity.initInjectedView(this);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        pre_data=(TopicData)getIntent().getExtras().getSerializable("data");
        getSupportActionBar().setTitle(pre_data.getTitle());
        // context is set before setUp and refreshData, because both pass it on.
        context=this;
        // setUp runs before the first request so the adapter exists when onSucc notifies it.
        setUp();
        refreshData();
    }

    private void refreshData() {
        DataControl.requestTopicSubList(context, pre_data.getId(),new DataResponse() {
            @Override
            public void onSucc(Object paramObj) {
                // The spinner stops on success and on failure; on failure the current list stays.
                swipeRefreshLayout.setRefreshing(false);
                // The response replaces the list wholesale. The cast expects a List<TopicData>.
                list=(List<TopicData>) paramObj;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String msg) {
                swipeRefreshLayout.setRefreshing(false);
                ToolsUtil.toast(context, msg);
            }
        });

    }

    private void setUp() {
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    adapter=new MyListAdapter();
    listView.setAdapter(adapter);
    // Pull-to-refresh reruns the same request for the same topic.
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshData();
        }
    });
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item comes from the adapter, that is, from the current list.
            TopicData data = (TopicData) parent.getItemAtPosition(position);
            if(data.getIsdata().equals("0")) {
                NewsData  newsData=new NewsData();
                LogUtil.Debug("curl==" + data.getCurl());
                // curl holds the news id and the category id separated by "|"
                String[] idParts = data.getCurl().replace("|", "@@").split("@@");
                // curl must contain the separator. Otherwise idParts[1] throws
                // ArrayIndexOutOfBoundsException.
                LogUtil.Debug("str==" + idParts[0] + "==" + idParts[1]);
                // split takes a regex in which a bare "|" matches the empty string, so "|" is
                // first swapped for "@@". For example, "123|45" becomes "123@@45", then id "123"
                // and catid "45".
                newsData.setCatid(idParts[1]);
                newsData.setId(idParts[0]);
                Intent in = new Intent(context, WebVeiwActivity.class);
                in.putExtra("type", ACTION.SITE_NEWS);
                in.putExtra("data", newsData);
                startActivity(in);
            }else{
                LogUtil.Debug("topic topictopic");
                // Other entries pass their own id under "newsid" and no NewsData.
                Intent in = new Intent(context,WebVeiwActivity.class);
                in.putExtra("type", 20001);
                in.putExtra("newsid",data.getId());
                startActivity(in);
            }

        }
    });

    }
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Reads the activity's list field on every call, so a list replaced by refreshData shows after
     * notifyDataSetChanged.
     */
    private class MyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
        	return list.size();
        }

        @Override
        public long getItemId(int position) {
            return position;

        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          final TopicData data = list.get(position);
            // Each row shows the thumbnail, title and description.
            final BaseAdapterHelper helper=BaseAdapterHelper.get(context, convertView, parent, R.layout.listview_style_news);
            final ImageView pic=helper.getView(R.id.pic);
            AsynImageUtil.display(pic,data.getThumb());
            helper.setText(R.id.title, data.getTitle());
            helper.setText(R.id.subtitle, data.getDescription());
            return helper.getView();
        }}


}
