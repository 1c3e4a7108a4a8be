package org.cyvilio.clientdemo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The in-app reception map: the {@code /map/} page loaded into a WebView from packaged assets
 * behind a synthetic {@code https} origin ({@code shouldInterceptRequest}).
 *
 * <p>The device position is taken from the newest last-known fix, or else from one-shot updates
 * of the fused, network and GPS providers bounded by a timeout, and stored in {@link TxMap}.
 * The user can also pin a position on the page.</p>
 */
final class MapPanel {
    /** Synthetic HTTPS origin serving the packaged {@code assets/map/}. */
    static final String ORIGIN = "https://app-assets.example";

    /** The tuner the page's transmitter pins call.  Called on the UI thread. */
    interface Tuner {
        void fm(int freqKhz, int pi, boolean play);
        void dab(String ensembleLabel, int sid);
    }
    Tuner tuner;

    private static final String[] PERMS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    /**
     * Request code for the permission prompt; the activity's result for this code is expected to
     * reach onPermissionResult().
     */
    static final int REQ_LOCATION = 9;

    private final Activity act;
    final FrameLayout view;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private WebView web;
    private boolean loaded;          // page loaded into the webview?
    private boolean shown;           // map tab visible?
    private boolean locating;        // fix requested from the providers?
    private boolean askedThisSession;  // the automatic permission prompt was posted (once only)
    private LocationListener listener;
    /**
     * Volatile because the UI thread writes it and the bridge thread reads it in pos().
     */
    private volatile String status = "";   // renderer status text for pos()

    MapPanel(Activity act) {
        this.act = act;
        view = new FrameLayout(act);
    }

    /** True when the resources are selecting the night variant. */
    static boolean dark(Activity act) {
        return (act.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    private void load() {
        // The page is built only once; later shows reuse the same WebView and page.
        if (loaded) return;
        loaded = true;
        web = new WebView(act);
        // The background matches the theme so no wrong-coloured flash appears before the page
        // paints.
        web.setBackgroundColor(dark(act) ? 0xFF0F1113 : Color.WHITE);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(false);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        // Geolocation is off: positions come from TxMap / the on-page Locate /
        // manual pin only, through JS bridge calls this app controls.
        ws.setGeolocationEnabled(false);
        // Identify the app in the User-Agent.
        String ver;
        try {
            ver = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the User-Agent still gets a version token.
            ver = "0";
        }
        ws.setUserAgentString(ws.getUserAgentString() + " CyviLioClientDemo/" + ver
                + " (" + act.getPackageName() + "; +https://radio-demo.example)");

        web.addJavascriptInterface(new Bridge(), "App");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Only the synthetic origin is served from assets; returning null lets every other
                // URL load normally.
                if (!ORIGIN.equals(u.getScheme() + "://" + u.getHost())) return null;
                String path = u.getPath() == null ? "" : u.getPath();
                // The path must stay under /map/ and contain no "..", so the lookup cannot reach
                // assets outside assets/map/.
                if (!path.startsWith("/map/") || path.contains("..")) return notFound();
                try {
                    // Asset paths are relative, so the leading slash is dropped: "/map/index.html"
                    // opens "map/index.html".
                    InputStream in = act.getAssets().open(path.substring(1));
                    // The MIME type is chosen by file suffix; any unlisted suffix is served as
                    // application/octet-stream.
                    String type = path.endsWith(".js") ? "application/javascript"
                            : path.endsWith(".css") ? "text/css"
                            : path.endsWith(".html") ? "text/html"
                            : path.endsWith(".png") ? "image/png"
                            : "application/octet-stream";
                    return new WebResourceResponse(type, "utf-8", in);
                } catch (IOException e) {
                    return notFound();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Never navigate away from the asset origin; hand any such URL to the
                // system instead.
                try {
                    // Every navigation the page attempts goes to the system. If no activity
                    // handles it, the exception is ignored and the page stays.
                    act.startActivity(new Intent(Intent.ACTION_VIEW, req.getUrl()));
                } catch (RuntimeException ignored) {
                }
                // Returning true means the WebView itself never navigates.
                return true;
            }
        });
        view.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        web.loadUrl(ORIGIN + "/map/index.html");
    }

