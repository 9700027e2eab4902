/*
 * Keeps a static reference to itself while connected, so isRunning() tells other code whether the
 * service is live. The reference is set in onServiceConnected and cleared in onDestroy, and every
 * accessibility event is ignored.
 */
package zenvafen.doing.activities.focusing;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

public class MyAccessibilityService extends AccessibilityService {
    public static MyAccessibilityService instance;
    public static boolean isRunning() {
        return instance != null;
    }
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        return;
    }

    @Override
    public void onInterrupt() {
        // An interrupt leaves the service connected, so instance stays; onDestroy clears it.
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}
