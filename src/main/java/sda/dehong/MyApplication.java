/*
 * Initialises the app-wide libraries once, when the process starts: the HTTP client with the base
 * URL, the AsynImageUtil and Fresco image loaders, a DataControl kept in a field, FileUtil under
 * the name DHW, and the JPush service.
 */
package sda.dehong;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.MyHttpClient;
import com.gardevex.frame.util.AsynImageUtil;
import com.gardevex.frame.util.FileUtil;

public class MyApplication extends Application {
    DataControl dataControl;
    /**
     * Can be overridden through the portal.url system property, and is read only once, in
     * onCreate.
     */
    public String BASE_URL = System.getProperty("portal.url", "http://www.portal.example/index.php");

    @Override
    public void onCreate() {
        super.onCreate();
        MyHttpClient.init(this.BASE_URL);
        AsynImageUtil.init(getApplicationContext());
        Fresco.initialize(getApplicationContext());
        this.dataControl = new DataControl(getApplicationContext());
        FileUtil.init("DHW");
        JPushInterface.init(getApplicationContext());
    }
}
