package org.cyvilio.clientdemo;

import static org.cyvilio.clientdemo.Screen.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.cyvilio.clientdemo.stubs.World;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Traffic announcements, AF switching and DAB-to-FM following, as the engine reports them. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementsTest {
    private View root;

    /** A world of these lines; the receiver starts on 98.0 MHz, and a seek down lands on 90.1. */
    private RadioController open(String... world) throws Exception {
        File f = File.createTempFile("world", ".txt");
        f.deleteOnExit();
        Files.writeString(f.toPath(), String.join("\n", world) + "\n");
        System.setProperty("world.file", f.getPath());
        World.reset();
        root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        RadioController rc = RadioController.instance;
        rc.startPlayback();
        idle(1000);
        rc.seek(-1);
        idle(3000);
        assertEquals(90.1e6, rc.rx.dialHz(), 1);
        return rc;
    }

    /** Runs the app until the world clock reads ms. */
    private static void runTo(long ms) { idle(Math.max(0, ms - SystemClock.uptimeMillis())); }

    @After
    public void noWorld() {
        System.clearProperty("world.file");
        World.reset();
    }

    @Test
    public void eonTrafficAnnouncementPlaysOnTheLinkedStationUntilTheBannerIsTapped() throws Exception {
        RadioController rc = open("[fm]", "khz=90100", "pi=D101", "ps=LOW FM", "level=60", "eon=D202",
                "[fm]", "khz=99700", "pi=D202", "ps=NEXT FM", "tp=1", "level=55", "ta=10-40");
        until(() -> find(root, "Traffic:") != null);
        TextView banner = find(root, "Traffic:");
        assertEquals("Traffic: NEXT FM   +6 dB   (tap to return)", banner.getText().toString());
        assertEquals(99.7e6, rc.rx.dialHz(), 1);

        banner.performClick();
        idle(3000);
        // Back to the programme, and the dismissed announcement stays away while it is on air.
        assertEquals(90.1e6, rc.rx.dialHz(), 1);
        assertNull(find(root, "Traffic:"));
        assertTrue(text(root), text(root).contains("Announcement ended, back to the programme"));
    }

    @Test
    public void fadingTransmitterSwitchesToItsAfThenAWeakDabServiceFollowsToFmAndBack() throws Exception {
        // The regional variant is stronger, but the regional lock keeps AF on the same PI.
        RadioController rc = open("[fm]", "khz=90100", "pi=D101", "ps=LOW FM", "level=60", "fade=5-20:10",
                "[fm]", "khz=95500", "pi=D101", "ps=LOW FM", "level=30",
                "[fm]", "khz=104100", "pi=D501", "ps=LOW R5", "level=50",
                "[dab]", "channel=12B", "eid=D0D0", "label=Test Mux", "level=4", "fade=30-45:1",
                "[service]", "sid=D0DA", "label=Low Digital", "bitrate=96", "fm=D101");
        until(() -> rc.rx.dialHz() != 90.1e6);
        assertEquals(95.5e6, rc.rx.dialHz(), 1);
        assertTrue(text(root), text(root).contains("AF: 90.1 \u2192 95.5 MHz (better signal)"));

        click(root, "DAB");
        until(() -> World.Tuned.dabSid == 0xD0DA);
        runTo(30_000);
        until(() -> !rc.rx.dabOn);
        // The transmitter is back from its fade: the link's strongest.
        assertEquals(90.1e6, rc.rx.dialHz(), 1);
        assertTrue(text(root), text(root).contains("DAB weak: following on FM 90.1 MHz"));
        assertTrue(text(root), text(root).contains("FM\u2194DAB"));

        runTo(45_000);
        until(() -> rc.rx.dabOn);
        idle(1000);
        assertEquals(0xD0DA, World.Tuned.dabSid);
        assertTrue(text(root), text(root).contains("Back on DAB"));
    }
}
