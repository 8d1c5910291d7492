package app.aura.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;

/**
 * The frosted panel under every card, row and sheet. Over a {@link Backdrop} it shows the blurred
 * wallpaper behind itself, darkened by the tint and whitened by the frost; without one it is a
 * flat {@code plainColor}. {@code highlight} brings it up to a light fill, and a corner of 0
 * makes a full-screen dim. The glass is drawn before the children, and no children are added.
 */
class GlassFrame extends FrameLayout {

    /** Corner radius in pixels. */
    float radius;
    /** White laid over the glass, 0..1. */
    float frost = 0.1f;
    /** Focus fill, 0..1: at 1 the panel is light, so content on it turns dark. */
    float highlight;
    /** The flat fill used without a backdrop image. */
    int plainColor;
    /** A thin light rim around the glass. */
    boolean edgeLight = true;

    private final Backdrop backdrop;
    private final float tint;
    private boolean clip = true;
    private final Paint blur = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path shape = new Path();
    private final int[] loc = new int[2];

    GlassFrame(Context c, Backdrop backdrop, float cornerDp, float tint) {
        super(c);
        this.backdrop = backdrop;
        this.tint = tint;
        radius = Ui.dpf(cornerDp);
        plainColor = Ui.withAlpha(0xFF0E1116, Math.round(255 * Math.max(tint, 0.5f)));
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(Ui.dpf(1));
        rim.setColor(0x2EFFFFFF);
    }

    /** Whether the children are clipped to the rounded shape (the default). */
    void setClipContent(boolean on) {
        clip = on;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        rect.set(0, 0, w, h);
        // The fill the glass rests on, before the highlight lifts it toward white.
        int base;
        if (backdrop != null && backdrop.hasImage()) {
            getLocationInWindow(loc);
            backdrop.drawBlurRound(canvas, rect, radius, loc[0], loc[1], blur);
            base = Ui.over(Ui.withAlpha(0xFF0E1116, Math.round(255 * tint)),
                    Ui.withAlpha(0xFFFFFFFF, Math.round(255 * frost)));
        } else {
            base = plainColor;
        }
        fill.setColor(Ui.mix(base, 0xF2FFFFFF, highlight));
        canvas.drawRoundRect(rect, radius, radius, fill);
        if (edgeLight && radius > 0) {
            float in = rim.getStrokeWidth() / 2f;
            canvas.drawRoundRect(in, in, w - in, h - in, radius, radius, rim);
        }
        if (clip && radius > 0) {
            shape.reset();
            shape.addRoundRect(rect, radius, radius, Path.Direction.CW);
            int save = canvas.save();
            canvas.clipPath(shape);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        } else {
            super.dispatchDraw(canvas);
        }
    }

    // The wallpaper behind moves, so the glass redraws with it while attached.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (backdrop != null) backdrop.addMirror(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (backdrop != null) backdrop.removeMirror(this);
        super.onDetachedFromWindow();
    }
}
