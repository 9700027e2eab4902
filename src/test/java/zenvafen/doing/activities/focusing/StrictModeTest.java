/*
 * Tests the strict-mode pieces of a focus session under Robolectric: StrictModeService's overlay
 * over other apps, ScreenOffActivity's clock and ScreenStatusReceiver. setUp builds a running
 * session with FocusSessionTest's helpers, opening a FocusingActivity and starting
 * FocusTimerService, so each test starts from a live timer. The tests then move time forward with
 * advance and step. DoingApplication.currentMode is static, so it is cleared both before and after
 * every test to keep one test's session from reaching the next.
 */
package zenvafen.doing.activities.focusing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zenvafen.doing.activities.focusing.FocusSessionTest.advance;
import static zenvafen.doing.activities.focusing.FocusSessionTest.openSession;
import static zenvafen.doing.activities.focusing.FocusSessionTest.runStartedService;
import static zenvafen.doing.activities.focusing.FocusSessionTest.step;

import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import n4.FormatUtils;
import zenvafen.doing.DoingApplication;
import zenvafen.doing.R;
import zenvafen.doing.model.Pomodoro;
import zenvafen.doing.util.Storage;

@RunWith(RobolectricTestRunner.class)
public class StrictModeTest {

    /**
     * The application, the open session screen and the started timer service that setUp prepares
     * for every test.
     */
    private DoingApplication app;
    private FocusingActivity host;
    private ServiceController<FocusTimerService> timer;

    @Before
    public void setUp() {
        app = (DoingApplication) RuntimeEnvironment.getApplication();
        // The static mode survives from earlier tests, so it is reset before a new session is
        // opened.
        DoingApplication.currentMode = null;
        // With the Choreographer paused, frame callbacks run only when the main looper's clock is
        // moved on, which keeps the session's timing in the test's hands.
        ShadowChoreographer.setPaused(true);
        // pref_24 holds a comma-terminated package list, and com.allowed is the one package that
        // later makes the overlay go away.
        Storage.savePref(app, "pref_24", "com.allowed,");
        host = openSession(app, new Pomodoro("Read", "", "#3F51B5", 11, 1, 1, 1, -1, -1, "")).get();
        timer = runStartedService(app);
    }

    @After
    public void tearDown() {
        DoingApplication.currentMode = null;
    }

