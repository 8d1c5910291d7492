/*
 * Robolectric tests that check the static helpers the app's jobs rely on: sun and moon times,
 * usage-based app ranking, the stored photo index, directional focus search and version
 * comparison. Each test builds its own inputs, such as shadow system services, generated images or
 * laid-out views, then checks the helper's results. Sun keeps the place given to Sun.place, so
 * each place call comes before the next and phase checks that depend on it.
 */
package app.aura.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.FrameLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** The rules the jobs rest on: the sun and moon, usage, your photos' index, focus, versions. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * Parses an ISO-8601 instant ending in Z to epoch milliseconds; "1970-01-01T00:00:01Z" gives
     * 1000.
     */
    private static long at(String utc) { return Instant.parse(utc).toEpochMilli(); }

    @Test public void sunriseSunsetPhasesAndTheMoon() {
        // London on midsummer day: sunrise 03:43 and sunset 20:21 UTC.
        Sun.place(51.5074, -0.1278);
        long rise = Sun.next(at("2024-06-21T00:00:00Z"), true);
        // The tolerance of 3 * 60_000 ms allows three minutes either way.
        assertEquals(at("2024-06-21T03:43:00Z"), rise, 3 * 60_000);
        // Searching for a sunset from the sunrise just found returns that same day's sunset.
        assertEquals(at("2024-06-21T20:21:40Z"), Sun.next(rise, false), 3 * 60_000);
        assertEquals(Sun.Phase.NIGHT, Sun.phase(at("2024-06-21T00:00:00Z")));
        assertEquals(Sun.Phase.DAWN, Sun.phase(at("2024-06-21T03:50:00Z")));
        assertEquals(Sun.Phase.DAY, Sun.phase(at("2024-06-21T12:00:00Z")));
        assertEquals(Sun.Phase.GOLDEN, Sun.phase(at("2024-06-21T20:00:00Z")));
        // Tromsø's midnight sun never sets, so there is no sunrise to find.
        Sun.place(69.65, 18.96);
        // With the place moved to Tromsø, the test expects -1 because no sunrise is found.
        assertEquals(-1, Sun.next(at("2024-06-21T00:00:00Z"), true));

        // April 2024: new moon on the 8th, first quarter the 15th, full the 23rd, last quarter 1 May.
        assertTrue(Astro.moonLit(Astro.jd(at("2024-04-08T18:21:00Z"))) < 0.01);
        double first = Astro.jd(at("2024-04-15T19:13:00Z")), last = Astro.jd(at("2024-05-01T11:27:00Z"));
        // Both quarter moons should be about half lit, within 0.02, so moonWaxing is what tells
        // the first quarter from the last.
        assertEquals(0.5, Astro.moonLit(first), 0.02);
        assertTrue(Astro.moonWaxing(first));
        assertTrue(Astro.moonLit(Astro.jd(at("2024-04-23T23:49:00Z"))) > 0.99);
        assertEquals(0.5, Astro.moonLit(last), 0.02);
        assertFalse(Astro.moonWaxing(last));
    }

    @Test public void habitsCountOpensNearThisHourAndListRecentApps() {
        // One day is 86_400_000 ms, so each event below falls at about this hour yesterday, apart
        // from the news open three hours later.
        long now = System.currentTimeMillis(), day = 86_400_000L;
        ShadowUsageStatsManager usage = shadowOf(c.getSystemService(UsageStatsManager.class));
        usage.addEvent("org.example.films", now - day, Event.ACTIVITY_RESUMED);
        // This app's own open sits between the two films opens, and the expected key set shows it
        // is not counted.
        usage.addEvent(c.getPackageName(), now - day + 60_000, Event.ACTIVITY_RESUMED);
        // The expected score equals one open, so two resumes five minutes apart count as a single
        // visit.
        usage.addEvent("org.example.films", now - day + 300_000, Event.ACTIVITY_RESUMED);   // the same visit
        usage.addEvent("org.example.news", now - day + 3 * 3_600_000, Event.ACTIVITY_RESUMED);
        // Without usage access nothing is read.
        allow(AppOpsManager.MODE_DEFAULT);
        assertTrue(Habits.forNow(c).isEmpty());
        allow(AppOpsManager.MODE_ALLOWED);
        // One open at this hour a day ago; news three hours off counts for nothing.
        assertEquals(Set.of("org.example.films"), Habits.forNow(c).keySet());
        // exp(-1 / 14.0) is about 0.931, the weight expected for one matching open a day ago.
        assertEquals(Math.exp(-1 / 14.0), Habits.forNow(c).get("org.example.films"), 0.01);

        Set<String> apps = Set.of("org.example.films", "org.example.news", "org.example.music");
        Habits.opened(c, "org.example.music");
        // With a limit of 2, music comes first because it was just opened, then news, whose event
        // is later than both films events.
        assertEquals(List.of("org.example.music", "org.example.news"),
                new ArrayList<>(Habits.recentList(c, apps, 2).keySet()));
        // A closed app leaves the list until it is used again.
        Habits.close(c, "org.example.news");
        // Once news is closed, films moves up into second place, even with a limit of 5.
        assertEquals(List.of("org.example.music", "org.example.films"),
                new ArrayList<>(Habits.recentList(c, apps, 5).keySet()));
    }

    /**
     * Sets the usage-stats app op for this app's uid and package on the shadow AppOpsManager.
     */
    private void allow(int mode) {
        shadowOf(c.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), c.getPackageName(), mode);
    }

    @Test public void mineKeepsAnIndexOfYourPhotos() throws Exception {
        // A camera's file name is no title.
        JSONObject first = Mine.add(c, photo("jpg"), "IMG_2847.jpg", null);
        assertEquals("From your phone", first.getString("place"));
        assertEquals(first.getString("id"), Mine.list(c).getJSONObject(0).getString("id"));
        // The listed entry has no "path", but the object returned by add has one, which is read
        // further down.
        assertFalse(Mine.list(c).getJSONObject(0).has("path"));

        File notes = Mine.part(c);
        Files.writeString(notes.toPath(), "shopping list");
        // A text file is rejected with Mine.Unsupported, its part file is deleted, and the count
        // stays at one.
        assertThrows(Mine.Unsupported.class, () -> Mine.add(c, notes, "notes.txt", null));
        assertFalse(notes.exists());
        assertEquals(1, Mine.count(c));

        // Past the allowance the oldest goes, with its file; a GIF is kept as it came.
        for (int i = 1; i <= Mine.KEEP; i++) Mine.add(c, photo("gif"), null, "Photo " + i);
        assertEquals(Mine.KEEP, Mine.count(c));
        assertFalse(new File(first.getString("path")).exists());
        String newest = Mine.list(c).getJSONObject(0).getString("id");
        assertEquals("Photo " + Mine.KEEP, Mine.list(c).getJSONObject(0).getString("title"));

        // The first remove returns true, and a second remove of the same id, no longer present,
        // returns false.
        assertTrue(Mine.remove(c, newest));
        assertFalse(Mine.remove(c, newest));
        assertEquals(Mine.KEEP - 1, Mine.walls(c).size());
        assertTrue(Mine.walls(c).get(0).gif);
    }

    private File photo(String format) throws IOException {
        File f = Mine.part(c);
        // Writes a blank 320×180 RGB image in the given format to a new part file.
        ImageIO.write(new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB), format, f);
        return f;
    }

    @Test public void focusMovesToTheNearestViewInLine() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout screen = new FrameLayout(a);
        // Each box is 100×60 at the given margins. Here is at (100,100); right is 200 to its right
        // and in line; lower is 120 across and 100 down; gone at (210,100) would be nearest to the
        // right but is hidden.
        View here = box(screen, 100, 100), right = box(screen, 300, 100), lower = box(screen, 220, 200),
                left = box(screen, 0, 100), gone = box(screen, 210, 100);
        gone.setVisibility(View.GONE);
        a.setContentView(screen);
        // Running the main looper lays out the views, so Nav sees their real positions.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> all = List.of(here, right, lower, left, gone);
        // Nearer along the way but lower down loses to the one in line; a hidden view is passed over.
        assertSame(right, Nav.next(all, here, View.FOCUS_RIGHT));
        assertSame(left, Nav.next(all, here, View.FOCUS_LEFT));
        assertSame(lower, Nav.next(all, here, View.FOCUS_DOWN));
        // No box lies above here, so there is no target.
        assertNull(Nav.next(all, here, View.FOCUS_UP));
    }

    private static View box(FrameLayout parent, int x, int y) {
        View v = new View(parent.getContext());
        v.setFocusable(true);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(100, 60);
        p.leftMargin = x;
        p.topMargin = y;
        parent.addView(v, p);
        return v;
    }

    @Test public void updaterComparesVersionsPartByPart() {
        // Parts are compared as numbers, so 10 beats 9.
        assertTrue(Updater.newer("1.10", "1.9"));
        assertFalse(Updater.newer("1.9", "1.10"));
        // A trailing ".0" counts as equal, not newer.
        assertFalse(Updater.newer("1.2", "1.2.0"));
        // The "-beta" suffix does not stop major version 2 from beating 1.
        assertTrue(Updater.newer("2.0-beta", "1.9.9"));
    }
}
