package app.aura.home;
import android.content.Context; import android.content.Intent; import android.graphics.Bitmap; import java.util.ArrayList; import java.util.List;
/** SKELETON: replaced by the real class. */
final class Continue {
    static final class Item { String pkg, title, sub; Bitmap art; float progress; Intent intent; }
    static List<Item> all(Context c, int max) { return new ArrayList<>(); }
    static List<Item> previews(Context c, String pkg, int max) { return new ArrayList<>(); }
}
