/*
 * Hides the soft keyboard for one or more views, and focuses an EditText before showing it.
 */
package com.melnotra.melnotra_zh.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.List;

/**
 * 软键盘显示与隐藏
 */
public final class SoftKeyboardUtil {

    private SoftKeyboardUtil() {
    }

    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            // Uses the view's window token; a null imm or a null view is skipped.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideSoftKeyboard(Context context, List<View> views) {
        for (View view : views) {
            hideSoftKeyboard(context, view);
        }
    }

    /**
     * 输入框获取焦点并弹出软键盘
     */
    public static void openKeyBoard(Context context, EditText editText) {
        // The focusable flags are set first because requestFocus fails on a non-focusable view.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        showInput(context, editText);
    }

    public static void showInput(Context context, EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT is a soft request the system may decline. The keyboard only attaches
            // to the focused view, which is why requestFocus runs first.
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
