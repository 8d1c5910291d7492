package app.aura.home;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.tv.TvContract;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.Adbd;
import stubs.Start;

/** The home screen's jobs, driven with the remote through the app's own start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class HomeJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A TV with four apps whose user is past the walkthrough; the home screen once it is up. */
    private View home() throws Exception {
        for (String name : new String[]{"Films", "Music", "News", "Games"})
            Start.install("org.example." + name.toLowerCase(), name);
        Prefs.device(app).edit().putBoolean("welcomed", true).commit();
        return start();
    }

    /** HomeActivity once it is up; Down goes from the widgets to the apps. */
    private static View start() throws Exception {
        View s = Start.run(false);
        Start.key(s, KEYCODE_DPAD_DOWN);
        return s;
    }

    /** OK held for a second: the remote repeats it, marked as a long press, until let go. */
    private static void hold(View s) {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_DPAD_CENTER);
        s.getViewRootImpl().dispatchInputEvent(down);
        Start.idle(1);
        s.getViewRootImpl().dispatchInputEvent(new KeyEvent(down.getDownTime(), down.getDownTime() + 1000,
                KeyEvent.ACTION_DOWN, KEYCODE_DPAD_CENTER, 1, 0, -1, 0, KeyEvent.FLAG_LONG_PRESS));
        s.getViewRootImpl().dispatchInputEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        Start.idle(1);
    }

    /** The tiles on the grid as they stand on screen, row by row. */
    private static String grid(View v) {
        List<Cell> cells = new ArrayList<>();
        cells(v, cells);
        cells.sort((a, b) -> a.getTranslationY() != b.getTranslationY()
                ? Float.compare(a.getTranslationY(), b.getTranslationY())
                : Float.compare(a.getTranslationX(), b.getTranslationX()));
        StringBuilder out = new StringBuilder();
        for (Cell c : cells) out.append(out.length() > 0 ? " " : "").append(c.label.getText());
        return out.toString();
    }

    private static void cells(View v, List<Cell> out) {
        if (!v.isShown()) return;
        if (v instanceof Cell) out.add((Cell) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) cells(((ViewGroup) v).getChildAt(i), out);
    }

    /** Goes down a list to the row showing the text and presses OK on it. */
    private static void choose(View s, String text) {
        for (int i = 0; i < 20 && !Start.texts(s.findFocus()).contains(text); i++)
            Start.key(s, KEYCODE_DPAD_DOWN);
        assertTrue(text, Start.texts(s.findFocus()).contains(text));
        Start.key(s, KEYCODE_DPAD_CENTER);
    }

    /** The last activity the app started, as "action data component". */
    private String started() {
        Intent last = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) last = i;
        return last == null ? "" : last.getAction() + " " + last.getData() + " " + last.getComponent();
    }

    @Test public void appRowLaunchesInSavedOrder() throws Exception {
        Prefs.of(app).edit().putString("dock", "org.example.news,org.example.films").commit();
        View s = home();
        // Saved order first, then the rest by name.
        assertEquals("News Films Games Music", grid(s));
        started();
        Start.key(s, KEYCODE_DPAD_RIGHT);
        Start.key(s, KEYCODE_DPAD_CENTER);
        assertTrue(started().endsWith("org.example.films.Main}"));
        // An app gone before the home screen heard of it.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).removePackage("org.example.films");
        Start.key(s, KEYCODE_DPAD_CENTER);
        assertTrue(Start.texts(s).contains("Couldn't open Films"));
    }

    @Test public void moveKeepsTheNewOrder() throws Exception {
        View s = home();
        assertEquals("Films Games Music News", grid(s));
        hold(s);
        choose(s, "Move");
        Start.key(s, KEYCODE_DPAD_RIGHT);
        Start.key(s, KEYCODE_DPAD_RIGHT);
        Start.key(s, KEYCODE_DPAD_CENTER);
        assertTrue(Start.texts(s).contains("Your apps are arranged"));
        assertEquals("Games Music Films News", grid(s));
        assertEquals("Games Music Films News", grid(start()));
    }

    @Test public void hiddenAppComesBackFromSettings() throws Exception {
        View s = home();
        hold(s);
        choose(s, "Hide from home");
        assertEquals("Games Music News", grid(s));
        // Sidebar, down to Settings, then Hidden apps.
        Start.key(s, KEYCODE_DPAD_LEFT);
        for (int i = 0; i < 6; i++) Start.key(s, KEYCODE_DPAD_DOWN);
        Start.key(s, KEYCODE_DPAD_CENTER);
        choose(s, "Hidden apps");
        assertTrue(Start.texts(s.findFocus()).contains("Hidden"));
        choose(s, "Films");
        Start.key(s, KEYCODE_BACK);
        Start.key(s, KEYCODE_BACK);
        assertEquals("Films Games Music News", grid(s));
    }

    @Test public void folders() throws Exception {
        View s = home();
        hold(s);
        choose(s, "Add to folder");
        choose(s, "New folder");
        // It takes Films' place.
        assertEquals("Movies & Shows Games Music News", grid(s));
        // Games joins it.
        Start.key(s, KEYCODE_DPAD_RIGHT);
        hold(s);
        choose(s, "Add to folder");
        choose(s, "Movies & Shows");
        assertEquals("Movies & Shows Music News", grid(s));
        // Open it, launch Films from it.
        started();
        Start.key(s, KEYCODE_DPAD_CENTER);
        assertTrue(Start.texts(s).contains("Movies & Shows"));
        Start.key(s, KEYCODE_DPAD_CENTER);
        assertTrue(started().endsWith("org.example.films.Main}"));
        // Take Films out again.
        Start.key(s, KEYCODE_DPAD_CENTER);
        hold(s);
        choose(s, "Take out of folder");
        Start.key(s, KEYCODE_BACK);
        assertEquals("Movies & Shows Films Music News", grid(s));
        hold(s);
        choose(s, "Rename");
        assertEquals("Music Films Music News", grid(s));
        hold(s);
        choose(s, "Remove folder");
        assertEquals("Games Films Music News", grid(s));
        assertTrue(Folders.all(app).isEmpty());
    }

    @Test public void appInfoAndUninstall() throws Exception {
        View s = home();
        started();
        hold(s);
        choose(s, "App info");
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:org.example.films null", started());
        hold(s);
        choose(s, "Uninstall");
        assertEquals(Intent.ACTION_DELETE + " package:org.example.films null", started());
    }

    @Test public void topShelfOpensAnAppsCard() throws Exception {
        Start.install("org.example.shows", "Shows");
        View s = home();
        // The app puts a card in its home-screen channel, and the episode left half-watched with
        // its poster in the TV's continue-watching list; a row with no poster has no card.
        File art = File.createTempFile("art", ".png");
        try (FileOutputStream o = new FileOutputStream(art)) {
            Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        insert(TvContract.PreviewPrograms.CONTENT_URI, "Episode 7", null);
        insert(TvContract.WatchNextPrograms.CONTENT_URI, "Episode 6", Uri.fromFile(art).toString());
        insert(TvContract.WatchNextPrograms.CONTENT_URI, "Episode 5", null);
        for (int i = 0; i < 4; i++) Start.key(s, KEYCODE_DPAD_RIGHT);
        Start.idle(2);
        started();
        Start.key(s, KEYCODE_DPAD_UP);
        assertEquals(2, Start.find(s, TopShelf.class).cards.size());
        Start.key(s, KEYCODE_DPAD_CENTER); // on the card nearest the tile, the channel's
        assertEquals("android.intent.action.VIEW shows://episode/7 null", started());
    }

    /** A row of the Shows app in a table of the TV provider, opening the episode by its number. */
    private void insert(Uri table, String title, String poster) {
        ContentValues row = new ContentValues();
        row.put("package_name", "org.example.shows");
        row.put("title", title);
        row.put("poster_art_uri", poster);
        row.put("watch_next_type", TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE);
        row.put("intent_uri", new Intent(Intent.ACTION_VIEW, Uri.parse("shows://episode/" + title.substring(8)))
                .toUri(Intent.URI_INTENT_SCHEME));
        app.getContentResolver().insert(table, row);
    }

    @Test public void crashesBringSafeModeThenHandHomeBack() throws Exception {
        // The TV's own launcher, a system app.
        PackageInfo tv = new PackageInfo();
        tv.packageName = "com.example.tvlauncher";
        tv.applicationInfo = new ApplicationInfo();
        tv.applicationInfo.packageName = tv.packageName;
        tv.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(tv);
        ComponentName launcher = new ComponentName(tv.packageName, tv.packageName + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter homes = new IntentFilter(Intent.ACTION_MAIN);
        homes.addCategory(Intent.CATEGORY_HOME);
        homes.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, homes);

        // A fresh process: Robolectric keeps statics from earlier tests.
        Field watching = Safety.class.getDeclaredField("watching");
        watching.setAccessible(true);
        watching.set(null, false);
        home();
        assertEquals(Adb.OK, Adb.connect(app));
        crash(3);
        // The TV starts the home screen again: its notice comes 6 s in.
        View s = Start.run(false);
        assertTrue(Start.texts(s).contains("some extras are off"));
        assertFalse(Prefs.on(app, "set_top_shelf"));
        crash(3);
        s = Start.run(false);
        assertTrue(Start.texts(s).contains("Home opens the TV's own home screen again"));
        String handBack = "cmd package set-home-activity " + launcher.flattenToString();
        for (int i = 0; i < 50 && !Adbd.commands().contains(handBack); i++) Thread.sleep(100);
        assertTrue(Adbd.commands().toString(), Adbd.commands().contains(handBack));
    }

    /** The app dies on a thread, n times. */
    private static void crash(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            Thread t = new Thread(() -> { throw new IllegalStateException("crash"); });
            t.start();
            t.join();
        }
    }
}
