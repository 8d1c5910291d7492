package app.aura.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowJobService;

import stubs.Web;

/** The daily job against the web stand-in for Wikimedia Commons, over the JDK's own TLS. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DailyTest {

    @Test public void jobFetchesTodaysPictureAndArmsTomorrow() throws InterruptedException {
        Web.start();
        Context c = RuntimeEnvironment.getApplication();
        DailyJob job = Robolectric.setupService(DailyJob.class);
        assertTrue(job.onStartJob(new JobParameters(null, null, Daily.JOB, null, null, null, 0,
                false, false, false, null, null, null)));
        ShadowJobService done = shadowOf(job);
        JobScheduler js = c.getSystemService(JobScheduler.class);
        // Finished, then armed again for tomorrow.
        for (int i = 0; i < 300 && js.getPendingJob(Daily.JOB) == null; i++) Thread.sleep(100);
        assertTrue(done.getIsJobFinished());
        assertFalse(done.getIsRescheduleNeeded());

        List<Backdrop.Wallpaper> walls = Daily.walls(c);
        assertEquals(1, walls.size());
        Backdrop.Wallpaper w = walls.get(0);
        assertTrue(w.daily());
        assertEquals(Daily.today(), w.day);
        assertFalse(w.place.isEmpty() || w.author.isEmpty() || w.license.isEmpty());
        assertTrue(js.getPendingJob(Daily.JOB).getMinLatencyMillis() > 0);
    }
}
