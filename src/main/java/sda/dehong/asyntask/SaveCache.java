/*
 * Replaces the stored news rows of one category with the given list, off the UI thread. It finds
 * rows whose catid matches the category's child id, deletes them if any exist, then saves each
 * list item in order; the result is always null.
 */
package sda.dehong.asyntask;

import android.os.AsyncTask;

import com.gardevex.frame.data.NewsData;
import com.gardevex.frame.data.SubCatData;
import com.gardevex.frame.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class SaveCache extends AsyncTask<String, Void, String> {
    FinalDb newsInfo;
    List<NewsData> list;
    SubCatData data;

    public SaveCache(FinalDb newsinfo, List<NewsData> list, SubCatData data) {
        this.newsInfo = newsinfo;
        this.list = list;
        this.data = data;
        LogUtil.Debug("save");
    }

    @Override
    protected String doInBackground(String... params) {
        LogUtil.Debug("doInBack");
        //取出存在的数据库

        List<NewsData> cached = new ArrayList<>();
        // Single quotes are doubled so the id stays inside the SQL literal, e.g. a'b becomes
        // 'a''b'.
        cached = newsInfo.findAllByWhere(NewsData.class, "catid =" + "'" + String.valueOf(data.getArrchildid()).replace("'", "''") + "'");
        // With no stored rows the delete is skipped; both branches save the whole list.
        if (cached.size() > 0) {
            newsInfo.deleteByWhere(NewsData.class, "catid =" + "'" + String.valueOf(data.getArrchildid()).replace("'", "''") + "'");
            // A save that throws ends the loop, so later items go unsaved without notice.
            try {
                for (NewsData newsData : list) {
                    newsInfo.save(newsData);
                }
            } catch (Exception e) {

            }

        }else{
            try {
                for (NewsData newsData : list) {
                    newsInfo.save(newsData);
                }
            } catch (Exception e) {

            }
            }

        return null;

    }


}
