package org.cyvilio.clientdemo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * FM tuner details: identity, RDS, tuning, pilot, RDS quality and signal
 * level. Each {@link #poll} returns early when the native sequence is
 * unchanged; the native fills 152 ints, 15 floats and a flat block of
 * NUL-separated UTF-8 strings.
 */
final class FmInfo {
    static final int N_FLOAT = 15;
    static final int N_INT = 152;
    static final int N_BYTES = 1024;
    static final int MAX_AF = 25;
    static final int MAX_EON = 8;
    static final int MAX_ODA = 8;

    private final int[] intValues = new int[N_INT];
    private final float[] floatValues = new float[N_FLOAT];
    private final byte[] byteValues = new byte[N_BYTES];
    /**
     * Starts at -1 so the first successful poll always parses, whatever nonnegative sequence the
     * native returns.
     */
    long seq = -1;

    // 0 active, 1 stereo enabled, 2 rds enabled, 3 rds region,
    // 4 nb enabled, 5 adaptive if, 6 ceq enabled, 7 high blend enabled,
    // 8 ims enabled, 9 pilot locked, 10 pilot tracking, 11 stereo,
    // 12 mpx snr valid, 13 multipath valid, 14 ceq engaged, 15 rds sync
    boolean active, stereoEnabled, rdsEnabled, nbEnabled;
    int rdsRegion;
    boolean adaptiveIfEnabled, ceqEnabled, mpxSnrValid, multipathValid, ceqEngaged;
    boolean highBlendEnabled;
    boolean imsEnabled;

    // 16 rds bler, 17 pi, 18 radio text ab, 19 programme type,
    // 20 raw programme type, 21 traffic programme, 22 traffic announcement,
    // 23 music-speech, 24 decoder identification
    boolean rdsSync, pilotLocked, pilotTracking, stereo;
    int rdsBler, pi, rtAb, pty, ptyRaw, tp, ta, ms, di;
    // 25..28 raw tp, ta, ms, di
    int tpRaw, taRaw, msRaw, diRaw;
    // 29 ecc, 30 lic, 31..33 programme item number day, hour, minute
    int ecc, lic, pinDay, pinHour, pinMinute;

    // 34 ct minutes, 35 ct offset in half hours, 36 mjd, 37 year, 38 month, 39 day
    int ctMinutes, ctOffsetHalfHours, ctMjd, ctYear, ctMonth, ctDay;

    // 40 af count, 41 af seen, 42 eon count, 43 oda count
    int afCount, afSeen, eonCount, odaCount;

    // 44 group total (u32), 45 rds group seq (u32)
    long groupTotal;
    long rdsSeq;

    // 46..70 af khz, 71..78 eon pi, 79..86 eon af khz, 87..94 eon ta,
    // 95..102 oda aid, 103..110 oda group, 111..142 group counts by
    // group index (type*2+B), 143 string block length
    final int[] afKhz = new int[MAX_AF];
    final int[] eonPi = new int[MAX_EON];
    final int[] eonAfKhz = new int[MAX_EON];
    final int[] eonTa = new int[MAX_EON];
    /**
     * Entries stay null until the first parse fills them.
     */
    final String[] eonPs = new String[MAX_EON];
    final int[] odaAid = new int[MAX_ODA];
    final int[] odaGroup = new int[MAX_ODA];
    final long[] groupCounts = new long[32];

    /** Group name for a group index: group (idx >> 1), variant B when the
     *  low bit is set, otherwise A, e.g. 9B, 5A. */
    static String groupName(final int idx) {
        // For example, idx 19 gives group 9 with B, and idx 10 gives 5A. Indices 0..31 cover 0A to
        // 15B.
        return (idx >> 1) + ((idx & 1) != 0 ? "B" : "A");
    }

    float carrierOffsetHz;

    // float order:
    // 0 stereo blend, 1 pilot deviation khz, 2 carrier offset hz,
    // 3 mpx snr db, 4 multipath, 5 lmr cutoff hz,
    // 6 audio cutoff hz, 7 noise blanker rate,
    // 8 if bandwidth hz, 9 if gain db, 10 ceq effort, 11 rds level db,
    // 12 rds deviation khz, 13 rds phase deg, 14 rds phase coherence
    float stereoBlend, pilotDevKhz, rdsLevelDb, rdsDevKhz, rdsPhaseDeg;
    float rdsPhaseCoherence, mpxSnrDb, multipath;
    float lmrCutoffHz, audioCutoffHz, nbRate, ceqEffort, ifBandwidthHz, ifGainDb;

    boolean poll() {
        final long newSeq = RxNative.fmInfo(seq, intValues, floatValues, byteValues);
        // A negative value means the native call failed, and an equal one means nothing changed.
        // In both cases the previous fields stay as they were.
        if (newSeq < 0 || newSeq == seq) return false;
        seq = newSeq;
        parse();
        return true;
    }

    private void parse() {
        int k = 0;
        active = intValues[k++] != 0;
        stereoEnabled = intValues[k++] != 0;
        rdsEnabled = intValues[k++] != 0;
        rdsRegion = intValues[k++];
        nbEnabled = intValues[k++] != 0;
        adaptiveIfEnabled = intValues[k++] != 0;
        ceqEnabled = intValues[k++] != 0;
        highBlendEnabled = intValues[k++] != 0;
        imsEnabled = intValues[k++] != 0;
        pilotLocked = intValues[k++] != 0;
        pilotTracking = intValues[k++] != 0;
        stereo = intValues[k++] != 0;
        mpxSnrValid = intValues[k++] != 0;
        multipathValid = intValues[k++] != 0;
        ceqEngaged = intValues[k++] != 0;
        rdsSync = intValues[k++] != 0;
        rdsBler = intValues[k++];
        pi = intValues[k++];
        rtAb = intValues[k++];
        pty = intValues[k++];
        ptyRaw = intValues[k++];
        tp = intValues[k++];
        ta = intValues[k++];
        ms = intValues[k++];
        di = intValues[k++];
        tpRaw = intValues[k++];
        taRaw = intValues[k++];
        msRaw = intValues[k++];
        diRaw = intValues[k++];
        ecc = intValues[k++];
        lic = intValues[k++];
        pinDay = intValues[k++];
        pinHour = intValues[k++];
        pinMinute = intValues[k++];
        ctMinutes = intValues[k++];
        ctOffsetHalfHours = intValues[k++];
        ctMjd = intValues[k++];
        ctYear = intValues[k++];
        ctMonth = intValues[k++];
        ctDay = intValues[k++];
        // Clamp the counts to the array sizes.
        afCount = Math.max(0, Math.min(MAX_AF, intValues[k++]));
        afSeen = intValues[k++];
        eonCount = Math.max(0, Math.min(MAX_EON, intValues[k++]));
        odaCount = Math.max(0, Math.min(MAX_ODA, intValues[k++]));
        groupTotal = intValues[k++] & 0xFFFFFFFFL;
        rdsSeq = intValues[k++] & 0xFFFFFFFFL;
        // Each loop reads its full MAX size, not the clamped count. Every later index therefore
        // keeps its listed position, and strLen stays at 143.
        for (int i = 0; i < MAX_AF; i++) afKhz[i] = intValues[k++];
        for (int i = 0; i < MAX_EON; i++) eonPi[i] = intValues[k++];
        for (int i = 0; i < MAX_EON; i++) eonAfKhz[i] = intValues[k++];
        for (int i = 0; i < MAX_EON; i++) eonTa[i] = intValues[k++];
        for (int i = 0; i < MAX_ODA; i++) odaAid[i] = intValues[k++];
        for (int i = 0; i < MAX_ODA; i++) odaGroup[i] = intValues[k++];
        // Masked to unsigned 32-bit, like groupTotal and rdsSeq.
        for (int i = 0; i < 32; i++) groupCounts[i] = intValues[k++] & 0xFFFFFFFFL;
        // Only ints 0..143 of the 152 are read. The clamp keeps the string scan inside byteValues.
        final int strLen = Math.max(0, Math.min(N_BYTES, intValues[k++]));

        // Floats follow the index list above, not the order of the field declarations.
        k = 0;
        stereoBlend = floatValues[k++];
        pilotDevKhz = floatValues[k++];
        carrierOffsetHz = floatValues[k++];
        mpxSnrDb = floatValues[k++];
        multipath = floatValues[k++];
        lmrCutoffHz = floatValues[k++];
        audioCutoffHz = floatValues[k++];
        nbRate = floatValues[k++];
        ifBandwidthHz = floatValues[k++];
        ifGainDb = floatValues[k++];
        ceqEffort = floatValues[k++];
        rdsLevelDb = floatValues[k++];
        rdsDevKhz = floatValues[k++];
        rdsPhaseDeg = floatValues[k++];
        rdsPhaseCoherence = floatValues[k];

        final byte[] b = byteValues;
        String s0 = "", s1 = "", s2 = "", s3 = "", s4 = "", s5 = "", s6 = "", s7 = "";
        // A fresh array on each parse, so EON names missing from this block become empty instead
        // of keeping older text.
        final String[] eonStr = new String[MAX_EON];
        Arrays.fill(eonStr, "");
        int field = 0;
        int start = 0;
        // Only NUL-terminated strings are taken, and bytes after the last NUL are dropped. Fields
        // 0..7 are the named strings and 8..15 the EON PS names. Any further fields are ignored,
        // and fields not received stay empty.
        for (int i = 0; i < strLen; i++) {
            if (b[i] == 0) {
                final String s = new String(b, start, i - start, StandardCharsets.UTF_8);
                switch (field) {
                    case 0: s0 = s; break;
                    case 1: s1 = s; break;
                    case 2: s2 = s; break;
                    case 3: s3 = s; break;
                    case 4: s4 = s; break;
                    case 5: s5 = s; break;
                    case 6: s6 = s; break;
                    case 7: s7 = s; break;
                    default:
                        if (field - 8 < MAX_EON) eonStr[field - 8] = s;
                }
                field++;
                start = i + 1;
            }
        }
        callsign = s0;
        ps = s1;
        rt = s2;
        ptyName = s3;
        ptyn = s4;
        rtplusTitle = s5;
        rtplusArtist = s6;
        longPs = s7;
        System.arraycopy(eonStr, 0, eonPs, 0, MAX_EON);
    }

    String callsign = "", ps = "", rt = "", ptyName = "", ptyn = "";
    String rtplusTitle = "", rtplusArtist = "", longPs = "";
}
