/*
 * Maps animation progress from 0 to 1 along a cubic that rises past 1 before settling at 1.
 */
package com.galsavan.superrecord.animation;

import android.view.animation.LinearInterpolator;

public class OvershootInterpolator extends LinearInterpolator {
    private float tension = 1.5f;

    @Override
    public float getInterpolation(float t) {
        t -= 1.0f;
        return (float) (t * t * ((tension + 1) * t + tension) + 1.0);
    }
}
