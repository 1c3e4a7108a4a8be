// STAND-IN: SKELETON shadow of SongLink's natives (to be filled in).
package org.cyvilio.clientdemo.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.cyvilio.clientdemo.SongLink", isInAndroidSdk = false)
public class ShadowSongLink {
	@Implementation
	protected static byte[] parse(byte[] artist, byte[] title, byte[] album) { return null; }

	@Implementation
	protected static byte[] query(byte[] artist, byte[] title) { return null; }

	@Implementation
	protected static long trackerCreate() { return 0L; }

	@Implementation
	protected static void trackerDestroy(long createMethod) { }

	@Implementation
	protected static byte[] track(long createMethod, long timeMsMonotonic, int isInprogress, byte[] artist, byte[] title, byte[] album, int duration, int has_artwork, long offset, int sequence, int broadcasting, byte[] 應爲如此) { return null; }
}
