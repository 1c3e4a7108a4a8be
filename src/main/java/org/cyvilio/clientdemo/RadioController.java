/*
 * Runs the radio feature off a main-thread Handler loop that reads the receiver panel's power,
 * mode, dial and DAB block and service, reports user moves to RadioNative, runs the engine tick
 * and moves the panel wherever a new engine command points. Each tick then swaps in a fresh
 * key/value state snapshot, turns engine events into flash messages and toasts, feeds captions,
 * saves changed lists to preferences, and refreshes the radio bar, lists, media session,
 * notification, playback service and audio focus. User actions fill the shared cmd array through a
 * RadioNative call and pass it to command(), which applies it and pulls the next tick forward to
 * 30 ms. The applied* fields hold the last place and command serial, so a user move is told apart
 * from an engine move. Auto-play arms a band scan after a mode switch when nothing is known to
 * play, and any user action or receiver move disarms it.
 */
package org.cyvilio.clientdemo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The radio feature: drives RadioNative from the receiver panel every tick,
 * and owns the stations, history, presets, recordings, the media session,
 * the playback notification and audio focus.
 */
final class RadioController {

    static final String TAG = "CyviLioDemo";
    static final String CHANNEL_ID = "radio";
    /**
     * One id for notify() and cancel(), so each refresh replaces the single playback notification
     * in place.
     */
    static final int NOTIFICATION_ID = 7301;
    /**
     * Minimum gap between preference writes in persist(); flushNow() gets past it.
     */
    private static final long SAVE_EVERY_MS = 60000L;

    /** The one process-wide controller, or null while none exists. */
    static volatile RadioController instance;
    final MainActivity act;
    /**
     * The receiver panel; every tick reads its running, dabOn and mode fields and its dial and DAB
     * getters, and applyPlace() drives it.
     */
    final ReceiverPanel rx;

    /* Navigation mode passed to RadioNative.tick(): 0 off, 1 WFM, 2 DAB. */
    private static final int NAV_OFF = 0;
    private static final int NAV_WFM = 1;
    private static final int NAV_DAB = 2;

    /* What the pending auto-play scan is for. */
    private static final int AUTO_NONE = 0;
    private static final int AUTO_FM_SCAN = 1;
    private static final int AUTO_DAB_SCAN = 2;

    /**
     * The tick loop, the focus listener and command() all post here, so tick() and the views it
     * touches run on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    final SharedPreferences prefs;
    /**
     * Filled by RadioNative.tick() each tick and read at the RadioNative.A_* indices.
     */
    private final int[] out = new int[RadioNative.A_SIZE];
    /**
     * One buffer reused by every user command: a RadioNative call fills it and command() or
     * remember() consumes it at once.
     */
    private final int[] cmd = new int[RadioNative.A_SIZE];

    // Settings, persisted in the "radio" preferences.
    int region;
    /**
     * The initialisers here are replaced by loadSettings() in the constructor, whose defaults may
     * differ (af and the others default to true there).
     */
    boolean af, regionalLock, ta, eonTa, dabAnn, follow, alarm, bgPlay,
            scanFirst, fastScan = true, preferDab, taAutotune = false;
    /**
     * annMask is a bit mask of announcement types, one bit per RadioNative.ANN_NAMES entry;
     * annGainDb is also shown in the banner as "+N dB"; seekStop goes to the engine as is.
     */
    int annMask, annGainDb, seekStop;
    boolean survey = true;

    // Last tick's state.
    private int mode;
    /**
     * -1 until the first tick copies the engine's bar count.
     */
    private int bars = -1;
    private int sleepState, sleepLeftS;
    /**
     * Uptime of the last sleep-fade log line, keeping that line to once a second.
     */
    private long fadeLogMs;
    /**
     * Uptime of the last stations.nowChanged() check, which runs at most every 15 s.
     */
    private long nowCheckMs;

    /* Sequence numbers of the station list and history: last saved, last shown. */
    private long savedListSeq = -1L;
    private long savedHistSeq = -1L;
    private long lastListSeq = -1L;
    private long lastHistSeq = -1L;
    /**
     * Starts at 0, so the first ordinary save can happen only after 60 s of uptime; flushNow() is
     * the way around that.
     */
    private long lastSaveMs;
    /**
     * Text key of the last preset strip built; the key always begins with the playing id, so the
     * first comparison never matches "" and the strip is built once at start.
     */
    private String presetsKey = "";

    /** A timed message overlaid on the indicator line by flash(). */
    private String flash = "";
    /**
     * Uptime until which the flash text replaces the indicator line.
     */
    private long flashUntil;
    /**
     * Uptime until which the AF marker is lit, set 8 s ahead by an AF switch event.
     */
    private long afFlashUntil;

    /** The place last applied to or reported by the engine: band, kHz,
     *  channel, service id and command serial. */
    private int appliedTune = 0, appliedKhz, appliedCh = -1, appliedSid;
    /**
     * Kept as an unsigned 32-bit value, never negative, so the initial -1 differs from any serial
     * the engine sends.
     */
    private long appliedSerial = -1L;

    /** The last engine state snapshot, as key / value pairs. */
    private Map<String, String> state = new HashMap<>();

    /**
     * The single self-rescheduling tick chain: it runs tick(), totals its CPU time, logs the cost
     * and posts itself again.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            long start = SystemClock.elapsedRealtimeNanos();
            int next;
            try {
                next = tick();
            } catch (RuntimeException e) {
                Log.e(TAG, "radio: tick failed", e);
                next = 100;
            }
            tickNs += SystemClock.elapsedRealtimeNanos() - start;
            ticks++;
            long now = SystemClock.uptimeMillis();
            // Report the tick cost every 30 s.
            if (now - tickLogMs >= 30000L) {
                if (tickLogMs != 0L) {
                    // The core share is ns / 10000 / ms: 300 ms of tick time in a 30000 ms window
                    // is 3e8 / 1e4 / 30000 = 1.0 %.
                    Log.i(TAG, String.format(Locale.US,
                            "radio: %d ticks in %.0f s, %.2f ms per tick, %.1f %% of a core",
                            ticks,
                            (now - tickLogMs) / 1000.0,
                            tickNs / 1e6 / Math.max(1L, ticks),
                            tickNs / 10000.0 / (now - tickLogMs)));
                }
                // The first pass only opens the window; counters reset at every window start.
                tickLogMs = now;
                tickNs = 0L;
                ticks = 0L;
            }
            // The engine's delay is clamped to 40..250 ms: 20 becomes 40 and 1000 becomes 250, so
            // ticks run 4 to 25 times a second. A command() during the tick posted the loop
            // already; that post is replaced, so one chain of ticks runs.
            ui.removeCallbacks(this);
            ui.postDelayed(this, Math.max(40, Math.min(250, next)));
        }
    };

    String str(String k) { String v = state.get(k); return v == null ? "" : v; }  // snapshot text, "" if absent
    /**
     * Converts the snapshot value for k to an int through DabNative.i().
     */
    int  num(String k) { return DabNative.i(state, k); }  // snapshot integer

    /** The station now playing, or 0. */
    int playingId() { return num("station_id"); }

    /** The engine's current activity, 0 when idle. */
    int activity() { return num("activity"); }

    /** The mode the last tick ran in ({@link #NAV_WFM}, {@link #NAV_DAB},
     *  else 0). */
    int mode() { return mode; }

    /** What the views need from the last tick, filled by updateViews(). */
    static final class Shown {
        int mode;                       // a NAV_* value
        int bars = -1;                  // signal bars, -1 unknown
        int tp = -1, ta = -1;           // RDS flags, -1 unknown
        boolean taEnabled, afEnabled, afFlash;
        boolean following, annActive, alarm;
        int sleepLeftS;
        boolean recording;
        int recSeconds;                 // elapsed recording time, whole s
        boolean haveRecording;          // a saved recording exists to share
        boolean scanning, busy;
        float progress = -1;            // scan progress, -1 hides the bar
        String line = "";               // status line
        String banner;                  // ALARM / announcement banner, or null
        String indicator = "";          // flash / following / status message
        boolean favourite;              // the playing station is a preset
    }

    /**
     * One Shown object reused every tick and handed to bar.update(), so its fields reflect only
     * the latest tick.
     */
    private final Shown shown = new Shown();

    /**
     * The panels are built in the constructor after the settings and lists are loaded, and each
     * gets this controller.
     */
    RadioBar bar;
    StationsPanel stations;
    HistoryPanel history;
    GuidePanel guide;
    private File recFile;                     // the recording underway, else null
    /**
     * Uptime when the current recording began, for the elapsed seconds in Shown.
     */
    private long recStartMs;
    /** The newest finished recording, for Share. */
    private File lastRecording;

    /**
     * -1 so the first tick treats the playing station as moved and builds the preset strip.
     */
    private int shownPlayingId = -1;
    /**
     * -1 so the first tick differs from DabNative.logoGen and marks the stations list dirty.
     */
    private int shownLogoGen = -1;
    private boolean stationsDirty, historyDirty;
    /**
     * True until the activity reports otherwise through setActivityStarted(); false makes
     * stopPlayback() release in the background and keeps list refreshes pending.
     */
    private boolean activityStarted = true;

    /* Cache of the last station looked up by stationOf(). */
    private int stationOfId;
    private RadioNative.Station stationCached;
    /**
     * -1 so the first stationOf() call looks the station up.
     */
    private long stationOfListSeq = -1L;

    private MediaSession session;
    final Captions captions;
    /**
     * Built once in requestFocus() and kept, because abandonAudioFocusRequest() needs the same
     * request object.
     */
    private AudioFocusRequest focusReq;
    private boolean focusHeld;
    /**
     * Tracks whether the noisy receiver is registered, so register and unregister stay paired.
     */
    private boolean noisyRegistered;
    /** The focus gain now in force, applied to the radio path each tick. */
    private volatile float focusGain = 1f;
    private long focusRetryMs;   // earliest re-request after a refusal
    /** The playback service is up. */
    private boolean serviceOn;

    /**
     * Tick count and summed nanoseconds for the current 30 s window, and the window's start
     * uptime.
     */
    private long tickLogMs, tickNs, ticks;

