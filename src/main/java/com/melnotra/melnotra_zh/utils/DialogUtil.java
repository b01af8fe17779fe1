/*
 * Builds and shows the app's modal dialogs (a notice, confirmations, a text-input box, a list of
 * choices, an invitation and an embedded web page) and keeps track of one current dialog. Each
 * show method first closes the dialog DialogUtil last showed. It then inflates a layout, fills in
 * its text through LanguageUtil, wires the buttons and sizes the window to a fraction of the
 * screen. After showing the dialog, it stores it in a shared static slot along with a type code.
 * dismissDialog and the two isShowing methods read that slot, so callers can close or query the
 * current dialog without holding a reference to it. Buttons given a caller's listener do not close
 * the dialog themselves.
 */
package com.melnotra.melnotra_zh.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.webview.CustomWebViewClient;

/**
 * 对话框工具类
 */
public class DialogUtil {

    /**
     * The dialog most recently shown by any show method. It is replaced on each show and never
     * cleared, so after a dismiss it still refers to the closed dialog.
     */
    private static Dialog mDialog;

    /**
     * Code of the kind of dialog last shown: 1 notice, 2 confirm (both variants), 3 text input, 4
     * choice list, 5 invite, 7 web page. dismissDialog resets it to 0, but only when it actually
     * closes a showing dialog.
     */
    private static int dialogType;

    /**
     * Receives the edit box's text when the input dialog's confirm button is tapped.
     */
    public interface OnEditContentCallback {

        void onEditContent(String text);
    }

    /**
     * Receives the zero-based position in the data array of the choice button that was tapped.
     */
    public interface OnItemClickListener {

        void onItemClick(int index);
    }

    public interface onCheckListCallback {

        void onCheckList(String text);
    }

    /**
     * Shows a notice with only a confirm button, which just closes the dialog. A null title falls
     * back to the "prompt" key, and a null content hides the whole content row.
     */
    public static void showTipsDialog(final Context mContext, String title, String content, String confirm) {
        DialogUtil.dismissDialog();

        final Dialog mTipsDialog = new Dialog(mContext, R.style.MyDialog);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_confirm, null, false);
        TextView mTitleText = (TextView) view.findViewById(R.id.dialog_confirm_txt_title);
        LinearLayout mContentLayout = (LinearLayout) view.findViewById(R.id.dialog_confirm_layout_content);
        TextView mContentText = (TextView) view.findViewById(R.id.dialog_confirm_txt_content);

        Button mCancelButton = (Button) view.findViewById(R.id.dialog_confirm_btn_cancel);
        // The shared confirm layout has a cancel button, but a notice hides it, so confirm is the
        // only way to close it from the layout.
        mCancelButton.setVisibility(View.GONE);
        LanguageUtil.setText(mContext, mCancelButton, "cancel");

        Button mConfirmButton = (Button) view.findViewById(R.id.dialog_confirm_btn_confirm);
        // The default key is applied first, and a non-null confirm argument below replaces it. The
        // other text defaults in this class use the same order.
        LanguageUtil.setText(mContext, mConfirmButton, "confirm");

        if (title != null) {
            LanguageUtil.setText(mContext, mTitleText, title);
        } else {
            LanguageUtil.setText(mContext, mTitleText, "prompt");
        }
        if (content != null) {
            LanguageUtil.setText(mContext, mContentText, content);
        } else {
            mContentLayout.setVisibility(View.GONE);
        }
        if (confirm != null) {
            LanguageUtil.setText(mContext, mConfirmButton, confirm);
        }

        mConfirmButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Checking isShowing first keeps a second tap, or a dialog already closed
                // elsewhere, from dismissing it twice.
                if (mTipsDialog.isShowing()) {
                    mTipsDialog.dismiss();
                }
            }
        });
        mTipsDialog.setContentView(view);

        Window window = mTipsDialog.getWindow();
        if (window != null) {
            LayoutParams layoutParams = window.getAttributes();
            Point size = MeasureUtil.getScreenSize(mContext);
            int width = size.x;
            // Width is 90% of the screen width. For example, 1080 px becomes (int)(1080 * 0.9) =
            // 972 px. Height stays whatever the layout and style give.
            layoutParams.width = (int) (width * 0.9);
            window.setAttributes(layoutParams);
        }
        mTipsDialog.show();

        // The slot is recorded only after show(), so a later dismissDialog or isShowing sees this
        // dialog.
        DialogUtil.mDialog = mTipsDialog;
        dialogType = 1;
    }

    /**
     * Convenience overload that centres the content text both ways; the combined flags equal
     * Gravity.CENTER, value 17.
     */
    public static void showConfirmDialog(Context mContext, String title, String content, String cancel, String confirm,
            OnClickListener listener) {
        DialogUtil.showConfirmDialog(mContext, title, content, cancel, confirm, listener,
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    /**
     * Shows a confirm dialog. Cancel always just closes it, while confirm runs the caller's
     * listener and does not close the dialog, so that listener must call dismissDialog itself. A
     * null title hides the title row.
     */
    public static void showConfirmDialog(Context mContext, String title, String content, String cancel, String confirm,
            OnClickListener listener, int gravity) {
        DialogUtil.dismissDialog();

        final Dialog mConfirmDialog = new Dialog(mContext, R.style.MyDialog);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_confirm, null, false);
        LinearLayout mTitleLayout = (LinearLayout) view.findViewById(R.id.dialog_confirm_layout_title);
        TextView mTitleText = (TextView) view.findViewById(R.id.dialog_confirm_txt_title);

        LinearLayout mContentLayout = (LinearLayout) view.findViewById(R.id.dialog_confirm_layout_content);
        TextView mContentText = (TextView) view.findViewById(R.id.dialog_confirm_txt_content);
        // Only a positive gravity is applied. Passing 0 keeps the gravity set in the layout.
        if (gravity > 0) {
            mContentText.setGravity(gravity);
        }

        Button mCancelButton = (Button) view.findViewById(R.id.dialog_confirm_btn_cancel);
        LanguageUtil.setText(mContext, mCancelButton, "cancel");

        Button mConfirmButton = (Button) view.findViewById(R.id.dialog_confirm_btn_confirm);
        LanguageUtil.setText(mContext, mConfirmButton, "confirm");

        if (title != null) {
            LanguageUtil.setText(mContext, mTitleText, title);
        } else {
            mTitleLayout.setVisibility(View.GONE);
        }
        LogUtil.e("neirongs:" + LanguageUtil.getLanguageByKey(mContext, content));
        if (content != null) {
            LanguageUtil.setText(mContext, mContentText, content);
        } else {
            mContentLayout.setVisibility(View.GONE);
        }
        if (cancel != null) {
            LanguageUtil.setText(mContext, mCancelButton, cancel);
        }
        if (confirm != null) {
            LanguageUtil.setText(mContext, mConfirmButton, confirm);
        }

        mCancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mConfirmDialog.isShowing()) {
                    mConfirmDialog.dismiss();
                }
            }
        });
        // The caller's listener replaces any default behaviour. Nothing here dismisses the dialog
        // on confirm.
        mConfirmButton.setOnClickListener(listener);

        mConfirmDialog.setContentView(view);

        Window window = mConfirmDialog.getWindow();
        if (window != null) {
            LayoutParams layoutParams = window.getAttributes();
            Point size = MeasureUtil.getScreenSize(mContext);
            int width = size.x;
            layoutParams.width = (int) (width * 0.9);
            window.setAttributes(layoutParams);
        }
        mConfirmDialog.show();

        DialogUtil.mDialog = mConfirmDialog;
        dialogType = 2;
    }

    /**
     * Variant where both buttons run caller-supplied listeners and neither closes the dialog by
     * itself. A null title leaves the layout's own title text in place instead of hiding the row.
     * Tapping outside the dialog cancels it.
     */
    public static void showConfirmDialog(Context mContext, String title, String content, String cancel, String confirm,
            OnClickListener onCancelListener, OnClickListener onConfirmListener) {
        DialogUtil.dismissDialog();

        final Dialog mConfirmDialog = new Dialog(mContext, R.style.MyDialog);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_confirm, null, false);
        TextView mTitleText = (TextView) view.findViewById(R.id.dialog_confirm_txt_title);
        LinearLayout mContentLayout = (LinearLayout) view.findViewById(R.id.dialog_confirm_layout_content);
        TextView mContentText = (TextView) view.findViewById(R.id.dialog_confirm_txt_content);

        Button mCancelButton = (Button) view.findViewById(R.id.dialog_confirm_btn_cancel);
        LanguageUtil.setText(mContext, mCancelButton, "cancel");

        Button mConfirmButton = (Button) view.findViewById(R.id.dialog_confirm_btn_confirm);
        LanguageUtil.setText(mContext, mConfirmButton, "confirm");

        if (title != null) {
            LanguageUtil.setText(mContext, mTitleText, title);
        }
        if (content != null) {
            LanguageUtil.setText(mContext, mContentText, content);
        } else {
            mContentLayout.setVisibility(View.GONE);
        }
        if (cancel != null) {
            LanguageUtil.setText(mContext, mCancelButton, cancel);
        }
        if (confirm != null) {
            LanguageUtil.setText(mContext, mConfirmButton, confirm);
        }

        mCancelButton.setOnClickListener(onCancelListener);
        mConfirmButton.setOnClickListener(onConfirmListener);

        mConfirmDialog.setContentView(view);

        Window window = mConfirmDialog.getWindow();
        if (window != null) {
            LayoutParams layoutParams = window.getAttributes();
            Point size = MeasureUtil.getScreenSize(mContext);
            int width = size.x;
            layoutParams.width = (int) (width * 0.9);
            window.setAttributes(layoutParams);
        }
        mConfirmDialog.setCanceledOnTouchOutside(true);
        mConfirmDialog.show();

        DialogUtil.mDialog = mConfirmDialog;
        dialogType = 2;
    }

    /**
     * 输入框对话框，确认时把输入的内容交给回调
     */
    public static void showEditDialog2(Activity activity, String title, String text, String cancel, String confirm,
            OnEditContentCallback onEditContentCallback) {
        // Any current dialog is closed before the new one is built, which keeps the single static
        // slot pointing at what is on screen.
        DialogUtil.dismissDialog();

        final Dialog mEditDialog = new Dialog(activity, R.style.MyDialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_edit2, null, false);
        TextView mTitleText = (TextView) view.findViewById(R.id.dialog_edit_txt_title);
        final EditText mEditName = (EditText) view.findViewById(R.id.dialog_edit_edit_name);
        TextView mCancelText = (TextView) view.findViewById(R.id.dialog_edit_txt_cancel);
        LanguageUtil.setText(activity, mCancelText, "cancel");
        TextView mConfirmText = (TextView) view.findViewById(R.id.dialog_edit_txt_confirm);
        LanguageUtil.setText(activity, mConfirmText, "confirm");
        if (title != null) {
            LanguageUtil.setText(activity, mTitleText, title);
        }
        if (text != null) {
            // The initial text is placed in the edit box through LanguageUtil, like the labels,
            // rather than being set directly.
            LanguageUtil.setText(activity, mEditName, text);
        }
        if (cancel != null) {
            LanguageUtil.setText(activity, mCancelText, cancel);
        }
        if (confirm != null) {
            LanguageUtil.setText(activity, mConfirmText, confirm);
        }

        mCancelText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mEditDialog.isShowing()) {
                    mEditDialog.dismiss();
                }
            }
        });
        mConfirmText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The text is read before the callback and before dismissing, so the callback gets
                // exactly what was in the box when confirm was tapped.
                String name = mEditName.getText().toString();
                if (onEditContentCallback != null) {
                    onEditContentCallback.onEditContent(name);
                }

                // The callback runs before this check. If it opens another DialogUtil dialog, that
                // call has already dismissed this one and isShowing is false here, so the new
                // dialog is left alone.
                if (mEditDialog.isShowing()) {
                    mEditDialog.dismiss();
                }
            }
        });

        mEditDialog.setContentView(view);

        Window window = mEditDialog.getWindow();
        if (window != null) {
            LayoutParams layoutParams = window.getAttributes();
            // Uses the Activity's display width instead of MeasureUtil, which is why this method
            // takes an Activity and not a plain Context.
            layoutParams.width = (int) (activity.getWindowManager().getDefaultDisplay().getWidth() * 0.9);
            window.setAttributes(layoutParams);
        }
        mEditDialog.show();

        DialogUtil.mDialog = mEditDialog;
        dialogType = 3;
    }

    /**
     * Shows one button per string in data, in array order. Tapping a button reports its index and
     * then closes the dialog. An empty array gives a dialog with no buttons, and a null array
     * throws at data.length.
     */
    public static void showSelectDialog(Activity activity, String title, final String[] data, String cancel,
            String confirm, final OnItemClickListener onItemClickListener) {
        DialogUtil.dismissDialog();

        final Dialog mSelectDialog = new Dialog(activity, R.style.MyDialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_select, null, false);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.dialog_select_layout_content);

        for (int i = 0; i < data.length; i++) {
            final Button btn = new Button(activity);
            btn.setText(data[i]);
            // A per-iteration final copy of i is needed because the anonymous listener cannot
            // capture the changing loop variable. With {"A", "B"}, tapping B reports 1.
            final int index = i;
            btn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(index);
                    }

                    // As in the input dialog, the listener runs first. A dialog it opens through
                    // DialogUtil will already have closed this one, so the guard skips a second
                    // dismiss.
                    if (mSelectDialog.isShowing()) {
                        mSelectDialog.dismiss();
                    }
                }
            });
            layout.addView(btn);
        }

        mSelectDialog.setContentView(view);
        mSelectDialog.setCanceledOnTouchOutside(true);

        Window window = mSelectDialog.getWindow();
        if (window != null) {
            LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = (int) (activity.getWindowManager().getDefaultDisplay().getWidth() * 0.9);
            window.setAttributes(layoutParams);
        }
        mSelectDialog.show();

        DialogUtil.mDialog = mSelectDialog;
        dialogType = 4;
    }

    /**
     * Shows an invitation. content, cancel and confirm are passed to LanguageUtil without null
     * checks. Cancel closes the dialog; confirm forwards the tapped view to the optional listener
     * and then closes it.
     */
    public static void showInviteDialog(Context mContext, String content, String cancel, String confirm,
            final OnClickListener onConfirmListener) {
        DialogUtil.dismissDialog();

        final Dialog mInviteDialog = new Dialog(mContext, R.style.MyDialog);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_invite_join, null, false);
        TextView mContentText = (TextView) view.findViewById(R.id.txt_content);
        LanguageUtil.setText(mContext, mContentText, content);

        TextView mCancelText = (TextView) view.findViewById(R.id.txt_cancel);
        LanguageUtil.setText(mContext, mCancelText, cancel);
        mCancelText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mInviteDialog.isShowing()) {
                    mInviteDialog.dismiss();
                }
            }
        });
        TextView mConfirmText = (TextView) view.findViewById(R.id.txt_confirm);
        LanguageUtil.setText(mContext, mConfirmText, confirm);
        mConfirmText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (onConfirmListener != null) {
                    onConfirmListener.onClick(v);
                }

                if (mInviteDialog.isShowing()) {
                    mInviteDialog.dismiss();
                }
            }
        });

        mInviteDialog.setCanceledOnTouchOutside(true);
        mInviteDialog.setContentView(view);

        Window window = mInviteDialog.getWindow();
        if (window != null) {
            LayoutParams lp = window.getAttributes();
            Point size = MeasureUtil.getScreenSize(mContext);
            int width = size.x;
            lp.width = (int) (width * 0.9);
            window.setAttributes(lp);
        }
        mInviteDialog.show();

        DialogUtil.mDialog = mInviteDialog;
        dialogType = 5;
    }

    /**
     * Shows a dialog with a web page as its body and two buttons wired to the caller's listeners,
     * neither of which closes the dialog. A null title hides the title row. The page address is
     * fixed inside initWebView.
     */
    public static void showWebViewDialog(Context context, String title, String confirm, OnClickListener confirmListener, String cancel,
                                         OnClickListener cancelListener) {
        DialogUtil.dismissDialog();
        final Dialog mWebDialog = new Dialog(context, R.style.MyDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_webview, null, false);

        LinearLayout mTitleLayout = (LinearLayout) view.findViewById(R.id.dialog_layout_title);
        TextView mTitleText = (TextView) view.findViewById(R.id.dialog_txt_title);
        ProgressBar mContentProgress = (ProgressBar) view.findViewById(R.id.title_progress);
        WebView mContentWebView = (WebView) view.findViewById(R.id.dialog_webview);
        // The page starts loading here, before the dialog is shown, and the progress bar tracks
        // it.
        initWebView(mContentProgress, mContentWebView);


        Button mCancelButton = (Button) view.findViewById(R.id.dialog_btn_cancel);
        LanguageUtil.setText(context, mCancelButton, "cancel");

        Button mConfirmButton = (Button) view.findViewById(R.id.dialog_btn_confirm);
        LanguageUtil.setText(context, mConfirmButton, "confirm");

        if (title != null) {
            LanguageUtil.setText(context, mTitleText, title);
        } else {
            mTitleLayout.setVisibility(View.GONE);
        }

        if (confirm != null) {
            LanguageUtil.setText(context, mConfirmButton, confirm);
        }
        mConfirmButton.setOnClickListener(confirmListener);

        if (cancel != null) {
            LanguageUtil.setText(context, mCancelButton, cancel);
        }
        mCancelButton.setOnClickListener(cancelListener);

        mWebDialog.setContentView(view);
        Window window = mWebDialog.getWindow();
        if (window != null) {
            LayoutParams lp = window.getAttributes();
            Point size = MeasureUtil.getScreenSize(context);
            int width = size.x;
            int height = size.y;
            // The window is 90% of the screen width and 70% of its height. For example, 1080×2340
            // becomes 972×1638 px.
            lp.width = (int) (width * 0.9);
            lp.height = (int) (height * 0.7);
            window.setAttributes(lp);
        }
        mWebDialog.show();

        DialogUtil.mDialog = mWebDialog;
        dialogType = 7;
    }

    /**
     * Sets up the dialog's WebView: cache first, then network, with a transparent background and a
     * progress bar driven by the load. It then enables JavaScript and loads one fixed address.
     */
    private static void initWebView(final ProgressBar cpb, WebView webView) {
        WebSettings webSettings = webView.getSettings();
        // LOAD_CACHE_ELSE_NETWORK uses a cached copy even if it has expired, and goes to the
        // network only when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);


        webView.setBackgroundColor(0); // 设置背景色透明

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                cpb.setProgress(newProgress);
                // The bar is visible while progress is under 100 and hidden at exactly 100. It is
                // updated on every progress callback, so a reload shows it again.
                if (newProgress < 100) {
                    cpb.setVisibility(View.VISIBLE);
                } else if (newProgress == 100) {
                    cpb.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Delegates to the default WebChromeClient handling of JavaScript alerts.
                return super.onJsAlert(view, url, message, result);
            }
        });
        webView.setWebViewClient(new CustomWebViewClient());
        // JavaScript is enabled after both clients are attached and just before loadUrl, so the
        // first load already runs with it.
        webView.getSettings().setJavaScriptEnabled(true);
        String uri = "https://app.vendor.example/cms/privacy-notice?app";
        LogUtil.e("dialog webView uri:" + uri);
        webView.loadUrl(uri);
    }

    /**
     * Closes the stored dialog if it is still showing and resets the type code. Any exception from
     * dismiss is printed instead of thrown, so callers can call this at any time. When nothing is
     * showing, both the slot and the type code stay unchanged.
     */
    public static void dismissDialog() {

        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                dialogType = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether the stored dialog is on screen. It returns false when none was ever shown or
     * when reading the state throws.
     */
    public static boolean isShowing() {

        boolean showing = false;
        try {
            if (mDialog != null) {
                showing = mDialog.isShowing();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return showing;
    }

    /**
     * True only when the last recorded type equals type and that dialog is still showing. A dialog
     * closed by its own button keeps its type code, but this still returns false because
     * mDialog.isShowing() is false.
     */
    public static boolean isShowing(int type) {

        boolean showing = false;
        try {
            if (mDialog != null && dialogType == type) {
                showing = mDialog.isShowing();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return showing;
    }

}
