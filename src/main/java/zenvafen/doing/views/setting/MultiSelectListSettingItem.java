/*
 * Keeps the labels and a parallel array of flags. The flags array is always replaced, never
 * changed in place, and callers only ever get copies. A click lets the user edit a copy in the
 * dialog, and only OK stores it.
 */
package zenvafen.doing.views.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

import zenvafen.doing.R;

/**
 * A settings row with a multiple choice. Entries come from app:entries or setEntries; the
 * selection is given as 1-based entry positions ("1", "3"). "OK" hands the change listener one
 * flag per entry (boolean[]) and keeps that selection, whatever the listener returns.
 */
public class MultiSelectListSettingItem extends BasicSettingItem {

    /**
     * volatile so that a write from another thread is seen by the UI thread's next read.
     */
    private volatile CharSequence[] entries;
    private volatile boolean[] checked;

    public MultiSelectListSettingItem(Context context) {
        this(context, null);
    }

    public MultiSelectListSettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
        CharSequence[] fromXml = a.getTextArray(R.styleable.SettingItem_entries);
        a.recycle();
        setEntries(fromXml == null ? new CharSequence[0] : fromXml);
    }

    /** Stores the data only, so it may be called from any thread. */
    public void setEntries(CharSequence[] labels) {
        // The labels are cloned and every flag is reset to unchecked, so any earlier selection is
        // lost; setSelectEntries has to follow.
        entries = labels.clone();
        checked = new boolean[labels.length];
    }

    /** Selects the entries at these 1-based positions; null or unknown positions are skipped. */
    public void setSelectEntries(String[] positions) {
        // The flags are sized to the current entries, so setEntries must come first. Example: with
        // three entries, {"1", "3", "7", "x"} gives {true, false, true}, because 7 is out of range
        // and x fails to parse.
        boolean[] flags = new boolean[entries.length];
        for (String position : positions) {
            try {
                int i = Integer.parseInt(position) - 1;
                if (i >= 0 && i < flags.length) {
                    flags[i] = true;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        // The whole array is swapped in one write, so a reader never sees a half-built selection.
        checked = flags;
    }

    public boolean[] getSelected() {
        // Returns a copy, so callers cannot change the stored selection.
        return checked.clone();
    }

    @Override
    protected void onItemClick() {
        super.onItemClick();
        // The dialog works on a copy, so Cancel or dismissing the dialog leaves checked untouched.
        boolean[] choice = checked.clone();
        new AlertDialog.Builder(getContext())
                .setTitle(titleView.getText())
                .setMultiChoiceItems(entries, choice, (dialog, which, isChecked) -> choice[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The selection is stored and passed on as separate copies, so changes the
                    // listener makes to its array do not reach the stored selection.
                    checked = choice.clone();
                    notifyChange(choice.clone());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
