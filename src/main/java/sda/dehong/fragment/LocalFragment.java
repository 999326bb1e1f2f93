/*
 * Shows one WebView as the fragment's whole view, with JavaScript on, and once the activity exists
 * asks DataControl.requestWebUrl for an address and loads what the success callback delivers. The
 * view has to be built in onCreateView before the request is made, because the callback writes
 * into the webView field.
 */
package sda.dehong.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardevex.frame.request.DataControl;
import com.gardevex.frame.request.DataResponse;

/**
 * Page 3 of HomeActivity: the local portal's web page, whose address the portal answers as
 * "weburl" (a=appsetting). Links open inside the WebView.
 */
public class LocalFragment extends Fragment {
    WebView webView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DataControl.requestWebUrl(getActivity(), new DataResponse() {
            @Override
            public void onSucc(Object response) {
                // The answer goes through toString, so any object the request hands back is used
                // as the URL text.
                webView.loadUrl(response.toString());
            }

            @Override
            public void onFail(String error) {

            }
        });
    }
}
