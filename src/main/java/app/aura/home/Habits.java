/*
 * Reads Android usage-access data to rank apps for the current hour, list recently used apps, and
 * total today's foreground time. Every query first checks granted and, without access, returns an
 * empty map, null or -1. Opens and force-closes are kept in the "aura_usage" preferences as JSON
 * maps of package to wall-clock millis; opened and close write them, and recentList merges them
 * with system events. Today's totals come from today, which joins a per-day baseline kept in
 * preferences with time measured from the current boot's events through events.
 */
package app.aura.home;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Usage-access helpers — which apps you reach for at this hour. Nothing leaves the device. */
final class Habits {

    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000), used to size query windows and to express
     * ages in days.
     */
    private static final long DAY = 86_400_000L;
    /**
     * Event type that events treats like a move to background, ending whatever session is open.
     */
    private static final int SCREEN_OFF = 16;

    private Habits() {}

    /**
     * True only when the usage-stats app op is MODE_ALLOWED for this uid and package; MODE_DEFAULT
     * and errored modes give false.
     */
    static boolean granted(Context context) {
        AppOpsManager ops = Compat.svc(context, AppOpsManager.class);
        if (ops == null) return false;
        // On API 29 and above the call is made through unsafeCheckOpNoThrow, below that through
        // checkOpNoThrow; both return a mode rather than throwing.
        int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? ops.unsafeCheckOpNoThrow("android:get_usage_stats", android.os.Process.myUid(),
                context.getPackageName())
                : ops.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(),
                context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /** Apps weighted by how often they were opened near the current hour over the last four weeks,
     *  recency-weighted. */
    @SuppressLint("MissingPermission")
    static Map<String, Float> forNow(Context context) {
        Map<String, Float> weights = new HashMap<>();
        // Without access the caller gets an empty map, not null.
        if (!granted(context)) return weights;
        UsageStatsManager usm = Compat.svc(context, UsageStatsManager.class);
        long now = System.currentTimeMillis();
        // Scores use a 28-day window of events.
        UsageEvents events = usm.queryEvents(now - 28 * DAY, now);
        UsageEvents.Event event = new UsageEvents.Event();
        Calendar cal = Calendar.getInstance();
        // The current hour is read before cal is reused below to convert each event's timestamp.
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        String self = context.getPackageName();

        String last = null;
        long lastAt = 0;
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            // Only resumes count as an open; every other event type is ignored.
            if (event.getEventType() != UsageEvents.Event.ACTIVITY_RESUMED) continue;
            String pkg = event.getPackageName();
            long at = event.getTimeStamp();
            // Own resumes are skipped before last is updated, so returning to this app between two
            // opens of another app doesn't split a burst.
            if (pkg.equals(self)) continue;
            // last and lastAt advance even on a burst, so a chain of resumes each under 10 minutes
            // apart counts only once, however long the chain.
            boolean burst = pkg.equals(last) && at - lastAt < 10 * 60_000L; // dedupe bursts
            last = pkg;
            lastAt = at;
            if (burst) continue;

            cal.setTimeInMillis(at);
            int diff = Math.abs(cal.get(Calendar.HOUR_OF_DAY) - hour);
            // Hour distance wraps around midnight: now 0 and event at 23 gives 23, then min(23, 1)
            // = 1.
            diff = Math.min(diff, 24 - diff);
            // Same hour scores 1, an adjacent hour 0.45, anything farther is dropped.
            float bucket = diff == 0 ? 1f : (diff == 1 ? 0.45f : 0f);
            if (bucket == 0f) continue;
            // Exponential decay over days with a 14-day scale: just now gives 1, 14 days old about
            // 0.37, 28 days about 0.14.
            float age = (float) Math.exp(-((now - at) / (double) DAY) / 14.0);
            Float prev = weights.get(pkg);
            weights.put(pkg, (prev == null ? 0f : prev) + bucket * age);
        }
        return weights;
    }

    /** Last package within {@code packages} resumed in the past week, as {pkg, timestamp}, or null. */
    @SuppressLint("MissingPermission")
    static Object[] recent(Context context, Set<String> packages) {
        // Null covers both missing access and no matching resume in the week.
        if (!granted(context)) return null;
        UsageStatsManager usm = Compat.svc(context, UsageStatsManager.class);
        long now = System.currentTimeMillis();
        UsageEvents events = usm.queryEvents(now - 7 * DAY, now);
        UsageEvents.Event event = new UsageEvents.Event();
        String best = null;
        long bestAt = 0;
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED
                    && packages.contains(event.getPackageName())) {
                // Each match overwrites the previous one, so the result is the last matching
                // resume the query yields.
                best = event.getPackageName();
                bestAt = event.getTimeStamp();
            }
        }
        // The timestamp is boxed to Long inside the array.
        return best == null ? null : new Object[]{best, bestAt};
    }

    /** Apps used in the last week, most recent first, capped at {@code limit}. */
    @SuppressLint("MissingPermission")
    static LinkedHashMap<String, Long> recentList(Context context, Set<String> packages, int limit) {
        LinkedHashMap<String, Long> out = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        Map<String, Long> last = new HashMap<>();
        // Without access only the stored opens below feed the list.
        if (granted(context)) {
            UsageStatsManager usm = Compat.svc(context, UsageStatsManager.class);
            UsageEvents events = usm.queryEvents(now - 7 * DAY, now);
            UsageEvents.Event event = new UsageEvents.Event();
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED
                        && packages.contains(event.getPackageName())) {
                    // Later resumes overwrite earlier ones, leaving each package's latest resume.
                    last.put(event.getPackageName(), event.getTimeStamp());
                }
            }
        }
        // Merge with the stored opens of the last week, keeping the later time, and persist the
        // result.
        SharedPreferences prefs = context.getSharedPreferences("aura_usage", Context.MODE_PRIVATE);
        for (Map.Entry<String, Long> e : read(prefs.getString("recent", "{}")).entrySet()) {
            if (packages.contains(e.getKey()) && e.getValue() >= now - 7 * DAY
                    && (!last.containsKey(e.getKey()) || last.get(e.getKey()) < e.getValue())) {
                last.put(e.getKey(), e.getValue());
            }
        }
        // The merged map is saved before the closed filter, so a closed app stays in "recent" and
        // is filtered again on each call.
        prefs.edit().putString("recent", write(last)).apply();
        // Drop anything explicitly force-closed since it was last used.
        for (Map.Entry<String, Long> e : read(prefs.getString("closed", "{}")).entrySet()) {
            Long at = last.get(e.getKey());
            // An app is hidden only if its latest use is at or before its close time; any later
            // open or resume brings it back.
            if (at != null && at <= e.getValue()) last.remove(e.getKey());
        }
        List<Map.Entry<String, Long>> sorted = new ArrayList<>(last.entrySet());
        // Sorted by time descending, newest first.
        Collections.sort(sorted, (a, b) -> Long.compare(b.getValue(), a.getValue()));
        for (Map.Entry<String, Long> e : sorted) {
            // A limit of zero or less yields an empty list.
            if (out.size() >= limit) break;
            out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    /** App just launched — remember it as most-recently-used ourselves. */
    static void opened(Context context, String pkg) {
        // A null package is ignored instead of being stored.
        if (pkg == null) return;
        SharedPreferences prefs = context.getSharedPreferences("aura_usage", Context.MODE_PRIVATE);
        Map<String, Long> recent = read(prefs.getString("recent", "{}"));
        recent.put(pkg, System.currentTimeMillis());
        // After adding, at most one entry is over the cap, so dropping the single oldest keeps the
        // map at 30.
        if (recent.size() > 30) {                       // keep it bounded
            String oldest = null;
            for (Map.Entry<String, Long> e : recent.entrySet()) {
                if (oldest == null || e.getValue() < recent.get(oldest)) oldest = e.getKey();
            }
            recent.remove(oldest);
        }
        prefs.edit().putString("recent", write(recent)).apply();
    }

    /** App force-closed — drop it from recent until it's used again. */
    static void close(Context context, String pkg) {
        SharedPreferences prefs = context.getSharedPreferences("aura_usage", Context.MODE_PRIVATE);
        Map<String, Long> closed = read(prefs.getString("closed", "{}"));
        // The close time is what recentList compares against later use.
        closed.put(pkg, System.currentTimeMillis());
        Map<String, Long> recent = read(prefs.getString("recent", "{}"));
        // Only the stored open is removed; event-derived entries are hidden by the closed
        // timestamp instead.
        recent.remove(pkg);
        prefs.edit().putString("closed", write(closed)).putString("recent", write(recent)).apply();
    }

    /** Compact relative time — "yesterday", "3 hours ago", "42 min ago". */
    static String ago(long millis) {
        // Rounds down to whole minutes but never below 1, so 0 or negative input reads "1 min
        // ago".
        long mins = Math.max(1, millis / 60_000L);
        if (mins < 60) return mins + " min ago";
        long hours = mins / 60;
        if (hours < 24) return hours + (hours == 1 ? " hour ago" : " hours ago");
        long days = hours / 24;
        // Days are truncated: 47 hours gives 1 day, so "yesterday".
        return days == 1 ? "yesterday" : days + " days ago";
    }

    /** Foreground time logged since midnight, all apps (excluding our own), in ms. -1 = unknown. */
    static long todayMs(Context context) {
        // -1 marks missing access, separate from a real total of 0.
        if (!granted(context)) return -1;
        long total = 0;
        for (Map.Entry<String, Long> e : today(context).entrySet()) {
            if (!e.getKey().equals(context.getPackageName())) total += e.getValue();
        }
        return total;
    }

    /** Most-used app today if used for more than five minutes, else null. */
    static String topToday(Context context) {
        if (!granted(context)) return null;
        String top = null;
        // The threshold doubles as the running best, so an app must exceed 5 minutes strictly; on
        // equal times the first seen wins.
        long topMs = 5 * 60_000L;   // ignore trivial sessions
        for (Map.Entry<String, Long> e : today(context).entrySet()) {
            if (e.getKey().equals(context.getPackageName())) continue;
            if (e.getValue() > topMs) { topMs = e.getValue(); top = e.getKey(); }
        }
        return top;
    }

    /**
     * Per-app foreground time since local midnight. The day's baseline is seeded once from
     * the aggregated stats; after that, time seen in each boot's events is carried over in
     * preferences, and the current boot's events are added on top.
     */
    @SuppressLint("MissingPermission")
    private static synchronized Map<String, Long> today(Context context) {
        long now = System.currentTimeMillis();
        // Wall-clock estimate of when the device booted; it moves if the wall clock is changed.
        long bootAt = now - SystemClock.elapsedRealtime();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long midnight = cal.getTimeInMillis();
        // The day key is local midnight in millis, so a new day is detected by comparing it with
        // the stored one.
        String day = String.valueOf(midnight);
        SharedPreferences prefs = context.getSharedPreferences("aura_usage", Context.MODE_PRIVATE);
        // Events since this boot, or since midnight if that is later.
        Map<String, Long> sinceBoot = events(context, Math.max(midnight, bootAt), now);

        Map<String, Long> carried;
        if (!day.equals(prefs.getString("day", ""))) {
            // New day: seed the baseline from system aggregates, minus what the
            // events since boot already count.
            carried = new HashMap<>();
            for (UsageStats s : Compat.svc(context, UsageStatsManager.class)
                    .queryAndAggregateUsageStats(midnight, now).values()) {
                // Subtracting the since-boot time stops it being counted twice when sinceBoot is
                // added at the end: aggregate 50 min with 20 min since boot stores 30, and the
                // result is again 50.
                long today = s.getTotalTimeInForeground()
                        - (sinceBoot.containsKey(s.getPackageName())
                        ? sinceBoot.get(s.getPackageName()) : 0L);
                if (today > 0) carried.put(s.getPackageName(), today);
            }
        } else {
            carried = read(prefs.getString("carried", "{}"));
            // Bring the persisted total up to this boot before repointing the snapshot.
            if (Math.abs(prefs.getLong("boot", 0) - bootAt) > 60_000) {
                // last is the previous call's since-boot snapshot.
                Map<String, Long> last = read(prefs.getString("last", "{}"));
                // Re-measuring from the old boot up to this boot catches time used after that
                // snapshot but before the reboot.
                Map<String, Long> fromBoot = events(context,
                        Math.max(midnight, prefs.getLong("boot", midnight)), bootAt);
                for (String pkg : fromBoot.keySet()) {
                    // Per app the larger of the snapshot and the re-measured value is kept, so
                    // neither source shrinks the total.
                    if (!last.containsKey(pkg) || fromBoot.get(pkg) > last.get(pkg)) {
                        last.put(pkg, fromBoot.get(pkg));
                    }
                }
                for (Map.Entry<String, Long> e : last.entrySet()) {
                    carried.put(e.getKey(), (carried.containsKey(e.getKey())
                            ? carried.get(e.getKey()) : 0L) + e.getValue());
                }
            }
        }
        // The current since-boot map becomes the next snapshot; within one boot carried is saved
        // unchanged.
        prefs.edit().putString("day", day).putLong("boot", bootAt)
                .putString("carried", write(carried)).putString("last", write(sinceBoot)).apply();

        Map<String, Long> out = new HashMap<>(carried);
        for (Map.Entry<String, Long> e : sinceBoot.entrySet()) {
            out.put(e.getKey(), (out.containsKey(e.getKey())
                    ? out.get(e.getKey()) : 0L) + e.getValue());
        }
        return out;
    }

    /** Per-app foreground time from MOVE_TO_FOREGROUND/BACKGROUND events in [start, end). */
    @SuppressLint("MissingPermission")
    private static Map<String, Long> events(Context context, long start, long end) {
        Map<String, Long> ms = new HashMap<>();
        // An empty or inverted window returns an empty map without querying.
        if (end <= start) return ms;
        UsageEvents events = Compat.svc(context, UsageStatsManager.class).queryEvents(start, end);
        UsageEvents.Event event = new UsageEvents.Event();
        String current = null;
        long since = start;
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            int type = event.getEventType();
            if (type == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                // A different app coming forward closes the open session at this event's time.
                if (current != null && !current.equals(event.getPackageName())) {
                    add(ms, current, event.getTimeStamp() - since);
                }
                // A repeated foreground for the same app keeps the original start, so the session
                // isn't cut short.
                since = current == null || !current.equals(event.getPackageName())
                        ? event.getTimeStamp() : since;
                current = event.getPackageName();
            } else if (current != null && ((type == UsageEvents.Event.MOVE_TO_BACKGROUND
                    && current.equals(event.getPackageName()))
                    || type == SCREEN_OFF)) {
                add(ms, current, event.getTimeStamp() - since);
                current = null;
            }
        }
        // A session still open at the end is counted up to end.
        if (current != null) add(ms, current, end - since);
        return ms;
    }

    private static void add(Map<String, Long> ms, String pkg, long delta) {
        // Zero and negative spans are dropped, so timestamps out of order never subtract time.
        if (delta > 0) ms.put(pkg, (ms.containsKey(pkg) ? ms.get(pkg) : 0L) + delta);
    }

    /**
     * Malformed JSON yields whatever entries were read before the error, often an empty map;
     * values that aren't numbers become 0.
     */
    private static Map<String, Long> read(String json) {
        Map<String, Long> out = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(json);
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                String k = it.next();
                out.put(k, obj.optLong(k));
            }
        } catch (JSONException ignored) { }
        return out;
    }

    private static String write(Map<String, Long> map) {
        return new JSONObject(map).toString();
    }

    /** "1 h 23 min", "42 min". */
    static String duration(long ms) {
        // Minutes are truncated: 83 min gives "1 h 23 min", and under one minute gives "0 min".
        long mins = ms / 60_000;
        if (mins < 60) return mins + " min";
        return mins / 60 + " h " + mins % 60 + " min";
    }

}
