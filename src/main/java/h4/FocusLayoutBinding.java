package h4;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import zenvafen.doing.R;

/** View binding of layout focus_layout (the screen-off clock). */
public class FocusLayoutBinding {

    private final View root;
    public final View contentLayout;
    public final TextView timeText;
    public final TextView stateText;
    public final TextView dateText;

    private FocusLayoutBinding(View root) {
        this.root = root;
        contentLayout = root.findViewById(R.id.content_layout);
        timeText = root.findViewById(R.id.time_text);
        stateText = root.findViewById(R.id.state_text);
        dateText = root.findViewById(R.id.date_text);
    }

    public static FocusLayoutBinding inflate(LayoutInflater inflater) {
        return new FocusLayoutBinding(inflater.inflate(R.layout.focus_layout, null, false));
    }

    public View getRoot() {
        return root;
    }
}
