/*
 * Robolectric tests for BackgroundMonitorService and DismissPromptReceiver. start() builds and
 * creates the service, then calls onStartCommand directly with the given intent, which is null to
 * mimic a sticky restart; advance() moves the main looper's clock so delayed retries run and can
 * be counted. Tests cover the foreground notification and its stop action, screen-off and
 * screen-on bookkeeping in the "runtime" preferences, the package-scoped ACTION_SCREEN_WOKE
 * broadcast, and the listener rebind retry loop tied to listener access. Cancelling a prompt by id
 * and tag is covered as well.
 */
package it.rallavia.guruautoreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BackgroundMonitorServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file ReplyNotificationListener writes the rebind flag to.
     */
    private final SharedPreferences runtime = app.getSharedPreferences("runtime", 0);

    private ServiceController<BackgroundMonitorService> start(Intent intent) {
        ServiceController<BackgroundMonitorService> controller =
                Robolectric.buildService(BackgroundMonitorService.class, intent).create();
        controller.get().onStartCommand(intent, 0, 1);
        return controller;
    }

    private static Intent monitor() {
        return new Intent(RuntimeEnvironment.getApplication(), BackgroundMonitorService.class);
    }

    private void grantListenerAccess(boolean granted) {
        // Fills the secure setting that lists enabled listeners: with access, this app's listener
        // follows another entry after a ':'; without access, only the other entry remains.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                granted ? "other/.Listener:" + new ComponentName(app, ReplyNotificationListener.class)
                        .flattenToString() : "other/.Listener");
    }

    private static void advance(long millis) {
        // idleFor advances the fake clock and runs every task that falls due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void foregroundNotificationOpensTheAppAndItsActionStopsTheMonitor() throws Exception {
        BackgroundMonitorService service = start(monitor()).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Guru Auto Reply è attivo", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(BackgroundMonitorService.CHANNEL_ID, notification.getChannelId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Interrompi", notification.actions[0].title.toString());

        // Sending the first action's PendingIntent results in a stopService of the monitor once
        // the looper has run.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BackgroundMonitorService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void firstScreenOffIsKeptAndScreenOnBroadcastsWoke() {
        start(monitor());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // The first screen-off stores a positive timestamp and sets the wake-pending flag.
        long first = runtime.getLong("screen_off_at", 0L);
        assertTrue(first > 0L && runtime.getBoolean("screen_wake_pending", false));

        advance(5_000L);
        // The stored time is moved back, and a second SCREEN_OFF must not overwrite it, so the
        // earliest off time is kept while a wake is pending.
        runtime.edit().putLong("screen_off_at", first - 1).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first - 1, runtime.getLong("screen_off_at", 0L));

        // SCREEN_ON leads to an ACTION_SCREEN_WOKE broadcast limited to this app's package.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        boolean woke = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            woke |= BackgroundMonitorService.ACTION_SCREEN_WOKE.equals(sent.getAction())
                    && app.getPackageName().equals(sent.getPackage());
        }
        assertTrue(woke);
    }

    @Test
    public void startingWithTheScreenOffRecordsIt() {
        // A non-interactive screen at start counts as an off screen, so the wake flag is set
        // without any broadcast.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        start(monitor());
        assertTrue(runtime.getBoolean("screen_wake_pending", false));
    }

    @Test
    public void rebindIsRetriedEvery30SecondsWhileFlaggedAndRevokedAccessClearsTheFlag() {
        grantListenerAccess(true);
        runtime.edit().putBoolean(BackgroundMonitorService.PREF_LISTENER_REBIND_PENDING, true).commit();
        start(monitor());
        // No rebind request happens at start; the first comes within 1.5 s, and then one follows
        // every 30 s while the flag stays set.
        assertEquals(0, ShadowNotificationListenerService.getRebindRequestCount());
        advance(1_500L);
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount());
        advance(30_000L);
        assertEquals(2, ShadowNotificationListenerService.getRebindRequestCount());

        // Once access is revoked, the next retry makes no request and clears the flag, after which
        // no further requests follow.
        grantListenerAccess(false);
        advance(30_000L);
        assertEquals(2, ShadowNotificationListenerService.getRebindRequestCount());
        assertFalse(runtime.getBoolean(BackgroundMonitorService.PREF_LISTENER_REBIND_PENDING, true));
        advance(60_000L);
        assertEquals(2, ShadowNotificationListenerService.getRebindRequestCount());
    }

    @Test
    public void stickyRestartRequestsOneRebindOnlyWithAccess() {
        // A restart with a null intent makes no request without access. With access, the
        // null-intent restart requests one rebind, and the later start with an intent and no flag
        // adds none; the start also returns START_STICKY.
        start(null);
        assertEquals(0, ShadowNotificationListenerService.getRebindRequestCount());
        grantListenerAccess(true);
        assertEquals(Service.START_STICKY, start(null).get().onStartCommand(monitor(), 0, 2));
        advance(60_000L);
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount());
    }

    @Test
    public void dismissPromptCancelsByIdAndTagAndIgnoresAMissingId() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = new Notification.Builder(app, "prompt")
                .setSmallIcon(R.drawable.ic_launcher).build();
        manager.notify("prompt", 7, notification);
        // The tagged and untagged notifications share id 7 yet are separate entries.
        manager.notify(7, notification);

        // A broadcast without an id cancels nothing.
        app.sendBroadcast(new Intent(app, DismissPromptReceiver.class));
        app.sendBroadcast(new Intent(app, DismissPromptReceiver.class)
                .putExtra(DismissPromptReceiver.EXTRA_NOTIFICATION_ID, 7)
                .putExtra(DismissPromptReceiver.EXTRA_NOTIFICATION_TAG, "prompt"));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the tagged notification is gone; the untagged one with the same id remains.
        assertEquals(1, shadowOf(manager).size());
        assertEquals(notification, shadowOf(manager).getNotification(null, 7));
    }
}
