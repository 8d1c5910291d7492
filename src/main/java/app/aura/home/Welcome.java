/*
 * Runs a four-page first-run walkthrough inside one FrameLayout: a greeting, a tile-look picker, a
 * page of feature switches with an animated preview, and a closing page that can ask for the home
 * role. The constructor builds a dim frame, an empty stage and four page dots once. open() fades
 * the view in and calls show(0, 0), and show() builds each page fresh, sliding the old page out
 * and the new one in. Every page builder appends to the parallel targets and actions lists, and
 * key() moves along them or runs the focused entry's action. finish() stores the welcomed flag,
 * fades out, empties the stage and calls host.done().
 */
package app.aura.home;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * A first-run walkthrough shown over the launcher: a greeting, a choice of tile
 * look, a page of feature switches, and a closing page.
 *
 * A single {@link GlassFrame} dims what is behind once, and each page is a plain
 * view that slides in and out of one persistent stage.
 */
final class Welcome extends FrameLayout {

    /** What the hosting Activity must supply that this view cannot build itself. */
    interface Host {
        /** Apps whose tiles the look picker can show. */
        List<AppRepo.App> sample();

        /** Tells the host a pref just changed, so it can re-apply it live. */
        void applied(String key);

        /** Tells the user how to make Aura the home app when it cannot be asked directly. */
        void homeHint();

        /** Nothing left for Welcome to do; the host can drop it. */
        void done();
    }

    // {pref, name, one-line, preview kind, applied tag}.
    private static final String[][] FEATURES = {
            {"set_top_shelf", "Top Shelf", "Rest on an app and its shows line up above it, ready to play.", "shelf", "shelf"},
            {"set_parallax", "Parallax icons", "Tiles tilt toward you and catch the light as you move between them.", "parallax", "parallax"},
            {"set_stack_auto", "Smart Stack", "Continue watching, new episodes and tonight's pick, turning on their own.", "stack", "stack"},
            {"set_weather", "Weather", "The temperature and the sky in the corner, and the week ahead in Control Center.", "weather", "weather"},
            {"set_daily", "Picture of the Day", "A new photograph from Wikimedia Commons on your wall every morning.", "daily", "daily"},
            {"set_picks", "Tonight's pick", "A film or show worth your evening, chosen fresh each day.", "picks", "picks"},
            {"set_flyovers", "Screensaver flyovers", "Earth from the space station while the TV rests, a new clip each day, over Wi-Fi.", "flyovers", "flyovers"}};

    /**
     * look() indexes this with the same i as Prefs.TILE_STYLES and Prefs.TILE_NAMES, so it needs
     * at least as many entries as there are tile styles.
     */
    private static final String[] LOOK_LINES = {
            "Frosted, over your photo", "Bold colour", "Dark and quiet", "Each app's own banner"};

    /**
     * Serves as the Context for every view built here and for all Prefs reads and writes.
     */
    private final Activity act;
    /**
     * Handed to the dimming GlassFrame and to the glass-style swatch card on the look page.
     */
    private final Backdrop backdrop;
    private final Host host;
    /**
     * Holds the current page, and briefly the outgoing one as well, until that page's fade-out
     * ends and removes it.
     */
    private final FrameLayout stage;
    /**
     * Four dots, one per page; show() picks out the current one by the page number.
     */
    private final LinearLayout dots;

    // Rebuilt on every page change; the one set of clickables the focus loop navigates.
    private final List<View> targets = new ArrayList<>();
    /**
     * Runs in step with targets: actions.get(i) runs when targets.get(i) has focus and confirm is
     * pressed. show() clears both lists together, and each page builder and button() append to
     * both together, so their indices stay aligned.
     */
    private final List<Runnable> actions = new ArrayList<>();

    /**
     * The FEATURES rows left after the constructor's filter. choices() adds one row per entry in
     * this order, followed by Continue, so on page 2 a target index below features.size() is also
     * an index into this list, which focus() relies on.
     */
    private final List<String[]> features = new ArrayList<>();
    /**
     * -1 before open() and from the start of finish(); otherwise 0 to 3, the page on the stage.
     */
    private int page = -1;
    /**
     * Index into targets of the focused view; focus() sets it, and show() sets it again once the
     * new page is built.
     */
    private int at;
    /**
     * Set by each page builder; key() uses it to pick left/right or up/down as the keys that move
     * focus.
     */
    private boolean horizontal;
    /**
     * Non-null only while the switches page is up; show() stops it and drops it whenever the page
     * changes.
     */
    private Preview preview;
    private TextView about;
    /**
     * Kept so the next show() can animate this page out and then remove it.
     */
    private View pageView;

