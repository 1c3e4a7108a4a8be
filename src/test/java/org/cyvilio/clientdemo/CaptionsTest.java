/*
 * Robolectric tests of live captions: each test opens MainActivity on the settings tab, presses
 * controls by their text through Screen helpers, and plays the speech recogniser's part with
 * ShadowSpeechRecognizer triggers. The app asks the recogniser which languages it supports before
 * using one, so support must answer that check before any recognition starts. playBeta tunes to
 * 94.9 MHz and starts playback so that captions have a station. AudioOut.testWav is static state
 * that the WAV test fills, so close clears it after every test.
 */
package org.cyvilio.clientdemo;

import static org.cyvilio.clientdemo.Screen.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionSupport;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.cyvilio.clientdemo.stubs.World;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class CaptionsTest {
    private ActivityController<MainActivity> ac;
    private View root;
    private RadioController rc;

    @Before
    public void open() {
        World.reset();
        // The "tab" extra chooses the starting tab, and setup runs the activity through create,
        // start and resume.
        ac = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("tab", "settings")).setup();
        root = ac.get().getWindow().getDecorView();
        // Posted startup work runs during this idle, before the shared controller instance is
        // read.
        idle(300);
        rc = RadioController.instance;
    }

    @After
    public void close() {
        ac.pause().stop().destroy();
        // testWav is static, so leaving it set would carry loaded audio into the next test.
        AudioOut.testWav = null;
    }

    private void click(String s) { Screen.click(root, s); }

    private static ShadowSpeechRecognizer recogniser() {
        // Always takes the most recently created recogniser, so a recogniser the app builds later
        // is the one these calls reach.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /** The recogniser's answer to the language check. */
    private static void support(List<String> installed, List<String> supported) {
        // Builds the RecognitionSupport result the app is waiting for and delivers it; the idle
        // lets the app's callback run on the main looper.
        recogniser().triggerSupportResult(new RecognitionSupport.Builder()
                .setInstalledOnDeviceLanguages(installed).setSupportedOnDeviceLanguages(supported).build());
        idle(100);
    }

    private static Bundle said(String text) {
        Bundle b = new Bundle();
        // A one-element list under RESULTS_RECOGNITION makes the text the only hypothesis the app
        // can read.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return b;
    }

    private void playBeta() {
        // step takes an offset, so subtracting the current dial lands exactly on 94.9 MHz wherever
        // the dial started.
        rc.rx.step(94.9e6 - rc.rx.dialHz());
        rc.startPlayback();
        idle(1000);
    }

    @Test
    public void captionsTranscribeTheStationIntoTheTranscriptAndTheDayFile() throws Exception {
        click("Live captions:");
        click("Also save the captions");
        click("English (United Kingdom)");
        // This first answer fills the language dialog, and clickOnItem(2) picks the entry that the
        // next line finds as en-US.
        support(List.of("en-US"), List.of("de-DE", "en-GB"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertNotNull(find(root, "English (United States)  (en-US)"));

        playBeta();
        assertTrue(text(rc.captions.panel).contains("Checking the speech model"));
        // The check made after playback starts reports en-US as installed, so recognition starts
        // in en-US, which EXTRA_LANGUAGE on the last intent confirms.
        support(List.of("en-US"), List.of());
        idle(500);
        assertEquals("en-US", recogniser().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recogniser().triggerOnRmsChanged(1f);
        // A partial result shows as the live line at the end of the panel.
        recogniser().triggerOnPartialResults(said("good morning"));
        idle(500);
        assertTrue(text(rc.captions.panel).endsWith("|good morning|"));
        // A segment result becomes a finished line under the Transcript heading.
        recogniser().triggerOnSegmentResults(said("good morning from the news desk"));
        idle(500);
        assertTrue(text(rc.captions.panel).contains("Transcribing|Transcript|good morning from the news desk|"));

        // The captionsTranscript extra opens a dialog that lists the transcript lines under the
        // station name.
        ac.get().onNewIntent(new Intent().putExtra("captionsTranscript", true));
        String shown = text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("BETA NWS|") && shown.contains("  good morning from the news desk|"));
        // The day file is written off the main thread, so the test waits before listing the
        // directory.
        Thread.sleep(300);
        File[] days = rc.captions.dir().listFiles();
        assertEquals(1, days.length);
        // Only one day file exists, and each line ends with the station in brackets followed by
        // the text.
        assertTrue(Files.readString(days[0].toPath()).endsWith("  [BETA NWS]  good morning from the news desk\n"));
    }

    @Test
    public void aLanguageTheRecogniserLacksFailsUntilRetried() {
        // No language is picked here, so captions use en-GB, as the failure text below shows.
        click("CC");
        playBeta();
        support(List.of("en-US"), List.of("en-US"));
        String strip = text(rc.captions.panel);
        assertTrue(strip, strip.contains("en-GB is not available for on-device recognition on this phone (installed: en-US)"));
        // Retry runs the language check again, and this time en-GB is reported as installed, so
        // the recogniser starts.
        click("Retry");
        idle(500);
        assertTrue(text(rc.captions.panel).contains("Checking the speech model"));
        support(List.of("en-GB"), List.of());
        idle(500);
        assertTrue(text(rc.captions.panel).contains("Starting the speech recogniser"));
    }

    @Test
    public void testWavBroadcastLoadsAWavFromTheFilesDirectoryOnly() throws Exception {
        File dir = ac.get().getExternalFilesDir(null);
        // The buffer holds a 44-byte WAV header and 1600 data bytes, that is 800 16-bit samples at
        // 8000 Hz mono, or 0.1 s.
        ByteBuffer b = ByteBuffer.allocate(44 + 1600).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x46464952).putInt(36 + 1600).putInt(0x45564157).putInt(0x20746D66).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).putInt(0x61746164).putInt(1600);
        while (b.hasRemaining()) b.putShort((short) 1000);
        Files.write(new File(dir, "speech.wav").toPath(), b.array());
        // The same file is also written one level above the files directory.
        Files.write(new File(dir.getParentFile(), "outside.wav").toPath(), b.array());
        Intent it = new Intent().setClassName(ac.get(), RadioAutomation.class.getName());

        // A name that climbs out with ".." must not load; the sleep gives any background load time
        // to finish before the null check.
        ac.get().sendBroadcast(new Intent(it).putExtra("captionsWav", "../outside.wav"));
        idle(100);
        Thread.sleep(500);
        assertNull(AudioOut.testWav);
        ac.get().sendBroadcast(new Intent(it).putExtra("captionsWav", "speech.wav"));
        idle(100);
        // The loop polls for up to 2 s while the load runs in the background.
        for (int i = 0; i < 20 && AudioOut.testWav == null; i++) Thread.sleep(100);
        // 0.1 s of 8 kHz mono: 4800 stereo frames at 48 kHz.
        assertEquals(9600, AudioOut.testWav.length);
        // A sample in the middle of the buffer still reads 1000, so conversion passed the constant
        // level through unchanged.
        assertEquals(1000, AudioOut.testWav[4801]);
    }
}
