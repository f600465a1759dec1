/*
 * Reads text aloud with the platform TextToSpeech engine, taking the text from a share or
 * process-text intent, from the clipboard or from typing into an editable box. onCreate builds the
 * views in code, takes the incoming text and then starts the engine asynchronously. If text
 * arrived before the engine was ready, the initialization callback starts reading it. Reading
 * splits the text into chunks, which are queued as separately numbered utterances, and the
 * progress listener reports completion only for the last chunk of the newest reading. The chosen
 * voice and speech rate are kept in a private preferences file and applied at startup, and the
 * voice is reapplied on each resume.
 */
package it.rallavia.guruautoreply;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;

public final class SharedTextReaderActivity extends Activity {
    /**
     * Upper bound on one queued chunk; splitText cuts at the last space or newline before this
     * many characters, or hard at this length when a run has no break.
     */
    private static final int MAX_CHUNK_LENGTH = 3500;
    /**
     * The only rates the speed picker offers; a saved rate more than 0.01 away from every entry is
     * reset to 1.0 at startup.
     */
    private static final float[] SPEECH_RATES =
            new float[] { 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f };

    private TextToSpeech speech;
    private EditText sharedTextView;
    private TextView status;
    private Button readButton;
    private Button pasteButton;
    private Button speedButton;
    private Button stopButton;
    private Button voiceButton;

    private String sharedText = "";
    /**
     * Becomes true only in the engine's initialization callback after a successful init, once
     * language, voice, rate and listener are set; until then reading and the voice picker do
     * nothing.
     */
    private boolean speechReady;
    /**
     * Remembers that incoming text should be read as soon as the engine finishes initializing; the
     * init callback consumes it once and onDestroy clears it.
     */
    private boolean autoReadWhenReady;
    /**
     * Incremented by each reading and embedded in every utterance ID, so callbacks from an earlier
     * reading never match lastUtteranceId.
     */
    private int readGeneration;
    /**
     * ID of the final chunk of the newest reading; onDone shows the finished status only for this
     * ID.
     */
    private String lastUtteranceId = "";
    private final ArrayList<Voice> availableVoices = new ArrayList<>();
    /**
     * The engine's own voice, used whenever selectedVoice is null.
     */
    private Voice defaultVoice;
    /**
     * Null means the default voice; otherwise it is an entry of availableVoices matched by name
     * and locale tag.
     */
    private Voice selectedVoice;
    private float speechRate = 1.0f;

    /**
     * Holds the keys voice_name, voice_locale and speech_rate.
     */
    private SharedPreferences readerPreferences() {
        return getSharedPreferences("shared_text_reader", MODE_PRIVATE);
    }

    private int color(int light, int dark) {
        return AppPalette.resolve(this, light, dark);
    }

    private void styleButton(Button button, boolean primary) {
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setMinHeight(dp(primary ? 54 : 48));
        button.setTextColor(color(primary ? 0xffffffff : 0xff354f9f,
                primary ? 0xffffffff : 0xffc3d2ff));
        button.setBackgroundTintList(ColorStateList.valueOf(
                primary ? color(0xff405fc4, 0xff4869ce)
                        : color(0xffd9dce2, 0xff24324c)));
    }

