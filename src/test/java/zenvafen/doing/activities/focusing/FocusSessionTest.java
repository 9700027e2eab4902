/*
 * Runs focus sessions end to end: FocusingActivity is opened with a Pomodoro in its intent, the
 * FocusTimerService it asks for is started by hand, and the paused-frame clock is moved in
 * quarter-second steps. Static session state in DoingApplication and FocusingActivity is cleared
 * before and after each test, because it outlives a single activity or service. Finished sessions
 * are checked in Storage arrays and in the records the StandInServer received, with syncedRecords
 * waiting for the background upload and its toast. Other tests cover the management popup, super
 * mode, the widget quick start, reopening a running session and the older service started by task
 * id.
 */
package zenvafen.doing.activities.focusing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;
import zenvafen.doing.DoingApplication;
import zenvafen.doing.R;
import zenvafen.doing.model.Pomodoro;
import zenvafen.doing.util.Storage;

@RunWith(RobolectricTestRunner.class)
public class FocusSessionTest {

    private static final String SYNCED = "☁ 该记录已同步到云端";
    private DoingApplication app;
    private StandInServer server;

    @Before
    public void setUp() {
        // currentMode and notificationShielded are static, so each test starts from no session and
        // no shield whatever the previous one left.
        app = (DoingApplication) RuntimeEnvironment.getApplication();
        DoingApplication.currentMode = null;
        FocusingActivity.notificationShielded = false;
        // The progress disc's phase-long animation would otherwise move the clock on every frame.
        ShadowChoreographer.setPaused(true);
        // Started after the choreographer is paused; each test gets its own server, stopped in
        // tearDown.
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        DoingApplication.currentMode = null;
        server.stop();
    }

    static ActivityController<FocusingActivity> openSession(Context context, Pomodoro mode) {
        Bundle data = new Bundle();
        // The Pomodoro travels as a Serializable under "focusMode" inside a Bundle stored as the
        // "data" extra, which is where the screen reads it.
        data.putSerializable("focusMode", mode);
        ActivityController<FocusingActivity> screen = Robolectric.buildActivity(FocusingActivity.class,
                new Intent(context, FocusingActivity.class).putExtra("data", data)).setup();
        // One step after setup lets the first paused frame and its follow-up work run before the
        // test looks at the screen.
        step();
        return screen;
    }

    /** Runs the service the screen started, as the system would. */
    static ServiceController<FocusTimerService> runStartedService(Context context) {
        // Must follow a screen that started the service; with nothing queued this is null and the
        // next line throws.
        Intent started = shadowOf((android.app.Application) context).getNextStartedService();
        assertEquals(FocusTimerService.class.getName(), started.getComponent().getClassName());
        // create then startCommand with flags 0 and startId 1, as the system would after
        // startService.
        return Robolectric.buildService(FocusTimerService.class, started).create().startCommand(0, 1);
    }

    /** Lets the next frame (paused) and what waits on it run. */
    static void step() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Moves the clock in small steps, so paused frames (and the timers waiting on them) run. */
    static void advance(long seconds) {
        // Four 250 ms idles per second; for example, advance(30) runs 120 steps and moves the
        // clock 30 s.
        for (long i = 0; i < seconds * 4; i++)
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
    }

    private static int background(FocusingActivity activity) {
        // Throws ClassCastException if the background is not a plain colour drawable.
        return ((ColorDrawable) activity.findViewById(R.id.background).getBackground()).getColor();
    }

    private List<Map<String, String>> syncedRecords(int count) throws InterruptedException {
        // Waits up to 100 × 50 ms for the server to hold count records, then up to 40 more steps
        // for the sync toast.
        for (int i = 0; i < 100 && server.records().size() < count; i++)
            Thread.sleep(50);
        // The reply reaches the main looper a little later.
        for (int i = 0; i < 40 && !ShadowToast.showedToast(SYNCED); i++) {
            Thread.sleep(50);
            step();
        }
        return server.records();
    }