    /**
     * Stops playback when the system reports audio is about to come out of the speaker, such as on
     * headphone unplug.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (!AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(i.getAction())) return;
            Log.i(TAG, "radio: audio becoming noisy (headphones gone): stopping");
            stopPlayback();
        }
    };

    /**
     * notifKey is the last title|subtitle|art|running key pushed to the session; setting it to ""
     * makes updateMedia() push again. artKey names the art now held.
     */
    private String notifKey = "", artKey = "";
    private Bitmap art;                       // the current artwork, or null
    private boolean running = false;          // last playback state
    /**
     * Uptime of the last session and notification push, spacing pushes at least 1 s apart.
     */
    private long notifAt;
    /** The subtitle shown, and a new candidate waiting to settle. */
    private String subShown = "", subCand = "";
    /**
     * Uptime when subCand last changed.
     */
    private long subCandMs;

    /** Extras only RadioAutomation may set: handle() ignores them on the
     *  activity. */
    static final String[] ADMIN_EXTRAS = {
            "ta", "eonTa", "af", "bgPlay", "clearHistory", "clearStations",
            "addFm", "badges", "radioDnsLogos",
            "fav", "record", "share",
            "captions", "captionsLang", "captionsSave", "captionsRetry",
            "captionsWav", "captionsFormat", "captionsDebug",
    };

    /** Sleep-timer options in minutes, 0 = off. */
    private static final int[] SLEEP_MIN = {0, 15, 30, 60, 90};

    /**
     * Volatile because the FastScanSink reads it in cancelled(); clearing it tells a running fast
     * scan to stop and makes partial() ignore results.
     */
    private volatile boolean fastScanRunning;

    /* Auto-play: where the receiver was when the scan was armed. */
    private double autoDial;
    /**
     * The receiver's dial, DAB block and service when a scan was armed; autoTick() compares
     * against them to see whether the user moved.
     */
    private int autoBlock, autoSid;
    /** What the next band scan is for: {@link #AUTO_NONE},
     *  {@link #AUTO_FM_SCAN} or {@link #AUTO_DAB_SCAN}. */
    private int autoWait = AUTO_NONE;
    private boolean autoScanning;            // auto-play has started its scan

    /**
     * The order of steps matters: the engine is initialised before the lists are loaded, settings
     * are read before pushConfig(), the panels exist before views are updated, and restoreLast()
     * runs before the first tick is posted.
     */
    RadioController(MainActivity act, ReceiverPanel rx) {
        this.act = act;
        this.rx = rx;
        instance = this;
        // Taps on a station in the FM panel go through play(), which cancels auto-play and starts
        // the receiver if needed.
        rx.fmPanel().playStation = this::play;

        prefs = act.getSharedPreferences("radio", Context.MODE_PRIVATE);
        // The engine is given the app files directory before any list, history or config call.
        RadioNative.init(act.getFilesDir().getAbsolutePath());
        loadSettings();
        // A missing preference loads an empty byte array; nl and nh are only logged.
        int nl = RadioNative.listLoad(prefs.getString("stations", "").getBytes(StandardCharsets.UTF_8));
        int nh = RadioNative.historyLoad(prefs.getString("history", "").getBytes(StandardCharsets.UTF_8));
        // The sequences just loaded count as saved, so persist() does not write back what it just
        // read.
        savedListSeq = RadioNative.listSeq();
        savedHistSeq = RadioNative.historySeq();
        Log.i(TAG, "radio: loaded " + nl + " stations, " + nh + " history items");
        pushConfig();

        captions = new Captions(act);

        bar = new RadioBar(act, this);
        stations = new StationsPanel(act, this);
        history = new HistoryPanel(act, this);
        guide = new GuidePanel(act, this);

        createSession();
        // Taken from disk so Share works for a recording made in an earlier run.
        lastRecording = newestRecording(act);

        restoreLast();
        // The first tick runs after the constructor returns, on the next main-loop turn.
        ui.post(loop);
    }

    /**
     * Reads every setting with its default; a preference written by saveSettings() overrides the
     * locale-based region.
     */
    private void loadSettings() {
        // The default region from the device locale.
        String country = Locale.getDefault().getCountry();
        // Default region: Japan, the Americas for the listed American countries, else Europe. A
        // saved value wins.
        int def = "JP".equals(country) ? RadioNative.REGION_JAPAN
                : Arrays.asList("US", "CA", "MX", "BR", "AR", "CL", "CO", "PE",
                "VE", "PR").contains(country) ? RadioNative.REGION_AMERICAS : RadioNative.REGION_EU;
        // With no saved value: a country of "CA" gives the Americas region, "JP" Japan, and "DE"
        // or an empty country falls to Europe.
        region = prefs.getInt("region", def);
        af = prefs.getBoolean("af", true);
        regionalLock = prefs.getBoolean("regionalLock", true);
        ta = prefs.getBoolean("ta", true);
        eonTa = prefs.getBoolean("eonTa", true);
        dabAnn = prefs.getBoolean("dabAnn", true);
        follow = prefs.getBoolean("follow", true);
        alarm = prefs.getBoolean("alarm", true);
        bgPlay = prefs.getBoolean("bgPlay", true);
        scanFirst = prefs.getBoolean("scanFirst", false);
        fastScan = prefs.getBoolean("fastScan", true);
        taAutotune = prefs.getBoolean("taAutotune", false);
        preferDab = prefs.getBoolean("preferDab", true);
        // 31 is binary 11111, so the first five announcement types are on by default.
        annMask = prefs.getInt("annMask", 31);
        annGainDb = prefs.getInt("annGainDb", 6);
        seekStop = prefs.getInt("seekStop", 1);
        survey = prefs.getBoolean("survey", true);
    }

    /** Write {@link #loadSettings()}'s keys back and hand them to the engine. */
    void saveSettings() {
        // apply() writes asynchronously; the engine gets the new values at once through
        // pushConfig().
        prefs.edit()
                .putInt("region", region)
                .putBoolean("af", af)
                .putBoolean("regionalLock", regionalLock)
                .putBoolean("ta", ta)
                .putBoolean("eonTa", eonTa)
                .putBoolean("dabAnn", dabAnn)
                .putBoolean("follow", follow)
                .putBoolean("alarm", alarm)
                .putBoolean("bgPlay", bgPlay)
                .putBoolean("scanFirst", scanFirst)
                .putBoolean("fastScan", fastScan)
                .putBoolean("taAutotune", taAutotune)
                .putBoolean("preferDab", preferDab)
                .putInt("annMask", annMask)
                .putInt("annGainDb", annGainDb)
                .putInt("seekStop", seekStop)
                .putBoolean("survey", survey)
                .apply();
        pushConfig();
    }

    /** Hand the settings to the engine, plus the survey toggle. */
    private void pushConfig() {
        // The engine reads these by their place in the array, so a new setting must go in at the
        // matching position. With annMask 0 the engine still gets 1.
        RadioNative.setConfig(new int[]{
                region,
                af ? 1 : 0,
                regionalLock ? 1 : 0,
                ta ? 1 : 0,
                eonTa ? 1 : 0,
                dabAnn ? 1 : 0,
                annMask | 1,         // the first announcement type is always on
                annGainDb,
                follow ? 1 : 0,
                alarm ? 1 : 0,
                seekStop,
                scanFirst ? 1 : 0,
                taAutotune ? 1 : 0,
        });
        RadioNative.setSurvey(survey);
    }

    /** Re-tune the last station when the receiver is in WFM or DAB. */
    private void restoreLast() {
        int[] l = RadioNative.last();
        // Nothing is restored when the engine remembers no place or the receiver is neither on DAB
        // nor in WFM; the receiver mode is never changed here.
        if (l == null || (!rx.dabOn && rx.mode != RxNative.WFM))
            return;
        Log.i(TAG, "radio: restoring the last station: band " + l[0]
                + " khz " + l[1] + " ch " + l[2] + " sid " + Integer.toHexString(l[3]));
        // A place is used only if it is complete: FM needs kHz above 0 and DAB a channel of 0 or
        // more; any other band is ignored.
        if (l[0] == RadioNative.TUNE_FM && l[1] > 0)
            applyPlace(new int[]{RadioNative.TUNE_FM, l[1], -1, 0});
        else if (l[0] == RadioNative.TUNE_DAB && l[2] >= 0)
            applyPlace(new int[]{RadioNative.TUNE_DAB, 0, l[2], l[3]});
    }

