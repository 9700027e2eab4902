/*
 * Covers app start-up and the home screen. This includes DoingApplication.onCreate loading modes
 * and signing in with a stored account, and SplashActivity seeding data, counting starts and
 * running numbered migration blocks. It also covers MainActivity's pager, bottom tabs, titles,
 * auto-start prompt and account broadcast. Preferences and arrays are written through Storage
 * before an activity is built, because the code reads them at creation; work on worker threads is
 * awaited with waitFor. DoingApplication holds the current mode and user in static fields, which
 * tearDown resets, and MeTest reuses the static helpers defined here.
 */
package zenvafen.doing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import org.json.JSONArray;
import org.json.JSONObject;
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
import java.util.function.Predicate;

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
        // Static fields outlive a single test, so they are reset to no running session and a fresh
        // User. A leftover mode would make MainActivity start FocusingActivity on restart, as the
        // last test shows.
        DoingApplication.currentMode = null;
        DoingApplication.currentUser = new User();
    }

    /** Idles the main looper until the condition holds (worker threads post back to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 400 rounds of 25 ms, about 10 seconds in all, draining the main looper each
        // round so callbacks posted from worker threads run. The final assert fails the test if
        // the condition never held.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Searches depth-first, checking a parent before its children, and returns the first matching
     * view or null. A view that is not a ViewGroup has no children to visit.
     */
    static View find(View view, Predicate<View> match) {
        if (match.test(view))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null)
                return found;
        }
        return null;
    }

    static View findText(View root, String text) {
        // Matches a TextView whose whole text equals the given string exactly.
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Looks through every dialog shown so far for the auto-start prompt by its greeting text, and
     * returns null if no dialog has it.
     */
    private static AlertDialog autoStartDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (findText(dialog.getWindow().getDecorView(), "噢...你好啊！") != null)
                return (AlertDialog) dialog;
        return null;
    }

    @Test
    public void appStartLoadsModesAndLogsInWithStoredAccount() throws Exception {
        // The server is stopped in finally, so a failing assertion does not leave it running into
        // later tests.
        StandInServer server = StandInServer.start();
        try {
            // Keys and values are written unquoted, which org.json's parser accepts.
            Storage.saveArray(app, "focusModes", new JSONArray("[{name:'读书',info:'',color:'#ff795548',mode:11,"
                    + "workduration:80,restduration:10,repeat:1,id:0,position:0,createddate:'1'}]"));
            server.addAccount("start@mail.example", "pw");
            // pref_26 and pref_27 hold the stored account and password that start-up signs in
            // with.
            Storage.savePref(app, "pref_26", "start@mail.example");
            Storage.savePref(app, "pref_27", "pw");
            // onCreate is called again on the already created application, so it reads the modes
            // and the stored account that were just saved.
            app.onCreate();
            assertEquals("读书", DoingApplication.focusModes.get(0).getName());
            // The uid leaving -1 shows that sign-in, which runs on another thread, has completed.
            waitFor(() -> DoingApplication.currentUser.getUid() != -1);
            waitFor(() -> DoingApplication.interstitialAd != null);     // ad SDK set up, app still running
        } finally {
            server.stop();
        }
    }

    @Test
    public void firstStartSeedsModesRunsMigrationsAndOpensHome() throws Exception {
        // A first launch on empty storage; setup() runs the splash through onCreate.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals("1", Storage.getStringPref(app, "startCount", null));
        assertTrue(Long.parseLong(Storage.getStringPref(app, "firstRun", "0")) > 0);
        // The third seeded mode should have id 2, position 2 and mode 11.
        JSONObject jog = Storage.loadArray(app, "focusModes").getJSONObject(2);
        assertEquals("慢跑 2 2 11", jog.getString("name") + " " + jog.getInt("id") + " " + jog.getInt("position")
                + " " + jog.getString("mode"));                                // blocks 1 and 9
        assertEquals(R.style.DefTheme, Storage.getIntPref(app, "pref_25", 0)); // block 11
        assertEquals("12", Storage.getStringPref(app, "ranCodeblocks", null));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        // The splash finishes itself after starting the home screen.
        assertTrue(splash.get().isFinishing());

        // A second launch only counts up: startCount becomes 2, and the three seeded modes are not
        // added again.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals("2", Storage.getStringPref(app, "startCount", null));
        assertEquals(3, Storage.loadArray(app, "focusModes").length());
    }

    @Test
    public void migrationBlocksBuildHistoryDropShortRecordsAndKeepTimingModes() throws Exception {
        // These values set up storage as an earlier install would have left it, so the splash runs
        // the remaining migration blocks on the data saved below.
        Storage.savePref(app, "startCount", "4");
        Storage.savePref(app, "ranCodeblocks", "6");
        // Two old bulb records: the second has 1 work minute and 0 bulbs, and it is the one
        // expected to be dropped.
        Storage.saveArray(app, "bulbs", new JSONArray("[{workduration:'25',restduration:'5',repeat:'2',bulbs:'2'},"
                + "{workduration:'1',restduration:'0',repeat:'1',bulbs:'0'}]"));
        Storage.saveArray(app, "focusModes", new JSONArray("[{name:'a',mode:'10'},{name:'b',mode:'0'}]"));
        Robolectric.buildActivity(SplashActivity.class).setup();

        JSONArray history = Storage.loadArray(app, "focusHistory");
        assertEquals(1, history.length());                       // 6 built it, 8 dropped the 1-minute record
        // 60 matches (25 + 5) × 2 from the first bulb record.
        assertEquals("60", history.getJSONObject(0).getString("realfocustime"));
        assertFalse(history.getJSONObject(0).has("bulbs"));
        assertEquals(1, Storage.loadArray(app, "bulbs").length());   // 8 dropped the zero bulbs
        JSONArray modes = Storage.loadArray(app, "focusModes");    // 9 keeps timing modes
        assertEquals("10 11", modes.getJSONObject(0).getString("mode") + " " + modes.getJSONObject(1).getString("mode"));
        assertEquals("false false", Storage.getStringPref(app, "pref_13", null) + " " + Storage.getStringPref(app, "pref_19", null));
    }

    @Test
    public void homeShowsFourPagesTabsAndTitlesInStep() {
        // startCount 3 keeps the auto-start prompt away; in firstLaunchAsksForAutoStart,
        // startCount 1 shows it.
        Storage.savePref(app, "startCount", "3");
        Storage.savePref(app, "pref_14", "3");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = home.getWindow().getDecorView();
        assertNull(autoStartDialog());
        // The pager is read from a static field on DoingApplication that the home screen fills.
        MyViewPager pager = DoingApplication.viewPager;
        assertEquals(2, pager.getCurrentItem());                  // start page from pref_14
        BottomNavigationBar bar = home.findViewById(R.id.bottomNavigationView);
        for (String tab : new String[]{"现在", "专注", "数据"})
            assertNotNull(tab, findText(bar, tab));

        View tab = findText(bar, "我");                            // tab press switches the page
        // The label's TextView is not clickable itself, so the loop climbs to the nearest
        // clickable ancestor, so that performClick reaches the tab's handler.
        while (!tab.isClickable())
            tab = (View) tab.getParent();
        tab.performClick();
        // Drains the looper so the work posted by the tab selection runs before the current page
        // is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(3, pager.getCurrentItem());
        assertEquals("我的", text(root, R.id.title));
        assertEquals("属于您的私人空间", text(root, R.id.subtitle));
        assertNotNull(findText(home.findViewById(R.id.actions), "关于"));

        pager.setCurrentItem(1, false);                           // a page change moves the tab along
        assertEquals(1, bar.getCurrentSelectedPosition());
        assertEquals("专注模式", text(root, R.id.title));
        // The fake drag moves three quarters of the width toward page 2. The title text is
        // expected to have switched to the next page's, and title and subtitle to be partly faded,
        // within 0.05 of 0.5 and 0.2.
        pager.beginFakeDrag();                                    // three quarters into a swipe to page 2
        pager.fakeDragBy(-0.75f * pager.getWidth());
        assertEquals("数据中心", text(root, R.id.title));
        assertEquals(0.5f, home.findViewById(R.id.title).getAlpha(), 0.05f);
        assertEquals(0.2f, home.findViewById(R.id.subtitle).getAlpha(), 0.05f);
    }

    @Test
    public void firstLaunchAsksForAutoStart() {
        // startCount 1 marks the first launch, the only case in these tests where the prompt
        // appears.
        Storage.savePref(app, "startCount", "1");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        autoStartDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:zenvafen.doing", intent.getDataString());
    }

    @Test
    public void accountBroadcastRefreshesPagesAndRestartReopensSession() {
        Storage.savePref(app, "startCount", "3");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        View root = home.getWindow().getDecorView();
        assertEquals("未登录", text(root, R.id.username));
        // The user fields are set directly and then the broadcast is sent; the page shows the new
        // name only after the broadcast is handled on the looper.
        DoingApplication.currentUser.setUid(7);
        DoingApplication.currentUser.setUsername("小明");
        home.sendBroadcast(new Intent("accountLogin"));
        ShadowLooper.idleMainLooper();
        assertEquals("小明", text(root, R.id.username));

        controller.pause().stop().restart().resume();            // no session running: stays
        assertNull(shadowOf(home).getNextStartedActivity());
        // With a current mode set, restart alone opens FocusingActivity, without waiting for
        // resume.
        DoingApplication.currentMode = new Pomodoro();
        controller.pause().stop().restart();
        assertEquals(FocusingActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
