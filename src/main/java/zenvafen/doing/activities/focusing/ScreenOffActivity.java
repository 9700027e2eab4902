package zenvafen.doing.activities.focusing;

import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;

import androidx.appcompat.app.AppCompatActivity;

import zenvafen.doing.R;
import zenvafen.doing.model.Pomodoro;

import h4.FocusLayoutBinding;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import model.FocusProcessGroup;

import n4.FormatUtils;

/**
 * Full-screen view shown while a focus timer runs. It binds to FocusTimerService for updates and
 * closes itself when the service finishes or disconnects, when binding fails, or when the activity
 * is stopped.
 */
public class ScreenOffActivity extends AppCompatActivity {

    FocusLayoutBinding binding;
    Handler handler;
    private FocusTimerService.FocusTimerBinder focusTimerBinder;
    /**
     * Moves the content about. Its thread ends when the screen stops or is destroyed, and a new one
     * runs it again on resume.
     */
    private Runnable moveLoop;
    private Thread moveThread;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If the binder or its service is null, the chained calls throw and the screen closes
            // rather than show a time that never updates.
            try {
                focusTimerBinder = (FocusTimerService.FocusTimerBinder) service;
                focusTimerBinder.getService().setFocusTimerListener(new FocusTimerService.FocusTimerListener() {
                    @Override
                    public void onUpdate(Bundle bundle) {
                        Message msg = new Message();
                        msg.obj = bundle;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onFinish() {
                        finish();
                    }
                });
            } catch (NullPointerException ignored) {
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            finish();
        }
    };

    public ScreenOffActivity(){
        // The handler is created in the constructor, so it uses the main looper the activity is
        // built on. That lets onUpdate post bundles from any thread while the views are still
        // changed only on the UI thread.
        handler = new Handler(message -> {
            Bundle bundle = (Bundle) message.obj;
            Pomodoro focusMode = (Pomodoro) bundle.getSerializable("focusMode");
            FocusProcessGroup focusProcessGroup = (FocusProcessGroup) bundle.getSerializable("focusProcessGroup");
            // MODE_TOMATO counts down and shows the remaining time; every other mode shows the
            // elapsed time.
            binding.timeText.setText((focusMode.getMode() == Pomodoro.MODE_TOMATO ? getString(R.string.remain):getString(R.string.focus)) + FormatUtils.formatDuration(focusMode.getMode() == Pomodoro.MODE_TOMATO ? focusProcessGroup.getRemainingTime(focusMode) : focusProcessGroup.getElapsedTime()));
            // The state label follows the current process type: TYPE_REST shows relaxing,
            // TYPE_FOCUS shows longgoodat, and any other type shows ready_start.
            binding.stateText.setText(getString(focusProcessGroup.getCurrentProcess().getType() == FocusProcessGroup.FocusProcess.TYPE_REST ? R.string.relaxing : focusProcessGroup.getCurrentProcess().getType() == FocusProcessGroup.FocusProcess.TYPE_FOCUS ? R.string.longgoodat :R.string.ready_start));
            return false;
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = FocusLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Flags 0: the clock only watches, so it keeps no stopped service alive and hears its end.
        bindService(new Intent(this, FocusTimerService.class), serviceConnection, 0);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;

        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        binding.contentLayout.measure(widthSpec, heightSpec);

        // Every minute fade the content out, move it to a random position and fade it back in
        moveThread = new Thread(moveLoop = new Runnable() {

            boolean firstRun = true;
            ValueAnimator animator;

            private void applyAlpha(ValueAnimator updatedAnimation) {
                float animatedValue = (float) updatedAnimation.getAnimatedValue();
                binding.contentLayout.setAlpha(animatedValue);
            }

            private void fadeOutAndShowDate() {
                // The fade starts from the current alpha rather than 1, so a fade-in still running
                // continues without a jump.
                animator = ValueAnimator.ofFloat(binding.contentLayout.getAlpha(), 0);
                animator.setDuration(3000);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.addUpdateListener(valueAnimator -> applyAlpha(valueAnimator));
                animator.start();

                // Shows the date as month/day without padding, for example "3/7".
                binding.dateText.setText(new SimpleDateFormat("M/d", Locale.getDefault()).format(new Date().getTime()));
            }

            private void applyAlphaFrame(ValueAnimator updatedAnimation) {
                float animatedValue = (float) updatedAnimation.getAnimatedValue();
                binding.contentLayout.setAlpha(animatedValue);
            }

            private void fadeIn() {
                animator = ValueAnimator.ofFloat(binding.contentLayout.getAlpha(), 1);
                animator.setDuration(3000);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.addUpdateListener(valueAnimator -> applyAlphaFrame(valueAnimator));
                animator.start();
            }

            @Override
            public void run() {
                // The first pass skips the fade-out so the content appears at once. Each later
                // pass fades out over 3 s, sleeps 3 s so the fade ends before the move,
                // repositions, fades in, then waits 60 s, until the screen stops or is gone.
                while (!isDestroyed()) {
                    if (!firstRun) {
                        runOnUiThread(() -> fadeOutAndShowDate());
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    firstRun = false;
                    // The random offset keeps the content fully on screen. For a 1080 px screen
                    // and a 400 px layout, x falls between 0 and 680. Views move on the UI thread.
                    // The measured size is known from onCreate on, before the first layout.
                    runOnUiThread(() -> {
                    binding.contentLayout.setX(Math.round(Math.random() * (screenWidth - binding.contentLayout.getMeasuredWidth())));
                    binding.contentLayout.setY(Math.round(Math.random() * (screenHeight - binding.contentLayout.getMeasuredHeight())));
                    fadeIn(); });
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        moveThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService throws when the service is not bound; that case is ignored so teardown
        // always reaches the flag reset.
        try {
            unbindService(serviceConnection);
        } catch (Exception ignored) {}
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (moveThread != null) moveThread.interrupt();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume fades the content from 0 to 1 over 2 s, after a 1 s delay.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0,1);
        alphaAnimation.setDuration(2000);
        alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        alphaAnimation.setStartOffset(1000);
        binding.contentLayout.startAnimation(alphaAnimation);
        if (moveThread == null) {
            moveThread = new Thread(moveLoop);
            moveThread.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (moveThread != null) moveThread.interrupt();
        moveThread = null;
        // Finishing on stop means this screen is never kept in the back stack once it leaves view.
        finish();
    }
}
