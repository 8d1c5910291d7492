/*
 * Shows a screensaver that hangs one public-domain artwork at a time from the Art Institute of
 * Chicago public API, crossfading to the next every seventy seconds beside a text label and a
 * clock. start picks a room and, on a single worker thread, loads or fetches that room's
 * catalogue. Back on the main thread it deals shuffled works into a deck, and next then downloads
 * or reads each image and paints it onto a full-screen bitmap sized to the view. A generation
 * counter shared by start, stop and every posted callback makes results from an earlier run drop
 * themselves. Catalogue JSON and JPEGs live in a private files directory, so cached rooms play
 * with no network.
 */
package app.aura.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Museum screensaver: public-domain works from the Art Institute of Chicago, framed on a wall
 * tinted from each painting and shown one room at a time, each with a label built from its
 * catalogue record.
 *
 * The catalogue and the images are cached on disk, so it keeps working offline once primed.
 */
final class Museum extends Scene {

    private static final String API = "https://api.artic.edu/api/v1/artworks/search?";
    /**
     * Number of JPEGs prune leaves on disk; each new download past this count deletes the
     * oldest-touched files.
     */
    private static final int KEEP = 16;
    /**
     * How long one painting stays up before advance fires; the crossfade takes the first FADE_MS
     * of it.
     */
    private static final long SHOW_MS = 70_000;
    private static final long FADE_MS = 1_800;
    /** The cached catalogue is reused for two weeks. */
    private static final long INDEX_MS = 14L * 24 * 60 * 60 * 1000;

    /** Sent both as User-Agent and as AIC-User-Agent. */
    private static final String UA = "AuraTV/7.4 (open-source Android TV home screen; museum screensaver)";
    /** Each room: its display name, then the search terms for its works. */
    private static final String[][] ROOMS = {
            {"Rajasthan and the Mughal court", "Jodhpur", "Mewar", "Kota", "Bundi", "Kishangarh", "Bikaner", "Mughal", "Rajput"},
            {"The Impressionists", "Monet", "Renoir", "Degas", "Pissarro", "Caillebotte", "Cassatt", "Morisot", "Sisley"},
            {"After Impressionism", "van Gogh", "Seurat", "Gauguin", "Cézanne", "Toulouse-Lautrec", "Bonnard", "Vuillard"},
            {"Japanese prints", "Hokusai", "Hiroshige", "Utamaro", "Kuniyoshi", "Hasui"},
    };

    /**
     * One thread runs every catalogue fetch, download and framing job in submission order, so the
     * catalogue job queued by start finishes before any image job that next queues after it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Results from the worker are posted here, so deck, room, work and the bitmaps are only
     * changed on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint plain = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final TextPaint artistP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titleP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint smallP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint timeP = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /** One catalogue record: the image, the label, and a few lines for the caption. */
    private static final class Work {
        /**
         * Filled by catalogue from optString, so a missing key gives an empty string rather than
         * null; image is the IIIF image id and also the cache file name.
         */
        String id, image, title, artist, date, medium;
    }

    /**
     * The current room's works, already-cached ones first; dealt counts picks and wraps through it
     * with a modulo, for example dealt 12 on a 10-card deck picks index 2.
     */
    private final List<Work> deck = new ArrayList<>();
    private Bitmap room, prevRoom;
    private Work work, prevWork;
    private String roomName = "";
    /**
     * generation is bumped by start and stop; each async job captures it and gives up if it has
     * changed, so work from a stopped or restarted run never replaces the current picture.
     */
    private int generation, dealt;
    private boolean running;
    /**
     * fadeAt of -1 means no crossfade is running, so onDraw treats the fade as finished.
     */
    private long fadeAt = -1, shownAt;

    /**
     * Kept as one instance so stop can cancel every pending delayed advance with a single
     * removeCallbacks.
     */
    private final Runnable advance = this::next;

