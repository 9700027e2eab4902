/*
 * Drives the focus, to-do and widget setting screens under Robolectric and checks that each
 * control stores its pref through Storage. A few shared helpers do the plumbing. dialog runs the
 * main looper and returns the newest AlertDialog, and press clicks a dialog button and runs the
 * looper again. idle sleeps so worker threads can post, then runs what they posted, and content
 * digs out the view given to a DialogBuilder dialog. DocumentProvider answers the URIs of picked
 * documents and gallery inserts. Tests that reach a server start StandInServer and stop it in
 * finally, and asynchronous results are polled with idle up to 250 times, about 5 s of sleeps.
 */
package zenvafen.doing.activities.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.StandInServer;
import zenvafen.doing.DoingApplication;
import zenvafen.doing.R;
import zenvafen.doing.activities.account.LoginActivity;
import zenvafen.doing.util.Storage;
import zenvafen.doing.views.QianwuSeekbar;
import zenvafen.doing.widget.FaststartWidgetProvider;
import zenvafen.doing.widget.MottoWidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class NewerSettingsTest {

    /** Type and a row for picked documents: content://test.doc/audio/... or /images/...; as "media", the gallery's inserts */
    public static class DocumentProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name"});
            cursor.addRow(new Object[]{u.getLastPathSegment()});
            return cursor;
        }
        /**
         * The path prefix picks the type: the ringtone test's /audio URI gets audio/ogg and the
         * image test's /images URI gets image/png.
         */
        @Override public String getType(Uri uri) { return uri.getPath().startsWith("/audio") ? "audio/ogg" : "image/png"; }
        /**
         * An insert into a URI returns that URI with "/1" appended. Under the "media" authority
         * this is MediaStore's EXTERNAL_CONTENT_URI/1, the address for which the image test
         * registers an output stream.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return Uri.withAppendedPath(u, "1"); }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String pref(String key) {
        // Returns null for a key never saved, so an assertion fails when a click stored nothing.
        return Storage.getStringPref(app(), key, null);
    }

    static AlertDialog dialog() {
        // The looper runs first so a dialog shown from posted work exists before the latest dialog
        // is read.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lets worker threads run, then runs what they posted. */
    static void idle() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException ignored) {
        }
        ShadowLooper.idleMainLooper();
    }

    /** The view a DialogBuilder dialog was given. */
    static View content(AlertDialog dialog) {
        // Expects two levels of ViewGroup under androidx's custom frame and returns the first
        // child of the first child.
        return ((ViewGroup) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).getChildAt(0);
    }

    /**
     * The colour picker is a DialogFragment tagged "Q". Pressing its positive button unchanged
     * stores the colour it opened with: #ffffc107 on the focus screen and Color.BLACK on the
     * widget screen.
     */
    private static void pickColor(FragmentActivity activity) {
        ShadowLooper.idleMainLooper();
        press((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Q")).getDialog(),
                AlertDialog.BUTTON_POSITIVE);
    }

    private static FocusSettingActivity focusSettings() {
        return Robolectric.buildActivity(FocusSettingActivity.class).setup().get();
    }

    @Test
    public void focusSettingsSaveEveryPref() {
        FocusSettingActivity activity = focusSettings();
        // Each switch is clicked once. The expected string shows the first three turning off and
        // the last two turning on, in that order of keys.
        for (int id : new int[]{R.id.pref2_switch, R.id.pref39_switch, R.id.pref50_switch, R.id.pref68_switch, R.id.pref77_switch}) {
            activity.findViewById(id).performClick();
        }
        assertEquals("false|false|false|true|true", pref("pref_2") + "|" + pref("pref_39") + "|" + pref("pref_50")
                + "|" + pref("pref_68") + "|" + pref("pref_77"));
        activity.binding.pref11Preference.performClick();
        // Choosing the first list item stores "1" in pref_11.
        dialog().getListView().performItemClick(null, 0, 0);
        assertEquals("1", pref("pref_11"));
        activity.binding.entriesPreference.performClick();
        // Item 4 is chosen and only confirmed with the positive button, after which pref_9 reads
        // "false".
        dialog().getListView().performItemClick(null, 4, 4);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("false", pref("pref_9"));
        activity.binding.colorPreference.performClick();
        pickColor(activity);
        assertEquals("#ffffc107", pref("pref_80"));

        activity.binding.togglePreference.performClick();
        // Turning pref_42 on also shows a warning toast.
        dialog().findViewById(R.id.pref42_switch).performClick();
        assertEquals("true", pref("pref_42"));
        assertEquals(activity.getString(R.string.setting_pref42_warning), ShadowToast.getTextOfLatestToast());
        activity.binding.fontPreference.performClick();
        dialog().findViewById(R.id.mono_font_item).performClick();
        assertEquals("mono", pref("pref_44"));
        activity.binding.fontSizePreference.performClick();
        ((SeekBar) dialog().findViewById(R.id.size_seek_bar)).setProgress(24);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("24", pref("pref_48"));
        activity.binding.backgroundStylePreference.performClick();
        dialog().findViewById(R.id.song_item).performClick();
        assertEquals("song", pref("pref_49"));

        // 61 is tried first and answered with the range toast; 30 is then accepted and ends up in
        // pref_55.
        for (String limit : new String[]{"61", "30"}) {
            activity.binding.recordLimitPreference.performClick();
            ((EditText) dialog().findViewById(R.id.limit_input)).setText(limit);
            press(dialog(), AlertDialog.BUTTON_POSITIVE);
            if (limit.equals("61")) assertEquals(activity.getString(R.string.setting_record_limit_range), ShadowToast.getTextOfLatestToast());
        }
        assertEquals("30", pref("pref_55"));
        activity.binding.pref40Preference.performClick();
        ((EditText) content(dialog())).setText("1500");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("1500", pref("pref_40"));
        activity.binding.whitelistPreference.performClick();
        assertEquals(AppWhitelistActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ringtoneIsPickedTestedAndDeleted() {
        Uri picked = Uri.parse("content://test.doc/audio/12");
        Robolectric.setupContentProvider(DocumentProvider.class, "test.doc");
        // A three-byte stream stands as the picked ringtone's content, so the copy's length shows
        // the whole stream was copied.
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{5, 6, 7}));
        FocusSettingActivity activity = focusSettings();
        activity.binding.ringtonePreference.performClick();
        AlertDialog ringtone = dialog();
        ringtone.findViewById(R.id.pick_ringtone_preference).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        // The copy is named after its pref, pref_16.ogg, inside the app's files directory.
        File copy = new File(app().getFilesDir(), "pref_16.ogg");
        assertEquals(3, copy.length());

        // ShadowMediaPlayer needs media info for the copied file's path, here 1000 ms long with no
        // preparation delay, before the player can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(copy.getPath())), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ringtone.findViewById(R.id.test_ringtone_preference).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.previewPlayer).getState());
        ringtone.findViewById(R.id.delete_ringtone_preference).performClick();
        assertFalse(copy.exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real pixels for the blur
    public void backgroundImageIsCroppedBlurredAndDeleted() throws Exception {
        Robolectric.setupContentProvider(DocumentProvider.class, "test.doc");
        // The gallery's authority gets the same provider so the saved image's insert succeeds.
        Robolectric.setupContentProvider(DocumentProvider.class, "media");   // the gallery
        shadowOf(app().getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), new ByteArrayOutputStream());
        FocusSettingActivity activity = focusSettings();
        activity.binding.imageBackgroundPreference.performClick();
        AlertDialog background = dialog();
        background.findViewById(R.id.background_deep_preference).performClick();
        // Asking for depth before any image is saved only shows a toast.
        assertEquals(activity.getString(R.string.setting_no_background_image), ShadowToast.getTextOfLatestToast());

        background.findViewById(R.id.choose_image_preference).performClick();
        Intent choose = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.doc/images/3")));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        // The chosen image is sent on to a crop activity.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop output is put by hand at cache/pref_36.png as a 40×60 PNG before the crop
        // result is delivered.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), "cache/pref_36.png"))) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
        File saved = new File(app().getFilesDir(), "pref_36.png");
        ((SeekBar) ((ViewGroup) content(dialog())).getChildAt(1)).setProgress(40);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        String savedText = activity.getString(R.string.setting_saved);
        // The save runs off the main thread, so the test polls until the saved toast appears and
        // then expects pref_36.png in the files directory.
        for (int i = 0; i < 250 && !savedText.equals(ShadowToast.getTextOfLatestToast()); i++) idle();
        assertEquals(savedText, ShadowToast.getTextOfLatestToast());
        assertTrue(saved.exists());

        background.findViewById(R.id.show_background_switch).performClick();
        // One click on the show-background switch turns pref_37 off.
        assertEquals("false", pref("pref_37"));
        background.findViewById(R.id.background_deep_preference).performClick();
        AlertDialog depth = dialog();
        ((QianwuSeekbar) depth.findViewById(R.id.depth_seekbar)).setValue(40);
        press(depth, AlertDialog.BUTTON_POSITIVE);
        assertEquals("40", pref("pref_59"));
        background.findViewById(R.id.delete_background_preference).performClick();
        assertFalse(saved.exists());
    }

    @Test
    public void whiteNoiseNeedsLoginThenDownloadsSelectsAndDeletes() {
        StandInServer server = StandInServer.start();
        try {
            FocusSettingActivity activity = focusSettings();
            activity.binding.whiteNoisePreference.performClick();
            // Without a logged-in user the preference only opens LoginActivity.
            assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

            // The account is created on the server and the same credentials are stored in pref_26
            // and pref_27, with uid 1 on the current user, so the next click counts as logged in.
            server.addAccount("me@example.com", "secret");
            Storage.savePref(app(), "pref_26", "me@example.com");
            Storage.savePref(app(), "pref_27", "secret");
            DoingApplication.currentUser.setUid(1);
            activity.binding.whiteNoisePreference.performClick();
            AlertDialog noise = dialog();
            // The track list is loaded from the server, so the test polls until a download button
            // exists.
            for (int i = 0; i < 250 && noise.findViewById(R.id.white_noise_download) == null; i++) idle();
            assertEquals("雨声", ((TextView) noise.findViewById(R.id.item_name)).getText().toString());
            // The progress bar is the last child of the container two levels above the download
            // button.
            ViewGroup list = (ViewGroup) noise.findViewById(R.id.white_noise_download).getParent().getParent();
            View bar = list.getChildAt(list.getChildCount() - 1);
            // an unpaid account gets the Pro-only answer and no file
            noise.findViewById(R.id.white_noise_download).performClick();
            // The bar hides again when the refused request returns, and the toast then says the
            // track needs Pro.
            for (int i = 0; i < 250 && bar.getVisibility() == View.VISIBLE; i++) idle();
            assertEquals(activity.getString(R.string.setting_white_noise_pro_only), ShadowToast.getTextOfLatestToast());
            server.grantPro("me@example.com");
            noise.findViewById(R.id.white_noise_download).performClick();
            // The bar shows as soon as the download starts, before any worker has run.
            assertEquals(View.VISIBLE, bar.getVisibility());
            for (int i = 0; i < 250 && bar.getVisibility() == View.VISIBLE; i++) idle();
            // The downloaded file is named rain_ followed by the track name and .mp3.
            File track = new File(app().getFilesDir(), "rain_雨声.mp3");
            assertTrue(track.length() > 0);
            noise.findViewById(R.id.white_noise_select).performClick();
            assertEquals("雨声", pref("pref_57"));
            noise.findViewById(R.id.white_noise_delete).performClick();
            assertFalse(track.exists());
            // Deleting the selected track also clears pref_57 to an empty string.
            assertEquals("", pref("pref_57"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void whitelistListsAppsSearchesAndToggles() {
        for (String pkg : new String[]{"com.example.mail", "com.example.reader"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            // "com.example." is 12 characters long, so the labels become "mail" and "reader".
            info.applicationInfo.nonLocalizedLabel = pkg.substring(12);
            shadowOf(app().getPackageManager()).installPackage(info);
        }
        Storage.savePref(app(), "pref_24", "com.example.reader,");
        AppWhitelistActivity activity = Robolectric.buildActivity(AppWhitelistActivity.class).setup().get();
        RecyclerView list = activity.binding.appList;
        // The list's adapter is set asynchronously, so the test polls for it before laying the
        // list out.
        for (int i = 0; i < 250 && list.getAdapter() == null; i++) idle();
        list.layout(0, 0, 480, 2000);
        // The whitelisted reader is expected as the first row even though "mail" sorts before it.
        assertEquals("reader", ((TextView) list.getChildAt(0).findViewById(R.id.item_name)).getText().toString());

        activity.binding.searchInput.setText("mail");
        // The search is applied through delayed main-looper work, so 600 ms of looper time is run
        // before the rows are checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        list.layout(0, 0, 480, 2000);
        View mail = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            boolean match = ((TextView) row.findViewById(R.id.whitelist_package)).getText().toString().contains("mail");
            // Rows that don't match are hidden with GONE rather than removed from the list.
            assertEquals(match ? View.VISIBLE : View.GONE, row.getVisibility());
            if (match) mail = row;
        }
        mail.performClick();
        // Clicking a row appends its package and a comma to the existing list.
        assertEquals("com.example.reader,com.example.mail,", pref("pref_24"));
    }

    @Test
    public void todoSwitchesAreSaved() {
        TodoSettingActivity activity = Robolectric.buildActivity(TodoSettingActivity.class).setup().get();
        for (View item : new View[]{activity.binding.pref54Switch, activity.binding.pref56Switch, activity.binding.pref66Switch, activity.binding.pref67Switch}) {
            item.performClick();
        }
        // One click on each switch leaves the first three off and the last one on.
        assertEquals("false|false|false|true", pref("pref_54") + "|" + pref("pref_56") + "|" + pref("pref_66") + "|" + pref("pref_67"));
    }

    @Test
    public void widgetSettingsSaveAndRefreshTheWidgets() {
        StandInServer server = StandInServer.start();   // the motto widget fetches its text
        try {
            Storage.savePref(app(), "pref_72", "0");    // night all day while pref_71 is on
            // One quick-start widget and one motto widget exist so the refresh on leaving the
            // screen has something to redraw.
            int widget = shadowOf(AppWidgetManager.getInstance(app())).createWidget(FaststartWidgetProvider.class, R.layout.faststart_widget_size3);
            int motto = shadowOf(AppWidgetManager.getInstance(app())).createWidget(MottoWidgetProvider.class, R.layout.motto_widget);
            ActivityController<WidgetSettingActivity> controller = Robolectric.buildActivity(WidgetSettingActivity.class).setup();
            WidgetSettingActivity activity = controller.get();
            for (View item : new View[]{activity.binding.pref71Switch, activity.binding.pref74Switch, activity.binding.pref78Switch, activity.binding.pref79Switch}) {
                item.performClick();
            }
            assertEquals("false|true|false|false", pref("pref_71") + "|" + pref("pref_74") + "|" + pref("pref_78") + "|" + pref("pref_79"));

            // The first pair, max 6 under min 8, is refused with a toast and leaves pref_72 at
            // "0". The second, 22 and 6, is stored as pref_72 "22" and pref_73 "6".
            for (int[] hours : new int[][]{{6, 8}, {22, 6}}) {
                activity.binding.sizeItem.performClick();
                AlertDialog size = dialog();
                ((QianwuSeekbar) size.findViewById(R.id.widget_size_max)).setValue(hours[0]);
                ((QianwuSeekbar) size.findViewById(R.id.widget_size_min)).setValue(hours[1]);
                press(size, AlertDialog.BUTTON_POSITIVE);
                if (hours[0] == 6) assertEquals(activity.getString(R.string.setting_widget_size_invalid), ShadowToast.getTextOfLatestToast());
                assertEquals(hours[0] == 6 ? "0" : "22", pref("pref_72"));
            }
            assertEquals("6", pref("pref_73"));
            activity.binding.colorItem.performClick();
            pickColor(activity);
            assertEquals(String.valueOf(Color.BLACK), pref("pref_75"));
            activity.binding.textSizeItem.performClick();
            ((QianwuSeekbar) dialog().findViewById(R.id.widget_text_size_seekbar)).setValue(30);
            // The preview's size is the value in sp, so 30 times scaledDensity in pixels.
            assertEquals(30 * activity.getResources().getDisplayMetrics().scaledDensity,
                    ((TextView) dialog().findViewById(R.id.widget_text_size_preview)).getTextSize(), 0.1);
            press(dialog(), AlertDialog.BUTTON_POSITIVE);
            assertEquals("30", pref("pref_76"));

            // Leaving the screen refreshes the widgets, and the test waits while any thread runs
            // MottoWidgetProvider code.
            controller.pause().stop();
            for (int i = 0; i < 250 && Thread.getAllStackTraces().values().stream().anyMatch(stack -> java.util.Arrays.stream(stack)
                    .anyMatch(f -> f.getClassName().startsWith("zenvafen.doing.widget.MottoWidgetProvider"))); i++) idle();
            ImageView background = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widget).findViewById(R.id.iv_background);
            // With pref_71 now off, the quick-start widget's background comes from
            // vector_background_common.
            assertEquals(R.drawable.vector_background_common, shadowOf(background.getDrawable()).getCreatedFromResId());
            TextView mottoText = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(motto).findViewById(R.id.tv_2_motto);
            float size = 30 * activity.getResources().getDisplayMetrics().scaledDensity;   // pref_76, set above
            for (int i = 0; i < 250 && mottoText.getTextSize() != size; i++) idle();   // fetched on its own thread
            assertEquals(size, mottoText.getTextSize(), 0.1);
        } finally {
            server.stop();
        }
    }
}
