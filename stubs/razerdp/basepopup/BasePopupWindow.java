/*
 * Stand-in for BasePopup 2.x (razerdp.basepopup), which the package registry does not serve (it has
 * only 3.x, without onCreateContentView and QuickPopupBuilder.OnConfigApplyListener). A full-screen
 * android.widget.PopupWindow holds a mask of the background colour and the content view placed by
 * the popup gravity (relative to the anchor when one is given). It shows, dismisses (by dismiss(),
 * a touch outside the content or the back key), plays the show animation and runs the listeners. It does
 * not blur (the flag is only kept), does not wait for the dismiss animation, and has none of 2.x's
 * lifecycle, keyboard-tracking or linked-anchor features.
 */
package razerdp.basepopup;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public abstract class BasePopupWindow implements PopupWindow.OnDismissListener {

    public static final int DEFAULT_BACKGROUND_COLOR = Color.parseColor("#8f000000");

    /** Dismiss listener; onBeforeDismiss may veto the dismissal. */
    public static abstract class OnDismissListener implements PopupWindow.OnDismissListener {
        public boolean onBeforeDismiss() {
            return true;
        }
    }

    private final Context context;
    private final PopupWindow popupWindow;
    private final FrameLayout root;
    private View contentView;
    private int width, height;
    private int popupGravity = Gravity.NO_GRAVITY;
    private int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    private boolean blurBackground;
    private boolean outSideDismiss = true;
    private Animation showAnimation, dismissAnimation;
    private OnDismissListener onDismissListener;

    public BasePopupWindow(Context context) {
        this(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
    }

    /** With delayInit the subclass calls delayInit() once its own fields are set. */
    public BasePopupWindow(Context context, int width, int height, boolean delayInit) {
        this.context = context;
        this.width = width;
        this.height = height;
        root = new FrameLayout(context);
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && !insideContent(event)) {
                    if (onOutSideTouch() && outSideDismiss) dismiss();
                    return true;
                }
                return event.getAction() == MotionEvent.ACTION_DOWN;
            }
        });
        popupWindow = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setClippingEnabled(false);
        popupWindow.setOnDismissListener(this);
        if (!delayInit) delayInit();
    }

    protected void delayInit() {
        if (contentView != null) return;
        contentView = onCreateContentView();
        if (contentView == null) throw new IllegalStateException("onCreateContentView returned null");
        ViewGroup.LayoutParams lp = contentView.getLayoutParams();
        if (lp != null) {
            if (width == ViewGroup.LayoutParams.WRAP_CONTENT) width = lp.width;
            if (height == ViewGroup.LayoutParams.WRAP_CONTENT) height = lp.height;
        }
        root.addView(contentView, new FrameLayout.LayoutParams(width, height));
        showAnimation = onCreateShowAnimation();
        // This stub keeps the dismiss animation but never starts it, so the popup closes at once;
        // BasePopup plays it before closing the window.
        dismissAnimation = onCreateDismissAnimation();
    }

    public abstract View onCreateContentView();

    protected Animation onCreateShowAnimation() {
        return null;
    }

    protected Animation onCreateDismissAnimation() {
        return null;
    }

    /** Inflates a layout keeping its root's layout params. */
    public View createPopupById(int layoutId) {
        if (layoutId == 0) return null;
        return LayoutInflater.from(context).inflate(layoutId, new FrameLayout(context), false);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        return contentView == null || id == 0 ? null : (T) contentView.findViewById(id);
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void showPopupWindow() {
        tryToShow(null);
    }

    public void showPopupWindow(View anchorView) {
        tryToShow(anchorView);
    }

    private void tryToShow(final View anchor) {
        if (isShowing() || contentView == null) return;
        Activity activity = findActivity(context);
        final View parent = anchor != null ? anchor.getRootView()
                : activity != null ? activity.getWindow().getDecorView() : null;
        if (parent == null) throw new IllegalStateException("BasePopupWindow needs an Activity context or an anchor view");
        if (parent.getWindowToken() == null) {
            // Not attached yet (e.g. called from onCreate): show once the window is there.
            parent.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            tryToShow(anchor);
                        }
                    });
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
            return;
        }
        placeContent(anchor);
        root.setBackground(new ColorDrawable(backgroundColor));
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
        if (showAnimation != null) contentView.startAnimation(showAnimation);
    }

    private void placeContent(View anchor) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        int gravity = popupGravity == Gravity.NO_GRAVITY ? Gravity.CENTER : popupGravity;
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        lp.leftMargin = 0;
        lp.topMargin = 0;
        lp.bottomMargin = 0;
        if (anchor == null) {
            lp.gravity = gravity;
        } else {
            // Relative to the anchor: BOTTOM below it, TOP above it, otherwise over its centre line.
            int[] at = new int[2];
            anchor.getLocationInWindow(at);
            // With an anchor, only the vertical placement follows the anchor here, and the
            // horizontal gravity aligns the content within the full-screen root, unlike BasePopup,
            // which aligns the popup to the anchor.
            lp.gravity = (horizontal == 0 ? Gravity.CENTER_HORIZONTAL : horizontal);
            if (vertical == Gravity.BOTTOM) {
                lp.gravity |= Gravity.TOP;
                lp.topMargin += at[1] + anchor.getHeight();
            } else if (vertical == Gravity.TOP) {
                lp.gravity |= Gravity.BOTTOM;
                lp.bottomMargin = anchor.getRootView().getHeight() - at[1];
                lp.topMargin = 0;
            } else {
                // Centred vertically in the full-screen root, wherever the anchor sits.
                lp.gravity |= Gravity.CENTER_VERTICAL;
            }
        }
        contentView.setLayoutParams(lp);
    }

    private boolean insideContent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        return x >= contentView.getLeft() && x < contentView.getRight()
                && y >= contentView.getTop() && y < contentView.getBottom();
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public void dismiss() {
        if (!isShowing()) return;
        // Only this path asks onBeforeDismiss: the back key closes the wrapped focusable
        // PopupWindow directly and skips the veto, unlike BasePopup.
        if (onDismissListener != null && !onDismissListener.onBeforeDismiss()) return;
        popupWindow.dismiss();
    }

    /** PopupWindow's callback; runs the dismiss listener. */
    @Override
    public void onDismiss() {
        contentView.clearAnimation();
        if (onDismissListener != null) onDismissListener.onDismiss();
    }

    /** Called on a touch outside the content; return false to keep the popup open. */
    public boolean onOutSideTouch() {
        return true;
    }

    public BasePopupWindow setPopupGravity(int popupGravity) {
        this.popupGravity = popupGravity;
        return this;
    }

    public BasePopupWindow setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public BasePopupWindow setBlurBackgroundEnable(boolean blur) {
        this.blurBackground = blur;
        return this;
    }

    public BasePopupWindow setAllowDismissWhenTouchOutside(boolean dismiss) {
        this.outSideDismiss = dismiss;
        return this;
    }

    public BasePopupWindow setShowAnimation(Animation showAnimation) {
        this.showAnimation = showAnimation;
        return this;
    }

    public BasePopupWindow setDismissAnimation(Animation dismissAnimation) {
        this.dismissAnimation = dismissAnimation;
        return this;
    }

    public BasePopupWindow setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
        return this;
    }

    protected Animation getDefaultScaleAnimation(boolean in) {
        Animation animation = new ScaleAnimation(in ? 0f : 1f, in ? 1f : 0f, in ? 0f : 1f, in ? 1f : 0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);
        return animation;
    }

    protected Animation getDefaultAlphaAnimation(boolean in) {
        Animation animation = new AlphaAnimation(in ? 0f : 1f, in ? 1f : 0f);
        animation.setDuration(300);
        return animation;
    }
}
