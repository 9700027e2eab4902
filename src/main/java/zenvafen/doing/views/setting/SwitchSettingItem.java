/*
 * Adds a SwitchCompat at the end of the row and changes it only from the row's click, through the
 * parent's notifyChange.
 */
package zenvafen.doing.views.setting;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * A settings row with a switch. A click offers the opposite state to the change listener (as a
 * Boolean) and the switch shows it whatever the listener returns: the listener stores the value.
 */
public class SwitchSettingItem extends BasicSettingItem {

    private final SwitchCompat switchView;

    public SwitchSettingItem(Context context) {
        this(context, null);
    }

    public SwitchSettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        switchView = new SwitchCompat(context);
        // The switch takes no clicks or focus itself, so taps reach the row and every change goes
        // through onItemClick.
        switchView.setClickable(false);
        switchView.setFocusable(false);
        addView(switchView);
    }

    public boolean isChecked() {
        return switchView.isChecked();
    }

    public void setChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    /** Sets the state; without animate the switch jumps to it. */
    public void setChecked(boolean checked, boolean animate) {
        switchView.setChecked(checked);
        if (!animate) {
            // jumpDrawablesToCurrentState skips the switch's transition, so the new state shows at
            // once.
            switchView.jumpDrawablesToCurrentState();
        }
    }

    @Override
    protected void onItemClick() {
        super.onItemClick();
        boolean newValue = !isChecked();
        // The listener is told before the switch moves, so isChecked still returns the old state
        // while it runs. Turning off to on passes Boolean true while isChecked is still false.
        notifyChange(newValue);
        setChecked(newValue, true);
    }
}
