package h4;

import android.view.LayoutInflater;
import android.view.View;

import zenvafen.doing.R;

/**
 * View binding of layout font_dialog.
 */
public final class FontDialogBinding {

    private final View root;
    public final View systemFontItem;
    public final View systemFontCheck;
    public final View lightFontItem;
    public final View lightFontCheck;
    public final View songFontItem;
    public final View songFontCheck;
    public final View monoFontItem;
    public final View monoFontCheck;

    private FontDialogBinding(View root) {
        this.root = root;
        systemFontItem = root.findViewById(R.id.system_font_item);
        systemFontCheck = root.findViewById(R.id.system_font_check);
        lightFontItem = root.findViewById(R.id.light_font_item);
        lightFontCheck = root.findViewById(R.id.light_font_check);
        songFontItem = root.findViewById(R.id.song_font_item);
        songFontCheck = root.findViewById(R.id.song_font_check);
        monoFontItem = root.findViewById(R.id.mono_font_item);
        monoFontCheck = root.findViewById(R.id.mono_font_check);
    }

    public static FontDialogBinding inflate(LayoutInflater inflater) {
        return new FontDialogBinding(inflater.inflate(R.layout.font_dialog, null, false));
    }

    public View getRoot() {
        return root;
    }
}
