/*
 * Exposes on-device text-to-speech to the web layer as the VibeSpeech plugin: speak reads text
 * aloud with a pt-BR voice, capabilities reports readiness and voice counts, and stop cancels. The
 * engine starts asynchronously in load, and speak calls that arrive during startup wait in
 * pending. At most one call is active at a time. Its utterances share the id prefix
 * "vibecoding-<sequence>-", and the progress listener matches that prefix to resolve the call when
 * it finishes or is stopped, or to reject it on error. Listener and plugin-method work is posted
 * to the main thread, so these fields are shared without locks.
 */
package net.telvania.vibecoding;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@CapacitorPlugin(name = "VibeSpeech")
public class VibeSpeechPlugin extends Plugin {
    private TextToSpeech engine;
    /**
     * True only after a successful init callback; cleared again on destroy.
     */
    private boolean ready;
    private boolean initializing = true;
    /**
     * The call being read; it is resolved or rejected once, then set to null.
     */
    private PluginCall active;
    /**
     * A speak call waiting for engine startup.
     */
    private PluginCall pending;
    private boolean initializationFailed;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Incremented for each reading, so callbacks from a superseded reading no longer match the id
     * prefix.
     */
    private long sequence;
    /**
     * Id of the last chunk; only its onDone finishes the call, e.g. "vibecoding-4-2" for three
     * chunks in sequence 4.
     */
    private String finalUtterance;