    /**
     * Only typefaces and colours are set here; text sizes are set at draw time because they scale
     * with the view height.
     */
    Museum(Context context) {
        super(context);
        setBackgroundColor(0xFF141210);
        artistP.setTypeface(Ui.semibold); artistP.setColor(0xFFF2EEE6);
        titleP.setTypeface(Ui.regular); titleP.setColor(0xFFEAE6DE);
        smallP.setTypeface(Ui.regular);
        timeP.setTypeface(Ui.thin); timeP.setColor(0xF5F5F2EB);
    }

    /** Works from the cache with no network at all; otherwise needs the API to build a catalogue. */
    static boolean available(Context context) {
        // The catalogue file alone is not enough offline; at least one downloaded painting must
        // also exist before the scene skips the connectivity check.
        File[] cached = dir(context).listFiles((d, n) -> n.endsWith(".jpg"));
        if (new File(dir(context), "index.json").isFile() && cached != null && cached.length > 0) return true;
        return Compat.online(Compat.svc(context, ConnectivityManager.class));
    }

    /**
     * Creates the cache folder on demand, so every caller can build file paths under it without
     * checking first.
     */
    private static File dir(Context ctx) {
        File d = new File(ctx.getFilesDir(), "museum");
        if (!d.isDirectory()) //noinspection ResultOfMethodCallIgnored
            d.mkdirs();
        return d;
    }

    @Override void start() {
        running = true;
        // Captured so the callback posted back from the worker can tell whether stop or another
        // start has run meanwhile.
        final int gen = ++generation;
        Context app = getContext().getApplicationContext();
        // Next room in line, remembered: each start moves on to the following room.
        int r = Prefs.device(app).getInt("museum_room", 0);
        Prefs.device(app).edit().putInt("museum_room", r + 1).apply();
        final int room = Compat.mod(r, ROOMS.length);
        roomName = ROOMS[room][0];
        // Catalogue loading may hit the network and sleep between requests, so it runs on the
        // worker and only the finished list is handed to the main thread.
        worker.execute(() -> {
            List<Work> all = catalogue(app, room);
            Collections.shuffle(all);
            // Already-saved paintings first, so the room shows something before the rest download.
            List<Work> on = new ArrayList<>(), off = new ArrayList<>();
            for (Work w : all) (new File(dir(app), w.image + ".jpg").isFile() ? on : off).add(w);
            on.addAll(off);
            main.post(() -> {
                // A newer start or a stop has bumped generation, so this deck belongs to an
                // abandoned run and is dropped.
                if (gen != generation) return;
                deck.clear();
                deck.addAll(on);
                dealt = 0;
                next();
            });
        });
        invalidate();
    }

    @Override void stop() {
        running = false;
        // Bumping generation here makes any worker result still in flight discard itself,
        // recycling its framed bitmap.
        generation++;
        main.removeCallbacks(advance);
        // Recycling is posted rather than done inline so it runs on the UI thread, in order after
        // anything already queued there that might still draw these bitmaps.
        main.post(() -> {
            if (room != null) room.recycle();
            if (prevRoom != null) prevRoom.recycle();
            room = prevRoom = null;
        });
    }

    private void next() {
        if (!running || deck.isEmpty()) return;
        final int gen = generation;
        final int w = getWidth(), h = getHeight();
        // Width 0 means the view is not laid out yet, and hang needs real dimensions, so the pick
        // is retried every 200 ms until layout happens.
        if (w == 0) { main.postDelayed(advance, 200); return; }
        final Work pick = deck.get(dealt++ % deck.size());
        Context app = getContext().getApplicationContext();
        worker.execute(() -> {
            Bitmap art = image(app, pick);
            Bitmap framed = art == null ? null : hang(art, w, h);
            if (art != null) art.recycle();
            main.post(() -> {
                if (gen != generation || !running) { if (framed != null) framed.recycle(); return; }
                // A failed download or decode moves on after 3 s; dealt has already advanced, so
                // the retry tries the following work instead of the same one.
                if (framed == null) { main.postDelayed(advance, 3_000); return; }
                // Only two full-screen bitmaps are kept: the outgoing one for the crossfade and
                // the new one; anything older is recycled here.
                if (prevRoom != null) prevRoom.recycle();
                prevRoom = room; prevWork = work;
                room = framed; work = pick;
                // Restarting fadeAt makes onDraw blend prevRoom out and room in over FADE_MS.
                fadeAt = shownAt = SystemClock.uptimeMillis();
                invalidate();
                main.postDelayed(advance, SHOW_MS);
            });
        });
    }

