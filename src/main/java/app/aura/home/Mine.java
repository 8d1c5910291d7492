/*
 * Takes photos and GIFs uploaded from the user's phone, stores them in a private folder as
 * wallpapers, and keeps a JSON index of them, newest first and capped at KEEP. An upload first
 * lands in a temp file from part(). add() then checks the header to see whether it is a GIF and
 * decodes it downsampled. A still image is turned upright from its EXIF tag, framed at 1536×864
 * and saved as JPEG, while a GIF is renamed into place untouched; both get a 320×180 thumbnail.
 * The index is re-read from disk on every call, every read-modify-write of it holds LOCK, and
 * write() replaces it through a rename.
 */
package app.aura.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's own photos and GIFs, brought in to become backgrounds on this TV.
 *
 * Each photo lands on disk as a 1536×864 frame: centred on a blurred, dimmed fill of itself, or
 * cover-cropped when it is wide enough. A GIF is kept byte-for-byte so it keeps animating.
 *
 * Lives under files/mine, with an index.json listing the entries newest first.
 */
final class Mine {
    private Mine() {}

    /** Size ceiling for an upload. */
    static final long MAX_BYTES = 40L << 20;
    /** How many are kept; newest first, the oldest drop off. */
    static final int KEEP = 60;

    /**
     * W×H is the stored frame and TW×TH the thumbnail; both are 16:9.
     */
    private static final int W = 1536, H = 864, TW = 320, TH = 180;
    private static final String DIR = "mine", INDEX = "index.json";
    /**
     * Serialises the read-modify-write cycles in add, remove and clear, so two concurrent changes
     * can't each rewrite the index from the same stale copy and drop the other's entry.
     */
    private static final Object LOCK = new Object();
    /**
     * Supplies the random tail of ids and temp names, so two uploads in the same millisecond are
     * unlikely to share a name.
     */
    private static final Random RND = new Random();

    // ── Listing ──────────────────────────────────────────────────────────────────────────────────

    /** The index's mtime, for spotting changes. */
    static long stamp(Context ctx) {
        // File.lastModified gives 0 when there is no index yet, so "nothing uploaded" has a steady
        // stamp.
        return new File(dir(ctx), INDEX).lastModified();
    }

    /** The stored entries as wallpapers, skipping any whose file is gone. */
    static List<Backdrop.Wallpaper> walls(Context ctx) {
        List<Backdrop.Wallpaper> out = new ArrayList<>();
        JSONArray idx = readIndex(ctx);
        for (int i = 0; i < idx.length(); i++) {
            JSONObject m = idx.optJSONObject(i);
            if (m == null) continue;
            // A skipped entry stays in the index, so count() can be higher than the size of this
            // list.
            if (!new File(m.optString("path")).isFile()) continue; // the file is missing
            out.add(new Backdrop.Wallpaper(m));
        }
        return out;
    }

    static int count(Context ctx) {
        return readIndex(ctx).length();
    }

    /** Summaries of the entries — id, title and whether it's a GIF, no paths. */
    static JSONArray list(Context ctx) {
        JSONArray idx = readIndex(ctx), out = new JSONArray();
        for (int i = 0; i < idx.length(); i++) {
            JSONObject m = idx.optJSONObject(i);
            try {
                // The stored "place" is reported as the title; path and file name are left out.
                out.put(new JSONObject().put("id", m.optString("id")).put("title", m.optString("place"))
                        .put("gif", m.optBoolean("gif")));
            } catch (JSONException ignored) { }
        }
        return out;
    }

    /** The thumbnail file for an entry. */
    static File thumb(Context ctx, String id) {
        // safe() keeps only lowercase letters and digits, so a caller's id can't carry slashes or
        // dots into the file name; ids made by add pass through unchanged.
        return new File(dir(ctx), safe(id) + "_t.jpg");
    }

    // ── Ingest ───────────────────────────────────────────────────────────────────────────────────

    /** A fresh temp file inside the mine folder for an upload to land in. */
    static File part(Context ctx) {
        File d = dir(ctx);
        d.mkdirs();
        // The name is base-36 milliseconds plus 0–999 as decimal digits; creating it in the mine
        // folder lets add() later move the upload with a plain rename.
        return new File(d, Long.toString(System.currentTimeMillis(), 36)
                + RND.nextInt(1000) + ".part");
    }

