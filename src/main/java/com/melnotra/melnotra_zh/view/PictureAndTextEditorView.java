/*
 * Edit text in which each inserted image is stored as a literal tag string holding its file path.
 * An ImageSpan over exactly that range shows the decoded bitmap. insertBitmap builds the tag and
 * span and inserts them at the cursor. After every edit, a text watcher checks that each span
 * still covers exactly its own tag; if not, it deletes what is left of the tag, so a partial
 * deletion removes the whole image.
 */
package com.melnotra.melnotra_zh.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * 图文混排输入框：图片在文本中保存为 "<img>本地路径</img>"，并以图片显示；删除图片的任意部分即删除整张图片
 */
public class PictureAndTextEditorView extends AppCompatEditText {

    public PictureAndTextEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A span whose text no longer equals the tag rebuilt from its source has been cut
                // into. Only the first such span is handled per pass, and returning at once avoids
                // using start and end positions that the delete has shifted.
                for (ImageSpan span : s.getSpans(0, s.length(), ImageSpan.class)) {
                    int start = s.getSpanStart(span);
                    int end = s.getSpanEnd(span);
                    if (!s.subSequence(start, end).toString().equals(imageTag(span.getSource()))) {
                        s.removeSpan(span);
                        s.delete(start, end);// 会再次回调，剩余的图片在那次检查
                        return;
                    }
                }
            }
        });
    }

    private static String imageTag(String path) {
        return "<img>" + path + "</img>";
    }

    /**
     * 在光标处插入图片，newLine 为 true 时图片独占一行
     */
    public void insertBitmap(String path, boolean newLine) {
        Editable text = getText();
        // When there is no cursor, getSelectionStart is negative, and the image is inserted at the
        // beginning.
        int index = Math.max(getSelectionStart(), 0);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // With newLine, a newline goes before the image only when the cursor is not at the start
        // and not already after a newline. One always goes after.
        if (newLine && index > 0 && text.charAt(index - 1) != '\n') {
            builder.append('\n');
        }
        // Marks where the tag begins in the builder, after the optional leading newline, so the
        // span covers only the tag.
        int start = builder.length();
        builder.append(imageTag(path));
        Bitmap bitmap = decodeBitmap(path);
        // If decoding fails, no span is set: the tag is inserted as plain text and the watcher
        // does not guard it.
        if (bitmap != null) {
            int width = Math.min(bitmap.getWidth(), getMaxImageWidth());
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            // Scaled to fit the text width while keeping the aspect ratio. A 2000×1500 bitmap with
            // a 1000 px limit gets 1000×750 bounds; narrower bitmaps keep their own size.
            drawable.setBounds(0, 0, width, bitmap.getHeight() * width / bitmap.getWidth());
            // The span's source is the path, which the watcher uses to rebuild the expected tag.
            builder.setSpan(new ImageSpan(drawable, path), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (newLine) {
            builder.append('\n');
        }
        text.insert(index, builder);
        // The cursor moves past everything inserted, including the trailing newline.
        setSelection(index + builder.length());
    }

    private int getMaxImageWidth() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Before layout the content width is 0 or less, so the screen width is used instead.
        return width > 0 ? width : getResources().getDisplayMetrics().widthPixels;
    }

    // 按显示宽度采样解码，避免大图占用过多内存
    private Bitmap decodeBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A 4000 px wide file with a 1080 px limit gives 4000 / 1080 = 3, which the decoder rounds
        // down to the power of two 2, decoding at 2000 px. An unreadable file leaves outWidth at
        // -1, giving 1; the second decode then returns null.
        options.inSampleSize = Math.max(1, options.outWidth / getMaxImageWidth());
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
