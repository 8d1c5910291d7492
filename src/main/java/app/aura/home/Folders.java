/*
 * Persists launcher folders as one JSON string in the app prefs, keyed by folder id, each holding
 * a name and an ordered list of app ids. Every operation loads the whole map with all, changes it
 * in memory and writes it back with save, which drops any folder left without apps. create and add
 * call removeEverywhere before inserting, so they keep an app in at most one folder.
 */
package app.aura.home;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Launcher folders, stored as one JSON object in the prefs; each has a "folder:&lt;id&gt;" tag. */
final class Folders {

    /**
     * Prefs key whose value maps each folder id to an object with name and apps.
     */
    private static final String KEY = "folders";

    /** Starter names for new folders, cycling mod length. */
    static final String[] NAMES = {"Movies & Shows", "Music", "Kids", "Sports", "News", "Games",
            "Tools", "Favourites"};

    private Folders() {}

    /**
     * In-memory copy of one stored folder; edits persist only through methods that call save.
     */
    static final class Folder {
        final String id;
        String name;
        /** App ids, in insertion order. */
        final List<String> apps = new ArrayList<>();
        Folder(String id, String name) {
            this.id = id;
            this.name = name;
        }
        String tag() {
            return "folder:" + id;
        }
    }

    static Map<String, Folder> all(Context c) {
        Map<String, Folder> out = new LinkedHashMap<>();
        try {
            // A missing key reads as an empty object, giving no folders.
            JSONObject root = new JSONObject(Prefs.of(c).getString(KEY, "{}"));
            for (Iterator<String> it = root.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject f = root.getJSONObject(id);
                // A folder without a stored name gets Folder.
                Folder folder = new Folder(id, f.optString("name", "Folder"));
                JSONArray apps = f.optJSONArray("apps");
                // A missing apps array leaves the folder empty.
                for (int j = 0; apps != null && j < apps.length(); j++)
                    folder.apps.add(apps.getString(j));
                out.put(id, folder);
            }
        } catch (JSONException ignored) {
        }
        // A JSONException stops parsing and returns whatever folders were read before it.
        return out;
    }

    private static void save(Context c, Map<String, Folder> folders) {
        JSONObject root = new JSONObject();
        try {
            for (Folder f : folders.values()) {
                if (f.apps.isEmpty()) continue; // emptied folders dissolve
                root.put(f.id, new JSONObject()
                        .put("name", f.name)
                        .put("apps", new JSONArray(f.apps)));
            }
        } catch (JSONException ignored) {
        }
        // The whole set is rewritten on every save; apply writes asynchronously.
        Prefs.of(c).edit().putString(KEY, root.toString()).apply();
    }

    static Folder of(Context c, String pkg) {
        // Parses the prefs on every call and returns the first folder listing pkg, or null.
        for (Folder f : all(c).values())
            if (f.apps.contains(pkg)) return f;
        return null;
    }

    /** New folder holding [pkg], pulled out of any folder it was in. */
    static Folder create(Context c, String pkg) {
        Map<String, Folder> folders = all(c);
        String name = NAMES[0];
        // Picks the first starter name no folder uses; if all are taken, the name stays NAMES[0].
        for (String n : NAMES) {
            boolean taken = false;
            for (Folder f : folders.values())
                if (f.name.equals(n)) taken = true;
            if (!taken) {
                name = n;
                break;
            }
        }
        // The id is the current time in milliseconds written in base 36.
        Folder f = new Folder(Long.toString(System.currentTimeMillis(), 36), name);
        // Runs before the insert, so if this empties the app's previous folder, save drops that
        // folder.
        removeEverywhere(folders, pkg);
        f.apps.add(pkg);
        folders.put(f.id, f);
        save(c, folders);
        return f;
    }

    /** Move [pkg] into folder [fid], out of any other folder. */
    static void add(Context c, String fid, String pkg) {
        Map<String, Folder> folders = all(c);
        Folder f = folders.get(fid);
        if (f == null) return;
        // An app already in fid is removed and added again, which moves it to the end of the list.
        removeEverywhere(folders, pkg);
        f.apps.add(pkg);
        save(c, folders);
    }

    /** Take [pkg] out of every folder; an emptied folder dissolves. */
    static void remove(Context c, String pkg) {
        Map<String, Folder> folders = all(c);
        removeEverywhere(folders, pkg);
        save(c, folders);
    }

    /** Cycle a folder's name through {@link #NAMES}. */
    static void rename(Context c, String fid) {
        Map<String, Folder> folders = all(c);
        Folder f = folders.get(fid);
        if (f == null) return;
        // A name not in NAMES gives -1 and becomes NAMES[0]; Favourites at index 7 wraps to Movies
        // & Shows.
        int i = Arrays.asList(NAMES).indexOf(f.name);
        f.name = NAMES[(i + 1) % NAMES.length];
        save(c, folders);
    }

    /** Drop a folder entirely. */
    static void dissolve(Context c, String fid) {
        Map<String, Folder> folders = all(c);
        folders.remove(fid);
        save(c, folders);
    }

    private static void removeEverywhere(Map<String, Folder> folders, String pkg) {
        // List.remove(Object) drops only the first occurrence in each folder.
        for (Folder f : folders.values()) f.apps.remove(pkg);
    }
}
