/*
 * Robolectric tests that drive ReceiverPanel through its on-screen controls against the simulated
 * world in the stubs: WFM playback with station names on the card, retuning by a tap on the
 * spectrum, the fast FM scan, stopping that scan by leaving WFM, DAB service selection, and
 * restoring mode and dial when the activity is created again. The world is reset before each test.
 * `open` builds the activity, waits, and then takes the panel from the controller the activity
 * created. State is checked both in the panel's text and in the stub's `World.Tuned`.
 */
package org.cyvilio.clientdemo;

import static org.cyvilio.clientdemo.Screen.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.cyvilio.clientdemo.stubs.World;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReceiverPanelTest {
    private ActivityController<MainActivity> ac;
    private View root;
    private ReceiverPanel rx;

    @Before
    public void freshWorld() { World.reset(); }

    private void open() {
        ac = Robolectric.buildActivity(MainActivity.class).setup();
        root = ac.get().getWindow().getDecorView();
        idle(300);
        assertNotNull("RadioController made by MainActivity", RadioController.instance);
        // Read again on every `open`, so after the activity is recreated the panel belongs to the
        // new controller.
        rx = RadioController.instance.rx;
    }

    @Test
    public void startInWfmPlaysTheStationAtTheDialWithItsRds() {
        open();
        press(root, "\u25c0\u25c0", 3);     // 98.0 -> 95.0 MHz
        press(root, "\u25c0", 1);            // -> 94.9 MHz
        press(root, "Start", 1);
        // Waits for the card to show the station's long name before checking the stream.
        until(() -> text(rx.fmPanel().card).contains("Beta News"));
        assertTrue(World.Tuned.streaming);
        assertEquals(94.9e6, World.Tuned.dialHz(), 1);
        String card = text(rx.fmPanel().card);
        // The card shows both "BETA NWS" and "Beta News".
        assertTrue(card, card.contains("BETA NWS"));
        assertTrue(card, card.contains("Beta News"));

        press(root, "Stop", 1);
        idle(200);
        assertFalse(World.Tuned.streaming);
        // Stop ends the stub stream and sets `running` to 0.
        assertEquals(0, rx.running);
    }

    @Test
    public void tapOnTheSpectrumRetunes() {
        open();
        press(root, "\u25b6\u25b6", 3);     // 98.0 -> 101.0 MHz
        press(root, "Start", 1);
        idle(1000);
        SpectrumView s = first(rx.view, SpectrumView.class);
        assertNotNull(s);
        // Setup has laid out the view, so the touch position below can be derived from its width.
        assertTrue("spectrum laid out", s.getWidth() > 0);
        // A frame on screen brings the view to the new centre.
        s.draw(new Canvas(Bitmap.createBitmap(s.getWidth(), s.getHeight(), Bitmap.Config.ARGB_8888)));
        // Unzoomed, the view spans 2 MHz around the centre: 101.3 MHz lies at 65 % of the width.
        float x = s.getWidth() * 0.65f, y = s.getHeight() * 0.2f;
        // With a 2 MHz span around 101.0 MHz, the view covers 100.0 to 102.0, and 101.3 lies at
        // (101.3 − 100.0) / 2 = 0.65 of the width.
        long t = SystemClock.uptimeMillis();
        // A down followed by an up 50 ms later at the same point, which makes a tap.
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        until(() -> text(rx.fmPanel().card).contains("GAMMA"));
        // The tuned frequency must be within 50 kHz of 101.3 MHz.
        assertEquals(101.3e6, World.Tuned.dialHz(), 50e3);
        String card = text(rx.fmPanel().card);
        assertTrue(card, card.contains("GAMMA"));
    }

    @Test
    public void scanFmFillsTheStationListThroughTheFastScan() {
        open();
        press(root, "Start", 1);
        idle(500);
        press(root, "Scan FM", 1);
        until(() -> text(rx.fmPanel().stations).contains("GAMMA"));
        // "3 found" matches the three names checked next.
        assertTrue(text(rx.view), text(rx.view).contains("Fast scan done: 3 found"));
        String list = text(rx.fmPanel().stations);
        for (String ps : new String[]{"ALPHA FM", "BETA NWS", "GAMMA"})
            assertTrue(list, list.contains(ps));
    }

    @Test
    public void leavingWfmStopsTheFastScan() {
        open();
        press(root, "Start", 1);
        idle(500);
        press(root, "Scan FM", 1);
        // NFM is pressed only 60 ms after the scan starts, while it is still running.
        idle(60);
        press(root, "NFM", 1);
        idle(500);
        assertTrue(text(rx.view), text(rx.view).contains("Fast scan stopped"));
        assertEquals(RxNative.NFM, World.Tuned.mode);
        // Leaving WFM stops only the scan; the receiver keeps streaming in NFM.
        assertTrue(World.Tuned.streaming);
    }

    @Test
    public void dabPlaysAServiceOfTheWorldsEnsemble() {
        open();
        // No ensemble known yet: the mode switch starts the receiver and the wide scan.
        press(root, "DAB", 1);
        until(() -> World.Tuned.dabSid != 0);
        idle(1000);
        World.Dab ens = World.get().dab.get(0);
        assertTrue(World.Tuned.dab);
        // The tuned frequency is the centre of the block named by the ensemble's channel.
        assertEquals(DabNative.channelHz(DabPanel.findBlock(ens.channel)), World.Tuned.dabHz, 1);
        World.Service svc = World.get().service(World.Tuned.dabSid);
        assertNotNull("a service is selected", svc);
        // The selected service belongs to the tuned ensemble, and the card shows its label.
        assertEquals(ens, svc.ensemble);
        String card = text(rx.dabPanel().card);
        assertTrue(card, card.contains(svc.label));
    }

    @Test
    public void modeAndDialAreRestoredAtStart() {
        open();
        press(root, "NFM", 1);
        press(root, "\u25b6", 2);           // + 2 x 12.5 kHz
        // Tearing the activity down fully makes the next `open` build a new controller, which must
        // restore the mode and the dial.
        ac.pause().stop().destroy();
        open();
        assertEquals(RxNative.NFM, rx.mode);
        assertFalse(rx.dabOn);
        // From the starting 98.0 MHz, two steps of 12.5 kHz give 98.025 MHz.
        assertEquals(98.025e6, rx.dialHz(), 1);
        press(root, "DAB", 1);
        ac.pause().stop().destroy();
        open();
        // DAB mode is restored the same way.
        assertTrue(rx.dabOn);
    }
}
