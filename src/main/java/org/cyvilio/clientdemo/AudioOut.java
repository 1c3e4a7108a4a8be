package org.cyvilio.clientdemo;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

/**
 * The audio thread: pulls the receiver's stereo audio at 48 kHz, scales it by radioGain and
 * plays it, writing it to the recording and the captions ring on the way. A test WAV, when one
 * is set, plays at testGain in place of the radio until it ends.
 */
final class AudioOut {
	static final int RATE = 48000;

	/** Gain on the radio audio (mute, level, sleep fade, focus), set by the controller. */
	static volatile float radioGain = 1f;
	/** Gain on the test WAV. */
	static volatile float testGain = 1f;
	/** The samples also go into RadioNative's recording. */
	static volatile boolean recording;
	/** Interleaved 48 kHz stereo to play in place of the radio, null when none. */
	static volatile short[] testWav;

	private final short[] buf = new short[RATE / 50 * 2];   // 20 ms stereo
	private volatile boolean stop;
	private Thread thread;
	private int testPos;

	/** Starts the thread; a second call while it runs does nothing. */
	synchronized void start() {
		if (thread != null) return;
		stop = false;
		thread = new Thread(this::run, "CyviLioDemo-audio");
		thread.start();
	}

	/** Ends the thread and waits for it. */
	void stop() {
		Thread t;
		synchronized (this) {
			t = thread;
			thread = null;
			stop = true;
		}
		if (t == null) return;
		t.interrupt();
		try { t.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	private void run() {
		AudioTrack track = null;
		try {
			int min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT);
			track = new AudioTrack.Builder()
					.setAudioAttributes(new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_MEDIA)
							.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
					.setAudioFormat(new AudioFormat.Builder().setSampleRate(RATE)
							.setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
							.setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
					.setBufferSizeInBytes(Math.max(min, buf.length * 2 * 4))
					.build();
			track.play();
			while (!stop) {
				int frames = pull();
				if (frames <= 0) {
					Thread.sleep(5);
					continue;
				}
				track.write(buf, 0, frames * 2);
			}
		} catch (InterruptedException ignored) {
			// stop() interrupts the thread.
		} catch (RuntimeException e) {
			Log.e("CyviLioDemo", "audio: output failed", e);
		} finally {
			if (track != null) track.release();
		}
	}

	/** One block of frames into buf: the radio's, or the test WAV's while it lasts. */
	private int pull() {
		int frames = RxNative.pullAudioStereo(buf);   // stereo frames
		if (frames <= 0) return frames;
		short[] wav = testWav;
		if (wav != null) {
			int n = Math.min(frames * 2, wav.length - testPos);
			for (int i = 0; i < n; i++) buf[i] = clip(wav[testPos + i] * testGain);
			for (int i = n; i < frames * 2; i++) buf[i] = 0;
			testPos += n;
			if (testPos >= wav.length) {
				testWav = null;
				testPos = 0;
			}
		} else {
			testPos = 0;
			float g = radioGain;
			for (int i = 0; i < frames * 2; i++) buf[i] = clip(buf[i] * g);
			if (recording) RadioNative.recWrite(buf, frames);
		}
		CaptionRing.writeStereo(buf, frames);
		return frames;
	}

	private static short clip(float v) {
		return (short) Math.max(-32768, Math.min(32767, Math.round(v)));
	}
}
