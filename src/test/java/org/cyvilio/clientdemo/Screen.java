package org.cyvilio.clientdemo;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

    /** Presses the shown button under v labelled s, the given number of times. */
    static void press(View v, String s, int times) {
        Button b = button(v, s);
        assertNotNull("button " + s, b);
        for (int i = 0; i < times; i++) b.performClick();
    }

    private static Button button(View v, String s) {
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), s);
                if (b != null) return b;
            }
        return v instanceof Button && v.isShown() && s.contentEquals(((Button) v).getText()) ? (Button) v : null;
    }

    /** The first view of the type under v, or null. */
    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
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
