/*
 * Builds the drawing routines for home-screen tiles. Each static factory returns a Painter lambda
 * that captures its inputs and, when called with a canvas and a pixel size, paints the whole tile
 * from scratch. Private helpers do the shared work: banner fill-crops a drawable, icon paints a
 * gradient plate, saturate derives tints, and mark centres an app's logo. The mark path first
 * tries lift, which renders the banner off-screen and turns it into a white alpha matte. Each
 * result, including a failed null one, is cached in a static map keyed by package and tile size,
 * so later paints at that size reuse it.
 */
package app.aura.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tile painters: one per design treatment, plus synthetic rows. Banner art is
 * fill-cropped to the tile's own aspect.
 */
final class Tiles {

    /** Paints one tile's full bleed at the requested pixel size. */
    interface Painter {
        /**
         * Implementations size everything from width and height rather than from the canvas
         * bounds, so one painter can be called at any tile size.
         */
        void paint(Canvas canvas, int width, int height);
    }

    private Tiles() {
    }

    /** Real app row: its banner, or its icon on a tinted gradient when it has none. */
    static Painter app(AppRepo.App app) {
        // The branch is picked once, when the painter is built; the chosen lambda still reads the
        // app's fields each time it paints.
        return app.banner != null
                ? (canvas, width, height) -> banner(canvas, app.banner, width, height)
                : (canvas, width, height) -> icon(canvas, app.icon, app.color, width, height);
    }

