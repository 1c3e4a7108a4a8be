/*
 * Robolectric tests that start MainActivity against a freshly reset stub World and begin playback
 * before each test. After each test, they clear the static audio hooks and tear the activity down.
 * One test records from the radio bar and checks the WAV header against the file length and the
 * recorded time. The other checks that the caption ring first receives radio audio, then the test
 * WAV at its gain in place of it.
 */
package org.cyvilio.clientdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

import org.cyvilio.clientdemo.stubs.World;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioOutTest {
    private ActivityController<MainActivity> ac;
    private RadioController rc;

    @Before
    public void playing() throws InterruptedException {
        World.reset();
        ac = Robolectric.buildActivity(MainActivity.class).setup();
        rc = RadioController.instance;
        rc.startPlayback();
        // Gives the receiver half a second of simulated time so that running is set before the
        // assertion.
        run(500);
        assertTrue("the receiver runs", rc.rx.running != 0);
    }

    @After
    public void off() {
        // CaptionRing and AudioOut.testWav are static, so they are reset here so they do not leak
        // into the next test.
        CaptionRing.enable(false);
        AudioOut.testWav = null;
        ac.pause().stop().destroy();
    }

    /** Advances the clock in steps and lets the audio thread catch up with each. */
    private static void run(long ms) throws InterruptedException {
        // Runs 50 ms of main-looper time, then sleeps 10 ms of real time, so the background audio
        // thread keeps pace. The final 300 ms sleep lets it drain.
        for (long t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        Thread.sleep(300);
    }

    /**
     * Searches depth first and returns the first Button whose text starts with prefix, checking
     * children before the view itself.
     */
    private static Button button(View v, String prefix) {
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), prefix);
                if (b != null) return b;
            }
        return v instanceof Button && ((Button) v).getText().toString().startsWith(prefix) ? (Button) v : null;
    }

    @Test
    public void recordingFromTheRadioBarLeavesAWavAsLongAsTheTimeRecorded() throws Exception {
        Button rec = button(rc.bar.view, "● Record");
        assertNotNull(rec);
        rec.performClick();
        run(3000);
        rec.performClick();
        File[] wavs = RadioController.recordingsDir(ac.get()).listFiles();
        assertNotNull(wavs);
        assertEquals(1, wavs.length);
        try (RandomAccessFile f = new RandomAccessFile(wavs[0], "r")) {
            byte[] head = new byte[44];
            f.readFully(head);
            java.nio.ByteBuffer h = java.nio.ByteBuffer.wrap(head).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            assertEquals("RIFF", new String(head, 0, 4, "US-ASCII"));
            // The RIFF size at offset 4 is the file length minus 8. Offset 22 holds the channel
            // count, offset 24 the sample rate, and offset 40 the data size, which is everything
            // after the 44-byte header.
            assertEquals(f.length() - 8, h.getInt(4));
            assertEquals(2, h.getShort(22));
            assertEquals(48000, h.getInt(24));
            long dataBytes = f.length() - 44;
            assertEquals(dataBytes, h.getInt(40));
            // Each frame is 4 bytes (two 16-bit channels), so 3 s is 576,000 bytes, and 576,000 /
            // 4 / 48,000 = 3.0. The tolerance of 0.4 s absorbs the stepping of run().
            double seconds = dataBytes / 4.0 / 48000;
            assertEquals(3.0, seconds, 0.4);
        }
        assertEquals(1, rc.recordings().size());
    }

    @Test
    public void captionsReceiveTheRadioAndThenTheTestWavInItsPlace() throws Exception {
        // Steps by the difference from the current dial, which lands exactly on 94.9 MHz.
        rc.rx.step(94.9e6 - rc.rx.dialHz());
        run(300);
        CaptionRing.enable(true);
        run(500);
        short[] got = new short[48000];
        int n = CaptionRing.read(got, got.length);
        assertTrue("about 0.5 s of radio: " + n, n > 12000);
        int peak = 0;
        for (int i = 0; i < n; i++) peak = Math.max(peak, Math.abs(got[i]));
        assertTrue("the station's tone", peak > 100);

        // Every sample is 15,000, and testGain 2 makes each one 30,000. The count below looks only
        // for that value, so it excludes radio samples.
        short[] wav = new short[4800 * 2];
        java.util.Arrays.fill(wav, (short) 15000);
        AudioOut.testGain = 2f;
        AudioOut.testWav = wav;
        run(300);
        // Waits up to 50 × 100 ms = 5 s for AudioOut to set testWav back to null, which marks the
        // WAV as fully played.
        for (int i = 0; i < 50 && AudioOut.testWav != null; i++) Thread.sleep(100);
        assertEquals("the test WAV ends", null, AudioOut.testWav);
        n = CaptionRing.read(got, got.length);
        int played = 0;
        for (int i = 0; i < n; i++) if (got[i] == 30000) played++;
        assertEquals("the whole test WAV at its gain in place of the radio", 4800, played);
    }
}
