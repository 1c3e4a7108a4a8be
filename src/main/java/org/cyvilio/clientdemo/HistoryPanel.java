/*
 * Builds one scrolling Android view with three sections and rebuilds them on each refresh(): a
 * horizontal strip of slide thumbnails, the list of recorded tracks, and the text lines kept in
 * the native history. The constructor creates the headers and empty containers once and then calls
 * refresh(). refresh() runs refreshRecordings(), then refills the history entries from
 * RadioNative.history() rows and the slide strip from RadioNative.slides() rows. Slide thumbnails
 * are decoded from the app's files directory and cached by slide name, and each refresh trims the
 * cache to the slides it lists. Clearing the history and deleting a recording both ask for
 * confirmation first.
 */
package org.cyvilio.clientdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Now-playing history: the RadioText (FM) / DLS (DAB) lines, the
 *  slideshow with thumbnails and timestamps, and the recordings list. */
final class HistoryPanel {
    private final Activity act;
    private final RadioController rc;

    /**
     * The only view exposed to other classes; every other widget sits in the vertical list inside
     * it.
     */
    final ScrollView view;
    private final TextView title;
    private final TextView slideTitle;
    private final HorizontalScrollView slideScroll;
    private final LinearLayout slides;
    private final LinearLayout items;
    private final TextView recTitle;
    private final LinearLayout recs;
    /**
     * Cache of decoded thumbnails keyed by slide name (s[0]); refresh() keeps only the entries for
     * slides in its latest list.
     */
    private final Map<String, Bitmap> thumbs = new HashMap<>();

    HistoryPanel(Activity activity, RadioController controller) {
        this.act = activity;
        this.rc = controller;

        view = new ScrollView(act);
        LinearLayout list = RadioUi.vbox(act);
        list.setPadding(RadioUi.dp(act, 10), RadioUi.dp(act, 4), RadioUi.dp(act, 10), RadioUi.dp(act, 16));
        view.addView(list);

        // Clear button next to the title.
        LinearLayout head = RadioUi.row(act, list);
        title = RadioUi.header(act, null, "Now playing history");
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout headBtns = RadioUi.row(act, null);
        // The dialog only calls RadioNative.historyClear(); the panel is not rebuilt here, so the
        // lists on screen change at the next refresh().
        RadioUi.button(act, headBtns, "Clear", () ->
                new AlertDialog.Builder(act)
                        .setMessage("Clear the history and the slides?")
                        .setPositiveButton("Clear", (d, w) -> RadioNative.historyClear())
                        .setNegativeButton("Cancel", null).show());
        // The button column has a fixed width of 90 dp, and the title takes the remaining width
        // through its weight of 1.
        head.addView(headBtns, new LinearLayout.LayoutParams(RadioUi.dp(act, 90), ViewGroup.LayoutParams.WRAP_CONTENT));

        // Live-caption transcript of the last two hours.
        RadioUi.button(act, RadioUi.row(act, list), "Caption transcript (live captions, last 2 h)",
                () -> rc.captions.showTranscript());

        // The order of the addView calls sets the order on screen: slides first, then recordings,
        // then history entries.
        slideTitle = RadioUi.text(act, list, 13, RadioUi.AMBER);
        slideTitle.setText("Slides");
        slideScroll = new HorizontalScrollView(act);
        slides = RadioUi.row(act, null);
        slideScroll.addView(slides);
        list.addView(slideScroll);

        // Recordings list.
        recTitle = RadioUi.text(act, list, 13, RadioUi.AMBER);
        recs = RadioUi.vbox(act);
        list.addView(recs);

        items = RadioUi.vbox(act);
        list.addView(items);
        // This must come last, because refresh() writes into every container assigned above.
        refresh();
    }

