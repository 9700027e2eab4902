/*
 * Binds each listed switch of the preference XML to Storage. On creation each switch shows its
 * stored value, and every toggle is written back as text.
 */
package zenvafen.doing;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import zenvafen.doing.util.Storage;

/**
 * The older settings screen's switches. Each is stored through Storage as "true"/"false", where
 * the focus screen and the service read it; all default to on except super mode (pref_13).
 */
public class SettingFragment extends PreferenceFragment {

    static final String[] KEYS = {"pref_1", "pref_2", "pref_3", "pref_4", "pref_5", "pref_6",
            "pref_7", "pref_8", "pref_9", "pref_10", "pref_13"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_preferences);
        for (String key : KEYS) {
            // The cast requires every key in KEYS to be a SwitchPreference in setting_preferences.
            SwitchPreference preference = (SwitchPreference) findPreference(key);
            preference.setChecked(Storage.getBoolPref(getActivity(), key, !key.equals("pref_13")));
            preference.setOnPreferenceChangeListener((p, newValue) -> {
                // String.valueOf turns the Boolean into text. Returning true lets the switch take
                // the new state.
                Storage.savePref(getActivity(), key, String.valueOf(newValue));
                return true;
            });
        }
    }
}