    private static WebResourceResponse notFound() {
        // A 404 with an empty body, for paths that are rejected or missing.
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null,
                new ByteArrayInputStream(new byte[0]));
    }

    /** Map tab selected: load the page, refresh it and, unless the position was pinned or
     * auto-locating is switched off, locate the device. */
    void shown() {
        shown = true;
        load();
        web.onResume();
        js("window.mapInvalidate && mapInvalidate(); window.mapRefresh && mapRefresh()");
        // Source 2 is what setPin stores. A pinned position is never overwritten by automatic
        // locating.
        if (TxMap.source() != 2
                && act.getSharedPreferences("map", Context.MODE_PRIVATE).getBoolean("auto", true)) locate(false);
    }

    /** Map tab left: withdraw the location listener and pause the renderer; the WebView
     * keeps its page for the next show. */
    void hidden() {
        shown = false;
        stopLocating();
        if (web != null) web.onPause();
    }

    void shutdown() {
        stopLocating();
        if (web != null) web.destroy();
    }

    private boolean granted() {
        // Either fine or coarse location is enough.
        for (String p : PERMS)
            if (act.checkSelfPermission(p)
                    == PackageManager.PERMISSION_GRANTED) return true;
        return false;
    }

    /** Start the positioning, requesting the system permission first.  An explicit request
     * (force) switches auto-locating on and always asks; the automatic one asks at most once
     * per session. */
    private void locate(final boolean force) {
        if (force)
            // An explicit press turns auto-locating on for later map shows.
            act.getSharedPreferences("map", Context.MODE_PRIVATE).edit().putBoolean("auto", true).apply();
        if (!granted()) {
            // The automatic prompt is shown at most once per session; an explicit request always
            // asks again.
            if (!force && askedThisSession) return;     // already asked this session, do not repeat
            askedThisSession = true;
            setStatus("asking for location permission");
            act.requestPermissions(PERMS, REQ_LOCATION);
            return;
        }
        startLocating(force);
    }

    /** Permission answered (called from the activity's grant result). */
    void onPermissionResult() {
        // This call is not forced, so a pin made while the prompt was open still wins.
        if (granted()) startLocating(false);
        else setStatus("location not allowed: long-press the map to set it");
    }

    private void startLocating(final boolean force) {
        final LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            setStatus("no location service");
            return;
        }
        // Only an automatic request yields to a pin; an explicit one replaces it.
        if (!force && TxMap.source() == 2) return;
        // Newest last-known fix of the enabled providers.
        Location last = null;
        try {
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                // Picks the fix with the newest timestamp, whichever provider it came from.
                if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
            }
        } catch (SecurityException e) {
            setStatus("location not allowed");
            return;
        }
        // While the last fix is fresh enough, reuse it.
        final Location cached = last;
        // A fix younger than 30 minutes (1,800,000 ms) is reused and no search starts.
        if (cached != null
                && System.currentTimeMillis() - cached.getTime() < 30 * 60 * 1000L) {
            fix(cached, force);
            return;
        }
        // One-shot updates from every enabled provider; the first fix removes the listener,
        // and a 30 s watchdog ends the search.
        List<String> wanted = new ArrayList<>();
        // The "fused" provider name is only requested on API 31 and later.
        if (Build.VERSION.SDK_INT >= 31 && lm.isProviderEnabled("fused"))
            wanted.add("fused");                     // fused provider (API 31+)
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            wanted.add(LocationManager.NETWORK_PROVIDER);
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
            wanted.add(LocationManager.GPS_PROVIDER);
        if (wanted.isEmpty()) {
            // With no provider enabled, even a stale last fix is better than none.
            if (last != null) fix(last, force);
            else setStatus("location is off: long-press the map to set it");
            return;
        }
        // A search is already running, so this call adds no second listener. The earlier call's
        // force value stays in effect.
        if (locating) return;
        locating = true;
        setStatus("locating…");
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location l) {
                stopLocating();
                fix(l, force);
            }

            @Override
            public void onStatusChanged(String p, int s, Bundle e) {
            }

            @Override
            public void onProviderEnabled(String p) {
            }

            @Override
            public void onProviderDisabled(String p) {
            }
        };
        try {
            for (String p : wanted)
                lm.requestLocationUpdates(p, 1000, 0, listener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // Permission revoked, or a provider vanished between query and request.
            stopLocating();
            setStatus("location unavailable");
            return;
        }
        // After 30 s, if no fix has ended this search, it falls back to the stale cached fix when
        // one exists. A later search has a listener of its own and is left running.
        final LocationListener searching = listener;
        ui.postDelayed(() -> {
            if (!locating || listener != searching) return;
            stopLocating();
            if (cached != null) fix(cached, force);
            else setStatus("no location fix: long-press the map to set it");
        }, 30000);
    }

    /**
     * Can be called repeatedly; it does nothing once the listener is gone.
     */
    private void stopLocating() {
        if (listener != null) {
            LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) lm.removeUpdates(listener);
            listener = null;
        }
        locating = false;
    }

    private void fix(Location l, boolean explicit) {
        // Source 2 is a pin. An automatic fix arriving after a pin is dropped.
        if (!explicit && TxMap.source() == 2) return;   // a pin arrived meanwhile
        boolean wasUnknown = !TxMap.known();
        // Source 1 marks a device fix.
        TxMap.set(l.getLatitude(), l.getLongitude(), 1);
        Log.i("CyviLioDemo", String.format(Locale.US, "map: device position (%s, ±%.0f m)",
                l.getProvider(), l.getAccuracy()));
        setStatus(String.format(Locale.US, "±%.0f m", l.getAccuracy()));
        // The page centres on the first known position or on an explicit request.
        js("window.mapPositionChanged && mapPositionChanged(" + (wasUnknown || explicit) + ")");
    }

    private void setStatus(String s) {
        status = s;
        js("window.mapRefresh && mapRefresh()");
    }

    /**
     * Bridge methods run off the UI thread and WebView calls must run on it, so every script is
     * posted. Before load() there is no WebView and the script is dropped.
     */
    private void js(final String code) {
        ui.post(() -> {
            WebView w = web;
            if (w != null) w.evaluateJavascript(code, null);
        });
    }

    /** The JavaScript bridge: the only channel between the page and the app. */
    final class Bridge {
        /** Whether the night theme is active. */
        @JavascriptInterface
        public boolean dark() {
            return MapPanel.dark(act);
        }

        /** Transmitter rows as JSON for the current position. */
        @JavascriptInterface
        public String rows() {
            byte[] b = RadioNative.mapJson(TxMap.lat(), TxMap.lon(), 0);
            // If the native call returns null, the page gets an empty list.
            return b == null ? "[]" : new String(b, StandardCharsets.UTF_8);
        }

        /** Position snapshot for the renderer: source kind, coordinates, status text. */
        @JavascriptInterface
        public String pos() {
            // Backslashes and quotes are escaped so the status text stays inside the JSON string.
            String st = status.replace("\\", "\\\\").replace("\"", "\\\"");
            // With no known position, only the source (0) and status are sent, without
            // coordinates.
            if (!TxMap.known()) return "{\"src\":0,\"status\":\"" + st + "\"}";
            // Locale.US keeps '.' as the decimal separator so the JSON stays valid in every
            // locale.
            return String.format(Locale.US,
                    "{\"src\":%d,\"lat\":%.6f,\"lon\":%.6f,\"status\":\"%s\"}",
                    TxMap.source(), TxMap.lat(), TxMap.lon(),
                    TxMap.source() == 2 ? "" : st);
        }

        /** The user pinned a position on the page: stop any pending locating and store it. */
        @JavascriptInterface
        public void setPin(double lat, double lon) {
            // Listener state belongs to the UI thread, so stopping is posted there. The pin itself
            // is stored immediately on the bridge thread.
            ui.post(() -> stopLocating());
            TxMap.set(lat, lon, 2);
            Log.i("CyviLioDemo", "map: position set by pin");
        }

        /** Position discarded; auto-locating is switched off. */
        @JavascriptInterface
        public void clearPos() {
            ui.post(() -> stopLocating());
            TxMap.set(Double.NaN, Double.NaN, 0);
            // Clearing also switches off auto-locating, so the next show does not locate again.
            act.getSharedPreferences("map", Context.MODE_PRIVATE).edit().putBoolean("auto", false).apply();
            status = "";
            Log.i("CyviLioDemo", "map: position cleared");
        }

        /** Which transmitter kinds to show: "fm", "dab" or "both". */
        @JavascriptInterface
        public String kind() {
            return act.getSharedPreferences("map", Context.MODE_PRIVATE).getString("kind", "both");
        }

        /** Stores the transmitter kinds to show; anything unknown means "both". */
        @JavascriptInterface
        public void setKind(String which) {
            // Any unrecognised value, including null, is stored as "both".
            if (!"fm".equals(which) && !"dab".equals(which)) which = "both";
            act.getSharedPreferences("map", Context.MODE_PRIVATE).edit().putString("kind", which).apply();
        }

        /** Whether clicking a transmitter pin tunes to it. Off by default. */
        @JavascriptInterface
        public boolean clickTune() {
            return act.getSharedPreferences("map", Context.MODE_PRIVATE).getBoolean("clickTune", false);
        }

        @JavascriptInterface
        public void setClickTune(boolean on) {
            act.getSharedPreferences("map", Context.MODE_PRIVATE).edit().putBoolean("clickTune", on).apply();
        }

        @JavascriptInterface
        public void tune(String kind, int freqKhz, String pi, String ensemble, String sid,
                         boolean play) {
            ui.post(() -> {
                if (tuner == null) return;
                // Identifiers arrive as hex strings; an empty or unparsable one becomes -1. A DAB
                // tune needs a non-null ensemble.
                if ("fm".equals(kind)) tuner.fm(freqKhz, hex(pi), play);
                else if ("dab".equals(kind) && ensemble != null) tuner.dab(ensemble, hex(sid));
            });
        }

        /** Forget the catalogued DAB transmitters. */
        @JavascriptInterface
        public void forgetDab() {
            DabNative.mapClear();
            Log.i("CyviLioDemo", "map: DAB transmitters forgotten");
        }

        /** Refresh the device position now (and keep following it on its own). */
        @JavascriptInterface
        public void locate() {
            // A press from the page is explicit: it always asks for permission and overrides a
            // pin.
            ui.post(() -> MapPanel.this.locate(true));
        }
    }

    private static int hex(String s) {
        try {
            // Parses hex without a prefix, for example "1A" gives 26. Null or empty gives -1.
            return (s == null || s.isEmpty()) ? -1 : Integer.parseInt(s, 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