    /**
     * Weighted luminance of the color on a 0 to 1 scale. For 0xff314a9d, (0.2126·49 + 0.7152·74 +
     * 0.0722·157)/255 ≈ 0.29, so it counts as dark; 0xffe1e3e8 gives about 0.89, so it counts as
     * light.
     */
    private boolean isLightColor(int value) {
        return (0.2126 * Color.red(value) + 0.7152 * Color.green(value)
                + 0.0722 * Color.blue(value)) / 255.0 > 0.58;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean dark = AppPalette.night(this);
        // The theme must be set before super.onCreate for the window to use it.
        setTheme(dark ? R.style.GuruTheme_Dark : R.style.GuruTheme_Light);
        super.onCreate(savedInstanceState);
        int statusBar = color(0xff314a9d, 0xff0b1220);
        int navigationBar = color(0xffe1e3e8, 0xff0b1220);
        getWindow().setStatusBarColor(statusBar);
        getWindow().setNavigationBarColor(navigationBar);
        View decor = getWindow().getDecorView();
        int visibility = 0;
        // Light system-bar flags ask for dark icons, so they are set only over bars whose color
        // counts as light.
        if (isLightColor(statusBar)) visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (isLightColor(navigationBar)) {
            visibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decor.setSystemUiVisibility(visibility);
        buildUi();
        // Auto-reading happens only on a fresh start, so recreating the activity, for example on
        // rotation, shows the text without speaking it again.
        acceptSharedIntent(getIntent(), savedInstanceState == null);
        // The engine starts after the views exist, since its callback writes to the status text
        // and buttons.
        initializeSpeech();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the newest share.
        setIntent(intent);
        acceptSharedIntent(intent, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Voices may have changed while the activity was hidden, for example after the voice
        // settings button opened the engine's data screen, so the list and the selection are
        // rebuilt once the engine is ready.
        if (speechReady && speech != null) {
            defaultVoice = speech.getDefaultVoice();
            loadAvailableVoices();
            selectSavedVoice();
            updateVoiceButton();
        }
    }

    /**
     * Takes EXTRA_TEXT for a share or EXTRA_PROCESS_TEXT for a process-text intent, and falls back
     * to the first clip item when that is empty. Any other intent yields empty text, which clears
     * the box.
     */
    private void acceptSharedIntent(Intent intent, boolean autoRead) {
        CharSequence text = null;
        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
            text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        } else if (intent != null && Intent.ACTION_PROCESS_TEXT.equals(intent.getAction())) {
            text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
        }
        if ((text == null || text.length() == 0)
                && intent != null
                && intent.getClipData() != null) {
            if (intent.getClipData().getItemCount() > 0) {
                text = intent.getClipData().getItemAt(0).coerceToText(this);
            }
        }
        sharedText = text == null ? "" : text.toString().trim();
        sharedTextView.setText(sharedText);
        // Used only when the engine is not ready yet; when it is ready, reading starts immediately
        // below.
        autoReadWhenReady = autoRead && !sharedText.isEmpty();
        readButton.setEnabled(!sharedText.isEmpty() && speechReady);
        stopButton.setEnabled(false);

        if (sharedText.isEmpty()) {
            status.setText(R.string.reader_paste_prompt);
        } else if (speechReady) {
            status.setText(R.string.reader_ready);
            if (autoRead) readSharedText();
        } else {
            status.setText(R.string.reader_initializing);
        }
    }

    private void initializeSpeech() {
        // The callback runs after the constructor returns, so speech is assigned by the time it
        // reads the field; it bails out if the activity is already closing.
        speech = new TextToSpeech(this, initStatus -> {
            if (isFinishing() || isDestroyed()) return;
            if (initStatus != TextToSpeech.SUCCESS) {
                speechReady = false;
                status.setText(R.string.reader_engine_error);
                readButton.setEnabled(false);
                return;
            }
            int languageStatus = speech.setLanguage(Locale.getDefault());
            // A missing or unsupported default language is not fatal: the engine keeps its current
            // voice, and the status warns instead.
            boolean voiceFallback = languageStatus == TextToSpeech.LANG_MISSING_DATA
                    || languageStatus == TextToSpeech.LANG_NOT_SUPPORTED;
            defaultVoice = speech.getVoice();
            loadAvailableVoices();
            selectSavedVoice();
            // A rate picked before initialization was already saved by the speed picker, so it is
            // loaded here.
            speechRate = readerPreferences().getFloat("speech_rate", 1.0f);
            if (!isSupportedRate(speechRate)) speechRate = 1.0f;
            speech.setSpeechRate(speechRate);
            updateVoiceButton();
            updateSpeedButton();
            speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    // Nothing is needed while the audio is playing.
                }

                @Override
                public void onDone(String utteranceId) {
                    // Runs off the UI thread. With three chunks in reading 2, the IDs end in -2-0,
                    // -2-1 and -2-2, and only -2-2 shows the finished status; a stopped older
                    // reading or a voice preview never matches.
                    if (!utteranceId.equals(lastUtteranceId)) return;
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) return;
                        stopButton.setEnabled(false);
                        status.setText(R.string.reader_finished);
                    });
                }

