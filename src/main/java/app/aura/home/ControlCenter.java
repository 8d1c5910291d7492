package app.aura.home;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import static app.aura.home.Ui.dp;

/**
 * Control Center: a column over home with the TV's quick controls as tiles, and the pages some of
 * them open (the Wi-Fi sheet, the inputs, memory). Each tile does its job through the code
 * already here: WifiSheet, Power, Cec, Ram and Adb.
 */
final class ControlCenter {

    interface Host {
        /** Closes the panel and gives home its focus back. */
        void closeCc(boolean animated);
        /** Starts photo mode once the panel is away. */
        void photoMode();
        /** The wallpaper the glass blurs. */
        Backdrop backdrop();
        /** Launches a settings page or an input; the panel stays open behind it. */
        void open(Intent intent, View anchor);
        /** A short notice over the screen. */
        void hud(int icon, String text);
    }

    /** Sleep timer choices in minutes; the tile steps through them, then off. */
    private static final int[] TIMES = {15, 30, 60, 90};
    private static final int MUSIC = AudioManager.STREAM_MUSIC;

    private final Activity act;
    private final Host host;
    /** The whole Control Center; the host adds it over home. GONE while closed. */
    final FrameLayout panel;
    private final LinearLayout column, tiles, sub, rows;
    private final TextView clock, title, note;
    private final WifiSheet wifi;
    private final Tile wifiTile, btTile, sound, sleep, inputsTile, memoryTile;
    private final AudioManager audio;
    /** "" while the tiles show, else the open page: "wifi", "inputs" or "memory". */
    private String page = "";

    ControlCenter(Activity a, Host h) {
        act = a;
        host = h;
        audio = Compat.svc(a, AudioManager.class);

        panel = HomeActivity.flat(a);
        GlassFrame dim = new GlassFrame(a, h.backdrop(), 0f, 0.45f);
        dim.edgeLight = false;
        panel.addView(dim, new FrameLayout.LayoutParams(-1, -1));

        column = new LinearLayout(a);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setClipChildren(false);
        TextView kicker = Ui.caps(a, 8, 0x99FFFFFF, 0.30f);
        kicker.setText("CONTROL CENTER");
        column.addView(kicker);
        clock = Ui.text(a, 34, Ui.heavy, Color.WHITE);
        clock.setIncludeFontPadding(true);
        column.addView(clock, lp(-2, -2, 4));

        // The tiles, the list pages and the Wi-Fi sheet take turns in the same space.
        FrameLayout body = new FrameLayout(a);
        body.setClipChildren(false);
        tiles = new LinearLayout(a);
        tiles.setOrientation(LinearLayout.VERTICAL);
        tiles.setClipChildren(false);
        LinearLayout r1 = line(), r2 = line(), r3 = line(), r4 = line();
        wifiTile = add(r1, R.drawable.ic_wifi, "Wi-Fi");
        wifiTile.onClick = () -> show("wifi");
        btTile = add(r1, R.drawable.ic_bluetooth, "Bluetooth");
        // Switching Bluetooth needs rights the app does not ask for, so the tile opens its page.
        btTile.onClick = () -> host.open(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), btTile);
        sound = add(r2, R.drawable.ic_volume, "Sound");
        sound.onClick = this::mute;
        sleep = add(r3, R.drawable.ic_moon, "Sleep timer");
        sleep.onClick = this::nextSleep;
        Tile now = add(r3, R.drawable.ic_power, "Sleep now");
        now.state.setText("Screen off");
        now.onClick = () -> {
            if (!Power.sleepNow(act)) host.hud(R.drawable.ic_info, "Sleep needs Set up on this TV, in Settings");
        };
        Tile photo = add(r3, R.drawable.ic_picture, "Photo mode");
        photo.state.setText("Just the picture");
        // The panel goes first, so photo mode starts over home.
        photo.onClick = () -> {
            host.closeCc(true);
            host.photoMode();
        };
        inputsTile = add(r4, R.drawable.ic_input, "Inputs");
        inputsTile.state.setText("HDMI and more");
        inputsTile.onClick = () -> show("inputs");
        memoryTile = add(r4, R.drawable.ic_bolt, "Memory");
        memoryTile.state.setText("Free it up");
        memoryTile.onClick = () -> show("memory");
        Tile settings = add(r4, R.drawable.ic_settings, "Settings");
        settings.state.setText("Android TV");
        settings.onClick = () -> host.open(new Intent(Settings.ACTION_SETTINGS), settings);
        tiles.addView(r1, lp(-1, dp(84), 16));
        tiles.addView(r2, lp(-1, dp(84), 10));
        tiles.addView(r3, lp(-1, dp(84), 10));
        tiles.addView(r4, lp(-1, dp(84), 10));
        body.addView(tiles, new FrameLayout.LayoutParams(-1, -2));

