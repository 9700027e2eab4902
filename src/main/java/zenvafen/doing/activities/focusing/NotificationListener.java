package zenvafen.doing.activities.focusing;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import zenvafen.doing.DoingApplication;

public class NotificationListener extends NotificationListenerService {
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Every notification is cancelled, but only while FocusingActivity.notificationShielded is
        // set and a mode is current.
        if (!FocusingActivity.notificationShielded
                || DoingApplication.currentMode == null)
            return;
        cancelAllNotifications();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }
}
