package h4;

import android.view.LayoutInflater;
import android.view.View;
import zenvafen.doing.views.setting.BasicSettingItem;

import zenvafen.doing.R;

/**
 * View binding of layout ringtone_dialog.
 */
public final class RingtoneDialogBinding {

    private final View root;
    public final BasicSettingItem pickRingtonePreference;
    public final BasicSettingItem deleteRingtonePreference;
    public final BasicSettingItem testRingtonePreference;

    private RingtoneDialogBinding(View root) {
        this.root = root;
        pickRingtonePreference = root.findViewById(R.id.pick_ringtone_preference);
        deleteRingtonePreference = root.findViewById(R.id.delete_ringtone_preference);
        testRingtonePreference = root.findViewById(R.id.test_ringtone_preference);
    }

    public static RingtoneDialogBinding inflate(LayoutInflater inflater) {
        return new RingtoneDialogBinding(inflater.inflate(R.layout.ringtone_dialog, null, false));
    }

    public View getRoot() {
        return root;
    }
}
