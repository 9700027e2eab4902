/*
 * Runs a full-screen focus session whose countdown comes from FocusTimerService. onCreate either
 * starts a new session from the "data" extra's Pomodoro or reattaches to
 * DoingApplication.currentMode, converts it to JSON for initViews, and starts the service only
 * when no session is recorded yet. The service's "tick" and "modechange" broadcasts reach
 * modeReceiver, which passes them to updateTimer (clock text and play-button visibility) or
 * applyMode (colors, icons and the progress animation for each mode). A popup offers media keys, a
 * notification shield and keep-screen-on, with the two toggles held in static flags so they
 * outlive one activity instance. The exit button and the back key finish a completed session or
 * confirm giving up a running one.
 */
package zenvafen.doing.activities.focusing;

import razerdp.basepopup.QuickPopupBuilder;
import razerdp.basepopup.QuickPopupConfig;
import razerdp.widget.QuickPopup;
import zenvafen.doing.DoingApplication;
import zenvafen.doing.R;
import zenvafen.doing.activities.home.MainActivity;
import zenvafen.doing.model.Pomodoro;
import zenvafen.doing.util.Storage;
import zenvafen.doing.util.ColorUtils;
import zenvafen.doing.util.ViewStyle;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one focus session; the field mode decides whether leaving means finishing or giving
 * up.
 */
public class FocusingActivity extends AppCompatActivity {
    /**
     * Both channels are created in initViews on API 26+; these fields only keep references to
     * them.
     */
    private NotificationChannel focusChannel, modeChannel;

    /**
     * The session's Pomodoro as JSON: the "data" extra's "focusMode", or the running one. Fields
     * read are color, name, workduration, restduration and repeat.
     */
    private JSONObject focusMode;
    // 1: work, 2: rest, 3: finished, 4: given up
    private int mode = -1;
    /**
     * Latch set the first time the popup opens while music is active; after that the music
     * controls are no longer forced hidden.
     */
    private boolean musicStarted = false;
    /**
     * Makes onResume register modeReceiver once per activity instance; onDestroy is the only place
     * it is removed.
     */
    private boolean firstLaunch = true;

    /**
     * Static and public, so the toggle outlives this instance and other code can read it; it only
     * changes when notification listener access is granted.
     */
    public static boolean notificationShielded = false;
    /** Set to end the running rest at once; FocusTimerService reads and clears it. */
    public static boolean skipRestRequested = false;
    /**
     * Static like the shield flag. The window flag itself belongs to the window that set it, so
     * onCreate sets it again on a new window.
     */
    private static boolean alwaysBright = false;

