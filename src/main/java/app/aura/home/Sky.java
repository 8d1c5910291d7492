package app.aura.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tonight's sky over the viewer, as it stands right now.
 *
 * <p>A round chart of the whole sky, the zenith in the middle and the horizon on the rim, north
 * up and east to the left as seen lying on one's back. The moon in its phase, the planets above
 * the horizon with their names and the bright stars of the bundled catalogue are placed by Astro
 * from the clock and Sun's place alone; no network.</p>
 */
final class Sky extends Scene {

    // The chart is redrawn once a minute; the sky turns a quarter of a degree in that time.
    private static final long TICK_MS = 60_000;
    // one colour per planet, indexed like Astro.PLANET_NAMES (Earth is never drawn)
    private static final int[] COLOURS = {0xFFC8BEB4, 0xFFFFF6DC, 0, 0xFFFF8F66, 0xFFF2DCB4, 0xFFE8D496};

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint plain = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Runnable tick = this::render;

    private Bitmap chart;
    private int generation;
    private boolean running;

    Sky(Context context) {
        super(context);
        setBackgroundColor(0xFF03060D);
    }

    /** Only at night, and only once a real place is known: the time-zone guess shows no one's sky. */
    static boolean available(Context context) {
        return Prefs.device(context).contains("geo_lat")
                && Sun.phase(System.currentTimeMillis()) == Sun.Phase.NIGHT;
    }

    @Override
    void start() {
        running = true;
        generation++;
        render();
    }

    @Override
    void stop() {
        running = false;
        // Bumping the generation makes a chart still being drawn drop itself.
        generation++;
        main.removeCallbacks(tick);
        main.post(() -> {
            // Posted to the main thread so the bitmap is never recycled while onDraw uses it.
            if (chart != null) chart.recycle();
            chart = null;
        });
    }

