/*
 * Declares the native radio entry points and the constants used in their int arguments and in the
 * int arrays they fill. It also holds the Java helpers that turn the byte[] blobs they return into
 * records. Class initialisation loads both native libraries before any of these methods can run. A
 * blob moves through str() to make text, then rows() to split it into fields, then Station.of() to
 * build one record. stations() runs that chain over every row and drops rows that are too short,
 * and stationById() feeds it the blob returned by station(id). Number fields go through i(), so a
 * malformed field reads as 0 instead of throwing.
 */
package org.cyvilio.clientdemo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Radio-mode native bindings. Bulk data comes back as UTF-8 byte[] holding
 * newline-separated rows of tab-separated fields, parsed by the helpers below.
 */
final class RadioNative {
	static { System.loadLibrary("sdrplay_api"); System.loadLibrary("clientdemo"); }

	/** Announcement type names. */
	static final String[] ANN_NAMES = {"Alarm", "Traffic", "Transport", "Warning", "News", "Weather", "Event",
			"Special event", "Programme info", "Sport", "Financial"};

	/** Programme type names, indexed by PTY code. */
	static final String[] PTY = {"None", "News", "Current affairs", "Information", "Sport", "Education", "Drama",
			"Culture", "Science", "Varied", "Pop music", "Rock music", "Easy listening", "Light classical",
			"Serious classical", "Other music", "Weather", "Finance", "Children's", "Social affairs", "Religion",
			"Phone-in", "Travel", "Leisure", "Jazz", "Country", "National music", "Oldies", "Folk music",
			"Documentary", "Alarm test", "Alarm"};

	/**
	 * Only static members are used; the private constructor stops instances from being made.
	 */
	private RadioNative() {}

	// ── tunes ─────────────────────────────────────────────────────

	static final int TUNE_NONE = 0, TUNE_FM = 1, TUNE_DAB = 2;

	/**
	 * These are bit flags that Station.bands combines with OR, so a bands value of 3 makes both
	 * fm() and dab() return true.
	 */
	static final int BAND_FM = 1, BAND_DAB = 2;

	static final int SORT_AZ = 0, SORT_FREQ = 1, SORT_RECENT = 2, SORT_FAV = 3;

	static final int REGION_EU = 0, REGION_AMERICAS = 1, REGION_JAPAN = 2, REGION_EU_50K = 3;

	static final int BADGE_HIDDEN = -1, BADGE_FULL = 0, BADGE_SHORT = 1, BADGE_MARK = 2;

	static final int SLEEP_OFF = 0, SLEEP_RUNNING = 1, SLEEP_FADING = 2, SLEEP_EXPIRED = 3;

	// ── activities ────────────────────────────────────────────────

	static final int
			ACT_IDLE = 0,
			ACT_SEEK = 1,
			ACT_SCAN = 2,
			ACT_PTY = 3,
			ACT_AF = 4,
			ACT_ANN = 5,
			ACT_ANN_SWITCH = 6,
			ACT_FOLLOW_SWITCH = 7,
			ACT_FOLLOW_FM = 8,
			ACT_FOLLOW_PROBE = 9,
			ACT_FAST_SCAN = 10;

	// ── events ────────────────────────────────────────────────────

	static final int
			EV_SEEK_FOUND = 1,
			EV_SEEK_FAILED = 2,
			EV_SCAN_STORED = 3,
			EV_SCAN_DONE = 4,
			EV_AF_SWITCHED = 5,
			EV_AF_NONE = 6,
			EV_ANN_START = 7,
			EV_ANN_END = 8,
			EV_ALARM = 9,
			EV_ALARM_END = 10,
			EV_FOLLOW_FM = 11,
			EV_FOLLOW_DAB = 12,
			EV_FOLLOW_NONE = 13,
			EV_PTY_FOUND = 14,
			EV_PTY_FAILED = 15,
			EV_CANCELLED = 16,
			EV_STATION = 17,
			EV_TA_TUNED = 18;

