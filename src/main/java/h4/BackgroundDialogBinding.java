package h4;

import android.view.LayoutInflater;
import android.view.View;

import zenvafen.doing.R;

/**
 * View binding of layout background_dialog.
 */
public final class BackgroundDialogBinding {

    private final View root;
    public final View systemItem;
    public final View systemCheck;
    public final View songItem;
    public final View songCheck;

    private BackgroundDialogBinding(View root) {
        this.root = root;
        systemItem = root.findViewById(R.id.system_item);
        systemCheck = root.findViewById(R.id.system_check);
        songItem = root.findViewById(R.id.song_item);
        songCheck = root.findViewById(R.id.song_check);
    }

    public static BackgroundDialogBinding inflate(LayoutInflater inflater) {
        return new BackgroundDialogBinding(inflater.inflate(R.layout.background_dialog, null, false));
    }

    public View getRoot() {
        return root;
    }
}
