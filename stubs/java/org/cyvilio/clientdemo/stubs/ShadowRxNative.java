// STAND-IN: shadow of RxNative's natives (the SDR receiver, its DSP and the FM / RDS decoder in
// libclientdemo and sdrplay_api, which cannot be had here). The receiver hears the world file:
// a tone per station as audio, a peak per transmitter in the spectrum, the tuned station's RDS.
package org.cyvilio.clientdemo.stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.ToIntFunction;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.cyvilio.clientdemo.RxNative", isInAndroidSdk = false)
public class ShadowRxNative {
	static final int WFM = 2, BINS = 4096;
	/** RDS timing after a retune or reset, ms: sync and PI, PS, RadioText; spectrum frames 25 a second. */
	static final long SYNC_MS = 100, PS_MS = 500, RT_MS = 1500, FRAME_MS = 40;
	/** The noise floor, dBuV: a station's SNR in dB is its level less this. */
	static final int NOISE_DBUV = 10;

	private static double rate, bandwidth, pulledMs, phaseL, phaseR, zoomCentre, zoomSpan;
	private static float volume;
	private static int epoch, zoomBins;
	private static long frameMs, zoomMs, rdsSince, infoSeq, learnedSeq;
	private static int infoSig;
	/** fmSet values by id. */
	private static final int[] set = new int[13];
	private static String country;
	private static World.Fm rdsStation;
	/** PI -> PS; heard holds the PIs verified by RDS in this run. */
	private static final Map<Integer, String> learned = new TreeMap<>();
	private static final List<Integer> heard = new ArrayList<>();
	private static final Sweep<World.Fm> fastScan = new Sweep<>(new TreeMap<>());
	private static final Sweep<World.Dab> wideScan = new Sweep<>(World.Tuned.wideFound);
	private static final Random noise = new Random(7);

	static { reset(); }

	/** Forgets the calls made so far; StandInReset calls it before each test. */
	public static synchronized void reset() {
		rate = 2e6;
		bandwidth = 180000;
		volume = 1f;
		epoch = 1;
		zoomBins = 0;
		frameMs = zoomMs = rdsSince = infoSeq = learnedSeq = 0;
		infoSig = 0;
		int[] defaults = {1, 1, 0, 1, 1, 1, 0, 0, 0, 50, 0, 0, 2};
		System.arraycopy(defaults, 0, set, 0, set.length);
		country = "";
		rdsStation = null;
		learned.clear();
		heard.clear();
		fastScan.found.clear();
		fastScan.on = wideScan.on = false;
	}

	private static long now() { return World.nowMs(); }

	/** Whether the receiver plays FM (WFM, not DAB). */
	private static boolean fmOn() { return World.Tuned.streaming && World.Tuned.mode == WFM && !World.Tuned.dab; }

	/** The FM station within 100 kHz of the dial while the receiver plays FM, else null; notes retunes. */
	static World.Fm fm() {
		World.Fm s = fmOn() ? World.get().fmAt(World.Tuned.dialHz(), 100e3) : null;
		if (s != rdsStation) {
			rdsStation = s;
			rdsSince = now();
		}
		return s;
	}

	private static boolean rds(World.Fm s, long after) {
		return s != null && set[1] != 0 && now() - rdsSince >= after;
	}

	/** RDS groups decoded since the retune, at 11.4 groups a second. */
	private static long groups(World.Fm s) {
		return rds(s, 0) ? (now() - rdsSince) * 114 / 10000 : 0;
	}

	/** Whether the station tags songs with RT+: one of its RadioTexts names one. */
	private static boolean rtPlus(World.Fm s) {
		for (String t : s.rt) if (ShadowSongLink.song(t, "", "") != null) return true;
		return false;
	}

	/** The group types the station sends, in their order of one cycle. */
	private static String[] cycle(World.Fm s) {
		String c = "0A 0A 0A 0A 2A 2A 2A 2A 1A" + (rtPlus(s) ? " 3A 11A" : "");
		return c.split(" ");
	}

