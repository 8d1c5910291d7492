package app.aura.home;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ImageDecoder;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * The wallpaper backdrop.
 *
 *   · Rotates through bundled, daily and own wallpapers with a slow
 *     ken-burns drift and a crossfade between images.
 *   · One Choreographer callback drives all motion: drift, crossfade,
 *     accent blend, intro, parallax, defocus, and registered ticks/mirrors.
 *   · Decoding, blur and softening run on a worker thread.
 */
final class Backdrop extends View implements Choreographer.FrameCallback {

    interface Listener {
        /** Called when a new wallpaper starts showing; immediate when there is no crossfade. */
        void onWallpaperChanged(Wallpaper wall, float lumaTop, float lumaBottom, boolean immediate);
    }

    interface Tick { void onTick(long uptimeMillis); }

    // Crossfade length.
    private static final long FADE_MS = 2800;
    // How long a wallpaper stays before the next one is loaded.
    private static final long SHOW_MS = 8 * 4500;
    // Length of one ken-burns drift.
    private static final long DRIFT_MS = 42000;
    // Parallax ease length.
    private static final long PARALLAX_MS = 950;
    // Intro (zoom-out and fade from black) length.
    private static final long INTRO_MS = 1900;

    private final List<Wallpaper> walls = new ArrayList<>();
    private final List<Wallpaper> builtIn = new ArrayList<>();
    private final SharedPreferences prefs;
    /**
     * -1 never matches a real stamp, so the first scan always runs.
     */
    private long wallStamp = -1; // inventory fingerprint — rescan when it changes
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Random rnd = new Random();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix tmp = new Matrix();
    private final List<View> mirrors = new ArrayList<>(); // views redrawn along with the backdrop
    /**
     * parallaxStart and defocusStart start far in the past, so no ease counts as running at
     * startup.
     */
    private long introStart = -1, parallaxStart = -10_000;
    private float intro = 1f, parallax, parallaxFrom, parallaxTo;
    private float defocus, defocusFrom, defocusTo, steadyDefocus = -1f;
    private long defocusStart = -10_000, defocusMs = 1;
    private int frame;

    private Listener listener;
    private final List<Tick> ticks = new ArrayList<>();
    /**
     * 64 means undimmed; onDraw compares against it to skip rebuilding the filter.
     */
    private int dimLevel = 64;

    private Slide current;   // fully shown (alpha == 1)
    private Slide incoming;  // crossfading in
    private boolean loading, running, stale;
    private int generation, index;
    private String wanted; // path to preview next
    private long nextAt;
    // Accent colour, blended from the old to the new wallpaper during a crossfade.
    private int accent = 0xFF8AA4C8, accentFrom = accent, accentTo = accent;
    private ColorFilter dim;

    /** A wallpaper entry parsed from JSON. */
    static final class Wallpaper {
        final String place, license;
        final String region, line, author, file, path, day, mood;
        final int accent;
        final boolean gif, mine, black;

        Wallpaper(JSONObject o) {
            file = o.optString("file");
            path = o.optString("path");
            day = o.optString("day");
            mine = "mine".equals(o.optString("kind"));
            gif = o.optBoolean("gif");
            black = "black".equals(o.optString("kind"));
            mood = o.optString("mood", "day");
            place = o.optString("place");
            region = o.optString("region");
            line = o.optString("line");
            author = o.optString("author");
            license = o.optString("license");
            int c;
            try { c = Color.parseColor(o.optString("accent", "#8AA4C8")); }
            catch (IllegalArgumentException ignored) { c = 0xFF8AA4C8; }
            accent = c;
        }

        boolean daily() { return !path.isEmpty() && !mine; }
        boolean onDisk() { return !path.isEmpty(); }
    }

    private static final class Slide {
        Bitmap sharp;
        Bitmap blur;
        Bitmap soft;    // downscaled, softened copy drawn over the image when defocused
        Bitmap steady;  // pre-mixed sharp + soft for the steady defocus level
        BitmapShader blurShader; // cached shader over blur
        Drawable anim; // animated GIF
        ColorFilter animFilter;
        int animAlpha = -1;
        Wallpaper wall;
        final Matrix m = new Matrix();
        float alpha, lumaTop, lumaBottom, s0, s1, x0, x1, y0, y1;
        int sw, sh;
        long start;
    }

