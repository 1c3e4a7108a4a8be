package org.cyvilio.clientdemo;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.speech.ModelDownloadListener;
import android.speech.RecognitionListener;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Live captions from the radio's audio through Android's on-device speech
 * recogniser. The audio reaches the recogniser through a pipe; segmented
 * sessions are restarted as they end, and finals are checked against what was
 * already shown so that repeats and restarts do not show twice.
 */
final class CaptionEngine {
    static final String TAG = "CyviLioDemo";
    /** Logs the recogniser's raw partial and segment results. */
    static volatile boolean debug;
    /** Value passed as EXTRA_ENABLE_FORMATTING; null leaves the extra out. */
    static volatile String formatting = "quality";
    /** Languages from the last support check: every on-device one, and the installed ones. */
    static volatile List<String> known = new ArrayList<>();
    static volatile List<String> knownInstalled;

    /** 16 kHz mono PCM: what the pipe carries. */
    static final int RATE = 16000;
    /**
     * Once the recogniser is reading, the most audio the queue keeps ahead of
     * it; past this the oldest audio is dropped.
     */
    static final int QUEUE_BYTES = 128000;
    /** Queue size, and its limit before the recogniser reads: 15 s of audio. */
    static final int WARM_BYTES = RATE * 2 * 15;
    /**
     * Key of a boolean in a partial-results bundle that marks the partial as final.
     */
    private static final String FINAL_RESULT = "final_result";

    interface SupportCallback {
        void done(RecognitionSupport support);
    }

    /** Where a final came from. */
    private static final int FROM_PARTIAL = 1;
    private static final int FROM_SEGMENT = 2;
    private static final int FROM_RESULTS = 3;
    private static final int FROM_END = 4;
    private static final int FROM_RESTART = 5;

    interface Listener {
        void status(String text);

        /** The running guess; empty clears it. */
        void partial(String text);

        /** What was heard, settled. */
        void fin(String text);

        /** The recogniser is taking the audio. */
        void reading();

        /** A recogniser instance is being brought up (not yet reading audio). */
        void starting();

        void failed(String message);
    }

    private final Context context;
    private final Listener out;
    private final String lang;
    private final Handler main = new Handler(Looper.getMainLooper());

    private static final class Session {
        final int gen;
        SpeechRecognizer recognizer;
        ParcelFileDescriptor readEnd;
        Feeder feeder;
        /**
         * Reset in listen(), so it measures from the real start.
         */
        long began = SystemClock.elapsedRealtime();
        /** This instance produced text. */
        boolean heard;
        /** This instance has started reading the audio. */
        boolean reading;

        Session(int gen) {
            this.gen = gen;
        }
    }

    private Session current;
    private int gen;
    private boolean stopped;
    private boolean foreground = true;
    /** No recogniser is started before this time, so one never follows a teardown at once. */
    private long quietUntil;
    /** Peak input level over the last second, written by the feeder. */
    volatile float level = 1f;

    private final class SessionListener implements RecognitionListener {
        private final int gen;

        SessionListener(int gen) {
            this.gen = gen;
        }

        /**
         * Only callbacks from the current session's recogniser count.
         */
        private Session mine() {
            Session s = current;
            return (s != null && s.gen == gen) ? s : null;
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            Session s = mine();
            if (s != null)
                Log.i(TAG, "captions: session " + s.gen + " ready after "
                        + (SystemClock.elapsedRealtime() - s.began) + " ms");
        }

        @Override public void onBeginningOfSpeech() { Session s = mine(); if (s != null) reading(s); }
        /**
         * Level reports show the recogniser is consuming audio, even before any speech.
         */
        @Override public void onRmsChanged(float rmsdB) { Session s = mine(); if (s != null) reading(s); }
        @Override public void onBufferReceived(byte[] buffer) { /* unused */ }
        @Override public void onEndOfSpeech() { /* unused */ }
        @Override public void onEvent(int eventType, Bundle params) { /* unused */ }

        @Override
        public void onPartialResults(Bundle partial) {
            Session s = mine();
            if (s == null || partial == null) return;
            reading(s);
            String hyp = best(partial);
            if (debug) Log.i(TAG, "captions: raw partial"
                    + (partial.getBoolean(FINAL_RESULT, false) ? " (final)" : "") + ": " + hyp);
            // A partial marked final_result is settled like a segment.
            if (partial.getBoolean(FINAL_RESULT, false)) settle(s, hyp, FROM_PARTIAL);
            else hypothesis(s, hyp);
        }

        @Override
        public void onSegmentResults(Bundle results) {
            Session s = mine();
            if (s == null) return;
            reading(s);
            if (debug) Log.i(TAG, "captions: raw segment: " + best(results));
            settle(s, best(results), FROM_SEGMENT);
        }

        @Override
        public void onResults(Bundle results) {
            Session s = mine();
            if (s == null) return;
            if (results != null) {
                String fin = best(results);
                if (!fin.isEmpty()) settle(s, fin, FROM_RESULTS);
            }
            ended(s, -1);
        }

        @Override
        public void onEndOfSegmentedSession() {
            Session s = mine();
            if (s != null) ended(s, -1);
        }