    /**
     * Turn the uploaded {@code part} into a stored wallpaper and return its index entry.
     * Consumes and deletes {@code part} whether or not it succeeds.
     *
     * @throws Unsupported for a file we can't decode as an image
     */
    static JSONObject add(Context ctx, File part, String fallback, String name) throws IOException {
        try {
            // The tail is below 1296 = 36², so it is one or two base-36 characters, e.g. 1295
            // gives "zz" and 5 gives "5".
            String id = Long.toString(System.currentTimeMillis(), 36)
                    + Integer.toString(RND.nextInt(1296), 36);
            boolean gif = isGif(part);
            // For a GIF this decodes the first frame only; that frame supplies the thumbnail and
            // the accent colour.
            Bitmap bmp = decode(part);
            if (bmp == null) throw new Unsupported("Not a photo the TV can read");
            File out = new File(dir(ctx), id + (gif ? ".gif" : ".jpg"));
            // Only stills are rotated and framed; a GIF's stored file never passes through
            // compose.
            if (!gif) bmp = compose(rotate(bmp, orientation(part)));
            if (gif) {
                // Renaming moves the upload itself into place, so the finally block's delete finds
                // nothing left.
                if (!part.renameTo(out)) throw new IOException("couldn't keep the GIF");
            } else {
                save(bmp, out, 90);
            }
            // A cover-cropped 16:9 thumbnail, whatever the shape sent.
            save(cover(bmp, TW, TH), thumb(ctx, id), 82);

            JSONObject e = new JSONObject();
            e.put("id", id);
            e.put("kind", "mine");
            e.put("gif", gif);
            e.put("file", out.getName());
            e.put("path", out.getAbsolutePath());
            e.put("day", Daily.today());
            e.put("added", System.currentTimeMillis());
            e.put("place", headline(name, fallback));
            e.put("region", (gif ? "Your GIF" : "Your photo") + " · "
                    + new SimpleDateFormat("d MMMM", Locale.getDefault()).format(new Date()));
            e.put("line", "");
            e.put("mood", "day");
            // The 96×54 cover is passed to AppRepo.colorOf; its alpha byte is masked off and the
            // rest printed as six hex digits, e.g. 0xFF336699 becomes "#336699".
            e.put("accent", String.format(Locale.ROOT, "#%06X",
                            AppRepo.colorOf(new BitmapDrawable(
                                    ctx.getResources(), cover(bmp, 96, 54))) & 0xFFFFFF));

            synchronized (LOCK) {
                // The new entry is put first, and older entries follow in their stored order.
                JSONArray idx = readIndex(ctx), next = new JSONArray().put(e);
                // Newest first, and cap it — the oldest upload goes when the allowance fills.
                for (int i = 0; i < idx.length(); i++) {
                    // With 60 entries already stored, the new one plus the first 59 are kept, and
                    // the 60th (the oldest) has its image and thumbnail deleted.
                    if (next.length() < KEEP) next.put(idx.optJSONObject(i));
                    else forget(ctx, idx.optJSONObject(i));
                }
                write(ctx, next);
            }
            return e;
        } catch (JSONException x) {
            // Wrapping the JSONException lets callers handle a single exception type.
            throw new IOException(x);
        } finally {
            // Runs on every path, so a failed or rejected upload doesn't leave its temp file
            // behind.
            part.delete(); // a no-op once renameTo consumed it
        }
    }

    /** Drop one by id; false if nothing matched or the index couldn't be written. */
    static boolean remove(Context ctx, String id) {
        synchronized (LOCK) {
            JSONArray idx = readIndex(ctx), next = new JSONArray();
            boolean hit = false;
            for (int i = 0; i < idx.length(); i++) {
                JSONObject m = idx.optJSONObject(i);
                // Every entry with this id is dropped, duplicates included. Files are deleted
                // before the index is written, so if the write fails the entries stay listed, but
                // walls() skips them because their files are gone.
                if (m.optString("id").equals(id)) { forget(ctx, m); hit = true; }
                else next.put(m);
            }
            if (hit) try { write(ctx, next); } catch (IOException ignored) { return false; }
            return hit;
        }
    }

