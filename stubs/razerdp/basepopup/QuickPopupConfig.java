/*
 * Stand-in for BasePopup 2.x's QuickPopupConfig (razerdp.basepopup; the registry serves only 3.x):
 * the options a QuickPopup is built with. Blur is only kept as a flag (see BasePopupWindow).
 */
package razerdp.basepopup;

import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;

import java.util.HashMap;

public class QuickPopupConfig {

    int contentViewLayoutid;
    int gravity = Gravity.CENTER;
    int offsetX, offsetY;
    int backgroundColor = BasePopupWindow.DEFAULT_BACKGROUND_COLOR;
    boolean blurBackground;
    boolean dismissOnOutSideTouch = true;
    boolean fadeInAndOut = true;
    Animation showAnimation, dismissAnimation;
    BasePopupWindow.OnDismissListener dismissListener;
    /** view id → (click listener, dismiss after the click). */
    final HashMap<Integer, Pair<View.OnClickListener, Boolean>> clickListeners = new HashMap<>();

    public static QuickPopupConfig generateDefault() {
        return new QuickPopupConfig();
    }

    QuickPopupConfig contentViewLayoutid(int layoutId) {
        this.contentViewLayoutid = layoutId;
        return this;
    }

    public QuickPopupConfig gravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public QuickPopupConfig offsetX(int offsetX) {
        this.offsetX = offsetX;
        return this;
    }

    public QuickPopupConfig offsetY(int offsetY) {
        this.offsetY = offsetY;
        return this;
    }

    public QuickPopupConfig blurBackground(boolean blurBackground) {
        this.blurBackground = blurBackground;
        return this;
    }

    public QuickPopupConfig backgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public QuickPopupConfig dismissOnOutSideTouch(boolean dismiss) {
        this.dismissOnOutSideTouch = dismiss;
        return this;
    }

    /** With no animation given, fade the content in and out. */
    public QuickPopupConfig fadeInAndOut(boolean fadeInAndOut) {
        this.fadeInAndOut = fadeInAndOut;
        return this;
    }

    public QuickPopupConfig withShowAnimation(Animation animation) {
        this.showAnimation = animation;
        return this;
    }

    public QuickPopupConfig withDismissAnimation(Animation animation) {
        this.dismissAnimation = animation;
        return this;
    }

    public QuickPopupConfig dismissListener(BasePopupWindow.OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public QuickPopupConfig withClick(int viewId, View.OnClickListener listener) {
        return withClick(viewId, listener, false);
    }

    public QuickPopupConfig withClick(int viewId, View.OnClickListener listener, boolean dismissWhenClick) {
        clickListeners.put(viewId, Pair.create(listener, dismissWhenClick));
        return this;
    }

    public int getContentViewLayoutid() {
        return contentViewLayoutid;
    }

    public int getGravity() {
        return gravity;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isBlurBackground() {
        return blurBackground;
    }

    public boolean isDismissOnOutSideTouch() {
        return dismissOnOutSideTouch;
    }

    public boolean isFadeEnable() {
        return fadeInAndOut;
    }

    public HashMap<Integer, Pair<View.OnClickListener, Boolean>> getListenersHolderMap() {
        return clickListeners;
    }

    public Animation getShowAnimation() {
        return showAnimation;
    }

    public Animation getDismissAnimation() {
        return dismissAnimation;
    }

    public BasePopupWindow.OnDismissListener getDismissListener() {
        return dismissListener;
    }
}
