/*
 * Lists topics for one category index, read from the "position" argument, in a swipe-to-refresh
 * list. setUP installs the adapter and the listeners, and it must run before refreshData because
 * the request callback uses both the adapter and the refresh layout. refreshData requests the
 * topics for that index and, on success, replaces the list field and notifies the adapter; a pull
 * gesture calls it again. Tapping a row opens TopicSubListActivity with that row's TopicData.
 */
package sda.dehong.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.joanzapata.android.BaseAdapterHelper;
import com.gardevex.frame.data.TopicData;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.gardevex.frame.util.AsynImageUtil;
import com.gardevex.frame.util.ToolsUtil;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import sda.dehong.R;
import sda.dehong.activity.TopicSubListActivity;

public class TopicListFragment extends Fragment {
    @ViewInject(id = R.id.swipelayout)
    SwipeRefreshLayout swipeRefreshLayout;
    @ViewInject(id = R.id.listview)
    ListView listView;

    MyListAdapter adapter;

    List<TopicData> list = new ArrayList<>();
    /**
     * Category index sent with every requestTopicCatInfo call.
     */
    int index;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_swipelayout, null);
        FinalActivity.initInjectedView(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getArguments() must not be null here, so the fragment has to be created with a bundle
        // holding "position".
        index = getArguments().getInt("position");
        setUP();
        refreshData();

    }

    private void refreshData() {
        DataControl.requestTopicCatInfo(getActivity(), index, new DataResponse() {
            @Override
            public void onSucc(Object response) {
                // The spinner is stopped in both outcomes, so a failed pull does not leave it
                // running.
                swipeRefreshLayout.setRefreshing(false);
                // The field is replaced rather than filled; this works because every adapter
                // method reads the current list field.
                list = (List<TopicData>) response;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String error) {
                // On failure the list keeps its previous contents.
                swipeRefreshLayout.setRefreshing(false);
                // the list's context, as getActivity() is null once the user has left the screen
                ToolsUtil.toast(listView.getContext(), error);
            }
        });
    }

    private void setUP() {
        // The refresh spinner cycles through these four colours.
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        adapter = new MyListAdapter();
        listView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition goes through MyListAdapter.getItem, so the item is a TopicData
                // from the list.
                TopicData topicData =(TopicData) parent.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), TopicSubListActivity.class);
                intent.putExtra("data",topicData);
                startActivity(intent);
            }
        });
    }

    /**
     * Serves the outer list field directly, and getItemId returns the row position.
     */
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final  TopicData data = list.get(position);
            // The helper reuses convertView when it can and otherwise inflates
            // listview_style_topicsub.
            BaseAdapterHelper helper = BaseAdapterHelper.get(getActivity(),convertView,parent,R.layout.listview_style_topicsub);
            ImageView imageView = helper.getView(R.id.pic);
            AsynImageUtil.display(imageView,data.getThumb());
            helper.setText(R.id.title,data.getTitle());
            // Rows are recycled, so the description is shown again explicitly whenever the text is
            // present, not only hidden when it is empty.
            if (ToolsUtil.isEmpty(data.getDescription())){
                helper.setVisible(R.id.desc,false);
            }else {
                helper.setVisible(R.id.desc,true);
                helper.setText(R.id.desc,data.getDescription());
            }
            return helper.getView();
        }
    }
}
