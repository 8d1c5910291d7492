package app.aura.home;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.dreams.DreamService;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Aura as a screensaver: still photos, a procedural scene, or downloaded flyover clips,
 * with the clock and a caption over them.
 *
 * Aura can put itself in the system screensaver slot only when WRITE_SECURE_SETTINGS is
 * granted, and taking it out again restores what was there before.
 */
public class Ambient extends DreamService implements Backdrop.Listener {

    /** Steps offered for the screen timeout. */
    static final int[] START_MS = {
        5 * 60_000,
        15 * 60_000,
        30 * 60_000,
        60 * 60_000,
        120 * 60_000,
    };

    /** Steps offered for the sleep timeout; -1 means never. */
    static final int[] OFF_MS = {
        60 * 60_000,
        2 * 60 * 60_000,
        4 * 60 * 60_000,
        8 * 60 * 60_000,
        -1,
    };

    /** How long each scene runs under the auto rotation. */
    private static final long SCENE_MS = 15L * 60_000L;
    /** Duration of the curtain fades. */
    private static final long FADE = 1200L;

    /**
     * Every posted runnable and fade runs on the main thread, so rotate can be removed here when
     * dreaming stops.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Backdrop backdrop;
    private FrameLayout root;
    private FrameLayout stage;
    private View curtain;

    private Story story;

    /** The procedural scene on stage, when there is one. */
    private Scene scene;

    // Flyovers: the ready clips, the current clip index, the surface and its player.
    private List<File> clips;
    /**
     * Counts up without a bound; play() reduces it with Compat.mod, so it wraps through the clip
     * list.
     */
    private int clipAt;
    private SurfaceView video;
    private MediaPlayer player;
    /**
     * True only between surfaceCreated and surfaceDestroyed of the current surface; play() is
     * never started without it.
     */
    private boolean surfaceReady;

    /** Whether the still photos are on stage. */
    private boolean photos;

    /** Cleared once the first caption has been set. */
    private boolean firstCaption = true;

