// STAND-IN: shadow of RadioNative's natives (the radio engine of libclientdemo, which cannot be had
// here): a small simulated engine over the world file (World) and the place the receiver is tuned
// to. Seek, scan and PTY search step the FM band on the clock (World.nowMs), tuning the receiver
// through the command place of out[]/io[] (a new serial each move); the station list lives in
// RadioStations; history comes from the RadioText / DLS on air (World.onAir). Once idle on a place,
// it acts on the world's announcements, fading transmitters and links as setConfig says: TA (the
// tuned station's, or with EON TA a linked station's, tuning there and back), TA autotune, DAB
// announcements of the types in annMask and the alarm, AF switching and DAB-to-FM following.
//
// mapJson rows (a JSON array, nearest first when the position is known):
//   {"kind":"fm"|"dab","name":transmitter,"lat":..,"lon":..,"km":distance from the position (-1
//    unknown),"khz":FM or DAB channel frequency,"pi":"C201" (FM, else ""),"label":PS or ensemble
//    label,"ensemble":ensemble label (DAB, else ""),"sid":first service SId hex (DAB, else ""),
//    "channel":"12B" (DAB, else "")}; transmitters without a position are left out, and DAB ones
//    until their ensemble has been received (World.Tuned.dabHeard, which mapClear empties).
// state() keys: activity, progress (0..1), status (text while busy), station_id, name, text,
//   artist, title (split from "...: Artist - Title" text), band (0/1 FM/2 DAB), fm_khz, pi (hex),
//   pty, tp, ta (the tuned station's TA flag), ch, sid (hex), ensemble, bars, following (on FM for a
//   weak DAB service), ann_active, ann_name, ann_types (mask), ann_remote (played elsewhere), alarm.
package org.cyvilio.clientdemo.stubs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import org.cyvilio.clientdemo.stubs.RadioStations.St;

@Implements(className = "org.cyvilio.clientdemo.RadioNative", isInAndroidSdk = false)
public class ShadowRadioNative {
	private static final int ACT_SEEK = 1, ACT_SCAN = 2, ACT_PTY = 3, ACT_ANN = 5, ACT_FOLLOW_FM = 8, ACT_FAST = 10;
	private static final int EV_SEEK_FOUND = 1, EV_SEEK_FAILED = 2, EV_SCAN_STORED = 3, EV_SCAN_DONE = 4,
			EV_AF_SWITCHED = 5, EV_AF_NONE = 6, EV_ANN_START = 7, EV_ANN_END = 8, EV_ALARM = 9, EV_ALARM_END = 10,
			EV_FOLLOW_FM = 11, EV_FOLLOW_DAB = 12, EV_FOLLOW_NONE = 13, EV_PTY_FOUND = 14, EV_PTY_FAILED = 15,
			EV_CANCELLED = 16, EV_STATION = 17, EV_TA_TUNED = 18;
	private static final long STEP_MS = 40, SURVEY_MS = 5000, HISTORY_DEDUP_MS = 3600_000;
	/** The least level (dBuV) at which RDS decodes: the station counts as in range. */
	private static final int MIN_LEVEL = 20;
	/** The DAB level (0..5) under which a service is weak: following looks for its FM link. */
	private static final int DAB_WEAK = 2;
	private static final int HISTORY_MAX = 200;

	private static String dir = "";
	/** setConfig: region, af, regionalLock, ta, eonTa, dabAnn, annMask, annGainDb, follow, alarm,
	 *  seekStop, scanFirst, taAutotune. */
	private static final int[] cfg = new int[13];
	private static boolean survey;
	/** The place commanded or tuned: band (1 FM, 2 DAB), kHz, channel, SId; serial of the last move. */
	private static int[] place = {0, 0, -1, 0};
	private static int serial;
	/** The running activity, its direction, PTY, cursor kHz, positions stepped, stations found. */
	private static int act, actDir, actPty, cursor, steps, found, firstKhz;
	private static int[] from = {0, 0, -1, 0};
	private static float progress;
	private static long stepMs, surveyMs;
	private static final Set<Integer> fastKhz = new HashSet<>();
	private static int playing;
	private static String stateText = "";
	private static final List<String> events = new ArrayList<>();
	private static final List<String[]> history = new ArrayList<>();
	private static long historySeq = 1;
	private static int historyNext = 1;
	/** The station and text last put in the history: a clear leaves the line on air out. */
	private static String lastHist = "";
	private static boolean sleepOn;
	private static long sleepEnd;
	private static int sleepFade;
	private static final Object REC = new Object();
	private static RandomAccessFile rec;
	private static long recCount;
	/** The announcement playing (null none); the programme's place while it plays elsewhere; the
	 *  announcement that cancel() dismissed. */
	private static Ann ann;
	private static int[] annBack;
	private static String dismissed = "";
	/** The DAB place followed on FM, null while not following; weak spells already reported. */
	private static int[] followFrom;
	private static boolean afWeak, followNoted;

	/** Forgets the engine and the world between tests. */
	public static synchronized void reset() {
		World.reset();
		RadioStations.reset();
		dir = "";
		java.util.Arrays.fill(cfg, 0);
		cfg[10] = 1;
		survey = false;
		place = new int[]{0, 0, -1, 0};
		serial = 0;
		act = 0;
		playing = 0;
		surveyMs = 0;
		stateText = "";
		events.clear();
		history.clear();
		historySeq++;
		historyNext = 1;
		lastHist = "";
		sleepOn = false;
		release();
		dismissed = "";
		synchronized (REC) {
			try { if (rec != null) rec.close(); } catch (IOException ignored) { }
			rec = null;
			recCount = 0;
		}
	}

	private static long wall() { return System.currentTimeMillis(); }

	private static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

