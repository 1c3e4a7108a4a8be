/*
 * Builds the launcher screen from shared parts and routes input to them. The radio bar, the
 * captions panel and the Stations, History and Guide tabs come from a RadioController built around
 * the ReceiverPanel; the Map tab comes from a MapPanel whose tuner callbacks retune that receiver
 * for FM or DAB pins. A FrameLayout stacks all six tab panels and showTab keeps exactly one
 * visible. The map renders only while its tab is current and the activity is started, so showTab,
 * onStart and onStop each check both. Settings widgets read and write controller fields through
 * lambdas, and each one registers a sync that runs again whenever the Settings tab opens.
 */
package org.cyvilio.clientdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;

/**
 * The launcher activity: the radio bar on top, the captions panel under it, a row of tab
 * buttons and one tab's panel below (Receiver, Stations, History, Guide, Map, Settings).
 * The activity extra {@code tab} picks the tab; the other extras go to
 * {@link RadioController#handle}.
 */
public class MainActivity extends Activity {
    /**
     * Index order here fixes the order of panels and tabButtons; the code below refers to the map
     * as index 4 and the settings as index 5.
     */
    private static final String[] TABS = {"receiver", "stations", "history", "guide", "map", "settings"};
    private static final String[] TAB_LABELS = {"Receiver", "Stations", "History", "Guide", "Map", "Settings"};

    private ReceiverPanel rx;
    private RadioController rc;
    MapPanel map;
    private final View[] panels = new View[TABS.length];
    private final Button[] tabButtons = new Button[TABS.length];
    /**
     * -1 until the first showTab, so the first call with index 0 is not dropped by the n == tab
     * check.
     */
    private int tab = -1;
    /**
     * Mirrors onStart and onStop; showTab reads it so the map is never started while the activity
     * is stopped.
     */
    private boolean started;
    /** Re-read the Radio settings into their widgets (they also change by broadcast). */
    private final List<Runnable> syncs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        rx = new ReceiverPanel(this);
        // The controller takes the receiver panel, so rx has to exist first.
        rc = new RadioController(this, rx);
        map = new MapPanel(this);
        // The pin's pi and the play flag of DAB pins are not used; FM pins tune by frequency
        // alone.
        map.tuner = new MapPanel.Tuner() {
            @Override
            public void fm(int freqKhz, int pi, boolean play) { tuneFm(freqKhz, play); }

            @Override
            public void dab(String ensembleLabel, int sid) { tuneDab(ensembleLabel, sid); }
        };

