package org.cyvilio.clientdemo;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** What the tests do on the app's screen: run its clock, find, read and click its views. */
final class Screen {
    private Screen() {}

    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    /** Runs the app until the condition holds, 15 s at most. */
    static void until(BooleanSupplier done) {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) idle(250);
    }

    /** The first shown text view under v whose text starts with s, or null. */
    static TextView find(View v, String s) {
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        return v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(s)
                ? (TextView) v : null;
    }

    static void click(View v, String s) {
        TextView t = find(v, s);
        assertNotNull(s, t);
        t.performClick();
    }

    /** All shown texts under v, each followed by '|'. */
    static String text(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        else if (v instanceof TextView && v.isShown()) b.append(((TextView) v).getText()).append('|');
        return b.toString();
    }
}
