/*
 * Holds display state and helpers shared across the app. init reads the screen density and builds
 * the Inter typefaces; dp, dpf, hair and fit read that state, so until init runs every size is
 * unscaled. The remaining helpers set up single-line text views, blend colours, build the icon
 * colour filter and supply shared animation curves.
 */
package app.aura.home;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

/** Shared paint, type and interpolation. */
final class Ui {

    private Ui() {}

    /**
     * Both start at 1, so dp and fit return unscaled values before init has run.
     */
    static float density = 1, scaled = 1;

    static Typeface thin, light, regular, medium, semibold, bold, heavy;

    static void init(Context c) {
        density = c.getResources().getDisplayMetrics().density;
        scaled = c.getResources().getDisplayMetrics().scaledDensity;
        // Metrics refresh on every call, but the typefaces are built only once; heavy is assigned
        // last, so a non-null heavy means all seven exist.
        if (heavy != null) return;
        thin = inter(c, 220, 32);
        light = inter(c, 300, 28);
        regular = inter(c, 400, 16);
        medium = inter(c, 500, 16);
        semibold = inter(c, 600, 14);
        bold = inter(c, 700, 16);
        heavy = inter(c, 800, 32);
    }

    private static Typeface inter(Context c, int weight, int opsz) {
        // Typeface.Builder and font variations need API 26. Below that, weights of 700 and up map
        // to bold, and weights from 500 to 699 map to the medium family.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return Typeface.create(weight >= 700 ? "sans-serif" : weight >= 500 ? "sans-serif-medium" : "sans-serif",
                    weight >= 700 ? Typeface.BOLD : Typeface.NORMAL);
        try {
            // The wght and opsz axes pick weight and optical size from the variable font asset;
            // heavy, for example, asks for 'wght' 800, 'opsz' 32.
            Typeface tf = new Typeface.Builder(c.getAssets(), "fonts/Inter.ttf")
                    .setFontVariationSettings("'wght' " + weight + ", 'opsz' " + opsz)
                    .build();
            if (tf != null) return tf;
        } catch (RuntimeException ignored) {}
        // Reached when the build throws or returns null.
        return Typeface.create(weight >= 500 ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL);
    }

    static int dp(float v) { return Math.round(v * density); }
    static float dpf(float v) { return v * density; }
    /**
     * Three quarters of a dp, rounded, never below one pixel: density 1 gives 1 and density 2
     * gives round(1.5) = 2.
     */
    static int hair() { return Math.max(1, Math.round(density * 0.75f)); }

    static TextView text(Context c, float sp, Typeface tf, int color) {
        TextView t = new TextView(c);
        t.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTypeface(tf);
        t.setTextColor(color);
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        return t;
    }

    static TextView caps(Context c, float sp, int color, float spacingEm) {
        // bold is null until init has run.
        TextView t = text(c, sp, bold, color);
        t.setLetterSpacing(spacingEm);
        lift(t, 6);
        return t;
    }

    static View rule(Context c, int color) {
        View v = new View(c);
        v.setBackgroundColor(color);
        return v;
    }

    static void lift(TextView t, float blurDp) {
        t.setShadowLayer(dpf(blurDp), 0, dpf(1), 0x59000000);
    }

    static void fit(TextView t, CharSequence s, float maxPx, float fromSp, float minSp) {
        // A copy of the view's paint, so measuring uses its typeface and spacing without changing
        // the view while sizes are tried.
        Paint p = new Paint(t.getPaint());
        float sp = fromSp;
        // Tries sizes 2 sp apart, for example 20, 18, 16 and 14 when fromSp is 20 and minSp is 12;
        // if none fits, the loop ends at 12 and that size is applied without being measured.
        for (; sp > minSp; sp -= 2f) {
            // Converted with scaledDensity to match the COMPLEX_UNIT_SP size set afterwards.
            p.setTextSize(sp * scaled);
            if (p.measureText(s, 0, s.length()) <= maxPx) break;
        }
        t.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sp);
        t.setText(s);
    }

    static int withAlpha(int color, int alpha) {
        // Alpha is clamped before it goes into the top byte, so withAlpha(c, 300) behaves like
        // 255.
        return (color & 0x00FFFFFF) | (Math.max(0, Math.min(255, alpha)) << 24);
    }

    static int alpha(int color, float factor) {
        return withAlpha(color, Math.round(Color.alpha(color) * factor));
    }

    /**
     * Per-channel linear blend: t = 0 gives a, t = 1 gives b.
     */
    static int mix(int a, int b, float t) {
        return Color.argb(
                Math.round(Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * t),
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    static int over(int bottom, int top) {
        // Source-over: bottom counts only through what the top lets pass, and dividing by the
        // result alpha keeps the colour unpremultiplied; an opaque top returns top.
        float ta = Color.alpha(top) / 255f, ba = Color.alpha(bottom) / 255f * (1 - ta);
        float a = ta + ba;
        // Both layers are transparent, so returning 0 avoids dividing by zero.
        if (a <= 0) return 0;
        return Color.argb(Math.round(a * 255),
                Math.round((Color.red(top) * ta + Color.red(bottom) * ba) / a),
                Math.round((Color.green(top) * ta + Color.green(bottom) * ba) / a),
                Math.round((Color.blue(top) * ta + Color.blue(bottom) * ba) / a));
    }

    /** Icon glass. Sets the saturation, then composites the fills over the result as
     *  a per-channel gain (what light the fills let through) and lift (the fills' own color). */
    static ColorMatrixColorFilter glass(float sat, int... fills) {
        // gr, gg and gb gather the fills' colour; a is the share of icon light that gets through
        // all of them.
        float gr = 0, gg = 0, gb = 0, a = 1;
        for (int f : fills) { // fills are alpha-composited in order over the icon
            float fa = Color.alpha(f) / 255f;
            gr = gr * (1 - fa) + Color.red(f) * fa;
            gg = gg * (1 - fa) + Color.green(f) * fa;
            gb = gb * (1 - fa) + Color.blue(f) * fa;
            a *= 1 - fa;
        }
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(sat); // applied to the source first
        // Each channel becomes a times itself plus the lift. One 0x80FFFFFF fill gives a ≈ 0.498
        // and a lift ≈ 128.
        cm.postConcat(new ColorMatrix(new float[]{
            a, 0, 0, 0, gr,
            0, a, 0, 0, gg,
            0, 0, a, 0, gb,
            0, 0, 0, 1, 0}));
        return new ColorMatrixColorFilter(cm);
    }

    static float clamp(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }

    // ── interpolation ──
    /** Damped spring: overshoots a little, then settles. */
    static final TimeInterpolator SPRING = in ->
        (float) (1 - Math.exp(-5.2 * in) * Math.cos(8.2 * in));
    /** Quick start, long gentle landing. */
    static final TimeInterpolator EMPHASIZED = new PathInterpolator(0.2f, 0f, 0f, 1f);
    /** Standard ease in and out. */
    static final TimeInterpolator SOFT = new PathInterpolator(0.4f, 0f, 0.2f, 1f);
    /**
     * Factor 2 gives 1 − (1 − t)^4: fast start, slow finish.
     */
    static final TimeInterpolator DECEL = new DecelerateInterpolator(2f);
}
