/*
 * Draws a receiver's live spectrum trace above a scrolling colour waterfall, and turns touch
 * gestures into tuning, panning, zooming and station-badge taps. Each frame() call pulls the
 * newest base spectrum from RxNative, and a finer zoom spectrum while zoomed in far enough. It
 * keeps the waterfall's frequency grid in line with the data range and the view through syncBand()
 * and regrid(), then pushes one coloured row into a ring of bitmap strips. onDraw() eases the view
 * centre viewHz towards restingView(), then paints the waterfall, axes, passband, trace, dial
 * readout and badges placed by RadioNative.badgeLayout. Gestures start from the shared down*
 * fields and report through TuneListener, PanListener and BadgeListener, with drag retunes
 * coalesced to one per animation frame.
 */
package org.cyvilio.clientdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Arrays;
import java.util.Locale;

/** Live spectrum (top 42%) and scrolling waterfall (bottom), with pinch
 *  zoom, drag and tap tuning, waterfall panning and station badges. */
final class SpectrumView extends View {

    /**
     * Width of the base spectrum in bins and of every waterfall bitmap in pixels; one base bin is
     * fsHz / BINS, e.g. 2 MHz / 4096 ≈ 488 Hz.
     */
    static final int BINS = 4096;

    /** Finest zoom span (Hz): maxZoom() grows with fs so the view never
     *  gets narrower than this. */
    static final double ZOOM_SPAN_MIN = 2500.0;

    /** Minimum zoom-factor cap; also the fixed cap in DAB mode. */
    static final float MAX_ZOOM = 16f;

    /**
     * Divides the zoom before taking log2 in gridOctave(), so the finer grid stays somewhat wider
     * than the visible span instead of exactly matching it.
     */
    private static final double ZOOM_GRID_MARGIN = 1.25;

    // A zoom spectrum older than this no longer suppresses base-grid rows.
    private static final long ZOOM_STALE_MS = 400;

    private final Paint bg = new Paint(), grid = new Paint(), trace = new Paint(),
            fill = new Paint(), pass = new Paint(), passWf = new Paint(),
            passEdge = new Paint(), tuneLine = new Paint(), text = new Paint(),
            badge = new Paint(), bmp = new Paint(), outside = new Paint();
    private final Path path = new Path(), fillPath = new Path();
    /**
     * 256 ARGB colours built in the constructor; addRow() indexes it by scaled dB and erased rows
     * use entry 0.
     */
    private final int[] palette = new int[256];
    /**
     * Newest base spectrum in dB, filled by RxNative.spectrum(); bin i is centred at dataLo() -
     * fsHz/2 + (i + 0.5) * fsHz/BINS.
     */
    private final float[] binDb = new float[BINS];
    /**
     * Pixel scratch for one waterfall row, reused by addRow() so no array is allocated per frame.
     */
    private final int[] line = new int[BINS];
    private final Rect wfSrc = new Rect();
    private final RectF wfDst = new RectF();
    /**
     * Scratch copy of the non-NaN row values, sorted in addRow() to find the median.
     */
    private final float[] sortBuf = new float[BINS];
    /**
     * Colour scale: floorDb maps to palette 0 and floorDb + rangeDb to 255; floorDb drifts with
     * the data and also sets the spectrum's vertical scale.
     */
    private float floorDb = -100f, rangeDb = 80f;
    private boolean haveFrame = false;

    /**
     * The waterfall is split into strips of STRIP rows so a new row only touches one bitmap; wfTmp
     * is the spare bitmap that regrid() draws into and then swaps in.
     */
    private Bitmap[] wf;
    private Bitmap wfTmp;
    private static final int STRIP = 32;  // rows per waterfall bitmap strip
    /**
     * wfRow is the ring index of the newest row (rows run downward from it and wrap); wfRows is
     * the waterfall height in pixels.
     */
    private int wfRow = 0, wfRows = 0;

    /** Waterfall grid: centre Hz and bin width. NaN until the first sync. */
    private double wfLo = Double.NaN, wfFs = 0, wfBin = 0;
    /**
     * One waterfall row in dB on the current grid, NaN where the grid has no data.
     */
    private final float[] row = new float[BINS];

    // Zoom state.
    private boolean zoomOn = false;  // a zoom request is in force
    private double zAskCentre = Double.NaN, zAskSpan = Double.NaN,
            zAskLo = Double.NaN;  // the grid we last asked for
    private int zAskBins = 0;  // bins count of the last grid request
    /**
     * Receives zoom spectra; readZoom() treats the first zN entries as valid.
     */
    private final float[] zdb = new float[8192];
    private final double[] zInfo = new double[4];  // [0] offset, [1] bin Hz, [2] epoch
    /**
     * Count of valid zoom bins; 0 means none, which makes sampleAt() fall back to the base
     * spectrum.
     */
    private int zN = 0;
    private double zBin, zF0;  // abs Hz of zoom bin i = zF0 + i * zBin
    private long zAt;          // uptime ms when the last zoom spectrum arrived

    /**
     * Resized to the view width only when the width changes.
     */
    private float[] traceDb = new float[0];  // per-pixel sample scratch for paint

    /**
     * Receiver state set by the owner: block centre, sample rate, dial offset from the centre,
     * passband width and demodulator mode.
     */
    double centreHz = 9.8e7;
    double fsHz = 2e6;
    double offsetHz = 0;
    double bwHz = 180000;
    int mode = RxNative.WFM;
    boolean dab = false;
    String idleText = "Not running";

    /**
     * The tuned frequency in absolute Hz, e.g. 98 MHz centre + 250 kHz offset = 98.25 MHz.
     */
    double dialHz() { return centreHz + offsetHz; }

    // Pan/zoom geometry. viewHz = abs Hz at the view centre; zoom Z shows
    // span = fs/Z.
    private float zoom = 1f;
    /**
     * NaN until the first draw or sync, which sets it to dataLo().
     */
    private double viewHz = Double.NaN;

    boolean active = false;
    boolean panEnabled = true;
    BadgeListener badgeListener;
    PanListener panListener;

    interface BadgeListener { void onBadge(Badge badge); }

    interface PanListener { void onPan(double hz, boolean settle); }

    // Data block's centre while a retune is pending; NaN = use centreHz.
    double dataLoHz = Double.NaN;
    /**
     * Epoch the owner waits for after a retune; 0 means none. frame() and readZoom() compare by
     * difference, so the order stays right if the int counter wraps.
     */
    int dataEpochWant = 0;
    /**
     * While set and the view is a deliberate free view, restingView() leaves viewHz exactly where
     * it is.
     */
    boolean panInFlight = false;

    static final class Badge {
        boolean fav;
        double hz;
        int khz;
        String label, shortLabel;
        boolean stale;             // drawn ghosted unless tuned
        int block = -1;            // block id; -1 = match by frequency
    }
    /**
     * Replaced as a whole by the owner; drawBadges() and badgeAt() take a local reference and
     * allow null.
     */
    Badge[] badges = new Badge[0];
    /**
     * Block id of the tuned station; badges with block >= 0 count as tuned only when their id
     * equals it.
     */
    int tunedBlock = -1;
    private final Paint badgeText = new Paint(), badgeBg = new Paint(),
            badgeEdge = new Paint();
    private final RectF badgeRect = new RectF();
    private final Path badgePtr = new Path();
    private float[] badgeOut = new float[0];  // layout: 4 floats per badge
    /**
     * Badge press state: -1 none, >= 0 index of the pressed badge, -2 a badge press that moved too
     * far and is ignored until the finger lifts.
     */
    private int badgeDown = -1;
    private float badgeDownX, badgeDownY;

