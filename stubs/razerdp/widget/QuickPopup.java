/*
 * Stand-in for BasePopup 2.x's razerdp.widget.QuickPopup (the registry serves only 3.x): a
 * BasePopupWindow over the layout of a QuickPopupConfig, with the config's gravity, background,
 * outside-touch rule, animations, dismiss listener and click listeners applied.
 */
package razerdp.widget;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;

import java.util.Map;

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

    @Override
    protected Animation onCreateShowAnimation() {
        return config.getShowAnimation();
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        return config.getDismissAnimation();
    }

    public QuickPopupConfig getConfig() {
        return config;
    }

    private void applyConfig(QuickPopupConfig config) {
        setPopupGravity(config.getGravity());
        setOffsetX(config.getOffsetX());
        setOffsetY(config.getOffsetY());
        setBackgroundColor(config.getBackgroundColor());
        setBlurBackgroundEnable(config.isBlurBackground());
        setAllowDismissWhenTouchOutside(config.isDismissOnOutSideTouch());
        setOnDismissListener(config.getDismissListener());
        if (getShowAnimation() == null && config.isFadeEnable()) setShowAnimation(getDefaultAlphaAnimation(true));
        if (getDismissAnimation() == null && config.isFadeEnable()) setDismissAnimation(getDefaultAlphaAnimation(false));
        for (final Map.Entry<Integer, Pair<View.OnClickListener, Boolean>> entry : config.getListenersHolderMap().entrySet()) {
            View view = findViewById(entry.getKey());
            if (view == null) continue;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (entry.getValue().first != null) entry.getValue().first.onClick(v);
                    if (entry.getValue().second) dismiss();
                }
            });
        }
    }
}
