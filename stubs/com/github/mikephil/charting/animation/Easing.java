/*
 * Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting), which the package registry does not serve:
 * easing curves for chart animations (a common subset of the library's list).
 */
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public class Easing {

    public interface EasingFunction extends TimeInterpolator {
        @Override
        float getInterpolation(float input);
    }

    public static final EasingFunction Linear = new EasingFunction() {
        public float getInterpolation(float t) {
            return t;
        }
    };

    public static final EasingFunction EaseInQuad = new EasingFunction() {
        public float getInterpolation(float t) {
            return t * t;
        }
    };

    public static final EasingFunction EaseOutQuad = new EasingFunction() {
        public float getInterpolation(float t) {
            return -t * (t - 2f);
        }
    };

    public static final EasingFunction EaseInOutQuad = new EasingFunction() {
        public float getInterpolation(float t) {
            t *= 2f;
            if (t < 1f) return 0.5f * t * t;
            t -= 1f;
            return -0.5f * (t * (t - 2f) - 1f);
        }
    };

    public static final EasingFunction EaseInCubic = new EasingFunction() {
        public float getInterpolation(float t) {
            return t * t * t;
        }
    };

    public static final EasingFunction EaseOutCubic = new EasingFunction() {
        public float getInterpolation(float t) {
            t -= 1f;
            return t * t * t + 1f;
        }
    };

    public static final EasingFunction EaseInOutCubic = new EasingFunction() {
        public float getInterpolation(float t) {
            t *= 2f;
            if (t < 1f) return 0.5f * t * t * t;
            t -= 2f;
            return 0.5f * (t * t * t + 2f);
        }
    };

    public static final EasingFunction EaseInOutSine = new EasingFunction() {
        public float getInterpolation(float t) {
            return -0.5f * ((float) Math.cos(Math.PI * t) - 1f);
        }
    };

    public static final EasingFunction EaseInBack = new EasingFunction() {
        public float getInterpolation(float t) {
            final float s = 1.70158f;
            return t * t * ((s + 1f) * t - s);
        }
    };

    public static final EasingFunction EaseOutBack = new EasingFunction() {
        public float getInterpolation(float t) {
            final float s = 1.70158f;
            t -= 1f;
            return t * t * ((s + 1f) * t + s) + 1f;
        }
    };

    public static final EasingFunction EaseInOutBack = new EasingFunction() {
        public float getInterpolation(float t) {
            float s = 1.70158f * 1.525f;
            t *= 2f;
            if (t < 1f) return 0.5f * (t * t * ((s + 1f) * t - s));
            t -= 2f;
            return 0.5f * (t * t * ((s + 1f) * t + s) + 2f);
        }
    };
}