	/** FM band of the region: lowest kHz, highest kHz, step. */
	private static int[] band() {
		return switch (cfg[0]) {
			case 1 -> new int[]{87900, 107900, 200};
			case 2 -> new int[]{76000, 95000, 100};
			case 3 -> new int[]{87500, 108000, 50};
			default -> new int[]{87500, 108000, 100};
		};
	}

	/** The level a seek or scan stops on: seekStop 0 sensitive (20 dBuV), 1 normal (35), 2 strong (50). */
	private static int threshold() { return 20 + 15 * Math.max(0, Math.min(2, cfg[10])); }

	/** Whether a scan hears a station at this level (dBuV); the receiver's fast scan asks too. */
	static boolean hears(int level) { return level >= threshold(); }

	private static int bars(int level) { return Math.max(0, Math.min(5, (level - 15) / 9)); }

	/** The world FM station nearest the frequency within tol kHz, null when none. */
	private static World.Fm fmNear(int khz, int tol) { return World.get().fmAt(khz * 1e3, tol * 1e3); }

	private static boolean moving() { return act == ACT_SEEK || act == ACT_SCAN || act == ACT_PTY; }

	private static void command(int[] p, int[] io) {
		place = p.clone();
		serial++;
		fill(io);
	}

	private static void fill(int[] io) {
		if (io == null) return;
		System.arraycopy(place, 0, io, 0, 4);
		io[4] = serial;
	}

	private static void event(int type, int band, int khz, int ch, int sid, int pi, int id, int value, String txt) {
		events.add(type + "\t" + band + "\t" + khz + "\t" + ch + "\t" + sid + "\t" + pi + "\t" + id + "\t" + value
				+ "\t" + RadioStations.clean(txt));
	}

	private static void fmEvent(int type, int khz, St s, int value) {
		event(type, 1, khz, -1, 0, s == null ? -1 : s.pi, s == null ? 0 : s.id, value, s == null ? "" : s.name);
	}

	private static St storeFm(World.Fm f, boolean learned) {
		return RadioStations.upsertFm(f.pi, f.khz, f.ps, f.pty, f.tp, learned, wall());
	}

	// ── setup ─────────────────────────────────────────────────────

	@Implementation
	protected static synchronized int init(String path) {
		dir = path == null ? "" : path;
		return 0;
	}

	@Implementation
	protected static synchronized void setConfig(int[] kv) {
		if (kv != null) System.arraycopy(kv, 0, cfg, 0, Math.min(kv.length, cfg.length));
	}

	@Implementation
	protected static synchronized void setSurvey(boolean on) { survey = on; }

	/** The RDS decoder restarts after a retune; the stand-in decodes at once, so nothing is kept. */
	@Implementation
	protected static void dspReset() { }

	// ── the tick ──────────────────────────────────────────────────

	/** mode 0 off / 1 WFM / 2 DAB, the receiver's kHz and DAB channel; returns the next delay. */
	@Implementation
	protected static synchronized int tick(int mode, int khz, int ch, int[] out) {
		long now = World.nowMs();
		if (moving() && now - stepMs >= STEP_MS) {
			stepMs = now;
			step();
		}
		if (mode != 0 && !moving() && act != ACT_FAST) supervise(now, mode);
		int bars = observe(now, mode, khz, ch);
		int sleepState = 0, gain = 1000, left = 0;
		if (sleepOn) {
			long l = sleepEnd - now;
			left = (int) Math.max(0, (l + 999) / 1000);
			if (l <= 0) { sleepState = 3; gain = 0; }
			else if (l <= sleepFade) { sleepState = 2; gain = (int) (1000 * l / sleepFade); }
			else sleepState = 1;
		}
		int delay = moving() ? (int) STEP_MS : act == ACT_FAST || sleepState == 2 ? 100 : 250;
		if (out != null) {
			fill(out);
			out[5] = moving() ? 1 : 0;
			out[6] = ann != null ? cfg[7] * 100 : 0;
			out[7] = 0;
			out[8] = delay;
			out[9] = bars;
			out[10] = sleepState;
			out[11] = gain;
			out[12] = left;
		}
		return delay;
	}

	/** One position of a seek, scan or PTY search: judge the cursor, then move on or finish. */
	private static void step() {
		int[] b = band();
		World.Fm f = fmNear(cursor, (b[2] + 1) / 2);
		boolean hit = f != null && hears(f.level(World.nowMs())) && (act != ACT_PTY || f.pty == actPty);
		int total = (b[1] - b[0]) / b[2] + 1;
		if (act == ACT_SCAN) {
			if (hit) {
				St s = storeFm(f, false);
				found++;
				if (firstKhz == 0) firstKhz = cursor;
				fmEvent(EV_SCAN_STORED, cursor, s, 0);
			}
			progress = (cursor - b[0]) / (float) (b[1] - b[0]);
			if (cursor + b[2] > b[1]) {
				act = 0;
				event(EV_SCAN_DONE, 1, cursor, -1, 0, -1, 0, found, "");
				goFm(firstKhz > 0 ? firstKhz : from[1]);
			} else goFm(cursor + b[2]);
			return;
		}
		if (hit) {
			fmEvent(act == ACT_PTY ? EV_PTY_FOUND : EV_SEEK_FOUND, cursor, storeFm(f, false), act == ACT_PTY ? actPty : 0);
			act = 0;
		} else if (++steps >= total - 1) {
			event(act == ACT_PTY ? EV_PTY_FAILED : EV_SEEK_FAILED, 1, from[1], -1, 0, -1, 0, act == ACT_PTY ? actPty : 0, "");
			act = 0;
			command(from, null);
		} else {
			goFm(wrap(cursor + actDir * b[2], b));
		}
		progress = steps / (float) total;
	}

	private static int wrap(int k, int[] b) { return k > b[1] ? b[0] : k < b[0] ? b[1] : k; }

	private static void goFm(int khz) {
		cursor = khz;
		command(new int[]{1, khz, -1, 0}, null);
	}

