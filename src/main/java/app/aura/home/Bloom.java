/*
 * Draws a coloured glow with rising motes as a view. The constructor renders the mote sprite,
 * seeds the motes and applies the colour. onSizeChanged builds a unit gradient, and place scales
 * and moves it through the local matrix to the current centre, radii and breath, then bounds the
 * drawing rect. onTick advances the breath and the motes and calls place, which invalidates, and
 * onDraw paints the glow rect and each mote. moveTo, setColor and setStrength animate the centre,
 * colour and intensity, each cancelling its own previous animator first.
 */
package app.aura.home;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.Random;

/**
 * Colour emitter: one precomputed radial gradient shader for the glow. The
 * breathing is a scale transform on the shader's local matrix. Motes are
 * tinted sprite blits of a single soft disc.
 *
 * Blend mode is SCREEN: the bloom can only lift what is already there.
 */
final class Bloom extends View implements Backdrop.Tick {

    private static final int MOTES = 12;

    // Horizontal and vertical radius of the glow, as fractions of the view size.
    private static final float RX = 0.30f, RY = 0.46f;

    private final Paint glow = new Paint();
    private final Paint mote = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix local = new Matrix();
    private RadialGradient shader;
    private final ArgbEvaluator argb = new ArgbEvaluator();

    /**
     * The fixed seed makes the mote layout repeat from run to run.
     */
    private final Random rnd = new Random(11);
    /**
     * Bounding rect of the glow: 1.1 radii around the centre, clipped to the view.
     */
    private final RectF area = new RectF();
    private final RectF dst = new RectF();

    // mote pool
    private final float[] moteX = new float[MOTES], moteY = new float[MOTES], moteRadius =
            new float[MOTES], moteAlpha = new float[MOTES], moteSpeed =
            new float[MOTES], motePhase = new float[MOTES];
    private final Bitmap dot;

    private int color = 0xFF8AA0C0;
    private float strength = 1f;     // glow intensity
    /**
     * Glow centre as fractions of view width and height.
     */
    private float cx = 0.25f, cy = 0.75f;
    private float breath = 1f;
    /**
     * last is the previous tick's uptime and is 0 before the first tick; now drives the mote
     * wander in onDraw.
     */
    private long last, now;

    private ValueAnimator moveAnim, colorAnim, strengthAnim;

    Bloom(Context c) {
        super(c);
        PorterDuffXfermode screen = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);
        glow.setXfermode(screen);
        mote.setXfermode(screen);

