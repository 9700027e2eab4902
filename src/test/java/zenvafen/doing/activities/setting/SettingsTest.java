/*
 * Drives the settings screens through Robolectric and checks that each control writes the expected
 * string to stored preferences, read back with pref() from NewerSettingsTest. Each test builds a
 * fresh activity with setup(), clicks views or dialog rows, and then checks the stored strings,
 * files, toasts or started intents. Two tests cover the older home screen and settings activity in
 * the zenvafen.doing package, next to the newer SettingActivity in this package.
 */
package zenvafen.doing.activities.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static zenvafen.doing.activities.setting.NewerSettingsTest.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;

import standin.StandInServer;
import zenvafen.doing.DoingApplication;
import zenvafen.doing.R;
import zenvafen.doing.SettingFragment;
import zenvafen.doing.views.setting.BasicSettingItem;
import zenvafen.doing.views.setting.MultiSelectListSettingItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Polls every 20 ms for at most 500 rounds, about 10 seconds, and then carries on even if the
     * interstitial is still null.
     */
    @Before
    public void waitForAd() throws InterruptedException {
        // DoingApplication creates the interstitial on a worker thread.
        for (int i = 0; i < 500 && DoingApplication.interstitialAd == null; i++) Thread.sleep(20);
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are laid out and
     * clickable when it is returned.
     */
    private static SettingActivity start() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @Test
    public void switchesListsRemindersAndWhitelistAreSaved() throws InterruptedException {
        // Registers one launcher activity with the shadow package manager before the screen opens,
        // so the whitelist dialog lists exactly this app at row 0.
        ResolveInfo reader = new ResolveInfo();
        reader.activityInfo = new ActivityInfo();
        reader.activityInfo.packageName = "com.example.reader";
        reader.activityInfo.name = "Main";
        reader.activityInfo.nonLocalizedLabel = "Reader";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), reader);
        SettingActivity activity = start();
        // pref_28 is clicked twice, so after two saved toggles it ends on "true", while pref_1 and
        // pref_2 flip once to "false".
        for (int id : new int[]{R.id.pref_1, R.id.pref_2, R.id.pref_28, R.id.pref_28}) activity.findViewById(id).performClick();
        assertEquals("false", pref("pref_1"));
        assertEquals("false", pref("pref_2"));
        assertEquals("true", pref("pref_28"));

        activity.findViewById(R.id.pref_11).performClick();
        // Dialog rows count from zero but the stored value counts from one: row 2 saves "3" here,
        // and row 1 saves "2" for pref_14.
        dialog().getListView().performItemClick(null, 2, 2);
        assertEquals("3", pref("pref_11"));
        activity.findViewById(R.id.pref_14).performClick();
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals("2", pref("pref_14"));

        // The dialog behind pref_12 does not write pref_12 itself; picking row 1 and confirming
        // sets the two keys pref_3 and pref_4.
        activity.findViewById(R.id.pref_12).performClick();
        dialog().getListView().performItemClick(null, 1, 1);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("true", pref("pref_3"));
        assertEquals("false", pref("pref_4"));

        MultiSelectListSettingItem whitelist = activity.findViewById(R.id.pref_24);
        // The whitelist item starts disabled and is enabled later, so the loop idles up to 250
        // times before clicking it.
        for (int i = 0; i < 250 && !whitelist.isEnabled(); i++) idle();
        whitelist.performClick();
        dialog().getListView().performItemClick(null, 0, 0);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The stored whitelist is the selected package names, each followed by a comma, and saving
        // it is expected to finish the activity.
        assertEquals("com.example.reader,", pref("pref_24"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void customSoundIsCopiedPlayedAndDeleted() {
        Uri document = Uri.parse("content://test.doc/audio/bell");
        // The provider authority and the registered four-byte stream let the activity open the
        // picked document through its content resolver.
        Robolectric.setupContentProvider(DocumentProvider.class, "test.doc");
        shadowOf(app().getContentResolver()).registerInputStream(document, new ByteArrayInputStream(new byte[]{1, 2, 3, 4}));
        SettingActivity activity = start();
        BasicSettingItem sound = activity.findViewById(R.id.pref_16);
        sound.performClick();
        // Clicking the sound row starts a picker for audio; receiveResult hands the chosen
        // document back as if the picker had returned RESULT_OK.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals("audio/*", pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document));
        // The copy's length of 4 matches the four bytes registered above, so the whole stream was
        // copied into pref_16.ogg.
        File copy = new File(app().getFilesDir(), "pref_16.ogg");
        assertEquals(4, copy.length());
        assertEquals("已设定自定义通知铃声", sound.getSummary().toString());

        // ShadowMediaPlayer needs media info for a data source before it will play it; this
        // registers a 1000 ms clip with no preparation delay, keyed by the copy's path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(copy.getPath())),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity.findViewById(R.id.pref_18).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayer).getState());
        // pref_17 removes the custom sound: the copied file is deleted and the summary goes back
        // to the system default text.
        activity.findViewById(R.id.pref_17).performClick();
        assertFalse(copy.exists());
        assertEquals("当前为系统默认铃声", sound.getSummary().toString());
    }

    @Test
    public void supportRowStaysLoadingWithoutAnAdNetwork() {
        // No interstitial is loaded in the test, so the support row stays disabled; performClick
        // still runs its listener, which reports that the ad is loading.
        BasicSettingItem support = start().findViewById(R.id.ad_1);
        assertFalse(support.isEnabled());
        support.performClick();
        assertEquals("广告正在加载...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void olderHomeScreenPagesAndSettingsPopup() {
        StandInServer server = StandInServer.start();   // the home page asks the server for cards
        try {
            zenvafen.doing.MainActivity activity = Robolectric.buildActivity(zenvafen.doing.MainActivity.class).setup().get();
            ViewPager pager = activity.findViewById(R.id.viewPager);
            // The pager holds three pages, and picking the statistics tab in the bottom navigation
            // moves it to index 2 and retitles the page.
            assertEquals(3, pager.getAdapter().getCount());
            ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_count);
            assertEquals(2, pager.getCurrentItem());
            assertEquals("统计", ((TextView) activity.findViewById(R.id.pageName)).getText().toString());

            View indicator = activity.findViewById(R.id.supermode);
            // The indicator is dimmed to 0.3 while pref_13 is off and becomes fully opaque once
            // the popup's card turns it on.
            assertEquals(0.3f, indicator.getAlpha(), 0.01);
            activity.findViewById(R.id.setting).performClick();
            // The settings button shows its popup through a posted step, so the main looper must
            // run before the popup can be read.
            ShadowLooper.idleMainLooper();
            View popup = shadowOf(app()).getLatestPopupWindow().getContentView();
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
        // The older screen hosts a framework PreferenceFragment in setting_fl, which is reached
        // through getFragmentManager and not the support manager.
        SettingFragment fragment = (SettingFragment) activity.getFragmentManager().findFragmentById(R.id.setting_fl);
        SwitchPreference shield = (SwitchPreference) fragment.findPreference("pref_6");
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // The row is found by the preference's order, which works only while that order equals its
        // position in the list; the click turns pref_6 off.
        list.performItemClick(null, shield.getOrder(), 0);
        assertEquals("false", pref("pref_6"));
        assertFalse(shield.isChecked());
        // The toolbar's home item finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