        @Override
        public void onError(int error) {
            Session s = mine();
            if (s != null) ended(s, error);
        }
    }

    static boolean available(Context c) {
        if (Build.VERSION.SDK_INT < 33) return false;
        try {
            return SpeechRecognizer.isOnDeviceRecognitionAvailable(c);
        } catch (RuntimeException e) {
            Log.w(TAG, "captions: cannot ask for an on-device recogniser", e);
            return false;
        }
    }

    CaptionEngine(Context c, String lang, Listener out) {
        this.context = c.getApplicationContext();
        this.lang = lang;
        this.out = out;
    }

    /** Gain applied to the audio before the recogniser; a running feeder follows it at once. */
    private volatile float gain = 1f;

    void setGain(float g) {
        gain = g;
        Session s = current;
        // A new feeder takes the stored gain in launch().
        if (s != null && s.feeder != null) s.feeder.gain = g;
    }

    /** Whether the app is in the foreground: decides how errors are treated. */
    void setForeground(boolean fg) {
        foreground = fg;
    }

    /** Samples dropped from the front of the queue so far, over all sessions. */
    long queueDropped() {
        Session s = current;
        return queueDropped + (s != null && s.feeder != null ? s.feeder.dropped : 0);
    }

    private long queueDropped;
    private boolean fellBehindLogged;

    void start() {
        if (Build.VERSION.SDK_INT < 33) { fail("Needs Android 13 or later"); return; }
        main.postDelayed(readyTimeout, READY_MS);
        checkThenLaunch();
    }

    private boolean downloadAsked;
    private int downloadRetries;
    private SpeechRecognizer downloader;
    private String downloadStatus = "";
    /** How long the recogniser may take to start reading. */
    private static final long READY_MS = 45_000;
    /** A session that ends sooner without reading anything failed at setup. */
    private static final long QUICK_FAILURE_MS = 1500;
    /** Consecutive failed sessions before giving up. */
    private static final int MAX_STRIKES = 5;
    /** Support checks while waiting for a model before giving up. */
    private static final int MODEL_POLLS = 40;
    private int modelPolls;

    private static final long MODEL_POLL_MS = 15_000;

    private boolean starting = true;

    private void checkThenLaunch() {
        if (stopped) return;
        if (!downloadAsked) out.status("Checking the speech model…");
        check(context, lang, sup -> {
            if (stopped) return;
            // The check's recogniser was destroyed just before this callback, so the next start
            // waits out the quiet gap after it.
            quietUntil = SystemClock.elapsedRealtime() + QUIET_MS;
            if (sup == null) {
                // No answer (timeout or error): let the recogniser itself decide.
                Log.i(TAG, "captions: the model check said nothing, starting the recogniser anyway");
                launch();
                return;
            }
            if (has(sup.getInstalledOnDeviceLanguages(), lang)) {
                Log.i(TAG, "captions: model for " + lang + " installed");
                launch();
            } else if (has(sup.getPendingOnDeviceLanguages(), lang)) {
                Log.i(TAG, "captions: model for " + lang + " pending (downloading)");
                waitForModel("Downloading the speech model (Android)…");
            } else if (has(sup.getSupportedOnDeviceLanguages(), lang)) {
                // Supported but not installed: ask for the download after the quiet gap.
                main.postDelayed(this::download, QUIET_MS);
            } else {
                String installed = tags(sup.getInstalledOnDeviceLanguages()).isEmpty()
                        ? "" : " (installed: " + String.join(", ", tags(sup.getInstalledOnDeviceLanguages())) + ")";
                fail(lang + " is not available for on-device recognition on this phone" + installed);
            }
        });
    }

    private void waitForModel(String text) {
        // Waiting for a model is not the recogniser being slow to get ready.
        main.removeCallbacks(readyTimeout);
        // modelPolls is never reset, so 40 polls 15 s apart allow ten minutes of waiting over the
        // whole run.
        if (++modelPolls > MODEL_POLLS) {
            fail("The speech model for " + lang + " is still not installed (Android did not download it)");
            return;
        }
        out.status(text);
        main.postDelayed(recheck, MODEL_POLL_MS);
    }

