/*
 * Runs as a foreground service that tracks screen state and helps keep the reply notification
 * listener bound. A receiver registered at runtime records the first screen-off time in the
 * "runtime" preferences and, on screen-on, sends a package-only wake broadcast. Each start posts
 * the ongoing notification, schedules a rebind retry loop while the listener_rebind_pending flag
 * is set, and, after a sticky restart with no intent, asks the system to rebind the listener if it
 * is enabled. onDestroy cancels the retry loop and unregisters the receiver.
 */
package it.rallavia.guruautoreply;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.util.Log;

public class BackgroundMonitorService extends Service {
    public static final String ACTION_SCREEN_WOKE = "it.rallavia.guruautoreply.SCREEN_WOKE";
    public static final String PREF_LISTENER_REBIND_PENDING = "listener_rebind_pending";
    public static final String CHANNEL_ID = "background_monitor_v2";
    public static final int NOTIFICATION_ID = 1701;
    /**
     * Gap between rebind attempts while the pending flag stays set.
     */
    private static final long LISTENER_REBIND_RETRY_MS = 30_000L;
    private boolean screenReceiverRegistered;
    private final Handler listenerRecoveryHandler =
        new Handler(Looper.getMainLooper());
    /**
     * Repeats every 30 seconds until the flag is cleared or notification access is gone; without
     * access it clears the flag itself and stops. A RuntimeException from the rebind is logged and
     * the loop still reschedules.
     */
    private final Runnable retryListenerRebind = new Runnable() {
        @Override
        public void run() {
            SharedPreferences preferences = getSharedPreferences("runtime", MODE_PRIVATE);
            if (!preferences.getBoolean(PREF_LISTENER_REBIND_PENDING, false)) return;
            if (!notificationListenerAccessGranted()) {
                preferences.edit().putBoolean(PREF_LISTENER_REBIND_PENDING, false).apply();
                return;
            }
            try {
                NotificationListenerService.requestRebind(new ComponentName(
                    BackgroundMonitorService.this, ReplyNotificationListener.class));
                Log.i("GuruAutoReply", "Retried notification-listener rebind after requested unbind");
            } catch (RuntimeException exception) {
                Log.w("GuruAutoReply", "Notification-listener rebind retry failed", exception);
            }
            listenerRecoveryHandler.postDelayed(this, LISTENER_REBIND_RETRY_MS);
        }
    };
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                SharedPreferences preferences = getSharedPreferences("runtime", MODE_PRIVATE);
                // While a screen-off is already pending, the earlier timestamp is kept, so
                // screen_off_at marks the first off since the flag was last cleared.
                if (preferences.getBoolean("screen_wake_pending", false)) return;
                preferences.edit()
                    .putLong("screen_off_at", System.currentTimeMillis())
                    .putBoolean("screen_wake_pending", true)
                    .apply();
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                // setPackage limits the wake broadcast to receivers in this app.
                sendBroadcast(new Intent(ACTION_SCREEN_WOKE).setPackage(getPackageName()));
            }
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // From API 33 the receiver is registered as not exported; screen on/off come from the
        // system and still reach it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(screenReceiver, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(screenReceiver, filter);
        // Lets onDestroy unregister only when registration happened, and only once.
        screenReceiverRegistered = true;

        // If the service starts with the screen already off, no SCREEN_OFF will arrive, so the
        // same pending state is recorded here, again keeping any existing timestamp.
        PowerManager powerManager = getSystemService(PowerManager.class);
        if (powerManager != null && !powerManager.isInteractive()) {
            SharedPreferences preferences = getSharedPreferences("runtime", MODE_PRIVATE);
            if (!preferences.getBoolean("screen_wake_pending", false)) {
                preferences.edit()
                    .putLong("screen_off_at", System.currentTimeMillis())
                    .putBoolean("screen_wake_pending", true)
                    .apply();
            }
        }

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            // The channel has no sound, vibration or badge.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.monitor_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(getString(R.string.monitor_channel_description));
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
    }

    @Override public void onDestroy() {
        // Removing the queued retry first stops the loop from running after the service is gone.
        listenerRecoveryHandler.removeCallbacks(retryListenerRebind);
        if (screenReceiverRegistered) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored here.
            try { unregisterReceiver(screenReceiver); }
            catch (IllegalArgumentException ignored) {}
            screenReceiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start so the service is in the foreground with its notification before
        // recovery work is scheduled.
        startForeground(NOTIFICATION_ID, buildNotification());
        // First retry after 1.5 s, then every 30 s, only while the pending flag is set.
        scheduleListenerRecoveryIfPending(1_500L);
        // A null intent means the system restarted the service after it was killed, as
        // START_STICKY allows; only then is the one-off rebind requested.
        if (intent == null) requestListenerRebindAfterSystemRestart();
        return START_STICKY;
    }

    private void requestListenerRebindAfterSystemRestart() {
        // The secure setting is a colon-separated list of flattened component names; the exact
        // name of ReplyNotificationListener must appear, otherwise nothing is requested.
        String enabled = Settings.Secure.getString(getContentResolver(),
            "enabled_notification_listeners");
        String expected = new ComponentName(this, ReplyNotificationListener.class).flattenToString();
        if (enabled == null) return;
        for (String item : enabled.split(":")) {
            if (expected.equals(item)) {
                try {
                    NotificationListenerService.requestRebind(new ComponentName(
                        this, ReplyNotificationListener.class));
                    Log.i("GuruAutoReply", "Requested notification-listener rebind after sticky service restart");
                } catch (RuntimeException exception) {
                    Log.w("GuruAutoReply", "Notification-listener rebind after sticky restart failed", exception);
                }
                return;
            }
        }
    }

    /**
     * Same list check, returning whether this app's listener is enabled; a null setting counts as
     * not granted.
     */
    private boolean notificationListenerAccessGranted() {
        String enabled = Settings.Secure.getString(getContentResolver(),
            "enabled_notification_listeners");
        String expected = new ComponentName(this, ReplyNotificationListener.class).flattenToString();
        if (enabled == null) return false;
        for (String item : enabled.split(":")) if (expected.equals(item)) return true;
        return false;
    }

    private void scheduleListenerRecoveryIfPending(long delayMillis) {
        if (!getSharedPreferences("runtime", MODE_PRIVATE).getBoolean(PREF_LISTENER_REBIND_PENDING, false))
            return;
        // Removing first keeps a single queued retry when the service is started repeatedly.
        listenerRecoveryHandler.removeCallbacks(retryListenerRebind);
        listenerRecoveryHandler.postDelayed(retryListenerRebind, delayMillis);
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE states mutability, which Android 12 and later require;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching intent.
        int pendingFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent openIntent = PendingIntent.getActivity(
            this, NOTIFICATION_ID, open, pendingFlags);
        Intent stop = new Intent(this, StopBackgroundMonitorReceiver.class);
        // Request codes NOTIFICATION_ID and NOTIFICATION_ID + 1 keep the open and stop intents as
        // separate PendingIntents.
        PendingIntent stopIntent = PendingIntent.getBroadcast(this, NOTIFICATION_ID + 1, stop, pendingFlags);

        // Ongoing and alerting only once, so repeated starts that repost it stay quiet.
        return new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.monitor_notification_title))
            .setContentText(getString(R.string.monitor_notification_text))
            .setContentIntent(openIntent)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setPriority(Notification.PRIORITY_DEFAULT)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(0, getString(R.string.monitor_stop), stopIntent)
            .build();
    }

    /**
     * Start-only service; binding is not supported.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
