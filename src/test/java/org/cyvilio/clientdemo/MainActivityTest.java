/*
 * Robolectric tests that open MainActivity with or without a "tab" extra and then drive it through
 * clicks, new intents and broadcasts. After each action they check the state of the static
 * RadioController.instance: which panel is visible, what was saved to preferences, whether the
 * receiver is running, and the controller's lifecycle. `open` must run before any read of
 * `RadioController.instance`, because the activity creates that controller during setup. `find`
 * looks up buttons and check boxes by their exact text among the views currently shown.
 */
package org.cyvilio.clientdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A null tab leaves the extra off, so the activity picks its own starting panel; `setup` runs
     * create, start and resume, and idling the main looper then runs whatever those steps posted,
     * so assertions see settled state.
     */
    private static ActivityController<MainActivity> open(String tab) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (tab != null) it.putExtra("tab", tab);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, it).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** The shown view with exactly this text (a button, a check box). */
    private static TextView find(View v, String text) {
        // A view that is not shown ends the search of its whole subtree, so a panel's widgets can
        // only be found while that panel is visible.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Matches the entire text, so "Stations" does not match a longer label that merely begins
        // with it.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        // Depth-first in child order; the first match wins.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /**
     * Opening on "history" must leave only that panel visible, a button press must switch panels,
     * and a later intent must switch panels and run its commands.
     */
    @Test
    public void tabExtraAndButtonsShowOnePanelAndNewIntentsReachTheController() {
        MainActivity act = open("history").get();
        RadioController rc = RadioController.instance;
        assertEquals(View.VISIBLE, rc.history.view.getVisibility());
        assertEquals(View.GONE, rc.stations.view.getVisibility());

        // `find` returns null when nothing visible has this text, so a missing button fails here
        // with a NullPointerException rather than an assertion message.
        find(act.getWindow().getDecorView(), "Stations").performClick();
        assertEquals(View.VISIBLE, rc.stations.view.getVisibility());
        assertEquals(View.GONE, rc.history.view.getVisibility());

        // A second am start reaches the running activity: tab and commands.
        act.onNewIntent(new Intent().putExtra("tab", "guide").putExtra("sleepSec", 600));
        // `onNewIntent` applied both extras: the tab switched to guide, and 600 seconds became the
        // toast's 10 minutes (600 / 60).
        assertEquals(View.VISIBLE, rc.guide.view.getVisibility());
        assertEquals(View.GONE, rc.stations.view.getVisibility());
        assertEquals("Sleep in 10 min", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsCheckBoxSavesAndFollowsBroadcasts() {
        MainActivity act = open("settings").get();
        RadioController rc = RadioController.instance;
        View screen = act.getWindow().getDecorView();
        TextView ta = find(screen, "Traffic announcements (TA)");
        // One click must leave both `rc.ta` and the stored value false, so the box starts out
        // checked.
        ta.performClick();
        assertFalse(rc.ta);
        // The default of true makes this pass only if false was actually written to the "radio"
        // preferences.
        assertFalse(act.getSharedPreferences("radio", Context.MODE_PRIVATE).getBoolean("ta", true));

        // Changed by the automation broadcast: the box shows it when the tab is shown again.
        act.sendBroadcast(new Intent().setClassName(act, RadioAutomation.class.getName()).putExtra("ta", true));
        // Runs the broadcast receiver, which is delivered through the main looper.
        ShadowLooper.idleMainLooper();
        assertTrue(act.getSharedPreferences("radio", Context.MODE_PRIVATE).getBoolean("ta", false));
        // Switching away and back must refresh the existing CheckBox; `ta` still refers to the
        // same view found before the broadcast.
        find(screen, "Receiver").performClick();
        find(screen, "Settings").performClick();
        assertTrue(((CheckBox) ta).isChecked());

        find(screen, "+").performClick();
        // The default of 0 means the pass depends on the "+" press having written "annGainDb".
        assertEquals(7, act.getSharedPreferences("radio", Context.MODE_PRIVATE).getInt("annGainDb", 0));
    }

    @Test
    public void mapPinsTuneTheReceiver() {
        // Seeded before the activity opens, with `commit` so the write is finished; the mapping
        // puts "Demo Mux" on block 12B.
        RuntimeEnvironment.getApplication().getSharedPreferences("receiver", Context.MODE_PRIVATE).edit()
                .putString("dabFound", "5A=Other;12B=Demo Mux;").commit();
        MainActivity act = open(null).get();
        ReceiverPanel rx = RadioController.instance.rx;
        // 94900 shows up as a dial of 94.9e6 Hz, a factor of 1000.
        act.map.tuner.fm(94900, 0xC302, true);
        assertEquals(94.9e6, rx.dialHz(), 1);
        assertTrue(rx.running != 0);

        // Tuning by ensemble name picks block 12B from the seeded list, not 5A.
        act.map.tuner.dab("Demo Mux", 0xC0DB);
        assertTrue(rx.dabOn);
        assertEquals("12B", DabNative.channelName(rx.dabBlock()));
        assertEquals(0xC0DB, rx.dabSid());
    }

    @Test
    public void stoppedActivityLetsGoOnStopAndDestroyShutsDown() {
        ActivityController<MainActivity> c = open(null);
        RadioController rc = RadioController.instance;
        rc.stopPlayback();
        // While the activity is started, stopping playback must not finish it.
        assertFalse("started: stays", c.get().isFinishing());

        c.pause().stop();
        rc.stopPlayback();      // the notification's Stop while in the background
        // The same call after pause and stop finishes the activity.
        assertTrue(c.get().isFinishing());

        c.destroy();
        // Destroying the activity clears the static controller, so a later test that opens the
        // activity gets a new one.
        assertNull(RadioController.instance);
    }
}
