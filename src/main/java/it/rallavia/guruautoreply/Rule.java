/*
 * Holds one immutable automation rule: the app packages it applies to, the trigger event and text,
 * the reply, recipient filtering and a cooldown, plus conversion to and from JSON. The shorter
 * constructors chain into the full one, each supplying defaults for the arguments it omits. The
 * full constructor replaces nulls and unsupported values with fallbacks. parse reads the same keys
 * that json writes and infers the event type and recipient mode when they are absent.
 */
package it.rallavia.guruautoreply;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stored automation rule.
 */
public final class Rule {
    /**
     * Package identifiers that can appear as entries of packageName and be matched with
     * targetsPackage.
     */
    public static final String WHATSAPP = "com.whatsapp";
    public static final String BUSINESS = "com.whatsapp.w4b";

    public final String id;
    public final String packageName;
    public final String eventType;
    public final String contains;
    public final String reply;
    public final boolean enabled;
    public final String replyId;
    public final String replyName;
    public final String keywordMode;
    public final boolean signatureEnabled;
    /**
     * Copied on construction, so later changes to the caller's list do not reach the rule.
     */
    public final List<String> recipients;
    public final String recipientMode;
    public final int cooldownHours;

    public Rule(String id, String packageName, String contains, String reply, boolean enabled) {
        this(id, packageName, "keyword", contains, reply, enabled);
    }

    /**
     * Defaults: empty replyId, name "Risposta precedente", keywordMode "any", no recipients and
     * mode "all". The signature is on only when eventType is "voice".
     */
    public Rule(String id, String packageName, String eventType, String contains, String reply, boolean enabled) {
        this(id, packageName, eventType, contains, reply, enabled, "",
                "Risposta precedente", "any", "voice".equals(eventType), new ArrayList<String>(), "all");
    }

    public Rule(String id, String packageName, String eventType, String contains, String reply, boolean enabled,
                String replyId, String replyName, String keywordMode, boolean signatureEnabled,
                List<String> recipients) {
        // The mode follows the list: a null or empty list gives "all", and any entries give
        // "include".
        this(id, packageName, eventType, contains, reply, enabled, replyId, replyName, keywordMode, signatureEnabled,
                recipients, recipients == null || recipients.isEmpty() ? "all" : "include");
    }

    public Rule(String id, String packageName, String eventType, String contains, String reply, boolean enabled,
                String replyId, String replyName, String keywordMode, boolean signatureEnabled,
                List<String> recipients, String recipientMode) {
        // Rules built through this constructor have no cooldown.
        this(id, packageName, eventType, contains, reply, enabled, replyId, replyName, keywordMode,
                signatureEnabled, recipients, recipientMode, 0);
    }

    public Rule(String id, String packageName, String eventType, String contains, String reply, boolean enabled,
                String replyId, String replyName, String keywordMode, boolean signatureEnabled,
                List<String> recipients, String recipientMode, int cooldownHours) {
        this.id = id;
        this.packageName = packageName;
        this.eventType = eventType;
        this.contains = contains;
        this.reply = reply;
        this.enabled = enabled;
        this.replyId = replyId == null ? "" : replyId;
        // An empty name is treated like null, so "" becomes "Risposta".
        this.replyName = replyName == null || replyName.isEmpty() ? "Risposta" : replyName;
        this.keywordMode = keywordMode == null ? "any" : keywordMode;
        this.signatureEnabled = signatureEnabled;
        this.recipients = recipients == null ? new ArrayList<String>() : new ArrayList<>(recipients);
        // Any other mode string, including null, falls back to "all".
        this.recipientMode = "include".equals(recipientMode) || "exclude".equals(recipientMode)
                ? recipientMode : "all";
        // Only 1, 3, 6 and 12 hours are accepted; anything else disables the cooldown.
        this.cooldownHours = cooldownHours == 1 || cooldownHours == 3
                || cooldownHours == 6 || cooldownHours == 12 ? cooldownHours : 0;
    }

    public boolean targetsPackage(String value) {
        // packageName is a comma-separated list matched exactly and case-sensitively after
        // trimming. For example, "com.whatsapp, com.whatsapp.w4b" matches both constants. value
        // must be non-null.
        for (String item : packageName.split(",")) {
            if (value.equals(item.trim())) return true;
        }
        return false;
    }

    public JSONObject json() {
        JSONObject object = new JSONObject();
        // put is declared to throw JSONException. Any exception is swallowed and the object built
        // so far is returned.
        try {
            object.put("id", id);
            object.put("package", packageName);
            object.put("event", eventType);
            object.put("contains", contains);
            object.put("reply", reply);
            object.put("enabled", enabled);
            object.put("replyId", replyId);
            object.put("replyName", replyName);
            object.put("keywordMode", keywordMode);
            object.put("signatureEnabled", signatureEnabled);
            object.put("recipientMode", recipientMode);
            object.put("cooldownHours", cooldownHours);
            JSONArray recipients = new JSONArray();
            for (String recipient : this.recipients) recipients.put(recipient);
            object.put("recipients", recipients);
        } catch (Exception ignored) {
        }
        return object;
    }

    public static Rule parse(JSONObject object) {
        String contains = object.optString("contains");
        // "event" takes precedence, and "eventType" is read only when "event" is missing.
        String eventType = object.optString("event", object.optString("eventType", ""));
        if (eventType.isEmpty()) {
            String comparable = contains.toLowerCase(Locale.ROOT);
            // The type is inferred case-insensitively from the trigger text. For example,
            // "Messaggio VOCALE" lowercases to contain "vocal" and yields "voice", while "ciao"
            // yields "keyword".
            eventType = comparable.contains("vocal") || comparable.contains("voice") ? "voice" : "keyword";
        }
        JSONArray array = object.optJSONArray("recipients");
        List<String> recipients = new ArrayList<>();
        if (array != null) {
            for (int index = 0; index < array.length(); index++) {
                // Entries are read as strings, and empty ones are dropped, so they never count
                // towards inferring "include".
                String recipient = array.optString(index, "");
                if (!recipient.isEmpty()) recipients.add(recipient);
            }
        }
        // A missing "enabled" means enabled. The signature defaults on for voice rules. Without a
        // "recipientMode" key, the mode is inferred from whether any recipients survived. The
        // cooldown still passes the constructor's filter, so a stored 2 becomes 0.
        return new Rule(
                object.optString("id"),
                object.optString("package"),
                eventType,
                contains,
                object.optString("reply"),
                object.optBoolean("enabled", true),
                object.optString("replyId"),
                object.optString("replyName", "Risposta precedente"),
                object.optString("keywordMode", "any"),
                object.optBoolean("signatureEnabled", "voice".equals(eventType)),
                recipients,
                object.has("recipientMode")
                        ? object.optString("recipientMode", "all")
                        : recipients.isEmpty() ? "all" : "include",
                object.optInt("cooldownHours", 0)
        );
    }
}
