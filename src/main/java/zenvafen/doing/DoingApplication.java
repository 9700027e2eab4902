/*
 * Holds process-wide state in static fields: the focus-mode list and its JSON mirror, the current
 * user, the interstitial ad and UI references. onCreate stores the context and starts a background
 * thread that sets up crash reporting and ads, then posts to a handler that loads the first ad. It
 * then loads focus modes, forces light mode, registers the account receiver and restores the
 * login. loadFocusModes and saveFocusModes convert between the Pomodoro list and the stored
 * "focusModes" array, and both reassign tasks to that array.
 */
package zenvafen.doing;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.oasisfeng.condom.CondomContext;
import com.tencent.bugly.crashreport.CrashReport;

import zenvafen.doing.model.Pomodoro;
import zenvafen.doing.model.User;
import zenvafen.doing.util.AccountAuth;
import zenvafen.doing.util.Storage;
import zenvafen.doing.views.MyViewPager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoingApplication extends Application {
    public static ArrayList<Pomodoro> focusModes;
    public static User currentUser;
    public static InterstitialAd interstitialAd;
    /**
     * The highest block number SplashActivity runs in its startup loop; raising it makes the next
     * launch run the new blocks up to this value.
     */
    public static int codeblockCount = 11;
    public static Pomodoro currentMode;
    public static int bottomBarHeight;
    public static int titleBarHeight;
    public static MyViewPager viewPager;
    /** The focus modes as stored in the file "focusModes", kept in step by load and save. */
    public static JSONArray tasks;
    /** The createddate of the task the older FocusTimerService is running. */
    public static String focusingCreatedDate;
    private static Context appContext;

    /** The application context, set in onCreate. */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Selects a page on the shared viewPager, which must already be assigned before this is
     * called.
     */
    public static void showPage(int position) {
        viewPager.setCurrentItem(position, false);
    }
    /**
     * Receives the "accountLogin" and "accountLogout" actions from the filter registered in
     * onCreate; both cases return without doing anything.
     */
    public final BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "accountLogin":
                    break;

                case "accountLogout":
                    break;
            }
        }
    };

    /**
     * 生成账号登录广播接收器需要的IntentFilter。
     * @return 生成的IntentFilter
     */
    private static IntentFilter createAccountFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("accountLogin");
        filter.addAction("accountLogout");
        return filter;
    }

    public void loadLoginState() {
        // currentUser is replaced with a fresh User first. A login is attempted only when both the
        // stored account and the passcode are non-empty.
        currentUser = new User();

        // Both values default to an empty string, so a missing preference skips the login call
        // below.
        String account = Storage.getStringPref(this, "pref_26", "");
        String passcode = Storage.getStringPref(this, "pref_27", "");
        if (!account.equals("") && !passcode.equals("")) {
            AccountAuth.login(this, account, passcode, false);
        }
    }

    public int getCodeblockCount() {
        return codeblockCount;
    }

    public ArrayList<Pomodoro> getFocusModes() {
        return focusModes;
    }

    /**
     * Rebuilds focusModes from the stored array. A JSONException or NullPointerException on any
     * entry replaces the list with a new empty one, discarding items already added, so one bad
     * entry means nothing is loaded.
     */
    public void loadFocusModes() {
        try {
            // A null list only shows a toast here; the load below still runs.
            focusModes.clear();
        } catch (NullPointerException e) {
            Toast.makeText(this, "?????出错撩", Toast.LENGTH_LONG).show();
        }
        try {
            JSONArray jsonArray = tasks = Storage.loadArray(this, "focusModes");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                // JSONObject.getInt also parses numeric strings such as "45". The entries also
                // need id and position, which the modes seeded in SplashActivity gain only through
                // its block 1.
                Pomodoro newItem = new Pomodoro(item.getString("name"), item.getString("info"), item.getString("color"),
                        item.getInt("mode"), item.getInt("workduration"), item.getInt("restduration"),
                        item.getInt("repeat"), item.getInt("id"), item.getInt("position"), item.getString("createddate"));
                focusModes.add(newItem);
            }
        } catch (JSONException | NullPointerException e) {
            focusModes = new ArrayList<>();
        }
    }

    public void saveFocusModes() {
        JSONArray jsonArray = new JSONArray();
        // A JSONException for one item is ignored and the loop goes on to the next.
        for (int i = 0; i < focusModes.size(); i++) {
            try {
                jsonArray.put(i, focusModes.get(i).toJson());
            } catch (JSONException e) {
            }
        }
        Storage.saveArray(this, "focusModes", tasks = jsonArray);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // The handler is created on the thread running onCreate, so loadAd runs there once the
        // background thread has built interstitialAd and sent its message.
        Handler mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                interstitialAd.loadAd(new AdRequest.Builder().build());
                return false;
            }
        });
        // The message is sent only after interstitialAd is assigned, which ensures loadAd is never
        // called on a null ad.
        new Thread() {
            @Override
            public void run() {
                super.run();
                CrashReport.initCrashReport(CondomContext.wrap(getApplicationContext(), "Bugly"), "YOUR_BUGLY_APP_ID", false);
                MobileAds.initialize(DoingApplication.this.getApplicationContext(), "YOUR_ADMOB_APP_ID");
                interstitialAd = new InterstitialAd(DoingApplication.this);
                interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
                Message msg = new Message();
                mHandler.sendMessage(msg);
            }
        }.start();

        // A fresh list is set before loadFocusModes so its clear call has a list to work on.
        focusModes = new ArrayList<>();
        loadFocusModes();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        // Registering before loadLoginState means any account broadcast sent during the login call
        // would find the receiver already in place.
        registerReceiver(accountReceiver, createAccountFilter());
        loadLoginState();
        Log.d("login()", "1");

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterReceiver(accountReceiver);
    }
}
