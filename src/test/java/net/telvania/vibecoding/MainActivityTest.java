/*
 * Drives MainActivity under Robolectric and reaches its VibeSpeech plugin only through the bridge
 * the page itself uses, so each test checks the plugin end to end. A test posts a JSON message to
 * the WebView's androidBridge, lets Capacitor's plugin thread run, then drains the main looper
 * while collecting every fromNative reply the bridge evaluates. Replies are kept in a list and
 * looked up by callbackId. The speech engine is the shadow instance the activity built, so tests
 * add voices, fire its init callback with a chosen status and report utterance progress by hand.
 */
package net.telvania.vibecoding;

import static android.speech.tts.TextToSpeech.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {
    private static final String REPLY = "window.Capacitor.fromNative(";
    private static final String UNAVAILABLE = "Motor de leitura indisponível. Confira o serviço de voz do Android.";
    private ActivityController<MainActivity> app;
    private WebView webView;
    private TextToSpeech tts;
    private ShadowTextToSpeech engine;
    /**
     * Every reply seen since setup, in arrival order; lookups return the first one with a matching
     * callbackId.
     */
    private final List<JSONObject> replies = new ArrayList<>();
    /**
     * The shadow keeps returning the last evaluated script until another is run, so this stops the
     * same reply from being added twice.
     */
    private String lastReply;
    /**
     * Incremented before use, so the first posted call gets id 1.
     */
    private int callbackId;

    @Before
    public void start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "140.0.7339.0";
        // A current WebView package is registered before setup builds the activity and its bridge.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        webView = app.get().getBridge().getWebView();
        // The activity created its engine during setup, so the last shadow instance is the one the
        // plugin speaks through.
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        engine = shadowOf(tts);
    }

    @Test
    public void startRegistersVibeSpeechAndCreatesTheEngine() {
        assertTrue(app.get().getBridge().getPlugin("VibeSpeech").getInstance() instanceof VibeSpeechPlugin);
        assertNotNull(tts);
    }

    @Test
    public void speakUsesTheFirstEligiblePtBrVoiceAndClampsTheRate() throws Exception {
        voice("a-network", "pt-BR", true);
        // Voices are added out of name order: the network voice, the one with the not-installed
        // feature and the pt-PT voice are all passed over, and e-local wins over f-local even
        // though f-local was added first.
        voice("b-missing", "pt-BR", false, TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED);
        voice("c-portugal", "pt-PT", false);
        voice("f-local", "pt-BR", false);
        voice("e-local", "pt-BR", false);
        engineStarted(SUCCESS);
        assertTrue(data(speak("{'text':'Olá','rate':2.0}")).getBoolean("finished"));
        assertEquals("e-local", engine.getCurrentVoice().getName());
        assertEquals(QUEUE_FLUSH, engine.getQueueMode());
        // The engine keeps the rate multiplied by 100, so 140 means a requested 2.0 was lowered to
        // 1.4.
        assertEquals(140, rate());
        assertTrue(data(speak("{'text':'Oi','localOnly':false,'rate':0.1}")).getBoolean("finished"));
        assertEquals("a-network", engine.getCurrentVoice().getName());
        // A requested 0.1 is raised to 0.6, stored as 60.
        assertEquals(60, rate());
    }

    @Test
    public void longTextIsSplitAndOnlyTheCurrentCallsLastChunkOrErrorSettlesIt() throws Exception {
        UtteranceProgressListener progress = speakingWithALocalVoice();
        // 8,500 chars with a surrogate pair at index 3998.
        String text = "a".repeat(3998) + "\uD83D\uDE00" + "b".repeat(4500);
        String id = speak("{'text':'" + text + "'}");
        // The first chunk stops at 3998 so the emoji's two chars are not split; the second is the
        // emoji plus 3997 b's (3999), and the remaining 503 b's form the third, for 8,500 in all.
        assertEquals(List.of(3998, 3999, 503), engine.getSpokenTextList().stream().map(String::length).toList());
        assertEquals(QUEUE_ADD, engine.getQueueMode());
        // Utterance ids read vibecoding-call-chunk; finishing chunks 0 and 1 of call 1 must not
        // settle it.
        progress.onDone("vibecoding-1-0");
        progress.onDone("vibecoding-1-1");
        settle();
        assertNull(reply(id));
        progress.onDone("vibecoding-1-2");
        settle();
        assertTrue(data(id).getBoolean("finished"));

        String older = speak("{'text':'um'}");
        String current = speak("{'text':'dois'}");
        assertTrue(data(older).getBoolean("cancelled"));
        // Call 2 was replaced by call 3, so errors, stops and completions for its utterance are
        // all ignored.
        progress.onError("vibecoding-2-0", ERROR_SYNTHESIS);
        progress.onStop("vibecoding-2-0", true);
        progress.onDone("vibecoding-2-0");
        settle();
        assertNull(reply(current));
        progress.onError("vibecoding-3-0", ERROR_SYNTHESIS);
        settle();
        assertEquals("Falha do motor de leitura do aparelho.", error(current));
        assertTrue(engine.isStopped());
    }

    @Test
    public void speakRejectsBadTextMissingVoicesAndARefusingEngine() throws Exception {
        voice("portugal", "pt-PT", false);
        engineStarted(SUCCESS);
        assertEquals("Texto de leitura inválido.", error(speak("{'text':'  '}")));
        // One char over a 50,000 limit.
        assertEquals("Texto de leitura inválido.", error(speak("{'text':'" + "a".repeat(50_001) + "'}")));
        assertEquals("Não há voz pt-BR disponível.", error(speak("{'text':'Oi','localOnly':false}")));
        voice("network", "pt-BR", true);
        // A network voice alone does not count while localOnly is left at its default.
        assertEquals("Não há voz local pt-BR instalada.", error(speak("{'text':'Oi'}")));
        voice("local", "pt-BR", false);
        // The voice is now eligible, so the only remaining cause of failure is the shut-down
        // engine.
        tts.shutdown();
        assertEquals("O motor do aparelho recusou a leitura.", error(speak("{'text':'Oi'}")));
    }

    @Test
    public void speakDuringStartWaitsAndOnlyTheNewestCallIsReplayed() throws Exception {
        voice("local", "pt-BR", false);
        // The engine has not reported init yet, so the call is held with no reply.
        String first = speak("{'text':'um'}");
        assertNull(reply(first));
        String second = speak("{'text':'dois'}");
        assertTrue(data(first).getBoolean("cancelled"));
        engineStarted(SUCCESS);
        assertTrue(data(second).getBoolean("finished"));
        // The cancelled first text is never spoken once the engine starts.
        assertEquals(List.of("dois"), engine.getSpokenTextList());
    }

    @Test
    public void speakWaitingEightSecondsTimesOutAndAFailedStartRejectsTheReplay() throws Exception {
        String first = speak("{'text':'Oi'}");
        // One millisecond short of the eight-second wait leaves the call pending.
        ShadowLooper.idleMainLooper(7_999, TimeUnit.MILLISECONDS);
        collect();
        assertNull(reply(first));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        collect();
        assertEquals("O motor de leitura demorou para iniciar. Tente novamente.", error(first));
        String second = speak("{'text':'Oi'}");
        // The start failure answers the held call with the unavailable message, and capabilities
        // keep reporting it afterwards.
        engineStarted(ERROR);
        assertEquals(UNAVAILABLE, error(second));
        assertTrue(data(call("capabilities", "{}")).getBoolean("ttsInitializationFailed"));
    }

    @Test
    public void stopCancelsTheCallBeingSpoken() throws Exception {
        speakingWithALocalVoice();
        String speaking = speak("{'text':'Oi'}");
        String stop = call("stop", "{}");
        assertTrue(data(speaking).getBoolean("cancelled"));
        assertTrue(reply(stop).getBoolean("success"));
        assertTrue(engine.isStopped());
    }

    @Test
    public void capabilitiesReflectTheEngineAndTheDevice() throws Exception {
        voice("local-1", "pt-BR", false);
        voice("local-2", "pt-BR", false);
        voice("network", "pt-BR", true);
        voice("missing", "pt-BR", false, TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED);
        voice("portugal", "pt-PT", false);
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        engineStarted(SUCCESS);
        JSONObject ready = data(call("capabilities", "{'localOnly':false}"));
        assertTrue(ready.getBoolean("ttsReady"));
        // Of five voices only the two installed, offline pt-BR ones count.
        assertEquals(2, ready.getInt("localPtBrVoices"));
        assertTrue(ready.getBoolean("onDeviceRecognitionAvailable"));
    }

    @Test
    public void pausingCancelsSpeechAndDestroyingShutsTheEngineDown() throws Exception {
        speakingWithALocalVoice();
        String speaking = speak("{'text':'Oi'}");
        app.pause();
        collect();
        assertTrue(data(speaking).getBoolean("cancelled"));
        assertTrue(engine.isStopped());
        // Posted after pausing but only run on the plugin thread here, so its main-looper work is
        // still pending when the activity is destroyed.
        String late = post("speak", "{'text':'Oi'}");
        idlePluginThread();
        app.stop().destroy();
        settle();
        // The destroyed activity's WebView is detached, so Capacitor's reply waits in its run queue.
        Object detached = ReflectionHelpers.callInstanceMethod(webView, "getRunQueue");
        ReflectionHelpers.callInstanceMethod(detached, "executeActions", ClassParameter.from(Handler.class, new Handler(Looper.getMainLooper())));
        collect();
        assertTrue(engine.isShutdown());
        // The late call is answered only after the engine was shut down, hence the unavailable
        // message.
        assertEquals(UNAVAILABLE, error(late));
    }

    /**
     * Features are optional; passing KEY_FEATURE_NOT_INSTALLED marks the voice as not installed.
     */
    private static void voice(String name, String tag, boolean network, String... features) {
        ShadowTextToSpeech.addVoice(new Voice(name, Locale.forLanguageTag(tag), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, network, Set.of(features)));
    }

    private void engineStarted(int status) throws Exception {
        // Calls the listener the activity passed to the engine, standing in for the device engine
        // finishing its start.
        engine.getOnInitListener().onInit(status);
        settle();
    }

    /** A started engine with a local pt-BR voice, whose progress the test reports itself (the shadow would finish at once). */
    private UtteranceProgressListener speakingWithALocalVoice() throws Exception {
        voice("local", "pt-BR", false);
        engineStarted(SUCCESS);
        UtteranceProgressListener progress = engine.getUtteranceProgressListener();
        // Removing the listener from the engine leaves the returned one as the only thing that can
        // report progress.
        tts.setOnUtteranceProgressListener(null);
        return progress;
    }

    private int rate() {
        // Reads the engine's private parameter bundle, where the rate set by the plugin is stored.
        return ReflectionHelpers.<Bundle>getField(tts, "mParams").getInt(TextToSpeech.Engine.KEY_PARAM_RATE);
    }

    /** Posts a call exactly as the page does, to the androidBridge that Capacitor registered (options in 'quotes'). */
    private String post(String method, String options) {
        String id = String.valueOf(++callbackId);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(("{'type':'message','callbackId':'" + id
                + "','pluginId':'VibeSpeech','methodName':'" + method + "','options':" + options + "}").replace('\'', '"'));
        return id;
    }

    private String call(String method, String options) throws Exception {
        String id = post(method, options);
        settle();
        return id;
    }

    private String speak(String options) throws Exception {
        return call("speak", options);
    }

    /** Plugin methods run on Capacitor's own thread, which hands their work to the main looper. */
    private void idlePluginThread() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only live threads other than the main one are idled, which runs the plugin method
            // and lets it post its work to the main looper.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
    }

    private void settle() throws Exception {
        // The plugin thread must be idled first, or there would be nothing on the main looper for
        // collect to run.
        idlePluginThread();
        collect();
    }

    /** Runs the main looper's due tasks one by one, keeping each reply that Capacitor evaluates in the page. */
    private void collect() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            // Checked before each task and once more after the last, so a reply from the final
            // task is still caught.
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(REPLY) && !script.equals(lastReply)) {
                lastReply = script;
                // Strips the fromNative( prefix and the closing parenthesis to leave the reply's
                // JSON object.
                replies.add(new JSONObject(script.substring(REPLY.length(), script.length() - 1)));
            }
            if (main.isIdle()) return;
            main.runOneTask();
        }
    }

    private JSONObject reply(String id) throws Exception {
        for (JSONObject reply : replies) if (id.equals(reply.getString("callbackId"))) return reply;
        // Null means no reply yet; data and error then fail with a NullPointerException.
        return null;
    }

    private JSONObject data(String id) throws Exception {
        return reply(id).getJSONObject("data");
    }

    private String error(String id) throws Exception {
        return reply(id).getJSONObject("error").getString("message");
    }
}
