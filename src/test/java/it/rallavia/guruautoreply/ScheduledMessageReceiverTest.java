/*
 * Tests of how ScheduledMessageReceiver arms alarms for scheduled messages, posts reminder and due
 * notifications when they fire, and picks notification channels, with ScheduledMessageStore
 * keeping each message's armed and notified flags in the "scheduled_messages" preferences. Each
 * test schedules through the receiver, which saves the message and sets alarms. It then looks up
 * the shadow alarm by the id and type extras of its PendingIntent and fires it. Firing sends the
 * broadcast and idles the main looper so the receiver runs. Notifications are then read back by
 * tag, using the pattern "scheduled_due_" or "scheduled_reminder_" plus the message id, under one
 * shared notification id.
 */
package it.rallavia.guruautoreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduledMessageReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records every alarm that is set, so tests can read trigger times, types and the alarm-clock
     * info.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private static final long MINUTE = 60_000L;

    /** Lets the first n alarm clocks through, then refuses as a revoked exact-alarm access does. */
    @Implements(AlarmManager.class)
    public static class RefusingAlarmManager extends ShadowAlarmManager {
        /**
         * The count is static because the shadow instance is created by Robolectric, and the test
         * sets it before scheduling.
         */
        static int allowed;

        @Implementation
        @Override
        protected void setAlarmClock(AlarmManager.AlarmClockInfo info, PendingIntent operation) {
            // The check happens before the decrement. With allowed at 1, the first call sees 1,
            // passes and leaves 0, and the second sees 0 and throws.
            if (allowed-- <= 0) throw new SecurityException("exact alarms refused");
            super.setAlarmClock(info, operation);
        }
    }

    private ScheduledMessage message(String id, long at, int reminderMinutes) {
        // Five recipients, so a due text shows three names and "+2". The first recipient carries a
        // part after a pipe that the notification leaves out. The text has a line break, and the
        // final true selects the sound channel.
        return new ScheduledMessage(id, Arrays.asList("Anna|+39", "Bruno", "Carla", "Dario", "Elio"),
                Rule.WHATSAPP, "Ricordati\ndel pane", at, reminderMinutes, true);
    }

    /**
     * Matches on both the id and the type extras, because a message with a reminder has two
     * alarms, and returns null when none matches.
     */
    private ScheduledAlarm alarm(String id, String type) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (id.equals(intent.getStringExtra(ScheduledMessageReceiver.EXTRA_ID))
                    && type.equals(intent.getStringExtra(ScheduledMessageReceiver.EXTRA_TYPE))) {
                return alarm;
            }
        }
        return null;
    }

    /** Delivers the alarm's broadcast to the receiver that the manifest declares. */
    private void fire(String id, String type) throws Exception {
        alarm(id, type).operation.send();
        // The broadcast reaches the receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification posted(String tag) {
        return shadowOf(notifications).getNotification(tag, ScheduledMessageReceiver.NOTIFICATION_ID);
    }

    @Test
    public void exactScheduleSetsDueAndReminderAlarmClocks() {
        // A 15-minute reminder on a message due in 60 minutes must fire 45 minutes from now. Exact
        // scheduling must use alarm clocks and mark the stored message armed.
        long at = System.currentTimeMillis() + 60 * MINUTE;
        assertTrue(ScheduledMessageReceiver.schedule(app, message("m", at, 15), true));
        assertEquals(at, alarm("m", "due").triggerAtTime);
        assertEquals(at - 15 * MINUTE, alarm("m", "reminder").triggerAtTime);
        assertNotNull(alarm("m", "due").getAlarmClockInfo());
        assertTrue(ScheduledMessageStore.find(app, "m").armed);
    }

    @Test
    public void inexactScheduleAllowsWhileIdleAndPastTimesAreClamped() {
        long now = System.currentTimeMillis();
        assertTrue(ScheduledMessageReceiver.schedule(app, message("m", now - MINUTE, 5), false));
        ScheduledAlarm due = alarm("m", "due");
        assertNull(due.getAlarmClockInfo());
        assertTrue(due.isAllowWhileIdle());
        assertEquals(AlarmManager.RTC_WAKEUP, due.type);
        assertTrue(due.triggerAtTime >= now + 1000L);
    }

    @Test
    @Config(shadows = RefusingAlarmManager.class)
    public void refusedExactAlarmLeavesTheMessageUnarmedWithNoAlarm() {
        // With a reminder there are two alarm clocks, so the first succeeds and the second is
        // refused. The test then requires a false result, an unarmed message in memory and in the
        // store, and no alarm left behind, including the one that did get set.
        RefusingAlarmManager.allowed = 1;
        ScheduledMessage message = message("m", System.currentTimeMillis() + 60 * MINUTE, 15);
        assertFalse(ScheduledMessageReceiver.schedule(app, message, true));
        assertFalse(message.armed);
        assertFalse(ScheduledMessageStore.find(app, "m").armed);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void dueAlarmPostsTheShareNotificationOnce() throws Exception {
        // At 1 ms in the past with no reminder, the due alarm may fire at once.
        ScheduledMessageReceiver.schedule(app, message("m", System.currentTimeMillis() - 1, 0), true);
        fire("m", "due");

        Notification due = posted("scheduled_due_m");
        assertEquals("È ora di inviare il messaggio", due.extras.getString(Notification.EXTRA_TITLE));
        // Three of the five names are shown, then "+2", and the line break becomes a space.
        assertEquals("A Anna, Bruno, Carla +2: Ricordati del pane",
                due.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(due.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(MainActivity.ACTION_OPEN_SCHEDULED_DUE, open.getAction());
        assertEquals("m", open.getStringExtra(ScheduledMessageReceiver.EXTRA_ID));
        assertEquals("Invia", due.actions[0].title.toString());
        // The "Invia" action wraps a share intent in EXTRA_INTENT, and that intent keeps the
        // original line break.
        Intent send = shadowOf(due.actions[0].actionIntent).getSavedIntent()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Ricordati\ndel pane", send.getStringExtra(Intent.EXTRA_TEXT));
        ScheduledMessage stored = ScheduledMessageStore.find(app, "m");
        assertTrue(stored.dueNotified);
        assertFalse(stored.armed);

        notifications.cancelAll();
        // The stored dueNotified flag must stop a second due firing from posting again.
        fire("m", "due");
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void earlyDueAlarmAndUnknownIdPostNothing() throws Exception {
        // A due alarm firing an hour early posts nothing. The second message is deleted after
        // scheduling, so its firing finds no stored entry and must also post nothing.
        ScheduledMessageReceiver.schedule(app, message("m", System.currentTimeMillis() + 60 * MINUTE, 0), true);
        fire("m", "due");
        ScheduledMessageStore.delete(app, "m");
        ScheduledMessageReceiver.schedule(app, message("gone", System.currentTimeMillis() - 1, 0), true);
        ScheduledMessageStore.delete(app, "gone");
        fire("gone", "due");
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void reminderIsPostedOnceAndAfterTheTimeTheDueOneInstead() throws Exception {
        ScheduledMessageReceiver.schedule(app, message("m", System.currentTimeMillis() + 20 * MINUTE, 15), true);
        fire("m", "reminder");
        // At most 20 minutes remain when the reminder fires, and the title must show 20.
        assertEquals("Messaggio da inviare tra 20 min",
                posted("scheduled_reminder_m").extras.getString(Notification.EXTRA_TITLE));
        assertTrue(ScheduledMessageStore.find(app, "m").reminderNotified);
        notifications.cancelAll();
        fire("m", "reminder");
        assertEquals(0, shadowOf(notifications).size());

        // A reminder that fires after the due time must post the due notification in its place and
        // set dueNotified.
        ScheduledMessageReceiver.schedule(app, message("late", System.currentTimeMillis() - 1, 15), true);
        fire("late", "reminder");
        assertNull(posted("scheduled_reminder_late"));
        assertNotNull(posted("scheduled_due_late"));
        assertTrue(ScheduledMessageStore.find(app, "late").dueNotified);
    }

    @Test
    public void cancelRemovesBothAlarmsAndNotifications() throws Exception {
        ScheduledMessageReceiver.schedule(app, message("m", System.currentTimeMillis() + 20 * MINUTE, 15), true);
        fire("m", "reminder");
        // A copy of the reminder is posted under the due tag, so the cancel must remove both tags
        // as well as both alarms.
        notifications.notify("scheduled_due_m", ScheduledMessageReceiver.NOTIFICATION_ID,
                posted("scheduled_reminder_m"));
        ScheduledMessageReceiver.cancel(app, "m");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void anUnreadableStoredEntryIsSkippedAndASaveKeepsTheLaterOnes() throws Exception {
        long at = System.currentTimeMillis() + 60 * MINUTE;
        // The middle entry has only an id and cannot be read. Scheduling "c" and deleting "a" each
        // rewrite the list, and the rewrites must keep "b", leaving "b" and "c".
        app.getSharedPreferences("scheduled_messages", 0).edit().putString("data", "["
                + message("a", at, 0).json() + ",{\"id\":\"rotto\"}," + message("b", at, 0).json() + "]")
                .commit();
        ScheduledMessageReceiver.schedule(app, message("c", at, 0), true);
        ScheduledMessageStore.delete(app, "a");
        assertNotNull(ScheduledMessageStore.find(app, "b"));
        assertEquals(2, ScheduledMessageStore.load(app).size());
    }

    @Test
    public void rescheduleAllReArmsFutureMessagesAndDeliversMissedOnes() {
        long now = System.currentTimeMillis();
        ScheduledMessage future = message("future", now + 60 * MINUTE, 0);
        future.armed = true;
        ScheduledMessage missed = message("missed", now - MINUTE, 0);
        missed.armed = true;
        ScheduledMessage unarmed = message("unarmed", now + 60 * MINUTE, 0);
        // Only the armed messages take part: the future one is re-armed, the missed one is
        // delivered now, and the unarmed one gets no alarm.
        ScheduledMessageStore.save(app, Arrays.asList(future, missed, unarmed));

        ScheduledMessageReceiver.rescheduleAll(app);
        shadowOf(Looper.getMainLooper()).idle();

        // One alarm in total, because a zero-minute reminder sets no reminder alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(now + 60 * MINUTE, alarm("future", "due").triggerAtTime);
        assertNotNull(posted("scheduled_due_missed"));
        assertTrue(ScheduledMessageStore.find(app, "missed").dueNotified);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void channelsFollowSoundSettingsAndOneCustomChannelPerUri() throws Exception {
        long at = System.currentTimeMillis() - 1;
        List<ScheduledMessage> messages = Arrays.asList(
                new ScheduledMessage("silent", Arrays.asList("A"), Rule.WHATSAPP, "x", at, 0, false),
                new ScheduledMessage("sound", Arrays.asList("A"), Rule.WHATSAPP, "x", at, 0, true),
                new ScheduledMessage("custom", Arrays.asList("A"), Rule.WHATSAPP, "x", at, 0, true,
                        "content://media/1"));
        for (ScheduledMessage message : messages) {
            // Inexact scheduling is enough here, because each message is already due and is fired
            // by hand.
            ScheduledMessageReceiver.schedule(app, message, false);
            fire(message.id, "due");
        }
        assertEquals(ScheduledMessageReceiver.SILENT_CHANNEL,
                posted("scheduled_due_silent").getChannelId());
        // The silent channel must have no sound, and a custom sound URI must get its own channel
        // carrying that URI.
        assertNull(notifications.getNotificationChannel(ScheduledMessageReceiver.SILENT_CHANNEL).getSound());
        assertEquals(ScheduledMessageReceiver.SOUND_CHANNEL, posted("scheduled_due_sound").getChannelId());
        String custom = posted("scheduled_due_custom").getChannelId();
        assertEquals(Uri.parse("content://media/1"),
                notifications.getNotificationChannel(custom).getSound());
        // The same URI must give back the same channel id and a different URI a new one. That
        // gives four channels: silent, default sound and the two custom ones.
        assertEquals(custom, ScheduledMessageReceiver.prepareSoundChannel(app, "content://media/1"));
        assertNotEquals(custom, ScheduledMessageReceiver.prepareSoundChannel(app, "content://media/2"));
        assertEquals(4, notifications.getNotificationChannels().size());
    }
}