    /**
     * ts is in seconds since the epoch. Both dates are compared as yyyyMMdd in the default time
     * zone, so today's entries show only HH:mm; a timestamp from yesterday shows weekday, day,
     * month and time.
     */
    private static String when(long ts) {
        Date datetime = new Date(ts * 1000L);
        // The yyyyMMdd comparison key uses Locale.US so both strings use the same digits; only the
        // text that is shown uses the default locale.
        String pattern = new SimpleDateFormat("yyyyMMdd", Locale.US).format(datetime)
                .equals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date())) ? "HH:mm" : "EEE d MMM HH:mm";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(datetime);
    }

    /** Decoded, downsampled thumbnail of a slide (cached). */
    private Bitmap thumb(String name) {
        Bitmap cached = thumbs.get(name);
        if (cached != null) return cached;
        // Slides are read from files named slides/slide-<name> under the app's private files
        // directory.
        File f = new File(act.getFilesDir(), "slides/slide-" + name);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Each dimension is halved, so a 320x240 slide decodes to 160x120, which is a quarter of
        // the pixels.
        o.inSampleSize = 2; // half resolution
        Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        // decodeFile gives null for a missing or unreadable file; null is not cached, so the next
        // call tries to decode the file again.
        if (bm != null) thumbs.put(name, bm);
        return bm;
    }

    /** Recorded tracks on storage, with share/delete. */
    void refreshRecordings() {
        List<File> tracks = rc.recordings();
        recs.removeAllViews();
        long total = 0;
        for (File f : tracks) total += f.length();
        recTitle.setText(tracks.isEmpty()
                ? "Recordings: none"
                : String.format(Locale.US, "Recordings (%d, %.1f MB)", tracks.size(), total / 1e6));
        for (File f: tracks) {
            LinearLayout recRow = RadioUi.row(act, recs);
            TextView tv = RadioUi.text(act, null, 12, RadioUi.TEXT);
            // Duration is (length − 44) bytes divided by 192,000 bytes per second, so a
            // 19,200,044-byte file shows 100 s; files shorter than 44 bytes show 0.
            double seconds = Math.max(0, (f.length() - 44)) / (48000.0 * 2 * 2);
            tv.setText(String.format(Locale.US, "%s\n%s  \u00b7  %.0f s  \u00b7  %.1f MB",
                    f.getName(), when(f.lastModified() / 1000), seconds, f.length() / 1e6));
            recRow.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Each lambda captures the File from its own iteration, so each row's buttons act on
            // that row's recording.
            RadioUi.button(act, recRow, "Share", () -> rc.shareRecording(f));
            RadioUi.button(
                    act, recRow, "Delete", () -> new AlertDialog.Builder(act)
                            .setMessage("Delete " + f.getName() + "?")
                            .setPositiveButton("Delete", (d, w) -> rc.deleteRecording(f))
                            .setNegativeButton("Cancel", null)
                            .show());
        }
    }

    /**
     * Rebuilds all three sections from current data; any earlier rows are removed first, so
     * calling it again does not duplicate entries.
     */
    void refresh() {
        refreshRecordings();
        List<String[]> hist = RadioNative.rows(RadioNative.history());
        title.setText("Now playing history (" + hist.size() + ")");
        items.removeAllViews();
        if (hist.isEmpty()) {
            RadioUi.text(
                            act, items, 13, RadioUi.SUB)
                    .setText("Nothing yet. RadioText (FM) and DLS (DAB) lines are kept here once they have been on air for a few seconds.");
        }
        for (String[] h : hist) {
            // h[7] is read below, so rows with fewer than 8 fields are skipped without being
            // shown, although hist.size() in the title still counts them.
            if (h.length < 8) continue;
            LinearLayout entry = RadioUi.vbox(act);
            entry.setPadding(0, RadioUi.dp(act, 6), 0, RadioUi.dp(act, 6));
            // Meta line: time, field 4 and FM or DAB.
            TextView meta = RadioUi.text(act, entry, 12, RadioUi.SUB);
            // h[1] must be numeric seconds, or parseLong throws; a type value of 2 in h[3] shows
            // "DAB", and any other value shows "FM".
            meta.setText(
                    when(Long.parseLong(h[1])) + "   " + h[4] + "   "
                            + (RadioNative.i(h[3]) == 2 ? "DAB" : "FM"));
            // Bold line joining the two name fields.
            String songTitle = h[5];
            String artist = h[6];
            String text = h[7];
            // The bold line appears only if at least one name is set, and the dash only if both
            // are; a title "A" with an empty artist shows just "A".
            if (!songTitle.isEmpty() || !artist.isEmpty()) {
                TextView tv = RadioUi.text(act, entry, 16, RadioUi.AMBER);
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                tv.setText(songTitle + (songTitle.isEmpty() || artist.isEmpty() ? "" : " – ") + artist);
            }
            TextView songText = RadioUi.text(act, entry, 14, RadioUi.TEXT);
            songText.setText(text);
            songText.setTextIsSelectable(true);
            SongLink.historyButton(act, entry, text, songTitle, artist);
            View rule = new View(act);
            // ARGB colour: white at alpha 0x22 of 0xFF, drawn as a faint 1-pixel (not dp) divider.
            rule.setBackgroundColor(0x22FFFFFF);
            entry.addView(rule, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            items.addView(entry);
        }

        // Slideshow with thumbnails; the slide's file name keys the
        // decoded thumbnail cache.
        List<String[]> slideList = RadioNative.rows(RadioNative.slides());
        slides.removeAllViews();
        slideTitle.setText(
                slideList.isEmpty() ? "Slides: none yet (DAB slideshow)" : "Slides (" + slideList.size() + ")");
        // An empty list hides the whole strip, leaving only the "none yet" title.
        slideScroll.setVisibility(slideList.isEmpty() ? View.GONE : View.VISIBLE);
        Map<String, Bitmap> kept = new HashMap<>();
        for (String[] s : slideList) {
            // Only s[0], s[1] and s[3] are read, but rows need at least 6 fields to be shown.
            if (s.length < 6) continue;
            Bitmap bm = thumb(s[0]);
            // Slides whose file cannot be decoded are left out of the strip but still counted in
            // the title.
            if (bm == null) continue;
            kept.put(s[0], bm);
            LinearLayout slot = RadioUi.vbox(act);
            slot.setPadding(0, 0, RadioUi.dp(act, 8), 0);
            ImageView iv = new ImageView(act);
            iv.setImageBitmap(bm);
            iv.setAdjustViewBounds(true);
            iv.setContentDescription("slide from " + s[3]);
            // A fixed 140x105 dp (4:3) box for each thumbnail.
            slot.addView(iv, new LinearLayout.LayoutParams(RadioUi.dp(act, 140), RadioUi.dp(act, 105)));
            RadioUi.text(act, slot, 11, RadioUi.SUB).setText(when(Long.parseLong(s[1])) + "  " + s[3]);
            slides.addView(slot);
        }
        // Replacing the cache after the loop drops bitmaps for slides that are no longer listed or
        // that failed to decode.
        thumbs.clear();
        thumbs.putAll(kept); // keep only thumbnails of slides still listed
    }
}
