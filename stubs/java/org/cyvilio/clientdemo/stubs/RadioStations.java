// STAND-IN: the station database of the native radio engine (libclientdemo), which cannot be had
// here: stations heard, scanned or added, presets in their order, the service last played on each
// DAB channel and the last place, in the row formats that RadioNative's readers parse.
package org.cyvilio.clientdemo.stubs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class RadioStations {
	static final int FM = 1, DAB = 2;
	/** A station not heard for this long is stale on the spectrum. */
	static final long STALE_MS = 7L * 24 * 3600 * 1000;

	static final class St {
		int id, bands, pty, tp, pi = -1, khz, sid, ch = -1, eid = -1;
		String name = "", ens = "";
		long lastSeen;
		/** Found by the background survey only, not yet played or stored. */
		boolean learned;
		/** Renamed by the user: the broadcast name no longer replaces it. */
		boolean named;

		boolean fm() { return (bands & FM) != 0; }
		boolean dab() { return (bands & DAB) != 0; }

		/** Everything but lastSeen, to tell a change. */
		String sig() { return bands + "|" + pty + "|" + tp + "|" + pi + "|" + khz + "|" + sid + "|" + ch + "|" + eid
				+ "|" + name + "|" + ens + "|" + learned + "|" + named; }
	}

	static final List<St> list = new ArrayList<>();
	static final List<Integer> favs = new ArrayList<>();
	/** The service last played on each DAB channel index, 0 none. */
	static final int[] blockSid = new int[World.CHANNELS];
	/** The last place played: band (0 none, 1 FM, 2 DAB), FM kHz, DAB channel and service. */
	static int lastBand, lastKhz, lastCh = -1, lastSid;
	static int nextId = 1;
	static long seq = 1;

	private RadioStations() {}

	static void reset() {
		list.clear();
		favs.clear();
		java.util.Arrays.fill(blockSid, 0);
		lastBand = 0; lastKhz = 0; lastCh = -1; lastSid = 0;
		nextId = 1;
		seq++;
	}

	static St byId(int id) {
		for (St s : list) if (s.id == id) return s;
		return null;
	}

	static St byPi(int pi) {
		for (St s : list) if (pi >= 0 && s.pi == pi) return s;
		return null;
	}

	static St fmAt(int khz) {
		for (St s : list) if (s.fm() && s.khz == khz) return s;
		return null;
	}

	static St dabOf(int sid) {
		for (St s : list) if (s.dab() && s.sid == sid) return s;
		return null;
	}

	static int fav(St s) { return favs.indexOf(s.id); }

	private static St add(boolean learned) {
		St s = new St();
		s.id = nextId++;
		s.learned = learned;
		list.add(s);
		return s;
	}

	private static St done(St s, String before) {
		if (!s.sig().equals(before)) seq++;
		return s;
	}

	/** Stores or refreshes an FM station (PI -1 unknown); a DAB station whose SId is the PI
	 *  takes the FM side. seen: wall-clock ms heard, 0 not heard now. */
	static St upsertFm(int pi, int khz, String name, int pty, int tp, boolean learned, long seen) {
		St s = byPi(pi);
		if (s == null) {
			St at = fmAt(khz);
			if (at != null && (at.pi < 0 || pi < 0)) s = at;
		}
		if (s == null && pi >= 0 && (s = dabOf(pi)) != null && s.fm()) s = null;
		String before = s == null ? "" : s.sig();
		if (s == null) s = add(learned);
		s.learned &= learned;
		s.bands |= FM;
		s.khz = khz;
		if (pi >= 0) { s.pi = pi; s.pty = pty; s.tp = tp; }
		if (!s.named && !clean(name).isEmpty() && (s.name.isEmpty() || !s.dab())) s.name = clean(name);
		if (seen > 0) s.lastSeen = seen;
		return done(s, before);
	}

	/** Stores or refreshes a DAB service of an ensemble on a channel index. */
	static St upsertDab(World.Service sv, int ch, boolean learned, long seen) {
		St s = dabOf(sv.sid);
		if (s == null && (s = byPi(sv.sid)) != null && s.dab()) s = null;
		String before = s == null ? "" : s.sig();
		if (s == null) s = add(learned);
		s.learned &= learned;
		s.bands |= DAB;
		s.sid = sv.sid;
		s.ch = ch;
		s.ens = sv.ensemble.label;
		s.eid = sv.ensemble.eid;
		if (!s.fm()) s.pty = sv.pty;
		if (!s.named && !sv.label.isEmpty() && (s.name.isEmpty() || !s.fm())) s.name = clean(sv.label);
		if (seen > 0) s.lastSeen = seen;
		return done(s, before);
	}

	static void setLast(int band, int khz, int ch, int sid) {
		if (band == lastBand && (band == FM ? khz == lastKhz : ch == lastCh && sid == lastSid)) return;
		lastBand = band;
		if (band == FM) lastKhz = khz; else { lastCh = ch; lastSid = sid; }
		seq++;
	}

	/** Makes sid the service last played on channel index ch. */
	static void setBlock(int ch, int sid) {
		if (blockSid[ch] == sid) return;
		blockSid[ch] = sid;
		seq++;
	}

	static String clean(String s) { return s == null ? "" : s.replaceAll("[\t\r\n]+", " ").trim(); }

	static int remove(int id) {
		St s = byId(id);
		if (s == null) return 0;
		list.remove(s);
		favs.remove((Integer) id);
		seq++;
		return 1;
	}

	static int clear(boolean keepFavourites) {
		int n = list.size();
		list.removeIf(s -> !keepFavourites || fav(s) < 0);
		if (!keepFavourites) favs.clear();
		seq++;
		return n - list.size();
	}

	/** A station as the 14-field row of RadioNative.Station.of. */
	static String row(St s) {
		return s.id + "\t" + s.name + "\t" + s.bands + "\t" + s.pty + "\t" + s.tp + "\t" + fav(s) + "\t" + s.pi
				+ "\t" + s.khz + "\t" + s.sid + "\t" + s.ch + "\t" + s.ens + "\t" + s.lastSeen + "\t"
				+ (s.fm() ? String.valueOf(s.khz) : "") + "\t" + (s.eid < 0 ? "" : String.valueOf(s.eid));
	}

	/** band 0 all / 1 FM / 2 DAB; stations only the survey found are listed with learn (the
	 *  station current always); search matches name, ensemble or MHz. */
	static String view(int band, int sort, int current, boolean favsOnly, boolean learn, String search) {
		String q = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
		List<St> out = new ArrayList<>();
		for (St s : list) {
			if (band != 0 && (s.bands & band) == 0) continue;
			if (favsOnly && fav(s) < 0 || !learn && s.learned && s.id != current) continue;
			if (q.isEmpty() || s.name.toLowerCase(Locale.ROOT).contains(q) || s.ens.toLowerCase(Locale.ROOT).contains(q)
					|| s.fm() && World.mhz(s.khz).contains(q)) out.add(s);
		}
		Comparator<St> az = Comparator.comparing(s -> s.name.toLowerCase(Locale.ROOT));
		Comparator<St> freq = Comparator.<St>comparingInt(s -> s.fm() ? 0 : 1)
				.thenComparingInt(s -> s.fm() ? s.khz : s.ch);
		out.sort(switch (sort) {
			case 1 -> freq.thenComparing(az);
			case 2 -> Comparator.<St>comparingLong(s -> -s.lastSeen).thenComparing(az);
			case 3 -> Comparator.<St>comparingInt(s -> fav(s) < 0 ? Integer.MAX_VALUE : fav(s)).thenComparing(az);
			default -> az.thenComparing(freq);
		});
		StringBuilder b = new StringBuilder();
		for (St s : out) b.append(row(s)).append('\n');
		return b.toString();
	}

	/** Spectrum marks: id, kHz (0 DAB), channel (-1 FM), favourite 0/1, label, stale 0/1; one
	 *  per FM station and one per DAB channel (the service last played there, else the first). */
	static String marks(int band, long wallMs) {
		StringBuilder b = new StringBuilder();
		for (St s : list) {
			if (band != DAB && s.fm())
				b.append(s.id).append('\t').append(s.khz).append("\t-1\t").append(fav(s) >= 0 ? 1 : 0).append('\t')
						.append(s.name.isEmpty() ? World.mhz(s.khz) : s.name).append('\t')
						.append(stale(s, wallMs) ? 1 : 0).append('\n');
		}
		for (int ch = 0; band != FM && ch < World.CHANNELS; ch++) {
			St pick = null;
			boolean fav = false, stale = true;
			for (St s : list) {
				if (!s.dab() || s.ch != ch) continue;
				if (pick == null || s.sid == blockSid[ch]) pick = s;
				fav |= fav(s) >= 0;
				stale &= stale(s, wallMs);
			}
			if (pick != null)
				b.append(pick.id).append("\t0\t").append(ch).append('\t').append(fav ? 1 : 0).append('\t')
						.append(pick.ens.isEmpty() ? pick.name : pick.ens).append('\t').append(stale ? 1 : 0).append('\n');
		}
		return b.toString();
	}

	static boolean stale(St s, long wallMs) { return s.lastSeen == 0 || wallMs - s.lastSeen > STALE_MS; }

	/**
	 * The saved list, text lines of tab-separated fields:
	 * "last", band, FM kHz, DAB channel, DAB SId (the last place played);
	 * "block", channel, SId (the service last played on a DAB channel);
	 * "station", the 14 fields of row(), learned 0/1, renamed 0/1 (the preset order is field 5).
	 */
	static String save() {
		StringBuilder b = new StringBuilder("last\t" + lastBand + "\t" + lastKhz + "\t" + lastCh + "\t" + lastSid + "\n");
		for (int ch = 0; ch < blockSid.length; ch++)
			if (blockSid[ch] != 0) b.append("block\t").append(ch).append('\t').append(blockSid[ch]).append('\n');
		for (St s : list)
			b.append("station\t").append(row(s)).append('\t').append(s.learned ? 1 : 0).append('\t')
					.append(s.named ? 1 : 0).append('\n');
		return b.toString();
	}

	/** Replaces the list with a saved one; returns the stations read. */
	static int load(String text) {
		reset();
		List<int[]> order = new ArrayList<>();
		for (String line : text.split("\n")) {
			String[] f = line.split("\t", -1);
			try {
				if (f[0].equals("last") && f.length >= 5) {
					lastBand = Integer.parseInt(f[1]); lastKhz = Integer.parseInt(f[2]);
					lastCh = Integer.parseInt(f[3]); lastSid = Integer.parseInt(f[4]);
				} else if (f[0].equals("block") && f.length >= 3) {
					blockSid[Integer.parseInt(f[1])] = Integer.parseInt(f[2]);
				} else if (f[0].equals("station") && f.length >= 17) {
					St s = new St();
					s.id = Integer.parseInt(f[1]); s.name = f[2]; s.bands = Integer.parseInt(f[3]);
					s.pty = Integer.parseInt(f[4]); s.tp = Integer.parseInt(f[5]);
					s.pi = Integer.parseInt(f[7]); s.khz = Integer.parseInt(f[8]); s.sid = Integer.parseInt(f[9]);
					s.ch = Integer.parseInt(f[10]); s.ens = f[11]; s.lastSeen = Long.parseLong(f[12]);
					s.eid = f[14].isEmpty() ? -1 : Integer.parseInt(f[14]);
					s.learned = f[15].equals("1"); s.named = f[16].equals("1");
					list.add(s);
					nextId = Math.max(nextId, s.id + 1);
					if (Integer.parseInt(f[6]) >= 0) order.add(new int[]{Integer.parseInt(f[6]), s.id});
				}
			} catch (RuntimeException e) {
				// a damaged line is skipped
			}
		}
		order.sort(Comparator.comparingInt(o -> o[0]));
		for (int[] o : order) favs.add(o[1]);
		seq++;
		return list.size();
	}
}
