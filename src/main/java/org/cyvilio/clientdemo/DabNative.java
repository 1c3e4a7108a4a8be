package org.cyvilio.clientdemo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAB decoder native bindings. Text comes back as UTF-8 lines: "key=value" pairs, and
 * tab-separated rows (a service each in the ensemble text), read by the kv helpers below.
 */
final class DabNative {
	static { System.loadLibrary("sdrplay_api"); System.loadLibrary("clientdemo"); }

	private DabNative() {}

	/** Bumped whenever a stored or fetched logo changed, so lists redraw their icons. */
	static volatile int logoGen;

	// ── decoder: runs on the receiver's samples while DAB is on ──
	// start() returns null on success, else an error text.
	static native String start(double hz);
	static native void stop();
	static native int tune(double hz);

	// ── services, options, store ──────────────────────────────────
	static native int select(int sid);
	static native void setOption(int id, boolean on);
	static native int setStoreDir(String dir);
	static native byte[] storePoll();
	static native int gainProbe(int step);
	static native void mapClear();

	/**
	 * Text of one kind (0 ensemble and services, 1 programme, 2 signal, 3 scan progress, 10..15
	 * detail sections); null while seq[0] still matches the text's sequence, which it then updates.
	 */
	static native byte[] text(int kind, long[] seq);

	// ── pictures ──────────────────────────────────────────────────
	static native byte[] image(boolean logo, int sid, long[] seq);
	static native long logoVersion(int sid);
	static native byte[] logo(int sid);

	// ── Band III channel table: 5A..13F, without the N blocks ────
	private static final String[] NAMES = {
			"5A", "5B", "5C", "5D", "6A", "6B", "6C", "6D", "7A", "7B", "7C", "7D",
			"8A", "8B", "8C", "8D", "9A", "9B", "9C", "9D", "10A", "10B", "10C", "10D",
			"11A", "11B", "11C", "11D", "12A", "12B", "12C", "12D",
			"13A", "13B", "13C", "13D", "13E", "13F"};
	private static final int[] KHZ = {
			174928, 176640, 178352, 180064, 181936, 183648, 185360, 187072,
			188928, 190640, 192352, 194064, 195936, 197648, 199360, 201072,
			202928, 204640, 206352, 208064, 209936, 211648, 213360, 215072,
			216928, 218640, 220352, 222064, 223936, 225648, 227360, 229072,
			230784, 232496, 234208, 235776, 237488, 239200};

	static int channelCount() { return NAMES.length; }

	static String channelName(int index) { return NAMES[index]; }

	static double channelHz(int index) { return KHZ[index] * 1000.0; }

	// ── plain helpers ─────────────────────────────────────────────

	/** UTF-8 bytes → text; null stays null (RadioNative.str reads it as ""). */
	static String str(byte[] utf8) {
		return utf8 == null ? null : new String(utf8, StandardCharsets.UTF_8);
	}

	static Map<String, String> kv(String text) { return kv(text, null); }

	/** "key=value" lines into a map; lines with a tab are rows, added to rows when given. */
	static Map<String, String> kv(String text, List<String[]> rows) {
		Map<String, String> map = new HashMap<>();
		if (text == null) return map;
		for (String line : text.split("\n")) {
			if (line.isEmpty()) continue;
			if (line.indexOf('\t') >= 0) {
				if (rows != null) rows.add(line.split("\t", -1));
				continue;
			}
			int eq = line.indexOf('=');
			if (eq > 0) map.put(line.substring(0, eq), line.substring(eq + 1));
		}
		return map;
	}

	static List<String[]> newRows() { return new ArrayList<>(); }

	/** A whole number from the map, 0 when absent or not a number. */
	static int i(Map<String, String> map, String key) {
		String v = map.get(key);
		return v == null ? 0 : RadioNative.i(v);
	}

	/** A decimal number from the map, 0 when absent or not a number. */
	static double d(Map<String, String> map, String key) {
		String v = map.get(key);
		if (v == null) return 0;
		try { return Double.parseDouble(v.trim()); }
		catch (NumberFormatException e) { return 0; }
	}

	/** The service's stored logo as a bitmap, null when it has none. */
	static Bitmap logoBitmap(int sid) {
		byte[] b = logo(sid);
		return b == null || b.length == 0 ? null : BitmapFactory.decodeByteArray(b, 0, b.length);
	}
}
