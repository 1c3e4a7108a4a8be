package org.cyvilio.clientdemo;

import android.widget.LinearLayout;

/** SKELETON: the station list tab (to be written). */
final class StationsPanel {
	final LinearLayout view;

	StationsPanel(MainActivity act, RadioController rc) { view = new LinearLayout(act); }

	void refresh() { }

	boolean nowChanged() { return false; }
}
