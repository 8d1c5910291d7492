/*
 * Keeps a crash log that survives process deaths and acts on it at the next check. watch installs
 * a process-wide handler that adds each crash time to the "crashes" device preference and then
 * passes the crash on. check counts the crashes from the last five minutes. At three or more it
 * turns several display features off. If that happens again within thirty minutes, it instead
 * hands the home role to a system launcher through Adb.
 */
package app.aura.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Safety {

    private static final int CRASHES = 3;
    private static final long WINDOW_MS = 5 * 60_000L;
    private static final long AFTER_MS = 30 * 60_000L;

    private static boolean watching;

    private Safety() {}

    static void watch(Context context) {
        // The static flag turns repeat calls into no-ops, so only one handler is chained per
        // process.
        if (watching) return;
        watching = true;
        Context app = context.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                SharedPreferences d = Prefs.device(app);
                List<String> recent = recent(d.getString("crashes", ""),
                        System.currentTimeMillis() - AFTER_MS);
                recent.add(String.valueOf(System.currentTimeMillis()));
                // Uses commit rather than apply because the write has to finish before the
                // previous handler ends the process. Entries older than 30 minutes are dropped
                // here. The catch lets a failed write still reach the previous handler.
                d.edit().putString("crashes", TextUtils.join(",", recent)).commit();
            } catch (Throwable ignored) {
            }
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }

    private static List<String> recent(String raw, long since) {
        List<String> kept = new ArrayList<>();
        // Tokens that are not numbers are dropped, and an empty string gives an empty list.
        for (String token : TextUtils.split(raw, ",")) {
            try {
                if (Long.parseLong(token) >= since) kept.add(token);
            } catch (NumberFormatException ignored) {
            }
        }
        return kept;
    }

    /**
     * Returns a reason string after a recovery action, or null when nothing
     * happened.
     */
    static String check(Context context) {
        SharedPreferences d = Prefs.device(context);
        long now = System.currentTimeMillis();
        List<String> crashes = recent(d.getString("crashes", ""), now - WINDOW_MS);
        // Example: crashes 4, 2 and 1 minutes ago all fall in the five-minute window, so three
        // count and recovery runs. Crashes 6, 2 and 1 minutes ago give only two.
        if (crashes.size() < CRASHES) return null;

        // Clearing the log first stops the same crashes from triggering recovery again on the next
        // check.
        d.edit().putString("crashes", "").apply();
        // With no safe_at stored this reads 0, so the gap is huge and the first recovery always
        // takes the safe branch below.
        if (now - d.getLong("safe_at", 0) < AFTER_MS) {
            // Crashed again right after a reset: hand the role back entirely.
            String fallback = original(context);
            if (fallback != null && Adb.on(context)) {
                Context app = context.getApplicationContext();
                // Runs the shell command on its own thread without waiting for it, so "home" means
                // only that the command was started.
                new Thread(() -> Adb.run(app, "cmd package set-home-activity " + fallback),
                        "give-home").start();
                return "home";
            }
            return null;
        }

        // Records this reset, so another burst within 30 minutes escalates to the branch above.
        d.edit().putLong("safe_at", now).apply();
        Prefs.set(context, "set_parallax", false);
        Prefs.set(context, "set_top_shelf", false);
        Prefs.of(context).edit().putString("set_saver", "photos").apply();
        Previews.set(context, false);
        HomeKeys.set(context, false);
        return "safe";
    }

    private static String original(Context context) {
        PackageManager pm = context.getPackageManager();
        ResolveInfo settings = pm.resolveActivity(new Intent(Settings.ACTION_SETTINGS),
                PackageManager.MATCH_DEFAULT_ONLY);
        String settingsPackage = settings != null && settings.activityInfo != null
                ? settings.activityInfo.packageName : "";
        for (ResolveInfo candidate : pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)) {
            String pkg = candidate.activityInfo.packageName;
            // Skips this app, the settings app's package, non-system apps and activities named
            // like a fallback. The first remaining candidate whose package/activity text contains
            // launcher or home, in any case, wins. That form is what set-home-activity takes.
            if (pkg.equals(context.getPackageName()) || pkg.equals(settingsPackage)) continue;
            if ((candidate.activityInfo.applicationInfo.flags
                    & ApplicationInfo.FLAG_SYSTEM) == 0) continue;
            if (candidate.activityInfo.name.toLowerCase(Locale.ROOT)
                    .contains("fallback")) continue;
            String component = pkg + "/" + candidate.activityInfo.name;
            if (component.matches("(?i).*(launcher|home).*")) {
                return component;
            }
        }
        return null;
    }
}