	/** Group index type * 2 + B of a tag such as "11A". */
	private static int groupIndex(String tag) {
		return Integer.parseInt(tag.substring(0, tag.length() - 1)) * 2 + (tag.endsWith("B") ? 1 : 0);
	}

	private static int bler(World.Fm s) {
		return Math.max(0, Math.min(100, (55 - s.level(now())) * 3));
	}

	/** Other frequencies of the same PI in the world: the alternative frequencies. */
	private static List<Integer> af(World.Fm s) {
		List<Integer> af = new ArrayList<>();
		for (World.Fm o : World.get().fm) if (o != s && o.pi == s.pi && af.size() < 25) af.add(o.khz);
		return af;
	}

	private static String rt(World.Fm s) {
		return rds(s, RT_MS) ? World.onAir(s.rt, now()) : "";
	}

	private static void learn(World.Fm s) {
		if (!heard.contains(s.pi)) heard.add(s.pi);
		if (!s.ps.equals(learned.put(s.pi, s.ps))) learnedSeq++;
	}

	/** NUL-terminated UTF-8 strings into the blob; returns the length used. */
	private static int strings(byte[] blob, String... s) {
		int n = 0;
		for (String one : s) {
			byte[] b = one.getBytes(StandardCharsets.UTF_8);
			if (n + b.length + 1 > blob.length) break;
			System.arraycopy(b, 0, blob, n, b.length);
			n += b.length;
			blob[n++] = 0;
		}
		return n;
	}

	// ── RX ─────────────────────────────────────────────────────────

	@Implementation
	protected static synchronized String start(double freqHz, double rateSps, int mode, int bwKhz, boolean manual) {
		if (freqHz < 1e3 || freqHz > 2e9) return "frequency out of range";
		rate = rateSps;
		bandwidth = bwKhz * 1000.0;
		World.Tuned.centreHz = freqHz;
		World.Tuned.offsetHz = 0;
		World.Tuned.mode = mode;
		World.Tuned.streaming = true;
		pulledMs = now();
		epoch++;
		fm();
		return null;
	}

	@Implementation
	protected static synchronized void stop() { World.Tuned.streaming = false; }

	@Implementation
	protected static synchronized int setFrequency(double hz) {
		World.Tuned.centreHz = hz;
		epoch++;
		fm();
		return 0;
	}

	// ── audio ──────────────────────────────────────────────────────

	/** {left, right} tone pitch, Hz, of what the receiver plays; null for silence. */
	private static double[] pitch() {
		if (World.Tuned.dab) {
			World.Service s = ShadowDabNative.playing();
			if (s == null) return null;
			double f = 300 + Math.floorMod(s.sid, 1000);
			return new double[]{f, s.bitrate >= 72 ? f * 1.25 : f};
		}
		World.Fm s = World.get().fmAt(World.Tuned.dialHz(), 100e3);
		if (s == null) return null;
		double f = 300 + s.khz % 1000;
		return new double[]{f, World.Tuned.mode == WFM && set[0] != 0 ? f * 1.25 : f};
	}

	/** The stereo frames due since the last pull that fit in out: tone or silence. */
	@Implementation
	protected static synchronized int pullAudioStereo(short[] out) {
		if (!World.Tuned.streaming) return 0;
		pulledMs = Math.min(pulledMs, now());
		int frames = (int) Math.min(out.length / 2, (now() - pulledMs) * 48);
		if (frames <= 0) return 0;
		pulledMs += frames / 48.0;
		double[] p = pitch();
		for (int i = 0; i < frames; i++) {
			double l = 0, r = 0;
			if (p != null) {
				phaseL += 2 * Math.PI * p[0] / 48000;
				phaseR = p[1] == p[0] ? phaseL : phaseR + 2 * Math.PI * p[1] / 48000;
				l = Math.sin(phaseL) * 8000 * volume;
				r = Math.sin(phaseR) * 8000 * volume;
			}
			out[i * 2] = (short) Math.round(l);
			out[i * 2 + 1] = (short) Math.round(r);
		}
		phaseL %= 2 * Math.PI;
		phaseR %= 2 * Math.PI;
		return frames;
	}

