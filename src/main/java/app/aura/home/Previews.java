package app.aura.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

/**
 * Pictures of apps as they were left, for the switcher. HomeKeys captures one as Home takes an app
 * away (Android 11 and later). The latest stays in memory for a switcher or Control Center opened
 * over that app; each is also kept in this TV's own files, one per package, two days at most.
 */
final class Previews {

    private static final long KEEP_MS = 2 * 86_400_000L;

    // The latest capture and its package, both null once dropped
    private static String freshPkg;
    private static Bitmap freshShot;

    private Previews() {}

    /** Whether pictures are taken and kept; off until asked for in Settings. */
    static boolean on(Context c) {
        return Prefs.device(c).getBoolean("previews", false);
    }

    /** Switches pictures on or off; off deletes every kept picture and the one in memory. */
    static void set(Context c, boolean on) {
        Prefs.device(c).edit().putBoolean("previews", on).apply();
        if (!on) {
            dropFresh();
            prune(c, Collections.emptySet());
        }
    }

    /** A new capture from HomeKeys: it becomes the fresh one and is written on a thread. */
    static void keep(Context c, String pkg, Bitmap shot) {
        freshPkg = pkg;
        freshShot = shot;
        File f = file(c, pkg);
        new Thread(() -> {
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                shot.compress(Bitmap.CompressFormat.JPEG, 85, out);
            } catch (IOException ignored) {
                // Without the file the switcher shows the app's usual face.
            }
        }, "preview").start();
    }

    /** Lets go of the capture in memory, once no layer over its app needs it. */
    static void dropFresh() {
        freshPkg = null;
        freshShot = null;
    }

    /** Deletes the package's picture, on disk and in memory, as its app is closed. */
    static void forget(Context c, String pkg) {
        if (pkg.equals(freshPkg)) dropFresh();
        file(c, pkg).delete();
    }

    /** The latest capture if it is of this package, else null (a null package gives null). */
    static Bitmap fresh(String pkg) {
        return pkg != null && pkg.equals(freshPkg) ? freshShot : null;
    }

    /** When the kept picture was written, or 0 without one; a change repaints the switcher. */
    static long stamp(Context c, String pkg) {
        return file(c, pkg).lastModified();
    }

    /** The kept picture, decoded at no less than about w × h where it is larger, or null. */
    static Bitmap load(Context c, String pkg, int w, int h) {
        String path = file(c, pkg).getPath();
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        // The decoder rounds the sample size down to a power of two, so the result never falls
        // below w × h.
        o.inSampleSize = Math.max(1, Math.min(o.outWidth / w, o.outHeight / h));
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, o);
    }

    /** A switcher face from a picture: fill-cropped like the other captured faces, without text. */
    static Tiles.Painter painter(Bitmap shot) {
        return Tiles.screen(shot, null, null, 0);
    }

    /** Deletes pictures older than two days and those of packages not in {@code keep}. */
    static void prune(Context c, Collection<String> keep) {
        File[] all = dir(c).listFiles();
        if (all == null) return;
        long old = System.currentTimeMillis() - KEEP_MS;
        for (File f : all)
            if (f.lastModified() < old || !keep.contains(f.getName())) f.delete();
    }

    private static File dir(Context c) {
        return new File(c.getFilesDir(), "previews");
    }

    // A package's picture is a JPEG named after the package.
    private static File file(Context c, String pkg) {
        return new File(dir(c), pkg);
    }
}
