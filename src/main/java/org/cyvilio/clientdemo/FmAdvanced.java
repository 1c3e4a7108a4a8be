package org.cyvilio.clientdemo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Advanced demodulator dashboard.
 *
 * <p>{@link #poll} reads the native snapshot in one call: 67 ints, 29 floats
 * and a flat NUL-separated UTF-8 string block; the two u32 values are widened
 * to long. {@link #pollGroups()} pulls the RDS group log separately and keeps
 * the last {@link #LOG_LINES} lines.
 */
final class FmAdvanced {
    static final int N_FLOAT = 29;
    static final int N_INT = 67;
    static final int N_BYTES = 1024;
    static final int MAX_ODA = 8;
    static final int MAX_AF = 25;
    static final int LOG_LINES = 24;

    boolean enabled, valid, pilotTracking, snrOk, multipathOk;
    int rdsBler, gaps, maxBurst, constPoints, afAllCount;
    boolean psRotating, psSettled, piLinked;
    long lastGroupSeq;
    int learnedSrc = -1, learnedPi = -1;
    final int[] afAllKhz = new int[MAX_AF];
    final boolean[] afAllConfirmed = new boolean[MAX_AF];
    float lDevKhz, rDevKhz, lrNoiseKhz;
    float bandPilotKhz, bandStereoKhz, bandRdsKhz;
    float mpxDevKhz, mpxDevAvgKhz, mpxDevHoldKhz, mpxDevNoiseKhz, mpxPowerDb, mpxPowerSecs;
    float lRdsPeakKhz, lRdsRawKhz, lPhaseSignedDeg, lDriftDps, groupRate, scatterPct;

    float pilotKhz, rdsAvgKhz, rdsPeakKhz, rdsRawKhz, phaseDeg, phaseSignedDeg, coherence, driftDps;
    float snrDb, multipath;
    String pilotVerdict = "", rdsVerdict = "", phaseVerdict = "", mpxVerdict = "";
    String multipathVerdict = "", constVerdict = "", psDisplay = "", countryIso = "";
    String piArea = "", language = "", learnedName = "";
    final String[] odaName = new String[MAX_ODA];

    private final int[] intValues = new int[N_INT];
    private final float[] floatValues = new float[N_FLOAT];
    private final byte[] byteValues = new byte[N_BYTES];
    private final ArrayDeque<String> log = new ArrayDeque<>();
    private long logSeq;

    boolean poll() {
        // A nonzero native result returns false and leaves every field at its previous value.
        if (RxNative.fmAdvanced(intValues, floatValues, byteValues) != 0) return false;
        int k = 0;
        enabled = intValues[k++] != 0;
        valid = intValues[k++] != 0;
        pilotTracking = intValues[k++] != 0;
        snrOk = intValues[k++] != 0;
        multipathOk = intValues[k++] != 0;
        rdsBler = intValues[k++];
        gaps = intValues[k++];
        maxBurst = intValues[k++];
        constPoints = intValues[k++];
        psRotating = intValues[k++] != 0;
        psSettled = intValues[k++] != 0;
        piLinked = intValues[k++] != 0;
        afAllCount = Math.max(0, Math.min(MAX_AF, intValues[k++]));
        // Masked to an unsigned 32-bit value, e.g. -1 becomes 4294967295, so pollGroups compares
        // it against the log cursor without sign errors.
        lastGroupSeq = intValues[k++] & 0xFFFFFFFFL;
        learnedSrc = intValues[k++];
        learnedPi = intValues[k++];
        // Both AF loops read all MAX_AF slots whatever afAllCount says. This keeps strLen fixed at
        // index 66, the last of the 67 ints.
        for (int i = 0; i < MAX_AF; i++) afAllKhz[i] = intValues[k++];
        for (int i = 0; i < MAX_AF; i++) afAllConfirmed[i] = intValues[k++] != 0;
        // Clamped to 0..N_BYTES so splitStrings never reads past byteValues.
        int strLen = Math.max(0, Math.min(N_BYTES, intValues[k++]));

        // Float indices restart at 0. This order must match the native layout exactly: 29 values
        // ending with scatterPct at index 28.
        k = 0;
        pilotKhz = floatValues[k++];
        rdsAvgKhz = floatValues[k++];
        rdsPeakKhz = floatValues[k++];
        rdsRawKhz = floatValues[k++];
        phaseDeg = floatValues[k++];
        phaseSignedDeg = floatValues[k++];
        coherence = floatValues[k++];
        driftDps = floatValues[k++];
        lDevKhz = floatValues[k++];
        rDevKhz = floatValues[k++];
        lrNoiseKhz = floatValues[k++];
        bandPilotKhz = floatValues[k++];
        bandStereoKhz = floatValues[k++];
        bandRdsKhz = floatValues[k++];
        mpxDevKhz = floatValues[k++];
        mpxDevAvgKhz = floatValues[k++];
        mpxDevHoldKhz = floatValues[k++];
        mpxDevNoiseKhz = floatValues[k++];
        mpxPowerDb = floatValues[k++];
        mpxPowerSecs = floatValues[k++];
        snrDb = floatValues[k++];
        multipath = floatValues[k++];
        multipathRaw = floatValues[k++];
        lRdsPeakKhz = floatValues[k++];
        lRdsRawKhz = floatValues[k++];
        lPhaseSignedDeg = floatValues[k++];
        lDriftDps = floatValues[k++];
        groupRate = floatValues[k++];
        scatterPct = floatValues[k];

        // 19 strings: ten verdict and identity fields, then MAX_ODA ODA names, then the learned
        // name.
        final String[] s = splitStrings(byteValues, strLen, 19);
        int k2 = 0;
        pilotVerdict = s[k2++];
        rdsVerdict = s[k2++];
        phaseVerdict = s[k2++];
        mpxVerdict = s[k2++];
        multipathVerdict = s[k2++];
        constVerdict = s[k2++];
        psDisplay = s[k2++];
        countryIso = s[k2++];
        piArea = s[k2++];
        language = s[k2++];
        // Copies s[10..17]. Raising MAX_ODA also means raising the 19 passed to splitStrings.
        System.arraycopy(s, k2, odaName, 0, MAX_ODA);
        k2 += MAX_ODA;
        learnedName = s[k2++];
        return true;
    }

    float multipathRaw;

    /** Split a flat block of NUL-terminated UTF-8 strings into exactly
     *  {@code want} strings: missing ones are empty, surplus ones dropped. */
    private static String[] splitStrings(byte[] b, int len, int want) {
        String[] out = new String[want];
        int n = 0;
        int start = 0;
        // Only NUL-terminated strings count. Bytes after the last NUL within len are dropped, and
        // adjacent NULs give an empty string. For example, "ab\0\0cd" yields "ab" and "", and the
        // remaining slots are filled with empty strings.
        for (int i = 0; i < len && n < want; i++) {
            if (b[i] == 0) {
                out[n++] = new String(b, start, i - start, StandardCharsets.UTF_8);
                start = i + 1;
            }
        }
        while (n < want) out[n++] = "";
        return out;
    }

    /**
     * Pulls the RDS group lines newer than the log cursor. The cursor is the
     * highest sequence seen, so {@link #clearLog} does not bring old lines back.
     * A native sequence below the cursor means the log restarted from zero.
     */
    boolean pollGroups() {
        // lastGroupSeq is set by poll, so this restart check is only as fresh as the last
        // successful poll.
        if (lastGroupSeq < logSeq) {
            log.clear();
            logSeq = 0;
        }
        final String txt = RxNative.rdsGroups(logSeq);
        if (txt == null || txt.isEmpty()) return false;
        /* Each line is "seq tag text"; the text may contain spaces. */
        for (final String ln : txt.split("\n")) {
            if (ln.isEmpty()) continue;
            final int a = ln.indexOf(' ');
            try {
                // A line with no space or a non-numeric sequence is skipped. Taking the max keeps
                // the cursor from moving back on out-of-order lines.
                logSeq = Math.max(logSeq, Long.parseLong(ln.substring(0, a)));
            } catch (final RuntimeException ignored) {
                continue;
            }
            int b = ln.indexOf(' ', a + 1);
            // A line with a tag and no text, such as a lost group, ends after the tag.
            if (b < 0) b = ln.length();
            // The tag is right-aligned in eight columns, followed by two spaces and the text.
            log.addLast(String.format(Locale.US, "%8s  %s",
                    ln.substring(a + 1, b), ln.substring(Math.min(b + 1, ln.length()))));
            while (log.size() > LOG_LINES) log.removeFirst();
        }
        return true;
    }

    /** The log as one text block, newest at the bottom. */
    String logText() {
        final StringBuilder sb = new StringBuilder();
        for (final String l : log) sb.append(l).append('\n');
        return sb.toString();
    }

    void clearLog() {
        // logSeq is kept, so the next pollGroups asks only for lines after those already seen.
        log.clear();
    }
}
