package app.aura.home;
import android.content.Context; import android.graphics.Bitmap; import java.util.Collection;
/** SKELETON: replaced by the real class. */
final class Previews {
    static boolean on(Context c) { return false; }
    static void set(Context c, boolean on) {}
    static void dropFresh() {}
    static void forget(Context c, String pkg) {}
    static Bitmap fresh(String pkg) { return null; }
    static long stamp(Context c, String pkg) { return 0; }
    static Bitmap load(Context c, String pkg, int w, int h) { return null; }
    static Tiles.Painter painter(Bitmap b) { return null; }
    static void prune(Context c, Collection<String> keep) {}
}
