/*
 * Robolectric tests for the Home-button service HomeKeys and what it shares with the home screen:
 * whether it can be switched on, taught buttons, and Home presses timed on the main looper's
 * clock. setUp installs a leanback launcher activity for TV, stores the prefs and connects the
 * service; each test then feeds it key or window events and reads the intents and global actions
 * recorded by the shadows. Preview pictures and the Home-role request are checked alongside.
 */
package app.aura.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import stubs.Start;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class HomeKeysTest {
    private static final String TV = "com.example.tv";
    private static final int HOME = KeyEvent.KEYCODE_HOME;
    private final Application app = RuntimeEnvironment.getApplication();
    private HomeKeys keys;

    // "Home button in apps" on, the walkthrough seen, an app to open, the service connected
    @Before public void setUp() {
        // Written with commit so both flags are stored before the service is created below.
        Prefs.device(app).edit().putBoolean("keys_on", true).putBoolean("welcomed", true).commit();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName(TV, TV + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        pm.addIntentFilterForActivity(main, f);
        // The package holds an activity answering MAIN with the leanback launcher category, so TV
        // counts as an app the tests can open.
        keys = Robolectric.setupService(HomeKeys.class);
        keys.onServiceConnected();
    }

    @Test public void switchingOnNeedsSecureSettingsElseTheCallerOpensAccessibility() {
        // Without WRITE_SECURE_SETTINGS, set returns false and the caller opens the accessibility
        // screen itself. Once the permission is granted, the same call succeeds.
        assertFalse(HomeKeys.set(app, true));
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        assertTrue(HomeKeys.set(app, true));
        assertTrue(HomeKeys.on(app));
    }

    @Test public void taughtButtonOpensItsAppFromHome() {
        HomeActivity a = home();
        // The lambda gets the pressed key and one more value and hands both to give with TV. teach
        // returns true while it waits for a button.
        assertTrue(HomeKeys.teach((k, s) -> HomeKeys.give(app, k, s, TV)));
        // The first red press is taken by the teaching and ends it. Only the second press opens
        // TV.
        press(a, KeyEvent.KEYCODE_PROG_RED);
        assertFalse(HomeKeys.teaching());
        press(a, KeyEvent.KEYCODE_PROG_RED);
        assertEquals(TV, shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test public void homeInsideAnAppOnceGoesHomeTwiceOpensTheSwitcherOverIt() {
        inside(TV);
        // One press, then 500 ms with no second press, falls back to the system's Home action.
        home(0);
        idle(500);
        assertEquals(AccessibilityService.GLOBAL_ACTION_HOME,
                (int) shadowOf(keys).getGlobalActionsPerformed().get(0));
        // Two presses 200 ms apart count as a double press. The switcher starts over TV, and no
        // second global Home is performed.
        home(0);
        home(200);
        idle(500);
        Intent sent = shadowOf(keys).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(TV, sent.getStringExtra("aura_switcher"));
        assertEquals(1, shadowOf(keys).getGlobalActionsPerformed().size());
    }

    @Test public void homeHeldInsideAnAppOpensControlCenterOverIt() {
        inside(TV);
        long t = SystemClock.uptimeMillis();
        // The key goes down but never comes up. Left held for 700 ms, it counts as a long press.
        keys.onKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, HOME, 0));
        idle(700);
        assertEquals(TV, shadowOf(keys).getNextStartedActivity().getStringExtra("aura_cc"));
    }

    @Test public void turningPicturesOffDeletesThem() throws InterruptedException {
        Previews.set(app, true);
        Previews.keep(app, TV, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        // keep stores the picture off the test thread, so this polls for its stamp for up to 2 s,
        // 200 rounds of 10 ms.
        for (int i = 0; i < 200 && Previews.stamp(app, TV) == 0; i++) Thread.sleep(10);
        assertTrue(Previews.stamp(app, TV) > 0);
        assertNotNull(Previews.fresh(TV));
        Previews.set(app, false);
        // Switching previews off clears both the in-memory picture and its stored stamp.
        assertNull(Previews.fresh(TV));
        assertEquals(0, Previews.stamp(app, TV));
    }

    @Test public void askingForHomeUsesCode41AndAGrantShowsTheHud() {
        HomeActivity a = home();
        shadowOf(a.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_HOME);
        assertTrue(HomeRole.ask(a));
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        // The role request must use request code 41, or the result below would not match it.
        assertEquals(41, asked.requestCode);
        shadowOf(a.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_HOME);
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null);
        // Marking the role held before the OK result comes back is what makes the activity show
        // the confirmation.
        assertNotNull(Start.find(a.getWindow().getDecorView(), Start.text("Home now opens Aura")));
    }

    // Home with the splash gone: past 9 s any key takes it away. The backdrop asks for every frame,
    // so frames come only when the clock moves, and the clock moves without running the looper.
    private static HomeActivity home() {
        ShadowChoreographer.setPaused(true);
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Ten seconds puts the clock past the 9 s splash, so the key below dismisses it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        press(a, KeyEvent.KEYCODE_UNKNOWN);
        return a;
    }

    private static void press(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private void inside(String pkg) {
        AccessibilityEvent e = AccessibilityEvent.obtain();
        e.setEventType(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        keys.onAccessibilityEvent(e);
    }

    // A Home press and release, after ms
    private void home(long ms) {
        // Idling first moves the uptime clock, so the gap between presses is exactly ms.
        idle(ms);
        long t = SystemClock.uptimeMillis();
        // The service must consume the Home down. The matching up uses the same time, so the press
        // has no length.
        assertTrue(keys.onKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, HOME, 0)));
        keys.onKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, HOME, 0));
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

}
