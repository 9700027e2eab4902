/*
 * Exercises the Me page and the screens it opens: login, registration and logout against a server
 * started in each test, and export and import of focus modes through the clipboard. It also covers
 * super mode gated by usage access, themes, the About screen and the permission screen. openMePage
 * starts MainActivity on the Me page with prefs set beforehand. click() reads the started intent
 * from the shadow of shown, so shown must be set first. View lookup and waiting on worker threads
 * reuse HomeScreenTest's helpers, and tearDown clears the static user and accessibility instance.
 */
package zenvafen.doing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zenvafen.doing.HomeScreenTest.find;
import static zenvafen.doing.HomeScreenTest.findText;
import static zenvafen.doing.HomeScreenTest.text;
import static zenvafen.doing.HomeScreenTest.waitFor;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import zenvafen.doing.activities.about.AboutActivity;
import zenvafen.doing.activities.account.LoginActivity;
import zenvafen.doing.activities.focusing.MyAccessibilityService;
import zenvafen.doing.activities.home.MainActivity;
import zenvafen.doing.activities.perm.PermissionActivity;
import zenvafen.doing.activities.setting.SettingActivity;
import zenvafen.doing.data.MeFragment;
import zenvafen.doing.model.User;
import zenvafen.doing.util.Storage;
import zenvafen.doing.views.SuperButton;

@RunWith(RobolectricTestRunner.class)
public class MeTest {

    /**
     * The export wraps its payload in this marker at both ends, and the invalid import input below
     * is built the same way.
     */
    private static final String TAG = "[Doing++专注模式]";
    private final DoingApplication app = (DoingApplication) RuntimeEnvironment.getApplication();
    /**
     * Activity whose started intents click() reads; each test sets it before calling click().
     */
    private Activity shown;

    @After
    public void tearDown() {
        DoingApplication.currentUser = new User();
        MyAccessibilityService.instance = null;
    }

    /** Starts the home screen on the Me page and returns the page's view. */
    private View openMePage() {
        // startCount 3 keeps the first-launch prompt from covering the page, and pref_14 "4" opens
        // the home screen on the Me page.
        Storage.savePref(app, "startCount", "3");
        Storage.savePref(app, "pref_23", "false");
        Storage.savePref(app, "pref_14", "4");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shown = home;
        // Scans the fragments attached to the home screen for the MeFragment instance and returns
        // its view.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments())
            if (fragment instanceof MeFragment)
                return fragment.getView();
        throw new AssertionError("no Me page");
    }

    /** Clicks the view; returns the class, or action and data, of the screen it starts. */
    private String click(View root, int id) {
        root.findViewById(id).performClick();
        Intent next = shadowOf(shown).getNextStartedActivity();
        // An explicit intent gives its class name. An implicit one gives its action and data,
        // which reads "null" when there is no data.
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction() + " " + next.getDataString();
    }

    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void typeAndFinish(Activity login, String account, String password) {
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // The finish button submits the form with whatever was typed.
        login.findViewById(R.id.finish).performClick();
    }

