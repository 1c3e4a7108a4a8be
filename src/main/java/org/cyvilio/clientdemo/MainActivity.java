package org.cyvilio.clientdemo;

import android.app.Activity;

/** SKELETON: the launcher activity (to be written). */
public class MainActivity extends Activity {
	void releaseInBackground() { }
}
