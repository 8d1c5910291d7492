package app.aura.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import stubs.Start;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ControlCenterTest {

    // Menu opens the panel over home; Back leaves the inputs page for the tiles, then the panel.
    @Test public void menuOpensPanelAndBackUnwinds() {
        HomeActivity a = home();
        press(a, KeyEvent.KEYCODE_MENU);
        assertTrue(shown(a, "CONTROL CENTER") && shown(a, "Sleep timer"));
        click(a, "Inputs");
        assertTrue(shown(a, "No inputs on this TV") && !shown(a, "Sleep timer"));
        press(a, KeyEvent.KEYCODE_BACK);
        assertTrue(shown(a, "Sleep timer"));
        press(a, KeyEvent.KEYCODE_BACK);
        idle(2000);
        assertFalse(shown(a, "CONTROL CENTER"));
    }

    // The sleep tile arms five fades, sleep and restore; fired, they lower, lock and put back.
    @Test public void sleepTimerFadesSleepsAndRestores() throws Exception {
        HomeActivity a = home();
        AudioManager audio = a.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        shadowOf(a.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(a, SleepAdmin.class));
        press(a, KeyEvent.KEYCODE_MENU);
        click(a, "Sleep timer");
        assertTrue(shown(a, "In 15 min"));
        List<ScheduledAlarm> alarms = new ArrayList<>(shadowOf(a.getSystemService(AlarmManager.class)).getScheduledAlarms());
        Collections.sort(alarms);
        StringBuilder order = new StringBuilder();
        for (ScheduledAlarm al : alarms) order.append(shadowOf(al.operation).getSavedIntent().getAction().substring(21)).append(' ');
        assertEquals("FADE FADE FADE FADE FADE SLEEP RESTORE ", order.toString());
        fire(alarms.get(0));
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        for (int i = 1; i < 5; i++) fire(alarms.get(i));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        fire(alarms.get(5));
        assertTrue(a.getSystemService(KeyguardManager.class).isKeyguardLocked());
        fire(alarms.get(6));
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    // The backdrop asks for every frame; a paused choreographer draws them only as time is idled.
    private static HomeActivity home() {
        ShadowChoreographer.setPaused(true);
        // A TV is driven by its remote: no touch mode, so focus lands where the app puts it.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        // A returning user: the first-run walkthrough stays shut.
        Prefs.device(RuntimeEnvironment.getApplication()).edit().putBoolean("welcomed", true).commit();
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(10_000);
        // Past 9 s any key lifts a splash still waiting on its loads; on home this one does nothing.
        press(a, KeyEvent.KEYCODE_UNKNOWN);
        return a;
    }

    private static void fire(ScheduledAlarm al) throws Exception {
        al.operation.send();
        idle(100);
    }

    private static void press(HomeActivity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(500);
    }

    // Focuses the tile with this name and presses OK on it.
    private static void click(HomeActivity a, String name) {
        View v = Start.find(a.getWindow().getDecorView(), Start.text(name));
        while (!(v instanceof Pad)) v = (View) v.getParent();
        assertTrue(v.requestFocus());
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private static boolean shown(HomeActivity a, String text) {
        return Start.find(a.getWindow().getDecorView(), Start.text(text)) != null;
    }


    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}
