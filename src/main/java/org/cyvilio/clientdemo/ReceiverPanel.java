/*
 * Keeps the receiver's state (mode, DAB on or off, centre and offset, volume, running flag) in the
 * "receiver" preferences and pushes it into RxNative and DabNative while a stream is open. The
 * dial is centreHz + offsetHz: WFM keeps the offset at 0, while other modes move the offset up to
 * MAX_OFFSET before the centre follows. start opens the native stream and then starts AudioOut;
 * stop ends scans, closes the stream and stops the audio. A 50 ms main-looper timer moves the fast
 * FM scan and the DAB wide scan on by one position per tick, draws spectrum frames, ticks the FM
 * and DAB panels and redraws badges once a second. Each change of mode or dial runs refresh() for
 * the views and save() for the preferences.
 */
package org.cyvilio.clientdemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntConsumer;

/**
 * The SDR receiver: mode, start / stop, the dial, volume and the spectrum, with the FM panel
 * (shown in WFM) and the DAB panel (shown in DAB). It drives RxNative and DabNative, runs the
 * audio while streaming and polls the views from one UI-thread timer.
 */
final class ReceiverPanel {
    private static final String TAG = "CyviLioDemo";

    /** Receives the fast FM scan's progress and results. */
    interface FastScanSink {
        /**
         * Called from the UI timer: cancelled() is checked every tick, progress after each
         * position, partial when the count of found carriers grows, and done once from fastFinish.
         */
        boolean cancelled();
        void progress(float fraction, int verified);
        void partial(String text);
        void done(String text, boolean aborted, String reason);
    }

    /**
     * FM_RATE is the sample rate of every mode except DAB.
     */
    private static final double FM_RATE = 2.0e6, DAB_RATE = 2.048e6;
    /** Tuner IF bandwidth, kHz, for both sample rates. */
    private static final int IF_KHZ = 1536;
    /** Small dial step per mode, Hz; the large step is ten of them. */
    private static final double[] STEP_HZ = {1e3, 12.5e3, 100e3, 100, 100, 10};
    /** The dial may sit this far from the centre before the centre follows it. */
    private static final double MAX_OFFSET = 0.4 * FM_RATE;
    /**
     * The timer period and the interval between badge redraws.
     */
    private static final long TICK_MS = 50, BADGE_MS = 1000;
    /**
     * The bottom edge of Band III; the wide scan's positions count up from it.
     */
    private static final double BAND_III_LO = 174e6;

    final LinearLayout view;
    /**
     * 0 while stopped; start sets 1 once the stream opens.
     */
    int running;
    int mode;
    boolean dabOn;
    /**
     * The tuner frequency outside DAB; in DAB the tuner sits at dab.blockHz() instead.
     */
    double centreHz;
    private double offsetHz;
    float volume;
    boolean userStopped;
    private boolean badges;

    private final MainActivity act;
    private final SharedPreferences prefs;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final FmPanel fm;
    private final DabPanel dab;
    private final SpectrumView spectrum;
    private final AudioOut audio = new AudioOut();
    /**
     * One button per RxNative mode, plus DAB at the last index.
     */
    private final Button[] modeBtns = new Button[RxNative.MODES.length + 1];
    private final Button startBtn;
    private final Button[] stepBtns = new Button[4];
    private final TextView freq, status;

    /**
     * The last marks text drawn; it starts null, so the first showBadges always builds the badges.
     */
    private String shownMarks;
    /**
     * Station ids in the same order as spectrum.badges, so index i of each refers to the same
     * station.
     */
    private int[] badgeIds = new int[0];
    private long badgesAt;

    // Fast FM scan: the sink, positions, step, first centre, span, settle time, next step time.
    private FastScanSink fastSink;
    private int fastSteps, fastStep, fastFound;
    private double fastFirst, fastSpan;
    /**
     * fastNext starts at 0 each scan, so the first position is sent on the first tick.
     */
    private long fastSettle, fastNext;

    // DAB wide scan: the consumer, positions, step, span.
    private IntConsumer wideDone;
    private int wideSteps, wideStep;
    private double wideSpan;

