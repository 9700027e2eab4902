package zenvafen.doing.data;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import zenvafen.doing.DoingApplication;
import zenvafen.doing.activities.focusing.FocusingActivity;
import zenvafen.doing.model.Pomodoro;
import zenvafen.doing.util.Storage;

/** A plain activity hosting one home-screen page, and the waits and look-ups the page tests share. */
final class PageHost {

    static DoingApplication app() {
        return (DoingApplication) RuntimeEnvironment.getApplication();
    }

    /** Saves the modes file as the app writes it and loads it into DoingApplication.focusModes. */
    static void saveModes(Pomodoro... modes) {
        JSONArray array = new JSONArray();
        for (Pomodoro mode : modes)
            array.put(mode.toJson());
        Storage.saveArray(app(), "focusModes", array);
        app().loadFocusModes();
    }

    static Pomodoro mode(int id, String name, int mode) {
        return new Pomodoro(name, name + " info", "#FF4CAF50", mode, 45, 10, 2, id, id, "100" + id);
    }

    static AppCompatActivity host(Fragment page) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Runs the main looper until the condition holds (pages load on worker threads). */
    static void waitUntil(BooleanSupplier condition) {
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
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window.getContentView();
    }

    /** The focus mode handed to the focus session screen by the last start. */
    static Pomodoro startedMode(AppCompatActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName().equals(FocusingActivity.class.getName()));
        return (Pomodoro) intent.getBundleExtra("data").getSerializable("focusMode");
    }
}
