/*
 * Tests the FM card's settings and details, the preset stars in the station list, cancelling a
 * scan, and the intent extras that drive the radio, all against a stubbed World reset before each
 * test. open builds MainActivity on a named tab and reads the controller. The restart test calls
 * open a second time after destroying the first activity, so the second activity reads the
 * preferences the first one saved. broadcast addresses RadioAutomation and carries admin extras
 * such as addFm and clearStations. Sent to the activity through onNewIntent, clearStations is
 * refused, while play, preset, pty, scan and cancel take effect.
 */
package org.cyvilio.clientdemo;

import static org.cyvilio.clientdemo.Screen.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.cyvilio.clientdemo.stubs.World;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FmAndExtrasTest {
    private ActivityController<MainActivity> ac;
    private View root;
    private RadioController rc;

    @Before
    public void freshWorld() { World.reset(); }

    private void open(String tab) {
        Context ctx = RuntimeEnvironment.getApplication();
        // The "tab" extra picks the tab the activity opens on.
        ac = Robolectric.buildActivity(MainActivity.class,
                new Intent(ctx, MainActivity.class).putExtra("tab", tab)).setup();
        root = ac.get().getWindow().getDecorView();
        idle(300);
        rc = RadioController.instance;
    }

    private void click(String s) { Screen.click(root, s); }

    private void playAt(double hz) {
        // The step is relative, so this lands exactly on hz.
        rc.rx.step(hz - rc.rx.dialHz());
        rc.startPlayback();
        idle(2000);
    }

    private void broadcast(Intent it) {
        // setClassName makes the broadcast explicit to RadioAutomation, and the idle lets its
        // handling run.
        ac.get().sendBroadcast(it.setClassName(ac.get(), RadioAutomation.class.getName()));
        idle(100);
    }

    /** Plays hz and opens the FM card's Details and Advanced RDS: the card's text. */
    private String detailsAt(FmPanel fm, double hz) {
        playAt(hz);
        // Section toggles read with a right-pointing triangle when closed and a down-pointing one
        // when open, as the closing clicks further down show.
        click("\u25b8 Details");
        click("\u25b8 Advanced RDS");
        idle(300);
        return text(fm.card);
    }

    @Test
    public void fmSettingsAreKeptAcrossARestartAndHandedToTheEngine() {
        open("settings");
        // Each click toggles a box: the first five end up off and the analyser ends up on, as the
        // asserts after the restart show.
        for (String box : new String[]{"Stereo", "RDS", "Noise blanker", "Adaptive IF", "Multipath EQ", "RDS analyser"})
            click(box);
        // These choices come back as region 0 and 50 µs de-emphasis in the new activity.
        click("RDS (Europe)");
        click("De-emphasis 50");
        ac.pause().stop().destroy();

        open("receiver");
        FmPanel fm = rc.rx.fmPanel();
        assertFalse(fm.stereo || fm.rds || fm.nb || fm.adaptiveIf || fm.ceq);
        assertTrue(fm.measure);
        assertEquals(0, fm.region);
        assertEquals(50, fm.deemphUs);
        String card = detailsAt(fm, 94.9e6);
        assertTrue(card, card.contains("MONO (forced)|RDS off|"));
        assertTrue(card, card.contains("RDS is switched off"));
        assertTrue(card, card.contains("NB off  IF off  CEQ off"));
        assertTrue(card, card.contains("analyser  on"));
    }

    @Test
    public void detailsAndAdvancedRdsShowTheStationsRds() {
        open("receiver");
        FmPanel fm = rc.rx.fmPanel();
        String card = detailsAt(fm, 94.9e6);
        // RDS fields are padded into columns, and PTY is named in its RBDS form.
        assertTrue(card, card.contains("ECC       E1  United Kingdom\nPTY       1 News (RBDS)"));
        assertTrue(card, card.contains("PI        C302 (49922)"));
        assertTrue(card, card.contains("raw groups") && card.contains("0A  PS BETA NWS"));
        // GAMMA comes in weaker: its lost groups show a tag and no text.
        rc.rx.step(101.3e6 - rc.rx.dialHz());
        idle(3000);
        card = text(fm.card);
        // A lost group shows as "----" with no decoded text.
        assertTrue(card, card.contains("\n    ----  \n") && card.contains("0A  PS GAMMA"));
        click("\u25be Details");
        click("\u25be Advanced RDS");
        idle(300);
        card = text(fm.card);
        // Closing both toggles hides the ECC line and the raw groups.
        assertFalse(card, card.contains("ECC") || card.contains("raw groups"));
    }

    @Test
    public void stationsListStarTogglesAPresetAndATapTunes() {
        open("receiver");
        // addFm takes entries separated by ';', each holding kHz, PI and name.
        broadcast(new Intent().putExtra("addFm", "88600,C201,ALPHA FM;101300,C403,GAMMA"));
        idle(1500);
        FmPanel fm = rc.rx.fmPanel();
        ((View) star(fm).getParent()).performClick();
        idle(2000);
        assertEquals(101.3e6, rc.rx.dialHz(), 1);
        assertTrue(text(fm.card), text(fm.card).contains("GAMMA"));
        // Heard now but no preset: the star is empty, and a tap stores it.
        assertEquals("\u2606", star(fm).getText().toString());
        star(fm).performClick();
        assertEquals("GAMMA", rc.favouriteStations().get(0).name);
        assertEquals("\u2605", star(fm).getText().toString());
        star(fm).performClick();
        assertEquals(0, rc.favouriteStations().size());
    }

    /** The star of GAMMA's row in the FM panel's station list. */
    private static TextView star(FmPanel fm) {
        // The star is child 0 of the row that holds the GAMMA label.
        return (TextView) ((ViewGroup) find(fm.stations, "GAMMA").getParent()).getChildAt(0);
    }

    @Test
    public void scanFmPressedAgainCancelsTheFastScan() {
        open("receiver");
        playAt(98.0e6);
        click("Scan FM");
        idle(200);
        click("Stop");      // the same button, relabelled while the scan runs
        idle(5000);
        assertEquals(0, rc.activity());
        assertNotNull(find(rc.bar.view, "Scan FM"));
        assertNotNull(find(rc.rx.view, "Fast scan stopped"));
        // The scan was cancelled before it covered the band, so fewer than three stations are
        // stored.
        assertTrue(RadioNative.stations(RadioNative.view(RadioNative.BAND_FM, RadioNative.SORT_AZ, -1, false, false, "")).size() < 3);
    }

    @Test
    public void activityExtrasAndAutomationBroadcastDriveTheRadio() {
        open("receiver");
        MainActivity act = ac.get();
        broadcast(new Intent().putExtra("addFm", "88600,C201,ALPHA FM;94900,C302,BETA NWS;101300,C403,GAMMA")
                .putExtra("fav", "gamma").putExtra("af", false).putExtra("eonTa", false).putExtra("badges", false));
        assertEquals(3, RadioNative.stations(RadioNative.view(0, RadioNative.SORT_AZ, -1, false, false, "")).size());
        assertEquals("GAMMA", rc.favouriteStations().get(0).name);
        assertFalse(rc.af || rc.eonTa);
        assertFalse(act.getSharedPreferences("radio", Context.MODE_PRIVATE).getBoolean("eonTa", true));
        assertFalse(act.getSharedPreferences("receiver", Context.MODE_PRIVATE).getBoolean("rxBadges", true));

        // Admin extras are refused on the activity.
        act.onNewIntent(new Intent().putExtra("clearStations", true).putExtra("play", "beta"));
        idle(2000);
        assertEquals(3, RadioNative.stations(RadioNative.view(0, RadioNative.SORT_AZ, -1, false, false, "")).size());
        // The play extra is still honoured: the dial is on BETA at 94.9 MHz and the receiver is
        // running.
        assertEquals(94.9e6, rc.rx.dialHz(), 1);
        assertTrue(rc.rx.running != 0);

        // Preset numbers count from 1, as on the bar, so 1 selects GAMMA, the only favourite.
        act.onNewIntent(new Intent().putExtra("preset", 1));
        idle(2000);
        assertEquals(101.3e6, rc.rx.dialHz(), 1);
        // PTY 1 (News) searching up wraps round to 94.9 MHz.
        act.onNewIntent(new Intent().putExtra("pty", 1));
        idle(8000);
        assertEquals(94.9e6, rc.rx.dialHz(), 1);
        assertEquals(0, rc.activity());

        // The engine's own scan, cancelled: back where it started.
        act.onNewIntent(new Intent().putExtra("fastScan", false).putExtra("scan", true));
        idle(1000);
        assertFalse(rc.fastScan);
        assertTrue(rc.activity() != 0);
        assertTrue(rc.rx.dialHz() != 94.9e6);
        act.onNewIntent(new Intent().putExtra("cancel", true));
        idle(500);
        assertEquals(0, rc.activity());
        assertEquals(94.9e6, rc.rx.dialHz(), 1);

        broadcast(new Intent().putExtra("record", true));
        // A second record=true does not toggle recording off.
        broadcast(new Intent().putExtra("record", true));
        assertTrue("a second record=true keeps recording", AudioOut.recording);
        // record=false stops recording, and share starts a chooser whose inner intent carries the
        // file name as its subject.
        broadcast(new Intent().putExtra("record", false).putExtra("share", true));
        assertEquals(1, rc.recordings().size());
        Intent chooser = shadowOf(act).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(rc.recordings().get(0).getName(), send.getStringExtra(Intent.EXTRA_SUBJECT));

        assertTrue(RadioNative.rows(RadioNative.history()).size() > 0);
        // Stopped first: a station on air would be heard and stored again at once.
        rc.stopPlayback();
        // The admin extras clear history and stations and turn background play off.
        broadcast(new Intent().putExtra("clearHistory", true).putExtra("clearStations", true).putExtra("bgPlay", false));
        assertEquals(0, RadioNative.rows(RadioNative.history()).size());
        assertEquals(0, RadioNative.stations(RadioNative.view(0, RadioNative.SORT_AZ, -1, false, false, "")).size());
        assertFalse(rc.bgPlay);
    }
}
