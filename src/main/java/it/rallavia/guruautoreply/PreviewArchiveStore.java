/*
 * Turns WhatsApp notifications into archived messages and serves them back. captureAsync queues
 * capture on WRITER. capture takes MessagingStyle messages, or the plain title and text when no
 * structured messages exist, then drops entries outside the selection filter. It merges the rest
 * into the stored list through SeenMessages, prunes expired entries and writes the list back.
 * load, remove and clear work on the same JSON string. load prunes and rewrites only when
 * something was dropped, and it returns the list newest first. canonical and hash feed both
 * message ids and duplicate keys.
 */
package it.rallavia.guruautoreply;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Archive of WhatsApp notification messages, stored as one JSON array string in SharedPreferences.
 * Stored order is oldest first. Captures run one at a time on WRITER; reads and writes of the
 * list lock the class, so a capture cannot write back entries removed or cleared meanwhile.
 */
final class PreviewArchiveStore {
    static final String PREFS = "preview_archive";
    static final String KEY_ITEMS = "items";
    static final String KEY_DURATION = "duration_ms";
    static final String KEY_FILTER = "filter";
    static final String FILTER_ALL = "all";
    /**
     * FILTER_SELECTED and KEY_SELECTED share the text "selected", but one is a value of KEY_FILTER
     * and the other is its own preference key.
     */
    static final String FILTER_SELECTED = "selected";
    static final String KEY_MANUAL = "manual";
    static final String KEY_SELECTED = "selected";
    static final String KEY_HIDE_TEXT = "hide_text";
    static final long DAY = 24L * 60L * 60L * 1000L;
    /**
     * A duration of 0 or less disables pruning in pruneExpired, so FOREVER keeps entries
     * indefinitely.
     */
    static final long FOREVER = 0L;
    /**
     * Text messages from the same sender with the same text are counted once when their timestamps
     * are at most a minute apart.
     */
    private static final long DUPLICATE_WINDOW_MS = 60000L;
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor();
    private PreviewArchiveStore() {}

    static void captureAsync(Context context, StatusBarNotification sbn) {
        if (context == null || sbn == null) return;
        String packageName = sbn.getPackageName();
        if (!"com.whatsapp".equals(packageName) && !"com.whatsapp.w4b".equals(packageName)) return;
        // The queued task keeps the application context rather than the caller's.
        Context appContext = context.getApplicationContext();
        // A RuntimeException from capture is dropped without being reported to the caller.
        WRITER.execute(() -> { try { capture(appContext, sbn); } catch (RuntimeException ignored) {} });
    }

