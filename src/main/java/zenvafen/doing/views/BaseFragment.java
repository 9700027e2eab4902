/*
 * Gives pages default hooks that return empty values, for subclasses to override. It also lets a
 * page pad its scroll content with blank views, through the scroll view that getScrollView
 * returns.
 */
package zenvafen.doing.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import zenvafen.doing.DoingApplication;

/**
 * A page of the home screen. The home screen shows the page's title, subtitle and content view
 * in its shared title area; the spacers keep the page's scroll content clear of the blurred
 * title (height DoingApplication.titleBarHeight) and bottom bar (DoingApplication.bottomBarHeight).
 */
public class BaseFragment extends Fragment {

    public String getTitle() {
        return "";
    }

    public String getSubtitle() {
        return "";
    }

    /** The page's view for the title area's action slot, or null for none. */
    public View getContentView() {
        return null;
    }

    public ScrollView getScrollView() {
        return null;
    }

    /** Called when the page's data should be shown afresh. */
    public void onShown() {
    }

    /** Called on login and logout. */
    public void onAccountChanged() {
    }

    protected void addTopSpacer(boolean enabled) {
        // Index 0 puts the spacer above all existing content.
        addSpacer(enabled, 0, DoingApplication.titleBarHeight);
    }

    protected void addBottomSpacer(boolean enabled) {
        // Index -1 means the spacer is appended after the last child.
        addSpacer(enabled, -1, DoingApplication.bottomBarHeight);
    }

    /**
     * Does nothing when disabled, when getScrollView returns null (the default), or when the
     * ScrollView's child is not a ViewGroup. Each call adds another spacer, so two calls double
     * the gap. The height is whatever the DoingApplication field holds at the time of the call.
     */
    private void addSpacer(boolean enabled, int index, int height) {
        ScrollView scrollView = getScrollView();
        if (!enabled || scrollView == null || scrollView.getChildCount() == 0
                || !(scrollView.getChildAt(0) instanceof ViewGroup))
            return;
        ViewGroup content = (ViewGroup) scrollView.getChildAt(0);
        View spacer = new View(scrollView.getContext());
        spacer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        content.addView(spacer, index < 0 ? content.getChildCount() : index);
    }
}