    @Override
    public void load() {
        getActivity().runOnUiThread(() -> {
            // The init callback is posted to main so that ready and pending change on the same
            // thread as speak.
            engine = new TextToSpeech(getContext(), status -> main.post(() -> {
                ready = status == TextToSpeech.SUCCESS;
                initializing = false;
                initializationFailed = !ready;
                PluginCall deferred = pending;
                pending = null;
                // A deferred call runs even after a failed init, and the !ready check in
                // performSpeak then rejects it.
                if (deferred != null) speakSafely(deferred);
            }));
            engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String utteranceId) {}
                @Override public void onStop(String utteranceId, boolean interrupted) {
                    main.post(() -> {
                        // The trailing dash stops sequence 1 from matching ids such as
                        // "vibecoding-12-0".
                        if (active != null && utteranceId != null && utteranceId.startsWith("vibecoding-" + sequence + "-")) {
                            PluginCall call = active;
                            active = null;
                            JSObject result = new JSObject();
                            result.put("cancelled", true);
                            call.resolve(result);
                        }
                    });
                }
                @Override public void onDone(String utteranceId) {
                    getActivity().runOnUiThread(() -> {
                        if (active != null && utteranceId.equals(finalUtterance)) {
                            PluginCall call = active;
                            active = null;
                            JSObject result = new JSObject();
                            result.put("finished", true);
                            call.resolve(result);
                        }
                    });
                }
                @Override public void onError(String utteranceId) { fail(utteranceId); }
                @Override public void onError(String utteranceId, int errorCode) { fail(utteranceId); }
            });
        });
    }

    /**
     * Rejects only errors from the current sequence, and stops the engine so the remaining queued
     * chunks do not play.
     */
    private void fail(String id) {
        getActivity().runOnUiThread(() -> {
            if (active != null && id != null && id.startsWith("vibecoding-" + sequence + "-")) {
                PluginCall call = active; active = null; engine.stop();
                call.reject("Falha do motor de leitura do aparelho.");
            }
        });
    }

    /**
     * Superseded calls resolve with cancelled rather than being rejected. The onStop that
     * engine.stop may fire later finds active already null, or finds a newer sequence.
     */
    private void cancelCurrent() {
        if (pending != null) {
            PluginCall deferred = pending;
            pending = null;
            JSObject result = new JSObject();
            result.put("cancelled", true);
            deferred.resolve(result);
        }
        if (engine != null) {
            engine.stop();
        }
        if (active != null) {
            JSObject result = new JSObject();
            result.put("cancelled", true);
            active.resolve(result);
            active = null;
        }
    }
    @PluginMethod
    public void speak(PluginCall call) {
        main.post(() -> {
            // A new speak always supersedes the previous one.
            cancelCurrent();
            if (initializing) {
                pending = call;
                // After 8000 ms the call is rejected only if it is still the waiting call, not one
                // that has already started or been cancelled.
                main.postDelayed(() -> {
                    if (pending == call) {
                        pending = null;
                        call.reject("O motor de leitura demorou para iniciar. Tente novamente.");
                    }
                }, 8000);
            } else {
                speakSafely(call);
            }
        });
    }

    /**
     * Turns runtime exceptions from the engine into a rejection, and clears active if this call
     * had become active.
     */
    private void speakSafely(PluginCall call) {
        try {
            performSpeak(call);
        } catch (RuntimeException exception) {
            if (active == call) active = null;
            call.reject("O serviço de leitura do aparelho falhou.");
        }
    }

    private void performSpeak(PluginCall call) {
        String text = call.getString("text", "");
        if (text.trim().isEmpty() || text.length() > 50_000) { call.reject("Texto de leitura inválido."); return; }
        if (!ready || engine == null) { call.reject("Motor de leitura indisponível. Confira o serviço de voz do Android."); return; }
        Locale requested = Locale.forLanguageTag("pt-BR");
        // Defaults to true, which excludes voices that need the network.
        boolean localOnly = call.getBoolean("localOnly", true);
        List<Voice> eligible = new ArrayList<>();
        if (engine.getVoices() != null) for (Voice voice : engine.getVoices()) {
            if (voice.getLocale().getLanguage().equals(requested.getLanguage())
                    && voice.getLocale().getCountry().equals(requested.getCountry())
                    && (!localOnly || !voice.isNetworkConnectionRequired())
                    && (voice.getFeatures() == null || !voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED))) eligible.add(voice);
        }
        if (eligible.isEmpty()) { call.reject(localOnly ? "Não há voz local pt-BR instalada." : "Não há voz pt-BR disponível."); return; }
        // Sorting by name makes the chosen voice the same on every call.
        eligible.sort(Comparator.comparing(Voice::getName));
        cancelCurrent();
        if (engine.setVoice(eligible.get(0)) == TextToSpeech.ERROR) { call.reject("Não foi possível selecionar a voz pt-BR."); return; }
        double rate = call.getDouble("rate", 1.0);
        // Clamps the rate to 0.6–1.4, so 2.0 becomes 1.4 and 0.3 becomes 0.6.
        engine.setSpeechRate((float) Math.max(0.6, Math.min(1.4, rate)));
        int limit = TextToSpeech.getMaxSpeechInputLength() - 1;
        List<String> chunks = new ArrayList<>();
        // Divide o texto no tamanho aceito pelo motor sem separar pares substitutos.
        for (int start = 0; start < text.length(); ) {
            int end = Math.min(start + limit, text.length());
            if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) end--;
            chunks.add(text.substring(start, end));
            start = end;
        }
        sequence++;
        // Active is set before queuing, so callbacks for these ids find it.
        active = call;
        finalUtterance = "vibecoding-" + sequence + "-" + (chunks.size() - 1);
        for (int index = 0; index < chunks.size(); index++) {
            String id = "vibecoding-" + sequence + "-" + index;
            // The first chunk flushes the engine queue and the later chunks are appended. On
            // refusal, stop discards the chunks already queued.
            if (engine.speak(chunks.get(index), index == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, id) == TextToSpeech.ERROR) {
                active = null; engine.stop(); call.reject("O motor do aparelho recusou a leitura."); return;
            }
        }
    }
    @PluginMethod
    public void capabilities(PluginCall call) {
        main.post(() -> {
            JSObject result = new JSObject();
            result.put("ttsReady", ready);
            result.put("ttsInitializationFailed", initializationFailed);
            int localVoices = 0;
            // Counts installed local pt-BR voices with the same filter speak uses when localOnly
            // is true. The count stays 0 until the engine is ready.
            if (ready && engine != null && engine.getVoices() != null) for (Voice voice : engine.getVoices()) {
                if ("pt".equals(voice.getLocale().getLanguage()) && "BR".equals(voice.getLocale().getCountry())
                        && !voice.isNetworkConnectionRequired()
                        && (voice.getFeatures() == null || !voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED))) localVoices++;
            }
            result.put("localPtBrVoices", localVoices);
            // The on-device recognition check exists only from API level 31 (S).
            result.put("onDeviceRecognitionAvailable", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext()));
            call.resolve(result);
        });
    }

    /**
     * Resolves any current reading as cancelled, then resolves stop itself.
     */
    @PluginMethod public void stop(PluginCall call) { getActivity().runOnUiThread(() -> { cancelCurrent(); call.resolve(); }); }
    @Override protected void handleOnPause() { cancelCurrent(); }
    /**
     * Clearing ready makes later speak calls reject instead of using the shut-down engine.
     */
    @Override protected void handleOnDestroy() { cancelCurrent(); ready = false; if (engine != null) { engine.shutdown(); engine = null; } }
}
