/*
 * Drives the data page and the timeline screen under Robolectric with focus history saved through
 * Storage, then reads the rendered texts, icons, chart entries and calendar marks. Each test saves
 * its records before any screen is built, because the screens load history when they are created.
 * settle joins the loader threads an action starts and then drains the main looper, so assertions
 * see what the UI thread applied. The default zone is switched before each test and restored
 * after, and at() builds times in whatever zone is current, so it is only called inside test
 * methods. Rows are found by adapter position, which the tall screen qualifier keeps laid out.
 */
package zenvafen.doing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import zenvafen.doing.activities.home.MainActivity;
import zenvafen.doing.activities.timeline.TimelineActivity;
import zenvafen.doing.data.DataFragment;
import zenvafen.doing.util.Storage;
import zenvafen.doing.views.SuperButton;

/** The data page (statistics, weekday chart, recent records) and the timeline with its calendar filter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")   // tall enough for every row
public class DataAndTimelineTest {

    /**
     * Holds the zone in force before the test, so restoreZone can put it back and later tests are
     * unaffected.
     */
    private TimeZone zone;

    // A zone west of GMT, so a calendar left on GMT would put evening records on the next day.
    @Before
    public void setZone() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Builds a local 2024 time in the current default zone; clear() zeroes seconds and
     * milliseconds, and the 1-based month is shifted to Calendar's 0-based month. For example,
     * at(3, 10, 23, 50) is March 10 at 23:50 New York time, which is already March 11 in GMT.
     */
    private static long at(int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    /**
     * Builds one history record as the app stores it, with every number as a string and
     * restduration fixed at 5. The assertions fit a record being complete when realfocustime
     * reaches workduration × repeat. For example, 80 of 25 × 4 = 100 shows as incomplete, and 25
     * of 25 × 1 shows a check. In the icon checks, mode 10 shows the work type and mode 11 the
     * bulb type.
     */
    private static JSONObject rec(String name, int mode, int work, int repeat, int minutes, long finished) throws Exception {
        return new JSONObject().put("id", "1").put("name", name).put("info", name + " info").put("color", "#2196F3")
                .put("mode", "" + mode).put("workduration", "" + work).put("restduration", "5").put("repeat", "" + repeat)
                .put("createddate", "0").put("realfocustime", "" + minutes).put("finishedtime", "" + finished);
    }

    /**
     * Replaces the whole named array with exactly these items. With no items it saves an empty
     * array, which timelineWithoutRecordsShowsNoHistory relies on.
     */
    private static void save(String file, JSONObject... items) {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) array.put(item);
        Storage.saveArray((DoingApplication) RuntimeEnvironment.getApplication(), file, array);
    }

    /** A: Mar 8; B: Sun Mar 10 23:25-23:50; C: 23:40-00:10 into Mon Mar 11; D: Mar 11 08:35-09:00. */
    private static void saveFourRecords() throws Exception {
        // Start times are finishedtime minus realfocustime. C finished at 00:10 after 30 minutes,
        // so it started at 23:40 on Mar 10; D finished at 09:00 after 25 minutes, so it started at
        // 08:35.
        save("focusHistory", rec("A", 11, 25, 1, 25, at(3, 8, 10, 0)), rec("B", 11, 25, 1, 25, at(3, 10, 23, 50)),
                rec("C", 11, 25, 2, 30, at(3, 11, 0, 10)), rec("D", 10, 25, 1, 25, at(3, 11, 9, 0)));
    }

    /** Runs the action and waits for the loader threads it started; what they posted to the UI thread stays queued. */
    private static void runLoaders(Runnable action) throws InterruptedException {
        // The thread set is captured before the action, so only threads that the action itself
        // started are joined afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.run();
        // Each new thread whose class is in the app's package is joined for at most 10 seconds. A
        // thread that is still running after that is not waited on further, and one that already
        // ended before this scan is simply absent from the set.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // the loaders are the code's own anonymous Thread subclasses
            if (!before.contains(thread) && thread.getClass().getName().startsWith("zenvafen.doing.")) thread.join(10000);
        }
    }

    /** Runs the action, waits for the loader threads it started, then runs what they posted to the UI thread. */
    private static void settle(Runnable action) throws InterruptedException {
        runLoaders(action);
        // Runs the tasks the loaders posted, so the views now hold the loaded data. Without this
        // step the assertions would still see the state from before the load, as
        // timelineLoaderChangesListAndCalendarOnlyOnTheUiThread shows.
        ShadowLooper.idleMainLooper();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the drawable resource id that the ImageView's drawable was created from, so icons
     * can be compared with R.drawable constants.
     */
    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Activity that hosts the data page or the home screen; tests read its views and the intents
     * it starts.
     */
    private AppCompatActivity host;

    /** The data page in a plain host activity; returns its view once the statistics and chart are in. */
    private View showDataPage() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is put on the not-yet-created activity, so it is already in place when setup()
        // runs onCreate and the fragment inflates its views.
        controller.get().setTheme(R.style.DefTheme);
        host = controller.setup().get();
        DataFragment fragment = new DataFragment();
        // commitNow attaches the fragment synchronously inside the action, so the fragment's
        // loader threads start there and are joined before settle drains the looper.
        settle(() -> host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow());
        return fragment.getView();
    }

    private TimelineActivity timeline;

    /**
     * Builds and starts the timeline inside settle, so its first load has already been applied
     * when this method returns.
     */
    private void showTimeline() throws Exception {
        settle(() -> timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get());
    }

    private void click(int id) throws Exception {
        settle(() -> timeline.findViewById(id).performClick());
    }

    /**
     * Returns the laid-out row at an adapter position, or null if that row is not laid out. The
     * tall class qualifier keeps all of the four-record lists on screen.
     */
    private View row(int position) {
        RecyclerView list = timeline.findViewById(R.id.recyclerView);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Counts the records the adapter currently holds, after any day or today filter has been
     * applied.
     */
    private int rows() {
        return ((RecyclerView) timeline.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    /** Taps a day as CompactCalendarView reports it: through the listener it was given. */
    private void tapDay(long day) throws Exception {
        CompactCalendarView calendar = timeline.findViewById(R.id.calendar);
        // Reads the private controller, and then its listener field, by reflection because the
        // view offers no getter for the listener. If either field is renamed in the library, this
        // helper fails with NoSuchFieldException.
        Field controller = CompactCalendarView.class.getDeclaredField("compactCalendarController");
        controller.setAccessible(true);
        Object c = controller.get(calendar);
        Field listener = c.getClass().getDeclaredField("listener");
        listener.setAccessible(true);
        CompactCalendarView.CompactCalendarViewListener tap = (CompactCalendarView.CompactCalendarViewListener) listener.get(c);
        // The Date is passed through unchanged, so a local midnight built with at() selects that
        // local day.
        settle(() -> tap.onDayClick(new Date(day)));
    }

    @Test
    public void statisticsCountTodayAndAllTime() throws Exception {
        long now = System.currentTimeMillis();
        // The two records that finished seconds ago count as today, and the old one counts only in
        // the totals. Today is 2 times and 80 + 30 = 110 minutes; all time is 3 times and 100 + 80
        // + 30 = 210 minutes.
        save("focusHistory", rec("old", 11, 25, 4, 100, now - 3 * 86400000L),
                rec("cut short", 11, 25, 4, 80, now - 2000), rec("timing", 10, 25, 1, 30, now - 1000));
        // Bulb entries are summed whether they are written as 12.0 or 5, giving 17.
        save("bulbs", new JSONObject().put("bulbs", "12.0"), new JSONObject().put("bulbs", "5"));
        View page = showDataPage();
        assertEquals("2 次", text(page, R.id.todaytotaltimes));
        assertEquals("110 分钟", text(page, R.id.todaytotalduration));
        assertEquals("3 次", text(page, R.id.totaltotaltimes));
        assertEquals("210 分钟", text(page, R.id.totaltotalduration));
        assertEquals("17个", text(page, R.id.bulbs));
        // Today one of two records is complete, because cut short has only 80 of 100 minutes,
        // giving 50%. All time it is 2 of 3, which is 66.7% and is expected to show as 67.0%.
        assertEquals("50.0%", text(page, R.id.todayfinishpercent));
        assertEquals("67.0%", text(page, R.id.totalfinishpercent));
    }

    @Test
    public void decimalFocusTimesCountAndShowOnDataPageAndTimeline() throws Exception {
        long now = System.currentTimeMillis();
        // The second record's realfocustime is overwritten with 12.5. The total becomes 100 + 12.5
        // = 112.5, shown as 112 minutes, and the record falls short of its 100 planned minutes.
        save("focusHistory", rec("whole", 11, 25, 4, 100, now - 2000), rec("decimal", 11, 25, 4, 0, now - 1000).put("realfocustime", "12.5"));
        View page = showDataPage();
        assertEquals("112 分钟", text(page, R.id.todaytotalduration));
        assertEquals("50.0%", text(page, R.id.todayfinishpercent));
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // On the data page's list, position 1 is the newer record, the decimal one, and it shows
        // the incomplete state.
        assertEquals(R.drawable.ic_incomplete, icon(list.getLayoutManager().findViewByPosition(1), R.id.state));
        showTimeline();
        assertEquals(2, rows());
        // On the timeline, row 0 is the newest record, again the decimal one.
        assertEquals(R.drawable.ic_incomplete, icon(row(0), R.id.state));
        // 12.5 minutes is 750000 ms, and the record finished at now - 1000, so its mark is
        // expected at exactly now - 751000. The half minute therefore counts when the mark is
        // placed.
        List<Event> marks = ((CompactCalendarView) timeline.findViewById(R.id.calendar)).getEvents(now - 751000);
        assertEquals(now - 751000, marks.get(marks.size() - 1).getTimeInMillis());   // 12.5 minutes before its end
    }

    @Test
    public void chartCountsRecordsPerWeekdayFromMonday() throws Exception {
        // March 11, 2024 is a Monday, so the four records fall on a Monday, a Wednesday and two
        // Sundays a week apart.
        save("focusHistory", rec("mon", 10, 25, 1, 25, at(3, 11, 10, 0)), rec("wed", 10, 25, 1, 25, at(3, 13, 10, 0)),
                rec("sun", 10, 25, 1, 25, at(3, 17, 10, 0)), rec("sun", 10, 25, 1, 25, at(3, 24, 10, 0)));
        BarData data = ((BarChart) showDataPage().findViewById(R.id.bar_view)).getData();
        float[] counts = new float[7];
        // Index 0 is Monday and index 6 is Sunday. Both Sundays land in the same bucket, so the
        // chart counts records by weekday across all weeks.
        for (int i = 0; i < 7; i++) counts[i] = data.getDataSetByIndex(0).getEntryForIndex(i).getY();
        assertEquals("[1.0, 0.0, 1.0, 0.0, 0.0, 0.0, 2.0]", java.util.Arrays.toString(counts));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")   // a phone, real text sizes, the page under the home screen's title
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recentRecordsShowLastThreeNewestFirstAndOpenTimeline() throws Exception {
        saveFourRecords();
        Storage.savePref(RuntimeEnvironment.getApplication(), "pref_14", "3");   // home opens on the data page
        // MainActivity is built inside settle, so the data page's loaders finish before the list
        // is read.
        settle(() -> host = Robolectric.buildActivity(MainActivity.class).setup().get());
        View page = host.findViewById(R.id.srl);
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // Four records are saved but only three are listed, and the oldest, A, is the one left
        // out.
        assertEquals(3, list.getAdapter().getItemCount());
        // reverse layout: the newest record (position 2) is on top
        View d = list.getLayoutManager().findViewByPosition(2), c = list.getLayoutManager().findViewByPosition(1),
                b = list.getLayoutManager().findViewByPosition(0);
        assertTrue(d.getTop() < c.getTop() && c.getTop() < b.getTop());
        assertEquals("D", text(d, R.id.name));
        assertEquals("D info", text(d, R.id.info));
        assertEquals("专注 25 分钟", text(d, R.id.total));
        assertEquals("08:35", text(d, R.id.finishTime));   // the start time
        assertEquals("09:00", text(d, R.id.startTime));    // the end time
        assertEquals(R.drawable.ic_work, icon(d, R.id.type));
        assertEquals(R.drawable.ic_timelapse, icon(d, R.id.state));
        assertEquals(R.drawable.ic_bulb, icon(c, R.id.type));
        assertEquals(R.drawable.ic_incomplete, icon(c, R.id.state));
        assertEquals(R.drawable.ic_check, icon(b, R.id.state));
        // headers by start day: C started on Mar 10 although it finished on Mar 11
        assertEquals("03月 11日", text(d, R.id.date));
        // C gets its own header because its start day differs from D's. B shares C's start day, so
        // B's header is hidden.
        assertEquals(View.VISIBLE, c.findViewById(R.id.date).getVisibility());
        assertEquals("03月 10日", text(c, R.id.date));
        assertEquals(View.GONE, b.findViewById(R.id.date).getVisibility());
        assertEquals("B", text(b, R.id.name));

        // The timeline button starts TimelineActivity; the test reads the intent from the shadow
        // instead of launching the activity.
        page.findViewById(R.id.timeline).performClick();
        assertEquals(TimelineActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timelineListsAllNewestFirstAndRefreshReloads() throws Exception {
        saveFourRecords();
        showTimeline();
        // The timeline lists every record, with row 0 the newest and row 3 the oldest.
        assertEquals(4, rows());
        assertEquals("D", text(row(0), R.id.name));
        assertEquals("A", text(row(3), R.id.name));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.date).getVisibility());   // the newest day has its header
        assertEquals("03月 11日", text(row(0), R.id.date));
        // Row 1 is C. Its start time of 23:40 files it under Mar 10, although it finished on Mar
        // 11.
        assertEquals("23:40", text(row(1), R.id.finishTime));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.date).getVisibility());
        assertEquals("03月 10日", text(row(1), R.id.date));
        // Row 2 is B, which shares Mar 10 with row 1, so its header is hidden; row 3, A, starts a
        // new day and shows its header.
        assertEquals(View.GONE, row(2).findViewById(R.id.date).getVisibility());
        assertEquals("03月 08日", text(row(3), R.id.date));

        // The existing records are read back and saved again with E appended, because save
        // replaces the whole array.
        JSONArray history = Storage.loadArray((DoingApplication) timeline.getApplicationContext(), "focusHistory");
        save("focusHistory", history.getJSONObject(0), history.getJSONObject(1), history.getJSONObject(2),
                history.getJSONObject(3), rec("E", 10, 25, 1, 25, at(3, 12, 9, 0)));
        // Refresh reloads from storage. E finished on Mar 12 at 09:00, so it sorts above D and
        // becomes row 0.
        click(R.id.refresh);
        assertEquals(5, rows());
        assertEquals("E", text(row(0), R.id.name));
    }

    @Test
    public void timelineLoaderChangesListAndCalendarOnlyOnTheUiThread() throws Exception {
        saveFourRecords();
        showTimeline();
        JSONArray history = Storage.loadArray((DoingApplication) timeline.getApplicationContext(), "focusHistory");
        save("focusHistory", history.getJSONObject(0), history.getJSONObject(1), history.getJSONObject(2),
                history.getJSONObject(3), rec("E", 10, 25, 1, 25, at(3, 12, 9, 0)));
        CompactCalendarView calendar = timeline.findViewById(R.id.calendar);
        // Only the loader thread is awaited and the main looper is not drained, so the loader's
        // results are still queued.
        runLoaders(() -> timeline.findViewById(R.id.refresh).performClick());
        // the loader is done, but the list and the calendar still hold what the UI thread last gave them
        assertEquals(4, rows());
        // Noon on Mar 12 falls inside the day on which E starts.
        assertEquals(0, calendar.getEvents(at(3, 12, 12, 0)).size());
        // Draining the looper applies the new list and the new calendar marks together.
        ShadowLooper.idleMainLooper();
        assertEquals(5, rows());
        assertEquals(1, calendar.getEvents(at(3, 12, 12, 0)).size());
    }

    @Test
    public void pullToRefreshComesBackWhenTheTimelineIsScrolledToTheTop() throws Exception {
        // Twenty records on consecutive days make a list long enough to scroll by 600 pixels.
        JSONObject[] records = new JSONObject[20];
        for (int i = 0; i < records.length; i++) records[i] = rec("R" + i, 10, 25, 1, 25, at(3, 1 + i, 9, 0));
        save("focusHistory", records);
        showTimeline();
        RecyclerView list = timeline.findViewById(R.id.recyclerView);
        list.smoothScrollBy(0, 600);
        // Advances the looper's clock by two seconds, so the smooth scroll completes and its
        // scroll callbacks run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // While the list is away from the top, the refresh layout stays disabled; it is enabled
        // again once the list is back at the top.
        assertFalse(timeline.findViewById(R.id.srl).isEnabled());
        list.smoothScrollBy(0, -600);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(timeline.findViewById(R.id.srl).isEnabled());
    }

    @Test
    public void timelineWithoutRecordsShowsNoHistory() throws Exception {
        save("focusHistory");
        showTimeline();
        // An empty history shows the no-history view and hides the whole list container.
        assertEquals(View.VISIBLE, timeline.findViewById(R.id.nohistory).getVisibility());
        assertEquals(View.GONE, timeline.findViewById(R.id.recyclerView_rl).getVisibility());
    }

    @Test
    public void calendarShowsAndFiltersByTappedDayUntilTappedAgain() throws Exception {
        saveFourRecords();
        showTimeline();
        SuperButton show = timeline.findViewById(R.id.show_calendar);
        // Opening the calendar sets the button's status to 1 and shows the today and clear
        // buttons.
        show.performClick();
        assertEquals(1, show.getStatus());
        assertEquals(View.VISIBLE, timeline.findViewById(R.id.today).getVisibility());
        assertEquals(View.VISIBLE, timeline.findViewById(R.id.clear).getVisibility());

        // The tap is at local midnight of Mar 11. The list narrows to D and C, C being the record
        // that ran past midnight into Mar 11. The header shows the chosen year and month-day, the
        // button moves to status 2, and the today button is hidden.
        tapDay(at(3, 11, 0, 0));
        assertEquals(2, rows());
        assertEquals("D", text(row(0), R.id.name));
        assertEquals("C", text(row(1), R.id.name));
        assertEquals("2024年", text(timeline.getWindow().getDecorView(), R.id.year));
        assertEquals("03月11日", text(timeline.getWindow().getDecorView(), R.id.monthday));
        assertEquals(2, show.getStatus());
        assertEquals(View.GONE, timeline.findViewById(R.id.today).getVisibility());

        // Tapping the selected day again removes the filter: all four rows come back and the label
        // reads all.
        tapDay(at(3, 11, 0, 0));
        assertEquals(4, rows());
        assertEquals("所有", text(timeline.getWindow().getDecorView(), R.id.monthday));
    }

    @Test
    public void todayShowsTodaysRecordsAndClearShowsAll() throws Exception {
        long now = System.currentTimeMillis();
        // One record is from now and one from three days back, so only one of them belongs to
        // today.
        save("focusHistory", rec("old", 10, 25, 1, 25, now - 3 * 86400000L), rec("now", 10, 25, 1, 25, now));
        showTimeline();
        SuperButton show = timeline.findViewById(R.id.show_calendar);
        show.performClick();
        click(R.id.today);
        assertEquals(1, rows());
        assertEquals("now", text(row(0), R.id.name));
        // After Today, the clear button is hidden along with the calendar.
        assertEquals(View.GONE, timeline.findViewById(R.id.clear).getVisibility());
        // Today closed the calendar, so the next tap opens it again
        show.performClick();
        assertEquals(1, show.getStatus());
        // Clear, pressed from the reopened calendar, brings back both records and leaves the
        // button at status 2.
        click(R.id.clear);
        assertEquals(2, rows());
        assertEquals(2, show.getStatus());
    }

    @Test
    public void calendarMarksEachRecordOnceOnItsLocalStartDay() throws Exception {
        saveFourRecords();
        showTimeline();
        // Refresh reloads and marks the calendar again. The counts below stay at one mark per
        // record, so a reload must replace the existing marks rather than add to them.
        click(R.id.refresh);
        CompactCalendarView calendar = timeline.findViewById(R.id.calendar);
        assertEquals(2, calendar.getEvents(at(3, 10, 12, 0)).size());   // B and C, evening of Mar 10
        assertEquals(1, calendar.getEvents(at(3, 11, 12, 0)).size());   // D
    }
}
