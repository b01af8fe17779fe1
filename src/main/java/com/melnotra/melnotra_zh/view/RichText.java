/*
 * Text view that renders an HTML string, with images loaded through MImageGetter, and makes every
 * image clickable. setRichText collects each ImageSpan's source, in the order getSpans returns
 * them, into one list. It lays a ClickableSpan over the same range, and a click passes that list
 * and the image's index to the listener.
 */
package com.melnotra.melnotra_zh.view;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示话题 html 内容（图片由 MImageGetter 加载），点击图片回调全部图片地址和序号
 */
public class RichText extends MyTextView {

    private OnRichTextImageClickListener mListener;

    public RichText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRichTextImageClickListener(OnRichTextImageClickListener listener) {
        mListener = listener;
    }

    public void setRichText(String html) {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html, new MImageGetter(this, getContext()), null));
        ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
        // One list is shared by all the click handlers, so each click reports every image address,
        // and the index picks out the image that was tapped.
        final List<String> imageUrls = new ArrayList<>();
        for (int i = 0; i < images.length; i++) {
            imageUrls.add(images[i].getSource());
            final int index = i;
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The listener is read at click time, so a listener set after setRichText
                    // still gets clicks.
                    if (mListener != null) {
                        mListener.imageClicked(imageUrls, index);
                    }
                }
            }, text.getSpanStart(images[i]), text.getSpanEnd(images[i]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // LinkMovementMethod turns taps on ClickableSpans into onClick calls; without it the
        // images would not respond.
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(text);
    }

    public interface OnRichTextImageClickListener {
        void imageClicked(List<String> imageUrlList, int clickIndex);
    }
}