    /** First tile of the all-apps index: the apps glyph and count on a dark gradient. */
    static Painter index(Context context, int count) {
        return (canvas, width, height) -> {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Two passes: a dark diagonal base, then a faint white radial highlight centred above
            // the top edge at a quarter of the width, so only its lower rim brightens the tile.
            paint.setShader(new LinearGradient(0, 0, width, height, 0xFF34302B, 0xFF151412, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(new RadialGradient(width * 0.25f, -height * 0.3f, width, 0x26FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            // mutate gives this drawable its own state, so the tint below does not carry over to
            // other users of the same resource.
            Drawable grid = context.getDrawable(R.drawable.ic_apps).mutate();
            grid.setTint(0xF2FFFFFF);
            // The glyph is a square 30% of the tile height, centred horizontally at 40% of the
            // height; on a 200 px tall tile it is 60 px, spanning y 50 to 110.
            int size = Math.round(height * 0.30f);
            int centerY = Math.round(height * 0.4f);
            grid.setBounds((width - size) / 2, centerY - size / 2, (width + size) / 2, centerY + size / 2);
            grid.draw(canvas);
            Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
            label.setTypeface(Ui.semibold);
            label.setTextSize(height * 0.105f);
            label.setLetterSpacing(0.28f);
            label.setColor(0xB3FFFFFF);
            label.setTextAlign(Paint.Align.CENTER);
            // Centre alignment makes width / 2 the text's midpoint; y is the baseline at 80% of
            // the height.
            canvas.drawText(count + " APPS", width / 2f, height * 0.8f, label);
        };
    }

    /** Showcase tile: the app's mark alone, no background. */
    static Painter glass(AppRepo.App app) {
        // Nothing is drawn behind the mark, so whatever the canvas already holds shows through.
        return (canvas, width, height) -> mark(canvas, app, width, height);
    }

    /** Immersive treatment: the app's own saturated gradient beneath its mark. */
    static Painter vivid(AppRepo.App app) {
        return (canvas, width, height) -> {
            // Saturation is scaled by 1.25, capped at 1, and brightness is raised to at least 0.62
            // before the gradient colours are derived from it.
            int tone = saturate(app.color, 1.25f, 0.62f);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            // The gradient runs from the top-left corner to 70% of the width at the bottom edge.
            // The radial highlight is layered next, before the mark, so the mark stays on top.
            paint.setShader(new LinearGradient(0, 0, width * 0.7f, height,
                    Ui.mix(tone, 0xFFFFFFFF, 0.10f), Ui.mix(tone, 0xFF000000, 0.45f), Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(new RadialGradient(width * 0.30f, -height * 0.35f, width * 0.85f, 0x3DFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            mark(canvas, app, width, height);
        };
    }

    /** Frame filled to the tile with a bottom scrim: title, subtitle, progress bar. */
    static Painter screen(Bitmap frame, String title, String subtitle, float progress) {
        return (canvas, width, height) -> {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawColor(0xFF0B0C0F);
            // The larger ratio makes the frame cover the tile, cropping the overflow evenly. A
            // 1920×1080 frame in a 400×300 tile gets scale 300/1080 ≈ 0.278, becoming about
            // 533×300 shifted about 67 px left.
            float scale = Math.max(width / (float) frame.getWidth(), height / (float) frame.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((width - frame.getWidth() * scale) / 2f, (height - frame.getHeight() * scale) / 2f);
            canvas.drawBitmap(frame, matrix, paint);
            // The scrim covers only the lower 58% of the tile, fading from clear at 42% to mostly
            // opaque black at the bottom, beneath the text drawn next.
            paint.setShader(new LinearGradient(0, height * 0.42f, 0, height, 0x00000000, 0xD9000000, Shader.TileMode.CLAMP));
            canvas.drawRect(0, height * 0.42f, width, height, paint);
            // Cleared so the progress-bar colours set on this paint later are not overridden by
            // the gradient.
            paint.setShader(null);
            // This leaves 5.5% on each side (0.055 + 0.89 + 0.055 = 1), so text and bar share one
            // centred column.
            float margin = width * 0.055f;
            float column = width * 0.89f;
            TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            text.setTypeface(Ui.semibold);
            text.setTextSize(height * 0.068f);
            text.setColor(0xF2FFFFFF);
            if (title != null) {
                // ellipsize measures with the paint's current typeface and size, so it must come
                // after those are set; a title wider than the column ends in an ellipsis.
                canvas.drawText(TextUtils.ellipsize(title, text, column, TextUtils.TruncateAt.END).toString(),
                        margin, height * 0.83f, text);
            }
            // An empty subtitle is skipped as well as a null one; a null title skips only the
            // title line.
            if (subtitle != null && !subtitle.isEmpty()) {
                text.setTypeface(Ui.regular);
                text.setTextSize(height * 0.044f);
                text.setColor(0xB3FFFFFF);
                canvas.drawText(TextUtils.ellipsize(subtitle, text, column, TextUtils.TruncateAt.END).toString(),
                        margin, height * 0.895f, text);
            }
            // Zero or negative progress draws no bar. Values above 1 are clamped by the min below,
            // so the fill never exceeds the track.
            if (progress > 0) {
                float barY = height * 0.94f;
                // The bar is at least 2 px tall so small tiles still show it; corner radii equal
                // its height, which keeps the ends fully rounded.
                float barHeight = Math.max(2f, height * 0.011f);
                paint.setColor(0x40FFFFFF);
                canvas.drawRoundRect(margin, barY, margin + column, barY + barHeight, barHeight, barHeight, paint);
                paint.setColor(0xF2FFFFFF);
                canvas.drawRoundRect(margin, barY, margin + column * Math.min(1f, progress),
                        barY + barHeight, barHeight, barHeight, paint);
            }
        };
    }

    /** Launch splash: centred app icon over a soft tinted glow. */
    static Painter launch(AppRepo.App app) {
        return (canvas, width, height) -> {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            paint.setShader(new LinearGradient(0, 0, 0, height, 0xFF1A1C21, 0xFF0B0C0F, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            // The glow is centred below the bottom edge, at 115% of the height, with a radius of
            // 70% of the width, so only its upper part tints the lower tile.
            int tone = saturate(app.color, 1.15f, 0.75f);
            paint.setShader(new RadialGradient(width * 0.5f, height * 1.15f, width * 0.7f,
                    Ui.withAlpha(tone, 92), Ui.withAlpha(tone, 0), Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            if (app.icon == null) {
                return;
            }
            int size = Math.round(height * 0.30f);
            float left = (width - size) / 2f;
            float top = (height - size) / 2f;
            // save and restore bracket the rounded clip so it applies only to the icon and does
            // not leak to the caller's canvas.
            canvas.save();
            Path clip = new Path();
            clip.addRoundRect(new RectF(left, top, left + size, top + size),
                    size * 0.22f, size * 0.22f, Path.Direction.CW);
            canvas.clipPath(clip);
            Drawable icon = app.icon;
            // A fresh copy from the constant state, when there is one, keeps setBounds from
            // changing the bounds of the drawable held by the app.
            if (icon.getConstantState() != null) {
                icon = icon.getConstantState().newDrawable().mutate();
            }
            // Rounding left and top once and adding size keeps the drawable exactly size pixels
            // wide, matching the clip square.
            icon.setBounds(Math.round(left), Math.round(top), Math.round(left) + size, Math.round(top) + size);
            icon.draw(canvas);
            canvas.restore();
        };
    }

    // ---------------------------------------------------------------- treatments

    /** Midnight: uniform dark body, the banner itself lifted out when it can be. */
    static Painter midnight(AppRepo.App app) {
        return (canvas, width, height) -> {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            paint.setShader(new LinearGradient(0, 0, 0, height, 0xFF15181E, 0xFF07080B, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            int tone = saturate(app.color, 1.2f, 0.7f);
            // Same layering as launch, but this glow is stronger (alpha 112 against 92) and sits
            // lower, and the mark replaces the plain icon.
            paint.setShader(new RadialGradient(width * 0.5f, height * 1.25f, width * 0.75f,
                    Ui.withAlpha(tone, 112), Ui.withAlpha(tone, 0), Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            mark(canvas, app, width, height);
        };
    }

    // -------------------------------------------------------------------- rows

    /** Synthetic folder tile: the first four icons in a 2×2 grid, no banner. */
    static Painter folder(List<AppRepo.App> contents, boolean neutral) {
        return (canvas, width, height) -> {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // Non-neutral folders draw no background, so the cells land on whatever the canvas
            // already holds.
            if (neutral) {
                paint.setShader(new LinearGradient(0, 0, width * 0.6f, height, 0xFF2A2E36, 0xFF121419, Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, width, height, paint);
                paint.setShader(null);
            }
            // Two cells of 32% plus a 6% gap make the grid 70% of the height. On a 400×200 tile
            // the cells are 64, the gap is 12, and the 140 px block starts at x 130, y 30.
            int cell = Math.round(height * 0.32f);
            int gap = Math.round(height * 0.06f);
            float left = (width - cell * 2 - gap) / 2f;
            float top = (height - cell * 2 - gap) / 2f;
            for (int slot = 0; slot < 4; slot++) {
                // slot % 2 picks the column and slot / 2 the row, filling left to right, then top
                // to bottom.
                float x = left + (slot % 2) * (cell + gap);
                float y = top + (slot / 2) * (cell + gap);
                // Slots past the end of the list and apps without icons both get the faint empty
                // square, so the grid always shows four cells.
                if (slot < contents.size() && contents.get(slot).icon != null) {
                    Drawable icon = contents.get(slot).icon;
                    if (icon.getConstantState() != null) {
                        icon = icon.getConstantState().newDrawable().mutate();
                    }
                    // The icon is rendered into its own bitmap so the BitmapShader can paint it
                    // through a rounded rectangle, trimming its corners without a canvas clip.
                    Bitmap cellBitmap = Bitmap.createBitmap(cell, cell, Bitmap.Config.ARGB_8888);
                    icon.setBounds(0, 0, cell, cell);
                    icon.draw(new Canvas(cellBitmap));
                    BitmapShader shader = new BitmapShader(cellBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    Matrix matrix = new Matrix();
                    // The local matrix moves the bitmap's origin to the cell corner. Without it
                    // the shader would sample from the canvas origin and show the wrong part of
                    // the icon.
                    matrix.setTranslate(x, y);
                    shader.setLocalMatrix(matrix);
                    paint.setShader(shader);
                    paint.setAlpha(255); // a placeholder before it left the paint faint
                    canvas.drawRoundRect(x, y, x + cell, y + cell, cell * 0.24f, cell * 0.24f, paint);
                    // Clearing the shader lets a later empty slot's plain colour take effect.
                    paint.setShader(null);
                } else {
                    paint.setColor(0x1FFFFFFF);
                    canvas.drawRoundRect(x, y, x + cell, y + cell, cell * 0.24f, cell * 0.24f, paint);
                }
            }
        };
    }

    /** Scales a color's saturation and floors its brightness. */
    private static int saturate(int color, float saturationGain, float minValue) {
        // For a colour with saturation 0.6 and value 0.4, a gain of 1.25 and a floor of 0.62 give
        // saturation 0.75 and value 0.62; hue is unchanged.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = Math.min(1f, hsv[1] * saturationGain);
        hsv[2] = Math.max(minValue, hsv[2]);
        return Color.HSVToColor(hsv);
    }

    /** Per-app lifted logos, extracted once per tile size. */
    private static final Map<String, Bitmap> LOGOS = new HashMap<>();

    /** Draws an app's lifted logo, or else its rounded icon, dead centre; nothing else. */
    private static void mark(Canvas canvas, AppRepo.App app, int width, int height) {
        // The key ties a result to one package at one pixel size, because lift renders the banner
        // at exactly that size.
        String key = app.pkg + '@' + width + 'x' + height;
        // Checking containsKey rather than get lets a null result, from lift or from a bannerless
        // app, be cached too, so a failed extraction is not repeated on every paint.
        if (!LOGOS.containsKey(key)) {
            LOGOS.put(key, app.banner != null ? lift(app.banner, width, height) : null);
        }
        Bitmap logo = LOGOS.get(key);
        if (logo != null) {
            // Lifted logo: drawn alone at 80%, no plate, no frame.
            canvas.save();
            // Scaling about the centre shrinks the full-tile matte to 80% while keeping it
            // centred, which is why it is drawn at 0,0.
            canvas.scale(0.80f, 0.80f, width / 2f, height / 2f);
            canvas.drawBitmap(logo, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
            canvas.restore();
            return;
        }
        if (app.icon == null) {
            return;
        }
        Drawable icon = app.icon;
        if (icon.getConstantState() != null) {
            icon = icon.getConstantState().newDrawable().mutate();
        }
        // The plate is 62% of the tile height; at 200 px tall that is a 124 px square with corners
        // of about 30 px.
        int size = Math.round(height * 0.62f);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, size, size);
        icon.draw(new Canvas(bitmap));
        float left = (width - size) / 2f;
        float top = (height - size) / 2f;
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(left, top);
        // As in folder, the local matrix aligns the bitmap with the plate so the rounded rectangle
        // reveals the whole icon.
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        canvas.drawRoundRect(left, top, left + size, top + size, size * 0.24f, size * 0.24f, paint);
    }

    /**
     * Extracts the mark from a banner: the mean colour of a two-pixel border is
     * taken as the background, and distance from it becomes a white alpha matte
     * with a smoothstep edge. Returns null (caller falls back to the rounded icon)
     * when the border is not uniform, or when the matte covers under 1% or over
     * 60% of the tile.
     */
    private static Bitmap lift(Drawable source, int width, int height) {
        // The banner is drawn just as a banner tile would draw it, so the matte lines up pixel for
        // pixel with the tile.
        Bitmap scratch = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        banner(new Canvas(scratch), source, width, height); // fill-crop, edge-to-edge
        int[] pixels = new int[width * height];
        scratch.getPixels(pixels, 0, width, 0, 0, width, height);
        // The loops below take four samples per column and four per row, so the array is filled
        // exactly; corner pixels are counted twice.
        int[] samples = new int[(width + height) * 2 * 2]; // two-pixel border ring
        int count = 0;
        for (int x = 0; x < width; x++) {
            samples[count++] = pixels[x];
            samples[count++] = pixels[width + x];
            samples[count++] = pixels[(height - 1) * width + x];
            samples[count++] = pixels[(height - 2) * width + x];
        }
        for (int y = 0; y < height; y++) {
            samples[count++] = pixels[y * width];
            samples[count++] = pixels[y * width + 1];
            samples[count++] = pixels[y * width + width - 1];
            samples[count++] = pixels[y * width + width - 2];
        }
        // Means are taken per channel in long accumulators; alpha is ignored throughout.
        long meanR = 0;
        long meanG = 0;
        long meanB = 0;
        for (int i = 0; i < count; i++) {
            meanR += samples[i] >> 16 & 0xFF;
            meanG += samples[i] >> 8 & 0xFF;
            meanB += samples[i] & 0xFF;
        }
        int bgR = (int) (meanR / count);
        int bgG = (int) (meanG / count);
        int bgB = (int) (meanB / count);
        long deviation = 0;
        for (int i = 0; i < count; i++) {
            int c = samples[i];
            deviation += Math.abs((c >> 16 & 0xFF) - bgR) + Math.abs((c >> 8 & 0xFF) - bgG)
                    + Math.abs((c & 0xFF) - bgB);
        }
        // This compares the mean absolute channel difference with 16. A border averaging 20 levels
        // off its mean colour per channel is treated as busy and rejected.
        if (deviation / (count * 3d) > 16) {
            return null; // border is not a uniform background
        }
        int lit = 0;
        for (int i = 0; i < pixels.length; i++) {
            // Each pixel's distance from the background maps to t = (distance − 40) / 60. A
            // distance of 40 or less becomes fully transparent, 100 or more fully opaque, and 70
            // gives t = 0.5.
            int c = pixels[i];
            // Euclidean RGB distance with an anti-alias ramp, then smoothstep.
            float t = (float) ((Math.sqrt(((c >> 16 & 0xFF) - bgR) * ((c >> 16 & 0xFF) - bgR)
                    + ((c >> 8 & 0xFF) - bgG) * ((c >> 8 & 0xFF) - bgG)
                    + ((c & 0xFF) - bgB) * ((c & 0xFF) - bgB)) - 40) / 60f);
            float alpha;
            if (t <= 0f) {
                pixels[i] = 0;
                continue;
            }
            if (t > 1f) {
                t = 1f;
            }
            // Smoothstep 3t² − 2t³ flattens both ends of the ramp: t = 0.25 gives about 0.16, and
            // t = 0.5 stays 0.5.
            alpha = t * t * (3f - 2f * t);
            // Only pixels past half alpha count as lit, so a pixel at exactly 0.5 does not.
            lit += alpha > 0.5f ? 1 : 0;
            pixels[i] = Math.round(alpha * 250f) << 24 | 0xFFFFFF; // faintly translucent white
        }
        // On a 400×200 tile (80,000 pixels) the matte is kept only with between 800 and 48,000 lit
        // pixels.
        float share = (float) lit / pixels.length;
        if (share < 0.01f || share > 0.60f) {
            return null; // degenerate matte (almost empty or crowding the tile)
        }
        // The scratch bitmap is overwritten with the matte only now; on rejection it is simply
        // dropped.
        scratch.setPixels(pixels, 0, width, 0, 0, width, height);
        return scratch;
    }

    /** Input source tile: glyph, bold source name and a LIVE pill. */
    static Painter input(Context context, String name) {
        return (canvas, width, height) -> {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Names beginning with HDMI get the HDMI glyph and every other name gets the AV glyph;
            // the prefix match is case-sensitive.
            Drawable glyph = context.getDrawable(name.startsWith("HDMI") ? R.drawable.ic_hdmi : R.drawable.ic_av).mutate();
            glyph.setTint(0xFFFFFFFF);
            int size = Math.round(height * 0.30f);
            int x = Math.round(width * 0.09f);
            int y = Math.round(height * 0.22f);
            glyph.setBounds(x, y, x + size, y + size);
            glyph.draw(canvas);
            Paint word = new Paint(Paint.ANTI_ALIAS_FLAG);
            word.setTypeface(Ui.heavy);
            word.setTextSize(height * 0.20f);
            word.setColor(0xFFFFFFFF);
            word.setLetterSpacing(-0.02f);
            // The name's baseline sits at 80% of the height, left-aligned with the glyph at 9% of
            // the width.
            canvas.drawText(name, x, height * 0.80f, word);
            Paint pill = new Paint(Paint.ANTI_ALIAS_FLAG);
            pill.setTypeface(Ui.bold);
            pill.setTextSize(height * 0.085f);
            pill.setLetterSpacing(0.18f);
            // The pill is the text width plus 8% of the height of padding on each side, with the
            // text starting one padding in. It is right-aligned with a 6% margin, and the text
            // baseline sits at 72% of the pill height.
            float pillWidth = pill.measureText("LIVE") + height * 0.16f;
            float pillHeight = height * 0.15f;
            float pillX = width - pillWidth - width * 0.06f;
            float pillY = height * 0.10f;
            paint.setColor(0xFF4C99CA);
            canvas.drawRoundRect(pillX, pillY, pillX + pillWidth, pillY + pillHeight,
                    pillHeight / 2f, pillHeight / 2f, paint);
            pill.setColor(0xFFFFFFFF);
            canvas.drawText("LIVE", pillX + height * 0.08f, pillY + pillHeight * 0.72f, pill);
        };
    }

    /**
     * A dark base is drawn first, then the banner is scaled by the larger ratio to cover the tile,
     * centred, with the overflow cropped. A 320×180 banner on a 400×300 tile scales by about 1.667
     * to 533×300, with left at −66. Bounds are set on the given drawable itself.
     */
    private static void banner(Canvas canvas, Drawable banner, int width, int height) {
        canvas.drawColor(0xFF1E1C1A);
        int bannerWidth = banner.getIntrinsicWidth();
        int bannerHeight = banner.getIntrinsicHeight();
        if (bannerWidth > 0 && bannerHeight > 0) {
            float scale = Math.max(width / (float) bannerWidth, height / (float) bannerHeight);
            int bw = Math.round(bannerWidth * scale);
            int bh = Math.round(bannerHeight * scale);
            int left = (width - bw) / 2;
            int top = (height - bh) / 2;
            banner.setBounds(left, top, left + bw, top + bh);
        } else {
            // A drawable reporting no positive intrinsic size is stretched to the tile instead.
            banner.setBounds(0, 0, width, height);
        }
        banner.draw(canvas);
    }

    /**
     * The accent-derived diagonal gradient fills the whole tile first, so a null icon still leaves
     * a filled tile.
     */
    private static void icon(Canvas canvas, Drawable icon, int accent, int width, int height) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(0, 0, width * 0.6f, height,
                Ui.mix(accent, 0xFF000000, 0.35f), Ui.mix(accent, 0xFF000000, 0.80f),
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        if (icon == null) {
            return;
        }
        int size = Math.round(height * 0.58f);
        // The icon is a centred square 58% of the height. Unlike mark and launch, the bounds are
        // set on the passed drawable itself, not on a copy.
        icon.setBounds((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2);
        icon.draw(canvas);
    }
}
