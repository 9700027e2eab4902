/*
 * Shared helpers for the Robolectric page tests: they reach the running DoingApplication, store
 * focus modes through Storage under the "focusModes" key that savedModes reads back, read view
 * text, drive the main looper until background loading finishes, and inspect the popup or activity
 * start a page caused.
 */
package zenvafen.doing.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import zenvafen.doing.DoingApplication;
import zenvafen.doing.activities.focusing.FocusingActivity;
import zenvafen.doing.model.Pomodoro;
import zenvafen.doing.util.Storage;

/** Look-ups and waits the page tests share. */
final class PageHost {

    static DoingApplication app() {
        return (DoingApplication) RuntimeEnvironment.getApplication();
    }

    static Pomodoro mode(int id, String name, int mode) {
        // The id fills two constructor positions and, after the prefix "100", the last one, so
        // mode(3, "Read", 1) gives the info text "Read info" and "1003"; the colour and the 45,
        // 10, 2 are the same for every mode.
        return new Pomodoro(name, name + " info", "#FF4CAF50", mode, 45, 10, 2, id, id, "100" + id);
    }

    /** Writes the modes file as the app does and loads it into DoingApplication.focusModes. */
    static void saveModes(Pomodoro... modes) {
        JSONArray array = new JSONArray();
        for (Pomodoro mode : modes)
            array.put(mode.toJson());
        Storage.saveArray(app(), "focusModes", array);
        app().loadFocusModes();
    }

    static JSONArray savedModes() {
        return Storage.loadArray(app(), "focusModes");
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds (the pages load on worker threads). */
    static void waitUntil(BooleanSupplier condition) {
        // Each round idles the main looper and then sleeps 10 ms so worker threads can post their
        // results; 500 rounds cap the wait near five seconds, and a condition that already holds
        // returns without any idling.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The content of the popup shown last. */
    static View popup() {
        PopupWindow window = shadowOf(app()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window.getContentView();
    }

    static String startedClass(Activity activity) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so a single start can
        // be inspected by startedClass or by startedMode, not by both.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The focus mode the last start handed to the focus session screen. */
    static Pomodoro startedMode(Activity activity) {
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FocusingActivity.class.getName(), intent.getComponent().getClassName());
        return (Pomodoro) intent.getBundleExtra("data").getSerializable("focusMode");
    }
}
