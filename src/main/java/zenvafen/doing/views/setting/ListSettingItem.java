/*
 * Reads labels and values from XML once. On a click it shows a single-choice dialog; the picked
 * value is converted, reported, remembered and shown as the summary.
 */
package zenvafen.doing.views.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

import zenvafen.doing.R;

/**
 * A settings row with a single choice from app:entries. The change listener gets the chosen
 * entry's value from app:entryValues as an Integer; the summary then shows the chosen entry,
 * whatever the listener returns.
 */
public class ListSettingItem extends BasicSettingItem {

    private CharSequence[] entries;
    private CharSequence[] entryValues;
    /**
     * Index into entries of the current choice. -1 means none, so the dialog opens with nothing
     * checked.
     */
    private int selected = -1;

    public ListSettingItem(Context context) {
        this(context, null);
    }

    public ListSettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
        entries = a.getTextArray(R.styleable.SettingItem_entries);
        entryValues = a.getTextArray(R.styleable.SettingItem_entryValues);
        a.recycle();
    }

    @Override
    protected void onItemClick() {
        super.onItemClick();
        new AlertDialog.Builder(getContext())
                .setTitle(titleView.getText())
                .setSingleChoiceItems(entries, selected, (dialog, which) -> {
                    // Picking an item closes the dialog at once; there is no confirm button.
                    dialog.dismiss();
                    // entryValues must be integer strings, at the same positions as entries. With
                    // entries {Small, Large} and values {12, 18}, picking Large sends Integer 18
                    // and the summary becomes Large. The listener runs before selected and the
                    // summary are updated, so getSummary still returns the old choice inside the
                    // listener.
                    notifyChange(Integer.valueOf(entryValues[which].toString()));
                    selected = which;
                    setSummary(entries[which].toString());
                })
                .show();
    }
}
