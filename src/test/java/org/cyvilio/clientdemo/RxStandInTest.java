/*
 * Checks the FM and DAB readers against the stations of the World model. tuneFm starts the
 * receiver on a frequency and returns the World's station there. idle advances Robolectric's main
 * looper clock so broadcast data can build up. The poll and tick results, or the texts a panel
 * card shows, are then compared with the World's own values at the current uptime. texts and
 * showsPicture read a card's view tree.
 */
package org.cyvilio.clientdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.cyvilio.clientdemo.stubs.World;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The FM and DAB readers on what the tuned station sends. */
@RunWith(RobolectricTestRunner.class)
public class RxStandInTest {
	/**
	 * Runs the main looper forward by ms, executing every posted task that falls due in that time.
	 */
	private static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

	/** All shown texts under v, '|' around each. */
	private static String texts(View v) {
		// Each group opens with '|' and each shown text is followed by one, so "|ALPHA FM|" only
		// matches a whole text: a group holding text "A" gives "||A|".
		StringBuilder b = new StringBuilder("|");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		else if (v instanceof TextView && v.getVisibility() == View.VISIBLE) b.append(((TextView) v).getText()).append('|');
		return b.toString();
	}

	/** Whether the card shows a picture of its own (not a row's logo). */
	private static boolean showsPicture(ViewGroup card) {
		for (int i = 0; i < card.getChildCount(); i++) {
			View v = card.getChildAt(i);
			// Only direct children count, and an ImageView without a drawable is ignored, so a
			// logo inside a nested row never makes this true.
			if (v instanceof ImageView && v.getVisibility() == View.VISIBLE && ((ImageView) v).getDrawable() != null)
				return true;
		}
		return false;
	}

	private static World.Fm tuneFm(int khz) {
		// A null result means the start succeeded; 88600 kHz becomes 88.6e6 Hz.
		assertEquals(null, RxNative.start(khz * 1e3, 2e6, RxNative.WFM, 180, false));
		return World.get().fmByKhz(khz);
	}

	@Test
	public void fmInfoReadsTheTunedStationAndSkipsUnchangedPolls() {
		World.Fm st = tuneFm(88600);
		FmInfo info = new FmInfo();
		idle(2000);
		assertTrue(info.poll());
		assertEquals(st.pi, info.pi);
		assertEquals(st.ps, info.ps);
		// The radiotext on air changes with time, so the expected value is taken at the same
		// looper clock.
		assertEquals(World.onAir(st.rt, SystemClock.uptimeMillis()), info.rt);
		assertEquals("Pop music", info.ptyName);
		// RT+ artist and title must equal what SongLink.song splits out of the received radiotext.
		String[] song = SongLink.song(info.rt, "", "");
		assertEquals(song[0], info.rtplusArtist);
		assertEquals(song[1], info.rtplusTitle);
		assertEquals(1, info.odaCount);
		assertEquals("11A", FmInfo.groupName(info.odaGroup[0]));
		long sum = 0;
		for (long c : info.groupCounts) sum += c;
		assertTrue(info.groupTotal > 0);
		// groupTotal must equal the sum of the per-group counters.
		assertEquals(info.groupTotal, sum);
		assertTrue(info.stereo);

		// A second poll without running the clock must report no change.
		assertFalse("nothing changed", info.poll());
		// Switching stereo off is a change, so the next poll returns true and both the setting and
		// the decoded flag read false.
		RxNative.fmSet(RxNative.FM_STEREO, 0);
		assertTrue(info.poll());
		assertFalse(info.stereoEnabled);
		assertFalse(info.stereo);
	}

	@Test
	public void theRdsGroupLogStartsAfreshAfterARetune() {
		tuneFm(88600);
		FmAdvanced adv = new FmAdvanced();
		idle(3000);
		assertTrue(adv.poll());
		assertTrue(adv.pollGroups());
		assertTrue(adv.logText(), adv.logText().contains("PS ALPHA FM"));

		// Moving the DSP offset by 6.3 MHz lands on 94.9 MHz without restarting the receiver, and
		// the log must then drop the old station's groups.
		RxNative.dspOffset(94.9e6 - 88.6e6);
		idle(1500);
		assertTrue(adv.poll());
		adv.pollGroups();
		assertFalse(adv.logText(), adv.logText().contains("ALPHA FM"));
		assertTrue(adv.logText(), adv.logText().contains("PS BETA NWS"));
	}

	@Test
	public void theLearnedNameStandsInUntilThePsArrives() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		SharedPreferences prefs = act.getSharedPreferences("fmTest", Context.MODE_PRIVATE);
		// Learned names are stored as "PI<tab>name" lines, and C201 is the PI this test expects at
		// 88.6 MHz.
		prefs.edit().putString("fmLearned", "C201\tALPHA FM\n").commit();
		FmPanel fm = new FmPanel(act, prefs);
		fm.setVisible(true);
		tuneFm(88600);
		idle(200);
		fm.tick(SystemClock.uptimeMillis(), true, 88.6e6);
		// After 200 ms no PS has been decoded yet, so the learned name is shown with a trailing "
		// ?".
		assertTrue(texts(fm.card), texts(fm.card).contains("|ALPHA FM ?|"));
		idle(600);
		fm.tick(SystemClock.uptimeMillis(), true, 88.6e6);
		// Once the PS arrives, the same name is shown without the mark.
		assertTrue(texts(fm.card), texts(fm.card).contains("|ALPHA FM|"));
	}

	@Test
	public void theDabCardShowsTheDlPlusSongAndTheSlide() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		int block = DabPanel.findBlock("12B");
		World.Service svc = World.get().service(0xC0DA);
		SharedPreferences prefs = act.getSharedPreferences("dabTest", Context.MODE_PRIVATE);
		// Preselects the block and service so the panel opens on them.
		prefs.edit().putInt("dabBlock", block).putInt("dabSid", svc.sid).commit();
		// The receiver runs at the block's centre frequency at 2.048e6 samples per second, and DAB
		// decoding is then started on the same frequency.
		assertEquals(null, RxNative.start(DabNative.channelHz(block), 2.048e6, RxNative.WFM, 1536, false));
		assertEquals(null, DabNative.start(DabNative.channelHz(block)));
		DabPanel dab = new DabPanel(act, prefs, new DabPanel.Tuner() {
			// The receiver is already running, so nothing needs to be started.
			@Override public void startIfStopped() { }
			@Override public void tuneBlock(int b) { DabNative.tune(DabNative.channelHz(b)); }
		});
		dab.setVisible(true);
		// Twelve ticks 160 ms apart give about 1.9 s for DL Plus and the slide to arrive.
		for (int i = 0; i < 12; i++) {
			idle(160);
			dab.tick(SystemClock.uptimeMillis(), true);
		}
		String card = texts(dab.card);
		String[] song = SongLink.song(World.onAir(svc.dls, SystemClock.uptimeMillis()), "", "");
		assertNotNull(song);
		assertTrue(card, card.contains("Artist: " + song[0] + "   Title: " + song[1]));
		assertTrue(card, card.contains("On now: "));
		assertTrue("the slide", showsPicture(dab.card));
	}
}