    @Test
    public void pomodoroAlternatesPhasesAlertsAndRecords() throws Exception {
        // One-minute phases, as the timings below show: still focusing at 30 s, resting after 61
        // s, done after 122 s.
        FocusingActivity activity = openSession(app, new Pomodoro("Read", "book", "#3F51B5", 11, 1, 1, 1, -1, -1, "")).get();
        assertNotNull(DoingApplication.currentMode);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both notification channels must exist once the screen is up, before the service runs.
        assertNotNull(nm.getNotificationChannel("channel1"));    // made before the service posts on them
        assertNotNull(nm.getNotificationChannel("channel2"));
        ServiceController<FocusTimerService> service = runStartedService(app);
        advance(30);
        assertEquals(Color.parseColor("#3F51B5"), background(activity));
        assertEquals("00 : 00 : 30", ((TextView) activity.findViewById(R.id.remainTime)).getText().toString());

        // At 61 s the focus minute is over: the background turns white, and the rest is announced
        // by toast, notification and a 1000 ms vibration.
        advance(31);
        assertEquals(Color.WHITE, background(activity));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.start_rest)));
        assertNotNull(shadowOf(nm).getNotification(123321));
        assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // After the rest minute the session ends. The screen shows #333333, the current mode is
        // cleared, the service stops itself, and one bulb and one history row are stored.
        advance(61);
        assertEquals(Color.parseColor("#333333"), background(activity));
        assertNull(DoingApplication.currentMode);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(1, Storage.loadArray(app, "bulbs").length());
        JSONArray history = Storage.loadArray(app, "focusHistory");
        assertEquals(1, history.length());
        assertEquals("2", history.getJSONObject(0).getString("realfocustime"));
        // The upload runs off the main thread, so the server's record and the toast are waited for
        // rather than read at once.
        List<Map<String, String>> synced = syncedRecords(1);
        assertEquals("Read", synced.get(0).get("name"));
        assertEquals("11", synced.get(0).get("mode"));
        assertTrue(ShadowToast.showedToast(SYNCED));
    }

    @Test
    public void timingSessionGivenUpRecordsTheElapsedMinutes() throws Exception {
        ActivityController<FocusingActivity> screen = openSession(app, new Pomodoro("Count", "", "#FFC107", 10, -1, -1, -1, -1, -1, ""));
        FocusingActivity activity = screen.get();
        ServiceController<FocusTimerService> service = runStartedService(app);
        // 180 s on the looper clock plus a real sleep, so the count-up thread sees three minutes
        // and the next step shows 00 : 03 : 00.
        advance(180);
        Thread.sleep(1200);                 // the count-up Timer thread reads the clock once a second
        advance(1);
        assertEquals("00 : 03 : 00", ((TextView) activity.findViewById(R.id.remainTime)).getText().toString());

        // Back asks like the exit button; "give up" stops the service and shows the given-up state.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        step();
        // Giving up must stop FocusTimerService through stopService, not only change the screen.
        assertEquals(FocusTimerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(DoingApplication.currentMode);
        // One more second lets the given-up state paint its #333333 background.
        advance(1);
        assertEquals(Color.parseColor("#333333"), background(activity));
        service.destroy();

        JSONArray history = Storage.loadArray(app, "focusHistory");
        assertEquals(1, history.length());
        // The elapsed three minutes are recorded, and the upload marks the session finished even
        // though it was given up.
        assertEquals("3", history.getJSONObject(0).getString("realfocustime"));
        assertEquals("true", syncedRecords(1).get(0).get("isfinished"));

        // After the session ends, the exit button closes the screen without asking again.
        activity.findViewById(R.id.exit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tooShortTimingSessionIsNotRecorded() {
        openSession(app, new Pomodoro("Count", "", "#FFC107", 10, -1, -1, -1, -1, -1, ""));
        // Destroying the service with no time elapsed is the too-short case: a toast and no
        // history row.
        runStartedService(app).destroy();
        assertEquals("由于本次专注时间过短，将不计入", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Storage.loadArray(app, "focusHistory").length());
    }

    @Test
    public void manageCentreSendsMediaKeysAndTogglesShieldAndLight() {
        FocusingActivity activity = openSession(app, new Pomodoro("Read", "", "#3F51B5", 11, 25, 5, 1, -1, -1, "")).get();
        // Music is reported as playing so the music controls have reason to show.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        activity.findViewById(R.id.open_managercenter).performClick();
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.musicCenter).getVisibility());   // pref_5 unset, music on

        // One tap on next must produce exactly two media-button broadcasts, both
        // KEYCODE_MEDIA_NEXT.
        popup.findViewById(R.id.next).performClick();
        List<Integer> keys = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (Intent.ACTION_MEDIA_BUTTON.equals(i.getAction()))
                keys.add(((KeyEvent) i.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT), keys);

        // Without notification access the shield asks for it; with it, it toggles.
        popup.findViewById(R.id.notification_shield).performClick();
        assertFalse(FocusingActivity.notificationShielded);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Grants listener access by naming NotificationListener in the secure setting, in
        // package/class form.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationListener.class.getName());
        popup.findViewById(R.id.notification_shield).performClick();
        assertTrue(FocusingActivity.notificationShielded);

        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        shadowOf(listener).addActiveNotification("com.chat", 1, new Notification());
        // With the shield on, a posted notification makes the listener clear all active ones, so
        // none remain.
        listener.onNotificationPosted(null);
        assertEquals(0, listener.getActiveNotifications().length);

        popup.findViewById(R.id.always_bright).performClick();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // A fresh screen must keep the screen-on flag too, so the setting outlives the activity
        // that set it.
        FocusingActivity recreated = Robolectric.buildActivity(FocusingActivity.class).setup().get();
        assertTrue((recreated.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // With both preferences off, the reopened popup hides the keep-bright toggle and the music
        // controls even though music still plays.
        Storage.savePref(app, "pref_10", "false");
        Storage.savePref(app, "pref_5", "false");   // music controls off, though music plays
        activity.findViewById(R.id.open_managercenter).performClick();
        View reopened = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(View.GONE, reopened.findViewById(R.id.always_bright).getVisibility());
        assertEquals(View.GONE, reopened.findViewById(R.id.musicCenter).getVisibility());
        // Clicks the first popup's toggle, which stays usable though hidden in the reopened popup,
        // to clear the bright setting.
        popup.findViewById(R.id.always_bright).performClick();   // off again for the other tests
    }

    @Test
    public void superModeBringsTheSessionBack() {
        Storage.savePref(app, "pref_13", "true");
        ActivityController<FocusingActivity> screen = openSession(app, new Pomodoro("Read", "", "#3F51B5", 11, 25, 5, 1, -1, -1, ""));
        // Sends the screen to the background, and the loop drains starts queued so far, so only a
        // start made afterwards is seen.
        screen.pause().stop();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        advance(5);
        // Five seconds later super mode must have started FocusingActivity again.
        assertEquals(FocusingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void widgetQuickStartOpensAPomodoroSession() {
        Storage.savePref(app, "pref_80", "#FF5722");
        ToFaststartActivity quick = Robolectric.buildActivity(ToFaststartActivity.class).setup().get();
        // The dialog's root view is found through a child, since the lookups below search the
        // whole dialog layout.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.container).getRootView();
        dialog.findViewById(R.id.pomodoroMode).performClick();
        dialog.findViewById(R.id.start_focusing).performClick();
        Intent start = shadowOf(quick).getNextStartedActivity();
        FocusingActivity screen = Robolectric.buildActivity(FocusingActivity.class, start).setup().get();
        assertEquals("快速标准番茄", ((TextView) screen.findViewById(R.id.name)).getText().toString());
        // The quick pomodoro runs the tomato mode with 25 minutes of work and the colour from
        // pref_80.
        assertEquals(Pomodoro.MODE_TOMATO, DoingApplication.currentMode.getMode());
        assertEquals(25, DoingApplication.currentMode.getWorkDuration());
        assertEquals("#FF5722", DoingApplication.currentMode.getColor());
        assertEquals(FocusTimerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void reopeningShowsTheRunningSession() {
        openSession(app, new Pomodoro("Read", "", "#3F51B5", 11, 25, 5, 1, -1, -1, ""));
        // Drains the first session's service start, so the check below sees only starts from the
        // reopened screen.
        shadowOf(app).getNextStartedService();
        // Built without a mode extra; it must show the running session by name and start no second
        // service.
        FocusingActivity again = Robolectric.buildActivity(FocusingActivity.class).setup().get();
        assertEquals("Read", ((TextView) again.findViewById(R.id.name)).getText().toString());
        assertNull(shadowOf(app).getNextStartedService());

        DoingApplication.currentMode = null;
        // Without a current session there is nothing to show, so the screen finishes.
        FocusingActivity none = Robolectric.buildActivity(FocusingActivity.class).setup().get();
        assertTrue(none.isFinishing());
    }

    @Test
    public void olderServiceRunsAKnownTaskAndStopsOnAnUnknownId() throws Exception {
        // This FocusTimerService in the top package finds its task by the "id" extra in
        // DoingApplication.tasks, here one task with id 5.
        DoingApplication.tasks = new JSONArray("[{id:'5',name:'Old',info:'',color:'#3F51B5',mode:'11',"
                + "workduration:'1',restduration:'1',repeat:'1',createddate:'7'}]");
        Storage.savePref(app, "pref_3", "false");   // no ringtone here to play
        Intent start = new Intent("zenvafen.doing.FocusTimerService").putExtra("id", "5");
        ServiceController<zenvafen.doing.FocusTimerService> known =
                Robolectric.buildService(zenvafen.doing.FocusTimerService.class, start).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        advance(30);
        assertNotNull(shadowOf(nm).getNotification(10));             // the focus phase counts down
        Notification progress = shadowOf(nm).getNotification(10);   // tapping it is not the insist button
        // The first action's pending intent carries action 1, and the content intent has no action
        // extra at all.
        assertEquals(1, shadowOf(progress.actions[0].actionIntent).getSavedIntent().getIntExtra("action", 0));
        assertFalse(shadowOf(progress.contentIntent).getSavedIntent().hasExtra("action"));
        // After 61 s the one-minute task is done; the service stops itself and stores a bulb named
        // after the task.
        advance(31);
        assertTrue(shadowOf(known.get()).isStoppedBySelf());
        assertEquals("Old", Storage.loadArray(app, "bulbs").getJSONObject(0).getString("name"));   // the finished record
        known.destroy();

        // The same intent with id 9 matches no task. The service must toast, copy the
        // NullPointerException trace to the clipboard and stop itself.
        ServiceController<zenvafen.doing.FocusTimerService> unknown = Robolectric.buildService(
                zenvafen.doing.FocusTimerService.class, start.putExtra("id", "9")).create().startCommand(0, 2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("未知错误"));
        assertTrue(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString()
                .contains("NullPointerException"));
        assertTrue(shadowOf(unknown.get()).isStoppedBySelf());
        unknown.destroy();
    }
}