    /** One tick: follow the receiver, run the engine, apply what it asks,
     *  then refresh the views. Returns the delay to the next tick in ms. */
    private int tick() {
        boolean power = rx.running != 0;
        int khz = 0, ch = -1, sid = 0;
        // Mode is recomputed from the receiver every tick; DAB wins when it is on, WFM needs
        // rx.mode WFM, and anything else or power off gives NAV_OFF.
        mode = NAV_OFF;
        if (power && rx.dabOn) {
            mode = NAV_DAB;
            ch = rx.dabBlock();
            sid = rx.dabSid();
        } else if (power && rx.mode == RxNative.WFM) {
            mode = NAV_WFM;
            // The dial is rounded to whole kHz: 98499600 Hz gives 98500 kHz.
            khz = (int) Math.round(rx.dialHz() / 1000.0);
        }
        if (mode == NAV_WFM) RxNative.fmRfIfChanged(rx.centreHz);
        // A stopped receiver ends any recording underway.
        if (!power && recFile != null) stopRecording();

        // Leaving WFM and DAB cancels the engine's activity; "activity" is set to 0 in the old
        // snapshot so later steps in this tick see idle.
        if (mode == NAV_OFF && activity() != RadioNative.ACT_IDLE) {
            RadioNative.cancel(cmd);
            remember(cmd);
            state.put("activity", "0");
            Log.i(TAG, "radio: receiver left WFM / DAB: radio activity cancelled");
        }

        /* Tell the engine when the user moved the receiver. */
        if (mode == NAV_WFM && (appliedTune != NAV_WFM || appliedKhz != khz))
            { RadioNative.userTunedFm(khz, cmd); remember(cmd); }
        else if (mode == NAV_DAB && (appliedTune != NAV_DAB || appliedCh != ch || appliedSid != sid))
            { RadioNative.userTunedDab(ch, sid, cmd); remember(cmd); }

        // Runs before the engine tick, so a scan started here is already in the engine when it
        // ticks.
        autoTick();

        int interval = RadioNative.tick(mode, khz, ch, out);

        // With the radio off the engine's place is only recorded; otherwise apply() may move the
        // panel.
        if (mode == NAV_OFF) remember(out); else apply(out);

        bars  = out[RadioNative.A_BARS];
        // Logged only on a change of sleep state.
        if (out[RadioNative.A_SLEEP_STATE] != sleepState) {
            Log.i(TAG, "radio: sleep state " + sleepState + " -> "
                    + out[RadioNative.A_SLEEP_STATE] + ", gain " + out[RadioNative.A_SLEEP_GAIN1000] / 1000f
                    + ", " + out[RadioNative.A_SLEEP_LEFT_S] + " s left");
        }
        // During the fade the gain is logged at most once a second.
        if (out[RadioNative.A_SLEEP_STATE] == RadioNative.SLEEP_FADING
                && SystemClock.uptimeMillis() - fadeLogMs >= 1000) {
            fadeLogMs = SystemClock.uptimeMillis();
            Log.i(TAG, "radio: sleep fade gain " + out[RadioNative.A_SLEEP_GAIN1000] / 1000f);
        }
        sleepState = out[RadioNative.A_SLEEP_STATE];
        sleepLeftS = out[RadioNative.A_SLEEP_LEFT_S];

        /* Output gain: mute or the level from the engine, the sleep fade
         * and the audio focus gain. */
        AudioOut.radioGain = (mode == NAV_OFF ? 1f :
                out[RadioNative.A_MUTE] != 0 ? 0f : (float) Math.pow(10.0, out[RadioNative.A_GAIN100] / 2000.0))
                        * out[RadioNative.A_SLEEP_GAIN1000] / 1000f
                        * focusGain;

        /* The sleep timer ran out. */
        if (sleepState == RadioNative.SLEEP_EXPIRED) {
            // The expired timer is cleared in the engine, then the user is told and playback
            // stops.
            RadioNative.sleepCancel();
            Log.i(TAG, "radio: sleep timer expired, stopping");
            toast("Sleep timer: radio off");
            stopPlayback();
        }

        // The new snapshot comes after the engine tick and the apply step, so the views and media
        // below see this tick's state.
        state = DabNative.kv(RadioNative.str(RadioNative.state()));

        /* A fast scan that ended another way leaves the flag stale. */
        if (fastScanRunning && activity() != RadioNative.ACT_FAST_SCAN)
            fastScanRunning = false;

        // Engine events are read only when the tick reported a positive interval.
        if (interval > 0) handleEvents();

        // Muted is true only in WFM or DAB when the engine's mute flag is set.
        tickCaptions(power, mode != NAV_OFF && out[RadioNative.A_MUTE] != 0,
                khz, ch, sid);

        // Save, views, media and focus run after the snapshot swap, in that order; focus therefore
        // follows the power read at the start of the tick.
        long now = SystemClock.uptimeMillis();
        persist(now);
        updateViews(now);
        updateMedia(now, power);
        updateFocus(now, power);

        // The loop clamps this value; the interval returned by RadioNative.tick() only gates event
        // handling.
        return out[RadioNative.A_NEXT_MS];
    }

    /** Feed the caption driver this tick's station key and name. */
    private void tickCaptions(boolean power, boolean muted,
                              int khz, int ch, int sid) {
        String name = str("name"), key;
        if (mode == NAV_WFM) {
            // FM keys on kHz, e.g. "FM:98500"; DAB keys on channel and hex service, e.g. channel 5
            // with sid 0xc221 gives "DAB:5:c221".
            key = "FM:" + khz;
            if (name.isEmpty()) name = "FM " + RadioNative.mhz(khz) + " MHz";
        } else if (mode == NAV_DAB) {
            key = "DAB:" + ch + ":" + Integer.toHexString(sid);
            if (name.isEmpty()) name = "DAB " + DabNative.channelName(Math.max(0, ch));
        } else {
            // Other receiver modes: mode and tuned frequency as the key.
            long dialKhz = Math.round(rx.dialHz() / 1000.0);
            // Other modes use "RX:", the receiver mode and the dial in kHz, and always build their
            // own name.
            key = "RX:" + rx.mode + ":" + dialKhz;
            name = RxNative.MODES[rx.mode] + " "
                    + String.format(Locale.US, "%.3f MHz", dialKhz / 1000.0);
        }
        // The last argument is true only while background play is on and the playback service is
        // up.
        captions.tick(power, muted, key, name, rx.volume, activityStarted, bgPlay && serviceOn);
    }

    /**
     * Copies the place and serial from a command or tick result, so the next tick compares user
     * moves against it.
     */
    private void remember(int[] r) {
        appliedTune = r[RadioNative.A_TUNE];
        appliedKhz = r[RadioNative.A_KHZ];
        appliedCh = r[RadioNative.A_CH];
        appliedSid = r[RadioNative.A_SID];
        // Masking keeps the serial unsigned: an engine value of -1 becomes 4294967295.
        appliedSerial = r[RadioNative.A_SERIAL] & 0xffffffffL;
    }

    /** A new command serial means the engine moved the receiver: apply its
     *  place to the panel. */
    private void apply(int[] r) {
        // The panel moves only for a serial not seen before with a real tune; the place is
        // remembered either way, so the same serial never moves the receiver twice.
        if ((r[RadioNative.A_SERIAL] & 0xffffffffL) != appliedSerial && r[RadioNative.A_TUNE] != RadioNative.TUNE_NONE) applyPlace(r);
        remember(r);
    }

    /** Move the receiver panel to a place: FM frequency or DAB channel and
     *  service. Moves under 1 Hz are ignored. */
    private void applyPlace(int[] r) {
        if (r[RadioNative.A_TUNE] == RadioNative.TUNE_FM) {
            // Switching to WFM also takes the panel out of DAB.
            if (rx.dabOn || rx.mode != RxNative.WFM)
                rx.setMode(RxNative.WFM);
            // The panel moves by the difference: a 98400 kHz dial and a 98500 kHz target step
            // +100000 Hz.
            double hz = r[RadioNative.A_KHZ] * 1000.0;
            if (Math.abs(rx.dialHz() - hz) >= 1.0)
                rx.step(hz - rx.dialHz());
            // The DSP reset runs for every FM place, even one already tuned.
            RadioNative.dspReset();
        } else if (r[RadioNative.A_TUNE] == RadioNative.TUNE_DAB) {
            if (!rx.dabOn) rx.setDab(true);
            // The block is set by its channel name, and a service id of 0 leaves the service as it
            // is.
            if (r[RadioNative.A_CH] >= 0 && rx.dabBlock() != r[RadioNative.A_CH])
                rx.setDabBlock(DabNative.channelName(r[RadioNative.A_CH]));
            if (r[RadioNative.A_SID] != 0 && rx.dabSid() != r[RadioNative.A_SID]) rx.setDabSid(r[RadioNative.A_SID]);
        }
    }

    /** Apply a user command and run the next tick soon. */
    private void command(int[] r) {
        // Applies the command at once, then moves the next tick to 30 ms so its result shows
        // quickly; removing first keeps one tick chain.
        apply(r);
        ui.removeCallbacks(loop);
        ui.postDelayed(loop, 30);
    }

    /** Turn the engine's events into messages and toasts. */
    private void handleEvents() {
        // Each row is type, band, kHz, channel, service id, PI, station, value and text; rows with
        // fewer than nine fields are skipped.
        for (String[] ev : RadioNative.rows(RadioNative.events())) {
            if (ev.length < 9) continue;
            int type   = RadioNative.i(ev[0]);
            int khz    = RadioNative.i(ev[2]);
            int pi     = RadioNative.i(ev[5]);
            int value  = RadioNative.i(ev[7]);
            String txt = ev[8];

            // PI is masked to 16 bits for the log, so a negative value prints as four hex digits.
            Log.i(TAG, "radio: event " + type + " band " + ev[1] + " khz " + khz
                    + " ch " + ev[3] + " sid " + ev[4]
                    + " pi " + Integer.toHexString(pi & 0xffff)
                    + " station " + ev[6] + " value " + value + " '" + txt + "'");
            switch (type) {
                case RadioNative.EV_SEEK_FOUND ->
                        flash("Found " + RadioNative.mhz(khz) + " MHz" + (txt.isEmpty() ? "" : "  " + txt), 5000);
                case RadioNative.EV_SEEK_FAILED ->
                        flash("Seek: no station found on the band", 5000);
                case RadioNative.EV_SCAN_STORED -> {
                    String what = !txt.isEmpty() ? txt : RadioNative.mhz(khz) + " MHz";
                    flash("Scan: stored " + what, 4000);
                }
                case RadioNative.EV_SCAN_DONE ->
                    { flash("Scan done: " + value + " station" + (value != 1 ? "s" : "") + " stored", 8000);
                        toast("FM scan: " + value + " stations stored"); }
                // For an AF switch, value is the frequency left and khz the one now tuned.
                case RadioNative.EV_AF_SWITCHED -> {
                    flash("AF: " + RadioNative.mhz(value) + " \u2192 " + RadioNative.mhz(khz) + " MHz"
                            + " (better signal)", 8000);
                    afFlashUntil = SystemClock.uptimeMillis() + 8000;
                }
                case RadioNative.EV_AF_NONE ->
                        flash("Weak signal: no better alternative frequency", 5000);
                case RadioNative.EV_ANN_START ->
                        flash(annName(value) + " announcement" + (txt.isEmpty() ? "" : ": " + txt), 6000);
                case RadioNative.EV_ANN_END ->
                        flash("Announcement ended" + (value == 1 ? " (time limit)" : "")
                                + ", back to the programme", 5000);
                case RadioNative.EV_ALARM ->
                        toast("ALARM announcement");
                case RadioNative.EV_FOLLOW_FM ->
                        flash("DAB weak: following on FM " + RadioNative.mhz(khz) + " MHz", 8000);
                case RadioNative.EV_FOLLOW_DAB ->
                        flash("Back on DAB", 5000);
                case RadioNative.EV_FOLLOW_NONE ->
                        flash(value == 1 ? "DAB weak: this service has no FM link"
                                : "DAB weak: no FM alternative answered", 6000);
                case RadioNative.EV_PTY_FOUND ->
                        flash("Found " + RadioNative.ptyName(value) + ": " + txt, 6000);
                case RadioNative.EV_PTY_FAILED -> {
                    flash("No station with that programme type found", 6000);
                    toast("PTY search: nothing found");
                }
                case RadioNative.EV_STATION ->
                        notifKey = "";   // force a notification refresh
                case RadioNative.EV_TA_TUNED -> {
                    String station = txt.isEmpty() ? RadioNative.mhz(khz) + " MHz" : txt;
                    flash("Tuned to " + station + " for traffic", 6000);
                    toast("Tuned to " + station + " for traffic");
                }
                // Other event types are logged only.
                default -> {
                }
            }
        }
    }