    /** Draws the chart for now on the worker, shows it, and draws it again a minute later. */
    private void render() {
        final int gen = generation, w = getWidth(), h = getHeight();
        // Before layout the view has no size; the next try follows 200 ms later.
        if (w == 0) {
            main.postDelayed(tick, 200);
            return;
        }
        final Context app = getContext().getApplicationContext();
        worker.execute(() -> {
            List<String> up = new ArrayList<>();
            Bitmap drawn = chart(app, w, h, System.currentTimeMillis(), up);
            main.post(() -> {
                // A chart finished for an older generation, or after stop, is recycled unseen.
                if (gen != generation || !running) {
                    drawn.recycle();
                    return;
                }
                if (chart != null) chart.recycle();
                chart = drawn;
                invalidate();
                if (listener != null) {
                    listener.onStory("", "Tonight's sky", up.isEmpty() ? "Only the stars are up"
                            : TextUtils.join(", ", up) + " above the horizon", "", TICK_MS);
                }
                main.postDelayed(tick, TICK_MS);
            });
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (chart != null) canvas.drawBitmap(chart, 0, 0, plain);
    }

    /**
     * The chart for the given moment over Sun's place. The names of the moon and planets above
     * the horizon are added to up, in the order they are drawn.
     */
    static Bitmap chart(Context context, int w, int h, long ms, List<String> up) {
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        float s = h / 720f;
        double jd = Astro.jd(ms), lst = Astro.lst(jd, Sun.lon()), lat = Sun.lat();
        double[] eq = new double[4], hz = new double[2];
        float[] xy = new float[2];
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG), text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTypeface(Ui.medium);

        // the dome, its rim the horizon, with the four cardinal points just outside it
        p.setColor(0xFF070D1A);
        c.drawCircle(w / 2f, h / 2f, h * 0.45f, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1f, s));
        p.setColor(0x33C8DCFF);
        c.drawCircle(w / 2f, h / 2f, h * 0.45f, p);
        p.setStyle(Paint.Style.FILL);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(13 * s);
        text.setColor(0x80C8DCFF);
        for (int i = 0; i < 4; i++) {
            place(-6, i * 90, w, h, xy);
            c.drawText("NESW".substring(i, i + 1), xy[0], xy[1] + 4.5f * s, text);
        }
        text.setTextAlign(Paint.Align.LEFT);

        // The catalogue is J2000; the precession matrix moves it to today's equinox, as it does
        // the planets, whose positions Astro also gives in J2000.
        double[] m = Astro.precession(jd);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.getAssets().open("sky/stars.csv"), StandardCharsets.UTF_8))) {
            text.setTextSize(10 * s);
            text.setColor(0x59C8DCFF);
            // Each line is name, right ascension and declination in degrees, magnitude.
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split(",");
                Astro.toDate(Double.parseDouble(f[1]), Double.parseDouble(f[2]), m, eq);
                Astro.horizontal(eq[0], eq[1], lst, lat, hz);
                if (hz[0] < 0) continue;
                float mag = Float.parseFloat(f[3]);
                place(hz[0], hz[1], w, h, xy);
                // Brighter is bigger and more opaque: magnitude -1.5 gives a 4.2 radius and full
                // white, magnitude 3 a radius of 1 at about half.
                p.setColor(0xFFE8F0FF);
                p.setAlpha(Math.round(Ui.clamp(255 - (mag - 0.5f) * 55, 120, 255)));
                c.drawCircle(xy[0], xy[1], s * Math.max(1f, 3.1f - 0.7f * mag), p);
                // Only the first-magnitude stars are named, faintly.
                if (mag < 1) c.drawText(f[0], xy[0] + 7 * s, xy[1] + 3.5f * s, text);
            }
        } catch (IOException | RuntimeException ignored) {
            // without the catalogue the moon and the planets still show
        }

        text.setTextSize(13 * s);
        text.setColor(0xD9FFFFFF);
        for (int b = Astro.MERCURY; b <= Astro.SATURN; b++) {
            if (b == Astro.EARTH) continue;
            Astro.planet(b, jd, eq);
            Astro.toDate(eq[0], eq[1], m, eq);
            Astro.horizontal(eq[0], eq[1], lst, lat, hz);
            if (hz[0] < 0) continue;
            place(hz[0], hz[1], w, h, xy);
            p.setColor(COLOURS[b]);
            c.drawCircle(xy[0], xy[1], 4.5f * s, p);
            c.drawText(Astro.PLANET_NAMES[b], xy[0] + 10 * s, xy[1] + 4.5f * s, text);
            up.add(Astro.PLANET_NAMES[b]);
        }

        // Astro gives the moon already at today's equinox; parallax lowers it a little.
        Astro.moon(jd, eq);
        Astro.horizontal(eq[0], eq[1], lst, lat, hz);
        double alt = Astro.moonFromGround(hz[0]);
        if (alt > 0) {
            place(alt, hz[1], w, h, xy);
            float mx = xy[0], my = xy[1];
            // The lit limb faces the sun, wherever it is under the horizon.
            Astro.sun(jd, eq);
            Astro.horizontal(eq[0], eq[1], lst, lat, hz);
            place(hz[0], hz[1], w, h, xy);
            moon(c, p, mx, my, 14 * s, Astro.moonLit(jd),
                    (float) Math.toDegrees(Math.atan2(xy[1] - my, xy[0] - mx)));
            up.add(0, "The Moon");
        }
        return out;
    }

    /**
     * Screen position of an altitude and azimuth: the zenith in the middle and the horizon on a
     * circle 0.45 of the height out, each degree of altitude the same distance, north up.
     */
    static void place(double alt, double az, int w, int h, float[] out) {
        double r = (90 - alt) / 90 * h * 0.45, a = Math.toRadians(az);
        // Azimuth runs from north through east, and east is on the left when looking up.
        out[0] = (float) (w / 2.0 - r * Math.sin(a));
        out[1] = (float) (h / 2.0 - r * Math.cos(a));
    }

    /** The moon's disc, dark, with its lit fraction turned toward the given angle in degrees. */
    private static void moon(Canvas c, Paint p, float x, float y, float r, double lit, float toward) {
        p.setColor(0xFF1C2333);
        c.drawCircle(x, y, r, p);
        c.save();
        c.rotate(toward, x, y);
        // The sunward half of the rim, then the terminator back: half an ellipse whose width
        // goes from the full disc at new and full moon to a straight line at half.
        float e = (float) (r * Math.abs(1 - 2 * lit));
        Path lip = new Path();
        lip.arcTo(new RectF(x - r, y - r, x + r, y + r), -90, 180);
        // A crescent's terminator bulges toward the sun, a gibbous moon's away from it.
        lip.arcTo(new RectF(x - e, y - r, x + e, y + r), 90, lit < 0.5 ? -180 : 180);
        lip.close();
        p.setColor(0xFFF4EEDC);
        c.drawPath(lip, p);
        c.restore();
    }
}
