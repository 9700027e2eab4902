/*
 * Tracks whether the screen is on in a static flag that starts as true. The flag flips on
 * ACTION_SCREEN_OFF and ACTION_SCREEN_ON, and any other action leaves it unchanged.
 */
package zenvafen.doing.activities.focusing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenStatusReceiver extends BroadcastReceiver {
    public static boolean screenOn = true;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenOn = false;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenOn = true;
        }
        Log.d("ScreenStateChange", "" + screenOn);
    }

}