    /**
     * Dispatches the service's broadcasts by action; both branches read the Bundle stored under
     * the "data" extra.
     */
    final public BroadcastReceiver modeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions added in buildActionFilter reach this receiver, so no other
            // case needs handling.
            switch (intent.getAction()) {
                case "tick":
                    updateTimer(intent.getBundleExtra("data"));
                    break;

                case "modechange":
                    applyMode(intent.getBundleExtra("data"));
                    break;
            }
        }
    };

    /**
     * Formats millisUntilFinished as hours, minutes and seconds, for example 1,500,000 ms gives
     * "00 : 25 : 00".
     */
    private void updateTimer(Bundle data) {
        int mode = data.getInt("mode");
        long millisUntilFinished = data.getLong("millisUntilFinished");

        @SuppressLint("SimpleDateFormat") SimpleDateFormat timeFormat = new SimpleDateFormat("HH : mm : ss");
        // The formatter treats the duration as an instant after the epoch, so it must use UTC; in
        // UTC+8 the same 1,500,000 ms would show "08 : 25 : 00". HH is the hour of day, so it
        // counts only durations under 24 hours.
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        ((TextView) findViewById(R.id.remainTime)).setText(timeFormat.format(millisUntilFinished));

        // Checked on every tick, so the play icon follows playback started or stopped in other
        // apps within one tick.
        AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (am.isMusicActive()) {
            findViewById(R.id.play).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.play).setVisibility(View.GONE);
        }
    }

    /**
     * Modes 3 and 4 draw fixed dark end screens in green or red; modes 1 and 2 recolor everything
     * from focusMode's color and restart the progress animation; any other value only updates the
     * remaining time text.
     */
    private void applyMode(Bundle data) {
        // Kept in the field because the exit button's click handler reads it to choose between
        // finishing and the give-up dialog.
        mode = data.getInt("mode");

        if (mode==3)
        {
            // Finished screen: dark gray background and system bars, with green as the accent
            // everywhere else.
            findViewById(R.id.background).setBackgroundColor(Color.parseColor("#333333"));
            getWindow().setNavigationBarColor(Color.parseColor("#333333"));
            getWindow().setStatusBarColor(Color.parseColor("#333333"));

            findViewById(R.id.blub).setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.green)));
            findViewById(R.id.blub).setBackground(getResources().getDrawable(R.drawable.ic_done));

            findViewById(R.id.exit).setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));

            // The current backgrounds are cast to GradientDrawable and recolored in place; after a
            // work or rest phase they are the mutated shape_progress_solid copies set below.
            GradientDrawable disc = (GradientDrawable) findViewById(R.id.progress).getBackground();
            disc.setColor(getResources().getColor(R.color.green));
            findViewById(R.id.progress).setBackground(disc);
            GradientDrawable ring = (GradientDrawable) findViewById(R.id.progress_solid).getBackground();
            ring.setStroke(ColorUtils.dpToPx(this, 6), getResources().getColor(R.color.green));
            findViewById(R.id.progress_solid).setBackground(ring);

            findViewById(R.id.blub_inside).setBackgroundResource(R.drawable.ic_done);
            findViewById(R.id.blub_inside).setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
            findViewById(R.id.blub_inside).setAlpha(1f);

            ((TextView) findViewById(R.id.name)).setTextColor(getResources().getColor(R.color.green));
            ((TextView) findViewById(R.id.remainTime)).setTextColor(getResources().getColor(R.color.green));

            findViewById(R.id.rest).setVisibility(View.GONE);
            // Removing the animation also drops its filled-after scale, so the disc is drawn at
            // its unscaled size behind the done icon.
            findViewById(R.id.progress).clearAnimation();
        }
        else if (mode==4)
        {
            // Given-up screen: identical to the finished branch, but red and with the close icon.
            findViewById(R.id.background).setBackgroundColor(Color.parseColor("#333333"));
            getWindow().setNavigationBarColor(Color.parseColor("#333333"));
            getWindow().setStatusBarColor(Color.parseColor("#333333"));

            findViewById(R.id.blub).setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red)));
            findViewById(R.id.blub).setBackground(getResources().getDrawable(R.drawable.ic_close));

            findViewById(R.id.exit).setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));

            GradientDrawable disc = (GradientDrawable) findViewById(R.id.progress).getBackground();
            disc.setColor(getResources().getColor(R.color.red));
            findViewById(R.id.progress).setBackground(disc);
            GradientDrawable ring = (GradientDrawable) findViewById(R.id.progress_solid).getBackground();
            ring.setStroke(ColorUtils.dpToPx(this, 6), getResources().getColor(R.color.red));
            findViewById(R.id.progress_solid).setBackground(ring);

            findViewById(R.id.blub_inside).setBackgroundResource(R.drawable.ic_close);
            findViewById(R.id.blub_inside).setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
            findViewById(R.id.blub_inside).setAlpha(1f);

            ((TextView) findViewById(R.id.name)).setTextColor(getResources().getColor(R.color.red));
            ((TextView) findViewById(R.id.remainTime)).setTextColor(getResources().getColor(R.color.red));

            findViewById(R.id.rest).setVisibility(View.GONE);
            findViewById(R.id.progress).clearAnimation();
        }
        else
        {
            // Bundle.getLong gives 0 when the key is absent, which formats as "00 : 00 : 00".
            long millisUntilFinished = data.getLong("millisUntilFinished");
            try {
                {
                    // Scales from 0 to 1 around the view's center, so the disc grows from nothing
                    // to full size over the phase.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1,
                            ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                            ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setInterpolator(new LinearInterpolator());
                    // fillAfter keeps the disc at full size once the phase's duration has passed,
                    // until the next mode replaces the animation.
                    scaleAnimation.setFillAfter(true);

                    // Split into red, green and blue so isLightColor can choose a dark (#111111)
                    // or white foreground for the mode color.
                    int[] rgb = ColorUtils.toRgb(Color.parseColor(focusMode.getString("color")));

                    switch (mode) {
                        case 1:
                            // Work phase: the mode color fills background and system bars, and the
                            // foreground contrasts with it.
                            findViewById(R.id.background).setBackgroundColor(Color.parseColor(focusMode.getString("color")));
                            getWindow().setNavigationBarColor(Color.parseColor(focusMode.getString("color")));
                            getWindow().setStatusBarColor(Color.parseColor(focusMode.getString("color")));

                            // Dark foreground on light mode colors, white otherwise
                            GradientDrawable workDisc = (GradientDrawable) getResources().getDrawable(R.drawable.shape_progress_solid).mutate();
                            // A zero-width stroke leaves the disc as a solid fill; mutate() gives
                            // this copy its own state, so recoloring it does not change other
                            // drawables loaded from the same resource.
                            workDisc.setStroke(ColorUtils.dpToPx(this, 0), Color.parseColor("#FFFFFF"));
                            workDisc.setColor(Color.parseColor(ColorUtils.isLightColor(rgb[0], rgb[1], rgb[2]) ? "#111111" : "#FFFFFF"));
                            findViewById(R.id.progress).setBackground(workDisc);
                            // A second mutated copy serves as the outline ring: 6 dp stroke and a
                            // transparent fill.
                            GradientDrawable workRing = (GradientDrawable) getResources().getDrawable(R.drawable.shape_progress_solid).mutate();
                            workRing.setStroke(ColorUtils.dpToPx(this, 6), Color.parseColor(ColorUtils.isLightColor(rgb[0], rgb[1], rgb[2]) ? "#111111" : "#FFFFFF"));
                            workRing.setColor(Color.parseColor("#00000000"));
                            findViewById(R.id.progress_solid).setBackground(workRing);

                            // The inner icon takes the mode color so it stands out against the
                            // contrasting disc.
                            findViewById(R.id.blub_inside).setBackgroundResource(R.drawable.ic_blub);
                            findViewById(R.id.blub_inside).setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(focusMode.getString("color"))));
                            findViewById(R.id.exit).setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(ColorUtils.isLightColor(rgb[0], rgb[1], rgb[2]) ? "#111111" : "#FFFFFF")));

                            findViewById(R.id.blub).setBackgroundResource(R.drawable.ic_blub);
                            findViewById(R.id.blub).setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(ColorUtils.isLightColor(rgb[0], rgb[1], rgb[2]) ? "#111111" : "#FFFFFF")));

                            ((TextView) findViewById(R.id.name)).setTextColor(Color.parseColor(ColorUtils.isLightColor(rgb[0], rgb[1], rgb[2]) ? "#111111" : "#FFFFFF"));
                            ((TextView) findViewById(R.id.remainTime)).setTextColor(Color.parseColor(ColorUtils.isLightColor(rgb[0], rgb[1], rgb[2]) ? "#111111" : "#FFFFFF"));
                            ((TextView) findViewById(R.id.rest)).setTextColor(Color.parseColor(ColorUtils.isLightColor(rgb[0], rgb[1], rgb[2]) ? "#111111" : "#FFFFFF"));
                            // The rest label is shown only during rest.
                            findViewById(R.id.rest).setVisibility(View.GONE);

                            // workduration is in minutes, so "25" becomes 25 × 60 × 1000 =
                            // 1,500,000 ms; the animation starts from an empty disc on each
                            // modechange, whatever millisUntilFinished says.
                            scaleAnimation.setDuration(Long.parseLong(focusMode.getString("workduration")) * 60L * 1000L);
                            findViewById(R.id.progress).startAnimation(scaleAnimation);
                            break;
                        case 2:
                            // Rest phase inverts the scheme: white background, with the mode color
                            // for disc, ring, button and text.
                            findViewById(R.id.background).setBackgroundColor(Color.parseColor("#FFFFFF"));
                            getWindow().setNavigationBarColor(Color.parseColor("#FFFFFF"));
                            getWindow().setStatusBarColor(Color.parseColor("#FFFFFF"));

                            GradientDrawable restDisc = (GradientDrawable) getResources().getDrawable(R.drawable.shape_progress_solid).mutate();
                            restDisc.setStroke(ColorUtils.dpToPx(this, 0), Color.parseColor("#FFFFFF"));
                            restDisc.setColor(Color.parseColor(focusMode.getString("color")));
                            findViewById(R.id.progress).setBackground(restDisc);
                            GradientDrawable restRing = (GradientDrawable) getResources().getDrawable(R.drawable.shape_progress_solid).mutate();
                            restRing.setStroke(ColorUtils.dpToPx(this, 6), Color.parseColor(focusMode.getString("color")));
                            restRing.setColor(Color.parseColor("#00000000"));
                            findViewById(R.id.progress_solid).setBackground(restRing);

                            findViewById(R.id.blub_inside).setBackgroundResource(R.drawable.ic_rest);
                            // The disc is in the mode color here, so the inner rest icon gets the
                            // dark-or-white contrast color instead.
                            findViewById(R.id.blub_inside).setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(ColorUtils.isLightColor(rgb[0], rgb[1], rgb[2]) ? "#111111" : "#FFFFFF")));
                            findViewById(R.id.exit).setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(focusMode.getString("color"))));

                            findViewById(R.id.blub).setBackgroundResource(R.drawable.ic_rest);
                            findViewById(R.id.blub).setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(focusMode.getString("color"))));

                            ((TextView) findViewById(R.id.name)).setTextColor(Color.parseColor(focusMode.getString("color")));
                            ((TextView) findViewById(R.id.remainTime)).setTextColor(Color.parseColor(focusMode.getString("color")));
                            ((TextView) findViewById(R.id.rest)).setTextColor(Color.parseColor(focusMode.getString("color")));
                            // Rest is the only mode that shows the rest label.
                            findViewById(R.id.rest).setVisibility(View.VISIBLE);

                            // restduration is also in minutes, so "5" gives 300,000 ms of growth.
                            scaleAnimation.setDuration(Long.parseLong(focusMode.getString("restduration")) * 60L * 1000L);
                            findViewById(R.id.progress).startAnimation(scaleAnimation);
                            break;
                    }

                }
                // Runs for every mode other than 3 and 4, so the remaining time appears at once
                // without waiting for the next tick.
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH : mm : ss");
                timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                ((TextView) findViewById(R.id.remainTime)).setText(timeFormat.format(millisUntilFinished));


            } catch (JSONException e) {
                // A missing or non-string key in focusMode shows the exception text as a long
                // toast; steps before it stay applied.
                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fills the static texts from focusMode, wires the popup and exit buttons, and creates the
     * notification channels; onCreate calls it only after focusMode is set.
     */
    private void initViews() {


        // The first missing key jumps to the empty catch, so the fields after it keep their layout
        // values.
        try {

            findViewById(R.id.background).setBackgroundColor(Color.parseColor(focusMode.getString("color")));
            ((TextView) findViewById(R.id.name)).setText(focusMode.getString("name"));
            ((TextView) findViewById(R.id.workduration)).setText(focusMode.getString("workduration"));
            ((TextView) findViewById(R.id.restduration)).setText(focusMode.getString("restduration"));
            ((TextView) findViewById(R.id.repeat)).setText(focusMode.getString("repeat"));
        } catch (JSONException e) {
        }

        // A new popup is built on every tap, and its config listener runs each time, so its
        // toggles always reflect the current static flags and audio state.
        findViewById(R.id.open_managercenter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blurred, tinted backdrop, with the popup placed at the top and anchored to the
                // tapped button.
                QuickPopupBuilder.with(FocusingActivity.this)
                        .contentView(R.layout.popup_focusing_centermanager)
                        .config(new QuickPopupConfig().blurBackground(true).backgroundColor(Color.parseColor("#AAEEEEEE")).gravity(Gravity.TOP))
                        .setOnConfigApplyListener(new QuickPopupBuilder.OnConfigApplyListener() {
                            @Override
                            public void onConfigApply(QuickPopup popup, final QuickPopupConfig options) {

                                // Media controls send a simulated media key press (down + up)
                                popup.findViewById(R.id.previous).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Both key events share one timestamp, forming a single
                                        // press.
                                        long eventTime = SystemClock.uptimeMillis();
                                        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                                        KeyEvent downEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
                                        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
                                        // Delivered as an ordered ACTION_MEDIA_BUTTON broadcast,
                                        // so media button receivers handle it in priority order.
                                        sendOrderedBroadcast(downIntent, null);

                                        Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                                        KeyEvent upEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
                                        upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
                                        sendOrderedBroadcast(upIntent, null);

                                        // The icon switches to pause without checking whether
                                        // playback actually started.
                                        popup.findViewById(R.id.play).setBackgroundResource(R.drawable.ic_pause);
                                    }
                                });
                                popup.findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        long eventTime = SystemClock.uptimeMillis();
                                        AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

                                        // Current playback state decides the key: pause while
                                        // music plays, play otherwise; the icon then shows the
                                        // opposite action.
                                        if (am.isMusicActive()) {

                                            Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                                            KeyEvent downEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE, 0);
                                            downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
                                            sendOrderedBroadcast(downIntent, null);

                                            Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                                            KeyEvent upEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE, 0);
                                            upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
                                            sendOrderedBroadcast(upIntent, null);

                                            popup.findViewById(R.id.play).setBackgroundResource(R.drawable.ic_play);
                                        } else {

                                            Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                                            KeyEvent downEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0);
                                            downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
                                            sendOrderedBroadcast(downIntent, null);

                                            Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                                            KeyEvent upEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0);
                                            upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
                                            sendOrderedBroadcast(upIntent, null);

                                            popup.findViewById(R.id.play).setBackgroundResource(R.drawable.ic_pause);
                                        }

                                    }
                                });
                                // Initial play icon matches whether music is playing when the
                                // popup opens.
                                AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                                if (am.isMusicActive()) {
                                    popup.findViewById(R.id.play).setBackgroundResource(R.drawable.ic_pause);
                                } else {
                                    popup.findViewById(R.id.play).setBackgroundResource(R.drawable.ic_play);
                                }
                                popup.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        long eventTime = SystemClock.uptimeMillis();
                                        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                                        KeyEvent downEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
                                        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
                                        sendOrderedBroadcast(downIntent, null);

                                        Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                                        KeyEvent upEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
                                        upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
                                        sendOrderedBroadcast(upIntent, null);

                                        popup.findViewById(R.id.play).setBackgroundResource(R.drawable.ic_pause);
                                    }
                                });

                                // The shield flips only while this app's notification listener is
                                // enabled; otherwise a dialog appears whose positive button opens
                                // the access settings, and the flag stays unchanged.
                                popup.findViewById(R.id.notification_shield).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (isNotificationListenerEnabled()) {

                                            notificationShielded = !notificationShielded;
                                            ((CardView) popup.findViewById(R.id.notification_shield)).setCardBackgroundColor(Color.parseColor(notificationShielded ? "#FFFFFF" : "#77000000"));
                                            ((ImageView) popup.findViewById(R.id.notification_shield_imageview)).setImageDrawable(getDrawable(notificationShielded ? R.drawable.ic_notification_off : R.drawable.ic_notification));
                                            ((ImageView) popup.findViewById(R.id.notification_shield_imageview)).setImageTintList(ColorStateList.valueOf(notificationShielded ? getResources().getColor(R.color.purple) : Color.parseColor("#FFFFFF")));
                                            // The indicator on the main screen is fully opaque
                                            // while shielding and dimmed to 0.3 otherwise.
                                            findViewById(R.id.notification).setAlpha(notificationShielded ? 1f : 0.3f);
                                            ((ImageView) findViewById(R.id.notification)).setImageDrawable(getDrawable(notificationShielded ? R.drawable.ic_notification_off : R.drawable.ic_notification));
                                        } else {
                                            new AlertDialog.Builder(FocusingActivity.this)
                                                    .setTitle("请给予通知使用权")
                                                    .setMessage("该功能是在专注时不显示其他应用的通知，防止通知让你分心。因为安卓系统的限制，请给予我们该权限。若不同意，则可以点击取消。")
                                                    .setNegativeButton("取消", null)
                                                    .setPositiveButton("前往给予", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            openNotificationSettings();
                                                        }

                                                    })
                                                    .show();
                                        }

                                    }
                                });
                                ((CardView) popup.findViewById(R.id.notification_shield)).setCardBackgroundColor(Color.parseColor(notificationShielded ? "#FFFFFF" : "#77000000"));
                                ((ImageView) popup.findViewById(R.id.notification_shield_imageview)).setImageDrawable(getDrawable(notificationShielded ? R.drawable.ic_notification_off : R.drawable.ic_notification));
                                ((ImageView) popup.findViewById(R.id.notification_shield_imageview)).setImageTintList(ColorStateList.valueOf(notificationShielded ? getResources().getColor(R.color.purple) : Color.parseColor("#FFFFFF")));
                                // Syncs the main screen's indicator alpha each time the popup
                                // opens.
                                findViewById(R.id.notification).setAlpha(notificationShielded ? 1f : 0.3f);

                                // Flips the static flag and the window's keep-screen-on flag
                                // together, so the two stay in step for this window.
                                popup.findViewById(R.id.always_bright).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alwaysBright = !alwaysBright;

                                        if (alwaysBright) {
                                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                        } else {
                                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                        }
                                        ((CardView) popup.findViewById(R.id.always_bright)).setCardBackgroundColor(Color.parseColor(alwaysBright ? "#FFFFFF" : "#77000000"));
                                        ((ImageView) popup.findViewById(R.id.always_bright_imageview)).setImageTintList(ColorStateList.valueOf(alwaysBright ? getResources().getColor(R.color.orange) : Color.parseColor("#FFFFFF")));
                                        // The main screen's screen-light indicator mirrors the
                                        // flag with the same 1 / 0.3 alpha.
                                        findViewById(R.id.screenlight).setAlpha(alwaysBright ? 1f : 0.3f);
                                    }
                                });
                                ((CardView) popup.findViewById(R.id.always_bright)).setCardBackgroundColor(Color.parseColor(alwaysBright ? "#FFFFFF" : "#77000000"));
                                ((ImageView) popup.findViewById(R.id.always_bright_imageview)).setImageTintList(ColorStateList.valueOf(alwaysBright ? getResources().getColor(R.color.orange) : Color.parseColor("#FFFFFF")));

                                // These prefs are stored as strings; Boolean.valueOf is true only
                                // for "true" ignoring case, so a missing pref (default "true")
                                // shows the section and any other text hides it.
                                popup.findViewById(R.id.musicCenter).setVisibility(Boolean.valueOf(Storage.getStringPref(FocusingActivity.this, "pref_5", "true")) ? View.VISIBLE : View.GONE);
                                popup.findViewById(R.id.notification_shield).setVisibility(Boolean.valueOf(Storage.getStringPref(FocusingActivity.this, "pref_6", "true")) ? View.VISIBLE : View.GONE);
                                popup.findViewById(R.id.always_bright).setVisibility(Boolean.valueOf(Storage.getStringPref(FocusingActivity.this, "pref_10", "true")) ? View.VISIBLE : View.GONE);


                                // Once music was seen playing, the music controls stay as pref_5
                                // above set them
                                if (!am.isMusicActive() && !musicStarted) {
                                    // Until music plays, the controls are hidden.
                                    popup.findViewById(R.id.musicCenter).setVisibility(View.GONE);
                                } else {
                                    // Reached while music plays or after it once did, so the
                                    // controls keep the visibility pref_5 gave them.
                                    musicStarted = true;
                                }


                                if (am.isMusicActive()) {
                                    popup.findViewById(R.id.play).setBackgroundResource(R.drawable.ic_pause);
                                } else {
                                    popup.findViewById(R.id.play).setBackgroundResource(R.drawable.ic_play);
                                }

                                ViewStyle.apply(popup.findViewById(R.id.manageCenter));
                            }
                        })
                        .show(findViewById(R.id.open_managercenter));

            }
        });


        // After a finished or given-up session the button just closes the screen; in any other
        // mode, including -1 on a reattached screen before its first modechange, it asks to
        // confirm giving up.
        findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == 3 || mode == 4) {
                    finish();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FocusingActivity.this);
                    builder.setTitle(getResources().getString(R.string.want_to_exit_focusing))
                            .setMessage(getResources().getString(R.string.want_to_exit_focusing_content))
                            .setPositiveButton(getResources().getString(R.string.giveup), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // A service Intent needs a package or component, because
                                    // implicit service intents are rejected from Android 5.0 on.
                                    stopService(new Intent(FocusingActivity.this, FocusTimerService.class));
                                    // Clears the session's ongoing notification along with
                                    // stopping the service.
                                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    manager.cancel(10);
                                    // With no current session, a later onCreate no longer
                                    // reattaches and the next start begins a new session.
                                    DoingApplication.currentMode = null;

                                    // The given-up screen is drawn through the same receiver path
                                    // the service uses.
                                    Bundle data = new Bundle();
                                    // Mode 4 makes applyMode draw the red given-up screen and
                                    // stores 4 in the field, so the next exit tap just finishes.
                                    data.putInt("mode", 4);
                                    // setPackage limits delivery to receivers in this app,
                                    // modeReceiver among them.
                                    sendBroadcast(new Intent("modechange").putExtra("data", data).setPackage(getPackageName()));
                                }

                            })
                            .setNegativeButton(getResources().getString(R.string.insist), null);
                    // The negative button has no listener, so declining only closes the dialog and
                    // the session continues.
                    builder.create().show();
                }
            }
        });
        // Runs on every initViews; creating a channel with an existing id keeps the importance the
        // user set for it.
        if (Build.VERSION.SDK_INT >= 26) {

            // Low importance without sound, lights or vibration, so the ongoing focus notification
            // stays quiet.
            focusChannel = new NotificationChannel("channel1", getResources().getString(R.string.focus_notifications), NotificationManager.IMPORTANCE_LOW);
            focusChannel.enableLights(false);
            focusChannel.setShowBadge(true);
            focusChannel.setSound(null, null);
            focusChannel.enableVibration(false);
            focusChannel.enableLights(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(focusChannel);

            // High importance with lights and vibration, so phase-change notifications draw
            // attention.
            modeChannel = new NotificationChannel("channel2", "模式切换通知", NotificationManager.IMPORTANCE_HIGH);
            modeChannel.enableLights(true);
            modeChannel.setShowBadge(true);
            modeChannel.enableVibration(true);
            modeChannel.enableLights(true);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(modeChannel);
        }
    }


    /**
     * Filter for the two service actions; onResume uses it for the single registration.
     */
    private static IntentFilter buildActionFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("tick");
        filter.addAction("modechange");
        return filter;
    }

    /**
     * The secure setting lists enabled listener components as one string, so a substring match on
     * the package name stands for "granted"; a null setting counts as not granted.
     */
    private boolean isNotificationListenerEnabled() {
        String pkgName = getPackageName();
        final String enabledListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        if (enabledListeners != null)
            return enabledListeners.contains(pkgName);
        return false;
    }

    /**
     * Returns true once a settings screen was launched and false when both attempts fail; failure
     * is only logged.
     */
    private boolean openNotificationSettings() {
        try {
            // NEW_TASK lets the settings screen open in its own task.
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {

            // Fallback for systems without the public settings action
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // When the public action has no handler, this explicit settings component and
                // fragment extra are tried instead; any exception there ends in false.
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity");
                intent.setComponent(cn);
                intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
                startActivity(intent);

                return true;
            } catch (Exception e1) {

                e1.printStackTrace();
            }
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_focusing);


        // A missing needStart extra counts as true. A new session needs the "data" extra; without
        // it the screen only opens while a session is running; otherwise the user is sent back to
        // MainActivity.
        Bundle data = getIntent().getBundleExtra("data");
        // Traces: a fresh start has needStart true and data present; the relaunch from onStop has
        // no extras but currentMode set; an intent with needStart false and no running session
        // goes to MainActivity.
        if ((getIntent().getBooleanExtra("needStart", true) && data != null) || DoingApplication.currentMode != null) {
            if (Build.VERSION.SDK_INT >= 28) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // Lets the window draw into the display cutout on short edges, so the mode color
                // also covers that area.
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }

            // A running session is shown rather than the extra's mode.
            focusMode = (DoingApplication.currentMode != null ? DoingApplication.currentMode : (Pomodoro) data.getSerializable("focusMode")).toJson();

            // On API 23+ each create asks to exempt the app from battery optimization until that
            // is granted; a device without that settings screen is ignored.
            if (Build.VERSION.SDK_INT >= 23) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);

                        Toast.makeText(this, getResources().getString(R.string.power_dialog_content), Toast.LENGTH_LONG).show();
                    } catch (ActivityNotFoundException e) {
                    }
                }
            }

            // Needs focusMode, which is set just above.
            initViews();
            if (alwaysBright) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The service is started once per session. Reopening the screen while a session runs
            // only rebuilds the views, and mode stays -1 until the next "modechange" arrives.
            if (DoingApplication.currentMode == null) {
                // Recorded before the service starts, so any reopening from here on reattaches
                // instead of starting a second service.
                DoingApplication.currentMode = (Pomodoro) data.getSerializable("focusMode");
                // The service receives the whole "data" bundle, including the Pomodoro.
                startService(new Intent(this, FocusTimerService.class).putExtra("data", data));
            }
        }
        else {

            startActivity(new Intent(this, MainActivity.class));
            // Finishing keeps this screen out of the back stack when there is no session to show.
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Calling unregisterReceiver for a receiver that was never registered throws
        // IllegalArgumentException, which is caught below.
        super.onDestroy();
        try {
            // The receiver is registered on the first onResume and removed only here.
            unregisterReceiver(modeReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered when the activity was finished before onResume
        }
    }

    /**
     * Back goes through the same exit logic: close after the end, confirm the give-up otherwise.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the down event is consumed here, so one press opens at most one dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            findViewById(R.id.exit).performClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current; onCreate does not run again, so the new extras do not start
        // another session.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        // Registration waits for the first resume, guarded by firstLaunch, and lasts until
        // onDestroy.
        super.onResume();
        // The service's broadcasts are implicit, so the receiver is registered the plain way,
        // once, on the first resume.
        if (firstLaunch) {
            firstLaunch = false;
            registerReceiver(modeReceiver, buildActionFilter());
        }

    }

    @Override
    protected void onStop() {
        // Any stop, including the screen turning off or another app coming in front, can trigger
        // the return below.
        super.onStop();

        // When enabled, bring the focus screen back 5 seconds after leaving it
        if (Boolean.valueOf(Storage.getStringPref(getApplicationContext(), "pref_13", "false")) && DoingApplication.currentMode != null) {
            // Runs only while pref_13 is "true" and a session is recorded.
            Toast.makeText(this, "即将跳回专注页面......", Toast.LENGTH_LONG).show();
            // One interval equal to the whole 5,000 ms; the timer is not cancelled if the user
            // comes back sooner, so the launch still happens.
            new CountDownTimer(5000, 5000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    // The intent carries no extras, so a new instance passes onCreate's check only
                    // through currentMode; if the session ended in the meantime it goes to
                    // MainActivity.
                    startActivity(new Intent(FocusingActivity.this, FocusingActivity.class));
                    Toast.makeText(FocusingActivity.this, "已切换回 专注页面...\n请不要做其他事情。", Toast.LENGTH_LONG).show();
                }

            }.start();
        }
    }
}
