package app.aura.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IActivityManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.Adbd;
import stubs.Start;

/** Now playing and the switcher, the Control Center's Wi-Fi and memory pages, the picture of the day. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PanelsTest {
    private final Application c = RuntimeEnvironment.getApplication();

    // Home twice marks the playing app in the switcher; OK on Today opens now playing, whose OK pauses.
    @Test public void nowPlayingDrivesTheSessionAndTheSwitcherMarksIt() throws Exception {
        Start.install("com.example.tv", "Example TV");
        MediaSession session = new MediaSession(c, "radio");
        List<String> heard = new ArrayList<>();
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPause() { heard.add("pause"); }
        });
        MediaController mc = new MediaController(c, session.getSessionToken());
        shadowOf(mc).setPackageName("com.example.tv");
        shadowOf(mc).setMetadata(new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, "Evening Radio").build());
        shadowOf(mc).setPlaybackState(new PlaybackState.Builder()
            .setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        // The system's session service, as far as it carries a pause to the session.
        ISessionCallback to = ReflectionHelpers.getField(session, "mCbStub");
        ReflectionHelpers.setField(mc, "mSessionBinder", Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
            new Class<?>[]{ISessionController.class}, (p, m, a) -> {
                if (m.getName().equals("pause")) to.onPause((String) a[0], 0, 0);
                return null;
            }));
        shadowOf(c.getSystemService(MediaSessionManager.class)).addController(mc);
        View screen = home();
        HomeActivity a = activity(screen); // its app opened once, so it is a recent app
        assertTrue(Start.texts(screen).contains("NOW PLAYING  \u00b7  EXAMPLE TV\n")); // the Today widget
        ok(screen, ((Cell) Start.find(screen, v -> v instanceof Cell && "Example TV".contentEquals(((Cell) v).label.getText()))).card);
        a.onNewIntent(new Intent(Intent.ACTION_MAIN));
        a.onNewIntent(new Intent(Intent.ACTION_MAIN));
        Start.idle(2);
        assertTrue(Start.texts(screen).contains("\u25cf  Playing now"));
        Start.key(screen, KeyEvent.KEYCODE_MENU); // closes the switcher
        Start.idle(2);
        ok(screen, Start.find(screen, Start.text("Evening Radio")));
        assertNotNull(Start.find(screen, v -> v instanceof NowPlaying && v.isShown()));
        Start.key(screen, KeyEvent.KEYCODE_DPAD_CENTER); // play/pause has the focus
        assertEquals(List.of("pause"), heard);
    }

    // The Wi-Fi tile lists the networks once location is granted; the Memory page frees the heaviest app.
    @Test public void wifiListsNetworksAndMemoryFreesAnApp() throws Exception {
        Start.install("com.example.games", "Games");
        Start.install("com.example.music", "Music");
        List<ScanResult> nets = new ArrayList<>();
        for (String ssid : new String[]{"Harbour", "Lighthouse"}) {
            ScanResult r = new ScanResult();
            r.SSID = ssid;
            nets.add(r);
        }
        c.getSystemService(WifiManager.class).setWifiEnabled(true);
        shadowOf(c.getSystemService(WifiManager.class)).setScanResults(nets);
        // The activity service's process report, which Ram reads.
        String[] procs = {"com.example.music", "96", "app.aura.home", "180", "com.example.games", "412"};
        ShadowServiceManager.addBinderService("activity", IActivityManager.class,
            ReflectionHelpers.createNullProxy(IActivityManager.class));
        Map<String, Object> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
        ReflectionHelpers.setField(services.get("activity"), "cachedBinder", new Binder() {
            @Override public void dumpAsync(FileDescriptor fd, String[] args) {
                PrintStream out = new PrintStream(new FileOutputStream(fd), true);
                for (int i = 0; i < procs.length; i += 2)
                    out.printf("  *APP* ProcessRecord{5f3a %d:%s/u0a4%d}\n    lastPss=%sMB\n", 200 + i, procs[i], i, procs[i + 1]);
            }
        });
        try {
            memory();
        } finally {
            services.remove("activity"); // Robolectric's own service table, shared with later tests
        }
    }

    private void memory() throws Exception {
        View screen = home();
        assertEquals(Adb.OK, Adb.connect(c)); // the TV's adbd takes the app's key
        Start.key(screen, KeyEvent.KEYCODE_MENU);
        Start.key(screen, KeyEvent.KEYCODE_DPAD_CENTER); // the panel opens on Wi-Fi
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
            shadowOf(activity(screen)).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(c).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Start.idle(1);
        String shown = Start.texts(screen);
        assertTrue(shown, shown.contains("Harbour\n") && shown.contains("Lighthouse\n"));
        Start.key(screen, KeyEvent.KEYCODE_BACK);
        ok(screen, Start.find(screen, Start.text("Memory")));
        for (int i = 0; i < 50 && !Start.texts(screen).contains("MB"); i++) Start.idle(1);
        shown = Start.texts(screen);
        assertTrue(shown, shown.indexOf("412 MB") < shown.indexOf("96 MB") && !shown.contains("180 MB"));
        Start.key(screen, KeyEvent.KEYCODE_DPAD_CENTER); // the heaviest row has the focus
        for (int i = 0; i < 50 && !Adbd.commands().contains("am force-stop com.example.games"); i++) Start.idle(1);
        assertTrue(Adbd.commands().toString(), Adbd.commands().contains("am force-stop com.example.games"));
    }

    // The daily job keeps today's picture and comes again tomorrow; the picture then leads the
    // wallpaper with its caption, and the new release it found shows its dot.
    @Test public void dailyPictureLeadsAndANewReleaseRaisesTheDot() throws Exception {
        Start.tv();
        DailyJob job = Robolectric.setupService(DailyJob.class);
        assertTrue(job.onStartJob(new JobParameters(null, null, Daily.JOB, null, null, null, 0,
            false, false, false, null, null, null)));
        JobScheduler js = c.getSystemService(JobScheduler.class);
        for (int i = 0; i < 300 && js.getPendingJob(Daily.JOB) == null; i++) Thread.sleep(100);
        assertTrue(shadowOf(job).getIsJobFinished() && !shadowOf(job).getIsRescheduleNeeded());
        assertTrue(js.getPendingJob(Daily.JOB).getMinLatencyMillis() > 0);
        List<Backdrop.Wallpaper> walls = Daily.walls(c);
        Backdrop.Wallpaper w = walls.get(0);
        assertTrue(walls.size() == 1 && w.daily() && w.day.equals(Daily.today()) && !w.license.isEmpty());
        View screen = home();
        String shown = Start.texts(screen);
        assertTrue(shown, shown.contains(w.place + "\n") && shown.contains("Photo by " + w.author));
        // The red dot on the sidebar's Settings button.
        assertNotNull(Start.find(screen, v -> v.getClass() == View.class && v.getParent() instanceof Pad && v.isShown()));
    }

    /** Home started as the launcher starts it for a returning user, past its splash. */
    private View home() throws Exception {
        Prefs.device(c).edit().putBoolean("welcomed", true).commit();
        View screen = Start.run(false);
        Start.idle(2);
        Start.key(screen, KeyEvent.KEYCODE_UNKNOWN); // past 9 s any key lifts the splash
        return screen;
    }

    private static HomeActivity activity(View screen) {
        return (HomeActivity) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).getContext();
    }

    /** Focuses what holds the view and presses OK on it. */
    private static void ok(View screen, View v) {
        while (!v.isFocusable()) v = (View) v.getParent();
        assertTrue(v.requestFocus());
        Start.key(screen, KeyEvent.KEYCODE_DPAD_CENTER);
    }

}
