package org.cyvilio.clientdemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The broadcast automation surface as a receiver.  It requires the app's radio to be
 * running already and only logs a hint otherwise.
 */
public class RadioAutomation extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        RadioController rc = RadioController.instance;
        // A broadcast never starts the radio; it only drives a controller that already exists.
        if (rc == null) {
            Log.i("CyviLioDemo", "radio automation: the app's radio is not running"
                    + " (start the activity first)");
            return;
        }
        rc.handleAdmin(intent);
        // The receiver ignores "tab"; the log only points out where that extra is read.
        if (intent.getStringExtra("tab") != null)
            Log.i("CyviLioDemo", "radio automation: 'tab' is an activity extra (am start)");
    }
}