    Backdrop(Context context) {
        super(context);
        prefs = context.getSharedPreferences("aura", Context.MODE_PRIVATE);
        try (InputStream in = context.getAssets().open("wallpapers/wallpapers.json")) {
            JSONArray a = new JSONArray(new String(readAll(in), StandardCharsets.UTF_8));
            for (int i = 0; i < a.length(); i++) builtIn.add(new Wallpaper(a.getJSONObject(i)));
        } catch (Exception ignored) { /* fail soft: no bundled wallpapers */ }
        refreshWalls();
        // Resumes one past the saved index; with no saved index this starts at 0.
        index = prefs.getInt("wall", -1) + 1;
    }

    /** Rebuild the pool from settings + the last known download inventory. */
    private void refreshWalls() {
        Context c = getContext();
        boolean daily = Prefs.on(c, "set_daily"), mineOnly = Prefs.on(c, "set_mine_only"),
                black = Prefs.on(c, "set_black");
        // Fingerprint of everything that shapes the pool: both inventory stamps plus the three
        // flags, packed so each flag gets its own low bit. The multiplications can overflow; only
        // equality with the last value matters, so wrapping is harmless.
        long stamp = ((Daily.stamp(c) * 31 + Mine.stamp(c)) * 4 + (daily ? 1 : 0) + (mineOnly ? 2 : 0)) * 2
                + (black ? 1 : 0);
        // An empty pool always rescans, so a failed or empty earlier scan is retried on the next
        // load.
        if (stamp == wallStamp && !walls.isEmpty()) return;
        wallStamp = stamp;
        walls.clear();
        if (black) { // a single black wallpaper
            try {
                walls.add(new Wallpaper(new JSONObject()
                        .put("kind", "black").put("accent", "#5A6A8C")));
            } catch (JSONException ignored) { }
            return;
        }
        // Mine-only mode leaves out daily and bundled wallpapers, unless
        // there are no own pictures at all.
        List<Wallpaper> mine = Mine.walls(c);
        walls.addAll(mine);
        if (mineOnly && !mine.isEmpty()) return;
        if (daily) walls.addAll(Daily.walls(c));
        walls.addAll(builtIn);
    }

    /** Index of an unseen daily wallpaper, else -1. Only the first daily entry is checked. */
    private int fresh() {
        String seen = prefs.getString("daily_seen", "");
        for (int i = 0; i < walls.size(); i++) {
            Wallpaper w = walls.get(i);
            // Only the first daily entry counts: an older or already seen first entry yields -1
            // even if a later daily one is unseen. Days compare as strings, so "day" values must
            // sort lexically in date order.
            if (w.daily()) return w.day.compareTo(seen) > 0 ? i : -1;
        }
        return -1;
    }

    // -- control surface -----------------------------------------------------

    /** Show the wallpaper with this path next. */
    void show(String path) {
        wanted = path;
        // A preview waits for a load or crossfade in progress; step() then loads it at once since
        // wanted is set.
        if (!loading && incoming == null) nextAt = 0;
    }

    /** Force a rescan and move on to the next wallpaper. */
    void reload() {
        wallStamp = -1;
        stale = true;
        skip();
    }

    void setListener(Listener l) { listener = l; }

    void setIntro(boolean on) { if (on) { intro = 0; } }

    /** Plays the intro again from its start; without an image yet, it starts with the first. */
    void restartIntro() {
        intro = 0f;
        introStart = current != null ? SystemClock.uptimeMillis() : -1;
        invalidate();
    }

    void start() {
        if (running) return;
        running = true;
        long now = SystemClock.uptimeMillis();
        if (current == null && !loading) load(index, true);
        else nextAt = wanted != null ? 0 : Math.max(nextAt, now + 6_000); // a wanted preview loads at once
        play(current, true);
        Choreographer.getInstance().postFrameCallback(this);
    }

    void stop() {
        running = false;
        Choreographer.getInstance().removeFrameCallback(this);
        // A crossfade in progress is completed at once.
        if (incoming != null) {
            play(current, false);
            current = incoming;
            current.alpha = 1;
            incoming = null;
            accent = accentTo;
        }
        play(current, false);
    }

    private static void play(Slide s, boolean on) {
        if (s == null || !(s.anim instanceof Animatable)) return;
        if (on) ((Animatable) s.anim).start(); else ((Animatable) s.anim).stop();
    }

    /** Drop the images while stopped under memory pressure; start() loads again. */
    void trim(int level) {
        // Only while stopped and at TRIM_MEMORY_MODERATE or above; a running backdrop keeps its
        // images.
        if (running || level < ComponentCallbacks2.TRIM_MEMORY_MODERATE) return;
        play(current, false);
        current = null;
        incoming = null;
        loading = false;
        generation++;     // orphan any decode in flight
        intro = 0f;       // the next wallpaper plays the intro again
        introStart = -1;
    }

