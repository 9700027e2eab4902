/*
 * Shows whether the app holds four special permissions (usage access, exemption from battery
 * optimization, notification listener access and a running accessibility service), and wires each
 * row's button to the system settings screen where the user can grant it. refreshPermissionStatus
 * reads each current state, sets the button status and the label text, and binds the click
 * handlers again. It runs on every onResume, so coming back from a settings screen shows the new
 * state, and again whenever the refresh button is tapped. The battery and notification checks run
 * only on API 23 and up, where the battery row's container is made visible.
 */
package zenvafen.doing.activities.perm;

import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import zenvafen.doing.R;
import zenvafen.doing.activities.focusing.MyAccessibilityService;
import zenvafen.doing.views.BaseActivity;
import zenvafen.doing.views.SuperButton;

public class PermissionActivity extends BaseActivity {

    public void refreshPermissionStatus() {
        // Check whether the usage statistics permission is granted.
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);

        // checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts as granted,
        // so MODE_DEFAULT, MODE_IGNORED or MODE_ERRORED all show as not granted.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName());
        boolean granted = mode == AppOpsManager.MODE_ALLOWED;

        SuperButton use = findViewById(R.id.use);
        TextView useText = findViewById(R.id.useText);
        // Status 1 marks granted and 2 marks not granted; every row below uses the same mapping
        // and the same two label strings.
        use.setStatus(granted?1:2);
        useText.setText(granted?"已授权":"未授权");
        use.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(PermissionActivity.this, "请找到Doing++，并单击以给予权限。", Toast.LENGTH_LONG).show();
                // The new state appears because onResume calls this method again when the user
                // returns from the settings screen.
                startActivityForResult(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS), 1);
            }
        });

        // isIgnoringBatteryOptimizations and the request-ignore-optimizations intent need API 23,
        // so both rows are only checked and shown from that level.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LinearLayout batteryLL = findViewById(R.id.batteryLL);
            batteryLL.setVisibility(View.VISIBLE);

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

            SuperButton battery = findViewById(R.id.battery);
            TextView batteryText = findViewById(R.id.batteryText);
            // The exemption is queried twice, once for the status and once for the label; both
            // calls read the same system state.
            battery.setStatus(powerManager.isIgnoringBatteryOptimizations(getPackageName())?1:2);
            batteryText.setText(powerManager.isIgnoringBatteryOptimizations(getPackageName())?"已授权":"未授权");
            battery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        // The package URI makes the system dialog ask about this app rather than
                        // show a general list.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                        Toast.makeText(PermissionActivity.this, getResources().getString(R.string.power_dialog_content), Toast.LENGTH_LONG).show();
                    } catch (ActivityNotFoundException e) {
                    }
                }
            });

            SuperButton notification = findViewById(R.id.notification);
            TextView notificationText = findViewById(R.id.notificationText);
            String pkgName = getPackageName();
            // The secure setting holds the enabled listeners as one string of component names. A
            // substring test for the package name decides the state, so any listener component of
            // this package counts, and a null value counts as not granted.
            String enabledListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
            boolean isGranted = enabledListeners != null && enabledListeners.contains(pkgName);
            notification.setStatus(isGranted?1:2);
            notificationText.setText(isGranted?"已授权":"未授权");
            notification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(PermissionActivity.this, "请找到并给予Doing++通知权限", Toast.LENGTH_LONG).show();
                    try {
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        try {
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Fallback when no activity handles the standard action: target the
                            // system Settings notification-access activity by class name, with an
                            // extra that names the fragment to open.
                            ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity");
                            intent.setComponent(cn);
                            intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
                            startActivity(intent);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
        }

        SuperButton accessibility = findViewById(R.id.accessibility);
        TextView accessibilityText = findViewById(R.id.accessibilityText);
        // The state comes from MyAccessibilityService.isRunning(), called once for the status and
        // once for the label.
        accessibility.setStatus(MyAccessibilityService.isRunning()?1:2);
        accessibilityText.setText(MyAccessibilityService.isRunning()?"已授权":"未授权");
        accessibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(PermissionActivity.this, "请找到Doing++，并单击以给予权限。该权限仅作超级专注模式使用。", Toast.LENGTH_LONG).show();
                try {
                    startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                } catch (Exception e) {
                    // If the accessibility settings screen can't be opened, the general settings
                    // screen is opened instead.
                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_permission);

        // The refresh button lets the user check all rows again without leaving the screen.
        SuperButton refresh = findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshPermissionStatus();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate on first display and on every return to this screen, so the rows
        // always reflect the latest state.
        refreshPermissionStatus();
    }

}