    private void download() {
        if (stopped) return;
        main.removeCallbacks(readyTimeout);
        if (downloadAsked) {
            // Asked once already: just keep polling.
            waitForModel(downloadStatus);
            return;
        }
        downloadAsked = true;
        Log.i(TAG, "captions: model for " + lang + " supported, not installed: asking Android to download it");
        downloadStatus = "Speech model for " + lang + ": confirm Android's download, then wait…";
        final SpeechRecognizer r;
        try {
            r = SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
        } catch (RuntimeException e) {
            fail("No on-device recogniser: " + e.getMessage());
            return;
        }
        downloader = r;
        final Intent intent = baseIntent(lang);
        quietUntil = SystemClock.elapsedRealtime() + QUIET_MS;
        // From API 34 a listener reports progress and the outcome. Below that, the request is
        // fired, its recogniser is destroyed at once, and only polling finds the model.
        if (Build.VERSION.SDK_INT >= 34) {
            r.triggerModelDownload(intent, context.getMainExecutor(), new ModelDownloadListener() {
                @Override public void onProgress(int completedPercent) {
                    if (stopped) return;
                    downloadStatus = "Downloading the speech model… " + completedPercent + " %";
                    out.status(downloadStatus);
                }
                @Override public void onSuccess() {
                    Log.i(TAG, "captions: model download done");
                    // The recogniser is destroyed before the stopped check, so it goes even after
                    // stop().
                    endDownload(r);
                    if (stopped) return;
                    // The model still has to load: arm the ready limit again and
                    // recheck after the quiet gap.
                    main.removeCallbacks(recheck);
                    main.postDelayed(readyTimeout, READY_MS);
                    main.postDelayed(recheck, QUIET_MS);
                }
                @Override public void onScheduled() {
                    Log.i(TAG, "captions: model download scheduled by Android");
                    endDownload(r);
                    downloadStatus = "Speech model download scheduled by Android, waiting…";
                    if (!stopped) out.status(downloadStatus);
                }
                @Override public void onError(int error) {
                    Log.w(TAG, "captions: model download failed: " + errorName(error));
                    endDownload(r);
                    if (stopped) return;
                    // A lost connection is retried twice, after a second.
                    if (error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED
                            && ++downloadRetries <= 2) {
                        // downloadAsked is cleared so download() asks again rather than only
                        // polling. recheck is removed so a poll does not run alongside the retry.
                        downloadAsked = false;
                        main.removeCallbacks(recheck);
                        main.postDelayed(() -> download(), 1000);
                    } else {
                        fail(error == SpeechRecognizer.ERROR_CLIENT
                                ? "The speech model download was cancelled (Retry asks again)"
                                : "The speech model did not download (" + errorName(error) + ")");
                    }
                }
            });
        } else {
            r.triggerModelDownload(intent);
            endDownload(r);
        }
        // Polling starts at once on both API paths; the callbacks above may replace the scheduled
        // recheck.
        waitForModel(downloadStatus);
    }

    private static final long PENDING_MS = 3000;

    private void endDownload(SpeechRecognizer r) {
        if (downloader == r) downloader = null;
        destroyLater(r);
    }

    private void destroyLater(SpeechRecognizer r) {
        // Destroyed on a later main-loop turn, not inside the callback that is running. The quiet
        // gap counts from the actual destroy.
        main.post(() -> {
            quietUntil = SystemClock.elapsedRealtime() + QUIET_MS;
            try { r.destroy(); } catch (RuntimeException ignored) { }
        });
    }

    void stop() {
        // A second call does nothing; fail() depends on this.
        if (stopped) return;
        stopped = true;
        main.removeCallbacks(readyTimeout);
        // With every runnable removed and current null, late recogniser callbacks find no session.
        main.removeCallbacks(relaunch);
        main.removeCallbacks(recheck);
        main.removeCallbacks(pendingTimeout);
        if (downloader != null) { destroyLater(downloader); downloader = null; }
        Session s = current;
        current = null;
        if (s != null) dispose(s);
    }

    /** Settles whatever is held or showing as final, now. */
    void settleNow() {
        // A held final goes first: what follows starts anew.
        if (pending != null) givePending();
        if (open) emitFinal(interim, FROM_END);
    }

    /**
     * What follows has nothing to do with what came before: everything still
     * held is emitted, the comparison state is dropped and a fresh session
     * starts.
     */
    void newSegment() {
        settleNow();
        forget();
        // The comparison state is dropped even when stopped; only the restart is skipped.
        if (stopped) return;
        Session s = current;
        // With no session, for example while waiting for a model or a backoff relaunch, the
        // scheduled start goes ahead unchanged.
        if (s != null) {
            // Nothing from before the cut reaches the new session.
            current = null;
            dispose(s);
            // A relaunch posted earlier would otherwise replace the new session.
            main.removeCallbacks(relaunch);
            launch();
        }
    }

    /** The audio paused: queue 0.8 s of silence behind it so the recogniser can finish. */
    void pause() {
        Session s = current;
        // pad is in samples: 12800 at 16 kHz is 0.8 s. This replaces any padding not yet queued
        // rather than adding to it.
        if (s != null && s.feeder != null) s.feeder.pad = 12800;
    }

    /** Gap kept between tearing down a recogniser and starting the next. */
    private static final long QUIET_MS = 250;

    private void launch() {
        if (stopped) return;
        main.removeCallbacks(relaunch);
        Session old = current;
        if (old != null) {
            current = null;
            dispose(old);
        }
        // Each instance gets a new generation number. Callbacks tagged with an older one find
        // mine() null and are dropped.
        Session s = new Session(++gen);
        current = s;
        final ParcelFileDescriptor[] pipe;
        try {
            pipe = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            Log.w(TAG, "captions: no pipe", e);
            fail("Could not open a pipe to the recogniser");
            return;
        }
        s.readEnd = pipe[0];

        try {
            // The feeder starts before listen(), so audio queues during the quiet wait and
            // recogniser start-up, up to WARM_BYTES (15 s).
            s.feeder = new Feeder(this, pipe[1]);
        } catch (ErrnoException e) {
            // The feeder never took the write end, so it is closed here. fail() then stops the
            // engine, and because current is already s, dispose() closes the read end.
            closeQuietly(pipe[1]);
            fail("Could not set up the pipe to the recogniser");
            return;
        }
        s.feeder.gain = gain;
        s.feeder.start();

        // Only the first start shows a status; restarts only call starting().
        if (starting) out.status("Starting the speech recogniser…");
        out.starting();
        long wait = quietUntil - SystemClock.elapsedRealtime();
        // The deferred start is dropped if another launch or stop replaced s in the meantime.
        if (wait > 0) main.postDelayed(() -> { if (current == s) listen(s); }, wait);
        else listen(s);
    }

