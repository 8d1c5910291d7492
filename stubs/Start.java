package stubs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Binder;
import android.os.IBinder;
import android.os.IRemoteCallback;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;

import app.aura.home.Ambient;
import app.aura.home.HomeActivity;

/**
 * The start. Robolectric is the TV here: this does the host's part and no more. It brings up
 * what the TV and its network would provide (the web, DNS and adb stand-ins, the TV provider),
 * then starts HomeActivity as the launcher starts it, or with -Dstart=ambient the Ambient
 * screensaver as the system starts a dream, lets it run, saves a picture of the screen under
 * target/ and prints the texts on it. Run: mvn -q test -Dtest=Start [-Dstart=ambient]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** What the TV and its network provide; each test of the app's jobs calls it too. */
    public static void tv() {
        Web.start();
        Dot.start();
        Adbd.start();
        Tv.start();
        Robolectric.setupContentProvider(TvProvider.class, "android.media.tv");
        // A TV draws a frame at each vsync as time passes; Robolectric's default runs the next
        // frame at once, so the wallpaper's endless animation would never let the clock go on.
        ShadowChoreographer.setPaused(true);
        // A TV is driven by its remote: there is no touch mode, so focus lands where the app puts it.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        // The TV's hardware VP9 decoder, which the space flyovers play on.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.tv.vp9.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/x-vnd.on2.vp9", 3840, 2160))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        // Android checks a server's name against its certificate; the JDK's default verifier,
        // which Robolectric leaves in place, refuses every name.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            try {
                X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
                for (List<?> name : cert.getSubjectAlternativeNames())
                    if (host.equalsIgnoreCase(String.valueOf(name.get(1)))) return true;
            } catch (Exception e) {
                return false;
            }
            return false;
        });
    }

    /** Installs an app with a TV launcher entry, as the TV's own apps have. */
    public static void install(String pkg, String label) throws Exception {
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo info = pm.addActivityIfNotPresent(main);
        info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** A key pressed and let go on the remote, sent to the window that has focus; then the TV runs on. */
    public static void key(View screen, int code) {
        press(screen, code);
        idle(1);
    }

    /** A key pressed and let go on the remote, with no time passing after it. */
    public static void press(View screen, int code) {
        // Through the window's input queue, as the TV delivers keys: arrows no view takes move
        // the focus there.
        screen.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        screen.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Starts HomeActivity, or with a true argument attaches Ambient as the system does a dream. */
    public static View run(boolean ambient) throws Exception {
        tv();
        if (!ambient) {
            ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
            // Robolectric answers getCurrentFocus() from a field it never sets; a TV's window
            // answers with the view that has the focus.
            View window = home.get().getWindow().getDecorView();
            Shadows.shadowOf(home.get()).setCurrentFocus(window.findFocus());
            window.getViewTreeObserver().addOnGlobalFocusChangeListener(
                    (was, now) -> Shadows.shadowOf(home.get()).setCurrentFocus(window.findFocus()));
            idle(8);
            // The home window is the one in front, so it has the keys.
            home.windowFocusChanged(true);
            return home.get().getWindow().getDecorView();
        }
        ServiceController<Ambient> dream = Robolectric.buildService(Ambient.class).create();
        // The system's dream manager shows a dream in its own activity; Robolectric has no such
        // manager, so here that activity is built with the intent the dream asks it to start.
        ReflectionHelpers.setField(dream.get(), "mDreamManager", Proxy.newProxyInstance(
                IDreamManager.class.getClassLoader(), new Class<?>[]{IDreamManager.class}, (p, m, a) -> {
                    if (m.getName().equals("startDreamActivity"))
                        Robolectric.buildActivity(DreamActivity.class, (Intent) a[0]).setup();
                    return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
        IBinder binder = dream.get().onBind(new Intent(DreamService.SERVICE_INTERFACE));
        IDreamService.Stub.asInterface(binder).attach(new Binder(), false, false,
                new IRemoteCallback.Stub() { @Override public void sendResult(android.os.Bundle b) {} });
        idle(8);
        // A scene that fetches its pictures shows them once they arrive.
        View screen = dream.get().getWindow().getDecorView();
        for (int i = 0; i < 60 && texts(screen).isEmpty(); i++) idle(1);
        return screen;
    }

    /** Lets the main thread run for the given seconds of the TV's time. */
    public static void idle(int seconds) {
        for (int i = 0; i < seconds * 4; i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            try { Thread.sleep(30); } catch (InterruptedException e) { return; }
        }
    }

    /** Every text shown, in view order. */
    public static String texts(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    /** The first view, in view order, that passes the test; null when none does. */
    public static View find(View v, Predicate<View> what) {
        if (what.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), what);
            if (f != null) return f;
        }
        return null;
    }

    /** The first view of a kind, in view order; null when there is none. */
    public static <T> T find(View v, Class<T> type) {
        return type.cast(find(v, type::isInstance));
    }

    /** A test for a shown text view that reads exactly s. */
    public static Predicate<View> text(String s) {
        return v -> v instanceof TextView && s.contentEquals(((TextView) v).getText()) && v.isShown();
    }

    private static void collect(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void start() throws Exception {
        boolean ambient = "ambient".equals(System.getProperty("start"));
        for (String[] app : new String[][]{{"org.example.films", "Films"},
                {"org.example.music", "Music"}, {"org.example.news", "News"}, {"org.example.games", "Games"}})
            install(app[0], app[1]);
        View screen = run(ambient);
        if (!ambient) {
            // A new user's first start shows the walkthrough: "Keep the defaults" goes home.
            key(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
            key(screen, KeyEvent.KEYCODE_DPAD_CENTER);
            // The system's minute tick, on which home fetches the weather for its place.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            for (int i = 0; i < 40 && !texts(screen).contains("°"); i++) idle(1);
        }
        String name = ambient ? "ambient" : "home";
        save(screen, name);
        System.out.println(texts(screen));
        if (!ambient) {
            // Menu on the remote, as the Control Center's own way in.
            key(screen, KeyEvent.KEYCODE_MENU);
            idle(1);
            save(screen, "control-center");
            System.out.println(texts(screen));
        }
    }

    private static void save(View screen, String name) throws Exception {
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(shot));
        File out = new File("target", name + ".png");
        try (FileOutputStream f = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("Saved " + out.getAbsolutePath());
    }
}
