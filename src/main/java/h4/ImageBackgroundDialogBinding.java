package h4;

import android.view.LayoutInflater;
import android.view.View;
import zenvafen.doing.views.setting.BasicSettingItem;
import zenvafen.doing.views.setting.SwitchSettingItem;

import zenvafen.doing.R;

/**
 * View binding of layout image_background_dialog.
 */
public final class ImageBackgroundDialogBinding {

    private final View root;
    public final BasicSettingItem chooseImagePreference;
    public final SwitchSettingItem showBackgroundSwitch;
    public final BasicSettingItem deleteBackgroundPreference;
    public final BasicSettingItem backgroundDeepPreference;

    private ImageBackgroundDialogBinding(View root) {
        this.root = root;
        chooseImagePreference = root.findViewById(R.id.choose_image_preference);
        showBackgroundSwitch = root.findViewById(R.id.show_background_switch);
        deleteBackgroundPreference = root.findViewById(R.id.delete_background_preference);
        backgroundDeepPreference = root.findViewById(R.id.background_deep_preference);
    }

    public static ImageBackgroundDialogBinding inflate(LayoutInflater inflater) {
        return new ImageBackgroundDialogBinding(inflater.inflate(R.layout.image_background_dialog, null, false));
    }

    public View getRoot() {
        return root;
    }
}
