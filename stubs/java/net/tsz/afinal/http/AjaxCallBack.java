// Stand-in for afinal's net.tsz.afinal.http.AjaxCallBack (library not served by any registry).
package net.tsz.afinal.http;

/** Callbacks of FinalHttp.download, all called on the main thread. */
public abstract class AjaxCallBack<T> {
    public void onLoading(long count, long current) {
    }

    public void onSuccess(T t) {
    }

    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
