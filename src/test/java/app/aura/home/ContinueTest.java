package app.aura.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.tv.TvContract;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

/** The Smart Stack and the Today widget fed from the rows apps put in the TV provider. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ContinueTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private static final long DAY = 86_400_000L;

    /** One installed app with a continue row, today's new episode and yesterday's. */
    @Before public void rows() throws Exception {
        Prefs.device(c).edit().putBoolean("welcomed", true).commit(); // past the first-run walkthrough
        stubs.Start.tv(); // the TV: its provider (stubs.TvProvider), web stand-ins, held frame clock
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.tv";
        ri.activityInfo.name = "com.example.tv.Main";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = "com.example.tv";
        ri.nonLocalizedLabel = "Example TV";
        shadowOf(c.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), ri);
        long now = System.currentTimeMillis();
        row(TvContract.WatchNextPrograms.CONTENT_URI, "Night Train", 0, now);
        row(TvContract.WatchNextPrograms.CONTENT_URI, "Harbour Lights", 2, now);
        row(TvContract.WatchNextPrograms.CONTENT_URI, "Old Show", 2, now - DAY);
    }

    @Test public void stackShowsContinueNewAndPick() throws Exception {
        Prefs.set(c, "set_picks", true);
        HomeActivity a = start();
        SmartStack stack = stubs.Start.find(a.getWindow().getDecorView(), SmartStack.class);
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 6; i++) { texts(stack, seen); stack.flip(); }
        assertTrue(seen.toString(), seen.contains("CONTINUE WATCHING  \u00b7  EXAMPLE TV") && seen.contains("Night Train"));
        assertTrue(seen.toString(), seen.contains("NEW TODAY  \u00b7  EXAMPLE TV") && seen.contains("Harbour Lights"));
        assertTrue(seen.contains("TONIGHT'S PICK  \u00b7  TOP RATED"));
        assertFalse(seen.contains("Old Show"));
        // No media session: the Today widget keeps its day view.
        Set<String> all = new HashSet<>();
        texts(a.getWindow().getDecorView(), all);
        assertTrue(all.contains("TODAY"));
    }

    /** A provider row of the app with a poster file and an intent naming the title. */
    private void row(Uri table, String title, int type, long when) throws Exception {
        File art = File.createTempFile("art", ".png");
        try (FileOutputStream o = new FileOutputStream(art)) {
            Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        ContentValues v = new ContentValues();
        v.put("package_name", "com.example.tv");
        v.put("title", title);
        v.put("type", TvContract.WatchNextPrograms.TYPE_TV_EPISODE); // the contract's, which home never reads
        v.put("watch_next_type", type);
        v.put("last_engagement_time_utc_millis", when);
        v.put("poster_art_uri", Uri.fromFile(art).toString());
        v.put("intent_uri", new Intent(Intent.ACTION_VIEW, Uri.parse("example://" + title.replace(' ', '-')))
            .toUri(Intent.URI_INTENT_SCHEME));
        c.getContentResolver().insert(table, v);
    }

    /** Starts home and lets its worker and timers run. */
    private static HomeActivity start() throws Exception {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false); // a TV has no touch mode
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        return a;
    }

    /** Lets home's worker and timers run for a few seconds of its clock. */
    private static void settle() throws Exception {
        for (int i = 0; i < 30; i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); }
    }

    private static void texts(View v, Set<String> out) {
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            texts(((ViewGroup) v).getChildAt(i), out);
    }
}
