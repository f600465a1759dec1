/*
 * Tests PreviewArchiveStore through ReplyNotificationListener: each post passes a
 * StatusBarNotification to onNotificationPosted and then waits for the background writer with
 * drainArchiveWriter, so load sees the write. Tests cover messaging-style capture that skips the
 * user's own messages, the inbox fallback, the selected-contacts filter, duplicate suppression,
 * and pruning by the configured duration. They also cover the hide-text flag, removal by id and
 * clearing. The sbn builder and the writer drain come from ReplyNotificationListenerTest.
 */
package it.rallavia.guruautoreply;

import static it.rallavia.guruautoreply.ReplyNotificationListenerTest.drainArchiveWriter;
import static it.rallavia.guruautoreply.ReplyNotificationListenerTest.sbn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreviewArchiveStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the store reads its filter, duration and hide-text settings from.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(PreviewArchiveStore.PREFS, 0);
    private final ReplyNotificationListener listener =
            Robolectric.buildService(ReplyNotificationListener.class).create().get();
    private final long now = System.currentTimeMillis();

    private void post(String pkg, Notification notification) throws Exception {
        // Draining right after posting is needed because capture runs asynchronously; without it,
        // load could still see the previous state.
        listener.onNotificationPosted(sbn(pkg, notification, now));
        drainArchiveWriter();
    }

    private void postText(String title, String text) throws Exception {
        post(Rule.WHATSAPP, new Notification.Builder(app, "c").setContentTitle(title)
                .setContentText(text).build());
    }

    private void postChat(Notification.MessagingStyle.Message... messages) throws Exception {
        // "Io" is the style's own user name, so messages from that sender count as the user's own.
        Notification.MessagingStyle style = new Notification.MessagingStyle("Io")
                .setConversationTitle("Famiglia");
        for (Notification.MessagingStyle.Message message : messages) style.addMessage(message);
        post(Rule.BUSINESS, new Notification.Builder(app, "c").setStyle(style).build());
    }

    private static Notification.MessagingStyle.Message message(String text, long at, String sender) {
        return new Notification.MessagingStyle.Message(text, at, sender);
    }

    /**
     * Entries come back in load order, newest first, each formatted as sender and text.
     */
    private List<String> archived() {
        ArrayList<String> out = new ArrayList<>();
        for (PreviewArchiveStore.Entry entry : PreviewArchiveStore.load(app)) {
            out.add(entry.sender + ": " + entry.text);
        }
        return out;
    }

    @Test
    public void messagingStyleMessagesAreCapturedSkippingOwnOnesNewestFirst() throws Exception {
        postChat(message("Ciao", now - 3000, "Anna"), message("Arrivo", now - 2000, "Io"),
                message("", now - 1000, "Bruno")
                        .setData("image/jpeg", Uri.parse("content://media/1")));
        // The user's own message is skipped, and the empty message with image data is stored with
        // the placeholder symbol; the conversation title is kept as well.
        assertEquals(Arrays.asList("Bruno: ♪", "Anna: Ciao"), archived());
        assertEquals("Famiglia", PreviewArchiveStore.load(app).get(0).conversation);

        postChat(message("Arrivo", now, "Io"));
        post("org.telegram.messenger", new Notification.Builder(app, "c")
                .setContentTitle("Anna").setContentText("Altrove").build());
        postText("WhatsApp", "Controllo nuovi messaggi in corso");
        // None of these three posts adds an entry: one holds only the user's own message, one
        // comes from a package outside the rule constants, and the third has a title and text the
        // store skips.
        assertEquals(2, PreviewArchiveStore.load(app).size());
    }

    @Test
    public void summaryFallbackTakesTheLatestLine() throws Exception {
        post(Rule.WHATSAPP, new Notification.Builder(app, "c").setContentTitle("Carla")
                .setStyle(new Notification.InboxStyle().addLine("primo").addLine("secondo"))
                .build());
        // For an inbox style, the title becomes the sender and only the last line is kept.
        assertEquals(Arrays.asList("Carla: secondo"), archived());
    }

    @Test
    public void selectedFilterKeepsOnlyChosenContacts() throws Exception {
        prefs.edit().putString(PreviewArchiveStore.KEY_FILTER, PreviewArchiveStore.FILTER_SELECTED)
                .commit();
        postText("Anna", "Non scelta");
        // With the selected filter on and nothing selected, nothing is archived.
        assertTrue(archived().isEmpty());

        prefs.edit().putStringSet(PreviewArchiveStore.KEY_SELECTED,
                        new HashSet<>(Arrays.asList("Zeta|+39 333 1234567", "Nessuno|123", "🙂!|")))
                .putString(PreviewArchiveStore.KEY_MANUAL, " , Team A!").commit();
        // The title matches the manual entry even though that entry has a trailing '!' and the
        // list has a blank item.
        postText("Team A", "Dal gruppo");
        // The digits in the title match a selected number written with spaces, so spacing in
        // numbers is ignored.
        postText("Marco +393331234567", "Per numero");
        // A three-digit number is not enough to match the selected entry holding the same digits.
        postText("Ugo 123", "Chiave corta");
        assertEquals(Arrays.asList("Team A: Dal gruppo", "Marco +393331234567: Per numero"),
                archived());
    }

    @Test
    public void duplicatesWithinAMinuteOrOfTheSameMediaAreKeptOnce() throws Exception {
        Uri photo = Uri.parse("content://media/7");
        // The second "ciao " is 45 s after the first and differs only in case and trailing space,
        // so it is dropped; the one at −10 s comes later and is kept.
        postChat(message("Ciao", now - 120_000, "Anna"), message("ciao ", now - 75_000, "Anna"),
                message("Ciao", now - 10_000, "Anna"),
                message("", now - 100_000, "Anna").setData("image/png", photo));
        // A repeat 1 s after a kept message is dropped, and so is a new text that carries the same
        // media URI.
        postChat(message("Ciao", now - 119_000, "Anna"),
                message("Foto", now, "Anna").setData("image/png", photo));
        assertEquals(Arrays.asList("Anna: Ciao", "Anna: ♪", "Anna: Ciao"), archived());
    }

    @Test
    public void oldEntriesArePrunedAndTheArchiveCanBeEditedOrCleared() throws Exception {
        postChat(message("Vecchio", now - 2 * PreviewArchiveStore.DAY, "Anna"),
                message("Recente", now - 1000, "Anna"), message("Nuovo", now, "Bruno"));
        // The default duration still keeps the two-day-old entry.
        assertEquals(3, archived().size());
        prefs.edit().putLong(PreviewArchiveStore.KEY_DURATION, PreviewArchiveStore.DAY)
                .putBoolean(PreviewArchiveStore.KEY_HIDE_TEXT, true).commit();
        // With the duration set to one day, load drops the older entry, and turning on hide-text
        // does not change the text load returns.
        assertEquals(Arrays.asList("Bruno: Nuovo", "Anna: Recente"), archived());
        assertEquals(PreviewArchiveStore.DAY, PreviewArchiveStore.duration(app));
        assertTrue(PreviewArchiveStore.hideText(app));

        // Removes the newest entry by its id, leaving the other one.
        PreviewArchiveStore.remove(app, PreviewArchiveStore.load(app).get(0).id);
        assertEquals(Arrays.asList("Anna: Recente"), archived());
        PreviewArchiveStore.clear(app);
        assertTrue(archived().isEmpty());
    }
}