	/** Follows the tuned place: the station playing, its text into the history, the state; returns bars. */
	private static int observe(long now, int mode, int khz, int ch) {
		int was = playing, bars = mode == 0 ? -1 : 0, pi = -1, pty = 0, tp = 0, ta = 0, sid = 0, fmKhz = 0;
		String txt = "", ens = "";
		St s = null;
		playing = 0;
		if (mode == 1) {
			fmKhz = moving() ? cursor : khz;
			World.Fm f = fmNear(fmKhz, 50);
			if (f != null) bars = bars(f.level(now));
			if (!moving()) {
				if (f != null && f.level(now) >= MIN_LEVEL) {
					s = storeFm(f, false);
					// a place played for an announcement or for following is not the last place
					if (annBack == null && followFrom == null) RadioStations.setLast(1, f.khz, -1, 0);
					txt = World.onAir(f.rt, now);
					pi = f.pi; pty = f.pty; tp = f.tp; ta = f.taStart(now) >= 0 ? 1 : 0;
				} else s = RadioStations.fmAt(khz);
				if (survey && now - surveyMs >= SURVEY_MS) {
					surveyMs = now;
					// the receiver's 2 MHz span around the dial
					for (World.Fm o : World.get().fm)
						if (o != f && Math.abs(o.khz - khz) < 1000 && hears(o.level(now))) storeFm(o, true);
				}
			}
		} else if (mode == 2) {
			sid = place[0] == 2 && place[3] != 0 ? place[3] : World.Tuned.dabSid;
			World.Dab d = World.get().dabOn(ch);
			if (d != null) {
				bars = Math.max(0, Math.min(5, d.level(now)));
				ens = d.label;
				for (World.Service sv : d.services) {
					if (sv.sid != sid) continue;
					s = RadioStations.upsertDab(sv, ch, false, wall());
					if (annBack == null) RadioStations.setLast(2, 0, ch, sid);
					txt = World.onAir(sv.dls, now);
					pty = sv.pty;
				}
			}
			if (s == null && (s = RadioStations.dabOf(sid)) != null && s.ch != ch) s = null;
		}
		if (s != null) playing = s.id;
		if (playing != was) event(EV_STATION, mode, fmKhz, ch, sid, pi, playing, 0, s == null ? "" : s.name);
		String[] song = ShadowSongLink.song(txt, "", "");
		String artist = song == null ? "" : song[0], title = song == null ? "" : song[1];
		if (s != null && !txt.isEmpty()) addHistory(s, mode, title, artist, txt);
		String status = switch (act) {
			case ACT_SEEK -> "Seeking " + World.mhz(cursor) + " MHz";
			case ACT_SCAN -> "Scanning " + World.mhz(cursor) + " MHz, " + found + " found";
			case ACT_PTY -> "PTY search: " + World.mhz(cursor) + " MHz";
			case ACT_FAST -> "Fast scan: " + found + " found";
			case ACT_FOLLOW_FM -> {
				St d = RadioStations.dabOf(followFrom[3]);
				yield (d == null ? "DAB" : d.name) + " on FM " + World.mhz(place[1]) + " MHz";
			}
			default -> "";
		};
		stateText = "activity=" + act + "\nprogress=" + String.format(Locale.US, "%.3f", progress)
				+ "\nstatus=" + status + "\nstation_id=" + playing
				+ "\nname=" + (s == null ? "" : s.name) + "\ntext=" + RadioStations.clean(txt)
				+ "\nartist=" + artist + "\ntitle=" + title + "\nband=" + mode + "\nfm_khz=" + fmKhz
				+ "\npi=" + (pi < 0 ? "" : String.format("%04X", pi)) + "\npty=" + pty + "\ntp=" + tp
				+ "\nta=" + ta + "\nch=" + (mode == 2 ? ch : -1) + "\nsid=" + (sid == 0 ? "" : ShadowDabNative.hex(sid))
				+ "\nensemble=" + ens + "\nbars=" + bars + "\nfollowing=" + (followFrom != null ? 1 : 0)
				+ "\nann_active=" + (ann != null ? 1 : 0) + "\nann_name=" + (ann == null ? "" : RadioStations.clean(ann.name))
				+ "\nann_types=" + (ann == null ? 0 : ann.types) + "\nann_remote=" + (annBack != null ? 1 : 0)
				+ "\nalarm=" + (ann != null && (ann.types & 1) != 0 ? 1 : 0) + "\n";
		return bars;
	}

	// ── announcements, AF and following ───────────────────────────

	/** An announcement on air: its source and start (key), type mask, name and the place it plays on. */
	private record Ann(String key, int types, String name, int[] at) {}

	/** The alarm whenever alarm is on; other DAB types with DAB announcements on and in annMask. */
	private static boolean wanted(int type) {
		return type == 0 ? cfg[9] != 0 : cfg[5] != 0 && (cfg[6] >> type & 1) != 0;
	}

	/** The announcement for the programme at home: on FM with TA on, the station's own, else with
	 *  EON TA a linked station's; on DAB the service's, else another service's of the ensemble, an
	 *  alarm first. Null when none is on air. */
	private static Ann announcement(long now, int[] home) {
		if (home[0] == 1) {
			World.Fm x = fmNear(home[1], 50);
			if (x == null || x.level(now) < MIN_LEVEL || cfg[3] == 0) return null;
			if (x.tp != 0 && x.taStart(now) >= 0) return new Ann("fm" + x.pi + "@" + x.taStart(now), 2, x.ps, home);
			for (int pi : cfg[4] != 0 ? x.eon : List.<Integer>of()) {
				World.Fm y = World.get().strongest(o -> o.pi == pi, MIN_LEVEL, now);
				if (y != null && y.tp != 0 && y.taStart(now) >= 0)
					return new Ann("fm" + y.pi + "@" + y.taStart(now), 2, y.ps, new int[]{1, y.khz, -1, 0});
			}
			return null;
		}
		World.Dab e = home[0] == 2 ? World.get().dabOn(home[2]) : null;
		if (e == null || home[3] == 0 || e.level(now) <= 0) return null;
		List<World.Service> order = new ArrayList<>(e.services);
		order.sort(Comparator.comparing(sv -> sv.sid != home[3]));   // the tuned service first
		Ann best = null;
		for (World.Service sv : order)
			for (World.Announcement a : sv.ann) {
				long t0 = a.on().start(now);
				if (t0 < 0 || !wanted(a.type()) || best != null && (a.type() != 0 || (best.types & 1) != 0)) continue;
				best = new Ann("dab" + sv.sid + ":" + a.type() + "@" + t0, 1 << a.type(), sv.label,
						sv.sid == home[3] ? home : new int[]{2, 0, home[2], sv.sid});
			}
		return best;
	}

