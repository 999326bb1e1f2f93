/*
 * Shows the news list for the category of the NewsData passed as the "data" argument, and turns a
 * tap into a PLAY_VIDEO bus event carrying the tapped item. onCreateView takes the inner ListView
 * out of the pull-to-refresh widget. onActivityCreated then reads the argument, installs the
 * adapter and requests one page. Successful responses replace the list field and notify the
 * adapter, and failures are ignored.
 */
package sda.dehong.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.joanzapata.android.BaseAdapterHelper;
import com.gardevex.frame.data.ACTION;
import com.gardevex.frame.data.NewsData;
import com.gardevex.frame.event.BusProvider;
import com.gardevex.frame.event.PostEvent;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.gardevex.frame.util.AsynImageUtil;
import com.gardevex.frame.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import sda.dehong.R;

public class VideoListFragment extends Fragment {
    @ViewInject(id=R.id.pull_listview)
    PullToRefreshListView pullToRefreshListView;

    /**
     * The inner list of the pull-to-refresh widget; the adapter and the click listener are set on
     * it, not on the wrapper.
     */
    ListView listView;
    NewsData newsData;
    MyListAdpater adapter;
    List<NewsData> list = new ArrayList<>();
    /**
     * Sent with the request and never changed in this class, so only page 1 is loaded.
     */
    int page = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_videolist, null);
        FinalActivity.initInjectedView(this, view);
        listView = pullToRefreshListView.getRefreshableView();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be set before refreshData, which reads the category id from it.
        newsData = (NewsData) getArguments().getSerializable("data");
        setUp();
        refreshData();
    }

    private void refreshData() {
        // The 0 and empty-string arguments are passed as fixed values with every request.
        DataControl.requestNewsList(getActivity(), 0, newsData.getCatid(), page, "", new DataResponse() {
            @Override
            public void onSucc(Object response) {
                // The field is replaced rather than filled; the adapter reads the current list
                // field on each call.
                list = (List<NewsData>) response;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String error) {

            }
        });
    }

    private void setUp(){
        adapter = new MyListAdpater();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is sent as the event's payload, so playback is left to whichever
                // subscriber handles PLAY_VIDEO.
                NewsData data = (NewsData) parent.getItemAtPosition(position);
                PostEvent event = new PostEvent();
                event.setAction(ACTION.PLAY_VIDEO);
                event.setObject(data);
                BusProvider.getInstance().post(event);

            }
        });
    }

    /**
     * Serves the outer list field directly, and getItemId returns the row position.
     */
    private class MyListAdpater extends BaseAdapter{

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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final NewsData data = list.get(position);
            // The helper reuses convertView when it can and otherwise inflates
            // listview_style_news.
            BaseAdapterHelper helper = BaseAdapterHelper.get(getActivity(), convertView, parent, R.layout.listview_style_news);
            helper.setText(R.id.title, data.getTitle());
            helper.setText(R.id.subtitle,data.getDescription());
            ImageView view = helper.getView(R.id.pic);
            AsynImageUtil.displayImage(view,data.getThumb());
            return helper.getView();
        }
    }
}
