package app.aura.home;
import android.app.Activity; import android.content.Context;
/** SKELETON: replaced by the real class. */
final class HomeRole {
    static boolean held(Context c) { return false; }
    static boolean ask(Activity a) { return false; }
}