    private static Intent baseIntent(String lang) {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if (lang != null && !lang.isEmpty()) i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        return i;
    }

    private void listen(Session s) {
        if (Build.VERSION.SDK_INT < 33) return;
        // Measured from the real start, after any quiet wait.
        s.began = SystemClock.elapsedRealtime();
        Intent i = baseIntent(lang);
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        i.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, s.readEnd);
        i.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        i.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
        i.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, RATE);
        // The session is segmented on the audio source. Settled text comes through
        // onSegmentResults, and the session's end through onEndOfSegmentedSession.
        i.putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE);
        if (formatting != null) i.putExtra(RecognizerIntent.EXTRA_ENABLE_FORMATTING, formatting);
        try {
            s.recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
            s.recognizer.setRecognitionListener(new SessionListener(s.gen));
            s.recognizer.startListening(i);
            Log.i(TAG, "captions: session " + s.gen + " started (" + lang + ", 16 kHz pipe, segmented)");
        } catch (RuntimeException e) {
            // The session is over either way.
            Log.w(TAG, "captions: the recogniser would not start", e);
            // Posted rather than called, so ended() runs after this method returns. ERROR_CLIENT
            // is not benign, so an instance that produced nothing counts as a strike.
            main.post(() -> { if (current == s) ended(s, SpeechRecognizer.ERROR_CLIENT); });
        }
    }

    /** The recogniser is taking the audio: the start is over. */
    private void reading(Session s) {
        if (s.reading) return;
        s.reading = true;
        // From now on the feeder keeps less audio queued.
        if (s.feeder != null) s.feeder.settled = true;
        Log.i(TAG, "captions: session " + s.gen + " reading after "
                + (SystemClock.elapsedRealtime() - s.began) + " ms");
        // starting stays true only until the first session of this engine reads. Later sessions
        // neither show the start status nor touch readyTimeout.
        if (starting) {
            starting = false;
            main.removeCallbacks(readyTimeout);
        }
        out.reading();
    }

    /** The running word line is out on the screen. */
    private boolean open;
    private String interim = "";
    /** A line the recogniser abandoned, shown as final once it is clear it started over. */
    private String pending;
    /** The newest hypothesis, waiting behind {@link #pending}. */
    private String held;
    private String lastFinal = "";
    private int lastFinalFrom;

    /** A running guess from the recogniser. */
    private void hypothesis(Session s, String text) {
        if (text.isEmpty()) return;
        s.heard = true;
        strikes = 0;
        // While a line is pending, hypotheses wait unless they start over once more.
        if (pending != null) {
            // While a line is pending, a new hypothesis only replaces the held one, unless it
            // starts over relative to it. In that case the pending line is given as final and the
            // held one becomes the running line. The code below then finds text restarting that
            // line, so the line becomes pending in turn.
            if (held == null || !restarted(held, text)) {
                held = text;
                return;
            }
            givePending();
        }
        // With a line open, only a changed hypothesis is shown. With none open, a hypothesis equal
        // to the last final is that final echoed back, and it is not shown again.
        if (open ? !text.equals(interim) : !text.equals(lastFinal)) {
            if (open && restarted(interim, text)) {
                // The recogniser started over: hold the old line for a moment.
                pending = interim;
                held = text;
                open = false;
                // The pending line is settled within 3 s: by a final that takes its place, by a
                // further restart, or by pendingTimeout giving it as final.
                main.postDelayed(pendingTimeout, PENDING_MS);
            } else {
                interim = text;
                open = true;
                out.partial(text);
            }
        }
    }

    /** Settled text from the recogniser; repeats of what was already shown are dropped. */
    private void settle(Session s, String text, int from) {
        if (!text.isEmpty()) {
            s.heard = true;
            strikes = 0;
        }
        // The pending line counts as what is showing ahead of the open line.
        String prior = pending != null ? pending : open ? interim : null;
        // A final unlike what is showing but like a recent final is a repeat.
        boolean repeat = prior != null && !text.isEmpty()
                && !similar(text, prior) && settledRecently(text);
        // With nothing showing, a final equal to the last one, or like it from another source, is an echo.
        boolean echo = prior == null && lastFinalFrom != 0
                && (text.equals(lastFinal) || (from != lastFinalFrom && similar(text, lastFinal)));
        if (!repeat && !echo) {
            if (pending != null) {
                // A final that arrives while a line is pending takes that line's place; an empty
                // final settles the pending line itself. Either way the held hypothesis then
                // becomes the running line.
                String rolled = text.isEmpty() ? pending : text;
                main.removeCallbacks(pendingTimeout);
                pending = null;
                emitFinal(rolled, from);
                flushHeld();
            } else if (!text.isEmpty() || open) {
                emitFinal(text.isEmpty() ? interim : text, from);
            }
        }
    }

    private void emitFinal(String text, int from) {
        lastFinal = text;
        lastFinalFrom = from;
        open = false;
        interim = "";
        if (!text.isEmpty()) {
            recent.addLast(text);
            while (recent.size() > 3) recent.removeFirst();
            out.fin(text);
        } else out.partial("");
    }

    /** Shows the held hypothesis as the running line. */
    private void flushHeld() {
        String text = held;
        held = null;
        if (text == null) return;
        interim = text;
        open = true;
        out.partial(text);
    }

    private final Runnable pendingTimeout = () -> {
        if (pending != null) givePending();
    };

    private final Runnable readyTimeout = () -> {
        if (!stopped && starting) fail("The phone's speech recogniser did not get ready in " + (READY_MS / 1000) + " s");
    };
    private final Runnable relaunch = this::launch;
    private final Runnable recheck = this::checkThenLaunch;

    private void givePending() {
        main.removeCallbacks(pendingTimeout);
        String text = pending;
        pending = null;
        emitFinal(text, FROM_RESTART);
        flushHeld();
    }

    /** Drops all comparison state. */
    private void forget() {
        main.removeCallbacks(pendingTimeout);
        pending = null;
        held = null;
        recent.clear();
        open = false;
        interim = "";
        lastFinal = "";
        lastFinalFrom = 0;
    }

    /**
     * The new hypothesis is less than half as long as a previous one of at
     * least 12 characters, and does not begin it: the recogniser started over.
     */
    static boolean restarted(String previous, String text) {
        // For example, after "the game starts at nine" (23 characters), "welcome" (7) is a
        // restart. "the game" is not, because the old line begins with it.
        if (previous.length() < 12 || text.length() >= previous.length() / 2) return false;
        String lower = text.toLowerCase(Locale.ROOT);
        String probe = lower.substring(0, Math.min(8, lower.length()));
        return !previous.toLowerCase(Locale.ROOT).startsWith(probe);
    }

    /** The last few finals, newest last. */
    private final java.util.ArrayDeque<String> recent = new java.util.ArrayDeque<>();

    private boolean settledRecently(String text) {
        for (String f : recent) if (similar(text, f)) return true;
        return false;
    }

    /**
     * Two readings share at least 60 % of the words of the longer one; when
     * either has fewer than three words they must be equal.
     */
    static boolean similar(String a, String b) {
        String[] wa = words(a), wb = words(b);
        if (wa.length == 0 || wb.length == 0) return false;
        // Below three words the word lists must be identical after words() folds case and
        // punctuation, so "Yes." and "yes" match.
        if (Math.min(wa.length, wb.length) < 3) {
            return Arrays.equals(wa, wb);
        }
        var counts = new HashMap<String, Integer>();
        for (String w : wa) counts.merge(w, 1, Integer::sum);
        int shared = 0;
        for (String w : wb) {
            Integer c = counts.get(w);
            if (c != null && c > 0) { shared++; counts.put(w, c - 1); }
        }
        // Matching consumes counts, so a repeated word matches only as often as it occurs in both.
        // With 5 and 4 words, 3 shared gives 30 >= 30, which is similar; 2 shared gives 20 < 30,
        // which is not.
        return shared * 10 >= Math.max(wa.length, wb.length) * 6;
    }

    private static String[] words(String s) {
        // Anything other than letters, digits and apostrophes separates words.
        String t = s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}']+", " ").trim();
        return t.isEmpty() ? new String[0] : t.split(" ");
    }

    /** The top hypothesis, trimmed; empty when there is none. */
    private static String best(Bundle results) {
        if (results == null) return "";
        ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return list == null || list.isEmpty() || list.get(0) == null ? "" : list.get(0).trim();
    }

    /*
     * A session ended by itself (error < 0) or on an error. Sessions that fail
     * quickly or with a real error count as strikes and are restarted with a
     * growing delay; too many in a row give up.
     */
    private void ended(Session s, int error) {
        if (current != s) return; // a stale instance: superseded
        current = null;
        // current is null before anything else runs, so whatever the old recogniser still sends
        // finds no session in mine().
        dispose(s);
        // Whatever was still held or showing settles with the session.
        if (pending != null) givePending();
        // The open line goes through settle(), so the repeat and echo checks still apply to it.
        if (open) settle(s, interim, FROM_END);
        if (error >= 0) {
            Log.i(TAG, "captions: session " + s.gen + " ended: " + errorName(error));
        } else {
            Log.i(TAG, "captions: session " + s.gen + " ended by itself after "
                    + (SystemClock.elapsedRealtime() - s.began) + " ms");
        }
        String fatal = error >= 0 ? fatal(error, s) : null;
        if (fatal != null) {
            fail(fatal);
        } else if (!foreground && error >= 0 && !benign(error)) {
            fail("Android stopped the recogniser while the app was in the background (" + errorName(error) + ")");
        } else {
            long lived = SystemClock.elapsedRealtime() - s.began;
            // Over before reading anything: it failed at setup.
            boolean quick = !s.heard && !s.reading && lived < QUICK_FAILURE_MS;
            // A real error from an instance that produced nothing.
            boolean failed = !s.heard && error >= 0 && !benign(error);
            // A session that read audio or produced text and ended without a counted failure
            // restarts at once. launch() still waits out the quiet gap that dispose() set. Strikes
            // reset only when the session produced text.
            if (!quick && !failed) {
                if (s.heard) strikes = 0;
                launch();
                return;
            }
            int before = strikes;
            if (++strikes >= MAX_STRIKES) {
                fail("The speech recogniser keeps stopping (" + (error >= 0 ? errorName(error) : "ended at once") + ")");
                return;
            }
            // Back off: 250 ms, doubling, at most 4 s.
            main.postDelayed(relaunch, Math.min(250L << before, 4000));
        }
    }

    private int strikes;

    /** Errors after which restarting cannot help; null when a restart may. */
    private String fatal(int error, Session s) {
        switch (error) {
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                if (!foreground && s.heard) {
                    return "Android stopped the recogniser while the app was in the background";
                }
                return "This phone's speech recogniser will not take the radio's audio "
                        + "(it only listens to the microphone)";
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                return lang + " cannot be recognised on this phone (" + errorName(error) + ")";
            default:
                return null;
        }
    }

    private void fail(String message) {
        if (stopped) return;
        Log.w(TAG, "captions: " + message);
        // stop() runs before the listener hears, so the engine is already stopped by then. The
        // stopped guard means failed() is reported at most once.
        stop();
        out.failed(message);
    }

    /** Tears down a session's recogniser, feeder and pipe. */
    private void dispose(Session s) {
        SpeechRecognizer r = s.recognizer;
        s.recognizer = null;
        if (r != null) {
            quietUntil = SystemClock.elapsedRealtime() + QUIET_MS;
            // cancel() comes before destroy(); each is guarded so that one throwing does not skip
            // the rest of the teardown.
            try { r.cancel(); } catch (RuntimeException ignored) { }
            try { r.destroy(); } catch (RuntimeException ignored) { }
        }
        if (s.feeder != null) {
            // The feeder's drop count is added before the feeder goes, so queueDropped() keeps
            // counting across sessions.
            queueDropped += s.feeder.dropped;
            s.feeder.close();
            s.feeder = null;
        }
        if (s.readEnd != null) {
            closeQuietly(s.readEnd);
            s.readEnd = null;
        }
    }

    private static void closeQuietly(ParcelFileDescriptor pfd) {
        try { pfd.close(); } catch (IOException ignored) { }
    }

    /** Logged once: the feeder had to drop audio because the recogniser lagged. */
    void fellBehind() {
        if (fellBehindLogged) return;
        fellBehindLogged = true;
        Log.w(TAG, "captions: the recogniser fell behind the radio; dropping the oldest audio");
    }

    /* ===== Checking the languages ===== */

    /**
     * Asks Android which on-device languages it has; done gets null when the
     * check fails or does not answer within CHECK_MS.
     */
    private static final long CHECK_MS = 5000;

    static void check(Context context, String lang, SupportCallback done) {
        Handler main = new Handler(Looper.getMainLooper());
        if (Build.VERSION.SDK_INT < 33) { main.post(() -> done.done(null)); return; }
        // One-element arrays so the lambdas and the callback can change them. resolved makes done
        // run exactly once, whether the result, an error, the timeout or an exception comes first.
        boolean[] resolved = {false};
        SpeechRecognizer[] holder = {null};
        // The caller always hears back once, however it went.
        Runnable timeout = () -> {
            if (resolved[0]) return;
            resolved[0] = true;
            release(holder);
            Log.w(TAG, "captions: the language check did not answer");
            done.done(null);
        };
        try {
            holder[0] = SpeechRecognizer.createOnDeviceSpeechRecognizer(context.getApplicationContext());
            main.postDelayed(timeout, CHECK_MS);
            holder[0].checkRecognitionSupport(baseIntent(lang), context.getMainExecutor(),
                    new RecognitionSupportCallback() {
                        @Override public void onSupportResult(RecognitionSupport sup) {
                            if (resolved[0]) return;
                            resolved[0] = true;
                            main.removeCallbacks(timeout);
                            Log.i(TAG, "captions: support: installed " + sup.getInstalledOnDeviceLanguages()
                                    + ", pending " + sup.getPendingOnDeviceLanguages()
                                    + ", supported " + sup.getSupportedOnDeviceLanguages().size()
                                    + " languages, online " + sup.getOnlineLanguages().size() + " (not used)");
                            // Every successful check replaces both static lists.
                            known = languages(sup);
                            knownInstalled = installed(sup);
                            // Release and done are posted together, so the recogniser is destroyed
                            // just before the caller hears back.
                            main.post(() -> { release(holder); done.done(sup); });
                        }
                        @Override public void onError(int error) {
                            if (resolved[0]) return;
                            resolved[0] = true;
                            main.removeCallbacks(timeout);
                            Log.w(TAG, "captions: the language check failed: " + errorName(error));
                            main.post(() -> { release(holder); done.done(null); });
                        }
                    });
        } catch (RuntimeException e) {
            Log.w(TAG, "captions: could not check the languages", e);
            main.removeCallbacks(timeout);
            // Creating the recogniser or asking it threw, so done is called directly here.
            if (!resolved[0]) { resolved[0] = true; release(holder); done.done(null); }
        }
    }

    /** Destroys the check's recogniser, if any. */
    private static void release(SpeechRecognizer[] holder) {
        SpeechRecognizer r = holder[0];
        if (r != null) {
            try { r.destroy(); } catch (RuntimeException ignored) { }
            holder[0] = null;
        }
    }

    /** Installed, pending and supported on-device languages, as sorted tags without repeats. */
    static List<String> languages(RecognitionSupport sup) {
        List<String> out = new ArrayList<>();
        if (sup == null) return out;
        for (List<String> group : new List[]{
                sup.getInstalledOnDeviceLanguages(),
                sup.getPendingOnDeviceLanguages(),
                sup.getSupportedOnDeviceLanguages()}) {
            for (String tag : tags(group)) {
                // has() drops repeats regardless of case and of '_' versus '-'.
                if (!has(out, tag)) out.add(tag);
            }
        }
        java.util.Collections.sort(out);
        return out;
    }

    static List<String> installed(RecognitionSupport sup) {
        if (sup == null) return new ArrayList<>();
        return tags(sup.getInstalledOnDeviceLanguages());
    }

    private static List<String> tags(List<String> ids) {
        List<String> out = new ArrayList<>();
        for (String id : ids) out.add(id.replace('_', '-'));
        return out;
    }

    /** Element match, not substring: 'de' must not prove 'de-CH'. */
    static boolean has(List<String> list, String tag) {
        String want = tag.replace('_', '-');
        for (String have : list) if (have.replace('_', '-').equalsIgnoreCase(want)) return true;
        return false;
    }

    static String errorName(int error) {
        return switch (error) {
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> "language not supported";
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "language unavailable";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "insufficient permissions";
            case SpeechRecognizer.ERROR_NO_MATCH -> "no match";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "speech timeout";
            case SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT -> "cannot check support";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "recogniser busy";
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> "server disconnected";
            case SpeechRecognizer.ERROR_SERVER -> "server";
            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> "too many requests";
            case SpeechRecognizer.ERROR_NETWORK -> "network";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "network timeout";
            case SpeechRecognizer.ERROR_AUDIO -> "audio";
            case SpeechRecognizer.ERROR_CLIENT -> "client";
            default -> "error " + error;
        };
    }

    /** No match and speech timeout are ordinary ends of a quiet stretch, not faults. */
    private static boolean benign(int error) {
        return error == SpeechRecognizer.ERROR_NO_MATCH
                || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT;
    }

    /**
     * Takes the captured audio from {@link CaptionRing}, low-pass filters it,
     * decimates it to 16 kHz and writes it, non-blocking, into the
     * recogniser's pipe. Audio that does not fit waits in a queue whose
     * oldest bytes are dropped past the limit.
     */
    static final class Feeder extends Thread {
        private static final int TAPS = 63;

        /** Windowed-sinc low-pass (Blackman) at 7 kHz for 48 kHz input, normalised to unity gain. */
        private static final float[] H = lowPass();

        private static float[] lowPass() {
            float[] h = new float[TAPS];
            double sum = 0;
            for (int k = 0; k < TAPS; k++) {
                // n runs from -31 to 31, centring the filter on tap 31.
                int n = k - (TAPS - 1) / 2;
                double s = n == 0 ? 2.0 * 7000 / 48000 // the limit of sin(x)/x
                        : Math.sin(2 * Math.PI * 7000 / 48000 * n) / (Math.PI * n);
                double w = 0.42 - 0.5 * Math.cos(2 * Math.PI * k / (TAPS - 1))
                        + 0.08 * Math.cos(4 * Math.PI * k / (TAPS - 1));
                sum += h[k] = (float) (s * w);
            }
            // Dividing by the sum of the taps makes the filter pass DC at gain 1.
            for (int k = 0; k < TAPS; k++) h[k] /= (float) sum;
            return h;
        }

        private final CaptionEngine engine;
        private final ParcelFileDescriptor writeEnd;
        private final FileDescriptor fd;

        private final short[] in = new short[4800];            // 100 ms at 48 kHz
        // Each sample is stored twice, so the filter reads 63 samples in a row
        // without wrapping.
        private final float[] hist = new float[2 * TAPS];
        private int phase, hPos;
        /**
         * One read fills at most 3200 bytes of this; the padding loop uses its full length.
         */
        private final byte[] chunk = new byte[4800];           // 150 ms at 16 kHz

        /**
         * Sized to WARM_BYTES, 480000 bytes, the largest value limit ever takes.
         */
        private final byte[] q = new byte[WARM_BYTES];
        private int limit = WARM_BYTES;
        private int qHead, qLen;
        volatile long dropped;
        private float peak;
        private int peakN;
        /** The recogniser is reading: the queue limit shrinks. */
        volatile boolean settled;
        volatile float gain = 1f;
        volatile int pad;
        private volatile boolean closed;

        Feeder(CaptionEngine engine, ParcelFileDescriptor writeEnd) throws ErrnoException {
            super("CyviLioDemo-captions");
            this.engine = engine;
            this.writeEnd = writeEnd;
            this.fd = writeEnd.getFileDescriptor();
            // Non-blocking, so a full pipe makes the write fail with EAGAIN instead of stalling
            // the thread. Meanwhile, pulling from the ring and queueing, with dropping, go on.
            Os.fcntlInt(fd, OsConstants.F_SETFL, OsConstants.O_NONBLOCK);
            setDaemon(true);
        }

        void close() {
            closed = true;
            interrupt();
        }

        @Override
        public void run() {
            StructPollfd pfd = new StructPollfd();
            pfd.fd = fd;
            pfd.events = (short) OsConstants.POLLOUT;
            try {
                while (!closed) {
                    pull();
                    boolean stuck = false;
                    // Write what fits.
                    while (qLen > 0 && !closed) {
                        // A write stops at the end of the ring; the rest goes on the next pass,
                        // from index 0.
                        int want = Math.min(qLen, q.length - qHead);
                        try {
                            int n = Os.write(fd, q, qHead, want);
                            qHead = (qHead + n) % q.length;
                            qLen -= n;
                        } catch (ErrnoException e) {
                            // EAGAIN means the pipe is full because the recogniser is not keeping
                            // up. Any other error ends the thread, which closes the write end.
                            if (e.errno == OsConstants.EAGAIN) { stuck = true; break; }
                            return;
                        }
                    }
                    if (closed) return;
                    if (stuck) {
                        try {
                            // Woken early by POLLOUT when the pipe drains.
                            Os.poll(new StructPollfd[]{pfd}, 100);
                        } catch (ErrnoException e) {
                            // After EINTR the outer loop runs again and checks closed first.
                            if (e.errno != OsConstants.EINTR) return;
                        }
                    } else {
                        Thread.sleep(100);
                    }
                }
            } catch (InterruptedException | InterruptedIOException ignored) {
                // close() interrupts the thread.
            } finally {
                // The feeder owns the write end. Closing it gives the reader end of file.
                try { writeEnd.close(); } catch (IOException ignored) { }
            }
        }

        /** Moves the captured audio, filtered and decimated 48 kHz -> 16 kHz,
         * into the queue, then any padding silence. */
        private void pull() {
            final float g = gain;
            int n;
            do {
                int o = 0;
                // Reads from CaptionRing under its class lock.
                synchronized (CaptionRing.class) {
                    n = CaptionRing.read(in, in.length);
                }
                if (n <= 0) break; // nothing captured
                for (int k = 0; k < n; k++) {
                    float v = in[k] * g;
                    float av = Math.abs(v);
                    if (av > peak) peak = av;
                    // Each sample is written at hPos and at hPos + TAPS. After hPos advances,
                    // hist[hPos .. hPos + 62] holds the last 63 samples in order, oldest first.
                    hist[hPos] = hist[hPos + TAPS] = v;
                    if (++hPos == TAPS) hPos = 0;
                    // Of every three input samples, emit one.
                    if ((phase = (phase + 1) % 3) != 0) continue;
                    float acc = 0f;
                    int base = hPos;
                    for (int t = 0; t < TAPS; t++) acc += H[t] * hist[base + t];
                    // Clamped to the 16-bit range because gain can push past full scale. Stored
                    // little-endian, low byte first, as PCM_16BIT expects.
                    int s = Math.max(-32768, Math.min(32767, Math.round(acc)));
                    chunk[o++] = (byte) s;
                    chunk[o++] = (byte) (s >> 8);
                }
                // level is the peak over at least 48000 input samples, scaled so that 32768 is 1.
                // Gain is applied first, so level can exceed 1.
                if ((peakN += n) >= 48000) { // 1 s at 48 kHz
                    engine.level = peak / 32768f;
                    peak = 0f;
                    peakN = 0;
                }
                enqueue(chunk, o);
            } while (n >= in.length);
            int padding = pad;
            if (padding > 0) {
                pad = 0;
                Arrays.fill(chunk, (byte) 0);
                // pad counts samples, so it is doubled to bytes and queued one chunk at a time.
                // pause() asks for 12800 samples, which is 25600 bytes: five chunks of 4800 and
                // one of 1600.
                for (padding *= 2; padding > 0; padding -= chunk.length) enqueue(chunk, Math.min(padding, chunk.length));
            }
        }

        private void enqueue(byte[] src, int n) {
            if (n <= 0) return;
            // Once the recogniser reads, the limit shrinks towards QUEUE_BYTES
            // ahead of what is queued.
            if (settled) limit = Math.max(QUEUE_BYTES, Math.min(limit, qLen + QUEUE_BYTES));
            int over = qLen + n - limit;
            if (over > 0) {
                // Only whole 16-bit samples are dropped.
                int skip = Math.min((over + 1) & ~1, qLen);
                qHead = (qHead + skip) % q.length;
                qLen -= skip;
                dropped += skip / 2;
                if (settled) engine.main.post(engine::fellBehind);
            }
            for (int k = 0; k < n; k++) q[(qHead + qLen + k) % q.length] = src[k];
            qLen += n;
        }
    }
}
