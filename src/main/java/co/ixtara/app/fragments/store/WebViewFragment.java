/*
 * Shows one web page in a WebView with JavaScript turned on. The URL is set through setUrl before
 * the view is created and is saved into the instance state, so a recreated fragment loads it
 * again.
 */
package co.ixtara.app.fragments.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import co.ixtara.app.R;

public class WebViewFragment extends Fragment {

    String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_web_view, container, false);
        // A URL set through setUrl takes priority; after recreation the field is null and the
        // saved value is used instead.
        if (url == null && savedInstanceState != null) {
            url = savedInstanceState.getString("url");
        }

        WebView myWebView = (WebView) view.findViewById(R.id.webView);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.loadUrl(url);
        return view;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", url);
    }
}
