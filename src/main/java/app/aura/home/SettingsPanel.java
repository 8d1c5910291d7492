/*
 * Runs the settings overlay that sits over the home screen: a glass-backed panel with a heading
 * column on the left and a scrolling column of focusable rows on the right. The string page
 * selects which rows build() lays out, and the empty string is the top-level menu. Each row
 * carries a tag, so focus can be kept across a rebuild and Back can land on the row a page was
 * opened from. Row actions change preferences or system settings, tell the Host through applied()
 * what to rebind, and then rebuild. Slow work runs on its own thread and posts its result back to
 * the UI thread, where this panel's state fields are updated.
 */
package app.aura.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

// Settings: a panel drawn over the home screen rather than a separate
// activity. Every entry is a focusable row of our own.
final class SettingsPanel {

  /**
   * Callbacks into the owning screen. The panel reads the app list and the backdrop from it, shows
   * short notices through hud with an icon resource, and hands intents to open with a view to
   * anchor them.
   */
  interface Host {
    List<AppRepo.App> apps();
    Backdrop backdrop();
    void hud(int icon, String text);
    void open(Intent i, View anchor);
    // A setting changed; the tag tells the caller what kind of change it was,
    // so it knows what to rebind.
    void applied(String what);
  }

  private final Activity act;
  private final Host host;
  final FrameLayout panel;
  private final TextView title, note;
  private final ScrollView scroll;
  private final EditText city;
  /**
   * Name of the page build() lays out, with empty meaning the top level. Worker callbacks also
   * read it, so they rebuild only while the user is still on their page.
   */
  private String page = "";
  /**
   * Id of the photo waiting for its second OK, or null when none is waiting. confirmClear plays
   * the same part for Remove all.
   */
  private String confirmPhoto;
  private boolean confirmClear;
  /**
   * The phone receiver started by openDrop. It is null again after stopDrop.
   */
  private Drop drop;
  /**
   * Built once per openDrop. Because it is re-added to rows each time the drop page is rebuilt,
   * its text, meter and thumbnails survive build()'s removeAllViews.
   */
  private View dropCard;
  private TextView dropTitle, dropSub;
  private LinearLayout dropThumbs;
  private HomeActivity.Meter dropMeter;

  // The three system animation scales, always set together.
  private static final String[] ANIM_KEYS = {
      "window_animation_scale", "transition_animation_scale", "animator_duration_scale",
  };

  // Aura's own updater.
  private Updater.Release release;
  /**
   * While a check or download is running, the Check again row is hidden. The install row appears
   * only in the available and downloading states.
   */
  private String updateState = "";   // "", "checking", "latest", "available", "downloading", "error"
  /**
   * Holds the download progress while downloading, or the sentence shown as the note in the error
   * state.
   */
  private String updateNote = "";

  // Setting up the extras through the TV's network debugging.
  private String adbState = "";  // "", "asking", "denied", "failed", "ok", "off", "open"
  /**
   * Progress or result of the last setup run. When it is empty, buildTv loads it from the device
   * prefs.
   */
  private String setupNote = "";
  /**
   * Keeps a second setup thread from starting, and makes Connect ignore presses while steps run.
   */
  private boolean setupRunning;
  /**
   * Set by the first OK on Turn network debugging off. The second OK acts.
   */
  private boolean confirmAdbOff;

  // Private DNS: what was measured from this TV, and which hosts block ads.
  // A custom hostname is typed into the city field.
  private final java.util.Map<String, Long> probed = new java.util.HashMap<>();
  /**
   * probed maps a hostname to its measured round trip in ms, with -1 for a host that did not
   * answer. blocksAds holds the hosts whose probe reported blocking. Both last only as long as
   * this panel object.
   */
  private final java.util.Set<String> blocksAds = new java.util.HashSet<>();
  /**
   * Non-null while checkShield runs. It replaces the Block ads value, and it makes pickFilter and
   * toggleShield ignore presses.
   */
  private String shieldNote;
  /**
   * True while findFastest is measuring. A second press is ignored until then.
   */
  private boolean probing;
  /**
   * Chooses what OK in the shared text field does: "dns" sets a custom host, "profile" adds a
   * profile, and anything else looks up a city.
   */
  private String inputFor = "city";
  /**
   * Tag of the form "pr:del:<id>" for the profile removal awaiting its second OK. confirmKey holds
   * a "key:<id>" tag in the same way.
   */
  private String confirmProfile;
  private String confirmKey;
  /**
   * True while HomeKeys is capturing the next button pressed on the remote.
   */
  private boolean teachingKey;
  private int[] newKey;     // the button just taught, asking for its app

  // Rebuilds the wallpaper page while flyovers are still on their way.
  private final Runnable flyoverTick = () -> {
    // Checks the page as well, because the callback can fire after the user has moved to another
    // page or closed the panel.
    if (isOpen() && page.equals("wallpaper")) build();
  };

  /**
   * Builds the whole view tree once: a full-size glass layer, the heading column, and a body
   * holding the text field above the scrolling rows. The panel starts hidden; open() fills the
   * rows and reveals it.
   */
  SettingsPanel(Activity act, Host host) {
    this.act = act;
    this.host = host;

    panel = HomeActivity.flat(act);
    GlassFrame back = new GlassFrame(act, host.backdrop(), 0f, 0.5f);
    back.edgeLight = false;
    panel.addView(back, new FrameLayout.LayoutParams(-1, -1));

    LinearLayout head = new LinearLayout(act);
    head.setOrientation(LinearLayout.VERTICAL);

    TextView kicker = Ui.caps(act, 8, 0x99ffffff, 0.30f);
    kicker.setText("AURA");
    head.addView(kicker);

    title = Ui.text(act, 52, Ui.heavy, 0xffffffff);
    title.setIncludeFontPadding(true);
    title.setLetterSpacing(-0.04f);
    head.addView(title, lp(0, 4));

    note = Ui.text(act, 12.5f, Ui.regular, 0xa6ffffff);
    note.setSingleLine(false);
    note.setMaxLines(4);
    note.setMaxWidth(Ui.dp(280));
    note.setLineSpacing(Ui.dpf(3), 1f);
    head.addView(note, lp(0, 12));

    // The heading column is 300dp wide, vertically centred and placed 112dp from the start edge,
    // leaving the right side to the body.
    FrameLayout.LayoutParams hl = new FrameLayout.LayoutParams(
        Ui.dp(300), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL);
    hl.leftMargin = Ui.dp(112);
    panel.addView(head, hl);

    LinearLayout body = new LinearLayout(act);
    body.setOrientation(LinearLayout.VERTICAL);

    // A single EditText serves three inputs (a city, a custom DNS host and a profile name),
    // switched by inputFor. It stays GONE until one of the ask methods shows it.
    city = new EditText(act);
    city.setSingleLine(true);
    city.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    city.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    city.setHint("Type a city, then OK");
    city.setTextColor(0xffffffff);
    city.setHintTextColor(0x66ffffff);
    city.setTextSize(13);
    city.setTypeface(Ui.medium);
    city.setPadding(Ui.dp(14), Ui.dp(8), Ui.dp(14), Ui.dp(8));
    GradientDrawable cb = new GradientDrawable();
    cb.setColor(0x1fffffff);
    cb.setCornerRadius(Ui.dpf(14));
    cb.setStroke(Math.max(1, Ui.hair()), 0x40ffffff);
    city.setBackground(cb);
    city.setVisibility(View.GONE);
    // Fires on the keyboard's action key. Returning true consumes the event. With empty text,
    // setCustomDns and findCity return at once and leave the field showing, while addProfile hides
    // it and rebuilds.
    city.setOnEditorActionListener((v, a, e) -> {
      if ("dns".equals(inputFor)) setCustomDns(city.getText().toString().trim());
      else if ("profile".equals(inputFor)) addProfile(city.getText().toString().trim());
      else findCity(city.getText().toString().trim());
      return true;
    });
    // Fixed at 40dp high and full width, above the scroll area.
    body.addView(city, new LinearLayout.LayoutParams(-1, Ui.dp(40)));

    scroll = new ScrollView(act);
    scroll.setVerticalScrollBarEnabled(false);
    // Rows crossing the viewport edges ease out instead of slicing off hard.
    scroll.setVerticalFadingEdgeEnabled(true);
    scroll.setFadingEdgeLength(Ui.dp(24));
    scroll.setClipToPadding(false);
    scroll.setPadding(Ui.dp(14), Ui.dp(8), Ui.dp(14), Ui.dp(8));
    // The focused row grows, so it must not be clipped.
    scroll.setClipChildren(false);
    // rows is final but declared below the constructor. Java allows it to be assigned here
    // wherever the declaration sits.
    rows = new LinearLayout(act);
    rows.setOrientation(LinearLayout.VERTICAL);
    rows.setClipChildren(false);
    scroll.addView(rows, new FrameLayout.LayoutParams(-1, -2));
    // With zero height and weight 1, the scroll view takes whatever height the text field leaves
    // in the body.
    body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

    // The body is a fixed 424 by 532dp box, vertically centred and 78dp from the end edge.
    FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(
        Ui.dp(424), Ui.dp(532), Gravity.END | Gravity.CENTER_VERTICAL);
    bl.rightMargin = Ui.dp(78);
    panel.addView(body, bl);
    panel.setVisibility(View.GONE);
  }