    /**
     * Deletes every stored image and thumbnail, then writes an empty index; a failed write is
     * ignored.
     */
    static void clear(Context ctx) {
        synchronized (LOCK) {
            JSONArray idx = readIndex(ctx);
            for (int i = 0; i < idx.length(); i++) forget(ctx, idx.optJSONObject(i));
            try { write(ctx, new JSONArray()); } catch (IOException ignored) { }
        }
    }

    /**
     * Deletes the entry's image and its thumbnail; a file already gone just makes delete return
     * false.
     */
    private static void forget(Context ctx, JSONObject m) {
        new File(m.optString("path")).delete();
        thumb(ctx, m.optString("id")).delete();
    }

    private static String headline(String name, String fallback) {
        // A non-empty title wins; otherwise the file name is used unless it looks camera- or
        // app-generated ("IMG_2847", "DCIM", a long run of digits) or is too short.
        String raw = name == null ? "" : name.trim().replaceAll("\\s+", " ");
        String from;
        if (!raw.isEmpty()) {
            from = raw;
        } else {
            from = Daily.place(fallback == null ? "" : fallback, "");
            if (from.matches("(?i).*\\b(IMG|DSC|DCIM|PXL|DJI|MVIMG|image|photo|screenshot|whatsapp|download|giphy|tenor)\\b.*")
                    || from.matches(".*\\d{4,}.*") || from.length() < 2) from = "";
        }
        // Long titles are cut at the last space between positions 21 and 40, else hard at 40. For
        // example, a 50-character title with its last early space at 30 keeps 30 characters; with
        // that space at 15 it is cut at 40.
        if (from.length() > 40) from = from.substring(0, from.lastIndexOf(' ', 40) > 20
                ? from.lastIndexOf(' ', 40) : 40).trim();
        return from.isEmpty() ? "From your phone" : from;
    }

    /**
     * Being an IOException, it fits add's throws clause, while callers can still catch it
     * separately to report an unreadable file.
     */
    static final class Unsupported extends IOException {
        Unsupported(String m) {
            super(m);
        }
    }

    // ── Pixels ───────────────────────────────────────────────────────────────────────────────────

    private static boolean isGif(File f) throws IOException {
        byte[] magic = new byte[4];
        try (InputStream in = new FileInputStream(f)) {
            // GIF files begin "GIF87a" or "GIF89a", and the first four bytes match both forms; a
            // file shorter than four bytes is treated as not a GIF.
            return in.read(magic) == 4 && magic[0] == 'G' && magic[1] == 'I' && magic[2] == 'F' && magic[3] == '8';
        }
    }

    private static Bitmap decode(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // This first pass reads only the dimensions; outWidth and outHeight stay at or below 0
        // when the format isn't recognised.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        // Comparing long with short sides makes this independent of orientation, which matters
        // because rotation happens later. For example, 6000×4000 halves once to 3000×2000; a
        // second halving would give 1500, below 1536, so s stays 2.
        int short_ = Math.min(o.outWidth, o.outHeight), long_ = Math.max(o.outWidth, o.outHeight);
        // Halve while the result still covers the frame on both sides.
        int s = 1;
        while (long_ / (s * 2) >= W && short_ / (s * 2) >= H) s *= 2;
        o.inJustDecodeBounds = false;
        o.inSampleSize = s;
        // A photo too large to decode counts as unreadable.
        try {
            return BitmapFactory.decodeFile(f.getPath(), o);
        } catch (OutOfMemoryError whatever) {
            return null;
        }
    }

