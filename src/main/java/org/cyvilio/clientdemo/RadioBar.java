/*
 * Builds one vertical card of radio controls in the constructor, wiring each button and preset
 * long-press to a RadioController call, then repaints it wholesale from a RadioController.Shown
 * snapshot each time update is called. setPresets fills the six preset buttons and records their
 * station ids, which presetId reads back. Repainting skips text and visibility changes that
 * already match, and the two tint flags remember which buttons are red so the background filter is
 * only touched when that state flips.
 */
package org.cyvilio.clientdemo;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * The persistent radio bar: status line, badges, seek/scan, quick presets,
 * sleep timer and recording controls.
 */
final class RadioBar {
    /**
     * Count of quick-preset buttons; both preset arrays are sized by it and presetId bounds-checks
     * against it.
     */
    static final int PRESETS = 6;

    final LinearLayout view;
    private final RadioController rc;
    private final Activity act;

    private final RadioUi.Bars bars;
    private final TextView line;
    private final TextView tpBadge, taBadge, afBadge, followBadge, sleepBadge, recBadge;
    private final TextView banner, indicator;
    private final ProgressBar progress;
    private final Button seekDown, scanBtn, seekUp, saveBtn;
    private final Button[] presets = new Button[PRESETS];
    /**
     * Station id per preset slot as last painted by setPresets, with 0 meaning the slot is empty.
     */
    private final int[] presetIds = new int[PRESETS];
    private final Button sleepBtn, recBtn, shareBtn;
    /**
     * Original text colours of a plain button, used by red to restore any button's text when the
     * tint is removed.
     */
    private final ColorStateList defText;
    /**
     * Last tint applied to recBtn and scanBtn; update compares the new state with these so red
     * runs only on a change.
     */
    private boolean recRed, scanRed;

    RadioBar(Activity act, RadioController rc) {
        this.act = act;
        this.rc = rc;
        view = RadioUi.vbox(act);
        RadioUi.card(act, view, 0x5542A5F5);

        LinearLayout top = RadioUi.row(act, view);
        bars = new RadioUi.Bars(act);
        top.addView(bars, new LinearLayout.LayoutParams(RadioUi.dp(act, 34), RadioUi.dp(act, 20)));
        line = new TextView(act);
        line.setTextSize(15);
        line.setTextColor(RadioUi.TEXT);
        line.setTypeface(Typeface.DEFAULT_BOLD);
        line.setSingleLine(true);
        line.setEllipsize(TextUtils.TruncateAt.END);
        line.setPadding(RadioUi.dp(act, 8), 0, 0, 0);
        top.addView(line, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // status badges, shown only while their flag is on
        tpBadge = RadioUi.badge(act, top, "TP");
        taBadge = RadioUi.badge(act, top, "TA");
        afBadge = RadioUi.badge(act, top, "AF");
        followBadge = RadioUi.badge(act, top, "FM↔DAB");
        sleepBadge = RadioUi.badge(act, top, "");
        recBadge = RadioUi.badge(act, top, "● REC");

        banner = RadioUi.text(act, view, 15, Color.BLACK);
        banner.setTypeface(Typeface.DEFAULT_BOLD);
        banner.setPadding(RadioUi.dp(act, 8), RadioUi.dp(act, 6), RadioUi.dp(act, 8), RadioUi.dp(act, 6));
        banner.setVisibility(View.GONE);
        // Tapping the banner asks the controller to cancel, whatever the banner is announcing.
        banner.setOnClickListener(v -> rc.cancel());
        ((LinearLayout.LayoutParams) banner.getLayoutParams()).topMargin = RadioUi.dp(act, 4);

        indicator = RadioUi.text(act, view, 12, RadioUi.SUB);
        indicator.setSingleLine(true);
        indicator.setEllipsize(TextUtils.TruncateAt.END);
        progress = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        // Range 0..1000 lets update scale a fractional progress, so 0.25 becomes 250.
        progress.setMax(1000);
        progress.setVisibility(View.GONE);
        view.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RadioUi.dp(act, 8)));

