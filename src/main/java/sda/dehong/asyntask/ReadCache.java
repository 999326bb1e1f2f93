package sda.dehong.asyntask;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.gardevex.frame.data.NewsData;
import com.gardevex.frame.data.SubCatData;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import sda.dehong.fragment.NewsListFragment;

/**
 * Loads the cached news rows of one category off the UI thread. The rows go into the caller's list
 * on the UI thread; the returned value is always null.
 */
public class ReadCache extends AsyncTask<String, Void, String> {

    FragmentActivity activity;
    //查找数据类
    FinalDb newsInfo;
    List<NewsData> list;
    //child的adpter
    NewsListFragment.MyAdapter adapter;
    //文章的类
    SubCatData data;

    public ReadCache(FragmentActivity activity, FinalDb newsInfo, List<NewsData> list, NewsListFragment.MyAdapter adapter, SubCatData data) {
        this.newsInfo = newsInfo;
        this.list = list;
        this.adapter = adapter;
        this.data = data;
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        // Query by catid from the category's arrchildid, with single quotes doubled so the value
        // stays one SQL string literal.
        List<NewsData> cached = new ArrayList<>();
        //取出数据库存在的文章分类

        cached = newsInfo.findAllByWhere(NewsData.class, "catid =" + "'" + String.valueOf(data.getArrchildid()).replace("'", "''") + "'");

        // An empty result leaves the list as it was and skips the notify.
        if (cached.size() > 0) {
            final List<NewsData> rows = cached;

            // doInBackground runs on a worker thread, so the list is filled and the adapter
            // notified through the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    list.clear();
                    list.addAll(rows);
                    adapter.notifyDataSetChanged();
                }
            });
        }
        return null;

    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
}
