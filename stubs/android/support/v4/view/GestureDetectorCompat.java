/*
 * Stand-in for the support library's android.support.v4.view.GestureDetectorCompat, which
 * compact-calendar-view 3.0.0 (built before AndroidX) calls; support-compat clashes with androidx.core
 * here. A thin wrapper around android.view.GestureDetector.
 */
package android.support.v4.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Offers only onTouchEvent; the support class also sets double-tap listeners.
 */
public final class GestureDetectorCompat {

    private final GestureDetector detector;

    public GestureDetectorCompat(Context context, GestureDetector.OnGestureListener listener) {
        detector = new GestureDetector(context, listener, null);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
