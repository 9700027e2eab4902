/*
 * Runs a focus session for one task as a started service. It finds the task in
 * DoingApplication.tasks by the "id" extra, builds an ongoing progress notification and an alert
 * notification, then steps through alternating focus and rest countdowns. advancePhase picks the
 * next phase from mode and cycleCount, and startTimer sets mode and starts a CountDownTimer whose
 * onFinish calls advancePhase again, so the two methods drive each other until the last focus
 * ends. Progress reaches other components as "tick" and "modechange" broadcasts. On completion a
 * record is appended to the stored "bulbs" array and the service stops itself.
 */
package zenvafen.doing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.widget.Toast;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zenvafen.doing.activities.focusing.FocusingActivity;
import zenvafen.doing.util.Storage;

public class FocusTimerService extends Service
{
    /**
     * Countdown of the current phase; it is replaced on each startTimer call and cancelled in
     * onDestroy.
     */
    private CountDownTimer timer;
    /**
     * Task JSON taken from DoingApplication.tasks by loadTask; it stays null in a fresh instance
     * when no id matches, and the createddate lookups below turn that into an early stop.
     */
    private JSONObject task;
    private int mode = -1; //-1为初始、1为专注、2为休息
    /**
     * Both intents open FocusingActivity with the task's createddate. focusIntent is the tap
     * target of both notifications, and insistIntent (extra action=1) backs the ongoing
     * notification's button.
     */
    private Intent focusIntent;
    private Intent insistIntent;
    /**
     * ongoingBuilder is reused for every progress update under id 10, and alertBuilder for
     * phase-change and completion alerts under id 123321.
     */
    private Notification.Builder ongoingBuilder;
    private Notification.Builder alertBuilder;
    private int cycleCount = -1; //0为专注、1为休息1、2为专注2、3为休息2、4为专注3……

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; the service is only driven through onStartCommand.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy()
    {
        // Removes only the progress notification posted by onTick; an alert posted under 123321
        // stays. A service stopped for an unknown task never started a timer.
        if (timer != null) timer.cancel();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(10);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        //读取id
        loadTask(intent);
        // Before Android O builders take no channel. From O on, each notification must name a
        // channel, and one whose channel does not exist is not shown. setOnlyAlertOnce on older
        // versions keeps the frequent id-10 updates from sounding again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            ongoingBuilder = new Notification.Builder(getBaseContext());
            alertBuilder = new Notification.Builder(getBaseContext());
            ongoingBuilder.setOnlyAlertOnce(true);
            alertBuilder.setOnlyAlertOnce(true);
        }
        else
        {
            ongoingBuilder = new Notification.Builder(getBaseContext(), "channel1");
            alertBuilder = new Notification.Builder(getBaseContext(), "channel2");
        }

        //设置Intent等等空泛变量
        try
        {
            focusIntent = new Intent(getBaseContext(), FocusingActivity.class);
            // CLEAR_TOP brings an existing FocusingActivity back to the front instead of stacking
            // another one.
            focusIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            focusIntent.putExtra("needStart", false);
            try
            {
                // If loadTask found no match, task is null and this throws NullPointerException.
                // The service then shows a toast, copies the error to the clipboard and stops
                // before any timer starts.
                focusIntent.putExtra("createddate", task.getString("createddate"));
            }
            catch (NullPointerException e)
            {
                Toast.makeText(getApplicationContext(), "未知错误，请将详细情况反馈给开发者，到Doing++的评论区。详情错误已复制到剪贴板", Toast.LENGTH_LONG).show();
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboardManager.setText(e.toString());
                this.stopSelf();
                return START_NOT_STICKY;
            }

            insistIntent = new Intent(getBaseContext(), FocusingActivity.class);
            insistIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            insistIntent.putExtra("action", 1);
            try
            {
                insistIntent.putExtra("createddate", task.getString("createddate"));
            }
            catch (NullPointerException e)
            {
                Toast.makeText(getApplicationContext(), "未知错误，请将详细情况反馈给开发者，到Doing++的评论区。详情错误已复制到剪贴板", Toast.LENGTH_LONG).show();
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboardManager.setText(e.toString());
                this.stopSelf();
                return START_NOT_STICKY;
            }
        }
        catch (JSONException e)
        {
            Toast.makeText(getApplicationContext(), "未知错误，请将详细情况反馈给开发者，到Doing++的评论区。详情错误已复制到剪贴板", Toast.LENGTH_LONG).show();
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboardManager.setText(e.toString());
        }


