/*
 * Draws a boot screen straight onto a canvas and animates it with a repeating one-second
 * ValueAnimator whose ticks call step() and then invalidate(), so each frame paints the state that
 * step just advanced. Callers push progress and status text through setProgress and mark the end
 * with finish. step eases the drawn progress toward the target and cross-fades the status text.
 * Once the arc has landed it fades the credit in and, 1.5 s later, starts dissolve. onSizeChanged
 * has to run before the first draw, because it sets the centre, horizon height, arc oval and
 * size-dependent shaders that onDraw reads.
 */
package app.aura.home;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The boot splash, drawn entirely here rather than described in a theme.
 *
 * Driven by a display loop: the sun climbs the arc toward the reported progress, the caps line
 * shows the current status, and once finished and landed the credit fades in before the view dissolves.
 */
final class Splash extends View {

    private static final String WORD = "Aura";
    private static final String CREDIT = "coded by avery :)";
    /** How long the credit stays after landing before the view dissolves. */
    private static final long CREDIT_MS = 1500;

    /**
     * The Paints are built once in the constructor; those whose gradients depend on the view's
     * size get their shaders later, in onSizeChanged.
     */
    private final Paint word, caps, credit, track, lit, sun, horizon, glow, ground, glimmer;
    private final RectF oval = new RectF();
    /**
     * Reused every frame to scale and move the unit-radius warm gradient onto the sun, so no
     * shader is allocated per frame.
     */
    private final Matrix m = new Matrix();

    private RadialGradient warm;
    private float cx, sky, radius;

    /** Progress drawn along the arc, easing toward target. */
    private float shown, target = 0.04f;
    /**
     * flare runs from 0 to 1, driven only by the animator that dissolve starts.
     */
    private float statusAlpha = 1f, flare;
    /**
     * next holds a pending status; step swaps it in only after statusAlpha has faded to 0.
     */
    private String status = "WAKING UP", next;
    private boolean exiting, finishing;
    /**
     * last is the previous tick's uptime, and 0 means no tick yet; landedAt stays 0 until the
     * landing condition in step is met.
     */
    private long last, landedAt;
    private float creditAlpha;
    private final ValueAnimator loop;

    private Runnable onExit, onGone;

