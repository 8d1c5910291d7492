package app.aura.home;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The picture of the day from Wikimedia Commons, kept on disk for the wallpaper rotation.
 *
 * Each day lives under files/daily as {@code <day>.jpg} beside a {@code <day>.json} sidecar that
 * holds the Backdrop.Wallpaper fields; the newest KEEP days stay. Days are UTC dates, the day
 * Commons changes its pick.
 */
final class Daily {

    private Daily() {}

    /** The daily job; Flyovers' download is job 43 on the same service. */
    static final int JOB = 42;
    private static final String DIR = "daily";
    /** One call: the image on the day's Potd template, a 1920-wide copy of it and its credits. */
    private static final String API = "https://commons.wikimedia.org/w/api.php?action=query"
            + "&format=json&generator=images&prop=imageinfo&iiprop=url%7Cextmetadata"
            + "&iiurlwidth=1920&titles=Template:Potd/";
    private static final int KEEP = 7;
    private static final long MAX_BYTES = 20_000_000L;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** The UTC date as yyyy-MM-dd, so days sort as strings in date order. */
    static String today() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** The pictures on disk, newest day first, as Backdrop's fresh() expects. */
    static List<Backdrop.Wallpaper> walls(Context c) {
        List<Backdrop.Wallpaper> out = new ArrayList<>();
        File[] sides = dir(c).listFiles((d, n) -> n.endsWith(".json"));
        if (sides == null) return out;
        // Names are days, so reversed name order is newest first.
        Arrays.sort(sides, Collections.reverseOrder());
        for (File f : sides) {
            try (InputStream in = new FileInputStream(f)) {
                JSONObject o = new JSONObject(new String(Flyovers.readAll(in), StandardCharsets.UTF_8));
                File pic = new File(dir(c), o.optString("file"));
                // The path is rebuilt on every read, so it follows the app's files folder.
                if (pic.isFile()) out.add(new Backdrop.Wallpaper(o.put("path", pic.getAbsolutePath())));
            } catch (IOException | JSONException ignored) { }
        }
        return out;
    }

    /** The folder's mtime, which moves whenever a day is added or dropped. */
    static long stamp(Context c) {
        return dir(c).lastModified();
    }

    /** A readable title from a file name: no "File:" prefix, extension or underscores. */
    static String place(String name, String fallback) {
        String s = name.replaceFirst("^(?i)file:", "").replaceFirst("\\.[A-Za-z0-9]{2,5}$", "")
                .replace('_', ' ').replaceAll("\\s+", " ").trim();
        return s.isEmpty() ? fallback : s;
    }

    /** Arms the daily job unless it is pending: at once when today's picture is still missing. */
    static void schedule(Context c) {
        JobScheduler js = Compat.svc(c, JobScheduler.class);
        if (js != null && !Compat.pending(js, JOB))
            arm(c, Prefs.on(c, "set_daily") && !new File(dir(c), today() + ".json").isFile());
    }