	// ── DSP ────────────────────────────────────────────────────────

	@Implementation
	protected static synchronized void dspVolume(float v) { volume = Math.max(0, Math.min(1, v)); }

	@Implementation
	protected static synchronized void dspMode(int mode) {
		World.Tuned.mode = mode;
		fm();
	}

	@Implementation
	protected static synchronized void dspBandwidth(double hz) { bandwidth = hz; }

	@Implementation
	protected static synchronized void dspOffset(double hz) {
		World.Tuned.offsetHz = hz;
		fm();
	}

	@Implementation
	protected static double modeDefaultBandwidth(int mode) {
		return new double[]{10000, 12500, 180000, 2700, 2700, 500}[Math.max(0, Math.min(5, mode))];
	}

	// ── spectrum ───────────────────────────────────────────────────

	/** The level at a frequency, dB: noise floor, FM carriers and DAB blocks of the world. */
	static float db(double hz) {
		double v = -100;
		for (World.Fm s : World.get().fm) {
			double d = Math.abs(hz - s.khz * 1e3);
			if (d < 400e3) v = Math.max(v, s.level(now()) - 110 - (d < 80e3 ? d * d / 1.1e9 : 6 + (d - 80e3) / 4e3));
		}
		for (World.Dab e : World.get().dab) {
			double d = Math.abs(hz - e.khz() * 1e3);
			if (d < 900e3) v = Math.max(v, -85 + 8 * e.level(now()) - (d < 768e3 ? 0 : (d - 768e3) / 2e3));
		}
		return (float) (v + noise.nextGaussian());
	}

	/** Whether a new frame is due, at the spectrum rate. */
	private static boolean due(boolean zoom) {
		long t = now(), last = zoom ? zoomMs : frameMs;
		if (!World.Tuned.streaming || t >= last && t - last < FRAME_MS) return false;
		if (zoom) zoomMs = t;
		else frameMs = t;
		return true;
	}

	@Implementation
	protected static synchronized int spectrum(float[] out) {
		if (!due(false)) return 0;
		int n = Math.min(out.length, BINS);
		double bin = rate / BINS, lo = World.Tuned.centreHz - rate / 2;
		for (int i = 0; i < n; i++) out[i] = db(lo + (i + 0.5) * bin);
		return n;
	}

	@Implementation
	protected static synchronized int spectrumEpoch() { return epoch; }

	/** Zoom on centreHz (from the receiver's centre) over spanHz in bins; bins 0 ends it. */
	@Implementation
	protected static synchronized int zoom(double centreHz, double spanHz, int bins) {
		zoomCentre = centreHz;
		zoomSpan = spanHz;
		zoomBins = spanHz > 0 ? Math.max(0, bins) : 0;
		return 0;
	}

	/** A zoom frame: range = {centre from the receiver's centre, bin Hz, epoch}. */
	@Implementation
	protected static synchronized int zoomSpectrum(float[] out, double[] range) {
		if (zoomBins == 0 || !due(true)) return 0;
		int n = Math.min(zoomBins, out.length);
		double bin = zoomSpan / zoomBins, c = World.Tuned.centreHz + zoomCentre;
		for (int i = 0; i < n; i++) out[i] = db(c + (i - n / 2) * bin);
		range[0] = zoomCentre;
		range[1] = bin;
		range[2] = epoch;
		return n;
	}

	// ── FM radio ───────────────────────────────────────────────────

	@Implementation
	protected static synchronized int fmSet(int id, int val) {
		if (id < 0 || id >= set.length) return -1;
		set[id] = val;
		if (id == 8 || id == 1) rdsSince = now();   // a fresh RDS decode
		return 0;
	}

	@Implementation
	protected static synchronized int fmCountry(String cc) {
		country = cc == null ? "" : cc;
		return 0;
	}

