package h4;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import zenvafen.doing.R;

/**
 * View binding of layout record_limit_dialog.
 */
public final class RecordLimitDialogBinding {

    private final View root;
    public final EditText limitInput;

    private RecordLimitDialogBinding(View root) {
        this.root = root;
        limitInput = root.findViewById(R.id.limit_input);
    }

    public static RecordLimitDialogBinding inflate(LayoutInflater inflater) {
        return new RecordLimitDialogBinding(inflater.inflate(R.layout.record_limit_dialog, null, false));
    }

    public View getRoot() {
        return root;
    }
}
