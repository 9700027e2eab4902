/*
 * Tries a fixed list of vendor auto-start screens one by one, then falls back to the system
 * app-details page for this package. Every launch goes through start(), which turns a launch
 * failure into false instead of an exception.
 */
package zenvafen.doing.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens system screens where the user grants the app permissions.
 */
public class PermissionHelper {

    /** Vendor screens for auto-start / background launch, tried in order. */
    private static final String[][] AUTO_START_SCREENS = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity"},
            {"com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"},
    };

    /**
     * Opens the vendor's auto-start settings screen, or else the app's own settings page. Never
     * throws.
     */
    public static void openAutoStartSettings(Context context) {
        // Order matters: the first entry that both resolves and starts wins, and the rest are not
        // tried.
        for (String[] screen : AUTO_START_SCREENS) {
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the screen.
            Intent intent = new Intent().setComponent(new ComponentName(screen[0], screen[1]))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // resolveActivity filters out screens that do not exist on this device. A screen that
            // resolves but fails to start (for example, one that is not exported) makes start
            // return false, and the loop moves on.
            if (context.getPackageManager().resolveActivity(intent, 0) != null && start(context, intent))
                return;
        }
        // The fallback's result is ignored; if it fails too, nothing happens.
        start(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static boolean start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