    /** The announcement type name for the lowest set bit of a mask. */
    static String annName(int mask) {
        // Returns the name for the lowest set bit: mask 6 (binary 110) gives ANN_NAMES[1]; a mask
        // of 0 or with bits only beyond the table gives "Traffic".
        for (int i = 0; i < RadioNative.ANN_NAMES.length; i++)
            if ((mask & (1 << i)) != 0) return RadioNative.ANN_NAMES[i];
        return "Traffic";
    }

    /**
     * A new flash replaces any message still showing, with its own duration.
     */
    private void flash(String s, long ms) { flash = s; flashUntil = SystemClock.uptimeMillis() + ms; }

    void toast(String s) { Toast.makeText(act, s, Toast.LENGTH_SHORT).show(); }

    /** Fill the Shown snapshot, update the bar and refresh the visible
     *  lists that changed. */
    private void updateViews(long now) {
        // Copies the tick's state into the shared Shown, builds the status, banner and indicator
        // texts, then marks and refreshes lists.
        Shown s = shown;
        s.mode = mode;
        s.bars = bars;
        s.tp = num("tp"); s.ta = num("ta");
        s.taEnabled = ta; s.afEnabled = af; s.afFlash = now < afFlashUntil;
        s.following = num("following") != 0;
        s.annActive = num("ann_active") != 0;
        s.alarm = num("alarm") != 0;
        s.sleepLeftS = sleepLeftS;
        s.recording = recFile != null;
        // Truncated to whole seconds: 9999 ms shows 9.
        s.recSeconds = recFile != null ? (int) ((now - recStartMs) / 1000) : 0;
        s.haveRecording = lastRecording != null && lastRecording.exists();
        int actNow = activity();
        s.scanning = actNow == RadioNative.ACT_SCAN || actNow == RadioNative.ACT_PTY || actNow == RadioNative.ACT_FAST_SCAN;
        s.busy = actNow == RadioNative.ACT_SEEK;
        // Progress is shown only while scanning; an empty value counts as 0.
        s.progress = s.scanning
                ? Float.parseFloat(str("progress").isEmpty() ? "0" : str("progress"))
                : -1;

        String name = str("name");
        String status = str("status");
        String modeTxt = "";
        // The engine's fm_khz is used when positive, else the rounded dial.
        if (mode == NAV_WFM) modeTxt = "FM " + RadioNative.mhz(num("fm_khz") > 0 ? num("fm_khz") : (int) Math.round(rx.dialHz() / 1000.0));
        else if (mode == NAV_DAB) modeTxt = "DAB " + DabNative.channelName(Math.max(0, rx.dabBlock()));

        /* The status line: the engine's status while it is busy, else the
         * station name and band. */
        if (mode == NAV_OFF)
            s.line = rx.running == 0 ? "Radio stopped" : "Radio: switch to WFM or DAB";
        else if (actNow == RadioNative.ACT_IDLE || actNow == RadioNative.ACT_ANN || actNow == RadioNative.ACT_FOLLOW_FM || status.isEmpty())
            s.line = !name.isEmpty() ? name + "  \u00b7  " + modeTxt : modeTxt;
        else
            s.line = status;

        /* Banner: alarm, else announcement, else none. */
        if (s.alarm)
            s.banner = "\u26a0 ALARM" + (str("ann_name").isEmpty() ? "" : (": " + str("ann_name"))) + "   (tap to dismiss)";
        else if (s.annActive) {
            // The banner names the lowest set bit of ann_types, with the gain and tap hint
            // appended.
            String lbl = annName(num("ann_types"));
            s.banner = lbl + ": " + str("ann_name")
                    + (annGainDb > 0 ? ("   +" + annGainDb + " dB") : "")
                    + (num("ann_remote") != 0 ? "   (tap to return)" : "   (tap to dismiss)");
        } else
            s.banner = null;

        // Indicator priority: a live flash, then the following notice, then the engine status
        // while idle, else nothing.
        if (now < flashUntil) s.indicator = flash;
        else if (s.following) s.indicator = "Following on FM: DAB signal weak (" + status + ")";
        else if (!status.isEmpty() && actNow == RadioNative.ACT_IDLE) s.indicator = status;
        else s.indicator = "";

        int pid = playingId();
        RadioNative.Station pst = pid != 0 ? RadioNative.stationById(pid) : null;
        // A fav of 0 or more marks the station as a preset.
        s.favourite = pst != null && pst.fav >= 0;

        bar.update(s);

        /* Mark the lists dirty on change; they refresh only while shown. */
        long lv = RadioNative.listSeq();
        boolean playingMoved = pid != shownPlayingId;
        // A new logo generation redraws the stations list.
        if (DabNative.logoGen != shownLogoGen) {
            shownLogoGen = DabNative.logoGen;
            stationsDirty = true;
        }
        if (now - nowCheckMs >= 15_000) {
            nowCheckMs = now;
            if (stations.nowChanged()) stationsDirty = true;
        }
        // A list change or a new playing station rebuilds the preset key: playing id 12 with
        // presets 3 "Alpha" and 7 "Beta" gives "12|3 Alpha|7 Beta"; the strip is redrawn only if
        // that text changed.
        if (lv != lastListSeq || playingMoved) {
            lastListSeq = lv;
            shownPlayingId  = pid;
            // Rebuild the preset strip only when its content changed.
            List<RadioNative.Station> favs = favouriteStations();
            StringBuilder k = new StringBuilder().append(pid);
            for (RadioNative.Station x : favs)
                k.append('|').append(x.id).append(' ').append(x.name);
            if (!k.toString().equals(presetsKey)) {
                presetsKey = k.toString();
                bar.setPresets(favs, pid);
            }
            stationsDirty = true;
        }
        long hs = RadioNative.historySeq();
        if (hs != lastHistSeq) { lastHistSeq = hs; historyDirty = true; }
        // A dirty list refreshes only while its panel can paint; otherwise the flag waits for a
        // later tick.
        if (stationsDirty && shownNow(stations.view)) {
            stationsDirty = false;
            stations.refresh();
        }
        if (historyDirty && shownNow(history.view)) {
            historyDirty = false;
            history.refresh();
        }
        // The guide panel gets the clock every tick, whatever changed.
        guide.tick(now);
    }

    /** Whether a panel can paint: the Activity is started and the view is
     *  visible. */
    private boolean shownNow(View v) {
        // Both conditions are needed: a visible view in a stopped Activity does not count.
        return activityStarted && v.getVisibility() == View.VISIBLE;
    }

    /**
     * Clears the pending refresh, for a caller that has just refreshed the stations list itself.
     */
    void stationsShown() {
        stationsDirty = false;
    }

    /**
     * Same for the history list.
     */
    void historyShown() {
        historyDirty = false;
    }

    /** The preset stations, in slot order. */
    List<RadioNative.Station> favouriteStations() {
        List<RadioNative.Station> list = new ArrayList<>();
        // Preset ids with no station behind them are dropped; a null array gives an empty list.
        int[] ids = RadioNative.favourites();
        if (ids != null) {
            for (int id : ids) {
                RadioNative.Station st = RadioNative.stationById(id);
                if (st != null) list.add(st);
            }
        }
        return list;
    }

    /** Save the station list and history when they changed, at most once
     *  per {@link #SAVE_EVERY_MS}. */
    private void persist(long now) {
        // The throttle comes first: a save at 60 s means a change at 90 s waits until 120 s.
        if (now - lastSaveMs < SAVE_EVERY_MS) return;
        long ls = RadioNative.listSeq();
        long hs = RadioNative.historySeq();
        // With nothing changed, lastSaveMs is left alone, so the next change can save as soon as
        // the throttle allows.
        if (ls == savedListSeq && hs == savedHistSeq) return;
        lastSaveMs = now;
        SharedPreferences.Editor editor = prefs.edit();
        // Only the changed part is written, and its saved sequence updated.
        if (ls != savedListSeq) {
            editor.putString("stations", RadioNative.str(RadioNative.listSave()));
            savedListSeq = ls;
        }
        if (hs != savedHistSeq) {
            editor.putString("history", RadioNative.str(RadioNative.historySave()));
            savedHistSeq = hs;
        }
        editor.apply();
    }

    void flushNow() {
        // A lastSaveMs one full interval before boot gets persist() past the 60 s throttle, even
        // in the first minute of uptime; it still writes only what changed.
        lastSaveMs = -SAVE_EVERY_MS;
        persist(SystemClock.uptimeMillis());
    }

    /**
     * Going to the background writes pending changes at once.
     */
    void setActivityStarted(boolean started) {
        activityStarted = started;
        if (!started) flushNow();
    }

    /**
     * Background play needs the setting, a running receiver and the service up.
     */
    boolean keepPlayingInBackground() {
        return bgPlay && rx.running != 0 && serviceOn;
    }

