package app.aura.home;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;

import stubs.Start;

/** Settings' pages opened from the sidebar and worked with the remote; the speed test; two screensaver scenes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SettingsJobsTest {

    private final Application c = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = c.getContentResolver();
    private View s;
    private Activity home;

    /** Jobs 18 and 21: the main page's own rows, and Block ads through the TV's Private DNS. */
    @Test public void mainPageAndBlockAds() throws Exception {
        RoleManager roles = c.getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_HOME);
        shadowOf(c).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        privateDns();
        open();
        String auto = Weather.now(c).city;
        // Home button: the system asks; once Aura holds the role the row goes.
        ok("Home button");
        shadowOf(roles).addHeldRole(RoleManager.ROLE_HOME);
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        until("Home now opens Aura");
        assertFalse(Start.texts(s).contains("Home button"));
        set("Animations", "Fast");
        assertEquals(0.5f, Settings.Global.getFloat(cr, "transition_animation_scale"), 0);
        set("Animations", "Off");
        set("Animations", "Normal");
        set("Tonight's pick", "Off");
        set("Weather\nOn", "Off");
        assertFalse(Prefs.on(c, "set_picks") || Prefs.on(c, "set_weather"));
        set("Weather\nOff", "On");
        // A city typed is found and pinned; the connection's city comes back after.
        ok("Weather city");
        type("tokyo");
        until("Weather and the sun now follow Tokyo");
        until("Weather city\nTokyo");
        assertEquals(35.69f, Prefs.device(c).getFloat("geo_lat", 0), 0.01f);
        ok("Use my connection's city");
        until("Weather city\nAuto · " + auto);

        ok("Block ads");
        ok("Block ads\nOff");
        until("Blocking ads with Hagezi Pro++");
        assertEquals("x-hagezi-proplus.freedns.controld.com", Settings.Global.getString(cr, "private_dns_specifier"));
        ok("AdGuard\n");
        until("Blocking ads with AdGuard");
        // A server of one's own is measured first; this one answers but blocks nothing.
        ok("Your own DNS");
        type("dns.google");
        until("Blocking ads with dns.google");
        assertTrue(Start.texts(s).matches("(?s).*Your own DNS\nIn use  ·  \\d+ ms · no blocking.*"));
        ok("Find the fastest");
        until("Fastest from this TV: ");
        // Back to a filter from one's own: turning off still restores the TV's setting from before.
        ok("AdGuard\n");
        until("Blocking ads with AdGuard");
        ok("Block ads\nOn");
        until("Ads are no longer blocked");
        assertEquals("opportunistic", Settings.Global.getString(cr, "private_dns_mode"));
    }

    /** Jobs 23, 25 and 26: Updates, Set up on this TV through adb, and the apps page. */
    @Test public void updatesSetUpAndApps() throws Exception {
        Prefs.hide(c, "input:" + stubs.Tv.id(2), true);
        shadowOf(c.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(c).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        // A TV whose adb asks for no key.
        System.setProperty("ro.adb.secure", "0");
        try {
            updatesSetUpAndAppsOnIt();
        } finally {
            System.clearProperty("ro.adb.secure");
        }
    }

    private void updatesSetUpAndAppsOnIt() throws Exception {
        open();
        ok("Updates");
        until("Aura 1.2.0 is out.");
        // The download goes to the system's installer, whose session then finishes.
        boolean[] installed = new boolean[1];
        c.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) {}
            @Override public void onBadgingChanged(int id) {}
            @Override public void onActiveChanged(int id, boolean active) {}
            @Override public void onProgressChanged(int id, float progress) {}
            @Override public void onFinished(int id, boolean ok) { installed[0] = ok; }
        });
        ok("Install 1.2.0");
        for (int i = 0; i < 60 && !installed[0]; i++) Start.idle(1);
        assertTrue(installed[0]);
        key(KEYCODE_BACK);
        ok("Set up on this TV");
        ok("Connect");
        until("Connected, but the TV never asked");
        ok("Switch everything on");
        until("Switch everything on\nDone · all " + Adb.setup(c).length);
        set("Turn network debugging off", "Press OK again");
        ok("Turn network debugging off");
        until("Network debugging off · the door is shut");
        assertEquals(0, Settings.Global.getInt(cr, "adb_enabled"));
        until("Connect\nNot connected");
        key(KEYCODE_BACK);
        // Apps: a hidden input comes back by its name; an app hidden leaves the grid.
        ok("Hidden apps");
        ok("HDMI 2\nHidden");
        assertFalse(Prefs.hidden(c).contains("input:" + stubs.Tv.id(2)));
        set("Films\nShown", "Hidden");
        key(KEYCODE_BACK);
        key(KEYCODE_BACK);
        until("YOUR APPS  ·  1");
    }

    /** Job 24: what a phone sends to the address the page shows, and Your photos removing it. */
    @Test public void fromYourPhone() throws Exception {
        // Like a device, an undecodable file decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Only your photos, and the one already on the TV is damaged: home starts with no wallpaper.
        Prefs.set(c, "set_mine_only", true);
        File part = Mine.part(c);
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", part);
        Files.write(Paths.get(Mine.add(c, part, null, "Old").getString("path")), new byte[]{1, 2, 3});
        open();
        ok("From your phone");
        until("or open ");
        Matcher at = Pattern.compile("or open (\\S+)").matcher(Start.texts(s));
        assertTrue(at.find());
        String url = "http://" + at.group(1) + "/";
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        assertEquals(200, send(url + "Lake%20at%20dawn.jpg", jpg.toByteArray()).getResponseCode());
        until("\u201cLake at dawn\u201d is on your wall");
        Start.idle(3); // the wallpaper at once, with its caption
        assertTrue(Start.texts(s), Start.texts(s).contains("\nLake at dawn\n"));
        assertEquals(200, send(url + "Game.apk", new byte[]{'P', 'K', 3, 4, 0, 0}).getResponseCode());
        until("Install Game?");
        HttpURLConnection refused = send(url + "notes.txt", "shopping list".getBytes(StandardCharsets.UTF_8));
        assertEquals(415, refused.getResponseCode());
        until("Couldn't add notes.txt\nNot a photo the TV can read");
        ok("Your photos");
        set("Lake at dawn", "Press OK again");
        ok("Lake at dawn");
        until("to be sure.\nOld\nRemove");
        assertEquals(1, Mine.count(c));
    }

    /** A file posted as the phone's page posts it. */
    private static HttpURLConnection send(String url, byte[] body) throws java.io.IOException {
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        h.setRequestMethod("POST");
        h.setDoOutput(true);
        h.setFixedLengthStreamingMode(body.length);
        try (OutputStream o = h.getOutputStream()) { o.write(body); }
        return h;
    }

    /** Jobs 19, 22 and 20: the home screen page, the wallpaper page, and profiles keeping their own. */
    @Test public void homeScreenWallpaperAndProfiles() throws Exception {
        shadowOf(c).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        open();
        ok("Home screen");
        set("Tiles", "Vivid");
        set("App names", "Always");
        set("Top Shelf", "Off");
        set("Parallax icons", "Off");
        set("Live picture on input tiles", "Off");
        assertEquals("vivid false false false true", Prefs.tileStyle(c) + " " + Prefs.on(c, "set_top_shelf") + " "
                + Prefs.on(c, "set_input_preview") + " " + Card.parallax + " " + Prefs.on(c, "set_names_always"));
        ok("Widgets");
        set("Today\nShown", "Hidden");
        key(KEYCODE_BACK);
        until("Widgets\n2 of 3 shown");
        // Home button in apps switches the service on; once the system starts it, a button is taught.
        set("Home button in apps", "Twice: switcher");
        Robolectric.setupService(HomeKeys.class).onServiceConnected();
        ok("Remote buttons");
        ok("Add a button");
        key(KEYCODE_PROG_RED);
        String red = HomeKeys.keyName(HomeKeys.id(KEYCODE_PROG_RED, 0));
        until("Which app should " + red + " open?");
        ok("Films");
        until(red + "\nFilms");
        key(KEYCODE_BACK);
        key(KEYCODE_BACK);

        ok("Wallpaper");
        set("Wallpaper\nPhotographs", "Pure black");
        assertFalse(Start.texts(s).contains("Picture of the Day"));
        set("Wallpaper\nPure black", "Photographs");
        set("Picture of the Day\nOn", "Off");
        set("Sky moments\nOn", "Off");
        assertFalse(Prefs.on(c, "set_daily") || Prefs.on(c, "set_moments"));
        // The screensaver's choices in turn; Earth from space brings the flyovers in.
        StringBuilder savers = new StringBuilder();
        for (int i = 0; i < 7; i++, savers.append(Prefs.saver(c)).append(' ')) ok("Screensaver\n");
        assertEquals("photos mosaic museum wind sky space auto ", savers.toString());
        set("Screensaver flyovers\nOn", "Off");
        ok("Screensaver flyovers");
        until("Earth from space · arriving over Wi-Fi");
        key(KEYCODE_BACK);

        // A new profile starts fresh (glass tiles, every widget) and shares the remote's buttons.
        ok("Profile");
        ok("Add a profile");
        recreated(() -> type("kids"));
        until("in apps so far");
        key(KEYCODE_PROG_RED);
        assertEquals("org.example.films", shadowOf(c).getNextStartedActivity().getComponent().getPackageName());
        settings();
        until("Home screen\nGlass tiles");
        ok("Profile");
        recreated(() -> ok("Me\nSwitch"));
        until("YOUR APPS");
        assertFalse(Start.texts(s).contains("in apps so far"));
        settings();
        until("Home screen\nVivid tiles");
        ok("Profile");
        set("Remove kids", "Press OK again");
        ok("Remove kids");
        until("kids removed");
        assertEquals(1, Profiles.all(c).size());
    }

    /** Issue 13 through the app: the Wi-Fi sheet's speed test, and the museum and wind scenes drawn. */
    @Test public void speedTestAndScenes() throws Exception {
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build());
        c.getSystemService(WifiManager.class).setWifiEnabled(true);
        shadowOf(c.getSystemService(WifiManager.class)).setScanResults(java.util.List.of());
        shadowOf(c).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        open();
        key(KEYCODE_BACK);
        // Menu opens the Control Center on its Wi-Fi tile; its sheet tests the connection.
        key(KEYCODE_MENU);
        key(KEYCODE_DPAD_CENTER);
        ok("Test speed");
        until("Mbps  ·  ");
        assertTrue(Start.texts(s), Start.texts(s).matches("(?s).*Test speed\n↓ [\\d.]+   ↑ [\\d.]+ Mbps  ·  \\d+ ms\n.*"));
        // The scenes as dreams: a painting hung in its frame, and the wind's lines once the field arrives.
        for (String scene : new String[]{"museum", "wind"}) {
            Prefs.of(c).edit().putString("set_saver", scene).commit();
            s = Start.run(true);
            if (scene.equals("wind")) until(", right now");
            for (int i = 0; i < 30 && colours() < 300; i++) Start.idle(1);
            assertTrue(scene + " " + colours(), colours() >= 300);
        }
    }

    /** How many colours a grid over the middle of the screen shows: a few for a plain backdrop. */
    private int colours() throws InterruptedException {
        Thread.sleep(500);
        Bitmap shot = Bitmap.createBitmap(s.getWidth(), s.getHeight(), Bitmap.Config.ARGB_8888);
        s.draw(new Canvas(shot));
        Set<Integer> seen = new HashSet<>();
        for (int x = shot.getWidth() / 4; x < shot.getWidth() * 3 / 4; x += 12)
            for (int y = shot.getHeight() / 4; y < shot.getHeight() * 3 / 4; y += 12) seen.add(shot.getPixel(x, y));
        return seen.size();
    }

    /** The TV's network: Private DNS follows the system setting, and the network is validated. */
    private void privateDns() {
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        Network net = cm.getActiveNetwork();
        shadowOf(cm).setNetworkCapabilities(net, new NetworkCapabilities.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build());
        ContentObserver follow = new ContentObserver(null) {
            @Override public void onChange(boolean self) {
                LinkProperties p = new LinkProperties();
                boolean on = "hostname".equals(Settings.Global.getString(cr, "private_dns_mode"));
                p.setUsePrivateDns(on);
                p.setPrivateDnsServerName(on ? Settings.Global.getString(cr, "private_dns_specifier") : null);
                shadowOf(cm).setLinkProperties(net, p);
            }
        };
        for (String k : new String[]{"private_dns_mode", "private_dns_specifier"})
            cr.registerContentObserver(Settings.Global.getUriFor(k), false, follow);
    }

    /** Home after the walkthrough with two apps and the weather, then Settings. */
    private void open() throws Exception {
        Prefs.device(c).edit().putBoolean("welcomed", true).commit();
        Start.install("org.example.films", "Films");
        Start.install("org.example.news", "News");
        // The activity in front, also after a profile switch recreates it.
        c.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class},
                (p, m, a) -> m.getName().equals("onActivityResumed") ? home = (Activity) a[0] : null));
        s = Start.run(false);
        // The system's clock ticks each minute; at a tick the home fetches the weather.
        for (int i = 0; i < 180 && !Start.texts(s).contains("°"); i++, Start.idle(1))
            if (i % 60 == 0) c.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        until("°");
        settings();
    }

    /** A press that switches profiles: the activity is made anew, and its window has the focus. */
    private void recreated(Runnable press) {
        try {
            press.run();
        } catch (NullPointerException e) {
            // Robolectric gives the new window focus before the paused frame clock has attached it.
        }
        Start.idle(2);
        s = home.getWindow().getDecorView();
        shadowOf(home).setCurrentFocus(s.findFocus());
        s.getViewTreeObserver().addOnGlobalFocusChangeListener((was, now) -> shadowOf(home).setCurrentFocus(now));
        s.getViewRootImpl().windowFocusChanged(true);
    }

    /** Settings, the sidebar's last button. */
    private void settings() {
        key(KEYCODE_DPAD_LEFT);
        for (int i = 0; i < 5; i++) key(KEYCODE_DPAD_DOWN);
        key(KEYCODE_DPAD_CENTER);
    }

    /** OK on the row that starts with label, and the row then shows the value. */
    private void set(String label, String shows) throws InterruptedException {
        ok(label);
        until(label.split("\n")[0] + "\n" + shows);
    }

    /** Down the rows (then up) to the one that starts with label, and OK on it. */
    private void ok(String label) {
        for (int i = 0; i < 60 && !at(label); i++) key(i < 30 ? KEYCODE_DPAD_DOWN : KEYCODE_DPAD_UP);
        assertTrue(label + " in\n" + Start.texts(s), at(label));
        key(KEYCODE_DPAD_CENTER);
    }

    /** Whether focus is on a row, not the list around it, that starts with label. */
    private boolean at(String label) {
        View f = s.findFocus();
        return f != null && !(f instanceof android.widget.ScrollView) && Start.texts(f).startsWith(label);
    }

    /** Text typed on the remote's keyboard, then its Enter. */
    private void type(String text) {
        for (char ch : text.toCharArray())
            key(ch == '.' ? KEYCODE_PERIOD : keyCodeFromString("KEYCODE_" + Character.toUpperCase(ch)));
        key(KEYCODE_ENTER);
    }

    private void key(int code) {
        Start.key(s, code);
    }

    /** Lets the TV run until the screen shows the text, for at most half a minute. */
    private void until(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !Start.texts(s).contains(text); i++) {
            Start.idle(1);
            Thread.sleep(200);
        }
        assertTrue(text + " in\n" + Start.texts(s), Start.texts(s).contains(text));
    }
}
