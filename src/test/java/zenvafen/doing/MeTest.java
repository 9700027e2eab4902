package zenvafen.doing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import zenvafen.doing.activities.about.AboutActivity;
import zenvafen.doing.activities.focusing.MyAccessibilityService;
import zenvafen.doing.activities.perm.PermissionActivity;

@RunWith(RobolectricTestRunner.class)
public class MeTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent clickAndNext(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void aboutShowsVersionAndOpensLinksOrToasts() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1.0", text(about, R.id.version));
        Intent qq = clickAndNext(about, R.id.joinQQ);
        assertEquals(Intent.ACTION_VIEW, qq.getAction());
        assertEquals("https://jq.qq.com/?_wv=1027&k=0000000", qq.getDataString());
        assertEquals("QQ群：123456789", ShadowToast.getTextOfLatestToast());
        assertEquals("https://www.coolapk.com/apk/com.example.app", clickAndNext(about, R.id.coolapk).getDataString());
        Intent mail = clickAndNext(about, R.id.email);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@mail.example", mail.getDataString());
        assertEquals(Intent.ACTION_VIEW, clickAndNext(about, R.id.pay).getAction());

        shadowOf(about.getApplication()).checkActivities(true);   // no app handles the links
        about.findViewById(R.id.pay).performClick();
        assertEquals("您未安装可以打开网页的应用呢(～﹃～)~zZ", ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.email).performClick();
        assertEquals("您未安装可以发送邮件的应用呢(～﹃～)~zZ", ShadowToast.getTextOfLatestToast());
    }

    /** Usage access as on a device before the user grants it (Robolectric allows every op by default). */
    static void setUsageAccess(Context context, int mode) {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), mode);
    }

    @Test
    public void permissionRowsShowStateOpenSettingsAndRefresh() {
        setUsageAccess(RuntimeEnvironment.getApplication(), AppOpsManager.MODE_DEFAULT);
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity perm = controller.get();
        int[] texts = {R.id.useText, R.id.batteryText, R.id.notificationText, R.id.accessibilityText};
        for (int id : texts)
            assertEquals("未授权", text(perm, id));

        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, clickAndNext(perm, R.id.use).getAction());
        Intent battery = clickAndNext(perm, R.id.battery);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:zenvafen.doing", battery.getDataString());
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                clickAndNext(perm, R.id.notification).getAction());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, clickAndNext(perm, R.id.accessibility).getAction());

        // granted in the settings screens: the refresh button, then coming back, show it
        String pkg = perm.getPackageName();
        setUsageAccess(perm, AppOpsManager.MODE_ALLOWED);
        shadowOf((PowerManager) perm.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(pkg, true);
        Settings.Secure.putString(perm.getContentResolver(), "enabled_notification_listeners", pkg + "/.Listener");
        perm.findViewById(R.id.refresh).performClick();
        assertEquals("已授权", text(perm, R.id.useText));
        assertEquals("已授权", text(perm, R.id.batteryText));
        assertEquals("已授权", text(perm, R.id.notificationText));
        assertEquals("未授权", text(perm, R.id.accessibilityText));
        try {
            MyAccessibilityService.instance = Robolectric.setupService(MyAccessibilityService.class);
            controller.pause().resume();
            assertEquals("已授权", text(perm, R.id.accessibilityText));
        } finally {
            MyAccessibilityService.instance = null;
        }
    }
}