    /**
     * It reposts itself even after a failing tick, so one exception does not end the polling.
     */
    private final Runnable timer = new Runnable() {
        @Override public void run() {
            // The timer ends with its activity.
            if (act.isDestroyed()) return;
            try {
                tick(SystemClock.uptimeMillis());
            } catch (RuntimeException e) {
                Log.e(TAG, "receiver: tick failed", e);
            }
            ui.postDelayed(this, TICK_MS);
        }
    };

    ReceiverPanel(MainActivity act) {
        this.act = act;
        prefs = act.getSharedPreferences("receiver", Context.MODE_PRIVATE);
        mode = prefs.getInt("rxMode", RxNative.WFM);
        dabOn = prefs.getBoolean("rxDab", false);
        // With no saved state, the centre starts at 98 MHz with no offset.
        centreHz = prefs.getLong("rxCentre", 98_000_000L);
        offsetHz = prefs.getLong("rxOffset", 0L);
        volume = prefs.getFloat("rxVolume", 0.5f);
        badges = prefs.getBoolean("rxBadges", true);

        fm = new FmPanel(act, prefs);
        // Tapping a listed station forces WFM, tunes it and starts the receiver when stopped.
        fm.stationTap = (hz, stationId, inService) -> {
            if (dabOn || mode != RxNative.WFM) setMode(RxNative.WFM);
            tuneTo(hz);
            startIfStopped();
        };
        dab = new DabPanel(act, prefs, new DabPanel.Tuner() {
            @Override public void startIfStopped() { ReceiverPanel.this.startIfStopped(); }
            // The block argument is not used; retuneDab reads dab.block itself.
            @Override public void tuneBlock(int block) { retuneDab(); }
        });
        // The callback gets the first block the wide scan found, or -1 when it found none.
        dab.wideScan = () -> dabWideScan(b -> {
            // Stay on the tuned block when it holds an ensemble, else go to the first found.
            if (b >= 0 && !dab.foundBlocks().containsKey(DabNative.channelName(dab.block)))
                dab.autoPlayBlock(b, 0);
        });

        view = RadioUi.vbox(act);
        LinearLayout modes = RadioUi.row(act, view);
        // The loop runs one past the modes so the last button is DAB.
        for (int i = 0; i <= RxNative.MODES.length; i++) {
            final int m = i;
            boolean isDab = i == RxNative.MODES.length;
            modeBtns[i] = RadioUi.button(act, modes, isDab ? "DAB" : RxNative.MODES[i],
                    () -> userMode(isDab ? -1 : m));
        }
        LinearLayout top = RadioUi.row(act, view);
        startBtn = RadioUi.button(act, top, "Start", this::startStop);
        freq = RadioUi.text(act, null, 24, RadioUi.AMBER);
        freq.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        freq.setPadding(RadioUi.dp(act, 10), 0, 0, 0);
        top.addView(freq, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3));
        LinearLayout steps = RadioUi.row(act, view);
        String[] stepLabels = {"\u25c0\u25c0", "\u25c0", "\u25b6", "\u25b6\u25b6"};
        int[] stepMul = {-10, -1, 1, 10};
        for (int i = 0; i < 4; i++) {
            final int k = stepMul[i];
            // The step uses the mode at tap time: ±1 or ±10 times STEP_HZ[mode].
            stepBtns[i] = RadioUi.button(act, steps, stepLabels[i], () -> step(k * STEP_HZ[mode]));
        }
        LinearLayout vol = RadioUi.row(act, view);
        RadioUi.text(act, vol, 13, RadioUi.SUB).setText("Volume");
        SeekBar volBar = new SeekBar(act);
        volBar.setMax(100);
        volBar.setProgress(Math.round(volume * 100));
        volBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // Only user drags change the volume; the initial setProgress is ignored.
                if (fromUser) setVolume(p / 100f);
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        });
        vol.addView(volBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        spectrum = new SpectrumView(act);
        spectrum.tuneListener = (hz, settle) -> {
            // In DAB a tap on the spectrum does not tune.
            if (dabOn) return;
            // Broadcast FM tunes on a 10 kHz raster.
            tuneTo(mode == RxNative.WFM ? Math.round(hz / 1e4) * 1e4 : hz);
        };
        // The centre moves only when the pan settles, not on every drag step.
        spectrum.panListener = (hz, settle) -> { if (settle) pan(hz); };
        spectrum.badgeListener = this::badgeTapped;
        view.addView(spectrum, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RadioUi.dp(act, 220)));
        status = RadioUi.text(act, view, 12, RadioUi.SUB);

        view.addView(fm.card);
        view.addView(fm.stations);
        view.addView(dab.card);
        refresh();
        // Starts the timer, which then reposts itself every TICK_MS.
        ui.post(timer);
    }

    FmPanel fmPanel() { return fm; }

    DabPanel dabPanel() { return dab; }

    double dialHz() { return centreHz + offsetHz; }

    int dabBlock() { return dab.block; }

    int dabSid() { return dab.sid; }

    boolean active() { return running != 0; }

    /* ================= modes ================= */

    /** A mode button: -1 is DAB. Tells the controller when the mode changed. */
    private void userMode(int m) {
        // Pressing DAB while in DAB, or the current mode while not in DAB, changes nothing and
        // does not notify the controller.
        if (m < 0 ? dabOn : !dabOn && mode == m) return;
        if (m < 0) setDab(true);
        else setMode(m);
        RadioController rc = RadioController.instance;
        if (rc != null) rc.modeSwitched();
    }

    /** Demodulate in this mode; leaves DAB. */
    void setMode(int newMode) {
        boolean wasDab = dabOn, on = running != 0;
        // When leaving DAB the same mode number still goes on, since the receiver has to come out
        // of DAB.
        if (!wasDab && newMode == mode) return;
        // Any mode other than WFM aborts a running fast scan.
        if (newMode != RxNative.WFM) fastFinish(true, "fast scan: the receiver left WFM");
        if (wasDab) {
            cancelDabWide();
            // Closes while dabOn is still true, so close() also stops the DAB decoder.
            if (on) close();
            dabOn = false;
            dab.cancelScan();
        }
        mode = newMode;
        double dial = dialHz();
        // WFM keeps the station at the centre, where the RDS decoder looks.
        if (mode == RxNative.WFM) { centreHz = dial; offsetHz = 0; }
        if (on && wasDab) {
            // Leaving DAB changes the sample rate from DAB_RATE to FM_RATE, so the stream is
            // opened again.
            reopen();
        } else if (on) {
            // Staying out of DAB keeps the stream open and only reconfigures the DSP and tuner.
            RxNative.dspMode(mode);
            RxNative.dspBandwidth(RxNative.modeDefaultBandwidth(mode));
            RxNative.setFrequency(centreHz);
            RxNative.dspOffset(offsetHz);
            if (mode == RxNative.WFM) fm.apply(true);
        }
        Log.i(TAG, "receiver: mode " + RxNative.MODES[mode]);
        changed();
    }

    /** Switch DAB on (the receiver retunes to the DAB block) or off (back to the mode). */
    void setDab(boolean on) {
        if (on == dabOn) return;
        // Leaving DAB goes through setMode, which handles the way back from DAB.
        if (!on) { setMode(mode); return; }
        fastFinish(true, "fast scan: the receiver left WFM");
        boolean wasRunning = running != 0;
        // dabOn is still false here, so close() stops only RxNative; reopen then opens the DAB
        // path.
        if (wasRunning) close();
        dabOn = true;
        if (wasRunning) reopen();
        Log.i(TAG, "receiver: DAB on " + DabNative.channelName(dab.block));
        changed();
    }

    void setDabBlock(String name) {
        int b = DabPanel.findBlock(name);
        // An unknown name (-1) or the block already tuned is ignored.
        if (b >= 0 && b != dab.block) dab.setBlock(b);
    }

    void setDabSid(int sid) { dab.selectSid(sid); }

    void dabAutoPlay(int block, int sid) { dab.autoPlayBlock(block, sid); }

    void dabAutoCancel(String why) { dab.cancelAuto(why); }

    int dabKnownBlock() { return dab.knownBlock(); }

    /* ================= tuning ================= */

    void step(double hz) { tuneTo(dialHz() + hz); }

    /** Move the dial; the centre follows when the dial would leave the spectrum. */
    private void tuneTo(double dial) {
        double oldCentre = centreHz, oldDial = dialHz();
        // Outside WFM the offset absorbs small moves: centre 100 MHz and dial 100.5 give offset
        // +0.5 MHz; a dial of 101 MHz is over 0.8 MHz away, so the centre jumps to 101 with offset
        // 0.
        if (mode == RxNative.WFM || Math.abs(dial - centreHz) > MAX_OFFSET) {
            centreHz = dial;
            offsetHz = 0;
        } else {
            offsetHz = dial - centreHz;
        }
        // When stopped or in DAB only the stored state changes; open() applies it later.
        if (running != 0 && !dabOn) {
            if (centreHz != oldCentre) RxNative.setFrequency(centreHz);
            RxNative.dspOffset(offsetHz);
            // RDS data is reset only when the dial actually moved.
            if (mode == RxNative.WFM && dial != oldDial) fm.rdsReset();
        }
        changed();
    }

    /** The spectrum was panned: the centre moves, the dial stays within reach of it. */
    private void pan(double centre) {
        if (dabOn || mode == RxNative.WFM) return;
        // The dial is clamped into reach of the new centre: centre 100 MHz with the dial at 101.2
        // leaves the dial at 100.8, offset +0.8 MHz.
        double dial = Math.max(centre - MAX_OFFSET, Math.min(centre + MAX_OFFSET, dialHz()));
        centreHz = centre;
        offsetHz = dial - centre;
        if (running != 0) {
            RxNative.setFrequency(centreHz);
            RxNative.dspOffset(offsetHz);
        }
        changed();
    }

    /** DabPanel moved to another block. */
    private void retuneDab() {
        if (running != 0 && dabOn) {
            // Both the tuner and the DAB decoder move to the block's frequency.
            double hz = dab.blockHz();
            RxNative.setFrequency(hz);
            DabNative.tune(hz);
        }
        refresh();
    }

    private void setVolume(float v) {
        volume = v;
        // Sent to the native side even while stopped; open() sends it again on each start.
        RxNative.dspVolume(v);
        save();
    }

    /* ================= start / stop ================= */

    void start(boolean user) {
        if (running != 0) return;
        // Only a user start clears userStopped.
        if (user) userStopped = false;
        String err = open();
        // On failure running stays 0 and the audio thread is not started.
        if (err != null) {
            Log.w(TAG, "receiver: start failed: " + err);
            RadioUi.setText(status, "Receiver: " + err);
            if (user) Toast.makeText(act, "Receiver: " + err, Toast.LENGTH_SHORT).show();
            return;
        }
        // The audio thread starts only after the native stream is open.
        running = 1;
        audio.start();
        RadioUi.setText(status, "");
        Log.i(TAG, "receiver: started " + (dabOn ? "DAB " + DabNative.channelName(dab.block)
                : RxNative.MODES[mode] + " " + dialHz()));
        refresh();
    }

    void stop() {
        if (running == 0) return;
        // Scans end while the stream is still open, since fastFinish retunes and the wide scan
        // ends through RxNative.
        fastFinish(true, "receiver stopped");
        cancelDabWide();
        close();
        audio.stop();
        running = 0;
        Log.i(TAG, "receiver: stopped");
        refresh();
    }

    void startIfStopped() {
        if (running == 0) start(true);
    }

    /** The Start / Stop button, through the controller. */
    private void startStop() {
        RadioController rc = RadioController.instance;
        if (rc == null) return;
        // The button goes through the controller rather than calling start or stop here.
        if (running != 0) rc.stopPlayback();
        else rc.startPlayback();
    }

    /** Start streaming in the current mode; null on success, else the error. */
    private String open() {
        String err;
        if (dabOn) {
            double hz = dab.blockHz();
            // DAB opens the tuner at the block frequency with DAB_RATE and then the decoder.
            err = RxNative.start(hz, DAB_RATE, RxNative.WFM, IF_KHZ, false);
            if (err == null) {
                err = DabNative.start(hz);
                // If the decoder fails, the tuner stream is stopped again, so a failed open leaves
                // nothing running; on success the stored service is selected again.
                if (err != null) RxNative.stop();
                else if (dab.sid != 0) DabNative.select(dab.sid);
            }
        } else {
            err = RxNative.start(centreHz, FM_RATE, mode, IF_KHZ, false);
            if (err == null) {
                RxNative.dspBandwidth(RxNative.modeDefaultBandwidth(mode));
                RxNative.dspOffset(offsetHz);
                if (mode == RxNative.WFM) fm.apply(true);
            }
        }
        // Volume is applied on both paths after a successful open.
        if (err == null) RxNative.dspVolume(volume);
        return err;
    }

    private void close() {
        // The decoder stops before the stream it reads from.
        if (dabOn) DabNative.stop();
        RxNative.stop();
    }

    /** Restart streaming after a change of sample rate; stops when that fails. */
    private void reopen() {
        // It opens only; callers have already run close(), and on failure the audio stops and
        // running drops to 0, with the views updated by the caller's changed().
        String err = open();
        if (err == null) return;
        Log.w(TAG, "receiver: restart failed: " + err);
        RadioUi.setText(status, "Receiver: " + err);
        audio.stop();
        running = 0;
    }

    /* ================= timer ================= */

    private void tick(long now) {
        // Scan steps run before the spectrum and panels are polled in the same tick.
        if (fastSink != null) fastTick(now);
        if (wideDone != null) wideTick();
        spectrum.frame();
        boolean on = running != 0;
        // The FM panel is live only while streaming WFM outside DAB.
        fm.tick(now, on && !dabOn && mode == RxNative.WFM, centreHz);
        dab.tick(now, on && dabOn);
        if (now - badgesAt >= BADGE_MS) {
            badgesAt = now;
            showBadges();
        }
    }

    /* ================= fast FM scan ================= */

    /** Scan the region's FM band with the receiver's fast scan; false when it cannot start. */
    boolean fastScan(int region, FastScanSink sink) {
        if (running == 0 || dabOn || mode != RxNative.WFM || fastSink != null) return false;
        // Band edges by region, for example 87.5 to 108 MHz in Europe.
        double lo = region == RadioNative.REGION_JAPAN ? 76e6
                : region == RadioNative.REGION_AMERICAS ? 87.9e6 : 87.5e6;
        double hi = region == RadioNative.REGION_JAPAN ? 95e6
                : region == RadioNative.REGION_AMERICAS ? 107.9e6 : 108e6;
        // A first count of positions at the sample rate: (108 − 87.5) / 2 MHz = 10.25, rounded up
        // to 11. The native side answers with the span it really covers and the settle time in ms.
        int steps = (int) Math.ceil((hi - lo) / FM_RATE);
        double[] r = RxNative.fastScanBegin(lo + FM_RATE / 2, steps);
        if (r == null) return false;
        fastSpan = r[0];
        fastSettle = (long) r[1];
        // Positions are counted again from the returned span; a span of 1.6 MHz gives ceil(20.5 /
        // 1.6) = 13 positions, the first centred at 87.5 + 0.8 = 88.3 MHz.
        fastSteps = (int) Math.ceil((hi - lo) / fastSpan);
        fastFirst = lo + fastSpan / 2;
        fastStep = 0;
        fastFound = 0;
        fastNext = 0;
        fastSink = sink;
        Log.i(TAG, "receiver: fast scan " + lo / 1e6 + ".." + hi / 1e6 + " MHz in " + fastSteps + " positions");
        return true;
    }

    /** One position per tick, once the last one has settled. */
    private void fastTick(long now) {
        // Cancellation is checked before the settle wait, so it takes effect on the next tick.
        if (fastSink.cancelled()) { fastFinish(true, "fast scan cancelled"); return; }
        if (now < fastNext) return;
        // After the last position the scan ends one settle time later, so that position is also
        // measured.
        if (fastStep >= fastSteps) { fastFinish(false, "fast scan done in " + fastSteps + " positions"); return; }
        RxNative.fastScanPosition(fastStep, fastFirst + fastStep * fastSpan);
        fastStep++;
        fastNext = now + fastSettle;
        double[] st = RxNative.fastScanStatus();
        int found = st != null ? (int) st[1] : 0;
        int verified = st != null ? (int) st[2] : 0;
        // The fraction is positions sent over all positions: 3 of 12 gives 0.25.
        fastSink.progress((float) fastStep / fastSteps, verified);
        RadioUi.setText(status, String.format(Locale.US, "Fast scan %d%% \u00b7 %d found",
                100 * fastStep / fastSteps, found));
        // Partial results go out only when the found count grew since the last report.
        if (found > fastFound) {
            fastFound = found;
            fastSink.partial(Objects.toString(RxNative.fastScanResults(), ""));
        }
    }

    private void fastFinish(boolean aborted, String reason) {
        FastScanSink sink = fastSink;
        if (sink == null) return;
        // The sink is cleared before done runs, so a fastFinish from inside done returns at once.
        fastSink = null;
        String text = Objects.toString(RxNative.fastScanResults(), "");
        RxNative.fastScanEnd();
        // Back to the station the scan started from.
        if (running != 0 && !dabOn) RxNative.setFrequency(centreHz);
        // One carrier per result line; an empty text counts as 0.
        int n = text.isEmpty() ? 0 : text.split("\n").length;
        RadioUi.setText(status, (aborted ? "Fast scan stopped: " : "Fast scan done: ") + n + " found");
        Log.i(TAG, "receiver: " + reason + ", " + n + " carriers");
        sink.done(text, aborted, reason);
    }

    /* ================= DAB wide scan ================= */

    /** Scan Band III with the receiver's wide scan; false when it cannot start. */
    boolean dabWideScan(IntConsumer done) {
        if (running == 0 || !dabOn || wideDone != null) return false;
        // Returns the number of positions in r[0] and the span of each in r[1], or null when the
        // scan cannot start.
        double[] r = RxNative.dabWideBegin(BAND_III_LO + 4e6);
        if (r == null) return false;
        wideSteps = (int) r[0];
        wideSpan = r[1];
        wideStep = 0;
        // A no-op stands in for a null callback, since a non-null wideDone marks a running scan.
        wideDone = done != null ? done : b -> { };
        dab.wideScanLine("Wide scan of Band III: " + wideSteps + " positions");
        Log.i(TAG, "receiver: DAB wide scan in " + wideSteps + " positions");
        return true;
    }

    void cancelDabWide() {
        if (wideDone == null) return;
        wideDone = null;
        RxNative.dabWideEnd();
        // Cancelling puts the tuner and decoder back on the current block.
        retuneDab();
        dab.wideScanLine("Wide scan cancelled");
        Log.i(TAG, "receiver: DAB wide scan cancelled");
    }

    private void wideTick() {
        if (wideStep < wideSteps) {
            // Position centres count up from 174 MHz: with a 2 MHz span, step 0 sits at 175 MHz
            // and step 1 at 177 MHz.
            RxNative.dabWidePosition(wideStep, BAND_III_LO + wideSpan / 2 + wideStep * wideSpan);
            wideStep++;
            double[] st = RxNative.dabWideStatus();
            dab.wideScanLine(String.format(Locale.US, "Wide scan %d of %d \u00b7 %d ensembles",
                    wideStep, wideSteps, st != null ? (int) st[1] : 0));
            return;
        }
        // One tick after the last position, the results are collected and the scan ends.
        IntConsumer done = wideDone;
        wideDone = null;
        String text = Objects.toString(RxNative.dabWideResults(), "");
        RxNative.dabWideEnd();
        retuneDab();
        int stored = RadioNative.storeDabWide();
        Map<String, String> labels = new LinkedHashMap<>();
        int first = -1;
        for (String[] f : RadioNative.rows(text.getBytes(StandardCharsets.UTF_8))) {
            // Rows with fewer than four fields are skipped; field 1 maps to field 3, and field 0
            // of the first kept row is the block given to done.
            if (f.length < 4) continue;
            labels.put(f[1], f[3]);
            if (first < 0) first = RadioNative.i(f[0]);
        }
        dab.wideScanFound(labels);
        dab.wideScanLine("Wide scan done: " + labels.size() + " ensemble"
                + (labels.size() == 1 ? "" : "s") + " found");
        Log.i(TAG, "receiver: DAB wide scan: " + labels.size() + " ensembles, " + stored + " stored");
        // Gets -1 when no row was kept.
        done.accept(first);
    }

    /* ================= badges ================= */

    void setBadges(boolean on) {
        badges = on;
        save();
        showBadges();
    }

    /** Station badges from the engine's marks for the band shown. */
    private void showBadges() {
        // Modes other than WFM have no band, so they get no marks and an empty badge list.
        int band = dabOn ? RadioNative.BAND_DAB : mode == RxNative.WFM ? RadioNative.BAND_FM : 0;
        byte[] marks = badges && band != 0 ? RadioNative.marks(band) : null;
        String text = RadioNative.str(marks);
        // Badge arrays are rebuilt only when the engine's marks text changed.
        if (text.equals(shownMarks)) return;
        shownMarks = text;
        List<SpectrumView.Badge> list = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        for (String[] r : RadioNative.rows(marks)) {
            if (r.length < 6) continue;
            SpectrumView.Badge b = new SpectrumView.Badge();
            int ch = RadioNative.i(r[2]);
            b.khz = RadioNative.i(r[1]);
            // A channel field inside the Band III table makes a DAB badge at that block's
            // frequency; any other value places the badge at the kHz field.
            b.block = ch >= 0 && ch < DabNative.channelCount() ? ch : -1;
            b.hz = b.block >= 0 ? DabNative.channelHz(ch) : b.khz * 1000.0;
            b.fav = "1".equals(r[3]);
            b.label = r[4];
            b.shortLabel = RadioNative.str(RadioNative.badgeShort(r[4].getBytes(StandardCharsets.UTF_8)));
            b.stale = "1".equals(r[5]);
            list.add(b);
            ids.add(RadioNative.i(r[0]));
        }
        // Badges and ids are filled in the same order, so badgeTapped can pair them by index.
        spectrum.badges = list.toArray(new SpectrumView.Badge[0]);
        badgeIds = new int[ids.size()];
        for (int i = 0; i < badgeIds.length; i++) badgeIds[i] = ids.get(i);
        spectrum.invalidate();
    }

    /** A badge tapped: play its station. */
    private void badgeTapped(SpectrumView.Badge b) {
        SpectrumView.Badge[] all = spectrum.badges;
        RadioController rc = RadioController.instance;
        if (rc == null) return;
        // The badge is found by identity, and the loop stops at the shorter array.
        for (int i = 0; i < all.length && i < badgeIds.length; i++) {
            if (all[i] != b) continue;
            // The second argument is true for a DAB badge.
            rc.play(badgeIds[i], b.block >= 0);
            return;
        }
    }

    /* ================= views and state ================= */

    /** After a change of mode or dial: views, spectrum and the saved state. */
    private void changed() {
        refresh();
        save();
    }

    private void refresh() {
        // The DAB button, at the last index, is marked while in DAB; a mode button is marked only
        // outside DAB.
        for (int i = 0; i < modeBtns.length; i++)
            RadioUi.mark(modeBtns[i], i == RxNative.MODES.length ? dabOn : !dabOn && i == mode);
        RadioUi.setText(startBtn, running != 0 ? "Stop" : "Start");
        RadioUi.tint(startBtn, running != 0 ? RadioUi.RED : RadioUi.GREEN);
        // Dial steps are disabled in DAB, where the frequency follows the block.
        for (Button b : stepBtns) b.setEnabled(!dabOn);
        // WFM shows two decimals of MHz, the other modes four.
        RadioUi.setText(freq, dabOn
                ? String.format(Locale.US, "DAB %s %.3f", DabNative.channelName(dab.block), dab.blockHz() / 1e6)
                : String.format(Locale.US, mode == RxNative.WFM ? "%.2f MHz" : "%.4f MHz", dialHz() / 1e6));
        fm.setVisible(!dabOn && mode == RxNative.WFM);
        dab.setVisible(dabOn);
        spectrum.dab = dabOn;
        spectrum.fsHz = dabOn ? DAB_RATE : FM_RATE;
        spectrum.centreHz = dabOn ? dab.blockHz() : centreHz;
        spectrum.offsetHz = dabOn ? 0 : offsetHz;
        spectrum.bwHz = dabOn ? IF_KHZ * 1e3 : RxNative.modeDefaultBandwidth(mode);
        spectrum.mode = mode;
        spectrum.active = running != 0;
        // Panning is allowed in the same cases that pan() accepts.
        spectrum.panEnabled = !dabOn && mode != RxNative.WFM;
        spectrum.tunedBlock = dabOn ? dab.block : -1;
        spectrum.invalidate();
    }

    private void save() {
        // Centre and offset are rounded to whole hertz, since they are stored as longs.
        prefs.edit()
                .putInt("rxMode", mode)
                .putBoolean("rxDab", dabOn)
                .putLong("rxCentre", Math.round(centreHz))
                .putLong("rxOffset", Math.round(offsetHz))
                .putFloat("rxVolume", volume)
                .putBoolean("rxBadges", badges)
                .apply();
    }
}