	@Implementation
	protected static int fmRf(double hz) { return 0; }

	/** The tuned station's state in FmInfo's layout; a new sequence only when it changed. */
	@Implementation
	protected static synchronized long fmInfo(long seqIn, int[] in, float[] fl, byte[] blob) {
		if (!fmOn()) return -1;
		World.Fm s = fm();
		boolean on = s != null, rds = rds(s, SYNC_MS), ps = rds(s, PS_MS), stereo = on && set[0] != 0;
		String rt = rt(s);
		String[] song = ShadowSongLink.song(rt, "", "");
		int tp = rds ? s.tp : -1, pty = rds ? s.pty : -1, ta = rds ? s.taStart(now()) >= 0 ? 1 : 0 : -1;
		if (ps) learn(s);
		Arrays.fill(in, 0);
		Arrays.fill(fl, 0);
		int[] head = {1, set[0], set[1], set[2], set[3], set[4], set[5], set[6], set[7],
				on ? 1 : 0, on ? 1 : 0, stereo ? 1 : 0, on ? 1 : 0, on ? 1 : 0, on && set[5] != 0 ? 1 : 0,
				rds ? 1 : 0, rds ? bler(s) : -1, rds ? s.pi : -1,
				rt.isEmpty() ? -1 : (int) (now() / World.TEXT_PERIOD_MS & 1), pty, pty, tp, ta, -1, -1,
				tp, ta, -1, -1, rds && s.ecc > 0 ? s.ecc : -1, -1, -1, -1, -1, -1};
		System.arraycopy(head, 0, in, 0, head.length);
		List<Integer> af = rds ? af(s) : List.of();
		in[40] = in[41] = af.size();
		for (int i = 0; i < af.size(); i++) in[46 + i] = af.get(i);
		if (rds && rtPlus(s)) {
			in[43] = 1;
			in[95] = 0x4BD7;
			in[103] = groupIndex("11A");
		}
		in[143] = strings(blob, "", ps ? s.ps : "", rt, rds ? World.PTY[Math.floorMod(s.pty, 32)] : "", "",
				song == null ? "" : song[1], song == null ? "" : song[0], "");
		if (on) {
			float[] f = {stereo ? 1 : 0, 6.8f, (float) (World.Tuned.dialHz() - s.khz * 1e3), s.level(now()) - NOISE_DBUV,
					0.02f, stereo ? 15000 : 0, 15000, 0, (float) bandwidth, 0, 0, rds ? s.level(now()) - 40 : 0,
					rds ? 2 : 0, 90, 0.95f};
			System.arraycopy(f, 0, fl, 0, f.length);
		}
		// The sequence follows everything but the group counters (44, 45, 111..142).
		int sig = Arrays.hashCode(Arrays.copyOf(in, 44)) * 31 + Arrays.hashCode(Arrays.copyOfRange(in, 46, 111));
		sig = sig * 31 + Arrays.hashCode(Arrays.copyOf(blob, in[143])) + 7 * Arrays.hashCode(fl);
		long n = groups(s);
		in[44] = in[45] = (int) n;
		String[] c = on ? cycle(s) : new String[0];
		for (int i = 0; i < c.length; i++) in[111 + groupIndex(c[i])] += (int) (n / c.length + (i < n % c.length ? 1 : 0));
		if (sig != infoSig || infoSeq == 0) {
			infoSig = sig;
			infoSeq++;
		}
		return infoSeq;
	}

