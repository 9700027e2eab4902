/*
 * Walks a view tree depth-first and gives each clickable view a touch listener that animates its
 * scale, so the press feedback comes from animation and not from a drawable.
 */
package zenvafen.doing.util;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Press feedback for tappable views: a clickable view shrinks a little while pressed. Given a
 * panel (the popups' manageCenter), it styles every clickable view inside it.
 */
public class ViewStyle {

    private static final float PRESSED_SCALE = 0.95f;

    @SuppressLint("ClickableViewAccessibility")
    public static void apply(View view) {
        if (view == null)
            return;
        // Children are visited even when the group itself is not clickable, so a plain container
        // passes the styling down to its clickable descendants. A clickable group also gets the
        // effect itself.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                apply(group.getChildAt(i));
        }
        if (!view.isClickable())
            return;
        // setOnTouchListener replaces any touch listener the view already had.
        view.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(100).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Both lift and cancel restore full size, so a press that turns into a scroll
                    // still returns to normal scale.
                    v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                    break;
            }
            // The click itself is still handled by the view.
            return false;
        });
    }
}
