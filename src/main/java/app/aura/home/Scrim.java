/*
 * Paints a full-size overlay of dark gradients and faint tiled noise over whatever lies beneath
 * it. The gradient shaders are rebuilt whenever the size changes. onDraw sets the side, floor and
 * top alphas from two luma values, which adapt either sets at once or animates. The cover flag
 * starts the floor gradient higher and fixes the side alpha.
 */
package app.aura.home;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

import java.util.Random;

/**
 * Draws darkening gradients and a film grain above whatever sits behind it,
 * so text on top stays readable.
 */
final class Scrim extends View {

    private final Paint side = new Paint();
    private final Paint floor = new Paint();
    private final Paint top = new Paint();
    private final Paint vignette = new Paint();
    private final Paint grain = new Paint();
    private final boolean cover;

    private float lumaTop = 0.5f, lumaBottom = 0.5f;
    private ValueAnimator anim;

    Scrim(Context context, boolean cover) {
        super(context);
        this.cover = cover;

        // A 160 by 160 grey noise tile from a fixed seed, so the grain is identical on every run.
        // REPEAT tiles it over any size, and alpha 13 of 255 keeps it faint.
        Bitmap noise = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        Random rng = new Random(7);
        int[] pixels = new int[160 * 160];
        for (int i = 0; i < pixels.length; i++) {
            int v = rng.nextInt(256);
            pixels[i] = 0xff000000 | (v << 16) | (v << 8) | v;
        }
        noise.setPixels(pixels, 0, 160, 0, 0, 160, 160);
        grain.setShader(new BitmapShader(noise, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        grain.setAlpha(13);

        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    /**
     * The shaders use absolute pixel positions, so they are rebuilt for each size. The vignette
     * stays clear out to 60% of a radius of 0.8 times the width. The side shade fades out by two
     * thirds of the width. The floor starts at 35% of the height in cover mode or 48% otherwise,
     * and the top shade spans the top 26%.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // Transparent in the middle, darkening toward the corners.
        vignette.setShader(new RadialGradient(w / 2f, h / 2f, w * 0.8f,
                new int[]{0x00000000, 0x00000000, 0x4D000000},
                new float[]{0f, 0.60f, 1f}, Shader.TileMode.CLAMP));

        side.setShader(new LinearGradient(0f, 0f, w * 0.66f, 0f,
                new int[]{0xB3000000, 0x52000000, 0x00000000}, new float[]{0f, 0.5f, 1f},
                Shader.TileMode.CLAMP));
        floor.setShader(new LinearGradient(0f, h * (cover ? 0.35f : 0.48f), 0f, h,
                new int[]{0x00000000, 0x80000000, 0xD1000000}, new float[]{0f, 0.6f, 1f},
                Shader.TileMode.CLAMP));
        top.setShader(new LinearGradient(0f, 0f, 0f, h * 0.26f, 0x70000000, 0x00000000,
                Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // Larger luma values give stronger shading. Example, not cover, with lumaTop 0.5: side is
        // 255 × 0.85 ≈ 217 and top is 255 × 0.8 = 204. With lumaBottom 0.5 the floor is 255 × 0.86
        // ≈ 219. In cover mode the side stays at about 140 whatever the luma.
        side.setAlpha(Math.round(255 * (cover ? 0.55f : 0.7f + lumaTop * 0.3f)));
        floor.setAlpha(Math.round(255 * (0.72f + lumaBottom * 0.28f)));
        top.setAlpha(Math.round(255 * (0.6f + lumaTop * 0.4f)));

        // Every layer spans the whole view, so draw order sets the stacking, and the grain goes
        // over all the shading.
        canvas.drawRect(0, 0, w, h, vignette);
        canvas.drawRect(0, 0, w, h, side);
        canvas.drawRect(0, 0, w, h, floor);
        canvas.drawRect(0, 0, w, h, top);
        canvas.drawRect(0, 0, w, h, grain);
    }

    /** Glide toward new amounts over {@code ms}. Zero snaps. */
    void adapt(float toTop, float toBottom, long ms) {
        // Cancelling first and starting from the current values lets a new call take over
        // mid-glide without a jump.
        if (anim != null) anim.cancel();
        float fromTop = lumaTop, fromBottom = lumaBottom;
        if (ms <= 0) {
            lumaTop = toTop;
            lumaBottom = toBottom;
            invalidate();
            return;
        }
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(ms);
        anim.addUpdateListener(a -> {
            // The animator's fraction already follows its interpolator, so the glide eases rather
            // than moving at a constant speed.
            float t = a.getAnimatedFraction();
            lumaTop = fromTop + (toTop - fromTop) * t;
            lumaBottom = fromBottom + (toBottom - fromBottom) * t;
            invalidate();
        });
        anim.start();
    }
}