    /** The photo's EXIF orientation, or normal when it can't be read. */
    private static int orientation(File f) {
        try {
            // A missing tag reads as normal; the flip and transpose values fall through to 0
            // degrees in rotate().
            return new ExifInterface(f.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException | RuntimeException ignored) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    private static Bitmap rotate(Bitmap src, int orientation) {
        int deg = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (deg == 0) return src;
        Matrix m = new Matrix();
        m.setRotate(deg);
        // The final true filters the pixels as they are rotated.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
    }

    /**
     * The 1536×864 frame: the photo centred on a blurred, dimmed fill of itself, with rounded
     * corners and a soft shadow beneath. A photo at least 1.45:1 wide simply fills the frame.
     */
    private static Bitmap compose(Bitmap photo) {
        float pw = photo.getWidth(), ph = photo.getHeight();
        float ar = pw / ph;
        // A 3:2 photo (1.5) is scaled to 1536×1024 and loses 160 rows, about 16% of its height.
        if (ar >= 1.45f) return cover(photo, W, H);

        Bitmap out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        // The quarter-size cover (384×216) goes through Backdrop.blur and is then scaled by the
        // blurred bitmap's own size, so it fills the frame whatever size comes back.
        Bitmap blur = Backdrop.blur(cover(photo, W / 4, H / 4));
        // Multiplies each colour channel by 0x7A/0xFF, about 0.48.
        p.setColorFilter(new LightingColorFilter(0x7A7A7A, 0)); // dims the fill
        Matrix m = new Matrix();
        m.setScale((float) W / blur.getWidth(), (float) H / blur.getHeight());
        c.drawBitmap(blur, m, p);
        // Cleared so that the photo drawn later with the same paint is not dimmed.
        p.setColorFilter(null);

        // 80% of the frame's height, but no wider than 86% of its width.
        float dh = 691.2f, dw = ar * dh;
        // 691.2 is 80% of 864 and 1320.96 is 86% of 1536.
        if (dw > 1320.96f) { dh = 1320.96f / ar; dw = 1320.96f; }
        // Centres the photo; a 3:4 portrait gets 518.4×691.2 with its left edge at 508.8 and its
        // top at 86.4.
        RectF dst = new RectF((W - dw) / 2, (H - dh) / 2, (W + dw) / 2, (H + dh) / 2);

        Paint sh = new Paint(Paint.ANTI_ALIAS_FLAG);
        sh.setColor(0x73000000);
        sh.setMaskFilter(new BlurMaskFilter(36, BlurMaskFilter.Blur.NORMAL));
        // The shadow is the photo's rectangle moved down 14 px, blurred with radius 36, in black
        // at 0x73 (115 of 255) alpha.
        c.drawRoundRect(dst.left, dst.top + 14, dst.right, dst.bottom + 14, 22, 22, sh);

        // Drawing through a shader lets drawRoundRect both place the photo and clip it to corners
        // of radius 22; the matrix maps the photo's full size onto dst.
        BitmapShader bs = new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix sm = new Matrix();
        sm.setScale(dw / photo.getWidth(), dh / photo.getHeight());
        sm.postTranslate(dst.left, dst.top);
        bs.setLocalMatrix(sm);
        p.setShader(bs);
        c.drawRoundRect(dst, 22, 22, p);
        return out;
    }

    /** Centre-crop {@code src} to an exactly {@code w}×{@code h} image. */
    private static Bitmap cover(Bitmap src, int w, int h) {
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The larger of the two scales makes sure both sides are covered. For example, 1000×1000
        // into 320×180 gives s=0.32, a 320×320 image shifted up 70 px.
        float s = Math.max((float) w / src.getWidth(), (float) h / src.getHeight());
        Matrix m = new Matrix();
        m.setScale(s, s);
        m.postTranslate((w - src.getWidth() * s) / 2, (h - src.getHeight() * s) / 2);
        new Canvas(out).drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    private static void save(Bitmap b, File f, int quality) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            // When compress reports failure it becomes an IOException.
            if (!b.compress(Bitmap.CompressFormat.JPEG, quality, out)) throw new IOException("couldn't save");
        }
    }

    // ── Index plumbing ───────────────────────────────────────────────────────────────────────────

    private static String safe(String id) {
        return id.replaceAll("[^a-z0-9]", "");
    }

    private static File dir(Context ctx) {
        return new File(ctx.getFilesDir(), DIR);
    }

    private static JSONArray readIndex(Context ctx) {
        File f = new File(dir(ctx), INDEX);
        // No index file yet reads as an empty list.
        if (!f.isFile()) return new JSONArray();
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // read returns -1 at the end of the file, which ends the loop.
            for (int n; (n = in.read(b)) > 0; ) bos.write(b, 0, n);
            return new JSONArray(new String(bos.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException ignored) {
            return new JSONArray(); // an unreadable index reads as empty
        }
    }

    private static void write(Context ctx, JSONArray idx) throws IOException {
        File d = dir(ctx);
        d.mkdirs();
        // The index is written in full to a temp file and then renamed over the old one, so a
        // reader sees either the old index or the new one, never a half-written file.
        File tgt = new File(d, INDEX), tmp = new File(d, INDEX + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(idx.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(tgt)) throw new IOException("couldn't write the index");
    }
}