  /**
   * Every row added by add(), and the drop card, is a direct child of this layout. focusedTag and
   * focusTag rely on that.
   */
  private final LinearLayout rows;

  /**
   * This includes the fade-out: close() sets GONE only when its 200 ms animation ends, so isOpen
   * stays true during that time.
   */
  boolean isOpen() { return panel.getVisibility() == View.VISIBLE; }

  /**
   * Always starts at the top level, so the previously viewed page does not reappear.
   */
  void open() {
    page = "";
    build();
    panel.setVisibility(View.VISIBLE);
    panel.setAlpha(0f);
    panel.animate().alpha(1f)
        .setStartDelay(0)
        .setDuration(260).setInterpolator(Ui.SOFT).start();
    // Requested after the panel is made visible, since a view under a GONE parent cannot take
    // focus. Alpha 0 does not stop focus.
    if (rows.getChildCount() > 0) rows.getChildAt(0).requestFocus();
  }

  // Open straight onto a page.
  void show(String startPage) {
    // Builds the given page and focuses its first focusable row. Unlike open(), it leaves the
    // panel's visibility and alpha as they are.
    go(startPage);
  }

  // Rebuilds the open page in place; build() keeps focus on the focused row.
  void refresh() {
    if (isOpen()) build();
  }

  /**
   * Stops the phone receiver and any key capture before fading out, so neither keeps running
   * behind a hidden panel.
   */
  void close() {
    stopDrop();
    // Leaving the panel mid-capture stops the key capture too.
    if (teachingKey || newKey != null) {
      teachingKey = false;
      newKey = null;
      HomeKeys.stopTeaching();
    }
    hideKeyboard();
    panel.animate().alpha(0f).setStartDelay(0).setDuration(200).setInterpolator(Ui.SOFT)
        .withEndAction(() -> panel.setVisibility(View.GONE)).start();
  }

  // Back walks up the pages before it leaves the panel.
  boolean back() {
    // An open text field is the first thing Back dismisses. Nothing typed is applied, and the page
    // is rebuilt around the closed field.
    if (city.getVisibility() == View.VISIBLE) {
      city.setVisibility(View.GONE);
      hideKeyboard();
      build();
      return true;
    }
    // go("drop") only rebuilds the page. The receiver and card created by openDrop are reused,
    // because the receiver is stopped only when Back leaves the drop page itself.
    if (page.equals("photos")) {
      // Removing a photo asks twice; Back backs out of the question too.
      confirmPhoto = null;
      go("drop");
      focusTag("photos");
      return true;
    }
    if (page.equals("widgets")) {
      go("home");
      focusTag("widgets");
      return true;
    }
    if (page.equals("keys")) {
      // A pending capture is cancelled first.
      if (newKey != null || teachingKey) {
        newKey = null;
        teachingKey = false;
        HomeKeys.stopTeaching();
        build();
        focusTag("keys:add");
      } else {
        go("home");
        focusTag("keys");
      }
      return true;
    }
    // Any other sub-page returns to the top level, focusing the row whose tag equals the page
    // name.
    if (!page.isEmpty()) {
      String left = page;
      // Leaving the drop page stops the receiver. Coming back to it from the photos page does not.
      if (left.equals("drop")) stopDrop();
      page = "";
      build();
      // Land back on the row the page was opened from ("apps" is the "hidden" row).
      focusTag(left.equals("apps") ? "hidden" : left);
      return true;
    }
    // false tells the caller that Back was not used at the top level, so it can act on it itself.
    return false;
  }

  /**
   * build() may first restore focus to a row that keeps the same tag on the new page. The loop
   * then moves focus to the first focusable row regardless.
   */
  private void go(String where) {
    page = where;
    build();
    for (int i = 0; i < rows.getChildCount(); i++)
      if (rows.getChildAt(i).isFocusable()) { rows.getChildAt(i).requestFocus(); break; }
  }

