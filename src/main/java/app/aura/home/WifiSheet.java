/*
 * Shows the Wi-Fi state as a side sheet and lets the user switch the radio, join, rejoin or leave
 * networks, and run a speed test. open() registers one receiver for scan, network-state and
 * Wi-Fi-state broadcasts, posts a scan and calls rebuild(); every later broadcast calls rebuild()
 * again, which recomputes the toggle, the status line and every list row from scan results and
 * saved configurations. Tapping a row goes through choose(), which ends in connect(), in settings,
 * or in the inline password field. When the system hides the connected SSID, rebuild() falls back
 * to legacy info, a saved configuration or a background service dump whose answer is cached in
 * knownName and knownLink. close() must follow open() so the receiver is unregistered.
 */
package app.aura.home;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static app.aura.home.Ui.dp;
import static app.aura.home.Ui.dpf;

/**
 * Wi-Fi detail sheet: connection status, the nearby and saved networks by
 * signal strength, an inline password join and a speed test. It scans and
 * re-renders itself from the system broadcasts while open, and deep-links to
 * system Wi-Fi settings for what it cannot do itself.
 */
final class WifiSheet extends GlassFrame {

    private static final int BLUE = 0xFF2F7BFF;
    private static final int GREEN = 0xFF30D158;

    /**
     * Callbacks through which the sheet hands off settings intents and short icon-and-label
     * notices instead of starting activities or showing messages itself.
     */
    interface Host {
        void openSettings(Intent intent);
        void hud(int iconRes, String label);
    }

    private final Activity act;
    private final Host host;
    /**
     * Taken from the application context, which Android lint recommends for WifiManager so the
     * service does not hold on to the activity.
     */
    private final WifiManager wifi;
    /**
     * Main-looper handler used only to post the scan runnable, so scans start on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final TextView status;
    private final Pad toggle;
    private final TextView toggleText;
    private final ScrollView scroll;
    private final LinearLayout list;
    private final LinearLayout join;
    private final TextView joinLabel;
    private final EditText password;
    /**
     * Set by choose() when a secured network is picked and read by joinWithPassword(); it is not
     * cleared after a join.
     */
    private String joinSsid;
    /**
     * Guards the receiver so it is registered at most once per open and unregistered only when
     * registered; unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean listening;

    /**
     * Starts a scan only while the radio is on; results are not read here but arrive later through
     * the SCAN_RESULTS_AVAILABLE broadcast, which triggers rebuild().
     */
    private final Runnable scan;

