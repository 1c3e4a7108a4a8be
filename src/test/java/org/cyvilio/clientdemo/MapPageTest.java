/*
 * Robolectric tests of the map tab: a WebView loads a local page through the WebViewClient, and
 * the page talks to Java through a bridge object registered as "App". `get` builds a bare GET
 * request and passes it straight to the client's `shouldInterceptRequest`, so serving can be
 * checked without any network. The tests check that every `App.x(` call in the page names an
 * annotated bridge method, then call the bridge directly to set and clear the position, choose the
 * kind of transmitter, read the rows and tune the receiver. Two further tests cover a location
 * search restarted on returning to the map, and forgetting received DAB transmitters.
 */
package org.cyvilio.clientdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyvilio.clientdemo.stubs.World;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapPageTest {
    /**
     * Returns whatever the client serves for the URL; a null result means the client leaves the
     * load to the WebView.
     */
    private static WebResourceResponse get(WebView web, String url) {
        final Uri u = Uri.parse(url);
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return u; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    @Test
    public void mapTabServesThePageAndTheBridgeAnswersItsCalls() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("tab", "map")).setup().get();
        WebView web = Screen.first(act.getWindow().getDecorView(), WebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(MapPanel.ORIGIN + "/map/index.html", url);

        // The expected bytes come from the source tree through a relative path, so the test
        // depends on the working directory being the module root.
        String page = new String(Files.readAllBytes(Paths.get("src/main/assets/map/index.html")),
                StandardCharsets.UTF_8);
        WebResourceResponse r = get(web, url);
        assertEquals("text/html", r.getMimeType());
        assertEquals(page, new String(r.getData().readAllBytes(), StandardCharsets.UTF_8));
        // Under the map origin, a file that does not exist gets a 404 response instead of passing
        // through.
        assertEquals(404, get(web, MapPanel.ORIGIN + "/map/missing.js").getStatusCode());
        // Other hosts are not intercepted at all.
        assertNull(get(web, "https://elsewhere.example/map/index.html"));

        // The page defines what MapPanel evaluates, and calls only the bridge's methods.
        for (String f : new String[] {"mapInvalidate", "mapRefresh", "mapPositionChanged"})
            assertTrue(f, page.contains("function " + f + "("));
        // Robolectric records the objects passed to `addJavascriptInterface` by name, so this is
        // the same instance the page would call.
        MapPanel.Bridge app = (MapPanel.Bridge) shadowOf(web).getJavascriptInterface("App");
        // Each `App.name(` in the page must match a public `Bridge` method carrying
        // `@JavascriptInterface`, because the WebView exposes only annotated methods to script.
        Matcher m = Pattern.compile("App\\.(\\w+)\\(").matcher(page);
        int calls = 0;
        while (m.find()) {
            boolean bridged = false;
            // `getMethods` includes inherited public methods, and `|=` keeps a match once found.
            for (java.lang.reflect.Method b : MapPanel.Bridge.class.getMethods())
                bridged |= b.getName().equals(m.group(1)) && b.isAnnotationPresent(JavascriptInterface.class);
            assertTrue(m.group(1), bridged);
            calls++;
        }
        // This counts call sites, not distinct method names, so a method called from several
        // places counts each time.
        assertTrue(calls >= 12);

        // What the page's controls and gestures send.
        app.setPin(51.5074, -0.1278);
        assertEquals(2, TxMap.source());
        // The position string prints coordinates with six decimals, so 51.5074 appears as
        // "51.507400".
        assertTrue(app.pos(), app.pos().startsWith("{\"src\":2,\"lat\":51.507400,\"lon\":-0.127800"));
        // The rows the page draws around the pin, with the fields it reads.
        JSONArray rows = new JSONArray(app.rows());
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = rows.getJSONObject(i);
            // FM rows must carry pi and label; every other kind must carry label, ensemble, sid
            // and channel.
            for (String k : "fm".equals(o.getString("kind")) ? new String[] {"pi", "label"}
                    : new String[] {"label", "ensemble", "sid", "channel"})
                assertTrue(k + " in " + o, o.has(k));
            // The key joins the name, the distance rounded to whole km, khz, lat and lon; because
            // the doubles are compared as text, they must print exactly as the expected strings.
            seen.add(o.getString("name") + " " + Math.round(o.getDouble("km"))
                    + " " + o.getInt("khz") + " " + o.getDouble("lat") + " " + o.getDouble("lon"));
        }
        assertTrue(seen.toString(), seen.contains("Crystal Palace 10 88600 51.4242 -0.0753")
                && seen.contains("Wrotham 37 94900 51.3178 0.3117"));
        app.clearPos();
        assertFalse(TxMap.known());
        // Clearing resets the source to 0, where `setPin` had set it to 2.
        assertTrue(app.pos().startsWith("{\"src\":0"));
        app.setKind("dab");
        assertEquals("dab", app.kind());
        app.setKind("all");
        // "all" is reported back as "both".
        assertEquals("both", app.kind());
        assertFalse(app.clickTune());
        app.setClickTune(true);
        assertTrue(app.clickTune());
        app.tune("fm", 94900, "C302", "", "", true);
        // Lets work posted to the main looper by the tune call run before the stub's state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // MainActivity's tuner set the receiver streaming on the transmitter's frequency.
        assertTrue(World.Tuned.streaming);
        assertEquals(94.9e6, World.Tuned.dialHz(), 1);
    }

    @Test
    public void aSearchStartedOnReturningToTheMapOutlivesTheEarlierSearchsTimeout() {
        // With the permission granted the map can ask for a location fix; the stored position is
        // reset before the activity opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TxMap.set(Double.NaN, Double.NaN, 0);
        MainActivity act = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("tab", "map")).setup().get();
        View root = act.getWindow().getDecorView();
        // The first search starts when the map tab opens; at 10 s leaving and returning starts a
        // second one, and 25 s later the clock stands 35 s after the first start but only 25 s
        // after the second.
        Screen.idle(10_000);
        Screen.press(root, "Receiver", 1);
        Screen.press(root, "Map", 1);
        // Past the first search's 30 s, within the second's.
        Screen.idle(25_000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setTime(System.currentTimeMillis());
        shadowOf(act.getSystemService(LocationManager.class)).simulateLocation(fix);
        Screen.idle(100);
        // Source 1 after a device fix, where a pin gave 2, shows the second search was still
        // listening.
        assertEquals(1, TxMap.source());
    }

    /** Each row's kind and transmitter, joined by '|'. */
    private static String transmitters(String rows) throws Exception {
        // Produces entries like "fm Crystal Palace|"; the trailing '|' lets `contains` match a
        // whole name only.
        JSONArray a = new JSONArray(rows);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.length(); i++)
            b.append(a.getJSONObject(i).getString("kind")).append(' ').append(a.getJSONObject(i).getString("name")).append('|');
        return b.toString();
    }

    @Test
    public void forgetDabDropsTheReceivedDabTransmittersUntilTheyAreReceivedAgain() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("tab", "map")).setup().get();
        View root = act.getWindow().getDecorView();
        MapPanel.Bridge app = (MapPanel.Bridge) shadowOf(Screen.first(root, WebView.class)).getJavascriptInterface("App");
        String before = transmitters(app.rows());
        // Before any DAB reception the rows hold FM transmitters and no "dab " entry.
        assertTrue(before, before.contains("fm Crystal Palace|") && !before.contains("dab "));

        Screen.press(root, "Receiver", 1);
        Screen.click(root, "DAB");
        // Waits until the DAB scan has settled on a service, so its transmitter has been received.
        Screen.until(() -> World.Tuned.dabSid == 0xC0DA);
        assertTrue(transmitters(app.rows()).contains("dab Alexandra Palace|"));
        app.forgetDab();
        // Forgetting restores the exact earlier string, order included.
        assertEquals(before, transmitters(app.rows()));
        // Still on the same ensemble: nothing new received.
        Screen.idle(2000);
        assertEquals(before, transmitters(app.rows()));
    }
}