	/** The analyser's snapshot in FmAdvanced's layout; -1 while not playing FM. */
	@Implementation
	protected static synchronized int fmAdvanced(int[] in, float[] fl, byte[] blob) {
		if (!fmOn()) return -1;
		World.Fm s = fm();
		boolean on = s != null, rds = rds(s, SYNC_MS), ps = rds(s, PS_MS);
		Arrays.fill(in, 0);
		Arrays.fill(fl, on ? 0 : -1);
		String name = on ? learned.getOrDefault(s.pi, "") : "";
		int[] head = {set[10], set[10] != 0 && on ? 1 : 0, on ? 1 : 0, on ? 1 : 0, on ? 1 : 0,
				rds ? bler(s) : -1, 0, set[12], on ? 512 : 0, 0, ps ? 1 : 0, 0, 0, (int) groups(s),
				name.isEmpty() ? -1 : heard.contains(s.pi) ? 2 : 1, name.isEmpty() ? -1 : s.pi};
		System.arraycopy(head, 0, in, 0, head.length);
		List<Integer> af = rds ? af(s) : List.of();
		in[12] = af.size();
		for (int i = 0; i < af.size(); i++) {
			in[16 + i] = af.get(i);
			in[41 + i] = 1;
		}
		int area = on ? s.pi >> 8 & 0xF : 0;
		String[] str = new String[19];
		Arrays.fill(str, "");
		if (on) {
			str[0] = set[0] != 0 ? "ok" : "";
			str[1] = !rds ? "" : bler(s) == 0 ? "clean" : bler(s) < 10 ? "good" : "weak";
			str[6] = ps ? s.ps : "";
			str[7] = s.ecc > 0 ? "" : country;
			str[8] = !rds ? "" : area < 4 ? new String[]{"local", "international", "national",
					"supra-regional"}[area] : "regional " + (area - 3);
			if (rds && rtPlus(s)) str[10] = "RT+";   // the first ODA
			str[18] = name;
			float[] f = {6.8f, 2, 2.4f, 2.1f, 90, 0, 0.95f, 0, 45, 45, 0.5f, 6.8f, 30, 2, 70, 62, 75, 1, 0, 60,
					s.level(now()) - NOISE_DBUV, 0.02f, 0.02f, 2.4f, 2.1f, 0, 0, rds ? 11.4f : -1, 5};
			System.arraycopy(f, 0, fl, 0, f.length);
		}
		in[66] = strings(blob, str);
		return 0;
	}

	/** RDS group lines after seqIn ("seq tag text"), the last 24 at most. */
	@Implementation
	protected static synchronized String rdsGroups(long seqIn) {
		World.Fm s = fm();
		long n = groups(s);
		if (n == 0) return null;
		String[] c = cycle(s);
		String rt = World.onAir(s.rt, now());
		String[] song = ShadowSongLink.song(rt, "", "");
		StringBuilder b = new StringBuilder();
		for (long g = Math.max(seqIn + 1, n - 23); g <= n; g++) {
			String tag = c[(int) ((g - 1) % c.length)];
			// A lost group (as many as the BLER says) shows ---- and no text.
			if (g * 61 % 100 < bler(s)) { b.append(g).append(" ----\n"); continue; }
			String text = switch (tag) {
				case "0A" -> "PS " + s.ps;
				case "2A" -> "RT " + rt;
				case "1A" -> String.format(Locale.US, "ECC %02X", s.ecc);
				case "3A" -> "ODA 4BD7 in 11A";
				default -> song == null ? "RT+ -" : "RT+ " + song[0] + " / " + song[1];
			};
			b.append(g).append(' ').append(tag).append(' ').append(text).append('\n');
		}
		return b.toString();
	}

	// ── learned PI -> PS names: "PIhex<TAB>PS" lines ───────────────

