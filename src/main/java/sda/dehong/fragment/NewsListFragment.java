/*
 * Shows one category's items in a list whose rows, clicks and requests depend on the type
 * argument, handing each page-1 reply to SaveCache with a FinalDb store and reading cached rows
 * back from it. onActivityCreated reads the arguments and starts the page-1 request. It then calls
 * ReadCache.loadInBackground directly, so the cache query runs on the calling thread; a hit fills
 * list and posts message 3 for myHandler to rebuild the adapter. setUp then installs an adapter,
 * pull-to-refresh and scroll paging. The list field is shared by the adapter, request callbacks
 * and cache readers, and the footer state decides whether scrolling asks for more.
 */
package sda.dehong.fragment;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.joanzapata.android.BaseAdapterHelper;
import com.gardevex.frame.Utils;
import com.gardevex.frame.data.ACTION;
import com.gardevex.frame.data.NewsData;
import com.gardevex.frame.data.SubCatData;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;
import com.gardevex.frame.util.AsynImageUtil;
import com.gardevex.frame.util.LogUtil;
import com.gardevex.frame.util.ToolsUtil;
import com.gardevex.frame.view.pulltorefresh.LoadingFooter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import sda.dehong.R;
import sda.dehong.activity.Pic_NewsDetailActivity;
import sda.dehong.activity.PlayVideoActivity;
import sda.dehong.activity.WebVeiwActivity;
import sda.dehong.asyntask.SaveCache;

