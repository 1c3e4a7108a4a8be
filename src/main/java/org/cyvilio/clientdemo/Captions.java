package org.cyvilio.clientdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Live captions: feeds the received audio (from {@link CaptionRing}, not the microphone) to
 * Android's on-device speech recogniser, shows the newest text under the radio strip and keeps
 * a two-hour transcript grouped by station.
 *
 * Diagnostics go to logcat (tag CyviLioDemo, "captions: ..." lines).  With "Also save the
 * captions as text" on, every final line is also appended to one UTF-8 text file per day in
 * the Captions folder of the app's files directory.
 */
final class Captions {

    static final String TAG = "CyviLioDemo";

    static final int IDLE = 0, LISTENING = 1, TRANSCRIBING = 2, ERROR = 3;

    /** How long the transcript keeps lines. */
    static final long KEEP_MS = 2 * 60 * 60_000L;

    /** A transcribing engine with no recognised speech for this long reports "no speech". */
    private static final long QUIET_AFTER_MS = 3_000L;
    private static final int GREY = 0xFF737373;

    private final Activity act;
    private final SharedPreferences prefs;

    /** On-device recognition is available; checked once. */
    final boolean supported;
    boolean enabled;
    String language;
    boolean saveFile;

    // Transcript, pruned to KEEP_MS after every final.  A new segment starts whenever the
    // station key differs from the last segment's.
    final List<Segment> segments = new ArrayList<>();

    // Overlay under the radio strip.
    final LinearLayout panel;
    private final Button cc;
    private final View dot;
    private final TextView statusView;
    private final Button retry;
    private final TextView lines;          // 3 lines: settled tail + grey interim
    private String linesKey = "", finalTail = "", partial = "";
    private int shownDot = -1;

    private int state = IDLE;
    private String status = "Captions off";

    // Engine state.
    private CaptionEngine engine;
    private boolean paused, reading, failed, failedInBackground;
    private boolean foreground = true;
    private long lastResult;
    private long engineStarted;            // uptime when the engine first reported starting
    private String failedMsg = "";
    private String preparing = "";
    private String key = "", station = "";
    private final java.util.concurrent.ExecutorService saveQueue =
        java.util.concurrent.Executors.newSingleThreadExecutor();

    // Transcript dialog (rebuilt live while open).
    private AlertDialog transcript;
    private ScrollView transcriptScroll;
    private LinearLayout transcriptBody;

    // Settings-screen widgets (reflect current state; no-ops until built).
    private CheckBox setOn, setSave;
    private Button setLang;