  /**
   * Rebuilds the current page's rows from scratch. The focused row's tag is read before clearing,
   * and the matching new row is focused at the end. Each branch sets the title and note and then
   * adds rows; any page name that is not matched gets the top-level menu.
   */
  private void build() {
    String keep = focusedTag();
    // This also detaches the drop card, which the drop branch adds back.
    rows.removeAllViews();
    // The updates page has room for the release notes.
    note.setMaxLines(page.equals("updates") ? 10 : 4);
    if (page.equals("apps")) {
      Ui.fit(title, "Apps", Ui.dp(300), 52, 30);
      note.setText("Hidden apps leave your grid. They stay installed, and you can bring them back here.");
      // Hidden TV inputs first, then the apps.
      android.media.tv.TvInputManager tvim =
          (android.media.tv.TvInputManager) act.getSystemService(Context.TV_INPUT_SERVICE);
      // Hidden keys starting with "input:" are TV inputs, and the six characters of that prefix
      // are cut off to get the input id. A missing TvInputManager or an unknown id falls back to a
      // generic label.
      for (String key : Prefs.hidden(act)) {
        if (!key.startsWith("input:")) continue;
        String id = key.substring(6);
        android.media.tv.TvInputInfo in = tvim == null ? null : tvim.getTvInputInfo(id);
        add(in != null ? String.valueOf(in.loadLabel(act)) : "An input", "Hidden · OK shows it", key, () -> {
          Prefs.hide(act, key, false);
          host.applied("inputs");
          build();
        });
      }
      // Every app is listed. Each press flips the app's package in or out of the hidden set,
      // reading the state again at press time rather than from the label.
      for (AppRepo.App a : host.apps()) {
        boolean hidden = Prefs.hidden(act).contains(a.pkg);
        add(a.label, hidden ? "Hidden" : "Shown", "app:" + a.pkg, () -> {
          Prefs.hide(act, a.pkg, !Prefs.hidden(act).contains(a.pkg));
          host.applied("apps");
          build();
        });
      }
    } else if (page.equals("home")) {
      Ui.fit(title, "Home screen", Ui.dp(300), 52, 30);
      note.setText("How your apps look and what moves on the home screen.");
      // ix is -1 when the stored style is not in TILE_STYLES. max(0, ix) then shows the first
      // name, and the next press picks index 1. With three styles and ix 2, the next is (2 + 1) %
      // 3 = 0, wrapping to the start.
      int ix = Arrays.asList(Prefs.TILE_STYLES).indexOf(Prefs.tileStyle(act));
      add("Tiles", Prefs.TILE_NAMES[Math.max(0, ix)], "tiles", () -> {
        String next = Prefs.TILE_STYLES[(Math.max(0, ix) + 1) % Prefs.TILE_STYLES.length];
        Prefs.of(act).edit().putString("set_tile_style", next).apply();
        host.applied("tiles");
        build();
        focusTag("tiles");
      });
      toggle("App names", "set_names_always", "Always", "On focus", "names");
      int shown = Prefs.hiddenWidgets(act).size();
      // The summary counts shown widgets out of three. With one hidden it reads "2 of 3 shown".
      add("Widgets", shown == 0 ? "All shown" : (3 - shown) + " of 3 shown", "widgets", () -> go("widgets"));
      toggle("Top Shelf", "set_top_shelf", "On", "Off", "shelf");
      toggle("Parallax icons", "set_parallax", "On", "Off", "parallax");
      toggle("Live picture on input tiles", "set_input_preview", "On", "Off", "inputs");
      // When the remote lags noticeably, the summary says by how much.
      int lag = Prefs.device(act).getInt("keys_lag", 0);
      add("Home button in apps", HomeKeys.on(act)
              ? ("Twice: switcher · hold: Control Center" + (lag >= 150
                  ? " · remote " + lag + " ms late" : ""))
              : "Off",
          "homekeys", () -> {
        // When HomeKeys.set returns false, the user is sent to the system accessibility settings
        // and the page is not rebuilt.
        if (!HomeKeys.set(act, !HomeKeys.on(act))) {
          host.open(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS), panel);
          return;
        }
        build();
        focusTag("homekeys");
      });
      // Offered on Android 11 and later only.
      if (Build.VERSION.SDK_INT >= 30 && HomeKeys.on(act)) {
        // Also requires the Home button feature to be on. The notice tells the user which way it
        // went after the flip.
        add("Pictures in the switcher", Previews.on(act) ? "Apps as you left them" : "Off",
            "previews", () -> {
          Previews.set(act, !Previews.on(act));
          host.hud(R.drawable.ic_check, Previews.on(act)
              ? "Kept only on this TV, two days at most"
              : "Pictures deleted");
          build();
          focusTag("previews");
        });
      }
      if (HomeKeys.on(act)) {
        // The wording follows the count: 1 gives "1 button with an app", and 2 gives "2 buttons
        // with apps".
        int given = HomeKeys.keys(act).size();
        add("Remote buttons", given == 0 ? "Give a button an app"
                : (given + (given == 1 ? " button with an app" : " buttons with apps")),
            "keys", () -> go("keys"));
      }
    } else if (page.equals("profiles")) {
      Ui.fit(title, "Profiles", Ui.dp(300), 52, 30);
      note.setText("Everyone gets their own app order, folders, tiles, widgets "
          + "and wallpaper. OK switches to a profile.");
      String current = Profiles.current(act);
      for (Profiles.Profile p : Profiles.all(act)) {
        add(p.name, p.id.equals(current) ? "In use" : "Switch", "pr:" + p.id, () -> {
          // Pressing the profile already in use does nothing.
          if (p.id.equals(Profiles.current(act))) return;
          Profiles.use(act, p.id);
          host.hud(R.drawable.ic_check, "Hello, " + p.name);
          host.applied("profile");
        });
      }
      // The add row appears only below Profiles.MAX. addProfile still handles a null result from
      // Profiles.add.
      if (Profiles.all(act).size() < Profiles.MAX) add("Add a profile", "Type a name", "pr:add", this::askProfile);
      // Every profile except the one with id "main" gets a remove row. The first OK arms
      // confirmProfile and rebuilds to show "Press OK again"; the second OK removes.
      for (Profiles.Profile p : Profiles.all(act)) {
        if ("main".equals(p.id)) continue;
        add("Remove " + p.name, ("pr:del:" + p.id).equals(confirmProfile)
                ? "Press OK again" : "", "pr:del:" + p.id, () -> {
          String t = "pr:del:" + p.id;
          if (!t.equals(confirmProfile)) { confirmProfile = t; build(); return; }
          confirmProfile = null;
          // Removing the profile in use reports "profile" to the host so it can rebind. Otherwise
          // the page is rebuilt and focus moves to the current profile's row.
          boolean was = p.id.equals(Profiles.current(act));
          Profiles.remove(act, p.id);
          host.hud(R.drawable.ic_check, p.name + " removed");
          if (was) host.applied("profile");
          else { build(); focusTag("pr:" + Profiles.current(act)); }
        });
      }
    } else if (page.equals("widgets")) {
      Ui.fit(title, "Widgets", Ui.dp(300), 52, 30);
      note.setText("Hide the ones you don't use and the rest widen to fill the row. "
          + "Holding OK on a widget moves or hides it too.");
      java.util.Set<String> off = Prefs.hiddenWidgets(act);
      // In the order they are shown.
      for (int which : Prefs.widgetOrder(act)) {
        String id = HomeActivity.WIDGET_IDS[which];
        add(HomeActivity.WIDGET_NAMES[which], off.contains(id) ? "Hidden" : "Shown",
            "w:" + id, () -> {
          boolean h = !Prefs.hiddenWidgets(act).contains(id);
          // Hiding is refused when it would leave no widget shown. With three ids and two already
          // hidden, 2 >= 3 - 1 blocks the third.
          if (h && Prefs.hiddenWidgets(act).size() >= HomeActivity.WIDGET_IDS.length - 1) {
            host.hud(R.drawable.ic_info, "Keep at least one widget");
            return;
          }
          Prefs.hideWidget(act, id, h);
          host.applied("widgets");
          build();
        });
      }
      toggle("Stack pages", "set_stack_auto", "Turn on their own", "Stay put", "stack");
      add("Original order", "", "w:reset", () -> {
        // Puts the indexes back to 0, 1, 2.
        Prefs.setWidgetOrder(act, Arrays.asList(0, 1, 2));
        host.applied("widgets");
        build();
      });
    } else if (page.equals("shield")) {
      Ui.fit(title, "Block ads", Ui.dp(300), 52, 30);
      note.setText("Ad and tracker servers get no answer, in every app at once. "
          + "Pick a filter, or find the fastest one from this TV.");
      // While a check runs, its note replaces the On or Off value.
      String state = shieldNote != null ? shieldNote : (Shield.on(act) ? "On" : "Off");
      add("Block ads", state, "shield:on", this::toggleShield);
      String current = Shield.host(act);
      // custom starts true and is cleared when the current host matches a listed filter. Each
      // filter row uses f[0] as the hostname, f[1] as the display name and f[2] as the value shown
      // before any measurement.
      boolean custom = true;
      for (String[] f : Shield.FILTERS) {
        if (f[0].equals(current)) custom = false;
        add(f[1], filterValue(f[0], f[2], current), "dns:" + f[0],
            () -> pickFilter(f[0], f[1]));
      }
      // For a custom host, the hostname serves as key, fallback and current, so the row shows "In
      // use" plus any timing.
      add("Your own DNS", custom ? filterValue(current, current, current) : "Type a hostname",
          "dns:custom", this::askDns);
      add("Find the fastest", probing ? "Measuring…" : "", "dns:probe", this::findFastest);
    } else if (page.equals("wallpaper")) {
      Ui.fit(title, "Wallpaper", Ui.dp(300), 52, 30);
      note.setText(Flyovers.supported()
          ? "Photographs that follow the sky, or pure black for OLED. The "
          + "screensaver can hang masterpieces from an open museum collection, "
          + "show the real wind over the country right now, tonight's real sky, "
          + "or Earth from the space station. Auto moves between them."
          : "Photographs that follow the sky, or pure black for OLED. The "
          + "screensaver can hang masterpieces from an open museum collection, "
          + "show the real wind over the country right now, or tonight's real "
          + "sky. Auto moves between them.");
      // The toggle reports "photos" to the host when flipped.
      toggle("Wallpaper", "set_black", "Pure black", "Photographs", "photos");
      // These only matter to the wallpaper when it is a photograph.
      if (!Prefs.on(act, "set_black")) {
        toggle("Picture of the Day", "set_daily", "On", "Off", "daily");
        toggle("Sky moments", "set_moments", "On", "Off", "moments");
      }
      // "space" is only offered where flyovers are supported.
      java.util.List<String> pool = new java.util.ArrayList<>(Arrays.asList(Prefs.SAVERS));
      if (!Flyovers.supported()) pool.remove("space");
      String saver = Prefs.saver(act);
      // The label looks the saver up by its position in the full SAVERS list. The cycle below
      // walks pool instead, which lacks "space" where flyovers are unsupported.
      add("Screensaver", Prefs.SAVER_NAMES[Arrays.asList(Prefs.SAVERS).indexOf(saver)]
          + (saver.equals("auto") ? " · by the light and weather" : ""), "set_saver", () -> {
        // Moves to the entry after the current one in pool, wrapping at the end. If the stored
        // saver is not in pool, indexOf gives -1 and the cycle goes to pool's first entry.
        String next = pool.get((pool.indexOf(Prefs.saver(act)) + 1) % pool.size());
        Prefs.of(act).edit().putString("set_saver", next).apply();
        // Choosing Earth from space switches flyovers on as well.
        if (next.equals("space") && !Prefs.on(act, "set_flyovers")) {
          Prefs.set(act, "set_flyovers", true);
          Flyovers.schedule(act);
          host.hud(R.drawable.ic_check, "Earth from space · arriving over Wi-Fi");
        }
        build();
        focusTag("set_saver");
      });
      // When the screensaver can be set from here, the row toggles it directly and the two timing
      // rows are offered. The start delay is offered only while this app's saver is chosen.
      if (Ambient.canSet(act)) {
        boolean chosen = Ambient.chosen(act);
        add("Aura as the screensaver", chosen ? "On" : "Off · another one is chosen",
            "saver:use", () -> {
          if (!Ambient.choose(act, !Ambient.chosen(act))) {
            host.hud(R.drawable.ic_info, "The TV didn't allow that change");
          }
          build();
          focusTag("saver:use");
        });
        if (chosen) {
          add("Starts after", Ambient.span(Ambient.startMs(act)), "saver:start", () -> {
            // true selects the start delay and false the switch-off delay. The current value is
            // passed in, and the rebuilt row shows Ambient.span of the new value.
            Ambient.next(act, true, Ambient.startMs(act));
            build();
            focusTag("saver:start");
          });
        }
        add("TV turns off after", Ambient.span(Ambient.offMs(act)) + " without use",
            "saver:off", () -> {
          Ambient.next(act, false, Ambient.offMs(act));
          build();
          focusTag("saver:off");
        });
      } else {
        // Without that ability, the row opens the system screensaver settings and falls back to
        // the general settings screen if opening throws.
        add("Aura as the screensaver", Ambient.chosen(act) ? "On" : "Choose it in Android's settings",
            "saver:use", () -> {
          try { host.open(new Intent("android.settings.DREAM_SETTINGS"), panel); }
          catch (RuntimeException e) { host.open(new Intent(android.provider.Settings.ACTION_SETTINGS), panel); }
        });
      }
      // If the system activity cannot be started, a notice explains instead.
      add("Preview the screensaver", "", "saver:preview", () -> {
        try {
          // The system's own way of showing whatever is set as the screensaver.
          act.startActivity(new Intent(Intent.ACTION_MAIN)
              .setClassName("com.android.systemui", "com.android.systemui.Somnambulator")
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException e) {
          host.hud(R.drawable.ic_info, "This TV can't preview it; it starts after a while of rest");
        }
      });
      if (Flyovers.supported()) {
      // Switching flyovers on schedules them, and switching them off clears them. The value shows
      // Flyovers.status.
      add("Screensaver flyovers", Flyovers.status(act), "set_flyovers", () -> {
        boolean on = !Prefs.on(act, "set_flyovers");
        Prefs.set(act, "set_flyovers", on);
        if (on) {
          Flyovers.schedule(act);
          host.hud(R.drawable.ic_check, "Earth from space · arriving over Wi-Fi");
        } else Flyovers.clear(act);
        build();
        focusTag("set_flyovers");
      });
      // While flyovers are on but not ready yet, the status row is refreshed
      // every few seconds.
      rows.removeCallbacks(flyoverTick);
      if (Prefs.on(act, "set_flyovers")
          && !Flyovers.status(act).equals("On")) {
        rows.postDelayed(flyoverTick, 3000);
      }
      }
    } else if (page.equals("updates")) {
      Ui.fit(title, "Updates", Ui.dp(300), 52, 30);
      String installed = Updater.installed(act);
      // The note follows the update state. While downloading it still shows the release notes,
      // with progress shown in the install row.
      switch (updateState) {
        case "checking": note.setText("Looking for a newer Aura on GitHub…"); break;
        case "available": case "downloading":
          note.setText("Aura " + release.version + " is out.\n\n" + release.notes);
          break;
        case "error": note.setText(updateNote); break;
        default: note.setText("You have the latest Aura. Updates come from the "
            + "project's releases on GitHub."); break;
      }
      // The installed row does nothing on OK; it is there to show the version.
      add("Installed", installed, "u:mine", () -> {});
      if (release != null && (updateState.equals("available") || updateState.equals("downloading"))) {
        // The size is shown in MB: 15728640 bytes / 1048576 gives "15.0 MB". While downloading,
        // the progress note is shown instead.
        add("Install " + release.version,
            updateState.equals("downloading") ? updateNote
                : String.format(Locale.ROOT, "%.1f MB", release.size / (1024f * 1024f)),
            "u:install", this::installUpdate);
      }
      // Check again is hidden while a check or download runs, so neither can be started twice from
      // here.
      if (!updateState.equals("checking") && !updateState.equals("downloading"))
        add("Check again", "", "u:check", this::checkUpdate);
    } else if (page.equals("drop")) {
      Ui.fit(title, "From your phone", Ui.dp(300), 52, 30);
      note.setText("Point your phone's camera at the code, then choose photos, "
          + "GIFs or apps. Photos land on your wall; an app asks here before it installs.");
      LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, Ui.dp(200));
      clp.bottomMargin = Ui.dp(8);
      // The card created by openDrop is added back on each rebuild, keeping its live progress
      // text. It takes 200dp with 8dp below it.
      rows.addView(dropCard, clp);
      toggle("Show", "set_mine_only", "Only your photos", "Everything", "photos");
      int got = Mine.count(act);
      // The photos row appears only when at least one photo is stored. It resets both
      // confirmations before opening the list.
      if (got > 0) add("Your photos", got + " on the TV", "photos",
          () -> { confirmPhoto = null; confirmClear = false; go("photos"); });
    } else if (page.equals("photos")) {
      Ui.fit(title, "Your photos", Ui.dp(300), 52, 30);
      note.setText("Everything sent from your phone. OK on one removes it, "
          + "after a second OK to be sure.");
      org.json.JSONArray list = Mine.list(act);
      for (int i = 0; i < list.length(); i++) {
        org.json.JSONObject p = list.optJSONObject(i);
        String id = p.optString("id");
        add(p.optString("title") + (p.optBoolean("gif") ? "  ·  GIF" : ""),
            id.equals(confirmPhoto) ? "Press OK again" : "Remove", "p:" + id,
            BitmapFactory.decodeFile(Mine.thumb(act, id).getPath()), () -> {
          // The first OK arms confirmPhoto and rebuilds to show "Press OK again". Pressing any
          // other photo re-arms it for that one.
          if (!id.equals(confirmPhoto)) { confirmPhoto = id; build(); return; }
          confirmPhoto = null;
          Mine.remove(act, id);
          host.applied("photos");
          build();
          // Nothing left: leave the page.
          if (Mine.count(act) == 0) { back(); return; }
          // The focused row is gone.
          if (act.getCurrentFocus() == null || act.getCurrentFocus().getParent() != rows) go("photos");
        });
      }
      // Remove all is offered only with two or more photos. It uses the same two-press
      // confirmation through confirmClear.
      if (list.length() > 1) {
        add("Remove all", confirmClear ? "Press OK again" : list.length() + " photos",
            "clear", () -> {
          if (!confirmClear) { confirmClear = true; build(); return; }
          confirmClear = false;
          Mine.clear(act);
          host.applied("photos");
          // back() on the photos page clears confirmPhoto and returns to the drop page.
          back();
        });
      }
    } else if (page.equals("tv")) {
      buildTv();
    } else if (page.equals("keys")) {
      buildKeys();
    } else {
      Ui.fit(title, "Settings", Ui.dp(300), 52, 30);
      Weather.Now wx = Weather.now(act);
      note.setText("Changes apply at once. Everything here can be undone the same way.");

      // The Home button row appears only while this app does not hold the home role. When
      // HomeRole.ask returns false, a notice explains how to choose it from the remote.
      if (!HomeRole.held(act))
      add("Home button", "Opens another home · OK to change", "role", () -> {
        if (!HomeRole.ask(act))
          host.hud(R.drawable.ic_info, "Press Home on the remote and choose Aura, then Always");
      });
      // Same clamp as the Tiles row: an unknown style shows the first tile name.
      add("Home screen", Prefs.TILE_NAMES[Math.max(0,
          Arrays.asList(Prefs.TILE_STYLES).indexOf(Prefs.tileStyle(act)))] + " tiles", "home",
          () -> go("home"));
      add("Profile", Profiles.name(act), "profiles", () -> go("profiles"));
      add("Wallpaper", Prefs.on(act, "set_black") ? "Pure black" : "Photographs",
          "wallpaper", () -> go("wallpaper"));
      int sent = Mine.count(act);
      // Once photos have arrived, the summary counts them in the singular or plural.
      add("From your phone", sent > 0 ? (sent + (sent == 1 ? " photo" : " photos"))
          : "Photos, GIFs, apps", "drop", this::openDrop);
      // Private DNS needs Android 9.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      add("Block ads", Shield.on(act) ? "On · " + Shield.name(act) : "Off", "shield",
          () -> go("shield"));
      add("Animations", animLabel(), "anim", this::cycleAnim);
      toggle("Tonight's pick", "set_picks", "On", "Off", "picks");
      toggle("Weather", "set_weather", "On", "Off", "weather");
      // geo_manual marks a city chosen by hand. Without it, the value is prefixed with "Auto ·".
      boolean pinned = Prefs.device(act).getBoolean("geo_manual", false);
      String labelled = wx != null && !wx.city.isEmpty() ? wx.city : "Not found yet";
      add("Weather city", (pinned ? "" : "Auto · ") + labelled, "city", this::askCity);
      if (pinned) add("Use my connection's city", "", "auto", () -> {
        // Clearing the timestamps makes location and weather be fetched again.
        Prefs.device(act).edit().putBoolean("geo_manual", false)
            .putLong("geo_at", 0).putLong("wx_at", 0).apply();
        host.applied("weather");
        build();
      });
      // The count covers every hidden entry, TV inputs included.
      add("Hidden apps", String.valueOf(Prefs.hidden(act).size()), "hidden",
          () -> go("apps"));

