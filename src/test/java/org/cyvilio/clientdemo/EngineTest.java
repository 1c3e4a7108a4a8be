/*
 * Drives the RadioController against the stubbed engine, whose stations come from a world file
 * written before each test. That file holds three FM stations at 90.1, 99.7 and 103.5 MHz, and
 * only the middle one has PTY 10 and two RadioText lines. The world.file property is set before
 * World.reset and cleared after each test. Each test calls start, which builds MainActivity,
 * starts playback and idles a second. The test then seeks, scans, sets the sleep timer or stores
 * presets, and checks the dial, the station names and the stored rows.
 */
package org.cyvilio.clientdemo;

import static org.cyvilio.clientdemo.Screen.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.cyvilio.clientdemo.stubs.ShadowRadioNative;
import org.cyvilio.clientdemo.stubs.World;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private ActivityController<MainActivity> ctl;

    /** Two stations above the receiver's first dial (98.0 MHz), one below. */
    @Before
    public void world() throws Exception {
        // deleteOnExit removes the temporary file when the JVM ends.
        File f = File.createTempFile("world", ".txt");
        f.deleteOnExit();
        Files.writeString(f.toPath(), String.join("\n",
                "[fm]", "khz=90100", "pi=D101", "ps=LOW FM", "level=60", "rt=Low FM: morning show",
                "[fm]", "khz=99700", "pi=D202", "ps=NEXT FM", "pty=10", "level=55",
                "rt=Next FM: Amber Lights - Slow Rain", "rt=Next FM: Tin Roof - Long Road",
                "[fm]", "khz=103500", "pi=D303", "ps=HIGH FM", "level=50", ""));
        System.setProperty("world.file", f.getPath());
        World.reset();
    }

    @After
    public void noWorld() {
        System.clearProperty("world.file");
        World.reset();
    }

    private RadioController start() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        RadioController rc = RadioController.instance;
        rc.startPlayback();
        idle(1000);
        return rc;
    }

    private static List<String> historyTexts() {
        List<String> out = new ArrayList<>();
        // Index 7 of each history row is the text line that the assertions compare.
        for (String[] h : RadioNative.rows(RadioNative.history())) out.add(h[7]);
        return out;
    }

    @Test
    public void seekLandsOnTheNextStationAndItsRadioTextFillsTheHistory() {
        RadioController rc = start();
        // The dial starts at 98.0 MHz, so the next station up is 99.7 MHz.
        assertEquals(98.0e6, rc.rx.dialHz(), 1);
        rc.seek(1);
        idle(5000);
        assertEquals(99.7e6, rc.rx.dialHz(), 1);
        assertEquals("NEXT FM", rc.str("name"));
        // activity returns to 0 once the seek has finished.
        assertEquals(0, rc.activity());
        // The line on air first, then the next one once it has come on air.
        List<String> first = historyTexts();
        assertEquals(1, first.size());
        // One text period later the second RadioText line is on air; new entries go first, so the
        // earlier line moves to index 1.
        idle(World.TEXT_PERIOD_MS);
        List<String> now = historyTexts();
        assertEquals(2, now.size());
        assertTrue(now.contains("Next FM: Amber Lights - Slow Rain"));
        assertTrue(now.contains("Next FM: Tin Roof - Long Road"));
        assertEquals(first.get(0), now.get(1));
    }

    @Test
    public void seekDownWrapsPastTheBandEdge() {
        RadioController rc = start();
        // From 98.0 MHz the seek lands on 90.1; the next seek down finds nothing below, wraps to
        // 103.5, and gets a longer idle because it crosses the band.
        rc.seek(-1);
        idle(3000);
        assertEquals(90.1e6, rc.rx.dialHz(), 1);
        rc.seek(-1);
        idle(8000);
        assertEquals(103.5e6, rc.rx.dialHz(), 1);
        assertEquals("HIGH FM", rc.str("name"));
    }

    @Test
    public void sleepTimerFadesThenTurnsTheRadioOff() {
        RadioController rc = start();
        // With a 60 s timer the fade starts at 40 s, so at 50 s the gain is about half, and by 61
        // s the receiver has stopped.
        rc.setSleep(60);
        idle(50_000);
        // The last 20 s fade the gain out.
        assertTrue(rc.rx.running != 0);
        assertTrue(AudioOut.radioGain > 0.3f && AudioOut.radioGain < 0.7f);
        idle(11_000);
        assertEquals(0, rc.rx.running);
    }

    @Test
    public void presetsKeepTheirOrderAcrossARestartInTheFirstMinute() {
        RadioController rc = start();
        rc.seek(1);
        idle(3000);
        // The first seek lands on NEXT FM at 99.7 MHz; the second lands on HIGH FM at 103.5 MHz,
        // and both are stored on slot 0.
        rc.storePreset(0);
        rc.seek(1);
        idle(5000);
        // Stored on preset 1: it moves before the first one.
        rc.storePreset(0);
        ctl.pause().stop().destroy();
        // A new process: the engine forgets everything but what the app saved.
        ShadowRadioNative.reset();
        rc = start();
        List<String> names = new ArrayList<>();
        for (RadioNative.Station s : rc.favouriteStations()) names.add(s.name);
        assertEquals(List.of("HIGH FM", "NEXT FM"), names);
        // After the reset, only the two stored stations are back in this view of the engine.
        assertEquals(2, RadioNative.stations(RadioNative.view(0, RadioNative.SORT_AZ, -1, false, true, "")).size());
        String bar = text(ctl.get().getWindow().getDecorView());
        // The preset bar numbers slots from 1 and shows a dash for the empty third slot.
        assertTrue(bar, bar.contains("|1 HIGH FM|2 NEXT FM|3 –|"));
    }

    @Test
    public void scanStoresTheBandThenPtySearchFindsTheType() {
        RadioController rc = start();
        // With fastScan off, the slower full scan runs, and the 12 s idle lets it cover the band.
        rc.fastScan = false;
        rc.scanOrCancel();
        idle(12_000);
        assertEquals(0, rc.activity());
        assertEquals(3, RadioNative.stations(RadioNative.view(RadioNative.BAND_FM, RadioNative.SORT_FREQ, -1, false, false, "")).size());
        // Back on the first station found.
        assertEquals(90.1e6, rc.rx.dialHz(), 1);
        // Only NEXT FM carries PTY 10, so the search from 90.1 MHz lands on 99.7 MHz.
        rc.ptySearch(10);
        idle(8000);
        assertEquals(99.7e6, rc.rx.dialHz(), 1);
    }
}
