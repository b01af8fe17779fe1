/*
 * Extends ViewPager with two constructors that pass their arguments straight to the superclass, so
 * paging and touch handling come from ViewPager itself.
 */
package com.melnotra.melnotra_zh.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager {

    private float mDownPosX;
    private float mDownPosY;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyViewPager(Context context){
        super(context);
    }

}
