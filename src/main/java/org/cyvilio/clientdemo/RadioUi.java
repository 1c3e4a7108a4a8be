/*
 * Builds the radio screen's Android views in code, without inflated layouts. Sizes are given in dp
 * and converted to pixels through the display metrics. The row(), text() and badge() helpers
 * attach the new view to its parent as they create it. button() gives each button an equal
 * weighted share of its row. setBadge() and setText() compare the new value with the current one
 * before touching the view, so a refresh loop can call them every pass. Bars is a custom View that
 * draws five rising bars, coloured by how many are lit.
 */
package org.cyvilio.clientdemo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Radio screen view helpers and colors.
 */
final class RadioUi {
	private RadioUi() {}

	static int dp(Context c, float dp) {
		// applyDimension returns a float and the cast truncates it. At density 2.625, 1 dp becomes
		// 2.625 and then 2 px, while 6 dp at density 1.5 gives 9 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				c.getResources().getDisplayMetrics());
	}

	static LinearLayout vbox(Context c) {
		LinearLayout l = new LinearLayout(c);
		l.setOrientation(LinearLayout.VERTICAL);
		return l;
	}

	static LinearLayout row(Context c, ViewGroup parent) {
		LinearLayout l = new LinearLayout(c);
		l.setOrientation(LinearLayout.HORIZONTAL);
		l.setGravity(Gravity.CENTER_VERTICAL);
		// A full-width row that wraps its height. With a null parent the caller must add the row
		// itself.
		if (parent != null) parent.addView(l, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return l;
	}

	static void card(Context c, View v, int stroke) {
		GradientDrawable g = new GradientDrawable();
		g.setCornerRadius(dp(c, 6));
		g.setColor(CARD);
		g.setStroke(dp(c, 1), stroke);
		v.setBackground(g);
		v.setPadding(dp(c, 10), dp(c, 6), dp(c, 10), dp(c, 6));
	}

	static TextView text(Context c, ViewGroup parent, float sp, int color) {
		TextView t = new TextView(c);
		t.setTextSize(sp);
		t.setTextColor(color);
		// When parent is null, the caller has to add the view itself, as with row().
		if (parent != null) parent.addView(t);
		return t;
	}

	static TextView header(Context c, ViewGroup parent, String s) {
		TextView t = text(c, parent, 15, AMBER);
		t.setTypeface(Typeface.DEFAULT_BOLD);
		t.setPadding(0, dp(c, 10), 0, dp(c, 4));
		t.setText(s);
		return t;
	}

	static Button button(Context c, LinearLayout row, String label, Runnable r) {
		Button b = new Button(c);
		b.setText(label);
		b.setAllCaps(false);
		b.setTextSize(13);
		// TextView's minimum width and View's minimum width are separate values. Both are zeroed
		// so that a weighted button can shrink below the platform's default button width.
		b.setMinWidth(0);
		b.setMinimumWidth(0);
		b.setPadding(dp(c, 2), 0, dp(c, 2), 0);
		b.setSingleLine(true);
		b.setEllipsize(TextUtils.TruncateAt.END);
		if (r != null) b.setOnClickListener(v -> r.run());
		// Width 0 with weight 1 splits the row width equally among all buttons added this way.
		row.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return b;
	}

	static void tint(Button b, int color) {
		b.setBackgroundTintList(ColorStateList.valueOf(color));
		b.setTextColor(Color.WHITE);
	}

	static void mark(Button b, boolean on) {
		b.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
		// This is the selected-or-not look for a button, bold amber against normal TEXT. Its text
		// colour replaces the white set by tint().
		b.setTextColor(on ? AMBER : TEXT);
	}

	static TextView badge(Context c, LinearLayout row, String label) {
		TextView t = new TextView(c);
		t.setText(label);
		t.setTextSize(11);
		t.setTypeface(Typeface.DEFAULT_BOLD);
		t.setGravity(Gravity.CENTER);
		t.setPadding(dp(c, 6), dp(c, 1), dp(c, 6), dp(c, 1));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = dp(c, 6);
		row.addView(t, lp);
		return t;
	}

	/** Inactive badge color. */
	static final int DIM = 0xFF777777;

	/** Tag key: last color set on a badge, for change detection. */
	static final int R_BADGE = 0x7E0BAD01;

	/**
	 * Outlined badge in its color, faint-filled when active, all-dim when not.
	 * No-op when unchanged, so it is safe to call on every refresh.
	 */
	static void setBadge(Context c, TextView b, boolean active, int color) {
		// The key is the colour that will actually show, so an inactive badge always stores DIM.
		// Changing the colour while the badge stays inactive then changes nothing. Integer.equals
		// compares by value against the stored tag.
		Integer key = active ? color : DIM;
		if (key.equals(b.getTag(R_BADGE))) return;
		b.setTag(R_BADGE, key);
		GradientDrawable g = new GradientDrawable();
		g.setCornerRadius(dp(c, 4));
		g.setStroke(dp(c, 1), active ? color : DIM);
		// The fill keeps the colour's RGB with alpha 0x33, so GREEN 0xFF43A047 becomes 0x3343A047.
		// An inactive badge gets 0, which is fully transparent.
		g.setColor(active ? (0x33000000 | (color & 0xFFFFFF)) : 0);
		b.setBackground(g);
		b.setTextColor(active ? color : DIM);
	}

	static void setText(TextView v, CharSequence s) {
		// The new text is compared by content, and setText is skipped when it matches, which
		// avoids a needless relayout on each refresh.
		if (!TextUtils.equals(v.getText(), s)) v.setText(s);
	}

	static final int CARD  = 0xFF15171A;
	static final int TEXT  = 0xFFDDDDDD;
	static final int AMBER = 0xFFFFB300;
	static final int GREEN = 0xFF43A047;
	static final int RED   = 0xFFE53935;
	static final int SUB   = 0xFFB0BEC5; // secondary text
	static final int BLUE  = 0xFF42A5F5;


	/**
	 * 5-bar signal: lit bars are green, amber at 2 bars, red at 1 or none;
	 * the rest are drawn dim.
	 */
	static final class Bars extends View {
		private final Paint on = new Paint(Paint.ANTI_ALIAS_FLAG), off = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Starts at -1 so that the first set() with any count from 0 upward repaints the view.
		 */
		int bars = -1;
		Bars(Context c) {
			super(c);
			on.setColor(GREEN);
			off.setColor(0xFF3A3D42);
			setContentDescription("signal bars");
		}
		void set(int b) {
			if (b == bars) return;
			bars = b;
			// A count of 0 or 1, or any negative value, is red, 2 is amber, and 3 or more is
			// green.
			on.setColor(b <= 1 ? RED : b == 2 ? AMBER : GREEN);
			// Negative counts are read out as 0, but the stored value is not clamped.
			setContentDescription("signal " + Math.max(0, b) + " of 5");
			invalidate();
		}
		@Override protected void onDraw(Canvas cv) {
			float w = getWidth(), h = getHeight();
			// sizes are fractions of the view, so it scales to any box
			float gap = w * 0.06f, bw = (w - gap * 4) / 5;
			// For a view 100 px wide, the gap is 6 and each bar is (100 - 24) / 5 = 15.2 px wide,
			// with bar i starting at i × 21.2.
			for (int i = 0; i < 5; i++) {
				// Heights step from 28% to 100% of the view height in steps of 18%. Bars with
				// index below the count use the lit paint, so a count above 5 lights all of them.
				float bh = h * (0.28f + 0.18f * i);
				float l = i * (bw + gap);
				cv.drawRect(l, h - bh, l + bw, h, i < bars ? on : off);
			}
		}
	}
}