        LinearLayout r1 = RadioUi.row(act, view);
        seekDown = RadioUi.button(act, r1, "◀ Seek", () -> rc.seek(-1));
        scanBtn = RadioUi.button(act, r1, "Scan FM", rc::scanOrCancel);
        seekUp = RadioUi.button(act, r1, "Seek ▶", () -> rc.seek(1));
        saveBtn = RadioUi.button(act, r1, "☆ Save", rc::toggleFavouriteNow);

        // quick presets 1..6: tap plays, long-press stores the current station
        LinearLayout r2 = RadioUi.row(act, view);
        for (int i = 0; i < PRESETS; i++) {
            // Effectively final copy of the loop index for the two lambdas to capture.
            final int n = i;
            presets[i] = RadioUi.button(act, r2, String.valueOf(i + 1), () -> rc.playPreset(n));
            presets[i].setTextSize(11);
            presets[i].setOnLongClickListener(v -> {
                rc.storePreset(n);
                // Returning true consumes the long press, so the slot is stored without the tap
                // handler also playing it.
                return true;
            });
        }

        // sleep timer, recording and sharing
        LinearLayout r3 = RadioUi.row(act, view);
        sleepBtn = RadioUi.button(act, r3, "Sleep", rc::cycleSleep);
        recBtn = RadioUi.button(act, r3, "● Record", rc::toggleRecording);
        shareBtn = RadioUi.button(act, r3, "Share WAV", rc::shareLastRecording);

