package org.cyvilio.clientdemo;

/**
 * The listener's position (from the device or a pin on the map) and the transmitter labels that
 * the FM and DAB panels show for it.
 */
final class TxMap {
	private TxMap() {}

	private static volatile double lat = Double.NaN, lon = Double.NaN;
	/** Position source: 0 none, 1 the device, 2 a pin. */
	private static volatile int source;
	/** Bumped on every change of the position, so labels computed from it are redrawn. */
	static volatile int gen;

	static double lat() { return lat; }

	static double lon() { return lon; }

	static int source() { return source; }

	static boolean known() { return source != 0 && !Double.isNaN(lat) && !Double.isNaN(lon); }

	static synchronized void set(double newLat, double newLon, int newSource) {
		lat = newLat;
		lon = newLon;
		source = newSource;
		gen++;
	}

	/** The transmitter of an FM station at the position, "" when none is known. */
	static String fm(int pi, int kHz) {
		if (pi < 0 || kHz <= 0) return "";
		String label = RadioNative.str(RadioNative.fmTxLabel(pi, kHz, lat, lon));
		return label.trim();
	}

	/** The index-th transmitter that the DAB decoder identified (TII), "" when none. */
	static String dab(int index) {
		String text = DabNative.str(DabNative.text(13, new long[1]));
		if (text == null) return "";
		int n = 0;
		for (String line : text.split("\n")) {
			if (line.isEmpty() || line.endsWith(":")) continue;
			if (n++ == index) return line.trim();
		}
		return "";
	}

	/** A transmitter label as a short tag, "" for none. */
	static String tx(String label) {
		return label == null || label.isEmpty() || label.startsWith("PI ") ? "" : "Tx " + label;
	}
}
