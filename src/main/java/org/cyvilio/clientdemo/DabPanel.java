/*
 * Shows and drives a DAB receiver as two views: a station card (title, badges, programme text,
 * slide, block stepping, found ensembles, services) and a settings box (two native options, a
 * gain-move verdict, collapsible dump sections). The constructor points DabNative at a store
 * directory and loads the saved block, SId, options, open sections and found ensembles before
 * building the views, then pushes the options and selection to the native side. Repeated tick
 * calls keep everything current while the panel is visible, at a fast programme rate, a slower
 * rate for signal, ensemble, auto-play and sections, and a store rate. Block scanning and
 * auto-play are small state machines advanced from tick, and setBlock, select and save are the
 * shared paths that every tune or selection takes.
 */
package org.cyvilio.clientdemo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The DAB / DAB+ panel: the station card with the block scan and the service list, and the receiver
 * settings with the detail sections. Everything native goes through {@link DabNative}; found
 * ensembles are remembered as block=label across runs.
 */
final class DabPanel {

  /**
   * What the panel reaches outside: playback of the selection.
   */
  interface Tuner {
    /**
     * Called after a found row or a service is tapped, so the tap also starts playback.
     */
    void startIfStopped();

    /**
     * Called by setBlock once the new block is saved and the old ensemble's display is cleared; it
     * only ever receives an index inside the channel table.
     */
    void tuneBlock(int block);
  }

  // Dark-theme colours.
  private static final int DIM = 0xFF777777;
  private static final int TEXT = 0xFFDDDDDD;
  private static final int SUB = 0xFFB0BEC5;
  private static final int GREEN = 0xFF43A047;
  private static final int AMBER = 0xFFFFB300;
  private static final int RED = 0xFFE53935;

  /**
   * Detail sections, polled about twice a second but only while shown.
   */
  private static final String[] SECTIONS = {
      "Signal", "Programme details", "Ensemble", "Transmitters (TII)", "EPG", "About DAB data"};
  /**
   * Native text kinds polled for each section, index for index with SECTIONS; the same index is
   * the section's bit in open, so both arrays must keep the same length and order.
   */
  private static final int[] SECTION_KIND = {10, 11, 12, 13, 14, 15};
  /** Fastest poll interval. */
  static final long POLL_MS = 150;
  /** Interval of the slower polls (signal, ensemble, sections). */
  static final long SLOW_POLL_MS = 500;
  /** Interval of the store polls. */
  private static final long STORE_POLL_MS = 1000;
  /**
   * Delay after a gain move before it is judged.
   */
  private static final long GAIN_WATCH_MS = 2000;
  /** How long auto-play waits for the last-played service before taking the first playable one. */
  static final long AUTO_WAIT_MS = 4000;
  private final Activity act;
  private final SharedPreferences prefs;
  private final Tuner tuner;
  /**
   * Keyed by channel name, not index; insertion order decides which block stopScan treats as the
   * first found one.
   */
  private final Map<String, String> found = new LinkedHashMap<>(); // block => label
  /**
   * The detail sections: body, toggle and poll sequence each.
   */
  private final TextView[] sectionText = new TextView[SECTIONS.length];
  private final TextView[] sectionToggle = new TextView[SECTIONS.length];
  /**
   * One one-element slot per section, handed to DabNative.text; zeroing a slot makes the next poll
   * redraw that section (see showSections and invalidate).
   */
  private final long[][] sectionSeq = new long[SECTIONS.length][1];
  private final long[] progSeq = {0};
  private final long[] ensSeq = {0};
  private final long[] sigSeq = {0};
  /**
   * Same slot scheme for programme, ensemble and signal; slideSeq instead holds the last slide_seq
   * value handled, so each slide is decoded only once.
   */
  private final long[] slideSeq = {0};
  BooleanSupplier wideScan; // returning true means the wide scan took over the scan
  final LinearLayout card;
  final LinearLayout settings;
  /**
   * load clamps this to 0..channelCount-1, and setBlock rejects targets outside that range.
   */
  int block;          // channel index
  int sid;            // selected SId, 0 = none yet
  /**
   * Bit i opens section i; the default value 1 opens only the Signal section.
   */
  private int open;      // bit per section
  private TextView title, typeBadge, stereoBadge, qualityBadge, ensLine;
  private TextView status, dls, dlplus, announce, epg, quality;
  private ImageView slide;
  private TextView blockLabel, scanLine;
  private Button scanBtn;
  private LinearLayout foundList, serviceList;
  private int shownDnsGen;
  private boolean scanning;
  private int scanIdx;
  private boolean visible, running, haveImage;
  /**
   * Throttle timestamps for tick (lastPoll, lastSlow, lastStore); gainAt 0 means no gain verdict
   * is pending; scanSince is when the current scan block was tuned.
   */
  private long lastPoll, imageVer, gainAt, scanSince, lastSlow, lastStore;
  /**
   * 0 means the list has not been seen yet; autoPlayBlock resets it so each arming gets a fresh
   * wait.
   */
  private long autoListedAt; // when the services list first arrived on the auto block
  /**
   * imageSid -1 forces the next programme redraw to look the logo up again.
   */
  private long imageSid = -1, logoTryAt;
  /**
   * -1 while the ensemble summary carries no eid.
   */
  private int eid = -1;
  private int autoBlock = -1; // auto-play armed on this channel index, -1 = none
  private String ensembleLabel = "";
  private CheckBox labelScanBox, mscBox;
  boolean labelScan, mscThread; // settings, loaded from prefs
  private TextView gainLine;

  // Latest programme and signal values.
  private Map<String, String> prog = new HashMap<>();
  /**
   * Replaced whole on each reply; showStatus and updateSong read prog even between programme
   * replies.
   */
  private Map<String, String> sig = new HashMap<>();
  /**
   * Rows of the latest ensemble dump, each a String[] read by field position in rebuildServices,
   * autoTick and eccOfSid; replaced whole on each ensemble reply.
   */
  private final List<String[]> services = new ArrayList<>();
  /**
   * Which block the services list belongs to, -1 if none.
   */
  private int servicesBlock = -1;
  private SongLink.Live song;
  /**
   * load runs before the views are built because the check boxes and section toggles take their
   * starting state from the loaded values; the native selection is sent only when a saved SId
   * exists.
   */
  DabPanel(Activity activity, SharedPreferences prefs, Tuner tuner) {
    act = activity;
    this.prefs = prefs;
    this.tuner = tuner;
    // A nonzero result is only logged; construction goes on without the store directory.
    if (DabNative.setStoreDir(act.getFilesDir().getAbsolutePath()) != 0) {
      Log.w("CyviLioDemo", "receiver: DAB store in " + act.getFilesDir() + " cannot be made");
    }
    RadioDnsLogos.init(act);
    load();
    card = buildCard();
    settings = buildSettings();
    DabNative.setOption(0, labelScan);
    DabNative.setOption(1, mscThread);
    if (sid != 0) DabNative.select(sid);
    refreshBlock();
    rebuildFound();
  }

