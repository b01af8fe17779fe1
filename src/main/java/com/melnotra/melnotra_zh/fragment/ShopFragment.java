/*
 * Shows a store web page inside a fragment whose content is only set up when LazyLoadFragment
 * calls lazyLoad. onCreateView inflates the layout and looks up the views. lazyLoad then
 * configures the WebView and loads the saved store address with the saved token added as a query
 * parameter. It also adds touch and scroll listeners that send the page's vertical scroll offset
 * to MainActivity.changeMenuHeight. Link loads go through GameWebViewClient, the fragment's pause
 * and resume are passed on to the WebView, and onBackPressed steps back through the page history.
 */
package com.melnotra.melnotra_zh.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.MainActivity;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.StatusBarUtil;
import com.melnotra.melnotra_zh.view.ObservableWebView;

public class ShopFragment extends LazyLoadFragment {
    private LinearLayout mLayoutRoot;
    private View mTitleView;
    private ProgressBar mTitleProgress;
    private ObservableWebView mWebView;
    /**
     * Kept as BaseActivity for preferences, language strings and dialogs, but the listeners cast
     * it to MainActivity, so a host of any other type makes those callbacks throw
     * ClassCastException.
     */
    private BaseActivity baseActivity;
    private String url;
    private int topDistance = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivity = (BaseActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mWebView is only assigned in onCreateView, so this check covers a resume that arrives
        // before the view exists.
        if (mWebView != null)
            mWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null)
            mWebView.onPause();
    }

    /**
     * Returns true when the press was used to go back one page in the WebView history, and false
     * when there is no earlier page, so the caller handles the press itself.
     */
    public boolean onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.activity_shop, null);
        mLayoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        mTitleView = view.findViewById(R.id.title_view);
        mTitleProgress = (ProgressBar) view.findViewById(R.id.title_progress);
        mWebView = (ObservableWebView) view.findViewById(R.id.shop_webView);


        StatusBarUtil.fitTitleBar(baseActivity, mTitleView);

        return view;
    }

    @Override
    protected void lazyLoad() {
        // Both steps use mWebView, so this relies on onCreateView having already assigned it.
        init();
        setListener();
    }

    private void init() {
        initWebView();
    }

    private void setListener() {
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the press that starts a gesture reports the offset. Returning false leaves
                // the event unconsumed, so the WebView still scrolls and handles taps.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    LogUtil.e("ACTION_DOWN");
                    ((MainActivity)baseActivity).changeMenuHeight(mWebView.getScrollY());
                }
                return false;
            }
        });

        mWebView.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback(){
            public void onScroll(int dx, int dy)
            {
                // The threshold is the view height plus twice the value dip2px returns for 60. If
                // that value is 120 and the view is 1600 px tall, the scaled content must exceed
                // 1840 px before scrolling moves the menu.
                LogUtil.e("onScroll num1:"+(mWebView.getContentHeight() * mWebView.getScale())+", num2:"+(mWebView.getHeight() + MeasureUtil.dip2px(baseActivity, 60) * 2));
                // Only move the menu when the page is taller than the view plus the menu area
                if((mWebView.getContentHeight() * mWebView.getScale()) > (mWebView.getHeight() + MeasureUtil.dip2px(baseActivity, 60) * 2)){
                    ((MainActivity)baseActivity).changeMenuHeight(mWebView.getScrollY());
                }
            }
        });
    }

    private void initWebView() {
        // Cached resources are used whenever present, even if expired, and the network is used
        // only when nothing is cached.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress below 100 shows the title bar spinner and exactly 100 hides it, so it
                // stays visible until each load completes.
                if (newProgress < 100) {
                    mTitleProgress.setVisibility(View.VISIBLE);
                } else if (newProgress == 100) {
                    mTitleProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                // Defers to the default alert handling, so page alerts behave as in a plain
                // WebChromeClient.
                return super.onJsAlert(view, url, message, result);
            }
        });
        mWebView.setWebViewClient(new GameWebViewClient());


        // The store page's scripts run only after this is set, and it is set before loadUrl below.
        mWebView.getSettings().setJavaScriptEnabled(true);

        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");

        String storeUrl = (String)SharedPreferencesUtil.get(baseActivity, "storeUrl");
        // Plain string concatenation, so a null value for either preference appears as the text
        // null in the address, and the token is not URL-encoded.
        String url = storeUrl+"?token="+token;

        // Logs only the base address, so the token part of the request is not written to the log.
        LogUtil.e("url:"+storeUrl);

        mWebView.loadUrl(url);

    }


    /**
     * Asks the user whether to continue after an SSL error. Every way of closing the dialog shown
     * here calls exactly one of proceed or cancel on the handler, which resumes or aborts the
     * pending load.
     */
    private void receivedSslErrorDialog(WebView webView, final SslErrorHandler handler, SslError error) {

        String sslVerificationFailedHintMsg = LanguageUtil.getLanguageByKey(baseActivity, "sslVerificationFailed");

        String sslVerificationButtonProcceed = LanguageUtil.getLanguageByKey(baseActivity, "buttomProceed");
        String sslVerificationButtonCancel = LanguageUtil.getLanguageByKey(baseActivity, "cancel");

        final AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
        builder.setMessage(sslVerificationFailedHintMsg);
        builder.setPositiveButton(sslVerificationButtonProcceed, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed();
            }
        });
        builder.setNegativeButton(sslVerificationButtonCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Acting only on ACTION_UP handles the back key once per press instead of on both
                // down and up. Returning true keeps the dialog's default back handling from
                // running as well.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    handler.cancel();
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Inner class, so it can call the fragment's startActivity. onPageStarted and onPageFinished
     * add nothing beyond the base behaviour.
     */
    class GameWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.e("shouldOverrideUrlLoading url:" + url);
            try {
                // http and https addresses are loaded in this same WebView. Returning true marks
                // the load as handled here, so the WebView does not also load it.
                if (url.startsWith("http:") || url.startsWith("https:")){
                    view.loadUrl(url);
                    return true;
                }

                // Non-web schemes are handed to other apps
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // If no app can open the address, the exception is caught below and the link is
                // simply dropped, because every path returns true.
                startActivity(intent);
                return true;
            } catch (Exception e) {
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

    }

}
