/*
 * Shows three photo panes that change their pictures one at a time with a page-fold animation.
 * start builds a deck of wallpapers from the user's own photos, then the shuffled daily picks,
 * then the shuffled built-in set, and asks each pane for a first photo. Decoding runs on one
 * worker thread, and results are assigned on the main thread; a result is dropped if the
 * generation counter has moved on or the scene has stopped. onDraw drives the whole cycle: it
 * starts turns, advances folds and schedules its own next frame while running.
 */
package app.aura.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * THE MOSAIC — three panes, each showing a photo. In turn, each pane FOLDS
 * over like a page of a photo book to reveal the next photograph.
 *
 * <p>Photos are decoded on a single worker thread and handed to the panes on
 * the main thread.
 */
final class Mosaic extends Scene {

    /**
     * One whole fold: the first half closes the old photo and the second half opens the new one.
     */
    private static final long FOLD_MS = 1100L;
    /**
     * Time between turns, so with three panes each pane is asked for a new photo at most once
     * every 21 seconds.
     */
    private static final long TURN_MS = 7000L;

    private long nextTurn;
    private long started;
    /**
     * Incremented by both start and stop, so a decode started before either call is recycled when
     * it arrives.
     */
    private int generation;
    /**
     * Counts turns; taken modulo the pane count, it picks which pane turns next.
     */
    private int turn;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Large left pane, top right, bottom right — also the order the panes turn in. */
    private final Tile[] tiles = { new Tile(), new Tile(), new Tile() };

    private final Paint pic = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Camera camera = new Camera();
    private final Matrix fold = new Matrix();
    private boolean running;

    Mosaic(Context context) {
        super(context);
        setBackgroundColor(0xFF050608);
    }

    @Override void start() {
        running = true;
        generation++;
        started = SystemClock.uptimeMillis();
        // The first turn comes 4 seconds after start rather than a full TURN_MS later.
        nextTurn = started + 4_000L;
        deck.clear();
        Context context = getContext();
        deck.addAll(Mine.walls(context));
        // Own photos first, then the daily picks, then the built-in collection.
        List<Backdrop.Wallpaper> daily = Daily.walls(context);
        List<Backdrop.Wallpaper> builtIn = builtIn(context);
        Collections.shuffle(daily);
        Collections.shuffle(builtIn);
        deck.addAll(daily);
        deck.addAll(builtIn);
        // Dealing restarts from the head of the freshly built deck.
        dealt = 0;
        layout(getWidth(), getHeight());
        // Before the first layout the width is zero, so the whole of start is posted to run again
        // once the view has a size.
        if (getWidth() == 0) { post(this::start); return; }
        // Passing first as true puts each result straight into now, with no fold.
        for (Tile tile : tiles) load(tile, true);
        invalidate();
    }

    @Override void stop() {
        running = false;
        // Any decode still in flight now sees a changed generation and recycles its own bitmap.
        generation++;
        // Bitmaps are recycled on the main thread, where they are also assigned.
        main.post(() -> {
            for (Tile tile : tiles) {
                if (tile.now != null) tile.now.recycle();
                if (tile.next != null) tile.next.recycle();
                tile.now = tile.next = null;
            }
        });
    }

    private final List<Backdrop.Wallpaper> deck = new ArrayList<>();
    private int dealt;

