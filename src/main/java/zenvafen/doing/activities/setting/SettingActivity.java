/*
 * Builds the settings screen out of custom setting-item views. Each stored preference is loaded
 * into its item, and changes are written back through Storage under keys "pref_N". A custom
 * notification ringtone is kept as a file named "pref_16.<ext>" in app-private storage: picking
 * one copies the chosen audio there, the delete item removes it, and the test item plays either it
 * or the system default through one MediaPlayer that lives from onCreate to onDestroy. A
 * background thread fills the app whitelist with launcher apps and enables it again through a
 * main-thread Handler. The screen also offers the interstitial ad held by the application class
 * and blurs the content behind the title bar.
 */
package zenvafen.doing.activities.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.preference.Preference;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import zenvafen.doing.DoingApplication;
import zenvafen.doing.R;
import zenvafen.doing.util.Storage;
import zenvafen.doing.views.BaseActivity;
import zenvafen.doing.views.setting.BasicSettingItem;
import zenvafen.doing.views.setting.ListSettingItem;
import zenvafen.doing.views.setting.MultiSelectListSettingItem;
import zenvafen.doing.views.setting.SwitchSettingItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SettingActivity extends BaseActivity  {

    /**
     * Created in onCreate, reused by every tap on the test-ringtone item, stopped in onStop and
     * released in onDestroy.
     */
    MediaPlayer mediaPlayer;
    /**
     * Set only when the user taps the ad item, so the no-fill toast in onAdFailedToLoad appears
     * only after an explicit request.
     */
    private boolean adRequested = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // 16 is the request code the ringtone picker in onCreate uses; any other result is
        // ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 16) {
            Uri uri = resultData.getData();
            try {
                // The cursor is only moved to its first row and closed; none of its columns are
                // read.
                Cursor returnCursor =
                        getContentResolver().query(uri, null, null, null, null);

                String type = getContentResolver().getType(uri);
                // The extension is the MIME type without its first six characters, e.g.
                // "audio/mpeg" gives "mpeg" and so the file pref_16.mpeg.
                String suffix = type.substring(6, type.length());

                returnCursor.moveToFirst();
                returnCursor.close();

                String newFileName = "pref_16."+suffix;
                File newFile = new File(getFilesDir(), newFileName);

                // Storage.findFilePath is asked for a pref_16 file again and again, and each one
                // found is deleted until it returns an empty string. This keeps an older copy with
                // a different extension from staying beside the new file.
                while(true) {
                    String filePath = Storage.findFilePath(this, "pref_16");
                    if (filePath.equals("")) {
                        break;
                    } else {
                        (new File(filePath)).delete();
                    }
                }

                // Copies the picked document into the private file in 1024-byte chunks;
                // try-with-resources closes both streams even when a read or write throws.
                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(newFile)) {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                }

                BasicSettingItem ringtoneItem = findViewById(R.id.pref_16);
                // The summary is chosen by whether a pref_16 file exists after the copy, not by
                // whether the copy succeeded.
                ringtoneItem.setSummary((Storage.findFilePath(this, "pref_16").equals(""))? "当前为系统默认铃声":"已设定自定义通知铃声");
            } catch (IOException e) {
            }

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Measures the title bar with unspecified specs so its height is known before layout, then
        // inserts a spacer of that height at index 0 of the main layout. The first setting items
        // therefore start below the title bar, which the blur setup at the end draws over the
        // content.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        findViewById(R.id.titlebar).measure(widthSpec, heightSpec);
        View spacer = new View(this);
        spacer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, findViewById(R.id.titlebar).getMeasuredHeight()));
        ((LinearLayout)findViewById(R.id.mainLayout)).addView(spacer, 0);

        final SwitchSettingItem pref1Switch = findViewById(R.id.pref_1);
        // Both switches default to true when nothing is stored yet.
        pref1Switch.setChecked(Storage.getBoolPref(this, "pref_1", true));
        pref1Switch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Booleans are stored as the strings "true" or "false" and read back with
                // getBoolPref.
                Storage.savePref(SettingActivity.this, "pref_1", String.valueOf((boolean) newValue));

                return false;
            }
        });

        final SwitchSettingItem pref2Switch = findViewById(R.id.pref_2);
        pref2Switch.setChecked(Storage.getBoolPref(this, "pref_2", true));
        pref2Switch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                Storage.savePref(SettingActivity.this, "pref_2", String.valueOf((boolean) newValue));

                return false;
            }
        });

        ListSettingItem pref11List = findViewById(R.id.pref_11);
        pref11List.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The chosen index is stored as a decimal string, e.g. 2 becomes "2"; the toast
                // says it takes effect on the next launch.
                Storage.savePref(SettingActivity.this, "pref_11", "" + (int)newValue);
                Toast.makeText(SettingActivity.this, "该更改将在下次启动Doing++时生效", Toast.LENGTH_LONG).show();
                return false;
            }
        });

        ListSettingItem pref14List = findViewById(R.id.pref_14);
        pref14List.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Stored the same way as pref_11, as the index in decimal form.
                Storage.savePref(SettingActivity.this, "pref_14", "" + (int)newValue);
                return false;
            }
        });

        BasicSettingItem ringtoneItem = findViewById(R.id.pref_16);
        // The summary reports the custom tone whenever a pref_16 file exists in private storage.
        ringtoneItem.setSummary((Storage.findFilePath(this, "pref_16").equals(""))? "当前为系统默认铃声":"已设定自定义通知铃声");
        ringtoneItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the document picker limited to audio types; the result comes back to
                // onActivityResult with request code 16.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("audio/*");
                startActivityForResult(intent, 16);
                return false;
            }
        });

        BasicSettingItem deleteRingtoneItem = findViewById(R.id.pref_17);
        deleteRingtoneItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The same delete loop as in onActivityResult, removing every stored ringtone file
                // whatever its extension.
                while(true) {
                    String filePath = Storage.findFilePath(SettingActivity.this, "pref_16");
                    if (filePath.equals("")) {
                        break;
                    } else {
                        (new File(filePath)).delete();
                    }
                }
                ringtoneItem.setSummary((Storage.findFilePath(SettingActivity.this, "pref_16").equals(""))? "当前为系统默认铃声":"已设定自定义通知铃声");
                return false;
            }
        });

        mediaPlayer = new MediaPlayer();
        BasicSettingItem testRingtoneItem = findViewById(R.id.pref_18);
        testRingtoneItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // When no file is stored, findFilePath returns "" and new File("") does not
                    // exist, so the system default notification tone is played instead.
                    String filePath = Storage.findFilePath(SettingActivity.this, "pref_16");
                    File file = new File(filePath);
                    if (!file.exists()) {
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(SettingActivity.this, notification);
                        r.play();
                    } else {
                        // reset returns the shared player to its idle state so it accepts a new
                        // data source, whether or not an earlier test is still playing.
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(SettingActivity.this, Uri.parse(filePath));
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    }
                } catch (NullPointerException | IOException e) {
                    // Audio failures, including I/O errors and null pointers, are reported in a
                    // toast instead of ending the activity.
                    Toast.makeText(getApplicationContext(), "音频错误："+e.toString()+"\n请将这条消息截图给开发者...感谢！", Toast.LENGTH_LONG).show();
                }

                return false;
            }
        });

        final MultiSelectListSettingItem entriesItem = findViewById(R.id.pref_12);

        // Each of pref_3, pref_4, pref_7, pref_8 and pref_9 that is true (default true) adds its
        // 1-based position as a string. For example, if only pref_4 and pref_8 are true, the item
        // gets {"2","4"} as its selected entries.
        Vector<String> vector = new Vector<String>();
        if(Storage.getBoolPref(SettingActivity.this, "pref_3", true)) vector.add("1");
        if(Storage.getBoolPref(SettingActivity.this, "pref_4", true)) vector.add("2");
        if(Storage.getBoolPref(SettingActivity.this, "pref_7", true)) vector.add("3");
        if(Storage.getBoolPref(SettingActivity.this, "pref_8", true)) vector.add("4");
        if(Storage.getBoolPref(SettingActivity.this, "pref_9", true)) vector.add("5");

        final String[] aEntryValues = new String[vector.size()];
        for (int i=0; i<vector.size(); i++) {
            aEntryValues[i] = vector.get(i);
        }
        entriesItem.setSelectEntries(aEntryValues);
        entriesItem.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value holds one boolean per entry in the same order, so indexes 0 to 4
                // map to pref_3, pref_4, pref_7, pref_8 and pref_9.
                boolean[] selected = (boolean[])newValue;
                Storage.savePref(SettingActivity.this, "pref_3", ""+selected[0]);
                Storage.savePref(SettingActivity.this, "pref_4", ""+selected[1]);
                Storage.savePref(SettingActivity.this, "pref_7", ""+selected[2]);
                Storage.savePref(SettingActivity.this, "pref_8", ""+selected[3]);
                Storage.savePref(SettingActivity.this, "pref_9", ""+selected[4]);

                // Reads the just-saved values back and rebuilds the selection, so the item shows
                // exactly what was stored.
                Vector<String> vector = new Vector<String>();
                if(Storage.getBoolPref(SettingActivity.this, "pref_3", true)) vector.add("1");
                if(Storage.getBoolPref(SettingActivity.this, "pref_4", true)) vector.add("2");
                if(Storage.getBoolPref(SettingActivity.this, "pref_7", true)) vector.add("3");
                if(Storage.getBoolPref(SettingActivity.this, "pref_8", true)) vector.add("4");
                if(Storage.getBoolPref(SettingActivity.this, "pref_9", true)) vector.add("5");

                final String[] aEntryValues = new String[vector.size()];
                for (int i=0; i<vector.size(); i++) {
                    aEntryValues[i] = vector.get(i);
                }
                entriesItem.setSelectEntries(aEntryValues);

                return false;
            }
        });

        final MultiSelectListSettingItem whitelistItem = findViewById(R.id.pref_24);
        // Created on the main thread in onCreate, so handleMessage runs there. The loader thread
        // sends it one message to enable the whitelist item after the entries and the selection
        // are set.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                whitelistItem.setEnabled(true);
            }
        };

        // Querying launcher activities and loading a label for each one runs on this separate
        // thread, not the main thread.
        new Thread() {
            @Override
            public void run() {
                super.run();

                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> launcherActivities = getPackageManager().queryIntentActivities(intent, 0);
                String[] labels = new String[launcherActivities.size()];
                String[] packageNames = new String[launcherActivities.size()];
                for (int i=0; i<launcherActivities.size(); i++) {
                    try {
                        labels[i] = launcherActivities.get(i).activityInfo.loadLabel(getPackageManager()).toString();
                    } catch (NullPointerException e) {
                        // If any label fails to load, the thread returns at once: no entries are
                        // set, no message is sent, and the item stays disabled.
                        return;
                    }
                    packageNames[i] = launcherActivities.get(i).activityInfo.packageName;
                }
                whitelistItem.setEntries(labels);

                List<String> savedPackages = new ArrayList<>();
                // The stored whitelist is package names, each followed by a comma. For "a.b,c.d,"
                // the trailing comma is dropped and the rest is split on commas into
                // ["a.b","c.d"]. An empty value yields a single empty entry.
                String left = Storage.getStringPref(SettingActivity.this, "pref_24", "");
                if (left.length() != 0 && left.substring(left.length()-1, left.length()).equals(",")) {
                    left = left.substring(0, left.length()-1);
                }
                while (left.contains(",")) {
                    savedPackages.add(left.substring(0, left.indexOf(",")));
                    left = left.substring(left.indexOf(",") + 1, left.length());
                }
                savedPackages.add(left);

                String[] savedPackageArray = new String[savedPackages.size()];
                for (int i=0; i<savedPackages.size(); i++) {
                    savedPackageArray[i] = savedPackages.get(i);
                }

                // Each saved package becomes its 1-based position in the launcher list, e.g. a
                // package at index 3 becomes "4". A saved package not found among launcher
                // activities leaves its slot null.
                String[] selects = new String[savedPackageArray.length];
                for (int i=0; i<savedPackageArray.length; i++) {
                    for (int j=0; j<packageNames.length; j++) {
                        if (savedPackageArray[i].equals(packageNames[j])) {
                            selects[i] = (j+1)+"";
                            break;
                        }
                    }
                }

                whitelistItem.setSelectEntries(selects);

                handler.sendMessage(new Message());
            }
        }.start();

        // Kept disabled until the loader thread signals through the handler, so the whitelist
        // can't be edited before its entries exist.
        whitelistItem.setEnabled(false);
        whitelistItem.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Launcher activities are queried again so that selection index i maps to
                // packageNames[i], in the order the query returns them.
                boolean[] selected = (boolean[])newValue;

                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> launcherActivities = getPackageManager().queryIntentActivities(intent, 0);
                String[] labels = new String[launcherActivities.size()];
                String[] packageNames = new String[launcherActivities.size()];
                for (int i=0; i<launcherActivities.size(); i++) {
                    try {
                        labels[i] = launcherActivities.get(i).activityInfo.loadLabel(getPackageManager()).toString();
                    } catch (NullPointerException e) {
                    }
                    packageNames[i] = launcherActivities.get(i).activityInfo.packageName;
                }

                // Writes each selected package name followed by a comma, the format the loader
                // thread parses back. No selection stores an empty string.
                String saveToStorage = "";
                for (int i=0; i<selected.length; i++) {
                    if (selected[i]) {
                        saveToStorage += packageNames[i] + ",";
                    }
                }
                Storage.savePref(SettingActivity.this, "pref_24", saveToStorage);

                Toast.makeText(SettingActivity.this, "白名单设置已保存...", Toast.LENGTH_LONG).show();
                // Closes the settings screen right after the whitelist is saved.
                finish();
                return false;
            }
        });

        final SwitchSettingItem pref28Switch = findViewById(R.id.pref_28);
        // pref_28 defaults to true, and per the toast a change takes effect only after a restart.
        pref28Switch.setChecked(Storage.getBoolPref(this, "pref_28", true));
        pref28Switch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Toast.makeText(SettingActivity.this,"重启后即可生效", Toast.LENGTH_LONG).show();
                Storage.savePref(SettingActivity.this, "pref_28", String.valueOf((boolean) newValue));
                return false;
            }
        });

        final BasicSettingItem adItem = findViewById(R.id.ad_1);
        String adSummary;
        // The ad item is enabled only if the interstitial shared through the application class has
        // already loaded.
        if (DoingApplication.interstitialAd.isLoaded()) {
            adItem.setEnabled(true);
            adSummary = "如果你想支持作者，点击后将播放一段广告，您将不会得到任何回报。请勿因此给差评！！";
        } else {
            adItem.setEnabled(false);
            adSummary = "Awesome~当前没有可看的广告";
        }
        adItem.setSummary(adSummary);
        adItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Marks the request before showing, so a later no-fill failure is reported to this
                // user.
                SettingActivity.this.adRequested = true;
                if (DoingApplication.interstitialAd.isLoaded()) {
                    DoingApplication.interstitialAd.show();
                } else {
                    Toast.makeText(SettingActivity.this, "广告正在加载...", Toast.LENGTH_LONG).show();
                }

                return false;
            }
        });

        // Sets the listener on the shared application-wide ad, so its callbacks now refer to this
        // activity.
        DoingApplication.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The ad request failed; tell the user only if they asked for an ad.
                if (errorCode == AdRequest.ERROR_CODE_NO_FILL && SettingActivity.this.adRequested) {
                    Toast.makeText(SettingActivity.this, "暂时没有可用的广告", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
                // Load the next ad and thank the user.
                DoingApplication.interstitialAd.loadAd(new AdRequest.Builder().build());
                Toast.makeText(SettingActivity.this, "🎁 Doing++感谢您的支持！", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClicked() {
            }
        });

        BlurView blurView = findViewById(R.id.titleBlur);

        // The blur samples the root content view, redraws as it changes, and uses the window
        // background to fill clear areas, with a radius of 10.
        View decorView = getWindow().getDecorView();
        ViewGroup rootView = decorView.findViewById(android.R.id.content);
        Drawable windowBackground = decorView.getBackground();
        blurView.setupWith(rootView)
                .setBlurAutoUpdate(true)
                .setFrameClearDrawable(windowBackground)
                .setBlurAlgorithm(new RenderScriptBlur(this))
                .setBlurRadius(10f)
                .setHasFixedTransformationMatrix(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // stop is wrapped because the player may be in a state where stopping is not allowed, such
        // as when no custom ringtone has been played yet; the exception is ignored.
        try {
            mediaPlayer.stop();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player's native resources. It must not be used after this, which is why it is
        // released only when the activity is destroyed.
        mediaPlayer.release();
    }
}
