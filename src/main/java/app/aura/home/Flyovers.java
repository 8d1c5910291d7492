/*
 * Keeps a small rotating library of screensaver video clips in the app's files directory and hands
 * them out in turn. sync does the downloading under LOCK. It first trims the oldest clip once the
 * newest is at least a day old. It then walks CLIPS from a stored cursor, and for each clip fetch
 * resolves the URL and size through the Commons API with open and readAll and streams the file to
 * a .part file. ready lists what is on disk, nextStart picks where playback begins, and clear and
 * status act on the same directory. sync fetches only when the setting is on, a hardware VP9
 * decoder exists, Compat.onWifi passes and the network is not metered.
 */
package app.aura.home;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Earth flyovers: clips filmed from the International Space Station, fetched from
 * Wikimedia Commons on unmetered Wi-Fi and rotated through the screensaver.
 * On devices without a hardware VP9 decoder fetching stays off entirely.
 */
final class Flyovers {

    private Flyovers() {}

    /** Clips in the pool. {file name, headline, caption}. */
    static final String[][] CLIPS = {
            {"ISS074-E-171382-175181-20260104-Night - 2026-01-04 ISS074 3800 Night.webm",
                    "Night pass", "Cities glow under the clouds as the station crosses the dark side, 4 January 2026."},
            {"ISS074-E-320968-324167-20260221-Night - 2026-02-21 ISS074 3200 Night.webm",
                    "City lights", "Towns and rivers of light drift by in the dark, 21 February 2026."},
            {"ISS072-E-1099547-1101346-20250414-Day - 2025-04-14 ISS072 1800 Day.webm",
                    "Through the window", "A round window frames a whole ocean of cloud, 14 April 2025."},
            {"ISS072-E-1059419-1062418-20250407-Both - 2025-04-07 ISS072 3000 Day and Night.webm",
                    "Into the sun", "The sun blazes past the solar arrays as Earth turns below, 7 April 2025."},
            {"ISS074-E-309463-312662-20260205-Day - 2026-02-05 ISS074 3200 Day.webm",
                    "Above the clouds", "Fields of cloud slide by beneath the solar arrays, 5 February 2026."},
            {"ISS074-E-443330-446529-20260404-Day - 2026-04-04 ISS074 3200 Day.webm",
                    "Beside the arm", "Coastlines and deserts pass the station's robotic arm, 4 April 2026."},
            {"ISS072-E-1137801-1139085-20250419-Day - 2025-04-19 ISS072 1285 Day.webm",
                    "Coastlines", "Peninsulas and blue seas roll past the window, 19 April 2025."},
            {"ISS074-E-267623-270822-20260117-Night - 2026-01-17 ISS074 3200 Night.webm",
                    "Aurora", "Green light glows along the horizon above the lights of cities, 17 January 2026."},
            {"ISS072-E-1114317-1115516-20250415-Day - 2025-04-15 ISS072 1200 Day.webm",
                    "Desert light", "Open ocean gives way to the reds of the desert, 15 April 2025."},
            {"ISS074-E-326638-329837-20260222-Both - 2026-02-22 ISS074 3200 Day and Night.webm",
                    "Night into day", "City lights fade as sunrise races along the edge of the Earth, 22 February 2026."},
            {"ISS072-E-1135498-1136765-20250418-Day - 2025-04-18 ISS072 1268 Day.webm",
                    "Rivers in the sand", "A river threads through the desert far below, 18 April 2025."},
            {"ISS072-E-1047646-1049380-20250410-Day - 2025-04-10 ISS072 1735 Day.webm",
                    "Sahara to the sea", "Sand gives way to surf beside a visiting spacecraft, 10 April 2025."},
            {"ISS074-E-317295-319294-20260213-Day - 2026-02-13 ISS074 2000 Day.webm",
                    "Under the arrays", "Clouds slide past the station's solar arrays, 13 February 2026."},
            {"ISS072-E-1106907-1109406-20250414-Day - 2025-04-14 ISS072 2500 Day.webm",
                    "Seas of cloud", "Weather systems swirl below the station's window, 14 April 2025."},
            {"ISS074-E-202133-205178-20260104-Both - 2026-01-04 ISS074 3046 Day and Night.webm",
                    "Morning over the clouds", "Sunlight spills over the clouds beside a docked spacecraft, 4 January 2026."},
            {"ISS074-E-350124-353323-20260228-Night - 2026-02-28 ISS074 3200 Night.webm",
                    "Night shift", "Cities glimmer below as the station sails through the night, 28 February 2026."},
    };

