package com.melnotra.melnotra_zh.view.interpolator;

import android.view.animation.Interpolator;

/**
 * A basic level interpolator.The rate of change starts and accelerates uniformly over time.
 */

public class AccelerateInterpolator implements Interpolator {
    private float factor;

    public AccelerateInterpolator(float factor) {
        this.factor = factor;
    }

    @Override
    public float getInterpolation(float input) {
        if (factor == 1.0f) {
            return input * input;
        } else {
            return (float) Math.pow(input, 2 * factor);
        }
    }


}