	/** Announcements, then AF, TA autotune and following, while idle on a place. */
	private static void supervise(long now, int mode) {
		int[] home = annBack != null ? annBack : place;
		Ann want = place[0] == mode ? announcement(now, home) : null;
		if (ann != null && (want == null || !want.key.equals(ann.key))) endAnn();
		if (ann == null && want != null && !want.key.equals(dismissed)) {
			ann = want;
			act = ACT_ANN;
			if (want.at != home) {
				annBack = home.clone();
				command(want.at, null);
			}
			event((want.types & 1) != 0 ? EV_ALARM : EV_ANN_START, want.at[0], want.at[1], want.at[2], want.at[3], -1, 0,
					want.types, want.name);
		}
		if (ann != null) return;
		if (mode == 1 && place[0] == 1) fmWatch(now);
		follow(now, mode);
	}

	/** The announcement ends: back to the programme when it played elsewhere. */
	private static void endAnn() {
		event((ann.types & 1) != 0 ? EV_ALARM_END : EV_ANN_END, ann.at[0], ann.at[1], ann.at[2], ann.at[3], -1, 0, 0, ann.name);
		if (annBack != null) command(annBack, null);
		ann = null;
		annBack = null;
		if (act == ACT_ANN) act = 0;
	}

	/** On FM: with AF on, a fading transmitter gives way to the strongest of the same programme (with
	 *  regional lock off, a PI differing in bits 8-11 too); with TA and TA autotune on, a station
	 *  without TP gives way to the strongest TP station. */
	private static void fmWatch(long now) {
		World.Fm x = fmNear(place[1], 50);
		if (x == null) return;
		if (cfg[1] != 0 && x.level(now) < MIN_LEVEL) {
			World.Fm af = World.get().strongest(o -> o != x && (o.pi == x.pi
					|| cfg[2] == 0 && (o.pi & 0xF0FF) == (x.pi & 0xF0FF)), MIN_LEVEL, now);
			if (af != null) {
				goFm(af.khz);
				fmEvent(EV_AF_SWITCHED, af.khz, storeFm(af, false), x.khz);
			} else if (!afWeak) event(EV_AF_NONE, 1, x.khz, -1, 0, x.pi, 0, 0, x.ps);
			afWeak = af == null;
			return;
		}
		afWeak = false;
		if (cfg[3] == 0 || cfg[12] == 0 || x.tp != 0 || x.level(now) < MIN_LEVEL) return;
		World.Fm tp = World.get().strongest(o -> o.tp != 0, MIN_LEVEL, now);
		if (tp == null) return;
		goFm(tp.khz);
		fmEvent(EV_TA_TUNED, tp.khz, storeFm(tp, false), 0);
	}

	/** With follow on, a service whose ensemble fades moves to the strongest FM station of its
	 *  link, and back once the ensemble is strong again. */
	private static void follow(long now, int mode) {
		if (followFrom != null) {
			World.Dab e = World.get().dabOn(followFrom[2]);
			if (cfg[8] != 0 && (e == null || e.level(now) < DAB_WEAK)) return;
			int[] back = followFrom;
			followFrom = null;
			if (act == ACT_FOLLOW_FM) act = 0;
			if (cfg[8] == 0) return;
			command(back, null);
			St d = RadioStations.dabOf(back[3]);
			event(EV_FOLLOW_DAB, 2, 0, back[2], back[3], -1, d == null ? 0 : d.id, 0, d == null ? "" : d.name);
			return;
		}
		World.Dab e = mode == 2 && place[0] == 2 && cfg[8] != 0 ? World.get().dabOn(place[2]) : null;
		World.Service sv = e == null ? null : World.get().service(place[3]);
		if (sv == null || sv.ensemble != e || e.level(now) >= DAB_WEAK) {
			followNoted = false;
			return;
		}
		World.Fm f = sv.fm < 0 ? null : World.get().strongest(o -> o.pi == sv.fm, MIN_LEVEL, now);
		if (f != null) {
			followFrom = place.clone();
			act = ACT_FOLLOW_FM;
			goFm(f.khz);
			fmEvent(EV_FOLLOW_FM, f.khz, storeFm(f, false), 0);
		} else if (!followNoted) {
			followNoted = true;
			event(EV_FOLLOW_NONE, 2, 0, place[2], place[3], -1, 0, sv.fm < 0 ? 1 : 0, sv.label);
		}
	}

	/** The user took the receiver elsewhere: announcements and following end where they are. */
	private static void release() {
		ann = null;
		annBack = null;
		followFrom = null;
		afWeak = followNoted = false;
		if (act == ACT_ANN || act == ACT_FOLLOW_FM) act = 0;
	}

	// ── user tuning and commands ──────────────────────────────────

	/** The receiver moved on its own: a seek / scan / PTY search that it left ends. */
	private static void userMoved(boolean stays) {
		if (!moving() || stays) return;
		event(EV_CANCELLED, 1, cursor, -1, 0, -1, 0, act, "");
		act = 0;
	}

