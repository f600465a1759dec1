/*
 * Tests of how rules and saved replies are stored, parsed and linked through the "rules" and
 * "saved_replies" preferences. They cover a save and load round trip, the defaults and checked
 * values that Rule.parse gives old JSON, and how load repairs a rule whose reply id matches no
 * saved reply by looking up the reply's name. They also check that unreadable array elements are
 * skipped and that SavedReplyStore takes a rule's text and signature from its linked reply.
 * Several tests write the preference JSON directly to imitate older or damaged data.
 */
package it.rallavia.guruautoreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RuleStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The fixed arguments include the inline text "testo", a one-name recipient list, the
     * recipient mode "exclude" and a 6-hour cooldown, which the round-trip test checks after
     * loading.
     */
    private static Rule rule(String id, String event, String contains, String replyId, String replyName) {
        return new Rule(id, Rule.WHATSAPP, event, contains, "testo", true, replyId, replyName, "all",
                false, Arrays.asList("Anna"), "exclude", 6);
    }

    private void saveReplies(SavedReply... replies) {
        SavedReplyStore.save(app, Arrays.asList(replies));
    }

    @Test
    public void rulesSaveAndLoadUnchanged() {
        RuleStore.save(app, Arrays.asList(rule("1", "keyword", "ciao", "", "Saluto")));
        Rule loaded = RuleStore.load(app).get(0);
        assertEquals(rule("1", "keyword", "ciao", "", "Saluto").json().toString(),
                loaded.json().toString());
        assertEquals(Arrays.asList("Anna"), loaded.recipients);
        assertEquals("exclude", loaded.recipientMode);
        assertEquals(6, loaded.cooldownHours);
    }

    @Test
    public void legacyJsonGetsDefaultsAndCheckedModes() throws Exception {
        // With no eventType, a trigger containing "Messaggio VOCALE" must make a voice rule. A
        // comma-separated package string must target both packages and nothing else. A blank
        // recipient must be dropped, a missing mode with recipients must become "include", and a
        // voice rule's 5-hour cooldown must become 0.
        Rule voice = Rule.parse(new JSONObject(
                "{\"contains\":\"Messaggio VOCALE\",\"package\":\"com.whatsapp, com.whatsapp.w4b\","
                        + "\"recipients\":[\"Anna\",\"\"],\"cooldownHours\":5}"));
        assertEquals("voice", voice.eventType);
        assertTrue(voice.enabled && voice.signatureEnabled);
        assertEquals("Risposta precedente", voice.replyName);
        assertEquals("any", voice.keywordMode);
        assertEquals(Arrays.asList("Anna"), voice.recipients);
        assertEquals("include", voice.recipientMode);
        assertEquals(0, voice.cooldownHours);
        assertTrue(voice.targetsPackage(Rule.WHATSAPP) && voice.targetsPackage(Rule.BUSINESS));
        assertFalse(voice.targetsPackage("com.whatsapp.other"));

        // An unknown recipient mode must fall back to "all", a keyword rule keeps its 12-hour
        // cooldown, and an empty replyName must become "Risposta", while the voice rule with no
        // name got "Risposta precedente".
        Rule keyword = Rule.parse(new JSONObject("{\"eventType\":\"keyword\",\"contains\":\"voice\","
                + "\"recipientMode\":\"strano\",\"cooldownHours\":12,\"replyName\":\"\"}"));
        assertEquals("keyword", keyword.eventType);
        assertFalse(keyword.signatureEnabled);
        assertEquals("all", keyword.recipientMode);
        assertEquals(12, keyword.cooldownHours);
        assertEquals("Risposta", keyword.replyName);
    }

    @Test
    public void missingReplyIdsAreRepairedByNameUnlessAmbiguousOrPlaceholder() {
        // The name " saluti " must match the rule's "Saluti" despite the spaces and case, so rule
        // 1 gets r1. "Orari" matches both r2 and "orari", so rule 2 keeps its broken id. Rule 3 is
        // left alone because its name is the "Risposta" placeholder.
        saveReplies(new SavedReply("r1", " saluti ", "Ciao a tutti"),
                new SavedReply("r2", "Orari", "9-18"), new SavedReply("r3", "orari", "8-17"));
        RuleStore.save(app, Arrays.asList(rule("1", "keyword", "a", "perso", "Saluti"),
                rule("2", "keyword", "b", "perso", "Orari"),
                rule("3", "keyword", "c", "perso", "Risposta")));
        List<Rule> rules = RuleStore.load(app);
        assertEquals(Arrays.asList("r1", "perso", "perso"),
                Arrays.asList(rules.get(0).replyId, rules.get(1).replyId, rules.get(2).replyId));
        assertEquals("Ciao a tutti", rules.get(0).reply);
        // A fresh load must still give r1, so the repair holds on the next read.
        assertEquals("r1", RuleStore.load(app).get(0).replyId);
    }

    @Test
    public void anUnreadableStoredRuleOrReplyIsSkippedAndARepairKeepsTheRest() {
        // Both arrays contain a bare 7 that is not an object. The reply after it must still be
        // readable for the repair to find r1.
        app.getSharedPreferences("saved_replies", 0).edit()
                .putString("data", "[7,{\"id\":\"r1\",\"name\":\"Saluti\",\"text\":\"Ciao\"}]").commit();
        app.getSharedPreferences("rules", 0).edit().putString("data", "["
                + rule("1", "keyword", "a", "perso", "Saluti").json() + ",7,"
                + rule("2", "keyword", "b", "", "Altro").json() + "]").commit();
        // The first load performs the repair. The second load reads what that repair left, which
        // must still include rule 2 stored after the unreadable element.
        RuleStore.load(app);
        List<Rule> rules = RuleStore.load(app);
        assertEquals(Arrays.asList("r1", "2"), Arrays.asList(rules.get(0).replyId, rules.get(1).id));
    }

    @Test
    public void keywordRuleSharingAVoiceReplyMovesToTheReplyNamedByItsTrigger() {
        saveReplies(new SavedReply("menu", "Menu", "Il menu"),
                new SavedReply("pizza", "Pizza Margherita", "La margherita costa 6 euro"));
        // The voice rule keeps "menu". The keyword rule whose trigger "pizza margherita?" names
        // the "Pizza Margherita" reply must move to it, despite the question mark and case. The
        // bare "pizza" trigger only partly matches and stays on "menu".
        RuleStore.save(app, Arrays.asList(rule("1", "voice", "", "menu", "Menu"),
                rule("2", "keyword", "pizza margherita?", "menu", "Menu"),
                rule("3", "keyword", "pizza", "menu", "Menu")));
        List<Rule> rules = RuleStore.load(app);
        assertEquals(Arrays.asList("menu", "pizza", "menu"),
                Arrays.asList(rules.get(0).replyId, rules.get(1).replyId, rules.get(2).replyId));
        assertEquals("La margherita costa 6 euro", rules.get(1).reply);

        // Adding a reply whose name holds the same two words in the other order must leave the
        // keyword rule on "menu".
        saveReplies(new SavedReply("menu", "Menu", "Il menu"),
                new SavedReply("pizza", "Pizza Margherita", "x"),
                new SavedReply("altra", "Margherita pizza", "y"));
        RuleStore.save(app, Arrays.asList(rule("1", "voice", "", "menu", "Menu"),
                rule("2", "keyword", "pizza margherita", "menu", "Menu")));
        assertEquals("menu", RuleStore.load(app).get(1).replyId);
    }

    @Test
    public void savedRepliesResolveTheRuleTextAndSignature() {
        // The old "items" key must still be read, and a reply in that format with no signature
        // field must count as signature-enabled.
        app.getSharedPreferences("saved_replies", 0).edit()
                .putString("items", "[{\"id\":\"old\",\"name\":\"Vecchia\",\"text\":\"Dal vecchio formato\"}]")
                .commit();
        assertEquals("Vecchia", SavedReplyStore.load(app).get(0).name);
        Rule legacy = new Rule("1", Rule.WHATSAPP, "voice", "", "inline", true, "old", "Vecchia",
                "any", true, Collections.emptyList());
        // The linked reply's text must win over the rule's inline "inline" text.
        assertEquals("Dal vecchio formato", SavedReplyStore.resolve(app, legacy));
        assertTrue(SavedReplyStore.signatureEnabled(app, legacy));

        // Saving under the same id must replace the name, the text and the signature flag that the
        // legacy rule sees.
        saveReplies(new SavedReply("old", "Nuova", "Testo nuovo", false));
        assertEquals("Nuova", SavedReplyStore.load(app).get(0).name);
        assertEquals("Testo nuovo", SavedReplyStore.resolve(app, legacy));
        assertFalse(SavedReplyStore.signatureEnabled(app, legacy));
        Rule unknown = rule("2", "keyword", "", "nessuna", "X");
        // When no reply has the rule's id, the rule's own inline text is returned, and the
        // signature here is off.
        assertEquals("testo", SavedReplyStore.resolve(app, unknown));
        assertFalse(SavedReplyStore.signatureEnabled(app, unknown));
    }
}
