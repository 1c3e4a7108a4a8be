package org.cyvilio.clientdemo;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.nio.charset.StandardCharsets;

/**
 * "Open in Spotify" links for the current or a past song, cleaned and tracked by native code.
 */
final class SongLink {
	private SongLink() {}

	private static final String TAG = "CyviLioDemo";

	/** Preference key that turns the Spotify link on or off. */
	static final String PREF = "spotifyLink";

	static {
		// Keep this order: sdrplay_api is loaded before clientdemo.
		System.loadLibrary("sdrplay_api");
		System.loadLibrary("clientdemo");
	}

	private static native byte[] parse(byte[] text, byte[] title, byte[] artist);

	private static native byte[] query(byte[] artist, byte[] title);

	// Native song tracker, referenced by an opaque handle; it is fed a monotonic timestamp.
	private static native long trackerCreate();

	private static native void trackerDestroy(long handle);

	private static native byte[] track(long handle, long timeMsMonotonic, int stationId, byte[] text,
			byte[] artist, byte[] title, int itemRunning, int itemToggle, long dlTypes, int pty, int rbds,
			byte[] label);

	/** Null-safe UTF-8 encoding for the native side. */
	private static byte[] toUtf8Bytes(String s) {return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);}

	/** Splits a native "artist\ntitle" result; null when there is none or it has no newline. */
	private static String[] pair(byte[] enc) {
		if (enc == null) return null;
		final var body = new String(enc, StandardCharsets.UTF_8);
		final var nl = body.indexOf('\n');
		// Everything after the first newline becomes the title, including any later newlines.
		if (nl < 0) return null;

		return new String[]{body.substring(0, nl), body.substring(nl + 1)};
	}

	/** The cleaned artist and title of one song, without the tracker. */
	static String[] song(String text, String title, String artist) {
		return pair(parse(toUtf8Bytes(text), toUtf8Bytes(title), toUtf8Bytes(artist)));
	}

	static boolean enabled(Context context) {
		// The default is on. Both methods must use the same "radio" preferences file.
		return context.getSharedPreferences("radio", Context.MODE_PRIVATE).getBoolean(PREF, true);
	}

	static void setEnabled(Context context, boolean enabled) {
		context.getSharedPreferences("radio", Context.MODE_PRIVATE).edit().putBoolean(PREF, enabled).apply();
	}

	/** Button that follows the tracker's current song. */
	final static class Live {
		final Button button;
		private final Context ctx;
		private String artist = "", title = "";
		private long handle; // 0 once released

		Live(Context ctx, ViewGroup group) {
			this.ctx = ctx;
			button = button(ctx, group);
			button.setVisibility(View.GONE);
			// The fields are read at click time, not captured here.
			button.setOnClickListener(v -> open(this.ctx, artist, title));
			handle = trackerCreate();
		}

		void update(
			int stationId,
			String text,
			String artist,
			String title,
			int itemRunning,
			int itemToggle,
			long dlTypes,
			int pty,
			boolean rbds,
			String label) {
			// After release() no native call is made, so update() only hides the button.
			final var song =
				 handle == 0
				 ? null
				 : pair(track(
					 handle,
					 SystemClock.elapsedRealtime(),								// monotonic time
					 stationId,
					 toUtf8Bytes(text),
					 toUtf8Bytes(artist),
					 toUtf8Bytes(title),
					 itemRunning,
					 itemToggle,
					 dlTypes,
					 pty,
					 rbds ? 1 : 0,
					 toUtf8Bytes(label)));
			// A null song hides the button but keeps the last artist and title.
			show(song == null ? null : song[0], song == null ? null : song[1]);
		}

		void show(String artist, String title) {
			// The button is also hidden when the preference is off. The stored song changes only
			// when it is shown, so a click always opens the last shown song.
			final var shown = artist != null && title != null && !artist.isEmpty() && !title.isEmpty() && enabled(ctx);
			if (shown) {
				this.artist = artist;
				this.title = title;
			}
			final var vis = shown ? View.VISIBLE : View.GONE;
			if (button.getVisibility() != vis) button.setVisibility(vis);
		}

		void release() {
			// Safe to call twice; the handle is zeroed so it is never destroyed twice.
			if (handle != 0) trackerDestroy(handle);
			handle = 0;
		}
	}

	static void open(Context ctx, String artist, String title) {
		final var txt = query(toUtf8Bytes(artist), toUtf8Bytes(title));
		if (txt == null) return;

		// The native text is appended to both URIs as is, with no further encoding here.
		final var q = new String(txt, StandardCharsets.US_ASCII);

		// FLAG_ACTIVITY_NEW_TASK is needed because ctx may not be an Activity.
		final var spotifyDeepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("spotify:search:" + q)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			ctx.startActivity(spotifyDeepLink);
		} catch (ActivityNotFoundException e) {
			Log.i(TAG, "spotify: app not installed, opening the web search");

			// Fall back to the web search
			final var web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://open.spotify.com/search/" + q)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				ctx.startActivity(web);
			} catch (ActivityNotFoundException again) {
				Log.w(TAG, "spotify: no browser to open the search");
			}
		}
	}

	/**
	 * Adds a compact "Open in Spotify" button, with the Spotify icon when available, to the container.
	 */
	static Button button(Context ctx, ViewGroup container) {
		final var b = new Button(ctx);
		b.setText("Open in Spotify");
		b.setAllCaps(false);
		b.setTextSize(13);

		// Both the TextView and View minimums are cleared so the button wraps its text.
		b.setMinWidth(0);
		b.setMinimumWidth(0);
		b.setMinHeight(0);
		b.setMinimumHeight(0);

		final var pad = RadioUi.dp(ctx, 8);
		b.setPadding(pad, RadioUi.dp(ctx, 4), pad + RadioUi.dp(ctx, 4), RadioUi.dp(ctx, 4));
		b.setGravity(Gravity.CENTER_VERTICAL);

		@SuppressLint("DiscouragedApi")
		final var icon = ctx.getResources().getIdentifier("ic_spotify", "drawable", ctx.getPackageName());

		if (icon != 0) {
			final var drawable = ctx.getDrawable(icon);
			if (drawable != null) {
				final var h = RadioUi.dp(ctx, 20);
				// 496x512 icon, keep its aspect ratio
				drawable.setBounds(0, 0, h, Math.round(h * 512f / 496f));
				b.setCompoundDrawables(drawable, null, null, null);
				b.setCompoundDrawablePadding(RadioUi.dp(ctx, 8));
			}
		}

		b.setContentDescription("Open in Spotify");

		final var lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = RadioUi.dp(ctx, 4);
		container.addView(b, lp);

		return b;
	}

	/** Adds a button for a past song, when enabled and the song can be parsed. */
	static void historyButton(Context ctx, ViewGroup container, String text, String title, String artist) {
		// The preference is checked only when the button is added. Turning it off later leaves
		// existing history buttons in place.
		if (!enabled(ctx)) return;

		final var song = song(text, title, artist);
		if (song == null) return;

		button(ctx, container).setOnClickListener(v -> open(ctx, song[0], song[1]));
	}
}
