/*
 * Tests the DAB card, DAB seeking, the now-playing history, the programme guide and the Spotify
 * song links, all against the stubbed World, which holds the Demo Mux ensemble with two services
 * on 12B. open builds the activity with no extras, and playDab switches to DAB and waits until the
 * first service is tuned. started takes the next launched activity from the shadow application, so
 * each check uses up one launch. images and picture count only image views that are shown and have
 * a drawable.
 */
package org.cyvilio.clientdemo;

import static org.cyvilio.clientdemo.Screen.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.cyvilio.clientdemo.stubs.World;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryGuideDabTest {
    /**
     * These are the service ids of the world's two services, compared against World.Tuned.dabSid.
     */
    private static final int ALPHA = 0xC0DA, DELTA = 0xC0DB;
    private MainActivity act;
    private View root;
    private RadioController rc;

    @Before
    public void freshWorld() { World.reset(); }

    private void open() {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = act.getWindow().getDecorView();
        idle(300);
        rc = RadioController.instance;
    }

    private void click(String s) { Screen.click(root, s); }

    /** Shown image views under v with a picture and this description prefix. */
    private static int images(View v, String desc) {
        int n = 0;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += images(((ViewGroup) v).getChildAt(i), desc);
        else if (v instanceof ImageView && v.isShown() && ((ImageView) v).getDrawable() != null
                && (desc == null || String.valueOf(v.getContentDescription()).startsWith(desc))) n++;
        return n;
    }

    /** Whether the card shows a slide or logo (its one direct image child). */
    private static boolean picture(ViewGroup card) {
        // Only direct children are checked, so images nested deeper in the card do not count.
        for (int i = 0; i < card.getChildCount(); i++)
            if (card.getChildAt(i) instanceof ImageView && card.getChildAt(i).isShown()
                    && ((ImageView) card.getChildAt(i)).getDrawable() != null) return true;
        return false;
    }

    /** Switches to DAB with no ensemble known: the wide scan finds it, the first service plays. */
    private void playDab() {
        click("DAB");
        // until polls for the condition, then the idle lets the rest of the service's data arrive.
        until(() -> World.Tuned.dabSid == ALPHA);
        idle(1000);
        assertEquals(ALPHA, World.Tuned.dabSid);
    }

    /** The spotify search the app asked for last, or null. */
    private Uri started() {
        // getNextStartedActivity removes the intent it returns, so a later call sees only newer
        // launches.
        Intent i = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (i == null) return null;
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getData();
    }

    @Test
    public void dabCardStepsBlocksScansBandIiiAndTapsPlay() {
        // These preferences are written before open, so the DAB panel shows on block index 0, 5A.
        RuntimeEnvironment.getApplication().getSharedPreferences("receiver", Context.MODE_PRIVATE).edit()
                .putBoolean("rxDab", true).putInt("dabBlock", 0).commit();
        open();
        ViewGroup card = rc.rx.dabPanel().card;
        Screen.click(card, "Scan Band III");
        // The scan is refused until the receiver has been started.
        assertTrue(text(card), text(card).contains("Start the receiver first (Start)."));
        click("Start");
        idle(1000);
        // 5A steps down to the band's last block.
        Screen.click(card, "\u25c0");
        idle(500);
        assertEquals(DabNative.channelHz(DabNative.channelCount() - 1), World.Tuned.dabHz, 1);
        assertTrue(text(card), text(card).contains("13F  239.200 MHz"));

        // The wide scan finds the world's ensemble and, as 13F has none, plays on it.
        Screen.click(card, "Scan Band III");
        until(() -> World.Tuned.dabSid == ALPHA && text(card).contains("Artist:"));
        String s = text(card);
        assertTrue(s, s.contains("Wide scan done: 1 ensemble found"));
        assertTrue(s, s.contains("12B   225.648  Demo Mux"));
        assertTrue(s, s.startsWith("Alpha Digital|"));
        assertTrue(s, s.contains("|Artist: Neon Harbour   Title: Paper Lanterns|"));
        assertTrue("slide shown", picture(card));

        // ▶ steps from 12B to 12C, which has no services, so the service text and the slide go
        // away.
        Screen.click(card, "\u25b6");
        idle(1500);
        s = text(card);
        assertTrue(s, s.contains("no services yet on 12C") && !s.contains("Alpha Digital"));
        assertFalse("no slide off the ensemble", picture(card));
        // A found row: back to its block, on the service last played there.
        Screen.click(card, "12B   225.648");
        until(() -> text(card).startsWith("Alpha Digital|"));
        assertEquals(DabNative.channelHz(DabPanel.findBlock("12B")), World.Tuned.dabHz, 1);
        // Service rows are indented by three spaces under their ensemble row.
        Screen.click(card, "   Delta Talk");
        until(() -> text(card).startsWith("Delta Talk|"));
        assertEquals(DELTA, World.Tuned.dabSid);
        // Delta Talk carries no artist line.
        assertFalse("no DL Plus song on a talk service", text(card).contains("Artist:"));

        // Detail sections open and close by their toggles.
        click("Settings");
        View settings = rc.rx.dabPanel().settings;
        Screen.click(settings, "\u25b8 Ensemble");
        idle(1000);
        // The section lists the label, EId, ECC and service count, one per line.
        assertTrue(text(settings), text(settings).contains("|Ensemble: Demo Mux\nEId: C1D0\nECC: E1\nServices: 2|"));
        Screen.click(settings, "\u25be Ensemble");
        assertFalse(text(settings).contains("Ensemble: Demo Mux"));
    }

    @Test
    public void seekOnDabStepsThroughTheDabStations() {
        open();
        playDab();
        // On DAB, Next and Prev step through the ensemble's services, wrap in both directions, and
        // stay on 12B.
        click("Next \u25b6");
        until(() -> text(root).startsWith("Delta Talk"));
        assertEquals(DELTA, World.Tuned.dabSid);
        click("Next \u25b6");
        until(() -> text(root).startsWith("Alpha Digital"));
        assertEquals("wraps to the first", ALPHA, World.Tuned.dabSid);
        click("\u25c0 Prev");
        until(() -> text(root).startsWith("Delta Talk"));
        assertEquals("wraps back to the last", DELTA, World.Tuned.dabSid);
        assertEquals(DabNative.channelHz(DabPanel.findBlock("12B")), World.Tuned.dabHz, 1);
    }

    @Test
    public void historyKeepsDlsLinesAndSlidesUntilClearedAfterConfirmation() {
        open();
        playDab();
        click("History");
        // After one text period the second DLS line and its slide have arrived, giving two history
        // entries and two slides.
        idle(World.TEXT_PERIOD_MS);
        View h = rc.history.view;
        String s = text(h);
        assertTrue(s, s.startsWith("Now playing history (2)|"));
        assertTrue(s, s.contains("|Now playing: Neon Harbour - Paper Lanterns|"));
        assertTrue(s, s.contains("|Midnight Trains \u2013 Silver Arcade|Now playing: Silver Arcade - Midnight Trains|"));
        assertTrue(s, s.contains("|Slides (2)|"));
        assertEquals(2, images(h, "slide from Alpha Digital"));

        // Clear only asks first; idling without confirming leaves the history as it was.
        click("Clear");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Clear the history and the slides?", shadowOf(d).getMessage().toString());
        idle(1000);
        assertTrue("nothing cleared before the confirmation", text(h).startsWith("Now playing history (2)|"));
        // The positive button clears both the lines and the slides.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        s = text(h);
        assertTrue(s, s.startsWith("Now playing history (0)|"));
        assertTrue(s, s.contains("|Slides: none yet (DAB slideshow)|"));
        assertEquals(0, images(h, null));
        // The line on air stays out; the next one comes in with its slide.
        idle(World.TEXT_PERIOD_MS);
        s = text(h);
        assertTrue(s, s.startsWith("Now playing history (1)|") && s.contains("|Slides (1)|"));
    }

    @Test
    public void guideShowsThePlayingServicesProgrammes() {
        open();
        click("Guide");
        idle(500);
        View g = rc.guide.view;
        // Before any DAB service has played, the guide shows only this hint.
        assertTrue(text(g), text(g).contains("The programme guide comes with DAB: play a DAB service."));
        click("Receiver");
        playDab();
        click("Guide");
        idle(500);
        String s = text(g);
        assertTrue(s, s.startsWith("Programme guide: Alpha Digital|Today|06:00\u201310:00   Breakfast with Alpha"));
        assertTrue(s, s.contains("|10:00\u201324:00   Alpha Mornings"));
        // Whether the programme line reads "on now" or "next" depends on the clock while the test
        // runs.
        assertTrue(s, s.contains("   (on now)|") || s.contains("   (next)|"));

        click("Receiver");
        Screen.click(rc.rx.dabPanel().card, "   Delta Talk");
        click("Guide");
        // Changing service redraws the guide for Delta Talk alone.
        until(() -> text(g).startsWith("Programme guide: Delta Talk|"));
        s = text(g);
        assertTrue(s, s.startsWith("Programme guide: Delta Talk|Today|09:00\u201324:00   Delta Phone-in"));
        assertFalse(s, s.contains("Alpha"));

        click("Receiver");
        // Going back to WFM brings the hint back.
        click("WFM");
        click("Guide");
        idle(500);
        assertTrue(text(g), text(g).contains("The programme guide comes with DAB"));
    }

    @Test
    public void songLinksOpenSpotifyForTheLiveAndPastSongsUnlessSwitchedOff() {
        open();
        for (int i = 0; i < 3; i++) click("\u25b6\u25b6");
        for (int i = 0; i < 3; i++) click("\u25b6");     // 101.3 MHz
        click("Start");
        View fm = rc.rx.fmPanel().card;
        until(() -> find(fm, "Open in Spotify") != null);
        Screen.click(fm, "Open in Spotify");
        // The link is a spotify:search URI with the artist and title percent-encoded.
        assertEquals("spotify:search:Orchestra%20of%20Dawn%20Symphony%20No.%202", String.valueOf(started()));

        // The next song: the live button follows it, the history row keeps the past one.
        idle(World.TEXT_PERIOD_MS);
        until(() -> text(fm).contains("Lark"));
        Screen.click(fm, "Open in Spotify");
        assertEquals("spotify:search:The%20Lark%20Quartet%20Spring%20Air", String.valueOf(started()));
        click("History");
        idle(500);
        View h = rc.history.view;
        TextView past = find(h, "Gamma Classics: Orchestra of Dawn");
        ViewGroup row = (ViewGroup) past.getParent();
        Screen.click(row, "Open in Spotify");
        assertEquals("spotify:search:Orchestra%20of%20Dawn%20Symphony%20No.%202", String.valueOf(started()));

        // Without the Spotify app, the web search opens.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo web = new ResolveInfo();
        web.activityInfo = new ActivityInfo();
        web.activityInfo.packageName = "browser";
        web.activityInfo.name = "Browser";
        Intent search = new Intent(Intent.ACTION_VIEW, Uri.parse("https://open.spotify.com/search/Orchestra%20of%20Dawn%20Symphony%20No.%202"));
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(search, web);
        Screen.click(row, "Open in Spotify");
        assertEquals(search.getData(), started());

        // Switched off: the live button goes, new history rows come without one.
        click("Settings");
        click("\"Open in Spotify\" song links");
        assertFalse(SongLink.enabled(act));
        click("Receiver");
        idle(World.TEXT_PERIOD_MS);
        until(() -> text(fm).contains("Orchestra"));
        assertNull(find(fm, "Open in Spotify"));
        // These clicks step the dial down to 94.9 MHz.
        for (int i = 0; i < 6; i++) click("\u25c0\u25c0");
        for (int i = 0; i < 4; i++) click("\u25c0");     // 94.9 MHz
        click("History");
        // Three history rows appear, and no row in the history shows a link once the setting is
        // off.
        until(() -> text(h).startsWith("Now playing history (3)|"));
        assertTrue(text(h), text(h).contains("Orchestra"));
        assertNull(find(h, "Open in Spotify"));
    }
}