        // One soft white disc, tinted through the mote paint's colour filter.
        dot = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new RadialGradient(24, 24, 24,
                new int[] { 0xFFFFFFFF, 0x66FFFFFF, 0x00FFFFFF },
                new float[] { 0f, 0.35f, 1f }, Shader.TileMode.CLAMP));
        new Canvas(dot).drawCircle(24, 24, 24, p);

        // Initial motes get a random height, so they start spread along the path instead of all at
        // the bottom.
        for (int i = 0; i < MOTES; i++) spawn(i, rnd.nextFloat());
        recolor();
    }

    // ── motes ───────────────────────────────────────────────────────────────

    private void spawn(int i, float highUp) {
        // Offsets are view fractions relative to the glow centre: x within ±0.8 RX, and y from 0.7
        // RY at highUp 0 to −0.7 RY at highUp 1, with up being negative.
        moteX[i] = (rnd.nextFloat() - 0.5f) * 1.6f * RX;
        moteY[i] = (0.7f - highUp * 1.4f) * RY;
        // Radius is 1.2..3.6 before scaling in onDraw, alpha 0.25..0.75, speed 0.01..0.03 of view
        // height per second, and phase about one sine period.
        moteRadius[i] = 1.2f + rnd.nextFloat() * 2.4f;
        moteAlpha[i] = 0.25f + rnd.nextFloat() * 0.5f;
        moteSpeed[i] = 0.01f + rnd.nextFloat() * 0.02f;
        motePhase[i] = rnd.nextFloat() * 6.28f;
    }

    // ── placement ───────────────────────────────────────────────────────────

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Radius 1 at the origin: the local matrix supplies size and place, and the SRC_IN filter
        // colours the white stops, so a move or a colour change never rebuilds the shader.
        shader = new RadialGradient(0, 0, 1f,
                new int[] { 0xD6FFFFFF, 0x5CFFFFFF, 0x00FFFFFF },
                new float[] { 0f, 0.45f, 1f }, Shader.TileMode.CLAMP);
        glow.setShader(shader);
        place();
    }

    private void place() {
        int w = getWidth(), h = getHeight();
        // Before the first layout there is no size or shader, so animator or tick calls do
        // nothing.
        if (w == 0 || shader == null) return;
        // Example: width 1920 and breath 1 give a horizontal radius of 576 px centred at 480; area
        // then spans 0 (clipped from −153.6) to 1113.6.
        local.setScale(RX * w * breath, RY * h * breath);
        local.postTranslate(cx * w, cy * h);
        shader.setLocalMatrix(local);
        area.set(Math.max(0, (cx - RX * 1.1f) * w), Math.max(0, (cy - RY * 1.1f) * h),
                Math.min(w, (cx + RX * 1.1f) * w), Math.min(h, (cy + RY * 1.1f) * h));
        invalidate();
    }

    void moveTo(float fx, float fy, long ms) {
        if (moveAnim != null) moveAnim.cancel();
        // Starts from the current centre, so a move cancelled midway carries on from where it
        // stopped.
        final float fx0 = cx, fy0 = cy;
        moveAnim = ValueAnimator.ofFloat(0f, 1f).setDuration(ms);
        moveAnim.setInterpolator(Ui.EMPHASIZED);
        moveAnim.addUpdateListener(a -> {
            float k = (float) a.getAnimatedValue();
            cx = fx0 + (fx - fx0) * k;
            cy = fy0 + (fy - fy0) * k;
            place();
        });
        moveAnim.start();
    }

    void setColor(int target, long ms) {
        if (colorAnim != null) colorAnim.cancel();
        // A zero or negative duration applies the colour at once.
        if (ms <= 0) { color = target; recolor(); return; }
        final int from = color;
        colorAnim = ValueAnimator.ofFloat(0f, 1f).setDuration(ms);
        colorAnim.setInterpolator(Ui.SOFT);
        colorAnim.addUpdateListener(a -> {
            // ArgbEvaluator interpolates each channel between from and target.
            color = (int) argb.evaluate(a.getAnimatedFraction(), from, target);
            recolor();
        });
        colorAnim.start();
    }

    void setStrength(float strengthTarget, long ms) {
        if (strengthAnim != null) strengthAnim.cancel();
        // Starts from the current strength; the 1 ms floor lets a zero duration still run through
        // the animator.
        strengthAnim = ValueAnimator.ofFloat(strength, strengthTarget).setDuration(Math.max(1, ms));
        strengthAnim.setInterpolator(Ui.SOFT);
        strengthAnim.addUpdateListener(a -> { strength = (float) a.getAnimatedValue(); recolor(); });
        strengthAnim.start();
    }

    private void recolor() {
        // Each colour filter holds one fixed colour, so both are rebuilt on every change; the glow
        // alpha follows strength.
        glow.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        glow.setAlpha(Math.round(strength * 255));
        mote.setColorFilter(new PorterDuffColorFilter(
                Ui.mix(color, 0xFFFFFFFF, 0.6f), PorterDuff.Mode.SRC_IN));
        invalidate();
    }

    // ── tick ────────────────────────────────────────────────────────────────

    @Override
    public void onTick(long uptimeMillis) {
        // dt is capped at 0.1 s, so the first tick or a long gap cannot jump the motes. Example:
        // ticks 16 ms apart move a mote of speed 0.02 by 0.00032 of the height.
        float dt = last == 0 ? 0 : Math.min(0.1f, (uptimeMillis - last) / 1000f);
        last = uptimeMillis;
        now = uptimeMillis;
        // One slow breath, ±6 %.
        breath = 1f + 0.06f * (float) Math.sin(uptimeMillis / 7000.0 * 2 * Math.PI);
        for (int i = 0; i < MOTES; i++) {
            moteY[i] -= moteSpeed[i] * dt;
            // A mote past −0.75 RY at the top respawns at the bottom.
            if (moteY[i] < -0.75f * RY) spawn(i, 0f);
        }
        // The motes above keep moving even while hidden.
        if (strength > 0.02f) place();   // shader matrix + draw only when visible
    }

    @Override
    protected void onDraw(Canvas c) {
        // Below this strength nothing is drawn; onTick stops calling place slightly above it, at
        // 0.02.
        if (strength <= 0.01f) return;
        // Only the area rect is filled; the clamped gradient is transparent beyond radius 1.
        c.drawRect(area, glow);

        // Motes ride the emitter. A sine wander keeps them from falling in straight
        // lines.
        int w = getWidth(), h = getHeight();
        for (int i = 0; i < MOTES; i++) {
            float wander = 0.015f * (float) Math.sin(now / 2600.0 + motePhase[i]);
            float x = (cx + moteX[i] + wander) * w;
            float y = (cy + moteY[i]) * h;
            // Fade towards the ends of the travel.
            float lifeAlpha = Math.max(0, 1f - Math.abs(moteY[i]) / (0.75f * RY));
            // Sprite radius is Ui.dpf of the stored radius, tripled; the 48 px disc is scaled into
            // dst.
            float r = Ui.dpf(moteRadius[i]) * 3f;
            mote.setAlpha(Math.round(255f * moteAlpha[i] * strength * lifeAlpha));
            dst.set(x - r, y - r, x + r, y + r);
            c.drawBitmap(dot, null, dst, mote);
        }
    }
}
