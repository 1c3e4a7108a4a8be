/*
 * Checks DabNative's helpers: the Band III channel table, and the key=value parser together with
 * its number readers.
 */
package org.cyvilio.clientdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DabNativeTest {
	@Test
	public void bandThreeHasThirtyEightChannelsWithoutNBlocks() {
		// There are 38 blocks from 5A to 13F; the loop checks that no name ends in N and that
		// frequencies rise strictly, so index order is frequency order.
		assertEquals(38, DabNative.channelCount());
		assertEquals("5A", DabNative.channelName(0));
		assertEquals("13F", DabNative.channelName(37));
		assertEquals(174.928e6, DabNative.channelHz(0), 1);
		assertEquals(225.648e6, DabNative.channelHz(DabPanel.findBlock("12B")), 1);
		assertEquals(239.200e6, DabNative.channelHz(37), 1);
		for (int i = 0; i < DabNative.channelCount(); i++) {
			assertTrue(DabNative.channelName(i), !DabNative.channelName(i).endsWith("N"));
			if (i > 0) assertTrue(DabNative.channelHz(i) > DabNative.channelHz(i - 1));
		}
	}

	@Test
	public void kvSplitsPairsFromRowsAndReadsNumbersSafely() {
		List<String[]> rows = DabNative.newRows();
		// The split is at the first '=', so x keeps "a=b"; the tab-led line goes into rows with
		// four fields, and "bad" does not appear in rows.
		Map<String, String> m = DabNative.kv("label=Demo Mux\neid=C1D0\n\t C0DA\tAlpha\t\nsnr=12.5\nbad\nx=a=b\n", rows);
		assertEquals("Demo Mux", m.get("label"));
		assertEquals("a=b", m.get("x"));
		assertEquals(1, rows.size());
		assertEquals(4, rows.get(0).length);
		assertEquals("C0DA", rows.get(0)[1].trim());
		assertEquals(12.5, DabNative.d(m, "snr"), 0);
		// i returns 0 both for a value that is not a number and for a missing key.
		assertEquals(0, DabNative.i(m, "label"));
		assertEquals(0, DabNative.i(m, "missing"));
		assertTrue(DabNative.kv(null).isEmpty());
		assertTrue(DabNative.kv("").isEmpty());
		assertNull(DabNative.str(null));
	}
}