	@Implementation
	protected static synchronized byte[] learnedExport() {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<Integer, String> e : learned.entrySet())
			b.append(String.format(Locale.US, "%04X\t%s\n", e.getKey(), e.getValue()));
		return b.toString().getBytes(StandardCharsets.UTF_8);
	}

	@Implementation
	protected static synchronized int learnedImport(byte[] blob) {
		int n = 0;
		for (String line : new String(blob, StandardCharsets.UTF_8).split("\n")) {
			String[] f = line.split("\t");
			try {
				if (f.length == 2 && learned.putIfAbsent(Integer.parseInt(f[0], 16), f[1]) == null) n++;
			} catch (NumberFormatException ignored) {
				// not a PI: skipped
			}
		}
		return n;
	}

	@Implementation
	protected static synchronized long learnedSeq() { return learnedSeq; }

	// ── fast FM scan (2 MHz positions) and DAB wide scan (8 MHz positions over Band III) ──

	/** A scan over positions: what it found by kHz, the positions done; on from begin to end. */
	private static final class Sweep<T> {
		final Map<Integer, T> found;
		int done;
		boolean on;

		Sweep(Map<Integer, T> found) { this.found = found; }

		/** Starts afresh; false when the receiver does not stream. */
		boolean begin() {
			if (!World.Tuned.streaming) return false;
			found.clear();
			done = 0;
			on = true;
			return true;
		}

		/** What of all lies in [centreHz - halfHz, centreHz + halfHz), noted as found; none when not on. */
		List<T> position(List<T> all, ToIntFunction<T> khz, double centreHz, double halfHz) {
			List<T> at = new ArrayList<>();
			if (!on) return at;
			for (T t : all) {
				int k = khz.applyAsInt(t);
				if (k * 1e3 < centreHz - halfHz || k * 1e3 >= centreHz + halfHz) continue;
				found.put(k, t);
				at.add(t);
			}
			done++;
			return at;
		}
	}

	@Implementation
	protected static synchronized double[] fastScanBegin(double hz, int steps) {
		return fastScan.begin() ? new double[]{2e6, 40} : null;
	}

	@Implementation
	protected static synchronized void fastScanEnd() { fastScan.on = false; }

	/** Only the stations that the engine's scan would hear (ShadowRadioNative.hears) show as carriers. */
	@Implementation
	protected static synchronized int fastScanPosition(int step, double hz) {
		List<World.Fm> audible = new ArrayList<>();
		for (World.Fm s : World.get().fm) if (ShadowRadioNative.hears(s.level(now()))) audible.add(s);
		List<World.Fm> at = fastScan.position(audible, s -> s.khz, hz, 1e6);
		if (set[1] != 0) for (World.Fm s : at) learn(s);
		return at.size();
	}

	/** kHz, PI (-1 none), PTY, TP, SNR dB, level dBuV, PS; RDS only while RDS is on. */
	@Implementation
	protected static synchronized String fastScanResults() {
		StringBuilder b = new StringBuilder();
		boolean rds = set[1] != 0;
		for (World.Fm s : fastScan.found.values()) {
			b.append(String.format(Locale.US, "%d\t%d\t%d\t%d\t%d\t%d\t%s\n", s.khz, rds ? s.pi : -1,
					rds ? s.pty : 0, rds ? s.tp : 0, s.level(now()) - NOISE_DBUV, s.level(now()), rds ? s.ps : ""));
		}
		return b.toString();
	}

	@Implementation
	protected static synchronized double[] fastScanStatus() {
		int n = fastScan.found.size();
		return new double[]{fastScan.done, n, set[1] != 0 ? n : 0};
	}

	@Implementation
	protected static synchronized double[] dabWideBegin(double hz) {
		return wideScan.begin() ? new double[]{Math.ceil((240e6 - (hz - 4e6)) / 8e6), 8e6} : null;
	}

	@Implementation
	protected static synchronized void dabWideEnd() { wideScan.on = false; }

	@Implementation
	protected static synchronized int dabWidePosition(int step, double hz) {
		List<World.Dab> at = wideScan.position(World.get().dab, World.Dab::khz, hz, 4e6);
		World.Tuned.dabHeard.addAll(at);
		return at.size();
	}

	/** channel index, channel, EId hex, label; by channel. */
	@Implementation
	protected static synchronized String dabWideResults() {
		StringBuilder b = new StringBuilder();
		for (World.Dab e : wideScan.found.values())
			b.append(e.ch).append('\t').append(e.channel).append('\t').append(ShadowDabNative.hex(e.eid)).append('\t')
					.append(e.label).append('\n');
		return b.toString();
	}

	@Implementation
	protected static synchronized double[] dabWideStatus() {
		return new double[]{wideScan.done, wideScan.found.size()};
	}
}
