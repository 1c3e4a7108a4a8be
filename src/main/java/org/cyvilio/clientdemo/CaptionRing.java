package org.cyvilio.clientdemo;

/**
 * The audio that plays, as mono 48 kHz samples, kept for the captions feeder while captions run.
 * A full ring drops its oldest samples and counts them.
 */
final class CaptionRing {
	private CaptionRing() {}

	private static final short[] RING = new short[AudioOut.RATE * 4];   // 4 s
	private static int head, count;
	private static long dropped;
	private static boolean enabled;

	/** Switches capture on or off; either way the ring starts empty. */
	static synchronized void enable(boolean on) {
		enabled = on;
		head = 0;
		count = 0;
	}

	static synchronized boolean enabled() { return enabled; }

	/** Samples lost because the reader fell behind, since the class was loaded. */
	static synchronized long dropped() { return dropped; }

	/** Adds interleaved stereo frames, mixed down to mono; nothing while disabled. */
	static synchronized void writeStereo(short[] stereo, int frames) {
		if (!enabled) return;
		for (int i = 0; i < frames; i++) {
			short mono = (short) ((stereo[2 * i] + stereo[2 * i + 1]) / 2);
			RING[(head + count) % RING.length] = mono;
			if (count < RING.length) count++;
			else { head = (head + 1) % RING.length; dropped++; }
		}
	}

	/** Moves up to max of the oldest samples into out; returns how many. */
	static synchronized int read(short[] out, int max) {
		int n = Math.min(max, count);
		for (int i = 0; i < n; i++) out[i] = RING[(head + i) % RING.length];
		head = (head + n) % RING.length;
		count -= n;
		return n;
	}
}
