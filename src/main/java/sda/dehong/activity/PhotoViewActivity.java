/*
 * Full-screen image viewer that pages through pictures with pinch-zoom PhotoViews and saves a
 * picture to storage on long press. The launching Intent supplies a JSON array string whose
 * elements each carry a "url", plus an optional start position. PicAdapter creates one PhotoView
 * per element, loads it through the Universal Image Loader singleton and attaches a long-click
 * handler that calls DownPic with that element's URL. DownPic downloads the file with FinalHttp
 * into a folder under /sdcard/, naming it by the current time in milliseconds.
 */
package sda.dehong.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.gardevex.frame.util.FileUtil;
import com.gardevex.frame.util.LogUtil;
import com.gardevex.frame.util.ToolsUtil;
import com.gardevex.frame.view.HackyViewPager;

import java.io.File;
import java.util.Date;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;

import sda.dehong.R;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 查看图片
 */
public class PhotoViewActivity extends ActionBarActivity {
    @ViewInject(id = R.id.viewpager)
    HackyViewPager viewPager;
    String url;
    PhotoViewAttacher mAttacher;
    @ViewInject(id = R.id.toolbar)
    Toolbar toolbar;
    Context context;
    /**
     * Parsed picture list; each element must hold a "url" string, and its size is the page count.
     */
    JSONArray jsonArray;
    ImageView pic;
    /**
     * Base directory for saved pictures; FileUtil.SaveFolder and a file name are appended to it.
     */
    private static final String savePath = "/sdcard/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo);
        FinalActivity.initInjectedView(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("返回");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
        url = getIntent().getExtras().getString("url");

        context = this;
        // getStringExtra gives null if the extra is absent, and the size log on the next line then
        // dereferences the parsed result.
        jsonArray = JSON.parseArray(getIntent().getStringExtra("jsonArray"));
        LogUtil.Debug("jsonArray===" + jsonArray.size());
        setUp();


    }


    private void setUp() {
        viewPager.setAdapter(new PicAdapter());
        // the picture tapped on the article page, the first one when none is given
        viewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean result = false;
        // Up finishes the viewer and marks the item handled.
        if (item.getItemId() == android.R.id.home) {
            finish();

            result = true;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only asks the VM for a collection after the pages and their bitmaps are released; the VM
        // may ignore it.
        System.gc();
    }


    class PicAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return jsonArray.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the PhotoView itself as the page key, so identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // A new PhotoView is built for every page the pager asks for; destroyItem removes it
            // again when it scrolls away.
            PhotoView photoView = new PhotoView(container.getContext());
            // 构造配置信息

            ImageLoaderConfiguration imageloaderconfiguration = new ImageLoaderConfiguration.Builder(context)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new LruMemoryCache(5 * 1024 * 1024))
                    .memoryCacheSize(2 * 1024 * 1024).diskCacheSize(50 * 1024 * 1024)
                    .diskCacheFileCount(100).threadPoolSize(3)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .build();
            // The loader is a process-wide singleton that keeps the configuration from its first
            // init, so this per-page call changes nothing after the first page; the builder asks
            // for a 5 MB LRU memory cache, a 50 MB disk cache of at most 100 MD5-named files, and
            // 3 loader threads at priority NORM_PRIORITY - 2 = 3.
            ImageLoader.getInstance().init(imageloaderconfiguration);
            ImageLoader.getInstance().displayImage(jsonArray.getJSONObject(position).getString("url"), photoView);

            container.addView(photoView, LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            photoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // position is final and captured, so each page saves its own picture;
                    // returning false leaves the long press unconsumed.
                    DownPic(jsonArray.getJSONObject(position).getString("url"));
                    return false;
                }
            });

            return photoView;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page's view, as required for every view added in instantiateItem.
            container.removeView((View) object);
        }

    }

    /**
     * Downloads url into savePath + FileUtil.SaveFolder + "/" + millis + ".jpg"; for example,
     * millis 1000 gives "/sdcard/" + SaveFolder + "/1000.jpg", so saves a millisecond apart get
     * different names.
     */
    private void DownPic(String url) {
        LogUtil.Debug("url===" + url);
        Date date = new Date();
        final String filePath = savePath + FileUtil.SaveFolder + "/" + date.getTime() + ".jpg";
        final FinalHttp finalHttp = new FinalHttp();
        finalHttp.download(url, filePath, new AjaxCallBack<File>() {
            @Override
            public void onSuccess(File file) {
                super.onSuccess(file);

                // On success the user is shown the full path the picture was written to.
                ToolsUtil.toast(context, "已经保存" + filePath);
            }

            @Override
            public void onLoading(long count, long current) {
                super.onLoading(count, current);

            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // A failed download is only logged and the user gets no message.
                LogUtil.Debug("error===" + strMsg);

            }
        });
    }
}
