package app.aura.home;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the background work off the main thread: job 42 (Daily.JOB) fetches the picture of the
 * day and checks for an update, job 43 (Flyovers.JOB) downloads flyover clips. Public, as the
 * system instantiates it from the manifest.
 */
public final class DailyJob extends JobService {

    /** The thread of each running job by id; both jobs can run at once. */
    private final Map<Integer, Thread> running = new ConcurrentHashMap<>();

    /** Starts the job's thread; true, as it finishes later through jobFinished. */
    @Override public boolean onStartJob(JobParameters params) {
        Context c = getApplicationContext();
        int id = params.getJobId();
        Thread t = new Thread(() -> {
            boolean retry;
            try {
                if (id == Flyovers.JOB) {
                    retry = !Flyovers.sync(c);
                } else {
                    retry = !Daily.fetch(c);
                    Updater.notice(c);
                    // Flyovers rotate one clip a day while they are on.
                    if (Prefs.on(c, "set_flyovers")) Flyovers.schedule(c);
                }
            } catch (InterruptedException stopped) {
                return; // onStopJob already asked for a later run
            }
            // A stopped job leaves the verdict to onStopJob's answer.
            if (running.remove(id) == null) return;
            // A failure retries with the system's backoff; success arms tomorrow's run once this
            // one is over, since scheduling the same id while it runs would stop it.
            jobFinished(params, retry);
            if (id == Daily.JOB && !retry) Daily.arm(c, false);
        }, "daily-job-" + id);
        running.put(id, t);
        t.start();
        return true;
    }

    /** Interrupts the job's thread; true, so the system runs it again later. */
    @Override public boolean onStopJob(JobParameters params) {
        Thread t = running.remove(params.getJobId());
        if (t != null) t.interrupt();
        return true;
    }
}