    /**
     * Views are added in z-order: the dim frame at the bottom, then the stage, then the dots on
     * top.
     */
    Welcome(Activity act, Backdrop backdrop, Host host) {
        super(act);
        this.act = act;
        this.backdrop = backdrop;
        this.host = host;

        // A feature is kept unless it is the flyovers one on a device where Flyovers.supported()
        // is false.
        for (String[] feature : FEATURES) {
            // Flyovers are only offered where the device supports them.
            if (!"set_flyovers".equals(feature[0]) || Flyovers.supported()) features.add(feature);
        }

        // The one dim for the whole walkthrough, applied once, under every page.
        GlassFrame frame = new GlassFrame(act, backdrop, 0f, 0.62f);
        frame.edgeLight = false;
        // -1 is MATCH_PARENT, so the dim covers the whole view.
        addView(frame, new LayoutParams(-1, -1));

        // Pages are added to and removed from this stage; the frame and dots stay put.
        stage = new FrameLayout(act);
        // Pages slide up to 64dp and buttons scale by 1.06 on focus, so the stage must not clip
        // its children while they draw.
        stage.setClipChildren(false);
        addView(stage, new LayoutParams(-1, -1));

        dots = new LinearLayout(act);
        dots.setGravity(Gravity.CENTER_VERTICAL);
        // Four dots for the four pages show() can build.
        for (int i = 0; i < 4; i++) {
            View dot = new View(act);
            // A 3dp radius on a 6dp square makes a circle; show() widens the current dot to 20dp,
            // which makes the same drawable a pill.
            dot.setBackground(pill(0xFFFFFFFF, 3));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(6), Ui.dp(6));
            lp.leftMargin = lp.rightMargin = Ui.dp(4);
            dots.addView(dot, lp);
        }
        // -2 is WRAP_CONTENT; the dot row sits centred 34dp above the bottom edge.
        LayoutParams lp = new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = Ui.dp(34);
        addView(dots, lp);
    }

    /** Whether this install is new enough to show it and the flag isn't set. */
    static boolean due(Context c) {
        // Once the flag is set the walkthrough is never due again, and the package lookup is
        // skipped.
        if (Prefs.device(c).getBoolean("welcomed", false)) return false;
        // If the package lookup throws, execution falls through to set the flag below, so a failed
        // lookup counts as already seen.
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // Only a fresh, never-updated install gets the walkthrough.
            if (info.firstInstallTime == info.lastUpdateTime) return true;
        } catch (Exception e) {
        }
        // Otherwise mark it seen so it is not asked again.
        Prefs.device(c).edit().putBoolean("welcomed", true).apply();
        // Reached when the install has been updated since it was first installed, or when the
        // lookup failed; in both cases the flag was just written.
        return false;
    }

    /**
     * Both checks are needed: visibility stays VISIBLE throughout finish()'s fade-out, but page
     * drops to -1 as soon as that fade begins.
     */
    boolean isOpen() { return getVisibility() == VISIBLE && page >= 0; }

    /**
     * Starts fully transparent and fades in over 700ms. show(0, 0) builds the greeting with
     * direction 0, so it fades in without sliding.
     */
    void open() {
        setVisibility(VISIBLE);
        setAlpha(0f);
        // The start delay is reset explicitly because a view's ViewPropertyAnimator keeps settings
        // from its last use.
        animate().alpha(1f).setDuration(700).setStartDelay(0).setInterpolator(Ui.SOFT).start();
        show(0, 0);
    }

    /**
     * The flag is written first, so a process that dies during the fade still counts as welcomed.
     */
    private void finish() {
        Prefs.device(act).edit().putBoolean("welcomed", true).apply();
        // Setting page to -1 at once makes key() swallow input and isOpen() report false for the
        // rest of the fade.
        page = -1;
        if (preview != null) preview.stop();
        // The stage is cleared and the host notified only at the end of the 420ms fade, so the
        // page stays visible as it fades.
        animate().alpha(0f).setDuration(420).setStartDelay(0).setInterpolator(Ui.SOFT)
                .withEndAction(() -> {
                    setVisibility(GONE);
                    stage.removeAllViews();
                    host.done();
                })
                .start();
    }

    /** Handles a key while the walkthrough is up; every key is consumed. */
    boolean key(int keyCode) {
        // While closed or fading out, keys are still consumed but do nothing.
        if (page < 0) return true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back steps to the previous page; on the first page it does nothing.
            if (page > 0) show(page - 1, -1);
            return true;
        }
        if (Pad.isConfirm(keyCode)) {
            // Guards against an index past the end of actions, as on a page whose action list is
            // shorter than at.
            if (at < actions.size()) actions.get(at).run();
            return true;
        }
        // A key that does not match the current axis leaves move at 0 and is still consumed.
        int move = 0;
        if (horizontal) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) move = -1;
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) move = 1;
        } else {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) move = -1;
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) move = 1;
        }
        // Clamped to the list ends without wrapping: on the look page with four tiles, at 3 plus
        // RIGHT gives min(3, 3) = 3, so focus stays. With no targets the result is 0, and focus()
        // returns early.
        if (move != 0) focus(Math.max(0, Math.min(targets.size() - 1, at + move)));
        return true;
    }

    /**
     * Moves focus to targets.get(index) and records it in at. The caller must pass an index inside
     * the list, since only an empty list is checked.
     */
    private void focus(int index) {
        if (targets.isEmpty()) return;
        at = index;
        targets.get(index).requestFocus();
        // On the switches page, focusing a row describes and previews its feature.
        if (page == 2 && index < features.size()) {
            String[] feature = features.get(index);
            about.setText(feature[2]);
            preview.show(feature[3]);
        }
    }

    /** Slides to {@code target}. Each page is a fresh view on the same stage.
     *  {@code direction} is 1 going forward, -1 going back, 0 on opening. */
    private void show(int target, int direction) {
        View old = pageView;
        if (old != null) {
            // The outgoing page slides against the direction of travel: going forward (1) it moves
            // 48dp left, going back it moves right, and on opening (0) it only fades.
            old.animate().alpha(0f).translationX(-direction * Ui.dp(48))
                    .setDuration(260).setStartDelay(0).setInterpolator(Ui.SOFT)
                    .withEndAction(() -> stage.removeView(old)).start();
        }
        // Stops the old animator before the reference is dropped.
        if (preview != null) preview.stop();
        page = target;
        targets.clear();
        actions.clear();
        preview = null;

        // Any target above 2 builds the closing page.
        View next = target == 0 ? hello()
                : target == 1 ? look()
                : target == 2 ? choices() : ready();
        pageView = next;

        // Added after the old page, so the incoming page draws on top while both animate.
        stage.addView(next, new LayoutParams(-1, -1));
        next.setAlpha(0f);
        // The incoming page starts 64dp to the right going forward and 64dp to the left going
        // back. It waits 140ms after an outgoing page, or 300ms on opening.
        next.setTranslationX(direction * Ui.dp(64));
        // The incoming page waits briefly so the outgoing one can clear first.
        next.animate().alpha(1f).translationX(0f).setDuration(620)
                .setStartDelay(old != null ? 140 : 300).setInterpolator(Ui.EMPHASIZED).start();

        // The current dot becomes 20dp wide at 0.95 alpha, and the rest return to 6dp at 0.35.
        for (int i = 0; i < dots.getChildCount(); i++) {
            View dot = dots.getChildAt(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dot.getLayoutParams();
            lp.width = Ui.dp(i == target ? 20 : 6);
            dot.setLayoutParams(lp);
            dot.setAlpha(i == target ? 0.95f : 0.35f);
        }

        // On the look page, focus starts on the tile for the style in use. If that style is not in
        // TILE_STYLES, indexOf gives -1 and max turns it into 0; every other page starts at 0.
        int initial = target == 1 ? Math.max(0, Arrays.asList(Prefs.TILE_STYLES)
                .indexOf(Prefs.tileStyle(act))) : 0;
        // Posted to the message queue so focus is requested after the new page is attached. The
        // min keeps the index inside the list, and an empty list is caught inside focus().
        next.post(() -> focus(Math.min(initial, targets.size() - 1)));
    }

    /* ---------------------------------------------------------------- pages */

    private View hello() {
        // Targets on this page: Get started at 0, Keep the defaults at 1, in the order button() is
        // called.
        LinearLayout col = column(Gravity.CENTER_HORIZONTAL);

        TextView k = Ui.caps(act, 8, 0xB3FFFFFF, 0.4f);
        k.setText("AURA");
        col.addView(k, wrap(0));

        TextView title = Ui.text(act, 64, Ui.heavy, Color.WHITE);
        title.setLetterSpacing(-0.045f);
        title.setText("Welcome home");
        col.addView(title, wrap(6));

        TextView sub = Ui.text(act, 16, Ui.regular, 0xCCFFFFFF);
        sub.setSingleLine(false);
        sub.setGravity(Gravity.CENTER_HORIZONTAL);
        sub.setMaxWidth(Ui.dp(520));
        sub.setLineSpacing(Ui.dpf(4), 1f);
        sub.setText("A calm, quick home for your TV. Two choices and you're in, and everything can be changed later in Settings.");
        col.addView(sub, wrap(14));

        LinearLayout buttons = new LinearLayout(act);
        // button() registers each button as a target with its action, so the order of these calls
        // is the left-to-right focus order.
        buttons.addView(button("Get started", true, () -> show(1, 1)), wrap(0));
        // The second button skips the walkthrough and keeps the defaults.
        LinearLayout.LayoutParams lp = wrap(0);
        lp.leftMargin = Ui.dp(14);
        // Skipping still goes through finish(), so the welcomed flag is set and the walkthrough
        // does not return.
        buttons.addView(button("Keep the defaults", false, this::finish), lp);
        col.addView(buttons, wrap(40));

        // The two buttons sit side by side, so left and right move between them.
        horizontal = true;
        return centred(col);
    }

    /**
     * One tile per entry in Prefs.TILE_STYLES, each painted the way that style paints an app,
     * using the host's first sample app.
     */
    private View look() {
        LinearLayout col = column(Gravity.CENTER_HORIZONTAL);
        col.addView(kicker("STEP 1 OF 2"), wrap(0));

        col.addView(title("Choose a look"), wrap(6));
        col.addView(line("How your apps sit on the glass. OK picks one."), wrap(8));

        LinearLayout row = new LinearLayout(act);
        row.setClipChildren(false);
        row.setClipToPadding(false);

        // Only the first sample app is used; with none, each look is shown as a plain grey rounded
        // box.
        List<AppRepo.App> apps = host.sample();
        AppRepo.App sample = apps.isEmpty() ? null : apps.get(0);
        String current = Prefs.tileStyle(act);

        for (int i = 0; i < Prefs.TILE_STYLES.length; i++) {
            final String style = Prefs.TILE_STYLES[i];
            LinearLayout cell = column(Gravity.CENTER_HORIZONTAL);
            cell.setClipChildren(false);

            View swatch;
            if (sample != null) {
                // A style other than glass, vivid or midnight gets the app's own painter.
                Tiles.Painter p = style.equals("glass") ? Tiles.glass(sample)
                        : style.equals("vivid") ? Tiles.vivid(sample)
                        : style.equals("midnight") ? Tiles.midnight(sample) : Tiles.app(sample);
                Card card = new Card(act, p, sample.color, 14f);
                // The glass look needs the live backdrop to draw its frosting over.
                if (style.equals("glass")) card.glass = backdrop;
                swatch = card;
            } else {
                View flat = new View(act);
                // Made focusable so requestFocus() in focus() can land on it when there is no
                // sample app.
                flat.setFocusable(true);
                flat.setBackground(pill(0x33FFFFFF, 14));
                swatch = flat;
            }
            cell.addView(swatch, new LinearLayout.LayoutParams(Ui.dp(176), Ui.dp(99)));

            TextView name = Ui.text(act, 15, Ui.semibold, Color.WHITE);
            // A tick marks the look currently in use.
            name.setText((style.equals(current) ? "\u2713  " : "") + Prefs.TILE_NAMES[i].replace(" banners", ""));
            cell.addView(name, wrap(20));

            TextView hint = Ui.text(act, 11.5f, Ui.regular, 0x99FFFFFF);
            hint.setText(LOOK_LINES[i]);
            cell.addView(hint, wrap(3));

            LinearLayout.LayoutParams lp = wrap(0);
            lp.leftMargin = lp.rightMargin = Ui.dp(12);
            row.addView(cell, lp);

            // The swatch, not the whole cell, is the focus target.
            targets.add(swatch);
            // style is captured per iteration; confirming stores it as set_tile_style, tells the
            // host "tiles", then moves forward to the switches page.
            actions.add(() -> {
                Prefs.of(act).edit().putString("set_tile_style", style).apply();
                host.applied("tiles");
                show(2, 1);
            });
        }
        col.addView(row, wrap(40));
        horizontal = true;
        return centred(col);
    }

    /**
     * Left column: a preview frame and the description that focus() fills in. Right column: one
     * switch row per feature, then Continue. Up and down move between the rows.
     */
    private View choices() {
        FrameLayout root = new FrameLayout(act);

        // Left: a preview of the focused feature and a line about it.
        LinearLayout left = column(Gravity.START);
        left.addView(kicker("STEP 2 OF 2"), wrap(0));
        left.addView(title("Make it yours"), wrap(6));

        FrameLayout frame = new FrameLayout(act);
        frame.setBackground(pill(0x26000000, 18));
        // Clipping to the outline keeps the preview's drawing inside the 18dp rounded background.
        frame.setClipToOutline(true);
        // The only place a Preview is created; focus() calls show() on it as each feature row
        // gains focus.
        preview = new Preview(act);
        frame.addView(preview, new LayoutParams(-1, -1));
        LinearLayout.LayoutParams previewLp = new LinearLayout.LayoutParams(Ui.dp(360), Ui.dp(203));
        previewLp.topMargin = Ui.dp(22);
        left.addView(frame, previewLp);

        about = Ui.text(act, 14, Ui.regular, 0xCCFFFFFF);
        about.setSingleLine(false);
        about.setMaxLines(3);
        about.setMaxWidth(Ui.dp(360));
        about.setLineSpacing(Ui.dpf(3), 1f);
        // At least two lines keep the text block's height steady as one- and two-line descriptions
        // swap in.
        about.setMinLines(2);
        left.addView(about, wrap(16));

        LayoutParams leftLp = new LayoutParams(-2, -2, Gravity.START | Gravity.CENTER_VERTICAL);
        leftLp.leftMargin = Ui.dp(96);
        root.addView(left, leftLp);

        // Right: one switch per feature, then Continue.
        LinearLayout right = column(Gravity.START);
        // Rows are added in features order, so row i is targets.get(i) on this page.
        for (String[] feature : features) {
            final Row row = new Row(act, feature[1]);
            // Each switch starts from the stored pref.
            boolean on = Prefs.on(act, feature[0]);
            row.set(on);
            right.addView(row, rowLp());
            targets.add(row);
            actions.add(() -> {
                // The new state comes from the stored pref, not from the row, so the row always
                // follows what was saved.
                boolean state = !Prefs.on(act, feature[0]);
                Prefs.set(act, feature[0], state);
                row.set(state);

                // Flyovers also needs its scheduled work set up or cleared when its switch
                // changes.
                if ("set_flyovers".equals(feature[0])) {
                    if (state) Flyovers.schedule(act);
                    else Flyovers.clear(act);
                }

                // The host is told the feature's tag (the fifth column of FEATURES), not its pref
                // key.
                host.applied(feature[4]);
                // Replays the preview from the start: show() restarts the timeline even when the
                // kind has not changed.
                preview.show(feature[3]);
            });
        }

        // Continue comes after every feature row, at index features.size() in targets.
        Row finish = new Row(act, "Continue");
        finish.arrow();
        LinearLayout.LayoutParams last = rowLp();
        last.topMargin = Ui.dp(14);
        right.addView(finish, last);
        targets.add(finish);
        actions.add(() -> show(3, 1));

        LayoutParams rightLp = new LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL);
        rightLp.rightMargin = Ui.dp(96);
        root.addView(right, rightLp);

        // Rows are stacked, so up and down move focus here.
        horizontal = false;
        return root;
    }

    private View ready() {
        LinearLayout col = column(Gravity.CENTER_HORIZONTAL);
        col.addView(title("You're all set"), wrap(0));
        col.addView(line("Three things worth knowing."), wrap(8));

        LinearLayout tips = column(Gravity.START);
        tips.addView(tip("HOME  \u00d72", "Your recent apps, side by side"), wrap(0));
        tips.addView(tip("HOLD  OK", "Move an app, hide it, or make a folder"), wrap(14));
        tips.addView(tip("MENU", "Control Center: Wi-Fi, sound, sleep and more"), wrap(14));
        col.addView(tips, wrap(34));

        // If Aura already holds the home role, a single button closes the walkthrough.
        if (HomeRole.held(act)) {
            col.addView(button("Start watching", true, this::finish), wrap(40));
        } else {
            LinearLayout buttons = new LinearLayout(act);
            // finish() runs first so the walkthrough starts fading before the home role is
            // requested. If HomeRole.ask() returns false, the host shows its own hint instead.
            buttons.addView(button("Make Aura your home", true, () -> {
                finish();
                if (!HomeRole.ask(act)) host.homeHint();
            }), wrap(0));
            LinearLayout.LayoutParams lp = wrap(0);
            lp.leftMargin = Ui.dp(14);
            buttons.addView(button("Not now", false, this::finish), lp);
            col.addView(buttons, wrap(40));
        }
        horizontal = true;
        return centred(col);
    }

    private View tip(String key, String body) {
        LinearLayout row = new LinearLayout(act);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView k = Ui.caps(act, 7.5f, Color.WHITE, 0.24f);
        // A shadow radius of 0 removes any shadow layer on the key label.
        k.setShadowLayer(0, 0, 0, 0);
        k.setText(key);
        k.setGravity(Gravity.CENTER);
        k.setBackground(pill(0x2EFFFFFF, 8));
        k.setPadding(Ui.dp(10), Ui.dp(6), Ui.dp(10), Ui.dp(6));
        k.setMinWidth(Ui.dp(92));
        row.addView(k, wrap(0));
        TextView b = Ui.text(act, 15, Ui.medium, 0xE6FFFFFF);
        b.setText(body);
        LinearLayout.LayoutParams lp = wrap(0);
        lp.leftMargin = Ui.dp(16);
        row.addView(b, lp);
        return row;
    }

    /* -------------------------------------------------------------- pieces */

    /** A pill button that turns white and grows on focus; it registers itself as a focus target. */
    private TextView button(String label, boolean primary, Runnable action) {
        TextView b = Ui.text(act, 15, Ui.semibold, Color.WHITE);
        b.setText(label);
        b.setGravity(Gravity.CENTER);
        b.setPadding(Ui.dp(26), Ui.dp(12), Ui.dp(26), Ui.dp(12));
        b.setFocusable(true);
        GradientDrawable idle = pill(primary ? 0x40FFFFFF : 0x1FFFFFFF, 24);
        GradientDrawable live = pill(0xFFFFFFFF, 24);
        b.setBackground(idle);
        b.setOnFocusChangeListener((v, focused) -> {
            b.setBackground(focused ? live : idle);
            b.setTextColor(focused ? 0xFF111111 : 0xFFFFFFFF);
            b.animate().scaleX(focused ? 1.06f : 1f).scaleY(focused ? 1.06f : 1f)
                    .setDuration(260).setStartDelay(0).setInterpolator(Ui.EMPHASIZED).start();
        });
        // Registered in creation order, which becomes its index for focus and confirm.
        targets.add(b);
        actions.add(action);
        return b;
    }

    private TextView kicker(String s) {
        TextView t = Ui.caps(act, 8, 0x99FFFFFF, 0.4f);
        t.setText(s);
        return t;
    }

    private TextView title(String s) {
        TextView t = Ui.text(act, 44, Ui.heavy, Color.WHITE);
        t.setLetterSpacing(-0.04f);
        t.setText(s);
        return t;
    }

    private TextView line(String s) {
        TextView t = Ui.text(act, 15, Ui.regular, 0xB3FFFFFF);
        t.setText(s);
        return t;
    }

    private LinearLayout column(int gravity) {
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(gravity);
        col.setClipChildren(false);
        col.setClipToPadding(false);
        return col;
    }

    private View centred(View content) {
        FrameLayout f = new FrameLayout(act);
        f.setClipChildren(false);
        f.addView(content, new LayoutParams(-2, -2, Gravity.CENTER));
        return f;
    }

    /**
     * Wrap-content params with the given top margin, in dp.
     */
    private static LinearLayout.LayoutParams wrap(int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = Ui.dp(topDp);
        return lp;
    }

    /**
     * Fixed 330 by 38dp rows with a 5dp gap above each.
     */
    private static LinearLayout.LayoutParams rowLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(330), Ui.dp(38));
        lp.topMargin = Ui.dp(5);
        return lp;
    }

    /**
     * A rounded rectangle filled with one colour; the radius is in dp.
     */
    private static GradientDrawable pill(int color, float rDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(Ui.dpf(rDp));
        return d;
    }

    /** One toggle row: a name and a little switch whose knob slides and whose
     *  track recolours; {@link #arrow()} turns it into a row with a chevron. */
    private static final class Row extends FrameLayout {
        private final View track;
        private final View knob;
        private final TextView label;
        /**
         * Both backgrounds are made once per row, so paint() swaps them without allocating.
         */
        private final GradientDrawable idle = pill(0x1AFFFFFF, 19);
        private final GradientDrawable lit = pill(0xFFFFFFFF, 19);
        /**
         * on is the switch state; chevron marks a row turned into a Continue row by arrow().
         */
        private boolean on, chevron;

        Row(Context c, String text) {
            super(c);
            setFocusable(true);
            setBackground(idle);

            label = Ui.text(c, 15, Ui.semibold, Color.WHITE);
            label.setText(text);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.CENTER_VERTICAL);
            lp.leftMargin = Ui.dp(18);
            addView(label, lp);

            track = new View(c);
            LayoutParams tp = new LayoutParams(Ui.dp(34), Ui.dp(20), Gravity.END | Gravity.CENTER_VERTICAL);
            tp.rightMargin = Ui.dp(14);
            addView(track, tp);
            knob = new View(c);
            knob.setBackground(pill(0xFFFFFFFF, 8));
            knob.setElevation(Ui.dpf(1));
            LayoutParams kp = new LayoutParams(Ui.dp(16), Ui.dp(16), Gravity.END | Gravity.CENTER_VERTICAL);
            kp.rightMargin = Ui.dp(16);
            addView(knob, kp);

            // Repaints on every focus change so the label, background and track follow focus.
            setOnFocusChangeListener((v, focused) -> paint(focused));
        }

        /**
         * Removes the knob and shrinks the track to 9 by 14dp, so that it can hold the chevron
         * drawable paint() sets.
         */
        void arrow() {
            chevron = true;
            removeView(knob);
            ((LayoutParams) track.getLayoutParams()).width = Ui.dp(9);
            ((LayoutParams) track.getLayoutParams()).height = Ui.dp(14);
            paint(false);
        }

        /**
         * At translationX 0 the knob sits 16dp from the right edge, at the track's right end. Off
         * moves it 14dp left: the 34dp track spans 14 to 48dp from the right, and the 16dp knob
         * then spans 30 to 46dp.
         */
        void set(boolean state) {
            on = state;
            knob.animate().translationX(on ? 0 : -Ui.dp(14)).setDuration(220).setStartDelay(0)
                    .setInterpolator(Ui.EMPHASIZED).start();
            // Uses the row's current focus, so toggling while focused keeps the lit colours.
            paint(hasFocus());
        }

        private void paint(boolean focused) {
            setBackground(focused ? lit : idle);
            label.setTextColor(focused ? 0xFF111111 : 0xFFFFFFFF);
            if (chevron) {
                // mutate() gives this copy its own state, so the tint does not change the chevron
                // used elsewhere.
                Drawable d = getContext().getDrawable(R.drawable.ic_chevron).mutate();
                d.setTint(focused ? 0xFF111111 : 0xFFFFFFFF);
                track.setBackground(d);
                return;
            }
            // The track turns green when the switch is on.
            track.setBackground(pill(on ? 0xFF34C759 : focused ? 0x33000000 : 0x40FFFFFF, 10));
        }
    }

    /** One preview for every feature: a single view and a single timeline,
     *  re-aimed at whichever feature is focused, painted directly with a shared
     *  gradient cache. */
    private static final class Preview extends View {
        /**
         * Starts empty so the first show() always counts as a new kind.
         */
        private String kind = "";
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private final Path path = new Path();
        /**
         * The fixed seed gives the same star and city layout every time.
         */
        private final Random rnd = new Random(7);
        /**
         * Read in pairs: the x position, and a second value used both for the height in the top
         * half and for brightness.
         */
        private final float[] stars = new float[60];
        { for (int i = 0; i < stars.length; i++) stars[i] = rnd.nextFloat(); }
        /**
         * Read in threes: x offset, vertical position, and a value setting both brightness and
         * size.
         */
        private final float[] cities = new float[120];
        { for (int i = 0; i < cities.length; i++) cities[i] = rnd.nextFloat(); }
        private final Camera cam = new Camera();
        private final Matrix matrix = new Matrix();
        /**
         * A scratch matrix that maps unit-space shaders onto each rect or circle drawn.
         */
        private final Matrix sm = new Matrix();
        /**
         * Caches shaders so each frame reuses them; the keys combine a kind prefix with colours or
         * width.
         */
        private final HashMap<String, Shader> shaders = new HashMap<>();

        /**
         * Built in fresh() when the weather preview is chosen, so the time shown is the time it
         * was chosen.
         */
        private String weatherText = "";
        private ValueAnimator anim;
        /**
         * Timeline position, 0 to 1 over each 3600ms run, read by every drawing method.
         */
        private float t;

        Preview(Context c) {
            super(c);
        }

        /**
         * The gradient runs over a unit square, diagonally or straight down, and paint() scales it
         * to the target rect. For example, colours a and b with vertical false give the key "l" +
         * a + ":" + b + "false".
         */
        private Shader linear(int a, int b, boolean vertical) {
            String key = "l" + a + ":" + b + vertical;
            Shader shader = shaders.get(key);
            if (shader == null) {
                shader = new LinearGradient(0, 0, vertical ? 0 : 1, 1, a, b, Shader.TileMode.CLAMP);
                shaders.put(key, shader);
            }
            return shader;
        }

        private Shader glow(int color) {
            String key = "r" + color;
            Shader shader = shaders.get(key);
            if (shader == null) {
                // Masking off the alpha byte fades the colour to fully transparent at radius 1.
                shader = new RadialGradient(0, 0, 1, color, color & 0x00FFFFFF, Shader.TileMode.CLAMP);
                shaders.put(key, shader);
            }
            return shader;
        }

        /**
         * Scales the unit shader to the rect, then moves it there: a rect from (16, 16) to (120,
         * 107) gives a scale of 104 by 91, then a shift of 16, 16. The max with 1 keeps the scale
         * from reaching zero. An opaque colour plus alpha makes the alpha fade the shader. The
         * shader and alpha are reset afterwards for later drawing.
         */
        private void paint(Canvas canvas, Shader shader, float l, float t, float ri, float b, float radius, int alpha) {
            sm.setScale(Math.max(1f, ri - l), Math.max(1f, b - t));
            sm.postTranslate(l, t);
            shader.setLocalMatrix(sm);
            p.setShader(shader);
            p.setColor(0xFF000000);
            p.setAlpha(alpha);
            r.set(l, t, ri, b);
            if (radius > 0) canvas.drawRoundRect(r, radius, radius, p);
            else canvas.drawRect(r, p);
            p.setShader(null);
            p.setAlpha(255);
        }

        /**
         * Scales the unit-radius glow to size and centres it on the circle it fills.
         */
        private void spot(Canvas canvas, int color, float cx, float cy, float size) {
            Shader shader = glow(color);
            sm.setScale(size, size);
            sm.postTranslate(cx, cy);
            shader.setLocalMatrix(sm);
            p.setShader(shader);
            canvas.drawCircle(cx, cy, size, p);
            p.setShader(null);
        }

        /**
         * A new kind refreshes its data and fades in over 320ms; the same kind only restarts the
         * timeline.
         */
        void show(String kind) {
            if (!kind.equals(this.kind)) {
                this.kind = kind;
                fresh(kind);
                // A new kind fades in.
                setAlpha(0f);
                animate().alpha(1f).setDuration(320).setStartDelay(0).setInterpolator(Ui.SOFT).start();
            }
            // The animator is created once and reused; cancel then start replays it from t = 0.
            if (anim == null) {
                anim = ValueAnimator.ofFloat(0, 1);
                anim.setDuration(3600);
                anim.setInterpolator(Ui.SOFT);
                anim.addUpdateListener(a -> {
                    t = (float) a.getAnimatedValue();
                    invalidate();
                });
            }
            anim.cancel();
            anim.start();
        }

        private void fresh(String kind) {
            if (kind.equals("weather")) {
                // If Weather.now returns null, 24 is shown. The time uses the device's 12- or
                // 24-hour setting.
                Weather.Now now = Weather.now(getContext());
                weatherText = (now != null ? now.temp : 24) + "\u00b0   "
                        + DateFormat.getTimeFormat(getContext()).format(new Date());
            }
        }

        void stop() { if (anim != null) anim.cancel(); }

        @Override
        protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // Nothing is drawn before the first layout gives the view a size.
            if (w == 0) return;
            switch (kind) {
                case "shelf": shelf(canvas, w, h); break;
                case "parallax": parallax(canvas, w, h); break;
                case "stack": stack(canvas, w, h); break;
                case "weather": weather(canvas, w, h); break;
                case "daily": daily(canvas, w, h); break;
                case "picks": picks(canvas, w, h); break;
                case "flyovers": flyovers(canvas, w, h); break;
                // A transparent drawColor draws nothing visible for an unknown or empty kind.
                default: canvas.drawColor(0);
            }
        }

        /**
         * Converts dp to pixels through Ui.dpf.
         */
        private float dp(float v) { return Ui.dpf(v); }

        /**
         * A solid rounded rect; it clears any shader first so only the colour shows.
         */
        private void round(Canvas canvas, float l, float t, float ri, float b, float radius, int color) {
            p.setShader(null);
            p.setColor(color);
            r.set(l, t, ri, b);
            canvas.drawRoundRect(r, radius, radius, p);
        }

        private void grad(Canvas canvas, float l, float t, float ri, float b, float radius, int a, int c) {
            paint(canvas, linear(a, c, false), l, t, ri, b, radius, 255);
        }

        /* Top Shelf: three show banners bobbing above a row of app tiles,
         * the first of which is focused. */
        private void shelf(Canvas canvas, float w, float h) {
            // Three banners with two 8dp gaps fill the width inside 16dp padding. In a 360 by
            // 203dp preview each banner is (360 - 32 - 16) / 3 = 104dp wide and 91.5dp tall, and
            // one full sine cycle per run moves the row up and down 2dp.
            float pad = dp(16), bw = (w - pad * 2 - dp(16)) / 3f;
            float bh = bw * 0.88f, top = pad + (float) Math.sin(t * Math.PI * 2) * dp(2);
            int[][] banners = {{0xFF6A3093, 0xFFA044FF}, {0xFFE65C00, 0xFFF9D423}, {0xFF1D976C, 0xFF93F9B9}};
            for (int i = 0; i < 3; i++) {
                float x = pad + i * (bw + dp(8));
                grad(canvas, x, top, x + bw, top + bh, dp(8), banners[i][0], banners[i][1]);
                round(canvas, x + dp(8), top + bh - dp(14), x + bw * 0.6f, top + bh - dp(10), dp(2), 0xE6FFFFFF);
            }
            // The app row along the bottom.
            float sw = (w - pad * 2 - dp(24)) / 4f, sh = sw * 0.56f;
            float shelfTop = h - pad - sh;
            int[] apps = {0xFFE50914, 0xFF1E88E5, 0xFF7E57C2, 0xFF26A69A};
            for (int i = 0; i < 4; i++) {
                float sx = pad + i * (sw + dp(8));
                round(canvas, sx, shelfTop, sx + sw, shelfTop + sh, dp(7), Ui.alpha(apps[i], i == 0 ? 1f : 0.55f));
            }
            // The focus ring around the first app.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(2));
            round(canvas, pad - dp(2), shelfTop - dp(2), pad + sw + dp(2), shelfTop + sh + dp(2), dp(9), 0xFFFFFFFF);
            p.setStyle(Paint.Style.FILL);
        }

        /* Parallax: one tile tilting back and forth, its glare sliding across it. */
        private void parallax(Canvas canvas, float w, float h) {
            // phase swings from 0 to 1, back through 0 to -1, and returns to 0 over each run.
            float phase = (float) Math.sin(t * Math.PI * 2);
            float tw = w * 0.5f, th = tw * 0.56f, cx = w / 2f, cy = h / 2f;
            canvas.save();
            Matrix m = matrix;
            cam.save();
            // Tilts up to 12 degrees about the vertical axis and 4 about the horizontal, in
            // opposite senses.
            cam.rotateY(phase * 12);
            cam.rotateX(-phase * 4);
            cam.getMatrix(m);
            cam.restore();
            // The translations move the camera's rotation pivot from the origin to the view's
            // centre.
            m.preTranslate(-cx, -cy);
            m.postTranslate(cx, cy);
            canvas.concat(m);
            grad(canvas, cx - tw / 2, cy - th / 2, cx + tw / 2, cy + th / 2, dp(12), 0xFF2B5876, 0xFF4E4376);
            // The icon shifts against the tile for depth.
            canvas.translate(phase * dp(6), 0);
            p.setColor(0xFFFFFFFF);
            canvas.drawCircle(cx, cy, th * 0.22f, p);
            canvas.translate(-phase * dp(6), 0);
            // The glare is clipped to the tile.
            canvas.save();
            r.set(cx - tw / 2, cy - th / 2, cx + tw / 2, cy + th / 2); path.reset(); path.addRoundRect(r, dp(12), dp(12), Path.Direction.CW);
            canvas.clipPath(path);
            // The glare moves up to 0.4 of the tile width each side of centre with the tilt.
            spot(canvas, 0x55FFFFFF, cx + phase * tw * 0.4f, cy - th * 0.3f, tw * 0.6f);
            canvas.restore();
            canvas.restore();
        }

        /* The smart stack: cards cycling, the front one lifting away. */
        private void stack(Canvas canvas, float w, float h) {
            float cw = w * 0.62f, ch = h * 0.56f, cx = w / 2f, cy = h / 2f + dp(6);
            int[][] art = {{0xFF0F2027, 0xFF2C5364}, {0xFF8E2DE2, 0xFF4A00E0}, {0xFFF7971E, 0xFFFFD200}};
            // slide runs 0 to 1 twice per run: at t = 0.3 and at t = 0.8 it is 0.6. off stays 0
            // until slide passes 0.6, then rises to 1; at t = 0.4, slide is 0.8 and off is 0.5.
            float slide = t % 0.5f * 2f; // Two turns per cycle.
            float off = Math.max(0, slide - 0.6f) / 0.4f; // The front card's flight.
            // (int)(t * 2) is 0 for t below 0.5 and 1 from there until t reaches 1.
            int front = (int) (t * 2) % 3;
            // Drawn from back (i = 2) to front so the front card covers the others. Each deeper
            // card is 8dp higher and inset 10dp per side, and moves down by off times 8dp as the
            // front card rises by off times 1.2 card heights and fades to transparent.
            for (int i = 2; i >= 0; i--) {
                int a = (front + i) % 3;
                float lift = i == 0 ? off : 0;
                float y = cy - (i * dp(8) - (i == 0 ? 0 : off * dp(8))) - lift * ch * 1.2f;
                float shift = i * dp(10);
                int[] colours = art[a];
                Shader sh = linear(colours[0], colours[1], false);
                paint(canvas, sh, cx - cw / 2 + shift, y - ch / 2, cx + cw / 2 - shift, y + ch / 2, dp(12), i == 0 ? (int) (255 * (1 - off)) : 255);
            }
            // Three page dots down the right edge, the front card's lit.
            for (int i = 0; i < 3; i++) round(canvas, w - dp(18), cy - dp(10) + i * dp(9), w - dp(14), cy - dp(5) + i * dp(9), dp(2), i == front ? 0xFFFFFFFF : 0x66FFFFFF);
        }

        /* The weather corner: a sky, a rising sun, and the temperature and time. */
        private void weather(Canvas canvas, float w, float h) {
            // The whole view is filled with a vertical sky gradient.
            paint(canvas, linear(0xFF1C3B6E, 0xFF5B86C4, true), 0, 0, w, h, 0, 255);
            // The sun rising across the sky.
            spot(canvas, 0xFFFFE08A, w * (0.2f + t * 0.45f), h * 0.9f - (float) Math.sin(t * Math.PI / 2) * h * 0.55f, dp(40));
            // The corner badge.
            round(canvas, w - dp(150), dp(16), w - dp(16), dp(46), dp(15), 0x40FFFFFF);
            p.setColor(0xFFFFFFFF);
            p.setTypeface(Ui.semibold);
            p.setTextSize(dp(14));
            // Drawn with the same paint, so typeface and size stay set for later text.
            canvas.drawText(weatherText, w - dp(136), dp(36), p);
        }

        /* Picture of the Day: an evening landscape with a caption. */
        private void daily(Canvas canvas, float w, float h) {
            paint(canvas, linear(0xFFFFB88C, 0xFFDE6262, true), 0, 0, w, h, 0, 255);
            // Two ridges drifting at different speeds.
            float scroll = t * dp(30);
            hills(canvas, w, h, h * 0.55f, 0xFF7B3F61, scroll * 0.5f);
            hills(canvas, w, h, h * 0.7f, 0xFF3E2047, scroll);
            // The caption in the corner.
            round(canvas, dp(18), h - dp(30), dp(150), h - dp(24), dp(3), 0xE6FFFFFF);
            round(canvas, dp(18), h - dp(20), dp(100), h - dp(16), dp(2), 0x99FFFFFF);
        }

        /**
         * Fills from a wavy top edge down to the bottom, the wave being two sines of 14dp and 5dp
         * amplitude added together.
         */
        private void hills(Canvas canvas, float w, float h, float baseline, int color, float scroll) {
            path.reset();
            path.moveTo(0, h);
            // Steps 8dp at a time, clamped to w, so the final point is exactly at the right edge
            // and the loop ends once it is added.
            for (float x = 0; ; x = Math.min(w, x + dp(8))) {
                float y = baseline - (float) (Math.sin((x + scroll) / dp(60)) * dp(14) + Math.sin((x + scroll) / dp(23)) * dp(5));
                path.lineTo(x, y);
                if (x >= w) break;
            }
            path.lineTo(w, h);
            path.close();
            p.setColor(color);
            canvas.drawPath(path, p);
        }

        /* Tonight's pick: a poster with a sweep of light crossing it. */
        private void picks(Canvas canvas, float w, float h) {
            // The poster fills the height less 32dp, at 0.68 width per unit of height, 24dp from
            // the left.
            float ph = h - dp(32), pw = ph * 0.68f, left = dp(24), top = dp(16);
            grad(canvas, left, top, left + pw, top + ph, dp(10), 0xFF41295A, 0xFF2F0743);
            // The shine is clipped to the poster.
            float sweep = t * pw * 2f - pw * 0.5f;
            canvas.save();
            r.set(left, top, left + pw, top + ph);
            path.reset();
            path.addRoundRect(r, dp(10), dp(10), Path.Direction.CW);
            canvas.clipPath(path);
            paint(canvas, linear(0x00FFFFFF, 0x33FFFFFF, false), left + sweep - dp(30), top, left + sweep, top + ph, 0, 255);
            paint(canvas, linear(0x33FFFFFF, 0x00FFFFFF, false), left + sweep, top, left + sweep + dp(30), top + ph, 0, 255);
            canvas.restore();
            // Title, detail line and rating to the right of the poster.
            float rx = left + pw + dp(20);
            round(canvas, rx, top + dp(30), rx + dp(140), top + dp(44), dp(4), 0xFFFFFFFF);
            round(canvas, rx, top + dp(54), rx + dp(90), top + dp(62), dp(3), 0x99FFFFFF);
            p.setColor(0xFFFFC857);
            p.setTypeface(Ui.semibold);
            p.setTextSize(dp(13));
            // Text is drawn to the right of the poster, under the title and detail bars.
            canvas.drawText("\u2605 8.2", rx, top + dp(86), p);
        }

        /* Flyovers: stars above the curve of the Earth, city lights drifting across it. */
        private void flyovers(Canvas canvas, float w, float h) {
            canvas.drawColor(0xFF02040A);
            p.setColor(0xFFFFFFFF);
            // Each star uses a pair: x across the full width, y in the top half, and alpha from 80
            // to 200 taken from the same value as y.
            for (int i = 0; i < stars.length; i += 2) {
                p.setAlpha((int) (80 + stars[i + 1] * 120));
                canvas.drawCircle(stars[i] * w, stars[i + 1] * h * 0.5f, dp(0.8f), p);
            }
            p.setAlpha(255);
            // The circle is 1.4 widths in radius, centred below the view, so its top edge sits at
            // 0.62 of the height.
            float er = w * 1.4f, ecx = w / 2f, ecy = h + er - h * 0.38f;
            // The gradient is in absolute coordinates, so it is cached per width.
            String key = "earth" + (int) w;
            Shader sh = shaders.get(key);
            if (sh == null) {
                // Dark inside up to 4dp short of the rim, blue at the rim, then transparent 14dp
                // beyond, giving a thin glowing edge.
                sh = new RadialGradient(ecx, ecy, er + dp(14),
                        new int[]{0xFF0B1426, 0xFF0B1426, 0xFF3A7BD5, 0x003A7BD5},
                        new float[]{0, (er - dp(4)) / (er + dp(14)), er / (er + dp(14)), 1}, Shader.TileMode.CLAMP);
                shaders.put(key, sh);
            }
            p.setShader(sh);
            canvas.drawCircle(ecx, ecy, er + dp(14), p);
            p.setShader(null);
            // City lights drifting across the night side.
            p.setColor(0xFFFFC46B);
            for (int i = 0; i < cities.length; i += 3) {
                // Java's % keeps the sign, so negative starts stay left of the view: with
                // cities[i] = 0.1 at t = 0, 0.16 - 0.3 = -0.14 and x is off-screen. Each light
                // moves 0.3 widths per run.
                float x = ((cities[i] * 1.6f - 0.3f + t * 0.3f) % 1.3f) * w;
                // Lights sit between 0.66 and 0.98 of the height, about where the planet's dark
                // disc is.
                float y = h * 0.66f + cities[i + 1] * h * 0.32f;
                p.setAlpha((int) (120 + cities[i + 2] * 135));
                canvas.drawCircle(x, y, dp(0.6f + cities[i + 2]), p);
            }
            p.setAlpha(255);
        }
    }
}
