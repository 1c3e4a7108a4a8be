// STAND-IN: part of the stand-in for the native library: Robolectric calls a custom shadow's
// @Resetter only through a generated ShadowProvider, which this build has not, so this plugin
// (registered in src/test/resources/META-INF/services) resets the stand-ins' state before each test,
// ends the audio threads that earlier tests left running and, once an SI.xml has been served,
// empties the app's in-memory RadioDNS caches, which a process end would have emptied: an SI.xml of
// an earlier test's world would otherwise answer for this one's (all broadcasters share one SPI host).
package org.cyvilio.clientdemo.stubs;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/** Not instrumented: Robolectric makes it before the sandbox can run instrumented code. */
@DoNotInstrument
public final class StandInReset implements TestEnvironmentLifecyclePlugin {
	@Override
	public void onSetupApplicationState() {
		ShadowRadioNative.reset();
		ShadowRxNative.reset();
		ShadowDabNative.reset();
		// The audio threads of earlier tests' activities, which a process end would have ended.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("CyviLioDemo-audio")) t.interrupt();
		if (System.clearProperty(RadioDnsServer.SI_SERVED) == null) return;
		try {
			for (Field f : Class.forName("org.cyvilio.clientdemo.RadioDnsLogos").getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) || !Map.class.isAssignableFrom(f.getType())
						&& !Set.class.isAssignableFrom(f.getType())) continue;
				f.setAccessible(true);
				Object v = f.get(null);
				if (v instanceof Map<?, ?> m) m.clear();
				else if (v instanceof Set<?> set) set.clear();
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
