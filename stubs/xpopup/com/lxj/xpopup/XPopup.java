// Stand-in for XPopup (com.lxj:xpopup), which no registry serves: XPopup.Builder keeps the options the app sets
// (hasShadowBg, popupPosition; the others are accepted and ignored) and builds custom, loading and list popups.
package com.lxj.xpopup;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.enums.PopupPosition;
import com.lxj.xpopup.interfaces.OnSelectListener;

public class XPopup {

    public static class Builder {
        private final Context mContext;
        private final BasePopupView.PopupInfo mInfo = new BasePopupView.PopupInfo();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder hasShadowBg(boolean hasShadowBg) {
            mInfo.hasShadowBg = hasShadowBg;
            return this;
        }

        public Builder popupPosition(PopupPosition position) {
            mInfo.popupPosition = position;
            return this;
        }

        /**
         * Ignores its argument here; the library keeps the view so an attach popup opens beside it
         * at the last touch point.
         */
        public Builder watchView(View view) {
            return this;
        }

        /**
         * This and the next three setters ignore their argument here; in the library they free the
         * popup on dismiss, shade the status bar, focus the first EditText and open the soft
         * keyboard.
         */
        public Builder isDestroyOnDismiss(boolean destroy) {
            return this;
        }

        public Builder hasStatusBarShadow(boolean hasShadow) {
            return this;
        }

        public Builder autoFocusEditText(boolean autoFocus) {
            return this;
        }

        public Builder autoOpenSoftInput(boolean autoOpen) {
            return this;
        }

        public BasePopupView asCustom(BasePopupView popupView) {
            popupView.popupInfo = mInfo;
            return popupView;
        }

        public BasePopupView asLoading(CharSequence title) {
            return asCustom(new ListPopupView(mContext, new String[]{title == null ? null : title.toString()}, null));
        }

        /**
         * iconIds is ignored here and the list is not placed beside a watched view, unlike the
         * library's attach list, which shows icons next to each item.
         */
        public BasePopupView asAttachList(String[] data, int[] iconIds, OnSelectListener listener) {
            return asCustom(new ListPopupView(mContext, data, listener));
        }
    }

    /** 加载框（无监听时：转圈 + 文字）或文字列表 */
    private static class ListPopupView extends CenterPopupView {
        private final String[] mData;
        private final OnSelectListener mListener;

        ListPopupView(Context context, String[] data, OnSelectListener listener) {
            super(context);
            mData = data;
            mListener = listener;
        }

        @Override
        protected void onCreate() {
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            layout.setBackgroundColor(mListener == null ? 0xCC000000 : Color.WHITE);
            if (mListener == null) {
                layout.setPadding(padding, padding, padding, padding);
                layout.addView(new ProgressBar(getContext()));
            }
            for (int i = 0; i < mData.length; i++) {
                TextView text = new TextView(getContext());
                text.setText(mData[i]);
                text.setTextColor(mListener == null ? Color.WHITE : Color.BLACK);
                text.setPadding(padding, padding / 2, padding, padding / 2);
                if (mListener != null) {
                    final int position = i;
                    text.setOnClickListener(v -> {
                        dismiss();
                        mListener.onSelect(position, mData[position]);
                    });
                }
                layout.addView(text);
            }
            addView(layout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
