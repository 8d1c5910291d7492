package app.aura.home;
import android.app.Activity; import android.content.Context; import android.content.Intent; import android.view.View; import android.widget.ImageView; import java.util.Calendar;
/** SKELETON: replaced by the real class. */
final class ControlCenter {
    interface Host { void closeCc(boolean animated); void photoMode(); Backdrop backdrop(); void open(Intent intent, View from); void hud(int icon, String text); }
    final View panel;
    ControlCenter(Activity a, Host h) { panel = new android.widget.FrameLayout(a); }
    void refresh() {}
    boolean back() { return false; }
    boolean handleKey(int code, View focused) { return false; }
    void open(boolean inputs) {}
    void close(boolean animated, Runnable after) {}
    void tick(Calendar now) {}
    static ImageView icon(Context c, int drawable) { ImageView v = new ImageView(c); v.setImageResource(drawable); return v; }
}
