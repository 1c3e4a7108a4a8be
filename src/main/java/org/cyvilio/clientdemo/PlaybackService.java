package org.cyvilio.clientdemo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Holds the foreground-service state while playback runs.  The radio itself lives in
 * {@link RadioController}; this service only promotes the process to foreground and relays
 * the notification transport buttons back to the active controller.
 */
public class PlaybackService extends Service {
    static final String ACTION_STOP = "org.cyvilio.clientdemo.radio.STOP";
    static final String ACTION_NEXT = "org.cyvilio.clientdemo.radio.NEXT";
    static final String ACTION_PREV = "org.cyvilio.clientdemo.radio.PREV";

    /** When set, the next start command tears the foreground state down again instead of
     * keeping it; the flag is consumed there. */
    static boolean stopRequested;
    /** The foreground service is active right now. */
    static boolean foregroundStarted;

    static PendingIntent pending(Context ctx, String action) {
        Intent it = new Intent(ctx, PlaybackService.class).setAction(action);
        // Each action gets its own PendingIntent through a distinct request code, so the buttons
        // do not replace one another.
        return PendingIntent.getService(ctx, action.hashCode(), it,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Controller notification when one exists so the buttons render; a bare fallback
        // otherwise.
        RadioController rc = RadioController.instance;
        // startForeground runs on every start, even one that stops right away. A service launched
        // with startForegroundService must enter the foreground promptly.
        Notification n = rc != null ? rc.notification() : fallback();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(RadioController.NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else
            startForeground(RadioController.NOTIFICATION_ID, n);
        foregroundStarted = true;

        // No controller, or a stop was requested: tear the foreground state down again.
        // The flag is consumed here.
        if (rc == null || stopRequested) {
            Log.i("CyviLioDemo", "radio: playback service not wanted any more: stopping");
            stopRequested = false;
            foregroundStarted = false;
            // Leaving the foreground also removes its notification.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            // Not sticky: after the process is killed the service is not restarted without a
            // controller.
            return START_NOT_STICKY;
        }

        // A start without an action only refreshes the foreground notification.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            Log.i("CyviLioDemo", "radio: notification action " + action);
            if (ACTION_STOP.equals(action)) rc.stopPlayback();
            else if (ACTION_NEXT.equals(action)) rc.presetStep(1);
            else if (ACTION_PREV.equals(action)) rc.presetStep(-1);
        }
        return START_NOT_STICKY;
    }

    private Notification fallback() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm.getNotificationChannel(RadioController.CHANNEL_ID) == null)
            nm.createNotificationChannel(
                    new NotificationChannel(RadioController.CHANNEL_ID, "Radio playback",
                            NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, RadioController.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("CyviLio radio")
                .build();
    }

    @Override
    public void onDestroy() {
        // Also cleared when the system destroys the service, not only on the stop path.
        foregroundStarted = false;
        super.onDestroy();
    }
}
