/*
 * Runs one focus session as a started foreground service. onStartCommand reads a Pomodoro from the
 * intent's "data" bundle, builds the ongoing and alert notifications, and calls handlePhaseEnd to
 * begin. In countdown modes, startTimer creates one CountDownTimer per phase; its ticks go out
 * through broadcastState as "tick" broadcasts and listener updates, and each phase end calls
 * handlePhaseEnd again, alternating focus (mode 1) and rest (mode 2) until the repeat count is
 * used up. In MODE_TIMING, a java.util.Timer counts elapsed time upward through tickHandler until
 * onDestroy scores the session. The static DoingApplication.currentMode is the shared stop signal:
 * the notification threads loop only while it is non-null, and the idle timer cancels itself once
 * it is null.
 */
package zenvafen.doing.activities.focusing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.Toast;

import zenvafen.doing.DoingApplication;
import zenvafen.doing.R;
import zenvafen.doing.model.Pomodoro;
import zenvafen.doing.util.HttpUtils;
import zenvafen.doing.util.Storage;

import model.FocusProcessGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session state lives in instance fields that onStartCommand sets up and that handlePhaseEnd and
 * onDestroy read, so both methods depend on onStartCommand having run first; onDestroy returns
 * early when focusMode is still null.
 */
public class FocusTimerService extends Service {
    /**
     * Counts phase ends. It starts at -1 so that the first handlePhaseEnd call, made by
     * onStartCommand, brings it to 0. With repeat 2 the session ends once it passes 3: focus at 0,
     * rest at 1, focus at 2, rest at 3, finish at 4.
     */
    private int phaseCount = -1;

    /**
     * The running phase's timer. Each startTimer call replaces it, and onDestroy cancels it
     * outside timing mode.
     */
    private CountDownTimer countDownTimer;
    /**
     * The tap target of both notifications: it reopens FocusingActivity with the session's
     * original "data" bundle and needStart set to false.
     */
    private Intent focusIntent;
    /**
     * Null until onStartCommand reads it from the start intent.
     */
    private Pomodoro focusMode;
    /**
     * ongoingBuilder backs the foreground notification with ID 10; alertBuilder backs the
     * phase-change and finish alert with ID 123321.
     */
    private Notification.Builder ongoingBuilder, alertBuilder;

    /** The running session's phases, read by bound clients such as StrictModeService. */
    public static FocusProcessGroup currentProcessGroup;
    /** Packages the strict-mode overlay lets through: the whitelist saved under pref_24. */
    public Set<String> allowedPackages = new HashSet<>();
    public boolean overlaySuspended = false;
    public boolean suspendOverridden = false;
    /**
     * Its answer depends only on static state, so it reflects whichever session last set
     * DoingApplication.currentMode and currentProcessGroup.
     */
    public final SessionTimer timer = new SessionTimer();
    /**
     * Holds at most one listener; a later setFocusTimerListener call replaces it, and passing null
     * stops updates.
     */
    private FocusTimerListener focusTimerListener;

    /**
     * Returns the service object itself, so a client can use it only from the same process.
     */
    public class FocusTimerBinder extends Binder {
        public FocusTimerService getService() {
            return FocusTimerService.this;
        }
    }

    /** Told of every tick (Bundle with "focusMode" and "focusProcessGroup") and of the end. */
    public interface FocusTimerListener {
        /**
         * Receives a fresh Bundle on every broadcastState call rather than the broadcast's own
         * bundle, so tick values such as millisUntilFinished reach listeners only through the
         * state of currentProcessGroup.
         */
        void onUpdate(Bundle bundle);

        /**
         * Called from onDestroy after the process group is finished, and only when a session had
         * started.
         */
        void onFinish();
    }

    /** The session's timer as bound clients see it. */
    public class SessionTimer {
        /**
         * True only while a mode is set and the group reports STATE_RUNNING. It turns false as
         * soon as the finish code clears DoingApplication.currentMode, even before onDestroy
         * finishes the group.
         */
        public boolean isRunning() {
            return DoingApplication.currentMode != null && currentProcessGroup != null
                    && currentProcessGroup.getState() == FocusProcessGroup.STATE_RUNNING;
        }
    }

    public void setFocusTimerListener(FocusTimerListener listener) {
        focusTimerListener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Splits the saved list on commas and newlines without trimming, so "a, b" yields "a" and
        // " b" with its leading space.
        allowedPackages.addAll(Arrays.asList(Storage.getStringPref(this, "pref_24", "").split("[,\n]")));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started clients run the session; bound clients only watch it.
        return new FocusTimerBinder();
    }

