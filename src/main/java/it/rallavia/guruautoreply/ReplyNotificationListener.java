package it.rallavia.guruautoreply;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Notification listener. It hands each posted notification to the preview archive, and keeps the
 * "runtime" rebind flag that BackgroundMonitorService retries on.
 */
public class ReplyNotificationListener extends NotificationListenerService {
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        PreviewArchiveStore.captureAsync(this, sbn);
    }

    @Override
    public void onListenerConnected() {
        setRebindPending(false);
    }

    /**
     * The monitor's start retries the rebind while the flag is set.
     */
    @Override
    public void onListenerDisconnected() {
        setRebindPending(true);
        startForegroundService(new Intent(this, BackgroundMonitorService.class));
    }

    private void setRebindPending(boolean pending) {
        getSharedPreferences("runtime", MODE_PRIVATE).edit()
                .putBoolean(BackgroundMonitorService.PREF_LISTENER_REBIND_PENDING, pending)
                .apply();
    }
}
