/*
 * Runs a TV home screen as one activity that builds its whole view tree in code and keeps all
 * navigation state in fields. Keys flow through dispatchKeyEvent, which routes them to whichever
 * layer is open (splash, welcome, now playing, switcher, menu, folder, Control Center, settings)
 * before homeKey moves focus between sidebar, widgets, top shelf and app grid. One worker thread
 * loads apps, habits, previews and widget data, and each result comes back through runOnUiThread
 * after an isDestroyed check. A main-looper Handler runs the idle chain (rack focus, then photo
 * mode) and every delayed step, so each opener cancels the idle callbacks and each closer calls
 * wake to re-arm them.
 */
package app.aura.home;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.media.tv.TvView;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The home surface: living backdrop with a focal bloom under the cursor, one page scrolling
 * under a fixed sidebar and status rail, arrow-key navigation, press-and-hold acceleration,
 * photo mode after a while idle, launcher verbs, and the Control Center over the top
 * (its keys are intercepted in {@link #dispatchKeyEvent}). The sidebar shows icons only;
 * each reveals its name as you land on it.
 */
public class HomeActivity extends Activity implements Backdrop.Listener, ControlCenter.Host {

    /**
     * Grid geometry in dp. Five columns of 148 by 84 tiles with a 19 gap, rows 122 apart starting
     * at y 296 and x 104, so column c starts at 104 + c × 167.
     */
    private static final int COLS = 5;
    private static final int DAY_GLOW = 0xFF7FB2FF;
    private static final int FOCUS_LINE = 210;
    private static final int GAP = 19;
    /**
     * GRID, SIDE, WIDGETS and SHELF are zone ids stored in zone and contentZone, not layout
     * values.
     */
    private static final int GRID = 2;
    private static final int GRID_Y = 296;
    /**
     * Minimum spacing between steps while an arrow is held. homeKey consumes repeats that arrive
     * sooner without moving, so a held key moves about nine cells a second (1000 / 110).
     */
    private static final long HOLD_STEP_MS = 110;
    private static final float HOME_DEFOCUS = 0.6f;            // the kept depth of field on Home
    /**
     * -1 and -2 are the platform values of LayoutParams MATCH_PARENT and WRAP_CONTENT, used as
     * shorthand by the layout helpers.
     */
    private static final int MATCH = -1;
    private static final int PAGE_X = 104;
    /**
     * Idle delays armed by wake. After 12 s with no key the focus racks (wallpaper sharp, bloom
     * dimmed). After 45 s the home layer fades into photo mode. Any key down resets both.
     */
    private static final long PHOTO_MS = 45000;
    private static final long RACK_MS = 12000;
    private static final int ROW_H = 122;
    private static final int SHELF = 3;
    private static final int SIDE = 0;
    private static final int SIDE_GLOW = 0xFF9FB2D6;
    private static final int TILE_H = 84;
    private static final int TILE_W = 148;
    private static final int WIDGETS = 1;
    /**
     * The widget row is a fixed band 816 dp wide at y 104 and 150 tall. layoutWidgets scales the
     * visible widgets' nominal widths so widths plus 18 dp gaps fill exactly that band.
     */
    private static final int WIDGET_GAP = 18;
    private static final int WIDGET_H = 150;
    private static final int WIDGET_ROW = 816;
    private static final int WIDGET_Y = 104;
    private static final int WRAP = -2;

    // Process-wide app list, so a recreated activity paints its grid at once.
    private static List<AppRepo.App> cache;
    // One splash per process.
    private static boolean warm;

    /**
     * Nominal widths for sky, smart stack and today, indexed like WIDGET_IDS and allWidgets. They
     * sum to 780, and adding two 18 dp gaps gives exactly 816, so with all three visible the scale
     * is 1.
     */
    private static final int[] WIDGET_W = {260, 320, 200};
    /** Pref keys for the three widgets, in window order. */
    static final String[] WIDGET_IDS = {"sky", "stack", "today"};
    /**
     * Display names for the widget menu and HUD, same index as WIDGET_IDS.
     */
    static final String[] WIDGET_NAMES = {"Sky", "Smart Stack", "Today"};

    /**
     * appsReady and wallReady are the two readiness flags progressSplash waits on. Each is set
     * once and never cleared.
     */
    private boolean appsReady;
    private Backdrop backdrop;
    /** Remembered so closing an overlay can put focus back where it was. */
    private View beforeCc;
    /**
     * Focus when Settings or the switcher opened. Closing restores it only if it is still attached
     * and accepts focus; otherwise focus falls back to the grid tile at gridAt.
     */
    private View beforeSettings;
    private View beforeSwitcher;
    private Bloom bloom;
    private ValueAnimator bounceAnim;
    private ControlCenter cc;
    private boolean ccOpen;
    /**
     * Package the Control Center was opened over through an intent. While non-null, Back from the
     * panel's root relaunches that app instead of closing onto home.
     */
    private String ccOver;
    /**
     * Created the first time the Control Center opens over an app, then reused. It holds that
     * app's last captured frame and sits just beneath the panel.
     */
    private ImageView ccShot;
    private TextView dateLine;
    /**
     * True while a tile is being rearranged. editKey then takes every arrow, and wake leaves the
     * idle timers disarmed.
     */
    private boolean editing;
    private FolderPanel folderPanel;
    private Widget fyW;
    private LinearLayout greeting;
    /**
     * Index into cells of the focused or last-focused tile. It is kept while focus is elsewhere,
     * so returning to the grid lands on the same tile.
     */
    private int gridAt;
    private TextView gridLabel;
    /**
     * Set by homeKey on the first accepted repeat of an arrow and cleared by settle on key up.
     * While set, edge bounces, jumps out of the grid, parallax, glints and the stack flip are
     * skipped, so a held key only slides within the grid.
     */
    private boolean held;
    private TextView hello;
    private FrameLayout home;
    private GlassFrame hud;
    private ImageView hudIcon;
    private TextView hudText;
    /**
     * True only for a fresh start with no saved state, until cascade has brought the tiles in
     * once.
     */
    private boolean introPending;
    /**
     * Uptime of the last plain Home press, or 0 after a double press or any intent that must not
     * pair with the next Home press.
     */
    private long lastHomeAt;
    /**
     * lastPhase and lastUp hold the previous tick's sun state, so watchSky announces only a
     * change. A null lastPhase means there was no earlier tick yet.
     */
    private Sun.Phase lastPhase;
    private long lastStep;
    private boolean lastUp;
    private Meter memory;
    private AppMenu menu;
    private SkyArc momentArc;
    private GlassFrame momentCard;
    private TextView momentKicker;
    private TextView momentSub;
    private TextView momentTitle;
    private NowPlaying nowPlaying;
    private FrameLayout page;
    private boolean photo;
    private MediaWatch.Playing playing;
    private SharedPreferences prefs;
    private TvView preview;          // a live feed under the focused input tile
    /**
     * previewCell and previewId are set when an input tile gains focus. startPreview reads them
     * after its 550 ms delay and checks that the cell still has focus.
     */
    private Cell previewCell;
    private String previewId;
    private boolean racked;
    /**
     * Package to last-used time, in recency order, filled by warmRecents. Null until the first
     * load; openSwitcher then waits for the worker before revealing the switcher.
     */
    private LinkedHashMap<String, Long> recentCache;
    private boolean resumed;
    private FrameLayout root;
    private Scrim scrim;
    private ValueAnimator scrollAnim;
    /**
     * Current scroll destination in dp; the page's translationY is its negative. scrollTo ignores
     * a request for the value already set.
     */
    private float scrollTarget;
    private SettingsPanel settings;
    private TopShelf shelf;
    private int shelfAt;
    private String shelfWanted;      // package whose shelf is on screen or about to come in
    private int sideAt;
    private GlassFrame sidebar;
    private SkyArc skyArc;
    private TextView skyKicker;
    private TextView skyRise;
    private TextView skySet;
    private TextView skyTitle;
    private Widget skyW;
    private Splash splash;
    /**
     * Uptime when the splash was added. It drives the 1.9 s minimum display and the 9 s escape in
     * dispatchKeyEvent.
     */
    private long splashAt;
    /**
     * Stops finishSplash from running twice, since both the pre-draw path and the 7 s backstop
     * call it.
     */
    private boolean splashFinishing;
    private ImageView stBt;
    private TextView stTemp;
    private TextView stTime;
    private ImageView stWifi;
    private ImageView stWx;
    private SmartStack stack;
    private GlassFrame status;
    private Story story;
    private Switcher switcher;
    /**
     * Package the switcher was opened over, or null when it was opened from home.
     * closeSwitcher(true) relaunches it.
     */
    private String switcherOver;
    private TextView tdData;
    private LinearLayout tdDataRow;
    private TextView tdKicker;
    private TextView tdMem;
    private TextView tdSub;
    private TextView tdValue;
    private Widget tdW;
    private TvInputManager tim;
    private GlassFrame tip;
    private boolean tipShown;
    private TextView tipText;
    private View updateDot;
    private boolean wallReady;
    private Welcome welcome;
    private int widgetAt;
    private ValueAnimator wiggle;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so loads run in the order they are submitted and never overlap. onDestroy shuts
     * it down, and every job reaches the UI again through runOnUiThread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Scratch array for getLocationInWindow, reused on every focus move instead of allocating.
     */
    private final int[] loc = new int[2];
    /**
     * side and sideLabels are parallel lists: index i is a rail button and its tooltip name, in
     * rail order.
     */
    private final List<Pad> side = new ArrayList<>();
    private final List<String> sideLabels = new ArrayList<>();
    /**
     * Visible widgets in screen order, rebuilt by layoutWidgets. allWidgets stays indexed by fixed
     * id: 0 sky, 1 stack, 2 today.
     */
    private final List<Widget> widgets = new ArrayList<>();
    private final Widget[] allWidgets = new Widget[3];
    /**
     * Left edge (relative to PAGE_X) and width in dp of each visible widget, indexed like widgets.
     * Focus glides and column mapping use them.
     */
    private final float[] widgetX = new float[3];
    private final float[] widgetW = new float[3];
    private final List<Cell> cells = new ArrayList<>();
    /**
     * Bloom colour per widget id. applySky rewrites entry 0, the stack's slide listener entry 1,
     * and applyToday entry 2.
     */
    private final int[] widgetGlow = {0xFFFFC98A, 0xFF8AA0C0, DAY_GLOW};
    private List<AppRepo.App> apps = new ArrayList<>();
    private int zone = GRID;           // which part of the home screen holds focus
    private int contentZone = GRID;    // widgets or grid, whichever the eye was last on
    private int lastCol = -1;          // the grid column we left upward from, so coming back lands there
    /**
     * Starts at -1, so the first tick always counts as a new hour and does a full widget refresh.
     */
    private int lastHour = -1;
    /**
     * dashboard and greetingShown record whether the widget row and greeting are faded in, so
     * scrollTo fades them only when the state changes.
     */
    private boolean dashboard = true;
    private boolean greetingShown = true;
    /**
     * Key code whose next ACTION_UP must be consumed because its down stroke was consumed; -1 when
     * none is pending.
     */
    private int swallowUp = -1;
    /**
     * The confirm key most recently pressed down. A long-press menu swallows that key's release,
     * whichever confirm key opened it.
     */
    private int heldConfirm = KeyEvent.KEYCODE_DPAD_CENTER;
    /** Connected passthrough inputs: {input id, label}. */
    private final List<String[]> live = new ArrayList<>();

    /**
     * A state change may announce a newly connected input in the HUD; additions and removals only
     * rebuild the grid.
     */
    private final TvInputManager.TvInputCallback inputWatch = new TvInputManager.TvInputCallback() {
        @Override public void onInputStateChanged(String inputId, int state) { refreshLive(true); }
        @Override public void onInputAdded(String inputId) { refreshLive(false); }
        @Override public void onInputRemoved(String inputId) { refreshLive(false); }
    };
    /**
     * These runnables are fields so removeCallbacks can cancel the exact instance that was posted.
     */
    private final Runnable rack = () -> setRacked(true);
    private final Runnable goPhoto = () -> setPhoto(true);
    private final Runnable hideHud = this::hideHud;
    /**
     * Refreshes the Control Center ahead of use, 1.5 s after resume. Skipped if the panel is
     * already open, the activity has paused, or a key is held.
     */
    private final Runnable warmCc = () -> {
        if (!ccOpen && resumed && !held) cc.refresh();
    };
    // Once the panel has slid over, stop drawing what is behind it.
    private final Runnable hideHome = () -> {
        if (ccOpen) for (View v : behindCc()) v.setVisibility(View.INVISIBLE);
    };
    /**
     * Reposts itself every 6.5 s until onPause removes it. It glints the focused card only when no
     * overlay, photo mode, edit or held key is active.
     */
    private final Runnable glintTick = new Runnable() { @Override public void run() {
        View f = getCurrentFocus();
        if (!held && !photo && !ccOpen && !editing && !switcher.isOpen() && f instanceof Card)
            ((Card) f).glint();
        handler.postDelayed(this, 6500);
    } };
    private final BroadcastReceiver clockReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { tick(); }
    };
    /**
     * Any package added, removed, changed or replaced reloads the list. reloadApps repaints only
     * if packages or labels actually differ.
     */
    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { reloadApps(); }
    };
    private final Runnable tellUpdate = new Runnable() { @Override public void run() {
        if (!resumed) return;
        // Re-arm rather than fire while something else owns the screen.
        if (splash != null || ccOpen || settings.isOpen() || photo) {
            handler.postDelayed(this, 2_000);
            return;
        }
        // Re-checked when the runnable fires, so an update already dismissed elsewhere shows
        // nothing. tellOnce decides if this notice may still appear, and it stays for 5 s.
        String v = Updater.pending(HomeActivity.this);
        if (v != null && Updater.tellOnce(HomeActivity.this))
            showHud(R.drawable.ic_bolt, "Aura " + v + " is out  \u00b7  Settings \u2192 Updates", 5_000);
    } };
    /**
     * Fades the moment card up 10 dp and ends INVISIBLE. show() removes this callback before
     * showing a new moment, so a pending hide cannot cut the new one short.
     */
    private final Runnable hideMoment = () -> momentCard.animate().alpha(0f).translationY(-Ui.dp(10))
        .setStartDelay(0).setDuration(420).setInterpolator(Ui.SOFT)
        .withEndAction(() -> momentCard.setVisibility(View.INVISIBLE)).start();
    /**
     * Posted 12 s after a launch from the switcher. If the app never took over the screen,
     * endLaunch gives the grid back.
     */
    private final Runnable launchGaveUp = this::endLaunch;
    private final Runnable startPreview = this::startPreview;
    /**
     * Reads shelfWanted when it fires, not when it was posted. Only the tile the focus rests on
     * for 650 ms gets its shelf loaded, and TopShelf.items runs on the worker.
     */
    private final Runnable shelfLoad = () -> {
        final String pkg = shelfWanted;
        if (pkg == null) return;
        final Context context = getApplicationContext();
        worker.execute(() -> {
            List<Continue.Item> items = TopShelf.items(context, pkg);
            runOnUiThread(() -> {
                // The result is dropped if focus moved to another app, left the grid or left the
                // first row while the worker ran.
                if (isDestroyed() || !pkg.equals(shelfWanted) || zone != GRID || gridAt >= COLS) return;
                if (items.isEmpty()) { hideShelf(); return; }
                AppRepo.App a = find(pkg);
                // An item launches from the shelf card at shelfAt, or from the grid tile if the
                // shelf has no cards. A null launch intent does nothing.
                shelf.show(pkg, items, a != null ? a.color : DAY_GLOW, it -> {
                    Intent launch = TopShelf.launchFor(it, a);
                    if (launch != null) launch(launch, shelf.cards.isEmpty()
                        ? cells.get(gridAt).card : shelf.cards.get(shelfAt), it.title);
                });
                // While the shelf is up, the dashboard steps back.
                for (Widget w : widgets)
                    w.animate().alpha(0f).setDuration(240).setStartDelay(0).setInterpolator(Ui.SOFT).start();
            });
        });
    };
    /**
     * Drops fresh captures 5 s after resume, unless the switcher is open or launching and may
     * still need them.
     */
    private final Runnable dropFreshSoon = () -> {
        if (!switcher.isOpen() && !switcher.isLaunching()) Previews.dropFresh();
    };
    private final Runnable healKeys = () -> HomeKeys.heal(getApplicationContext());
    /**
     * Refreshes recents 700 ms after resume with reveal false, so it never opens the switcher by
     * itself.
     */
    private final Runnable warmRecentsSoon = () -> {
        if (!apps.isEmpty()) warmRecents(false);
    };
    // Switcher faces, by package
    private Map<String, Tiles.Painter> faces = new HashMap<>();
    // Last faces and their stamps, reused by the worker when a preview has not changed
    private volatile Map<String, Tiles.Painter> keptFaces = new HashMap<>();
    private volatile Map<String, Long> keptStamps = new HashMap<>();
    /**
     * Removes the splash if it is still up. It is the 4 s backstop after finish starts, and the 9
     * s key escape.
     */
    private final Runnable dropSplash = () -> {
        Splash s = splash;
        if (s != null) splashGone(s);
    };

    // Everything drawn behind a full-screen panel, hidden while one is up.
    private View[] behindCc() { return new View[] { home, backdrop, bloom, scrim }; }

    /**
     * Builds the UI and decides between splash, intro or steady state on the first frame. The
     * splash runs once per process (warm). The intro plays only without saved state. A recreated
     * activity at once sets the kept depth of field.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Safety.watch(this);
        // Non-null after repeated crashes. The value "safe" picks the milder of the two notices
        // shown 6 s later.
        String stopped = Safety.check(this);
        Ui.init(this);
        prefs = Prefs.of(this);
        // Card.parallax is static, so it is set before any card is built.
        Card.parallax = Prefs.on(this, "set_parallax");
        Weather.placeSun(this);
        tim = (TvInputManager) getSystemService(Context.TV_INPUT_SERVICE);
        // buildUi must come before setContentView and before anything below touches backdrop,
        // splash, cells or widgets.
        buildUi();
        setContentView(root);
        if (stopped != null) handler.postDelayed(() -> hud(R.drawable.ic_info, stopped.equals("safe")
            ? "Aura kept stopping, so some extras are off for now"
            : "Aura kept stopping: Home opens the TV's own home screen again"), 6000);
        // The window never paints its own background; the backdrop covers it
        getWindow().setBackgroundDrawable(null);
        occlude();

        introPending = savedInstanceState == null;
        backdrop.setIntro(introPending);

        // hideForIntro runs here because the intro's enter animations later bring those views back
        // from alpha 0.
        if (!warm) {
            warm = true;
            splash = new Splash(this);
            root.addView(splash, match());
            splashAt = SystemClock.uptimeMillis();
            hideForIntro();
            // A backstop only; the splash normally exits as soon as home is ready.
            handler.postDelayed(this::finishSplash, 7000);
        } else if (introPending) playIntro();
        else backdrop.setDefocus(HOME_DEFOCUS, 0);

        // A cached list paints the grid at once; reloadApps still runs and repaints only if the
        // fresh list differs.
        List<AppRepo.App> cached = cache;
        if (cached != null) { apps = cached; populate(); }
        reloadApps();
        worker.execute(() -> Daily.schedule(getApplicationContext()));

        // The package receiver lives from create to destroy, unlike the clock receiver, which
        // follows start and stop.
        IntentFilter pkg = new IntentFilter();
        pkg.addAction(Intent.ACTION_PACKAGE_ADDED);
        pkg.addAction(Intent.ACTION_PACKAGE_REMOVED);
        pkg.addAction(Intent.ACTION_PACKAGE_CHANGED);
        pkg.addAction(Intent.ACTION_PACKAGE_REPLACED);
        pkg.addDataScheme("package");
        registerReceiver(packageReceiver, pkg);
    }

    /**
     * Clock and input watchers follow the start/stop cycle. tick runs at once, so time, greeting
     * and widgets are current before the first minute broadcast.
     */
    @Override protected void onStart() {
        super.onStart();
        backdrop.start();
        IntentFilter f = new IntentFilter(Intent.ACTION_TIME_TICK);
        f.addAction(Intent.ACTION_TIME_CHANGED);
        f.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(clockReceiver, f);
        tick();
        if (tim != null) { tim.registerCallback(inputWatch, handler); refreshLive(false); }
    }

    /**
     * True for an intent aimed at a component whose class name ends in .SaverSettings. Such an
     * intent opens the wallpaper page of Settings.
     */
    private static boolean fromSaverSettings(Intent it) {
        return it != null && it.getComponent() != null
            && it.getComponent().getClassName().endsWith(".SaverSettings");
    }

    /**
     * Does nothing during the welcome flow. Otherwise it closes the switcher and Control Center
     * first, so Settings is the top layer before it jumps to the wallpaper page.
     */
    private void openSaverSettings() {
        if (welcome != null) return;
        if (switcher.isOpen()) closeSwitcher();
        if (ccOpen) closeCc(false);
        if (!settings.isOpen()) openSettings();
        settings.show("wallpaper");
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only request code 41 is handled. It reports whether HomeRole now holds the home role,
        // and refreshes Settings if open so its state matches.
        if (req == 41) {
            if (HomeRole.held(this)) hud(R.drawable.ic_check, "Home now opens Aura");
            else homeHint();
            if (settings.isOpen()) settings.refresh();
        }
    }

    void homeHint() {
        hud(R.drawable.ic_info, "Press Home on the remote and choose Aura, then Always");
    }

    /**
     * wake comes first, so returning from an app leaves photo and rack states and re-arms the idle
     * timers. Each delayed job is removed before it is posted, so repeated resumes never queue
     * duplicates.
     */
    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        wake();

        refreshWidgets(true);
        refreshStatus();
        handler.removeCallbacks(glintTick);
        handler.postDelayed(glintTick, 4000);

        if (ccOpen) {
            cc.refresh();
        } else if (getCurrentFocus() == null && !cells.isEmpty()) {
            focusGrid(gridAt);
        }

        handler.removeCallbacks(warmCc);
        handler.postDelayed(warmCc, 1500);
        handler.removeCallbacks(healKeys);
        handler.postDelayed(healKeys, 4000);
        if (Prefs.on(this, "set_stack_auto") && fyW.getVisibility() == View.VISIBLE) stack.start();
        askForListings();
        showUpdate();
        handler.removeCallbacks(dropFreshSoon);
        handler.postDelayed(dropFreshSoon, 5_000);
        handler.removeCallbacks(warmRecentsSoon);
        handler.postDelayed(warmRecentsSoon, 700);
    }

    /** Asks for TV listings access at most once a week. */
    private void askForListings() {
        // Skipped before API 26, during the splash, or once granted. A week is 7 × 86,400,000 =
        // 604,800,000 ms. The timestamp is saved before asking, so a refusal also waits a full
        // week.
        if (Build.VERSION.SDK_INT < 26 || splash != null
            || Compat.granted(this, "android.permission.READ_TV_LISTINGS")) return;
        long prev = prefs.getLong("listings_asked", 0);
        long now = System.currentTimeMillis();
        if (now - prev < 7L * 86_400_000L) return;
        prefs.edit().putLong("listings_asked", now).apply();
        // The request waits 1.5 s and is dropped if the activity paused or a panel opened
        // meanwhile. Code 41 is what onRequestPermissionsResult checks.
        handler.postDelayed(() -> { if (resumed && !ccOpen && !settings.isOpen())
            requestPermissions(new String[]{ "android.permission.READ_TV_LISTINGS" }, 41); }, 1500);
    }

    @Override public void onRequestPermissionsResult(int req, String[] permissions, int[] results) {
        // A grant allows listing reads, so the widgets reload fully at once.
        if (req == 41 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            refreshWidgets(true);
    }

    /**
     * Stops everything that must not run behind another app: stack rotation, the preview tuner,
     * the idle timers and the glint loop. It also saves a pending edit and closes the menu.
     */
    @Override protected void onPause() {
        super.onPause();
        resumed = false;
        stack.stop();
        stopPreview();
        handler.removeCallbacks(rack);
        handler.removeCallbacks(goPhoto);
        handler.removeCallbacks(glintTick);
        if (editing) stopEdit();
        if (menu.isOpen()) closeMenu(null);
    }

    /**
     * endLaunch clears a switcher launch that is still pending. The rest undoes what onStart
     * registered.
     */
    @Override protected void onStop() {
        super.onStop();
        endLaunch();
        backdrop.stop();
        unregisterReceiver(clockReceiver);
        if (tim != null) tim.unregisterCallback(inputWatch);
    }

    /**
     * shutdown lets jobs already queued finish, and their UI posts return early on isDestroyed.
     */
    @Override protected void onDestroy() {
        unregisterReceiver(packageReceiver);
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * Memory pressure is passed to the backdrop, the layer holding the wallpaper images.
     */
    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        backdrop.trim(level);
    }

    /** Makes the window opaque so nothing behind it is composited. */
    private void occlude() {
        // API 30 and up has setTranslucent; older builds call convertFromTranslucent by
        // reflection. Any failure leaves the window as it is.
        try {
            if (Build.VERSION.SDK_INT >= 30) setTranslucent(false);
            else Activity.class.getMethod("convertFromTranslucent").invoke(this);
        } catch (Exception e) { /* a build without the hook keeps what it has */ }
    }

    /**
     * Extras are checked in a fixed order, each handled case returning early: moment, saver
     * settings, switcher over an app, Control Center over an app, recents or apps, welcome. Only
     * an intent with none of them is treated as a Home press.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String momentName = intent.getStringExtra("aura_moment");
        if (momentName != null) {
            try {
                // An unknown moment name throws IllegalArgumentException and is ignored. A known
                // one is shown 500 ms later.
                final Moment m = Moment.valueOf(momentName.toUpperCase(Locale.ROOT));
                handler.postDelayed(() -> moment(m), 500);
            } catch (IllegalArgumentException ignored) { }
            return;
        }
        if (fromSaverSettings(intent)) {
            // Zeroing lastHomeAt stops this intent from counting as the first half of a double
            // Home press.
            lastHomeAt = 0;
            handler.postDelayed(this::openSaverSettings, 300);
            return;
        }
        String over = intent.getStringExtra("aura_switcher");
        if (over != null) {
            lastHomeAt = 0;
            if (welcome == null && !switcher.isOpen()) openSwitcher(over);
            return;
        }
        String ccPkg = intent.getStringExtra("aura_cc");
        if (ccPkg != null) {
            lastHomeAt = 0;
            if (welcome == null && !ccOpen && !switcher.isOpen()) openCcOver(ccPkg);
            return;
        }
        // aura_recents toggles the switcher. aura_apps closes every layer and lands on the first
        // tile. Both are ignored during welcome or a switcher launch.
        if (intent.hasExtra("aura_recents") || intent.hasExtra("aura_apps")) {
            lastHomeAt = 0;
            if (welcome != null || switcher.isLaunching()) return;
            if (intent.hasExtra("aura_recents")) {
                if (switcher.isOpen()) closeSwitcher();
                else openSwitcher();
                return;
            }
            if (switcher.isOpen()) closeSwitcher();
            if (ccOpen) closeCc(false);
            if (settings.isOpen()) closeSettings();
            if (editing) stopEdit();
            focusGrid(0);
            wake();
            return;
        }
        if (intent.getBooleanExtra("aura_welcome", false)) {
            handler.postDelayed(this::openWelcome, 500);
            return;
        }
        // During a launch the switcher owns everything.
        if (welcome != null || switcher.isLaunching()) return;
        // Two presses less than 1300 ms apart open recents. For example, presses at 10,000 and
        // 10,900 ms make second true and reset lastHomeAt to 0, so a third press at 11,500 starts
        // a new pair.
        long t = SystemClock.uptimeMillis();
        boolean second = t - lastHomeAt < 1300;
        lastHomeAt = second ? 0 : t;
        // Home pressed twice opens recents.
        if (switcher.isOpen()) { closeSwitcher(); return; }
        if (second) { openSwitcher(); return; }
        // With window focus, Home means "go home": every layer closes and focus goes to the first
        // tile, or back to where it was before the Control Center. Without focus the activity is
        // just coming forward, and only the Control Center is dismissed.
        if (hasWindowFocus()) {
            if (editing) stopEdit();
            if (menu.isOpen()) closeMenu(null);
            if (folderPanel.isOpen()) closeFolder();
            if (nowPlaying.isOpen()) closeNowPlaying();
            if (settings.isOpen()) closeSettings();
            if (ccOpen) closeCc(true);
            else focusGrid(0);
            wake();
            return;
        }
        if (ccOpen) closeCc(false);
    }

    /**
     * Back unwinds one layer at a time: the Control Center's own pages, then its return to the app
     * it covered or its close; Settings pages; sidebar to content; a lower grid row to the same
     * column of the first row. On the first row Back does nothing, since a launcher has nothing to
     * return to.
     */
    @Override public void onBackPressed() {
        // A launcher has no back stack to return into
        if (ccOpen) { if (!cc.back()) { if (ccOver != null) backToCcApp(); else closeCc(true); } }
        else if (settings.isOpen()) { if (!settings.back()) closeSettings(); }
        else if (zone == SIDE) returnToContent();
        else if (zone == GRID && gridAt >= COLS) focusGrid(gridAt % COLS);
    }

    /**
     * Child order in root is drawing order: backdrop, bloom and scrim at the bottom; then home
     * with page, sidebar and status; then story, Control Center, Settings, folder, menu, switcher,
     * now playing, HUD and moment card. Each overlay added later draws over the ones before it.
     */
    private void buildUi() {
        root = new FrameLayout(this);
        root.setClipChildren(false);

        backdrop = new Backdrop(this);
        backdrop.setSteadyDefocus(HOME_DEFOCUS);
        backdrop.setListener(this);
        root.addView(backdrop, match());
        bloom = new Bloom(this);
        // The bloom is registered as a tick of the backdrop, so both advance on the same animation
        // loop.
        backdrop.addTick(bloom);
        root.addView(bloom, match());
        scrim = new Scrim(this, false);
        root.addView(scrim, match());

        home = flat(this);
        home.setClipChildren(false);
        root.addView(home, match());

        page = flat(this);
        page.setClipChildren(false);
        // 540 dp is only a start height; populate resizes the page to fit the grid.
        home.addView(page, new FrameLayout.LayoutParams(MATCH, Ui.dp(540)));

        buildGreeting();
        buildSky();
        buildForYou();
        buildToday();
        layoutWidgets(false);
        shelf = new TopShelf(this);
        // The shelf takes the widgets' place while it is up.
        page.addView(shelf, frame(Ui.dp(WIDGET_ROW), Ui.dp(WIDGET_H), Gravity.TOP | Gravity.START,
            Ui.dp(PAGE_X), Ui.dp(WIDGET_Y), 0, 0));
        gridLabel = Ui.caps(this, 7.5f, 0xB3FFFFFF, 0.26f);
        page.addView(gridLabel, frame(WRAP, WRAP, Gravity.TOP | Gravity.START, Ui.dp(PAGE_X), Ui.dp(GRID_Y - 24), 0, 0));

        buildSidebar();
        buildStatus();

        story = new Story(this, backdrop);
        story.setAlpha(0f);
        root.addView(story, match());

        cc = new ControlCenter(this, this);
        root.addView(cc.panel, match());

        settings = new SettingsPanel(this, new SettingsPanel.Host() {
            @Override public Backdrop backdrop() { return backdrop; }
            @Override public List<AppRepo.App> apps() { return apps; }
            @Override public void applied(String key) { applySetting(key); }
            // Settings closes before the launch, so returning to home does not find it still open
            // over the grid.
            @Override public void open(Intent intent, View anchor) {
                closeSettings();
                HomeActivity.this.open(intent, anchor);
            }
            @Override public void hud(int icon, String text) { HomeActivity.this.hud(icon, text); }
        });
        root.addView(settings.panel, match());

        folderPanel = new FolderPanel(this, new FolderPanel.Host() {
            // Same style mapping populate uses for grid tiles, so a folder's tiles match the grid.
            @Override public Tiles.Painter art(AppRepo.App a) {
                String s = Prefs.tileStyle(HomeActivity.this);
                if (s.equals("glass")) return Tiles.glass(a);
                if (s.equals("vivid")) return Tiles.vivid(a);
                if (s.equals("midnight")) return Tiles.midnight(a);
                return Tiles.app(a);
            }
            @Override public boolean glass() { return Prefs.tileStyle(HomeActivity.this).equals("glass"); }
            @Override public Backdrop backdrop() { return backdrop; }
            @Override public void launch(AppRepo.App a, View anchor) {
                closeFolder();
                HomeActivity.this.launch(a.launch, anchor, a.label);
            }
            @Override public void hold(AppRepo.App a, Card c) {
                // Swallowing the confirm key's release stops it from landing on the menu that
                // opens beneath it.
                swallow(heldConfirm);
                List<AppMenu.Item> items = new ArrayList<>();
                // Remembers the open folder, rebuilds the grid, and reopens the folder only if
                // Folders still lists it.
                items.add(new AppMenu.Item(R.drawable.ic_apps, "Take out of folder", () -> {
                    menu.hide();
                    Folders.remove(HomeActivity.this, a.pkg);
                    String open = folderPanel.openId;
                    closeFolder();
                    populate();
                    Folders.Folder again = open == null ? null
                        : Folders.all(HomeActivity.this).get(open);
                    if (again != null) openFolder(open);
                    hud(R.drawable.ic_check, a.label + " is back on the grid");
                }));
                items.add(new AppMenu.Item(R.drawable.ic_info, "App info", () -> {
                    menu.hide();
                    closeFolder();
                    HomeActivity.this.open(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.parse("package:" + a.pkg)), c);
                }));
                menu.show(c, a.label, items);
            }
        });
        root.addView(folderPanel, match());

        menu = new AppMenu(this, backdrop);
        root.addView(menu, match());

        switcher = new Switcher(this, backdrop, new Switcher.Host() {
            @Override public AppRepo.App find(String pkg) { return HomeActivity.this.find(pkg); }
            // Prefers the face painted by warmRecents or showSwitcher, falling back to the plain
            // launch art.
            @Override public Card card(AppRepo.App a) {
                Tiles.Painter face = faces.get(a.pkg);
                return face != null ? new Card(HomeActivity.this, face, a.color, 22)
                    : new Card(HomeActivity.this, Tiles.launch(a), a.color, 22);
            }
            @Override public void launch(AppRepo.App a, View card) {
                switcherOver = null;
                switcher.launchInto(a, () -> openFromSwitcher(a.launch, a.label));
            }
            // Clears every cached trace of the package on the UI thread. On the worker it records
            // the close, then tries Adb.forceStop and uses killBackgroundProcesses only if that
            // returns false.
            @Override public void close(AppRepo.App a) {
                if (a.pkg.equals(switcherOver)) switcherOver = null;
                faces.remove(a.pkg);
                Previews.forget(getApplicationContext(), a.pkg);
                if (recentCache != null) recentCache.remove(a.pkg);
                Context c = getApplicationContext();
                worker.execute(() -> {
                    Habits.close(c, a.pkg);
                    if (!Adb.forceStop(c, a.pkg)) {
                        ActivityManager am = Compat.svc(c, ActivityManager.class);
                        if (am != null) am.killBackgroundProcesses(a.pkg);
                    }
                });
            }
            @Override public Bitmap shot(String pkg) { return Previews.fresh(pkg); }
            // n is the number of apps cleared; the HUD uses a shorter text for one.
            @Override public void cleared(int n) {
                closeSwitcher();
                hud(R.drawable.ic_check,
                    n == 1 ? "Closed" : "Closed " + n + " apps \u00b7 memory freed");
            }
        });
        root.addView(switcher, match());

        nowPlaying = new NowPlaying(this, backdrop);
        root.addView(nowPlaying, match());

        buildHud();
        buildMoment();

        // One listener sees every focus change and keeps the zone bookkeeping and bloom in step
        // with it.
        root.getViewTreeObserver().addOnGlobalFocusChangeListener((from, to) -> onFocusMoved(to));
    }

    private void buildGreeting() {
        // hasOverlappingRendering false lets alpha fades draw the children directly, without an
        // offscreen layer.
        greeting = new LinearLayout(this) {
            @Override public boolean hasOverlappingRendering() { return false; }
        };
        greeting.setOrientation(LinearLayout.VERTICAL);
        hello = Ui.text(this, 26, Ui.heavy, 0xFFFFFFFF);
        hello.setIncludeFontPadding(true);
        hello.setLetterSpacing(-0.03f);
        Ui.lift(hello, 10);
        greeting.addView(hello, lp(WRAP, WRAP, 0, 0));
        dateLine = Ui.text(this, 13, Ui.regular, 0xD9FFFFFF);
        Ui.lift(dateLine, 6);
        greeting.addView(dateLine, lp(WRAP, WRAP, 0, 3));
        page.addView(greeting, frame(WRAP, WRAP, Gravity.TOP | Gravity.START, Ui.dp(PAGE_X), Ui.dp(30), 0, 0));
    }

    // The sun rides the arc and counts down to whatever it meets next.
    private void buildSky() {
        // Clicking the sky widget enters photo mode; placeWidget registers it as id 0.
        skyW = new Widget(this, backdrop);
        LinearLayout col = column(18, 17, 18, 14);
        col.addView(skyKicker = Ui.caps(this, 7.5f, widgetGlow[0], 0.24f));
        skyTitle = Ui.text(this, 21, Ui.heavy, 0xFFFFFFFF);
        skyTitle.setIncludeFontPadding(true);
        skyTitle.setLetterSpacing(-0.025f);
        col.addView(skyTitle, lp(WRAP, WRAP, 0, 5));
        col.addView(skyArc = new SkyArc(this), lp(MATCH, Ui.dp(44), 0, 8));
        LinearLayout rise = new LinearLayout(this);
        skyRise = Ui.text(this, 9.5f, Ui.medium, 0x99FFFFFF);
        skySet = Ui.text(this, 9.5f, Ui.medium, 0x99FFFFFF);
        skySet.setGravity(Gravity.END);
        rise.addView(skyRise, new LinearLayout.LayoutParams(0, WRAP, 1f));
        rise.addView(skySet, new LinearLayout.LayoutParams(0, WRAP, 1f));
        col.addView(rise, lp(MATCH, WRAP, 0, 4));
        skyW.addView(col, match());
        skyW.onClick = () -> setPhoto(true);
        placeWidget(skyW, 0);
    }

    private void buildForYou() {
        fyW = new Widget(this, backdrop);
        stack = new SmartStack(this, 26);
        // The listener stores the current slide's colour as the stack's glow. It retints the bloom
        // only if the stack widget has focus, so a rotation elsewhere leaves the bloom alone.
        stack.listener = s -> { widgetGlow[1] = s.color;
            if (getCurrentFocus() == fyW) bloom.setColor(s.color, 700); };
        fyW.addView(stack, match());
        // Clicking launches the slide on show, if it has an intent.
        fyW.onClick = () -> {
            SmartStack.Slide s = stack.current();
            if (s != null && s.intent != null) launch(s.intent, fyW, s.label);
        };
        placeWidget(fyW, 1);
    }

    /**
     * Shows screen time or the playing media, plus data and memory rows. The data row stays GONE
     * until showData gets a reading of zero or more.
     */
    private void buildToday() {
        tdW = new Widget(this, backdrop);
        LinearLayout col = column(18, 18, 18, 16);
        tdKicker = Ui.caps(this, 7.5f, 0xB3FFFFFF, 0.24f);
        tdKicker.setText("TODAY");
        tdKicker.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(tdKicker, lp(MATCH, WRAP, 0, 0));
        tdValue = Ui.text(this, 30, Ui.heavy, 0xFFFFFFFF);
        tdValue.setIncludeFontPadding(true);
        tdValue.setLetterSpacing(-0.035f);
        col.addView(tdValue, lp(WRAP, WRAP, 0, 4));
        tdSub = Ui.text(this, 10.5f, Ui.regular, 0xB3FFFFFF);
        tdSub.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(tdSub, lp(MATCH, WRAP, 0, 1));
        // An empty weight-1 view takes the spare height and pushes the data and memory rows to the
        // bottom.
        col.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));
        tdDataRow = new LinearLayout(this); tdDataRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView d = Ui.caps(this, 6.5f, 0x8CFFFFFF, 0.24f); d.setText("DATA");
        tdDataRow.addView(d, new LinearLayout.LayoutParams(0, WRAP, 1f));
        tdData = Ui.text(this, 9.5f, Ui.medium, 0xCCFFFFFF); tdDataRow.addView(tdData);
        tdDataRow.setVisibility(View.GONE);          // hidden until a reading exists
        col.addView(tdDataRow, lp(MATCH, WRAP, 0, 0));
        LinearLayout mem = new LinearLayout(this); mem.setGravity(Gravity.CENTER_VERTICAL);
        TextView m = Ui.caps(this, 6.5f, 0x8CFFFFFF, 0.24f); m.setText("MEMORY");
        mem.addView(m, new LinearLayout.LayoutParams(0, WRAP, 1f));
        tdMem = Ui.text(this, 9.5f, Ui.medium, 0xCCFFFFFF); mem.addView(tdMem);
        col.addView(mem, lp(MATCH, WRAP, 0, 6));
        memory = new Meter(this); col.addView(memory, lp(MATCH, Ui.dp(4), 0, 6));
        tdW.addView(col, match());
        // Clicking opens now playing while media is known, and the Control Center otherwise.
        tdW.onClick = () -> {
            if (playing == null) openCc(false);
            else openNowPlaying();
        };
        placeWidget(tdW, 2);
    }

    /**
     * Adds the widget at the row's left origin; layoutWidgets later sets its real left margin and
     * width. It records the widget under its fixed id and wires long press to the widget menu.
     */
    private void placeWidget(Widget w, int i) {
        page.addView(w, frame(Ui.dp(WIDGET_W[i]), Ui.dp(WIDGET_H), Gravity.TOP | Gravity.START,
            Ui.dp(PAGE_X), Ui.dp(WIDGET_Y), 0, 0));
        allWidgets[i] = w;
        w.onLongClick = () -> openWidgetMenu(w);
    }

    /** Lays the visible widgets out across the row, scaled so they always fill the same width. */
    private void layoutWidgets(boolean moved) {
        // Visible ids come from the saved order minus hidden ones. If every widget is hidden, the
        // first in order is kept.
        List<Integer> on = new ArrayList<>();
        Set<String> hide = Prefs.hiddenWidgets(this);
        List<Integer> order = Prefs.widgetOrder(this);
        for (Integer id : order) if (!hide.contains(WIDGET_IDS[id])) on.add(id);
        if (on.isEmpty()) on.add(order.get(0));      // never an empty row

        float total = 0;
        for (int id : on) total += WIDGET_W[id];
        // Scale example: with the stack hidden, total is 260 + 200 = 460 and s = (816 − 18) / 460
        // ≈ 1.735. Widths become about 451 and 347, and 451 + 18 + 347 = 816.
        float s = (WIDGET_ROW - (on.size() - 1) * WIDGET_GAP) / total;

        // Records which widgets were on screen, so only those animate the move; newly shown ones
        // just appear.
        boolean[] was = new boolean[3];
        for (int i = 0; i < 3; i++) {
            was[i] = allWidgets[i].getVisibility() == View.VISIBLE;
            if (!on.contains(i)) allWidgets[i].setVisibility(View.GONE);
        }
        widgets.clear();
        float x = 0;
        for (int i = 0; i < on.size(); i++) {
            int id = on.get(i);
            Widget w = allWidgets[id];
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) w.getLayoutParams();
            int at = p.leftMargin;
            widgetX[i] = x;
            widgetW[i] = WIDGET_W[id] * s;
            p.leftMargin = Ui.dp(PAGE_X + x);
            p.width = Ui.dp(widgetW[i]);
            w.setLayoutParams(p);
            w.setVisibility(View.VISIBLE);
            // It slides from where it was, so the move reads as a move.
            if (moved && was[id] && at != p.leftMargin) {
                // The old margin minus the new one starts the widget at its previous place, then
                // it eases back to translation 0 over 520 ms.
                w.setTranslationX(at - p.leftMargin);
                w.animate().translationX(0).setDuration(520).setStartDelay(0)
                    .setInterpolator(Ui.EMPHASIZED).start();
            }
            widgets.add(w);
            x += widgetW[i] + WIDGET_GAP;
        }
        // The stack rotates only while its widget is visible, the activity is resumed and
        // auto-advance is on.
        if (stack != null && fyW.getVisibility() != View.VISIBLE) {
            stack.stop();
        } else if (stack != null && resumed && Prefs.on(this, "set_stack_auto")) {
            stack.start();
        }
    }

    /**
     * Bloom colour for a widget, by its fixed id.
     */
    private int glowOf(Widget w) {
        for (int i = 0; i < 3; i++) if (allWidgets[i] == w) return widgetGlow[i];
        return DAY_GLOW;
    }

    /**
     * Buttons are added in rail order with a rule between the fourth and fifth; the order of side
     * is what focusSide walks up and down. Only Apps gets the faint resting fill. The update dot
     * sits on the last button, and the tooltip is placed 92 dp in, with its y set on each focus.
     */
    private void buildSidebar() {
        sidebar = new GlassFrame(this, backdrop, 29, 0.30f);
        sidebar.frost = 0.06f;
        sidebar.setClipContent(false);
        LinearLayout rail = new LinearLayout(this);
        rail.setOrientation(LinearLayout.VERTICAL);
        rail.setGravity(Gravity.CENTER_HORIZONTAL);
        rail.setPadding(0, Ui.dp(8), 0, Ui.dp(8));
        rail.setClipChildren(false); rail.setClipToPadding(false);
        addSide(rail, R.drawable.ic_apps, "Apps", () -> focusGrid(0), true);
        addSide(rail, R.drawable.ic_mic, "Search", this::voiceSearch, false);
        addSide(rail, R.drawable.ic_hdmi, "Inputs", () -> openCc(true), false);
        addSide(rail, R.drawable.ic_photo, "Photo mode", () -> setPhoto(true), false);

        LinearLayout.LayoutParams rule = lp(Ui.dp(22), Ui.hair(), 0, 10);
        rule.bottomMargin = Ui.dp(4);
        rail.addView(Ui.rule(this, 0x33FFFFFF), rule);

        addSide(rail, R.drawable.ic_tune, "Control Center", () -> openCc(false), false);
        addSide(rail, R.drawable.ic_settings, "Settings", this::openSettings, false);

        updateDot = redDot(this);
        side.get(side.size() - 1).addView(updateDot,
            frame(Ui.dp(8), Ui.dp(8), Gravity.TOP | Gravity.END,
                0, Ui.dp(6), Ui.dp(6), 0));
        sidebar.addView(rail, new FrameLayout.LayoutParams(MATCH, WRAP));
        home.addView(sidebar, frame(Ui.dp(58), WRAP, Gravity.CENTER_VERTICAL | Gravity.START,
            Ui.dp(22), 0, 0, 0));

        // The name of the focused sidebar button, beside it.
        tip = new GlassFrame(this, backdrop, 15, 0.5f);
        tipText = Ui.text(this, 12, Ui.semibold, 0xFFFFFFFF);
        tip.addView(tipText, frame(WRAP, WRAP, Gravity.CENTER_VERTICAL | Gravity.START,
            Ui.dp(14), 0, Ui.dp(14), 0));
        tip.setAlpha(0f);
        tip.setVisibility(View.INVISIBLE);
        home.addView(tip, frame(WRAP, Ui.dp(30), Gravity.TOP | Gravity.START,
            Ui.dp(86 + 6), 0, 0, 0));
    }

    /** A small red badge, hidden until something needs attention. */
    static View redDot(Context c) {
        // Oval red fill with a hairline dark edge, at least 1 px. It starts GONE.
        View v = new View(c);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL); d.setColor(0xFFFF453A);
        d.setStroke(Math.max(1, Ui.hair()), 0x66000000);
        v.setBackground(d);
        v.setVisibility(View.GONE);
        return v;
    }

    /**
     * Sets the dot from Updater.unseen and, if an update is pending, schedules the one-time HUD
     * notice 2.5 s later.
     */
    private void showUpdate() {
        handler.removeCallbacks(tellUpdate);
        updateDot.setVisibility(Updater.unseen(this) ? View.VISIBLE : View.GONE);
        if (Updater.pending(this) != null) handler.postDelayed(tellUpdate, 2500);
    }

    /**
     * A new Pad per button with a 1.12 focus scale. Every button after the first gets a 6 dp top
     * gap.
     */
    private void addSide(LinearLayout rail, int drawable, String name, Runnable go, boolean on) {
        Pad b = new Pad(this, null, 21, 0);
        b.plainColor = on ? 0x29FFFFFF : 0x00FFFFFF;
        b.edgeLight = false;
        b.focusScale = 1.12f;
        b.addView(b.tint(ControlCenter.icon(this, drawable), 1f), frame(Ui.dp(19), Ui.dp(19), Gravity.CENTER, 0, 0, 0, 0));
        b.onClick = go;
        rail.addView(b, lp(Ui.dp(42), Ui.dp(42), 0, side.isEmpty() ? 0 : 6));
        side.add(b);
        sideLabels.add(name);
    }

    /**
     * Weather icon and temperature start GONE; only showWeather shows them, once a reading exists.
     */
    private void buildStatus() {
        status = new GlassFrame(this, backdrop, 20, 0.26f);
        status.frost = 0.06f;
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(16), 0, Ui.dp(18), 0);
        stWifi = ControlCenter.icon(this, R.drawable.ic_wifi); stWifi.setColorFilter(0xFFFFFFFF);
        row.addView(stWifi, new LinearLayout.LayoutParams(Ui.dp(15), Ui.dp(15)));
        stBt = ControlCenter.icon(this, R.drawable.ic_bluetooth); stBt.setColorFilter(0xFFFFFFFF);
        LinearLayout.LayoutParams bt = new LinearLayout.LayoutParams(Ui.dp(15), Ui.dp(15));
        bt.leftMargin = Ui.dp(10);
        row.addView(stBt, bt);
        LinearLayout.LayoutParams div = new LinearLayout.LayoutParams(Ui.hair(), Ui.dp(14));
        div.leftMargin = Ui.dp(14); div.rightMargin = Ui.dp(14);
        row.addView(Ui.rule(this, 0x40FFFFFF), div);
        stWx = ControlCenter.icon(this, R.drawable.ic_w_sun); stWx.setColorFilter(0xFFFFFFFF);
        stWx.setVisibility(View.GONE);
        row.addView(stWx, new LinearLayout.LayoutParams(Ui.dp(16), Ui.dp(16)));
        stTemp = Ui.text(this, 14, Ui.semibold, 0xE6FFFFFF);
        stTemp.setVisibility(View.GONE);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP, WRAP);
        tp.leftMargin = Ui.dp(7); tp.rightMargin = Ui.dp(14);
        row.addView(stTemp, tp);
        stTime = Ui.text(this, 14, Ui.bold, 0xFFFFFFFF);
        row.addView(stTime);
        status.addView(row, new FrameLayout.LayoutParams(WRAP, MATCH));
        home.addView(status, frame(WRAP, Ui.dp(40), Gravity.TOP | Gravity.END,
            0, Ui.dp(26), Ui.dp(40), 0));
    }

    /**
     * The moment card starts invisible at alpha 0 near the top; show() reveals it and hideMoment
     * puts it away.
     */
    private void buildMoment() {
        momentCard = new GlassFrame(this, backdrop, 22, 0.55f);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(16), Ui.dp(10), Ui.dp(22), Ui.dp(10));
        momentArc = new SkyArc(this);
        row.addView(momentArc, new LinearLayout.LayoutParams(Ui.dp(64), Ui.dp(34)));
        LinearLayout copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);
        momentKicker = Ui.caps(this, 6.5f, 0xFFFFC98A, 0.26f);
        momentKicker.setShadowLayer(0, 0, 0, 0);
        copy.addView(momentKicker, lp(WRAP, WRAP, 0, 0));
        momentTitle = Ui.text(this, 16, Ui.heavy, 0xFFFFFFFF);
        momentTitle.setIncludeFontPadding(true);
        copy.addView(momentTitle, lp(WRAP, WRAP, 0, 1));
        momentSub = Ui.text(this, 11, Ui.regular, 0xB3FFFFFF);
        copy.addView(momentSub, lp(WRAP, WRAP, 0, 0));
        LinearLayout.LayoutParams cp = lp(WRAP, WRAP, 0, 0); cp.leftMargin = Ui.dp(14);
        row.addView(copy, cp);
        momentCard.addView(row, new FrameLayout.LayoutParams(WRAP, WRAP));
        momentCard.setAlpha(0f);
        momentCard.setVisibility(View.INVISIBLE);
        root.addView(momentCard, frame(WRAP, WRAP, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, Ui.dp(26), 0, 0));
    }

    /** Announces sunrise, sunset, golden hour and first light as the sky passes them. */
    private void watchSky() {
        // Sunrise and sunset are detected by the up flag flipping; golden hour and first light by
        // the phase changing into GOLDEN or DAWN. The first call only records state, so starting
        // during golden hour announces nothing.
        long now = System.currentTimeMillis();
        Sun.Phase p = Sun.phase(now);
        boolean up = Sun.isUp(now);
        Sun.Phase last = lastPhase;
        if (last != null) {
            if (up != lastUp) moment(up ? Moment.SUNRISE : Moment.SUNSET);
            else if (p != last && p == Sun.Phase.GOLDEN) moment(Moment.GOLDEN);
            else if (p != lastPhase && p == Sun.Phase.DAWN) moment(Moment.FIRST_LIGHT);
        }
        lastPhase = p;
        lastUp = up;
    }

    private void moment(Moment m) {
        // Moments are skipped unless resumed, with no Control Center or edit, and with the moments
        // setting on.
        if (!resumed || ccOpen || editing || !Prefs.on(this, "set_moments")) return;

        long now = System.currentTimeMillis();
        // Sunrise is searched from local midnight and sunset from that sunrise. A result of 0 or
        // less means none, and the matching text stays empty.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0); start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0); start.set(Calendar.MILLISECOND, 0);
        long sr = Sun.next(start.getTimeInMillis(), true);
        long ss = sr > 0 ? Sun.next(sr, false) : -1;

        DateFormat fmt = android.text.format.DateFormat.getTimeFormat(this);
        // If today's sunrise has passed, the line shows the next one from now instead.
        String rise = sr > 0 ? fmt.format(new Date(sr > now ? sr : Sun.next(now, true)))
            .toUpperCase(Locale.getDefault()) : "";
        String set = ss > 0 ? fmt.format(new Date(ss)).toUpperCase(Locale.getDefault()) : "";

        switch (m) {
            case FIRST_LIGHT: show(m, "FIRST LIGHT", "Dawn is breaking", "Sunrise at " + rise); break;
            case SUNRISE:     show(m, "SUNRISE", "The sun is up", "Sunset at " + set
                + " \u00b7 the photographs turn to day"); break;
            case GOLDEN:      show(m, "GOLDEN HOUR", "The light turns gold", "Sunset at " + set
                + " \u00b7 the photographs follow it"); break;
            default:          show(m, "SUNSET", "The sun has set", "Sunrise at " + rise
                + " \u00b7 night skies from here"); break;
        }
        momentArc.set(sr, ss, now);

        if (!photo) backdrop.skip();
    }

    /**
     * The kicker colour follows the moment. A pending hide and the HUD are cleared, so one notice
     * shows at a time. The card eases down 18 dp over 700 ms and leaves after 8 s.
     */
    private void show(Moment m, String kicker, String title, String sub) {
        momentKicker.setTextColor(m == Moment.SUNSET ? 0xFFB9C6FF
            : m == Moment.FIRST_LIGHT ? 0xFFFFB8C8 : 0xFFFFC98A);
        momentKicker.setText(kicker);
        momentTitle.setText(title);
        momentSub.setText(sub);
        handler.removeCallbacks(hideMoment);
        hideHud();
        momentCard.setVisibility(View.VISIBLE);
        momentCard.setAlpha(0f);
        momentCard.setTranslationY(-Ui.dp(18));
        momentCard.animate().alpha(1f).translationY(0).setStartDelay(0).setDuration(700).setInterpolator(Ui.EMPHASIZED).start();
        handler.postDelayed(hideMoment, 8000);
    }

    private void buildHud() {
        hud = new GlassFrame(this, backdrop, 21, 0.6f);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(15), 0, Ui.dp(19), 0);
        hudIcon = ControlCenter.icon(this, R.drawable.ic_check);
        row.addView(hudIcon, new LinearLayout.LayoutParams(Ui.dp(17), Ui.dp(17)));
        hudText = Ui.text(this, 14, Ui.medium, 0xFFFFFFFF);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP, WRAP);
        tp.leftMargin = Ui.dp(10);
        row.addView(hudText, tp);
        hud.addView(row, new FrameLayout.LayoutParams(WRAP, MATCH));
        hud.setAlpha(0f); hud.setVisibility(View.INVISIBLE);
        root.addView(hud, frame(WRAP, Ui.dp(42), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, Ui.dp(28), 0, 0));
    }

    // ---- apps ----

    private void reloadApps() {
        // AppRepo.load runs on the worker. The list is swapped in and cached for the process even
        // when unchanged, and populate runs only if there are no cells or the packages or labels
        // differ.
        final Context context = getApplicationContext();
        worker.execute(() -> {
            List<AppRepo.App> fresh = AppRepo.load(context);
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                // No repaint for an identical list
                boolean changed = cells.isEmpty() || !samePackages(fresh, apps);
                apps = fresh;
                cache = fresh;
                if (changed) populate();
            });
        });
    }

    /**
     * Compares order too, so a reordered list counts as changed.
     */
    private static boolean samePackages(List<AppRepo.App> a, List<AppRepo.App> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++)
            if (!a.get(i).pkg.equals(b.get(i).pkg) || !a.get(i).label.equals(b.get(i).label)) return false;
        return true;
    }

    /**
     * Linear scan over apps; returns null for a package that is not installed.
     */
    private AppRepo.App find(String pkg) {
        for (AppRepo.App a : apps) if (a.pkg.equals(pkg)) return a;
        return null;
    }

    /** Rebuilds the grid: live inputs first, then apps and folders in the saved order. */
    private void populate() {
        // Keeps the focused tile's tag and whether the grid had focus. After the rebuild the same
        // tile is refocused by tag, not by position.
        String focusedTag = gridAt < cells.size() ? cells.get(gridAt).tag : null;
        boolean wasEmpty = cells.isEmpty();
        boolean gridFocused = zone == GRID && getCurrentFocus() instanceof Card;
        // The preview floats over a cell that is about to be removed, so it stops first.
        stopPreview();
        for (Cell c : cells) page.removeView(c);
        cells.clear();

        // Connected inputs always come first. Their tags start with "input:", which edit mode, the
        // shelf and menus check.
        for (String[] in : live) {
            final String id = in[0], name = in[1];
            Cell k = new Cell(this, Tiles.input(this, name), 0xFF46D7C8, name, "input:" + id, TILE_W, TILE_H);
            k.card.glass = backdrop;
            k.card.onClick = () -> open(new Intent(Intent.ACTION_VIEW,
                TvContract.buildChannelUriForPassthroughInput(id)), k.card);
            k.card.onLongClick = this::openMenu;
            // chain keeps the card's own focus listener and adds the preview trigger after it.
            k.card.focusListener = chain(k.card.focusListener, (view, focused) -> {
                handler.removeCallbacks(startPreview);
                if (focused && Prefs.on(this, "set_input_preview")) { previewId = id; previewCell = k;
                    handler.postDelayed(startPreview, 550); }
                else stopPreview();
            });
            cells.add(k);
        }

        Map<String, Folders.Folder> folders = Folders.all(this);
        Set<String> inFolder = new HashSet<>();
        for (Folders.Folder f : folders.values()) inFolder.addAll(f.apps);
        Set<String> off = Prefs.hidden(this);

        List<Object> entries = new ArrayList<>();
        Set<String> done = new HashSet<>();
        // An order entry is either a package or "folder:" plus an id (7 characters, stripped
        // here). done drops duplicates; folders with no visible apps and apps inside folders or
        // hidden are skipped.
        for (String p : AppRepo.order(prefs)) {
            if (p.startsWith("folder:")) {
                Folders.Folder f = folders.get(p.substring(7));
                if (f != null && !folderApps(f).isEmpty() && done.add(p)) entries.add(f);
            } else {
                AppRepo.App a = find(p);
                if (a != null && !inFolder.contains(p) && !off.contains(p) && done.add(p)) entries.add(a);
            }
        }
        // Apps not yet in the saved order go after it, then any folder not placed yet.
        for (AppRepo.App a : apps) if (!inFolder.contains(a.pkg) && !off.contains(a.pkg) && done.add(a.pkg)) entries.add(a);
        for (Folders.Folder f : folders.values()) {
            if (!folderApps(f).isEmpty() && done.add(f.tag())) entries.add(f);
        }

        // gridApps collects app tiles only, for the count in the grid label.
        List<AppRepo.App> gridApps = new ArrayList<>();
        String style = Prefs.tileStyle(this);
        boolean glassy = style.equals("glass");
        boolean always = Prefs.on(this, "set_names_always");
        for (Object entry : entries) {
            if (entry instanceof Folders.Folder) {
                final Folders.Folder f = (Folders.Folder) entry;
                Cell k = new Cell(this, Tiles.folder(folderApps(f), !glassy), 0xFF9AA6BA,
                    f.name, f.tag(), TILE_W, TILE_H);
                if (glassy) k.card.glass = backdrop;
                k.setNamesAlways(always);
                k.card.sway = true;
                k.card.onClick = () -> openFolder(f.id);
                k.card.onLongClick = this::openMenu;
                cells.add(k);
            } else {
                final AppRepo.App a = (AppRepo.App) entry;
                gridApps.add(a);
                Tiles.Painter art = glassy ? Tiles.glass(a)
                    : style.equals("vivid") ? Tiles.vivid(a)
                    : style.equals("midnight") ? Tiles.midnight(a)
                    : Tiles.app(a);
                Cell k = new Cell(this, art, a.color, a.label, a.pkg, TILE_W, TILE_H);
                if (glassy) k.card.glass = backdrop;
                k.setNamesAlways(always);
                k.card.sway = true;
                k.card.onClick = () -> launch(a.launch, k.card, a.label);
                k.card.onLongClick = this::openMenu;
                cells.add(k);
            }
        }

        // Every cell is laid out at the page origin and placed by translation, so moves animate
        // translation alone. keep finds the old focused tag's new index, 0 if it is gone.
        int keep = 0;
        for (int i = 0; i < cells.size(); i++) {
            Cell k = cells.get(i);
            k.card.setElevation(0);
            k.setTranslationX(cellX(i));
            k.setTranslationY(cellY(i));
            page.addView(k, new FrameLayout.LayoutParams(Ui.dp(TILE_W), WRAP));
            if (k.tag.equals(focusedTag)) keep = i;
        }

        // The count adds grid app tiles to every package listed in any folder.
        gridLabel.setText("YOUR APPS  \u00b7  " + (gridApps.size() + inFolder.size()));
        // Height fits the rows plus the space above and below. For example 12 cells make 3 rows: 3
        // × 122 + 336 = 702 dp.
        page.getLayoutParams().height = Ui.dp((cells.size() + COLS - 1) / COLS * ROW_H + 336);
        page.requestLayout();
        gridAt = keep;
        // Focus is restored only on the first fill, when the grid had focus, or when nothing has
        // focus, so a rebuild behind a panel does not pull focus away.
        if (!ccOpen && (wasEmpty || gridFocused || getCurrentFocus() == null)) focusGrid(keep);
        // The tile cascade waits for the splash; startIntro runs it then.
        if (introPending && splash == null) cascade();
        if (!appsReady) {
            appsReady = true;
            progressSplash();
        }
        refreshWidgets(true);
    }

    /**
     * For example index 7 is column 2, row 1: x = 104 + 2 × 167 = 438 dp and y = 296 + 122 = 418
     * dp.
     */
    private float cellX(int idx) { return Ui.dpf(PAGE_X + (idx % COLS) * (TILE_W + GAP)); }

    private float cellY(int idx) { return Ui.dpf(GRID_Y + (idx / COLS) * ROW_H); }

    /**
     * Uses the switcher's own custom transition. A 12 s backstop returns the grid if the app never
     * comes up; a failed start shows a notice and ends the launch at once.
     */
    private void openFromSwitcher(Intent intent, String label) {
        try {
            startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.app_in, R.anim.hold).toBundle());
            String pkg = intent.getPackage() != null ? intent.getPackage()
                : intent.getComponent() != null ? intent.getComponent().getPackageName() : null;
            Habits.opened(getApplicationContext(), pkg);
            // If the launch never takes us off screen, give the grid back.
            handler.removeCallbacks(launchGaveUp);
            handler.postDelayed(launchGaveUp, 12000);
        } catch (ActivityNotFoundException | SecurityException e) {
            hud(R.drawable.ic_info, "Couldn't open " + label);
            endLaunch();
        }
    }

    /**
     * Always drops fresh captures. Only if a switcher launch is pending does it reset the
     * switcher, show the home layers, re-enable focus and restore the earlier focus or the grid;
     * while resumed, the backdrop and the idle timers start again.
     */
    private void endLaunch() {
        handler.removeCallbacks(launchGaveUp);
        Previews.dropFresh();
        if (!switcher.isLaunching()) return;
        switcher.reset();
        switcherOver = null;
        for (View v : behindCc()) v.setVisibility(View.VISIBLE);
        home.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        stack.hold(false);
        if (beforeSwitcher == null || !beforeSwitcher.isAttachedToWindow() || !beforeSwitcher.requestFocus())
            focusGrid(gridAt);
        if (resumed) { backdrop.start(); wake(); }
    }

    /**
     * Scales up from the anchor view's bounds and records the open with Habits. The package comes
     * from the intent's package or, failing that, its component.
     */
    private void launch(Intent intent, View anchor, String label) {
        try {
            startActivity(intent, ActivityOptions
                .makeScaleUpAnimation(anchor, 0, 0, anchor.getWidth(), anchor.getHeight()).toBundle());
            String pkg = intent.getPackage() != null ? intent.getPackage()
                : intent.getComponent() != null ? intent.getComponent().getPackageName() : null;
            Habits.opened(getApplicationContext(), pkg);
            // Move the launched app to the front of the cached recents.
            if (pkg != null && recentCache != null) {
                // Rebuilds the map with the launched package first. For example {a, b, c} after
                // launching c becomes {c, a, b}, so the switcher's cached order is right before
                // the worker reloads it.
                LinkedHashMap<String, Long> carried = new LinkedHashMap<>();
                carried.put(pkg, System.currentTimeMillis());
                for (Map.Entry<String, Long> e : recentCache.entrySet())
                    if (!e.getKey().equals(pkg)) carried.put(e.getKey(), e.getValue());
                recentCache = carried;
            }
        } catch (ActivityNotFoundException | SecurityException e) {
            hud(R.drawable.ic_info, "Couldn't open " + label);
        }
    }

    // ---- widgets ----

    private void refreshWidgets(boolean full) {
        // Takes the current apps list as a snapshot, so the worker never reads a list being
        // replaced. full adds the costly parts (habits, recent app, continue-watching and extras)
        // that feed the stack; otherwise only sky, today and data update.
        final Context context = getApplicationContext();
        final List<AppRepo.App> known = apps;
        worker.execute(() -> {
            long now = System.currentTimeMillis();
            Calendar midnight = Calendar.getInstance();
            midnight.set(Calendar.HOUR_OF_DAY, 0); midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0); midnight.set(Calendar.MILLISECOND, 0);
            long sr = Sun.next(midnight.getTimeInMillis(), true);
            long ss = sr > 0 ? Sun.next(sr, false) : -1;
            boolean up = Sun.isUp(now);
            // If the sun is up and today's sunset is still ahead, the next event is that sunset;
            // otherwise Sun.next searches from now with !up.
            long next = up && ss > now ? ss : Sun.next(now, !up);
            Sun.Phase phase = Sun.phase(now);
            long todayMs = Habits.todayMs(context);
            String top = Habits.topToday(context);
            Map<String, Float> usual = null;
            Object[] recent = null;
            if (full && !known.isEmpty()) {
                usual = Habits.forNow(context);
                Set<String> pkgs = new HashSet<>();
                for (AppRepo.App a : known) if (watchable(a.pkg)) pkgs.add(a.pkg);
                recent = Habits.recent(context, pkgs);
            }
            List<Continue.Item> cont = full ? Continue.all(context, 4) : null;
            Extras extras = full ? extras(context) : null;
            long data = dataToday(context, midnight.getTimeInMillis());
            final Map<String, Float> usualNow = usual;
            final Object[] recentNow = recent;
            // applyStack runs only when the full data was gathered, so minute ticks leave the
            // stack alone.
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                applySky(now, sr, ss, up, next, phase);
                applyToday(todayMs, top);
                showData(data);
                if (usualNow != null) applyStack(cont, usualNow, recentNow, top, now, extras);
            });
        });
    }

    /** Bytes moved over Wi-Fi and Ethernet since {@code since}, or -1 when unknown. */
    static long dataToday(Context context, long since) {
        // Before API 23 or without the service the result is -1. Each network type that answers
        // adds its received and sent bytes; Math.max(total, 0) turns the first success from -1
        // into a real sum, and a type that throws is skipped.
        long total = -1;
        if (Build.VERSION.SDK_INT < 23) return -1;
        NetworkStatsManager nsm = context.getSystemService(NetworkStatsManager.class);
        if (nsm == null) return -1;
        int[] types = { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET };
        for (int type : types) {
            try {
                NetworkStats.Bucket b = nsm.querySummaryForDevice(type, null, since, System.currentTimeMillis());
                if (b != null) total = Math.max(total, 0) + b.getRxBytes() + b.getTxBytes();
            } catch (Exception e) { /* no access to usage stats */ }
        }
        return total;
    }

    /**
     * Under 1000 MB shows whole megabytes; above that, gigabytes to two places. For example
     * 52,428,800 bytes is 50 MB, and 1,572,864,000 bytes is 1500 MB, shown as 1.46 GB.
     */
    private void showData(long bytes) {
        tdDataRow.setVisibility(bytes >= 0 ? View.VISIBLE : View.GONE);
        if (bytes < 0) return;
        double mb = bytes / 1048576.0;
        tdData.setText((mb < 1000 ? Math.round(mb) + " MB"
            : String.format(Locale.getDefault(), "%.2f GB", mb / 1024.0)) + " today");
    }

    /**
     * The glow colour follows the phase. The title counts down under 3 hours and shows a clock
     * time beyond. For example 95 minutes gives "in 1 h 35 min", 45 gives "in 45 min", and 200
     * gives "at" plus the time. Without a next event the title is blank.
     */
    private void applySky(long now, long sr, long ss, boolean up, long next, Sun.Phase phase) {
        int glow;
        switch (phase) {
            case NIGHT:  glow = 0xFFB9C6FF; break;
            case DAWN:   glow = 0xFFFFB8C8; break;
            case GOLDEN: glow = 0xFFFFC98A; break;
            default:     glow = 0xFFFFE29A; break;
        }
        widgetGlow[0] = glow;
        skyKicker.setTextColor(glow);
        skyKicker.setText("\u25cf  " + Sun.label(phase));
        DateFormat fmt = android.text.format.DateFormat.getTimeFormat(this);
        String what = up ? "Sunset" : "Sunrise";
        String title;
        if (next > 0) {
            long min = (next - now) / 60000;
            if (min < 180) {
                title = what + " in " + (min < 60 ? min + " min" : min / 60 + " h " + min % 60 + " min");
            } else {
                title = what + " at " + fmt.format(new Date(next)).toUpperCase(Locale.getDefault());
            }
        } else {
            title = "";
        }
        Ui.fit(skyTitle, title, Ui.dp(224), 21, 15);
        skyArc.set(sr, ss, now);
        skyRise.setText(sr > 0 ? "\u2191 " + fmt.format(new Date(sr)).toUpperCase(Locale.getDefault()) : "");
        skySet.setText(ss > 0 ? fmt.format(new Date(ss)).toUpperCase(Locale.getDefault()) + " \u2193" : "");
    }

    private void applyToday(long usedMs, String top) {
        playing = MediaWatch.now(this);
        if (playing != null) {
            AppRepo.App a = find(playing.pkg);
            tdKicker.setText(("NOW PLAYING" + (a != null ? "  \u00b7  " + a.label : ""))
                .toUpperCase(Locale.getDefault()));
            tdValue.setSingleLine(false);
            tdValue.setMaxLines(2);
            tdValue.setEllipsize(TextUtils.TruncateAt.END);
            tdValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tdValue.setLineSpacing(0f, 1f);
            tdValue.setText(playing.title);
            tdSub.setText(playing.playing ? (playing.by != null ? playing.by : "Playing")
                : "Paused" + (playing.by != null ? "  \u00b7  " + playing.by : ""));
            widgetGlow[2] = a != null ? a.color : DAY_GLOW;
        } else {
            tdKicker.setText("TODAY");
            tdValue.setSingleLine(true);
            tdValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            widgetGlow[2] = DAY_GLOW;
            if (usedMs < 0) {
                tdValue.setText("\u2013");
                tdSub.setText("Usage access is off");
            } else {
                long min = usedMs / 60000;
                // For example 5,400,000 ms is 90 minutes, shown as "1h 30m"; a negative value
                // means usage access is off.
                tdValue.setText(min < 60 ? min + "m" : min / 60 + "h " + min % 60 + "m");
                AppRepo.App a = top == null ? null : find(top);
                tdSub.setText(a != null ? "in apps \u00b7 mostly " + a.label : "in apps so far");
            }
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        Compat.svc(this, ActivityManager.class).getMemoryInfo(info);
        // Fraction free, e.g. 1 GB free of 2 GB fills half the meter; a zero total draws an empty
        // meter.
        memory.set(info.totalMem > 0 ? (float) info.availMem / info.totalMem : 0f);
        tdMem.setText(info.availMem / 1048576L + " MB free");
    }

    /** New episodes with art, and tonight's pick, read off the UI thread. */
    private static Extras extras(Context context) {
        // Keeps up to four new shows that have art, skipping those without. The pick index is days
        // since the epoch modulo the list size, so with seven picks it cycles weekly.
        Extras extras = new Extras();
        for (Fresh.Show show : Fresh.load(context)) {
            if (extras.shows.size() >= 4) break;
            Bitmap art = Fresh.art(show);
            if (art == null) continue;
            extras.shows.add(show);
            extras.art.add(art);
        }
        if (Prefs.on(context, "set_picks")) {
            List<Picks.Pick> picks = Picks.load(context);
            if (!picks.isEmpty()) {
                // One pick per day
                Picks.Pick pick = picks.get((int) (System.currentTimeMillis() / 86400000L % picks.size()));
                extras.pickArt = Picks.poster(pick);
                if (extras.pickArt != null) extras.pick = pick;
            }
        }
        return extras;
    }

    /**
     * Slide order: continue-watching (a new episode of one moves it to the front), the usual app
     * for this hour, other new shows, jump back in, most watched today, then tonight's pick. The
     * list is then capped at 9 by removing the slide before the last, so with 11 slides indices 9
     * then 8 go and the pick stays last.
     */
    private void applyStack(List<Continue.Item> cont, Map<String, Float> usual, Object[] recent,
                            String top, long now, Extras extras) {
        List<SmartStack.Slide> slides = new ArrayList<>();
        Set<String> shown = new HashSet<>();
        Set<Fresh.Show> matched = new HashSet<>();
        for (Continue.Item item : cont) {
            SmartStack.Slide slide = new SmartStack.Slide();
            AppRepo.App a = item.pkg == null ? null : find(item.pkg);
            String from = a != null ? "  \u00b7  " + a.label.toUpperCase(Locale.getDefault()) : "";
            Fresh.Show show = extras != null ? sameShow(item.title, extras.shows) : null;
            slide.kicker = (show != null ? "NEW EPISODE OUT" : "CONTINUE WATCHING") + from;
            slide.title = item.title;
            slide.sub = show != null && !show.episode.isEmpty() ? show.episode : item.sub;
            slide.art = item.art;
            slide.progress = item.progress;
            slide.intent = item.intent;
            slide.label = item.title;
            slide.fresh = show != null;
            slide.dwellMs = 9000;
            if (a != null) {
                slide.color = a.color;
                slide.icon = a.icon;
                if (slide.art == null) slide.mark = Tiles.glass(a);
            }
            // A new episode of something in progress leads the stack.
            if (show != null) {
                matched.add(show);
                slides.add(0, slide);
            } else {
                slides.add(slide);
            }
        }

        // An app's score must exceed 1.2 to count as the usual one; the highest such score wins.
        float best = 1.2f;
        AppRepo.App usualApp = null;
        for (Map.Entry<String, Float> e : usual.entrySet()) {
            AppRepo.App a = watchable(e.getKey()) ? find(e.getKey()) : null;
            if (a != null && e.getValue() > best) {
                best = e.getValue();
                usualApp = a;
            }
        }
        if (usualApp != null) {
            Calendar c = Calendar.getInstance();
            // Hour label for the usual slide. At 21:xx it reads "21:00" on a 24-hour clock and "9
            // PM" otherwise; hour 0 on a 12-hour clock reads 12.
            String hour = android.text.format.DateFormat.is24HourFormat(this)
                ? c.get(Calendar.HOUR_OF_DAY) + ":00"
                : (c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR))
                    + (c.get(Calendar.AM_PM) == Calendar.AM ? " AM" : " PM");
            slides.add(appSlide(usualApp, "YOUR " + hour + " USUAL", "You tend to open it around this time"));
            shown.add(usualApp.pkg);
        }

        for (int i = 0; extras != null && i < extras.shows.size(); i++) {
            Fresh.Show show = extras.shows.get(i);
            AppRepo.App a = find(show.pkg);
            if (matched.contains(show) || a == null) continue;
            SmartStack.Slide slide = new SmartStack.Slide();
            slide.kicker = "NEW TODAY  \u00b7  " + a.label.toUpperCase(Locale.getDefault());
            slide.title = show.name;
            slide.sub = show.episode.isEmpty() ? "Out now on " + a.label : show.episode;
            slide.art = extras.art.get(i);
            slide.color = a.color;
            slide.icon = a.icon;
            slide.fresh = true;
            slide.intent = a.launch;
            slide.label = a.label;
            slides.add(slide);
        }

        // recent is {package, last-used millis}; shown stops the same app appearing under two
        // headings.
        AppRepo.App back = recent != null ? find((String) recent[0]) : null;
        if (back != null && shown.add(back.pkg))
            slides.add(appSlide(back, "JUMP BACK IN", "Opened " + Habits.ago(now - (Long) recent[1])));

        AppRepo.App most = top != null && watchable(top) ? find(top) : null;
        if (most != null && shown.add(most.pkg))
            slides.add(appSlide(most, "MOST WATCHED TODAY", "Where most of today's screen time went"));

        if (extras != null && extras.pick != null) {
            SmartStack.Slide slide = new SmartStack.Slide();
            slide.kicker = "TONIGHT'S PICK  \u00b7  TOP RATED";
            slide.title = extras.pick.name;
            slide.sub = extras.pick.line;
            slide.art = extras.pickArt;
            slide.color = 0xFFE8B04A;
            // YouTube's own search if it is installed, the system search otherwise.
            Intent yt = new Intent(Intent.ACTION_SEARCH).setPackage("com.google.android.youtube.tv")
                .putExtra("query", extras.pick.query);
            // If the package-specific search does not resolve, the global search action carries
            // the query instead.
            slide.intent = yt.resolveActivity(getPackageManager()) == null
                ? new Intent("android.search.action.GLOBAL_SEARCH").putExtra("query", extras.pick.query) : yt;
            slide.label = extras.pick.name + " trailer";
            slide.dwellMs = 6000;
            slides.add(slide);
        }

        // Cap the stack, keeping its last slide.
        while (slides.size() > 9) slides.remove(slides.size() - 2);

        // With nothing else to show, the first watchable grid tile becomes the only slide, so the
        // stack is never empty while such a tile exists.
        if (slides.isEmpty()) {
            for (Cell k : cells) {
                AppRepo.App a = watchable(k.tag) ? find(k.tag) : null;
                if (a != null) {
                    slides.add(appSlide(a, "START WITH", "First in your apps"));
                    break;
                }
            }
        }
        stack.setSlides(slides);
    }

    /** The fresh show whose name matches a title, ignoring case and punctuation. */
    private static Fresh.Show sameShow(String title, List<Fresh.Show> shows) {
        // Case and punctuation are dropped, and either string may be a prefix of the other. For
        // example "Night Train: S2" becomes "nighttrains2", which starts with "nighttrain".
        // Strings under 3 characters never match.
        String t = title == null ? "" : title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        if (t.length() < 3) return null;
        for (Fresh.Show show : shows) {
            String n = show.name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            if (n.length() >= 3 && (t.startsWith(n) || n.startsWith(t))) return show;
        }
        return null;
    }

    /**
     * Slide for a plain app, with its glass art as the mark and a 6 s dwell.
     */
    private SmartStack.Slide appSlide(AppRepo.App a, String kicker, String sub) {
        SmartStack.Slide slide = new SmartStack.Slide();
        slide.kicker = kicker;
        slide.title = a.label;
        slide.sub = sub;
        slide.mark = Tiles.glass(a);
        slide.color = a.color;
        slide.icon = a.icon;
        slide.intent = a.launch;
        slide.label = a.label;
        slide.dwellMs = 6000;
        return slide;
    }

    /**
     * Drops package names containing "settings", input tags, and one store package from stack
     * suggestions and recents.
     */
    private static boolean watchable(String pkg) {
        return !pkg.contains("settings") && !pkg.startsWith("input:") && !pkg.equals("com.android.vending");
    }

    // ---- focus and navigation ----

    private void focusSide(int i) {
        // Clamps to the rail, so moving up from the top or down from the bottom stays put.
        sideAt = Math.max(0, Math.min(side.size() - 1, i));
        side.get(sideAt).requestFocus();
    }

    private void focusWidget(int i) {
        // Widgets live at the top of the page, so focusing one scrolls the page back to 0.
        widgetAt = Math.max(0, Math.min(widgets.size() - 1, i));
        scrollTo(0);
        widgets.get(widgetAt).requestFocus();
    }

    private void focusGrid(int i) {
        // Ignored while the Control Center is open or the grid is empty. The index is clamped, and
        // the scroll follows the tile's row.
        if (cells.isEmpty() || ccOpen) return;
        gridAt = Math.max(0, Math.min(cells.size() - 1, i));
        scrollTo(scrollFor(gridAt / COLS));
        cells.get(gridAt).card.requestFocus();
    }

    /** The grid scrolls only once it can't all be seen; a short one has nowhere to go. */
    private float scrollFor(int row) {
        // over is how far the grid overruns the screen, using a 540 dp screen before layout. For
        // example 12 cells make 3 rows: over = 2 × 122 + 424 − 540 = 128, so row 1 scrolls
        // min(208, 128) = 128. Ten cells give over = 6, under 28, so the page never scrolls.
        if (row == 0) return 0;
        int rows = (cells.size() + COLS - 1) / COLS;
        float stage = root.getHeight() > 0 ? root.getHeight() / Ui.density : 540;
        float over = (rows - 1) * ROW_H + 424 - stage;
        if (over < 28) return 0;
        return Math.max(0, Math.min(row * ROW_H + 86, over));
    }

    /** A short elastic nudge at the grid's edge. */
    private void bounce(boolean vertical) {
        // A running bounce is not restarted. For 22% of the 520 ms the offset ramps to full; then
        // it decays as exp(−6u)·cos(9u), ending near 0.007 of its size. Vertical moves the page 16
        // dp up from the current scroll; horizontal moves the focused card 10 dp right.
        if (bounceAnim != null && bounceAnim.isRunning()) return;
        final View target = vertical ? page : cells.get(gridAt).card;
        final float base = vertical ? -Ui.dpf(scrollTarget) : 0f;
        final float amp = Ui.dpf(vertical ? -16f : 10f);
        bounceAnim = ValueAnimator.ofFloat(0f, 1f);
        bounceAnim.setDuration(520);
        bounceAnim.addUpdateListener(v -> {
            float t = v.getAnimatedFraction();
            float k;
            if (t < 0.22f) {
                k = t / 0.22f;
            } else {
                float u = t - 0.22f;
                k = (float) (Math.exp(-6f * u) * Math.cos(u * 9f));
            }
            if (vertical) {
                page.setTranslationY(base + amp * k);
                for (Widget w : widgets) if (w.getAlpha() > 0f) w.invalidate();
                for (Cell c : cells) c.card.invalidate();
                return;
            }
            target.setTranslationX(amp * k);
        });
        bounceAnim.start();
    }

    private void scrollTo(float target) {
        // Cancels any scroll in progress and animates from the page's current position over 560
        // ms. Cards are invalidated on each frame, since their drawing depends on where they are
        // on screen.
        if (target == scrollTarget) return;
        scrollTarget = target;
        if (scrollAnim != null) scrollAnim.cancel();
        scrollAnim = ValueAnimator.ofFloat(page.getTranslationY(), -Ui.dpf(target));
        scrollAnim.setDuration(560);
        scrollAnim.setInterpolator(Ui.EMPHASIZED);
        scrollAnim.addUpdateListener(v -> {
            page.setTranslationY((Float) v.getAnimatedValue());
            for (Widget w : widgets) if (w.getAlpha() > 0f) w.invalidate();
            for (Cell c : cells) c.card.invalidate();
        });
        scrollAnim.start();
        // The greeting and status show only at scroll 0. The widgets stay until the target passes
        // 104 + 75 = 179 dp.
        boolean top = target == 0;
        boolean dash = target < WIDGET_Y + WIDGET_H / 2;
        if (top != greetingShown) {
            greetingShown = top;
            fade(greeting, top);
            fade(status, top);
        }
        // The widgets drop out once the page is underway.
        if (dash != dashboard) {
            dashboard = dash;
            for (View v : new View[] { skyW, fyW, tdW }) fade(v, dash);
        }
    }

    /**
     * Fading in is slower and starts 120 ms late; fading out is quick and immediate.
     */
    private static void fade(View v, boolean in) {
        v.animate().alpha(in ? 1f : 0f).setDuration(in ? 420 : 240).setStartDelay(in ? 120 : 0)
            .setInterpolator(Ui.SOFT).start();
    }

    private void returnToContent() {
        // Goes back to the grid unless the eye was last on the widgets or the grid is empty.
        if (contentZone != WIDGETS && !cells.isEmpty()) { focusGrid(gridAt); return; }
        focusWidget(widgetAt);
    }

    private void enterSide() {
        // Nav.next picks the rail button in the left direction from the current focus. If none is
        // found, it returns to the last sidebar position.
        View next = Nav.next(new ArrayList<>(side), getCurrentFocus(), View.FOCUS_LEFT);
        if (next != null) { next.requestFocus(); return; }
        focusSide(sideAt);
    }

    /** The widget whose span is nearest the centre of a grid column. */
    private int widgetForCol(int col) {
        // Uses the column's centre in the same row-relative dp as widgetX. A widget containing it
        // wins; otherwise the nearest widget centre does. With all three at scale 1, column 2's
        // centre is 408, inside the stack (278 to 598).
        float x = col * (TILE_W + GAP) + TILE_W / 2f;
        float best = Float.MAX_VALUE;
        int at = 0;
        for (int i = 0; i < widgets.size(); i++) {
            float d = x >= widgetX[i] && x <= widgetX[i] + widgetW[i] ? 0
                : Math.abs(x - (widgetX[i] + widgetW[i] / 2f));
            if (d < best) { at = i; best = d; }
        }
        return at;
    }

    private int colForWidget(int i) {
        // Going down returns to the column left upward from, if that column maps back to this
        // widget. Otherwise it rounds the widget's centre to a column: the stack's centre 438
        // gives (438 − 74) / 167 ≈ 2.18, so column 2.
        if (lastCol >= 0 && widgetForCol(lastCol) == i) return lastCol;
        return Math.max(0, Math.min(COLS - 1,
            Math.round((widgetX[i] + widgetW[i] / 2f - TILE_W / 2f) / (TILE_W + GAP))));
    }

    /**
     * Runs the existing listener first, if there is one, then the added one.
     */
    private static Card.FocusListener chain(Card.FocusListener first, Card.FocusListener then) {
        return (card, focused) -> {
            if (first != null) first.onFocus(card, focused);
            then.onFocus(card, focused);
        };
    }

    // ---- live preview under a focused input tile ----

    private void startPreview() {
        // Runs only while resumed, with no Control Center or photo mode, and only if the input
        // cell still has focus after the delay.
        if (!resumed || ccOpen || photo) return;
        if (previewCell == null || !previewCell.card.isFocused()) return;
        stopPreview();
        int idx = cells.indexOf(previewCell);
        if (idx < 0) return;
        float inset = Ui.dpf(6);
        preview = new TvView(this);
        // Media-overlay z-order on API 24 and up lets the video surface show above the page. It
        // starts muted and transparent, and fades in only once video is available.
        if (Build.VERSION.SDK_INT >= 24) preview.setZOrderMediaOverlay(true);
        preview.setStreamVolume(0f);
        preview.setAlpha(0f);
        preview.setCallback(new TvView.TvInputCallback() {
            @Override public void onVideoAvailable(String inputId) {
                if (preview != null) preview.animate().alpha(1f).setStartDelay(0)
                    .setDuration(380).setInterpolator(Ui.SOFT).start();
            }
            @Override public void onVideoUnavailable(String inputId, int reason) {
                if (preview != null) preview.animate().alpha(0f).setStartDelay(0)
                    .setDuration(200).start();
            }
        });
        // Inset 6 dp on every side, so the feed is 136 by 72 dp before the 1.10 scale, placed at
        // the cell's own translation.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            Math.round(Ui.dpf(TILE_W) - 2 * inset), Math.round(Ui.dpf(TILE_H) - 2 * inset));
        preview.setTranslationX(cellX(idx) + inset);
        preview.setTranslationY(cellY(idx) + inset);
        // Matches the focused card's scale
        preview.setScaleX(1.10f);
        preview.setScaleY(1.10f);
        page.addView(preview, lp);
        preview.tune(previewId, TvContract.buildChannelUriForPassthroughInput(previewId));
    }

    private void stopPreview() {
        // Also cancels a pending start. reset releases the tuned input before the view is removed.
        handler.removeCallbacks(startPreview);
        if (preview == null) return;
        preview.reset();
        page.removeView(preview);
        preview = null;
    }

    private void onFocusMoved(View v) {
        // Works out the zone from which list holds the new focus, checking sidebar, shelf, widgets
        // and grid in that order. Updates its index and moves the bloom. Ignored while the Control
        // Center is open, and the stack pauses while its widget has focus.
        if (v == null || ccOpen) return;
        stack.hold(v == fyW);
        int s = side.indexOf(v);
        if (s >= 0) {
            zone = SIDE;
            sideAt = s;
            showTip(v, sideLabels.get(s));
            v.getLocationInWindow(loc);
            glide(loc[0] + v.getWidth() / 2f, loc[1] + v.getHeight() / 2f, SIDE_GLOW);
            return;
        }
        hideTip();
        int sh = shelf.cards.indexOf(v);
        if (sh >= 0) {
            zone = SHELF;
            shelfAt = sh;
            v.getLocationInWindow(loc);
            glide(loc[0] + v.getWidth() / 2f, loc[1] + v.getHeight() / 2f, ((Card) v).color);
            return;
        }
        int w = widgets.indexOf(v);
        if (w >= 0) {
            hideShelf();
            contentZone = WIDGETS;
            zone = WIDGETS;
            widgetAt = w;
            glide(Ui.dpf(widgetX[w] + PAGE_X + widgetW[w] / 2f), Ui.dpf(WIDGET_Y + WIDGET_H / 2f),
                glowOf(widgets.get(w)));
            return;
        }
        for (int i = 0; i < cells.size(); i++) {
            if (cells.get(i).card == v) {
                contentZone = GRID;
                zone = GRID;
                gridAt = i;
                glideToCell();
                shelfFor(i);
                return;
            }
        }
    }

    private void glideToCell() {
        // The cell's y is in page space, so the current scroll is subtracted to get its place on
        // screen.
        Cell c = cells.get(gridAt);
        glide(cellX(gridAt) + Ui.dpf(TILE_W / 2f), cellY(gridAt) + Ui.dpf(TILE_H / 2f) - Ui.dpf(scrollTarget),
            c.card.color);
    }

    /** Moves the bloom under the focus, and nudges the wallpaper's parallax with it. */
    private void glide(float x, float y, int glow) {
        // The bloom moves to the focus as a fraction of the root size. Parallax is −(x/w − 0.5) ×
        // 24 dp, so focus at the left edge shifts the wallpaper 12 dp right and at the right edge
        // 12 dp left. Parallax is skipped while a key is held.
        float w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        bloom.moveTo(x / w, y / h, 900);
        bloom.setColor(glow, 700);
        if (!held) backdrop.setParallax(-(x / w - .5f) * Ui.dpf(24));
    }

    private void showTip(View v, String name) {
        // Minus 15 dp centres the 30 dp tip on the button. The first show slides in from the left;
        // later ones only glide to the new y.
        v.getLocationInWindow(loc);
        float y = loc[1] + v.getHeight() / 2f - Ui.dpf(15);
        tipText.setText(name);
        if (!tipShown) {
            tipShown = true;
            tip.setVisibility(View.VISIBLE);
            tip.setTranslationY(y);
            tip.setTranslationX(-Ui.dp(8));
            tip.animate().alpha(1f).translationX(0).setDuration(320).setStartDelay(40)
                .setInterpolator(Ui.EMPHASIZED).setUpdateListener(a -> tip.invalidate()).start();
            return;
        }
        tip.animate().translationY(y).setDuration(320).setStartDelay(0).setInterpolator(Ui.EMPHASIZED)
            .setUpdateListener(a -> tip.invalidate()).start();
    }

    private void hideTip() {
        // The end action checks tipShown again, so a tip shown again during the fade stays
        // visible.
        if (!tipShown) return;
        tipShown = false;
        tip.animate().alpha(0f).translationX(-Ui.dp(6))
            .setDuration(180).setStartDelay(0).setInterpolator(Ui.SOFT)
            .withEndAction(() -> { if (!tipShown) tip.setVisibility(View.INVISIBLE); }).start();
    }

    // ---- idle: rack focus, then photo mode ----

    private void wake() {
        // Any activity leaves photo and rack states at once. The timers are re-armed only when
        // resumed with no Control Center, edit or overlay, so an open panel never drifts into
        // photo mode.
        handler.removeCallbacks(rack);
        handler.removeCallbacks(goPhoto);
        if (photo) setPhoto(false);
        if (racked) setRacked(false);
        if (!resumed || ccOpen || editing || overlayOpen()) return;
        handler.postDelayed(rack, RACK_MS);
        handler.postDelayed(goPhoto, PHOTO_MS);
    }

    private boolean overlayOpen() {
        // Null-checks each panel, so it can be called before every panel is built.
        return welcome != null || settings != null && settings.isOpen()
            || folderPanel != null && folderPanel.isOpen()
            || switcher != null && switcher.isOpen()
            || nowPlaying != null && nowPlaying.isOpen()
            || menu != null && menu.isOpen();
    }

    /** Racked brings the wallpaper sharp and dims the bloom; leaving returns the kept depth of field. */
    private void setRacked(boolean on) {
        // Entering takes 2.6 s and brings the backdrop's defocus to 0 with the bloom at 35%;
        // leaving takes 0.52 s back to 0.6 and full glow.
        racked = on;
        backdrop.setDefocus(on ? 0f : HOME_DEFOCUS, on ? 2600 : 520);
        bloom.setStrength(on ? glow() * 0.35f : glow(), on ? 2600 : 520);
    }

    /**
     * Bloom strength is 0.7 at night and 1 otherwise.
     */
    private static float glow() { return Sun.phase(System.currentTimeMillis()) == Sun.Phase.NIGHT ? 0.7f : 1f; }

    private void setPhoto(boolean on) {
        // Repeated calls with the same value do nothing. Entering stops the input preview,
        // sharpens the wallpaper, clears the bloom and reveals the story over 2 s, while the home
        // layer fades out over 1.6 s. Leaving undoes it faster.
        if (photo == on) return;
        stack.hold(on || getCurrentFocus() == fyW);
        photo = on;
        if (on) {
            stopPreview();
            racked = true;
            backdrop.setDefocus(0f, 2000);
            bloom.setStrength(0f, 2000);
            story.tick(Calendar.getInstance());
            story.reveal(900);
        } else {
            racked = false;
            backdrop.setDefocus(HOME_DEFOCUS, 520);
            bloom.setStrength(glow(), 520);
            story.hide(300);
        }
        home.animate().alpha(on ? 0f : 1f).setDuration(on ? 1600 : 420).setStartDelay(0).setInterpolator(Ui.SOFT).start();
    }

    // ---- keys ----

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Layers are checked from the top down, and the first that claims a key consumes it:
        // splash, key teaching, mapped keys, welcome, key-up handling, photo wake, now playing,
        // switcher, menu over a folder, menu, folder, the menu/settings/info toggle, edit mode,
        // Control Center, Settings, then home navigation.
        int code = e.getKeyCode();
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;

        // The splash eats every key except volume. After 9 s a key removes it at once.
        if (splash != null && !isVolumeKey(code)) {
            if (SystemClock.uptimeMillis() - splashAt > 9000) dropSplash.run();
            return true;
        }
        // While HomeKeys is learning a key, the first down of a teachable code is recorded and
        // nothing else sees it.
        if (HomeKeys.teaching() && HomeKeys.teachable(code)) {
            if (down && e.getRepeatCount() == 0) HomeKeys.taught(code, e.getScanCode());
            return true;
        }
        // A mapped key launches its target on release, and not if the key was canceled; its down
        // is also consumed. Mapping is off in Settings and the welcome flow.
        String mapped = !settings.isOpen() && welcome == null
            ? HomeKeys.mapped(this, code, e.getScanCode()) : null;
        if (mapped != null) {
            if (!down && !e.isCanceled()) HomeKeys.launch(this, mapped);
            return true;
        }
        if (welcome != null && welcome.isOpen() && !isVolumeKey(code)) {
            if (!down) return true;
            welcome.key(code);
            return swallow(code);
        }

        // On release a held arrow settles the focus. A release whose down was consumed here is
        // consumed too, so views never see half a press.
        if (!down) {
            if (held && isArrow(code)) settle();
            // The down stroke was consumed here; consume its release too
            if (code == swallowUp) { swallowUp = -1; return true; }
            return super.dispatchKeyEvent(e);
        }

        // wake runs for every key down. If photo mode was on, that first key only wakes the screen
        // and is consumed.
        boolean wasPhoto = photo;
        wake();
        if (wasPhoto && !isVolumeKey(code)) return swallow(code);

        boolean first = e.getRepeatCount() == 0;
        if (first && Pad.isConfirm(code)) heldConfirm = code;

        // Now playing keeps left, right and confirm for its own controls. Up and down are consumed
        // so focus cannot escape.
        if (nowPlaying.isOpen()) {
            if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_MENU) {
                closeNowPlaying();
                return swallow(code);
            }
            if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) return true;
            return super.dispatchKeyEvent(e);
        }
        if ((switcher.isClosing() || switcher.isLaunching()) && !isVolumeKey(code))
            return swallow(code);
        // Back closes the switcher and returns to the app it covered; Menu just closes it. Arrows
        // repeat, but confirm acts only on the first press.
        if (switcher.isOpen()) {
            if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_MENU) {
                closeSwitcher(code == KeyEvent.KEYCODE_BACK);
                return swallow(code);
            }
            if (isArrow(code) || Pad.isConfirm(code)) {
                if (isArrow(code) || first) switcher.key(code);
                return swallow(code);
            }
            return super.dispatchKeyEvent(e);
        }
        // The menu over an open folder gets the plain view path, with Back or Menu closing only
        // the menu.
        if (menu.isOpen() && folderPanel.isOpen()) {
            if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_MENU) {
                menu.hide();
                return swallow(code);
            }
            if (Pad.isConfirm(code) && e.getRepeatCount() > 0) return true;
            return super.dispatchKeyEvent(e);
        }
        if (menu.isOpen()) return menuKey(code, e);

        if (folderPanel.isOpen()) {
            if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_MENU) {
                closeFolder();
                return swallow(code);
            }
            return super.dispatchKeyEvent(e);
        }
        // Menu, Settings and Info toggle the Control Center on their first press, from any layer
        // below this point.
        if (first && (code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_SETTINGS
            || code == KeyEvent.KEYCODE_INFO)) {
            if (ccOpen) closeCc(true);
            else openCc(false);
            return swallow(code);
        }
        if (editing) return editKey(code, e);
        if (ccOpen) return cc.handleKey(code, getCurrentFocus()) ? swallow(code) : super.dispatchKeyEvent(e);
        if (settings.isOpen()) return super.dispatchKeyEvent(e);
        return homeKey(code, e) ? swallow(code) : super.dispatchKeyEvent(e);
    }

    /** Arrow keys on the home page, with held keys stepping at a fixed rate. */
    private boolean homeKey(int code, KeyEvent e) {
        // Only arrows. A repeat closer than 110 ms to the last step is consumed without moving,
        // and the first accepted repeat sets held.
        if (!isArrow(code)) return false;
        long now = SystemClock.uptimeMillis();
        if (e.getRepeatCount() > 0) {
            if (now - lastStep < HOLD_STEP_MS) return true;
            held = true;
        }
        lastStep = now;
        View f = getCurrentFocus();
        // If zone disagrees with where focus actually is (it moved by touch, click or a closing
        // panel), navigation starts again from contentZone.
        if (zone == SIDE && side.indexOf(f) < 0 || zone == WIDGETS && widgets.indexOf(f) < 0
            || zone == SHELF && shelf.cards.indexOf(f) < 0) {
            zone = contentZone;
        }
        if (zone == SIDE) {
            if (code == KeyEvent.KEYCODE_DPAD_UP) focusSide(sideAt - 1);
            else if (code == KeyEvent.KEYCODE_DPAD_DOWN) focusSide(sideAt + 1);
            else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) returnToContent();
            return true;
        }
        if (zone == WIDGETS) {
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (widgetAt > 0) focusWidget(widgetAt - 1);
                else enterSide();
            } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (widgetAt < widgets.size() - 1) focusWidget(widgetAt + 1);
            } else if (code == KeyEvent.KEYCODE_DPAD_DOWN && !cells.isEmpty()) {
                focusGrid(Math.min(cells.size() - 1, colForWidget(widgetAt)));
            } else if (code == KeyEvent.KEYCODE_DPAD_UP && !held && widgets.get(widgetAt) == fyW) {
                stack.flip();
            }
            return true;
        }
        if (zone == SHELF) {
            if (code == KeyEvent.KEYCODE_DPAD_LEFT && shelfAt > 0) shelf.cards.get(shelfAt - 1).requestFocus();
            else if (code == KeyEvent.KEYCODE_DPAD_RIGHT && shelfAt < shelf.cards.size() - 1)
                shelf.cards.get(shelfAt + 1).requestFocus();
            else if (code == KeyEvent.KEYCODE_DPAD_DOWN) focusGrid(gridAt);
            return true;
        }
        if (cells.isEmpty()) { focusWidget(widgetAt); return true; }
        int col = gridAt % COLS, row = gridAt / COLS, n = cells.size();
        if (code == KeyEvent.KEYCODE_DPAD_UP) {
            if (row > 0) focusGrid(gridAt - COLS);
            else if (!held && shelf.shownFor() != null && shelf.shownFor().equals(cells.get(gridAt).tag)
                && !shelf.cards.isEmpty())
                shelf.cards.get(Math.min(shelf.cards.size() - 1, col * shelf.cards.size() / COLS)).requestFocus();
            else if (!held) {
                lastCol = col;
                focusWidget(widgetForCol(col));
            }
        } else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (col > 0) focusGrid(gridAt - 1);
            else if (!held) enterSide();
        } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Right at a row's end does nothing, except on the very last tile, which bounces.
            if (col < COLS - 1 && gridAt + 1 < n) focusGrid(gridAt + 1);
            else if (!held && gridAt == n - 1) bounce(false);
        } else {
            // Down moves one row. If the row below is short, it goes to the last tile. For example
            // 12 cells at index 8: 13 is past the end, but row 1 is before the last row, so focus
            // goes to 11. From the last row it bounces.
            if (gridAt + COLS < n) focusGrid(gridAt + COLS);
            else if (row < (n - 1) / COLS) focusGrid(n - 1);
            else if (!held) bounce(true);
        }
        return true;
    }

    /** The end of a held key: the focus settles and gets its effects back. */
    private void settle() {
        // Restores the focus effects skipped while held: the glint, and onFocusMoved for the
        // bloom, parallax and shelf.
        held = false;
        View f = getCurrentFocus();
        if (f instanceof Card) ((Card) f).glint();
        if (f != null) onFocusMoved(f);
    }

    private boolean editKey(int code, KeyEvent e) {
        // Arrows move the tile being edited. Back or any confirm ends the edit on its first press
        // and ignores repeats. Other keys take the normal path.
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:    moveEditing(-COLS); return swallow(code);
            case KeyEvent.KEYCODE_DPAD_DOWN:  moveEditing(COLS); return swallow(code);
            case KeyEvent.KEYCODE_DPAD_LEFT:  moveEditing(-1); return swallow(code);
            case KeyEvent.KEYCODE_DPAD_RIGHT: moveEditing(1); return swallow(code);
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (e.getRepeatCount() > 0) return true;
                stopEdit();
                return swallow(code);
            default:
                return super.dispatchKeyEvent(e);
        }
    }

    private boolean swallow(int code) {
        // Remembers the code so dispatchKeyEvent consumes its matching release.
        swallowUp = code;
        return true;
    }

    // ---- the top shelf ----

    private void shelfFor(int idx) {
        // A shelf appears only for first-row app tiles, with the setting on and no edit. The load
        // waits 650 ms so quick passes across the row fetch nothing, and a tile whose shelf is
        // already up is left alone.
        handler.removeCallbacks(shelfLoad);
        Cell c = cells.get(idx);
        if (idx >= COLS || c.tag.startsWith("input:") || !Prefs.on(this, "set_top_shelf") || editing) {
            hideShelf();
            return;
        }
        if (c.tag.equals(shelf.shownFor())) return;            // already showing this app's shelf
        shelfWanted = c.tag;
        handler.postDelayed(shelfLoad, 650);
    }

    private void hideShelf() {
        // Always clears the wanted package. Only if a shelf was on screen does it hide it and
        // bring the widgets back, and only while the dashboard is shown.
        handler.removeCallbacks(shelfLoad);
        shelfWanted = null;
        if (shelf.shownFor() == null) return;
        shelf.hide();
        if (dashboard) for (Widget w : widgets)
            w.animate().alpha(1f).setDuration(380).setStartDelay(120).setInterpolator(Ui.SOFT).start();
    }

    // ---- now playing ----

    private void openNowPlaying() {
        // If media is no longer playing or the panel will not open, the widgets refresh instead,
        // so the stale title goes away. The layers behind are hidden 300 ms later, once the panel
        // covers them.
        handler.removeCallbacks(rack);
        handler.removeCallbacks(goPhoto);
        MediaWatch.Playing now = MediaWatch.now(this);
        if (now != null && nowPlaying.open(now.controller)) {
            home.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            stack.hold(true);
            handler.postDelayed(() -> { if (nowPlaying.isOpen())
                for (View v : behindCc()) v.setVisibility(View.INVISIBLE); }, 300);
            return;
        }
        refreshWidgets(false);
    }

    private void closeNowPlaying() {
        if (!nowPlaying.isOpen()) return;
        for (View v : behindCc()) v.setVisibility(View.VISIBLE);
        home.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        nowPlaying.close();
        stack.hold(false);
        tdW.requestFocus();
        refreshWidgets(false);
        wake();
    }

    // ---- the switcher ----

    private void openSwitcher() {
        openSwitcher(null);
    }

    /** Opens recents; {@code over} is the app it was opened over, if any. */
    private void openSwitcher(String over) {
        // Ignored if already open or with no apps. Any other layer closes first. When opened over
        // an app, the home layers hide at once so only the switcher shows over that app's frame.
        handler.removeCallbacks(rack);
        handler.removeCallbacks(goPhoto);
        if (switcher.isOpen() || apps.isEmpty()) return;
        if (ccOpen) closeCc(false);
        if (settings.isOpen()) closeSettings();
        if (menu.isOpen()) closeMenu(null);
        if (editing) stopEdit();
        stopPreview();
        hideTip();
        switcherOver = over;
        if (over != null) for (View v : behindCc()) v.setVisibility(View.INVISIBLE);
        // Show what is cached at once; the worker refreshes it, and opens it if nothing was cached.
        if (recentCache != null) showSwitcher(recentCache);
        warmRecents(recentCache == null);
    }

    private void warmRecents(final boolean reveal) {
        // Reads the eight most recent watchable apps and paints their faces on the worker, reusing
        // the last faces whose preview stamps are unchanged. Back on the UI thread it stores the
        // results and reveals the switcher only if asked, no panel opened meanwhile, and the
        // activity is resumed or covering an app.
        final Context context = getApplicationContext();
        final Set<String> pkgs = new HashSet<>();
        for (AppRepo.App a : apps) if (watchable(a.pkg)) pkgs.add(a.pkg);
        worker.execute(() -> {
            final LinkedHashMap<String, Long> recent = Habits.recentList(context, pkgs, 8);
            final Map<String, Tiles.Painter> painted = new HashMap<>();
            final Map<String, Long> stamps = new HashMap<>();
            faces(context, recent.keySet(), painted, stamps, keptFaces, keptStamps);
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                recentCache = recent;
                faces = new HashMap<>(painted); // the UI's own copy; the worker reads keptFaces
                keptFaces = painted;
                keptStamps = stamps;
                if (reveal && !overlayOpen() && !ccOpen && (resumed || switcherOver != null)) {
                    switcher.prepare(recent, stamps);
                    showSwitcher(recent);
                } else switcher.prepare(recent, stamps);
            });
        });
    }

    /**
     * Fills {@code painted} and {@code stamps} with a face for each package: a captured preview,
     * reused from {@code kept} when its stamp is unchanged, else the playing media or a
     * continue-watching card.
     */
    private static void faces(Context context, Set<String> pkgs, Map<String, Tiles.Painter> painted,
                              Map<String, Long> stamps, Map<String, Tiles.Painter> kept,
                              Map<String, Long> keptStamps) {
        // Media status and the continue-watching list are each fetched at most once per call, and
        // only if some package lacks a preview. Stamps below 0 mark faces not taken from captures:
        // −2 − |hash| for media and −1 − |hash| for continue-watching. Reuse needs a stamp above
        // 0, so those faces are rebuilt every time.
        boolean on = Previews.on(context);
        boolean askedPlaying = false;
        MediaWatch.Playing now = null;
        List<Continue.Item> cont = null;
        for (String pkg : pkgs) {
            long stamp = on ? Previews.stamp(context, pkg) : 0;
            if (stamp > 0 && Long.valueOf(stamp).equals(keptStamps.get(pkg)) && kept.get(pkg) != null) {
                painted.put(pkg, kept.get(pkg));
                stamps.put(pkg, stamp);
                continue;
            }
            Bitmap shot = on ? Previews.load(context, pkg, 640, 360) : null;
            if (shot != null) {
                painted.put(pkg, Previews.painter(shot));
                stamps.put(pkg, Previews.stamp(context, pkg));
                continue;
            }
            if (!askedPlaying) {
                now = MediaWatch.now(context);
                askedPlaying = true;
            }
            if (now != null && pkg.equals(now.pkg) && now.art != null) {
                painted.put(pkg, Tiles.screen(now.art, now.title, now.by, now.progress));
                stamps.put(pkg, -2L - Math.abs((long) String.valueOf(now.title).hashCode()));
                continue;
            }
            if (cont == null) cont = Continue.all(context, 8);
            for (Continue.Item item : cont) {
                if (pkg.equals(item.pkg) && item.art != null) {
                    painted.put(pkg, Tiles.screen(item.art, item.title, item.sub, item.progress));
                    stamps.put(pkg, -1L - Math.abs((long) String.valueOf(item.title).hashCode()));
                    break;
                }
            }
        }
        // After the loop, previews for packages outside this recent set are pruned.
        if (on) Previews.prune(context, pkgs);
    }

    private void showSwitcher(Map<String, Long> recent) {
        // A fresh capture of the covered app replaces its face first. Then focus is saved, home
        // stops taking focus, the backdrop stops, and the home layers hide behind the switcher.
        Bitmap shot = Previews.fresh(switcherOver);
        if (shot != null) {
            faces.put(switcherOver, Previews.painter(shot));
            switcher.face(switcherOver, SystemClock.uptimeMillis());
        }
        beforeSwitcher = getCurrentFocus();
        handler.removeCallbacks(rack);
        handler.removeCallbacks(goPhoto);
        home.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        stack.hold(true);
        backdrop.stop();
        switcher.open(new LinkedHashMap<>(recent), switcherOver);
        for (View v : behindCc()) v.setVisibility(View.INVISIBLE);
    }

    private void closeSwitcher() {
        closeSwitcher(false);
    }

    /** Closes recents; with {@code back} it returns to the app it was opened over. */
    private void closeSwitcher(boolean back) {
        // switcherOver is cleared first, so nothing else acts on it. With back, a covered app is
        // relaunched: through the switcher's launch animation if it is open, or straight away with
        // no transition, closing the switcher 400 ms later. If the launch throws, it falls through
        // to a normal close.
        final String over = switcherOver;
        switcherOver = null;
        if (back && over != null) {
            Intent open = getPackageManager().getLeanbackLaunchIntentForPackage(over);
            if (open == null) open = getPackageManager().getLaunchIntentForPackage(over);
            AppRepo.App a = find(over);
            if (open != null && a != null && switcher.isOpen()) {
                final Intent into = open;
                switcher.launchInto(a, () -> openFromSwitcher(into.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), a.label));
                return;
            }
            if (open != null) {
                try {
                    startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    overridePendingTransition(0, 0);
                    handler.postDelayed(() -> closeSwitcher(false), 400);
                    return;
                } catch (ActivityNotFoundException | SecurityException e) { /* close as usual */ }
            }
        }
        if (resumed) backdrop.start();
        // If the switcher is not open, the home layers come back at once, unless a close animation
        // is running and will restore them itself.
        if (!switcher.isOpen()) {
            if (!switcher.isClosing()) for (View v : behindCc()) v.setVisibility(View.VISIBLE);
            return;
        }
        switcher.close(() -> {
            Previews.dropFresh();
            for (View v : behindCc()) v.setVisibility(View.VISIBLE);
            home.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            stack.hold(false);
            if (beforeSwitcher == null || !beforeSwitcher.isAttachedToWindow() || !beforeSwitcher.requestFocus())
                focusGrid(gridAt);
            wake();
        });
    }

    // ---- the long-press menu ----

    private void openMenu() {
        // Builds the long-press menu for the tile at gridAt: inputs can only be hidden; folders
        // can be moved, renamed or removed; apps can be moved, added to a folder, hidden,
        // inspected or, if not a system app, uninstalled. Each choice closes the menu first and
        // refocuses the tile.
        if (editing || ccOpen || menu.isOpen() || zone != GRID || cells.isEmpty()) return;
        Cell k = cells.get(gridAt);
        final String tag = k.tag;
        final String name = k.label.getText().toString();
        final Card c = k.card;
        if (tag.startsWith("input:")) {
            handler.removeCallbacks(rack);
            handler.removeCallbacks(goPhoto);
            stopPreview();
            swallow(heldConfirm);
            List<AppMenu.Item> items = new ArrayList<>();
            items.add(new AppMenu.Item(R.drawable.ic_hide, "Hide from home", () -> {
                closeMenu(c);
                Prefs.hide(this, tag, true);
                // Hiding an input re-reads the input list before rebuilding, since live is filled
                // from liveInputs and is not reread by populate.
                live.clear();
                live.addAll(liveInputs());
                populate();
                focusGrid(0);
                hud(R.drawable.ic_hide, name + " is hidden  \u00b7  Settings, Hidden apps brings it back");
            }));
            home.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            menu.show(c, name, items);
            return;
        }
        handler.removeCallbacks(rack);
        handler.removeCallbacks(goPhoto);
        stopPreview();
        swallow(heldConfirm);
        List<AppMenu.Item> items = new ArrayList<>();
        items.add(new AppMenu.Item(R.drawable.ic_move, "Move", () -> {
            closeMenu(c);
            startEdit();
        }));
        if (tag.startsWith("folder:")) {
            final String id = tag.substring(7);
            items.add(new AppMenu.Item(R.drawable.ic_settings, "Rename", () -> {
                closeMenu(c);
                Folders.rename(this, id);
                populate();
                focusTag(tag);
            }));
            items.add(new AppMenu.Item(R.drawable.ic_apps, "Remove folder", () -> {
                closeMenu(c);
                Folders.Folder f = Folders.all(this).get(id);
                List<String> order = AppRepo.order(prefs);
                int at = order.indexOf(tag);
                // Its apps take the folder's place in the order.
                if (f != null && at >= 0) {
                    order.remove(at);
                    order.removeAll(f.apps);
                    order.addAll(Math.min(at, order.size()), f.apps);
                    AppRepo.saveDock(prefs, order);
                }
                Folders.dissolve(this, id);
                populate();
                hud(R.drawable.ic_apps, name + " removed  \u00b7  its apps are back on the grid");
            }));
            home.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            menu.show(c, name, items);
            return;
        }
        items.add(new AppMenu.Item(R.drawable.ic_apps, "Add to folder", () -> {
            closeMenu(c);
            chooseFolder(tag, name, c);
        }));
        items.add(new AppMenu.Item(R.drawable.ic_hide, "Hide from home", () -> {
            closeMenu(c);
            Prefs.hide(this, tag, true);
            populate();
            hud(R.drawable.ic_hide, name + " is hidden  \u00b7  Settings brings it back");
        }));
        items.add(new AppMenu.Item(R.drawable.ic_info, "App info", () -> {
            closeMenu(c);
            open(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + tag)), c);
        }));
        if (removable(tag)) {
            items.add(new AppMenu.Item(R.drawable.ic_trash, "Uninstall", () -> {
                closeMenu(c);
                open(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + tag)), c);
            }));
        }
        home.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        menu.show(c, name, items);
    }

    private void openWidgetMenu(Widget w) {
        // id is the fixed widget id and at its screen position. Move left or right appears only
        // where a neighbour exists, and Hide only while more than one widget is visible, so the
        // row never empties.
        final int at = widgets.indexOf(w);
        int id = -1;
        for (int i = 0; i < 3; i++) if (allWidgets[i] == w) id = i;
        if (editing || ccOpen || menu.isOpen() || at < 0 || id < 0) return;
        final String name = WIDGET_NAMES[id];
        final String key = WIDGET_IDS[id];
        swallow(heldConfirm);
        List<AppMenu.Item> items = new ArrayList<>();
        if (at > 0) items.add(new AppMenu.Item(R.drawable.ic_move, "Move left", () -> moveWidget(w, -1)));
        if (at < widgets.size() - 1) items.add(new AppMenu.Item(R.drawable.ic_move, "Move right", () -> moveWidget(w, 1)));
        if (widgets.size() > 1) {
            items.add(new AppMenu.Item(R.drawable.ic_hide, "Hide", () -> {
                closeMenu(w);
                Prefs.hideWidget(this, key, true);
                layoutWidgets(true);
                focusWidget(Math.min(at, widgets.size() - 1));
                hud(R.drawable.ic_hide, name + " is hidden  \u00b7  Settings brings it back");
            }));
        }
        home.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        menu.show(w, name, items);
    }

    /** Swaps a widget with its neighbour in the saved order. */
    private void moveWidget(Widget w, int dir) {
        // Swaps the two fixed ids in the saved order. For example order [0, 1, 2] moving the stack
        // right becomes [0, 2, 1]. It then lays out with animation and focuses the widget's new
        // slot.
        closeMenu(w);
        int at = widgets.indexOf(w), to = at + dir;
        if (at < 0 || to < 0 || to >= widgets.size()) return;
        List<Integer> order = Prefs.widgetOrder(this);
        int from = -1, into = -1;
        for (int i = 0; i < 3; i++) {
            if (allWidgets[i] == w) from = i;
            if (allWidgets[i] == widgets.get(to)) into = i;
        }
        int fromAt = order.indexOf(from), intoAt = order.indexOf(into);
        order.set(fromAt, into);
        order.set(intoAt, from);
        Prefs.setWidgetOrder(this, order);
        layoutWidgets(true);
        focusWidget(to);
    }

    private void closeMenu(View refocus) {
        // Focus returns to the given view if it can still take focus, otherwise to the grid tile
        // at gridAt.
        if (!menu.isOpen()) return;
        menu.hide();
        home.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        if (refocus == null || !refocus.isAttachedToWindow() || !refocus.requestFocus())
            focusGrid(gridAt);
    }

    // ---- folders ----

    /** A folder's apps that are installed and not hidden. */
    private List<AppRepo.App> folderApps(Folders.Folder f) {
        // Order follows the folder's saved list; uninstalled or hidden packages are left out.
        List<AppRepo.App> out = new ArrayList<>();
        Set<String> off = Prefs.hidden(this);
        for (String pkg : f.apps) {
            AppRepo.App a = find(pkg);
            if (a != null && !off.contains(pkg)) out.add(a);
        }
        return out;
    }

    private void chooseFolder(final String pkg, final String label, final Card c) {
        // Lists every existing folder, then "New folder". A new folder takes the app's place in
        // the saved order, or goes last if the app had no saved place.
        List<AppMenu.Item> rows = new ArrayList<>();
        for (Folders.Folder f : Folders.all(this).values())
            rows.add(new AppMenu.Item(R.drawable.ic_apps, f.name, () -> {
                closeMenu(c);
                Folders.add(this, f.id, pkg);
                populate();
                focusTag(f.tag());
                hud(R.drawable.ic_check, label + " is in " + f.name);
            }));
        rows.add(new AppMenu.Item(R.drawable.ic_add, "New folder", () -> {
            closeMenu(c);
            Folders.Folder f = Folders.create(this, pkg);
            // The new folder takes the app's place in the order.
            List<String> order = AppRepo.order(prefs);
            int at = order.indexOf(pkg);
            if (at >= 0) order.set(at, f.tag());
            else order.add(f.tag());
            AppRepo.saveDock(prefs, order);
            populate();
            focusTag(f.tag());
            hud(R.drawable.ic_check, "New folder: " + f.name + "  \u00b7  hold OK on it to rename");
        }));
        home.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        menu.show(c, "ADD " + label + " TO", rows);
    }

    private void openFolder(String id) {
        // Cancels idle, preview and shelf, blocks home focus, opens the panel, and hides the
        // layers behind it 300 ms later.
        handler.removeCallbacks(rack);
        handler.removeCallbacks(goPhoto);
        Folders.Folder f = Folders.all(this).get(id);
        if (f == null) return;
        stopPreview();
        hideShelf();
        home.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        stack.hold(true);
        folderPanel.open(f, folderApps(f));
        handler.postDelayed(() -> { if (folderPanel.isOpen())
            for (View v : behindCc()) v.setVisibility(View.INVISIBLE); }, 300);
    }

    private void closeFolder() {
        // The tag is read before close, since the panel's open id is needed to put focus back on
        // the folder's tile.
        if (!folderPanel.isOpen()) return;
        String tag = "folder:" + folderPanel.openId;
        for (View v : behindCc()) v.setVisibility(View.VISIBLE);
        home.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        folderPanel.close();
        stack.hold(false);
        focusTag(tag);
    }

    private void focusTag(String tag) {
        // Every match calls focusGrid, so with duplicate tags the last one wins.
        for (int i = 0; i < cells.size(); i++) if (cells.get(i).tag.equals(tag)) focusGrid(i);
    }

    private boolean menuKey(int code, KeyEvent e) {
        // Back or Menu closes the menu onto the current tile, clamped in case the grid shrank.
        // Confirm repeats are consumed so a held OK cannot pick an item, and left and right are
        // blocked.
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_MENU) {
            closeMenu(cells.isEmpty() ? null : cells.get(Math.min(gridAt, cells.size() - 1)).card);
            return swallow(code);
        }
        if (Pad.isConfirm(code) && e.getRepeatCount() > 0) return true;
        if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) return true;
        return super.dispatchKeyEvent(e);
    }

    /** Whether a package is a user app that can be uninstalled. */
    private boolean removable(String pkg) {
        // True only for an installed package without FLAG_SYSTEM; a missing package counts as not
        // removable.
        try {
            if ((getPackageManager().getApplicationInfo(pkg, 0).flags & ApplicationInfo.FLAG_SYSTEM) == 0) return true;
        } catch (PackageManager.NameNotFoundException e) { /* not installed */ }
        return false;
    }

    // ---- rearranging ----

    private void startEdit() {
        // Inputs cannot be moved. The moving card wiggles ±1.4° every 150 ms until stopEdit
        // cancels it, and the HUD with a duration of 0 stays up for the whole edit.
        if (editing || ccOpen || zone != GRID || cells.isEmpty()) return;
        Cell k = cells.get(gridAt);
        if (k.tag.startsWith("input:")) return;     // inputs stay where they are
        editing = true;
        handler.removeCallbacks(rack);
        handler.removeCallbacks(goPhoto);
        final Card moving = k.card;
        wiggle = ValueAnimator.ofFloat(-1, 1);
        wiggle.setDuration(150);
        wiggle.setRepeatCount(ValueAnimator.INFINITE);
        wiggle.setRepeatMode(ValueAnimator.REVERSE);
        wiggle.addUpdateListener(v -> moving.setRotation((Float) v.getAnimatedValue() * 1.4f));
        wiggle.start();
        showHud(R.drawable.ic_move, "Move " + k.label.getText()
            + " with the arrows  \u00b7  OK when done", 0);
    }

    private void stopEdit() {
        // Straightens every card and saves the new order from the cells, leaving out inputs, since
        // those always lead the grid.
        if (!editing) return;
        editing = false;
        if (wiggle != null) wiggle.cancel();
        for (Cell k : cells) k.card.setRotation(0);
        List<String> order = new ArrayList<>();
        for (Cell k : cells) if (!k.tag.startsWith("input:")) order.add(k.tag);
        AppRepo.saveDock(prefs, order);
        hud(R.drawable.ic_check, "Your apps are arranged");
        wake();
    }

    private void moveEditing(int by) {
        // The target must stay inside the grid and after the inputs. With 2 inputs, moving the
        // tile at index 2 left gives 1 and is refused. Every cell between the old and new index
        // slides to its new slot, and the moved one springs.
        int from = gridAt, to = from + by;
        if (to < live.size() || to >= cells.size()) return;
        cells.add(to, cells.remove(from));
        for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
            cells.get(i).animate().translationX(cellX(i)).translationY(cellY(i))
                .setDuration(i == to ? 420 : 360).setStartDelay(0)
                .setInterpolator(i == to ? Ui.SPRING : Ui.EMPHASIZED).start();
        }
        gridAt = to;
        scrollTo(scrollFor(to / COLS));
        glideToCell();
    }

    // ---- live inputs ----

    /** Connected HDMI, DVI, DisplayPort and component inputs that aren't hidden: {id, label}. */
    private List<String[]> liveInputs() {
        // Keeps only HDMI, DVI, DisplayPort and component inputs that are visible, not hidden by
        // the user, and connected. The label is the user's custom one if set; otherwise the system
        // label, with a leading "hdmi" and digit rewritten as "HDMI n" (for example "hdmi  2"
        // becomes "HDMI 2"), then passed through Cec.name.
        List<String[]> out = new ArrayList<>();
        if (tim == null) return out;
        for (TvInputInfo info : tim.getTvInputList()) {
            int type = info.getType();
            if (type != TvInputInfo.TYPE_HDMI && type != TvInputInfo.TYPE_DVI
                && type != TvInputInfo.TYPE_DISPLAY_PORT && type != TvInputInfo.TYPE_COMPONENT) continue;
            if (Build.VERSION.SDK_INT >= 24 && info.isHidden(this)) continue;
            if (Prefs.hidden(this).contains("input:" + info.getId())) continue;
            if (tim.getInputState(info.getId()) != TvInputManager.INPUT_STATE_CONNECTED) continue;
            CharSequence custom = Build.VERSION.SDK_INT >= 24 ? info.loadCustomLabel(this) : null;
            String name = custom != null && custom.length() > 0 ? String.valueOf(custom)
                : Cec.name(this, String.valueOf(info.loadLabel(this)).replaceAll("(?i)^hdmi\\s*(\\d)", "HDMI $1"));
            out.add(new String[]{ info.getId(), name });
        }
        return out;
    }

    private void refreshLive(boolean announce) {
        // The two input lists are compared as joined ids and names such as "a|HDMI 1|", so a name
        // CEC reports after the first listing also rebuilds the grid. added ends up holding the
        // label of the last id not present before. The grid rebuilds only when apps are loaded and
        // no edit is in progress, and a new input is announced and focused only for state changes.
        List<String[]> now = liveInputs();
        StringBuilder was = new StringBuilder();
        StringBuilder is = new StringBuilder();
        for (String[] in : live) was.append(in[0]).append('|').append(in[1]).append('|');
        for (String[] in : now) is.append(in[0]).append('|').append(in[1]).append('|');
        if (was.toString().equals(is.toString())) return;
        String added = null;
        for (String[] in : now) if (was.indexOf(in[0] + "|") < 0) added = in[1];
        live.clear();
        live.addAll(now);
        if (apps.isEmpty() || editing) return;
        populate();
        if (announce && added != null) {
            hud(R.drawable.ic_hdmi, added + " is on  \u00b7  it's your first tile");
            if (!ccOpen && zone == GRID) focusGrid(0);
        }
    }

    // ---- the Control Center ----

    private void openCc(boolean inputs) {
        // Saves focus, blocks home focus, dims the bloom to 30%, and hides the home layers 270 ms
        // in, after the panel has covered them.
        if (ccOpen) return;
        if (editing) stopEdit();
        stopPreview();
        beforeCc = getCurrentFocus();
        hideTip();
        ccOpen = true;
        handler.removeCallbacks(rack);
        handler.removeCallbacks(goPhoto);
        home.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        handler.postDelayed(hideHome, 270);
        bloom.setStrength(glow() * 0.3f, 460);
        cc.open(inputs);
    }

    /** Opens the Control Center over another app, showing its last frame behind the panel. */
    private void openCcOver(String pkg) {
        // The home layers hide at once so the covered app's last frame shows. The image view is
        // added just beneath the panel, reused if it already exists, and nothing is drawn if no
        // frame was captured.
        if (settings.isOpen()) closeSettings();
        if (menu.isOpen()) closeMenu(null);
        for (View v : behindCc()) v.setVisibility(View.INVISIBLE);
        Bitmap shot = Previews.fresh(pkg);
        if (shot != null) {
            if (ccShot == null) {
                ccShot = new ImageView(this);
                ccShot.setScaleType(ImageView.ScaleType.CENTER_CROP);
                root.addView(ccShot, root.indexOfChild(cc.panel), match());
            }
            ccShot.setImageBitmap(shot);
            ccShot.setVisibility(View.VISIBLE);
        }
        openCc(false);
        ccOver = pkg;
    }

    /** Returns to the app the Control Center was opened over. */
    private void backToCcApp() {
        // Relaunches the covered app, preferring its leanback launch intent, and closes the panel
        // 400 ms later with no animation. If it cannot launch, the panel closes onto home.
        final String pkg = ccOver;
        ccOver = null;
        Intent open = getPackageManager().getLeanbackLaunchIntentForPackage(pkg);
        if (open == null) open = getPackageManager().getLaunchIntentForPackage(pkg);
        if (open != null) {
            try {
                startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                overridePendingTransition(0, 0);
                handler.postDelayed(() -> closeCc(false), 400);
                return;
            } catch (ActivityNotFoundException | SecurityException e) { /* close onto home instead */ }
        }
        closeCc(true);
    }

    @Override public void closeCc(boolean animated) {
        // Clears the panel state and its captured frame, and cancels the pending hide. Home layers
        // and focus come back, and the bloom returns to full over 560 ms, or at once when not
        // animated.
        if (!ccOpen) return;
        ccOpen = false;
        ccOver = null;
        if (ccShot != null) { ccShot.setImageDrawable(null); ccShot.setVisibility(View.GONE); }
        handler.removeCallbacks(hideHome);
        for (View v : behindCc()) v.setVisibility(View.VISIBLE);
        home.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        cc.close(animated, null);
        bloom.setStrength(glow(), animated ? 560 : 0);
        if (beforeCc == null || !beforeCc.isAttachedToWindow() || !beforeCc.requestFocus()) {
            focusGrid(gridAt);
        }
        beforeCc = null;
        wake();
    }

    @Override public void photoMode() {
        // Photo mode starts 450 ms after the Control Center asks for it.
        handler.postDelayed(() -> setPhoto(true), 450);
    }

    @Override public Backdrop backdrop() { return backdrop; }

    @Override public void open(Intent intent, View anchor) {
        // Every host-launched intent gets NEW_TASK, and "that" is the name a failure notice uses.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch(intent, anchor, "that");
    }

    // ---- clock ----

    private void tick() {
        // Runs on each minute broadcast and on start. Greeting: hours 5 to 11 give morning, 12 to
        // 16 afternoon, and the rest evening.
        Calendar now = Calendar.getInstance();
        boolean h24 = android.text.format.DateFormat.is24HourFormat(this);
        String t = new SimpleDateFormat(h24 ? "H:mm" : "h:mm", Locale.getDefault()).format(now.getTime());
        stTime.setText(h24 ? t : t + (now.get(Calendar.AM_PM) == Calendar.AM ? " AM" : " PM"));
        int hour = now.get(Calendar.HOUR_OF_DAY);
        hello.setText(hour >= 5 && hour < 12 ? "Good morning" : hour >= 12 && hour < 17 ? "Good afternoon" : "Good evening");
        dateLine.setText(new SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(now.getTime()));
        cc.tick(now);
        story.tick(now);
        refreshStatus();
        // The stack is rebuilt once an hour; the rest every minute.
        refreshWidgets(hour != lastHour);
        watchSky();
        showWeather();
        // Weather is fetched again only while resumed with the setting on, and the display updates
        // only if Weather.refresh reports new data.
        if (resumed && Prefs.on(this, "set_weather")) {
            final Context context = getApplicationContext();
            worker.execute(() -> {
                if (Weather.refresh(context)) runOnUiThread(this::showWeather);
            });
        }
        lastHour = hour;
    }

    // ---- settings ----

    private void openSettings() {
        // Ignored if Settings or the Control Center is already open. The layers behind hide 300 ms
        // after it opens.
        if (settings.isOpen() || ccOpen) return;
        if (editing) stopEdit();
        stopPreview();
        hideTip();
        beforeSettings = getCurrentFocus();
        handler.removeCallbacks(rack);
        handler.removeCallbacks(goPhoto);
        home.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        stack.hold(true);
        settings.open();
        handler.postDelayed(() -> { if (settings.isOpen()) for (View v : behindCc()) v.setVisibility(View.INVISIBLE); }, 300);
    }

    private void closeSettings() {
        if (!settings.isOpen()) return;
        for (View v : behindCc()) v.setVisibility(View.VISIBLE);
        home.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        settings.close();
        stack.hold(false);
        if (beforeSettings == null || !beforeSettings.isAttachedToWindow() || !beforeSettings.requestFocus()) {
            focusGrid(gridAt);
        }
        wake();
    }

    /** Applies a setting changed in Settings or the welcome flow. */
    private void applySetting(String key) {
        // Cases that break out of the switch rebuild the grid, then keep home focus blocked
        // because the panel that changed the setting is still open. Cases that return only touch
        // their own part.
        switch (key) {
            case "tiles":
                switcher.forget();
                // fall through: the inputs are reread too
            case "inputs":
                stopPreview();
                live.clear();
                live.addAll(liveInputs());
                break;
            case "photos":
            case "daily":
                backdrop.reload();
                return;
            case "update":
                updateDot.setVisibility(Updater.unseen(this) ? View.VISIBLE : View.GONE);
                return;
            case "profile":
                recreate();
                return;
            case "apps":
            case "names":
                break;
            case "shelf":
                if (!Prefs.on(this, "set_top_shelf")) hideShelf();
                return;
            case "stack":
                if (Prefs.on(this, "set_stack_auto") && fyW.getVisibility() == View.VISIBLE) stack.start();
                else stack.stop();
                return;
            case "parallax":
                Card.parallax = Prefs.on(this, "set_parallax");
                return;
            case "weather":
                showWeather();
                worker.execute(() -> {
                    if (Weather.refresh(getApplicationContext())) runOnUiThread(() -> {
                        showWeather();
                        refreshWidgets(false);
                        // Settings' Weather city row names the place just found.
                        settings.refresh();
                    });
                });
                return;
            case "widgets":
                layoutWidgets(true);
                return;
            default:
                return;
        }
        populate();
        // The panel that changed it is still open over the grid.
        home.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    private List<AppRepo.App> hiddenApps() {
        List<AppRepo.App> out = new ArrayList<>();
        Set<String> off = Prefs.hidden(this);
        for (AppRepo.App a : apps) if (off.contains(a.pkg)) out.add(a);
        return out;
    }

    private void showWeather() {
        // With the setting off or no reading, the status icons hide and the story gets null.
        Weather.Now n = Prefs.on(this, "set_weather") ? Weather.now(this) : null;
        if (n == null) {
            stWx.setVisibility(View.GONE);
            stTemp.setVisibility(View.GONE);
            story.weather(null);
            return;
        }
        stWx.setImageResource(n.icon());
        stTemp.setText(n.temp + "\u00B0");
        stWx.setVisibility(View.VISIBLE);
        stTemp.setVisibility(View.VISIBLE);
        story.weather(n);
    }

    private void refreshStatus() {
        // Off or disconnected icons stay visible but dim, at 80 of 255.
        ConnectivityManager cm = Compat.svc(this, ConnectivityManager.class);
        stWifi.setImageAlpha(Compat.online(cm) ? 255 : 80);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        stBt.setImageAlpha(bt == null || !bt.isEnabled() ? 80 : 255);
    }

    @Override public void onWallpaperChanged(Backdrop.Wallpaper wallpaper, float focusX, float focusY, boolean steady) {
        // The scrim adapts at once for a steady wallpaper and over 2.8 s otherwise. The first
        // steady wallpaper marks the splash's wallpaper stage as ready.
        scrim.adapt(focusX, focusY, steady ? 0 : 2800);
        story.set(wallpaper, photo);
        if (steady && !wallReady) { wallReady = true; progressSplash(); }
    }

    // ---- hud ----

    @Override public void hud(int icon, String text) { showHud(icon, text, 2600); }

    /**
     * Over Settings the notice moves to the bottom left, and layout params change only when the
     * position changes. A duration of 0 or less keeps it up until hidden or replaced.
     */
    private void showHud(int icon, String text, long ms) {
        hudIcon.setImageResource(icon);
        hudText.setText(text);
        // Over Settings the notice sits at the bottom left, clear of the panel's content.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) hud.getLayoutParams();
        boolean over = settings != null && settings.isOpen();
        int gravity = over ? Gravity.BOTTOM | Gravity.START : Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        if (lp.gravity != gravity) {
            lp.gravity = gravity;
            lp.leftMargin = over ? Ui.dp(106) : 0;
            lp.topMargin = over ? 0 : Ui.dp(28);
            lp.bottomMargin = over ? Ui.dp(96) : 0;
            hud.setLayoutParams(lp);
        }
        handler.removeCallbacks(hideHud);
        // Only arrive once; a visible HUD just takes the new text.
        if (hud.getVisibility() != View.VISIBLE || hud.getAlpha() < 0.5f) {
            hud.setVisibility(View.VISIBLE);
            hud.setTranslationY(-Ui.dp(12));
            hud.setScaleX(0.94f); hud.setScaleY(0.94f);
        }
        hud.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
            .setInterpolator(Ui.SPRING).setDuration(520).setStartDelay(0)
            .setUpdateListener(v -> hud.invalidate()).start();
        if (ms > 0) handler.postDelayed(hideHud, ms);
    }

    private void hideHud() {
        // Ends INVISIBLE so the faded notice takes no space in input or drawing.
        hud.animate().alpha(0f).translationY(-Ui.dp(8)).setInterpolator(Ui.SOFT).setDuration(340)
            .setStartDelay(0).setUpdateListener(v -> hud.invalidate()).withEndAction(() -> hud.setVisibility(View.INVISIBLE)).start();
    }

    // ---- splash and intro ----

    private void progressSplash() {
        // Progress follows the two flags: neither ready gives 0.2; wallpaper only 0.48; apps only
        // 0.52; both 0.8. Once both are ready it waits for the page's next draw, then finishes no
        // sooner than 1.9 s after the splash appeared. For example, drawn at 600 ms, it finishes
        // 1300 ms later.
        final Splash s = splash;
        if (s == null) return;
        if (!wallReady && !appsReady) { s.setProgress(0.2f, "WAKING UP"); return; }
        if (!appsReady) { s.setProgress(0.48f, "ARRANGING YOUR APPS"); return; }
        if (!wallReady) { s.setProgress(0.52f, "DEVELOPING THE PHOTOGRAPHS"); return; }
        s.setProgress(0.8f, "POLISHING THE GLASS");
        // Finish once the page has drawn, but keep the splash up for at least 1.9 s.
        page.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                page.getViewTreeObserver().removeOnPreDrawListener(this);
                long shown = SystemClock.uptimeMillis() - splashAt;
                handler.postDelayed(HomeActivity.this::finishSplash, Math.max(0, 1900 - shown));
                return true;
            }
        });
        page.invalidate();
    }

    private void finishSplash() {
        // The intro starts from the splash's finish animation, and a 4 s backstop removes the
        // splash if its end callback never comes.
        final Splash s = splash;
        if (s == null || splashFinishing) return;
        splashFinishing = true;
        s.finish("WELCOME HOME", this::startIntro, () -> splashGone(s));
        handler.postDelayed(dropSplash, 4000);
    }

    private void splashGone(Splash s) {
        // Ignores a stale splash. If the intro never ran, the sidebar is still at alpha 0, so
        // everything hideForIntro hid is shown at once. Then the welcome flow, or the idle timers
        // and any pending saver-settings intent, take over.
        handler.removeCallbacks(dropSplash);
        if (splash != s) return;
        root.removeView(s);
        splash = null;
        // If the intro never ran, show everything it would have brought in.
        if (sidebar.getAlpha() == 0f) {
            for (View v : new View[] { sidebar, status, greeting, skyW, fyW, tdW, gridLabel })
                v.setAlpha(1f);
            bloom.setStrength(glow(), 0);
        }
        if (Welcome.due(this)) {
            openWelcome();
            return;
        }
        wake();
        if (fromSaverSettings(getIntent())) openSaverSettings();
    }

    private void openWelcome() {
        // Opens at most once at a time and never after destroy. Other layers close, and the home
        // layers hide 800 ms after it opens.
        if (welcome != null || isDestroyed()) return;
        if (settings.isOpen()) closeSettings();
        if (switcher.isOpen()) closeSwitcher();
        handler.removeCallbacks(rack);
        handler.removeCallbacks(goPhoto);
        stopPreview();
        hideTip();
        home.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        stack.hold(true);
        welcome = new Welcome(this, backdrop, new Welcome.Host() {
            // Sample apps for the welcome flow: a few preferred packages if installed, then the
            // saved order, then any installed app, up to four; preferred ones are not capped.
            @Override public List<AppRepo.App> sample() {
                List<AppRepo.App> out = new ArrayList<>();
                String[] preferred = { "com.netflix.ninja", "com.google.android.youtube.tv",
                    "com.amazon.amazonvideo.livingroom", "in.startv.hotstar" };
                for (String p : preferred) { AppRepo.App a = find(p); if (a != null) out.add(a); }
                // Fill up to four from the saved order, then from whatever is installed.
                for (String p : AppRepo.order(prefs)) {
                    AppRepo.App a = find(p);
                    if (a != null && out.size() < 4 && !out.contains(a)) out.add(a);
                }
                for (AppRepo.App a : apps) if (out.size() < 4 && !out.contains(a)) out.add(a);
                return out;
            }
            @Override public void applied(String key) { applySetting(key); }
            @Override public void done() {
                root.removeView(welcome);
                welcome = null;
                for (View v : behindCc()) v.setVisibility(View.VISIBLE);
                home.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                stack.hold(false);
                focusGrid(0);
                wake();
            }
            @Override public void homeHint() { HomeActivity.this.homeHint(); }
        });
        root.addView(welcome, match());
        welcome.open();
        handler.postDelayed(() -> {
            Welcome w = welcome;
            if (w != null && w.isOpen()) for (View v : behindCc()) v.setVisibility(View.INVISIBLE);
        }, 800);
    }

    private void hideForIntro() {
        // Sets the intro views to alpha 0 and the bloom to nothing, so the splash can lift onto an
        // empty stage.
        for (View v : new View[] { sidebar, status, greeting, skyW, fyW, tdW, gridLabel })
            v.setAlpha(0f);
        bloom.setStrength(0f, 0);
    }

    private void startIntro() {
        // The grid cascade runs here only if tiles exist; otherwise populate runs it when the apps
        // arrive.
        backdrop.restartIntro();
        playIntro();
        if (!cells.isEmpty()) cascade();
    }

    private void playIntro() {
        // Staggers the entrances: sidebar from 0.8 s, status, greeting, widgets 90 ms apart from
        // 1.12 s, grid label at 1.45 s. The depth of field and bloom come in at 1.1 s.
        enter(sidebar, -Ui.dp(34), 0, 800, 1000);
        enter(status, 0, -Ui.dp(12), 950, 900);
        enter(greeting, 0, Ui.dp(18), 1000, 1000);
        for (int i = 0; i < widgets.size(); i++) enter(widgets.get(i), 0, Ui.dp(26), i * 90L + 1120, 1000);
        enter(gridLabel, 0, 0, 1450, 800);
        handler.postDelayed(() -> {
            backdrop.setDefocus(HOME_DEFOCUS, 1500);
            bloom.setStrength(glow(), 1500);
        }, 1100);
        bloom.setStrength(0f, 0);
    }

    /**
     * Starts the view at the given offset and alpha 0 and eases it home after the delay.
     */
    private static void enter(View v, float dx, float dy, long delay, long duration) {
        v.setAlpha(0f);
        v.setTranslationX(dx);
        v.setTranslationY(dy);
        v.animate().alpha(1f).translationX(0).translationY(0).setStartDelay(delay).setDuration(duration)
            .setInterpolator(Ui.EMPHASIZED).start();
    }

    /** Brings the tiles in one after another. */
    private void cascade() {
        // Tile i starts at 1350 + 40 × min(i, 14) ms, so tile 0 at 1.35 s and every tile from 14
        // on at 1.91 s.
        introPending = false;
        for (int i = 0; i < cells.size(); i++) {
            Cell k = cells.get(i);
            k.setAlpha(0f);
            k.setScaleX(0.9f);
            k.setScaleY(0.9f);
            k.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(Math.min(i, 14) * 40L + 1350)
                .setDuration(720).setInterpolator(Ui.EMPHASIZED).start();
        }
    }

    /** Tries global search, the assistant, then web search. */
    private void voiceSearch() {
        // Each intent is tried only if it resolves. A start that throws moves on to the next, and
        // if none works a notice says so.
        Intent[] tries = {
            new Intent("android.search.action.GLOBAL_SEARCH"),
            new Intent(Intent.ACTION_ASSIST),
            new Intent("android.speech.action.WEB_SEARCH")
        };
        for (Intent it : tries) {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (it.resolveActivity(getPackageManager()) != null) {
                try {
                    startActivity(it);
                    return;
                } catch (RuntimeException e) { /* try the next */ }
            }
        }
        hud(R.drawable.ic_info, "Voice search isn't available");
    }

    // ---- helpers ----

    private LinearLayout column(int l, int t, int r, int b) {
        // Vertical column with padding given in dp.
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(l), Ui.dp(t), Ui.dp(r), Ui.dp(b));
        return col;
    }

    /**
     * LinearLayout params with left and top margins given in dp; right and bottom stay 0.
     */
    private static LinearLayout.LayoutParams lp(int w, int h, int left, int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.leftMargin = Ui.dp(left);
        p.topMargin = Ui.dp(top);
        return p;
    }

    /**
     * FrameLayout that reports no overlapping rendering, so alpha fades skip the offscreen layer.
     */
    static FrameLayout flat(Context context) {
        return new FrameLayout(context) {
            @Override public boolean hasOverlappingRendering() { return false; }
        };
    }

    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(MATCH, MATCH);
    }

    /**
     * Unlike lp, margins here are already in pixels.
     */
    private static FrameLayout.LayoutParams frame(int w, int h, int g, int l, int t, int r, int b) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, h, g);
        p.setMargins(l, t, r, b);
        return p;
    }

    private static boolean isArrow(int code) {
        return code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
            || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN;
    }

    private static boolean isVolumeKey(int code) {
        return code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN
            || code == KeyEvent.KEYCODE_VOLUME_MUTE;
    }

    /**
     * Sky events announced by the moment card; each picks its own kicker colour and lines.
     */
    private enum Moment {
        FIRST_LIGHT,
        SUNRISE,
        GOLDEN,
        SUNSET
    }

    /** A thin rounded bar filled to a fraction. */
    static final class Meter extends View {
        /**
         * Fill fraction, clamped to 0 to 1 by set.
         */
        private float value;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Meter(Context context) {
            super(context);
        }

        void set(float v) {
            value = Ui.clamp(v, 0f, 1f);
            invalidate();
        }

        /**
         * A dim full-width track, then the fill. The fill is at least as wide as the bar is tall,
         * so even 0 draws a round dot.
         */
        @Override protected void onDraw(Canvas canvas) {
            float h = getHeight();
            float r = h / 2f;
            paint.setColor(0x2EFFFFFF);
            canvas.drawRoundRect(0f, 0f, getWidth(), h, r, r, paint);
            paint.setColor(0xE6FFFFFF);
            canvas.drawRoundRect(0f, 0f, Math.max(h, getWidth() * value), h, r, r, paint);
        }
    }

    /** What the stack needs beyond habits: new episodes with their art, and tonight's pick. */
    private static final class Extras {
        /**
         * pick is set only when its poster loaded. shows and art are parallel lists, filled
         * together by extras().
         */
        Picks.Pick pick;
        Bitmap pickArt;
        final List<Fresh.Show> shows = new ArrayList<>();
        final List<Bitmap> art = new ArrayList<>();
    }
}