    /** The room's catalogue, cached in one JSON file keyed by room and refreshed fortnightly. */
    private static List<Work> catalogue(Context app, int room) {
        File index = new File(dir(app), "index.json");
        JSONObject all = null;
        try {
            // An index older than INDEX_MS is treated as absent, so all stays null and the rebuild
            // below writes a file holding only this room.
            if (index.isFile() && System.currentTimeMillis() - index.lastModified() < INDEX_MS)
                all = new JSONObject(read(new FileInputStream(index)));
        } catch (IOException | JSONException ignored) { /* rebuild below */ }
        try {
            // Only the requested room is fetched; rooms already in a fresh index are reused
            // untouched and the file is rewritten with the new room added.
            if (all == null || !all.has(String.valueOf(room))) {
                if (all == null) all = new JSONObject();
                all.put(String.valueOf(room), fetchRoom(room));
                try (OutputStream out = new FileOutputStream(index)) {
                    out.write(all.toString().getBytes("UTF-8"));
                }
            }
        } catch (IOException | JSONException | InterruptedException ignored) { /* use what exists */ }

        List<Work> works = new ArrayList<>();
        JSONArray arr = all == null ? null : all.optJSONArray(String.valueOf(room));
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Work w = new Work();
            w.id = o.optString("id"); w.image = o.optString("image"); w.title = o.optString("title");
            w.artist = o.optString("artist"); w.date = o.optString("date"); w.medium = o.optString("medium");
            // Records with no image id are skipped because the image id doubles as the cache file
            // name.
            if (!w.image.isEmpty()) works.add(w);
        }
        return works;
    }

    /** One room's public-domain works, fetched term by term and deduplicated, one request at a time. */
    private static JSONArray fetchRoom(int room) throws IOException, JSONException, InterruptedException {
        JSONArray out = new JSONArray();
        List<String> seen = new ArrayList<>();
        // Index 0 of each room row is its display name, so the search terms start at 1; a room
        // with eight terms makes eight requests of up to 20 results each.
        for (int t = 1; t < ROOMS[room].length; t++) {
            String url = API + "q=" + URLEncoder.encode(ROOMS[room][t], "UTF-8")
                    + "&query%5Bterm%5D%5Bis_public_domain%5D=true"
                    + "&limit=20&fields=id,title,image_id,artist_title,artist_display,date_display,medium_display,place_of_origin,artwork_type_title";
            JSONArray data = new JSONObject(get(url)).optJSONArray("data");
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject o = data.getJSONObject(i);
                String img = o.optString("image_id", "");
                // Records are deduplicated by image id across all terms, because different
                // searches can return the same work.
                if (img.isEmpty() || img.equals("null") || seen.contains(img) || !fits(room, o)) continue;
                seen.add(img);
                String artist = o.optString("artist_title", "");
                if (artist.isEmpty() || artist.equals("null") || artist.equals("India")) {
                    // No usable artist_title: take the first line of the display field instead.
                    artist = o.optString("artist_display", "").split("\n")[0].trim();
                    // A display line such as "India X" is turned into "X  ·  India", moving the
                    // country after the name.
                    if (artist.startsWith("India ")) artist = artist.substring(6) + "  ·  India";
                }
                out.put(new JSONObject()
                        .put("id", o.optString("id")).put("image", img)
                        .put("title", o.optString("title")).put("artist", artist)
                        .put("date", o.optString("date_display")).put("medium", o.optString("medium_display")));
            }
            // Requests go one at a time with a 700 ms pause after each, about 5.6 s of pauses for
            // an eight-term room.
            Thread.sleep(700);
        }
        return out;
    }

    /** The room's label, enforced on every record rather than trusted to the search ranking. */
    private static boolean fits(int room, JSONObject o) {
        String type = o.optString("artwork_type_title", "");
        String origin = o.optString("place_of_origin", "") + " " + o.optString("artist_display", "");
        // Room 0 takes paintings whose origin or artist text mentions India, room 3 takes prints
        // mentioning Japan, and every other room takes any painting.
        if (room == 0) return type.equals("Painting") && origin.contains("India");
        if (room == 3) return type.equals("Print") && origin.contains("Japan");
        return type.equals("Painting");
    }

    /** The painting from disk, or from the network on first sight. Off the UI thread. */
    private static Bitmap image(Context app, Work w) {
        File f = new File(dir(app), w.image + ".jpg");
        try {
            if (!f.isFile()) {
                // The IIIF size segment "843," asks the server for an image 843 pixels wide with
                // height scaled to match.
                HttpURLConnection c = open("https://www.artic.edu/iiif/2/" + w.image + "/full/843,/0/default.jpg");
                // Writing to a .part file and renaming only after a full copy keeps a
                // half-downloaded image from passing the isFile check as a cached painting.
                File tmp = new File(f.getPath() + ".part");
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[16384];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                } finally { c.disconnect(); }
                if (!tmp.renameTo(f)) return null;
                // Pruning runs only after a new download, the only step that adds a file.
                prune(app);
            } else {
                f.setLastModified(System.currentTimeMillis()); // touched so prune keeps recently shown paintings
            }
            return BitmapFactory.decodeFile(f.getPath());
        } catch (IOException | OutOfMemoryError ignored) {
            return null;
        }
    }

    /** Bounds the cache by evicting least-recently-seen paintings, keeping a small pool on disk. */
    private static void prune(Context app) {
        File[] files = dir(app).listFiles((d, n) -> n.endsWith(".jpg"));
        if (files == null || files.length <= KEEP) return;
        // Newest modification time first, so with 20 files the 4 least recently shown or
        // downloaded are deleted.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (int i = KEEP; i < files.length; i++) //noinspection ResultOfMethodCallIgnored
            files[i].delete();
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", UA);
        c.setRequestProperty("AIC-User-Agent", UA);
        c.setConnectTimeout(15_000); c.setReadTimeout(30_000);
        // A non-200 status becomes an IOException, so callers only ever read from successful
        // responses.
        if (c.getResponseCode() != 200) { c.disconnect(); throw new IOException("HTTP " + c.getResponseCode()); }
        return c;
    }

    private static String get(String url) throws IOException {
        HttpURLConnection c = open(url);
        try { return read(c.getInputStream()); } finally { c.disconnect(); }
    }

    private static String read(InputStream in) throws IOException {
        // Aliasing the stream in try-with-resources closes the caller's stream even though it was
        // opened elsewhere.
        try (InputStream close = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            for (int n; (n = close.read(tmp)) > 0; ) buf.write(tmp, 0, n);
            return new String(buf.toByteArray(), "UTF-8");
        }
    }

    /** Framed hang: the painting's average colour, darkened, becomes the wall it hangs against. */
    private Bitmap hang(Bitmap art, int w, int h) {
        // Scale factor against a 720-pixel-tall reference; on a 1080-pixel screen s is 1.5.
        float s = h / 720f;
        // Average the painting itself, then push toward black: the wall adopts a hue without glowing.
        Bitmap tiny = Bitmap.createScaledBitmap(art, 16, 16, true);
        long r = 0, g = 0, b = 0;
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
            int p = tiny.getPixel(x, y);
            r += Color.red(p); g += Color.green(p); b += Color.blue(p);
        }
        tiny.recycle();
        float wr = r / 256f, wg = g / 256f, wb = b / 256f;
        // A mid-grey painting averaging 128 per channel gives luma 83.2 and a wall channel of
        // (44.8 + 83.2) * 0.42, about 54.
        float luma = (wr + wg + wb) / 3f * 0.65f;
        int base = Color.rgb(Math.round((wr * 0.35f + luma) * 0.42f),
                Math.round((wg * 0.35f + luma) * 0.42f), Math.round((wb * 0.35f + luma) * 0.42f));

        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawColor(Ui.mix(base, 0xFF000000, 0.55f));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A lighter spot centred above the painting fades to a transparent base colour, drawn over
        // the darker flat fill laid down first.
        p.setShader(new RadialGradient(w * 0.38f, h * 0.18f, w * 0.85f,
                new int[]{Ui.mix(base, 0xFFFFFFFF, 0.12f), base, Ui.withAlpha(base, 0)},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, p);
        p.setShader(null);

        float maxW = w * 0.56f, maxH = h * 0.70f;
        // Fits the painting inside 56% by 70% of the screen; for a 1920 by 1080 view and an 843 by
        // 1000 image the height limit wins, giving scale 0.756 and a 637 by 756 picture.
        float scale = Math.min(maxW / art.getWidth(), maxH / art.getHeight());
        float pw = art.getWidth() * scale, ph = art.getHeight() * scale;
        float cx = w * 0.38f, cy = h * 0.46f;
        RectF frame = new RectF(cx - pw / 2, cy - ph / 2, cx + pw / 2, cy + ph / 2);

        float pad = 10 * s * 1.33f, mat = 5 * s * 1.33f;
        Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Six translucent rounded rectangles are drawn largest first and shifted downward, so
        // their overlap darkens toward the frame and reads as a soft drop shadow.
        for (int i = 6; i >= 1; i--) {
            shadow.setColor(Ui.withAlpha(0xFF000000, 18));
            float o = 6 * i * s;
            c.drawRoundRect(frame.left - pad - o + 4 * s, frame.top - pad - o + 18 * s,
                    frame.right + pad + o + 4 * s, frame.bottom + pad + o + 22 * s, o, o, shadow);
        }
        p.setColor(0xFF1C1612);
        // A dark outer edge, a light inset band 3*s inside it, then the artwork inset by mat on
        // top, leave a thin dark frame around a pale mount.
        c.drawRect(frame.left - pad, frame.top - pad, frame.right + pad, frame.bottom + pad, p);
        p.setColor(0xFFECE6D8);
        c.drawRect(frame.left - pad + 3 * s, frame.top - pad + 3 * s,
                frame.right + pad - 3 * s, frame.bottom + pad - 3 * s, p);
        RectF picture = new RectF(frame.left + mat, frame.top + mat, frame.right - mat, frame.bottom - mat);
        c.drawBitmap(art, null, picture, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        // Until the first painting is framed, the view polls every 200 ms while running so it
        // draws as soon as one arrives.
        if (room == null) { if (running) postInvalidateDelayed(200); return; }
        long now = SystemClock.uptimeMillis();
        // Fade progress from 0 to 1; 900 ms into an 1800 ms fade, t is 0.5 and the new room draws
        // at alpha 128 over the old one.
        float t = fadeAt < 0 ? 1f : Math.min(1f, (now - fadeAt) / (float) FADE_MS);
        if (prevRoom != null && t < 1f) {
            plain.setAlpha(255); c.drawBitmap(prevRoom, 0, 0, plain);
            label(c, prevWork, 1f - t);
        }
        plain.setAlpha(Math.round(255 * t));
        c.drawBitmap(room, 0, 0, plain);
        plain.setAlpha(255);
        label(c, work, t);
        clock(c, w, h);
        // Once the fade completes the outgoing bitmap is no longer drawn, so it is freed here
        // instead of waiting for the next painting.
        if (t >= 1f && prevRoom != null) { prevRoom.recycle(); prevRoom = null; }
        if (running) {
            // Frames redraw every vsync during a fade; afterwards once a second is enough to keep
            // the clock current.
            if (t < 1f) postInvalidateOnAnimation();
            else postInvalidateDelayed(1_000);
        }
    }

    private void label(Canvas c, Work w, float alpha) {
        if (w == null) return;
        int W = getWidth(), H = getHeight();
        float s = H / 720f * 1.33f;
        // The label column starts at 72% of the width and is 24% wide, to the right of the
        // painting centred at 38%.
        float x = W * 0.72f, width = W * 0.24f;
        int a = Math.round(alpha * 255);
        smallP.setTextSize(10.5f * s); smallP.setColor(Ui.withAlpha(0xFFB4AEA4, a));
        c.drawText(roomName, x, H * 0.16f, smallP);

        artistP.setTextSize(13.5f * s); artistP.setAlpha(a);
        // Each draw returns the bottom of what it drew, so a missing field leaves only the fixed
        // spacing and the lines below move up.
        float y = draw(c, w.artist, artistP, x, H * 0.28f, width, 2) + 6 * s;
        titleP.setTextSize(13.5f * s); titleP.setAlpha(Math.round(a * 0.92f));
        y = draw(c, w.title, titleP, x, y, width, 3);
        y += 4 * s;
        smallP.setTextSize(11.5f * s); smallP.setColor(Ui.withAlpha(0xFFCFC9BF, a));
        y = draw(c, w.date, smallP, x, y, width, 1);
        y += 14 * s;
        smallP.setTextSize(10.5f * s); smallP.setColor(Ui.withAlpha(0xFFA9A398, a));
        y = draw(c, w.medium, smallP, x, y, width, 2) + 4 * s;
        smallP.setColor(Ui.withAlpha(0xFF928C82, a));
        draw(c, "Art Institute of Chicago  ·  Public domain", smallP, x, y, width, 2);
    }

    /** StaticLayout for every line of a label: long medium strings wrap instead of running off. */
    private float draw(Canvas c, String text, TextPaint p, float x, float y, float width, int maxLines) {
        if (text == null || text.isEmpty()) return y;
        StaticLayout l = new StaticLayout(text, p, Math.round(width),
                Layout.Alignment.ALIGN_NORMAL, 1.15f, 0, false);
        // Long text is cut to maxLines by clipping the layout at the bottom of the last allowed
        // line rather than ellipsizing.
        int lines = Math.min(maxLines, l.getLineCount());
        c.save(); c.translate(x, y);
        c.clipRect(0, 0, width, l.getLineBottom(lines - 1));
        l.draw(c); c.restore();
        return y + l.getLineBottom(lines - 1);
    }

    private void clock(Canvas c, int w, int h) {
        float s = h / 720f * 1.33f;
        float x = w * 0.72f, y = h - 52 * s;
        Calendar now = Calendar.getInstance();
        // Follows the device's 12- or 24-hour setting, choosing H:mm or h:mm.
        boolean h24 = DateFormat.is24HourFormat(getContext());
        timeP.setTextSize(52 * s);
        c.drawText(new SimpleDateFormat(h24 ? "H:mm" : "h:mm", Locale.getDefault()).format(now.getTime()),
                x, y - 24 * s, timeP);
        smallP.setTextSize(12.5f * s); smallP.setColor(0xD9F2EEE6);
        c.drawText(new SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).format(now.getTime()), x, y, smallP);
    }

    /**
     * The worker is shut down only on detach, after stop has invalidated every running job.
     */
    @Override protected void onDetachedFromWindow() { stop(); worker.shutdown(); super.onDetachedFromWindow(); }

    /**
     * Returns true; this scene draws the time and date itself through clock in onDraw.
     */
    @Override boolean ownClock() { return true; }
}