        sub = new LinearLayout(a);
        sub.setOrientation(LinearLayout.VERTICAL);
        sub.setClipChildren(false);
        title = Ui.text(a, 21, Ui.heavy, Color.WHITE);
        title.setIncludeFontPadding(true);
        sub.addView(title, lp(-2, -2, 16));
        note = Ui.text(a, 11, Ui.regular, 0xB3FFFFFF);
        note.setSingleLine(false);
        sub.addView(note, lp(-1, -2, 2));
        rows = new LinearLayout(a);
        ScrollView scroll = WifiSheet.scroller(a, rows);
        LinearLayout.LayoutParams sl = lp(-1, 0, 4);
        sl.weight = 1;
        sl.leftMargin = sl.rightMargin = -dp(10);
        sub.addView(scroll, sl);
        sub.setVisibility(View.GONE);
        body.addView(sub, new FrameLayout.LayoutParams(-1, -1));

        wifi = new WifiSheet(a, h.backdrop(), new WifiSheet.Host() {
            @Override public void openSettings(Intent intent) { host.open(intent, ControlCenter.this.wifi); }
            @Override public void hud(int icon, String text) { host.hud(icon, text); }
        });
        FrameLayout.LayoutParams wl = new FrameLayout.LayoutParams(-1, -1);
        wl.topMargin = dp(16);
        body.addView(wifi, wl);
        column.addView(body, lp(-1, dp(420), 0));

        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(dp(440), -2,
                Gravity.END | Gravity.CENTER_VERTICAL);
        cl.rightMargin = dp(64);
        panel.addView(column, cl);
        panel.setVisibility(View.GONE);
    }

    /** A tile: icon, name and a state line, all following the focus fill. */
    private static final class Tile extends Pad {
        final ImageView glyph;
        final TextView state;

        Tile(Context c, int icon, String name) {
            super(c, null, 20, 0f);
            plainColor = 0x1FFFFFFF;
            edgeLight = false;
            focusScale = 1.05f;
            LinearLayout col = new LinearLayout(c);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setPadding(dp(14), dp(12), dp(14), dp(12));
            glyph = tint(icon(c, icon), 1f);
            col.addView(glyph, new LinearLayout.LayoutParams(dp(20), dp(20)));
            TextView label = tint(Ui.text(c, 13, Ui.semibold, Color.WHITE), 1f);
            label.setText(name);
            col.addView(label, lp(-2, -2, 10));
            state = tint(Ui.text(c, 10.5f, Ui.medium, Color.WHITE), 0.7f);
            state.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(state, lp(-1, -2, 3));
            addView(col, new FrameLayout.LayoutParams(-1, -1));
        }
    }

    /** The app's icons, white, sized by the caller's layout; tinted by a Pad or a color filter. */
    static ImageView icon(Context c, int drawable) {
        ImageView v = new ImageView(c);
        v.setImageResource(drawable);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return v;
    }

    /** Opens the panel on the tiles, or straight on the inputs page. */
    void open(boolean inputs) {
        refresh();
        panel.setVisibility(View.VISIBLE);
        panel.setAlpha(0f);
        panel.animate().alpha(1f).setStartDelay(0).setDuration(260).setInterpolator(Ui.SOFT).start();
        column.setTranslationX(dp(32));
        column.animate().translationX(0f).setStartDelay(0).setDuration(420)
                .setInterpolator(Ui.EMPHASIZED).start();
        show(inputs ? "inputs" : "");
        if (!inputs) wifiTile.requestFocus();
    }

    /**
     * Hides the panel, at once or after a fade, then runs {@code after}. It reopens on the tiles,
     * and a Wi-Fi sheet left open stops listening.
     */
    void close(boolean animated, Runnable after) {
        if (wifi.isOpen()) wifi.close();
        Runnable done = () -> {
            panel.setVisibility(View.GONE);
            show("");
            if (after != null) after.run();
        };
        if (!animated) {
            panel.animate().cancel();
            done.run();
            return;
        }
        panel.animate().alpha(0f).setStartDelay(0).setDuration(220).setInterpolator(Ui.SOFT)
                .withEndAction(done).start();
    }

    /** Back leaves an open page for the tiles, landing on the tile that opened it; false on the tiles. */
    boolean back() {
        if (page.isEmpty()) return false;
        // The Wi-Fi sheet closes its password join first.
        if (page.equals("wifi") && wifi.back()) return true;
        String left = page;
        show("");
        (left.equals("wifi") ? wifiTile : left.equals("inputs") ? inputsTile : memoryTile).requestFocus();
        return true;
    }

    /** Left and right on the sound tile set the volume; it fills its row, so they move nothing else. */
    boolean handleKey(int code, View focused) {
        if (focused != sound || (code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT)) {
            return false;
        }
        audio.adjustStreamVolume(MUSIC, code == KeyEvent.KEYCODE_DPAD_RIGHT
                ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
        showSound();
        return true;
    }

    /** Rereads what the tiles show, and the inputs when that page is open. */
    void refresh() {
        WifiManager w = Compat.svc(act.getApplicationContext(), WifiManager.class);
        boolean on = w != null && w.isWifiEnabled();
        wifiTile.state.setText(!on ? "Off"
                : Compat.onWifi(Compat.svc(act, ConnectivityManager.class), false) ? "Connected" : "Not connected");
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        btTile.state.setText(bt == null ? "Not on this TV" : bt.isEnabled() ? "On" : "Off");
        showSound();
        showSleep();
        if (page.equals("inputs")) listInputs();
    }

    /** Each minute: the clock, and the minutes the sleep timer has left. */
    void tick(Calendar now) {
        clock.setText(DateFormat.getTimeFormat(act).format(now.getTime()));
        showSleep();
    }

    /** Shows one page: "" for the tiles. Pages take focus themselves; the tiles leave it to the caller. */
    private void show(String to) {
        page = to;
        tiles.setVisibility(to.isEmpty() ? View.VISIBLE : View.GONE);
        boolean list = to.equals("inputs") || to.equals("memory");
        sub.setVisibility(list ? View.VISIBLE : View.GONE);
        if (to.equals("wifi")) wifi.open();
        else if (wifi.isOpen()) wifi.close();
        if (to.equals("inputs")) listInputs();
        else if (to.equals("memory")) listMemory();
    }

    // ---- sound and sleep ----

    private boolean muted() {
        return Build.VERSION.SDK_INT >= 23 ? audio.isStreamMute(MUSIC) : audio.getStreamVolume(MUSIC) == 0;
    }

    private void mute() {
        boolean was = muted();
        if (Build.VERSION.SDK_INT >= 23) {
            audio.adjustStreamVolume(MUSIC, was ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE, 0);
        } else {
            audio.setStreamMute(MUSIC, !was);
        }
        showSound();
    }

    private void showSound() {
        boolean muted = muted();
        sound.glyph.setImageResource(muted ? R.drawable.ic_volume_off : R.drawable.ic_volume);
        int max = Math.max(1, audio.getStreamMaxVolume(MUSIC));
        sound.state.setText(muted ? "Muted  ·  OK turns it on"
                : Math.round(100f * audio.getStreamVolume(MUSIC) / max) + "%  ·  left and right change it");
    }

    /** Whole minutes the timer has left, rounded up; 0 when off. */
    private long sleepLeft() {
        long at = Power.sleepAt(act);
        return at == 0 ? 0 : (at - System.currentTimeMillis() + 59_999) / 60_000;
    }

    /**
     * The next choice longer than what is left, or off after the longest. With 29 minutes left a
     * press gives 30; with 30 left it gives 60.
     */
    private void nextSleep() {
        long left = sleepLeft();
        int next = 0;
        for (int t : TIMES) if (t > left) { next = t; break; }
        Power.setSleep(act, next);
        host.hud(R.drawable.ic_moon, next == 0 ? "Sleep timer off" : "Sleeping in " + next + " min");
        showSleep();
    }

    private void showSleep() {
        long left = sleepLeft();
        sleep.state.setText(left == 0 ? "Off" : "In " + left + " min");
    }

    // ---- the list pages ----

    /** Every passthrough input the TV shows, named by its device over CEC; OK tunes to it. */
    private void listInputs() {
        title.setText("Inputs");
        note.setText("What's plugged in, by the name each device gives itself.");
        rows.removeAllViews();
        TvInputManager tim = Compat.svc(act, TvInputManager.class);
        if (tim != null) for (TvInputInfo in : tim.getTvInputList()) {
            if (!in.isPassthroughInput() || Build.VERSION.SDK_INT >= 24 && in.isHidden(act)) continue;
            String id = in.getId();
            // Labels like "hdmi 2" become "HDMI 2", the form Cec knows.
            String name = Cec.name(act, String.valueOf(in.loadLabel(act)).replaceAll("(?i)^hdmi\\s*(\\d)", "HDMI $1"));
            boolean on = tim.getInputState(id) == TvInputManager.INPUT_STATE_CONNECTED;
            Pad r = row(in.getType() == TvInputInfo.TYPE_HDMI ? R.drawable.ic_hdmi : R.drawable.ic_input,
                    name, on ? "CONNECTED" : "");
            r.onClick = () -> host.open(new Intent(Intent.ACTION_VIEW,
                    TvContract.buildChannelUriForPassthroughInput(id)), r);
        }
        if (rows.getChildCount() == 0) row(R.drawable.ic_info, "No inputs on this TV", "");
        rows.getChildAt(0).requestFocus();
    }

    /** The apps using most memory, read off the main thread; OK force-stops one. */
    private void listMemory() {
        title.setText("Memory");
        note.setText("The apps holding the most memory now. OK closes one.");
        rows.removeAllViews();
        row(R.drawable.ic_info, "Checking…", "").requestFocus();
        Context c = act.getApplicationContext();
        new Thread(() -> {
            List<Ram.Use> uses = Ram.heaviest(c);
            act.runOnUiThread(() -> { if (page.equals("memory")) showMemory(uses); });
        }, "cc-memory").start();
    }

    private void showMemory(List<Ram.Use> uses) {
        rows.removeAllViews();
        PackageManager pm = act.getPackageManager();
        for (Ram.Use u : uses) {
            if (rows.getChildCount() == 6) break;
            // Only apps one can open again, and not this one: system processes stay.
            if (u.pkg.equals(act.getPackageName()) || pm.getLaunchIntentForPackage(u.pkg) == null
                    && pm.getLeanbackLaunchIntentForPackage(u.pkg) == null) continue;
            String label;
            try {
                label = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(u.pkg, 0)));
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            long mb = u.kb / 1024;
            row(R.drawable.ic_remove, label, mb + " MB").onClick = () -> free(u.pkg, label, mb);
        }
        if (rows.getChildCount() == 0) row(R.drawable.ic_info, "Nothing to free right now", "");
        rows.getChildAt(0).requestFocus();
    }

    /** Force-stops over adb off the main thread, then says how it went and lists again. */
    private void free(String pkg, String label, long mb) {
        Context c = act.getApplicationContext();
        new Thread(() -> {
            boolean ok = Adb.forceStop(c, pkg);
            act.runOnUiThread(() -> {
                if (ok) host.hud(R.drawable.ic_check, "Closed " + label + ", " + mb + " MB freed");
                else host.hud(R.drawable.ic_info, "Closing apps needs Set up on this TV, in Settings");
                if (ok && page.equals("memory")) listMemory();
            });
        }, "cc-free").start();
    }

    // ---- building ----

    private LinearLayout line() {
        LinearLayout l = new LinearLayout(act);
        l.setClipChildren(false);
        return l;
    }

    /** A tile sharing its row evenly with the others. */
    private Tile add(LinearLayout line, int icon, String name) {
        Tile t = new Tile(act, icon, name);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1f);
        if (line.getChildCount() > 0) p.leftMargin = dp(10);
        line.addView(t, p);
        return t;
    }

    /** A list row: icon, name and a small tag on the right. */
    private Pad row(int icon, String name, String tag) {
        Pad row = new Pad(act, null, 14, 0f);
        row.plainColor = 0x14FFFFFF;
        row.edgeLight = false;
        row.focusScale = 1.03f;
        LinearLayout line = new LinearLayout(act);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(dp(14), 0, dp(14), 0);
        line.addView(row.tint(icon(act, icon), 1f), new LinearLayout.LayoutParams(dp(18), dp(18)));
        TextView t = row.tint(Ui.text(act, 13, Ui.semibold, Color.WHITE), 1f);
        t.setText(name);
        t.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, -2, 1f);
        tl.leftMargin = dp(12);
        line.addView(t, tl);
        TextView k = row.tint(Ui.caps(act, 6.5f, Color.WHITE, 0.2f), 0.7f);
        k.setShadowLayer(0, 0, 0, 0);
        k.setText(tag);
        line.addView(k);
        row.addView(line, new FrameLayout.LayoutParams(-1, -1));
        rows.addView(row, lp(-1, dp(44), rows.getChildCount() > 0 ? 5 : 0));
        return row;
    }

    private static LinearLayout.LayoutParams lp(int w, int h, int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.topMargin = dp(topDp);
        return p;
    }
}
