/*
 * An immutable saved reply (id, name, text) with a signature flag, converted to and from JSON.
 * hasSignatureSetting records whether the flag was set explicitly: both public constructors mark
 * it explicit, while parse marks it explicit only when the JSON has the key, so json() writes the
 * key back only in that case.
 */
package it.rallavia.guruautoreply;

import org.json.JSONObject;

public final class SavedReply {
    public final String id;
    public final String name;
    public final String text;
    public final boolean signatureEnabled;
    public final boolean hasSignatureSetting;

    public SavedReply(String id, String name, String text) {
        this(id, name, text, true);
    }

    public SavedReply(String id, String name, String text, boolean signatureEnabled) {
        this(id, name, text, signatureEnabled, true);
    }

    private SavedReply(String id, String name, String text, boolean signatureEnabled, boolean hasSignatureSetting) {
        this.id = id;
        this.name = name;
        this.text = text;
        this.signatureEnabled = signatureEnabled;
        this.hasSignatureSetting = hasSignatureSetting;
    }

    public JSONObject json() {
        JSONObject item = new JSONObject();
        try {
            item.put("id", id);
            item.put("name", name);
            item.put("text", text);
            // Leaving the key out keeps the reply without a setting of its own, so
            // SavedReplyStore.signatureEnabled falls back to the rule's flag.
            if (hasSignatureSetting) item.put("signatureEnabled", signatureEnabled);
        } catch (Exception ignored) {}
        return item;
    }

    public static SavedReply parse(JSONObject item) {
        boolean explicit = item.has("signatureEnabled");
        // optString yields "" for a missing id, name or text.
        return new SavedReply(item.optString("id"), item.optString("name"),
                item.optString("text"), item.optBoolean("signatureEnabled", true), explicit);
    }
}
