/*
 * Drives the home page inside MainActivity against the local server started by StandInServer,
 * which supplies the reminder and home cards. Each test gets its own server in setUp and tearDown,
 * and open() builds the activity and waits for the page's buttons. The tests check the greeting
 * and date, page switching, the quick start sheet, the recommended modes taken from focus history,
 * and the one-time permission dialog. They also check how card replies are handled when they
 * arrive late or fail.
 */
package zenvafen.doing.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static zenvafen.doing.data.PageHost.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Set;

import standin.StandInServer;
import zenvafen.doing.DoingApplication;
import zenvafen.doing.R;
import zenvafen.doing.activities.home.MainActivity;
import zenvafen.doing.activities.perm.PermissionActivity;
import zenvafen.doing.activities.timeline.TimelineActivity;
import zenvafen.doing.model.Pomodoro;
import zenvafen.doing.util.Storage;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    private StandInServer server;
    private MainActivity activity;
    private HomeFragment page;

    @Before
    public void setUp() {
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The home screen on its first page, once the page has wired its buttons. */
    private View open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = (HomeFragment) activity.getSupportFragmentManager().getFragments().get(0);
        View root = page.getView();
        // The page wires its buttons after setup returns, so a click listener on the timeline
        // button marks the page as ready.
        waitUntil(() -> root.findViewById(R.id.timeline).hasOnClickListeners());
        return root;
    }

    @Test
    public void greetingFollowsTheHourAndActionShowsTheDate() {
        open();
        Calendar now = Calendar.getInstance();
        now.set(2031, Calendar.MAY, 6, 8, 30);
        // The title and subtitle read the clock each time they are asked for, so moving
        // SystemClock after open() changes them: 8:30 gives the morning greeting and 12:00 the
        // noon one.
        SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
        assertEquals("早上好！", page.getTitle());
        assertEquals("又是元气满满的一天呢，欢迎回来！", page.getSubtitle());
        // Calendar months count from zero, so MAY is shown as 5.
        assertEquals("5", text(page.getContentView(), R.id.month));
        assertEquals("6", text(page.getContentView(), R.id.day));
        now.set(2031, Calendar.MAY, 6, 12, 0);
        SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
        assertEquals("中午好！", page.getTitle());
    }

    @Test
    public void buttonsSwitchPagesAndOpenTheTimeline() {
        View root = open();
        // With no focus history, the recommended row is hidden.
        assertEquals(View.GONE, root.findViewById(R.id.recommendLL).getVisibility());
        root.findViewById(R.id.focusmode).performClick();
        // The buttons move the shared DoingApplication.viewPager to page 1 for focus modes and
        // page 2 for statistics.
        assertEquals(1, DoingApplication.viewPager.getCurrentItem());
        root.findViewById(R.id.count).performClick();
        assertEquals(2, DoingApplication.viewPager.getCurrentItem());
        root.findViewById(R.id.timeline).performClick();
        assertEquals(TimelineActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void quickStartSheetStartsAnUnsavedMode() {
        open().findViewById(R.id.faststart).performClick();
        View sheet = popup();
        sheet.findViewById(R.id.basic).performClick();
        sheet.findViewById(R.id.start).performClick();
        Pomodoro started = startedMode(activity);
        // These are the basic tab's defaults: this name, four repeats and id -1 for an unsaved
        // mode.
        assertEquals("快速标准番茄", started.getName());
        assertEquals(4, started.getRepeat());
        assertEquals(-1, started.getId());
    }

    @Test
    public void recommendedRowShowsTheMostUsedModes() throws Exception {
        // History holds -1 five times, 2 four times, 1 three times, 3 twice and 5 once; no saved
        // mode has id -1 and the row holds three cards, so it shows 二, 一 and 三 in that order and
        // leaves 五 out.
        saveModes(mode(1, "一", 11), mode(2, "二", 11), mode(3, "三", 10), mode(5, "五", 11));
        JSONArray history = new JSONArray();
        for (String id : new String[]{"-1", "2", "-1", "1", "2", "5", "-1", "3", "1", "2", "-1", "3", "2", "1", "-1"})
            history.put(new JSONObject().put("id", id));
        Storage.saveArray(app(), "focusHistory", history);
        ViewGroup row = open().findViewById(R.id.recommendLL);
        waitUntil(() -> row.getChildCount() == 3);
        assertEquals("二", text(row.getChildAt(0), R.id.focusModeName));
        assertEquals("一", text(row.getChildAt(1), R.id.focusModeName));
        assertEquals("三", text(row.getChildAt(2), R.id.focusModeName));
        // Tapping a recommended card starts that stored mode.
        row.getChildAt(0).findViewById(R.id.card).performClick();
        assertEquals(2, startedMode(activity).getId());
    }

    @Test
    public void permissionDialogShowsOnceAndOpensPermissions() {
        open();
        // The first open shows the permission dialog; its positive button opens PermissionActivity
        // and stores pref_23 as "false".
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PermissionActivity.class.getName(), startedClass(activity));
        assertEquals("false", Storage.getStringPref(app(), "pref_23", ""));
        open();
        // A second open shows no new dialog, so the latest dialog is still the first one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverCardsShowAndOpenTheirLinks() {
        View root = open();
        ViewGroup reminders = root.findViewById(R.id.reminder);
        ViewGroup cards = root.findViewById(R.id.home_cards);
        // Card views are added once the server replies, so the test waits for three reminders and
        // three home cards.
        waitUntil(() -> reminders.getChildCount() == 3 && cards.getChildCount() == 3);
        assertEquals("休息一下", ((TextView) reminders.getChildAt(0).findViewWithTag("title")).getText().toString());
        // The first card's link view is hidden, and the third card's link opens its address in an
        // ACTION_VIEW intent.
        assertEquals(View.GONE, cards.getChildAt(0).findViewWithTag("url").getVisibility());
        View link = cards.getChildAt(2).findViewWithTag("url");
        assertEquals("了解更多", ((TextView) link).getText().toString());
        link.performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://example.org/doing/report", browse.getDataString());

        // checkActivities(true) makes starting an intent with no matching activity throw, and the
        // page answers with a toast.
        shadowOf(app()).checkActivities(true);   // no browser installed
        link.performClick();
        assertEquals("您未安装可以打开网页的应用呢(～﹃～)~zZ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardsArrivingAfterThePageLeftAreDropped() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HomeFragment home = new HomeFragment();
        // Threads alive before the fragment attaches are recorded, so the new request threads can
        // be picked out and joined, for up to 10 seconds each.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        View root = home.getView();
        // The fragment is removed at once, before its requests can answer.
        host.getSupportFragmentManager().beginTransaction().remove(home).commitNow();
        for (Thread thread : Thread.getAllStackTraces().keySet())   // the card requests, still unanswered on the UI thread
            if (!before.contains(thread) && thread.getClass().getName().startsWith("zenvafen.doing.")) thread.join(10000);
        // Running the looper delivers any posted results, and none of them may add views to the
        // detached page.
        ShadowLooper.idleMainLooper();
        assertEquals(0, ((ViewGroup) root.findViewById(R.id.reminder)).getChildCount());
        assertEquals(0, ((ViewGroup) root.findViewById(R.id.home_cards)).getChildCount());
    }

    @Test
    public void failedCardRequestsLeaveThePageAsItWas() throws Exception {
        // setProperty returns the earlier value, so the finally block can restore it or clear the
        // property.
        String previous = System.setProperty(StandInServer.PROPERTY, "http://127.0.0.1:1");   // nothing listens there
        try {
            View root = open();
            // The 300 ms pause gives the refused connections time to fail before the looper runs
            // their results.
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            assertEquals(0, ((ViewGroup) root.findViewById(R.id.reminder)).getChildCount());
            assertEquals(0, ((ViewGroup) root.findViewById(R.id.home_cards)).getChildCount());
        } finally {
            if (previous == null) System.clearProperty(StandInServer.PROPERTY); else System.setProperty(StandInServer.PROPERTY, previous);
        }
    }
}
