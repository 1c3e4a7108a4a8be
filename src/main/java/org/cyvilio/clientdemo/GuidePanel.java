/*
 * Shows the EPG rows of the playing DAB service as a scrolling column under a header. tick is
 * called with the current time. It does nothing while the view is hidden, takes the service id (0
 * outside mode 2) and calls refresh when the id changes, on the first call, or when the retry
 * interval has passed. refresh returns early unless the sid plus the EPG text differs from the
 * last one it built, so rows are rebuilt only on change. The rows are grouped under day headers,
 * and a live entry gets a progress bar.
 */
package org.cyvilio.clientdemo;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * DAB programme guide: the EPG rows of the playing DAB service. A refresh is
 * skipped while the view is hidden, and the rows are rebuilt only when the
 * content changed.
 */
final class GuidePanel {
    final ScrollView view;
    private final Activity act;
    private final RadioController rc;
    private final TextView title;
    private final LinearLayout rows;

    /**
     * Starts at -1 so the first tick differs from any sid, including 0, and always refreshes.
     */
    private int lastSid = -1;
    private String lastText = "";
    private long lastMs;
    // While the guide is empty, poll again after five seconds; otherwise once a minute.
    private boolean empty = true;

    GuidePanel(final Activity act, final RadioController rc) {
        this.act = act;
        this.rc = rc;
        view = new ScrollView(act);
        final LinearLayout col = RadioUi.vbox(act);
        col.setPadding(RadioUi.dp(act, 10), RadioUi.dp(act, 4), RadioUi.dp(act, 10), RadioUi.dp(act, 16));
        view.addView(col);
        title = RadioUi.header(act, col, "Programme guide");
        rows = RadioUi.vbox(act);
        col.addView(rows);
    }

    /** Periodic refresh; a no-op unless this view is visible. */
    void tick(final long nowMs) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Mode 2 is DAB; otherwise there is no service to show.
        final int sid = rc.mode() == 2 ? rc.rx.dabSid() : 0;
        // Example: while empty with lastMs 10000, a tick at 15000 gives 5000 >= 5000 and
        // refreshes. lastMs == 0 forces the first refresh.
        if (sid != lastSid || (nowMs - lastMs >= (empty ? 5000 : 60000) || lastMs == 0)) {
            lastSid = sid;
            lastMs = nowMs;
            refresh(sid);
        }
    }

    void refresh(final int sid) {
        final String service = rc.str("name");
        final byte[] packed = sid != 0 ? RadioNative.epg(sid) : null;
        // The sid is part of the key, so switching services rebuilds the rows even when both
        // packed texts read the same.
        final String text = sid + "|" + RadioNative.str(packed);
        if (text.equals(lastText)) return;
        lastText = text;
        rows.removeAllViews();
        title.setText("Programme guide" + (sid != 0 && !service.isEmpty() ? ": " + service : ""));

        final List<String[]> list = RadioNative.rows(packed);
        // Set before the early return so that tick keeps the 5 s retry while nothing is shown.
        empty = sid == 0 || list.isEmpty();
        if (sid == 0 || list.isEmpty()) {
            RadioUi.text(act, rows, 13f, RadioUi.SUB).setText(sid == 0
                    ? "The programme guide comes with DAB: play a DAB service."
                    : "No programme guide received for this service. The multiplex sends no EPG (SPI), or it has not arrived yet.");
            return;
        }
        // A header is added whenever a row's day differs from the previous row's, so rows are
        // grouped only as far as they arrive in day order.
        int lastDay = Integer.MIN_VALUE;
        for (final String[] f : list) {
            // Fields up to index 10 are read, so shorter rows are skipped.
            if (f.length < 11) continue;
            final int day = RadioNative.i(f[4]);
            if (day != lastDay) {
                // Day 0 gives "Today", 3 gives "+3 days" and -2 gives "-2 days".
                RadioUi.header(act, rows, day == 0 ? "Today"
                        : day == 1 ? "Tomorrow" : day == -1 ? "Yesterday" : (day > 0 ? "+" : "") + day + " days");
                lastDay = day;
            }
            final boolean live = RadioNative.i(f[5]) != 0;
            final boolean next = RadioNative.i(f[6]) != 0;
            final boolean stale = RadioNative.i(f[7]) != 0;
            final LinearLayout rowv = RadioUi.vbox(act);
            rowv.setPadding(0, RadioUi.dp(act, 4), 0, RadioUi.dp(act, 4));
            rowv.setAlpha(stale ? 0.5f : 1f);
            final TextView line = RadioUi.text(act, rowv, 15f, live ? RadioUi.AMBER : RadioUi.TEXT);
            line.setTypeface(live ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            line.setText(f[2] + "–" + f[3] + "   " + f[9]
                    + (live ? "   (on now)" : next ? "   (next)" : ""));
            if (live) {
                final ProgressBar bar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
                bar.setMax(1000);
                try {
                    // f[8] is read as a fraction of the 1000 maximum, e.g. 0.25 gives 250. An
                    // unparsable value leaves the bar at its initial progress.
                    bar.setProgress(Math.round(Float.parseFloat(f[8]) * 1000f));
                } catch (final NumberFormatException ignored) {
                }
                rowv.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RadioUi.dp(act, 6)));
            }
            if (!f[10].isEmpty())
                RadioUi.text(act, rowv, 12f, RadioUi.SUB).setText(f[10]);
            rows.addView(rowv);
        }
    }
}
