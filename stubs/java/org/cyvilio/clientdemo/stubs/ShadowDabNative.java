// STAND-IN: SKELETON shadow of DabNative's natives (to be filled in).
package org.cyvilio.clientdemo.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.cyvilio.clientdemo.DabNative", isInAndroidSdk = false)
public class ShadowDabNative {

	@Implementation
	protected static String start(double hz) { return null; }

	@Implementation
	protected static void stop() { }

	@Implementation
	protected static int tune(double hz) { return 0; }

	@Implementation
	protected static int select(int sid) { return 0; }

	@Implementation
	protected static void setOption(int id, boolean on) { }

	@Implementation
	protected static int setStoreDir(String dir) { return 0; }

	@Implementation
	protected static byte[] storePoll() { return null; }

	@Implementation
	protected static int gainProbe(int step) { return 0; }

	@Implementation
	protected static void mapClear() { }

	@Implementation
	protected static byte[] text(int kind, long[] seq) { return null; }

	@Implementation
	protected static byte[] image(boolean logo, int sid, long[] seq) { return null; }

	@Implementation
	protected static long logoVersion(int sid) { return 0L; }

	@Implementation
	protected static byte[] logo(int sid) { return null; }
}
