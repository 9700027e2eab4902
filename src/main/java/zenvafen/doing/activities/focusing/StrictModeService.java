/*
 * A bound service whose binder puts a full-screen overlay over other apps during a focus session.
 * initOverlay tints the inflated overlay with the focus mode's color and starts a background
 * thread. While DoingApplication.currentMode is non-null, that thread checks every 2 s whether the
 * most recently used package is allowed and the timer state calls for blocking, then shows or
 * hides the overlay. The views are added and removed on the UI thread of the activity passed to
 * setActivity. The overlayShown flag lets show and hide return early when the overlay is already
 * in the wanted state.
 */
package zenvafen.doing.activities.focusing;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import zenvafen.doing.DoingApplication;
import zenvafen.doing.R;
import zenvafen.doing.model.Pomodoro;

import java.util.List;

import model.FocusProcessGroup;

public class StrictModeService extends Service {

    /**
     * Built once in the constructor; the same instance is returned by every onBind.
     */
    private OverlayBinder binder;
    /**
     * Set true by addOverlayView after the view is added and false by removeOverlay;
     * showOverlayForCurrentApp and hideOverlay return early based on it.
     */
    public boolean overlayShown = false;
    /**
     * Inflated once by initOverlay and reused for every show, so it is null until initOverlay has
     * run on API 23 or higher.
     */
    public View overlayView;

    public StrictModeService(){
        this.binder = new OverlayBinder();
    }