    /**
     * The loop stops first so no later tick restarts the service or focus; the recording is closed
     * before the final save.
     */
    void shutdown() {
        ui.removeCallbacks(loop);
        if (recFile != null) stopRecording();
        flushNow();
        stopService();
        if (session != null) { session.setActive(false); session.release(); session = null; }
        captions.shutdown();
        releaseFocus();
        AudioOut.radioGain = 1f;            // leave the shared gain neutral
        // Cleared only if no newer controller has replaced this one.
        if (instance == this) instance = null;
    }

    /* =================== audio focus =========================================*/

    /** Hold audio focus and the headphone-unplug receiver while the
     *  receiver runs. */
    private void updateFocus(long now, boolean power) {
        // Focus is asked for while powered and not held, but not before focusRetryMs after a
        // refusal; it is given up once power is off.
        if (power && !focusHeld && now >= focusRetryMs) requestFocus(now);
        else if (!power && focusHeld) releaseFocus();
        // The unplug receiver is registered on the application context for as long as the receiver
        // is powered.
        if (power && !noisyRegistered) {
            act.getApplicationContext().registerReceiver(noisy,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            noisyRegistered = true;
        } else if (!power && noisyRegistered) {
            act.getApplicationContext().unregisterReceiver(noisy);
            noisyRegistered = false;
        }
    }

    /**
     * Asks for media focus, muting until it is granted; a refusal schedules a new request 5 s
     * later.
     */
    private void requestFocus(long now) {
        AudioManager am = act.getSystemService(AudioManager.class);
        // Delayed grants are accepted and the listener runs on the ui handler, so focus changes
        // come in on the main thread.
        if (focusReq == null) {
            focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener(this::onFocusChange, ui)
                    .build();
        }
        int r = am.requestAudioFocus(focusReq);
        if (r == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            focusHeld = true;
            focusGain = 1f;
            Log.i(TAG, "radio: audio focus granted");
        } else if (r == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
            focusHeld = true;
            focusGain = 0f;              // muted until the delayed grant lands
            Log.i(TAG, "radio: audio focus delayed (e.g. a call): muted until it is granted");
        } else {
            // focusHeld stays false, so updateFocus() asks again once focusRetryMs passes: a
            // refusal at 10000 ms retries from 15000 ms.
            focusGain = 0f;
            focusRetryMs = now + 5000;
            Log.i(TAG, "radio: audio focus refused: muted, asking again in 5 s");
        }
    }

    /**
     * Focus is given up only if held; gain returns to 1 and the retry wait clears, so the next
     * powered tick asks at once.
     */
    private void releaseFocus() {
        if (focusReq != null && focusHeld)
            act.getSystemService(AudioManager.class).abandonAudioFocusRequest(focusReq);
        focusHeld = false;
        focusGain = 1f;
        focusRetryMs = 0;
        if (noisyRegistered) {
            // The receiver may already be unregistered, which unregisterReceiver() reports with
            // IllegalArgumentException.
            try { act.getApplicationContext().unregisterReceiver(noisy); } catch (IllegalArgumentException e) { /* already gone */ }
            noisyRegistered = false;
        }
    }

    private void onFocusChange(int change) {
        Log.i(TAG, "radio: audio focus change " + change);
        switch (change) {
            // Permanent loss stops the receiver; focusHeld is cleared because the system no longer
            // holds the request.
            case AudioManager.AUDIOFOCUS_LOSS -> {
                focusHeld = false;
                focusGain = 1f;
                stopPlayback();
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> focusGain = 0f;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> focusGain = 0.2f;
            // Other focus changes leave the gain unchanged.
            case AudioManager.AUDIOFOCUS_GAIN -> focusGain = 1f;
        }
        // The loop runs at once so the new gain reaches AudioOut.radioGain without waiting for the
        // next scheduled tick.
        ui.removeCallbacks(loop);
        ui.post(loop);
    }

    /* =================== MediaSession + notification + service ================*/

    /** The MediaSession with its transport callbacks, and the notification
     *  channel. */
    private void createSession() {
        // Transport buttons map to play, stop and the preset steps; pause is treated as stop.
        session = new MediaSession(act.getApplicationContext(), "CyviLioRadio");
        session.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() { startPlayback(); }
            @Override
            public void onPause() { stopPlayback(); }
            @Override
            public void onStop() { stopPlayback(); }
            @Override
            public void onSkipToNext() { presetStep(1); }
            @Override
            public void onSkipToPrevious() { presetStep(-1); }
        });
        NotificationManager nm = act.getSystemService(NotificationManager.class);
        // Low importance for the radio channel, with no launcher badge.
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Radio playback",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("The station playing, with play / stop and preset buttons");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    /** Start or stop the playback service with the receiver, and refresh
     *  the session metadata and notification when what they show changed. */
    private void updateMedia(long now, boolean power) {
        // Only a power change starts or stops the service, and it also forces the next push.
        if (power != running) {
            running = power;
            notifKey = "";
            if (power) startService(); else stopService();
        }
        // Metadata and the notification are pushed only while the service is up.
        if (session == null || !serviceOn) return;
        String title = str("name");
        String artist = str("artist");
        String song = str("title");
        String sub = str("text");
        // With no station name the title falls back to FM and the rounded dial, then "DAB", else a
        // fixed name.
        if (title.isEmpty()) {
            if (mode == NAV_WFM) title = "FM " + RadioNative.mhz((int) Math.round(rx.dialHz() / 1000.0));
            else if (mode == NAV_DAB) title = "DAB";
            else title = "CyviLio radio";
        }
        // Artist and song replace the engine text: artist "A" with no song gives "A"; both give "A
        // – B".
        if (!artist.isEmpty() || !song.isEmpty())
            sub = artist + (!artist.isEmpty() && !song.isEmpty() ? " \u2013 " : "") + song;
        // A new subtitle shows once it has held for 2 s, an empty one at once.
        if (!sub.equals(subCand)) {
            subCand = sub;
            subCandMs = now;
        }
        // A subtitle first seen at 10000 ms shows from the first tick at or after 12000 ms if it
        // stays the same.
        if (now - subCandMs >= 2000 || sub.isEmpty()) subShown = subCand;
        loadArt();
        String key = title + "|" + subShown + "|" + artKey + "|" + running;
        // An unchanged key skips; a changed key within 1 s of the last push waits, and a later
        // tick pushes it since notifKey was not updated.
        if (key.equals(notifKey) || now - notifAt < 1000) return;
        notifKey = key;
        notifAt = now;
        MediaMetadata.Builder meta = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, subShown)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, mode != NAV_DAB ? "FM" : "DAB")
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, subShown);
        if (art != null) meta.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
        session.setMetadata(meta.build());
        session.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_STOP
                        | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_PLAY_PAUSE)
                .setState(running ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_STOPPED, -1L, 1f)
                .build());
        // The session is activated on each push, after stopService() may have made it inactive.
        session.setActive(true);
        act.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification());
        // Art keys starting with "logo-" or "radiodns-" are station logos; any other key is a
        // slide.
        Log.i(TAG, "radio: now playing '" + title + "' / '" + subShown + "'"
                + (art != null
                ? (!artKey.startsWith("logo-") && !artKey.startsWith("radiodns-") ? " (slide artwork)" : " (station logo)")
                : ""));
    }

    /** Pick the artwork: the playing DAB service's slide, else its logo,
     *  else a RadioDNS logo. */
    private void loadArt() {
        // On DAB the slide whose station column matches the playing id wins; row[0] is the slide
        // key.
        String key = "";
        if (mode == NAV_DAB) {
            for (String[] row : RadioNative.rows(RadioNative.slides())) {
                if (row.length >= 3 && RadioNative.i(row[2]) == playingId()) {
                    key = row[0];
                    break;
                }
            }
        }
        int sid = 0;
        // With no slide the service id comes from the panel on DAB, else from the playing stored
        // station.
        if (key.isEmpty())
            sid = mode == NAV_DAB ? rx.dabSid() : stationSid(playingId());
        long logoVersion = DabNative.logoVersion(sid);
        // A logo key is "logo-", the hex service id and the hex logo version; a version of 0
        // leaves the key empty.
        if (sid != 0)
            key = logoVersion != 0L ? "logo-" + Integer.toHexString(sid) + "-" + Long.toHexString(logoVersion) : "";
        // Without slide or logo, a RadioDNS logo is tried; its key uses the bitmap's identity, so
        // a new bitmap object counts as new art.
        if (key.isEmpty()) {
            RadioNative.Station st = mode == NAV_DAB ? null : stationOf(playingId());
            Bitmap logo;
            if (mode == NAV_DAB) logo = RadioDnsLogos.dab(rx.dabSid(), -1, -1);
            else if (st != null) logo = RadioDnsLogos.station(st.sid, st.pi, st.khz);
            else logo = null;
            if (logo != null) {
                String logoKey = "radiodns-" + Integer.toHexString(System.identityHashCode(logo));
                if (!logoKey.equals(artKey)) {
                    artKey = logoKey;
                    art = logo;
                }
                return;
            }
        }
        // A new key clears the art and loads it again; a failed decode leaves art null under that
        // key.
        if (!key.equals(artKey)) {
            artKey = key;
            art = null;
            if (!key.isEmpty()) {
                // Logo keys load the logo bitmap; slide keys read files/slides/slide-<key>.
                if (sid != 0) art = DabNative.logoBitmap(sid);
                else art = BitmapFactory.decodeFile(new File(act.getFilesDir(), "slides/slide-" + key).getAbsolutePath());
            }
        }
    }

    private int stationSid(int id) {
        RadioNative.Station st = stationOf(id);
        return st == null ? 0 : st.sid;
    }

    /** The station with this id, cached until the list changes. */
    private RadioNative.Station stationOf(int id) {
        // Id 0 is never looked up; the cached result, including null, holds until the id or the
        // list sequence changes.
        if (id == 0) return null;
        long ls = RadioNative.listSeq();
        if (id == stationOfId && ls == stationOfListSeq) return stationCached;
        // The station record is parsed into a list and the first entry used; an empty list gives
        // null.
        List<RadioNative.Station> list = RadioNative.stations(RadioNative.station(id));
        stationOfId = id;
        RadioNative.Station st = list.isEmpty() ? null : list.get(0);
        stationCached = st;
        stationOfListSeq = ls;
        return st;
    }

    /** The media notification: station, subtitle, previous / play or stop /
     *  next preset buttons. */
    Notification notification() {
        // The notification needs the session, which updateMedia() checks before calling here.
        Context ctx = act.getApplicationContext();
        // Single-top opens the existing activity rather than stacking a new one.
        PendingIntent open = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String name = str("name");
        // The Play action opens the activity, while Previous, Stop and Next go to the playback
        // service; all three show in compact view.
        Notification.Builder b = new Notification.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(name.isEmpty() ? "CyviLio radio" : name)
                .setContentText(subShown)
                .setSubText(mode == NAV_DAB ? "DAB"
                        : mode == NAV_WFM ? "FM " + RadioNative.mhz((int) Math.round(rx.dialHz() / 1000.0)) : "")
                .setContentIntent(open)
                .setOngoing(running)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(ctx, android.R.drawable.ic_media_previous), "Previous preset",
                        PlaybackService.pending(ctx, PlaybackService.ACTION_PREV)).build())
                .addAction(running
                        ? new Notification.Action.Builder(
                                Icon.createWithResource(ctx, android.R.drawable.ic_media_pause), "Stop",
                                PlaybackService.pending(ctx, PlaybackService.ACTION_STOP)).build()
                        : new Notification.Action.Builder(
                                Icon.createWithResource(ctx, android.R.drawable.ic_media_play), "Play",
                                open).build())
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(ctx, android.R.drawable.ic_media_next), "Next preset",
                        PlaybackService.pending(ctx, PlaybackService.ACTION_NEXT)).build())
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2));
        if (art != null) b.setLargeIcon(art);
        return b.build();
    }

    private void startService() {
        // Starts at most once while background play is allowed; stopRequested is reset first so
        // the new service is not told to stop.
        if (serviceOn || !bgPlay) return;
        try {
            PlaybackService.stopRequested = false;
            act.startForegroundService(new Intent(act, PlaybackService.class));
            serviceOn = true;
            Log.i(TAG, "radio: playback service started (media notification)");
        } catch (RuntimeException e) {
            // On failure serviceOn stays false, so a later call can try again.
            Log.w(TAG, "radio: could not start the playback service: " + e);
        }
    }

    private void stopService() {
        if (!serviceOn) return;
        serviceOn = false;
        // A service not yet in the foreground is told to stop through the flag instead of
        // stopService().
        if (PlaybackService.foregroundStarted)
            act.stopService(new Intent(act, PlaybackService.class));
        else
            PlaybackService.stopRequested = true;
        act.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
        if (session != null) {
            // The session is left stopped, offering only Play.
            session.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY)
                    .setState(PlaybackState.STATE_STOPPED, -1L, 0f).build());
            session.setActive(false);
        }
        Log.i(TAG, "radio: playback service stopped");
    }

    /**
     * Call after bgPlay changes: turning it on starts the service only if playback is running;
     * turning it off always stops it.
     */
    void bgPlayChanged() {
        if (bgPlay && running) startService();
        if (!bgPlay) stopService();
    }

    /* =================== recordings =====================*/

    static File recordingsDir(Context ctx) {
        // Recordings live under the app files directory, in "recordings".
        return new File(ctx.getFilesDir(), "recordings");
    }

    /** Start or stop recording the station to a WAV file named after the
     *  station and the time. */
    void toggleRecording() {
        // A second call stops the recording underway.
        if (recFile != null) {
            stopRecording();
            return;
        }
        if (!needRunning()) return;
        File dir = recordingsDir(act);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            toast("Cannot create " + dir);
            return;
        }
        // Runs of characters outside letters, digits, dot, underscore and dash become one
        // underscore: "Radio 1 / Live" gives "Radio_1_Live"; an empty name uses the band.
        String key = str("name").replaceAll("[^A-Za-z0-9._-]+", "_");
        if (key.isEmpty()) key = (mode == NAV_DAB) ? "DAB" : "FM";
        // The stamp is local time in yyyyMMdd-HHmmss, so names sort by start time.
        String ts = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File f = new File(dir, "CyviLio_" + key + "_" + ts + ".wav");
        // A nonzero result from recStart() means failure, and recFile is then left null.
        if (RadioNative.recStart(f.getAbsolutePath()) != 0) {
            toast("Recording failed to start");
            return;
        }
        recFile = f;
        recStartMs = SystemClock.uptimeMillis();
        // The flag tells AudioOut to feed the recording while recFile is set.
        AudioOut.recording = true;
        toast("Recording to " + f.getName());
    }

    /**
     * Ends the recording, makes it the one Share uses and refreshes the history's recording list;
     * without a recording it does nothing.
     */
    void stopRecording() {
        if (recFile == null) return;
        // The flag goes off before recStop(), which returns the frame count.
        AudioOut.recording = false;
        long frames = RadioNative.recStop();
        lastRecording = recFile;
        recFile = null;
        // The length assumes 48000 frames a second: 480000 frames shows "10.0 s".
        toast(String.format(Locale.US, "Saved %s (%.1f s)", lastRecording.getName(), frames / 48000.0));
        history.refreshRecordings();
    }

    /** The finished recordings, newest first. */
    List<File> recordings() {
        List<File> list = new ArrayList<>();
        // Only .wav files count, and the file being recorded is left out; an unreadable folder
        // gives an empty list.
        File[] files = recordingsDir(act).listFiles((dir, name) -> name.endsWith(".wav"));
        if (files != null) {
            for (File f : files) {
                if (!f.equals(recFile)) list.add(f);
            }
        }
        // Newest first by modification time.
        list.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return list;
    }

    /**
     * Scans the folder for the .wav with the latest modification time; null when there is none.
     */
    private static File newestRecording(Context ctx) {
        File[] files = recordingsDir(ctx).listFiles((dir, name) -> name.endsWith(".wav"));
        File newest = null;
        if (files != null) {
            for (File f : files) {
                if (newest == null || f.lastModified() > newest.lastModified()) newest = f;
            }
        }
        return newest;
    }

    void shareLastRecording() {
        // A deleted or missing last recording falls back to the newest file on disk.
        if (lastRecording == null || !lastRecording.exists()) lastRecording = newestRecording(act);
        if (lastRecording == null) {
            toast("No recording yet");
            return;
        }
        shareRecording(lastRecording);
    }

    void shareRecording(File f) {
        if (f == null || !f.exists()) {
            toast("Recording not found");
            return;
        }
        // The URI uses the package name plus ".recordings" as authority and the encoded file name
        // as path.
        Uri uri = Uri.parse("content://" + act.getPackageName() + ".recordings/" + Uri.encode(f.getName()));
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("audio/wav");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.putExtra(Intent.EXTRA_SUBJECT, f.getName());
        // Clip data and the read grant let the chosen app open the URI.
        send.setClipData(ClipData.newRawUri(f.getName(), uri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Log.i(TAG, "radio: sharing " + uri);
        act.startActivity(Intent.createChooser(send, "Share recording"));
    }

    void deleteRecording(File f) {
        // Null and the recording still being written are refused.
        if (f == null || f.equals(recFile)) return;
        boolean deleted = f.delete();
        Log.i(TAG, "radio: deleted recording " + f.getName() + (deleted ? "" : " (failed)"));
        // Deleting the Share target moves Share to the newest remaining file.
        if (f.equals(lastRecording)) lastRecording = newestRecording(act);
        toast((deleted ? "Deleted " : "Could not delete ") + f.getName());
        history.refreshRecordings();
    }

    void stopPlayback() {
        if (recFile != null) stopRecording();
        // The user-stopped flag is set before the receiver stops.
        rx.userStopped = true;
        rx.stop();
        // With the activity in the background, a stop also lets the activity release its
        // resources.
        if (!activityStarted) act.releaseInBackground();
    }

    /** Start playback, clearing the user-stopped flag. */
    void startPlayback() {
        rx.userStopped = false;
        // Clears the flag, then starts the receiver only if it is not already active.
        if (!rx.active()) rx.start(true);
    }

    /* =================== station actions ===================*/

    /** Whether the receiver is running; toasts a hint when it is not. */
    private boolean needRunning() {
        // Checks rx.running only; 0 counts as stopped.
        if (rx.running != 0) return true;
        toast("Start the receiver first");
        return false;
    }

    /** Seek to the next FM station; on DAB, step through the stations. */
    void seek(int direction) {
        // Any user action first drops pending auto-play, so it cannot move the receiver
        // afterwards.
        autoCancel("seek");
        if (!needRunning()) return;
        // On DAB a seek steps through the stored DAB stations, sorted A to Z.
        if (mode == NAV_DAB) {
            stepStation(direction, RadioNative.BAND_DAB);
            return;
        }
        // Other receiver modes switch to WFM before the engine seek.
        if (mode != NAV_WFM) rx.setMode(RxNative.WFM);
        RadioNative.seek(direction, cmd);
        command(cmd);
    }

    /** Start an FM scan, or cancel the activity that is running. */
    void scanOrCancel() {
        autoCancel("scan");
        int actNow = activity();
        // Seek, scan, PTY search and the fast scan (set by startFastScan()) are the busy activities.
        if (actNow == RadioNative.ACT_SCAN || actNow == RadioNative.ACT_PTY || actNow == RadioNative.ACT_SEEK
                || actNow == RadioNative.ACT_FAST_SCAN) {
            cancel();
        } else if (needRunning()) {
            // A scan request outside WFM switches the receiver to WFM first.
            if (mode != NAV_WFM) rx.setMode(RxNative.WFM);
            // The fast scan when enabled, else the engine's own scan.
            if (!fastScan || fastScanRunning || !startFastScan()) {
                RadioNative.scan(cmd);
                command(cmd);
            }
        }
    }

    /** Hand fast-scan result lines to the engine; returns how many were
     *  read and puts the strongest one's frequency into best[0]. */
    private static int fastScanHandOver(String text, int[] best) {
        // Only parsed lines count, and best[0] stays 0 when none parse.
        int carriers = 0;
        float bestSnr = -1e9f;
        int bestKhz = 0;
        for (String line : text.split("\n")) {
            // At most seven tab fields: kHz, three integers, SNR, an unread fifth field and a text
            // that may itself hold tabs; shorter lines are skipped.
            String[] p = line.split("\t", 7);
            if (p.length < 7) continue;
            try {
                int khz = Integer.parseInt(p[0]);
                float snr = Float.parseFloat(p[4]);
                RadioNative.fastScanFound(khz, Integer.parseInt(p[1]), p[6],
                        Integer.parseInt(p[2]), Integer.parseInt(p[3]), snr);
                // Only a strictly higher SNR replaces the best, so on a tie the first line wins.
                if (snr > bestSnr) { bestSnr = snr; bestKhz = khz; }
                carriers++;
            } catch (NumberFormatException e) {
                // A bad number skips that line alone and is logged.
                Log.w(TAG, "radio: fast scan line '" + line + "'");
            }
        }
        if (best != null) best[0] = bestKhz;
        return carriers;
    }

    /** Run the receiver's fast FM scan; false when it cannot start. */
    private boolean startFastScan() {
        // Only a running receiver in WFM, with DAB off, can fast scan.
        if (rx.dabOn || rx.mode != RxNative.WFM || rx.running == 0) return false;
        RadioNative.fastScanBegin(cmd);
        // The snapshot shows the fast scan at once, before the engine's next snapshot, so
        // scanOrCancel() treats the scan as busy.
        state.put("activity", String.valueOf(RadioNative.ACT_FAST_SCAN));
        // Set before the scan starts, since its sink reads it at once.
        fastScanRunning = true;
        boolean ok = rx.fastScan(region, new ReceiverPanel.FastScanSink() {
            @Override public boolean cancelled() { return !fastScanRunning; }
            @Override public void progress(float p, int verified) {
                RadioNative.fastScanProgress(p);
            }
            @Override public void partial(String text) {
                // Partial results after a cancel are dropped.
                if (!fastScanRunning) return;
                fastScanHandOver(text, null);
            }
            @Override public void done(String text, boolean aborted, String reason) {
                // The flag clears first, then every line of the final text goes to the engine and
                // the scan ends; command() applies whatever the engine chose.
                fastScanRunning = false;
                int[] best = new int[1];
                int carriers = fastScanHandOver(text, best);
                int bestKhz = best[0];
                Log.i(TAG, "radio: " + reason + ", " + carriers + " carriers reported");
                RadioNative.fastScanEnd(aborted, cmd);
                command(cmd);
                // An FM auto-play waiting on this scan tunes from its result.
                if (autoScanning && autoWait == AUTO_FM_SCAN)
                    autoFmScanned(aborted, bestKhz);
            }
        });
        // If the scan cannot start, the engine scan ends as aborted and its place is only
        // recorded, not applied.
        if (!ok) {
            fastScanRunning = false;
            RadioNative.fastScanEnd(true, cmd);
            remember(cmd);
            return false;
        }
        command(cmd);
        return true;
    }

    void ptySearch(int pty) {
        autoCancel("PTY search");
        if (!needRunning()) return;
        RadioNative.ptySearch(pty, 1, cmd);
        command(cmd);
    }

    /**
     * Drops auto-play, then tells the engine to stop its activity and applies the result.
     */
    void cancel() {
        autoCancel("cancel");
        RadioNative.cancel(cmd);
        command(cmd);
    }

    /** Play a stored station, starting the receiver if it is stopped. */
    void play(int station) { autoCancel("station played"); RadioNative.play(station, preferDab, cmd); command(cmd); rx.startIfStopped(); }
    /**
     * Same as play(int) but with an explicit DAB preference in place of the preferDab setting.
     */
    void play(int station, boolean prefDab) { autoCancel("station played"); RadioNative.play(station, prefDab, cmd); command(cmd); rx.startIfStopped(); }

    /** Step from the playing station through the list of a band, wrapping. */
    private void stepStation(int direction, int band) {
        // Steps through the band's stations sorted A to Z, with no filter.
        List<RadioNative.Station> v = RadioNative.stations(
                RadioNative.view(band, RadioNative.SORT_AZ, -1, false, false, ""));
        if (v.isEmpty()) return;
        int playing = playingId();
        int cur = -1;
        // If the playing id appears more than once, the last match is used.
        for (int i = 0; i < v.size(); i++) if (v.get(i).id == playing) cur = i;
        int next;
        // Not playing a listed station starts from the first or last; otherwise it wraps: with 5
        // stations, 4 + 1 gives 0 and 0 - 1 gives 4.
        if (cur < 0) next = direction > 0 ? 0 : v.size() - 1;
        else next = (cur + direction + v.size()) % v.size();
        play(v.get(next).id);
    }

    /** Play a preset (0-based); an empty slot shows a hint. */
    void playPreset(int pad) {
        // pad is 0-based; id 0 marks an empty slot.
        int id = bar.presetId(pad);
        if (id == 0) {
            toast("Empty preset: long-press it to store the station playing now");
            return;
        }
        play(id);
    }

    /** Store the station playing now as a preset and move it to the slot. */
    void storePreset(int slot) {
        int id = playingId();
        if (id == 0) { toast("Nothing to store: no station playing"); return; }
        RadioNative.favAdd(id);
        int[] favs = RadioNative.favourites();
        // The target slot is capped at the last preset: with presets [4, 9, 12] after adding 12,
        // slot 0 moves it from 2 to 0, and slot 5 caps to 2 and moves nothing.
        int from = -1, to = Math.min(slot, favs != null ? favs.length - 1 : 0);
        for (int i = 0; favs != null && i < favs.length; ++i)
            if (favs[i] == id) from = i;
        if (from >= 0 && from != to) RadioNative.favMove(from, to);
        RadioNative.Station st = RadioNative.stationById(id);
        // The toast numbers slots from 1.
        toast("Preset " + (to + 1) + ": " + (st != null ? st.name : "station"));
    }

    /** Step through the presets; without presets, seek on FM or step the
     *  stations on DAB. */
    void presetStep(int direction) {
        int[] favs = RadioNative.favourites();
        if (favs != null && favs.length != 0) {
            int playing = playingId();
            int cur = -1;
            for (int i = 0; i < favs.length; i++) if (favs[i] == playing) cur = i;
            int next;
            // Same wrapping as stepStation(); a station not among the presets starts at the first
            // or last one.
            if (cur < 0) next = direction > 0 ? 0 : favs.length - 1;
            else next = (cur + direction + favs.length) % favs.length;
            play(favs[next]);
            return;
        }
        // With no presets, FM seeks and DAB steps stations; other modes do nothing.
        if (mode == NAV_WFM) seek(direction);
        else if (mode == NAV_DAB) stepStation(direction, RadioNative.BAND_DAB);
    }

    /**
     * Playing id 0 means no station is identified yet.
     */
    void toggleFavouriteNow() {
        int id = playingId();
        if (id == 0) {
            toast("No station to save yet (waiting for its name)");
            return;
        }
        toggleFavourite(id);
    }

    /**
     * Unknown ids do nothing; otherwise the preset is removed or added, with a toast.
     */
    void toggleFavourite(int id) {
        RadioNative.Station st = RadioNative.stationById(id);
        if (st == null) return;
        if (st.fav >= 0) {
            RadioNative.favRemove(id);
            toast("Removed from presets: " + st.name);
            return;
        }
        RadioNative.favAdd(id);
        toast("Added to presets: " + st.name);
    }

    /* =================== auto-play ======================*/

    /** The receiver switched mode: auto-play something on WFM or DAB. */
    void modeSwitched() {
        // Any pending auto-play is cancelled; modes other than WFM and DAB return without starting
        // the receiver.
        autoCancel(null);
        if (rx.dabOn) autoDab();
        else if (rx.mode == RxNative.WFM) autoFm();
        else return;
        rx.startIfStopped();
    }

    private void autoFm() {
        // The engine's pick is tuned at once when positive; otherwise a fast scan is armed.
        int khz = RadioNative.autoFm();
        if (khz > 0) {
            Log.i(TAG, "radio: auto-play: WFM -> " + RadioNative.mhz(khz) + " MHz");
            applyPlace(new int[]{RadioNative.TUNE_FM, khz, -1, 0});
            return;
        }
        Log.i(TAG, "radio: auto-play: no FM station known: fast scan, then the strongest station");
        flash("No FM station known yet: scanning the band", 6000);
        arm(AUTO_FM_SCAN);
    }

    /**
     * Fallback order: the service the panel holds, the engine's last DAB place, a known ensemble's
     * first playable service, else a Band III scan.
     */
    private void autoDab() {
        int sid = rx.dabSid();
        int block = rx.dabBlock();
        int[] last = RadioNative.lastBand(RadioNative.BAND_DAB);
        if (sid != 0) {
            Log.i(TAG, "radio: auto-play: DAB -> " + DabNative.channelName(block) + " "
                    + Integer.toHexString(sid) + " (played last)");
            rx.dabAutoPlay(block, sid);
            return;
        }
        // last[2] is the channel and last[3] the service id, as in restoreLast().
        if (last != null && last[2] >= 0) {
            Log.i(TAG, "radio: auto-play: DAB -> " + DabNative.channelName(last[2]) + " "
                    + Integer.toHexString(last[3]) + " (radiocore's last)");
            rx.dabAutoPlay(last[2], last[3]);
            return;
        }
        int known = rx.dabKnownBlock();
        if (known >= 0) {
            Log.i(TAG, "radio: auto-play: DAB -> " + DabNative.channelName(known)
                    + " (known ensemble, first playable service)");
            rx.dabAutoPlay(known, 0);
            return;
        }
        Log.i(TAG, "radio: auto-play: no DAB ensemble known: Band III scan, then the first ensemble found");
        flash("No DAB ensemble known yet: scanning Band III", 6000);
        arm(AUTO_DAB_SCAN);
    }

    /** Wait for a scan to auto-play from, remembering where the receiver is. */
    private void arm(int what) {
        // The scan starts on a later tick, in autoTick(), once the receiver runs.
        autoWait = what;
        autoScanning = false;
        autoDial = rx.dialHz();
        autoBlock = rx.dabBlock();
        autoSid = rx.dabSid();
    }

    /**
     * The panel's own auto-play is cancelled even when nothing is armed here; null reads as a mode
     * switch.
     */
    void autoCancel(String why) {
        if (why == null) why = "mode switch";
        rx.dabAutoCancel(why);
        dropAuto(why);
    }

    private void dropAuto(String why) {
        // Nothing armed means nothing to drop or log; a DAB scan is cancelled only if it actually
        // started.
        if (autoWait == AUTO_NONE) return;
        if (autoScanning && autoWait == AUTO_DAB_SCAN) rx.cancelDabWide();
        Log.i(TAG, "radio: auto-play cancelled (" + why + ")");
        autoWait = AUTO_NONE;
        autoScanning = false;
    }

    /** Start the armed scan once the receiver runs; drop it if the receiver
     *  was moved. */
    private void autoTick() {
        if (autoWait == AUTO_NONE) return;
        boolean fm = autoWait == AUTO_FM_SCAN;
        // FM counts as moved on leaving WFM or on a dial change of 1 Hz or more, e.g. 98.5 to 98.6
        // MHz; DAB on leaving DAB or any block or service change.
        boolean moved = fm
                ? rx.dabOn || rx.mode != RxNative.WFM || Math.abs(rx.dialHz() - autoDial) >= 1.0
                : !rx.dabOn || rx.dabBlock() != autoBlock || rx.dabSid() != autoSid;
        if (moved) {
            dropAuto("the receiver was moved");
            return;
        }
        // A scan that fails to start disarms, so it is not tried again every tick.
        if (!autoScanning && rx.running != 0) {
            boolean started = fm ? startFastScan() : rx.dabWideScan(this::autoDabScanned);
            autoScanning = started;
            if (!started) {
                Log.i(TAG, "radio: auto-play: the scan could not start");
                autoWait = AUTO_NONE;
            }
        }
    }

    /**
     * Called from the fast scan's done(); it disarms first, and an aborted scan tunes nothing.
     */
    private void autoFmScanned(boolean aborted, int bestKhz) {
        autoWait = AUTO_NONE;
        autoScanning = false;
        if (aborted) return;
        // After the scan, the engine's pick wins over the strongest carrier, and tuning happens
        // only if the receiver is still in WFM.
        int khz = RadioNative.autoFm();
        if (khz > 0) bestKhz = khz;
        if (bestKhz > 0 && !rx.dabOn && rx.mode == RxNative.WFM) {
            Log.i(TAG, "radio: auto-play: after the scan, WFM -> " + RadioNative.mhz(bestKhz) + " MHz");
            applyPlace(new int[]{RadioNative.TUNE_FM, bestKhz, -1, 0});
            return;
        }
        Log.i(TAG, "radio: auto-play: the scan found no station");
    }

    /**
     * Callbacks after a cancel or re-arm are ignored; a block below 0 means no ensemble was found.
     */
    private void autoDabScanned(int block) {
        if (autoWait != AUTO_DAB_SCAN || !autoScanning) return;
        autoWait = AUTO_NONE;
        autoScanning = false;
        if (block < 0) {
            Log.i(TAG, "radio: auto-play: the Band III scan found no ensemble to play");
            return;
        }
        Log.i(TAG, "radio: auto-play: the Band III scan found " + DabNative.channelName(block));
        rx.dabAutoPlay(block, 0);
    }

    /* =================== sleep timer ======================*/

    /** Go to the next longer sleep option, wrapping to off. */
    void cycleSleep() {
        // Minutes left round up: 870 s is 15 min, so the next option above 16 is 30; when off the
        // next above 1 is 15; with 89 min left none exceeds 90, giving off.
        int leftMin = sleepLeftS > 0 ? (sleepLeftS + 59) / 60 : 0;
        int next = 0;
        for (int m : SLEEP_MIN) {
            // The one-minute slack moves a just-set timer on: 15 min set, 900 s left, gives 30 and
            // not 15 again.
            if (m > leftMin + 1) {
                next = m;
                break;
            }
        }
        setSleep(next * 60);
    }

    /** Start the sleep timer for this many seconds, or stop it at 0. */
    void setSleep(int seconds) {
        if (seconds <= 0) {
            RadioNative.sleepCancel();
            toast("Sleep timer off");
        } else {
            // The second argument is a third of the time in ms, capped at 30000: 60 s gives 20000
            // and 900 s gives 30000. The toast rounds down, so 90 s reads "1 min".
            RadioNative.sleepStart(seconds, Math.min(30000, seconds * 1000 / 3));
            toast(seconds >= 60 ? "Sleep in " + seconds / 60 + " min" : "Sleep in " + seconds + " s");
        }
        Log.i(TAG, "radio: sleep timer " + seconds + " s");
        // The tick runs at once so the sleep state shows without waiting.
        ui.removeCallbacks(loop);
        ui.post(loop);
    }

    /* =================== intents ======================*/

    /** The commands an intent to the activity may carry. */
    void handle(Intent intent) {
        // Admin extras are only logged here; the ordinary extras below still run, in the order
        // written.
        for (String extra : ADMIN_EXTRAS) {
            if (intent.hasExtra(extra))
                Log.w(TAG, "radio: extra '" + extra + "' ignored on the activity: use am broadcast -n "
                        + act.getPackageName() + "/.RadioAutomation (shell only)");
        }
        if (intent.hasExtra("seek")) seek(intent.getIntExtra("seek", 1));
        // This sets the field without saveSettings(), so it is not kept in preferences or sent to
        // the engine.
        if (intent.hasExtra("fastScan")) fastScan = intent.getBooleanExtra("fastScan", true);
        if (intent.getBooleanExtra("scan", false)) scanOrCancel();
        if (intent.getBooleanExtra("cancel", false)) cancel();
        // A pty extra without a value defaults to 10.
        if (intent.hasExtra("pty")) ptySearch(intent.getIntExtra("pty", 10));
        String play = intent.getStringExtra("play");
        if (play != null) {
            RadioNative.Station st = findByName(play);
            if (st != null) play(st.id);
            else Log.i(TAG, "radio: no station named " + play);
        }
        // The intent numbers presets from 1, playPreset() from 0.
        if (intent.hasExtra("preset")) playPreset(intent.getIntExtra("preset", 1) - 1);
        if (intent.hasExtra("sleepSec")) setSleep(intent.getIntExtra("sleepSec", 0));
        if (intent.getBooleanExtra("captionsTranscript", false)) captions.showTranscript();
    }

    /** The {@link #ADMIN_EXTRAS} commands, then the ordinary ones. */
    void handleAdmin(Intent intent) {
        // Each toggle saves and sends the settings at once; bgPlay also starts or stops the
        // service.
        if (intent.hasExtra("ta")) {
            ta = intent.getBooleanExtra("ta", true);
            saveSettings();
        }
        if (intent.hasExtra("eonTa")) {
            eonTa = intent.getBooleanExtra("eonTa", true);
            saveSettings();
        }
        if (intent.hasExtra("af")) {
            af = intent.getBooleanExtra("af", true);
            saveSettings();
        }
        if (intent.hasExtra("bgPlay")) {
            bgPlay = intent.getBooleanExtra("bgPlay", true);
            saveSettings();
            bgPlayChanged();
        }
        if (intent.getBooleanExtra("clearHistory", false)) RadioNative.historyClear();
        if (intent.getBooleanExtra("clearStations", false)) RadioNative.clearList(false);
        // addFm: "kHz[,PI hex or -[,name]];..."
        String addFm = intent.getStringExtra("addFm");
        // "98500,C201,Radio A;101100" gives 98500 kHz with PI 0xC201 named "Radio A", and 101100
        // kHz with PI -1 and no name; the name may hold commas because of the split limit.
        if (addFm != null) {
            int stored = 0;
            for (String entry : addFm.split(";")) {
                String[] p = entry.split(",", 3);
                if (p.length < 1 || p[0].trim().isEmpty()) continue;
                try {
                    int khz = Integer.parseInt(p[0].trim());
                    int pi = p.length > 1 && !p[1].trim().equals("-") && !p[1].trim().isEmpty()
                            ? Integer.parseInt(p[1].trim(), 16) : -1;
                    // Only entries where addFm() returns nonzero are counted as stored.
                    if (RadioNative.addFm(khz, pi, p.length > 2 ? p[2] : "") != 0) stored++;
                } catch (NumberFormatException e) {
                    Log.i(TAG, "radio: addFm: bad entry '" + entry + "'");
                }
            }
            Log.i(TAG, "radio: addFm: " + stored + " stations stored");
        }
        if (intent.hasExtra("badges")) rx.setBadges(intent.getBooleanExtra("badges", true));
        if (intent.hasExtra("radioDnsLogos"))
            RadioDnsLogos.setEnabled(act, intent.getBooleanExtra("radioDnsLogos", false));
        String fav = intent.getStringExtra("fav");
        if (fav != null) {
            RadioNative.Station st = findByName(fav);
            if (st != null && st.fav < 0) RadioNative.favAdd(st.id);
        }
        // Recording toggles only when the wanted state differs from the current one.
        if (intent.hasExtra("record") && intent.getBooleanExtra("record", false) != (recFile != null))
            toggleRecording();
        if (intent.getBooleanExtra("share", false)) shareLastRecording();
        captions.automation(intent);
        // A copy without the admin extras goes to handle(), so the ordinary extras run without the
        // admin warnings.
        Intent rest = new Intent(intent);
        for (String extra : ADMIN_EXTRAS) rest.removeExtra(extra);
        handle(rest);
    }

    /** The first stored station whose name contains the text, ignoring case. */
    private RadioNative.Station findByName(String text) {
        // Band 0 view sorted A to Z; the first station whose lower-cased name contains the text
        // wins, so "radio" matches "BBC Radio 2".
        for (RadioNative.Station st : RadioNative.stations(RadioNative.view(0, RadioNative.SORT_AZ, -1, false, false, ""))) {
            if (st.name.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) return st;
        }
        return null;
    }
}
