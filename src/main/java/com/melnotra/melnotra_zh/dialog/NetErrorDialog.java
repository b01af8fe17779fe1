/*
 * Shows a network-error panel with localized text and a retry button inside a given ViewGroup. A
 * private tag marks each panel so dissErrorDialog can find and remove it, and showErrorDialog
 * calls it first so repeated calls don't stack panels.
 */
package com.melnotra.melnotra_zh.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.utils.LanguageUtil;

public class NetErrorDialog {

    /**
     * Compared by identity, so only views tagged here match.
     */
    private static final Object ERROR_VIEW_TAG = new Object();

    public static void showErrorDialog(Context context, ViewGroup parent, final OnResetClickListener listener) {

        dissErrorDialog(context, parent);

        // Not attached on inflate, which keeps the parent's layout params; it is added below.
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_net_error, parent, false);
        view.setTag(ERROR_VIEW_TAG);

        TextView txtLabel = view.findViewById(R.id.dialog_net_txt_label);
        Button btnReset = view.findViewById(R.id.dialog_net_btn_reset);

        LanguageUtil.setText(context, txtLabel, "networkError");
        LanguageUtil.setText(context, btnReset, "clickToRetry");

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is removed before the callback, so the listener can show it again.
                parent.removeView(view);
                if (listener != null) {
                    listener.onResetClick();
                }
            }
        });

        parent.addView(view);
    }

    public static void dissErrorDialog(Context context, ViewGroup parent) {
        // Goes backward so each removal doesn't shift children not yet checked.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            if (parent.getChildAt(i).getTag() == ERROR_VIEW_TAG) {
                parent.removeViewAt(i);
            }
        }
    }

    public interface OnResetClickListener {
        void onResetClick();
    }
}
