/*
 * Every control either changes one filter (band, sort or favsOnly) and calls refresh(), or, for
 * the search box, calls refresh() after each edit. refresh() rebuilds all rows from
 * RadioNative.view using those filters, the playing station and the trimmed search text. It also
 * records each shown row's lastSeen and the labels drawn, so nowChanged() can report when a
 * relative "heard" label has gone stale without a rebuild. The long-press dialogs change the
 * station store through the controller or RadioNative, then call refresh() again so the list
 * reflects the change.
 */
package org.cyvilio.clientdemo;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** The station list tab: band, sort, presets-only and search controls over
 *  the engine's station view; tap plays, long-press offers preset, rename and
 *  remove. */
final class StationsPanel {
    private final MainActivity act;
    private final RadioController rc;

    final LinearLayout view;
    private final TextView title;
    private final Button[] bandBtns = new Button[3];
    private final Button[] sortBtns = new Button[4];
    private final Button favBtn;
    private final EditText search;
    private final LinearLayout items;

    /**
     * band indexes bandBtns in label order (0 All, 1 FM, 2 DAB), and sort indexes sortBtns; both
     * are passed unchanged to RadioNative.view.
     */
    private int band, sort = RadioNative.SORT_AZ;
    private boolean favsOnly;
    /** lastSeen of the rows shown, and their "heard" labels as shown. */
    private long[] seen = new long[0];
    private String shownAgo = "";

