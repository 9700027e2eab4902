package zenvafen.doing.activities.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import n4.DatabaseHelper;
import standin.StandInServer;
import zenvafen.doing.DoingApplication;
import zenvafen.doing.R;
import zenvafen.doing.activities.account.LoginActivity;
import zenvafen.doing.util.Storage;
import zenvafen.doing.views.QianwuSeekbar;
import zenvafen.doing.widget.FaststartWidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class NewerSettingsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Answers the type and a row for picked documents (content://test.doc/...). */
    public static class DocumentProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name"});
            cursor.addRow(new Object[]{u.getLastPathSegment()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return uri.getPath().startsWith("/audio") ? "audio/ogg" : "image/png"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private String pref(String key) {
        return Storage.getStringPref(app, key, null);
    }

    private static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void focusSettingsSaveEveryPref() {
        FocusSettingActivity activity = Robolectric.buildActivity(FocusSettingActivity.class).setup().get();
        for (int id : new int[]{R.id.pref2_switch, R.id.pref39_switch, R.id.pref50_switch, R.id.pref68_switch, R.id.pref77_switch}) {
            activity.findViewById(id).performClick();
        }
        assertEquals("false", pref("pref_2"));
        assertEquals("false", pref("pref_39"));
        assertEquals("false", pref("pref_50"));
        assertEquals("true", pref("pref_68"));
        assertEquals("true", pref("pref_77"));

        activity.binding.pref11Preference.performClick();
        dialog().getListView().performItemClick(null, 0, 0);
        assertEquals("1", pref("pref_11"));
        activity.binding.entriesPreference.performClick();
        dialog().getListView().performItemClick(null, 4, 4);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("true", pref("pref_8"));
        assertEquals("false", pref("pref_9"));

        activity.binding.colorPreference.performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Q");
        press((AlertDialog) picker.getDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("#ffffc107", pref("pref_80"));

        activity.binding.togglePreference.performClick();
        dialog().findViewById(R.id.pref42_switch).performClick();
        dialog().findViewById(R.id.pref58_switch).performClick();
        assertEquals("true", pref("pref_42"));
        assertEquals("false", pref("pref_58"));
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

        activity.binding.recordLimitPreference.performClick();
        ((EditText) dialog().findViewById(R.id.limit_input)).setText("61");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.setting_record_limit_range), ShadowToast.getTextOfLatestToast());
        assertEquals(null, pref("pref_55"));
        activity.binding.recordLimitPreference.performClick();
        ((EditText) dialog().findViewById(R.id.limit_input)).setText("30");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("30", pref("pref_55"));

        activity.binding.pref40Preference.performClick();
        EditText number = findEditText(dialog().getWindow().getDecorView());
        number.setText("1500");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("1500", pref("pref_40"));
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void ringtoneIsPickedTestedAndDeleted() {
        Uri picked = Uri.parse("content://test.doc/audio/12");
        Robolectric.setupContentProvider(DocumentProvider.class, "test.doc");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{5, 6, 7}));
        FocusSettingActivity activity = Robolectric.buildActivity(FocusSettingActivity.class).setup().get();
        activity.binding.ringtonePreference.performClick();
        AlertDialog ringtone = dialog();

        ringtone.findViewById(R.id.pick_ringtone_preference).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        File copy = new File(app.getFilesDir(), "pref_16.ogg");
        assertEquals(3, copy.length());

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(copy.getPath())),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ringtone.findViewById(R.id.test_ringtone_preference).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.previewPlayer).getState());
        ringtone.findViewById(R.id.delete_ringtone_preference).performClick();
        assertFalse(copy.exists());
    }

    @Test
    public void backgroundImageIsCroppedBlurredAndDeleted() throws Exception {
        Uri image = Uri.parse("content://test.doc/images/3");
        Robolectric.setupContentProvider(DocumentProvider.class, "test.doc");
        FocusSettingActivity activity = Robolectric.buildActivity(FocusSettingActivity.class).setup().get();
        activity.binding.imageBackgroundPreference.performClick();
        AlertDialog background = dialog();

        background.findViewById(R.id.background_deep_preference).performClick();
        assertEquals(activity.getString(R.string.setting_no_background_image), ShadowToast.getTextOfLatestToast());

        background.findViewById(R.id.choose_image_preference).performClick();
        Intent choose = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/*", choose.getType());
        shadowOf(activity).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(image));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), "cache/pref_36.png"))) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
        File saved = new File(app.getFilesDir(), "pref_36.png");
        assertTrue(saved.exists());
        AlertDialog blur = dialog();
        press(blur, AlertDialog.BUTTON_POSITIVE);
        for (int i = 0; i < 250 && !activity.getString(R.string.setting_saved).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(activity.getString(R.string.setting_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(saved.exists());

        background.findViewById(R.id.show_background_switch).performClick();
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
    public void whitelistListsAppsSearchesAndToggles() {
        for (String[] app : new String[][]{{"com.example.mail", "Mail"}, {"com.example.reader", "Reader"}}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app[0];
            info.applicationInfo.nonLocalizedLabel = app[1];
            shadowOf(this.app.getPackageManager()).installPackage(info);
        }
        Storage.savePref(app, "pref_24", "com.example.reader,");
        AppWhitelistActivity activity = Robolectric.buildActivity(AppWhitelistActivity.class).setup().get();
        RecyclerView list = activity.binding.appList;
        for (int i = 0; i < 250 && list.getAdapter() == null; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertEquals("Reader", ((TextView) list.getChildAt(0).findViewById(R.id.item_name)).getText().toString());

        activity.binding.searchInput.setText("mail");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        list.layout(0, 0, 480, 2000);
        int mail = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String pkg = ((TextView) row.findViewById(R.id.whitelist_package)).getText().toString();
            assertEquals(pkg.contains("mail") ? View.VISIBLE : View.GONE, row.getVisibility());
            if (pkg.equals("com.example.mail")) mail = i;
        }
        list.getChildAt(mail).performClick();
        assertEquals("com.example.reader,com.example.mail,", pref("pref_24"));
    }

    @Test
    public void todoSwitchesAreSaved() {
        TodoSettingActivity activity = Robolectric.buildActivity(TodoSettingActivity.class).setup().get();
        activity.binding.pref54Switch.performClick();
        activity.binding.pref56Switch.performClick();
        activity.binding.pref66Switch.performClick();
        activity.binding.pref67Switch.performClick();
        assertEquals("false", pref("pref_54"));
        assertEquals("false", pref("pref_56"));
        assertEquals("false", pref("pref_66"));
        assertEquals("true", pref("pref_67"));
        assertTrue(activity.binding.pref67Switch.isChecked());
    }

    @Test
    public void whiteNoiseNeedsLoginThenDownloadsSelectsAndDeletes() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            FocusSettingActivity activity = Robolectric.buildActivity(FocusSettingActivity.class).setup().get();
            activity.binding.whiteNoisePreference.performClick();
            assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

            server.addAccount("me@example.com", "secret");
            Storage.savePref(app, "pref_26", "me@example.com");
            Storage.savePref(app, "pref_27", "secret");
            DoingApplication.appState.setUid(1);
            activity.binding.whiteNoisePreference.performClick();
            AlertDialog noise = dialog();
            for (int i = 0; i < 250 && noise.findViewById(R.id.white_noise_download) == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("雨声", ((TextView) noise.findViewById(R.id.item_name)).getText().toString());
            ViewGroup list = (ViewGroup) noise.findViewById(R.id.white_noise_download).getParent().getParent();
            View bar = list.getChildAt(list.getChildCount() - 1);

            noise.findViewById(R.id.white_noise_download).performClick();
            assertEquals(View.VISIBLE, bar.getVisibility());
            File track = new File(app.getFilesDir(), "rain_雨声.mp3");
            for (int i = 0; i < 250 && bar.getVisibility() == View.VISIBLE; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(track.length() > 0);
            noise.findViewById(R.id.white_noise_select).performClick();
            assertEquals("雨声", pref("pref_57"));
            noise.findViewById(R.id.white_noise_delete).performClick();
            assertFalse(track.exists());
            assertEquals("", pref("pref_57"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void widgetSettingsSaveAndRefreshTheWidgets() {
        StandInServer server = StandInServer.start();
        try {
            Storage.savePref(app, "pref_72", "0");
            int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(FaststartWidgetProvider.class, R.layout.faststart_widget_size3);
            ActivityController<WidgetSettingActivity> controller = Robolectric.buildActivity(WidgetSettingActivity.class).setup();
            WidgetSettingActivity activity = controller.get();
            activity.binding.pref71Switch.performClick();
            activity.binding.pref74Switch.performClick();
            activity.binding.pref78Switch.performClick();
            activity.binding.pref79Switch.performClick();
            assertEquals("false", pref("pref_71"));
            assertEquals("true", pref("pref_74"));
            assertEquals("false", pref("pref_78"));
            assertEquals("false", pref("pref_79"));

            activity.binding.sizeItem.performClick();
            AlertDialog size = dialog();
            ((QianwuSeekbar) size.findViewById(R.id.widget_size_max)).setValue(6);
            ((QianwuSeekbar) size.findViewById(R.id.widget_size_min)).setValue(8);
            press(size, AlertDialog.BUTTON_POSITIVE);
            assertEquals(activity.getString(R.string.setting_widget_size_invalid), ShadowToast.getTextOfLatestToast());
            assertEquals("0", pref("pref_72"));
            activity.binding.sizeItem.performClick();
            size = dialog();
            ((QianwuSeekbar) size.findViewById(R.id.widget_size_max)).setValue(22);
            ((QianwuSeekbar) size.findViewById(R.id.widget_size_min)).setValue(6);
            press(size, AlertDialog.BUTTON_POSITIVE);
            assertEquals("22", pref("pref_72"));
            assertEquals("6", pref("pref_73"));

            activity.binding.colorItem.performClick();
            ShadowLooper.idleMainLooper();
            DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Q");
            press((AlertDialog) picker.getDialog(), AlertDialog.BUTTON_POSITIVE);
            assertEquals(String.valueOf(Color.BLACK), pref("pref_75"));
            activity.binding.textSizeItem.performClick();
            AlertDialog text = dialog();
            ((QianwuSeekbar) text.findViewById(R.id.widget_text_size_seekbar)).setValue(30);
            assertEquals(30 * activity.getResources().getDisplayMetrics().scaledDensity,
                    ((TextView) text.findViewById(R.id.widget_text_size_preview)).getTextSize(), 0.1);
            press(text, AlertDialog.BUTTON_POSITIVE);
            assertEquals("30", pref("pref_76"));

            controller.pause().stop();
            ImageView background = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.iv_background);
            assertEquals(R.drawable.vector_background_common, shadowOf(background.getDrawable()).getCreatedFromResId());
        } finally {
            server.stop();
        }
    }

    @Test
    public void oneArgumentGetStringFindsAFileInTheSameStoreAsStorage() throws Exception {
        assertEquals("", DatabaseHelper.getString("pref_16"));
        File sound = new File(app.getFilesDir(), "pref_16.mp3");
        assertTrue(sound.createNewFile());
        assertEquals(sound.getPath(), DatabaseHelper.getString("pref_16"));
        Storage.savePref(app, "pref_55", "12");
        assertEquals(12, DatabaseHelper.getInt("pref_55", 5));
        DatabaseHelper.putInt("pref_75", -16777216);
        assertEquals(-16777216, Storage.getIntPref(app, "pref_75", 0));
    }
}