    Splash(Context c) {
        super(c);

        word = new Paint(Paint.ANTI_ALIAS_FLAG);
        word.setTypeface(Ui.heavy);
        word.setTextSize(Ui.scaled * 30f);
        word.setLetterSpacing(-0.03f);
        word.setTextAlign(Paint.Align.CENTER);
        word.setColor(0xF2FFFFFF);

        caps = new Paint(Paint.ANTI_ALIAS_FLAG);
        caps.setTypeface(Ui.bold);
        caps.setTextSize(Ui.scaled * 7.5f);
        caps.setLetterSpacing(0.32f);
        caps.setTextAlign(Paint.Align.CENTER);
        caps.setColor(0xFFFFFFFF);

        credit = new Paint(Paint.ANTI_ALIAS_FLAG);
        credit.setTypeface(Typeface.MONOSPACE);
        credit.setTextSize(Ui.scaled * 10f);
        credit.setTextAlign(Paint.Align.CENTER);
        credit.setColor(0xFFFFFFFF);

        track = new Paint(Paint.ANTI_ALIAS_FLAG);
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(Ui.dpf(1.4f));
        track.setColor(0x47FFFFFF);
        track.setPathEffect(new DashPathEffect(new float[]{Ui.dpf(2.5f), Ui.dpf(4f)}, 0));

        lit = new Paint(Paint.ANTI_ALIAS_FLAG);
        lit.setStyle(Paint.Style.STROKE);
        lit.setStrokeWidth(Ui.dpf(2.4f));
        lit.setStrokeCap(Paint.Cap.ROUND);

        sun = new Paint(Paint.ANTI_ALIAS_FLAG);
        sun.setColor(0xFFFFF4D6);
        sun.setShadowLayer(Ui.dpf(12), 0, 0, 0xFFFFB347);

        horizon = new Paint();

        glow = new Paint();
        // The gradient is defined at the origin with radius 1, so onDraw can place it anywhere by
        // setting a local matrix.
        warm = new RadialGradient(0f, 0f, 1f,
                new int[]{0x80FFB067, 0x26FF8A3D, 0x00FF8A3D}, new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP);
        glow.setShader(warm);

        ground = new Paint();
        glimmer = new Paint();

        // The animated value is never read; the animator only serves as a frame clock that keeps
        // calling step and invalidate.
        loop = ValueAnimator.ofFloat(0f, 1f);
        loop.setDuration(1000);
        loop.setRepeatCount(ValueAnimator.INFINITE);
        loop.setInterpolator(new LinearInterpolator());
        loop.addUpdateListener(a -> {
            step();
            invalidate();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        loop.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        loop.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        cx = w / 2f;
        // The arc is centred on this horizon line, so its upper half rises above it; for example,
        // h = 1000 gives sky = 540.
        sky = h * 0.54f;
        radius = Ui.dpf(92);
        oval.set(cx - radius, sky - radius, cx + radius, sky + radius);

        lit.setShader(new LinearGradient(cx - radius, 0, cx + radius, 0,
                0xFFFFA65C, 0xFFFFF0C8, Shader.TileMode.CLAMP));
        float halfWidth = Ui.dpf(170);
        horizon.setShader(new LinearGradient(cx - halfWidth, 0, cx + halfWidth, 0,
                new int[]{0x00FFFFFF, 0x4DFFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        ground.setShader(new LinearGradient(0, sky, 0, h, 0, 0xB3000000, Shader.TileMode.CLAMP));
        glimmer.setShader(new LinearGradient(0, sky, 0, sky + Ui.dpf(22),
                0x59FFE2B8, 0x00FFE2B8, Shader.TileMode.CLAMP));
    }

    /** 0..1 along the arc; moves only forward. Say what's happening when the message changes. */
    void setProgress(float p, String say) {
        // The target only ever grows and is capped at 1: with the target at 0.6, p = 0.4 keeps
        // 0.6, and p = 1.3 gives 1.
        target = Math.max(target, Math.min(1f, p));
        // A message equal to the current or pending status is ignored, so repeating it does not
        // restart the fade; a different one replaces whatever is pending.
        if (say != null && !say.equals(status) && !say.equals(next)) next = say;
    }

    /**
     * Ready. Completes the arc, holds on the credit, then dissolves: onExit runs as the dissolve
     * starts, onGone once it has finished.
     */
    void finish(String say, Runnable atDissolve, Runnable atEnd) {
        // Routing through setProgress drives the target to 1 and queues the final message.
        setProgress(1f, say);
        onExit = atDissolve;
        onGone = atEnd;
        // This flag only enables the landing check in step; the callbacks run later, from
        // dissolve.
        finishing = true;
    }

    private void step() {
        long now = SystemClock.uptimeMillis();
        // dt is in seconds; the first tick assumes 16 ms, and the cap of 50 ms keeps a stalled
        // frame from making a jump.
        float dt = last == 0 ? 0.016f : Math.min(0.05f, (now - last) / 1000f);
        last = now;

        float travel = target - shown;
        // The step is the larger of a proportional ease (4·dt of the gap) and a slow crawl of 0.05
        // per second, clamped to the gap so it never overshoots. With dt 0.016 and a gap of 0.5,
        // the ease gives 0.032. With a gap of 0.001, the ease gives only 0.000064 but the crawl
        // gives 0.0008, so shown really reaches the target instead of creeping toward it.
        shown += Math.max(Math.min(1f, dt * 4f) * travel, Math.min(travel, dt * 0.05f));
        // The old text fades out at 6 per second (about 167 ms), the text swaps at alpha 0, and
        // the new text fades back in at 4 per second.
        if (next != null) {
            statusAlpha -= dt * 6f;
            if (statusAlpha <= 0f) {
                statusAlpha = 0f;
                status = next;
                next = null;
            }
        } else if (statusAlpha < 1f) statusAlpha = Math.min(1f, statusAlpha + dt * 4f);

        // Land only once finishing, the arc is essentially complete and no status is pending.
        if (finishing && landedAt == 0 && shown > 0.996f && next == null) landedAt = now;
        // The credit fades in linearly over 500 ms from the landing.
        if (landedAt > 0) {
            creditAlpha = Math.min(1f, (now - landedAt) / 500f);
            // The loop keeps ticking during the dissolve, so the exiting flag ensures dissolve
            // runs once.
            if (!exiting && now - landedAt >= CREDIT_MS) {
                exiting = true;
                dissolve();
            }
        }
    }

    private void dissolve() {
        // onExit runs before either animation starts.
        if (onExit != null) onExit.run();

        ValueAnimator f = ValueAnimator.ofFloat(0f, 1f);
        f.setDuration(900);
        f.setInterpolator(Ui.SOFT);
        // flare feeds the glow's size and alpha in onDraw.
        f.addUpdateListener(a -> flare = (Float) a.getAnimatedValue());
        f.start();

        // After a 120 ms delay the view fades and grows by 4% over 900 ms; only then is the loop
        // stopped and onGone run.
        animate().alpha(0f).scaleX(1.04f).scaleY(1.04f).setStartDelay(120)
                .setDuration(900).setInterpolator(Ui.SOFT).withEndAction(() -> {
                    loop.cancel();
                    if (onGone != null) onGone.run();
                }).start();
    }

    @Override
    protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        float t = shown;

        // The background blends toward the second colour by up to 75% as progress reaches 1.
        c.drawColor(Ui.mix(0xFF04050B, 0xFF0C1630, 0.75f * t));

        // The angle sweeps from 180° to 360°. At t = 0 the sun sits at the left end (cx − r, sky);
        // at t = 0.5 the angle is 270° and sin = −1, so sy = sky − r, the top (screen y grows
        // downward); at t = 1 it sits at the right end.
        double a = Math.toRadians(180 + 180 * t);
        float sx = cx + radius * (float) Math.cos(a);
        float sy = sky + radius * (float) Math.sin(a);

        // The glow swells outward as the view dissolves.
        float boom = 1f + flare * 1.6f;
        // The base radius is 210 dp, growing up to 2.6 times as flare reaches 1.
        float gr = Ui.dpf(210) * boom;
        m.setScale(gr, gr);
        m.postTranslate(sx, sy);
        warm.setLocalMatrix(m);
        // The alpha goes from 0.35 at t = 0 to 0.85 at t = 1 and is clamped to full; at t = 1 it
        // becomes full once flare reaches 0.15.
        glow.setAlpha(Math.round(255 * Math.min(1f, 0.35f + 0.5f * t + flare)));
        c.drawRect(sx - gr, sy - gr, sx + gr, sy + gr, glow);

        // The horizon.
        c.drawRect(0, sky, w, h, ground);
        c.drawRect(cx - Ui.dpf(170), sky, cx + Ui.dpf(170), sky + Ui.hair(), horizon);

        c.drawArc(oval, 180, 180, false, track);
        // The lit arc is skipped until progress passes 0.002.
        if (t > 0.002f) c.drawArc(oval, 180, 180 * t, false, lit);
        c.drawCircle(sx, sy, Ui.dpf(5.5f), sun);

        c.drawRect(sx - Ui.dpf(1.2f), sky + Ui.dpf(3), sx + Ui.dpf(1.2f),
                sky + Ui.dpf(22), glimmer);

        c.drawText(WORD, cx, sky + Ui.dpf(52), word);

        // The status text peaks at alpha 140, scaled by the cross-fade.
        caps.setAlpha(Math.round(140 * statusAlpha));
        c.drawText(status, cx, sky + Ui.dpf(76), caps);

        // creditAlpha stays 0 until landing, so the credit draws only after that.
        if (creditAlpha > 0) {
            credit.setAlpha(Math.round(165 * creditAlpha));
            c.drawText(CREDIT, cx, h - Ui.dpf(38), credit);
        }
    }
}
