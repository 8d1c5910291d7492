package app.aura.home;
import android.content.Context;
/** SKELETON: replaced by the real class. */
final class Sky extends Scene {
    Sky(Context c) { super(c); }
    static boolean available(Context c) { return false; }
    @Override void start() {}
    @Override void stop() {}
}