    /** Advance to the next wallpaper now. */
    void skip() {
        if (incoming == null && !loading) nextAt = 0;
    }

    /** Ease the defocus (soft overlay + dim) to {strength} over {ms}.
     *  Re-targeting mid-flight continues from the current value. */
    void setDefocus(float strength, long ms) {
        // Returns only when the same target is already reached; a repeat target mid-ease restarts
        // from the current value.
        if (strength == defocusTo
                && SystemClock.uptimeMillis() - defocusStart >= defocusMs) return;
        defocusFrom = defocus;
        defocusTo = strength;
        defocusMs = Math.max(1, ms);
        defocusStart = SystemClock.uptimeMillis();
        // A zero or negative length jumps at once; defocusMs is kept at least 1 so step() never
        // divides by zero.
        if (ms <= 0) defocus = strength;
        invalidate();
    }

    /** Ease the horizontal pan offset (px) to {t}. */
    void setParallax(float t) {
        parallaxFrom = parallax;
        parallaxTo = t;
        parallaxStart = SystemClock.uptimeMillis();
    }

    int accent() { return accent; }
    int index() { return index; }
    int count() { return walls.size(); }

    /** Whether an image is loaded. */
    boolean hasImage() { return current != null; }

    /** How far the shown image is through its cycle, 0 (fresh) → 1 (finished). */
    float shown() {
        Slide s = incoming != null ? incoming : current;
        return s == null ? 0 : Math.min(1f, (SystemClock.uptimeMillis() - s.start)
                / (float) (SHOW_MS + FADE_MS));
    }

    /** The wallpaper currently visible, or arriving. */
    Wallpaper wallpaper() {
        if (incoming != null) return incoming.wall;
        return current == null ? null : current.wall;
    }

    /** Length of one wallpaper cycle in ms. */
    long cycleMs() { return SHOW_MS + FADE_MS; }

    /** Register a per-frame tick. */
    void addTick(Tick t) { ticks.add(t); }

    /** Redraw this view whenever the backdrop redraws. */
    void addMirror(View v) {
        if (!mirrors.contains(v)) mirrors.add(v);
    }

    void removeMirror(View v) {
        mirrors.remove(v);
    }

    // -- frame clock ----------------------------------------------------------

    @Override public void doFrame(long frameTimeNanos) {
        if (!running) return;
        long now = SystemClock.uptimeMillis();
        // While anything eases, every vsync renders; these are the same conditions step()
        // animates.
        boolean transitioning = incoming != null || intro < 1f
                || now - parallaxStart < PARALLAX_MS || now - defocusStart < defocusMs;
        // Outside transitions only every 4th vsync is rendered; the drift is
        // slow and computed from the clock, so nothing accumulates.
        if (transitioning || ++frame % 4 == 0) {
            step(now);
            invalidate();
            for (int t = 0; t < ticks.size(); t++) ticks.get(t).onTick(now);
            for (int i = 0; i < mirrors.size(); i++) {
                View m = mirrors.get(i);
                if (m.isShown() && m.getAlpha() > 0) m.invalidate();
            }
        }
        // A single wallpaper is not reloaded, unless a preview is wanted or a rescan is pending.
        // Without an image yet, a failed or empty first load is tried again.
        if (incoming == null && !loading && now >= nextAt
                && (walls.size() > 1 || wanted != null || stale || current == null)) {
            load(index + 1, false);
        }
        Choreographer.getInstance().postFrameCallback(this);
    }

    private void step(long now) {
        if (introStart >= 0) {
            intro = Math.min(1f, (now - introStart) / (float) INTRO_MS);
            if (intro >= 1f) introStart = -1;
        }
        if (incoming != null) {
            float t = Math.min(1f, (now - incoming.start) / (float) FADE_MS);
            // Example: t = 0.5 gives alpha 0.5; t = 0.25 gives 0.156, so the fade starts slowly.
            incoming.alpha = t * t * (3f - 2f * t); // smoothstep: slow start/finish, brisk middle
            accent = Ui.mix(accentFrom, accentTo, incoming.alpha);
            if (t >= 1f) {
                play(current, false);
                current = incoming;
                incoming = null;
                current.alpha = 1f;
                accent = accentTo;
                // nextAt counts from the end of the fade, so a wallpaper shows for FADE_MS +
                // SHOW_MS in all.
                nextAt = now + (wanted != null || stale ? 0 : SHOW_MS); // a pending preview or rescan loads at once
            }
        }
        {
            // Cubic ease-out.
            float t = 1f - Math.min(1f, (now - parallaxStart) / (float) PARALLAX_MS),
                    e = 1f - t * t * t;
            parallax = parallaxFrom + (parallaxTo - parallaxFrom) * e;
        }
        {
            float t = Math.min(1f, (now - defocusStart) / (float) defocusMs),
                    e = t * t * (3f - 2f * t);
            defocus = defocusFrom + (defocusTo - defocusFrom) * e;
        }
        place(current, now);
        place(incoming, now);
    }

