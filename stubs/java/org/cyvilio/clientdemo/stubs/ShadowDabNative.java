// STAND-IN: shadow of DabNative's natives (the DAB decoder in libclientdemo, which cannot be had
// here). It decodes the world file's ensemble on the tuned channel: services, DLS with DL Plus,
// EPG, signal, scan progress, detail sections, slides and logos (plain one-colour PNGs); each lock
// notes the ensemble as received for the map (World.Tuned.dabHeard), which mapClear forgets.
package org.cyvilio.clientdemo.stubs;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.cyvilio.clientdemo.DabNative", isInAndroidSdk = false)
public class ShadowDabNative {
	/** Time from a retune to the lock on an ensemble; a logo is stored a second after playing. */
	static final long LOCK_MS = 500, LOGO_MS = 1000;
	private static final String[] QUALITY = {"No signal", "Poor", "Fair", "Good", "Excellent"};
	private static final String[] ADVICE = {"no ensemble on this channel", "move the antenna or use an outdoor one",
			"move the antenna for fewer dropouts", "reception is stable", "no adjustment needed"};

	private static long tunedMs, selectedMs, logoCount, heardTuneMs = -1;
	private static int probeLevel;
	private static String storeDir;
	/** Stored logos: SId -> version. */
	private static final Map<Integer, Long> logos = new HashMap<>();
	/** Slides stored as files: "SIDHEX-n.png". */
	private static final Set<String> slidesStored = new HashSet<>();
	private static final StringBuilder report = new StringBuilder();

	/** Forgets the calls made so far; StandInReset calls it before each test. */
	public static synchronized void reset() {
		tunedMs = selectedMs = logoCount = 0;
		heardTuneMs = -1;
		storeDir = null;
		logos.clear();
		slidesStored.clear();
		report.setLength(0);
	}

	/** The channel index at a frequency, -1 when none. */
	static int index(double hz) {
		for (int i = 0; i < World.CHANNELS; i++) if (Math.abs(World.channelKhz(i) * 1e3 - hz) < 1e3) return i;
		return -1;
	}

	static String hex(int v) { return Integer.toHexString(v).toUpperCase(Locale.ROOT); }

	private static long now() { return World.nowMs(); }

	private static boolean running() { return World.Tuned.dab && World.Tuned.streaming; }

	/** The ensemble on the tuned channel, locked or not; null when none. */
	private static World.Dab ensemble() {
		return running() ? World.get().dabOn(index(World.Tuned.dabHz)) : null;
	}

	private static boolean locked() { return ensemble() != null && now() - tunedMs >= LOCK_MS; }

	/** The selected service while it plays: on the locked ensemble; null otherwise. */
	static World.Service playing() {
		if (!locked()) return null;
		for (World.Service s : ensemble().services) if (s.sid == World.Tuned.dabSid) return s;
		return null;
	}