    /**
     * Job id used by schedule, by its pending check and by clear when cancelling.
     */
    static final int JOB = 43;
    private static final String DIR = "flyovers";
    private static final String API = "https://commons.wikimedia.org/w/api.php?action=query"
            + "&format=json&prop=imageinfo&iiprop=url%7Csize&titles=";
    private static final String UA = "AuraTV/7.4 (open-source Android TV home screen; screensaver flyovers)";
    /**
     * Library size: sync stops fetching once this many clips are on disk, and status reports
     * progress against it.
     */
    private static final int KEEP = 5;
    private static final long SWAP_MS = 24L * 60 * 60 * 1000;
    /**
     * sync stops fetching when the files directory's volume has less usable space than this many
     * bytes.
     */
    private static final long MIN_FREE = 400_000_000L;
    /**
     * Per-clip limit: it caps the size fetch accepts from the metadata, and fetch aborts a stream
     * that grows past it.
     */
    private static final long MAX_BYTES = 35_000_000L;
    /**
     * Budget for all clips together. sync subtracts the bytes already held, so with 60,000,000 on
     * disk the next clip may be at most 20,000,000.
     */
    private static final long MAX_TOTAL = 80_000_000L;
    /**
     * Held by sync for the whole rotation and by the clear thread while deleting, so deletion
     * waits for any download in progress.
     */
    private static final Object LOCK = new Object();

    /**
     * Cached result of supported(), null until the first scan.
     */
    private static Boolean playable;

    /** True if some real hardware decoder handles VP9; software decoders don't count. */
    static boolean supported() {
        if (playable != null) return playable;
        boolean ok = false;
        try {
            // The loop condition rechecks ok, so the scan stops at the first qualifying decoder.
            for (int i = 0; i < MediaCodecList.getCodecCount() && !ok; i++) {
                MediaCodecInfo c = MediaCodecList.getCodecInfoAt(i);
                if (c.isEncoder()) continue;
                String name = c.getName().toLowerCase(Locale.ROOT);
                // Decoders whose names have these prefixes or contain a .sw. segment are treated
                // as software and skipped.
                if (name.startsWith("omx.google.") || name.startsWith("c2.android.") || name.contains(".sw."))
                    continue;
                for (String type : c.getSupportedTypes()) {
                    if ("video/x-vnd.on2.vp9".equalsIgnoreCase(type)) { ok = true; break; }
                }
            }
        } catch (RuntimeException ignored) { }
        // A RuntimeException during enumeration ends the scan, and whatever was found so far is
        // cached like a normal result.
        return playable = ok;
    }

