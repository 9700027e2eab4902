package h4;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import zenvafen.doing.R;

/**
 * View binding of layout font_size_dialog.
 */
public final class FontSizeDialogBinding {

    private final View root;
    public final TextView previewText;
    public final SeekBar sizeSeekBar;

    private FontSizeDialogBinding(View root) {
        this.root = root;
        previewText = root.findViewById(R.id.preview_text);
        sizeSeekBar = root.findViewById(R.id.size_seek_bar);
    }

    public static FontSizeDialogBinding inflate(LayoutInflater inflater) {
        return new FontSizeDialogBinding(inflater.inflate(R.layout.font_size_dialog, null, false));
    }

    public View getRoot() {
        return root;
    }
}
