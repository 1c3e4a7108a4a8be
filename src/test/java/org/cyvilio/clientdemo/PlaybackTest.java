/*
 * Robolectric tests of playback around MainActivity: presets and media-session skips, the
 * foreground PlaybackService and its notification actions, audio focus and headphone unplugging,
 * recordings shared through the content provider, the provider's path limits, and the sleep timer.
 * The simulated world is reset before each test, and `open` or `play` must run first because they
 * set `ac`, `root` and `rc`. `find` matches on text prefixes, so labels with changing tails such
 * as counts or names can still be looked up. `session` uses reflection to reach the controller's
 * MediaSession and calls its binder callback the way the system does for a media button.
 */
package org.cyvilio.clientdemo;

import static org.cyvilio.clientdemo.Screen.*;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.cyvilio.clientdemo.stubs.World;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Set by `open`; null until a test calls it.
     */
    private ActivityController<MainActivity> ac;
    private RadioController rc;
    private View root;

    /**
     * Stub state is read through static members such as `World.Tuned`, so it is reset so one test
     * cannot affect the next.
     */
    @Before
    public void freshWorld() { World.reset(); }

    private void open(Intent it) {
        ac = Robolectric.buildActivity(MainActivity.class, it).setup();
        root = ac.get().getWindow().getDecorView();
        rc = RadioController.instance;
        idle(300);
    }

    /** Opens the app and starts the receiver from its Start button (98.0 MHz, no station). */
    private void play() {
        open(null);
        click("Start");
        idle(1000);
    }

    /** The shown view whose text starts with s. */
    private static TextView find(View v, String s) {
        // `isShown` also requires every ancestor to be visible.
        if (!v.isShown()) return null;
        // Children are searched before the node itself, so the deepest match is returned.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        // A prefix match: "Recordings (1," finds "Recordings (1, …" whatever follows.
        return v instanceof TextView && ((TextView) v).getText().toString().startsWith(s) ? (TextView) v : null;
    }

    private TextView view(String s) {
        TextView t = find(root, s);
        assertNotNull(s, t);
        return t;
    }

    private void click(String s) { view(s).performClick(); idle(50); }

    /**
     * Seeking gets a longer wait than a plain click so the search can finish.
     */
    private void seek(String button) { click(button); idle(3000); }

    /**
     * Hz to MHz, for example 94.9e6 becomes 94.9.
     */
    private double mhz() { return rc.rx.dialHz() / 1e6; }

    /** What the system calls on the session for a media button or a controller's skip. */
    private void session(String call) throws Exception {
        // Depends on the private field names "session" in RadioController and "mCbStub" in
        // MediaSession; renaming either makes this lookup throw.
        Field f = RadioController.class.getDeclaredField("session");
        f.setAccessible(true);
        Field stub = MediaSession.class.getDeclaredField("mCbStub");
        stub.setAccessible(true);
        Object cb = stub.get(f.get(rc));
        // Calls the stub's method with a caller package and two ints, as a binder call from the
        // system would.
        cb.getClass().getMethod(call, String.class, int.class, int.class).invoke(cb, "com.android.systemui", 1, 1000);
        idle(3000);
    }

    @Test
    public void presetsAreStoredByLongPressPlayedByTapAndSteppedByTheMediaSession() throws Exception {
        play();
        click("1 –");          // empty: a hint only
        // No presets yet: previous and next seek.
        session("onPrevious");
        // With nothing stored, previous seeks down from 98.0 to 94.9 and next seeks up to 101.3,
        // passing the empty 98.0.
        assertEquals(94.9, mhz(), 1e-6);
        session("onNext");
        assertEquals(101.3, mhz(), 1e-6);
        // A long press on the empty slot 1 stores the current station, 101.3 GAMMA.
        assertTrue(view("1 –").performLongClick());
        idle(300);
        view("1 GAMMA");
        seek("◀ Seek");
        // Saving at 94.9 puts BETA NWS in slot 2 and the button switches to "★ Saved".
        click("☆ Save");
        idle(300);
        view("2 BETA NWS");
        view("★ Saved");

        click("1 GAMMA");
        idle(3000);
        assertEquals(101.3, mhz(), 1e-6);
        session("onNext");
        // With presets stored, next steps through them: slot 1 at 101.3 goes to slot 2 at 94.9.
        assertEquals(94.9, mhz(), 1e-6);
        session("onNext");     // wraps
        assertEquals(101.3, mhz(), 1e-6);

        // Back on GAMMA, unsaving removes slot 1; BETA NWS moves up to slot 1 and slot 2 becomes
        // empty.
        click("★ Saved");
        idle(300);
        view("☆ Save");
        view("1 BETA NWS");
        view("2 –");
    }

    /** Taps a notification button: its intent goes to the service. */
    private static void tap(ServiceController<PlaybackService> svc, Notification.Action a) {
        // The PendingIntent's saved intent is delivered to the service by hand with start id 2.
        svc.withIntent(shadowOf(a.actionIntent).getSavedIntent()).startCommand(0, 2);
        idle(3000);
    }

    @Test
    public void backgroundPlayRunsTheServiceWhoseNotificationStepsAndStops() {
        play();
        // Robolectric records `startService` rather than running the service, so the service is
        // built from the recorded intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlaybackService.class.getName(), started.getComponent().getClassName());
        ServiceController<PlaybackService> svc = Robolectric.buildService(PlaybackService.class, started).create().startCommand(0, 1);
        Notification n = shadowOf(svc.get()).getLastForegroundNotification();
        // Actions are used by index: 0 steps back, 1 stops and 2 goes to the next preset.
        assertEquals("Next preset", n.actions[2].title.toString());

        ac.pause().stop();          // the user leaves the app: the radio plays on
        idle(2000);
        assertTrue(rc.rx.running != 0);
        tap(svc, n.actions[2]);     // no presets: seeks
        // From 98.0 the seek lands on 101.3.
        assertEquals(101.3, mhz(), 1e-6);
        NotificationManager nm = ac.get().getSystemService(NotificationManager.class);
        Notification now = shadowOf(nm).getNotification(RadioController.NOTIFICATION_ID);
        // The posted notification's title follows the new station.
        assertEquals("GAMMA", now.extras.getString(Notification.EXTRA_TITLE));
        tap(svc, n.actions[0]);
        // Action 0 seeks back from 101.3 to 94.9.
        assertEquals(94.9, mhz(), 1e-6);

        tap(svc, n.actions[1]);     // Stop
        assertEquals(0, rc.rx.running);
        // Stop finishes the activity because it is in the background, and removes the
        // notification.
        assertTrue(ac.get().isFinishing());
        assertNull(shadowOf(nm).getNotification(RadioController.NOTIFICATION_ID));
        ac.destroy();
        // Started again by the system with no controller: it stops itself.
        ServiceController<PlaybackService> orphan = Robolectric.buildService(PlaybackService.class).create().startCommand(0, 1);
        // A service started with no running controller stops itself.
        assertTrue(shadowOf(orphan.get()).isStoppedBySelf());
    }

    @Test
    public void audioFocusPausesDucksAndStopsAndUnpluggedHeadphonesStop() {
        open(null);
        // An explicit broadcast to RadioAutomation turns off background play before Start, so no
        // service starts later.
        ac.get().sendBroadcast(new Intent().setClassName(ac.get(), RadioAutomation.class.getName()).putExtra("bgPlay", false));
        click("Start");
        idle(1000);
        seek("Seek ▶");
        assertNull("no service without bgPlay", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The gain before any focus change, used as the reference for the checks below.
        float full = AudioOut.radioGain;
        assertTrue(full > 0);
        AudioManager am = ac.get().getSystemService(AudioManager.class);
        AudioManager.OnAudioFocusChangeListener l =
                shadowOf(am).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        // A transient loss silences the audio, ducking lowers it to one fifth of full, and
        // regaining focus restores it.
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(100);
        assertEquals(0f, AudioOut.radioGain, 1e-6);
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        idle(100);
        assertEquals(0.2f * full, AudioOut.radioGain, 1e-4);
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(100);
        assertEquals(full, AudioOut.radioGain, 1e-4);
        // A permanent loss stops the receiver instead of only muting it.
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle(300);
        assertEquals(0, rc.rx.running);

        click("Start");
        idle(1000);
        assertTrue(rc.rx.running != 0);
        // Sent to the whole app: the broadcast for headphones being unplugged must stop reception.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(300);
        assertEquals(0, rc.rx.running);
    }

    @Test
    public void recordingsInTheHistoryTabAreSharedThroughTheProviderAndDeleted() throws Exception {
        play();
        // Seeking to 101.3 makes GAMMA the station, so the recording's file name contains it.
        seek("Seek ▶");
        click("● Record");
        idle(1000);
        click("■ Stop");
        click("History");
        view("Recordings (1,");
        // The file-name label's parent is the row, so Share and Delete are looked up only inside
        // it.
        View row = (View) view("CyviLio_GAMMA_").getParent();
        File f = rc.recordings().get(0);
        find(row, "Share").performClick();
        // Share opens a chooser, and the actual send intent travels in the chooser's EXTRA_INTENT.
        Intent send = shadowOf(ac.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        ContentResolver cr = ac.get().getContentResolver();
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // Column 0 holds the file name and column 1 its byte length.
            assertEquals(f.getName(), c.getString(0));
            assertEquals(f.length(), c.getLong(1));
        }
        try (InputStream in = cr.openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(f.toPath()), in.readAllBytes());
        }

        find(row, "Delete").performClick();
        // Deleting needs a confirmation, so the dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        assertFalse(f.exists());
        view("Recordings: none");
        // With no files left, the list shows "none" and sharing is turned off.
        assertFalse(view("Share WAV").isEnabled());
    }

    @Test
    public void theProviderServesOnlyRecordingsAndOnlyForReading() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = RadioController.recordingsDir(ctx);
        // `mkdirs` returns true only if it created the directory, so this requires a fresh files
        // directory.
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "a.wav").toPath(), new byte[] {1, 2});
        Files.write(new File(ctx.getFilesDir(), "b.wav").toPath(), new byte[] {3});
        ContentResolver cr = ctx.getContentResolver();
        String base = "content://" + ctx.getPackageName() + ".recordings/";
        // An encoded "../" that would leave the recordings directory for b.wav gets no cursor and
        // no stream.
        assertNull(cr.query(Uri.parse(base + "..%2Fb.wav"), null, null, null, null));
        try {
            cr.openInputStream(Uri.parse(base + "..%2Fb.wav"));
            fail("outside the recordings");
        } catch (FileNotFoundException expected) { }
        try {
            // Even a real recording cannot be opened for writing.
            cr.openOutputStream(Uri.parse(base + "a.wav"));
            fail("written");
        } catch (FileNotFoundException expected) { }
    }

    @Test
    public void sleepButtonCyclesFromTheSleepSecExtraToOff() {
        // 600 seconds starts the timer at 10 minutes, and a shown view beginning with "☾ " marks
        // it as running.
        open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("sleepSec", 600));
        view("☾ ");
        String shown = "Sleep 10 min";
        // Each tap moves to the next step: 10, 15, 30, 60, 90, then off.
        for (String next : new String[] {"Sleep 15 min", "Sleep 30 min", "Sleep 60 min", "Sleep 90 min", "Sleep off"}) {
            click(shown);
            view(shown = next);
        }
        // When the timer is off, no shown view starts with "☾".
        assertNull(find(root, "☾"));
    }
}
