// STAND-IN: SKELETON shadow of RadioNative's natives (to be filled in).
package org.cyvilio.clientdemo.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.cyvilio.clientdemo.RadioNative", isInAndroidSdk = false)
public class ShadowRadioNative {
	@Implementation
	protected static int tick(int nowMs, int dtMs, int hostElapsedMs, int[] out) { return 0; }

	@Implementation
	protected static int userTunedFm(int kHz, int[] out) { return 0; }

	@Implementation
	protected static int userTunedDab(int sid, int ueid, int[] out) { return 0; }

	@Implementation
	protected static int blockSid(int id) { return 0; }

	@Implementation
	protected static int favAdd(int id) { return 0; }

	@Implementation
	protected static int favRemove(int id) { return 0; }

	@Implementation
	protected static int favMove(int id, int position) { return 0; }

	@Implementation
	protected static int[] favourites() { return null; }

	@Implementation
	protected static int findPi(int pi) { return 0; }

	@Implementation
	protected static int clearList(boolean keepFavourites) { return 0; }

	@Implementation
	protected static int remove(int id) { return 0; }

	@Implementation
	protected static byte[] listSave() { return null; }

	@Implementation
	protected static int listLoad(byte[] blob) { return 0; }

	@Implementation
	protected static long listSeq() { return 0L; }

	@Implementation
	protected static int addFm(int channel, int kHz, String freqsCsv) { return 0; }

	@Implementation
	protected static int storeDabWide() { return 0; }

	@Implementation
	protected static int pickDabService(int eid, int[] sidsHex, int[] ids, boolean markFav) { return 0; }

	@Implementation
	protected static int rename(int id, String name) { return 0; }

	@Implementation
	protected static byte[] view(int band, int sort, int current, boolean favsOnly, boolean learn, String search) { return null; }

	@Implementation
	protected static byte[] station(int id) { return null; }

	@Implementation
	protected static byte[] marks(int id) { return null; }

	@Implementation
	protected static byte[] mapJson(double lat, double lon, long ver) { return null; }

	@Implementation
	protected static byte[] epg(int forId) { return null; }

	@Implementation
	protected static byte[] slides() { return null; }

	@Implementation
	protected static byte[] fmRows() { return null; }

	@Implementation
	protected static byte[] fmTxLabel(int pi, int kHz, double lat, double lon) { return null; }

	@Implementation
	protected static byte[] fmTxdbAttribution() { return null; }

	@Implementation
	protected static float[] badgeLayout(float[] sizes, float width, int flags, float gap, float[] out) { return null; }

	@Implementation
	protected static byte[] badgeShort(byte[] label) { return null; }

	@Implementation
	protected static byte[] history() { return null; }

	@Implementation
	protected static void historyClear() { }

	@Implementation
	protected static byte[] historySave() { return null; }

	@Implementation
	protected static int historyLoad(byte[] blob) { return 0; }

	@Implementation
	protected static long historySeq() { return 0L; }

	@Implementation
	protected static int recStart(String path) { return 0; }

	@Implementation
	protected static int recWrite(short[] samples, int frames) { return 0; }

	@Implementation
	protected static long recStop() { return 0L; }

	@Implementation
	protected static long recFrames() { return 0L; }

	@Implementation
	protected static byte[] state() { return null; }

	@Implementation
	protected static byte[] events() { return null; }

	@Implementation
	protected static int[] last() { return null; }

	@Implementation
	protected static int[] lastBand(int fmI0DabF1) { return null; }

	@Implementation
	protected static void sleepStart(int minutes, int fadeSeconds) { }

	@Implementation
	protected static void sleepCancel() { }

	@Implementation
	protected static void sleepExtend(int minutes) { }

	@Implementation
	protected static int init(String dbPath) { return 0; }

	@Implementation
	protected static int seek(int dir, int[] io) { return 0; }

	@Implementation
	protected static int scan(int[] io) { return 0; }

	@Implementation
	protected static int ptySearch(int pty, int fromId, int[] io) { return 0; }

	@Implementation
	protected static int fastScanBegin(int[] io) { return 0; }

	@Implementation
	protected static int fastScanFound(int khz, int pi, String name, int pty, int tp, float level) { return 0; }

	@Implementation
	protected static int fastScanProgress(float fracDone) { return 0; }

	@Implementation
	protected static int fastScanEnd(boolean completed, int[] io) { return 0; }

	@Implementation
	protected static int cancel(int[] io) { return 0; }

	@Implementation
	protected static void setSurvey(boolean on) { }

	@Implementation
	protected static int play(int stationId, boolean force, int[] io) { return 0; }

	@Implementation
	protected static int autoFm() { return 0; }

	@Implementation
	protected static void setConfig(int[] kv) { }

	@Implementation
	protected static void dspReset() { }
}
