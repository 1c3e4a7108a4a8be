// STAND-IN: part of the stand-in for the native library: Robolectric calls a custom shadow's
// @Resetter only through a generated ShadowProvider, which this build has not, so this plugin
// (registered in src/test/resources/META-INF/services) resets the stand-ins' state before each test
// and ends the audio threads that earlier tests left running.
package org.cyvilio.clientdemo.stubs;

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
	}
}
