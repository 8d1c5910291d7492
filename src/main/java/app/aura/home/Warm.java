package app.aura.home;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Background warm-up of the recently used apps: each one is compiled with the
 * speed-profile filter over local ADB so it starts faster next time.
 *
 * The work waits a minute after start, runs at most about once a day, and is
 * paused whenever Aura comes to the front.
 */
final class Warm {

    private Warm() {}

    private static final int APPS = 6;                  // how many recent apps to compile
    private static final long START_MS = 60_000;        // let the launcher settle before working
    private static final long DAY = 24 * 60 * 60_000L;

    private static volatile boolean allowed;            // a visible Aura pauses the work
    private static Thread running;                      // single worker — never stacks

    static synchronized void start(Context ctx) {
        Context app = ctx.getApplicationContext();
        // The flag is true while work may proceed; stop() clears it and the worker checks it
        // before each package.
        allowed = true;                                  // work is allowed again
        // Only one worker at a time; a second start while one is alive just re-enables the flag.
        if (running != null) return;
        if (!Adb.on(app)) return;                        // needs local-ADB control
        long last = Prefs.device(app).getLong("warm_at", 0);
        // Allows an hour of slack, so a run about 23 hours after the last one still counts as due
        // and the daily slot doesn't creep later each day.
        if (System.currentTimeMillis() - last < DAY - 60 * 60_000L) return;   // roughly once a day

        running = new Thread(() -> {
            try {
                // An interrupt from stop() during this wait ends the thread through the catch,
                // with nothing recorded.
                Thread.sleep(START_MS);
                List<String> targets = new ArrayList<>(
                        Habits.recentList(app, openable(app), APPS).keySet());
                int n = 0;
                for (String pkg : targets) {
                    if (!allowed) return;               // Aura came to front mid-job
                    // Only names made of these characters reach the shell command string; anything
                    // else is skipped.
                    if (!pkg.matches("[A-Za-z0-9_.]+")) continue;
                    List<String> out = Adb.run(app, "cmd package compile -m speed-profile " + pkg);
                    if (out == null) return;            // ADB unavailable — stop without recording a run
                    if (out.get(0).contains("Success")) n++;   // count what actually compiled, not what was asked
                }
                // The timestamp is written only after the loop finishes. An early return leaves
                // the previous run time, so the next start tries again.
                Prefs.device(app).edit().putLong("warm_at", System.currentTimeMillis())
                        .putInt("warm_n", n).apply();
            } catch (InterruptedException ignored) {
            } finally {
                // Cleared under the class lock so start() can launch a fresh worker.
                synchronized (Warm.class) { running = null; }
            }
        }, "warm");
        running.setPriority(Thread.MIN_PRIORITY);        // yield first, steal nothing
        running.start();
    }

    /** A visible Aura pauses the work: interrupt any in-flight compile. */
    static synchronized void stop() {
        allowed = false;
        if (running != null) running.interrupt();
    }

    /** Only apps that can actually be opened — not every package on the device. */
    private static Set<String> openable(Context ctx) {
        Set<String> out = new HashSet<>();
        PackageManager pm = ctx.getPackageManager();
        // Both TV and phone launcher entries count; the set merges duplicates.
        for (String cat : new String[]{Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
            for (ResolveInfo ri : pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(cat), 0))
                out.add(ri.activityInfo.packageName);
        }
        // Aura itself is never compiled by this job.
        out.remove(ctx.getPackageName());
        return out;
    }
}
