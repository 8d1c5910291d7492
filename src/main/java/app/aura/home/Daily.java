package app.aura.home;
import android.content.Context; import java.util.ArrayList; import java.util.List;
/** SKELETON: replaced by the real class. */
final class Daily {
    static List<Backdrop.Wallpaper> walls(Context c) { return new ArrayList<>(); }
    static String today() { return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).format(new java.util.Date()); }
    static long stamp(Context c) { return 0; }
    static String place(String name, String fallback) { return fallback; }
    static void schedule(Context c) {}
}
