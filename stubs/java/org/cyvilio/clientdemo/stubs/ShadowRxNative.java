// STAND-IN: SKELETON shadow of RxNative's natives (to be filled in).
package org.cyvilio.clientdemo.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.cyvilio.clientdemo.RxNative", isInAndroidSdk = false)
public class ShadowRxNative {
	@Implementation
	protected static String start(double freq_hz, double rate_sps, int mode, int bw_khz, boolean manual) { return null; }

	@Implementation
	protected static int lost() { return 0; }

	@Implementation
	protected static void stop() { }

	@Implementation
	protected static boolean streaming() { return false; }

	@Implementation
	protected static int setFrequency(double hz) { return 0; }

	@Implementation
	protected static double[] stats() { return null; }

	@Implementation
	protected static int pullAudio(short[] out) { return 0; }

	@Implementation
	protected static int pullAudioStereo(short[] out) { return 0; }

	@Implementation
	protected static void dspVolume(float v) { }

	@Implementation
	protected static void dspSquelch(boolean on, float snrDb) { }

	@Implementation
	protected static void dspMode(int mode) { }

	@Implementation
	protected static void dspBandwidth(double hz) { }

	@Implementation
	protected static void dspOffset(double hz) { }

	@Implementation
	protected static double modeDefaultBandwidth(int mode) { return 0; }

	@Implementation
	protected static int[] lnaInfo() { return null; }

	@Implementation
	protected static int lnaStates(int lna, double freqHz, int mw) { return 0; }

	@Implementation
	protected static int setGain(int lnaState, int gainReduction) { return 0; }

	@Implementation
	protected static int setAgc(boolean on) { return 0; }

	@Implementation
	protected static int setNotches(boolean fmSnap, boolean amSnap) { return 0; }

	@Implementation
	protected static int notchCaps() { return 0; }

	@Implementation
	protected static int setRspDuoInput(int input) { return 0; }

	@Implementation
	protected static int spectrum(float[] out) { return 0; }

	@Implementation
	protected static int spectrumEpoch() { return 0; }

	@Implementation
	protected static void spectrumRate(float rate) { }

	@Implementation
	protected static int zoom(double centerHz, double spanHz, int bins) { return 0; }

	@Implementation
	protected static int zoomSpectrum(float[] out, double[] range) { return 0; }

	@Implementation
	protected static int panApplied() { return 0; }

	@Implementation
	protected static int panFrf(double hz) { return 0; }

	@Implementation
	protected static int panLo(double loHz, double rfHz) { return 0; }

	@Implementation
	protected static boolean panPending() { return false; }

	@Implementation
	protected static int panUnaligned() { return 0; }

	@Implementation
	protected static int fmSet(int id, int val) { return 0; }

	@Implementation
	protected static int fmAdvanced(int[] ints, float[] floats, byte[] blob) { return 0; }

	@Implementation
	protected static int fmCountry(String country) { return 0; }

	@Implementation
	protected static int fmRf(double hz) { return 0; }

	@Implementation
	protected static long fmInfo(long seqIn, int[] scal, float[] gains, byte[] blob) { return 0L; }

	@Implementation
	protected static String rdsGroups(long seqIn) { return null; }

	@Implementation
	protected static byte[] learnedExport() { return null; }

	@Implementation
	protected static int learnedImport(byte[] blob) { return 0; }

	@Implementation
	protected static long learnedSeq() { return 0L; }

	@Implementation
	protected static double[] fastScanBegin(double hz, int steps) { return null; }

	@Implementation
	protected static void fastScanEnd() { }

	@Implementation
	protected static int fastScanPosition(int step, double hz) { return 0; }

	@Implementation
	protected static String fastScanResults() { return null; }

	@Implementation
	protected static double[] fastScanStatus() { return null; }

	@Implementation
	protected static double[] dabWideBegin(double hz) { return null; }

	@Implementation
	protected static void dabWideEnd() { }

	@Implementation
	protected static int dabWidePosition(int step, double hz) { return 0; }

	@Implementation
	protected static String dabWideResults() { return null; }

	@Implementation
	protected static double[] dabWideStatus() { return null; }
}