    // Pan/zoom gesture state.
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaler;
    private float downX, downY;
    /**
     * Gesture start values: centre, dial and view centre at ACTION_DOWN (or at the start of a
     * fling), so moves are applied as offsets from them rather than accumulated.
     */
    private double downLo, downDial, downView;
    private boolean dragging = false, scaled = false;
    private boolean panning = false;

    // Fling state (exponential decay).
    private boolean flinging = false;
    private long flingT;
    private float flingV;
    /**
     * Dial value at the end of a pan; the free view holds only while dialHz() still equals it.
     */
    private double freeDial = Double.NaN;
    private boolean freeView = false;  // off-centre view is deliberate
    /**
     * Pixels per dp; every touch threshold and drawing size is scaled by it.
     */
    private final float density;
    private double pendingDial = Double.NaN;  // next retune, coalesced per frame
    private final Runnable sendPending;
    private final Runnable flingStep;

    static final int BADGE_TIERS = 3;
    /**
     * A pan of dx pixels shifts the view by -dx * span / w, so the waterfall follows the finger.
     */
    static final int PAN_SIGN = -1;

    interface TuneListener { void onTune(double hz, boolean settle); }
    TuneListener tuneListener;

    /**
     * Rounded linear blend of two 0..255 channel values, e.g. a 0, b 255, t 0.5 gives 128.
     */
    private static int lerp(int a, int b, float t) {
        return Math.round(a + (b - a) * t);
    }

