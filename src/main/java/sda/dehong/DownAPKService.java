/*
 * Each start reads the stored version JSON, downloads the file at its "url" into the save folder
 * under a name built from its "version", opens the package installer on it, and stops itself after
 * either success or failure. Nothing can bind to it.
 */
package sda.dehong;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevex.frame.util.FileUtil;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

/**
 * Downloads the APK named by the version JSON that HomeActivity or SettingActivity stored under
 * "json" in the default preferences, hands it to the installer and stops itself.
 */
public class DownAPKService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        JSONObject json = JSON.parseObject(PreferenceManager.getDefaultSharedPreferences(this).getString("json", ""));
        // For version "2.1" this gives dehong_2.1.apk in the save folder.
        String target = FileUtil.appSavePathFile("dehong_" + json.getString("version") + ".apk");
        new FinalHttp().download(json.getString("url"), target, new AjaxCallBack<File>() {
            @Override
            public void onSuccess(File file) {
                super.onSuccess(file);
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                // Needed because the installer screen is started from a Service, which has no task
                // of its own.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(install);
                stopSelf();
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                stopSelf();
            }
        });
        // If the process is killed, the service is not restarted and the download is lost.
        return START_NOT_STICKY;
    }
}