    /** Updates the clock on every time tick while dreaming. */
    private final BroadcastReceiver tick = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            story.tick(Calendar.getInstance());
        }
    };
    /**
     * Guards unregisterReceiver, which throws if the receiver was never registered.
     */
    private boolean ticking;
    private boolean dreaming;

    /** Position in the scene rotation, persisted between runs. */
    private int turn;

    /** Moves on to the next scene and schedules itself again. */
    private final Runnable rotate = new Runnable() {
        @Override public void run() {
            // Pre-increments, so the scene after the one chosen at attach comes next.
            show(choose(++turn), true);
            main.postDelayed(this, SCENE_MS);
        }
    };

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Ui.init(this);
        Weather.placeSun(this);

        // Touches are ignored, so this runs as a passive display.
        setInteractive(false);
        setFullscreen(true);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        stage = new FrameLayout(this);
        root.addView(stage, full());

        backdrop = new Backdrop(this);
        backdrop.setIntro(true);
        backdrop.setListener(this);

        story = new Story(this, backdrop);
        story.setAlpha(0f);
        root.addView(story, full());

        // The veil sits above story as well as stage, so a scene change fades the caption and
        // clock out too.
        veil = new View(this);
        veil.setBackgroundColor(Color.BLACK);
        veil.setAlpha(0f);
        root.addView(veil, full());

        setContentView(root);

        // Where the rotation left off, kept in this app's device prefs.
        turn = Prefs.device(this).getInt("saver_turn", 0);
        // Stores the next turn straight away, so each attach starts one step further through the
        // rotation even when it never finishes.
        Prefs.device(this).edit().putInt("saver_turn", turn + 1).apply();
        // No fade on the first scene; the black root already covers the start.
        show(choose(turn), false);
    }

    private View veil;

    /** Whether this app may put itself in the Screen saver slot. */
    static boolean canSet(Context c) {
        return Compat.granted(c, Manifest.permission.WRITE_SECURE_SETTINGS);
    }

    private static String ownComponentName(Context c) {
        return new ComponentName(c, Ambient.class).flattenToString();
    }

    /** Whether a flattened "pkg/.Service" string names Aura's own screen saver. */
    private static boolean mine(Context c, String flattened) {
        // The slot can hold a comma-separated list; only the first entry counts. A null string or
        // one that does not parse is not Aura's.
        ComponentName s = flattened == null ? null
            : ComponentName.unflattenFromString(flattened.split(",")[0].trim());
        return s != null && s.equals(new ComponentName(c, Ambient.class));
    }

    /** Whether Aura is currently the enabled screensaver. */
    static boolean chosen(Context c) {
        ContentResolver cr = c.getContentResolver();
        // A missing setting counts as enabled.
        boolean on = Settings.Secure.getInt(cr, "screensaver_enabled", 1) != 0;
        return on && mine(c, Settings.Secure.getString(cr, "screensaver_components"));
    }

    /** What the screen saver slot held before Aura owned it, so turning Aura off can restore it. */
    private static final String PREV = "saver_prev";

    /**
     * Puts Aura in the slot, or takes it back out. Returns false when the permission is not
     * held.
     *
     * Taking it out restores the saved previous screensaver, else the system default, else
     * any other installed one; with none of those the screensaver is switched off.
     */
    static boolean choose(Context c, boolean on) {
        ContentResolver cr = c.getContentResolver();
        try {
            if (on) {
                String prev = Settings.Secure.getString(cr, "screensaver_components");
                // Aura's own entry is never saved as the one to restore, or turning Aura off would
                // bring it back.
                if (prev != null && !prev.isEmpty() && !mine(c, prev)) {
                    Prefs.device(c).edit().putString(PREV, prev).apply();
                }
                Settings.Secure.putString(cr, "screensaver_components", ownComponentName(c));
                Settings.Secure.putInt(cr, "screensaver_enabled", 1);
                // Turns on start-on-sleep as well, so the screensaver starts when the screen would
                // go off.
                Settings.Secure.putInt(cr, "screensaver_activate_on_sleep", 1);
            } else {
                String prev = Prefs.device(c).getString(PREV, null);
                // A saved value naming Aura itself is skipped, and so is the default when it names
                // Aura.
                if (prev == null || mine(c, prev)) {
                    prev = Settings.Secure.getString(cr, "screensaver_default_component");
                }
                if (prev == null || mine(c, prev)) prev = anotherDream(c);
                if (prev == null) {
                    // Nothing else to hand the slot to, so the slot keeps Aura but the screensaver
                    // is switched off.
                    Settings.Secure.putInt(cr, "screensaver_enabled", 0);
                } else {
                    Settings.Secure.putString(cr, "screensaver_components", prev);
                }
            }
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    /** Whatever else is installed here that offers itself as a screensaver, if anything is. */
    private static String anotherDream(Context c) {
        android.content.pm.PackageManager pm = c.getPackageManager();
        List<ResolveInfo> found = pm.queryIntentServices(
            new Intent(DreamService.SERVICE_INTERFACE), 0);
        for (ResolveInfo r : found) {
            // Returns the first dream service from another package, in the order the package
            // manager gives.
            if (r.serviceInfo != null && !r.serviceInfo.packageName.equals(c.getPackageName())) {
                return new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name)
                    .flattenToString();
            }
        }
        return null;
    }

    /** Screen timeout in effect, in milliseconds, as the system knows it. */
    static int startMs(Context c) {
        // 15 minutes when the setting is absent.
        return Settings.System.getInt(c.getContentResolver(),
            Settings.System.SCREEN_OFF_TIMEOUT, 15 * 60_000);
    }

    /**
     * Sleep timeout in milliseconds; -1, "never", when the setting is absent.
     */
    static int offMs(Context c) {
        return Settings.Secure.getInt(c.getContentResolver(), "sleep_timeout", -1);
    }

    /**
     * Steps one setting up to the next value in its list, wrapping to the first. -1 is
     * "never" and sorts after every real value. Returns the value written, or the current
     * one when writing fails.
     */
    static int next(Context c, boolean timeout, int now) {
        int[] options = timeout ? START_MS : OFF_MS;
        // Never is mapped to the largest long, so nothing comes after it and the loop wraps to the
        // first step.
        long n = now < 0 ? Long.MAX_VALUE : now;
        int out = options[0];
        for (int t : options) {
            long tv = t < 0 ? Long.MAX_VALUE : t;
            // Takes the first step strictly greater, so a value between steps goes up to the next
            // one: 20 minutes moves to 30.
            if (tv > n) { out = t; break; }
        }
        try {
            if (timeout) Settings.System.putInt(c.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, out);
            else Settings.Secure.putInt(c.getContentResolver(), "sleep_timeout", out);
        } catch (SecurityException | IllegalArgumentException e) {
            // The setting keeps its old value, so the caller shows that one.
            return now;
        }
        return out;
    }

    /**
     * Whole minutes below an hour, whole hours from 60 on, floored: 90 minutes reads "1 hour".
     */
    static String span(int ms) {
        if (ms < 0) return "Never";
        // Any value below a minute reads "0 minutes".
        int m = ms / 60_000;
        if (m < 60) return m + (m == 1 ? " minute" : " minutes");
        int h = m / 60;
        return h + (h == 1 ? " hour" : " hours");
    }

    private static FrameLayout.LayoutParams full() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
    }

    @Override public void onDreamingStarted() {
        super.onDreamingStarted();
        dreaming = true;
        startScene();
        // ACTION_TIME_TICK only reaches receivers registered at runtime, so it is registered here
        // and not in the manifest.
        registerReceiver(tick, new IntentFilter(Intent.ACTION_TIME_TICK));
        ticking = true;
        story.weather(Weather.now(this));
        story.tick(Calendar.getInstance());
        story.reveal(1400);
        // Only the auto choice rotates; a fixed choice stays on its one scene.
        if (Prefs.saver(this).equals("auto")) main.postDelayed(rotate, SCENE_MS);
        // Stopped again in onDreamingStopped.
        Warm.start(this);
    }

    /**
     * Undone in the reverse order of onDreamingStarted.
     */
    @Override public void onDreamingStopped() {
        dreaming = false;
        Warm.stop();
        main.removeCallbacks(rotate);
        stopScene();
        if (ticking) { unregisterReceiver(tick); ticking = false; }
        super.onDreamingStopped();
    }

    /** The still photographs arrive here; the caption follows them while photos are on stage. */
    @Override public void onWallpaperChanged(Backdrop.Wallpaper w, float pan, float dx,
            boolean last) {
        // Photos also feed the backdrop as lighting for other scenes; their captions are taken
        // only while the photos are on stage.
        if (photos) story.set(w, !last);
    }

    // ── Which scene the screensaver is ───────────────────────────────────────────────────

    /** The downloaded flyover clips, when enabled and supported; otherwise an empty list. */
    private List<File> flyoverClips() {
        if (!Prefs.on(this, "set_flyovers") || !Flyovers.supported()) return new ArrayList<>();
        return Flyovers.ready(this);
    }

    /**
     * The scene for the given turn. Under auto the turn picks from the scenes available for
     * the time of day and the weather.
     */
    private String choose(int turn) {
        String saver = Prefs.saver(this);
        // True when no flyover clips can play.
        boolean noClips = flyoverClips().isEmpty();
        if (!saver.equals("auto")) {
            // A fixed choice that cannot run here falls back to the photos.
            if (saver.equals("space") && noClips) return "photos";
            if (saver.equals("sky") && !Sky.available(this)) return "photos";
            if (saver.equals("museum") && !Museum.available(this)) return "photos";
            if (saver.equals("wind") && !Wind.available(this)) return "photos";
            return saver;
        }
        // Below -6 degrees sun elevation counts as night.
        boolean night = Sun.elevation(System.currentTimeMillis()) < -6.0;
        Weather.Now now = Weather.now(this);
        // Weather codes from 2 upward count as overcast, and then the sky scene is left out.
        boolean overcast = now != null && now.code >= 2;
        List<String> set = new ArrayList<>();
        if (Museum.available(this)) set.add("museum");
        if (Wind.available(this)) set.add("wind");
        if (night) {
            if (!overcast && Sky.available(this)) set.add("sky");
            set.add("mosaic");
        } else {
            if (!noClips) set.add("space");
            set.add("mosaic");
            set.add("photos");
        }
        // Compat.mod keeps the index in range as the turn keeps growing. The set always holds
        // mosaic, so it is never empty.
        return set.get(Compat.mod(turn, set.size()));
    }

    /** Puts up the chosen scene, optionally behind a fade of the veil. */
    private void show(String saver, boolean fade) {
        if (!fade) {
            build(saver);
            return;
        }
        // The fade runs FADE - 300 ms to black, then after a 300 ms hold FADE + 200 ms back; both
        // ends of the fade are covered.
        veil.animate().alpha(1f).setDuration(FADE - 300).setStartDelay(0)
            .setInterpolator(Ui.SOFT)
            .withEndAction(() -> {
                build(saver);
                veil.animate().alpha(0f).setDuration(FADE + 200).setStartDelay(300)
                    .setInterpolator(Ui.SOFT).withEndAction(null).start();
            }).start();
    }

    /** Replaces whatever is on stage with the scene for the given choice. */
    private void build(String saver) {
        // Stopped before the views are removed, so the old scene and player are released while
        // still known.
        stopScene();
        stage.removeAllViews();
        scene = null;
        photos = false;
        video = null;
        curtain = null;
        switch (saver) {
            case "mosaic": scene = new Mosaic(this); break;
            case "sky":    scene = new Sky(this); break;
            case "wind":   scene = new Wind(this); break;
            case "museum": scene = new Museum(this); break;
            case "space":
                clips = flyoverClips();
                // The clips may be gone since choose() ran; with none left this falls back to the
                // photos.
                if (clips.isEmpty()) photos();
                else video();
                break;
            case "photos": default: photos();
        }
        if (scene != null) {
            stage.addView(scene, full());
            scene.setListener((sp, title, medium, where, duration) -> {
                // Only the first caption appears without the transition; every later one gets it.
                story.set(sp, title, medium, where, duration, !firstCaption);
                firstCaption = false;
            });
        }
        // A scene that draws its own clock hides the one Story keeps.
        story.setClockShown(scene == null || !scene.ownClock());
        // A scene built before dreaming starts waits for onDreamingStarted.
        if (dreaming) startScene();
    }

    private void photos() {
        photos = true;
        stage.addView(backdrop, full());
    }

    private void startScene() {
        if (scene != null) scene.start();
        else if (photos) backdrop.start();
        else if (video != null && surfaceReady) play();
    }

    private void stopScene() {
        if (scene != null) scene.stop();
        if (photos) backdrop.stop();
        release();
    }

    // ── Flyovers ─────────────────────────────────────────────────────────────────────────

    private void video() {
        clipAt = Flyovers.nextStart(this, clips.size());
        surfaceReady = false;
        final SurfaceView s = new SurfaceView(this);
        video = s;
        s.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder h) {
                // Callbacks from a surface that build() has replaced are ignored.
                if (video != s) return;
                surfaceReady = true;
                if (dreaming) play();
            }
            @Override public void surfaceChanged(SurfaceHolder h, int f, int wd, int ht) { }
            @Override public void surfaceDestroyed(SurfaceHolder h) {
                if (video != s) return;
                surfaceReady = false;
                // The player cannot go on drawing to a destroyed surface.
                release();
            }
        });
        // Centered, so that covering crops evenly on both sides.
        stage.addView(s, new FrameLayout.LayoutParams(full().width, full().height, Gravity.CENTER));

        // Held black until the first frame plays.
        curtain = new View(this);
        curtain.setBackgroundColor(Color.BLACK);
        stage.addView(curtain, full());
    }

    private void play() {
        // Any earlier player is released first, so at most one is alive.
        release();
        if (video == null || clips == null || clips.isEmpty()) return;
        final File f = clips.get(Compat.mod(clipAt, clips.size()));
        final int index = Flyovers.index(f);
        player = new MediaPlayer();
        try {
            player.setDataSource(f.getPath());
            player.setDisplay(video.getHolder());
            player.setVolume(0f, 0f);
            player.setOnVideoSizeChangedListener((p, w, h) -> cover(w, h));
            player.setOnPreparedListener(p -> {
                // A player that has been replaced, or a scene already torn down, does not start.
                if (p != player || curtain == null) return;
                p.start();
                long dur = p.getDuration();
                curtain.animate().alpha(0f).setDuration(FADE).setStartDelay(150)
                    .setInterpolator(Ui.SOFT).start();
                // Fade back to black shortly before the clip ends.
                curtain.removeCallbacks(fadeOut);
                // Clips of 3.6 s or less never fade out; longer ones start fading 1.4 s before
                // they end.
                if (dur > 3600) curtain.postDelayed(fadeOut, dur - 1400);
                String[] s = Flyovers.CLIPS[index];
                story.set("From the International Space Station", s[1], s[2],
                    "NASA  ·  Public domain", dur, !firstCaption);
                firstCaption = false;
            });
            // The index moves on, and the next clip plays on the same surface.
            player.setOnCompletionListener(p -> { clipAt++; play(); });
            player.setOnErrorListener((p, w, h) -> {
                // A clip this player cannot read falls back to the photos.
                main.post(() -> show("photos", false));
                // True marks the error handled, so the completion listener does not run as well.
                return true;
            });
            player.prepareAsync();
        } catch (Exception e) {
            main.post(() -> show("photos", false));
        }
    }

    private final Runnable fadeOut = () -> {
        if (curtain != null) curtain.animate().alpha(1f).setDuration(FADE)
            .setInterpolator(Ui.SOFT).start();
    };

    /** Scale-to-fill over the surface, so no clip ever shows its bars. */
    private void cover(int w, int h) {
        if (video == null || w <= 0 || h <= 0 || root.getWidth() == 0) return;
        // The larger scale fills both sides: a 1920x1080 clip on a 1280x800 screen scales by
        // 0.741, to 1422x800.
        float s = Math.max(root.getWidth() / (float) w, root.getHeight() / (float) h);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) video.getLayoutParams();
        int pw = Math.round(w * s), ph = Math.round(h * s);
        // The layout params are set only when the size changes, which saves relayouts.
        if (p.width != pw || p.height != ph) {
            p.width = pw;
            p.height = ph;
            video.setLayoutParams(p);
        }
    }

    private void release() {
        if (curtain != null) curtain.removeCallbacks(fadeOut);
        MediaPlayer old = player;
        player = null;
        if (old != null) {
            // reset() can throw in some states; release() still runs after it.
            try { old.reset(); } catch (IllegalStateException ignored) { }
            old.release();
        }
    }
}