      // A pending version changes the summary to say it is ready.
      String offered = Updater.pending(act);
      add("Updates", offered != null ? "Aura " + offered + " is ready"
              : "Version " + Updater.installed(act),
          "updates", () -> {
        // Opening the page marks the release seen, reports "update" to the host, shows the page
        // and starts a fresh check.
        Updater.seen(act);
        host.applied("update");
        go("updates");
        checkUpdate();
      });
      // A red dot on the Updates row while a release is unseen.
      if (Updater.unseen(act)) {
        // The dot goes into the last child, which is the Updates row just added. The cast relies
        // on add() building rows as FrameLayouts.
        View dot = HomeActivity.redDot(act);
        dot.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(
            Ui.dp(7), Ui.dp(7), Gravity.START | Gravity.CENTER_VERTICAL);
        dlp.leftMargin = Ui.dp(5);
        ((FrameLayout) rows.getChildAt(rows.getChildCount() - 1)).addView(dot, dlp);
      }

      // The summary distinguishes a connection that the TV let in without asking.
      add("Set up on this TV", Adb.on(act) ? (Adb.unguarded(act)
              ? "Connected · open to your Wi-Fi" : "Connected") : "No computer needed",
          "tv", () -> go("tv"));
      add("Android settings", "", "android",
          () -> host.open(new Intent(android.provider.Settings.ACTION_SETTINGS), panel));
    }
    // Restores focus to the row whose tag matched before the rebuild. When keep is null, as when
    // focus was in the text field, nothing is requested here.
    if (keep != null)
      for (int i = 0; i < rows.getChildCount(); i++)
        if (keep.equals(rows.getChildAt(i).getTag())) rows.getChildAt(i).requestFocus();
  }

  // Remote buttons: press a button to teach it, then choose its app.
  private void buildKeys() {
    // The page has two states. With newKey set, it lists every app to bind the button to and
    // returns early. Otherwise it lists the bound buttons, each removable with two presses, and an
    // Add row.
    Ui.fit(title, "Remote buttons", Ui.dp(300), 52, 30);
    if (newKey != null) {
      // The second step: which app the taught button opens.
      final String id = HomeKeys.id(newKey[0], newKey[1]);
      note.setText("Which app should " + HomeKeys.keyName(id) + " open?");
      for (AppRepo.App a : host.apps())
        add(a.label, "", "ka:" + a.pkg, () -> {
          // newKey is cleared before the rebuild so the page returns to the button list, focused
          // on the new binding's row.
          HomeKeys.give(act, newKey[0], newKey[1], a.pkg);
          host.hud(R.drawable.ic_check, HomeKeys.keyName(id) + " opens " + a.label);
          newKey = null;
          build();
          focusTag("key:" + id);
        });
      return;
    }
    note.setText(teachingKey
        ? "Press the button on the remote now."
        : ("Give any button on the remote an app: a shortcut button you never "
            + "use, or a colour button. It works inside apps, and on this screen "
            + "wherever Android lets the button through."));
    // One row per binding. The first OK arms confirmKey and the second forgets the binding.
    for (java.util.Map.Entry<String, String> k : HomeKeys.keys(act).entrySet()) {
      String tag = "key:" + k.getKey();
      add(HomeKeys.keyName(k.getKey()),
          tag.equals(confirmKey) ? "Press OK again to remove" : appLabel(k.getValue()), tag,
          () -> {
        if (!tag.equals(confirmKey)) { confirmKey = tag; build(); return; }
        confirmKey = null;
        HomeKeys.forget(act, k.getKey());
        build();
        focusTag("keys:add");
      });
    }
    // While a capture is running the value prompts for the press; teachKey ignores repeat presses.
    add("Add a button", teachingKey ? "Press it now…" : "", "keys:add", this::teachKey);
  }

  /**
   * Falls back to the package name when the app is not in the host's list.
   */
  private String appLabel(String pkg) {
    for (AppRepo.App a : host.apps()) if (a.pkg.equals(pkg)) return a.label;
    return pkg;
  }

  /**
   * Starts capturing the next remote button. When HomeKeys.teach returns false, the capture could
   * not start and the notice points to the Home button feature.
   */
  private void teachKey() {
    if (teachingKey) return;
    if (!HomeKeys.teach((k, c) -> act.runOnUiThread(() -> {
      if (!teachingKey) return;     // a capture completing after it was cancelled
      teachingKey = false;
      newKey = new int[]{k, c};
      // Uses go rather than build so that focus lands on the first app row of the second step.
      if (page.equals("keys")) go("keys");
    }))) {
      host.hud(R.drawable.ic_info, "Switch on Home button in apps first");
      return;
    }
    // Set only after teach has accepted the callback, so a refused start leaves no capture
    // flagged.
    teachingKey = true;
    build();
    // The capture gives up after thirty seconds.
    rows.postDelayed(() -> {
      // The timeout acts only if teachingKey is still set, leaving alone a capture that finished
      // or was cancelled.
      if (teachingKey) {
        teachingKey = false;
        HomeKeys.stopTeaching();
        if (page.equals("keys")) build();
      }
    }, 30000);
  }

  private void buildTv() {
    // Builds the setup page. Connect is always offered, setup needs a connection, and switching
    // debugging off needs more.
    Ui.fit(title, "Set up on this TV", Ui.dp(300), 52, 30);
    note.setText(adbNote());
    add("Connect", adbState.equals("asking") ? "Waiting for you…"
            : (Adb.on(act) ? "Connected" : "Not connected"),
        "adb:connect", this::adbConnect);
    // Empty on first view, so the last saved result is loaded.
    if (setupNote.isEmpty()) setupNote = Prefs.device(act).getString("setup_note", "");
    // Before any run, the value counts the extras that setup has steps for.
    if (Adb.on(act)) add("Switch everything on",
        setupNote.isEmpty() ? Adb.setup(act).length + " extras" : setupNote,
        "adb:setup", this::adbSetup);
    // The off row needs all three: a connection, the unguarded mark, and the WRITE_SECURE_SETTINGS
    // grant that adbOff uses to write adb_enabled.
    if (Adb.on(act) && Adb.unguarded(act) && Compat.granted(act, "android.permission.WRITE_SECURE_SETTINGS")) {
      // Offered when the TV let Aura in without asking.
      add("Turn network debugging off", confirmAdbOff ? "Press OK again" : "Closes the open door", "adb:off", this::adbOff);
    }
    // If opening the developer settings throws, the general settings screen is opened instead.
    add("Developer options", "Network debugging is here", "adb:dev", () -> {
      try { host.open(new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), panel); }
      catch (RuntimeException e) { host.open(new Intent(android.provider.Settings.ACTION_SETTINGS), panel); }
    });
  }

  /**
   * A row for a boolean pref. The key doubles as the row tag so focus returns to it after the
   * rebuild, and what is passed on to applied.
   */
  private void toggle(String label, String key, String onText, String offText, String what) {
    add(label, Prefs.on(act, key) ? onText : offText, key, () -> {
      Prefs.set(act, key, !Prefs.on(act, key));
      host.applied(what);
      build();
      focusTag(key);
    });
  }

  /**
   * Focuses the row with this tag. If several rows shared it the last would win; with no match,
   * focus is left where it is.
   */
  private void focusTag(String tag) {
    for (int i = 0; i < rows.getChildCount(); i++)
      if (tag.equals(rows.getChildAt(i).getTag())) rows.getChildAt(i).requestFocus();
  }

  // --- Animations --------------------------------------------------------

  // The animator scale stands for all three, since they are set together.
  private float animScale() {
    // When the setting is missing, the scale reads as 1, shown as Normal.
    return android.provider.Settings.Global.getFloat(act.getContentResolver(),
        "animator_duration_scale", 1f);
  }

  private String animLabel() {
    float s = animScale();
    // Scale 0 reads Off, 0.5 Fast, 1 Normal and 1.5 Slow. The bands are split at 0.75 and 1.25.
    return s <= 0 ? "Off" : s < 0.75f ? "Fast" : s > 1.25f ? "Slow" : "Normal";
  }

  private void cycleAnim() {
    // Uses the same permission check as ad blocking before writing global settings.
    if (!Shield.allowed(act)) {
      host.hud(R.drawable.ic_info, "Run setup-aura.ps1 once to let Aura change this");
      return;
    }
    // Normal or slow goes to fast, fast goes to off, off back to normal.
    float s = animScale();
    // 1.0 or 1.5 gives 0.5; 0.5 gives 0; 0 gives 1. Any scale above 0 and up to 0.75 goes to 0.
    float next = s > 0.75f ? 0.5f : s > 0f ? 0f : 1f;
    try {
      // Writing global settings throws SecurityException when the app lacks the grant; that case
      // is reported and the page is not rebuilt.
      for (String k : ANIM_KEYS)
        android.provider.Settings.Global.putFloat(act.getContentResolver(), k, next);
    } catch (SecurityException e) {
      host.hud(R.drawable.ic_info, "The TV didn't allow that change");
      return;
    }
    host.hud(R.drawable.ic_bolt, next == 0.5f ? "Everything moves twice as fast"
        : next == 0f ? "Animations off" : "Animations back to normal");
    build();
  }

  // --- Set up on this TV -------------------------------------------------

  private String adbNote() {
    // With no state from this session, a standing connection decides the text: "open" when it is
    // unguarded, "ok" otherwise.
    String state = adbState.isEmpty() && Adb.on(act)
        ? (Adb.unguarded(act) ? "open" : "ok") : adbState;
    switch (state) {
      case "asking":
        return "If Android asks on the screen, choose Always allow from this computer, then OK.";
      case "denied":
        return "Android didn't let Aura in in time. If you chose Always allow, Connect again: "
            + "it goes straight in now. Otherwise Connect, and choose Always allow when it asks.";
      case "failed":
        return "Couldn't reach the TV's debugging service. Try again in a moment.";
      case "ok":
        return "Aura is connected to this TV. Switch everything on grants what the PC setup "
            + "grants, and closing an app in the switcher now stops it fully.";
      case "off":
        return "Network debugging is off. In Developer options switch on Network debugging "
            + "(or USB debugging), then Connect again. No Developer options? Android settings, "
            + "Device Preferences, About: press OK on Build seven times.";
      case "open":
        return "Careful: this TV let Aura in without asking. Anything on your Wi-Fi can control "
            + "it the same way. Switch everything on, then turn network debugging off.";
      default:
        return "Aura can switch on its extras from the TV itself, no computer needed, through "
            + "the TV's network debugging, the way a PC would. Android asks once: choose Always allow.";
    }
  }

  /**
   * Ignored while a connect is in flight or setup is running. Adb.connect runs on its own thread,
   * and its result string becomes adbState; a value adbNote does not list shows the default text.
   */
  private void adbConnect() {
    if (adbState.equals("asking") || setupRunning) return;
    adbState = "asking";
    build();
    new Thread(() -> {
      String result = Adb.connect(act);
      act.runOnUiThread(() -> {
        adbState = result;
        if (result.equals("ok")) host.hud(R.drawable.ic_check, "Connected to this TV");
        else if (result.equals("open")) host.hud(R.drawable.ic_info, "Connected, but the TV never asked");
        if (page.equals("tv")) {
          build();
          // On success focus moves to the setup row, otherwise it stays on Connect.
          focusTag(Adb.on(act) ? "adb:setup" : "adb:connect");
        }
      });
    }, "adb-connect").start();
  }

  /**
   * Runs each setup step in order on one worker thread, posting "i of n" progress to the UI as
   * each step starts. A null result from a step ends the loop, and the final count is posted and
   * saved.
   */
  private void adbSetup() {
    if (setupRunning) return;
    setupRunning = true;
    String[][] steps = Adb.setup(act);
    setupNote = "0 of " + steps.length;
    build();
    new Thread(() -> {
      List<String> failed = new ArrayList<>();
      int done = 0;
      for (int i = 0; i < steps.length; i++) {
        // For a step named X, third of seven, this gives "3 of 7 · X". A step named "Speed" gets
        // the compiling notice instead.
        String progress = (i + 1) + " of " + steps.length
            + (steps[i][0].equals("Speed") ? " · compiling, about a minute" : " · " + steps[i][0]);
        act.runOnUiThread(() -> {
          setupNote = progress;
          if (page.equals("tv")) build();
        });
        // When the last step is "Updates", the result is saved before it runs.
        if (i == steps.length - 1 && steps[i][0].equals("Updates")) {
          // The saved text counts this last step as done in advance: 7 steps with none failed
          // reads "Done · all 7". commit() writes synchronously, so it is stored before the step
          // runs.
          Prefs.device(act).edit().putString("setup_note", failed.isEmpty()
              ? "Done · all " + steps.length
              : (done + 1) + " of " + steps.length + " · not " + TextUtils.join(", ", failed)).commit();
        }
        List<String> out = Adb.run(act, steps[i][1]);
        String first = out == null ? null : out.get(0);
        // A step counts as done when its first output line mentions neither "Exception" nor
        // "Error", or when it says "already". An empty line, what most steps print on success,
        // counts as done; a null result counts as failed.
        if (first != null && (!first.contains("Exception") && !first.contains("Error")
            || first.contains("already"))) done++;
        else failed.add(steps[i][0]);
        // Stops at the first step that returns null, after it has been counted as failed.
        if (out == null) break;
      }
      // Copied to a final local so the lambda can read it.
      int ok = done;
      act.runOnUiThread(() -> {
        setupRunning = false;
        setupNote = ok == steps.length ? "Done · all " + ok
            : ok + " of " + steps.length + " · not " + TextUtils.join(", ", failed);
        // Saved so that buildTv shows the result the next time the page is opened.
        Prefs.device(act).edit().putString("setup_note", setupNote).apply();
        host.hud(R.drawable.ic_check, ok == steps.length ? "Everything is switched on"
            : ok + " of " + steps.length + " switched on");
        if (page.equals("tv")) {
          build();
          focusTag("adb:setup");
        }
      });
    }, "adb-setup").start();
  }

  private void adbOff() {
    // The first press arms the confirmation; the second writes the setting.
    if (!confirmAdbOff) { confirmAdbOff = true; build(); return; }
    confirmAdbOff = false;
    try {
      // Setting adb_enabled to 0 switches debugging off. It needs WRITE_SECURE_SETTINGS, checked
      // in buildTv, and a refusal is still caught here.
      Settings.Global.putInt(act.getContentResolver(), "adb_enabled", 0);
    } catch (SecurityException e) {
      host.hud(R.drawable.ic_info, "The TV didn't allow that change");
      return;
    }
    // Clears the saved connection flags along with this session's state.
    Prefs.device(act).edit().putBoolean("adb_ok", false).putBoolean("adb_open", false).apply();
    adbState = "";
    host.hud(R.drawable.ic_check, "Network debugging off · the door is shut");
    build();
    focusTag("adb:connect");
  }

  // --- Private DNS -------------------------------------------------------

  private String filterValue(String h, String fallback, String current) {
    // With 42 ms measured and blocking, the current host reads "In use · 42 ms". Another host at
    // 42 ms without blocking reads "42 ms · no blocking". -1 reads "Unreachable", and a host never
    // measured shows the fallback.
    Long ms = probed.get(h);
    String timing = ms == null ? null
        : (ms < 0 ? "Unreachable" : ms + " ms" + (blocksAds.contains(h) ? "" : " · no blocking"));
    if (h.equals(current)) return "In use" + (timing != null ? "  ·  " + timing : "");
    return timing != null ? timing : fallback;
  }

  private void pickFilter(String h, String name) {
    // Ignored while a check runs. When blocking is already on, the new host is verified through
    // checkShield.
    if (shieldNote != null) return;
    boolean was = Shield.on(act);
    Shield.choose(act, h);
    // With blocking off, choosing a filter does not switch it on.
    if (!was) {
      host.hud(R.drawable.ic_check, name + " chosen  ·  switch Block ads on to use it");
      build();
      return;
    }
    checkShield(name);
  }

  private void askDns() {
    // Reuses the shared field with a URI keyboard.
    inputFor = "dns";
    city.setHint("A DNS-over-TLS hostname, e.g. dns.example.com");
    city.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    city.setText("");
    city.setVisibility(View.VISIBLE);
    city.requestFocus();
    city.post(() -> Compat.svc(act, android.view.inputmethod.InputMethodManager.class)
        .showSoftInput(city, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT));
  }

  private void setCustomDns(String h) {
    if (h.isEmpty()) return;
    hideKeyboard();
    city.setVisibility(View.GONE);
    h = h.replaceFirst("^(tls|https)://", "").replaceAll("/.*$", "").toLowerCase(Locale.ROOT);
    host.hud(R.drawable.ic_info, "Trying " + h + "…");
    String server = h;
    new Thread(() -> {
      // Probe the server before choosing it.
      Shield.Probe p = Shield.probe(server);
      act.runOnUiThread(() -> {
        if (p == null) {
          host.hud(R.drawable.ic_info, "Couldn't reach " + server + " for private DNS");
          build();
          return;
        }
        // A reachable host is recorded in probed and, if it blocks, in blocksAds. It is then
        // chosen through pickFilter with its hostname as the display name.
        probed.put(server, p.ms);
        if (p.blocks) blocksAds.add(server);
        pickFilter(server, server);
        build();
      });
    }, "dns-custom").start();
  }

  // Which filter is fastest depends on where this TV is, so it is measured.
  private void findFastest() {
    // Probes each listed filter in turn on one worker thread. Each result is posted to the UI as
    // it arrives, so the rows fill in one by one.
    if (probing) return;
    probing = true;
    build();
    new Thread(() -> {
      String best = null;
      long bestMs = Long.MAX_VALUE;
      for (String[] f : Shield.FILTERS) {
        Shield.Probe p = Shield.probe(f[0]);
        // An unanswered probe is stored as -1 so that its row reads Unreachable.
        long ms = p == null ? -1 : p.ms;
        boolean blocks = p != null && p.blocks;
        act.runOnUiThread(() -> {
          probed.put(f[0], ms);
          if (blocks) blocksAds.add(f[0]);
          if (page.equals("shield")) build();
        });
        // Fastest among the servers that block ads.
        if (p != null && p.blocks && p.ms < bestMs) { bestMs = p.ms; best = f[1]; }
      }
      // Copied to final locals for the UI lambda. winner is the display name of the fastest
      // blocking filter, or null.
      String winner = best;
      long winnerMs = bestMs;
      act.runOnUiThread(() -> {
        probing = false;
        host.hud(R.drawable.ic_check, winner != null
            ? "Fastest from this TV: " + winner + "  ·  " + winnerMs + " ms"
            : "None of the filters answered");
        if (page.equals("shield")) build();
        // Focuses the winner's row by matching its display name back to the filter's hostname.
        for (String[] f : Shield.FILTERS) if (f[1].equals(winner)) focusTag("dns:" + f[0]);
      });
    }, "dns-probe").start();
  }

  private void toggleShield() {
    // Switching off takes effect at once; switching on is followed by a check.
    if (shieldNote != null) return;    // a check is already running
    if (!Shield.allowed(act)) {
      host.hud(R.drawable.ic_info, "Run setup-aura.ps1 once to let Aura block ads");
      return;
    }
    boolean on = Shield.on(act);
    if (on) {
      Shield.set(act, false);
      host.hud(R.drawable.ic_check, "Ads are no longer blocked");
      build();
      return;
    }
    Shield.set(act, true);
    checkShield(Shield.name(act));
  }

  // Turning it on is not the same as it working: when the check fails,
  // blocking is switched off again.
  private void checkShield(String name) {
    // While the note is set, other shield actions wait until the worker posts back.
    shieldNote = "Checking…";
    build();
    new Thread(() -> {
      boolean works = Shield.verify(act);
      // A failed check switches blocking off on the worker thread, before the UI is told.
      if (!works) Shield.set(act, false);
      act.runOnUiThread(() -> {
        shieldNote = null;
        host.hud(works ? R.drawable.ic_check : R.drawable.ic_info,
            works ? "Blocking ads with " + name : "Couldn't reach " + name + ", so blocking is off again");
        build();
      });
    }, "shield").start();
  }

  // --- Updates -----------------------------------------------------------

  private void checkUpdate() {
    // A null result from Updater.latest counts as "latest". Any exception, from fetching or
    // comparing, becomes "error".
    updateState = "checking";
    build();
    new Thread(() -> {
      Updater.Release found = null;
      String state;
      try {
        found = Updater.latest();
        state = found != null && Updater.newer(found.version, Updater.installed(act))
            ? "available" : "latest";
      } catch (Exception e) {
        state = "error";
      }
      // Remember the newest version seen.
      if (found != null)
        Prefs.device(act).edit().putString("update_ver", found.version).apply();
      // Copied to final locals for the UI lambda.
      Updater.Release r = found;
      String st = state;
      act.runOnUiThread(() -> {
        release = r;
        updateState = st;
        // Always set here. On this path it is read only in the error state, where it becomes the
        // note.
        updateNote = "Couldn't reach GitHub. Check the connection, then try again.";
        if (page.equals("updates")) build();
      });
    }, "update-check").start();
  }

  private void installUpdate() {
    // Ignored with no release or while a download runs.
    if (release == null || updateState.equals("downloading")) return;
    // Installing needs the grant to install unknown apps first.
    if (!Updater.allowed(act)) {
      // Without the grant, the unknown-sources screen for this package is opened and the method
      // stops. The user presses Install again afterward.
      try {
        act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + act.getPackageName())));
      } catch (RuntimeException e) {
        host.hud(R.drawable.ic_info, "Allow Aura to install apps: Settings, Apps, Special app access");
      }
      return;
    }
    // The worker keeps its own reference in case release is replaced while downloading.
    Updater.Release r = release;
    updateState = "downloading";
    updateNote = "Starting…";
    build();
    new Thread(() -> {
      try {
        // 5 MB of 20 MB gives "Downloading 25%". A total of 0 or less gives "Downloading…". A
        // rebuild is posted only when the text changes, so each new percentage rebuilds once.
        Updater.install(act, r, (got, total) -> {
          String p = total > 0 ? "Downloading " + Math.round(got * 100f / total) + "%"
              : "Downloading…";
          act.runOnUiThread(() -> {
            if (!p.equals(updateNote)) { updateNote = p; if (page.equals("updates")) build(); }
          });
        });
        // Handed to the installer; the release is offered again.
        act.runOnUiThread(() -> {
          updateState = "available";
          updateNote = "";
          if (page.equals("updates")) build();
        });
      } catch (Exception e) {
        act.runOnUiThread(() -> {
          updateState = "error";
          updateNote = "The download stopped part-way. Check the connection, then try again.";
          if (page.equals("updates")) build();
        });
      }
    }, "update").start();
  }

  // --- From your phone ---------------------------------------------------

  private void openDrop() {
    // Sets the page directly, creates a Drop with its listener, starts it, and builds the card
    // from what start() returns. A null URL gives the not-connected card.
    page = "drop";
    confirmClear = false;
    dropCard = dropCard((drop = new Drop(act, new Drop.Listener() {
      @Override public void onProgress(String name, long got, long total, int i, int of) {
        // Several files read "Receiving 2 of 5"; a single file shows its shortened name.
        dropTitle.setText(of > 1 ? "Receiving " + (i + 1) + " of " + of
            : "Receiving " + shorten(name));
        // 3 MB of 12 MB reads "25% · 3.0 MB of 12.0 MB", and the meter is set to 0.25.
        dropSub.setText(Math.round(100f * got / total) + "%  ·  "
            + mb(got) + " of " + mb(total));
        dropMeter.setVisibility(View.VISIBLE);
        dropMeter.set((float) got / total);
      }
      @Override public void onAdded(org.json.JSONObject photo, int i, int of) {
        // Lands on screen before the sentence confirming it does.
        host.backdrop().show(photo.optString("path"));
        dropTitle.setText("“" + photo.optString("place") + "” is on your wall");
        int have = Mine.count(act);
        // Until the last file of the batch, the subtitle promises more; after it, the stored total
        // is shown and the meter hides.
        dropSub.setText(i + 1 < of ? "More on the way"
            : have + (have == 1 ? " photo" : " photos") + " from your phone");
        if (i + 1 >= of) dropMeter.setVisibility(View.INVISIBLE);
        thumb(photo.optString("id"));
        build();
      }
      @Override public void onFailed(String name, String reason) {
        dropTitle.setText("Couldn't add " + shorten(name));
        dropSub.setText(reason);
        dropMeter.setVisibility(View.INVISIBLE);
      }
      @Override public void onChanged() {
        // Photos changed from the phone: drop thumbnails whose files are gone.
        host.applied("photos");
        // Walks backwards so that removing a view does not shift the indexes still to be visited.
        for (int i = dropThumbs.getChildCount() - 1; i >= 0; i--) {
          Object t = dropThumbs.getChildAt(i).getTag();
          if (t instanceof String && !Mine.thumb(act, (String) t).isFile())
            dropThumbs.removeViewAt(i);
        }
        int have = Mine.count(act);
        dropTitle.setText(have == 0 ? "Waiting for your phone" : "Removed from your wall");
        dropSub.setText(have == 0 ? "Same Wi-Fi, no app needed"
            : have + (have == 1 ? " photo" : " photos") + " from your phone");
        build();
      }
      @Override public void onApk(String name) {
        // A case-insensitive .apk suffix is removed before the name is shortened.
        dropTitle.setText("Install " + shorten(name.replaceFirst("(?i)\\.apk$", "")) + "?");
        dropSub.setText("Confirm on the TV to install it");
        dropMeter.setVisibility(View.INVISIBLE);
      }
    })).start());
    build();
    focusTag("set_mine_only");
  }

  private void stopDrop() {
    // Safe to call when nothing is running; drop is cleared either way.
    if (drop != null) drop.stop();
    drop = null;
  }

  // The code to scan, the address to type when no camera is at hand, and the
  // progress of what arrives.
  private View dropCard(String url) {
    // Builds the card: a 184dp code on the left, and on the right a caption, the address, a title
    // and subtitle, a progress meter and a thumbnail row.
    LinearLayout h = new LinearLayout(act);
    h.setGravity(Gravity.CENTER_VERTICAL);
    h.setPadding(Ui.dp(2), 0, 0, 0);
    // Without a URL, an empty view keeps the layout's place.
    h.addView(url != null ? new Code(act, Qr.encode(url)) : new View(act),
        new LinearLayout.LayoutParams(Ui.dp(184), Ui.dp(184)));
    LinearLayout txt = new LinearLayout(act);
    txt.setOrientation(LinearLayout.VERTICAL);
    TextView cap = Ui.caps(act, 7.5f, 0x99ffffff, 0.28f);
    cap.setText(url != null ? "SCAN WITH YOUR CAMERA" : "NOT CONNECTED");
    txt.addView(cap);
    TextView lead = Ui.text(act, 11.5f, Ui.medium, 0x8cffffff);
    lead.setText(url != null ? "or open " + url.replaceFirst("^http://", "")
        : "Connect the TV to Wi-Fi first");
    lead.setSingleLine(false);
    lead.setMaxLines(2);
    txt.addView(lead, lp(0, 6));
    // dropTitle, dropSub, dropMeter and dropThumbs are replaced on each call, so the listener
    // writes to the newest card.
    dropTitle = Ui.text(act, 15, Ui.semibold, 0xffffffff);
    dropTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
    dropTitle.setText(url != null ? "Waiting for your phone" : "No network");
    txt.addView(dropTitle, lp(0, 22));
    dropSub = Ui.text(act, 12, Ui.regular, 0xa6ffffff);
    dropSub.setEllipsize(android.text.TextUtils.TruncateAt.END);
    dropSub.setText(url != null ? "Same Wi-Fi, no app needed" : "");
    txt.addView(dropSub, lp(0, 6));
    dropMeter = new HomeActivity.Meter(act);
    dropMeter.setVisibility(View.INVISIBLE);
    LinearLayout.LayoutParams bar = new LinearLayout.LayoutParams(-1, Ui.dp(4));
    bar.topMargin = Ui.dp(10);
    txt.addView(dropMeter, bar);
    dropThumbs = new LinearLayout(act);
    txt.addView(dropThumbs, lp(0, 12));
    LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1);
    tlp.leftMargin = Ui.dp(20);
    h.addView(txt, tlp);
    return h;
  }

  // Thumbnails land newest-first and the row keeps only three.
  private void thumb(String id) {
    // A thumbnail that cannot be decoded adds nothing.
    Bitmap b = android.graphics.BitmapFactory.decodeFile(Mine.thumb(act, id).getPath());
    if (b == null) return;
    android.widget.ImageView iv = new android.widget.ImageView(act);
    iv.setTag(id);      // lets onChanged drop it once its file is gone
    iv.setImageBitmap(b);
    iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
    iv.setClipToOutline(true);
    iv.setOutlineProvider(new android.view.ViewOutlineProvider() {
      @Override public void getOutline(View v, android.graphics.Outline o) {
        o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), Ui.dpf(8));
      }
    });
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(Ui.dp(64), Ui.dp(36));
    tp.rightMargin = Ui.dp(8);
    // Inserted at index 0, so the newest comes first. The loop then removes from index 3 until
    // three remain.
    dropThumbs.addView(iv, 0, tp);
    while (dropThumbs.getChildCount() > 3)
      dropThumbs.removeViewAt(3);
    iv.setAlpha(0f);
    iv.setTranslationY(Ui.dp(8));
    iv.animate().alpha(1f).translationY(0f).setDuration(420)
        .setInterpolator(Ui.EMPHASIZED).start();
  }

  // A file name, cut to what fits one line.
  private static String shorten(String s) {
    // A 30-character name keeps its first 21 characters plus "…". null or empty becomes "a photo".
    if (s == null || s.isEmpty()) s = "a photo";
    return s.length() > 24 ? s.substring(0, 21) + "…" : s;
  }

  private static String mb(long bytes) {
    // Below 1 MiB, KB with a floor of 1: 300000 bytes gives 292 KB, and 500 bytes gives 1 KB. From
    // 1 MiB up, one decimal of MB: 1572864 gives 1.5 MB.
    if (bytes < 1024L * 1024L) return Math.max(1, bytes >> 10) + " KB";
    return String.format(Locale.ROOT, "%.1f MB", bytes / (1024f * 1024f));
  }

  private String focusedTag() {
    View f = act.getCurrentFocus();
    // null when nothing is focused or focus is outside rows, such as in the text field.
    if (f == null || f.getParent() != rows) return null;
    return (String) f.getTag();
  }

  private void add(String label, String value, String tag, Runnable go) {
    add(label, value, tag, null, go);
  }

  // A row with a thumbnail in front when the entry is a photo.
  private void add(String label, String value, String tag, Bitmap photo, Runnable go) {
    // Each row is 35dp high with 4dp above it. The label takes the remaining width, and the value
    // is capped at 170dp with an ellipsis. An empty value adds no second text.
    Pad r = new Pad(act, null, 16, 0);
    r.plainColor = 0x1affffff;
    r.edgeLight = false;
    r.focusScale = 1.03f;
    r.setTag(tag);
    LinearLayout h = new LinearLayout(act);
    h.setGravity(Gravity.CENTER_VERTICAL);
    // The start padding shrinks to 6dp when a thumbnail leads the row.
    h.setPadding(Ui.dp(photo != null ? 6 : 16), 0, Ui.dp(16), 0);
    if (photo != null) {
      android.widget.ImageView iv = new android.widget.ImageView(act);
      iv.setImageBitmap(photo);
      iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
      iv.setClipToOutline(true);
      iv.setOutlineProvider(new android.view.ViewOutlineProvider() {
        @Override public void getOutline(View v, android.graphics.Outline o) {
          o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), Ui.dpf(7));
        }
      });
      LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(Ui.dp(50), Ui.dp(28));
      tp.rightMargin = Ui.dp(12);
      h.addView(iv, tp);
    }
    TextView l = r.tint(Ui.text(act, 13.5f, Ui.semibold, 0xffffffff), 1f);
    l.setText(label);
    h.addView(l, new LinearLayout.LayoutParams(0, -2, 1));
    if (!value.isEmpty()) {
      TextView v = r.tint(Ui.text(act, 12, Ui.medium, 0xffffffff), 0.7f);
      v.setText(value);
      v.setEllipsize(android.text.TextUtils.TruncateAt.END);
      v.setMaxWidth(Ui.dp(170));
      h.addView(v);
    }
    r.addView(h, new FrameLayout.LayoutParams(-1, -1));
    // The Runnable is stored on the row as its OK action.
    r.onClick = go;
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(35));
    lp.topMargin = Ui.dp(4);
    rows.addView(r, lp);
  }

  // --- Profiles ----------------------------------------------------------

  // A profile's name is typed into the same field as a city.
  private void askProfile() {
    // Same steps as askCity and askDns, but OK goes to addProfile.
    inputFor = "profile";
    city.setHint("A name, then OK");
    city.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    city.setText("");
    city.setVisibility(View.VISIBLE);
    city.requestFocus();
    city.post(() -> Compat.svc(act, android.view.inputmethod.InputMethodManager.class)
        .showSoftInput(city, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT));
  }

  private void addProfile(String name) {
    hideKeyboard();
    city.setVisibility(View.GONE);
    if (name.isEmpty()) { build(); return; }
    // Names longer than 18 characters are cut to 18. A null result means the limit was reached.
    Profiles.Profile p = Profiles.add(act, name.length() > 18 ? name.substring(0, 18) : name);
    if (p == null) {
      host.hud(R.drawable.ic_info, "Five profiles at most");
      build();
      return;
    }
    // A new profile is switched to at once.
    Profiles.use(act, p.id);
    host.hud(R.drawable.ic_check, "Hello, " + p.name + "  ·  a fresh home screen, all yours");
    // Reporting "profile" lets the host rebind to the new profile.
    host.applied("profile");
  }

  private void askCity() {
    inputFor = "city";
    city.setHint("Type a city, then OK");
    city.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    city.setText("");
    city.setVisibility(View.VISIBLE);
    city.requestFocus();
    // Posted so that the keyboard is requested after the field has become visible and focused.
    city.post(() -> Compat.svc(act, android.view.inputmethod.InputMethodManager.class)
        .showSoftInput(city, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT));
  }

  private void findCity(String q) {
    // An empty query does nothing and leaves the field open.
    if (q.isEmpty()) return;
    hideKeyboard();
    new Thread(() -> {
      String found = null;
      try {
        // Asks the geocoding search for its single best match, with the name URL-encoded.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
            "https://geocoding-api.open-meteo.com/v1/search?count=1&name="
            + java.net.URLEncoder.encode(q, "UTF-8")).openConnection();
        // Ten-second limits on connecting and reading keep a dead network from holding the thread
        // indefinitely.
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        try (java.io.InputStream s = c.getInputStream();
             java.util.Scanner in = new java.util.Scanner(s, "UTF-8").useDelimiter("\\A")) {
          // A response without results makes getJSONArray throw. The catch below then reports the
          // city as not found.
          org.json.JSONObject p = new org.json.JSONObject(in.hasNext() ? in.next() : "{}")
              .getJSONArray("results").getJSONObject(0);
          found = p.optString("name");
          // A city typed by hand is pinned until "Use my connection's city".
          Prefs.device(act).edit().putBoolean("geo_manual", true)
              .putFloat("geo_lat", (float) p.getDouble("latitude"))
              .putFloat("geo_lon", (float) p.getDouble("longitude"))
              .putString("wx_city", found).putLong("wx_at", 0).apply();
          // Sun times follow the chosen place.
          Weather.placeSun(act);
        } finally {
          c.disconnect();
        }
      } catch (Exception e) {
        // Reported below as not found.
      }
      String r = found;
      act.runOnUiThread(() -> {
        // The field is hidden on both outcomes. Only a found city is reported to the host.
        city.setVisibility(View.GONE);
        host.hud(R.drawable.ic_place, r != null ? "Weather and the sun now follow " + r
            : "Couldn't find " + q);
        if (r != null) host.applied("weather");
        build();
      });
    }, "geocode").start();
  }

  private void hideKeyboard() {
    Compat.svc(act, android.view.inputmethod.InputMethodManager.class)
        .hideSoftInputFromWindow(city.getWindowToken(), 0);
  }

  private static LinearLayout.LayoutParams lp(int left, int top) {
    // Wrap-content params with start and top margins given in dp.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
    lp.leftMargin = Ui.dp(left);
    lp.topMargin = Ui.dp(top);
    return lp;
  }

  // A QR code on a white rounded square.
  private static final class Code extends View {
    /**
     * Draws the code as its own view so that it can be scaled to the card.
     */
    private final Qr qr;
    private final android.graphics.Paint p =
        new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    // One path of every dark module, rebuilt only when the size changes.
    private final android.graphics.Path cells = new android.graphics.Path();
    /**
     * -1 forces the path to be built on the first draw.
     */
    private int pathFor = -1;

    Code(Context c, Qr qr) { super(c); this.qr = qr; }

    @Override protected void onDraw(android.graphics.Canvas canvas) {
      float s = Math.min(getWidth(), getHeight());
      p.setColor(0xffffffff);
      canvas.drawRoundRect(0, 0, s, s, Ui.dpf(18), Ui.dpf(18), p);
      // Whole pixels per module, centred.
      if (pathFor != (int) s) {
        pathFor = (int) s;
        cells.reset();
        // At 186 px with a 25-module code, u = floor(186 / 31) = 6 and o = (186 - 150) / 2 = 18.
        // That leaves 3 modules of white on each side.
        float u = (float) Math.floor(s / (qr.size + 6));    // 3-module quiet zone
        float o = (s - qr.size * u) / 2f;
        for (int y = 0; y < qr.size; y++)
          for (int x = 0; x < qr.size; x++)
            if (qr.at(x, y))
              cells.addRect(o + x * u, o + y * u, o + (x + 1) * u, o + (y + 1) * u,
                  android.graphics.Path.Direction.CW);
      }
      p.setColor(0xff0b0e16);
      p.setAntiAlias(false);   // edges on module boundaries: AA only adds grey fringe
      canvas.drawPath(cells, p);
      p.setAntiAlias(true);
    }
  }
}
