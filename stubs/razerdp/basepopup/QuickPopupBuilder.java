/*
 * Stand-in for BasePopup 2.x's QuickPopupBuilder (razerdp.basepopup; the registry serves only 3.x,
 * which dropped OnConfigApplyListener): builds a razerdp.widget.QuickPopup over a layout, applies a
 * QuickPopupConfig, hands the popup to the OnConfigApplyListener (to look up and wire its views)
 * and shows it.
 */
package razerdp.basepopup;

import android.content.Context;
import android.view.ViewGroup;

import razerdp.widget.QuickPopup;

public class QuickPopupBuilder {

    /** Called once the popup's views exist and the config is applied, before it shows. */
    public interface OnConfigApplyListener {
        void onConfigApply(QuickPopup popup, QuickPopupConfig config);
    }

    private final Context context;
    private QuickPopupConfig config = QuickPopupConfig.generateDefault();
    private OnConfigApplyListener onConfigApplyListener;

    private QuickPopupBuilder(Context context) {
        this.context = context;
    }

    public static QuickPopupBuilder with(Context context) {
        return new QuickPopupBuilder(context);
    }

    public QuickPopupBuilder contentView(int layoutId) {
        config.contentViewLayoutid(layoutId);
        return this;
    }

    /** Takes the options; the layout set by contentView is kept. */
    public QuickPopupBuilder config(QuickPopupConfig config) {
        if (config == null) return this;
        if (config.contentViewLayoutid == 0) config.contentViewLayoutid(this.config.contentViewLayoutid);
        this.config = config;
        return this;
    }

    public QuickPopupBuilder setOnConfigApplyListener(OnConfigApplyListener listener) {
        this.onConfigApplyListener = listener;
        return this;
    }

    public QuickPopup build() {
        QuickPopup popup = new QuickPopup(context, config, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (onConfigApplyListener != null) onConfigApplyListener.onConfigApply(popup, config);
        return popup;
    }

    public QuickPopup show() {
        QuickPopup popup = build();
        popup.showPopupWindow();
        return popup;
    }

    public QuickPopup show(android.view.View anchorView) {
        QuickPopup popup = build();
        popup.showPopupWindow(anchorView);
        return popup;
    }
}