    /** Linear ken-burns drift from (s0, x0, y0) to (s1, x1, y1), zoomed in
     *  by up to 10% more while the intro plays. */
    private void place(Slide s, long now) {
        if (s == null) return;
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;

        float t = Math.min(1f, (now - s.start) / (float) DRIFT_MS);

        float z = s.s0 + (s.s1 - s.s0) * t;
        float wake = 1f - intro;
        // Example: right at the start of the intro the zoom is 10% larger; halfway through it is
        // 2.5% larger, then it eases to none.
        z *= 1f + 0.10f * wake * wake;

        // Pan is clamped to the overscan so the image always covers the view.
        float ox = s.x0 + (s.x1 - s.x0) * t;
        float oy = s.y0 + (s.y1 - s.y0) * t;
        // Overscan is the half of the extra size beyond the view; since the path keeps z above 1,
        // there is always some room to pan.
        float ovx = (z - 1f) * w / 2, ovy = (z - 1f) * h / 2;
        float tx = Ui.clamp(ox * ovx + parallax, -ovx, ovx);
        float ty = Ui.clamp(oy * ovy, -ovy, ovy);

        // Scale to cover the view (the larger of the two ratios), then apply the zoom, keeping the
        // image centred before the pan.
        float fit = Math.max(w / (float) s.sw, h / (float) s.sh) * z;
        s.m.setScale(fit, fit);
        s.m.postTranslate((w - s.sw * fit) / 2 + tx, (h - s.sh * fit) / 2 + ty);
    }

    private float introAlpha() {
        if (intro >= 1f) return 1f;
        // Example: intro 0.3 gives fade 0.51; from intro about 0.59 on, the image is fully opaque
        // while the zoom still settles.
        float fade = Math.min(1f, intro * 1.7f); // fades in within the first part of the intro
        return fade * fade * (3f - 2f * fade);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        long now = SystemClock.uptimeMillis();
        place(current, now);
        place(incoming, now);
    }

    @Override protected void onDraw(Canvas canvas) {
        float a = introAlpha();
        if (current == null || a < 1f) canvas.drawColor(0xFF000000);
        // Defocus dims the image by up to 30% through a lighting filter.
        int dl = Math.round((1f - defocus * 0.3f) * 64);
        // The filter is rebuilt only when the quantized level changes, not every frame.
        if (dl != dimLevel) {
            dimLevel = dl;
            int v = Math.round(dl * 255 / 64f);
            dim = dl >= 64 ? null : new LightingColorFilter(Color.rgb(v, v, v), 0);
        }
        paint.setColorFilter(dim); // owns the dim — animated slides included
        drawSlide(canvas, current, a);
        drawSlide(canvas, incoming, a);
    }

    void setSteadyDefocus(float strength) { steadyDefocus = strength; }

    private void drawSlide(Canvas canvas, Slide s, float a) {
        if (s == null || s.sharp == null) return;
        // At the steady defocus level, one draw of the pre-mixed image.
        if (s.steady != null && s.anim == null
                && Math.abs(defocus - steadyDefocus) < 0.004f) {
            tmp.set(s.m);
            // steady is downscaled to the screen, so it is scaled back up into bitmap coordinates
            // before s.m applies.
            tmp.preScale(s.sw / (float) s.steady.getWidth(),
                    s.sh / (float) s.steady.getHeight());
            paint.setAlpha(Math.round(255 * s.alpha * a));
            canvas.drawBitmap(s.steady, tmp, paint);
            return;
        }
        // The sharp image is skipped only when fully defocused and a soft copy exists.
        if (defocus < 0.995f || s.soft == null) {
            int alpha = Math.round(255 * s.alpha * a);
            if (s.anim != null) {
                // Alpha and filter are only set when they change.
                if (alpha != s.animAlpha) { s.animAlpha = alpha; s.anim.setAlpha(alpha); }
                // Identity comparison is enough because dim is only replaced when the level
                // changes.
                if (dim != s.animFilter) s.anim.setColorFilter(s.animFilter = dim);
                canvas.save();
                canvas.concat(s.m);
                s.anim.draw(canvas);
                canvas.restore();
            } else {
                paint.setAlpha(alpha);
                canvas.drawBitmap(s.sharp, s.m, paint);
            }
        }
        // Soft copy drawn over the image with alpha scaled by defocus.
        if (defocus > 0.005f && s.soft != null) {
            tmp.set(s.m);
            tmp.preScale(s.sw / (float) s.soft.getWidth(), s.sh / (float) s.soft.getHeight());
            paint.setAlpha(Math.round(255 * s.alpha * a * defocus));
            canvas.drawBitmap(s.soft, tmp, paint);
        }
    }