	@Implementation
	protected static synchronized int userTunedFm(int khz, int[] out) {
		boolean arrived = moving() && Math.abs(khz - cursor) <= 50;
		userMoved(arrived);
		if (!arrived && (place[0] != 1 || place[1] != khz)) release();
		if (!arrived) place = new int[]{1, khz, -1, 0};
		fill(out);
		return 0;
	}

	@Implementation
	protected static synchronized int userTunedDab(int ch, int sid, int[] out) {
		userMoved(false);
		if (place[0] != 2 || place[2] != ch || place[3] != sid) release();
		place = new int[]{2, 0, ch, sid};
		if (sid != 0 && ch >= 0 && ch < World.CHANNELS) RadioStations.setBlock(ch, sid);
		fill(out);
		return 0;
	}

	private static void begin(int a, int d, int[] io) {
		int[] b = band();
		int k = place[0] == 1 ? place[1] : RadioStations.lastKhz;
		if (k < b[0] || k > b[1]) k = b[0];
		release();
		act = a;
		actDir = d < 0 ? -1 : 1;
		from = new int[]{1, k, -1, 0};
		steps = 0;
		found = 0;
		firstKhz = 0;
		progress = 0;
		stepMs = World.nowMs();
		// the next raster position in the direction
		int n = Math.floorDiv(k - b[0], b[2]) + (actDir > 0 ? 1 : (k - b[0]) % b[2] == 0 ? -1 : 0);
		cursor = a == ACT_SCAN ? b[0] : wrap(b[0] + n * b[2], b);
		command(new int[]{1, cursor, -1, 0}, io);
	}

	@Implementation
	protected static synchronized int seek(int dir, int[] io) {
		begin(ACT_SEEK, dir, io);
		return 0;
	}

	@Implementation
	protected static synchronized int scan(int[] io) {
		begin(ACT_SCAN, 1, io);
		return 0;
	}

	/** The caller passes 1 as dir: searching upwards. */
	@Implementation
	protected static synchronized int ptySearch(int pty, int dir, int[] io) {
		actPty = pty;
		begin(ACT_PTY, dir, io);
		return 0;
	}

	@Implementation
	protected static synchronized int fastScanBegin(int[] io) {
		act = ACT_FAST;
		found = 0;
		progress = 0;
		fastKhz.clear();
		fill(io);
		return 0;
	}

	@Implementation
	protected static synchronized int fastScanFound(int khz, int pi, String name, int pty, int tp, float level) {
		// level is the receiver's SNR, dB
		if (act != ACT_FAST || !hears(Math.round(level) + ShadowRxNative.NOISE_DBUV)) return 0;
		St s = RadioStations.upsertFm(pi, khz, name, pi >= 0 ? pty : -1, tp, false, wall());
		if (fastKhz.add(khz)) {
			found++;
			fmEvent(EV_SCAN_STORED, khz, s, 0);
		}
		return s.id;
	}

	@Implementation
	protected static synchronized int fastScanProgress(float fracDone) {
		progress = Math.max(0, Math.min(1, fracDone));
		return 0;
	}

	/** The caller passes true when the scan was aborted. */
	@Implementation
	protected static synchronized int fastScanEnd(boolean aborted, int[] io) {
		if (act == ACT_FAST) {
			act = 0;
			event(aborted ? EV_CANCELLED : EV_SCAN_DONE, 1, 0, -1, 0, -1, 0, found, "");
		}
		fill(io);
		return found;
	}

	@Implementation
	protected static synchronized int cancel(int[] io) {
		if (ann != null) {
			// dismissed: back to the programme until this announcement is off air
			dismissed = ann.key;
			endAnn();
		} else if (act != 0) {
			event(EV_CANCELLED, 1, cursor, -1, 0, -1, 0, act, "");
			boolean back = moving();
			act = 0;
			followFrom = null;
			if (back) command(from, null);
		}
		fill(io);
		return 0;
	}

	/** Plays a station: on DAB when it has DAB and DAB is preferred or it has no FM. */
	@Implementation
	protected static synchronized int play(int id, boolean preferDab, int[] io) {
		St s = RadioStations.byId(id);
		if (s == null) { fill(io); return -1; }
		act = moving() ? 0 : act;
		release();
		if (s.dab() && (preferDab || !s.fm())) command(new int[]{2, 0, s.ch, s.sid}, io);
		else command(new int[]{1, s.khz, -1, 0}, io);
		return 0;
	}

	/** The FM station to start on: the one played last, else the strongest in range, else any. */
	@Implementation
	protected static synchronized int autoFm() {
		if (RadioStations.lastKhz > 0 && RadioStations.fmAt(RadioStations.lastKhz) != null) return RadioStations.lastKhz;
		int best = 0, level = Integer.MIN_VALUE;
		for (St s : RadioStations.list) {
			if (!s.fm()) continue;
			World.Fm f = fmNear(s.khz, 50);
			int l = f == null ? MIN_LEVEL - 1 : f.level(World.nowMs());
			if (l > level) { level = l; best = s.khz; }
		}
		return best;
	}

	@Implementation
	protected static synchronized int[] last() {
		return lastBand(RadioStations.lastBand);
	}

	/** band 2: the last DAB place, else the last FM place; {band, kHz, channel, SId}. */
	@Implementation
	protected static synchronized int[] lastBand(int band) {
		if (band == 2) return new int[]{RadioStations.lastCh >= 0 ? 2 : 0, 0, RadioStations.lastCh, RadioStations.lastSid};
		return new int[]{RadioStations.lastKhz > 0 ? 1 : 0, RadioStations.lastKhz, -1, 0};
	}

	@Implementation
	protected static synchronized byte[] events() {
		StringBuilder b = new StringBuilder();
		for (String e : events) b.append(e).append('\n');
		events.clear();
		return utf8(b.toString());
	}

	@Implementation
	protected static synchronized byte[] state() { return utf8(stateText); }

	// ── station list ──────────────────────────────────────────────

