/*
 * Looks up a word in an online dictionary inside a WebView. The query from EXTRA_QUERY becomes the
 * toolbar title and is sent as a form POST to URL on first creation. After a recreation, the saved
 * WebView state is restored instead, so the lookup is not posted again. A WebViewClient keeps
 * every link inside the same WebView. It also shows a progress bar while pages load and hides it
 * only after a load that was not interrupted by a redirect.
 */
package co.ixtara.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class WebDictionaryActivity extends BaseActivity {

    private static final String TAG = WebDictionaryActivity.class.getSimpleName();
    /**
     * Dictionary endpoint that receives the form-encoded POST body built in onCreate.
     */
    public static final String URL = "https://api.bookstore.example/v4.1/store/dictionary";
    public static final String EXTRA_QUERY = "query";
    private WebView mWebView;

    @Override
    protected void doCrashlyticsLogs() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("E/" + TAG + (getIntent() == null ? "null" : getIntent().toString()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_dictionary);

        Intent i = getIntent();
        // Bails out before touching the widgets when there is no intent, which also leaves
        // mWebView null.
        if (i == null) {
            finish();
            return;
        }
        // May be null; the title then shows nothing and the posted search value is empty.
        String query = i.getStringExtra(EXTRA_QUERY);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ab_back);
        setSupportActionBar(toolbar);

        setTitle(query);

        mWebView = findViewById(R.id.webview);
        final ProgressBar progressBar = findViewById(R.id.progressBar);


        // Cookies, including the third-party ones allowed below, are kept so that the dictionary
        // pages can keep their session.
        CookieManager.getInstance().setAcceptCookie(true);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);

        //enable open all urls with webview, even http
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        mWebView.setWebViewClient(new WebViewClient() {
            // Two flags track loads: loadingFinished is false while a page is loading, and
            // redirect marks a navigation that began before the previous load finished.
            boolean loadingFinished = true;
            boolean redirect = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                if (!loadingFinished) {
                    redirect = true;
                }

                loadingFinished = false;
                mWebView.loadUrl(urlNewString);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap facIcon) {
                // Every page start shows the bar and marks the load as unfinished.
                loadingFinished = false;
                //SHOW LOADING IF IT ISNT ALREADY VISIBLE
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Example: page A starts, and before it finishes a link to B sets redirect. A's
                // finish then keeps the bar visible and clears redirect. B's finish then sets
                // loadingFinished and hides the bar.
                if (!redirect) {
                    loadingFinished = true;
                }

                if (loadingFinished && !redirect) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    redirect = false;
                }
            }
        });
        // A default chrome client is needed for JavaScript dialogs and similar browser features to
        // be handled at all.
        mWebView.setWebChromeClient(new WebChromeClient());

        // Restoring the saved state reloads the previous page history without posting the query
        // again.
        if (savedInstanceState != null)
            mWebView.restoreState(savedInstanceState);
        else {
            // The query is URL-encoded, e.g. "a b" becomes "a%20b", and appended as the search
            // field after the fixed h, w and ddict fields.
            String postData = "h=620&w=350&ddict=enar&search=" + (query == null ? "" : Uri.encode(query));
            mWebView.postUrl(URL, postData.getBytes());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mWebView is null when onCreate finished early because of a missing intent.
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button closes the dictionary screen outright rather than going back through
            // WebView history.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
