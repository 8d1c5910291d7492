/*
 * Draws a dashed half-ellipse over a thin horizon line. While the progress is between 0 and 1, the
 * arc is lit up to that fraction with the sun at its end; otherwise a crescent moon sits at its
 * lower left. set computes the fraction from rise and set times, and onSizeChanged builds the arc
 * and moon paths.
 */
package app.aura.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * The day drawn as an arc with the sun on it; a crescent moon outside daylight.
 */
final class SkyArc extends View {

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lit = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sun = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint horizon = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint moon = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arc = new Path();
    private final Path done = new Path();
    private final Path crescent = new Path();
    private final PathMeasure measure = new PathMeasure();
    private final float[] pos = new float[2];

    /**
     * -1 means outside daylight and selects the moon.
     */
    private float progress = -1f;

    SkyArc(Context context) {
        super(context);
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(Ui.dpf(1.4f));
        track.setColor(0x47FFFFFF);
        track.setPathEffect(new DashPathEffect(new float[]{Ui.dpf(2.5f), Ui.dpf(4f)}, 0));

        lit.setStyle(Paint.Style.STROKE);
        lit.setStrokeWidth(Ui.dpf(2.2f));
        lit.setStrokeCap(Paint.Cap.ROUND);

        sun.setColor(0xFFFFF4D6);
        sun.setShadowLayer(Ui.dpf(9f), 0, 0, 0xFFFFB347);

        horizon.setColor(0x24FFFFFF);

        moon.setColor(0xE6FFFFFF);
        moon.setShadowLayer(Ui.dpf(6f), 0, 0, 0x99B7C6FF);
    }

    /** Position the sun between two clock times. */
    void set(long rise, long set, long now) {
        // Fraction of the day gone, e.g. rise 6:00, set 18:00 and now 15:00 give 0.75. Equal or
        // reversed times, or a now outside them, give -1; the set > rise test also keeps the
        // divisor positive.
        progress = set > rise && now >= rise && now <= set
                ? (float) (now - rise) / (set - rise) : -1f;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float pad = Ui.dpf(7), top = Ui.dpf(7), bottom = h - Ui.dpf(3);
        arc.reset();
        // The oval's bottom is 2 × bottom − top, so its centre sits at bottom. The upper half,
        // swept clockwise from 180°, rises from the left end at the horizon over the top and down
        // to the right end.
        arc.arcTo(new RectF(pad, top, w - pad, bottom - top + bottom), 180, 180, true);
        lit.setShader(new LinearGradient(pad, 0, w - pad, 0, 0xFFFFA65C, 0xFFFFF0C8, Shader.TileMode.CLAMP));

        // A crescent moon cut from two discs.
        float r = Ui.dpf(5.5f), cx = pad + Ui.dpf(4), cy = bottom - Ui.dpf(10);
        Path disc = new Path(), bite = new Path();
        disc.addCircle(cx, cy, r, Path.Direction.CW);
        bite.addCircle(cx + r * 0.55f, cy - r * 0.35f, r * 0.9f, Path.Direction.CW);
        crescent.reset();
        // Subtracting a slightly smaller circle shifted up and right leaves the crescent.
        crescent.op(disc, bite, Path.Op.DIFFERENCE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() - Ui.dpf(3);
        canvas.drawRect(0, y, getWidth(), y + Ui.hair(), horizon);
        canvas.drawPath(arc, track);
        if (progress >= 0f) {
            // The arc is measured on each frame. getSegment takes the first progress share of its
            // length, and getPosTan gives the sun's point at that same length, so at 0.5 the sun
            // sits at the apex.
            measure.setPath(arc, false);
            float length = measure.getLength() * progress;
            done.reset();
            measure.getSegment(0, length, done, true);
            canvas.drawPath(done, lit);
            measure.getPosTan(length, pos, null);
            canvas.drawCircle(pos[0], pos[1], Ui.dpf(5), sun);
        } else {
            canvas.drawPath(crescent, moon);
        }
    }
}
