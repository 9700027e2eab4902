package h4;

import android.view.LayoutInflater;
import android.view.View;
import zenvafen.doing.views.setting.SwitchSettingItem;

import zenvafen.doing.R;

/**
 * View binding of layout todo_setting.
 */
public final class TodoSettingBinding {

    private final View root;
    public final SwitchSettingItem pref54Switch;
    public final SwitchSettingItem pref56Switch;
    public final SwitchSettingItem pref66Switch;
    public final SwitchSettingItem pref67Switch;

    private TodoSettingBinding(View root) {
        this.root = root;
        pref54Switch = root.findViewById(R.id.pref54_switch);
        pref56Switch = root.findViewById(R.id.pref56_switch);
        pref66Switch = root.findViewById(R.id.pref66_switch);
        pref67Switch = root.findViewById(R.id.pref67_switch);
    }

    public static TodoSettingBinding inflate(LayoutInflater inflater) {
        return new TodoSettingBinding(inflater.inflate(R.layout.todo_setting, null, false));
    }

    public View getRoot() {
        return root;
    }
}