    static void setUsageAccess(Context context, int mode) {   // Robolectric allows every app-op by default
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), mode);
    }

    @Test
    public void loginShowsAccountInHeaderAndLogoutClearsIt() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            server.addAccount("me@mail.example", "secret");
            View me = openMePage();
            assertEquals("未登录", text(me, R.id.username));
            // The placeholder drawable is kept so the test can later detect that the avatar has
            // replaced it.
            Drawable placeholder = ((android.widget.ImageView) me.findViewById(R.id.head)).getDrawable();
            assertEquals(R.drawable.ic_account, shadowOf(placeholder).getCreatedFromResId());
            me.findViewById(R.id.user).performClick();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                    shadowOf(shown).getNextStartedActivity()).setup().get();
            // A single space counts as empty input and is refused with a toast before any request
            // is made.
            typeAndFinish(login, " ", "secret");
            assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
            // A password containing & is refused locally with its own toast.
            typeAndFinish(login, "me@mail.example", "a&b");
            assertEquals("请不要输入特殊字符 &", ShadowToast.getTextOfLatestToast());
            // A wrong password is reported after the server replies on a worker thread, hence the
            // wait.
            typeAndFinish(login, "me@mail.example", "wrong");
            waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));

            typeAndFinish(login, "me@mail.example", "secret");
            // A successful login finishes the login screen and stores the account and password.
            waitFor(login::isFinishing);
            assertEquals("me@mail.example", Storage.getStringPref(app, "pref_26", ""));
            assertEquals("secret", Storage.getStringPref(app, "pref_27", ""));
            // The name shown is the part of the account before the @ sign.
            assertEquals("me", text(me, R.id.username));
            waitFor(() -> ((android.widget.ImageView) me.findViewById(R.id.head)).getDrawable() != placeholder);

            me.findViewById(R.id.user).performClick();               // log out
            clickPositive();
            // The concatenation is empty only if both prefs were set to empty strings; a removed
            // pref would read null and add the text null.
            assertEquals("", Storage.getStringPref(app, "pref_26", null) + Storage.getStringPref(app, "pref_27", null));
            assertEquals(-1, DoingApplication.currentUser.getUid());
            assertEquals("未登录", text(me, R.id.username));
        } finally {
            server.stop();
        }
    }

    @Test
    public void unknownEmailAsksToRegisterAndRegisters() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            typeAndFinish(login, "new@mail.example", "pw");
            // An unknown account makes the login screen offer registration in a dialog, whose
            // confirm button registers the account.
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            clickPositive();
            waitFor(() -> "注册成功，请尝试重新登录".equals(ShadowToast.getTextOfLatestToast()));
            // After registering, the same credentials log in and finish the screen.
            typeAndFinish(login, "new@mail.example", "pw");
            waitFor(login::isFinishing);
        } finally {
            server.stop();
        }
    }

    @Test
    public void passwordWithPlusLogsInWithOneLoginBroadcast() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            // The password contains + and a space, which form encoding treats specially.
            server.addAccount("plus@mail.example", "a+b c");
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            typeAndFinish(login, "plus@mail.example", "a+b c");
            waitFor(login::isFinishing);
            ShadowLooper.idleMainLooper();
            // Counts the accountLogin broadcasts the app sent; exactly one is expected for a
            // single login.
            long sent = shadowOf(app).getBroadcastIntents().stream().filter(i -> "accountLogin".equals(i.getAction())).count();
            assertEquals(1, sent);
            assertEquals("plus", DoingApplication.currentUser.getUsername());
        } finally {
            server.stop();
        }
    }

    @Test
    public void loginAndRegisterTellANetworkFailure() throws Exception {   // no stand-in server: the request fails
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        typeAndFinish(login, "me@mail.example", "secret");
        waitFor(() -> "登录失败，服务器错误".equals(ShadowToast.getTextOfLatestToast()));
        // register is called directly, with the login activity as its context.
        zenvafen.doing.util.AccountAuth.register(login, "me@mail.example", "secret", false);
        waitFor(() -> "注册失败，服务器错误".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void exportsModesFileAndImportsItBack() throws Exception {
        Storage.saveArray(app, "focusModes", new JSONArray("[{name:'读书',info:'',color:'#ff795548',mode:11,"
                + "workduration:80,restduration:10,repeat:1,id:2,position:2,createddate:'1'}]"));   // modes 0 and 1 deleted
        // Reloads DoingApplication.focusModes from storage, so both the page and the export see
        // the single saved mode.
        app.loadFocusModes();
        View me = openMePage();
        // Export puts the wrapped payload on the clipboard.
        me.findViewById(R.id.exportData).performClick();
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.startsWith(TAG) && copied.endsWith(TAG));

        // Imports the text that export just produced.
        importText(me, copied);
        assertEquals("导入成功！", ShadowToast.getTextOfLatestToast());
        JSONArray saved = Storage.loadArray(app, "focusModes");
        // The imported copy is appended at index 1, after the existing mode.
        assertEquals("读书", saved.getJSONObject(1).getString("name"));
        assertEquals(3, saved.getJSONObject(1).getInt("id"));          // one past the largest id
        assertEquals(3, saved.getJSONObject(1).getInt("position"));

        // An invalid payload is refused with a toast, and the mode list stays at 2.
        importText(me, TAG + "bm90IGd6aXA=" + TAG);
        assertEquals("别闹！！", ShadowToast.getTextOfLatestToast());
        assertEquals(2, DoingApplication.focusModes.size());
    }

    /**
     * Opens the import dialog, types into its first EditText, and confirms it.
     */
    private static void importText(View me, String text) {
        me.findViewById(R.id.importData).performClick();
        ((EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof EditText))
                .setText(text);
        clickPositive();
    }

    @Test
    public void superModeNeedsUsageAccessAndThemesApplyToNewScreens() {
        // MODE_DEFAULT is treated as not granted by the code under test.
        setUsageAccess(app, AppOpsManager.MODE_DEFAULT);
        View me = openMePage();
        // Without usage access, the super mode button opens PermissionActivity instead of turning
        // the mode on.
        assertEquals(PermissionActivity.class.getName(), click(me, R.id.supermode));
        setUsageAccess(app, AppOpsManager.MODE_ALLOWED);
        me.findViewById(R.id.supermode).performClick();
        assertEquals("true", Storage.getStringPref(app, "pref_13", null));
        // When super mode is on, its button shows status 1.
        assertEquals(1, ((SuperButton) me.findViewById(R.id.supermode)).getStatus());
        me.findViewById(R.id.supermode).performClick();
        assertEquals("false", Storage.getStringPref(app, "pref_13", null));

        // Night mode stores DarkTheme in pref_25; only screens built afterwards resolve its
        // colors.
        me.findViewById(R.id.nightmode).performClick();
        assertEquals(R.style.DarkTheme, Storage.getIntPref(app, "pref_25", 0));
        assertEquals(0xFF212121, themeColor(R.attr.background_color));
        me.findViewById(R.id.nightmode).performClick();            // and off again
        assertEquals(R.style.DefTheme, Storage.getIntPref(app, "pref_25", 0));
        // Turning night mode off sets its button to status 2.
        assertEquals(2, ((SuperButton) me.findViewById(R.id.nightmode)).getStatus());

        me.findViewById(R.id.theme).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);   // 少女粉
        assertEquals(R.style.PinkTheme, Storage.getIntPref(app, "pref_25", 0));
        assertEquals(0xFFE91E63, themeColor(R.attr.icon_color));
    }

    private static int themeColor(int attr) {
        TypedValue value = new TypedValue();
        // Builds a new AboutActivity so that the theme stored in pref_25 is applied when it is
        // created, then resolves the attribute from that theme.
        Robolectric.buildActivity(AboutActivity.class).setup().get().getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    @Test
    public void buttonsOpenTheirScreensAndInstalledDaysCount() {
        // 84 hours is 3.5 days, which is expected to show as 4 days.
        Storage.savePref(app, "firstRun", String.valueOf(System.currentTimeMillis() - 84 * 3600 * 1000L));
        View me = openMePage();
        assertEquals("已安装 4天", text(me, R.id.totalinstall));
        assertEquals(SettingActivity.class.getName(), click(me, R.id.setting));
        assertEquals(PermissionActivity.class.getName(), click(me, R.id.perm));
        // The About entry is in the home screen's actions area, not on the Me page itself.
        findText(shown.findViewById(R.id.actions), "关于").performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsVersionAndOpensLinksOrToasts() {
        shown = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View about = shown.getWindow().getDecorView();
        // The About screen shows the version text 1.0.
        assertEquals("1.0", text(about, R.id.version));
        assertEquals("android.intent.action.VIEW https://jq.qq.com/?_wv=1027&k=0000000", click(about, R.id.joinQQ));
        assertEquals("QQ群：123456789", ShadowToast.getTextOfLatestToast());
        assertEquals("android.intent.action.SENDTO mailto:contact@mail.example", click(about, R.id.email));

        // With this check on, startActivity throws when no activity resolves the intent, so the
        // screen shows its fallback toasts.
        shadowOf(app).checkActivities(true);                        // no app handles the links
        about.findViewById(R.id.pay).performClick();
        assertEquals("您未安装可以打开网页的应用呢(～﹃～)~zZ", ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.email).performClick();
        assertEquals("您未安装可以发送邮件的应用呢(～﹃～)~zZ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionRowsShowStateOpenSettingsAndRefresh() {
        setUsageAccess(app, AppOpsManager.MODE_DEFAULT);
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        shown = controller.get();
        View perm = shown.getWindow().getDecorView();
        // These are the four status labels: usage access, battery optimization, notification
        // access and accessibility.
        int[] texts = {R.id.useText, R.id.batteryText, R.id.notificationText, R.id.accessibilityText};
        for (int id : texts)
            assertEquals("未授权", text(perm, id));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS + " null", click(perm, R.id.use));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS + " package:zenvafen.doing",
                click(perm, R.id.battery));
        // This settings action is given as a literal string.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS null", click(perm, R.id.notification));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS + " null", click(perm, R.id.accessibility));

        setUsageAccess(app, AppOpsManager.MODE_ALLOWED);              // granted in the settings screens
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(
                app.getPackageName(), true);
        // Lists a component of this package among the enabled notification listeners, which the
        // screen reads as notification access granted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "zenvafen.doing/.L");
        // Refresh checks every permission again and updates the labels.
        perm.findViewById(R.id.refresh).performClick();
        assertEquals("已授权已授权已授权未授权", text(perm, texts[0]) + text(perm, texts[1]) + text(perm, texts[2])
                + text(perm, texts[3]));
        // Accessibility is read from the service's static instance, which stays null until a
        // service is set up here.
        MyAccessibilityService.instance = Robolectric.setupService(MyAccessibilityService.class);
        // A pause and resume makes the screen check again, as refresh did.
        controller.pause().resume();
        assertEquals("已授权", text(perm, R.id.accessibilityText));
    }
}