  private void load() {
    int count = DabNative.channelCount();
    // Fallback channel: 11D.
    int deflt = Math.max(0, findBlock("11D"));
    block = prefs.getInt("dabBlock", deflt);
    // A saved index outside the current channel table falls back to the default.
    if (block < 0 || block >= count) block = deflt;
    sid = prefs.getInt("dabSid", 0);
    labelScan = prefs.getBoolean("dabLabelScan", false);
    mscThread = prefs.getBoolean("dabMscThread", false);
    open = prefs.getInt("dabOpen", 1); // Signal
    found.clear();
    // Each entry is name=label split on the first '=', so a label keeps any later characters;
    // entries with no '=' or an empty name (eq <= 0) are skipped, which also covers the single
    // empty piece when nothing was saved.
    for (String pair : prefs.getString("dabFound", "").split(";")) {
      int eq = pair.indexOf('=');
      if (eq > 0) found.put(pair.substring(0, eq), pair.substring(eq + 1));
    }
    Log.i("CyviLioDemo", "receiver: DAB settings: block " + DabNative.channelName(block)
        + " sid " + Integer.toHexString(sid) + " labelScan " + labelScan + " mscThread "
        + mscThread + " found " + found.size());
  }

  /**
   * Writes every persisted value at once; callers invoke it after any change to block, sid, the
   * options, open or found.
   */
  private void save() {
    StringBuilder foundStr = new StringBuilder();
    for (Map.Entry<String, String> entry : found.entrySet()) {
      foundStr.append(entry.getKey())
          .append('=')
          .append(entry.getValue().replace(";", ",").replace("=", "-"))
          .append(';');
    }
    // apply writes asynchronously, so the many save calls from UI handlers do not block on disk.
    prefs.edit()
        .putInt("dabBlock", block)
        .putInt("dabSid", sid)
        .putBoolean("dabLabelScan", labelScan)
        .putBoolean("dabMscThread", mscThread)
        .putInt("dabOpen", open)
        .putString("dabFound", foundStr.toString())
        .apply();
  }

  /**
   * Index of the named channel, -1 if there is none.
   */
  static int findBlock(String name) {
    // Case-insensitive linear search, so 11d finds the same index as 11D.
    for (int i = 0; i < DabNative.channelCount(); i++) {
      if (DabNative.channelName(i).equalsIgnoreCase(name)) return i;
    }
    return -1;
  }

  double blockHz() {
    return DabNative.channelHz(block);
  }

  Map<String, String> foundBlocks() {
    // Returns the live map, so changes made through it are what the next save writes.
    return found;
  }

  String ensembleLabel() {
    return ensembleLabel;
  }