    Captions(Activity act) {
        this.act = act;
        prefs = act.getSharedPreferences("radio", Activity.MODE_PRIVATE);
        supported = CaptionEngine.available(act);
        enabled = prefs.getBoolean("captionsOn", false);
        language = prefs.getString("captionsLang", "en-GB");
        saveFile = prefs.getBoolean("captionsSave", false);
        // Languages the recogniser offered last time.
        String kept = prefs.getString("captionsLangs", "");
        if (!kept.isEmpty()) CaptionEngine.known = new ArrayList<>(Arrays.asList(kept.split(",")));
        Log.i(TAG, "captions: " + (enabled ? "on" : "off") + ", " + language + ", on-device recogniser "
            + (supported ? "available" : "not available (needs Android 13+ and an on-device service)")
            + " (Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT + ")");

        panel = RadioUi.vbox(act);
        RadioUi.card(act, panel, 0xFF3A3D42);

        LinearLayout row = RadioUi.row(act, panel);
        cc = new Button(act);
        cc.setText("CC");
        cc.setTextSize(13);
        cc.setTypeface(Typeface.DEFAULT_BOLD);
        cc.setAllCaps(false);
        cc.setMinWidth(0);
        cc.setMinimumWidth(0);
        cc.setMinHeight(0);
        cc.setMinimumHeight(0);
        cc.setPadding(RadioUi.dp(act, 10), RadioUi.dp(act, 4), RadioUi.dp(act, 10), RadioUi.dp(act, 4));
        cc.setOnClickListener(v -> setEnabled(!enabled));
        row.addView(cc, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        dot = new View(act);
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(RadioUi.dp(act, 10), RadioUi.dp(act, 10));
        dl.leftMargin = RadioUi.dp(act, 8);
        dl.rightMargin = RadioUi.dp(act, 6);
        row.addView(dot, dl);
        statusView = RadioUi.text(act, null, 12, RadioUi.SUB);
        statusView.setSingleLine(true);
        statusView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        row.addView(statusView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        retry = small(row, "Retry", this::retry);
        small(row, "Transcript", this::showTranscript);

        lines = RadioUi.text(act, panel, 17, RadioUi.TEXT);
        lines.setLines(3);
        lines.setPadding(0, RadioUi.dp(act, 4), 0, 0);
        lines.setOnClickListener(v -> showTranscript());
        render();
    }

    private Button small(LinearLayout row, String text, Runnable action) {
        Button b = new Button(act);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(12);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(RadioUi.dp(act, 8), RadioUi.dp(act, 4), RadioUi.dp(act, 8), RadioUi.dp(act, 4));
        b.setOnClickListener(v -> action.run());
        row.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return b;
    }

    // ---------------------------------------------------------------- the switch

    void setEnabled(boolean v) {
        if (v && !supported) {
            if (RadioController.instance != null)
                RadioController.instance.toast("Live captions need Android 13 and on-device speech recognition");
            v = false;
        }
        if (v == enabled) { render(); return; }
        enabled = v;
        prefs.edit().putBoolean("captionsOn", v).apply();
        Log.i(TAG, "captions: " + (v ? "on" : "off"));
        settingsChanged();
    }

    void setLanguage(String tag) {
        if (tag == null || tag.isEmpty() || tag.equals(language)) return;
        language = tag;
        prefs.edit().putString("captionsLang", tag).apply();
        Log.i(TAG, "captions: language " + tag);
        settingsChanged();
    }

    void setSaveFile(boolean v) {
        saveFile = v;
        prefs.edit().putBoolean("captionsSave", v).apply();
        render();
    }

    /** Anything that changes the recogniser's configuration (caption language etc.):
     *  start over. */
    private void settingsChanged() {
        failed = false;
        failedInBackground = false;     // the user is choosing in the foreground: try again
        stopEngine();
        if (!enabled) {
            finalTail = "";
            partial = "";       // not showing stale text while off; the transcript keeps it
        }
        render();
    }

    void retry() {
        Log.i(TAG, "captions: retry");
        settingsChanged();
    }

    // ---------------------------------------------------------------- driver

    /** Drives the engine: runs it while captions are on, the radio plays, nothing has failed
     *  and the app is in the foreground (or running in the background is allowed); otherwise
     *  stops it.  Keeps the status line current either way. */
    void tick(boolean playing, boolean pausedNow, String newKey, String stationName, float gain,
              boolean foreground, boolean backgroundRuns) {
        long now = SystemClock.uptimeMillis();

        // Foreground transitions first, so everything below sees the new state; an error met
        // in the background is retried on coming back.
        if (foreground != this.foreground) {
            this.foreground = foreground;
            if (engine != null) engine.setForeground(foreground);
            if (foreground && failed && failedInBackground) {
                Log.i(TAG, "captions: back in the foreground, retrying after the background error");
                failed = false;
                failedInBackground = false;
            }
        }

        AudioOut.testGain = gain;

        boolean wantRun = enabled && supported && playing && !failed && (foreground || backgroundRuns);

        if (!wantRun) {
            if (engine != null) stopEngine();
            if (enabled && failed) setState(ERROR, failedMsg);
            else setState(IDLE, !enabled ? "Captions off"
                : !supported ? "Not available (needs Android 13 and on-device speech recognition)"
                : playing ? "Paused in the background (background playback is off)"
                : "Waiting for the radio to play");
            return;
        }

        if (engine == null) startEngine(newKey, stationName);
        if (engine == null) return;

        // Undo the tuner's current gain so the recogniser hears a steady level.
        engine.setGain(1f / Math.max(gain, 0.01f));

        if (pausedNow != paused) {
            paused = pausedNow;
            // Only once the engine has reported starting.
            if (engineStarted > 0) CaptionRing.enable(!pausedNow);
            if (pausedNow) engine.pause();
            Log.i(TAG, "captions: " + (pausedNow ? "paused while the radio tunes" : "resumed"));
        }
        if (!paused) {
            if (!newKey.equals(key)) stationChanged(newKey, stationName);
            else if (!stationName.isEmpty() && !stationName.equals(station)) {
                station = stationName;
                Segment s = segments.isEmpty() ? null : segments.get(segments.size() - 1);
                if (s != null && s.key.equals(newKey)) s.station = station;
            }
        }

        if (engineStarted == 0) setState(IDLE, preparing.isEmpty() ? "Starting…" : preparing);
        else if (paused) setState(IDLE, "Paused while the radio tunes");
        else if (!reading) setState(IDLE, preparing.isEmpty() ? "Starting the speech recogniser…" : preparing);
        else if (now - lastResult < QUIET_AFTER_MS) setState(TRANSCRIBING, "Transcribing");
        else setState(LISTENING, engine.level < 1e-4f
            ? "Listening: no audio (volume at 0 or squelch closed)" : "Listening: no speech");
    }

    private void setState(int s, String msg) {
        if (s == state && msg.equals(status)) return;
        state = s;
        status = msg;
        render();
    }

    private void stationChanged(String newKey, String stationName) {
        if (engine != null) engine.newSegment();
        Log.i(TAG, "captions: new segment '" + stationName + "' (" + newKey + ")");
        key = newKey;
        station = stationName;
        finalTail = "";
        partial = "";
        render();
    }

    // ---------------------------------------------------------------- engine lifecycle

    private void startEngine(String newKey, String stationName) {
        key = newKey;
        station = stationName;
        reading = false;
        paused = false;
        preparing = "";
        engineStarted = 0;
        finalTail = "";
        partial = "";
        CaptionRing.enable(false);          // until the engine reports starting

        CaptionEngine[] self = new CaptionEngine[1];
        CaptionEngine e = new CaptionEngine(act, language, new CaptionEngine.Listener() {
            private boolean mine() { return engine != null && engine == self[0]; }

            @Override public void status(String msg) {
                if (!mine()) return;
                preparing = msg;
                render();
            }
            @Override public void starting() {
                if (!mine()) return;
                if (engineStarted == 0) engineStarted = SystemClock.uptimeMillis();
                if (!paused && !CaptionRing.enabled()) CaptionRing.enable(true);
            }
            @Override public void reading() {
                if (!mine()) return;
                reading = true;
                preparing = "";     // the transcribing/no-speech status progression takes over
            }
            @Override public void partial(String text) {
                if (!mine()) return;
                partial = text;
                lastResult = SystemClock.uptimeMillis();
                render();
            }
            @Override public void fin(String text) {
                if (!mine()) return;
                partial = "";
                lastResult = SystemClock.uptimeMillis();
                addFinal(text);
            }
            @Override public void failed(String message) {
                if (!mine()) return;
                failed = true;
                failedInBackground = !foreground;
                failedMsg = message;
                stopEngine();
                setState(ERROR, message);
            }
        });
        self[0] = e;
        engine = e;
        e.setForeground(foreground);
        Log.i(TAG, "captions: start (" + language + ")");
        e.start();
    }

    private void stopEngine() {
        CaptionRing.enable(false);
        CaptionEngine e = engine;
        if (e != null) e.settleNow();
        engine = null;
        if (e != null) {
            e.stop();
            Log.i(TAG, "captions: stop (" + CaptionRing.dropped() + " samples dropped by the ring, "
                + e.queueDropped() + " by the pipe queue)");
        }
        reading = false;
        engineStarted = 0;
        partial = "";
        render();
    }

    // ---------------------------------------------------------------- transcript

    private void addFinal(String text) {
        long now = System.currentTimeMillis();
        Segment seg = segments.isEmpty() ? null : segments.get(segments.size() - 1);
        if (seg == null || !seg.key.equals(key)) {
            seg = new Segment(key, station, now);
            segments.add(seg);
        }
        seg.lines.add(new Line(now, text));
        finalTail = (finalTail.isEmpty() ? text : finalTail + " " + text);
        if (finalTail.length() > 400) finalTail = finalTail.substring(finalTail.length() - 400);
        Log.i(TAG, "captions: final [" + seg.station + "] " + text);
        prune(now);
        if (saveFile) append(now, seg.station, text);
        render();
        if (transcript != null && transcript.isShowing()) fillTranscript();
    }

    private void prune(long now) {
        long cutoff = now - KEEP_MS;
        if (segments.isEmpty() || segments.get(0).lines.isEmpty() || segments.get(0).lines.get(0).time >= cutoff) return;
        for (Segment s : segments) s.lines.removeIf(l -> l.time < cutoff);
        Segment current = segments.get(segments.size() - 1);
        segments.removeIf(s -> s.lines.isEmpty() && s != current);
    }

    void clearTranscript() {
        segments.clear();
        if (transcript != null && transcript.isShowing()) fillTranscript();
    }

    private void render() {
        boolean on = enabled && supported;
        if (setOn != null && setOn.isChecked() != on) setOn.setChecked(on);
        if (setSave != null && setSave.isChecked() != saveFile) setSave.setChecked(saveFile);
        if (setLang != null) RadioUi.setText(setLang, langName(language));

        cc.setBackgroundTintList(ColorStateList.valueOf(on ? RadioUi.AMBER : 0xFF3A3D42));
        cc.setTextColor(on ? Color.BLACK : 0xFFCCCCCC);
        cc.setContentDescription(on ? "Live captions on" : "Live captions off");
        cc.setAlpha(supported ? 1f : 0.5f);

        int col = state == ERROR ? RadioUi.RED
            : state == TRANSCRIBING ? RadioUi.GREEN
            : state == LISTENING ? RadioUi.AMBER : GREY;
        if (col != shownDot) {
            shownDot = col;
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(col);
            dot.setBackground(d);
        }
        RadioUi.setText(statusView, status);
        statusView.setTextColor(state == ERROR ? RadioUi.RED : RadioUi.SUB);

        int wantRetry = state == ERROR && enabled ? View.VISIBLE : View.GONE;
        if (retry.getVisibility() != wantRetry) retry.setVisibility(wantRetry);

        // The lines region: the live preview while on, hidden while off.  On error the status
        // goes in its place.
        boolean wantLines = on && (state != IDLE || !finalTail.isEmpty() || !partial.isEmpty());
        int wantVis = wantLines ? View.VISIBLE : View.GONE;
        if (lines.getVisibility() != wantVis) lines.setVisibility(wantVis);
        boolean err = state == ERROR;
        String newLinesKey = err ? "\u0001" + status : finalTail + "\0" + partial + "\0" + lines.getWidth();
        if (wantLines && !newLinesKey.equals(linesKey)) {
            linesKey = newLinesKey;
            lines.setTextColor(err ? RadioUi.RED : RadioUi.TEXT);
            lines.setTextSize(err ? 14 : 17);
            lines.setText(err ? status : tail());
        }
    }

    private CharSequence tail() {
        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder(finalTail);
        if (!partial.isEmpty()) {
            if (sb.length() > 0) sb.append(' ');
            int s = sb.length();
            sb.append(partial);
            sb.setSpan(new android.text.style.ForegroundColorSpan(0xFF8A8A8A), s, sb.length(),
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Three lines, showing the newest of what was said: measure at the view's width.
        int width = lines.getWidth() - lines.getPaddingLeft() - lines.getPaddingRight();
        if (width > 0 && sb.length() != 0) {
            android.text.StaticLayout l = android.text.StaticLayout.Builder.obtain(
                sb, 0, sb.length(), lines.getPaint(), width)
                .setAlignment(android.text.Layout.Alignment.ALIGN_NORMAL).build();
            if (l.getLineCount() > 3)
                return sb.subSequence(l.getLineStart(l.getLineCount() - 3), sb.length());
        }
        return sb;
    }

    // ---------------------------------------------------------------- transcript dialog

    private static String hms(long t) {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(t));
    }

    private static String dayTime(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(t));
    }

    String transcriptText() {
        StringBuilder sb = new StringBuilder();
        for (Segment s : segments) {
            if (s.lines.isEmpty()) continue;
            if (sb.length() > 0) sb.append("\n\n");
            sb.append(dayTime(s.started)).append("  ").append(s.station);
            for (Line l : s.lines) sb.append('\n').append(hms(l.time)).append("  ").append(l.text);
        }
        return sb.toString();
    }

    void showTranscript() {
        if (transcript != null && transcript.isShowing()) return;
        LinearLayout body = RadioUi.vbox(act);
        body.setPadding(RadioUi.dp(act, 12), RadioUi.dp(act, 8), RadioUi.dp(act, 12), 0);
        LinearLayout bar = RadioUi.row(act, body);
        RadioUi.button(act, bar, "Copy", () -> {
            act.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("Caption transcript", transcriptText()));
            if (RadioController.instance != null) RadioController.instance.toast("Transcript copied");
        });
        RadioUi.button(act, bar, "Share", () -> {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, "Radio caption transcript");
            send.putExtra(Intent.EXTRA_TEXT, transcriptText());
            act.startActivity(Intent.createChooser(send, "Share transcript"));
        });
        RadioUi.button(act, bar, "Clear", () ->
            new AlertDialog.Builder(act).setMessage("Clear the caption transcript?")
                .setPositiveButton("Clear", (d, w) -> clearTranscript())
                .setNegativeButton("Cancel", null).show());

        transcriptScroll = new ScrollView(act);
        transcriptBody = RadioUi.vbox(act);
        transcriptScroll.addView(transcriptBody);
        body.addView(transcriptScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RadioUi.dp(act, 420)));
        fillTranscript();
        transcript = new AlertDialog.Builder(act)
            .setTitle("Caption transcript (last 2 h)")
            .setView(body)
            .setPositiveButton("Done", null)
            .create();
        transcript.setOnDismissListener(d -> { transcript = null; transcriptBody = null; });
        transcript.show();
    }

    private void fillTranscript() {
        if (transcriptBody == null) return;
        transcriptBody.removeAllViews();
        boolean any = false;
        for (Segment s : segments) {
            if (s.lines.isEmpty()) continue;
            any = true;
            TextView head = RadioUi.text(act, transcriptBody, 14, RadioUi.AMBER);
            head.setTypeface(Typeface.DEFAULT_BOLD);
            head.setPadding(0, RadioUi.dp(act, 8), 0, RadioUi.dp(act, 2));
            head.setText(dayTime(s.started) + "  ·  " + s.station);
            for (Line l : s.lines) {
                TextView t = RadioUi.text(act, transcriptBody, 15, RadioUi.TEXT);
                android.text.SpannableString time = new android.text.SpannableString(hms(l.time));
                time.setSpan(new android.text.style.ForegroundColorSpan(0xFF777777), 0, time.length(),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                android.text.SpannableStringBuilder line = new android.text.SpannableStringBuilder(time);
                line.append("  ").append(l.text);
                t.setText(line);
                t.setTextIsSelectable(true);
            }
        }
        if (!any) {
            RadioUi.text(act, transcriptBody, 14, RadioUi.SUB)
                .setText(enabled ? "Nothing transcribed yet."
                    : "Live captions are off: tap CC under the radio strip (Receiver tab).");
        }
        transcriptScroll.post(() -> { if (transcriptScroll != null)
            transcriptScroll.fullScroll(View.FOCUS_DOWN); });
    }

    // ---------------------------------------------------------------- opt-in file

    /** Where the file lives, for the settings copy. */
    File dir() {
        // Falls back to internal storage when there is no external files directory.
        File ext = act.getExternalFilesDir(null);
        return new File(ext != null ? ext : act.getFilesDir(), "Captions");
    }

    private void append(long t, String stationName, String text) {
        String out = hms(t) + "  [" + stationName + "]  " + text + "\n";
        File f = new File(dir(), new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(t)) + ".txt");
        saveQueue.execute(() -> {
            File parent = f.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return;
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f, true)) {
                fos.write(out.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.w(TAG, "captions: cannot write " + f + ": " + e);
            }
        });
    }

    // ---------------------------------------------------------------- settings page

    /** The Settings tab's section (built once; render() keeps it in sync afterwards). */
    void buildSettings(LinearLayout page) {
        RadioUi.header(act, page, "Live captions");
        CheckBox on = new CheckBox(act);
        on.setText("Live captions: transcribe what the radio says, on this phone (Android's "
            + "on-device speech recognition; nothing leaves the phone, no microphone)");
        on.setTextSize(13);
        on.setChecked(enabled);
        on.setEnabled(supported);
        on.setOnCheckedChangeListener((b, v) -> setEnabled(v));
        page.addView(on);
        setOn = on;
        if (!supported)
            RadioUi.text(act, page, 12, RadioUi.SUB)
                .setText("Not available here: needs Android 13 or later with an on-device "
                    + "speech recognition service.");

        LinearLayout lr = RadioUi.row(act, page);
        TextView lang = RadioUi.text(act, null, 13, RadioUi.TEXT);
        lang.setText("Language");
        lr.addView(lang, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.8f));
        Button pick = RadioUi.button(act, lr, langName(language), null);
        pick.setOnClickListener(v -> pickLanguage(pick));
        pick.setEnabled(supported);
        setLang = pick;
        RadioUi.text(act, page, 12, RadioUi.SUB)
            .setText("The language's speech model is downloaded by Android the first time it "
                + "is used (once, shared with other apps).");

        CheckBox save = new CheckBox(act);
        save.setText("Also save the captions as text (one file per day: Android/data/"
            + act.getPackageName() + "/files/Captions)");
        save.setTextSize(13);
        save.setChecked(saveFile);
        save.setOnCheckedChangeListener((b, v) -> setSaveFile(v));
        page.addView(save);
        setSave = save;
    }

    /** "English (United Kingdom)  (en-GB)": the tag is what gets selected. */
    private static String langName(String tag) {
        String display = Locale.forLanguageTag(tag).getDisplayName();
        return (display.isEmpty() ? tag : display) + "  (" + tag + ")";
    }

    /** While the engine runs and the language list is known, offers it at once; otherwise asks
     *  the recogniser for its languages first (and remembers them). */
    private void pickLanguage(Button pick) {
        if (engine != null && !CaptionEngine.known.isEmpty()) {
            languageDialog(pick, CaptionEngine.knownInstalled);
            return;
        }
        CaptionEngine.check(act, language, support -> {
            List<String> langs = CaptionEngine.languages(support);
            if (!langs.isEmpty()) {
                CaptionEngine.known = langs;
                prefs.edit().putString("captionsLangs", String.join(",", langs)).apply();
            }
            languageDialog(pick, CaptionEngine.installed(support));
        });
    }

    private void languageDialog(Button pick, List<String> installed) {
        // Always show the current selection (a tag not in the supported list still works).
        List<String> shown = new ArrayList<>(CaptionEngine.known);
        if (!CaptionEngine.has(shown, language)) shown.add(0, language);
        String[] names = new String[shown.size()];
        int preselect = 0;
        for (int i = 0; i < shown.size(); i++) {
            names[i] = langName(shown.get(i))
                + (installed != null && CaptionEngine.has(installed, shown.get(i)) ? "  ✓" : "");
            if (shown.get(i).equalsIgnoreCase(language)) preselect = i;
        }
        new AlertDialog.Builder(act)
            .setTitle("Caption language (✓ = model on the phone)")
            .setSingleChoiceItems(names, preselect, (d, w) -> {
                setLanguage(shown.get(w));
                pick.setText(langName(language));
                d.dismiss();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    // ---------------------------------------------------------------- test automation

    /** Intent extras: captions, captionsLang, captionsSave, captionsFormat (none, latency or
     *  quality), captionsDebug, captionsRetry and captionsWav (a test WAV to play). */
    void automation(Intent intent) {
        if (intent.hasExtra("captionsLang")) setLanguage(intent.getStringExtra("captionsLang"));
        if (intent.hasExtra("captionsSave")) setSaveFile(intent.getBooleanExtra("captionsSave", false));
        if (intent.hasExtra("captions")) setEnabled(intent.getBooleanExtra("captions", false));
        if (intent.hasExtra("captionsFormat")) {
            String f = intent.getStringExtra("captionsFormat");
            CaptionEngine.formatting = "none".equals(f) ? null
                : "latency".equals(f) ? "latency" : "quality";
            Log.i(TAG, "captions: formatting " + CaptionEngine.formatting);
            retry();    // settingsChanged: stop now, restart on the next tick
        }
        if (intent.hasExtra("captionsDebug")) CaptionEngine.debug = intent.getBooleanExtra("captionsDebug", false);
        if (intent.getBooleanExtra("captionsRetry", false)) retry();
        String wav = intent.getStringExtra("captionsWav");
        if (wav != null) playTestWav(wav);
    }

    /** "captionsWav=<name>": loads a 16-bit PCM WAV from the app's external files directory
     *  and hands it to AudioOut as test audio.  Names leading outside that directory are
     *  refused. */
    private void playTestWav(String name) {
        File extDir = act.getExternalFilesDir(null);
        if (extDir == null) {
            Log.w(TAG, "captions: no external files dir");
            return;
        }
        File file = new File(extDir, name);
        // Disk and decode off the UI thread.
        new Thread(() -> {
            try {
                String root = extDir.getCanonicalPath() + File.separator;
                if (!file.getCanonicalPath().startsWith(root)) {
                    Log.w(TAG, "captions: test WAV must be inside " + extDir);
                    return;
                }
                short[] samples = loadWav(file);
                Log.i(TAG, "captions: test WAV " + file.getName() + " loaded");
                AudioOut.testWav = samples;
            } catch (IOException e) {
                Log.w(TAG, "captions: test WAV " + file + ": " + e.getMessage());
            }
        }, "CyviLioDemo-testwav").start();
    }

    /** 16-bit PCM, mono or stereo, resampled linearly to 48 kHz interleaved stereo; the data
     *  chunk is found by walking sub-chunks rather than assuming a 44-byte header. */
    static short[] loadWav(File file) throws IOException {
        byte[] all;
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "r")) {
            if (raf.length() > 64 << 20) throw new IOException("larger than 64 MB");
            all = new byte[(int) raf.length()];
            raf.readFully(all);
        }
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(all).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        if (all.length < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157)
            throw new IOException("not a RIFF WAVE file");
        int fmt = 0, channels = 0, rate = 0, bits = 0, dataAt = -1, dataLen = 0;
        for (int at = 12; at + 8 <= all.length; ) {
            int id = b.getInt(at), len = b.getInt(at + 4);
            if (len < 0) break;
            if (id == 0x20746D66) {                         // "fmt "
                fmt = b.getShort(at + 8) & 0xFFFF;
                channels = b.getShort(at + 10);
                rate = b.getInt(at + 12);
                bits = b.getShort(at + 22);
            } else if (id == 0x61746164) {                  // "data"
                dataAt = at + 8;
                dataLen = Math.min(len, all.length - dataAt);
                break;
            }
            at += 8 + len + (len & 1);                      // chunks are word aligned
        }
        if (fmt != 1 || bits != 16 || channels < 1 || channels > 2 || rate < 8000 || dataAt < 0)
            throw new IOException("needs PCM16 mono or stereo");
        int frames = dataLen / (channels * 2);
        int out48 = (int) ((long) frames * AudioOut.RATE / rate);
        short[] stereo = new short[out48 * 2];
        for (int i = 0; i < out48; i++) {
            double src = (double) i * rate / AudioOut.RATE;         // linear between neighbours
            int lo = (int) src;
            int hi = Math.min(lo + 1, frames - 1);
            double f = src - lo;
            for (int ch = 0; ch < 2; ch++) {
                // Mono sources feed both output channels; stereo sources keep their channels.
                int c0 = b.getShort(dataAt + (lo * channels + Math.min(ch, channels - 1)) * 2);
                int c1 = b.getShort(dataAt + (hi * channels + Math.min(ch, channels - 1)) * 2);
                stereo[i * 2 + ch] = (short) Math.round(c0 + (c1 - c0) * f);
            }
        }
        return stereo;
    }

    void shutdown() {
        stopEngine();
        saveQueue.shutdown();
    }

    // ---------------------------------------------------------------- types

    static final class Segment {
        final String key;
        String station;
        final long started;
        final List<Line> lines = new ArrayList<>();

        Segment(String key, String station, long started) {
            this.key = key;
            this.station = station;
            this.started = started;
        }
    }

    static final class Line {
        final long time;
        final String text;

        Line(long time, String text) {
            this.time = time;
            this.text = text;
        }
    }
}