        // Request codes 0 and 1 keep the two PendingIntents apart. Both target FocusingActivity,
        // and extras are ignored when matching, so with one shared code FLAG_UPDATE_CURRENT would
        // merge insistIntent's extras into the content intent.
        ongoingBuilder.setSmallIcon(R.drawable.ic_blub)
                .setTicker(getResources().getString(R.string.start_focus))
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(PendingIntent.getActivity(getBaseContext(), 0, focusIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(new Notification.Action(R.drawable.ic_close, getResources().getString(R.string.insist), PendingIntent.getActivity(getBaseContext(), 1, insistIntent, PendingIntent.FLAG_UPDATE_CURRENT)));

        // The alert reuses request code 0 with focusIntent, so it shares the ongoing
        // notification's content PendingIntent. Unlike the ongoing one, it can be dismissed and
        // clears itself on tap.
        alertBuilder.setSmallIcon(R.drawable.ic_blub)
                .setTicker(getResources().getString(R.string.start_focus))
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(getBaseContext(), 0, focusIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // First call with mode -1 and cycleCount -1. cycleCount becomes 0 and the first focus
        // countdown starts with no alert, sound or vibration.
        advancePhase(false); //初始化

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Linear search by exact id, where the first match wins. A null intent or a missing id extra
     * throws NullPointerException on equals; that is only shown as a toast, and task keeps its
     * previous value.
     */
    private void loadTask(Intent intent)
    {
        try
        {
            JSONArray tasks = DoingApplication.tasks;
            for (int i = 0; i < tasks.length(); i++)
            {
                if (intent.getStringExtra("id").equals(tasks.getJSONObject(i).getString("id")))
                {
                    task = tasks.getJSONObject(i);
                    break;
                }
            }
        }
        catch (NullPointerException e)
        {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
        catch (JSONException e)
        {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends an implicit broadcast whose action is the event name, with the payload under "data".
     * Receivers must register for "tick" or "modechange" to get it.
     */
    private void broadcastEvent(String eventName, Bundle bundle)
    {
        Intent intent = new Intent(eventName);
        intent.putExtra("data", bundle);
        sendBroadcast(intent);
    }

    /**
     * Even cycleCount is focus and odd is rest, and the session continues while cycleCount <=
     * repeat*2-2. With repeat 2: the start gives 0 (focus), the first onFinish 1 (rest), the
     * second 2 (focus), and the third 3, which exceeds 2 and completes. fromTimer is true only
     * from onFinish and gates ringtone and vibration.
     */
    private void advancePhase(boolean fromTimer) //前进一个阶段（比如休息1到专注2，完成休息2），节点在休息1#专注2#休息2#专注3……
    {
        cycleCount++;
        Bundle bundle=new Bundle();
        try
        {
            // The title is chosen from the mode before it changes: ending a focus (mode 1)
            // announces rest, and anything else announces focus. It is set before the branch so
            // the alerts posted below carry it.
            alertBuilder.setTicker(mode == 1 ? getResources().getString(R.string.start_rest) : getResources().getString(R.string.start_focus))
                    .setContentTitle(task.getString("name") + " · " + (mode == 1 ? getResources().getString(R.string.start_rest) : getResources().getString(R.string.start_focus)));
            // With repeat 0 or less the threshold is negative, so the very first call completes
            // the session at once while mode is still -1.
            if (Integer.parseInt(task.getString("repeat")) * 2 - 2 >= cycleCount)
            {
                if (mode == 1) //专注结束，进入休息
                {
                    // Preferences are stored as strings, and Boolean.valueOf yields true only for
                    // "true" (ignoring case). A missing pref_7 therefore falls back to "true" and
                    // the toast shows.
                    if (Boolean.valueOf(Storage.getStringPref(getApplicationContext(), "pref_7", "true")))
                    {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.start_rest), Toast.LENGTH_LONG).show();
                    }
                    // startTimer sets mode to 2 before returning, so the next onFinish takes the
                    // rest-ended branch.
                    startTimer(2);
                    bundle.putInt("mode",2);
                    //如果通知提醒开关开了，发出提示
                    if (Boolean.valueOf(Storage.getStringPref(getApplicationContext(), "pref_2", "true")))
                    {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // The fixed id 123321 makes each alert replace the previous one.
                        notificationManager.notify(123321, alertBuilder.build());
                    }
                    //如果提示是从倒计时结束触发的，根据用户设置执行响铃和震动
                    if (fromTimer)
                    {
                        if (Boolean.valueOf(Storage.getStringPref(getApplicationContext(), "pref_3", "true")))
                        {
                            RingtoneManager.getRingtone(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
                        }
                        if (Boolean.valueOf(Storage.getStringPref(getApplicationContext(), "pref_4", "true")))
                        {
                            Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
                            vibrator.vibrate(1000);
                        }
                    }
                }
                else if (mode == 2) //休息结束，进入专注
                {
                    if (Boolean.valueOf(Storage.getStringPref(getApplicationContext(), "pref_7", "true")))
                    {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.start_focus), Toast.LENGTH_LONG).show();
                    }
                    //如果自动进入专注开关开了，强制启动专注界面
                    Intent intent = new Intent(getBaseContext(), FocusingActivity.class);
                    // NEW_TASK is required when an activity is started from a Service context
                    // rather than from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Boolean.valueOf(Storage.getStringPref(getApplicationContext(), "pref_8", "true")))
                    {
                        getApplication().startActivity(intent);
                    }
                    startTimer(1);
                    bundle.putInt("mode",1);
                    //如果通知提醒开关开了，发出提示
                    if (Boolean.valueOf(Storage.getStringPref(getApplicationContext(), "pref_2", "true")))
                    {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        notificationManager.notify(123321, alertBuilder.build());
                    }
                    //如果提示是从倒计时结束触发的，根据用户设置执行响铃和震动
                    if (fromTimer)
                    {
                        if (Boolean.valueOf(Storage.getStringPref(getApplicationContext(), "pref_3", "true")))
                        {
                            RingtoneManager.getRingtone(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
                        }
                        if (Boolean.valueOf(Storage.getStringPref(getApplicationContext(), "pref_4", "true")))
                        {
                            Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
                            vibrator.vibrate(1000);
                        }
                    }
                }
                else if (mode == -1) //开始时的初始状态，在0节点，进入专注1
                {
                    // The initial branch posts no alert and plays nothing; only the broadcast
                    // below tells listeners that focus began.
                    bundle.putInt("mode",1);
                    startTimer(1);
                }
                // The broadcast is sent after startTimer, so listeners learn the new mode once its
                // countdown is already running.
                broadcastEvent("modechange", bundle);
            }
            else //完成所有共轭专注休息
            {
                // Mode 3 in the broadcast marks completion. No timer follows, so the id-10
                // progress notification is removed here explicitly.
                bundle.putInt("mode",3);
                broadcastEvent("modechange", bundle);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(10);

                alertBuilder.setTicker(mode == 1 ? getResources().getString(R.string.start_rest) : getResources().getString(R.string.start_focus))
                        .setContentTitle(task.getString("name") + " · " + "完成啦！");

                //如果通知提醒开关开了，发出提示
                if (Boolean.valueOf(Storage.getStringPref(getApplicationContext(), "pref_2", "true")))
                {
                    NotificationManager notificationManager_ = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager_.notify(123321, alertBuilder.build());
                }

                if (fromTimer)
                {
                    if (Boolean.valueOf(Storage.getStringPref(getApplicationContext(), "pref_3", "true")))
                    {
                        RingtoneManager.getRingtone(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
                    }
                    if (Boolean.valueOf(Storage.getStringPref(getApplicationContext(), "pref_4", "true")))
                    {
                        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
                        vibrator.vibrate(1000);
                    }
                }

                if (Boolean.valueOf(Storage.getStringPref(getApplicationContext(), "pref_7", "true")))
                {
                    Toast.makeText(getBaseContext(), "专注已完成！", Toast.LENGTH_LONG).show();
                }

                // pref_9 defaults to "false", unlike the others here, so reopening
                // FocusingActivity on completion is opt-in.
                if (Boolean.valueOf(Storage.getStringPref(getApplicationContext(), "pref_9", "false")))
                {
                    getApplication().startActivity(new Intent(getApplicationContext(), FocusingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }

                //保存完成的记录
                JSONObject bulb = Storage.toJsonObject(new String[][]{
                        {"name", task.getString("name")},
                        {"info", task.getString("info")},
                        {"color", task.getString("color")},
                        {"mode", task.getString("mode")},
                        {"workduration", task.getString("workduration")},
                        {"restduration", task.getString("restduration")},
                        {"repeat", task.getString("repeat")},
                        {"createddate", task.getString("createddate")},
                        {"bulbs", String.valueOf((int) Math.floor(Integer.valueOf(task.getString("workduration")) / 5f) + (int) Math.floor(Integer.valueOf(task.getString("workduration")) / 15f))},
                        {"finishedtime", String.valueOf((new Date()).getTime())}
                });
                // The stored "bulbs" array is loaded, the record appended and the array written
                // back; JSONArray.put returns the same array. The reward is
                // floor(work/5)+floor(work/15), taken from workduration alone and not from repeat:
                // 25 minutes gives 5+1 = 6, and 10 minutes gives 2+0 = 2.
                Storage.saveArray((DoingApplication) getApplicationContext(), "bulbs", Storage.loadArray((DoingApplication) getApplicationContext(), "bulbs").put(bulb));
                //提示
                Toast.makeText(getApplicationContext(), "您获得了 " + String.valueOf((int) Math.floor(Integer.valueOf(task.getString("workduration")) / 5f) + (int) Math.floor(Integer.valueOf(task.getString("workduration")) / 15f)) + "个灯泡", Toast.LENGTH_LONG).show();

                // MainActivity.onRestart and NotificationListener both check currentMode for null,
                // so clearing it ends the session for them. stopSelf then leads to onDestroy.
                DoingApplication.currentMode = null;
                stopSelf();
            }
        }
        catch (JSONException e)
        {
            // A missing task key ends this phase change after the toast, with cycleCount already
            // incremented.
            Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    private void startTimer(final int workOrRest)
    {
        try
        {
            //根据mode进行解析并启动对应计时器
            mode=workOrRest;
            // The duration is the task's minutes times 60000 ms, ticking every 250 ms; 25 minutes
            // gives 1,500,000 ms. mode is assigned first, so the next advancePhase call sees the
            // phase that just ran.
            timer = new CountDownTimer(1000 * (Long.parseLong(task.getString(workOrRest == 1 ? "workduration" : "restduration")) * 60), 250)
            {
                @Override
                public void onFinish()
                {
                    // Runs after the last tick and starts the next phase with fromTimer true, so
                    // sound and vibration follow the user's prefs.
                    advancePhase(true);
                }

                @Override
                public void onTick(long millisUntilFinished)
                {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    Bundle bundle=new Bundle();
                    bundle.putLong("millisUntilFinished",millisUntilFinished);
                    bundle.putInt("mode",workOrRest);
                    try
                    {
                        broadcastEvent("tick",bundle);
                        // Refreshed on every tick, so the shared createddate follows the running
                        // task.
                        DoingApplication.focusingCreatedDate = task.getString("createddate");
                        if (Boolean.valueOf(Storage.getStringPref(getApplicationContext(), "pref_1", "true")))
                        {
                            // The progress maximum is the full phase in ms and the value is the
                            // time left, so the bar empties as the phase runs. Remaining minutes
                            // round up: 90,000 ms left is 1.5, shown as 2.
                            ongoingBuilder.setContentTitle(task.getString("name") + " · " + (workOrRest == 1 ? getResources().getString(R.string.focusing) : getResources().getString(R.string.resting)))
                                    .setProgress((int) (Long.parseLong(task.getString(workOrRest == 1 ? "workduration" : "restduration")) * 60 * 1000), (int) millisUntilFinished, false)
                                    .setContentText(getResources().getString(R.string.remaining) + " " + (int) Math.ceil(millisUntilFinished / 1000f / 60) + " " + getResources().getString(R.string.remaining_last));
                            // Reusing id 10 on each tick updates one notification in place;
                            // completion and onDestroy cancel it.
                            notificationManager.notify(10, ongoingBuilder.build());
                        }
                    }
                    catch (JSONException e)
                    {
                    }
                }
            }.start();
        }
        catch (JSONException e)
        {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
