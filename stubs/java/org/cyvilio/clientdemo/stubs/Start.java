// STAND-IN: the phone and its shell user: opens MainActivity under Robolectric with the given
// activity extras (am start), taps the given views, sends the given RadioAutomation broadcasts
// (am broadcast), runs the app for the given seconds, then prints what the screen shows and saves
// a PNG of the window. Run by the README's start command (-Dtest=Start); surefire's default
// includes leave it out.
//   -Dstart.extras="tab=stations&seek=1"   activity extras, key=value joined by '&'
//   -Dstart.tap="Start|Stations"           views to tap, by their text, joined by '|'; with taps
//                                          the extras follow them as a new intent (am start again)
//   -Dstart.broadcasts="addFm=88600,C201,Alpha|af=false"  broadcasts joined by '|'
//   -Dstart.seconds=10  -Dstart.png=target/screen.png
// Values are typed: an integer if numeric, a boolean if true/false, else a string ('quoted': a string).
package org.cyvilio.clientdemo.stubs;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.cyvilio.clientdemo.MainActivity;
import org.cyvilio.clientdemo.RadioAutomation;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class Start {
	private static final String APP = "org.cyvilio.clientdemo";

	@Test
	public void start() throws Exception {
		RadioDnsServer.ensureStarted();
		String[] taps = System.getProperty("start.tap", "").split("\\|");
		boolean tapFirst = !taps[0].isBlank();
		Intent open = new Intent().setClassName(APP, MainActivity.class.getName());
		Intent given = extras(new Intent(open), System.getProperty("start.extras", ""));
		ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class, tapFirst ? open : given).setup();
		MainActivity act = ac.get();
		ShadowLooper.idleMainLooper();
		for (String t : taps) {
			if (t.isBlank()) continue;
			View v = find(act.getWindow().getDecorView(), t.trim());
			if (v == null) throw new IllegalArgumentException("nothing shown reads '" + t + "'");
			v.performClick();
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		}
		if (tapFirst) {
			ac.newIntent(given);
			ShadowLooper.idleMainLooper();
		}
		for (String b : System.getProperty("start.broadcasts", "").split("\\|")) {
			if (b.isBlank()) continue;
			act.sendBroadcast(extras(new Intent().setComponent(new ComponentName(APP, RadioAutomation.class.getName())), b));
			ShadowLooper.idleMainLooper();
		}
		long ms = Math.round(Double.parseDouble(System.getProperty("start.seconds", "5")) * 1000);
		for (long t = 0; t < ms; t += 50) ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);

		// The activity's content: radio bar, captions panel, tab buttons, the tabs' panels.
		ViewGroup root = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
		String[] parts = {"Radio bar", "Captions", "Tabs"};
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			out.append("== ").append(parts[i]).append('\n');
			print(root.getChildAt(i), out);
		}
		ViewGroup body = (ViewGroup) root.getChildAt(3);
		for (int i = 0; i < body.getChildCount(); i++) {
			if (body.getChildAt(i).getVisibility() != View.VISIBLE) continue;
			out.append("== Tab\n");
			print(body.getChildAt(i), out);
		}
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		if (toast != null) out.append("== Last toast: ").append(toast).append('\n');
		System.out.print(out);

		String png = System.getProperty("start.png", "");
		if (!png.isEmpty()) {
			View decor = act.getWindow().getDecorView();
			Bitmap bm = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bm));
			File f = new File(png).getAbsoluteFile();
			f.getParentFile().mkdirs();
			try (FileOutputStream o = new FileOutputStream(f)) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
			System.out.println("== Screen saved to " + f);
		}
		ac.pause().stop().destroy();
	}

	/** The shown view whose text is this. */
	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	/** "k=v&k=v" as typed extras. */
	private static Intent extras(Intent it, String spec) {
		for (String kv : spec.split("&")) {
			int eq = kv.indexOf('=');
			if (eq <= 0) continue;
			String k = kv.substring(0, eq).trim(), v = kv.substring(eq + 1);
			if (v.length() > 1 && v.startsWith("'") && v.endsWith("'")) it.putExtra(k, v.substring(1, v.length() - 1));
			else if (v.matches("-?\\d{1,9}")) it.putExtra(k, Integer.parseInt(v));
			else if (v.equals("true") || v.equals("false")) it.putExtra(k, Boolean.parseBoolean(v));
			else it.putExtra(k, v);
		}
		return it;
	}

	/** The shown texts under v, a horizontal row's on one line; buttons in [brackets]. */
	private static void print(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof WebView) out.append("(web page ").append(((WebView) v).getUrl()).append(")\n");
		else if (v instanceof LinearLayout && ((LinearLayout) v).getOrientation() == LinearLayout.HORIZONTAL) {
			StringBuilder line = new StringBuilder();
			row(v, line);
			if (line.length() > 0) out.append(line.toString().trim()).append('\n');
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), out);
		} else {
			String s = text(v);
			if (!s.isEmpty()) out.append(s).append('\n');
		}
	}

	private static void row(View v, StringBuilder line) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) row(g.getChildAt(i), line);
		} else {
			String s = text(v);
			if (!s.isEmpty()) line.append(s).append("  ");
		}
	}

	private static String text(View v) {
		if (!(v instanceof TextView)) return "";
		TextView t = (TextView) v;
		String s = t.getText().toString().trim();
		if (v instanceof EditText) return "<" + (s.isEmpty() ? t.getHint() : s) + ">";
		if (s.isEmpty()) return "";
		if (v instanceof CompoundButton) return (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + s;
		if (v instanceof Button) return "[" + s + "]";
		return s;
	}
}
