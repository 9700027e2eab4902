package h4;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;

import zenvafen.doing.R;

/**
 * View binding of layout app_whitelist.
 */
public final class AppWhitelistBinding {

    private final View root;
    public final EditText searchInput;
    public final View loadingView;
    public final RecyclerView appList;

    private AppWhitelistBinding(View root) {
        this.root = root;
        searchInput = root.findViewById(R.id.search_input);
        loadingView = root.findViewById(R.id.loading_view);
        appList = root.findViewById(R.id.app_list);
    }

    public static AppWhitelistBinding inflate(LayoutInflater inflater) {
        return new AppWhitelistBinding(inflater.inflate(R.layout.app_whitelist, null, false));
    }

    public View getRoot() {
        return root;
    }
}
