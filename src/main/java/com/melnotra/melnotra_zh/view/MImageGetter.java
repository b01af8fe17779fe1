/*
 * Supplies drawables for Html image tags by handing back an empty LevelListDrawable at once and
 * filling it when Glide delivers the bitmap. On arrival, the bitmap becomes a level-1 layer sized
 * to the bitmap, and the TextView's text is set again so its layout picks up the image.
 */
package com.melnotra.melnotra_zh.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class MImageGetter implements Html.ImageGetter {
    private Context context;
    private TextView container;

    public MImageGetter(TextView textView,Context context) {
        this.context =context;
        this.container=textView;
    }

    @Override
    public Drawable getDrawable(String url) {
        // getDrawable must return synchronously, so this empty placeholder is returned now and
        // changed later in the callback; its bounds stay zero until then.
        final LevelListDrawable drawable = new LevelListDrawable();
        Glide.with(context).asBitmap()
                .load(url)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        if(bitmap!=null){
                            BitmapDrawable drawable1 = new BitmapDrawable(bitmap);
                            // The layer covers only level 1, and the drawable starts at level 0,
                            // so nothing is drawn until setLevel(1) below selects this layer.
                            drawable.addLevel(1, 1, drawable1);//level注意为1
                            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                            drawable.setLevel(1);
                            //刷新textview
                            container.invalidate();
                            // Setting the same text again makes the TextView measure and lay out
                            // the image span with its new bounds.
                            container.setText(container.getText());
                        }
                    }
                });

        return drawable;
    }
}
