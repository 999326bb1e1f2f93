/*
 * Lists the releases posted by the logged-in user with each one's review status, and opens
 * approved ones in WebVeiwActivity. onActivityCreated adds the loading footer and lets setUp
 * attach the adapter and listeners. It then fetches the first page, or sets the footer to TheEnd
 * when no user is logged in, so scrolling never pages. The list field is shared: the adapter reads
 * it on every call, refreshData replaces it, and loadMoreData appends to it and advances page. The
 * footer state acts as the paging lock: the scroll listener checks it and both request callbacks
 * set it.
 */
package sda.dehong.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.joanzapata.android.BaseAdapterHelper;
import com.gardevex.frame.Utils;
import com.gardevex.frame.data.ACTION;
import com.gardevex.frame.data.NewsData;
import com.gardevex.frame.data.ReleaseData;
import com.gardevex.frame.data.UserData;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.gardevex.frame.util.AsynImageUtil;
import com.gardevex.frame.util.ToolsUtil;
import com.gardevex.frame.view.ScrollDetectableListView;
import com.gardevex.frame.view.pulltorefresh.LoadingFooter;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import sda.dehong.R;
import sda.dehong.activity.WebVeiwActivity;

public class MyReleaselistFragment extends Fragment {
    @ViewInject(id = R.id.pull_listview)
    ScrollDetectableListView listView;
    /**
     * Set only when Utils.getCurrentUser returns a user; both request methods read its user id.
     */
    UserData userData;
    List<ReleaseData> list = new ArrayList<>();
    /**
     * Last page fetched. loadMoreData asks for page + 1 and increments this only after a non-empty
     * reply, and refreshData asks for this same page.
     */
    int page = 1;
    MyListAdapter adapter;
    LoadingFooter mLoadingFooter;
    /**
     * Row count of the last loadMoreData reply.
     */
    int lastUpdateNum;
    /**
     * Raw Y of the last touch-down and touch-up, compared by the touch listener to tell a downward
     * drag from any other.
     */
    float startY;
    float curY;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout_ attributes are not applied; the fragment
        // manager adds the returned view to its container itself.
        View view = inflater.inflate(R.layout.view_listview, null);
        // Fills the @ViewInject fields, here listView, from the inflated view; everything in
        // onActivityCreated relies on listView being set first.
        FinalActivity.initInjectedView(MyReleaselistFragment.this, view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The footer is added before setUp calls setAdapter, as older ListView versions only
        // accept footers added before an adapter is set.
        mLoadingFooter = new LoadingFooter(getActivity());
        listView.addFooterView(mLoadingFooter.getView());
        setUp();
        // Without a user there is nothing to fetch, and TheEnd keeps the scroll listener from ever
        // calling loadMoreData, which reads userData.
        if (Utils.getCurrentUser(this.getActivity()) != null) {
            userData = Utils.getCurrentUser(this.getActivity());
            refreshData();
        } else {
            mLoadingFooter.setState(LoadingFooter.State.TheEnd);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads on any result, without checking requestCode or resultCode.
        refreshData();
    }

    /**
     * Fetches page number page for the current user and replaces list with the reply; that is page
     * 1 until loadMoreData advances it.
     */
    private void refreshData() {
        DataControl.requestMyReleastList(this.getActivity(), this.userData.getUserid(), page, new DataResponse() {
            @Override
            public void onSucc(Object response) {
                // The response is cast unchecked to a list of ReleaseData; the adapter sees it
                // because it reads the list field, not a copy.
                list = (List<ReleaseData>) response;
                // A short reply is taken as the last page: with 7 rows the footer becomes TheEnd
                // and scrolling stops asking, while with 10 the footer is left as it was.
                if (list.size() < 10) {
                    mLoadingFooter.setState(LoadingFooter.State.TheEnd);
                }
                adapter.notifyDataSetChanged();
            }
            @Override
            public void onFail(String msg) {
                ToolsUtil.toast(MyReleaselistFragment.this.getActivity(), msg);
            }
        });
    }

    /**
     * Reads the fragment's list field directly, so swapping or appending to list plus
     * notifyDataSetChanged is all a refresh needs; getItem returns the ReleaseData that the click
     * listener gets through getItemAtPosition.
     */
    private class MyListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ReleaseData data = list.get(i);
            // Builds the row from listview_style_news, the layout NewsListFragment also uses for
            // news rows, reusing the recycled view when one is passed in.
            BaseAdapterHelper helper = BaseAdapterHelper.get(MyReleaselistFragment.this.getActivity(), view,
                    viewGroup, R.layout.listview_style_news);
            helper.setText(R.id.title, data.getTitle());
            helper.setVisible(R.id.status,true);
            // Status codes map to labels: "1" is pending review, "99" is passed, and any other
            // value is shown as failed review.
            if(data.getStatus().equals("1")){
                helper.setText(R.id.status,"待审核");
            }else if(data.getStatus().equals("99")){
                helper.setText(R.id.status,"通过");
            }else {
                helper.setText(R.id.status,"审核不通过");
            }
            helper.setText(R.id.subtitle, data.getDescription());
            ImageView pic = helper.getView(R.id.pic);
            // The thumbnail is loaded asynchronously into the row's image view.
            AsynImageUtil.display(pic, data.getThumb());
            return helper.getView();
        }
    }

    private void setUp() {
        adapter=new MyListAdapter();
        listView.setAdapter(adapter);
        // A touch-up below the touch-down, a downward drag, shows UserCenterFragment's
        // top_content; any other touch-up, including a tap with no movement, hides it. For
        // example, down at 500 and up at 620 shows it, while up at 500 hides it. Returning false
        // leaves the event to ListView, so scrolling and item clicks still work.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 因为滑动的原始坐标，是针对屏幕左上角的
                        startY = motionEvent.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        curY = motionEvent.getRawY();
                        if (curY > startY) {
                            UserCenterFragment._instance.top_content
                                    .setVisibility(View.VISIBLE);
                        } else {
                            TranslateAnimation animation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, -1.0f);

                            animation.setDuration(200);
                            animation.setFillAfter(true);
                            UserCenterFragment._instance.top_content
                                    .setVisibility(View.GONE);
                        }
                        break;
                }
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only catid and id are copied into the NewsData that WebVeiwActivity receives,
                // and only status "99" items open; taps on other statuses do nothing.
                ReleaseData data=(ReleaseData) adapterView.getItemAtPosition(i);
                NewsData newsData=new NewsData();
                newsData.setCatid(data.getCatid());
                newsData.setId(data.getId());
                if(data.getStatus().equals("99")){
                    Intent intent = new Intent(getActivity(),
                            WebVeiwActivity.class);
                    intent.putExtra("type", ACTION.LIFE_LISTS);
                    intent.putExtra("data", newsData);
                    startActivity(intent);
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Loading means a request is already out and TheEnd means the last page was
                // reached; either way no new request is made.
                if (mLoadingFooter.getState() == LoadingFooter.State.Loading
                        || mLoadingFooter.getState() == LoadingFooter.State.TheEnd) {
                    return;
                }

                // Paging needs the last row visible, real rows besides header and footer, and at
                // least a full page of 10 adapter rows. For example, 10 items plus the footer give
                // totalItemCount 11 and getCount() 10, so the next page is asked for.
                if ((firstVisibleItem + visibleItemCount >= totalItemCount)
                        && totalItemCount != 0
                        && totalItemCount != listView.getHeaderViewsCount() + listView.getFooterViewsCount()
                        && adapter.getCount() >= 10 ) {
                    // Set before the request, so the many onScroll calls that follow are stopped
                    // by the check above until the reply arrives.
                    mLoadingFooter.setState(LoadingFooter.State.Loading);
                    loadMoreData();
                }
            }
        });
    }

    /**
     * Asks for the page after page and appends the rows to list. If page is 1 and 10 rows arrive,
     * page becomes 2; an empty reply leaves it at 1 and sets TheEnd, which ends paging.
     */
    private void loadMoreData() {
        DataControl.requestMyReleastList(this.getActivity(), this.userData.getUserid(), page + 1, new DataResponse() {
            @Override
            public void onSucc(Object response) {
                List<ReleaseData> addlist = (List<ReleaseData>) response;
                list.addAll(addlist);
                lastUpdateNum = addlist.size();
                if(lastUpdateNum>0){
                    page++;
                }
                // A non-empty reply returns the footer to Idle, with 300 passed along, so the next
                // scroll to the end can page again.
                if (addlist.size() > 0)
                    mLoadingFooter.setState(LoadingFooter.State.Idle, 300);
                else {
                    mLoadingFooter.setState(LoadingFooter.State.TheEnd);
                }
                adapter.notifyDataSetChanged();

                adapter.notifyDataSetChanged();
            }

            // The footer goes back to Idle, so the next scroll to the bottom asks again.
            @Override
            public void onFail(String msg) {
                mLoadingFooter.setState(LoadingFooter.State.Idle);
                ToolsUtil.toast(MyReleaselistFragment.this.getActivity(), msg);
            }
        });
    }
}
