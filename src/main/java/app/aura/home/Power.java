package app.aura.home;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

/**
 * The sleep timer and sleeping now. The timer is a row of alarms to SleepReceiver: the music
 * fades over the last minutes, the TV sleeps, and a minute later the volume is put back for the
 * next time it wakes.
 */
final class Power {

    private static final String FADE = "app.aura.home.action.FADE";
    private static final String SLEEP = "app.aura.home.action.SLEEP";
    private static final String RESTORE = "app.aura.home.action.RESTORE";
    /** Fade steps before sleep; the last one reaches silence. */
    private static final int STEPS = 5;
    private static final int MUSIC = AudioManager.STREAM_MUSIC;

    private Power() {}

    /** Arms the timer to sleep in {@code minutes}, replacing any earlier one; 0 cancels it. */
    static void setSleep(Context c, int minutes) {
        AlarmManager alarms = Compat.svc(c, AlarmManager.class);
        for (int code = 0; code <= STEPS + 1; code++) alarms.cancel(pending(c, code));
        // A fade under way is undone, whether the timer is cancelled or moved.
        restoreVolume(c);
        if (minutes <= 0) return;
        long at = System.currentTimeMillis() + minutes * 60_000L;
        Prefs.device(c).edit().putLong("sleep_at", at).apply();
        // Steps are a minute apart, closer for a timer shorter than the fade. For 15 minutes the
        // fades land at 10, 11, 12, 13 and 14, sleep at 15 and the restore at 16.
        long gap = Math.min(60_000L, minutes * 60_000L / (STEPS + 1));
        for (int step = 1; step <= STEPS; step++) {
            alarms.setExact(AlarmManager.RTC_WAKEUP, at - (STEPS + 1 - step) * gap, pending(c, step));
        }
        alarms.setExact(AlarmManager.RTC_WAKEUP, at, pending(c, 0));
        alarms.setExact(AlarmManager.RTC_WAKEUP, at + 60_000L, pending(c, STEPS + 1));
    }

    /** When the armed timer sleeps, in wall-clock ms; 0 when none is armed. */
    static long sleepAt(Context c) {
        long at = Prefs.device(c).getLong("sleep_at", 0);
        return at > System.currentTimeMillis() ? at : 0;
    }

    /** Request code 0 sleeps, 1 to STEPS fade with that step, STEPS + 1 restores. */
    private static PendingIntent pending(Context c, int code) {
        Intent i = new Intent(code == 0 ? SLEEP : code > STEPS ? RESTORE : FADE)
                .setClass(c, SleepReceiver.class);
        if (code > 0 && code <= STEPS) i.putExtra("step", code);
        return PendingIntent.getBroadcast(c, code, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** One fade step: the music goes to (STEPS - step) / STEPS of the volume before the fade. */
    static void fadeStep(Context c, int step) {
        AudioManager audio = Compat.svc(c, AudioManager.class);
        SharedPreferences p = Prefs.device(c);
        // The first step to run saves the volume, so restoreVolume has it even if earlier steps
        // were missed.
        int saved = p.getInt("sleep_volume", -1);
        if (saved < 0) {
            saved = audio.getStreamVolume(MUSIC);
            p.edit().putInt("sleep_volume", saved).apply();
        }
        int to = saved * Math.max(0, STEPS - step) / STEPS;
        // Only ever lowers: a volume turned down further meanwhile stays down.
        if (to < audio.getStreamVolume(MUSIC)) audio.setStreamVolume(MUSIC, to, 0);
    }

    /** Puts back the volume saved by the fade, if any, and clears the timer. */
    static void restoreVolume(Context c) {
        SharedPreferences p = Prefs.device(c);
        int saved = p.getInt("sleep_volume", -1);
        if (saved >= 0) Compat.svc(c, AudioManager.class).setStreamVolume(MUSIC, saved, 0);
        p.edit().remove("sleep_volume").remove("sleep_at").apply();
    }

    /** Sleeps the TV at once; false when SleepAdmin is not active, since only an admin may. */
    static boolean sleepNow(Context c) {
        DevicePolicyManager dpm = Compat.svc(c, DevicePolicyManager.class);
        if (dpm == null || !dpm.isAdminActive(new ComponentName(c, SleepAdmin.class))) return false;
        dpm.lockNow();
        return true;
    }
}
