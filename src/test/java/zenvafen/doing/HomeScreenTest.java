package zenvafen.doing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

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

import java.util.function.BooleanSupplier;

import standin.StandInServer;
import zenvafen.doing.activities.focusing.FocusingActivity;
import zenvafen.doing.activities.home.MainActivity;
import zenvafen.doing.model.Pomodoro;
import zenvafen.doing.model.User;
import zenvafen.doing.util.Storage;
import zenvafen.doing.views.MyViewPager;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final DoingApplication app = (DoingApplication) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DoingApplication.currentMode = null;
        DoingApplication.appState = new User();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Finds the view showing the text and clicks its nearest clickable ancestor. */
    static void clickText(View root, String text) {
        View view = findText(root, text);
        while (!view.isClickable())
            view = (View) view.getParent();
        view.performClick();
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static AlertDialog autoStartDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (findText(dialog.getWindow().getDecorView(), "噢...你好啊！") != null)
                return (AlertDialog) dialog;
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void appStartLoadsModesAndLogsInWithStoredAccount() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            Storage.saveArray(app, "focusModes", new JSONArray("[{name:'读书',info:'',color:'#ff795548',mode:11,"
                    + "workduration:80,restduration:10,repeat:1,id:0,position:0,createddate:'1'}]"));
            server.addAccount("start@mail.example", "pw");
            Storage.savePref(app, "pref_26", "start@mail.example");
            Storage.savePref(app, "pref_27", "pw");
            app.onCreate();
            assertEquals(1, DoingApplication.focusModes.size());
            assertEquals("读书", DoingApplication.focusModes.get(0).getName());
            waitFor(() -> DoingApplication.appState.getUid() != -1);
            assertEquals("start@mail.example", DoingApplication.appState.getEmail());
            waitFor(() -> DoingApplication.interstitialAd != null);
        } finally {
            server.stop();
        }
    }

    @Test
    public void firstStartSeedsModesRunsMigrationsAndOpensHome() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals("1", Storage.getStringPref(app, "startCount", null));
        assertTrue(Long.parseLong(Storage.getStringPref(app, "firstRun", "0")) > 0);
        JSONArray modes = Storage.loadArray(app, "focusModes");
        assertEquals(3, modes.length());
        assertEquals("慢跑", modes.getJSONObject(2).getString("name"));
        assertEquals(2, modes.getJSONObject(2).getInt("id"));
        assertEquals(2, modes.getJSONObject(2).getInt("position"));
        assertEquals("11", modes.getJSONObject(2).getString("mode"));
        assertEquals("12", Storage.getStringPref(app, "ranCodeblocks", null));
        assertEquals(R.style.DefTheme, Storage.getIntPref(app, "pref_25", 0));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        // second start: counted, nothing seeded again
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals("2", Storage.getStringPref(app, "startCount", null));
    }

    @Test
    public void migrationBlocksBuildHistoryDropShortRecordsAndKeepTimingModes() throws Exception {
        Storage.savePref(app, "startCount", "4");
        Storage.savePref(app, "ranCodeblocks", "6");
        Storage.saveArray(app, "bulbs", new JSONArray("[{workduration:'25',restduration:'5',repeat:'2',bulbs:'2'},"
                + "{workduration:'1',restduration:'0',repeat:'1',bulbs:'0'}]"));
        Storage.saveArray(app, "focusModes", new JSONArray("[{name:'a',mode:'10'},{name:'b',mode:'0'}]"));
        Robolectric.buildActivity(SplashActivity.class).setup();

        JSONArray history = Storage.loadArray(app, "focusHistory");
        assertEquals(1, history.length());                       // 6 built it, 8 dropped the 1-minute record
        assertEquals("60", history.getJSONObject(0).getString("realfocustime"));
        assertFalse(history.getJSONObject(0).has("bulbs"));
        JSONArray bulbs = Storage.loadArray(app, "bulbs");
        assertEquals(1, bulbs.length());                         // 8 dropped the zero bulbs
        JSONArray modes = Storage.loadArray(app, "focusModes");
        assertEquals("10", modes.getJSONObject(0).getString("mode"));
        assertEquals("11", modes.getJSONObject(1).getString("mode"));
        assertEquals("false", Storage.getStringPref(app, "pref_13", null));
        assertEquals("false", Storage.getStringPref(app, "pref_19", null));
    }

    @Test
    public void homeShowsFourPagesTabsAndTitlesInStep() {
        Storage.savePref(app, "startCount", "3");
        Storage.savePref(app, "pref_14", "3");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNull(autoStartDialog());
        assertEquals(2, DoingApplication.viewPager.getCurrentItem());    // start page from pref_14
        BottomNavigationBar bar = home.findViewById(R.id.bottomNavigationView);
        for (String tab : new String[]{"现在", "专注", "数据", "我"})
            assertNotNull(tab, findText(bar, tab));

        clickText(bar, "我");                                    // tab press switches the page
        ShadowLooper.idleMainLooper();
        assertEquals(3, DoingApplication.viewPager.getCurrentItem());
        assertEquals("我的", text(home, R.id.title));
        assertEquals("属于您的私人空间", text(home, R.id.subtitle));
        assertNotNull(findText(home.findViewById(R.id.actions), "关于"));

        DoingApplication.viewPager.setCurrentItem(1, false);    // a page change moves the tab along
        assertEquals(1, bar.getCurrentSelectedPosition());
        assertEquals("专注模式", text(home, R.id.title));
        MyViewPager pager = DoingApplication.viewPager;         // three quarters into a swipe to page 2
        pager.beginFakeDrag();
        pager.fakeDragBy(-0.75f * pager.getWidth());
        assertEquals("数据中心", text(home, R.id.title));
        assertEquals(0.5f, home.findViewById(R.id.title).getAlpha(), 0.05f);
        assertEquals(0.2f, home.findViewById(R.id.subtitle).getAlpha(), 0.05f);
    }

    @Test
    public void firstLaunchAsksForAutoStart() {
        Storage.savePref(app, "startCount", "1");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = autoStartDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:zenvafen.doing", intent.getDataString());
    }

    @Test
    public void accountBroadcastRefreshesPagesAndRestartReopensSession() {
        Storage.savePref(app, "startCount", "3");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        assertEquals("未登录", text(home, R.id.username));
        DoingApplication.appState.setUid(7);
        DoingApplication.appState.setUsername("小明");
        home.sendBroadcast(new Intent("accountLogin"));
        ShadowLooper.idleMainLooper();
        assertEquals("小明", text(home, R.id.username));

        controller.pause().stop().restart().resume();          // no session running: stays
        assertNull(shadowOf(home).getNextStartedActivity());
        DoingApplication.currentMode = new Pomodoro();
        controller.pause().stop().restart();
        assertEquals(FocusingActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
