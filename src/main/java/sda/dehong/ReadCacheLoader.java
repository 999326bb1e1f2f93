/*
 * Fills a caller's list at construction time from locally stored SubCatData rows whose parentid
 * equals the given catid. The caller's list is cleared and refilled only when at least one row
 * matches, so an empty result leaves it untouched.
 */
package sda.dehong;

import android.content.Context;
import android.support.v4.content.Loader;

import com.gardevex.frame.data.SubCatData;
import com.gardevex.frame.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class ReadCacheLoader extends Loader {

    List<SubCatData> cache = new ArrayList();

    public ReadCacheLoader(Context context, FinalDb subInfo, List<SubCatData> list, String catid) {
        super(context);
        // escape quotes, the where clause is built as raw SQL
        String safeCatid = catid == null ? null : catid.replace("'", "''");
        // A null catid becomes the literal text null inside the quotes, so it matches only rows
        // whose parentid is that string.
        this.cache = subInfo.findAllByWhere(SubCatData.class, "parentid='" + safeCatid + "'");
        LogUtil.Debug("cache==" + this.cache.size());
        if (this.cache.size() > 0) {
            list.clear();
            list.addAll(this.cache);
        }
    }
}
