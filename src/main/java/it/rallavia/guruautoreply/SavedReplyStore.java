/*
 * Persists saved replies as a JSON array in their own private preferences and looks up a rule's
 * reply text and signature flag by reply id. Each lookup reloads the whole list from preferences.
 */
package it.rallavia.guruautoreply;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class SavedReplyStore {
    private static final String PREFS = "saved_replies";

    private SavedReplyStore() {}

    public static List<SavedReply> load(Context context) {
        List<SavedReply> result = new ArrayList<>();
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String raw = prefs.getString("data", null);
            // Falls back to the "items" key when "data" is absent; save writes only "data", so
            // after the first save that key wins.
            if (raw == null) raw = prefs.getString("items", "[]");
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                try { result.add(SavedReply.parse(array.getJSONObject(i))); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return result;
    }

    public static void save(Context context, List<SavedReply> replies) {
        JSONArray array = new JSONArray();
        for (SavedReply item : replies) array.put(item.json());
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("data", array.toString()).apply();
    }


    /**
     * Returns the text of the saved reply whose id matches the rule's replyId, otherwise the
     * rule's own reply text, including when the id is null, empty or no longer stored.
     */
    public static String resolve(Context context, Rule rule) {
        if (rule.replyId != null && !rule.replyId.isEmpty()) {
            for (SavedReply reply : load(context)) {
                if (rule.replyId.equals(reply.id)) return reply.text;
            }
        }
        return rule.reply;
    }

    public static boolean signatureEnabled(Context context, Rule rule) {
        if (rule.replyId != null && !rule.replyId.isEmpty()) {
            for (SavedReply reply : load(context)) {
                if (rule.replyId.equals(reply.id)) {
                    // The reply's own flag wins only when it was set explicitly; otherwise, and
                    // when no reply matches, the rule's flag applies.
                    return reply.hasSignatureSetting ? reply.signatureEnabled : rule.signatureEnabled;
                }
            }
        }
        return rule.signatureEnabled;
    }
}