    // Returns the package that was used most recently within the last minute
    private String queryRecentPackage(Context context) {
        // Stays empty when the usage stats manager is unavailable or reports no entries for the
        // window.
        String currentApp = "";
        UsageStatsManager usm = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm != null) {
            long time = System.currentTimeMillis();
            // The window covers the last 60,000 ms.
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - 1000*60, time);
            if (appList != null && appList.size() != 0) {
                // Linear scan for the entry with the largest getLastTimeUsed; on a tie the earlier
                // index wins, e.g. times 5, 9, 9 give index 1.
                int latest=0;
                for(int i=0;i<appList.size();i++){
                    if(appList.get(i).getLastTimeUsed() > appList.get(latest).getLastTimeUsed()){
                        latest=i;
                    }
                }
                currentApp = appList.get(latest).getPackageName();
            }
        }

        return currentApp;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Non-static inner class, so it reads and writes the service's overlayShown and overlayView
     * and calls the service's Context methods directly.
     */
    public class OverlayBinder extends Binder {

        public Pomodoro focusMode;
        public FocusTimerService service;
        /**
         * Null until setActivity is called; show and hide then throw a NullPointerException that
         * is caught, so nothing is added or removed.
         */
        Activity activity;

        /**
         * Runs on the UI thread; the background alpha is left at 0 so the reused view starts
         * transparent on the next show.
         */
        private void removeOverlay(WindowManager windowManager){
            windowManager.removeView(overlayView);
            ((ConstraintLayout) overlayView.findViewById(R.id.background)).setAlpha(0f);
            overlayShown = false;
        }

        /**
         * Brings FocusingActivity forward; the overlay is hidden here only when no focus mode is
         * active, otherwise the polling loop decides on its next pass.
         */
        private void onOverlayClick(View view) {
            Intent intent = new Intent(activity, FocusingActivity.class);
            activity.startActivity(intent);
            if(DoingApplication.currentMode == null){
                hideOverlay();
            }
        }

        /**
         * Runs on the thread started by initOverlay. currentMode is read at the top of each pass,
         * so the loop ends within one 2 s sleep of it becoming null, and the first check comes 2 s
         * after start.
         */
        private void monitorForeground(FocusTimerService service) {
            while (DoingApplication.currentMode != null) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    // Shows the overlay only when all of these hold: the timer is running and the
                    // foreground package is not allowed. Suspension must be off or overridden. The
                    // process must not be TYPE_FOCUS unless the group is STATE_RUNNING, and must
                    // not be TYPE_FINISHED. Otherwise it hides the overlay. A null anywhere in the
                    // chain is swallowed and checked again on the next poll.
                    if (service.timer.isRunning() && !service.allowedPackages.contains(queryRecentPackage(getApplicationContext())) && (!service.overlaySuspended || service.suspendOverridden) && (FocusTimerService.currentProcessGroup.getCurrentProcess().getType() != FocusProcessGroup.FocusProcess.TYPE_FOCUS || FocusTimerService.currentProcessGroup.getState() == FocusProcessGroup.STATE_RUNNING) && FocusTimerService.currentProcessGroup.getCurrentProcess().getType() != FocusProcessGroup.FocusProcess.TYPE_FINISHED) {
                        showOverlayForCurrentApp();
                    } else {
                        hideOverlay();

                    }
                } catch(NullPointerException ignored){

                }
            }
        }

        /**
         * Slides the icon, the return text and the back button together by the same horizontal
         * offset.
         */
        private void applyTranslation(ValueAnimator updatedAnimation) {
            float animatedValue = (float) updatedAnimation.getAnimatedValue();
            overlayView.findViewById(R.id.app_icon).setTranslationX(animatedValue);
            overlayView.findViewById(R.id.return_to_app).setTranslationX(animatedValue);
            overlayView.findViewById(R.id.back_button).setTranslationX(animatedValue);
        }

        private void applyBackgroundAlpha(ValueAnimator updatedAnimation) {
            float animatedValue = (float) updatedAnimation.getAnimatedValue();
            overlayView.findViewById(R.id.background).setAlpha(animatedValue);
        }

        private void applyViewsAlpha(ValueAnimator updatedAnimation){
            float animatedValue = (float) updatedAnimation.getAnimatedValue();
            overlayView.findViewById(R.id.app_icon).setAlpha(animatedValue);
            overlayView.findViewById(R.id.return_to_app).setAlpha(animatedValue);
            overlayView.findViewById(R.id.back_button).setAlpha(animatedValue);
        }

        /**
         * The label shows the app's name and package, falling back to the package alone when the
         * package manager cannot find it.
         */
        private void addOverlayView(String packageName, WindowManager windowManager, WindowManager.LayoutParams params){

            try {
                ((TextView)overlayView.findViewById(R.id.appPackage)).setText(getString(R.string.current_blackapp_tip) + getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA)) + " " + packageName);
            } catch (PackageManager.NameNotFoundException e) {
                ((TextView)overlayView.findViewById(R.id.appPackage)).setText(getString(R.string.current_blackapp_tip) + packageName);
            }

            // Timings: background fades 0 to 1 over 400 ms at once; after 300 ms the three views
            // slide from -50 px to 0 over 300 ms; after 310 ms they fade 0 to 1 over 200 ms.
            ValueAnimator topAnimator = ValueAnimator.ofFloat(-50, 0);
            topAnimator.setDuration(300);
            topAnimator.setStartDelay(300);
            topAnimator.setInterpolator(new DecelerateInterpolator());
            topAnimator.addUpdateListener(valueAnimator -> applyTranslation( valueAnimator));
            ValueAnimator bgAnimator = ValueAnimator.ofFloat(0,1);
            bgAnimator.setDuration(400);
            bgAnimator.setInterpolator(new DecelerateInterpolator());
            bgAnimator.addUpdateListener(valueAnimator -> applyBackgroundAlpha(valueAnimator));
            ValueAnimator iconAnimator = ValueAnimator.ofFloat(0,1);
            iconAnimator.setDuration(200);
            iconAnimator.setStartDelay(310);
            iconAnimator.setInterpolator(new DecelerateInterpolator());
            iconAnimator.addUpdateListener(valueAnimator -> applyViewsAlpha(valueAnimator));
            windowManager.addView(overlayView, params);
            topAnimator.start();
            bgAnimator.start();
            iconAnimator.start();
            // Zeroed right after the animators start because the delayed fade applies no value
            // during its start delay; this keeps the views hidden until the fade begins.
            overlayView.findViewById(R.id.app_icon).setAlpha(0f);
            overlayView.findViewById(R.id.return_to_app).setAlpha(0f);
            overlayView.findViewById(R.id.back_button).setAlpha(0f);
            overlayShown = true;
        }

        /**
         * Removal is posted to the activity's UI thread, so overlayShown turns false only when
         * that runs.
         */
        public void hideOverlay(){
            if (!overlayShown){
                return;
            }
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            try {
                activity.runOnUiThread(() -> removeOverlay(windowManager));
            } catch ( NullPointerException ignored){

            }
        }

        /**
         * Stores the mode and timer service; below API 23 it returns before inflating the view or
         * starting the polling thread. Each call starts another polling thread.
         */
        public void initOverlay(Pomodoro focusMode, FocusTimerService service){
            this.focusMode = focusMode;
            this.service = service;
            if(Build.VERSION.SDK_INT < 23){
                return;
            }
            overlayView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.overlay, null);
            overlayView.findViewById(R.id.background).setBackgroundColor(Color.parseColor(focusMode.getColor()));
            ((TextView)overlayView.findViewById(R.id.title)).setTextColor(Color.parseColor(focusMode.getColor()));
            ((TextView)overlayView.findViewById(R.id.time)).setTextColor(Color.parseColor(focusMode.getColor()));
            ((TextView)overlayView.findViewById(R.id.message)).setTextColor(Color.parseColor(focusMode.getColor()));
            ((TextView)overlayView.findViewById(R.id.return_to_app)).setTextColor(Color.parseColor(focusMode.getColor()));
            ((TextView)overlayView.findViewById(R.id.appPackage)).setTextColor(Color.parseColor(focusMode.getColor()));
            overlayView.findViewById(R.id.back_button).setBackgroundColor(Color.parseColor(focusMode.getColor()));
            overlayView.findViewById(R.id.back_button).setOnClickListener(view -> onOverlayClick(view));
            new Thread(() -> monitorForeground(service)).start();
        }

        public void setActivity(Activity activity){
            this.activity = activity;
        }

        /**
         * Computes the package on the calling polling thread, then posts the view's addition to
         * the UI thread.
         */
        public void showOverlayForCurrentApp() {
            if (overlayShown){
                return;
            }
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // From Android O apps must use TYPE_APPLICATION_OVERLAY for such windows; older
            // releases use TYPE_PHONE.
            params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            params.format = PixelFormat.RGBA_8888;
            // Sized to the full display metrics and placed at the origin so the overlay covers the
            // screen.
            params.width = getResources().getDisplayMetrics().widthPixels;
            params.height = getResources().getDisplayMetrics().heightPixels;
            params.x = 0;
            params.y = 0;
            String packageName = queryRecentPackage(getApplicationContext());
            try {
                activity.runOnUiThread(() -> addOverlayView(packageName, windowManager, params));
            } catch (NullPointerException ignored){

            }
        }

    }
}
