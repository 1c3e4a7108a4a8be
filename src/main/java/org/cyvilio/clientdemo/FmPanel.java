package org.cyvilio.clientdemo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Broadcast-FM presentation: the station card with stereo and RDS, the FM settings
 * and the list of known FM stations.
 */
final class FmPanel {
    private static final int GREEN = 0xFF43A047;
    private static final int AMBER = 0xFFFFB300;
    private static final int TEXT = 0xFFDDDDDD;
    private static final int DIM = 0xFF777777;

    private static final Set<String> RBDS_COUNTRIES =
            new HashSet<>(Arrays.asList("US", "CA", "MX"));
    /** Countries on the 75 microsecond de-emphasis curve (the rest use 50). */
    private static final Set<String> US75_COUNTRIES;
    static {
        Set<String> s = new HashSet<>(Arrays.asList(
                // North America, Central America, Caribbean
                "US", "CA", "MX", "GT", "BZ", "SV", "HN", "NI", "CR", "PA",
                "CU", "DO", "HT", "JM", "PR", "BS", "BB", "TT", "AG", "DM",
                "GD", "KN", "LC", "VC", "VI", "AI", "BM", "KY", "TC", "VG",
                "MS", "AW", "CW", "SX", "BQ", "GP", "MQ", "BL", "MF", "PM",
                "GL",
                // South America
                "CO", "VE", "EC", "PE", "BO", "BR", "PY", "UY", "AR", "CL",
                "GY", "SR", "GF", "FK",
                // South Korea
                "KR"));
        US75_COUNTRIES = s;
    }

    int region;
    int deemphUs;
    boolean stereo = true;
    boolean nb = true;
    boolean adaptiveIf = true;
    boolean ceq = true;
    boolean measure;
    boolean wideEcc;

    private final Activity act;
    private final SharedPreferences prefs;
    private boolean shownEmpty;

    final LinearLayout card;
    final LinearLayout settings;
    final LinearLayout stations;

    private ImageView logo;

    private TextView ps;
    private TextView rt;
    private TextView rtPlus;
    private TextView idLine;
    private TextView stereoBadge;
    private TextView rdsBadge;
    private TextView linkLine;
    private TextView detailText;

    boolean rds = true;
    private String shownRows;
    private int shownDnsGen;
    private long lastRows;
    /** Tap on a station row: frequency in Hz, station id, in range. */
    interface StationTap {
        void tune(double hz, int stationId, boolean inService);
    }

    StationTap stationTap;
    private TextView stationsTitle;
    private LinearLayout stationRows;
    private CheckBox stereoBox, rdsBox, nbBox, aifBox, ceqBox, measureBox, wideEccBox;
    private Button regionRds, regionRbds, de50, de75;
    boolean details;

    private TextView detailsToggle;
    private final FmInfo info = new FmInfo();
    private final FmAdvanced adv = new FmAdvanced();
    private String shownPs = "";

    private SongLink.Live song;

    /** Plays the station behind a tapped EON line. */
    IntConsumer playStation;

    FmPanel(Activity act, SharedPreferences prefs) {
        this.act = act;
        this.prefs = prefs;
        load();
        loadLearned();
        card = buildCard();
        settings = buildSettings();
        stations = buildStations();
        refreshSettings();
        showInfo();
    }

    static String country() {
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }

    private void load() {
        String cc = country();
        stereo = prefs.getBoolean("fmStereo", true);
        rds = prefs.getBoolean("fmRds", true);
        region = prefs.getInt("fmRegion",
                RBDS_COUNTRIES.contains(cc) ? 1 : 0) == 1 ? 1 : 0;
        deemphUs = prefs.getInt("fmDeemphUs",
                US75_COUNTRIES.contains(cc) ? 75 : 50) == 75 ? 75 : 50;
        wideEcc = prefs.getBoolean("fmWideEcc", false);
        nb = prefs.getBoolean("fmNb", true);
        adaptiveIf = prefs.getBoolean("fmAdaptiveIf", true);
        ceq = prefs.getBoolean("fmCeq", true);
        details = prefs.getBoolean("fmDetails", false);
        advanced = prefs.getBoolean("fmAdvanced", false);
        measure = prefs.getBoolean("fmMeasure", false);
        Log.i("CyviLioDemo", "receiver: FM settings: stereo " + stereo
                + " rds " + rds + " region " + (region == 1 ? "RBDS" : "RDS")
                + " deemph " + deemphUs + " us nb " + nb
                + " aif " + adaptiveIf + " ceq " + ceq
                + " (locale country '" + cc + "')");
    }

    private void save() {
        prefs.edit()
                .putBoolean("fmStereo", stereo)
                .putBoolean("fmRds", rds)
                .putInt("fmRegion", region)
                .putInt("fmDeemphUs", deemphUs)
                .putBoolean("fmNb", nb)
                .putBoolean("fmAdaptiveIf", adaptiveIf)
                .putBoolean("fmCeq", ceq)
                .putBoolean("fmDetails", details)
                .putBoolean("fmAdvanced", advanced)
                .putBoolean("fmMeasure", measure)
                .putBoolean("fmWideEcc", wideEcc)
                .apply();
    }

