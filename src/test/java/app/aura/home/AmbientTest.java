package app.aura.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Process;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;

import stubs.Adbd;
import stubs.Start;

/** The screensaver as the system starts it: its scenes, their captions, the wallpapers, the warming. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class AmbientTest {

    private final Context c = RuntimeEnvironment.getApplication();

    /** Puts the TV where the sun's hour angle makes it this local solar hour now. */
    private static void sunAt(int hour) {
        double utc = System.currentTimeMillis() % 86_400_000L / 3_600_000.0;
        Sun.place(1, ((hour - utc) * 15 + 540) % 360 - 180);
    }

    /** Lets the TV run on in small steps until the screen has caught up, for a minute at most. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    @Test public void aPhotoTheMosaicCantOpenGivesItsPaneToTheNext() throws Exception {
        Start.tv();
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Prefs.of(c).edit().putString("set_saver", "mosaic").commit();
        File part = Mine.part(c);
        ImageIO.write(new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB), "jpg", part);
        Files.write(Paths.get(Mine.add(c, part, null, "Lake at dawn").getString("path")), new byte[]{1, 2, 3});
        View screen = Start.run(true);
        // Your photo, dealt to the large pane, is damaged; at its turn, drawn on the screen, a
        // bundled one takes the pane.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        until(() -> {
            screen.draw(new Canvas(shot));
            return Start.texts(screen).contains("Placeholder, Aura");
        });
        assertTrue(Start.texts(screen), Start.texts(screen).contains("Placeholder, Aura"));
    }

    @Test public void mosaicTurnsToPhotosThatFollowTheSunWhileRecentAppsWarm() throws Exception {
        Start.tv();
        // Offline, so auto rotates between the mosaic and the photos alone.
        shadowOf(c.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        sunAt(12);
        File part = Mine.part(c);
        ImageIO.write(new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB), "jpg", part);
        String mine = Mine.add(c, part, null, "Lake at dawn").getString("id");
        // A recent app to warm, and a recent package with no way to open it.
        Start.install("org.example.films", "Films");
        assertEquals(Adb.OK, Adb.connect(c));
        shadowOf(c.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), c.getPackageName(), AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        shadowOf(c.getSystemService(UsageStatsManager.class)).addEvent("org.example.films", now - 3_600_000, Event.ACTIVITY_RESUMED);
        shadowOf(c.getSystemService(UsageStatsManager.class)).addEvent("org.example.service", now - 60_000, Event.ACTIVITY_RESUMED);

        View screen = Start.run(true);
        // The mosaic comes first: the clock and date, and your own photo leads its large pane.
        String date = new SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).format(new Date());
        until(() -> Start.texts(screen).endsWith("\nLake at dawn\nFrom your phone\n"));
        assertTrue(Start.texts(screen).matches("\\d{1,2}:\\d\\d [ap]m\n" + date + "\nLake at dawn\nFrom your phone\n"));

        // A quarter of an hour on, the photos: at noon your own or a bundled daylight one.
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        Backdrop[] photos = new Backdrop[1];
        until(() -> (photos[0] = Start.find(screen, Backdrop.class)) != null && photos[0].hasImage());
        Start.idle(1);
        String shown = Start.texts(screen);
        assertTrue(shown, shown.matches("(?s).*\n(Lake at dawn\nYour photo, .*|(Clear Blue|Green Meadow)\nPlaceholder, Aura\nPlaceholder gradient\n)"));

        // Night falls and your photo is gone: each next wallpaper is the bundled night one.
        sunAt(0);
        Mine.remove(c, mine);
        for (int i = 0; i < 2; i++) {
            ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
            until(() -> photos[0].shown() < 0.5f);
            Start.idle(1);
            shown = Start.texts(screen);
            assertTrue(shown, shown.endsWith("\nDeep Night\nPlaceholder, Aura\nPlaceholder gradient\n"));
        }

        // Warming starts a minute into the screensaver and compiles the recent app that opens.
        for (int i = 0; i < 120 && !Prefs.device(c).contains("warm_at"); i++) Thread.sleep(1000);
        List<String> adb = Adbd.commands();
        assertTrue(adb.contains("cmd package compile -m speed-profile org.example.films"));
        assertFalse(adb.toString().contains("org.example.service"));
    }
}