    SpectrumView(Context context) {
        super(context);
        // Sends the latest coalesced dial as a non-settling tune and clears pendingDial, so the
        // next dragTo() posts a fresh run.
        sendPending = () -> {  // posted on drag moves only
            if (Double.isNaN(pendingDial) || tuneListener == null) return;
            double d = pendingDial;
            pendingDial = Double.NaN;
            tuneListener.onTune(d, false);
            // Moves the view by however much dialHz() has changed since the gesture start, keeping
            // the dial line at the same place on screen.
            viewHz = downView + (dialHz() - downDial);
            invalidate();
        };
        // Animates a fling by moving downX at a decaying speed and tuning through dragTo(), as if
        // the finger were still dragging.
        flingStep = new Runnable() {
            @Override public void run() {
                if (!flinging) return;
                long now = System.nanoTime();
                // dt is capped at 50 ms so a late frame cannot make a large jump.
                float dt = Math.min(0.05f, (now - flingT) / 1e9f);
                flingT = now;
                downX -= flingV * dt;
                // Velocity falls by a factor e^(-4 dt), about 0.018 per second of fling.
                flingV *= Math.exp(-dt * 4.0);
                dragTo(-downX);
                // The fling ends below 60 dp/s, and stopFling() sends the settling tune.
                if (Math.abs(flingV) < density * 60)
                    stopFling();
                else
                    postOnAnimation(this);
            }
        };
        density = context.getResources().getDisplayMetrics().density;
        bg.setColor(0xff071018);
        grid.setColor(0x33ffffff);
        grid.setStrokeWidth(1f);
        trace.setColor(0xffffffff);
        trace.setStyle(Paint.Style.STROKE);
        trace.setStrokeWidth(1.5f * density);
        trace.setAntiAlias(true);
        fill.setColor(0x3326c6da);  // trace under-fill
        fill.setStyle(Paint.Style.FILL);
        pass.setColor(0x4dffb300);  // passband veil over the spectrum
        passWf.setColor(0x26ffb300);  // fainter passband veil over the waterfall
        passEdge.setColor(0xb3ffb300);
        passEdge.setStrokeWidth(1f * density);
        tuneLine.setColor(0xffffb300);
        tuneLine.setStrokeWidth(1.5f * density);
        outside.setColor(0xb3000000);   // veil outside the data range
        text.setColor(0xccffffff);
        text.setTextSize(11f * density);
        text.setAntiAlias(true);
        badge.setColor(0xffffb300);
        badge.setTextSize(14f * density);
        badge.setFakeBoldText(true);
        badge.setAntiAlias(true);
        bmp.setFilterBitmap(true);

        badgeText.setTextSize(11f * density);
        badgeText.setFakeBoldText(true);
        badgeText.setAntiAlias(true);
        badgeText.setTextAlign(Paint.Align.CENTER);
        badgeBg.setAntiAlias(true);
        badgeEdge.setAntiAlias(true);
        badgeEdge.setStyle(Paint.Style.STROKE);
        badgeEdge.setStrokeWidth(1f * density);

        // Magnitude palette: black -> blue -> cyan -> yellow -> red -> white.
        int[] stops = {0xff000008, 0xff0b2a80, 0xff1e88e5, 0xff26c6da,
                       0xffffeb3b, 0xffff5722, 0xffffffff};
        // Each of the 256 entries sits at position s in 0..6 along the seven stops; e.g. i = 128
        // gives s ≈ 3.01, 1% of the way from stop 3 to stop 4.
        for (int i = 0; i < 256; i++) {
            float s = i / 255f * (stops.length - 1);
            // The min keeps a at 5 for i = 255 (s = 6), so b stays in range and f = 1 gives the
            // last stop exactly.
            int a = Math.min(stops.length - 2, (int) s), b = a + 1;
            float f = s - a;
            palette[i] = Color.rgb(
                    lerp(Color.red(stops[a]), Color.red(stops[b]), f),
                    lerp(Color.green(stops[a]), Color.green(stops[b]), f),
                    lerp(Color.blue(stops[a]), Color.blue(stops[b]), f));
        }

        // onDown returns true so the detector keeps receiving the rest of each gesture.
        gestures = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Unzoomed: tune at once. Zoomed: wait for the confirm so a
                // double-tap does not tune.
                if (zoom <= 1.001f && !dragging && !panning && !scaled)
                    tapTune(e.getX());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (zoom > 1.001f) tapTune(e.getX());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoom = 1f;  // back to the full view
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float vx, float vy) {
                // A fling only continues a tuning drag: not after a pinch, and not below 400 dp/s;
                // the speed is then clamped to ±6000 dp/s.
                if (!dragging || scaled
                        || Math.abs(vx) < density * 400) return false;
                flingV = Math.max(-6000f * density,
                        Math.min(6000f * density, vx));
                flingT = System.nanoTime();
                // Flushes any pending retune so the fling starts from the dial that was really
                // sent.
                removeCallbacks(sendPending);
                sendPending.run();
                flinging = true;
                // Rebases the drag at the current dial and view; flingStep then builds up a new
                // offset from zero.
                downX = 0;
                downDial = dialHz();
                downView = viewHz;
                postOnAnimation(flingStep);
                return true;
            }
        });

        scaler = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                // scaled stays true until the finger lifts, which blocks taps, flings and drag
                // starts for the rest of the gesture.
                scaled = true;
                if (dragging) endDrag();
                if (panning) endPan();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                setZoom(zoom * d.getScaleFactor());
                return true;
            }
        });
        // Quick scale (double-tap and swipe) is off, so a double tap reaches onDoubleTap instead
        // of starting a zoom.
        scaler.setQuickScaleEnabled(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (w <= 0 || h <= 0) return;
        // The waterfall takes the height below the spectrum, e.g. h 1000 gives 420 px of spectrum
        // and 580 rows.
        int ih = Math.max(1, h - specHeight(h));
        wfRows = ih;
        // Strip count is rounded up, e.g. 580 rows need 19 strips of 32; the last strip is only
        // partly used.
        wf = new Bitmap[(ih + STRIP - 1) / STRIP];
        for (int i = 0; i < wf.length; i++)
            wf[i] = Bitmap.createBitmap(BINS, STRIP, Bitmap.Config.ARGB_8888);
        wfTmp = Bitmap.createBitmap(BINS, STRIP, Bitmap.Config.ARGB_8888);
        eraseWf();
        wfRow = 0;
        // A NaN grid makes the next syncBand() start a fresh grid, and haveFrame false hides the
        // trace until a new spectrum arrives.
        wfLo = Double.NaN;
        haveFrame = false;
    }

    private void eraseWf() {
        for (Bitmap b : wf) b.eraseColor(palette[0]);
    }

    private void drawWfPart(Canvas c, int iBlk, int r0, int r1,
                            float l, float r, int top, int tail) {
        // Screen row of ring row r0: rows from wfRow down come first, and rows before wfRow follow
        // after the tail of tail = wfRows - wfRow rows. E.g. wfRows 100, wfRow 98: row 98 is at
        // top, row 0 at top + 2.
        int sy0 = top + ((r0 >= wfRow) ? (r0 - wfRow) : (tail + r0));
        // Source rows are local to strip iBlk, and the full width of BINS pixels is stretched
        // between screen x l and r.
        wfSrc.set(0, r0 - iBlk * STRIP, BINS, r1 - iBlk * STRIP);
        wfDst.set(l, sy0, r, sy0 + (r1 - r0));
        c.drawBitmap(wf[iBlk], wfSrc, wfDst, bmp);
    }

    float maxZoom() {
        // The cap grows with the sample rate, e.g. 2 MHz / 2500 Hz = 800×, but never drops below
        // 16×; DAB stays at 16×.
        if (dab) return MAX_ZOOM;
        return (float) Math.max(MAX_ZOOM, fsHz / ZOOM_SPAN_MIN);
    }

    /** Set zoom (clamped to 1..maxZoom()), keeping the dial at the same
     *  screen position. */
    void setZoom(float z) {
        int w = getWidth();
        double dial = dialHz();
        // The dial's screen x is taken before the zoom changes; with no width or view yet, the
        // centre is used.
        float off = w > 0 && !Double.isNaN(viewHz) ? xOfAbs(dial, w) : w / 2f;
        zoom = Math.max(1f, Math.min(maxZoom(), z));
        // Solves absOfX(off) = dial for the new span, e.g. w 1000, dial at x 750 and new span 250
        // kHz give viewHz = dial - 62.5 kHz.
        if (w > 0) viewHz = dial - (off / w - 0.5) * span();
        invalidate();
    }

    private double dataLo() {
        if (Double.isNaN(dataLoHz)) return centreHz;
        return dataLoHz;
    }

    /**
     * Visible width in Hz, e.g. fs 2 MHz at zoom 8 shows 250 kHz.
     */
    private double span() { return fsHz / zoom; }

    /**
     * Maps absolute Hz to a pixel x: viewHz lands at w/2 and each span of Hz covers w pixels.
     * absOfX is its inverse.
     */
    private float xOfAbs(double hz, int w) {
        return (float) (((hz - viewHz) / span() + 0.5) * w);
    }

    private double absOfX(float x, int w) {
        return viewHz + (x / w - 0.5) * span();
    }

    void clear() {
        if (wf != null) eraseWf();
        wfLo = Double.NaN;
        haveFrame = false;
        zN = 0;
        // A NaN span never equals a new one, so applyZoom() sends a new request.
        zAskSpan = Double.NaN;  // next zoom request asks afresh
        invalidate();
    }

    /** Waterfall grid octave: 0 = base grid, o = bins 2^o times finer. */
    private int gridOctave() {
        // Octave for zoom >= 2.5 outside DAB, e.g. zoom 8: log2(8 / 1.25) ≈ 2.68 gives octave 2,
        // bins four times finer; zoom 2.5 gives exactly 1.
        if (!dab && !(zoom < 2.5)) {
            return Math.max(1, (int) Math.floor(
                    Math.log(zoom / ZOOM_GRID_MARGIN) / Math.log(2)));
        }
        return 0;
    }

    /** Grid centre for a view Hz, clamped so the grid stays inside the
     *  data range. */
    private double gridCentre(double v, double bin) {
        // half is how far the grid centre may move from the data centre before its edge passes the
        // data edge, e.g. fs 2 MHz, octave 2: 1 MHz - 250 kHz = 750 kHz.
        double half = fsHz / 2 - bin * BINS / 2;
        double lo = dataLo();
        return Math.max(lo - half, Math.min(lo + half, v));
    }

    /** Keep the waterfall grid in line with the data range and the view. */
    private void syncBand() {
        if (wf == null) return;
        // Re-clamps the zoom when the cap has dropped, such as a lower sample rate or DAB turned
        // on.
        if (zoom > maxZoom()) zoom = maxZoom();
        if (Double.isNaN(viewHz)) viewHz = dataLo();
        int o = gridOctave();
        double gf = fsHz / BINS / (1L << o);
        // A missing grid or a new sample rate starts a grid from scratch instead of re-gridding.
        if (Double.isNaN(wfLo) || wfFs != fsHz) {
            // Old rows are erased only when a grid existed at another sample rate, since their
            // bins no longer fit the new width.
            if (wfFs != fsHz && !Double.isNaN(wfLo)) eraseWf();
            wfFs = fsHz;
            wfBin = gf;
            wfLo = o == 0 ? dataLo() : gridCentre(viewHz, gf);
            return;
        }
        if (o == 0) {
            // Base grid: follow the data range in whole-bin steps.
            if (gf != wfBin) { regrid(dataLo(), gf); return; }
            // Shifts by whole base bins, e.g. a retune of 1.5 bins rounds to 2 and moves the old
            // rows by two pixels.
            long gs = Math.round((dataLo() - wfLo) / gf);
            if (gs != 0) regrid(wfLo + gs * gf, gf);
            return;
        }
        // Fine grid: its half-extent is BINS * gf / 2, e.g. 4096 × 122 Hz / 2 ≈ 250 kHz.
        double viewSpan = span();
        double extent = BINS * gf / 2;
        // Keeps the grid as it is when the bin width is unchanged, the visible span fits inside
        // the grid plus one bin on each side, and the grid centre is still inside the data range.
        if (gf == wfBin && viewHz - viewSpan / 2 >= wfLo - extent - gf
                && viewHz + viewSpan / 2 <= wfLo + extent + gf
                && Math.abs(wfLo - dataLo()) <= fsHz / 2 - extent + gf)
            return;
        // keep the grid phase when only the centre moves
        double resnap = gridCentre(viewHz, gf);
        // With the same bin width the move is rounded to whole bins, so old rows shift by whole
        // pixels and keep their alignment.
        if (gf == wfBin) resnap = wfLo + Math.round((resnap - wfLo) / gf) * gf;
        // Nothing to redraw when the rounding lands back on the current centre.
        if (resnap == wfLo && gf == wfBin) return;
        regrid(resnap, gf);
    }

    /** Re-grid every waterfall row from (wfLo, wfBin) to (newLo, newBin);
     *  rows with no overlap are erased. */
    private void regrid(double newLo, double newBin) {
        // ratio is how many new bins one old bin covers, e.g. 2 when moving one octave finer.
        double ratio = wfBin / newBin;
        // off is the old grid's left edge measured in new bins from the new left edge, e.g. the
        // same bin width and a centre 3 bins higher give off = -3.
        double off = ((wfLo - wfBin * BINS / 2) -
                (newLo - newBin * BINS / 2)) / newBin;
        double right;
        // Erases when the old grid falls entirely outside the new one, or the ratio is not
        // positive (also when it is NaN).
        if (!(ratio > 0) || off >= BINS
                || (right = off + ratio * BINS) <= 0) {
            eraseWf();
        } else {
            // Target rectangle for stretched rows: the old grid drawn from x = off to off + ratio
            // * BINS in new-grid pixels.
            RectF dst = new RectF((float) off, 0, (float) right, STRIP);
            for (int iBlk = 0; iBlk < wf.length; iBlk++) {
                wfTmp.eraseColor(palette[0]);
                Canvas oc = new Canvas(wfTmp);
                if (ratio == 1)  // same bin width: plain shift
                    oc.drawBitmap(wf[iBlk], (float) off, 0, null);
                else
                    oc.drawBitmap(wf[iBlk], null, dst, bmp);
                // Swapping reuses wfTmp as the next scratch strip, so regrid() creates no bitmaps.
                Bitmap t = wf[iBlk];
                wf[iBlk] = wfTmp;
                wfTmp = t;
            }
        }
        wfLo = newLo;
        wfBin = newBin;
    }

    /** Request a zoom spectrum matching the waterfall grid while it is
     *  finer than the base grid; drop it otherwise. Returns whether zoom
     *  is in force. */
    private boolean applyZoom() {
        // Zoom applies only while the grid is finer than a base bin (octave >= 1), and only when
        // running outside DAB with a grid in place.
        if (active && !dab && !Double.isNaN(wfLo) && wfBin < fsHz / BINS) {
            double span = wfBin * BINS;
            double c = wfLo, lo = dataLo();
            // Sample count follows the view width.
            int nz = Math.max(256, Math.min(BINS, getWidth() * 2));
            // An unchanged request is not sent again while the centre has moved by a quarter zoom
            // bin or less, e.g. 500 kHz / 2048 bins gives about 30 Hz.
            if (zoomOn && span == zAskSpan && nz == zAskBins && lo == zAskLo
                    && Math.abs(c - zAskCentre) <= 0.25 * span / nz)
                return true;
            // On a nonzero result the request fields keep their old values, and the answer is
            // whether an earlier request still stands.
            if (RxNative.zoom(c - lo, span, nz) != 0)
                return zoomOn;
            zAskCentre = c;
            zAskSpan = span;
            zAskBins = nz;
            zAskLo = lo;
            zoomOn = true;
            return true;
        }
        // Leaving the fine grid sends zero span and bins; zN = 0 stops sampleAt() from reading the
        // old zoom bins.
        if (zoomOn) {
            RxNative.zoom(0, 0, 0);
            zoomOn = false;
            zN = 0;
        }
        return false;
    }

    /** Pull the newest zoom spectrum, if any, and map its bins to abs Hz. */
    private boolean readZoom(long t) {
        int n = RxNative.zoomSpectrum(zdb, zInfo);
        // No new zoom spectrum: zAt keeps its old time, so frame() falls back to base rows once it
        // is older than ZOOM_STALE_MS.
        if (n <= 0) return false;
        // The epoch is stored in a double slot, so it is narrowed to int here.
        int epoch = (int) (long) zInfo[2];
        // Spectra older than the awaited epoch still belong to the old block.
        double base = dataEpochWant != 0 && epoch - dataEpochWant < 0
                && !Double.isNaN(dataLoHz) ? dataLoHz : centreHz;
        zN = n;
        zBin = zInfo[1];
        // The offset is relative to the block centre, and zF0 is the Hz of bin 0, e.g. base 98
        // MHz, offset 100 kHz, n 2048, bin 122 Hz give 98.1 MHz - 1024 × 122 Hz.
        zF0 = base + zInfo[0] - (n / 2) * zBin;
        zAt = t;
        return true;
    }

    /** Max over the bins inside [abs, abs + widthHz], else linear
     *  interpolation at its middle; NaN outside the grid. */
    private static float sampleBins(float[] a, int n, double g0, double bin,
                                    double abs, double widthHz) {
        // Fewer than two bins, or a bin width that is not positive (NaN included), gives no
        // sample.
        if (n < 2 || !(bin > 0)) return Float.NaN;
        // r0 and r1 are the window edges in fractional bin indices; bins i with r0 <= i < r1 lie
        // inside. E.g. bin 100 Hz, g0 0, abs 250, width 300: r0 2.5, r1 5.5, so bins 3 to 5.
        double r0 = (abs - g0) / bin;
        double r1 = (abs + widthHz - g0) / bin;
        double a0 = Math.ceil(r0), a1 = Math.ceil(r1);
        // Used only when the window holds at least one whole bin and stays inside the array;
        // otherwise the window is narrower than a bin or runs over an edge.
        if (a0 >= 0 && a1 <= n && a1 > a0) {
            float m = a[(int) a0];
            for (int i = (int) a0 + 1; i < (int) a1; i++)
                if (a[i] > m) m = a[i];
            return m;
        }
        // E.g. abs 250, width 30, bin 100: no whole bin, so c = 2.65 gives a[2] + 0.65 (a[3] -
        // a[2]); the min keeps i0 + 1 in range when c = n - 1.
        double c = (r0 + r1) / 2;
        if (c < 0 || c > n - 1) return Float.NaN;
        int i0 = Math.min(n - 2, (int) Math.floor(c));
        return (float) (a[i0] + (a[i0 + 1] - a[i0]) * (c - i0));
    }

    private float sampleAt(double abs, double widthHz, boolean zTile) {
        float v = Float.NaN;
        if (zTile && zoomOn && zN > 1)
            v = sampleBins(zdb, zN, zF0, zBin, abs, widthHz);
        // A zoom sample takes priority where it covers abs; the base spectrum fills in elsewhere,
        // with g0 at the centre of base bin 0.
        if (Float.isNaN(v) && haveFrame) {
            double bin = fsHz / BINS;
            v = sampleBins(binDb, BINS, dataLo() - fsHz / 2 + 0.5 * bin,
                    bin, abs, widthHz);
        }
        return v;
    }

    /** Colour `row` into a new top waterfall line; the floor tracks the
     *  median level minus 12 dB. */
    private void addRow() {
        // NaN entries are left out, so the median comes only from covered bins.
        int nv = 0;
        for (int i = 0; i < BINS; i++)
            if (!Float.isNaN(row[i])) sortBuf[nv++] = row[i];
        if (nv > 0) {
            Arrays.sort(sortBuf, 0, nv);
            // The floor moves 10% of the way to median - 12 dB per row, e.g. floor -100 with
            // median -90 moves to -100.2.
            floorDb += (sortBuf[nv / 2] - 12f - floorDb) * 0.1f;
        }
        for (int i = 0; i < BINS; i++) {
            float v = row[i];
            // E.g. -60 dB with floor -100 and range 80 gives 40 / 80 × 255 = 127; NaN uses colour
            // 0, the same as erased rows.
            int idx = Float.isNaN(v) ? 0 : (int) ((v - floorDb) / rangeDb * 255);
            line[i] = palette[idx < 0 ? 0 : idx > 255 ? 255 : idx];
        }
        // ring buffer: only the new row gets uploaded
        wfRow = (wfRow - 1 + wfRows) % wfRows;
        int iBlk = wfRow / STRIP;
        // Writes a single BINS-wide row into its strip; the other rows stay untouched.
        wf[iBlk].setPixels(line, 0, BINS, 0, wfRow % STRIP, BINS, 1);
    }

    /** Sample one row on the waterfall grid and add it. */
    private void addGridRow(boolean zTile) {
        // On the base grid the waterfall bins match the spectrum bins, so binDb is copied as it is.
        if (wfBin >= fsHz / BINS) {
            System.arraycopy(binDb, 0, row, 0, BINS);
        } else {
            // s is the Hz of grid bin 0; each bin is sampled over its own width, so narrow signals
            // inside it show up by their peak.
            double s = wfLo - wfBin * BINS / 2;
            for (int i = 0; i < BINS; i++)
                row[i] = sampleAt(s + i * wfBin, wfBin, zTile);
        }
        addRow();
    }

    void frame() {
        if (wf == null) return;
        // Grid before syncing, so a shift or re-grid can trigger a redraw even without new data.
        double prevLo = wfLo, prevBin = wfBin;
        syncBand();
        // Double.compare treats NaN as equal to NaN, so a grid that stays unset counts as
        // unchanged.
        boolean changed = Double.compare(prevLo, wfLo) != 0
                || prevBin != wfBin;
        // syncBand() must run first: applyZoom() builds its request from the updated wfLo and
        // wfBin.
        boolean zoomed = applyZoom();
        long now = SystemClock.uptimeMillis();
        if (active && RxNative.spectrum(binDb) > 0) {
            // Once the spectrum epoch reaches the awaited one, the data really comes from the new
            // block, so the pending centre is dropped and the grid re-synced before the row is
            // added.
            if (dataEpochWant != 0 &&
                    RxNative.spectrumEpoch() - dataEpochWant >= 0) {
                dataEpochWant = 0;
                dataLoHz = Double.NaN;
                syncBand();
            }
            haveFrame = true;
            // A recent zoom spectrum supplies the rows instead.
            if (!zoomed || now - zAt > ZOOM_STALE_MS) addGridRow(false);
            changed = true;
        }
        // A zoom spectrum adds its own row, so a frame can add a base row and a zoom row when the
        // last zoom spectrum is older than ZOOM_STALE_MS.
        if (zoomed && readZoom(now)) {
            addGridRow(true);
            changed = true;
        }
        if (changed) invalidate();
    }

    /** Where the view should settle: inside the data range, with the dial
     *  kept on screen unless the user panned away from it. */
    private double restingView() {
        // Clamps the view centre so the visible span stays inside the data range, e.g. fs 2 MHz,
        // span 250 kHz: room is 875 kHz each side of dataLo().
        double span = span();
        double half = span / 2;
        double room = fsHz / 2 - half;
        double lo = dataLo();
        double v = Math.max(lo - room, Math.min(lo + room, viewHz));
        double dial = dialHz();
        double margin = span * 0.06;
        // A free view from a pan holds while the dial has not changed; during a pan in flight it
        // is not even clamped.
        if (freeView && dial == freeDial) {
            if (panInFlight) return viewHz;
            return v;
        }
        freeView = false;
        // A dial past the left margin (6% of the span) moves the view so the dial sits at that
        // margin; the right side works the same way.
        if (dial < v - half + margin) v = dial + half - margin;
        if (dial > v + half - margin) return dial - half + margin;
        return v;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int specH = specHeight(h);
        syncBand();
        if (Double.isNaN(viewHz)) viewHz = dataLo();
        // Ease the view towards its resting position unless a gesture holds it.
        if (!dragging && !flinging && !scaled && !panning) {
            double rest = restingView();
            double d = rest - viewHz;
            // A jump larger than fsHz is applied at once instead of animating across the whole
            // band.
            if (Math.abs(d) > fsHz) {
                viewHz = rest;
            } else if (Math.abs(d) > span() * 0.5 / w) {
                viewHz += d * 0.35;
                postInvalidateOnAnimation();
            } else {
                viewHz = rest;
            }
        }
        float fw = w, fh = h;
        canvas.drawRect(0, 0, fw, fh, bg);
        double baseBin = fsHz / BINS;
        // l and r are the screen x of the grid edges; the BINS-wide strips are stretched between
        // them, so waterfall bins line up with the frequency axis.
        if (wf != null && !Double.isNaN(wfLo)) {
            float l = xOfAbs(wfLo - wfBin * BINS / 2, w);
            float r = xOfAbs(wfLo + wfBin * BINS / 2, w);
            // The strip holding wfRow is drawn in two parts, because its rows before wfRow are the
            // oldest and belong at the bottom.
            int tail = wfRows - wfRow;
            canvas.save();
            canvas.clipRect(0, specH, w, h);
            for (int iBlk = 0; iBlk < wf.length; iBlk++) {
                int r0 = iBlk * STRIP;
                int r1 = Math.min(wfRows, r0 + STRIP);
                if (wfRow > r0 && wfRow < r1) {
                    drawWfPart(canvas, iBlk, r0, wfRow, l, r, specH, tail);
                    drawWfPart(canvas, iBlk, wfRow, r1, l, r, specH, tail);
                } else {
                    drawWfPart(canvas, iBlk, r0, r1, l, r, specH, tail);
                }
            }
            canvas.restore();
        }
        // Screen edges of the received data; the spectrum area outside them is darkened.
        float dataL = xOfAbs(dataLo() - fsHz / 2, w);
        float dataR = xOfAbs(dataLo() + fsHz / 2, w);
        if (dataL > 0) canvas.drawRect(0, 0, Math.min(fw, dataL), specH, outside);
        if (dataR < fw) canvas.drawRect(Math.max(0f, dataR), 0, fw, specH, outside);
        for (int i = 0; i <= 4; i++) {
            float y = specH * i / 4f;
            canvas.drawLine(0, y, fw, y, grid);
            if (i < 3) {
                // Labels only the top three lines, e.g. floor -100 and range 80 give -20, -40,
                // -60.
                String s = String.format(Locale.US, "%.0f",
                        floorDb + rangeDb * (1f - i / 4f));
                canvas.drawText(s, density * 4f, y + density * 12f, text);
            }
        }
        double span = span();
        // niceStep(span / 5) gives about five axis labels, e.g. span 2 MHz gives 400 kHz, rounded
        // to 500 kHz.
        double step = niceStep(span / 5);
        // Enough MHz decimals to show the step, e.g. 0.5 MHz needs 1 and 100 Hz needs 4; the small
        // epsilon keeps exact powers of ten from rounding up.
        int decimals = Math.max(0, Math.min(6,
                (int) Math.ceil(-Math.log10(step / 1e6) - 1e-9)));
        double viewLo = viewHz - span / 2;
        double viewHi = viewLo + span;
        text.setTextAlign(Paint.Align.CENTER);
        for (double hz = Math.ceil(viewLo / step) * step; hz <= viewHi; hz += step) {
            float x = xOfAbs(hz, w);
            canvas.drawLine(x, 0, x, specH, grid);
            String s = String.format(Locale.US, "%." + decimals + "f", hz / 1e6);
            float half = text.measureText(s) / 2;
            // Labels that would be cut off by a view edge are skipped; their grid lines are still
            // drawn.
            if (x - half > 2 && half + x < w - 2)
                canvas.drawText(s, x, specH - density * 4f, text);
        }
        text.setTextAlign(Paint.Align.LEFT);

        double dial = dialHz();
        double passLo, passHi;
        // USB covers dial + 200 Hz up to + bwHz, LSB mirrors it below the dial, and other modes
        // centre bwHz on the dial.
        if (mode == RxNative.USB) {
            passLo = dial + 200;
            passHi = passLo + bwHz;
        } else if (mode == RxNative.LSB) {
            passHi = dial - 200;
            passLo = passHi - bwHz;
        } else {
            passLo = dial - bwHz / 2;
            passHi = bwHz / 2 + dial;
        }
        float pl = xOfAbs(passLo, w);
        float pr = xOfAbs(passHi, w);
        float xDial = xOfAbs(dial, w);
        float minW = density * 2f;
        // Keeps the passband at least 2 dp wide. USB and LSB keep the edge nearest the dial
        // fixed; the other modes widen about the centre.
        if (pr - pl < minW) {
            if (mode == RxNative.USB) {
                pr = pl + minW;
            } else if (mode == RxNative.LSB) {
                pl = pr - minW;
            } else {
                float c = (pl + pr) / 2f;
                float hw = minW / 2f;
                pr = c + hw;
                pl = c - hw;
            }
        }
        float sh = specH;
        canvas.drawRect(pl, 0, pr, sh, pass);
        canvas.drawRect(pl, sh, pr, fh, passWf);
        canvas.drawLine(pl, 0, pl, sh, passEdge);
        canvas.drawLine(pr, 0, pr, sh, passEdge);

        // The fine grid samples once per pixel over its own width in Hz; the base grid draws one
        // point per spectrum bin.
        if (haveFrame && wfBin < fsHz / BINS && w > 0) {
            // Fine grid: sample per pixel, leaving gaps where there is no data.
            if (traceDb.length != w) traceDb = new float[w];
            double pixHz = span / w;
            for (int i = 0; i < w; i++)
                traceDb[i] = sampleAt(absOfX(i, w), pixHz, true);
            path.reset();
            fillPath.reset();
            // start is the first pixel of the current run of samples, or -1; the extra pass at i
            // == w closes a run that reaches the right edge.
            int start = -1;
            for (int i = 0; i <= w; i++) {
                if (i < w && !Float.isNaN(traceDb[i])) {
                    float y = Math.max(0f, Math.min(sh,
                            (1f - (traceDb[i] - floorDb) / rangeDb) * sh));
                    float x = i + 0.5f;
                    if (start < 0) {
                        path.moveTo(x, y);
                        fillPath.moveTo(x, sh);
                        fillPath.lineTo(x, y);
                        start = i;
                    } else {
                        path.lineTo(x, y);
                        fillPath.lineTo(x, y);
                    }
                } else if (start >= 0) {
                    fillPath.lineTo(i - 0.5f, sh);
                    fillPath.close();
                    start = -1;
                }
            }
            canvas.drawPath(fillPath, fill);
            canvas.drawPath(path, trace);
        } else if (haveFrame) {
            // Base grid: one point per visible bin.
            path.reset();
            fillPath.reset();
            double base0 = dataLo() - fsHz / 2;
            // Bins from one before the first visible one to one past the last, so the line reaches
            // both view edges.
            int first = (int) Math.floor((viewLo - base0) / baseBin);
            int last = Math.min(BINS - 1,
                    (int) Math.ceil((viewHi - base0) / baseBin) + 1);
            boolean fresh = true;
            float x = 0, x0 = 0;
            for (int i = Math.max(0, first - 1); i <= last; i++) {
                x = xOfAbs((i + 0.5) * baseBin + base0, w);
                float y = Math.max(0f, Math.min(sh,
                        (1f - (binDb[i] - floorDb) / rangeDb) * sh));
                if (fresh) {
                    path.moveTo(x, y);
                    fillPath.moveTo(x, sh);
                    fillPath.lineTo(x, y);
                    x0 = x;
                    fresh = false;
                } else {
                    path.lineTo(x, y);
                    fillPath.lineTo(x, y);
                }
            }
            // fresh is still true when no bin falls in the view, and then nothing is drawn.
            if (!fresh) {
                fillPath.lineTo(x, sh);
                fillPath.lineTo(x0, sh);
                fillPath.close();
                canvas.drawPath(fillPath, fill);
                canvas.drawPath(path, trace);
            }
        }
        canvas.drawLine(xDial, 0, xDial, sh, tuneLine);
        canvas.drawLine(0, sh, fw, sh, grid);
        if (zoom > 1.01f) {
            String s = String.format(Locale.US,
                    zoom < 10f ? "%.1f\u00d7 \u00b7 span %s" : "%.0f\u00d7 \u00b7 span %s",
                    zoom, hzText(span));
            canvas.drawText(s, 34f * density, density * 12f, text);
        }
        // Readout grouped as MHz.kHz Hz, e.g. 98,100,000 Hz shows as 98.100 000 MHz.
        long dialRounded = Math.round(dialHz());
        badge.setTextAlign(Paint.Align.RIGHT);
        String s = String.format(Locale.US, "%d.%03d %03d MHz",
                dialRounded / 1000000L, dialRounded / 1000L % 1000L,
                dialRounded % 1000L);
        canvas.drawText(s, fw - 6f * density, density * 18f, badge);
        drawBadges(canvas, w, dialRounded);
        if (!active) {
            badge.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(idleText, fw / 2f, sh + (h - specH) / 2f, badge);
        }
    }

    private float tierTop(int tier) {
        // Tier tops at 24, 43 and 62 dp; with a height of 16 dp there is a 3 dp gap between tiers.
        return (tier * 19 + 24) * density;
    }

    private float tierH() {
        return density * 16f;
    }

    private boolean tunedBadge(Badge b, long dial) {
        // Badges with a block id match by block; others count as tuned within 50 kHz of the
        // rounded dial.
        if (b.block >= 0) return b.block == tunedBlock;
        return Math.abs(b.hz - dial) < 50000.0;
    }

    private void drawBadges(Canvas canvas, int w, long dial) {
        Badge[] bs = badges;
        // With nothing to draw, badgeOut is emptied so badgeAt() finds no hit.
        int n = bs == null ? 0 : bs.length;
        if (n == 0 || w <= 0) {
            badgeOut = new float[0];
            return;
        }
        float pad = 5f * density;
        float gap = density * 10f;
        // Layout input per badge: x, full width, short width, gap, priority.
        float[] spec = new float[n * 5];
        for (int i = 0; i < n; i++) {
            Badge b = bs[i];
            boolean tuned = tunedBadge(b, dial);
            int k = i * 5;
            spec[k] = xOfAbs(b.hz, w);
            spec[k + 1] = badgeText.measureText(b.label) + pad * 2f;
            spec[k + 2] = badgeText.measureText(b.shortLabel) + pad * 2f;
            spec[k + 3] = gap;
            // Layout priority: tuned 3, favourite 2, normal 1, stale 0.
            spec[k + 4] = tuned ? 3f : b.fav ? 2f : b.stale ? 0f : 1f;
        }
        // The result is taken as four floats per badge: tier, form, left x, right x; any other
        // length drops all badges for this frame.
        float[] out = RadioNative.badgeLayout(spec, w, BADGE_TIERS,
                density * 3f, new float[0]);
        if (out == null || out.length != n * 4) {
            badgeOut = new float[0];
            return;
        }
        badgeOut = out;
        Paint.FontMetrics fm = badgeText.getFontMetrics();
        for (int i = 0; i < n; i++) {
            int k = i * 4;
            int tier = (int) out[k];
            int form = (int) out[k + 1];
            if (form == RadioNative.BADGE_HIDDEN) continue;
            Badge b = bs[i];
            boolean tuned = tunedBadge(b, dial);
            float x0 = out[k + 2];
            float x1 = out[k + 3];
            float top = tierTop(tier);
            float bottom = top + tierH();
            float x = spec[i * 5];
            int bgColor = tuned ? 0xffffb300 : b.fav ? 0xe6201a08 : 0xd9102030;
            int edgeColor = tuned ? 0xffffb300 : b.fav ? 0xffffd54f : 0xb326c6da;
            int textColor = tuned ? 0xff071018 : b.fav ? 0xffffe082 : 0xffffffff;
            // Stale badges that are not tuned are drawn at 140/255, scaling each colour's own
            // alpha, e.g. 0xd9 (217) becomes 119.
            int alpha = b.stale && !tuned ? 140 : 255;
            badgeBg.setColor(bgColor);
            badgeBg.setAlpha(Color.alpha(bgColor) * alpha / 255);
            badgeEdge.setColor(edgeColor);
            badgeEdge.setAlpha(Color.alpha(edgeColor) * alpha / 255);
            // A mark form is a small dot at the station's frequency in the edge colour, without a
            // box or text.
            if (form == RadioNative.BADGE_MARK) {
                float cy = top + tierH() / 2f;
                badgeBg.setColor(edgeColor);
                badgeBg.setAlpha(alpha);
                canvas.drawCircle(x, cy, density * 3.5f, badgeBg);
            } else {
                badgeRect.set(x0, top, x1, bottom);
                canvas.drawRoundRect(badgeRect, density * 4f, density * 4f, badgeBg);
                canvas.drawRoundRect(badgeRect, density * 4f, density * 4f, badgeEdge);
                // pointer below the box at the station's frequency
                badgePtr.reset();
                badgePtr.moveTo(x - density * 3f, bottom);
                badgePtr.lineTo(density * 3f + x, bottom);
                badgePtr.lineTo(x, density * 3.5f + bottom);
                badgePtr.close();
                badgeEdge.setStyle(Paint.Style.FILL);
                canvas.drawPath(badgePtr, badgeEdge);
                badgeEdge.setStyle(Paint.Style.STROKE);
                badgeText.setColor(textColor);
                badgeText.setAlpha(alpha);
                // Centres the text vertically: ascent is negative, so subtracting half of ascent +
                // descent moves the baseline down by half the glyph height.
                float ty = (top + bottom) / 2f - (fm.ascent + fm.descent) / 2f;
                canvas.drawText(form == RadioNative.BADGE_FULL ? b.label : b.shortLabel,
                        (x0 + x1) / 2f, ty, badgeText);
            }
        }
    }

    private int badgeAt(float x, float y) {
        float[] out = badgeOut;
        Badge[] bs = badges;
        if (bs == null) return -1;
        float slop = density * 4f;
        // Hit-tests against badgeOut from the last draw, so taps match what is on screen; the
        // count is limited to entries present in both arrays.
        int n = Math.min(bs.length, out.length / 4);
        for (int i = 0; i < n; i++) {
            int k = i * 4;
            int tier = (int) out[k];
            int form = (int) out[k + 1];
            if (form == RadioNative.BADGE_HIDDEN) continue;
            float x0 = out[k + 2];
            float x1 = out[k + 3];
            float top = tierTop(tier);
            if (form == RadioNative.BADGE_MARK) {  // widen the hit area of dots
                x0 -= slop;
                x1 += slop;
            }
            // The vertical hit area reaches 2 dp beyond the badge box on each side.
            if (x >= x0 && x <= x1 && y >= top - density * 2f
                    && y <= top + tierH() + density * 2f)
                return i;
        }
        return -1;
    }

    private static double niceStep(double d) {
        // Splits d into a mantissa in [1, 10) and a power of ten, e.g. 400000 becomes 4 × 10^5.
        double pow = Math.pow(10.0, Math.floor(Math.log10(d)));
        double m = d / pow;
        // The mantissa rounds to 1, 2, 5 or 10, e.g. 4 gives 5 × 10^5 = 500 kHz.
        return (m < 1.5 ? 1 : m < 3.5 ? 2 : m < 7.5 ? 5 : 10) * pow;
    }

    private static String hzText(double d) {
        // E.g. 2.5 MHz shows 2.50 MHz, 250000 shows 250 kHz and 2500 shows 2.50 kHz.
        if (d >= 1e6) return String.format(Locale.US, "%.2f MHz", d / 1e6);
        if (d >= 10000.0) return String.format(Locale.US, "%.0f kHz", d / 1000.0);
        if (d >= 1000.0) return String.format(Locale.US, "%.2f kHz", d / 1000.0);
        return String.format(Locale.US, "%.0f Hz", d);
    }

    private boolean ssbLike() {
        return mode == RxNative.USB || mode == RxNative.LSB || mode == RxNative.CW;
    }

    /** Tune to a tapped position, snapping to a nearby strong signal
     *  (except in modes 3 and 4) and rounding to a step that suits the zoom. */
    private void tapTune(float x) {
        int w = getWidth();
        if (w <= 0 || Double.isNaN(viewHz)) return;
        double hz = absOfX(x, w);
        double baseBin = fsHz / BINS;
        double base0 = dataLo() - fsHz / 2;
        double span = span();
        double fw = w;
        double pixHz = span / fw;
        // On a fine grid the search uses per-pixel samples within 12 dp of the tap; a peak is
        // taken only when it is 25 dB above the floor.
        if (haveFrame && mode != RxNative.USB && mode != RxNative.LSB && wfBin < fsHz / BINS) {
            int reach = Math.max(1, Math.round(density * 12f));
            int xi = (int) x;
            float best = Float.NaN;
            int bestX = -1;
            for (int i = Math.max(0, xi - reach); i <= Math.min(w - 1, xi + reach); i++) {
                float v = sampleAt(absOfX(i, w), pixHz, true);
                if (!Float.isNaN(v) && (bestX < 0 || v > best)) {
                    best = v;
                    bestX = i;
                }
            }
            if (bestX >= 0 && best > floorDb + 25f)
                hz = absOfX(bestX + 0.5f, w);
        } else if (haveFrame && mode != RxNative.USB && mode != RxNative.LSB) {
            int bin = (int) Math.floor((hz - base0) / baseBin);
            // 12 dp turned into bins. For example, zoom 1 with fs 2 MHz, w 1000 px and density 2
            // gives 24 px; the span is 2 kHz per px, so 24 px cover 48 kHz, about 98 bins of
            // 488 Hz.
            int reach = Math.max(1,
                    (int) Math.round(density * 12f * span() / fw / baseBin));
            int bestBin = -1;
            for (int i = Math.max(0, bin - reach); i <= Math.min(BINS - 1, bin + reach); i++)
                if (bestBin < 0 || binDb[i] > binDb[bestBin]) bestBin = i;
            if (bestBin >= 0 && binDb[bestBin] > floorDb + 25f)
                hz = base0 + (bestBin + 0.5) * baseBin;
        }
        // Round to 100 Hz (SSB-like) or 1 kHz, divided by ten while the step is wider than 20
        // pixels' worth of Hz. E.g. zoom 800 over 1000 px: 2.5 Hz per px, so 1000 becomes 10 Hz.
        double step = ssbLike() ? 100 : 1000;
        while (step > 1 && step > 20 * pixHz) step /= 10;
        double target = Math.round(hz / step) * step;
        if (tuneListener != null) tuneListener.onTune(target, true);
        performClick();
    }

    /** Tune by a drag of dx pixels from the gesture start; the retune is
     *  sent once per animation frame. */
    private void dragTo(float dx) {
        int w = getWidth();
        if (w <= 0) return;
        // Drag steps start at 10 Hz (SSB-like) or 100 Hz and shrink while wider than two pixels'
        // worth, so the dial can follow the finger closely.
        double step = ssbLike() ? 10 : 100;
        while (step > 1 && step > span() * 2 / w) step /= 10;
        // Dial = start dial + dx pixels of Hz, rounded to the step; e.g. span 200 kHz over 1000 px
        // and dx 50 give +10 kHz.
        double resting = Math.round((downDial + dx * span() / w) / step)
                * step;
        // Only the first move in a frame posts sendPending; later moves in the same frame just
        // replace pendingDial.
        boolean schedule = Double.isNaN(pendingDial);
        pendingDial = resting;
        if (schedule) postOnAnimation(sendPending);
    }

    private void endDrag() {
        // Any pending move is sent first, then a settling tune at the resulting dial.
        removeCallbacks(sendPending);
        sendPending.run();
        dragging = false;
        if (tuneListener != null) tuneListener.onTune(dialHz(), true);
        invalidate();
    }

    private void panTo(float dx) {
        int w = getWidth();
        if (w <= 0) return;
        // E.g. span 250 kHz over 1000 px: dragging 100 px to the right lowers the view centre by
        // 25 kHz.
        double d = dx * PAN_SIGN * span() / w;
        viewHz = downView + d;
        if (panListener != null)
            panListener.onPan(downLo + d, false);
        invalidate();
    }

    private void endPan() {
        panning = false;
        // Marks the off-centre view as deliberate, so restingView() does not pull it back to the
        // dial.
        freeView = true;
        freeDial = dialHz();
        if (panListener != null)  // the committing call
            panListener.onPan(downLo + (viewHz - downView), true);
        invalidate();
    }

    private void stopFling() {
        if (!flinging) return;
        flinging = false;
        removeCallbacks(flingStep);
        // endDrag() sends the settling tune; dragging is set first so it ends like a normal drag.
        dragging = true;
        endDrag();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        // A press on a badge takes the whole gesture, so it never reaches the tuning or pan logic.
        if (action == MotionEvent.ACTION_DOWN
                && (badgeDown = badgeAt(e.getX(), e.getY())) >= 0) {
            getParent().requestDisallowInterceptTouchEvent(true);
            stopFling();
            badgeDownX = e.getX();
            badgeDownY = e.getY();
            return true;
        }
        // While a badge is pressed, only movement and release matter; release within 12 dp of the
        // start reports the badge.
        if (badgeDown >= 0) {
            // A badge press becomes a tap unless the finger moves too far.
            float slop = density * 12f;
            if (action == MotionEvent.ACTION_MOVE
                    && (Math.abs(e.getX() - badgeDownX) > slop
                    || Math.abs(e.getY() - badgeDownY) > slop))
                badgeDown = -2;
            if (action == MotionEvent.ACTION_UP && badgeDown >= 0) {
                if (badges != null && badgeDown < badges.length
                        && badgeListener != null)
                    badgeListener.onBadge(badges[badgeDown]);
                performClick();
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                badgeDown = -1;
            return true;
        }
        // A badge press that moved away swallows the rest of the gesture until the finger lifts.
        if (badgeDown == -2) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                badgeDown = -1;
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
            stopFling();
            scaled = false;
            dragging = false;
            panning = false;
            downX = e.getX();
            downY = e.getY();
            // Captures centre, dial and view at touch start; drags, pans and taps are then
            // measured against these.
            downLo = centreHz;
            downDial = dialHz();
            double v = Double.isNaN(viewHz) ? centreHz : viewHz;
            downView = v;
            viewHz = v;
        }
        // The scale detector runs first, so onScaleBegin can set scaled before the move handling
        // below.
        scaler.onTouchEvent(e);
        gestures.onTouchEvent(e);
        if (action == MotionEvent.ACTION_MOVE && !scaled && e.getPointerCount() == 1) {
            float dx = e.getX() - downX;
            // A move of 8 dp picks the gesture from where it started: below the spectrum pans
            // (when allowed), elsewhere it tunes.
            if (!dragging && !panning && Math.abs(dx) > density * 8f) {
                // Drags starting on the waterfall pan; elsewhere they tune.
                if (panListener != null && panEnabled
                        && downY >= specHeight(getHeight()))
                    panning = true;
                else
                    dragging = true;
                // Resetting downX makes the drag start from zero, so the 8 dp threshold does not
                // jump the dial.
                downX = e.getX();
            }
            if (dragging) dragTo(e.getX() - downX);
            else if (panning) panTo(e.getX() - downX);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (panning) endPan();
            else if (dragging && !flinging) endDrag();
            else if (flinging) dragging = false;
            scaled = false;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private static int specHeight(int h) {
        // The spectrum takes the top 42% of the height, rounded down to whole pixels.
        return (int) (h * 0.42f);
    }
}
