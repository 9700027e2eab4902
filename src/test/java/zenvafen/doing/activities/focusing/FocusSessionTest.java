package zenvafen.doing.activities.focusing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import zenvafen.doing.DoingApplication;
import zenvafen.doing.R;
import zenvafen.doing.model.Pomodoro;
import zenvafen.doing.util.Storage;

@RunWith(RobolectricTestRunner.class)
public class FocusSessionTest {

    private DoingApplication app;

    @Before
    public void setUp() {
        app = (DoingApplication) RuntimeEnvironment.getApplication();
        DoingApplication.currentMode = null;
        // The progress disc's phase-long animation would otherwise move the clock on every frame.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        DoingApplication.currentMode = null;
    }

    private ActivityController<FocusingActivity> openSession(Pomodoro mode) {
        Bundle data = new Bundle();
        data.putSerializable("focusMode", mode);
        return Robolectric.buildActivity(FocusingActivity.class,
                new Intent(app, FocusingActivity.class).putExtra("data", data)).setup();
    }

    /** Runs the service the screen started, as the system would. */
    private ServiceController<FocusTimerService> runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FocusTimerService.class.getName(), started.getComponent().getClassName());
        ServiceController<FocusTimerService> service =
                Robolectric.buildService(FocusTimerService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return service;
    }

    /** Moves the clock in small steps, so paused frames (and the timers waiting on them) run. */
    static void advance(long seconds) {
        for (long i = 0; i < seconds * 4; i++)
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
    }

    private int background(FocusingActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.background).getBackground()).getColor();
    }

    @Test
    public void pomodoroAlternatesPhasesAlertsAndRecords() throws Exception {
        FocusingActivity activity = openSession(new Pomodoro("Read", "book", "#3F51B5", 11, 1, 1, 1, -1, -1, "")).get();
        assertNotNull(DoingApplication.currentMode);
        ServiceController<FocusTimerService> service = runStartedService();
        assertEquals(Color.parseColor("#3F51B5"), background(activity));

        advance(30);
        assertEquals("00 : 00 : 30", ((android.widget.TextView) activity.findViewById(R.id.remainTime)).getText().toString());

        advance(31);
        assertEquals(Color.WHITE, background(activity));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.start_rest)));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(123321));
        assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        advance(61);
        assertEquals(Color.parseColor("#333333"), background(activity));
        assertNull(DoingApplication.currentMode);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        JSONArray bulbs = Storage.loadArray(app, "bulbs");
        JSONArray history = Storage.loadArray(app, "focusHistory");
        assertEquals(1, bulbs.length());
        assertEquals(1, history.length());
        assertEquals("2", history.getJSONObject(0).getString("realfocustime"));
        assertEquals("Read", history.getJSONObject(0).getString("name"));
    }
}
