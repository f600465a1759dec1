/*
 * Raises reminder and due notifications for stored scheduled messages and arms the alarms that
 * deliver them. schedule sets a broadcast alarm for the due time and, when reminderMinutes is
 * positive and no reminder has been shown yet, a second one earlier; each alarm returns to
 * onReceive carrying only the message id and a type extra. onReceive reloads the message from
 * ScheduledMessageStore, sets its notified and armed flags and writes it back before showing
 * anything, so a repeated delivery finds the flag set and does nothing. rescheduleAll re-arms
 * armed messages that have not been notified, and cancel removes both alarms and both
 * notifications for one id.
 */
package it.rallavia.guruautoreply;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

public final class ScheduledMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_ALARM = "it.rallavia.guruautoreply.SCHEDULED_MESSAGE_ALARM";

    /**
     * Keys and values for the extras on the alarm broadcast; onReceive acts only on the two type
     * values below.
     */
    public static final String EXTRA_ID = "scheduled_message_id";
    public static final String EXTRA_TYPE = "scheduled_message_type";
    public static final String TYPE_DUE = "due";
    public static final String TYPE_REMINDER = "reminder";

    public static final String SILENT_CHANNEL = "scheduled_messages_silent_v2";

    public static final String SOUND_CHANNEL = "scheduled_messages_sound_v2";

    private static final String TAG = "GuruScheduledMessage";

    /**
     * Shared by every notification here; notifications are told apart by a tag built from the kind
     * and the message id, so one message's reminder and due notifications can coexist and cancel
     * can remove each one.
     */
    public static final int NOTIFICATION_ID = 1703;

    @Override
    public void onReceive(Context context, Intent sourceIntent) {
        // Broadcasts with any other action are ignored.
        if (!ACTION_ALARM.equals(sourceIntent.getAction())) return;

        String id = sourceIntent.getStringExtra(EXTRA_ID);
        String type = sourceIntent.getStringExtra(EXTRA_TYPE);
        // The extras carry only the id, so the current state comes from the store; a deleted
        // message or a missing id gives null and nothing is shown.
        ScheduledMessage message = ScheduledMessageStore.find(context, id);
        if (message == null) return;

        long now = System.currentTimeMillis();

        // A due alarm delivered before scheduledAt is ignored; for example, one arriving at
        // 9:59:59 for a 10:00 message shows nothing. Reminder alarms always pass this check.
        if (!TYPE_DUE.equals(type) || now >= message.scheduledAt) {
            if (TYPE_REMINDER.equals(type)) {
                if (!message.reminderNotified && message.reminderMinutes > 0) {
                    // A reminder delivered after scheduledAt is turned into the due notification,
                    // unless the due one was already shown.
                    if (now < message.scheduledAt) {
                        // The flag is stored before notifying, so a second delivery of the same
                        // alarm leaves nothing to do.
                        message.reminderNotified = true;
                        ScheduledMessageStore.upsert(context, message);
                        showNotification(context, message, false);
                    } else if (!message.dueNotified) {
                        message.dueNotified = true;
                        // Nothing is left to fire for this message, so it is stored disarmed.
                        message.armed = false;
                        ScheduledMessageStore.upsert(context, message);
                        showNotification(context, message, true);
                    }
                }
            } else if (TYPE_DUE.equals(type) && !message.dueNotified) {
                message.dueNotified = true;
                message.armed = false;
                ScheduledMessageStore.upsert(context, message);
                showNotification(context, message, true);
            }
        }
    }

    /**
     * Creates the default sound channel and the silent channel, both high importance and hiding
     * content on the lock screen. showNotification calls this before every notification, so both
     * ids always exist before they are used.
     */
    public static void ensureChannels(Context context) {
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        NotificationChannel sound = new NotificationChannel(
                SOUND_CHANNEL,
                context.getString(R.string.schedule_channel_sound_name),
                NotificationManager.IMPORTANCE_HIGH
        );
        sound.setDescription(context.getString(R.string.schedule_channel_description));
        sound.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, attributes);
        sound.enableVibration(true);
        // Alternating off and on durations in milliseconds: wait 0, vibrate 220, pause 100,
        // vibrate 220.
        sound.setVibrationPattern(new long[]{0, 220, 100, 220});
        sound.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationChannel silent = new NotificationChannel(
                SILENT_CHANNEL,
                context.getString(R.string.schedule_channel_silent_name),
                NotificationManager.IMPORTANCE_HIGH
        );
        silent.setDescription(context.getString(R.string.schedule_channel_description));
        silent.setSound(null, null);
        silent.enableVibration(false);
        silent.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        manager.createNotificationChannel(sound);
        manager.createNotificationChannel(silent);
    }

    /**
     * Silent when the message has sound turned off, the shared sound channel when no custom URI is
     * set, otherwise a channel for that URI.
     */
    private static String soundChannel(Context context, ScheduledMessage message) {
        if (!message.soundAndVibration) return SILENT_CHANNEL;
        if (message.soundUri == null || message.soundUri.isEmpty()) return SOUND_CHANNEL;
        return prepareSoundChannel(context, message.soundUri);
    }

    /**
     * A channel's sound is fixed once it is created, so each distinct URI gets its own channel id
     * derived from a hash of the URI text. The same text always maps to the same id, so the
     * channel is created once and reused. An empty URI, a missing manager or any exception falls
     * back to SOUND_CHANNEL.
     */
    public static String prepareSoundChannel(Context context, String soundUriText) {
        if (soundUriText == null || soundUriText.isEmpty()) return SOUND_CHANNEL;
        try {
            String channelId = "scheduled_messages_custom_v2_" + shortHash(soundUriText);
            NotificationManager manager =
                    context.getSystemService(NotificationManager.class);
            if (manager == null) return SOUND_CHANNEL;
            if (manager.getNotificationChannel(channelId) == null) {
                Uri uri = Uri.parse(soundUriText);
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        context.getString(R.string.schedule_channel_custom_name),
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription(context.getString(R.string.schedule_channel_description));
                channel.setSound(uri, attributes);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{0, 220, 100, 220});
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                manager.createNotificationChannel(channel);
            }
            return channelId;
        } catch (Exception e) {
            Log.w(TAG, "Could not create a channel for selected reminder sound", e);
            return SOUND_CHANNEL;
        }
    }

    /**
     * Returns the first 12 bytes of the SHA-256 digest of the UTF-8 text as 24 lowercase hex
     * digits.
     */
    private static String shortHash(String value) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(24);
        for (int i = 0; i < 12; i++) {
            // The mask turns the signed byte into 0 to 255, so -1 prints as "ff" and not as a
            // sign-extended value; Locale.ROOT keeps the digits ASCII.
            hex.append(String.format(Locale.ROOT, "%02x", bytes[i] & 0xff));
        }
        return hex.toString();
    }

    public static boolean canScheduleExact(Context context) {
        // Exact alarms need no special access before Android 12 (S); from S onward the user can
        // withhold it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        return alarmManager != null && alarmManager.canScheduleExactAlarms();
    }

    /**
     * Arms the due alarm and, when needed, the reminder alarm, and returns true only if every
     * alarm it tried to set was accepted. On return, both the message's armed flag and the stored
     * copy's armed flag equal that result.
     */
    public static boolean schedule(Context context, ScheduledMessage message, boolean exact) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        // Without the alarm service, the message is stored as disarmed and reported as not
        // scheduled.
        if (alarmManager == null) {
            message.armed = false;
            ScheduledMessageStore.upsert(context, message);
            return false;
        }

        // Alarms are never set less than one second into the future.
        long now = System.currentTimeMillis() + 1000L;
        long dueTime = Math.max(now, message.scheduledAt);
        PendingIntent duePending = alarmPendingIntent(context, message.id, TYPE_DUE);
        PendingIntent reminderPending = alarmPendingIntent(context, message.id, TYPE_REMINDER);

        // Alarms set earlier for this id are removed first; the PendingIntents match them because
        // they are rebuilt from the same id and type.
        alarmManager.cancel(duePending);
        alarmManager.cancel(reminderPending);

        message.armed = true;
        ScheduledMessageStore.upsert(context, message);

        boolean dueScheduled = setAlarm(context, alarmManager, dueTime, duePending, exact, message.id, TYPE_DUE);
        boolean reminderScheduled = true;

        if (dueScheduled && message.reminderMinutes > 0 && !message.reminderNotified) {
            // The reminder fires reminderMinutes before scheduledAt: 10:00 with 15 minutes gives
            // 9:45. If that time has already passed, it fires one second from now. The L suffix
            // keeps the product in long arithmetic.
            long reminderTime = Math.max(now, message.scheduledAt - message.reminderMinutes * 60000L);
            reminderScheduled = setAlarm(context, alarmManager, reminderTime, reminderPending, exact, message.id, TYPE_REMINDER);
        }

        boolean scheduled = dueScheduled && reminderScheduled;
        // If either alarm was refused, both are cancelled so the message is not left half armed.
        if (!scheduled) {
            alarmManager.cancel(duePending);
            alarmManager.cancel(reminderPending);
        }
        // Only armed is written onto the stored copy, so fields changed in the store since the
        // earlier upsert are kept; the passed message is used only when its entry has disappeared.
        ScheduledMessage persisted = ScheduledMessageStore.find(context, message.id);
        if (persisted == null) persisted = message;
        persisted.armed = scheduled;
        ScheduledMessageStore.upsert(context, persisted);

        message.armed = scheduled;
        return scheduled;
    }

    /**
     * Uses an alarm clock when exact is set, whose info intent opens the scheduled list, and
     * otherwise an inexact alarm that may still fire while the device is idle. A
     * SecurityException, such as one from missing exact-alarm access, gives false so that schedule
     * can undo the other alarm.
     */
    private static boolean setAlarm(
            Context context,
            AlarmManager alarmManager,
            long triggerAt,
            PendingIntent pendingIntent,
            boolean exact,
            String id,
            String type
    ) {
        try {
            if (exact) {
                Intent listIntent = new Intent(context, MainActivity.class)
                        .setAction("it.rallavia.guruautoreply.OPEN_SCHEDULED_LIST")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The request code mixes the id and type, so a message's due and reminder alarm
                // clocks get separate PendingIntents.
                PendingIntent listPending = PendingIntent.getActivity(
                        context,
                        id.hashCode() * 31 + type.hashCode() + 10794,
                        listIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

                alarmManager.setAlarmClock(
                        new AlarmManager.AlarmClockInfo(triggerAt, listPending),
                        pendingIntent
                );
            } else if (exact) {
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAt,
                        pendingIntent
                );
            } else {
                alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAt,
                        pendingIntent
                );
            }
            return true;
        } catch (SecurityException e) {
            Log.w(TAG, "Exact alarm access missing; request was not scheduled", e);
            return false;
        }
    }

    /**
     * Rebuilds the same PendingIntents to cancel both alarms and removes both notifications by
     * their tags; the stored message is left unchanged.
     */
    public static void cancel(Context context, String id) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        if (alarmManager != null) {
            alarmManager.cancel(alarmPendingIntent(context, id, TYPE_DUE));
            alarmManager.cancel(alarmPendingIntent(context, id, TYPE_REMINDER));
        }
        NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.cancel("scheduled_due_" + id, NOTIFICATION_ID);
            notificationManager.cancel("scheduled_reminder_" + id, NOTIFICATION_ID);
        }
    }

    /**
     * Skips messages that are already notified or not armed. Past-due messages are stored disarmed
     * and sent a due broadcast at once, which onReceive accepts because now is at or after
     * scheduledAt. Later ones go through schedule, exact only when allowed.
     */
    public static void rescheduleAll(Context context) {
        boolean canExact = canScheduleExact(context);
        long now = System.currentTimeMillis();
        for (ScheduledMessage message : ScheduledMessageStore.load(context)) {
            if (!message.dueNotified && message.armed) {
                if (message.scheduledAt <= now) {
                    message.armed = false;
                    ScheduledMessageStore.upsert(context, message);
                    context.sendBroadcast(alarmIntent(context, message.id, TYPE_DUE));
                } else {
                    schedule(context, message, canExact);
                }
            }
        }
    }

    /**
     * The request code combines id and type, so a message's two alarms are separate
     * PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
     */
    private static PendingIntent alarmPendingIntent(Context context, String id, String type) {
        Intent intent = alarmIntent(context, id, type);
        return PendingIntent.getBroadcast(
                context,
                id.hashCode() * 31 + type.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private static Intent alarmIntent(Context context, String id, String type) {
        return new Intent(context, ScheduledMessageReceiver.class)
                .setAction(ACTION_ALARM)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_TYPE, type);
    }

    private static void showNotification(Context context, ScheduledMessage message, boolean due) {
        ensureChannels(context);
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        // A due notification opens the due screen for this id, and a reminder opens the scheduled
        // list.
        Intent openIntent = new Intent(context, MainActivity.class)
                .setAction(due ? MainActivity.ACTION_OPEN_SCHEDULED_DUE
                        : "it.rallavia.guruautoreply.OPEN_SCHEDULED_LIST")
                .putExtra(ScheduledMessageReceiver.EXTRA_ID, message.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent openPending = PendingIntent.getActivity(
                context,
                message.id.hashCode(),
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder =
                new Notification.Builder(context, soundChannel(context, message));

        // The reminder title shows the remaining minutes rounded up, with a minimum of 1: 61 s
        // left gives (61000 + 59999) / 60000 = 2, and no time left gives 1.
        String title = due
                ? context.getString(R.string.schedule_due_title)
                : context.getString(
                        R.string.schedule_reminder_title,
                        Math.max(1, (int) ((message.scheduledAt - System.currentTimeMillis() + 59_999L) / 60_000L))
                );

        String recipient = contactNames(message.recipients);
        // Newlines become spaces. A text longer than 90 characters is cut to 87 plus an ellipsis,
        // so 120 characters become 88.
        String text = message.message.replace('\n', ' ').trim();
        if (text.length() > 90) text = text.substring(0, 87) + "…";
        String body = context.getString(
                due ? R.string.schedule_due_body : R.string.schedule_reminder_body,
                recipient,
                text
        );

        builder
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(openPending)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setOnlyAlertOnce(false);

        if (due) {
            // XOR with a constant keeps this request code apart from the open intent's code for
            // the same id.
            PendingIntent sharePending = PendingIntent.getActivity(
                    context,
                    message.id.hashCode() ^ 0x5A5A,
                    shareChooser(context, message),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            builder.addAction(
                    0,
                    context.getString(R.string.schedule_share_action),
                    sharePending
            );
        }

        // The tags match the ones cancel removes. If notification permission is missing, the
        // failure is only logged, and the flags already stored keep the notification from being
        // retried.
        try {
            manager.notify(
                    (due ? "scheduled_due_" : "scheduled_reminder_") + message.id,
                    NOTIFICATION_ID,
                    builder.build()
            );
        } catch (SecurityException e) {
            Log.w(TAG, "Scheduled-message notification permission is missing", e);
        }
    }

    /**
     * The ACTION_SEND chooser that offers the message text for sending, from the due notification
     * and from MainActivity.
     */
    static Intent shareChooser(Context context, ScheduledMessage message) {
        // Only the message text is shared; recipients are not included.
        Intent shareIntent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, message.message);
        return Intent.createChooser(
                shareIntent,
                context.getString(R.string.schedule_share_chooser)
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Lists up to three names separated by commas, then " +N" for the rest: "A|x", "B", "C", "D"
     * and "E" give "A, B, C +2". An empty list gives "".
     */
    public static String contactNames(List<String> recipients) {
        StringBuilder names = new StringBuilder();
        int limit = Math.min(recipients.size(), 3);
        for (int i = 0; i < limit; i++) {
            if (i > 0) names.append(", ");
            String value = recipients.get(i);
            // Only the part before '|' is shown as the name.
            int separator = value.indexOf('|');
            if (separator >= 0) value = value.substring(0, separator);
            names.append(value);
        }
        if (recipients.size() > limit) {
            names.append(" +").append(recipients.size() - limit);
        }
        return names.toString();
    }
}
