package org.cyvilio.clientdemo;

import android.widget.LinearLayout;

import java.util.function.IntConsumer;

/** SKELETON: the SDR receiver panel (to be written). */
final class ReceiverPanel {
	/** Receives the fast FM scan's progress and results. */
	interface FastScanSink {
		boolean cancelled();
		void progress(float fraction, int verified);
		void partial(String text);
		void done(String text, boolean aborted, String reason);
	}

	final LinearLayout view;
	int running;
	int mode = RxNative.WFM;
	boolean dabOn;
	double centreHz = 98.0e6;
	float volume = 0.5f;
	boolean userStopped;

	ReceiverPanel(MainActivity act) { view = new LinearLayout(act); }

	double dialHz() { return centreHz; }
	int dabBlock() { return 0; }
	int dabSid() { return 0; }
	void setMode(int newMode) { }
	void step(double hz) { }
	void setDab(boolean on) { }
	void setDabBlock(String name) { }
	void setDabSid(int sid) { }
	void start(boolean user) { }
	void stop() { }
	boolean active() { return running != 0; }
	void startIfStopped() { }
	boolean fastScan(int region, FastScanSink sink) { return false; }
	boolean dabWideScan(IntConsumer done) { return false; }
	void cancelDabWide() { }
	void dabAutoPlay(int block, int sid) { }
	void dabAutoCancel(String why) { }
	int dabKnownBlock() { return -1; }
	void setBadges(boolean on) { }
	FmPanel fmPanel() { return null; }
}
