package app.aura.home;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Tonight's pick: the films and shows that ship with the app in assets/picks/picks.tsv, one a
 *  line as name, detail line, search query and poster file, tab-separated. The stack shows one
 *  a day, so the seven there cycle weekly. */
final class Picks {

    /** One film or show; its query is what the stack's search opens with. */
    static final class Pick {
        String name, line, query;
        String poster;          // file name under assets/picks/
        AssetManager assets;    // where poster() reads it from
    }

    private Picks() {}

    /** The shipped picks, in file order; empty when the file is missing. */
    static List<Pick> load(Context c) {
        // A line with fewer than four fields is skipped.
        List<Pick> out = new ArrayList<>();
        AssetManager assets = c.getAssets();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(assets.open("picks/picks.tsv"), StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null; ) {
                String[] f = l.split("\t");
                if (f.length < 4) continue;
                Pick p = new Pick();
                p.name = f[0]; p.line = f[1]; p.query = f[2]; p.poster = f[3];
                p.assets = assets;
                out.add(p);
            }
        } catch (IOException e) { /* no picks shipped */ }
        return out;
    }

    /** The pick's poster from the assets, or null when it cannot be read. */
    static Bitmap poster(Pick p) {
        try (InputStream in = p.assets.open("picks/" + p.poster)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
