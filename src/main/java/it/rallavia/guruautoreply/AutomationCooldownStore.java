/*
 * Throttles automated actions per rule and contact: a claim stamps the time under a key hashed
 * from the rule and normalised contact, and later claims inside the cooldown window are refused.
 * Claims, lookups and rollbacks share one lock, so within this process a check and its write
 * happen together. rollback undoes a claim only while the stamp is still the one that claim wrote.
 * A second file keeps per-contact end times for a rule, which activeStatuses lists and prunes once
 * they pass.
 */
package it.rallavia.guruautoreply;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AutomationCooldownStore {
    private static final String PREFS = "automation_cooldowns";
    private static final String STATUS_PREFS = "automation_cooldown_status";
    private static final long HOUR_MS = 60L * 60L * 1000L;
    private static final Object LOCK = new Object();

    /**
     * Returns true and stores nothing when the contact is blank or hours is zero or negative.
     * Example with hours 2 (7,200,000 ms) and a stamp at 1,000,000: a claim at now 5,000,000 is
     * refused because it is below 8,200,000, while one at 9,000,000 succeeds and restamps the key.
     */
    public static boolean tryClaim(Context context, String rule, String contact, int hours, long now) {
        String key = key(rule, contact);
        long cooldown = Math.max(0, hours) * HOUR_MS;
        if (key == null || cooldown == 0L) return true;
        synchronized (LOCK) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long last = preferences.getLong(key, 0L);
            if (last > 0L && now < last + cooldown) return false;
            SharedPreferences.Editor editor = preferences.edit().putLong(key, now);
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                if (entry.getValue() instanceof Long && now - (Long) entry.getValue() > 12L * HOUR_MS)
                    editor.remove(entry.getKey());
            }
            editor.putLong(key, now).apply();
        }
        return true;
    }

    /**
     * Returns the cooldown's end time while it is still in the future, else 0, which also covers a
     * missing stamp and a disabled cooldown.
     */
    public static long activeUntil(Context context, String rule, String contact, int hours, long now) {
        String key = key(rule, contact);
        long cooldown = Math.max(0, hours) * HOUR_MS;
        if (key == null || cooldown == 0L) return 0L;
        synchronized (LOCK) {
            long last = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(key, 0L);
            long until = last + cooldown;
            return last > 0L && until > now ? until : 0L;
        }
    }

    /**
     * Comparing with claimedAt leaves a newer claim's stamp in place, so passing the now given to
     * tryClaim undoes only that claim.
     */
    public static void rollback(Context context, String rule, String contact, int hours, long claimedAt) {
        String key = key(rule, contact);
        if (key == null || hours <= 0) return;
        synchronized (LOCK) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (preferences.getLong(key, 0L) == claimedAt)
                preferences.edit().remove(key).apply();
        }
    }

    public static void recordStatusUntil(Context context, String rule, String contact, long until) {
        // A blank contact or a non-positive end time is ignored.
        if (contact == null || contact.trim().isEmpty() || until <= 0L) return;
        // The key joins the rule prefix, the hash of the trimmed, lower-cased contact, and an
        // _until suffix, the same shape activeStatuses filters on.
        String key = statusPrefix(rule) + digest(contact.trim().toLowerCase(Locale.ROOT));
        context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE)
            .edit().putLong(key + "_until", until).apply();
    }

    /**
     * Reading has a side effect: entries at or before now are deleted in one apply. Results hold
     * only end times, earliest first; other rules' entries are skipped by the prefix.
     */
    public static List<Status> activeStatuses(Context context, String rule, long now) {
        String prefix = statusPrefix(rule);
        SharedPreferences preferences = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        Map<String, ?> all = preferences.getAll();
        List<Status> statuses = new ArrayList<>();
        SharedPreferences.Editor editor = preferences.edit();
        boolean changed = false;
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(prefix) || !key.endsWith("_until") || !(entry.getValue() instanceof Long)) continue;
            long until = (Long) entry.getValue();
            if (until <= now) {
                editor.remove(key);
                changed = true;
                continue;
            }
            statuses.add(new Status(until));
        }
        if (changed) editor.apply();
        statuses.sort((first, second) -> Long.compare(first.until, second.until));
        return statuses;
    }

    private static String key(String rule, String contact) {
        if (contact == null || contact.trim().isEmpty()) return null;
        // Whitespace runs collapse to one space after trimming and lower-casing, so "  Foo  BAR "
        // and "foo bar" share a key; rule and contact are joined with | before hashing.
        String normalized = contact.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        return "sender_" + digest(rule + "|" + normalized);
    }

    private static String statusPrefix(String rule) {
        return "rule_" + digest(rule) + "_contact_";
    }

    /**
     * SHA-256 as lowercase hex, two digits per byte; if the digest throws, the string's hashCode
     * in hex is used instead.
     */
    private static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b));
            return out.toString();
        } catch (Exception ignored) {
            return Integer.toHexString(value.hashCode());
        }
    }

    private AutomationCooldownStore() {
    }

    public static final class Status {
        public final long until;

        private Status(long until) {
            this.until = until;
        }
    }
}
