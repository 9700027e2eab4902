/*
 * Stand-in for BasePopup 2.x's QuickPopupConfig (razerdp.basepopup; the registry serves only 3.x):
 * the options a QuickPopup is built with. Blur is only kept as a flag (see BasePopupWindow).
 */
package razerdp.basepopup;

import android.view.Gravity;

public class QuickPopupConfig {

    int contentViewLayoutid;
    int gravity = Gravity.CENTER;
    int backgroundColor = BasePopupWindow.DEFAULT_BACKGROUND_COLOR;
    boolean blurBackground;
    boolean dismissOnOutSideTouch = true;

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

    public int getContentViewLayoutid() {
        return contentViewLayoutid;
    }

    public int getGravity() {
        return gravity;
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
}