	// ── A_* slot indices; A_SIZE is the slot count ────────────────

	static final int A_TUNE = 0, A_KHZ = 1, A_CH = 2, A_SID = 3, A_SERIAL = 4,
			A_MUTE = 5, A_GAIN100 = 6, A_FORCE = 7, A_NEXT_MS = 8, A_BARS = 9,
			A_SLEEP_STATE = 10, A_SLEEP_GAIN1000 = 11, A_SLEEP_LEFT_S = 12, A_SIZE = 13;

	static native int tick(int mode, int khz, int ch, int[] out);

	// ── idle tuning capture ───────────────────────────────────────

	static native int userTunedFm(int kHz, int[] out);

	static native int userTunedDab(int ch, int sid, int[] out);

	// ── station database & lists ──────────────────────────────────

	static native int blockSid(int ch);

	static native int favAdd(int id);

	static native int favRemove(int id);

	static native int favMove(int fromPos, int toPos);

	static native int[] favourites();

	static native int findPi(int pi);

	static native int clearList(boolean keepFavourites);

	static native int remove(int id);

	// ── list export/import ────────────────────────────────────────
	static native byte[] listSave();

	static native int listLoad(byte[] blob);

	static native long listSeq();

	static native int addFm(int kHz, int pi, String name);

	static native int storeDabWide();

	static native int pickDabService(int ch, int[] sids, int[] playable, boolean markFav);

	static native int rename(int id, String name);

	static native byte[] view(int band, int sort, int current, boolean favsOnly,
			boolean learn, String search);

	static native byte[] station(int id);

	static native byte[] marks(int id);

	static native byte[] mapJson(double lat, double lon, long ver);

	static native byte[] epg(int forId);

	static native byte[] slides();

	static native byte[] fmRows();

	static native byte[] fmTxLabel(int pi, int kHz, double lat, double lon);

	static native byte[] fmTxdbAttribution();

	static native float[] badgeLayout(float[] sizes, float width, int flags, float gap, float[] out);

	static native byte[] badgeShort(byte[] label);

	/** Parses a whole number, 0 when it isn't one; values past int range wrap. */
	static int i(String s) {
		// Trimming lets padded fields such as " 12 " parse as 12. Parsing as long and then casting
		// wraps large values, so "4294967297" gives 1. Text outside long range throws
		// NumberFormatException and so gives 0. s must not be null, because trim() runs before the
		// catch can apply.
		try { return (int) Long.parseLong(s.trim()); }
		catch (NumberFormatException e) { return 0; }
	}

	// ── native history ────────────────────────────────────────────
	static native byte[] history();
	static native void historyClear();
	static native byte[] historySave();
	static native int historyLoad(byte[] blob);
	static native long historySeq();

	// ── recording ─────────────────────────────────────────────────
	static native int recStart(String path);
	static native int recWrite(short[] samples, int frames);
	static native long recStop();
	static native long recFrames();

	// ── UI state & formatting ─────────────────────────────────────

	static native byte[] state();

	static native byte[] events();

	static native int[] last();

	static native int[] lastBand(int band);

	static native void sleepStart(int seconds, int fadeMs);
	static native void sleepCancel();
	static native void sleepExtend(int minutes);

	/** Name of a programme type, "" when out of range. */
	static String ptyName(int pty) {
		// PTY has 32 entries, so codes 0 to 31 map to names (31 gives "Alarm"), while 32 or -1
		// fall through to "".
		if (pty >= 0 && pty < PTY.length) return PTY[pty];
		return "";
	}

	// ── plain helpers ─────────────────────────────────────────────

	static String str(byte[] utf8) {
		// A null blob decodes to "", so every parser below treats it as an empty result.
		return utf8 == null ? "" : new String(utf8, StandardCharsets.UTF_8);
	}

