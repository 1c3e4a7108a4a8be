/*
 * Robolectric tests checking that logos found through RadioDNS lookups by RadioDnsLogos appear in
 * the FM station list, on the FM card and in the DAB service list. A stub RadioDNS server is
 * started before the activity opens. The lookups run on a worker thread in real time, so `waitFor`
 * alternates real sleeps with idling the main looper. `shows` searches the view tree for an
 * ImageView holding exactly the returned Bitmap. A second test checks that a bearer id written in
 * capitals in the service information still matches a lowercase query.
 */
package org.cyvilio.clientdemo;

import static org.cyvilio.clientdemo.Screen.press;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;

import org.cyvilio.clientdemo.stubs.RadioDnsServer;
import org.cyvilio.clientdemo.stubs.World;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RadioDnsTest {
    private View root;

    @Test
    public void fmListFmCardAndDabServicesShowTheirRadioDnsLogos() throws Exception {
        // The world is reset and the stub server started before the activity is built, so the
        // first lookups can reach it.
        World.reset();
        RadioDnsServer.ensureStarted();
        root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        ReceiverPanel rx = RadioController.instance.rx;
        // The first FM station in the stub world; its pi is the key for the logo lookup below.
        World.Fm alpha = World.get().fm.get(0);
        press(root, "\u25c0\u25c0", 9);      // 98.0 -> 89.0 MHz
        press(root, "\u25c0", 4);            // -> 88.6 MHz
        press(root, "Start", 1);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        press(root, "Scan FM", 1);
        // The list's lookups run over https on RadioDnsLogos' worker, their results come through the
        // looper; kHz 0 only reads what is known.
        Bitmap fm = waitFor(() -> RadioDnsLogos.fm(alpha.pi, -1, 0));
        // Gives the lists and card time to bind the logo that has now arrived.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        // The scan must end back on 88.6 MHz, the station the logo belongs to.
        assertEquals(88.6e6, World.Tuned.dialHz(), 1);
        // `shows` compares Bitmap identity, so the view must hold the very object the logo cache
        // returns.
        assertTrue("logo in the FM stations list", shows(rx.fmPanel().stations, fm));
        assertTrue("logo on the FM card", shows(rx.fmPanel().card, fm));

        press(root, "DAB", 1);
        // Ten seconds of looper time for the DAB scan to settle on a service.
        ShadowLooper.idleMainLooper(10_000, TimeUnit.MILLISECONDS);
        // A service that is not playing, so it has no logo of its own from the multiplex.
        World.Service other = null;
        // Any service in the first ensemble other than the tuned one; the last such service is
        // kept.
        for (World.Service s : World.get().dab.get(0).services) if (s.sid != World.Tuned.dabSid) other = s;
        assertNotNull("a second service", other);
        // Copied to a local so the lambda can capture it.
        int sid = other.sid;
        Bitmap dab = waitFor(() -> RadioDnsLogos.dab(sid, -1, -1));
        assertTrue("logo in the DAB service list", shows(rx.dabPanel().card, dab));
    }

    @Test
    public void serviceInformationWithTheHexDigitsInCapitalsStillNamesTheLogo() {
        String doc = "<service><multimedia url=\"https://spi.example/a.png\" width=\"128\"/>"
                + "<bearer id=\"fm:CE1.C201.08860\"/></service>";
        // "CE1.C201" in the document still matches the lowercase "ce1.c201" in the query.
        assertEquals("https://spi.example/a.png", RadioDnsLogos.logoInDoc(doc, "fm:ce1.c201.08860"));
    }

    private interface Source { Bitmap get(); }

    /** Idles the looper while real time passes for the worker, until the source gives a bitmap. */
    private static Bitmap waitFor(Source s) throws InterruptedException {
        // A 15-second real-time deadline; each pass sleeps 50 ms for the worker, then advances the
        // looper by 100 ms so posted results are handled.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; ) {
            Bitmap b = s.get();
            if (b != null) return b;
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        throw new AssertionError("no RadioDNS logo");
    }

    private static boolean shows(View v, Bitmap b) {
        // Only a shown ImageView with a BitmapDrawable counts; an ImageView is not a ViewGroup, so
        // the search stops there.
        if (v instanceof ImageView && v.isShown() && ((ImageView) v).getDrawable() instanceof BitmapDrawable)
            return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap() == b;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), b)) return true;
        return false;
    }

}
