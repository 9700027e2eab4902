/*
 * Shows the installed packages in a list and lets the user tick packages into a whitelist that is
 * stored as one string under "pref_24". onCreate parses that string into whitelist and starts
 * AppListLoader on a new thread. The loader fills apps, then posts showList back through handler,
 * and only showList attaches the adapter. A search box sets keyword after a 500 ms pause, and the
 * adapter then hides rows that do not match. Tapping a row flips that app's flag in apps, edits
 * whitelist and rewrites the whole stored string.
 */
package zenvafen.doing.activities.setting;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import zenvafen.doing.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import h4.AppWhitelistBinding;

import m4.AppInfo;

import n4.DatabaseHelper;

import p4.BaseActivity;

public class AppWhitelistActivity extends BaseActivity {

    public AppWhitelistBinding binding;
    /**
     * Filled by AppListLoader on the background thread; the adapter reads it only once showList
     * has attached it.
     */
    ArrayList<AppInfo> apps;
    /**
     * Package names in stored order; toggleWhitelist appends new names to the end and removes the
     * first equal entry.
     */
    ArrayList<String> whitelist;
    public Handler handler;
    AppListAdapter adapter;
    LinearLayoutManager layoutManager;
    /**
     * An empty keyword means no filtering; only the delayed check in the search watcher sets it.
     */
    String keyword = "";

    @Override
    public String getTitleText() {
        return getString(R.string.setting_whitelist_title);
    }