        // Read after all buttons exist but before red has tinted any of them, so it holds the
        // untinted colours.
        defText = scanBtn.getTextColors();
    }

    /** Tints the button red with white text when on; restores the default look when off. */
    private void red(Button b, boolean on) {
        // mutate gives this button its own drawable state, so the colour filter does not spread to
        // other views sharing the same background.
        Drawable d = b.getBackground().mutate();
        if (on) {
            d.setColorFilter(new PorterDuffColorFilter(0xFFC62828, PorterDuff.Mode.SRC_ATOP));
            b.setTextColor(Color.WHITE);
        } else {
            d.clearColorFilter();
            b.setTextColor(defText);
        }
    }

    /** Paint the six quick-preset buttons from the given list; the station
     *  whose id equals {@code tunedId} gets marked. */
    void setPresets(List<RadioNative.Station> list, int tunedId) {
        for (int i = 0; i < PRESETS; i++) {
            // Slots past the list's end are empty and entries beyond six are ignored; a
            // two-station list leaves slots 3 to 6 showing "3 –" and so on at half opacity with id
            // 0.
            RadioNative.Station s = i < list.size() ? list.get(i) : null;
            presetIds[i] = s != null ? s.id : 0;
            presets[i].setText(s != null ? (i + 1) + " " + s.name : (i + 1) + " –");
            presets[i].setAlpha(s != null ? 1f : 0.5f);
            // An empty slot is never marked, even when tunedId is 0.
            RadioUi.mark(presets[i], s != null && s.id == tunedId);
        }
    }

    /** The station stored on quick preset {@code i} (0..5), or 0 if empty. */
    int presetId(int i) {
        // An out-of-range index gives 0, the same answer as an empty slot.
        return i >= 0 && i < PRESETS ? presetIds[i] : 0;
    }

    /** Changes visibility only when it differs, to avoid needless redraws. */
    private static void show(View v, boolean yes) {
        int vis = yes ? View.VISIBLE : View.GONE;
        if (v.getVisibility() != vis) v.setVisibility(vis);
    }

    private static void setText(TextView v, CharSequence text) {
        // Compares content, so an update carrying equal text leaves the view alone.
        if (!TextUtils.equals(v.getText(), text)) v.setText(text);
    }

    /** Repaint from the controller's snapshot. */
    void update(RadioController.Shown s) {
        bars.set(s.bars);
        // Signal bars are hidden when mode is 0.
        show(bars, s.mode != 0);
        setText(line, s.line);

        // TP, TA and AF badges appear only in mode 1, the mode update also treats as FM for the
        // seek labels; visibility and highlight follow different flags, so the TA badge shows
        // whenever TA is enabled but is lit only while ta is positive or an announcement is
        // active.
        show(tpBadge, s.mode == 1 && s.tp > 0);
        RadioUi.setBadge(act, tpBadge, s.tp > 0, RadioUi.GREEN);
        show(taBadge, s.mode == 1 && s.taEnabled);
        RadioUi.setBadge(act, taBadge, s.ta > 0 || s.annActive, RadioUi.AMBER);
        show(afBadge, s.mode == 1 && s.afEnabled);
        RadioUi.setBadge(act, afBadge, s.afFlash, RadioUi.BLUE);
        show(followBadge, s.following);
        RadioUi.setBadge(act, followBadge, s.following, RadioUi.BLUE);
        show(sleepBadge, s.sleepLeftS > 0);
        if (s.sleepLeftS > 0) {
            // Seconds are split into minutes and padded seconds, so 125 gives "☾ 2:05".
            setText(sleepBadge, String.format(Locale.US, "☾ %d:%02d", s.sleepLeftS / 60, s.sleepLeftS % 60));
            RadioUi.setBadge(act, sleepBadge, true, RadioUi.SUB);
        }
        show(recBadge, s.recording);
        if (s.recording) RadioUi.setBadge(act, recBadge, true, RadioUi.RED);

        if (s.banner != null) {
            setText(banner, s.banner);
            // Boxed so it can be compared with the view tag by equals; on the first banner the tag
            // is null, the test fails and the background is built.
            Integer color = s.alarm ? RadioUi.RED : RadioUi.AMBER;
            // the banner's current colour is kept as a view tag to skip rebuilding its background
            if (!color.equals(banner.getTag(RadioUi.R_BADGE))) {
                banner.setTag(RadioUi.R_BADGE, color);
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(RadioUi.dp(act, 4));
                bg.setColor(color);
                banner.setBackground(bg);
                banner.setTextColor(s.alarm ? Color.WHITE : Color.BLACK);
            }
        }
        // A null banner only hides the view, which keeps its last text and colour.
        show(banner, s.banner != null);
        setText(indicator, s.indicator);
        // s.indicator must not be null here, because its length is read directly.
        show(indicator, s.indicator.length() > 0);
        // A negative progress hides the bar and leaves its last value untouched.
        show(progress, s.progress >= 0);
        if (s.progress >= 0) progress.setProgress(Math.round(s.progress * 1000));

        boolean fm = s.mode == 1;
        boolean tuning = s.busy;
        setText(seekDown, fm ? "◀ Seek" : "◀ Prev");
        setText(seekUp, fm ? "Seek ▶" : "Next ▶");
        // The scan button doubles as Stop while scanning or tuning, matching its scanOrCancel
        // handler.
        setText(scanBtn, s.scanning || tuning ? "Stop" : "Scan FM");
        // red while a scan or tune is running
        if ((s.scanning || tuning) != scanRed)
            red(scanBtn, scanRed = s.scanning || tuning);
        setText(saveBtn, s.favourite ? "★ Saved" : "☆ Save");
        saveBtn.setTextColor(s.favourite ? RadioUi.AMBER : RadioUi.TEXT);

        // Remaining minutes are rounded up, so 61 seconds shows "Sleep 2 min" and 60 shows "Sleep
        // 1 min".
        setText(sleepBtn, s.sleepLeftS > 0 ? "Sleep " + ((s.sleepLeftS + 59) / 60) + " min" : "Sleep off");
        setText(recBtn,
                s.recording ? String.format(Locale.US, "■ Stop %d:%02d", s.recSeconds / 60, s.recSeconds % 60)
                : "● Record");
        // Same change-only tinting as the scan button, driven by the recording flag.
        if (s.recording != recRed) red(recBtn, recRed = s.recording);
        // Sharing stays disabled and dimmed until the snapshot reports a recording exists.
        shareBtn.setEnabled(s.haveRecording);
        shareBtn.setAlpha(s.haveRecording ? 1f : 0.4f);
    }
}
