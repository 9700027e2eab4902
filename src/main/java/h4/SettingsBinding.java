package h4;

import android.view.LayoutInflater;
import android.view.View;
import zenvafen.doing.views.setting.BasicSettingItem;
import zenvafen.doing.views.setting.ListSettingItem;
import zenvafen.doing.views.setting.MultiSelectListSettingItem;
import zenvafen.doing.views.setting.SwitchSettingItem;

import zenvafen.doing.R;

/**
 * View binding of layout settings.
 */
public final class SettingsBinding {

    private final View root;
    public final SwitchSettingItem pref2Switch;
    public final MultiSelectListSettingItem entriesPreference;
    public final BasicSettingItem ringtonePreference;
    public final ListSettingItem pref11Preference;
    public final BasicSettingItem whitelistPreference;
    public final SwitchSettingItem pref68Switch;
    public final BasicSettingItem imageBackgroundPreference;
    public final BasicSettingItem colorPreference;
    public final BasicSettingItem togglePreference;
    public final SwitchSettingItem pref39Switch;
    public final BasicSettingItem pref40Preference;
    public final BasicSettingItem fontPreference;
    public final BasicSettingItem fontSizePreference;
    public final BasicSettingItem backgroundStylePreference;
    public final SwitchSettingItem pref50Switch;
    public final BasicSettingItem recordLimitPreference;
    public final BasicSettingItem whiteNoisePreference;
    public final SwitchSettingItem pref77Switch;

    private SettingsBinding(View root) {
        this.root = root;
        pref2Switch = root.findViewById(R.id.pref2_switch);
        entriesPreference = root.findViewById(R.id.entries_preference);
        ringtonePreference = root.findViewById(R.id.ringtone_preference);
        pref11Preference = root.findViewById(R.id.pref11_preference);
        whitelistPreference = root.findViewById(R.id.whitelist_preference);
        pref68Switch = root.findViewById(R.id.pref68_switch);
        imageBackgroundPreference = root.findViewById(R.id.image_background_preference);
        colorPreference = root.findViewById(R.id.color_preference);
        togglePreference = root.findViewById(R.id.toggle_preference);
        pref39Switch = root.findViewById(R.id.pref39_switch);
        pref40Preference = root.findViewById(R.id.pref40_preference);
        fontPreference = root.findViewById(R.id.font_preference);
        fontSizePreference = root.findViewById(R.id.font_size_preference);
        backgroundStylePreference = root.findViewById(R.id.background_style_preference);
        pref50Switch = root.findViewById(R.id.pref50_switch);
        recordLimitPreference = root.findViewById(R.id.record_limit_preference);
        whiteNoisePreference = root.findViewById(R.id.white_noise_preference);
        pref77Switch = root.findViewById(R.id.pref77_switch);
    }

    public static SettingsBinding inflate(LayoutInflater inflater) {
        return new SettingsBinding(inflater.inflate(R.layout.settings, null, false));
    }

    public View getRoot() {
        return root;
    }
}