    private static synchronized void capture(Context context, StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();
        Notification n = sbn.getNotification();
        if (n == null || n.extras == null) return;
        String self = string(n.extras.getCharSequence("android.selfDisplayName"));
        String conversation = string(n.extras.getCharSequence("android.conversationTitle"));
        // The chat name prefers the conversation title and falls back to the notification title.
        String chat = conversation.isEmpty()
                ? string(n.extras.getCharSequence("android.title")) : conversation;
        List<Entry> captured = new ArrayList<>();
        // Once structured messages exist, the plain-text fallback is skipped even if all of them
        // are filtered out as own or empty.
        boolean hasStructuredMessages = false;
        try {
            List<Notification.MessagingStyle.Message> messages =
                    Notification.MessagingStyle.Message.getMessagesFromBundleArray(
                            n.extras.getParcelableArray("android.messages"));
            hasStructuredMessages = messages != null && !messages.isEmpty();
            if (messages != null) for (Notification.MessagingStyle.Message m : messages) {
                if (m == null) continue;
                // A message with no sender is attributed to the chat name, and messages whose
                // sender equals the self name, ignoring case, are skipped.
                String sender = m.getSender() == null ? chat : m.getSender().toString().trim();
                if (sender.isEmpty() || !self.isEmpty() && self.equalsIgnoreCase(sender)) continue;
                CharSequence raw = m.getText();
                String text = raw == null ? "" : raw.toString().trim();
                // Media-only messages get "♪" as text so the empty-text check below keeps them.
                if (text.isEmpty() && m.getDataUri() != null) text = "♪";
                if (text.isEmpty()) continue;
                long timestamp = m.getTimestamp() > 0L ? m.getTimestamp() : sbn.getPostTime();
                // A non-empty media hash becomes the message's only duplicate key in SeenMessages.
                String mediaHash = m.getDataUri() == null ? "" : hash(m.getDataUri().toString());
                String id = messageId(packageName, timestamp, sender, text, chat, mediaHash);
                captured.add(new Entry(id, packageName, sender, chat, text, timestamp, mediaHash));
            }
        } catch (RuntimeException ignored) {}
        if (captured.isEmpty() && !hasStructuredMessages) {
            String singleText = string(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            // With several text lines, only the last one is archived.
            String latestText = lines != null && lines.length > 0
                    ? string(lines[lines.length - 1]) : singleText;
            String androidTitle = string(n.extras.getCharSequence(Notification.EXTRA_TITLE));
            // Status texts and notifications without a chat name are not archived.
            if (!latestText.isEmpty() && !isServiceStatus(androidTitle, latestText) && !chat.isEmpty()) {
                String id = messageId(packageName, sbn.getPostTime(), chat, latestText, chat, "");
                captured.add(new Entry(id, packageName, chat, chat, latestText, sbn.getPostTime(), ""));
            }
        }
        if (captured.isEmpty()) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String filter = prefs.getString(KEY_FILTER, FILTER_ALL);
        Set<String> selected = prefs.getStringSet(KEY_SELECTED, Collections.emptySet());
        List<String> selectors = new ArrayList<>(selected);
        String manualSelectors = prefs.getString(KEY_MANUAL, "");
        if (FILTER_SELECTED.equals(filter)) {
            selectors.addAll(splitManual(manualSelectors));
            // In selected mode with no saved or manual selectors, nothing is archived.
            if (selectors.isEmpty()) return;
            captured.removeIf(e -> !matchesSelection(e, selectors));
        }
        if (captured.isEmpty()) return;
        ArrayList<Entry> items = readItems(prefs.getString(KEY_ITEMS, "[]"));
        SeenMessages seen = new SeenMessages();
        // Seeding with stored entries first drops new messages that repeat stored ones, and also
        // repeats within the same batch.
        for (Entry existing : items) seen.addIfNew(existing);
        for (Entry added : captured) if (seen.addIfNew(added)) items.add(added);
        pruneExpired(items, prefs.getLong(KEY_DURATION, FOREVER), System.currentTimeMillis());
        // L'archivio resta sempre cronologico, dal meno recente al più recente.
        items.sort(Comparator.comparingLong(e -> e.timestamp));
        writeItems(prefs, items);
    }

    static synchronized List<Entry> load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = prefs.getString(KEY_ITEMS, "[]");
        ArrayList<Entry> items = readItems(raw);
        // Non riscrivere l'archivio quando nessun elemento viene scartato.
        boolean changed = storedItemCount(raw) != items.size();
        changed |= pruneExpired(items, prefs.getLong(KEY_DURATION, FOREVER),
                System.currentTimeMillis());
        if (changed) writeItems(prefs, items);
        // Storage stays oldest first, but callers receive newest first.
        items.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));
        return items;
    }

    static synchronized void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_ITEMS, "[]").apply();
    }

    static synchronized void remove(Context context, String id) {
        if (context == null || id == null || id.isEmpty()) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ArrayList<Entry> items = readItems(prefs.getString(KEY_ITEMS, "[]"));
        // Nothing is written when no entry has this id.
        if (!items.removeIf(e -> id.equals(e.id))) return;
        writeItems(prefs, items);
    }

    static boolean hideText(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_HIDE_TEXT, false);
    }

    static long duration(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_DURATION, FOREVER);
    }

    private static boolean pruneExpired(List<Entry> items, long duration, long now) {
        if (duration <= 0L) return false;
        // With a duration set, entries with no positive timestamp are always removed. An entry
        // exactly one DAY old is removed under a DAY duration, because the check is >=.
        return items.removeIf(e -> e.timestamp <= 0L || now - e.timestamp >= duration);
    }

    private static ArrayList<Entry> readItems(String raw) {
        ArrayList<Entry> out = new ArrayList<>();
        SeenMessages seen = new SeenMessages();
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;
                Entry entry = Entry.fromJson(object);
                // The try wraps the whole loop, so a parse error keeps the entries read before it,
                // and unparsable JSON gives an empty list.
                if (!entry.text.trim().isEmpty() && seen.addIfNew(entry)) out.add(entry);
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static int storedItemCount(String raw) {
        // Unparsable JSON counts as 0, which matches readItems returning nothing, so load does not
        // rewrite in that case.
        try { return new JSONArray(raw).length(); } catch (Exception ignored) { return 0; }
    }

    private static void writeItems(SharedPreferences prefs, List<Entry> items) {
        JSONArray array = new JSONArray();
        // If any entry fails to serialize, nothing is written and the stored list stays as it was.
        try { for (Entry item : items) array.put(item.toJson()); }
        catch (Exception ignored) { return; }
        prefs.edit().putString(KEY_ITEMS, array.toString()).apply();
    }

    private static boolean matchesSelection(Entry entry, List<String> selectors) {
        String haystack = normalize(entry.sender + " " + entry.conversation);
        for (String selector : selectors) {
            // A selector may be "display|key", split at the first pipe. The key part matches only
            // when it normalizes to at least 7 characters, for example "Team A|abc1234".
            String[] parts = selector.split("\\|", 2);
            // normalize keeps only letters and digits, so "Team A!" matches "teama" as a
            // substring. A name of only emoji or punctuation normalizes to empty and matches none.
            String display = normalize(parts[0]);
            if (!display.isEmpty() && haystack.contains(display)) return true;
            if (parts.length > 1) {
                String stableKey = normalize(parts[1]);
                if (stableKey.length() >= 7 && haystack.contains(stableKey)) return true;
            }
        }
        return false;
    }

    private static List<String> splitManual(String value) {
        ArrayList<String> out = new ArrayList<>();
        // Manual selectors are comma-separated; blank items are dropped and the others are
        // trimmed.
        for (String item : value.split(",")) if (!item.trim().isEmpty()) out.add(item.trim());
        return out;
    }

    private static String normalize(String value) {
        if (value == null) return "";
        return value.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    private static String string(CharSequence value) {
        return value == null ? "" : value.toString().trim();
    }

    /**
     * Empty text always counts as a status. Otherwise only texts under a title of the app's own
     * name that equal a listed phrase, or start with it followed by a space, count as status.
     */
    private static boolean isServiceStatus(String title, String text) {
        String normalizedTitle = canonical(title);
        String normalizedText = canonical(text);
        if (normalizedText.isEmpty()) return true;
        boolean appTitle = normalizedTitle.equals("whatsapp")
                || normalizedTitle.equals("whatsapp business");
        if (!appTitle) return false;
        String[] statuses = {"controllo nuovi messaggi in corso","controllo dei nuovi messaggi in corso","verifica nuovi messaggi in corso","checking for new messages","checking for messages"};
        for (String status : statuses) if (normalizedText.equals(status) || normalizedText.startsWith(status + " ")) return true;
        return false;
    }

    private static final class SeenMessages {
        private final HashMap<String, ArrayList<Long>> textTimes = new HashMap<>();
        private final Set<String> mediaIds = new HashSet<>();

        /**
         * Media entries are deduplicated by package and fingerprint regardless of time. Text
         * entries are deduplicated by package, sender and text within the window: timestamps 1000
         * and 50000 collide, while 1000 and 70000 do not, and a zero timestamp matches only an
         * equal one.
         */
        boolean addIfNew(Entry entry) {
            if (!entry.mediaFingerprint.isEmpty()) {
                return mediaIds.add(entry.packageName + "|" + entry.mediaFingerprint);
            }
            String key = entry.packageName + "|" + canonical(entry.sender)
                    + "|" + canonical(entry.text);
            ArrayList<Long> times = textTimes.get(key);
            if (times != null) for (long time : times) {
                if (entry.timestamp == time || entry.timestamp > 0L && time > 0L
                        && Math.abs(entry.timestamp - time) <= DUPLICATE_WINDOW_MS) return false;
            } else {
                times = new ArrayList<>();
                textTimes.put(key, times);
            }
            times.add(entry.timestamp);
            return true;
        }
    }

    /**
     * The id includes the timestamp and conversation, so the same text at another time or in
     * another chat gets a different id.
     */
    private static String messageId(String packageName, long timestamp, String sender,
            String text, String conversation, String mediaHash) {
        return hash(packageName + "|" + timestamp + "|" + canonical(sender) + "|"
                + canonical(conversation) + "|" + canonical(text) + "|" + mediaHash);
    }

    /**
     * NFC normalization followed by removal of format characters and the two listed ranges lets
     * strings that differ only in those code points compare equal; whitespace runs are then
     * collapsed and the result lowercased.
     */
    private static String canonical(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        Normalizer.normalize(value, Normalizer.Form.NFC).codePoints().forEach(codePoint -> {
            if (Character.getType(codePoint) == Character.FORMAT) return;
            if (codePoint >= 0xFE00 && codePoint <= 0xFE0F) return;
            if (codePoint >= 0xE0100 && codePoint <= 0xE01EF) return;
            out.appendCodePoint(codePoint);
        });
        return out.toString().trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    private static String hash(String value) {
        try {
            byte[] data = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(data.length * 2);
            // Each byte gives two hex digits, so a SHA-256 id is 64 characters long.
            for (byte b : data) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception ignored) { return Integer.toHexString(value.hashCode()); }
    }

    static final class Entry {
        final String id, packageName, sender, conversation, text, mediaFingerprint;
        final long timestamp;
        Entry(String id, String packageName, String sender, String conversation,
              String text, long timestamp, String mediaFingerprint) {
            this.id = id; this.packageName = packageName; this.sender = sender;
            this.conversation = conversation; this.text = text;
            this.timestamp = timestamp; this.mediaFingerprint = mediaFingerprint;
        }
        /**
         * Missing fields become "" or 0, and entries with a timestamp of 0 are then pruned
         * whenever a duration is set.
         */
        static Entry fromJson(JSONObject o) {
            return new Entry(o.optString("id"), o.optString("package"),
                    o.optString("sender"), o.optString("conversation"),
                    o.optString("text"), o.optLong("timestamp"),
                    o.optString("mediaFingerprint"));
        }
        JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject();
            o.put("id", id).put("package", packageName).put("sender", sender)
             .put("conversation", conversation).put("text", text)
             .put("timestamp", timestamp)
             .put("mediaFingerprint", mediaFingerprint);
            return o;
        }
    }
}
