/*
 * Declares the native receiver controls: streaming, audio pulls, demodulator DSP, gain and notch
 * filters, spectrum and zoom, panning, FM and RDS settings, learned-data transfer, and the
 * fast-scan and DAB wideband sweeps. Class initialisation loads the same two native libraries that
 * the radio bindings use. The integer constants are the values passed as mode and setting ids, and
 * MODES gives their display names. The only Java logic is a synchronized cache of the last FM
 * frequency, which skips sending a frequency that is already set.
 */
package org.cyvilio.clientdemo;

/** Receiver native bindings. */
final class RxNative {
	static { System.loadLibrary("sdrplay_api"); System.loadLibrary("clientdemo"); }

	private RxNative() {}

	/**
	 * These values are also indexes into MODES, so MODES[USB] is "USB".
	 */
	static final int AM = 0, NFM = 1, WFM = 2, USB = 3, LSB = 4, CW = 5;

	// Mode names, indexed by the mode constants above.
	static final String[] MODES = {"AM", "NFM", "WFM", "USB", "LSB", "CW"};

	// fmSet() setting ids.
	static final int FM_STEREO = 0, FM_RDS = 1, FM_REGION = 2, FM_NB = 3,
			FM_ADAPTIVE_IF = 4, FM_CEQ = 5, FM_HIGH_BLEND = 6, FM_IMS = 7,
			FM_RDS_RESET = 8, FM_DEEMPHASIS_US = 9,
			FM_MEASURE = 10, FM_RDS_NOISE_CORRECTION = 11, FM_RDS_MAX_BURST = 12;

	// Last frequency handed to fmRf(); -1 before the first one.
	private static double sentRf = -1.0;

	/** Calls fmRf() only when the frequency differs from the last one sent. */
	static synchronized void fmRfIfChanged(double rf) {
		// Doubles are compared exactly, so 98.1e6 and a value that differs only by rounding count
		// as different and are both sent. Because sentRf starts at -1.0, the first real frequency
		// is always sent.
		if (rf == sentRf) return;
		// sentRf is recorded before the native call, and the method is synchronized. Two threads
		// sending the same value therefore produce only one fmRf() call.
		sentRf = rf;
		fmRf(rf);
	}

	// ── RX: setFrequency/start/stop ───────────────────────────────
	// start() returns null on success, else an error text.
	static native String start(double freq_hz, double rate_sps, int mode,
	                           int bw_khz, boolean manual);
	static native int lost();
	static native void stop();
	static native boolean streaming();
	static native int setFrequency(double hz);
	static native double[] stats();

	// ── audio ─────────────────────────────────────────────────────
	static native int pullAudio(short[] out);
	static native int pullAudioStereo(short[] out);

	// ── DSP ───────────────────────────────────────────────────────
	static native void dspVolume(float v);
	static native void dspSquelch(boolean on, float snrDb);
	static native void dspMode(int mode);
	static native void dspBandwidth(double hz);
	static native void dspOffset(double hz);
	static native double modeDefaultBandwidth(int mode);

	// ── LNA / gain / notches ──────────────────────────────────────
	static native int[] lnaInfo();
	static native int lnaStates(int lna, double freqHz, int mw);
	static native int setGain(int lnaState, int gainReduction);
	static native int setAgc(boolean on);
	static native int setNotches(boolean fmSnap, boolean amSnap);
	static native int notchCaps();
	static native int setRspDuoInput(int input);

	// ── spectrum ──────────────────────────────────────────────────
	static native int spectrum(float[] out);
	static native int spectrumEpoch();
	static native void spectrumRate(float rate);
	static native int zoom(double centerHz, double spanHz, int bins);
	static native int zoomSpectrum(float[] out, double[] range);

	// ── panning ───────────────────────────────────────────────────
	static native int panApplied();
	static native int panFrf(double hz);
	static native int panLo(double loHz, double rfHz);
	static native boolean panPending();
	static native int panUnaligned();

	// ── FM radio ──────────────────────────────────────────────────
	static native int fmSet(int id, int val);
	static native int fmAdvanced(int[] ints, float[] floats, byte[] blob);
	static native int fmCountry(String country);
	/**
	 * A direct call does not update sentRf. A later fmRfIfChanged() with the previously cached
	 * value is then skipped, even though a different frequency was sent in between.
	 */
	static native int fmRf(double hz);
	static native long fmInfo(long seqIn, int[] scal, float[] gains, byte[] blob);
	static native String rdsGroups(long seqIn);

	// ── learned data ──────────────────────────────────────────────
	static native byte[] learnedExport();
	static native int learnedImport(byte[] blob);
	static native long learnedSeq();

	// ── fast scan ─────────────────────────────────────────────────
	static native double[] fastScanBegin(double hz, int steps);
	static native void fastScanEnd();
	static native int fastScanPosition(int step, double hz);
	static native String fastScanResults();
	static native double[] fastScanStatus();

	// ── DAB wideband ──────────────────────────────────────────────
	static native double[] dabWideBegin(double hz);
	static native void dabWideEnd();
	static native int dabWidePosition(int step, double hz);
	static native String dabWideResults();
	static native double[] dabWideStatus();
}
