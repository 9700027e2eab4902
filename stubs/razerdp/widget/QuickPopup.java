/*
 * Stand-in for BasePopup 2.x's razerdp.widget.QuickPopup (the registry serves only 3.x): a
 * BasePopupWindow over the layout of a QuickPopupConfig, with the config's gravity, background and
 * outside-touch rule applied; the content fades in and out.
 */
package razerdp.widget;

import android.content.Context;
import android.view.View;

import razerdp.basepopup.BasePopupWindow;
import razerdp.basepopup.QuickPopupConfig;

public class QuickPopup extends BasePopupWindow {

    private final QuickPopupConfig config;

    public QuickPopup(Context context, QuickPopupConfig config, int width, int height) {
        super(context, width, height, true);
        this.config = config;
        delayInit();
        applyConfig(config);
    }

    @Override
    public View onCreateContentView() {
        return createPopupById(config.getContentViewLayoutid());
    }

    private void applyConfig(QuickPopupConfig config) {
        setPopupGravity(config.getGravity());
        setBackgroundColor(config.getBackgroundColor());
        setBlurBackgroundEnable(config.isBlurBackground());
        setAllowDismissWhenTouchOutside(config.isDismissOnOutSideTouch());
        setShowAnimation(getDefaultAlphaAnimation(true));
        setDismissAnimation(getDefaultAlphaAnimation(false));
    }
}