    /**
     * Records a one-second usage window ending now, with lastTimeUsed set to now, for the package
     * in the shadow UsageStatsManager. The overlay test relies on this entry to make that package
     * the one in use.
     */
    private void useApp(String packageName) {
        long now = System.currentTimeMillis();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                UsageStatsBuilder.newBuilder().setPackageName(packageName).setFirstTimeStamp(now - 1000)
                        .setLastTimeStamp(now).setLastTimeUsed(now).build());
    }

    /** Waits for the monitor thread (it polls every 2 s) to show or hide the overlay. */
    private static void awaitOverlay(StrictModeService strict, boolean shown) throws InterruptedException {
        // 80 tries at 100 ms give about 8 s, enough for several 2 s polls, and step lets the
        // monitor's main-thread posts run between tries.
        for (int i = 0; i < 80 && strict.overlayShown != shown; i++) {
            Thread.sleep(100);
            step();
        }
        // Asserting after the loop makes a timeout fail with the wrong state shown, not silently
        // pass.
        assertEquals(shown, strict.overlayShown);
    }

    @Test
    public void overlayCoversAppsOutsideTheWhitelistWhileTheSessionRuns() throws Exception {
        // The package is installed with the label "Game" so the overlay can show a label and a
        // package name.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = "com.game";
        game.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(app.getPackageManager()).installPackage(game);

        StrictModeService strict = Robolectric.buildService(StrictModeService.class).create().get();
        // The service is bound by hand: onBind's binder is cast to OverlayBinder to reach
        // setActivity and initOverlay.
        StrictModeService.OverlayBinder binder = (StrictModeService.OverlayBinder) strict.onBind(new Intent(app, StrictModeService.class));
        binder.setActivity(host);
        // com.game is marked as used before initOverlay, so the first poll already finds an app
        // outside the whitelist.
        useApp("com.game");
        binder.initOverlay(DoingApplication.currentMode, timer.get());

        awaitOverlay(strict, true);
        assertTrue(strict.overlayView.isAttachedToWindow());
        // The expected text is the tip string, then the label, a space and the package: "Game
        // com.game".
        assertEquals(app.getString(R.string.current_blackapp_tip) + "Game com.game",
                ((TextView) strict.overlayView.findViewById(R.id.appPackage)).getText().toString());
        // The back button relaunches FocusingActivity rather than hiding the overlay itself.
        strict.overlayView.findViewById(R.id.back_button).performClick();
        assertEquals(FocusingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Switching to the whitelisted app hides the overlay, and going back to com.game shows it
        // again, so the monitor keeps following the app in use.
        useApp("com.allowed");
        awaitOverlay(strict, false);
        useApp("com.game");
        awaitOverlay(strict, true);
        DoingApplication.currentMode = null;        // the session ends
        awaitOverlay(strict, false);
    }

    /** ContextImpl that keeps the last bindService flags, since Robolectric leaves a service's end to the test. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ShadowBindingContext extends ShadowContextImpl {
        static int flags;

        @Implementation
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            ShadowBindingContext.flags = flags;
            return super.bindService(service, connection, flags);
        }
    }

    @Test
    @Config(shadows = ShadowBindingContext.class)
    public void screenOffClockShowsTheSessionAndClosesWithIt() {
        Storage.savePref(app, "pref_9", "false");   // the session screen is not brought back at the end
        // Binding to FocusTimerService from the clock returns the running timer's own binder, so
        // the clock reads the session set up above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FocusTimerService.class), timer.get().onBind(null));
        ActivityController<ScreenOffActivity> clock = Robolectric.buildActivity(ScreenOffActivity.class).setup();
        advance(10);
        ScreenOffActivity screen = clock.get();
        // After advance(10) the clock shows 50000 ms remaining, written as R.string.remain
        // followed by FormatUtils' format of that duration.
        assertEquals(app.getString(R.string.remain) + FormatUtils.formatDuration(50000),
                ((TextView) screen.findViewById(R.id.time_text)).getText().toString());
        assertEquals(app.getString(R.string.longgoodat), ((TextView) screen.findViewById(R.id.state_text)).getText().toString());

        advance(115);                               // the session ends and the service stops itself
        // If the clock bound with BIND_AUTO_CREATE, the service is left alive here, and the screen
        // must still be finishing.
        assertTrue(shadowOf(timer.get()).isStoppedBySelf());
        // as the system does: a stopped service goes unless a client binding keeps it alive
        if ((ShadowBindingContext.flags & Context.BIND_AUTO_CREATE) == 0)
            timer.destroy();
        assertTrue(screen.isFinishing());
        clock.destroy();

        // A second clock, opened after that session, must also close on back.
        ActivityController<ScreenOffActivity> other = Robolectric.buildActivity(ScreenOffActivity.class).setup();
        other.get().onBackPressed();
        assertTrue(other.get().isFinishing());
        other.destroy();
    }

    /** Whether some thread runs the clock's move loop (a runnable inside ScreenOffActivity). */
    private static boolean moveLoopRuns() {
        // Takes a snapshot of every live thread's stack and looks for a run frame in an inner
        // class of ScreenOffActivity, so callers must poll it.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().startsWith(ScreenOffActivity.class.getName() + "$") && frame.getMethodName().equals("run"))
                    return true;
        return false;
    }

    @Test
    public void screenOffClockEndsItsMoveLoopWhenStopped() throws InterruptedException {
        ActivityController<ScreenOffActivity> clock = Robolectric.buildActivity(ScreenOffActivity.class).setup();
        // Waits up to 40 × 50 ms, about 2 s, for the loop thread to start.
        for (int i = 0; i < 40 && !moveLoopRuns(); i++)
            Thread.sleep(50);
        assertTrue(moveLoopRuns());
        clock.pause().stop();                       // leaving the clock finishes it
        // step runs what the loop posted to the main thread while waiting for it to exit.
        for (int i = 0; i < 40 && moveLoopRuns(); i++) {
            Thread.sleep(50);
            step();
        }
        assertFalse(moveLoopRuns());
        clock.destroy();
    }

    @Test
    public void screenStatusReceiverFollowsTheScreen() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // ScreenStatusReceiver keeps its state in the static screenOn, so the test reads the class
        // rather than the receiver instance.
        app.registerReceiver(new ScreenStatusReceiver(), filter);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast reaches the receiver only when the main looper runs, hence step before
        // each check.
        step();
        assertFalse(ScreenStatusReceiver.screenOn);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        step();
        assertTrue(ScreenStatusReceiver.screenOn);
    }
}
