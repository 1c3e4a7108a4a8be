// STAND-IN: shadow of SongLink's natives (song cleaning and tracking in libclientdemo, which
// cannot be had here): cleans "Artist - Title" texts and tracks the song on air per station.
package org.cyvilio.clientdemo.stubs;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.cyvilio.clientdemo.SongLink", isInAndroidSdk = false)
public class ShadowSongLink {
	/** One tracker: the station, its last song and when it was last on air. */
	private static final class Tracker {
		int station;
		String[] song;
		long at;
	}

	/** A song stays on the button this long while the station sends other texts, ms. */
	static final long HOLD_MS = 30_000;

	private static final Map<Long, Tracker> trackers = new HashMap<>();
	private static long nextHandle = 1;

	/** Trimmed, with runs of white space made one space. */
	static String clean(String s) {
		return s == null ? "" : s.trim().replaceAll("\\s+", " ");
	}

	/**
	 * {artist, title} of a text such as "Alpha FM: Now playing: Artist - Title", or of the tagged
	 * artist and title when both are given; null when there is no song.
	 */
	static String[] song(String text, String artist, String title) {
		artist = clean(artist);
		title = clean(title);
		if (!artist.isEmpty() && !title.isEmpty()) return new String[]{artist, title};
		String t = clean(text);
		// Station prefixes: a short head ending in ": " that holds no dash.
		for (int c; (c = t.indexOf(": ")) > 0 && c <= 30 && !t.substring(0, c).contains(" - "); )
			t = t.substring(c + 2).trim();
		int d = t.indexOf(" - ");
		if (d < 0) d = t.indexOf(" \u2013 ");
		if (d <= 0) return null;
		String a = t.substring(0, d).trim(), b = t.substring(d + 3).trim();
		return a.isEmpty() || b.isEmpty() ? null : new String[]{a, b};
	}

	private static String s(byte[] b) {
		return b == null ? "" : new String(b, StandardCharsets.UTF_8);
	}

	private static byte[] pair(String[] song) {
		return song == null ? null : (song[0] + "\n" + song[1]).getBytes(StandardCharsets.UTF_8);
	}

	/** The caller (HistoryPanel) passes the text line, then the history row's title and artist. */
	@Implementation
	protected static byte[] parse(byte[] text, byte[] title, byte[] artist) {
		return pair(song(s(text), s(artist), s(title)));
	}

	/** The search text, percent-encoded UTF-8, for the caller to append to a search URI. */
	@Implementation
	protected static byte[] query(byte[] artist, byte[] title) {
		String q = clean(s(artist) + " " + s(title));
		if (q.isEmpty()) return null;
		return URLEncoder.encode(q, StandardCharsets.UTF_8).replace("+", "%20")
				.getBytes(StandardCharsets.US_ASCII);
	}

	@Implementation
	protected static synchronized long trackerCreate() {
		long h = nextHandle++;
		trackers.put(h, new Tracker());
		return h;
	}

	@Implementation
	protected static synchronized void trackerDestroy(long handle) {
		trackers.remove(handle);
	}

	/**
	 * The callers' meaning: station id (PI or SId), the text line, the tagged artist and title;
	 * the rest is not needed here. A song is kept while the same station sends other texts, for
	 * HOLD_MS.
	 */
	@Implementation
	protected static synchronized byte[] track(long handle, long timeMs, int station, byte[] text,
			byte[] artist, byte[] title, int itemRunning, int itemToggle, long dlTypes, int pty,
			int rbds, byte[] label) {
		Tracker t = trackers.get(handle);
		if (t == null) return null;
		String[] now = song(s(text), s(artist), s(title));
		if (now == null && (t.station != station || timeMs - t.at > HOLD_MS)) t.song = null;
		if (now != null) {
			t.song = now;
			t.at = timeMs;
		}
		t.station = station;
		return pair(t.song);
	}
}
