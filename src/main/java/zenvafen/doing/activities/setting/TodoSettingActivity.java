/*
 * Settings screen with four to-do switches. onCreate sets each switch from a stored boolean with
 * its own default: pref_54, pref_56 and pref_66 default to true, and pref_67 to false. It also
 * registers a listener that writes the new state back under the same key as the string "true" or
 * "false", which getBoolean reads on the next visit.
 */
package zenvafen.doing.activities.setting;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.preference.Preference;

import zenvafen.doing.R;

import h4.TodoSettingBinding;

import n4.DatabaseHelper;

import p4.BaseActivity;

public class TodoSettingActivity extends BaseActivity {

    public TodoSettingBinding binding;

    @Override
    public boolean isBackEnabled() {
        return true;
    }

    @Override
    public String getTitleText() {
        return getString(R.string.setting_title);
    }

    @Override
    public String getSubtitleText() {
        return getString(R.string.setting_todo_subtitle);
    }

    @Override
    public int getRightButtonType() {
        return RIGHT_BUTTON_NONE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = TodoSettingBinding.inflate(getLayoutInflater());
        getContentLayout().addView(binding.getRoot(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        binding.pref54Switch.setChecked(DatabaseHelper.getBoolean("pref_54", true), true);
        binding.pref54Switch.setOnPreferenceChangeListener(TodoSettingActivity::onToggleAutoPriorityChanged);
        binding.pref56Switch.setChecked(DatabaseHelper.getBoolean("pref_56", true), true);
        binding.pref56Switch.setOnPreferenceChangeListener((preference, newValue) -> {
            // The cast expects the switch to report a Boolean; a value of any other type throws
            // ClassCastException.
            DatabaseHelper.putString("pref_56", String.valueOf(((Boolean) newValue).booleanValue()));
            return false;
        });
        binding.pref67Switch.setChecked(DatabaseHelper.getBoolean("pref_67", false), true);
        binding.pref67Switch.setOnPreferenceChangeListener((preference, newValue) -> {
            DatabaseHelper.putString("pref_67", String.valueOf(((Boolean) newValue).booleanValue()));
            return false;
        });
        binding.pref66Switch.setChecked(DatabaseHelper.getBoolean("pref_66", true), true);
        binding.pref66Switch.setOnPreferenceChangeListener((preference, newValue) -> {
            DatabaseHelper.putString("pref_66", String.valueOf(((Boolean) newValue).booleanValue()));
            return false;
        });
    }

    /**
     * Listener for pref_54, static because it uses only DatabaseHelper and nothing from the
     * activity.
     */
    private static boolean onToggleAutoPriorityChanged(Preference preference, Object newValue) {
        DatabaseHelper.putString("pref_54", String.valueOf(((Boolean) newValue).booleanValue()));
        return false;
    }
}
