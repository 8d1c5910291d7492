package app.aura.home;
import android.app.Activity; import org.json.JSONObject;
/** SKELETON: replaced by the real class. */
final class Drop {
    interface Listener { void onProgress(String name, long got, long total, int i, int of); void onAdded(JSONObject photo, int i, int of); void onFailed(String name, String reason); void onChanged(); void onApk(String name); }
    Drop(Activity a, Listener l) {}
    String start() { return null; }
    void stop() {}
}
