package app.aura.home;
import android.content.Context; import android.graphics.Bitmap; import java.util.ArrayList; import java.util.List;
/** SKELETON: replaced by the real class. */
final class Fresh {
    static final class Show { String name, episode = "", pkg; }
    static List<Show> load(Context c) { return new ArrayList<>(); }
    static Bitmap art(Show s) { return null; }
}