  /**
   * Converts density-independent pixels to pixels, truncating: 10 dp at density 2.75 gives 27 px.
   */
  private int dp(float v) {
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, act.getResources().getDisplayMetrics());
  }

  private TextView text(ViewGroup parent, float sp, boolean monospace) {
    TextView view = new TextView(act);
    view.setTextSize(sp);
    view.setTextColor(TEXT);
    if (monospace) view.setTypeface(Typeface.MONOSPACE);
    view.setGravity(Gravity.START);
    view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
    parent.addView(
        view, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return view;
  }

  /**
   * A small badge at the end of a row.
   */
  private TextView badge(LinearLayout row, String label) {
    // Starts with default colours; setBadge later gives it its border, fill and text colour.
    TextView view = new TextView(act);
    RadioUi.setText(view, label);
    view.setTextSize(11);
    view.setTypeface(Typeface.DEFAULT_BOLD);
    view.setGravity(Gravity.CENTER);
    view.setPadding(dp(6), dp(1), dp(6), dp(1));
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.leftMargin = dp(6);
    row.addView(view, params);
    return view;
  }

  /**
   * Lights a badge in its colour with a translucent fill, or greys it out.
   */
  private void setBadge(TextView view, String label, boolean on, int colour) {
    // The text is always updated; only the colour decides whether the background is rebuilt.
    RadioUi.setText(view, label);
    // Boxed so it compares with the Integer stored in the view tag by the previous call.
    Integer lit = on ? colour : DIM;
    if (lit.equals(view.getTag(R.id.tag_key))) return; // unchanged colour: don't rebuild the background
    view.setTag(R.id.tag_key, lit);
    GradientDrawable bg = new GradientDrawable();
    bg.setCornerRadius(dp(4));
    bg.setStroke(dp(1), lit);
    // The fill keeps the colour's RGB with alpha 0x33 (about 20 %): GREEN 0xFF43A047 becomes
    // 0x3343A047; unlit badges get no fill.
    bg.setColor(on ? (colour & 0x00FFFFFF) | 0x33000000 : Color.TRANSPARENT);
    view.setBackground(bg);
    view.setTextColor(lit);
  }

  /**
   * A compact button sharing its row.
   */
  private Button small(LinearLayout row, String label, float weight, Runnable action) {
    Button button = new Button(act);
    RadioUi.setText(button, label);
    button.setAllCaps(false);
    button.setTextSize(12);
    // Both minimums are cleared (the TextView one and the View one) so the narrow arrow buttons
    // are not widened.
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setPadding(dp(2), 0, dp(2), 0);
    button.setOnClickListener(view -> action.run());
    row.addView(
        button,
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
    return button;
  }

  private LinearLayout row(LinearLayout parent) {
    LinearLayout row = new LinearLayout(act);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    parent.addView(
        row, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return row;
  }

  // ─── The card ──────────────────────────────────────────────────────────

  private LinearLayout buildCard() {
    // Builds the card and keeps references to every view that tick and the show methods later
    // update.
    LinearLayout card = new LinearLayout(act);
    card.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(10);
    card.setPadding(pad, dp(6), pad, dp(6));
    GradientDrawable bg = new GradientDrawable();
    bg.setCornerRadius(dp(6));
    bg.setColor(RadioUi.CARD);
    bg.setStroke(dp(1), 0x55FFB300);  // translucent amber hairline
    card.setBackground(bg);

    LinearLayout head = row(card);
    title = new TextView(act);
    // Title takes the free width of the row and is truncated at the end, leaving room for the badges.
    title.setTextSize(24);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setTextColor(AMBER);
    title.setSingleLine(true);
    title.setEllipsize(TextUtils.TruncateAt.END);
    head.addView(
        title, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    typeBadge = badge(head, "DAB");
    stereoBadge = badge(head, "STEREO");
    qualityBadge = badge(head, "No signal");

    ensLine = text(card, 13, false);
    ensLine.setTextColor(SUB);
    status = text(card, 13, false);
    status.setTextColor(AMBER);
    dls = text(card, 15, false);
    dls.setMaxLines(4);
    dls.setPadding(0, dp(2), 0, dp(2));
    dlplus = text(card, 13, false);
    dlplus.setTextColor(SUB);
    // Built with the card at this point, between the DL Plus line and the announcement.
    song = new SongLink.Live(act, card);

    announce = text(card, 13, false);
    announce.setTypeface(Typeface.DEFAULT_BOLD);
    epg = text(card, 12, false);
    epg.setTextColor(SUB);

    slide = new ImageView(act);
    slide.setAdjustViewBounds(true);
    slide.setScaleType(ScaleType.FIT_CENTER);
    LinearLayout.LayoutParams slideParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(200));
    slideParams.topMargin = dp(4);
    slideParams.bottomMargin = dp(4);
    card.addView(slide, slideParams);
    slide.setVisibility(View.GONE);

    quality = text(card, 12, false);
    quality.setTextColor(SUB);

    // Block stepping and the scan button.
    LinearLayout stepRow = row(card);
    small(stepRow, "◀", 0.6f, () -> stepBlock(-1));
    blockLabel = new TextView(act);
    blockLabel.setTextSize(14);
    blockLabel.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
    blockLabel.setGravity(Gravity.CENTER);
    blockLabel.setTextColor(TEXT);
    stepRow.addView(
        blockLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3f));
    small(stepRow, "▶", 0.6f, () -> stepBlock(1));
    // The same button starts and stops the block scan; its label is switched by startScan and
    // stopScan.
    scanBtn = small(stepRow, "Scan Band III", 1.8f, this::toggleScan);

    scanLine = text(card, 12, false);
    scanLine.setTextColor(SUB);
    foundList = new LinearLayout(act);
    foundList.setOrientation(LinearLayout.VERTICAL);
    card.addView(foundList);

    TextView header = text(card, 13, false);
    RadioUi.setText(header, "Services");
    header.setTypeface(Typeface.DEFAULT_BOLD);
    header.setTextColor(AMBER);
    header.setPadding(0, dp(6), 0, dp(2));
    serviceList = new LinearLayout(act);
    serviceList.setOrientation(LinearLayout.VERTICAL);
    card.addView(serviceList);
    return card;
  }

  // ─── Receiver settings ─────────────────────────────────────────────────

  private LinearLayout buildSettings() {
    // Builds the settings box; each section is a toggle line over a selectable body.
    LinearLayout box = new LinearLayout(act);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(0, dp(6), 0, 0);

    TextView heading = text(box, 13, false);
    RadioUi.setText(heading, "DAB / DAB+");
    heading.setTypeface(Typeface.DEFAULT_BOLD);
    heading.setTextColor(AMBER);

    // Each change is applied to the native side and saved at once; options 0 and 1 are the same
    // ones the constructor pushes.
    labelScanBox = check(row(box), "Label scan (DLS of all services, CPU)", labelScan, value -> {
      labelScan = value;
      DabNative.setOption(0, value);
      save();
    });
    mscBox = check(
        row(box), "MSC decoding on a second thread", mscThread, value -> {
          mscThread = value;
          DabNative.setOption(1, value);
          save();
        });

    gainLine = text(box, 12, false);
    gainLine.setTextColor(SUB);
    RadioUi.setText(gainLine, "Gain moves are judged by the demodulator "
        + "(FIC rate, null depth) 2 s after the change.");

    // Toggle and body are added in SECTIONS order, so index i ties together the toggle, the body,
    // bit i of open and SECTION_KIND[i].
    for (int i = 0; i < SECTIONS.length; i++) {
      final int index = i;
      // Section toggle: tapping it opens or closes the body below.
      TextView toggle = new TextView(act);
      toggle.setTextSize(12);
      toggle.setTextColor(AMBER);
      toggle.setPadding(0, dp(6), 0, dp(2));
      toggle.setOnClickListener(
          view -> setSection(index, (open & (1 << index)) == 0));
      box.addView(toggle);
      sectionToggle[i] = toggle;

      // Selectable monospace body.
      TextView body = text(box, 11, true);
      body.setTextIsSelectable(true);
      sectionText[i] = body;
    }
    // Sets the toggle arrows and body visibility from the open mask loaded earlier.
    showSections();
    return box;
  }

  private CheckBox check(
      LinearLayout row, String label, boolean on,
      Consumer<Boolean> onChange) {
    CheckBox box = new CheckBox(act);
    RadioUi.setText(box, label);
    box.setTextSize(12);
    box.setChecked(on);
    // The listener is attached after setChecked, so the starting state does not trigger the
    // callback and a save.
    box.setOnCheckedChangeListener((button, checked) -> onChange.accept(checked));
    row.addView(
        box, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    return box;
  }

  void setSection(int index, boolean show) {
    // Example: open 0b001 with index 2 shown gives 0b101; hiding index 0 then gives 0b100.
    open = show ? (open | (1 << index)) : (open & ~(1 << index));
    save();
    showSections();
  }

  void setSections(int mask) {
    // Replaces the whole mask; bits beyond the section count have no effect on what is shown.
    open = mask;
    save();
    showSections();
  }

  private void showSections() {
    for (int i = 0; i < SECTIONS.length; i++) {
      boolean shown = (open & (1 << i)) != 0;
      RadioUi.setText(sectionToggle[i], (shown ? "▾ " : "▸ ") + SECTIONS[i]);
      sectionText[i].setVisibility(shown ? View.VISIBLE : View.GONE);
      sectionSeq[i][0] = 0; // fill it on the next slow tick
    }
  }

  // ─── Visibility ────────────────────────────────────────────────────────

  void setVisible(boolean visible) {
    // Only a hidden-to-shown change triggers a full refresh; repeated calls with the same value do
    // not.
    boolean wasVisible = this.visible;
    this.visible = visible;
    int visibility = visible ? View.VISIBLE : View.GONE;
    card.setVisibility(visibility);
    settings.setVisibility(visibility);
    if (visible && !wasVisible) invalidate(); // just shown: fill everything at once
  }

  // ─── Live behaviour ────────────────────────────────────────────────────

  private void invalidate() {
    // Zeroing every slot makes the following polls redraw programme, signal, ensemble and the open
    // sections in full; slideSeq is left alone so the current slide is not decoded again.
    sigSeq[0] = ensSeq[0] = progSeq[0] = 0;
    for (long[] seq : sectionSeq) seq[0] = 0;
  }

  private void refreshBlock() {
    // channelHz is in hertz; dividing by 1e6 gives MHz shown with three decimals.
    RadioUi.setText(blockLabel, String.format(Locale.US,
        "%s  %.3f MHz", DabNative.channelName(block), blockHz() / 1e6));
  }

  private void stepBlock(int delta) {
    // A running scan is stopped without moving to a result, so stepping wins over the scan.
    if (scanning) stopScan(false);
    int count = DabNative.channelCount();
    // Adding count before the modulo keeps the index non-negative: with 5 channels, block 0 and
    // delta -1 give (0 - 1 + 5) % 5 = 4.
    autoPlayBlock((block + delta + count) % count, 0);
  }

  /**
   * Tunes to another block: saves it, clears what was shown of the old ensemble and retunes.
   */
  void setBlock(int target) {
    // Out-of-range targets are ignored with no side effect.
    if (target < 0 || target >= DabNative.channelCount()) return;
    block = target;
    // Saved first so a restart returns to the new block; rebuildFound re-highlights the found row
    // and relabels the block before the tuner is told.
    save();
    rebuildFound();
    clearShown();
    tuner.tuneBlock(target);
  }

  /**
   * Drops the old ensemble's services, slide and label until the next polls refill them.
   */
  private void clearShown() {
    // Services, slide, image state and label are dropped so nothing of the old ensemble shows
    // while the new one is still arriving.
    services.clear();
    servicesBlock = -1;
    serviceList.removeAllViews();
    slide.setVisibility(View.GONE);
    slide.setImageDrawable(null);
    haveImage = false;
    // With imageSid -1 the next programme redraw looks up the logo for whatever service is then
    // playing.
    imageSid = -1;
    slideSeq[0] = 0;
    ensembleLabel = "";
    invalidate();
  }

  private void toggleScan() {
    if (scanning) {
      stopScan(true);
    } else {
      startScan();
    }
  }

  /**
   * Ensembles found by the wide scan: merged into the found list and saved.
   */
  void wideScanFound(Map<String, String> labels) {
    // Names that are already in found are overwritten with the wide scan's labels.
    found.putAll(labels);
    save();
    rebuildFound();
  }

  void wideScanLine(String scanLine) {
    RadioUi.setText(this.scanLine, scanLine);
  }

  void startScan() {
    // The block scan needs the receiver running, since scanTick waits on native progress replies.
    if (!running) {
      RadioUi.setText(scanLine, "Start the receiver first (Start).");
      return;
    }
    // When the wide scan takes over, the block scan is not started and nothing here changes.
    if (wideScan != null && wideScan.getAsBoolean()) return;
    scanning = true;
    // Remembered for cancelScan and for stopScan(true), which may return here.
    scanReturn = block;
    scanIdx = 0;
    RadioUi.setText(scanBtn, "Stop scan");
    Log.i("CyviLioDemo", "receiver: DAB scan started");
    // The scan walks every channel from index 0; setBlock also clears the previous ensemble's
    // display at each step.
    setBlock(0);
    scanSince = System.currentTimeMillis();
  }

  private int scanReturn; // block the scan started on

  void cancelAuto(String reason) {
    // Does nothing, not even logging, when no auto-play is armed.
    if (autoBlock < 0) return;
    Log.i("CyviLioDemo", "receiver: DAB auto-play cancelled (" + reason + ")");
    autoBlock = -1;
  }

  void cancelScan() {
    // Leaving the mode always disarms auto-play, even when no scan is running.
    cancelAuto("DAB mode left");
    if (!scanning) return;
    stopScan(false);
    // block is set directly rather than through setBlock, so tuner.tuneBlock is not called here.
    block = scanReturn;
    save();
    rebuildFound();
    refreshBlock();
    RadioUi.setText(scanLine, "Scan cancelled (DAB mode left)");
  }

  /**
   * With moveToResult false the receiver stays on whatever block it is on; stepBlock, pickBlock,
   * tick and cancelScan use that form.
   */
  private void stopScan(boolean moveToResult) {
    scanning = false;
    RadioUi.setText(scanBtn, "Scan Band III");
    save();
    rebuildFound();
    // Stay on the starting block if it holds an ensemble (or nothing was found), else go to the first
    // found block.
    if (moveToResult) {
      // The first key in insertion order, not the lowest channel index.
      Iterator<String> iterator = found.keySet().iterator();
      int firstFound = iterator.hasNext() ? findBlock(iterator.next()) : -1;
      // Started on 11D with found {5C, 11D}: stays on 11D. Started on 12A with found {5C}: moves
      // to 5C. Nothing found: firstFound is -1, so it stays on 12A.
      boolean keepHere = found.containsKey(DabNative.channelName(scanReturn)) || firstFound < 0;
      setBlock(keepHere ? scanReturn : firstFound);
    }
  }

  private void scanTick(long now) {
    // Gives the tuner 400 ms after each retune before progress is read.
    if (now - scanSince < 400) return;
    // Kind 3 is read as the scan progress, with the keys elapsed, locked, done, channel, rows and
    // reason used below.
    Map<String, String> progress = DabNative.kv(
        DabNative.str(DabNative.text(3, new long[1])));
    String name = DabNative.channelName(block);
    RadioUi.setText(scanLine, String.format(Locale.US,
        "Scanning %s (%d of %d) %.1f s%s · found %d", name, scanIdx + 1, DabNative.channelCount(),
        DabNative.d(progress, "elapsed"),
        DabNative.i(progress, "locked") == 1 ? " locked" : "", found.size()));
    // The reply counts only when it is done and belongs to this channel (not a stale one from before
    // the retune).
    boolean done = DabNative.i(progress, "done") == 1
        && !(DabNative.d(progress, "elapsed") > (now - scanSince) / 1000.0 + 1)
        && DabNative.i(progress, "channel") == block;
    // Example: 600 ms after the retune, a reply claiming 3.2 s elapsed fails 3.2 > 0.6 + 1 and is
    // treated as left over from the previous channel.
    if (!done) return;
    int rows = DabNative.i(progress, "rows");
    // Kind 0 is the same ensemble summary tick reads; only its label is used here.
    Map<String, String> summary =
        DabNative.kv(DabNative.str(DabNative.text(0, new long[1])));
    String label = summary.getOrDefault("label", "");
    Log.i("CyviLioDemo", "receiver: DAB scan " + name
        + ": " + progress.get("reason") + ", rows " + rows + " '" + label + "'");
    if (rows > 0) {
      // Any rows count as an ensemble; an empty label is stored as (no label) so the found row
      // still shows something.
      found.put(name, label.isEmpty() ? "(no label)" : label);
    } else {
      found.remove(name); // an ensemble that is now gone
    }
    rebuildFound();
    // After the last channel the scan stops and moves to a result; otherwise the next index is
    // tuned and the 400 ms wait starts again.
    if (scanIdx + 1 >= DabNative.channelCount()) {
      RadioUi.setText(scanLine, "Scan done: " + found.size() + " ensemble"
          + (found.size() == 1 ? "" : "s") + " found");
      stopScan(true);
    } else {
      scanIdx++;
      setBlock(scanIdx);
      scanSince = now;
    }
  }

  /**
   * Rows follow channel order, not the map's order, and names in found that match no channel are
   * not shown; the closing refreshBlock also relabels the block for every caller.
   */
  private void rebuildFound() {
    foundList.removeAllViews();
    for (int i = 0; i < DabNative.channelCount(); i++) {
      String name = DabNative.channelName(i);
      String label = found.get(name);
      if (label == null) continue;
      TextView line = new TextView(act);
      line.setTextSize(13);
      line.setTypeface(Typeface.MONOSPACE);
      line.setTextColor(i == block ? AMBER : TEXT);
      line.setPadding(dp(4), dp(3), dp(4), dp(3));
      // The name is padded to 4 and the MHz figure right-aligned in 8, so the columns line up in
      // the monospace font.
      RadioUi.setText(line, String.format(Locale.US,
          "%-4s %8.3f  %s", name, DabNative.channelHz(i) / 1e6, label));
      final int index = i;
      line.setOnClickListener(view -> pickBlock(index));
      foundList.addView(line);
    }
    refreshBlock();
  }

  /**
   * A found row tapped: auto-play on that block and start the receiver.
   */
  void pickBlock(int index) {
    // A tap ends a running scan on the current block before moving.
    if (scanning) stopScan(false);
    autoPlayBlock(index, 0);
    // Auto-play is armed first, so the receiver starts with the tuning already in place.
    tuner.startIfStopped();
  }

  // ─── Tap-to-play services ──────────────────────────────────────────────

  private void select(int newSid) {
    // Shared by taps, auto-play and outside selection: it saves, tells the native side, drops the
    // old picture so the new service's slide or logo is fetched, and redraws the list so the ▶
    // marker moves; it leaves autoBlock alone.
    sid = newSid;
    save();
    DabNative.select(newSid);
    haveImage = false;
    imageSid = -1;
    slideSeq[0] = 0;
    slide.setVisibility(View.GONE);
    progSeq[0] = 0; // refresh the programme panel now, not a poll later
    rebuildServices();
    Log.i("CyviLioDemo", "receiver: DAB select " + Integer.toHexString(newSid));
  }

  private void pick(int newSid) {
    // A tapped service overrides any armed auto-play before it is selected.
    cancelAuto("service tapped");
    select(newSid);
    tuner.startIfStopped();
  }

  /**
   * Selects a service from outside the panel, ending any armed auto-play.
   */
  void selectSid(int newSid) {
    // Unlike pick, this does not start the receiver.
    cancelAuto("service selected");
    select(newSid);
  }

  /**
   * Tunes to `blockIndex` and arms auto-play there: the given service, else the one last played on
   * that block, else the first playable one once the list is in.
   */
  void autoPlayBlock(int blockIndex, int preferredSid) {
    // An invalid index changes nothing, and any armed auto-play stays as it was.
    if (blockIndex < 0 || blockIndex >= DabNative.channelCount()) return;
    // Retunes only when the block changes, so picking the tuned block keeps the current ensemble
    // display.
    if (blockIndex != block) setBlock(blockIndex);
    // With preferredSid 0, RadioNative.blockSid supplies the wanted service for that block; a 0
    // there leads to select(0), which clears the selection so autoTick takes the first playable
    // one.
    int useSid = preferredSid != 0 ? preferredSid : RadioNative.blockSid(blockIndex);
    if (useSid != sid) select(useSid);
    // autoListedAt 0 restarts the wait for the services list on every arming.
    autoBlock = blockIndex;
    autoListedAt = 0;
    Log.i("CyviLioDemo", "receiver: DAB auto-play on " + DabNative.channelName(blockIndex) + ": "
        + (useSid != 0 ? "service " + Integer.toHexString(useSid) + " (last played there)"
                       : "the first playable service"));
  }

  private void autoTick(long now) {
    // Auto-play armed on a block that is no longer tuned is dropped; with nothing armed this
    // returns at once.
    if (autoBlock < 0 || autoBlock != block) {
      if (autoBlock >= 0) cancelAuto("another block");
      return;
    }
    // Waits until the list belongs to the tuned block, so a list left over from the previous
    // ensemble is never used.
    if (servicesBlock != block || services.isEmpty()) return;
    // The wait starts at the first slow poll with a matching list, not at arming.
    if (autoListedAt == 0) autoListedAt = now;
    int n = services.size();
    int[] sids = new int[n];
    int[] playable = new int[n];
    for (int i = 0; i < n; i++) {
      String[] f = services.get(i);
      // Rows under 9 fields, or with an unparsable SId, stay as SId 0 and not playable.
      if (f.length < 9) continue;
      try { sids[i] = (int) Long.parseLong(f[1], 16); } catch (NumberFormatException e) { continue; }
      // Playable needs fields 7 and 8 both 1, the same pair rebuildServices uses for normal text
      // colour.
      playable[i] = "1".equals(f[7]) && "1".equals(f[8]) ? 1 : 0;
      // The wanted service is listed and playable.
      if (playable[i] == 1 && sid != 0 && sids[i] == sid) { done(sid, "the service asked for / last played there"); return; }
    }
    // No wanted service, or it did not show up in time: take the first playable one.
    if (sid == 0 || now - autoListedAt >= AUTO_WAIT_MS) {
      // Example: wanted sid 0x2F01, list first seen at 10000 ms; until 14000 ms only a playable
      // 0x2F01 ends the wait, after that the first pick is taken. With sid 0 the pick is
      // immediate. A 0 result keeps auto-play armed for the next slow poll.
      int pick = RadioNative.pickDabService(block, sids, playable, true);
      if (pick != 0) done(pick, "first playable");
    }
  }

  private void done(int newSid, String why) {
    Log.i("CyviLioDemo", "receiver: DAB auto-play on " + DabNative.channelName(block)
        + ": " + Integer.toHexString(newSid) + " (" + why + ")");
    // Disarmed before selecting, so auto-play ends even when the picked service is already the
    // selected one.
    autoBlock = -1;
    if (newSid != sid) select(newSid);
  }

  /**
   * The tuned block if it holds a found ensemble, else the first found block, else the first valid
   * block among the marks, else -1.
   */
  int knownBlock() {
    // Found entries win over marks; among found entries the lowest channel index wins.
    if (found.containsKey(DabNative.channelName(block))) return block;
    for (int i = 0; i < DabNative.channelCount(); i++) {
      if (found.containsKey(DabNative.channelName(i))) return i;
    }
    // Rows from marks(2) carry a block index in field 2; short rows and indexes outside the
    // channel table are skipped.
    for (String[] r : RadioNative.rows(RadioNative.marks(2))) {
      if (r.length >= 3
          && RadioNative.i(r[2]) >= 0
          && RadioNative.i(r[2]) < DabNative.channelCount()) {
        return RadioNative.i(r[2]);
      }
    }
    return -1;
  }

  private static int eccOf(String[] fields) {
    // Field 18 is read as hex; a missing, empty or unparsable field gives -1.
    if (fields.length >= 19 && !fields[18].isEmpty()) {
      try { return Integer.parseInt(fields[18], 16); } catch (NumberFormatException ignored) { }
    }
    return -1;
  }

  private int eccOfSid(long sid) {
    for (String[] f : services) {
      // Compares field 1 with the SId in hex, ignoring case; -1 when no row matches.
      if (f.length >= 2 && f[1].equalsIgnoreCase(Long.toHexString(sid))) return eccOf(f);
    }
    return -1;
  }

  // ─── The service list ──────────────────────────────────────────────────

  private void rebuildServices() {
    serviceList.removeAllViews();
    // An empty list shows one dim line naming the block while running, else stopped.
    if (services.isEmpty()) {
      TextView empty = text(serviceList, 12, false);
      empty.setTextColor(DIM);
      RadioUi.setText(empty, running
          ? "no services yet on " + DabNative.channelName(block) : "stopped");
      return;
    }
    for (String[] f : services) {
      // Rows under 14 fields are skipped; fields 15, 17 and 18 are read only when the row has
      // them.
      if (f.length < 14) continue;
      int sidValue = (int) Long.parseLong(f[1], 16);
      boolean isSelected = sidValue == sid;
      boolean decodable = "1".equals(f[7]);
      boolean ensHasDecoder = "1".equals(f[8]);
      // Field 2 is the name, with SId plus the hex SId when it is empty; field 3 is added in
      // parentheses only when non-empty and different from field 2.
      StringBuilder label = new StringBuilder()
          .append(isSelected ? "▶ " : "   ")
          .append(f[2].isEmpty() ? "SId " + f[1] : f[2]);
      if (!f[3].isEmpty() && !f[3].equals(f[2])) {
        label.append("  (").append(f[3]).append(')');
      }
      StringBuilder detail = new StringBuilder().append("     ").append(f[5]);
      // A field 6 of 0 leaves the kbit/s figure out.
      if (!"0".equals(f[6])) detail.append(' ').append(f[6]).append(" kbit/s");
      if (!f[4].isEmpty()) detail.append(" · ").append(f[4]);
      if ("1".equals(f[10])) detail.append(" · slideshow");
      if (f.length >= 16 && "1".equals(f[15])) detail.append(" · EPG");
      if ("1".equals(f[9])) detail.append(" · CA");
      // Decodable without a decoder: still tappable but drawn dim; not decodable: dim and with no
      // click listener at all.
      if (decodable && !ensHasDecoder) detail.append(" · no DAB+ decoder");
      if (!decodable) detail.append(" · not playable");
      if (f.length >= 18 && !f[17].isEmpty()) {
        detail.append("\n     Now: ").append(f[17]);
      }
      if (!f[11].isEmpty()) detail.append("\n     ").append(f[11]);
      TextView line = new TextView(act);
      line.setTextSize(14);
      RadioUi.setText(line, label + "\n" + detail);
      // Selected service amber, playable ones normal, the rest dim.
      line.setTextColor(isSelected ? AMBER
                      : decodable && ensHasDecoder ? TEXT
                      : DIM);
      // The selected row is also bold, which marks it even when it is not playable.
      line.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
      line.setPadding(dp(2), dp(4), dp(2), dp(4));
      if (decodable) {
        line.setOnClickListener(view -> pick(sidValue));
      }
      // Logo leads the row: the service's own one if it has one, else the RadioDNS logo.
      Bitmap logo = f.length >= 15 && "1".equals(f[14]) ? DabNative.logoBitmap(sidValue) : null;
      // ECC and eid go through as -1 when unknown.
      if (logo == null) logo = RadioDnsLogos.dab(sidValue, eccOf(f), eid);
      if (logo == null) {
        serviceList.addView(line);
        continue;
      }
      // With a logo, the line sits in a row behind a 40 dp square and the whole row takes the tap.
      LinearLayout lineRow = new LinearLayout(act);
      lineRow.setOrientation(LinearLayout.HORIZONTAL);
      lineRow.setGravity(Gravity.CENTER_VERTICAL);
      ImageView logoView = new ImageView(act);
      logoView.setImageBitmap(logo);
      logoView.setScaleType(ScaleType.FIT_CENTER);
      logoView.setAdjustViewBounds(true);
      lineRow.addView(
          logoView, new LinearLayout.LayoutParams(dp(40), dp(40)));
      lineRow.addView(
          line, new LinearLayout.LayoutParams(
              0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
      if (decodable) {
        lineRow.setOnClickListener(view -> pick(sidValue));
      }
      serviceList.addView(lineRow);
    }
  }

  // ─── Gain moves ────────────────────────────────────────────────────────

  void gainMoving() {
    // Probe 0 marks the move, and tick reads probe 1 GAIN_WATCH_MS later for the verdict.
    DabNative.gainProbe(0);
    gainAt = System.currentTimeMillis() + GAIN_WATCH_MS;
    RadioUi.setText(gainLine, "Gain move: judging…");
  }

  /**
   * One poll from the activity's handler.
   */
  void tick(long now, boolean isRunning) {
    // Nothing is polled while hidden, and calls closer than POLL_MS apart return at once, so the
    // handler may call faster than that.
    if (!visible || now - lastPoll < POLL_MS) return;
    lastPoll = now;
    if (now - lastStore >= STORE_POLL_MS) {
      lastStore = now;
      storePoll();
    }
    // New RadioDNS logos arrived: redraw the list with them.
    if (shownDnsGen != RadioDnsLogos.gen) {
      shownDnsGen = RadioDnsLogos.gen;
      // Clearing imageSid also makes showProgramme look the playing service's logo up again with
      // the new logos.
      imageSid = -1;
      rebuildServices();
    }
    // A start or stop redraws everything, and a stop ends a running scan on the current block.
    if (isRunning != running) {
      running = isRunning;
      invalidate();
      if (!running && scanning) stopScan(false);
    }
    if (scanning) scanTick(now);
    if (gainAt != 0 && now >= gainAt) {
      gainAt = 0;
      // The verdict is read once; gainAt goes back to 0 so it is not read again.
      int order = DabNative.gainProbe(1);
      RadioUi.setText(gainLine, "Gain move: "
          + (order > 0 ? "better (keep it)" : order < 0 ? "worse (undo it)"
          : order == 0 ? "no clear change" : "no reading"));
    }
    // The programme is polled at the fast rate; a null result means nothing new to draw.
    String programme = DabNative.str(DabNative.text(1, progSeq));
    if (programme != null) {
      prog = DabNative.kv(programme);
      showProgramme();
    }

    // Everything below runs at most once per SLOW_POLL_MS.
    if (now - lastSlow < SLOW_POLL_MS) return;
    lastSlow = now;
    updateSong();
    String signal = DabNative.str(DabNative.text(2, sigSeq));
    if (signal != null) {
      sig = DabNative.kv(signal);
      showSignal();
    }
    // Filled by the summary call below with one String[] per service; services is then replaced,
    // not merged.
    List<String[]> serviceRows = DabNative.newRows();
    String ens = DabNative.str(DabNative.text(0, ensSeq));
    if (ens != null) {
      Map<String, String> summary = DabNative.kv(ens, serviceRows);
      services.clear();
      services.addAll(serviceRows);
      ensembleLabel = summary.getOrDefault("label", "");
      String eidField = summary.getOrDefault("eid", "");
      // eid is parsed as hex; an empty field gives -1.
      eid = eidField.isEmpty() ? -1 : Integer.parseInt(eidField, 16);
      String wantChannel = DabNative.channelName(block);
      // The list counts for the tuned block only when the summary's channel name matches it;
      // otherwise servicesBlock -1 keeps autoTick waiting.
      servicesBlock = summary.getOrDefault("channel", "").equals(wantChannel) ? block : -1;
      // Remember a new or changed label of the tuned block's ensemble.
      if (!scanning && !ensembleLabel.isEmpty() && !ensembleLabel.equals(found.get(wantChannel))
          && summary.getOrDefault("channel", "").equals(wantChannel)) {
        // Not done during a scan, where scanTick writes found itself.
        found.put(wantChannel, ensembleLabel);
        save();
        rebuildFound();
      }
      rebuildServices();
      showEnsembleLine();
    }
    // Runs on every slow tick, even without a new summary, so the AUTO_WAIT_MS timeout is checked.
    autoTick(now);

    for (int i = 0; i < SECTIONS.length; i++) {
      if ((open & (1 << i)) == 0) continue; // closed: nothing polled, nothing redrawn
      // Sections whose slot is unchanged return null and keep their text.
      String dump = DabNative.str(DabNative.text(SECTION_KIND[i], sectionSeq[i]));
      if (dump != null) {
        // Drop the dump's trailing newline.
        RadioUi.setText(sectionText[i], dump.endsWith("\n") ? dump.substring(0, dump.length() - 1) : dump);
      }
    }
  }

  private void showEnsembleLine() {
    String name = DabNative.channelName(block);
    // Transmitter text appears only while running; when it is empty the separator is left out.
    String transmitters = running ? TxMap.tx(TxMap.dab(0)) : "";
    RadioUi.setText(ensLine, String.format(Locale.US,
        "%s · %s %.3f MHz%s",
        ensembleLabel.isEmpty() ? "no ensemble yet" : ensembleLabel, name, blockHz() / 1e6,
        transmitters.isEmpty() ? "" : " · " + transmitters));
  }

  private void showSignal() {
    // Quality badge coloured by level; dim when there is no signal.
    int level = DabNative.i(sig, "q_level");
    // Level 3 and up is green, 2 amber, 1 red, anything else dim; level 0 or below also draws the
    // badge unlit.
    int colour = level >= 3 ? GREEN : level == 2 ? AMBER : level == 1 ? RED : DIM;
    setBadge(
        qualityBadge, sig.getOrDefault("q_short", "No signal"), level > 0, colour);
    String technical = sig.getOrDefault("q_detail", "");
    // fib_rate is shown as a percentage: 0.975 prints FIC 97.5 %.
    RadioUi.setText(quality, String.format(Locale.US,
        "%s · %s%s   SNR %.1f dB  MER %.1f dB  offset %+.0f Hz  FIC %.1f %%",
        sig.getOrDefault("q_short", "No signal"), sig.getOrDefault("q_advice", ""),
        technical.isEmpty() ? "" : " · " + technical,
        DabNative.d(sig, "snr_db"), DabNative.d(sig, "mer_db"),
        DabNative.d(sig, "offset_hz"), DabNative.d(sig, "fib_rate") * 100));
    // Ensemble line and status are refreshed with each signal reply as well as with their own
    // polls.
    showEnsembleLine();
    showStatus();
  }

  private void showStatus() {
    // The first matching case wins: stopped, no decoder, tuning, no service selected; a playing
    // service hides the line.
    String message;
    if (!running) {
      message = "Stopped";
    } else if (DabNative.i(prog, "unplayable") == 1) {
      message = "No DAB+ decoder on this device: no audio "
          + "(text and slides still decode)";
    } else if (DabNative.i(prog, "tuning") == 1) {
      message = "Tuning in…";
    } else if (DabNative.i(prog, "sid") == 0) {
      message = services.isEmpty() ? "Searching for an ensemble…" : "Tap a service to play it";
    } else {
      message = ""; // playing: the badges say enough
    }
    RadioUi.setText(status, message);
    status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
  }

  private void updateSong() {
    // Stopped clears the song display; it is called both from the slow tick and from each
    // programme redraw.
    if (!running) {
      song.show(null, null);
      return;
    }
    long dlTypes = 0;
    try {
      // Missing or unparsable dl_types gives 0.
      dlTypes = Long.parseLong(prog.getOrDefault("dl_types", "0"));
    } catch (NumberFormatException ignored) {
    }
    // Missing item_running or item_toggle keys are passed as -1.
    song.update(DabNative.i(prog, "sid"), prog.getOrDefault("dls", ""),
        prog.getOrDefault("artist", ""), prog.getOrDefault("title", ""),
        prog.containsKey("item_running") ? DabNative.i(prog, "item_running") : -1,
        prog.containsKey("item_toggle") ? DabNative.i(prog, "item_toggle") : -1, dlTypes, -1,
        false, prog.getOrDefault("label", ""));
  }

  private void showProgramme() {
    String label = prog.getOrDefault("label", "");
    // Title falls back from the programme label to the ensemble label, then to DAB.
    if (label.isEmpty()) label = !ensembleLabel.isEmpty() ? ensembleLabel : "DAB";
    RadioUi.setText(title, label);

    int audioType = DabNative.i(prog, "type");

    // Type 1 shows DAB+, any other type DAB; lit only when the type is not negative and playing is
    // 1.
    setBadge(
        typeBadge, audioType == 1 ? "DAB+" : "DAB", audioType >= 0 && DabNative.i(prog, "playing") == 1,
        AMBER);

    setBadge(
        stereoBadge, "STEREO", DabNative.i(prog, "stereo") == 1
                && DabNative.i(prog, "playing") == 1, GREEN); // lit only while actually playing

    String dlsText = prog.getOrDefault("dls", "");
    RadioUi.setText(dls, dlsText);
    dls.setVisibility(dlsText.isEmpty() ? View.GONE : View.VISIBLE);

    String artist = prog.getOrDefault("artist", "");
    String songTitle = prog.getOrDefault("title", "");
    // DL Plus artist and title on one line.
    String songLine = "";
    if (!artist.isEmpty() || !songTitle.isEmpty()) {
      // Artist A and title T give Artist: A   Title: T; only a title gives Title: T.
      songLine = (artist.isEmpty() ? "" : "Artist: " + artist)
          + (artist.isEmpty() || songTitle.isEmpty() ? "" : "   ")
          + (songTitle.isEmpty() ? "" : "Title: " + songTitle);
    }
    if (DabNative.i(prog, "item_ended") == 1) {
      songLine += (songLine.isEmpty() ? "" : "   ") + "(item ended)";
    }
    RadioUi.setText(dlplus, songLine);
    dlplus.setVisibility(songLine.isEmpty() ? View.GONE : View.VISIBLE);
    updateSong();

    String announcement = prog.getOrDefault("announce", "");
    RadioUi.setText(announce, announcement);
    // Announcements starting with ALARM are red, all others amber.
    announce.setTextColor(announcement.startsWith("ALARM") ? RED : AMBER);
    announce.setVisibility(announcement.isEmpty() ? View.GONE : View.VISIBLE);

    String epgNow = prog.getOrDefault("epg_now", "");
    String epgNext = prog.getOrDefault("epg_next", "");
    // Both present give On now: X and On next: Y on two lines; one alone gives one line with no
    // newline.
    String epgText = (epgNow.isEmpty() ? "" : "On now: " + epgNow)
        + (epgNext.isEmpty() ? "" : (epgNow.isEmpty() ? "" : "\n") + "On next: " + epgNext);
    RadioUi.setText(epg, epgText);
    epg.setVisibility(epgText.isEmpty() ? View.GONE : View.VISIBLE);

    showStatus();

    // A new slide replaces the picture; without slides the service logo is shown.
    long slideNow = DabNative.i(prog, "slide_seq");
    long currentSid = DabNative.i(prog, "sid");
    // Only a new nonzero slide_seq decodes; slideSeq is updated even when the image is null or
    // undecodable, so a bad slide is not fetched again on every poll.
    if (slideNow != 0 && slideNow != slideSeq[0]) {
      byte[] data = DabNative.image(false, 0, new long[1]);
      if (data != null) showImage(data);
      slideSeq[0] = slideNow;
    } else if (slideNow == 0 && currentSid != 0) {
      // Logo for the playing service: looked up when the service changes, re-tried every 5 s.
      boolean retry = currentSid != imageSid || System.currentTimeMillis() - logoTryAt >= 5000;
      // The logo is looked up when the service changes and re-checked at most every 5 s.
      if (retry) {
        logoTryAt = System.currentTimeMillis();
        long version = DabNative.logoVersion((int) currentSid);
        // A changed version covers a logo stored later for the same service.
        if (currentSid != imageSid || version != imageVer) {
          imageSid = currentSid;
          imageVer = version;
          Bitmap bitmap = DabNative.logoBitmap((int) currentSid);
          // Falls back to the RadioDNS logo when the service has no logo of its own.
          if (bitmap == null) bitmap = RadioDnsLogos.dab((int) currentSid, eccOfSid(currentSid), eid);
          if (bitmap != null) {
            slide.setImageBitmap(bitmap);
            slide.setVisibility(View.VISIBLE);
            haveImage = true;
          } else if (haveImage) {
            // With no logo anywhere, only a picture shown earlier is hidden.
            slide.setVisibility(View.GONE);
            haveImage = false;
          }
        }
      }
    }
  }

  private void showImage(byte[] payload) {
    // A payload that cannot be decoded leaves the current picture in place.
    Bitmap bitmap = BitmapFactory.decodeByteArray(payload, 0, payload.length);
    if (bitmap == null) return; // unusable: keep what's shown
    slide.setImageBitmap(bitmap);
    slide.setVisibility(View.VISIBLE);
    haveImage = true;
  }

  private void storePoll() {
    // Called from tick once per STORE_POLL_MS; each non-empty line of the result is logged.
    String result = DabNative.str(DabNative.storePoll());
    if (result == null) return;
    for (String line : result.split("\n")) {
      if (!line.isEmpty()) Log.i("CyviLioDemo", "receiver: " + line);
    }
    // A stored logo changed: bump the logo generation.
    if (result.contains("DAB logo ")) DabNative.logoGen++;
  }
}
