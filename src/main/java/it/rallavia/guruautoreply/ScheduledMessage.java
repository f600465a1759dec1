/*
 * A message to send to a list of recipients through an app package at scheduledAt, with reminder
 * and sound settings. Its three progress flags (armed, reminderNotified, dueNotified) are the only
 * mutable fields and are stored in the JSON with the rest. Both public constructors start all
 * three as false; only parse can restore them as true.
 */
package it.rallavia.guruautoreply;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScheduledMessage {
    public final String id;
    public final List<String> recipients;
    public final String packageName;
    public final String message;
    public final long scheduledAt;
    public final int reminderMinutes;
    public final boolean soundAndVibration;
    public final String soundUri;
    /**
     * These three flags are changed in place on the object and survive a save and reload through
     * json() and parse.
     */
    public boolean reminderNotified;
    public boolean dueNotified;
    public boolean armed;

    public ScheduledMessage(String id, List<String> recipients, String packageName,
            String message, long scheduledAt, int reminderMinutes, boolean soundAndVibration) {
        this(id, recipients, packageName, message, scheduledAt, reminderMinutes, soundAndVibration, null);
    }

    public ScheduledMessage(String id, List<String> recipients, String packageName,
            String message, long scheduledAt, int reminderMinutes, boolean soundAndVibration,
            String soundUri) {
        this(id, recipients, packageName, message, scheduledAt, reminderMinutes, soundAndVibration, soundUri, false, false, false);
    }

    private ScheduledMessage(String id, List<String> recipients, String packageName,
            String message, long scheduledAt, int reminderMinutes, boolean soundAndVibration,
            String soundUri, boolean armed, boolean reminderNotified, boolean dueNotified) {
        this.id = id;
        // The recipients are copied, so later changes to the caller's list do not alter this
        // message.
        this.recipients = new ArrayList<>(recipients);
        this.packageName = packageName;
        this.message = message;
        this.scheduledAt = scheduledAt;
        this.reminderMinutes = reminderMinutes;
        this.soundAndVibration = soundAndVibration;
        this.soundUri = soundUri;
        this.armed = armed;
        this.reminderNotified = reminderNotified;
        this.dueNotified = dueNotified;
    }

    public JSONObject json() {
        JSONObject item = new JSONObject();
        JSONArray rs = new JSONArray();
        for (String r : recipients) rs.put(r);
        try {
            item.put("id", id);
            item.put("recipients", rs);
            item.put("packageName", packageName);
            item.put("message", message);
            item.put("scheduledAt", scheduledAt);
            item.put("reminderMinutes", reminderMinutes);
            item.put("soundAndVibration", soundAndVibration);
            // Null and empty URIs are both left out, so each comes back from parse as null.
            if (soundUri != null && !soundUri.isEmpty()) {
                item.put("soundUri", soundUri);
            }
            item.put("armed", armed);
            item.put("reminderNotified", reminderNotified);
            item.put("dueNotified", dueNotified);
        } catch (Exception ignored) {}
        return item;
    }

    /**
     * Throws when recipients, id, packageName, message or scheduledAt is missing or of the wrong
     * type; the other fields default to 5 reminder minutes, sound and vibration on, and every flag
     * false.
     */
    public static ScheduledMessage parse(JSONObject item) throws Exception {
        JSONArray rs = item.getJSONArray("recipients");
        List<String> recipients = new ArrayList<>();
        for (int i = 0; i < rs.length(); i++) recipients.add(rs.getString(i));
        // isNull is true for both a missing key and a JSON null, and either gives a null URI.
        String uri = item.isNull("soundUri") ? null : item.optString("soundUri", null);
        return new ScheduledMessage(item.getString("id"), recipients, item.getString("packageName"),
            item.getString("message"), item.getLong("scheduledAt"), item.optInt("reminderMinutes", 5),
            item.optBoolean("soundAndVibration", true), uri, item.optBoolean("armed", false), item.optBoolean("reminderNotified", false), item.optBoolean("dueNotified", false));
    }
}