	@Implementation
	protected static synchronized int blockSid(int ch) {
		return ch >= 0 && ch < World.CHANNELS ? RadioStations.blockSid[ch] : 0;
	}

	@Implementation
	protected static synchronized int favAdd(int id) {
		St s = RadioStations.byId(id);
		if (s == null) return -1;
		if (RadioStations.fav(s) < 0) RadioStations.favs.add(id);
		s.learned = false;
		RadioStations.seq++;
		return RadioStations.fav(s);
	}

	@Implementation
	protected static synchronized int favRemove(int id) {
		boolean had = RadioStations.favs.remove((Integer) id);
		RadioStations.seq++;
		return had ? 1 : 0;
	}

	/** The caller passes preset positions: the preset at from moves to to. */
	@Implementation
	protected static synchronized int favMove(int fromPos, int toPos) {
		List<Integer> f = RadioStations.favs;
		if (fromPos < 0 || fromPos >= f.size() || toPos < 0 || toPos >= f.size()) return -1;
		f.add(toPos, f.remove(fromPos));
		RadioStations.seq++;
		return 0;
	}

	@Implementation
	protected static synchronized int[] favourites() {
		return RadioStations.favs.stream().mapToInt(Integer::intValue).toArray();
	}

	@Implementation
	protected static synchronized int findPi(int pi) {
		St s = RadioStations.byPi(pi);
		return s == null ? 0 : s.id;
	}

	@Implementation
	protected static synchronized int clearList(boolean keepFavourites) { return RadioStations.clear(keepFavourites); }

	@Implementation
	protected static synchronized int remove(int id) { return RadioStations.remove(id); }

	@Implementation
	protected static synchronized byte[] listSave() { return utf8(RadioStations.save()); }

	@Implementation
	protected static synchronized int listLoad(byte[] blob) {
		return RadioStations.load(blob == null ? "" : new String(blob, StandardCharsets.UTF_8));
	}

	@Implementation
	protected static synchronized long listSeq() { return RadioStations.seq; }

	/** Stores an FM station by hand (PI -1 unknown, a name given is kept); 0 when off the FM band. */
	@Implementation
	protected static synchronized int addFm(int khz, int pi, String name) {
		if (khz < 64000 || khz > 108000) return 0;
		St s = RadioStations.upsertFm(pi, khz, name, -1, 0, false, 0);
		if (!RadioStations.clean(name).isEmpty() && !s.named) { s.named = true; RadioStations.seq++; }
		return s.id;
	}

	/** Stores the services of the ensembles that the receiver's wide scan found. */
	@Implementation
	protected static synchronized int storeDabWide() {
		int n = 0;
		for (World.Dab d : World.Tuned.wideFound.values())
			for (World.Service sv : d.services) { RadioStations.upsertDab(sv, d.ch, false, wall()); n++; }
		return n;
	}

	/** The first playable service of the list, stored; markFav makes it the channel's service. */
	@Implementation
	protected static synchronized int pickDabService(int ch, int[] sids, int[] playable, boolean markFav) {
		if (sids == null || playable == null || ch < 0 || ch >= World.CHANNELS) return 0;
		for (int i = 0; i < Math.min(sids.length, playable.length); i++) {
			if (playable[i] != 1 || sids[i] == 0) continue;
			World.Service sv = World.get().service(sids[i]);
			if (sv != null) RadioStations.upsertDab(sv, ch, false, wall());
			if (markFav) RadioStations.setBlock(ch, sids[i]);
			return sids[i];
		}
		return 0;
	}

	@Implementation
	protected static synchronized int rename(int id, String name) {
		St s = RadioStations.byId(id);
		if (s == null) return -1;
		s.name = RadioStations.clean(name);
		s.named = true;
		RadioStations.seq++;
		return 0;
	}

	@Implementation
	protected static synchronized byte[] view(int band, int sort, int current, boolean favsOnly, boolean learn, String search) {
		return utf8(RadioStations.view(band, sort, current, favsOnly, learn, search));
	}

	@Implementation
	protected static synchronized byte[] station(int id) {
		St s = RadioStations.byId(id);
		return utf8(s == null ? "" : RadioStations.row(s) + "\n");
	}

	@Implementation
	protected static synchronized byte[] marks(int band) { return utf8(RadioStations.marks(band, wall())); }

	/** FM stations by frequency: id, kHz, in range, preset 0/1, seconds since last heard (-1
	 *  never), bars (-1 out of range), PI (-1), PTY, name, the RadioText on air. */
	@Implementation
	protected static synchronized byte[] fmRows() {
		List<St> fm = new ArrayList<>();
		for (St s : RadioStations.list) if (s.fm()) fm.add(s);
		fm.sort((a, b) -> Integer.compare(a.khz, b.khz));
		StringBuilder b = new StringBuilder();
		long now = World.nowMs();
		for (St s : fm) {
			World.Fm f = fmNear(s.khz, 50);
			boolean in = f != null && f.level(now) >= MIN_LEVEL && (s.pi < 0 || f.pi == s.pi);
			int fav = RadioStations.fav(s);
			b.append(s.id).append('\t').append(s.khz).append('\t').append(in ? 1 : 0).append('\t').append(fav >= 0 ? 1 : 0)
					.append('\t').append(s.lastSeen == 0 ? -1 : (wall() - s.lastSeen) / 1000)
					.append('\t').append(in ? bars(f.level(now)) : -1).append('\t').append(s.pi)
					.append('\t').append(s.pty).append('\t').append(s.name.isEmpty() ? World.mhz(s.khz) : s.name).append('\t')
					.append(in ? RadioStations.clean(World.onAir(f.rt, now)) : "").append('\n');
		}
		return utf8(b.toString());
	}

