/*
 * Tests of SharedTextReaderActivity, which reads text aloud through TextToSpeech. The text can
 * come from a share intent, a process-text intent, the intent's clip data or the clipboard. The
 * tests cover chunking of long text, engine and playback errors, a voice picker and a speed
 * picker, and restoring both choices from the "shared_text_reader" preferences. The layout has no
 * view ids, so views are reached by their position under the content view. The engine's
 * initialization callback is invoked by hand to imitate it finishing startup.
 */
package it.rallavia.guruautoreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SharedTextReaderActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedTextReaderActivity activity;
    private TextToSpeech speech;

    /** Starts the reader with the intent; the engine, with the device's language, finishes its start. */
    private void start(Intent intent, int initStatus) {
        // Making the device language available lets the activity accept it once the engine reports
        // its status.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        activity = Robolectric.buildActivity(SharedTextReaderActivity.class, intent).setup().get();
        speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never completes startup by itself, so the test calls the activity's
        // init listener with the chosen status.
        shadowOf(speech).getOnInitListener().onInit(initStatus);
    }

    private void start(Intent intent) {
        start(intent, TextToSpeech.SUCCESS);
    }

    private static Intent send(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private ViewGroup root() {
        // The reader's controls are children of the first child of the content view's first child.
        // By position, 0 is the title, 2 the text field, 6 the status and the constants below are
        // the buttons.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private String status() {
        return ((TextView) root().getChildAt(6)).getText().toString();
    }

    private Button button(int index) {
        return (Button) root().getChildAt(index);
    }

    private static final int PASTE = 3, VOICE = 4, SPEED = 5, READ = 7, STOP = 8;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> spoken() {
        return shadowOf(speech).getSpokenTextList();
    }

    private static Voice voice(String name, Locale locale, String... features) {
        // Normal quality and latency and no network. Only the name, locale and feature set matter
        // to the activity's labels and sorting.
        return new Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false,
                new HashSet<>(Arrays.asList(features)));
    }

    private static List<String> items(AlertDialog dialog) {
        ArrayList<String> out = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) out.add(item.toString());
        return out;
    }

    @Test
    public void sharedTextIsReadAloudOnceTheEngineIsReady() {
        // The text has surrounding spaces, and nothing may be spoken until the engine finishes
        // startup.
        activity = Robolectric.buildActivity(SharedTextReaderActivity.class,
                send("  Buongiorno a tutti  ")).setup().get();
        speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Lettore di testo", ((TextView) root().getChildAt(0)).getText().toString());
        assertEquals("Avvio della sintesi vocale…", status());
        assertTrue(spoken().isEmpty());

        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The spoken text is trimmed.
        assertEquals(Collections.singletonList("Buongiorno a tutti"), spoken());
        assertEquals("Lettura in corso…", status());
        // Idling lets the utterance completion reach the activity, which then shows the finished
        // status and disables Stop.
        idle();
        assertEquals("Lettura terminata.", status());
        assertFalse(button(STOP).isEnabled());
    }

    @Test
    public void textArrivesByProcessTextOrClipDataAndMissingTextPromptsToPaste() {
        start(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "Testo selezionato"));
        assertEquals("Testo selezionato", shadowOf(speech).getLastSpokenText());

        // EXTRA_TEXT is empty, so the text must be taken from the intent's clip data.
        Intent clip = send("");
        clip.setClipData(ClipData.newPlainText("x", "Solo negli appunti"));
        start(clip);
        assertEquals("Solo negli appunti", shadowOf(speech).getLastSpokenText());

        // With no text at all, nothing is spoken, the paste prompt is shown and Read stays
        // disabled.
        start(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        assertTrue(spoken().isEmpty());
        assertEquals("Incolla o condividi un testo da leggere.", status());
        assertFalse(button(READ).isEnabled());
    }

    @Test
    public void longTextIsSpokenInChunksCutAtBreaksOrHard() {
        // Seven-character "parola " units repeat until the text reaches 5005 characters, or 5004
        // once trimmed. The first chunk must end on a whole word within 3500 characters, and both
        // chunks joined by one space must give back the trimmed text.
        StringBuilder words = new StringBuilder();
        while (words.length() < 5000) words.append("parola ");
        start(send(words.toString()));
        List<String> chunks = spoken();
        assertEquals(2, chunks.size());
        assertTrue(chunks.get(0).length() <= 3500 && chunks.get(0).endsWith("parola"));
        assertEquals(words.toString().trim(), chunks.get(0) + " " + chunks.get(1));

        // With no break to cut at, 8000 characters must be cut hard into 3500, 3500 and 1000.
        char[] solid = new char[8000];
        Arrays.fill(solid, 'a');
        start(send(new String(solid)));
        assertEquals(Arrays.asList(3500, 3500, 1000),
                Arrays.asList(spoken().get(0).length(), spoken().get(1).length(),
                        spoken().get(2).length()));
    }

    @Test
    public void engineAndSpeechErrorsAreShown() {
        // An engine that fails to start must show the unavailable status and disable Read.
        start(send("Ciao"), TextToSpeech.ERROR);
        assertEquals("La sintesi vocale non è disponibile.", status());
        assertFalse(button(READ).isEnabled());

        start(send("Ciao"));
        idle();
        // An error on the utterance id the activity used must switch the status to the reading
        // error.
        shadowOf(speech).getUtteranceProgressListener().onError("guru-shared-text-1-0");
        assertEquals("Errore durante la lettura.", status());
    }

    @Test
    public void pasteFillsTheTextAndAnEmptyClipboardGivesAToast() {
        start(new Intent(Intent.ACTION_SEND));
        // An empty clipboard gives a toast and changes nothing.
        button(PASTE).performClick();
        assertEquals("Gli appunti sono vuoti.", ShadowToast.getTextOfLatestToast());

        app.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("x", "Dal portappunti"));
        button(PASTE).performClick();
        // Pasted text must go into the text field and enable Read.
        assertEquals("Dal portappunti", ((EditText) root().getChildAt(2)).getText().toString());
        assertTrue(button(READ).isEnabled());
        button(READ).performClick();
        assertEquals("Dal portappunti", shadowOf(speech).getLastSpokenText());
    }

    @Test
    public void chosenVoiceIsSavedPreviewedAndRestoredOnTheNextStart() {
        Locale locale = Locale.getDefault();
        Voice female = voice("voce-female-1", locale);
        // A voice with a "gender=male" feature counts as masculine.
        Voice male = voice("voce-b", locale, "gender=male");
        ShadowTextToSpeech.addVoice(female);
        ShadowTextToSpeech.addVoice(male);
        start(send("Ciao"));

        button(VOICE).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog.getListView().getParent());
        String language = locale.getDisplayName(locale);
        // The default entry comes first, then the masculine voice labeled "Maschile" with its
        // language and name, then the rest.
        assertEquals(Arrays.asList("Predefinita", "Maschile · " + language + " · voce-b",
                language + " · voce-female-1"), items(dialog));
        // Choosing a voice must save its name, set it on the engine, speak a sample sentence and
        // relabel the button.
        shadowOf(dialog).clickOnItem(1);

        SharedPreferences preferences = app.getSharedPreferences("shared_text_reader", 0);
        assertEquals("voce-b", preferences.getString("voice_name", ""));
        assertEquals(male, shadowOf(speech).getCurrentVoice());
        assertEquals("Ciao, questa è la voce scelta per la lettura.",
                shadowOf(speech).getLastSpokenText());
        assertEquals("Voce: Maschile · " + language + " · voce-b", button(VOICE).getText().toString());

        // A fresh start must restore the saved voice.
        start(send("Ciao"));
        assertEquals(male, shadowOf(speech).getCurrentVoice());
    }

    @Test
    public void masculineVoicesSortFirstByFeatureOrNameButNotFemaleOrLookalikes() {
        Locale locale = Locale.getDefault();
        // Names that must count as masculine are "it_male" and "Man voice". "donna-male",
        // "many-voices" and the female name must not.
        for (String name : new String[] {"zeta-female_2", "many-voices", "alfa", "it_male",
                "Man voice", "donna-male"}) {
            ShadowTextToSpeech.addVoice(voice(name, locale));
        }
        ShadowTextToSpeech.addVoice(voice("beta", locale, "GENDER_MALE"));
        start(send("Ciao"));
        button(VOICE).performClick();
        String prefix = locale.getDisplayName(locale) + " · ";
        String male = "Maschile · " + prefix;
        // Masculine voices come first and each group is alphabetical regardless of case: beta,
        // it_male, Man voice, then alfa, donna-male, many-voices, zeta-female_2.
        assertEquals(Arrays.asList("Predefinita", male + "beta", male + "it_male",
                        male + "Man voice", prefix + "alfa", prefix + "donna-male",
                        prefix + "many-voices", prefix + "zeta-female_2"),
                items(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void savedVoiceIsRestoredOnlyWhenNameAndLocaleBothMatch() {
        Voice voice = voice("voce-a", Locale.getDefault());
        ShadowTextToSpeech.addVoice(voice);
        // The name matches but the stored locale tag does not, so the default voice must stay.
        app.getSharedPreferences("shared_text_reader", 0).edit()
                .putString("voice_name", "voce-a").putString("voice_locale", "xx-YY").commit();
        start(send("Ciao"));
        assertEquals("Voce: Predefinita", button(VOICE).getText().toString());

        // Once the stored tag equals the device locale's tag, the same voice must be restored.
        app.getSharedPreferences("shared_text_reader", 0).edit()
                .putString("voice_locale", Locale.getDefault().toLanguageTag()).commit();
        start(send("Ciao"));
        assertEquals(voice, shadowOf(speech).getCurrentVoice());
    }

    @Test
    public void chosenSpeedIsSavedAndAnUnknownStoredRateResets() {
        start(send("Ciao"));
        assertEquals("Velocità: 1×", button(SPEED).getText().toString());
        button(SPEED).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Index 3 is 1.5×, which must be stored as a float and shown on the button.
        assertEquals(Arrays.asList("0.75×", "1×", "1.25×", "1.5×", "1.75×", "2×"), items(dialog));
        shadowOf(dialog).clickOnItem(3);
        assertEquals(1.5f, app.getSharedPreferences("shared_text_reader", 0)
                .getFloat("speech_rate", 0f), 0f);
        assertEquals("Velocità: 1.5×", button(SPEED).getText().toString());

        // 1.6 is not among the offered rates, so the next start must fall back to 1×.
        app.getSharedPreferences("shared_text_reader", 0).edit()
                .putFloat("speech_rate", 1.6f).commit();
        start(send("Ciao"));
        assertEquals("Velocità: 1×", button(SPEED).getText().toString());
    }

    @Test
    public void stopEndsTheReading() {
        start(send("Una frase lunga da leggere"));
        // Stop is enabled while reading. Pressing it must stop the engine, show the interrupted
        // status and disable Stop again.
        assertTrue(button(STOP).isEnabled());
        button(STOP).performClick();
        assertTrue(shadowOf(speech).isStopped());
        assertEquals("Lettura interrotta.", status());
        assertFalse(button(STOP).isEnabled());
    }
}