    /**
     * Does not look at the action: any of the three registered broadcasts causes a full rebuild.
     */
    private final BroadcastReceiver changes = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { rebuild(); }
    };

    /** A vertical list of rows in a fading scroll view that lets scaled, focused rows show whole. */
    static ScrollView scroller(Context c, LinearLayout rows) {
        ScrollView scroll = new ScrollView(c);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setVerticalFadingEdgeEnabled(true);
        scroll.setFadingEdgeLength(dp(18));
        scroll.setClipToPadding(false);
        scroll.setClipChildren(false);
        scroll.setPadding(dp(10), dp(8), dp(10), dp(8));
        // The rows container is forced vertical here, so callers only need to pass a fresh
        // LinearLayout.
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setClipChildren(false);
        // Match-parent width and wrap-content height let the content grow taller than the scroll
        // view, which is what makes it scroll.
        scroll.addView(rows, new FrameLayout.LayoutParams(-1, -2));
        return scroll;
    }

    WifiSheet(Activity a, Backdrop b, Host h) {
        super(a, b, 26, 0.5f);
        act = a;
        host = h;
        wifi = Compat.svc(a.getApplicationContext(), WifiManager.class);
        scan = () -> {
            if (wifi.isWifiEnabled()) wifi.startScan();
        };

        setClipContent(false);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(18), dp(16), dp(18), dp(12));
        col.setClipChildren(false); col.setClipToPadding(false);

        /* Header: title, status line, on/off toggle. */
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setClipChildren(false);
        LinearLayout ids = new LinearLayout(a);
        ids.setOrientation(LinearLayout.VERTICAL);
        TextView title = Ui.text(a, 21, Ui.heavy, Color.WHITE);
        title.setIncludeFontPadding(true);
        title.setText("Wi-Fi");
        ids.addView(title);
        status = Ui.text(a, 11, Ui.regular, 0xB3FFFFFF);
        status.setEllipsize(TextUtils.TruncateAt.END);
        ids.addView(status);
        // Weight 1 with zero width gives the title block all spare width, pinning the 58 by 30 dp
        // toggle to the right edge.
        head.addView(ids, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        // Its color and "On"/"Off" text are not set here; rebuild() sets them from the real radio
        // state each time.
        toggle = new Pad(a, null, 15, 0f);
        toggle.edgeLight = false;
        toggle.focusScale = 1.08f;
        toggleText = toggle.tint(Ui.text(a, 11, Ui.bold, Color.WHITE), 1f);
        toggleText.setGravity(Gravity.CENTER);
        toggle.addView(toggleText, new FrameLayout.LayoutParams(-1, -1));
        toggle.onClick = this::flip;
        head.addView(toggle, new LinearLayout.LayoutParams(dp(58), dp(30)));
        col.addView(head);

        /* Inline password join: hidden until a secured network is chosen. */
        join = new LinearLayout(a);
        join.setGravity(Gravity.CENTER_VERTICAL);
        // choose() shows this row; back() and joinWithPassword() hide it, and open() resets it to
        // hidden.
        join.setVisibility(GONE);
        LinearLayout pwCol = new LinearLayout(a);
        pwCol.setOrientation(LinearLayout.VERTICAL);
        // Its text is filled in by choose() with the chosen network's name in upper case.
        joinLabel = Ui.caps(a, 6.5f, 0x99FFFFFF, 0.2f);
        pwCol.addView(joinLabel);
        password = new EditText(a);
        password.setSingleLine(true);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setImeOptions(EditorInfo.IME_ACTION_GO);
        password.setTextColor(Color.WHITE);
        password.setHintTextColor(0x66FFFFFF);
        password.setHint("Password");
        password.setTextSize(13);
        password.setTypeface(Ui.medium);
        password.setPadding(dp(12), dp(6), dp(12), dp(6));
        GradientDrawable pwBg = new GradientDrawable();
        pwBg.setColor(0x1FFFFFFF);
        pwBg.setCornerRadius(dpf(12));
        pwBg.setStroke(Math.max(1, Ui.hair()), 0x40FFFFFF);
        password.setBackground(pwBg);
        // Returns true for every action id, so any editor action, not only Go, submits the
        // password and consumes the event.
        password.setOnEditorActionListener((v, actionId, ev) -> { joinWithPassword(); return true; });
        LinearLayout.LayoutParams pwLp = new LinearLayout.LayoutParams(-1, dp(34));
        pwLp.topMargin = dp(4);
        pwCol.addView(password, pwLp);
        join.addView(pwCol, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        Pad joinBtn = new Pad(a, null, 15, 0f);
        joinBtn.plainColor = BLUE;
        joinBtn.edgeLight = false;
        TextView jt = joinBtn.tint(Ui.text(a, 11, Ui.bold, Color.WHITE), 1f);
        jt.setText("Join");
        jt.setGravity(Gravity.CENTER);
        joinBtn.addView(jt, new FrameLayout.LayoutParams(-1, -1));
        joinBtn.onClick = this::joinWithPassword;
        LinearLayout.LayoutParams jb = new LinearLayout.LayoutParams(dp(58), dp(34));
        jb.leftMargin = dp(10);
        jb.topMargin = dp(14);            // level with the password field, not the label
        join.addView(joinBtn, jb);
        LinearLayout.LayoutParams joinLp = new LinearLayout.LayoutParams(-1, -2);
        joinLp.topMargin = dp(12);
        col.addView(join, joinLp);

        /* The network list owns the remaining height and scrolls when the
         * area runs out. Edge fade hints that there is more. */
        list = new LinearLayout(a);
        scroll = scroller(a, list);
        // Zero height with weight 1 makes the list take whatever height the header and join row
        // leave in the column.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(-1, 0, 1f);
        scrollLp.topMargin = dp(2);
        /* The negative side margins pull the list out to the panel's edges
         * while its padding keeps scaled, focused rows from clipping. */
        scrollLp.leftMargin = scrollLp.rightMargin = -dp(10);
        col.setClipChildren(false); col.setClipToPadding(false);
        col.addView(scroll, scrollLp);

        addView(col, new FrameLayout.LayoutParams(-1, -1));
        // Starts hidden; open() makes it visible and close() hides it again.
        setVisibility(GONE);
    }

    /**
     * Also checked by the asynchronous name lookup and by rebuild() so neither touches focus or
     * rebuilds for a closed sheet.
     */
    boolean isOpen() { return getVisibility() == VISIBLE; }

    void open() {
        // Clears the cached name and link so each opening looks them up afresh; knownId is kept,
        // but a null knownName forces a new lookup.
        knownLink = null;
        knownName = null;
        setVisibility(VISIBLE);
        join.setVisibility(GONE);
        // Fine location is required on API 23 and later for scan results; without it the scan
        // lists may be empty or throw SecurityException, which rebuild() catches.
        if (Build.VERSION.SDK_INT >= 23
                && !Compat.granted(act, Manifest.permission.ACCESS_FINE_LOCATION))
            act.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 7);
        // The receiver is registered before the scan is posted so the scan-results broadcast
        // cannot be missed.
        if (!listening) {
            IntentFilter f = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            f.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            f.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            act.registerReceiver(changes, f);
            listening = true;
        }
        // Removing first means repeated opens leave at most one pending scan.
        handler.removeCallbacks(scan);
        handler.post(scan);
        // Runs before the focus request below so the rows exist to receive focus.
        rebuild();
        // Slides in from 24 dp to the right while fading in over 380 ms.
        setAlpha(0f);
        setTranslationX(dp(24));
        animate().alpha(1f).translationX(0f).setStartDelay(0)
                .setDuration(380).setInterpolator(Ui.EMPHASIZED).start();
        /* Land focus on the first row (the connected network leads the
         * list), or on the toggle when the list is empty. */
        View landing = list.getChildCount() > 0 ? list.getChildAt(0) : toggle;
        landing.requestFocus();
    }

    void close() {
        // A running speed test is cancelled so it does not keep measuring after the sheet is gone.
        if (speed != null) speed.cancel();
        handler.removeCallbacks(scan);
        if (listening) {
            act.unregisterReceiver(changes);
            listening = false;
        }
        // Done before hiding, while the password field is still attached to the window whose token
        // the call uses.
        hideKeyboard();
        setVisibility(GONE);
    }

    /** BACK: close the inline password join first, else the caller closes us. */
    boolean back() {
        // Returns true to report that BACK was consumed, here by closing only the password row; a
        // false return leaves closing the sheet to the caller.
        if (join.getVisibility() == VISIBLE) {
            join.setVisibility(GONE);
            hideKeyboard();
            // Rebuilds the rows so the list reflects any broadcasts that arrived while the
            // password row was showing.
            rebuild();
            return true;
        }
        return false;
    }

    /**
     * One entry per SSID: level runs from 0 to 3, and caps is the capability string of the
     * strongest scan result seen for that name.
     */
    private static final class Net {
        String ssid;
        int level;
        int configId = -1;     // nonneg when a saved network (rejoin without a dialog)
        boolean connected;
        String caps;

        /**
         * Null caps, as for the connected network added from connection info, count as open. For
         * example "[WPA2-PSK-CCMP][ESS]" contains PSK and is secured, while "[ESS]" is open.
         */
        boolean open() {
            return caps == null || (!caps.contains("WEP") && !caps.contains("PSK")
                    && !caps.contains("SAE") && !caps.contains("EAP"));
        }
    }

    /**
     * Strips exactly one pair of surrounding double quotes: "\"Home\"" becomes Home. A single
     * quote character (length 1) and null are returned unchanged.
     */
    private static String unquote(String s) {
        return s != null && s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")
                ? s.substring(1, s.length() - 1) : s;
    }

    /** Rebuild the toggle, status line, and the merged saved + nearby list. */
    private void rebuild() {
        boolean on = wifi.isWifiEnabled();
        toggle.plainColor = on ? BLUE : 0x26FFFFFF;
        toggleText.setText(on ? "On" : "Off");
        toggle.invalidate();

        WifiInfo info = wifi.getConnectionInfo();
        // getSSID() gives the name in quotes for UTF-8 names and "<unknown ssid>" when the app may
        // not see it, hence the unquote and the checks below.
        String ssid = info != null ? unquote(info.getSSID()) : null;
        /* When the framework hides the connected SSID ("<unknown ssid>"),
         * fall back to the legacy network info, then to the saved network
         * by id or the Wi-Fi service dump (slowName). */
        ConnectivityManager cm = Compat.svc(act, ConnectivityManager.class);
        // The fallbacks run in order and each runs only while the name is still missing: legacy
        // network info first, then slowName().
        if (ssid == null || ssid.isEmpty() || "<unknown ssid>".equals(ssid))
            ssid = legacyName(cm);
        if (ssid == null || ssid.isEmpty() || "<unknown ssid>".equals(ssid))
            ssid = slowName(info);
        boolean named = ssid != null && !ssid.isEmpty() && !"<unknown ssid>".equals(ssid);
        /* Connected means the active network is Wi-Fi, or the supplicant has
         * completed on a known network id. */
        SupplicantState ss = info != null ? info.getSupplicantState() : null;
        boolean onWifi = Compat.onWifi(cm, false);
        // Both branches require the radio to be on; a network id of -1 means no network, so a
        // supplicant COMPLETED alone is not enough.
        boolean connected = on && (onWifi
                || (info != null && info.getNetworkId() != -1 && ss == SupplicantState.COMPLETED));
        // knownLink is set only by the service-dump lookup and, when present, shows band and link
        // speed in place of the name.
        if (!on) status.setText("Off");
        else if (connected) status.setText(knownLink != null
                ? "Connected  ·  " + knownLink
                : !named ? "Connected" : "Connected to " + ssid);
        else if (ss == SupplicantState.ASSOCIATING || ss == SupplicantState.AUTHENTICATING
                || ss == SupplicantState.FOUR_WAY_HANDSHAKE || ss == SupplicantState.GROUP_HANDSHAKE)
            status.setText("Connecting…");
        else status.setText("Not connected");

        // Keyed by the raw scan SSID, so the same name seen from several access points collapses
        // into one row.
        Map<String, Net> merged = new HashMap<>();
        if (on) {
          try {
            for (ScanResult r : wifi.getScanResults()) {
                /* Skip hidden networks and take the best level among
                 * duplicate SSIDs. */
                if (r.SSID == null || r.SSID.isEmpty()) continue;
                Net n = merged.get(r.SSID);
                // Buckets the dBm reading into four levels, 0 to 3; a stronger reading gives a
                // higher level.
                int lv = WifiManager.calculateSignalLevel(r.level, 4);
                if (n == null) { n = new Net(); n.ssid = r.SSID; merged.put(r.SSID, n); }
                // A new entry starts at level 0, so its first result is always stored; with >= a
                // later result of equal level also replaces the caps.
                if (lv >= n.level) { n.level = lv; n.caps = r.capabilities; }
            }
            // Configured SSIDs are stored quoted, so they are unquoted before lookup; saved
            // networks that are not in range are not added to the list.
            List<WifiConfiguration> cfgs = wifi.getConfiguredNetworks();
            if (cfgs != null) for (WifiConfiguration c : cfgs) {
                Net n = merged.get(unquote(c.SSID));
                if (n != null) n.configId = c.networkId;
            }
          } catch (SecurityException ignored) {}
          /* The connected network leads the list even if it left the scan. */
          if (connected && named) {
              // The synthetic entry gets level and network id from connection info and null caps,
              // so it would show as open if not already connected.
              Net n = merged.get(ssid);
              if (n == null) {
                  n = new Net();
                  n.ssid = ssid;
                  n.level = WifiManager.calculateSignalLevel(info.getRssi(), 4);
                  n.configId = info.getNetworkId();
                  merged.put(ssid, n);
              }
              n.connected = true;
          }
        }
        List<Net> nets = new ArrayList<>(merged.values());
        /* Connected first, then saved, then by signal, then name. */
        Collections.sort(nets, (x, y) -> {
            if (x.connected != y.connected) return x.connected ? -1 : 1;
            if ((x.configId >= 0) != (y.configId >= 0)) return x.configId >= 0 ? -1 : 1;
            if (y.level != x.level) return y.level - x.level;
            return x.ssid.compareToIgnoreCase(y.ssid);
        });

        /* Keep D-pad focus on the network you're looking at: rebuilds fire
         * on every system broadcast and remove every row. */
        View f = act.getCurrentFocus();
        // Only a focused direct child of the list counts; its tag is the SSID for network rows or
        // "action:" plus a title for action rows.
        String focusKey = f != null && f.getParent() == list ? (String) f.getTag() : null;
        list.removeAllViews();
        for (Net n : nets) list.addView(row(n), rowParams());
        /* With no networks listed, still offer disconnect or reconnect. */
        if (on && nets.isEmpty()) {
            list.addView(connected
                    ? action(!named ? "Disconnect" : ssid, "CONNECTED", true, () -> {
                          wifi.disconnect();
                          host.hud(R.drawable.ic_wifi, "Disconnected");
                      })
                    : action("Reconnect", "", false, () -> {
                          wifi.reconnect();
                          status.setText("Connecting…");
                      }), rowParams());
        }
        /* Speed test row while connected. */
        if (connected) list.addView(speedRow(), rowParams());
        if (on) list.addView(action("Other networks…", "", false,
                () -> host.openSettings(new Intent(Settings.ACTION_WIFI_SETTINGS))), rowParams());
        boolean restored = false;
        // Tags are compared to find the recreated row that matches the previously focused one.
        if (focusKey != null) for (int i = 0; i < list.getChildCount(); i++)
            if (focusKey.equals(list.getChildAt(i).getTag()))
                restored = list.getChildAt(i).requestFocus();
        /* If the focused row left the list, land on the first instead of
         * letting focus fall out to the toggle. */
        if (!restored && isOpen() && focusKey != null && list.getChildCount() > 0)
            list.getChildAt(0).requestFocus();
    }

    /**
     * A new params object per row, since each added view keeps its own layout params; rows are 40
     * dp tall with a 5 dp gap.
     */
    private static LinearLayout.LayoutParams rowParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(40));
        lp.topMargin = dp(5);
        return lp;
    }

    private Pad row(Net n) {
        Pad row = new Pad(act, null, 14, 0f);
        row.plainColor = n.connected ? 0x2630D158 : 0x14FFFFFF;
        row.edgeLight = false;
        row.focusScale = 1.03f;
        // The SSID tag is what rebuild() uses to put focus back on this row after the list is
        // recreated.
        row.setTag(n.ssid);

        LinearLayout line = new LinearLayout(act);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(dp(12), 0, dp(12), 0);
        line.addView(row.tint(new Signal(act, row, n.level), 1f),
                new LinearLayout.LayoutParams(dp(18), dp(14)));
        TextView name = row.tint(Ui.text(act, 13, Ui.semibold, Color.WHITE), 1f);
        name.setText(n.ssid);
        name.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(0, -2, 1f);
        nl.leftMargin = dp(10);
        line.addView(name, nl);

        // Only one label is shown, with priority CONNECTED, then SAVED, then OPEN; a secured
        // unsaved network shows none, and labels other than CONNECTED are tinted at 0.6.
        String tag = n.connected ? "CONNECTED" : n.configId >= 0 ? "SAVED"
                : n.open() ? "OPEN" : "";
        if (!tag.isEmpty()) {
            TextView t = row.tint(Ui.caps(act, 6.5f, Color.WHITE, 0.2f), n.connected ? 1f : 0.6f);
            t.setShadowLayer(0, 0, 0, 0);
            t.setText(tag);
            line.addView(t);
        }
        row.addView(line, new FrameLayout.LayoutParams(-1, -1));
        row.onClick = () -> choose(n);
        return row;
    }

    /* --- Name lookup when the framework hides the SSID ---------------------- */

    private String knownName, knownLink;
    private int knownId = Integer.MIN_VALUE;
    private boolean looking;

    /**
     * Returns a name at once from the cache or a saved configuration; otherwise it may start a
     * background lookup and returns null, and rebuild() shows plain "Connected" until the answer
     * arrives.
     */
    private String slowName(WifiInfo info) {
        int id = info != null ? info.getNetworkId() : -1;
        // A cache hit needs both a stored name and the same network id, so a change of network
        // forces a new lookup.
        if (knownName != null && id == knownId) return knownName;
        // knownLink is cleared too, so a link description from another network is never shown.
        knownName = knownLink = null;
        knownId = id;
        /* A saved network gives its name by network id. */
        if (id != -1) try {
            List<WifiConfiguration> cfgs = wifi.getConfiguredNetworks();
            if (cfgs != null) for (WifiConfiguration c : cfgs)
                if (c.networkId == id) return knownName = unquote(c.SSID);
        } catch (SecurityException ignored) {}
        /* Otherwise read the Wi-Fi service dump, one lookup at a time, off
         * the main thread, and rebuild once it answers. */
        if (!looking && Compat.granted(act, Manifest.permission.DUMP)) {
            looking = true;
            new Thread(() -> {
                String[] got = fromReport();
                // Fields are changed only on the UI thread; looking is cleared even when the
                // lookup failed, so a later rebuild may try again.
                act.runOnUiThread(() -> {
                    looking = false;
                    if (got != null) {
                        knownName = got[0];
                        knownLink = got[1];
                        // The rebuilt status calls slowName() again, which now hits the cache
                        // because knownId was set before the thread started, so this does not
                        // loop.
                        if (isOpen()) rebuild();
                    }
                });
            }, "wifi-name").start();
        }
        return null;
    }

    /**
     * Reads the Wi-Fi service dump line by line and returns the first line whose SSID is real, as
     * name and a band plus link-speed text; group 1 is the SSID without quotes, group 2 the link
     * speed and group 3 the frequency.
     */
    private static String[] fromReport() {
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(
                "mWifiInfo SSID: \"?(.*?)\"?, BSSID.*?Link speed: (\\d+)Mbps.*?Frequency: (\\d+)MHz");
        try {
            // ServiceManager is not in the public SDK, so it is reached by reflection; any failure
            // in this method ends in the catch and a null result.
            Object svc = Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class).invoke(null, "wifi");
            if (!(svc instanceof android.os.IBinder)) return null;
            android.os.ParcelFileDescriptor[] pipe = android.os.ParcelFileDescriptor.createPipe();
            ((android.os.IBinder) svc).dumpAsync(pipe[1].getFileDescriptor(), new String[]{});
            pipe[1].close();
            try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(
                    new android.os.ParcelFileDescriptor.AutoCloseInputStream(pipe[0])))) {
                String line;
                while ((line = r.readLine()) != null) {
                    java.util.regex.Matcher m = p.matcher(line);
                    if (m.find() && !m.group(1).isEmpty() && !"<unknown ssid>".equals(m.group(1))) {
                        // Band from frequency: 2412 MHz gives "2.4 GHz", 5180 gives "5 GHz", 5955
                        // gives "6 GHz"; with link speed 866 the text reads "5 GHz  ·  866 Mbps
                        // link".
                        int mhz = Integer.parseInt(m.group(3));
                        return new String[]{m.group(1),
                                (mhz >= 5900 ? "6 GHz" : mhz >= 4900 ? "5 GHz" : "2.4 GHz")
                                + "  ·  " + m.group(2) + " Mbps link"};
                    }
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** The connected network's SSID from the active network's legacy info,
     * when that network is Wi-Fi. */
    private static String legacyName(ConnectivityManager cm) {
        // Returns null when there is no connectivity service, no active network or an active
        // network that is not Wi-Fi.
        if (cm == null) return null;
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI)
            return unquote(ni.getExtraInfo());
        return null;
    }

    /* --- Connection quality: ping and a two-way bulk measurement ---------- */

    private String speedText = "";
    private TextView speedLabel;
    private SpeedTest speed;

    /**
     * Builds a tappable row with title and an optional right-hand label; hi gives it the same tint
     * as a connected network row, and an empty tag adds no label.
     */
    private Pad action(String title, String tag, boolean hi, Runnable go) {
        Pad row = new Pad(act, null, 14, 0f);
        row.plainColor = hi ? 0x2630D158 : 0x14FFFFFF;
        row.edgeLight = false;
        row.focusScale = 1.03f;
        // The "action:" prefix keeps these tags apart from SSID tags during focus restore.
        row.setTag("action:" + title);
        LinearLayout line = new LinearLayout(act);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(dp(14), 0, dp(12), 0);
        TextView t = row.tint(Ui.text(act, 13, Ui.semibold, Color.WHITE), 1f);
        t.setText(title);
        t.setEllipsize(TextUtils.TruncateAt.END);
        line.addView(t, new LinearLayout.LayoutParams(0, -2, 1f));
        if (!tag.isEmpty()) {
            TextView tagLabel = row.tint(Ui.caps(act, 6.5f, Color.WHITE, 0.2f), 1f);
            tagLabel.setShadowLayer(0, 0, 0, 0);
            tagLabel.setText(tag);
            line.addView(tagLabel);
        }
        row.addView(line, new FrameLayout.LayoutParams(-1, -1));
        row.onClick = go;
        return row;
    }

    private Pad speedRow() {
        // A single space instead of an empty string so action() still creates the label that
        // findTag() restyles.
        String idle = speedText.isEmpty() ? " " : speedText;
        Pad row = action("Test speed", idle, false, this::runSpeed);
        // Replaces the title-based tag with a fixed one used to restore focus after rebuilds.
        row.setTag("action:speed");
        /* Restyle the caps tag label as the result readout. */
        TextView value = findTag(row);
        if (value != null) {
            value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
            value.setTypeface(Ui.semibold);
            value.setLetterSpacing(0f);
            /* Kept so results update the row in place. */
            speedLabel = value;
        }
        return row;
    }

    private void runSpeed() {
        // Only one test runs at a time; speed goes back to null when the final callback arrives.
        if (speed != null) return;
        SpeedTest test = speed = new SpeedTest();
        showSpeed("Measuring…");
        // Each progress callback hops to the UI thread before touching views; a negative ms is
        // shown as "No connection".
        new Thread(() -> test.run((kind, ms, down, up, done) -> act.runOnUiThread(() -> {
            String ping = ms >= 0 ? "  ·  " + ms + " ms" : "";
            String line;
            // Final example: ms 12, down 245.3, up 38.27 gives "↓ 245   ↑ 38.3 Mbps  ·  12 ms".
            if (done) {
                line = ms >= 0
                        ? "↓ " + mbps(down) + "   ↑ " + mbps(up) + " Mbps" + ping : "No connection";
            } else if (kind.equals("ping")) {
                line = ms >= 0 ? "Ping " + ms + " ms" : "No connection";
            } else {
                line = kind.equals("down")
                        ? "↓ " + mbps(down) + " Mbps"
                        : "↓ " + mbps(down) + "   ↑ " + mbps(up) + " Mbps";
            }
            showSpeed(line);
            if (done) speed = null;
        })), "speed-test").start();
    }

    /**
     * From 100 up the value is rounded to a whole number; below that one decimal with Locale.ROOT,
     * so the separator is always a dot, as 38.27 becomes "38.3".
     */
    private static String mbps(double m) {
        return m >= 100 ? String.valueOf(Math.round(m)) : String.format(Locale.ROOT, "%.1f", m);
    }

    /**
     * Stores the text for later rebuilds and updates the live label when one exists.
     */
    private void showSpeed(String s) {
        speedText = s;
        if (speedLabel != null) speedLabel.setText(s);
    }

    /** The last text view with wide letter spacing: the caps tag label at
     * the end of an action line. */
    private static TextView findTag(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                TextView hit = findTag(g.getChildAt(i));
                if (hit != null) return hit;
            }
            return null;
        }
        return v instanceof TextView && ((TextView) v).getLetterSpacing() > 0.1f
                ? (TextView) v : null;
    }

    /** Signal strength as three arcs over a dot. */
    static final class Signal extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        private final Pad host;
        private final int level;

        Signal(Context c, Pad host, int level) {
            super(c);
            this.host = host;
            this.level = level;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(dpf(1.6f));
        }

        @Override protected void onDraw(Canvas canvas) {
            // Arcs share a centre on the bottom middle; radii are 0.32, 0.64 and 0.96 of the
            // height, about 4.5, 9 and 13.4 dp for a 14 dp view.
            float cx = getWidth() / 2f, base = getHeight() - dpf(1.5f);
            for (int bar = 1; bar <= 3; bar++) {
                float r = getHeight() * (0.32f * bar);
                box.set(cx - r, base - r, cx + r, base + r);
                paint.setStyle(Paint.Style.STROKE);
                // An arc is at full strength when level reaches its number, so level 0 dims all
                // three and level 3 lights all.
                paint.setColor(host.content(level >= bar ? 1f : 0.25f));
                // The sweep from 225 to 315 degrees is the upward quarter, since canvas angles run
                // clockwise from three o'clock.
                canvas.drawArc(box, 225, 90, false, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(host.content(1f));
            canvas.drawCircle(cx, base - dpf(0.5f), dpf(1.4f), paint);
        }
    }

    private void flip() {
        boolean on = wifi.isWifiEnabled();
        // setWifiEnabled returns false when the system refuses, as recent Android versions do for
        // ordinary apps.
        boolean ok = wifi.setWifiEnabled(!on);   // refused: fall back to system settings
        if (!ok) {
            host.openSettings(new Intent(Settings.ACTION_WIFI_SETTINGS));
            return;
        }
        // A provisional status that the next rebuild replaces.
        status.setText(!on ? "Turning on…" : "Turning off…");
        /* The WIFI_STATE broadcast we registered rebuilds with the real state. */
    }

    /**
     * Order matters: a saved network rejoins by id before any security check, and EAP networks go
     * to settings before the open check.
     */
    private void choose(Net n) {
        if (n.connected) {
            wifi.disconnect();
            host.hud(R.drawable.ic_wifi, "Disconnected from " + n.ssid);
            return;
        }
        if (n.configId >= 0) {
            connect(n.configId, n.ssid);
            return;
        }
        if (n.caps != null && n.caps.contains("EAP")) {
            host.openSettings(new Intent(Settings.ACTION_WIFI_SETTINGS));
            return;
        }
        if (n.open()) {
            WifiConfiguration cfg = new WifiConfiguration();
            // WifiConfiguration expects a plain-text SSID wrapped in double quotes.
            cfg.SSID = "\"" + n.ssid + "\"";
            cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // addNetwork returns -1 on failure, which connect() reports as a failed join.
            connect(wifi.addNetwork(cfg), n.ssid);
            return;
        }
        joinSsid = n.ssid;
        joinLabel.setText(("Password for " + n.ssid).toUpperCase(Locale.getDefault()));
        password.setText("");
        join.setVisibility(VISIBLE);
        password.requestFocus();
        InputMethodManager imm = Compat.svc(act, InputMethodManager.class);
        // Posted so the keyboard is requested after the field has taken focus; an immediate
        // request can be ignored.
        password.post(() -> imm.showSoftInput(password, InputMethodManager.SHOW_IMPLICIT));
    }

    private void joinWithPassword() {
        String pw = password.getText().toString();
        // Seven characters are rejected, eight accepted; a missing target SSID shows the same
        // message.
        if (joinSsid == null || pw.length() < 8) {
            /* WPA passwords are at least 8 characters. */
            host.hud(R.drawable.ic_info, "Wi-Fi passwords are at least 8 characters");
            return;
        }
        WifiConfiguration cfg = new WifiConfiguration();
        cfg.SSID = "\"" + joinSsid + "\"";
        // A quoted preSharedKey is read as a passphrase rather than a hex key.
        cfg.preSharedKey = "\"" + pw + "\"";
        cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        int id = wifi.addNetwork(cfg);
        hideKeyboard();
        join.setVisibility(GONE);
        connect(id, joinSsid);
    }

    private void connect(int id, String name) {
        // Short-circuit keeps enableNetwork from being called with -1; passing true asks the
        // system to connect to this network now.
        boolean ok = id >= 0 && wifi.enableNetwork(id, true);
        if (ok) {
            wifi.reconnect();
            status.setText("Connecting to " + name + "…");
            host.hud(R.drawable.ic_wifi, "Joining " + name);
        } else {
            host.hud(R.drawable.ic_info, "Couldn't join " + name);
        }
    }

    private void hideKeyboard() {
        // Uses the password field's window token, which exists only while the field is attached.
        Compat.svc(act, InputMethodManager.class).hideSoftInputFromWindow(password.getWindowToken(), 0);
    }
}
