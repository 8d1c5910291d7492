/*
 * Keeps a list of local profiles as JSON in a private preference file, tracks which one is active,
 * and maps the active one to the preference file holding its settings. add(), remove() and name()
 * each start from a fresh all() read, and add() and remove() write the list back through save().
 * The active id is cached in a volatile field, and use() sets it before the asynchronous write so
 * current() sees the change at once.
 */
package app.aura.home;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local profiles. Each one has its own preference file; "main" keeps the
 * original file.
 */
final class Profiles {

    static final String MAIN = "main";
    static final int MAX = 5;
    private static final int[] COLORS = {0xFF6E8BFF, 0xFFFF8A65, 0xFF4CD9A0, 0xFFE57BD8, 0xFFFFC857};

    /**
     * Null until current() reads storage or use() sets it; storage is not read again after that.
     */
    private static volatile String current;

    static final class Profile {
        final String id;
        final String name;
        final int color;

        Profile(String id, String name, int color) {
            this.id = id;
            this.name = name;
            this.color = color;
        }
    }

    private Profiles() {
    }

    private static SharedPreferences store(Context c) {
        return c.getSharedPreferences("aura_profiles", Context.MODE_PRIVATE);
    }

    /** The active profile, cached in memory after the first read. */
    static String current(Context c) {
        String cached = current;
        if (cached != null) {
            return cached;
        }
        String stored = store(c).getString("current", MAIN);
        current = stored;
        return stored;
    }

    /** File with the active profile's preferences. "main" reuses the original. */
    static String file(Context c) {
        String id = current(c);
        // An id of "k3x" gives "aura_k3x", the same name remove() clears.
        return MAIN.equals(id) ? "aura" : "aura_" + id;
    }

    static List<Profile> all(Context c) {
        List<Profile> out = new ArrayList<Profile>();
        // A malformed entry ends parsing, but the entries read before it are kept.
        try {
            JSONArray arr = new JSONArray(store(c).getString("list", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                out.add(new Profile(o.getString("id"), o.getString("name"),
                        o.optInt("color", COLORS[0])));
            }
        } catch (JSONException ignored) {
        }
        // This default is not saved here; the first add() saves it together with the new profile.
        if (out.isEmpty()) {
            out.add(new Profile(MAIN, "Me", COLORS[0])); // the original, not removable
        }
        return out;
    }

    static String name(Context c) {
        for (Profile p : all(c)) {
            if (p.id.equals(current(c))) {
                return p.name;
            }
        }
        // Reached when the active id is missing from the list.
        return "Me";
    }

    private static void save(Context c, List<Profile> all) {
        JSONArray arr = new JSONArray();
        try {
            for (Profile p : all) {
                arr.put(new JSONObject().put("id", p.id).put("name", p.name).put("color", p.color));
            }
        } catch (JSONException ignored) {
        }
        store(c).edit().putString("list", arr.toString()).apply();
    }

    /** Creates a profile and returns it, or null if there is no room. */
    static Profile add(Context c, String name) {
        List<Profile> all = all(c);
        // MAX includes the main profile, which leaves room for four more.
        if (all.size() >= MAX) {
            return null;
        }
        // The id is the time in milliseconds in base 36; with two profiles stored, the new one
        // takes COLORS[2].
        Profile p = new Profile(Long.toString(System.currentTimeMillis(), 36), name,
                COLORS[all.size() % COLORS.length]);
        all.add(p);
        save(c, all);
        return p;
    }

    static void use(Context c, String id) {
        current = id;
        store(c).edit().putString("current", id).apply();
    }

    /** Deletes a profile and its settings. "main" is not removable. */
    static void remove(Context c, String id) {
        if (MAIN.equals(id)) {
            return;
        }
        List<Profile> all = all(c);
        // Walks backwards so removals don't shift indices still to be visited; every entry with a
        // matching id is removed.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).id.equals(id)) {
                all.remove(i);
            }
        }
        save(c, all);
        c.getSharedPreferences("aura_" + id, Context.MODE_PRIVATE).edit().clear().apply();
        // Switches to main so file() no longer names the cleared file.
        if (id.equals(current(c))) {
            use(c, MAIN);
        }
    }
}