    StationsPanel(MainActivity activity, RadioController controller) {
        this.act = activity;
        this.rc = controller;

        view = RadioUi.vbox(act);
        view.setPadding(RadioUi.dp(act, 10), RadioUi.dp(act, 4), RadioUi.dp(act, 10), RadioUi.dp(act, 16));
        title = RadioUi.header(act, view, "Stations");

        // Band (all / FM / DAB) and the presets-only switch.
        LinearLayout bands = RadioUi.row(act, view);
        String[] bandNames = {"All", "FM", "DAB"};
        for (int i = 0; i < 3; i++) {
            // The loop index is copied to a local because the lambda can only capture an
            // effectively final variable.
            int b = i;
            bandBtns[i] = RadioUi.button(act, bands, bandNames[i], () -> { band = b; refresh(); });
        }
        favBtn = RadioUi.button(act, bands, "\u2605 only", () -> { favsOnly = !favsOnly; refresh(); });

        // Sort order, indexed by RadioNative.SORT_*.
        LinearLayout sorts = RadioUi.row(act, view);
        String[] sortNames = {"A\u2013Z", "Frequency", "Recent", "Presets"};
        for (int i = 0; i < 4; i++) {
            int s = i;
            sortBtns[i] = RadioUi.button(act, sorts, sortNames[i], () -> { sort = s; refresh(); });
        }

        search = new EditText(act);
        search.setHint("Search");
        search.setSingleLine(true);
        search.setTextSize(14);
        search.setTextColor(RadioUi.TEXT);
        search.setHintTextColor(RadioUi.DIM);
        view.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable e) { refresh(); }
        });

        ScrollView scroll = new ScrollView(act);
        items = RadioUi.vbox(act);
        scroll.addView(items);
        view.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // This runs last, because refresh() uses every view field assigned above.
        refresh();
    }

    /** When a station was last heard, relative to now: "just now", "5 min ago",
     *  "3 h ago", "2 d ago"; 0 is "never heard". Both are wall-clock ms. */
    private static String ago(long seenMs, long nowMs) {
        if (seenMs <= 0) return "never heard";
        // Integer division truncates: 150 s gives "2 min ago" and 7,300 s gives "2 h ago". A
        // lastSeen after nowMs makes s negative, which reads "just now".
        long s = (nowMs - seenMs) / 1000;
        if (s < 60) return "just now";
        if (s < 3600) return (s / 60) + " min ago";
        if (s < 86400) return (s / 3600) + " h ago";
        return (s / 86400) + " d ago";
    }

    /**
     * Joins every shown label with '|', in row order, so two keys differ if any one label or the
     * number of rows differs.
     */
    private String agoKey(long nowMs) {
        StringBuilder k = new StringBuilder();
        for (long s : seen) k.append(ago(s, nowMs)).append('|');
        return k.toString();
    }

    /** Whether a "heard" label shown would read differently now. */
    boolean nowChanged() {
        // A row heard 59 s ago at refresh reads "just now", and a second later would read "1 min
        // ago", so this turns true.
        return !agoKey(System.currentTimeMillis()).equals(shownAgo);
    }

    void refresh() {
        rc.stationsShown();
        for (int i = 0; i < 3; i++) RadioUi.mark(bandBtns[i], band == i);
        for (int i = 0; i < 4; i++) RadioUi.mark(sortBtns[i], sort == i);
        RadioUi.mark(favBtn, favsOnly);

        // playingId() returns 0 when nothing is playing; the view is then given -1 instead.
        int playing = rc.playingId();
        List<RadioNative.Station> list = RadioNative.stations(RadioNative.view(band, sort,
                playing != 0 ? playing : -1, favsOnly, false, search.getText().toString().trim()));
        title.setText("Stations (" + list.size() + ")");
        items.removeAllViews();
        // The "no stations yet" hint appears only when no filter is active: band All, not
        // presets-only, and an empty search box.
        if (list.isEmpty()) {
            RadioUi.text(act, items, 13, RadioUi.SUB).setText(band == 0 && !favsOnly && search.length() == 0
                    ? "No stations yet. Scan FM or DAB in the receiver; stations heard are kept here."
                    : "No stations match.");
        }
        long now = System.currentTimeMillis();
        // seen is rebuilt in list order, so agoKey lines up with the rows just drawn.
        seen = new long[list.size()];
        for (int i = 0; i < list.size(); i++) {
            RadioNative.Station st = list.get(i);
            seen[i] = st.lastSeen;
            items.addView(row(st, st.id == playing, now));
        }
        // Uses the same now as the rows, so the stored key matches exactly what is on screen.
        shownAgo = agoKey(now);
    }

    private LinearLayout row(RadioNative.Station st, boolean isPlaying, long now) {
        // Built with no parent; refresh() adds it to items.
        LinearLayout r = RadioUi.row(act, null);
        r.setPadding(0, RadioUi.dp(act, 6), 0, RadioUi.dp(act, 6));

        // The DAB service's own logo first, else a RadioDNS logo when known.
        Bitmap icon = st.dab() ? DabNative.logoBitmap(st.sid) : null;
        // For an FM-only station the service id is passed as 0, so only PI and frequency can
        // identify the logo.
        if (icon == null) icon = RadioDnsLogos.station(st.dab() ? st.sid : 0, st.pi, st.khz);
        if (icon != null) {
            ImageView logo = new ImageView(act);
            logo.setImageBitmap(icon);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(RadioUi.dp(act, 32), RadioUi.dp(act, 32));
            lp.rightMargin = RadioUi.dp(act, 8);
            r.addView(logo, lp);
        }

        LinearLayout texts = RadioUi.vbox(act);
        TextView name = RadioUi.text(act, texts, 16, isPlaying ? RadioUi.AMBER : RadioUi.TEXT);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setText(st.name.isEmpty() ? "(no name)" : st.name);
        // Band, then the FM frequency and / or the DAB block and ensemble.
        StringBuilder meta = new StringBuilder(st.fm() && st.dab() ? "FM+DAB" : st.dab() ? "DAB" : "FM");
        if (st.fm() && st.khz > 0) meta.append("  ").append(RadioNative.mhz(st.khz)).append(" MHz");
        if (st.dab()) {
            // A negative or out-of-range channel index adds nothing, rather than being passed to
            // channelName.
            if (st.channel >= 0 && st.channel < DabNative.channelCount())
                meta.append("  ").append(DabNative.channelName(st.channel));
            if (!st.ensemble.isEmpty()) meta.append("  ").append(st.ensemble);
        }
        // A station never heard gets "  ·  never heard", without the word "heard" repeated.
        meta.append(st.lastSeen > 0 ? "  \u00b7  heard " : "  \u00b7  ").append(ago(st.lastSeen, now));
        RadioUi.text(act, texts, 12, RadioUi.SUB).setText(meta);
        r.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Preset mark.
        TextView star = RadioUi.text(act, r, 18, st.fav >= 0 ? RadioUi.AMBER : RadioUi.DIM);
        star.setGravity(Gravity.END);
        star.setText(st.fav >= 0 ? "\u2605" : "\u2606");

        r.setOnClickListener(v -> rc.play(st.id));
        // Returning true consumes the long press, so the tap handler does not also start playback.
        r.setOnLongClickListener(v -> { menu(st); return true; });
        return r;
    }

    /** Long-press menu: preset on/off, rename, remove. */
    private void menu(RadioNative.Station st) {
        // Choice positions 0, 1 and 2 are the which values tested in the handler below.
        String[] choices = {st.fav >= 0 ? "Remove from presets" : "Add to presets", "Rename", "Remove"};
        new AlertDialog.Builder(act)
                .setTitle(st.name)
                .setItems(choices, (d, which) -> {
                    // Toggling a preset refreshes at once, while Remove first asks for
                    // confirmation and refreshes only if confirmed.
                    if (which == 0) { rc.toggleFavourite(st.id); refresh(); }
                    else if (which == 1) rename(st);
                    else new AlertDialog.Builder(act)
                                .setMessage("Remove " + st.name + " from the station list?")
                                .setPositiveButton("Remove", (d2, w) -> { RadioNative.remove(st.id); refresh(); })
                                .setNegativeButton("Cancel", null).show();
                })
                .show();
    }

    private void rename(RadioNative.Station st) {
        EditText edit = new EditText(act);
        edit.setSingleLine(true);
        // The field starts with the current name, so the user edits it rather than retyping it.
        edit.setText(st.name);
        new AlertDialog.Builder(act)
                .setTitle("Rename station")
                .setView(edit)
                .setPositiveButton("Rename", (d, w) -> {
                    String name = edit.getText().toString().trim();
                    // An empty name keeps the old one.
                    if (!name.isEmpty()) { RadioNative.rename(st.id, name); refresh(); }
                })
                .setNegativeButton("Cancel", null).show();
    }
}