    /** Push the FM settings to the engine; de-emphasis only when asked. */
    void apply(boolean deemphasis) {
        RxNative.fmSet(RxNative.FM_STEREO, stereo ? 1 : 0);
        RxNative.fmSet(RxNative.FM_RDS, rds ? 1 : 0);
        RxNative.fmSet(RxNative.FM_REGION, region);
        RxNative.fmSet(RxNative.FM_NB, nb ? 1 : 0);
        RxNative.fmSet(RxNative.FM_ADAPTIVE_IF, adaptiveIf ? 1 : 0);
        RxNative.fmSet(RxNative.FM_CEQ, ceq ? 1 : 0);
        RxNative.fmSet(RxNative.FM_MEASURE, measure ? 1 : 0);
        RxNative.fmSet(RxNative.FM_RDS_MAX_BURST, wideEcc ? 5 : 2);
        // The locale's two-letter country, or none.
        String cc = country();
        RxNative.fmCountry(cc.length() == 2 ? cc : "");
        if (deemphasis) RxNative.fmSet(RxNative.FM_DEEMPHASIS_US, deemphUs);
    }

    /** Start a fresh RDS decode. */
    void rdsReset() { RxNative.fmSet(RxNative.FM_RDS_RESET, 0); }

    private int dp(float d) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d,
                act.getResources().getDisplayMetrics());
    }

    private TextView text(ViewGroup into, float sp, boolean mono) {
        TextView v = new TextView(act);
        v.setTextSize(sp);
        v.setTextColor(TEXT);
        if (mono) v.setTypeface(Typeface.MONOSPACE);
        v.setGravity(Gravity.START);
        v.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        into.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return v;
    }

    private TextView badge(LinearLayout row, String label) {
        TextView v = new TextView(act);
        RadioUi.setText(v, label);
        v.setTextSize(11);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setGravity(Gravity.CENTER);
        v.setPadding(dp(6), dp(1), dp(6), dp(1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(6);
        row.addView(v, lp);
        return v;
    }

    private void setBadge(TextView v, boolean on, int color) {
        int state = on ? color : DIM;
        if (Integer.valueOf(state).equals(v.getTag(R.id.tag_fm))) return;
        v.setTag(R.id.tag_fm, state);
        GradientDrawable box = new GradientDrawable();
        box.setCornerRadius(dp(4));
        box.setStroke(dp(1), on ? color : DIM);
        box.setColor(on ? (color & 0x00FFFFFF) | 0x33000000 : Color.TRANSPARENT);
        v.setBackground(box);
        v.setTextColor(on ? color : DIM);
    }

    private LinearLayout buildCard() {
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(10), dp(6), dp(10), dp(6));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(6));
        bg.setColor(RadioUi.CARD);
        bg.setStroke(dp(1), 0x55FFB300);
        box.setBackground(bg);

        LinearLayout top = new LinearLayout(act);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        logo = new ImageView(act);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setAdjustViewBounds(true);
        logo.setVisibility(View.GONE);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(dp(44), dp(44));
        llp.rightMargin = dp(8);
        top.addView(logo, llp);
        ps = new TextView(act);
        ps.setTextSize(30);
        ps.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        ps.setTextColor(AMBER);
        ps.setSingleLine(true);
        top.addView(ps, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        stereoBadge = badge(top, "STEREO");
        rdsBadge = badge(top, "RDS");
        box.addView(top);

        idLine = text(box, 13, false);        // PI · PTY · flags
        rt = text(box, 15, false);
        rt.setMaxLines(3);
        rt.setEllipsize(TextUtils.TruncateAt.END);
        rt.setPadding(0, dp(2), 0, dp(2));
        rtPlus = text(box, 13, false);
        rtPlus.setTextColor(RadioUi.SUB);

        song = new SongLink.Live(act, box);
        linkLine = text(box, 12, true);
        linkLine.setAlpha(0.9f);

        detailsToggle = new TextView(act);
        detailsToggle.setTextSize(12);
        detailsToggle.setTextColor(AMBER);
        detailsToggle.setPadding(0, dp(4), 0, dp(2));
        detailsToggle.setOnClickListener(v -> setDetails(!details));
        box.addView(detailsToggle);
        detailText = text(box, 11, true);
        detailText.setTextIsSelectable(true);
        detailText.setMovementMethod(LinkMovementMethod.getInstance());
        detailText.setVisibility(details ? View.VISIBLE : View.GONE);

        RadioUi.setText(detailsToggle, details ? "\u25be Details" : "\u25b8 Details");
        advToggle = new TextView(act);
        advToggle.setTextSize(12);
        advToggle.setTextColor(AMBER);
        advToggle.setPadding(0, dp(4), 0, dp(2));
        advToggle.setOnClickListener(v -> setAdvanced(!advanced));
        box.addView(advToggle);
        advText = text(box, 11, true);
        advText.setTextIsSelectable(true);
        logText = text(box, 10, true);
        logText.setTextColor(RadioUi.SUB);
        logText.setTextIsSelectable(true);

        showAdvancedVisibility();

        return box;
    }

    private TextView advToggle, advText, logText;

    boolean advanced;

    private void showAdvancedVisibility() {
        advText.setVisibility(advanced ? View.VISIBLE : View.GONE);
        logText.setVisibility(advanced ? View.VISIBLE : View.GONE);
        RadioUi.setText(advToggle, advanced ? "\u25be Advanced RDS" : "\u25b8 Advanced RDS");
    }

    void setAdvanced(boolean on) {
        advanced = on;
        save();
        showAdvancedVisibility();
        if (!on) adv.clearLog();   // a fresh log next time
        info.seq = -1;              // force a redraw on the next tick
    }

    /** Turn the engine's RDS analyser on or off and remember the choice. */
    void setMeasure(boolean on) {
        measure = on;
        if (measureBox != null) measureBox.setChecked(on);
        save();
        RxNative.fmSet(RxNative.FM_MEASURE, on ? 1 : 0);
    }

    void setDetails(boolean on) {
        details = on;
        save();
        detailText.setVisibility(details ? View.VISIBLE : View.GONE);
        RadioUi.setText(detailsToggle, details ? "\u25be Details" : "\u25b8 Details");
        info.seq = -1;              // force a redraw on the next tick
    }

    private Button small(LinearLayout into, String label, Runnable onClick) {
        Button b = new Button(act);
        RadioUi.setText(b, label);
        b.setAllCaps(false);
        b.setTextSize(12);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(2), 0, dp(2), 0);
        b.setOnClickListener(v -> onClick.run());
        into.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return b;
    }

    private CheckBox check(LinearLayout into, String label, boolean initial, Consumer<Boolean> onChange) {
        CheckBox c = new CheckBox(act);
        RadioUi.setText(c, label);
        c.setTextSize(12);
        c.setChecked(initial);
        c.setOnCheckedChangeListener((v, on) -> onChange.accept(on));
        into.addView(c, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return c;
    }

    private LinearLayout row(LinearLayout into) {
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        into.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return box;
    }

    private void changed(int id, int value) {
        save();
        RxNative.fmSet(id, value);
        refreshSettings();
        info.seq = -1;
    }

    private LinearLayout buildSettings() {
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, dp(6), 0, 0);

        TextView heading = text(box, 13, false);
        RadioUi.setText(heading, "Broadcast FM (WFM)");
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setTextColor(AMBER);

        LinearLayout r1 = row(box);
        stereoBox = check(r1, "Stereo", stereo,
                on -> { stereo = on; changed(RxNative.FM_STEREO, on ? 1 : 0); });
        rdsBox = check(r1, "RDS", rds,
                on -> { rds = on; changed(RxNative.FM_RDS, on ? 1 : 0); });
        nbBox = check(r1, "Noise blanker", nb,
                on -> { nb = on; changed(RxNative.FM_NB, on ? 1 : 0); });

        LinearLayout r2 = row(box);
        aifBox = check(r2, "Adaptive IF", adaptiveIf,
                on -> { adaptiveIf = on; changed(RxNative.FM_ADAPTIVE_IF, on ? 1 : 0); });
        ceqBox = check(r2, "Multipath EQ", ceq,
                on -> { ceq = on; changed(RxNative.FM_CEQ, on ? 1 : 0); });

        LinearLayout r3 = row(box);
        measureBox = check(r3, "RDS analyser (CPU)", measure,
                on -> { measure = on; changed(RxNative.FM_MEASURE, on ? 1 : 0); });
        wideEccBox = check(r3, "Wide RDS correction", wideEcc,
                on -> { wideEcc = on; changed(RxNative.FM_RDS_MAX_BURST, on ? 5 : 2); });

        LinearLayout r4 = row(box);
        regionRds = small(r4, "RDS (Europe)", () -> { region = 0; changed(RxNative.FM_REGION, 0); });
        regionRbds = small(r4, "RBDS (N. America)", () -> { region = 1; changed(RxNative.FM_REGION, 1); });

        LinearLayout r5 = row(box);
        de50 = small(r5, "De-emphasis 50 \u00b5s", () -> { deemphUs = 50; changed(RxNative.FM_DEEMPHASIS_US, 50); });
        de75 = small(r5, "75 \u00b5s (Americas, Korea)", () -> { deemphUs = 75; changed(RxNative.FM_DEEMPHASIS_US, 75); });
        return box;
    }

    private static void mark(Button b, boolean on) {
        b.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
        b.setTextColor(on ? AMBER : TEXT);
    }

    private void refreshSettings() {
        mark(regionRds, region == 0);
        mark(regionRbds, region == 1);
        mark(de50, deemphUs == 50);
        mark(de75, deemphUs == 75);
    }

    void setVisible(boolean shown) {
        int vis = shown ? View.VISIBLE : View.GONE;
        card.setVisibility(vis);
        settings.setVisibility(vis);
        stations.setVisibility(vis);
    }

    private long lastPoll;
    static final long POLL_MS = 150;

    /** Called from the consumer's tick; redraws only when something changed. When
     *  playback stops the card falls back to empty dashes once. */
    void tick(long nowMs, boolean playing, double hz) {
        if (card.getVisibility() != View.VISIBLE) return;
        if (nowMs - lastPoll < POLL_MS) return;
        lastPoll = nowMs;
        RxNative.fmRfIfChanged(hz);
        rdsRfHz = hz;
        saveLearned(nowMs);
        if (nowMs - lastRows >= 1000) {     // the station list refreshes once a second
            lastRows = nowMs;
            showStations();
        }
        if (!playing) {
            if (!shownEmpty) {              // stopped: show dashes, once
                shownEmpty = true;
                info.seq = -1;
                showInfo();
            }
            return;
        }
        shownEmpty = false;
        boolean advChanged = adv.poll();
        boolean groupsChanged = advanced && adv.pollGroups();
        // New logos arrived.
        boolean logoChanged = shownDnsGen != RadioDnsLogos.gen;
        shownDnsGen = RadioDnsLogos.gen;
        if (logoChanged) shownRows = null; // and the station rows redraw their icons
        if (info.poll() || (advanced && (advChanged || groupsChanged))
                || !adv.psDisplay.equals(shownPs) || logoChanged) {
            showInfo();
        }
    }

    // Learned stations survive restarts: the engine serialises them and the blob is
    // kept in prefs.
    private long learnedSeq = -1;
    private long learnedSavedAt;

    private void loadLearned() {
        String stored = prefs.getString("fmLearned", "");
        if (!stored.isEmpty()) {
            int n = RxNative.learnedImport(stored.getBytes(StandardCharsets.UTF_8));
            Log.i("CyviLioDemo", "receiver: learned stations loaded: " + n);
        }
        learnedSeq = RxNative.learnedSeq();
    }

    private void saveLearned(long nowMs) {
        long seq = RxNative.learnedSeq();
        if (seq == learnedSeq || nowMs - learnedSavedAt < 10_000) return;
        learnedSeq = seq;
        learnedSavedAt = nowMs;
        byte[] blob = RxNative.learnedExport();
        if (blob != null) {
            prefs.edit().putString("fmLearned", new String(blob,
                    StandardCharsets.UTF_8)).apply();
        }
    }

    private LinearLayout buildStations() {
        LinearLayout box = RadioUi.vbox(act);
        RadioUi.card(act, box, 0x55FFB300);
        stationsTitle = text(box, 13, false);
        stationsTitle.setTextColor(AMBER);
        stationsTitle.setTypeface(null, Typeface.BOLD);
        RadioUi.setText(stationsTitle, "FM stations");
        stationRows = RadioUi.vbox(act);
        box.addView(stationRows);
        return box;
    }

    /** Frequency in MHz: one decimal on a 100 kHz step, two otherwise. */
    private static String rowMhz(int kHz) {
        if (kHz % 100 == 0) return String.format(Locale.US, "%.1f", kHz / 1000.0);
        return String.format(Locale.US, "%.2f", kHz / 1000.0);
    }

    private void showStations() {
        byte[] blob = RadioNative.fmRows();
        String raw = (blob != null) ? new String(blob, StandardCharsets.UTF_8) : "";
        String key = raw + "\u0001" + TxMap.gen;
        if (key.equals(shownRows)) return;
        shownRows = key;
        stationRows.removeAllViews();
        String[] lines = raw.isEmpty() ? new String[0] : raw.split("\n");
        int total = 0;
        int inRangeCount = 0;
        for (String line : lines) {
            String[] f = line.split("\t", -1);
            if (f.length < 10) continue;
            int rowId = (int) Long.parseLong(f[0]);
            int khz = Integer.parseInt(f[1]);
            boolean inRange = "1".equals(f[2]);
            boolean favourite = "1".equals(f[3]);
            int bars = Integer.parseInt(f[5]);
            total++;
            if (inRange) inRangeCount++;

            LinearLayout row = RadioUi.row(act, stationRows);
            row.setPadding(0, dp(3), 0, dp(3));

            // Star: toggles the favourite.
            TextView star = new TextView(act);
            star.setTextSize(18);
            star.setText(favourite ? "\u2605" : "\u2606");
            star.setTextColor(favourite ? AMBER : DIM);
            star.setPadding(dp(2), 0, dp(8), 0);
            if (rowId != 0) {
                boolean wasFav = favourite;
                star.setOnClickListener(v -> {
                    if (wasFav) RadioNative.favRemove(rowId);
                    else RadioNative.favAdd(rowId);
                    shownRows = null; showStations();
                });
            }
            row.addView(star);

            // RadioDNS logo when one is known.
            int pi = -1;
            try { pi = Integer.parseInt(f[6]); } catch (NumberFormatException ignored) {}
            Bitmap icon = RadioDnsLogos.fm(pi, -1, khz);
            if (icon != null) {
                ImageView logo = new ImageView(act);
                logo.setImageBitmap(icon);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                logo.setAdjustViewBounds(true);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(32), dp(32));
                lp.rightMargin = dp(8);
                row.addView(logo, lp);
            }

            TextView meta = new TextView(act);
            meta.setTextSize(14);
            StringBuilder name = new StringBuilder(f[8]);
            String txLabel = TxMap.tx(TxMap.fm(pi, khz));
            if (!txLabel.isEmpty()) name.append("  \u00b7  ").append(txLabel);
            if (!f[9].isEmpty()) name.append("\nNow: ").append(f[9]);
            meta.setText(name);
            meta.setMaxLines(3);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(meta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            // Frequency, and below it up to five bars for stations in range.
            TextView freq = new TextView(act);
            freq.setTextSize(13);
            freq.setTypeface(Typeface.MONOSPACE);
            freq.setGravity(Gravity.END);
            StringBuilder freqText = new StringBuilder(rowMhz(khz));
            if (inRange && bars >= 0) {
                freqText.append('\n');
                for (int i = 0; i < 5; i++) freqText.append(i < bars ? '\u25AE' : '\u25AF');
            }
            freq.setText(freqText);
            row.addView(freq);

            // Highlighted rows in amber and bold; out-of-range rows dimmed.
            meta.setTextColor(favourite ? AMBER : TEXT);
            freq.setTextColor(favourite ? AMBER : (inRange ? GREEN : DIM));
            meta.setTypeface(null, favourite ? Typeface.BOLD : Typeface.NORMAL);
            meta.setAlpha((inRange || favourite) ? 1f : 0.55f);

            row.setOnClickListener(v -> {
                StationTap tap = stationTap;
                if (tap != null) tap.tune(khz * 1000.0, rowId, inRange);
            });
        }
        RadioUi.setText(stationsTitle, (total == 0 ? "FM stations"
                : String.format(Locale.US, "FM stations \u00b7 %d \u00b7 %d in range", total,
                inRangeCount)));
        if (total == 0) {
            TextView empty = text(stationRows, 12, false);
            empty.setTextColor(DIM);
            RadioUi.setText(empty, "none yet: the background survey adds the stations it " +
                    "finds around the one playing (Scan finds the whole band)");
        }
    }

    private double rdsRfHz;

    private static String or(String s, String fallback) {
        s = (s == null) ? "" : s.trim();
        return s.isEmpty() ? fallback : s;
    }

    private void showInfo() {
        boolean present = !shownEmpty && info.seq >= 0 && info.active;
        // Remember what this draw showed, so the next tick redraws on a change.
        shownPs = present ? adv.psDisplay : "";
        String show = (present && !adv.psDisplay.isEmpty()) ? adv.psDisplay : info.ps;

        // Without a PS, the learned name for the same PI stands in; " ?" marks one
        // that RDS has not verified.
        if (present && show.trim().isEmpty() && !adv.learnedName.isEmpty()
                && (info.pi < 0 || adv.learnedPi == info.pi)) {
            show = adv.learnedName + (adv.learnedSrc != 2 ? " ?" : "");
        }
        // A rotating, unsettled PS on RBDS shows the callsign instead.
        if (present && adv.psRotating && !adv.psSettled
                && info.rdsRegion == 1 && !info.callsign.isEmpty()) {
            show = info.callsign;
        }
        // An ellipsis while RDS is synced but no name is there yet; dashes when empty.
        String shownName = present ? or(show, (info.rdsEnabled && info.rdsSync) ? "\u2026" : "") : "";
        RadioUi.setText(ps, shownName.isEmpty() ? "\u2014 \u2014 \u2014" : shownName);

        // Logo by PI, ECC and the tuned frequency; bind only when it changes.
        Bitmap icon = present ? RadioDnsLogos.fm(info.pi, info.ecc, (int) Math.round(rdsRfHz / 1000)) : null;
        if (icon != logo.getTag()) {
            logo.setTag(icon);
            logo.setImageBitmap(icon);
            logo.setVisibility(icon != null ? View.VISIBLE : View.GONE);
        }

        boolean stereoLocked = present && info.stereoEnabled && info.stereo;
        RadioUi.setText(stereoBadge, present
                ? (!info.stereoEnabled ? "MONO (forced)" : (stereoLocked ? "STEREO" : "MONO"))
                : "STEREO");
        setBadge(stereoBadge, stereoLocked, GREEN);

        RadioUi.setText(rdsBadge, (present && !info.rdsEnabled) ? "RDS off" : "RDS");
        setBadge(rdsBadge, present && info.rdsEnabled && info.rdsSync, GREEN);

        if (!present) {
            RadioUi.setText(idLine, "Broadcast FM: start the receiver to see stereo and RDS");
            RadioUi.setText(rt, "");
            rtPlus.setVisibility(View.GONE);
            song.show(null, null);
            RadioUi.setText(linkLine, "");
            RadioUi.setText(detailText, "");
            RadioUi.setText(advText, "");
            RadioUi.setText(logText, "");
            return;
        }

        StringBuilder line1 = new StringBuilder();
        if (info.pi >= 0) {
            line1.append(String.format(Locale.US, "PI %04X", info.pi));
            // RBDS only: the callsign.
            if (info.rdsRegion == 1 && !info.callsign.isEmpty()) {
                line1.append(" ").append(info.callsign);
            }
            // The transmitter for this PI and frequency, when known.
            String tx = TxMap.fm(info.pi, (int) Math.round(rdsRfHz / 1000));
            if (!tx.isEmpty() && !tx.startsWith("PI ")) line1.append("  \u00b7  Tx ").append(tx);
        } else {
            line1.append("PI ");
            line1.append("\u2014");  // nothing decoded yet
        }
        int pty = info.pty >= 0 ? info.pty : -1;
        if (pty > 0) {
            line1.append("  \u00b7  ").append(or(info.ptyName, "PTY " + pty));
        } else if (pty == 0) {
            line1.append("  \u00b7  no PTY");
        }
        if (!info.ptyn.trim().isEmpty()) line1.append("  \u00b7  ").append(info.ptyn.trim());
        line1.append("  \u00b7  ").append(flag("TP", info.tp)).append(" ").append(flag("TA", info.ta));
        if (info.ms >= 0) line1.append(" ").append(info.ms == 1 ? "Music" : "Speech");
        RadioUi.setText(idLine, line1);

        RadioUi.setText(rt, or(info.rt, info.rdsEnabled ? "" : "RDS is switched off"));

        String artist = info.rtplusArtist.trim();
        String title = info.rtplusTitle.trim();
        if (artist.isEmpty() && title.isEmpty()) {
            rtPlus.setVisibility(View.GONE);
        } else {
            rtPlus.setVisibility(View.VISIBLE);
            RadioUi.setText(rtPlus, "RT+  " + or(artist, "?") + "  \u2013  " + or(title, "?"));
        }
        song.update(info.pi >= 0 ? info.pi : 0, info.rt, artist, title, -1, -1, 0,
                info.pty, info.rdsRegion == 1, info.ps);

        StringBuilder line2 = new StringBuilder();
        if (!info.pilotTracking && !info.pilotLocked) {
            line2.append("no pilot (mono)");
        } else {
            line2.append(String.format(Locale.US, "pilot %.2f kHz  blend %3d%%",
                    info.pilotDevKhz, Math.round(info.stereoBlend * 100)));
        }
        if (info.rdsEnabled) {
            line2.append("   RDS ").append(info.rdsSync ? "sync" : "no sync");
            if (info.rdsBler >= 0) line2.append(String.format(Locale.US, "  BLER %d%%", info.rdsBler));
        }
        String clock = clock(info);
        if (!clock.isEmpty()) line2.append("\n").append(clock);
        RadioUi.setText(linkLine, line2);

        if (details) RadioUi.setText(detailText, details(info));
        if (advanced) {
            RadioUi.setText(advText, advancedText(info, adv));
            RadioUi.setText(logText, "raw groups (RDS Spy style; lower case = corrected, ---- = lost)\n"
                    + adv.logText());
        }
    }

    private static String kHz(float v) {
        return (v < 0f) ? "\u2014" : String.format(Locale.US, "%.2f kHz", v);
    }

    private static String verdict(String v) {
        return v.isEmpty() ? "" : "  \u00b7 " + v;
    }

    /** The advanced RDS readout: the analyser's figures with their verdicts. */
    private String advancedText(FmInfo info, FmAdvanced adv) {
        // The analyser's own figures when it runs and is valid, else the listener's.
        boolean own = adv.enabled && adv.valid;
        StringBuilder sb = new StringBuilder();
        sb.append(adv.enabled ? (adv.valid ? "analyser  on (own 384 kHz path)\n"
                                           : "analyser  on, settling\u2026\n")
                              : "analyser  off (listener figures; enable "
                                + "\"RDS analyser\" in settings)\n");
        if (info.pi >= 0) {
            sb.append(String.format(Locale.US, "PI        %04X (%d)", info.pi, info.pi));
            if (!adv.countryIso.isEmpty()) {
                sb.append("  ").append(adv.countryIso).append(' ')
                        .append(new Locale("", adv.countryIso).getDisplayCountry(Locale.US));
            }
            if (!adv.piArea.isEmpty()) sb.append("  ").append(adv.piArea);
            if (adv.piLinked) sb.append("  linked network");
            sb.append('\n');
        }
        if (!adv.psDisplay.isEmpty()
                && (adv.psRotating || !adv.psDisplay.equals(info.ps.trim()))) {
            // The raw PS, when the display shows something else.
            sb.append("PS        raw '").append(info.ps).append("'")
                    .append(adv.psRotating ? (adv.psSettled ? "  rotating" : "  rotating, unsettled") : "").append('\n');
        }
        if (!adv.language.isEmpty()) sb.append("language  ").append(adv.language).append('\n');
        if (!adv.learnedName.isEmpty()) {
            sb.append("learned   ").append(adv.learnedName)
                    .append(adv.learnedSrc == 2 ? "  (RDS verified)"
                            : adv.learnedSrc == 1 ? "  (unverified)" : "  (provisional)")
                    .append('\n');
        }
        float pilot = own ? adv.pilotKhz : info.pilotDevKhz;
        sb.append("pilot     ").append(String.format(Locale.US, "%.2f kHz", pilot))
                .append(verdict(adv.pilotVerdict)).append('\n');
        float rdsAvg = own ? adv.rdsAvgKhz : info.rdsDevKhz;
        float rdsPeak = own ? adv.rdsPeakKhz : adv.lRdsPeakKhz;
        float rdsRaw = own ? adv.rdsRawKhz : adv.lRdsRawKhz;
        sb.append("RDS dev   avg ").append(kHz(rdsAvg)).append("  peak ").append(kHz(rdsPeak));
        // The raw figure only when it differs from the average by more than 2 %.
        if (rdsRaw >= 0 && rdsAvg > 0 && Math.abs(rdsRaw - rdsAvg) > rdsAvg * 0.02f) {
            sb.append("  raw ").append(kHz(rdsRaw));
        }
        sb.append(verdict(adv.rdsVerdict)).append('\n');
        float phase = own ? adv.phaseDeg : info.rdsPhaseDeg;
        float signedPhase = own ? adv.phaseSignedDeg : adv.lPhaseSignedDeg;
        float coherence = own ? adv.coherence : info.rdsPhaseCoherence;
        float drift = own ? adv.driftDps : adv.lDriftDps;
        if (phase >= 0) {
            sb.append(String.format(Locale.US,
                    "RDS phase %.1f\u00b0 (%+.1f\u00b0) steady %.0f%%  drift %.1f\u00b0/s",
                    phase, signedPhase, coherence * 100f, drift));
            sb.append(verdict(adv.phaseVerdict)).append('\n');
        }
        sb.append("errors    ").append(info.rdsBler >= 0 ? info.rdsBler + "%" : "\u2014")
                .append(adv.groupRate >= 0
                        ? String.format(Locale.US, "  rate %.1f/s of 11.4", adv.groupRate) : "")
                .append(adv.maxBurst > 2 ? "  wide correction" : "").append('\n');
        if (adv.scatterPct >= 0 || !adv.constVerdict.isEmpty()) {
            sb.append("symbols   ")
                    .append(adv.constVerdict.isEmpty()
                            ? String.format(Locale.US, "%.0f%% scatter", adv.scatterPct)
                            : adv.constVerdict)
                    .append('\n');
        }
        if (own) {
            sb.append(String.format(Locale.US,
                    "MPX dev   %.1f kHz (now %.1f, avg %.1f)",
                    adv.mpxDevHoldKhz, adv.mpxDevKhz, adv.mpxDevAvgKhz))
                    .append(verdict(adv.mpxVerdict))
                    .append("\nL / R     ").append(adv.lDevKhz >= 0
                            ? String.format(Locale.US, "%.0f", adv.lDevKhz) : "\u2014")
                    .append(" / ").append(adv.rDevKhz >= 0
                            ? String.format(Locale.US, "%.0f kHz", adv.rDevKhz) : "\u2014 kHz")
                    .append('\n');
            // MPX power over a 60 s window, with the time left until it has settled.
            if (adv.mpxPowerSecs > 0) {
                sb.append(String.format(Locale.US, "MPX power %+.1f dBr (BS.412)%s",
                        adv.mpxPowerDb,
                        adv.mpxPowerSecs < 59.5f
                        ? String.format(Locale.US, "  settling %.0f s",
                                60f - adv.mpxPowerSecs) : ""));
                sb.append('\n');
            }
            sb.append(String.format(Locale.US,
                    "parts     pilot %.2f  stereo %.1f  RDS %.2f kHz",
                    adv.bandPilotKhz, adv.bandStereoKhz, adv.bandRdsKhz));
            sb.append("\nS/N       ").append(adv.snrOk
                    ? String.format(Locale.US, "%.1f dB", adv.snrDb)
                    : "no pilot to measure")
                    .append("  multipath ").append(adv.multipathOk
                            ? String.format(Locale.US, "%.1f%%", adv.multipath * 100) : "\u2014")
                    .append(verdict(adv.multipathVerdict))
                    .append('\n');
        } else if (!adv.multipathVerdict.isEmpty()) {
            // Listener fallback: multipath from the engine's own stats, verdict kept.
            sb.append("multipath ").append(String.format(Locale.US, "%.1f%%", info.multipath * 100))
                    .append(verdict(adv.multipathVerdict)).append('\n');
        }
        if (adv.afAllCount > 0) {
            sb.append("AF        ");
            int conf = 0;
            for (int i = 0; i < adv.afAllCount; i++) {
                sb.append(i == 0 ? "" : " ").append(mhz(adv.afAllKhz[i]))
                        .append(adv.afAllConfirmed[i] ? "\u2713" : "?");
                if (adv.afAllConfirmed[i]) conf++;
            }
            sb.append(String.format(Locale.US, "  score %d%%", conf * 100 / adv.afAllCount)).append('\n');
        }
        // Each open data application with a known name and its group.
        for (int i = 0; i < info.odaCount; i++) {
            if (!adv.odaName[i].isEmpty()) {
                sb.append(String.format(Locale.US, "ODA       %s in %s",
                        adv.odaName[i], FmInfo.groupName(info.odaGroup[i]))).append('\n');
            }
        }
        return sb.toString();
    }

    private static String flag(String name, int v) {
        return (v == 1) ? name : (v == 0 ? name.toLowerCase(Locale.US) : name + "?");
    }

    private static String clock(FmInfo info) {
        if (info.ctMinutes < 0) return "";
        int local = ((info.ctMinutes + info.ctOffsetHalfHours * 30) % 1440 + 1440) % 1440;
        String offset = "UTC";
        if (info.ctOffsetHalfHours != 0) {
            offset = String.format(Locale.US, "UTC%s%d%s",
                    (info.ctOffsetHalfHours < 0) ? "\u2212" : "+",
                    Math.abs(info.ctOffsetHalfHours) / 2,
                    (Math.abs(info.ctOffsetHalfHours) & 1) != 0 ? ":30" : "");
        }
        String date = "";
        if (info.ctYear > 0) {
            date = String.format(Locale.US, "  %04d-%02d-%02d (UTC date)",
                    info.ctYear, info.ctMonth, info.ctDay);
        }
        return String.format(Locale.US, "CT %02d:%02d %s%s", local / 60, local % 60, offset, date);
    }

    /** MHz with one decimal from 87.5 MHz up, plain kHz below. */
    private static String mhz(int khz) {
        return (khz >= 87500) ? String.format(Locale.US, "%.1f", khz / 1000.0)
                              : khz + " kHz";
    }

    private CharSequence details(FmInfo info) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (!info.longPs.trim().isEmpty()) sb.append("Long PS   ").append(info.longPs.trim()).append('\n');
        if (info.ecc >= 0) {
            String name = countryName(info.ecc, info.pi);
            sb.append(String.format(Locale.US, "ECC       %02X%s", info.ecc, name.isEmpty() ? "" : "  " + name)).append('\n');
        }
        if (info.lic >= 0) {
            String name = language(info.lic);
            sb.append(String.format(Locale.US, "language  %02X%s", info.lic, name.isEmpty() ? "" : "  " + name)).append('\n');
        }
        if (info.pinHour >= 0) {
            sb.append(String.format(Locale.US, "PIN       day %d  %02d:%02d", info.pinDay, info.pinHour, info.pinMinute)).append('\n');
        }
        if (info.di >= 0) {
            sb.append("DI        ").append((info.di & 1) != 0 ? "stereo" : "mono");
            if ((info.di & 2) != 0) sb.append(", artificial head");
            if ((info.di & 4) != 0) sb.append(", compressed");
            if ((info.di & 8) != 0) sb.append(", dynamic PTY");
            sb.append('\n');
        }
        if (info.pty >= 0 || info.ptyRaw >= 0) {
            sb.append(String.format(Locale.US, "PTY       %d %s (%s)",
                    info.pty, or(info.ptyName, ""), info.rdsRegion == 1 ? "RBDS" : "RDS"))
                    .append(info.ptyRaw != info.pty ? "  on air " + info.ptyRaw : "").append('\n');
        }
        if (info.rtAb >= 0) sb.append("RT A/B    ").append(info.rtAb == 0 ? "A" : "B").append('\n');
        if (info.afCount > 0 || info.afSeen > 0) {
            sb.append(String.format(Locale.US, "AF (%d)   ", info.afCount));
            for (int i = 0; i < info.afCount; i++) sb.append(i == 0 ? "" : " ").append(mhz(info.afKhz[i]));
            if (info.afSeen > info.afCount) sb.append(String.format(Locale.US, "  (+%d unconfirmed)", info.afSeen - info.afCount));
            sb.append('\n');
        }
        for (int i = 0; i < info.eonCount; i++) {
            final int piEon = info.eonPi[i];
            final int stationId = RadioNative.findPi(piEon); // 0 when no station is known
            int start = sb.length();
            sb.append(String.format(Locale.US, "EON       %04X %-8s", info.eonPi[i], or(info.eonPs[i], "")));
            if (info.eonAfKhz[i] > 0) sb.append(" AF ").append(mhz(info.eonAfKhz[i]));
            if (info.eonTa[i] == 1) sb.append(" TA");
            if (stationId != 0) {
                // A known station: make the line tappable.
                sb.append("  \u25b6");
                sb.setSpan(new ForegroundColorSpan(GREEN),
                        start, sb.length(), 0);
                sb.setSpan(new ClickableSpan() {
                    @Override public void onClick(View w) {
                        if (playStation != null) playStation.accept(stationId);
                    }
                    @Override public void updateDrawState(TextPaint ds) {
                        ds.setColor(GREEN);
                        ds.setUnderlineText(false);
                    }
                }, start, sb.length(), 0);
            }
            sb.append('\n');
        }
        // Open data applications; 4BD7 is Radio Text Plus.
        for (int i = 0; i < info.odaCount; i++) {
            sb.append(String.format(Locale.US, "ODA       %04X%s in %s",
                    info.odaAid[i],
                    (info.odaAid[i] == 0x4BD7) ? " (RT+)" : "",
                    info.odaGroup[i] >= 0 ? FmInfo.groupName(info.odaGroup[i]) : "?")).append('\n');
        }
        if (info.groupTotal > 0) {
            sb.append(String.format(Locale.US, "groups    %d:", info.groupTotal));
            int shown = 0;
            for (int i = 0; i < 32; i++) {
                if (info.groupCounts[i] == 0) continue;
                if (shown > 0 && shown % 5 == 0) sb.append("\n          ");
                sb.append(String.format(Locale.US, " %s %d", FmInfo.groupName(i), info.groupCounts[i]));
                shown++;
            }
            sb.append('\n');
        }
        if (info.rdsLevelDb > -98.0f || info.rdsDevKhz >= 0) {
            sb.append("RDS       ");
            if (info.rdsLevelDb > -98.0f) sb.append(String.format(Locale.US, "%.1f dB vs pilot", info.rdsLevelDb));
            if (info.rdsDevKhz >= 0) sb.append(String.format(Locale.US, "  dev %.2f kHz", info.rdsDevKhz));
            if (info.rdsPhaseDeg >= 0 && info.rdsPhaseCoherence > 0.8f) {
                sb.append(String.format(Locale.US, "  phase %.0f\u00b0", info.rdsPhaseDeg));
            }
            sb.append('\n');
        }
        sb.append("quality   MPX S/N ").append(info.mpxSnrValid ? String.format(Locale.US, "%.1f dB", info.mpxSnrDb) : "\u2014")
                .append("  multipath ").append(info.multipathValid ? String.format(Locale.US, "%.2f", info.multipath) : "\u2014")
                .append(String.format(Locale.US, "  offset %+.0f Hz", info.carrierOffsetHz)).append('\n');
        sb.append(String.format(Locale.US, "audio     L-R to %.1f kHz  high cut %s",
                info.lmrCutoffHz / 1000f,
                info.audioCutoffHz >= 14999 ? "off" : String.format(Locale.US, "%.1f kHz", info.audioCutoffHz / 1000f))).append('\n');

        sb.append("blocks    NB ").append(info.nbEnabled ? String.format(Locale.US, "%.2f%%", info.nbRate * 100) : "off")
                .append("  IF ").append(!info.adaptiveIfEnabled ? "off"
                        : (info.ifBandwidthHz > 0 ? String.format(Locale.US, "%.0f kHz", info.ifBandwidthHz / 1000f) : "full"))
                .append("  CEQ ").append(info.ceqEnabled ? (info.ceqEngaged ? String.format(Locale.US, "on (%.2f)", info.ceqEffort) : "idle") : "off");
        return sb;
    }

    /** Rows: the ECC in hex, then the ISO country for PI area codes 0x1..0xF. */
    private static final String[][] ECC_TABLE = {
        {"E0", "DE","DZ","AD","IL","IT","BE","RU","PS","AL","AT","HU","MT","DE","","EG"},
        {"E1", "GR","CY","SM","CH","JO","FI","LU","BG","DK","GI","IQ","GB","LY","RO","FR"},
        {"E2", "MA","CZ","PL","VA","SK","SY","TN","","LI","IS","MC","LT","RS","ES","NO"},
        {"E3", "ME","IE","TR","MK","","","","NL","LV","LB","AZ","HR","KZ","SE","BY"},
        {"E4", "MD","EE","KG","","","UA","XK","PT","SI","AM","","GE","","","BA"},
    };

    /** The ECCs whose table row has a country for this PI's area code, in table order. */
    static List<Integer> eccCandidates(int pi) {
        List<Integer> out = new ArrayList<>();
        if (pi < 0 || ((pi >> 12) & 0xF) == 0) return out;   // no PI or area code 0
        for (String[] row : ECC_TABLE) {
            if (!row[(pi >> 12) & 0xF].isEmpty()) {
                out.add(Integer.parseInt(row[0], 16));
            }
        }
        return out;
    }

    /** ECC as a country name: the E table by PI area code, then A0 and A1. */
    static String countryName(int ecc, int pi) {
        if (pi < 0) return "";
        int area = (pi >> 12) & 0xF;
        if (area == 0x0) return "";
        String wanted = String.format(Locale.US, "%02X", ecc);
        for (String[] row : ECC_TABLE) {
            if (row[0].equals(wanted)) {
                String iso = row[area];
                return iso.isEmpty() ? "" : new Locale("", iso).getDisplayCountry(Locale.US);
            }
        }
        if (ecc == 0xA0) return "United States";
        if (ecc == 0xA1 && area >= 0xB && area <= 0xE) return "Canada";
        return "";
    }

    private static String language(int lic) {
        switch (lic) {
            case 0x09: return "English";
            case 0x0A: return "Spanish";
            case 0x0F: return "French";
            case 0x08: return "German";
            case 0x15: return "Italian";
            default: return "";
        }
    }

}
