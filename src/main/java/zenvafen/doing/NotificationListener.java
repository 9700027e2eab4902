/*
 * While shielding is on in FocusingActivity and a focus session is marked active, each newly
 * posted notification triggers clearing every dismissable notification on the device.
 */
package zenvafen.doing;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import zenvafen.doing.activities.focusing.FocusingActivity;

public class NotificationListener extends NotificationListenerService
{

    @Override
    public void onNotificationPosted(StatusBarNotification sbn)
    {
        if (FocusingActivity.notificationShielded && DoingApplication.currentMode != null)
        {
            this.cancelAllNotifications();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn)
    {

    }
}