                @Override
                public void onError(String utteranceId) {
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) return;
                        stopButton.setEnabled(false);
                        status.setText(R.string.reader_speech_error);
                    });
                }
            });
            // Set only after the listener is attached, so no reading starts without progress
            // callbacks.
            speechReady = true;
            readButton.setEnabled(!sharedText.isEmpty());
            // The fallback warning stays in place of the ready or paste prompt.
            if (voiceFallback) status.setText(R.string.reader_voice_fallback);
            else if (!sharedText.isEmpty()) status.setText(R.string.reader_ready);
            else status.setText(R.string.reader_paste_prompt);
            // Consumes a share that arrived before the engine was ready.
            if (autoReadWhenReady && !sharedText.isEmpty()) {
                autoReadWhenReady = false;
                readSharedText();
            }
        });
    }

    /**
     * Stops any current speech, then queues the first chunk with QUEUE_FLUSH and the rest with
     * QUEUE_ADD, each under an ID of its generation and index. sharedText is trimmed and non-empty
     * here, so there is at least one chunk and the last index is never negative.
     */
    private void readSharedText() {
        if (!speechReady || speech == null || sharedText.isEmpty()) return;
        speech.stop();
        ArrayList<String> chunks = splitText(sharedText);
        int generation = ++readGeneration;
        // Set before anything is queued, so an early onDone for the last chunk already finds the
        // new ID.
        lastUtteranceId = "guru-shared-text-" + generation + "-" + (chunks.size() - 1);
        for (int index = 0; index < chunks.size(); index++) {
            int queueMode = index == 0
                    ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
            int result = speech.speak(
                    chunks.get(index),
                    queueMode,
                    null,
                    "guru-shared-text-" + generation + "-" + index);
            // Stops queuing at the first rejected chunk, and the stop button is then left
            // disabled.
            if (result == TextToSpeech.ERROR) {
                status.setText(R.string.reader_speech_error);
                Toast.makeText(this, R.string.reader_speech_error, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        status.setText(R.string.reader_speaking);
        stopButton.setEnabled(true);
    }

    /**
     * Example with 8000 characters: the first window is 0 to 3500. If the last space at or before
     * 3500 is at 3420, the chunk is 0 to 3420, and the following whitespace is skipped so that the
     * next window starts at 3421. A break at or before start cannot shorten the window, so the cut
     * is then hard.
     */
    private ArrayList<String> splitText(String text) {
        ArrayList<String> chunks = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            int end = Math.min(start + MAX_CHUNK_LENGTH, text.length());
            if (end < text.length()) {
                int space = Math.max(
                        text.lastIndexOf(' ', end),
                        text.lastIndexOf('\n', end));
                if (space > start) end = space;
            }
            String chunk = text.substring(start, end).trim();
            // Chunks that become empty after trimming are dropped rather than spoken.
            if (!chunk.isEmpty()) chunks.add(chunk);
            start = end;
            while (start < text.length() && Character.isWhitespace(text.charAt(start))) {
                start++;
            }
        }
        return chunks;
    }

    /**
     * Also used by the voice preview; the stopped status is shown only when there is text to
     * resume.
     */
    private void stopReading() {
        if (speech != null) speech.stop();
        stopButton.setEnabled(false);
        if (!sharedText.isEmpty()) status.setText(R.string.reader_stopped);
    }

    /**
     * Creates every widget in code and assigns the view fields that acceptSharedIntent and the
     * engine callbacks rely on, so it must run before them.
     */
    private void buildUi() {
        int background = color(0xffe1e3e8, 0xff0b1220);
        int card = color(0xffebedf1, 0xff151f32);
        int text = color(0xff202b42, 0xffedf2fc);
        int muted = color(0xff65728a, 0xffb0bdd2);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(22), dp(28), dp(22), dp(28));
        root.setBackgroundColor(background);
        scroll.addView(root);

        TextView title = new TextView(this);
        title.setText(R.string.reader_title);
        title.setTextSize(27);
        title.setTextColor(text);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title, lp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 10));

        TextView subtitle = new TextView(this);
        subtitle.setText(R.string.reader_intro);
        subtitle.setTextSize(16);
        subtitle.setTextColor(muted);
        root.addView(subtitle, lp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 18));

        sharedTextView = new EditText(this);
        sharedTextView.setTextSize(17);
        sharedTextView.setTextColor(text);
        sharedTextView.setHint(R.string.reader_paste_hint);
        sharedTextView.setHintTextColor(muted);
        sharedTextView.setGravity(Gravity.TOP | Gravity.START);
        sharedTextView.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        sharedTextView.setPadding(dp(16), dp(16), dp(16), dp(16));
        sharedTextView.setBackgroundColor(card);
        sharedTextView.setMinHeight(dp(150));
        root.addView(sharedTextView, lp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 16));

        pasteButton = new Button(this);
        pasteButton.setText(R.string.reader_paste);
        styleButton(pasteButton, false);
        root.addView(pasteButton, lp(MATCH_PARENT, 48, 0, 0, 0, 8));
        pasteButton.setOnClickListener(v -> pasteFromClipboard());

        voiceButton = new Button(this);
        styleButton(voiceButton, false);
        voiceButton.setText(R.string.reader_voice_default);
        root.addView(voiceButton, lp(MATCH_PARENT, 48, 0, 0, 0, 8));
        voiceButton.setOnClickListener(v -> showVoicePicker());

        speedButton = new Button(this);
        styleButton(speedButton, false);
        speedButton.setText(R.string.reader_speed_default);
        root.addView(speedButton, lp(MATCH_PARENT, 48, 0, 0, 0, 8));
        speedButton.setOnClickListener(v -> showSpeedPicker());

        // Keeps sharedText and the read button in step with every change to the box, including
        // changes made by setText in acceptSharedIntent and pasteFromClipboard.
        sharedTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                sharedText = editable.toString().trim();
                readButton.setEnabled(!sharedText.isEmpty() && speechReady);
            }
        });

        status = new TextView(this);
        status.setTextSize(14);
        status.setTextColor(muted);
        root.addView(status, lp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 8));

        readButton = new Button(this);
        readButton.setText(R.string.reader_read_text);
        styleButton(readButton, true);
        readButton.setEnabled(false);
        root.addView(readButton, lp(MATCH_PARENT, 54, 0, 0, 0, 8));
        readButton.setOnClickListener(v -> {
            // Reads the box again on each tap, so edits made since the share are what gets spoken.
            sharedText = sharedTextView.getText().toString().trim();
            if (sharedText.isEmpty()) {
                status.setText(R.string.reader_paste_prompt);
                return;
            }
            readSharedText();
        });

        stopButton = new Button(this);
        stopButton.setText(R.string.reader_stop);
        styleButton(stopButton, false);
        stopButton.setEnabled(false);
        root.addView(stopButton, lp(MATCH_PARENT, 48, 0, 0, 0, 8));
        stopButton.setOnClickListener(v -> stopReading());

        setContentView(scroll);
    }

    /**
     * Replaces the box with the first clipboard item, coerced to text, and puts the cursor at the
     * end; the text watcher updates sharedText, and nothing is spoken until Read is tapped.
     */
    private void pasteFromClipboard() {
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()
                || clipboard.getPrimaryClip() == null
                || clipboard.getPrimaryClip().getItemCount() == 0) {
            Toast.makeText(this, R.string.reader_clipboard_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        CharSequence text = clipboard.getPrimaryClip().getItemAt(0).coerceToText(this);
        sharedTextView.setText(text == null ? "" : text.toString());
        sharedTextView.setSelection(sharedTextView.length());
        sharedTextView.requestFocus();
    }

    /**
     * Keeps only voices whose language matches the device's default language, or every voice when
     * none match. Sorting puts voices judged masculine first, since the key !isMasculineVoice is
     * false for them, then orders by locale display name and then by name, ignoring case.
     */
    private void loadAvailableVoices() {
        availableVoices.clear();
        if (speech == null) return;
        Set<Voice> voices = speech.getVoices();
        if (voices == null) return;
        String language = Locale.getDefault().getLanguage();
        for (Voice voice : voices) {
            if (voice == null || voice.getLocale() == null) continue;
            if (language.equalsIgnoreCase(voice.getLocale().getLanguage())) {
                availableVoices.add(voice);
            }
        }
        if (availableVoices.isEmpty()) availableVoices.addAll(voices);
        Collections.sort(availableVoices, Comparator
                .comparing((Voice voice) -> !isMasculineVoice(voice))
                .thenComparing(voice -> voice.getLocale() == null ? ""
                        : voice.getLocale().getDisplayName(Locale.getDefault()))
                .thenComparing(Voice::getName, String.CASE_INSENSITIVE_ORDER));
    }

    /**
     * A saved voice must match both its name and its locale tag among availableVoices; if none
     * does, selectedVoice stays null and the engine default applies, but the saved keys are kept.
     */
    private void selectSavedVoice() {
        String savedName = readerPreferences().getString("voice_name", "");
        String savedLocale = readerPreferences().getString("voice_locale", "");
        selectedVoice = null;
        if (!savedName.isEmpty()) {
            for (Voice voice : availableVoices) {
                if (savedName.equals(voice.getName()) && voice.getLocale() != null
                        && savedLocale.equals(voice.getLocale().toLanguageTag())) {
                    selectedVoice = voice;
                    break;
                }
            }
        }
        applySelectedVoice();
    }

    private void applySelectedVoice() {
        if (speech == null) return;
        // Falls back to the engine's default voice when nothing is selected.
        Voice value = selectedVoice == null ? defaultVoice : selectedVoice;
        if (value != null) speech.setVoice(value);
    }

    /**
     * Engine features that mark the voice male decide first. Otherwise female words in the name
     * rule it out before the male patterns are tried, because a name such as female_1 contains
     * male_ and would match. The regex needs a non-letter or an edge around the word, so en-x-male
     * matches while a name like manual does not.
     */
    private boolean isMasculineVoice(Voice voice) {
        String name = voice.getName().toLowerCase(Locale.ROOT);
        Set<String> features = voice.getFeatures();
        if (features != null) {
            for (String feature : features) {
                String value = feature.toLowerCase(Locale.ROOT);
                if (value.contains("gender=male") || value.equals("male")
                        || value.contains("gender_male")) return true;
            }
        }
        if (name.contains("female") || name.contains("woman") || name.contains("femmina")
                || name.contains("feminine") || name.contains("donna")) return false;
        return name.matches(".*(^|[^a-z])(male|maschio|man|hombre|mannlich)([^a-z]|$).*")
                || name.contains("_male") || name.contains("-male")
                || name.contains("male_");
    }

    private void showVoicePicker() {
        if (!speechReady || speech == null) return;
        // Index 0 is the default entry, backed by null, so dialog positions line up with choices.
        ArrayList<Voice> choices = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        labels.add(getString(R.string.reader_voice_default));
        choices.add(null);
        for (Voice voice : availableVoices) {
            choices.add(voice);
            labels.add(voiceLabel(voice));
        }
        int checked = 0;
        // Starts at 1 to skip the null entry; if selectedVoice is not found, the default entry
        // stays checked.
        for (int index = 1; index < choices.size(); index++) {
            if (choices.get(index).equals(selectedVoice)) {
                checked = index;
                break;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.reader_voice_title)
                .setSingleChoiceItems(labels.toArray(new String[0]), checked,
                        (dialog, which) -> {
                            Voice value = choices.get(which);
                            if (value == null) {
                                selectedVoice = null;
                                readerPreferences().edit()
                                        .remove("voice_name")
                                        .remove("voice_locale")
                                        .apply();
                            } else {
                                selectedVoice = value;
                                readerPreferences().edit()
                                        .putString("voice_name", value.getName())
                                        .putString("voice_locale",
                                                value.getLocale().toLanguageTag())
                                        .apply();
                            }
                            applySelectedVoice();
                            updateVoiceButton();
                            previewSelectedVoice();
                            dialog.dismiss();
                        })
                .setPositiveButton(R.string.reader_voice_settings, (dialog, which) -> {
                    // Opens the engine's voice-data screen, or the general settings if launching
                    // it fails; onResume reloads the voices on return.
                    try {
                        startActivity(new Intent("android.speech.tts.engine.INSTALL_TTS_DATA"));
                    } catch (Exception ignored) {
                        startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void previewSelectedVoice() {
        if (!speechReady || speech == null) return;
        // The sample replaces any reading in progress, which stops as with its button, since the
        // sample's ID never matches lastUtteranceId.
        if (stopButton.isEnabled()) stopReading();
        else speech.stop();
        speech.speak(getString(R.string.reader_voice_sample),
                TextToSpeech.QUEUE_FLUSH,
                null,
                "guru-reader-voice-preview");
    }

    /**
     * Builds an optional male prefix, then the locale display name and the voice name joined by '
     * · '; without a locale, only the name follows the prefix.
     */
    private String voiceLabel(Voice voice) {
        String language = voice.getLocale() == null ? "" : voice.getLocale()
                .getDisplayName(Locale.getDefault());
        String prefix = isMasculineVoice(voice)
                ? getString(R.string.reader_voice_male) + " · " : "";
        return prefix + (language.isEmpty()
                ? voice.getName() : language + " · " + voice.getName());
    }

    private void updateVoiceButton() {
        if (voiceButton == null) return;
        String value = selectedVoice == null
                ? getString(R.string.reader_voice_default) : voiceLabel(selectedVoice);
        voiceButton.setText(getString(R.string.reader_voice_button, value));
        // Kept disabled until the engine is ready, since the picker needs the voice list.
        voiceButton.setEnabled(speechReady);
    }

    /**
     * Works before the engine is ready too: the rate is saved and applied later by initialization.
     * The 1.0 entry is checked when the current rate matches no entry.
     */
    private void showSpeedPicker() {
        String[] labels = new String[SPEECH_RATES.length];
        int checked = 1;
        for (int index = 0; index < SPEECH_RATES.length; index++) {
            labels[index] = getString(R.string.reader_speed_option,
                    formatRate(SPEECH_RATES[index]));
            if (Math.abs(SPEECH_RATES[index] - speechRate) < 0.01f) checked = index;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.reader_speed_title)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    speechRate = SPEECH_RATES[which];
                    readerPreferences().edit().putFloat("speech_rate", speechRate).apply();
                    if (speechReady && speech != null) speech.setSpeechRate(speechRate);
                    updateSpeedButton();
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Whole rates print without decimals (2.0 gives 2×); others print with two decimals, then lose
     * trailing zeros, so 1.50 becomes 1.5× and 0.75 stays 0.75×. The character class also covers
     * locales that use a comma as decimal separator.
     */
    private String formatRate(float value) {
        String text = value == (int) value
                ? Integer.toString((int) value)
                : String.format(Locale.getDefault(), "%.2f", value)
                .replaceAll("0+$", "").replaceAll("[,.]$", "");
        return text + "×";
    }

    private boolean isSupportedRate(float value) {
        for (float rate : SPEECH_RATES) {
            if (Math.abs(value - rate) < 0.01f) return true;
        }
        return false;
    }

    private void updateSpeedButton() {
        if (speedButton == null) return;
        speedButton.setText(getString(R.string.reader_speed_button, formatRate(speechRate)));
    }

    /**
     * Width is passed as is, so callers give layout constants. A negative height passes through
     * as MATCH_PARENT or WRAP_CONTENT, and other heights are converted from dp.
     */
    private LinearLayout.LayoutParams lp(
            int width, int height, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                width, height >= 0 ? dp(height) : height);
        // Margins are always given in dp and converted here.
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        return params;
    }

    private int dp(float value) {
        // Adds 0.5 before truncating so that the result rounds to the nearest pixel: at density
        // 2.75, 22 dp is 60.5 and becomes 61 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onDestroy() {
        // Clears any pending auto-read so a late init callback starts nothing.
        autoReadWhenReady = false;
        if (speech != null) {
            speech.stop();
            speech.shutdown();
            // Releasing the engine and clearing the field turns readSharedText, applySelectedVoice
            // and loadAvailableVoices into no-ops from here on.
            speech = null;
        }
        super.onDestroy();
    }
}
