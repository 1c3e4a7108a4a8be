/*
 * Opens MainActivity on its stations tab and drives the StationsPanel of the RadioController it
 * registers. The test clicks buttons, long-presses rows to pick menu items and confirms dialogs,
 * then reads the rows back as text. The first test adds two FM stations by broadcast and goes
 * through sorting, band filter, search, presets, rename, removal and tap-to-play. The second scans
 * FM and checks that the "heard" labels age with the clock while the list itself stays unchanged.
 */
package org.cyvilio.clientdemo;

import static org.cyvilio.clientdemo.Screen.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StationsPanelTest {
    /**
     * The activity's decor view, set by open; the button and row lookups search it.
     */
    private View root;

    private RadioController open() {
        Context ctx = RuntimeEnvironment.getApplication();
        root = Robolectric.buildActivity(MainActivity.class,
                new Intent(ctx, MainActivity.class).putExtra("tab", "stations")).setup().get()
                .getWindow().getDecorView();
        // Lets the work posted during activity setup run before the controller is read.
        idle(500);
        assertNotNull("RadioController made by MainActivity", RadioController.instance);
        return RadioController.instance;
    }

    /** The view under v whose text is s (a Button when button), or null. */
    private static TextView find(View v, String s, boolean button) {
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), s, button);
                if (t != null) return t;
            }
        // Matches the whole text, and the button flag separates a button from a row text with the
        // same words.
        return v instanceof TextView && v.isShown() && button == v instanceof Button
                && s.contentEquals(((TextView) v).getText()) ? (TextView) v : null;
    }

    /** The station rows' texts, in order. */
    private static String text(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        else if (v instanceof TextView && !(v instanceof Button) && !(v instanceof EditText))
            b.append(((TextView) v).getText()).append('|');
        return b.toString();
    }

    private void click(String button) { find(root, button, true).performClick(); }

    /**
     * The row view is two levels above its name text.
     */
    private View row(String name) { return (View) find(root, name, false).getParent().getParent(); }

    private static AlertDialog menu(View row, int item) {
        row.performLongClick();
        // Item indices in this menu are 0 preset, 1 rename and 2 remove. The dialog returned is
        // the one that item opens.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The dialog's positive button; its click arrives through the looper. */
    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click handler is posted, so the looper must run before the result is visible.
        idle(100);
    }

    @Test
    public void addedStationsSortFilterPlayAndEdit() {
        RadioController rc = open();
        StationsPanel p = rc.stations;
        Context ctx = RuntimeEnvironment.getApplication();
        new RadioAutomation().onReceive(ctx, new Intent(ctx, RadioAutomation.class)
                .putExtra("addFm", "88600,C201,Zeta;94900,-,Beta"));
        idle(1000);
        String s = text(p.view);
        // The default order is by name, so Beta comes first. Added stations have not been heard
        // yet, and the hollow star marks a row that is not a preset.
        assertTrue(s, s.startsWith("Stations (2)|Beta|FM  94.9 MHz  \u00b7  never heard|\u2606|Zeta|FM  88.6 MHz"));

        click("Frequency");
        s = text(p.view);
        assertTrue(s, s.indexOf("Zeta") < s.indexOf("Beta"));
        // Both stations are FM, so the DAB filter leaves none.
        click("DAB");
        assertTrue(text(p.view).startsWith("Stations (0)|"));
        click("FM");
        // The search field is the panel's fourth child, and typing in it filters at once.
        EditText search = (EditText) p.view.getChildAt(3);
        search.setText("Zet");
        assertTrue(text(p.view).startsWith("Stations (1)|Zeta|"));
        search.setText("");

        // Long-press: preset on, then the presets-only filter.
        menu(row("Zeta"), 0);
        click("\u2605 only");
        s = text(p.view);
        assertTrue(s, s.startsWith("Stations (1)|Zeta|") && s.contains("\u2605"));
        click("\u2605 only");

        // Rename.
        AlertDialog d = menu(row("Beta"), 1);
        ((EditText) shadowOf(d).getView()).setText("Bravo");
        ok(d);
        assertTrue(text(p.view).contains("|Bravo|"));

        // Remove, after the confirmation.
        ok(menu(row("Bravo"), 2));
        s = text(p.view);
        assertTrue(s, s.startsWith("Stations (1)|Zeta|") && !s.contains("Bravo"));

        // Tap plays.
        int zeta = RadioNative.stations(RadioNative.view(0, RadioNative.SORT_AZ, -1, false, false, "")).get(0).id;
        row("Zeta").performClick();
        // Gives playback time to start before the playing id is read.
        idle(3000);
        assertEquals(zeta, rc.playingId());
    }

    @Test
    public void scannedStationsShowAndTheirHeardLabelsAge() {
        RadioController rc = open();
        StationsPanel p = rc.stations;
        rc.startPlayback();
        idle(1000);
        click("Scan FM");
        // Waits up to 300 s of looper time until the scan is over and some station is listed.
        for (int i = 0; i < 300 && (rc.activity() != 0 || text(p.view).startsWith("Stations (0)")); i++) idle(1000);
        assertEquals(0, rc.activity());
        String s = text(p.view);
        assertFalse(s, s.startsWith("Stations (0)"));
        assertTrue(s, s.contains("heard just now"));

        // Nothing heard any more and no list change: the labels move on by themselves.
        rc.stopPlayback();
        idle(1000);
        long seq = RadioNative.listSeq();
        idle(75_000);
        // The list sequence stays the same over 75 s, so the label change must come from the
        // panel's own periodic refresh and not from a list update.
        assertEquals(seq, RadioNative.listSeq());
        s = text(p.view);
        assertTrue(s, s.contains("heard 1 min ago") && !s.contains("heard just now"));
        assertFalse(p.nowChanged());
    }
}