	/** kHz → MHz text: one decimal on 100 kHz steps, two otherwise. */
	static String mhz(int kHz) {
		// Locale.US keeps the decimal point no matter what the device locale is. For example,
		// 98100 is a multiple of 100 and gives "98.1", while 98150 gives "98.15". Any finer part
		// is rounded at two places.
		return kHz % 100 == 0
				? String.format(Locale.US, "%.1f", kHz / 1000.0)
				: String.format(Locale.US, "%.2f", kHz / 1000.0);
	}

	/** Rows blob → list of field arrays, in wire order. */
	static List<String[]> rows(byte[] blob) {
		List<String[]> out = new ArrayList<>();
		// String.split drops trailing empty strings, and an empty blob splits into a single ""
		// that the next check skips, so it returns an empty list.
		for (String line : str(blob).split("\n")) {
			if (line.isEmpty()) continue;
			out.add(line.split("\t", -1)); // -1: keep trailing empties
		}
		return out;
	}

	/** One parsed station row. */
	static final class Station {
		/**
		 * The fields follow the wire columns in order. eid starts at -1, which stands for a row
		 * that has no 14th column or has an empty one.
		 */
		int id; String name; int bands, pty, tp, fav;
		int pi, khz, sid, channel, eid = -1; String ensemble; long lastSeen; String freqs;

		/**
		 * Both flags are tested on their own, so one station can report FM and DAB at once.
		 */
		boolean fm() { return (bands & BAND_FM) != 0; }
		boolean dab() { return (bands & BAND_DAB) != 0; }

		static Station of(String[] f) {
			// A row with fewer than 13 fields gives null, and stations() drops it without any
			// error.
			if (f.length < 13) return null;
			Station s = new Station();
			// Columns 0 to 7 are id, name, bands, pty, tp, fav, PI and kHz. The numeric ones go
			// through i(), so any bad value becomes 0.
			s.id = i(f[0]); s.name = f[1]; s.bands = i(f[2]);
			s.pty = i(f[3]); s.tp = i(f[4]);
			s.fav = i(f[5]);
			s.pi = i(f[6]); s.khz = i(f[7]);
			// parse as long so values above Integer.MAX_VALUE wrap into int
			s.sid = (int) Long.parseLong(f[8].isEmpty() ? "0" : f[8]);
			s.channel = i(f[9]); s.ensemble = f[10];
			// lastSeen keeps the full long range instead of wrapping like i(), and bad text
			// becomes 0.
			try { s.lastSeen = Long.parseLong(f[11]); } catch (NumberFormatException e) { s.lastSeen = 0; }
			s.freqs = f[12];
			// Column 13 is optional; when it is absent or empty, eid stays -1.
			if (f.length > 13 && !f[13].isEmpty()) s.eid = i(f[13]);
			return s;
		}
	}

	/**
	 * The output keeps the row order of the blob, minus any rows that Station.of rejects.
	 */
	static List<Station> stations(byte[] blob) {
		List<Station> out = new ArrayList<>();
		for (String[] f : rows(blob)) {
			Station s = Station.of(f);
			if (s != null) out.add(s);
		}
		return out;
	}

	static Station stationById(int id) {
		// Only the first parsed row is used, and a blob that is null, empty or too short gives
		// null.
		List<Station> one = stations(station(id));
		return one.isEmpty() ? null : one.get(0);
	}

	// ── core entry points ─────────────────────────────────────────

	static native int init(String dbPath);
	static native int seek(int dir, int[] io);
	static native int scan(int[] io);
	static native int ptySearch(int pty, int fromId, int[] io);
	static native int fastScanBegin(int[] io);
	static native int fastScanFound(int khz, int pi, String name, int pty, int tp, float level);
	static native int fastScanProgress(float fracDone);
	static native int fastScanEnd(boolean aborted, int[] io);
	static native int cancel(int[] io);
	static native void setSurvey(boolean on);
	static native int play(int stationId, boolean force, int[] io);
	static native int autoFm();
	static native void setConfig(int[] kv);
	static native void dspReset();
}
