/*
 * Runs a web checkout inside a WebView. onCreateView sets up the WebView and then either restores
 * its saved state or loads WEB_CHECKOUT plus the tier id and a one-time token, resolved through
 * BaseServer. When no token was set beforehand, getOneTimeToken from StoreFragment fetches one
 * before the load. The page reports its outcome through a JavaScript object named "Android", whose
 * success and failed methods finish the activity with RESULT_OK or RESULT_CANCELED. They act only
 * when the last page that started loading lies under the checkout origin. The WebViewClient writes
 * mPageUrl and the bridge, which runs on a WebView background thread, reads it.
 */
package co.ixtara.app.fragments;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import co.ixtara.app.BuildConfig;
import co.ixtara.app.R;
import co.ixtara.app.fragments.store.StoreFragment;
import co.ixtara.app.server.BaseServer;

public class WebCheckoutFragment extends StoreFragment {
    public static final String TAG = "WebCheckoutFragment";
    /**
     * Base path; the tier id and then the token are appended as two more path segments.
     */
    public static final String WEB_CHECKOUT = BuildConfig.IS_STAGING ?
                                    "https://store.dev.bookstore.example/site/single-login-pf/"
                                    : "https://bookstore.example/site/single-login-pf/";
    private String mTierId;

    private WebView mWebView;
    /**
     * Volatile because the WebViewClient writes it on the UI thread while the JavaScript bridge
     * reads it on another thread.
     */
    private volatile String mPageUrl;

    /**
     * The token is used by the first load and then cleared, so it must be set before the view is
     * created.
     */
    public void setToken (String token) {
        this.mOneTimeToken = token;
    }

    public void setId (String id) {
        this.mTierId = id;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Retaining the instance keeps mTierId across configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(false);

        View view = inflater.inflate(R.layout.fragment_web_checkout, container, false);

        if (view == null)
            return null;

        requireActivity().setTitle(R.string.topoff_account);
        mWebView = view.findViewById(R.id.webview);

        ProgressBar progressBar = view.findViewById(R.id.progressBar);

        CookieManager.getInstance().setAcceptCookie(true);

        WebSettings webSettings = mWebView.getSettings();

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        // Pages loaded over https may not pull in http sub-resources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        mWebView.setWebViewClient(new WebViewClient() {
            // These flags decide when to hide the progress bar. A navigation that starts while a
            // page is still loading marks a redirect, so the next onPageFinished leaves the bar
            // visible and only clears the flag. The final page's onPageFinished then hides it.
            boolean loadingFinished = true;
            boolean redirect = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                if (!loadingFinished) {
                    redirect = true;
                }
                loadingFinished = false;

                // Every navigation, popups included, is loaded into this same WebView; returning
                // true stops the default handling.
                mWebView.loadUrl(urlNewString);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records the address of each page as it starts; isCheckoutPage checks it before
                // the bridge acts.
                mPageUrl = url;
                loadingFinished = false;
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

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

        // Page script reaches these methods as Android.success() and Android.failed().
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void success() {
                // Calls made while the current page is outside the checkout origin are ignored.
                if (!isCheckoutPage()) return;
                getActivity().setResult(AppCompatActivity.RESULT_OK);
                getActivity().finish();
            }

            @JavascriptInterface
            public void failed() {
                if (!isCheckoutPage()) return;
                getActivity().setResult(AppCompatActivity.RESULT_CANCELED);
                getActivity().finish();
            }
        }, "Android");

        mWebView.setWebChromeClient(new WebChromeClient());

        // After recreation the saved history is restored instead of loading again, since the token
        // has already been spent.
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        } else {
            if (mOneTimeToken != null) {
                mWebView.loadUrl(BaseServer.resolve(WEB_CHECKOUT + mTierId + '/' + mOneTimeToken));
                // Cleared so the single-use token is never sent twice.
                mOneTimeToken = null;
            } else {
                Toast.makeText(getActivity(), R.string.please_wait2, Toast.LENGTH_SHORT).show();
                // The lambda parameter shares the field's name; the fetched token is stored, used
                // for the load and then cleared.
                getOneTimeToken(0, mOneTimeToken -> {
                    this.mOneTimeToken = mOneTimeToken;

                    mWebView.loadUrl(BaseServer.resolve(WEB_CHECKOUT + mTierId + '/' + this.mOneTimeToken));
                    this.mOneTimeToken = null;
                });
            }
        }

        return view;
    }

    private boolean isCheckoutPage() {
        String url = mPageUrl;
        if (url == null)
            return false;
        // The checkout host's address after the server setting: https://<checkout host>/ itself
        // when the setting is unset.
        Uri checkout = Uri.parse(WEB_CHECKOUT);
        String origin = BaseServer.resolve("https://" + checkout.getHost() + "/");
        return url.regionMatches(true, 0, origin, 0, origin.length());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Puts the WebView's history into the fragment's bundle, which the restoreState call above
        // reads back.
        mWebView.saveState(outState);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Do nothing
    }

    @Override
    public void setCouponCode(String text) {

    }

    public void setBookId(String text) {

    }
}
