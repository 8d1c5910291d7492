package app.aura.home;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewOutlineProvider;
import android.view.animation.LinearInterpolator;

/** One shelf card: painted art that lifts and sways in 3D while focused. With a shared
 *  {@link Backdrop} it draws a blurred glass pane behind the art. */
final class Card extends View {
    private final Tiles.Painter painter;
    final int color;
    private final float radius;
    FocusListener focusListener;

    /** Scale up and rise toward the viewer on focus. */
    boolean lift = true;
    /** Draw the focus ring around the card. */
    boolean bezel = true;
    /** Glass backdrop shared by the shelf; null draws no pane behind the art. */
    Backdrop glass;
    /** Scale of the painted art bitmap relative to the view size. */
    float res = 1.0F;
    private final Paint blur = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Paint pane = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] loc = new int[2];
    /**
     * Key of the last pane color filter, focus quantized to 64 steps; -1 forces a build on the
     * first glass draw.
     */
    private int paneKey = -1;
    private final RectF rect = new RectF();
    /** The painted art, drawn through a bitmap shader. */
    private final Paint art = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix artMatrix   = new Matrix();
    /** Maps the art bitmap onto the view; the parallax works on top of it. */
    private final Matrix stretch = new Matrix();
    /** The confirm key fires onLongClick after the long-press timeout, and the release that
     *  follows a fired long-press does not click. */
    Runnable onClick, onLongClick;
    boolean badge;
    /**
     * Fires only if the card still has focus when the timeout elapses; longFired then suppresses
     * the click on the following key release.
     */
    private final Runnable hold = () -> {
        if (onLongClick != null && isFocused()) {
            longFired = true;
            onLongClick.run();
        }
    };
    private boolean longFired;
    /**
     * Sweep position from 0 to 1 while a glint runs; the update listener writes -1 on the final
     * frame so the band stops drawing.
     */
    private float glintPos = -1F; // -1 = resting
    boolean sway;
    static boolean parallax = true;
    private float focus;

    interface FocusListener { void onFocus(Card card, boolean focused); }

    Card(Context context, Tiles.Painter painter, int color, float radius) {
        super(context);
        this.painter = painter;
        this.color = color;
        this.radius = Ui.dpf(radius);
        setFocusable(true);
        setElevation(Ui.dpf(3));
        setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                // A glass card casts no shadow through its translucent pane.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), Card.this.radius);
                outline.setAlpha(Card.this.glass == null ? 1F : 0F);
            }
        });
        if (Build.VERSION.SDK_INT >= 28) {
            setOutlineSpotShadowColor(color);
            setOutlineAmbientShadowColor(Ui.mix(color, 0xFF000000, 0.4F));
        }
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(Ui.hair());
        rim.setColor(0xFFFFFFFF);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(Ui.dpf(radius > 12 ? 2.5F : 2));
        ring.setColor(0xFFFFFFFF);
        shade.setColor(0xFF000000);
        mark.setColor(0xFFFFFFFF);
        mark.setShadowLayer(Ui.dpf(3), 0, Ui.dpf(1), 0x99000000);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        rect.set(0, 0, w, h);
        // The cached reflection belongs to the old bitmap, so it is dropped and rebuilt lazily on
        // the next reflection() call.
        reflection = null;
        if (w > 0 && h > 0) {
            // At least 1x1 so a small res cannot round a side to zero, which createBitmap rejects.
            // With w=200 and res=0.5 the art bitmap is 100 wide.
            int rw = Math.max(1, Math.round(w * res)), rh = Math.max(1, Math.round(h * res));
            bitmap = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888);
            // The painter works in view coordinates; the canvas scale maps them onto the bitmap.
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(rw / (float) w, rh / (float) h);
            painter.paint(canvas, w, h);
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // A smaller bitmap is stretched back to view size by the shader's local matrix; at res
            // 1 no matrix is needed, and stretch is the identity.
            stretch.setScale(w / (float) rw, h / (float) rh);
            if (rw != w || rh != h) shader.setLocalMatrix(stretch);
            art.setShader(shader);
        }
        sheen.setShader(new LinearGradient(0, 0, w * 0.55F, h,
                0x4DFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        glintShader = new LinearGradient(0, 0, w * 0.42F, h,
                new int[] { 0x00FFFFFF, 0x66FFFFFF, 0x00FFFFFF },
                new float[] { 0.40F, 0.50F, 0.60F }, Shader.TileMode.CLAMP);
        glint.setShader(glintShader);
        // A unit-radius gradient at the origin; onDraw scales and moves it through spotMatrix for
        // each frame.
        spot.setShader(new RadialGradient(0, 0, 1F, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    /** Sweep a light band once across the card, unless one is already running. */
    void glint() {
        // Without a laid-out size there is no glint shader to sweep, so the call does nothing.
        if (glintShader == null || glintAnim != null && glintAnim.isRunning()) return;
        glintAnim = ValueAnimator.ofFloat(0F, 1F);
        glintAnim.setDuration(1150);
        glintAnim.setInterpolator(Ui.SOFT);
        glintAnim.addUpdateListener(a -> {
            glintPos = a.getAnimatedFraction() >= 1 ? -1F : (Float) a.getAnimatedValue();
            invalidate();
        });
        glintAnim.start();
    }

    Bitmap art() { return bitmap; }

    private float dim;

    /** Dark scrim over the card, 0 (none) to 1 (capped at 85%). */
    void setDim(float value) {
        // Changes smaller than about one alpha step are ignored to avoid needless redraws.
        if (Math.abs(value - dim) < 0.004F) return;
        dim = value;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (glass != null) {
            // Glass pane tints: a dark fill that fades with focus, the card color and a white lift.
            int fill    = Ui.withAlpha(0xFF0E1116, Math.round(45.9F * (1 - focus)));
            int glowTint = Ui.withAlpha(color, Math.round(255 * (0.15F + 0.10F * focus)));
            int lift    = Ui.withAlpha(0xFFFFFFFF, Math.round(255 * (0.07F + 0.15F * focus)));
            if (glass.hasImage()) {
                // Rebuild the color filter only when focus moves a visible step.
                int r = Math.round(64 * focus);
                if (r != paneKey) { paneKey = r; blur.setColorFilter(Ui.glass(1.6F, fill, glowTint, lift)); }
                getLocationInWindow(loc);
                // The window position lets the shared backdrop pick the part of its blurred image
                // that lies behind this card.
                glass.drawBlurRound(canvas, rect, radius, loc[0], loc[1], blur);
            } else {
                pane.setColor(Ui.over(Ui.over(fill, glowTint), lift));
                canvas.drawRoundRect(rect, radius, radius, pane);
            }
        }

        // The parallax shift and spot only run while the card is actually tilted; a resting
        // focused card draws flat art.
        boolean swaying = parallax && sway && focus > 0 && (getRotationY() != 0 || getRotationX() != 0);
        if (swaying && art.getShader() != null) {
            // Shift the slightly enlarged art against the tilt for a parallax effect.
            float shift = Ui.dpf(1.6F) * focus;
            // The 4% enlargement keeps the shifted art covering the rounded rect edges.
            artMatrix.set(stretch);
            artMatrix.postScale(1.04F, 1.04F, w / 2F, h / 2F);
            artMatrix.postTranslate(-getRotationY() * shift, getRotationX() * shift);
            art.getShader().setLocalMatrix(artMatrix);
        } else if (art.getShader() != null && !artMatrix.isIdentity()) {
            artMatrix.reset();
            art.getShader().setLocalMatrix(stretch);
        }
        canvas.drawRoundRect(rect, radius, radius, art);

        if (focus > 0) {
            sheen.setAlpha(Math.round(255 * focus));
            canvas.drawRoundRect(rect, radius, radius, sheen);
        }
        if (swaying) {
            // A radial highlight that moves with the tilt.
            spotMatrix.setScale(w * 0.55F, w * 0.55F);
            spotMatrix.postTranslate(w * (0.5F + getRotationY() / 6F), h * (0.25F - getRotationX() / 5F));
            spot.getShader().setLocalMatrix(spotMatrix);
            spot.setAlpha(Math.round(70 * focus));
            canvas.drawRoundRect(rect, radius, radius, spot);
        }
        if (glintPos >= 0) {
            // Moves the band from -1.1w to +1.1w, so it starts and ends fully outside the card.
            glintMatrix.setTranslate(-w * 1.1F + glintPos * w * 2.2F, 0);
            glintShader.setLocalMatrix(glintMatrix);
            canvas.drawRoundRect(rect, radius, radius, glint);
        }
        if (dim > 0) {
            // 85% at most, never a black panel.
            shade.setAlpha(Math.round(255 * Math.min(0.85F, dim)));
            canvas.drawRoundRect(rect, radius, radius, shade);
        }
        // The thin rim fades out as focus brings in the outer ring.
        rim.setAlpha(Math.round((glass != null ? 72 : 46) * (1 - focus)));
        float inset = rim.getStrokeWidth() / 2F;
        canvas.drawRoundRect(inset, inset, w - inset, h - inset, radius, radius, rim);
        if (focus > 0 && bezel) {
            // The ring sits half its stroke plus 1dp outside the card, and its corner radius grows
            // by the same gap to stay concentric.
            float gap = ring.getStrokeWidth() / 2F + Ui.dpf(1);
            ring.setAlpha(Math.round(245 * focus));
            canvas.drawRoundRect(-gap, -gap, w + gap, h + gap, radius + gap, radius + gap, ring);
        }
        if (badge) canvas.drawCircle(w - Ui.dpf(9), Ui.dpf(9), Ui.dpf(3.5F), mark);
    }

    @Override protected void onFocusChanged(boolean gain, int dir, Rect prev) {
        super.onFocusChanged(gain, dir, prev);
        // Starts from the current focus value, so a quick focus change reverses smoothly instead
        // of jumping.
        if (focusAnim != null) focusAnim.cancel();
        focusAnim = ValueAnimator.ofFloat(focus, gain ? 1 : 0);
        focusAnim.setDuration(gain ? 320 : 200);
        focusAnim.setInterpolator(Ui.DECEL);
        focusAnim.addUpdateListener(a -> { focus = (Float) a.getAnimatedValue(); invalidate(); });
        focusAnim.start();

        // Lift on focus, then a slow sway in X and Y for cards that ask for it.
        if (lift) {
            // Rotation is reset to zero by the property animation, so the old sway must stop first
            // or it would keep overwriting it.
            if (swayAnim != null) swayAnim.cancel();
            animate().scaleX(gain ? 1.10F : 1F).scaleY(gain ? 1.10F : 1F)
                    .translationZ(gain ? Ui.dpf(18) : 0)
                    .rotationX(0).rotationY(0)
                    .setInterpolator(gain ? Ui.SPRING : Ui.DECEL)
                    .setDuration(gain ? 460 : 240).setStartDelay(0).setUpdateListener(null).start();
            if (gain && sway) {
                setCameraDistance(5200F * Ui.density);
                swayAnim = ValueAnimator.ofFloat(0F, 1F);
                swayAnim.setDuration(3600);
                swayAnim.setInterpolator(new LinearInterpolator());
                swayAnim.setStartDelay(450);
                swayAnim.addUpdateListener(a -> {
                    // p runs 0..π over one pass; the sin(p) envelope makes the tilt start and end
                    // at zero.
                    double p = a.getAnimatedFraction() * Math.PI;
                    float amplitude = parallax ? 1.5F : 1F;
                    float envelope = (float) Math.sin(p);
                    setRotationY(2.4F * envelope * amplitude * (float) Math.sin(2 * p));
                    setRotationX(envelope * 1.6F * amplitude * (float) Math.sin(4 * p + 0.8));
                    // Redraw the parallax art only while parallax is on.
                    if (parallax) invalidate();
                });
                swayAnim.start();
            }
        }
        // A pending long-press must not fire after focus leaves the card.
        if (!gain) removeCallbacks(hold);
        if (focusListener != null) focusListener.onFocus(this, gain);
    }

    @Override public boolean onKeyDown(int code, KeyEvent event) {
        if (!Pad.isConfirm(code)) return super.onKeyDown(code, event);
        // Key repeats while held must not restart the long-press timer.
        if (event.getRepeatCount() == 0) {
            longFired = false;
            removeCallbacks(hold);
            if (onLongClick != null) postDelayed(hold, ViewConfiguration.getLongPressTimeout());
        }
        return true;
    }

    @Override public boolean onKeyUp(int code, KeyEvent event) {
        if (!Pad.isConfirm(code)) return super.onKeyUp(code, event);
        removeCallbacks(hold);
        // A cancelled key event or one that already fired a long-press does not click.
        if (!longFired && !event.isCanceled() && onClick != null) onClick.run();
        longFired = false;
        return true;
    }

    private final Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix glintMatrix = new Matrix();
    private LinearGradient glintShader;
    private final Matrix spotMatrix = new Matrix();
    private final Paint spot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator glintAnim;
    private Bitmap bitmap;
    private Bitmap reflection;
    private ValueAnimator focusAnim, swayAnim;

    /** A flipped, fading copy of the lower part of the art, built once per size. */
    Bitmap reflection() {
        if (reflection != null || bitmap == null) return reflection;
        // The reflection covers the lower 42% of the art, in bitmap pixels.
        int w = bitmap.getWidth(), h = Math.round(bitmap.getHeight() * 0.42F);
        reflection = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(reflection);
        Matrix matrix = new Matrix();
        // Flips vertically about the bitmap height, so the art's bottom edge lands at the
        // reflection's top.
        matrix.setScale(1F, -1F);
        matrix.postTranslate(0, bitmap.getHeight());
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // Round only the bottom corners: the top edge starts above the canvas.
        canvas.drawRoundRect(0, -radius, w, h, radius, radius, paint);
        Paint fade = new Paint();
        fade.setShader(new LinearGradient(0, 0, 0, h, 0x47FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        // DST_IN keeps the reflection only where the gradient has alpha, fading it from 0x47 to
        // clear downward.
        fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, 0, w, h, fade);
        return reflection;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The card registers with the shared backdrop only while attached, and deregisters on
        // detach.
        if (glass != null) glass.addMirror(this);
    }

    @Override protected void onDetachedFromWindow() {
        // Stop the open-ended sway once the card leaves the window.
        if (swayAnim != null) swayAnim.cancel();
        if (glass != null) glass.removeMirror(this);
        super.onDetachedFromWindow();
    }
}
