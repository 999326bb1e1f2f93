// Stand-in for afinal's net.tsz.afinal.FinalHttp (library not served by any registry): only download.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.tsz.afinal.http.AjaxCallBack;

public class FinalHttp {

    /**
     * Downloads url into the file target (making its folder) on a background thread. Progress,
     * success and failure (errorNo = HTTP status, or 0 for an exception) are reported on the main thread.
     */
    public void download(final String url, final String target, final AjaxCallBack<File> callBack) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File file = new File(target);
            int code = 0;
            try {
                file.getParentFile().mkdirs();
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                try {
                    code = c.getResponseCode();
                    if (code / 100 != 2) throw new java.io.IOException("HTTP " + code);
                    long total = c.getContentLengthLong(), done = 0;
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                            final long current = done += n;
                            main.post(() -> callBack.onLoading(total, current));
                        }
                    }
                } finally {
                    c.disconnect();
                }
                main.post(() -> callBack.onSuccess(file));
            } catch (Exception e) {
                file.delete();
                final int errorNo = code;
                main.post(() -> callBack.onFailure(e, errorNo, e.toString()));
            }
        }).start();
    }
}
