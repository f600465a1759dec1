/*
 * Loads auto-reply rules from a private preferences entry holding a JSON array, then runs two
 * repair passes against the saved replies before returning the list. Each pass rewrites the list
 * and saves it only when it changed at least one rule, so a plain load can write to preferences.
 * The first pass re-links rules whose reply id matches no saved reply, using a unique
 * case-insensitive name match. The second pass re-links keyword rules that share a reply with a
 * voice rule, picking the saved reply whose name shares the most words with the keyword trigger.
 */
package it.rallavia.guruautoreply;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

public final class RuleStore {
    private static final String PREFS = "rules";

    private RuleStore() {}

    public static List<Rule> load(Context context) {
        List<Rule> rules = new ArrayList<>();
        // A rule that fails to parse is skipped; the others are kept, so a repair that saves
        // them does not drop the rules stored after it.
        try {
            // A missing entry reads as "[]" and gives an empty list; malformed JSON is caught
            // below and also ends with whatever rules were parsed so far.
            String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("data", "[]");
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                try { rules.add(Rule.parse(array.getJSONObject(i))); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {
        }
        // The id repair runs first, so the keyword pass sees replyIds that were just re-linked;
        // each pass reloads the saved replies itself.
        repairMissingReplyIds(context, rules);
        repairKeywordReplyAssociations(context, rules);
        return rules;
    }

    private static void repairMissingReplyIds(Context context, List<Rule> rules) {
        List<SavedReply> saved = SavedReplyStore.load(context);
        // With no saved replies there is nothing to match against, and the rules stay as loaded.
        if (saved.isEmpty()) return;
        boolean changed = false;
        for (int i = 0; i < rules.size(); i++) {
            Rule old = rules.get(i);
            // Blank reply names and the two fixed labels are never re-linked by name.
            if (old.replyName.trim().isEmpty() || "Risposta".equals(old.replyName) || "Risposta precedente".equals(old.replyName)) continue;
            boolean validId = false;
            for (SavedReply item : saved) {
                if (old.replyId.equals(item.id)) {
                    validId = true;
                    break;
                }
            }
            if (validId) continue;
            SavedReply match = null;
            boolean ambiguous = false;
            // The name must match exactly one saved reply: " Saluti " matches a saved "saluti",
            // but two saved replies named "Saluti" make it ambiguous and the rule is left alone.
            for (SavedReply item : saved) {
                if (old.replyName.trim().equalsIgnoreCase(item.name.trim())) {
                    if (match != null) {
                        ambiguous = true;
                        break;
                    }
                    match = item;
                }
            }
            if (match == null || ambiguous) continue;
            // Every other field is copied; only reply text, id and name come from the matched
            // saved reply.
            rules.set(i, new Rule(old.id, old.packageName, old.eventType, old.contains,
                    match.text, old.enabled, match.id, match.name, old.keywordMode,
                    old.signatureEnabled, old.recipients, old.recipientMode, old.cooldownHours));
            changed = true;
        }
        if (changed) save(context, rules);
    }

    private static void repairKeywordReplyAssociations(Context context, List<Rule> rules) {
        List<SavedReply> saved = SavedReplyStore.load(context);
        if (saved.isEmpty()) return;
        boolean changed = false;
        for (int i = 0; i < rules.size(); i++) {
            Rule rule = rules.get(i);
            if (!"keyword".equals(rule.eventType) || !isAlsoUsedByVoiceRule(rule, rules)) continue;
            Set<String> triggerTokens = tokens(rule.contains);
            // A trigger needs at least two distinct words, since a match below needs an overlap of
            // two.
            if (triggerTokens.size() < 2) continue;
            SavedReply best = null;
            // The current reply name sets the bar, so a candidate must strictly beat it: for
            // trigger "orari apertura negozio" and current name "Voce" (score 0), "Orari apertura"
            // wins with 2, but a second "Apertura negozio" also scoring 2 marks it ambiguous.
            int bestScore = tokenOverlap(rule.replyName, triggerTokens);
            boolean ambiguous = false;
            for (SavedReply reply : saved) {
                int score = tokenOverlap(reply.name, triggerTokens);
                // A strictly higher score clears any earlier tie, so only a tie at the final best
                // score blocks the change.
                if (score > bestScore) { best = reply; bestScore = score; ambiguous = false; }
                else if (score >= 2 && score == bestScore) ambiguous = true;
            }
            // A rule already pointing at the winning reply is not rewritten, which keeps changed
            // false and avoids a needless save.
            if (best == null || bestScore < 2 || ambiguous || best.id.equals(rule.replyId)) continue;
            rules.set(i, new Rule(rule.id, rule.packageName, rule.eventType, rule.contains,
                    best.text, rule.enabled, best.id, best.name, rule.keywordMode,
                    rule.signatureEnabled, rule.recipients, rule.recipientMode, rule.cooldownHours));
            changed = true;
        }
        if (changed) save(context, rules);
    }

    /**
     * Replies match by id when the keyword rule has one; only when both ids are empty does a
     * case-insensitive name comparison decide.
     */
    private static boolean isAlsoUsedByVoiceRule(Rule keywordRule, List<Rule> rules) {
        for (Rule rule : rules) if ("voice".equals(rule.eventType)) {
            if (!keywordRule.replyId.isEmpty() && keywordRule.replyId.equals(rule.replyId)) return true;
            if (keywordRule.replyId.isEmpty() && rule.replyId.isEmpty() && keywordRule.replyName.equalsIgnoreCase(rule.replyName)) return true;
        }
        return false;
    }

    /**
     * Counts distinct words of value that occur in the trigger; repeats in value count once
     * because tokens returns a set.
     */
    private static int tokenOverlap(String value, Set<String> trigger) {
        int result = 0;
        for (String token : tokens(value)) if (trigger.contains(token)) result++;
        return result;
    }

    private static Set<String> tokens(String value) {
        Set<String> result = new HashSet<>();
        if (value == null) return result;
        // Lowercasing with the root locale keeps results independent of the device language;
        // splitting on runs of non-letters and non-digits turns "Ciao, Mondo!" into {ciao, mondo}.
        for (String token : value.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            // A leading separator produces an empty first piece, which is dropped here.
            if (!token.isEmpty()) result.add(token);
        }
        return result;
    }

    /**
     * Replaces the whole stored array with the given list; apply() writes to disk asynchronously.
     */
    public static void save(Context context, List<Rule> rules) {
        JSONArray array = new JSONArray();
        for (Rule rule : rules) array.put(rule.json());
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("data", array.toString()).apply();
    }
}
