/*
 * Robolectric tests of ReplyNotificationListener: a notification posted by a chat-app package must
 * end up in PreviewArchiveStore with its sender and text, and a disconnect followed by a connect
 * must raise and then clear a rebind-pending flag in the "runtime" preferences. Archive writes
 * happen on the store's own executor, so the first test waits for that executor before it loads
 * the archive.
 */
package it.rallavia.guruautoreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class ReplyNotificationListenerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Waits for the archive's single writer thread to finish what was queued before. */
    static void drainArchiveWriter() throws Exception {
        // The executor is read from the private static WRITER field by reflection. Because it runs
        // tasks in submission order, blocking on an empty task's future returns only after every
        // write queued before it has finished.
        Field writer = PreviewArchiveStore.class.getDeclaredField("WRITER");
        writer.setAccessible(true);
        ((ExecutorService) writer.get(null)).submit(() -> { }).get();
    }

    static StatusBarNotification sbn(String pkg, Notification notification, long postTime) {
        // The package is used as both package and op package, with id 1, tag "tag", zero uid, pid
        // and score, and the current user.
        return new StatusBarNotification(pkg, pkg, 1, "tag", 0, 0, 0, notification,
                Process.myUserHandle(), postTime);
    }

    @Test
    public void postedWhatsAppNotificationIsArchived() throws Exception {
        ReplyNotificationListener listener =
                Robolectric.buildService(ReplyNotificationListener.class).create().get();
        Notification notification = new Notification.Builder(app, "chat")
                .setContentTitle("Anna").setContentText("Ciao, ci sei?").build();

        listener.onNotificationPosted(sbn("com.whatsapp", notification, System.currentTimeMillis()));
        // Without this wait, load could run before the queued write and find an empty archive.
        drainArchiveWriter();

        List<PreviewArchiveStore.Entry> items = PreviewArchiveStore.load(app);
        assertEquals(1, items.size());
        assertEquals("Anna", items.get(0).sender);
        assertEquals("Ciao, ci sei?", items.get(0).text);
    }

    @Test
    public void disconnectFlagsRebindAndStartsMonitorConnectClears() {
        ReplyNotificationListener listener =
                Robolectric.buildService(ReplyNotificationListener.class).create().get();
        SharedPreferences runtime = app.getSharedPreferences("runtime", 0);

        // A disconnect must both set the flag and start BackgroundMonitorService, which the shadow
        // records as the next started service.
        listener.onListenerDisconnected();
        assertTrue(runtime.getBoolean(BackgroundMonitorService.PREF_LISTENER_REBIND_PENDING, false));
        assertEquals(BackgroundMonitorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        listener.onListenerConnected();
        // The default is true, so this passes only if connecting stores false explicitly; merely
        // removing the key would fail it.
        assertFalse(runtime.getBoolean(BackgroundMonitorService.PREF_LISTENER_REBIND_PENDING, true));
    }
}
