package com.galdarix.homecloud.support.lib.yalantis.contextmenu;

import android.view.animation.Interpolator;

public class HesitateInterpolator implements Interpolator {

    /**
     * Creates a hesitate interpolator.
     */
    public HesitateInterpolator() {
    }

    /**
     * @param input The value passed to the interpolator. The value logically ranges from 0.0f to 1.0f.
     * @return         The function starts fast, slows to a stop in the middle, then speeds up again
     */
    public float getInterpolation(float input) {
        // Maps the 0..1 input to -1..1 so the cube below is flattest at the midpoint. For example,
        // 0.25 becomes -0.5, and the result is 0.5 * (-0.125 + 1) = 0.4375.
        input = 2.0f*input - 1.0f;
        // Shifts and halves the cube back into 0..1, so 0, 0.5 and 1 map to themselves.
        return 0.5f*(input*input*input + 1.0f);
    }
}