        LinearLayout root = RadioUi.vbox(this);
        root.setBackgroundColor(0xFF0F1113);
        root.addView(rc.bar.view);
        root.addView(rc.captions.panel);
        LinearLayout tabs = RadioUi.row(this, root);
        for (int i = 0; i < TABS.length; i++) {
            final int n = i;
            tabButtons[i] = RadioUi.button(this, tabs, TAB_LABELS[i], () -> showTab(n));
            tabButtons[i].setTextSize(12);
        }
        ScrollView receiver = new ScrollView(this);
        receiver.addView(rx.view);
        panels[0] = receiver;
        panels[1] = rc.stations.view;
        panels[2] = rc.history.view;
        panels[3] = rc.guide.view;
        panels[4] = map.view;
        // buildSettings fills syncs, so it has to run before the first showTab; otherwise a launch
        // straight into Settings would have nothing to re-read.
        panels[5] = buildSettings();
        FrameLayout body = new FrameLayout(this);
        for (View p : panels) {
            // Every panel starts hidden; showTab then shows the chosen one.
            p.setVisibility(View.GONE);
            body.addView(p, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // Height 0 with weight 1 lets the body take whatever height the bar, captions and tab row
        // leave.
        root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        int asked = tabIndex(getIntent().getStringExtra("tab"));
        // A missing or unknown extra opens the Receiver tab on first launch.
        showTab(asked >= 0 ? asked : 0);
        // The other extras are handled only after the tab is shown.
        rc.handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so a later getIntent returns this intent and not the launch one.
        setIntent(intent);
        int asked = tabIndex(intent.getStringExtra("tab"));
        // Unlike onCreate, a new intent without a valid tab keeps the current tab.
        if (asked >= 0) showTab(asked);
        rc.handle(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        rc.setActivityStarted(true);
        // Changing tabs while started is handled in showTab; this covers coming back to the
        // foreground with the map already current.
        if (tab == 4) map.shown();
    }

    @Override
    protected void onStop() {
        // Runs while started is still true, matching the check in showTab.
        if (tab == 4) map.hidden();
        started = false;
        rc.setActivityStarted(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The map and controller shut down first, then the receiver is stopped if it is still
        // streaming.
        map.shutdown();
        rc.shutdown();
        if (rx.running != 0) rx.stop();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Only the location request is forwarded; other request codes are ignored.
        if (requestCode == MapPanel.REQ_LOCATION) map.onPermissionResult();
    }

    /** Playback stopped while the activity is in the background: unless it plays on, stop the
     *  receiver and let the activity go. */
    void releaseInBackground() {
        // The controller decides; when it keeps playing, neither the receiver nor the activity is
        // touched.
        if (rc.keepPlayingInBackground()) return;
        if (rx.running != 0) rx.stop();
        finish();
    }

    /** The index of a {@code tab} extra's value, -1 when it names none. */
    private static int tabIndex(String name) {
        // Match is trimmed and case-insensitive, so " Map " gives 4; null gives -1 without
        // logging.
        if (name == null) return -1;
        for (int i = 0; i < TABS.length; i++)
            if (TABS[i].equalsIgnoreCase(name.trim())) return i;
        Log.i(RadioController.TAG, "radio: unknown tab '" + name + "'");
        return -1;
    }

    private void showTab(int n) {
        // A tap on the current tab does nothing, so the map is not toggled and the syncs do not
        // rerun.
        if (n == tab) return;
        // The map runs (renderer, location) only while its tab is shown and the activity started.
        if (tab == 4 && started) map.hidden();
        tab = n;
        for (int i = 0; i < panels.length; i++) {
            panels[i].setVisibility(i == n ? View.VISIBLE : View.GONE);
            RadioUi.mark(tabButtons[i], i == n);
        }
        if (n == 4 && started) map.shown();
        // Settings can change by broadcast while the tab is hidden, so every widget re-reads its
        // value each time the tab opens.
        if (n == 5) for (Runnable r : syncs) r.run();
    }

    /* =================== map tuner =====================*/

    /** A map pin's FM transmitter: tune its frequency, and play when asked. */
    private void tuneFm(int khz, boolean play) {
        // setMode(WFM) also leaves DAB, and in WFM it puts the centre on the dial.
        if (rx.dabOn || rx.mode != RxNative.WFM) rx.setMode(RxNative.WFM);
        // A step by the difference lands the dial exactly on the pin: dial 98.0 MHz and pin 101300
        // kHz give a step of +3.3 MHz.
        rx.step(khz * 1000.0 - rx.dialHz());
        if (play) rx.startIfStopped();
    }

    /** A map pin's DAB service: the ensemble's block by its label among the blocks found by
     *  the scans, then the service. */
    private void tuneDab(String label, int sid) {
        String block = null;
        // Keys are block names and values are ensemble labels; when several blocks carry the same
        // label, the last one iterated wins.
        for (Map.Entry<String, String> e : rx.dabPanel().foundBlocks().entrySet())
            if (e.getValue().trim().equalsIgnoreCase(label.trim())) block = e.getKey();
        if (block == null) {
            rc.toast("Ensemble " + label + " not found yet: scan Band III first");
            return;
        }
        // DAB is switched on before the block is set, so the receiver retunes into DAB first.
        if (!rx.dabOn) rx.setDab(true);
        rx.setDabBlock(block);
        // A sid of 0 or less leaves the service choice to the DAB panel.
        if (sid > 0) rx.setDabSid(sid);
        rx.startIfStopped();
    }

    /* =================== Settings tab =====================*/

    private View buildSettings() {
        ScrollView scroll = new ScrollView(this);
        LinearLayout page = RadioUi.vbox(this);
        page.setPadding(RadioUi.dp(this, 10), RadioUi.dp(this, 4), RadioUi.dp(this, 10), RadioUi.dp(this, 16));
        scroll.addView(page);

        RadioUi.header(this, page, "Radio");
        LinearLayout regions = RadioUi.row(this, page);
        String[] regionNames = {"Europe", "Americas", "Japan", "Europe 50 kHz"};
        int[] regionIds = {RadioNative.REGION_EU, RadioNative.REGION_AMERICAS,
                RadioNative.REGION_JAPAN, RadioNative.REGION_EU_50K};
        Button[] regionBtns = new Button[regionIds.length];
        // Highlights the button whose id equals rc.region; if the stored region matches none of
        // the four, no button is marked.
        Runnable markRegion = () -> {
            for (int i = 0; i < regionIds.length; i++) RadioUi.mark(regionBtns[i], rc.region == regionIds[i]);
        };
        for (int i = 0; i < regionIds.length; i++) {
            final int r = regionIds[i];
            regionBtns[i] = RadioUi.button(this, regions, regionNames[i], () -> {
                // Each tap saves at once and re-marks all four buttons.
                rc.region = r;
                rc.saveSettings();
                markRegion.run();
            });
        }
        markRegion.run();
        syncs.add(markRegion);

        // Only the background-play box passes an after callback; the rest pass null.
        check(page, "Alternative frequencies (AF)", () -> rc.af, v -> rc.af = v, null);
        check(page, "Regional lock: AF stays on the same regional programme", () -> rc.regionalLock, v -> rc.regionalLock = v, null);
        check(page, "Traffic announcements (TA)", () -> rc.ta, v -> rc.ta = v, null);
        check(page, "Traffic announcements of other networks (EON TA)", () -> rc.eonTa, v -> rc.eonTa = v, null);
        check(page, "Retune for traffic announcements (TA autotune)", () -> rc.taAutotune, v -> rc.taAutotune = v, null);
        check(page, "DAB announcements", () -> rc.dabAnn, v -> rc.dabAnn = v, null);
        check(page, "Alarm announcements", () -> rc.alarm, v -> rc.alarm = v, null);
        check(page, "Follow the station between DAB and FM", () -> rc.follow, v -> rc.follow = v, null);
        check(page, "Prefer DAB when a station is on both", () -> rc.preferDab, v -> rc.preferDab = v, null);
        check(page, "Scan the band first", () -> rc.scanFirst, v -> rc.scanFirst = v, null);
        check(page, "Fast FM scan with the receiver", () -> rc.fastScan, v -> rc.fastScan = v, null);
        // bgPlayChanged runs after the new value has been saved.
        check(page, "Keep playing in the background", () -> rc.bgPlay, v -> rc.bgPlay = v, rc::bgPlayChanged);
        check(page, "Survey: store the other stations heard around the dial", () -> rc.survey, v -> rc.survey = v, null);

        RadioUi.text(this, page, 13, RadioUi.AMBER).setText("Announcement types");
        for (int i = 0; i < RadioNative.ANN_NAMES.length; i++) {
            // Bit i of annMask stands for ANN_NAMES[i].
            final int bit = 1 << i;
            // The getter ORs in bit 0, so the first box always reads as checked whatever annMask
            // holds.
            CheckBox box = check(page, RadioNative.ANN_NAMES[i], () -> ((rc.annMask | 1) & bit) != 0,
                    v -> rc.annMask = v ? rc.annMask | bit : rc.annMask & ~bit, null);
            // The first type is always on (the engine gets annMask | 1).
            if (i == 0) box.setEnabled(false);
        }
        stepper(page, v -> "Announcement boost: " + v + " dB", 0, 12, () -> rc.annGainDb, v -> rc.annGainDb = v);
        String[] levels = {"weak", "normal", "strong"};
        // The stepper clamps to 0..2, so levels[v] always has a valid index.
        stepper(page, v -> "Seek stops on " + levels[v] + " signals", 0, 2, () -> rc.seekStop, v -> rc.seekStop = v);

        RadioUi.header(this, page, "Receiver");
        // These views belong to the FM and DAB panels and are only placed here.
        page.addView(rx.fmPanel().settings);
        page.addView(rx.dabPanel().settings);

        rc.captions.buildSettings(page);

        RadioUi.header(this, page, "Online");
        // These switches get their state once and register no sync; their setters persist through
        // their own classes, not saveSettings.
        toggle(page, "RadioDNS station logos", RadioDnsLogos.enabled(this), v -> RadioDnsLogos.setEnabled(this, v));
        toggle(page, "\"Open in Spotify\" song links", SongLink.enabled(this), v -> SongLink.setEnabled(this, v));
        return scroll;
    }

    /** A check box over one of the controller's settings, written through saveSettings(). */
    private CheckBox check(LinearLayout page, String label, BooleanSupplier get, Consumer<Boolean> set,
                           Runnable after) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setTextSize(13);
        box.setChecked(get.getAsBoolean());
        // The getter is compared inside the listener, so the sync added below can call setChecked
        // without saving again.
        box.setOnCheckedChangeListener((b, v) -> {
            // A sync that sets the shown value again writes nothing.
            if (v == get.getAsBoolean()) return;
            set.accept(v);
            rc.saveSettings();
            if (after != null) after.run();
        });
        page.addView(box);
        // Re-reads the controller field into the box when the Settings tab opens.
        syncs.add(() -> box.setChecked(get.getAsBoolean()));
        return box;
    }

    /** A -/+ stepper over an integer setting in [min, max], written through saveSettings(). */
    private void stepper(LinearLayout page, IntFunction<String> label, int min, int max,
                         IntSupplier get, IntConsumer set) {
        LinearLayout row = RadioUi.row(this, page);
        TextView name = RadioUi.text(this, null, 13, RadioUi.TEXT);
        row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3));
        // Only the shown number is clamped: a stored 15 on a 0..12 range shows as 12 and stays 15
        // until a button writes it.
        Runnable show = () -> name.setText(label.apply(Math.max(min, Math.min(max, get.getAsInt()))));
        for (int d : new int[]{-1, 1}) {
            RadioUi.button(this, row, d < 0 ? "\u2212" : "+", () -> {
                // At the edge the clamp gives back the current value: 12 + 1 clamps to 12, which
                // equals get(), so nothing is saved.
                int v = Math.max(min, Math.min(max, get.getAsInt() + d));
                if (v == get.getAsInt()) return;
                set.accept(v);
                rc.saveSettings();
                show.run();
            });
        }
        show.run();
        syncs.add(show);
    }

    private void toggle(LinearLayout page, String label, boolean on, Consumer<Boolean> set) {
        Switch s = new Switch(this);
        s.setText(label);
        s.setTextSize(13);
        s.setChecked(on);
        // The consumer runs on every change, whether it comes from a tap or from a setChecked
        // call.
        s.setOnCheckedChangeListener((b, v) -> set.accept(v));
        page.addView(s);
    }
}
