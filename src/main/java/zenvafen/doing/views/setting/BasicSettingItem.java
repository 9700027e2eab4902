/*
 * A horizontal row whose text column takes the spare width, so subclasses append their controls at
 * the right end. Every click goes to onItemClick, which subclasses override after calling super.
 * Subclasses that hold a value report a new value through notifyChange, which passes it to the
 * change listener and ignores what the listener returns.
 */
package zenvafen.doing.views.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.Preference;

import zenvafen.doing.R;

/**
 * A settings row: title and summary (attributes app:title and app:summary), clickable. The
 * listeners are androidx.preference's; their Preference argument is null.
 */
public class BasicSettingItem extends LinearLayout {

    protected final TextView titleView;
    protected final TextView summaryView;
    protected final LinearLayout textLayout;
    private Preference.OnPreferenceClickListener clickListener;
    private Preference.OnPreferenceChangeListener changeListener;

    public BasicSettingItem(Context context) {
        this(context, null);
    }

    public BasicSettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 16 dp in pixels: 48 at a density of 3, which gives 24 px above and below and a minimum
        // height of 192 px.
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        setPadding(padding, padding / 2, padding, padding / 2);
        setMinimumHeight(padding * 4);
        TypedValue background = new TypedValue();
        // When the theme resolves the attribute, its touch-feedback background is used; otherwise
        // the row keeps no background.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
            setBackgroundResource(background.resourceId);
        }

        textLayout = new LinearLayout(context);
        textLayout.setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        summaryView = new TextView(context);
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textLayout.addView(titleView);
        textLayout.addView(summaryView);
        // Width 0 with weight 1 makes the text column fill whatever width the other children
        // leave.
        addView(textLayout, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // attrs is null when the one-argument constructor is used. Title and summary then read as
        // null, and the summary starts hidden.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
        titleView.setText(a.getString(R.styleable.SettingItem_title));
        setSummary(a.getString(R.styleable.SettingItem_summary));
        // recycle returns the TypedArray to the system pool, so it must not be used afterwards.
        a.recycle();

        // The lambda calls onItemClick at click time, so a subclass's override and fields are
        // already in place.
        setOnClickListener(v -> onItemClick());
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSummary(String summary) {
        summaryView.setText(summary);
        // A null or empty summary is hidden instead of leaving a blank line under the title.
        summaryView.setVisibility(summary == null || summary.isEmpty() ? GONE : VISIBLE);
    }

    public CharSequence getSummary() {
        return summaryView.getText();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
        summaryView.setEnabled(enabled);
        // Half opacity marks a disabled row. A disabled view also does not fire its click
        // listener.
        setAlpha(enabled ? 1f : 0.5f);
    }

    public void setOnPreferenceClickListener(Preference.OnPreferenceClickListener listener) {
        clickListener = listener;
    }

    /** For the rows that take a value: switches and lists. */
    public void setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener listener) {
        changeListener = listener;
    }

    /** Hands the new value to the change listener; the row shows it whatever the listener returns. */
    protected void notifyChange(Object newValue) {
        if (changeListener != null) {
            // The Preference argument is always null here, so listeners must not use it.
            changeListener.onPreferenceChange(null, newValue);
        }
    }

    /** What a click does; subclasses open their own choice. */
    protected void onItemClick() {
        if (clickListener != null) {
            // ListSettingItem, MultiSelectListSettingItem and SwitchSettingItem call this first,
            // so the click listener runs before their dialog or toggle.
            clickListener.onPreferenceClick(null);
        }
    }
}
