/*
 * Checks the three home-screen widgets and the daily share report against focus data the tests
 * write themselves. Widgets are created through the shadow AppWidgetManager, and their rendered
 * views are read back with small helpers for text, the drawable's source resource id and bitmap
 * identity. History rows go straight into the focus_focushistory table through addSession. The at
 * helper places each row on a chosen day and hour, so totals, day comparisons and streaks follow
 * from the minutes given. Preferences are set with Storage.savePref before the widget or activity
 * is built, because the providers read them at update time. Motto tests start a StandInServer and
 * wait on the widget thread's work by polling.
 */
package zenvafen.doing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.MediaStore;
import android.widget.EditText;
import android.view.ViewGroup;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import model.FocusProcessGroup;
import n4.DatabaseHelper;
import zenvafen.doing.activities.focusing.ToFaststartActivity;
import zenvafen.doing.activities.share.ShareTodayReportActivity;
import zenvafen.doing.model.Pomodoro;
import zenvafen.doing.util.Storage;
import zenvafen.doing.views.SuperButton;
import standin.StandInServer;
import zenvafen.doing.widget.FaststartWidgetProvider;
import zenvafen.doing.widget.MottoWidgetProvider;
import zenvafen.doing.widget.TodayFocusTimeWidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class WidgetsAndReportTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * AppWidgetManager is fetched for the application context each time; the shadow tracks widgets
     * created across calls in the same test.
     */
    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int imageRes(View root, int id) {
        // getCreatedFromResId gives the resource id the drawable was inflated from, so a test can
        // compare layouts against R.drawable ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Bitmap bitmap(View root, int id) {
        // Returns the bitmap object itself; the sun test compares these by reference to see which
        // layers share one image.
        return ((BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getBitmap();
    }

    /** Every view of the class under root, depth first. */
    private static <T extends View> List<T> all(View root, Class<T> type, List<T> found) {
        // Adds root before its children, so the list follows on-screen order for a simple vertical
        // layout, as the mode list check relies on.
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                all(((ViewGroup) root).getChildAt(i), type, found);
        return found;
    }

    /** Epoch ms of hour:00 on the day daysAgo days before today. */
    private static long at(int daysAgo, int hour) {
        // The current time is taken first, then fields are set, then days are subtracted; add
        // handles month and year rollover. For example, at(1, 10) is yesterday at 10:00:00.000
        // local time.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return c.getTimeInMillis();
    }

    /** One finished session of the given minutes in focus_focushistory. */
    static void addSession(long started, int minutes, String mode, String color, int type) {
        // The L literal keeps the product in long; as int it would overflow above 35,791 minutes.
        long finished = started + minutes * 60000L;
        // The group holds one focus process whose elapsed time equals the minutes given, and it is
        // finished at started plus that span. The readers of the table see a complete session of
        // exactly that length.
        FocusProcessGroup g = new FocusProcessGroup(started);
        g.startProcess(FocusProcessGroup.FocusProcess.TYPE_FOCUS, 0, started);
        g.setCurrentElapsed(minutes * 60000L);
        g.finish(finished);
        ContentValues v = new ContentValues();
        v.put("focusProcessGroup", new Gson().toJson(g));
        v.put("focusmode", new Gson().toJson(new Pomodoro(mode, "", color, type, 25, 5, 1, 1, 0, "")));
        v.put("startedtime", started);
        v.put("finishedtime", finished);
        // realfocustime is stored in minutes, the unit the report totals below are computed from.
        v.put("realfocustime", minutes);
        DatabaseHelper.getOpenHelper().getWritableDatabase().insert("focus_focushistory", null, v);
    }

    @Test
    public void quickStartWidgetShowsTitleDayOrNightAndOpensQuickStart() {
        Storage.savePref(app, "pref_72", "0");     // night from 0:00 on: night all day
        // The widget is created while night applies all day, so the first render must pick the
        // night background.
        int id = widgets().createWidget(FaststartWidgetProvider.class, R.layout.faststart_widget_size3);
        View view = widgets().getViewFor(id);
        assertEquals("快速开始", text(view, R.id.title));
        assertEquals(R.drawable.vector_background_night, imageRes(view, R.id.iv_background));

        Storage.savePref(app, "pref_71", "false");  // night look off
        // With the night look switched off, a forced update must swap back to the common
        // background even though it is still night by the hour setting.
        FaststartWidgetProvider.updateWidgets(app);
        view = widgets().getViewFor(id);
        assertEquals(R.drawable.vector_background_common, imageRes(view, R.id.iv_background));

        // The click fires the widget's pending intent, which the shadow application records as a
        // started activity.
        view.findViewById(R.id.fs_widget_layout).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(ToFaststartActivity.class.getName(), tap.getComponent().getClassName());
        ToFaststartActivity quickStart = Robolectric.buildActivity(ToFaststartActivity.class, tap).setup().get();
        ShadowDialog.getLatestDialog().dismiss();   // dismissing the mode dialog closes the screen
        // Runs the finish posted by the dismiss before isFinishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(quickStart.isFinishing());
    }

    @Test
    public void mottoWidgetFetchesMottoWithPrefsForEveryWidget() throws Exception {
        StandInServer server = StandInServer.start();
        int[] ids;
        try {
            Storage.savePref(app, "pref_75", String.valueOf(0xFF3F51B5));
            Storage.savePref(app, "pref_76", "30");
            Storage.savePref(app, "pref_74", "true");   // plain background, no change-background button
            ids = widgets().createWidgets(MottoWidgetProvider.class, R.layout.motto_widget, 2);
            // The expected size is 30 sp converted to pixels for the test display, because
            // getTextSize reports pixels.
            float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, app.getResources().getDisplayMetrics());
            for (int id : ids) {
                View view = widgets().getViewFor(id);
                TextView motto = view.findViewById(R.id.tv_2_motto);
                // Polls up to 200 × 50 ms, about 10 s, until the motto has text and the configured
                // size.
                for (int i = 0; i < 200 && (motto.getText().length() == 0 || motto.getTextSize() != size); i++)
                    Thread.sleep(50);   // the motto is fetched and applied on its own thread; size comes last
                // The full-width comma must be followed by a line break, and (?s) lets .+ span the
                // break.
                assertTrue(motto.getText().toString().matches("(?s).+，\\n.+"));   // break after the comma (pref_79)
                assertEquals(0xFF3F51B5, motto.getCurrentTextColor());
                assertEquals(size, motto.getTextSize(), 0.01f);
                assertEquals(R.drawable.widget_background, imageRes(view, R.id.iv_background));
                assertEquals(View.GONE, view.findViewById(R.id.btn_changebg).getVisibility());
            }
        } finally {
            server.stop();
        }
        // with the server gone, a failed fetch leaves every widget's motto as it was
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MottoWidgetProvider.refreshMotto(app);
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread)) thread.join(5000);
        for (int id : ids)
            assertTrue(text(widgets().getViewFor(id), R.id.tv_2_motto).contains("，"));
    }

    @Test
    public void mottoWidgetAtNightTurnsDefaultBlackTextWhiteOnDarkClouds() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            Storage.savePref(app, "pref_72", "0");      // night all day
            Storage.savePref(app, "pref_79", "false");  // no line breaks
            View view = widgets().getViewFor(widgets().createWidget(MottoWidgetProvider.class, R.layout.motto_widget));
            TextView motto = view.findViewById(R.id.tv_2_motto);
            float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, app.getResources().getDisplayMetrics());
            // Same wait as above, but against the default 20 sp size, since no size preference is
            // set here.
            for (int i = 0; i < 200 && (motto.getText().length() == 0 || motto.getTextSize() != size); i++)
                Thread.sleep(50);   // applied on the fetching thread; the default size comes last
            // With breaks off, the comma sits between text on one line and no newline may appear.
            assertTrue(motto.getText().toString().matches("[^\\n]+，[^\\n]+"));
            assertEquals(0xFFFFFFFF, motto.getCurrentTextColor());
            assertEquals(R.drawable.bg_cloud_dark_5x, imageRes(view, R.id.iv_background));
        } finally {
            server.stop();
        }
    }

    @Test
    public void todayWidgetSumsTodaysMinutesAndFillsOneSunRayPerHour() {
        Storage.savePref(app, "pref_71", "false");
        // Today's sessions total 70 + 65 = 135 minutes, which is 2 h 15 min. The 300 minutes from
        // yesterday must not count, so the widget shows hour "2" and minute "15".
        addSession(at(0, 1), 70, "Read", "#2196F3", Pomodoro.MODE_TOMATO);
        addSession(at(0, 3), 65, "Code", "#4CAF50", Pomodoro.MODE_TIMING);
        addSession(at(1, 10), 300, "Read", "#2196F3", Pomodoro.MODE_TOMATO);   // yesterday
        int id = widgets().createWidget(TodayFocusTimeWidgetProvider.class, R.layout.todayfocustime_widget_size3);
        View view = widgets().getViewFor(id);
        assertEquals("2", text(view, R.id.todayfocustime));
        assertEquals("15", text(view, R.id.todayfocustime_minute));
        assertEquals(app.getColor(R.color.index_2), ((TextView) view.findViewById(R.id.todayfocustime)).getCurrentTextColor());
        // Two whole hours select the sun_2 background and the index_2 text colour above.
        assertEquals(R.drawable.sun_2, imageRes(view, R.id.iv_background));
        // two hours: layers 1-2 hold the filled sun, layers 3-5 the rays
        assertSame(bitmap(view, R.id.iv_1_sun_layer_1), bitmap(view, R.id.iv_1_sun_layer_2));
        assertNotSame(bitmap(view, R.id.iv_1_sun_layer_2), bitmap(view, R.id.iv_1_sun_layer_3));
        assertSame(bitmap(view, R.id.iv_1_sun_layer_3), bitmap(view, R.id.iv_1_sun_layer_5));
    }

    @Test
    public void shareReportComparesDaysListsModesAndSavesAndShares() throws Exception {
        // Days with records are 4, 2, 1 and 0 days ago. Day 3 is empty, so the streak counts
        // today, yesterday and two days ago (3 days), while 4 distinct days are tracked.
        addSession(at(4, 9), 10, "Read", "#2196F3", Pomodoro.MODE_TOMATO);   // first record; no record 3 days ago
        addSession(at(2, 9), 10, "Read", "#2196F3", Pomodoro.MODE_TOMATO);
        addSession(at(1, 9), 60, "Read", "#2196F3", Pomodoro.MODE_TOMATO);
        addSession(at(0, 1), 70, "Read", "#2196F3", Pomodoro.MODE_TOMATO);
        addSession(at(0, 3), 30, "Code", "#4CAF50", Pomodoro.MODE_TIMING);
        addSession(at(0, 5), 20, "Read", "#2196F3", Pomodoro.MODE_TOMATO);
        ShareTodayReportActivity report = Robolectric.buildActivity(ShareTodayReportActivity.class).setup().get();
        View root = report.getWindow().getDecorView();
        // Today is 70 + 30 + 20 = 120 minutes, shown as two hours. Yesterday had 60 minutes, so
        // the comparison reports one hour more.
        assertEquals("2小时", text(root, R.id.today_focus_time_text));
        assertEquals("与昨天相比增加了1小时", text(root, R.id.comparison_text));
        assertEquals("3天", text(root, R.id.streak_days_text));
        assertEquals("已记录4天", text(root, R.id.tracked_days_text));
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the + 1 for the month/day label.
        assertEquals((now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.DATE), text(root, R.id.date_text));
        assertEquals("2:00:00", text(root, R.id.total_duration_text));
        List<String> modes = new ArrayList<>();
        for (TextView t : all(root.findViewById(R.id.mode_list_layout), TextView.class, new ArrayList<>()))
            modes.add(t.getText().toString());
        // Read is 70 + 20 = 90 of 120 minutes (75.0%, 1:30:00) and Code is 30 (25.0%, 30:00). Each
        // mode contributes name, share and duration, in that order.
        assertEquals(List.of("Read", "75.0%", "1:30:00", "Code", "25.0%", "30:00"), modes);
        assertEquals(2, ((com.github.mikephil.charting.charts.PieChart) root.findViewById(R.id.pie_chart)).getData().getEntryCount());

        // Switching the chart preference off must hide both the chart and its title.
        root.findViewById(R.id.chart_switch_preference).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.chart_layout).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.chart_title_text).getVisibility());

        assertEquals(View.GONE, root.findViewById(R.id.comment_layout).getVisibility());
        root.findViewById(R.id.comment_preference).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        all(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("Good day");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive button posts its work, so the looper is idled before the comment
        // is read back.
        ShadowLooper.idleMainLooper();
        assertEquals("Good day", text(root, R.id.comment_text));
        assertEquals(View.VISIBLE, root.findViewById(R.id.comment_layout).getVisibility());

        root.findViewById(R.id.save_preference).performClick();
        // Saving inserts into the external images collection first; get(0) assumes no earlier
        // insert in this test.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());

        // Registers an activity that accepts image sends, so the share intent has a target and a
        // chooser is started.
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("image/*");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName target = new ComponentName("other.app", "other.app.Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, send);
        all(root, SuperButton.class, new ArrayList<>()).get(0).performClick();
        Intent chooser = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Keeps only the last path segment of the shared stream URI. The name must be DailyReport-
        // plus 14 digits, and the same file must exist with content in the app's external Pictures
        // directory.
        String name = shared.getParcelableExtra(Intent.EXTRA_STREAM).toString().replaceAll(".*/", "");
        assertTrue(name.matches("DailyReport-\\d{14}\\.png"));
        assertTrue(new File(report.getExternalFilesDir("Pictures"), name).length() > 0);
    }

    @Test
    public void shareReportTellsADecreaseAgainstYesterday() {
        // Today 45 minutes against 90 yesterday gives a drop of 45 minutes, reported in minutes
        // because it is under an hour.
        addSession(at(0, 1), 45, "Read", "#2196F3", Pomodoro.MODE_TOMATO);
        addSession(at(1, 9), 90, "Read", "#2196F3", Pomodoro.MODE_TOMATO);
        View root = Robolectric.buildActivity(ShareTodayReportActivity.class).setup().get().getWindow().getDecorView();
        assertEquals("45分钟", text(root, R.id.today_focus_time_text));
        assertEquals("与昨天相比减少了45分钟", text(root, R.id.comparison_text));
    }

    @Test
    public void shareReportWithoutRowsToastsAndCloses() {
        // Built with no history rows at all; the report must toast and finish during setup instead
        // of drawing.
        ShareTodayReportActivity report = Robolectric.buildActivity(ShareTodayReportActivity.class).setup().get();
        assertEquals("还没有专注记录", ShadowToast.getTextOfLatestToast());
        assertTrue(report.isFinishing());
    }
}
