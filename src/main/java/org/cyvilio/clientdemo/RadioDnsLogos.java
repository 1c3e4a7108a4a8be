package org.cyvilio.clientdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Station logos from RadioDNS. The bearer identifiers map to a name under
 * radiodns.org; its CNAME leads to the broadcaster's _radiospi._tcp (or
 * _radioepg._tcp) SRV record, from there to SI.xml over https, the service
 * element matching the bearer and its multimedia logo.
 *
 * DNS queries go over https (Cloudflare's JSON format). Lookups run on one
 * worker thread, which also does every file access, so the on-disk store
 * needs no locking. Misses and failures are remembered for a while before
 * the next attempt.
 */
final class RadioDnsLogos {

    private static final String TAG = "CyviLioDemo";
    static final String PREF = "radioDnsLogos";
    private static final String DOH = "https://cloudflare-dns.com/dns-query";
    private static final int TIMEOUT_MS = 6000;
    private static final int MAX_IMG = 1024 * 1024;
    private static final int MAX_DOC = 4 * 1024 * 1024;
    private static final long FAIL_MS = 60_000;
    private static final long MISS_MS = 3_600_000;
    private static final long PAUSE_MIN_MS = 30_000;
    private static final long PAUSE_MAX_MS = 10 * 60_000;

    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CyviLioDemo-radiodns");
        t.setDaemon(true);
        return t;
    });
    private static final Handler main = new Handler(Looper.getMainLooper());

    // Main-thread state.
    private static final Map<String, Bitmap> shown = new HashMap<>();
    private static final Map<String, Long> retryAt = new HashMap<>();
    private static final Set<String> pending = new HashSet<>();
    private static boolean on;
    private static volatile boolean netUp = true;
    // Recently fetched SI.xml documents by base URL, at most four.
    private static final Map<String, String> docs = new LinkedHashMap<String, String>(8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            // In access order a get counts as use, so the fifth document evicts the least recently
            // used one.
            return size() > 4;
        }
    };

    /** Bumped whenever station logos change. */
    static int gen;

    private RadioDnsLogos() {
    }

    /** Length of the next network-outage pause; doubles per failure up to PAUSE_MAX_MS. */
    private static volatile long pauseMs = PAUSE_MIN_MS;
    /** End of the current network-outage pause. */
    private static volatile long pausedUntil;

    private static boolean offline() {
        return !netUp || System.currentTimeMillis() < pausedUntil;
    }

    static void init(Context ctx) {
        // init runs once; a non-null dir marks it done. Until then lookup and known return
        // nothing.
        if (dir != null) {
            return;
        }
        dir = new File(ctx.getFilesDir(), "radiodns");
        on = enabled(ctx);
        // Remember link state to skip lookups while there is no network, and
        // react when the network comes back: clear the pause and bump gen so
        // visible logos are looked up again.
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        if (cm == null) {
            return;
        }
        try {
            netUp = cm.getActiveNetwork() != null;
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network n) {
                    netUp = true;
                    pausedUntil = 0;
                    pauseMs = PAUSE_MIN_MS;
                    // gen is main-thread state, so it is bumped through the handler.
                    main.post(() -> {
                        gen++;
                        DabNative.logoGen++;
                    });
                }

                @Override
                public void onLost(Network n) {
                    netUp = false;
                }
            });
        } catch (RuntimeException e) {
            // If the callback cannot be registered, the link is assumed up so lookups still run.
            netUp = true;
        }
    }

    static boolean enabled(Context ctx) {
        return ctx.getSharedPreferences("radio", Context.MODE_PRIVATE).getBoolean(PREF, true);
    }

    static void setEnabled(Context ctx, boolean v) {
        ctx.getSharedPreferences("radio", Context.MODE_PRIVATE).edit().putBoolean(PREF, v).apply();
        on = v;
        // Clearing cooldowns lets a re-enabled switch look up at once; gen is bumped so logos are
        // redrawn.
        retryAt.clear();
        gen++;
        DabNative.logoGen++;
    }

    /** FM station logo, or null while none is known (a background lookup is
     *  started when the frequency is in the FM band; track {@link #gen}). */
    static Bitmap fm(int piId, int ecc, int freqKhz) {
        // A PI outside 1..0xFFFF gets neither a logo nor a lookup.
        if (!on || piId <= 0 || piId > 0xFFFF) {
            return null;
        }
        String key = String.format(Locale.US, "fm_%04X", piId);
        Bitmap bmp = known(key);
        // Lookups are started only inside 87.0–108.1 MHz.
        if (bmp != null || freqKhz < 87_000 || freqKhz > 108_100) {
            // Without a valid frequency no lookup is started.
            return bmp;
        }
        lookup(key, () -> fmLookup(piId, ecc, freqKhz));
        return null;
    }

    /** DAB station logo, or null while none is known. */
    static Bitmap dab(int sid, int ecc, int eid) {
        if (!on || sid == 0) {
            return null;
        }
        String key = String.format(Locale.US, "dab_%X", sid);
        Bitmap bmp = known(key);
        // A negative ecc or eid means no lookup; only a stored logo is returned.
        if (bmp != null || ecc < 0 || eid < 0) {
            return bmp;
        }
        lookup(key, () -> dabLookup(sid, ecc, eid));
        return null;
    }

    /** Logo for a station with a DAB and/or FM identity (dabId 0 / fmId 0 =
     *  absent): the DAB logo first, the FM logo as fallback. */
    static Bitmap station(int dabId, int fmId, int fmKhz) {
        // With ecc and eid at -1, dab only returns a logo already known and never starts a DAB
        // lookup. The FM path still looks up, trying ECC candidates.
        Bitmap bmp = dabId != 0 ? dab(dabId, -1, -1) : null;
        if (bmp != null) {
            return bmp;
        }
        return fmId > 0 ? fm(fmId, -1, fmKhz) : null;
    }

    private static Bitmap known(String key) {
        if (shown.containsKey(key)) {
            return shown.get(key);
        }
        // A stored logo that decodes is kept in shown, so the file is read only once.
        File f = dir == null ? null : new File(dir, key + ".img");
        if (f != null && f.isFile()) {
            Bitmap bmp = decode(readFile(f));
            if (bmp != null) {
                shown.put(key, bmp);
            }
            return bmp;
        }
        return null;
    }

    private interface Job {
        String run() throws IOException;
    }

    private static void lookup(String key, Job job) {
        // pending keeps a key from being queued twice while a lookup is outstanding.
        if (dir == null || pending.contains(key) || offline()) {
            return; // no lookups while the link is down
        }
        Long cooldown = retryAt.get(key);
        if (cooldown != null && System.currentTimeMillis() < cooldown) {
            return;
        }
        pending.add(key);
        worker.execute(() -> {
            if (offline()) {
                // Went down while queued; do not store an hour-long miss for
                // a connectivity problem.
                main.post(() -> pending.remove(key));
                return;
            }
            boolean fail = true;
            boolean refused = false;
            byte[] img = null;
            String url = null;
            try {
                url = job.run();
                if (url != null) {
                    img = get(url, null, MAX_IMG);
                } else {
                    // The broadcaster publishes no usable logo for this station.
                    Log.i(TAG, "radiodns: " + key + ": no entry");
                }
                pauseMs = PAUSE_MIN_MS; // a real answer, however empty, = link works
                fail = false;
            } catch (Refused e) {
                // The endpoint answered with a 4xx or too much: a definitive answer, so
                // it is cached like a miss and the link is fine.
                pauseMs = PAUSE_MIN_MS;
                Log.i(TAG, "radiodns: " + key + ": " + e.getMessage());
                refused = true;
                fail = false;
            } catch (ServerError e) {
                // The server answered, just badly: retried after a short
                // cooldown without pausing other lookups.
                pauseMs = PAUSE_MIN_MS;
                Log.i(TAG, "radiodns: " + key + " lookup failed: " + e.getMessage());
            } catch (IOException | RuntimeException e) {
                // Backoff for network failures: pauses of 30 s, 60, 120, 240 and 480 s, then 600 s
                // each. No retryAt entry is stored, so the key can be tried again as soon as the
                // pause ends.
                long pausing = pauseMs;
                pausedUntil = System.currentTimeMillis() + pausing;
                pauseMs = Math.min(pausing * 2, PAUSE_MAX_MS);
                Log.i(TAG, "radiodns: no network (" + e + "): lookups paused " + (pausing / 1000) + " s");
                main.post(() -> pending.remove(key));
                return;
            }
            // Decoding before writing keeps undecodable bytes off disk.
            Bitmap bmp = img == null ? null : decode(img);
            if (bmp != null) {
                dir.mkdirs();
                writeFile(new File(dir, key + ".img"), img);
                Log.i(TAG, "radiodns: " + key + " logo " + url + " (" + img.length + " bytes)");
            } else if (!fail && !refused && url != null) {
                Log.i(TAG, "radiodns: " + key + ": logo does not decode: " + url);
            }
            // Final copy for the lambda.
            boolean transientFail = fail;
            main.post(() -> {
                pending.remove(key);
                if (bmp != null) {
                    shown.put(key, bmp);
                    retryAt.remove(key);
                    gen++;
                    DabNative.logoGen++;
                } else {
                    // A failure is retried after a minute. A miss, a 4xx or an undecodable logo is
                    // retried after an hour.
                    retryAt.put(key, System.currentTimeMillis()
                            + (transientFail ? FAIL_MS : MISS_MS));
                }
            });
        });
    }

    /** Decodes an image, downsampled by a power of two while its longer side
     *  stays at least 160 px. */
    private static Bitmap decode(byte[] data) {
        if (data == null) {
            return null;
        }
        // Read the dimensions first.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        opts.inJustDecodeBounds = false;
        // A power of two.
        opts.inSampleSize = 1;
        // Halves while the longer side would stay at or above 160 px. A 1000×500 logo gives
        // 1000/2=500 (size 2), then 1000/4=250 (size 4), then 1000/8=125 stops the loop, so it
        // decodes at 250×125. Images under 320 px are decoded at full size.
        while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= 160) {
            opts.inSampleSize <<= 1;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    // --- FM ------------------------------------------------------------------

    private static String fmLookup(int piId, int ecc, int freqKhz) throws IOException {
        List<Integer> eccs = new ArrayList<>();
        if (ecc >= 0) {
            eccs.add(ecc);
        } else {
            // ECC unknown: try the candidates for this PI code.
            eccs.addAll(FmPanel.eccCandidates(piId));
        }
        // Frequency in 10 kHz units, five digits.
        String freqUnits = String.format(Locale.US, "%05d", Math.round(freqKhz / 10.0));
        String pi = String.format(Locale.US, "%04x", piId);
        for (int e : eccs) {
            // The first hex digit of the PI followed by the two-digit ECC. PI 0xc201 with ECC 0xe0
            // gives "ce0", and the name "09850.c201.ce0.fm.radiodns.org".
            String gcc = pi.charAt(0) + String.format(Locale.US, "%02x", e & 0xFF);
            String name = freqUnits + "." + pi + "." + gcc + ".fm.radiodns.org";
            // The exact-frequency record is tried before the any-frequency form.
            String url = resolve(name, new String[] {
                    "fm:" + gcc + "." + pi + "." + freqUnits, "fm:" + gcc + "." + pi + ".*" });
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    // --- DAB -----------------------------------------------------------------

    private static String dabLookup(int sid, int ecc, int eid) throws IOException {
        String sidHex = String.format(Locale.US, "%04x", sid);
        String eidHex = String.format(Locale.US, "%04x", eid & 0xFFFF);
        String gcc = sidHex.charAt(0) + String.format(Locale.US, "%02x", ecc & 0xFF);
        String name = "0." + sidHex + "." + eidHex + "." + gcc + ".dab.radiodns.org";
        return resolve(name, new String[] { "dab:" + gcc + "." + eidHex + "." + sidHex + ".0" });
    }

    private static String resolve(String name, String[] bearerIds) throws IOException {
        String spi = dns(name, "CNAME");
        if (spi == null) {
            return null;
        }
        // The SPI record is tried first, the EPG record as fallback.
        String srv = dns("_radiospi._tcp." + spi, "SRV");
        if (srv == null) {
            srv = dns("_radioepg._tcp." + spi, "SRV");
        }
        if (srv == null) {
            return null;
        }
        // SRV data reads "priority weight port target", so parts[2] is the port and parts[3] the
        // host.
        String[] parts = srv.trim().split("\\s+");
        if (parts.length < 4) {
            return null;
        }
        String host = parts[3].endsWith(".") ? parts[3].substring(0, parts[3].length() - 1) : parts[3];
        int port;
        try {
            port = Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            return null;
        }
        // Only letters, digits, dots and hyphens are allowed, since the host is pasted straight
        // into a URL.
        if (host.isEmpty() || !host.matches("[A-Za-z0-9.-]+")) {
            return null;
        }
        // Ports 80, 443 and non-positive ports are left out, so the request always uses https on
        // its default port.
        String base = "https://" + host + (port == 80 || port == 443 || port <= 0 ? "" : ":" + port);
        // Only the worker reaches this map through resolve.
        String doc = docs.get(base);
        if (doc == null) {
            // Stations of one broadcaster share a cached SI.xml. A failed fetch is not cached.
            doc = new String(get(base + "/radiodns/spi/3.1/SI.xml", null, MAX_DOC),
                    StandardCharsets.UTF_8);
            docs.put(base, doc);
        }
        for (String bearerId : bearerIds) {
            String url = logoInDoc(doc, bearerId);
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    // --- RadioDNS minimal client ---------------------------------------------

    private static String dns(String name, String type) throws IOException {
        // DNS over https, Cloudflare's JSON format. CNAME: the first answer;
        // SRV: the answer with the lowest priority.
        byte[] body = get(DOH + "?name=" + java.net.URLEncoder.encode(name, "UTF-8")
                + "&type=" + type, "application/dns-json", 64 * 1024);
        try {
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            JSONArray answers = json.optJSONArray("Answer");
            if (answers == null) {
                return null;
            }
            int wanted = "CNAME".equals(type) ? 5 : 33; // 33 = SRV
            String best = null;
            int bestPrio = Integer.MAX_VALUE;
            for (int i = 0; i < answers.length(); i++) {
                JSONObject rr = answers.optJSONObject(i);
                if (rr == null || rr.optInt("type") != wanted) {
                    continue;
                }
                String data = rr.optString("data", "").trim();
                if (wanted == 5) {
                    // The first CNAME is returned at once, without its trailing dot.
                    return data.endsWith(".") ? data.substring(0, data.length() - 1) : data;
                }
                try {
                    // The lowest priority wins, and on a tie the first answer is kept. Entries
                    // whose priority does not parse are skipped.
                    int prio = Integer.parseInt(data.split("\\s+")[0]);
                    if (prio < bestPrio) {
                        bestPrio = prio;
                        best = data;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            return best;
        } catch (org.json.JSONException e) {
            // Rethrown as IOException, so a malformed answer pauses lookups like a network
            // failure.
            throw new IOException("DNS answer: " + e.getMessage());
        }
    }

    /** Multimedia logo URL of the matching service element inside SI.xml -
     *  the widest one at most 600 px wide, else the narrowest wider one. */
    static String logoInDoc(String doc, String bearerId) {
        // The quotes bound the match, so a bearer id does not match inside a longer one. The
        // upper-case retry covers documents that write the hex digits in capitals; the scheme
        // before the colon stays as it is.
        int at = doc.indexOf("\"" + bearerId + "\"");
        if (at < 0) {
            int scheme = bearerId.indexOf(':') + 1;
            at = doc.indexOf("\"" + bearerId.substring(0, scheme)
                    + bearerId.substring(scheme).toUpperCase(Locale.US) + "\"");
        }
        if (at < 0) {
            return null;
        }
        int start = -1;
        // Walks back from the match to the nearest opening tag that is exactly "<service"; 8 is
        // the length of "<service".
        for (int lt = doc.lastIndexOf("<service", at); lt >= 0; lt = doc.lastIndexOf("<service", lt - 1)) {
            char next = lt + 8 < doc.length() ? doc.charAt(lt + 8) : '\0';
            if (next == '>' || Character.isWhitespace(next)) { // not <services>
                start = lt;
                break;
            }
        }
        if (start < 0) {
            return null;
        }
        // Without a closing tag the service runs to the end of the document.
        int end = doc.indexOf("</service>", at);
        String svc = doc.substring(start, end < 0 ? doc.length() : end);
        String candidate = null;
        int candidateWidth = -1;
        String fallback = null;
        int fallbackWidth = Integer.MAX_VALUE;
        for (int m = svc.indexOf("<multimedia"); m >= 0; m = svc.indexOf("<multimedia", m + 1)) {
            int tagEnd = svc.indexOf('>', m);
            if (tagEnd < 0) {
                break;
            }
            String tag = svc.substring(m, tagEnd);
            String url = attr(tag, "url");
            if (url == null) {
                continue;
            }
            if (!url.startsWith("https://")) {
                // Plain http logos are fetched over https instead; other
                // schemes are skipped.
                if (url.startsWith("http://")) {
                    url = "https://" + url.substring("http://".length());
                } else {
                    continue;
                }
            }
            // Undoes the XML escaping of ampersands in the attribute.
            url = url.replace("&amp;", "&");
            int width;
            try {
                width = Integer.parseInt(attr(tag, "width"));
            } catch (NumberFormatException | NullPointerException e) {
                width = 0;
            }
            // With widths 32, 128, 600 and 800, 600 is chosen. With only 800 and 1200, 800 is
            // chosen. A missing or unparsable width counts as 0, and on equal widths the first
            // entry wins.
            if (width <= 600 && width > candidateWidth) {
                candidate = url;
                candidateWidth = width;
            }
            if (width > 600 && width < fallbackWidth) {
                fallback = url;
                fallbackWidth = width;
            }
        }
        return candidate != null ? candidate : fallback;
    }

    private static String attr(String tag, String name) {
        int i = tag.indexOf(" " + name + "=\"");
        if (i < 0) {
            return null;
        }
        // Skips the space, the name, "=" and the opening quote.
        i += name.length() + 3;
        int j = tag.indexOf('"', i);
        return j < 0 ? null : tag.substring(i, j);
    }

    private static final class ServerError extends IOException {
        ServerError(String msg) {
            super(msg);
        }
    }

    private static final class Refused extends IOException {
        Refused(String msg) {
            super(msg);
        }
    }

    private static byte[] get(String url, String accept, int max) throws IOException {
        // Logo URLs are already rewritten to https, so only odd inputs end here.
        if (!url.startsWith("https://")) {
            throw new IOException("not https: " + url);
        }
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            con.setInstanceFollowRedirects(true);
            con.setRequestProperty("User-Agent", "CyviLio-ClientDemo");
            if (accept != null) {
                con.setRequestProperty("Accept", accept);
            }
            int code = con.getResponseCode();
            // A 4xx becomes Refused, which is cached for an hour like a miss. Any other non-2xx,
            // including a redirect that was not followed, becomes ServerError and is retried after
            // a minute.
            if (code / 100 == 4) {
                throw new Refused("HTTP " + code + " " + url);
            }
            if (code / 100 != 2) {
                throw new ServerError("HTTP " + code + " " + url);
            }
            try (InputStream in = con.getInputStream()) {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[16 * 1024];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                    // The size is checked after each write, so up to one buffer past max is read
                    // first. Too large is the server's definitive answer, cached like a 4xx.
                    if (out.size() > max) {
                        throw new Refused("too large: " + url);
                    }
                }
                return out.toByteArray();
            }
        } finally {
            con.disconnect();
        }
    }

    private static byte[] readFile(File f) {
        try (InputStream in = new FileInputStream(f)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            // Reading stops once more than MAX_IMG bytes are held.
            for (int n; (n = in.read(buf)) > 0 && out.size() <= MAX_IMG;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private static void writeFile(File f, byte[] data) {
        // Written to .tmp and then renamed, so known never reads a half-written .img.
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        } catch (IOException e) {
            tmp.delete();
            return;
        }
        tmp.renameTo(f);
    }

    private static File dir;
}