    private static File dir(Context c) {
        File d = new File(c.getFilesDir(), DIR);
        // Creates the directory on first use; every listing and download goes through here.
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /** Clip index parsed from a downloaded file name (`<index>.webm`), or -1. */
    static int index(File f) {
        // Only a bare integer before .webm parses; anything else, such as a leftover .part file
        // name, yields -1.
        try { return Integer.parseInt(f.getName().replace(".webm", "")); }
        catch (NumberFormatException e) { return -1; }
    }

    /** Clips on disk, oldest first. */
    static List<File> ready(Context c) {
        // Filtering on .webm keeps in-progress .part files out of the list.
        File[] files = dir(c).listFiles((d, n) -> n.endsWith(".webm"));
        List<File> out = new ArrayList<>();
        if (files != null) {
            // Sorting by modification time makes index 0 the oldest, which sync deletes first, and
            // the last element the newest, whose age gates rotation.
            Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            // Files whose names don't map into CLIPS are skipped but stay on disk.
            for (File f : files) if (index(f) >= 0 && index(f) < CLIPS.length) out.add(f);
        }
        return out;
    }

    /** The next index in the rotation, so each screensaver activation shows something new. */
    static int nextStart(Context c, int ready) {
        SharedPreferences dev = Prefs.device(c);
        int k = dev.getInt("fly_at", 0);
        // The counter advances on every call, even when nothing is ready, so successive
        // activations start at different clips.
        dev.edit().putInt("fly_at", k + 1).apply();
        // Math.max keeps the divisor at least 1 when nothing is ready. With 5 ready and a stored
        // 7, this returns 7 mod 5 = 2 and 8 has been stored.
        return Compat.mod(k, Math.max(1, ready));
    }

    /** Delete every downloaded clip and stop the download job. */
    static void clear(Context c) {
        JobScheduler js = Compat.svc(c, JobScheduler.class);
        if (js != null) js.cancel(JOB);
        // The job is cancelled at once. Deletion runs on its own thread, where it blocks on LOCK
        // until any running sync releases it.
        new Thread(() -> {
            synchronized (LOCK) {
                // The listing is unfiltered, so .part files and unrecognised names are deleted
                // too.
                File[] files = dir(c).listFiles();
                if (files != null) for (File f : files) f.delete();
            }
        }, "flyovers-clear").start();
    }

    /** Queue the background download, at most once. */
    static void schedule(Context c) {
        JobScheduler js = Compat.svc(c, JobScheduler.class);
        // Returns without queuing when there is no scheduler or Compat.pending reports the job
        // already queued.
        if (js == null || Compat.pending(js, JOB)) return;
        // The job waits at least 5 seconds and needs an unmetered network.
        js.schedule(new JobInfo.Builder(JOB, new ComponentName(c, DailyJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setMinimumLatency(5_000).build());
    }

    /**
     * Download clips up to the library size, one every {@link #SWAP_MS}, on unmetered
     * Wi-Fi. Returns false when a download fails with an I/O error.
     */
    static boolean sync(Context c) throws InterruptedException {
        // The setting being off and an unsupported device both return true; false is returned only
        // for an I/O failure.
        if (!Prefs.on(c, "set_flyovers") || !supported()) return true;
        ConnectivityManager cm = Compat.svc(c, ConnectivityManager.class);
        if (cm == null || !Compat.onWifi(cm, true) || cm.isActiveNetworkMetered()) return true;

        synchronized (LOCK) {
            File d = dir(c);
            List<File> have = ready(c);
            // When the library is full, a fetch happens only if the newest clip is at least
            // SWAP_MS old. The oldest is then deleted, which frees one slot for this run.
            if (have.size() >= KEEP) {
                long age = System.currentTimeMillis() - have.get(have.size() - 1).lastModified();
                if (age < SWAP_MS) return true; // rotate on schedule, not constantly
                have.get(0).delete();           // drop the oldest, fetch the next
                have.remove(0);
            }
            // fly_next is the persisted cursor into CLIPS, so each run resumes where the last one
            // stopped.
            int want = Prefs.device(c).getInt("fly_next", 0);
            // tried bounds the loop to CLIPS.length attempts even if every fetch fails. want
            // advances on every iteration, including skips.
            for (int tried = 0; tried < CLIPS.length && have.size() < KEEP; tried++, want++) {
                int i = Compat.mod(want, CLIPS.length);
                File out = new File(d, i + ".webm");
                // A clip already on disk is skipped; it is in have already if ready accepted it.
                if (out.exists()) continue;
                if (d.getUsableSpace() < MIN_FREE) break;
                long used = 0;
                for (File f : have) used += f.length();
                // Remaining total budget, capped per clip. If used exceeds MAX_TOTAL the cap goes
                // negative and fetch rejects every size.
                long cap = Math.min(MAX_BYTES, MAX_TOTAL - used);
                try {
                    // A false from fetch (bad metadata, size out of range, failed rename) just
                    // moves on to the next clip.
                    if (fetch(i, out, cap)) have.add(out);
                } catch (IOException e) {
                    // The cursor is saved at the failing clip, so the next run tries it first.
                    Prefs.device(c).edit().putInt("fly_next", want).apply();
                    return false;
                }
            }
            // The cursor is stored one past the last clip tried.
            Prefs.device(c).edit().putInt("fly_next", want).apply();
            return true;
        }
    }

    /**
     * Downloads clip idx in two steps, metadata lookup and then the file, and returns true only
     * when the finished file was renamed to out. An IOException, including a non-200 status from
     * open, propagates after the partial file is removed. An InterruptedException can come from
     * the pause between the two steps.
     */
    private static boolean fetch(int idx, File out, long maxBytes) throws IOException, InterruptedException {
        // 1) Resolve the direct file URL and size through the Commons API.
        String url;
        long declared;
        // The titles parameter is the clip's file name prefixed with File: and URL-encoded.
        HttpURLConnection meta = open(API + URLEncoder.encode("File:" + CLIPS[idx][0], "UTF-8"));
        try (InputStream in = meta.getInputStream()) {
            JSONObject pages = new JSONObject(new String(readAll(in), "UTF-8"))
                    .getJSONObject("query").getJSONObject("pages");
            // Takes the first page under query.pages, whatever its key, and that page's first
            // imageinfo entry.
            JSONObject info = pages.getJSONObject(pages.keys().next()).getJSONArray("imageinfo").getJSONObject(0);
            url = info.getString("url");
            // A missing size reads as 0, which the check below rejects.
            declared = info.optLong("size", 0);
        } catch (JSONException | RuntimeException e) {
            return false;
        } finally {
            meta.disconnect();
        }
        // The size is checked before any bytes are downloaded; for example, a 30,000,000-byte clip
        // is rejected when the remaining budget is 20,000,000.
        if (declared <= 0 || declared > maxBytes) return false;

        // 2) Download to a .part file, then move it into place.
        Thread.sleep(3_000);
        // Writing to a sibling .part file keeps the final name, which ready lists, from appearing
        // until the download completes.
        File part = new File(out.getPath() + ".part");
        HttpURLConnection conn = open(url);
        long read = 0;
        try (InputStream in = conn.getInputStream();
             OutputStream o = new FileOutputStream(part)) {
            byte[] buf = new byte[32 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                // An interrupt becomes an InterruptedIOException, so it takes the IOException path
                // and the partial file is deleted.
                if (Thread.interrupted()) throw new InterruptedIOException();
                read += n;
                // The stream is cut off once it passes MAX_BYTES, whatever size was declared.
                if (read > MAX_BYTES) throw new IOException("larger than expected");
                o.write(buf, 0, n);
            }
        } catch (IOException e) {
            // The partial file is removed before rethrowing, so a failed download leaves nothing
            // for ready or the byte count to see.
            part.delete();
            throw e;
        } finally {
            conn.disconnect();
        }
        // renameTo's result becomes fetch's result.
        return part.renameTo(out);
    }

    /**
     * Sends the request and returns the connection only for HTTP 200. Any other status disconnects
     * and throws, so callers handle failure as an IOException.
     */
    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", UA);
        c.setConnectTimeout(15_000);
        c.setReadTimeout(30_000);
        // getResponseCode performs the request, so the connect and read timeouts apply here.
        int code = c.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            c.disconnect();
            throw new IOException("HTTP " + code);
        }
        return c;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads until the stream reports its end, holding the whole body in memory.
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /** One-line disk status for the Settings row. */
    static String status(Context c) {
        if (!Prefs.on(c, "set_flyovers")) return "Off";
        // Counts only clips that ready accepts, so .part files and unknown names are left out.
        int n = ready(c).size();
        if (n == 0) return "On · downloading on Wi-Fi";
        if (n >= KEEP) return "On";
        return "On · " + n + " of " + KEEP + " ready";
    }
}
