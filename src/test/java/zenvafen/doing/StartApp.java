/*
 * Drives the app under Robolectric from the launcher intent and follows the chain of started
 * activities to the screen that stays shown. Each activity's first queued start is built and set
 * up in turn, then the main looper is idled so delayed posts land before anything is read. Its
 * window, and any dialog still showing on top, is walked for visible texts. The decor view is then
 * drawn into a bitmap and written out as PNG. The StandInServer is up for the whole run and is
 * stopped in the finally block, even when a step throws.
 */
package zenvafen.doing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * Starts the app as the launcher does: SplashActivity, then each activity it starts. Prints the
 * shown activity and the texts on screen and saves target/screenshots/home.png. Not a test of the
 * normal run (no "Test" in the name); run it with
 * mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            Activity shown = Robolectric.buildActivity(SplashActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            Intent next;
            // getNextStartedActivity pops one intent from the activity that is shown now, so only
            // the first start each screen makes is followed. For example, if SplashActivity starts
            // A and A starts nothing, the loop builds A once and then ends with A as shown.
            while ((next = shadowOf(shown).getNextStartedActivity()) != null) {
                // The component's class name is loaded by reflection; asSubclass throws
                // ClassCastException if the target is not an Activity.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                shown = Robolectric.buildActivity(type, next).setup().get();
            }
            // Gives callbacks posted with up to 100 ms delay a chance to run, so texts and dialogs
            // set up just after start are included.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

            System.out.println("Shown activity: " + shown.getClass().getName());
            View decor = shown.getWindow().getDecorView();
            printTexts(decor);
            // getShownDialogs also holds dialogs that were later dismissed, so isShowing picks
            // only those still on screen.
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog.isShowing()) {
                    System.out.println("Dialog on top:");
                    printTexts(dialog.getWindow().getDecorView());
                }

            // The bitmap matches the decor's laid-out size; a zero width or height would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File file = new File("target/screenshots/home.png");
            // The target directory may not exist yet, and FileOutputStream would fail without it.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument has no effect; the assertion fails the
                // run if compress reports false.
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Prints the text of every TextView that is at least partly inside the window. */
    private static void printTexts(View view) {
        // Returning early here skips the whole subtree, so children of a hidden or fully clipped
        // group are never printed, even if they are visible themselves.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
