package app.aura.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The wind, as it is blowing right now, around the viewer's location.
 *
 * <p>The map is drawn on the device from bundled land and border rings. On top of it,
 * a few thousand streamlines are carried along by a wind field fetched from Open-Meteo,
 * sampled on a grid every few degrees and interpolated in between.</p>
 *
 * <p>The field is cached at the resolution it is fetched at and refreshed an hour at a
 * time.</p>
 */
final class Wind extends Scene {

    private static final double STEP = 3.0;  // degrees between sampled wind vectors
    private static final long FRESH_MS = 60 * 60_000L;
    private static final long STORY_MS = 40_000;
    // degrees of longitude the map shows
    private static final double SPAN_LON = 46.0;
    private static final String UA = "AuraTV/7.4 (open-source Android TV home screen; live wind screensaver)";
    private volatile long fetchedAt;

    // one colour per speed bucket: under 10, under 25 and faster, in km/h
    private static final int[] COLOURS = {0xFF3FD2D0, 0xFFB4F0DC, 0xFFFFD08A};
    private static final int BUCKETS = 3;
    private static final int N = 2400;
    private static final int TRAIL = 10;

    private static float[][] land, borders;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Random rnd = new Random();

    private final float[] px = new float[N * TRAIL], py = new float[N * TRAIL];
    private final float[] life = new float[N], speed = new float[N];
    // one segment list per speed bucket and trail position
    private final float[][] seg = new float[BUCKETS * TRAIL][];
    private final int[] segN = new int[BUCKETS * TRAIL];

    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG),
            plain = new Paint(Paint.FILTER_BITMAP_FLAG),
            dot = new Paint(Paint.ANTI_ALIAS_FLAG), text = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap map;
    private int generation;
    private boolean running;

    // the visible area, in geographic coordinates
    private double lon0, lat0, lonSpan, latSpan;
    private long started, storyAt;
    private int storyN;

    // the wind field, indexed by grid cell. Swapped whole when a refresh lands
    private volatile float[][] uComp, vComp; // km/h east, km/h north

    Wind(Context context) {
        super(context);
        setBackgroundColor(0xFF03060D);
        line.setStrokeCap(Paint.Cap.ROUND);
        text.setColor(0xFFFFFFFF);
        text.setTypeface(Ui.medium);
        for (int i = 0; i < seg.length; i++) seg[i] = new float[N * 4];
    }

    // a recently cached field, or a network to fetch one
    static boolean available(Context context) {
        // A field cached within six hours is usable offline.
        boolean mapped = System.currentTimeMillis() - Prefs.device(context).getLong("wind_at", 0) < 6 * 60 * 60_000L;
        return mapped || Compat.online(Compat.svc(context, ConnectivityManager.class));
    }

    @Override
    void start() {
        running = true;
        generation++;
        started = SystemClock.uptimeMillis();
        final int w = getWidth(), h = getHeight();
        // Before layout the view has no size. Start is retried on the next frame.
        if (w == 0) {
            post(this::start);
            return;
        }
        double lat = Sun.lat(), lon = Sun.lon();
        lonSpan = SPAN_LON;
        // Degrees of latitude are scaled by cos(lat) so the map keeps its proportions. At
        // 1920x1080 and latitude 0 the view spans 46 by about 25.9 degrees. At latitude 60 it
        // spans about 12.9 degrees.
        latSpan = SPAN_LON * h / w * Math.cos(Math.toRadians(lat));
        lon0 = lon - lonSpan / 2;
        // This puts the viewer 66% of the way up from the bottom edge, in the upper third of the
        // screen.
        lat0 = lat - latSpan * 0.66;
        for (int i = 0; i < N; i++) spawn(i, true);

        // the map and the cached field are prepared on the worker, the finished bitmap is
        // handed back to the main thread, and a fetch follows when the field is stale
        final int generation = this.generation;
        // The application context is used so the worker task does not hold on to the view's
        // context.
        final Context app = getContext().getApplicationContext();
        worker.execute(() -> {
            Bitmap drawn = paintMap(app, w, h);
            restore(app);
            main.post(() -> {
                // A bitmap finished for an older generation, or after stop, is recycled instead of
                // shown.
                if (generation != this.generation || !running) drawn.recycle();
                else {
                    map = drawn;
                    story();
                    invalidate();
                }
            });
            // The fetch runs on the worker after the map is handed over, so the map appears
            // without waiting for the network.
            if (System.currentTimeMillis() - fetchedAt > FRESH_MS) fetch(app, generation);
        });
        invalidate();
    }

    @Override
    void stop() {
        running = false;
        // Bumping the generation makes every pending callback of the previous run drop its result;
        // the queued retry and refresh go, so they don't hold the view.
        generation++;
        main.removeCallbacksAndMessages(null);
        main.post(() -> {
            // Posted to the main thread so the bitmap is never recycled while onDraw uses it.
            if (map != null) map.recycle();
            map = null;
        });
    }

    private int cols() {
        // Rounding up and adding one makes the grid reach both edges. 46 / 3 = 15.33 gives 17
        // columns.
        return (int) Math.ceil(lonSpan / STEP) + 1;
    }

    private int rows() {
        return (int) Math.ceil(latSpan / STEP) + 1;
    }

    // the cached field, used only if it was fetched for the same view
    private void restore(Context context) {
        SharedPreferences prefs = Prefs.device(context);
        try {
            // The default of 999 never matches a real coordinate. The 0.01 tolerance absorbs float
            // rounding of the stored origin.
            if (Math.abs(prefs.getFloat("wind_lon0", 999) - lon0) > 0.01
                    || Math.abs(prefs.getFloat("wind_lat0", 999) - lat0) > 0.01) return;
            JSONArray flat = new JSONArray(prefs.getString("wind_field", "[]"));
            int rows = rows(), cols = cols();
            // A cache from a view of a different size has a different cell count and is rejected
            // here.
            if (flat.length() != rows * cols * 2) return;
            float[][] u = new float[rows][cols], v = new float[rows][cols];
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < cols; c++) {
                    // The layout is row-major with u and v interleaved, the same order fetch
                    // writes in.
                    u[r][c] = (float) flat.getDouble((r * cols + c) * 2);
                    v[r][c] = (float) flat.getDouble((r * cols + c) * 2 + 1);
                }
            uComp = u;
            vComp = v;
            fetchedAt = prefs.getLong("wind_at", 0);
        } catch (JSONException ignored) {
            // an unreadable cache leaves the field empty until the next fetch
        }
    }

    private void fetch(Context context, final int generation) {
        final int rows = rows(), cols = cols(), total = rows * cols;
        final float[][] u = new float[rows][cols], v = new float[rows][cols];

        // cells are requested in batches of coordinates per call
        int batch = 80;
        try {
            for (int c = 0; c < total; c += batch) {
                StringBuilder lats = new StringBuilder(), lons = new StringBuilder();
                for (int i = c, n = Math.min(total, c + batch); i < n; i++) {
                    if (i > c) {
                        lats.append(',');
                        lons.append(',');
                    }
                    // Cell i lies in row i / cols and column i % cols, matching the cache layout.
                    lats.append(String.format(Locale.ROOT, "%.1f", lat0 + (i / cols) * STEP));
                    lons.append(String.format(Locale.ROOT, "%.1f", lon0 + (i % cols) * STEP));
                }
                String url = "https://api.open-meteo.com/v1/forecast?latitude=" + lats
                        + "&longitude=" + lons + "&current=wind_speed_10m,wind_direction_10m";
                JSONArray results = new JSONArray(get(url));
                for (int i = c, n = Math.min(total, c + batch); i < n; i++) {
                    JSONObject cur = results.getJSONObject(i - c).getJSONObject("current");
                    double kmh = cur.getDouble("wind_speed_10m");
                    double bearing = Math.toRadians(cur.getDouble("wind_direction_10m"));
                    // the direction is where the wind comes from; negated, u points east
                    // and v points north along the flow
                    u[i / cols][i % cols] = (float) (-kmh * Math.sin(bearing));
                    v[i / cols][i % cols] = (float) (-kmh * Math.cos(bearing));
                }
                // Checked after each batch, so a stopped or restarted scene abandons the fetch and
                // keeps the previous field.
                if (generation != this.generation) return; // the scene moved on
                // This spaces out the requests to the API.
                Thread.sleep(400);
            }
        } catch (IOException | JSONException | InterruptedException | RuntimeException e) {
            // try again in five minutes if the scene is still showing
            main.postDelayed(() -> {
                // The retry is only queued if the same generation is still running when the delay
                // expires.
                if (running && generation == this.generation) worker.execute(() -> fetch(context, generation));
            }, 300_000);
            return;
        }
        // The field is published only after every batch succeeded, never partially filled.
        uComp = u;
        vComp = v;
        fetchedAt = System.currentTimeMillis();
        JSONArray flat = new JSONArray();
        try {
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < cols; c++) {
                    // Values are rounded to one decimal to keep the stored string short.
                    flat.put(Math.round(u[r][c] * 10) / 10.0);
                    flat.put(Math.round(v[r][c] * 10) / 10.0);
                }
        } catch (JSONException ignored) {
        }
        Prefs.device(context).edit().putString("wind_field", flat.toString())
                .putLong("wind_at", fetchedAt).putFloat("wind_lon0", (float) lon0)
                .putFloat("wind_lat0", (float) lat0).apply();
        main.post(() -> {
            if (running && generation == this.generation) story();
        });
        // The next refresh is scheduled an hour later, under the same generation check.
        main.postDelayed(() -> {
            if (running && generation == this.generation) worker.execute(() -> fetch(context, generation));
        }, FRESH_MS);
    }

    private static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", UA);
        c.setConnectTimeout(15_000);
        c.setReadTimeout(20_000);
        try {
            // Any status other than 200 is an IOException, and the fetch retries after five
            // minutes.
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int r; (r = in.read(chunk)) > 0; ) buf.write(chunk, 0, r);
                return new String(buf.toByteArray(), "UTF-8");
            }
        } finally {
            c.disconnect();
        }
    }

    private final float[] wv = new float[2];

    /** bilinear interpolation of the field at a geographic position. */
    private void windAt(double lng, double lat, float[] out) {
        float[][] u = uComp, v = vComp;
        if (u == null) {
            out[0] = out[1] = 0;
            return;
        }
        double ci = (lng - lon0) / STEP, ri = (lat - lat0) / STEP;
        int c = (int) Math.floor(ci), r = (int) Math.floor(ri);
        // The last row and column are excluded because interpolation reads cell +1. Outside the
        // grid the wind is zero, so particles there fall under the 0.3 km/h cutoff in step and
        // respawn.
        if (c < 0 || r < 0 || c >= u[0].length - 1 || r >= u.length - 1) {
            out[0] = out[1] = 0;
            return;
        }
        float fc = (float) (ci - c), fr = (float) (ri - r);
        out[0] = lerp2(u, c, r, fc, fr);
        out[1] = lerp2(v, c, r, fc, fr);
    }

    private static float lerp2(float[][] g, int c, int r, float fc, float fr) {
        return g[r][c] * (1 - fc) * (1 - fr) + g[r][c + 1] * fc * (1 - fr)
                + g[r + 1][c] * (1 - fc) * fr + g[r + 1][c + 1] * fc * fr;
    }

    private float toX(double lng) {
        return (float) ((lng - lon0) / lonSpan * getWidth());
    }

    private float toY(double lat) {
        return (float) ((lat0 + latSpan - lat) / latSpan * getHeight());
    }

    // ---- the map -------------------------------------------------------------------------

    private static synchronized void loadMap(Context context) throws IOException {
        // The rings are loaded once per process and shared by every instance. The lock keeps two
        // workers from loading them at once.
        if (land != null) return;
        land = rings(context, "map/land.bin");
        borders = rings(context, "map/borders.bin");
    }

    private static float[][] rings(Context context, String asset) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.getAssets().open(asset)))) {
            // The asset holds a ring count, then for each ring a point count followed by that many
            // lon, lat float pairs.
            float[][] all = new float[in.readInt()][];
            for (int i = 0; i < all.length; i++) {
                float[] ring = new float[in.readInt() * 2];
                for (int j = 0; j < ring.length; j++) ring[j] = in.readFloat();
                all[i] = ring;
            }
            return all;
        }
    }

    private Bitmap paintMap(Context context, int w, int h) {
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // the sky: a dark vertical gradient
        Paint space = new Paint(Paint.ANTI_ALIAS_FLAG);
        space.setShader(new LinearGradient(0, 0, 0, h,
                0xFF03060D, 0xFF060B16, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, space);
        space.setShader(null);

        try {
            loadMap(context);
        } catch (IOException e) {
            return out; // without the map assets the streamlines run over the plain sky
        }
        // filled land with a faint outline, then the borders
        Paint ground = new Paint(Paint.ANTI_ALIAS_FLAG);
        ground.setColor(0xFF0B111D);
        Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(Math.max(1f, h / 720f));
        rim.setColor(0x26C8DCFF);
        for (float[] f : land) {
            Path p = path(f, true);
            if (p != null) {
                canvas.drawPath(p, ground);
                canvas.drawPath(p, rim);
            }
        }
        rim.setColor(0x33C8DCFF);
        for (float[] f : borders) {
            Path p = path(f, false);
            if (p != null) canvas.drawPath(p, rim);
        }
        return out;
    }

    /** @return the ring as a screen path, or null when none of its points lies near the view. */
    private Path path(float[] pts, boolean ring) {
        boolean visible = false;
        for (int i = 0; i < pts.length; i += 2) {
            // The 30 degree margin keeps rings whose vertices lie just off screen, so their edges
            // still cross the view.
            if (pts[i] > lon0 - 30 && pts[i] < lon0 + lonSpan + 30
                    && pts[i + 1] > lat0 - 30 && pts[i + 1] < lat0 + latSpan + 30) {
                visible = true;
                break;
            }
        }
        if (!visible) return null;
        Path p = new Path();
        p.moveTo(toX(pts[0]), toY(pts[1]));
        for (int i = 2; i < pts.length; i += 2) p.lineTo(toX(pts[i]), toY(pts[i + 1]));
        if (ring) p.close();
        return p;
    }

    // ---- the particles -------------------------------------------------------------------

    private void spawn(int i, boolean anywhere) {
        float x = rnd.nextFloat() * getWidth(), y = rnd.nextFloat() * getHeight();
        for (int k = 0; k < TRAIL; k++) {
            px[i * TRAIL + k] = x;
            py[i * TRAIL + k] = y;
        }
        // The first spawn takes a random fraction of the lifetime so particles don't all expire
        // together. Later ones get a full 80 to 219 frames.
        life[i] = (anywhere ? rnd.nextFloat() : 1) * (80 + rnd.nextInt(140));
    }

    private void step(float dt) {
        int w = getWidth(), h = getHeight();
        float scale = w / 1280f;
        // Speeds are scaled to a 1280 px wide reference and to 30 frames a second, so dt = 1 is
        // one frame.
        float common = scale * 0.065f * dt;
        for (int i = 0; i < N; i++) {
            int base = i * TRAIL;
            // Each trail is shifted back one slot before the head at index 0 moves. The oldest
            // position falls off the end.
            System.arraycopy(px, base, px, base + 1, TRAIL - 1);
            System.arraycopy(py, base, py, base + 1, TRAIL - 1);
            double lng = lon0 + px[base] / w * lonSpan;
            double lat = lat0 + latSpan - py[base] / h * latSpan;
            windAt(lng, lat, wv);
            speed[i] = (float) Math.hypot(wv[0], wv[1]);
            // A degree of longitude shrinks with cos(lat), so east speed is divided by it. The
            // span and size ratio converts it to the same pixels per degree as the vertical step.
            px[base] += wv[0] * common / (float) Math.cos(Math.toRadians(lat))
                    * (float) (latSpan / lonSpan * w / h);
            // Screen y grows downward, so northward wind decreases y.
            py[base] -= wv[1] * common;
            life[i] -= dt;
            if (life[i] <= 0 || speed[i] < 0.3f || px[base] < 0 || px[base] > w
                    || py[base] < 0 || py[base] > h) spawn(i, false);
        }
    }

    // ---- draw ----------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight();
        if (map == null) {
            // Until the map bitmap arrives, the view polls every 100 ms.
            if (running) postInvalidateDelayed(100);
            return;
        }
        long now = SystemClock.uptimeMillis();
        float s = h / 720f;
        canvas.drawBitmap(map, 0, 0, plain);
        if (uComp != null) {
            step(1f);
            for (int b = 0; b < segN.length; b++) segN[b] = 0;
            // every particle adds its trail segments to the list of its speed bucket
            // and trail position
            for (int i = 0; i < N; i++) {
                float v = speed[i];
                int b = v < 10 ? 0 : v < 25 ? 1 : 2;
                int base = i * TRAIL;
                for (int k = 0; k < TRAIL - 1; k++) {
                    float x0 = px[base + k], y0 = py[base + k],
                            x1 = px[base + k + 1], y1 = py[base + k + 1];
                    // A freshly spawned particle has all trail points equal. Its zero-length
                    // segments are skipped until it moves.
                    if (x0 == x1 && y0 == y1) continue;
                    int list = b * TRAIL + k;
                    int n = segN[list];
                    // Each particle adds at most one segment to a given list, so N * 4 floats per
                    // list always suffice.
                    seg[list][n] = x0;
                    seg[list][n + 1] = y0;
                    seg[list][n + 2] = x1;
                    seg[list][n + 3] = y1;
                    segN[list] = n + 4;
                }
            }
            // every segment drawn twice: once wide and faint as a glow, once thin and bright
            for (int pass = 0; pass < 2; pass++) {
                line.setStrokeWidth((pass == 0 ? 3.2f : 1.1f) * s);
                // the glow pass only covers the head of each trail; alpha fades along the trail
                for (int b = 0; b < BUCKETS; b++)
                    for (int k = 0; k < TRAIL - 1; k++) {
                        // The glow pass only covers k up to TRAIL / 3, which is 3, the head of the
                        // trail.
                        if (segN[b * TRAIL + k] == 0 || (pass == 0 && k > TRAIL / 3)) continue;
                        float trail = 1f - (float) k / (TRAIL - 1);
                        line.setColor(COLOURS[b]);
                        // The fade is quadratic along the trail. In the bright pass k = 0 gives
                        // 210 and k = 9 gives 0.
                        line.setAlpha(Math.round((pass == 0 ? 40 : 210) * trail * trail));
                        canvas.drawLines(seg[b * TRAIL + k], 0, segN[b * TRAIL + k], line);
                    }
            }
        }
        // the viewer's own position
        float sx = toX(Sun.lon()), sy = toY(Sun.lat());
        dot.setColor(0xE6FFFFFF);
        canvas.drawCircle(sx, sy, 4 * s, dot);
        dot.setStyle(Paint.Style.STROKE);
        dot.setStrokeWidth(Math.max(1, s));
        dot.setColor(0x59FFFFFF);
        canvas.drawCircle(sx, sy, 12 * s, dot);
        dot.setStyle(Paint.Style.FILL);

        // A new story is told every 40 seconds.
        if (running && now - storyAt > STORY_MS) story();
        // Redraws about every 33 ms, about 30 frames a second, while running.
        if (running) postInvalidateDelayed(33);
    }

    /** the wind, narrated through the scene's listener. */
    private void story() {
        if (listener == null) return;
        storyAt = SystemClock.uptimeMillis();
        Weather.Now w = Weather.now(getContext());
        String city = w == null ? null : w.city;
        // an Indian time zone names the country, otherwise the city, or "you"
        String home = TimeZone.getDefault().getID().matches("Asia/(Kolkata|Calcutta)") ? "India"
                : city != null && !city.isEmpty() ? city : "you";
        String updated = fetchedAt == 0 ? ""
                : "Updated " + DateFormat.getTimeFormat(getContext()).format(new Date(fetchedAt));
        if (uComp == null) {
            listener.onStory("Open-Meteo", "The wind over " + home,
                    "Fetching the wind as it blows right now", "", STORY_MS);
            return;
        }
        // The three stories rotate. The city story is replaced by the general one when no city is
        // known.
        int which = storyN++ % 3;
        if (which == 1 && city != null && !city.isEmpty()) {
            windAt(Sun.lon(), Sun.lat(), wv);
            double kmh = Math.hypot(wv[0], wv[1]);
            listener.onStory(updated, city + ", right now",
                    Math.round(kmh) + " km/h from the " + from(wv[0], wv[1]), "Open-Meteo", STORY_MS);
        } else if (which == 2) {
            // where on the map the wind is blowing hardest
            float best = 0;
            double bLng = 0, bLat = 0;
            for (int r = 0; r < uComp.length; r++)
                for (int c = 0; c < uComp[0].length; c++) {
                    float s = (float) Math.hypot(uComp[r][c], vComp[r][c]);
                    if (s > best) {
                        best = s;
                        // This is the grid point's own position, not an interpolated one.
                        bLng = lon0 + c * STEP;
                        bLat = lat0 + r * STEP;
                    }
                }
            // One degree is taken as about 111 km, with longitude scaled by cos(lat). The result
            // is rounded to the nearest 50 km.
            double km = Math.hypot((bLng - Sun.lon()) * Math.cos(Math.toRadians(Sun.lat())), bLat - Sun.lat()) * 111;
            String dir = compass(Math.toDegrees(Math.atan2((bLng - Sun.lon()) * Math.cos(Math.toRadians(Sun.lat())), bLat - Sun.lat())));
            listener.onStory(updated, "Strongest on the map: " + Math.round(best) + " km/h",
                    "About " + (Math.round(km / 50) * 50) + " km " + dir + " of " + (city == null || city.isEmpty() ? "you" : city),
                    "Open-Meteo", STORY_MS);
        } else {
            listener.onStory(updated, "The wind over " + home + ", right now",
                    "Every line is real wind, measured within the hour", "Open-Meteo", STORY_MS);
        }
    }

    private static String from(float u, float v) {
        // wind going (u, v) is coming from the opposite way
        return compass(Math.toDegrees(Math.atan2(-u, -v)));
    }

    private static String compass(double brg) {
        String[] names = {"north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west"};
        // The bearing is normalised into 0 to 360 first. For example, -30 becomes 330, and 330 /
        // 45 = 7.33 rounds to 7, north-west. The final % 8 maps 360 back to north.
        return names[(int) Math.round(((brg % 360) + 360) % 360 / 45) % 8];
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        // The worker is shut down only once the view leaves the window, since start may run again
        // before then.
        worker.shutdown();
        super.onDetachedFromWindow();
    }
}
