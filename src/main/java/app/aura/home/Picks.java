package app.aura.home;
import android.content.Context; import android.graphics.Bitmap; import java.util.ArrayList; import java.util.List;
/** SKELETON: replaced by the real class. */
final class Picks {
    static final class Pick { String name, line, query; }
    static List<Pick> load(Context c) { return new ArrayList<>(); }
    static Bitmap poster(Pick p) { return null; }
}
