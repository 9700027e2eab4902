package zenvafen.doing.activities.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;
import zenvafen.doing.DoingApplication;
import zenvafen.doing.R;
import zenvafen.doing.SettingFragment;
import zenvafen.doing.util.Storage;
import zenvafen.doing.views.setting.BasicSettingItem;
import zenvafen.doing.views.setting.MultiSelectListSettingItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Serves one small audio document, as a document picker's result would. */
    public static class AudioProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name"});
            cursor.addRow(new Object[]{"bell.ogg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "audio/ogg"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void waitForAd() throws InterruptedException {
        // DoingApplication creates the interstitial on a worker thread.
        for (int i = 0; i < 500 && DoingApplication.interstitialAd == null; i++) Thread.sleep(20);
    }

    private SettingActivity start() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String pref(String key) {
        return Storage.getStringPref(app, key, null);
    }

    @Test
    public void switchesListsRemindersAndWhitelistAreSaved() throws InterruptedException {
        ResolveInfo reader = new ResolveInfo();
        reader.activityInfo = new ActivityInfo();
        reader.activityInfo.packageName = "com.example.reader";
        reader.activityInfo.name = "com.example.reader.Main";
        reader.activityInfo.nonLocalizedLabel = "Reader";
        reader.activityInfo.applicationInfo = new ApplicationInfo();
        reader.activityInfo.applicationInfo.packageName = "com.example.reader";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), reader);
        SettingActivity activity = start();

        activity.findViewById(R.id.pref_1).performClick();
        activity.findViewById(R.id.pref_2).performClick();
        activity.findViewById(R.id.pref_28).performClick();
        activity.findViewById(R.id.pref_28).performClick();
        assertEquals("false", pref("pref_1"));
        assertEquals("false", pref("pref_2"));
        assertEquals("true", pref("pref_28"));

        activity.findViewById(R.id.pref_11).performClick();
        ListView columns = dialog().getListView();
        columns.performItemClick(null, 2, 2);
        assertEquals("3", pref("pref_11"));
        activity.findViewById(R.id.pref_14).performClick();
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals("2", pref("pref_14"));

        activity.findViewById(R.id.pref_12).performClick();
        ShadowLooper.idleMainLooper();
        dialog().getListView().performItemClick(null, 1, 1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("true", pref("pref_3"));
        assertEquals("false", pref("pref_4"));
        assertEquals("true", pref("pref_9"));

        MultiSelectListSettingItem whitelist = activity.findViewById(R.id.pref_24);
        for (int i = 0; i < 250 && !whitelist.isEnabled(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(whitelist.isEnabled());
        whitelist.performClick();
        ShadowLooper.idleMainLooper();
        dialog().getListView().performItemClick(null, 0, 0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("com.example.reader,", pref("pref_24"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void customSoundIsCopiedPlayedAndDeleted() throws Exception {
        Uri document = Uri.parse("content://test.audio/bell");
        Robolectric.setupContentProvider(AudioProvider.class, "test.audio");
        shadowOf(app.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(new byte[]{1, 2, 3, 4}));
        SettingActivity activity = start();
        BasicSettingItem sound = activity.findViewById(R.id.pref_16);
        assertEquals("当前为系统默认铃声", sound.getSummary().toString());

        sound.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("audio/*", pick.getType());
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(document));
        File copy = new File(app.getFilesDir(), "pref_16.ogg");
        assertEquals(4, Files.readAllBytes(copy.toPath()).length);
        assertEquals("已设定自定义通知铃声", sound.getSummary().toString());

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(copy.getPath())),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity.findViewById(R.id.pref_18).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayer).getState());

        activity.findViewById(R.id.pref_17).performClick();
        assertFalse(copy.exists());
        assertEquals("当前为系统默认铃声", sound.getSummary().toString());
    }

    @Test
    public void supportRowStaysLoadingWithoutAnAdNetwork() {
        SettingActivity activity = start();
        BasicSettingItem support = activity.findViewById(R.id.ad_1);
        assertFalse(support.isEnabled());
        assertEquals("Awesome~当前没有可看的广告", support.getSummary().toString());
        support.performClick();
        assertEquals("广告正在加载...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void olderHomeScreenPagesAndSettingsPopup() {
        StandInServer server = StandInServer.start();   // the home page asks the server for cards
        try {
            zenvafen.doing.MainActivity activity = Robolectric.buildActivity(zenvafen.doing.MainActivity.class).setup().get();
            ViewPager pager = activity.findViewById(R.id.viewPager);
            assertEquals(3, pager.getAdapter().getCount());
            ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_count);
            assertEquals(2, pager.getCurrentItem());
            assertEquals("统计", ((TextView) activity.findViewById(R.id.pageName)).getText().toString());

            View indicator = activity.findViewById(R.id.supermode);
            assertEquals(0.3f, indicator.getAlpha(), 0.01);
            activity.findViewById(R.id.setting).performClick();
            ShadowLooper.idleMainLooper();
            View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            popup.findViewById(R.id.supermode_card).performClick();
            assertEquals("true", pref("pref_13"));
            assertEquals(1f, indicator.getAlpha(), 0.01);
            popup.findViewById(R.id.setting_card).performClick();
            assertEquals(zenvafen.doing.SettingActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    @Test
    public void olderSettingsScreenSavesASwitchAndCloses() {
        zenvafen.doing.SettingActivity activity = Robolectric.buildActivity(zenvafen.doing.SettingActivity.class).setup().get();
        SettingFragment fragment = (SettingFragment) activity.getFragmentManager().findFragmentById(R.id.setting_fl);
        SwitchPreference shield = (SwitchPreference) fragment.findPreference("pref_6");
        assertTrue(shield.isChecked());
        ListView list = fragment.getView().findViewById(android.R.id.list);
        list.performItemClick(null, shield.getOrder(), 0);
        assertEquals("false", pref("pref_6"));
        assertFalse(shield.isChecked());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