	// ── transmitters, guide, slides ───────────────────────────────

	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double p = Math.toRadians(lat2 - lat1) / 2, q = Math.toRadians(lon2 - lon1) / 2;
		double a = Math.sin(p) * Math.sin(p) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(q) * Math.sin(q);
		return 6371.0 * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** The world's transmitter of the station, with its distance when the position is known. */
	@Implementation
	protected static synchronized byte[] fmTxLabel(int pi, int khz, double lat, double lon) {
		for (World.Fm f : World.get().fm) {
			if (f.pi != pi || Math.abs(f.khz - khz) >= 50 || f.tx.isEmpty()) continue;
			boolean known = !Double.isNaN(lat) && !Double.isNaN(lon) && !Double.isNaN(f.lat) && !Double.isNaN(f.lon);
			return utf8(f.tx + (known ? String.format(Locale.US, ", %.0f km", km(lat, lon, f.lat, f.lon)) : ""));
		}
		return utf8("");
	}

	private static String js(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

	private record Tx(double km, String json) {}

	private static void tx(List<Tx> rows, double lat, double lon, String kind, String name, double tlat, double tlon,
			int khz, String pi, String label, String ens, String sid, String channel) {
		if (Double.isNaN(tlat) || Double.isNaN(tlon)) return;
		double d = Double.isNaN(lat) || Double.isNaN(lon) ? -1 : km(lat, lon, tlat, tlon);
		rows.add(new Tx(d, String.format(Locale.US, "{\"kind\":%s,\"name\":%s,\"lat\":%.5f,\"lon\":%.5f,\"km\":%.1f,"
				+ "\"khz\":%d,\"pi\":%s,\"label\":%s,\"ensemble\":%s,\"sid\":%s,\"channel\":%s}", js(kind), js(name),
				tlat, tlon, d, khz, js(pi), js(label), js(ens), js(sid), js(channel))));
	}

	@Implementation
	protected static synchronized byte[] mapJson(double lat, double lon, long ver) {
		List<Tx> rows = new ArrayList<>();
		for (World.Fm f : World.get().fm)
			tx(rows, lat, lon, "fm", f.tx, f.lat, f.lon, f.khz, String.format("%04X", f.pi), f.ps, "", "", "");
		for (World.Dab d : World.get().dab) {
			if (!World.Tuned.dabHeard.contains(d)) continue;
			String sid = d.services.isEmpty() ? "" : ShadowDabNative.hex(d.services.get(0).sid);
			tx(rows, lat, lon, "dab", d.tx, d.lat, d.lon, d.khz(), "", d.label, d.label, sid, d.channel);
		}
		rows.sort((a, b) -> Double.compare(a.km, b.km));
		StringBuilder b = new StringBuilder("[");
		for (Tx t : rows) b.append(b.length() > 1 ? "," : "").append(t.json);
		return utf8(b.append(']').toString());
	}

	/** Today's programmes of a service from its "HH:MM|title" lines: start and end (epoch s),
	 *  start and end HH:MM, day 0, live, next, over, live fraction, title, description. */
	@Implementation
	protected static synchronized byte[] epg(int sid) {
		World.Service sv = World.get().service(sid);
		if (sv == null) return utf8("");
		long now = wall();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
		long day0 = c.getTimeInMillis();
		List<World.Programme> p = sv.epg;
		StringBuilder b = new StringBuilder();
		boolean nextGiven = false;
		for (int i = 0; i < p.size(); i++) {
			int m0 = p.get(i).min(), m1 = i + 1 < p.size() ? p.get(i + 1).min() : 24 * 60;
			long t0 = day0 + m0 * 60_000L, t1 = day0 + m1 * 60_000L;
			boolean live = now >= t0 && now < t1, next = !nextGiven && t0 > now;
			nextGiven |= next;
			b.append(String.format(Locale.US, "%d\t%d\t%02d:%02d\t%02d:%02d\t0\t%d\t%d\t%d\t%.3f\t%s\t\n",
					t0 / 1000, t1 / 1000, m0 / 60, m0 % 60, m1 / 60, m1 % 60, live ? 1 : 0, next ? 1 : 0,
					t1 <= now ? 1 : 0, live ? (now - t0) / (double) (t1 - t0) : 0.0, RadioStations.clean(p.get(i).title())));
		}
		return utf8(b.toString());
	}

	/** The slide files that the DAB decoder stored (ShadowDabNative.store); null when none. */
	private static File[] slideFiles() { return new File(dir, "slides").listFiles((d, n) -> n.startsWith("slide-")); }

	/** Slides the DAB decoder stored as files/slides/slide-KEY (KEY "SIDHEX-..." names the
	 *  service): key, time (epoch s), station id, station name, SId hex, bytes; newest first. */
	@Implementation
	protected static synchronized byte[] slides() {
		File[] files = slideFiles();
		if (files == null) return utf8("");
		java.util.Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		StringBuilder b = new StringBuilder();
		for (File f : files) {
			String key = f.getName().substring(6);
			int sid = 0;
			try { sid = (int) Long.parseLong(key.split("[-.]")[0], 16); } catch (NumberFormatException ignored) { }
			St s = RadioStations.dabOf(sid);
			b.append(key).append('\t').append(f.lastModified() / 1000).append('\t').append(s == null ? 0 : s.id).append('\t')
					.append(s == null ? "" : s.name).append('\t').append(ShadowDabNative.hex(sid))
					.append('\t').append(f.length()).append('\n');
		}
		return utf8(b.toString());
	}

	// ── spectrum badges ───────────────────────────────────────────

	/** Per badge in: x, full width, short width, gap, priority; out: tier, form (0 full, 1 short,
	 *  2 dot, -1 not placed), x0, x1. Higher priority first; the first tier where it fits. */
	@Implementation
	protected static float[] badgeLayout(float[] spec, float width, int tiers, float dot, float[] unused) {
		int n = spec.length / 5;
		float[] out = new float[n * 4];
		Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++) order[i] = i;
		java.util.Arrays.sort(order, (a, b) -> spec[b * 5 + 4] != spec[a * 5 + 4]
				? Float.compare(spec[b * 5 + 4], spec[a * 5 + 4]) : Float.compare(spec[a * 5], spec[b * 5]));
		List<List<float[]>> placed = new ArrayList<>();
		for (int t = 0; t < tiers; t++) placed.add(new ArrayList<>());
		for (int i : order) {
			float x = spec[i * 5], gap = spec[i * 5 + 3];
			out[i * 4 + 1] = -1;
			search:
			for (int form = 0; form < 3; form++) {
				float w = form == 2 ? 2 * dot : spec[i * 5 + 1 + form];
				float x0 = form == 2 ? x - dot : Math.max(0, Math.min(width - w, x - w / 2)), x1 = x0 + w;
				for (int t = 0; t < tiers; t++) {
					boolean free = true;
					for (float[] p : placed.get(t)) free &= x1 + gap <= p[0] || x0 >= p[1] + gap;
					if (!free) continue;
					placed.get(t).add(new float[]{x0, x1});
					out[i * 4] = t; out[i * 4 + 1] = form; out[i * 4 + 2] = x0; out[i * 4 + 3] = x1;
					break search;
				}
			}
		}
		return out;
	}

