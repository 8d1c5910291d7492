package app.aura.home;
import android.app.job.JobParameters; import android.app.job.JobService;
/** SKELETON: replaced by the real class. */
public class DailyJob extends JobService {
    @Override public boolean onStartJob(JobParameters p) { return false; }
    @Override public boolean onStopJob(JobParameters p) { return false; }
}
