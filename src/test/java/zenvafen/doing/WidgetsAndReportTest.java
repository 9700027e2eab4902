package zenvafen.doing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

import model.FocusProcessGroup;
import n4.DatabaseHelper;
import zenvafen.doing.activities.focusing.ToFaststartActivity;
import zenvafen.doing.model.Pomodoro;
import zenvafen.doing.util.Storage;
import zenvafen.doing.widget.FaststartWidgetProvider;
import zenvafen.doing.widget.TodayFocusTimeWidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class WidgetsAndReportTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int imageRes(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Bitmap bitmap(View root, int id) {
        return ((BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getBitmap();
    }

    /** Epoch ms of hour:00 on the day daysAgo days before today. */
    private static long at(int daysAgo, int hour) {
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
        long finished = started + minutes * 60000L;
        FocusProcessGroup g = new FocusProcessGroup(started);
        g.startProcess(FocusProcessGroup.FocusProcess.TYPE_FOCUS, 0, started);
        g.setCurrentElapsed(minutes * 60000L);
        g.finish(finished);
        ContentValues v = new ContentValues();
        v.put("focusProcessGroup", new Gson().toJson(g));
        v.put("focusmode", new Gson().toJson(new Pomodoro(mode, "", color, type, 25, 5, 1, 1, 0, "")));
        v.put("startedtime", started);
        v.put("finishedtime", finished);
        v.put("realfocustime", minutes);
        DatabaseHelper.getOpenHelper().getWritableDatabase().insert("focus_focushistory", null, v);
    }

    @Test
    public void quickStartWidgetShowsTitleDayOrNightAndOpensQuickStart() {
        Storage.savePref(app, "pref_72", "0");     // night from 0:00 on: night all day
        int id = widgets().createWidget(FaststartWidgetProvider.class, R.layout.faststart_widget_size3);
        View view = widgets().getViewFor(id);
        assertEquals("快速开始", text(view, R.id.title));
        assertEquals(R.drawable.vector_background_night, imageRes(view, R.id.iv_background));

        Storage.savePref(app, "pref_71", "false");  // night look off
        FaststartWidgetProvider.updateWidgets(app);
        view = widgets().getViewFor(id);
        assertEquals(R.drawable.vector_background_common, imageRes(view, R.id.iv_background));

        view.findViewById(R.id.fs_widget_layout).performClick();
        assertEquals(ToFaststartActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void todayWidgetSumsTodaysMinutesAndFillsOneSunRayPerHour() {
        Storage.savePref(app, "pref_71", "false");
        addSession(at(0, 1), 70, "Read", "#2196F3", Pomodoro.MODE_TOMATO);
        addSession(at(0, 3), 65, "Code", "#4CAF50", Pomodoro.MODE_TIMING);
        addSession(at(1, 10), 300, "Read", "#2196F3", Pomodoro.MODE_TOMATO);   // yesterday
        int id = widgets().createWidget(TodayFocusTimeWidgetProvider.class, R.layout.todayfocustime_widget_size3);
        View view = widgets().getViewFor(id);
        assertEquals("2", text(view, R.id.todayfocustime));
        assertEquals("15", text(view, R.id.todayfocustime_minute));
        assertEquals(app.getColor(R.color.index_2), ((TextView) view.findViewById(R.id.todayfocustime)).getCurrentTextColor());
        assertEquals(R.drawable.sun_2, imageRes(view, R.id.iv_background));
        // two hours: layers 1-2 hold the filled sun, layers 3-5 the rays
        assertSame(bitmap(view, R.id.iv_1_sun_layer_1), bitmap(view, R.id.iv_1_sun_layer_2));
        assertNotSame(bitmap(view, R.id.iv_1_sun_layer_2), bitmap(view, R.id.iv_1_sun_layer_3));
        assertSame(bitmap(view, R.id.iv_1_sun_layer_3), bitmap(view, R.id.iv_1_sun_layer_5));
    }
}