    /** Queues the daily job now, or ten minutes into the next UTC day; replaces a pending one. */
    static void arm(Context c, boolean now) {
        JobScheduler js = Compat.svc(c, JobScheduler.class);
        if (js == null) return;
        long wait = now ? 0 : DAY_MS - System.currentTimeMillis() % DAY_MS + 600_000L;
        js.schedule(new JobInfo.Builder(JOB, new ComponentName(c, DailyJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(wait).build());
    }

    /**
     * Fetches today's picture unless it is on disk or the setting is off, then drops days past
     * KEEP. False when the fetch failed, so the job retries.
     */
    static boolean fetch(Context c) {
        String day = today();
        File d = dir(c), pic = new File(d, day + ".jpg"), side = new File(d, day + ".json");
        if (!Prefs.on(c, "set_daily") || side.isFile()) return true;
        d.mkdirs();
        File part = new File(d, day + ".part");
        try {
            JSONObject info = null, entry = new JSONObject();
            HttpURLConnection meta = Flyovers.open(API + day);
            try (InputStream in = meta.getInputStream()) {
                JSONObject pages = new JSONObject(new String(Flyovers.readAll(in), StandardCharsets.UTF_8))
                        .getJSONObject("query").getJSONObject("pages");
                // The template shows one image; the first page carrying imageinfo is it.
                for (Iterator<String> k = pages.keys(); k.hasNext() && info == null; ) {
                    JSONObject p = pages.getJSONObject(k.next());
                    if (p.has("imageinfo")) {
                        info = p.getJSONArray("imageinfo").getJSONObject(0);
                        entry.put("place", place(p.optString("title"), "Picture of the day"));
                    }
                }
            } finally {
                meta.disconnect();
            }
            if (info == null) return false;
            JSONObject m = info.optJSONObject("extmetadata");
            String title = text(m, "ObjectName");
            if (!title.isEmpty()) entry.put("place", title);

            // The 1920-wide copy when offered, else the original.
            HttpURLConnection conn = Flyovers.open(info.optString("thumburl", info.getString("url")));
            long read = 0;
            try (InputStream in = conn.getInputStream(); OutputStream o = new FileOutputStream(part)) {
                byte[] buf = new byte[32 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    // A stopped job ends the copy; the catch below removes the part file.
                    if (Thread.interrupted()) throw new InterruptedIOException();
                    if ((read += n) > MAX_BYTES) throw new IOException("larger than expected");
                    o.write(buf, 0, n);
                }
            } finally {
                conn.disconnect();
            }
            // A sixteenth-size decode proves the file is a picture and gives its accent.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = 16;
            Bitmap small = BitmapFactory.decodeFile(part.getPath(), opt);
            if (small == null || !part.renameTo(pic)) return false;

            // The caption's date is the picture's UTC day, like the file's.
            SimpleDateFormat date = new SimpleDateFormat("d MMMM", Locale.getDefault());
            date.setTimeZone(TimeZone.getTimeZone("UTC"));
            String line = text(m, "ImageDescription");
            // Long descriptions are cut at the last space before 140 characters.
            if (line.length() > 140) line = line.substring(0, Math.max(line.lastIndexOf(' ', 140), 100)) + "…";
            entry.put("kind", "daily").put("file", pic.getName()).put("day", day)
                    .put("region", "Picture of the day · " + date.format(new Date()))
                    .put("line", line).put("author", text(m, "Artist"))
                    .put("license", text(m, "LicenseShortName")).put("mood", "day")
                    .put("accent", String.format(Locale.ROOT, "#%06X", AppRepo.colorOf(
                            new BitmapDrawable(c.getResources(), small)) & 0xFFFFFF));
            // The sidecar lands through a rename, so walls() never reads half of one.
            File tmp = new File(d, day + ".tmp");
            try (OutputStream o = new FileOutputStream(tmp)) {
                o.write(entry.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(side)) return false;
        } catch (IOException | JSONException x) {
            return false;
        } finally {
            part.delete();
        }
        // Days past KEEP go, picture and sidecar alike; names sort by day.
        File[] all = d.listFiles();
        if (all != null) {
            Arrays.sort(all, Collections.reverseOrder());
            List<String> days = new ArrayList<>();
            for (File f : all) {
                String k = f.getName().replaceFirst("\\..*$", "");
                if (!days.contains(k)) days.add(k);
                if (days.indexOf(k) >= KEEP) f.delete();
            }
        }
        return true;
    }

    /** An extmetadata value as plain text: tags dropped, entities decoded; "" when absent. */
    @SuppressWarnings("deprecation")
    private static String text(JSONObject m, String key) {
        JSONObject v = m == null ? null : m.optJSONObject(key);
        if (v == null) return "";
        return Html.fromHtml(v.optString("value")).toString().replaceAll("\\s+", " ").trim();
    }

    private static File dir(Context c) {
        return new File(c.getFilesDir(), DIR);
    }
}
