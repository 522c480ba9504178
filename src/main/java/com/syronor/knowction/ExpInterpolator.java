/*
 * Interpolator with a curve that starts slowly over the first eighth of the input, then approaches
 * 1 exponentially, rescaled so that input 1 maps to 1.
 */
package com.syronor.knowction;

import android.view.animation.Interpolator;

public class ExpInterpolator implements Interpolator {
    /**
     * "Exponential Ease Out" function
     */
    private static float viscousFluid(float x) {
        float y;
        // Input is stretched by 8, so input 0.125 is the joint, where both branches give about
        // 0.3679, which is e^-1.
        if ((x *= 8) < 1) {
            y = x - (1 - (float) Math.exp(-x));
        } else {
            x -= 1;
            y = (1 - (float) Math.exp(-x)) * (1 - 0.36787944f) + 0.36787944f;
        }
        return y;
    }

    /**
     * viscousFluid(1) ≈ 0.99942, so scale ≈ 1.00058 maps input 1 to 1. offset is 0 up to float
     * rounding.
     */
    private static final float scale = 1.0f / viscousFluid(1);
    private static final float offset = 1 - scale * viscousFluid(1);

    @Override
    public float getInterpolation(float input) {
        float r = (scale * viscousFluid(input));
        // Input 0 gives r = 0, which is returned without the offset.
        return r > 0 ? (r + offset) : r;
    }
}