	/** The first word of a label, at most 6 characters. */
	@Implementation
	protected static byte[] badgeShort(byte[] label) {
		String s = label == null ? "" : new String(label, StandardCharsets.UTF_8).trim();
		String w = s.split("\\s+")[0];
		return utf8(w.length() > 6 ? w.substring(0, 6) : w);
	}

	// ── history ───────────────────────────────────────────────────

	/** Rows, newest first: number, time (epoch s), station id, band, station, title, artist, text. */
	private static void addHistory(St s, int band, String title, String artist, String txt) {
		long t = wall() / 1000;
		String key = s.id + "\t" + RadioStations.clean(txt);
		if (key.equals(lastHist)) return;
		lastHist = key;
		for (String[] h : history)
			if (h[2].equals(String.valueOf(s.id)) && h[7].equals(RadioStations.clean(txt))
					&& (t - Long.parseLong(h[1])) * 1000 < HISTORY_DEDUP_MS) return;
		history.add(0, new String[]{String.valueOf(historyNext++), String.valueOf(t), String.valueOf(s.id),
				String.valueOf(band), s.name, title, artist, RadioStations.clean(txt)});
		while (history.size() > HISTORY_MAX) history.remove(history.size() - 1);
		historySeq++;
	}

	@Implementation
	protected static synchronized byte[] history() {
		StringBuilder b = new StringBuilder();
		for (String[] h : history) b.append(String.join("\t", h)).append('\n');
		return utf8(b.toString());
	}

	/** Clears the history and the stored slides. */
	@Implementation
	protected static synchronized void historyClear() {
		history.clear();
		File[] files = slideFiles();
		if (files != null) for (File f : files) f.delete();
		historySeq++;
	}

	@Implementation
	protected static synchronized byte[] historySave() { return history(); }

	@Implementation
	protected static synchronized int historyLoad(byte[] blob) {
		history.clear();
		for (String line : (blob == null ? "" : new String(blob, StandardCharsets.UTF_8)).split("\n")) {
			String[] h = line.split("\t", -1);
			if (h.length < 8) continue;
			try {
				historyNext = Math.max(historyNext, Integer.parseInt(h[0]) + 1);
				Long.parseLong(h[1]);
				history.add(java.util.Arrays.copyOf(h, 8));
			} catch (NumberFormatException ignored) { }
		}
		historySeq++;
		return history.size();
	}

	@Implementation
	protected static synchronized long historySeq() { return historySeq; }

	/** The DAB decoder stored a slide: slides() changed with the history. */
	static synchronized void slideStored() { historySeq++; }

	// ── sleep timer ───────────────────────────────────────────────

	/** Sleep after the seconds given, the last fadeMs fading the gain out. */
	@Implementation
	protected static synchronized void sleepStart(int seconds, int fadeMs) {
		sleepOn = seconds > 0;
		sleepEnd = World.nowMs() + seconds * 1000L;
		sleepFade = Math.max(0, fadeMs);
	}

	@Implementation
	protected static synchronized void sleepCancel() { sleepOn = false; }

	// ── recording: 48 kHz 16-bit stereo WAV ──────────────────────

	private static byte[] wavHeader(long dataBytes) {
		ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + dataBytes))
				.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 2)
				.putInt(48000).putInt(48000 * 4).putShort((short) 4).putShort((short) 16)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataBytes);
		return h.array();
	}

	/** 0 on success, 1 when already recording or the file cannot be written. */
	@Implementation
	protected static int recStart(String path) {
		synchronized (REC) {
			if (rec != null) return 1;
			try {
				rec = new RandomAccessFile(path, "rw");
				rec.setLength(0);
				rec.write(wavHeader(0));
				recCount = 0;
				return 0;
			} catch (IOException e) {
				rec = null;
				return 1;
			}
		}
	}

	/** Appends interleaved stereo frames; returns the frames written. */
	@Implementation
	protected static int recWrite(short[] samples, int frames) {
		synchronized (REC) {
			int n = Math.max(0, Math.min(frames, samples == null ? 0 : samples.length / 2));
			if (rec == null || n == 0) return 0;
			ByteBuffer b = ByteBuffer.allocate(n * 4).order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; i < n * 2; i++) b.putShort(samples[i]);
			try {
				rec.write(b.array());
			} catch (IOException e) {
				return 0;
			}
			recCount += n;
			return n;
		}
	}

	/** Fixes the header sizes and closes; returns the frames written. */
	@Implementation
	protected static long recStop() {
		synchronized (REC) {
			if (rec == null) return 0;
			long n = recCount;
			try {
				rec.seek(0);
				rec.write(wavHeader(n * 4));
				rec.close();
			} catch (IOException ignored) {
				// the samples stay; the header keeps its last sizes
			}
			rec = null;
			return n;
		}
	}
}
