/*
 * Maps animation progress to a decaying sine that starts at 0, overshoots and settles around 1,
 * giving a springy scale.
 */
package com.melnotra.melnotra_zh.view.interpolator;

import android.view.animation.Interpolator;

public class SpringScaleInterpolator implements Interpolator {
    private float factor;

    public SpringScaleInterpolator(float factor) {
        this.factor = factor;
    }

    @Override
    public float getInterpolation(float input) {
        return (float) (Math.pow(2, -10 * input)
                * Math.sin((input - factor / 4) * (2 * Math.PI) / factor) + 1);
    }
}
