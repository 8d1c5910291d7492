package app.aura.home;
import android.content.Context;
/** SKELETON: replaced by the real class. */
final class Power {
    static void setSleep(Context c, int minutes) {}
    static void fadeStep(Context c, int step) {}
    static void restoreVolume(Context c) {}
    static void sleepNow(Context c) {}
}
