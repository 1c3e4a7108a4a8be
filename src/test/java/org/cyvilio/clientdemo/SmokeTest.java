package org.cyvilio.clientdemo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() {
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(38, DabNative.channelCount());
		assertEquals(0, RadioNative.init("x"));
	}
}
