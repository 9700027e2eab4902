/*
 * A horizontal LinearLayout that stores an integer status and shows it through selection and
 * opacity. setup fills the layout with an optional tinted icon and a label.
 */
package zenvafen.doing.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tappable row or chip with an on/off status: 1 is on (granted, open), 2 is off, shown dimmed.
 */
public class SuperButton extends LinearLayout {

    private int status = 1;

    public SuperButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
        // Only 1 counts as on. Any other value, not just 2, clears the selection and dims the view
        // to 40% opacity.
        setSelected(status == 1);
        setAlpha(status == 1 ? 1f : 0.4f);
    }

    /** Builds a button with an icon tinted in color and a label, for a title bar's actions. */
    public View setup(LayoutParams params, Drawable icon, int color, String text, int paddingHorizontal,
                      int paddingVertical, OnClickListener listener) {
        setLayoutParams(params);
        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        if (icon != null) {
            ImageView image = new ImageView(getContext());
            // mutate gives this icon its own state, so the tint does not change other drawables
            // loaded from the same resource.
            icon.mutate().setTint(color);
            image.setImageDrawable(icon);
            // The icon is added before the label, so it sits to the label's left in the horizontal
            // layout.
            addView(image);
        }
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(color);
        // Each call adds new children, so calling setup again adds a second icon and label.
        addView(label);
        setOnClickListener(listener);
        return this;
    }
}
