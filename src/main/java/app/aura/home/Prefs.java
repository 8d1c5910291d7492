package app.aura.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The settings store. Each profile has its own file for the home screen's settings; what belongs
 * to the TV itself (weather place, adb, updates, crash guard, screensaver state) is shared.
 */
final class Prefs {

    /** Tile looks, in the order Welcome's LOOK_LINES and the Tiles painters follow. */
    static final String[] TILE_STYLES = {"glass", "vivid", "midnight", "banner"};
    static final String[] TILE_NAMES = {"Glass", "Vivid", "Midnight", "App banners"};

    /** The scenes Ambient knows, with their names in Settings. */
    static final String[] SAVERS = {"auto", "photos", "mosaic", "museum", "wind", "sky", "space"};
    static final String[] SAVER_NAMES = {"Auto", "Photographs", "Mosaic", "Museum", "Wind",
            "Tonight's sky", "Earth from space"};

    /**
     * Switches that start on. The rest start off: pure black, only your photos and names always
     * are choices away from the usual look, and flyovers download video so they wait to be asked.
     */
    private static final Set<String> ON = new HashSet<>(Arrays.asList("set_daily", "set_moments",
            "set_top_shelf", "set_parallax", "set_input_preview", "set_stack_auto", "set_picks",
            "set_weather"));

    private Prefs() {
    }

    /** The active profile's own file. */
    static SharedPreferences of(Context c) {
        return c.getSharedPreferences(Profiles.file(c), Context.MODE_PRIVATE);
    }

    /** Shared by every profile: the same "aura" file that Weather and Backdrop read directly. */
    static SharedPreferences device(Context c) {
        return c.getSharedPreferences("aura", Context.MODE_PRIVATE);
    }

    /** A set_* switch of the active profile, with its default until it is first set. */
    static boolean on(Context c, String key) {
        return of(c).getBoolean(key, ON.contains(key));
    }

    static void set(Context c, String key, boolean on) {
        of(c).edit().putBoolean(key, on).apply();
    }

    /** The tile look; an unknown stored value falls back to glass. */
    static String tileStyle(Context c) {
        String s = of(c).getString("set_tile_style", TILE_STYLES[0]);
        return Arrays.asList(TILE_STYLES).contains(s) ? s : TILE_STYLES[0];
    }

    /** The screensaver scene, always one of SAVERS. */
    static String saver(Context c) {
        String s = of(c).getString("set_saver", SAVERS[0]);
        return Arrays.asList(SAVERS).contains(s) ? s : SAVERS[0];
    }

    /** Hidden packages and "input:<id>" tags. */
    static Set<String> hidden(Context c) {
        return tags(c, "hidden");
    }

    static void hide(Context c, String tag, boolean hide) {
        tag(c, "hidden", tag, hide);
    }

    /** Hidden widgets: "sky", "stack", "today". */
    static Set<String> hiddenWidgets(Context c) {
        return tags(c, "hidden_widgets");
    }

    static void hideWidget(Context c, String id, boolean hide) {
        tag(c, "hidden_widgets", id, hide);
    }

    /** A copy of a stored set, as the stored one must not be changed. */
    private static Set<String> tags(Context c, String key) {
        return new HashSet<>(of(c).getStringSet(key, new HashSet<>()));
    }

    private static void tag(Context c, String key, String tag, boolean in) {
        Set<String> s = tags(c, key);
        if (in) s.add(tag); else s.remove(tag);
        of(c).edit().putStringSet(key, s).apply();
    }

    /** The widgets' order, a permutation of 0..2; anything else stored gives the usual order. */
    static List<Integer> widgetOrder(Context c) {
        List<Integer> order = new ArrayList<>();
        try {
            for (String s : TextUtils.split(of(c).getString("widget_order", ""), ","))
                order.add(Integer.parseInt(s));
        } catch (NumberFormatException e) {
            order.clear();
        }
        if (!new HashSet<>(order).equals(new HashSet<>(Arrays.asList(0, 1, 2))) || order.size() != 3)
            return new ArrayList<>(Arrays.asList(0, 1, 2));
        return order;
    }

    static void setWidgetOrder(Context c, List<Integer> order) {
        of(c).edit().putString("widget_order", TextUtils.join(",", order)).apply();
    }
}