    /** Built-in wallpapers listed in the asset manifest. */
    private static List<Backdrop.Wallpaper> builtIn(Context context) {
        List<Backdrop.Wallpaper> out = new ArrayList<>();
        try (InputStream in = context.getAssets().open("wallpapers/wallpapers.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) > 0) buffer.write(chunk, 0, read);
            JSONArray manifest = new JSONArray(new String(buffer.toByteArray(), "UTF-8"));
            // Each manifest entry becomes one Wallpaper through its JSONObject constructor.
            for (int i = 0; i < manifest.length(); i++) out.add(new Backdrop.Wallpaper(manifest.getJSONObject(i)));
        } catch (Exception ignored) { /* no manifest: no built-in wallpapers */ }
        return out;
    }

    private void layout(int width, int height) {
        // Sizes scale from a 720-pixel-high reference; at 1280x720 the margin is 48 and the gap
        // 12, so the left pane spans 48 to 774.64 across, and the right panes are 306 high each,
        // at 48 to 354 and 366 to 672.
        float scale = height / 720f, margin = 48f * scale, gap = 12f * scale;
        tiles[0].box.set(margin, margin, margin + (width - 2 * margin - gap) * 0.62f, height - margin);
        float split = margin + (width - 2 * margin - gap) * 0.62f + gap;
        tiles[1].box.set(split, margin, width - margin, margin + (height - 2 * margin - gap) / 2f);
        tiles[2].box.set(split, margin + (height - 2 * margin - gap) / 2f + gap, width - margin, height - margin);
    }

    private void load(Tile tile, boolean first) {
        if (deck.isEmpty()) return; // nothing to show
        // The modulo makes dealing wrap, so the deck repeats in the same order once it is used up.
        int index = dealt++ % deck.size();
        Backdrop.Wallpaper wall = deck.get(index);
        // Pane size and generation are read here on the main thread, before the worker runs.
        int width = Math.round(tile.box.width()), height = Math.round(tile.box.height());
        int gen = generation;
        Context context = getContext().getApplicationContext();
        worker.execute(() -> {
            Bitmap decoded = decode(context, wall, width, height);
            main.post(() -> {
                // A failed decode leaves the pane as it is, with foldAt still -1, so its next turn
                // tries another photo.
                if (decoded == null) return;
                if (gen != generation || !running) { decoded.recycle(); return; }
                if (first || tile.now == null) {
                    tile.now = decoded;
                    tile.wall = wall;
                    tile.shownAt = SystemClock.uptimeMillis();
                    // Only the large left pane updates the caption.
                    if (tile == tiles[0]) caption(wall);
                } else {
                    tile.next = decoded;
                    tile.nextWall = wall;
                    // Setting foldAt starts the fold on the next frame.
                    tile.foldAt = SystemClock.uptimeMillis();
                }
                invalidate();
            });
        });
    }

    /** Decodes with a power-of-two sample size that keeps the bitmap just above the pane size. */
    private static Bitmap decode(Context context, Backdrop.Wallpaper wall, int width, int height) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            open(context, wall, bounds);
            int sample = 1;
            // Doubles the sample size while the next halving still leaves both sides at least 1.1
            // times the pane; for a 4000x3000 photo and a 727x624 pane, 2 gives 2000x1500 and 4
            // gives 1000x750, both large enough, while 8 gives 500 wide, which is too small, so
            // the sample size is 4.
            while (bounds.outWidth / (sample * 2) >= width * 1.1f
                    && bounds.outHeight / (sample * 2) >= height * 1.1f) sample *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return open(context, wall, options);
        } catch (Exception | OutOfMemoryError broken) {
            return null;
        }
    }

    private static Bitmap open(Context context, Backdrop.Wallpaper wall, BitmapFactory.Options options)
            throws IOException {
        // Files on disk are decoded from their path; all others come from the wallpapers asset
        // folder.
        if (wall.onDisk()) return BitmapFactory.decodeFile(wall.path, options);
        try (InputStream in = context.getAssets().open("wallpapers/" + wall.file)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private void caption(Backdrop.Wallpaper wall) {
        if (listener == null || wall == null) return;
        // With no author, the credit falls back to the license text.
        String credit = wall.author.isEmpty() ? wall.license : "Photo by " + wall.author;
        listener.onStory(wall.mine ? "From your phone" : wall.region.replace(" · ", ", "),
                wall.place.isEmpty() ? "Your photo" : wall.place, "", credit, 14_000L);
    }

    @Override protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        float scale = getHeight() / 720f;

        // Turns happen from the draw loop, one pane per TURN_MS in the fixed left, top-right,
        // bottom-right order. A pane still folding is skipped, and its turn is used up rather than
        // retried; a pane with no photo yet tries the next one.
        if (running && now >= nextTurn) {
            // The next turn is timed from this frame, so a late frame shifts later turns instead
            // of making them catch up.
            nextTurn = now + TURN_MS;
            Tile tile = tiles[turn++ % tiles.length];
            if (tile.foldAt < 0) load(tile, false);
        }

        boolean animating = false;
        for (Tile tile : tiles) {
            if (tile.foldAt >= 0) {
                animating = true;
                // t runs from 0 to 1 over FOLD_MS and then stays clamped at 1.
                float t = Math.min(1f, (now - tile.foldAt) / (float) FOLD_MS);
                // First half closes the old leaf, second opens the new one.
                boolean closing = t < .5f;
                // The angle eases from 0 to 90 degrees, where the old photo is edge-on, then from
                // -90 back to 0, so the new photo swings in from the opposite side.
                float angle = closing ? 90f * Ui.SOFT.getInterpolation(t * 2f)
                        : -90f * (1f - Ui.SOFT.getInterpolation((t - .5f) * 2f));
                draw(canvas, tile, closing ? tile.now : tile.next, angle, now, scale);
                if (t >= 1f) {
                    // The old bitmap is recycled only now, because the closing half still draws
                    // it.
                    if (tile.now != null) tile.now.recycle();
                    tile.now = tile.next;
                    tile.wall = tile.nextWall;
                    tile.next = null;
                    tile.foldAt = -1;
                    // Resetting shownAt restarts the zoom and sway motion for the new photo.
                    tile.shownAt = now;
                    if (tile == tiles[0]) caption(tile.wall);
                }
            } else if (tile.now != null) {
                draw(canvas, tile, tile.now, 0f, now, scale);
            }
        }
        if (running) {
            // Full frame rate while a fold runs; otherwise about 15 frames a second is enough for
            // the slow drift.
            if (animating) postInvalidateOnAnimation(); else postInvalidateDelayed(66);
        }
    }

    /** One pane, optionally rotated about its horizontal center line. */
    private void draw(Canvas canvas, Tile tile, Bitmap bitmap, float angle, long now, float scale) {
        if (bitmap == null) return;
        RectF box = tile.box;
        float seconds = (now - tile.shownAt) / 1000f;
        // Cover-fit scale times a breathing factor between 1.02 and 1.10, with a period of about
        // 57 seconds.
        float zoom = Math.max(box.width() / bitmap.getWidth(), box.height() / bitmap.getHeight())
                * (1.06f + (float) Math.sin(seconds / 9f) * 0.04f);
        // Centred, plus a sideways sway of up to 10 reference pixels with a period of about 82
        // seconds; the vertical position stays centred.
        float driftX = (box.width() - bitmap.getWidth() * zoom) / 2f
                + (float) Math.sin(seconds / 13f) * 10f * scale;
        float driftY = (box.height() - bitmap.getHeight() * zoom) / 2f;
        tile.matrix.setScale(zoom, zoom);
        tile.matrix.postTranslate(box.left + driftX, box.top + driftY);
        // Painting through a shader lets drawRoundRect give the photo rounded corners.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(tile.matrix);
        pic.setShader(shader);

        canvas.save();
        if (angle != 0) {
            camera.save();
            camera.rotateX(angle);
            camera.getMatrix(fold);
            camera.restore();
            // The camera matrix rotates about the origin, so these two translations move the pivot
            // to the pane's centre line.
            fold.preTranslate(-box.centerX(), -box.centerY());
            fold.postTranslate(box.centerX(), box.centerY());
            canvas.concat(fold);
        }
        float radius = 10f * scale;
        canvas.drawRoundRect(box, radius, radius, pic);
        if (angle != 0) { // darken the pane the further it is turned
            // Darkness grows linearly with the angle: alpha 0 at rest, 100 at 45 degrees and 200
            // at 90 degrees.
            shade.setColor(Ui.withAlpha(0xFF000000, Math.round(200 * Math.abs(angle) / 90f)));
            canvas.drawRoundRect(box, radius, radius, shade);
        }
        canvas.restore();
        // Clearing the shader drops the paint's hold on a bitmap that may later be recycled.
        pic.setShader(null);
    }

    /**
     * Panes are laid out again; bitmaps already decoded keep their size and are rescaled as they
     * are drawn.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) { layout(w, h); }

    @Override protected void onDetachedFromWindow() {
        stop();
        // Tasks already queued still run, but their results are recycled because stop changed the
        // generation.
        worker.shutdown();
        super.onDetachedFromWindow();
    }

    /** One pane. */
    private static final class Tile {
        final RectF box = new RectF();
        final Matrix matrix = new Matrix();
        /**
         * now is the photo on show; next holds the incoming photo during a fold.
         */
        Bitmap now, next;
        Backdrop.Wallpaper wall, nextWall;
        /**
         * When the current photo appeared; the zoom and sway are timed from it.
         */
        long shownAt;
        /** Fold start time, or -1 when this pane is at rest. */
        long foldAt = -1;
    }

    /**
     * Always reports true.
     */
    static boolean available() { return true; }
}
