// STAND-IN: part of the stand-in for the native library (libclientdemo / sdrplay_api), which
// cannot be had here. It reads the simulated radio world from a data file: stubs/data/world.txt
// on the class path, or the file that the system property "world.file" names. It also holds
// what the receiver is tuned to, shared by the stand-in shadows.
package org.cyvilio.clientdemo.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public final class World {
	/** One FM station of the world. */
	public static final class Fm {
		public int khz, pi, ecc, pty, tp, level;
		public String ps = "", tx = "";
		public double lat = Double.NaN, lon = Double.NaN;
		public final List<String> rt = new ArrayList<>();
		/** When its traffic announcement is on air; the PIs whose announcements it carries (EON). */
		public final List<Window> ta = new ArrayList<>();
		public final List<Integer> eon = new ArrayList<>();
		public Fade fade;

		/** The level now, dBuV: lower while the transmitter fades. */
		public int level(long nowMs) { return Fade.level(fade, level, nowMs); }

		/** The start of its traffic announcement on air now, ms; -1 when none. */
		public long taStart(long nowMs) {
			for (Window w : ta) if (w.start(nowMs) >= 0) return w.start(nowMs);
			return -1;
		}
	}

	/** One DAB service of an ensemble. */
	public static final class Service {
		public int sid, bitrate, pty;
		public String label = "";
		public final List<String> dls = new ArrayList<>();
		/** Today's programmes, from "HH:MM|title" lines. */
		public final List<Programme> epg = new ArrayList<>();
		/** Its announcements by type (RadioNative.ANN_NAMES index, 0 the alarm). */
		public final List<Announcement> ann = new ArrayList<>();
		/** The PI of the FM station that carries it, -1 none. */
		public int fm = -1;
		public Dab ensemble;
	}

	/** An announcement of a type while its window is on air. */
	public record Announcement(int type, Window on) {}

	/** A time window on the world clock, from..to ms, repeating every period ms (0: once). */
	public record Window(long fromMs, long toMs, long periodMs) {
		/** "S-E" or "S-E/P", seconds. */
		static Window parse(String v) throws IOException {
			String[] p = v.split("[-/]");
			if (p.length < 2 || p.length > 3) throw new IOException("not S-E or S-E/P seconds: " + v);
			return new Window(Long.parseLong(p[0].trim()) * 1000, Long.parseLong(p[1].trim()) * 1000,
					p.length > 2 ? Long.parseLong(p[2].trim()) * 1000 : 0);
		}

		/** The start of the occurrence on air at nowMs; -1 when off air. */
		public long start(long nowMs) {
			long base = periodMs > 0 ? nowMs - Math.floorMod(nowMs, periodMs) : 0, t = nowMs - base;
			return t >= fromMs && t < toMs ? base + fromMs : -1;
		}
	}

	/** A signal that falls to a level while its window is on air: "S-E[/P]:LEVEL". */
	public record Fade(Window on, int level) {
		static Fade parse(String v) throws IOException {
			int c = v.lastIndexOf(':');
			if (c < 0) throw new IOException("fade is not S-E[/P]:LEVEL: " + v);
			return new Fade(Window.parse(v.substring(0, c)), Integer.parseInt(v.substring(c + 1).trim()));
		}

		static int level(Fade f, int level, long nowMs) { return f != null && f.on.start(nowMs) >= 0 ? f.level : level; }
	}

	/** A programme: its start, minutes of the day, and title. */
	public record Programme(int min, String title) {}

	/** One DAB ensemble of the world. */
	public static final class Dab {
		public String channel = "", label = "", tx = "";
		/** The channel's index in the Band III table. */
		public int ch = -1;
		public int eid, ecc, level;
		public double lat = Double.NaN, lon = Double.NaN;
		public final List<Service> services = new ArrayList<>();
		public Fade fade;

		public int khz() { return channelKhz(ch); }

		/** The level now: lower while the ensemble's signal fades. */
		public int level(long nowMs) { return Fade.level(fade, level, nowMs); }
	}

	public final List<Fm> fm = new ArrayList<>();
	public final List<Dab> dab = new ArrayList<>();

	private static World current;

	/** The world of this run, read once. */
	public static synchronized World get() {
		if (current == null) current = load();
		return current;
	}

	/** Forgets the world and the tuned state, so the next get() reads the file again. */
	public static synchronized void reset() {
		current = null;
		Tuned.reset();
	}

	private static World load() {
		// The RadioDNS stand-in serves wherever the world exists, as the internet would.
		RadioDnsServer.ensureStarted();
		String file = System.getProperty("world.file");
		try {
			if (file != null && !file.isEmpty()) {
				try (Reader r = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
					return parse(r);
				}
			}
			InputStream in = World.class.getResourceAsStream("/stubs/world.txt");
			if (in == null) throw new IOException("stubs/world.txt is not on the class path");
			try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				return parse(r);
			}
		} catch (IOException e) {
			throw new IllegalStateException("stand-in world: " + e.getMessage(), e);
		}
	}

	static World parse(Reader reader) throws IOException {
		World w = new World();
		StringBuilder all = new StringBuilder();
		char[] buf = new char[4096];
		for (int n; (n = reader.read(buf)) > 0; ) all.append(buf, 0, n);
		Fm fm = null;
		Dab dab = null;
		Service svc = null;
		String block = "";
		for (String raw : all.toString().split("\n")) {
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			if (line.startsWith("[")) {
				block = line.toLowerCase(Locale.ROOT);
				switch (block) {
					case "[fm]" -> { fm = new Fm(); w.fm.add(fm); }
					case "[dab]" -> { dab = new Dab(); w.dab.add(dab); }
					case "[service]" -> {
						if (dab == null) throw new IOException("[service] before any [dab]");
						svc = new Service();
						svc.ensemble = dab;
						dab.services.add(svc);
					}
					default -> throw new IOException("unknown block " + line);
				}
				continue;
			}
			int eq = line.indexOf('=');
			if (eq <= 0) throw new IOException("not key=value: " + line);
			String k = line.substring(0, eq).trim(), v = line.substring(eq + 1).trim();
			switch (block) {
				case "[fm]" -> {
					switch (k) {
						case "khz" -> fm.khz = Integer.parseInt(v);
						case "pi" -> fm.pi = Integer.parseInt(v, 16);
						case "ecc" -> fm.ecc = Integer.parseInt(v, 16);
						case "ps" -> fm.ps = v;
						case "pty" -> fm.pty = Integer.parseInt(v);
						case "tp" -> fm.tp = Integer.parseInt(v);
						case "level" -> fm.level = Integer.parseInt(v);
						case "tx" -> fm.tx = v;
						case "lat" -> fm.lat = Double.parseDouble(v);
						case "lon" -> fm.lon = Double.parseDouble(v);
						case "rt" -> fm.rt.add(v);
						case "ta" -> fm.ta.add(Window.parse(v));
						case "eon" -> fm.eon.add(Integer.parseInt(v, 16));
						case "fade" -> fm.fade = Fade.parse(v);
						default -> throw new IOException("unknown fm key " + k);
					}
				}
				case "[dab]" -> {
					switch (k) {
						case "channel" -> {
							dab.channel = v.toUpperCase(Locale.ROOT);
							dab.ch = channelIndex(v);
						}
						case "eid" -> dab.eid = Integer.parseInt(v, 16);
						case "ecc" -> dab.ecc = Integer.parseInt(v, 16);
						case "label" -> dab.label = v;
						case "tx" -> dab.tx = v;
						case "lat" -> dab.lat = Double.parseDouble(v);
						case "lon" -> dab.lon = Double.parseDouble(v);
						case "level" -> dab.level = Integer.parseInt(v);
						case "fade" -> dab.fade = Fade.parse(v);
						default -> throw new IOException("unknown dab key " + k);
					}
				}
				case "[service]" -> {
					switch (k) {
						case "sid" -> svc.sid = (int) Long.parseLong(v, 16);
						case "label" -> svc.label = v;
						case "bitrate" -> svc.bitrate = Integer.parseInt(v);
						case "pty" -> svc.pty = Integer.parseInt(v);
						case "dls" -> svc.dls.add(v);
						case "fm" -> svc.fm = Integer.parseInt(v, 16);
						case "ann" -> {
							int c = v.indexOf(':');
							if (c < 0) throw new IOException("ann is not TYPE:S-E[/P]: " + v);
							svc.ann.add(new Announcement(Integer.parseInt(v.substring(0, c).trim()), Window.parse(v.substring(c + 1))));
						}
						case "epg" -> {
							String[] p = v.split("\\|", 2), hm = p[0].trim().split(":");
							if (p.length < 2 || hm.length != 2) throw new IOException("epg is not HH:MM|title: " + v);
							svc.epg.add(new Programme(Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]), p[1]));
						}
						default -> throw new IOException("unknown service key " + k);
					}
				}
				default -> throw new IOException("key outside a block: " + line);
			}
		}
		for (Dab d : w.dab) if (d.ch < 0) throw new IOException("[dab] without a Band III channel: " + d.channel);
		return w;
	}

	/** The FM station whose carrier lies nearest the frequency, within tolHz; null when none. */
	public Fm fmAt(double hz, double tolHz) {
		Fm best = null;
		for (Fm s : fm) {
			double off = Math.abs(s.khz * 1000.0 - hz);
			if (off < tolHz && (best == null || off < Math.abs(best.khz * 1000.0 - hz))) best = s;
		}
		return best;
	}

	public Fm fmByKhz(int khz) {
		for (Fm s : fm) if (s.khz == khz) return s;
		return null;
	}

	public Fm fmByPi(int pi) {
		for (Fm s : fm) if (s.pi == pi) return s;
		return null;
	}

	/** The strongest transmitter now of the stations that the test accepts, at least minLevel; null when none. */
	public Fm strongest(java.util.function.Predicate<Fm> which, int minLevel, long nowMs) {
		Fm best = null;
		for (Fm s : fm)
			if (which.test(s) && s.level(nowMs) >= minLevel && (best == null || s.level(nowMs) > best.level(nowMs))) best = s;
		return best;
	}

	/** The ensemble on a channel index, null when none. */
	public Dab dabOn(int ch) {
		for (Dab d : dab) if (d.ch == ch) return d;
		return null;
	}

	public Service service(int sid) {
		for (Dab d : dab) for (Service s : d.services) if (s.sid == sid) return s;
		return null;
	}

	// ── the app's own tables and helpers (package-private: reached through reflection) ──

	public static final int CHANNELS;
	private static final String[] CHANNEL_NAMES;
	private static final int[] CHANNEL_KHZ;
	/** Programme type names (RadioNative.PTY; RDS and DAB share them). */
	public static final String[] PTY;
	private static final Method MHZ;
	static {
		try {
			ClassLoader l = World.class.getClassLoader();
			Class<?> dab = Class.forName("org.cyvilio.clientdemo.DabNative", true, l);
			Class<?> radio = Class.forName("org.cyvilio.clientdemo.RadioNative", true, l);
			Method count = dab.getDeclaredMethod("channelCount"), name = dab.getDeclaredMethod("channelName", int.class),
					hz = dab.getDeclaredMethod("channelHz", int.class);
			Field pty = radio.getDeclaredField("PTY");
			MHZ = radio.getDeclaredMethod("mhz", int.class);
			AccessibleObject.setAccessible(new AccessibleObject[]{count, name, hz, pty, MHZ}, true);
			CHANNELS = (Integer) invoke(count);
			CHANNEL_NAMES = new String[CHANNELS];
			CHANNEL_KHZ = new int[CHANNELS];
			for (int i = 0; i < CHANNELS; i++) {
				CHANNEL_NAMES[i] = (String) invoke(name, i);
				CHANNEL_KHZ[i] = (int) Math.round((Double) invoke(hz, i) / 1000);
			}
			PTY = (String[]) pty.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object invoke(Method m, Object... args) {
		try {
			return m.invoke(null, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String channelName(int i) { return CHANNEL_NAMES[i]; }

	public static int channelKhz(int i) { return CHANNEL_KHZ[i]; }

	/** The channel index of a name ("12B"), -1 when none. */
	static int channelIndex(String name) {
		for (int i = 0; i < CHANNELS; i++) if (channelName(i).equalsIgnoreCase(name)) return i;
		return -1;
	}

	/** kHz as MHz text (RadioNative.mhz). */
	public static String mhz(int khz) { return (String) invoke(MHZ, khz); }

	/** How long each RadioText / DLS line stays on air before the next, ms. */
	public static final long TEXT_PERIOD_MS = 20_000;

	/** The simulated clock: Android's uptime, which Robolectric advances with the looper. */
	public static long nowMs() { return android.os.SystemClock.uptimeMillis(); }

	/** The line of a text list on air now: each holds TEXT_PERIOD_MS, then the next, cycling. */
	public static String onAir(List<String> lines, long nowMs) {
		if (lines.isEmpty()) return "";
		return lines.get((int) ((nowMs / TEXT_PERIOD_MS) % lines.size()));
	}

	/**
	 * What the simulated receiver is doing, written by the RxNative and DabNative shadows and read
	 * by every shadow.
	 */
	public static final class Tuned {
		/** The receiver streams (RxNative.start until stop). */
		public static volatile boolean streaming;
		/** The receiver's centre frequency and demodulator offset, Hz. */
		public static volatile double centreHz, offsetHz;
		public static volatile int mode = ShadowRxNative.WFM;
		/** The DAB decoder runs, on this channel frequency and service. */
		public static volatile boolean dab;
		public static volatile double dabHz;
		public static volatile int dabSid;
		/** The ensembles that the last DAB wide scan found (RxNative.dabWide*) by kHz, for storeDabWide. */
		public static final Map<Integer, Dab> wideFound = new ConcurrentSkipListMap<>();
		/** The ensembles received (a lock or a wide scan) since the DAB map was last cleared. */
		public static final Set<Dab> dabHeard = ConcurrentHashMap.newKeySet();

		public static double dialHz() { return centreHz + offsetHz; }

		static void reset() {
			streaming = false;
			centreHz = 0;
			offsetHz = 0;
			mode = ShadowRxNative.WFM;
			dab = false;
			dabHz = 0;
			dabSid = 0;
			wideFound.clear();
			dabHeard.clear();
		}
	}
}
