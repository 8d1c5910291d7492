package app.aura.home;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.session.MediaSessionManager;
import android.media.tv.TvInputManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;

import java.util.HashMap;
import java.util.Map;

/** Version-dependent framework calls in one place. Below API 23 system services are looked up
 *  by their string names; a class without a known name yields null. */
final class Compat {

    private static final Map<Class<?>, String> NAMES = new HashMap<>();
    static {
        NAMES.put(ActivityManager.class,        "activity");
        NAMES.put(AlarmManager.class,           "alarm");
        NAMES.put(AppOpsManager.class,          "appops");
        NAMES.put(AudioManager.class,           "audio");
        NAMES.put(ConnectivityManager.class,    "connectivity");
        NAMES.put(DevicePolicyManager.class,    "device_policy");
        NAMES.put(InputMethodManager.class,     "input_method");
        NAMES.put(JobScheduler.class,           "jobscheduler");
        NAMES.put(MediaSessionManager.class,    "media_session");
        NAMES.put(TvInputManager.class,         "tv_input");
        NAMES.put(UsageStatsManager.class,      "usagestats");
        NAMES.put(WifiManager.class,            "wifi");
    }

    private Compat() {}

    static <T> T svc(Context context, Class<T> type) {
        // From API 23 the class-based lookup is used; the name table only serves older versions.
        if (Build.VERSION.SDK_INT >= 23) return context.getSystemService(type);
        String name = NAMES.get(type);
        if (name == null) return null;
        // WifiManager must come from the application context.
        if (type == WifiManager.class) context = context.getApplicationContext();
        // The unchecked cast relies on each name in the table matching its class.
        return (T) context.getSystemService(name);
    }

    /** Whether the caller or this app holds the permission. */
    static boolean granted(Context context, String permission) {
        // 0 is PackageManager.PERMISSION_GRANTED.
        return context.checkCallingOrSelfPermission(permission) == 0;
    }

    /** Remainder that is never negative. */
    static int mod(int value, int n) {
        int r = value % n;
        // For example mod(-1, 5) gives 4 where -1 % 5 gives -1; n must be positive.
        return r < 0 ? r + n : r;
    }

    /** Whether the active network is Wi-Fi, or Ethernet when {@code ethernet} allows it. */
    @SuppressWarnings("deprecation")
    static boolean onWifi(ConnectivityManager cm, boolean ethernet) {
        if (cm == null) return false;
        if (Build.VERSION.SDK_INT >= 23) {
            // getActiveNetwork may be null when offline, and capabilities are then null, giving
            // false.
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || ethernet && caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI
                        || ethernet && info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /** Whether any network is active. */
    @SuppressWarnings("deprecation")
    static boolean online(ConnectivityManager cm) {
        if (cm == null) return false;
        if (Build.VERSION.SDK_INT >= 23) return cm.getActiveNetwork() != null;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether a job with this id is pending. */
    static boolean pending(JobScheduler jobs, int id) {
        // Linear scan of all pending jobs; jobs must not be null.
        for (JobInfo job : jobs.getAllPendingJobs()) {
            if (job.getId() == id) return true;
        }
        return false;
    }
}
