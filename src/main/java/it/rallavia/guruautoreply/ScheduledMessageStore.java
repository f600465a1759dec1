/*
 * Keeps scheduled messages as one JSON array string under a single SharedPreferences key, and
 * offers listing, lookup by id, insert-or-replace and delete. Every call reads the whole array
 * through load, and upsert and delete rewrite it whole through save, so each change is a
 * read-modify-write with no locking between callers.
 */
package it.rallavia.guruautoreply;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class ScheduledMessageStore {
    private static final String PREFS = "scheduled_messages";
    private static final String DATA = "data";

    private ScheduledMessageStore() {
    }

    public static List<ScheduledMessage> load(Context context) {
        ArrayList<ScheduledMessage> messages = new ArrayList<>();
        // An entry that fails to parse is skipped and the rest are returned, so a save after an
        // upsert or delete keeps them. An unreadable value yields an empty list.
        try {
            JSONArray array = new JSONArray(
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .getString(DATA, "[]")
            );
            for (int i = 0; i < array.length(); i++) {
                try { messages.add(ScheduledMessage.parse(array.getJSONObject(i))); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {
        }
        return messages;
    }

    /**
     * Searches linearly by id and returns the first match; a null id or no match gives null.
     */
    public static ScheduledMessage find(Context context, String id) {
        if (id == null) return null;
        for (ScheduledMessage message : load(context)) {
            if (id.equals(message.id)) return message;
        }
        return null;
    }

    /**
     * Replaces the first entry with the same id in place, keeping its position, or else appends
     * the message.
     */
    public static void upsert(Context context, ScheduledMessage message) {
        List<ScheduledMessage> messages = load(context);
        boolean replaced = false;
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).id.equals(message.id)) {
                messages.set(i, message);
                replaced = true;
                break;
            }
        }
        if (!replaced) messages.add(message);
        save(context, messages);
    }

    public static void delete(Context context, String id) {
        List<ScheduledMessage> messages = load(context);
        // Removes every entry with this id; an unknown id still rewrites the list unchanged.
        messages.removeIf(message -> message.id.equals(id));
        save(context, messages);
    }

    public static void save(Context context, List<ScheduledMessage> messages) {
        JSONArray out = new JSONArray();
        for (ScheduledMessage message : messages) {
            out.put(message.json());
        }
        // commit writes synchronously, so a load right after this sees the new array.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(DATA, out.toString())
                .commit();
    }
}
