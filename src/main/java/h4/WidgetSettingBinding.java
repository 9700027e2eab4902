package h4;

import android.view.LayoutInflater;
import android.view.View;
import zenvafen.doing.views.setting.BasicSettingItem;
import zenvafen.doing.views.setting.SwitchSettingItem;

import zenvafen.doing.R;

/**
 * View binding of layout widget_setting.
 */
public final class WidgetSettingBinding {

    private final View root;
    public final SwitchSettingItem pref71Switch;
    public final BasicSettingItem sizeItem;
    public final SwitchSettingItem pref74Switch;
    public final SwitchSettingItem pref78Switch;
    public final SwitchSettingItem pref79Switch;
    public final BasicSettingItem colorItem;
    public final BasicSettingItem textSizeItem;

    private WidgetSettingBinding(View root) {
        this.root = root;
        pref71Switch = root.findViewById(R.id.pref71_switch);
        sizeItem = root.findViewById(R.id.size_item);
        pref74Switch = root.findViewById(R.id.pref74_switch);
        pref78Switch = root.findViewById(R.id.pref78_switch);
        pref79Switch = root.findViewById(R.id.pref79_switch);
        colorItem = root.findViewById(R.id.color_item);
        textSizeItem = root.findViewById(R.id.text_size_item);
    }

    public static WidgetSettingBinding inflate(LayoutInflater inflater) {
        return new WidgetSettingBinding(inflater.inflate(R.layout.widget_setting, null, false));
    }

    public View getRoot() {
        return root;
    }
}