    /** Draw the pre-blurred image offset by (x, y), matching the backdrop's pose. */
    void drawBlur(Canvas canvas, float x, float y, Paint p) {
        float a = introAlpha();
        blurSlide(canvas, current, x, y, p, a);
        blurSlide(canvas, incoming, x, y, p, a);
    }

    /** Like drawBlur, filled into a rounded rect with corner radius {rx}. */
    void drawBlurRound(Canvas canvas, RectF bounds, float rx, float x, float y,
                       Paint p) {
        float a = introAlpha();
        blurRound(canvas, current, bounds, rx, x, y, p, a);
        blurRound(canvas, incoming, bounds, rx, x, y, p, a);
        p.setShader(null); // hand the paint back without the shader
    }

    private void blurRound(Canvas canvas, Slide s, RectF bounds, float rx, float x, float y,
                           Paint p, float a) {
        if (s == null || s.blur == null) return;
        if (s.blurShader == null) {
            s.blurShader = new BitmapShader(s.blur, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
        tmp.set(s.m);
        tmp.preScale(s.sw / (float) s.blur.getWidth(), s.sh / (float) s.blur.getHeight());
        // The shader matrix is built exactly as blurSlide builds its draw matrix, so the rounded
        // and plain blur line up pixel for pixel.
        tmp.postTranslate(-x, -y); // same content origin as drawBlur
        s.blurShader.setLocalMatrix(tmp);
        p.setShader(s.blurShader);
        p.setAlpha(Math.round(255 * s.alpha * a));
        canvas.drawRoundRect(bounds, rx, rx, p);
    }

    private void blurSlide(Canvas canvas, Slide s, float x, float y, Paint p, float a) {
        if (s == null || s.blur == null) return;
        tmp.set(s.m);
        tmp.preScale(s.sw / (float) s.blur.getWidth(), s.sh / (float) s.blur.getHeight());
        tmp.postTranslate(-x, -y);
        p.setAlpha(Math.round(255 * s.alpha * a));
        canvas.drawBitmap(s.blur, tmp, p);
    }

    // -- wallpaper deal -------------------------------------------------------

    // Upper bound of the recently shown list; smaller pools use half their size.
    private static final int RECENT_MAX = 12;

    private static String key(Wallpaper w) {
        return w.onDisk() ? w.path : w.black ? "black" : w.file;
    }

    private int deal() {
        int n = walls.size();
        Map<String, Integer> byKey = new HashMap<>();
        for (int i = 0; i < n; i++) byKey.put(key(walls.get(i)), i);

        String[] saved = TextUtils.split(prefs.getString("wall_deck", ""), "\n");
        Set<String> known = new HashSet<>(Arrays.asList(
                TextUtils.split(prefs.getString("wall_known", ""), "\n")));
        List<String> deck = new ArrayList<>();
        for (String k : saved) if (byKey.containsKey(k)) deck.add(k);
        List<String> recent = new ArrayList<>();
        for (String k : TextUtils.split(prefs.getString("wall_recent", ""), "\n")) {
            if (byKey.containsKey(k)) recent.add(k);
        }

        // New wallpapers enter the remaining deck at a random position.
        for (String k : byKey.keySet()) {
            if (!known.contains(k)) {
                // rnd.nextInt(size + 1) allows the end position too, so a new key can also land
                // last.
                deck.add(rnd.nextInt(deck.size() + 1), k);
                known.add(k);
            }
        }

        // Prefer the first deck entry whose mood suits the time of day; if
        // none does, deal a fresh shuffled deck with recent ones at the end.
        Sun.Phase phase = Sun.phase(System.currentTimeMillis());
        int pick = suiting(deck, byKey, phase);
        if (pick < 0) {
            deck.clear();
            // recent keeps its order, oldest first, so after the shuffle the most recently shown
            // wallpaper sits at the very end of the new deck.
            for (String k : byKey.keySet()) if (!recent.contains(k)) deck.add(k);
            Collections.shuffle(deck, rnd);
            deck.addAll(recent);
            known.clear();
            known.addAll(byKey.keySet());
            pick = suiting(deck, byKey, phase);
            if (pick < 0) pick = 0; // nothing suits: take the top
        }

        // Move the picked wallpaper to the recent tail before persisting.
        String picked = deck.remove(pick);
        recent.remove(picked);
        recent.add(picked);
        // Example: a pool of 10 keeps the last 5 recent; a pool of 30 keeps 12; a pool of 1 keeps
        // 1, so recent never grows past half the pool.
        int cap = Math.max(1, Math.min(RECENT_MAX, n / 2)); // leave ≥half the pool eligible
        while (recent.size() > cap) recent.remove(0);

        prefs.edit()
                .putString("wall_deck", TextUtils.join("\n", deck))
                .putString("wall_known", TextUtils.join("\n", known))
                .putString("wall_recent", TextUtils.join("\n", recent))
                .apply();
        // Keys come from byKey, so this never unboxes null. Duplicate keys map to the last index
        // with that key.
        return byKey.get(picked);
    }

    /** First deck entry that suits the phase, or -1. */
    private int suiting(List<String> deck, Map<String, Integer> byKey, Sun.Phase phase) {
        for (int i = 0; i < deck.size(); i++) {
            Wallpaper w = walls.get(byKey.get(deck.get(i)));
            // Own and daily pictures (on disk) and the black wallpaper suit every phase; only
            // bundled entries are filtered by mood.
            if (w.onDisk() || w.black || Sun.suits(w.mood, phase)) return i;
        }
        return -1;
    }

    private void load(int i, boolean immediate) {
        refreshWalls(); // cheap no-op unless the inventory changed
        if (walls.isEmpty()) { nextAt = SystemClock.uptimeMillis() + 5_000; return; }
        loading = true;
        stale = false;

        // An unseen daily wallpaper goes first, unless a preview is wanted.
        int pending = wanted != null ? -1 : fresh();
        int pick = -1;
        // No break: if several entries share the wanted path, the last one wins.
        for (int k = 0; wanted != null && k < walls.size(); k++) {
            if (wanted.equals(walls.get(k).path)) pick = k;
        }
        wanted = null;
        if (pick < 0) pick = pending >= 0 ? pending : deal();
        // Marked as seen when the load starts, not when it succeeds; a failed decode does not
        // bring the daily wallpaper back first.
        if (pending >= 0) prefs.edit().putString("daily_seen", walls.get(pending).day).apply();
        final int indexFinal = pick;

        int gen = generation;
        Wallpaper wall = walls.get(pick);
        // Decoding runs on the single io thread, so loads are serialized; results are applied only
        // on the main thread.
        io.execute(() -> {
            Slide slide = decode(wall);
            main.post(() -> {
                // trim() bumps generation, so a decode that finishes after a trim is dropped and
                // loading stays as trim left it.
                if (gen != generation) return; // a trim cancelled this load
                loading = false;
                index = indexFinal;
                if (slide == null) {
                    // A failed decode retries five seconds later with the next pick; index still
                    // advances so the same entry is not retried at once.
                    nextAt = SystemClock.uptimeMillis() + 5_000;
                    return;
                }
                prefs.edit().putInt("wall", indexFinal).apply();
                begin(slide);
            });
        });
    }

    private void begin(Slide slide) {
        long now = SystemClock.uptimeMillis();
        slide.start = now;
        path(slide);
        boolean first = current == null;
        if (first) {
            slide.alpha = 1f;
            current = slide;
            accentFrom = accentTo = accent = slide.wall.accent;
            nextAt = now + (wanted != null || stale ? 0 : SHOW_MS); // a pending preview or rescan loads at once
            // The intro starts once the first image is there.
            if (intro < 1f) introStart = now;
        } else {
            slide.alpha = 0f;
            incoming = slide;
            accentFrom = accent;           // blend starts from where we are,
            accentTo = slide.wall.accent;  // never snaps
        }
        place(slide, now);

        if (running) play(slide, true);

        if (listener != null) {
            listener.onWallpaperChanged(slide.wall, slide.lumaTop, slide.lumaBottom, first);
        }
        invalidate();
    }

    /**
     * Random ken-burns path: zoom in or out by 8–12% from a base of 1.05–1.08,
     * panning from one side toward the other.
     */
    private void path(Slide s) {
        boolean zoomIn = rnd.nextBoolean();
        float z = 1.05f + rnd.nextFloat() * 0.03f, du = 0.08f + rnd.nextFloat() * 0.04f;
        // Either zooms from z to z + du or back, so scale stays in 1.05 to 1.20 and stays above 1.
        s.s0 = zoomIn ? z : z + du;
        s.s1 = zoomIn ? z + du : z;
        s.x0 = rnd.nextFloat() * 1.6f - 0.8f;
        // Example: x0 = 0.6 gives x1 in -0.3 to -0.8, so the pan always crosses the centre.
        s.x1 = -Math.signum(s.x0) * (0.3f + rnd.nextFloat() * 0.5f); // pan toward the other side
        s.y0 = rnd.nextFloat() - 0.5f;
        s.y1 = rnd.nextFloat() - 0.5f;
    }

    // -- decode + blur (worker thread) ----------------------------------------

    /** The black wallpaper: black with a faint radial glow from above the
     *  top left, synthesized at decode time. */
    private static Bitmap blackWall() {
        final int w = 640, h = 360;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(0xFF000000);
        Paint p = new Paint(Paint.DITHER_FLAG);
        p.setShader(new RadialGradient(w * 0.22f, h * -0.1f, w * 0.85f,
                new int[] { 0xFF101827, 0xFF06080E, 0xFF000000 },
                new float[] { 0f, 0.5f, 1f }, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, p);
        return b;
    }

    private Slide decode(Wallpaper wall) {
        if (wall.black) {
            Bitmap b = blackWall();
            Slide slide = new Slide();
            slide.wall = wall;
            slide.sharp = b;
            slide.sw = b.getWidth();
            slide.sh = b.getHeight();
            slide.blur = blur(b);
            // The blur and soft copies reuse or derive from the small synthetic bitmap; no file is
            // read.
            slide.soft = b; // the gradient is already soft
            slide.lumaTop = slide.lumaBottom = 0f;
            return slide;
        }
        try (InputStream in = wall.onDisk()
                ? new FileInputStream(wall.path)
                : getContext().getAssets().open("wallpapers/" + wall.file)) {
            Bitmap b = BitmapFactory.decodeStream(in);
            if (b == null) return null;
            // Upload here so the first draw on the UI thread does not stall.
            b.prepareToDraw(); // upload off the UI thread
            Slide slide = new Slide();
            slide.wall = wall;
            slide.sharp = b;
            slide.sw = b.getWidth();
            slide.sh = b.getHeight();
            // ImageDecoder needs API 28; below that the still image shows.
            if (wall.gif && Build.VERSION.SDK_INT >= 28) {
                slide.anim  = gif(wall.path, slide.sw, slide.sh);
                // Drawn in bitmap coordinates, like the still image.
                if (slide.anim != null) slide.anim.setBounds(0, 0, slide.sw, slide.sh);
            }

            slide.blur = blur(b);

            slide.soft = soften(b);

            // Pre-mixed image for the steady defocus level; null on OOM.
            if (slide.anim == null && steadyDefocus > 0f) {
                slide.steady = mix(b, slide.soft, steadyDefocus);
            }

            // Mean luma of the top-left area and the bottom band of the blur.
            slide.lumaTop = luma(slide.blur, 0, 0, 0.62f, 0.66f);
            slide.lumaBottom = luma(slide.blur, 0, 0.6f, 1, 1);
            return slide;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /** Animated GIF via ImageDecoder, downscaled at decode time to cover the
     *  view (or the screen while the view has no size), never upscaled.
     *  Null on failure; callers keep the static bitmap. */
    private Drawable gif(String path, int sw, int sh) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int assumedW = getWidth() > 0 ? getWidth() : dm.widthPixels;
        int assumedH = getHeight() > 0 ? getHeight() : dm.heightPixels;
        try {
            return ImageDecoder.decodeDrawable(ImageDecoder.createSource(new File(path)),
                    (d, i, s) -> {
                        // Cover scale: the larger ratio so the GIF still fills the view; only
                        // shrinks, never enlarges.
                        float sc = Math.max(assumedW / (float) sw, assumedH / (float) sh);
                        if (sc < 1f) {
                            d.setTargetSize(Math.max(1, Math.round(sw * sc)),
                                    Math.max(1, Math.round(sh * sc)));
                        }
                    });
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /** Bake `base` with `over` at strength `a` into one bitmap, downscaled to
     *  the screen footprint. Null on OOM. */
    private Bitmap mix(Bitmap base, Bitmap over, float a) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int longEdge = Math.max(dm.widthPixels, dm.heightPixels),
                shortEdge = Math.min(dm.widthPixels, dm.heightPixels);
        float sc = Math.min(1f, Math.max(longEdge / (float) base.getWidth(),
                shortEdge / (float) base.getHeight()));
        int w = Math.max(1, Math.round(base.getWidth() * sc)),
                h = Math.max(1, Math.round(base.getHeight() * sc));
        try {
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            Rect full = new Rect(0, 0, w, h);
            canvas.drawBitmap(base, null, full, p);
            p.setAlpha(Math.round(255 * a));
            canvas.drawBitmap(over, null, full, p);
            b.prepareToDraw();
            return b;
        } catch (OutOfMemoryError ignored) {
            return null;
        }
    }

    /**
     * Strong blur: downscale to a quarter, then to 128×72, then three
     * separable box-blur passes of radius 4.
     */
    static Bitmap blur(Bitmap source) {
        Bitmap b = Bitmap.createScaledBitmap(source,
                Math.max(1, source.getWidth() / 4), Math.max(1, source.getHeight() / 4), true);
        // The quarter step first keeps filtering smooth for large sources; the result is 128×72
        // whatever the aspect ratio.
        b = Bitmap.createScaledBitmap(b, 128, 72, true);

        int w = b.getWidth(), h = b.getHeight();
        int[] in = new int[w * h], tmp = new int[w * h];
        b.getPixels(in, 0, w, 0, 0, w, h);
        for (int i = 0; i < 3; i++) {
            boxBlur(in, tmp, w, h, 4, true);
            boxBlur(tmp, in, w, h, 4, false);
        }
        return Bitmap.createBitmap(in, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Light blur: downscale to 512×288, then three separable box-blur
     *  passes of radius 1. */
    static Bitmap soften(Bitmap source) {
        // Fixed 512×288 regardless of the source; drawing scales it back via sw/sh.
        Bitmap b = Bitmap.createScaledBitmap(source, 512, 288, true);
        int w = b.getWidth(), h = b.getHeight();
        int[] in = new int[w * h], tmp = new int[w * h];
        b.getPixels(in, 0, w, 0, 0, w, h);
        for (int i = 0; i < 3; i++) {
            boxBlur(in, tmp, w, h, 1, true);
            boxBlur(tmp, in, w, h, 1, false);
        }
        return Bitmap.createBitmap(in, w, h, Bitmap.Config.ARGB_8888);
    }

    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        // Edges are clamped, so edge pixels repeat rather than darken.
        int len = horizontal ? w : h, lines = horizontal ? h : w, size = r * 2 + 1;
        for (int l = 0; l < lines; l++) {
            int sr = 0, sg = 0, sb = 0;
            for (int i = -r; i <= r; i++) {
                int c = src[at(l, Math.max(0, Math.min(len - 1, i)), w, horizontal)];
                sr += (c >> 16) & 0xff; sg += (c >> 8) & 0xff; sb += c & 0xff;
            }
            for (int p = 0; p < len; p++) {
                dst[at(l, p, w, horizontal)] = 0xff000000
                        | ((sr / size) << 16) | ((sg / size) << 8) | (sb / size);
                // The window slides: drop the pixel leaving on the left, add the one entering on
                // the right.
                int out = src[at(l, Math.max(0, p - r), w, horizontal)];
                int inc = src[at(l, Math.min(len - 1, p + r + 1), w, horizontal)];
                sr += ((inc >> 16) & 0xff) - ((out >> 16) & 0xff);
                sg += ((inc >> 8) & 0xff) - ((out >> 8) & 0xff);
                sb += (inc & 0xff) - (out & 0xff);
            }
        }
    }

    private static int at(int line, int pos, int w, boolean horizontal) {
        return horizontal ? line * w + pos : pos * w + line;
    }

    /** Mean perceptual luma (0 = black, 1 = white) of a pixel rect (fractions). */
    private static float luma(Bitmap b, float l, float t, float r, float bo) {
        int x0 = (int) (l * b.getWidth()), x1 = (int) (r * b.getWidth());
        int y0 = (int) (t * b.getHeight()), y1 = (int) (bo * b.getHeight());
        double sum = 0;
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++, n++) {
                int c = b.getPixel(x, y);
                // Rec. 709 luma weights; result is divided by 255 into 0..1.
                sum += ((c >> 16) & 0xff) * 0.2126 + ((c >> 8) & 0xff) * 0.7152
                        + (c & 0xff) * 0.0722;
            }
        // An empty rect gives mid-grey 0.5 rather than dividing by zero.
        return n == 0 ? 0.5f : (float) (sum / n / 255);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Stops on -1 at end of stream; a read of 0 would also stop.
        for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
        return out.toByteArray();
    }
}
