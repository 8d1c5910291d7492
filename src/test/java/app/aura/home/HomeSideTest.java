package app.aura.home;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.usage.*;
import android.content.*;
import android.graphics.*;
import android.media.tv.*;
import android.view.*;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.regex.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;

import stubs.Adbd;
import stubs.Start;
import stubs.Tv;

/** The home screen's jobs through the app's own start, driven with the remote's keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)   // the splash shows once per process: job 1 first
public class HomeSideTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private View screen;

    @After public void zone() { TimeZone.setDefault(zone); }

    // Jobs 1 and 17: the splash, the walkthrough (a look, a switch, make it Home), then home.
    @Test public void a_firstStart() throws Exception {
        // A new process: earlier tests in this JVM have had their one splash.
        org.robolectric.util.ReflectionHelpers.setStaticField(HomeActivity.class, "warm", false);
        Start.tv();
        Start.install("org.example.films", "Films");
        List<View> splash = new ArrayList<>();
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class}, (p, m, a) -> {
                    if (m.getName().equals("onActivityStarted"))
                        splash.add(Start.find(((Activity) a[0]).getWindow().getDecorView(), Splash.class));
                    return null;
                }));
        screen = Start.run(false);
        assertNotNull(splash.get(0));
        assertNull(Start.find(screen, Splash.class));
        assertTrue(shown().contains("Welcome home"));
        key(KEYCODE_DPAD_CENTER);                                   // Get started
        key(KEYCODE_DPAD_RIGHT);
        key(KEYCODE_DPAD_CENTER);                                   // the second look
        assertEquals("vivid", Prefs.tileStyle(app));
        assertTrue(shown().contains("Rest on an app and its shows line up above it"));
        key(KEYCODE_DPAD_CENTER);                                   // Top Shelf off
        assertFalse(Prefs.on(app, "set_top_shelf"));
        for (int i = 0; i < 8; i++) key(KEYCODE_DPAD_DOWN);
        key(KEYCODE_DPAD_CENTER);                                   // Continue
        assertTrue(shown().contains("You're all set"));
        key(KEYCODE_DPAD_CENTER);                                   // Make Aura your home
        assertTrue(shown().contains("choose Aura") || started().contains("android.app.role.action.REQUEST_ROLE"));

        // A minute on: the clock, greeting, date, status icons, and the weather of the place.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        TextView clock = null, temp = null;
        for (int i = 0; i < 40 && (temp == null || !temp.isShown()); i++) {
            Start.idle(1);
            clock = text("\\d{1,2}:\\d\\d [AP]M");
            temp = (TextView) ((ViewGroup) clock.getParent()).getChildAt(4);
        }
        assertTrue(temp.isShown() && temp.getText().toString().matches("-?\\d+°"));
        long now = System.currentTimeMillis();
        SimpleDateFormat hm = new SimpleDateFormat("h:mm a", Locale.US);
        assertTrue(List.of(hm.format(now), hm.format(now - 60_000)).contains(clock.getText().toString()));
        for (int i : new int[]{0, 1, 3}) assertTrue(((ViewGroup) clock.getParent()).getChildAt(i).isShown());
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        View hello = text(h >= 5 && h < 12 ? "Good morning" : h < 17 && h >= 12 ? "Good afternoon" : "Good evening");
        assertEquals(1f, ((View) hello.getParent()).getAlpha(), 0.01f);   // the intro brought it in
        assertNotNull(text(new SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(now)));
    }

    // Jobs 7 and 13: the Sky and Today widgets, moving and hiding one; the app switcher.
    @Test public void b_widgetsAndSwitcher() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Prefs.device(app).edit().putBoolean("welcomed", true).putBoolean("geo_manual", true)
                .putFloat("geo_lat", 0.5f).putFloat("geo_lon", 0f).commit();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1536L << 20;
        memory.totalMem = 2048L << 20;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        Start.tv();
        String[] pkgs = {"org.example.films", "org.example.music", "org.example.news"};
        for (String p : pkgs) Start.install(p, p.substring(12, 13).toUpperCase() + p.substring(13));
        // Usage access, an hour and a half in Films today, and the three opened 5, 40 and 180 min ago.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usm = shadowOf(app.getSystemService(UsageStatsManager.class));
        usm.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkgs[0]).setFirstTimeStamp(now - 60_000).setLastTimeStamp(now - 1000)
                .setTotalTimeInForeground(90 * 60_000).build());
        long[] ago = {5, 40, 180};
        for (int i = 0; i < 3; i++) usm.addEvent(pkgs[i], now - ago[i] * 60_000, UsageEvents.Event.ACTIVITY_RESUMED);
        Adb.connect(app);                                                    // set up on this TV
        screen = Start.run(false);

        // At 0.5°N 0°E the sun rises near 6:00 and sets near 18:00 UTC all year.
        String t = shown();
        assertTrue(t, Pattern.compile("↑ (5:[45]\\d|6:[01]\\d) AM\n(5:[45]\\d|6:[0-2]\\d) PM ↓").matcher(t).find());
        assertTrue(Start.find(screen, SkyArc.class).isShown());
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h >= 7 && h < 17) assertTrue(t.contains("Sunset "));
        if (h < 5 || h >= 19) assertTrue(t.contains("Sunrise "));
        assertTrue(t, t.contains("1h 30m\nin apps · mostly Films") && t.contains("1536 MB free"));
        Matcher data = Pattern.compile("(\\d+) MB today").matcher(t);      // Wi-Fi's 3 MB an hour, UTC
        assertTrue(data.find());
        assertEquals(now % 86_400_000 * 3 / 3_600_000.0, Long.parseLong(data.group(1)), 1);

        List<View> widgets = all(screen, Widget.class);                      // sky, stack, today
        key(KEYCODE_DPAD_UP);                                                // on the Sky widget
        hold();
        key(KEYCODE_DPAD_CENTER);                                            // Move right
        assertTrue(widgets.get(0).getLeft() > widgets.get(1).getLeft());
        hold();
        key(KEYCODE_DPAD_DOWN);
        key(KEYCODE_DPAD_DOWN);
        key(KEYCODE_DPAD_CENTER);                                            // Hide
        assertEquals(View.GONE, widgets.get(0).getVisibility());
        assertTrue(shown().contains("Sky is hidden"));

        // Films left as a picture (HomeKeys' capture), then home comes back over it.
        Previews.set(app, true);
        Bitmap left = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        left.eraseColor(0xFFFF0000);
        Previews.keep(app, pkgs[0], left);
        Start.idle(1);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(act());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(act());
        Start.idle(2);
        home();                                                              // Home twice: recent apps
        View sw = Start.find(screen, Switcher.class);
        Bitmap drawn = Bitmap.createBitmap(sw.getWidth(), sw.getHeight(), Bitmap.Config.ARGB_8888);
        sw.draw(new Canvas(drawn));
        int red = 0;
        for (int x = 0; x < drawn.getWidth(); x += 8)
            for (int y = 0; y < drawn.getHeight(); y += 8)
                if (Color.red(drawn.getPixel(x, y)) > 200 && (drawn.getPixel(x, y) & 0xFFFF) < 0x4040) red++;
        assertTrue("Films' picture in the switcher", red > 1000);
        View shadow = ((ViewGroup) sw).getChildAt(1);                        // the cards' shadow
        assertTrue(shadow.getBottom() + " on " + sw.getHeight(), shadow.getBottom() <= sw.getHeight());
        t = shown();
        assertTrue(t, t.contains("Close all") && t.contains("Films\n5 min ago") && t.contains("3 hours ago"));
        started();
        key(KEYCODE_DPAD_CENTER);                                            // OK opens the newest
        Start.idle(2);
        assertTrue(started().contains("component=org.example.films/"));
        Start.idle(12);                                                      // it never took the screen
        home();
        Start.press(screen, KEYCODE_DPAD_UP);                                // close it
        frames(112);
        Start.press(screen, KEYCODE_BACK);                                   // and put recents away as it flies
        frames(400);
        adb("am force-stop org.example.films");
        home();
        key(KEYCODE_DPAD_DOWN);
        key(KEYCODE_DPAD_CENTER);                                            // Close all
        adb("am force-stop org.example.news");
        assertTrue(Adbd.commands().contains("am force-stop org.example.music"));
        assertTrue(shown().contains("Closed 2 apps"));
    }

    // Jobs 10 and 11: a console plugged into HDMI 1 leads the row; the sidebar's entries.
    @Test public void c_inputsAndSidebar() throws Exception {
        Prefs.device(app).edit().putBoolean("welcomed", true).commit();
        shadowOf(app).grantPermissions("android.permission.DUMP");
        Start.tv();
        Start.install("org.example.films", "Films");
        ComponentName search = new ComponentName("org.example.search", "org.example.search.Find");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(search);
        IntentFilter global = new IntentFilter("android.search.action.GLOBAL_SEARCH");
        global.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(search, global);
        screen = Start.run(false);
        key(KEYCODE_DPAD_DOWN);                                              // down to the apps
        Tv.plug(1, "Console");
        Start.idle(2);
        assertTrue(shown().contains("is on  ·  it's your first tile"));
        assertNotNull(Start.find(screen, TvView.class));                     // resting on it: its picture
        assertEquals(List.of(Tv.id(1)), Tv.tuned());
        started();
        key(KEYCODE_DPAD_CENTER);                                            // OK tunes
        assertTrue(started().contains(TvContract.buildChannelUriForPassthroughInput(Tv.id(1)).toString()));
        Instrumentation in = ShadowInstrumentation.getInstrumentation();     // back from the console
        in.callActivityOnPause(act());
        in.callActivityOnStop(act());
        in.callActivityOnRestart(act());
        in.callActivityOnStart(act());
        in.callActivityOnResume(act());
        Start.idle(2);
        String t = shown();
        assertTrue(t, t.contains("YOUR APPS  ·  1\nConsole\nFilms\n"));      // named over CEC

        key(KEYCODE_DPAD_LEFT);                                              // into the sidebar
        for (int i = 0; i < 5; i++) key(KEYCODE_DPAD_UP);                    // Apps, at the top
        key(KEYCODE_DPAD_DOWN);
        key(KEYCODE_DPAD_CENTER);                                            // Search
        assertTrue(started().contains("android.search.action.GLOBAL_SEARCH"));
        key(KEYCODE_DPAD_DOWN);
        key(KEYCODE_DPAD_CENTER);                                            // Inputs
        t = shown();
        assertTrue(t, t.contains("What's plugged in") && t.contains("Console\nCONNECTED\nHDMI 2"));
        key(KEYCODE_BACK);
        key(KEYCODE_BACK);
        assertTrue(shown().contains("Films"));
        View home = (View) text("YOUR APPS.*").getParent().getParent();
        key(KEYCODE_DPAD_DOWN);
        key(KEYCODE_DPAD_CENTER);                                            // Photo mode
        Start.idle(2);
        assertEquals(0f, home.getAlpha(), 0.01f);
        key(KEYCODE_DPAD_DOWN);                                              // any key wakes
        assertEquals(1f, home.getAlpha(), 0.01f);
        key(KEYCODE_DPAD_DOWN);
        key(KEYCODE_DPAD_CENTER);                                            // Control Center
        assertTrue(shown().contains("CONTROL CENTER"));
        key(KEYCODE_BACK);
        key(KEYCODE_DPAD_DOWN);
        key(KEYCODE_DPAD_CENTER);                                            // Settings
        assertNotNull(text("Settings"));
    }

    // Job 12: idle racks the wallpaper into focus, then photo mode; the moment card as the sun moves.
    @Test public void d_idleAndMoments() throws Exception {
        Prefs.device(app).edit().putBoolean("welcomed", true).putBoolean("geo_manual", true).commit();
        Start.tv();
        Start.install("org.example.films", "Films");
        sun(-20, true);
        screen = Start.run(false);
        View home = (View) text("YOUR APPS.*").getParent().getParent();
        int before = light();
        Start.idle(8);
        assertTrue(light() > before);
        Start.idle(31);
        assertEquals(0f, home.getAlpha(), 0.01f);
        assertEquals(1f, Start.find(screen, Story.class).getAlpha(), 0.01f);
        key(KEYCODE_DPAD_DOWN);
        assertEquals(1f, home.getAlpha(), 0.01f);

        String[][] moments = {{"-3", "up", "Dawn is breaking"}, {"2", "up", "The sun is up"},
                {"5", "down", "The light turns gold"}, {"-3", "down", "The sun has set"}};
        for (String[] m : moments) {
            sun(Double.parseDouble(m[0]), m[1].equals("up"));
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            Start.idle(2);
            assertTrue(m[2], shown().contains(m[2]));
        }
    }

    /**
     * Moves the TV to where the sun now stands at the given altitude, rising or setting: the app
     * reads the real time, so the sun's hour angle, that is the longitude, is the clock here.
     */
    private static void sun(double alt, boolean rising) {
        long now = System.currentTimeMillis();
        for (double lon = -180; lon < 180; lon += 0.1) {
            Sun.place(10, lon);
            double h = Sun.elevation(now);
            if (Math.abs(h - alt) < 0.3 && Sun.elevation(now + 600_000) > h == rising) return;
        }
        fail("no such place");
    }

    private void key(int code) {
        Start.key(screen, code);
    }

    /** The TV run on frame by frame, as its screen animates. */
    private static void frames(int ms) {
        for (int t = 0; t < ms; t += 16) ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
    }

    /** OK held past the long-press time. */
    private void hold() {
        screen.getViewRootImpl().dispatchInputEvent(new KeyEvent(ACTION_DOWN, KEYCODE_DPAD_CENTER));
        Start.idle(1);
        screen.getViewRootImpl().dispatchInputEvent(new KeyEvent(ACTION_UP, KEYCODE_DPAD_CENTER));
        Start.idle(1);
    }

    /** The Home button twice, as the system delivers it to the launcher. */
    private void home() {
        for (int i = 0; i < 2; i++) ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(act(),
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        Start.idle(2);
    }

    private Activity act() {
        return (Activity) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).getContext();
    }

    /** Waits for a shell command to reach the TV's adb. */
    private static void adb(String command) {
        for (int i = 0; i < 40 && !Adbd.commands().contains(command); i++) Start.idle(1);
        assertTrue(command, Adbd.commands().contains(command));
    }

    private String shown() {
        return Start.texts(screen);
    }

    /** Every activity started since the last call. */
    private String started() {
        StringBuilder out = new StringBuilder();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) out.append(i.toUri(0)).append('\n');
        return out.toString();
    }

    /** Brightness of the wallpaper's lower right corner, away from the focus glow. */
    private int light() {
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        int sum = 0;
        for (int x = shot.getWidth() - 200; x < shot.getWidth(); x += 20)
            for (int y = shot.getHeight() - 160; y < shot.getHeight(); y += 20) {
                int c = shot.getPixel(x, y);
                sum += (c >> 16 & 255) + (c >> 8 & 255) + (c & 255);
            }
        return sum;
    }

    /** The first shown text view whose whole text matches. */
    private TextView text(String regex) {
        for (View v : all(screen, TextView.class))
            if (v.isShown() && ((TextView) v).getText().toString().matches(regex)) return (TextView) v;
        return null;
    }

    private static List<View> all(View v, Class<?> type) {
        List<View> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return out;
    }
}