    @Override
    public boolean isBackEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.binding = AppWhitelistBinding.inflate(this.getLayoutInflater());
        this.getContentLayout().addView(this.binding.getRoot(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Created on the main thread, so anything the loader thread posts here runs on the UI
        // thread, where views may be touched.
        this.handler = new Handler();
        this.adapter = new AppListAdapter(this);
        this.layoutManager = new LinearLayoutManager(this);

        String whitelistStr = DatabaseHelper.getString("pref_24", "");
        this.whitelist = new ArrayList<>();
        String[] entries;
        // If the stored value holds a newline, entries are split on newlines; otherwise they are
        // split on commas. Writes always use commas with a trailing one: for example "a,b," splits
        // to [a, b], because split drops trailing empty strings.
        if (!whitelistStr.contains("\n"))
            entries = whitelistStr.split(",");
        else
            entries = whitelistStr.split("\n");
        this.whitelist.addAll(Arrays.asList(entries));
        new Thread(new AppListLoader()).start();

        binding.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Captures the text as it is after this edit; each edit schedules its own delayed
                // check.
                String text = binding.searchInput.getText().toString();
                // 输入停止 500ms 后再过滤
                new Handler().postDelayed(() -> {
                    // Only the last edit in a burst passes. If "a" and then "ab" are typed within
                    // 500 ms, the check for "a" finds "ab" in the box and skips, so only "ab"
                    // filters.
                    if (text.equals(binding.searchInput.getText().toString())) {
                        keyword = binding.searchInput.getText().toString();
                        adapter.refresh();
                    }
                }, 500);
            }
        });
    }

    @Override
    public String getSubtitleText() {
        return getString(R.string.setting_whitelist_subtitle);
    }

    @Override
    public int getRightButtonType() {
        return RIGHT_BUTTON_NONE;
    }

    public class AppListLoader implements Runnable {

        @Override
        public void run() {
            apps = new ArrayList<>();
            PackageManager pm = getPackageManager();
            List<PackageInfo> packageList = pm.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES);
            outer:
            for (PackageInfo item : packageList) {
                // A package whose label or icon fails to load is left out of the list by the empty
                // catch.
                try {
                    AppInfo info = new AppInfo();
                    info.setPackageName(item.packageName);
                    info.setLabel(item.applicationInfo.loadLabel(pm).toString());
                    info.setIcon(item.applicationInfo.loadIcon(pm));
                    info.setWhitelisted(false);

                    // 已在白名单中的应用排在最前
                    for (int i = 0; i < whitelist.size(); i++) {
                        if (whitelist.get(i).equals(item.packageName)) {
                            info.setWhitelisted(true);
                            // Each whitelisted app is inserted at index 0, so whitelisted apps
                            // lead the list, in reverse of their order in packageList. continue
                            // outer skips the append at the end.
                            apps.add(0, info);
                            continue outer;
                        }
                    }

                    apps.add(info);
                } catch (Exception ignored) {
                }
            }

            // Views may only be touched on the UI thread, so showList is posted to handler instead
            // of being called here.
            handler.post(AppListLoader.this::showList);
        }

        private void showList() {
            // The adapter is attached only here, after apps is complete, because getItemCount and
            // onBindViewHolder read apps.
            binding.appList.setLayoutManager(layoutManager);
            binding.appList.setAdapter(adapter);
            binding.loadingView.setVisibility(View.GONE);
            binding.appList.setVisibility(View.VISIBLE);
        }
    }

    class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {

        private final LayoutInflater inflater;

        public AppListAdapter(Context context) {

            inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.whitelist_item, parent, false);
            return new AppViewHolder(view);
        }

        public void refresh() {
            // Rebinds every row so each one applies the current keyword. The item count does not
            // change, because filtering hides rows instead of removing them.
            AppWhitelistActivity.this.adapter.notifyItemRangeChanged(0, apps.size());
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        @Override
        public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
            ViewGroup.LayoutParams params = holder.root.getLayoutParams();
            String pkg = apps.get(position).getPackageName();
            String label = apps.get(position).getLabel();
            // Matching is a case-sensitive substring test on the label or the package name. With
            // keyword "mail", a row labelled "Gmail" stays visible, while one labelled "Mail" is
            // hidden unless its package name contains "mail".
            if (!keyword.equals("") && !label.contains(keyword) && !pkg.contains(keyword)) {
                holder.root.setVisibility(View.GONE);
                // A hidden row is collapsed to zero size so it leaves no gap. The else branch
                // restores the size for a recycled holder that was hidden earlier.
                params.height = 0;
                params.width = 0;
                return;
            } else {
                holder.root.setVisibility(View.VISIBLE);
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            holder.appIcon.setImageDrawable(apps.get(position).getIcon());
            holder.labelView.setText(label);
            holder.packageView.setText(pkg);
            boolean whitelisted = apps.get(position).isWhitelisted();
            holder.statusIcon.setImageResource(whitelisted ? R.drawable.setting_checked : R.drawable.setting_unchecked);

            // The listener captures the flag as it was bound. toggleWhitelist calls
            // notifyItemChanged, which rebinds the row, so the next tap sees the new value.
            holder.root.setOnClickListener(view -> toggleWhitelist(whitelisted, pkg, position, view));
        }

        /**
         * 切换白名单
         *
         * @param pkg      应用包名
         * @param position 应用位置
         * @param view     被点击的view
         */
        private void toggleWhitelist(boolean checked, String pkg, int position, View view) {
            if (checked) {
                // 需要删除白名单的项
                for (int i = 0; i < whitelist.size(); i++) {
                    // Removes only the first equal entry and stops.
                    if (whitelist.get(i).equals(pkg)) {
                        whitelist.remove(i);
                        break;
                    }
                }
            } else {
                whitelist.add(apps.get(position).getPackageName());
            }

            // The in-memory flag is flipped before the rebind so the status icon and the listener
            // pick up the new state.
            apps.get(position).setWhitelisted(!checked);
            notifyItemChanged(position);

            // The whole list is rewritten on every toggle, with each entry followed by a comma:
            // for example [a, b] becomes "a,b,".
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < whitelist.size(); i++)
                sb.append(whitelist.get(i)).append(",");

            DatabaseHelper.putString("pref_24", sb.toString());
        }

        /**
         * Holds each row's views, looked up once when the row is inflated, so binding does not
         * search the view tree again.
         */
        class AppViewHolder extends RecyclerView.ViewHolder {

            ImageView appIcon;
            TextView labelView;
            TextView packageView;
            ImageView statusIcon;
            RelativeLayout root;

            public AppViewHolder(@NonNull View itemView) {
                super(itemView);

                this.root = itemView.findViewById(R.id.whitelist_row);
                this.statusIcon = itemView.findViewById(R.id.whitelist_status);
                this.appIcon = itemView.findViewById(R.id.whitelist_icon);
                this.labelView = itemView.findViewById(R.id.item_name);
                this.packageView = itemView.findViewById(R.id.whitelist_package);
            }
        }
    }
}