public class NewsListFragment extends Fragment {
    @ViewInject(id = R.id.pulltorefreshlistview)
    ListView listView;
    @ViewInject(id = R.id.content)
    LinearLayout content;
    /**
     * Category from the "data" argument; its arrchildid, or its catid when that is empty, picks
     * what is requested, and its arrchildid keys the cache queries.
     */
    SubCatData subCatData;
    List<NewsData> list = new ArrayList<>();
    /**
     * Display type from the arguments; getView handles NEWS, LIFE_LISTS, VIDEO and PIC_NEWS, and
     * the value also sets the adapter count and click handling and is sent with each request.
     */
    int type;
    /**
     * Last page loaded. refreshData resets it to 1 and loadMoreData asks for page + 1,
     * incrementing it only after a non-empty reply.
     */
    int page = 1;
    boolean isPuas = true;
    int action = 0;
    MyAdapter adapter;
    loadCache loadCacheTask;
    LoadingFooter mLoadingFooter;
    int lastUpdateNum;
    /**
     * FinalDb store for cached rows, opened in onActivityCreated and passed to SaveCache.
     */
    FinalDb newsInfo;
    String catid;
    /**
     * Screen width in pixels, used to size the two square cells of a video row.
     */
    int screenWidth;
    @ViewInject(id = R.id.refreshlayout)
    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_list, null);
        // Fills the @ViewInject fields (listView, content, swipeRefreshLayout), which
        // onActivityCreated and setUp use right away.
        FinalActivity.initInjectedView(NewsListFragment.this, view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getArguments() must be set by whoever creates the fragment; type, action and data are
        // read from it, with data cast to SubCatData.
        type = getArguments().getInt("type");
        mLoadingFooter = new LoadingFooter(getActivity());
        // Added before any setAdapter call, as older ListView versions only accept footers added
        // before an adapter is set.
        listView.addFooterView(mLoadingFooter.getView());
        newsInfo = FinalDb.create(getActivity());
        screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
        action = getArguments().getInt("action");
        subCatData = (SubCatData) getArguments().getSerializable("data");
        // The success callback builds a fresh adapter, so whichever adapter is installed before
        // it, from setUp or from cached rows, is replaced then.
        refreshData();
        readCache = new ReadCache(getActivity());
        // Called directly rather than through a LoaderManager, so the cache query runs on this
        // thread before setUp; a hit swaps list and posts message 3, which myHandler handles on a
        // later turn of its looper.
        readCache.loadInBackground();
        setUp();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so a loadMoreData reply arriving after destroy skips notifyDataSetChanged.
        adapter = null;
    }

    /**
     * Always fetches page 1, using arrchildid when it is not empty and catid otherwise. On success
     * it replaces list, resets page, sets the footer, passes the rows to SaveCache and installs a
     * new adapter.
     */
    private void refreshData() {
        if (!ToolsUtil.isEmpty(subCatData.getArrchildid())) {
            catid = subCatData.getArrchildid();
        } else {
            catid = subCatData.getCatid();
        }
        DataControl.requestNewsList(this.getActivity(), this.type, catid, 1, "", new DataResponse() {
            @Override
            public void onSucc(Object obj) {
                // The refresh spinner is stopped on success and failure alike.
                swipeRefreshLayout.setRefreshing(false);
                list = (List<NewsData>) obj;
                page = 1;
                // Under 10 rows means no further page: 6 rows set TheEnd, while 10 set Idle so
                // scrolling may page.
                if (list.size() < 10)
                    mLoadingFooter.setState(LoadingFooter.State.TheEnd);
                else
                    mLoadingFooter.setState(LoadingFooter.State.Idle);
                // SaveCache runs on a newly created cached thread pool with the same list
                // reference the new adapter will read.
                new SaveCache(newsInfo, list, subCatData).executeOnExecutor(Executors.newCachedThreadPool());
                adapter = new MyAdapter();
                listView.setAdapter(adapter);
                if (list.size() == 0) {
                    // the list's context, as getActivity() is null once the user has left the screen
                    ToolsUtil.toast(listView.getContext(), "没有数据");
                }
            }

            @Override
            public void onFail(String msg) {
                swipeRefreshLayout.setRefreshing(false);
                ToolsUtil.toast(listView.getContext(), msg);
            }
        });
    }

    /**
     * Rows follow list one to one, except for VIDEO, where each row holds two items.
     */
    public class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // For VIDEO the count rounds up to whole pairs: 5 items give 5/2 + 5%2 = 2 + 1 = 3
            // rows, the last holding one item.
            return type == ACTION.VIDEO ? (list.size() / 2 + list.size() % 2) : list.size();
        }

        @Override
        public Object getItem(int i) {
            // Indexes list by row position without the VIDEO pairing; onItemClick has no VIDEO
            // case, because video cells use their own click listeners.
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int itemPosition, View view, ViewGroup viewGroup) {
            // video rows show two items each
            final NewsData data = list.get(type == ACTION.VIDEO ? itemPosition * 2 : itemPosition);
            ImageView pic_life = null, pic_vedio = null, pic = null;
            BaseAdapterHelper helper = null;
            switch (type) {
                case ACTION.NEWS:
                    helper = BaseAdapterHelper.get(NewsListFragment.this.getActivity(), view,
                            viewGroup, R.layout.listview_style_news);
                    helper.setText(R.id.title, data.getTitle());
                    helper.setText(R.id.subtitle, data.getDescription());
                    pic = helper.getView(R.id.pic);
                    // Every type removes "_336x336" from the thumb URL before the image is loaded.
                    AsynImageUtil.display(pic, data.getThumb().replace("_336x336", ""));
                    break;
                case ACTION.LIFE_LISTS:
                    helper = BaseAdapterHelper.get(NewsListFragment.this.getActivity(), view,
                            viewGroup, R.layout.listview_style_news);
                    helper.setText(R.id.title, data.getTitle());
                    helper.setText(R.id.subtitle, data.getDescription());
                    pic_life = helper.getView(R.id.pic);
                    AsynImageUtil.display(pic_life, data.getThumb().replace("_336x336", ""));
                    break;
                case ACTION.VIDEO:
                    helper = BaseAdapterHelper.get(NewsListFragment.this.getActivity(), view,
                            viewGroup, R.layout.listview_style_vedio);
                    final RelativeLayout content = helper.getView(R.id.content);
                    // Both cells are squares of half the width left after ToolsUtil.dip2px(16).
                    // For example, on a 1080-pixel screen where that returns 48, contentwidth is
                    // 1032 and each cell is 516 by 516.
                    int contentwidth = (screenWidth - ToolsUtil.dip2px(getActivity(), 16));
                    content.setLayoutParams(new LinearLayout.LayoutParams(contentwidth / 2, contentwidth / 2));
                    // Outer padding is 24 and inner padding 12, mirrored on the second cell, so
                    // the gap between the two cells is also 24.
                    content.setPadding(24, 24, 12, 24);
                    helper.setText(R.id.title, data.getTitle());
                    pic_vedio = helper.getView(R.id.pic);
                    AsynImageUtil.displayImage(pic_vedio, data.getThumb().replace("_336x336", "").replace("_336x336", ""));
                    // Each cell starts PlayVideoActivity for its own item, captured as a final
                    // local.
                    content.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startPlay(data);

                        }
                    });
                    // A second cell is shown only when list has index itemPosition*2+1: with 5
                    // items, row 2 uses index 4 and has no second cell.
                    if (list.size() > itemPosition * 2 + 1) {
                        final NewsData secondData = list.get(itemPosition * 2 + 1);
                        final RelativeLayout content_2 = helper.getView(R.id.content_2);
                        content_2.setLayoutParams(new LinearLayout.LayoutParams(contentwidth / 2, contentwidth / 2));
                        content_2.setPadding(12, 24, 24, 24);
                        helper.setVisible(R.id.content_2, true);
                        helper.setText(R.id.title_2, secondData.getTitle());
                        pic_vedio = helper.getView(R.id.pic_2);
                        AsynImageUtil.displayImage(pic_vedio, secondData.getThumb().replace("_336x336", ""));
                        content_2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startPlay(secondData);

                            }
                        });
                    } else {
                        // a recycled row may still show the second video of another row
                        helper.setVisible(R.id.content_2, false);
                    }
                    break;
                case ACTION.PIC_NEWS:
                    helper = BaseAdapterHelper.get(NewsListFragment.this.getActivity(), view,
                            viewGroup, R.layout.listview_style_pic_news);
                    // Picture news puts the author and the converted update time, after a
                    // "published at" label, in the title view, and the item's title in the
                    // subtitle.
                    helper.setText(R.id.title, data.getAuthor() + "   发布于:"
                            + Utils.convertDate(data.getUpdatetime()));
                    helper.setText(R.id.subtitle, data.getTitle());
                    ImageView thumb = helper.getView(R.id.pic);
                    AsynImageUtil.display(thumb, data.getThumb().replace("_336x336", ""));
                    break;
            }
            // helper is assigned only inside the switch, so type must be one of the four handled
            // values.
            return helper.getView();
        }
    }

    /**
     * Replaces the cached rows for this category with list: rows whose catid equals arrchildid are
     * deleted when any exist, then each item of list is saved. Single quotes are doubled so the
     * value stays one SQL string literal, so a'b becomes 'a''b'; a null arrchildid becomes the
     * text null through String.valueOf.
     */
    private void saveCache() {
        List<NewsData> cachedRows = new ArrayList<>();
        String childId = String.valueOf(subCatData.getArrchildid()).replace("'", "''");
        cachedRows = newsInfo.findAllByWhere(NewsData.class, "catid =" + "'" + childId + "'");
        if (cachedRows.size() > 0) {
            newsInfo.deleteByWhere(NewsData.class, "catid =" + "'" + childId + "'");
            for (NewsData s : list) {
                newsInfo.save(s);
            }
        } else {
            for (NewsData s : list) {
                newsInfo.save(s);
            }
        }
    }

    private void setUp() {
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // An adapter is set here so the list has one before any reply arrives; refreshData's
        // success and message 3 later replace it.
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (mLoadingFooter.getState() == LoadingFooter.State.Loading
                        || mLoadingFooter.getState() == LoadingFooter.State.TheEnd) {
                    return;
                }

                // Same end-of-list test as the release list, but it needs only more than 2 adapter
                // rows: 10 VIDEO items make 5 rows and can page, while 4 make 2 rows and cannot.
                if ((firstVisibleItem + visibleItemCount >= totalItemCount)
                        && totalItemCount != 0
                        && totalItemCount != listView.getHeaderViewsCount() + listView.getFooterViewsCount()
                        && adapter.getCount() > 2 ) {
                    // Set before the request so later onScroll calls return early until the reply
                    // resets it.
                    mLoadingFooter.setState(LoadingFooter.State.Loading);
                    loadMoreData();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent;
                // NEWS items open WebVeiwActivity as SITE_NEWS, LIFE_LISTS items open it as
                // LIFE_LISTS, and PIC_NEWS items go to Pic_NewsDetailActivity; VIDEO has no case
                // here because its cells handle their own clicks.
                switch (type) {
                    case ACTION.NEWS:
                        NewsData newsItem = (NewsData) adapterView.getItemAtPosition(i);
                        intent = new Intent(NewsListFragment.this.getActivity(),
                                WebVeiwActivity.class);
                        intent.putExtra("type", ACTION.SITE_NEWS);
                        intent.putExtra("data", newsItem);
                        startActivity(intent);
                        break;
                    case ACTION.PIC_NEWS:
                        NewsData picNewsItem = (NewsData) adapterView.getItemAtPosition(i);
                        intent = new Intent(getActivity(),
                                Pic_NewsDetailActivity.class);
                        intent.putExtra("data", picNewsItem);
                        startActivity(intent);
                        break;
                    case ACTION.LIFE_LISTS:
                        NewsData data = (NewsData) adapterView.getItemAtPosition(i);
                        intent = new Intent(getActivity(),
                                WebVeiwActivity.class);
                        intent.putExtra("type", ACTION.LIFE_LISTS);
                        intent.putExtra("data", data);
                        startActivity(intent);
                        break;
                }
            }
        });
    }

    /**
     * Uses the same category choice as refreshData, asks for page + 1 and appends to list.
     * Starting from page 1, a reply with 10 rows moves page to 2, while an empty reply keeps page
     * and sets TheEnd.
     */
    private void loadMoreData() {
        if (!ToolsUtil.isEmpty(subCatData.getArrchildid())) {
            catid = subCatData.getArrchildid();
        } else {
            catid = subCatData.getCatid();
        }
        DataControl.requestNewsList(this.getActivity(), type, catid, page + 1, "", new DataResponse() {
            @Override
            public void onSucc(Object obj) {
                List<NewsData> addlist = (List<NewsData>) obj;
                list.addAll(addlist);
                lastUpdateNum = addlist.size();
                if (lastUpdateNum > 0) {
                    page++;
                }
                if (addlist.size() > 0) {
                    mLoadingFooter.setState(LoadingFooter.State.Idle, 300);
                } else {
                    mLoadingFooter.setState(LoadingFooter.State.TheEnd);
                }
                // adapter is null after onDestroy, so a late reply then only updates list.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String msg) {
                // back from Loading: the scroll handler asks for this page again while the end is in view
                mLoadingFooter.setState(LoadingFooter.State.Idle);
                ToolsUtil.toast(listView.getContext(), msg);
            }
        });
    }

    /**
     * Opens the player with the tapped cell's item as the "data" extra.
     */
    private void startPlay(NewsData data) {
        Intent intent = new Intent(getActivity(), PlayVideoActivity.class);
        intent.putExtra("data", data);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.Debug("onResume");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isPuas = false;
        // Cancels the cache task, if one is set, when the view is destroyed.
        if (loadCacheTask != null) {
            loadCacheTask.cancel(true);
        }
    }

    /**
     * Runs on its looper for the cache readers: what 1 reruns refreshData, and what 3 installs a
     * new adapter over the current list.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    refreshData();
                    break;
                case 3:
                    // When the fragment is detached, getActivity() is null and the resulting
                    // exception is caught, so the message is dropped.
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter = new MyAdapter();
                                listView.setAdapter(adapter);
                            }
                        });
                    } catch (Exception e) {

                    }

                    break;
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        isPuas = false;
    }

    /**
     * AsyncTask form of the cache read: it queries the cache off the UI thread and, on a hit,
     * swaps list and posts message 3; it returns true whether or not rows were found.
     */
    private class loadCache extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            List<NewsData> newsData = new ArrayList<>();
            newsData = newsInfo.findAllByWhere(NewsData.class, "catid =" + "'"
                    + String.valueOf(subCatData.getArrchildid()).replace("'", "''") + "'");
            if (newsData.size() > 0) {
                list = newsData;
                myHandler.obtainMessage(3).sendToTarget();
            }
            return true;
        }
    }

    ReadCache readCache;

    /**
     * Loader whose loadInBackground does the cache read; the rows reach the screen through list
     * and message 3, and the method itself returns null.
     */
    private class ReadCache extends AsyncTaskLoader<List<NewsData>> {

        public ReadCache(Context context) {
            super(context);
        }

        @Override
        public List<NewsData> loadInBackground() {
            List<NewsData> newsData = new ArrayList<>();
            newsData = newsInfo.findAllByWhere(NewsData.class, "catid =" + "'"
                    + String.valueOf(subCatData.getArrchildid()).replace("'", "''") + "'");
            if (newsData.size() > 0) {
                list = newsData;
                myHandler.obtainMessage(3).sendToTarget();
            }
            return null;
        }
    }
}
