package h4;

import android.view.LayoutInflater;
import android.view.View;
import zenvafen.doing.views.setting.SwitchSettingItem;

import zenvafen.doing.R;

/**
 * View binding of layout toggle_dialog.
 */
public final class ToggleDialogBinding {

    private final View root;
    public final SwitchSettingItem pref42Switch;
    public final SwitchSettingItem pref43Switch;
    public final SwitchSettingItem pref58Switch;

    private ToggleDialogBinding(View root) {
        this.root = root;
        pref42Switch = root.findViewById(R.id.pref42_switch);
        pref43Switch = root.findViewById(R.id.pref43_switch);
        pref58Switch = root.findViewById(R.id.pref58_switch);
    }

    public static ToggleDialogBinding inflate(LayoutInflater inflater) {
        return new ToggleDialogBinding(inflater.inflate(R.layout.toggle_dialog, null, false));
    }

    public View getRoot() {
        return root;
    }
}