    /**
     * The phase now running: -1 before the first phase, 1 for focus, 2 for rest. The value 3
     * appears only in the finish broadcast and is never stored here.
     */
    private int mode = -1;
    /**
     * One player is reused for every custom alert sound. It is reset before each new data source
     * and released in onDestroy.
     */
    private final MediaPlayer player = new MediaPlayer();
    /**
     * Sum of the full lengths of all phases started so far, including the current one.
     */
    private long totalMillis = 0;
    /**
     * Copied from the last "millisUntilFinished" broadcast: the time remaining in countdown modes,
     * the elapsed time in timing mode, and 0 just after a modechange broadcast.
     */
    private long remainingMillis;

    /**
     * Created with the no-argument Handler constructor while the service object is built, so it
     * runs its messages on the main thread. The idle TimerTask sends it elapsed times from the
     * timer's own thread.
     */
    private Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = new Bundle();
            // In timing mode this is elapsed time, counting up, yet it goes out under the same
            // "millisUntilFinished" key the countdown uses. As a result, broadcastState stores
            // elapsed time in remainingMillis, and onDestroy relies on that.
            bundle.putLong("millisUntilFinished", (long) msg.obj);
            bundle.putInt("mode", mode);
            currentProcessGroup.setCurrentElapsed((long) msg.obj);
            broadcastState("tick", bundle);
        }
    };

    /**
     * Starts one phase, 1 for focus or 2 for rest. The length is the Pomodoro value times 60,000,
     * so a work value of 25 gives a 1,500,000 ms timer that ticks every 500 ms.
     * currentProcessGroup must already exist, because the phase is registered there first.
     */
    private void startTimer(final int timerMode) {
        mode = timerMode;
        currentProcessGroup.startProcess(timerMode == 1 ? FocusProcessGroup.FocusProcess.TYPE_FOCUS : FocusProcessGroup.FocusProcess.TYPE_REST,
                (int) focusMode.getValue(timerMode == 1 ? Pomodoro.FIELD_WORK_DURATION : Pomodoro.FIELD_REST_DURATION) * 60 * 1000L, System.currentTimeMillis());

        // Added before any tick, so totalMillis counts the current phase in full. After a
        // 25-minute focus phase has started and a 5-minute rest phase has begun, it is 1,800,000.
        totalMillis += (long) ((int) focusMode.getValue(timerMode == 1 ? Pomodoro.FIELD_WORK_DURATION : Pomodoro.FIELD_REST_DURATION) * 60 * 1000);

        countDownTimer = new CountDownTimer((int) focusMode.getValue((timerMode == 1) ? Pomodoro.FIELD_WORK_DURATION : Pomodoro.FIELD_REST_DURATION) * 60 * 1000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                // A skip request from FocusingActivity is noticed only on the next tick, up to 500
                // ms later. The flag is cleared first so that one request skips one rest.
                if (timerMode == 2 && FocusingActivity.skipRestRequested) {
                    FocusingActivity.skipRestRequested = false;
                    // handlePhaseEnd starts the next focus timer and reassigns countDownTimer, so
                    // cancel() here stops only this rest timer, which is the anonymous object
                    // itself. The rest of this tick still runs and broadcasts afterwards.
                    handlePhaseEnd(true);
                    cancel();
                }

                Bundle bundle = new Bundle();
                bundle.putLong("millisUntilFinished", millisUntilFinished);
                bundle.putInt("mode", timerMode);
                // Elapsed time of the whole session. With totalMillis at 1,800,000 during the rest
                // phase and 120,000 ms left, totaltime is 1,680,000.
                bundle.putLong("totaltime", totalMillis - millisUntilFinished);
                // Elapsed time within this phase only, measured against the duration that
                // startTimer gave to startProcess.
                currentProcessGroup.setCurrentElapsed(currentProcessGroup.getCurrentProcess().getDuration() - millisUntilFinished);
                broadcastState("tick", bundle);
            }

            @Override
            public void onFinish() {
                // Both a natural end and a skipped rest pass true, so the sound and vibration
                // preferences apply to both.
                handlePhaseEnd(true);
            }
        }.start();
    }

    /**
     * Encodes one form field in UTF-8 URL-encoded form, so spaces become "+" and an "&" or "="
     * inside a name cannot split fields. The value goes through String.valueOf first, so null
     * becomes the text "null". The declared IOException covers the unsupported-encoding case.
     */
    private static String formValue(Object value) throws IOException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Sends the bundle as the "data" extra of a broadcast whose action is the given name ("tick"
     * or "modechange"), then informs the listener. Finally it copies "millisUntilFinished" into
     * remainingMillis; a bundle without that key, such as every modechange bundle, sets it to 0
     * until the next tick.
     */
    private void broadcastState(String action, Bundle bundle) {
        Intent intent = new Intent(action);
        intent.putExtra("data", bundle);
        sendBroadcast(intent);
        if (focusTimerListener != null) {
            Bundle update = new Bundle();
            update.putSerializable("focusMode", focusMode);
            update.putSerializable("focusProcessGroup", currentProcessGroup);
            focusTimerListener.onUpdate(update);
        }

        remainingMillis = bundle.getLong("millisUntilFinished");
    }

    /**
     * Ends the current phase and starts the next one, or finishes the session once the repeat
     * count is used up. It also opens the session: onStartCommand calls it with issueAlert false
     * while mode is -1. In timing mode none of the branches run, and only an empty modechange
     * bundle is broadcast.
     */
    private void handlePhaseEnd(boolean issueAlert) {
        phaseCount++;
        // Each branch fills this with the next mode for the shared broadcast at the end of the
        // method.
        Bundle modeChange = new Bundle();
        try {
            if (focusMode.getMode() == Pomodoro.MODE_TIMING) {
                // 空闲模式，不作响应。
            } else {
                // The title names the phase about to start: after focus (mode 1) it reads
                // start_rest, otherwise start_focus. In the mode -1 branch this title is set but
                // never shown.
                alertBuilder.setContentTitle(
                        focusMode.getName() + " · " + ((mode == 1) ? getResources().getString(R.string.start_rest) : getResources().getString(R.string.start_focus)));
                // The session is done once phaseCount exceeds repeat*2-1. With repeat 1 the limit
                // is 1, so the finish comes on the second phase end, after one focus and one rest.
                if (focusMode.getRepeat() * 2 - 1 < phaseCount) {
                    // Mode 3 tells receivers the session is finished. The ongoing notification
                    // with ID 10 is removed before the finish alert goes out.
                    modeChange.putInt("mode", 3);
                    broadcastState("modechange", modeChange);
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(10);
                    alertBuilder.setContentTitle(focusMode.getName() + " · 完成啦！");
                    // pref_2 controls whether the alert notification is posted.
                    if (Storage.getBoolPref(getApplicationContext(), "pref_2", true))
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(123321, alertBuilder.build());
                    if (issueAlert) {
                        // pref_3 controls the sound. The path is looked up under pref_16, and the
                        // default notification ringtone plays when no file exists at that path.
                        if (Storage.getBoolPref(getApplicationContext(), "pref_3", true)) {
                            try {
                                String path = Storage.findFilePath(getApplicationContext(), "pref_16");
                                // If findFilePath returns null, this constructor throws
                                // NullPointerException, which the catch below reports in a toast
                                // like an IO error.
                                File soundFile = new File(path);
                                if (!soundFile.exists()) {
                                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                                    r.play();
                                } else {
                                    // reset puts the shared player back in its idle state, the
                                    // only state in which setDataSource is allowed, whatever the
                                    // previous alert left it in. prepare is synchronous and blocks
                                    // this thread while it loads.
                                    player.reset();
                                    player.setDataSource(path);
                                    player.prepare();
                                    player.start();
                                }
                            } catch (NullPointerException | IOException e) {
                                Toast.makeText(getApplicationContext(), "音频错误：" + e.toString() + "\n请将这条消息截图给开发者...感谢！", Toast.LENGTH_LONG).show();
                            }
                        }
                        // pref_4 adds a one-second vibration.
                        if (Storage.getBoolPref(getApplicationContext(), "pref_4", true)) {
                            Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(1000);
                        }
                    }
                    // pref_7 controls the toasts shown at each phase change and at the finish.
                    if (Storage.getBoolPref(getApplicationContext(), "pref_7", true)) Toast.makeText(getBaseContext(), "专注已完成！", Toast.LENGTH_LONG).show();

                    // pref_9 brings up FocusingActivity at the finish. FLAG_ACTIVITY_NEW_TASK is
                    // required to start an activity from a service context.
                    if (Storage.getBoolPref(getApplicationContext(), "pref_9", true))
                        getApplication().startActivity(new Intent(getApplicationContext(), FocusingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                    // Bulbs are repeat * (floor(work/5) + floor(rest/15)); work 25, rest 5 and
                    // repeat 4 give 4 * (5 + 0) = 20. The product is a double, so the stored
                    // string reads "20.0", and the toast below shows the same text.
                    JSONObject bulbRecord = Storage.toJsonObject(new String[][]{
                            {"id", String.valueOf(focusMode.getId())},
                            {"name", focusMode.getName()},
                            {"info", focusMode.getInfo()},
                            {"color", focusMode.getColor()},
                            {"mode", String.valueOf(focusMode.getMode())},
                            {"workduration", String.valueOf(focusMode.getWorkDuration())},
                            {"restduration", String.valueOf(focusMode.getRestDuration())},
                            {"repeat", String.valueOf(focusMode.getRepeat())},
                            {"createddate", focusMode.getCreatedDate()},
                            {"bulbs", String.valueOf(focusMode.getRepeat() * (Math.floor(focusMode.getWorkDuration() / 5f) + Math.floor(focusMode.getRestDuration() / 15f)))},
                            {"finishedtime", String.valueOf((new Date()).getTime())}
                    });
                    // Appends the record to the array stored under "bulbs" and writes the whole
                    // array back under the same key.
                    JSONArray bulbRecords = Storage.loadArray((DoingApplication) getApplicationContext(), "bulbs");
                    Storage.saveArray((DoingApplication) getApplicationContext(), "bulbs", bulbRecords.put(bulbRecord));

                    // Here realfocustime is the planned length, repeat * (work + rest), for
                    // example 4 * (25 + 5) = 120, not a measured time.
                    JSONObject historyRecord = Storage.toJsonObject(new String[][]{
                            {"id", String.valueOf(focusMode.getId())},
                            {"name", focusMode.getName()},
                            {"info", focusMode.getInfo()},
                            {"color", focusMode.getColor()},
                            {"mode", String.valueOf(focusMode.getMode())},
                            {"workduration", String.valueOf(focusMode.getWorkDuration())},
                            {"restduration", String.valueOf(focusMode.getRestDuration())},
                            {"repeat", String.valueOf(focusMode.getRepeat())},
                            {"createddate", focusMode.getCreatedDate()},
                            {"realfocustime", String.valueOf(focusMode.getRepeat() * (focusMode.getWorkDuration() + focusMode.getRestDuration()))},
                            {"finishedtime", String.valueOf((new Date()).getTime())}
                    });
                    JSONArray historyRecords = Storage.loadArray((DoingApplication) getApplicationContext(), "focusHistory");
                    Storage.saveArray((DoingApplication) getApplicationContext(), "focusHistory", historyRecords.put(historyRecord));

                    // Bound to the looper of the thread running handlePhaseEnd, so reply parsing
                    // and toasts run there rather than on the upload thread. Only the first
                    // object's "message" is compared, against two exact texts; any other text
                    // shows nothing, and unparseable text shows the error toast.
                    final Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            try {
                                JSONArray jsonArray = new JSONArray((String) msg.obj);
                                if (jsonArray.getJSONObject(0).getString("message").equals("Server error."))
                                    Toast.makeText(getApplicationContext(), "服务器错误，请稍后重试...", Toast.LENGTH_LONG).show();
                                if (jsonArray.getJSONObject(0).getString("message").equals("Success."))
                                    Toast.makeText(getApplicationContext(), "☁ 该记录已同步到云端", Toast.LENGTH_LONG).show();
                            } catch (JSONException e) {
                                Toast.makeText(getApplicationContext(), "未知错误...请向开发者反馈", Toast.LENGTH_LONG).show();
                            }
                        }
                    };
                    (new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                // Posts the user's email, password and uid together with the
                                // session's settings as one URL-encoded form. The bulb count and
                                // finish time are not part of the form.
                                HttpURLConnection con = HttpUtils.open("https://www.sync.example/doing/focus_finish.php");
                                con.setRequestMethod("POST");
                                con.setDoInput(true);
                                con.setDoOutput(true);
                                con.setUseCaches(false);
                                con.setInstanceFollowRedirects(true);
                                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                OutputStream out = con.getOutputStream();
                                PrintStream ps = new PrintStream(out);
                                ps.print(
                                        "email=" + formValue(DoingApplication.currentUser.getEmail())
                                                + "&password=" + formValue(DoingApplication.currentUser.getPassword())
                                                + "&uid=" + formValue(DoingApplication.currentUser.getUid())

                                                + "&name=" + formValue(focusMode.getName())
                                                + "&info=" + formValue(focusMode.getInfo())
                                                + "&color=" + formValue(focusMode.getColor())
                                                + "&mode=" + formValue(focusMode.getMode())
                                                + "&workduration=" + formValue(focusMode.getWorkDuration())
                                                + "&restduration=" + formValue(focusMode.getRestDuration())
                                                + "&_repeat=" + formValue(focusMode.getRepeat())
                                                + "&createddate=" + formValue(focusMode.getCreatedDate())
                                );
                                // Closing the stream ends the request body; getResponseCode then
                                // sends the request and waits for the reply.
                                ps.close();
                                int responseCode = con.getResponseCode();
                                // Only an HTTP 200 reply passes its first line to the handler.
                                // Other status codes and IOExceptions end the upload with nothing
                                // shown to the user.
                                if (responseCode == HttpURLConnection.HTTP_OK) {
                                    InputStream in = con.getInputStream();
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
                                    // Only one line is read, so the handler gets just the first
                                    // line of the reply.
                                    String result = reader.readLine();
                                    reader.close();
                                    Message msg = new Message();
                                    msg.obj = result;
                                    handler.sendMessage(msg);
                                }
                                con.disconnect();
                            } catch (MalformedURLException ee) {
                                ee.printStackTrace();
                            } catch (IOException ee) {
                                ee.printStackTrace();
                            }
                        }
                    }).start();
                    // getString can throw JSONException, which is caught at the end of this
                    // method.
                    Toast.makeText(getApplicationContext(), "您获得了 " + bulbRecord.getString("bulbs") + "个灯泡", Toast.LENGTH_LONG).show();
                    // Clearing currentMode stops the notification thread's loop and makes
                    // SessionTimer report that no session is running. stopSelf leads to onDestroy
                    // once no client is bound.
                    DoingApplication.currentMode = null;
                    stopSelf();
                    // Returning here skips the shared modechange broadcast, so the finish sends
                    // only the mode 3 broadcast.
                    return;
                }
                // The branch is chosen once, from the mode that just ended. startTimer(2) sets
                // mode to 2 inside this branch, but the else-if chain is not checked again.
                if (mode == 1) {
                    if (Storage.getBoolPref(getApplicationContext(), "pref_7", true)) Toast.makeText(getBaseContext(), getResources().getString(R.string.start_rest), Toast.LENGTH_LONG).show();
                    startTimer(2);
                    modeChange.putInt("mode", 2);
                    if (Storage.getBoolPref(getApplicationContext(), "pref_2", true))
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(123321, alertBuilder.build());
                    if (issueAlert) {
                        if (Storage.getBoolPref(getApplicationContext(), "pref_3", true)) {
                            try {
                                String path = Storage.findFilePath(getApplicationContext(), "pref_16");
                                File soundFile = new File(path);
                                if (!soundFile.exists()) {
                                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                                    r.play();
                                } else {
                                    player.reset();
                                    player.setDataSource(path);
                                    player.prepare();
                                    player.start();
                                }
                            } catch (NullPointerException | IOException e) {
                                Toast.makeText(getApplicationContext(), "音频错误：" + e.toString() + "\n请将这条消息截图给开发者...感谢！", Toast.LENGTH_LONG).show();
                            }
                        }
                        if (Storage.getBoolPref(getApplicationContext(), "pref_4", true)) {
                            Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(1000);
                        }
                    }
                } else if (mode == 2) {
                    if (Storage.getBoolPref(getApplicationContext(), "pref_7", true)) Toast.makeText(getBaseContext(), getResources().getString(R.string.start_focus), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(getBaseContext(), FocusingActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // pref_8 brings FocusingActivity forward when focus resumes after a rest.
                    if (Storage.getBoolPref(getApplicationContext(), "pref_8", true)) getApplication().startActivity(intent);
                    startTimer(1);
                    modeChange.putInt("mode", 1);
                    if (Storage.getBoolPref(getApplicationContext(), "pref_2", true))
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(123321, alertBuilder.build());
                    if (issueAlert) {
                        if (Storage.getBoolPref(getApplicationContext(), "pref_3", true)) {
                            try {
                                String path = Storage.findFilePath(getApplicationContext(), "pref_16");
                                File soundFile = new File(path);
                                if (!soundFile.exists()) {
                                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                                    r.play();
                                } else {
                                    player.reset();
                                    player.setDataSource(path);
                                    player.prepare();
                                    player.start();
                                }
                            } catch (NullPointerException | IOException e) {
                                Toast.makeText(getApplicationContext(), "音频错误：" + e.toString() + "\n请将这条消息截图给开发者...感谢！", Toast.LENGTH_LONG).show();
                            }
                        }
                        if (Storage.getBoolPref(getApplicationContext(), "pref_4", true)) {
                            Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(1000);
                        }
                    }
                } else if (mode == -1) {
                    // This is the session start from onStartCommand: no alert, no notification,
                    // just the first focus phase.
                    modeChange.putInt("mode", 1);
                    startTimer(1);
                }
            }

            // Announces the new mode, 1 or 2, to receivers; timing mode reaches this point with an
            // empty bundle.
            broadcastState("modechange", modeChange);
        } catch (JSONException e) {
            // Only the finish branch builds JSON. A failure there skips its remaining steps,
            // including clearing currentMode and calling stopSelf.
            Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tears the session down in order: release the player, finish the process group, inform the
     * listener, stop the countdown, and remove the ongoing notification. A timing-mode session has
     * no natural end, so its records are built here; countdown sessions built theirs in
     * handlePhaseEnd.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player goes now, or when a sound it still plays has ended.
        player.setOnCompletionListener(MediaPlayer::release);
        if (!player.isPlaying()) player.release();
        // A client that only bound the service started no session.
        if (focusMode == null) return;
        // currentProcessGroup is static, so clients that read it still see the finished group
        // after the service is gone.
        currentProcessGroup.finish(System.currentTimeMillis());
        if (focusTimerListener != null) focusTimerListener.onFinish();
        if(focusMode.getMode() != Pomodoro.MODE_TIMING) {
            // 普通模式下
            countDownTimer.cancel();
        }

        // Only the ongoing notification: the finish alert 123321 stays.
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(10);

        // 结束空闲模式时生成灯泡记录
        if (focusMode.getMode() == Pomodoro.MODE_TIMING) {
            try {
                // remainingMillis holds elapsed time here. Its whole minutes are divided by 5 with
                // integer division and then multiplied by 10, so 23 minutes give 4 * 10 = 40
                // bulbs, and anything under 5 minutes gives 0.
                JSONObject bulbRecord = Storage.toJsonObject(new String[][]{
                        {"id", String.valueOf(focusMode.getId())},
                        {"name", focusMode.getName()},
                        {"info", focusMode.getInfo()},
                        {"color", focusMode.getColor()},
                        {"mode", String.valueOf(focusMode.getMode())},
                        {"workduration", String.valueOf(focusMode.getWorkDuration())},
                        {"restduration", String.valueOf(focusMode.getRestDuration())},
                        {"repeat", String.valueOf(focusMode.getRepeat())},
                        {"createddate", focusMode.getCreatedDate()},
                        {"bulbs", focusMode.getMode() == Pomodoro.MODE_TIMING ? String.valueOf((int) (Math.round(remainingMillis / 1000 / 60) / 5) * 10) : "0"},
                        {"finishedtime", String.valueOf((new Date()).getTime())}
                });
                // A zero count is not saved, but the record is still used for the toast.
                if (!bulbRecord.getString("bulbs").equals("0")) {
                    JSONArray bulbRecords = Storage.loadArray((DoingApplication) getApplicationContext(), "bulbs");
                    Storage.saveArray((DoingApplication) getApplicationContext(), "bulbs", bulbRecords.put(bulbRecord));
                }

                // In this branch realfocustime is the elapsed time in whole minutes, so 1 minute
                // 59 seconds gives 1.
                JSONObject historyRecord = Storage.toJsonObject(new String[][]{
                        {"id", String.valueOf(focusMode.getId())},
                        {"name", focusMode.getName()},
                        {"info", focusMode.getInfo()},
                        {"color", focusMode.getColor()},
                        {"mode", String.valueOf(focusMode.getMode())},
                        {"workduration", String.valueOf(focusMode.getWorkDuration())},
                        {"restduration", String.valueOf(focusMode.getRestDuration())},
                        {"repeat", String.valueOf(focusMode.getRepeat())},
                        {"createddate", focusMode.getCreatedDate()},
                        {"realfocustime", String.valueOf(Math.round((focusMode.getMode() == Pomodoro.MODE_TIMING) ? remainingMillis / 1000 / 60 : totalMillis / 1000 / 60))},
                        {"finishedtime", String.valueOf((new Date()).getTime())}
                });
                // Only sessions longer than one minute are stored and uploaded. At 1 minute or
                // less, the toast below says the session will not be counted.
                if (Integer.parseInt(historyRecord.getString("realfocustime")) > 1) {
                    JSONArray historyRecords = Storage.loadArray((DoingApplication) getApplicationContext(), "focusHistory");
                    Storage.saveArray((DoingApplication) getApplicationContext(), "focusHistory", historyRecords.put(historyRecord));

                    final Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            try {
                                JSONArray jsonArray = new JSONArray((String) msg.obj);
                                if (jsonArray.getJSONObject(0).getString("message").equals("Server error."))
                                    Toast.makeText(getApplicationContext(), "服务器错误，请稍后重试...", Toast.LENGTH_LONG).show();
                                if (jsonArray.getJSONObject(0).getString("message").equals("Success."))
                                    Toast.makeText(getApplicationContext(), "☁ 该记录已同步到云端", Toast.LENGTH_LONG).show();
                            } catch (JSONException e) {
                                Toast.makeText(getApplicationContext(), "未知错误...请向开发者反馈", Toast.LENGTH_LONG).show();
                            }
                        }
                    };
                    (new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                HttpURLConnection con = HttpUtils.open("https://www.sync.example/doing/focus_finish.php");
                                con.setRequestMethod("POST");
                                con.setDoInput(true);
                                con.setDoOutput(true);
                                con.setUseCaches(false);
                                con.setInstanceFollowRedirects(true);
                                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                OutputStream out = con.getOutputStream();
                                PrintStream ps = new PrintStream(out);
                                // This is the same form as the finish upload in handlePhaseEnd,
                                // with an isfinished field added.
                                ps.print(
                                        "email=" + formValue(DoingApplication.currentUser.getEmail())
                                                + "&password=" + formValue(DoingApplication.currentUser.getPassword())
                                                + "&uid=" + formValue(DoingApplication.currentUser.getUid())

                                                + "&name=" + formValue(focusMode.getName())
                                                + "&info=" + formValue(focusMode.getInfo())
                                                + "&color=" + formValue(focusMode.getColor())
                                                + "&mode=" + formValue(focusMode.getMode())
                                                + "&workduration=" + formValue(focusMode.getWorkDuration())
                                                + "&restduration=" + formValue(focusMode.getRestDuration())
                                                + "&_repeat=" + formValue(focusMode.getRepeat())
                                                + "&createddate=" + formValue(focusMode.getCreatedDate())

                                                + "&isfinished=" + (focusMode.getMode() == Pomodoro.MODE_TOMATO ? "false" : "true")
                                );
                                ps.close();
                                int responseCode = con.getResponseCode();
                                if (responseCode == HttpURLConnection.HTTP_OK) {
                                    InputStream in = con.getInputStream();
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
                                    String result = reader.readLine();
                                    reader.close();
                                    Message msg = new Message();
                                    msg.obj = result;
                                    handler.sendMessage(msg);
                                }
                                con.disconnect();
                            } catch (MalformedURLException ee) {
                                ee.printStackTrace();
                            } catch (IOException ee) {
                                ee.printStackTrace();
                            }
                        }
                    }).start();
                }

                // The idle TimerTask and ticker thread stop when they next see this. The TimerTask
                // sends its tick before it checks, so one more tick may still go out.
                DoingApplication.currentMode = null;
                Toast.makeText(getApplicationContext(),
                        (Integer.parseInt(historyRecord.getString("realfocustime")) <= 1)
                                ? "由于本次专注时间过短，将不计入"
                                : "您获得了 " + bulbRecord.getString("bulbs") + "个灯泡",
                        Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Starts a session from the "focusMode" entry of the "data" bundle. Order matters here: the
     * process group and both builders must exist before handlePhaseEnd, which calls startTimer and
     * sets the alert title. startForeground runs first, so the later notify(10, ...) calls update
     * the foreground notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent, as on a sticky restart, or an intent without the "data" bundle throws
            // NullPointerException here.
            focusMode = (Pomodoro) intent.getBundleExtra("data").get("focusMode");
        } catch (NullPointerException e) {
            Toast.makeText(this, "出现了Bug，请反馈开发者或尝试更新到最新版本", Toast.LENGTH_LONG).show();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Replaces the static group, so clients that read currentProcessGroup see the new session
        // from this point on.
        currentProcessGroup = new FocusProcessGroup(System.currentTimeMillis());

        // From API 26 a notification needs a channel ID. Older versions alert only once instead.
        if (Build.VERSION.SDK_INT < 26) {
            ongoingBuilder = new Notification.Builder(getBaseContext());
            alertBuilder = new Notification.Builder(getBaseContext());
            ongoingBuilder.setOnlyAlertOnce(true);
            alertBuilder.setOnlyAlertOnce(true);
        } else {
            ongoingBuilder = new Notification.Builder(getBaseContext(), "channel1");
            alertBuilder = new Notification.Builder(getBaseContext(), "channel2");
        }

        focusIntent = new Intent(getBaseContext(), FocusingActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        focusIntent.putExtra("needStart", false);
        focusIntent.putExtra("data", intent.getBundleExtra("data"));

        // Both builders use request code 0 and the same intent, so with FLAG_UPDATE_CURRENT they
        // share a single PendingIntent.
        ongoingBuilder.setSmallIcon(R.drawable.ic_bulb)
                .setTicker(getResources().getString(R.string.start_focus))
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(PendingIntent.getActivity(getBaseContext(), 0, focusIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        alertBuilder.setSmallIcon(R.drawable.ic_bulb)
                .setTicker(getResources().getString(R.string.start_focus))
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(getBaseContext(), 0, focusIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // ID 10 is the foreground notification. The update threads and the finish code address it
        // by the same ID.
        startForeground(10, ongoingBuilder.build());
        // Starts the first phase silently. With mode at -1 and phaseCount becoming 0,
        // handlePhaseEnd only calls startTimer(1) outside timing mode.
        handlePhaseEnd(false);

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // 开始通知更新服务（非空闲模式）
        if (Storage.getBoolPref(getApplicationContext(), "pref_1", true) && focusMode.getMode() == Pomodoro.MODE_TOMATO) {
            // Seeds remainingMillis with the first phase's full length, because the modechange
            // broadcast just set it to 0 and no tick has arrived yet. mode is already 1 here.
            remainingMillis = (int) focusMode.getValue((mode == 1) ? Pomodoro.FIELD_WORK_DURATION : Pomodoro.FIELD_REST_DURATION) * 60 * 1000;

            // Refreshes the ongoing notification every 15 seconds until currentMode is cleared.
            // Interruptions are ignored, so the loop ends only on that check.
            final Thread notificationThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    while (DoingApplication.currentMode != null) {
                        // Progress is remainingMillis out of the phase length, so the bar shrinks
                        // as time passes. The text rounds up to whole minutes, so 90,001 ms reads
                        // as 2.
                        ongoingBuilder.setContentTitle(focusMode.getName() + " · " + ((mode == 1) ? getResources().getString(R.string.focusing) : getResources().getString(R.string.resting)))
                                .setProgress((int) focusMode.getValue((mode == 1) ? Pomodoro.FIELD_WORK_DURATION : Pomodoro.FIELD_REST_DURATION) * 60 * 1000, (int) remainingMillis, false)
                                .setContentText(getResources().getString(R.string.remaining) + " " + (int) Math.ceil(remainingMillis / (float) 1000 / 60) + " " + getResources().getString(R.string.remaining_last));
                        notificationManager.notify(10, ongoingBuilder.build());

                        try {
                            sleep(15000);
                        } catch (InterruptedException ignored) {

                        }
                    }
                }
            };
            notificationThread.start();
        }

        // 空闲模式下 (counts whatever pref_1 says; pref_1 only gates the notification)
        if (focusMode.getMode() == Pomodoro.MODE_TIMING) {
            // Registers one open-ended focus phase with duration 0; tickHandler then supplies its
            // elapsed time.
            currentProcessGroup.startProcess(FocusProcessGroup.FocusProcess.TYPE_FOCUS, 0, System.currentTimeMillis());
            // The time zone is set to GMT so that formatting elapsed milliseconds as a time of day
            // reads as a duration: 5,400,000 ms becomes "01 小时 30 分钟". HH wraps after 24 hours.
            // Set here, before the ticker thread first formats; only that thread uses the format.
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH 小时 mm 分钟");
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
            // The timer runs the task on its own thread, separate from the ticker thread and the
            // main thread.
            Timer idleTimer = new Timer("计时器");
            TimerTask task = new TimerTask() {
                // elapsedRealtime counts from boot, including deep sleep, and does not jump when
                // the wall clock changes, so elapsed time keeps counting while the device sleeps.
                long elapsedMillis, startMillis = SystemClock.elapsedRealtime();
                int runCount = 0;
                // Started at most once, on the task's first run and only when pref_1 is on. Every
                // 15 seconds it shows the latest elapsedMillis written by the timer thread.
                public Thread ticker = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        while (DoingApplication.currentMode != null) {
                            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            ongoingBuilder.setContentTitle(focusMode.getName())
                                    .setContentText("已专注 " + timeFormat.format(elapsedMillis));
                            manager.notify(10, ongoingBuilder.build());

                            try {
                                sleep(15000);
                            } catch (InterruptedException ignored) {

                            }
                        }
                    }
                };

                public void run() {
                    runCount++;
                    // 首次执行时启动通知更新线程
                    if (runCount == 1 && Storage.getBoolPref(getApplicationContext(), "pref_1", true)) ticker.start();

                    // Measured from the moment the task was created, not from the start time given
                    // to the process group.
                    elapsedMillis = SystemClock.elapsedRealtime() - startMillis;

                    Message message = new Message();
                    message.obj = elapsedMillis;
                    tickHandler.sendMessage(message);

                    // 如果空闲模式结束
                    if (DoingApplication.currentMode == null) {
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
                        // cancel stops this task, and idleTimer.cancel ends the timer's thread.
                        // The cancelAll above also clears the finish alert with ID 123321.
                        cancel();
                        idleTimer.cancel();
                    }
                }
            };
            // Runs every second from no delay. The task cancels itself and the timer's thread once
            // DoingApplication.currentMode becomes null.
            idleTimer.scheduleAtFixedRate(task, 0, 1000);
        }

        // By default the superclass returns START_STICKY, so the system may restart the service
        // with a null intent, which the catch at the start of this method handles.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Removing the app's task clears every notification of this app, the ongoing one included.
     * Timers and threads keep running, and the service is not stopped here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
    }
}