	/** The playing service's logo arrives LOGO_MS after it started playing, once; each slide is
	 *  stored as storeDir/slides/slide-SIDHEX-n.png when it arrives. */
	private static void store() {
		// The lock after a retune identifies the ensemble's transmitter for the map.
		if (locked() && heardTuneMs != tunedMs) {
			heardTuneMs = tunedMs;
			World.Tuned.dabHeard.add(ensemble());
		}
		World.Service s = playing();
		String key = s == null ? null : hex(s.sid) + "-" + slide() + ".png";
		if (key != null && storeDir != null && slidesStored.add(key)) {
			File f = new File(storeDir, "slides/slide-" + key);
			try {
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), slidePng(s));
				ShadowRadioNative.slideStored();
			} catch (IOException e) {
				report.append("DAB slide ").append(key).append(" not stored: ").append(e.getMessage()).append('\n');
			}
		}
		if (s == null || logos.containsKey(s.sid)
				|| now() - Math.max(selectedMs, tunedMs + LOCK_MS) < LOGO_MS) return;
		logos.put(s.sid, ++logoCount);
		report.append("DAB logo ").append(hex(s.sid)).append(" stored\n");
	}

	/** A plain PNG in one colour. */
	private static byte[] png(int colour, int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The service's own colour. */
	private static int colour(int sid) { return 0xFF000000 | (sid * 0x9E3779B1) >>> 8; }

	/** {now, next} titles of the service's programmes at the time of day. */
	private static String[] epg(World.Service s) {
		int n = s.epg.size(), cur = n - 1;
		if (n == 0) return new String[]{"", ""};
		// the engine's clock (RadioNative.epg), so the card and the guide agree
		Calendar t = Calendar.getInstance();
		t.setTimeInMillis(System.currentTimeMillis());
		for (int i = 0; i < n; i++)
			if (s.epg.get(i).min() <= t.get(Calendar.HOUR_OF_DAY) * 60 + t.get(Calendar.MINUTE)) cur = i;
		return new String[]{s.epg.get(cur).title(), n > 1 ? s.epg.get((cur + 1) % n).title() : ""};
	}

	private static int level() {
		return locked() ? Math.max(0, Math.min(4, ensemble().level(now()))) : 0;
	}

	/** Slides change with each DLS item. */
	private static long slide() { return now() / World.TEXT_PERIOD_MS + 1; }

	// ── texts ──────────────────────────────────────────────────────

	private static String ensembleText() {
		if (!running()) return "";
		int ch = index(World.Tuned.dabHz);
		StringBuilder b = new StringBuilder("channel=").append(ch < 0 ? "" : World.channelName(ch)).append('\n');
		if (!locked()) return b.toString();
		World.Dab e = ensemble();
		b.append("label=").append(e.label).append("\neid=").append(hex(e.eid)).append('\n');
		int i = 0;
		// index, SId, label, short label, PTY name, DAB+, kbit/s, decodable, decoder, CA,
		// slideshow, DLS, PTY, components, logo, EPG, EPG next, EPG now, ECC
		for (World.Service s : e.services) {
			String[] epg = epg(s);
			String[] f = {String.valueOf(i++), hex(s.sid), s.label, s.label.split(" ")[0],
					s.pty > 0 ? World.PTY[s.pty & 31] : "", "DAB+", String.valueOf(s.bitrate), "1", "1",
					"0", "1", World.onAir(s.dls, now()), String.valueOf(s.pty), "1",
					logos.containsKey(s.sid) ? "1" : "0", s.epg.isEmpty() ? "0" : "1", epg[1], epg[0], hex(e.ecc)};
			b.append(String.join("\t", f)).append('\n');
		}
		return b.toString();
	}

	private static String programme() {
		if (!running()) return "";
		World.Service s = playing();
		StringBuilder b = new StringBuilder();
		b.append("tuning=").append(now() - tunedMs < LOCK_MS ? 1 : 0).append("\nunplayable=0\n");
		if (s == null) return b.append("sid=0\nplaying=0\n").toString();
		String dls = World.onAir(s.dls, now());
		String[] song = ShadowSongLink.song(dls, "", "");
		String[] epg = epg(s);
		b.append("sid=").append(s.sid).append("\nlabel=").append(s.label).append("\ntype=1\nplaying=1\nstereo=")
				.append(s.bitrate >= 72 ? 1 : 0).append("\ndls=").append(dls)
				.append("\nitem_toggle=").append(now() / World.TEXT_PERIOD_MS & 1)
				.append("\nepg_now=").append(epg[0]).append("\nepg_next=").append(epg[1])
				.append("\nslide_seq=").append(slide()).append('\n');
		// DL Plus: ITEM.TITLE (1) and ITEM.ARTIST (4) tags
		if (song != null) b.append("artist=").append(song[0]).append("\ntitle=").append(song[1])
				.append("\nitem_running=1\ndl_types=").append(1 << 1 | 1 << 4).append('\n');
		return b.toString();
	}

	private static String signal() {
		if (!running()) return "";
		int q = level();
		return String.format(Locale.US, "q_level=%d\nq_short=%s\nq_advice=%s\nq_detail=%s\nsnr_db=%d\n"
						+ "mer_db=%d\noffset_hz=%d\nfib_rate=%.2f\n", q, QUALITY[q],
				ADVICE[q],
				q == 0 ? "" : "FIC ok", q == 0 ? 0 : 4 + 4 * q, q == 0 ? 0 : 6 + 4 * q, q == 0 ? 0 : 12,
				q == 0 ? 0 : 1 - (4 - q) * 0.1);
	}

	private static String progress() {
		if (!running()) return "";
		long t = now() - tunedMs;
		boolean done = t >= LOCK_MS, locked = locked();
		return String.format(Locale.US, "channel=%d\ndone=%d\nlocked=%d\nrows=%d\nelapsed=%.1f\nreason=%s\n",
				index(World.Tuned.dabHz), done ? 1 : 0, locked ? 1 : 0, locked ? ensemble().services.size() : 0,
				t / 1000.0, locked ? "ensemble found" : done ? "no signal" : "searching");
	}

	/** Detail sections 10..15: signal, programme, ensemble, transmitters, EPG, DAB data. */
	private static String section(int kind) {
		World.Dab e = locked() ? ensemble() : null;
		World.Service s = playing();
		StringBuilder b = new StringBuilder();
		switch (kind) {
			case 10 -> {
				int q = level();
				b.append("Quality: ").append(QUALITY[q]).append('\n');
				if (q > 0) b.append("SNR ").append(4 + 4 * q).append(" dB, MER ").append(6 + 4 * q).append(" dB\n");
			}
			case 11 -> {
				if (s != null) b.append("Service: ").append(s.label).append(" (").append(hex(s.sid))
						.append(")\nAudio: DAB+ ").append(s.bitrate).append(" kbit/s\nType: ")
						.append(World.PTY[s.pty & 31]).append('\n');
			}
			case 12 -> {
				if (e != null) b.append("Ensemble: ").append(e.label).append("\nEId: ").append(hex(e.eid))
						.append("\nECC: ").append(hex(e.ecc)).append("\nServices: ").append(e.services.size())
						.append('\n');
			}
			case 13 -> {
				if (e != null && !e.tx.isEmpty()) b.append(e.tx).append('\n');
			}
			case 14 -> {
				if (s != null) for (World.Programme p : s.epg)
					b.append(String.format(Locale.US, "%02d:%02d %s\n", p.min() / 60, p.min() % 60, p.title()));
			}
			default -> b.append("Store: ").append(storeDir == null ? "none" : storeDir).append("\nLogos stored: ")
					.append(logos.size()).append('\n');
		}
		return b.toString();
	}

	// ── natives ────────────────────────────────────────────────────

	@Implementation
	protected static synchronized String start(double hz) {
		if (index(hz) < 0) return "not a Band III channel: " + hz;
		World.Tuned.dabHz = hz;
		World.Tuned.dab = true;
		tunedMs = now();
		return null;
	}

	@Implementation
	protected static synchronized void stop() { World.Tuned.dab = false; }

	@Implementation
	protected static synchronized int tune(double hz) {
		if (index(hz) < 0) return -1;
		World.Tuned.dabHz = hz;
		tunedMs = now();
		return 0;
	}

	@Implementation
	protected static synchronized int select(int sid) {
		World.Tuned.dabSid = sid;
		selectedMs = now();
		return 0;
	}

	@Implementation
	protected static void setOption(int id, boolean on) { }

	@Implementation
	protected static synchronized int setStoreDir(String dir) {
		storeDir = dir;
		return dir == null ? -1 : 0;
	}

	@Implementation
	protected static synchronized byte[] storePoll() {
		store();
		if (report.length() == 0) return null;
		byte[] b = report.toString().getBytes(StandardCharsets.UTF_8);
		report.setLength(0);
		return b;
	}

	/** 0 notes the level; 1 compares: 1 better, -1 worse, 0 no clear change. */
	@Implementation
	protected static synchronized int gainProbe(int step) {
		if (step == 0) probeLevel = level();
		return step == 0 ? 0 : Integer.signum(level() - probeLevel);
	}

	/** Forgets the DAB transmitters received so far, until their ensembles are received again. */
	@Implementation
	protected static void mapClear() { World.Tuned.dabHeard.clear(); }

	@Implementation
	protected static synchronized byte[] text(int kind, long[] seq) {
		store();
		String t = switch (kind) {
			case 0 -> ensembleText();
			case 1 -> programme();
			case 2 -> signal();
			case 3 -> progress();
			default -> kind >= 10 && kind <= 15 ? section(kind) : null;
		};
		if (t == null) return null;
		long v = t.hashCode() & 0xFFFFFFFFL | 1L << 32;
		if (seq[0] == v) return null;
		seq[0] = v;
		return t.getBytes(StandardCharsets.UTF_8);
	}

	/** The current slide (logo false) or the service's logo; null when none or unchanged. */
	@Implementation
	protected static synchronized byte[] image(boolean logo, int sid, long[] seq) {
		if (logo) return logo(sid);
		World.Service s = playing();
		if (s == null || seq[0] == slide()) return null;
		seq[0] = slide();
		return slidePng(s);
	}

	/** The current slide: a shade of the service colour per slide. */
	private static byte[] slidePng(World.Service s) {
		return png(colour(s.sid) ^ (int) (slide() % 4) * 0x202020, 160, 120);
	}

	@Implementation
	protected static synchronized long logoVersion(int sid) {
		store();
		return logos.getOrDefault(sid, 0L);
	}

	@Implementation
	protected static synchronized byte[] logo(int sid) {
		store();
		return logos.containsKey(sid) ? png(colour(sid), 64, 64) : null;
	}
}
